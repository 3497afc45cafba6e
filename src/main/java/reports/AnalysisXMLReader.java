package reports;

import data.FieldDef;
import data.Medication;
import data.Response;
import data.SubjectInfo;
import data.TestEvent;
import data.TestInfo;
import data.TestPattern;

import db.Progress;

import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The tests as XML: a SAX XMLReader whose parse() emits the tests set on it, so that it can feed
 * a Transformer. As a Report it writes the XML to a stream (one entry "tova.xml" with flag zip).
 * Flags: export (the raw events go in; the analysis then only with interpret), protect (no names,
 * no birth date, no custom field marked personal). The analysis uses an anticipatory cut-off of
 * 150 ms; response times are in ms, event times in µs, dates ISO text in local time.
 */
public class AnalysisXMLReader extends Report implements XMLReader {

	public static final int ANTICIPATORY_MS = 150;
	static final String DATE = "yyyy-MM-dd", DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";
	static final String[] TEST_TYPES = {"auditory", "visual", "av"};

	private Collection<TestInfo> tests = new ArrayList<TestInfo>();
	private Progress progress;
	private ContentHandler handler;
	private DTDHandler dtdHandler;
	private EntityResolver entityResolver;
	private ErrorHandler errorHandler;

	public void setTests(Collection<TestInfo> tests) {
		this.tests = tests;
	}

	public void runReport(List<TestInfo> tests, Progress progress, OutputStream out)
			throws Exception {
		setTests(tests);
		this.progress = progress;
		Transformer identity = TransformerFactory.newInstance().newTransformer();
		identity.setOutputProperty(OutputKeys.INDENT, "yes");
		try {
			if (hasFlag("zip")) {
				ZipOutputStream zip = new ZipOutputStream(out);
				zip.putNextEntry(new ZipEntry("tova.xml"));
				identity.transform(new SAXSource(this, new InputSource()), new StreamResult(zip));
				zip.closeEntry();
				zip.finish();
			} else
				identity.transform(new SAXSource(this, new InputSource()), new StreamResult(out));
		} finally {
			out.close();
		}
	}

	/** Emits the tests set on this reader; the input source is not read. */
	public void parse(InputSource input) throws SAXException {
		handler.startDocument();
		start("cpt");
		int n = 0;
		if (progress != null)
			progress.startPhase("Writing tests", tests.size());
		for (TestInfo test : tests) {
			if (progress != null)
				progress.setNote("Test " + ++n + " of " + tests.size());
			start("test");
			subject(test);
			session(test);
			if (hasFlag("export") && test.getEvents() != null) {
				StringBuilder events = new StringBuilder("\n");
				for (TestEvent e : test.getEvents())
					events.append(e.getTime()).append(' ').append(e.getEvent().getCode()).append('\n');
				text("events", events.toString());
			}
			if ((!hasFlag("export") || hasFlag("interpret")) && test.tookTest()) {
				start("analysis");
				for (Map<String, String> part : analysis(test)) {
					String[] attributes = new String[part.size() * 2];
					int i = 0;
					for (Map.Entry<String, String> a : part.entrySet()) {
						attributes[i++] = a.getKey();
						attributes[i++] = a.getValue();
					}
					start("part", attributes);
					end("part");
				}
				end("analysis");
			}
			end("test");
		}
		end("cpt");
		handler.endDocument();
	}

	private void subject(TestInfo test) throws SAXException {
		SubjectInfo subject = test.getSubject();
		boolean protect = hasFlag("protect");
		String age = subject.getBirthDate() == null || test.getDate() == null ? null :
			String.format(Locale.ROOT, "%.2f", subject.getAge(test.getDate()));
		start("subject", "number", string(subject.getSubject()),
				"first", protect ? null : subject.getFirstName(),
				"last", protect ? null : subject.getLastName(),
				"birth", protect ? null : format(DATE, subject.getBirthDate()),
				"age", age, "gender", subject.isMale() ? "male" : "female");
		fields(subject.getCustomFields());
		end("subject");
	}

	private void session(TestInfo test) throws SAXException {
		start("session", "number", string(test.getSession()),
				"date", format(DATE_TIME, test.getDate()), "format", string(test.getFormat()),
				"type", TEST_TYPES[test.getTestType()], "isi", string(test.getIsi()),
				"on", string(test.getOnTime()), "off", string(test.getOffTime()),
				"tester", test.getTester(), "serial", test.getSerial(),
				"version", test.getVersion(), "deviceVersions", test.getDeviceVersions());
		text("comments", test.getComments());
		for (Integer time : test.getCalibrationTimes())
			text("calibration", string(time));
		fields(test.getCustomFields());
		for (Medication m : test.getMedications()) {
			start("medication", "name", m.getName(), "dose", m.getDose());
			end("medication");
		}
		for (String error : test.getErrors())
			text("error", error);
		end("session");
	}

	private void fields(Map<FieldDef, String> fields) throws SAXException {
		if (fields == null)
			return;
		for (Map.Entry<FieldDef, String> field : fields.entrySet()) {
			FieldDef def = field.getKey();
			if (!(hasFlag("protect") && def.isPersonal()))
				text("field", field.getValue(), "name", def.getName(),
						"personal", string(def.isPersonal()));
		}
	}

