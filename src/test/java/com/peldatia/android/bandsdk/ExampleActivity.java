/*
 * Signing in starts a chain: loginListener's onSuccess calls showProfile, whose getProfile
 * listener calls logout, and the final text lands in shown. init in onCreate must run before
 * signIn. onActivityResult must hand the sign-in screen's result back to the SDK with the same
 * listener, otherwise login never reports.
 */
package com.peldatia.android.bandsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.peldatia.android.bandsdk.constant.BandAuthScope;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.listener.BandLoginListener;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * README's example: an app's screen that signs in, greets the user by the profile's name and signs
 * out again. ExampleActivityTest runs it against the API stand-in.
 */
public class ExampleActivity extends Activity {
	private final BandManager band = BandManagerFactory.getSingleton();
	/**
	 * Volatile so a test thread polling it sees the write made from a listener on the main thread.
	 */
	volatile String shown;

	private final BandLoginListener loginListener = new BandLoginListener() {
		public void onSuccess() { showProfile(); }
		public void onFail(JSONObject json) { shown = "sign-in failed: " + json; }
		public void onCancel() { shown = "sign-in cancelled"; }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only READ_PROFILE is requested, which is all getProfile needs.
		band.init(this, "demo-client", "demo-secret", Arrays.asList(BandAuthScope.READ_PROFILE));
	}

	void signIn() {
		band.login(this, loginListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		band.onActivityResult(this, requestCode, resultCode, data, loginListener);
	}

	private void showProfile() {
		band.getProfile(new BandJsonListener() {
			public void onSuccess(JSONObject json) {
				// The name is read before logout, so the greeting uses the profile fetched while
				// still signed in.
				String name = json.optJSONObject("result_data").optString("user_name");
				band.logout(new BandJsonListener() {
					public void onSuccess(JSONObject json) { shown = "Hello " + name + ", signed out"; }
					public void onError(JSONObject json) { shown = "sign-out failed: " + json; }
				});
			}
			public void onError(JSONObject json) { shown = "profile failed: " + json; }
		});
	}
}
