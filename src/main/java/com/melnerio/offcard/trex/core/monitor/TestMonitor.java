package com.melnerio.offcard.trex.core.monitor;

import com.melnerio.offcard.trex.core.TestElementAnchor;

import java.lang.annotation.Annotation;

/**
 * Is told about the progress of a test run.
 */
public interface TestMonitor
{
	/**
	 * The test element method being run.
	 */
	enum Method
	{
		NONE_OR_OTHER,
		PREPROCESSING,
		PREPROCESSING_PER_CHILD,
		FOCUS,
		VERIFICATION,
		POSTPROCESSING_PER_CHILD,
		POSTPROCESSING
	}

	void init(TestElementAnchor root, String testRunID);

	void exit(TestElementAnchor root);

	void starting(TestElementAnchor element);

	void finished(TestElementAnchor element);

	void skipped(TestElementAnchor element);

	void accepted(TestElementAnchor element, Annotation criteria, boolean accepted);

	void startingMethod(TestElementAnchor element, Method method);

	void finishedMethod(TestElementAnchor element, Method method);

	void stateChanged(TestElementAnchor element, Method method);
}
