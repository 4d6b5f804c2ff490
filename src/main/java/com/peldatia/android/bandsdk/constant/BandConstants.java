package com.peldatia.android.bandsdk.constant;

/**
 * SDK 전역 상수
 */
public class BandConstants {

	/**
	 * 접속할 API 서버 환경
	 */
	public enum ApiMode {
		DEV, STG, REAL
	}

	/**
	 * ApiResult 의 result_code 값. SUCCESS 는 API 서버의 성공 코드이며, KNOWN_AUTH_ERROR 는
	 * BandApiRest 가 HTTP 401 에 주는 코드(10000 + 401)입니다.
	 */
	public enum ResultCode {
		SUCCESS(1, "success"),
		SDK_NOT_INIT_ERROR(9001, "band sdk is not initialized"),
		EMPTY_RESPONSE(9002, "empty response"),
		NO_RESULT_CODE_ERROR(9003, "no result_code in response"),
		RESPONSE_JSON_PARSING_ERROR(9004, "response json parsing error"),
		CONNECTION_TIMEOUT(9005, "connection timeout"),
		CONNECTION_FAILURE(9006, "connection failure"),
		INVALID_RESULT_TYPE(9007, "invalid result type"),
		INVALID_LIST_OPTION(9008, "invalid list option"),
		BAND_NOT_INSTALLED(9009, "band app is not installed"),
		UNKNOWN_SDK_ERROR(9999, "unknown sdk error"),
		KNOWN_AUTH_ERROR(10401, "known auth error");

		private final int no;
		private final String message;

		private ResultCode(int no, String message) {
			this.no = no;
			this.message = message;
		}

		public int getNo() {
			return no;
		}

		public String getMessage() {
			return message;
		}
	}

}
