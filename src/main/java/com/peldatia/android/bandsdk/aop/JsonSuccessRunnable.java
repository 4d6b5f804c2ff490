package com.peldatia.android.bandsdk.aop;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

/**
 * Runs on the main thread: hands the result to the caller's onSuccess.
 */
class JsonSuccessRunnable implements Runnable {
	private final BandJsonListener listener;
	private final JSONObject json;

	JsonSuccessRunnable(AsyncCallbackAdvice advice, BandJsonListener listener, JSONObject json) {
		this.listener = listener;
		this.json = json;
	}

	@Override
	public void run() {
		listener.onSuccess(json);
	}
}
