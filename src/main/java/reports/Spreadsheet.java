package reports;

import data.SubjectInfo;
import data.TestInfo;

import db.Progress;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The tests as comma-separated values: a header, then one row per test with the total figures
 * of its analysis (AnalysisXMLReader). Reads only the flag protect, which leaves out the name
 * and birth date columns.
 */
public class Spreadsheet extends Report {

	private static final String[] TOTALS = {"omission", "commission", "anticipatory", "multiple",
		"postcommission", "mean", "sd"};

	public void runReport(List<TestInfo> tests, Progress progress, OutputStream out)
			throws Exception {
		boolean protect = hasFlag("protect");
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		List<String> row = new ArrayList<String>(Arrays.asList("Subject"));
		if (!protect)
			row.addAll(Arrays.asList("Last name", "First name", "Birth date"));
		row.addAll(Arrays.asList("Session", "Date", "Type", "Format", "Omissions", "Commissions",
				"Anticipatory", "Multiple", "Post-commission", "Mean correct RT (ms)", "SD (ms)"));
		writeRow(writer, row);
		int n = 0;
		for (TestInfo test : tests) {
			if (progress != null)
				progress.setNote("Test " + ++n + " of " + tests.size());
			SubjectInfo subject = test.getSubject();
			row.clear();
			row.add(AnalysisXMLReader.string(subject.getSubject()));
			if (!protect)
				row.addAll(Arrays.asList(subject.getLastName(), subject.getFirstName(),
						AnalysisXMLReader.format(AnalysisXMLReader.DATE, subject.getBirthDate())));
			row.addAll(Arrays.asList(AnalysisXMLReader.string(test.getSession()),
					AnalysisXMLReader.format(AnalysisXMLReader.DATE_TIME, test.getDate()),
					AnalysisXMLReader.TEST_TYPES[test.getTestType()],
					AnalysisXMLReader.string(test.getFormat())));
			List<Map<String, String>> parts = test.tookTest() ? AnalysisXMLReader.analysis(test) : null;
			for (String key : TOTALS)
				row.add(parts == null ? null : parts.get(parts.size() - 1).get(key));
			writeRow(writer, row);
		}
		writer.close();
	}

	/** Writes one CSV row; a value holding a comma, quote or line break is quoted. */
	private static void writeRow(PrintWriter writer, List<String> values) {
		for (int i = 0; i < values.size(); i++) {
			String value = values.get(i) == null ? "" : values.get(i);
			if (value.matches("(?s).*[,\"\r\n].*"))
				value = "\"" + value.replace("\"", "\"\"") + "\"";
			writer.print(i == 0 ? value : "," + value);
		}
		writer.print("\r\n");
	}
}
