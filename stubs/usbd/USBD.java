package usbd;

import data.TestInfo;
import data.TestPattern;
import data.TovaEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Stand-in for the USB test device and its driver, which cannot be had here. Every instance
 * talks to one simulated device whose state lives in static fields for as long as the program
 * runs. Its simulated clock runs SPEED times faster than the wall clock, so a whole session
 * takes seconds, while the events it reports carry the real test times (ISI, on and off times
 * of the TestInfo, stimuli from TestPattern). With fakeResponses(true) a simulated subject,
 * seeded from the test, presses on most targets and on a few non-targets; otherwise nobody
 * presses. Credits are paid units: the device starts with none, a test session needs one and
 * takes it when newSession loads the test (practice needs one but takes none), and
 * acceptMessage refuses every authorization, as the stand-in cannot check the maker's codes.
 * Firmware images end with the CRC32 of the bytes before them (4 bytes, big-endian).
 */
public class USBD {

	/** Simulated milliseconds per wall-clock millisecond. */
	private static final int SPEED = 400;
	/** Wall-clock milliseconds a calibration takes, and until the microswitch is pressed. */
	private static final long CALIBRATION_MILLIS = 1500, PRESS_MILLIS = 300;
	/** Stimuli of a practice session: the start of the test's pattern, three minutes at 2 s. */
	private static final int PRACTICE_STIMULI = 90;
	private static final String SERIAL = "SIM0000001";

	public enum UserType { CLINICAL }
	public enum ErrorStatus { FIRMWARE_IMAGE_INVALID }
	public enum SessionStatus { NONE, READY, PROGRESS, STOPPED }
	public enum CalibrationStatus { NONE, CALIBRATING, DONE, ABORTED }
	public enum MicroswitchStatus { IDLE, WAITING, PRESSED }
	public enum DataStatus { NONE, AVAILABLE }
	public enum CreditStatus { NONE, AVAILABLE }
	public enum ScreenTypes { TOVA_LOGO_SCREEN_TYPE, TEST_0x55_SCREEN_TYPE }

	/** A snapshot of the device's state. */
	public static class Status {
		public final EnumSet<ErrorStatus> errors = EnumSet.copyOf(USBD.errors);
		public final CalibrationStatus calibration = USBD.calibration;
		public final SessionStatus session;
		public final int sessionProgress;
		public final DataStatus sessionData = USBD.session != null && USBD.session.started
				? DataStatus.AVAILABLE : DataStatus.NONE;
		public final CreditStatus testCredit = credits > 0 ? CreditStatus.AVAILABLE : CreditStatus.NONE;
		public final MicroswitchStatus microswitch = USBD.microswitch;

		private Status() {
			Run run = current;
			if (run == null || run.started && run.complete())
				session = SessionStatus.NONE;
			else if (!run.started)
				session = SessionStatus.READY;
			else
				session = run.resumedAt < 0 ? SessionStatus.STOPPED : SessionStatus.PROGRESS;
			sessionProgress = run == null ? 0 : (int) (run.now() * 100 / run.length);
		}
	}

	public static class DeviceVersion {
		private final String device, firmware;

		private DeviceVersion(String device, String firmware) {
			this.device = device;
			this.firmware = firmware;
		}

		@Override
		public String toString() {
			return device + " firmware " + firmware;
		}
	}

	/** One loaded session: the test it runs, its planned events and its simulated clock. */
	private static class Run {
		final TestInfo test;
		final int subject, session, stimuli;
		final List<Integer> calibration;
		final long latency, length;
		/** Planned events {time in µs, index of the TovaEvent}, then the stops. */
		List<long[]> events;
		/** First press per stimulus in ms after its onset, -1 for none. */
		long[] presses;
		boolean started;
		int starts;
		/** Simulated µs run before resumedAt, the wall time of the last (re)start, -1 when halted. */
		long elapsed, resumedAt = -1;

