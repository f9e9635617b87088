package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.NotLogged;

import java.util.HashMap;
import java.util.Map;

/** A base class for objects that may only be created by a factory method.
 * Constructing an instance of an extending class fails with an
 * {@link UnsupportedOperationException} unless the creation token is set.
 * The message names the factory method registered for the class via
 * {@link #setCreatingFactoryMethod(Class, String)}.
 */
public abstract class RestrictedCreation {

	/** A guard ensuring creation of classes inheriting from this class only by a factory method.
	 * Creation may only happen while this variable is set. The variable is declared as
	 * volatile so that changes are seen by all threads. */
	private static volatile Class<?> creationToken = null;

	/** A map providing the names of the factory methods to mention
	 * in the message thrown. */
	private static Map<Class<?>,String> creatingFactoryMethods = new HashMap<Class<?>,String>();

	/** Creates a guarded object, supposably created indirectly by a factory method. */
	protected RestrictedCreation() {
		// The check runs under the lock on TRex.class.
		synchronized (TRex.class) {
			if (creationToken == null) {
				Class<?> clazz = this.getClass();
				String factoryMethod = null;

				// step out of anonymous classes to the enclosing class
				while (clazz.isAnonymousClass()) {
					// An anonymous subclass is reported, and looked up in the registry, under its
					// enclosing class.
					clazz = clazz.getEnclosingClass();
				}

				// determine the factory method
				Class<?> baseClass = clazz;
				// Walks the superclasses up to RestrictedCreation, and the nearest registered
				// class wins. For example, a method registered for B is named for a subclass C.
				while (factoryMethod == null && baseClass != null && baseClass != RestrictedCreation.class) {
					factoryMethod = creatingFactoryMethods.get(baseClass);
					if (factoryMethod == null) {
						baseClass = baseClass.getSuperclass();
					}
				}
				if (factoryMethod == null) {
					// This generic text is used when no class in the chain is registered.
					factoryMethod = "a factory method";
				}

				// creation not permitted
				throw new UnsupportedOperationException(
					ClassUtil.getSimpleClassName(clazz)+" must be created using "+factoryMethod);
			}
		}
	}

	/** Provides the TRex test context.
	 * @return the current context used by the test runner
	 */
	@Final
	@NotLogged
	protected TestContext getTestContext() {
		return TRex.getCurrentTestRun().getContext();
	}

	/** Provides the TRex configuration.
	 * @return the current configuration used by the test runner
	 */
	@NotLogged
	protected Configuration getConfiguration() {
		return TRex.getCurrentTestRun().getConfiguration();
	}

	/**
	 * Registration method for the factory method allowed to create objects.
	 * @param clazz the class allowed to get created
	 * @param factoryMethod the name of the factory method
	 */
	public static void setCreatingFactoryMethod(Class<?> clazz, String factoryMethod) {
		// A null class or method name is ignored. A later registration for the same class replaces
		// the earlier one.
		if (clazz != null && factoryMethod != null) {
			creatingFactoryMethods.put(clazz, factoryMethod);
		}
	}

}
