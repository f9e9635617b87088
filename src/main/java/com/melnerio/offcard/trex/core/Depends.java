package com.melnerio.offcard.trex.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated test element runs after the given one and only if that has passed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Depends
{
	/**
	 * @return the test element that must have passed before this one runs
	 */
	Class<? extends TestElement> value();
}
