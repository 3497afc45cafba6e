/*
 * Sets PERSONAL to 0 on every row of both field-definition tables through one JDBC statement on
 * the session's connection, then returns 5.
 */
package db;

import data.EventType;
import data.SessionInfo;
import data.SubjectInfo;

import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;

/** UpgradeFrom4: Marks all field definitions as non-personal. */
public class UpgradeFrom4 implements Upgrader {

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
		Statement statement = session.connection().createStatement();
		// Closing in finally frees the statement even when an update fails; unlike skipped
		// columns, such a failure propagates to the caller.
		try {
			statement.executeUpdate("update FIELDDEFS set PERSONAL = 0");
			statement.executeUpdate("update SESSIONFIELDDEFS set PERSONAL = 0");
		} finally {
			statement.close();
		}
		return 5;
	}
}
