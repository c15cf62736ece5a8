/*
 * Shows one web page in a WebView, loading an asset page named by an intent extra, then any saved
 * state, then a default URL from a string resource. WebPageClient decides where each clicked link
 * goes: to UrlUtils, to an app chosen by scheme, outside the app, or back into the view.
 * ChromePageClient answers geolocation prompts; while a runtime permission request is open it
 * keeps the WebView callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers it. The page callbacks and onCreateOptionsMenu share
 * pageLoading and refreshItem, so the refresh spinner is right whichever of them runs first.
 */
package com.mivorio.dev137436.app216468;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage463140 extends MivorioActivity {
	private static final int REQUEST_CODE_LOCATION_PERMISSION = 1;

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.ParentNavigationHelper sharedHelper = new MivorioActivity.ParentNavigationHelper();
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	WebView webView;
	/**
	 * The value -1 marks the theme as unresolved, so onCreate resolves it only once.
	 */
	int menuTheme = -1;
	private int pendingPosition = -1;
	/**
	 * These flags are set only here; nothing below assigns them, so their initial values decide
	 * link, geolocation and zoom behaviour.
	 */
	private boolean externalLinksEnabled = true;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Filled when a permission request starts and cleared once the result has been passed to the
	 * page.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private final class ChromePageClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String origin, String dbName,
										   long quota, long estimatedDatabaseSize,
										   long totalQuota,
										   WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Denies without retaining the answer, so the page can prompt again later.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// The WebView cannot get location without the app permission, so the callback is kept
			// until the system answers.
			if (ContextCompat.checkSelfPermission(Custompage463140.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;

				// True when the user has already refused once, so the reason is shown before
				// asking again.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage463140.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
					String locMessage = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Ask the user to grant permissions
									ActivityCompat.requestPermissions(Custompage463140.this,
											new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
											REQUEST_CODE_LOCATION_PERMISSION);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
							}
						}
					};
					// Cancelling the dialog also denies, so the page still gets an answer.
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};

					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage463140.this);
					builder.setMessage(locMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
					builder.create().show();
				} else {
					// Ask the user to grant permissions
					ActivityCompat.requestPermissions(Custompage463140.this,
							new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
							REQUEST_CODE_LOCATION_PERMISSION);
				}
			} else {
				// Permission is already held, so location is allowed; the answer is not retained,
				// so the WebView asks again next time.
				callback.invoke(origin, true, false);
			}
		}
	}

	private final class WebPageClient extends WebViewClient {
		/**
		 * The last URL loaded or handed off; it is loaded again when about:blank is requested
		 * while external links are off.
		 */
		String lastUrl = "";
		
		@Override
		public final void onLoadResource(WebView wView, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			// Ends the spinner started in onPageStarted and writes cookies to storage.
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, (View) null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			showRefreshIndicator();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs skip the scheme handling and go straight to the general routing
			// below.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null) {
					scheme = uri.getScheme();
				}
				// UrlUtils gets the first chance; if handleUrl returns false, routing continues by
				// scheme.
				if (UrlUtils.shouldHandleInternally(url)) {
					if (UrlUtils.handleUrl(Custompage463140.this, url))  return true;
				}
				
				if (scheme != null) {
					// A tel link opens the dialer; if no dialer starts, a toast appears and the
					// link is still consumed.
					if (scheme.equals("tel")) {
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available,  Toast.LENGTH_SHORT).show();
							return true;
						}
					} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					} else if (scheme.equals("vnd.youtube")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl = url;
							return true;
						} catch (Exception e) {
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}

			}
			// Returns true in every branch except the webkit asset folder, so navigation otherwise
			// goes through the explicit loadUrl calls or other apps.
			boolean retval = true;
			// When on, non-asset URLs leave the app and asset URLs stay in the view; any failure
			// falls back to loading in the view.
			if (externalLinksEnabled) {
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
							UrlUtils.openExternally(view.getContext(), url);
							lastUrl = url;
						} catch (ActivityNotFoundException e) {
							view.loadUrl(url);
							lastUrl = url;
						}
					} else {
						view.loadUrl(url);
						lastUrl = url;
					}
				} catch (Exception e) {
					view.loadUrl(url);
					lastUrl = url;
				}
			} else {
				// With external links off, everything loads here, but about:blank is replaced by
				// lastUrl, and the webkit asset folder is left to the WebView by returning false.
				if (!url.equals("file:///android_asset/webkit/")) {
					if (!url.equals("about:blank")) {
						view.loadUrl(url);
						lastUrl = url;
					} else {
						view.loadUrl(lastUrl);
					}
				} else {
					retval = false;
				}
			}
			return retval;
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (menuTheme == -1) {
			menuTheme = ThemeResolver.resolveTheme(this);
		}
		setToolbarTitle(R.string.Custompage463140_activity_title);
		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onResume and
		// onPause.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromePageClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Plugin state is only set on API levels above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives all four zoom and viewport settings; the on-screen zoom buttons stay
		// hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download goes to an app that views its MIME type; if none exists, the URL is opened
		// externally.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					UrlUtils.openExternally(webView.getContext(), url);
				}
			}
		});
		String pagename = "";
		Intent intent = getIntent();
		if (intent != null) {
			pagename = intent.getStringExtra("com.mivorio.dev137436.app216468.NAVIGATION_PAGE");
		}
		String myAssetUrl = null;
		if (pagename != null && !pagename.equals("")) {
			myAssetUrl = "file:///android_asset/Custompage463140" + pagename;
			if (!isInsideAssetFolder(myAssetUrl)) {
				myAssetUrl = null;
			}
		}
		// Priority: a valid asset page, then restored WebView state, then the default URL.
		if (myAssetUrl != null) {
			webView.loadUrl(myAssetUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Custompage463140_webview_content));
		}
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdSlots.CONTENT);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used only when no asset page was
		// requested.
		webView.saveState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu,  menu);
		// Kept so the page callbacks can switch the spinner; if a load started before the menu
		// existed, the spinner is shown now.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showRefreshIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = false;
		// Back steps through the WebView history first and only leaves the activity when there is
		// none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			retval = true;
		} else {
			retval = super.onKeyDown(keyCode, event);
		}
		return retval;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				if (webView != null) {
					webView.reload();
				}
				// The item counts as handled even when there is no WebView to reload.
				retval = true;
				break;
			}
			default: {
				retval = super.onOptionsItemSelected(item);
				break;
			}
		}
		return retval;
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_LOCATION_PERMISSION:
				// Answers only a pending geolocation prompt, then clears it so the same callback
				// is not invoked twice.
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					// An empty result array, as from an interrupted request, counts as a denial.
					boolean allow = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
					pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// Without a pending request, fall through to the default handling
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
    }

	@Override
    protected void onStart() {
        super.onStart();
    }
 
    @Override
    protected void onStop() {
        super.onStop();
    }

	// Checks that a page URL has no parent-directory segments leaving the page's asset folder
	private static boolean isInsideAssetFolder(String url) {
		Uri uri = Uri.parse(url);
		// Rejects anything that is not a file URL, so other schemes never load as asset pages.
		if (uri == null || !"file".equals(uri.getScheme())) {
			return false;
		}
		for (String segment : uri.getPathSegments()) {
			// Splitting on backslashes and stripping tabs and line breaks also catches forms such
			// as "a\..\b" or ".\n." within a single segment.
			for (String part : segment.split("\\\\")) {
				if (part.replaceAll("[\\t\\n\\r]", "").equals("..")) {
					return false;
				}
			}
		}
		return true;
	}

	// Calls a no-argument WebView method by reflection, ignoring it where unavailable
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Class<?> webViewClass = WebView.class;
				// getMethod finds only public methods; failures inside the call are swallowed too,
				// so lifecycle handling goes on.
				Method method = webViewClass.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException nsm) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	protected final void showRefreshIndicator() {
		if (refreshItem != null) {
			// onPageFinished clears this action view by setting it to null.
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent activities come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshItem;
}
