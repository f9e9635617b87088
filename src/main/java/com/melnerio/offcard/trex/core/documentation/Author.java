package com.melnerio.offcard.trex.core.documentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The author of a test element.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Author
{
	/**
	 * @return the name
	 */
	String value();

	/**
	 * @return the e-mail address
	 */
	String eMail() default "";

	/**
	 * @return the phone number
	 */
	String phone() default "";
}
