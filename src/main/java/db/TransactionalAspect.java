package db;

import data.EventType;
import data.TestInfo;
import data.TovaEvent;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.swing.ProgressMonitor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Criterion;
import org.hibernate.event.PostDeleteEventListener;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.event.PostUpdateEventListener;

/**
 * TransactionalAspect.java: Runs each outermost {@link Transactional} call on a thread in a
 * Hibernate session and transaction of its own, which nested calls join; commits when it returns,
 * rolls back when it throws. The database is opened on first use: in the folder named by the
 * system property cpt.database (by default .cpt/database in the user's home), created or
 * upgraded by SchemaUpgrader.
 */
@Aspect
public class TransactionalAspect {
	private static final ThreadLocal<Session> current = new ThreadLocal<Session>();
	private static SessionFactory factory;

	@Around("execution(@db.Transactional * *(..))")
	public Object transact(ProceedingJoinPoint join) throws Throwable {
		if (current.get() != null)
			return join.proceed();
		Session session = getFactory().openSession();
		current.set(session);
		try {
			Transaction transaction = session.beginTransaction();
			try {
				Object result = join.proceed();
				transaction.commit();
				return result;
			} catch (Throwable t) {
				if (transaction.isActive())
					transaction.rollback();
				throw t;
			}
		} finally {
			current.remove();
			session.close();
		}
	}

	/** The session of the transaction running on this thread. */
	public static Session getCurrentSession() {
		return current.get();
	}

	@Transactional
	public static <T> List<T> query(Class<T> entity) {
		return getCurrentSession().createCriteria(entity).list();
	}

	@Transactional
	public static <T> List<T> query(Class<T> entity, Criterion criterion) {
		return getCurrentSession().createCriteria(entity).add(criterion).list();
	}

	static synchronized SessionFactory getFactory() throws SQLException {
		if (factory != null)
			return factory;
		File folder = new File(System.getProperty("cpt.database",
				System.getProperty("user.home") + File.separator + ".cpt" + File.separator + "database"));
		// Derby creates a database only in a folder that is not there yet: an empty one goes first.
		if (folder.isDirectory())
			folder.delete();
		boolean exists = folder.exists();
		folder.getParentFile().mkdirs();
		Properties props = new Properties();
		props.setProperty("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver");
		props.setProperty("hibernate.connection.url", "jdbc:derby:" + folder.getAbsolutePath());
		props.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect");
		MonitorProgress progress = new MonitorProgress();
		Configuration conf;
		try {
			conf = SchemaUpgrader.checkVersion(progress, props, exists);
		} finally {
			progress.close();
		}
		SubjectTestModel model = SubjectTestModel.getInstance();
		conf.getEventListeners().setPostCommitInsertEventListeners(new PostInsertEventListener[] { model });
		conf.getEventListeners().setPostCommitUpdateEventListeners(new PostUpdateEventListener[] { model });
		conf.getEventListeners().setPostCommitDeleteEventListeners(new PostDeleteEventListener[] { model });
		factory = conf.buildSessionFactory();
		if (!exists) {
			Session session = factory.openSession();
			Transaction transaction = session.beginTransaction();
			for (TovaEvent event : TovaEvent.values())
				session.save(new EventType(event.getCode(), event.getDescription()));
			transaction.commit();
			session.close();
		}
		TestInfo.loadEventTypes();
		return factory;
	}

	/** Shows the phases of an upgrade in a progress monitor. */
	private static class MonitorProgress implements Progress {
		private ProgressMonitor monitor;
		private int step;

		public void startPhase(String phase, int steps) {
			close();
			monitor = new ProgressMonitor(null, phase, "", 0, steps);
			monitor.setMillisToDecideToPopup(0);
			monitor.setMillisToPopup(0);
			step = 0;
		}

		public void setNote(String note) {
			monitor.setNote(note);
			monitor.setProgress(++step);
		}

		void close() {
			if (monitor != null)
				monitor.close();
		}
	}
}
