/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a saved playlist
 * file and checks its age, EXPAND builds a new playlist from the current one plus tracks taken
 * from string-array resources, and SAVE writes the current playlist to a private file. Each
 * outcome is announced by broadcast, and each step is recorded through setStatus both in a
 * volatile field and in SharedPreferences, where the static getStatus helpers read it from other
 * components. The loaded or expanded playlist is kept in a static field, so EXPAND and SAVE only
 * succeed after a playlist has been made current. CANCEL is acted on in onStartCommand on the main
 * thread, so it can stop a job the worker is still running.
 */
package com.mivorio.dev137436.app256767;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService for loading, expanding and saving playlists - only one playlist per app should be "Current" at a time
 *
 */
public class Radio28422_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read by onDestroy on the main thread; volatile so each
	 * thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the LOAD and EXPAND handlers on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the running loader, or the saver during a save, so the main thread can mark it
	 * CANCELLED while the worker uses it.
	 */
	private volatile Playlist.FileHandler playlistLoader;
	/**
	 * Holds the running expander so onStartCommand and onDestroy can call cancel on it from the
	 * main thread.
	 */
	private volatile Playlist.Expander playlistExpander;
	
	/**
	 * Static, so the current playlist outlives this service instance and is shared with other
	 * classes in the package through the getter and setter.
	 */
	private static Playlist currentPlaylist;


	public Radio28422_PlaylistManager() {
		super("Radio28422_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Reads the value setStatus stores, so any component can ask without binding to the service.
	 * With no stored value it returns UNKNOWN; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager", MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {

			String storedStatusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());

			storedStatus = PlaylistStatus.valueOf(storedStatusName);
		}

		return storedStatus;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader check is skipped while SAVING because savePlaylist keeps its saver in the same
	 * playlistLoader field; the expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// Don't interrupt saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.state == Playlist.FileHandler.State.PENDING || playlistLoader.state == Playlist.FileHandler.State.RUNNING)) {
			playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
		}

		if (playlistExpander != null
				&& (playlistExpander.state == Playlist.Expander.State.PENDING || playlistExpander.state == Playlist.Expander.State.RUNNING)) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, which is how
	 * CANCEL reaches a loader or expander that onHandleIntent is still running. The CANCEL intent
	 * is still passed to super and queued, and later reaches onHandleIntent, where it does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			if ("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.FileHandler.State.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stopping the service leads to onDestroy, which repeats the cancel checks on the
				// same fields.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each branch sets status before broadcasting, because the error and NOT_LOADED broadcasts
	 * copy the current status into their STATUS extra and receivers may call getStatus.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Intent broadcastIntent;

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day. A value of 0 or less turns off the age check in
				// loadPlaylist.
				long maxAgeOfLoadedPlaylist = intent.getLongExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A null or empty filename skips loading and ends in ERROR_LOADING; with a null
				// filename the error broadcast carries no FILENAME extra.
				if (filename != null && !"".equals(filename)) {
					Playlist nextPlaylist = loadPlaylist(filename, maxAgeOfLoadedPlaylist);

					// Cancellation wins over any result: the flag, or a loader or expander left
					// unfinished, gives CANCELLED_LOADING even when loadPlaylist returned a
					// playlist, which is then not made current.
					if (cancelled || (playlistLoader != null && playlistLoader.isUnfinished()) || (playlistExpander != null && playlistExpander.isUnfinished())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (nextPlaylist != null) {

						// Make the loaded playlist current and announce it
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						Radio28422_PlaylistManager.setCurrentPlaylist(nextPlaylist);

						broadcastIntent.putExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(broadcastIntent);

					} else {
						// The status sent here is the one loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader finished in its ERROR
						// state without throwing.
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist nextPlaylist = null;

				// EXPAND always starts from the current playlist; with none it ends in
				// ERROR_EXPANDING with neither filename nor id in the broadcast.
				final Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand != null) {
					String expandedPlaylistId = playlistToExpand.id;

					// Each resource id defaults to 0 when its extra is missing; all four must name
					// string-array resources, since getStringArray is called on each.
					final int fileResId = intent.getIntExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResId = intent.getIntExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionResId = intent.getIntExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResId = intent.getIntExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check: with the flag true this gives true,
					// and savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean shouldSavePlaylistAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else {
						final Resources resources = getResources();

						if (resources != null) {
							// Stored in the field before addTracks runs so a CANCEL or onDestroy
							// on the main thread can cancel it midway.
							playlistExpander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.playlistEventHandler);

							final String[] allFiles = resources.getStringArray(fileResId);
							final String[] allTitles = resources.getStringArray(titleResId);
							final String[] allDescriptions = resources.getStringArray(descriptionResId);
							final String[] allTrackTypes = resources.getStringArray(trackTypeResId);

							// Copy fields of current playlist to be expanded
							final Playlist.Expander expander = playlistExpander;
							expander.rgbRequiredContrast = playlistToExpand.rgbRequiredContrast;
							expander.playlistEventListener = playlistToExpand.playlistEventListener;
							expander.allowVibrantStyling = playlistToExpand.allowVibrantStyling;
							expander.rgbtoColorStyle = playlistToExpand.rgbtoColorStyle;

							nextPlaylist = expander.addTracks(allFiles, allTitles, allDescriptions, allTrackTypes).createPlaylist();
						}
					}

					// Checked before the result so an expansion cancelled midway reports
					// CANCELLED_EXPANDING under the id of the playlist it started from.
					if (playlistExpander != null && playlistExpander.isUnfinished()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else if (nextPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Make the expanded playlist current and announce it
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						Radio28422_PlaylistManager.setCurrentPlaylist(nextPlaylist);

						broadcastIntent.putExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.PLAYLIST_ID", nextPlaylist.id);

						sendBroadcast(broadcastIntent);

						// Save playlist if specified
						if (shouldSavePlaylistAfterExpanding) {
							// Status then moves from EXPANDED to SAVING and on to SAVED or
							// ERROR_SAVING, each outcome with its own broadcast.
							savePlaylist(nextPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.action.SAVE".equals(action)) {

				// Set even when currentPlaylist or filename is missing, in which case savePlaylist
				// moves straight on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);

			} else if ("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.action.CANCEL".equals(action)) {
				// Handle cancellation in onStartCommand()
			}
		}

	}

	/**
	 * Returns a Playlist only when the file loaded fully and its age is within the limit; every
	 * other outcome returns null and leaves the reason in status. The loader goes into the field
	 * before load is called so the main thread can mark it CANCELLED mid-read.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeOfLoadedPlaylist) {

		Playlist playlist = null;

		// Create a new loader
		playlistLoader = new Playlist.FileHandler();

		try {
			// Taken before the read, so the age is measured from when loading began.
			long now = System.currentTimeMillis();

			playlistLoader.load(this, filename);

			if (!playlistLoader.isUnfinished()) {

				if (playlistLoader.state != Playlist.FileHandler.State.ERROR) {
					// With the default limit of one day, a playlist saved 25 hours earlier is STALE.
					// So is one whose timestamp lies in the future, which gives a negative age.
					long ageMillis = now - playlistLoader.timestamp;

					if (maxAgeOfLoadedPlaylist > 0 && (ageMillis < 0 || ageMillis > maxAgeOfLoadedPlaylist)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// Caught ahead of IOException, its superclass, so a missing file is reported as
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from opening, writing, flushing
	 * or closing all fall through to the single ERROR_SAVING exit below; success returns early to
	 * skip it.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Create a new saver
			playlistLoader = new Playlist.FileHandler(playlistToSave);

			// Kept in playlistLoader so a CANCEL can flag it, while onDestroy leaves it alone as
			// long as status is SAVING.
			final Playlist.FileHandler playlistSaver = playlistLoader;

			try {
				playlistSaver.state = Playlist.FileHandler.State.RUNNING;

				DataOutputStream outputStream = null;
				try {
					// MODE_PRIVATE replaces any existing file of that name. Opening sits inside
					// the inner try, so a failure to open also marks the saver ERROR.
					outputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
					playlistSaver.write(outputStream);
					playlistSaver.state = Playlist.FileHandler.State.DONE;
				} catch (IOException e) {
					playlistSaver.state = Playlist.FileHandler.State.ERROR;
					throw e;
				} finally {
					// The stream is flushed and closed even after a failed write or flush. An
					// IOException from flush or close also reaches the outer catch.
					if (outputStream != null) {
						try {
							outputStream.flush();
						} finally {
							outputStream.close();
						}
					}
				}

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus already returns the new value when the broadcast
	 * that follows goes out.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager", MODE_PRIVATE);

		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * FILENAME and PLAYLIST_ID are added only when non-null: load and save errors carry a
	 * filename, expand errors carry a playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {

		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcastIntent);
	}

}
