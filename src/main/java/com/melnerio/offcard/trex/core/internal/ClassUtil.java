package com.melnerio.offcard.trex.core.internal;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.xtrex.util.tupel.Pair;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains utility methods for classes and reflection.
 */
public final class ClassUtil {
	public static final String UNKNOWN_CLASS_NAME = "<Unknown>";
	public static final String UNKNOWN_METHOD_NAME = "<unknown>";
	/**
	 * Read reflectively from LogWrapper. A class whose simple name starts with this prefix counts
	 * as a wrapper and stands for its superclass.
	 */
	private static final String WRAPPER_PREFIX =
	                               (String) Reflector.getField(Reflector.getAccessibleField(LogWrapper.class, "WRAPPER_PREFIX"), null);
	/**
	 * Both methods are resolved during class initialization. If either is absent, initialization
	 * fails with IllegalStateException.
	 */
	private static final Method CONFIG_SECTION_GET_CLASS_LOADER =
	        Reflector.getAccessibleMethod(ConfigSection.class, "getClassLoader");
	private static final Method CONFIG_SECTION_GET_CLASS_PATH =
	        Reflector.getAccessibleMethod(ConfigSection.class, "getClassPath", ClassLoader.class);

	//caches the immutability of already analyzed classes
	private static final Map<Class<?>, Boolean> IMMUTABLE_CLASSES = new HashMap<Class<?>, Boolean>();

	static {
		// Seeded so String counts as immutable without the field rule judging its private fields.
		// It is re-seeded whenever the cache is cleared.
		IMMUTABLE_CLASSES.put(String.class, true);
	}

	private ClassUtil() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Searches the call stack of the current thread for the first method of the caller.<br/>
	 * For method calls in special wrapper classes, the corresponding wrapped class will be used.
	 * Every class of the hierarchy tree of the specified <code>clazz</code> is eliminated, i.e. if the
	 * class of the calling method is in the hierarchy tree of <code>clazz</code>, it is ignored.
	 * When the option <i>greedy</i> is enabled, the algorithm returns the originator of the first call
	 * from any of the classes in the hierarchy tree of <code>clazz</code>. Otherwise the algorithm scans up the
	 * stack until it reaches a class that is not in the hierarchy tree of <code>clazz</code> (default).
	 *
	 * <pre>
	 * public class MySuperclass {}                       &lt;--- the first parameter (class) identifies this
	 *
	 * public class MySubclass extends MySuperclass {
	 *
	 *    another();
	 *
	 *    private void another() {
	 *       Caller caller = getCallerClassAndMethod(MySuperclass.class, false);   &lt;--- the second parameter (greedy) ...
	 *       System.out.println("class=" + caller.clazz + ", method=" + caller.methodName);
	 *    }
	 * }
	 * </pre>
	 *
	 * @param clazz
	 *        the class to use as an identifier
	 * @param greedy
	 *        whether to prefer "best guess" to exact matches, see description
	 *        of the algorithm above
	 * @return the found caller's class and method names.
	 */
	public static Caller getCallerClassAndMethod(Class<?> clazz, boolean greedy) {
		String callerName = UNKNOWN_CLASS_NAME;
		String methodName = UNKNOWN_METHOD_NAME;
		List<String> classNames = getUnwrappedClassHierarchyNames(clazz);
		// Frame 0 is this method. Greedy mode walks from the outermost frame inwards; non-greedy
		// mode walks from the innermost frame outwards.
		StackTraceElement[] stackItems = new Throwable().getStackTrace();

		//for every stack item (but the last since its not previous),
		//if the current one is NOT an instance of the specified class and
		//the previous one is, return the current entry (i.e. the caller)!
		try {
			if (greedy) {
				//for the best match, return the next available class
				//that is NOT in the specified's class hierarchy tree
				for (int i = stackItems.length - 1; i >= 0; i--) {
					// Returns the last frame seen before the first hierarchy frame, counted from
					// the outside. If the outermost frame is already in the hierarchy, callerName
					// is still UNKNOWN_CLASS_NAME, which getClass maps to Object.class.
					if (classNames.contains(getClassName(stackItems[i].getClassName()))) {
						return new Caller(getClass(callerName), methodName);
					}
					callerName = getClassName(stackItems[i].getClassName());
					methodName = stackItems[i].getMethodName();
				}
			} else {
				//discard everything that is in the specified' class hierarchy
				int idx, stackLen = stackItems.length;
				for (idx = 0; idx < stackLen; idx++) {
					if (classNames.contains(getClassName(stackItems[idx].getClassName()))) {
						break;
					}
				}

				//skip everything that is in the specified' class hierarchy
				for (; idx < stackLen; idx++) {
					// Returns the first frame past the innermost hierarchy run. With clazz
					// MySubclass and frames [ClassUtil.getCallerClassAndMethod,
					// MySubclass.another, MySubclass.run, Main.main], that is Main.main.
					if (!classNames.contains(callerName = getClassName(stackItems[idx].getClassName()))) {
						return new Caller(getClass(callerName), stackItems[idx].getMethodName());
					}
				}
			}
		} catch (ClassNotFoundException cnfx) {
		}

		// Reached when no frame qualifies, or when a frame's class cannot be loaded.
		return new Caller(Object.class, UNKNOWN_METHOD_NAME);
	}

