package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.constant.BandConstants;

/**
 * SDK 설정. 운영(REAL) 서버를 사용하며 디버그 로그는 출력하지 않습니다.
 */
public class SdkSettings {

	public BandConstants.ApiMode getApiMode() {
		return BandConstants.ApiMode.REAL;
	}

	public boolean isLoggable() {
		return false;
	}
}
