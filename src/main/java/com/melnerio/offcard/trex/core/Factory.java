package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The factory used to instantiate any object within a TRex test case.
 * The class provides static methods to create instances
 * (optionally with a type lookup in the configuration).
 * It takes care of loading the desired class (with the class loader of the
 * configuration section the class name was taken from)
 * and invokes the appropriate constructor with the supplied arguments.
 * Also, this class keeps track of closeable objects so they can be closed
 * later, and caches instances if their class is marked
 * @{@link Reusable} or @{@link Immutable}.
 */
public final class Factory {
	/** The postfix to the class name used to determine the section
	 * in which object type aliases are defined. */
	private static final String ALIAS_SECTION_POSTFIX = "/Aliases";

	/** The origin of the test for which instances are currently cached. */
	private static ConfigSection currentTestSet = null;

	/** The map used to cache instances of the current test set. */
	private static Map<String, Object> instanceCache = new HashMap<String, Object>();

	/** The objects currently open that the factory might close later. */
	private static Set<Closeable> openCloseables = null;

	/** This class must not be instantiated. */
	private Factory() {
		// Instantiation is refused even through reflection, so the class stays a holder of static
		// methods only.
		throw new UnsupportedOperationException();
	}

	/** Creates an instance of the class passed.
	 * @param <O> the type of the instance to create
	 * @param clazz the class of the instance to create
	 * @param initargs the arguments to pass to the class's constructor
	 * @return the newly created or cached instance
	 * @throws RuntimeException if the constructor throws an unchecked exception
	 */
	public static final <O> O getInstance(
		Class<O> clazz, Object... initargs)
	{
		return getInstance(null, clazz, initargs);
	}

