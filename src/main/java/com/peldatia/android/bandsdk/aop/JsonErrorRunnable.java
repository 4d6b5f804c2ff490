package com.peldatia.android.bandsdk.aop;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

/**
 * Runs on the main thread: hands the error to the caller's onError.
 */
class JsonErrorRunnable implements Runnable {
	private final BandJsonListener listener;
	private final JSONObject json;

	JsonErrorRunnable(AsyncCallbackAdvice advice, BandJsonListener listener, JSONObject json) {
		this.listener = listener;
		this.json = json;
	}

	@Override
	public void run() {
		listener.onError(json);
	}
}
