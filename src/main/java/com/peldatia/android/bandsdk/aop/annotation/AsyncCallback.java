package com.peldatia.android.bandsdk.aop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a BandManager method whose result reaches its listener asynchronously, on the main thread.
 * Arguments of the copyable classes are copied before the call leaves the caller's thread.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AsyncCallback {

	Class[] copyableArguments() default {};

}
