package data;

import db.Transactional;
import db.TransactionalAspect;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.LockMode;
import org.hibernate.Session;

/** TestInfo.java: Test information for a testing session. */
public class TestInfo extends SessionInfo {

	private String tester;     // Tester's ID
	
	private String serial;     // Serial number of the TOVA device
	private String version;    // TOVA firmware version
	private String deviceVersions; // firmware version for attached devices

	private int format;        /* TOVA format id */

	private int isi = 2000;    /* Inter-stimulus interval, in milliseconds */

	private int onTime = 200;  /* Time first stimulus is on, in milliseconds. */

	private int offTime = 300; /* Time stimulus is off, after an on state. */

	public static short AUDITORY = 0;
	public static short VISUAL = 1;
	public static short AV = 2;
	/**
	 * Is this a visual run of the test? If VISUAL, the question /in the test/ is 
	 * about visual cues; if AUDITORY, about auditory cues.
	 */
	private short testType;

	private String comments; /* Comments about the test. */

	private List<Medication> medications = new ArrayList<Medication>();

	private List<TestEvent> events;
	
	/**
	 * Various errors encountered during the test run.
	 */
	private List<String> errors = new ArrayList<String>();

	/**
	 * The time for each calibration performed during the test.
	 */
	private List<Integer> calibrationTimes = new ArrayList<Integer>();

	public void setCalibrationTimes(List<Integer> calibrationTimes) {
		this.calibrationTimes = calibrationTimes;
	}

	public List<Integer> getCalibrationTimes() {
		return calibrationTimes;
	}

