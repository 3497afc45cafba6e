package db;

import org.hibernate.ScrollableResults;
import org.hibernate.Session;

/** QueryResultHandler.java: Sets up a query for the QueryThread and takes its rows. */
public interface QueryResultHandler {
	/** Runs on the query thread: sets up the query in the given session. */
	ScrollableResults setup(Session session);

	/** Runs on the event thread before the new rows come. */
	void clear();

	/** Runs on the event thread once per row. */
	void add(Object[] row);
}
