package ui;

import db.Rows;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ListSelectionModel;

/**
 * An action on the rows selected in a table. Selection and rows may be null (for an action that
 * finds its object elsewhere); then there are no selections.
 */
@SuppressWarnings("serial")
public abstract class SelectionAction<E> extends AbstractAction {
	private final ListSelectionModel selection;
	private final Rows<E> rows;

	public SelectionAction(String name, ListSelectionModel selection, Rows<E> rows) {
		super(name);
		this.selection = selection;
		this.rows = rows;
	}

	/** The rows of the selected indices, in index order. */
	public List<E> getSelections() {
		List<E> selections = new ArrayList<E>();
		if (selection == null || rows == null || selection.isSelectionEmpty())
			return selections;
		for (int i = selection.getMinSelectionIndex(); i <= selection.getMaxSelectionIndex(); i++)
			if (selection.isSelectedIndex(i))
				selections.add(rows.getRow(i));
		return selections;
	}
}
