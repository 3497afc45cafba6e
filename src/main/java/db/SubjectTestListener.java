package db;

import data.SubjectInfo;

/** SubjectTestListener.java: Hears of stored subjects and sessions that changed. */
public interface SubjectTestListener {
	void fireSubjectsChanged();

	/** A session of the subject was saved, changed or deleted. */
	void fireTestsChanged(SubjectInfo subject);
}
