package db;

import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;

/** Upgrader.java: One step of the schema upgrade, from the version of its index. */
public interface Upgrader {
	/** The mapping the schema is brought up to before the upgrade runs. */
	Configuration getMigrationConfiguration();

	/** How many progress steps the upgrade takes. */
	int getMigrationStepCount(Statement st) throws SQLException;

	/** Migrates the data and returns the schema version reached. */
	int upgrade(Session session, Progress progress) throws SQLException;
}
