/*
 * A LinearLayout container that reads an animation duration from its XML attributes and loads a
 * fade animation when it is built. It carries a listener that hides the panel once an animation
 * ends. It also has a saved-state type that stores a single int through a Parcel.
 */
package com.mivorio.dev137436.app256767;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean animating = false;
    private Animation slideAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 of the panel's styleable holds the duration; 300 is used when the attribute is
        // absent, matching the field's initial value.
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.AppStyleables.SlidingPanel, 0, 0);
        duration = a.getInt(0, 300);
        a.recycle();
        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Animation listener used to set the GONE visibility state at the end of
     * the animation.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(final Animation animation) {
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public final void onAnimationStart(final Animation animation) {
        }
    };

    /**
     * Fields are written and read in the same order: superclass state first, then savedValue;
     * changing one side without the other corrupts restored state.
     */
    static class SavedState extends View.BaseSavedState {
        int savedValue;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild instances from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
            savedValue = in.readInt();
        }
    }
}
