package com.melnerio.offcard.trex.core.logging;

import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * performs unified logging.
 */
public final class LogUtil {

    private static final Set<String> FILTER_FULLY;
    private static final Set<String> FILTER_PARTIALLY;

    /**
     * The modes control filterStackTrace. FULL_STACK_TRACE leaves traces untouched and
     * NO_STACK_TRACE empties them. The REMOVE_ modes drop wrapper frames, internal frames, or
     * both.
     */
    enum StackTraceFilterMode {
        FULL_STACK_TRACE,
        REMOVE_WRAPPERS_ONLY,
        REMOVE_INTERNALS_ONLY,
        REMOVE_WRAPPERS_AND_INTERNALS,
        NO_STACK_TRACE,
    }

    /**
     * This is a per-class-name cache of resolved forms, filled by getConfigurable. Nothing here
     * clears it.
     */
    private static final Map<String, Form> CONFIGURED_FORMS = new HashMap<String, Form>();

    static {

        final Set<String> fully = new HashSet<String>();
        final Set<String> partly = new HashSet<String>();

        /*
         * internal TRex classes whose stack frames are always hidden.
         */
        fully.add("com.melnerio.offcard.trex.core.BufferingHandler");
        // Names ending in '$' are compared against the outer-name prefix in filterStackTrace, so
        // they hide every nested and anonymous class of that type. Names without '$' hide only
        // that exact class.
        fully.add("com.melnerio.offcard.trex.core.TestCaseAnchor$");
        fully.add(TestElementAnchor.class.getName() + "$");
        fully.add(TRex.class.getName() + "$");
        fully.add("com.melnerio.offcard.trex.core.TestScenarioAnchor$");
        fully.add("com.melnerio.offcard.trex.core.TestContainerAnchor$");

        // LogUtil and its nested classes never show up in filtered traces.
        fully.add(LogUtil.class.getName());
        fully.add(LogUtil.class.getName() + "$");
        fully.add(LogWrapper.class.getName());

        // Frames of these top-level classes are kept only for public or protected methods, while
        // their nested classes are hidden entirely through FILTER_FULLY.
        partly.add("com.melnerio.offcard.trex.core.TestScenarioAnchor");
        partly.add("com.melnerio.offcard.trex.core.TestContainerAnchor");
        partly.add("com.melnerio.offcard.trex.core.TestCaseAnchor");
        partly.add(TestElementAnchor.class.getName());
        partly.add(TRex.class.getName());

        // Both sets are read-only after class initialisation.
        FILTER_FULLY = Collections.unmodifiableSet(fully);
        FILTER_PARTIALLY = Collections.unmodifiableSet(partly);
    }

    /**
     * This is resolved once at class initialisation and used by updateState to reach the test's
     * state.
     */
    private static final Method TEST_ELEMENT_ANCHOR_UPDATE_STATE = Reflector
            .getAccessibleMethod(TestElementAnchor.class, "updateState", TestState.class);
    private static final String METHOD_LOG_ERROR = "logError";

    /**
     * This is the mode used until setConfiguration is called.
     */
    private static StackTraceFilterMode stackTraceFilterMode = StackTraceFilterMode.REMOVE_WRAPPERS_AND_INTERNALS;

    /**
     * This is set through setContext. Null means there is no current test, and states then go to
     * the run's startup state.
     */
    private static TestContext context = null;

    // all static
    private LogUtil() {
        // The constructor throws so that not even reflection can create an instance.
        throw new UnsupportedOperationException();
    }

    static void setConfiguration(final Configuration cfg) {
        // The mode is read from the "Logging" section under the key "StackTraceFilterMode". A null
        // configuration, or a missing key, selects REMOVE_WRAPPERS_AND_INTERNALS.
        stackTraceFilterMode = (cfg != null)
                ? cfg.getSection("Logging").getValue(StackTraceFilterMode.class.getSimpleName(),
                        StackTraceFilterMode.REMOVE_WRAPPERS_AND_INTERNALS)
                : StackTraceFilterMode.REMOVE_WRAPPERS_AND_INTERNALS;
    }

    static Form getConfigurable(String className) {
        // The form is read from the "Logging/Form" section on first use for a class name and then
        // cached. Later configuration changes do not affect names already cached. A cache miss
        // needs a current test run. A configured text that is not a Form constant makes
        // Form.valueOf throw IllegalArgumentException.
        Form form = CONFIGURED_FORMS.get(className);
        if (form == null) {
            String configForm = TRex.getCurrentTestRun().getConfiguration().getSection("Logging/Form")
                    .getValue(className, Form.DEFAULT.toString());
            form = Form.valueOf(configForm);
            CONFIGURED_FORMS.put(className, form);
        }
        return form;
    }

    static void setContext(final TestContext ctxt) {
        context = ctxt;
    }

    /**
     * Logs {@code message} with {@link LogEvent#ERROR} and sets the
     * {@link #updateState(TestState) current test state to "failed internal"} and throws an
     * {@link AssertionError} (if assertions are enabled).
     * 
     * @param message
     *            The message to be logged.
     * @see #updateState(TestState)
     */
    public static final void logError(final String message) {
        logError(message, (Throwable)null);
    }

    /**
     * Logs {@code message} with {@link LogEvent#ERROR} and sets the
     * {@link #updateState(TestState) current test state to "failed internal"} and throws an
     * {@link AssertionError} (if assertions are enabled). If {@code throwable} is not {@code null} and
     * an instance of {@code Error}, this {@code Error} will be thrown instead of the {@code AssertionError}.
     * Otherwise, if {@code throwable} is not {@code null} and no instance of {@code Error} (such as an
     * {@code Exception}), it will be {@code initCause}ed to the {@code AssertionError} and that will be thrown.
     * 
     * @param message
     *            The message to be logged.
     * @param throwable
     *            The exception to be logged.
     * @see #updateState(TestState)
     */
    public static final void logError(final String message, final Throwable throwable) {
        log(METHOD_LOG_ERROR, LogEvent.ERROR, message, throwable);
        updateState(TestState.FAILED_INTERNAL);

        // Logging and the state update have already happened, so both take effect even though this
        // method may not return. An Error argument is rethrown as is. Otherwise the assert throws
        // only when assertions are enabled. With assertions disabled and a non-Error throwable,
        // the method returns normally.
        try {
            if (throwable instanceof Error) {
                throw (Error)throwable;
            }

            assert (false) : message;

        } catch (final AssertionError ae) {
            // An AssertionError passed in as throwable arrives here as ae itself. It must not
            // become its own cause, because initCause(this) throws IllegalArgumentException. An
            // AssertionError raised by the assert carries no cause yet, so it takes the throwable
            // as its cause.
            if (throwable != null && throwable != ae) {
                ae.initCause(throwable);
            }

            final StackTraceElement[] orig = ae.getStackTrace();
            int skip = 0;
            // The trace is trimmed only when its top frame is LogUtil.logError. That holds for the
            // AssertionError raised by the assert above, but not for an AssertionError passed in
            // from elsewhere, whose trace stays as it was.
            if (orig.length > 0 && LogUtil.class.getName().equals(orig[0].getClassName())
                    && METHOD_LOG_ERROR.equals(orig[0].getMethodName())) {

                // Every leading frame named logError is dropped, which covers the chain
                // logError(String) -> logError(String, Throwable). For example, frames [logError,
                // logError, runStep, ...] become [runStep, ...], so the trace starts at the code
                // that reported the error.
                while (orig.length > skip && METHOD_LOG_ERROR.equals(orig[skip].getMethodName())) {
                    skip++;
                }

                final StackTraceElement[] tmp = new StackTraceElement[orig.length - skip];
                for (int i = 0; i < tmp.length; i++) {
                    tmp[i] = orig[i + skip];
                }
                ae.setStackTrace(tmp);
            }

            throw ae;
        }
    }

