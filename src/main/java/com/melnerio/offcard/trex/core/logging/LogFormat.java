package com.melnerio.offcard.trex.core.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells how a parameter, return value or field is written to the log.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
public @interface LogFormat
{
	/**
	 * @return text written before the value
	 */
	String prefix() default "";

	/**
	 * @return the form of the value
	 */
	Form format() default Form.DEFAULT;

	/**
	 * @return parameters of the form
	 */
	LogParam[] parameter() default {};

	/**
	 * @return text written after the value
	 */
	String postfix() default "";
}
