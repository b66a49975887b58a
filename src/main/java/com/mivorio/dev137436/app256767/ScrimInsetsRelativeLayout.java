/*
 * Draws a scrim drawable over the strips of this RelativeLayout covered by system window insets.
 * fitSystemWindows stores the insets and turns drawing on, and draw then paints the drawable over
 * the children in four bands: full-width top and bottom, then left and right bands between them.
 * Drawing stays off until insets arrive, and the drawable is linked to the view only while it is
 * attached.
 */
package com.mivorio.dev137436.app256767;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private InsetsCallback insetsCallback;
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private Drawable scrimDrawable;

    public interface InsetsCallback {
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Index 0 is the first attribute of the styleable array, and the TypedArray is recycled
        // right after reading. Drawing stays off until fitSystemWindows decides from the drawable
        // whether a scrim is needed.
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.AppStyleables.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a != null) {
            this.scrimDrawable = a.getDrawable(0);
            a.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (this.insets != null && this.scrimDrawable != null) {
            // Translating by the scroll offset keeps the bands on the visible edges while content
            // scrolls. Example: 1080 by 1920 with top 63, bottom 126 and zero sides gives bands
            // (0,0,1080,63) and (0,1794,1080,1920); the side bands have zero width, and corners
            // are painted only once.
            int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            this.scrimBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so the stored insets do not follow later changes to the caller's Rect. super is
        // not called, so the insets are not applied as padding, and returning true marks them
        // consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(this.scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback lets the drawable ask this view to redraw when its state or animation
        // changes; it is removed on detach so the drawable keeps no reference to a detached view.
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
