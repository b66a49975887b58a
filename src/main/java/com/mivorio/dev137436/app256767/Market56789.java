package com.mivorio.dev137436.app256767;

import android.content.Context;
import android.widget.Toast;

/**
 * A class that opens a link to an app.
 */
public class Market56789 {

	public void runIntent(Context context) {
		Context appContext = context.getApplicationContext();
		String sublink = appContext.getResources().getString(R.string.Market56789_sublink);
		if (MarketHelper.isAmazonMarket()) {
			String appId = MarketHelper.getAmazonAppId(sublink);
			// An empty app id means the sublink gave no Amazon app, so a short toast is shown
			// instead of opening a link.
			if (appId.length() > 0) {
				String uri = "amzn://apps/"+appId;
				String fallbackUrl = "http://www.amazon.com/gp/mas/dl/"+appId;
				MarketHelper.openMarketLink(context, uri, fallbackUrl);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketHelper.isAlternateMarket()) {
			String url = MarketHelper.getMarketLink(context, sublink);
			// A null or empty URL opens nothing and shows no message, unlike the Amazon branch.
			if (url != null && !url.equals("")) {
				MarketHelper.openMarketLink(context, url, url);
			}
		} else {
			String uri = "market://" + sublink;
			String fallbackUrl;
			if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
				fallbackUrl = "http://play.google.com/store/apps/"+sublink;
			} else if (sublink.startsWith("dev?")) {
				fallbackUrl = "https://play.google.com/store/apps/"+sublink;
			} else {
				fallbackUrl = "http://play.google.com/store/"+sublink;
			}
			MarketHelper.openMarketLink(context, uri, fallbackUrl);
		}
	}
}
