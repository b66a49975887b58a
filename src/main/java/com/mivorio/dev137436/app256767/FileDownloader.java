/*
 * Downloads one URL per request intent into a file on the IntentService worker thread, reporting
 * each stage to other components as broadcasts: downloading, progress, downloaded, cancelled or
 * error. onHandleIntent reads the request extras and calls downloadFile. downloadFile resolves the
 * target file, holds a Wi-Fi lock and streams the body through HttpHelper, with a DownloadProgress
 * listener reporting bytes. Cancel requests arrive through onStartCommand on the main thread, or
 * through onDestroy. Both set the volatile cancelled flags, which the worker reads in
 * onHandleIntent and in the listener.
 */
package com.mivorio.dev137436.app256767;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
	
	public static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev137436.app256767.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ACTION_PROGRESS = "com.mivorio.dev137436.app256767.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev137436.app256767.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev137436.app256767.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev137436.app256767.FileDownloader.broadcast.ERROR";
	private static final String ACTION_CANCEL = "com.mivorio.dev137436.app256767.FileDownloader.action.CANCEL";
	
	private static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app256767.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app256767.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app256767.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app256767.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app256767.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app256767.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app256767.extra.TOTAL_BYTES";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app256767.extra.AUTOPLAY";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app256767.extra.ERROR_MESSAGE";

	/**
	 * Written on the main thread and read on the worker after downloadFile returns, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * URL of the request being handled; cancel intents must match it unless they carry no URI.
	 */
	private volatile String currentUrl;
	/**
	 * Listener for the running download, replaced per download so cancellation can reach the
	 * transfer in progress.
	 */
	volatile DownloadProgress progress;

	public FileDownloader() {
		// Names the worker thread that runs onHandleIntent.
		super("FileDownloader");
	}

	/**
	 * Downloads a file. Returns the target file, or null on error.
	 */
	private File downloadFile(String spec, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		// Returns null without any broadcast, so a caller must report this case itself.
		if (spec == null || path == null) {
			return null;
		}

		File file = new File(path);

		// A directory target gets a name guessed from the URL alone, with no content disposition
		// or MIME type: "…/song.mp3" into "/music" becomes "/music/song.mp3".
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(spec, null, null);

			if (filename == null) {
				// This runs before the try block, so it is not turned into an error broadcast and
				// propagates to the caller.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			file = new File(file, filename);
		}

		// An existing file without overwrite counts as success with no network access, so
		// onHandleIntent broadcasts it as downloaded.
		if (!overwrite && file.exists()) {
			return file;
		} else {
			WifiManager wm = (WifiManager)this.getSystemService(WIFI_SERVICE);
			WifiManager.WifiLock wifilock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

			try {
				HttpURLConnection conn;

				if (wifilock != null) {
					// Not reference counted, so the single release in finally frees the lock
					// however often it was acquired.
					wifilock.setReferenceCounted(false);
					try {
						wifilock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				// Broadcast downloading message
				broadcastDownloading(spec, file.getAbsolutePath());

				// A fresh listener per download means a cancel flag set on an earlier one does not
				// carry over.
				progress = new DownloadProgress(spec);

				if ((conn = HttpHelper.openConnection(spec, acceptHeader, null, 30000, 60000)) != null) {
					// A null list accepts every content type; a listed type disconnects and raises
					// an IOException, so the catch below broadcasts the error.
					if (unacceptableMimeTypes == null || !HttpHelper.hasContentType(conn, unacceptableMimeTypes)) {
						HttpHelper.download(conn, file, progress);
					} else {
						conn.disconnect();
						throw new FileNotFoundException("Unacceptable content-type.");
					}
				} else {
					throw new IOException("Unable to connect.");
				}
				// onHandleIntent chooses between downloaded and cancelled by its own flag, not by
				// this return value.
				return file;
			} catch (IOException e) {
				e.printStackTrace();
				// After the error broadcast, control falls through to return null, so no
				// downloaded broadcast follows.
				broadcastError(spec, e.getMessage());
			} finally {
				// Runs on every exit from the try; isHeld covers a lock that was never acquired.
				if (wifilock != null && wifilock.isHeld()) {
					wifilock.release();
				}
			}
		}

		return null;
	}

	private void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_CANCELLED);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		// A broadcast matches only filters that list all its categories, so receivers must declare
		// CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMsg) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
		sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
	}

    @Override
    public void onDestroy() {
		// Flags both the service and the running listener, so an interrupted download ends as
		// cancelled rather than downloaded.
		cancelled = true;
		if (progress != null) {
			progress.cancelled = true;
		}
		super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		// onStartCommand has handled a cancel; it is no download request
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Get parameters
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		// Set before validation, so the error broadcast below carries the requested URI, which may
		// be null.
		currentUrl = fromUri;

		if (fromUri == null || toPath == null) {
			broadcastError(currentUrl, getString(R.string.error_invalid_parameters));
			return;
		}

		// Do actual download
		File result = downloadFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

		// Cancellation wins even when a file was produced; a null result without cancellation was
		// already reported as an error.
		if (!cancelled) {
			if (result != null) {
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

				// Broadcast our "downloaded" message
				broadcastDownloaded(intent, currentUrl, result, autoplay);
			}
		} else {
			broadcastCancelled(currentUrl);
		}
	}

	private void broadcastDownloaded(Intent intent, String fromUri, File result, boolean autoplay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, result.getAbsolutePath());
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A null URI cancels whatever is running; an empty one cancels nothing; any other
				// URI must equal currentUrl. Cancelling "a" while "b" downloads is ignored.
				if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(currentUrl))) {
					cancelled = true;
					if (progress != null) {
						progress.cancelled = true;
					}
					broadcastCancelled(currentUrl);
					// Stopping the service leads to onDestroy, which sets the flags again.
					stopSelf();
				}
			}
		}
		// super queues the intent for onHandleIntent; this includes cancel intents.
		return super.onStartCommand(intent, flags, startId);
	}

	private final class DownloadProgress implements HttpHelper.ProgressListener {
		volatile boolean cancelled;
		private String fromUri;
		private long bytesDone;

		DownloadProgress(String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final boolean onProgress(long bytesProgress) {
			if (!cancelled) {
                broadcastProgress(fromUri, bytesProgress, bytesDone);
			}
			return cancelled;
		}

		@Override
		public final void addBytes(long bytes) {
			// Running total of bytes received, sent alongside each progress value.
			bytesDone += bytes;
		}
	}

    private void broadcastProgress(String fromUri, long bytesProgress, long bytesDone) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytesProgress);
        // The accumulated bytesDone travels under the TOTAL_BYTES key.
        intent.putExtra(EXTRA_TOTAL_BYTES, bytesDone);
        sendBroadcast(intent);
    }
}
