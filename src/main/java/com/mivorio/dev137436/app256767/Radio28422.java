/*
 * Runs a radio screen that lists a playlist of tracks in a RecyclerView and drives playback
 * through a bound AudioService, while a bound AudioCacheService tracks download and play states
 * per track. The playlist is either built at once from four parallel string-array resources or,
 * when Playlist.isExpandable says so, loaded, expanded and saved by Radio28422_PlaylistManager,
 * whose results come back as broadcasts to PlaylistManagerReceiver. Services are bound and
 * receivers registered in onStart and released in onStop, so audioService and audioCacheService
 * stay null until their connection callbacks fire. Context-menu items carry the playlist position
 * as item id and the action as group id, which drives ringtone setting behind two permission
 * steps, sharing, downloads and a two-dialog track info fetch.
 */
package com.mivorio.dev137436.app256767;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the player buttons and as both adapter callbacks, so the
 * TrackListAdapter created in refreshPlaylistList reports track taps and context-menu requests
 * straight back to this activity.
 */
public class Radio28422 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnTrackContextMenuListener
{
    /**
     * -1 means not yet resolved. onCreate fills it once from AppName.getResId, and the share paths
     * pass it to AppName.getLabel to build fallback text when no track text is available.
     */
    int appNameResId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio28422_activity_title);

        // The player controls sit in a ViewStub that is swapped for the radio_controls layout
        // here. Because setInflatedId is given NO_ID, the inflated root keeps whatever id it has
        // in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button field is looked up only when still null, and a listener is attached only to
        // buttons the inflated layout actually contains. A layout without one of them is tolerated
        // here and in updatePlayPauseButtons, which repeats the same lazy lookup.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler: this view is used without null checks here and in
        // several later handlers that fetch its adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppName.getResId(this);
        }

        // True when the saved state had a track-info fetch in progress or the info dialog open. It
        // decides the maximum age passed to loadPlaylist below, so that a recreated screen showing
        // track info does not reload a recent playlist.
        boolean restoringTrackInfo;
        // Restores the fields that onSaveInstanceState writes, under the same keys. A missing key
        // gives null for strings and items, false for booleans and the stated default 0 for the
        // scroll offset.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // statusText is restored either way; only a non-null value is pushed into the title
            // view, so an absent saved status leaves the layout's own title text in place.
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Cleared on every create. When needsRefresh is set, refreshPlaylistList and the service
        // connection callback start track 0.
        needsRefresh = false;
        // While the playlist manager is already loading or expanding, nothing new is started here;
        // the result arrives later through PlaylistManagerReceiver, which replaces the playlist
        // and refreshes the list.
        if (!Radio28422_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is fetched asynchronously and needs the refresh menu action,
            // so needRefreshAction is raised. A non-expandable one is built synchronously in the
            // else branch from resources.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A day is the maximum age handed to the playlist manager. While track info is
                // shown or still being fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // build the playlist directly from the bundled track resources
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same name is set in expandPlaylist, so the statically built playlist and an
                // expanded one carry matching names.
                builder.name = "Radio28422/radio_playlist_256767_137436_28422";
                builder.state = Playlist.Builder.State.RUNNING;
                Resources resources = getResources();
                // Four parallel arrays: entry i of each describes track i, giving its uri, title,
                // description and type name.
                String[] trackFiles = resources.getStringArray(R.array.Radio28422_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Radio28422_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Radio28422_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Radio28422_track_types);
                // items stays null unless all four arrays exist and have equal lengths. Example:
                // three files but two titles leave items null, yet the block still stamps the time
                // and sets state DONE, giving a playlist with no items.
                builder.items = null;
                // Breaking out of this labelled block on cancellation skips the timestamp and the
                // DONE state, so a cancelled build keeps state CANCELLED. The state is checked
                // before each item is added.
                buildItems:
                {
                    if ((trackFiles != null) && (trackTitles != null) && (trackDescriptions != null) && (trackTypes != null)
                            && (trackFiles.length == trackTitles.length) && (trackFiles.length == trackDescriptions.length)
                            && (trackFiles.length == trackTypes.length))
                    {
                        builder.items = new ArrayList<>(trackFiles.length);
                        int length = trackFiles.length;
                        for (int index = 0; index < length; index++)
                        {
                            if (builder.state == Playlist.Builder.State.CANCELLED)
                            {
                                break buildItems;
                            }

                            String file = trackFiles[index];
                            // valueOf throws IllegalArgumentException when a type string does not
                            // exactly name an AudioItem.Type constant; nothing here catches it, so
                            // every entry in the types array must be a valid constant name.
                            AudioItem.Type itemType = AudioItem.Type.valueOf(trackTypes[index]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = trackTitles[index];
                            itemBuilder.description = trackDescriptions[index];
                            itemBuilder.type = itemType;
                            AudioItem audioItem = itemBuilder.build();
                            builder.items.add(audioItem);
                        }
                    }

                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.DONE;
                }
                builder.type = Playlist.Type.AUTOMATIC;
                // On a fresh instance both playlist and audioService are still null at this point,
                // so currentPlaylistMode yields SEQUENTIAL for the statically built playlist.
                builder.order = currentPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
                // Creates the adapter on first use, or hands it the new playlist, then scrolls to
                // the list position saved by savePlaybackState.
                refreshPlaylistList();
            }
        }
        else
        {
            // Without saved state both flags are recomputed from Playlist.isExpandable. After a
            // restore they keep their saved values so the refresh action matches the screen before
            // recreation.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            // Shows the spinner on the refresh action, or defers it until the options menu exists,
            // while the manager is expanding; PlaylistManagerReceiver hides it when expansion
            // ends.
            if (Radio28422_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The hardware volume keys change media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ContentAds.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // Passing -1 makes applyToolbarColor take the foreground color from the toolbar theme
        // instead of a given color.
        applyToolbarColor(-1);
    }

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private int toolbarSwatchColor;

    /**
     * True while dialog 2 should be visible. showTrackInfo sets it before showing the dialog; the
     * OK button and cancelling clear it. It is saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in dialog 2, filled by showTrackInfo and saved across recreation. A null or
     * empty value hides that field's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView; showTrackInfo resets it to 0 and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;

    private static boolean firstRun = true;

    /**
     * Item whose info is being fetched for dialog 3. Set before showDialog(3), cleared by
     * showTrackInfo, by cancelling the progress dialog, by an asset open failure and in onDestroy.
     * A non-null value is saved under GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when showTrackInfo runs.
     */
    TrackInfoTask pendingLoadTask;
    /**
     * Stream uri compared by isNewBadHtml: when a stream item's uri equals it, no StreamInfoTask
     * is started and the dialog shows empty stats at once. Saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * The playlist shown by the list. PlaylistManagerReceiver replaces it with loaded or expanded
     * results, and onServiceConnected swaps in the service's own object when both are the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * True when the playlist comes from Radio28422_PlaylistManager. It makes onRestart reload or
     * re-expand and onStop save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the list and the service are ready; consumed by
     * refreshPlaylistList or onServiceConnected.
     */
    private boolean needsRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu removed it or is not yet created.
     * showRefreshAction puts a spinner into it and hideRefreshAction takes it out.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner then. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists need it.
     */
    private boolean needRefreshAction;

    /**
     * Pending ringtone action (1 ringtone, 2 notification sound, 3 alarm sound) and its playlist
     * position, held while the user passes the write-settings and storage permission steps. -1
     * means none pending; every completed, denied or cancelled path resets both.
     */
    private int permissionRequestType = -1;
    private int permissionItemId = -1;

    private String statusText;

    /**
     * Default play mode read from PodcastPreferences on each onStart.
     */
    private PlayMode playbackType = PlayMode.STREAM;

    /**
     * Reused by showToast, so a new mode message replaces the text of the previous toast instead
     * of queueing a second one.
     */
    private Toast toast = null;
    private CacheStore cacheStore;
    /**
     * Tint for the player icons and texts, computed by applyToolbarColor. The initial value only
     * stays in effect when -1 is passed and no toolbar theme attribute is set.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Looked up lazily by resetProgress and cleared in onStop; the progress code skips seek bar
     * updates while it is null and updates only the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;

    /**
     * Filled by the service connection callbacks and nulled in onDestroy; null until binding
     * completes, so every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceBindRequested stops a second bindService call before the first connection arrives;
     * serviceBound is true only between connect and disconnect. onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * cacheBindRequested holds bindService's result, so a bind that failed is tried again on the
     * next onStart and is not unbound in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop, which keeps each from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These flags gate the context-menu entries and their handlers: while a flag is false its
     * entry is neither added in onTrackContextMenu nor acted on in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = false;

    private CacheSyncTask cacheSyncTask;

    private boolean shareMenuVisible = false;
    /**
     * Visibility the blink runnable applies on its next run; it flips after every run, so
     * consecutive runs alternate visible and invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    // toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Runs through the BlinkTimer's handler, posted by startBlinking after the timer's delay
        // and removed by stopBlinking. Does nothing while the time view has not been looked up.
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Rotation of the default display at creation, or -1 when no default display is returned.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen is reachable only when the theme checker reports the theme named
        // material.
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch of -1 means none is available, so the control bar keeps its background; the control
     * tints are refreshed through applyToolbarColor in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;

            LinearLayout controlbar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlbar != null)
            {
                controlbar.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(toolbarColor);
    }

    /**
     * Computes primaryColor and accentColor, then tints the play, pause and stop icons with SRC_IN
     * and colors the title and time text with primaryColor. Example: -1 with a toolbar theme takes
     * the theme's foreground color; any other value, such as a swatch-derived toolbar color, is
     * used as given.
     */
    private void applyToolbarColor(int toolbarColor)
    {
        // -1 means take the foreground color from the toolbar theme
        if (toolbarColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else
        {
            primaryColor = toolbarColor;
        }

        // accentColor starts as primaryColor and keeps it when no toolbar theme attribute exists;
        // otherwise it is derived from the themed context and primaryColor.
        accentColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        // Views are looked up by id each time rather than taken from the button fields, so the
        // tint also applies when called from onCreate before updatePlayPauseButtons has filled
        // them.
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null)
        {
            playButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null)
        {
            pauseButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(primaryColor);
        }

        TextView timeCurView = (TextView) findViewById(R.id.time_current);
        if (timeCurView != null)
        {
            timeCurView.setTextColor(primaryColor);
        }

        ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
        if (stopButtonView != null)
        {
            stopButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Code 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
     * settings may now be written and an action is pending, it continues to the storage permission
     * step; otherwise the pending action is dropped. The result code is not checked, only
     * canWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if ((permissionRequestType != -1) && (permissionItemId != -1))
                    {
                        requestStoragePermissionAndSet(permissionRequestType, permissionItemId);
                    }
                }
                else
                {
                    permissionRequestType = -1;
                    permissionItemId = -1;
                }

                break;
            }
        }

        // Called for every request code, including 50 after it was handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators. Play, pause and stop act
     * only with a bound service and silently do nothing otherwise.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    // Hands this screen's playlist to the service before starting it, so playback
                    // starts at the playlist's current index, or 0 with no playlist. The player
                    // type 3 is the same value this class passes everywhere.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent play = new Intent(audioService.getPlayAction(), null, Radio28422.this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    play.putExtra("com.mivorio.dev137436.app256767.extra.TRACK_INDEX", trackIndex);
                    play.putExtra("com.mivorio.dev137436.app256767.extra.PLAYER_TYPE", 3);
                    startService(play);
                }

                break;
            }
            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent pause = new Intent(audioService.getPauseAction(), null, Radio28422.this, audioService.getClass());
                    startService(pause);
                }

                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stop = new Intent(audioService.getStopAction(), null, Radio28422.this, audioService.getClass());
                    startService(stop);
                }

                break;
            }
            // While the service plays this playlist, the service changes tracks through a rewind
            // intent. Otherwise only the list's current index moves back and the adapter redraws,
            // without starting playback.
            case R.id.prev:
            {
                if (isPlayingPlaylist())
                {
                    Intent prev = new Intent(audioService.getRewindAction(), null, Radio28422.this, audioService.getClass());
                    startService(prev);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Radio28422.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }
            // Mirrors the previous button: a skip intent while the service plays this playlist,
            // otherwise a manual advance of the list's current index only.
            case R.id.next:
            {
                if (isPlayingPlaylist())
                {
                    Intent next = new Intent(audioService.getSkipAction(), null, Radio28422.this, audioService.getClass());
                    startService(next);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Radio28422.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }
            case R.id.indicator_shuffle:
            {
                // Toggles between SEQUENTIAL and SHUFFLE: any order other than SEQUENTIAL,
                // including the case where no playlist or service gives SEQUENTIAL, switches as
                // shown. The message is toasted by setPlaylistMode.
                if (currentPlaylistMode() == Playlist.Order.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            }
            case R.id.indicator_repeat:
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF. With no playlist the cycle
                // starts from OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                break;
            }
        }
    }

    /**
     * Items added in onTrackContextMenu carry the playlist position as item id and the action as
     * group id: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info; groups 11
     * to 19 download, cancel, play, pause, stop, reset or delete. An item id of -1 is no position
     * and goes to the base class, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        boolean ret = true;
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                {
                    // set as ringtone
                    if (ringtoneAllowed)
                    {
                        // canWriteSettings is true below API 23, so older versions go straight to
                        // the storage permission step; newer ones without write access are first
                        // sent to the system settings screen.
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    break;
                }
                case 2:
                {
                    // set as notification sound
                    if (notificationSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }

                    break;
                }
                case 3:
                {
                    // set as alarm sound
                    if (alarmSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }

                    break;
                }
                case 4:
                {
                    // Builds a plain-text ACTION_SEND from describeTrack for the selected item; if
                    // that text is empty the app label is used. A missing playlist or item shows a
                    // toast and starts nothing.
                    if (shareAllowed)
                    {
                        Intent i = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                String playingText = describeTrack(selectedItem);
                                if (playingText.length() == 0)
                                {
                                    playingText = getString(R.string.listening_to, AppName.getLabel(this, appNameResId));
                                }

                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, playingText);
                            }
                            else
                            {
                                Toast.makeText(Radio28422.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Radio28422.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null)
                        {
                            startActivity(i);
                        }
                    }

                    break;
                }
                // Stores the item and opens dialog 3. onPrepareDialog then starts the matching
                // fetch task, whose listener ends in showTrackInfo and dialog 2.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }

                    break;
                }
                case 11:
                {
                    // download and play
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Only downloadable, non-stream items are downloaded. With the cache
                        // service bound the call is direct; otherwise a DOWNLOAD intent starts
                        // AudioCacheService with the same uri, its AUTOPLAY extra matching the
                        // last argument of the direct call.
                        if ((selectedItem != null) && selectedItem.isDownloadable())
                        {
                            if (!selectedItem.type.isStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(selectedItem.uri, false, true);
                                }
                                else
                                {
                                    Intent downloader = new Intent("com.mivorio.dev137436.app256767.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloader.putExtra("com.mivorio.dev137436.app256767.extra.FROM_URI", selectedItem.uri);
                                    // auto-play then download
                                    downloader.putExtra("com.mivorio.dev137436.app256767.extra.AUTOPLAY", true);
                                    startService(downloader);
                                }
                            }
                        }
                    }

                    break;
                }
                case 12:
                {
                    // download only
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && selectedItem.isDownloadable())
                        {
                            if (!selectedItem.type.isStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(selectedItem.uri, false, false);
                                }
                                else
                                {
                                    Intent downloader = new Intent("com.mivorio.dev137436.app256767.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloader.putExtra("com.mivorio.dev137436.app256767.extra.FROM_URI", selectedItem.uri);
                                    // do not auto-play when download finishes
                                    downloader.putExtra("com.mivorio.dev137436.app256767.extra.AUTOPLAY", false);
                                    startService(downloader);
                                }
                            }
                        }
                    }

                    break;
                }
                case 13:
                {
                    // cancel download
                    if (playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                AudioCacheService cacheService = audioCacheService;
                                String uri = selectedItem.uri;
                                // Only a non-empty uri whose cache status is DOWNLOADING gets a
                                // CANCEL intent to FileDownloader, started through the cache
                                // service's context. Without a bound cache service nothing
                                // happens.
                                if ((cacheService.cache != null) && (uri != null) && (uri.length() > 0))
                                {
                                    CacheItem.CacheStatus status = cacheService.cache.getStatus(uri);
                                    if (status == CacheItem.CacheStatus.DOWNLOADING)
                                    {
                                        Intent cancel = new Intent("com.mivorio.dev137436.app256767.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                        cancel.putExtra("com.mivorio.dev137436.app256767.extra.FROM_URI", uri);
                                        cacheService.startService(cancel);
                                    }
                                }
                            }
                        }
                    }

                    break;
                }
                // Groups 14 and 15 both start playback at the selected position through
                // playTrackAt.
                case 14:
                {
                    playTrackAt(position);

                    break;
                }
                case 15:
                {
                    playTrackAt(position);

                    break;
                }
                // Pause acts only when the service plays this playlist and the position is its
                // current track; any other track or an unbound service leaves playback untouched.
                case 16:
                {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setStandalone(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, Radio28422.this, audioService.getClass());
                        startService(pause);
                    }

                    break;
                }
                case 17:
                {
                    // Same guard as the pause entry, sending the stop intent instead.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setStandalone(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, Radio28422.this, audioService.getClass());
                        startService(stop);
                    }

                    break;
                }
                // For the service's current track this stops playback and resets the cached
                // progress of the item's url to 0; for any other track only the progress is reset,
                // which needs the cache service. The list redraws only when one of these happened.
                case 18:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean handledSomething = false;
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setStandalone(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.urlAt(position), 0);
                            }

                            handledSomething = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.urlAt(position), 0);
                            handledSomething = true;
                        }

                        if (handledSomething)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                // Removes the locally cached copy of the item, directly when the cache service is
                // bound, otherwise through a DELETE intent that starts it.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(selectedItem.uri);
                            }
                            else
                            {
                                Intent deleteLocal = new Intent("com.mivorio.dev137436.app256767.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteLocal.putExtra("com.mivorio.dev137436.app256767.extra.FROM_URI", selectedItem.uri);
                                startService(deleteLocal);
                            }
                        }
                    }

                    break;
                }
                default:
                {
                    ret = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else
        {
            ret = super.onContextItemSelected(item);
        }

        return ret;
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields; dialog 3 is an indeterminate progress
     * dialog shown while info is fetched. Both are managed dialogs, so their contents are set in
     * onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d = null;
        switch (id)
        {
            case 2:
            {
                LayoutInflater li = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it; kept in
                // trackInfoView so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                d = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the managed dialog, so the next
                // showDialog(3) builds a fresh one and triggers onPrepareDialog again. With no
                // task running, only the dialog closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Stop task when dialog is cancelled
                        if (pendingLoadTask != null)
                        {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }
            default:
            {
                d = super.onCreateDialog(id);
                break;
            }
        }

        return d;
    }

    /**
     * Removes the share and refresh items unless their flags ask for them. refreshMenuItem is
     * captured here so showRefreshAction has a target, and a spinner requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // When the refresh item is removed, refreshMenuItem is nulled so later spinner requests
        // are deferred instead of touching a removed item.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference; the
     * service binding itself is released earlier in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (pendingLoadTask != null)
        {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Returns true for items handled here. Shuffle items change the order without setting
     * implemented, so the base class also receives them; repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean implemented = false;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Prefers the service's now-playing text, adding the current item's uri when
                // shareable. Without a current service track it describes the playlist's current
                // item. Example: title Song with shareable uri u gives the listening_to text for
                // Song, a space, then u.
                String playingText = "";
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track string counts as no title, so only the uri, or
                    // later the app label, is shared.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        playingText = getString(R.string.listening_to, title);
                    }

                    // add the item's address when it may be shared
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isUriShareable())
                    {
                        if (playingText.length() > 0)
                        {
                            playingText = playingText + " ";
                        }
                        playingText = playingText + currentItem.uri;
                    }
                }
                else
                {
                    // if current track is selected share that even if not playing it
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        playingText = describeTrack(selectedItem);
                    }
                }

                if (playingText.length() == 0)
                {
                    playingText = getString(R.string.listening_to, AppName.getLabel(this, appNameResId));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(i);

                implemented = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stop = new Intent(audioService.getStopAction(), null, Radio28422.this, audioService.getClass());
                    startService(stop);
                }

                implemented = true;
                break;
            }
            // Saves list position and player state first, then starts expansion, whose spinner
            // shows until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                implemented = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.Order.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.Order.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    implemented = true;
                }

                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    implemented = true;
                }

                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    implemented = true;
                }

                break;
            }
            // Always answers with the no_current_track toast and reports the item as handled.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                implemented = true;
                break;
            }
        }

        return implemented || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the visible list position, player state and current track each time the screen leaves
     * the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it fills the info view from the saved
     * texts; for 3 it picks how to fetch info for pendingTrackItem and starts that task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // The title row always shows, with a placeholder when empty. Each optional field
                // (artist, album, year, stream stats, description) shows its heading, divider and
                // text only when non-empty; otherwise all three are GONE.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            tv.setText(trackInfoTitle);
                        }
                        else
                        {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View viewLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView viewText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (viewHeading != null)
                        {
                            viewHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null)
                        {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (viewText != null)
                        {
                            viewText.setText(trackInfoArtist);
                            viewText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (viewHeading != null)
                        {
                            viewHeading.setVisibility(View.GONE);
                        }
                        if (viewLine != null)
                        {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (viewText != null)
                        {
                            viewText.setVisibility(View.GONE);
                        }
                    }

                    viewHeading = trackInfoView.findViewById(R.id.album_heading);
                    viewLine = trackInfoView.findViewById(R.id.album_line);
                    viewText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (viewHeading != null)
                        {
                            viewHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null)
                        {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (viewText != null)
                        {
                            viewText.setText(trackInfoAlbum);
                            viewText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (viewHeading != null)
                        {
                            viewHeading.setVisibility(View.GONE);
                        }
                        if (viewLine != null)
                        {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (viewText != null)
                        {
                            viewText.setVisibility(View.GONE);
                        }
                    }

                    viewHeading = trackInfoView.findViewById(R.id.year_heading);
                    viewLine = trackInfoView.findViewById(R.id.year_line);
                    viewText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (viewHeading != null)
                        {
                            viewHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null)
                        {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (viewText != null)
                        {
                            viewText.setText(trackInfoYear);
                            viewText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (viewHeading != null)
                        {
                            viewHeading.setVisibility(View.GONE);
                        }
                        if (viewLine != null)
                        {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (viewText != null)
                        {
                            viewText.setVisibility(View.GONE);
                        }
                    }

                    viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    viewText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (viewHeading != null)
                        {
                            viewHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null)
                        {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (viewText != null)
                        {
                            viewText.setText(trackInfoShoutcast);
                            viewText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (viewHeading != null)
                        {
                            viewHeading.setVisibility(View.GONE);
                        }
                        if (viewLine != null)
                        {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (viewText != null)
                        {
                            viewText.setVisibility(View.GONE);
                        }
                    }

                    viewHeading = trackInfoView.findViewById(R.id.description_heading);
                    viewLine = trackInfoView.findViewById(R.id.description_line);
                    viewText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (viewHeading != null)
                        {
                            viewHeading.setVisibility(View.VISIBLE);
                        }
                        if (viewLine != null)
                        {
                            viewLine.setVisibility(View.VISIBLE);
                        }
                        if (viewText != null)
                        {
                            viewText.setText(trackInfoDescription);
                            viewText.setVisibility(View.VISIBLE);

                            // set saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the saved offset is applied after the new text has
                                // been laid out in the ScrollView.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (viewHeading != null)
                        {
                            viewHeading.setVisibility(View.GONE);
                        }
                        if (viewLine != null)
                        {
                            viewLine.setVisibility(View.GONE);
                        }
                        if (viewText != null)
                        {
                            viewText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case 3:
            {
                // A stream item uses StreamInfoTask unless its uri equals lastBadHtml, in which
                // case empty stats are shown at once. A bundled asset is opened under the playlist
                // folder and read by AssetInfoTask; any other item uses RemoteInfoTask. Every
                // task's listener ends in showTrackInfo.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null)
                {
                    if (trackItem.type.isStream())
                    {
                        if (isNewBadHtml(trackItem.uri))
                        {
                            pendingTrackItem = trackItem;
                            TrackInfoTask.TrackInfoTaskListener taskListener = new TrackInfoTask.TrackInfoTaskListener() {
                                @Override
                                public void onTrackInfoReceived(ListenerStats stats)
                                {
                                    showTrackInfo(trackItem, stats);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(taskListener);
                            pendingLoadTask = streamTask;
                            streamTask.execute(new String[]{ trackItem.uri });
                        }
                        else
                        {
                            showTrackInfo(trackItem, ListenerStats.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = trackItem;
                        TrackInfoTask.TrackInfoTaskListener taskListener = new TrackInfoTask.TrackInfoTaskListener() {
                            @Override
                            public void onTrackInfoReceived(ListenerStats stats)
                            {
                                showTrackInfo(trackItem, stats);
                            }
                        };
                        if (trackItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                            pendingLoadTask = assetTask;
                            try
                            {
                                String fileName = trackItem.uri;
                                String folder = playlist.folder;
                                // Example: folder music and uri a.mp3 give music/a.mp3; a null or
                                // empty folder leaves a.mp3 unchanged.
                                String path = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;

                                // openFd fails with IOException for assets stored compressed or
                                // absent. The handler then clears the fetch state and shows the
                                // item's info with empty stats, posted to the handler.
                                assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingLoadTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(trackItem, ListenerStats.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(taskListener);
                            pendingLoadTask = remoteTask;
                            remoteTask.execute(new String[]{ trackItem.uri });
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on a later turn of the message loop rather than while it is still
                    // being prepared.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the permissionRequestType values passed to requestPermissions.
     * A grant continues with setAsRingtoneOrSound for the stored position; a denial does nothing
     * further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // An empty result array means the request was interrupted, and counts as not
                // granted.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // Request code 3 stands for the alarm sound, which ringtoneTypeName and
                    // setAsRingtoneOrSound expect as RingtoneManager.TYPE_ALARM.
                    setAsRingtoneOrSound(permissionItemId, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending action is cleared for every request code, including those passed to the base
        // class.
        permissionRequestType = -1;
        permissionItemId = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            ContentAds.reset();
            PlaylistStatus status = Radio28422_PlaylistManager.getStatus(this);
            // Only an expandable playlist is refreshed on restart. An expanded one is expanded
            // again; a saved one is reloaded if it is no older than a day.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Saved only when non-null; onCreate then reads it back and treats the screen as restoring
        // track info.
        if (pendingTrackItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // if view does not exist nothing changed from earlier value
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the three receivers, each only if not
     * already done; onStop undoes all of them. Binding alone delivers the START intent to onBind,
     * not onStartCommand, so this does not start playback.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackType = PodcastPreferences.getDefaultPlayMode(this);

        if ((!serviceBound) && (!serviceBindRequested))
        {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev137436.app256767.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev137436.app256767.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested)
        {
            // The cache binding's result is kept, so a failed bind is retried on the next start
            // and skipped in onStop.
            cacheBindRequested = bindService(new Intent("com.mivorio.dev137436.app256767.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app256767.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app256767.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app256767.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app256767.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app256767.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app256767.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app256767.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the controls now if the service is already bound; otherwise the connection
        // callback does it once binding completes.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then cancels
     * the cache sync, unbinds both services, unregisters every receiver registered in onStart and
     * drops the cached title and seek bar views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio28422_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested binding is unbound too, whether or not it is connected now.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBindRequested)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // dispose of view references (restored when needed)
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Taps on the list start that track; negative positions are ignored.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
        }
    }

    /**
     * Adds entries whose group id is the action and whose item id is the position, which
     * onContextItemSelected decodes. Nothing is added for an invalid position; a null item still
     * gets the other entries under a generic header.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null)
                {
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone radio, unlike the notification and alarm
                // entries.
                if (ringtoneAllowed && hasCellularPhone())
                {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundAllowed)
                {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundAllowed)
                {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed)
                {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio28422_activity_title);
    }

    /**
     * True only when both exist and the service's playlist isSame as this one; most UI updates
     * from the service are gated on it.
     */
    private boolean isPlayingPlaylist()
    {
        boolean result = false;
        if ((audioService != null) && (playlist != null))
        {
            result = playlist.isSame(audioService.getPlaylist());
        }

        return result;
    }

    private String ringtoneTypeName(int ringtoneType)
    {
        String typeName = "";
        // Types are the RingtoneManager ringtone, notification and alarm types. Any other value
        // throws, including when building the error toasts in setAsRingtoneOrSound.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return typeName;
    }

    /**
     * Records the text in statusText, which is saved across recreation, and shows it in the title
     * view. The view is looked up again after onStop or playTrackAt cleared the cached reference.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets a playlist item as ringtone, notification sound or alarm sound (a RingtoneManager type)
     * through SetRingtoneService. Every failure path ends in a toast.
     */
    private void setAsRingtoneOrSound(int position, int type)
    {
        // Setting ringtones requires writable external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // The item must sit at a valid playlist index; an invalid position leaves it null and
            // shows the could-not-get-item toast.
            AudioItem selectedItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    selectedItem = playlist.getItem(position);
                }

                if (selectedItem != null)
                {
                    if (selectedItem.type.isStream())
                    {
                        // Cannot set live streams
                        Toast.makeText(Radio28422.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds need no phone radio; a ringtone does.
                        if (hasCellularPhone() || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type; its outcome comes back as a RINGTONE_SET or
                            // ERROR broadcast to SetRingtoneReceiver.
                            Intent setter = new Intent(this, SetRingtoneService.class);
                            setter.putExtra("com.mivorio.dev137436.app256767.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            setter.putExtra("com.mivorio.dev137436.app256767.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setter.putExtra("com.mivorio.dev137436.app256767.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setter);
                        }
                        else
                        {
                            // can only set ringtone on a phone
                            Toast.makeText(Radio28422.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(Radio28422.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Radio28422.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Radio28422.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to read Radio28422_playlist.json with validMilliSeconds as its
     * maximum age. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver start an expansion.
     */
    private void loadPlaylist(long validMilliSeconds)
    {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.action.LOAD", null, Radio28422.this, Radio28422_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.FILENAME", "Radio28422_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.MAX_AGE_MILLISECS", validMilliSeconds);
        startService(loadPlaylistIntent);
    }

    /**
     * Called by the fetch task listeners and the fallback paths. It clears the fetch state at
     * once, then posts the UI work to the handler, which was created with the activity on the main
     * thread, so the dialogs are changed there.
     */
    void showTrackInfo(final AudioItem trackItem, final ListenerStats listenerResult)
    {
        // done with load task
        pendingLoadTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // Stats other than the shared empty instance, compared by reference, add the
                    // song title below the item title and a block of status, listener counts,
                    // peak, maximum and bitrate. Example: item title R with song S gives R, two
                    // line separators, then S.
                    if ((listenerResult != null) && (listenerResult != ListenerStats.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        String songTitle = listenerResult.getSongTitle();
                        if (songTitle.length() > 0)
                        {
                            trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + songTitle;
                        }
                        else
                        {
                            trackInfoTitle = trackItem.title;
                        }

                        // A status of 0 reads as offline; any other value as online.
                        String status = listenerResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast =
                                status + lineSeparator
                                        + getString(R.string.metadata_current_listeners, listenerResult.currentListeners, listenerResult.uniqueListeners) +
                                        lineSeparator
                                        + getString(R.string.metadata_peak_listeners, listenerResult.peakListeners) +
                                        lineSeparator
                                        + getString(R.string.metadata_max_listeners, listenerResult.maxListeners) +
                                        lineSeparator
                                        + getString(R.string.metadata_bitrate, listenerResult.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always emptied, so those rows stay hidden; the
                    // description comes from the item and the dialog scrolls from the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Moves the playlist's current index, then starts the service at that index if the adapter's
     * playlist has an item there and the service is bound. Without a live binding it also binds
     * with the same play intent; with one it refreshes the controls at once.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem trackItem = null;
        // The item is taken from the adapter's playlist, which refreshPlaylistList and
        // onServiceConnected set to the same object as this.playlist.
        TrackListAdapter trackAdapter = (TrackListAdapter) recyclerView.getAdapter();
        if (trackAdapter != null)
        {
            if (trackAdapter.playlist != null)
            {
                trackItem = trackAdapter.playlist.getItem(index);
            }
        }

        if ((trackItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setStandalone(false);

            // service must be started so playback continues outside the activity
            Intent play = new Intent(audioService.getPlayAction(), null, Radio28422.this, audioService.getClass());
            play.putExtra("com.mivorio.dev137436.app256767.extra.TRACK_INDEX", index);
            startService(play);

            // reset track name on track change
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Creates the adapter on first use and later swaps its playlist, then scrolls to the row saved
     * by savePlaybackState, 0 if none. With needsRefresh set, track 0 starts when the service is
     * stopped, or paused on another playlist.
     */
    private void refreshPlaylistList()
    {
        if (this.recyclerView != null)
        {
            if (this.recyclerView.getAdapter() == null)
            {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
            }
            else
            {
                TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences uses a file private to this activity class, so the index read here is
            // the one savePlaybackState writes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                String PREFS_LIST_INDEX = "listIndex";
                int index = prefs.getInt(PREFS_LIST_INDEX, 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            // needsRefresh is consumed only when the service is bound; otherwise it stays set for
            // onServiceConnected.
            if (needsRefresh && (playlist != null) && (audioService != null))
            {
                boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrackAt(0);
                }

                needsRefresh = false;
            }
        }
    }

    // updates service progress in the ui while playing
    private Runnable progressUpdater = new Runnable() {
        // Shows the service position once; while playing it reposts itself every second on the
        // seek bar or time view, so it stops by itself once isPlaying turns false. A position of
        // -1 shows 0:00.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The time view is looked up lazily; nothing is shown if the layout lacks it.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Builds share text: the title, then any of subtitle, metadata and note in parentheses joined
     * by commas, then the uri if shareable; an empty title falls back to the uri or an empty
     * string. The result is always wrapped in listening_to. Example: title T, metadata M, note N
     * gives T (M, N).
     */
    private String describeTrack(AudioItem selectedItem)
    {
        String playingText = "";

        if (selectedItem != null)
        {
            playingText = selectedItem.title;
            if ((playingText != null) && (playingText.length() > 0))
            {
                String subtitleLine = selectedItem.subtitle;
                String metadataLine = selectedItem.metadata;
                String noteLine = selectedItem.note;
                boolean hasSubtitle = ((subtitleLine != null) && (subtitleLine.length() > 0));
                boolean hasMetadata = ((metadataLine != null) && (metadataLine.length() > 0));
                boolean hasNote = ((noteLine != null) && (noteLine.length() > 0));
                if (hasSubtitle || hasMetadata || hasNote)
                {
                    playingText = playingText + " (";
                    if (hasSubtitle)
                    {
                        playingText = playingText + subtitleLine;
                        if (hasMetadata)
                        {
                            playingText = playingText + ", " + metadataLine;
                        }
                        if (hasNote)
                        {
                            playingText = playingText + ", " + noteLine;
                        }
                    }
                    else if (hasMetadata)
                    {
                        playingText = playingText + metadataLine;
                        if (hasNote)
                        {
                            playingText = playingText + ", " + noteLine;
                        }
                    }
                    else if (hasNote)
                    {
                        playingText = playingText + noteLine;
                    }

                    playingText = playingText + ")";
                }

                if (selectedItem.isUriShareable())
                {
                    if (playingText.length() > 0)
                    {
                        playingText = playingText + " ";
                    }

                    playingText = playingText + selectedItem.uri;
                }
            }
            else
            {
                if ((selectedItem.uri != null) && (selectedItem.uri.length() > 0))
                {
                    playingText = selectedItem.uri;
                }
                else
                {
                    playingText = "";
                }
            }
        }

        playingText = getString(R.string.listening_to, playingText);

        return playingText;
    }

    /**
     * Applies the mode to the service and to this playlist and stores its name under REPEAT_MODE
     * in the shared AudioActivity preferences; commit writes synchronously. A non-empty message is
     * shown through the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app256767.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String PREFS_REPEAT_MODE = "REPEAT_MODE";
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // display alert message
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(Radio28422.this, "", Toast.LENGTH_SHORT);
            }

            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Sets the order on this playlist and on the service's playlist, which may be the same object,
     * then stores the order name under PLAYLIST_MODE in the same preferences file as the repeat
     * mode.
     */
    private void setPlaylistMode(Playlist.Order playlistMode, String message)
    {
        if (playlist != null)
        {
            playlist.order = playlistMode;
        }

        Playlist p = null;
        if (audioService != null)
        {
            p = audioService.getPlaylist();
        }

        if (p != null)
        {
            p.order = playlistMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app256767.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_PLAYLIST_MODE, playlistMode.name());

                editor.commit();
            }
        }

        // display alert message
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Order of this playlist if present, otherwise the bound service's order, otherwise
     * SEQUENTIAL.
     */
    private Playlist.Order currentPlaylistMode()
    {
        Playlist.Order result = null;
        if (playlist != null)
        {
            result = playlist.order;
        }
        else if (audioService != null)
        {
            result = audioService.getOrder();
        }
        else
        {
            result = Playlist.Order.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Hands the manager a playlist template with this screen's name, type, order and class as its
     * current playlist, then passes the resource ids of the four track arrays and the file name,
     * asking it to save after expanding. The spinner shows until the manager reports back.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio28422_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Radio28422/radio_playlist_256767_137436_28422";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.order = currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio28422_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.FILES_RES_ID", R.array.Radio28422_track_files);
        expandIntent.putExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio28422_track_titles);
        expandIntent.putExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio28422_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio28422_track_types);
        expandIntent.putExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.FILENAME", "Radio28422_playlist.json");
        expandIntent.putExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Hands this playlist to the manager as its current playlist, then sends the SAVE intent for
     * Radio28422_playlist.json.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.action.SAVE", null, this, Radio28422_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.FILENAME", "Radio28422_playlist.json");
        Radio28422_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, 0 when none is, and with a playlist its player state
     * name and current index, in this activity's preferences. refreshPlaylistList reads listIndex
     * back.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION)
            {
                currentPosition = 0;
            }

            String PREFS_LIST_INDEX = "listIndex";
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREFS_LIST_INDEX, currentPosition);
                    if (playlist != null)
                    {
                        String PREFS_PLAYER_STATE = "playerState";
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        String PREFS_CURRENT_TRACK = "currentTrack";
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; a null uri is never new.
     */
    private boolean isNewBadHtml(String uri)
    {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Checks the file at the cache service's storage path for the url; false without the cache
     * service or with a null or empty url.
     */
    private boolean cachedFileExists(String url)
    {
        return (audioCacheService != null) && (url != null) && (url.length() > 0)
                && new File(audioCacheService.getPath(url)).exists();
    }

    // makes the given playlist the service playlist, keeping the service's current track selected
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // When the service's playlist differs field by field from this.playlist but isSame as
        // newPlaylist, the service's current track is located in newPlaylist and selected there.
        // If it differs and is not isSame, the method returns and the service keeps its playlist.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                Playlist current = playlist;
                boolean same;
                // Reference equality, or equality of every listed field, counts as the same
                // playlist; the current index and player state are not part of the comparison.
                if (current == servicePlaylist)
                {
                    same = true;
                }
                else if (current != null)
                {
                    same = ObjectUtils.equal(servicePlaylist.description, current.description)
                            && ObjectUtils.equal(servicePlaylist.className, current.className)
                            && ObjectUtils.equal(servicePlaylist.type, current.type)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.order, current.order)
                            && ObjectUtils.equal(servicePlaylist.imagePath, current.imagePath)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.name, current.name);
                }
                else
                {
                    same = false;
                }

                if (!same)
                {
                    if (!servicePlaylist.isSame(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            // first try to match the item itself
                            index = -1;
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++)
                                {
                                    if (serviceItem.equals(newPlaylist.items.get(n)))
                                    {
                                        index = n;
                                        break;
                                    }
                                }
                            }

                            // then fall back to matching the uri
                            if (index == -1)
                            {
                                String serviceUri = serviceItem.uri;
                                if ((newPlaylist.items != null) && (serviceUri != null))
                                {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++)
                                    {
                                        if (serviceUri.equalsIgnoreCase(newPlaylist.items.get(n).uri))
                                        {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or past the end leaves newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied whenever the service holds a playlist, whether or not
                // it was the same one.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Removes the pending blink and makes the time visible again, so stopping during the invisible
     * phase does not leave it hidden. Does nothing while the time view has not been looked up.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (timeCurrentView != null))
        {
            BlinkTimer timer = blinkTimer;
            timer.handler.removeCallbacks(timer.blinkRunnable);
            timer.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag stops a second post of the blink runnable while one is already scheduled.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            BlinkTimer timer = blinkTimer;
            if (!timer.running)
            {
                timer.handler.postDelayed(timer.blinkRunnable, timer.delay);
                timer.running = true;
            }
        }
    }

    /**
     * Puts the seek bar and time text back to zero, looking up the seek bar first if onStop
     * cleared it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies manager results: a loaded or expanded playlist replaces this.playlist with repeat
     * OFF and the current order, is synced with the service and shown; PLAYLIST_NOT_LOADED starts
     * an expansion; ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old playlist before it is replaced: the service gets the new
                // one only if it is bound and either has no playlist or was on the old one.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSame(playlist)))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.Order order = currentPlaylistMode();
                Playlist list = Radio28422_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistList();
                    // A loaded playlist is saved again at once; an expanded one is not saved here,
                    // since the expand request asked the manager to save.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();
                    // Resumes blinking when the service is paused on this playlist.
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.State.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSame(playlist)))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.Order order = currentPlaylistMode();
                Playlist list = Radio28422_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistList();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager had no playlist to hand back.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev137436.app256767.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED drives
     * buttons, blinking and progress; POSITION_CHANGED updates the time; NOW_PLAYING_TEXT_CHANGED
     * and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // isPlayingPlaylist is false while unbound, so no broadcast changes the controls
            // before the service connects.
            if (isPlayingPlaylist())
            {
                if ("com.mivorio.dev137436.app256767.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.STATE");
                    AudioService.State newState;
                    try
                    {
                        // valueOf throws NullPointerException for a missing extra and
                        // IllegalArgumentException for an unknown name; both are caught just
                        // below.
                        newState = AudioService.State.valueOf(state);
                    }
                    catch (IllegalArgumentException | NullPointerException e)
                    {
                        // A missing or unknown state name is no state change.
                        return;
                    }
                    switch (newState)
                    {
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            break;
                        }
                        // Clears the title unless it already shows the no_track text, so that
                        // placeholder survives a stop.
                        case Stopped:
                        {
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            {
                                setTitleText("");
                            }

                            break;
                        }
                        case Playing:
                        {
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }

                    // Redraws the list after every valid state change so the rows reflect the new
                    // service state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev137436.app256767.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app256767.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app256767.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(position));
                    }
                }
                else if ("com.mivorio.dev137436.app256767.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty text shows no_track. A text arriving while the service is stopped,
                    // with a title other than no_track, becomes empty.
                    String message = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.NOW_PLAYING_TEXT");
                    if (message == null || message.length() == 0)
                    {
                        message = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        // keep the title cleared once playback stopped
                        message = "";
                    }

                    setTitleText(message);
                }
                else if ("com.mivorio.dev137436.app256767.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app256767.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app256767.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Acts only when the service plays this playlist. Sets the title only when no title view is
     * cached, shows the position, schedules progressUpdater one second later while playing, then
     * shows play or pause.
     */
    private void updatePlayerUi()
    {
        if ((audioService != null) && isPlayingPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // A null title view means onStop or a track change cleared it, which is when the
                // title needs refreshing.
                if (trackTitleView == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormat.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && (timeCurrentView != null))
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * On connect it takes the service from the binder, refreshes controls and resumes blinking if
     * paused. A non-empty service playlist isSame as ours then replaces ours so both share one
     * object; an empty or missing one receives ours; a different non-empty one is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            updatePlayerUi();

            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.State.Paused))
            {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // keep the service playlist when it is the same as ours, else hand ours to the service
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSame(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setStandalone(false);

                        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (trackListAdapter != null)
                        {
                            trackListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setStandalone(false);
                }

                // needsRefresh is consumed only when a playlist exists; otherwise it stays set for
                // refreshPlaylistList.
                if (needsRefresh)
                {
                    playTrackAt(0);

                    needsRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps the old instance until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is made to hold Radio28422_cache.dat: another loaded file is
     * saved first with this one pending, this file already loaded leaves nothing pending, no
     * loaded file loads this one. A CacheSyncTask then reconciles item states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;

            AudioCacheService cacheService = audioCacheService;
            String filename = "Radio28422_cache.dat";
            if ((cacheService.loadedFileName != null) && (cacheService.loadedFileName.length() != 0))
            {
                if (!filename.equals(cacheService.loadedFileName))
                {
                    // save the current cache first, load this one afterwards
                    cacheService.pendingFileName = filename;
                    cacheService.saveCache(cacheService.loadedFileName);
                }
                else
                {
                    // file already loaded
                    cacheService.pendingFileName = "";
                }
            }
            else
            {
                // no file loaded, simply load the file
                cacheService.loadCache(filename);
            }
            // A new task starts on every connect; onStop cancels the one in the field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Radio28422.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * PHONE_TYPE_NONE means no phone radio; any other type, or no TelephonyManager at all, counts
     * as a phone.
     */
    private boolean hasCellularPhone()
    {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            switch (phoneType)
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                {
                    result = false;
                    break;
                }
                default:
                {
                    result = true;
                    break;
                }
            }
        }
        else
        {
            result = true;
        }

        return result;
    }

    // shows a message with an OK and a Cancel button that share one click listener
    private void showRequestDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Cancel reaches the same listener as BUTTON_NEGATIVE; dismissing by back or outside touch
        // goes to cancelListener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending action, then: without storage permission either explains first in a
     * dialog or asks directly, using type as request code so onRequestPermissionsResult knows the
     * action; with permission already granted it acts at once and clears the pending state.
     */
    private void requestStoragePermissionAndSet(final int type, final int position)
    {
        permissionRequestType = type;
        permissionItemId = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showRequestDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        permissionRequestType = -1;
                                        permissionItemId = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Uses the stored permissionRequestType as request code,
                                        // which equals type unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Radio28422.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                        break;
                                    }

                                    default:
                                    {
                                        permissionRequestType = -1;
                                        permissionItemId = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestType = -1;
                                permissionItemId = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Permission has already been granted
            switch (permissionRequestType)
            {
                case 1:
                {
                    setAsRingtoneOrSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsRingtoneOrSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    // The same mapping as in onRequestPermissionsResult applies here: request type
                    // 3 becomes RingtoneManager.TYPE_ALARM.
                    setAsRingtoneOrSound(permissionItemId, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            // Cleared only on this immediate path; the request paths clear it in
            // onRequestPermissionsResult or the dialog listeners.
            permissionRequestType = -1;
            permissionItemId = -1;
        }
    }

    /**
     * Below API 23 there is no runtime write-settings check, so writing counts as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ret = Settings.System.canWrite(this);
        }

        return ret;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues from there. Cancel or dismissal clears the pending action.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
        permissionRequestType = type;
        permissionItemId = position;
        showRequestDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                permissionRequestType = -1;
                                permissionItemId = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app256767"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                            {
                                permissionRequestType = -1;
                                permissionItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestType = -1;
                        permissionItemId = -1;
                    }
                });
    }

    /**
     * A ProgressBar as action view replaces the refresh icon; without a menu item the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        }
        else
        {
            // menu not created yet, start once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears both a running spinner and a deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    // brings the cache states of the playlist items in line with storage and playback
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute: the background work reads the playlist and both services
         * through it.
         */
        Radio28422 owner;

        /**
         * For each playlist item: clears the downloaded flag when the file is gone or storage
         * unavailable, starts queued downloads when connected, marks PLAYING or STREAMING entries
         * STOPPED unless they are the service's item, and sets that item's status from the
         * service. Returns whether anything changed; stops early on cancel.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean dataChanged = false;

            if ((owner.playlist != null) && (owner.audioCacheService != null))
            {
                AudioCacheService cacheService = owner.audioCacheService;
                String state = Environment.getExternalStorageState();
                // Read-only mounted storage still counts as available, since only the existence of
                // cached files is checked.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean connected = NetworkStatus.isConnected();
                Playlist currentPlaylist = owner.playlist;

                if (owner.audioService != null)
                {
                    boolean isServicePlaylist = currentPlaylist.isSame(owner.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (isServicePlaylist)
                    {
                        serviceItem = owner.audioService.getCurrentItem();
                    }
                    else
                    {
                        serviceItem = AudioItem.empty();
                    }

                    int count = currentPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = currentPlaylist.getItem(i);
                        if (playlistItem != null)
                        {
                            String url = playlistItem.uri;
                            boolean isPlayingItem;
                            if ((serviceItem != null) && (playlistItem.uri != null) && (serviceItem.uri != null))
                            {
                                // Items are matched to the service item by AudioItem.fileName,
                                // ignoring case, rather than by full uri.
                                isPlayingItem = AudioItem.fileName(playlistItem.uri).equalsIgnoreCase(AudioItem.fileName(serviceItem.uri));
                            }
                            else
                            {
                                isPlayingItem = false;
                            }

                            if (cacheService.hasItem(url))
                            {
                                CacheItem cacheTrackItem = cacheService.getItem(url);

                                // drop the downloaded flag if the file is gone
                                if (cacheTrackItem.downloaded && !(externalStorageAvailable && owner.cachedFileExists(url)))
                                {
                                    cacheService.setComplete(url, false);
                                    dataChanged = true;
                                }

                                CacheItem.CacheStatus trackStatus = cacheTrackItem.status;
                                // Queued items are downloaded only while connected, and only when
                                // downloadable and not a stream; the download starts without
                                // autoplay.
                                if (connected && (trackStatus == CacheItem.CacheStatus.QUEUED))
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isStream())
                                    {
                                        cacheService.download(playlistItem.uri, false, false);
                                    }
                                }
                                else if (((trackStatus == CacheItem.CacheStatus.PLAYING) || (trackStatus == CacheItem.CacheStatus.STREAMING))
                                        && (!isServicePlaylist || !isPlayingItem))
                                {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // A paused service marks the item PAUSED; a stopped one leaves the
                            // status set by the checks above.
                            if (isServicePlaylist && isPlayingItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                        dataChanged = true;
                                    }
                                    else
                                    {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                        dataChanged = true;
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound service, only the downloaded flags are checked against
                    // storage.
                    int count = currentPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = currentPlaylist.getItem(i);
                        if (playlistItem != null)
                        {
                            String url = playlistItem.uri;
                            if (cacheService.hasItem(url) && cacheService.getItem(url).downloaded
                                    && !(externalStorageAvailable && owner.cachedFileExists(url)))
                            {
                                cacheService.setComplete(url, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            }

            return dataChanged;
        }

        /**
         * Runs on the main thread and redraws the list only when the background pass changed some
         * cache state.
         */
        @Override
        protected final void onPostExecute(Object data)
        {
            Boolean dataChanged = (Boolean) data;
            // ignore results of a cancelled task
            if ((!isCancelled()) && (dataChanged) && (owner.recyclerView != null))
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service plays this
     * playlist. Example: playing true while the service plays another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
