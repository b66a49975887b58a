/*
 * Saves an audio cache on a worker thread and reports the outcome only by broadcast. The map
 * arrives as a Parcelable extra, is turned into JSON with toJson and is written as UTF-8 bytes
 * into the private file FILENAME, replacing any earlier content; AudioCacheLoader reads the same
 * file back. The reply carries FILENAME back so receivers can tell files apart.
 */
package com.mivorio.dev137436.app256767;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given (AUDIO_CACHE) to the app's file FILENAME, then broadcasts
 * SAVED, or CANCELLED when the service was stopped first, or ERROR; each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public static final String BROADCAST_ACTION_SAVED = "com.mivorio.dev137436.app256767.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev137436.app256767.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev137436.app256767.AudioCacheSaver.broadcast.ERROR";
	private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app256767.extra.AUDIO_CACHE";
	private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app256767.extra.FILENAME";

	/**
	 * onDestroy writes this on the main thread and onHandleIntent reads it on the worker thread;
	 * volatile makes the write visible there.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		String action = BROADCAST_ACTION_SAVED;
		if (cancelled) {
			action = BROADCAST_ACTION_CANCELLED;
		} else {
			// MODE_PRIVATE replaces any existing file, and try-with-resources closes the stream
			// even when the write throws.
			try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
				out.write(cache.toJson().toString().getBytes("UTF-8"));
			} catch (IOException | JSONException e) {
				e.printStackTrace();
				// Only a failed write or JSON conversion turns the result into ERROR; otherwise it
				// stays SAVED.
				action = BROADCAST_ACTION_ERROR;
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(result);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
