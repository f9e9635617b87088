package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.core.internal.InterruptedError;
import com.melnerio.offcard.trex.core.logging.LogUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class, encapsulating all access to IFDSIM components.
 * 
 * This class performs the invocation using a separate worker thread, to insulate the calling
 * thread from possible side effects of IFDSIM component calls.
 */
public class IFDSIMInvoker {

	/**
	 * Default timeout value in milliseconds.
	 */
	public static final int DEFAULT_TIMEOUT = 5 * 60 * 1000;

	/**
	 * Timeout value in milliseconds, initially DEFAULT_TIMEOUT.
	 */
	public static int timeout = DEFAULT_TIMEOUT;

	/**
	 * The Invoker for API invocations.
	 */
	private static final Invoker INVOKER = new Invoker();

	/**
	 * A concurrency flag using atomic primitives.
	 * 
	 * 0: idle, ready to accept invocation requests
	 * 1: busy, single invocation is in progress
	 * >1: further invocations waiting
	 */
	private static AtomicInteger active = new AtomicInteger();

	// prevents instantiation
	private IFDSIMInvoker() {
		// Throwing here also blocks instantiation through reflection.
		throw new UnsupportedOperationException();
	}

	/**
	 * Invokes the given target's method using IFDSIM.
	 * 
	 * @param <O> the return type
	 * @param target  the instance / class whose method shall be invoked
	 * @param returnType  the expected return type
	 * @param method  the method to be invoked
	 * @param args  the arguments for the method call
	 * @return the result returned by the method
	 * @throws AssertionError if the invocation does not match the expectations of IFDSIM (only with assertions enabled)
	 * @throws InterruptedError if IFDSIM does not respond in a timely manner
	 * @throws NullPointerException if only one of target and method is null
	 */
	public static <O>O invoke(Object target, Class<O> returnType, String method, Object... args) {
		// sleep with backoff until the worker thread is available again...
		int timer = timeout;
		int delta = 100;
		// The slot is claimed and tested in one atomic step; a caller that finds it taken undoes
		// its own increment before sleeping, so the counter only counts real claims. When timer is
		// already <= 0 the increment is skipped, which is why the throw below needs no decrement.
		while (timer > 0 && active.getAndIncrement() > 0) {
			active.decrementAndGet();
			try {
				// Backoff sleeps 150, 200, ... 1000 ms, then stays at 1000; the first 18 sleeps
				// add up to about 10.35 s.
				Thread.sleep(delta += (delta >= 1000) ? 0 : 50); // max. wait time is 1sec
			} catch (InterruptedException ex) {
				// An interrupt ends the wait: timer drops below zero and InterruptedError follows.
				timer = 0;
			}
			timer -= delta;
		}
		if (timer <= 0) {
			throw new InterruptedError();
		}

		// a pending invocation means the worker thread hangs
		InvocationData invocation = INVOKER.data;
		if (invocation != null) {
			String msg = "Worker thread for IFDSIM seems to have died after calling: " +
					(invocation.method == null ? "(create)" : invocation.method);
			INVOKER.interrupt(); // interrupt the worker thread
			active.decrementAndGet(); // end IDLE -> INVOKING -> INVOKING(?)
			throw new InvocationException(msg, null);
		}

		// forward the invocation
		synchronized(INVOKER) {
			INVOKER.data = new InvocationData(target, returnType, method, args);
			INVOKER.result = null;
			INVOKER.actualCall = null;
			INVOKER.notify();
		}

		// sleep until the worker thread is done
		timer = timeout;
		delta = 10;
		InvocationResult result;
		// result is volatile and polled rather than waited on. The sleeps grow 20, 30, ... up to
		// 1000 ms, so the first 99 polls span about 50.5 s before polling settles at once per
		// second. timer drops by the planned delta, not the real elapsed time.
		while ((result = INVOKER.result) == null && timer > 0) {
			try {
				delta += (delta >= 1000) ? 0 : 10;
				// timeout - timer is the rough elapsed time; after 10 s the stalled call is logged
				// once, since actualCall is cleared afterwards and set only once per call.
				if ((timeout - timer) >= (10 * 1000) && INVOKER.actualCall != null) {
					LogUtil.logInfo("Waiting for IFDSIM (timeout=" + (timeout/1000) + "s): " + INVOKER.actualCall);
					INVOKER.actualCall = null;
				}
				Thread.sleep(delta);
			} catch (InterruptedException ix) {
				// ignored, the timeout still applies
			}
			timer -= delta;
		}
		// On timeout the worker is interrupted but data stays set, so the next caller reports the
		// hang.
		if (result == null) {
			if (INVOKER.actualCall != null) {
				LogUtil.logInfo("Failed: " + INVOKER.actualCall);
				INVOKER.actualCall = null;
			}
			INVOKER.interrupt(); // interrupt the worker thread
		}
		// The slot is released on both the success and the timeout path before anything is thrown.
		active.decrementAndGet(); // end INVOKING
		if (result == null) {
			throw new InterruptedError();
		}

		// handle the invocation results
		if (result.fatalError != null) {
			// With assertions disabled this falls through; the other fields are then null and the
			// call returns null.
			assert false : "IFDSIM API invocation failed: " + result.fatalError;
		}
		if (result.runtimeException != null) {
			throw result.runtimeException;
		}
		if (result.nonRuntimeException != null) {
			if (result.nonRuntimeException instanceof Error) {
				throw (Error)result.nonRuntimeException;
			}
			// Checked exceptions are wrapped with a message such as "Foo.bar() caused
			// IOException"; a null target means a constructor call.
			final StringBuilder message = new StringBuilder();
			if (target instanceof Class<?>) {
				message.append(((Class<?>)target).getSimpleName()).append('.').append(method);
			} else if (target != null) {
				message.append(target.getClass().getSimpleName()).append('.').append(method);
			} else {
				message.append("new ").append(returnType.getSimpleName());
			}
			message.append("() caused ").append(result.nonRuntimeException.getClass().getSimpleName());
			throw new InvocationException(message.toString(), result.nonRuntimeException);
		}
		// With a null returnType the method's result is dropped and null is returned.
		return returnType != null ? returnType.cast(result.result) : null;
	}

