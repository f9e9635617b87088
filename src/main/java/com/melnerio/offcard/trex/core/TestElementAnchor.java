package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.documentation.Author;
import com.melnerio.offcard.trex.core.documentation.Authors;
import com.melnerio.offcard.trex.core.documentation.CoveredRequirements;
import com.melnerio.offcard.trex.core.documentation.Description;
import com.melnerio.offcard.trex.core.documentation.References;
import com.melnerio.offcard.trex.core.documentation.TestID;
import com.melnerio.offcard.trex.core.documentation.TestShortID;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.InterruptedError;
import com.melnerio.offcard.trex.core.internal.MethodFailedError;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.internal.RuntimeError;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.internal.TerminationError;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogParam;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;
import com.melnerio.offcard.xtrex.util.StringUtil;
import com.melnerio.offcard.xtrex.util.tupel.Pair;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;
import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base class for anchor objects of individual {@link TestElement}s.
 * The anchors form the execution tree: They take care that test elements are executed the correct
 * number of times in the correct order. They also transfer parameter values to the test element and
 * invoke the configure()/init()/pre-/postprocessing() methods.
 */
public abstract class TestElementAnchor implements Iterable<TestElementAnchor> {
  /**
   * These names are also used for reflective lookups in getTimeout() and
   * isMethodImplementedBySubclass(), so they must match the real method names.
   */
  private static final String METHOD_EXECUTE = "execute";
  private static final String METHOD_CONFIGURE = "configure";
  private static final String METHOD_CREATE_FILTER_CONTEXT = "createFilterContext";
  private static final String METHOD_ACCEPT_PARAMETER_VALUES = "acceptParameterValues";
  private static final String METHOD_CUSTOMIZE_NAME_AND_ID = "customizeNameAndID";
  private static final String METHOD_INIT = "init";
  private static final String METHOD_PREPROCESSING = "preprocessing";
  private static final String METHOD_POSTPROCESSING = "postprocessing";
  private static final String METHOD_EXECUTE_WITH_TIMEOUT = "executeWithTimeout";
  private static final String METHOD_EXECUTE_TEST_ELEMENT = "executeTestElement";
  static final String METHOD_EXECUTE_INNER = "executeInner";
  private static final String METHOD_CREATE_TEST_ELEMENT = "createTestElement";
  private static final String METHOD_IS_ACCEPTED = "isAccepted";

  /** Kinds of @Parameter field types; primitive and String types are registered in {@link #TYPES}. */
  static enum Type {BOOLEAN(boolean.class), BYTE(byte.class), CHAR(char.class), SHORT(short.class), INT(int.class),
                    LONG(long.class), FLOAT(float.class), DOUBLE(double.class), STRING(String.class), ENUM(null), OTHER(null);
    Type(Class<?> clazz) {
      // Each constant that has a class registers it in the enclosing class's TYPES map when Type
      // is initialized.
      if (clazz != null) TYPES.put(clazz, this);
    }
    static Type lookup(Class<?> clazz) {
      // Enum types are checked first because ENUM is not registered in TYPES. Unregistered types
      // map to OTHER, so lookup never returns null.
      Type result = clazz.isEnum() ? ENUM : TYPES.get(clazz);
      return (result != null ? result : OTHER);
    }
  }

  /** The different ways a @Parameter may be declared. */
  static enum Mode {STATIC_VALUES, STATIC_LOOP, DYNAMIC_CONFIG, DYNAMIC_FIELD}

  static final class TimeoutInfo {
    String method;
    Timeout timeout;
    TimeoutInfo(String m, Timeout t) {method = m; timeout = t;}
  }

  /**
   * An immutable value class that provides information about a parameter of a test element's class.
   */
  @Immutable
  public final static class ParameterInfo {
    /** Object.clone() method for cloning parameter values. */
    private final static Method OBJECT_CLONE = Reflector.getAccessibleMethod(Object.class, "clone");
    private final String name;
    private final TestElementAnchor testElement;
    private final boolean inherited;
    private final Class<?> type;
    private final Parameter parameter;
    private final ParameterInfo tupelWith;
    private final LogFormat format;
    private final Description description;
    private final Object value;
    private final String string;

    ParameterInfo(TestElementAnchor owner, TestParameter parameter, ParameterInfo cartesianProductWith) {
      Object value = parameter.getValue();

      name = parameter.getName();
      testElement = parameter.getSourceElement();
      // True when the parameter belongs to an anchor other than owner. getParameterInfo() passes
      // the anchor it was called on, so parameters of enclosing elements count as inherited.
      inherited = (testElement != owner);
      type = parameter.getFieldType();
      this.parameter = parameter.getAnnotation();
      tupelWith = cartesianProductWith;
      format = parameter.getLogFormat();
      description = parameter.getDescription();
      // Fixed at construction; it does not follow later changes of the parameter.
      string = parameter.getRepresentation();

      // Clone the value if easily possible.
      if (value != null) {
        try {
          if (!ClassUtil.isImmutable(value.getClass())) {
            if (value instanceof Cloneable)
              value = Reflector.invoke(OBJECT_CLONE, value);
            else if (value instanceof Serializable)
              value = ClassUtil.clone((Serializable)value);
          }
        }
        catch(RuntimeException rx) {
          // Cannot clone; keep the original value.
        }
      }
      this.value = value;
    }

    /**
     * Provides the name of the test element class' parameter.
     * @return Name of test element class' @Parameter-ized field.
     */
    public String getName() {
      return name;
    }

    /**
     * Provides the test element the parameter belongs to.
     * @return Anchor of the test element.
     */
    public TestElementAnchor getTestElement() {
      return testElement;
    }

    /**
     * Provides the type of the parameter.
     * @return Parameter field's type.
     */
    public Class<?> getType() {
      return type;
    }

    /**
     * @return the {@link Parameter} annotation of the parameter field.
     */
    public Parameter getParameter() {
      return parameter;
    }

    /**
     * Returns the parameter this parameter is in a cartesian product with.
     * @return <code>null</code> if there is no cartesian product.
     */
    public ParameterInfo getCartesianProduct() {
      return tupelWith;
    }

    /**
     * Provides the format used for logging the parameter.
     * @return Format used for parameter.
     */
    public LogFormat getLogFormat() {
      return format;
    }

    /**
     * @return the parameter's description.
     */
    public Description getDescription() {
      return description;
    }

    /**
     * Provides the value of the parameter.
     * @return Parameter's value.
     */
    public Object getValue() {
      return value;
    }

    /**
     * Returns a string representation of the parameter's value appropriate for parameter string generation.
     * @return String representation of parameter value appropriate for parameter string generation.
     */
    public String asString() {
      return string;
    }

    /** @return true if this parameter is in a cartesian product with another parameter. */
    public boolean hasCartesianProduct() {
      return tupelWith != null;
    }

    /** @return true if this parameter has been inherited from a super class. */
    public boolean isInherited() {
      return inherited;
    }
  }

  /**
   * Special type of parameter, encapsulating the physical test element field.
   * Instances of this class are <b>not</b> immutable!
   */
  final class TestParameter {
    /** Maximum unsigned value of a byte. */
    private final static long BYTE_MAX_VALUE_UNSIGNED = 255L;
    /** Maximum unsigned value of a short. */
    private final static long SHORT_MAX_VALUE_UNSIGNED = 65535L;
    /** Maximum unsigned value of a int. */
    private final static long INT_MAX_VALUE_UNSIGNED = 4294967295L;

    /** Index of parameter in declaration order. */
    private final int index;
    /** Field wrapped by this TestParameter object. */
    private final Field field;
    /** Type of parameter field. */
    final Type type;
    /** Parameter annotation of the field. */
    private final Parameter parameter;
    /** Parameter's log format. */
    private final LogFormat format;
    /** Mode in effect for parameter (static loop or static/dynamic values). */
    private final Mode mode;
    /** Source of the values iterated by currentValues. */
    private Object values;

    /** If current value of parameter was requested via setRepresentation(). */
    private boolean hasRepresentation;
    /** Current value's representation, if requested via setRepresentation(). */
    private String representation;
    /** Parameter being in a tuple with this parameter ([cart. prod.] this*tupelWith). */
    private TestParameter tupelWith;
    /** If other parameter is in a tuple with this parameter ([cart. prod.] tupeledWith*this). */
    private TestParameter tupeledWith;
    /** Iterator used to go over the values. */
    private Iterator<?> currentValues;
    /** Current parameter value. */
    private Object currentValue;
    /** If this TestParameter has already been initialized. */
    private boolean initialized;

    /** Helper class to implement a loop parameter.*/
    class Loop<N extends Number> implements Cloneable, Iterator<N> {
      private N start;
      private N end;
      private N step;
      /** Current value (relative to current parameter). */
      private N current;
      private N next;
      Loop(N start, N end, N step) {
        this.start = start;
        this.end = end;
        this.step = step;
        next = null;
        current = null;
      }
      @Override
      public Loop<N> clone() {
        Loop<N> result = null;
        // A shallow copy suffices because the boxed numbers are immutable.
        // CloneNotSupportedException cannot occur, since Loop implements Cloneable.
        try {@SuppressWarnings("unchecked") Loop<N> r = (Loop<N>)super.clone(); result = r;}
        catch(CloneNotSupportedException cnsx) {/*NOP*/}
        return result;
      }
      @Override
      @SuppressFBWarnings(value="FE_FLOATING_POINT_EQUALITY",
      justification="comparing for equalitiy is intended here")
      public boolean hasNext() {
        if (next == null) {
          // The first value is always start; it is produced without comparing it to end.
          if (current == null)
            next = start;
          else {
            switch (type) {
              case BYTE  :
              case CHAR  :
              case SHORT :
              case INT   :
              case LONG  :
                // All integral loops count in long arithmetic. The Long values are narrowed to the
                // field type only in setNextParameterValue().
                long lNext = current.longValue() + step.longValue();
                // A zero step would produce the same value forever, so it is rejected.
                if (lNext == current.longValue())
                  throw illegalState("loopStep=" + step + " is too little and would not lead to a new value when being added to " + current);
                switch (type) {
                  // Ranges accept both the signed and the unsigned reading of the type. Example
                  // for byte: -128 to 255 are allowed, and 200 is later stored as (byte)200 = -56.
                  case BYTE  : if (lNext < Byte.MIN_VALUE || lNext > BYTE_MAX_VALUE_UNSIGNED)
                                 throw illegalArgument("loop value " + lNext + " is out of range for byte (has more than 8 significant bits)");
                               break;
                  case CHAR  : if (lNext < Character.MIN_VALUE || lNext > Character.MAX_VALUE)
                                 throw illegalArgument("loop value " + lNext + " is out of range for char (is negative or has more than 16 significant bits)");
                               break;
                  case SHORT : if (lNext < Short.MIN_VALUE || lNext > SHORT_MAX_VALUE_UNSIGNED)
                                 throw illegalArgument("loop value " + lNext + " is out of range for short (has more than 16 significant bits)");
                               break;
                  case INT   : if (lNext < Integer.MIN_VALUE || lNext > INT_MAX_VALUE_UNSIGNED)
                                 throw illegalArgument("loop value " + lNext + " is out of range for int (has more than 32 significant bits)");
                               break;
                  case LONG  : break;
                  default    : throw illegalState("illegal @Parameter type: " + type);
                }
                next = ((step.longValue() < 0) ? (lNext >= end.longValue()) : (lNext <= end.longValue())) ? (N)Long.valueOf(lNext) : null;
                break;
              case FLOAT :
                float fNext = current.floatValue() + step.floatValue();
                // A float step too small to change the value is rejected as well. Example: 1.0E8f
                // + 1f rounds back to 1.0E8f, because a float keeps only 24 significant bits.
                if (fNext == current.floatValue())
                  throw illegalState("loopStep=" + step + " is too little and would not lead to a new value when being added to " + current);
                if (Float.isInfinite(fNext) || Float.isNaN(fNext))
                   throw illegalArgument("loop value " + fNext + " is out of range for float (" + (Float.isInfinite(fNext) ? "infinite" : "not-a-number") + ')');
                next = ((step.floatValue() < 0) ? (fNext >= end.floatValue()) : (fNext <= end.floatValue())) ? (N)Float.valueOf(fNext) : null;
                break;
              case DOUBLE :
                double dNext = current.doubleValue() + step.doubleValue();
                if (dNext == current.doubleValue())
                  throw illegalState("loopStep=" + step + " is too little and would not lead to a new value when being added to " + current);
                if (Double.isInfinite(dNext) || Double.isNaN(dNext))
                   throw illegalArgument("loop value " + dNext + " is out of range for double (" + (Double.isInfinite(dNext) ? "infinite" : "not-a-number") + ')');
                next = ((step.doubleValue() < 0) ? (dNext >= end.doubleValue()) : (dNext <= end.doubleValue())) ? (N)Double.valueOf(dNext) : null;
                break;
              default : throw unsupportedOperation("cannot loop @Parameter of type " + type);
            }
          }
        }
        return (next != null);
      }
      @Override
      public N next() {
        if (hasNext()) {
          current = next;
          next = null;
          return current;
        }
        else {
          // After the last value all references are dropped. A later hasNext() then finds start
          // null and keeps returning false.
          end = start = step = current = null; // Release references.
          throw new NoSuchElementException();
        }
      }
      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    } // Loop<N>

