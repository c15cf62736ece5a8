package com.mivorio.dev137436.app216468;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market56797 {
	public void runIntent(Context context) {
		final Resources res = context.getApplicationContext().getResources();
		String subLink = res.getString(R.string.Market56797_sublink);

		if (UrlUtils.isAmazonStore()) {
			String packageName = UrlUtils.extractAmazonId(subLink);
			// An empty extracted id means there is no link to open, so a toast is shown instead.
			if (packageName.length() > 0) {
				UrlUtils.openLink(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (UrlUtils.isLegacyStore()) {
			String resolvedSubLink = UrlUtils.resolveLink(context, subLink);
			if (resolvedSubLink != null && !resolvedSubLink.equals("")) {
				UrlUtils.openLink(context, resolvedSubLink, resolvedSubLink);
			}
		} else {
			UrlUtils.openLink(context, "market://" + subLink, (subLink.startsWith("details?") || subLink.startsWith("developer?")) ? "http://play.google.com/store/apps/" + subLink : "http://play.google.com/store/" + subLink);
		}
	}
}
