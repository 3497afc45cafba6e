/*
 * Tests HierarchicalTable with a two-row, one-column model whose getChild makes a new 100 by 40
 * button on each call and remembers it. Everything runs on the event thread through invokeAndWait,
 * and clicks are sent straight to the table with dispatchEvent, so no window is shown. The test
 * opens and closes row 1 by clicking and checks the child's parent, the row height and the child's
 * bounds, then opens row 0 and checks that a model data change closes it.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

import org.junit.Test;

/** A click opens a row to its child beneath the row's cells, the next click closes it. */
public class HierarchicalTableTest {
	@SuppressWarnings("serial")
	static class Model extends AbstractTableModel implements HierarchicalTableModel {
		/**
		 * The last component handed out by getChild, which lets the test find the one the table
		 * added.
		 */
		Component child;

		public int getRowCount() {
			return 2;
		}

		public int getColumnCount() {
			return 1;
		}

		public Object getValueAt(int row, int column) {
			return "row " + row;
		}

		public Component getChild(int row) {
			child = new JButton("child " + row);
			child.setPreferredSize(new Dimension(100, 40));
			return child;
		}
	}

	/**
	 * A single left-button MOUSE_CLICKED at x 10 and the given y, dispatched to the table
	 * directly.
	 */
	private static void click(JTable table, int y) {
		table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED,
				0, 0, 10, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void clickOpensAndClosesRow() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Model model = new Model();
				DefaultTableColumnModel columns = new DefaultTableColumnModel();
				columns.addColumn(new TableColumn(0));
				HierarchicalTable table = new HierarchicalTable(model, columns);
				table.setSize(200, 200);
				// Default row height; y = base + 2 falls just inside row 1, below row 0.
				int base = table.getRowHeight();

				click(table, base + 2);
				Component child = model.child;
				assertSame(table, child.getParent());
				// Row 1 grows by the child's preferred 40, but its cell rectangle keeps the base
				// height, so the extra space lies below the cells.
				assertEquals(base + 40, table.getRowHeight(1));
				assertEquals(base, table.getCellRect(1, 0, true).height);
				table.doLayout();
				// After layout the child sits below row 0 and row 1's cells at y 2 × base, spans
				// the 200-wide table and is 40 high.
				assertEquals(new Rectangle(0, 2 * base, 200, 40), child.getBounds());

				// The same spot still lies in row 1's cells, so this click closes that row again.
				click(table, base + 2);
				assertNull(child.getParent());
				assertEquals(base, table.getRowHeight(1));

				// A change of the model data closes open rows.
				click(table, 2);
				assertSame(table, model.child.getParent());
				// A data change must take the open child out of the table and give row 0 its base
				// height back.
				model.fireTableDataChanged();
				assertNull(model.child.getParent());
				assertEquals(base, table.getRowHeight(0));
			}
		});
	}
}
