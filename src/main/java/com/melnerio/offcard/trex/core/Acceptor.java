package com.melnerio.offcard.trex.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an annotation whose presence on a test element is checked by a {@link TestAcceptor}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE})
public @interface Acceptor
{
	/**
	 * @return the {@link TestAcceptor} class that decides on elements carrying the annotated annotation
	 */
	@SuppressWarnings("rawtypes")
	Class value();
}