	/**
	 * Returns the average time for calibration.
	 */
	public long getCalibrationTime() {
		int sum = 0;
		for (int t : getCalibrationTimes())
			sum += t;
		// Integer average of the calibration times, e.g. 30, 40 and 45 give 115 / 3 = 38. A zero
		// sum returns 0 without dividing, so an empty list yields 0.
		return sum == 0 ? 0 : sum / getCalibrationTimes().size();
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getComments() {
		return comments;
	}

	public void setErrors(List<String> errors) {
		this.errors = errors;
	}

	public List<String> getErrors() {
		return errors;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public int getFormat() {
		return format;
	}

	public void setIsi(int isi) {
		this.isi = isi;
	}

	public int getIsi() {
		return isi;
	}

	public void setMedications(List<Medication> medications) {
		this.medications = medications;
	}

	public List<Medication> getMedications() {
		return medications;
	}

	public void setOnTime(int onTime) {
		this.onTime = onTime;
	}

	public int getOnTime() {
		return onTime;
	}

	public void setOffTime(int offTime) {
		this.offTime = offTime;
	}

	public int getOffTime() {
		return offTime;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getSerial() {
		return serial;
	}

	public void setTester(String tester) {
		this.tester = tester;
	}

	public String getTester() {
		return tester;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setDeviceVersions(String versions) {
		deviceVersions = versions;
	}

	public String getDeviceVersions() {
		return deviceVersions;
	}

	public void setTestType(short type) {
		testType = type;
	}

	public short getTestType() {
		return testType;
	}

	public void setVisual(boolean visual) {
		setTestType(visual ? VISUAL : AUDITORY);
	}

	/* Whether this is a visual test. */
	public boolean isVisual() {
		return getTestType() == VISUAL;
	}

	public void setEvents(List<TestEvent> events) {
		this.events = events;
		// Clears the cached responses so getResponses rebuilds them from the new events.
		responses = null; /* force recreation upon next call to get. */
	}

	public List<TestEvent> getEvents() {
		return events;
	}

	public boolean tookTest() {
		List<TestEvent> events = getEvents();
		if (events == null || events.size() <= 0) {
			return false;
		}
		return true;
	}

	/* Sets the responses for this testing session. */
	public void setResponses(List<Response> responses) {
		// Goes through setEvents, so the response cache is cleared and later rebuilt from the
		// generated events.
		setEvents(responsesToEvents(responses));
	}

	/** Returns the first event type with the specified code, or null. */
	public static EventType findEvent(String eventCode) {
		for (EventType e : eventTypes) {
			if (e.getCode().equals(eventCode))
				return e;
		}
		return null;
	}
	
	/** Finds an event or throw RuntimeException. */
	private static EventType findEvent(List<EventType> events, TovaEvent t) {
		// Throws instead of returning null, so a missing special type fails when the types are
		// loaded.
		for (EventType e : events)
			if (e.equals(t))
				return e;
		throw new RuntimeException("Unknown test event: " + t.getCode() + " - "
				+ t.getDescription());
	}

	@Transactional
	public void initialize() {
		final Session s = TransactionalAspect.getCurrentSession();
		// Reattaches this object to the current session so its lazy collections can be loaded
		// before the session ends.
		s.lock(this, LockMode.READ);
		Hibernate.initialize(getEvents());
		Hibernate.initialize(getCalibrationTimes());
		Hibernate.initialize(getErrors());
	}

	@Transactional
	public static void loadEventTypes() {
		setEventTypes(TransactionalAspect.query(EventType.class));
	}

	public static void setEventTypes(final List<EventType> events) {
		// Assigned before the lookups, so it stays set even if a special event is missing and a
		// lookup throws.
		eventTypes = events;

		/* Directly store special events that we'll need to do translations */
		start = findEvent(events, TovaEvent.TOVA_START);
		v_off = findEvent(events, TovaEvent.TOVA_VISUAL_FOCUS);
		v_target = findEvent(events, TovaEvent.TOVA_VISUAL_TARGET);
		v_nonTarget = findEvent(events, TovaEvent.TOVA_VISUAL_NONTARGET);
		a_off = findEvent(events, TovaEvent.TOVA_AUDITORY_OFF);
		a_target = findEvent(events, TovaEvent.TOVA_AUDITORY_TARGET);
		a_nonTarget = findEvent(events, TovaEvent.TOVA_AUDITORY_NONTARGET);
		response = findEvent(events, TovaEvent.TOVA_SWITCH1_DOWN);
		error = findEvent(events, TovaEvent.TOVA_ERROR);
		interrupt = findEvent(events, TovaEvent.TOVA_STOP);
	}

	/* All event types. */
	private static List<EventType> eventTypes;

	private List<Response> responses = null;

	public List<Response> getResponses() {
		// Built lazily from the events, which must be non-null here.
		if (responses == null)
			responses = eventsToResponses(getEvents());
		return responses;
	}

	/* Special event types that we'll need. */
	private static EventType start, v_off, v_target, v_nonTarget, a_off,
		a_target, a_nonTarget, response, error, interrupt;

	static Logger logger = Logger.getLogger(TestInfo.class);

	/** Converts a list of events to a list of responses. */
	public List<Response> eventsToResponses(List<TestEvent> events) {
		List<Response> responses = new ArrayList<Response>();
		if (events.isEmpty())
			return responses;

		/* Find the test's start event. */
		Iterator<TestEvent> it = events.iterator();
		// If no start event is found, this stays 0 and the raw event times are used.
		long startEventTime = 0;
		while (it.hasNext()) {
			TestEvent e = it.next();
			if (e.getEvent().equals(TovaEvent.TOVA_START)) {
				startEventTime = e.getTime();
				break;
			}
		}

		// The second pass starts again from the first event; events before the start are dropped
		// by the negative-time check.
		it = events.iterator(); // restart iterator

		/* Track the timing window of each stimulus so that dropped events
		 * still advance to the next ISI; when none are dropped, this just
		 * collects responses, stop errors and errors per stimulus.
		 */
		long isiTime = getIsi() * 1000L;
		long onTime = getOnTime() * 1000L;
		// Expected onset of the first stimulus: the on time plus the average calibration time.
		long time = onTime + getCalibrationTime();

		
		int isi = 0;                   // current ISI
		boolean interrupt = false;   // interrupt? (true/false)
		boolean error = false;       // error? (true/false)
		EventType t;
		TovaEvent target = isVisual() ? TovaEvent.TOVA_VISUAL_TARGET : TovaEvent.TOVA_AUDITORY_TARGET, 
			nontarget = isVisual() ? TovaEvent.TOVA_VISUAL_NONTARGET : TovaEvent.TOVA_AUDITORY_NONTARGET;
		List<Integer> times = new ArrayList<Integer>();
		long drift = 0;
		int count = 0;
		
		while (it.hasNext()) {
			TestEvent e = it.next();  // current event in the stream
			long eventTime = e.getTime() - startEventTime;
			
			if (eventTime < 0) continue; // don't count any events before the start
			
			/* While we're no longer in the timing-window of the current
			 * stimulus, dump the current response and move on, so that
			 * windows with no events at all still count as responses.
			 */
			while (eventTime >= time + (isiTime - onTime)) {
				responses.add(new Response(interrupt, error, times));
				error = false;
				interrupt = false;
				times = new ArrayList<Integer>();
				isi++;
				time += isiTime;
			}	
				
			t = e.getEvent();
			
			/* Grab event type. */
			if (t.equals(target) || t.equals(nontarget)) {
				// Re-anchors to the actual stimulus onset, so responses are timed from the real
				// stimulus. The difference from the expected onset adds to the drift.
				drift += eventTime - time;
				count++;
				time = eventTime;
			} else if (t.equals(TovaEvent.TOVA_SWITCH1_DOWN)) {
				// Converts to milliseconds from the onset, e.g. 350,000 µs gives 350. A response
				// before the onset within the window gives a negative value.
				times.add((int) ((eventTime - time) / 1000L));
			} else if (t.equals(TovaEvent.TOVA_STOP)) {
				interrupt = true;
			} else if (t.equals(TovaEvent.TOVA_ERROR)) {
				error = true;
			}
		}
		// The last window is always flushed, so a non-empty event list yields at least one
		// response.
		responses.add(new Response(interrupt, error, times));
		
		if(count > 0)
			logger.debug(" Avg response drift: " + (drift / count) + 
					"\u00B5s over " + count + " responses.");
		return responses;
	}
	
	/**
	 * Ensures that an event time is within the appropriate ISI
	 * by clamping with the [0, ISI) interval.
	 * 
	 * @param time The time to clamp to an interval.
	 * @param isi The ISI of the current interval.
	 * @return A corrected timestamp.
	 */
	private static long clamp(long time, long isi) {
		// Keeps a time inside one slot. With ISI 2,000,000, 2,100,000 becomes 1,999,999 and -5
		// becomes 0.
		return Math.min(Math.max(time, 0), isi - 1);
	}
	
	/** Converts a list of responses to a list of events. */
	public List<TestEvent> responsesToEvents(List<Response> responses) {
		
		// Builds one ISI slot per response. The special event types must already be loaded by
		// setEventTypes.
		TestPattern pattern = TestPattern.getForTest(this);
		
		long isi = getIsi() * 1000L;
		long onTime = getOnTime() * 1000L;
		long offTime = getOffTime() * 1000L;
		long time = 0; // current start time of the event

		EventType off = isVisual() ? v_off : a_off;
		EventType target = isVisual() ? v_target : a_target;
		EventType nonTarget = isVisual() ? v_nonTarget : a_nonTarget;
		
		List<TestEvent> testEvents = new ArrayList<TestEvent>(
				responses.size() + 2 * pattern.size() + 2);
		testEvents.add(new TestEvent(time, start));
		testEvents.add(new TestEvent(time, off));

		for (int i = 0; i < responses.size(); i++) {
			testEvents.add(new TestEvent(time + onTime, pattern.isTarget(i) ? target : nonTarget));
			testEvents.add(new TestEvent(time + offTime, off));

			/* Are there any responses for this isi? */
			Response r = responses.get(i);
			for (int responseTime : r.getTime()) {
				// A 350 ms response with a 200 ms on time lands at 550,000 µs into the slot,
				// clamped so it never spills into the next slot.
				testEvents.add(new TestEvent(time + clamp(onTime + (responseTime * 1000L), isi),
						response));
			}

			/* How about errors? */
			if (r.isError())
				testEvents.add(new TestEvent(time + isi - 1, error));

			/* What about interrupts? */
			if (r.isInterrupt())
				testEvents.add(new TestEvent(time + isi - 1, interrupt));

			/* Fast forward to the next isi. */
			time += isi;
		}

		return testEvents;
	}

	/**
	 * Calculate the types of a list responses with a given anticipatory
	 * cutoff time.
	 * 
	 * @param anticipatoryTime
	 *            The anticipatory cutoff time.
	 * @return Error types for each response in the test.
	 */
	public List<EnumSet<Response.Type>> getTypes(int anticipatoryTime) {
		TestPattern pattern = TestPattern.getForTest(this);
		List<EnumSet<Response.Type>> errs = new ArrayList<EnumSet<Response.Type>>(); // list of responses
		PostCommissionIterator responses = new PostCommissionIterator(
				getResponses().iterator(), pattern, anticipatoryTime);
		// Counts responses so the pattern index matches each response in order.
		int isi = 0;
		while (responses.hasNext()) {
			Response r = responses.next();
			EnumSet<Response.Type> e = r.errors(anticipatoryTime, pattern
					.isTarget(isi));
			if (responses.isPostCommission())
				e.add(Response.Type.POSTCOMMISSION);
			errs.add(e);
			isi++;
		}
		return errs;
	}
}
