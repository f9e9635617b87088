/*
 * Runs a test scenario's children in order and wraps each accepted, non-parameterized child in the
 * scenario's preprocessingPerChild and postprocessingPerChild calls. executeInner drives the loop
 * and decides, from each child's returned state and from this anchor's own state, whether to go
 * on, to record a child failure or warning, or to stop. The two per-child helpers call the
 * scenario method either directly or through executeWithTimeout, turn exceptions, errors and
 * FAILED_INTERNAL into the FAILED_PREPROCESSING_PER_CHILD or FAILED_POSTPROCESSING_PER_CHILD
 * state, and report success as a boolean. The per-child helpers and the loop share the scenario's
 * context, the logger's current element pair and this anchor's state.
 */
package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.InterruptedError;
import com.melnerio.offcard.trex.core.internal.MethodFailedError;
import com.melnerio.offcard.trex.core.internal.RuntimeError;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.internal.TerminationError;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;

/**
 * Anchor of a {@link TestScenario}: executes the scenario's children and runs the
 * scenario's per-child pre- and postprocessing around each of them.
 */
final class TestScenarioAnchor extends TestContainerAnchor {

    /**
     * Scenario method names, used to check for subclass overrides, to look up timeouts, and as
     * method names in log entries.
     */
    private static final String METHOD_PREPROCESSING_PER_CHILD = "preprocessingPerChild";
    private static final String METHOD_POSTPROCESSING_PER_CHILD = "postprocessingPerChild";

    /**
     * Names of the helper methods below, passed as the calling method in log and timeout calls.
     */
    private static final String METHOD_EXECUTE_PREPROCESSING_PER_CHILD = "executePreprocessingPerChild";
    private static final String METHOD_EXECUTE_POSTPROCESSING_PER_CHILD = "executePostprocessingPerChild";


    TestScenarioAnchor(String tsName, Class<? extends TestScenario> tsClass, ConfigSection section) {
        super(tsName, tsClass, section);
    }