	/**
	 * Creates an instance using IFDSIM. This will invoke an arbitrary constructor of the given API 
	 * type. 
	 * 
	 * @param <O>  the API type
	 * @param returnType  the API type's class
	 * @param args  the constructor arguments
	 * @return the instance created by the constructor
	 * @throws AssertionError if the invocation does not match the expectations of IFDSIM (only with assertions enabled)
	 * @throws InterruptedError if IFDSIM does not respond in a timely manner
	 */
	@SuppressWarnings("cast")
	public static <O>O create(Class<O> returnType, Object... args) {
		int timer = timeout;
		int delta = 100;

		// sleep with backoff until the worker thread is available again...
		while (timer > 0 && active.getAndIncrement() > 0) {
			active.decrementAndGet();
			try {
				Thread.sleep(delta += (delta >= 1000) ? 0 : 50); // max. wait time is 1sec
			} catch (InterruptedException ex) {
				timer = 0;
			}
			timer -= delta;
		}
		if (timer <= 0) {
			throw new InterruptedError();
		}

		// a pending invocation means the worker thread hangs
		InvocationData invocation = INVOKER.data;
		if (invocation != null) {
			String msg = "Worker thread for IFDSIM seems to have died after calling: " +
					(invocation.method == null ? "(create)" : invocation.method);
			INVOKER.interrupt(); // interrupt the worker thread
			active.decrementAndGet(); // end IDLE -> INVOKING -> INVOKING(?)
			throw new InvocationException(msg, null);
		}

		// forward the invocation
		synchronized(INVOKER) {
			INVOKER.data = new InvocationData(null, returnType, null, args);
			INVOKER.result = null;
			INVOKER.actualCall = null;
			INVOKER.notify();
		}

		// sleep until the worker thread is done
		timer = timeout;
		delta = 10;
		InvocationResult result;
		while ((result = INVOKER.result) == null && timer > 0) {
			try {
				delta += (delta >= 1000) ? 0 : 10;
				if ((timeout - timer) >= (10 * 1000) && INVOKER.actualCall != null) {
					LogUtil.logInfo("Waiting for IFDSIM (timeout=" + (timeout/1000) + "s): " + INVOKER.actualCall);
					INVOKER.actualCall = null;
				}
				Thread.sleep(delta);
			} catch (InterruptedException ix) {
				// ignored, the timeout still applies
			}
			timer -= delta;
		}
		if (result == null) {
			if (INVOKER.actualCall != null) {
				LogUtil.logInfo("Failed: " + INVOKER.actualCall);
				INVOKER.actualCall = null;
			}
			INVOKER.interrupt(); // interrupt the worker thread
		}
		active.decrementAndGet(); // end INVOKING
		if (result == null) {
			throw new InterruptedError();
		}

		// handle the invocation results
		if (result.fatalError != null) {
			assert false : "IFDSIM API invocation failed: " + result.fatalError;
		}
		if (result.runtimeException != null) {
			throw result.runtimeException;
		}
		if (result.nonRuntimeException != null) {
			if (result.nonRuntimeException instanceof Error) {
				throw (Error)result.nonRuntimeException;
			} else {
				throw new InvocationException(
						"new " + returnType.getSimpleName() +
						"() caused " + result.nonRuntimeException.getClass().getSimpleName(),
						result.nonRuntimeException
					);
			}
		}
		return returnType.cast(result.result);
	}

