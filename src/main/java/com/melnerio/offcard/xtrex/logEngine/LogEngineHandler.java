package com.melnerio.offcard.xtrex.logEngine;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Terminal;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.documentation.FormattingException;
import com.melnerio.offcard.trex.core.documentation.PlainTextFormatter;
import com.melnerio.offcard.trex.core.documentation.TestDescription;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.core.logging.TRexHandler;
import com.melnerio.offcard.trex.core.logging.TRexLogRecord;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;
import com.melnerio.offcard.xtrex.util.Executor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Formatter;

/**
 * Subtypes of this class implement the persistent storage of run-time information during execution of <code>TestCase</code>s and
 * <code>TestScenario</code>s. 
 *
 */
public abstract class LogEngineHandler extends TRexHandler implements Configurable, TestMonitor
{
 

  enum LogLevel
  {
    /**
     * Each constant name must also exist in LogEvent, because logEvent() maps by name with
     * valueOf. A name missing there throws IllegalArgumentException.
     */
    DEBUG, CONFIG, INFO, WARNING, ERROR;

    LogEvent logEvent()
    {
      return LogEvent.valueOf(name());
    }
  }


  enum Severity
  {
    /**
     * The declaration order is the ranking used by every ordinal comparison: NEVER is the lowest,
     * ALWAYS the highest.
     */
    NEVER, FAILED, WARNED, EXECUTED, ALWAYS;
                                            
    static Severity max(Severity ... severities)
    {
      Severity result = NEVER;
      for(Severity current : severities)
      {
        // Strict comparison keeps the earlier of equal values. With no arguments, max yields NEVER
        // and min yields ALWAYS.
        result = (current.ordinal() > result.ordinal()) ? current : result;
      }
      return result;
    }
    
    static Severity min(Severity ... severities)
    {
      Severity result = ALWAYS;
      for(Severity current : severities)
      {
        result = (current.ordinal() < result.ordinal()) ? current : result;
      }
      return result;
    }
  }


  enum Scope
  {
    TEST_ELEMENT, TEST_STEP;
  }


  enum Frequency
  {
    NEVER, ONCE, IF_DIFFERENT, ALWAYS;
  }

  /**
   * Reads a static field of TRex by reflection, so the instance argument is null.
   */
  private static final String TEST_SET_SCENARIO_NAME_PREFIX = (String)Reflector.getField(Reflector.getAccessibleField(TRex.class,
                                                                                                                     "TEST_SET_SCENARIO_NAME_PREFIX"),
                                                                                         null);

  /**
   * Indexed by ordinal throughout. The state counters have one extra slot, at index length, that
   * holds the total.
   */
  private static final TestState[] TEST_STATE_CONSTANTS = TestState.class.getEnumConstants();

  private static final boolean DEFAULT_DUMP_CONFIGURATION = true;

  private static final TestState[] DEFAULT_RESULT_DETAILS_BY_TEST_STATE = new TestState[] { TestState.NOT_EXECUTED, //Non-Failed States
                                                                                            TestState.NOT_EXECUTED_SKIPPED,
                                                                                            TestState.NOT_EXECUTED_NOT_ALLOWED,
                                                                                            TestState.NOT_EXECUTED_NOT_ACCEPTED,
                                                                                            TestState.NOT_EXECUTED_NO_PARAMETER_VALUES,
                                                                                            TestState.FAILED_NOT_FOUND, //Symbolic Failed States
                                                                                            TestState.FAILED_PARAMETERIZATION,
                                                                                            TestState.FAILED_PARAMETER_FILTER,
                                                                                            TestState.FAILED_CREATE,
                                                                                            TestState.FAILED_ACCEPTOR,
                                                                                            TestState.FAILED_CONFIGURE,
                                                                                            TestState.FAILED_INIT,
                                                                                            TestState.FAILED_PREPROCESSING,
                                                                                            TestState.FAILED_POSTPROCESSING,
                                                                                            TestState.FAILED_PREPROCESSING_PER_CHILD,
                                                                                            TestState.FAILED_POSTPROCESSING_PER_CHILD,
                                                                                            TestState.FAILED_TEST_FOCUS,
                                                                                            TestState.FAILED_VERIFICATION,
                                                                                            TestState.FAILED_TIMEOUT,
                                                                                            TestState.FAILED_CHILD_FAILED,
                                                                                            TestState.FAILED_INTERNAL,
                                                                                            TestState.PASSED_WARNING, //Symbolic Warned States
                                                                                            TestState.PASSED_CHILD_WARNING };

  /**
   * This is the initial capacity of every new buffer list, not a limit.
   */
  private static final int DEFAULT_MESSAGE_BUFFER_SIZE = 1024;

  private static final String TAG_OPEN = "$( ";
  private static final String TAG_CLOSE = " )$";
  private static final String TAG_SEPARATOR = ": ";

  private static final boolean DEFAULT_RESULT_OVERVIEW = true;
  private static final boolean DEFAULT_RESULT_SUMMARY = true;

  private Date startDate = new Date();
  private Date endDate;

  Configuration configuration = null;

  
  /** If {@code true}, the current configuration is dumped during initialization. */
  private boolean dumpConfiguration = DEFAULT_DUMP_CONFIGURATION;

  /** Contains for each {@link TestState} if result details are required. */
  private boolean[] resultDetailsByState = new boolean[TEST_STATE_CONSTANTS.length];

  /** If {@code true}, message buffering is enabled. */
  private boolean messageBufferingEnabled = true;


  /** Used to create layout elements in output document. */
  private static final String VERTICAL_SEPARATOR = "\n\n====================================================================================================\n\n\n";

  /** Used to buffer incoming messages that have not yet been written. */
  private ArrayList<BufferedMessage> messageBuffer = new ArrayList<BufferedMessage>(DEFAULT_MESSAGE_BUFFER_SIZE);

  /** Focus threshold of buffered messages. This is used for dynamic logging threshold change. */
  private Severity currentThreshold = Severity.ALWAYS;

  /** Stores threshold values while dynamic logging threshold is modified. */
  private Deque<Severity> thresholdStack = new ArrayDeque<Severity>();


  /**
   * Counts test elements grouped by terminating state. Test cases are counted. This is used to create the result statistics.
   */
  private int[] testCaseStateCounters;

  /**
   * Counts test elements grouped by terminating state. Test scenarios are counted. This is used to create the result statistics.
   */
  private int[] testScenarioStateCounters;

  /** Groups test elements by result for on demand output of selected states. */
  private Map<TestState, Set<TestElementAnchor>> byStateElements;


  /** Messages are only accepted once the handler is initialized. */
  private boolean initialized = false;

  /** The final state of the test run. */
  private TestState finalState = TestState.NOT_EXECUTED;


  /** Selects the description level down to which logging is done. */
  private LogEvent basicLogLevel = LogEvent.INFO;


  /** Contains the {@code TestTarget} configuration section. */
  private ConfigSection testTargetSection;

  /** Defines how long buffered messages are kept. */
  private Scope severityScope = Scope.TEST_STEP;

  /** Logs test case ID messages with given severity or higher. */
  private Severity testCaseIDSeverity = Severity.ALWAYS;

  /** Logs test case name messages with given severity or higher. */
  private Severity testCaseNameSeverity = Severity.ALWAYS;

  /** Logs test case state change messages with given severity or higher. */
  @SuppressFBWarnings(value = { "IS2_INCONSISTENT_SYNC" }, justification = "value is written before it is ever read")
  private Severity testCaseStateChangeSeverity = Severity.ALWAYS;

  /** Logs test case result messages with given severity or higher. */
  private Severity testCaseResultSeverity = Severity.ALWAYS;

  /** Logs test scenario ID messages with given severity or higher. */
  private Severity testScenarioIDSeverity = Severity.ALWAYS;

  /** Logs test scenario name messages with given severity or higher. */
  private Severity testScenarioNameSeverity = Severity.ALWAYS;

  /** Logs test scenario state change messages with given severity or higher. */
  @SuppressFBWarnings(value = { "IS2_INCONSISTENT_SYNC" }, justification = "value is written before it is ever read")
  private Severity testScenarioStateChangeSeverity = Severity.ALWAYS;

  /** Logs test acceptance messages with given severity or higher. */
  private Severity acceptanceSeverity = Severity.ALWAYS;

  /** Logs test description messages with given severity or higher. */
  private Severity testDescriptionSeverity = Severity.ALWAYS;

