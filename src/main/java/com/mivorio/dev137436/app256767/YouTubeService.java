/*
 * Handles each request on the IntentService worker thread, one at a time: it downloads the feed,
 * parses the whole document into a list of ContentValues with readFeed, and only then hands the
 * list to storeVideos, so a download or parse error throws before any provider write. storeVideos
 * matches parsed entries to the channel's stored rows by video id and applies updates, inserts and
 * optional deletes as one batch. Both broadcasts carry the feed URL, and the STARTING extra tells
 * the start apart from the end.
 */
package com.mivorio.dev137436.app256767;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;
import android.util.Xml;

import com.mivorio.dev137436.app256767.FeedContract.VideosTable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a YouTube channel's Atom feed (extra URL) and stores its videos under the channel's row
 * (extra CHANNEL_ID); with REMOVE_ITEMS_NOT_IN_FEED, the channel's videos that the feed no longer
 * holds are deleted. Broadcasts FEED_STARTING, then FEED_PROCESSED once done, read or not; a feed
 * that cannot be read changes nothing.
 */
public class YouTubeService extends IntentService {
	public static final String BROADCAST_ACTION_STARTING = "com.mivorio.dev137436.app256767.intent.action.FEED_STARTING";
	public static final String BROADCAST_ACTION_PROCESSED = "com.mivorio.dev137436.app256767.intent.action.FEED_PROCESSED";
	private static final String EXTRA_URL = "URL";
	private static final String EXTRA_CHANNEL_ID = "CHANNEL_ID";
	private static final String EXTRA_REMOVE_ITEMS_NOT_IN_FEED = "REMOVE_ITEMS_NOT_IN_FEED";
	private static final String EXTRA_STARTING = "STARTING";

	/**
	 * With namespace processing on, elements are matched by these namespace URIs, so whatever
	 * prefix the feed declares for them works.
	 */
	private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
	private static final String YT_NS = "http://www.youtube.com/xml/schemas/2015";
	private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
	private static final String TAG = "YouTubeService";

	public YouTubeService() {
		super("YouTubeService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra(EXTRA_URL);
		// A missing extra gives -1, which is then used both to query the stored rows and as the
		// channel id written on every video.
		long channelId = intent.getLongExtra(EXTRA_CHANNEL_ID, -1);
		boolean removeItems = intent.getBooleanExtra(EXTRA_REMOVE_ITEMS_NOT_IN_FEED, false);

		// Sent before any network work so listeners can show progress; the matching PROCESSED is
		// sent from finally.
		broadcast(BROADCAST_ACTION_STARTING, url, true);
		try {
			HttpURLConnection conn = HttpHelper.openConnection(url, null, null, 30000, 60000);
			List<ContentValues> videos;
			InputStream in = conn.getInputStream();
			try {
				videos = readFeed(in);
			} finally {
				// Stream and connection are released even when parsing throws, before the
				// exception reaches the catch below.
				in.close();
				conn.disconnect();
			}
			// Reached only after the feed was read to its closing tag, so a partial feed never
			// touches the table.
			storeVideos(channelId, videos, removeItems);
		} catch (IOException | XmlPullParserException | RemoteException | OperationApplicationException e) {
			// Failures are only logged; the PROCESSED broadcast that follows carries the same
			// extras as after a success.
			Log.w(TAG, "Cannot read the feed " + url, e);
		} finally {
			// Runtime exceptions not caught above still pass through here, so a listener that
			// reacted to STARTING still gets the end.
			broadcast(BROADCAST_ACTION_PROCESSED, url, false);
		}
	}

	/**
	 * One ContentValues per entry that names its video; throws unless the feed is whole.
	 */
	private List<ContentValues> readFeed(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		// Skips the XML declaration and whitespace to the root element; require throws unless that
		// is an Atom feed element.
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ATOM_NS, "feed");

		List<ContentValues> videos = new ArrayList<ContentValues>();
		ContentValues video = null;
		// The root sits at depth 1, so an END_TAG at depth 1 is the closing feed tag and ends the
		// loop with the collected entries.
		while (true) {
			int type = parser.next();
			if (type == XmlPullParser.END_DOCUMENT) {
				// A feed cut short (a dropped connection) would read as one without the rest.
				throw new XmlPullParserException("The feed ends before </feed>", parser, null);
			} else if (type == XmlPullParser.END_TAG && parser.getDepth() == 1) {
				return videos;
			}
			// For text and other non-tag events these are null, which is why the name is compared
			// only after the event type is checked.
			String ns = parser.getNamespace();
			String name = parser.getName();
			if (type == XmlPullParser.START_TAG) {
				if (ATOM_NS.equals(ns) && name.equals("entry")) {
					// A new entry starts a fresh set of values; tags before the first entry, such
					// as the feed's own title, meet a null video and are skipped.
					video = new ContentValues();
				} else if (video == null) {
					continue;
				} else if (YT_NS.equals(ns) && name.equals("videoId")) {
					// nextText reads the element's text and leaves the parser on its end tag, so
					// that end tag is consumed here and never reaches the entry check below.
					video.put(VideosTable.VIDEO_ID, parser.nextText());
				} else if (ATOM_NS.equals(ns) && name.equals("title")) {
					video.put(VideosTable.TITLE, parser.nextText());
				} else if (ATOM_NS.equals(ns) && name.equals("published")) {
					// toFeedDate may give null, which is stored as a null date; the adapter then
					// shows no date.
					video.put(VideosTable.PUBDATE, toFeedDate(parser.nextText()));
				} else if (MEDIA_NS.equals(ns) && name.equals("thumbnail")) {
					// The address is a plain attribute without a namespace; if an entry holds
					// several thumbnails, the last one read overwrites the rest.
					video.put(VideosTable.THUMB, parser.getAttributeValue(null, "url"));
				} else if (MEDIA_NS.equals(ns) && name.equals("description")) {
					video.put(VideosTable.DESCRIPTION, parser.nextText());
				}
			} else if (type == XmlPullParser.END_TAG && ATOM_NS.equals(ns) && name.equals("entry")) {
				// Entries without a video id are dropped, since storeVideos matches rows by that
				// id and the adapter builds the link from it.
				if (video != null && video.containsKey(VideosTable.VIDEO_ID)) {
					videos.add(video);
				}
				video = null;
			}
		}
	}

