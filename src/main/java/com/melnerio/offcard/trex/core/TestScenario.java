package com.melnerio.offcard.trex.core;

/**
 * A test that executes child tests, with optional processing before and after each child.
 *
 * @see TestPreparation
 * @see TestElement
 * @see Loggable
 */
public abstract class TestScenario extends TestElement {

    protected TestScenario() {
    }

    //
    // implementation of TestElement methods
    //

    /**
     * Does nothing.
     *
     * @param context ignored
     */
    @Override
    public void init(TestContext context) throws Exception {
    }

    /**
     * Returns {@link Result#OK} immediately. This implementation does not perform any actions.
     */
    @Override
    public Result preprocessing() throws Exception {
        return Result.OK;
    }

    /**
     * Returns {@link Result#OK} immediately. This implementation does not perform any actions.
     * <p>
     * Called before each accepted, non-parameterized child test is executed.
     */
    public Result preprocessingPerChild() throws Exception {
        // TestScenarioAnchor invokes this and asserts Result.OK, so a different result fails only
        // when assertions are enabled.
        return Result.OK;
    }

    /**
     * Returns {@link Result#OK} immediately. This implementation does not perform any actions.
     * <p>
     * Called after each accepted, non-parameterized child test was executed.
     */
    public Result postprocessingPerChild() throws Exception {
        // Invoked and checked the same way as preprocessingPerChild.
        return Result.OK;
    }

    /**
     * Returns {@link Result#OK} immediately. This implementation does not perform any actions.
     */
    @Override
    public Result postprocessing() throws Exception {
        return Result.OK;
    }

    //
    // methods that can be overridden to customize test execution
    //

    /**
     * Used to define the behaviour when a child test reports that it failed. Returns {@code true} by default.
     */
    public boolean continueAfterFailedChild() {
        // Read once per scenario run, before the first child. False stops after the first failing
        // child, and remaining children still not executed become NOT_EXECUTED_SKIPPED.
        return true;
    }

} // class TestScenario