    /**
     * Logs {@code message} with {@link LogEvent#WARNING} and sets the {@link #updateState(TestState) current test state
     * to "passed with warning"}.
     * 
     * @param message
     *            The message to be logged.
     * 
     * @see #updateState(TestState)
     */
    public static final void logWarning(final String message) {
        log("logWarning", LogEvent.WARNING, message, null);
        updateState(TestState.PASSED_WARNING);
    }

    /**
     * Logs {@code message} with {@link LogEvent#INFO}.
     * 
     * @param message
     *            The message to be logged.
     */
    public static final void logInfo(final String message) {
        log("logInfo", LogEvent.INFO, message, null);
    }

    /**
     * Logs {@code message} with {@link LogEvent#DEBUG}.
     * 
     * @param message
     *            The message to be logged.
     */
    public static final void logDebug(final String message) {
        log("logDebug", LogEvent.DEBUG, message, null);
    }

    private static void log(final String method, final LogEvent event, final String message, final Throwable th) {
        // Each public logging method passes its own name here. It goes to getCallerClassAndMethod
        // together with LogUtil.class, and the returned class and method are what gets logged.
        final ClassUtil.Caller caller = ClassUtil.getCallerClassAndMethod(LogUtil.class, method, false);
        TRexLogger.LOGGER.logp(event, caller.clazz, caller.methodName, message, th);
    }

    /**
     * Logs invocations of <b><i>tested </i></b> methods. The parameters are logged in their configured form.
     * 
     * @param source
     *            The object on which the tested method has been invoked or {@code null} for a {@code static} method.
     * @param method
     *            The method that has been invoked.
     * @param parameters
     *            The individual parameters (usually wrapper objects).
     */
    public static final void logInvoke(final Object source, final String method, final Object... parameters) {
        final StringBuilder paraMsg = new StringBuilder("(");
        for (final Object parameter : parameters) {
            appendFormatted(paraMsg, parameter, "", Form.CONFIGURABLE, null, "");
            paraMsg.append(',');
        }
        if (parameters.length > 0) {
            // Every parameter was followed by ',', so the last one is removed. For example,
            // "(1,2," becomes "(1,2".
            paraMsg.deleteCharAt(paraMsg.length() - 1);
        }
        paraMsg.append(')');

        TRexLogger.LOGGER.entering(source, method, paraMsg.toString(), null, parameters);
    }

    /**
     * Logs invocations of <b><i>tested </i></b> methods. The {@code format} parameter specifies how to log the
     * individual parameters.
     * 
     * @param source
     *            The object on which the tested method has been invoked or {@code null} for a {@code static} method.
     * @param method
     *            The method that has been invoked.
     * @param format
     *            The formatting hints for the individual parameters - if {@code null} is given, the behavior is the
     *            same as for {@link #logInvoke(Object, String, Object...)}.
     * @param parameters
     *            The individual parameters (usually wrapper objects).
     */
    public static final void logInvoke(final Object source, final String method, final LogFormat[] format,
            final Object... parameters) {
        if (format == null) {
            logInvoke(source, method, parameters);
        } else {
            final StringBuilder paraMsg = new StringBuilder("(");
            // Parameter i uses format[i]. A missing or null entry selects the configured form for
            // that parameter.
            int i = 1; // format[0] describes the result

            for (final Object parameter : parameters) {
                try {
                    if (format.length <= i || format[i] == null) {
                        appendFormatted(paraMsg, parameter, "", Form.CONFIGURABLE, null, "");
                    } else {
                        appendFormatted(paraMsg, parameter, format[i].prefix(), format[i].format(),
                                format[i].parameter(), format[i].postfix());
                    }
                } catch (final Throwable t) {
                    final String clazz = (source != null) ? ClassUtil.getClassName(source.getClass()) : "<Unknown>";
                    logError(clazz + '.' + method + "(), @" + LogFormat.class.getSimpleName() + ": " + t.getMessage(),
                            t);
                }
                paraMsg.append(',');
                i++;
            }
            if (parameters.length > 0) {
                paraMsg.deleteCharAt(paraMsg.length() - 1);
            }
            paraMsg.append(')');

            TRexLogger.LOGGER.entering(source, method, paraMsg.toString(), format, parameters);
        }
    }

    /**
     * Logs the result of the <b><i>tested </i></b> method's (successful) invocation. The values are logged in their
     * configured form. A single value is logged on its own, otherwise the whole array is logged.
     * 
     * @param source
     *            The object on which the tested method has been invoked or {@code null} for a {@code static} method.
     * @param method
     *            The method that has been invoked.
     * @param result
     *            The array of values that to be logged.
     */
    public static final void logInvocationResult(final Object source, final String method, final Object... result) {
        final StringBuilder resultMsg = new StringBuilder();
        if (result != null) {
            // A single result value is printed on its own, several values as an array. A null
            // result array gives an empty message.
            appendFormatted(resultMsg, (result.length == 1) ? result[0] : result, "", Form.CONFIGURABLE, null, "");
        }
        TRexLogger.LOGGER.exiting(source, method, resultMsg.toString(), null, result);
    }

    /**
     * Logs the result of the <b><i>tested </i></b> method's (successful) invocation. The {@code format} parameter
     * specifies how to log the result.
     * 
     * @param source
     *            The object on which the tested method has been invoked or {@code null} for a {@code static} method.
     * @param method
     *            The method that has been invoked.
     * @param format
     *            The formatting hint for the result value (only the first element of {@code format} is used) - if
     *            {@code null} is given, the behavior is the same as for
     *            {@link #logInvocationResult(Object, String, Object...)}.
     * @param result
     *            The array of values that to be logged. A single value is logged on its own, otherwise the whole
     *            array is logged.
     */
    public static final void logInvocationResult(final Object source, final String method, final LogFormat[] format,
            final Object... result) {
        if (format == null) {
            logInvocationResult(source, method, result);
        } else {
            final StringBuilder resultMsg = new StringBuilder();
            // Unlike the overload without a format, an empty result array gives an empty message
            // here, not "[]".
            if (result != null && result.length > 0) {
                try {
                    if (format.length == 0 || format[0] == null) {
                        appendFormatted(resultMsg, (result.length == 1) ? result[0] : result, "", Form.CONFIGURABLE,
                                null, "");
                    } else {
                        appendFormatted(resultMsg, (result.length == 1) ? result[0] : result, format[0].prefix(),
                                format[0].format(), format[0].parameter(), format[0].postfix());
                    }
                } catch (final Throwable t) {
                    final String clazz = (source != null) ? ClassUtil.getClassName(source.getClass()) : "<Unknown>";
                    logError(clazz + '.' + method + "(), @" + LogFormat.class.getSimpleName() + ": " + t.getMessage(),
                            t);
                }
            }
            TRexLogger.LOGGER.exiting(source, method, resultMsg.toString(), format, result);
        }
    }

