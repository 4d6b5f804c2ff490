package com.peldatia.android.bandsdk.aop;

import com.peldatia.android.bandsdk.aop.annotation.AsyncCallback;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.reponse.ApiResult;

import org.json.JSONObject;

/**
 * Stands in the arguments for the caller's JSON listener and routes each result through the
 * advice. A call that fails with an invalid token renews the token once and runs again; when the
 * renewal fails, the caller gets that invalid-token error.
 */
class JsonListenerWrapper implements BandJsonListener {
	private final AsyncCallbackAdvice advice;
	private final BandManagerAdviceInvocation invocation;
	private final BandJsonListener listener;
	private boolean renewed = false;

	JsonListenerWrapper(AsyncCallbackAdvice advice, AsyncCallback async, BandManagerAdviceInvocation invocation, BandJsonListener listener) {
		this.advice = advice;
		this.invocation = invocation;
		this.listener = listener;
	}

	@Override
	public void onSuccess(JSONObject json) {
		advice.notifyJsonSuccess(listener, json);
	}

	@Override
	public void onError(final JSONObject json) {
		if (renewed || !ApiResult.isInvalidTokenError(json)) {
			advice.notifyJsonError(listener, json);
			return;
		}
		renewed = true;
		invocation.getAuthManager().delegateBandListenerForRenewingAccessToken(invocation.getMethod().getName(), new BandJsonListener() {
			@Override
			public void onSuccess(JSONObject renewal) {
				// The target method runs again with the renewed token and this wrapper as its
				// listener.
				new AdviceRunner(advice, invocation, listener, null).run();
			}

			@Override
			public void onError(JSONObject renewal) {
				// The token stays invalid, so the caller gets the call's own invalid-token error.
				advice.notifyJsonError(listener, json);
			}
		});
	}
}
