/*
 * Implements each BandManager operation against the Band API, using state set up by init: the app
 * key, secret and scopes, an AuthManagerImpl holding tokens, and a CacheManagerImpl caching bands
 * and members. init must run first, because almost every method dereferences authManager or
 * cacheManager. Remote calls get a token through token(), which renews an expired one, build a URL
 * with BandProtocols, run it through BandApiRest, and pass the ApiResult on with deliver. Calls
 * that change bands empty the cache and queue a full recache. Listings validate their ListOption,
 * make sure the data they need is cached, then query SQLite.
 */
package com.peldatia.android.bandsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.peldatia.android.bandsdk.activity.BandAuthWebActivity;
import com.peldatia.android.bandsdk.aop.annotation.AsyncCallback;
import com.peldatia.android.bandsdk.constant.BandAuthScope;
import com.peldatia.android.bandsdk.constant.BandConstants;
import com.peldatia.android.bandsdk.exception.BandException;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.listener.BandLoginListener;
import com.peldatia.android.bandsdk.log.BandLogger;
import com.peldatia.android.bandsdk.log.BandLoggerFactory;
import com.peldatia.android.bandsdk.network.BandApiRest;
import com.peldatia.android.bandsdk.network.BandProtocols;
import com.peldatia.android.bandsdk.option.Domain;
import com.peldatia.android.bandsdk.option.ListOption;
import com.peldatia.android.bandsdk.reponse.ApiResult;
import com.peldatia.android.bandsdk.util.BandPackageUtils;
import com.peldatia.android.bandsdk.util.JSONUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The target of the BandManager proxy. Methods that take a listener run on a worker thread (see
 * AsyncCallbackAdvice), so they call the API synchronously and hand the result to the listener.
 */
class BandManagerImpl implements BandManager {
	private static BandLogger statusLogger = BandLoggerFactory.getLogger(BandManagerImpl.class, true);

	/**
	 * The request code of the sign-in screen started by login.
	 */
	static final int REQUEST_CODE_LOGIN = 1001;

	private final SdkSettings settings;
	private String appKey;
	private String appSecret;
	/**
	 * This may be null or empty, and onActivityResult then requests no scope.
	 */
	private List scopes;
	private AuthManagerImpl authManager;
	private CacheManagerImpl cacheManager;

	BandManagerImpl(SdkSettings settings) {
		this.settings = settings;
	}

	AuthManager getAuthManager() {
		return authManager;
	}

	CacheManager getCacheManager() {
		return cacheManager;
	}

	@Override
	public void init(Context context, String appKey, String appSecret, List scopes) {
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.scopes = scopes;
		// Building the long-lived managers on the application context keeps them from holding the
		// caller's Activity.
		Context application = context.getApplicationContext();
		this.authManager = new AuthManagerImpl(application, appKey, appSecret);
		// The cache manager is given authManager because its fetches read the stored access token,
		// so authManager has to be created first.
		this.cacheManager = new CacheManagerImpl(application, authManager);
	}

	@Override
	public boolean isInitialized() {
		// Only init sets authManager, so this is false until init has run.
		return authManager != null;
	}

	@Override
	public void debugStatus() {
		// The ternaries keep debugStatus usable before init, when both managers are still null.
		statusLogger.d("initialized(%s) apiMode(%s) appKey(%s) scopes(%s) userKey(%s) cacheInfo(%s)", isInitialized(), settings.getApiMode(), appKey, scopes,
				isInitialized() ? authManager.getStoredUserKey() : null, isInitialized() ? cacheManager.getCacheInfo() : null);
	}

	/**
	 * The stored access token, renewed first when its expiry has passed.
	 */
	private String token() {
		// Any renewal happens synchronously here, on the calling worker thread. The result is null
		// if the user never signed in.
		authManager.requestCheckingExpiredAccessToken();
		return authManager.getStoredAccessToken();
	}

	private ApiResult request(String url) {
		return new BandApiRest(url, authManager).doWork();
	}

