/*
 * Runs ActivationService on a free port in its own thread and points the TOPASPort preference at
 * it, so a ServiceConnect reaches it. A sequence of commands checks the PREPARED state as PREPARE
 * and CLEANUP change it, an error reply, and GETLOG writing the log to a given path. It then
 * closes the service and checks the error text when nothing listens. The old port is restored in
 * finally.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import data.Prefs;
import server.ActivationService;

/**
 * The activation command round trip through the TOPASPort preference, and the error text when
 * no service listens.
 */
public class ServiceConnectTest {

	@Test
	public void commandRoundTrip() throws Exception {
		ActivationService service = new ActivationService(0);
		Thread thread = new Thread(service);
		thread.start();
		// The old port is kept so the shared preference can be restored.
		int oldPort = Prefs.getPrefs().getTOPASPort();
		try {
			Prefs.getPrefs().setTOPASPort(service.getPort());
			ServiceConnect sc = new ServiceConnect();
			assertEquals("FALSE", sc.SendCommand("PREPARED"));
			assertEquals("DONE", sc.SendCommand("PREPARE"));
			assertEquals("TRUE", sc.SendCommand("PREPARED"));
			assertEquals("DONE", sc.SendCommand("CLEANUP"));
			assertEquals("FALSE", sc.SendCommand("PREPARED"));
			// PREBOOT is answered with an ERROR reply, not a result.
			assertTrue(sc.SendCommand("PREBOOT").startsWith("ERROR"));
			File log = File.createTempFile("PTESvc", ".log");
			log.deleteOnExit();
			// The target path follows GETLOG directly. The log written there must mention the
			// PREPARE command sent earlier.
			assertEquals("DONE", sc.SendCommand("GETLOG" + log.getAbsolutePath()));
			assertTrue(new String(Files.readAllBytes(log.toPath())).contains("'PREPARE'"));
			// Joining after close ensures nothing listens on the port before the next command.
			service.close();
			thread.join();
			String answer = sc.SendCommand("PREPARED");
			assertTrue(answer, answer.startsWith("ERROR - Couldn't get I/O"));
		} finally {
			// Closing again covers the case where an assertion failed before the first close.
			service.close();
			Prefs.getPrefs().setTOPASPort(oldPort);
		}
	}
}
