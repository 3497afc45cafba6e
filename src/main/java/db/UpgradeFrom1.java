package db;

import org.hibernate.Session;

/** UpgradeFrom1.java: Like UpgradeFrom0, the schema update script brings the tables up. */
public class UpgradeFrom1 extends UpgradeFrom0 {

	@Override
	public int upgrade(Session session, Progress progress) {
		return 2;
	}
}
