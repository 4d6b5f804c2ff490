package com.peldatia.android.bandsdk.util;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * sdk에서 공통적으로 쓰이는 문자열이나 문자열 포매팅 관련 유틸리티
 * 
 *
 */
public class BandStringUtils {

	/**
	 * 파라미터 화
	 * 
	 * @param buffer buffer
	 * @param name key name
	 * @param value key value
	 * @return string with param formatting
	 */
	public static final StringBuffer addParam(StringBuffer buffer, String name, Object value) {
		return addParam(buffer, name, value, false);
	}

	/**
	 * Param을 추가한다.
	 * 
	 * @param buffer buffer
	 * @param name param name
	 * @param value param value
	 * @param withEmpty with empty
	 * @return string with param formatting
	 */
	public static final StringBuffer addParam(StringBuffer buffer, String name, Object value, boolean withEmpty) {

		try {
			// A separator is added only when the buffer does not already end in '?' or '&', so a
			// base URL ending in '?' gets no stray '&'.
			if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != '?' && buffer.charAt(buffer.length() - 1) != '&') {
				buffer.append("&");
			}
			if (withEmpty) {
				String val = value != null ? value.toString() : "";
				// Each pair ends with '&', so the finished buffer always has a trailing ampersand
				// once any parameter is added.
				buffer.append(name + "=").append(URLEncoder.encode(val, "UTF-8")).append("&");
			} else {
				// Without withEmpty, null and empty values are skipped entirely, leaving the
				// buffer unchanged.
				if (value != null) {
					String val = value.toString();
					if (val.length() > 0) {
						buffer.append(name + "=").append(URLEncoder.encode(val, "UTF-8")).append("&");
					}
				}
			}

		} catch (Exception e) {
			// Errors are printed and swallowed; the buffer is returned possibly with only the
			// separator added.
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * <code>string</code>을 format에 맞게 변경한다.
	 * 
	 * @param format string format
	 * @param params params
	 * @return formatted string
	 */
	public static final String format(String format, Object... params) {
		try {
			// On a mismatched format or argument, the unformatted pattern is returned instead of
			// throwing.
			return String.format(format, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return format;
	}

	/**
	 * JSONObject를 포맷에 맞춰 새로 문자열을 만든다. logging 할때 사용하도록 한다.
	 * 
	 * @param format format of string
	 * @param params params
	 * @return JSONObjec with formatted string
	 */
	public static final String formatForLogging(String format, Object... params) {
		try {
			for (int i = 0; i < params.length; i++) {
				if (JSONObject.class.isInstance(params[i])) {
					JSONObject jsonObj = (JSONObject) params[i];
					// This replaces entries in the caller's varargs array, so an array passed
					// directly ends up holding strings instead of its JSONObjects.
					params[i] = jsonObj.toString(2);
				}
			}

			return String.format(format, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return format;
	}

	/**
	 * null인지 체크
	 * 
	 * @param value string
	 * @return <code>false</code> not empty<br/>
	 * <code>true</code> empty string or null string
	 */
	public static final boolean isEmpty(String value) {
		// Only null and zero length count as empty; whitespace-only strings do not.
		return value == null ? true : value.isEmpty();
	}
}
