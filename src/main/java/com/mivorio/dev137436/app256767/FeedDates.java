package com.mivorio.dev137436.app256767;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The dates the feed tables hold: UTC, "yyyy-MM-dd HH:mm:ss", so that comparing them as text in
 * SQL compares them in time.
 */
public final class FeedDates {
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	private FeedDates() {
	}

	public static String currentDateString() {
		return formatDate(new Date());
	}

	public static String formatDate(Date date) {
		return newFormat().format(date);
	}

	/**
	 * Returns null when the text is not in the format.
	 */
	public static Date parseDate(String text) {
		try {
			return newFormat().parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	private static SimpleDateFormat newFormat() {
		// SimpleDateFormat is not thread-safe, and the service and the screen use it at once.
		SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
