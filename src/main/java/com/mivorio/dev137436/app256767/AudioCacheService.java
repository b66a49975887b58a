/*
 * Runs as an Android service that keeps a map of audio cache entries keyed by source URI, forwards
 * the CacheStore calls to it, and coordinates downloads, deletes, saves and loads of that map.
 * Intents reaching onStartCommand are dispatched by action to download, deleteItem, saveCache or
 * loadCache, and each of these starts a separate worker service or task. The workers report back
 * through broadcasts caught by the three inner receivers, which update item status and
 * re-broadcast the outcome under the AudioCache action names. Saving and loading share state: a
 * load asked for while a save runs is parked in pendingFileName and started once that save
 * succeeds, fails or is cancelled. onCreate attaches a listener to the cache and registers the
 * receivers. onDestroy unregisters them, saves to the last loaded file name, then drops the cache.
 */
package com.mivorio.dev137436.app256767;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev137436.app256767.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by delegating to the cache field, and adds download, delete and
 * persistence operations that run in other services and finish asynchronously through broadcasts.
 */
public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Replaced as a whole when a load finishes, so any listener has to be attached again to each
	 * new map. It is null after onDestroy.
	 */
	CacheStore cache;
	/**
	 * Name of the file the current map was loaded from; onDestroy saves back to it. It stays empty
	 * until the first load succeeds, and saveCache ignores an empty name.
	 */
	String loadedFileName;
	/**
	 * Load request held back while a save is running; empty means none is waiting.
	 */
	String pendingFileName;
	private final Handler handler = new Handler();
	private boolean saving;
	/**
	 * Name passed to the running saver; only saver broadcasts carrying this name are acted on, and
	 * a second save for the same name is dropped while it is set.
	 */
	private String savingFileName;
	private boolean loading;
	/**
	 * Name passed to the running loader; loader broadcasts for any other name are ignored.
	 */
	private String loadingFileName;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	public AudioCacheService () {
		loadedFileName = "";
		pendingFileName = "";
		cache = new AudioCacheMap();
	}
	/**
	 * Outside listener kept on the service, not on the map. The wrapper listeners read this field
	 * on every call, so it keeps working after the map is replaced by a load.
	 */
	private CacheListener listener;
	/**
	 * The getters from here to createPath forward to the map and fall back to false, an empty
	 * item, NONE or an empty string when there is no map, as after onDestroy.
	 */
	@Override
	public final boolean hasItem(String from)
	{
		if (cache != null) {
			return cache.hasItem(from);
		}
		return false;
	}
	@Override
	public final boolean isDownloaded(String from)
	{
		if (cache != null) {
			return cache.isDownloaded(from);
		}
		return false;
	}
	@Override
	public final CacheItem getItem(String from) {
		if (cache != null) {
			return cache.getItem(from);
		}
		return CacheItem.empty();
	}
	@Override
	public final CacheStatus getStatus(String from) {
		if (cache != null) {
			return cache.getStatus(from);
		}
		return CacheStatus.NONE;
	}
	@Override
	public final String getPath(String from) {
		if (cache != null) {
			return cache.getPath(from);
		}
		return "";
	}
	@Override
	public final String getTempPath(String from) {
		if (cache != null) {
			return cache.getTempPath(from);
		}
		return "";
	}
	@Override
	public final String getCachePath() {
		if (cache != null) {
			return cache.getCachePath();
		}
		return "";
	}
	@Override
	public final String createPath(String from) {
		if (cache != null) {
			return cache.createPath(from);
		}
		return "";
	}
	/**
	 * Stored here rather than passed to the map; status changes reach it through the wrapper
	 * listener set in onCreate and after each load.
	 */
	@Override
	public final void setListener(CacheListener value) {
		listener = value;
	}
	/**
	 * The setters forward to the map and do nothing when there is no map.
	 */
	@Override
	public final void setProgress(String from, int value) {
		if (cache != null) {
			cache.setProgress(from, value);
		}
	}
	@Override
	public final void setProgressAndStatus(String from, int value, CacheStatus status) {
		if (cache != null) {
			cache.setProgressAndStatus(from, value, status);
		}
	}
	@Override
	public final void setStatus(String from, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(from, status);
		}
	}
	@Override
	public final void setPath(String from, String to) {
		if (cache != null) {
			cache.setPath(from, to);
		}
	}
	@Override
	public final void setComplete(String from, boolean value) {
		if (cache != null) {
			cache.setComplete(from, value);
		}
	}
	/**
	 * Returns true when the file is already cached or a download has been started, and false on a
	 * missing map, an empty URI or no network. The result of the download itself arrives later
	 * through FileDownloaderReceiver.
	 */
	public final boolean download(final String from, boolean overwrite, final boolean autoPlay) {
		if (cache == null || from == null || from.length() <= 0) {
			return false;
		}
		// Shortcut without network: the entry must be marked downloaded and its file must still
		// exist. If the entry says downloaded but the file is gone, the code goes on to download
		// it again.
		if (!overwrite) {
			if (cache.isDownloaded(from)) {
				String toPath = cache.getPath(from);
				if (new File(toPath).exists()) {
					cache.setStatus(from, CacheStatus.READY);
					//We already have this in the audioCache, just broadcast that it is there,
					//then we're done
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev137436.app256767.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev137436.app256767.extra.FROM_URI", from);
					intent.putExtra("com.mivorio.dev137436.app256767.extra.TO_PATH", toPath);
					intent.putExtra("com.mivorio.dev137436.app256767.extra.AUTOPLAY", autoPlay);
					sendBroadcast(intent);
					return true;
				}
			}
		}

		// Returns before any status change, so an offline request does not leave the item marked
		// QUEUED.
		if (!NetworkStatus.isConnected()) {
			//No Internet Connection error
			return false;
		}

		// The item stays QUEUED until the downloader's DOWNLOADING broadcast moves it on.
		cache.setStatus(from, CacheStatus.QUEUED);

		//Make sure the directory exists
		File outDir = new File(cache.getCachePath());
		if (!outDir.exists()) {
			outDir.mkdirs();
		}

		// A fresh path is created and stored for every download, replacing any earlier path of the
		// item.
		String newPath = cache.createPath(from);
		cache.setPath(from, newPath);
		
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.mivorio.dev137436.app256767.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev137436.app256767.extra.TO_PATH", cache.getPath(from));
		intent.putExtra("com.mivorio.dev137436.app256767.extra.ACCEPT_HEADER", "audio/*"); //only audio files
		intent.putExtra("com.mivorio.dev137436.app256767.extra.AUTOPLAY", autoPlay);
		// The downloader always gets OVERWRITE false; the overwrite argument only decides whether
		// the cached-file shortcut above is skipped.
		intent.putExtra("com.mivorio.dev137436.app256767.extra.OVERWRITE", false);
		ArrayList<String> badMimeTypes = new ArrayList<String>();
		badMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.mivorio.dev137436.app256767.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
		// Returns as soon as the downloader service is asked to start, before any data arrives.
		startService(intent);
		return true;
	}
	/**
	 * Acts only on items marked downloaded. It returns true once such an item has a path, even
	 * when the path is empty and nothing is done, or when the file delete later fails and is
	 * reported by broadcast.
	 */
	public final boolean deleteItem(final String from) {
		if (cache != null && from != null && from.length() > 0 && cache.isDownloaded(from)) {
			final String path = cache.getPath(from);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					//Create command to delete the actual file
					new CacheDeleteTask(new CacheDeleteTask.DeleteCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								// The entry is kept: it is marked incomplete and READY, so a later
								// download can refill it.
								cache.setComplete(from, false);
								cache.setStatus(from, CacheStatus.READY);
								//Broadcast: File deleted
								Intent intent = new Intent();
								intent.setAction("com.mivorio.dev137436.app256767.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.mivorio.dev137436.app256767.extra.FROM_URI", from);
								intent.putExtra("com.mivorio.dev137436.app256767.extra.TO_PATH", path);
								sendBroadcast(intent);
							} else {
								//Broadcast: Unable to delete file
								String error = getString(R.string.unable_to_delete_file, path);
								Intent intent = new Intent();
								intent.setAction("com.mivorio.dev137436.app256767.AudioCache.broadcast.ERROR");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.mivorio.dev137436.app256767.extra.ERROR_MESSAGE", error);
								intent.putExtra("com.mivorio.dev137436.app256767.extra.FILE", from);
								sendBroadcast(intent);
							}
							
						}
					}).execute(path);
				} else {
					//The file is already gone, just clean up the cache
					cache.setComplete(from, false);
					cache.setStatus(from, CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * A request for the name already loading is dropped until the loader reports back and
	 * loadingFileName is cleared. A request made while a save runs waits for it as pendingFileName.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
			if (saving) {
				pendingFileName = fileName;
			} else if (!fileName.equals(loadingFileName)) {
				// Guarded by the check above, a repeat request for the name being loaded starts no
				// second loader.
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev137436.app256767.extra.FILENAME", fileName);
				loading = true;
				loadingFileName = fileName;
				startService(intent);
				// A load that was parked for this name is now running, so it no longer needs to
				// wait.
				if (fileName.equals(pendingFileName)) {
					pendingFileName = "";
				}
			}
		}
	}
	/**
	 * Sends the whole map as a parcelable extra to the saver service. A save for the name already
	 * being saved is dropped. A save for another name starts at once and replaces savingFileName,
	 * so reports for the earlier name are then ignored.
	 */
	final void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && cache != null) {
			if (!fileName.equals(savingFileName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// The map must be an AudioCacheMap here, since only that type is passed as the
				// parcelable extra.
				intent.putExtra("com.mivorio.dev137436.app256767.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				intent.putExtra("com.mivorio.dev137436.app256767.extra.FILENAME", fileName);
				saving = true;
				savingFileName = fileName;
				startService(intent);
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Clients that bind receive this service instance through the binder and can call its
		// methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	/**
	 * Generic error with an empty FILE extra and no message, used when there is nothing more
	 * specific to report.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app256767.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app256767.extra.FILE", "");
		sendBroadcast(intent);
	}
	final void broadcastStatus(final String from, final CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app256767.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by its enum name, so receivers compare strings such as DOWNLOADING.
		intent.putExtra("com.mivorio.dev137436.app256767.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev137436.app256767.extra.FILE", from);
		sendBroadcast(intent);
	}
	final void broadcastCancelled(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app256767.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app256767.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	/**
	 * Each supported action maps onto one public operation. Save and load fall back to the default
	 * data file name when FILENAME is missing or empty.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
		String action = intent.getAction();
		// START needs no work of its own; starting the service has already run onCreate.
		if (action.equals("com.mivorio.dev137436.app256767.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev137436.app256767.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.mivorio.dev137436.app256767_cache.dat";
			}
			saveCache(fileName);
		} else if (action.equals("com.mivorio.dev137436.app256767.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.mivorio.dev137436.app256767_cache.dat";
			}
			loadCache(fileName);
		} else if (action.equals("com.mivorio.dev137436.app256767.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev137436.app256767.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app256767.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app256767.extra.AUTOPLAY", false);
			download(from, overwrite, autoPlay);
		} else if (action.equals("com.mivorio.dev137436.app256767.AudioCache.action.DELETE")) {
			String from = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.FROM_URI");
			deleteItem(from);
		}
		// START_NOT_STICKY: if the system kills the service, it is not recreated until another
		// start request arrives.
		return START_NOT_STICKY;
    }
    @Override
	public void onCreate() {
		// Initialised here, before any download checks NetworkStatus.isConnected.
		NetworkStatus.init(this);
		//Replace a missing cache or the shared empty one with a new cache
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

		//Attach the AudioCacheMap to this service
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String from, CacheStatus status) {
				broadcastStatus(from, status);
				if (listener != null) {
					listener.onStatusChanged(from, status);
				}
			}
		});
		//Create the receivers for the various tasks this service can launch
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev137436.app256767.FileDownloader.broadcast.DOWNLOADED"
			);
			filter.addAction("com.mivorio.dev137436.app256767.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev137436.app256767.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app256767.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			registerAppReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev137436.app256767.AudioCacheSaver.broadcast.SAVED"
			);
			filter.addAction("com.mivorio.dev137436.app256767.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app256767.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			registerAppReceiver(saverReceiver, filter);
			// The save state is reset together with the receiver, since no saver report could have
			// been heard before it existed.
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev137436.app256767.AudioCacheLoader.broadcast.LOADED"
			);
			filter.addAction("com.mivorio.dev137436.app256767.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app256767.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			registerAppReceiver(loaderReceiver, filter);
			loading = false;
			loadingFileName = "";
		}
	}
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// On API 33 and later the receiver is registered as not exported, so only broadcasts from
		// inside this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	@Override
	public void onDestroy() {
		//Remove receivers
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFileName before the final saveCache below keeps the same-name guard
			// from dropping that save.
			saving  = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		//Save the cache
		saveCache(loadedFileName);
		
		//Detach from AudioCacheMap
		if (cache != null) {
			cache.setListener(null);
		}
		// From here on the delegating methods return their fallback values.
		cache = null;
	}

	/**
	 * Turns FileDownloader broadcasts into status changes on the map and AudioCache broadcasts for
	 * the app. Broadcasts for URIs with no entry in the map are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// DOWNLOADING is checked on its own, and the other three actions form a chain; each
			// broadcast carries one action, so only one branch runs.
			if ("com.mivorio.dev137436.app256767.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.hasItem(from)) {
					String toPath = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.TO_PATH");
					cache.setStatus(from, CacheStatus.DOWNLOADING);
					//re-broadcast the downloading message from the service, we want
					//to let the application know that the item is currently downloading
					Intent downloading = new Intent();
					downloading.setAction("com.mivorio.dev137436.app256767.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra("com.mivorio.dev137436.app256767.extra.FROM_URI", from);
					downloading.putExtra("com.mivorio.dev137436.app256767.extra.TO_PATH", toPath);
					sendBroadcast(downloading);
				}
			}
			
			if ("com.mivorio.dev137436.app256767.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.hasItem(from)) {
					String toPath = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.TO_PATH");
					// The entry is marked complete before its status becomes DOWNLOADED, and the
					// re-broadcast carries the AUTOPLAY flag given to download.
					cache.setComplete(from, true);
					cache.setStatus(from, CacheStatus.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app256767.extra.AUTOPLAY", false);

					//re-broadcast downloaded message from the service after the cache
					//is updated, so the application knows the item has finished downloading
					Intent downloaded = new Intent();
					downloaded.setAction("com.mivorio.dev137436.app256767.AudioCache.broadcast.DOWNLOADED");
					downloaded.addCategory(Intent.CATEGORY_DEFAULT);
					downloaded.putExtra("com.mivorio.dev137436.app256767.extra.FROM_URI", from);
					downloaded.putExtra("com.mivorio.dev137436.app256767.extra.TO_PATH", toPath);
					downloaded.putExtra("com.mivorio.dev137436.app256767.extra.AUTOPLAY", autoPlay);
					sendBroadcast(downloaded);
				}
			} else if ("com.mivorio.dev137436.app256767.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.hasItem(from)) {
					// A cancelled download only changes the status; nothing is re-broadcast beyond
					// what the status change sends.
					cache.setStatus(from, CacheStatus.CANCELLED);
				}
			} else if ("com.mivorio.dev137436.app256767.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.hasItem(from)) {
					cache.setStatus(from, CacheStatus.ERROR);
					//Pass on the downloader's error message, if any.
					String message = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Intent error = new Intent();
						error.setAction("com.mivorio.dev137436.app256767.AudioCache.broadcast.ERROR");
						error.addCategory(Intent.CATEGORY_DEFAULT);
						error.putExtra("com.mivorio.dev137436.app256767.extra.ERROR_MESSAGE", message);
						error.putExtra("com.mivorio.dev137436.app256767.extra.FILE", from);
						sendBroadcast(error);
					} else {
						// With no message from the downloader, the generic error is sent, so the
						// FILE extra is empty rather than the URI.
						broadcastError();
					}
				}
			}
		}
	}
	/**
	 * Every saver outcome for the current save clears the save state and then starts any load that
	 * was waiting for it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app256767.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.FILENAME");
				//fileName should always be equal to "savingFileName", but check anyway
				if (fileName != null && fileName.equals(savingFileName)) {
					Intent saved = new Intent();
					saved.setAction("com.mivorio.dev137436.app256767.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.mivorio.dev137436.app256767.extra.FILENAME", fileName);
					sendBroadcast(saved);
					// saving must be false before loadCache is called below, or the load would be
					// parked again instead of starting.
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						//We've got a load waiting for this save to finish
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev137436.app256767.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.FILENAME");
				//fileName should always be equal to "savingFileName", but check anyway
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						//We've got a load waiting for this save to finish
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev137436.app256767.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.FILENAME");
				//fileName should always be equal to "savingFileName", but check anyway
				if (fileName != null && fileName.equals(savingFileName)) {
					// The saver's failure is reported as the generic error, without a message or
					// file name.
					broadcastError();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						//We've got a load waiting for this save to finish
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	/**
	 * On LOADED the map is replaced by the one parcelled in the broadcast. Cancel and error only
	 * clear the load state and leave the current map in use.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app256767.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.FILENAME");
				//fileName should always be equal to "loadingFileName", but check anyway
				if (fileName != null && fileName.equals(loadingFileName)) {
					
					// Recorded so that onDestroy saves the map back to the file it came from.
					loadedFileName = fileName;
					
					AudioCacheMap tempCache = intent.getParcelableExtra("com.mivorio.dev137436.app256767.extra.AUDIO_CACHE");
					cache = tempCache;
					//A pending load of this same file is no longer needed
					if (fileName.equals(pendingFileName)) {
						pendingFileName = "";
					}
					// The parcelled map arrives with no listener, so the same wrapper as in
					// onCreate is attached to it.
					cache.setListener(new CacheListener() {
						@Override
						public void onStatusChanged(String from,
								CacheStatus status) {
							broadcastStatus(from, status);
							//If the calling activity has registered to hear about status changed events
							//then just pass it along
							if (listener != null) {
								listener.onStatusChanged(from, status);
							}
						}
					});

					Intent loaded = new Intent();
					loaded.setAction("com.mivorio.dev137436.app256767.AudioCache.broadcast.LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					loaded.putExtra("com.mivorio.dev137436.app256767.extra.FILENAME", fileName);
					sendBroadcast(loaded);

					// The load state is cleared only after the new map is in place and the LOADED
					// broadcast is sent.
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev137436.app256767.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.FILENAME");
				//fileName should always be equal to "loadingFileName", but check anyway
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev137436.app256767.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.FILENAME");
				//fileName should always be equal to "loadingFileName", but check anyway
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}		
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
}