	/**
	 * Searches the call stack of the current thread for the first method of the caller.<br/>
	 * If this method <code>clazz</code> is given, public methods called from within the class
	 * with that name will not be on top of the stack.<br/>
	 * For method calls in special wrapper classes, the corresponding wrapped class will be used.
	 * Every class of the hierarchy tree of the specified <code>clazz</code> is eliminated, i.e. if the
	 * class of the calling method is in the hierarchy tree of <code>clazz</code>, it is ignored.
	 * When the <i>greedy</i> option is enabled, the algorithm will return the originator of the
	 * first call from any of the classes in the hierarchy tree of <code>clazz</code>, even if this
	 * call is from the specified <code>method</code> (i.e. the <code>method</code> is eliminated
	 * there too).<br/>
	 * Otherwise, the algorithm scans up the stack until it reaches a class that is not in the
	 * hierarchy tree of <code>clazz</code> and a method that is not the specified one <code>method</code>.
	 *
	 * @param clazz
	 *        the class to use as an identifier
	 * @param method
	 *        the method to compare only classes on the top matching <code>clazz</code>
	 * @param greedy
	 *        whether to prefer "best guess" to exact matches, see description
	 *        of the algorithm above
	 * @return the found caller's class and method names.
	 */
	public static Caller getCallerClassAndMethod(Class<?> clazz, String method, boolean greedy) {
		String callerName = UNKNOWN_CLASS_NAME;
		String methodName = UNKNOWN_METHOD_NAME;
		List<String> classNames = getUnwrappedClassHierarchyNames(clazz);
		StackTraceElement[] stackItems = new Throwable().getStackTrace();

		//for every stack item (but the last since its not previous),
		//if the current one is NOT an instance of the specified class and
		//the previous one is, return the current entry (i.e. the caller)!
		try {
			if (greedy) {
				//for the best match, return the next available class
				//BUT the specified' method itself
				for (int i = stackItems.length - 1; i >= 0; i--) {
					// method is compared only on hierarchy frames, so it must be non-null once
					// such a frame is reached.
					if (classNames.contains(getClassName(stackItems[i].getClassName()))
					        && method.equals(stackItems[i].getMethodName())) {
						return new Caller(getClass(callerName), methodName);
					}
					callerName = getClassName(stackItems[i].getClassName());
					methodName = stackItems[i].getMethodName();
				}
			} else {
				//discard everything that is in the specified' class hierarchy
				int idx, stackLen = stackItems.length;
				for (idx = 0; idx < stackLen; idx++) {
					if (classNames.contains(getClassName(stackItems[idx].getClassName()))) {
						break;
					}
				}

				//skip everything in the specified' class hierarchy up to the specified' method
				for (; idx < stackLen; idx++) {
					// Stops at the first frame named method, or at the first frame that leaves the
					// hierarchy.
					if (!classNames.contains(getClassName(stackItems[idx].getClassName()))
					        || method.equals(stackItems[idx].getMethodName())) {
						break;
					}
				}

				//skip everything that is in the specified' class hierarchy and the specified' method
				for (; idx < stackLen; idx++) {
					// Returns the first frame that is outside the hierarchy or has another method
					// name, so nested calls of method are passed over.
					if (!classNames.contains(callerName = getClassName(stackItems[idx].getClassName()))
					        || !method.equals(stackItems[idx].getMethodName())) {
						return new Caller(getClass(callerName), stackItems[idx].getMethodName());
					}
				}
			}
		} catch (ClassNotFoundException cnfx) {
		}

		return new Caller(Object.class, UNKNOWN_METHOD_NAME);
	}

