package com.peldatia.android.bandsdk.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * UTF-8 문자열을 줄바꿈 없는 Base64 로 인코딩합니다.
 */
public class Base64Utility {
	private final int flags;

	/**
	 * @param urlSafe true 이면 URL 에 쓸 수 있는 문자('-', '_')로 인코딩합니다.
	 */
	public Base64Utility(boolean urlSafe) {
		this.flags = Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0);
	}

	public String encode(String value) {
		return Base64.encodeToString(value.getBytes(Charset.forName("UTF-8")), flags);
	}
}
