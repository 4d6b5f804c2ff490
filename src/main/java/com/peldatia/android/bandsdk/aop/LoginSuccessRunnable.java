package com.peldatia.android.bandsdk.aop;

import com.peldatia.android.bandsdk.listener.BandLoginListener;

/**
 * Runs on the main thread: tells the caller's onSuccess.
 */
class LoginSuccessRunnable implements Runnable {
	private final BandLoginListener listener;

	LoginSuccessRunnable(AsyncCallbackAdvice advice, BandLoginListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.onSuccess();
	}
}
