/*
 * Checks that ExportSubjectsAction's private static testsOf, given some subjects, returns only
 * their tests that hold responses. One subject gets a test with a response and one without, and a
 * second subject gets a test with a response; all are saved in one transaction in this class's own
 * temp database. testsOf is reached by reflection with the first subject only, and the result must
 * be that subject's single taken test.
 */
package ui;

import static org.junit.Assert.assertEquals;

import data.Response;
import data.SubjectInfo;
import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Exporting subjects exports their taken tests. */
public class ExportSubjectsActionTest {

	@BeforeClass
	public static void database() throws Exception {
		System.setProperty("cpt.database", Files.createTempDirectory("cpt").toString());
		TestInfo.loadEventTypes();
	}

	/**
	 * Saves every object in one transaction in the order given, so each subject is passed before
	 * the tests that point at it.
	 */
	@Transactional
	private static void save(Object... objects) {
		for (Object o : objects)
			TransactionalAspect.getCurrentSession().save(o);
	}

	/**
	 * A taken test holds a single response with no times; an untaken one has no responses set at
	 * all.
	 */
	private static TestInfo test(SubjectInfo subject, boolean taken) {
		TestInfo test = new TestInfo();
		test.setSubject(subject);
		if (taken)
			test.setResponses(Arrays.asList(new Response(false, false, new ArrayList<Integer>())));
		return test;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theSelectedSubjectsTakenTestsAreExported() throws Exception {
		SubjectInfo one = new SubjectInfo(), other = new SubjectInfo();
		TestInfo taken = test(one, true);
		save(one, other, taken, test(one, false), test(other, true));
		// testsOf is private and static, so it is found by reflection and invoked with a null
		// target.
		Method testsOf = ExportSubjectsAction.class.getDeclaredMethod("testsOf", List.class);
		testsOf.setAccessible(true);
		List<TestInfo> tests = (List<TestInfo>) testsOf.invoke(null, Arrays.asList(one));
		assertEquals(1, tests.size());
		// The ids are compared, not the objects, since the returned test may be a separately
		// loaded instance.
		assertEquals(taken.getId(), tests.get(0).getId());
	}
}
