/*
 * Checks, with no server, the rules the SDK's calls depend on: ListOption normalisation and
 * validation, the SQL fragments and bound params from ListOptionUtils, query encoding in addParam,
 * BandProtocols' URLs and HMAC signature, and ApiResult's code helpers. The expected strings fix
 * exact formatting, including newlines and trailing separators, so any whitespace change in those
 * helpers breaks these tests.
 */
package com.peldatia.android.bandsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Base64;

import com.peldatia.android.bandsdk.constant.BandAuthScope;
import com.peldatia.android.bandsdk.constant.BandConstants;
import com.peldatia.android.bandsdk.network.BandProtocols;
import com.peldatia.android.bandsdk.option.Domain;
import com.peldatia.android.bandsdk.option.ListOption;
import com.peldatia.android.bandsdk.option.ListOptionUtils;
import com.peldatia.android.bandsdk.option.SortingOrder;
import com.peldatia.android.bandsdk.reponse.ApiResult;
import com.peldatia.android.bandsdk.util.BandStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the jobs rest on: list options and their SQL, URL building and signing, and results.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void listOptionNormalizesNamesStoresBooleansAsBitsAndClampsPageSize() {
		// Band "name" becomes band_name, a member boolean false is stored as 0, and the later null
		// for member "name" removes the earlier "Bob" filter.
		ListOption option = new ListOption().addFilter(Domain.BAND, "name", "Alpha").addFilter(Domain.MEMBER, "is_app_member", false)
				.addFilter(Domain.MEMBER, "name", "Bob").addFilter(Domain.MEMBER, "name", null);
		assertEquals("[band_name=Alpha]", option.getBandFilterEntrySet().toString());
		assertEquals("[is_app_member=0]", option.getMemberFilterEntrySet().toString());
		// Page size is clamped into 0..100: 250 becomes 100 and -5 becomes 0.
		assertEquals(100, new ListOption(250).getPageSize());
		assertEquals(0, new ListOption(-5).getPageSize());
	}

	@Test
	public void listOptionValidateChecksFieldsTypesAndDomains() {
		assertTrue(new ListOption().validate(Domain.BAND, Domain.MEMBER));
		// An empty option is valid for any given domain but fails when no domain is passed at all.
		assertFalse(new ListOption().validate());
		assertFalse(new ListOption().addFilter(Domain.BAND, "leader_key", "U1").validate(Domain.BAND));
		// The int 2 is rejected for the boolean field is_guild_band.
		assertFalse(new ListOption().addFilter(Domain.BAND, "is_guild_band", 2).validate(Domain.BAND));
		assertFalse(new ListOption().addFilter(Domain.MEMBER, "user_key", 7).validate(Domain.MEMBER));
		// Only the domains passed to validate are checked: the same bad MEMBER filter passes when
		// only BAND is validated.
		assertTrue(new ListOption().addFilter(Domain.MEMBER, "user_key", 7).validate(Domain.BAND));
		assertFalse(new ListOption().setSorting(Domain.MEMBER, "member_count", SortingOrder.ASC).validate(Domain.BAND, Domain.MEMBER));
	}

	@Test
	public void listOptionUtilsWritesWhereOrderByAndLimitWithParams() {
		// Page size 20 on page 3 gives an offset of (3 - 1) * 20 = 40, hence "LIMIT 40,20".
		ListOption option = new ListOption(20).setPage(3).addFilter(Domain.BAND, "is_guild_band", true).addFilter(Domain.MEMBER, "user_key", "U2")
				.setSorting(Domain.BAND, "member_count", SortingOrder.DESC);
		StringBuilder sql = new StringBuilder("SELECT * FROM t");
		List params = new ArrayList();
		ListOptionUtils.attachWhereClause(sql, option, params, true, Domain.BAND, Domain.MEMBER);
		ListOptionUtils.attachOrderByClause(sql, option, Domain.BAND, Domain.MEMBER);
		ListOptionUtils.attachLimitClause(sql, option);
		// Conditions are joined with "\n AND", the boolean true is bound as the string "1", and a
		// user_name key follows the band sort even though no member sort was set.
		assertEquals("SELECT * FROM t WHERE is_guild_band = ?\n AND user_key = ?\n ORDER BY member_count DESC,user_name \nASC LIMIT 40,20", sql.toString());
		assertEquals(Arrays.asList("1", "U2"), params);

		StringBuilder none = new StringBuilder();
		// With no filters the WHERE step adds nothing, so page size 0 leaves only " LIMIT 0".
		ListOptionUtils.attachWhereClause(none, new ListOption(0), new ArrayList(), true, Domain.BAND);
		ListOptionUtils.attachLimitClause(none, new ListOption(0));
		assertEquals(" LIMIT 0", none.toString());
	}

	@Test
	public void addParamSeparatesEncodesAndSkipsEmptyValues() {
		StringBuffer buffer = new StringBuffer("/path?");
		BandStringUtils.addParam(buffer, "a", "x y&z");
		BandStringUtils.addParam(buffer, "b", null);
		BandStringUtils.addParam(buffer, "c", "");
		BandStringUtils.addParam(buffer, "d", null, true);
		// "x y&z" is form-encoded as "x+y%26z", null and empty values are skipped, and the fourth
		// argument true writes "d=" for null; each pair ends with '&'.
		assertEquals("/path?a=x+y%26z&d=&", buffer.toString());
	}

	@Test
	public void protocolsBuildQueriesOnTheModesHost() {
		// The token "t+1" goes out encoded as t%2B1, after user_key, and the URL keeps its
		// trailing '&'.
		assertEquals("https://gapi.band.us/3rd/v1/profile?user_key=U2&access_token=t%2B1&", BandProtocols.profile("t+1", "U2"));
		Uri auth = Uri.parse(BandProtocols.getBandAuthUrl("demo-client", Arrays.asList(BandAuthScope.READ_PROFILE, BandAuthScope.WRITE_POST), "hash\n"));
		assertEquals("auth.band.us", auth.getHost());
		// The scopes are joined by BandAuthScope.listToString into lowercase names.
		assertEquals("read_profile,write_post", auth.getQueryParameter("scope"));
		assertEquals("bandsdkinapp://authorize/app", auth.getQueryParameter("redirect_uri"));
	}

	@Test
	public void tokenUrlIsSignedWithTheSecretOverEveryFieldBeforeTheSignature() throws Exception {
		String url = BandProtocols.getTokenFromCodeV2("demo-client", "demo-secret", "code-1", null);
		String query = url.substring(url.indexOf('?') + 1);
		// The signed text runs from the path up to the '&' before "signature=", which the -1
		// excludes.
		String signed = url.substring("https://auth.band.us".length(), url.indexOf("signature=") - 1);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("demo-secret".getBytes("UTF-8"), "HmacSHA256"));
		// The expected signature is HMAC-SHA256 with the client secret, Base64-encoded with
		// default flags.
		String expected = Base64.encodeToString(mac.doFinal(signed.getBytes("UTF-8")), 0);
		assertEquals(expected, Uri.parse("x://y?" + query).getQueryParameter("signature"));
		// The token URL carries no scope parameter.
		assertFalse(Uri.parse(url).getQueryParameterNames().contains("scope"));
	}

	@Test
	public void apiResultCodesInvalidTokenAndCacheFlag() {
		// Only 401 with "invalid_token" counts: invalid_grant at 401 and invalid_token at 403 do
		// not.
		assertTrue(ApiResult.getAuthErrorInstance(401, "invalid_token", "expired").isInvalidTokenError());
		assertFalse(ApiResult.getAuthErrorInstance(401, "invalid_grant", "").isInvalidTokenError());
		assertFalse(ApiResult.getAuthErrorInstance(403, "invalid_token", "").isInvalidTokenError());
		assertTrue(ApiResult.isInvalidTokenError(ApiResult.getAuthErrorInstance(401, "invalid_token", "").toJSONObject()));
		assertTrue(ApiResult.createSuccess("ok").isSuccess());
		assertFalse(ApiResult.createError(BandConstants.ResultCode.CONNECTION_FAILURE).isSuccess());
		// An unknown API error at 503 is a permitted error; a 401 auth error is not.
		assertTrue(ApiResult.getUnknownAPIErrorInstance(503, "").isPermittedError());
		assertFalse(ApiResult.getAuthErrorInstance(401, "", "").isPermittedError());

		JSONObject json = ApiResult.createSuccess("listed").toJSONObject();
		// On a result without cache info, setCacheComplete creates cache_info with total 0 and
		// complete true.
		ApiResult.setCacheComplete(json, true);
		JSONObject info = ApiResult.parseResultData(json).optJSONObject("cache_info");
		assertEquals(0, info.optInt("total"));
		assertTrue(info.optBoolean("complete"));
	}
}