    @SuppressFBWarnings("SF_SWITCH_FALLTHROUGH")
    TestParameter(int index, Field field) throws ClassNotFoundException {
      Class<?> paraType = field.getType();
      theParaType = paraType;
      this.index = index;
      this.field = field;
      currentValues = null;
      currentValue = null;
      initialized = false;
      type = Type.lookup(paraType);
      parameter = field.getAnnotation(Parameter.class);
      format = field.getAnnotation(LogFormat.class);
      tupelWith = tupeledWith = null;
      if (parameter == null)
        throw illegalArgument("field is not @Parameter-ized");
      if (type == null)
        throw unsupportedOperation(paraType.getSimpleName() + " is not a valid type for @Parameter-ized field");
      // Sanity checks.
      if (Modifier.isFinal(field.getModifiers()))
        throw unsupportedOperation("field may not be final");
      boolean hasValues = parameter.values().trim().length() > 0;
      boolean hasLoopStart = parameter.loopStart().trim().length() > 0;
      boolean hasLoopEnd = parameter.loopEnd().trim().length() > 0;
      boolean hasLoopStep = parameter.loopStep().trim().length() > 0;
      boolean hasClass = parameter.fromClass() != Parameter.class;
      boolean hasField = parameter.fromClassField().trim().length() > 0;
      boolean hasConfig = parameter.fromConfiguration().trim().length() > 0;
      // Each parameter takes its values from exactly one source: values, a loop (all three of
      // loopStart, loopEnd and loopStep), fromConfiguration, or fromClass together with
      // fromClassField.
      if (hasValues && (hasLoopStart || hasLoopEnd || hasLoopStep))
        throw unsupportedOperation("may declare either values or loopStart/loopEnd/loopStep");
      if (hasValues && hasConfig)
        throw unsupportedOperation("may declare either values or fromConfiguration");
      if (hasValues && (hasClass || hasField))
        throw unsupportedOperation("may declare either values or fromClass/fromClassField");
      if ((hasLoopStart || hasLoopEnd || hasLoopStep) && hasConfig)
        throw unsupportedOperation("may declare either loopStart/loopEnd/loopStep or fromConfiguration");
      if ((hasLoopStart || hasLoopEnd || hasLoopStep) && (hasClass || hasField))
        throw unsupportedOperation("may declare either loopStart/loopEnd/loopStep or fromClass/fromClassField");
      if (hasConfig && (hasClass || hasField))
        throw unsupportedOperation("may declare either fromConfiguration or fromClass/fromClassField");
      if ((hasLoopStart || hasLoopEnd || hasLoopStep) && !(hasLoopStart && hasLoopEnd && hasLoopStep))
        throw unsupportedOperation("must declare loopStart and loopEnd and loopStep for loop parameterization");
      if ((hasClass || hasField) && !(hasClass && hasField))
        throw unsupportedOperation("must declare fromClass and fromClassField for runtime parameterization");
      // Get mode.
      mode = hasValues ? Mode.STATIC_VALUES :
             hasLoopStart ? Mode.STATIC_LOOP :
             hasConfig ? Mode.DYNAMIC_CONFIG :
             hasClass ? Mode.DYNAMIC_FIELD : null;
      // mode is null only if no source was declared at all.
      if (mode != null) {
        switch (mode) {
          // Text values cannot be converted to an OTHER type, so 'values' is rejected for it.
          case STATIC_VALUES  : if (type == Type.OTHER)
                                  throw unsupportedOperation("cannot have 'values' for type " + paraType.getSimpleName());
                                break;
          case STATIC_LOOP    : long lStart;
                                long lEnd;
                                long lStep;
                                switch (type) {
                                  case BYTE  :
                                  case CHAR  :
                                  case SHORT :
                                  case INT  :
                                  case LONG :
                                    try {lStart = StringUtil.parseLong(parameter.loopStart().trim());}
                                    catch(NumberFormatException nfx) {throw illegalArgument("invalid " + paraType.getSimpleName() + " value loopStart=" + parameter.loopStart(), nfx);}
                                    try {lEnd = StringUtil.parseLong(parameter.loopEnd().trim());}
                                    catch(NumberFormatException nfx) {throw illegalArgument("invalid " + paraType.getSimpleName() + " value loopEnd=" + parameter.loopEnd(), nfx);}
                                    try {lStep = StringUtil.parseLong(parameter.loopStep().trim());}
                                    catch(NumberFormatException nfx) {throw illegalArgument("invalid " + paraType.getSimpleName() + " value loopStep=" + parameter.loopStep(), nfx);}
                                    switch (type) {
                                      case BYTE  : if (lStart < Byte.MIN_VALUE || lStart > BYTE_MAX_VALUE_UNSIGNED)
                                                     throw illegalArgument("value loopStart=" + parameter.loopStart() + " is out of range for byte (has more than 8 significant bits)");
                                                   if (lEnd < Byte.MIN_VALUE || lEnd > BYTE_MAX_VALUE_UNSIGNED)
                                                     throw illegalArgument("value loopEnd=" + parameter.loopEnd() + " is out of range for byte (has more than 8 significant bits)");
                                                   if (lStep < Byte.MIN_VALUE || lStep > BYTE_MAX_VALUE_UNSIGNED)
                                                     throw illegalArgument("value loopStep=" + parameter.loopStep() + " is out of range for byte (has more than 8 significant bits)");
                                                   values = new Loop<Long>(lStart, lEnd, lStep);
                                                   break;
                                      case CHAR  : if (lStart < Character.MIN_VALUE || lStart > Character.MAX_VALUE)
                                                     throw illegalArgument("value loopStart=" + parameter.loopStart() + " is out of range for char (is negative or has more than 16 significant bits)");
                                                   if (lEnd < Character.MIN_VALUE || lEnd > Character.MAX_VALUE)
                                                     throw illegalArgument("value loopEnd=" + parameter.loopEnd() + " is out of range for char (is negative or has more than 16 significant bits)");
                                                   // With Character.MIN_VALUE as lower bound, a char
                                                   // loopStep cannot be negative, so char loops only
                                                   // count upward.
                                                   if (lStep < Character.MIN_VALUE || lStep > Character.MAX_VALUE)
                                                     throw illegalArgument("value loopStep=" + parameter.loopStep() + " is out of range for char (is negative or has more than 16 significant bits)");
                                                   values = new Loop<Long>(lStart, lEnd, lStep);
                                                   break;
                                      case SHORT : if (lStart < Short.MIN_VALUE || lStart > SHORT_MAX_VALUE_UNSIGNED)
                                                     throw illegalArgument("value loopStart=" + parameter.loopStart() + " is out of range for short (has more than 16 significant bits)");
                                                   if (lEnd < Short.MIN_VALUE || lEnd > SHORT_MAX_VALUE_UNSIGNED)
                                                     throw illegalArgument("value loopEnd=" + parameter.loopEnd() + " is out of range for short (has more than 16 significant bits)");
                                                   if (lStep < Short.MIN_VALUE || lStep > SHORT_MAX_VALUE_UNSIGNED)
                                                     throw illegalArgument("value loopStep=" + parameter.loopStep() + " is out of range for short (has more than 16 significant bits)");
                                                   values = new Loop<Long>(lStart, lEnd, lStep);
                                                   break;
                                      case INT   : if (lStart < Integer.MIN_VALUE || lStart > INT_MAX_VALUE_UNSIGNED)
                                                     throw illegalArgument("value loopStart=" + parameter.loopStart() + " is out of range for int (has more than 32 significant bits)");
                                                   if (lEnd < Integer.MIN_VALUE || lEnd > INT_MAX_VALUE_UNSIGNED)
                                                     throw illegalArgument("value loopEnd=" + parameter.loopEnd() + " is out of range for int (has more than 32 significant bits)");
                                                   if (lStep < Integer.MIN_VALUE || lStep > INT_MAX_VALUE_UNSIGNED)
                                                     throw illegalArgument("value loopStep=" + parameter.loopStep() + " is out of range for int (has more than 32 significant bits)");
                                                   values = new Loop<Long>(lStart, lEnd, lStep);
                                                   break;
                                      case LONG  : values = new Loop<Long>(lStart, lEnd, lStep);
                                                   break;
                                      default    : throw illegalState("implementation corrupt, please fix");
                                    }
                                    break;
                                  case FLOAT :
                                    Float fStart;
                                    Float fEnd;
                                    Float fStep;
                                    try {fStart = Float.valueOf(parameter.loopStart().trim());}
                                    catch(NumberFormatException nfx) {throw illegalArgument("invalid float value loopStart=" + parameter.loopStart(), nfx);}
                                    try {fEnd = Float.valueOf(parameter.loopEnd().trim());}
                                    catch(NumberFormatException nfx) {throw illegalArgument("invalid float value loopEnd=" + parameter.loopEnd(), nfx);}
                                    try {fStep = Float.valueOf(parameter.loopStep().trim());}
                                    catch(NumberFormatException nfx) {throw illegalArgument("invalid float value loopStep=" + parameter.loopStep(), nfx);}
                                    values = new Loop<Float>(fStart, fEnd, fStep);
                                    break;
                                  case DOUBLE :
                                    Double dStart;
                                    Double dEnd;
                                    Double dStep;
                                    try {dStart = Double.valueOf(parameter.loopStart().trim());}
                                    catch(NumberFormatException nfx) {throw illegalArgument("invalid double value loopStart=" + parameter.loopStart(), nfx);}
                                    try {dEnd = Double.valueOf(parameter.loopEnd().trim());}
                                    catch(NumberFormatException nfx) {throw illegalArgument("invalid double value loopEnd=" + parameter.loopEnd(), nfx);}
                                    try {dStep = Double.valueOf(parameter.loopStep().trim());}
                                    catch(NumberFormatException nfx) {throw illegalArgument("invalid double value loopStep=" + parameter.loopStep(), nfx);}
                                    values = new Loop<Double>(dStart, dEnd, dStep);
                                    break;
                                  default : throw unsupportedOperation("cannot have loopStart/loopEnd/loopStep for type " + paraType.getSimpleName());
                                }
                                break;
          case DYNAMIC_CONFIG : String fromConfig = parameter.fromConfiguration().trim();
                                if (!fromConfig.startsWith("[") || fromConfig.indexOf(']') < 0 || fromConfig.indexOf(']') != fromConfig.lastIndexOf(']'))
                                  throw illegalArgument("invalid value fromConfiguration=" + fromConfig + " (value must be either \"[<config-section-name]\" or \"[<config-section-name]<key-name>\")");
                                if (type == Type.OTHER)
                                  throw unsupportedOperation("cannot have 'fromConfiguration' for type " + paraType.getSimpleName());
                                break;
          case DYNAMIC_FIELD  : try { // [fromClass, fromClassField] required; make sure both are present and valid.
                                Field from = getParameterField(parameter.fromClass(), parameter.fromClassField().trim(), false);
                                Class<?> fromType = from.getType();
                                TestElementAnchor fromElement = getParameterSourceElement(parameter.fromClass());
                                // A field of a class that is not an enclosing test element has no
                                // instance to be read from, so it must be static.
                                if (fromElement == null && !Modifier.isStatic(from.getModifiers()))
                                  throw unsupportedOperation("fromClassField=" + from.getName() + " of fromClass=" + parameter.fromClass().getSimpleName() + ".class must be static (since " + parameter.fromClass().getSimpleName() + " is not a surrounding test element)");
                                // Collections, Iterators, Iterables and String[] are accepted as
                                // source for every type except OTHER. Their elements are converted
                                // or checked one by one in setNextParameterValue().
                                boolean notAsiggnable = !Collection.class.isAssignableFrom(fromType) &&
                                                        !Iterator.class.isAssignableFrom(fromType) &&
                                                        !Iterable.class.isAssignableFrom(fromType) &&
                                                         fromType != String[].class;
                                switch (type) {
                                  case FLOAT   :
                                  case DOUBLE  :
                                    // Falls through, so float and double fields also accept the
                                    // integral array types below. Each &= leaves notAsiggnable
                                    // true only while none of the accepted source types has
                                    // matched.
                                    notAsiggnable &= (fromType != float[].class) &&
                                                     (fromType != Float[].class) &&
                                                     (fromType != double[].class) &&
                                                     (fromType != Double[].class);
                                    // Fall-thru!
                                  case BYTE    :
                                  case CHAR    :
                                  case SHORT   :
                                  case INT     :
                                  case LONG    :
                                    notAsiggnable &= (fromType != byte[].class) &&
                                                     (fromType != Byte[].class) &&
                                                     (fromType != char[].class) &&
                                                     (fromType != Character[].class) &&
                                                     (fromType != short[].class) &&
                                                     (fromType != Short[].class) &&
                                                     (fromType != int[].class) &&
                                                     (fromType != Integer[].class) &&
                                                     (fromType != long[].class) &&
                                                     (fromType != Long[].class);
                                    break;
                                  case BOOLEAN :
                                    notAsiggnable &= (fromType != boolean[].class) && (fromType != Boolean[].class);
                                    break;
                                  case STRING  :
                                    // String fields accept any one-dimensional array. Elements
                                    // that are not strings are rendered with LogUtil.toString()
                                    // when assigned.
                                    notAsiggnable &= (!fromType.isArray() || fromType.getComponentType().isArray());
                                    break;
                                  case ENUM    :
                                    notAsiggnable &= (!fromType.isArray() || !fromType.getComponentType().isEnum() || fromType.getComponentType() != paraType);
                                    break;
                                  case OTHER   :
                                    notAsiggnable = !Collection.class.isAssignableFrom(fromType) &&
                                                    !Iterator.class.isAssignableFrom(fromType) &&
                                                    !Iterable.class.isAssignableFrom(fromType) &&
                                                    (!fromType.isArray() ||
                                                     !paraType.isAssignableFrom(fromType.getComponentType()));
                                    break;
                                  default : throw illegalState("unknown @Parameter type: " + type);
                                }
                                if (notAsiggnable)
                                  throw unsupportedOperation("elements of " + parameter.fromClass().getSimpleName() + '.' + from.getName() + "'s type " +
                                                             fromType.getSimpleName() + " are not assignable to field's type " + paraType.getSimpleName());
                                }
                                catch(NoSuchFieldException nsfx) {
                                  // fromClassField is not declared in fromClass or its super classes.
                                  throw illegalArgument("invalid value fromClassField=" + parameter.fromClassField() + " (field is not declared in fromClass=" +
                                                        parameter.fromClass().getSimpleName() + ".class)", nsfx);
                                }
                                break;
        }
      }
      else
        throw unsupportedOperation("must declare either values, or loopStart/loopEnd/loopStep, or fromConfiguration, or fromClass/fromClassField");
      // Handle tupels.
      String cartesianProductWith = parameter.cartesianProductWith().trim();
      try {
        Field with;
        // The partner must be a @Parameter field of the element class, or of a superclass below
        // TestElement.
        if (cartesianProductWith.length() > 0 && (with = getParameterField(getElementClass(), cartesianProductWith, true)) != null) {
          if (with.equals(field))
            throw illegalArgument("cannot build cartesian product with same field");
          if (with.getAnnotation(Parameter.class) == null)
            throw illegalArgument("invalid value cartesianProductWith=" + cartesianProductWith + " (field " + cartesianProductWith + " is not @Parameter-ized)");
        }
      }
      catch(NoSuchFieldException nsfx) {
        throw illegalArgument("invalid value cartesianProductWith=" + cartesianProductWith + " (field " + cartesianProductWith +
                              " is not declared in test element " + getElementClass().getSimpleName() + ".class)", nsfx);
      }
      // The field may be private; it is made accessible for the later reflective reads and writes.
      field.setAccessible(true);
    }

    boolean hasCartesianProduct() {
      return (getCartesianProductName().length() > 0);
    }

    /**
     * @return Returns the maximum index of this parameter and that of a parameter it is in a cartesian product with.
     */
    int getMaxIndex() {
      // Recurses along the chain. execute() uses the result to size its arrays.
      return ((tupelWith != null) ? Math.max(index, tupelWith.getMaxIndex()) : index);
    }

    String getName() {
      return field.getName();
    }

    String getFieldName() {
      return (field.getDeclaringClass().getSimpleName() + '.' + field.getName());
    }

    Class<?> getFieldType() {
      return field.getType();
    }

    /**
     * @return the {@link Parameter} annotation on the field.
     */
    Parameter getAnnotation() {
      return parameter;
    }

    Description getDescription() {
      return field.getAnnotation(Description.class);
    }

    LogFormat getLogFormat() {
      return format;
    }

    String getCartesianProductName() {
      return parameter.cartesianProductWith().trim();
    }

    TestParameter getCartesianProduct() {
      return tupelWith;
    }

    /**
     * Creates a cartesian product of this and the other parameter. All permutations of their values are
     * later generated and set to the field instances.
     * @param other The other TestParameter to build a cartesian product with.
     */
    void setCartesianProductWith(TestParameter other) {
      // Make sure no cyclic cartesian product is being built:
      StringBuilder chain = new StringBuilder(getName());
      // Walks the chain starting at other; reaching this again means a cycle. Example: with b
      // already chained to a, chaining a to b builds "a->b->a" and fails.
      for (TestParameter next = other; next != null; next = next.tupelWith) {
        chain.append("->").append(next.getName());
        if (next == this)
          throw illegalState("cannot build cyclic cartesian product (" + chain.toString() + ')');
      }
      // Each parameter has at most one partner on each side, so every cartesian product is a
      // linear chain.
      if (tupelWith != null && tupelWith != other)
        throw illegalState("can either build cartesian product (" + getName() + "->" + tupelWith.getName() + ") or (" +
                           getName() + "->" + other.getName() + "), not both");
      if (other.tupeledWith != null && other.tupeledWith != this)
        throw illegalState("cannot build cartesian product (" + getName() + "->" + other.getName() + "); '" + other.getName() +
                           "' is already in cartesian product (" + other.tupeledWith.getName() + "->" + other.getName() + ')');
      tupelWith = other;
      other.tupeledWith = this;
    }

    /**
     * Walks up the execution tree to the anchor whose class is clazz. If a class cannot be loaded
     * the search ends with null, which callers treat as "not a surrounding element".
     */
    private TestElementAnchor getParameterSourceElement(Class<?> clazz) {
      TestElementAnchor element = TestElementAnchor.this;
      try {
        // Find the enclosing element whose class is the parameter source class.
        while(element != null && element.getElementClass() != clazz)
          element = element.getParent();
      }
      catch(ClassNotFoundException cnfx) {
        element = null;
      }
      return element;
    }

