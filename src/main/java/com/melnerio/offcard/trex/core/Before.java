package com.melnerio.offcard.trex.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated test element runs before the given sibling elements.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Before
{
	/**
	 * @return the sibling elements to run before; empty for all siblings
	 */
	Class<? extends TestElement>[] value() default {};
}
