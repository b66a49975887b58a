/*
 * Opens the store page named by a string resource: the Amazon store by app id, an alternate store
 * through MarketHelper, or else Google Play with a web fallback.
 */
package com.mivorio.dev137436.app256767;

import android.content.Context;
import android.widget.Toast;

public class Market41963 {

    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market41963_sublink);
        if (MarketHelper.isAmazonMarket()) {
            String appId = MarketHelper.getAmazonAppId(sublink);
            // An empty app id shows a toast instead of opening anything.
            if (appId.length() > 0) {
                MarketHelper.openMarketLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketHelper.isAlternateMarket()) {
            String url = MarketHelper.getMarketLink(context, sublink);
            // A null or empty link opens nothing and shows no message.
            if (url != null && !url.equals("")) {
                MarketHelper.openMarketLink(context, url, url);
            }
        } else {
            // In the web fallback, "details?" and "developer?" sublinks go under the apps path
            // over http, "dev?" under it over https, and any other sublink directly under the
            // store path.
            MarketHelper.openMarketLink(context, "market://" + sublink, !sublink.startsWith("details?") && !sublink.startsWith("developer?") ? (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink) : "http://play.google.com/store/apps/" + sublink);
        }
    }
}