    TestElementAnchor getSourceElement() {
      return TestElementAnchor.this;
    }

    /**
     * Returns the field with the given name that is declared in <code>clazz</code> or its super types
     * (up to {@link TestElement}).
     * @param clazz The class to start searching from (e.g. test element class).
     * @param name The name of the field.
     * @param isParameter if <code>true</code>, the field must be @{@link Parameter}-ized, too.
     * @return Field reflection object.
     * @throws NoSuchFieldException if <code>clazz</code> and its super types do not declare such a field.
     */
    private Field getParameterField(Class<?> clazz, String name, boolean isParameter) throws NoSuchFieldException {
      // The search stops below TestElement, so a field declared in TestElement itself is never
      // found. With isParameter set, a field without @Parameter counts as missing and the search
      // goes on in the superclass.
      try {
        Field result = clazz.getDeclaredField(name);
        if (isParameter && result.getAnnotation(Parameter.class) == null)
          throw new NoSuchFieldException(name);
        return result;
      }
      catch(NoSuchFieldException nsfx) {
        if (clazz.getSuperclass() == TestElement.class)
          throw nsfx;
      }
      return getParameterField(clazz.getSuperclass(), name, isParameter);
    }

    /**
     * @return string representation of this parameter without the part of the parameter it is in a
     * cartesian product with.
     */
    String getRepresentation() {
      // Strips the cartesian part, i.e. '*' plus the partner's string. Example: "@a=1*@b=2" with
      // partner "@b=2" keeps 9 - (4 + 1) = 4 characters, giving "@a=1".
      String result = toString();
      if (tupelWith != null)
        result = result.substring(0, result.length() - (tupelWith.toString().length() + 1));
      return result;
    }

    /**
     * Sets the parameter value representation.
     * @param representation String to be used as parameter representation.
     */
    void setRepresentation(String representation) {
      hasRepresentation = true;
      this.representation = representation;
    }

    /** @return parameter's current value if execution of its test element has already begun; <code>null</code> otherwise */
    Object getValue() {
      // Values are only reported while the element is executing.
      return (instance != null ? currentValue : null);
    }

    /** @return parameter string of this parameter (and the parameters in a cartesian product with it). */
    @Override
    public String toString() {
      StringBuilder result = new StringBuilder();
      String stringValue;
      // Before execution the result is "@name". During execution it is "@name=value", or only the
      // representation set via setRepresentation(). An empty representation yields an empty
      // string, which the callers skip.
      if (instance == null || !hasRepresentation)
        result.append('@').append(getName());
      if (instance != null) {
        if (hasRepresentation) {
          stringValue = (representation != null ? representation : "");
        }
        else {
          stringValue = LogUtil.toString(currentValue, format, true);
          // A truncated string has exactly paramLength characters and ends in an ellipsis. Example
          // with paramLength 32: a 40-character value keeps its first 31 characters plus the
          // ellipsis. A quoted value keeps its first 30 characters plus the ellipsis and the
          // closing quote. paramLength must be at least 2 while truncation is on.
          if (restrictParamLength && stringValue.length() > paramLength) {
            stringValue = ((stringValue.startsWith("\"") && stringValue.endsWith("\"")) ?
                           stringValue.substring(0, paramLength - 2) + "\u2026\"" :
                           stringValue.substring(0, paramLength - 1) + '\u2026');
          }
          result.append('=');
        }
        // Replace all white-space characters by '_'.
        char[] chars = stringValue.toCharArray();
        for (int i = 0; i < chars.length; i++) {
          if (Character.isWhitespace(chars[i]))
            chars[i] = '_';
        }
        result.append(chars);
      }
      if (tupelWith != null && (stringValue = tupelWith.toString()).length() > 0)
        result.append('*').append(stringValue);
      return result.toString();
    }

    /**
     * Fills <code>parameters[index]</code> with this and does the same for the parameters in the cartesian product chain.
     * Fills <code>defaultRepresentations[index]</code> with the parameters default representation.
     * @param parameters Array to be filled with this (at <code>index</code>).
     * @param defaultRepresentations <code>[index]</code> will be filled with the parameters default representation.
     */
    void storeToArray(TestParameter[] parameters, String[] defaultRepresentations) {
      // Computed before the recursion so the cutoff applies to this same string.
      // defaultRepresentations[index] then holds only this parameter's own part.
      String default_ = this.toString();
      int cutoff = 0;
      parameters[index] = this;
      if (tupelWith != null) {
        tupelWith.storeToArray(parameters, defaultRepresentations);
        cutoff = tupelWith.toString().length() + 1;
      }
      defaultRepresentations[index] = default_.substring(0, default_.length() - cutoff);
    }

    /**
     * Runs its body once per initialization cycle and caches the source in values. A Collection,
     * array or configuration entry is therefore a snapshot taken at the first init(); later cycles
     * only re-iterate it.
     */
    @SuppressWarnings("unchecked")
    boolean init() {
      if (initialized == false) {
        List<Object> list = null;
        if (mode == null)
          throw illegalState("illegal @Parameter mode: " + mode);
        hasRepresentation = false;
        representation = null;
        currentValue = null;
        if (values != null) {
          switch (mode) {
            case STATIC_VALUES  :
            case DYNAMIC_CONFIG :
            case DYNAMIC_FIELD  :
                                  // A plain Iterator cannot be replayed, so a fromClassField of
                                  // Iterator type supports a single pass. A second init(), e.g. a
                                  // partner restart or a repeated execution, fails here.
                                  if (values instanceof Iterator)
                                    throw unsupportedOperation("cannot re-initialize parameter from an iterator");
                                  currentValues = ((Iterable<Object>)values).iterator();
                                  break;
            // Cloned so the template in values stays at its start position, and every
            // initialization begins again at loopStart.
            case STATIC_LOOP    : currentValues = ((Loop<?>)values).clone(); //--> Cloning keeps the original loop for later runs.
                                  break;
            default             : throw illegalState("unknown @Parameter mode: " + mode);
          }
        }
        else {
          switch (mode) {
            case STATIC_VALUES  : // Create List of values from 'parameter.values'.
                                  // For char, each character of the trimmed values string is one
                                  // value, with no splitting; e.g. "abc" yields 'a', 'b', 'c'.
                                  if (type == Type.CHAR) {
                                    char[] chars = parameter.values().trim().toCharArray();
                                    list = new ArrayList<Object>(chars.length);
                                    for (char c: chars)
                                      list.add(Character.valueOf(c));
                                  }
                                  else if (type == Type.ENUM && parameter.values().equalsIgnoreCase("ALL_ENUM_VALUES")) {
                                    list = new ArrayList<Object>(); //--> raw type (any enum).
                                    Object[] constants = field.getType().getEnumConstants(); //--> always non-null (@Parameter field of enum type)
                                    for (int i = 0; i < constants.length; i++)
                                      list.add(constants[i]);
                                  }
                                  if (list == null)
                                    list = new ArrayList<Object>(Arrays.asList(StringUtil.splitMultiValues(parameter.values(), false)));
                                  values = list;
                                  currentValues = list.iterator();
                                  break;
            case DYNAMIC_CONFIG : String configInfo = parameter.fromConfiguration().trim();
                                  // The format is "[section]key": the section is the text between
                                  // '[' and ']', the key is the rest. Example: "[S]k" reads key k
                                  // of section S, while "[S]" iterates all entries of section S.
                                  ConfigSection section = TRex.getCurrentTestRun().getConfiguration().getSection(configInfo.substring(1, configInfo.indexOf(']')));
                                  String key = configInfo.substring(configInfo.indexOf(']') + 1);
                                  list = new ArrayList<Object>();
                                  if (key.length() == 0)
                                    for (String entry: section)
                                      list.add(entry);
                                  else if (type == Type.CHAR) {
                                    // For a char field, each character of the configured value is
                                    // one parameter value.
                                    char[] chars = section.getValue(key, "").trim().toCharArray();
                                    for (char c: chars)
                                      list.add(Character.valueOf(c));
                                  }
                                  else {
                                    for (String value: section.getValue(key, new String[0], new char[0]))
                                      list.add(value);
                                  }
                                  values = list;
                                  currentValues = list.iterator();
                                  break;
            case DYNAMIC_FIELD  : Field from = Reflector.getAccessibleField(parameter.fromClass(), parameter.fromClassField().trim());
                                  Class<?> fromType = from.getType();
                                  TestElementAnchor fromElement = getParameterSourceElement(parameter.fromClass());
                                  // A static field is read without an instance; otherwise the
                                  // enclosing element's current instance is used.
                                  Object fromValue = Reflector.getField(from, ((fromElement != null) ? fromElement.instance : null));
                                  list = new ArrayList<Object>(); // List storage not required for Iterator/Iterable.
                                  if (fromValue != null) {
                                    // Collections and arrays are copied here, so later changes to
                                    // the source are not seen. An Iterable is kept and iterated
                                    // afresh at each init(); an Iterator is consumed directly.
                                    if (Collection.class.isAssignableFrom(fromType)) {
                                      for (Object value: (Collection<?>)fromValue)
                                        list.add(value);
                                      currentValues = list.iterator();
                                      values = list;
                                    }
                                    else if (Iterator.class.isAssignableFrom(fromType))
                                      values = currentValues = (Iterator<?>)fromValue;
                                    else if (Iterable.class.isAssignableFrom(fromType)) {
                                      values = fromValue;
                                      currentValues = ((Iterable<?>)fromValue).iterator();
                                    }
                                    else if (fromType.isArray()) { // array.
                                      int n = Array.getLength(fromValue);
                                      for (int i = 0; i < n; i++)
                                        list.add(Array.get(fromValue, i));
                                      currentValues = list.iterator();
                                      values = list;
                                    }
                                    else
                                      throw unsupportedOperation("fromClassField=" + from.getName() + " of fromClass=" +
                                                                 parameter.fromClass().getSimpleName() + ".class has unsupported type " + fromType.getSimpleName());
                                  }
                                  else
                                    throw unsupportedOperation("fromClassField=" + from.getName() + " of fromClass=" +
                                                               parameter.fromClass().getSimpleName() + ".class is <null>");
                                  break;
            case STATIC_LOOP    : break; // Nothing to do; values already set in ctor.
            default             : throw illegalState("unknown @Parameter mode: " + mode);
          }
        }
        initialized = true;
      }
      // True only if this parameter and every parameter in its cartesian chain have at least one
      // value.
      return currentValues.hasNext() && ((tupelWith == null) || tupelWith.init());
    }

    /**
     * Returns false once neither this parameter nor its chain has a further combination.
     */
    boolean setNextParameterValue() {
      hasRepresentation = false;
      representation = null;
      // Clearing initialized lets the next init() rebuild the iterator from the cached values.
      // This is how a partner starts over for each new value of the parameter before it.
      initialized = false;
      // With a cartesian partner, this parameter keeps its current value while the partner still
      // has values. Only when the partner is exhausted does this parameter advance and restart it
      // (see the last statement below). Example: a in {1, 2} with partner b in {x, y} gives (1,x),
      // (1,y), (2,x), (2,y). The kept value is written again because execute() creates a new test
      // element instance for every run.
      if (currentValue != null && tupelWith != null) {
        if (tupelWith.setNextParameterValue()) {
          if (instance != null) Reflector.setField(field, instance, currentValue);
          return true;
        }
      }
      if (currentValues.hasNext()) {
        Object value = currentValues.next();
        long longValue;
        switch (type) {
          // Accepts numbers in -128..255 and chars up to 255; e.g. "200" becomes (byte)-56. A null
          // value passes through unchanged.
          case BYTE    : if (value instanceof String) {
                           value = StringUtil.parseLong((String)value);
                         }
                         if (value instanceof Short || value instanceof Integer || value instanceof Long) {
                           longValue = ((Number)value).longValue();
                           if (longValue < Byte.MIN_VALUE || longValue > BYTE_MAX_VALUE_UNSIGNED)
                             throw illegalArgument("value " + longValue + " is out of range for byte (has more than 8 significant bits)");
                           value = Byte.valueOf((byte)longValue);
                         }
                         else if (value instanceof Character) {
                           int intValue = ((Character)value).charValue();
                           if (intValue > BYTE_MAX_VALUE_UNSIGNED)
                             throw illegalArgument("value " + intValue + " is out of range for byte (has more than 8 significant bits)");
                           value = Byte.valueOf((byte)intValue);
                         }
                         else if (value != null && !(value instanceof Byte))
                           throw illegalArgument("type " + value.getClass().getSimpleName() + " is not assignable to field's type " + field.getType().getSimpleName());
                         break;
          // A String must have exactly one character. Integer and Long values are range-checked as
          // char codes.
          case CHAR    : if (value instanceof String) {
                           if (((String)value).length() == 1)
                             value = Character.valueOf(((String)value).charAt(0));
                           else
                             throw illegalArgument("value \"" + (String)value + "\" cannot be assigned to field's type " + field.getType().getSimpleName());
                         }
                         else if (value instanceof Byte || value instanceof Short) {
                           value = Character.valueOf((char)((Number)value).intValue());
                         }
                         else if (value instanceof Integer || value instanceof Long) {
                           longValue = ((Number)value).longValue();
                           if (longValue < Character.MIN_VALUE || longValue > Character.MAX_VALUE)
                             throw illegalArgument("value " + longValue + " is out of range for char (is negative or has more than 16 significant bits)");
                           value = Character.valueOf((char)longValue);
                         }
                         else if (value != null && !(value instanceof Character))
                           throw illegalArgument("type " + value.getClass().getSimpleName() + " is not assignable to field's type " + field.getType().getSimpleName());
                         break;
          case SHORT   : if (value instanceof String) {
                           value = StringUtil.parseLong((String)value);
                         }
                         if (value instanceof Integer || value instanceof Long) {
                           longValue = ((Number)value).longValue();
                           if (longValue < Short.MIN_VALUE || longValue > SHORT_MAX_VALUE_UNSIGNED)
                             throw illegalArgument("value " + longValue + " is out of range for short (has more than 16 significant bits)");
                           value = Short.valueOf((short)longValue);
                         }
                         else if (value instanceof Character) {
                           value = Short.valueOf((short)((Character)value).charValue());
                         }
                         else if (value != null && !(value instanceof Byte) && !(value instanceof Short))
                           throw illegalArgument("type " + value.getClass().getSimpleName() + " is not assignable to field's type " + field.getType().getSimpleName());
                         break;
          // Accepts -2147483648..4294967295; e.g. 4294967295 is stored as -1.
          case INT     : if (value instanceof String) {
                           value = StringUtil.parseLong((String)value);
                         }
                         if (value instanceof Long) {
                           longValue = ((Number)value).longValue();
                           if (longValue < Integer.MIN_VALUE || longValue > INT_MAX_VALUE_UNSIGNED)
                             throw illegalArgument("value " + longValue + " is out of range for int (has more than 32 significant bits)");
                           value = Integer.valueOf((int)longValue);
                         }
                         else if (value instanceof Character) {
                           value = ((int)((Character)value).charValue());
                         }
                         else if (value != null && !(value instanceof Byte) && !(value instanceof Short) && !(value instanceof Integer))
                           throw illegalArgument("type " + value.getClass().getSimpleName() + " is not assignable to field's type " + field.getType().getSimpleName());
                         break;
          case LONG    : if (value instanceof String) {
                           value = StringUtil.parseLong((String)value);
                         }
                         else if (value instanceof Character) {
                           value = Integer.valueOf((int)((Character)value).charValue());
                         }
                         else if (value != null && !(value instanceof Byte) && !(value instanceof Short) && !(value instanceof Integer) && !(value instanceof Long))
                           throw illegalArgument("type " + value.getClass().getSimpleName() + " is not assignable to field's type " + field.getType().getSimpleName());
                         break;
          case FLOAT   : if (value instanceof String) {
                           try {value = Float.valueOf(((String)value).trim());}
                           catch(NumberFormatException nfx) {throw illegalArgument("invalid float value: " + ((String)value).trim(), nfx);}
                         }
                         // A Double is accepted only if the float has the same decimal form. 0.5
                         // passes; 0.123456789 (float "0.12345679") and 1.0E40 (float Infinity)
                         // are rejected.
                         if (value instanceof Double) {
                           double dValue = ((Double)value).doubleValue();
                           float fValue = (float)dValue;
                           if (!Double.toString(dValue).equals(Float.toString(fValue)))
                             throw illegalArgument("value " + dValue + " is out of range for float (cast would lead to value " + fValue + ')');
                           value = Float.valueOf(fValue);
                         }
                         else if (value instanceof Character) {
                           value = Float.valueOf((float)((Character)value).charValue());
                         }
                         if (value != null && !(value instanceof Float))
                           throw illegalArgument("type " + value.getClass().getSimpleName() + " is not assignable to field's type " + field.getType().getSimpleName());
                         break;
          case DOUBLE  : if (value instanceof String) {
                           try {value = Double.valueOf(((String)value).trim());}
                           catch(NumberFormatException nfx) {throw illegalArgument("invalid double value: " + ((String)value).trim(), nfx);}
                         }
                         else if (value instanceof Character) {
                           value = Double.valueOf((double)((Character)value).charValue());
                         }
                         else if (value != null && !(value instanceof Float) && !(value instanceof Double))
                           throw illegalArgument("type " + value.getClass().getSimpleName() + " is not assignable to field's type " + field.getType().getSimpleName());
                         break;
          case BOOLEAN : if (value instanceof String) {
                           value = StringUtil.parseBoolean((String)value);
                         }
                         else if (value != null && !(value instanceof Boolean))
                           throw illegalArgument("type " + value.getClass().getSimpleName() + " is not assignable to field's type " + field.getType().getSimpleName());
                         break;
          // Non-string values are rendered with the field's @LogFormat.
          case STRING  : if (value != null && !(value instanceof String))
                           value = LogUtil.toString(value, format, true);
                         break;
          // Strings are matched against constant names after trimming, case-sensitively.
          case ENUM    : if (value instanceof String) {
                           try {
                             @SuppressWarnings("rawtypes")
                             Object e = Enum.valueOf(field.getType().asSubclass(Enum.class), ((String)value).trim());
                             value = e;
                           }
                           catch(IllegalArgumentException iax) {
                             throw illegalArgument("invalid enum constant value \"" + ((String)value).trim() + '\"' + " for enum " + field.getType().getSimpleName(), iax);
                           }
                           catch(ClassCastException ccx) {
                             throw illegalState("field type " + field.getType().getSimpleName() + " is not an enum type", ccx);
                           }
                         }
                         else if (value != null && (!(value instanceof Enum) || ((Enum<?>)value).getDeclaringClass() != field.getType()))
                           throw illegalArgument("type " + value.getClass().getSimpleName() + " is not assignable to field's type " + field.getType().getSimpleName());
                         break;
          case OTHER   : if (value != null && !field.getType().isAssignableFrom(value.getClass()))
                           throw illegalArgument("type " + value.getClass().getSimpleName() + " is not assignable to field's type " + field.getType().getSimpleName());
                         break;
          default      : throw illegalState("unknown @Parameter type: " + type);
        }
        currentValue = value;
        if (instance != null)
          Reflector.setField(field, instance, value);
        // Advancing this parameter rewinds the partner with init() and takes its first value. The
        // combination counts only if the partner has at least one value.
        return (tupelWith != null ? (tupelWith.init() && tupelWith.setNextParameterValue()) : true);
      }
      else return false;
    }

