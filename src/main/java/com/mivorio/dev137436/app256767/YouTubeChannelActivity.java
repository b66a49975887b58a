package com.mivorio.dev137436.app256767;

/**
 * The YouTube channel screen the home screen opens: the videos of the channel whose feed the
 * youtube_feed_url setting names.
 */
public class YouTubeChannelActivity extends YouTubeActivityBase {

    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_channel);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.youtube_feed_url);
    }

    @Override
    protected VideoCursorAdapter createAdapter() {
        return new VideoCursorAdapter(this);
    }

    @Override
    protected void onRefreshStarted() {
        showRefreshing();
    }

    @Override
    protected void onRefreshStopped() {
        // The base has hidden the indicator already; nothing else shows the refresh.
    }
}
