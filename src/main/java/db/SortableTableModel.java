package db;

/** SortableTableModel.java: A table model that sorts by a column on request. */
public interface SortableTableModel {
	/** Sorts by the column; the same column again reverses the order. */
	void sort(int column);
}
