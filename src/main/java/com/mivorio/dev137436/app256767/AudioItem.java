package com.mivorio.dev137436.app256767;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. An ASSET's uri is a file name relative to the playlist's asset
 * folder; a REMOTE file's and a STREAM's uri is its URL.
 */
public class AudioItem implements Parcelable {

	/**
	 * The names are the values of the Radio28422_track_types array.
	 */
	public enum Type {
		ASSET,
		REMOTE,
		STREAM;

		public boolean isStream() {
			return this == STREAM;
		}
	}

	public static class Builder {
		public String uri;
		public String title;
		public String description;
		public String subtitle;
		public String metadata;
		public String note;
		public Type type = Type.ASSET;

		public AudioItem build() {
			return new AudioItem(uri, title, description, subtitle, metadata, note, type);
		}
	}

	private static final AudioItem EMPTY = new Builder().build();

	public final String uri;
	public final String title;
	public final String description;
	public final String subtitle;
	public final String metadata;
	public final String note;
	public final Type type;

	AudioItem(String uri, String title, String description, String subtitle, String metadata, String note, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.subtitle = subtitle;
		this.metadata = metadata;
		this.note = note;
		this.type = type;
	}

	/**
	 * The one shared item that stands for "no item": it has no uri.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Two items are the same track when both exist and their uris are equal.
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return (a != null) && (b != null) && (a.uri != null) && a.uri.equals(b.uri);
	}

	/**
	 * The last path segment of a file name or URL, without query or fragment: "a/b.mp3?x" gives
	 * "b.mp3".
	 */
	public static String fileName(String uri) {
		if (uri == null) {
			return "";
		}

		String name = uri;
		int end = name.length();
		int query = name.indexOf('?');
		if (query != -1) {
			end = query;
		}
		int fragment = name.indexOf('#');
		if ((fragment != -1) && (fragment < end)) {
			end = fragment;
		}
		name = name.substring(0, end);
		return name.substring(name.lastIndexOf('/') + 1);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * Only a remote file can go to the download cache: assets are already here and a stream never
	 * ends.
	 */
	public boolean isDownloadable() {
		return type == Type.REMOTE;
	}

	/**
	 * A remote file's or stream's URL means something to others; an asset's file name does not.
	 */
	public boolean isUriShareable() {
		return (type != Type.ASSET) && (uri != null) && (uri.length() > 0);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return equal(uri, other.uri) && equal(title, other.title) && equal(description, other.description)
				&& equal(subtitle, other.subtitle) && equal(metadata, other.metadata) && equal(note, other.note)
				&& type == other.type;
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] { uri, title, description, subtitle, metadata, note, type });
	}

	private static boolean equal(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(subtitle);
		dest.writeString(metadata);
		dest.writeString(note);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), Type.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
