/*
 * Loads the saved audio cache on a worker thread and reports the outcome only by broadcast. Each
 * request names its file in FILENAME, and the reply carries the same name back. The result intent
 * starts as ERROR and is switched to CANCELLED or LOADED as steps succeed, so any caught failure
 * is reported as ERROR. onDestroy sets the cancelled flag, and the worker thread reads it.
 */
package com.mivorio.dev137436.app256767;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap kept in the app's file FILENAME and broadcasts LOADED with it
 * (AUDIO_CACHE), or CANCELLED when the service was stopped first, or ERROR; each with FILENAME.
 * A missing file is a first run: LOADED with an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public static final String BROADCAST_ACTION_LOADED = "com.mivorio.dev137436.app256767.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev137436.app256767.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev137436.app256767.AudioCacheLoader.broadcast.ERROR";
	private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app256767.extra.AUDIO_CACHE";
	private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app256767.extra.FILENAME";

	/**
	 * onDestroy writes this on the main thread and onHandleIntent reads it on the worker thread;
	 * volatile makes the write visible there.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// Starts as ERROR, so a caught exception leaves the right action in place and the catch
		// block needs no setAction of its own.
		Intent result = new Intent(BROADCAST_ACTION_ERROR);
		if (cancelled) {
			result.setAction(BROADCAST_ACTION_CANCELLED);
		} else {
			try {
				// getFileStreamPath resolves the name inside the app's private files folder, the
				// same place openFileOutput in AudioCacheSaver writes to.
				File file = getFileStreamPath(fileName);
				AudioCacheMap cache = file.exists() ? AudioCacheMap.fromJson(new JSONObject(read(file))) : new AudioCacheMap();
				result.setAction(BROADCAST_ACTION_LOADED);
				result.putExtra(EXTRA_AUDIO_CACHE, cache);
			} catch (IOException | JSONException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(result);
	}

	/**
	 * Reads the whole file into memory in 8 KB chunks and decodes it as UTF-8, the encoding
	 * AudioCacheSaver writes; try-with-resources closes the stream even when a read fails.
	 */
	private static String read(File file) throws IOException {
		try (FileInputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		}
	}

	@Override
	public void onDestroy() {
		// onHandleIntent checks this flag only before it starts reading, so a read already under
		// way still finishes and broadcasts its result.
		cancelled = true;
		super.onDestroy();
	}
}
