package com.melnerio.offcard.xtrex.ats;

import com.melnerio.offcard.trex.core.Acceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The requirements a test element needs, as an ATS expression (see {@link ATS#requires(String)});
 * the element runs only if the expression holds.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Acceptor(RequiresAcceptor.class)
public @interface Requires
{
	/**
	 * @return the requirement expression
	 */
	String value();
}