  /** Logs test algorithm step messages with given severity or higher. */
  private Severity testStepSeverity = Severity.ALWAYS;

  /** Logs method invocation messages with given severity or higher. */
  @SuppressFBWarnings(value = { "IS2_INCONSISTENT_SYNC" }, justification = "value is written before it is ever read")
  private Severity methodInvocationSeverity = Severity.ALWAYS;

  /** Logs exception messages with given severity or higher. */
  @SuppressFBWarnings(value = { "IS2_INCONSISTENT_SYNC" }, justification = "value is written before it is ever read")
  private Severity methodExceptionSeverity = Severity.ALWAYS;

  /** Logs data transmission messages with given severity or higher. */
  @SuppressFBWarnings(value = { "IS2_INCONSISTENT_SYNC" }, justification = "value is written before it is ever read")
  private Severity dataTransmissionSeverity = Severity.ALWAYS;

  /** Logs elapsed time messages with given severity or higher. */
  @SuppressFBWarnings(value = { "IS2_INCONSISTENT_SYNC" }, justification = "value is written before it is ever read")
  private Severity timingSeverity = Severity.ALWAYS;

  /**
   * Defines the logging frequency for logged {@code ConnectResetResponse}s.
   */
  private Frequency connectResetResponseFrequency = Frequency.ALWAYS;

 
  private String logEngineAddress;
  private File logEngineRootpath;
  private File logEngineServerLocation;
 

  /** Stores logged {@code ConnectResetResponse}s. */
  private Map<Class<? extends DataUnit>, DataUnit> connectResetResponseStorage = new HashMap<Class<? extends DataUnit>, DataUnit>();

  /** Stores the root {@code TestElement} of the {@code TestRun} that was handled last. */
  private TestElementAnchor rootElement = null;

  /**
   * Null outside any element and after finished, skipped or exit.
   */
  @SuppressFBWarnings(value = { "IS2_INCONSISTENT_SYNC" }, justification = "synchronization not necessary")
  private TestElementAnchor currentElement = null;

  /** Keeps track of which method is executed. At any time, only one method is executed. */
  private TestMonitor.Method currentStep = TestMonitor.Method.NONE_OR_OTHER;

  /** Used to format test descriptions. */
  private PlainTextFormatter descriptionFormatter = new PlainTextFormatter(80);

  /** If {@code true}, simple (unqualified) class names are used in log messages. */
  @SuppressFBWarnings(value = { "IS2_INCONSISTENT_SYNC" }, justification = "value is written before it is ever read")
  private boolean simpleClassNames = true;

  /**
   * Identity of the last exception that was reported. It is shared by the comparison path and the
   * stack-trace path, so each exception is reported once.
   */
  private Throwable lastThrown = null;

  @SuppressFBWarnings(value = { "IS2_INCONSISTENT_SYNC" }, justification = "synchronization not necessary")
  private int cmdCount = 0;
  private long interfaceID = 0L;



  /**
   * Creates a new handler. The given streams are not used.
   * 
   * @param stdout Not used.
   * @param stderr Not used.
   */
  public LogEngineHandler(PrintStream stdout, PrintStream stderr)
  {
   
  }

  /* ======================== Handler configuration ======================== */

  
  @Override
  public void configure(ConfigSection mySection, Configuration allConfig) throws Exception
  {
   
    testTargetSection = allConfig.getSection("TestTarget"); 
    
    // The configured value is read as a LogLevel and mapped to the LogEvent of the same name.
    basicLogLevel = mySection.getValue("BasicLogLevel", LogLevel.INFO).logEvent();
     
    severityScope = mySection.getValue("LoggingScope", Scope.TEST_STEP);
    messageBufferingEnabled = mySection.getValue("MessageBuffering", true);

    testCaseIDSeverity = mySection.getValue("LogTestCaseIDWhen", Severity.ALWAYS);
    testCaseNameSeverity = mySection.getValue("LogTestCaseNameWhen", Severity.ALWAYS);
    testCaseStateChangeSeverity = mySection.getValue("LogTestCaseStateChangeWhen", Severity.ALWAYS);
    testCaseResultSeverity = mySection.getValue("LogTestCaseResultWhen", Severity.ALWAYS);

    testScenarioIDSeverity = mySection.getValue("LogTestScenarioIDWhen", Severity.ALWAYS);
    testScenarioNameSeverity = mySection.getValue("LogTestScenarioNameWhen", Severity.ALWAYS);
    testScenarioStateChangeSeverity = mySection.getValue("LogTestScenarioStateChangeWhen", Severity.ALWAYS);

    acceptanceSeverity = mySection.getValue("LogTestAcceptanceWhen", Severity.ALWAYS);
    testDescriptionSeverity = mySection.getValue("LogTestDescriptionWhen", Severity.ALWAYS);
    testStepSeverity = mySection.getValue("LogTestElementStepsWhen", Severity.ALWAYS);
    methodInvocationSeverity = mySection.getValue("LogMethodInvocationsWhen", Severity.ALWAYS);
    methodExceptionSeverity = mySection.getValue("LogExceptionsWhen", Severity.ALWAYS);
    dataTransmissionSeverity = mySection.getValue("LogDataTransmissionWhen", Severity.ALWAYS);
    timingSeverity = mySection.getValue("LogElapsedTimesWhen", Severity.ALWAYS);
    connectResetResponseFrequency = mySection.getValue("LogConnectResetResponses", Frequency.ALWAYS);
    simpleClassNames = mySection.getValue("UseSimpleClassNames", true);

    configuration = allConfig;
    dumpConfiguration = mySection.getValue("DumpConfiguration", DEFAULT_DUMP_CONFIGURATION);
     
    // Each listed state sets the flag at its ordinal, and flags are never cleared. A repeated
    // configure call therefore adds to the states set earlier. The default list leaves out
    // PASSED_OK and EXECUTING.
    for(TestState state : mySection.getValue("ResultDetailsByTestState", DEFAULT_RESULT_DETAILS_BY_TEST_STATE, new char[0]))
    {
      resultDetailsByState[state.ordinal()] = true;
    }
      
    // Defaults to "local" when not configured.
    logEngineAddress = mySection.getValue("LogEngineAddress", "local");
    logEngineRootpath =  mySection.getValue("LogEngineRootpath",new File("."));
    logEngineServerLocation = mySection.getValue("LogEngineServerLocation",new File("."));
       
  }

  /**
   * If invoked, an exception is thrown to notify misuse: the formatter has been defined internally.
   * 
   * @param formatter Is ignored.
   * @exception UnsupportedOperationException always
   */
  @Override
  public void setFormatter(Formatter formatter)
  {
    throw new UnsupportedOperationException();
  }
  
  
  /**
   * Returns -1 when the data unit is not an APDUCommand.
   */
  protected int getLogicalChannel(DataUnit dataUnit)
  {
    if (!(dataUnit instanceof APDUCommand))
    {
      return -1;
    }
    
    final APDUCommand apduCommand = (APDUCommand)dataUnit;
    
    return apduCommand.getLogicalChannel();
  }

  /* ======================= Implementation Logic =======================
   * This section is the implementation of the basic logic of this handler.
   */

