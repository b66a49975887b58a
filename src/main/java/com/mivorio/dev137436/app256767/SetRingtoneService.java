package com.mivorio.dev137436.app256767;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist's sound the default ringtone (1), notification sound (2) or alarm sound (4),
 * the RingtoneManager types: it copies the sound into the folder where the system keeps that kind,
 * registers the copy with the MediaStore and sets it as the default of its type, then broadcasts
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	public static final String BROADCAST_ACTION_RINGTONE_SET = "com.mivorio.dev137436.app256767.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev137436.app256767.SetRingtoneService.ERROR";
	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev137436.app256767.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev137436.app256767.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev137436.app256767.SetRingtoneService.RINGTONE_TYPE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Uri sound = null;
		try {
			sound = setSound((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
					intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		sendBroadcast(new Intent((sound != null) ? BROADCAST_ACTION_RINGTONE_SET : BROADCAST_ACTION_ERROR));
	}

	/**
	 * Returns the registered copy's MediaStore uri, or null when there is no item or the type is
	 * none of the three.
	 */
	private Uri setSound(AudioItem item, String folder, int type) throws IOException {
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				return null;
		}
		if ((item == null) || (item.uri == null)) {
			return null;
		}

		String name = AudioItem.fileName(item.uri);
		// An asset's path is built as Radio28422 builds it: "folder/file", or the bare file name.
		InputStream in = item.isAsset()
				? getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream();
		try {
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
			// Without a type the MediaStore takes it from the file name.
			if (mimeType != null) {
				values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			}
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			ContentResolver resolver = getContentResolver();
			Uri sound;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Since Android 10 the MediaStore makes the file in the folder and hands it out
				// to be written.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (sound != null) {
					copy(in, resolver.openOutputStream(sound));
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				String path = file.getAbsolutePath();
				values.put(MediaStore.MediaColumns.DATA, path);
				// A copy set before is registered once: its old row goes first.
				Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
				resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
				sound = resolver.insert(table, values);
			}
			if (sound != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			}
			return sound;
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
