package ui;

import java.awt.Component;

/** A table model whose rows open to show a component of their own. */
public interface HierarchicalTableModel {
	/** A component showing the details of the row, placed beneath it when the row opens. */
	Component getChild(int row);
}
