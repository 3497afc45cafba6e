/*
 * Sends a support request with logs and checks what the server stores. An UpdateServer on a free
 * port keeps requests in a temporary folder. A plain ServerSocket acts as the activation service
 * and answers one GETLOG command by writing a log line to the path it asks for. cpt.server,
 * java.io.tmpdir and the TOPASPort preference are pointed at these before the click and restored
 * in finally. Because the click must return while the service is still unanswered, the logs are
 * shown to be gathered off the event thread.
 */
package ui;

import static org.junit.Assert.assertTrue;

import data.Prefs;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import server.UpdateServer;

/** A support request sent with its logs, against the support server stand-in. */
public class TechSupportFrameTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The title of the frame that shows the server's reply.
	 */
	private static final String ANSWER = "Tech Support server response";

	private static boolean answerShown() throws Exception {
		boolean[] shown = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			// A match in any window sets the flag, because of the |=.
			for (Window w : Window.getWindows())
				shown[0] |= w.isShowing() && w instanceof JFrame && ANSWER.equals(((JFrame) w).getTitle());
		});
		return shown[0];
	}

	@Test(timeout = 60000)
	public void sendGathersEveryLogOffTheEventThread() throws Exception {
		File requests = tmp.newFolder();
		// Port 0 lets the server pick a free port. The requests it receives are stored as files in
		// the new folder.
		UpdateServer server = new UpdateServer(0, "8.0", null, requests);
		// The activation service answers only when this test does.
		ServerSocket service = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String tmpdir = System.getProperty("java.io.tmpdir");
		// The old port is saved so the finally block can restore it.
		int port = Prefs.getPrefs().getTOPASPort();
		try {
			System.setProperty("cpt.server", "http://localhost:" + server.getPort());
			// No install log there.
			System.setProperty("java.io.tmpdir", tmp.newFolder().getPath());
			Prefs.getPrefs().setTOPASPort(service.getLocalPort());
			// A FutureTask lets the test thread wait until the click has finished on the event
			// thread.
			FutureTask<Object> send = new FutureTask<Object>(() -> {
				TechSupportFrame frame = new TechSupportFrame();
				frame.sendLogs.setSelected(true);
				((JButton) SubjectsFrameTest.find(frame, c -> c instanceof JButton && "Send".equals(((JButton) c).getText()))).doClick();
			}, null);
			SwingUtilities.invokeLater(send);
			// The click is over while the service log is still awaited.
			send.get(10, TimeUnit.SECONDS);
			try (Socket s = service.accept()) {
				// The command is GETLOG followed directly by a file path, so stripping the prefix
				// leaves the path.
				String command = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				Files.write(Paths.get(command.substring("GETLOG".length())), "service log line".getBytes());
				// DONE tells the sender that the log has been written.
				s.getOutputStream().write("DONE\n".getBytes());
			}
			// The server's answer is shown once the request is stored.
			while (!answerShown())
				Thread.sleep(100);
			// Only one request is sent, so the first stored file holds it.
			String body = new String(Files.readAllBytes(requests.listFiles()[0].toPath()), StandardCharsets.UTF_8);
			// Because tmpdir now points at an empty folder, the body must report that the install
			// log could not be included.
			assertTrue(body, body.contains("Serial number: ") && body.contains("service log line")
					&& body.contains("Unable to include Install log file:"));
		} finally {
			service.close();
			server.stop();
			System.clearProperty("cpt.server");
			System.setProperty("java.io.tmpdir", tmpdir);
			Prefs.getPrefs().setTOPASPort(port);
			// Both frames are disposed so later tests don't find them among Window.getWindows().
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof TechSupportFrame || w instanceof JFrame && ANSWER.equals(((JFrame) w).getTitle()))
						w.dispose();
			});
		}
	}
}
