package com.mivorio.dev137436.app256767;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index, an order and a repeat mode. A playlist's
 * name is "folder/base name": the folder is the asset folder its ASSET tracks are named in.
 * The screen and AudioService share one Playlist object, on the main thread.
 */
public class Playlist {

	public enum Type {
		AUTOMATIC
	}

	public enum Order {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * MANUAL: the user asked for the next track. AUTOMATIC: the current track has completed.
	 */
	public enum Advance {
		MANUAL,
		AUTOMATIC
	}

	private static final Random RANDOM = new Random();

	public final String id;
	public final String name;
	public final String description;
	public final String className;
	public final Type type;
	public final String folder;
	public final String imagePath;
	public final long timestamp;
	public final List<AudioItem> items;
	public Order order;
	public RepeatMode repeatMode;
	public AudioService.State playerState = AudioService.State.Stopped;

	public final Handler playlistEventHandler;
	public final Handler.Callback playlistEventListener;
	public final float rgbRequiredContrast;
	public final boolean allowVibrantStyling;
	public final int rgbtoColorStyle;

	private int currentIndex = -1;

	/**
	 * The id is the builder's id, or else its name.
	 */
	public Playlist(Builder builder, Context context) {
		id = builder.id != null ? builder.id : builder.name;
		name = builder.name;
		description = builder.description;
		className = builder.className;
		type = builder.type;
		folder = (name != null) && (name.lastIndexOf('/') != -1) ? name.substring(0, name.lastIndexOf('/')) : null;
		imagePath = builder.imagePath;
		timestamp = builder.timestamp;
		items = builder.items;
		order = builder.order;
		repeatMode = builder.repeatMode;
		playlistEventHandler = builder.playlistEventHandler;
		playlistEventListener = builder.playlistEventListener;
		rgbRequiredContrast = builder.rgbRequiredContrast;
		allowVibrantStyling = builder.allowVibrantStyling;
		rgbtoColorStyle = builder.rgbtoColorStyle;
	}

