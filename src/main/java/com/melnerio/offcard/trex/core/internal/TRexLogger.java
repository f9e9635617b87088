package com.melnerio.offcard.trex.core.internal;

import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.TRexLogRecord;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** This class handles the logging of {@link TRexLogRecord}s. */
public final class TRexLogger extends Logger {

  /**
   * Level.OFF has the highest int value, so an event at level OFF would pass the "<" test; the
   * extra equality check blocks it too.
   */
  private static final int OFF_LEVEL = Level.OFF.intValue();

  /**
   * reflected constructor of logging-class {@link TRexLogRecord}
   *
   * @see TRexLogRecord#TRexLogRecord(LogRecord)
   */
  private static final Constructor<TRexLogRecord> TREX_LOG_RECORD_1_ARG = Reflector.getAccessibleConstructor(TRexLogRecord.class,
                                                                                                             LogRecord.class);
  /**
   * reflected constructor of logging-class {@link TRexLogRecord}
   *
   * @see TRexLogRecord#TRexLogRecord(LogEvent, Object, String)
   */
  private static final Constructor<TRexLogRecord> TREX_LOG_RECORD_3_ARGS = Reflector.getAccessibleConstructor(TRexLogRecord.class,
                                                                                                             LogEvent.class,
                                                                                                             Object.class,
                                                                                                             String.class);
  /**
   * reflected method of logging-class {@link TRexLogRecord}
   *
   * @see TRexLogRecord#setSourceClass(Class)
   */
  private static final Method TREX_LOG_RECORD_SET_SOURCE_CLASS = Reflector.getAccessibleMethod(TRexLogRecord.class,
                                                                                               "setSourceClass",
                                                                                               Class.class);
  /**
   * reflected method of logging-class {@link TRexLogRecord}
   *
   * @see TRexLogRecord#setLogFormat(LogFormat...)
   */
  private static final Method TREX_LOG_RECORD_SET_LOG_FORMAT = Reflector.getAccessibleMethod(  TRexLogRecord.class,
                                                                                               "setLogFormat",
                                                                                               LogFormat[].class);

  /** singleton instance of <code>TRexLogger</code> */
  public static final TRexLogger LOGGER = new TRexLogger();

  private TRexLogger() {
    // The logger is created without a resource bundle and registered as "trex".
    super("trex", null);
    // add this as the default logger
    LogManager.getLogManager().addLogger(this);
    // This is read after addLogger so that a level the LogManager assigns from its configuration
    // is taken over. With no level, everything is logged.
    Level initialLevel = getLevel();
    loggerLevel = (initialLevel != null ? initialLevel : Level.ALL).intValue();
  }

  /** characters of the sequence number prefix, one for each 5 bit value */
  private static final char[]  PREFIX_CHARS              = { '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
      'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X' };

  /**
   * holds for the last adviced {@link TestElementAnchor} the corresponding {@link SequenceNumberGenerator}
   */
  private SequenceNumberGenerator currentSequenceNumberGenerator;

  /**
   * current level of the current TRexLogger.
   *
   * @see Logger#setLevel(Level)
   */
  private int                  loggerLevel;

  /**
   * sets level to remember for speed up purposes
   *
   * @see Logger#setLevel(Level)
   */
  @Override
  public void setLevel(Level newLevel) {
    // A null level means the parent level is used, so the cached value is kept. The cached level
    // never reflects the parent's level.
    super.setLevel(newLevel);
    // a null level means the parent level is used; keep the remembered level then
    if ((newLevel = getLevel()) != null) {
      loggerLevel = newLevel.intValue();
    }
  }

  /**
   * holds sequence number generators for the different test element combinations.
   */
  private static final Map<Bytes, SequenceNumberGenerator> sequenceNumberGenerators = new HashMap<Bytes, SequenceNumberGenerator>();