	private static List<String> getUnwrappedClassHierarchyNames(Class<?> clazz) {
		List<String> names = new ArrayList<String>();
		// Holds clazz and all its superclasses except wrappers. java.lang.Object is always
		// included for a non-null clazz; null gives an empty list.
		for (; clazz != null; clazz = clazz.getSuperclass()) {
			if (!clazz.getSimpleName().startsWith(WRAPPER_PREFIX)) {
				names.add(clazz.getName());
			}
		}
		return names;
	}

	private static String getClassName(String className) {
		// Removes every occurrence of the prefix, not only a leading one, so a wrapper frame's
		// name matches the name built without it.
		return className.replace(WRAPPER_PREFIX, "");
	}

	/**
	 * Returns the name of a class, unless it is primitive type wrapper,
	 * in which case the name of the corresponding primitive type is returned.
	 * This behaviour is only for primitive type wrappers of the {@code java.lang} package.
	 * If the specified class is a type wrapper of a class proxy, the returned name is that of the
	 * proxied class.
	 *
	 * @return the name of the class
	 * @see Class#getName()
	 */
	public static String getClassName(Class<?> clazz) {
		// clazz must be non-null.
		while (clazz.getSimpleName().startsWith(WRAPPER_PREFIX)) {
			clazz = clazz.getSuperclass();
		}

		Package pkg;
		// Only a public static final Class field named TYPE qualifies. Integer.class gives "int"
		// and Void.class gives "void"; other java.lang classes such as String fall through on
		// NoSuchFieldException.
		if ((pkg = clazz.getPackage()) != null && "java.lang".equals(pkg.getName())) {
			//according to the Java Language Specifications - the primitive "type wrappers" are :
			//Boolean, Byte, Short, Character, Integer, Long, Float, Double and Void
			//check if the class is indeed a type wrapper by looking for a static 'TYPE' field
			//of type 'Class' access modifiers are as follows : public static final
			try {
				Field type = clazz.getField("TYPE");
				int mod = type.getModifiers();
				if (type.getType() == Class.class && Modifier.isPublic(mod) &&
				        Modifier.isStatic(mod) && Modifier.isFinal(mod)) {
					return ((Class<?>) type.get(null)).getName();
				}
			} catch (NoSuchFieldException nsfx) {
			} catch (IllegalAccessException iax) {
			}
		}
		return clazz.getName();
	}