    /**
     * The element name is the running instance's simple class name; otherwise it is the last
     * segment of the anchor name, with '$' shown as '.'. Example: "pkg.Outer$Inner" gives
     * "Outer.Inner".
     */
    IllegalArgumentException illegalArgument(String message) {
      String elementName = (instance != null ? instance.getClass().getSimpleName() : name);
      if (instance == null && elementName.indexOf('.') >= 0)
        elementName = elementName.substring(elementName.lastIndexOf('.') + 1).replace('$', '.');
      return new IllegalArgumentException("@Parameter field " + getName() + ": " + message + " [test element " + elementName + ']');
    }

    IllegalArgumentException illegalArgument(String message, Throwable cause) {
      return (IllegalArgumentException)illegalArgument(message).initCause(cause);
    }

    UnsupportedOperationException unsupportedOperation(String message) {
      String elementName = (instance != null ? instance.getClass().getSimpleName() : name);
      if (instance == null && elementName.indexOf('.') >= 0)
        elementName = elementName.substring(elementName.lastIndexOf('.') + 1).replace('$', '.');
      return new UnsupportedOperationException("@Parameter field " + getName() + ": " + message + " [test element " + elementName + ']');
    }

    IllegalStateException illegalState(String message) {
      String elementName = (instance != null ? instance.getClass().getSimpleName() : name);
      if (instance == null && elementName.indexOf('.') >= 0)
        elementName = elementName.substring(elementName.lastIndexOf('.') + 1).replace('$', '.');
      return new IllegalStateException("@Parameter field " + getName() + ": " + message + " [test element " + elementName + ']');
    }

    IllegalStateException illegalState(String message, Throwable cause) {
      return (IllegalStateException)illegalState(message).initCause(cause);
    }
  }

  /** A map that maps the TestAcceptor classes to the TestAcceptor objects. */
  private static Map<Class<? extends TestAcceptor<?>>, TestAcceptor<?>>
          testAcceptors = Collections.synchronizedMap(new HashMap<Class<? extends TestAcceptor<?>>, TestAcceptor<?>>());
  /** Test element annotations not to log as "ignoring unknown annotation". */
  private static final Set<Class<? extends Annotation>> ignoreAnnotations;
  static {
    Set<Class<? extends Annotation>> tmp = new HashSet<Class<? extends Annotation>>();

    // Java language/infrastructure annotations:
    tmp.add(Deprecated.class);
    tmp.add(Documented.class);
    tmp.add(Inherited.class);
    tmp.add(Retention.class);
    tmp.add(Target.class);

    // Framework annotations:
    tmp.add(After.class);
    tmp.add(Before.class);
    tmp.add(Depends.class);
    tmp.add(Immutable.class);
    tmp.add(Parameter.class);
    tmp.add(Reusable.class);
    tmp.add(Timeout.class);

    // Documentation annotations:
    tmp.add(Author.class);
    tmp.add(Authors.class);
    tmp.add(CoveredRequirements.class);
    tmp.add(Description.class);
    tmp.add(References.class);
    tmp.add(TestID.class);
    tmp.add(TestShortID.class);

    // Logging/formatting annotations:
    tmp.add(Final.class);
    tmp.add(LogFormat.class);
    tmp.add(LogParam.class);
    tmp.add(NotLogged.class);

    ignoreAnnotations = Collections.unmodifiableSet(tmp);
  }

  /**
   * Static and shared by all anchors. They affect every string built by TestParameter.toString(),
   * including the recorded variant strings.
   */
  public static boolean restrictParamLength = false;
  public static int paramLength = 32;

  /** Identifier of test element represented by anchor (class name). */
  String name;
  /** The test element ID (<code>null</code> if not set). */
  private String id;
  /** The short test element ID (last part of ID or name if not set in test element). */
  private String shortID;
  /** Test element class, kept in a SoftReference and reloaded on demand. */
  SoftReference<Class<? extends TestElement>> clazz;
  /** Reference to TestElement the anchor is used for (<code>null</code> if test not executing). */
  TestElement instance;
  /** Which section was the name & id read from. */
  private ConfigSection origin;
  /** The test element anchor's parent. */
  private TestElementAnchor parent;
  /** Current state of the test element. */
  private TestState testState;
  /** Current test context; set during execute() and discarded afterwards. */
  TestContext context;
  /** Set by {@link TestElementAnchor#executeWithTimeout(TimeoutInfo, Runnable)} before launching the test. */
  volatile boolean inTimeout;
  /** Parameter fields of test element class. */
  TestParameter[] parameters;
  /**
   * List of parameter strings of the executed parameter runs, each paired with the state the
   * test has been in after this parameter run.<br>
   * Only initialized on demand.
   */
  ArrayList<Pair<String, TestState>> executedParameterVariants;
  /** Empty array returned if there are no executed parameter variants. */
  private static final Pair<String, TestState>[] NO_EXECUTED_PARAMETER_VARIANTS = new Pair[0];
  /** Map of {@link java.lang.Class}es to reference the {@link Type} of the type they represent. */
  static final Map<Class<?>, Type> TYPES = new HashMap<Class<?>, Type>();
  /** Holds the @Parameter type of the most recently created {@link TestParameter}. */
  Class<?> theParaType = null;
  /** Set of all threads executing test elements. */
  private static final HashSet<Thread> executionThreads = new HashSet<Thread>();

  /**
   * Creates new TestElementAnchor object with given name and class information.
   * @param teName Non-null identifier of test element.
   * @param teClass Class of test element this anchor is for (<code>null</code> if class not loaded).
   * @param section Identifies from which ConfigSection the name & id originate.
   */
  TestElementAnchor(String teName, Class<? extends TestElement> teClass, ConfigSection section) {
    // name must not be null. The match between name and class is checked only with assertions
    // enabled.
    if (teName == null)
      throw new NullPointerException();
    if (teClass != null)
      assert teName.equals(teClass.getName()) : "test element name (" + teName + ") does not match test element class name (" + teClass.getName() + ')';
    name = teName;
    shortID = null;
    id = null;
    // A null teClass is stored as well; getElementClass() then loads the class on first use.
    clazz = new SoftReference<Class<? extends TestElement>>(teClass);
    instance = null;
    origin = section;
    setParent(null);
    testState = TestState.NOT_EXECUTED;
    context = null;
    inTimeout = false;
    parameters = null;
    executedParameterVariants = null;
    // An empty or blank TestID or TestShortID counts as absent.
    if (teClass != null) {
      if (teClass.isAnnotationPresent(TestID.class)) {
        // Make sure empty names are converted to "null".
        id = teClass.getAnnotation(TestID.class).value();
        if (id != null && id.trim().length() == 0)
          id = null;
      }
      if (teClass.isAnnotationPresent(TestShortID.class)) {
        // Make sure empty names are converted to "null".
        shortID = teClass.getAnnotation(TestShortID.class).value();
        if (shortID != null && shortID.trim().length() == 0)
          shortID = null;
      }
    }
    // Without a TestShortID, the short ID is the part after the last '.', '/' or ' ' of the ID or
    // the name. Example: name "pkg.Outer$Inner" becomes "pkg.Outer.Inner" and then "Inner".
    if (shortID == null) {
      shortID = (id != null ? id : name.replace('$', '.'));
      shortID = shortID.substring(Math.max(shortID.lastIndexOf('.'), Math.max(shortID.lastIndexOf('/'), shortID.lastIndexOf(' '))) + 1);
    }
  }

  /**
   * Builds a String identifying the test element: the plain element name plus the parameter strings
   * of all parameterized elements from the root down to this element.
   * @return Identifier of test element including parameter strings.
   */
  public final String getElementName() {
    StringBuilder result = new StringBuilder(getPlainElementName());
    // While running, this reuses the string recorded for the current run. Otherwise the string is
    // rebuilt root-first from the current parameters. Any failure, e.g. from a @Parameter
    // declaration, falls back to the plain name.
    if (executedParameterVariants != null && instance != null)
      return result.append(executedParameterVariants.get(executedParameterVariants.size() - 1).element1).toString();
    else {
      try {
        TestElementAnchor current = this;
        Deque<TestElementAnchor> parentStack = new ArrayDeque<TestElementAnchor>();

        parentStack.push(current);
        while((current = current.parent) != null)
          parentStack.push(current);
        while(!parentStack.isEmpty()) {
          current = parentStack.pop();
          if (current.isParameterized()) {
            for (TestParameter parameter: current.parameters) {
              String paraString = parameter.toString();
              if (paraString.length() > 0)
                result.append('|').append(paraString);
            }
          }
        }
        return result.toString();
      }
      catch(Exception x) {
        return getPlainElementName();
      }
    }
  }

  /**
   * @return test element name with '$' replaced by '.'.
   */
  public final String getPlainElementName() {
    return name.replace('$', '.');
  }

  /**
   * @return <code>true</code> if the test element is a test case.
   */
  public final boolean isTestCase() {
    return this instanceof TestCaseAnchor;
  }

  /**
   * @return <code>true</code> if the test element is a test container.
   */
  public final boolean isTestContainer() {
    return this instanceof TestContainerAnchor;
  }

  /**
   * @return <code>true</code> if the test element is a test preparation (a container that is no scenario).
   */
  public final boolean isTestPreparation() {
    return (this instanceof TestContainerAnchor) && !(this instanceof TestScenarioAnchor);
  }

  /**
   * @return <code>true</code> if the test element is a test scenario.
   */
  public final boolean isTestScenario() {
    return (this instanceof TestScenarioAnchor);
  }

  /**
   * @return reference to test element instance. If the test element is currently not executing, an exception will be thrown.
   */
  public final TestElement getInstance() {
    if (instance == null)
      throw new IllegalStateException("test element " + name.replace('$', '.') + " not available because it is not currently executing");
    return instance;
  }

  /**
   * Provides the configuration section that lead to the creation of the test element this anchor object encloses.
   * @return Source ConfigSection for test element; <code>null</code> for synthetic test elements.
   */
  public final ConfigSection getOrigin() {
    return origin;
  }

  /**
   * Provides information about whether this test element is <i>synthetic</i> (i.e. has no origin section).
   * @return <code>true</code> if this test element is not explicitely configured.
   */
  public final boolean isSynthetic() {
    return (origin == null);
  }

  /**
   * Returns the scheduled parent of the test element.
   * @return enclosing test element or <code>null</code> if there is none.
   */
  public final TestElementAnchor getParent() {
    return parent;
  }

  /**
   * Sets a new parent for the test element anchor.
   * @param newParent New parent to use for test element.
   * @throws IllegalStateException if newParent is a child of this or equals this.
   */
  final void setParent(TestElementAnchor newParent) {
    // Prevents cycles: the new parent may be neither this anchor nor contained in it. Since
    // equals() compares names, an anchor with the same element name is rejected as well.
    if (newParent != null && (this.equals(newParent) || contains(newParent)))
      throw new IllegalStateException();
    parent = newParent;
  }

  /**
   * Returns the current TestState of the test element. The test state changes with time during execution.
   * @return current test state of the test element.
   */
  public final TestState getState() {
    return testState;
  }

  /**
   * Tells if the element is currently executing.
   * @return <code>true</code> if the element is currently executing.
   */
  public final boolean isExecuting() {
    return (instance != null);
  }