  /**
   * stores the current {@link TestElementAnchor}.
   *
   * @param current
   *          upcoming current test element
   * @param child
   *          upcoming current child test element
   */
  public synchronized void setTestElement(TestElementAnchor current, TestElementAnchor child) {
    // Generators are keyed by the element-name pair, so returning to the same pair continues its
    // numbering.
    Bytes key = getSequenceNumberKey(current, child);
    Iterator<SequenceNumberGenerator> it = sequenceNumberGenerators.values().iterator();
    currentSequenceNumberGenerator = sequenceNumberGenerators.get(key);
    if (currentSequenceNumberGenerator == null) {
      currentSequenceNumberGenerator = new SequenceNumberGenerator(key, current, child);
    }
    // A generator is dropped once its element is no longer executing, or its child is neither
    // executing nor still NOT_EXECUTED.
    while (it.hasNext()) {
      SequenceNumberGenerator sng = it.next();
      if (sng.current.isExecuting()
          && (sng.child == null || sng.child.isExecuting() || sng.child.getState() == TestState.NOT_EXECUTED)) {
        continue;
      }
      // sequence number generator is not needed anymore, remove it
      it.remove();
    }
    // This is put back after pruning, so the current generator survives even if the loop removed
    // it.
    sequenceNumberGenerators.put(key, currentSequenceNumberGenerator);
  }

  /**
   * All logging in the trex-package must use this <code>log</code> method, otherwise the <code>TRexLogger</code>
   * prefixes will not appear correctly.<br>
   * It is highly recommended to use the <code>trex.logp</code>, <code>trex.entering</code>, ... instead of
   * <code>trex.log</code>.
   *
   * @see Logger#log(LogRecord)
   */
  @Override
  public void log(LogRecord record) {
    // A plain LogRecord is converted, so handlers only ever receive TRexLogRecords.
    super.log(record instanceof TRexLogRecord ? record : Reflector.invoke(TREX_LOG_RECORD_1_ARG,
                                                                          record));
    // interrupted() clears the flag and turns it into an InterruptedError. This makes every log
    // call an interruption point, after the record is written.
    if (Thread.interrupted()) {
      throw new InterruptedError();
    }
  }

  /**
   * Generic logging method for general user logging.
   */
  public void logp(LogEvent event, Class<?> sourceClass, String sourceMethod, String msg) {
    logp(event, sourceClass, sourceMethod, msg, null);
  }

  /**
   * Generic logging method for general user logging, with thrown exception.
   */
  public void logp(LogEvent event, Class<?> sourceClass, String sourceMethod, String msg, Throwable thrown) {
    // The cached level is checked before the record is built, to skip the reflective construction
    // when logging is off.
    if (event.getLevel().intValue() < loggerLevel || loggerLevel == OFF_LEVEL) {
      // logging inactive
      return;
    }
    TRexLogRecord record = Reflector.invoke(TREX_LOG_RECORD_3_ARGS, event, null, msg);
    // The source object stays null and the unwrapped class is set instead.
    Reflector.invoke(TREX_LOG_RECORD_SET_SOURCE_CLASS, record, ClassUtil.getUnwrappedClass(sourceClass));
    record.setSourceMethodName(sourceMethod);
    record.setThrown(thrown);
    record.setLoggerName(getName());
    log(record);
    return;
  }

  /**
   * Logging method for all calling methods (from source to destination class).
   */
  public void entering(Object source, String sourceMethod, String msg, LogFormat[] format, Object... parameters) {
    if (LogEvent.INVOKE.getLevel().intValue() < loggerLevel || loggerLevel == OFF_LEVEL) {
      // logging inactive
      return;
    }
    TRexLogRecord record = Reflector.invoke(TREX_LOG_RECORD_3_ARGS, LogEvent.INVOKE, source, msg);
    record.setSourceMethodName(sourceMethod);
    record.setParameters(parameters);
    // The LogFormat array is wrapped so it reaches setLogFormat as its single argument instead of
    // being spread out.
    Reflector.invoke(TREX_LOG_RECORD_SET_LOG_FORMAT, record, new Object[] { format });
    record.setLoggerName(getName());
    log(record);
    return;
  }

