package com.melnerio.offcard.trex.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Limits the execution time of a test element or method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Timeout
{
	/**
	 * @return the maximum duration
	 */
	long duration();

	/**
	 * @return the unit of {@link #duration()}
	 */
	TimeUnit unit() default TimeUnit.SECONDS;

	/**
	 * @return {@code true} if exceeding the duration fails the element
	 */
	boolean fail() default true;
}
