package com.peldatia.android.bandsdk.aop;

import com.peldatia.android.bandsdk.listener.BandLoginListener;

import org.json.JSONObject;

/**
 * Runs on the main thread: hands the failure to the caller's onFail.
 */
class LoginFailRunnable implements Runnable {
	private final BandLoginListener listener;
	private final JSONObject json;

	LoginFailRunnable(AsyncCallbackAdvice advice, BandLoginListener listener, JSONObject json) {
		this.listener = listener;
		this.json = json;
	}

	@Override
	public void run() {
		listener.onFail(json);
	}
}
