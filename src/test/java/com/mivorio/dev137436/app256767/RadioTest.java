/*
 * Drives the radio activity under Robolectric with real AudioService and AudioCacheService
 * instances, whose binders are registered for the screen's bind intents so its bindService calls
 * connect to them. The activity starts services instead of running them, so runServices pulls each
 * started intent off the shadow application's queue. It hands playlist manager intents to a fresh
 * manager and audio intents to the one AudioService, and repeats until the queue is empty; this is
 * how a LOAD that leads to an EXPAND completes. Each test begins with start(); tap, click and
 * idleFor then advance the main looper so timers, broadcasts and player preparation run. The
 * actions and started lists collect what was delivered across the whole test.
 */
package com.mivorio.dev137436.app256767;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The radio screen as a user drives it: the real activity bound to real AudioService and
 * AudioCacheService instances; the intents it starts are handed to the playlist manager and the
 * audio service the way the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest
{
    /**
     * Rows are read from the laid-out children in order, so this list fixes both the titles and
     * their order after a load.
     */
    private static final List<String> TITLES = Arrays.asList("Quiet Minute", "Sample Song", "Live Radio");
    /**
     * Playlist manager actions are this prefix plus a verb such as LOAD or EXPAND.
     */
    private static final String MANAGER = "com.mivorio.dev137436.app256767.Radio28422.PlaylistManager.action.";

    private Application app;
    private AudioService audio;
    /**
     * Action of every intent delivered to the playlist manager; only start() clears it, so a test
     * checking a later step clears it itself.
     */
    private final List<String> actions = new ArrayList<>();
    /**
     * Class names of every started service, including ones that are only recorded and not run;
     * never cleared within a test.
     */
    private final List<String> started = new ArrayList<>();

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 180000 ms (three minute) duration and a 200 ms preparation
        // delay, so a tapped track becomes prepared once the looper has idled past 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 200));
        // Only created, never started here: its start commands arrive through runServices calling
        // onStartCommand.
        audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The binder is tied to an intent with this action and the service's component, so the
        // screen's bind only reaches it when its intent carries both.
        bind("com.mivorio.dev137436.app256767.audio.action.START", AudioService.class, audio.onBind(new Intent()));
        bind("com.mivorio.dev137436.app256767.AudioCache.action.START", AudioCacheService.class, cache.onBind(new Intent()));
    }

    private void bind(String action, Class<?> service, IBinder binder)
    {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service), new ComponentName(app, service), binder);
    }

    /** Hands every started intent to its service, as often as the replies start new ones. */
    private void runServices()
    {
        // Idling first lets work the activity has posted run and issue its startService calls
        // before the queue is read.
        shadowOf(getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            String service = intent.getComponent().getClassName();
            started.add(service);
            if (service.equals(Radio28422_PlaylistManager.class.getName()))
            {
                actions.add(intent.getAction());
                // A new manager is built for each intent, and onHandleIntent runs on the test
                // thread, so the intent is fully handled before the next step.
                Robolectric.buildService(Radio28422_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            else if (service.equals(AudioService.class.getName()))
            {
                // Flags 0 and a fixed start id of 1 are passed for every command; the test does
                // not depend on the id.
                audio.onStartCommand(intent, 0, 1);
            }
            // Idling after each delivery lets the replies, such as broadcasts and posted handlers,
            // run and start further services, which the loop then picks up.
            shadowOf(getMainLooper()).idle();
        }
    }

    private void idleFor(long millis)
    {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ActivityController<Radio28422> controller;

    /**
     * Clearing actions here lets each launch be checked on its own; setup() takes the activity
     * through create, start and resume before the services are drained.
     */
    private Radio28422 start()
    {
        actions.clear();
        controller = Robolectric.buildActivity(Radio28422.class).setup();
        runServices();
        return controller.get();
    }

    private RecyclerView list(Radio28422 radio)
    {
        RecyclerView recycler = radio.findViewById(R.id.recycler);
        // A RecyclerView creates no children until it is measured and laid out, so without this
        // getChildCount is 0 and findViewHolderForAdapterPosition returns null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private List<String> rowTitles(Radio28422 radio)
    {
        RecyclerView recycler = list(radio);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++)
        {
            titles.add(text(recycler.getChildAt(i), R.id.track_row_title));
        }
        return titles;
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void tap(Radio28422 radio, int position)
    {
        // The wait of 300 ms exceeds the 200 ms preparation delay set in setUp, so playback has
        // begun before the caller asserts.
        list(radio).findViewHolderForAdapterPosition(position).itemView.performClick();
        runServices();
        idleFor(300);
    }

    private void click(Radio28422 radio, int id)
    {
        radio.findViewById(id).performClick();
        runServices();
    }

    private static int currentIndex(Radio28422 radio)
    {
        // Reads the current index straight from the adapter's playlist, bypassing the UI.
        return ((TrackListAdapter) ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter()).playlist.getCurrentIndex();
    }

    private String prefs(String key)
    {
        // Returns null when the key was never written.
        return app.getSharedPreferences("com.mivorio.dev137436.app256767.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void firstStartExpandsAndSavesTheTracksNextStartLoadsTheSavedFile()
    {
        Radio28422 radio = start();
        // On a first launch LOAD comes before EXPAND, and nothing else reaches the manager.
        assertEquals(Arrays.asList(MANAGER + "LOAD", MANAGER + "EXPAND"), actions);
        assertEquals(TITLES, rowTitles(radio));
        assertEquals(PlaylistStatus.SAVED, Radio28422_PlaylistManager.getStatus(radio));
        assertTrue(new File(app.getFilesDir(), "Radio28422_playlist.json").exists());
        // the bound cache service was asked to load the screen's cache file
        assertTrue(started.toString(), started.contains(AudioCacheLoader.class.getName()));
        // Teardown can start services, so they are drained before the second launch; start() then
        // clears actions so only the second launch's actions are checked.
        controller.pause().stop().destroy();
        runServices();

        Radio28422 again = start();
        assertTrue(actions.toString(), actions.contains(MANAGER + "LOAD"));
        assertFalse(actions.toString(), actions.contains(MANAGER + "EXPAND"));
        assertEquals(TITLES, rowTitles(again));
    }

    @Test
    public void tappedTrackPlaysThroughTheServiceAndTheControlBarFollows()
    {
        Radio28422 radio = start();
        tap(radio, 1);
        assertTrue(audio.isPlaying());
        assertEquals("Sample Song", audio.getCurrentItem().title);
        assertTrue(text(radio.getWindow().getDecorView(), R.id.track_title).contains("Sample Song"));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        // After 2100 ms of playback the elapsed-time label must have left 0:00.
        idleFor(2100);
        TextView time = radio.findViewById(R.id.time_current);
        assertNotEquals("0:00", time.getText().toString());

        click(radio, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.pause).getVisibility());
        // While paused the time label blinks: it is hidden 600 ms after the pause and shown again
        // by 1100 ms.
        idleFor(600);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Stopping resets the label to 0:00 and makes it visible, whatever phase the pause blink
        // was in.
        click(radio, R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", time.getText().toString());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void aStateBroadcastWithoutAKnownStateChangesNothing()
    {
        Radio28422 radio = start();
        tap(radio, 1);
        // The finally block unregisters even if sending throws, so the receiver does not outlast
        // this test.
        InterstitialHelperBase.registerReceiver(app);
        try
        {
            // A null state and an unrecognised one are both sent; neither may stop playback or
            // flip the control bar.
            for (String state : new String[] { null, "Buffering" })
            {
                app.sendBroadcast(new Intent("com.mivorio.dev137436.app256767.broadcast.STATE_CHANGED")
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev137436.app256767.extra.STATE", state));
                shadowOf(getMainLooper()).idle();
            }
        }
        finally
        {
            InterstitialHelperBase.unregisterReceiver(app);
        }
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void disconnectedServicesAreUnboundAtStopAndBoundAgainAtStart()
    {
        start();
        // Copied, because the shadow's list shrinks once the screen unbinds; there are two
        // connections, one per service.
        List<ServiceConnection> connections = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        assertEquals(2, connections.size());
        for (ServiceConnection connection : connections)
        {
            // Reports both services as disconnected; stop must still unbind the connections, and
            // restart must bind the same connection objects again, in the same order.
            connection.onServiceDisconnected(null);
        }
        controller.pause().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.restart();
        assertEquals(connections, shadowOf(app).getBoundServiceConnections());
    }

    @Test
    public void prevAndNextMoveTheCurrentTrack()
    {
        Radio28422 radio = start();
        tap(radio, 1);
        // From index 1, next moves to 2, and two prevs move 2 → 1 → 0.
        click(radio, R.id.next);
        assertEquals(2, currentIndex(radio));
        assertEquals("Live Radio", audio.getCurrentItem().title);
        click(radio, R.id.prev);
        click(radio, R.id.prev);
        assertEquals(0, currentIndex(radio));
        assertEquals("Quiet Minute", audio.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycleWithToastsAndPersist()
    {
        Radio28422 radio = start();
        // Starting from the screen's initial mode, three clicks step through one track, all tracks
        // and off; each click shows its toast and saves the matching mode.
        String[] repeatToasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        String[] repeatModes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
        for (int i = 0; i < 3; i++)
        {
            click(radio, R.id.indicator_repeat);
            assertEquals(repeatToasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(repeatModes[i], prefs("REPEAT_MODE"));
        }
        click(radio, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        click(radio, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));

        // Menu items set the mode directly and reach both the saved preference and the adapter's
        // playlist.
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, ((TrackListAdapter) list(radio).getAdapter()).playlist.repeatMode);
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        // After the menu turns shuffle on, one indicator click turns it off, so the indicator
        // follows the state the menu set.
        click(radio, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuSharesStopsRefreshesAndFindsTheCurrentTrack()
    {
        Radio28422 radio = start();
        shadowOf(radio).clickMenuItem(R.id.share);
        // Nothing is playing yet, so the shared text is the fixed line without a track.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Mivorio Radio", share.getStringExtra(Intent.EXTRA_TEXT));

        tap(radio, 2);
        shadowOf(radio).clickMenuItem(R.id.share);
        String text = shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // With a track playing, the text names that track and ends with its stream address.
        assertTrue(text, text.startsWith("Listening to ") && text.contains("Live Radio") && text.endsWith(" http://127.0.0.1:8765/stream"));

        shadowOf(radio).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(audio.isStopped());

        // The item is looked up before the click: during the refresh its action view is a progress
        // bar, and it is cleared once the EXPAND is delivered.
        MenuItem refresh = ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(radio).clickMenuItem(R.id.refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // Cleared so that the contains check below sees only this refresh's actions.
        actions.clear();
        runServices();
        assertTrue(actions.toString(), actions.contains(MANAGER + "EXPAND"));
        assertNull(refresh.getActionView());
        assertEquals(TITLES, rowTitles(radio));

        // Playback was stopped above, so there is no current track to scroll to.
        shadowOf(radio).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOffersTrackInfoOnly()
    {
        Radio28422 radio = start();
        // Builds the row's context menu directly: it must offer exactly one item, Track info, with
        // id 1.
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        list(radio).findViewHolderForAdapterPosition(1).itemView.createContextMenu(menu);
        assertEquals(1, menu.size());
        assertEquals("Track info", menu.getItem(0).getTitle().toString());
        assertEquals(1, menu.getItem(0).getItemId());
    }
}