	/**
	 * The analysis of a test: one map of figures per part, in the order Q1 to Q4, H1, H2, Total.
	 * Keys: name, targets, nontargets, one per Response.Type (its name in lower case), and mean
	 * and sd (sample standard deviation) of the correct response times in whole ms, which are
	 * missing when the part has no correct response.
	 */
	static List<Map<String, String>> analysis(TestInfo test) {
		TestPattern pattern = TestPattern.getForTest(test);
		List<EnumSet<Response.Type>> types = test.getTypes(ANTICIPATORY_MS);
		List<Response> responses = test.getResponses();
		int q = pattern.quarterSize();
		List<Map<String, String>> parts = new ArrayList<Map<String, String>>();
		for (int i = 0; i < 4; i++)
			parts.add(part("Q" + (i + 1), i * q, (i + 1) * q, pattern, types, responses));
		parts.add(part("H1", 0, 2 * q, pattern, types, responses));
		parts.add(part("H2", 2 * q, 4 * q, pattern, types, responses));
		parts.add(part("Total", 0, 4 * q, pattern, types, responses));
		return parts;
	}

	private static Map<String, String> part(String name, int from, int to, TestPattern pattern,
			List<EnumSet<Response.Type>> types, List<Response> responses) {
		int targets = 0;
		int[] counts = new int[Response.Type.values().length];
		List<Integer> times = new ArrayList<Integer>();
		to = Math.min(to, types.size());
		for (int i = from; i < to; i++) {
			if (pattern.isTarget(i))
				targets++;
			for (Response.Type type : types.get(i))
				counts[type.ordinal()]++;
			if (types.get(i).contains(Response.Type.CORRECT))
				times.add(responses.get(i).getTime().get(0));
		}
		Map<String, String> part = new LinkedHashMap<String, String>();
		part.put("name", name);
		part.put("targets", string(targets));
		part.put("nontargets", string(Math.max(0, to - from) - targets));
		for (Response.Type type : Response.Type.values())
			part.put(type.name().toLowerCase(Locale.ROOT), string(counts[type.ordinal()]));
		if (!times.isEmpty()) {
			double sum = 0, squares = 0;
			for (int t : times)
				sum += t;
			double mean = sum / times.size();
			for (int t : times)
				squares += (t - mean) * (t - mean);
			part.put("mean", string(Math.round(mean)));
			part.put("sd", string(times.size() < 2 ? 0 : Math.round(Math.sqrt(squares / (times.size() - 1)))));
		}
		return part;
	}

	static String string(Object value) {
		return value == null ? null : value.toString();
	}

	static String format(String pattern, Calendar date) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date.getTime());
	}

	static Calendar parse(String pattern, String text) throws ParseException {
		if (text == null)
			return null;
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		Calendar date = new GregorianCalendar();
		date.setTime(format.parse(text));
		return date;
	}

	/** Starts an element; attributes come as name, value pairs, those with a null value left out. */
	private void start(String name, String... attributes) throws SAXException {
		AttributesImpl a = new AttributesImpl();
		for (int i = 0; i < attributes.length; i += 2)
			if (attributes[i + 1] != null)
				a.addAttribute("", attributes[i], attributes[i], "CDATA", attributes[i + 1]);
		handler.startElement("", name, name, a);
	}

	private void end(String name) throws SAXException {
		handler.endElement("", name, name);
	}

	/** An element holding text; left out when the text is null. */
	private void text(String name, String text, String... attributes) throws SAXException {
		if (text == null)
			return;
		start(name, attributes);
		handler.characters(text.toCharArray(), 0, text.length());
		end(name);
	}

	public void parse(String systemId) throws SAXException {
		parse(new InputSource(systemId));
	}

	public boolean getFeature(String name) throws SAXNotRecognizedException {
		// The SAX defaults: names are given with namespaces (all empty), prefixes not reported.
		if (name.equals("http://xml.org/sax/features/namespaces"))
			return true;
		if (name.equals("http://xml.org/sax/features/namespace-prefixes"))
			return false;
		throw new SAXNotRecognizedException(name);
	}

	public void setFeature(String name, boolean value) throws SAXNotRecognizedException {
		// The events are the same whatever a caller asks of namespaces: no element has one.
		if (!name.startsWith("http://xml.org/sax/features/namespace"))
			throw new SAXNotRecognizedException(name);
	}

	public Object getProperty(String name) throws SAXNotRecognizedException {
		throw new SAXNotRecognizedException(name);
	}

	public void setProperty(String name, Object value) throws SAXNotRecognizedException {
		throw new SAXNotRecognizedException(name);
	}

	public void setContentHandler(ContentHandler handler) {
		this.handler = handler;
	}

	public ContentHandler getContentHandler() {
		return handler;
	}

	public void setDTDHandler(DTDHandler handler) {
		dtdHandler = handler;
	}

	public DTDHandler getDTDHandler() {
		return dtdHandler;
	}

	public void setEntityResolver(EntityResolver resolver) {
		entityResolver = resolver;
	}

	public EntityResolver getEntityResolver() {
		return entityResolver;
	}

	public void setErrorHandler(ErrorHandler handler) {
		errorHandler = handler;
	}

	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}
}
