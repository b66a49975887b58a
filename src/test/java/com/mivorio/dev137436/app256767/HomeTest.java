/*
 * Drives the home screen and the radio screen in Robolectric and checks where their taps and up
 * navigation lead. Started activities are not launched; the shadow records their intents, which
 * the tests pop in order. Analytics events are checked through the static lists eventNames,
 * eventParams and properties, which clearAnalytics empties before each test so the expected
 * sequences start from nothing. The radio screen needs two bound services, which bind wires to
 * real service binders.
 */
package com.mivorio.dev137436.app256767;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.flurry.android.a;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
    @Before
    public void clearAnalytics()
    {
        // The stand-in keeps its record in static fields, which outlive a test.
        a.b();
        a.eventNames.clear();
        a.eventParams.clear();
        a.properties.clear();
    }

    @Test
    public void homeListsTheScreensAndOpensTheTappedOne()
    {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        ListAdapter adapter = list.getAdapter();

        // Five entries: Radio, YouTube channel, two store links and Preferences.
        assertEquals(5, adapter.getCount());
        assertEquals("Radio", adapter.getItem(0).toString());
        assertEquals("YouTube channel", adapter.getItem(1).toString());
        assertEquals("Preferences", adapter.getItem(4).toString());

        ShadowActivity shadow = shadowOf(home);
        // null marks the store links, whose targets are checked by their data address instead of a
        // class.
        Class<?>[] screens = { Radio28422.class, YouTubeChannelActivity.class, null, null, PodcastPreferences.class };
        for (int position = 0; position < screens.length; position++)
        {
            // A fresh row view is passed for each position, as the list would for a tap;
            // getNextStartedActivity then pops that tap's intent, so each round sees only its own
            // start.
            list.performItemClick(adapter.getView(position, null, list), position, position);
            Intent started = shadow.getNextStartedActivity();
            assertNotNull("entry " + position + " opens nothing", started);
            if (screens[position] != null)
            {
                assertEquals(screens[position].getName(), started.getComponent().getClassName());
            }
            else
            {
                // the store links open their store page
                assertNotNull("store link " + position + " has no address", started.getData());
            }
        }
    }

    @Test
    public void sessionStartsOnceAndEachStartRecordsAPageView()
    {
        Robolectric.buildActivity(HomeActivity.class).setup();

        assertTrue(a.a());
        // One setup records the launch first, then the page view for the home screen.
        assertEquals(Arrays.asList("app_launch", "page_view"), a.eventNames);
        assertEquals("com.mivorio.dev137436.app256767", a.properties.get("package_name"));
        // Index 1 is the page_view event, so its parameters are read at the same index in
        // eventParams.
        assertEquals("Home", a.eventParams.get(1).get("activity_type"));

        // A second screen within the run adds its page view but no second launch.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(Arrays.asList("app_launch", "page_view", "page_view"), a.eventNames);
        assertEquals(1, Collections.frequency(a.eventNames, "app_launch"));

        // Leaving the app from its root screen ends the session.
        ActivityController<HomeActivity> root = Robolectric.buildActivity(HomeActivity.class).setup();
        // finish before pause and stop makes the root screen leave for good rather than go to the
        // background, the case expected to end the session.
        root.get().finish();
        root.pause().stop();
        assertFalse(a.a());
    }

    @Test
    public void upFromRadioReturnsHome()
    {
        // The radio screen binds these two services as it starts.
        Application app = RuntimeEnvironment.getApplication();
        bind(app, "com.mivorio.dev137436.app256767.audio.action.START", AudioService.class);
        bind(app, "com.mivorio.dev137436.app256767.AudioCache.action.START", AudioCacheService.class);
        Radio28422 radio = Robolectric.buildActivity(Radio28422.class).setup().get();
        // lastIndexOf picks the newest page view, the one the radio screen recorded, since other
        // events come before it.
        assertEquals("Radio", a.eventParams.get(a.eventNames.lastIndexOf("page_view")).get("activity_type"));

        assertTrue(shadowOf(radio).clickMenuItem(android.R.id.home));

        Intent started = shadowOf(radio).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        // CLEAR_TOP brings back an existing home screen instead of stacking a new one above the
        // radio screen.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(radio.isFinishing());
    }

    private static void bind(Application app, String action, Class<? extends Service> service)
    {
        // Each service is created and asked for its binder, and the shadow answers bindService for
        // an intent with this action and component with that binder, without a real binding.
        IBinder binder = Robolectric.buildService(service).create().get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service), new ComponentName(app, service), binder);
    }
}