    /**
     * Logs a {@code Throwable} (usually an {@code Exception} or {@code Error}) that has been thrown during the
     * <b><i>tested </i></b> method's invocation. Its stack trace is filtered first.
     * 
     * @param source
     *            The object on which the tested method has been invoked or {@code null} for a {@code static} method.
     * @param method
     *            The method that has been invoked.
     * @param caught
     *            The exception that has been thrown by the tested method.
     */
    public static final void logInvocationCaught(final Object source, final String method, final Throwable caught) {
        // Filtering changes the stack traces of caught and all its causes in place, before the
        // logger sees them.
        filterStackTrace(caught);
        TRexLogger.LOGGER.throwing(source, method, caught);
    }

    /**
     * Logs the timing of the current tested method that has been stopped.
     * 
     * @param timing
     *            The timing.
     */
    public static final void logTiming(final Timing timing) {
        // timing must not be null, because its toString() becomes the message.
        final ClassUtil.Caller caller = ClassUtil.getCallerClassAndMethod(LogUtil.class, "logTiming", true);
        TRexLogger.LOGGER.elapsedTime(caller.clazz, caller.methodName, timing.toString(), timing);
    }

    /**
     * Logs the sequence number together with the associated action.
     * 
     * @param seqNo
     *            The sequence number.
     * @param action
     *            The action.
     */
    public static final void logSequenceNumber(final int seqNo, final String action) {
        final ClassUtil.Caller caller = ClassUtil.getCallerClassAndMethod(LogUtil.class, "logSequenceNumber", true);
        TRexLogger.LOGGER.sequenceNumber(caller.clazz, caller.methodName, seqNo, action);
    }

    /**
     * Generates a textual representation of the object. This representation may not be "unique" among all
     * objects. Logging of objects will be done in the following forms:
     * <ul>
     * <li><code>&lt;null></code>, if given <code>obj</code> is <code>null</code></li>
     * <li>quoted and escaped text for strings, single-quoted and escaped text for characters</li>
     * <li><code>[…,…]</code> for arrays and collections</li>
     * <li><code><i>Class</i>.class</code> for class objects, <code><i>Class</i>[]</code> for array classes</li>
     * <li><code>@<i>Annotation</i>(…)</code> for annotation objects</li>
     * <li>the default <code>obj.toString()</code> call for all other objects</li>
     * </ul>
     * 
     * @param obj
     *            The object to be represented textually.
     * @return The textual representation.
     */
    public static String toString(Object obj) {
        String result;

        // Check order matters. Strings and annotations are handled before the generic array and
        // toString branches, and arrays before Class, Character and Collection.
        if (obj == null) {
            result = "<null>";
        } else if (obj instanceof String) {
            final StringBuilder sb = new StringBuilder("\"");
            for (final char c : ((String)obj).toCharArray()) {
                sb.append(toString(c));
            }
            result = sb.append('"').toString();

        } else if (obj instanceof Annotation) {
            result = annotationToString((Annotation)obj, false);

        } else if (obj.getClass().isArray()) {
            final StringBuilder sb = new StringBuilder("[");
            // Character[] must be tested before Object[], because it is an Object[] too. This
            // order is what gives boxed characters their quotes.
            if (obj instanceof Character[]) {
                for (final Character c : (Character[])obj) {
                    sb.append('\'').append(toString(c.charValue())).append("',");
                }
            } else if (obj instanceof Object[]) {
                for (final Object o : (Object[])obj) {
                    sb.append(toString(o)).append(',');
                }
            } else if (obj instanceof boolean[]) {
                for (final boolean b : (boolean[])obj) {
                    sb.append(Boolean.toString(b)).append(',');
                }
            } else if (obj instanceof byte[]) {
                for (final byte b : (byte[])obj) {
                    sb.append(Byte.toString(b)).append(',');
                }
            } else if (obj instanceof char[]) {
                for (final char c : (char[])obj) {
                    sb.append('\'').append(toString(c)).append("',");
                }
            } else if (obj instanceof short[]) {
                for (final short s : (short[])obj) {
                    sb.append(Short.toString(s)).append(',');
                }
            } else if (obj instanceof int[]) {
                for (final int i : (int[])obj) {
                    sb.append(Integer.toString(i)).append(',');
                }
            } else if (obj instanceof long[]) {
                for (final long l : (long[])obj) {
                    sb.append(Long.toString(l)).append(',');
                }
            } else if (obj instanceof float[]) {
                for (final float f : (float[])obj) {
                    sb.append(Float.toString(f)).append(',');
                }
            } else if (obj instanceof double[]) {
                for (final double d : (double[])obj) {
                    sb.append(Double.toString(d)).append(',');
                }
            }

            // An empty array leaves '[' as the last character, so nothing is removed and the
            // result is "[]".
            if (sb.charAt(sb.length() - 1) == ',') {
                sb.deleteCharAt(sb.length() - 1);
            }
            result = sb.append(']').toString();

        } else if (obj instanceof Class) {
            @SuppressWarnings("unchecked")
            Class<Object> clazz = (Class<Object>)obj;

            if (clazz.isArray()) {
                result = toString(clazz.getComponentType()) + "[]";
            } else {
                result = ClassUtil.getSimpleClassName(clazz);
            }

            if (!clazz.isPrimitive()) {
                result += ".class";
            }

            // This normalises array classes. For a class whose simple name is X,
            // toString(X[].class) first builds "X.class[].class", and the two replacements turn it
            // into "X[]". For int[].class, "int" + "[]" + ".class" becomes "int[]". Non-array,
            // non-primitive classes keep the ".class" suffix.
            result = result.replace(".class[]", "[]").replace("[].class", "[]");

        } else if (obj instanceof Character) {
            result = '\'' + toString(((Character)obj).charValue()) + '\'';

        } else if (obj instanceof Collection<?>) {
            // A collection is printed like an object array. For example, a list of "a" and 1 gives
            // ["a",1].
            result = toString(((Collection<?>)obj).toArray());

        } else {
            result = obj.toString();
        }

        return result;
    }

