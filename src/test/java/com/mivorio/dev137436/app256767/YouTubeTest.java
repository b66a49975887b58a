/*
 * Runs YouTubeChannelActivity against the StubServer's feed. Opening the screen, or choosing
 * refresh, makes the activity start a YouTubeService intent; runRefresh takes that intent from the
 * activity's shadow, runs the service on the test thread and idles so its broadcasts reach the
 * screen. Rows come from a loader that queries the videos table off the main thread, so
 * waitForRows polls until the adapter shows the expected count. The server is reset before and
 * after each test, so a route replaced with setRoute does not leak into other tests.
 */
package com.mivorio.dev137436.app256767;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev137436.app256767.FeedContract.VideosTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import stubserver.StubServer;

/**
 * The YouTube channel screen against the stub server's feed (stubs/data/youtube_feed.tsv: three
 * videos, mivVid0003 newest).
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeTest
{
	/**
	 * Path of the channel feed on the stub server; its request count shows whether a fetch
	 * happened.
	 */
	private static final String FEED = "/feeds/videos.xml";
	private StubServer server;

	@Before
	public void startServer() throws Exception
	{
		server = StubServer.start();
		server.reset();
	}

	@After
	public void resetServer()
	{
		server.reset();
	}

	@Test
	public void openingShowsTheChannelsVideosFromTheFeedAndATapOpensTheVideo() throws Exception
	{
		// a video of another channel, newer than all of the feed's
		ContentValues other = new ContentValues();
		// This row belongs to channel 999 and is newer than every feed video; the list still has 3
		// rows and shows the feed's newest video first, so it is filtered to this channel.
		other.put("channel_id", 999);
		other.put("title", "Another channel's video");
		other.put("video_id", "other");
		other.put("pubdate", "2030-01-01 00:00:00");
		RuntimeEnvironment.getApplication().getContentResolver().insert(VideosTable.CONTENT_URI, other);

		YouTubeChannelActivity activity = open().get();
		// A fetch is pending right after opening, so the indicator is already visible.
		assertNotNull("the refresh indicator does not show", refreshItem(activity).getActionView());

		runRefresh(activity);
		assertNull("the refresh indicator stays", refreshItem(activity).getActionView());
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		waitForRows(recycler, 3);

		VideoCursorAdapter adapter = (VideoCursorAdapter) recycler.getAdapter();
		// A holder is created and bound directly to check row 0's contents without laying out the
		// list.
		RecyclerView.ViewHolder row = adapter.onCreateViewHolder(recycler, 0);
		adapter.onBindViewHolder((VideoCursorAdapter.ViewHolder) row, 0);
		assertEquals("Live session: evening mix", text(row.itemView, R.id.video_title));
		assertEquals("An hour of the evening mix, recorded live in the studio.", text(row.itemView, R.id.video_description));
		// The expected date is formatted with the default locale's medium format, so it follows
		// the test's locale and time zone.
		String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(Instant.parse("2026-12-10T18:00:00Z").toEpochMilli()));
		assertEquals(date, text(row.itemView, R.id.video_date));
		// A thumbnail load request leaves a tag on the image view.
		assertNotNull("no Glide request for the thumbnail", row.itemView.findViewById(R.id.video_thumbnail).getTag());

		row.itemView.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// Tapping the row opens a view intent for the watch page of that video's id.
		assertEquals("https://www.youtube.com/watch?v=mivVid0003", opened.getDataString());
	}

	@Test
	public void reopeningWithinFiveMinutesDoesNotFetchButRefreshDoesAndDropsVideosGoneFromTheFeed() throws Exception
	{
		ActivityController<YouTubeChannelActivity> first = open();
		runRefresh(first.get());
		waitForRows((RecyclerView) first.get().findViewById(R.id.recycler), 3);
		first.pause().stop().destroy();

		// Reading the feed directly counts as a request, so the count is taken after it and only
		// the later refresh is measured.
		String feed = fetch(server.url(FEED));
		int fetches = server.requestCount(FEED);
		YouTubeChannelActivity second = open().get();
		// Reopened within five minutes, the screen starts no service and shows the stored rows.
		assertNull("fetched again within five minutes", shadowOf(second).getNextStartedService());
		RecyclerView recycler = (RecyclerView) second.findViewById(R.id.recycler);
		waitForRows(recycler, 3);

		server.setRoute(FEED, "application/atom+xml",
				feed.replaceFirst("(?s)<entry>(?:(?!<entry>).)*?mivVid0003.*?</entry>", "").getBytes(StandardCharsets.UTF_8));
		assertTrue(shadowOf(second).clickMenuItem(R.id.refresh));
		runRefresh(second);
		waitForRows(recycler, 2);
		// The refresh fetched once and dropped the video missing from the feed from the table,
		// leaving 2.
		assertEquals(fetches + 1, server.requestCount(FEED));
		assertEquals(2, storedVideos());
	}

	@Test
	public void anUnreadableFeedEndsTheRefreshAndKeepsTheList() throws Exception
	{
		YouTubeChannelActivity activity = open().get();
		runRefresh(activity);
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		waitForRows(recycler, 3);

		// An HTML page and a truncated Atom feed are tried in turn; each refresh must end, leave
		// the activity open and keep all 3 stored and shown rows.
		for (String body : new String[] { "<html><body>Service unavailable</body></html>", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry>" })
		{
			server.setRoute(FEED, "application/atom+xml", body.getBytes(StandardCharsets.UTF_8));
			assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
			runRefresh(activity);
			assertNull("the refresh indicator stays", refreshItem(activity).getActionView());
			assertFalse(activity.isFinishing());
			assertEquals(3, storedVideos());
			assertEquals(3, recycler.getAdapter().getItemCount());
		}
	}

	/** Another channel's screen, over the same feed provider. */
	public static class OtherChannelActivity extends YouTubeChannelActivity
	{
		@Override
		protected String getFeedUrl()
		{
			// Swapping the channel id gives a feed URL whose channel_id parameter is other, as the
			// next test checks on the service intent.
			return super.getFeedUrl().replace("UCmivorio137436radio", "other");
		}
	}

	@Test
	public void aScreenOpenedOverAnotherLeavesItsFeedAlone() throws Exception
	{
		ActivityController<YouTubeChannelActivity> first = open();
		runRefresh(first.get());
		// Only paused, so resuming it later runs its resume path without a new launch.
		first.pause();

		ActivityController<OtherChannelActivity> other = Robolectric.buildActivity(OtherChannelActivity.class).setup();
		assertTrue(shadowOf(other.get()).getNextStartedService().getStringExtra("URL").endsWith("channel_id=other"));
		other.pause().stop().destroy();

		// back on the first screen, whose feed was read a moment ago
		first.resume();
		// Resuming the first screen starts no fetch, even though a screen for another channel
		// opened and closed over it.
		assertNull("refreshed another feed", shadowOf(first.get()).getNextStartedService());
	}

	/** Launches the screen as the home screen does, and lets its menu be made. */
	private static ActivityController<YouTubeChannelActivity> open()
	{
		ActivityController<YouTubeChannelActivity> controller = Robolectric.buildActivity(YouTubeChannelActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), YouTubeChannelActivity.class)).setup();
		// The 100 ms idle lets the toolbar menu be built, so refreshItem can find the refresh
		// item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return controller;
	}

	/** Runs the YouTubeService request the screen made, as the system would, and delivers its broadcasts. */
	private static void runRefresh(YouTubeChannelActivity activity)
	{
		Intent intent = shadowOf(activity).getNextStartedService();
		assertNotNull("no refresh started", intent);
		assertEquals(YouTubeService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The loader queries off the main thread: waits for the list to show that many rows. */
	private static void waitForRows(RecyclerView recycler, int rows) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 5000;
		// Polls every 20 ms, idling between sleeps so loader results posted to the main looper
		// reach the adapter, and fails after 5000 ms with the count actually shown.
		while (recycler.getAdapter().getItemCount() != rows)
		{
			if (System.currentTimeMillis() > deadline)
			{
				fail("the list shows " + recycler.getAdapter().getItemCount() + " rows, not " + rows);
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static MenuItem refreshItem(YouTubeChannelActivity activity)
	{
		MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertNotNull("no refresh item in the toolbar", item);
		return item;
	}

	private static int storedVideos()
	{
		// No projection or selection, so every row in the table is counted, whatever its channel.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(VideosTable.CONTENT_URI, null, null, null, null))
		{
			return c.getCount();
		}
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String fetch(String url) throws Exception
	{
		try (InputStream in = new URL(url).openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
