/*
 * Reads the canvas's maximum bitmap width and height into TextureLimits when the layout draws on a
 * hardware-accelerated canvas. It then turns its own drawing off, so later passes skip onDraw.
 */
package com.mivorio.dev137436.app256767;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout normally skips onDraw, so drawing is enabled here to get at least one pass
		// that reads the limits.
		this.setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}
		// Drawing is turned off even when the canvas was software, and TextureLimits then keeps
		// whatever values it already had.
		this.setWillNotDraw(true);
	}
}
