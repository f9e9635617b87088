/*
 * Anchors a test case in the tree of test elements: it runs the case's focus() and then, only if
 * focus succeeded, its verification(), and afterwards executes its child anchor, if any, through
 * executeAfter with the same context. A second child passed to add() makes the case wrap its first
 * child in a generated TRex$Container$ scenario anchor, so the case keeps one child that holds all
 * the others. Failures of each step are recorded through updateState as FAILED_TEST_FOCUS or
 * FAILED_VERIFICATION. Each step fires matched monitor start and finish events when the subclass
 * implements the method.
 */
package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.InterruptedError;
import com.melnerio.offcard.trex.core.internal.MethodFailedError;
import com.melnerio.offcard.trex.core.internal.RuntimeError;
import com.melnerio.offcard.trex.core.internal.TerminationError;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

final class TestCaseAnchor
    extends TestElementAnchor {

    private static final String METHOD_FOCUS = "focus";
    private static final String METHOD_VERIFICATION = "verification";

    /**
     * The only child; null until add() is first called, and after a second add() a container
     * scenario anchor whose name starts with TRex$Container$.
     */
    private TestElementAnchor childAnchor;

    TestCaseAnchor(String tcName, Class<? extends TestCase> tcClass, ConfigSection cs) {
        super(tcName, tcClass, cs);
    }

    @Override
    public final
    int getChildCount() {

        return (this.childAnchor == null ) ? 0 : 1;
    }

    @Override
    public final TestElementAnchor getChild(int childIndex) {

        // Any index other than 0 gives null, and index 0 also gives null while no child has been
        // added.
        return (childIndex == 0) ? this.childAnchor : null;
    }

    @Override
    public final
    Iterator<TestElementAnchor> iterator() {

        // A fresh list of zero or one element is built so the iterator never exposes or changes
        // childAnchor itself.
        ArrayList<TestElementAnchor> tmp = new ArrayList<TestElementAnchor>(1);

        if (this.childAnchor != null) {
            tmp.add(this.childAnchor);
        }

        return Collections.unmodifiableList(tmp).iterator();
    }

    @Override
    final boolean add(TestElementAnchor child) {

        boolean result = true;

        if (child == null)
            throw new NullPointerException();

        // With a child already present the case still keeps one child: the first time, the
        // existing child is moved into a newly created container scenario, and every later child
        // is then passed to that container.
        if (this.childAnchor != null) {

            // A child whose name has the container prefix is already the container, so no second
            // one is built.
            if (!this.childAnchor.name.startsWith("TRex$Container$")) {

                try {

                    Class<? extends TestScenario> container = TRex.getCurrentTestRun().createScenario("TRex$Container$");
                    TestScenarioAnchor internalContainer = new TestScenarioAnchor(container.getName(), container, null);

                    // move current childAnchor to the container
                    TestElementAnchor temporary = this.childAnchor;
                    // The container becomes this case's child before the old child is handed to
                    // it, so the old child's parent becomes the container.
                    internalContainer.setParent(this);
                    this.childAnchor = internalContainer;
                    result = internalContainer.add(temporary);
                }
                catch (IOException iox) {
                    // If the container class cannot be created, only an error is logged;
                    // childAnchor stays unchanged and the new child is still passed to its add()
                    // below.
                    logError("add", "failed to create container scenario TRex$Container$" + TRex.getCurrentTestRun().containerCount, iox);
                }
            }

            // The result of this call replaces any result from moving the old child into the
            // container.
            result = this.childAnchor.add(child);
        }
        else {

            try {
                // setParent runs before the assignment, so if it throws IllegalStateException
                // childAnchor stays null and add reports false.
                child.setParent(this);
                this.childAnchor = child;
            }
            catch (IllegalStateException isx) {
                result = false;
            }
        }

        return result;
    }

    @Override
    final void sort() {
        // nothing to be done
    }

    @Override
    final boolean contains(TestElementAnchor anchor) {
        // Matches by identity, either the direct child or anything inside the child's own subtree.
        return this.childAnchor == anchor || (this.childAnchor != null && this.childAnchor.contains(anchor));
    }

    @Override
    final TestElementAnchor get(Class<? extends TestElement> teClass){

        TestElementAnchor result = null;

        if (this.childAnchor != null && teClass != null) {

            // Elements are matched by fully qualified class name, first the direct child, then a
            // recursive search inside it.
            if (this.childAnchor.name.equals(teClass.getName())) {
                result = this.childAnchor;
            }
            else {
                result = this.childAnchor.get(teClass);
            }
        }

        return result;
    }

    /**
     * Runs focus and then verification, each by one of two paths: with a configured timeout the
     * call goes through executeWithTimeout on a Runnable that wraps failures in MethodFailedError;
     * otherwise it is called directly and failures reach the outer catch blocks. A false result
     * from executeWithTimeout marks the step as timed out, and this method then neither logs a
     * generic failure nor updates the state for it. RuntimeError, VirtualMachineError and
     * ThreadDeath are rethrown after the state is recorded.
     */
    @Override
    final void executeInner(final Configuration cfg) {

        final TestCase tc = (TestCase) instance;
        final Class<?> tcClass = clazz.get();

        // goOn gates the verification step: it turns false on any focus failure, but a
        // TerminationError leaves it unchanged.
        boolean goOn = true;
        // logCall records whether a start event was fired, so that the finally block fires the
        // matching finish event only in that case.
        boolean logCall = false;
        boolean stepOk = false;
        boolean timedOut = false;
        TestElementAnchor.TimeoutInfo timeout;

        try {

            timeout = getTimeout("executeInner", inTimeout, METHOD_FOCUS);

            // execute the configurable TestCase.focus
            if (logCall = isMethodImplementedBySubclass(METHOD_FOCUS)) {

                context.fireMethodStarting(this, TestMonitor.Method.FOCUS);
                LogUtil.logInvoke(tc,  METHOD_FOCUS);
            }

            if (timeout != null) {

                try {

                    logInfo("executeInner", ClassUtil.getSimpleClassName(tcClass) + '.' + METHOD_FOCUS + "(): executing " +  METHOD_FOCUS + "() with a timeout of " + timeout.timeout.duration() + ' ' + Timing.timeUnitToString(timeout.timeout.unit()));

                    timedOut = false;

                    if (executeWithTimeout(timeout,
                                           new Runnable() {

                            @Override
                            public void run() {

                                try {

                                    Result returned = tc.focus();

                                    // The assert runs only with assertions enabled; otherwise the
                                    // returned value is ignored.
                                    assert returned == Result.OK : TestCaseAnchor.this.name + '.' + METHOD_FOCUS + "() did not return " + Result.OK;

                                    TRex.captureStdOutErr(tcClass, METHOD_FOCUS);

                                    // A FAILED_INTERNAL state set during the call counts as a
                                    // failure even though focus returned normally.
                                    if (TestCaseAnchor.this.getState() == TestState.FAILED_INTERNAL) {
                                        throw new MethodFailedError();
                                    }
                                }
                                catch (Exception x) {
                                    throw new MethodFailedError(x);
                                }
                                catch (Error e) {
                                    // Everything except RuntimeError is wrapped in
                                    // MethodFailedError, so the catch below can tell a failing
                                    // focus from framework errors, which pass through unwrapped.
                                    throw (e instanceof RuntimeError) ? e : new MethodFailedError(e);
                                }
                                finally {
                                    // Output is captured again in finally so it is also collected
                                    // when focus throws.
                                    TRex.captureStdOutErr(tcClass, METHOD_FOCUS);
                                }
                            }
                        })
                    ) {
                        stepOk = true;
                    }
                    else {

                        stepOk = false;
                        // timedOut makes the check after this block skip the generic failure
                        // message and state update.
                        timedOut = true;
                    }
                }
                catch (MethodFailedError mfe) {

                    stepOk = false;

                    // JVM-level errors wrapped by the Runnable are unwrapped and rethrown instead
                    // of being recorded as a test failure.
                    if (mfe.getCause() instanceof VirtualMachineError ||
                        mfe.getCause() instanceof ThreadDeath) {

                        throw (Error) mfe.getCause();
                    }

                    LogUtil.logInvocationCaught(tc,  METHOD_FOCUS, mfe.getCause());
                    updateState(TestState.FAILED_TEST_FOCUS);
                }
            }
            else {

                Result returned = tc.focus();

                assert returned == Result.OK : this.name + '.' + METHOD_FOCUS + "() did not return " + Result.OK;

                TRex.captureStdOutErr(tcClass, METHOD_FOCUS);

                // On this untimed path exceptions go straight to the outer catch blocks; only a
                // FAILED_INTERNAL state marks the step as failed here.
                stepOk = getState() != TestState.FAILED_INTERNAL;
            }

            if (stepOk) {

                if (logCall) {
                    LogUtil.logInvocationResult(tc, METHOD_FOCUS, Result.OK);
                }
            }
            else {

                if (!timedOut) {

                    logError("executeInner", "execution of " + METHOD_FOCUS + "() failed");

                    updateState(TestState.FAILED_TEST_FOCUS);
                }

                goOn = false;
            }
        }
        catch (Exception x) {

            // Reached for exceptions thrown in the try block outside the timed Runnable, such as
            // from an untimed focus call; output is captured before the failure is logged.
            TRex.captureStdOutErr(tcClass, METHOD_FOCUS);
            LogUtil.logInvocationCaught(tc,  METHOD_FOCUS, x);
            updateState(TestState.FAILED_TEST_FOCUS);
            goOn = false;
        }
        catch (Error e) {

            TRex.captureStdOutErr(tcClass, METHOD_FOCUS);

            // A TerminationError logs only its cause, if there is one, and leaves both the state
            // and goOn unchanged.
            if (e instanceof TerminationError) {

                if (e.getCause() != null) {
                    LogUtil.logInvocationCaught(tc, METHOD_FOCUS, e.getCause());
                }
            }
            else {

                // InterruptedError is not logged as an invocation failure but still fails the
                // step.
                if (!(e instanceof InterruptedError)) {
                    LogUtil.logInvocationCaught(tc, METHOD_FOCUS, e);
                }

                updateState(TestState.FAILED_TEST_FOCUS);
                goOn = false;
            }

            // These errors propagate to the caller after the state is recorded; any other error is
            // absorbed here.
            if (e instanceof RuntimeError ||
                e instanceof VirtualMachineError ||
                e instanceof ThreadDeath) {

                throw e;
            }
        }
        finally {

            // The finish event fires only when a start event was fired, keeping monitor events
            // paired.
            if (logCall) {
                this.context.fireMethodFinished(this);
            }
            // Reset so that the verification step's flag does not inherit focus's value if
            // getTimeout throws before it is reassigned.
            logCall = false;
        }

        if (goOn) {

            try {

                // The verification step mirrors the focus step, with FAILED_VERIFICATION as its
                // failure state; as the last step it sets no goOn flag.
                timeout = getTimeout("executeInner", inTimeout, METHOD_VERIFICATION);

                stepOk = false;

                // execute the configurable TestCase.verification
                if (logCall = isMethodImplementedBySubclass(METHOD_VERIFICATION)) {

                    context.fireMethodStarting(this,  TestMonitor.Method.VERIFICATION);
                    LogUtil.logInvoke(tc,  METHOD_VERIFICATION);
                }

                if (timeout != null) {

                    try {

                        logInfo("executeInner", ClassUtil.getSimpleClassName(tcClass) + ": executing " +  METHOD_VERIFICATION + "() with a timeout of " + timeout.timeout.duration() + ' ' + Timing.timeUnitToString(timeout.timeout.unit()));

                        timedOut = false;

                        if (executeWithTimeout(timeout,
                                               new Runnable() {

                                @Override
                                public void run() {

                                    try {

                                        Result returned = tc.verification();

                                        assert returned == Result.OK : TestCaseAnchor.this.name + '.' + METHOD_VERIFICATION + "() did not return " + Result.OK;

                                        TRex.captureStdOutErr(tcClass, METHOD_VERIFICATION);

                                        if (TestCaseAnchor.this.getState() == TestState.FAILED_INTERNAL) {
                                            throw new MethodFailedError();
                                        }
                                    }
                                    catch (Exception x) {
                                        throw new MethodFailedError(x);
                                    }
                                    catch (Error e) {
                                        throw (e instanceof RuntimeError) ? e : new MethodFailedError(e);
                                    }
                                    finally {
                                        TRex.captureStdOutErr(tcClass, METHOD_VERIFICATION);
                                    }
                                }
                            })
                        ) {

                            stepOk = true;
                        }
                        else {

                            stepOk = false;
                            timedOut = true;
                        }
                    }
                    catch (MethodFailedError mfe) {

                        stepOk = false;

                        if (mfe.getCause() instanceof VirtualMachineError ||
                            mfe.getCause() instanceof ThreadDeath) {

                            // As for focus, JVM-level errors are rethrown unwrapped rather than
                            // recorded as a verification failure.
                            throw (Error) mfe.getCause();
                        }

                        LogUtil.logInvocationCaught(tc,  METHOD_VERIFICATION, mfe.getCause());

                        updateState(TestState.FAILED_VERIFICATION);
                    }
                }
                else {

                    Result returned = tc.verification();

                    assert returned == Result.OK : this.name + '.' + METHOD_VERIFICATION + "() did not return " + Result.OK;

                    TRex.captureStdOutErr(tcClass, METHOD_VERIFICATION);

                    stepOk = getState() != TestState.FAILED_INTERNAL;
                }

                if (stepOk) {

                    if (logCall) {
                        LogUtil.logInvocationResult(tc, METHOD_VERIFICATION, Result.OK);
                    }
                }
                else if (!timedOut) {

                    logError("executeInner", "execution of " + METHOD_VERIFICATION + "() failed");

                    updateState(TestState.FAILED_VERIFICATION);
                }
            }
            catch (Exception x) {

                TRex.captureStdOutErr(tcClass, METHOD_VERIFICATION);
                LogUtil.logInvocationCaught(tc,  METHOD_VERIFICATION, x);

                updateState(TestState.FAILED_VERIFICATION);
            }
            catch (Error e) {

                TRex.captureStdOutErr(tcClass, METHOD_VERIFICATION);

                // A TerminationError again logs only its cause and leaves the state unchanged.
                if (e instanceof TerminationError) {

                    if (e.getCause() != null) {
                        LogUtil.logInvocationCaught(tc, METHOD_VERIFICATION, e.getCause());
                    }
                }
                else {

                    if (!(e instanceof InterruptedError)) {
                        LogUtil.logInvocationCaught(tc, METHOD_VERIFICATION, e);
                    }

                    updateState(TestState.FAILED_VERIFICATION);
                }

                if (e instanceof RuntimeError ||
                    e instanceof VirtualMachineError ||
                    e instanceof ThreadDeath) {

                    throw e;
                }
            }
            finally {

                if (logCall) {
                    this.context.fireMethodFinished(this);
                }
            }
        }
    }


    @Override
    final TestState executeAfter(final Configuration cfg) {

        // The child runs only after this case's own steps and shares its context; with no child,
        // the case's own state is the result.
        return (this.childAnchor != null) ? this.childAnchor.execute(cfg, this.context) : getState();
    }
}
