// Stand-in for the Flurry analytics agent (an outside analytics service that cannot be had here).
// Nothing is sent anywhere: the session and everything logged into it are kept in the public
// fields below (and written to the log) so a run or a test can read them.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class a
{
	private static final String TAG = "FlurryStandIn";

	public static boolean sessionActive = false;
	/** Session properties, by key. */
	public static final Map<String, String> properties = new HashMap<String, String>();
	/** Names of the logged events, in order; eventParams holds each one's parameters. */
	public static final List<String> eventNames = new ArrayList<String>();
	public static final List<Map<String, String>> eventParams = new ArrayList<Map<String, String>>();

	/** Starts the session and tells the listener it has started. */
	public static void a(Context context, b listener)
	{
		sessionActive = true;
		Log.i(TAG, "session started");
		listener.a();
	}

	/** Whether a session is active. */
	public static boolean a()
	{
		return sessionActive;
	}

	/** Sets a session property. */
	public static void a(String key, String value)
	{
		properties.put(key, value);
		Log.i(TAG, "property " + key + "=" + value);
	}

	/** Logs an event with its parameters. */
	public static void a(String event, Map<String, String> params)
	{
		eventNames.add(event);
		eventParams.add(new HashMap<String, String>(params));
		Log.i(TAG, "event " + event + " " + params);
	}

	/** Ends the session. */
	public static void b()
	{
		sessionActive = false;
		Log.i(TAG, "session ended");
	}
}
