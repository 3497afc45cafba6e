/*
 * A Swing action that lets the user pick files, reads tests out of each one and saves them through
 * Hibernate sessions from TransactionalAspect. actionPerformed gathers the files, and handleFiles
 * loads the known custom field names and starts a background thread that passes each file to
 * handleFile. handleFile picks a reader from the file's first two bytes and hands each test to
 * handleTest. handleTest skips tests already stored, attaches a test to an exactly matching
 * subject or saves a new subject, and passes unclear cases to ResolveDuplicatesFrame.
 */
package ui;

import data.FieldDef;
import data.SessionInfo;
import data.SubjectInfo;
import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import file.InvalidTova7FileException;
import file.Tova7File;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.xml.transform.sax.SAXSource;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.xml.sax.InputSource;

import reports.AnalysisXMLReader;
import reports.ImportTova8Handler;

@SuppressWarnings("serial")
public class ImportAction extends AbstractAction {
	
	static Logger logger = Logger.getLogger(ImportAction.class);
	private final JFileChooser fileChooser;
	private final Component parent;
	/**
	 * Created once per action; it collects tests whose subject could not be settled and is told
	 * through finished() when each batch ends.
	 */
	private final  ResolveDuplicatesFrame dupsFrame;
	/**
	 * Names of the stored subject and session field definitions, reloaded at the start of each
	 * batch and extended by checkCustomFields, so each new field is saved at most once per batch.
	 */
	private Set<String> subjectCustomFields;
	private Set<String> sessionCustomFields;
	
	public ImportAction(String name, Component parent) {
		super(name);
		// One chooser serves every use, so it keeps its directory from one import to the next.
		fileChooser = new JFileChooser();
		fileChooser.setMultiSelectionEnabled(true);
		this.dupsFrame = new ResolveDuplicatesFrame();
		this.parent = parent;
	}
	
	public void actionPerformed(ActionEvent event) {
		String name = (String)getValue(NAME);
		int result = fileChooser.showDialog(parent, name);
		if (result != JFileChooser.APPROVE_OPTION)
			return;
		File[] files = fileChooser.getSelectedFiles();
		// If the multi-selection comes back empty, the single selected file is used; with neither,
		// nothing is imported.
		if (files.length == 0) {
			File file = fileChooser.getSelectedFile();
			if (file == null)
				return;
			files = new File[] {file};
		}
		handleFiles(files);
		
	}
	
	private void handleFiles(final File[] files) {
		// The monitor counts files from 0 to files.length, and the zero delays make it pop up at
		// once.
		final ProgressMonitor progress =
				new ProgressMonitor(parent, "Importing TOVA 7 files",
						"Setting up...", 0, files.length);
			progress.setProgress(0);
			progress.setMillisToDecideToPopup(0);
			progress.setMillisToPopup(0);
		// These setup steps run on the calling thread before the worker starts, so the worker
		// finds both name sets already filled.
		Tova7File.useAnticipatoryTime(AnalysisXMLReader.ANTICIPATORY_MS);
		subjectCustomFields = fieldNames("SubjectFieldDef");
		sessionCustomFields = fieldNames("SessionFieldDef");
		new Thread() {

			public void run() {
				// One shared counter: each run on the event thread moves the bar one file further,
				// so three files give 1, 2 and 3 in turn.
				final Runnable done = new Runnable() {
					private int current = 0;
					public void run() {
						progress.setProgress(++current);
					}
				};
				for (final File file : files) {
					// Cancel is checked only between files; the current file is finished first,
					// and the duplicates frame is still told the batch is over.
					if (progress.isCanceled())
						break;
					SwingUtilities.invokeLater(
							new Runnable() {
								public void run() {
									progress.setNote("Reading " + file.getName() +
											"...");
							}});
					// Weight and Height are looked up for each file, so a file uses the field an
					// earlier one saved. A file that fails (such as XML that ImportTova8Handler
					// cannot read) is reported, and the import goes on with the next one.
					try {
						handleFile(file, findField("Weight"), findField("Height"));
					} catch (RuntimeException e) {
						new ExceptionDialog(e, "Error importing '" + file.getName() + "'.");
					}
					SwingUtilities.invokeLater(done);
				}
				dupsFrame.finished();
			}
		}.start();
	}
	