    /**
     * This only executes the children. The children's states and results must be determined
     * by them and class TestScenarioAnchor.
     */
    @Override
    final void executeInner(Configuration cfg) {
        // Cleared when per-child processing stops the run, or after a child failure when the
        // scenario does not continue; every later child is then marked skipped.
        boolean goOn = true;
        // Once set, it suppresses per-child postprocessing for this child. It is cleared at the
        // end of each iteration.
        boolean failedParameterization = false;

        // Read once before the loop, so a scenario cannot change its policy between children.
        final boolean continueAfterFailure = ((TestScenario) instance).continueAfterFailedChild();
        // True only for the child whose preprocessing or execution failed in this iteration; it
        // lets postprocessing still run for that child even though goOn may be false.
        boolean failedThisTime = false;

        for (TestElementAnchor child : this) {
            // Not-accepted children get no per-child pre- or postprocessing.
            boolean doPostPrePerChild = child.isAccepted();

            try {
                // per-child preprocessing only for accepted, non-parameterized children
                if (goOn && doPostPrePerChild && !child.isParameterized()) {
                    goOn = executePreprocessingPerChild(child);
                    failedThisTime = !goOn;
                }
            } catch (Exception x) {
                // Blocks postprocessing for this child further down, because the child never
                // actually started.
                failedParameterization = true;

                // simulate cursor moving on to the child
                child.context = context;
                // The child is reported to the monitor as started and finished so that its
                // FAILED_PARAMETERIZATION state shows up like a normal test run.
                context.setCurrentTest(child);

                context.fireTestStarting(child);

                // set state due to failed method call
                child.logError("executeInner", x.getMessage(), x);
                child.updateState(TestState.FAILED_PARAMETERIZATION);
                // A failed parameterization counts as a failed child, so the scenario's state is
                // changed as it would be after a real child failure.
                updateState(TestState.FAILED_CHILD_FAILED);

                // Follows the scenario's continue policy exactly as for a child that failed while
                // running.
                goOn = continueAfterFailure;

                context.fireTestFinished(child);

                // simulate cursor moving back to this scenario
                context.setCurrentTest(this);

                // The child's context is set only while it is reported and cleared again
                // afterwards.
                child.context = null;
            }

            if (goOn) {
                // get prev state before execution...
                TestState prevState = getState();

                // The child runs with the scenario's context and returns its final state, which
                // the branches below classify.
                final TestState childstate = child.execute(cfg, context);

                // stop if this scenario's per-child processing failed while the child was executed
                TestState postState = getState();
                // Only a change of this scenario's own state during child.execute counts; if it
                // became a per-child failure state, the run stops, and failedThisTime lets
                // postprocessing still run for this child.
                if (postState != prevState
                        && (postState == TestState.FAILED_PREPROCESSING_PER_CHILD
                            || postState == TestState.FAILED_POSTPROCESSING_PER_CHILD)) {
                    goOn = false;
                    failedThisTime = !goOn;
                }
                else if (childstate.hasWarned()) {
                    // A warned child downgrades the scenario to PASSED_CHILD_WARNING but never
                    // stops the run.
                    updateState(TestState.PASSED_CHILD_WARNING);
                }
                else if (!childstate.hasPassed()
                    && childstate != TestState.NOT_EXECUTED_NOT_ALLOWED
                    && childstate != TestState.NOT_EXECUTED_NOT_ACCEPTED
                    && childstate != TestState.NOT_EXECUTED_NO_PARAMETER_VALUES) {

                    // At this point the state is neither passed, warned, nor one of the three
                    // accepted not-executed reasons; anything that is also not a failure or other
                    // not-executed state is an unfinished state and aborts the scenario.
                    if (!childstate.isNotExecuted()
                            && !childstate.hasFailed()) {
                        // each test must report its state properly
                        logError("executeInner",
                            "child " + child.name + "'s test state is still "
                                + childstate.toString() + " after execution");
                        throw new IllegalStateException();
                    }

                    // Example: with continueAfterFailedChild returning false, goOn becomes false,
                    // postprocessing still runs for this child because failedThisTime is true, and
                    // every later child is marked skipped.
                    updateState(TestState.FAILED_CHILD_FAILED);
                    goOn = continueAfterFailure;
                    failedThisTime = true;
                }
                // else passed
            } else {
                // child is not executed: mark it as skipped
                if (child.getState().isNotExecuted()) {
                    // The context is attached only for the updateState call and removed again, as
                    // in the failed-parameterization branch.
                    child.context = context;

                    child.updateState(TestState.NOT_EXECUTED_SKIPPED);

                    child.context = null;
                }
            }

            // Postprocessing and later logging must be tied to this scenario, not to the child
            // that just ran.
            context.setCurrentTest(this);

            // no postprocessing when parameterization failed
            if (!failedParameterization
                    && (goOn || failedThisTime)
                    && doPostPrePerChild
                    && !child.isParameterized()) {
                // Example: a child failed and the scenario continues, so goOn and failedThisTime
                // are true; if postprocessing then fails it returns true, goOn stays true and the
                // next child still runs.
                goOn &= executePostprocessingPerChild(child, failedThisTime);
            }

            // reset for next iteration
            failedThisTime = false;
            // Both flags are per child, so they must be reset before the next child is examined.
            failedParameterization = false;
        }

        // Removes the child from the logger's element pair that the per-child helpers set.
        TRexLogger.LOGGER.setTestElement(this, null);
    }

