package com.peldatia.android.bandsdk.listener;

import org.json.JSONObject;

/**
 * JSON 형태의 결과를 전달받는 listener 입니다. 결과는 메인 스레드에서 전달됩니다.
 */
public interface BandJsonListener {

	void onSuccess(JSONObject json);

	void onError(JSONObject json);

}