	/** Creates an instance of the class passed, or the implementation class
	 * specified for it in the configuration.
	 * If the type is not <code>null</code>, the configuration will be investigated
	 * in the section with the simple name of the class specified.
	 * The value used for <b>type</b> will be looked up in the keys of the
	 * configuration section, and if found, the value will be taken as
	 * name of the class to instantiate.
	 * Lookup takes part along the class hierarchy, i.e. if no value is
	 * configured for the requested class, the next super class is tried.
	 * @param <O> the type of the instance to create
	 * @param type the key of the type value to take the class name from
	 * @param clazz the class of the instance to create
	 * @param initargs the arguments to pass to the class's constructor
	 * @return the newly created or cached instance
	 * @throws RuntimeException if the constructor throws an unchecked exception
	 */
	@SuppressWarnings("unchecked")
	public static final synchronized <O> O getInstance(
		String type, final Class<O> clazz, Object... initargs)
	{{
		// This list is built only for the invocation log. The type is left out when it is null, so
		// both overloads log the same shape.
		ArrayList<Object> parameters = new ArrayList<Object>();
		if (type != null) parameters.add(type);
		parameters.add(clazz);
		for (Object initarg : initargs) parameters.add(initarg);
		LogUtil.logInvoke(Factory.class, "getInstance", parameters.toArray());
	try{

		Class<O> result = clazz;
		String sectionName = null;

		// check if test set has changed
		if (currentTestSet != TRex.getCurrentTestRun().getContext().getCurrentTest().getOrigin()) {
			// Cached instances never outlive one test origin. When the origin changes, each cached
			// Closeable is closed and the cache is emptied. A failing close is ignored so that the
			// remaining instances are still closed.
			for (Object instance : instanceCache.values()) {
				if (instance instanceof Closeable) {
					try {
						((Closeable)instance).close();
					} catch (Exception x) {
						// closing failed, fail silently
					}
				}
			}
			instanceCache.clear();
			// The origin is compared by reference, so a different but equal origin object also
			// resets the cache.
			currentTestSet = TRex.getCurrentTestRun().getContext().getCurrentTest().getOrigin();
		}

		result.isInterface();

		if (type != null) {
			// use configuration class name if type specified

			String typeClsName = null;
			Class<?> baseClass = result;
			ConfigSection extAppSettings = null;
			StringBuilder sections = new StringBuilder();
			// Walks the superclass chain, looking up the type key in the section named by each
			// class's simple name. For example, type "usb" on class B extends A tries [B], then
			// [A], then [Object]. The collected names, "[B], [A], [Object]", appear only in the
			// error message.
			while (typeClsName == null) {
				sectionName = baseClass.getSimpleName();
				extAppSettings = TRex.getCurrentTestRun().getConfiguration().getSection(sectionName);
				sections.append(sections.length() > 0 ? ", [" : "[").append(sectionName).append(']');
				typeClsName = extAppSettings.getValue(type, (String)null);
				if ( (typeClsName == null) &&
					 ((baseClass = baseClass.getSuperclass()) == null) )
				{
					LogUtil.logError("no match of class "+ClassUtil.getSimpleClassName(result)+
						" for type '"+type+"' found in any of the configuration sections "+sections);
				}
			}

			// replace the standard class to instantiate by the configured one
			try {
				// The class is loaded with the class loader of the section the name came from, so
				// classes on that section's path resolve. Static initializers run at this point.
				// asSubclass throws the ClassCastException handled below when the class is not
				// assignable to the requested one.
				result = (Class<O>)Class.forName(typeClsName, true,
					extAppSettings.getClassLoader()).asSubclass(result);

				if ( !Modifier.isPublic(result.getModifiers()) ) {
					LogUtil.logError(
						"class "+typeClsName+" for type '"+type+
						"' is not public (from "+extAppSettings+')');
				}
			} catch (ClassNotFoundException cnfx) {
				LogUtil.logError("class not found: "+typeClsName+" (for type '"+type+
					"' from "+extAppSettings+')');
			} catch (ClassCastException ccx) {
				LogUtil.logError("class "+typeClsName+" is not of type "+
					ClassUtil.getSimpleClassName(result)+" (for type '"+type+
					"' from "+extAppSettings+')');
			}
		}

		// These checks apply to the final class, which is the configured one when a type was
		// given.
		if (result.isAnnotation()) {
			LogUtil.logError("cannot create an instance of annotation type "+
				ClassUtil.getSimpleClassName(result));
		}
		if (result.isAnonymousClass()) {
			LogUtil.logError("cannot create an instance of anonymous type "+
				ClassUtil.getSimpleClassName(result));
		}
		if (result.isArray()) {
			LogUtil.logError("cannot create an instance of array type "+
				ClassUtil.getSimpleClassName(result));
		}
		if (result.isEnum()) {
			LogUtil.logError("cannot create an instance of enum type "+
				ClassUtil.getSimpleClassName(result));
		}
		if (result.isInterface()) {
			LogUtil.logError("cannot create an instance of interface type "+
				ClassUtil.getSimpleClassName(result));
		}
		if (result.isPrimitive()) {
			LogUtil.logError("cannot create an instance of primitive type "+
				ClassUtil.getSimpleClassName(result));
		}

		// Build key for cache
		StringBuilder cacheKeySB = new StringBuilder(result.getName());
		// The cache key is the class name, then "|type", then each argument's toString in
		// parentheses, with null written as {null}. For example, class p.R with type "usb" and
		// arguments 3 and null gives "p.R|usb(3){null}". Arguments with equal toString therefore
		// share one cache entry.
		if (type != null) {
			cacheKeySB.append('|').append(type);
		}
		for (Object initarg : initargs) {
			if (initarg != null) {
				cacheKeySB.append('(').append(initarg.toString()).append(')');
			} else {
				cacheKeySB.append("{null}");
			}
		}
		String cacheKey = cacheKeySB.toString();

		// remove cached closeables that have already been closed
		Iterator<Map.Entry<String, Object>> mappings = instanceCache.entrySet().iterator();
		// Closed cached instances are dropped before the lookup, so a closed object is never
		// handed out again.
		while (mappings.hasNext()) {
			Map.Entry<String, Object> mapping = mappings.next();
			Object instance = mapping.getValue();
			if (instance instanceof Closeable) {
				if (((Closeable)instance).isClosed()) {
					mappings.remove();
				}
			}
		}

		O faceValue = null;

		// check for cached instance of class
		if (	result.isAnnotationPresent(Reusable.class) ||
				result.isAnnotationPresent(Immutable.class) )
		{
			// Only classes marked Reusable or Immutable consult the cache. All other classes get a
			// new instance on every call.
			faceValue = result.cast(instanceCache.get(cacheKey));
		}

		// no cached instance found, create new one
		if (faceValue == null) {
			try {
				faceValue = LogWrapper.newInstance(result, initargs);
			} catch (NoSuchMethodException nsmx) {
				// deal with missing constructor exceptions
				StringBuilder initargTypes = new StringBuilder("(");
				for (Object initarg : initargs) {
					initargTypes.append(initarg != null ? ClassUtil.getSimpleClassName(initarg.getClass()) : "null").append(',');
				}
				// A length above 1 means at least one argument was listed, so the trailing comma
				// is cut before closing the parenthesis.
				if (initargTypes.length() > 1) {
					initargTypes.setLength(initargTypes.length()-1);
				}
				initargTypes.append(')');
				LogUtil.logError("class " + ClassUtil.getSimpleClassName(result) +
					" has no public constructor " + ClassUtil.getSimpleClassName(result) +
					initargTypes.toString());
			} catch (InstantiationException ix) {
				// deal with abstract class exceptions
				LogUtil.logError("class "+ClassUtil.getSimpleClassName(result)+
					" is abstract");
			} catch (IllegalAccessException iax) {
				// deal with public constructor access exceptions
				StringBuilder initargTypes = new StringBuilder("(");
				for (Object initarg : initargs) {
					initargTypes.append(initarg != null ? ClassUtil.getSimpleClassName(initarg.getClass()) : "null").append(',');
				}
				if (initargTypes.length() > 1) {
					initargTypes.setLength(initargTypes.length()-1);
				}
				initargTypes.append(')');
				LogUtil.logError("class " + ClassUtil.getSimpleClassName(result) +
					": failed to access public constructor " +
					ClassUtil.getSimpleClassName(result) + initargTypes.toString());
			} catch (InvocationTargetException itx) {
				// deal with constructor exceptions
				if (itx.getCause() instanceof RuntimeException) {
					// Unchecked exceptions from the constructor propagate unchanged. Checked ones
					// are logged together with their cause.
					throw (RuntimeException)(itx.getCause());
				}
				LogUtil.logError("class " + ClassUtil.getSimpleClassName(result) +
					": failed to create instance with " +
					itx.getCause().getClass().getSimpleName() + ": " +
					itx.getCause().getMessage(), itx.getCause());
			} catch (IOException iox) {
				// deal with wrapper class load exceptions
				LogUtil.logError("failed to wrap class " + ClassUtil.getSimpleClassName(result));
			}

			// forget open closeables that have been closed meanwhile
			if (openCloseables != null) {
				// Closed entries are pruned here, so the set grows only by objects still open.
				Iterator<Closeable> closeables = openCloseables.iterator();
				while (closeables.hasNext()) {
					if (closeables.next().isClosed()) {
						closeables.remove();
					}
				}
			}

			// mark instance as closeable if needed
			if (faceValue instanceof Closeable) {
				if (openCloseables == null) {
					// The insertion-ordered set lets closeCloseables close objects in creation
					// order and never holds the same object twice.
					openCloseables = new LinkedHashSet<Closeable>();
				}
				openCloseables.add((Closeable)faceValue);
			}

			// configure if desired
			if (faceValue instanceof Configurable) {
				Configuration cfg = TRex.getCurrentTestRun().getConfiguration();

				// access configuration section for the target class
				sectionName = (type != null) ? (sectionName+"/"+type) : clazz.getSimpleName();
				try {
					((Configurable)faceValue).configure(cfg.getSection(sectionName), cfg);
				} catch (Exception x) {
					LogUtil.logError("failed to configure class "+ClassUtil.getSimpleClassName(result)+
						" from configuration section ["+sectionName+']', x);
				}
			}

			// finally - cache instance if the class requests it
			if (	result.isAnnotationPresent(Reusable.class) ||
					result.isAnnotationPresent(Immutable.class) )
			{
				// The instance is cached only after configure has run, so later cache hits get the
				// configured object.
				instanceCache.put(cacheKey, faceValue);
			}
		}

		// return what we have - finally
		//noinspection UnnecessaryLocalVariable
		O finalValue = faceValue;
		LogUtil.logInvocationResult(Factory.class, "getInstance", finalValue);
		return finalValue;
	} catch (RuntimeException rx) {
		// The exception is logged and rethrown unchanged. The same applies to Errors below.
		LogUtil.logInvocationCaught(Factory.class, "getInstance", rx);
		throw rx;
	} catch (Error e) {
		LogUtil.logInvocationCaught(Factory.class, "getInstance", e);
		throw e;
	}}}