  /**
   * Translates the given record into log entries depending on its event type. Records from the log engine package itself are
   * ignored.
   */
  @Override
  public synchronized void publish(TRexLogRecord record)
  {
    String message,
           method;
    // A null record yields a null event, and the whole body is skipped.
    final LogEvent event = (record != null) ? record.getEvent() : null;
    Throwable thrown;
    Object[] parameters;
    if(record != null)
    {
      message = record.getMessage();
      thrown = record.getThrown();
      parameters = record.getParameters();
      method = record.getSourceMethodName();      
      String packageName = record.getSourceClass( ).getPackage( ).getName();
      if(message != null)
      {
        message = message.trim();
      }
      
       
      // --- ignore all messages from the log engine package
      if( packageName.contains("com.melnerio.logengine" ))
      {
        return;
      }
     
     switch(event)
      {
        case INVOKE :
        case RETURN :
        case THROW :
          String output = null;
          /* All messages that require class names use this. */
          final String clazz = simpleClassNames ? ClassUtil.getSimpleClassName(record.getSourceClass()) : ClassUtil.getClassName(record.getSourceClass());
          final Object source = record.getSourceObject();
          // "<init>" marks a constructor. A null object makes the INVOKE and RETURN branches use
          // the "new" form of the message.
          final String object = ("<init>".equals(method)) ? null : LogUtil.toString((source != null) ? source : record.getSourceClass());
          String tag = "";
          switch(event)
          {
            case THROW :
              // Outside a non-synthetic test case or scenario, an exception is shown as a method
              // return with exception. Inside one, its message is logged as a failed comparison
              // instead.
              if(currentElement == null || currentElement.isSynthetic()
                                        || !(currentElement.isTestCase() || currentElement.isTestScenario()))
              {
                /* Log a method return with exception. */
                tag = "MethodReturn";
                output = createMessage(simpleClassNames ? ClassUtil.getSimpleClassName(thrown.getClass()) : ClassUtil.getClassName(thrown.getClass()), " <<== ", clazz, ".", method, "()");
                logMessage(methodInvocationSeverity, currentStep, new LogStringEntry(tag, output, 0));
              }
              else
              {
                final String msg = thrown.getMessage();

                /* Log each exception only once. */
                if(msg != null && lastThrown != thrown)
                {
                  // The same Throwable can pass through several instrumented frames, so identity
                  // with lastThrown ensures its message is reported only once. Clearing thrown
                  // afterwards suppresses the stack-trace output at the end of publish for this
                  // record.
                  lastThrown = thrown;

                  /* Append core exception message, as if it were a verification message from a test case or test scenario. */
                  tag = "Compare";
                  this.logMessage(testCaseResultSeverity, currentStep, new LogStringEntry(tag, msg, 0));

                  /* Append CompareResult, except if the thrown exception is marked with a @NotLogged annotation. */
                  if(!thrown.getClass().isAnnotationPresent(NotLogged.class))
                  {
                    tag = "CompareResult";
                    this.logMessage(testCaseResultSeverity, currentStep, new LogStringEntry(tag, "FAILED", 0));

                  }

                  /* Skip the stack trace handling below. */
                  thrown = null;
                }
              }
              break;

            case RETURN :
              // For these methods the Response is taken from the first record parameter.
              // parameters is not null-checked here, unlike on the INVOKE path.
              if(("transmitRaw".equals(method) || "receiveRaw".equals(method)) && parameters[0] instanceof Response)
              {
                @SuppressWarnings("rawtypes")
                final Response response = (Response)parameters[0];

                this.logMessage(dataTransmissionSeverity, currentStep, new LogByteArrayEntry("Rsp", response.toByteArray(), 0));

                final Timing timing = response.getTiming();
                final double time = timing.getTotalTime();

                final String label = (response instanceof PPS) ? "PPS" : "APDU";
                // Closes the element opened at INVOKE. The label must be chosen the same way on
                // both sides, or the open and close entries will not match.
                this.logMessage(dataTransmissionSeverity, currentStep, new LogEntry(label, -1));
              }
              else if(("resetRaw".equals(method) || "connectRaw".equals(method)) && parameters[0] instanceof Response)
              {
                // An IllegalStateException while logging the reset or connect response becomes the
                // thrown value, so it appears in the stack-trace output below instead of escaping
                // publish.
                try
                {

                  final Response<?, ?> response = (Response<?, ?>)parameters[0];

                  /* Log if ConnectResetResponse should be logged. */
                  if(checkConnectResetResponseFrequency(response))
                  {
                    // ISO settings are written only when the source is an APDUSession.
                    if(source instanceof APDUSession)
                    {
                      final APDUSession as = (APDUSession)source;
                      this.logMessage(dataTransmissionSeverity, currentStep, new LogLongEntry("SettingsIso", this.interfaceID, 1));
                      this.logMessage(dataTransmissionSeverity, currentStep, new LogLongEntry("Div", as.getDivider(), 0));
                      this.logMessage(dataTransmissionSeverity, currentStep, new LogEntry("SettingsIso", -1));
                    }

                    String label = "Reset";
                    // A connect is labelled "Activation" and a reset "Reset". The opening and
                    // closing entries use the same label.
                    if("connectRaw".equals(method))
                    {
                      label = "Activation";
                    }
                    this.logMessage(dataTransmissionSeverity, currentStep, new LogLongEntry(label, this.interfaceID, 1));
                    this.logMessage(dataTransmissionSeverity, currentStep, new LogByteArrayEntry("ATR", response.toByteArray(), 0));
                    final Timing timing = response.getTiming();
                    final double time = timing.getTotalTime();
                    this.logMessage(dataTransmissionSeverity, currentStep, new LogEntry(label, -1));

                  }

                }
                catch(final IllegalStateException exp)
                {
                  thrown = exp;
                }

              }
              else if("disconnectRaw".equals(method))
              {

                this.logMessage(dataTransmissionSeverity, currentStep, new LogLongEntry("Deactivation", this.interfaceID, 0));

              }

              tag = "MethodReturn";
              if(object == null)
              {
                output = createMessage(message, " ~ ", clazz, " <- new ", clazz, "()");
              }
              else
              {
                if(message.length() == 0)
                {
                  output = createMessage("<- ", clazz, ".", method, "()");
                }
                else
                output = createMessage(message, " <- ", clazz, ".", method, "()");
              }
              this.logMessage(methodInvocationSeverity, currentStep, new LogStringEntry(tag, output, 0));
              break;

            case INVOKE :
              // publish itself calls getTerminalVersion while writing the Interface block below,
              // so records for that method are not turned into MethodCall entries.
              if(method == null || "getTerminalVersion".equals(method))
              {
                return;
              }
              
              tag = "MethodCall";
              if(object == null)
              {                
                output = createMessage("new ", clazz, message);
              }
              else
              {
                output = createMessage(object, " ~ ", clazz, ".", method, message);
              }
              this.logMessage(methodInvocationSeverity, currentStep, new LogStringEntry(tag, output, 0));

              /* Check if Interface must be logged. */
              if("createSession".equals(method) && source instanceof Terminal)
              {
                final Terminal<?, ?, ?, ?, ?, ?, ?, ?> terminal = ((Terminal<?, ?, ?, ?, ?, ?, ?, ?>)source);
                // The terminal's hash code tags every following APDU, PPS, reset, activation and
                // deactivation entry until the next createSession call.
                this.interfaceID = terminal.hashCode();

                String terminalVersion = terminal.getTerminalVersion();
                if(terminalVersion == null)
                {
                  terminalVersion = "unknown";
                }

                // The Interface element is opened with 1 and closed with -1 around the ID, Name
                // and Terminal entries.
                this.logMessage(dataTransmissionSeverity, currentStep, new LogEntry("Interface", 1));
                this.logMessage(dataTransmissionSeverity, currentStep, new LogLongEntry("ID", this.interfaceID, 0));
                this.logMessage(dataTransmissionSeverity, currentStep, new LogStringEntry("Name", terminal.toString(), 0));
                this.logMessage(dataTransmissionSeverity, currentStep, new LogStringEntry("Terminal", terminalVersion, 0));
                this.logMessage(dataTransmissionSeverity, currentStep, new LogEntry("Interface", -1));
              }

              if(("transmitRaw".equals(method) || "receiveRaw".equals(method)) && parameters != null
                 && parameters.length > 0 && parameters[0] instanceof DataUnit)
              {
                final DataUnit dataUnit = (DataUnit)parameters[0];

                String name = dataUnit.getName();
                if(name == null)
                {
                  name = "";
                }

                String label = "APDU";
                if(dataUnit instanceof PPS)
                {
                  label = "PPS";
                }

                // Opens the APDU or PPS element. It is closed with the same label, and level -1,
                // when the RETURN record of the same transmitRaw or receiveRaw call arrives.
                this.logMessage(dataTransmissionSeverity, currentStep, new LogLongEntry(label, this.interfaceID, 1));
                if(!(dataUnit instanceof PPS))
                {

                  this.logMessage(dataTransmissionSeverity, currentStep, new LogStringEntry("Name", name, 0));

                  // getLogicalChannel returns -1 for anything other than an APDUCommand, so no
                  // Channel entry is written then.
                  final int channel = getLogicalChannel(dataUnit);
                  if(channel != -1)
                  {
                    this.logMessage(dataTransmissionSeverity, currentStep, new LogLongEntry("Channel", channel, 0));
                  }
                }

                this.logMessage(dataTransmissionSeverity, currentStep, new LogByteArrayEntry("Cmd", dataUnit.toByteArray(), 0));

                this.cmdCount++;
              }
              break;

            default :
              throw new IllegalStateException("implementation corrupt, please fix");
          }
          break;
        case UNKNOWN :
          /* Derive the log event from the record level. */
          LogEvent levelEvent = LogEvent.DEBUG;
          // LogLevel.values() runs in ascending order and the last match wins. levelEvent ends up
          // as the highest level whose threshold the record's level reaches; a record below DEBUG
          // stays DEBUG.
          for(final LogLevel level : LogLevel.values())
          {
            if(record.getLevel().intValue() >= level.logEvent().getLevel().intValue())
            {
              levelEvent = level.logEvent();
            }
          }
          // This comparison, and the one for explicit levels, relies on the ordinal order of
          // LogEvent's constants.
          if(this.basicLogLevel.ordinal() >= levelEvent.ordinal())
          {
            this.logMessage(Severity.ALWAYS, currentStep, new LogStringEntry("Comment", message, 0));
          }
          break;
        case DEBUG :
        case CONFIG :
        case INFO :
        case WARNING :
        case ERROR :
          if(this.basicLogLevel.ordinal() >= event.ordinal())
          {
            this.logMessage(Severity.ALWAYS, currentStep, new LogStringEntry("Comment", message, 0));
          }
          break;
        case TIMING :
        case SEQUENCE_NUMBER :
          /* Events are ignored. */
          break;
        case STATE_CHANGE :       
          // A STATE_CHANGE record carries the new state first and the old state second.
          final TestState newState = (TestState)parameters[0];
          final TestState oldState = (TestState)parameters[1];
          // Only states that are no longer executing are logged, and only while a non-synthetic
          // element is current.
          if(this.currentElement != null && !this.currentElement.isSynthetic() && !newState.isExecuting())
          {
            if(this.currentElement.isTestCase())
            {
              message = "\n" + TAG_OPEN + "TestCaseStateChange" + TAG_SEPARATOR + oldState + " -> " + newState + TAG_CLOSE;
              this.logMessage(testCaseStateChangeSeverity, currentStep, new LogStringEntry("Comment", message, 0));
            }
            else if(this.currentElement.isTestScenario())
            {
              message = "\n" + TAG_OPEN + "TestScenarioStateChange" + TAG_SEPARATOR + oldState + " -> " + newState + TAG_CLOSE;
              this.logMessage(testScenarioStateChangeSeverity, currentStep, new LogStringEntry("Comment", message, 0));
            }
          }
          break;
        case TIMEOUT :
          message = TAG_OPEN + "Timeout" + TAG_SEPARATOR + message + TAG_CLOSE;
          // A timeout always uses the scenario state-change severity, whatever kind of element is
          // current.
          this.logMessage(this.testScenarioStateChangeSeverity, this.currentStep, new LogStringEntry("Comment", message, 0));
          break;

        default :
          thrown = new IllegalStateException("unknown logging event: " + event.name());
          break;
      }

      /* Emit stack trace, if provided and not emitted already. */

      if(thrown != null && this.lastThrown != thrown)
      {
        // Recorded before the NotLogged check, so a suppressed exception is still remembered and
        // not reconsidered for a later record.
        this.lastThrown = thrown;

        /* If exception should not be logged, just return. */
        if(thrown.getClass().isAnnotationPresent(NotLogged.class))
        {
          return;
        }

        /* Build the entire string for all accompanying throwables. */
        final StringBuilder throwMsg = new StringBuilder();
        StackTraceElement[] array;
        String msg;
        Throwable cause = thrown;
        // Follows the cause chain. Each further throwable is introduced with "Caused by: " and
        // listed with its own stack trace.
        while(cause != null)
        {
          msg = cause.getMessage();
          array = cause.getStackTrace();

          throwMsg.append(this.simpleClassNames ? ClassUtil.getSimpleClassName(cause.getClass())
                                               : ClassUtil.getClassName(cause.getClass()));
          if(msg != null && msg.trim().length() > 0)
          {
            throwMsg.append(TAG_SEPARATOR);
            if(msg.indexOf('\n') >= 0)
            {
              // StringTokenizer skips empty tokens, so blank lines inside a message are dropped.
              // For example, "a\n\nb" is written as "a\nb".
              final StringTokenizer lines = new StringTokenizer(msg.trim(), "\n");
              throwMsg.append(lines.nextToken());
              while(lines.hasMoreTokens())
              {
                throwMsg.append('\n').append(lines.nextToken());
              }
            }
            else
            {
              throwMsg.append(msg.trim());
            }
          }

          for(final StackTraceElement ste : array)
          {
            throwMsg.append('\n').append("at ").append(ste);
          }
          cause = cause.getCause();
          if(cause != null)
          {
            throwMsg.append('\n').append("Caused by: ");
          }
        }

        /* Write the thrown trace, even if no label is associated with it. */
        this.logMessage(this.methodExceptionSeverity, this.currentStep, new LogStringEntry("Comment", throwMsg.toString(), 0));
      }
    }
  }

