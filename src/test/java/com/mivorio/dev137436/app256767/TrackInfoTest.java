/*
 * Tests the radio screen's Track info dialog against a local StubServer, and runs
 * SetRingtoneService directly from its intent. radio() builds the activity and hands each playlist
 * manager intent it starts to a fresh manager until no started service is left; other started
 * services are dropped. askTrackInfo stands in for choosing Track info from a row's context menu:
 * it passes an item in group 6 whose id is the track position. The screen then shows a progress
 * dialog and keeps its task in pendingLoadTask, and finish() waits for that task and idles so the
 * result reaches the info dialog. Expected track data is read from the parallel resource arrays.
 */
package com.mivorio.dev137436.app256767;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radio screen's Track info (stream stats from the stub server's /7.html, an asset's tags,
 * cancelling) and SetRingtoneService run by its intent.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Prefix shared by the ringtone service's extra names and its result broadcast actions.
	 */
	private static final String RINGTONE = "com.mivorio.dev137436.app256767.SetRingtoneService.";

	private Application app;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The server is reset before each test so routes replaced by setRoute and earlier request
		// counts do not carry over; the cancel test's zero count depends on this.
		server = StubServer.start();
		server.reset();
		// The screen binds the services as the system would connect them.
		bind("com.mivorio.dev137436.app256767.audio.action.START", AudioService.class,
				Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
		bind("com.mivorio.dev137436.app256767.AudioCache.action.START", AudioCacheService.class,
				Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent()));
	}

	private void bind(String action, Class<?> service, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service), new ComponentName(app, service), binder);
	}

	/** The radio screen with its playlist, loaded and expanded through the manager it starts. */
	private Radio28422 radio() {
		// Each pass idles first, so intents started by work on the main looper are queued before
		// the queue is checked.
		Radio28422 radio = Robolectric.buildActivity(Radio28422.class).setup().get();
		while (true) {
			shadowOf(getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			if (started == null) {
				return radio;
			}
			if (Radio28422_PlaylistManager.class.getName().equals(started.getComponent().getClassName())) {
				// Unlike the other services, which are dropped, the manager runs its intent on the
				// test thread; the loop ends once nothing more has been started.
				Robolectric.buildService(Radio28422_PlaylistManager.class).create().get().onHandleIntent(started);
			}
		}
	}

	private int trackOfType(String type) {
		// Position of the first track of that type in the types array; -1 when there is none, in
		// which case track() fails with an index error.
		return Arrays.asList(app.getResources().getStringArray(R.array.Radio28422_track_types)).indexOf(type);
	}

	/** The bundled track at position, as the arrays give it. */
	private AudioItem track(int position) {
		AudioItem.Builder builder = new AudioItem.Builder();
		// The files, titles and descriptions arrays are read at the same position, so they must
		// stay aligned with the types array.
		builder.uri = app.getResources().getStringArray(R.array.Radio28422_track_files)[position];
		builder.title = app.getResources().getStringArray(R.array.Radio28422_track_titles)[position];
		builder.description = app.getResources().getStringArray(R.array.Radio28422_track_descriptions)[position];
		return builder.build();
	}

	/** Long-press on a track, then Track info. */
	private Dialog askTrackInfo(Radio28422 radio, int position) {
		// The screen reads the item id as the track position and the group as the Track info
		// action.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		radio.onContextItemSelected(item);
		return ShadowDialog.getLatestDialog();
	}

	private void finish(Radio28422 radio) throws Exception {
		// The task may be absent, for example already cleared, so it is awaited only when present;
		// get() throws if it takes longer than 20 seconds.
		if (radio.pendingLoadTask != null) {
			radio.pendingLoadTask.get(20, TimeUnit.SECONDS);
		}
		// The first idle delivers the task's result on the main looper; the second runs anything
		// that delivery posts, such as showing the info dialog.
		shadowOf(getMainLooper()).idle();
		shadowOf(getMainLooper()).idle();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Hidden views give null, so tests can assert that a section is not shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void streamTrackInfoShowsTheStationsLiveStats() throws Exception {
		Radio28422 radio = radio();
		int position = trackOfType("STREAM");
		AudioItem stream = track(position);
		// One listener on the stream, so the server's counts are its own live ones.
		URL streamUrl = new URL(stream.uri);
		// A raw socket listener sends a GET for the stream and reads one byte, so the server has
		// counted it before the stats page is read.
		try (Socket listener = new Socket(streamUrl.getHost(), streamUrl.getPort())) {
			listener.getOutputStream().write(("GET /stream HTTP/1.0\r\nUser-Agent: test\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			listener.getInputStream().read();
			String page;
			try (InputStream in = new URL(server.url("/7.html")).openStream()) {
				page = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
			}
			// The captured groups are used below as current listeners, peak, max, the second
			// figure in the current-listeners line, bitrate, and the song title.
			Matcher m = Pattern.compile("<body>(\\d+),1,(\\d+),(\\d+),(\\d+),(\\d+),(.*)</body>").matcher(page);
			assertTrue(page, m.find());

			Dialog progress = askTrackInfo(radio, position);
			assertTrue(progress instanceof ProgressDialog && progress.isShowing());
			finish(radio);

			Dialog info = ShadowDialog.getLatestDialog();
			assertTrue(info.isShowing() && radio.showingTrackInfo);
			String sep = System.getProperty("line.separator");
			// The title view holds the track title, a blank line, then the stream's song title.
			assertEquals(stream.title + sep + sep + m.group(6), text(info, R.id.title_text));
			int current = Integer.parseInt(m.group(1));
			// At least 1, because the socket above is itself a listener.
			assertTrue(current >= 1);
			assertEquals(app.getString(R.string.metadata_status_online) + sep
					+ app.getString(R.string.metadata_current_listeners, current, Integer.parseInt(m.group(4))) + sep
					+ app.getString(R.string.metadata_peak_listeners, Integer.parseInt(m.group(2))) + sep
					+ app.getString(R.string.metadata_max_listeners, Integer.parseInt(m.group(3))) + sep
					+ app.getString(R.string.metadata_bitrate, Integer.parseInt(m.group(5))), text(info, R.id.shoutcast_text));
			assertEquals(stream.description, text(info, R.id.description_text));
		}
	}

	@Test
	public void assetTrackInfoShowsTitleAndDescriptionOnly() throws Exception {
		Radio28422 radio = radio();
		int position = trackOfType("ASSET");
		AudioItem asset = track(position);
		askTrackInfo(radio, position);
		finish(radio);

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(asset.title, text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertNull(text(info, R.id.artist_text));
		assertEquals(asset.description, text(info, R.id.description_text));
	}

	@Test
	public void cancellingTheProgressDialogStopsTheTask() throws Exception {
		Radio28422 radio = radio();
		// The tasks run one after another: this one holds the task back until the dialog is cancelled.
		CountDownLatch cancelled = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time, so this blocker keeps the Track info task
		// queued until the latch is released, and it is cancelled before it can start; the 20
		// second timeout keeps a failed test from hanging.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				cancelled.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		Dialog progress = askTrackInfo(radio, trackOfType("STREAM"));
		TrackInfoTask task = radio.pendingLoadTask;
		// Cancelling the dialog must cancel the task and clear pendingLoadTask.
		progress.cancel();
		shadowOf(getMainLooper()).idle();
		cancelled.countDown();

		assertTrue(task.isCancelled());
		assertNull(radio.pendingLoadTask);
		// The pause gives the executor time to pass the cancelled task; the stats page is never
		// requested, and no info dialog replaces the progress dialog.
		Thread.sleep(500);
		shadowOf(getMainLooper()).idle();
		assertEquals(0, server.requestCount("/7.html"));
		assertFalse(radio.showingTrackInfo);
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void aPageThatIsNotAStatusLineGivesEmptyStats() throws Exception {
		// Serves a page whose body lacks the status line in place of the stats.
		server.setRoute("/7.html", "text/html", "<html><body><p>Not audio.</p></body></html>".getBytes(StandardCharsets.US_ASCII));
		final ListenerStats[] got = new ListenerStats[1];
		TrackInfoTask.TrackInfoTaskListener listener = stats -> got[0] = stats;

		// The task gets the stream's address and requests the stats page from the same server,
		// exactly once.
		new StreamInfoTask(listener).execute(server.url("/stream")).get(20, TimeUnit.SECONDS);
		shadowOf(getMainLooper()).idle();
		// The empty result is the shared ListenerStats.empty() instance, not an equal copy.
		assertSame(ListenerStats.empty(), got[0]);
		assertEquals(1, server.requestCount("/7.html"));
	}

	private Intent ringtoneIntent(AudioItem item, int type) {
		return new Intent(app, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", item)
				.putExtra(RINGTONE + "AUDIO_FOLDER", "Radio28422").putExtra(RINGTONE + "RINGTONE_TYPE", type);
	}

	private String runRingtoneService(Intent intent) {
		shadowOf(app).clearBroadcastIntents();
		// The service handles the intent on the test thread, and exactly one result broadcast is
		// expected.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		return sent.get(0).getAction();
	}

	@Test
	public void setRingtoneServiceMakesAnAssetTheNotificationSound() throws Exception {
		AudioItem asset = track(trackOfType("ASSET"));
		// With type 2 the service sets the system notification sound and reports RINGTONE_SET.
		assertEquals(RINGTONE + "RINGTONE_SET", runRingtoneService(ringtoneIntent(asset, 2)));

		ContentResolver resolver = app.getContentResolver();
		// The setting holds the content URI of the media row the service inserted.
		Uri sound = Uri.parse(Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
		try (Cursor row = resolver.query(sound, new String[] { MediaStore.MediaColumns.RELATIVE_PATH,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE }, null, null, null)) {
			assertTrue(row.moveToFirst());
			// The row is stored under the notifications directory and flagged as a notification,
			// not as a ringtone.
			assertTrue(row.getString(0), row.getString(0).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
			assertEquals(1, row.getInt(1));
			assertEquals(0, row.getInt(2));
		}
		// The stored copy must match, byte for byte, the asset in the folder named by the
		// AUDIO_FOLDER extra.
		try (InputStream in = app.getAssets().open("Radio28422/" + asset.uri); InputStream copy = resolver.openInputStream(sound)) {
			assertArrayEquals(in.readAllBytes(), copy.readAllBytes());
		}
	}

	@Test
	public void setRingtoneServiceReportsAMissingItemOrFile() {
		// A null item and an item whose file is not among the assets both end in the ERROR
		// broadcast.
		assertEquals(RINGTONE + "ERROR", runRingtoneService(ringtoneIntent(null, 2)));
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.uri = "missing.wav";
		assertEquals(RINGTONE + "ERROR", runRingtoneService(ringtoneIntent(builder.build(), 2)));
	}
}
