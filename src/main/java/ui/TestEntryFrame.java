/*
 * A Swing frame that collects the details of a new or resumed test session, checks the USB device,
 * and launches the session. The constructor binds date, tester and comments to the TestInfo
 * through a PresentationModel's buffered models, so edits reach the test only when Launch calls
 * triggerCommit. Launch checks the subject's age, saves or updates the record, then either runs
 * the USB flow on a background thread (calibration for visual tests, instructions, a repeatable
 * practice run, the main test, then storing the downloaded events) or, on Windows, hands a reboot
 * command to a service frame. The test object and the launch settings frame are shared by every
 * step.
 */
package ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.BufferedValueModel;

import data.EventType;
import data.Prefs;
import data.SubjectInfo;
import data.TestEvent;
import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import usbd.USBD;

import util.DownloadUpdate;
import util.SmartCalendarFormat;

public class TestEntryFrame extends JFrame
{

	private static Logger logger = Logger.getLogger(TestEntryFrame.class);

	/**
	 * Used by both the read-only date label and the editable date field, so the date is shown and
	 * parsed the same way in each.
	 */
	private static final Format dateFormat = SmartCalendarFormat.getDateTimeInstance(-50);
	
	/**
	 * The two radio buttons are added to the layout only when the device reports auditory support;
	 * otherwise isVisual ignores them.
	 */
	private final JRadioButton visual = new JRadioButton("Visual T.O.V.A. Test");
	private final JRadioButton auditory = new JRadioButton("Auditory T.O.V.A. Test");

	private final TestInfo test;

	/**
	 * Set by loadUSBInfo from the dongle; decides whether the session type choice is shown and
	 * consulted.
	 */
	private boolean auditoryAvailable;
	
	// where I show the launch options
	private JLabel launchDescription;
	
	/**
	 * Opens the dongle, refuses when no credits remain, and copies its serial number and attached
	 * device versions onto the test. Returns false after showing a dialog when credits are short
	 * or any call throws, and true otherwise.
	 */
	private boolean loadUSBInfo()
	{
		try
		{
			USBD dongle = new USBD();
			if (dongle.getRemainingCredits() <= 0)
			{
				JOptionPane.showMessageDialog(null, "Not enough credits to take a test!");
				return false;
			}
			auditoryAvailable = dongle.isAuditory();
			test.setSerial(dongle.getSerialNumber());
			// Versions are joined with no separator between them.
			String deviceVersions = "";
			for (USBD.DeviceVersion dv : dongle.getAttachedDeviceList())
				deviceVersions += dv.toString();
			test.setDeviceVersions(deviceVersions);
		}
		catch (Exception ex)
		{
			new ExceptionDialog(ex, "Can't communicate with the T.O.V.A. USB device!");
			return false;
		}
		return true;
	}
	
	/**
	 * Launch settings window whose radio buttons choose the launch path in the Launch action and
	 * the text built by updateLaunchDescription.
	 */
	private final LaunchSettingsFrame lsf = new LaunchSettingsFrame(this);
	
