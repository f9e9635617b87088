package com.melnerio.offcard.trex.core;

/**
 * The states of a test element.
 * <p>
 * States are ordered by precedence: NOT_EXECUTED, EXECUTING, the NOT_EXECUTED_... states with a
 * reason, PASSED_OK, PASSED_CHILD_WARNING, PASSED_WARNING, FAILED_CHILD_FAILED, FAILED_INTERNAL (an
 * error was logged), the FAILED_... states naming the failed step, FAILED_TIMEOUT.
 * {@link #transitionTo(TestState)} moves only to a state of higher precedence: a logged error is
 * refined by the step that failed, and among the NOT_EXECUTED_... states and among the step failures
 * the first one stays. A timeout stays FAILED_TIMEOUT whatever the interrupted method reports.
 * </p>
 */
public enum TestState
{
	NOT_EXECUTED(0),
	NOT_EXECUTED_SKIPPED(2),
	NOT_EXECUTED_NOT_ACCEPTED(2),
	NOT_EXECUTED_NOT_ALLOWED(2),
	NOT_EXECUTED_NO_PARAMETER_VALUES(2),
	EXECUTING(1),
	PASSED_OK(3),
	PASSED_WARNING(5),
	PASSED_CHILD_WARNING(4),
	FAILED_NOT_FOUND(8),
	FAILED_CREATE(8),
	FAILED_ACCEPTOR(8),
	FAILED_CONFIGURE(8),
	FAILED_INIT(8),
	FAILED_PREPROCESSING(8),
	FAILED_POSTPROCESSING(8),
	FAILED_PREPROCESSING_PER_CHILD(8),
	FAILED_POSTPROCESSING_PER_CHILD(8),
	FAILED_TEST_FOCUS(8),
	FAILED_VERIFICATION(8),
	FAILED_TIMEOUT(9),
	FAILED_CHILD_FAILED(6),
	FAILED_INTERNAL(7),
	FAILED_PARAMETERIZATION(8),
	FAILED_PARAMETER_FILTER(8);

	/**
	 * The precedence of the state.
	 */
	private final int precedence;

	private TestState(int precedence)
	{
		this.precedence = precedence;
	}

	/**
	 * Returns the state that follows this one when {@code state} is reported.
	 * @param state the reported state
	 * @return {@code state} if it has a higher precedence than this state, else this state
	 */
	public TestState transitionTo(TestState state)
	{
		return state.precedence > precedence ? state : this;
	}

	/**
	 * @return {@code true} for the FAILED_... states
	 */
	public boolean hasFailed()
	{
		return precedence >= FAILED_CHILD_FAILED.precedence;
	}

	/**
	 * @return {@code true} for the PASSED_... states, warnings included
	 */
	public boolean hasPassed()
	{
		return precedence >= PASSED_OK.precedence && precedence < FAILED_CHILD_FAILED.precedence;
	}

	/**
	 * @return {@code true} for PASSED_WARNING and PASSED_CHILD_WARNING
	 */
	public boolean hasWarned()
	{
		return this == PASSED_WARNING || this == PASSED_CHILD_WARNING;
	}

	/**
	 * @return {@code true} for EXECUTING
	 */
	public boolean isExecuting()
	{
		return this == EXECUTING;
	}

	/**
	 * @return {@code true} for NOT_EXECUTED and the NOT_EXECUTED_... states
	 */
	public boolean isNotExecuted()
	{
		return precedence == NOT_EXECUTED.precedence || precedence == NOT_EXECUTED_SKIPPED.precedence;
	}

	/**
	 * @return {@code true} for the states passed on to the children of an element that is not run: NOT_EXECUTED_SKIPPED and NOT_EXECUTED_NOT_ALLOWED
	 */
	public boolean isSkipped()
	{
		return this == NOT_EXECUTED_SKIPPED || this == NOT_EXECUTED_NOT_ALLOWED;
	}

	/**
	 * @return {@code true} for the final states of an executed element: passed or failed
	 */
	public boolean hasExecuted()
	{
		return hasPassed() || hasFailed();
	}
}