	/**
	 * Whether this app's playlists go through Radio28422_PlaylistManager (load, expand, save)
	 * rather than being built on the screen.
	 */
	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/**
	 * Playlists are shared by the screen and the service without locks, so they are compared and
	 * handed over on the main thread only.
	 */
	public static void checkState() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Playlists are handed over on the main thread only");
		}
	}

	public int size() {
		return items == null ? 0 : items.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < size());
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String urlAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * An index outside the list leaves no current track (-1).
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && (index == currentIndex);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Two playlists are the same list when they have the same id, whatever their contents.
	 */
	public boolean isSame(Playlist other) {
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/**
	 * Moves to the next track and says whether there is one. SHUFFLE picks another track at
	 * random. SEQUENTIAL moves on by one; after the last track it wraps to the first, except when
	 * a track completed (AUTOMATIC) and the repeat mode is not ALL_TRACKS: then playing ends
	 * (false, the index stays). A completed track under ONE_TRACK stays current.
	 */
	public boolean next(Advance advance) {
		int count = size();
		if (count == 0) {
			return false;
		}

		if ((advance == Advance.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
			return true;
		}

		if (order == Order.SHUFFLE) {
			currentIndex = randomOtherIndex(count);
			return true;
		}

		int nextIndex = currentIndex + 1;
		if (nextIndex >= count) {
			if ((advance == Advance.AUTOMATIC) && (repeatMode != RepeatMode.ALL_TRACKS)) {
				return false;
			}
			nextIndex = 0;
		}
		currentIndex = nextIndex;
		return true;
	}

	/**
	 * Moves to the previous track (the user asked for it): SEQUENTIAL goes back by one, from the
	 * first track to the last; SHUFFLE picks another track at random. False when the list is
	 * empty.
	 */
	public boolean previous() {
		int count = size();
		if (count == 0) {
			return false;
		}

		if (order == Order.SHUFFLE) {
			currentIndex = randomOtherIndex(count);
		} else {
			currentIndex = (currentIndex <= 0 ? count : currentIndex) - 1;
		}
		return true;
	}

	private int randomOtherIndex(int count) {
		if (!isValidIndex(currentIndex)) {
			return RANDOM.nextInt(count);
		}
		if (count == 1) {
			return currentIndex;
		}
		int index = RANDOM.nextInt(count - 1);
		return index >= currentIndex ? index + 1 : index;
	}

	/**
	 * The settings a Playlist is made from. Its state tells how far a builder has come: the
	 * screen, FileHandler and Expander set it while they fill in the items.
	 */
	public static class Builder {

		public enum State {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED,
			ERROR
		}

		private final Context context;

		public volatile State state = State.PENDING;
		public String id;
		public String name;
		public String description;
		public String className;
		public Type type = Type.AUTOMATIC;
		public String imagePath;
		public long timestamp;
		public List<AudioItem> items;
		public Order order = Order.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		public Handler playlistEventHandler;
		public Handler.Callback playlistEventListener;
		public float rgbRequiredContrast;
		public boolean allowVibrantStyling;
		public int rgbtoColorStyle;

		public Builder(Context context) {
			this.context = context;
		}

		public Playlist build() {
			return new Playlist(this, context);
		}

		/**
		 * True until the work has come to its own end (DONE or ERROR): a pending or cancelled
		 * piece of work has not finished either.
		 */
		public boolean isUnfinished() {
			State s = state;
			return (s != State.DONE) && (s != State.ERROR);
		}
	}

	/**
	 * Reads and writes a playlist file (JSON) in the app's private files. Its state is CANCELLED
	 * when someone stopped it, ERROR when the file could not be read or parsed, DONE after a
	 * whole file was read or written.
	 */
	public static class FileHandler extends Builder {

		public FileHandler() {
			super(null);
		}

		public FileHandler(Playlist playlist) {
			super(null);
			id = playlist.id;
			name = playlist.name;
			description = playlist.description;
			className = playlist.className;
			type = playlist.type;
			imagePath = playlist.imagePath;
			timestamp = playlist.timestamp;
			items = playlist.items;
			order = playlist.order;
			repeatMode = playlist.repeatMode;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and any other IOException
		 * from reading it (both leave ERROR). A file that is no playlist leaves ERROR as well.
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.RUNNING;

			String text;
			try {
				InputStream in = context.openFileInput(filename);
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
					text = bytes.toString("UTF-8");
				} finally {
					in.close();
				}
			} catch (IOException e) {
				state = State.ERROR;
				throw e;
			}

			try {
				JSONObject json = new JSONObject(text);
				id = string(json, "id");
				name = string(json, "name");
				description = string(json, "description");
				className = string(json, "className");
				type = Type.valueOf(json.getString("type"));
				imagePath = string(json, "imagePath");
				timestamp = json.getLong("timestamp");
				order = Order.valueOf(json.getString("order"));
				repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));

				items = null;
				JSONArray array = json.optJSONArray("items");
				if (array != null) {
					List<AudioItem> loaded = new ArrayList<>(array.length());
					for (int i = 0; i < array.length(); i++) {
						if (state == State.CANCELLED) {
							return;
						}
						JSONObject entry = array.getJSONObject(i);
						AudioItem.Builder item = new AudioItem.Builder();
						item.uri = string(entry, "uri");
						item.title = string(entry, "title");
						item.description = string(entry, "description");
						item.subtitle = string(entry, "subtitle");
						item.metadata = string(entry, "metadata");
						item.note = string(entry, "note");
						item.type = AudioItem.Type.valueOf(entry.getString("type"));
						loaded.add(item.build());
					}
					items = loaded;
				}
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				state = State.ERROR;
				return;
			}

			if (state == State.RUNNING) {
				state = State.DONE;
			}
		}

		public void write(DataOutputStream outputStream) throws IOException {
			try {
				JSONObject json = new JSONObject();
				json.put("id", id);
				json.put("name", name);
				json.put("description", description);
				json.put("className", className);
				json.put("type", type.name());
				json.put("imagePath", imagePath);
				json.put("timestamp", timestamp);
				json.put("order", order.name());
				json.put("repeatMode", repeatMode.name());
				if (items != null) {
					JSONArray array = new JSONArray();
					for (AudioItem item : items) {
						JSONObject entry = new JSONObject();
						entry.put("uri", item.uri);
						entry.put("title", item.title);
						entry.put("description", item.description);
						entry.put("subtitle", item.subtitle);
						entry.put("metadata", item.metadata);
						entry.put("note", item.note);
						entry.put("type", item.type.name());
						array.put(entry);
					}
					json.put("items", array);
				}
				outputStream.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static String string(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}
	}

	/**
	 * Builds a playlist from the track resource arrays (files, titles, descriptions, AudioItem.Type
	 * names) on the caller's thread; cancel() from another thread stops it between tracks.
	 */
	public static class Expander extends Builder {

		public Expander(String id, Handler playlistEventHandler) {
			super(null);
			this.id = id;
			this.name = id;
			this.playlistEventHandler = playlistEventHandler;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		/**
		 * The four arrays must have the same length, else the state becomes ERROR.
		 */
		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == State.CANCELLED) {
				return this;
			}
			state = State.RUNNING;

			if ((files == null) || (titles == null) || (descriptions == null) || (trackTypes == null)
					|| (files.length != titles.length) || (files.length != descriptions.length) || (files.length != trackTypes.length)) {
				state = State.ERROR;
				return this;
			}

			List<AudioItem> tracks = new ArrayList<>(files.length);
			for (int index = 0; index < files.length; index++) {
				if (state == State.CANCELLED) {
					return this;
				}
				AudioItem.Builder item = new AudioItem.Builder();
				item.uri = files[index];
				item.title = titles[index];
				item.description = descriptions[index];
				item.type = AudioItem.Type.valueOf(trackTypes[index]);
				tracks.add(item.build());
			}

			items = tracks;
			timestamp = System.currentTimeMillis();
			state = State.DONE;
			return this;
		}

		/**
		 * The playlist, or null unless addTracks finished (DONE).
		 */
		public Playlist createPlaylist() {
			return state == State.DONE ? build() : null;
		}
	}
}
