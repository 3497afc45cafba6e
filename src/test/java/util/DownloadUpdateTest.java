/*
 * Tests the update check and the support upload against a local UpdateServer. serve() starts it on
 * a free port with a given version and a new requests folder, and points cpt.server at it. stop()
 * runs after each test, stopping any server and clearing the property. Uploads are checked by
 * reading the request files the server stores.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import server.UpdateServer;

/**
 * The update check and the support upload against the update/support server stand-in.
 */
public class DownloadUpdateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	UpdateServer server;
	File requests;

	void serve(String version) throws Exception {
		// Port 0 picks a free port. The requests field is set to the new folder, where the server
		// stores each upload.
		server = new UpdateServer(0, version, null, requests = tmp.newFolder());
		System.setProperty("cpt.server", "http://localhost:" + server.getPort());
	}

	@After
	public void stop() {
		if (server != null)
			server.stop();
		System.clearProperty("cpt.server");
	}

	@Test
	public void newerVersionIsOffered() throws Exception {
		serve("8.10");
		// A newer server version makes check return an update naming that version.
		DownloadUpdate update = DownloadUpdate.check(null);
		assertEquals("8.10", update.getAvailableVersion());
	}

	@Test
	public void sameOrOlderVersionIsNoUpdate() throws Exception {
		// When the server offers the running version, check returns null.
		serve(DownloadUpdate.getCurrentVersion());
		assertNull(DownloadUpdate.check(null));
		// Parts are compared as numbers, so 8.10 is newer than 8.9 because 10 > 9.
		assertTrue(DownloadUpdate.newer("8.10", "8.9"));
		assertTrue(!DownloadUpdate.newer("7.9", "8.0"));
	}

	@Test
	public void uploadReachesServer() throws Exception {
		serve("8.0");
		File log = tmp.newFile("app.log");
		// The é checks that the file's UTF-8 text reaches the server unchanged.
		Files.write(log.toPath(), "log line \u00e9\n".getBytes(StandardCharsets.UTF_8));
		String answer = new MultipartFileUpload().Upload(new String[] { "Problem=it hangs" },
			new File[] { log });
		// The first request to a new server is answered as request #1.
		assertTrue(answer, answer.startsWith("Received ") && answer.endsWith("request #1"));
		File[] stored = requests.listFiles();
		String body = new String(Files.readAllBytes(stored[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(body, body.contains("Problem=it hangs") && body.contains("log line \u00e9\n")
			&& body.contains("filename=\"app.log\""));
	}

	@Test
	public void uploadWithoutServerGivesErrorText() throws Exception {
		serve("8.0");
		// Nothing listens once the server is stopped. Upload must then return error text instead
		// of throwing.
		server.stop();
		String answer = new MultipartFileUpload().Upload(new String[] { "x" }, new File[0]);
		assertTrue(answer, answer.startsWith("The support request could not be sent"));
	}
}
