package util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Keeps a second copy of the program from running: the first copy holds a lock on a file in the
 * user's home folder until it ends; a copy that cannot take the lock tells the user and exits.
 */
public class ApplicationSingleton {
	static Logger logger = Logger.getLogger(ApplicationSingleton.class);

	/** Held while the program runs; the lock goes when the process ends. */
	private FileLock lock;

	public ApplicationSingleton() {
		File file = new File(System.getProperty("user.home"), ".cpt/running.lock");
		file.getParentFile().mkdirs();
		try {
			lock = new RandomAccessFile(file, "rw").getChannel().tryLock();
		} catch (OverlappingFileLockException e) {
			lock = null;
		} catch (IOException e) {
			// A lock that cannot be tried at all (read-only home) does not stop the program.
			logger.warn("Cannot lock " + file, e);
			return;
		}
		if (lock == null) {
			logger.info("Another copy is running; exiting.");
			JOptionPane.showMessageDialog(null, "The program is already running.",
					"Already running", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}
}
