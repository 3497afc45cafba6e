package db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

/**
 * QueryThread.java: Runs the queries of table models in the background, each in a session of its
 * own, and hands the rows to them on the event thread. A handler queued again before its query
 * ran is run once.
 */
public class QueryThread extends Thread {
	static Logger logger = Logger.getLogger(QueryThread.class);

	private final LinkedHashSet<QueryResultHandler> queue = new LinkedHashSet<QueryResultHandler>();

	public QueryThread() {
		super("Query thread");
		setDaemon(true);
	}

	public synchronized void queue(QueryResultHandler handler) {
		queue.add(handler);
		notifyAll();
	}

	private synchronized QueryResultHandler take() throws InterruptedException {
		while (queue.isEmpty())
			wait();
		Iterator<QueryResultHandler> it = queue.iterator();
		QueryResultHandler handler = it.next();
		it.remove();
		return handler;
	}

	@Override
	public void run() {
		try {
			while (true) {
				final QueryResultHandler handler = take();
				final List<Object[]> rows = new ArrayList<Object[]>();
				try {
					Session session = TransactionalAspect.getFactory().openSession();
					try {
						ScrollableResults results = handler.setup(session);
						while (results.next())
							rows.add(results.get());
						results.close();
					} finally {
						session.close();
					}
				} catch (Exception e) {
					logger.error("Query failed", e);
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						handler.clear();
						for (Object[] row : rows)
							handler.add(row);
					}
				});
			}
		} catch (InterruptedException e) {
			/* stopped */
		}
	}
}
