package com.peldatia.android.bandsdk.constant;

import java.util.List;

/**
 * 로그인시 사용자에게 요청하는 권한 범위
 */
public enum BandAuthScope {
	READ_PROFILE, READ_BAND_AND_MEMBERS, SEND_MESSAGE, SEND_INVITATION, WRITE_POST;

	/**
	 * Joins the scopes' names with commas, e.g. [READ_PROFILE, WRITE_POST] becomes
	 * "read_profile,write_post".
	 */
	public static String listToString(List scopes) {
		StringBuilder builder = new StringBuilder();
		for (Object scope : scopes) {
			if (builder.length() > 0) {
				builder.append(',');
			}
			builder.append(((BandAuthScope) scope).name().toLowerCase());
		}
		return builder.toString();
	}
}
