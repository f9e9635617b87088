package com.melnerio.offcard.trex.core.monitor;

import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.TestElementAnchor;

import java.lang.annotation.Annotation;

/**
 * <p>Base class for implementing your custom runtime TestMonitor to fit your reporting and monitoring requirements.
 * All callbacks do nothing by default.</p>
 * 
 */
public abstract class AbstractTestMonitor implements TestMonitorX {

	/**
	 * All callbacks are empty, so subclasses override only the events they report. getTestContext
	 * and getConfiguration read from whichever run TRex reports as current at call time, not from
	 * a run fixed when the monitor was created.
	 */
	protected AbstractTestMonitor() {}

	/** Retrieve context data of the current test run */
	protected final TestContext getTestContext() { return TRex.getCurrentTestRun().getContext(); }

	/** Retrieve configuration settings of the current test run */
	protected final Configuration getConfiguration() { return TRex.getCurrentTestRun().getConfiguration(); }

	/** {@inheritDoc} */
	@Override public void init(TestElementAnchor root, String testRunID) {}
	
	/** {@inheritDoc} */
	@Override public void exit(TestElementAnchor root) {}
	
	/** {@inheritDoc} */
	@Override public void starting(TestElementAnchor element) {}
	
	/** {@inheritDoc} */
	@Override public void finished(TestElementAnchor element) {}
	
	/** {@inheritDoc} */
	@Override public void skipped(TestElementAnchor element) {}
	
	/** {@inheritDoc} */
	@Override public void accepted(TestElementAnchor element, Annotation criteria, boolean accepted) {}
	
	/** {@inheritDoc} */
	@Override public void startingMethod(TestElementAnchor element, TestMonitor.Method method) {}
	
	/** {@inheritDoc} */
	@Override public void finishedMethod(TestElementAnchor element, TestMonitor.Method method) {}

	/** {@inheritDoc} */
	@Override public void stateChanged(TestElementAnchor element, TestMonitor.Method method) {}
	
	/** {@inheritDoc} */
	@Override public void parameterValuesChanged(TestElementAnchor element) {}
}
