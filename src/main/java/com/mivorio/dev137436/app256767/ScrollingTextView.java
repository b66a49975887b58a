/*
 * Keeps TextView's focus-dependent behaviour on regardless of real focus: isFocused answers true,
 * and focus losses from the view or its window are not passed to TextView while gains are.
 * TextView runs marquee scrolling only for a focused or selected view, so marquee text keeps
 * moving after focus goes elsewhere.
 */
package com.mivorio.dev137436.app256767;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that always reports itself as focused
 *
 */
public class ScrollingTextView extends TextView {
	
	public ScrollingTextView(Context context) {
        super(context);
    }

	public ScrollingTextView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defaultStyle) {
	    super(context, attrs, defaultStyle);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
