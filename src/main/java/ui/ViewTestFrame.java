/*
 * Opens a maximized window with report, test info and raw data tabs for one test, and disposes of
 * only that window when it is closed.
 */
package ui;

import data.TestInfo;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

@SuppressWarnings("serial")
public class ViewTestFrame extends JFrame
{
	public ViewTestFrame (TestInfo test)
	{
		super ("View Test");
		setDefaultCloseOperation (DISPOSE_ON_CLOSE);
		JTabbedPane tabs = new JTabbedPane();
		add (tabs);
		
		test.initialize();
		// The same report panel is passed to the info tab so that saving edits there refreshes the
		// report.
		ReportPanel reportPanel = new ReportPanel (test);
		
		tabs.addTab ("Report",    reportPanel);
		tabs.addTab ("Test Info", new TestInfoPanel (test, reportPanel));
		tabs.addTab ("Raw Data",  new RawDataPanel (test));
		
		pack();
		setExtendedState (getExtendedState() | MAXIMIZED_BOTH);
		setVisible (true);
	}
}
