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
     * The label for resId, or the label the system shows for the app when resId is not a string.
     */
    public static String getLabel(Context context, int resId)
    {
        if (resId > 0)
        {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
