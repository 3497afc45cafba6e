package db;

import data.EventType;
import data.SessionInfo;
import data.SubjectInfo;

import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;

/** UpgradeFrom3.java: Removes two subject columns and widens the comments column. */
public class UpgradeFrom3 implements Upgrader {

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
		// Uses the session's connection, so these changes belong to the caller's upgrade
		// transaction.
		Statement statement = session.connection().createStatement();
		// Each change has its own try, so one failure does not skip the rest.
		try {
			/* Drop the group name. */
			statement.executeUpdate("alter table SUBJECTS drop column GROUPNUM");
		} catch(SQLException e) {
			/* Field probably never existed. */
		}
		try {
			/* Drop middle name. */
			statement.executeUpdate("alter table SUBJECTS drop column MIDDLE_NAME");			
		} catch(SQLException e) {
			/* Field probably didn't exist */
		}
		try {
			/* Crank the comment field up! */
			statement.executeUpdate("alter table TOVATESTS alter column COMMENTS set data type varchar(480)");
		} catch(SQLException e) {
			/* Column could not be altered; keep it as is. */
		}
		statement.close();
		// The next schema version, which is also the index of the upgrader that runs after this
		// one.
		return 4;
	}	
}