		Run(TestInfo test, List<Integer> calibration, int stimuli) {
			this.test = test;
			subject = Objects.requireNonNullElse(test.getSubject().getSubject(), 0);
			session = test.getSession();
			this.stimuli = stimuli;
			this.calibration = new ArrayList<Integer>(calibration);
			long sum = 0;
			for (int t : calibration)
				sum += t;
			// Only a screen has a latency to make up for.
			latency = calibration.isEmpty() || !test.isVisual() ? 0 : sum / calibration.size();
			length = latency + stimuli * test.getIsi() * 1000L;
		}

		/** Plans the events afresh: each start of a run gives another subject's run. */
		void start() {
			started = true;
			elapsed = 0;
			resumedAt = System.currentTimeMillis();
			Random random = new Random(Objects.hash(subject, session, test.getFormat(), stimuli, ++starts));
			TestPattern pattern = TestPattern.getForTest(test);
			long isi = test.getIsi() * 1000L, on = test.getOnTime() * 1000L, off = test.getOffTime() * 1000L;
			TovaEvent offEvent = test.isVisual() ? TovaEvent.TOVA_VISUAL_FOCUS : TovaEvent.TOVA_AUDITORY_OFF;
			events = new ArrayList<long[]>();
			presses = new long[stimuli];
			add(0, TovaEvent.TOVA_START);
			add(0, offEvent);
			for (int i = 0; i < stimuli; i++) {
				long slot = latency + i * isi, onset = slot + on;
				boolean target = pattern.isTarget(i);
				if (test.isVisual())
					add(onset, target ? TovaEvent.TOVA_VISUAL_TARGET : TovaEvent.TOVA_VISUAL_NONTARGET);
				else
					add(onset, target ? TovaEvent.TOVA_AUDITORY_TARGET : TovaEvent.TOVA_AUDITORY_NONTARGET);
				add(slot + off, offEvent);
				presses[i] = -1;
				double chance = random.nextDouble();
				long rt = Math.max(150, Math.round(420 + 70 * random.nextGaussian()));
				long up = onset + (rt + 80 + random.nextInt(80)) * 1000;
				// A press whose release would fall in the next stimulus's window is not made.
				if (fake && chance < (target ? 0.92 : 0.06) && up < slot + isi) {
					add(onset + rt * 1000, TovaEvent.TOVA_SWITCH1_DOWN);
					presses[i] = rt;
				}
			}
			events.sort(Comparator.comparingLong(e -> e[0]));
		}

		void add(long time, TovaEvent event) {
			events.add(new long[] { time, event.ordinal() });
		}

		/** Simulated µs since the start, at most the length. */
		long now() {
			if (!started)
				return 0;
			long running = resumedAt < 0 ? 0 : (System.currentTimeMillis() - resumedAt) * SPEED * 1000;
			return Math.min(length, elapsed + running);
		}

		boolean complete() {
			return now() >= length;
		}

		/** Stimuli whose onset has passed. */
		int presented() {
			long t = now() - latency - test.getOnTime() * 1000L;
			return t < 0 ? 0 : (int) Math.min(stimuli, t / (test.getIsi() * 1000L) + 1);
		}

		/** The six reply lines, line 5 given. */
		Vector<String> lines(String last, int reported) {
			Vector<String> lines = new Vector<String>();
			lines.add("1");
			lines.add(subject + "," + session + "," + test.getFormat() + "," + test.getIsi() + ","
					+ (test.getSubject().isMale() ? "m" : "f") + "," + test.getTestType());
			List<String> seconds = new ArrayList<String>();
			for (int t : calibration)
				seconds.add(String.format(Locale.ROOT, "%.4f", t / 1E06));
			lines.add(seconds.isEmpty() ? "0" : String.join(",", seconds));
			List<String> codes = new ArrayList<String>();
			for (TovaEvent e : TovaEvent.values())
				codes.add(e.getCode());
			lines.add(String.join(",", codes));
			lines.add(presented() + "," + reported);
			lines.add(last);
			return lines;
		}

