package db;

import data.EventType;
import data.SessionInfo;
import data.SubjectInfo;

import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;

/** UpgradeFrom0.java: The schema update script brings the tables up; no data moves. */
public class UpgradeFrom0 implements Upgrader {

	@Override
	public Configuration getMigrationConfiguration() {
		return new Configuration()
				.addClass(SessionInfo.class)
				.addClass(SubjectInfo.class)
				.addClass(EventType.class);
	}

	@Override
	public int getMigrationStepCount(Statement st) throws SQLException {
		return 1;
	}

	@Override
	public int upgrade(Session session, Progress progress) throws SQLException {
		return 1;
	}
}
