/*
 * Tests the analysis and report paths on one hand-made format-1 test. analysis() splits the test
 * into parts; the expected quarter and total figures are checked against the presses that
 * handMade() places. Export with the "export" flag writes XML, or a zip holding tova.xml when
 * "zip" is also set, and ImportTova8Handler must read back the same subject, session and events.
 * The "protect" flag drops personal data from the XML and from the Spreadsheet CSV. TovaPDFReport
 * output is checked as text and, for PDFs, through PDFBox text extraction. The class uses its own
 * temp database and loads event types first.
 */
package reports;

import static org.junit.Assert.*;

import data.FieldDef;
import data.Medication;
import data.Response;
import data.SubjectInfo;
import data.TestEvent;
import data.TestInfo;
import data.TestPattern;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.xml.transform.sax.SAXSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

public class AnalysisXMLReaderTest {

	@BeforeClass
	public static void database() throws Exception {
		System.setProperty("cpt.database", Files.createTempDirectory("cpt").toString());
		TestInfo.loadEventTypes();
	}

	/**
	 * Format 1: targets pressed at 400 ms (quarter 2: 500 ms), the first target missed, the first
	 * non-target pressed at 300 ms, the first non-target of quarter 3 at 100 ms, the last target
	 * pressed twice.
	 */
	static TestInfo handMade() {
		SubjectInfo subject = new SubjectInfo();
		subject.setSubject(17);
		subject.setFirstName("Ann");
		subject.setLastName("Zebedee");
		subject.setBirthDate(new GregorianCalendar(2010, 2, 4));
		subject.setMale(false);
		Map<FieldDef, String> fields = new HashMap<FieldDef, String>();
		FieldDef address = new FieldDef("Address");
		address.setPersonal(true);
		fields.put(address, "12 Elm Row");
		fields.put(new FieldDef("School"), "Northfield");
		subject.setCustomFields(fields);
		TestInfo test = new TestInfo();
		test.setSubject(subject);
		test.setSession(2);
		test.setDate(new GregorianCalendar(2024, 0, 2, 10, 11, 12));
		test.setFormat(1);
		test.setVisual(true);
		test.setComments("calm, \"focused\"");
		Medication m = new Medication();
		m.setName("none");
		m.setDose("0");
		test.getMedications().add(m);
		TestPattern pattern = TestPattern.getForTest(test);
		List<Response> responses = new ArrayList<Response>();
		boolean seen = false, committed = false, anticipated = false;
		int lastTarget = 0;
		// seen is false until the first target, so that target gets no time and becomes the one
		// omission; indexes 162 to 323 form quarter 2 and get 500 ms.
		for (int i = 0; i < pattern.size(); i++) {
			List<Integer> times = new ArrayList<Integer>();
			if (pattern.isTarget(i)) {
				lastTarget = i;
				if (seen)
					times.add(i >= 162 && i < 324 ? 500 : 400);
				seen = true;
			} else if (!committed) {
				times.add(300);
				committed = true;
			} else if (i >= 324 && !anticipated) {
				times.add(100);
				anticipated = true;
			}
			responses.add(new Response(false, false, times));
		}
		// A second press at 600 ms on the last target, which is the multiple response counted in
		// Q4.
		responses.get(lastTarget).getTime().add(600);
		test.setResponses(responses);
		return test;
	}

	@Test
	public void analysisCountsQuartersAndMeans() {
		List<Map<String, String>> parts = AnalysisXMLReader.analysis(handMade());
		Map<String, String> q1 = parts.get(0);
		// Q1 holds 162 stimuli, 36 targets and 126 non-targets; 35 are correct because the first
		// target was missed, and the mean is 400 with sd 0 because every Q1 press was at 400 ms.
		assertEquals(Arrays.asList("Q1", "36", "126", "35", "1", "1", "0", "0", "1", "400", "0"),
				Arrays.asList(q1.get("name"), q1.get("targets"), q1.get("nontargets"), q1.get("correct"),
						q1.get("omission"), q1.get("commission"), q1.get("anticipatory"),
						q1.get("multiple"), q1.get("postcommission"), q1.get("mean"), q1.get("sd")));
		assertEquals("500", parts.get(1).get("mean"));
		assertEquals("1", parts.get(2).get("anticipatory"));
		assertEquals("1", parts.get(3).get("multiple"));
		// 451 lies between 400 and 500, so this part mixes Q1-style 400 ms and Q2 500 ms presses;
		// the whole-test mean at index 6 is 411.
		assertEquals("451", parts.get(4).get("mean"));
		Map<String, String> total = parts.get(6);
		// The total covers all 323 correct responses; sd 32 comes from the mix of 400 ms and 500
		// ms times.
		assertEquals(Arrays.asList("Total", "323", "411", "32"),
				Arrays.asList(total.get("name"), total.get("correct"), total.get("mean"), total.get("sd")));
	}

	/**
	 * Each flag is set before runReport, which writes the single test's report into memory.
	 */
	private static byte[] export(TestInfo test, String... flags) throws Exception {
		AnalysisXMLReader report = new AnalysisXMLReader();
		for (String flag : flags)
			report.setFlag(flag);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		report.runReport(Collections.singletonList(test), null, out);
		return out.toByteArray();
	}