  /**
   * Checks whether a ConnectResetResponse should be logged. That's the case if frequency is Once and the response wasn't logged
   * before, if frequency is IfDifferent and the response is different than the last logged one or if frequency is Always. The
   * response is stored for a duplicate-check next time as well.
   * 
   * @param response The ConnectResetResponse that may be logged.
   * @return Returns true if the connectResetResponse should be logged, otherwise false.
   */
  protected boolean checkConnectResetResponseFrequency(Response<?, ?> response)
  {
    Response<?, ?> put;
    switch(this.connectResetResponseFrequency)
    {
      case NEVER :
        return false;
      case ONCE :
        // Map.put returns the earlier value for the same concrete response class. With ONCE, only
        // the first response of each class is logged, although later ones still replace the stored
        // value.
        put = (Response<?, ?>)this.connectResetResponseStorage.put(response.getClass(), response);
        if(put == null)
        {
          return true;
        }
        break;
      case IF_DIFFERENT :
        put = (Response<?, ?>)this.connectResetResponseStorage.put(response.getClass(), response);
        // With no earlier response, put returns null and equals(null) is false, so the first
        // response of a class is always logged.
        if(!response.equals(put))
        {
          return true;
        }
        break;
      case ALWAYS :
        return true;
      default :
        throw new IllegalStateException("unknown frequency: " + this.connectResetResponseFrequency.name());
    }
    return false;
  }

