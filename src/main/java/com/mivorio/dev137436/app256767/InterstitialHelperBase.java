/*
 * Base for interstitial ad helpers. show() stores a completion callback and runs it once, at the
 * point the subclass's RunTiming picks: before showing, after showing, on close, or on close or
 * failure. Subclasses report ad events through onClosed and onFailed, and each path notifies
 * AdHelper. Separately, one process-wide receiver, added by registerReceiver and removed by
 * unregisterReceiver, watches playback state broadcasts. While waitingForItem is set, it stores
 * the item carried by a Paused state into pendingItem.
 */
package com.mivorio.dev137436.app256767;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;
    /**
     * Single shared instance; null means nothing is registered.
     */
    private static AudioServiceReceiver receiver;

    boolean enabled = true;

    static void registerReceiver(Context context) {
        // Repeated calls do not register a second receiver.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app256767.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    private Runnable onFinished;

    /**
     * Attempt to show the ad and optionally call <code>onFinished</code> at a pre-defined time.
     */
    public final boolean show(Activity activity, Runnable onFinished) {
        this.onFinished = onFinished;

        if (this.getRunTiming() == RunTiming.RUN_BEFORE_SHOWING) {
            runPendingAction();
            AdHelper.onInterstitialHandled();
        }

        boolean showSuccess = doShow(activity);

        // Whatever the timing, a failed show runs the callback now, so it does not wait for a
        // close.
        if (!showSuccess || this.getRunTiming() == RunTiming.RUN_AFTER_SHOWING) {
            runPendingAction();
            AdHelper.onInterstitialHandled();
        }

        return showSuccess;
    }

    protected abstract void load();

    protected abstract boolean isLoaded();

    protected abstract RunTiming getRunTiming();

    /**
     * Checks whether the ad can be shown.
     */
    protected abstract boolean canShow(Activity activity);

    /**
     * Attempts to show the ad.
     *
     * @return whether ad is showing or not
     */
    protected abstract boolean doShow(Activity activity);

    protected void onShown() {
    }
    
    protected final void onClosed() {
        // Both close timings run the callback here.
        if (this.getRunTiming() == RunTiming.RUN_ON_CLOSED || this.getRunTiming() == RunTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdHelper.onInterstitialHandled();
    }
    
    protected final void onFailed() {
        // With RUN_ON_CLOSED the callback stays pending after a failure.
        if (this.getRunTiming() == RunTiming.RUN_ON_CLOSED_OR_FAILED) {
            runPendingAction();
        }
        AdHelper.onInterstitialHandled();
    }

    private void runPendingAction() {
        if (this.onFinished != null) {
            this.onFinished.run();
            // Cleared after running, so each stored callback runs at most once.
            this.onFinished = null;
        }
    }

    static AudioItem pendingItem;
    static boolean shown, waitingForItem;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();

            if (action != null && "com.mivorio.dev137436.app256767.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app256767.extra.STATE");
                AudioService.State state;
                try {
                    // valueOf throws NullPointerException for a missing name and
                    // IllegalArgumentException for an unknown one.
                    state = AudioService.State.valueOf(stateName);
                } catch (IllegalArgumentException | NullPointerException e) {
                    // A missing or unknown state name is no state change.
                    return;
                }

                switch (state) {
                    case Paused:
                        // Only the first Paused state after waiting begins is captured, since the
                        // flag is cleared here.
                        if (waitingForItem) {
                            pendingItem = intent.getParcelableExtra("com.mivorio.dev137436.app256767.extra.CURRENT_ITEM");
                            waitingForItem = false;
                        }
                        break;

                }
            }
        }
    }
}
