package com.peldatia.android.bandsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;
import android.webkit.WebView;

import com.peldatia.android.bandsdk.activity.BandAuthWebActivity;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.listener.BandLoginListener;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.BandApiStandIn;

/**
 * Starts the API stand-in from its seed, gives each test a fresh SDK (as a new app process would
 * have) initialised with the seed app, and records what listeners hear on the main thread.
 */
public abstract class SdkTestSupport {
	protected BandManager bandManager;
	protected Activity activity;

	/** What one listener heard: "success", "error", "fail" or "cancel", with its JSON. */
	public static class Heard {
		public volatile String what;
		public volatile JSONObject json;
		public volatile boolean onMainThread;

		void hear(String what, JSONObject json) {
			this.onMainThread = Looper.myLooper() == Looper.getMainLooper();
			this.json = json;
			this.what = what;
		}

		public JSONObject data() { return json.optJSONObject("result_data"); }
		public int code() { return json.optInt("result_code"); }
	}

	public static class JsonHeard extends Heard implements BandJsonListener {
		public void onSuccess(JSONObject json) { hear("success", json); }
		public void onError(JSONObject json) { hear("error", json); }
	}

	public static class LoginHeard extends Heard implements BandLoginListener {
		public void onSuccess() { hear("success", null); }
		public void onFail(JSONObject json) { hear("fail", json); }
		public void onCancel() { hear("cancel", null); }
	}

	@Before
	public void startSdk() throws Exception {
		BandApiStandIn.start();
		bandManager = freshSdk();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] { new Signature("0123456789abcdef") };
		bandManager.init(activity, "demo-client", "demo-secret", null);
	}

	/** The singleton as a newly started app process finds it: not yet initialised. */
	protected static BandManager freshSdk() throws Exception {
		Field singleton = BandManagerFactory.class.getDeclaredField("bandManager");
		singleton.setAccessible(true);
		singleton.set(null, null);
		return BandManagerFactory.getSingleton();
	}

	protected SharedPreferences storedAuth() {
		return activity.getSharedPreferences("band_sdk_auth", 0);
	}

	/** Makes the call and runs the main looper until its listener has heard something. */
	protected Heard call(Consumer<JsonHeard> call) throws InterruptedException {
		JsonHeard heard = new JsonHeard();
		call.accept(heard);
		return await(heard);
	}

	protected static Heard await(Heard heard) throws InterruptedException {
		for (int i = 0; i < 1000 && heard.what == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull("no listener call", heard.what);
		assertTrue("listener not on the main thread", heard.onMainThread);
		return heard;
	}

	protected static void assertSuccess(Heard heard) {
		assertEquals(String.valueOf(heard.json), "success", heard.what);
	}

	/** login's sign-in screen, started for result; waits for the worker thread to start it. */
	protected ShadowActivity.IntentForResult startLogin(LoginHeard heard) throws InterruptedException {
		bandManager.login(activity, heard);
		for (int i = 0; i < 1000; i++) {
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			if (started != null) {
				return started;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("sign-in screen not started");
	}

	/**
	 * Does the browser's part on the sign-in screen: fetches the authorize URL from the stand-in
	 * (signing in that seed user) and hands its redirect to the screen's WebViewClient.
	 */
	protected ActivityController<BandAuthWebActivity> browse(Intent intent, String userKey) throws Exception {
		ActivityController<BandAuthWebActivity> screen = Robolectric.buildActivity(BandAuthWebActivity.class, intent).setup();
		HttpURLConnection connection = (HttpURLConnection) new URL(intent.getDataString() + "&user=" + userKey).openConnection();
		connection.setInstanceFollowRedirects(false);
		String redirect = connection.getHeaderField("Location");
		WebView webView = (WebView) shadowOf(screen.get()).getContentView();
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
		return screen;
	}

	/** Signs in as the seed user through login, the sign-in screen and onActivityResult. */
	protected void signIn(String userKey) throws Exception {
		LoginHeard heard = new LoginHeard();
		ShadowActivity.IntentForResult started = startLogin(heard);
		BandAuthWebActivity screen = browse(started.intent, userKey).get();
		bandManager.onActivityResult(activity, started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent(), heard);
		assertSuccess(await(heard));
		shadowOf(activity).clearNextStartedActivities();
	}
}
