package com.melnerio.offcard.trex.core.demo;

import com.melnerio.offcard.trex.core.Parameter;
import com.melnerio.offcard.trex.core.ParameterTestCase;
import com.melnerio.offcard.trex.core.ParameterTestCounter;
import com.melnerio.offcard.trex.core.Result;

/**
 * Example parameterized TRex test case with a filter: runs for each combination of letter and digit
 * that section [Filter/com.melnerio.offcard.trex.core.demo.Combo] lets through (or that
 * [Testcase/Combo] ExecuteParamTestCounter selects by number).
 */
public class Combo extends ParameterTestCase<ParameterTestCounter>
{
	@Parameter(values = "A,B")
	public String letter;

	@Parameter(values = "1,2", cartesianProductWith = "letter")
	public int digit;

	@Override
	public Result focus()
	{
		logInfo("combo " + letter + digit);
		return Result.OK;
	}
}
