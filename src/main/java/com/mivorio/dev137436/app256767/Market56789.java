package com.mivorio.dev137436.app256767;

import android.content.Context;
import android.widget.Toast;

/**
 * A class that opens a link to an app.
 */
public class Market56789 {

	public void runIntent(Context from) {
		Context appContext = from.getApplicationContext();
		String androidAppLink = appContext.getResources().getString(R.string.Market56789_sublink);
		// The Amazon link is built from the app id in the sublink; an empty id shows a toast and
		// opens nothing.
		if (MarketHelper.isAmazonMarket()) {
			String appID = MarketHelper.getAmazonAppId(androidAppLink);
			if (appID.length() > 0) {
				String uri = "amzn://apps/"+appID;
				String alt_url = "http://www.amazon.com/gp/mas/dl/"+appID;
				MarketHelper.openMarketLink(from, uri, alt_url);
			} else {
				Toast.makeText(from, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketHelper.isAlternateMarket()) {
			// The resolved link is both the primary and the fallback target; null or empty opens
			// nothing and shows no toast.
			String appID = MarketHelper.getMarketLink(from, androidAppLink);
			if (appID != null && !appID.equals("")) {
				MarketHelper.openMarketLink(from, appID, appID);
			}
		} else {
			String uri = "market://" + androidAppLink;
			String alt_url;
			if (androidAppLink.startsWith("details?") || androidAppLink.startsWith("developer?")) {
				alt_url = "http://play.google.com/store/apps/"+androidAppLink;
			} else if (androidAppLink.startsWith("dev?")) {
				alt_url = "https://play.google.com/store/apps/"+androidAppLink;
			} else {
				alt_url = "http://play.google.com/store/"+androidAppLink;
			}
			MarketHelper.openMarketLink(from, uri, alt_url);
		}
	}
}
