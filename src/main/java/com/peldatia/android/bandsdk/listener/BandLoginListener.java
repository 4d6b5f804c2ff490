package com.peldatia.android.bandsdk.listener;

import org.json.JSONObject;

/**
 * 로그인 결과를 전달받는 listener 입니다. 결과는 메인 스레드에서 전달됩니다.
 */
public interface BandLoginListener {

	void onSuccess();

	void onFail(JSONObject json);

	void onCancel();

}
