/*
 * Advice that runs a BandManager call on a background thread and returns at once, after replacing
 * the caller's listener arguments with wrappers. Results reach the caller's listeners through the
 * notify methods, each of which posts a runnable to the main looper so callbacks run on the UI
 * thread. The AsyncCallback annotation found on the method is handed to the wrappers, and listed
 * argument types are swapped for their copies before the call leaves the caller's thread.
 */
package com.peldatia.android.bandsdk.aop;

import android.os.Handler;
import android.os.Looper;

import com.peldatia.android.bandsdk.aop.annotation.AsyncCallback;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.listener.BandLoginListener;
import com.peldatia.android.bandsdk.log.BandLogger;
import com.peldatia.android.bandsdk.log.BandLoggerFactory;

import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * <ul>
 * 	BandManager의 사용 편의성을 위해, 비동기 호출 기능을 인터셉팅을 이용해 AOP 형태로 구현하였습니다.
 * </ul>
 * 	
 */
public class AsyncCallbackAdvice implements BandManagerAdvice {

	static BandLogger logger = BandLoggerFactory.getLogger(AsyncCallbackAdvice.class);

	// 아래 콜백 전달은 모두 메인 스레드에서 수행됩니다.
	void notifyJsonError(BandJsonListener listener, JSONObject json) {
		logger.d("jsonListener error : \n%s", json);
		new Handler(Looper.getMainLooper()).post(new JsonErrorRunnable(this, listener, json));
	}

	void notifyLoginSuccess(BandLoginListener listener) {
		logger.d("loginListener success");
		new Handler(Looper.getMainLooper()).post(new LoginSuccessRunnable(this, listener));
	}

	void notifyLoginFail(BandLoginListener listener, JSONObject json) {
		logger.d("loginListener fail : \n%s", json);
		new Handler(Looper.getMainLooper()).post(new LoginFailRunnable(this, listener, json));
	}

	void notifyJsonSuccess(BandJsonListener listener, JSONObject json) {
		logger.d("jsonListener success : \n%s", json);
		new Handler(Looper.getMainLooper()).post(new JsonSuccessRunnable(this, listener, json));
	}

	void notifyLoginCancel(BandLoginListener listener) {
		logger.d("loginListener cancel");
		new Handler(Looper.getMainLooper()).post(new LoginCancelRunnable(this, listener));
	}

	@Override
	public Object invoke(final BandManagerAdviceInvocation invocation)  {

		BandJsonListener bandJsonListener = invocation.findBandJsonListener();
		BandLoginListener bandLoginListener = invocation.findBandLoginListener();

		// A call with no listener of either kind has nowhere to deliver its result, so it is
		// rejected synchronously with an exception.
		if (bandJsonListener == null && bandLoginListener == null) {
			throw new IllegalArgumentException("at least one arg should be listener");
		}
		

		// When AsyncCallback names copyableArguments, a matching argument is replaced in the
		// shared args array by the value its getCopy returns.
		AsyncCallback async = (AsyncCallback) invocation.findAnnotation(AsyncCallback.class);
		if(async != null && async.copyableArguments() != null){
			for (Class klass : async.copyableArguments()) {
				int index = invocation.indexOfArgByClass(klass);
				if(index > 0){
					Copyable source = (Copyable) invocation.getArgs()[index];
					invocation.getArgs()[index] = source.getCopy();
				}
			}
		}
		
		
		// Wrappers go into the same argument slots, so when the chain reaches the target method it
		// receives the wrappers instead of the caller's listeners.
		if (bandJsonListener != null) {
			int bjlIndex = invocation.indexOfBandJsonListener();
			invocation.getArgs()[bjlIndex] = new JsonListenerWrapper(this, async, invocation, bandJsonListener);
		}
		if (bandLoginListener != null) {
			int bllIndex = invocation.indexOfBandLoginListener();
			invocation.getArgs()[bllIndex] = new LoginListenerWrapper(this, bandLoginListener, async, invocation);
		}

		// A new cached thread pool is created for each call; AdviceRunner is given the invocation
		// together with the original, unwrapped listeners.
		Executors.newCachedThreadPool().execute(new AdviceRunner(this, invocation, bandJsonListener, bandLoginListener));

		// The proxy caller always gets null here; results arrive through the listeners.
		return null;
	}

}
