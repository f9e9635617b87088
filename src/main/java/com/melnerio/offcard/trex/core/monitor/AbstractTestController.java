package com.melnerio.offcard.trex.core.monitor;

import com.melnerio.offcard.trex.core.TestAcceptor;
import com.melnerio.offcard.trex.core.TestElementAnchor;

import java.lang.annotation.Annotation;

/**
 * <p>Base class for implementing your custom runtime TestController to programmatically steer execution process based on
 * test states or runtime environments. By default all executions and acceptor annotations are allowed.</p>
 * 
 */
public abstract class AbstractTestController extends AbstractTestMonitor implements TestController {

	/**
	 * Both checks return true by default, so subclasses override only the ones they need to
	 * restrict.
	 */
	protected AbstractTestController() {}

	/** {@inheritDoc} */
	@Override public boolean allowExecution(TestElementAnchor element) { return true; }

	/** {@inheritDoc} */
	@Override public boolean considerAcceptorAnnotation(TestAcceptor<?> acceptor, Annotation criteria, TestElementAnchor element, boolean accepted) { return true; }
}
