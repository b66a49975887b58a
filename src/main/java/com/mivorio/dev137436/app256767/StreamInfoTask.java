package com.mivorio.dev137436.app256767;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream's Shoutcast server for its v1 status page (/7.html), whose body is one line:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

	// The status page is one short line; a server that sends more is not sending a status page.
	private static final int MAX_PAGE_BYTES = 8192;

	public StreamInfoTask(TrackInfoTaskListener listener) {
		super(listener);
	}

	@Override
	protected ListenerStats doInBackground(String... urls) {
		try {
			// The status page sits at the root of the stream's server.
			// A Shoutcast v1 server shows its pages to browsers only; other clients get the stream.
			HttpURLConnection conn = HttpHelper.openConnection(new URL(new URL(urls[0]), "/7.html").toString(), "text/html", "Mozilla/5.0", 15000, 15000);
			try {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				InputStream in = conn.getInputStream();
				byte[] buffer = new byte[1024];
				int count;
				while (!isCancelled() && (page.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1)) {
					page.write(buffer, 0, count);
				}
				in.close();
				return parse(page.toString("ISO-8859-1"));
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			return ListenerStats.empty();
		}
	}

	/**
	 * The stats of a status page, or ListenerStats.empty() when the page is not a status line. The
	 * song title is the rest of the line, so it may hold commas.
	 */
	static ListenerStats parse(String page) {
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 7) {
			return ListenerStats.empty();
		}
		try {
			return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			return ListenerStats.empty();
		}
	}
}