	/**
	 * Returns the simple name of a class, unless it is primitive type wrapper,
	 * in which case the name of the corresponding primitive type is returned.
	 * This behaviour is only for primitive type wrappers of the {@code java.lang} package.
	 * If the specified class is a type wrapper of a class proxy, the returned name is that of the
	 * proxied class.<br/>
	 * If the specified class is a member class, the name is prefixed with the simple name of its
	 * enclosing class.
	 *
	 * @return the simple name of the class
	 * @see Class#getSimpleName()
	 */
	public static String getSimpleClassName(Class<?> clazz) {
		String name;
		// name is taken in the loop condition, so it ends up holding the unwrapped class's simple
		// name.
		while ((name = clazz.getSimpleName()).startsWith(WRAPPER_PREFIX)) {
			clazz = clazz.getSuperclass();
		}

		Package pkg;
		if ((pkg = clazz.getPackage()) != null && "java.lang".equals(pkg.getName())) {
			//according to the Java Language Specifications - the primitive "type wrappers" are :
			//Boolean, Byte, Short, Character, Integer, Long, Float, Double and Void
			//check if the class is indeed a type wrapper by looking for a static 'TYPE' field
			//of type 'Class' access modifiers are as follows : public static final
			try {
				Field type = clazz.getField("TYPE");
				int mod = type.getModifiers();
				if (type.getType() == Class.class && Modifier.isPublic(mod) &&
				        Modifier.isStatic(mod) && Modifier.isFinal(mod)) {
					return ((Class<?>) type.get(null)).getName();
				}
			} catch (NoSuchFieldException nsfx) {
			} catch (IllegalAccessException iax) {
			}
		}
		// Member classes are prefixed recursively, so Map.Entry gives "Map.Entry". Local and
		// anonymous classes are not member classes and keep their own simple name.
		return clazz.isMemberClass() ? getSimpleClassName(clazz.getEnclosingClass()) + '.' + name : name;
	}

	/**
	 * Strips the type wrapper off the specified {@link Class} and returns the bare class without
	 * the wrapper. If {@code null} is specified, it is simply returned.
	 *
	 * @param clazz
	 *        the class to unwrap
	 * @return the delivered class unwrapped or {@code null}
	 */
	public static Class<?> getUnwrappedClass(Class<?> clazz) {
		// null is passed through unchanged.
		Class<?> result = clazz;
		if (clazz != null) {
			while (result.getSimpleName().startsWith(WRAPPER_PREFIX)) {
				result = result.getSuperclass();
			}
		}
		return result;
	}

	//keeps the most recently used classes, the eldest entries are evicted beyond 64 entries
	private static final Map<String, Class<?>> classCache = new LinkedHashMap<String, Class<?>>() {
		static final long serialVersionUID = 1496678500027689089L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Class<?>> eldest) {
			// Called after each put. It keeps at most 64 entries by dropping the first in
			// insertion order; the re-insert in get makes that entry the least recently used one.
			return size() > 64;
		}