	/**
	 * The Invoker performs invocations using a dedicated worker thread, thus insulating
	 * TREX from the IFDSIM library.
	 */
	static class Invoker extends Thread {
		/**
		 * The current invocation data, set by the forwarding thread, and reset by this Invoker
		 * when the invocation has finished.
		 */
		volatile InvocationData data = null;
		/**
		 * The result of the last invocation.
		 */
		volatile InvocationResult result = null;
		/**
		 * For debugging, stores the name and arguments of the actual invocation call,
		 * and leaves it set if the invocation stalls.
		 */
		volatile String actualCall = null;
		/**
		 * Cached lookup tables for IFDSIM implementation classes, per class and method name.
		 */
		private Map<Class<?>, Map<String,List<Method>>> staticMethods = new HashMap<>();
		private Map<Class<?>, Map<String,List<Method>>> instanceMethods = new HashMap<>();
		
		Invoker() {
			super();
			// Daemon status keeps this thread from holding the JVM open; it is started once when
			// IFDSIMInvoker is first used.
			setDaemon(true);
			setName("IFDSIM Invoker");
			start();
		}

		/**
		 * The whole loop holds the Invoker monitor and gives it up only inside wait(), so a
		 * caller's synchronized block can only run while this thread is waiting, never during a
		 * call.
		 */
		@Override
		public synchronized void run() {
			for (;;) {
				try {
					for (;;) {
						// The one-second timeout makes the loop look at data again even if the
						// caller's notify came before this wait.
						wait(1*1000);
						if (data != null) {
							result = invoke();
							// Clearing data marks this thread idle; callers treat a non-null data
							// after claiming the slot as a hung worker.
							data = null;
							notify();
						}
					}
				} catch (InterruptedException ix) {
					// keep serving invocations after an interrupt
				}
			}
		}

		/**
		 * Performs the actual call using reflection and returns the result of it.
		 */
		private InvocationResult invoke() {
			InvocationResult result;
			try {
				// A null target selects construction, a Class target a static call, anything else
				// an instance call on that object.
				if (data.target == null) { // create
					result = createInstance();
				} else if (data.target instanceof Class) { // static invoke
					result = invokeStatic();
				} else { // instance invoke
					result = invokeInstance();
				}
			} catch (RuntimeException rx) {
				result = new InvocationResult(null, rx, null, null);
			} catch (Throwable t) {
				result = new InvocationResult(null, null, t, null);
			}
			return result;
		}