  /**
   * Transitions to a new test element state and propagates skipping states to the children.
   * @param state New state to set.
   * @return the element's state after the transition; callers keep it as their result, so a
   * failure already recorded (e.g. FAILED_ACCEPTOR) is not hidden by a state of lower precedence.
   */
  final TestState updateState(TestState state) {
    // Fails fast with a NullPointerException for a null state.
    state.getClass();
    TestState oldState = testState;
    TestState newState = oldState.transitionTo(state);
    // transitionTo() may keep the old state. In that case nothing is logged, recorded or
    // propagated.
    if (newState != oldState) {
      testState = newState;
      TRexLogger.LOGGER.stateChange(this, newState.toString() + ' ' + name.replace('$', '.'), newState, oldState);
      if (executedParameterVariants != null) {
        int last = executedParameterVariants.size() - 1;
        // Only the newest entry is updated, and only while it still holds the previous state, so
        // the states of finished runs stay as they were.
        if (executedParameterVariants.get(last).element2 == oldState)
          executedParameterVariants.set(last, executedParameterVariants.get(last).replace2(newState));
      }
      if (context != null)
        context.fireStateChanged(this);
      // Skipped and not-allowed states go to all children unchanged, and each child's
      // updateState() passes them further down. The context is lent to each child only for its
      // listener notifications.
      if (newState == TestState.NOT_EXECUTED_SKIPPED || newState == TestState.NOT_EXECUTED_NOT_ALLOWED) {
        for (TestElementAnchor child: this) {
          try {
            if (child.isElementAnnotationPresent(Depends.class))
              logDebug(METHOD_EXECUTE, "@" + Depends.class.getSimpleName() + ": " + ClassUtil.getSimpleClassName(child.getElementClass()) + " depends on " + ClassUtil.getSimpleClassName(child.getElementAnnotation(Depends.class).value()));
          }
          catch(ClassNotFoundException cnfx) {
            // ignored
          }
          child.context = this.context;
          child.updateState(newState);
          child.context = null;
        }
        if (context != null)
          context.fireTestSkipped(this);
      }
      else if (newState == TestState.NOT_EXECUTED_NO_PARAMETER_VALUES) {
        // Without parameter values the children are skipped; they are not marked as lacking values
        // themselves.
        for (TestElementAnchor child: this) {
          try {
            if (child.isElementAnnotationPresent(Depends.class))
              logDebug(METHOD_EXECUTE, "@" + Depends.class.getSimpleName() + ": " + ClassUtil.getSimpleClassName(child.getElementClass()) + " depends on " + ClassUtil.getSimpleClassName(child.getElementAnnotation(Depends.class).value()));
          }
          catch(ClassNotFoundException cnfx) {
            // ignored
          }
          child.context = this.context;
          child.updateState(TestState.NOT_EXECUTED_SKIPPED);
          child.context = null;
        }
      }
      else if (newState == TestState.NOT_EXECUTED_NOT_ACCEPTED) {
        // Non-acceptance is inherited by the children, and each child is reported as skipped.
        for (TestElementAnchor child: this) {
          try {
            if (child.isElementAnnotationPresent(Depends.class))
              logDebug(METHOD_EXECUTE, "@" + Depends.class.getSimpleName() + ": " + ClassUtil.getSimpleClassName(child.getElementClass()) + " depends on " + ClassUtil.getSimpleClassName(child.getElementAnnotation(Depends.class).value()));
          }
          catch(ClassNotFoundException cnfx) {
            // ignored
          }
          child.context = this.context;
          child.updateState(TestState.NOT_EXECUTED_NOT_ACCEPTED);
          child.context = null;
          if (context != null)
            context.fireTestSkipped(child);
        }
      }
    }
    return testState;
  }

  public abstract int getChildCount();

  public abstract TestElementAnchor getChild(int i);

  /**
   * Returns the class for the test element, (re-)loading it if the soft reference has been cleared.
   * After reloading, the test element's ID and short ID are determined again.
   * @return Class according to test element name.
   * @throws ClassNotFoundException if class cannot be loaded.
   */
  final Class<? extends TestElement> getElementClass() throws ClassNotFoundException {
    Class<? extends TestElement> result = clazz.get();
    // A reloaded class may carry other annotations, so ID and short ID are recomputed from it. A
    // scenario name that is not a class is created through the current test run instead.
    if (result == null) { // Class not loaded or reference cleared.
      try {
        result = ClassUtil.getClass(name).asSubclass(TestElement.class);
      }
      catch(ClassNotFoundException cnfx) {
        if (isTestScenario()) {
          try {
            // The test element could not be found as a class. See if it is a test scenario to be created.
            result = TRex.getCurrentTestRun().createScenario(name);
          }
          catch(Throwable t) {
            throw new ClassNotFoundException(name, t);
          }
        }
        else
          throw new ClassNotFoundException(name);
      }
      clazz = new SoftReference<Class<? extends TestElement>>(result);
      shortID = null;
      id = null;
      if (result.isAnnotationPresent(TestID.class)) {
        // Make sure empty names are converted to "null".
        id = result.getAnnotation(TestID.class).value();
        if (id != null && id.trim().length() == 0)
          id = null;
      }
      if (result.isAnnotationPresent(TestShortID.class)) {
        // Make sure empty names are converted to "null".
        shortID = result.getAnnotation(TestShortID.class).value();
        if (shortID != null && shortID.trim().length() == 0)
          shortID = null;
      }
      if (shortID == null) {
        shortID = (id != null ? id : name.replace('$', '.'));
        shortID = shortID.substring(Math.max(shortID.lastIndexOf('.'), Math.max(shortID.lastIndexOf('/'), shortID.lastIndexOf(' '))) + 1);
      }
    }

    return result;
  }

  /**
   * Returns the test element class's annotation of the specified type.
   * @param <A> Annotation type (e.g. {@link Description}).
   * @param annotationClass Class object for annotation type.
   * @return Annotation on test element class or <code>null</code>.
   */
  public final <A extends Annotation> A getElementAnnotation(Class<A> annotationClass) {
    try {
      return getElementClass().getAnnotation(annotationClass);
    }
    catch(ClassNotFoundException cnfx) {
      throw new IllegalStateException("failed to (re-) load test element " + name.replace('$', '.'), cnfx);
    }
  }

  /**
   * Tests if a specified annotation type is present on the test element.
   * @param annotationClass Class object for annotation type.
   * @return <code>true</code> if the specified annotation type is present on the test element.
   */
  public final boolean isElementAnnotationPresent(Class<? extends Annotation> annotationClass) {
    try {
      return getElementClass().isAnnotationPresent(annotationClass);
    }
    catch(ClassNotFoundException cnfx) {
      throw new IllegalStateException("failed to (re-) load test element " + name.replace('$', '.'), cnfx);
    }
  }

  /**
   * @return all annotations of the test element class (including inherited ones).
   */
  public final Annotation[] getElementAnnotations() {
    try {
      return getElementClass().getAnnotations();
    }
    catch(ClassNotFoundException cnfx) {
      throw new IllegalStateException("failed to (re-) load test element " + name.replace('$', '.'), cnfx);
    }
  }

  /**
   * @return all annotations declared directly on the test element class.
   */
  public final Annotation[] getDeclaredElementAnnotations() {
    try {
      return getElementClass().getDeclaredAnnotations();
    }
    catch(ClassNotFoundException cnfx) {
      throw new IllegalStateException("failed to (re-) load test element " + name.replace('$', '.'), cnfx);
    }
  }

  /**
   * Like {@link #getElementName()} but based on the value of the {@link TestID} annotation
   * if one is present on the test element.
   * @return ID of test element including parameter strings.
   */
  public final String getElementID() {
    StringBuilder result = new StringBuilder(getPlainElementID());
    // Built like getElementName(), but starting from the ID.
    if (executedParameterVariants != null && instance != null)
      return result.append(executedParameterVariants.get(executedParameterVariants.size() - 1).element1).toString();
    else {
      try {
        TestElementAnchor current = this;
        Deque<TestElementAnchor> parentStack = new ArrayDeque<TestElementAnchor>();

        parentStack.push(current);
        while((current = current.parent) != null)
          parentStack.push(current);
        while(!parentStack.isEmpty()) {
          current = parentStack.pop();
          if (current.isParameterized()) {
            for (TestParameter parameter: current.parameters) {
              String paraString = parameter.toString();
              if (paraString.length() > 0)
                result.append('|').append(paraString);
            }
          }
        }
        return result.toString();
      }
      catch(Exception x) {
        return getPlainElementID();
      }
    }
  }

  /**
   * @return the value of the {@link TestID} annotation if present, the plain element name otherwise.
   */
  public final String getPlainElementID() {
    return (id != null ? id : getPlainElementName());
  }

  /**
   * @return <code>true</code> if a {@link TestID} annotation is present on the test element.
   */
  public final boolean hasElementID() {
    return (id != null);
  }

  /**
   * Returns the short ID of the test element. The short ID is
   * <ul>
   *   <li>The value of the {@link TestShortID} annotation or</li>
   *   <li>The value of the {@link TestID} annotation or</li>
   *   <li>The test element name</li>
   * </ul>
   * where in the latter two cases the special characters are replaced and any preceding packages are cut off.<br>
   * Note: <b>This value is <u>not</u> guaranteed to be unique per test element.</b>
   * @return Short ID for test element.
   */
  public final String getElementShortID() {
    return shortID;
  }

  /**
   * Tells if the test element represented by the anchor is accepted by all its test acceptors.
   * @return <code>true</code> if the test element is accepted by all its test acceptors.
   */
  public final boolean isAccepted() {
    // Uses the current test run's configuration and notifies no listeners, so it also works while
    // context is not set.
    return isAccepted(TRex.getCurrentTestRun().getConfiguration(), false);
  }

  /**
   * Tells if the test element class has any @{@link Parameter}s.
   * @return <code>true</code> if the test element class has parameters.
   */
  public final boolean isParameterized() {
    // Built lazily on the first call and cached. getElementName(), getParameterInfo() and
    // execute() all trigger it.
    if (parameters == null) {
      try {
        Class<?> clazz = getElementClass();
        Deque<Class<?>> classStack = new ArrayDeque<Class<?>>();
        Map<String, TestParameter> parameterMap = new LinkedHashMap<String, TestParameter>();
        List<TestParameter> removeList = new ArrayList<TestParameter>();
        int index = 0;
        // Iterate up the inheritance tree to find all @Parameter fields.
        while(clazz.getSuperclass() != TestElement.class) {
          classStack.push(clazz);
          clazz = clazz.getSuperclass();
        }
        while(!classStack.isEmpty()) {
          for (Field field: classStack.pop().getDeclaredFields()) {
            if (field.getAnnotation(Parameter.class) != null) {
              TestParameter testParameter = new TestParameter(index++, field);
              TestParameter existingPara = parameterMap.put(testParameter.getName(), testParameter);
              // Names must be unique across the hierarchy, because parameters are addressed by
              // field name in cartesianProductWith and in parameter strings.
              if (existingPara != null)
                throw new UnsupportedOperationException("cannot have two @Parameter fields with identical name: " + testParameter.getFieldName() + " / " + existingPara.getFieldName());
            }
          }
        }
        // Build cartesian products.
        for (TestParameter testParameter: parameterMap.values()) {
          if (testParameter.hasCartesianProduct()) {
            TestParameter toRemove;
            // The partner leaves the top-level list, because it is iterated through the parameter
            // that names it.
            removeList.add(toRemove = parameterMap.get(testParameter.getCartesianProductName()));
            testParameter.setCartesianProductWith(toRemove);
          }
        }
        // Remove indirectly cartesian produced TestParameters from parameters list.
        for (TestParameter testParameter: removeList)
          parameterMap.remove(testParameter.getName());
        // Assigned only after all checks have passed. After an exception parameters stays null,
        // and the next call tries again.
        parameters = parameterMap.values().toArray(new TestParameter[parameterMap.size()]);
      }
      catch(ClassNotFoundException cnfx) {
        throw new IllegalStateException("failed to (re-) load test element " + name.replace('$', '.'), cnfx);
      }
    }
    return (parameters.length > 0);
  }

  /**
   * Provides the executed parameter variants and their results. The variant strings are
   * cumulative ("|...|..." over all levels).
   * @return Array of variants reflecting executed parameters ("|...|...") plus {@link TestState}s the
   *         element was in after the respective run has finished; empty if there are none.
   */
  @SuppressWarnings("unchecked")
  public final Pair<String, TestState>[] getExecutedParameterVariants() {
    return (executedParameterVariants == null ? NO_EXECUTED_PARAMETER_VARIANTS : executedParameterVariants.toArray((Pair<String, TestState>[])new Pair[executedParameterVariants.size()]));
  }

  /**
   * Provides an array of {@link ParameterInfo}s.
   * @return Array of parameter objects for the test element.
   */
  public ParameterInfo[] getParameterInfo() {
    // Parameters are listed root-first, from the outermost parameterized element down to this one.
    TestElementAnchor current = this;
    Deque<TestElementAnchor> parentStack = new ArrayDeque<TestElementAnchor>();
    List<ParameterInfo> result = new ArrayList<ParameterInfo>();

    parentStack.push(current);
    while((current = current.parent) != null)
      parentStack.push(current);
    while(!parentStack.isEmpty()) {
      current = parentStack.pop();
      if (current.isParameterized()) {
        for (TestParameter parameter: current.parameters) {
          if (parameter.hasCartesianProduct()) {
            // Insert the cartesian product chain at the current position, starting with its last element.
            Deque<TestParameter> parameterStack = new ArrayDeque<TestParameter>();
            // The chain is inserted at one position in reverse order, so it ends up head first
            // with each info linked to its successor. Example: a->b->c becomes [c], then [b, c],
            // then [a, b, c], with a linked to b's info and b linked to c's.
            int index = result.size();
            ParameterInfo productPara = null;
            parameterStack.push(parameter);
            while((parameter = parameter.getCartesianProduct()) != null)
              parameterStack.push(parameter);
            while(!parameterStack.isEmpty())
              result.add(index, productPara = new ParameterInfo(this, parameterStack.pop(), productPara));
          }
          else
            result.add(new ParameterInfo(this, parameter, null));
        }
      }
    }
    return result.toArray(new ParameterInfo[result.size()]);
  }

  /**
   * The TestElementAnchor's iterator iterates over the anchor's children.
   * @return Returns the children iterator.
   */
  public abstract Iterator<TestElementAnchor> iterator();

  /**
   * Two TestElementAnchor objects are equal, if they have the same name.
   * @return <code>true</code> if the object is a TestElementAnchor and has the same name as this node.
   */
  @Override
  public final boolean equals(Object obj) {
    // Equality is by element name only, so two anchors for the same class are equal wherever they
    // sit in the tree.
    boolean result = (obj instanceof TestElementAnchor);

    return result && this.name.equals(((TestElementAnchor)obj).name);
  }

  @Override
  public final int hashCode() {
    return name.hashCode();
  }

  /**
   * @return test element name with '$' replaced by '.'.
   */
  @Override
  public final String toString() {
    return name.replace('$', '.');
  }

  /**
   * Appends a new child to the anchor list.
   * @param element New last node to be added to list.
   * @return Return value as in {@link Collection#add(Object)}.
   */
  abstract boolean add(TestElementAnchor element);

  /**
   * Sorts elements in children list.
   */
  abstract void sort();

  abstract boolean contains(TestElementAnchor element);

  /**
   * Returns TestElementAnchor for class, if it is part of the children list.
   * @param teClass Class of test element, e.g. test case or preparation.
   * @return Returns <code>null</code>, if not part of children list.
   */
  abstract TestElementAnchor get(Class<? extends TestElement> teClass);

