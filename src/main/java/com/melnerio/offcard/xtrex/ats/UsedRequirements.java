package com.melnerio.offcard.xtrex.ats;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the requirements a class or method asks for with {@link ATS#requires(String)}, directly or
 * through the classes and methods named.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface UsedRequirements
{
	/**
	 * @return the requirement names
	 */
	String[] value() default {};

	/**
	 * @return classes whose used requirements are included
	 */
	Class<?>[] classesUsingATS() default {};

	/**
	 * @return methods whose used requirements are included
	 */
	MethodUsingATS[] methodsUsingATS() default {};
}
