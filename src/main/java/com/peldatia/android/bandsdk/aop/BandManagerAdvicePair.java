/*
 * Binds an annotation type to the advice that runs for methods carrying it; the invocation checks
 * pairs by this type in list order.
 */
package com.peldatia.android.bandsdk.aop;

public class BandManagerAdvicePair {

	private Class annotationClass;
	private BandManagerAdvice advice;

	public BandManagerAdvicePair(Class annotationClass, BandManagerAdvice advice) {
		this.annotationClass = annotationClass;
		this.advice = advice;
	}

	public BandManagerAdvice getAdvice() {
		return advice;
	}

	public Class getAnnotationClass() {
		return annotationClass;
	}

	@Override
	public String toString() {
		return "BandManagerAdvicePair [klass=" + annotationClass + ", advice=" + advice + "]";
	}

}
