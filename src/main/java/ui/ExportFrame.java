/*
 * Shows a window for exporting a list of tests in a chosen format with chosen options, then writes
 * the report when Export is pressed. All three format radio buttons share one ValueHolder whose
 * value is the selected Report object. The Export action reads that value together with the
 * checkbox holders. The Clinical Support choice writes to a temporary file and then opens
 * ClinicalSupportFrame on it, while the other choices ask the user for a file.
 */
package ui;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueHolder;

import data.TestInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

import reports.AnalysisXMLReader;
import reports.Report;
import reports.Spreadsheet;

@SuppressWarnings("serial")
public class ExportFrame extends JFrame {
	/**
	 * Set once in the constructor and read by the Export action to tell the Clinical Support
	 * choice apart from the XML one.
	 */
	JRadioButton supportButton;
	public ExportFrame(TestInfo testInfo) {
		// A single test is wrapped in a one-element list, so both constructors build the same
		// window.
		this(Arrays.asList(testInfo));
	}
	
	public ExportFrame(final List<TestInfo> tests) {
		Box fields = Box.createVerticalBox();
		fields.setBorder(new EmptyBorder(6,6,6,6));
		fields.add(new JLabel("Export to:"));
		Report xmlReport = new AnalysisXMLReader();
		xmlReport.setFlag("export");
		// Starting with the XML report makes XML the preselected format; a radio button shows as
		// selected while this holder's value is its own report.
		final ValueHolder formatModel = new ValueHolder(xmlReport);
		fields.add(BasicComponentFactory.createRadioButton(formatModel,
				xmlReport, "XML"));
		Box options = Box.createVerticalBox();
		options.setBorder(new EmptyBorder(0,24,0,0));
		final ValueHolder zipModel = new ValueHolder(true);
		options.add(BasicComponentFactory.createCheckBox(zipModel,
				"ZIP compressed"));
		final ValueHolder interpModel = new ValueHolder(false);
		options.add(BasicComponentFactory.createCheckBox(
				interpModel, "Include interpretation"));
		fields.add(options);
		// This must be a separate instance from the XML report so the two buttons stay distinct
		// choices. supportButton marks this choice later.
		Report supportReport = new AnalysisXMLReader();
		supportReport.setFlag("export");
		fields.add(supportButton = BasicComponentFactory.createRadioButton(formatModel,
				supportReport, "Clinical Support"));
		options = Box.createVerticalBox();
		options.setBorder(new EmptyBorder(0,24,0,0));
		final ValueHolder removeIdentification = new ValueHolder(true);
		fields.add(options);
		fields.add(BasicComponentFactory.createRadioButton(formatModel,
				new Spreadsheet(), "Comma Separated Values"));
		
		fields.add(Box.createRigidArea(new Dimension(10, 10)));
		fields.add(BasicComponentFactory.createCheckBox(removeIdentification,
				"Remove Protected Health Information"));
		
		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("Export") {
			public void actionPerformed(ActionEvent e) {
				File file;
				// The window closes first, so cancelling the file chooser or a failed export ends
				// the whole export instead of returning to this window.
				dispose();
				Report report = (Report)formatModel.getValue();
				if ((Boolean)removeIdentification.getValue())
					report.setFlag("protect");
				// The Clinical Support path skips the ZIP and interpretation flags, so its file
				// gets neither, whatever the checkboxes show.
				if (supportButton.isSelected())  {
					try {
						file = File.createTempFile("support", ".xml");
					}
					catch (Exception exception) {
						new ExceptionDialog(exception);
						return;
					}
				}
				else {
					if ((Boolean)zipModel.getValue())
						report.setFlag("zip");
					if ((Boolean)interpModel.getValue())
						report.setFlag("interpret");
					JFileChooser fileChooser = new JFileChooser();
					// NAME is this action's own name, so the chooser's approve button reads
					// Export.
					String name = getValue(NAME).toString();
					
					int result = fileChooser.showDialog(null, name);
					if (result != JFileChooser.APPROVE_OPTION) {
						return;
					}
					file = fileChooser.getSelectedFile(); 
				}
				// Each test is initialized before the report runs over the whole list. The stream
				// is closed even when the report throws, and any failure returns before the
				// support window below is opened.
				try (OutputStream out = new FileOutputStream(file)) {
					for(TestInfo test : tests)
						test.initialize();
					report.runReport(tests, null, out);
				} catch (Exception exception) {
					new ExceptionDialog(exception);
					return;
				}
				if (supportButton.isSelected())
					new ClinicalSupportFrame(file);
			}
		}));
		buttons.add(new JButton(new DisposeAction(this, "Cancel")));
		
		setLayout(new BorderLayout(5,5));
		add(fields, BorderLayout.NORTH);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

}
