package reports;

import data.TestInfo;

import db.Progress;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A report writes a list of tests to a stream. Flags switch options on; each report reads only
 * the flags it knows (export, zip, interpret, protect).
 */
public abstract class Report {

	private final Set<String> flags = new HashSet<String>();

	public void setFlag(String flag) {
		flags.add(flag);
	}

	protected boolean hasFlag(String flag) {
		return flags.contains(flag);
	}

	/**
	 * Writes the tests to the stream and closes it. The progress, when not null, is told of each
	 * test as it is written.
	 */
	public abstract void runReport(List<TestInfo> tests, Progress progress, OutputStream out)
			throws Exception;
}
