/*
 * Sends named events through a.a, each with a map of string parameters that always includes the
 * app's package name. Page-view and banner events go out only when a.a() returns true, while the
 * session listener sends its launch event without that check.
 */
package com.mivorio.dev137436.app256767;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class Analytics
{
	public static void trackPageView(final String activityType)
	{
		if (a.a())
		{
			final Map<String, String> params = new HashMap<String, String>();
			params.put("package_name", "com.mivorio.dev137436.app256767");
			// A null or empty activity type is left out, so the event then carries only
			// package_name.
			if ((activityType != null) && !activityType.equals("")) params.put("activity_type", activityType);
			a.a("page_view", params);
		}
	}

	public static boolean isAnalyticsEnabled() { return a.a(); }
	public static void endSession() { if (a.a()) a.b(); }

	public static void trackBannerAd()
	{
		if (a.a())
		{
			final Map<String, String> params = new HashMap<String, String>();
			params.put("package_name", "com.mivorio.dev137436.app256767");
			a.a("banner_ad", params);
		}
	}

	/**
	 * Handed to the analytics agent when the session starts; records the launch.
	 */
	static final class SessionListener implements com.flurry.android.b
	{
		@Override public final void a()
		{
			a.a("package_name", "com.mivorio.dev137436.app256767");

			final Map<String, String> params = new HashMap<String, String>();
			params.put("package_name", "com.mivorio.dev137436.app256767");
			a.a("app_launch", params);
		}
	}
}
