/*
 * Checks that importing the same exported file twice stores its test only once. A test with a date
 * unlikely to be stored already is written to a temp XML file by AnalysisXMLReader with "export"
 * and "protect". ImportAction's private handleFile is then invoked twice by reflection. Because
 * handleFile is called directly, the private subjectCustomFields and sessionCustomFields fields
 * are first set to empty sets. The class uses its own temp database.
 */
package ui;

import static org.junit.Assert.assertEquals;

import data.FieldDef;
import data.Response;
import data.SubjectInfo;
import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

import org.hibernate.criterion.Restrictions;
import org.junit.BeforeClass;
import org.junit.Test;

import reports.AnalysisXMLReader;

/** A test already stored is not imported again. */
public class ImportActionTest {

	@BeforeClass
	public static void database() throws Exception {
		System.setProperty("cpt.database", Files.createTempDirectory("cpt").toString());
		TestInfo.loadEventTypes();
	}

	/**
	 * Counts stored tests whose date equals the given one, inside a transaction.
	 */
	@Transactional
	private static int stored(Calendar date) {
		return TransactionalAspect.getCurrentSession().createCriteria(TestInfo.class)
				.add(Restrictions.eq("date", date)).list().size();
	}

	@Test
	public void theSameFileTwiceStoresItsTestOnce() throws Exception {
		// As exported without protected information: no names, no birth date.
		SubjectInfo subject = new SubjectInfo();
		subject.setSubject(4711);
		TestInfo test = new TestInfo();
		test.setSubject(subject);
		// The seconds come from nanoTime, so this date is unlikely to match any other test in the
		// database.
		test.setDate(new GregorianCalendar(1999, 1, 2, 3, 4, (int) (System.nanoTime() % 60)));
		test.setResponses(Arrays.asList(new Response(false, false, new ArrayList<Integer>(Arrays.asList(400)))));
		File file = File.createTempFile("import", ".xml");
		AnalysisXMLReader report = new AnalysisXMLReader();
		report.setFlag("export");
		report.setFlag("protect");
		report.runReport(Arrays.asList(test), null, new FileOutputStream(file));
		ImportAction action = new ImportAction("Import", null);
		for (String name : new String[] {"subjectCustomFields", "sessionCustomFields"}) {
			Field names = ImportAction.class.getDeclaredField(name);
			names.setAccessible(true);
			// Empty name sets, so the import treats no custom field names as already known.
			names.set(action, new HashSet<String>());
		}
		Method handleFile = ImportAction.class.getDeclaredMethod("handleFile", File.class, FieldDef.class, FieldDef.class);
		handleFile.setAccessible(true);
		handleFile.invoke(action, file, null, null);
		// The second call with the same file must find the stored test and not add another.
		handleFile.invoke(action, file, null, null);
		assertEquals(1, stored(test.getDate()));
	}
}
