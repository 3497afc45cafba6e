/*
 * Relays Hibernate's insert, update and delete events for subjects and sessions to registered
 * listeners on the Swing event thread. TransactionalAspect registers the single instance as the
 * post-commit listener, so only committed changes arrive here.
 */
package db;

import data.SessionInfo;
import data.SubjectInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostDeleteEventListener;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.event.PostUpdateEvent;
import org.hibernate.event.PostUpdateEventListener;

/**
 * SubjectTestModel.java: Tells its listeners, on the event thread, of subjects and sessions that
 * a committed transaction saved, changed or deleted. It hears of them as Hibernate's post-commit
 * listener.
 */
public class SubjectTestModel implements PostInsertEventListener, PostUpdateEventListener,
		PostDeleteEventListener {
	private static final SubjectTestModel instance = new SubjectTestModel();

	/**
	 * Copy-on-write lets addListener run on any thread while the event thread loops over the list.
	 */
	private final List<SubjectTestListener> listeners = new CopyOnWriteArrayList<SubjectTestListener>();

	public static SubjectTestModel getInstance() {
		return instance;
	}

	public void addListener(SubjectTestListener listener) {
		listeners.add(listener);
	}

	public void onPostInsert(PostInsertEvent event) {
		changed(event.getEntity(), null);
	}

	public void onPostUpdate(PostUpdateEvent event) {
		Object oldSubject = null;
		// For a session update, the persister's property names locate "subject" in the old-state
		// array, so a session moved from subject A to B yields A; without old state it stays null.
		if (event.getEntity() instanceof SessionInfo && event.getOldState() != null) {
			String[] names = event.getPersister().getPropertyNames();
			for (int i = 0; i < names.length; i++)
				if (names[i].equals("subject"))
					oldSubject = event.getOldState()[i];
		}
		changed(event.getEntity(), (SubjectInfo) oldSubject);
	}

	public void onPostDelete(PostDeleteEvent event) {
		changed(event.getEntity(), null);
	}

	/** A session moved from another subject tells that subject's listeners too. */
	private void changed(final Object entity, final SubjectInfo oldSubject) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (SubjectTestListener listener : listeners) {
					if (entity instanceof SubjectInfo)
						listener.fireSubjectsChanged();
					else if (entity instanceof SessionInfo) {
						listener.fireTestsChanged(((SessionInfo) entity).getSubject());
						// The new subject is always told; the old one only when it differs, so an
						// unchanged subject hears once.
						if (oldSubject != null && !oldSubject.equals(((SessionInfo) entity).getSubject()))
							listener.fireTestsChanged(oldSubject);
					}
				}
			}
		});
	}
}