		private InvocationResult createInstance() {
			if (data.returnType == null) {
				return new InvocationResult(null, null, null, "cannot create instance of a <null> class");
			}
			List<Constructor<?>> constructors = new ArrayList<Constructor<?>>(Arrays.asList(data.returnType.getConstructors()));
			if (constructors.size() == 0) {
				return new InvocationResult(null, null, null,
						"class " + data.returnType.getSimpleName() + " has no public constructor");
			}
			// analyse the constructors for parameter length
			if (constructors.size() > 1) {
				Iterator<Constructor<?>> iterator = constructors.iterator();
				Constructor<?> constructor;
				while (iterator.hasNext() && (constructor = iterator.next()) != null) {
					// An arity mismatch alone removes a candidate; argument types are checked in
					// the next step.
					if (data.args == null ? constructor.getParameterTypes().length > 0 :
							constructor.getParameterTypes().length != data.args.length) {
						iterator.remove();
					}
				}
				if (constructors.size() == 0) {
					return new InvocationResult(null, null, null,
							"class " + data.returnType.getSimpleName() +
							" has no constructor with " + (data.args == null ? 0 : data.args.length) + " parameters");
				}
			}
			// analyse the constructors' parameters matching the provided arguments
			if (constructors.size() > 1) {
				Iterator<Constructor<?>> iterator = constructors.iterator();
				while (iterator.hasNext()) {
					Class<?>[] paraTypes = iterator.next().getParameterTypes();
					boolean assignable = true;
					for (int i = 0; i < paraTypes.length; ++i)  {
						// All parameters are checked, so one mismatch is enough to drop the
						// candidate.
						assignable &= isAssignable(paraTypes[i], data.args[i]);
					}
					if (!assignable) {
						iterator.remove();
					}
				}
				if (constructors.size() == 0) {
					StringBuilder error = new StringBuilder("class ")
						.append(data.returnType.getSimpleName())
						.append(" has no constructor ")
						.append(data.returnType.getSimpleName())
						.append('(');
					if (data.args != null) {
						if (data.args.length > 0) {
							error.append(data.args[0] == null ? "<null>" : data.args[0].getClass().getSimpleName());
						}
						for (int i = 1; i < data.args.length; ++i) {
							error.append(',').append(data.args[i] == null ? "<null>" : data.args[i].getClass().getSimpleName());
						}
					}
					return new InvocationResult(null, null, null, error.append(')').toString());
				}
			}
			// if multiple selectable constructors are left, throw an error
			if (constructors.size() > 1) {
				// TODO implement some ranking algorithm to choose the "best" of several overloadings
				StringBuilder error = new StringBuilder("ambiguous invocation for constructor ")
						.append(data.returnType.getSimpleName()).append('(');
				Iterator<Constructor<?>> iterator = constructors.iterator();
				// Every constructor left here has data.args.length parameters, and two
				// constructors cannot both have none, so args has at least one element.
				error.append(data.args[0] == null ? "<null>" : data.args[0].getClass().getSimpleName());
				for (int i = 1; i < data.args.length; ++i) {
					error.append(',').append(data.args[i] == null ? "<null>" : data.args[i].getClass().getSimpleName());
				}
				error.append("): ").append(iterator.next());
				while (iterator.hasNext()) {
					error.append(", ").append(iterator.next());
				}
				return new InvocationResult(null, null, null, error.toString());
			}
			// use the only remaining constructor to create the new instance
			Constructor<?> constructor = constructors.get(0);
			try {
				return new InvocationResult(
						constructor.newInstance(data.args),
						null, null, null
					);
			} catch (IllegalAccessException iax) {
				return new InvocationResult(null, null, null,
						"failed to access constructor " + constructor.getName() + "()");
			} catch (IllegalArgumentException iax) {
				return new InvocationResult(null, null, null,
						"failed to invoke constructor " + constructor.getName() + "() due to invocation parameter mismatch");
			} catch (InstantiationException ix) {
				return new InvocationResult(null, null, null,
						"failed to create an instance of abstract class " +
						constructor.getDeclaringClass().getSimpleName());
			} catch (InvocationTargetException itx) {
				// The target's own exception is unwrapped so callers see what the constructor
				// threw, not the reflection wrapper.
				final Throwable cause = itx.getCause();
				if (cause instanceof RuntimeException) {
					return new InvocationResult(null, (RuntimeException)cause, null, null);
				} else {
					return new InvocationResult(null, null, cause, null);
				}
			} catch (ExceptionInInitializerError eiie) {
				return new InvocationResult(null, null, null,
						"failed to initialize class " + constructor.getDeclaringClass().getSimpleName());
			}
		}

		private InvocationResult invokeStatic() {
			return invoke(true);
		}

		private InvocationResult invokeInstance() {
			return invoke(false);
		}

