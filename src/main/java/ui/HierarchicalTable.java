package ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table whose rows open and close with a click. An open row grows by the height of the child
 * component its HierarchicalTableModel gives; the child is a live component of the table, laid
 * out beneath the row's cells. Any change of the model data closes all rows.
 */
@SuppressWarnings("serial")
public class HierarchicalTable extends JTable {
	/** Open rows and their children. */
	private final Map<Integer, Component> open = new HashMap<Integer, Component>();

	public HierarchicalTable(TableModel model, TableColumnModel columns) {
		super(model, columns);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = rowAtPoint(e.getPoint());
				if (row < 0 || e.getClickCount() != 1 || !SwingUtilities.isLeftMouseButton(e)
						|| e.isShiftDown() || e.isControlDown())
					return;
				// Only a plain click on the row's cells, not one on the child's margin.
				Rectangle cells = getCellRect(row, 0, true);
				if (e.getY() < cells.y + cells.height)
					toggle(row);
			}
		});
	}

	private void toggle(int row) {
		Component child = open.remove(row);
		if (child != null) {
			remove(child);
			setRowHeight(row, getRowHeight());
		} else {
			child = ((HierarchicalTableModel) getModel()).getChild(row);
			open.put(row, child);
			add(child);
			setRowHeight(row, getRowHeight() + child.getPreferredSize().height);
		}
		repaint();
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		// Called from the JTable constructor too, before the map exists.
		if (open != null && !open.isEmpty()) {
			for (Component child : open.values())
				remove(child);
			open.clear();
			setRowHeight(getRowHeight());
		}
		super.tableChanged(e);
	}

	/**
	 * Places each child beneath its row's cells, across the table. A child whose preferred height
	 * changed (its content loads later) resizes its row, and the table is laid out again.
	 */
	@Override
	public void doLayout() {
		super.doLayout();
		boolean resized = false;
		for (Map.Entry<Integer, Component> entry : open.entrySet()) {
			int row = entry.getKey();
			Component child = entry.getValue();
			int height = child.getPreferredSize().height;
			if (getRowHeight(row) != getRowHeight() + height) {
				setRowHeight(row, getRowHeight() + height);
				resized = true;
			}
			Rectangle cells = getCellRect(row, 0, true);
			child.setBounds(0, cells.y + cells.height, getWidth(), height);
		}
		if (resized)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					revalidate();
				}
			});
	}

	/** The table's UI measures to the last cell, which leaves out the child of an open last row. */
	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		int last = getRowCount() - 1;
		if (!isPreferredSizeSet() && open.containsKey(last))
			size.height += getRowHeight(last) - getRowHeight();
		return size;
	}

	/** The cells of an open row take its top part only; the child lies below them. */
	@Override
	public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
		Rectangle cell = super.getCellRect(row, column, includeSpacing);
		if (open != null && open.containsKey(row))
			cell.height -= getRowHeight(row) - getRowHeight();
		return cell;
	}
}
