package db;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;

/** HibernateQueryTableModel.java: A table model backed by a Hibernate query. */
public abstract class HibernateQueryTableModel<E> extends AbstractTableModel
		implements Rows<E> , SortableTableModel, QueryResultHandler {
	/** Background thread that runs the queries for this table. */
	protected final QueryThread queries;

	/** Column names. */
	private final String[] columns;

	/** Current sort criterion. */
	private String sortProperty;
	private boolean reverse;

	private final Class<E> entity;

	private final List<E> cache = new ArrayList<E>();
	private Criterion criterion;

	/**
	 * Subclasses must call this constructor from theirs to specify the column
	 * names.
	 *
	 * @param entity The class of the objects stored in this table
	 * @param update An updater to do updates in the background
	 * @param columns Column names for the table
	 */
	protected HibernateQueryTableModel(Class<E> entity, QueryThread update,
			String... columns) {
		this.entity = entity;
		this.queries = update;
		this.columns = columns;
	}

	/**
	 * Updates the criterion and updates the table contents.
	 *
	 * @param criterion Criterion to filter the rows by
	 */
	protected void setCriterion(Criterion criterion) {
		this.criterion = criterion;
		updateList();
	}

	/* sort() is required to implement the SortableTableModel interface. */
	public void sort(int column) {
		// An out-of-range column clears the sort without running a new query.
		if (column < 0 || column >= columns.length) {
			sortProperty = null;
			return;
		}
		String property = columns[column];
		// Sorting the same column again reverses the direction; a new column always starts
		// ascending.
		if (property.equals(sortProperty)) {
			reverse = !reverse;
		} else {
			reverse = false;
		}

		// Column names are used as property names for ordering, so they must match properties of
		// the entity.
		sortProperty = property;
		updateList();
	}

	/** Updates the contents from the database. */
	protected void updateList() {
		// The query runs on the background thread instead of this one.
		queries.queue(this);
	}

	/* getColumnCount() is required to implement TableModel. */
	public int getColumnCount() {
		return columns.length;
	}

	/* Sets up a query using the current criterion and sort order. */
	public ScrollableResults setup(Session s) {
		Criteria criteria = s.createCriteria(entity);
		if (criterion != null) {
			criteria.add(criterion);
		}
		if (sortProperty != null) {
			if (reverse) {
				criteria.addOrder(Order.desc(sortProperty));
			} else {
				criteria.addOrder(Order.asc(sortProperty));
			}
		}
		return criteria.scroll(ScrollMode.FORWARD_ONLY);
	}

	/** Clears the current list. */
	public void clear() {
		cache.clear();
		fireTableDataChanged();
	}

	/** Adds a row to the end of the table. */
	public void add(Object[] row) {
		// Only the first element of each row is kept. It must be an instance of the entity class,
		// or the cast throws.
		cache.add(entity.cast(row[0]));
		int lastRow = cache.size() - 1;
		fireTableRowsInserted(lastRow, lastRow);
	}

	public E getRow(final int row) {
		return cache.get(row);
	}

	public int getRowCount() {
		return cache.size();
	}
}