		private InvocationResult invoke(boolean staticMethod) {
			final String type = staticMethod ? "static" : "instance";
			final Class<?> clazz = staticMethod ? (Class<?>)data.target : (Class<?>)data.target.getClass();
			if (clazz == null) {
				return new InvocationResult(null, null, null, "cannot invoke " + type + " method on <null> class");
			}
			// The caches are private and used only from this worker thread, so plain HashMaps are
			// used without locking.
			Map<Class<?>, Map<String,List<Method>>> classMap = staticMethod ? staticMethods : instanceMethods;
			Map<String,List<Method>> allMethods = classMap.get(clazz);
			if (allMethods == null) {
				classMap.put(clazz, allMethods = new HashMap<>());
			}
			if (data.method == null) {
				return new InvocationResult(null, null, null, "cannot invoke " + type + " <null> method on class " + clazz.getSimpleName());
			}
			// Lookups are cached per class and method name, separately for static and instance
			// methods. A name with no matching method returns before caching, so that lookup is
			// repeated on every call.
			List<Method> methods = allMethods.get(data.method);
			if (methods == null) {
				methods = new ArrayList<>();
				for (Method method : clazz.getMethods()) {
					// getMethods() also yields inherited public methods; abstract declarations are
					// dropped so only implementations can be invoked.
					if (data.method.equals(method.getName()) &&
							Modifier.isPublic(method.getModifiers()) &&
							(staticMethod ? Modifier.isStatic(method.getModifiers()) : !Modifier.isStatic(method.getModifiers())) &&
							!Modifier.isAbstract(method.getModifiers())) {
						methods.add(method);
					}
				}
				if (methods.size() == 0) {
					return new InvocationResult(null, null, null,
							"class " + clazz.getSimpleName() + " has no " + type + " method " + data.method + "(...)");
				}
				// caching the matching method set
				allMethods.put(data.method, Arrays.asList(methods.toArray(new Method[methods.size()])));
			} else {
				// must copy the cached list to be able to remove elements by filtering below
				methods = new ArrayList<>(methods);
			}
			// analyse the methods for parameter length
			if (methods.size() > 1) {
				Iterator<Method> iterator = methods.iterator();
				Method method;
				while (iterator.hasNext() && (method = iterator.next()) != null) {
					if (data.args == null ? method.getParameterTypes().length > 0 :
							method.getParameterTypes().length != data.args.length) {
						iterator.remove();
					}
				}
				if (methods.size() == 0) {
					return new InvocationResult(null, null, null,
							"class " + clazz.getSimpleName() + " has no " + type + " method " + data.method +
							"() with " + (data.args == null ? 0 : data.args.length) + " parameters");
				}
			}
			// analyse the methods' parameters matching the provided arguments
			if (methods.size() > 1) {
				Iterator<Method> iterator = methods.iterator();
				while (iterator.hasNext()) {
					Class<?>[] paraTypes = iterator.next().getParameterTypes();
					boolean assignable = true;
					for (int i = 0; i < paraTypes.length; ++i)  {
						assignable &= isAssignable(paraTypes[i], data.args[i]);
					}
					if (!assignable) {
						iterator.remove();
					}
				}
				if (methods.size() == 0) {
					StringBuilder error = new StringBuilder("class ")
						.append(clazz.getSimpleName())
						.append(" has no " + type + " method ")
						.append(data.method)
						.append('(');
					if (data.args != null) {
						if (data.args.length > 0) {
							error.append(data.args[0] == null ? "<null>" : data.args[0].getClass().getSimpleName());
						}
						for (int i = 1; i < data.args.length; ++i) {
							error.append(',').append(data.args[i] == null ? "<null>" : data.args[i].getClass().getSimpleName());
						}
					}
					return new InvocationResult(null, null, null, error.append(')').toString());
				}
			}
			// filter methods by return type
			if (data.returnType != null && methods.size() > 1) {
				Iterator<Method> iterator = methods.iterator();
				while (iterator.hasNext()) {
					// the caller casts the (boxed) result to the expected type
					if (!data.returnType.isAssignableFrom(MethodType.methodType(iterator.next().getReturnType()).wrap().returnType())) {
						iterator.remove();
					}
				}
				if (methods.size() == 0) {
					return new InvocationResult(null, null, null,
							"class " + clazz.getSimpleName() + " has no " + type + " method " +
							data.method + "(...) returning " + data.returnType.getSimpleName());
				}
			}
			// if multiple selectable methods are left, throw an error
			if (methods.size() > 1) {
				// TODO implement some ranking algorithm to choose the "best" of several overloadings
				StringBuilder error = new StringBuilder("ambiguous invocation for ")
						.append(clazz.getSimpleName()).append('.')
						.append(data.method).append('(');
				Iterator<Method> iterator = methods.iterator();
				error.append(data.args[0] == null ? "<null>" : data.args[0].getClass().getSimpleName());
				for (int i = 1; i < data.args.length; ++i) {
					error.append(',').append(data.args[i] == null ? "<null>" : data.args[i].getClass().getSimpleName());
				}
				error.append("): ").append(iterator.next());
				while (iterator.hasNext()) {
					error.append(", ").append(iterator.next());
				}
				return new InvocationResult(null, null, null, error.toString());
			}
			// use the only remaining method to perform the invocation
			Method method = methods.get(0);
			// The call is recorded before invoking so a waiting caller can log what hangs.
			// Example: "open: 5/null/" for a static call, or "open:<target> 5/null/" for an
			// instance call.
			StringBuilder call = new StringBuilder(100);
			call.append(method.getName());
			call.append(staticMethod ? ": " : ":" + data.target.toString() + " ");
			if (data.args != null) {
				for (Object arg : data.args) {
					call.append(String.valueOf(arg) + "/");
				}
			}
			actualCall = call.toString();

			InvocationResult out = null;
			try {
				out = new InvocationResult(
						method.invoke(staticMethod ? null : data.target, data.args),
						null, null, null
					);
				// Only a successful call clears call; every failure path below gets logged by the
				// finally block.
				call = null; // reset for finally block to NOT log in case of success
			} catch (IllegalAccessException iax) {
				out = new InvocationResult(null, null, null,
						"failed to access " + method.getDeclaringClass().getSimpleName() +
						'.' + method.getName() + "()");
			} catch (IllegalArgumentException iax) {
				out = new InvocationResult(null, null, null,
						"failed to invoke " + method.getDeclaringClass().getSimpleName() +
						'.' + method.getName() + "() due to invocation parameter mismatch");
			} catch (InvocationTargetException itx) {
				final Throwable cause = itx.getCause();
				if (cause instanceof RuntimeException) {
					out = new InvocationResult(null, (RuntimeException)cause, null, null);
				} else {
					out = new InvocationResult(null, null, cause, null);
				}
			} catch (NullPointerException npx) {
				// static/instance ambiguity...
				out = new InvocationResult(null, null, null,
						"failed to invoke instance method " +
						method.getDeclaringClass().getSimpleName() + '.' + method.getName() +
						"() as (static) class method"
					);
			} catch (ExceptionInInitializerError eiie) {
				out = new InvocationResult(null, null, null,
						"failed to initialize class " + method.getDeclaringClass().getSimpleName());
			} catch (Error e) {
				out = new InvocationResult(null, null, null, "fatal error " + e);
			} finally {
				if (call != null) {
					LogUtil.logInfo("IFDSIM invocation: " + call);
				}
			}
			return out;
		}