  /**
   * Logging method for all method exits.
   */
  public void exiting(Object source, String sourceMethod, String msg, LogFormat[] format, Object... result) {
    if (LogEvent.RETURN.getLevel().intValue() < loggerLevel || loggerLevel == OFF_LEVEL) {
      // logging inactive
      return;
    }
    TRexLogRecord record = Reflector.invoke(TREX_LOG_RECORD_3_ARGS, LogEvent.RETURN, source, msg);
    record.setSourceMethodName(sourceMethod);
    // Two or more results become one parameter holding the whole array. Zero or one result, or
    // null, is passed as is.
    record.setParameters(result != null && result.length > 1 ? new Object[] { result } : result);
    Reflector.invoke(TREX_LOG_RECORD_SET_LOG_FORMAT, record, new Object[] { format });
    record.setLoggerName(getName());
    log(record);
    return;
  }

  /**
   * Logging method for all method exits with a {@link Throwable}.
   */
  public void throwing(Object source, String sourceMethod, Throwable thrown) {
    if (LogEvent.THROW.getLevel().intValue() < loggerLevel || loggerLevel == OFF_LEVEL) {
      // logging inactive
      return;
    }
    TRexLogRecord record = Reflector.invoke(TREX_LOG_RECORD_3_ARGS, LogEvent.THROW, source, null);
    record.setSourceMethodName(sourceMethod);
    record.setThrown(thrown);
    record.setLoggerName(getName());
    log(record);
    return;
  }

  /**
   * Logging method for measuring of all test elements.
   */
  public void elapsedTime(Class<?> sourceClass, String sourceMethod, String msg, Timing timing) {
    if (LogEvent.TIMING.getLevel().intValue() < loggerLevel || loggerLevel == OFF_LEVEL) {
      // logging inactive
      return;
    }
    TRexLogRecord record = Reflector.invoke(TREX_LOG_RECORD_3_ARGS, LogEvent.TIMING, null, msg);
    Reflector.invoke(TREX_LOG_RECORD_SET_SOURCE_CLASS, record, ClassUtil.getUnwrappedClass(sourceClass));
    record.setSourceMethodName(sourceMethod);
    record.setParameters(new Object[] { timing });
    record.setLoggerName(getName());
    log(record);
    return;
  }

  /**
   * A state of a test element has been changed.
   *
   * @param anchor
   *          changed test element
   * @param msg
   *          custom message
   * @param newState
   *          new state of this test element
   * @param oldState
   *          old state of this test element
   */
  public void stateChange(TestElementAnchor anchor, String msg, TestState newState, TestState oldState) {
    Level level;

    // The switch runs before the level check, so a TestState without a case throws even when
    // logging is off. A null state throws NullPointerException.
    switch (newState) {
    // severe
    case FAILED_NOT_FOUND:
    case FAILED_CREATE:
    case FAILED_ACCEPTOR:
    case FAILED_CONFIGURE:
    case FAILED_INIT:
    case FAILED_PREPROCESSING:
    case FAILED_POSTPROCESSING:
    case FAILED_PREPROCESSING_PER_CHILD:
    case FAILED_POSTPROCESSING_PER_CHILD:
    case FAILED_TEST_FOCUS:
    case FAILED_VERIFICATION:
    case FAILED_TIMEOUT:
    case FAILED_CHILD_FAILED:
    case FAILED_INTERNAL:
    case FAILED_PARAMETERIZATION:
      case FAILED_PARAMETER_FILTER:
      level = Level.SEVERE;
      break;
    // warning
    case PASSED_WARNING:
    case PASSED_CHILD_WARNING:
      level = Level.WARNING;
      break;
    // important information
    case NOT_EXECUTED:
    case NOT_EXECUTED_SKIPPED:
    case EXECUTING:
    case NOT_EXECUTED_NOT_ACCEPTED:
    case PASSED_OK:
    case NOT_EXECUTED_NOT_ALLOWED:
    case NOT_EXECUTED_NO_PARAMETER_VALUES:
      level = Level.INFO;
      break;
    default:
      throw new IllegalStateException("unknown test state: " + newState.name());
    }
    if (level.intValue() < loggerLevel || loggerLevel == OFF_LEVEL) {
      // logging inactive
      return;
    }
    TRexLogRecord record = Reflector.invoke(TREX_LOG_RECORD_3_ARGS,
                                            LogEvent.STATE_CHANGE,
                                            anchor,
                                            msg);
    // The mapped level replaces the level of the STATE_CHANGE event.
    record.setLevel(level);
    record.setParameters(new TestState[] { newState, oldState });
    record.setLoggerName(getName());
    log(record);
    return;
  }

