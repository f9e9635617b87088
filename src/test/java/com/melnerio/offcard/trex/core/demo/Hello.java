package com.melnerio.offcard.trex.core.demo;

import com.melnerio.offcard.trex.core.Depends;
import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.TestPreparation;
import com.melnerio.offcard.trex.core.documentation.Description;
import com.melnerio.offcard.trex.core.documentation.TestID;

/**
 * Example TRex test case (used by the TRex tests and the README example): logs a greeting and passes.
 */
@TestID("DEMO_HELLO")
@Description("Logs a greeting and passes.")
public class Hello extends TestCase
{
	@Override
	public Result focus()
	{
		logInfo("hello");
		return Result.OK;
	}

	/** Test preparation of spec.cfg: prepares nothing. */
	@Description("Prepares nothing.")
	public static class Prep extends TestPreparation
	{
	}

	/** Test case of spec.cfg's test set "more": runs as the child of {@link Hello}. */
	@Depends(Hello.class)
	public static class Again extends TestCase
	{
		@Override
		public Result focus()
		{
			return Result.OK;
		}
	}
}
