package com.melnerio.offcard.trex.core.demo;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.Timeout;

/**
 * Example TRex test case that runs longer than its timeout. TRex interrupts it; the interrupt
 * takes effect at its next log call.
 */
@Timeout(duration = 1)
public class Sleepy extends TestCase
{
	@Override
	public Result focus()
	{
		long next = System.nanoTime();
		for (;;)
		{
			if (System.nanoTime() > next)
			{
				logDebug("still running");
				next += 100_000_000L;
			}
		}
	}
}
