/*
 * Declares queries on cache progress, a cache info JSON, and postMessage taking an int message
 * code.
 */
package com.peldatia.android.bandsdk;

import org.json.JSONObject;

public interface CacheManager {

	public JSONObject getCacheInfo();

	public boolean isBandCacheComplete();

	public boolean isAllBandCached();

	/**
	 * 캐싱작업이 완료되었는지의 여부를 리턴합니다.
	 */
	public boolean isInitCacheComplete();

	public void postMessage(int what);

}