	/**
	 * Reads the stream with ImportTova8Handler and expects exactly one test that matches the
	 * original in its subject fields, its date to the millisecond, its custom fields and each
	 * event's time and type, in order.
	 */
	private static void assertImportsAs(TestInfo test, InputStream in) {
		List<TestInfo> tests = new ImportTova8Handler().importSource(new SAXSource(new InputSource(in)));
		assertEquals(1, tests.size());
		TestInfo back = tests.get(0);
		SubjectInfo subject = back.getSubject();
		assertEquals(Arrays.asList(17, "Ann", "Zebedee", false, 2, "calm, \"focused\"", "none"),
				Arrays.asList(subject.getSubject(), subject.getFirstName(), subject.getLastName(),
						subject.isMale(), back.getSession(), back.getComments(),
						back.getMedications().get(0).getName()));
		assertEquals(test.getSubject().getBirthDate(), subject.getBirthDate());
		assertEquals(test.getDate().getTimeInMillis(), back.getDate().getTimeInMillis());
		assertEquals(test.getSubject().getCustomFields(), subject.getCustomFields());
		assertEquals(test.getEvents().size(), back.getEvents().size());
		for (int i = 0; i < test.getEvents().size(); i++) {
			TestEvent a = test.getEvents().get(i), b = back.getEvents().get(i);
			assertEquals(a.getTime(), b.getTime());
			assertEquals(a.getEvent(), b.getEvent());
		}
	}

	@Test
	public void exportImportsBackAsXmlAndZip() throws Exception {
		TestInfo test = handMade();
		byte[] xml = export(test, "export");
		// The output starts with an XML declaration and has no analysis element, so the "export"
		// flag alone writes data without figures.
		assertEquals("<?", new String(xml, 0, 2, "UTF-8"));
		assertFalse(new String(xml, "UTF-8").contains("<analysis"));
		assertImportsAs(test, new ByteArrayInputStream(xml));
		// With "zip" set, the first entry must be tova.xml, and the ZipInputStream, positioned at
		// that entry, goes straight to the importer.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(export(test, "export",
				"zip", "interpret")));
		assertEquals("tova.xml", zip.getNextEntry().getName());
		assertImportsAs(test, zip);
	}

	@Test(expected = IllegalArgumentException.class)
	public void aSubjectWithoutNumberIsNotImportable() throws Exception {
		// Without the number attribute on the subject, the import must throw
		// IllegalArgumentException.
		String xml = new String(export(handMade(), "export"), "UTF-8").replace(" number=\"17\"", "");
		new ImportTova8Handler().importSource(new SAXSource(new InputSource(new ByteArrayInputStream(
				xml.getBytes("UTF-8")))));
	}

	@Test
	public void protectLeavesOutPersonalData() throws Exception {
		String xml = new String(export(handMade(), "export", "protect", "interpret"), "UTF-8");
		// Names, the birth date and the personal Address field with its value must all be absent.
		for (String personal : new String[] {"Ann", "Zebedee", "2010-03-04", "Elm", "Address"})
			assertFalse(personal, xml.contains(personal));
		// The non-personal School value stays; the age 13.83 is the span from the birth date,
		// 2010-03-04, to the test date, 2024-01-02, given in years.
		assertTrue(xml.contains("Northfield") && xml.contains("age=\"13.83\""));
		Spreadsheet csv = new Spreadsheet();
		csv.setFlag("protect");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		csv.runReport(Arrays.asList(handMade(), handMade()), null, out);
		// Rows end in CRLF: one header row plus one row per test gives 3 rows, and row 1 starts
		// with the subject number instead of a name.
		String[] rows = out.toString("UTF-8").split("\r\n");
		assertEquals(3, rows.length);
		assertEquals("17,2,2024-01-02T10:11:12,visual,1,1,1,1,1,1,411,32", rows[1]);
	}

	@Test
	public void reportsHoldTheFigures() throws Exception {
		TovaPDFReport report = new TovaPDFReport("report.xsl");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		report.generateTXT(Arrays.asList(handMade()), out);
		String text = out.toString("UTF-8");
		assertTrue(text, text.contains("Zebedee") && text.contains("411") && text.contains("Q1"));
		out = new ByteArrayOutputStream();
		report.generatePDF(Arrays.asList(handMade()), out);
		// The text is read back from the PDF, so the label and the figure must come out on one
		// line.
		assertTrue(pdfText(out).contains("Mean correct RT (ms) 411"));
		out = new ByteArrayOutputStream();
		new TovaPDFReport("compare.xsl").generatePDF(Arrays.asList(handMade(), handMade()), out);
		// The compare stylesheet puts both tests' means side by side on one line.
		assertTrue(pdfText(out).contains("Mean correct RT (ms) 411 411"));
	}

	/**
	 * Loads the PDF bytes, extracts all text, and closes the document even if extraction throws.
	 */
	private static String pdfText(ByteArrayOutputStream pdf) throws Exception {
		PDDocument document = PDDocument.load(pdf.toByteArray());
		try {
			return new PDFTextStripper().getText(document);
		} finally {
			document.close();
		}
	}
}
