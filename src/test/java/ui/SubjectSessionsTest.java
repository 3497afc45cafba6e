/*
 * Tests that the delete, move and custom-field actions keep sessions and values consistent, each
 * in this class's own temp database. Objects are saved through a @Transactional helper. Because
 * each saved TestInfo comes back from SessionInfo queries under the same id, sessionsOf can show
 * where each test now belongs. The move test adds a listener to the shared SubjectTestModel and
 * drains the event thread before and after the move. The field test reaches private static
 * PreferencesFrame methods by reflection.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import data.FieldDef;
import data.SessionInfo;
import data.SubjectInfo;
import data.TestInfo;

import db.SubjectTestListener;
import db.SubjectTestModel;
import db.Transactional;
import db.TransactionalAspect;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.hibernate.criterion.Restrictions;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deleting subjects takes their sessions along; deleted sessions go; dropped sessions move to the
 * new subject; a removed custom field takes its values along.
 */
public class SubjectSessionsTest {
	@BeforeClass
	public static void database() throws Exception {
		System.setProperty("cpt.database",
				Files.createTempDirectory("cpt").toString());
	}

	@Transactional
	private static void save(Object... objects) {
		for (Object o : objects)
			TransactionalAspect.getCurrentSession().save(o);
	}

	/**
	 * Only the full name and a fixed birth date are set.
	 */
	private static SubjectInfo subject(String name) {
		SubjectInfo subject = new SubjectInfo();
		subject.setName(name);
		subject.setBirthDate(new GregorianCalendar(2000, 0, 1));
		return subject;
	}

	private static TestInfo test(SubjectInfo subject) {
		TestInfo test = new TestInfo();
		test.setSubject(subject);
		test.setDate(new GregorianCalendar());
		return test;
	}

	/**
	 * Looks up sessions by subject; the TestInfo objects saved here come back with their ids.
	 */
	private static List<SessionInfo> sessionsOf(SubjectInfo subject) {
		return TransactionalAspect.query(SessionInfo.class, Restrictions.eq("subject", subject));
	}

	@Test
	public void deleteSubjectDeletesItsSessions() {
		SubjectInfo gone = subject("Ann Gone");
		SubjectInfo kept = subject("Bob Kept");
		// gone has two tests and kept has one; kept's test must survive the delete.
		save(gone, kept, test(gone), test(gone), test(kept));

		DeleteSubjectAction.delete(Arrays.asList(gone));
		assertTrue(TransactionalAspect.query(SubjectInfo.class,
				Restrictions.idEq(gone.getId())).isEmpty());
		assertTrue(sessionsOf(gone).isEmpty());
		assertEquals(1, sessionsOf(kept).size());
	}

	@Test
	public void moveGivesSessionsTheNewSubject() throws Exception {
		SubjectInfo from = subject("Cy From");
		SubjectInfo to = subject("Di To");
		TestInfo test = test(from);
		save(from, to, test);

		// Lets events already queued on the event thread run first, so the listener added next
		// hears only what move causes.
		SwingUtilities.invokeAndWait(() -> {});
		final Set<SubjectInfo> told = new HashSet<SubjectInfo>();
		SubjectTestModel.getInstance().addListener(new SubjectTestListener() {
			public void fireSubjectsChanged() {
			}

			public void fireTestsChanged(SubjectInfo subject) {
				told.add(subject);
			}
		});
		ReassignSubjectHandler.move(Arrays.asList(test), to);
		assertTrue(sessionsOf(from).isEmpty());
		List<SessionInfo> moved = sessionsOf(to);
		assertEquals(1, moved.size());
		assertEquals(test.getId(), moved.get(0).getId());
		// Both subjects' opened rows hear of it.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(told.contains(from) && told.contains(to));
	}

	@Test
	public void deleteSessionLeavesTheOthers() {
		SubjectInfo subject = subject("Eve Del");
		TestInfo gone = test(subject), kept = test(subject);
		save(subject, gone, kept);

		DeleteSessionAction.delete(Arrays.asList(gone));
		List<SessionInfo> left = sessionsOf(subject);
		assertEquals(1, left.size());
		assertEquals(kept.getId(), left.get(0).getId());
	}

	/** A private static method of PreferencesFrame, as its buttons call it. */
	private static Object prefs(String name, Object... args) throws Exception {
		for (Method m : PreferencesFrame.class.getDeclaredMethods())
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		throw new NoSuchMethodException(name);
	}

	/**
	 * uniqueResult expects at most one field definition with this name in the entity.
	 */
	@Transactional
	private static FieldDef field(String entity, String name) {
		return (FieldDef) TransactionalAspect.getCurrentSession().createCriteria(entity)
				.add(Restrictions.eq("name", name)).uniqueResult();
	}

	@Test
	public void customFieldsAreAddedRenamedAndRemovedWithTheirValues() throws Exception {
		SubjectInfo subject = subject("Flo Field");
		subject.setCustomFields(new HashMap<FieldDef, String>());
		TestInfo test = test(subject);
		String[] entities = { "SubjectFieldDef", "SessionFieldDef" };
		for (String entity : entities) {
			// The flag given to addField and the false given to changeField end up in isPersonal,
			// as the assert after the rename shows.
			prefs("addField", entity, "Town", true);
			prefs("changeField", entity, "Town", "City", false);
			assertFalse(field(entity, "City").isPersonal());
			(entity.equals(entities[0]) ? subject.getCustomFields() : test.getCustomFields())
					.put(field(entity, "City"), "Oslo");
		}
		save(subject, test);

		for (String entity : entities) {
			// Removing each field must drop it from the names list and also remove its values from
			// the stored subject and session, as the two reloads below check.
			PreferencesFrame.removeField(entity, "City");
			assertFalse(((List<?>) prefs("fieldNames", entity)).contains("City"));
		}
		assertTrue(sessionsOf(subject).get(0).getCustomFields().isEmpty());
		assertTrue(TransactionalAspect.query(SubjectInfo.class, Restrictions.idEq(subject.getId()))
				.get(0).getCustomFields().isEmpty());
	}
}
