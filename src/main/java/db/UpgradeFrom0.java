package db;

import org.hibernate.Session;

/**
 * UpgradeFrom0.java: Brings the tables up with the current mapping, as UpgradeFrom3 does; no data
 * moves.
 */
public class UpgradeFrom0 extends UpgradeFrom3 {

	@Override
	public int upgrade(Session session, Progress progress) {
		return 1;
	}
}
