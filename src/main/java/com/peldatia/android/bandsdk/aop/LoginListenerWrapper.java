package com.peldatia.android.bandsdk.aop;

import com.peldatia.android.bandsdk.aop.annotation.AsyncCallback;
import com.peldatia.android.bandsdk.listener.BandLoginListener;

import org.json.JSONObject;

/**
 * Stands in the arguments for the caller's login listener and routes each result through the
 * advice, which delivers it on the main thread.
 */
class LoginListenerWrapper implements BandLoginListener {
	private final AsyncCallbackAdvice advice;
	private final BandLoginListener listener;

	LoginListenerWrapper(AsyncCallbackAdvice advice, BandLoginListener listener, AsyncCallback async, BandManagerAdviceInvocation invocation) {
		this.advice = advice;
		this.listener = listener;
	}

	@Override
	public void onSuccess() {
		advice.notifyLoginSuccess(listener);
	}

	@Override
	public void onFail(JSONObject json) {
		advice.notifyLoginFail(listener, json);
	}

	@Override
	public void onCancel() {
		advice.notifyLoginCancel(listener);
	}
}
