package com.melnerio.offcard.trex.core;

/** A test case that can be executed.
 * This class represents an elementary element of a TRex test library:
 * A test case (step) that can be executed, providing the essential function.
 * This class does not add any particular functionality to the
 * {@link TestElement} class besides the {@link #focus()} and
 * {@link #verification()} steps.
 */
public abstract class TestCase extends TestElement {

	/** Constructs an empty test case. */
	protected TestCase() {
	}

	/**{@inheritDoc} The default implementation does nothing. */
	@Override
	public void init(TestContext context) throws Exception {
	}

	/**{@inheritDoc} The default implementation returns {@link Result#OK}. */
	@Override
	public Result preprocessing() throws Exception {
		// The OK default lets subclasses override only focus.
		return Result.OK;
	}

	/** Does the action the test case implements.
	 * The action is run for real within this method.
	 * @return the result (usually OK or FAILED) of the actions executed
	 * @throws Exception to indicate that the action of the test case could not be completed
	 */
	public abstract Result focus() throws Exception;
	
	/** Checks the results of the test case.
	 * The default implementation returns {@link Result#OK}. */
	public Result verification() throws Exception {
		// Returning OK by default means a test case without its own checks counts as verified.
		return Result.OK;
	}

	/**{@inheritDoc} The default implementation returns {@link Result#OK}. */
	@Override
	public Result postprocessing() throws Exception {
		// Nothing needs cleaning up by default, so OK is returned.
		return Result.OK;
	}

}
