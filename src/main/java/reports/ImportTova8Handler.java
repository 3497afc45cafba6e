/*
 * Turns the XML that AnalysisXMLReader writes back into tests with their subjects: importSource
 * runs an identity Transformer from the source into this handler, and the SAX callbacks fill one
 * test at a time. startElement makes a new test and subject at each test element, reads the
 * attributes of subject, session and medication, and keeps those of a field. endElement takes the
 * gathered text for comments, calibration times, errors, fields and events, and adds the finished
 * test to the list at the test's end. Custom field definitions are looked up by name, first among
 * those met in this import, then in storage.
 */
package reports;

import data.EventType;
import data.FieldDef;
import data.Medication;
import data.SubjectInfo;
import data.TestEvent;
import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.hibernate.criterion.Restrictions;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the XML that AnalysisXMLReader exports back into new tests and subjects; the analysis
 * is left out. A custom field's key is the stored definition of that name, or else one new
 * FieldDef per name within the import.
 */
public class ImportTova8Handler extends DefaultHandler {

	/**
	 * Finished tests in document order; importSource returns this list itself and never clears it,
	 * so a second import on the same handler adds to the first one's tests.
	 */
	private final List<TestInfo> tests = new ArrayList<TestInfo>();
	/**
	 * Definitions met so far by name, kept apart for subject and session fields, so each name
	 * gives one FieldDef per entity within an import.
	 */
	private final Map<String, FieldDef> subjectFields = new HashMap<String, FieldDef>();
	private final Map<String, FieldDef> sessionFields = new HashMap<String, FieldDef>();
	/**
	 * Character data since the last start or end of any element, so a leaf element's text is just
	 * its own content.
	 */
	private final StringBuilder text = new StringBuilder();
	private TestInfo test;
	private SubjectInfo subject;
	/**
	 * Set by whichever of subject or session started last; it chooses the map and the custom
	 * fields that a field element goes to.
	 */
	private boolean inSession;
	/**
	 * A copy, since a SAX Attributes object is only valid during its startElement call and the
	 * field is handled at its end.
	 */
	private Attributes fieldAttributes;

	/** Reads the source; a source that is no such XML gives an IllegalArgumentException. */
	public List<TestInfo> importSource(SAXSource source) {
		try {
			TransformerFactory.newInstance().newTransformer().transform(source,
					new SAXResult(this));
		} catch (Exception e) {
			throw new IllegalArgumentException("Not an importable test file: " + e.getMessage(), e);
		}
		return tests;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes a)
			throws SAXException {
		text.setLength(0);
		try {
			if (qName.equals("test")) {
				test = new TestInfo();
				subject = new SubjectInfo();
				// The subject's custom fields need a map here, as endElement puts the subject's
				// fields into it.
				subject.setCustomFields(new HashMap<FieldDef, String>());
				test.setSubject(subject);
			} else if (qName.equals("subject")) {
				inSession = false;
				// A subject needs its number: the subject list shows it.
				subject.setSubject(Integer.valueOf(a.getValue("number")));
				subject.setFirstName(a.getValue("first"));
				subject.setLastName(a.getValue("last"));
				subject.setBirthDate(AnalysisXMLReader.parse(AnalysisXMLReader.DATE, a.getValue("birth")));
				// Any gender other than "female", a missing one included, gives a male subject.
				subject.setMale(!"female".equals(a.getValue("gender")));
			} else if (qName.equals("session")) {
				inSession = true;
				test.setSession(Integer.parseInt(a.getValue("number")));
				test.setDate(AnalysisXMLReader.parse(AnalysisXMLReader.DATE_TIME, a.getValue("date")));
				test.setFormat(Integer.parseInt(a.getValue("format")));
				// The type's index in TEST_TYPES, the reverse of the export; "visual" gives 1.
				test.setTestType((short)Arrays.asList(AnalysisXMLReader.TEST_TYPES).indexOf(a.getValue("type")));
				test.setIsi(Integer.parseInt(a.getValue("isi")));
				test.setOnTime(Integer.parseInt(a.getValue("on")));
				test.setOffTime(Integer.parseInt(a.getValue("off")));
				test.setTester(a.getValue("tester"));
				test.setSerial(a.getValue("serial"));
				test.setVersion(a.getValue("version"));
				test.setDeviceVersions(a.getValue("deviceVersions"));
			} else if (qName.equals("medication")) {
				Medication m = new Medication();
				m.setName(a.getValue("name"));
				m.setDose(a.getValue("dose"));
				test.getMedications().add(m);
			} else if (qName.equals("field"))
				fieldAttributes = new AttributesImpl(a);
		} catch (Exception e) {
			throw new SAXException("Bad <" + qName + ">: " + e.getMessage(), e);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = text.toString();
		text.setLength(0);
		try {
			if (qName.equals("test"))
				tests.add(test);
			else if (qName.equals("comments"))
				test.setComments(value);
			else if (qName.equals("calibration"))
				test.getCalibrationTimes().add(Integer.valueOf(value.trim()));
			else if (qName.equals("error"))
				test.getErrors().add(value);
			else if (qName.equals("field")) {
				// Uses the attributes kept at this field's start.
				FieldDef def = field(inSession ? sessionFields : subjectFields,
						inSession ? "SessionFieldDef" : "SubjectFieldDef", fieldAttributes);
				(inSession ? test.getCustomFields() : subject.getCustomFields()).put(def, value);
			} else if (qName.equals("events"))
				test.setEvents(events(value));
		} catch (NumberFormatException e) {
			throw new SAXException("Bad <" + qName + ">: " + e.getMessage(), e);
		}
	}

	/** Events from the text's pairs of time (µs) and event code. */
	private static List<TestEvent> events(String text) throws SAXException {
		List<TestEvent> events = new ArrayList<TestEvent>();
		// For example the text "\n100 X\n250 Y\n" splits into four words and gives two events, at
		// 100 and 250.
		String[] words = text.trim().split("\\s+");
		// Empty text splits into one empty word, so this check must come before the pair check.
		if (text.trim().isEmpty())
			return events;
		if (words.length % 2 != 0)
			throw new SAXException("Events are not pairs of time and code");
		for (int i = 0; i < words.length; i += 2) {
			EventType type = TestInfo.findEvent(words[i + 1]);
			if (type == null)
				throw new SAXException("Unknown event code " + words[i + 1]);
			events.add(new TestEvent(Long.parseLong(words[i]), type));
		}
		return events;
	}

	/**
	 * The field of this name already met in this import, or the stored one, or a new one that
	 * takes the personal flag of the file.
	 */
	private static FieldDef field(Map<String, FieldDef> fields, String entity, Attributes a) {
		String name = a.getValue("name");
		FieldDef def = fields.get(name);
		if (def == null) {
			// Only reached once per name and entity in an import, as the result, stored or new, is
			// kept in the map.
			def = storedField(entity, name);
			if (def == null) {
				def = new FieldDef(name);
				def.setPersonal("true".equals(a.getValue("personal")));
			}
			fields.put(name, def);
		}
		return def;
	}

	@Transactional
	private static FieldDef storedField(String entity, String name) {
		return (FieldDef)TransactionalAspect.getCurrentSession().createCriteria(entity)
				.add(Restrictions.eq("name", name)).uniqueResult();
	}
}
