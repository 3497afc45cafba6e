/*
 * Shows one test's recorded events, read-only, in a three-column table backed directly by the
 * test's event list. The model reads each row from that list when the table asks, so the table
 * shows the list as it stands when its rows are painted.
 */
package ui;

import data.TestEvent;
import data.TestInfo;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/** Lists the events of a test as recorded: time, event code and description. */
@SuppressWarnings("serial")
public class RawDataPanel extends JPanel
{
	private static final String[] COLUMNS = { "Time (ms)", "Code", "Description" };

	public RawDataPanel (TestInfo test)
	{
		super (new BorderLayout());
		final List<TestEvent> events = test.getEvents();
		JTable table = new JTable (new AbstractTableModel() {
			public int getRowCount() { return events.size(); }
			public int getColumnCount() { return COLUMNS.length; }
			@Override
			public String getColumnName (int col) { return COLUMNS[col]; }
			@Override
			public Class<?> getColumnClass (int col) { return col == 0 ? Double.class : String.class; }
			public Object getValueAt (int row, int col)
			{
				TestEvent event = events.get (row);
				switch (col)
				{
					// Event times are in microseconds; shown in milliseconds to three decimals.
					case 0: return event.getTime() / 1000.0;
					case 1: return event.getEvent().getCode();
					// Every column past the code shows the event's description.
					default: return event.getEvent().getDescription();
				}
			}
		});
		add (new JScrollPane (table), BorderLayout.CENTER);
	}
}
