package db;

import org.hibernate.Session;

/** UpgradeFrom2.java: Like UpgradeFrom0, the schema update script brings the tables up. */
public class UpgradeFrom2 extends UpgradeFrom0 {

	@Override
	public int upgrade(Session session, Progress progress) {
		return 3;
	}
}