    /**
     * Generates a textual representation of the object by applying a format specified by an {@link LogFormat}
     * parameter. Passing {@code null} as format applies the default form. If formatting fails with a
     * {@link RuntimeException}, the result of {@link #toString(Object)} is returned instead.
     * 
     * @param obj
     *            The object to be represented textually.
     * @param format
     *            The format specification - see {@link LogFormat} and {@link Form} and their individual parts'
     *            documentation.
     * @param withPrefixPostfix
     *            {@code false} is used for implicit calls on array components.
     * @return The textual representation.
     */
    public static String toString(Object obj, LogFormat format, boolean withPrefixPostfix) {
        StringBuilder result = new StringBuilder();

        String prefix = ((format != null) && withPrefixPostfix) ? format.prefix() : "";
        Form form = (format != null) ? format.format() : Form.DEFAULT;
        LogParam[] parameter = (format != null) ? format.parameter() : null;
        String postfix = ((format != null) && withPrefixPostfix) ? format.postfix() : "";

        // Only a RuntimeException falls back to the default form, for example the
        // IllegalArgumentException thrown for a form that does not fit the type. Any partial
        // output is discarded with the local builder.
        try {
            appendFormatted(result, obj, prefix, form, parameter, postfix);

        } catch (final RuntimeException rx) {
            // fall back to the default representation
            return toString(obj);
        }

        return result.toString();
    }

    /**
     * Generates a textual representation of the number in hexadecimal radix with least significant digits.
     * 
     * @param value
     *            The number.
     * @param digits
     *            The amount of textual representation's least significant digits.
     * @return The textual representation.
     */
    @Deprecated
    public static String toHexString(int value, int digits) {
        return StringUtil.toHexString(value, digits);
    }

    /**
     * Generates a textual representation of the number in hexadecimal radix with least significant digits.
     * 
     * @param value
     *            The number.
     * @param digits
     *            The amount of textual representation's least significant digits.
     * @return The textual representation.
     */
    @Deprecated
    public static String toHexString(long value, int digits) {
        return StringUtil.toHexString(value, digits);
    }

    /**
     * Generates a textual representation of the number in hexadecimal radix with least significant digits.
     * 
     * @param value
     *            The number.
     * @param digits
     *            The amount of textual representation's least significant digits.
     * @return The textual representation.
     */
    @Deprecated
    public static String toHexString(Number value, int digits) {
        return StringUtil.toHexString(value, digits);
    }

    /**
     * Generates a textual representation of the number in hexadecimal radix with least significant digits.
     * 
     * @param value
     *            The values.
     * @param digits
     *            The amount of textual representation's least significant digits.
     * @return The textual representation.
     */
    @Deprecated
    public static String toHexString(int[] value, int digits) {
        return StringUtil.toHexString(value, digits);
    }

    /**
     * Generates a textual representation of the number in hexadecimal radix with least significant digits.
     * 
     * @param value
     *            The values.
     * @param digits
     *            The amount of textual representation's least significant digits.
     * @return The textual representation.
     */
    @Deprecated
    public static String toHexString(short[] value, int digits) {
        return StringUtil.toHexString(value, digits);
    }

    /**
     * Generates a textual representation of the number in hexadecimal radix with least significant digits.
     * 
     * @param value
     *            The values.
     * @param digits
     *            The amount of textual representation's least significant digits.
     * @return The textual representation.
     */
    @Deprecated
    public static String toHexString(byte[] value, int digits) {
        return StringUtil.toHexString(value, digits);
    }

    /**
     * Generates a textual representation of the number in hexadecimal radix with least significant digits.
     * 
     * @param value
     *            The values.
     * @param digits
     *            The amount of textual representation's least significant digits.
     * @return The textual representation.
     */
    @Deprecated
    public static String toHexString(long[] value, int digits) {
        return StringUtil.toHexString(value, digits);
    }

    /**
     * Generates a textual representation of the numbers in hexadecimal radix with least significant digits.
     * 
     * @param value
     *            The numbers.
     * @param digits
     *            The amount of textual representation's least significant digits.
     * @return The textual representation.
     */
    @Deprecated
    public static String toHexString(Number[] value, int digits) {
        return StringUtil.toHexString(value, digits);
    }

    /**
     * Generates a textual representation of the number in hexadecimal radix with least significant digits.
     * 
     * @param value
     *            The values.
     * @param digits
     *            The amount of textual representation's least significant digits.
     * @return The textual representation.
     */
    @Deprecated
    public static String toHexString(ByteSequence value, int digits) {
        // The byte content of the sequence is formatted like a byte[].
        return StringUtil.toHexString(value.toByteArray(), digits);
    }

    /**
     * This escapes one character for quoted output. For example, '\n' becomes "\\n" and '"'
     * becomes "\\\"".
     */
    private static String toString(final char ch) {
        String result = Character.toString(ch);
        switch (ch) {
        case 8: // \b
            result = "\\b";
            break;
        case 9: // \t
            result = "\\t";
            break;
        case 10: // \n
            result = "\\n";
            break;
        case 12: // \f
            result = "\\f";
            break;
        case 13: // \r
            result = "\\r";
            break;
        case 34: // \"
            result = "\\\"";
            break;
        case 39: // \'
            result = "\\'";
            break;
        case 92: // \\
            result = "\\\\";
            break;

        default: {
            if (!Character.isLetterOrDigit(ch) && ((ch < 0x20 || ch > 0x7F) && ch < 0xA0 || ch > 0xFF)) {
                result = "\\u" + toHexString(ch, 4);
            }
        }
        }

        return result;
    }

