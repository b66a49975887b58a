/*
 * Runs one AudioPlayer through the states Stopped, Preparing, Playing and Paused; every change
 * goes through setState, which also copies the state into the playlist and broadcasts it. Play
 * requests pick an item and hand it to playItem, which resets the player, sets its source and
 * prepares it asynchronously; onPrepared then starts playback and the notification, and
 * onCompletion asks the playlist for the next item. Audio focus is requested before each play and
 * decides in startPlayback whether the player runs at full volume, ducked or not at all. Stopping
 * resets the player, gives up focus and leaves the foreground; only onDestroy releases the player.
 */
package com.mivorio.dev137436.app256767;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist (assets from the playlist's asset folder, remote files and
 * streams from their URL) or a single URL, holding audio focus and showing a notification while
 * playing. Screens drive it through its actions and by binding; it tells them what happens
 * through the broadcasts below. On completion it moves on by the playlist's order and repeat mode.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Paused is entered only from Playing,
     * through pause.
     */
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * NoFocusCanDuck lets playback go on at DUCK_VOLUME; NoFocusNoDuck makes startPlayback hold
     * the player paused.
     */
    enum FocusState {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app256767.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app256767.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.mivorio.dev137436.app256767.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev137436.app256767.extra.CURRENT_ITEM";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev137436.app256767.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev137436.app256767.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app256767.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev137436.app256767.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev137436.app256767.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev137436.app256767.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev137436.app256767.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev137436.app256767.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "playback";
    /**
     * The ducked volume, one tenth of full, applied to both channels.
     */
    private static final float DUCK_VOLUME = 0.1f;

    /**
     * Created by the first playItem, reused with reset for later items, and released only in
     * onDestroy.
     */
    AudioPlayer player;
    State state = State.Stopped;
    /**
     * Taken from the last intent's PLAYER_TYPE extra and sent with each STATE_CHANGED; an intent
     * without the extra keeps the previous value.
     */
    int playerType;
    FocusState audioFocus = FocusState.NoFocusNoDuck;
    AudioFocusManager audioFocusManager;

    private Playlist playlist;
    private AudioItem currentItem;
    private boolean standalone;
    /**
     * True only while paused by a transient focus loss; pause(true) and stopPlayback clear it, so
     * a user pause or a stop is never undone by a focus gain.
     */
    private boolean resumeOnFocusGain;

    /**
     * Asks AudioManager for focus on behalf of the service and hands focus changes back to it.
     */
    static class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
        private final AudioService service;
        private final AudioManager audioManager;

        AudioFocusManager(AudioService service) {
            this.service = service;
            this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        }

        boolean requestFocus(int streamType) {
            // The service's manager is the listener, so later changes reach onAudioFocusChange;
            // only a GRANTED result counts as focus.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            service.onAudioFocusChange(focusChange);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusManager = new AudioFocusManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding can set the player type before any play intent arrives.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                onPlayIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // START_NOT_STICKY: after being killed, the system does not recreate the service unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stopPlayback runs only when not already stopped, so destroying a stopped service sends
        // no further STATE_CHANGED.
        if (state != State.Stopped) {
            stopPlayback();
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.mivorio.dev137436.app256767.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev137436.app256767.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev137436.app256767.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev137436.app256767.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev137436.app256767.audio.action.REWIND";
    }

    /** 0: the playlist player; a subclass names its own kind. */
    int getServiceType() {
        return 0;
    }

    /** The id of this service's notification, so that each kind of service has its own. */
    int getNotificationId() {
        return 1;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** When standalone, the current item plays on its own: on completion it does not advance. */
    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.Order getOrder() {
        return (playlist != null) ? playlist.order : Playlist.Order.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return (currentItem != null) && (state != State.Stopped);
    }

    /** The item's title, else its file name; "" without an item. */
    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return (currentItem.title != null) && (currentItem.title.length() > 0) ? currentItem.title : AudioItem.fileName(currentItem.uri);
    }

    public String getNowPlayingText() {
        return hasCurrentTrack() ? getTrackTitle() : "";
    }

    /** Milliseconds into the current track: 0 when stopped, -1 while it is not known (preparing). */
    public int getPosition() {
        if ((player != null) && ((state == State.Playing) || (state == State.Paused))) {
            return player.getCurrentPosition();
        }
        return (state == State.Stopped) ? 0 : -1;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return hasCurrentTrack() && (currentItem.type != null) && currentItem.type.isStream();
    }

    /**
     * Plays the playlist's track at TRACK_INDEX, else the current item (or the playlist's current
     * track). The item already playing or paused goes on from where it is.
     */
    void onPlayIntent(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        AudioItem item = currentItem;
        // A valid TRACK_INDEX wins and ends standalone mode; otherwise the current item is kept,
        // and only without one does the playlist's current track, reset to 0 when out of range,
        // supply it.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            standalone = false;
            playlist.setCurrentIndex(index);
            item = playlist.getItem(index);
        } else if ((item == null) && (playlist != null)) {
            if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
                playlist.setCurrentIndex(0);
            }
            item = playlist.getCurrentItem();
        }

        if (item == null) {
            return;
        }
        // A different track, or any track while stopped, is prepared from the start; the same
        // track while Playing or Paused resumes; the same track while Preparing is left alone, so
        // preparation is not restarted.
        if (!AudioItem.isSame(item, currentItem) || (state == State.Stopped)) {
            playItem(item);
        } else if ((state == State.Playing) || (state == State.Paused)) {
            resumePlayback();
        }
    }

    /** Plays the URL in the intent's data on its own. */
    void playUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = uri.toString();
            builder.type = AudioItem.Type.REMOTE;
            // Standalone keeps onTrackFinished from moving into the playlist after this URL.
            standalone = true;
            playItem(builder.build());
        }
    }

    void pauseIfPlaying() {
        if (state == State.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == State.Paused) {
            onPlayIntent(intent);
        }
    }

    /**
     * @param stayPaused false when focus was lost for a while only: playback goes on when focus
     *                   returns
     */
    void pause(boolean stayPaused) {
        if (state == State.Playing) {
            // Example: a transient loss calls pause(false), so this becomes true and a later
            // AUDIOFOCUS_GAIN resumes; a user pause or a permanent loss passes true and leaves it
            // false.
            resumeOnFocusGain = !stayPaused;
            player.pause();
            setState(State.Paused);
            // Leaves the foreground and removes the notification; resumePlayback or onPrepared
            // puts it back through updateNotification.
            stopForeground(true);
            onTrackPaused();
        }
    }

    void skip() {
        // When next returns false nothing changes, and the current playback goes on.
        if ((playlist != null) && playlist.next(Playlist.Advance.MANUAL)) {
            standalone = false;
            playItem(playlist.getCurrentItem());
        }
    }

    void rewind() {
        if ((playlist != null) && playlist.previous()) {
            standalone = false;
            playItem(playlist.getCurrentItem());
        }
    }

    void stop() {
        stopPlayback();
        onTrackStopped();
    }

    /** Stops the player, gives up focus and the notification; the position returns to 0. */
    public void stopPlayback() {
        if (player != null) {
            // reset returns the player to idle, so the next playItem must set a source and prepare
            // again; the player object is kept.
            player.reset();
        }
        resumeOnFocusGain = false;
        setState(State.Stopped);
        if (audioFocusManager != null) {
            audioFocusManager.abandonFocus();
        }
        // Focus is recorded as lost whatever abandonFocus does, so the next playItem or
        // resumePlayback asks for it again.
        audioFocus = FocusState.NoFocusNoDuck;
        stopForeground(true);
    }

    void requestAudioFocus() {
        // Already Focused skips the request; a refused request leaves the state as it was, and if
        // that is NoFocusNoDuck, startPlayback keeps the player silent.
        if ((audioFocus != FocusState.Focused) && (audioFocusManager != null) && audioFocusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = FocusState.Focused;
        }
    }

    void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = FocusState.Focused;
            // Only a pause from a transient loss resumes; a player still Playing was ducked or
            // held, and startPlayback restores full volume.
            if ((state == State.Paused) && resumeOnFocusGain) {
                resumePlayback();
            } else if (state == State.Playing) {
                startPlayback();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            audioFocus = FocusState.NoFocusCanDuck;
            if (state == State.Playing) {
                startPlayback();
            }
        } else {
            audioFocus = FocusState.NoFocusNoDuck;
            // AUDIOFOCUS_LOSS pauses for good (stayPaused true); AUDIOFOCUS_LOSS_TRANSIENT and any
            // other value pause until focus returns.
            pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    /**
     * Starts preparing the item: an asset from the playlist's asset folder, anything else from its
     * URL. A source the player rejects ends in the ERROR broadcast.
     */
    private void playItem(AudioItem item) {
        // Computed before currentItem is overwritten; it decides whether TRACK_CHANGED and
        // NOW_PLAYING_TEXT_CHANGED are sent below.
        boolean sourceChanged = !AudioItem.isSame(item, currentItem);
        currentItem = item;
        requestAudioFocus();
        if (player == null) {
            player = new AudioPlayer();
            // A partial wake lock keeps the CPU running while the screen is off; setWakeMode needs
            // the WAKE_LOCK permission.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        } else {
            // A reused player must be idle before setDataSource, which throws
            // IllegalStateException in other states and would land in the catch below.
            player.reset();
        }

        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (item.isAsset()) {
                String folder = (playlist != null) ? playlist.folder : null;
                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                // folder uses the uri as the asset path.
                String path = (folder != null) && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // MediaPlayer leaves closing the descriptor to the caller and no longer needs
                    // it once setDataSource returns.
                    descriptor.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // Preparing is broadcast before prepareAsync, so screens see it before onPrepared can
            // follow.
            setState(State.Preparing);
            if (sourceChanged) {
                onSourceChanged(item.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // IOException comes from a missing asset or unreadable source, RuntimeException from
            // player states or bad arguments; both end in onPlaybackError, which stops the
            // service.
            onPlaybackError();
        }
    }

    private void resumePlayback() {
        requestAudioFocus();
        setState(State.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        // Goes on from the paused position, since pause does not reset the player.
        startPlayback();
    }

    /** Starts the prepared player at the volume that the focus allows; without focus it waits. */
    void startPlayback() {
        if (audioFocus == FocusState.NoFocusNoDuck) {
            // Without any focus the player is held paused while the state can still read Playing;
            // a later focus change calls this again and restarts it.
            if (player.isPlaying()) {
                player.pause();
            }
            return;
        }
        // Example: ducked focus sets 0.1 on both channels, full focus 1.0; set on every call, so
        // returning from ducking restores the volume.
        float volume = (audioFocus == FocusState.NoFocusCanDuck) ? DUCK_VOLUME : 1.0f;
        player.setVolume(volume, volume);
        if (!player.isPlaying()) {
            player.start();
        }
    }

    /** Broadcasts STATE_CHANGED with the state, the player type and the current item. */
    void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(intent);
    }

    /** Shows the text in this service's notification and keeps the service in the foreground. */
    void updateNotification(String text) {
        // Notification channels exist from Android O on; creating one with an existing id does not
        // add a second, so this can run on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        // Only the playlist player (type 0) opens Radio28422 when the notification is tapped;
        // other kinds get no tap action.
        if (getServiceType() == 0) {
            Intent open = new Intent(this, Radio28422.class);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        // The same id replaces the shown notification, so each update only changes its text.
        startForeground(getNotificationId(), notification);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(State.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onTrackFinished();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onPlaybackError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (currentItem != null) {
            onSeekTo(currentItem.uri, mediaPlayer.getCurrentPosition());
        }
    }

    /** Stops first, so the message is what the screens show last. */
    private void onPlaybackError() {
        String message = getString(R.string.audio_error_playing, getTrackTitle());
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    /** Tells the screens where playback now is. */
    protected void onSeekTo(String url, long position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // Milliseconds, narrowed from long to int for the extra.
        intent.putExtra(EXTRA_SEEK_POSITION, (int) position);
        broadcast(intent);
    }

    /** Moves on by the playlist's order and repeat mode; a standalone item or the list's end stops. */
    protected void onTrackFinished() {
        // standalone is checked first, so a single URL never pulls the next playlist track.
        if (!standalone && (playlist != null) && playlist.next(Playlist.Advance.AUTOMATIC)) {
            playItem(playlist.getCurrentItem());
        } else {
            stop();
            // Runs after stop, so the empty now-playing text follows the Stopped broadcast.
            onQueueEmpty();
        }
    }

    /** Tells the screens the position where playback paused. */
    protected void onTrackPaused() {
        if (currentItem != null) {
            // Called from pause right after player.pause, so the position sent is where playback
            // stopped.
            onSeekTo(currentItem.uri, player.getCurrentPosition());
        }
    }

    /** A stopped player service ends once no screen is bound to it. */
    protected void onTrackStopped() {
        stopSelf();
    }

    protected void onSourceChanged(String source) {
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // Sent after setState(Preparing), so hasCurrentTrack is true and the text is the new
        // item's title.
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    /** Nothing is left to play: the screens show that no track is playing. */
    protected void onQueueEmpty() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, "");
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Limits delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
