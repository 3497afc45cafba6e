package data;

import java.util.Random;

/**
 * TestPattern.java: The fixed sequence of targets and non-targets of a test format. Format 6
 * (short form) has four quarters of 81 stimuli, every other format four quarters of 162. The
 * first two quarters hold 2 targets in 9, the last two 7 in 9; each quarter is shuffled with a
 * fixed seed, so a format always gives the same sequence.
 */
public class TestPattern {
	private static final TestPattern standard = new TestPattern(162, 1);
	private static final TestPattern shortForm = new TestPattern(81, 6);

	private final boolean[] targets;
	private final int quarter;

	private TestPattern(int quarter, int format) {
		this.quarter = quarter;
		targets = new boolean[4 * quarter];
		for (int q = 0; q < 4; q++) {
			int count = quarter * (q < 2 ? 2 : 7) / 9;
			int start = q * quarter;
			for (int i = 0; i < count; i++)
				targets[start + i] = true;
			Random random = new Random(format * 10 + q);
			for (int i = quarter - 1; i > 0; i--) {
				int j = random.nextInt(i + 1);
				boolean t = targets[start + i];
				targets[start + i] = targets[start + j];
				targets[start + j] = t;
			}
		}
	}

	public static TestPattern getForTest(TestInfo test) {
		return test.getFormat() == 6 ? shortForm : standard;
	}

	public int size() {
		return targets.length;
	}

	public int quarterSize() {
		return quarter;
	}

	/** Whether stimulus i is a target; there are none past the end of the pattern. */
	public boolean isTarget(int i) {
		return i < targets.length && targets[i];
	}
}
