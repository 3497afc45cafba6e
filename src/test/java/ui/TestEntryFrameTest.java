/*
 * Tests TestEntryFrame against the simulated USBD device: the credit check, a full launch that
 * stores responses, a hardware error, and parsing of the session reply. A daemon thread closes
 * message dialogs and records their text in messages, which is cleared before each test. Credits
 * are written by reflection into a static field of USBD. Each test stores a new subject and opens
 * the frame on the event thread. A launch selects the usbTest box of the frame's
 * LaunchSettingsFrame and clicks Launch.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import data.Response;
import data.SubjectInfo;
import data.TestEvent;
import data.TestInfo;
import data.TestPattern;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.hibernate.criterion.Restrictions;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import usbd.USBD;
import usbd.USBDException;

/** A new test on the device stand-in: its credit check, the whole device path, the reply parsing. */
public class TestEntryFrameTest {
	/** Texts of the dialogs answered so far. */
	private static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * A counter for the subjects stored so far, giving names Device Subject1, 2 and so on, and
	 * numbers 9001, 9002 and so on.
	 */
	private static int subjects;

	@BeforeClass
	public static void setUp() throws Exception {
		// Every run starts from a new temporary database directory.
		System.setProperty("cpt.database", Files.createTempDirectory("cpt").toString());
		// Answers every question dialog with Yes and closes every message, noting their text.
		Thread answer = new Thread(() -> {
			try {
				while (true) {
					// Open dialogs are scanned on the event thread every 200 ms.
					SwingUtilities.invokeAndWait(() -> {
						for (Window w : Window.getWindows())
							if (w instanceof JDialog && w.isShowing()
									&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
								JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
								// Progress monitors carry a Cancel option of their own.
								if (pane.getOptions() == null) {
									// The text is recorded before the dialog is closed.
									messages.add(String.valueOf(pane.getMessage()));
									// A dialog made by JOptionPane closes when its pane's value is
									// set.
									pane.setValue(JOptionPane.YES_OPTION);
								}
							}
					});
					// An exception, such as an interrupt, ends the loop silently. As a daemon, the
					// thread doesn't keep the JVM alive.
					Thread.sleep(200);
				}
			} catch (Exception e) {
			}
		});
		answer.setDaemon(true);
		answer.start();
	}

	@Before
	public void clear() {
		// Each test then sees only the dialogs it caused.
		messages.clear();
	}

	/** Only test code gives the device credits. */
	private static void setCredits(long credits) throws Exception {
		Field field = USBD.class.getDeclaredField("credits");
		field.setAccessible(true);
		// A null target means the field is static. The long is boxed to Long.
		field.set(null, credits);
	}

	@Transactional
	private static SubjectInfo subject() {
		SubjectInfo subject = new SubjectInfo();
		// The counter is raised before use, so the first subject is Device Subject1, number 9001.
		subject.setName("Device Subject" + ++subjects);
		subject.setSubject(9000 + subjects);
		Calendar birth = Calendar.getInstance();
		// Five years old: the short form.
		birth.add(Calendar.YEAR, -5);
		subject.setBirthDate(birth);
		TransactionalAspect.getCurrentSession().save(subject);
		return subject;
	}

	private static TestEntryFrame open(SubjectInfo subject, TestInfo test) throws Exception {
		TestEntryFrame[] frame = new TestEntryFrame[1];
		// The frame is built on the event thread, and its reference is carried out through the
		// array.
		SwingUtilities.invokeAndWait(() -> frame[0] = new TestEntryFrame(subject, test));
		return frame[0];
	}