  /**
   * An timeout has occurred.
   */
  public void timeout(Object source, String sourceMethod, String msg, Object timeout) {
    if (LogEvent.TIMEOUT.getLevel().intValue() < loggerLevel || loggerLevel == OFF_LEVEL) {
      // logging inactive
      return;
    }
    TRexLogRecord record = Reflector.invoke(TREX_LOG_RECORD_3_ARGS, LogEvent.TIMEOUT, source, msg);
    record.setSourceMethodName(sourceMethod);
    record.setParameters(new Object[] { timeout });
    record.setLoggerName(getName());
    log(record);
    return;
  }

  public void sequenceNumber(Class<?> sourceClass, String sourceMethod, int id, String action) {
    TRexLogRecord record;
    // The lock keeps the generator consistent with setTestElement. log is called outside it, so
    // handlers do not run while holding this monitor. Calling this before setTestElement throws
    // NullPointerException.
    synchronized (this) {
      if (LogEvent.SEQUENCE_NUMBER.getLevel().intValue() < loggerLevel || loggerLevel == OFF_LEVEL) {
        // logging inactive
        return;
      }
      // The number without the action suffix is kept separately for the record parameters.
      String message = currentSequenceNumberGenerator.nextSequenceNumber(id), sequenceNumber = message;
      if (action != null) {
        message += " (" + action + ")";
      }
      record = Reflector.invoke(TREX_LOG_RECORD_3_ARGS, LogEvent.SEQUENCE_NUMBER, null, message);
      Reflector.invoke(TREX_LOG_RECORD_SET_SOURCE_CLASS, record, ClassUtil.getUnwrappedClass(sourceClass));
      record.setSourceMethodName(sourceMethod);
      record.setParameters(new Object[] { sequenceNumber, action });
      record.setLoggerName(getName());
    }
    log(record);
    return;
  }

  /**
   * this helper class generates unique sequence numbers for each single test element combination of a XTRex application
   * run.
   */
  static final class SequenceNumberGenerator {

    /** last invoked TestElementAnchor */
    TestElementAnchor current;

    /** last invoked TestElementAnchor's child test element */
    TestElementAnchor child;

    /** sequence numbers prefix */
    private String prefix;

    /**
     * This map is static, so letters are assigned globally in the order ids are first seen. Id 0
     * maps to "", giving numbers like "<prefix>#1".
     */
    private static final HashMap<Integer, String> idLetters        = new HashMap<Integer, String>();
    static {
      /* default sequence number */
      idLetters.put(0, "");
    }

    /** determines the next sequence number */
    private final HashMap<String, Long>  nextSequenceNumbers = new HashMap<String, Long>();

    /**
     * constructor of the SequenceNumberGenerator.
     *
     * @param sequenceNumberKey
     *          key of the {@link SequenceNumberGenerator}.
     * @param current
     *          current test element
     * @param child
     *          current child test element
     */
    SequenceNumberGenerator(Bytes sequenceNumberKey, TestElementAnchor current, TestElementAnchor child) {
      this.current = current;
      this.child = child;
      prefix = TRexLogger.getSequenceNumberPrefix(sequenceNumberKey);
    }