    /**
     * Only elements whose values differ from their defaults are printed. When fullyQualified is
     * false, the annotation, class and enum names are shortened.
     */
    static String annotationToString(final Annotation anno, final boolean fullyQualified) {
        final StringBuilder result = new StringBuilder("@");
        final Class<? extends Annotation> annoClass = anno.annotationType();
        int valueOffset = 0;
        int nonDefault = 0;

        result.append(fullyQualified ? annoClass.getName() : ClassUtil.getSimpleClassName(annoClass)).append('(');

        // getDeclaredMethods() returns methods in no particular order, so the order of the printed
        // elements may vary.
        for (final Method element : annoClass.getDeclaredMethods()) {
            if (!element.isAccessible()) {
                element.setAccessible(true);
            }

            Object value;
            try {
                value = element.invoke(anno);
            } catch (final IllegalAccessException iax) {
                // A failure reading an element value surfaces as an IllegalStateException.
                throw new IllegalStateException(iax);
            } catch (final InvocationTargetException itx) {
                throw new IllegalStateException(itx);
            }

            // Annotation element values are never null, but getDefaultValue() is null for elements
            // without a default. Such elements compare unequal here and are always printed.
            Object defaultValue = element.getDefaultValue();
            boolean hasDefaultValue;
            if (value.getClass().isArray()) {
                if (value instanceof boolean[]) {
                    hasDefaultValue = Arrays.equals((boolean[])value, (boolean[])defaultValue);
                } else if (value instanceof byte[]) {
                    hasDefaultValue = Arrays.equals((byte[])value, (byte[])defaultValue);
                } else if (value instanceof char[]) {
                    hasDefaultValue = Arrays.equals((char[])value, (char[])defaultValue);
                } else if (value instanceof short[]) {
                    hasDefaultValue = Arrays.equals((short[])value, (short[])defaultValue);
                } else if (value instanceof int[]) {
                    hasDefaultValue = Arrays.equals((int[])value, (int[])defaultValue);
                } else if (value instanceof long[]) {
                    hasDefaultValue = Arrays.equals((long[])value, (long[])defaultValue);
                } else if (value instanceof float[]) {
                    hasDefaultValue = Arrays.equals((float[])value, (float[])defaultValue);
                } else if (value instanceof double[]) {
                    hasDefaultValue = Arrays.equals((double[])value, (double[])defaultValue);
                } else {
                    hasDefaultValue = Arrays.equals((Object[])value, (Object[])defaultValue);
                }
            } else {
                hasDefaultValue = value.equals(defaultValue);
            }

            if (!hasDefaultValue) {
                final String name = element.getName();
                if ("value".equals(name)) {
                    valueOffset = result.length();
                }
                result.append(name).append('=');

                if (value instanceof Character) {
                    result.append('\'').append(toString(((Character)value).charValue())).append('\'');
                } else if (value instanceof String) {
                    result.append(LogUtil.toString(value));
                } else if (value instanceof Class) {
                    // The array dimensions are stripped so the component name can be printed in
                    // short or fully qualified form. The "[]" pairs are then restored, so
                    // String[][] prints as "String[][].class".
                    int dimensions = 0;
                    Class<?> clazz = (Class<?>)value;
                    while (clazz.isArray()) {
                        clazz = clazz.getComponentType();
                        dimensions++;
                    }
                    result.append(fullyQualified ? clazz.getName() : ClassUtil.getSimpleClassName(clazz));
                    for (int i = 0; i < dimensions; i++) {
                        result.append("[]");
                    }
                    result.append(".class");
                } else if (value instanceof Enum<?>) {
                    if (fullyQualified) {
                        result.append(((Enum<?>)value).getDeclaringClass().getName()).append('.');
                    }
                    result.append(((Enum<?>)value).name());
                } else if (value instanceof Annotation) {
                    result.append(annotationToString((Annotation)value, fullyQualified));
                } else if (value.getClass().isArray()) {
                    if (value instanceof boolean[]) {
                        final int len = ((boolean[])value).length;
                        // Following annotation syntax, a one-element array is printed without
                        // braces and an empty one as "{}". For example, {5} prints as "5" and
                        // {1,2} as "{1,2}".
                        if (len != 1) {
                            result.append('{');
                        }
                        for (final boolean b : (boolean[])value) {
                            result.append(Boolean.toString(b)).append(',');
                        }
                        if (len > 0) {
                            result.deleteCharAt(result.length() - 1);
                        }
                        if (len != 1) {
                            result.append('}');
                        }
                    } else if (value instanceof byte[]) {
                        final int len = ((byte[])value).length;
                        if (len != 1) {
                            result.append('{');
                        }
                        for (final byte b : (byte[])value) {
                            result.append(Byte.toString(b)).append(',');
                        }
                        if (len > 0) {
                            result.deleteCharAt(result.length() - 1);
                        }
                        if (len != 1) {
                            result.append('}');
                        }
                    } else if (value instanceof char[]) {
                        final int len = ((char[])value).length;
                        if (len != 1) {
                            result.append('{');
                        }
                        for (final char c : (char[])value) {
                            result.append('\'').append(toString(c)).append("',");
                        }
                        if (len > 0) {
                            result.deleteCharAt(result.length() - 1);
                        }
                        if (len != 1) {
                            result.append('}');
                        }
                    } else if (value instanceof short[]) {
                        final int len = ((short[])value).length;
                        if (len != 1) {
                            result.append('{');
                        }
                        for (final short s : (short[])value) {
                            result.append(Short.toString(s)).append(',');
                        }
                        if (len > 0) {
                            result.deleteCharAt(result.length() - 1);
                        }
                        if (len != 1) {
                            result.append('}');
                        }
                    } else if (value instanceof int[]) {
                        final int len = ((int[])value).length;
                        if (len != 1) {
                            result.append('{');
                        }
                        for (final int i : (int[])value) {
                            result.append(Integer.toString(i)).append(',');
                        }
                        if (len > 0) {
                            result.deleteCharAt(result.length() - 1);
                        }
                        if (len != 1) {
                            result.append('}');
                        }
                    } else if (value instanceof long[]) {
                        final int len = ((long[])value).length;
                        if (len != 1) {
                            result.append('{');
                        }
                        for (final long l : (long[])value) {
                            result.append(Long.toString(l)).append(',');
                        }
                        if (len > 0) {
                            result.deleteCharAt(result.length() - 1);
                        }
                        if (len != 1) {
                            result.append('}');
                        }
                    } else if (value instanceof float[]) {
                        final int len = ((float[])value).length;
                        if (len != 1) {
                            result.append('{');
                        }
                        for (final float f : (float[])value) {
                            result.append(Float.toString(f)).append(',');
                        }
                        if (len > 0) {
                            result.deleteCharAt(result.length() - 1);
                        }
                        if (len != 1) {
                            result.append('}');
                        }
                    } else if (value instanceof double[]) {
                        final int len = ((double[])value).length;
                        if (len != 1) {
                            result.append('{');
                        }
                        for (final double d : (double[])value) {
                            result.append(Double.toString(d)).append(',');
                        }
                        if (len > 0) {
                            result.deleteCharAt(result.length() - 1);
                        }
                        if (len != 1) {
                            result.append('}');
                        }
                    } else if (value instanceof String[]) {
                        final int len = ((String[])value).length;
                        if (len != 1) {
                            result.append('{');
                        }
                        for (final String s : (String[])value) {
                            result.append(LogUtil.toString(s)).append(',');
                        }
                        if (len > 0) {
                            result.deleteCharAt(result.length() - 1);
                        }
                        if (len != 1) {
                            result.append('}');
                        }
                    } else if (value instanceof Class[]) {
                        final int len = ((Class[])value).length;
                        if (len != 1) {
                            result.append('{');
                        }
                        for (Class<?> c : (Class<?>[])value) {
                            int dimensions = 0;
                            while (c.isArray()) {
                                c = c.getComponentType();
                                dimensions++;
                            }
                            result.append(fullyQualified ? c.getName() : ClassUtil.getSimpleClassName(c));
                            for (int i = 0; i < dimensions; i++) {
                                result.append("[]");
                            }
                            result.append(".class").append(',');
                        }
                        if (len > 0) {
                            result.deleteCharAt(result.length() - 1);
                        }
                        if (len != 1) {
                            result.append('}');
                        }
                    } else if (value instanceof Enum[]) {
                        final int len = ((Enum[])value).length;
                        if (len != 1) {
                            result.append('{');
                        }
                        for (final Enum<?> e : (Enum[])value) {
                            if (fullyQualified) {
                                result.append(e.getDeclaringClass().getName()).append('.');
                            }
                            result.append(e.name()).append(',');
                        }
                        if (len > 0) {
                            result.deleteCharAt(result.length() - 1);
                        }
                        if (len != 1) {
                            result.append('}');
                        }
                    } else if (value instanceof Annotation[]) {
                        final int len = ((Annotation[])value).length;
                        if (len != 1) {
                            result.append('{');
                        }
                        for (final Annotation a : (Annotation[])value) {
                            result.append(annotationToString(a, fullyQualified)).append(',');
                        }
                        if (len > 0) {
                            result.deleteCharAt(result.length() - 1);
                        }
                        if (len != 1) {
                            result.append('}');
                        }
                    } else {
                        throw new IllegalStateException("unknown annotation element type " + value.getClass().getName());
                    }
                } else {
                    result.append(value.toString());
                }
                result.append(',');
                nonDefault++;
            }
        }

        // When the only non-default element is 'value', its name is removed to match annotation
        // source syntax, so "@A(value=3," becomes "@A(3,". valueOffset is always past the '@', the
        // name and the '(', so 0 means 'value' was not printed.
        if (nonDefault == 1 && valueOffset > 0) {
            result.delete(valueOffset, valueOffset + "value=".length());
        }

        // an annotation without non-default elements loses its '('
        final boolean notEmpty = result.charAt(result.length() - 1) != '(';
        // This removes the last character: either the ',' after the final element, which ')' then
        // replaces, or the '(' of an annotation with no printed elements. For example, "@A(x=1,"
        // becomes "@A(x=1)" and "@A(" becomes "@A".
        result.deleteCharAt(result.length() - 1);
        if (notEmpty) {
            result.append(')');
        }

        return result.toString();
    }

