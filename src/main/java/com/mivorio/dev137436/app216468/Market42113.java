package com.mivorio.dev137436.app216468;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market42113 {
    public void runIntent(Context context) {
        Resources res = context.getApplicationContext().getResources();
        String subLink = res.getString(R.string.Market42113_sublink);

        if (UrlUtils.isAmazonBuild()) {
            String asin = UrlUtils.extractAsin(subLink);
            if (asin.length() > 0)
                UrlUtils.openUrl(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (UrlUtils.usesRedirectLinks()) {
            String redirUrl = UrlUtils.getRedirectUrl(context, subLink);
            // A null or empty redirect URL opens nothing and shows no message.
            if (redirUrl != null && !redirUrl.equals(""))
                UrlUtils.openUrl(context, redirUrl, redirUrl);
        }
        else {
            // Only details? and developer? sublinks get the apps/ path segment in the web URL;
            // others go directly under store/.
            UrlUtils.openUrl(context, "market://" + subLink, subLink.startsWith("details?") || subLink.startsWith("developer?")
                    ? "http://play.google.com/store/apps/" + subLink :
                    "http://play.google.com/store/" + subLink);
        }
    }
}
