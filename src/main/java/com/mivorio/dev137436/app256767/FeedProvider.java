/*
 * Maps each content URI through URI_MATCHER to one of two tables, and for a single-row URI adds an
 * _id=? clause, bound to the URI's last path segment, to the caller's selection, so query, update
 * and delete share one path. Inserts accept only the table URIs. DatabaseHelper creates both
 * tables on first open and drops and recreates them when DATABASE_VERSION changes.
 */
package com.mivorio.dev137436.app256767;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.mivorio.dev137436.app256767.FeedContract.ChannelsTable;
import com.mivorio.dev137436.app256767.FeedContract.VideosTable;

/**
 * Serves the FeedContract tables from feed.db. Channels are one row per link: inserting a link
 * that is there already returns that row's URI. Videos come newest first unless asked otherwise.
 */
public class FeedProvider extends SQLiteContentProvider {
	private static final String DATABASE_NAME = "feed.db";
	/**
	 * Raising this makes DatabaseHelper.onUpgrade run, which empties both tables.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final int CHANNELS = 1;
	private static final int CHANNEL = 2;
	private static final int VIDEOS = 3;
	private static final int VIDEO = 4;
	/**
	 * argsWithId supplies this placeholder's value, so the id never goes into the SQL text.
	 */
	private static final String WHERE_ID = BaseColumns._ID + "=?";
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URI_MATCHER.addURI(FeedContract.AUTHORITY, ChannelsTable.TABLE_NAME, CHANNELS);
		// "/#" matches only a numeric segment: channels/abc gives NO_MATCH, and getTable then
		// throws.
		URI_MATCHER.addURI(FeedContract.AUTHORITY, ChannelsTable.TABLE_NAME + "/#", CHANNEL);
		URI_MATCHER.addURI(FeedContract.AUTHORITY, VideosTable.TABLE_NAME, VIDEOS);
		URI_MATCHER.addURI(FeedContract.AUTHORITY, VideosTable.TABLE_NAME + "/#", VIDEO);
	}

	@Override
	protected SQLiteOpenHelper getDatabaseHelper(Context context) {
		return new DatabaseHelper(context);
	}

	@Override
	public String getType(Uri uri) {
		// Nothing asks for the tables' MIME types.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Only the whole videos table gets this default, while channels and single rows keep
		// SQLite's order; PUBDATE holds FeedDates text, so descending text order is newest first.
		if (sortOrder == null && URI_MATCHER.match(uri) == VIDEOS) {
			sortOrder = VideosTable.PUBDATE + " DESC";
		}
		SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
		Cursor cursor = db.query(getTable(uri), projection, whereWithId(uri, selection), argsWithId(uri, selectionArgs), null, null, sortOrder);
		// A cursor held by the screen can then hear changes notified on this URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	protected Uri insertInTransaction(SQLiteDatabase db, Uri uri, ContentValues values) {
		String table = getTable(uri);
		if (URI_MATCHER.match(uri) == CHANNELS) {
			// Looking the link up first means a duplicate returns the existing row, where
			// insertOrThrow would hit the UNIQUE constraint on LINK and throw.
			Cursor c = db.query(table, new String[] { ChannelsTable._ID }, ChannelsTable.LINK + "=?",
					new String[] { values.getAsString(ChannelsTable.LINK) }, null, null, null);
			try {
				if (c.moveToFirst()) {
					return ContentUris.withAppendedId(uri, c.getLong(0));
				}
			} finally {
				c.close();
			}
		} else if (URI_MATCHER.match(uri) != VIDEOS) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		// insertOrThrow throws instead of returning -1, so the returned URI always carries a real
		// row id.
		long id = db.insertOrThrow(table, null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	protected int updateInTransaction(SQLiteDatabase db, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(getTable(uri), values, whereWithId(uri, selection), argsWithId(uri, selectionArgs));
	}

	@Override
	protected int deleteInTransaction(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
		return db.delete(getTable(uri), whereWithId(uri, selection), argsWithId(uri, selectionArgs));
	}

	private static String getTable(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case CHANNELS:
		case CHANNEL:
			return ChannelsTable.TABLE_NAME;
		case VIDEOS:
		case VIDEO:
			return VideosTable.TABLE_NAME;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static boolean isItem(Uri uri) {
		int match = URI_MATCHER.match(uri);
		return match == CHANNEL || match == VIDEO;
	}

	/** A row's URI narrows the selection to that row. */
	private static String whereWithId(Uri uri, String selection) {
		// For videos/7 with selection "channel_id=?", the where becomes "(channel_id=?) AND
		// (_id=?)"; with a null selection it is just "_id=?".
		return isItem(uri) ? DatabaseUtils.concatenateWhere(selection, WHERE_ID) : selection;
	}

	private static String[] argsWithId(Uri uri, String[] selectionArgs) {
		// The id goes last because WHERE_ID is joined last; for videos/7 with args {"3"} this
		// gives {"3", "7"}.
		return isItem(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() }) : selectionArgs;
	}

	private static final class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + ChannelsTable.TABLE_NAME + " ("
					+ ChannelsTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ ChannelsTable.TITLE + " TEXT, "
					+ ChannelsTable.LINK + " TEXT UNIQUE, "
					+ ChannelsTable.LAST_UPDATE + " TEXT)");
			db.execSQL("CREATE TABLE " + VideosTable.TABLE_NAME + " ("
					+ VideosTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ VideosTable.CHANNEL_ID + " INTEGER, "
					+ VideosTable.TITLE + " TEXT, "
					+ VideosTable.VIDEO_ID + " TEXT, "
					+ VideosTable.DESCRIPTION + " TEXT, "
					+ VideosTable.PUBDATE + " TEXT, "
					+ VideosTable.THUMB + " TEXT, "
					+ VideosTable.LAST_UPDATE + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The tables are a cache of the feeds: start again.
			db.execSQL("DROP TABLE IF EXISTS " + ChannelsTable.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + VideosTable.TABLE_NAME);
			// Both tables are dropped before onCreate, because CREATE TABLE would fail on a table
			// that still exists.
			onCreate(db);
		}
	}
}
