package ui;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Base of the panels that show tables: column set-up, the Delete key, and a titled table with its
 * buttons below.
 */
@SuppressWarnings("serial")
public class TablePanel extends JPanel {
	public TablePanel(LayoutManager layout) {
		super(layout);
	}

	/**
	 * A column showing the model column modelIndex under the given title. A null renderer leaves
	 * the table's default renderer for the value's class.
	 */
	protected static TableColumn column(int modelIndex, String title,
			TableCellRenderer renderer) {
		TableColumn column = new TableColumn(modelIndex);
		column.setHeaderValue(title);
		column.setCellRenderer(renderer);
		return column;
	}

	/**
	 * The Delete key runs the action while the table has the focus (a disabled action lets the
	 * key pass).
	 */
	protected static void addDeleteHandler(JTable table, Action action) {
		table.getInputMap(JComponent.WHEN_FOCUSED).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		table.getActionMap().put("delete", action);
	}

	protected JComponent makeTablePanel(String title, JComponent buttons, JTable table) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(title));
		panel.add(new JScrollPane(table));
		panel.add(buttons, BorderLayout.SOUTH);
		return panel;
	}
}
