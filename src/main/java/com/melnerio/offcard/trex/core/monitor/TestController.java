package com.melnerio.offcard.trex.core.monitor;

import com.melnerio.offcard.trex.core.TestAcceptor;
import com.melnerio.offcard.trex.core.TestElementAnchor;

import java.lang.annotation.Annotation;

/**
 * A {@link TestMonitor} that decides whether test elements are executed.
 */
public interface TestController extends TestMonitor
{
	/**
	 * @param element the element about to be executed
	 * @return {@code true} to allow its execution
	 */
	boolean allowExecution(TestElementAnchor element);

	/**
	 * @param acceptor the acceptor that decided
	 * @param criteria the acceptor annotation
	 * @param element the element
	 * @param accepted the acceptor's decision
	 * @return {@code true} if the decision is to be considered
	 */
	boolean considerAcceptorAnnotation(TestAcceptor<?> acceptor, Annotation criteria, TestElementAnchor element, boolean accepted);
}
