/*
 * Shows a caller's list of medications in a two-column editable table and writes every edit
 * straight into that list. The anonymous model reads and writes the list on demand and keeps no
 * copy. The Add and Remove buttons therefore change the list first, then fire the model event that
 * tells the table. Because the list is shared, the caller sees each change with no save step here.
 */
package ui;

import data.Medication;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/** Edits a list of medications in place: names and doses in a table, with Add and Remove. */
@SuppressWarnings("serial")
public class MedicationPanel extends JPanel
{
	private static final String[] COLUMNS = { "Medication", "Dose" };

	public MedicationPanel (final List<Medication> medications)
	{
		super (new BorderLayout());
		final AbstractTableModel model = new AbstractTableModel() {
			public int getRowCount() { return medications.size(); }
			public int getColumnCount() { return COLUMNS.length; }
			@Override
			public String getColumnName (int col) { return COLUMNS[col]; }
			@Override
			public boolean isCellEditable (int row, int col) { return true; }
			public Object getValueAt (int row, int col)
			{
				Medication m = medications.get (row);
				// Column 0 is the name; every other column is the dose.
				return col == 0 ? m.getName() : m.getDose();
			}
			@Override
			public void setValueAt (Object value, int row, int col)
			{
				Medication m = medications.get (row);
				if (col == 0)
					m.setName ((String) value);
				else
					m.setDose ((String) value);
			}
		};
		final JTable table = new JTable (model);
		// An edit still open when the user moves on (e.g. to Save) is kept, not lost.
		table.putClientProperty ("terminateEditOnFocusLost", Boolean.TRUE);
		// The visible area starts 300 pixels wide and four rows tall.
		table.setPreferredScrollableViewportSize (new Dimension (300, 4 * table.getRowHeight()));

		JPanel buttons = new JPanel();
		buttons.add (new JButton (new AbstractAction ("Add") {
			public void actionPerformed (ActionEvent e) {
				// An open edit is committed first, so its value reaches the list before the new
				// row is added.
				if (table.isEditing()) table.getCellEditor().stopCellEditing();
				medications.add (new Medication());
				int row = medications.size() - 1;
				model.fireTableRowsInserted (row, row);
				// The new row's name cell opens for typing right away.
				if (table.editCellAt (row, 0))
					table.getEditorComponent().requestFocusInWindow();
			} }));
		buttons.add (new JButton (new AbstractAction ("Remove") {
			public void actionPerformed (ActionEvent e) {
				// An open edit is cancelled, not committed, because its row may be one of those
				// about to be removed.
				if (table.isEditing()) table.getCellEditor().cancelCellEditing();
				int[] rows = table.getSelectedRows();
				// From the last row up, so the earlier indices stay valid.
				for (int i = rows.length - 1; i >= 0; --i)
					medications.remove (rows[i]);
				// The whole table is reloaded because the removed rows need not be next to each
				// other.
				model.fireTableDataChanged();
			} }));
		add (new JScrollPane (table), BorderLayout.CENTER);
		add (buttons, BorderLayout.SOUTH);
	}
}
