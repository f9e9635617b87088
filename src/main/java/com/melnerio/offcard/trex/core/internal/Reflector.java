/*
 * Wraps java.lang.reflect lookups and calls so callers need not handle checked exceptions: failed
 * lookups and access failures become IllegalStateException. The getAccessible methods call
 * setAccessible(true), so private members found by the getDeclared lookups can then be used
 * through invoke, getField and setField. The getLogFormat overloads gather LogFormat annotations
 * into an array whose slot 0 is for the return value and slot i+1 for parameter i.
 */
package com.melnerio.offcard.trex.core.internal;

import com.melnerio.offcard.trex.core.logging.LogFormat;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection tools for a "clean" reflection code without the need to
 * declare checked {@link Exception}s, wrapping them into
 * {@link IllegalStateException}s instead.
 */
public final class Reflector {
	private Reflector() {
		throw new UnsupportedOperationException();
	}

	public static final <T> Constructor<T> getAccessibleConstructor(Class<T> clazz, Class<?>... parameterTypes) {
		try {
			Constructor<T> result = clazz.getDeclaredConstructor(parameterTypes);
			result.setAccessible(true);
			return result;
		} catch (NoSuchMethodException nsmx) {
			throw new IllegalStateException(nsmx);
		}
	}

	/**
	 * An unchecked exception thrown by the constructor itself is taken out of
	 * InvocationTargetException and rethrown as is; only a checked cause is wrapped.
	 */
	public static final <T> T invoke(Constructor<T> constructor, Object... args) {
		try {
			return constructor.newInstance(args);
		} catch (InstantiationException ix) {
			throw new IllegalStateException(ix);
		} catch (IllegalAccessException iax) {
			throw new IllegalStateException(iax);
		} catch (InvocationTargetException itx) {
			Throwable cause = itx.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(itx);
		}
	}

	public static final Method getAccessibleMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
		try {
			Method result = clazz.getDeclaredMethod(name, parameterTypes);
			result.setAccessible(true);
			return result;
		} catch (NoSuchMethodException nsmx) {
			throw new IllegalStateException(nsmx);
		}
	}

	/**
	 * As with the constructor form, a RuntimeException or Error from the called method is rethrown
	 * unchanged and a checked one is wrapped; for a static method obj is ignored, which is why
	 * ClassUtil can pass null.
	 */
	public static final Object invoke(Method method, Object obj, Object... args) {
		try {
			return method.invoke(obj, args);
		} catch (IllegalAccessException iax) {
			throw new IllegalStateException(iax);
		} catch (InvocationTargetException itx) {
			Throwable cause = itx.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(itx);
		}
	}

	public static final Field getAccessibleField(Class<?> clazz, String name) {
		try {
			Field result = clazz.getDeclaredField(name);
			result.setAccessible(true);
			return result;
		} catch (NoSuchFieldException nsfx) {
			throw new IllegalStateException(nsfx);
		}
	}

	public static final Object getField(Field field, Object obj) {
		try {
			return field.get(obj);
		} catch (IllegalAccessException iax) {
			throw new IllegalStateException(iax);
		}
	}

	public static final void setField(Field field, Object obj, Object value) {
		try {
			field.set(obj, value);
		} catch (IllegalAccessException iax) {
			throw new IllegalStateException(iax);
		}
	}

	/**
	 * Returns null rather than throwing when no constructor has these parameter types, so callers
	 * must check for null.
	 */
	public static final LogFormat[] getLogFormat(Class<?> clazz, Class<?>... parameterTypes) {
		LogFormat[] result = null;
		try {
			result = getLogFormat(clazz.getDeclaredConstructor(parameterTypes));
		} catch (NoSuchMethodException nsmx) {
			//do nothing
		}
		return result;
	}

	public static final LogFormat[] getLogFormat(Constructor<?> constructor) {
		Annotation[][] annotations = constructor.getParameterAnnotations();
		// Slot 0 stays null here, since a constructor has no return value; a constructor with two
		// parameters gives an array of length 3.
		LogFormat[] result = new LogFormat[annotations.length + 1]; //first is always for return value

		for (int i = 0; i < annotations.length; i++) {
			// If a parameter carries more than one LogFormat, the last one scanned wins;
			// parameters without one keep null.
			for (int j = 0; j < annotations[i].length; j++) {
				if (annotations[i][j] instanceof LogFormat) {
					result[i + 1] = (LogFormat) annotations[i][j];
				}
			}
		}
		return result;
	}

	/**
	 * Gives null when no declared method matches; getDeclaredMethod looks only at clazz itself, so
	 * inherited methods are not found.
	 */
	public static final LogFormat[] getLogFormat(Class<?> clazz, String name, Class<?>... parameterTypes) {
		LogFormat[] result = null;
		try {
			result = getLogFormat(clazz.getDeclaredMethod(name, parameterTypes));
		} catch (NoSuchMethodException nsmx) {
			//do nothing
		}
		return result;
	}

	public static final LogFormat[] getLogFormat(Method method) {
		Annotation[][] annotations = method.getParameterAnnotations();
		LogFormat[] result = new LogFormat[annotations.length + 1]; //first is always for return value
		// The method's own LogFormat, or null if it has none, fills slot 0 for the return value.
		result[0] = method.getAnnotation(LogFormat.class);

		for (int i = 0; i < annotations.length; i++) {
			for (int j = 0; j < annotations[i].length; j++) {
				if (annotations[i][j] instanceof LogFormat) {
					result[i + 1] = (LogFormat) annotations[i][j];
				}
			}
		}
		return result;
	}
}