	/**
	 * Enter information about a new test and launch it.
	 */
	public TestEntryFrame(final SubjectInfo subject, TestInfo testIn)
	{
		super("New T.O.V.A. Test");

		this.test = testIn;
		// A test that already has a subject keeps its subject and session type; a new one takes
		// the given subject and starts as visual. Version and date are overwritten in both cases.
		boolean existing = test.getSubject() != null;

		if (!existing)
		{
			test.setSubject(subject);
			test.setVisual(true);
		}
		test.setVersion(DownloadUpdate.getCurrentVersion());
		test.setDate(Calendar.getInstance());
		
		// Built after the date is set, so the buffered models start from the current time.
		final PresentationModel testModel = new PresentationModel(this.test);
		
		// On failure the constructor returns before any component is added, so the frame is never
		// packed or shown.
		if (!loadUSBInfo()) return;

		Box fields = Box.createVerticalBox();

		fields.setBorder(new EmptyBorder(6, 6, 6, 6));

		if (auditoryAvailable)
		{
			JPanel sessionTypes = new JPanel();
			sessionTypes.add(new JLabel("Session type:"));
			sessionTypes.add(visual);
			sessionTypes.add(auditory);
			ButtonGroup types = new ButtonGroup();
			types.add(visual);
			types.add(auditory);
			visual.setSelected(test.isVisual());
			fields.add(sessionTypes);
		}
		else
		{
			setTitle("New Visual T.O.V.A. Test");
		}

		Box timeFields = new Box(BoxLayout.LINE_AXIS);
		timeFields.add(new JLabel("Test Date: "));

		JPanel ageFields = new JPanel();
		ageFields.add(new JLabel("Subject's age at Session: "));
		// Age is computed at the buffered test date, not the subject's current age.
		final JLabel ageLabel = new JLabel(SubjectInfo.ageString(subject.getAge((Calendar) testModel.getBufferedModel(
			"date").getValue())));
		ageFields.add(ageLabel);

		final BufferedValueModel bvm = testModel.getBufferedModel("date");

		// With automatic test time the date is only displayed; otherwise it can be edited, and a
		// listener keeps the age label in step with it.
		if (Prefs.getPrefs().getAutoTestTime())
			timeFields.add(BasicComponentFactory.createLabel(bvm, dateFormat));
		else
		{
			timeFields.add(BasicComponentFactory.createFormattedTextField(bvm, dateFormat));
			bvm.addValueChangeListener(new PropertyChangeListener()
			{
				{
					// Instance initializer calls the handler once at registration so the label is
					// refreshed straight away; the null event is never read.
					propertyChange(null);
				}

				public void propertyChange(PropertyChangeEvent e)
				{
					ageLabel.setText(SubjectInfo.ageString(subject.getAge((Calendar) bvm.getValue())));
				}
			});
		}

		fields.add(timeFields);

		fields.add(ageFields);

		JPanel subjectFields = new JPanel();
		subjectFields.add(new JLabel("Tester: "));
		JTextField testerText = BasicComponentFactory.createTextField(testModel.getBufferedModel("tester"));
		Dimension dim = testerText.getPreferredSize();
		// Widens the tester field by 200 pixels beyond its preferred width.
		dim.width += 200;
		testerText.setPreferredSize(dim);
		subjectFields.add(testerText);

		fields.add(subjectFields);
		
		// The panel is handed the test's own medications list.
		final MedicationPanel medicationPanel = new MedicationPanel(test.getMedications());

		JPanel commentPanel = new JPanel(new BorderLayout(5, 5));
		commentPanel.setBorder(new EmptyBorder(6, 6, 6, 6));

		commentPanel.add(new JLabel("Comments:"), BorderLayout.NORTH);
		JTextArea commentsArea = BasicComponentFactory.createTextArea(testModel
			.getBufferedModel("comments"));
		JScrollPane scrollpane = new JScrollPane(commentsArea);
		commentPanel.add(scrollpane, BorderLayout.CENTER);
		commentsArea.setSize(new Dimension(500, 300));

		
		// launch buttons here
		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("Options") {
			public void actionPerformed(ActionEvent e) {
				lsf.setVisible(true);
			}
		}));
		buttons.add(new JButton(new AbstractAction("Launch")
		{
			public void actionPerformed(ActionEvent e)
			{
				// Auditory tests are refused when chooseFormat picks format 6, i.e. when the
				// subject is at least 4 and under 6 by current age.
				if (!isVisual())
				{
					if (chooseFormat(subject) == 6)
					{
						JOptionPane.showMessageDialog(
								TestEntryFrame.this,
								NarrowOptionMessage
										.get(
												"There is no auditory test available for "
														+ "subjects younger than 6 years."),
								"Invalid Test Type", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				// Uses the buffered, not yet committed, date. For example an age of 1.5 or 130 at
				// that date is rejected and nothing is saved.
				double age = subject.getAge((Calendar) bvm.getValue());
				if (age < 2.0 || age > 125.0)
				{
					JOptionPane.showMessageDialog(TestEntryFrame.this,
							NarrowOptionMessage
									.get("The TOVA test is not valid for "
											+ "subjects younger than 2 or older than 125. Perhaps you "
											+ "should verify the subject's Date of Birth and the Test "
											+ "Date/Time. Also, you could have a faulty system clock. "),
							"Invalid Test Type", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// Writes the buffered date, tester and comments into the test; it must come before
				// saving so the record holds the edited values.
				testModel.triggerCommit();
				test.setFormat(chooseFormat(subject));
				test.setVisual(isVisual());

				// Save the test entry to the database (without events).
				if (!loadUSBInfo()) {
					return;
				}
				try {
					// A session number of 0 marks a test never saved; save assigns the next
					// number, otherwise the existing row is updated.
					if (test.getSession() == 0)
						save(test);
					else
						update(test);
				} catch (Exception ex) {
					// The error is only printed, with no dialog, and launch stops.
					System.err.print("Saving test caused error - "+ex.getMessage());
					return;
				}

				// Check to see what type of launch is needed and call the specialized actions
				if (lsf.usbTest.isSelected()) {
					
					// have to launch the test on a separate thread so we don't
					// tie up the UI
					new Thread() {
						@Override
						public void run() {
							// Calibrate the USBD and proceed with the test.
							if (test.isVisual()) {
								startCalibration();
							} else {
								startBeforeInstructions();
							}
						}						
					}.start();
					return;
				}
				else {
					// using some form of boot loader
					String sys = System.getProperty("os.name");
					
					// Only the Windows branch acts; on Mac OS X, Linux or any other system the
					// frame is simply disposed.
					if (sys.equals("Mac OS X")) {
						
						// mac doesn't do anything yet
						
					}
					else if (sys.startsWith("Windows")) {
	
						// this is all we can do on a windows machine
						String command;
						// Reboot later sends PREPARE, otherwise REBOOT, to the service frame.
						if (lsf.rebootLater.isSelected()) 
							command = "PREPARE";
						else 
							command = "REBOOT";

						// call the service to reboot
						new ServiceConnectFrame(command, "Preparing for Test mode...");

					}
					else if (sys.equals("Linux")) {
						// I don't think I can set this up from linux
					}
					// not sure what else might be out here
					// but we no longer need to be around
					TestEntryFrame.this.dispose();

				}
			}
		}));
		buttons.add(new JButton(new DisposeAction(this, "Cancel")));

		// I'm going to use a separate panel wrap for the medication entry
		JPanel footer = new JPanel(new BorderLayout(5, 5));
		footer.add(medicationPanel, BorderLayout.NORTH);
		
		JPanel launchPanel = new JPanel(new BorderLayout());
		launchPanel.setBorder(BorderFactory.createTitledBorder("Session Launch"));
		
		launchDescription = new JLabel("Default launch options", SwingConstants.CENTER);

		launchPanel.add(launchDescription, BorderLayout.NORTH);
		
		// Must run after launchDescription is created, since the method writes to that label.
		updateLaunchDescription(false);
		
		launchPanel.add(buttons, BorderLayout.SOUTH);
	
		footer.add(launchPanel, BorderLayout.SOUTH);
		
		setLayout(new BorderLayout(5, 5));
		add(fields, BorderLayout.NORTH);
		add(commentPanel, BorderLayout.CENTER);
		add(footer, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	/**
	 * Builds the label as "Booting " followed by each selected launch choice; the PTE choice adds
	 * timing and boot medium, e.g. PTE with reboot later and CD gives "Booting PTE, Later, CD".
	 * Passing true prefixes HTML that turns the text red.
	 */
	public void updateLaunchDescription(boolean update) {
		
		StringBuilder bootInfo = new StringBuilder("Booting ");
		
		if (lsf.grLoaderTest.isSelected()) bootInfo.append("GRLDR");
		if (lsf.usbTest.isSelected()) bootInfo.append("USB");
		if (lsf.pteTest.isSelected()) {
			bootInfo.append("PTE");
			if (lsf.rebootLater.isSelected()) bootInfo.append(", Later");
			else bootInfo.append(", Immediately");
			if (lsf.bootCD.isSelected()) bootInfo.append(", CD");
			else bootInfo.append(", GRLDR");
		}
		
		if (update) bootInfo.insert(0, "<html><font color=\"red\">");
		
		launchDescription.setText(bootInfo.toString());
		
	}

	/**
	 * Picks format 6 for subjects aged at least 4.0 and under 6.0, and format 1 otherwise. For
	 * example 5.2 gives 6, while 3.9 and 6.0 give 1.
	 */
	private int chooseFormat(SubjectInfo subject)
	{
		double age = subject.getAge();
		if (age >= 4.0 && age < 6.0)
			return 6;
		else
			return 1;
	}

	/**
	 * Without auditory support every test is visual, whatever the radio buttons say.
	 */
	private boolean isVisual()
	{
		if (!auditoryAvailable)
			return true;
		return visual.isSelected();
	}

	/**
	 * Steps a three-stage progress monitor through starting calibration and waiting for it to
	 * finish, then continues with the instructions. Cancel stops the device; hardware errors and
	 * exceptions end the flow with a message.
	 */
	private void startCalibration()
	{
		try
		{
			USBD device = new USBD();
			ProgressMonitor p = new ProgressMonitor(null, "Monitor calibration, hit Cancel to abort.",
				"<html>Please align the TOVA microswitch to the image on the screen<br>" +
				"and click the microswitch.", 0, 3);
			p.setMillisToDecideToPopup(0);
			p.setMillisToPopup(0);
			p.setProgress(1);
			device.startCalibration();
			p.setProgress(2);
			// Polls once a second until cancelled, a hardware error is reported, or calibration
			// leaves CALIBRATING. Only the last goes on to the instructions.
			while (true)
			{
				if (p.isCanceled())
				{
					device.stop();
					return;
				}
				Thread.sleep(1000);
				USBD.Status status = device.getStatus();
				if (!status.errors.isEmpty())
				{
					p.close();
					showMessage("Hardware error");
					return;
				}
				else if (status.calibration != USBD.CalibrationStatus.CALIBRATING)
					break;
			}
			p.setProgress(3);
			p.close();
			startBeforeInstructions();
		}
		catch (Exception ex)
		{
			showMessage("Failed to calibrate the T.O.V.A. device!\n" + ex.getMessage());
		}
	}

	/**
	 * Shows the pre-practice instructions, then runs the practice session.
	 */
	private void startBeforeInstructions()
	{
		MultimediaInstructions.beforePractice();
		startPracticeTest();
	}

	private void startPracticeTest()
	{
		try
		{
			USBD device = new USBD();
			// String.valueOf turns a null comment or tester into text, so a null never fails the
			// check; "FAKE" in either field switches the device to fake responses.
			if (String.valueOf(test.getComments()).contains("FAKE") || String.valueOf(test.getTester()).contains("FAKE"))
				device.fakeResponses(true);
			else
				device.fakeResponses(false);
			device.newPracticeSession(test);
			// Repeats the practice run each time No is chosen. Cancel abandons the flow; any other
			// answer, including closing the dialog, proceeds to the main test.
			while (true)
			{
				ProgressMonitor p = new ProgressMonitor(null,
						"TOVA in progress, hit Cancel to quit early", "Downloading test to USBD...", 0, 102);
				p.setMillisToDecideToPopup(0);
				p.setMillisToPopup(0);
				p.setProgress(1);
				device.startPracticeSession("usbd");
				p.setNote("Practice test...");
				monitorUsbdTest(p, device);
				p.setNote("Finished practice test.");
				Vector<String> results = device.getPracticeSession();
				String stats[] = results.get(5).split(";");
				StringBuffer message = new StringBuffer();
				String stat[];
				stat = stats[0].split(",");
				message.append(stat[0]).append(": ").append(stat[1]).append("\n");
				stat = stats[2].split(",");
				message.append(stat[0]).append(": ").append(stat[1]);
				stat = stats[1].split(",");
				message.append(" out of ").append(stat[1]).append("\n");
				for (int i = 3; i < 7; ++i)
				{
					stat = stats[i].split(",");
					message.append(stat[0]).append(": ").append(stat[1]).append("\n");
				}
				message.append("\nYes to continue, No to retake the practice test, Cancel to abort");
				p.close();
				int r = JOptionPane.showConfirmDialog(null, message.toString());
				if (r == JOptionPane.CANCEL_OPTION)
					return;
				if (r != JOptionPane.NO_OPTION)
					break;
			}

			startAfterInstructions();
		}
		catch (Exception ex)
		{
			showMessage("Failed to download test specification to the T.O.V.A. device!\n" + ex.getMessage());
		}
	}

	private void startAfterInstructions()
	{
		MultimediaInstructions.afterPractice();
		startTest();
	}

	/**
	 * Downloads the test definition, runs the session while showing progress, converts the results
	 * into events and stores them with an update of the saved test.
	 */
	private void startTest()
	{
		try
		{
			ProgressMonitor p = new ProgressMonitor(null, "TOVA in progress, hit Cancel to quit early",
					"Downloading test to USBD...", 0, 102);
			USBD device = new USBD();
			p.setMillisToDecideToPopup(0);
			p.setMillisToPopup(0);
			p.setProgress(1);
			device.newSession(test);
			device.startUsbdSession();
			p.setNote("TOVA test...");
			monitorUsbdTest(p, device);
			p.setNote("Finished TOVA test. Downloading results...");
			List<TestEvent> events = getSessionEvents(device.getSession());
			p.setNote("Writing to database...");
			test.setEvents(events);
			update(test);
			p.close();
		}
		catch (Exception ex)
		{
			showMessage("Failed to download test specification to the T.O.V.A. device!\n" + ex.getMessage());
		}
	}

	private List<TestEvent> getSessionEvents(Vector<String> results) throws Exception
	{
		if (!results.get(0).equals("1"))
			throw new Exception("Bad getsession version " + results.get(0));
		if (results.size() != 6)
			throw new Exception("Bad getsession format, should be 6 lines, got " + results.size());
		String fields[] = results.get(1).split(",");
		if (fields.length != 6)
			throw new Exception("Second line format incorrect: " + results.get(1));
		if (Integer.parseInt(fields[0]) != test.getSubject().getSubject().intValue())
			throw new Exception("Wrong subject id " + fields[0]);
		if (Integer.parseInt(fields[1]) != test.getSession())
			throw new Exception("Wrong session id " + fields[1]);
		if (!fields[4].equals(test.getSubject().isMale() ? "m" : "f"))
			throw new Exception("Subject sex doesn't match: " + fields[4]);
		if (test.isVisual())
		{
			List<Integer> calibrationTimes = new ArrayList<Integer>();
			fields = results.get(2).split(",");
			for (String s : fields)
			{
				// Seconds are scaled by 1E06, e.g. "0.25" becomes 250000.
				int time = (int) (Float.parseFloat(s) * 1E06);
				calibrationTimes.add(time);
			}
			test.setCalibrationTimes(calibrationTimes);
		}
		fields = results.get(3).split(",");
		List<EventType> eventTypes = new ArrayList<EventType>();
		for (String code : fields)
			eventTypes.add(TestInfo.findEvent(code));
		List<TestEvent> events = new ArrayList<TestEvent>();
		fields = results.get(5).split(";");
		long time = 0;
		for (String strEvent : fields)
		{
			String[] pair = strEvent.split(",");
			long delta = (long) (Float.parseFloat(pair[0]) * 1E06);
			// Time is accumulated before the lookup, so a skipped event still moves later events
			// forward.
			time += delta;
			try {
				events.add(new TestEvent(time, eventTypes.get(Integer.parseInt(pair[1]))));
			} catch (Exception e) {
				logger.debug("Unknown event ignored: " + pair[1] + "@" + time);
			}
		}
		return events;
	}

	/**
	 * Polls the device once a second. It returns after stopping the device on Cancel, after
	 * reporting the errors on a hardware error, or when the session status becomes NONE; PROGRESS
	 * updates the monitor and any other status keeps polling.
	 */
	private void monitorUsbdTest(ProgressMonitor p, USBD device) throws Exception, InterruptedException
	{
		while (true)
		{
			if (p.isCanceled())
			{
				device.stop();
				return;
			}
			Thread.sleep(1000);
			USBD.Status status = device.getStatus();
			if (!status.errors.isEmpty())
			{
				String errs = "";
				for (USBD.ErrorStatus err : status.errors)
					errs += " " + err.name();
				showMessage("Hardware error:" + errs);
				return;
			}
			switch (status.session)
			{
				case NONE:
					// Session completed.
					return;

				case PROGRESS:
					// Session progress is offset by one, since the monitor was already set to 1
					// when the download started.
					p.setProgress(status.sessionProgress + 1);
					break;
			}
		}
	}

	/**
	 * Posts the dialog to the event thread, so the background launch steps can call it; it returns
	 * without waiting for the dialog.
	 */
	void showMessage(final String message)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog(null, message);
			}
		});
	}
	
	/**
	 * Gives the test the next session number, the largest stored one plus 1 (e.g. 41 gives 42), or
	 * 1 when none exist, then saves it through the current transactional session.
	 */
	@Transactional
	private void save(TestInfo testInfo)
	{
		Session session = TransactionalAspect.getCurrentSession();
		Query q = session.createQuery("select max(session) from SessionInfo");
		Integer maxSession = (Integer) q.uniqueResult();
		if (maxSession != null)
			testInfo.setSession(maxSession+1);
		else
			testInfo.setSession(1);
		session.save(testInfo);
	}
	
	/**
	 * Writes the already saved test, including any events set on it, through the current
	 * transactional session.
	 */
	@Transactional
	private void update(TestInfo testInfo)
	{
		Session session = TransactionalAspect.getCurrentSession();
		session.update(testInfo);
	}
}
