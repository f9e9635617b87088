package com.melnerio.offcard.trex.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a test element as parameter: the element runs once for each of its values.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Parameter
{
	/**
	 * @return the values, separated by commas
	 */
	String values() default "";

	/**
	 * @return the first value of a loop
	 */
	String loopStart() default "";

	/**
	 * @return the last value of a loop
	 */
	String loopEnd() default "";

	/**
	 * @return the step of a loop
	 */
	String loopStep() default "";

	/**
	 * @return the class holding the field named by {@link #fromClassField()}; {@code Parameter.class} when not set
	 */
	Class<?> fromClass() default Parameter.class;

	/**
	 * @return the name of a static field providing the values
	 */
	String fromClassField() default "";

	/**
	 * @return the configuration key providing the values
	 */
	String fromConfiguration() default "";

	/**
	 * @return the name of a parameter field whose values are combined with these in a cartesian product
	 */
	String cartesianProductWith() default "";
}
