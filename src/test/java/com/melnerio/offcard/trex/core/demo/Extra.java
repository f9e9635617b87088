package com.melnerio.offcard.trex.core.demo;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.xtrex.ats.Requires;

/**
 * Example TRex test case requiring "extra": runs when "extra" is required, unless a reduced
 * requirement set leaves "extra" out.
 */
@Requires("extra")
public class Extra extends TestCase
{
	@Override
	public Result focus()
	{
		logInfo("extra ran");
		return Result.OK;
	}
}
