/*
 * A WebView that takes part in nested scrolling as a child. Every NestedScrollingChild method is
 * handed to a NestedScrollingChildHelper using the touch scroll type. onTouchEvent starts a
 * vertical nested scroll on ACTION_DOWN. On each move it offers the drag to the parent before and
 * after the WebView's own share, and it stops the nested scroll on lift, cancel or pointer
 * changes. lastMotionY and nestedOffsetY carry state from one event of a gesture to the next.
 */
package com.mivorio.dev137436.app256767;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	/**
	 * Created in init before setNestedScrollingEnabled is called, because that override and every
	 * other nested method go through this helper.
	 */
	private NestedScrollingChildHelper childHelper;
	private int lastMotionY;
	/**
	 * Reused output array that the helper fills on each dispatch; index 1 holds the vertical shift
	 * of the view in its window.
	 */
	private final int[] offsetInWindow = new int[2];
	private final int[] consumed = new int[2];
	/**
	 * Running total of how far the parent has moved this view during the current gesture, reset on
	 * ACTION_DOWN. It is added to each incoming event so the WebView sees coordinates that match
	 * the view's shifted position.
	 */
	private int nestedOffsetY;

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		MotionEvent event = MotionEvent.obtain(ev);
		final int action = ev.getActionMasked();

		if (action == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}

		int eventY = (int) ev.getY();
		// The raw Y is read first, so eventY stays in unshifted coordinates while ev is corrected
		// for the accumulated nested offset.
		ev.offsetLocation(0, nestedOffsetY);

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastMotionY = eventY;
				startNestedScroll(View.SCROLL_AXIS_VERTICAL);
				result = super.onTouchEvent(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves up. For example, lastMotionY 500 and eventY 480
				// give deltaY 20; if the parent then consumes 8, the 12 left is the view's share.
				int deltaY = lastMotionY - eventY;
				if (dispatchNestedPreScroll(0, deltaY, consumed, offsetInWindow)) {
					deltaY -= consumed[1];
					event.offsetLocation(0, offsetInWindow[1]);
					nestedOffsetY += offsetInWindow[1];
				}
				int oldY = getScrollY();
				// Subtracting the window offset measures the next delta against where the view now
				// sits, not where the finger started.
				lastMotionY = eventY - offsetInWindow[1];
				// The scroll is clamped at the top, and the excess is offered to the parent as
				// unconsumed. For example, oldY 5 and deltaY -12 give newScrollY 0 and
				// dyUnconsumed -12 - (-5) = -7.
				int newScrollY = Math.max(0, oldY + deltaY);
				int dyUnconsumed = deltaY - (newScrollY - oldY);

				if (dispatchNestedScroll(0, newScrollY - oldY, 0, dyUnconsumed, offsetInWindow)) {
					lastMotionY -= offsetInWindow[1];
					event.offsetLocation(0, offsetInWindow[1]);
					nestedOffsetY += offsetInWindow[1];
				}

				// The WebView gets the copy, which carries the window offsets from both
				// dispatches.
				result = super.onTouchEvent(event);
				event.recycle();
				break;
			// A second finger, a lift or a cancel ends the nested scroll for this gesture.
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				stopNestedScroll();
				result = super.onTouchEvent(ev);
				break;
		}
		return result;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
	}

}
