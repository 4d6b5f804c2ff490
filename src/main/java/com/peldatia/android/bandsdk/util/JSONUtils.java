package com.peldatia.android.bandsdk.util;

import com.peldatia.android.bandsdk.exception.BandException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 관련 유틸리티
 */
public class JSONUtils {

    private JSONUtils() {
        // prohibit instance
    }

    /**
     * {@link org.json.JSONObject#getBoolean(String)}에서 체크예외를
     * {@link com.peldatia.android.bandsdk.exception.BandException}로 전환하여 던진다.
     *
     * @param json JSONObject
     * @param key  JSONObject's key
     * @return boolean value
     */
    public static boolean getBoolean(JSONObject json, String key) {
        try {
            // A present key whose value cannot be coerced still throws BandException, since the
            // unchecked wrapper is the only error path here.
            return json.getBoolean(key);
        } catch (JSONException e) {
            throw new BandException(e);
        }
    }

    /**
     * Key에 해당하는 객체를 읽고 있는 경우엔 읽어온 값을 반환한다.
     * 객체를 읽어올 수 없을 경우엔 defVal을 반환한다.
     * {@link org.json.JSONObject#getBoolean(String)}에서 체크예외를
     * {@link com.peldatia.android.bandsdk.exception.BandException}로 전환하여 던진다.
     *
     * @param json   JSONObject
     * @param key    JSONObject's key
     * @param defVal default value
     * @return boolean value
     */
    public static boolean getBoolean(JSONObject json, String key, boolean defVal) {
        // The default applies only when the key is absent; a present key with an unconvertible
        // value throws BandException instead of falling back.
        return (json.has(key)) ? getBoolean(json, key) : defVal;
    }

    /**
     * {@link org.json.JSONObject#getInt(String)}에서 체크예외를
     * {@link com.peldatia.android.bandsdk.exception.BandException}로 전환하여 던진다.
     *
     * @param json JSONObject
     * @param key  JSONObject's key
     * @return int value from json
     */
    public static int getInt(JSONObject json, String key) {
        try {
            // Numeric strings and doubles are coerced by JSONObject, so a value like 3.7 reads as
            // 3.
            return json.getInt(key);
        } catch (JSONException e) {
            throw new BandException(e);
        }
    }

    /**
     * Key에 해당하는 객체를 읽고 있는 경우엔 읽어온 값을 반환한다.
     * 객체를 읽어올 수 없을 경우엔 defVal을 반환한다.
     * {@link org.json.JSONObject#getInt(String)}에서 체크예외를
     * {@link com.peldatia.android.bandsdk.exception.BandException}로 전환하여 던진다.
     *
     * @param json   JSONObject
     * @param key    JSONObject's key
     * @param defVal default value
     * @return int value
     */
    public static int getInt(JSONObject json, String key, int defVal) {
        // The default is used only when the key is missing; a wrong-typed value still throws.
        return (json.has(key)) ? getInt(json, key) : defVal;
    }

    /**
     * {@link org.json.JSONObject#getJSONObject(String)}에서 체크예외를
     * {@link com.peldatia.android.bandsdk.exception.BandException}로 전환하여 던진다.
     *
     * @param json JSONObject
     * @param key  JSONObject's key
     * @return JSONObject
     */
    public static JSONObject getJSONObject(JSONObject json, String key) {
        try {
            // A key holding an array, string or other non-object value throws BandException.
            return json.getJSONObject(key);
        } catch (JSONException e) {
            throw new BandException(e);
        }
    }

    /**
     * Key에 해당하는 객체를 읽고 있는 경우엔 읽어온 값을 반환한다. 객체를 읽어올 수 없을 경우엔 defVal을 반환한다.
     * {@link org.json.JSONObject#getJSONObject(String)}에서 체크예외를
     * {@link com.peldatia.android.bandsdk.exception.BandException}로 전환하여 던진다.
     *
     * @param json   JSONObject
     * @param key    JSONObject's key
     * @param defVal default value
     * @return JSONObject
     */
    public static JSONObject getJSONObject(JSONObject json, String key, JSONObject defVal) {
        // Presence is checked by has, which is true for an explicit JSON null, so a null value
        // throws rather than returning the default.
        return (json.has(key)) ? getJSONObject(json, key) : defVal;
    }

    /**
     * string parameter에서 JSONObject를 생성하여 반환한다.
     *
     * @param jsonStr json string
     * @return JSONObject
     */
    public static JSONObject getJSONObjectInstance(String jsonStr) {
        try {
            // Malformed or non-object JSON text surfaces as the unchecked BandException.
            return new JSONObject(jsonStr);
        } catch (JSONException e) {
            throw new BandException(e);
        }
    }

    /**
     * {@link org.json.JSONObject#getString(String)}에서 체크예외를
     * {@link com.peldatia.android.bandsdk.exception.BandException}로 전환하여 던진다.
     *
     * @param json JSONObject
     * @param key  JSONObject's key
     * @return String value from JSONObject
     */
    public static String getString(JSONObject json, String key) {
        try {
            // Non-string values are converted to their string form, so a number 5 reads as "5".
            return json.getString(key);
        } catch (JSONException e) {
            throw new BandException(e);
        }
    }

    /**
     * Key에 해당하는 객체를 읽고 있는 경우엔 읽어온 값을 반환한다.
     * 객체를 읽어올 수 없을 경우엔 defVal을 반환한다.
     * {@link org.json.JSONObject#getString(String)}에서 체크예외를
     * {@link com.peldatia.android.bandsdk.exception.BandException}로 전환하여 던진다.
     *
     * @param json   JSONObject
     * @param key    JSONObject's key
     * @param defVal default value
     * @return String value from JSONObject
     */
    public static String getString(JSONObject json, String key, String defVal) {
        // As with the other defaulting getters, only an absent key yields defVal; an explicit null
        // value reaches getString.
        return (json.has(key)) ? getString(json, key) : defVal;
    }

    /**
     * JSONObject에 key, value를 전송하여 입력한다.
     * JSONException이 발생하는 경우엔 {@link com.peldatia.android.bandsdk.exception.BandException}으로 예외를 던진다.
     *
     * @param json  JSONObject instance
     * @param key   JSONObject's key
     * @param value JSONObject's value
     */
    public static void putObj(JSONObject json, String key, Object value) {
        // A null object is rejected up front with IllegalArgumentException, unlike the getters,
        // which leave a null json to fail on use.
        if (null == json) {
            throw new IllegalArgumentException("json object is null");
        }

        try {
            // JSONObject rejects a null key and non-finite numbers, which arrive here as
            // BandException.
            json.put(key, value);
        } catch (JSONException e) {
            throw new BandException(e);
        }
    }
}