		/** The events so far as "delta seconds,code index" entries. */
		Vector<String> eventLines() {
			long now = now(), previous = 0;
			StringBuilder line = new StringBuilder();
			int reported = 0;
			for (long[] e : started ? events : Collections.<long[]>emptyList()) {
				if (e[0] > now)
					break;
				if (reported++ > 0)
					line.append(';');
				line.append(String.format(Locale.ROOT, "%.6f,%d", (e[0] - previous) / 1E06, e[1]));
				previous = e[0];
			}
			return lines(line.toString(), reported);
		}

		/** Practice figures of the stimuli presented so far. */
		Vector<String> practiceLines() {
			TestPattern pattern = TestPattern.getForTest(test);
			int n = started ? presented() : 0, targets = 0, correct = 0, commissions = 0;
			long sum = 0, squares = 0;
			for (int i = 0; i < n; i++) {
				if (pattern.isTarget(i)) {
					targets++;
					if (presses[i] >= 0) {
						correct++;
						sum += presses[i];
						squares += presses[i] * presses[i];
					}
				} else if (presses[i] >= 0)
					commissions++;
			}
			long mean = correct == 0 ? 0 : sum / correct;
			long deviation = correct == 0 ? 0
					: Math.round(Math.sqrt(Math.max(0, squares / (double) correct - mean * mean)));
			return lines("Stimuli," + n + ";Targets," + targets + ";Correct responses," + correct
					+ ";Omission errors," + (targets - correct) + ";Commission errors," + commissions
					+ ";Mean response time (ms)," + mean + ";Response time variability (ms)," + deviation, n);
		}
	}

	/** Paid test units. Nothing in the program adds any; tests set this field by reflection. */
	private static long credits;
	private static boolean fake;
	private static final EnumSet<ErrorStatus> errors = EnumSet.noneOf(ErrorStatus.class);
	private static CalibrationStatus calibration = CalibrationStatus.NONE;
	private static MicroswitchStatus microswitch = MicroswitchStatus.IDLE;
	/** Wall times at which the running calibration ends and the awaited press comes. */
	private static long calibrationDoneAt, pressAt;
	private static int calibrations;
	/** Display latencies (µs) measured since the last test session was loaded. */
	private static final List<Integer> calibrationTimes = new ArrayList<Integer>();
	private static Run session, practice, current;
	private static boolean videoMux, audioMux, tone;
	private static ScreenTypes screen = ScreenTypes.TOVA_LOGO_SCREEN_TYPE;
	private static final List<String> messages = new ArrayList<String>();
	private static String firmware = "1.0";
	private static byte[] image;
	private static long imageSum;
	private static boolean imageChecked;

	/** The simulated device is always attached; the driver throws when none is. */
	public USBD() throws USBDDeviceMissingException {
	}

	/** Brings the timed parts of the state up to the wall clock. */
	private static void tick() {
		long now = System.currentTimeMillis();
		if (calibration == CalibrationStatus.CALIBRATING && now >= calibrationDoneAt) {
			calibration = CalibrationStatus.DONE;
			calibrationTimes.add(10000 + new Random(SERIAL.hashCode() + calibrations++).nextInt(100) * 100);
		}
		if (microswitch == MicroswitchStatus.WAITING && now >= pressAt)
			microswitch = MicroswitchStatus.PRESSED;
	}

	public String getSerialNumber() {
		return SERIAL;
	}

	public UserType getUserType() {
		return UserType.CLINICAL;
	}

	public long getRemainingCredits() {
		synchronized (USBD.class) {
			return credits;
		}
	}

	public String[] getSessionTypes() {
		return new String[] { "Visual", "Auditory" };
	}

	/** The device has a tone output, so it runs auditory sessions. */
	public boolean isAuditory() {
		return true;
	}

	public Vector<DeviceVersion> getAttachedDeviceList() {
		synchronized (USBD.class) {
			Vector<DeviceVersion> list = new Vector<DeviceVersion>();
			list.add(new DeviceVersion("USBD " + SERIAL, firmware));
			return list;
		}
	}

