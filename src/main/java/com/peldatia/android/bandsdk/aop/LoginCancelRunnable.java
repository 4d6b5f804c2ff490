package com.peldatia.android.bandsdk.aop;

import com.peldatia.android.bandsdk.listener.BandLoginListener;

/**
 * Runs on the main thread: tells the caller's onCancel.
 */
class LoginCancelRunnable implements Runnable {
	private final BandLoginListener listener;

	LoginCancelRunnable(AsyncCallbackAdvice advice, BandLoginListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.onCancel();
	}
}
