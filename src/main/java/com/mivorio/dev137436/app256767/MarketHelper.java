package com.mivorio.dev137436.app256767;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links: which store this build targets, the app id in a sublink, the alternate store's link,
 * and opening a link with its web fall-back.
 */
public final class MarketHelper {
	public enum Store { GOOGLE_PLAY, AMAZON, ALTERNATE }

	/** The store this build targets. */
	static Store store = Store.GOOGLE_PLAY;

	private MarketHelper() {
	}

	public static boolean isAmazonMarket() {
		return store == Store.AMAZON;
	}

	public static boolean isAlternateMarket() {
		return store == Store.ALTERNATE;
	}

	/**
	 * The app id of a details?id=... sublink; any other sublink names no app and gives "".
	 */
	public static String getAmazonAppId(String sublink) {
		if (!sublink.startsWith("details?")) {
			return "";
		}
		String id = Uri.parse("market://" + sublink).getQueryParameter("id");
		return id != null ? id : "";
	}

	/**
	 * The alternate store's web link for a sublink; "" when this build names no alternate store.
	 */
	public static String getMarketLink(Context context, String sublink) {
		String base = context.getString(R.string.alternate_market_url);
		return base.length() > 0 ? base + sublink : "";
	}

	/**
	 * Opens uri; when no app handles it, opens fallbackUrl (a web page) instead.
	 */
	public static void openMarketLink(Context context, String uri, String fallbackUrl) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
		}
	}
}
