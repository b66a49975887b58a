/*
 * Exercises the audio cache through Robolectric: AudioCacheService commands, the FileDownloader
 * service, and saving and loading the cache file, against a local stub HTTP server. Services the
 * code starts are only recorded by the shadow application; runStarted takes the next recorded
 * intent, checks its class, passes it through a Parcel and runs onHandleIntent synchronously on
 * the test thread. Results are read back from service state and from all broadcasts the
 * application has sent during the test, filtered by action. Network loss is simulated by clearing
 * the active network info.
 */
package com.mivorio.dev137436.app256767;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;

import com.mivorio.dev137436.app256767.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Action and extra names are built from this package prefix, as the services under test spell
	 * them.
	 */
	private static final String APP = "com.mivorio.dev137436.app256767.";
	private static final String FROM_URI = APP + "extra.FROM_URI";
	private static final String TO_PATH = APP + "extra.TO_PATH";
	private static final String FILENAME = APP + "extra.FILENAME";

	private Application app;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = StubServer.start();
		server.reset();
	}

	@Test
	public void downloadFetchesAudioIntoTheCacheAndRefusesPagesAndNoNetwork() throws Exception {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = controller.get();
		String url = server.url("/audio/sample.mp3");

		// startCommand only queues the download: FileDownloader is started but not run, so the
		// status reads QUEUED until runStarted executes it.
		controller.withIntent(new Intent(APP + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, url)).startCommand(0, 1);
		assertEquals(CacheStatus.QUEUED, service.getStatus(url));
		runStarted(FileDownloader.class);
		assertEquals(1, broadcasts(APP + "AudioCache.broadcast.DOWNLOADING").size());
		assertEquals(url, broadcasts(APP + "AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(FROM_URI));
		assertTrue(service.isDownloaded(url));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(url));
		File file = new File(service.getPath(url));
		assertEquals(new File(service.getCachePath()), file.getParentFile());
		// 64 * 1024 is 65536 bytes, the body size these checks expect for the sample path.
		assertEquals(64 * 1024, file.length());

		// the same download again is answered from the cache
		assertTrue(service.download(url, false, false));
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(file.getPath(), broadcasts(APP + "AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(TO_PATH));
		assertEquals(1, server.requestCount("/audio/sample.mp3"));

		// an HTML page is not taken as the audio file
		String page = server.url("/page.html");
		// download still returns true for the page; the refusal happens inside the downloader's
		// run, which is why the checks follow runStarted.
		assertTrue(service.download(page, false, false));
		runStarted(FileDownloader.class);
		assertEquals(CacheStatus.ERROR, service.getStatus(page));
		assertFalse(service.isDownloaded(page));
		assertFalse(new File(service.getPath(page)).exists());
		assertEquals(1, broadcasts(APP + "AudioCache.broadcast.ERROR").size());

		// no network: nothing is started
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, download returns false and starts nothing.
		assertFalse(service.download(server.url("/audio/other.mp3"), false, false));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void fileDownloaderReportsProgressErrorsAndCancel() throws Exception {
		File folder = app.getCacheDir();
		String url = server.url("/audio/sample.mp3");
		File target = new File(folder, "sample.mp3");
		Intent download = new Intent(app, FileDownloader.class).putExtra(FROM_URI, url).putExtra(TO_PATH, target.getPath());
		runIntent(download);
		long sum = 0;
		long total = 0;
		// Each progress broadcast carries the bytes added since the previous one, so the sum
		// reaches 65536, while TOTAL_BYTES holds the full size and only the last value is kept.
		for (Intent progress : broadcasts(FileDownloader.BROADCAST_ACTION_PROGRESS)) {
			sum += progress.getLongExtra(APP + "extra.PROGRESS_BYTES", 0);
			total = progress.getLongExtra(APP + "extra.TOTAL_BYTES", 0);
		}
		assertEquals(64 * 1024, sum);
		assertEquals(64 * 1024, total);
		assertEquals(target.getAbsolutePath(), broadcasts(FileDownloader.BROADCAST_ACTION_DOWNLOADED).get(0).getStringExtra(TO_PATH));
		assertEquals(64 * 1024, target.length());

		// missing extras
		runIntent(new Intent(app, FileDownloader.class).putExtra(FROM_URI, url));
		assertEquals(app.getString(R.string.error_invalid_parameters),
				broadcasts(FileDownloader.BROADCAST_ACTION_ERROR).get(0).getStringExtra(APP + "extra.ERROR_MESSAGE"));

		// cancel the running download of an endless stream
		final String stream = server.url("/stream");
		final File streamFile = new File(folder, "stream.mp3");
		// One instance is built so the CANCEL below reaches the same downloader whose
		// onHandleIntent is running.
		final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		final Intent streamIntent = new Intent(app, FileDownloader.class).putExtra(FROM_URI, stream).putExtra(TO_PATH, streamFile.getPath());
		// The endless stream never finishes on its own, so onHandleIntent runs on its own thread,
		// leaving the test thread free to send the cancel.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				downloader.onHandleIntent(streamIntent);
			}
		});
		worker.start();
		File part = new File(streamFile.getPath() + HttpHelper.TEMP_SUFFIX);
		// Waits up to 500 × 10 ms, about 5 s, for the temporary part file to get bytes, so the
		// cancel lands while data is being written rather than before the transfer starts.
		for (int i = 0; i < 500 && part.length() == 0; i++) {
			Thread.sleep(10);
		}
		assertTrue(part.length() > 0);
		// Counted before the cancel, so the check afterwards shows the cancel sent no ERROR
		// broadcast.
		int errors = broadcasts(FileDownloader.BROADCAST_ACTION_ERROR).size();
		// Sent through onStartCommand on the test thread while the worker thread is still inside
		// onHandleIntent.
		downloader.onStartCommand(new Intent(APP + "FileDownloader.action.CANCEL").putExtra(FROM_URI, stream), 0, 2);
		// Up to 5 s for the worker to return; a worker still alive means the cancel did not stop
		// the transfer.
		worker.join(5000);
		assertFalse(worker.isAlive());
		Thread.sleep(200);
		List<Intent> cancelled = broadcasts(FileDownloader.BROADCAST_ACTION_CANCELLED);
		assertFalse(cancelled.isEmpty());
		assertEquals(stream, cancelled.get(0).getStringExtra(FROM_URI));
		assertEquals(errors, broadcasts(FileDownloader.BROADCAST_ACTION_ERROR).size());
		assertNull(broadcastFor(FileDownloader.BROADCAST_ACTION_DOWNLOADED, stream));
		// A cancelled download leaves neither the part file nor the target.
		assertFalse(part.exists());
		assertFalse(streamFile.exists());
	}

	@Test
	public void deleteRemovesTheFileAndKeepsTheItem() throws Exception {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = controller.get();
		String url = server.url("/audio/sample.mp3");
		File file = new File(app.getCacheDir(), "cached.mp3");
		// An empty file is enough: the item is marked complete and DOWNLOADED by hand, without any
		// download.
		new FileOutputStream(file).close();
		service.setPath(url, file.getPath());
		service.setComplete(url, true);
		service.setStatus(url, CacheStatus.DOWNLOADED);
		// deleting a local file needs no network
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		controller.withIntent(new Intent(APP + "AudioCache.action.DELETE").putExtra(FROM_URI, url)).startCommand(0, 1);
		// Polls for about 5 s at most, idling the main looper each round so work the delete posted
		// there can run and send DELETED.
		for (int i = 0; i < 500 && broadcasts(APP + "AudioCache.broadcast.DELETED").isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(file.getPath(), broadcasts(APP + "AudioCache.broadcast.DELETED").get(0).getStringExtra(TO_PATH));
		assertFalse(file.exists());
		assertTrue(service.hasItem(url));
		assertFalse(service.isDownloaded(url));
		// Only the file goes: the item remains, no longer downloaded, with status READY.
		assertEquals(CacheStatus.READY, service.getStatus(url));
	}

	@Test
	public void savedCacheLoadsIntoANewServiceAndALoadWaitsForTheSave() throws Exception {
		String url = server.url("/audio/sample.mp3");
		ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
		first.get().setPath(url, "/cache/sample.mp3");
		first.get().setComplete(url, true);
		first.get().setProgressAndStatus(url, 42, CacheStatus.DOWNLOADED);
		first.withIntent(new Intent(APP + "AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "test_cache.dat")).startCommand(0, 1);
		runStarted(AudioCacheSaver.class);
		assertEquals("test_cache.dat", broadcasts(APP + "AudioCache.broadcast.SAVED").get(0).getStringExtra(FILENAME));

		// A second instance starts empty, so any item it later holds came from the saved file.
		ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService service = second.get();
		assertFalse(service.hasItem(url));
		second.withIntent(new Intent(APP + "AudioCache.action.LOAD_CACHE").putExtra(FILENAME, "test_cache.dat")).startCommand(0, 1);
		runStarted(AudioCacheLoader.class);
		assertEquals(1, broadcasts(APP + "AudioCache.broadcast.LOADED").size());
		assertEquals("test_cache.dat", service.loadedFileName);
		CacheItem item = service.getItem(url);
		assertEquals("/cache/sample.mp3", item.path);
		assertEquals(42, item.progress);
		assertTrue(item.downloaded);
		assertEquals(CacheStatus.DOWNLOADED, item.status);
		assertEquals(first.get().getCachePath(), service.getCachePath());

		// as the radio screen does: a load of another file waits for the save of the loaded one
		service.pendingFileName = "new_cache.dat";
		service.saveCache(service.loadedFileName);
		Intent save = shadowOf(app).getNextStartedService();
		assertNull(shadowOf(app).getNextStartedService());
		// so does a LOAD_CACHE that arrives while the save runs
		second.withIntent(new Intent(APP + "AudioCache.action.LOAD_CACHE").putExtra(FILENAME, "new_cache.dat")).startCommand(0, 2);
		assertNull("the load did not wait for the save", shadowOf(app).getNextStartedService());
		// Running the save lets the waiting load start, which runStarted then runs; the save
		// intent's class is not checked here.
		runIntent(ipc(save));
		runStarted(AudioCacheLoader.class);
		// a missing file is a first run: an empty cache
		assertEquals("new_cache.dat", service.loadedFileName);
		assertFalse(service.hasItem(url));
	}

	/** Runs the next service that the code started, which must be of the given class. */
	private void runStarted(Class<? extends IntentService> type) throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Through ipc, the run sees the extras rebuilt from a Parcel rather than the sender's own
		// intent object.
		runIntent(ipc(intent));
	}

	@SuppressWarnings("unchecked")
	private void runIntent(Intent intent) throws Exception {
		// The class comes from the intent's component, so the intent must name an explicit
		// component.
		Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
		// A fresh service instance per run, so no instance state carries over from an earlier run.
		IntentService service = Robolectric.buildIntentService(type, intent).create().get();
		// onHandleIntent is protected and is called by reflection on the test thread;
		// getDeclaredMethod finds it only on a class that declares its own override.
		type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
		// Idling the main looper runs work the service posted there, so its effects are visible
		// when this returns.
		shadowOf(getMainLooper()).idle();
	}

	/** The intent as another component gets it: through a Parcel, as the system hands it on. */
	private static Intent ipc(Intent intent) {
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(parcel);
			// The class loader lets app classes carried in the extras be rebuilt when the extras
			// are read.
			copy.setExtrasClassLoader(CacheTest.class.getClassLoader());
			return copy;
		} finally {
			// In finally, so the parcel is recycled even when unmarshalling fails.
			parcel.recycle();
		}
	}

	private List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		// The shadow keeps every broadcast the application sent during the test, in order, so
		// results accumulate across the steps of one test.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	private Intent broadcastFor(String action, String from) {
		// The first broadcast for that source URI, or null when none was sent for it.
		for (Intent intent : broadcasts(action)) {
			if (from.equals(intent.getStringExtra(FROM_URI))) {
				return intent;
			}
		}
		return null;
	}
}