	/**
	 * This is static so AuthManagerImpl can report a renewal through it too.
	 */
	static void deliver(ApiResult result, BandJsonListener listener) {
		if (result.isSuccess()) {
			listener.onSuccess(result.toJSONObject());
		} else {
			listener.onError(result.toJSONObject());
		}
	}

	@Override
	@AsyncCallback
	public void login(Activity activity, BandLoginListener bandListener) {
		String token = token();
		// An already-signed-in user whose token the server still accepts skips the web sign-in. A
		// full recache is queued and onSuccess fires with no UI.
		if (token != null && request(BandProtocols.checkAccessToken(token)).isSuccess()) {
			cacheManager.postMessage(CacheManagerImpl.MSG_CACHE_ALL);
			bandListener.onSuccess();
			return;
		}
		String url;
		try {
			// The URL carries the app's key hash; any failure building it is rethrown as a
			// BandException.
			url = BandProtocols.getBandAuthUrl(appKey, scopes, BandPackageUtils.getApplicationKeyHash(activity));
		} catch (Exception e) {
			throw new BandException(e);
		}
		Intent intent = new Intent(activity, BandAuthWebActivity.class);
		intent.setData(Uri.parse(url));
		// The result comes back to the host Activity's onActivityResult with REQUEST_CODE_LOGIN,
		// and the host forwards it to onActivityResult here.
		activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}