	@Transactional
	private FieldDef findField(String name) {
		Session session = TransactionalAspect.getCurrentSession();
		Criteria criteria = session.createCriteria("SessionFieldDef");
		criteria.add(Restrictions.eq("name", name));
		return (FieldDef)criteria.uniqueResult();
	}
	
	private static byte[] tova7Cookie = "TO".getBytes();
	private static byte[] tova8Cookie = "<?".getBytes();
	private static byte[] zipCookie = "PK".getBytes();
	
	private void handleFile(File file, FieldDef weightField,
			FieldDef heightField) {
		InputStream in;
		byte[] cookie = new byte[2];
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			// mark and reset put the two peeked bytes back, so each reader starts at the very
			// beginning. A file shorter than two bytes, or one starting with other bytes, matches
			// no marker and is closed with no message.
			in.mark(2);
			in.read(cookie);
			in.reset();
		} catch (FileNotFoundException fnf) {
			new ExceptionDialog(fnf, "Error importing '" +
					file.getName() + "'.");
			return;
		} catch (IOException io) {
			new ExceptionDialog(io, "Error importing '" +
					file.getName() + "'.");
			return;
		}
		try {
			// The file type is detected from its first two bytes:
			// 'TO' for TOVA 7 files, '<?' for TOVA 8 XML files
			// and 'PK' for ZIP archives.
			if (Arrays.equals(cookie, tova7Cookie)) {
				try {
					Tova7File tova7 = new Tova7File(in, weightField, heightField);
					handleTest(tova7.getTestInfo());
				} catch (InvalidTova7FileException e) {
					new ExceptionDialog(e, "TOVA 7 file '" +
							file.getName() + "' is not importable.");
				} catch (IOException e) {
					new ExceptionDialog(e, "Error reading '" +
							file.getName() + "'.");
				}
			} else if (Arrays.equals(cookie, tova8Cookie)) {
				ImportTova8Handler tova8 = new ImportTova8Handler();
				List<TestInfo> tests = tova8.importSource(new SAXSource(new InputSource(in)));
				for (TestInfo test : tests) {
					handleTest(test);
				}
			} else if (Arrays.equals(cookie, zipCookie)) {
				ImportTova8Handler tova8 = new ImportTova8Handler();
				ZipInputStream zin = new ZipInputStream(in);
				try {
					// Only the first entry is checked: an empty archive or a different first name
					// is rejected. On success zin sits at that entry's data, which the parser then
					// reads.
					ZipEntry entry = zin.getNextEntry();
					if (entry == null || !entry.getName().equals("tova.xml"))
						throw new IOException("Not an exported archive.");
				} catch (IOException e) {
					new ExceptionDialog(e, "Error importing '" +
							file.getName() + "'.");
					return;
				}
				List<TestInfo> tests = tova8.importSource(new SAXSource(new InputSource(zin)));
				for (TestInfo test : tests) {
					handleTest(test);
				}
			}
		} finally {
			// The file is let go whether or not it could be imported.
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
	
	@Transactional
	private void handleTest(TestInfo test) {
		Session session = TransactionalAspect.getCurrentSession();
		// A duplicate is dropped. With no candidate subject, both subject and test are new; an
		// exact candidate takes the test; otherwise the test waits in dupsFrame unsaved.
		if (isDuplicateTest(test)) {
			System.err.println("Load: ignoring duplicate test");
			return;
		}
		SubjectInfo loadedSubject = test.getSubject();
		List<SubjectInfo> subjects = ResolveDuplicatesFrame.candidateMatches(loadedSubject);
		if (subjects.isEmpty()) {
			// Field definitions are registered before the objects that use them are saved, and the
			// subject is saved before the test that refers to it.
			checkCustomFields(subjectCustomFields, "SubjectFieldDef", loadedSubject.getCustomFields());
			session.save(loadedSubject);
			
			checkCustomFields(sessionCustomFields, "SessionFieldDef", test.getCustomFields());
			session.save(test);
		} else {
			SubjectInfo subject = findMatchingSubject(loadedSubject, subjects);
			if (subject != null) {
				test.setSubject(subject);
				checkCustomFields(sessionCustomFields, "SessionFieldDef", test.getCustomFields());
				session.save(test);
			} else
			   dupsFrame.addProblem(test, subjects);
		}
	}
	
	private static boolean isDuplicateTest(TestInfo test) {
		// Truncates the test time to the whole second and searches a one-second window. For
		// 1234567 ms the bounds are 1234000 and 1235000, both included by between. The test counts
		// as a duplicate only if a subject in that window matches exactly.
		long ms = (test.getDate().getTimeInMillis()/1000)*1000;
		Calendar lower = new GregorianCalendar();
		Calendar upper = new GregorianCalendar();
		lower.setTimeInMillis(ms);
		upper.setTimeInMillis(ms + 1000);
		List<SubjectInfo> subjects =
				TransactionalAspect.getCurrentSession().createCriteria(SessionInfo.class)
				.add(Restrictions.between("date", lower,
						upper)).setProjection(Projections.property("subject")).list();
		if (subjects == null || subjects.isEmpty())
			return false;
		return findMatchingSubject(test.getSubject(), subjects) != null;
	}
	
	private static SubjectInfo findMatchingSubject(SubjectInfo loadedSubject, List<SubjectInfo> subjects) {
		// Returns the first subject in list order that matches; an empty list gives null.
		for (SubjectInfo subject : subjects) {
			// Every field must match exactly: last name, first name, birth date, sex and subject
			// number. Names are compared case-sensitively, and two nulls count as equal (also birth
			// dates, which protected exports and format-7 files may leave out, and numbers).
			if (nameMatches(subject.getLastName(), loadedSubject.getLastName()) &&
					nameMatches(subject.getFirstName(), loadedSubject.getFirstName()) &&
					Objects.equals(subject.getBirthDate(), loadedSubject.getBirthDate()) &&
					subject.isMale() == loadedSubject.isMale() &&
					Objects.equals(subject.getSubject(), loadedSubject.getSubject()))
				return subject;
		}
		return null;
	}
	
	private static boolean nameMatches(String name1, String name2) {
		if (name1 == null && name2 == null)
			return true;
		if (name1 == null || name2 == null)
			return false;
		return name1.equals(name2);
	}
	
	@Transactional
	private static Set<String> fieldNames(String entity) {
		Session session = TransactionalAspect.getCurrentSession();
		Criteria criteria = session.createCriteria(entity);
		criteria.setProjection(Projections.property("name"));
		ScrollableResults results = criteria.scroll(ScrollMode.FORWARD_ONLY);
		Set<String> names = new HashSet<String>();
		while (results.next()) {
			names.add((String)results.get(0));
		}
		results.close();
		return names;
	}
		
	private static void checkCustomFields(Set<String> existing,
			String entity, Map<FieldDef, String> custom) {
		// Only the map's keys are read. A name not yet in existing is saved once and then added,
		// so a later test carrying the same new field does not save it again.
		if (custom == null || custom.isEmpty())
			return;
		for (FieldDef field : custom.keySet()) {
			if (!existing.contains(field.getName())) {
				addCustomField(entity, field);
				existing.add(field.getName());
			}
		}
	}
	
	@Transactional
	private static void addCustomField(String entity, FieldDef field) {
		Session session = TransactionalAspect.getCurrentSession();
		session.save(entity, field);
	}

}
