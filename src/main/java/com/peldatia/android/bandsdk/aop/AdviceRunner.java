/*
 * Runs a BandManagerAdviceInvocation on whichever thread executes it, such as a worker or the
 * wrapper's retry. Any Throwable is sent through the AsyncCallbackAdvice to the JSON listener when
 * there is one, and otherwise to the login listener.
 */
package com.peldatia.android.bandsdk.aop;

import com.peldatia.android.bandsdk.constant.BandConstants;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.listener.BandLoginListener;
import com.peldatia.android.bandsdk.log.BandLogger;
import com.peldatia.android.bandsdk.log.BandLoggerFactory;
import com.peldatia.android.bandsdk.reponse.ApiResult;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

/**
 * Runs the rest of the invocation on the worker thread. What the target method throws reaches the
 * caller's listener as an UNKNOWN_SDK_ERROR.
 */
class AdviceRunner implements Runnable {
	private static BandLogger logger = BandLoggerFactory.getLogger(AdviceRunner.class);

	private final AsyncCallbackAdvice advice;
	private final BandManagerAdviceInvocation invocation;
	private final BandJsonListener jsonListener;
	private final BandLoginListener loginListener;

	AdviceRunner(AsyncCallbackAdvice advice, BandManagerAdviceInvocation invocation, BandJsonListener jsonListener, BandLoginListener loginListener) {
		this.advice = advice;
		this.invocation = invocation;
		this.jsonListener = jsonListener;
		this.loginListener = loginListener;
	}

	@Override
	public void run() {
		try {
			invocation.process();
		} catch (Throwable e) {
			// A reflective call wraps the target's exception in an InvocationTargetException.
			// Unwrapping it reports the target's real exception, for example a BandException,
			// instead of the reflection wrapper.
			Throwable cause = (e instanceof InvocationTargetException) ? e.getCause() : e;
			logger.e(cause);
			JSONObject json = ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, String.valueOf(cause)).toJSONObject();
			// JsonListenerWrapper's retry passes a JSON listener with a null login listener, so
			// the JSON branch is the one it takes.
			if (jsonListener != null) {
				advice.notifyJsonError(jsonListener, json);
			} else {
				advice.notifyLoginFail(loginListener, json);
			}
		}
	}
}
