/*
 * Shows the sign-in page given as the launching intent's data URI in a full-screen WebView whose
 * navigation is handled by AuthWebViewClient, and asks for confirmation before the user backs out.
 * With no URI it returns result code 1002 with error extras and finishes.
 */
package com.peldatia.android.bandsdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.peldatia.android.bandsdk.log.BandLogger;
import com.peldatia.android.bandsdk.log.BandLoggerFactory;

import java.util.Locale;

public class BandAuthWebActivity extends Activity {
	static BandLogger logger = BandLoggerFactory.getLogger(BandAuthWebActivity.class);

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logger.d("onCreate");
		
		Uri uri = getIntent().getData();

		WebView webView = new WebView(this);
		webView.setWebViewClient(new AuthWebViewClient(this));
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);

		// Appends an SDK marker to the default user agent, e.g. an agent ending in "Mobile"
		// becomes "... Mobile BAND(game_sdk; 2.0.1)".
		String userAgent = webSettings.getUserAgentString() + String.format(" BAND(game_sdk; %s)", "2.0.1");
		webSettings.setUserAgentString(userAgent);

		logger.d("user agent : %s", userAgent);

		CookieManager cookieManager = CookieManager.getInstance();
		// Clears the WebView cookie store so the sign-in page starts without cookies from an
		// earlier session.
		cookieManager.removeAllCookie();

		if (uri != null) {
			logger.d("BandAuthWebActivity webView.loadUrl : %s", uri);
			webView.loadUrl(uri.toString());
		} else {
			logger.e("uri is null");
			Intent intent = new Intent();
			intent.putExtra("error", "unkown auth error");
			intent.putExtra("error_description", "uri is null");
			// The launching activity sees result code 1002 with "error" and "error_description"
			// extras.
			setResult(1002, intent);
			finish();
		}

		setContentView(webView);
	}

	/**
	 * 로그인 취소 여부를 묻는 다이얼로그를 띄웁니다.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String yesString = "Yes";
		String noString = "No";
		// Korean wording is chosen only when the device default language is Korean; any other
		// language gets English text.
		if (Locale.KOREAN.getLanguage().equals(Locale.getDefault().getLanguage())) {
			builder.setTitle("밴드 로그인 취소");
			builder.setMessage("밴드 로그인을 취소하시겠습니까?");
			yesString = "예";
			noString = "아니요";
		} else {
			builder.setTitle("Exit");
			builder.setMessage("Are you sure to want to exit band login?");
		}

		// What each button does is left to PositiveClickListener and NegativeClickListener;
		// showing the dialog does not itself close the activity.
		builder.setPositiveButton(yesString, new PositiveClickListener(this));
		builder.setNegativeButton(noString, new NegativeClickListener(this));

		builder.show();

	}
}
