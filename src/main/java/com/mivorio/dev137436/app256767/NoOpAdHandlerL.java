/*
 * An AdBase subclass that never shows an ad: it reports not ready, refuses every activity and
 * container, returns false from tryShowAd without using the listener, and has priority 0.
 */
package com.mivorio.dev137436.app256767;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdHandlerL extends AdBase
{
    @Override protected final boolean isReady() { return false; }
    @Override protected final boolean canShowOn(final Activity activity, final View adContainer) { return false; }
    @Override public final boolean tryShowAd(final Activity activity, final ViewGroup parent, 
    	final AdController.AdListener listener) { return false; }
    @Override protected final int getPriority() { return 0; }
}
