package com.mivorio.dev137436.app216468;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market56797 {
	public void runIntent(Context context) {
		final Resources res = context.getApplicationContext().getResources();
		String subLink = res.getString(R.string.Market56797_sublink);

		if (UrlUtils.isAmazonBuild()) {
			String asin = UrlUtils.extractAsin(subLink);
			// An empty extracted id means there is no link to open, so a toast is shown instead.
			if (asin.length() > 0) {
				UrlUtils.openUrl(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (UrlUtils.usesRedirectLinks()) {
			String resolvedSubLink = UrlUtils.getRedirectUrl(context, subLink);
			if (resolvedSubLink != null && !resolvedSubLink.equals("")) {
				UrlUtils.openUrl(context, resolvedSubLink, resolvedSubLink);
			}
		} else {
			UrlUtils.openUrl(context, "market://" + subLink, (subLink.startsWith("details?") || subLink.startsWith("developer?")) ? "http://play.google.com/store/apps/" + subLink : "http://play.google.com/store/" + subLink);
		}
	}
}
