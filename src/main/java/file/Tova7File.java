package file;

import data.FieldDef;
import data.Response;
import data.SubjectInfo;
import data.TestInfo;
import data.TestPattern;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A test in the format-7 text layout (UTF-8): the line "TO7"; header lines key=value with the
 * keys subject, session, date (yyyy-MM-ddTHH:mm:ss), format, type (visual or auditory), all
 * required, and last, first, birth (yyyy-MM-dd), sex (M or F), isi, on, off (ms), tester,
 * weight, height; an empty line; then one line per stimulus of the format's pattern: the press
 * times in ms from the stimulus onset separated by commas, or "-" for none, then optionally a
 * space and the flags E (error) and I (interrupted). Lines may stop early after a line flagged I.
 * Responses whose first press comes earlier than the anticipatory time are counted in a note
 * added to the test's errors.
 */
public class Tova7File {

	private static final List<String> KEYS = Arrays.asList("subject", "session", "date", "format",
			"type", "last", "first", "birth", "sex", "isi", "on", "off", "tester", "weight", "height");
	private static int anticipatoryTime = 150;

	private final TestInfo test = new TestInfo();

	public static void useAnticipatoryTime(int ms) {
		anticipatoryTime = ms;
	}

	public Tova7File(InputStream in, FieldDef weight, FieldDef height)
			throws InvalidTova7FileException, IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		if (!"TO7".equals(reader.readLine()))
			throw new InvalidTova7FileException("The first line is not TO7");
		Map<String, String> header = new HashMap<String, String>();
		String line;
		while ((line = reader.readLine()) != null && !line.isEmpty()) {
			int equals = line.indexOf('=');
			if (equals < 0 || !KEYS.contains(line.substring(0, equals)))
				throw new InvalidTova7FileException("Bad header line: " + line);
			header.put(line.substring(0, equals), line.substring(equals + 1));
		}
		for (String key : KEYS.subList(0, 5))
			if (header.get(key) == null)
				throw new InvalidTova7FileException("No " + key + " in the header");
		try {
			SubjectInfo subject = new SubjectInfo();
			subject.setSubject(Integer.valueOf(header.get("subject")));
			subject.setLastName(header.get("last"));
			subject.setFirstName(header.get("first"));
			subject.setBirthDate(date("yyyy-MM-dd", header.get("birth")));
			String sex = header.get("sex");
			if (sex != null && !sex.equals("M") && !sex.equals("F"))
				throw new InvalidTova7FileException("Bad sex: " + sex);
			subject.setMale(!"F".equals(sex));
			test.setSubject(subject);
			test.setSession(Integer.parseInt(header.get("session")));
			test.setDate(date("yyyy-MM-dd'T'HH:mm:ss", header.get("date")));
			test.setFormat(Integer.parseInt(header.get("format")));
			if (!header.get("type").matches("visual|auditory"))
				throw new InvalidTova7FileException("Bad type: " + header.get("type"));
			test.setVisual(header.get("type").equals("visual"));
			if (header.get("isi") != null)
				test.setIsi(Integer.parseInt(header.get("isi")));
			if (header.get("on") != null)
				test.setOnTime(Integer.parseInt(header.get("on")));
			if (header.get("off") != null)
				test.setOffTime(Integer.parseInt(header.get("off")));
			test.setTester(header.get("tester"));
		} catch (NumberFormatException e) {
			throw new InvalidTova7FileException("Bad number in the header: " + e.getMessage());
		}
		if (header.get("weight") != null)
			test.getCustomFields().put(weight == null ? new FieldDef("Weight") : weight,
					header.get("weight"));
		if (header.get("height") != null)
			test.getCustomFields().put(height == null ? new FieldDef("Height") : height,
					header.get("height"));
		readResponses(reader);
	}

	private void readResponses(BufferedReader reader)
			throws InvalidTova7FileException, IOException {
		List<Response> responses = new ArrayList<Response>();
		int size = TestPattern.getForTest(test).size(), early = 0;
		boolean interrupt = false;
		String line;
		while ((line = reader.readLine()) != null) {
			if (interrupt || responses.size() == size)
				throw new InvalidTova7FileException("More than " + responses.size()
						+ " stimulus lines");
			if (!line.matches("(-|[0-9]+(,[0-9]+)*)( (E|I|EI))?"))
				throw new InvalidTova7FileException("Bad stimulus line " + (responses.size() + 1)
						+ ": " + line);
			String[] parts = line.split(" ");
			List<Integer> times = new ArrayList<Integer>();
			try {
				if (!parts[0].equals("-"))
					for (String time : parts[0].split(","))
						times.add(Integer.valueOf(time));
			} catch (NumberFormatException e) {
				throw new InvalidTova7FileException("Bad time in stimulus line "
						+ (responses.size() + 1) + ": " + line);
			}
			String flags = parts.length > 1 ? parts[1] : "";
			interrupt = flags.contains("I");
			if (!times.isEmpty() && times.get(0) < anticipatoryTime)
				early++;
			responses.add(new Response(interrupt, flags.contains("E"), times));
		}
		if (responses.size() < size && !interrupt)
			throw new InvalidTova7FileException(responses.size() + " stimulus lines, not " + size);
		test.setResponses(responses);
		if (early > 0)
			test.getErrors().add("Format-7 file: " + early + " responses earlier than "
					+ anticipatoryTime + " ms");
	}

	private static Calendar date(String pattern, String text) throws InvalidTova7FileException {
		if (text == null)
			return null;
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		try {
			Calendar date = new GregorianCalendar();
			date.setTime(format.parse(text));
			return date;
		} catch (ParseException e) {
			throw new InvalidTova7FileException("Bad date: " + text);
		}
	}

	public TestInfo getTestInfo() {
		return test;
	}
}
