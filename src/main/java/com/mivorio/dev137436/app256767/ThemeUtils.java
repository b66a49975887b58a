package com.mivorio.dev137436.app256767;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils
{
    /**
     * The resource id that the theme attribute attr points at, or 0 when the theme leaves it unset.
     */
    public static int getAttributeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the theme (or theme overlay) themeResId applied on top of its own.
     */
    public static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour: the colour drawn on the theme's background.
     */
    public static int getForegroundColor(Context context)
    {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The theme's accent colour (colorAccent), or fallback when the theme has none.
     */
    public static int getAccentColor(Context context, int fallback)
    {
        return getColor(context, R.attr.colorAccent, fallback);
    }

    private static int getColor(Context context, int attr, int fallback)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try
        {
            return a.getColor(0, fallback);
        }
        finally
        {
            a.recycle();
        }
    }
}
