package ui;

import data.TestInfo;

import db.Rows;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.ListSelectionModel;

/** Opens one report comparing the selected tests. */
@SuppressWarnings("serial")
public class CompareSessionAction extends SelectionAction<TestInfo> {
	public CompareSessionAction(String name, ListSelectionModel selection, Rows<TestInfo> rows) {
		super(name, selection, rows);
	}

	public void actionPerformed(ActionEvent e) {
		List<TestInfo> tests = getSelections();
		// Loaded before the report reads them, as in ViewTestFrame.
		for (TestInfo test : tests)
			test.initialize();
		JFrame frame = new JFrame("Compare Tests");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add(new ReportPanel(tests));
		// The report is still loading, so pack() would make the frame tiny wherever it is not
		// maximized: it starts as large as the screen allows.
		frame.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
		frame.setExtendedState(frame.getExtendedState() | JFrame.MAXIMIZED_BOTH);
		frame.setVisible(true);
	}
}
