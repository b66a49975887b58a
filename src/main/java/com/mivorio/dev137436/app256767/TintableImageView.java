/*
 * ImageView that tints its image with a ColorStateList through a color filter, choosing the color
 * that matches the view's current drawable state. The tint comes from XML attributes or from
 * setTint. It is re-applied whenever the drawable state changes and the list is stateful.
 */
package com.mivorio.dev137436.app256767;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha and replaces its color with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }
    
    private void applyTint() {
        if (tintList != null) {
            // A state with no matching color yields 0, fully transparent, which under SRC_IN makes
            // the image invisible.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }
    
    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try
        {
            if (context==null)
                return;
            
            final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, AppResources.AppStyleables.TintableImageView, defStyleAttr, 0);
            // A resource reference is resolved through AppCompatResources, so color state lists
            // that use theme attributes also load on older platforms; an inline color falls back
            // to getColorStateList.
            int resId = a.getResourceId(0, 0);
            if (resId!=0) {
                tintList = AppCompatResources.getColorStateList(context, resId);
            } else {
                tintList = a.getColorStateList(0);
            }
            a.recycle();
            applyTint();
        } catch (Resources.NotFoundException ex) { }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list gives the same color in every state, so it is not recomputed.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        tintList = tint;
        tintMode = mode;
        // Passing null removes the color filter; otherwise the filter is set for the current state
        // and the view is redrawn.
        if (tint != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    /**
     * Wraps the single int color in a stateless list and applies it with SRC_IN; later changes to
     * tintColor are not picked up by this call.
     */
    public static void bindTint(TintableImageView view, ObservableInt tintColor) {
        view.setTint(ColorStateList.valueOf(tintColor.get()), PorterDuff.Mode.SRC_IN);
    }

}
