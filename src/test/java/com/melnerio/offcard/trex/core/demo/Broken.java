package com.melnerio.offcard.trex.core.demo;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.documentation.Description;

/**
 * Example TRex test case that fails in its focus.
 */
@Description("Throws from its focus.")
public class Broken extends TestCase
{
	@Override
	public Result focus()
	{
		throw new IllegalStateException("expected failure");
	}
}
