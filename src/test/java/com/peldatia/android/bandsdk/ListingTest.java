/*
 * Checks the listing calls against seed data: filters, sorting and paging through ListOption,
 * member lists per band and across bands, cache progress, and errors for invalid options. column
 * turns one field of the returned rows into comma-joined text, so each assertion checks order as
 * well as membership.
 */
package com.peldatia.android.bandsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldatia.android.bandsdk.constant.BandConstants;
import com.peldatia.android.bandsdk.option.Domain;
import com.peldatia.android.bandsdk.option.ListOption;
import com.peldatia.android.bandsdk.option.SortingOrder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BandApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class ListingTest extends SdkTestSupport {

	/**
	 * For rows [{band_key:B100},{band_key:B200}] and "band_key" this gives "B100,B200"; a missing
	 * field appends "null".
	 */
	private static String column(JSONArray rows, String name) {
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < rows.length(); i++) {
			values.append(i > 0 ? "," : "").append(rows.optJSONObject(i).opt(name));
		}
		return values.toString();
	}

	/**
	 * Asserting success first makes a failed call report its JSON instead of failing on a null
	 * array.
	 */
	private JSONArray rows(Heard heard, String key) {
		assertSuccess(heard);
		return heard.data().optJSONArray(key);
	}

	@Test
	public void listBandsFiltersSortsAndPages() throws Exception {
		signIn("U1");
		assertEquals("B100", column(rows(call(l -> bandManager.listBands(l, new ListOption().addFilter(Domain.BAND, "is_guild_band", true))), "bands"), "band_key"));
		// Page size 1, sorted by member_count descending, page 2 gives the second largest band,
		// B200.
		ListOption secondLargest = new ListOption(1).setSorting(Domain.BAND, "member_count", SortingOrder.DESC).setPage(2);
		assertEquals("B200", column(rows(call(l -> bandManager.listBands(l, secondLargest)), "bands"), "band_key"));
	}

	@Test
	public void listBandMembersOfOneBandAppliesTheMemberOptions() throws Exception {
		signIn("U1");
		ListOption option = new ListOption().addFilter(Domain.MEMBER, "is_app_member", true).setSorting(Domain.MEMBER, "name", SortingOrder.DESC);
		JSONArray members = rows(call(l -> bandManager.listBandMembers("B100", l, option)), "members");
		assertEquals("U3,U2,U1", column(members, "user_key"));
		assertEquals("B100", members.optJSONObject(0).optString("band_key"));
		// U1 may not list B300's members, and the refusal comes back as NOT_PERMITTED.
		assertEquals(BandApiStandIn.NOT_PERMITTED, call(l -> bandManager.listBandMembers("B300", l, new ListOption())).code());
	}

	@Test
	public void listBandMembersOfAllBandsAppliesBandAndMemberOptions() throws Exception {
		signIn("U1");
		// The band filter narrows to school bands while the member sort orders the rows, and each
		// row carries its band_name.
		ListOption option = new ListOption().addFilter(Domain.BAND, "is_school_band", true).setSorting(Domain.MEMBER, "user_name", SortingOrder.ASC);
		JSONArray members = rows(call(l -> bandManager.listBandMembers(l, option)), "members");
		assertEquals("U1,U2", column(members, "user_key"));
		assertEquals("Beta School,Beta School", column(members, "band_name"));
	}

	@Test
	public void listMembersGivesTheFellowMembersAcrossBands() throws Exception {
		signIn("U1");
		// The caller U1 is absent from its own fellow-member list.
		assertEquals("U2,U3", column(rows(call(l -> bandManager.listMembers(l, new ListOption())), "members"), "user_key"));
		ListOption silent = new ListOption().addFilter(Domain.MEMBER, "message_allowed", false);
		assertEquals("U3", column(rows(call(l -> bandManager.listMembers(l, silent)), "members"), "user_key"));
	}

	@Test
	public void cacheInfoGrowsAfterSignInUntilCompleteAndLogoutClearsIt() throws Exception {
		// Before any sign-in the cache reports a total of 0.
		assertEquals(0, call(l -> bandManager.getCacheInfo(l)).data().optInt("total"));
		signIn("U1");
		JSONObject info = null;
		// Caching continues in the background after sign-in, so this polls up to 200 times, 20 ms
		// apart, until complete is true.
		for (int i = 0; i < 200 && (info == null || !info.optBoolean("complete")); i++) {
			info = call(l -> bandManager.getCacheInfo(l)).data();
			Thread.sleep(20);
		}
		assertTrue(info.toString(), info.optBoolean("complete"));
		assertEquals(3, info.optInt("total"));
		assertEquals(3, info.optInt("cached"));

		assertSuccess(call(l -> bandManager.logout(l)));
		// logout resets the cache: total goes back to 0 and complete to false.
		info = call(l -> bandManager.getCacheInfo(l)).data();
		assertEquals(0, info.optInt("total"));
		assertFalse(info.optBoolean("complete"));
	}

	@Test
	public void anInvalidOptionIsAnErrorAndTheCallerKeepsItsOwnOption() throws Exception {
		signIn("U1");
		// leader_key is not a sortable band field, so the listener hears INVALID_LIST_OPTION
		// through onError.
		ListOption unknownSort = new ListOption().setSorting(Domain.BAND, "leader_key", SortingOrder.ASC);
		Heard heard = call(l -> bandManager.listBands(l, unknownSort));
		assertEquals("error", heard.what);
		assertEquals(BandConstants.ResultCode.INVALID_LIST_OPTION.getNo(), heard.code());

		ListOption firstPage = new ListOption(1).setSorting(Domain.BAND, "band_key", SortingOrder.ASC);
		JsonHeard listed = new JsonHeard();
		bandManager.listBands(listed, firstPage);
		// Changing the caller's option after the call has started does not reach the request: the
		// result is still page 1 (B100), and the caller's option keeps page 2.
		firstPage.setPage(2);
		assertEquals("B100", column(rows(await(listed), "bands"), "band_key"));
		assertEquals(2, firstPage.getPage());
	}
}
