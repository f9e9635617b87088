package com.melnerio.offcard.trex.core.demo;

import com.melnerio.offcard.trex.core.Parameter;
import com.melnerio.offcard.trex.core.ParameterTestCase;
import com.melnerio.offcard.trex.core.ParameterTestCounter;
import com.melnerio.offcard.trex.core.Result;

/**
 * Example parameterized TRex test case with a loop counting down: runs for 3, 2 and 1 (as far as
 * [Testcase/Countdown] ExecuteParamTestCounter lets them through).
 */
public class Countdown extends ParameterTestCase<ParameterTestCounter>
{
	@Parameter(loopStart = "3", loopEnd = "1", loopStep = "-1")
	public byte value;

	@Override
	public Result focus()
	{
		logInfo("down " + value);
		return Result.OK;
	}
}
