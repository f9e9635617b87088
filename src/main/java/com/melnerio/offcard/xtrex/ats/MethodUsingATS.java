package com.melnerio.offcard.xtrex.ats;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a method whose {@link UsedRequirements} are included (see {@link UsedRequirements#methodsUsingATS()}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface MethodUsingATS
{
	/**
	 * @return the class declaring the method
	 */
	Class<?> clazz();

	/**
	 * @return the method name
	 */
	String method();
}