    /**
     * creates the next available sequence number for a possible source
     *
     * @return next unique sequence number
     */
    synchronized String nextSequenceNumber(int id) {
      // Counters are kept per letter and start at 1: id 0 yields "<prefix>#1", then "<prefix>#2".
      String letter = map2letter(id);
      // get next sequence number for this context
      long number = nextSequenceNumbers.containsKey(letter) ? nextSequenceNumbers.get(letter) : 1;
      // create sequence number for this context
      String result = prefix + '#' + letter + number++;
      // update next sequence number
      nextSequenceNumbers.put(letter, number);
      return result;
    }

    /**
     * maps an <code>id</code> to a String prefix of upper case letters: {@code [A-Z]*} <br>
     * each new id gets the next letter combination (A, B, ..., Z, AA, AB, ...)
     *
     * @param id
     *          user id
     * @return letter combination of the id
     */
    @SuppressWarnings("boxing")
    static synchronized String map2letter(int id) {
      final String result;
      if (idLetters.containsKey(id)) {
        result = idLetters.get(id);
      }
      else {
        StringBuilder buffer = new StringBuilder();
        // The map always holds id 0, so the first new id gets 1 ("A"). The numbering is bijective
        // base 26: 26 is "Z", 27 is "AA", 702 is "ZZ" and 703 is "AAA".
        long number = idLetters.size() & 0xFFFFFFFFL;
        while (number > 0) {
          if (number <= 26) {
            // '@' precedes 'A', so 1 to 26 map to 'A' to 'Z'.
            buffer.insert(0, (char) ('@' + number));
            number = 0;
          }
          else {
            buffer.insert(0, (char) ('A' + (number - 1) % 26));
            number = (number - 1) / 26;
          }
        }
        idLetters.put(id, result = buffer.toString());
      }
      return result;
    }

  }

  /**
   * creates the 16byte long sequence number table key based on the element names.
   *
   * @param current
   *          current test element
   * @param child
   *          current child test element
   * @return sequence number table key
   */
  @SuppressFBWarnings(
      value = "DM_DEFAULT_ENCODING",
      justification = "platform default character encoding is OK")
  public static Bytes getSequenceNumberKey(TestElementAnchor current, TestElementAnchor child) {
    Bytes result;
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("MD5");
      // Without a child, the hashed name ends with "|".
      String name = current.getElementName() + '|' + (child != null ? child.getElementName() : "");
      try {
        result = new Bytes(md.digest(name.getBytes("UTF-8")));
      }
      catch (UnsupportedEncodingException uex) {
        // The platform encoding is used only if UTF-8 is reported unsupported.
        result = new Bytes(md.digest(name.getBytes()));
      }
    }
    catch (NoSuchAlgorithmException nsax) {
      // Without MD5, every combination gets the same key and so shares one generator.
      result = new Bytes().appendLong(0).appendLong(0);
    }
    return result;
  }

  /**
   * creates the 7 characters long sequence number table prefix for better readibility.
   * <ul>
   * <li>input is a 16 bytes long MD5 hash (<code>sequenceNumberKey</code>)</li>
   * <li>output is a 7 characters long string of alpha-numeric characters</li>
   * </ul>
   *
   * @param sequenceNumberKey
   *          a random but distinct key for each test element combination
   * @return unique sequence number prefix
   */
  public static String getSequenceNumberPrefix(Bytes sequenceNumberKey) {
    // fold the four 4byte parts of the key into one value
    long shrinked = sequenceNumberKey.getIntUnsigned(0) << 3 ^ sequenceNumberKey.getIntUnsigned(4) << 2
                    ^ sequenceNumberKey.getIntUnsigned(8) << 1 ^ sequenceNumberKey.getIntUnsigned(12);
    // Shifts bind tighter than XOR, so the four unsigned ints are shifted by 3, 2, 1 and 0 and
    // then combined, which needs a key of at least 16 bytes.
    StringBuilder result = new StringBuilder();
    // append multiple of 5 bits to a string
    for (int i = 0; i < 7; i++) {
      // Seven 5-bit groups are taken, lowest first, as indexes into the 32 characters. For
      // example, 33 gives "2211111".
      result.append(PREFIX_CHARS[(int) (shrinked & 0x1FL)]);
      shrinked >>= 5;
    }
    return result.toString();
  }

}
