package com.mivorio.dev137436.app256767;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The tables FeedProvider serves: the channels whose feeds are read and the videos of each.
 */
public final class FeedContract {
	public static final String AUTHORITY = "com.mivorio.dev137436.app256767.feed";
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	private FeedContract() {
	}

	public static final class ChannelsTable implements BaseColumns {
		public static final String TABLE_NAME = "channels";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
		public static final String TITLE = "title";
		/** The feed URL; one row per link. */
		public static final String LINK = "link";
		/** FeedDates string of the last completed refresh, empty while one runs. */
		public static final String LAST_UPDATE = "last_update";

		private ChannelsTable() {
		}
	}

	public static final class VideosTable implements BaseColumns {
		public static final String TABLE_NAME = "videos";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
		public static final String CHANNEL_ID = "channel_id";
		public static final String TITLE = "title";
		public static final String VIDEO_ID = "video_id";
		public static final String DESCRIPTION = "description";
		/** FeedDates string of the video's publication. */
		public static final String PUBDATE = "pubdate";
		/** URL of the thumbnail image. */
		public static final String THUMB = "thumb";
		/** FeedDates string of the refresh that last found the video in its feed. */
		public static final String LAST_UPDATE = "last_update";

		private VideosTable() {
		}
	}
}
