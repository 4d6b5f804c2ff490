/*
 * Builds request URLs, as plain strings, for a REST API host and an OAuth host; no method here
 * sends anything. Every public method is static, starts a StringBuffer, takes its host from
 * getApiBaseUrl or getAuthBaseUrl, which read BandManagerFactory.getApiMode() on each call, then
 * appends a path and its query parameters through BandStringUtils.addParam. The two token methods
 * build the path and query first, sign that text with signParams using the client secret, append
 * the signature, and only then put the host in front. No state is kept between calls.
 */
package com.peldatia.android.bandsdk.network;

import android.util.Base64;

import com.peldatia.android.bandsdk.BandManagerFactory;
import com.peldatia.android.bandsdk.constant.BandAuthScope;
import com.peldatia.android.bandsdk.exception.BandException;
import com.peldatia.android.bandsdk.util.BandStringUtils;

import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BandProtocols
{
  /**
   * The host depends only on the current ApiMode. The secure flag is not read, so every URL is
   * https. REAL, and any mode without a case, falls to the default production host.
   */
  private static String getApiBaseUrl(boolean secure)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("https://");
    switch (BandManagerFactory.getApiMode())
    {
    case STG:
      buffer.append("stg-gapi.band.us");
      break;
    case DEV:
      buffer.append("dev-gapi.band.us");
      break;
    //real & default
    default:
      buffer.append("gapi.band.us");
    }

    return buffer.toString();
  }

  /**
   * Same mode selection as getApiBaseUrl but for the OAuth host. STG maps to a host with a
   * "test" prefix here, where the API host uses "stg".
   */
  private static String getAuthBaseUrl(boolean secure)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("https://");
    switch (BandManagerFactory.getApiMode())
    {
    case STG:
      buffer.append("test-auth.band.us");
      break;
    case DEV:
      buffer.append("dev-auth.band.us");
      break;
    //real & default
    default:
      buffer.append("auth.band.us");
    }

    return buffer.toString();
  }

  public static String checkAccessToken(String accessToken)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getApiBaseUrl(true)).append("/3rd/v1/check_access_token?");
    BandStringUtils.addParam(buffer, "access_token", accessToken);

    return buffer.toString();
  }

  /**
   * This and joinFanBand are the two endpoints under a v2 path; every other API path here is v1.
   */
  public static String checkIsFanBandMember(String accessToken)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getApiBaseUrl(true)).append("/3rd/v2/band/fan/is_member?");
    BandStringUtils.addParam(buffer, "access_token", accessToken);
    return buffer.toString();
  }

  public static final String createBand(String accesstoken, String bandName)
  {
    StringBuffer bf = new StringBuffer();
    bf.append(getApiBaseUrl(true)).append("/3rd/v1/band/create?");
    BandStringUtils.addParam(bf, "access_token", accesstoken);
    BandStringUtils.addParam(bf, "band_name", bandName);

    return bf.toString();
  }

  public static String disconnect(String access_token)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getApiBaseUrl(true)).append("/3rd/v1/disconnect?");
    BandStringUtils.addParam(buffer, "access_token", access_token);

    return buffer.toString();
  }

  /**
   * Builds the authorize URL that starts the code flow. The redirect target is fixed to the in-app
   * scheme, and the locale is the device default at call time, such as "en_US" from
   * Locale.toString().
   */
  public static String getBandAuthUrl(String client_id, List authScopeList, String keyhash)
  {
    // The elements are taken to be BandAuthScope; other element types fail only inside
    // listToString.
    String scope = null;

    // A null or empty list leaves scope null, and that null is still handed to addParam below.
    if ((authScopeList != null) && (authScopeList.size() > 0))
      scope = BandAuthScope.listToString(authScopeList);

    StringBuffer buffer = new StringBuffer();
    buffer.append("/oauth2/authorize?");

    BandStringUtils.addParam(buffer, "response_type", "code");
    BandStringUtils.addParam(buffer, "client_id", client_id);
    BandStringUtils.addParam(buffer, "scope", scope);
    BandStringUtils.addParam(buffer, "locale", Locale.getDefault().toString());
    BandStringUtils.addParam(buffer, "key_hash", keyhash);
    BandStringUtils.addParam(buffer, "redirect_uri", "bandsdkinapp://authorize/app");

    // The host is joined only at the end, after every query parameter is in place.
    return getAuthBaseUrl(true) + buffer.toString();
  }

  public static String getFanBand(String accessToken)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getApiBaseUrl(true)).append("/3rd/v1/band/fan_band?");
    BandStringUtils.addParam(buffer, "access_token", accessToken);

    return buffer.toString();
  }

  /**
   * Identified by client_id alone; unlike most endpoints here, no access token is sent.
   */
  public static String getGameConfigs(String clientId)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getApiBaseUrl(true)).append("/3rd/v1/game/configs?");
    BandStringUtils.addParam(buffer, "client_id", clientId);
    return buffer.toString();
  }

  public static String getInviter(String accessToken)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getApiBaseUrl(true)).append("/3rd/v1/me/inviter?");
    BandStringUtils.addParam(buffer, "access_token", accessToken);
    return buffer.toString();
  }

  public static String getQuota(String accessToken)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getApiBaseUrl(true)).append("/3rd/v1/me/quota?");
    BandStringUtils.addParam(buffer, "access_token", accessToken);

    return buffer.toString();
  }

  /**
   * Returns the Base64 text of the HMAC-SHA256 of paramContent, keyed by the UTF-8 bytes of
   * secret. The content includes the "/oauth2/token?" path prefix, because callers pass the whole
   * buffer before the host is added.
   */
  private static String signParams(String secret, String paramContent)
  {
    // The regex removes one '&' only when it is the last character, so "a=1&b=2&" is signed as
    // "a=1&b=2"; text without a trailing '&' is signed unchanged.
    String content = paramContent.replaceAll("&$", "");
    try
    {
      SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256");
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(keySpec);
      return new String(Base64.encode(mac.doFinal(content.getBytes("UTF-8")), Base64.DEFAULT));
    }
    catch (Exception e)
    {
      // Any failure, such as a missing algorithm or an unusable key, is rethrown as BandException,
      // so callers get no checked exception to handle.
      throw new BandException(e);
    }
  }

  /**
   * Signed token request for the authorization-code grant. The signature covers the path and
   * parameters in exactly the order appended here, so inserting, removing or reordering a
   * parameter changes the signed text.
   */
  public static String getTokenFromCodeV2(String client_id, String client_secret, String code, String scope)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("/oauth2/token?");

    BandStringUtils.addParam(buffer, "auth_version", "1");
    BandStringUtils.addParam(buffer, "client_id", client_id);
    BandStringUtils.addParam(buffer, "code", code);
    BandStringUtils.addParam(buffer, "grant_type", "authorization_code");

    // Without a scope the parameter is left out entirely rather than sent empty, so the signed
    // text differs between the two cases.
    if (scope != null) {
      BandStringUtils.addParam(buffer, "scope", scope);
    }
    // Seconds, not milliseconds: 1234567890123 ms divided by 1000 gives "1234567890"; integer
    // division drops the remainder.
    BandStringUtils.addParam(buffer, "timestamp", System.currentTimeMillis() / 1000L + "");

    // signParams sees the buffer as it is now, before signature is appended, so the signature
    // never covers itself.
    BandStringUtils.addParam(buffer, "signature", signParams(client_secret, buffer.toString()));
    // The host is prefixed after signing, so it is not part of the signed text.
    return getAuthBaseUrl(true) + buffer.toString();
  }

  /**
   * Same signed scheme as getTokenFromCodeV2 for the refresh grant, with refresh_token in place of
   * code, and no scope parameter.
   */
  public static final String getTokenFromRefreshV2(String client_id, String client_secret, String refreshToken)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("/oauth2/token?");

    BandStringUtils.addParam(buffer, "auth_version", "1");
    BandStringUtils.addParam(buffer, "client_id", client_id);
    BandStringUtils.addParam(buffer, "grant_type", "refresh_token");
    BandStringUtils.addParam(buffer, "refresh_token", refreshToken);
    BandStringUtils.addParam(buffer, "timestamp", System.currentTimeMillis() / 1000L + "");

    BandStringUtils.addParam(buffer, "signature", signParams(client_secret, buffer.toString()));

    return getAuthBaseUrl(true) + buffer.toString();
  }

  public static String invalidateRefreshToken(String refresh_token)
  {
    StringBuffer buffer = new StringBuffer();
    // Uses the OAuth host, not the API host, and sends no access token or client credentials.
    buffer.append(getAuthBaseUrl(true)).append("/oauth2/invalidate_refresh_token?");
    BandStringUtils.addParam(buffer, "refresh_token", refresh_token);

    return buffer.toString();
  }

  public static final String inviteBand(String accesstoken, String bandKey, String invitee_key)
  {
    StringBuffer bf = new StringBuffer();
    bf.append(getApiBaseUrl(true)).append("/3rd/v1/band/invite?");
    BandStringUtils.addParam(bf, "access_token", accesstoken);
    BandStringUtils.addParam(bf, "invitee_key", invitee_key);
    BandStringUtils.addParam(bf, "band_key", bandKey);
    return bf.toString();
  }

  public static String joinFanBand(String accessToken)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getApiBaseUrl(true)).append("/3rd/v2/band/fan/join?");
    BandStringUtils.addParam(buffer, "access_token", accessToken);
    return buffer.toString();
  }

  public static final String listBandMembers(String accesstoken)
  {
    StringBuffer bf = new StringBuffer();
    bf.append(getApiBaseUrl(true)).append("/3rd/v1/members?");
    BandStringUtils.addParam(bf, "access_token", accesstoken);
    return bf.toString();
  }

  /**
   * Single-band form of the member list; the one-argument overload targets /3rd/v1/members
   * instead, with no band key.
   */
  public static String listBandMembers(String bandKey, String accessToken)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getApiBaseUrl(true)).append("/3rd/v1/band/members?");
    BandStringUtils.addParam(buffer, "access_token", accessToken);
    BandStringUtils.addParam(buffer, "band_key", bandKey);

    return buffer.toString();
  }

  public static String listBandMembers(List bandKeyList, String accessToken)
  {
    StringBuffer bandKey = new StringBuffer();
    // Only an empty list reaches this throw; a null list throws NullPointerException from the
    // size() call instead.
    if (bandKeyList.size() <= 0)
    {
      throw new IllegalArgumentException("bandKeyList is null or Empty : " + bandKeyList);
    }
    // Each element is cast to String, so any other element type throws ClassCastException. Keys
    // are joined with commas and no spaces: ["a","b","c"] becomes "a,b,c".
    bandKey.append((String)bandKeyList.get(0));

    for (int i = 1; i < bandKeyList.size(); ++i) {
      bandKey.append(',').append((String)bandKeyList.get(i));
    }

    StringBuffer buffer = new StringBuffer();
    buffer.append(getApiBaseUrl(true)).append("/3rd/v1/band/members?");
    BandStringUtils.addParam(buffer, "access_token", accessToken);
    // The joined buffer is passed as band_key, so the request matches the single-key form but
    // carries a comma list.
    BandStringUtils.addParam(buffer, "band_key", bandKey);

    return buffer.toString();
  }

  public static final String listBands(String accesstoken)
  {
    StringBuffer bf = new StringBuffer();
    bf.append(getApiBaseUrl(true)).append("/3rd/v1/bands?");
    BandStringUtils.addParam(bf, "access_token", accesstoken);

    return bf.toString();
  }

  public static final String profile(String accesstoken)
  {
    StringBuffer bf = new StringBuffer();
    bf.append(getApiBaseUrl(true)).append("/3rd/v1/profile?");
    BandStringUtils.addParam(bf, "access_token", accesstoken);
    return bf.toString();
  }

  /**
   * Looks up a profile by user_key on the same path as the one-argument overload, which sends only
   * the token.
   */
  public static final String profile(String accesstoken, String userKey)
  {
    StringBuffer bf = new StringBuffer();
    bf.append(getApiBaseUrl(true)).append("/3rd/v1/profile?");
    BandStringUtils.addParam(bf, "user_key", userKey);
    BandStringUtils.addParam(bf, "access_token", accesstoken);

    return bf.toString();
  }

  public static String requestJoingBand(String accessToken, String bandKey)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getApiBaseUrl(true)).append("/3rd/v1/band/request_joining?");
    BandStringUtils.addParam(buffer, "access_token", accessToken);
    BandStringUtils.addParam(buffer, "band_key", bandKey);
    return buffer.toString();
  }

  /**
   * invite_id is sent as receiver_key; the parameter set matches sendMessage, and only the path
   * differs.
   */
  public static final String sendInvitation(String accesstoken, String invite_id, String message, String title, String imageUrl, String customUrl)
  {
    StringBuffer bf = new StringBuffer();
    bf.append(getApiBaseUrl(true)).append("/3rd/v1/chat/invite?");
    BandStringUtils.addParam(bf, "access_token", accesstoken);
    BandStringUtils.addParam(bf, "receiver_key", invite_id);
    BandStringUtils.addParam(bf, "message", message);
    BandStringUtils.addParam(bf, "title", title);
    BandStringUtils.addParam(bf, "image_url", imageUrl);
    BandStringUtils.addParam(bf, "custom_url", customUrl);

    return bf.toString();
  }

  public static final String sendMessage(String accesstoken, String userKey, String message, String title, String imageUrl, String customUrl)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getApiBaseUrl(true)).append("/3rd/v1/chat/message?");
    BandStringUtils.addParam(buffer, "access_token", accesstoken);
    BandStringUtils.addParam(buffer, "receiver_key", userKey);
    BandStringUtils.addParam(buffer, "message", message);
    BandStringUtils.addParam(buffer, "title", title);
    BandStringUtils.addParam(buffer, "image_url", imageUrl);
    BandStringUtils.addParam(buffer, "custom_url", customUrl);
    return buffer.toString();
  }

  /**
   * Each optional field goes to addParam as given; this method does no null or length checks of
   * its own.
   */
  public static final String writePost(String accessToken, String bandKey, String body, String imageUrl, String subTitle, String subText, String customUrl)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getApiBaseUrl(true)).append("/3rd/v1/band/post?");
    BandStringUtils.addParam(buffer, "access_token", accessToken);
    BandStringUtils.addParam(buffer, "band_key", bandKey);
    BandStringUtils.addParam(buffer, "body", body);
    BandStringUtils.addParam(buffer, "image_url", imageUrl);
    BandStringUtils.addParam(buffer, "sub_title", subTitle);
    BandStringUtils.addParam(buffer, "sub_text", subText);
    BandStringUtils.addParam(buffer, "custom_url", customUrl);
    return buffer.toString();
  }
}
