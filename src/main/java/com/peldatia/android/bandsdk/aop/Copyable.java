/*
 * Implemented by argument types that AsyncCallbackAdvice replaces with their getCopy result.
 */
package com.peldatia.android.bandsdk.aop;

public interface Copyable {

	public abstract Object getCopy();

}
