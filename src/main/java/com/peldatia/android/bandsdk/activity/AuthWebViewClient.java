/*
 * Watches the sign-in WebView's navigations for the SDK's redirect URI and turns that redirect
 * into the activity's result, which BandManagerImpl.onActivityResult reads. Every other URL loads
 * normally.
 */
package com.peldatia.android.bandsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Catches the sign-in redirect (the redirect_uri BandProtocols.getBandAuthUrl sends) and ends the
 * activity: RESULT_OK with the code, or 1002 with error and error_description.
 */
class AuthWebViewClient extends WebViewClient {
	private static final String REDIRECT_URI = "bandsdkinapp://authorize/app";

	private final Activity activity;

	AuthWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (!url.startsWith(REDIRECT_URI)) {
			// Returning false lets the WebView load the page itself.
			return false;
		}
		Uri uri = Uri.parse(url);
		Intent intent = new Intent();
		String code = uri.getQueryParameter("code");
		if (code != null) {
			intent.putExtra("code", code);
			activity.setResult(Activity.RESULT_OK, intent);
		} else {
			intent.putExtra("error", uri.getQueryParameter("error"));
			intent.putExtra("error_description", uri.getQueryParameter("error_description"));
			// 1002 is neither RESULT_OK nor RESULT_CANCELED, so onActivityResult takes its error
			// branch and reads these extras.
			activity.setResult(1002, intent);
		}
		activity.finish();
		// Returning true keeps the WebView from loading the custom-scheme URL.
		return true;
	}
}
