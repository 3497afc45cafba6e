package util;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Asks the maker's update server for the newest version of the program and fetches its
 * installer: GET <server>/version answers one line, GET <server>/download the installer. The
 * server is SERVER unless the system property "cpt.server" names another (the stand-in
 * stubs/server/UpdateServer on this machine); MultipartFileUpload posts to the same server.
 */
public class DownloadUpdate {
	static final String SERVER = "https://updates.vendor.example/desktop";
	static final String VERSION = "8.0";
	static Logger logger = Logger.getLogger(DownloadUpdate.class);

	Component parent;
	String availableVersion;

	DownloadUpdate(Component parent, String availableVersion) {
		this.parent = parent;
		this.availableVersion = availableVersion;
	}

	public static String getCurrentVersion() {
		return VERSION;
	}

	static String getServer() {
		return System.getProperty("cpt.server", SERVER);
	}

	static HttpURLConnection connect(String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection)new URL(getServer() + path).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(60000);
		return conn;
	}

	/**
	 * Returns the update on offer, or null when the server's version is not newer than this one.
	 */
	public static DownloadUpdate check(Component parent) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
			connect("/version").getInputStream(), "UTF-8"));
		String version;
		try {
			version = in.readLine();
		} finally {
			in.close();
		}
		if (version == null || !version.trim().matches("\\d+(\\.\\d+)*"))
			throw new IOException("The update server sent no version: " + version);
		version = version.trim();
		logger.info("Update server offers version " + version + ", this is " + VERSION);
		return newer(version, VERSION) ? new DownloadUpdate(parent, version) : null;
	}

	/**
	 * Compares dotted version numbers part by part as numbers, so 8.10 is newer than 8.9.
	 */
	static boolean newer(String available, String current) {
		String[] a = available.split("\\."), c = current.split("\\.");
		for (int i = 0; i < Math.max(a.length, c.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < c.length ? Integer.parseInt(c[i]) : 0;
			if (x != y)
				return x > y;
		}
		return false;
	}

	public String getAvailableVersion() {
		return availableVersion;
	}

	/**
	 * Saves the installer in the user's Downloads folder (the home folder when there is none),
	 * under the name the server gives, and tells the user where it went.
	 */
	public void download() throws IOException {
		HttpURLConnection conn = connect("/download");
		String name = "update-" + availableVersion;
		String disposition = conn.getHeaderField("Content-Disposition");
		if (disposition != null && disposition.matches(".*filename=\"?[^\";/\\\\]+.*"))
			name = disposition.replaceAll(".*filename=\"?([^\";/\\\\]+).*", "$1");
		File folder = new File(System.getProperty("user.home"), "Downloads");
		if (!folder.isDirectory())
			folder = new File(System.getProperty("user.home"));
		File file = new File(folder, name);
		InputStream in = conn.getInputStream();
		try {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
		logger.info("Update " + availableVersion + " saved to " + file);
		JOptionPane.showMessageDialog(parent, "The " + availableVersion
			+ " installer was saved to\n" + file.getAbsolutePath()
			+ "\nClose the program and run it to update.", "Update downloaded",
			JOptionPane.INFORMATION_MESSAGE);
	}
}
