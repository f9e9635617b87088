package com.melnerio.offcard.trex.core.demo;

import com.melnerio.offcard.trex.core.After;
import com.melnerio.offcard.trex.core.Before;
import com.melnerio.offcard.trex.core.Depends;
import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.TestScenario;
import com.melnerio.offcard.xtrex.ats.Requires;

/**
 * Example TRex test scenario: its inner test cases are its children (sorted by name), reordered by
 * {@code @Depends}, {@code @Before} and {@code @After}, and accepted by {@code @Requires}.
 */
public class Steps extends TestScenario
{
	/** Runs after all its siblings. */
	@After
	public static class ALast extends TestCase
	{
		@Override
		public Result focus()
		{
			logInfo("step last");
			return Result.OK;
		}
	}

	/** Runs right after {@link Base}. */
	@Depends(Base.class)
	public static class Attached extends TestCase
	{
		@Override
		public Result focus()
		{
			logInfo("step attached");
			return Result.OK;
		}
	}

	/** {@link Attached} runs right after this one, and only if this one passed. */
	public static class Base extends TestCase
	{
		@Override
		public Result focus()
		{
			logInfo("step base");
			return Result.OK;
		}
	}

	/** Requires "fast" (configured as required). */
	@Requires("fast")
	public static class Fast extends TestCase
	{
		@Override
		public Result focus()
		{
			logInfo("step fast");
			return Result.OK;
		}
	}

	/** Requires "slow" (configured as not allowed): not accepted. */
	@Requires("slow")
	public static class Slow extends TestCase
	{
		@Override
		public Result focus()
		{
			logInfo("step slow");
			return Result.OK;
		}
	}

	/** Runs before all its siblings. */
	@Before
	public static class ZFirst extends TestCase
	{
		@Override
		public Result focus()
		{
			logInfo("step first");
			return Result.OK;
		}
	}
}
