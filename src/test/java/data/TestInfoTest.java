/*
 * Tests TestInfo together with TestPattern: responses set on a test and read back, reading back
 * after some stimuli lost their events, the response types returned by getTypes, and target counts
 * per quarter of a pattern. Before any test, cpt.database is pointed at a fresh temporary folder
 * unless already set, and then event types are loaded. Each test builds its own TestInfo.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TestInfoTest {
	@BeforeClass
	public static void loadEventTypes() {
		// A path given from outside is kept; otherwise nanoTime in the folder name keeps runs from
		// sharing one.
		if (System.getProperty("cpt.database") == null)
			System.setProperty("cpt.database", new File(System.getProperty("java.io.tmpdir"),
					"cpt-test-" + System.nanoTime()).getPath());
		TestInfo.loadEventTypes();
	}

	private static List<Integer> times(Integer... ms) {
		return new ArrayList<Integer>(Arrays.asList(ms));
	}

	@Test
	public void responsesSurviveTheRoundTripThroughEvents() {
		TestInfo test = new TestInfo();
		test.setFormat(6);
		test.setVisual(true);
		List<Response> responses = new ArrayList<Response>();
		// Every third stimulus gets one time (stimulus 3 gets 403), the others none; only stimulus
		// 7 sets the first flag and only stimulus 5 the second.
		for (int i = 0; i < TestPattern.getForTest(test).size(); i++)
			responses.add(new Response(i == 7, i == 5, i % 3 == 0 ? times(400 + i) : times()));
		// Stimulus 2 carries two times, one negative, to check both come back in order.
		responses.set(2, new Response(false, false, times(-20, 350)));
		test.setResponses(responses);
		List<Response> back = test.getResponses();
		assertEquals(responses.size(), back.size());
		for (int i = 0; i < responses.size(); i++) {
			assertEquals("response " + i, responses.get(i).getTime(), back.get(i).getTime());
			assertEquals(responses.get(i).isError(), back.get(i).isError());
			assertEquals(responses.get(i).isInterrupt(), back.get(i).isInterrupt());
		}
	}

	@Test
	public void stimuliWithLostEventsStillCount() {
		TestInfo test = new TestInfo();
		List<Response> responses = new ArrayList<Response>();
		for (int i = 0; i < TestPattern.getForTest(test).size(); i++)
			responses.add(new Response(false, false, times(300 + i % 50)));
		test.setResponses(responses);
		// The device dropped every event of stimuli 10 to 12.
		long isi = test.getIsi() * 1000L;
		// Drops every event timed from 10 to 13 times isi, so if isi is 1000 then times 10000
		// through 12999 go, which are stimuli 10, 11 and 12.
		List<TestEvent> events = new ArrayList<TestEvent>();
		for (TestEvent e : test.getEvents())
			if (e.getTime() < 10 * isi || e.getTime() >= 13 * isi)
				events.add(e);
		test.setEvents(events);
		List<Response> back = test.getResponses();
		assertEquals(responses.size(), back.size());
		// Stimulus 11 comes back with no time, while stimulus 20 after the gap keeps its 320 (300
		// + 20 % 50).
		assertTrue(back.get(11).getTime().isEmpty());
		assertEquals(responses.get(20).getTime(), back.get(20).getTime());
	}

	@Test
	public void typesFollowTheScoringRules() {
		TestInfo test = new TestInfo();
		TestPattern pattern = TestPattern.getForTest(test);
		int target = 0, nonTarget = 0;
		while (!pattern.isTarget(target))
			target++;
		// nonTarget is the first index where neither it nor the next stimulus is a target, so the
		// stimulus after it can be checked apart from any target.
		while (pattern.isTarget(nonTarget) || pattern.isTarget(nonTarget + 1))
			nonTarget++;
		List<Response> responses = new ArrayList<Response>(Collections.nCopies(pattern.size(),
				new Response(false, false, times())));
		responses.set(nonTarget, new Response(false, false, times(300)));
		// The target gets two times, 100 then 400, and the assertion below expects ANTICIPATORY
		// together with MULTIPLE when getTypes is given 150.
		responses.set(target, new Response(false, false, times(100, 400)));
		test.setResponses(responses);
		List<EnumSet<Response.Type>> types = test.getTypes(150);
		assertEquals(EnumSet.of(Response.Type.COMMISSION), types.get(nonTarget));
		assertEquals(EnumSet.of(Response.Type.POSTCOMMISSION), types.get(nonTarget + 1));
		assertEquals(EnumSet.of(Response.Type.ANTICIPATORY, Response.Type.MULTIPLE), types.get(target));
		// The stimulus two after nonTarget may be a target, so either no type or OMISSION is
		// accepted.
		assertTrue(types.get(nonTarget + 2).isEmpty() || types.get(nonTarget + 2).equals(EnumSet.of(Response.Type.OMISSION)));
	}

	@Test
	public void patternQuartersHoldTheirTargets() {
		TestInfo test = new TestInfo();
		// Each row holds a format, its quarter length, and the target count of each of the first
		// two quarters and then of each of the last two; format 1 has 648 stimuli, with 36 targets
		// in each of quarters 0 and 1 and 126 in each of quarters 2 and 3.
		int[][] expected = { { 1, 162, 36, 126 }, { 6, 81, 18, 63 } };
		for (int[] e : expected) {
			test.setFormat(e[0]);
			TestPattern pattern = TestPattern.getForTest(test);
			assertEquals(4 * e[1], pattern.size());
			for (int q = 0; q < 4; q++) {
				int targets = 0;
				for (int i = q * e[1]; i < (q + 1) * e[1]; i++)
					if (pattern.isTarget(i))
						targets++;
				assertEquals(q < 2 ? e[2] : e[3], targets);
			}
		}
	}
}
