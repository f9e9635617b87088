package com.melnerio.offcard.trex.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated test element runs after the given sibling elements.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface After
{
	/**
	 * @return the sibling elements to run after; empty for all siblings
	 */
	Class<? extends TestElement>[] value() default {};
}
