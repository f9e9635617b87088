package com.melnerio.offcard.trex.core;

import static com.melnerio.offcard.trex.core.TestState.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The precedence rules of {@link TestState#transitionTo(TestState)} as the anchors use them.
 */
class TestStateTest
{
	@Test
	void transitionKeepsTheStateOfHigherPrecedence()
	{
		assertEquals(PASSED_OK, EXECUTING.transitionTo(PASSED_OK));
		// a finished element is not set back to executing or to not executed
		assertEquals(PASSED_OK, PASSED_OK.transitionTo(EXECUTING));
		assertEquals(PASSED_OK, PASSED_OK.transitionTo(NOT_EXECUTED_NOT_ACCEPTED));
		// a rejected element can still end up passed when another parameter run passes
		assertEquals(PASSED_OK, NOT_EXECUTED_NOT_ACCEPTED.transitionTo(PASSED_OK));
		// a warning outlasts a later pass, an element's own failure outranks a child's failure
		assertEquals(PASSED_WARNING, PASSED_WARNING.transitionTo(PASSED_OK));
		assertEquals(FAILED_POSTPROCESSING, FAILED_CHILD_FAILED.transitionTo(FAILED_POSTPROCESSING));
		// logError() sets FAILED_INTERNAL and the failed step then names itself; the first step failure stays
		assertEquals(FAILED_TEST_FOCUS, FAILED_INTERNAL.transitionTo(FAILED_TEST_FOCUS));
		assertEquals(FAILED_PREPROCESSING, FAILED_PREPROCESSING.transitionTo(FAILED_POSTPROCESSING));
		// the interrupted focus fails first, the timeout is reported after it and stays
		assertEquals(FAILED_TIMEOUT, FAILED_TEST_FOCUS.transitionTo(FAILED_TIMEOUT));
		assertEquals(FAILED_TIMEOUT, FAILED_TIMEOUT.transitionTo(FAILED_TEST_FOCUS));
	}

	@Test
	void classification()
	{
		for (TestState state : values())
		{
			int kinds = (state.hasPassed() ? 1 : 0) + (state.hasFailed() ? 1 : 0) + (state.isNotExecuted() ? 1 : 0) + (state.isExecuting() ? 1 : 0);
			assertEquals(1, kinds, state.name());
			assertEquals(state.name().startsWith("FAILED_"), state.hasFailed(), state.name());
			assertEquals(state.hasPassed() || state.hasFailed(), state.hasExecuted(), state.name());
		}
		assertTrue(PASSED_WARNING.hasPassed() && PASSED_WARNING.hasWarned() && PASSED_CHILD_WARNING.hasWarned());
		assertFalse(PASSED_OK.hasWarned());
		assertTrue(NOT_EXECUTED_SKIPPED.isSkipped() && NOT_EXECUTED_NOT_ALLOWED.isSkipped());
		assertFalse(NOT_EXECUTED_NOT_ACCEPTED.isSkipped());
	}
}