  /**
   * Executes the test element, once per parameter value set if it is parameterized,
   * followed by the elements to be executed after it.
   * @param cfg Configuration to be used throughout the whole test run.
   * @param context Context in which the execution is running.
   * @return {@link TestState state} after execution.
   */
  final TestState execute(Configuration cfg, TestContext context) {
    TestState result = TestState.NOT_EXECUTED;
    TestState prevState = testState;
    Class<? extends TestElement> teClass = null;
    // Add current execution thread to list of execution threads.
    addExecutionThread();
    TRexLogger.LOGGER.setTestElement(this, null);
    testState = TestState.NOT_EXECUTED;
    this.context = context;
    context.setCurrentTest(this);
    if (context.allowTestExecution(this)) {
      context.fireTestStarting(this);
      // See if we are already executing within a timeout.
      if (parent != null) {
        // A child of an element running under a timeout is itself under that timeout, and its own
        // @Timeout is then ignored.
        inTimeout = parent.inTimeout;
      }
      boolean goOn = true;
      boolean doExecute = true;
      boolean failedThisTime = false; // Must be valid after end of while-loop.
      boolean gotFilterContext = false;
      /** Filter context returned by {@link ParameterFilter#createFilterContext()}. */
      Object filterContext = null;
      try {
        teClass = getElementClass();
      }
      catch(ClassNotFoundException cnfx) {
        logError(METHOD_EXECUTE, "test element class " + name + " not found", cnfx);
        result = updateState(TestState.FAILED_NOT_FOUND);
        goOn = false;
      }
      if (teClass != null && teClass.isAnnotationPresent(Depends.class))
        logDebug(METHOD_EXECUTE, "@" + Depends.class.getSimpleName() + ": " + ClassUtil.getSimpleClassName(teClass) + " depends on " + ClassUtil.getSimpleClassName(teClass.getAnnotation(Depends.class).value()));
      try {
        if (isParameterized()) {
          boolean parameterAvailable = false;
          // References to parameter without remaining parameter values. Will be used to raise
          // an exception if at least one other parameter does still have additional parameter values.
          TestParameter hasValue = null;
          TestParameter hasNoValue = null;

          // init() rewinds every parameter to its first value for this execute() call. If no
          // parameter has a value, the element ends as NOT_EXECUTED_NO_PARAMETER_VALUES.
          for (TestParameter parameter: parameters) {
            parameterAvailable |= parameter.init();
            doExecute &= parameterAvailable;
            if (parameterAvailable && hasValue == null)
              hasValue = parameter;
            else if (!parameterAvailable && hasNoValue == null)
              hasNoValue = parameter;
          }
          if (!doExecute) {
            if (parameterAvailable)
              throw hasNoValue.illegalState("no more parameter values available while field " + hasValue.getName() + " still has parameter values available");
            result = updateState(TestState.NOT_EXECUTED_NO_PARAMETER_VALUES);
          }
        }
      }
      catch(Exception x) {
        logError(METHOD_EXECUTE, x.getMessage(), x);
        result = updateState(TestState.FAILED_PARAMETERIZATION);
        goOn = false;
      }

      // The test is allowed to run but maybe it is not accepted by acceptors.
      if (goOn && !isAccepted(cfg, true)) {
        result = updateState(TestState.NOT_EXECUTED_NOT_ACCEPTED);
        goOn = false;
      }
      // One iteration per run, each with a new test element instance. A non-parameterized element
      // leaves after its single run, because doExecute is cleared at the end of the body.
      while(goOn && doExecute) {
        // In a loop, create a test element instance.
        instance = createTestElement(teClass);
        // Without an instance the run fails as FAILED_CREATE, and all later steps are skipped
        // through goOn.
        if (instance == null) {
          result = updateState(TestState.FAILED_CREATE);
          goOn = false;
        }
        TRex.captureStdOutErr(teClass, "<init>");
        if (goOn)
          instance.setAnchor(this);

        // Set parameter's value, if parameterized.
        if (goOn && isParameterized()) {
          ParameterFilter filterInstance = null;

          try {
            boolean parameterValuesNotAccepted = true;
            // Values are drawn until the ParameterFilter accepts a combination or the values run
            // out. Rejected combinations are skipped without creating another instance.
            while(goOn && parameterValuesNotAccepted) {
              boolean parameterAvailable = false;
              // References to parameter without remaining parameter values. Will be used to raise
              // an exception if at least one other parameter does still have additional parameter values.
              TestParameter hasValue = null;
              TestParameter hasNoValue = null;
              for (TestParameter parameter: parameters) {
                parameterAvailable |= parameter.setNextParameterValue();
                goOn &= parameterAvailable;

                if (parameterAvailable && hasValue == null)
                  hasValue = parameter;
                else if (!parameterAvailable && hasNoValue == null)
                  hasNoValue = parameter;
              }
              if (parameterAvailable && !goOn)
                throw hasNoValue.illegalState("no more parameter values available while field " + hasValue.getName() + " still has parameter values available");

              filterInstance = null;
              if (instance instanceof ParameterFilter) { // Implemented by TestElement class?
                filterInstance = (ParameterFilter)instance;
                // The filter context is created once per execute() call and shared by all runs,
                // even though every run gets a new test element instance.
                if (!gotFilterContext) {
                  try {
                    filterContext = filterInstance.createFilterContext();
                    gotFilterContext = true;
                    // A non-static inner class keeps its enclosing instance in the field this$0. A
                    // context bound to the filter instance would keep referring to the first run's
                    // instance, so it is rejected.
                    if (filterContext != null && !Modifier.isStatic(filterContext.getClass().getModifiers())) {
                      try {
                        Field field = filterContext.getClass().getDeclaredField("this$0");
                        field.setAccessible(true);
                        if (field != null && Modifier.isFinal(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive() && field.get(filterContext) == filterInstance)
                          throw new IllegalStateException("parameter filter context class " + ClassUtil.getSimpleClassName(filterContext.getClass()) + " is not allowed to be non-static inner class of class " + ClassUtil.getSimpleClassName(teClass));
                      }
                      catch(NoSuchFieldException nsfx) {
                        // No reference to an enclosing instance.
                      }
                    }
                  }
                  catch(Exception x) {
                    TRex.captureStdOutErr(teClass, METHOD_CREATE_FILTER_CONTEXT);
                    logError(METHOD_EXECUTE, x.getMessage(), x);
                    result = updateState(TestState.FAILED_PARAMETER_FILTER);
                    goOn = false;
                  }
                  catch(Error e) {
                    TRex.captureStdOutErr(teClass, METHOD_CREATE_FILTER_CONTEXT);
                    logError(METHOD_EXECUTE, e.getMessage(), e);
                    result = updateState(TestState.FAILED_PARAMETER_FILTER);
                    goOn = false;
                    // RuntimeError, VirtualMachineError and ThreadDeath are recorded and then
                    // propagated; all other errors only fail the element. The same rule applies to
                    // every catch(Error) block in this class.
                    if (e instanceof RuntimeError || e instanceof VirtualMachineError || e instanceof ThreadDeath)
                      throw e;
                  }
                }
                if (goOn) {
                  try {parameterValuesNotAccepted = !filterInstance.acceptParameterValues(filterContext);}
                  catch(Exception x) {
                    TRex.captureStdOutErr(teClass, METHOD_ACCEPT_PARAMETER_VALUES);
                    logError(METHOD_EXECUTE, x.getMessage(), x);
                    result = updateState(TestState.FAILED_PARAMETER_FILTER);
                    goOn = false;
                  }
                  catch(Error e) {
                    TRex.captureStdOutErr(teClass, METHOD_ACCEPT_PARAMETER_VALUES);
                    logError(METHOD_EXECUTE, e.getMessage(), e);
                    result = updateState(TestState.FAILED_PARAMETER_FILTER);
                    goOn = false;
                    if (e instanceof RuntimeError || e instanceof VirtualMachineError || e instanceof ThreadDeath)
                      throw e;
                  }
                }
                if (goOn && !parameterValuesNotAccepted) {
                  try {
                    // The arrays are sized by the highest declaration index plus one, so they also
                    // cover parameters reachable only through a cartesian chain. Example: indices
                    // 0, 1, 2 with 0 chained to 2 give parameters = [p0, p1], getMaxIndex() of p0
                    // = 2, size 3. Every slot gets filled, because each parameter is either in
                    // parameters or in the chain of one that is.
                    int size = -1;
                    for (TestParameter parameter: parameters)
                      size = Math.max(size, parameter.getMaxIndex());
                    size++;
                    TestParameter[] params = new TestParameter[size];
                    String[] defReps = new String[size];
                    for (TestParameter parameter: parameters)
                      parameter.storeToArray(params, defReps);
                    // The filter may replace entries of defReps. Each entry then becomes that
                    // parameter's representation, which toString() prints without the "@name="
                    // prefix.
                    filterInstance.customizeNameAndID(defReps, filterContext);
                    for (int i = 0; i < params.length; i++)
                      params[i].setRepresentation(defReps[i]);
                  }
                  catch(Exception x) {
                    TRex.captureStdOutErr(teClass, METHOD_CUSTOMIZE_NAME_AND_ID);
                    logError(METHOD_EXECUTE, x.getMessage(), x);
                    result = updateState(TestState.FAILED_PARAMETER_FILTER);
                    goOn = false;
                  }
                  catch(Error e) {
                    TRex.captureStdOutErr(teClass, METHOD_CUSTOMIZE_NAME_AND_ID);
                    logError(METHOD_EXECUTE, e.getMessage(), e);
                    result = updateState(TestState.FAILED_PARAMETER_FILTER);
                    goOn = false;
                    if (e instanceof RuntimeError || e instanceof VirtualMachineError || e instanceof ThreadDeath)
                      throw e;
                  }
                }
              }
              else
                parameterValuesNotAccepted = false;
            }
            // The loop ends after this iteration once the values are exhausted or a step has
            // failed. NOT_EXECUTED_NO_PARAMETER_VALUES is set only while result is still
            // NOT_EXECUTED.
            doExecute = goOn;
            if (!goOn && result == TestState.NOT_EXECUTED)
              result = updateState(TestState.NOT_EXECUTED_NO_PARAMETER_VALUES);

            TRexLogger.LOGGER.setTestElement(this, null);
          }
          catch(RuntimeException rx) {
            // A runtime exception during parameterization leads to test failure.
            logError(METHOD_EXECUTE, rx.getMessage(), rx);
            result = updateState(TestState.FAILED_PARAMETERIZATION);
            goOn = false;
            // Record the failed run with an unknown parameter representation.
            if (executedParameterVariants == null)
              executedParameterVariants = new ArrayList<Pair<String, TestState>>();
            // The failed run is recorded with the marker "|???", because no parameter string could
            // be built for it.
            executedParameterVariants.add(new Pair<String, TestState>("|???", testState));
          }
        }
        // Record the parameter string of this run if any element in the hierarchy is parameterized.
        if (goOn) {
          // The run's string covers every parameterized element from the root down, separated by
          // '|'. It is stored with the current state, and updateState() keeps the state of the
          // last entry in sync.
          boolean parameterized = false;
          StringBuilder paraRepresentation = new StringBuilder();
          TestElementAnchor current = this;
          Deque<TestElementAnchor> parentStack = new ArrayDeque<TestElementAnchor>();

          parentStack.push(current);
          while((current = current.parent) != null)
            parentStack.push(current);
          while(!parentStack.isEmpty()) {
            current = parentStack.pop();
            if (current.isParameterized()) {
              parameterized = true;
              for (TestParameter parameter: current.parameters) {
                String paraString = parameter.toString();
                if (paraString.length() > 0) paraRepresentation.append('|').append(paraString);
              }
            }
          }
          if (parameterized) {
            if (executedParameterVariants == null)
              executedParameterVariants = new ArrayList<Pair<String, TestState>>();
            executedParameterVariants.add(new Pair<String, TestState>(paraRepresentation.toString(), testState));
          }
        }

        // A scenario parent runs its per-child preprocessing before each run, with the parent set
        // as current test. If it fails, the run is marked failed, so the matching postprocessing
        // below still runs.
        if (goOn && isParameterized() && parent != null && parent.isTestScenario()) {
          context.setCurrentTest(parent);
          failedThisTime = !(goOn = ((TestScenarioAnchor)parent).executePreprocessingPerChild(this));
          context.setCurrentTest(this);
          TRexLogger.LOGGER.setTestElement(this, null);
        }
        if (goOn && isParameterized())
          context.fireParameterValuesChanged(this);

        if (goOn) {
          if (doExecute)
            updateState(TestState.EXECUTING);
          else
            testState = testState.transitionTo(TestState.EXECUTING);
        }

        TRex.captureStdOutErr(null, null);

        if (goOn && instance instanceof Configurable) {
          try {
            Class<? extends TestElement> clazz = (instance instanceof TestCase ? TestCase.class :
                                                  instance instanceof TestScenario ? TestScenario.class : TestPreparation.class);
            // The section name is the element kind (TestCase, TestScenario or TestPreparation), a
            // '/', and ClassUtil.getSimpleClassName() of the element class.
            ConfigSection section = cfg.getSection(clazz.getSimpleName() + '/' + ClassUtil.getSimpleClassName(teClass));
            // configure() never runs under a timeout; a @Timeout on it only leads to a warning and
            // PASSED_WARNING.
            getTimeout(METHOD_EXECUTE, true, METHOD_CONFIGURE, ConfigSection.class, Configuration.class);
            LogUtil.logInvoke(instance, METHOD_CONFIGURE, section, cfg);
            ((Configurable)instance).configure(section, cfg);
            TRex.captureStdOutErr(teClass, METHOD_CONFIGURE);
            LogUtil.logInvocationResult(instance, METHOD_CONFIGURE);
          }
          catch(Exception x) {
            TRex.captureStdOutErr(teClass, METHOD_CONFIGURE);
            LogUtil.logInvocationCaught(instance, METHOD_CONFIGURE, x);
            updateState(TestState.FAILED_CONFIGURE);
            goOn = false;
          }
          catch(Error e) {
            TRex.captureStdOutErr(teClass, METHOD_CONFIGURE);
            LogUtil.logInvocationCaught(instance, METHOD_CONFIGURE, e);
            updateState(TestState.FAILED_CONFIGURE);
            goOn = false;
            if (e instanceof RuntimeError || e instanceof VirtualMachineError || e instanceof ThreadDeath)
              throw e;
          }
        }

        boolean logCall;
        if (goOn) {
          try {
            // The same holds for init(): a @Timeout on it is only warned about. The call is logged
            // only if a subclass overrides init().
            getTimeout(METHOD_EXECUTE, true, METHOD_INIT, TestContext.class);
            if ((logCall = isMethodImplementedBySubclass(METHOD_INIT, TestContext.class)))
              LogUtil.logInvoke(instance, METHOD_INIT, context);
            instance.init(context);
            TRex.captureStdOutErr(teClass, METHOD_INIT);
            if (logCall) LogUtil.logInvocationResult(instance, METHOD_INIT);
          }
          catch(Exception x) {
            TRex.captureStdOutErr(teClass, METHOD_INIT);
            LogUtil.logInvocationCaught(instance, METHOD_INIT, x);
            updateState(TestState.FAILED_INIT);
            goOn = false;
          }
          catch(Error e) {
            TRex.captureStdOutErr(teClass, METHOD_INIT);
            LogUtil.logInvocationCaught(instance, METHOD_INIT, e);
            updateState(TestState.FAILED_INIT);
            goOn = false;
            if (e instanceof RuntimeError || e instanceof VirtualMachineError || e instanceof ThreadDeath)
              throw e;
          }
        }

        if (goOn) {
          TimeoutInfo timeout = null;
          Timeout toAnno = null;

          if ((toAnno = teClass.getAnnotation(Timeout.class)) != null) {
            // Timeouts do not nest: the element is marked PASSED_WARNING and runs under the outer
            // timeout only.
            if (inTimeout) {
              logWarning(METHOD_EXECUTE, "ignoring @" + Timeout.class.getSimpleName() + ", already executing under timeout");
              updateState(TestState.PASSED_WARNING);
            }
            else if (!context.isTimeoutEnabled()) {
              logWarning(METHOD_EXECUTE, "ignoring @" + Timeout.class.getSimpleName() + ", timeouts are disabled");
            }
            else {
              timeout = new TimeoutInfo(null, toAnno);
              // A non-positive duration is ignored with a warning; executeWithTimeout() requires a
              // positive one.
              if (timeout.timeout.duration() <= 0) {
                logWarning(METHOD_EXECUTE, "ignoring @" + Timeout.class.getSimpleName() + ", invalid timeout period (" + timeout.timeout.duration() + ' ' +  Timing.timeUnitToString(timeout.timeout.unit()) + ')');
                updateState(TestState.PASSED_WARNING);
                timeout = null;
              }
            }
          }
          if (timeout != null) {
            try {
              logInfo(METHOD_EXECUTE, ClassUtil.getSimpleClassName(teClass) + ": executing with a timeout of " + timeout.timeout.duration() + ' ' + Timing.timeUnitToString(timeout.timeout.unit()));
              executeWithTimeout(timeout, new Runnable() {public void run() {executeTestElement(cfg);}});
            }
            catch(Throwable x) {
              logError(METHOD_EXECUTE, "unexpected exception during execution", x);
            }
          }
          else {
            try {
              executeTestElement(cfg);
            }
            catch(Throwable x) {
              logError(METHOD_EXECUTE, "unexpected exception during execution", x);
            }
          }
        }

        // If we reach here still executing, test did not fail so far.
        if (goOn && getState().isExecuting())
          updateState(TestState.PASSED_OK);

        // For a parameterized child, each run's state is passed to a scenario or preparation
        // parent at once, using the state recorded for this run. A failure stops further runs if
        // the scenario does not continue after failed children.
        if (goOn && isParameterized() && parent != null && (parent.isTestScenario() || parent.isTestPreparation())) {
          TestState state = (executedParameterVariants != null ? executedParameterVariants.get(executedParameterVariants.size() - 1).element2 : testState);

          if (state.hasWarned())
            parent.updateState(TestState.PASSED_CHILD_WARNING);
          else if (!state.hasPassed() && state != TestState.NOT_EXECUTED_NOT_ALLOWED && state != TestState.NOT_EXECUTED_NOT_ACCEPTED &&
              state != TestState.NOT_EXECUTED_NO_PARAMETER_VALUES && (state.isNotExecuted() || state.hasFailed())) {
            parent.updateState(TestState.FAILED_CHILD_FAILED);
            goOn = !(parent.isTestScenario() && !((TestScenario)parent.instance).continueAfterFailedChild());
            failedThisTime = true;
          }
        }

        // Per-child postprocessing also runs after a failed run (failedThisTime), even though goOn
        // is false then.
        if ((goOn || failedThisTime) && isParameterized() && parent != null && parent.isTestScenario()) {
          context.setCurrentTest(parent);
          goOn &= ((TestScenarioAnchor)parent).executePostprocessingPerChild(this, failedThisTime);
          context.setCurrentTest(this);
          TRexLogger.LOGGER.setTestElement(this, null);
        }

        // Accumulate the state of this run into the previous state and the result.
        if (prevState == TestState.NOT_EXECUTED && testState != TestState.NOT_EXECUTED)
          prevState = prevState.transitionTo(TestState.EXECUTING);
        if (result == TestState.NOT_EXECUTED && testState != TestState.NOT_EXECUTED)
          result = result.transitionTo(TestState.EXECUTING);
        result = result.transitionTo(testState);
        prevState = prevState.transitionTo(testState);
        // Reset for the next run; the merged state is put back after the loop.
        testState = TestState.NOT_EXECUTED;
        instance = null;
        failedThisTime = false;
        // Iterate over all parameters for test element.
        if (!isParameterized())
          doExecute = false;
      }
      if (testState == TestState.NOT_EXECUTED && prevState != TestState.NOT_EXECUTED)
        testState = testState.transitionTo(TestState.EXECUTING);

      // The element's final state is the merge of all its runs.
      testState = testState.transitionTo(prevState);
      context.fireTestFinished(this);

      // Elements scheduled after this one run only if the merged result has passed.
      if (goOn && result.hasPassed()) {
       result = executeAfter(cfg);
      }
      else if (isTestCase() && getChildCount() == 1) { // The dependent child is skipped.
        // The single child of a test case is skipped when this element has not passed. A
        // parameterized element with such a child is also marked FAILED_PARAMETERIZATION, since
        // that combination is not supported.
        TestElementAnchor child = getChild(0);
        if (isParameterized()) {
          LogUtil.logWarning("Testcase " + child.name + "\nuses @Depends on parameterized Testcase " + this.name + ". \nThis combination is not supported!");
          updateState(TestState.FAILED_PARAMETERIZATION);
        }
        child.context = this.context;
        child.updateState(TestState.NOT_EXECUTED_SKIPPED);
        child.context = null;
      }
    }
    else { // Test execution not allowed by context.
      try {
        if (isElementAnnotationPresent(Depends.class))
          logDebug(METHOD_EXECUTE, "@" + Depends.class.getSimpleName() + ": " + ClassUtil.getSimpleClassName(getElementClass()) + " depends on " + ClassUtil.getSimpleClassName(getElementAnnotation(Depends.class).value()));
      }
      catch(ClassNotFoundException cnfx) {
        // ignored
      }
      // The state saved at entry is restored first, so NOT_EXECUTED_NOT_ALLOWED is reached from it
      // rather than from the NOT_EXECUTED set above.
      testState = prevState;
      updateState(TestState.NOT_EXECUTED_NOT_ALLOWED);
      result = testState;
    }
    // The instance and the context belong to a single execute() call.
    instance = null;
    this.context = null;
    return result;
  }

  /**
   * Executes the test element within a timeout.
   * @param timeout Timeout with which to run.
   * @param exec Runnable to execute with timeout.
   * @return <code>false</code> if the execution timed out and the timeout is to fail the test.
   * @throws Exception if an exception is thrown in the runnable (no exception if thrown due to timeout).
   */
  final boolean executeWithTimeout(TimeoutInfo timeout, final Runnable exec) throws Exception {
    // Precondition: a positive duration. Callers drop other values with a warning.
    assert timeout.timeout.duration() > 0 : "timeout cannot be <= 0 " + Timing.timeUnitToString(timeout.timeout.unit());
    boolean failOnTimeout;
    boolean result = true;

    // Set before the worker starts so that timeouts do not nest. Children copy the flag in
    // execute(), and executeTestElement() passes it to getTimeout() as ignore.
    inTimeout = true;
    Runnable wrapper = new Runnable() {
      public void run() {
        // The worker thread runs test code, so it is registered like the calling thread.
        addExecutionThread();
        exec.run();
      }
    };
    // Create a new executor in which to run the execution.
    ExecutorService service = Executors.newSingleThreadExecutor();
    Future<?> task = service.submit(wrapper);
    // Class-level timeouts (method null) always fail the element; a timeout on a single method
    // fails it only if the annotation asks for that.
    failOnTimeout = timeout.timeout.fail() || timeout.method == null;

    // shutdown() accepts no new tasks but lets the submitted one run. awaitTermination() waits up
    // to the timeout, and shutdownNow() then interrupts the worker. An interrupt only stops code
    // that reacts to it, so the worker may keep running after this method returns.
    service.shutdown();
    try {
      if (!service.awaitTermination(timeout.timeout.duration(), timeout.timeout.unit())) {
        service.shutdownNow();
      }
      // Grants 500 ms for the interrupted task to end. A task that completed normally returns at
      // once. A task still running by then is reported as a timeout via TimeoutException.
      task.get(500, TimeUnit.MILLISECONDS);
    }
    catch(InterruptedException ix) {
      logError("executeWithTimeout", "unexpected interrupt during execution with timeout", ix);
    }
    catch(ExecutionException ex) {
      // Only an InterruptedError from the task counts as a timeout. Any other failure of the task
      // is re-thrown unwrapped.
      Throwable cause = ex.getCause();
      inTimeout = false;

      if (cause instanceof InterruptedError) { // Interrupted --> treat as timeout.
        if (failOnTimeout) {
          updateState(TestState.FAILED_TIMEOUT);
          result = false;
        }
        TRexLogger.LOGGER.timeout(instance, timeout.method,
                         ClassUtil.getSimpleClassName(instance.getClass()) + ": timeout " + LogUtil.toString(timeout.timeout) +
                         " occurred (execution" + (timeout.method == null ? " " : (" of " + timeout.method + "() ")) + "took longer than " + timeout.timeout.duration() + ' ' +
                         Timing.timeUnitToString(timeout.timeout.unit()) + ')', timeout.timeout);
      }
      else if (cause instanceof Error) // Wrapped Error --> re-throw.
        throw (Error)cause;
      else // Wrapped Exception --> throw.
        throw (Exception)cause;
    }
    catch(TimeoutException tx) {
      if (failOnTimeout) {
        updateState(TestState.FAILED_TIMEOUT);
        result = false;
      }
      TRexLogger.LOGGER.timeout(instance, timeout.method,
                       ClassUtil.getSimpleClassName(instance.getClass()) + ": timeout " + LogUtil.toString(timeout.timeout) +
                       " occurred (execution" + (timeout.method == null ? " " : (" of " + timeout.method + "() ")) + "took longer than " + timeout.timeout.duration() + ' ' +
                       Timing.timeUnitToString(timeout.timeout.unit()) + ')', timeout.timeout);
    }
    catch(Throwable t) {
      // Any other failure while waiting, e.g. cancellation, is reported like a timeout.
      if (failOnTimeout) {
        updateState(TestState.FAILED_TIMEOUT);
        result = false;
      }
      TRexLogger.LOGGER.timeout(instance, timeout.method,
                                ClassUtil.getSimpleClassName(instance.getClass()) + ": timeout " + LogUtil.toString(timeout.timeout) +
                                " occurred (execution" + (timeout.method == null ? " " : (" of " + timeout.method + "() ")) + "took longer than " + timeout.timeout.duration() + ' ' +
                                Timing.timeUnitToString(timeout.timeout.unit()) + ')', timeout.timeout);
    }
    inTimeout = false;
    return result;
  }

  /**
   * Execution will proceed as follows:
   * <ol>
   *   <li>invoke preprocessing</li>
   *   <li>execute inner nodes of test element (if not failed)</li>
   *   <li>invoke postprocessing</li>
   * </ol>
   * @param cfg Current configuration.
   */
  final void executeTestElement(final Configuration cfg) {
    final Class<?> teClass = clazz.get();
    boolean logCall = false;
    boolean stepOk = false;
    boolean timedOut = false;
    TimeoutInfo timeout;

    try {
      // ignore is inTimeout, so a method-level @Timeout inside an element-level timeout only
      // causes a warning.
      timeout = getTimeout(METHOD_EXECUTE_TEST_ELEMENT, inTimeout, METHOD_PREPROCESSING);
      if ((logCall = isMethodImplementedBySubclass(METHOD_PREPROCESSING))) {
        context.fireMethodStarting(this, TestMonitor.Method.PREPROCESSING);
        LogUtil.logInvoke(instance, METHOD_PREPROCESSING);
      }
      if (timeout != null) {
        try {
          logInfo(METHOD_EXECUTE_TEST_ELEMENT, ClassUtil.getSimpleClassName(teClass) + ": executing " + METHOD_PREPROCESSING + "() with a timeout of " + timeout.timeout.duration() + ' ' + Timing.timeUnitToString(timeout.timeout.unit()));
          timedOut = false;
          if (executeWithTimeout(timeout, new Runnable() {
              public void run() {
                try {
                  Result result = instance.preprocessing();
                  assert (result == Result.OK) : name.replace('$', '.') + '.' + METHOD_PREPROCESSING + "() did not return " + Result.OK;
                  TRex.captureStdOutErr(teClass, METHOD_PREPROCESSING);
                  // An internal failure logged during the call fails the step.
                  if (testState == TestState.FAILED_INTERNAL)
                    throw new MethodFailedError();
                }
                catch(Exception x) {
                  throw new MethodFailedError(x);
                }
                catch(Error e) {
                  // RuntimeError passes through unwrapped. Everything else is wrapped in
                  // MethodFailedError, so the caller can tell a failed method from a timeout.
                  throw (e instanceof RuntimeError ? e : new MethodFailedError(e));
                }
                finally {TRex.captureStdOutErr(teClass, METHOD_PREPROCESSING);}
              }
          })) stepOk = true;
          else {
            // executeWithTimeout() returned false, so the timeout has already set FAILED_TIMEOUT
            // and no further error is logged below.
            stepOk = false;
            timedOut = true;
          }
        }
        catch(MethodFailedError mfe) {
          stepOk = false;
          // Fatal errors are unwrapped and propagated.
          if (mfe.getCause() instanceof VirtualMachineError || mfe.getCause() instanceof ThreadDeath)
            throw (Error)mfe.getCause();
          LogUtil.logInvocationCaught(instance, METHOD_PREPROCESSING, mfe.getCause());
          updateState(TestState.FAILED_PREPROCESSING);
        }
      }
      else {
        Result result = instance.preprocessing();
        assert (result == Result.OK) : name.replace('$', '.') + '.' + METHOD_PREPROCESSING + "() did not return " + Result.OK;
        TRex.captureStdOutErr(teClass, METHOD_PREPROCESSING);
        // An error logged during the step (FAILED_INTERNAL) fails it.
        stepOk = testState != TestState.FAILED_INTERNAL;
      }
      if (stepOk) {
        if (logCall) LogUtil.logInvocationResult(instance, METHOD_PREPROCESSING, Result.OK);
      }
      else {
        if (!timedOut) {
          logError(METHOD_EXECUTE_TEST_ELEMENT, "execution of " + METHOD_PREPROCESSING + "() failed");
          updateState(TestState.FAILED_PREPROCESSING);
        }
      }
    }
    catch(Exception x) {
      TRex.captureStdOutErr(teClass, METHOD_PREPROCESSING);
      LogUtil.logInvocationCaught(instance, METHOD_PREPROCESSING, x);
      updateState(TestState.FAILED_PREPROCESSING);
    }
    catch(Error e) {
      TRex.captureStdOutErr(teClass, METHOD_PREPROCESSING);
      // A TerminationError logs only its cause and does not mark the step as failed.
      if (e instanceof TerminationError) {
        if (e.getCause() != null)
          LogUtil.logInvocationCaught(instance, METHOD_PREPROCESSING, e.getCause());
      }
      else {
        // An InterruptedError is not logged, but it still fails the step.
        if (!(e instanceof InterruptedError))
          LogUtil.logInvocationCaught(instance, METHOD_PREPROCESSING, e);
        updateState(TestState.FAILED_PREPROCESSING);
      }
      if (e instanceof RuntimeError || e instanceof VirtualMachineError || e instanceof ThreadDeath)
        throw e;
    }
    finally {
      // Pairs with fireMethodStarting() above, which is called only for overridden methods.
      if (logCall)
        context.fireMethodFinished(this);
      logCall = false;
    }

    // Inner elements run only if nothing has failed so far; postprocessing runs in any case.
    if (!getState().hasFailed())
      executeInner(cfg);

    try {
      timeout = getTimeout(METHOD_EXECUTE_TEST_ELEMENT, inTimeout, METHOD_POSTPROCESSING);
      // Reset so a successful preprocessing does not carry over to postprocessing.
      stepOk = false;
      if ((logCall = isMethodImplementedBySubclass(METHOD_POSTPROCESSING))) {
        context.fireMethodStarting(this, TestMonitor.Method.POSTPROCESSING);
        LogUtil.logInvoke(instance, METHOD_POSTPROCESSING);
      }
      if (timeout != null) {
        try {
          logInfo(METHOD_EXECUTE_TEST_ELEMENT, ClassUtil.getSimpleClassName(teClass) + ": executing " + METHOD_POSTPROCESSING + "() with a timeout of " + timeout.timeout.duration() + ' ' + Timing.timeUnitToString(timeout.timeout.unit()));
          timedOut = false;
          if (executeWithTimeout(timeout, new Runnable() {
              public void run() {
                try {
                  Result result = instance.postprocessing();
                  assert (result == Result.OK) : name.replace('$', '.') + '.' + METHOD_POSTPROCESSING + "() did not return " + Result.OK;
                  TRex.captureStdOutErr(teClass, METHOD_POSTPROCESSING);
                  // An internal failure logged during the call fails the step.
                  if (testState == TestState.FAILED_INTERNAL)
                    throw new MethodFailedError();
                }
                catch(Exception x) {
                  throw new MethodFailedError(x);
                }
                catch(Error e) {
                  throw (e instanceof RuntimeError ? e : new MethodFailedError(e));
                }
                finally {TRex.captureStdOutErr(teClass, METHOD_POSTPROCESSING);}
              }
          })) stepOk = true;
          else {
            stepOk = false;
            timedOut = true;
          }
        }
        catch(MethodFailedError mfe) {
          stepOk = false;
          if (mfe.getCause() instanceof VirtualMachineError || mfe.getCause() instanceof ThreadDeath)
            throw (Error)mfe.getCause();
          LogUtil.logInvocationCaught(instance, METHOD_POSTPROCESSING, mfe.getCause());
          updateState(TestState.FAILED_POSTPROCESSING);
        }
      }
      else {
        Result result = instance.postprocessing();
        assert (result == Result.OK) : name.replace('$', '.') + '.' + METHOD_POSTPROCESSING + "() did not return " + Result.OK;
        TRex.captureStdOutErr(teClass, METHOD_POSTPROCESSING);
        stepOk = (testState != TestState.FAILED_INTERNAL);
      }
      if (stepOk) {
        if (logCall) LogUtil.logInvocationResult(instance, METHOD_POSTPROCESSING, Result.OK);
      }
      else {
        if (!timedOut) {
          logError(METHOD_EXECUTE_TEST_ELEMENT, "execution of " + METHOD_POSTPROCESSING + "() failed");
          updateState(TestState.FAILED_POSTPROCESSING);
        }
      }
    }
    catch(Exception x) {
      TRex.captureStdOutErr(teClass, METHOD_POSTPROCESSING);
      LogUtil.logInvocationCaught(instance, METHOD_POSTPROCESSING, x);
      updateState(TestState.FAILED_POSTPROCESSING);
    }
    catch(Error e) {
      TRex.captureStdOutErr(teClass, METHOD_POSTPROCESSING);
      if (e instanceof TerminationError) {
        if (e.getCause() != null)
          LogUtil.logInvocationCaught(instance, METHOD_POSTPROCESSING, e.getCause());
      }
      else {
        if (!(e instanceof InterruptedError))
          LogUtil.logInvocationCaught(instance, METHOD_POSTPROCESSING, e);
        updateState(TestState.FAILED_POSTPROCESSING);
      }
      if (e instanceof RuntimeError || e instanceof VirtualMachineError || e instanceof ThreadDeath)
        throw e;
    }
    finally {
      if (logCall)
        context.fireMethodFinished(this);
    }
  }

  /**
   * Executes the inner nodes of the test element.
   * @param cfg Current configuration.
   */
  abstract void executeInner(Configuration cfg);

  /**
   * Executes the elements to be executed after this test element.
   * @param cfg Current configuration.
   * @return State after execution.
   */
  abstract TestState executeAfter(Configuration cfg);

  /**
   * Checks whether a method has been overridden by a subclass or not.
   * @param method Name of method.
   * @param parameterTypes parameter types passed to as in {@link Class#getMethod(String, Class...)}.
   * @return <code>true</code> if <code>method</code> is implemented by a subclass; <code>false</code> if the method
   *         is declared in one of {@link TestCase}, {@link TestScenario} or {@link TestPreparation}.
   * @throws NoSuchMethodException if such a method does not exist in the test element class.
   */
  final boolean isMethodImplementedBySubclass(String method, Class<?> ... parameterTypes) throws NoSuchMethodException {
    // getMethod() sees only public methods. An override in any class below TestCase, TestScenario
    // or TestPreparation counts as implemented.
    Class<?> cls = instance.getClass().getMethod(method, parameterTypes).getDeclaringClass();

    return (cls != TestCase.class && cls != TestScenario.class && cls != TestPreparation.class);
  }

  /**
   * Creates an instance of the passed test element class.
   * @param teClass Test element class.
   * @return instance of the test element class or <code>null</code> on failure.
   */
  private TestElement createTestElement(Class<? extends TestElement> teClass) {
    TestElement result = null;

    // Only public classes are instantiated. Failures are logged and yield null.
    if (!Modifier.isPublic(teClass.getModifiers())) {
      logError(METHOD_CREATE_TEST_ELEMENT, "failed to create an instance, class " + ClassUtil.getSimpleClassName(teClass) + " is not public");
    }
    else {
      try {
        try {result = teClass.getConstructor().newInstance();}
        catch(NoSuchMethodException nsmx) {
          try {
            // A non-public no-arg constructor is only reported, and the result stays null.
            if (!Modifier.isPublic(teClass.getDeclaredConstructor().getModifiers()))
              logError(METHOD_CREATE_TEST_ELEMENT, "failed to create an instance, class " + ClassUtil.getSimpleClassName(teClass) + " does not have a public default constructor");
          }
          catch(NoSuchMethodException nsmxi) {
            // A non-static member class needs its enclosing instance. The anchor of the declaring
            // class is looked up the parent chain by name, and its current instance is passed to
            // the constructor.
            if (teClass.isMemberClass() && !Modifier.isStatic(teClass.getModifiers())) {
              String outerName = teClass.getDeclaringClass().getName();
              TestElementAnchor teaOuter = this.parent;
              while(teaOuter != null && !outerName.equals(teaOuter.name))
                teaOuter = teaOuter.parent;
              if (teaOuter != null)
                result = teClass.getConstructor(teaOuter.clazz.get()).newInstance(teaOuter.instance);
              else
                logError(METHOD_CREATE_TEST_ELEMENT, "failed to create an instance, outer class " + outerName + " of class " + ClassUtil.getSimpleClassName(teClass) + " is not derived from TestElement");
            }
            else
              logError(METHOD_CREATE_TEST_ELEMENT, "failed to create an instance, class " + ClassUtil.getSimpleClassName(teClass) + " does not have a default constructor");
          }
        }
      }
      catch(InstantiationException ix) {
        logError(METHOD_CREATE_TEST_ELEMENT, "failed to create an instance, class " + ClassUtil.getSimpleClassName(teClass) + " seems to be abstract", ix);
      }
      catch(NoSuchMethodException nsmx) {
        logError(METHOD_CREATE_TEST_ELEMENT, "failed to create an instance, class " + ClassUtil.getSimpleClassName(teClass) + " does not have an inner class public default constructor", nsmx);
      }
      catch(IllegalAccessException iax) {
        logError(METHOD_CREATE_TEST_ELEMENT, "failed to create an instance of class " + ClassUtil.getSimpleClassName(teClass) + ", error while accessing constructor", iax);
      }
      catch(InvocationTargetException itx) {
        logError(METHOD_CREATE_TEST_ELEMENT, "failed to create an instance of class " + ClassUtil.getSimpleClassName(teClass) + ", constructor threw exception", itx.getCause());
      }
    }
    return result;
  }

  /**
   * Checks the test element against the test acceptors of its acceptor annotations.
   * @param cfg Current configuration.
   * @param calledFromExecute If <code>true</code>, the context is notified about each acceptance decision.
   * @return <code>true</code> if the test element is accepted by its test acceptors.
   */
  private <A extends Annotation> boolean isAccepted(final Configuration cfg, final boolean calledFromExecute) {
    boolean result = true;
    TreeSet<Annotation> acceptanceAnnotations =
        new TreeSet<Annotation>(new Comparator<Annotation>() {
          public int compare(Annotation a1, Annotation a2) {
            int result = a1.getClass().getSimpleName().compareTo(a2.getClass().getSimpleName());
            if (result == 0)
              result = a1.getClass().getName().compareTo(a2.getClass().getName());
            return result;
          }
        });

    // Only annotations whose type carries @Acceptor are evaluated. Others are logged unless they
    // are listed in ignoreAnnotations.
    for (Annotation teAnno: getElementAnnotations()) {
      if (teAnno.annotationType().isAnnotationPresent(Acceptor.class))
        acceptanceAnnotations.add(teAnno);
      else if (!ignoreAnnotations.contains(teAnno.annotationType()))
        logDebug(METHOD_IS_ACCEPTED, "ignoring unknown annotation " + LogUtil.toString(teAnno));
    }

    for (Annotation teAnno: acceptanceAnnotations) {
      @SuppressWarnings("unchecked")
      A acAnno = (A)teAnno;
      Class<? extends TestAcceptor<A>> acceptorClass = acAnno.annotationType().getAnnotation(Acceptor.class).value();
      @SuppressWarnings("unchecked")
      TestAcceptor<A> testAcceptor = (TestAcceptor<A>)testAcceptors.get(acceptorClass);
      boolean noException = true;
      try {
        // Acceptors are created once per class and shared by all anchors through the static cache.
        // One that fails in configure() or init() is not cached, and it is created again next
        // time.
        if (testAcceptor == null) {
          try {
            Constructor<? extends TestAcceptor<?>> acceptorConstr = acceptorClass.getConstructor();
            acceptorConstr.setAccessible(true);
            testAcceptor = (TestAcceptor<A>)acceptorConstr.newInstance();
            if (testAcceptor instanceof Configurable) {
              try {
                // The acceptor's section is "TestAcceptor/" plus ClassUtil.getSimpleClassName() of
                // the acceptor class.
                ConfigSection section = cfg.getSection(TestAcceptor.class.getSimpleName() + '/' + ClassUtil.getSimpleClassName(acceptorClass));
                ((Configurable)testAcceptor).configure(section, cfg);
              }
              catch(Throwable t) {
                logError(METHOD_IS_ACCEPTED, "failed to configure " + ClassUtil.getSimpleClassName(acceptorClass) + ": " +t.getMessage(), t);
                updateState(TestState.FAILED_ACCEPTOR);
                noException = false;
                result = false;
              }
            }
            if (noException) {
              try {testAcceptor.init();}
              catch(Throwable t) {
                logError(METHOD_IS_ACCEPTED, "failed to initialize " +ClassUtil.getSimpleClassName(acceptorClass) + ": " +t.getMessage(), t);
                updateState(TestState.FAILED_ACCEPTOR);
                noException = false;
                result = false;
              }
            }
            if (noException) testAcceptors.put(acceptorClass, testAcceptor);
          }
          catch(NoSuchMethodException nsmx) {
            logError(METHOD_IS_ACCEPTED, "failed to create acceptor, test acceptor class " +
                     ClassUtil.getSimpleClassName(acceptorClass) + " has no public default constructor", nsmx);
            updateState(TestState.FAILED_ACCEPTOR);
            result = false;
          }
          catch(InstantiationException ix) {
            logError(METHOD_IS_ACCEPTED, "failed to create acceptor, test acceptor class " +
                     ClassUtil.getSimpleClassName(acceptorClass) + " seems to be abstract", ix);
            updateState(TestState.FAILED_ACCEPTOR);
            result = false;
          }
          catch(IllegalAccessException iax) {
            logError(METHOD_IS_ACCEPTED, "failed to create acceptor, error while accessing " +
                     "constructor of test acceptor class " + ClassUtil.getSimpleClassName(acceptorClass), iax);
            updateState(TestState.FAILED_ACCEPTOR);
            result = false;
          }
          catch(InvocationTargetException itx) {
            logError(METHOD_IS_ACCEPTED, "failed to create acceptor, constructor of test " +
                     "acceptor class " + ClassUtil.getSimpleClassName(acceptorClass) + " threw exception", itx.getCause());
            updateState(TestState.FAILED_ACCEPTOR);
            result = false;
          }
        }
        // If testAcceptor is still null, creating it failed above.
        if (noException && testAcceptor != null) {
          try {
            boolean accepted = testAcceptor.accept(null, acAnno);
            // The test run's context decides whether a decision counts. Listeners are notified
            // only from execute(), where context is set. All acceptors are asked, even after a
            // rejection.
            if (TRex.getCurrentTestRun().getContext().considerTestAcceptor(testAcceptor, acAnno, this, accepted)) {
              if (calledFromExecute)
                context.fireTestAccepted(this, acAnno, accepted);
              result &= accepted;
            }
          }
          catch(Throwable t) {
            logError(METHOD_IS_ACCEPTED, ClassUtil.getSimpleClassName(acceptorClass) + " failed when " +
                     "accepting " + LogUtil.toString(acAnno) + ": " + t.getMessage(), t);
            updateState(TestState.FAILED_ACCEPTOR);
            result = false;
          }
        }
      }
      catch(RuntimeException rx) {
        logError(METHOD_IS_ACCEPTED, "unexpected exception while trying to accept with " +
                 "test acceptor class " + ClassUtil.getSimpleClassName(acceptorClass), rx);
        updateState(TestState.FAILED_ACCEPTOR);
        result = false;
      }
    }
    return result;
  }

  /**
   * Checks if a specific lifecycle method is annotated with a {@link Timeout}.
   * @param calledFromMethod Name of calling method (for error/debug messages).
   * @param ignore If there is a timeout, ignore it and log a warning.
   * @param method Name of method to check.
   * @param parameterTypes parameter types passed to as in {@link Class#getMethod(String, Class...)}.
   * @return timeout; <code>null</code> if the lifecycle method is not annotated
   *                 <i>or</i> if a time-out is present but not to be taken into account
   *                 (ignore == <code>true</code>, timeouts disabled) or invalid
   *                 (invalid period).
   * @throws NoSuchMethodException if no such method exists.
   */
  final TimeoutInfo getTimeout(String calledFromMethod, boolean ignore, String method, Class<?> ... parameterTypes)
                         throws NoSuchMethodException {
    TimeoutInfo result = null;
    // Timeouts exist only for a created instance; without one the result is null.
    TestElement inst = instance;

    if (inst != null) {
      Timeout timeout = inst.getClass().getMethod(method, parameterTypes).getAnnotation(Timeout.class);

      if (timeout != null) {
        // ignore is set while a timeout is already active, or for methods that never run under
        // one. The warning also marks the element PASSED_WARNING.
        if (ignore) {
          logWarning(calledFromMethod, "ignoring @" + Timeout.class.getSimpleName() + " on " + method + "()");
          updateState(TestState.PASSED_WARNING);
        }
        else if (!context.isTimeoutEnabled()) {
          logWarning(calledFromMethod, "ignoring @" + Timeout.class.getSimpleName() + ", timeouts are disabled");
        }
        else {
          result = new TimeoutInfo(method, timeout);
          if (result.timeout.duration() <= 0) {
            logWarning(calledFromMethod, "ignoring @" + Timeout.class.getSimpleName() + ": invalid time value (" + result.timeout.duration() + ' ' +  Timing.timeUnitToString(result.timeout.unit()) + ')');
            updateState(TestState.PASSED_WARNING);
            result = null;
          }
        }
      }
    }
    return result;
  }

  final void logError(String method, String message) {
    logError(method, message, null);
  }

  final void logError(String method, String message, Throwable thrown) {
    TRexLogger.LOGGER.logp(LogEvent.ERROR, getClass(), method, message, thrown);
    updateState(TestState.FAILED_INTERNAL);
    // Logging an error always fails the element with FAILED_INTERNAL. The FAILED_INTERNAL checks
    // after preprocessing() and postprocessing() rely on this. RuntimeError, VirtualMachineError
    // and ThreadDeath are re-thrown after logging.
    if (thrown instanceof RuntimeError || thrown instanceof VirtualMachineError || thrown instanceof ThreadDeath)
      throw (Error)thrown;
  }

  final void logWarning(String method, String message) {
    TRexLogger.LOGGER.logp(LogEvent.WARNING, getClass(), method, message);
  }

  final void logInfo(String method, String message) {
    TRexLogger.LOGGER.logp(LogEvent.INFO, getClass(), method, message);
  }

  final void logDebug(String method, String message) {
    TRexLogger.LOGGER.logp(LogEvent.DEBUG, getClass(), method, message);
  }

  /**
   * Guarded by the set's own monitor. Dead threads are removed on each call, so finished threads
   * do not accumulate.
   */
  private static void addExecutionThread() {
    synchronized(executionThreads) {
      Iterator<Thread> it = executionThreads.iterator();
      while(it.hasNext()) {
        if (!it.next().isAlive())
          it.remove();
      }
      executionThreads.add(Thread.currentThread());
    }
  }
}
