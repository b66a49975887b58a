/*
 * Tracks download state per URL for the audio cache: each URL maps to a CacheItem holding its file
 * path, progress, completion flag and status. Every setter creates the item on first use through
 * put, so any setter call adds the URL, while reads of an unknown URL fall back on
 * CacheItem.empty() and add nothing. Items keep insertion order, and the JSON and Parcel forms
 * both write and read the fields in one fixed order, so a round trip keeps that order. The
 * listener is told of status changes on whichever thread calls setStatus.
 */
package com.mivorio.dev137436.app256767;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev137436.app256767.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CacheStore that AudioCacheService keeps: a cache folder and one item (with its path) per
 * URL. It is handed to AudioCacheSaver and back from AudioCacheLoader as a Parcelable, and kept in
 * the cache file as JSON.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	/**
	 * One shared instance; since the map is mutable, any write through EMPTY is seen by every user
	 * of it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private String cachePath;
	/**
	 * synchronizedMap makes single calls atomic; the compound steps in put and entries lock on the
	 * map itself, which is the lock synchronizedMap uses internally.
	 */
	private final Map<String, CacheItem> items = Collections.synchronizedMap(new LinkedHashMap<String, CacheItem>());
	/**
	 * At most one listener; setListener replaces it, and null removes it.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
		// The default folder under external storage; fromJson and createFromParcel overwrite it
		// with the folder that was saved.
		cachePath = new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev137436.app256767/cache/audio").getPath();
	}

	@Override
	public boolean hasItem(String from) {
		return items.containsKey(from);
	}
	@Override
	public boolean isDownloaded(String from) {
		CacheItem item = items.get(from);
		// A URL that has no item counts as not downloaded.
		return item != null && item.downloaded;
	}
	/**
	 * The stored item itself, or an empty item for a URL that is not in the store.
	 */
	@Override
	public CacheItem getItem(String from) {
		CacheItem item = items.get(from);
		return item != null ? item : CacheItem.empty();
	}
	@Override
	public CacheStatus getStatus(String from) {
		return getItem(from).status;
	}
	@Override
	public String getPath(String from) {
		return getItem(from).path;
	}
	/**
	 * Where the download of the URL is written until it is complete.
	 */
	@Override
	public String getTempPath(String from) {
		String path = getPath(from);
		// Example: path "/x/a.mp3" gives "/x/a.mp3" followed by TEMP_SUFFIX, while an empty path
		// stays "" instead of becoming the suffix alone.
		return path.length() > 0 ? path + HttpHelper.TEMP_SUFFIX : "";
	}
	@Override
	public String getCachePath() {
		return cachePath;
	}
	/**
	 * A path in the cache folder for the URL: its file name, prefixed with the URL's hash so that
	 * files of the same name from different URLs stay apart.
	 */
	@Override
	public String createPath(String from) {
		// guessFileName gets no Content-Disposition or MIME type, so the name comes from the URL
		// alone.
		String name = URLUtil.guessFileName(from, null, null);
		// Example: a URL whose hashCode is 255 and whose name is "a.mp3" gives "ff_a.mp3" in the
		// cache folder; a negative hash prints as eight hex digits.
		return new File(cachePath, Integer.toHexString(from.hashCode()) + "_" + name).getPath();
	}
	@Override
	public void setListener(CacheListener value) {
		listener = value;
	}
	@Override
	public void setProgress(String from, int value) {
		put(from).progress = value;
	}
	@Override
	public void setProgressAndStatus(String from, int value, CacheStatus status) {
		// Progress is stored before the status, so a listener told of the new status already sees
		// the new progress through getItem.
		put(from).progress = value;
		setStatus(from, status);
	}
	/**
	 * Tells the listener when the status differs from the one stored.
	 */
	@Override
	public void setStatus(String from, CacheStatus status) {
		CacheItem item = put(from);
		if (item.status != status) {
			item.status = status;
			// The field is read once into a local, so a setListener(null) between the check and
			// the call cannot lead to a call on null.
			CacheListener current = listener;
			if (current != null) {
				current.onStatusChanged(from, status);
			}
		}
	}
	@Override
	public void setPath(String from, String to) {
		// A null path is stored as "", which keeps getTempPath's length check from failing for
		// paths set here.
		put(from).path = to != null ? to : "";
	}
	@Override
	public void setComplete(String from, boolean value) {
		put(from).downloaded = value;
	}

	private CacheItem put(String from) {
		// The lookup and the insert must run under one lock; otherwise two threads could each
		// create an item for the same URL, and the writes to one of them would be lost.
		synchronized (items) {
			CacheItem item = items.get(from);
			if (item == null) {
				item = new CacheItem();
				items.put(from, item);
			}
			return item;
		}
	}

	private ArrayList<Map.Entry<String, CacheItem>> entries() {
		synchronized (items) {
			// Iterating a view of a synchronizedMap needs its lock, so the entries are copied
			// under it and walked afterwards without blocking setters; the items themselves are
			// not copied, so their fields can still change while being written out.
			return new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
		}
	}

	private void putItem(String from, String path, int progress, boolean downloaded, String status) {
		CacheItem item = put(from);
		item.path = path;
		item.progress = progress;
		item.downloaded = downloaded;
		// valueOf throws IllegalArgumentException for a name that is not a CacheStatus;
		// AudioCacheLoader catches it.
		item.status = CacheStatus.valueOf(status);
	}

	JSONObject toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : entries()) {
			CacheItem item = entry.getValue();
			array.put(new JSONObject().put("url", entry.getKey()).put("path", item.path).put("progress", item.progress)
					.put("downloaded", item.downloaded).put("status", item.status.name()));
		}
		// Layout: cachePath plus an items array of objects with url, path, progress, downloaded
		// and status, the form fromJson reads back.
		return new JSONObject().put("cachePath", cachePath).put("items", array);
	}

	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		// getString, getInt and getBoolean throw JSONException when a key is missing, so a damaged
		// file fails as a whole instead of loading some items.
		map.cachePath = json.getString("cachePath");
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			map.putItem(item.getString("url"), item.getString("path"), item.getInt("progress"),
					item.getBoolean("downloaded"), item.getString("status"));
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ArrayList<Map.Entry<String, CacheItem>> list = entries();
		dest.writeString(cachePath);
		// The count goes before the items so that createFromParcel knows how many records to read.
		dest.writeInt(list.size());
		for (Map.Entry<String, CacheItem> entry : list) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			dest.writeInt(item.progress);
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.status.name());
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			map.cachePath = source.readString();
			int count = source.readInt();
			for (int i = 0; i < count; i++) {
				// Java evaluates arguments left to right, so the reads follow the order
				// writeToParcel used: url, path, progress, downloaded flag (1 or 0), status.
				map.putItem(source.readString(), source.readString(), source.readInt(), source.readInt() != 0, source.readString());
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