    /**
     * Returns false when preprocessingPerChild fails, times out or leaves FAILED_INTERNAL; errors
     * that the code treats as severe are rethrown instead.
     */
    final boolean executePreprocessingPerChild(TestElementAnchor child) {
        boolean result = true;
        TestScenario ts = (TestScenario) instance;
        Class<?> tsClass = clazz.get();
        boolean logCall = false, timedOut = false;
        try {
            // Log entries produced during the call are attributed to this scenario together with
            // the given child.
            TRexLogger.LOGGER.setTestElement(this, child);

            // A null result means no timeout applies and the method is called directly on this
            // thread.
            TimeoutInfo timeout = getTimeout(METHOD_EXECUTE_PREPROCESSING_PER_CHILD, inTimeout, METHOD_PREPROCESSING_PER_CHILD);

            // log the call to the method - must be logged with the current test (this)
            boolean stepOk = false;
            // Monitor and invocation logging happen only when a subclass overrides the method; the
            // same flag later decides whether fireMethodFinished is sent.
            if ((logCall = isMethodImplementedBySubclass(METHOD_PREPROCESSING_PER_CHILD))) {
                context.fireMethodStarting(this, TestMonitor.Method.PREPROCESSING_PER_CHILD);
                LogUtil.logInvoke(ts, METHOD_PREPROCESSING_PER_CHILD);
            }

            if (timeout != null) {
                try {
                    logInfo(METHOD_EXECUTE_PREPROCESSING_PER_CHILD,
                        ClassUtil.getSimpleClassName(tsClass) + ": executing "
                            + METHOD_PREPROCESSING_PER_CHILD + "() with a timeout of "
                            + timeout.timeout.duration() + ' ' + Timing.timeUnitToString(timeout.timeout.unit()));

                    timedOut = false;
                    // executeWithTimeout returns true when the runnable finished in time and false
                    // on timeout; failures come out of the runnable as MethodFailedError.
                    if (executeWithTimeout(timeout, new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // A non-OK result is caught by the assert only when assertions are
                                // enabled; otherwise it is ignored.
                                Result returned = ts.preprocessingPerChild();
                                assert returned == Result.OK :
                                    name + '.' + METHOD_PREPROCESSING_PER_CHILD
                                        + "() did not return " + Result.OK;
                                TRex.captureStdOutErr(tsClass, METHOD_PREPROCESSING_PER_CHILD);

                                // if user called logError(), we need to prevent successful execution here!
                                if (getState() == TestState.FAILED_INTERNAL) {
                                    throw new MethodFailedError();
                                }
                            } catch (Exception x) {
                                throw new MethodFailedError(x);
                            } catch (Error e) {
                                // RuntimeError passes through unwrapped so the outer Error handler
                                // can rethrow it; every other error is wrapped.
                                throw  (e instanceof RuntimeError) ? (RuntimeError) e : new MethodFailedError(e);
                            } finally {
                                TRex.captureStdOutErr(tsClass, METHOD_PREPROCESSING_PER_CHILD);
                            }
                        }
                    })) {
                        stepOk = true;
                    } else {
                        // time-out
                        stepOk = false;
                        timedOut = true;
                    }
                } catch (MethodFailedError mfe) {
                    stepOk = false;
                    // rethrow VM errors
                    if (mfe.getCause() instanceof VirtualMachineError || mfe.getCause() instanceof ThreadDeath) {
                        throw (Error) mfe.getCause();
                    } else {
                        LogUtil.logInvocationCaught(ts, METHOD_PREPROCESSING_PER_CHILD, mfe.getCause());
                        updateState(TestState.FAILED_PREPROCESSING_PER_CHILD);
                    }
                }
            } else {
                // execute w/o timeout at all
                Result returned = ts.preprocessingPerChild();
                assert returned == Result.OK :
                    name + '.' + METHOD_PREPROCESSING_PER_CHILD
                        + "() did not return " + Result.OK;
                TRex.captureStdOutErr(tsClass, METHOD_PREPROCESSING_PER_CHILD);
                // A logError call counts as failure here just as in the timed branch.
                stepOk = (getState() != TestState.FAILED_INTERNAL);
            }

            if (stepOk) {
                if (logCall) {
                    LogUtil.logInvocationResult(ts, METHOD_PREPROCESSING_PER_CHILD, Result.OK);
                }
            } else {
                // this if necessary because if timed-out, a message was already logged
                if (!timedOut) {
                    // Runs also after the MethodFailedError branch, so such a failure gets both
                    // the caught-exception log and this message.
                    logError(METHOD_EXECUTE_PREPROCESSING_PER_CHILD,
                        "execution of " + METHOD_PREPROCESSING_PER_CHILD + "() failed");
                    updateState(TestState.FAILED_PREPROCESSING_PER_CHILD);
                }
                result = false;
            }
        } catch (Exception x) {
            TRex.captureStdOutErr(tsClass, METHOD_PREPROCESSING_PER_CHILD);
            LogUtil.logInvocationCaught(ts, METHOD_PREPROCESSING_PER_CHILD, x);
            updateState(TestState.FAILED_PREPROCESSING_PER_CHILD);
            result = false;
        } catch (Error e) {
            TRex.captureStdOutErr(tsClass, METHOD_PREPROCESSING_PER_CHILD);
            // A TerminationError only logs its cause and neither changes the state nor the result.
            if (e instanceof TerminationError) {
                if (e.getCause() != null) {
                    LogUtil.logInvocationCaught(ts, METHOD_PREPROCESSING_PER_CHILD, e.getCause());
                }
            } else {
                // InterruptedError is not logged as a caught invocation but still marks the method
                // as failed.
                if (! (e instanceof InterruptedError)) {
                    LogUtil.logInvocationCaught(ts, METHOD_PREPROCESSING_PER_CHILD, e);
                }
                updateState(TestState.FAILED_PREPROCESSING_PER_CHILD);
                result = false;
            }
            // resume or reject execution depending on severity!
            if (e instanceof RuntimeError || e instanceof VirtualMachineError || e instanceof ThreadDeath) {
                throw e;
            }
        } finally {
            // Sends fireMethodFinished only when fireMethodStarting was sent, so monitor events
            // stay paired.
            if (logCall) {
                context.fireMethodFinished(this);
            }
            logCall = timedOut = false;
        }

        return result;
    }

    /**
     * Mirrors executePreprocessingPerChild, but when failedThisTime is true a failure neither
     * changes the scenario's state nor stops the run.
     */
    final boolean executePostprocessingPerChild(TestElementAnchor child, boolean failedThisTime) {
        boolean result = true;

        TestScenario ts = (TestScenario) instance;
        Class<?> tsClass = clazz.get();
        boolean logCall = false, timedOut = false;
        try {
            TRexLogger.LOGGER.setTestElement(this, child);

            // As for preprocessing, null means the method is called directly without a timeout.
            TimeoutInfo timeout = getTimeout(METHOD_EXECUTE_POSTPROCESSING_PER_CHILD, inTimeout, METHOD_POSTPROCESSING_PER_CHILD);

            // log the call to the method - must be logged with the current test (this)
            boolean stepOk = false;
            if ((logCall = isMethodImplementedBySubclass(METHOD_POSTPROCESSING_PER_CHILD))) {
                context.fireMethodStarting(this, TestMonitor.Method.POSTPROCESSING_PER_CHILD);
                LogUtil.logInvoke(ts, METHOD_POSTPROCESSING_PER_CHILD);
            }

            if (timeout != null) {
                try {
                    logInfo(METHOD_EXECUTE_POSTPROCESSING_PER_CHILD,
                        ClassUtil.getSimpleClassName(tsClass) + ": executing "
                            + METHOD_POSTPROCESSING_PER_CHILD + "() with a timeout of "
                            + timeout.timeout.duration() + ' ' + Timing.timeUnitToString(timeout.timeout.unit()));

                    timedOut = false;
                    if (executeWithTimeout(timeout, new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // As in preprocessing, the assert only checks the result when
                                // assertions are enabled.
                                Result returned = ts.postprocessingPerChild();
                                assert returned == Result.OK :
                                    name + '.' + METHOD_POSTPROCESSING_PER_CHILD
                                        + "() did not return " + Result.OK;
                                TRex.captureStdOutErr(tsClass, METHOD_POSTPROCESSING_PER_CHILD);

                                // if user called logError(), we need to prevent successful execution here!
                                if (getState() == TestState.FAILED_INTERNAL) {
                                    throw new MethodFailedError();
                                }
                            } catch (Exception x) {
                                throw new MethodFailedError(x);
                            } catch (Error e) {
                                throw  (e instanceof RuntimeError) ? (RuntimeError) e : new MethodFailedError(e);
                            } finally {
                                TRex.captureStdOutErr(tsClass, METHOD_POSTPROCESSING_PER_CHILD);
                            }
                        }
                    })) {
                        stepOk = true;
                    } else {
                        // time-out
                        stepOk = false;
                        timedOut = true;
                    }
                } catch (MethodFailedError mfe) {
                    stepOk = false;
                    // rethrow VM errors
                    if (mfe.getCause() instanceof VirtualMachineError || mfe.getCause() instanceof ThreadDeath) {
                        throw (Error) mfe.getCause();
                    } else {
                        LogUtil.logInvocationCaught(ts, METHOD_POSTPROCESSING_PER_CHILD, mfe.getCause());
                        // The child's failure has already set the scenario's state, so it is not
                        // overwritten by a postprocessing failure.
                        if (!failedThisTime) {
                            updateState(TestState.FAILED_POSTPROCESSING_PER_CHILD);
                        }
                    }
                }
            } else {
                // execute w/o timeout at all
                Result returned = ts.postprocessingPerChild();
                assert returned == Result.OK :
                    name + '.' + METHOD_POSTPROCESSING_PER_CHILD
                        + "() did not return " + Result.OK;
                TRex.captureStdOutErr(tsClass, METHOD_POSTPROCESSING_PER_CHILD);
                // Failure here means the scenario called logError, which left FAILED_INTERNAL.
                stepOk = (getState() != TestState.FAILED_INTERNAL);
            }

            if (stepOk) {
                if (logCall) {
                    LogUtil.logInvocationResult(ts, METHOD_POSTPROCESSING_PER_CHILD, Result.OK);
                }
            } else {
                // this if necessary because if timed-out, a message was already logged
                if (!timedOut) {
                    logError(METHOD_EXECUTE_POSTPROCESSING_PER_CHILD,
                        "execution of " + METHOD_POSTPROCESSING_PER_CHILD + "() failed");
                    if (!failedThisTime) {
                        updateState(TestState.FAILED_POSTPROCESSING_PER_CHILD);
                    }
                }
                // Example: failedThisTime true gives true, so executeInner keeps the goOn value
                // chosen by the continue policy; false gives false and stops the remaining
                // children.
                result = failedThisTime;
            }
        } catch (Exception x) {
            TRex.captureStdOutErr(tsClass, METHOD_POSTPROCESSING_PER_CHILD);
            LogUtil.logInvocationCaught(ts, METHOD_POSTPROCESSING_PER_CHILD, x);
            // catch exception and set failure flag!
            if (!failedThisTime) {
                updateState(TestState.FAILED_POSTPROCESSING_PER_CHILD);
                result = false;
            }
        } catch (Error e) {
            TRex.captureStdOutErr(tsClass, METHOD_POSTPROCESSING_PER_CHILD);
            // As in preprocessing, a TerminationError only logs its cause.
            if (e instanceof TerminationError) {
                if (e.getCause() != null) {
                    LogUtil.logInvocationCaught(ts, METHOD_POSTPROCESSING_PER_CHILD, e.getCause());
                }
            } else {
                if (! (e instanceof InterruptedError)) {
                    LogUtil.logInvocationCaught(ts, METHOD_POSTPROCESSING_PER_CHILD, e);
                }
                // Same rule as above: a child failure in this iteration keeps the state and the
                // true result.
                if (!failedThisTime) {
                    updateState(TestState.FAILED_POSTPROCESSING_PER_CHILD);
                    result = false;
                }
            }
            // resume or reject execution depending on severity!
            if (e instanceof RuntimeError || e instanceof VirtualMachineError || e instanceof ThreadDeath) {
                throw e;
            }
        } finally {
            // Keeps the monitor's start and finish events paired, as in preprocessing.
            if (logCall) {
                context.fireMethodFinished(this);
            }
            logCall = timedOut = false;
        }

        return result;
    }

} // class TestScenarioAnchor
