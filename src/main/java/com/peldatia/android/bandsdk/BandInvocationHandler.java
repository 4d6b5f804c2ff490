package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.aop.AsyncCallbackAdvice;
import com.peldatia.android.bandsdk.aop.BandManagerAdviceInvocation;
import com.peldatia.android.bandsdk.aop.BandManagerAdvicePair;
import com.peldatia.android.bandsdk.aop.PreventInvokeBeforeInitAdvice;
import com.peldatia.android.bandsdk.aop.annotation.AsyncCallback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The proxy's handler: runs each BandManager call through the advice chain on the target, with the
 * annotations of the target's method of that signature.
 */
public class BandInvocationHandler implements InvocationHandler {

	private final BandManagerImpl target;

	// The init check runs before the call leaves the caller's thread.
	private final List advicePairs = Arrays.asList(new BandManagerAdvicePair(AsyncCallback.class, new PreventInvokeBeforeInitAdvice()),
			new BandManagerAdvicePair(AsyncCallback.class, new AsyncCallbackAdvice()));

	public BandInvocationHandler(SdkSettings settings) {
		this.target = new BandManagerImpl(settings);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Method targetMethod = target.getClass().getMethod(method.getName(), method.getParameterTypes());
		HashSet annotations = new HashSet(Arrays.asList(targetMethod.getAnnotations()));
		try {
			return new BandManagerAdviceInvocation(target, target.getAuthManager(), target.getCacheManager(), advicePairs, annotations, method, args).process();
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
