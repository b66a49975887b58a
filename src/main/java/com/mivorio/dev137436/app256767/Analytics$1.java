package com.mivorio.dev137436.app256767;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class Analytics$1 implements com.flurry.android.b
{
    @Override public final void a()
    {
		// package_name is set here and again inside the app_launch parameters.
		a.a("package_name", "com.mivorio.dev137436.app256767");

		final Map<String, String> params = new HashMap<String, String>();
		params.put("package_name", "com.mivorio.dev137436.app256767");
		a.a("app_launch", params);
    }
}
