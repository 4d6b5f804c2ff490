package com.peldatia.android.bandsdk.option;

/**
 * 목록 옵션의 필터 및 정렬이 적용되는 대상
 */
public enum Domain {
	BAND, MEMBER
}