		@Override
		public Class<?> get(Object key) {
			Class<?> result = super.get(key);
			if (result != null) {
				//move the entry to the end, i.e. mark it as most recently used
				put((String) key, remove(key));
			}
			return result;
		}
	};

	/**
	 * Tries ClassUtil's own loader first, then a MemoryClassLoader over the current test's origin
	 * loader. Any failure of the fallback, including a runtime exception when no test is current,
	 * rethrows the first ClassNotFoundException. Failed names are never cached.
	 */
	public static Class<?> getClass(String clazz) throws ClassNotFoundException {
		Class<?> result;
		synchronized (classCache) {
			result = classCache.get(clazz);
		}
		if (result == null) {
			// Mapped to Object.class and left out of the cache.
			if (UNKNOWN_CLASS_NAME.equals(clazz)) {
				result = Object.class;
			} else {
				try {
					result = Class.forName(clazz);
				} catch (ClassNotFoundException cnfx) {
					try {
						ClassLoader originLoader = (ClassLoader) Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER,
						                                                          TRex.getCurrentTestRun().getContext().getCurrentTest().getOrigin());
						result = Class.forName(clazz, true, getClassLoader(originLoader));
					} catch (ClassNotFoundException cnfx_inner) {
						throw cnfx;
					} catch (RuntimeException rx) {
						throw cnfx;
					}
				}
				synchronized (classCache) {
					classCache.put(clazz, result);
				}
			}
		}
		return result;
	}

	private static final ReferenceQueue<MemoryClassLoader> loaderQueue;
	private static final Map<ClassLoader, SoftReference<MemoryClassLoader>> loaderCache;

	public static final class MemoryClassLoader extends ClassLoader {
		private final Map<String, Pair<Integer, Class<?>>> existingClasses = new HashMap<String, Pair<Integer, Class<?>>>();

		MemoryClassLoader(ClassLoader parent) {
			super(parent != null ? parent : ClassLoader.getSystemClassLoader());
		}

		/**
		 * The class bytes are code[offset..end]. A repeated name returns the earlier Class if its
		 * bytes give the same Arrays.hashCode, and throws IncompatibleClassChangeError otherwise.
		 */
		public synchronized Class<?> loadClass(String name, byte[] code, int offset) {
			Pair<Integer, Class<?>> existing = existingClasses.get(name);
			int hash = Arrays.hashCode(Arrays.copyOfRange(code, offset, code.length));
			Class<?> result;
			if (existing != null) {
				// element1 is unboxed here, so values are compared.
				if (existing.element1 != hash) {
					throw new IncompatibleClassChangeError("attempted duplicate class definition with different implementation for name : \"" + name + '"');
				}
				result = existing.element2;
			} else {
				int off;
				String pkgName;
				// Defines the package once, unless this loader or a parent already knows it, so
				// loaded classes get a non-null Package. Names without a dot get no package.
				if ((off = name.lastIndexOf('.')) >= 0
				        && getPackage(pkgName = name.substring(0, off)) == null) {
					definePackage(pkgName, null, null, null, null, null, null, null);
				}
				result = defineClass(name, code, offset, code.length - offset);
				existingClasses.put(name, new Pair<Integer, Class<?>>(hash, result));
			}
			return result;
		}
	}

	static {
		loaderCache = Collections.synchronizedMap(new HashMap<ClassLoader, SoftReference<MemoryClassLoader>>());
		loaderQueue = new ReferenceQueue<MemoryClassLoader>();
	}

	public static MemoryClassLoader getClassLoader(final ClassLoader loader) {
		Reference<? extends MemoryClassLoader> unusuable;
		synchronized (loaderCache) {
			// Drops entries whose loaders the GC has cleared. values().remove removes the mapping
			// holding that exact reference.
			while ((unusuable = loaderQueue.poll()) != null) {
				loaderCache.values().remove(unusuable);
			}

			SoftReference<MemoryClassLoader> ref;
			MemoryClassLoader result;
			// A new loader is made when none is cached for this parent or its soft reference was
			// cleared. A null parent becomes the system class loader.
			if ((ref = loaderCache.get(loader)) == null ||
			        (result = ref.get()) == null) {

				//create the class loader with the privileges of this class
				result = AccessController.doPrivileged(new PrivilegedAction<MemoryClassLoader>() {
					@Override
					public MemoryClassLoader run() {
						return new MemoryClassLoader(loader);
					}
				});
				loaderCache.put(loader, new SoftReference<MemoryClassLoader>(result, loaderQueue));
			}
			return result;
		}
	}

	/**
	 * Joins java.class.path and ConfigSection's class path for clazz's loader with
	 * File.pathSeparator. "a.jar" and "b.jar" give "a.jar:b.jar" on Linux; an empty second part
	 * leaves "a.jar" once the trailing separator is cut. The ConfigSection method is invoked with a
	 * null target, so it must be static.
	 */
	public static String getClassPath(Class<?> clazz) {
		String classpath;
		if ((classpath = System.getProperty("java.class.path")) != null && classpath.length() > 0) {
			classpath += File.pathSeparator;
		} else {
			classpath = "";
		}

		if (clazz != null) {
			classpath += Reflector.invoke(CONFIG_SECTION_GET_CLASS_PATH, null, clazz.getClassLoader());
		}

		if (classpath.endsWith(File.pathSeparator)) {
			classpath = classpath.substring(0, classpath.length() - 1);
		}
		return classpath;
	}

	public static final class Caller {
		public final Class<?> clazz;
		public final String methodName;

		public Caller(Class<?> clazz, String method) {
			this.clazz = clazz;
			this.methodName = method;
		}
	}

	/**
	 * Deep copy made by serializing into memory and reading back. Everything reachable from object
	 * must be serializable; otherwise the IOException surfaces wrapped in IllegalStateException.
	 */
	@SuppressWarnings("unchecked")
	@SuppressFBWarnings(value = "DE_MIGHT_IGNORE", justification = "do not bother users with exceptions when closing streams")
	public static <T extends Serializable> T clone(T object) {
		ObjectOutputStream oos = null;
		ObjectInputStream ois = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
			oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			oos.flush();
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			ois = new ObjectInputStream(bais);
			return (T) ois.readObject();
		} catch (IOException iox) {
			throw new IllegalStateException(iox);
		} catch (ClassNotFoundException cnfx) {
			throw new IllegalStateException(cnfx);
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}
			} catch (IOException iox) {
				//this should not appear onto the user,
				//it is not relevant for him as well as he
				//can do nothing about that since the object
				//was already copied if this occurs here
			}
			try {
				if (ois != null) {
					ois.close();
				}
			} catch (IOException iox) {
				//this should not appear onto the user,
				//it is not relevant for him as well as he
				//can do nothing about that since the object
				//was already copied if this occurs here
			}
		}
	}

	public static boolean isImmutable(Class<?> clazz) {
		boolean result;
		if (clazz == null) {
			//consider it immutable to "include" objects of the super-class of Object
			result = true;
		} else {
			// The lock is reentrant, so the recursive calls for superclass and field types run
			// while it is held.
			synchronized (IMMUTABLE_CLASSES) {
				//look up the result of a former analysis of this class
				Boolean immutable = IMMUTABLE_CLASSES.get(clazz);
				if (immutable != null) {
					result = immutable;
				} else if ((result = clazz.isAnnotationPresent(Immutable.class))) {
					//consider the class to be immutable
				} else {
					//assume immutability while analyzing, so cyclic field types end the recursion
					Map<Class<?>, Boolean> known = new HashMap<Class<?>, Boolean>(IMMUTABLE_CLASSES);
					IMMUTABLE_CLASSES.put(clazz, true);
					//the immutability of this analyzed class depends on its super class
					result = isImmutable(clazz.getSuperclass());
					//recursively check every inspected field for immutability (also private ones)
					for (Field field : clazz.getDeclaredFields()) {
						field.setAccessible(true);

						//a field is considered immutable :
						//	- if it is declared as static (it cannot be overwritten anyways) or :
						//	- if it is declared as final and :
						//		- the type of the field is primitive or
						//		- the type of the field is not an array, is final and at the same time
						//			immutable (recursion again)
						result &= Modifier.isStatic(field.getModifiers()) ||
						          (Modifier.isFinal(field.getModifiers()) &&
						           (field.getType().isPrimitive() ||
						            !field.getType().isArray() && Modifier.isFinal(field.getType().getModifiers()) && isImmutable(field.getType())));
					}
					//results found meanwhile may rest on that assumption: drop them if it failed
					if (!result) {
						IMMUTABLE_CLASSES.keySet().retainAll(known.keySet());
					}
				}

				// The cache is bounded by clearing it wholesale once it exceeds 64 entries. String
				// is re-seeded so its result stays true.
				if (IMMUTABLE_CLASSES.size() > 64) {
					IMMUTABLE_CLASSES.clear();
					IMMUTABLE_CLASSES.put(String.class, true);
				}
				IMMUTABLE_CLASSES.put(clazz, result);
			}
		}
		return result;
	}
}
