/*
 * Calls Radio28422_PlaylistManager's onHandleIntent directly, so each LOAD, EXPAND or SAVE runs to
 * the end on the test thread before the checks. Every intent comes from intent(), which always
 * names the same file in the app's files directory, so one test can save and then load within its
 * own run. The current playlist is a static shared by all manager instances; setUp clears it, and
 * tests clear it again between saving and loading so that LOAD has to read the file.
 * broadcastActions reads the recorded broadcasts and then clears them, so each call sees only what
 * was sent since the last one. The later tests build Playlist objects with playlist() and check
 * indexing, next and previous under each order and repeat mode, identity and parcelling.
 */
package com.mivorio.dev137436.app256767;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Radio28422_PlaylistManager's LOAD / EXPAND / SAVE / CANCEL driven with the radio screen's
 * intents, and the Playlist rules the screen and AudioService rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static final String PREFIX = "com.mivorio.dev137436.app256767.";
	/**
	 * Action and broadcast names include the Radio28422 part, but extra keys (EXTRA) use only the
	 * shorter "PlaylistManager.extra." prefix.
	 */
	private static final String ACTION = PREFIX + "Radio28422.PlaylistManager.action.";
	private static final String BROADCAST = PREFIX + "Radio28422.PlaylistManager.broadcast.";
	private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
	private static final String FILE = "Radio28422_playlist.json";
	/**
	 * With this name, the expand test expects the playlist's folder to be "Radio28422".
	 */
	private static final String NAME = "Radio28422/radio_playlist_256767_137436_28422";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The current playlist is static, so a value left by an earlier test would otherwise reach
		// this one.
		Radio28422_PlaylistManager.setCurrentPlaylist(null);
	}

	private Radio28422_PlaylistManager manager() {
		// Only created, never started: the tests call onHandleIntent themselves instead of letting
		// the service queue the work.
		return Robolectric.buildService(Radio28422_PlaylistManager.class).create().get();
	}

	private Intent intent(String action) {
		// Tests that need another file call putExtra with the same key, which replaces this value.
		return new Intent(ACTION + action, null, app, Radio28422_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Assumes at least one broadcast has been recorded.
		return sent.get(sent.size() - 1);
	}

	private List<String> broadcastActions() {
		List<String> actions = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Strips the BROADCAST prefix, for example "…broadcast.PLAYLIST_SAVED" to
			// "PLAYLIST_SAVED"; this relies on every recorded broadcast carrying that prefix.
			actions.add(i.getAction().substring(BROADCAST.length()));
		}
		shadowOf(app).clearBroadcastIntents();
		return actions;
	}

	/**
	 * Item 2 is a STREAM and the others are REMOTE, so type must survive a save and a load; the
	 * URLs are never fetched in these tests.
	 */
	private static Playlist playlist(long timestamp, int size) {
		Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
		builder.name = NAME;
		builder.timestamp = timestamp;
		builder.items = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			AudioItem.Builder item = new AudioItem.Builder();
			item.uri = "http://127.0.0.1:8765/audio/" + i + ".mp3";
			item.title = "Track " + i;
			item.type = i == 2 ? AudioItem.Type.STREAM : AudioItem.Type.REMOTE;
			builder.items.add(item.build());
		}
		return builder.build();
	}

	@Test
	public void expandBuildsThePlaylistFromTheTrackArraysAndSavesIt() throws Exception {
		Radio28422_PlaylistManager manager = manager();
		Playlist.Builder descriptor = new Playlist.Builder(app);
		descriptor.name = NAME;
		// The descriptor carries only a name; EXPAND must fill it with items from the resource
		// arrays.
		Radio28422_PlaylistManager.setCurrentPlaylist(descriptor.build());

		// Four parallel string arrays describe the tracks; SAVE_AFTER_EXPANDING makes a SAVE
		// follow, which gives the two broadcasts in the order checked below.
		manager.onHandleIntent(intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio28422_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio28422_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio28422_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio28422_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

		Resources res = app.getResources();
		String[] files = res.getStringArray(R.array.Radio28422_track_files);
		String[] titles = res.getStringArray(R.array.Radio28422_track_titles);
		String[] types = res.getStringArray(R.array.Radio28422_track_types);
		Playlist expanded = Radio28422_PlaylistManager.getCurrentPlaylist();
		assertEquals(files.length, expanded.size());
		for (int i = 0; i < files.length; i++) {
			assertEquals(files[i], expanded.urlAt(i));
			assertEquals(titles[i], expanded.getItem(i).title);
			// Types are read with valueOf, so the types array must hold AudioItem.Type constant
			// names.
			assertEquals(AudioItem.Type.valueOf(types[i]), expanded.getItem(i).type);
		}
		// isSame holds even though the descriptor has no items: it compares identity, not
		// contents.
		assertTrue(expanded.isSame(descriptor.build()));
		assertEquals("Radio28422", expanded.folder);
		assertEquals(java.util.Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcastActions());
		assertEquals(PlaylistStatus.SAVED, Radio28422_PlaylistManager.getStatus(manager));
		String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8);
		// The saved file is JSON with one entry in "items" for each track.
		assertEquals(files.length, new JSONObject(saved).getJSONArray("items").length());
	}

	@Test
	public void loadGivesBackTheSavedPlaylist() {
		// Saved a minute ago, well within the default maximum age, so LOAD must report FRESH.
		Playlist original = playlist(System.currentTimeMillis() - 60000L, 3);
		Radio28422_PlaylistManager.setCurrentPlaylist(original);
		manager().onHandleIntent(intent("SAVE"));
		Radio28422_PlaylistManager.setCurrentPlaylist(null);
		shadowOf(app).clearBroadcastIntents();

		Radio28422_PlaylistManager manager = manager();
		manager.onHandleIntent(intent("LOAD"));

		assertEquals(java.util.Arrays.asList("PLAYLIST_LOADED"), broadcastActions());
		assertEquals(PlaylistStatus.FRESH, Radio28422_PlaylistManager.getStatus(manager));
		Playlist loaded = Radio28422_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isSame(original));
		// A round trip through the file must keep the items, timestamp, order and repeat mode.
		assertEquals(original.items, loaded.items);
		assertEquals(original.timestamp, loaded.timestamp);
		assertEquals(original.order, loaded.order);
		assertEquals(original.repeatMode, loaded.repeatMode);
	}

	@Test
	public void loadReportsStaleMissingBadNameAndCancelled() {
		// saved two days ago: older than the default MAX_AGE of a day
		Radio28422_PlaylistManager.setCurrentPlaylist(playlist(System.currentTimeMillis() - 2 * 86400000L, 1));
		manager().onHandleIntent(intent("SAVE"));
		Radio28422_PlaylistManager.setCurrentPlaylist(null);
		shadowOf(app).clearBroadcastIntents();

		Radio28422_PlaylistManager manager = manager();
		manager.onHandleIntent(intent("LOAD"));
		// A stale file broadcasts PLAYLIST_NOT_LOADED with STATUS "STALE", not ERROR, and leaves
		// the current playlist null.
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertNull(Radio28422_PlaylistManager.getCurrentPlaylist());

		// a MAX_AGE of 0 turns the age check off
		manager.onHandleIntent(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertEquals(BROADCAST + "PLAYLIST_LOADED", lastBroadcast().getAction());

		// A missing file is also NOT_LOADED, with STATUS "NOT_FOUND".
		manager.onHandleIntent(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		// An empty file name is reported as ERROR with ERROR_LOADING, not as a missing file.
		manager.onHandleIntent(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
		assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
		assertEquals(PlaylistStatus.ERROR_LOADING, Radio28422_PlaylistManager.getStatus(manager));

		Radio28422_PlaylistManager cancelled = manager();
		// CANCEL arrives through onStartCommand, yet a later LOAD on the same instance still fails
		// with CANCELLED_LOADING, even with the age check turned off.
		cancelled.onStartCommand(intent("CANCEL"), 0, 1);
		cancelled.onHandleIntent(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
		assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveWithoutACurrentPlaylistIsAnError() {
		Radio28422_PlaylistManager manager = manager();
		// setUp left no current playlist, so there is nothing to write.
		manager.onHandleIntent(intent("SAVE"));

		assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
		assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, Radio28422_PlaylistManager.getStatus(manager));
	}

	@Test
	public void sequentialNextAndPreviousFollowTheRepeatMode() {
		Playlist list = playlist(0L, 3);
		// A new playlist has no current track: the index is -1.
		assertEquals(-1, list.getCurrentIndex());
		// A manual next from -1 goes to 0, and previous from 0 wraps to the last index, 2.
		assertTrue(list.next(Playlist.Advance.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentIndex());

		// OFF: a completed last track ends playing; a manual next wraps
		assertFalse(list.next(Playlist.Advance.AUTOMATIC));
		// The failed automatic advance leaves the index where it was.
		assertEquals(2, list.getCurrentIndex());
		assertTrue(list.next(Playlist.Advance.MANUAL));
		assertEquals(0, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		// With ALL_TRACKS, an automatic advance from the last track wraps to 0.
		assertTrue(list.next(Playlist.Advance.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps an automatic advance on the same track, but a manual next still moves
		// on, from 0 to 1.
		assertTrue(list.next(Playlist.Advance.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.next(Playlist.Advance.MANUAL));
		assertEquals(1, list.getCurrentIndex());

		// On an empty playlist, both next and previous return false.
		assertFalse(playlist(0L, 0).next(Playlist.Advance.MANUAL));
		assertFalse(playlist(0L, 0).previous());
	}

	@Test
	public void shuffleMovesToAnotherTrack() {
		Playlist list = playlist(0L, 3);
		list.order = Playlist.Order.SHUFFLE;
		list.setCurrentIndex(1);
		for (int n = 0; n < 20; n++) {
			int before = list.getCurrentIndex();
			// With 3 tracks in SHUFFLE, 20 alternating next and previous calls must each land on a
			// different valid index.
			assertTrue(n % 2 == 0 ? list.next(Playlist.Advance.AUTOMATIC) : list.previous());
			assertNotEquals(before, list.getCurrentIndex());
			assertTrue(list.isValidIndex(list.getCurrentIndex()));
		}
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		int current = list.getCurrentIndex();
		// ONE_TRACK takes precedence over shuffle for an automatic advance.
		assertTrue(list.next(Playlist.Advance.AUTOMATIC));
		assertEquals(current, list.getCurrentIndex());
	}

	@Test
	public void indexesItemsAndIdentity() {
		Playlist list = playlist(0L, 3);
		assertTrue(list.isValidIndex(2));
		assertFalse(list.isValidIndex(3));
		assertFalse(list.isValidIndex(-1));
		// Indexes outside 0..size-1 give null instead of throwing.
		assertNull(list.getItem(3));
		assertNull(list.getItem(-1));
		assertNull(list.urlAt(3));
		assertEquals("http://127.0.0.1:8765/audio/1.mp3", list.urlAt(1));

		list.setCurrentIndex(1);
		assertTrue(list.isCurrentIndex(1));
		assertEquals(list.getItem(1), list.getCurrentItem());
		// An out-of-range index clears the current track to -1 instead of keeping 1.
		list.setCurrentIndex(7);
		assertEquals(-1, list.getCurrentIndex());
		assertNull(list.getCurrentItem());

		// isSame: the same list even when its contents differ; not another name, not null
		assertTrue(list.isSame(playlist(5L, 1)));
		Playlist.Builder other = new Playlist.Builder(app);
		other.name = "Radio28422/other";
		assertFalse(list.isSame(other.build()));
		assertFalse(list.isSame(null));

		// Items built the same way from separate playlists match; a different track or an empty
		// item does not.
		assertTrue(AudioItem.isSame(list.getItem(0), playlist(0L, 1).getItem(0)));
		assertFalse(AudioItem.isSame(list.getItem(0), list.getItem(1)));
		assertFalse(AudioItem.isSame(list.getItem(0), AudioItem.empty()));
		// fileName returns the last path segment of the URL.
		assertEquals("1.mp3", AudioItem.fileName(list.urlAt(1)));
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.uri = "http://127.0.0.1:8765/stream";
		builder.title = "Live";
		builder.description = "A stream";
		builder.subtitle = "Sub";
		builder.note = "HD";
		builder.type = AudioItem.Type.STREAM;
		AudioItem item = builder.build();

		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// The parcel must be rewound to the start before it is read back.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertEquals(item, copy);
		assertTrue(copy.type.isStream());
		// metadata was never set on the builder and stays null after the round trip.
		assertNull(copy.metadata);
	}
}
