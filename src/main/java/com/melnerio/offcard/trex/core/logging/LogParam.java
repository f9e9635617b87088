package com.melnerio.offcard.trex.core.logging;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A parameter of a {@link LogFormat}: texts, forms or classes, used only inside {@link LogFormat#parameter()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface LogParam
{
	/**
	 * @return text parameters
	 */
	String[] text() default {};

	/**
	 * @return form parameters
	 */
	Form[] form() default {};

	/**
	 * @return class parameters
	 */
	Class<?>[] clazz() default {};
}
