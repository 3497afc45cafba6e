package db;

/** Rows.java: Rows of objects, by index. */
public interface Rows<E> {
	E getRow(int row);
}
