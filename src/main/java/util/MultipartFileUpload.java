/*
 * Builds a multipart body by hand on a streaming POST and returns the reply body as text. Upload
 * writes each part by calling part() for the boundary and headers, then writing the content and a
 * CRLF itself. A closing boundary ends the body. An IOException at any step is logged and reaches
 * the caller as returned text, not as an exception.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * Sends a support request to the maker's server (DownloadUpdate's, path /support) as one
 * multipart/form-data POST: each text a part "text<i>", each file a part "file<i>" under its name.
 */
public class MultipartFileUpload {
	static Logger logger = Logger.getLogger(MultipartFileUpload.class);

	/**
	 * Returns the server's answer, or a text telling why the request could not be sent.
	 */
	public String Upload(String[] texts, File[] files) {
		// The boundary differs per call: the nanosecond clock in hex, so a clock reading of 26
		// gives ----boundary1a.
		String boundary = "----boundary" + Long.toHexString(System.nanoTime());
		try {
			HttpURLConnection conn = DownloadUpdate.connect("/support");
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// A chunk length of 0 takes the default size, so the body streams out as it is written
			// without holding whole files in memory or needing a Content-Length first.
			conn.setChunkedStreamingMode(0);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			try {
				for (int i = 0; i < texts.length; i++) {
					part(out, boundary, "name=\"text" + i + "\"", "text/plain; charset=UTF-8");
					out.write(texts[i].getBytes(StandardCharsets.UTF_8));
					out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				}
				for (int i = 0; i < files.length; i++) {
					part(out, boundary, "name=\"file" + i + "\"; filename=\""
						+ files[i].getName().replace("\"", "") + "\"", "application/octet-stream");
					Files.copy(files[i].toPath(), out);
					out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				}
				// The closing delimiter is the boundary with two trailing hyphens.
				out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
			} finally {
				out.close();
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			// getInputStream also receives the response, and an error status makes it throw an
			// IOException that the catch turns into text.
			InputStream in = conn.getInputStream();
			try {
				in.transferTo(answer);
			} finally {
				in.close();
			}
			logger.info("Support request sent, " + texts.length + " texts and " + files.length + " files");
			return answer.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.error("Support request failed", e);
			return "The support request could not be sent: " + e;
		}
	}

	private static void part(OutputStream out, String boundary, String disposition, String type)
		throws IOException {
		// A part's header block ends in a blank line, and its content is written straight after by
		// the caller.
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; " + disposition
			+ "\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
	}
}
