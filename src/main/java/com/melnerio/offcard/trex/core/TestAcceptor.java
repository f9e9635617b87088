package com.melnerio.offcard.trex.core;

import java.lang.annotation.Annotation;

/**
 * Decides whether a test element carrying an annotation of type {@code A} is executed.
 * @param <A> the annotation type, itself annotated with {@link Acceptor}
 */
public interface TestAcceptor<A extends Annotation>
{
	/**
	 * Initializes the acceptor before its first use.
	 */
	void init();

	/**
	 * @param element the test element
	 * @param annotation its annotation
	 * @return {@code true} if the element may be executed
	 */
	boolean accept(TestElement element, A annotation);
}