	/**
	 * Updates the channel's videos that are stored already, inserts the new ones and, when asked,
	 * deletes the rest, all in one transaction.
	 */
	private void storeVideos(long channelId, List<ContentValues> videos, boolean removeItems) throws RemoteException, OperationApplicationException {
		ContentResolver cr = getContentResolver();
		String[] channelArgs = new String[] { Long.toString(channelId) };
		Map<String, Long> stored = new HashMap<String, Long>();
		// The projection order fixes the indexes read below: 0 is the row id, 1 the video id.
		Cursor c = cr.query(VideosTable.CONTENT_URI, new String[] { VideosTable._ID, VideosTable.VIDEO_ID },
				VideosTable.CHANNEL_ID + "=?", channelArgs, null);
		if (c != null) {
			while (c.moveToNext()) {
				stored.put(c.getString(1), c.getLong(0));
			}
			c.close();
		}

		String now = FeedDates.currentDateString();
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for (ContentValues video : videos) {
			video.put(VideosTable.CHANNEL_ID, channelId);
			// One timestamp for the whole run, so every row this feed writes shares the same
			// LAST_UPDATE.
			video.put(VideosTable.LAST_UPDATE, now);
			// remove both finds the stored row and takes it out of the map, so after the loop the
			// map holds only stored videos the feed lacks. Example: stored a, b, c and feed b, d
			// give an update for b, an insert for d, and leave a and c for deletion.
			Long id = stored.remove(video.getAsString(VideosTable.VIDEO_ID));
			if (id != null) {
				// The update writes only the keys the entry had, so a field it lacked keeps its
				// stored value, while a date that did not parse is written as null.
				operations.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(VideosTable.CONTENT_URI, id))
						.withValues(video).build());
			} else {
				operations.add(ContentProviderOperation.newInsert(VideosTable.CONTENT_URI).withValues(video).build());
			}
		}
		// Without the flag, videos that left the feed stay in the table.
		if (removeItems) {
			for (Long id : stored.values()) {
				operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(VideosTable.CONTENT_URI, id)).build());
			}
		}
		cr.applyBatch(FeedContract.AUTHORITY, operations);
	}

	/**
	 * An Atom (RFC 3339) date, e.g. 2015-03-01T12:00:00+00:00, as a FeedDates string; null when it
	 * does not parse.
	 */
	private static String toFeedDate(String text) {
		// A text ending in 12:00:00.500Z loses .500 and its Z becomes +0000, giving 12:00:00+0000;
		// an offset such as +05:30 becomes +0530, the form the Z pattern letter reads.
		String rfc822 = text.trim().replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000")
				.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		try {
			// Locale.US keeps the digits and pattern parsing the same whatever the device locale
			// is.
			return FeedDates.formatDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(rfc822));
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * An implicit broadcast with the default category; receivers can tell start from end by the
	 * STARTING extra as well as by the action.
	 */
	private void broadcast(String action, String url, boolean starting) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_STARTING, starting);
		sendBroadcast(intent);
	}
}
