/*
 * One step in the advice chain; it may continue or end the invocation.
 */
package com.peldatia.android.bandsdk.aop;

import java.lang.reflect.InvocationTargetException;

public interface BandManagerAdvice {
	public Object invoke(BandManagerAdviceInvocation invocation) throws IllegalAccessException, InvocationTargetException;
}
