/*
 * Drives AudioService and SoundboardService on Robolectric's paused main looper, with
 * ShadowMediaPlayer standing in for real audio. setUp registers a fixed length for three
 * stub-server URLs and builds a three-track playlist. bindRadio starts and binds the service, then
 * hands it that same playlist object, so the service and the tests read one current index. send
 * delivers an action to onStartCommand and then runs the looper, so queued prepare and completion
 * work has finished before any assertion. broadcasts and states read the application's recorded
 * broadcasts, which build up across a test unless cleared.
 */
package com.mivorio.dev137436.app256767;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String PREFIX = "com.mivorio.dev137436.app256767.";
    /**
     * Duration in milliseconds given to every registered track; the completion tests idle for
     * LENGTH + 10 so the shadow player runs past the end of a track.
     */
    private static final int LENGTH = 1000;

    private Application app;
    /**
     * Filled by setUp; index i is both the URL of playlist item i and the key of its registered
     * media info.
     */
    private final String[] urls = new String[3];
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < urls.length; i++) {
            // The shadow player answers from the registered media info, so these URLs only have to
            // match the keys added on the next line.
            urls[i] = "http://127.0.0.1:" + StubServer.port() + "/audio/track" + i + ".mp3";
            // MediaInfo(duration, preparationDelay): 1000 ms long and prepared with no delay, so
            // an idle(0) after play completes the prepare step.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[i]), new MediaInfo(LENGTH, 0));
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = urls[i];
            item.title = "Track " + i;
            item.type = AudioItem.Type.REMOTE;
            items.add(item.build());
        }
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Radio28422/test";
        builder.items = items;
        // Kept by reference: the service moves this object's current index, and the tests read it
        // back through playlist.getCurrentIndex().
        playlist = builder.build();
    }

    /** Binds the service with the radio screen's START intent and hands it the playlist. */
    private AudioService bindRadio() {
        Intent start = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        start.putExtra(PREFIX + "extra.PLAYER_TYPE", 3);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // Takes the instance back out of the binder, as a bound client would, rather than using
        // the created object directly.
        AudioService service = (AudioService) ((ServiceBinder) created.onBind(start)).reference.get();
        service.setPlaylist(playlist);
        // Also set on the field, beside the START extra; the Playing broadcast checked below must
        // carry player type 3.
        service.playerType = 3;
        service.setStandalone(false);
        return service;
    }

    private static void send(Service service, String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, service, service.getClass());
        // Leaving the index out lets the service pick the track itself, as pause, stop, skip and
        // rewind do here.
        if (trackIndex != null) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Runs only tasks already due, such as a zero-delay prepare, so the state has settled
        // before the caller asserts.
        idle(0);
    }

    private static void idle(long ms) {
        // Moves the looper clock forward; the shadow player's position follows that clock, which
        // is why idle(400) gives a position of at least 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PREFIX + "broadcast." + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        // Keeps broadcast order, so toString gives the sequence, for example "[Preparing,
        // Playing]".
        for (Intent intent : broadcasts("STATE_CHANGED")) {
            states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
        }
        return states;
    }

    @Test
    public void radioDrivesPlaybackThroughTheBoundService() {
        AudioService service = bindRadio();

        // Playing track 2 must broadcast exactly Preparing and then Playing; the second broadcast
        // carries the player type and the current item.
        send(service, service.getPlayAction(), 2);
        List<Intent> stateIntents = broadcasts("STATE_CHANGED");
        assertEquals("[Preparing, Playing]", states().toString());
        Intent playing = stateIntents.get(1);
        assertEquals(3, playing.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        assertEquals(playlist.getItem(2), playing.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM"));
        assertEquals("Track 2", service.getNowPlayingText());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        idle(400);
        send(service, service.getPauseAction(), null);
        assertEquals(AudioService.State.Paused, service.getState());
        int pausedAt = service.getPosition();
        // 400 ms of playback must have moved the position at least that far.
        assertTrue(pausedAt >= 400);
        idle(200);
        // Resumes with the current index after a further 200 ms paused; the position must be
        // unchanged, so a resume neither restarts the track nor counts paused time.
        send(service, service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(pausedAt, service.getPosition());

        send(service, service.getStopAction(), null);
        assertEquals(AudioService.State.Stopped, service.getState());
        // Stop resets the position to 0 and takes the service out of the foreground.
        assertEquals(0, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Skip from the last track (index 2) wraps to 0 and starts playback even from Stopped;
        // rewind then wraps back from 0 to 2.
        send(service, service.getSkipAction(), null);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(urls[0], service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());
        send(service, service.getRewindAction(), null);
        assertEquals(urls[2], service.getCurrentItem().uri);
    }

    @Test
    public void completionAdvancesByRepeatMode() {
        AudioService service = bindRadio();
        send(service, service.getPlayAction(), 0);

        // Running past the end of track 0 moves to track 1, which keeps playing.
        idle(LENGTH + 10);
        assertEquals(urls[1], service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Cleared first so that states() shows only the broadcasts from replaying under ONE_TRACK.
        shadowOf(app).clearBroadcastIntents();
        idle(LENGTH + 10);
        assertEquals(urls[1], service.getCurrentItem().uri);
        assertEquals("[Preparing, Playing]", states().toString());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, completing the last track stops playback and leaves the index at 2
        // instead of wrapping.
        send(service, service.getPlayAction(), 2);
        idle(LENGTH + 10);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void soundboardHandlesItsOwnActions() {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        String action = PREFIX + "soundboard.action.";
        // A null intent must return START_NOT_STICKY and leave the player Stopped.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals(AudioService.State.Stopped, service.getState());

        // The URL action carries the track as the intent's data Uri instead of as a playlist
        // index.
        service.onStartCommand(new Intent(action + "URL", Uri.parse(urls[1]), app, SoundboardService.class), 0, 1);
        idle(0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(urls[1], service.getCurrentItem().uri);

        idle(300);
        // PLAY_IF_PAUSED while already playing must not restart, so the position is still at least
        // 300; the plain play action that follows does restart, giving a position under 100.
        send(service, action + "PLAY_IF_PAUSED", null);
        assertTrue(service.getPosition() >= 300);
        send(service, service.getPlayAction(), null);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.getPosition() < 100);

        idle(300);
        send(service, action + "PAUSE_IF_PLAYING", null);
        assertEquals(AudioService.State.Paused, service.getState());
        int pausedAt = service.getPosition();
        // A second PAUSE_IF_PLAYING while paused changes nothing, and PLAY_IF_PAUSED then resumes
        // from pausedAt.
        send(service, action + "PAUSE_IF_PLAYING", null);
        send(service, action + "PLAY_IF_PAUSED", null);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(pausedAt, service.getPosition());

        send(service, service.getStopAction(), null);
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void rejectedSourcesEndInErrorBroadcast() {
        String bad = "http://127.0.0.1:" + StubServer.port() + "/page.html";
        // Makes the shadow player throw this IOException when the bad URL is set as a data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("not audio"));
        AudioService service = bindRadio();
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = bad;
        item.title = "Page";
        item.type = AudioItem.Type.REMOTE;
        // Swaps item 1 after binding; this works because the service holds the same playlist
        // object.
        playlist.items.set(1, item.build());

        send(service, service.getPlayAction(), 1);
        assertEquals(AudioService.State.Stopped, service.getState());
        List<Intent> errors = broadcasts("ERROR");
        assertEquals(1, errors.size());
        // A failed source ends Stopped with one ERROR broadcast whose message contains the item
        // title.
        assertTrue(errors.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("Page"));

        // an error the player reports while playing ends the same way
        send(service, service.getPlayAction(), 0);
        // Fires the player's error listener during playback (what 1, extra 0); broadcasts were not
        // cleared, so the ERROR count rises to 2.
        shadowOf(service.player).invokeErrorListener(1, 0);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(2, broadcasts("ERROR").size());
    }
}
