/*
 * Sends one form-encoded POST request to a band API URL and turns the reply into an ApiResult. A
 * caller builds an instance through a constructor or create(), may set an Authorization value with
 * setAuthHeader, then calls doWork. doWork moves the URL's query string into the request body,
 * adds an X-BAND header of device and SDK details, and reads the reply, unzipping it if it is
 * gzip-encoded. It then sorts the reply by status code. 4xx replies become auth errors parsed from
 * WWW-Authenticate, other non-200 replies become generic errors, and 200 bodies are optionally
 * decrypted and parsed as JSON.
 */
package com.peldatia.android.bandsdk.network;

import android.os.Build;

import com.peldatia.android.bandsdk.AuthManager;
import com.peldatia.android.bandsdk.constant.BandConstants;
import com.peldatia.android.bandsdk.log.BandLogger;
import com.peldatia.android.bandsdk.log.BandLoggerFactory;
import com.peldatia.android.bandsdk.reponse.ApiResult;
import com.peldatia.android.bandsdk.util.Base64Utility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BandApiRest {
    private static BandLogger logger = BandLoggerFactory.getLogger(BandApiRest.class);

    private static final Pattern errorPattern = Pattern.compile("error=\"([^\"]*)\"");
    private static final Pattern errorDescriptionPattern = Pattern.compile(".*error_description=\"([^\"]*)\"");
    /**
     * Holds the open connection only while doWork runs, so its finally block can disconnect it; it
     * is null again afterwards.
     */
    private HttpURLConnection connection;
    /**
     * The full Authorization header value, either "Bearer <token>" or "Basic <encoded>". It is
     * sent only when non-empty.
     */
    private String authorization;
    private String userKey;
    private String accessToken;
    /**
     * When true, any JSON object in a 200 reply is a success and no result_code field is checked.
     */
    private boolean oauth2Response = false;
    private String url;
    private ResponseCipher responseCipher;

    BandApiRest() {
    }

    /**
     * Takes the token and user key stored by the AuthManager. A non-null token makes doWork send a
     * Bearer header.
     */
    public BandApiRest(String url, AuthManager authManager) {
        this.url = url;
        this.accessToken = authManager.getStoredAccessToken();
        this.userKey = authManager.getStoredUserKey();
    }

    public BandApiRest(String url, String accessToken, String userKey) {
        this.url = url;
        this.accessToken = accessToken;
        this.userKey = userKey;
    }

    /**
     * Sets no access token, so a Basic header set through setAuthHeader(clientId, clientSecret) is
     * not replaced inside doWork.
     */
    public BandApiRest(String url, boolean oauth2Response) {
        this.url = url;
        this.oauth2Response = oauth2Response;
    }

    /**
     * Builds an auth error from a 4xx reply. The error code and description come from the
     * WWW-Authenticate header, and the body is only the fallback description. For example, a
     * header of error="invalid_token", error_description="expired" gives "invalid_token" and
     * "expired". With no header, the result is "unkown auth error" plus the body text.
     */
    private ApiResult authErrorResult(InputStream errorStream, int statusCode, String auth_errors) {
        String bodyStr = readBody(errorStream);

        logger.d("onAuthError() body : %s", bodyStr);
        logger.d("onAuthError() header : %s", auth_errors);

        String errorStr = "unkown auth error";
        String descriptionStr = bodyStr;

        if (auth_errors != null && auth_errors.length() > 0) {
            Matcher matcher = errorPattern.matcher(auth_errors);
            // Each later match replaces the earlier one, so the last error="..." in the header is
            // kept.
            while (matcher.find()) {
                errorStr = matcher.group(1);
            }
            matcher = errorDescriptionPattern.matcher(auth_errors);
            while (matcher.find()) {
                descriptionStr = matcher.group(1);
            }
        }
        return ApiResult.getAuthErrorInstance(statusCode, errorStr, descriptionStr);
    }

    /**
     * Joins all lines with "\n" and trims the whole text. A null stream gives "". On an
     * IOException or OutOfMemoryError it returns whatever text was read before the failure.
     */
    private static String readBody(InputStream inputStream) {
        if (inputStream == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder buffer = new StringBuilder();

        String str;

        try {
            while ((str = reader.readLine()) != null) {
                buffer.append(str + "\n");
            }
        } catch (IOException e) {
            logger.e(e);
        } catch (OutOfMemoryError e) {
            logger.e(e);
        }
        return buffer.toString().trim();
    }

    private static void installTrustManager() {

        try {
            SSLContext context = SSLContext.getInstance("SSL");
            TrustManager[] trustManagers = new TrustManager[1];
            trustManagers[0] = new BandTrustManager();

            context.init(null, trustManagers, null);

            SSLSocketFactory factory = context.getSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);

        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Uses the no-argument constructor, so no access token is set and doWork adds no Bearer
     * header. Each 200 body is passed through the cipher before JSON parsing.
     */
    public static BandApiRest create(String url,ResponseCipher cipher) {
        BandApiRest bandApiRest = new BandApiRest();
        bandApiRest.url = url;
        bandApiRest.responseCipher = cipher;
        return bandApiRest;
    }

    /**
     * Never throws for network or parse failures; each such failure is mapped to an ApiResult
     * error code in the catch blocks. The finally block still runs on the early returns, so
     * streams are closed and the connection is disconnected on every path.
     */
    public ApiResult doWork() {

        DataOutputStream out = null;
        InputStream is = null;
        ApiResult result = null;
        String postData = "";
        String json = "";

        try {
            logger.d("doWork() url(%s)", url);
            String rootUrl = url;
            // Splits "x/y?a=1&b=2" into the endpoint "x/y" and the body "a=1&b=2". A "?" at index
            // 0 or no "?" at all leaves the URL whole and the body empty.
            int queryIndex = rootUrl.indexOf("?");
            if (queryIndex > 0) {
                postData = url.substring(queryIndex+1);
                rootUrl = url.substring(0, queryIndex);
            }

            // A stored token always overwrites any Authorization value set earlier by
            // setAuthHeader.
            if (accessToken != null) {
                setAuthHeader(accessToken);
            }

            logger.d("createConnection() url(%s)", rootUrl);

            HttpURLConnection connection = (HttpURLConnection) new URL(rootUrl).openConnection();

            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

            StringBuilder xband = new StringBuilder();
            // Builds a header such as
            // "locale=en_US;sdkVer=2.0.1;osVer=<release>;osType=android;userKey=<key>;". The
            // userKey part is left out when no key is set.
            xband.append("locale=").append(Locale.getDefault().toString()).append(';');
            xband.append("sdkVer=2.0.1").append(';');
            xband.append("osVer=").append(Build.VERSION.RELEASE).append(';');
            xband.append("osType=android").append(';');
            if (this.userKey != null) {
                xband.append("userKey=").append(this.userKey).append(';');
            }

            connection.setRequestProperty("X-BAND", xband.toString());

            if (this.authorization != null && !this.authorization.isEmpty()) {
                logger.d("authorization(%s)", "<hidden>");

                connection.setRequestProperty("Authorization", authorization);
            }

            connection.connect();
            this.connection = connection;
            out = new DataOutputStream(connection.getOutputStream());

            try {
                out.write(postData.getBytes("UTF-8"));
                out.flush();
            } catch (Exception e) {
                logger.e(e);
            }

            try {
                out.close();
                out = null;
            } catch (Exception e) {
                logger.e(e);
            }

            // If reading the status fails, 401 is assumed, so the reply goes down the auth-error
            // path below.
            int statusCode = 401;
            try {
                statusCode = connection.getResponseCode();
            } catch (IOException e) {
                logger.e(e);
                statusCode = 401;
            }

            logger.d("ResponseCode(%s), StatusLine(%s)", statusCode, connection.getResponseMessage());

            // A non-200 reply's body is only reachable through the error stream.
            if (statusCode != 200) {
                is = connection.getErrorStream();
            } else {
                is = connection.getInputStream();
            }

            String contentEncoding = connection.getContentEncoding();

            // The gzip wrapper goes over whichever stream was chosen, so error bodies are unzipped
            // too.
            if ("gzip".equals(contentEncoding)) {
                is = new GZIPInputStream(is);
            }

            // Every 4xx code, not just 401, is treated as an auth error. Other non-200 codes,
            // including 2xx codes other than 200, become generic API errors carrying the raw body.
            if ((400 <= statusCode && statusCode < 500)) {
                String auth_errors = connection.getHeaderField("WWW-Authenticate");
                return authErrorResult(is, statusCode, auth_errors);
            } else if (statusCode != 200) {
                json = readBody(is);
                logger.d("onError() json : %s", json);
                result = ApiResult.getUnknownAPIErrorInstance(statusCode, json);
                return result;
            }

            json = readBody(is);
            json = json.trim();
            if (json == null || json.isEmpty()) {
                result = ApiResult.createError(BandConstants.ResultCode.EMPTY_RESPONSE, null);
                return result;
            }

            // Decryption must come before JSON parsing because the encrypted body is not JSON.
            if (responseCipher != null) {
                json = responseCipher.decrypt(json);
            }

            JSONObject jsonObject = new JSONObject(json);
            if (this.oauth2Response) {
                logger.d("isOAuth2Response : %s", this.oauth2Response);
                logger.d("onAuthRequestSuccess() %s", jsonObject);
                result = ApiResult.createSuccess(jsonObject);


            } else if (jsonObject.has("result_code")) {
                if (jsonObject.getInt("result_code") != BandConstants.ResultCode.SUCCESS.getNo()) {
                    result = new ApiResult(jsonObject);
                } else {
                    logger.d("onSuccess() json : %s ", jsonObject);
                    result = new ApiResult(jsonObject);
                }
            } else {
                result = ApiResult.createError(BandConstants.ResultCode.NO_RESULT_CODE_ERROR, json);
            }

        } catch (JSONException e) {
            logger.e(e);
            result = ApiResult.createError(BandConstants.ResultCode.RESPONSE_JSON_PARSING_ERROR, json);
        } catch (SocketTimeoutException e) {
            logger.e(e);
            result = ApiResult.createError(BandConstants.ResultCode.CONNECTION_TIMEOUT, e.getMessage());
        } catch (SocketException e) {
            logger.e(e);
            result = ApiResult.createError(BandConstants.ResultCode.CONNECTION_FAILURE, e.getMessage());
        } catch (Exception e) {
            logger.e(e);
            result = ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, e.getMessage());
        } finally {
            logger.d("release connections");

            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                    out = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Set only after connect() succeeds.
            if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
            }
        }

        return result;
    }

    public void setAuthHeader(String accessToken) {
        this.authorization = "Bearer " + accessToken;
    }

    /**
     * Builds "clientId:clientSecret", encodes it with Base64Utility and stores "Basic <encoded>".
     * The same buffer is cleared and reused for the final value.
     */
    public void setAuthHeader(String clientId, String clientSecret) {
        StringBuffer authInfo = new StringBuffer();
        authInfo.append(clientId).append(":").append(
                clientSecret);

        Base64Utility base64Utility = new Base64Utility(false);
        String base64Str = base64Utility.encode(authInfo.toString());

        authInfo.setLength(0);
        authInfo.append("Basic").append(" ").append(base64Str);
        this.authorization = authInfo.toString();
    }
}
