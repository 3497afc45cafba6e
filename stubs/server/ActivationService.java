package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in: the local activation service that prepares the machine to boot into the test
 * environment (util.ServiceConnect talks to it on the TOPASPort preference, default 8181), on
 * the loopback address only. One command line in, one line out:
 * PREPARED -> TRUE or FALSE; PREPARE -> DONE (the machine is now prepared); CLEANUP -> DONE (no
 * longer prepared); REBOOT -> DONE, as the service answers once it has prepared the machine and
 * scheduled the restart: the stand-in restarts nothing, it only marks the machine prepared;
 * PREBOOT (restart into the test environment now, to test it) -> an ERROR, for this machine has
 * no test environment to start (the program exits only on DONE); GETLOG<path> -> writes the
 * commands it received to that file, DONE; anything else -> ERROR - unknown command.
 *
 * java server.ActivationService [port (8181)]
 */
public class ActivationService implements Runnable {
	final ServerSocket socket;
	final List<String> log = new ArrayList<String>();
	boolean prepared;

	public ActivationService(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void close() throws IOException {
		socket.close();
	}

	/** Answers connections, one after the other, until closed. */
	public void run() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(
					client.getInputStream(), StandardCharsets.UTF_8));
				String command = in.readLine();
				if (command != null)
					new PrintWriter(client.getOutputStream(), true).println(answer(command));
			} catch (IOException e) {
				if (!socket.isClosed())
					System.err.println("Activation service stand-in: " + e);
			}
		}
	}

	synchronized String answer(String command) {
		log.add(new Date() + " received '" + command + "'");
		if (command.equals("PREPARED"))
			return prepared ? "TRUE" : "FALSE";
		if (command.equals("PREPARE") || command.equals("REBOOT")) {
			prepared = true;
			return "DONE";
		}
		if (command.equals("CLEANUP")) {
			prepared = false;
			return "DONE";
		}
		if (command.equals("PREBOOT"))
			return "ERROR - no test boot environment is installed on this machine";
		if (command.startsWith("GETLOG")) {
			try {
				Files.write(Paths.get(command.substring(6)), log, StandardCharsets.UTF_8);
				return "DONE";
			} catch (Exception e) {
				return "ERROR - could not write the log: " + e.getMessage();
			}
		}
		return "ERROR - unknown command";
	}

	public static void main(String[] args) throws IOException {
		ActivationService service = new ActivationService(args.length > 0 ? Integer.parseInt(args[0]) : 8181);
		System.out.println("Activation service stand-in on localhost:" + service.getPort());
		service.run();
	}
}
