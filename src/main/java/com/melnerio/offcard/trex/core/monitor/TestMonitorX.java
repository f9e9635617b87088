package com.melnerio.offcard.trex.core.monitor;

import com.melnerio.offcard.trex.core.TestElementAnchor;

/**
 * A {@link TestMonitor} that is also told about changed parameter values.
 */
public interface TestMonitorX extends TestMonitor
{
	void parameterValuesChanged(TestElementAnchor element);
}
