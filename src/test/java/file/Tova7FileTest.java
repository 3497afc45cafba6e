/*
 * Tests Tova7File on text input: header lines of key=value end at a blank line, followed by one
 * line per stimulus holding a time or "-", optionally followed by a flag letter. The class uses
 * its own temp database and loads event types first. lines() builds the stimulus part from the
 * format-6 TestPattern so that only targets get a press. One test checks how header keys map onto
 * subject and test fields and how stimulus lines map onto responses. The other checks that each
 * malformed input makes the constructor throw InvalidTova7FileException.
 */
package file;

import static org.junit.Assert.*;

import data.FieldDef;
import data.Response;
import data.TestInfo;
import data.TestPattern;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class Tova7FileTest {

	@BeforeClass
	public static void database() throws Exception {
		System.setProperty("cpt.database", Files.createTempDirectory("cpt").toString());
		TestInfo.loadEventTypes();
	}

	private static final String HEADER = "TO7\nsubject=5\nsession=1\ndate=2023-05-06T07:08:09\n"
			+ "format=6\ntype=auditory\nlast=Lee\nsex=F\nbirth=2001-02-03\nweight=61 kg\n\n";

	/** Short form: targets pressed at 420 ms, the first stimulus at 90 ms and flagged E. */
	private static String lines(int count) {
		TestInfo test = new TestInfo();
		test.setFormat(6);
		// The format-6 pattern says which indexes are targets; line i gets a 420 ms press only if
		// it is one.
		TestPattern pattern = TestPattern.getForTest(test);
		StringBuilder lines = new StringBuilder("90 E\n");
		for (int i = 1; i < count; i++)
			lines.append(pattern.isTarget(i) ? "420\n" : "-\n");
		return lines.toString();
	}

	/**
	 * The text is parsed as UTF-8 bytes; malformed input surfaces as InvalidTova7FileException
	 * from the constructor.
	 */
	private static Tova7File read(String text) throws Exception {
		return new Tova7File(new ByteArrayInputStream(text.getBytes("UTF-8")), null,
				new FieldDef("Height"));
	}

	@Test
	public void readsTheLayout() throws Exception {
		Tova7File.useAnticipatoryTime(150);
		TestInfo test = read(HEADER + lines(324)).getTestInfo();
		assertEquals(Integer.valueOf(5), test.getSubject().getSubject());
		assertEquals("Lee", test.getSubject().getLastName());
		assertFalse(test.getSubject().isMale());
		assertEquals(new GregorianCalendar(2001, 1, 3), test.getSubject().getBirthDate());
		assertEquals(new GregorianCalendar(2023, 4, 6, 7, 8, 9).getTime(), test.getDate().getTime());
		assertFalse(test.isVisual());
		// The header key weight has no fixed property, so its value lands among the custom fields
		// under Weight.
		assertEquals("61 kg", test.getCustomFields().get(new FieldDef("Weight")));
		List<Response> responses = test.getResponses();
		// 324 stimulus lines give 324 responses; refusesBrokenFiles shows that 323 and 325 lines
		// are both rejected.
		assertEquals(324, responses.size());
		assertTrue(responses.get(0).isError());
		assertEquals(Integer.valueOf(90), responses.get(0).getTime().get(0));
		assertEquals("Format-7 file: 1 responses earlier than 150 ms", test.getErrors().get(0));
		TestPattern pattern = TestPattern.getForTest(test);
		for (int i = 1; i < 324; i++)
			assertEquals(pattern.isTarget(i) ? 1 : 0, responses.get(i).getTime().size());
		// 10 generated lines plus a final "- I" line give 11 responses, so a short file ending on
		// an I-flagged line is accepted.
		assertEquals(11, read(HEADER + lines(10) + "- I\n").getTestInfo().getResponses().size());
	}

	@Test
	public void refusesBrokenFiles() throws Exception {
		// One line too few, one too many, a non-numeric time, a non-numeric format, no date key, a
		// wrong first line, and a line after the "- I" line.
		String[] broken = {HEADER + lines(323), HEADER + lines(325), HEADER + lines(323) + "4x0\n",
			HEADER.replace("format=6", "format=six") + lines(324),
			HEADER.replace("date=", "when=") + lines(324), "TO 7\n" + HEADER.substring(4) + lines(324),
			HEADER + lines(10) + "- I\n-\n"};
		for (String text : broken)
			try {
				read(text);
				// The first 60 characters show which input was wrongly accepted.
				fail(text.substring(0, 60));
			} catch (InvalidTova7FileException expected) {
			}
	}
}