	/** Creates an instance of the class passed, determining the
	 * class to instantiate by an alias looked up in the configuration.
	 * Within the configuration, a section named
	 * <pre>[&lt;clazz.getSimpleName()&gt;/Aliases]</pre>
	 * is looked up, in which entries such as
	 * <pre>DemoInterface=com.example.DemoImpl2
	 * OtherInterface=com.example.OtherImpl3</pre>
	 * could be found. The value looked up with <b>alias</b> will be used as
	 * the type passed to {@link #getInstance(String, Class, Object...)}.
	 * @param <O> the type of the instance to create
	 * @param alias the alias of the object to create
	 * @param clazz the class of the instance to create
	 * @param initargs the arguments to pass to the class's constructor
	 * @return the newly created or cached instance
	 * @throws RuntimeException if the constructor throws an unchecked exception
	 */
	public static final <O> O getInstanceByAlias(
		String alias, Class<O> clazz, Object... initargs)
	{
		ArrayList<Object> parameters = new ArrayList<Object>();
		parameters.add(alias);
		parameters.add(clazz);
		for (Object initarg : initargs) parameters.add(initarg);
		LogUtil.logInvoke(Factory.class, "getInstanceByAlias", parameters.toArray());
	try{

		ConfigSection aliases = TRex.getCurrentTestRun().getConfiguration().getSection(
			clazz.getSimpleName()+ALIAS_SECTION_POSTFIX);
		// The alias's value becomes the type key for getInstance, which then resolves it via the
		// class-named sections.
		String type = aliases.getValue(alias);
		if (type == null) {
			LogUtil.logError("factory alias '"+alias+
				"' not defined in configuration section ["+
				clazz.getSimpleName()+ALIAS_SECTION_POSTFIX+']');
		}
		O result = Factory.getInstance(type, clazz, initargs);
		LogUtil.logInvocationResult(Factory.class, "getInstanceByAlias", result);
		return result;
	} catch (RuntimeException rx) {
		LogUtil.logInvocationCaught(Factory.class, "getInstanceByAlias", rx);
		throw rx;
	} catch (Error e) {
		LogUtil.logInvocationCaught(Factory.class, "getInstanceByAlias", e);
		throw e;
	}}

	/** Closes all objects created by the factory which are still open. */
	static final synchronized void closeCloseables() {
		// Null means no Closeable was created since the last call.
		if (openCloseables == null) return;
		for (Closeable closeable : openCloseables) {
			// Throwable is caught so that one failing object does not stop the others from being
			// closed.
			try {
				if (!closeable.isClosed()) {
					closeable.close();
				}
			} catch (Throwable t) {
				// closing failed, just leave
			}
		}
		// Resetting to null makes the next created Closeable start a fresh set.
		openCloseables = null;
	}
}
