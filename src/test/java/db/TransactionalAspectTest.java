/*
 * Tests for @Transactional methods and TransactionalAspect: a nested transactional call shares the
 * outer call's session, and an exception thrown inside one undoes its save. They also check that a
 * cleared factory pointed at an existing empty folder builds a working database. The schema test
 * checks that SchemaUpgrader raises an older schema to version 5 and refuses a newer one. The
 * static block picks one database folder for the run, and the factory test swaps the private
 * factory and cpt.database, then restores both in finally so later tests keep that database.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import data.SubjectInfo;
import data.TestInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.junit.Test;

public class TransactionalAspectTest {
	static {
		// The folder is set only when none was given, so a caller's choice wins; the nanoTime
		// suffix keeps separate runs from sharing a folder under the temp directory.
		if (System.getProperty("cpt.database") == null)
			System.setProperty("cpt.database", new File(System.getProperty("java.io.tmpdir"),
					"cpt-test-" + System.nanoTime()).getPath());
	}

	@Transactional
	private static Session outer() {
		Session session = TransactionalAspect.getCurrentSession();
		assertSame(session, inner());
		return session;
	}

	@Transactional
	private static Session inner() {
		return TransactionalAspect.getCurrentSession();
	}

	/**
	 * The save happens inside the transaction and the exception then leaves it, so the caller sees
	 * the exception and the save must not survive.
	 */
	@Transactional
	private static void saveThenFail(SubjectInfo subject) {
		TransactionalAspect.getCurrentSession().save(subject);
		throw new IllegalStateException("failed");
	}

	@Test
	public void nestedCallJoinsTheOuterTransactionAndAFailureRollsBack() {
		assertNotNull(outer());
		SubjectInfo subject = new SubjectInfo();
		// The nanoTime suffix makes the name unique, so an empty query result below can only come
		// from the rollback.
		subject.setLastName("Rollback" + System.nanoTime());
		subject.setSubject(1);
		try {
			saveThenFail(subject);
			// Reached only if saveThenFail returned normally, which would mean the exception was
			// swallowed.
			fail();
		} catch (IllegalStateException expected) {
		}
		// Runs after the failed transaction has ended; no subject with that last name means the
		// save was rolled back.
		assertTrue(TransactionalAspect.query(SubjectInfo.class,
				Restrictions.eq("lastName", subject.getLastName())).isEmpty());
	}

	@Transactional
	private static void save(SubjectInfo subject) {
		TransactionalAspect.getCurrentSession().save(subject);
	}

	@Test
	public void startOnAnExistingEmptyFolderGivesANewDatabase() throws Exception {
		// The private static factory is read by reflection so it can be cleared for this test and
		// put back afterwards.
		Field factory = TransactionalAspect.class.getDeclaredField("factory");
		factory.setAccessible(true);
		Object shared = factory.get(null);
		String folder = System.getProperty("cpt.database");
		System.setProperty("cpt.database", Files.createTempDirectory("cpt").toString());
		// With factory null, the next transactional call has to build a new factory for the new,
		// existing but empty folder.
		factory.set(null, null);
		try {
			SubjectInfo subject = new SubjectInfo();
			subject.setSubject(1);
			save(subject);
			// Exactly one subject shows the new database started empty and accepted the save.
			assertEquals(1, TransactionalAspect.query(SubjectInfo.class).size());
		} finally {
			// The other tests go on with the database they had.
			System.setProperty("cpt.database", folder);
			factory.set(null, shared);
			if (shared != null)
				TestInfo.loadEventTypes();
		}
	}

	/**
	 * Hibernate settings for an embedded Derby database in the given folder; the same URL is
	 * opened directly with DriverManager below to alter the schema by hand.
	 */
	private static Properties props(File folder) {
		Properties props = new Properties();
		props.setProperty("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver");
		props.setProperty("hibernate.connection.url", "jdbc:derby:" + folder.getPath());
		props.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyDialect");
		return props;
	}

	/**
	 * Ignores every phase and note, so checkVersion can run without any display.
	 */
	private static final Progress quiet = new Progress() {
		public void startPhase(String phase, int steps) {
		}

		public void setNote(String note) {
		}
	};

	@Test
	public void olderSchemaIsUpgradedAndNewerRefused() throws Exception {
		// The "db" child does not exist yet; only its parent temp directory does.
		File folder = new File(Files.createTempDirectory("schema").toFile(), "db");
		Properties props = props(folder);
		// This first call lays down a schema, since the statements below alter SUBJECTS, FIELDDEFS
		// and tovaschema.
		SchemaUpgrader.checkVersion(quiet, props, false);
		String url = props.getProperty("hibernate.connection.url");
		Connection c = DriverManager.getConnection(url);
		Statement s = c.createStatement();
		// Turns the schema into an older one: an extra GROUPNUM column, no PERSONAL column, one
		// field definition row, and version 3.
		s.executeUpdate("alter table SUBJECTS add column GROUPNUM integer");
		s.executeUpdate("alter table FIELDDEFS drop column PERSONAL");
		s.executeUpdate("insert into FIELDDEFS (NAME) values ('Weight')");
		s.executeUpdate("update tovaschema set version = 3");
		c.close();

		// After the upgrade the version must read 5, PERSONAL must be back and read false for the
		// Weight row added while it was missing, and GROUPNUM must be gone.
		SchemaUpgrader.checkVersion(quiet, props, true);
		c = DriverManager.getConnection(url);
		s = c.createStatement();
		java.sql.ResultSet r = s.executeQuery("select version from tovaschema");
		r.next();
		assertEquals(5, r.getInt(1));
		r = s.executeQuery("select PERSONAL from FIELDDEFS");
		r.next();
		assertEquals(false, r.getBoolean(1));
		assertTrue(!c.getMetaData().getColumns(null, null, "SUBJECTS", "GROUPNUM").next());
		// Version 6 is above the 5 the upgrade reaches, so the next checkVersion must throw
		// SQLException.
		s.executeUpdate("update tovaschema set version = 6");
		c.close();
		try {
			SchemaUpgrader.checkVersion(quiet, props, true);
			fail();
		} catch (SQLException expected) {
		}
	}
}
