package com.peldatia.android.bandsdk.option;

/**
 * 정렬 순서
 */
public enum SortingOrder {
	ASC, DESC
}