    /**
     * A class name that cannot be resolved counts as having the method, so its frame is kept
     * rather than lost.
     */
    private static boolean hasPublicOrProtectedMethod(final String clazz, final String method) {
        boolean result = false;
        try {
            result = hasPublicOrProtectedMethod(ClassUtil.getClass(clazz), method);
        } catch (final Throwable t) {
            result = true; // unknown class - keep the stack frame
        }
        return result;
    }

    private static boolean hasPublicOrProtectedMethod(final Class<?> clazz, final String method) {
        boolean result = false;
        final Class<?> parent = clazz.getSuperclass();

        // Any overload with a matching name counts. Superclasses are searched only while no public
        // or protected match has been found.
        for (final Method m : clazz.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                final int mod = m.getModifiers();
                result |= Modifier.isPublic(mod) || Modifier.isProtected(mod);
            }
        }

        if (!result && parent != null) {
            result = hasPublicOrProtectedMethod(parent, method);
        }

        return result;
    }

    /**
     * Nothing is done for a null throwable or in FULL_STACK_TRACE mode.
     */
    private static void filterStackTrace(Throwable throwable) {
        if (throwable != null && stackTraceFilterMode != StackTraceFilterMode.FULL_STACK_TRACE) {
            ArrayList<StackTraceElement> tmp = new ArrayList<StackTraceElement>();

            if (stackTraceFilterMode != StackTraceFilterMode.NO_STACK_TRACE) {
                for (final StackTraceElement ste : throwable.getStackTrace()) {
                    String name = ste.getClassName();
                    String simpleName = (name.indexOf('.') >= 0) ? name.substring(name.lastIndexOf('.') + 1) : name;
                    // The outer name keeps everything up to and including the first '$'. For
                    // example, "p.Foo$Bar$1" gives "p.Foo$". This is how the "$"-suffixed entries
                    // in FILTER_FULLY match all nested and anonymous classes of a type.
                    String outerName = (name.indexOf('$') >= 0) ? name.substring(0, name.indexOf('$') + 1) : name;

                    // Wrapper frames are recognised only by a simple name that starts with
                    // "$Wrapper$". For example, "p.q.$Wrapper$Card" gives "$Wrapper$Card". They
                    // are dropped in REMOVE_WRAPPERS_ONLY and REMOVE_WRAPPERS_AND_INTERNALS and
                    // kept in REMOVE_INTERNALS_ONLY.
                    if (simpleName.startsWith("$Wrapper$")) {
                        if (stackTraceFilterMode != StackTraceFilterMode.REMOVE_WRAPPERS_AND_INTERNALS
                                && stackTraceFilterMode != StackTraceFilterMode.REMOVE_WRAPPERS_ONLY) {
                            tmp.add(ste);
                        }
                    } else {
                        if (stackTraceFilterMode != StackTraceFilterMode.REMOVE_WRAPPERS_AND_INTERNALS
                                && stackTraceFilterMode != StackTraceFilterMode.REMOVE_INTERNALS_ONLY) {
                            tmp.add(ste);
                        } else {
                            if (!FILTER_FULLY.contains(name) && !FILTER_FULLY.contains(outerName)) {
                                if (!FILTER_PARTIALLY.contains(name) && !FILTER_PARTIALLY.contains(outerName)) {
                                    tmp.add(ste);
                                } else {
                                    // A frame of a partially filtered class survives only if its
                                    // method name is public or protected in that class or a
                                    // superclass. Frames of private or package-level helpers
                                    // disappear, while the API entry frames stay visible.
                                    if (hasPublicOrProtectedMethod(name, ste.getMethodName())) {
                                        tmp.add(ste);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The trace is replaced in place on the caller's Throwable. In NO_STACK_TRACE mode the
            // trace becomes empty.
            throwable.setStackTrace(tmp.toArray(new StackTraceElement[tmp.size()]));

            // Causes are filtered the same way, one level per call, until getCause() returns null.
            filterStackTrace(throwable.getCause());
        }
    }

    private static void updateState(TestState state) {
        // With a current test, the state goes to that test through TestElementAnchor.updateState.
        // Otherwise it goes to the current run's startupState. When there is neither a test nor a
        // run, nothing is recorded.
        if (context != null && context.getCurrentTest() != null) {
            Reflector.invoke(TEST_ELEMENT_ANCHOR_UPDATE_STATE, context.getCurrentTest(), state);

        } else { // no current test
            TRex currentTestRun = TRex.getCurrentTestRun();
            if (currentTestRun != null) {
                ((TestState)Reflector.getField(Reflector.getAccessibleField(TRex.class, "startupState"),
                        currentTestRun)).transitionTo(state);
            }
        }
    }

    /**
     * prefix and postfix are always written around the formatted value. An unsuitable type for the
     * form throws IllegalArgumentException.
     */
    private static void appendFormatted(StringBuilder to, Object value, String prefix, Form form,
            LogParam[] parameter, String postfix) {
        // resolve the configured form for the value's class
        if (form == Form.CONFIGURABLE) {
            // CONFIGURABLE is replaced by the form configured for the value's runtime class. A
            // null value is looked up under the key "null".
            if (value != null) {
                form = getConfigurable(value.getClass().getName());
            } else {
                form = getConfigurable("null");
            }
        }

        int digits = 0;

        to.append(prefix);

        // A null value prints "<null>" for every form except VAR_ARGS, where null counts as an
        // empty argument list. The prefix and postfix are written in both cases.
        if (value == null && form != Form.VAR_ARGS) {
            to.append(LogUtil.toString(value));

        } else {
            switch (form) {
            case DEFAULT: {
                to.append(LogUtil.toString(value));
                break;
            }

            // The HEX_n_DIGIT cases fall through on purpose, and each one adds to digits.
            // HEX_16_DIGIT sums 8+4+2+2 = 16, HEX_8_DIGIT 4+2+2 = 8, HEX_4_DIGIT 2+2 = 4 and
            // HEX_2_DIGIT 2. Plain HEX enters last with 0. Reordering these cases or adding a
            // break changes every width.
            case HEX_16_DIGIT: {
                digits += 8;
            }
            case HEX_8_DIGIT: {
                digits += 4;
            }
            case HEX_4_DIGIT: {
                digits += 2;
            }
            case HEX_2_DIGIT: {
                digits += 2;
            }

            case HEX: {
                if (value instanceof Number) {
                    to.append(toHexString((Number)value, digits));

                } else if (value instanceof byte[]) {
                    to.append(toHexString((byte[])value, digits));

                } else if (value instanceof short[]) {
                    to.append(toHexString((short[])value, digits));

                } else if (value instanceof int[]) {
                    to.append(toHexString((int[])value, digits));

                } else if (value instanceof long[]) {
                    to.append(toHexString((long[])value, digits));

                } else if (value instanceof Number[]) {
                    to.append(toHexString((Number[])value, digits));

                } else if (value instanceof Character) {
                    // Characters and char arrays are widened to ints so the numeric hex overloads
                    // can format them.
                    to.append(toHexString(((Character)value).charValue() & 0xFFFF, digits));

                } else if (value instanceof char[]) {
                    char[] chars = (char[])value;
                    int[] tmp = new int[chars.length];
                    for (int i = 0; i < chars.length; i++) {
                        tmp[i] = chars[i] & 0xFFFF;
                    }
                    to.append(toHexString(tmp, digits));

                } else if (value instanceof Character[]) {
                    Character[] chars = (Character[])value;
                    int[] tmp = new int[chars.length];
                    for (int i = 0; i < chars.length; i++) {
                        tmp[i] = chars[i].charValue() & 0xFFFF;
                    }
                    to.append(toHexString(tmp, digits));

                } else if (value instanceof ByteSequence) {
                    to.append(toHexString((ByteSequence)value, digits));

                } else {
                    throw new IllegalArgumentException(
                            "cannot apply " + form + " to type " + LogUtil.toString(value.getClass()));
                }

                break;
            }

            case CHAR: {
                if (value instanceof Number) {
                    to.append('\'').append(toString((char)((Number)value).intValue())).append('\'');

                } else if (value instanceof byte[]) {
                    byte[] bytes = (byte[])value;
                    char[] tmp = new char[bytes.length];
                    for (int i = 0; i < bytes.length; i++) {
                        tmp[i] = (char)(bytes[i] & 0x00FF);
                    }
                    to.append(LogUtil.toString(tmp));

                } else if (value instanceof short[]) {
                    short[] shorts = (short[])value;
                    char[] tmp = new char[shorts.length];
                    for (int i = 0; i < shorts.length; i++) {
                        // Wider integers are narrowed to their low 16 bits.
                        tmp[i] = (char)shorts[i];
                    }
                    to.append(LogUtil.toString(tmp));

                } else if (value instanceof int[]) {
                    int[] ints = (int[])value;
                    char[] tmp = new char[ints.length];
                    for (int i = 0; i < ints.length; i++) {
                        tmp[i] = (char)ints[i];
                    }
                    to.append(LogUtil.toString(tmp));

                } else if (value instanceof long[]) {
                    long[] longs = (long[])value;
                    char[] tmp = new char[longs.length];
                    for (int i = 0; i < longs.length; i++) {
                        tmp[i] = (char)longs[i];
                    }
                    to.append(LogUtil.toString(tmp));

                } else if (value instanceof Number[]) {
                    Number[] nums = (Number[])value;
                    char[] tmp = new char[nums.length];
                    for (int i = 0; i < nums.length; i++) {
                        tmp[i] = (char)nums[i].intValue();
                    }
                    to.append(LogUtil.toString(tmp));

                } else if (value instanceof Character || value instanceof char[] || value instanceof Character[]) {
                    to.append(LogUtil.toString(value));

                } else if (value instanceof ByteSequence) {
                    byte[] bytes = ((ByteSequence)value).toByteArray();
                    char[] tmp = new char[bytes.length];
                    for (int i = 0; i < bytes.length; i++) {
                        tmp[i] = (char)(bytes[i] & 0x00FF);
                    }
                    to.append(LogUtil.toString(tmp));

                } else {
                    throw new IllegalArgumentException(
                            "cannot apply " + form + " to type " + LogUtil.toString(value.getClass()));
                }

                break;
            }

            case BOOL: {
                // Without parameters, booleans print as "false" and "true".
                String false_ = Boolean.FALSE.toString();
                String true_ = Boolean.TRUE.toString();
                String[] para;

                // parameter[0].text() can rename the two values: index 0 replaces "false" and
                // index 1 replaces "true". For example, {"off","on"} prints true as "on". A single
                // entry renames only false.
                if (parameter != null && parameter.length > 0 && (para = parameter[0].text()) != null) {
                    if (para.length > 0) {
                        false_ = para[0];
                    }
                    if (para.length > 1) {
                        true_ = para[1];
                    }
                }

                if (value instanceof Boolean) {
                    to.append(((Boolean)value).booleanValue() ? true_ : false_);

                } else if (value instanceof boolean[]) {
                    to.append('[');
                    for (boolean bool : (boolean[])value) {
                        to.append(bool ? true_ : false_).append(',');
                    }
                    // An empty array leaves '[' as the last character, so nothing is removed and
                    // the output is "[]".
                    if (to.charAt(to.length() - 1) == ',') {
                        to.deleteCharAt(to.length() - 1);
                    }
                    to.append(']');

                } else if (value instanceof Boolean[]) {
                    to.append('[');
                    for (Boolean bool : (Boolean[])value) {
                        to.append(bool.booleanValue() ? true_ : false_).append(',');
                    }
                    if (to.charAt(to.length() - 1) == ',') {
                        to.deleteCharAt(to.length() - 1);
                    }
                    to.append(']');

                } else {
                    throw new IllegalArgumentException(
                            "cannot apply " + form + " to type " + LogUtil.toString(value.getClass()));
                }

                break;
            }

            case VAR_ARGS: {
                Form argform = null;
                int length;

                if (value == null) {
                    length = 0;

                } else if (value instanceof boolean[]) {
                    length = ((boolean[])value).length;

                } else if (value instanceof byte[]) {
                    length = ((byte[])value).length;

                } else if (value instanceof short[]) {
                    length = ((short[])value).length;

                } else if (value instanceof int[]) {
                    length = ((int[])value).length;

                } else if (value instanceof long[]) {
                    length = ((long[])value).length;

                } else if (value instanceof char[]) {
                    length = ((char[])value).length;

                } else if (value instanceof float[]) {
                    length = ((float[])value).length;

                } else if (value instanceof double[]) {
                    length = ((double[])value).length;

                } else if (value instanceof Object[]) {
                    length = ((Object[])value).length;

                } else {
                    throw new IllegalArgumentException(
                            "cannot apply " + form + " to type " + LogUtil.toString(value.getClass()));
                }

                // An empty or null varargs array contributes nothing. The separator written after
                // the previous parameter is dropped, so the caller's own ',' leaves exactly one.
                // For example, "(a," becomes "(a", then logInvoke appends ',' to give "(a,", and
                // the final trim gives "(a)". When varargs is the only parameter, the check finds
                // '(' instead of ',' and the result is "()".
                if (length == 0) {
                    if (to.length() > 0 && to.charAt(to.length() - 1) == ',') { // drop the preceding separator
                        to.deleteCharAt(to.length() - 1);
                    }

                } else {
                    if (parameter != null && parameter.length > 0 && parameter[0].form() != null
                            && parameter[0].form().length > 0) {
                        argform = parameter[0].form()[0];
                    }

                    length = to.length();
                    appendFormatted(to, value, "", (argform != null) ? argform : Form.DEFAULT, null, "");
                    // At this point 'length' holds the builder length after the prefix. The nested
                    // call writes the array as "[a,b]", and the opening and closing characters are
                    // then removed. So "(x," plus {1,2} becomes "(x,1,2". This relies on the
                    // nested output being enclosed by exactly one leading and one trailing
                    // character.
                    to.deleteCharAt(length).deleteCharAt(to.length() - 1); // remove enclosing array braces
                }

                break;
            }

            case CLASS_NAME: {
                // CLASS_NAME and SIMPLE_CLASS_NAME print the name of the value's runtime class,
                // not the value itself.
                to.append(ClassUtil.getClassName(value.getClass()));
                break;
            }

            case SIMPLE_CLASS_NAME: {
                to.append(ClassUtil.getSimpleClassName(value.getClass()));
                break;
            }

            case CLASS_CONSTANT: {
                if (value.getClass().isArray()) {
                    to.append('[');
                    if (value.getClass().getComponentType().isPrimitive()) {
                        if (value instanceof boolean[]) {
                            for (boolean b : (boolean[])value) {
                                appendFormatted(to, b, "", form, parameter, "");
                                to.append(", ");
                            }
                        } else if (value instanceof byte[]) {
                            for (byte b : (byte[])value) {
                                appendFormatted(to, b, "", form, parameter, "");
                                to.append(", ");
                            }
                        } else if (value instanceof short[]) {
                            for (short s : (short[])value) {
                                appendFormatted(to, s, "", form, parameter, "");
                                to.append(", ");
                            }
                        } else if (value instanceof int[]) {
                            for (int i : (int[])value) {
                                appendFormatted(to, i, "", form, parameter, "");
                                to.append(", ");
                            }
                        } else if (value instanceof long[]) {
                            for (long l : (long[])value) {
                                appendFormatted(to, l, "", form, parameter, "");
                                to.append(", ");
                            }
                        } else if (value instanceof char[]) {
                            for (char c : (char[])value) {
                                appendFormatted(to, c, "", form, parameter, "");
                                to.append(", ");
                            }
                        } else if (value instanceof float[]) {
                            for (float f : (float[])value) {
                                appendFormatted(to, f, "", form, parameter, "");
                                to.append(", ");
                            }
                        } else if (value instanceof double[]) {
                            for (double d : (double[])value) {
                                appendFormatted(to, d, "", form, parameter, "");
                                to.append(", ");
                            }
                        } else {
                            throw new IllegalArgumentException(
                                    "cannot apply " + form + " to type " + LogUtil.toString(value.getClass()));
                        }
                    } else {
                        // Every element of an object array is looked up with the same parameters
                        // and separated by ", ".
                        for (Object obj : (Object[])value) {
                            appendFormatted(to, obj, "", form, parameter, "");
                            to.append(", ");
                        }
                    }
                    if (to.charAt(to.length() - 1) != '[') {
                        to.delete(to.length() - 2, to.length());
                    }
                    to.append(']');

                } else {
                    Class<?>[] classes = new Class<?>[] {};
                    String constantPrefix = "", constantPostfix = "";
                    Form defaultFormat = Form.DEFAULT;
                    String defaultPrefix = "", defaultPostfix = "";
                    String toAppend = null;

                    // parameter[0] gives the classes to search and the name prefix and postfix of
                    // the constants. parameter[1] gives the prefix and postfix used when no
                    // constant matches. Without parameters no class is searched, and the value is
                    // printed in DEFAULT form.
                    if (parameter != null && parameter.length > 0) {
                        classes = parameter[0].clazz();
                        if (parameter[0].text() != null && parameter[0].text().length > 0) {
                            constantPrefix = parameter[0].text()[0];
                        }
                        if (parameter[0].text() != null && parameter[0].text().length > 1) {
                            constantPostfix = parameter[0].text()[1];
                        }

                        if (parameter.length > 1) {
                            if (parameter[1].form() != null && parameter[1].form().length > 0) {
                                defaultFormat = parameter[1].form()[0];
                            }
                            if (parameter[1].text() != null && parameter[1].text().length > 0) {
                                defaultPrefix = parameter[1].text()[0];
                            }
                            if (parameter[1].text() != null && parameter[1].text().length > 1) {
                                defaultPostfix = parameter[1].text()[1];
                            }
                        }
                    }

                    for (Class<?> clazz : classes) {
                        for (Field field : clazz.getFields()) {
                            try {
                                int mod = field.getModifiers();
                                String name = field.getName();

                                // The first public static final field in the listed classes whose
                                // name starts with text[0], ends with text[1] and equals the value
                                // wins. Equality uses value.equals. An Integer 3 therefore matches
                                // an int constant 3, but it does not match a long constant 3L.
                                if (toAppend == null && Modifier.isStatic(mod) && Modifier.isFinal(mod)
                                        && name.startsWith(constantPrefix) && name.endsWith(constantPostfix)
                                        && value.equals(field.get(null))) {

                                    toAppend = name;
                                }
                            } catch (final IllegalAccessException iax) {
                                // ignore
                            }
                        }
                    }

                    if (toAppend != null) {
                        to.append(toAppend);

                    } else {
                        // When no constant matches, the value is printed in the default format, wrapped
                        // in the default prefix and postfix.
                        appendFormatted(to, value, defaultPrefix, defaultFormat, new LogParam[] {}, defaultPostfix);
                    }
                }
                break;
            }

            default: {
                // This is reached for any Form constant not handled above. After the lookup it
                // also covers a configuration entry whose value is CONFIGURABLE.
                throw new IllegalStateException("unknown format " + form);
            }
            }
        }

        to.append(postfix);
    }


}
