/*
 * Shows a channel's videos from the feed content provider in a RecyclerView and refreshes the feed
 * through YouTubeService, at most once every five minutes unless forced. onCreate reads the feed
 * URL, builds the list, registers a start receiver and calls refreshFeed, then starts loader 1,
 * whose query uses the channelId that refreshFeed set. Each refresh registers a response receiver;
 * when the service reports this feed as processed, it hides progress and stamps the channel's
 * last_update, which the next refreshFeed reads. onPause drops the receivers and stops the
 * service, and onResume sets them up and checks again.
 */
package com.mivorio.dev137436.app256767;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioActivity
    implements LoaderManager.LoaderCallbacks {

    /**
     * -1 marks that no theme has been chosen yet; onCreate then fills it from ThemeHelper.
     */
    int themeResId = -1;

    /**
     * Stays -1 until refreshFeed reads the channel row; the loader query and the completion update
     * both use it.
     */
    private long channelId = -1;
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    protected VideoCursorAdapter adapter;
    /**
     * This screen's own feed, set in onCreate; the receivers compare against it.
     */
    private String feedUrl;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshing runs before the options menu exists, so onCreateOptionsMenu can show
     * progress once refreshItem is known.
     */
    private boolean refreshPending;
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;

    private int retryCount = 0;
    private int errorCount = 0;
    private int loadCount = 0;
    private int syncCount = 0;

    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app256767.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    protected abstract String getFeedUrl();

    /**
     * A non-null responseReceiver means a refresh is already in flight, so the call does nothing;
     * a null or empty feed URL also skips it.
     */
    public final void refreshFeed(boolean force) {
        if (responseReceiver == null) {
            if (feedUrl != null && !feedUrl.equals("")) {
                boolean pullLatest = false;

                // Get the channel ID
                ContentResolver cr = getContentResolver();
                ContentValues values = new ContentValues();
                values.put("title", feedUrl);
                values.put("link", feedUrl);

                // The channel row is inserted with the feed URL as title and link; the returned
                // URI is queried back, and its id becomes channelId.
                Uri channel = cr.insert(FeedContract.ChannelsTable.CONTENT_URI, values);
                String currentDate = FeedDates.currentDateString();
                Cursor c = cr.query(channel, null, null, null, null);
                if ((c != null) && c.moveToFirst()) {
                    channelId = ContentUris.parseId(channel);

                    if (force) {
                        pullLatest = true;
                    } else {
                        // Without force, the channel is refreshed when last_update is empty,
                        // unparseable, or at least five minutes old.
                        final int lastUpdateColumn = c.getColumnIndexOrThrow("last_update");
                        final String lastModified = c.getString(lastUpdateColumn);

                        if (lastModified == null || lastModified.equals("")) {
                            pullLatest = true;
                        } else {
                            Date lastUpdate = FeedDates.parseDate(lastModified);
                            if (lastUpdate != null) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(lastUpdate);
                                // Example: a last update at 10:00 gives a next update of 10:05. At
                                // 10:03 compare is positive and nothing is fetched; at 10:06 it is
                                // negative and the feed is pulled; at exactly 10:05 it is 0, so no
                                // pull. If either date fails to parse, compare stays -1 and a pull
                                // happens.
                                calendar.add(Calendar.MINUTE, 5);
                                Date nextUpdate = calendar.getTime();
                                Date now = FeedDates.parseDate(currentDate);
                                int compare = -1;
                                if (nextUpdate != null && now != null) {
                                    compare = nextUpdate.compareTo(now);
                                }
                                pullLatest = (compare < 0);
                            } else {
                                pullLatest = true;
                            }
                        }
                    }
                    c.close();
                }

                // If the cursor was null or empty, pullLatest stays false and no refresh starts.
                if (pullLatest) {
                    // onRefreshStarted is skipped for forced refreshes from the menu.
                    if (!force) onRefreshStarted();


                    IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app256767.intent.action.FEED_PROCESSED");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);

                    responseReceiver = new YouTubeResponseReceiver();
                    registerReceiver(responseReceiver, filter);

                    // Clear the channel's last update time in the database
                    values = new ContentValues();
                    values.put("last_update", "");
                    String selection = "_id=?";
                    String[] selArgs = new String[] { "" + channelId };
                    cr.update(FeedContract.ChannelsTable.CONTENT_URI, values, selection, selArgs);

                    // The service receives the feed URL, the channel id and a flag to remove items
                    // no longer in the feed.
                    Intent intent = new Intent(this, YouTubeService.class);
                    intent.putExtra("URL", feedUrl);
                    intent.putExtra("CHANNEL_ID", channelId);
                    intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                    startService(intent);
                } else {
                    unregisterResponseReceiver();
                }
            }
        }
    }

    protected abstract VideoCursorAdapter createAdapter();

    protected abstract void onRefreshStopped();

    protected abstract void onRefreshStarted();

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void showRefreshing() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Always calls onRefreshStopped, even when no progress was shown, as happens from onPause.
     */
    protected final void hideRefreshing() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        onRefreshStopped();

        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedUrl = getFeedUrl();

        if (themeResId==-1)
            themeResId = ThemeHelper.getThemeId(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = createAdapter();
        if (adapter!=null)
            recyclerView.setAdapter(adapter);

        registerStartReceiver();
        // Must run before initLoader so channelId is already set when onCreateLoader builds its
        // query.
        refreshFeed(false);

        if (feedUrl != null && !feedUrl.equals("")) {
            // Loader id 1 is the id that onLoadFinished hands to the adapter.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupAds(this, adContentLayout);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] columns = {
                "_id",
                "title",
                "video_id",
                "description",
                "pubdate",
                "thumb"
        };
        // The channel id is passed as a bound argument, not joined into the SQL text.
        String selection = "channel_id = ?";
        String channelString = Long.toString(channelId);
        String[] selectionArgs = { channelString };

        // Refresh dates are keyed by the channel id as a string.
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app256767.YouTubeRefreshDates", Context.MODE_PRIVATE);
        String lastRefresh = null;
        if (sp != null) {
            lastRefresh = sp.getString(channelString, null);
        }

        // With a stored refresh date, only videos updated since then are selected
        if (lastRefresh != null) {
            selection += " AND last_update >= ?";
            selectionArgs = new String[] { channelString, lastRefresh };
        }

        return new android.support.v4.content.CursorLoader(this,
            FeedContract.VideosTable.CONTENT_URI, columns, selection,
            selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (refreshPending) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        switch (loader.getId()) {
            case 1:
                adapter.changeCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // The loader's data is about to become unavailable, so the adapter drops its cursor.
        adapter.changeCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
        case R.id.refresh:
            // Forces a refresh past the five-minute check; it still does nothing while a refresh
            // is in flight.
            refreshFeed(true);
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }

        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Receivers are dropped while paused so broadcasts do not reach a hidden screen; onResume
        // registers them again.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        if (responseReceiver != null) {
            unregisterResponseReceiver();
        }

        hideRefreshing();

        // Stopping the service here ends an in-flight refresh. Because last_update was cleared
        // when it began, the refreshFeed(false) in onResume starts it again.
        stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerStartReceiver();
        refreshFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Registered by refreshFeed for processed-feed broadcasts; it acts only on broadcasts whose
     * URL matches this screen's feed.
     */
    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check the URL
            final String responseURL = intent
                .getStringExtra("URL");

            // Whether the feed refresh is just starting
            final boolean starting = intent.getBooleanExtra("STARTING", false);

            if (intent.getAction().equals("com.mivorio.dev137436.app256767.intent.action.FEED_STARTING")) {
                showRefreshing();
            } else if (responseURL != null && responseURL.equals(feedUrl)) {
                // A STARTING extra of true means the service has only begun this feed, so progress
                // is shown; any other matching broadcast ends the refresh.
                if (starting) {
                    showRefreshing();
                } else {
                    hideRefreshing();
                    // Unregistering sets responseReceiver to null, which lets the next refreshFeed
                    // call run.
                    unregisterResponseReceiver();

                    String currentDate = FeedDates.currentDateString();
                    // Update the channel's last update time in the database
                    ContentResolver cr = getContentResolver();
                    ContentValues values = new ContentValues();
                    // This timestamp is what the five-minute check in refreshFeed compares
                    // against.
                    values.put("last_update", currentDate);
                    String selection = "_id=?";
                    String[] selArgs = new String[] { "" + channelId };
                    cr.update(FeedContract.ChannelsTable.CONTENT_URI, values, selection, selArgs);
                }
            }
        }
    }

    /**
     * Shows progress whenever a feed-starting broadcast names this screen's feed, whether or not a
     * response receiver is registered.
     */
    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check the URL
            final String responseURL = intent
                .getStringExtra("URL");
            if (responseURL != null && responseURL.equals(feedUrl)) {
                showRefreshing();
            }
        }
    }
}
