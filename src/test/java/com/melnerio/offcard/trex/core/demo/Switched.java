package com.melnerio.offcard.trex.core.demo;

import com.melnerio.offcard.trex.core.Disabled;
import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;

/**
 * Example TRex test case that is disabled: it is not accepted and never runs.
 */
@Disabled
public class Switched extends TestCase
{
	@Override
	public Result focus()
	{
		throw new IllegalStateException("must not run");
	}
}
