/*
 * Because the clicked view column is mapped to its model index, the sort still picks the right
 * data after a user drags columns into another order.
 */
package ui;

import db.SortableTableModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;

/** Sorts the model by the column whose header is clicked. */
public class TableSortMouseListener extends MouseAdapter {
	private final JTableHeader header;
	private final SortableTableModel model;

	public TableSortMouseListener(JTableHeader header, SortableTableModel model) {
		this.header = header;
		this.model = model;
		header.addMouseListener(this);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		int column = header.columnAtPoint(e.getPoint());
		// columnAtPoint gives -1 for a click beyond the last column, which this check ignores.
		if (column >= 0)
			model.sort(header.getColumnModel().getColumn(column).getModelIndex());
	}
}
