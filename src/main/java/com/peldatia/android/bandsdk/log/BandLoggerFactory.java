package com.peldatia.android.bandsdk.log;

/**
 * 클래스별 BandLogger 를 생성합니다.
 */
public class BandLoggerFactory {

	public static BandLogger getLogger(Class klass) {
		return getLogger(klass, false);
	}

	/**
	 * alwaysLoggable 이 true 이면 SDK 설정과 관계없이 디버그 로그를 출력합니다.
	 */
	public static BandLogger getLogger(Class klass, boolean alwaysLoggable) {
		return new BandLogger(klass.getSimpleName(), alwaysLoggable);
	}
}