		/**
		 * Maps a primitive parameter type to the wrapper classes of arguments it takes, following
		 * Java's widening primitive conversions, because reflective invocation unboxes and widens.
		 * Example: Integer to long is true, Long to int is false.
		 */
		private static final Map<Class<?>, Map<Class<?>, Boolean>> ASSIGNABLE_MAP;
		static {
			Map<Class<?>, Map<Class<?>, Boolean>> assignableMap = new HashMap<>();

			Map<Class<?>, Boolean> byteMap = new HashMap<>();
			Map<Class<?>, Boolean> shortMap = new HashMap<>();
			Map<Class<?>, Boolean> intMap = new HashMap<>();
			Map<Class<?>, Boolean> longMap = new HashMap<>();
			Map<Class<?>, Boolean> floatMap = new HashMap<>();
			Map<Class<?>, Boolean> doubleMap = new HashMap<>();
			Map<Class<?>, Boolean> charMap = new HashMap<>();

			byteMap.put(Byte.class, true);
			byteMap.put(Short.class, false);
			byteMap.put(Integer.class, false);
			byteMap.put(Long.class, false);
			byteMap.put(Float.class, false);
			byteMap.put(Double.class, false);
			byteMap.put(Character.class, false);
			assignableMap.put(byte.class, Collections.unmodifiableMap(byteMap));

			shortMap.put(Byte.class, true);
			shortMap.put(Short.class, true);
			shortMap.put(Integer.class, false);
			shortMap.put(Long.class, false);
			shortMap.put(Float.class, false);
			shortMap.put(Double.class, false);
			shortMap.put(Character.class, false);
			assignableMap.put(short.class, Collections.unmodifiableMap(shortMap));

			intMap.put(Byte.class, true);
			intMap.put(Short.class, true);
			intMap.put(Integer.class, true);
			intMap.put(Long.class, false);
			intMap.put(Float.class, false);
			intMap.put(Double.class, false);
			// Widening from char applies to int, long, float and double, but not to byte or short.
			intMap.put(Character.class, true); // char a = 'x'; int b = a;
			assignableMap.put(int.class, Collections.unmodifiableMap(intMap));

			longMap.put(Byte.class, true);
			longMap.put(Short.class, true);
			longMap.put(Integer.class, true);
			longMap.put(Long.class, true);
			longMap.put(Float.class, false);
			longMap.put(Double.class, false);
			longMap.put(Character.class, true); // char a = 'x'; long b = a;
			assignableMap.put(long.class, Collections.unmodifiableMap(longMap));

			floatMap.put(Byte.class, true);
			floatMap.put(Short.class, true);
			floatMap.put(Integer.class, true);
			floatMap.put(Long.class, true); 
			floatMap.put(Float.class, true);
			floatMap.put(Double.class, false);
			floatMap.put(Character.class, true); // char a = 'x'; float b = a;
			assignableMap.put(float.class, Collections.unmodifiableMap(floatMap));

			doubleMap.put(Byte.class, true);
			doubleMap.put(Short.class, true);
			doubleMap.put(Integer.class, true);
			doubleMap.put(Long.class, true);
			doubleMap.put(Float.class, true);
			doubleMap.put(Double.class, true);
			doubleMap.put(Character.class, true);
			assignableMap.put(double.class, Collections.unmodifiableMap(doubleMap));

			charMap.put(Byte.class, false);
			charMap.put(Short.class, false);
			charMap.put(Integer.class, false);
			charMap.put(Long.class, false);
			charMap.put(Float.class, false);
			charMap.put(Double.class, false);
			charMap.put(Character.class, true);
			assignableMap.put(char.class, Collections.unmodifiableMap(charMap));
			assignableMap.put(boolean.class, Collections.singletonMap(Boolean.class, true));

			ASSIGNABLE_MAP = Collections.unmodifiableMap(assignableMap);
		}
		/**
		 * A null argument matches any reference parameter but never a primitive one. Pairs missing
		 * from the table fall back to isAssignableFrom.
		 */
		private static boolean isAssignable(Class<?> paraType, Object arg) {
			if (arg == null) {
				// TODO add special overloading handling, e.g. assuming the most general type?
				return !paraType.isPrimitive();
			} else {
				Map<Class<?>, Boolean> typeMap;
				Boolean result;
				return (typeMap = ASSIGNABLE_MAP.get(paraType)) != null &&
						(result = typeMap.get(arg.getClass())) != null ?
								result : paraType.isAssignableFrom(arg.getClass());
			}
		}
	}