	public Status getStatus() {
		synchronized (USBD.class) {
			tick();
			return new Status();
		}
	}

	public Vector<String> sendTerminalCommand(String command) throws USBDException {
		if (!command.equals("getstatus"))
			throw new USBDException("Unknown terminal command: " + command);
		Status status = getStatus();
		Vector<String> lines = new Vector<String>();
		synchronized (USBD.class) {
			lines.add("session " + status.session + " " + status.sessionProgress + "%");
			lines.add("calibration " + status.calibration + ", microswitch " + status.microswitch);
			lines.add("credits " + credits + ", messages " + messages.size());
			lines.add("video mux " + (videoMux ? "on" : "off") + ", audio mux " + (audioMux ? "on" : "off")
					+ ", tone " + (tone ? "target" : "off") + ", screen " + screen);
			lines.add("errors " + (status.errors.isEmpty() ? "none" : status.errors.toString()));
		}
		return lines;
	}

	public void fakeResponses(boolean on) {
		synchronized (USBD.class) {
			fake = on;
		}
	}

	/** Loads a test session and takes its credit. */
	public void newSession(TestInfo test) throws USBDException {
		synchronized (USBD.class) {
			checkCredits();
			credits--;
			tick();
			current = session = new Run(test, calibrationTimes, TestPattern.getForTest(test).size());
			calibrationTimes.clear();
		}
	}

	public void newPracticeSession(TestInfo test) throws USBDException {
		synchronized (USBD.class) {
			checkCredits();
			tick();
			current = practice = new Run(test, calibrationTimes,
					Math.min(PRACTICE_STIMULI, TestPattern.getForTest(test).size()));
		}
	}

	private static void checkCredits() throws USBDException {
		if (credits <= 0)
			throw new USBDException("No test credits");
	}

	public void startUsbdSession() throws USBDException {
		synchronized (USBD.class) {
			start(session);
		}
	}

	/** Runs the practice on the named display; the simulated device has only its own, "usbd". */
	public void startPracticeSession(String display) throws USBDException {
		if (!display.equals("usbd"))
			throw new USBDException("Unknown display: " + display);
		synchronized (USBD.class) {
			start(practice);
		}
	}

	private static void start(Run run) throws USBDException {
		if (run == null)
			throw new USBDException("No session loaded");
		run.start();
		current = run;
	}

	/** Halts a running calibration or session; a halted session is marked by a stop event. */
	public void stop() {
		synchronized (USBD.class) {
			tick();
			if (calibration == CalibrationStatus.CALIBRATING)
				calibration = CalibrationStatus.ABORTED;
			if (current != null && current.started && current.resumedAt >= 0 && !current.complete()) {
				current.elapsed = current.now();
				current.resumedAt = -1;
				current.events.add(new long[] { current.elapsed, TovaEvent.TOVA_STOP.ordinal() });
				current.events.sort(Comparator.comparingLong(e -> e[0]));
			}
		}
	}

	/** Continues a halted session where it stopped. */
	public void resume() {
		synchronized (USBD.class) {
			if (current != null && current.started && current.resumedAt < 0 && !current.complete())
				current.resumedAt = System.currentTimeMillis();
		}
	}

	public Vector<String> getSession() throws USBDException {
		synchronized (USBD.class) {
			if (session == null)
				throw new USBDException("No session loaded");
			return session.eventLines();
		}
	}

	public Vector<String> getPracticeSession() throws USBDException {
		synchronized (USBD.class) {
			if (practice == null)
				throw new USBDException("No practice session loaded");
			return practice.practiceLines();
		}
	}

	/** Measures the display latency; the subject's click comes a moment later. */
	public void startCalibration() {
		synchronized (USBD.class) {
			calibration = CalibrationStatus.CALIBRATING;
			calibrationDoneAt = System.currentTimeMillis() + CALIBRATION_MILLIS;
		}
	}

