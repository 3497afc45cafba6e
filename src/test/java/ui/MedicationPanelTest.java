/*
 * Builds a MedicationPanel on the event thread around a list that holds one medication. find()
 * walks the component tree to reach its table and its Add and Remove buttons. The test checks that
 * adding a row, editing its cells and removing it change that same list, and that the original
 * object stays in place.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import data.Medication;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** MedicationPanel edits the very list (and objects) it is given. */
public class MedicationPanelTest
{
	/**
	 * Depth-first search for the first component of the given type, returning null when none
	 * matches; with text given, matches are read as AbstractButton and must carry that exact text.
	 */
	private static <T extends Component> T find (Container c, Class<T> type, String text)
	{
		for (Component child : c.getComponents()) {
			if (type.isInstance (child) && (text == null || text.equals (((AbstractButton) child).getText())))
				return type.cast (child);
			if (child instanceof Container) {
				T found = find ((Container) child, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void addEditRemoveChangeTheGivenList() throws Exception
	{
		final List<Medication> list = new ArrayList<Medication>();
		Medication kept = new Medication();
		kept.setName ("Ritalin");
		list.add (kept);
		SwingUtilities.invokeAndWait (() -> {
			MedicationPanel panel = new MedicationPanel (list);
			JTable table = find (panel, JTable.class, null);
			assertEquals ("Ritalin", table.getValueAt (0, 0));

			// Add must append a medication to the given list itself, making 2 entries.
			find (panel, AbstractButton.class, "Add").doClick();
			assertEquals (2, list.size());
			// An open cell editor is cancelled so it cannot later write its own value over the
			// values set below.
			if (table.isEditing()) table.getCellEditor().cancelCellEditing();
			table.setValueAt ("Adderall", 1, 0);
			table.setValueAt ("10 mg", 1, 1);
			assertEquals ("Adderall", list.get (1).getName());
			assertEquals ("10 mg", list.get (1).getDose());

			// Remove acts on the selected row 1, and the list must keep the very object it started
			// with.
			table.setRowSelectionInterval (1, 1);
			find (panel, AbstractButton.class, "Remove").doClick();
			assertEquals (1, list.size());
			assertSame (kept, list.get (0));
			assertEquals (1, table.getRowCount());
		});
	}
}
