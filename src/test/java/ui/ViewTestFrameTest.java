/*
 * Tests that view a stored test in ViewTestFrame, edit its Test Info tab, and build a report
 * comparing two tests. Tests are stored inside a transaction by store(), each with its own session
 * number, and read back by session through load(). All tests share one temporary database, so each
 * uses different sessions, 1 to 4. viewIsBuiltOnTheEventThread watches container events across the
 * whole toolkit to prove no component is added off the event thread.
 */
package ui;

import com.qoppa.pdfViewer.PDFViewerBean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import data.FieldDef;
import data.Response;
import data.SubjectInfo;
import data.TestInfo;
import data.TestPattern;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ContainerEvent;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.hibernate.criterion.Restrictions;
import org.junit.BeforeClass;
import org.junit.Test;

import reports.TovaPDFReport;

/** A stored test shown and edited in its Test Info tab, and two tests compared in one report. */
public class ViewTestFrameTest {
	@BeforeClass
	public static void database() throws Exception {
		System.setProperty("cpt.database", Files.createTempDirectory("cpt").toString());
		// Event types are loaded once, before any test builds or reads a TestInfo.
		TestInfo.loadEventTypes();
	}

	/** A stored test of the given session on the given day, every target answered at 400 ms. */
	@Transactional
	private static void store(int session, int day) {
		SubjectInfo subject = new SubjectInfo();
		// Subject numbers are 8000 plus the session, so each stored test has its own subject.
		subject.setSubject(8000 + session);
		subject.setBirthDate(new GregorianCalendar(2010, 2, 4));
		TestInfo test = new TestInfo();
		test.setSubject(subject);
		test.setSession(session);
		// Month 0 is January. The time 10:11:12 is the one the compare report must show.
		test.setDate(new GregorianCalendar(2024, 0, day, 10, 11, 12));
		test.setFormat(1);
		test.setVisual(true);
		// The pattern is read after the format and visual flag are set, because it is derived from
		// the test.
		TestPattern pattern = TestPattern.getForTest(test);
		List<Response> responses = new ArrayList<Response>();
		// Targets get a single 400 ms response, and every other stimulus gets an empty one.
		for (int i = 0; i < pattern.size(); i++)
			responses.add(new Response(false, false, pattern.isTarget(i) ? Arrays.asList(400) : new ArrayList<Integer>()));
		test.setResponses(responses);
		TransactionalAspect.getCurrentSession().save(subject);
		TransactionalAspect.getCurrentSession().save(test);
	}

	/** The first component of the type within c, a button only with the given text. */
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			// Text is compared only when it is given. That case casts to AbstractButton, so it
			// only works with button types.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			// The child is checked first, then searched depth first.
			T found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static TestInfo load(int session) {
		// The first stored test with this session, initialized before it is used.
		TestInfo test = TransactionalAspect.query(TestInfo.class, Restrictions.eq("session", session)).get(0);
		test.initialize();
		return test;
	}

	@Test
	public void testInfoSaveKeepsMedicationAndComment() throws Exception {
		store(1, 2);
		TestInfo test = TransactionalAspect.query(TestInfo.class, Restrictions.eq("session", 1)).get(0);
		SwingUtilities.invokeAndWait(() -> {
			ViewTestFrame frame = new ViewTestFrame(test);
			// The tabs are the first child of the content pane. Tab 1 is the TestInfoPanel and tab
			// 2 holds the events table.
			JTabbedPane tabs = (JTabbedPane) frame.getContentPane().getComponent(0);
			// The events table must show one row per event.
			assertEquals(test.getEvents().size(), find((Container) tabs.getComponentAt(2), JTable.class, null).getRowCount());
			TestInfoPanel info = (TestInfoPanel) tabs.getComponentAt(1);
			find(info, AbstractButton.class, "Add").doClick();
			JTable medications = find(info, JTable.class, null);
			// Any active cell editor is removed before the new row's first cell is set directly.
			medications.removeEditor();
			medications.setValueAt("Ritalin", 0, 0);
			// The comment is set on the object itself, and Save must write it along with the
			// medication.
			test.setComments("calm");
			find(info, AbstractButton.class, "Save").doClick();
			frame.dispose();
		});
		// The test is read back from the database to prove both values were stored.
		TestInfo back = load(1);
		assertEquals("calm", back.getComments());
		assertEquals("Ritalin", back.getMedications().get(0).getName());
	}

	@Transactional
	private static void addSessionField(String name) {
		// Saved under the entity name SessionFieldDef, so the view should show a Weight: row.
		TransactionalAspect.getCurrentSession().save("SessionFieldDef", new FieldDef(name));
	}

	/** Whether the frame shows the report and the custom field's row. */
	private static boolean loaded(ViewTestFrame frame, String label) {
		// Both the label and the PDF viewer must be present.
		return SubjectsFrameTest.find(frame, c -> c instanceof JLabel && label.equals(((JLabel) c).getText())) != null
				&& find(frame, PDFViewerBean.class, null) != null;
	}

	@Test(timeout = 60000)
	public void viewIsBuiltOnTheEventThread() throws Exception {
		store(4, 4);
		addSessionField("Weight");
		List<String> offThread = Collections.synchronizedList(new ArrayList<String>());
		// Container events fire when children are added or removed. Any that arrive off the event
		// thread record the child's class name.
		AWTEventListener listener = event -> {
			if (!SwingUtilities.isEventDispatchThread())
				offThread.add(((ContainerEvent) event).getChild().getClass().getName());
		};
		// The listener is registered before the frame exists, so every addition during the build
		// is seen.
		Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.CONTAINER_EVENT_MASK);
		ViewTestFrame[] frame = new ViewTestFrame[1];
		try {
			TestInfo test = load(4);
			SwingUtilities.invokeAndWait(() -> frame[0] = new ViewTestFrame(test));
			boolean[] done = new boolean[1];
			while (!done[0]) {
				Thread.sleep(200);
				// Each check runs on the event thread, every 200 ms, until the label and viewer
				// have appeared.
				SwingUtilities.invokeAndWait(() -> done[0] = loaded(frame[0], "Weight:"));
			}
			// An empty list means every change to a container happened on the event thread.
			assertEquals(new ArrayList<String>(), offThread);
		} finally {
			// The listener is global to the toolkit, so it is removed even when the test fails.
			Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}

	@Test
	public void compareReportHoldsBothTests() throws Exception {
		store(2, 2);
		store(3, 3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Sessions 2 and 3, stored on 2 and 3 January, are rendered through compare.xsl as text.
		new TovaPDFReport("compare.xsl").generateTXT(Arrays.asList(load(2), load(3)), out);
		String text = out.toString("UTF-8");
		// Both sessions and both dates must appear side by side, in list order.
		assertTrue(text, text.contains("Session 2 3") && text.contains("2024-01-02 10:11:12 2024-01-03 10:11:12"));
	}
}
