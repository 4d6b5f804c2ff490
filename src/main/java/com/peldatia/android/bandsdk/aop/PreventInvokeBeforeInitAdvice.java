/*
 * Advice that stops a call when the SDK reports it is not initialized, sending an
 * SDK_NOT_INIT_ERROR result to each listener argument; otherwise it passes the call on down the
 * chain.
 */
package com.peldatia.android.bandsdk.aop;

import com.peldatia.android.bandsdk.constant.BandConstants;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.listener.BandLoginListener;
import com.peldatia.android.bandsdk.reponse.ApiResult;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

/**
 * <ul>
 * 	BandSDK의 초기화가 안됬을 경우 메서드콜을 예외 처리합니다.
 * 
 * 
 * </ul>
 */
public class PreventInvokeBeforeInitAdvice implements BandManagerAdvice {

	@Override
	public Object invoke(BandManagerAdviceInvocation invocation) throws IllegalAccessException, InvocationTargetException {

		// Both listener kinds found are notified directly on the calling thread, the target method
		// does not run, and the proxy caller gets null.
		if (!invocation.getBandManager().isInitialized()) {

			JSONObject json = ApiResult.createError(BandConstants.ResultCode.SDK_NOT_INIT_ERROR).toJSONObject();
			
			BandJsonListener bandJsonListener = invocation.findBandJsonListener();
			if (bandJsonListener != null) {
				bandJsonListener.onError(json);
			}

			BandLoginListener bandLoginListener = invocation.findBandLoginListener();
			if (bandLoginListener != null) {
				bandLoginListener.onFail(json);
			}
			return null;

		} else {
			// Continues with the next matching advice, or the target method when no pair remains.
			return invocation.process();
		}
	}

}