	/**
	 * Depth first, the child itself before its children. Only a JButton whose text matches exactly
	 * is returned, otherwise null.
	 */
	private static JButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText()))
				return (JButton) child;
			JButton found = child instanceof Container ? button((Container) child, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static void launchOnDevice(TestEntryFrame frame) throws Exception {
		// lsf is a private field holding the frame's LaunchSettingsFrame. Selecting its usbTest
		// box sends the launch to the device.
		Field lsf = TestEntryFrame.class.getDeclaredField("lsf");
		lsf.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			try {
				((LaunchSettingsFrame) lsf.get(frame)).usbTest.setSelected(true);
			} catch (IllegalAccessException e) {
				// A Runnable can't throw a checked exception, so this one is wrapped.
				throw new IllegalStateException(e);
			}
			button(frame, "Launch").doClick();
		});
	}

	@Test
	public void withoutCreditsNoTestStarts() throws Exception {
		setCredits(0);
		TestInfo test = new TestInfo();
		// With no credits the frame never becomes visible, and exactly one message explains why.
		assertFalse(open(subject(), test).isVisible());
		assertEquals(Arrays.asList("Not enough credits to take a test!"), messages);
		try {
			// The device itself must refuse a session without credits, not only the frame.
			new USBD().newSession(test);
			fail();
		} catch (USBDException e) {
			assertEquals("No test credits", e.getMessage());
		}
	}

	@Test(timeout = 120000)
	public void launchStoresAResponseForEveryStimulus() throws Exception {
		// One credit, which the launch uses up, as the last assertion checks.
		setCredits(1);
		TestInfo test = new TestInfo();
		test.setComments("FAKE");
		TestEntryFrame frame = open(subject(), test);
		launchOnDevice(frame);
		List<TestInfo> stored;
		do {
			Thread.sleep(500);
			// Iterating over a copy avoids clashing with the answering thread. Any message other
			// than a "Yes to continue" prompt fails the test at once.
			for (String m : messages.toArray(new String[0]))
				if (!m.contains("Yes to continue"))
					fail(m);
			// The loop waits until a test with this session is stored and its events list is not
			// empty.
			stored = TransactionalAspect.query(TestInfo.class, Restrictions.eq("session", test.getSession()));
			if (!stored.isEmpty())
				stored.get(0).initialize();
		} while (stored.isEmpty() || stored.get(0).getEvents().isEmpty());
		frame.dispose();

		TestInfo result = stored.get(0);
		TestPattern pattern = TestPattern.getForTest(result);
		List<Response> responses = result.getResponses();
		// The pattern for this test has 324 stimuli, and one response is expected for each of
		// them.
		assertEquals(324, pattern.size());
		assertEquals(pattern.size(), responses.size());
		int targets = 0, answered = 0;
		for (int i = 0; i < responses.size(); i++)
			if (pattern.isTarget(i)) {
				targets++;
				if (!responses.get(i).getTime().isEmpty())
					answered++;
			}
		// The simulated subject answers most targets, each in its own stimulus's window.
		assertTrue(answered + " of " + targets, answered > targets * 3 / 4);
		assertFalse(result.getCalibrationTimes().isEmpty());
		// The first dialog recorded must carry the correct-response count.
		assertTrue(messages.get(0), messages.get(0).contains("Correct responses: "));
		assertEquals(0, new USBD().getRemainingCredits());
	}

	@Test(timeout = 60000)
	public void hardwareErrorEndsCalibration() throws Exception {
		setCredits(1);
		// A refused firmware image leaves a hardware error on the device.
		USBD device = new USBD();
		// The temporary firmware space is cleared, and eight zero bytes are loaded so that
		// validation refuses them.
		device.clearflashfirmwaretempspace();
		device.loadflashfirmwareupdate(new ByteArrayInputStream(new byte[8]));
		try {
			device.validatenewfirmwareimage(0, 8);
			fail();
		} catch (USBDException expected) {
		}
		try {
			TestEntryFrame frame = open(subject(), new TestInfo());
			launchOnDevice(frame);
			// The test waits until the frame reports the hardware error in a dialog.
			while (!messages.contains("Hardware error"))
				Thread.sleep(200);
			// The pause gives a late instructions window three seconds to appear before the check
			// that none is showing.
			Thread.sleep(3000);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					assertFalse(w instanceof MultimediaInstructions && w.isShowing());
			});
			frame.dispose();
		} finally {
			// The temporary space is cleared in every case, so later tests don't start with the
			// refused image.
			device.clearflashfirmwaretempspace();
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void sessionReplyIsChecked() throws Exception {
		// With no credits the frame stays hidden. Only its private parser is used here.
		setCredits(0);
		SubjectInfo subject = subject();
		TestEntryFrame frame = open(subject, new TestInfo());
		// getSessionEvents is private, so it is made reachable and called by reflection.
		Method parse = TestEntryFrame.class.getDeclaredMethod("getSessionEvents", Vector.class);
		parse.setAccessible(true);
		Vector<String> reply = new Vector<String>(Arrays.asList("1", subject.getSubject() + ",0,6,2000,m,1",
				"0.0125", "S,X,E,VF,VT,VN,AF,AT,AN,SD,SU", "1,3", "0.5,4;0.25,x;0.25,9"));
		// An entry with a bad index is dropped; its delta still counts.
		List<TestEvent> events = (List<TestEvent>) parse.invoke(frame, reply);
		assertEquals(2, events.size());
		assertEquals("SD", events.get(1).getEvent().getCode());
		assertEquals(1000000, events.get(1).getTime());
		// The second line loses its last field. The parser then throws, wrapped by reflection in
		// an InvocationTargetException.
		reply.set(1, subject.getSubject() + ",0,6,2000,m");
		try {
			parse.invoke(frame, reply);
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause().getMessage().startsWith("Second line format incorrect"));
		}
	}
}
