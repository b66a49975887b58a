package com.mivorio.dev137436.app256767;

import android.content.Context;

public final class AppName
{
    /**
     * The resource id of the app's label (android:label of the application).
     */
    public static int getResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label that resId (from getResId) names.
     */
    public static String getLabel(Context context, int resId)
    {
        return context.getString(resId);
    }
}
