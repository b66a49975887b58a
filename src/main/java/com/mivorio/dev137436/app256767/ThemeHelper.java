package com.mivorio.dev137436.app256767;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ThemeHelper
{
    /**
     * The theme resource the context runs with: the activity's own theme from the manifest, else
     * the application's theme (0 when neither sets one).
     */
    public static int getThemeId(Context context)
    {
        if (context instanceof Activity)
        {
            try
            {
                return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // not declared: fall back to the application's theme
            }
        }
        return context.getApplicationInfo().theme;
    }
}
