/*
 * Builds a form that shows one test's stored values and lets the user edit the tester, the
 * comments and the custom field values, then save them. Editable fields are bound through a
 * PresentationModel to buffered models that share one trigger channel, so typed values stay in
 * buffers until Save commits them all to the bean at once. Custom field definitions are queried on
 * a background thread, and their rows are added on the event thread. Save commits the buffers,
 * refreshes the report panel given by the caller, and then writes the bean back through the
 * current Hibernate session.
 */
package ui;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.BufferedValueModel;
import com.jgoodies.binding.value.ValueModel;

import data.FieldDef;
import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import reports.AnalysisXMLReader;

@SuppressWarnings("serial")
public class TestInfoPanel extends JPanel
{
	/**
	 * Shared formatters in the default locale, used to render the date and the time of day from
	 * the same date model.
	 */
	private static final DateFormat dateFormat = DateFormat.getDateInstance();
	private static final DateFormat timeFormat = DateFormat.getTimeInstance();

	public TestInfoPanel (final TestInfo test, final ReportPanel reportPanel)
	{
		super (new BorderLayout());
		final JPanel fields = new LabelledPanel();
		final PresentationModel testModel = new PresentationModel (test);
		// Both labels below read this single converted model, so the date row and the time row
		// always show the same instant.
		ValueModel dateModel = new CalendarConverter (testModel.getModel ("date"));
		fields.add ("Test Date:", BasicComponentFactory.createLabel (dateModel, dateFormat));
		fields.add ("Test Time:", BasicComponentFactory.createLabel (dateModel, timeFormat));
		fields.add ("Tester:", BasicComponentFactory.createTextField (testModel.getBufferedModel ("tester")));
		JLabel medlabel = new JLabel ("Medications:", SwingConstants.TRAILING);
		medlabel.setAlignmentY(TOP_ALIGNMENT);
		fields.add (new MedicationPanel (test.getMedications()), medlabel);
		JTextArea commentsText = BasicComponentFactory.createTextArea(testModel.getBufferedModel ("comments"));
		commentsText.setRows (2);
		fields.add ("Comments:", new JScrollPane(commentsText));
		
		// custom fields are loaded on a separate thread
		final ValueModel trigger = testModel.getTriggerChannel();
		// Each custom field is exposed through this one model, with a separate adapter per field
		// definition.
		final ValueModel customFieldsModel = testModel.getModel ("customFields");
		// Rows are added on the event thread when the query returns, after the rows added below.
		new Thread() { public void run() {
			final List<FieldDef> customFields = getFields();
			SwingUtilities.invokeLater (new Runnable() { public void run() {
				for (FieldDef customField : customFields) {
					ValueModel model  = new MapValueAdapter (customFieldsModel, customField);
					// Using the panel's trigger channel makes these buffers commit on Save
					// together with the tester and comments buffers.
					ValueModel buffer = new BufferedValueModel (model, trigger);
					// The false argument makes the field write to its buffer as the user types
					// rather than on focus loss; the bean still changes only on commit.
					fields.add (customField + ":", BasicComponentFactory.createTextField (buffer, false));
				}
			} });
		} }.start();

		fields.add ("Format:",                   new JLabel (formatString (test.getFormat())));
		fields.add ("Session:",                  BasicComponentFactory.createLabel (testModel.getModel ("session"), NumberFormat.getIntegerInstance()));
		fields.add ("Serial number:",            new JLabel (test.getSerial()));
		fields.add ("Version:",                  new JLabel (test.getVersion()));

		if (test.getDeviceVersions() != null)
			fields.add ("Device versions:", new JLabel (test.getDeviceVersions()));

		List calibration = test.getCalibrationTimes();
		// A null or empty list leaves the row out; otherwise the values are joined with bare
		// commas, e.g. [12, 15, 9] gives "12,15,9".
		if (calibration != null && calibration.size() > 0) {
			StringBuffer times = new StringBuffer (String.valueOf (calibration.get(0)));
			for (int i = 1; i < calibration.size(); ++i) times.append (",").append (calibration.get (i));
			fields.add ("Calibration times (ms):", new JLabel (times.toString()));
		}
		fields.add ("Inter-stimulus interval:",  new JLabel (Integer.toString (test.getIsi())));
		fields.add ("On time:",                  new JLabel (Integer.toString (test.getOnTime())));
		fields.add ("Off time:",                 new JLabel (Integer.toString (test.getOffTime())));
		fields.add ("Anticipatory time:",        new JLabel (Integer.toString (AnalysisXMLReader.ANTICIPATORY_MS)));
 		if (!test.getErrors().isEmpty())
 			 fields.add ("Import log:", new JScrollPane (new JList (test.getErrors().toArray())));

		JPanel buttons = new JPanel();
		buttons.add (new JButton (new AbstractAction ("Save") {
			public void actionPerformed (ActionEvent e) {
				// Commit must come first so that the report refresh and the saved bean both see
				// the edited buffer values.
				testModel.triggerCommit();
				reportPanel.refresh (test);
				save ((TestInfo) testModel.getBean());
			} }));

		add (fields, BorderLayout.CENTER);
		add (buttons, BorderLayout.SOUTH);
	}
	/**
	 * Loads every SessionFieldDef row with an unrestricted criteria query; it is called off the
	 * event thread because it waits on the database.
	 */
	@Transactional
	private static List<FieldDef> getFields()
	{
		return TransactionalAspect.getCurrentSession().createCriteria ("SessionFieldDef").list();
	}
	@Transactional
	private void save (TestInfo test)
	{
		TransactionalAspect.getCurrentSession().update (test);
	}

	/**
	 * Maps a numeric format code to a label, e.g. 1 gives "Standard", 6 gives "Short form", and 3
	 * gives "Test format 3".
	 */
	private static String formatString (int format)
	{
		switch (format) {
			case 1:  return "Standard";
			case 6:  return "Short form";
			default: return "Test format " + format;
		}
	}
}