	@Override
	@AsyncCallback
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, BandLoginListener bandListener) {
		// Results for other request codes are ignored, so the host can forward all of its results.
		if (requestCode != REQUEST_CODE_LOGIN) {
			return;
		}
		// RESULT_CANCELED comes from PositiveClickListener, RESULT_OK from AuthWebViewClient with
		// a code, and any other code (AuthWebViewClient uses 1002) carries error extras.
		if (resultCode == Activity.RESULT_CANCELED) {
			bandListener.onCancel();
		} else if (resultCode == Activity.RESULT_OK) {
			// Example: with scopes null or empty, scope is null; otherwise
			// BandAuthScope.listToString joins the list.
			String scope = (scopes == null || scopes.isEmpty()) ? null : BandAuthScope.listToString(scopes);
			ApiResult result = new BandApiRest(BandProtocols.getTokenFromCodeV2(appKey, appSecret, data.getStringExtra("code"), scope), true).doWork();
			if (result.isSuccess()) {
				// The tokens are stored before caching is queued, because the cache thread reads
				// the access token when it fetches.
				authManager.store(result.getResultData());
				cacheManager.postMessage(CacheManagerImpl.MSG_CACHE_ALL);
				bandListener.onSuccess();
			} else {
				bandListener.onFail(result.toJSONObject());
			}
		} else {
			bandListener.onFail(ApiResult.createError(resultCode, data.getStringExtra("error"), data.getStringExtra("error_description")).toJSONObject());
		}
	}

	@Override
	public void moveToInstallBand(Activity activity) {
		BandPackageUtils.installBand(activity);
	}

	@Override
	@AsyncCallback
	public void logout(BandJsonListener bandManagerListener) {
		// The listener gets the disconnect result. The refresh-token invalidation result is
		// dropped, and the local tokens and cache are cleared whatever either call returns.
		ApiResult result = request(BandProtocols.disconnect(authManager.getStoredAccessToken()));
		request(BandProtocols.invalidateRefreshToken(authManager.getStoredRefreshToken()));
		authManager.clear();
		cacheManager.clear();
		deliver(result, bandManagerListener);
	}

	@Override
	@AsyncCallback
	public void getQuota(BandJsonListener bandManagerListener) {
		deliver(request(BandProtocols.getQuota(token())), bandManagerListener);
	}

	@Override
	@AsyncCallback
	public void getProfile(BandJsonListener bandManagerListener) {
		deliver(request(BandProtocols.profile(token())), bandManagerListener);
	}

	@Override
	@AsyncCallback
	public void getAccessToken(BandJsonListener bandManagerListener) {
		// Because token() may have renewed just before, the stored token read afterwards is the
		// one that was checked, and it is added to the response.
		ApiResult result = request(BandProtocols.checkAccessToken(token()));
		if (result.isSuccess()) {
			JSONUtils.putObj(result.getResultData(), "access_token", authManager.getStoredAccessToken());
		}
		deliver(result, bandManagerListener);
	}

	@Override
	@AsyncCallback
	public void getCacheInfo(BandJsonListener bandManagerListener) {
		// Only local table counts are read, so this works without a network request.
		deliver(ApiResult.createSuccess(cacheManager.getCacheInfo()), bandManagerListener);
	}

	@Override
	@AsyncCallback
	public void getProfile(String userKey, BandJsonListener bandManagerListener) {
		deliver(request(BandProtocols.profile(token(), userKey)), bandManagerListener);
	}

	@Override
	@AsyncCallback
	public void getInviter(BandJsonListener bandManagerListener) {
		deliver(request(BandProtocols.getInviter(token())), bandManagerListener);
	}

	@Override
	@AsyncCallback
	public void requestJoining(String bandKey, BandJsonListener bandManagerListener) {
		deliver(request(BandProtocols.requestJoingBand(token(), bandKey)), bandManagerListener);
	}

	/**
	 * Hands on the caching's error, or once what the listing needs is cached, the SELECTed rows.
	 */
	private void list(BandJsonListener listener, ApiResult cached, String key, String selection, List params, ListOption option, Domain... domains) {
		// When caching fails, that error goes to the listener and the SQL query is skipped.
		if (!cached.isSuccess()) {
			deliver(cached, listener);
		} else {
			deliver(cacheManager.list(key, selection, params, option, domains), listener);
		}
	}

	private static boolean valid(ListOption option, BandJsonListener listener, Domain... domains) {
		// An option that does not fit the domains gets INVALID_LIST_OPTION straight to onError,
		// and the caller then does nothing more.
		if (option.validate(domains)) {
			return true;
		}
		listener.onError(ApiResult.createError(BandConstants.ResultCode.INVALID_LIST_OPTION, String.valueOf(option)).toJSONObject());
		return false;
	}

	@Override
	@AsyncCallback(copyableArguments = ListOption.class)
	public void listMembers(BandJsonListener bandListener, ListOption option) {
		if (valid(option, bandListener, Domain.MEMBER)) {
			// DISTINCT is needed because the members table holds one row per band and user, so a
			// person in three bands would appear three times. The user_key <> ? filter leaves the
			// signed-in user out. The parameter list is a growable ArrayList, the same list that
			// attachWhereClause receives.
			list(bandListener, cacheManager.cacheAll(), "members", "DISTINCT user_key, user_name, is_app_member, message_allowed FROM members WHERE user_key <> ?",
					new ArrayList(Arrays.asList(authManager.getStoredUserKey())), option, Domain.MEMBER);
		}
	}

	@Override
	@AsyncCallback
	public void approveMember(String bandNo, String userKey, BandJsonListener bandListener) {
		// Approval goes through inviteBand and then through changed, so the cached member lists
		// are rebuilt.
		deliver(changed(request(BandProtocols.inviteBand(token(), bandNo, userKey))), bandListener);
	}

	@Override
	@AsyncCallback(copyableArguments = ListOption.class)
	public void listBands(BandJsonListener bandListener, ListOption option) {
		if (valid(option, bandListener, Domain.BAND)) {
			// Bands need only cacheBands, so no member fetches are made.
			list(bandListener, cacheManager.cacheBands(), "bands", "band_key, band_name, member_count, is_guild_band, is_school_band FROM bands", new ArrayList(),
					option, Domain.BAND);
		}
	}

	@Override
	@AsyncCallback(copyableArguments = ListOption.class)
	public void listBandMembers(BandJsonListener bandListener, ListOption option) {
		if (valid(option, bandListener, Domain.BAND, Domain.MEMBER)) {
			// The join on band_key puts each member row together with its band's columns, so the
			// option can use both domains.
			list(bandListener, cacheManager.cacheAll(), "members", "* FROM members JOIN bands USING (band_key)", new ArrayList(), option, Domain.BAND,
					Domain.MEMBER);
		}
	}

	@Override
	@AsyncCallback(copyableArguments = ListOption.class)
	public void listBandMembers(String bandNo, BandJsonListener bandListener, ListOption option) {
		if (valid(option, bandListener, Domain.MEMBER)) {
			// Only this band's members are cached, and the WHERE keeps other bands' cached members
			// out of the result.
			list(bandListener, cacheManager.cacheMembers(bandNo), "members", "band_key, user_key, user_name, is_app_member, message_allowed FROM members WHERE band_key = ?",
					new ArrayList(Arrays.asList(bandNo)), option, Domain.MEMBER);
		}
	}

	/**
	 * A call that changed the user's bands or their members empties the cache and caches anew.
	 */
	private ApiResult changed(ApiResult result) {
		// The recache runs later on the cache thread, so the listener gets the result without
		// waiting for it.
		if (result.isSuccess()) {
			cacheManager.clear();
			cacheManager.postMessage(CacheManagerImpl.MSG_CACHE_ALL);
		}
		return result;
	}

	@Override
	@AsyncCallback
	public void createGuildBand(String name, BandJsonListener bandListener) {
		deliver(changed(request(BandProtocols.createBand(token(), name))), bandListener);
	}

	private static String extra(Map extra, String key) {
		// A null map, a missing key, or a null value gives null; any other value is sent as its
		// toString.
		return (extra == null || extra.get(key) == null) ? null : extra.get(key).toString();
	}

	@Override
	@AsyncCallback
	public void sendMessage(String subject, String content, String bandNo, String userKey, Map extra, BandJsonListener bandListener) {
		// Only the image_url and custom_url entries of extra are used.
		deliver(request(BandProtocols.sendMessage(token(), userKey, content, subject, extra(extra, "image_url"), extra(extra, "custom_url"))), bandListener);
	}

	@Override
	@AsyncCallback
	public void writePost(String bandNo, String content, String photoKey, String videoKey, String address, Map extra, BandJsonListener bandListener) {
		// Only the sub_title and sub_text entries of extra are used.
		deliver(request(BandProtocols.writePost(token(), bandNo, content, photoKey, extra(extra, "sub_title"), extra(extra, "sub_text"), address)), bandListener);
	}

	@Override
	@AsyncCallback
	public void sendInvitation(String subject, String content, String bandNo, String userKey, Map extra, BandJsonListener bandListener) {
		deliver(request(BandProtocols.sendInvitation(token(), userKey, content, subject, extra(extra, "image_url"), extra(extra, "custom_url"))), bandListener);
	}

	/**
	 * Opens the band in the Band app; without the app the listener gets BAND_NOT_INSTALLED.
	 */
	private static ApiResult moveToBand(Activity activity, String bandKey) {
		if (!BandPackageUtils.isBandInstalled(activity)) {
			return ApiResult.createError(BandConstants.ResultCode.BAND_NOT_INSTALLED);
		}
		BandPackageUtils.moveToBand(activity, bandKey);
		return ApiResult.createSuccess("moved to band " + bandKey);
	}

	@Override
	@AsyncCallback
	public void moveToGuildBand(Activity activity, String bandNo, BandJsonListener bandManagerListener) {
		deliver(moveToBand(activity, bandNo), bandManagerListener);
	}

	@Override
	@AsyncCallback
	public void checkIsFanBandMember(BandJsonListener bandManagerListener) {
		deliver(request(BandProtocols.checkIsFanBandMember(token())), bandManagerListener);
	}

	@Override
	@AsyncCallback
	public void joinFanBand(BandJsonListener bandManagerListener) {
		deliver(changed(request(BandProtocols.joinFanBand(token()))), bandManagerListener);
	}

	@Override
	@AsyncCallback
	public void moveToFanBand(Activity activity, BandJsonListener bandJsonListener) {
		ApiResult result = request(BandProtocols.getFanBand(token()));
		// A failed fan-band lookup is passed on as it is; on success, its band_key is opened.
		deliver(result.isSuccess() ? moveToBand(activity, result.getResultData().optString("band_key")) : result, bandJsonListener);
	}
}
