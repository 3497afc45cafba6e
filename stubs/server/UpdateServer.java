package server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in: the maker's update and support server, on the loopback address only. Point the
 * program at it with -Dcpt.server=http://localhost:<port>.
 * GET /version answers the version it was given; GET /download serves the installer file it was
 * given (or a short text naming the version when none); POST /support stores each request body
 * as support-<k>.txt in its folder and answers "Received N bytes, request #k".
 *
 * java server.UpdateServer [port (8090) [version (8.1) [installer file [folder]]]]
 */
public class UpdateServer {
	final HttpServer http;
	int requests;

	public UpdateServer(int port, String version, File installer, File folder) throws IOException {
		folder.mkdirs();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/version", e -> answer(e, (version + "\n").getBytes(StandardCharsets.UTF_8)));
		http.createContext("/download", e -> {
			String name = installer != null ? installer.getName() : "installer-" + version + ".txt";
			e.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
			answer(e, installer != null ? Files.readAllBytes(installer.toPath())
				: ("Installer stand-in for version " + version + "\n").getBytes(StandardCharsets.UTF_8));
		});
		http.createContext("/support", e -> {
			byte[] body;
			try (InputStream in = e.getRequestBody()) {
				body = in.readAllBytes();
			}
			int k;
			synchronized (this) {
				k = ++requests;
			}
			Files.write(new File(folder, "support-" + k + ".txt").toPath(), body);
			answer(e, ("Received " + body.length + " bytes, request #" + k).getBytes(StandardCharsets.UTF_8));
		});
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	static void answer(HttpExchange e, byte[] body) throws IOException {
		e.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		String version = args.length > 1 ? args[1] : "8.1";
		File installer = args.length > 2 ? new File(args[2]) : null;
		if (installer != null && !installer.isFile())
			throw new IOException("No installer file " + installer);
		File folder = args.length > 3 ? new File(args[3])
			: new File(System.getProperty("java.io.tmpdir"), "cpt-support");
		UpdateServer server = new UpdateServer(port, version, installer, folder);
		System.out.println("Update/support server stand-in offering version " + version
			+ ", support requests in " + folder.getAbsolutePath());
		System.out.println("Start the program with -Dcpt.server=http://localhost:" + server.getPort());
	}
}