	public void waitForButtonPress() {
		synchronized (USBD.class) {
			microswitch = MicroswitchStatus.WAITING;
			pressAt = System.currentTimeMillis() + PRESS_MILLIS;
		}
	}

	public void mux(boolean on) {
		synchronized (USBD.class) {
			videoMux = on;
		}
	}

	public void amux(boolean on) {
		synchronized (USBD.class) {
			audioMux = on;
		}
	}

	public void toneTarget() {
		synchronized (USBD.class) {
			tone = true;
		}
	}

	public void toneOff() {
		synchronized (USBD.class) {
			tone = false;
		}
	}

	public void screen(ScreenTypes type) {
		synchronized (USBD.class) {
			screen = type;
		}
	}

	/** Device and server offsets of the credit key space; no authorization was ever accepted. */
	public Vector<String> getKeyspaceOffsets() {
		synchronized (USBD.class) {
			Vector<String> offsets = new Vector<String>();
			offsets.add(String.valueOf(messages.size()));
			offsets.add("0");
			return offsets;
		}
	}

	/**
	 * Places an order: message "tag msg", tag the order's number, msg a code of the serial and
	 * tag in the high bits and the credit count in the low 12.
	 */
	public void normalOrder(int count) throws USBDException {
		if (count < 1 || count > 4095)
			throw new USBDException("Credit order must be 1 to 4095, not " + count);
		synchronized (USBD.class) {
			int tag = messages.size() + 1;
			CRC32 crc = new CRC32();
			crc.update((SERIAL + ":" + tag).getBytes());
			messages.add(tag + " " + (((crc.getValue() & 0x7ffff) << 12) | count));
		}
	}

	/** The order messages from the given one on. */
	public Vector<String> getMessages(int first) {
		synchronized (USBD.class) {
			return new Vector<String>(messages.subList(Math.min(first, messages.size()), messages.size()));
		}
	}

	public void acceptMessage(int tag, int msg) throws USBDException {
		throw new USBDException("Authorization " + tag + "," + msg + " refused");
	}

	public void clearflashfirmwaretempspace() {
		synchronized (USBD.class) {
			image = null;
			imageChecked = false;
			errors.remove(ErrorStatus.FIRMWARE_IMAGE_INVALID);
		}
	}

	/** Reads the whole image into the cleared temp space; returns its length. */
	public long loadflashfirmwareupdate(InputStream in) throws IOException, USBDException {
		byte[] bytes = in.readAllBytes();
		synchronized (USBD.class) {
			if (image != null)
				throw new USBDException("Firmware temp space not cleared");
			image = bytes;
			imageSum = crc(bytes, bytes.length);
			return bytes.length;
		}
	}

	/** Checks the sent sum and length against what arrived, and the image's own checksum. */
	public void validatenewfirmwareimage(long sum, long length) throws USBDException {
		synchronized (USBD.class) {
			if (image == null)
				throw new USBDException("No firmware image loaded");
			String fault = null;
			if (sum != imageSum || length != image.length)
				fault = "Firmware image transfer failed: got " + image.length + " bytes, sum " + imageSum;
			else if (image.length < 4 || crc(image, image.length - 4) != trailer())
				fault = "Firmware image checksum is damaged";
			if (fault != null) {
				errors.add(ErrorStatus.FIRMWARE_IMAGE_INVALID);
				throw new USBDException(fault);
			}
			imageChecked = true;
		}
	}

	public void updateFirmware(long sum, long length) throws USBDException {
		synchronized (USBD.class) {
			if (!imageChecked || sum != imageSum || length != image.length)
				throw new USBDException("Firmware image not validated");
			firmware = String.format("%08x", trailer());
			image = null;
			imageChecked = false;
		}
	}

	private static long trailer() {
		long value = 0;
		for (int i = image.length - 4; i < image.length; i++)
			value = value << 8 | (image[i] & 0xff);
		return value;
	}

	private static long crc(byte[] bytes, int length) {
		CRC32 crc = new CRC32();
		crc.update(bytes, 0, length);
		return crc.getValue();
	}
}
