/*
 * Persists the token set returned by the token endpoint into a private SharedPreferences file, and
 * renews the access token with the stored refresh token. requestCheckingExpiredAccessToken
 * compares the clock against the stored expired_at and renews on the calling thread.
 * delegateBandListenerForRenewingAccessToken renews unconditionally and reports the outcome to a
 * listener. A successful renewal rewrites the tokens and the expiry through store, so later
 * getters see the new values; a failed one leaves the stored values as they were.
 */
package com.peldatia.android.bandsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.log.BandLogger;
import com.peldatia.android.bandsdk.log.BandLoggerFactory;
import com.peldatia.android.bandsdk.network.BandApiRest;
import com.peldatia.android.bandsdk.network.BandProtocols;
import com.peldatia.android.bandsdk.reponse.ApiResult;

import org.json.JSONObject;

/**
 * Keeps the signed-in user's tokens in the app's SharedPreferences, so a restarted app stays signed
 * in, and renews the access token with the refresh token.
 */
class AuthManagerImpl implements AuthManager {
	private static BandLogger logger = BandLoggerFactory.getLogger(AuthManagerImpl.class);

	static final String PREFERENCES_NAME = "band_sdk_auth";

	private final SharedPreferences preferences;
	private final String appKey;
	private final String appSecret;

	AuthManagerImpl(Context context, String appKey, String appSecret) {
		// BandManagerImpl passes the application context, so the preferences file outlives any one
		// Activity.
		this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		this.appKey = appKey;
		this.appSecret = appSecret;
	}

	@Override
	public synchronized void requestCheckingExpiredAccessToken() {
		// No stored token means nothing is renewed. Example: a token stored at 1,000,000 ms with
		// expired_in 3600 gets expired_at 4,600,000, so any check at 4,600,000 or later renews.
		if (getStoredAccessToken() != null && System.currentTimeMillis() >= preferences.getLong("expired_at", 0L)) {
			logger.d("access token expired, renewing");
			renewAccessToken();
		}
	}

	@Override
	public void delegateBandListenerForRenewingAccessToken(String method, BandJsonListener bandManagerListener) {
		logger.d("renewing access token for %s", method);
		// The renewal runs synchronously on the caller's thread, and deliver routes the result to
		// onSuccess or onError.
		BandManagerImpl.deliver(renewAccessToken(), bandManagerListener);
	}

	private synchronized ApiResult renewAccessToken() {
		ApiResult result = new BandApiRest(BandProtocols.getTokenFromRefreshV2(appKey, appSecret, getStoredRefreshToken()), true).doWork();
		// Only a successful answer is stored; on failure the old tokens and expiry stay in place.
		if (result.isSuccess()) {
			store(result.getResultData());
		}
		return result;
	}

	/**
	 * Stores the token JSON the token endpoint answers (access_token, refresh_token, user_key,
	 * expired_in in seconds).
	 */
	void store(JSONObject token) {
		// commit writes synchronously, so a read right after store sees the new values. The
		// token's expired_in is in seconds, so it is scaled to milliseconds: 3600 becomes now +
		// 3,600,000.
		preferences.edit().putString("access_token", token.optString("access_token")).putString("refresh_token", token.optString("refresh_token"))
				.putString("user_key", token.optString("user_key"))
				.putLong("expired_at", System.currentTimeMillis() + ApiResult.getExpiredAt(token) * 1000L).commit();
	}

	void clear() {
		// This removes every key, including expired_at, so the getters return null and the expiry
		// check renews nothing.
		preferences.edit().clear().commit();
	}

	@Override
	public String getStoredAccessToken() {
		return preferences.getString("access_token", null);
	}

	String getStoredRefreshToken() {
		return preferences.getString("refresh_token", null);
	}

	@Override
	public String getStoredUserKey() {
		return preferences.getString("user_key", null);
	}
}
