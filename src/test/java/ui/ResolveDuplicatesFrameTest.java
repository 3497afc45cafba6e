/*
 * Tests how ResolveDuplicatesFrame finds possible duplicates and how it applies a choice. Subjects
 * from subject() get names made unique by the suffix U and are saved in this class's own temp
 * database. candidateMatches is called for a stored subject and for name and birth data without an
 * id. The import test lists two tests against one stored subject, selects row 0, presses Apply on
 * the event thread, and then checks which subject each test ended up on and how the custom field
 * definitions were stored.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import data.FieldDef;
import data.SubjectInfo;
import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.hibernate.criterion.Restrictions;
import org.junit.BeforeClass;
import org.junit.Test;

/** Who counts as a possible duplicate of a subject. */
public class ResolveDuplicatesFrameTest {
	/**
	 * A base-36 suffix from nanoTime, so names in this run match none left by other tests.
	 */
	private static final String U = Long.toString(System.nanoTime(), 36);

	@BeforeClass
	public static void database() throws Exception {
		System.setProperty("cpt.database", Files.createTempDirectory("cpt").toString());
	}

	@Transactional
	private static void save(SubjectInfo... subjects) {
		for (SubjectInfo s : subjects)
			TransactionalAspect.getCurrentSession().save(s);
	}

	@Transactional
	private static int stored(String entity, String name) {
		return TransactionalAspect.getCurrentSession().createCriteria(entity).add(Restrictions.eq("name", name)).list().size();
	}

	private static SubjectInfo subject(String first, String last, int year, boolean male) {
		SubjectInfo s = new SubjectInfo();
		s.setFirstName(first + U);
		s.setLastName(last + U);
		s.setBirthDate(new GregorianCalendar(year, 0, 1));
		s.setMale(male);
		// Subject numbers fall between 800000 and 899999.
		s.setSubject(800000 + (int) (System.nanoTime() % 100000));
		return s;
	}

	private static Set<Long> ids(List<SubjectInfo> subjects) {
		Set<Long> ids = new HashSet<Long>();
		for (SubjectInfo s : subjects)
			ids.add(s.getId());
		return ids;
	}

	@Test
	public void sameDayAndGenderWithOneNameOrBothNamesMatch() {
		SubjectInfo ann = subject("Ann", "Lee", 2000, false);
		SubjectInfo sister = subject("Bea", "Lee", 2000, false);
		SubjectInfo sameName = subject("Ann", "Lee", 1990, true);
		SubjectInfo brother = subject("Dan", "Lee", 2000, true);
		SubjectInfo other = subject("Eve", "Kim", 2000, false);
		save(ann, sister, sameName, brother, other);

		// ann herself is left out; brother differs in gender, other in both names
		assertEquals(ids(Arrays.asList(sister, sameName)), ids(ResolveDuplicatesFrame.candidateMatches(ann)));
		// a new subject (no id): names ignore case; the same day alone is not enough
		assertEquals(ids(Arrays.asList(ann, sameName)), ids(ResolveDuplicatesFrame.candidateMatches(null,
				new GregorianCalendar(1970, 5, 5), true, ("ANN" + U).toLowerCase(), "LEE" + U.toUpperCase())));
		// Names "" and " " match nobody, even though three stored subjects share this day and
		// gender.
		assertTrue(ResolveDuplicatesFrame.candidateMatches(null, new GregorianCalendar(2000, 0, 1), false, "", " ").isEmpty());
	}

	@Test(timeout = 60000)
	public void importPutsTestsOnTheChosenOrANewSubject() throws Exception {
		// onAnn and onNew each carry a new subject with the same names and birth date as the
		// stored ann, so both are listed against ann.
		SubjectInfo ann = subject("Ann", "Lee", 2001, false);
		save(ann);
		TestInfo onAnn = new TestInfo(), onNew = new TestInfo();
		for (TestInfo t : Arrays.asList(onAnn, onNew)) {
			t.setSubject(subject("Ann", "Lee", 2001, false));
			t.getSubject().setCustomFields(new HashMap<FieldDef, String>());
			t.setDate(new GregorianCalendar());
		}
		// Room goes on the test's own custom fields and Pet on its new subject's.
		onAnn.getCustomFields().put(new FieldDef("Room" + U), "12");
		onNew.getSubject().getCustomFields().put(new FieldDef("Pet" + U), "cat");
		final ResolveDuplicatesFrame frame = new ResolveDuplicatesFrame();
		frame.addProblem(onAnn, Arrays.asList(ann));
		frame.addProblem(onNew, Arrays.asList(ann));
		frame.finished();
		SwingUtilities.invokeAndWait(() -> {
			((JTable) SubjectsFrameTest.find(frame.getContentPane(), JTable.class::isInstance)).setRowSelectionInterval(0, 0);
			((AbstractButton) SubjectsFrameTest.find(frame.getContentPane(),
					c -> c instanceof AbstractButton && "Apply".equals(((AbstractButton) c).getText()))).doClick();
		});
		// The selected row, row 0, put onAnn on the stored ann.
		assertEquals(ann.getId(), onAnn.getSubject().getId());
		// onNew, which was not selected, was saved with a new subject that is not ann.
		assertTrue(onNew.getId() != null && onNew.getSubject().getId() != null && !ann.getId().equals(onNew.getSubject().getId()));
		// Room must be stored once, as either a session or a subject field definition.
		assertEquals(1, stored("SessionFieldDef", "Room" + U) + stored("SubjectFieldDef", "Room" + U));
		assertEquals(1, stored("SubjectFieldDef", "Pet" + U));
	}
}
