/*
 * Anchors a test element that holds an ordered list of child anchors: add() appends children,
 * sort() reorders them by their @Before and @After annotations, and executeInner() runs them in
 * list order with this container's context. Each child's resulting state is folded into this
 * container's state, so a warning yields PASSED_CHILD_WARNING and a failure yields
 * FAILED_CHILD_FAILED. contains() and get() search the whole subtree below this container.
 */
package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.TRexLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

class TestContainerAnchor
    extends TestElementAnchor {

    /**
     * Created by the first add(); null means no children, and every reader handles that case.
     */
    private ArrayList<TestElementAnchor> childAnchors;

    TestContainerAnchor(String tcName, Class<? extends TestElement> tcClass, ConfigSection cs) {
        super(tcName, tcClass, cs);
    }

    @Override
    public final
    int getChildCount() {

        return (this.childAnchors == null ) ? 0 : this.childAnchors.size();
    }

    @Override
    public final TestElementAnchor getChild(int childIndex) {

        TestElementAnchor result;

        // A null list and an index out of range both raise a RuntimeException, which is turned
        // into null.
        try {
            result = this.childAnchors.get(childIndex);
        }
        catch (RuntimeException rx) {
            result = null;
        }

        return result;
    }

    @Override
    public final
    Iterator<TestElementAnchor> iterator() {

        return (this.childAnchors != null) ?
                Collections.unmodifiableList(this.childAnchors).iterator() :
                new ArrayList<TestElementAnchor>(0).iterator();
    }

    @Override
    final boolean add(TestElementAnchor child) {

        boolean result = true;

        if (child == null)
            throw new NullPointerException();

        if (this.childAnchors == null) {
            this.childAnchors = new ArrayList<TestElementAnchor>();
        }

        try {

            // setParent runs before the list insert, so a child that rejects this parent with
            // IllegalStateException is not added and add reports false.
            child.setParent(this);
            this.childAnchors.add(child);
        }
        catch (IllegalStateException isx) {
            result = false;
        }

        return result;
    }

    @Override
    final void sort() {

        final int count = getChildCount();

        final ArrayList<String> names = new ArrayList<String>(count);

        final ArrayList<String> allNamesB = new ArrayList<String>(count);
        final ArrayList<String> allNamesA = new ArrayList<String>(count);

        final ArrayList<ArrayList<String>> beforeAll = new ArrayList<ArrayList<String>>(count);
        final ArrayList<ArrayList<String>> afterAll = new ArrayList<ArrayList<String>>(count);

        final ArrayList<ArrayList<String>> befores = new ArrayList<ArrayList<String>>(count);
        final ArrayList<ArrayList<String>> afters = new ArrayList<ArrayList<String>>(count);

        int toSort = 0;

        for (TestElementAnchor child : this) {
            names.add(child.name);
        }

        Before before;
        After after;

        Class<? extends TestElement>[] beforeClasses;
        Class<? extends TestElement>[] afterClasses;

        for (TestElementAnchor child : this) {

            ArrayList<String> tmp = new ArrayList<String>();

            if ((before = child.getElementAnnotation(Before.class)) != null &&
                (beforeClasses = before.value()) != null) {

                if (beforeClasses.length > 0) {

                    for (Class<?> clazz : beforeClasses) {

                        // Only classes that are siblings are kept, so names.indexOf never returns
                        // -1 in the sorting passes.
                        if(names.contains(clazz.getName())) {
                            tmp.add(clazz.getName());
                        }
                    }
                }
                else {

                    // An empty @Before means before every sibling; the child's name is also
                    // recorded so that such children can be dropped from each other's lists below.
                    allNamesB.add(child.name);
                    tmp.addAll(names);
                    beforeAll.add(tmp);
                }
            }
            befores.add(tmp);
            toSort += tmp.size();

            tmp = new ArrayList<String>();

            if ((after = child.getElementAnnotation(After.class)) != null &&
                (afterClasses = after.value()) != null) {

                if (afterClasses.length > 0) {

                    for (Class<?> clazz : afterClasses) {

                        if(names.contains(clazz.getName())) {
                            tmp.add(clazz.getName());
                        }
                    }
                }
                else {

                    allNamesA.add(child.name);
                    tmp.addAll(names);
                    afterAll.add(tmp);
                }
            }

            afters.add(tmp);
            toSort += tmp.size();
        }

        // Children that both claim to go first do not constrain each other: with A and B both
        // @Before() among A, B and C, each list [A, B, C] becomes [C] and toSort falls from 6 to
        // 2.
        for (ArrayList<String> list : beforeAll) {
            for (String name : allNamesB) {

                list.remove(name);
                toSort--;
            }
        }

        for (ArrayList<String> list : afterAll) {
            for (String name : allNamesA) {

                list.remove(name);
                toSort--;
            }
        }

        // there's nothing to sort
        if (toSort == 0) {
            return;
        }

        // sort the child anchor list
        ArrayList<String> tmp;
        int max;
        int min;
        int movedCurrent;
        int maxNumLoops = count;
        int movedLast = Integer.MAX_VALUE;

        int lastMovedIdx = 0;

        // At most count passes are made, and a pass that moves nothing ends the loop early.
        while (maxNumLoops-- > 0 && movedLast > 0) {

            movedCurrent = 0;

            // move elements to the front
            for (int i = 0; i < count; i++) {

                min = i;

                tmp = befores.get(i);

                for (int j = 0; j < tmp.size(); j++)
                    min = Math.min(min, names.indexOf(tmp.get(j)));

                if (min < i) {

                    // Removing at i and inserting at min places the child directly before the
                    // earliest sibling it must precede.
                    this.childAnchors.add(min, this.childAnchors.remove(i));
                    names.add(min, names.remove(i));
                    befores.add(min, befores.remove(i));
                    afters.add(min, afters.remove(i));
                    movedCurrent++;

                    lastMovedIdx = min;
                }
            }

            // move elements to the rear
            for (int i = count - 1; i >= 0; i--) {

                max = i;

                tmp = afters.get(i);

                for (int j = 0; j < tmp.size(); j++)
                    max = Math.max(max, names.indexOf(tmp.get(j)));

                if (max > i) {

                    // After the removal at i the later siblings shift left, so inserting at max
                    // places the child directly after the furthest sibling it must follow.
                    this.childAnchors.add(max, this.childAnchors.remove(i));
                    names.add(max, names.remove(i));
                    befores.add(max, befores.remove(i));
                    afters.add(max, afters.remove(i));
                    movedCurrent++;

                    lastMovedIdx = max;
                }
            }

            movedLast = movedCurrent;
        }

        // The post-decrement in the loop condition leaves maxNumLoops at -1 only when the pass
        // budget ran out. If the last pass still moved something, the constraints are taken as
        // conflicting; for example, A @Before B with B @Before A swaps the two on every pass.
        if (maxNumLoops < 0 && movedLast > 0) {

            StringBuilder message = new StringBuilder("failed to sort child test elements of test ");

            if (isTestScenario()) {
                message.append("scenario ");
            }
            else if (isTestPreparation()) {
                message.append("preparation ");
            }

            message.append(this.name).
                    append(", there seem to be conflicting @").
                    append(Before.class.getSimpleName()).
                    append(" and @").
                    append(After.class.getSimpleName()).
                    append(" annotations among the test elements ").
                    append(names.get(lastMovedIdx));

            // The message lists the last moved child followed by its @Before and then its @After
            // sibling names.
            for (String element : befores.get(lastMovedIdx)) {
                message.append(", ").append(element);
            }

            for (String element : afters.get(lastMovedIdx)) {
                message.append(", ").append(element);
            }

            throw new IllegalStateException(message.toString());
        }
    }

    @Override
    final boolean contains(TestElementAnchor anchor) {

        boolean result = false;

        if (this.childAnchors != null) {

            // Direct membership uses equals; once result is true, the short-circuit skips the
            // remaining recursive calls.
            result = this.childAnchors.contains(anchor);

            for (TestElementAnchor child : this.childAnchors) {
                result = result || child.contains(anchor);
            }
        }

        return result;
    }

    @Override
    final TestElementAnchor get(Class<? extends TestElement> teClass) {

        TestElementAnchor result = null;

        if (this.childAnchors != null && teClass != null) {

            String tecName = teClass.getName();

            for (TestElementAnchor tea : this.childAnchors) {

                if (result == null) {

                    // The first match in list order wins, checking each child's class name before
                    // its subtree; later children are skipped once result is set.
                    result = tea.name.equals(tecName) ? tea : tea.get(teClass);
                }
            }
        }

        return result;
    }

    @Override
    void executeInner(final Configuration cfg) {

        for (TestElementAnchor child : this) {

            TestState childstate = child.execute(cfg, this.context);

            // A warning is checked first, so a warned child only yields PASSED_CHILD_WARNING.
            if (childstate.hasWarned()) {

                updateState(TestState.PASSED_CHILD_WARNING);
                continue;
            }

            // Passed children, and children not executed for these three reasons, leave this
            // container's state unchanged.
            if (childstate.hasPassed() ||
                childstate == TestState.NOT_EXECUTED_NOT_ALLOWED ||
                childstate == TestState.NOT_EXECUTED_NOT_ACCEPTED ||
                childstate == TestState.NOT_EXECUTED_NO_PARAMETER_VALUES) {

                continue;
            }

            // A state that is neither not-executed nor failed is logged and aborts the loop with
            // IllegalStateException.
            if (!childstate.isNotExecuted() && !childstate.hasFailed()) {

                logError("executeInner", "child " + child.name + "'s test state is still " + childstate.toString() + " after execution");
                throw new IllegalStateException();
            }

            // Every remaining failed or not-executed child fails the container.
            updateState(TestState.FAILED_CHILD_FAILED);
        }

        TRexLogger.LOGGER.setTestElement(this, null);
    }

    @Override
    final TestState executeAfter(final Configuration cfg) {

    	// The children already ran in executeInner, so only the collected state is returned.
    	return this.getState();
    }
}