	/**
	 * Encapsulates all information of an API invocation into a single transferable object.
	 */
	static class InvocationData {
		final Object target;
		final Class<?> returnType;
		final String method;
		final Object[] args;
		@SuppressFBWarnings(value = "ES_COMPARING_PARAMETER_STRING_WITH_EQ", justification = "string reference comparison only used for null/null check")
		InvocationData(Object target, Class<?> returnType, String method, Object... args) {
			// Reference comparison lets through only the case where both are null, which is a
			// constructor call; otherwise getClass() throws NullPointerException if exactly one is
			// null.
			if (target != method) {
				target.getClass(); // just to throw NPE if target or method is null, but not both
				method.getClass();
			}
			this.target = target;
			this.returnType = returnType;
			this.method = method;
			this.args = args;
		}
	}

	/**
	 * Encapsulates all results of an API invocation into a single transferable object.
	 */
	static class InvocationResult {
		final Object result;
		final RuntimeException runtimeException;
		final Throwable nonRuntimeException;
		final String fatalError;
		InvocationResult(Object result, RuntimeException runtimeException,
				Throwable nonRuntimeException,
				String fatalError) {
			this.result = result;
			this.runtimeException = runtimeException;
			this.nonRuntimeException = nonRuntimeException;
			this.fatalError = fatalError;
		}
	}
}
