/*
 * Starts an animation on a view when run, holding the view weakly so a queued task does not keep
 * it alive.
 */
package com.mivorio.dev137436.app256767;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable
{
    private final Animation animation;
	private final WeakReference<View> viewRef;

	public AnimationStarter(final View target, final Animation anim)
	{
		this.viewRef = new WeakReference<View>(target);
		this.animation = anim;
	}

	@Override public void run()
	{
		final View target = viewRef.get();

		// Does nothing if the view was collected, the animation is null, or the view is GONE.
		if ((target != null) && (animation != null) && (target.getVisibility() != View.GONE))
		{
			target.startAnimation(animation);
		}
	}
}
