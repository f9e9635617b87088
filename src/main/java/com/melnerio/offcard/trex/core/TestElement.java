package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.logging.LogEvent;

/**
 * Base class for {@link TestScenario}s and {@link TestPreparation}s.<br>
 * Each {@code TestElement} instance has an anchor which is used to administrate
 * test-related data such as the current {@link TestState}.
 *
 * @see TestScenario
 * @see TestPreparation
 * @see Loggable
 */
public abstract class TestElement implements Loggable {

    /**
     * Must equal the name of logError exactly. logError compares it with the top stack frame to
     * drop its own frame from the AssertionError.
     */
    private static final String METHOD_LOG_ERROR = "logError";

    //
    // test element anchor
    //

    private TestElementAnchor anchor;

    //
    // construction
    //

    protected TestElement() {
    }

    //
    // helper methods
    //

    public final TestElementAnchor getAnchor() {
        return anchor;
    }

    /**
     * A non-null anchor must carry this element's fully qualified class name, otherwise
     * IllegalStateException is thrown. Null detaches the element without any check.
     */
    final void setAnchor(TestElementAnchor newAnchor) {
        if (newAnchor != null && !getClass().getName().equals(newAnchor.name)) {
            throw new IllegalStateException();
        }

        anchor = newAnchor;
    }

    /**
     * Returns the current test run's {@link TestContext} instance.
     *
     * @return the test context
     *
     * @see TestScenario#init(TestContext)
     */
    protected final TestContext getContext() {
        return TRex.getCurrentTestRun().getContext();
    }

    /**
     * Returns the current test run's {@link Configuration} instance.
     *
     * @return the configuration of the current test run
     */
    protected final Configuration getConfiguration() {
        return TRex.getCurrentTestRun().getConfiguration();
    }

    /**
     * Returns the nearest ancestor of this test element that is a test scenario, cast to the
     * specified {@link TestScenario} subtype, or {@code null} if this test element has no test
     * scenario among its ancestors.<br>
     * The returned test scenario can be used to gain access to test data or objects created by the
     * test scenario. It is, however, not recommended to modify any members of the returned test
     * scenario instance.
     *
     * @param scenarioClass the class object specifying the desired test scenario class
     *
     * @return the nearest ancestor test scenario instance, or {@code null}
     * if this test element has no test scenario among its ancestors
     *
     * @throws ClassCastException if the nearest ancestor test scenario is not of the specified type
     */
    protected final <S extends TestScenario> S getParentScenario(Class<S> scenarioClass) {
        // Requires an anchor to be set. The search starts at the parent, so this element is never
        // returned, even when it is itself a scenario.
        TestElementAnchor parent = anchor.getParent();
        while (parent != null && !parent.isTestScenario()) {
            parent = parent.getParent();
        }

        // Only the nearest scenario ancestor is considered. If it is not a scenarioClass,
        // asSubclass throws ClassCastException instead of searching further up.
        return (parent != null) ? parent.instance.getClass().asSubclass(scenarioClass).cast(parent.instance) : null;
    }

    //
    // interface Loggable
    //

    /**
     * {@inheritDoc}
     */
    @Override
    public final void logError(final String message) {
        // Logged first, so the message is recorded even when the assertion below aborts the
        // caller.
        log(METHOD_LOG_ERROR, LogEvent.ERROR, message);

        // This logging method is meant to be used from *within* the test to indicate failures.
        // Therefore, we must notify the framework about this by switching to the FAILED state.
        anchor.updateState(TestState.FAILED_INTERNAL);

        // assert false throws only when assertions are enabled. Otherwise logError returns
        // normally and the test continues with its state already FAILED_INTERNAL.
        try {
            assert false : message;
        }
        catch (AssertionError ae) {
            // rethrow assertion error after removing this method from the stack trace
            StackTraceElement[] orig = ae.getStackTrace();
            // Trims one frame, and only when it is this method. For example, [logError, userTest,
            // ...] becomes [userTest, ...], so the error points at the caller.
            if (orig.length > 0
                    && TestElement.class.getName().equals(orig[0].getClassName())
                    && METHOD_LOG_ERROR.equals(orig[0].getMethodName())) {
                StackTraceElement[] tmp = new StackTraceElement[orig.length - 1];
                for (int i = 0; i < tmp.length; i++) {
                    tmp[i] = orig[i + 1];
                }
                ae.setStackTrace(tmp);
            }
            throw ae;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void logWarning(final String message) {
        log("logWarning", LogEvent.WARNING, message);

        // This logging method is meant to be used from *within* the test to indicate warnings.
        // Therefore, we must notify the framework about this by switching to the PASSED_WARNING state.
        anchor.updateState(TestState.PASSED_WARNING);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void logInfo(final String message) {
        log("logInfo", LogEvent.INFO, message);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void logDebug(final String message) {
        log("logDebug", LogEvent.DEBUG, message);
    }

    //
    // Overrides of Object methods.
    //

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Equals the anchor name that setAnchor requires.
        return getClass().getName();
    }

    private void log(String method, LogEvent event, String message) {
        // Each public log method passes its own name here for the caller lookup. Renaming one of
        // them means changing its string too.
        ClassUtil.Caller caller = ClassUtil.getCallerClassAndMethod(getClass(), method, false);
        TRexLogger.LOGGER.logp(event, caller.clazz, caller.methodName, message);
    }

    /**
     * Initializes this test element with the given test context.
     */
    public abstract void init(final TestContext context) throws Exception;

    /**
     * Performs the preprocessing of this test element.
     */
    public abstract Result preprocessing() throws Exception;

    /**
     * Performs the postprocessing of this test element.
     */
    public abstract Result postprocessing() throws Exception;

} // class TestElement
