/*
 * Robolectric tests of the SDK's sign-in lifecycle: calls before and after init, the sign-in
 * screen and its cancel dialog, a stored token reused by a fresh manager, token renewal after
 * expiry or rejection, and logout. Each test drives the manager through helpers inherited from
 * SdkTestSupport. It checks both what the listener hears and what sits in the stored auth
 * preferences, so the order of steps inside a test matters.
 */
package com.peldatia.android.bandsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.peldatia.android.bandsdk.activity.BandAuthWebActivity;
import com.peldatia.android.bandsdk.constant.BandConstants;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends SdkTestSupport {

	@Test
	public void callsBeforeInitAnswerNotInitializedAndAfterInitReachTheServer() throws Exception {
		BandManager sdk = freshSdk();
		assertFalse(sdk.isInitialized());
		// Before init the listener still answers, with "error" and the SDK_NOT_INIT_ERROR code.
		Heard heard = call(l -> sdk.getQuota(l));
		assertEquals("error", heard.what);
		assertEquals(BandConstants.ResultCode.SDK_NOT_INIT_ERROR.getNo(), heard.code());

		sdk.init(activity, "demo-client", "demo-secret", null);
		sdk.debugStatus();
		assertTrue(sdk.isInitialized());
		// Initialised but not signed in: the server itself answers, with its invalid-token error.
		assertEquals(BandConstants.ResultCode.KNOWN_AUTH_ERROR.getNo(), call(l -> sdk.getQuota(l)).code());
	}

	@Test
	public void loginSignsInThroughTheScreenAndAStoredTokenSkipsItNextTime() throws Exception {
		signIn("U2");
		assertEquals("U2", storedAuth().getString("user_key", null));
		Heard profile = call(l -> bandManager.getProfile(l));
		assertSuccess(profile);
		assertEquals("U2", profile.data().optString("user_key"));

		// The fresh manager shares only the stored preferences with the first one. A successful
		// login that starts no activity for a result therefore shows the stored token was used
		// instead of the sign-in screen.
		bandManager = freshSdk();
		bandManager.init(activity, "demo-client", "demo-secret", null);
		LoginHeard again = new LoginHeard();
		bandManager.login(activity, again);
		assertSuccess(await(again));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void signInScreenWithoutDataFailsAndBackAsksBeforeCancelling() throws Exception {
		// Started with an empty Intent, the sign-in screen has nothing to load and finishes at
		// once. Its result code and intent are then passed by hand to onActivityResult, as the
		// calling activity would receive them.
		BandAuthWebActivity noData = Robolectric.buildActivity(BandAuthWebActivity.class, new Intent()).setup().get();
		assertTrue(noData.isFinishing());
		LoginHeard failed = new LoginHeard();
		bandManager.onActivityResult(activity, BandManagerImpl.REQUEST_CODE_LOGIN, shadowOf(noData).getResultCode(), shadowOf(noData).getResultIntent(), failed);
		assertEquals("fail", await(failed).what);
		assertEquals(1002, failed.code());
		assertEquals("uri is null", failed.data().optString("description"));

		// The default locale is switched to Korean so the dialog title can be matched exactly. The
		// finally block restores it so later tests keep their own locale.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.KOREA);
		try {
			LoginHeard heard = new LoginHeard();
			ShadowActivity.IntentForResult started = startLogin(heard);
			BandAuthWebActivity screen = Robolectric.buildActivity(BandAuthWebActivity.class, started.intent).setup().get();
			screen.onBackPressed();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals("밴드 로그인 취소", shadowOf(dialog).getTitle().toString());
			// The negative button must leave the screen open. Idling the main looper lets pending
			// click work run before the checks.
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
			assertFalse(screen.isFinishing());

			// A second back press shows the dialog again. Its positive button finishes the screen
			// with RESULT_CANCELED, which onActivityResult reports as "cancel".
			screen.onBackPressed();
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(screen.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
			bandManager.onActivityResult(activity, started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent(), heard);
			assertEquals("cancel", await(heard).what);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void getAccessTokenAnswersTheStoredToken() throws Exception {
		signIn("U1");
		Heard heard = call(l -> bandManager.getAccessToken(l));
		assertSuccess(heard);
		// The returned token is compared with the one saved in the auth preferences, and user_key
		// with the account signed in as U1.
		assertEquals(storedAuth().getString("access_token", null), heard.data().optString("access_token"));
		assertEquals("U1", heard.data().optString("user_key"));
	}

	@Test
	public void anExpiredOrRejectedTokenIsRenewedOnceAndARevokedRefreshTokenGivesTheError() throws Exception {
		signIn("U1");
		String first = storedAuth().getString("access_token", null);
		// An expired_at of 0 makes the stored token already expired, so getQuota must renew it
		// first. Success together with a different stored token proves the renewal happened.
		storedAuth().edit().putLong("expired_at", 0L).commit();
		assertSuccess(call(l -> bandManager.getQuota(l)));
		String renewed = storedAuth().getString("access_token", null);
		assertNotEquals(first, renewed);

		// The server does not know this token and refuses it. The call still succeeds because the
		// SDK renews with the refresh token and retries, leaving a new token stored.
		storedAuth().edit().putString("access_token", "rejected").commit();
		assertSuccess(call(l -> bandManager.getProfile(l)));
		assertNotEquals("rejected", storedAuth().getString("access_token", null));

		// With the refresh token also unknown, renewal fails. The server's invalid-token error
		// then reaches the listener as KNOWN_AUTH_ERROR.
		storedAuth().edit().putString("access_token", "rejected").putString("refresh_token", "revoked").commit();
		Heard heard = call(l -> bandManager.getProfile(l));
		assertEquals("error", heard.what);
		assertEquals(BandConstants.ResultCode.KNOWN_AUTH_ERROR.getNo(), heard.code());
	}

	@Test
	public void logoutForgetsTheTokenAndLaterCallsGetTheInvalidTokenError() throws Exception {
		signIn("U1");
		// After logout, access_token is gone from the preferences. The next getProfile therefore
		// gets the server's "invalid_token" message in its error data.
		assertSuccess(call(l -> bandManager.logout(l)));
		assertNull(storedAuth().getString("access_token", null));
		Heard heard = call(l -> bandManager.getProfile(l));
		assertEquals("error", heard.what);
		assertEquals("invalid_token", heard.data().optString("message"));
	}
}
