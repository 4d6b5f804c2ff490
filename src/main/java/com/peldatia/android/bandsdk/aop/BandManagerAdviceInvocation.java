/*
 * Carries one BandManager proxy call through an ordered list of advice pairs and then to the
 * target method. Each process call scans forward from a cursor to the next pair whose annotation
 * is on the method and hands itself to that advice; the advice continues by calling process again,
 * which resumes from the advanced cursor. When no pair is left, the method is invoked reflectively
 * on bandManager with args. The args array is shared and mutable, so advices can swap arguments
 * such as listeners before the target sees them.
 */
package com.peldatia.android.bandsdk.aop;

import com.peldatia.android.bandsdk.AuthManager;
import com.peldatia.android.bandsdk.BandManager;
import com.peldatia.android.bandsdk.CacheManager;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.listener.BandLoginListener;
import com.peldatia.android.bandsdk.log.BandLogger;
import com.peldatia.android.bandsdk.log.BandLoggerFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BandManagerAdviceInvocation {

	private static BandLogger logger = BandLoggerFactory.getLogger(BandManagerAdviceInvocation.class);
	
	private List advicePairs;
	/**
	 * Index of the next pair to examine; it only grows, so each pair runs at most once per
	 * invocation and a repeated process call never restarts the chain.
	 */
	private int advicePosition = 0;
	private Method method;
	private Object[] args;
	private Set annotations;
	private AuthManager authManager;
	private CacheManager cacheManager;
	private BandManager bandManager;
	
	public BandManagerAdviceInvocation(BandManager bandManager, AuthManager authManager, CacheManager cacheManager, List advicePairs, Set annotations, Method method,
			Object[] args) {
		this.advicePairs = advicePairs;
		
		this.authManager = authManager;
		this.cacheManager = cacheManager;

		this.annotations = annotations;
		this.method = method;
		this.args = args;
		this.bandManager = bandManager;
	}

	/**
	 * Returns the first annotation that is an instance of the given class, or null when none
	 * matches.
	 */
	public Annotation findAnnotation(Class annotationClass) {
		for (Annotation ann : (Set<Annotation>) annotations) {
			if (annotationClass.isInstance(ann)) {
				return (Annotation) annotationClass.cast(ann);
			}
		}
		return null;
	}

	/**
	 * Returns the first argument that is an instance of klass; null arguments never match, and
	 * null is returned when nothing does.
	 */
	public Object findArgByClass(Class klass) {
		for (Object arg : args) {
			if (klass.isInstance(arg)) {
				return klass.cast(arg);
			}
		}
		return null;
	}

	public BandJsonListener findBandJsonListener() {
		return (BandJsonListener) findArgByClass(BandJsonListener.class);
	}

	public BandLoginListener findBandLoginListener() {
		return (BandLoginListener) findArgByClass(BandLoginListener.class);
	}

	public Object[] getArgs() {
		return args;
	}

	public AuthManager getAuthManager() {
		return authManager;
	}
	
	public BandManager getBandManager(){
		return bandManager;
	}
	public CacheManager getCacheManager() {
		return cacheManager;
	}

	public Method getMethod() {
		return method;
	}
	
	public Object getResult(){
		return null;
	}

	public boolean hasAnnotation(Class annotationClass) {
		if (annotations == null || annotations.isEmpty())
			return false;
		for (Iterator iterator = annotations.iterator(); iterator.hasNext();) {
			Annotation ann = (Annotation) iterator.next();
			if (annotationClass.isInstance(ann))
				return true;
		}

		return false;
	}

	/**
	 * Position of the first matching argument, or -1; for example args ("x", jsonListener) give 1
	 * for BandJsonListener.
	 */
	public int indexOfArgByClass(Class klass) {
		for (int i = 0; i < args.length; i++) {
			if (klass.isInstance(args[i])) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfBandJsonListener() {
		return indexOfArgByClass(BandJsonListener.class);

	}

	public int indexOfBandLoginListener() {
		return indexOfArgByClass(BandLoginListener.class);
	}

	public Object process() throws IllegalAccessException, InvocationTargetException {
		while (advicePairs.size() > advicePosition) {
			BandManagerAdvicePair pair = (BandManagerAdvicePair) advicePairs.get(advicePosition++);
			// Pairs whose annotation is missing are skipped; with pairs [A, B] and only B's
			// annotation on the method, A is passed over and B's advice runs with advicePosition
			// already at 2.
			if (this.hasAnnotation(pair.getAnnotationClass())) {
				logger.d("# (%d) advice invoked %s", advicePosition, pair.getAdvice().getClass().getName());
				return pair.getAdvice().invoke(this);
			}
		}

		logger.d("* (%d) target method invoke : %s", advicePosition, method.getName());
		// Reached only after every pair has been passed; the result is returned to whichever
		// caller of process got this far.
		Object result = method.invoke(this.bandManager, args);
		logger.d("* target method result : %s", result);

		return result;
	}

}
