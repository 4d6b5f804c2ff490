package com.peldatia.android.bandsdk.log;

import android.util.Log;

import com.peldatia.android.bandsdk.BandManagerFactory;
import com.peldatia.android.bandsdk.util.BandStringUtils;

/**
 * SDK 로그를 "BAND-SDK" 태그로 출력합니다. 디버그 로그는 SDK 설정이 허용하거나 logger 가 항상 출력하도록 만들어진
 * 경우에만 남고, 에러 로그는 항상 남습니다.
 */
public class BandLogger {
	private static final String TAG = "BAND-SDK";

	private final String name;
	private final boolean alwaysLoggable;

	BandLogger(String name, boolean alwaysLoggable) {
		this.name = name;
		this.alwaysLoggable = alwaysLoggable;
	}

	public void d(String format, Object... params) {
		if (alwaysLoggable || BandManagerFactory.isLoggable()) {
			Log.d(TAG, name + " : " + BandStringUtils.formatForLogging(format, params));
		}
	}

	public void e(String format, Object... params) {
		Log.e(TAG, name + " : " + BandStringUtils.formatForLogging(format, params));
	}

	public void e(Throwable throwable) {
		Log.e(TAG, name + " : " + throwable, throwable);
	}
}
