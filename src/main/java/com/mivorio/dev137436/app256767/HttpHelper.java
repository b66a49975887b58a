package com.mivorio.dev137436.app256767;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Opens HTTP connections and downloads their content into files.
 */
public final class HttpHelper {
	/**
	 * Appended to a file's path while its download runs; the file takes its own name only when
	 * complete.
	 */
	static final String TEMP_SUFFIX = ".part";

	/**
	 * Told of every block a download writes. Returning true from onProgress cancels the download.
	 */
	public interface ProgressListener {
		boolean onProgress(long bytesProgress);
		void addBytes(long bytes);
	}

	private HttpHelper() {
	}

	/**
	 * An unconnected connection to spec with the Accept and User-Agent headers (each left out when
	 * null) and the timeouts in milliseconds.
	 */
	public static HttpURLConnection openConnection(String spec, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		URLConnection connection = new URL(spec).openConnection();
		if (!(connection instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP URL: " + spec);
		}
		HttpURLConnection conn = (HttpURLConnection) connection;
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		if (accept != null) {
			conn.setRequestProperty("Accept", accept);
		}
		if (userAgent != null) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		return conn;
	}

	/**
	 * Whether the response's content type, without its parameters, is one of contentTypes.
	 */
	public static boolean hasContentType(HttpURLConnection conn, Collection<String> contentTypes) {
		String type = conn.getContentType();
		if (type == null) {
			return false;
		}
		int end = type.indexOf(';');
		type = (end >= 0 ? type.substring(0, end) : type).trim();
		for (String contentType : contentTypes) {
			if (type.equalsIgnoreCase(contentType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the response body into file, reporting each block to listener, until the listener
	 * cancels; a cancelled or failed download leaves no file behind.
	 */
	public static void download(HttpURLConnection conn, File file, ProgressListener listener) throws IOException {
		File temp = new File(file.getPath() + TEMP_SUFFIX);
		boolean complete = false;
		try {
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					listener.addBytes(count);
					if (listener.onProgress(count)) {
						return;
					}
				}
			}
			complete = temp.renameTo(file);
			if (!complete) {
				throw new IOException("Unable to write " + file);
			}
		} finally {
			if (!complete) {
				temp.delete();
			}
			conn.disconnect();
		}
	}
}
