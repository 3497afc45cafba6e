/*
 * Tests that build the main window, save a subject with no number typed in, and run the subject
 * search. Every window is built and clicked on the event thread through invokeAndWait, while the
 * test thread reads the results and polls the database. database() runs once before any test. It
 * sets cpt.database to a new temporary directory and cpt.server to port 1 on localhost. The find
 * and field helpers walk Swing component trees, and other test classes in this package call find
 * as well. The suffix U keeps the names and texts each run stores apart from rows an earlier run
 * left behind.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import data.FieldDef;
import data.SubjectInfo;

import db.QueryThread;
import db.Transactional;
import db.TransactionalAspect;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main window, a new subject's number, and the subject search. */
public class SubjectsFrameTest {
	/**
	 * The current nanoTime in base 36, a short run-specific token appended to names, fields and
	 * search terms.
	 */
	private static final String U = Long.toString(System.nanoTime(), 36);

	@BeforeClass
	public static void database() throws Exception {
		System.setProperty("cpt.database", Files.createTempDirectory("cpt").toString());
		System.setProperty("cpt.server", "http://localhost:1");
	}

	/** The first component that fits, depth first. */
	static Component find(Container c, Predicate<Component> fits) {
		// Each child is tested before its own children are searched, so an outer match wins over a
		// nested one. Null comes back only when nothing in the whole tree fits.
		for (Component child : c.getComponents()) {
			// Children that fit are returned at once, containers that don't are searched in turn,
			// and other components give null.
			Component found = fits.test(child) ? child : child instanceof Container ? find((Container) child, fits) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** The component beside a label of a LabelledPanel. */
	static Component field(Container panel, String label) {
		Component[] all = panel.getComponents();
		// This stops one short of the end because the field is taken as the component right after
		// its label. That relies on LabelledPanel adding each label and then its field in that
		// order.
		for (int i = 0; i < all.length - 1; i++)
			if (all[i] instanceof JLabel && label.equals(((JLabel) all[i]).getText()))
				return all[i + 1];
		// An AssertionError names the missing label, so the test fails here instead of with a
		// NullPointerException later.
		throw new AssertionError("no field " + label);
	}

	@Test(timeout = 60000)
	public void mainWindowShowsTheSearch() throws Exception {
		final JFrame[] frame = new JFrame[1];
		// The one-element array carries the frame out of the lambda run on the event thread.
		SwingUtilities.invokeAndWait(() -> frame[0] = new SubjectsFrame());
		assertFalse(find(frame[0].getContentPane(), SearchPanel.class::isInstance) == null);
		// The menu bar is expected to hold exactly four menus.
		assertEquals(4, frame[0].getJMenuBar().getMenuCount());
		SwingUtilities.invokeAndWait(() -> frame[0].dispose());
	}

	@Transactional
	private static int maxSubject() {
		// Over an empty table max() gives null, which is read as 0. The first new subject is then
		// expected to be number 1.
		Integer max = (Integer) TransactionalAspect.getCurrentSession()
				.createQuery("select max(o.subject) from data.SubjectInfo o").uniqueResult();
		return max == null ? 0 : max;
	}

	@Test(timeout = 60000)
	public void newSubjectWithoutNumberGetsTheNext() throws Exception {
		// The highest number is read before the save, because the new subject should get max + 1.
		final int max = maxSubject();
		final SubjectInfo subject = new SubjectInfo();
		SwingUtilities.invokeAndWait(() -> {
			EditSubjectFrame frame = new EditSubjectFrame(subject);
			// The name and birthdate fields are looked up in the first LabelledPanel of the frame.
			Container fields = (Container) find(frame.getContentPane(), LabelledPanel.class::isInstance);
			((JTextField) field(fields, "Name:")).setText("Nia New" + U);
			((JFormattedTextField) ((Container) field(fields, "Birthdate:")).getComponent(0))
					.setValue(new GregorianCalendar(2001, 1, 3));
			((AbstractButton) find(frame.getContentPane(),
					c -> c instanceof AbstractButton && "Save".equals(((AbstractButton) c).getText()))).doClick();
			// After a valid Save the frame is expected to be disposed, so it is no longer
			// displayable.
			assertFalse(frame.isDisplayable());
		});
		// The number was never typed, so it must come from the save as the next free number.
		assertEquals(max + 1, subject.getSubject().intValue());
		// The last name is the text after the space in "Nia New" + U.
		assertEquals("New" + U, subject.getLastName());
	}

	@Transactional
	private static void save(FieldDef field, SubjectInfo... subjects) {
		// The field definition is saved under the entity name SubjectFieldDef, and before the
		// subjects whose custom fields point to it.
		TransactionalAspect.getCurrentSession().save("SubjectFieldDef", field);
		for (SubjectInfo s : subjects)
			TransactionalAspect.getCurrentSession().save(s);
	}

	/**
	 * A subject named first + U + " Zed" + U, born on 1 January of the given year. It starts with
	 * an empty custom-field map so the caller can put values into it.
	 */
	private static SubjectInfo stored(int number, String first, int year) {
		SubjectInfo s = new SubjectInfo();
		s.setName(first + U + " Zed" + U);
		s.setBirthDate(new GregorianCalendar(year, 0, 1));
		s.setSubject(number);
		s.setCustomFields(new HashMap<FieldDef, String>());
		return s;
	}

	/**
	 * The search runs off the test thread, so the rows are read on the event thread every 50 ms
	 * for up to 20 s, until they equal the expected set. The assertion message is the search term.
	 */
	private static void expect(final SubjectTableModel model, final String term, Integer... numbers) throws Exception {
		SwingUtilities.invokeAndWait(() -> model.setSearchTerm(term));
		Set<Integer> want = new HashSet<Integer>(Arrays.asList(numbers));
		final Set<Integer> got = new HashSet<Integer>();
		// The loop ends as soon as the row set matches. On timeout the assertEquals below reports
		// the last rows seen.
		for (long end = System.currentTimeMillis() + 20000; !got.equals(want) && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {
				got.clear();
				for (int i = 0; i < model.getRowCount(); i++)
					got.add(model.getRow(i).getSubject());
			});
		}
		assertEquals(term, want, got);
	}

	@Test(timeout = 120000)
	public void searchFindsNamePartNumberBirthDateAndCustomText() throws Exception {
		// Subject numbers from 700000 up, varied by the clock, so they are unlikely to clash with
		// stored subjects.
		int n = 700000 + (int) (System.nanoTime() % 100000);
		SubjectInfo quinn = stored(n, "Quinn", 1999), rex = stored(n + 1, "Rex", 1988);
		FieldDef town = new FieldDef("Town" + U);
		quinn.getCustomFields().put(town, "in Smallville" + U + " east");
		save(town, quinn, rex);
		QueryThread queries = new QueryThread();
		queries.start();
		SubjectTableModel model = new SubjectTableModel(queries);
		// Each term must find Quinn alone: part of the first name, the number, the ISO birthdate,
		// and text inside a custom field value.
		for (String term : new String[] { "uinn" + U, String.valueOf(n), "1999-01-01", "Smallville" + U }) {
			// Searching for Rex between the terms changes the rows each time. Without it, Quinn's
			// row left by the previous term would pass the next check before the new search had
			// run.
			expect(model, "Rex" + U, n + 1);
			expect(model, term, n);
		}
	}
}
