package com.melnerio.offcard.xtrex.ats;

import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.monitor.AbstractTestController;

import java.util.HashSet;

/**
 * This controller takes care of {@link ATS#isInReducedRequirementSet(String)}, such that tests annotated with
 * {@link Requires} not having any requirements in the reduced requirement set will be skipped.
 * <p>
 * It is added automatically when {@link ATS#requires(String)} or {@link ATS#isInReducedRequirementSet(String)}
 * is invoked and a reduced requirement set is configured. It removes itself when no reduced requirement set
 * is configured.
 * <p>
 * There may be at most one instance of this class. This is enforced by the constructor.
 * 
 * @see ATS#requires(String)
 * @see ATS#isInReducedRequirementSet(String)
 * @see RequiresAcceptor
 */
public class ReducedRequirementSetController extends AbstractTestController {

	/**
	 * Throws {@link UnsupportedOperationException} when there is already an instance present.
	 */
	public ReducedRequirementSetController() {
		// Registers itself as ATS.reducedRequirementSetController; a second construction throws.
		super();
		synchronized (ATS.class) {
			if (ATS.reducedRequirementSetController != null) 
				throw new UnsupportedOperationException("creating a second instance of " + ReducedRequirementSetController.class.getSimpleName() + " is not allowed");
			else 
				ATS.reducedRequirementSetController = this;
		}
	}

	@Override
	public boolean allowExecution(TestElementAnchor element) {
		synchronized (ATS.class) {
			boolean doExecute;
			
			ATS.ensureInitialized();
			if (ATS.reducedRequirementSet == null) {
				// With no reduced set configured, it detaches itself and lets everything run.
				getTestContext().removeTestMonitor(this);
				return true;
			}
			
			// if any of its parent requirements is in the reduced requirment set, we need to execute it
			for (TestElementAnchor parent = element.getParent() ; parent != null ; parent = parent.getParent()) {
				Requires parentReq;
				if ((parentReq = parent.getElementAnnotation(Requires.class)) != null && ATS.isInReducedRequirementSet(parentReq.value())) 
					return true;
			}
			
			Requires requires = element.getElementAnnotation(Requires.class);
			Class<?> curTestClazz = (Class<?>) Reflector.invoke(ATS.TEST_ELEMENT_ANCHOR_GET_ELEMENT_CLASS, element);
			
			// Tests without @Requires always run.
			if (requires == null)
				return true;
			
			HashSet<String> reqs = new HashSet<>();
			HashSet<String> visited = new HashSet<>();
			if (requires != null) 
				ATS.addToSet(reqs, requires.value());
			ATS.collectUsedRequirements(reqs, visited, curTestClazz);

			reqs.retainAll(ATS.reducedRequirementSet);
			// Otherwise the check below passes true, which skips the declaration check. A failing
			// expression returns true so that RequiresAcceptor, not this controller, rejects the
			// test.
			if (!reqs.isEmpty())
				return true;
			
			// if the requirements do not hold, leave the decision to the acceptor
			if (requires != null && !ATS.requiresInternal(requires.value(), true))
				return true;
			
			// by default do not execute
			doExecute = false;
			
			// descend into my tests
			for (TestElementAnchor child : element) {
				// Once one child is allowed, the remaining children are not evaluated.
				doExecute = doExecute || allowExecution(child);
			}
			
			return doExecute;
		}
	}
}
