package com.melnerio.offcard.trex.core.demo;

import com.melnerio.offcard.trex.core.Parameter;
import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;

/**
 * Example parameterized TRex test case: runs once for each value.
 */
public class Counter extends TestCase
{
	@Parameter(values = "1,2,3")
	public int value;

	@Override
	public Result focus()
	{
		logInfo("value " + value);
		return Result.OK;
	}
}
