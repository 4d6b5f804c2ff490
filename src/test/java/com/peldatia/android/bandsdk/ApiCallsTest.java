/*
 * Runs BandManager's remote calls end to end against BandApiStandIn through SdkTestSupport. Each
 * test signs in a seed user, then makes calls whose listener must hear one result on the main
 * thread. It checks both result_data and the requests the server recorded. Server refusals are
 * expected through onError with the server's result_code, while local conditions such as a missing
 * package use the SDK's own ResultCode numbers. The last two tests bypass BandManager and drive
 * SimpleJsonWorker and InstallEventReceiver directly.
 */
package com.peldatia.android.bandsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;

import com.peldatia.android.bandsdk.constant.BandConstants;
import com.peldatia.android.bandsdk.network.BandProtocols;
import com.peldatia.android.bandsdk.network.SimpleJsonWorker;
import com.peldatia.android.bandsdk.option.ListOption;
import com.peldatia.android.bandsdk.receiver.InstallEventReceiver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.BandApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class ApiCallsTest extends SdkTestSupport {

	@Test
	public void profilesAndInviterComeFromTheServer() throws Exception {
		// signIn goes through login, the sign-in screen and onActivityResult, so every later call
		// in the test carries U2's token.
		signIn("U2");
		assertEquals("Bob Lee", call(l -> bandManager.getProfile(l)).data().optString("user_name"));
		// The two-argument getProfile fetches another user's profile by key rather than the
		// caller's own.
		assertEquals("Carol Park", call(l -> bandManager.getProfile("U3", l)).data().optString("user_name"));
		assertEquals("U1", call(l -> bandManager.getInviter(l)).data().optString("user_key"));
	}

	@Test
	public void messagesInvitationsAndPostsArriveWithTheirFieldsAndSpendQuota() throws Exception {
		signIn("U1");
		// The seed gives the signed-in user a message quota of 10; the message and post below each
		// spend one.
		assertEquals(10, call(l -> bandManager.getQuota(l)).data().optInt("message"));
		// The same extra map goes to all three sends, so its keys show which fields each call
		// passes through.
		Map extra = new HashMap();
		extra.put("image_url", "https://images.example/cup.png");
		extra.put("custom_url", "game://cup");
		extra.put("sub_title", "Cup");
		assertSuccess(call(l -> bandManager.sendMessage("Hello", "Join the cup", "B100", "U2", extra, l)));
		assertSuccess(call(l -> bandManager.sendInvitation("Invite", "Come play", "B100", "U4", extra, l)));
		assertSuccess(call(l -> bandManager.writePost("B100", "Cup results", "photo-1", "video-1", "game://results", extra, l)));

		// BandApiStandIn.received keeps requests in arrival order: index 0 is the message, 1 the
		// invitation, 2 the post.
		Map<String, String> message = BandApiStandIn.received.get(0);
		assertEquals("U2", message.get("receiver_key"));
		assertEquals("Join the cup", message.get("message"));
		assertEquals("Hello", message.get("title"));
		assertEquals("game://cup", message.get("custom_url"));
		assertEquals("/3rd/v1/chat/invite", BandApiStandIn.received.get(1).get("path"));
		Map<String, String> post = BandApiStandIn.received.get(2);
		assertEquals("B100", post.get("band_key"));
		assertEquals("photo-1", post.get("image_url"));
		assertEquals("Cup", post.get("sub_title"));
		assertEquals("game://results", post.get("custom_url"));
		Heard quota = call(l -> bandManager.getQuota(l));
		// One send and one post took 10 down to 9 in both quota fields.
		assertEquals(9, quota.data().optInt("message"));
		assertEquals(9, quota.data().optInt("post"));
	}

	@Test
	public void joiningIsRequestedThenApprovedByTheLeaderAndServerRefusalsReachOnError() throws Exception {
		signIn("U1");
		// An unknown band key is not an exception: the listener's onError receives the server's
		// NOT_FOUND code.
		Heard unknown = call(l -> bandManager.requestJoining("NO-BAND", l));
		assertEquals("error", unknown.what);
		assertEquals(BandApiStandIn.NOT_FOUND, unknown.code());
		assertSuccess(call(l -> bandManager.requestJoining("B300", l)));
		// The request alone does not make U1 a member, and U1 cannot approve itself; approval only
		// succeeds after U3 signs in.
		assertEquals(BandApiStandIn.NOT_PERMITTED, call(l -> bandManager.approveMember("B300", "U1", l)).code());

		// Logging out first lets the next signIn store a different user's token.
		assertSuccess(call(l -> bandManager.logout(l)));
		signIn("U3");
		assertSuccess(call(l -> bandManager.approveMember("B300", "U1", l)));
		String members = call(l -> bandManager.listBandMembers("B300", l, new ListOption())).data().toString();
		assertTrue(members, members.contains("\"user_key\":\"U1\""));
	}

	@Test
	public void aCreatedGuildBandIsAmongTheCallersBands() throws Exception {
		signIn("U2");
		Heard created = call(l -> bandManager.createGuildBand("Delta Guild", l));
		assertSuccess(created);
		// The key returned by createGuildBand is looked for as an exact JSON field in the caller's
		// band list.
		String bandKey = created.data().optString("band_key");
		JSONArray bands = call(l -> bandManager.listBands(l, new ListOption())).data().optJSONArray("bands");
		assertTrue(bands.toString(), bands.toString().contains("\"band_key\":\"" + bandKey + "\""));
	}

	@Test
	public void joinFanBandMakesTheUserAFanBandMember() throws Exception {
		signIn("U2");
		assertFalse(call(l -> bandManager.checkIsFanBandMember(l)).data().optBoolean("is_member"));
		assertSuccess(call(l -> bandManager.joinFanBand(l)));
		assertTrue(call(l -> bandManager.checkIsFanBandMember(l)).data().optBoolean("is_member"));
	}

	@Test
	public void movingToABandOpensTheBandAppOnlyWhenItIsInstalled() throws Exception {
		signIn("U1");
		// With the package not yet registered, the SDK reports BAND_NOT_INSTALLED through onError
		// and starts no activity.
		Heard missing = call(l -> bandManager.moveToFanBand(activity, l));
		assertEquals(BandConstants.ResultCode.BAND_NOT_INSTALLED.getNo(), missing.code());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Registering a package with this name is what makes the SDK's installed check pass for
		// the calls below.
		PackageInfo band = new PackageInfo();
		band.packageName = "com.nhn.android.band";
		band.applicationInfo = new ApplicationInfo();
		band.applicationInfo.packageName = band.packageName;
		shadowOf(activity.getPackageManager()).installPackage(band);
		assertSuccess(call(l -> bandManager.moveToFanBand(activity, l)));
		// The fan band opens as a VIEW of a bandapp URI built from the seed fan band key FAN01.
		assertEquals("bandapp://band/FAN01", shadowOf(activity).getNextStartedActivity().getDataString());
		assertSuccess(call(l -> bandManager.moveToGuildBand(activity, "B100", l)));
		Intent guild = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, guild.getAction());
		assertEquals("bandapp://band/B100", guild.getDataString());

		// moveToInstallBand takes no listener; it only starts a market URI naming the package.
		bandManager.moveToInstallBand(activity);
		assertEquals("market://details?id=com.nhn.android.band", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void simpleJsonWorkerHandsTheServersJsonToExactlyOneCallback() throws Exception {
		signIn("U4");
		// The token is read from the preferences file where sign-in stored it, so the worker runs
		// with real credentials.
		String token = storedAuth().getString("access_token", null);
		// Asserting that nothing was heard before onError makes a success followed by an error
		// fail the test.
		JsonHeard heard = new JsonHeard() {
			@Override
			public void onError(org.json.JSONObject json) {
				assertNull("second callback", what);
				super.onError(json);
			}
		};
		new SimpleJsonWorker(token, heard, BandProtocols.profile(token), "U4").execute();
		assertSuccess(await(heard));
		assertEquals("Dave Choi", heard.data().optString("user_name"));

		JsonHeard refused = new JsonHeard();
		// A profile request for an unknown user key reaches onError with NOT_FOUND.
		new SimpleJsonWorker(token, refused, BandProtocols.profile(token, "NO-USER"), "U4").execute();
		assertEquals("error", await(refused).what);
		assertEquals(BandApiStandIn.NOT_FOUND, refused.code());
	}

	@Test
	public void installEventReceiverMakesItsRequestOffTheMainThreadAndLogsTheOutcome() throws Exception {
		String referrer = "com.android.vending.INSTALL_REFERRER";
		activity.registerReceiver(new InstallEventReceiver(), new IntentFilter(referrer), Context.RECEIVER_EXPORTED);
		int before = ShadowLog.getLogsForTag("BAND-SDK").size();
		synchronized (BandApiStandIn.class) {
			// While the stand-in is held it answers nothing, so onReceive must not wait for it.
			activity.sendBroadcast(new Intent(referrer));
			// Idling the main looper while the server cannot reply proves onReceive returned
			// without waiting; a blocking request would hang here.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(before, ShadowLog.getLogsForTag("BAND-SDK").size());
		}
		// Polls for up to about ten seconds for the receiver's first log line once the server is
		// released.
		for (int i = 0; i < 1000 && ShadowLog.getLogsForTag("BAND-SDK").size() == before; i++) {
			Thread.sleep(10);
		}
		ShadowLog.LogItem logged = ShadowLog.getLogsForTag("BAND-SDK").get(before);
		assertEquals(Log.ERROR, logged.type);
		// No user signs in during this test, and the outcome logged at error level carries
		// result_code 10401, KNOWN_AUTH_ERROR.
		assertTrue(logged.msg, logged.msg.startsWith("onReceive fail : {\"result_code\":10401"));
	}
}
