package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import data.SessionInfo;
import data.SubjectInfo;
import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.hibernate.criterion.Restrictions;
import org.junit.BeforeClass;
import org.junit.Test;

/** Deleting subjects takes their sessions along; dropped sessions move to the new subject. */
public class SubjectSessionsTest {
	@BeforeClass
	public static void database() throws Exception {
		System.setProperty("cpt.database",
				Files.createTempDirectory("tova").resolve("db").toString());
	}

	@Transactional
	private static void save(Object... objects) {
		for (Object o : objects)
			TransactionalAspect.getCurrentSession().save(o);
	}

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

	private static List<SessionInfo> sessionsOf(SubjectInfo subject) {
		return TransactionalAspect.query(SessionInfo.class, Restrictions.eq("subject", subject));
	}

	@Test
	public void deleteSubjectDeletesItsSessions() {
		SubjectInfo gone = subject("Ann Gone");
		SubjectInfo kept = subject("Bob Kept");
		save(gone, kept, test(gone), test(gone), test(kept));

		DeleteSubjectAction.delete(Arrays.asList(gone));
		assertTrue(TransactionalAspect.query(SubjectInfo.class,
				Restrictions.idEq(gone.getId())).isEmpty());
		assertTrue(sessionsOf(gone).isEmpty());
		assertEquals(1, sessionsOf(kept).size());
	}

	@Test
	public void moveGivesSessionsTheNewSubject() {
		SubjectInfo from = subject("Cy From");
		SubjectInfo to = subject("Di To");
		TestInfo test = test(from);
		save(from, to, test);

		ReassignSubjectHandler.move(Arrays.asList(test), to);
		assertTrue(sessionsOf(from).isEmpty());
		List<SessionInfo> moved = sessionsOf(to);
		assertEquals(1, moved.size());
		assertEquals(test.getId(), moved.get(0).getId());
	}
}