  /**
   * Initializes the handler for the given test run.
   *
   * @param root The root of the test run. All test elements below it are collected grouped by test set.
   * @param testRunID A terse description or name of the test run.
   */
  @Override
  public void init(TestElementAnchor root, String testRunID)
  {
    try
    {
      /* Collect the test set information. Collect them set-wise, since many test cases or test scenarios may belong to the same
       * test set and they are not necessarily in the same sequence at the same sub-tree of the test plan.
       */
      final Map<ConfigSection, TestSetInfo> testSetInfos = new Object()
      {
        // A local anonymous class is used so the traversal can call itself recursively.
        Map<ConfigSection, TestSetInfo> collectTestSetInfos(Map<ConfigSection, TestSetInfo> testSetInfos, TestElementAnchor anchor)
        {
          TestSetInfo info;
          ConfigSection origin;

          // Synthetic anchors are not counted themselves, but their subtrees are still traversed.
          if(!anchor.isSynthetic())
          {
            /* Locate the correct test set information and create it if necessary. */
            if((info = testSetInfos.get(origin = anchor.getOrigin())) == null)
            {
              // LinkedHashMap keeps the test sets in the order in which they are first met in the
              // tree.
              testSetInfos.put(origin, info = new TestSetInfo(origin));
            }

            if(anchor.isTestCase())
            {
              info.numberOfTestCases++;
            }
            else if(anchor.isTestScenario())
            {
              info.numberOfTestScenarios++;
            }
          }

          for(final TestElementAnchor child : anchor)
          {
            collectTestSetInfos(testSetInfos, child);
          }

          return testSetInfos;
        }
      }.collectTestSetInfos(new LinkedHashMap<ConfigSection, TestSetInfo>(), root);


      /* Write header (unconditionally). */
      writeHeader(testRunID, testSetInfos.values());

      /* If necessary dump the configuration. */
      if(this.dumpConfiguration)
      {
        final StringBuilder dump = new StringBuilder();
        this.configuration.dump(dump);
      }

      /* Now initial information has been logged. */
      this.initialized = true;


      this.finalState = TestState.EXECUTING;
      this.rootElement = root;
      this.currentElement = null;
      this.currentStep = TestMonitor.Method.NONE_OR_OTHER;

      flushBuffer();
      flush();
    }
    catch(final Exception e)
    {
      // Any failure during initialization is rethrown unchecked, keeping the original as its
      // cause.
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * Terminates the test run. The final state is taken from the given root; if it is {@code null}, the final state is
   * {@code FAILED_INTERNAL}.
   *
   * @param root The root element of the test run.
   */
  @Override
  public void exit(TestElementAnchor root)
  {
    // A null root is recorded as FAILED_INTERNAL. The root kept from init() takes precedence over
    // the one passed here.
    this.finalState = (root != null) ? root.getState() : TestState.FAILED_INTERNAL;
    this.rootElement = (this.rootElement != null) ? this.rootElement : root;
    this.currentElement = null;
    this.currentStep = TestMonitor.Method.NONE_OR_OTHER;

    flushBuffer();
    flush();
  }

  @Override
  public void starting(TestElementAnchor element)
  {
    this.currentElement = element;
    this.currentStep = TestMonitor.Method.NONE_OR_OTHER;

    flushBuffer();

    // Every starting() pushes and every finished() pops, so the calls must pair up. An extra
    // finished() makes ArrayDeque.pop throw NoSuchElementException. skipped() leaves the stack
    // untouched.
    this.thresholdStack.push(currentThreshold);
    this.currentThreshold = Severity.ALWAYS;

    LogEntry entry;
    if(!element.isSynthetic())
    {
      if(element.isTestCase())
      {
        final String currentTestCase = element.getElementID();
        entry = new LogStringEntry("TestCase", currentTestCase, 1);
        // The test case element is opened with level 1. finished() or skipped() closes it with
        // level -1 under the same severity.
        this.logMessage(Severity.max(this.testCaseIDSeverity, this.testCaseNameSeverity), this.currentStep, entry);

        final String elementName = element.getElementName();
        this.logMessage(Severity.max(this.testCaseIDSeverity, this.testCaseNameSeverity), this.currentStep,
                        new LogStringEntry("SrcLink", elementName + ".java", 0));
      }
      else if(element.isTestScenario())
      {
        // The scenario name and ID are joined without a separator.
        final String currentTestScenario = element.getElementName() + element.getElementID();

        entry = new LogStringEntry("TestScenario", currentTestScenario, 1);
        this.logMessage(Severity.max(this.testScenarioIDSeverity, this.testScenarioNameSeverity), this.currentStep, entry);

        final String elementName = element.getElementName();
        this.logMessage(Severity.max(this.testScenarioIDSeverity, this.testScenarioNameSeverity), this.currentStep,
                        new LogStringEntry("SrcLink", elementName + ".java", 0));
      }
    }
  }

  @Override
  public void finished(TestElementAnchor element)
  {
    // The state is read before currentElement is cleared.
    final TestState finalState = element.getState();

    this.currentElement = null;
    this.currentStep = TestMonitor.Method.NONE_OR_OTHER;

    flushBuffer();

    LogEntry entry;
    if(!element.isSynthetic())
    {
      if(element.isTestCase())
      {
        final ResultAndCause resultAndCause = getResultAndCause(finalState);

        entry = new LogStringEntry("Result", resultAndCause.result, 0);
        // max of the same value twice is just that severity.
        this.logMessage(Severity.max(this.testCaseResultSeverity, this.testCaseResultSeverity), this.currentStep, entry);

        // ResultCause is written only for states that getResultAndCause gives a cause.
        if(!resultAndCause.cause.equals(""))
        {
          entry = new LogStringEntry("ResultCause", resultAndCause.cause, 0);
          this.logMessage(Severity.max(this.testCaseResultSeverity, this.testCaseResultSeverity), this.currentStep, entry);
        }

        entry = new LogEntry("TestCase", -1);
        this.logMessage(Severity.max(this.testCaseIDSeverity, this.testCaseNameSeverity), this.currentStep, entry);
      }
      else if(element.isTestScenario())
      {
        final ResultAndCause resultAndCause = getResultAndCause(finalState);

        entry = new LogStringEntry("Result", resultAndCause.result, 0);
        // Scenario results use the ID and name severities, not testCaseResultSeverity.
        this.logMessage(Severity.max(this.testScenarioIDSeverity, this.testScenarioNameSeverity), this.currentStep, entry);

        if(!resultAndCause.cause.equals(""))
        {
          entry = new LogStringEntry("ResultCause", resultAndCause.cause, 0);
          this.logMessage(Severity.max(this.testScenarioIDSeverity, this.testScenarioNameSeverity), this.currentStep, entry);
        }
        entry = new LogEntry("TestScenario", -1);
        this.logMessage(Severity.max(this.testScenarioIDSeverity, this.testScenarioNameSeverity), this.currentStep, entry);
      }
    }

    flush();

    // Restores the threshold of the enclosing element. This must stay the last step, because the
    // entries above are still checked against this element's threshold.
    this.currentThreshold = this.thresholdStack.pop();
  }

  @Override
  public void skipped(TestElementAnchor element)
  {
    LogEntry entry;
    this.currentElement = null;
    this.currentStep = TestMonitor.Method.NONE_OR_OTHER;

    flushBuffer();

    if(!element.isSynthetic())
    {
      if(element.isTestCase())
      {
        entry = new LogEntry("TestCase", -1);
        this.logMessage(Severity.max(this.testCaseIDSeverity, this.testCaseNameSeverity), this.currentStep, entry);
      }
      else if(element.isTestScenario())
      {
        entry = new LogEntry("TestScenario", -1);
        this.logMessage(Severity.max(this.testScenarioIDSeverity, this.testScenarioNameSeverity), this.currentStep, entry);
      }
    }
  }

  @Override
  public void accepted(TestElementAnchor element, Annotation criteria, boolean accepted)
  {
    /* If necessary dump acceptance decision. */
    final String msg = TAG_OPEN + (accepted ? "Accepted" : "Rejected") + TAG_SEPARATOR + LogUtil.toString(criteria) + TAG_CLOSE;
    this.logMessage(this.acceptanceSeverity, this.currentStep, new LogStringEntry("Comment", msg, 0));
  }

  @Override
  public void startingMethod(TestElementAnchor element, TestMonitor.Method method)
  {
    if(!element.isSynthetic())
    {
      final String label = getMethodLabel(method);
      if(!label.isEmpty())
      {
        this.logMessage(this.testStepSeverity, this.currentStep, new LogEntry(label, 1));
      }
    }
    // The step is switched only after the open entry is logged, and finishedMethod resets it
    // before the close entry is logged. So both step boundary entries carry the surrounding step,
    // normally NONE_OR_OTHER, and survive the per-step buffer cleanup.
    this.currentStep = method;
  }

  @Override
  public void finishedMethod(TestElementAnchor element, TestMonitor.Method method)
  {
    this.currentStep = TestMonitor.Method.NONE_OR_OTHER;

    if(!element.isSynthetic())
    {
      final String label = getMethodLabel(method);
      if(!label.isEmpty())
      {
        this.logMessage(this.testStepSeverity, this.currentStep, new LogEntry(label, -1));
      }
    }

    /* When the scope is limited to a test step, check whether to delete buffered messages. */
    if(this.severityScope == Scope.TEST_STEP)
    {
      /* Cleanup the buffer. */
      final ListIterator<BufferedMessage> iterator = this.messageBuffer.listIterator(messageBuffer.size());
      // Walking backwards through a ListIterator lets entries be removed in place. Entries tagged
      // NONE_OR_OTHER, such as element and step boundaries, are kept; step entries below the
      // current threshold are dropped. The threshold is ALWAYS after starting() and is lowered by
      // stateChanged() to the severity of the element's state.
      final int currentSeverity = this.currentThreshold.ordinal();
      BufferedMessage msg;
      while(iterator.hasPrevious())
      {
        msg = iterator.previous();
        if(msg.step != TestMonitor.Method.NONE_OR_OTHER && msg.severity.ordinal() < currentSeverity)
        {
          iterator.remove();
        }
      }
    }
  }

  protected String getMethodLabel(TestMonitor.Method method)
  {
    switch(method)
    {
      case NONE_OR_OTHER :
        return "";
      case PREPROCESSING :
        return "Preprocessing";
      case PREPROCESSING_PER_CHILD :
        return "PreprocessingPerChild";
      case FOCUS :
        return "Focus";
      case VERIFICATION :
        return "Verification";
      case POSTPROCESSING_PER_CHILD :
        return "PostprocessingPerChild";
      case POSTPROCESSING :
        return "Postprocessing";
      default :
        return "";
    }
  }

  @Override
  public void stateChanged(TestElementAnchor element, TestMonitor.Method method)
  {
    final TestState newState = element.getState();

    final Severity severity;
    // Child-caused failure and warning states are not rated as this element's own failure or
    // warning.
    if(newState.hasFailed() && (newState != TestState.FAILED_CHILD_FAILED))
    {
      severity = Severity.FAILED;
    }
    else if(newState.hasWarned() && (newState != TestState.PASSED_CHILD_WARNING))
    {
      severity = Severity.WARNED;
    }
    else if(newState.isExecuting() || newState.hasExecuted())
    {
      severity = Severity.EXECUTED;
    }
    else
    {
      severity = Severity.ALWAYS;
    }
    this.currentThreshold = Severity.min(this.currentThreshold, severity);

    // The description is logged once, when a non-synthetic element enters an executing or skipped
    // state while it is executing.
    if(( newState.isExecuting() || newState.isSkipped()) && !element.isSynthetic() && element.isExecuting())
    {
      final TestDescription description = new TestDescription(element.getInstance());
      if(description.hasDescription() || description.hasReferences() || description.hasCoveredRequirements() || description.hasAuthors())
      {
        String descr;

        try
        {
          descr = descriptionFormatter.format(description);
        }
        catch(final FormattingException fx)
        {
          // A formatting error is written into the log instead of aborting the state change
          // notification.
          descr = "!?! TestSpecification corrupt !?! - " + fx.toString();
        }

        this.logMessage(this.testDescriptionSeverity, this.currentStep, new LogStringEntry("Description", descr, 0));
      }
    }
  }

  /**
   * Buffers the given entry if the handler is initialized and the severity reaches the current threshold.
   */
  private void logMessage(Severity severity, TestMonitor.Method step, LogEntry entry)
  {
    // NEVER entries and every entry logged before init() completes are dropped. Otherwise the
    // entry's severity must reach the current threshold.
    if(severity != Severity.NEVER && entry != null && this.initialized
       && severity.ordinal() >= this.currentThreshold.ordinal())
    {
      this.messageBuffer.add(new BufferedMessage(severity, step, entry));
    }
  }

  private void flushBuffer()
  {
    final int currentSeverity = this.currentThreshold.ordinal();

    /* Buffered messages are currently discarded. */
    for(final BufferedMessage msg : this.messageBuffer)
    {
    }

    flush();
    /* Do not reuse list to avoid storing garbage. */
    this.messageBuffer = new ArrayList<BufferedMessage>(DEFAULT_MESSAGE_BUFFER_SIZE);
  }

  /**
   * Concatenates the chunks in order. StringBuilder writes a null chunk as "null".
   */
  private String createMessage(String... message)
  {
    final StringBuilder result = new StringBuilder();
    for(final String chunk : message)
    {
      result.append(chunk);
    }
    return result.toString();
  }

  /* ======================= Generators for Document Content ======================= */

  /**
   * Collects environment information and configuration management information for the header of the test run.
   * 
   * @param testRunID A friendly label of the test run.
   * @param testSetInfos The test set information.
   */
  @SuppressFBWarnings(value = { "REC_CATCH_EXCEPTION" }, justification = "here OK that catch all also catches runtime exceptions")
  private void writeHeader(String testRunID, Collection<TestSetInfo> testSetInfos)
  {
    try
    {
        // OS                  detection
        final String patchLevel = System.getProperty("sun.os.patch.level");
        // The patch level is appended only when the JVM reports it.
        final String osInfo = System.getProperty("os.name")
                                + " "
                                + System.getProperty("os.version")
                                + " ("
                                + System.getProperty("os.arch")
                                + ((patchLevel != null)
                                ? ", "
                                + patchLevel
                                : "")
                                + ")";

        // JAVA VERSION        detection
        final String javaInfo = System.getProperty("java.version")
                              + " ("
                              + System.getProperty("java.vendor")
                              + "); "
                              + System.getProperty("java.vm.name")
                              + " "
                              + System.getProperty("java.vm.version")
                              + " ("
                              + System.getProperty("java.vm.vendor")
                              + ")";

        // X-TREX VERSION      detection
        TRex.class.getSimpleName();
        // The version is null when the package manifest has no Implementation-Version, hence the
        // "unknown" fallback.
        String trexVersion = TRex.class.getPackage().getImplementationVersion();
        if(trexVersion == null)
        {
          trexVersion = "unknown";
        }

        // USER NAME           detection
        System.getProperty("user.name");

        // HOST NAME           detection
        String computerName = "unkown host";

        // PATH                detection
        System.getenv("PATH");
        try
        {
          // If the host lookup fails, the placeholder name is kept.
          computerName = InetAddress.getLocalHost().getHostName();
        }
        catch(final Exception exp)
        {
        }
   

        /* Try to get information about configuration item and configuration label. */
        String commandToExecute = "cleartool lsstream -fmt %[project]Xp";
        String result = Executor.execute(commandToExecute, "");
        String configurationItem = "unknownCI";
        // A command result is used only if it is non-empty and does not contain "Error".
        if(result.length() > 0 && !containsError(result))
        {
          configurationItem = result;
          // Keeps the text after the last "@\". For example, "name@\store" becomes "store". The
          // length check ensures the remainder is not empty.
          final int index = configurationItem.lastIndexOf("@\\");
          if(index != -1 && index + 2 < configurationItem.length())
          {
            configurationItem = configurationItem.substring(index + 2);
          }
        }

        commandToExecute = "cleartool lsproject -cview -s";
        result = Executor.execute(commandToExecute, "");
        if(result.length() > 0 && !containsError(result))
        {
          configurationItem = result;
          commandToExecute = "cleartool lsstream -s";
        }

        result = Executor.execute(commandToExecute, "");
        String configurationLabel = "unknownCL";
        if(result.length() > 0 && !containsError(result))
        {
          configurationLabel = result;
          commandToExecute = "cleartool lsstream -fmt %[found_bls]p";
        }

        result = Executor.execute(commandToExecute, "");
        String configurationDate = "unknownCD";
        if(result.length() > 0 && !containsError(result))
        {
          configurationDate = result;
          commandToExecute = "cleartool ls -l -d";
        }

        result = Executor.execute(commandToExecute, "");
        String configurationLabelCriteria = "unknownCLC";
        if(result.length() > 0 && !containsError(result))
        {
          configurationLabelCriteria = result;
          // Keeps everything from the last "Rule:" onward.
          final int index = configurationLabelCriteria.lastIndexOf("Rule:");
          if(index != -1)
          {
            configurationLabelCriteria = configurationLabelCriteria.substring(index);
          }
        }
 
    }
    catch(final Exception e)
    {
      // Any failure while collecting header data is rethrown unchecked, keeping the original as
      // its cause.
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * The match is case-sensitive, so "error" in lower case is not detected.
   */
  protected boolean containsError(String result)
  {
    if(result.contains("Error"))
    {
      return true;
    }
    return false;
  }
  
  
  

  /**
   * Collects the results from the test run and counts test cases and test scenarios grouped by their final state.
   */
  @SuppressFBWarnings(value = { "REC_CATCH_EXCEPTION" }, justification = "here OK that catch all also catches runtime exceptions")
  private void writeSummary()
  {
    try
    {
      /* Set the end time of test. */
      this.endDate = new Date();

      int testCaseOk = 0;
      int testCaseWarning = 0;
      int testCaseFailed = 0;
      int testCaseNotExecuted = 0;
      int scenarioOk = 0;
      int scenarioWarning = 0;
      int scenarioFailed = 0;
      int scenarioNotExecuted = 0;

      /* Create the counter grid, and initialize the grouping of elements by state. */
      this.testCaseStateCounters = new int[TEST_STATE_CONSTANTS.length + 1];
      // The slot after the last state ordinal accumulates the total of all counted elements.
      this.testScenarioStateCounters = new int[TEST_STATE_CONSTANTS.length + 1];
      this.byStateElements = new HashMap<TestState, Set<TestElementAnchor>>();
      for(final TestState state : TEST_STATE_CONSTANTS)
      {
        this.byStateElements.put(state, new LinkedHashSet<TestElementAnchor>());
      }

      /* Classify all test elements in the test run hierarchy. */
      if(this.rootElement != null)
      {
        countTestStates(this.rootElement);
      }

      /* Evaluate the state counters. */
      for(int i = 0; i < TEST_STATE_CONSTANTS.length; i++)
      {
        // Passed-with-warning states fall into the warning bucket and not the OK bucket, because
        // the warning test follows the plain-pass test.
        if(TEST_STATE_CONSTANTS[i].hasPassed() && !TEST_STATE_CONSTANTS[i].hasWarned())
        {
          testCaseOk += this.testCaseStateCounters[i];
          scenarioOk += this.testScenarioStateCounters[i];
        }
        else if(TEST_STATE_CONSTANTS[i].hasWarned())
        {
          testCaseWarning += this.testCaseStateCounters[i];
          scenarioWarning += this.testScenarioStateCounters[i];
        }
        else if(TEST_STATE_CONSTANTS[i].hasFailed())
        {
          testCaseFailed += this.testCaseStateCounters[i];
          scenarioFailed += this.testScenarioStateCounters[i];
        }
        else if(TEST_STATE_CONSTANTS[i].isNotExecuted())
        {
          testCaseNotExecuted += this.testCaseStateCounters[i];
          scenarioNotExecuted += this.testScenarioStateCounters[i];
        }
      }


      ResultAndCause resultAndCause = LogEngineHandler.this.getResultAndCause(this.finalState);
    }
    catch(final Exception e)
    {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * Counts the number of elements by end result state, grouped by test cases and test scenarios, for the given element and all its
   * descendants. It is assumed that all counters have been initialized to {@code 0}.
   * 
   * @param anchor The current element to be categorized and propagated across all children.
   */
  private void countTestStates(TestElementAnchor anchor)
  {
    // Synthetic anchors are neither counted nor listed, but their children are still visited.
    if(!anchor.isSynthetic())
    {
      if(anchor.isTestCase())
      {
        this.testCaseStateCounters[anchor.getState().ordinal()]++;
        this.testCaseStateCounters[TEST_STATE_CONSTANTS.length]++;
      }
      else if(anchor.isTestScenario())
      {
        this.testScenarioStateCounters[anchor.getState().ordinal()]++;
        this.testScenarioStateCounters[TEST_STATE_CONSTANTS.length]++;
      }

      // Elements are collected for the details listing only for states enabled in
      // ResultDetailsByTestState.
      if(this.resultDetailsByState[anchor.getState().ordinal()])
      {
        this.byStateElements.get(anchor.getState()).add(anchor);
      }
    }

    for(final TestElementAnchor child : anchor)
    {
      countTestStates(child);
    }
  }

  /**
   * Builds a table showing how many test cases and test scenarios ended in which state.
   * 
   * @return The string representation of the summary.
   */
  private String getResultSummary()
  {
    /* Collect individual test element counters. */
    final int[] totalCount = new int[TEST_STATE_CONSTANTS.length + 1];
    for(int i = 0; i < TEST_STATE_CONSTANTS.length; i++)
    {
      totalCount[i] = this.testCaseStateCounters[i] + this.testScenarioStateCounters[i];
    }

    /* Calculate maximum width for each column and each maximum value. */
    final class MaxLen
    {
      int max(Enum<?>[] values, int[] counts)
      {
        int result = 0;
        for(int i = 0; i < values.length; i++)
        {
          // Only states that actually occur contribute to the width of the state column.
          if(counts[i] > 0)
          {
            result = Math.max(result, values[i].name().length());
          }
        }
        return result;
      }

      int max(int[] values)
      {
        int result = 0;
        for(final int value : values)
        {
          result = Math.max(result, value);
        }
        return result;
      }
    }


    final MaxLen maxlen = new MaxLen();
    final String testCaseTitle = "Test Cases";
    final String scenarioTitle = "Test Scenarios";
    final String totalItemTitle = "    Total";

    final int maxTestCaseCount = maxlen.max(this.testCaseStateCounters);
    final int maxScenarioCount = maxlen.max(this.testScenarioStateCounters);

    // The state column is at least as wide as "    Total", so the total row always fits.
    final int maxStateLen = Math.max(maxlen.max(TEST_STATE_CONSTANTS, totalCount), totalItemTitle.length());
    int maxTestCaseLen = Math.max(testCaseTitle.length(), Integer.toString(maxTestCaseCount).length());
    // Test-case values are right-aligned in a narrower field so they sit roughly under the middle
    // of the title. For example, "Test Cases" (10 characters) with a maximum count of 123 (3
    // digits) gives (10 + 3 + 1) / 2 = 7, so values end at column 7 of the 10-wide column.
    int avgTestCaseLen = (testCaseTitle.length() + Integer.toString(maxTestCaseCount).length() + 1) / 2;
    int maxScenarioLen = Math.max(scenarioTitle.length(), Integer.toString(maxScenarioCount).length());
    // The scenario field also absorbs the padding left over from the test-case column
    // (maxTestCaseLen - avgTestCaseLen). For example, with 10 - 7 = 3 left over, "Test Scenarios"
    // (14) and a maximum count of 45 give 3 + (14 + 2 + 1) / 2 = 11.
    int avgScenarioLen = maxTestCaseLen - avgTestCaseLen + (scenarioTitle.length() + Integer.toString(maxScenarioCount).length() + 1) / 2;

    /* Generate column formats. */
    final String stateFormat = "%1$-" + maxStateLen + "s";
    final String avgTestCaseFormat = "%1$" + avgTestCaseLen + "s";
    final String avgScenarioFormat = "%1$" + avgScenarioLen + "s";

    final StringBuilder summary = new StringBuilder();
    summary.append("\n");

    /* Write column labels. */
    summary.append("  ").append(String.format(stateFormat, "")).append("  ").append(String.format("%1$" + maxTestCaseLen + "s", testCaseTitle)).append("  ").append(String.format("%1$" + maxScenarioLen + "s", scenarioTitle)).append('\n');

    /* Write one row per state that occurred. */
    for(int i = 0; i < TEST_STATE_CONSTANTS.length; i++)
    {
      if(totalCount[i] > 0)
      {
        summary.append("  ").append(String.format(stateFormat, TEST_STATE_CONSTANTS[i].name())).append("  ").append(String.format(avgTestCaseFormat, format(this.testCaseStateCounters[i], maxTestCaseCount))).append("  ").append(String.format(avgScenarioFormat, format(this.testScenarioStateCounters[i], maxScenarioCount))).append('\n');
      }
    }

    /* Write separator line and total row. */
    summary.append("  ").append(VERTICAL_SEPARATOR.trim().substring(0, maxStateLen + 2 + maxTestCaseLen + 2 + maxScenarioLen).replace('=', '-')).append('\n');
    summary.append("  ").append(String.format(stateFormat, totalItemTitle)).append("  ").append(String.format(avgTestCaseFormat, format(this.testCaseStateCounters[TEST_STATE_CONSTANTS.length], maxTestCaseCount))).append("  ").append(String.format(avgScenarioFormat, format(this.testScenarioStateCounters[TEST_STATE_CONSTANTS.length], maxScenarioCount))).append('\n');

    return summary.toString();
  }

  /**
   * Lists the names of the test elements for each state for which result details are configured.
   * 
   * @return The string representation of the details, or an empty string if there are none.
   */
  private String getResultDetailsByTestState()
  {
    /* If no details are required, do nothing. */
    boolean printDetails = false;
    for(int i = 0; i < TEST_STATE_CONSTANTS.length; i++)
    {
      // A state without a set in byStateElements counts as having no details.
      printDetails |= this.resultDetailsByState[i] && this.byStateElements.get(TEST_STATE_CONSTANTS[i]) != null
                      && this.byStateElements.get(TEST_STATE_CONSTANTS[i]).size() > 0;
    }

    if(printDetails)
    {
      final StringBuilder resultByState = new StringBuilder();
      resultByState.append("\n");
      for(int i = 0; i < TEST_STATE_CONSTANTS.length; i++)
      {
        if(this.resultDetailsByState[i])
        {
          final Set<TestElementAnchor> elements = this.byStateElements.get(TEST_STATE_CONSTANTS[i]);
          if(elements.size() > 0)
          {
            resultByState.append("  ").append(TEST_STATE_CONSTANTS[i].name()).append(":\n");
            for(final TestElementAnchor element : elements)
            {
              resultByState.append("    ").append(element.getElementName()).append('\n');
            }
            resultByState.append('\n');
          }
        }
      }
      // Removes the trailing newline of the blank line after the last state group.
      return resultByState.deleteCharAt(resultByState.length() - 1).toString();
    }
    return "";
  }

  /**
   * Formats a value by left side prefixing with space characters until the maximum value has the same string length.
   * 
   * @param value The value to be printed.
   * @param max The maximum of this value and all other values in the same column.
   * @return The string representation of the value.
   */
  private static String format(int value, int max)
  {
    final String valstr = Integer.toString(value);
    final int maxlen = Integer.toString(max).length();
    final StringBuilder result = new StringBuilder(maxlen);
    // Left-pads to the digit count of max. For example, value 7 with max 123 gives "  7".
    for(int i = valstr.length(); i < maxlen; i++)
    {
      result.append(' ');
    }
    return result.append(valstr).toString();
  }

  /**
   * Holds name, version and class path element versions of a test set together with its number of test cases and scenarios.
   */
  static final class TestSetInfo
  {
    String nameAndVersion;
    String[] classPathElementVersions;
    int numberOfTestScenarios;
    int numberOfTestCases;

    TestSetInfo(ConfigSection testSet)
    {
      final StringBuilder nameVersion = new StringBuilder(testSet.getName());
      final ArrayList<String> classPathVersions = new ArrayList<String>();
      JarFile archive = null;
      Manifest manifest;
      String version;
      // The cast selects the String overload of getValue, so an absent version yields null.
      if((version = testSet.getValue(".version", (String)null)) != null)
      {
        nameVersion.append(TAG_SEPARATOR).append(version);
      }
      this.nameAndVersion = nameVersion.toString();

      // Classpath entries are separated by ';'. An entry that cannot be opened as a JAR, including
      // an empty one, is left out of the list.
      for(final String element : testSet.getValue(".classpath", "").split(";"))
      {
        try
        {
          // archive is assigned before getManifest runs, so finally closes the archive even if
          // reading the manifest throws.
          manifest = (archive = new JarFile(element)).getManifest();
          final StringBuilder elementVersion = new StringBuilder(element).append(TAG_SEPARATOR);
          version = null;
          if(manifest != null)
          {
            version = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
          }
          if(version != null)
          {
            elementVersion.append(version);
          }
          else
          {
            // Without a manifest version, the entry reads "Implementation-Version N/A".
            elementVersion.append(Attributes.Name.IMPLEMENTATION_VERSION).append(" N/A");
          }
          classPathVersions.add(elementVersion.toString());
        }
        catch(final Exception x)
        {
          /* Ignore the entire archive. */
        }
        finally
        {
          if(archive != null)
          {
            try
            {
              archive.close();
            }
            catch(final IOException iox)
            {
              /* Ignore errors on close. */
            }
            archive = null;
          }
        }
      }
      this.classPathElementVersions = classPathVersions.toArray(new String[classPathVersions.size()]);
      // The counters start at zero. The tree traversal in init() increments them per test case and
      // scenario.
      this.numberOfTestScenarios = 0;
      this.numberOfTestCases = 0;
    }
  }


  /**
   * Represents a single logged message to defer the decision over whether to show it or not.
   */
  static final class BufferedMessage
  {
    final Severity severity;
    final TestMonitor.Method step;
    final LogEntry entry;

    BufferedMessage(Severity s, TestMonitor.Method m, LogEntry e)
    {
      /* Force a NullPointerException if the provided parameter is null. */
      s.getClass();
      m.getClass();
      e.getClass();

      this.severity = s;
      this.step = m;
      this.entry = e;
    }
  }

  /**
   * Stores the elements needed to generate a log entry in a message buffer for deferred execution. 
   *
   */
  static class LogEntry
  {
    String tag;
    int openLevel; // 1 = open, -1 = close, 0 = singular entry

    LogEntry(String tag, int openLevel)
    {
      this.tag = tag;
      this.openLevel = openLevel;
    }
  }

  static final class LogDateEntry extends LogEntry
  {
    Date data;

    LogDateEntry(String tag, Date data, int openLevel)
    {
      super(tag, openLevel);
      this.data = data;
    }
  }

  static final class LogByteArrayEntry extends LogEntry
  {
    byte[] data;

    LogByteArrayEntry(String tag, byte[] data, int openLevel)
    {
      super(tag, openLevel);
      this.data = data;
    }
  }

  static final class LogStringEntry extends LogEntry
  {
    String data;

    LogStringEntry(String tag, String data, int openLevel)
    {
      super(tag, openLevel);
      this.data = data;
    }
  }

  static final class LogDoubleEntry extends LogEntry
  {
    double data;

    LogDoubleEntry(String tag, double data, int openLevel)
    {
      super(tag, openLevel);
      this.data = data;
    }
  }

  static final class LogLongEntry extends LogEntry
  {
    long data;

    LogLongEntry(String tag, long data, int openLevel)
    {
      super(tag, openLevel);
      this.data = data;
    }
  }


  /**
   * States not listed keep an empty result. Several failed states have no cause, and callers skip
   * empty causes.
   */
  protected ResultAndCause getResultAndCause(TestState finalState)
  {
    final ResultAndCause resultAndCause = new ResultAndCause();

    switch(finalState)
    {
      case NOT_EXECUTED :
        resultAndCause.result = "NOT_EXECUTED";
        break;
      case NOT_EXECUTED_SKIPPED :
        resultAndCause.result = "NOT_EXECUTED";
        resultAndCause.cause = "SKIPPED";
        break;
      case EXECUTING :
        resultAndCause.result = "EXECUTING";
        break;
      case NOT_EXECUTED_NOT_ACCEPTED :
        resultAndCause.result = "NOT_EXECUTED";
        resultAndCause.cause = "NOT_ACCEPTED";
        break;
      case FAILED_NOT_FOUND :
        resultAndCause.result = "FAILED";
        resultAndCause.cause = "NOT_FOUND";
        break;
      case FAILED_CREATE :
        resultAndCause.result = "FAILED";
        resultAndCause.cause = "CREATE";
        break;
      case FAILED_ACCEPTOR :
        resultAndCause.result = "FAILED";
        resultAndCause.cause = "ACCEPTOR";
        break;
      case FAILED_CONFIGURE :
        resultAndCause.result = "FAILED";
        resultAndCause.cause = "CONFIGURE";
        break;
      case FAILED_INIT :
        resultAndCause.result = "FAILED";
        resultAndCause.cause = "INIT";
        break;
      case FAILED_PREPROCESSING :
        resultAndCause.result = "FAILED";
        break;
      case FAILED_POSTPROCESSING :
        resultAndCause.result = "FAILED";
        break;
      case FAILED_PREPROCESSING_PER_CHILD :
        resultAndCause.result = "FAILED";
        break;
      case FAILED_POSTPROCESSING_PER_CHILD :
        resultAndCause.result = "FAILED";
        break;
      case FAILED_TEST_FOCUS :
        resultAndCause.result = "FAILED";
        break;
      case FAILED_VERIFICATION :
        resultAndCause.result = "FAILED";
        break;
      case FAILED_TIMEOUT :
        resultAndCause.result = "FAILED";
        resultAndCause.cause = "TIMEOUT";
        break;
      case FAILED_CHILD_FAILED :
        resultAndCause.result = "FAILED";
        resultAndCause.cause = "CHILD_FAILED";
        break;
      case FAILED_INTERNAL :
        resultAndCause.result = "FAILED";
        resultAndCause.cause = "INTERNAL";
        break;
      case PASSED_WARNING :
        resultAndCause.result = "WARNING";
        break;
      case PASSED_CHILD_WARNING :
        resultAndCause.result = "WARNING";
        resultAndCause.cause = "CHILD_WARNING";
        break;
      case PASSED_OK :
        resultAndCause.result = "OK";
        break;
      case NOT_EXECUTED_NOT_ALLOWED :
        resultAndCause.result = "NOT_EXECUTED";
        resultAndCause.cause = "NOT_ALLOWED";
        break;
      case FAILED_PARAMETERIZATION :
        resultAndCause.result = "FAILED";
        resultAndCause.cause = "PARAMETERIZATION";
        break;
      case NOT_EXECUTED_NO_PARAMETER_VALUES :
        resultAndCause.result = "NOT_EXECUTED";
        resultAndCause.cause = "NO_PARAMETER_VALUES";
        break;
      case FAILED_PARAMETER_FILTER :
        resultAndCause.result = "FAILED";
        resultAndCause.cause = "PARAMETER_FILTER";
        break;
      default :
        break;  
    }

    return resultAndCause;
  }

  public static final class ResultAndCause
  {
    /**
     * Both fields default to empty strings so callers can compare against "" without a null check.
     */
    public String result = "";
    public String cause = "";
  }


}
