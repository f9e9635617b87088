package com.melnerio.offcard.xtrex.coretest;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.core.data.AutoResponseHandler;
import com.melnerio.offcard.trex.core.data.AutoResponseHandlerX;
import com.melnerio.offcard.trex.core.data.AutoResponseHandlerXX;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.Listener;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.core.documentation.DescriptionType;
import com.melnerio.offcard.trex.core.documentation.FormattingException;
import com.melnerio.offcard.trex.core.documentation.PlainTextFormatter;
import com.melnerio.offcard.trex.core.documentation.TestDescription;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.core.logging.TRexHandler;
import com.melnerio.offcard.trex.core.logging.TRexLogRecord;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;
import com.melnerio.offcard.trex.smartcard.iso7816.AutoPPSHandler;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;
import com.melnerio.offcard.xtrex.util.Executor;
import com.melnerio.offcard.xtrex.util.StringUtil;
import com.melnerio.offcard.xtrex.util.tupel.Pair;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Formatter;

/**
 * A logging handler that implements the {@link TestMonitor} interface and
 * writes a progress/result report to the console and/or a file.
 * <p>
 * The {@link #configure(ConfigSection, Configuration)}
 * method supports the following parameters:
 * <ul>
 *   <li>{@code DateTimeFormat:} date/time format specifier according to
 *       {@link java.text.SimpleDateFormat} (default: "EE, yyyy-MMM-dd ('week' ww)
 *       HH:mm:ss.SSSZ (z)")</li>
 *   <li>{@code TimeDurationFormat:} the duration format specifier according to
 *       {@link java.text.SimpleDateFormat} (the time zone is set to GMT, thus not supporting
 *       weeks and months, and the "days" element is displayed in the 1970-1-1 range,
 *       thus actually not displaying whole days, but days and 1/365th of years
 *       instead) (default: "D 'days' H 'hours' m 'minutes' s 'seconds' S 'milliseconds'")</li>
 *   <li>{@code CallDepthIndentation:} the indentation per call depth level
 *       for (nested) method calls (default: 2)</li>
 *   <li>{@code OutputConsole:} to enable logging to stdout (yes/no/true/false)
 *       (default: true)</li>
 *   <li>{@code OutputFile:} a file to write the log to (if not present,
 *       no file output; default: -nofile-)</li>
 *   <li>{@code Append:} to append to file (yes/no/true/false)
 *       (default: no)</li>
 *	<li>{@code ChangeRequestTemplate:} the template to use for logging
 *		when a failure command is detected (default: resolves to a format for
 *		entering a change-request)</li>
 *   <li>{@code BasicLogLevel:} the basic log level of the log-handler
 *       (default: info)</li>
 *   <li>{@code LoggingScope:} the scope for which the current test command's
 *       threshold remains valid (test-step|test-element) (default: test-step)</li>
 *   <li>{@code MessageBuffering:} Should log messages be buffered or not. In
 *       case of buffering (default value) the message will be buffered until
 *       the outcome of the step is known, so the log entries for successful
 *       steps can be checked for their log level against the log level setting.
 *       In case of no buffering the messages will be published immediately
 *       (yes/no/true/false) (default: true)</li>
 *   <li>{@code LogTestCaseIDWhen:} when to log a test case ID by severity,
 *       EXECUTED will include PASSED_WARNING results
 *       (never/failed/warned/executed/executed-not-accepted/always) (default: always)</li>
 *   <li>{@code LogTestCaseShortIDWhen:} when to log a test case short ID by severity,
 *       EXECUTED will include PASSED_WARNING results (never/failed/warned/executed/
 *       executed-not-accepted/always) (default: always)</li>
 *   <li>{@code LogTestCaseNameWhen:} when to log a test case name by severity,
 *       EXECUTED will include PASSED_WARNING results (never/failed/warned/executed/
 *       executed-not-accepted/always) (default: always)</li>
 *   <li>{@code LogTestCaseStateChangeWhen:} when to log a test case result state
 *       change by severity, EXECUTED will include PASSED_WARNING results
 *       (never/failed/warned/executed/executed-not-accepted/always)
 *       (default: always)</li>
 *   <li>{@code LogTestCaseResultWhen:} when to log a test case result state by severity,
 *       EXECUTED will include PASSED_WARNING results (never/failed/warned/executed/
 *       executed-not-accepted/always) (default: always)</li>
 *   <li>{@code LogTestScenarioIDWhen:} when to log a test scenario ID by severity,
 *       EXECUTED will include PASSED_WARNING results (never/failed/warned/executed/
 *       executed-not-accepted/always) (default: always)</li>
 *   <li>{@code LogTestScenarioShortIDWhen:} when to log a test scenario short ID
 *       by severity, EXECUTED will include PASSED_WARNING results
 *       (never/failed/warned/executed/executed-not-accepted/always) (default: always)</li>
 *   <li>{@code LogTestScenarioNameWhen:} when to log a test scenario name by severity,
 *       EXECUTED will include PASSED_WARNING results (never/failed/warned/executed/
 *       executed-not-accepted/always) (default: always)</li>
 *   <li>{@code LogTestScenarioStateChangeWhen:} when to log a test scenario result
 *       state change by severity, EXECUTED will include PASSED_WARNING results
 *       (never/failed/warned/executed/executed-not-accepted/always) (default: always)</li>
 *   <li>{@code LogTestScenarioResultWhen:} when to log a test scenario result state
 *       by severity, EXECUTED will include PASSED_WARNING results
 *       (never/failed/warned/executed/executed-not-accepted/always) (default: always)</li>
 *   <li>{@code LogTestPreparationIDWhen:} when to log a test preparation ID by severity,
 *       EXECUTED will include PASSED_WARNING results (never/failed/warned/executed/
 *       executed-not-accepted/always) (default: always)</li>
 *   <li>{@code LogTestPreparationShortIDWhen:} when to log a test preparation
 *       short ID by severity, EXECUTED will include PASSED_WARNING results
 *       (never/failed/warned/executed/executed-not-accepted/always) (default: always)</li>
 *   <li>{@code LogTestPreparationNameWhen:} when to log a test preparation name by severity,
 *       EXECUTED will include PASSED_WARNING results (never/failed/warned/executed/
 *       executed-not-accepted/always) (default: always)</li>
 *   <li>{@code LogTestPreparationStateChangeWhen:} when to log a test preparation result
 *       state change by severity, EXECUTED will include PASSED_WARNING results
 *       (never/failed/warned/executed/executed-not-accepted/always) (default: always)</li>
 *   <li>{@code LogTestPreparationResultWhen:} when to log a test preparation result
 *       state by severity, EXECUTED will include PASSED_WARNING results
 *       (never/failed/warned/executed/executed-not-accepted/always) (default: always)</li>
 *   <li>{@code LogTestAcceptanceWhen:} when to log a test acceptance evaluation(s)
 *       by severity (never/failed/warned/executed/executed-not-accepted/
 *       always) (default: always)</li>
 *   <li>{@code LogTestDescriptionWhen:} when to log a test description
 *       by severity, EXECUTED will include PASSED_WARNING results
 *       (never/failed/warned/executed/executed-not-accepted/
 *       always) (default: always)</li>
 *   <li>{@code LogTestElementStepsWhen:} when to log a test element steps
 *       by severity, EXECUTED will include PASSED_WARNING results
 *       (never/failed/warned/executed/executed-not-accepted/
 *       always) (default: always)</li>
 *   <li>{@code LogMethodInvocationsWhen:} when to log a test param-gen/init/run/exit/finit
 *       method invocations by severity, EXECUTED will include PASSED_WARNING results
 *       (never/failed/warned/executed/executed-not-accepted/
 *       always) (default: always)</li>
 *   <li>{@code LogExceptionsWhen:} when to log exceptions escaping the test by severity,
 *       EXECUTED will include PASSED_WARNING results
 *       (never/failed/warned/executed/executed-not-accepted/
 *       always) (default: always)</li>
 *   <li>{@code LogSequenceNumbersWhen:} when to log sequence number change by severity,
 *       EXECUTED will include PASSED_WARNING results
 *       (never/failed/warned/executed/executed-not-accepted/
 *       always) (default: always)</li>
 *   <li>{@code LogDataTransmissionWhen:} when to log data transmissions(s)
 *       by severity, EXECUTED will include PASSED_WARNING results
 *       (never/failed/warned/executed/executed-not-accepted/
 *       always) (default: always)</li>
 *   <li>{@code LogElapsedTimesWhen:} when to log time measurements by severity,
 *       EXECUTED will include PASSED_WARNING results
 *       (never/failed/warned/executed/executed-not-accepted/
 *       always) (default: always)</li>
 *   <li>{@code LogTimeoutsWhen:} when to log timeouts by severity,
 *       EXECUTED will include PASSED_WARNING results
 *       (never/failed/warned/executed/executed-not-accepted/
 *       always) (default: always)</li>
 *   <li>{@code LogConnectResetResponses:} how often the response of connect(), reset() is published
 *       (never/once/if-different/always) (default: always)</li>
 *   <li>{@code UseSimpleClassNames:} use simple class names where possible
 *       for both method invocations and arrow lines (yes/no/true/false)
 *       (default: true)</li>
 *   <li>{@code DumpConfiguration:} dump the configuration at the beginning
 *       of the log (yes/no/true/false/compressed)
 *       (default: true)</li>
 *   <li>{@code ResultOverview:} display overview, do not display overview
 *       (yes/no/true/false) (default: true)</li>
 *   <li>{@code ResultSummary:} display summary, do not display summary
 *       (yes/no/true/false) (default: true)</li>
 *   <li>{@code ResultDetailsByTestState:} result details (test entities with
 *       given test state) per available test state (list from
 *       {@link com.melnerio.offcard.trex.core.TestState};
 *       default: the not-executed, failed and warning states)</li>
 * </ul>
 */
public class CoreLoggingHandler extends TRexHandler
  implements Configurable, TestMonitor
{

	/*#######################################################################
	 * CONSTANTS
	 *#####################################################################*/

	private static final boolean           DEFAULT_OUTPUT_CONSOLE          = true;
	private static final File              DEFAULT_OUTPUT_FILE             = null;
	private static final boolean           DEFAULT_APPEND                  = false;
	private static final String            DEFAULT_DATE_TIME_FORMAT        = "EE, yyyy-MMM-dd ('week' ww) HH:mm:ss.SSSZ (z)";
	private static final String            DEFAULT_DURATION_FORMAT         = "D 'days' H 'hours' m 'minutes' s 'seconds' S 'milliseconds'";
	private static final int               DEFAULT_CALL_DEPTH_INDENTATION  = 2;
	private static final String            DEFAULT_ADDITIONAL_HEADER_ENTRIES
	                                                                       = "Logging/CoreLoggingHandler/AdditionalHeaderEntries";
	private static final boolean           DEFAULT_DUMP_CONFIGURATION      = true;
	private static final String            DEFAULT_CHANGE_REQUEST_TEMPLATE = "\n\n\n==> change request #.....\n\n\n\n";
	private static final boolean           DEFAULT_RESULT_OVERVIEW         = true;
	private static final boolean           DEFAULT_RESULT_SUMMARY          = true;
	private static final TestState[]       DEFAULT_RESULT_DETAILS_BY_TEST_STATE
	                                                                       = {
		                                                                         TestState.NOT_EXECUTED,
		                                                                         TestState.NOT_EXECUTED_SKIPPED,
		                                                                         TestState.NOT_EXECUTED_NOT_ALLOWED,
		                                                                         TestState.NOT_EXECUTED_NOT_ACCEPTED,
		                                                                         TestState.NOT_EXECUTED_NO_PARAMETER_VALUES,
		                                                                         TestState.FAILED_NOT_FOUND,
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
		                                                                         TestState.PASSED_WARNING,
		                                                                         TestState.PASSED_CHILD_WARNING
	                                                                         };
	private static final int               DEFAULT_MESSAGE_BUFFER_SIZE     = 1024;
	private static final String            TAG_OPEN                        = "$( ";
	private static final String            TAG_CLOSE                       = " )$";
	private static final String            TAG_SEPARATOR                   = ": ";

	/** severity definition: ALWAYS &gt; EXECUTED_NOT_ACCEPTED &gt; EXECUTED &gt; WARNED &gt; FAILED &gt; NEVER. */
	enum Severity
	{
		/**
		 * Thresholds compare ordinals, so declaration order matters. A message passes when its
		 * severity is not below the current threshold, and NEVER is always dropped.
		 */
		NEVER,
		FAILED,
		WARNED,
		EXECUTED,
		EXECUTED_NOT_ACCEPTED,
		ALWAYS;

		/**
		 * Computes the maximum severity. The maximum is the severity with the
		 * greatest ordinal number.
		 *
		 * @param severities
		 *          the severities to consider
		 * @return the severity with the greatest ordinal number or {@link #NEVER} if
		 *         called with an empty {@code severities} array
		 * @throws NullPointerException
		 *           if {@code severities} is {@code null}
		 */
		static Severity max(final Severity... severities) {
			Severity result = NEVER;
			for (final Severity current : severities) {
				result = current.ordinal() > result.ordinal() ? current : result;
			}
			return result;
		}

		/**
		 * Computes the minimum severity. The minimum is the severity with the
		 * lowest ordinal number.
		 *
		 * @param severities
		 *          the severities to consider
		 * @return the severity with the lowest ordinal number or {@link #ALWAYS} if
		 *         called with an empty {@code severities} array
		 * @throws NullPointerException
		 *           if {@code severities} is {@code null}
		 */
		static Severity min(final Severity... severities) {
			Severity result = ALWAYS;
			for (final Severity current : severities) {
				result = current.ordinal() < result.ordinal() ? current : result;
			}
			return result;
		}
	}

	/** The basic log levels. */
	enum LogLevel
	{
		/**
		 * These are declared in ascending order, which publish relies on when mapping
		 * java.util.logging levels. Each name must also exist in LogEvent.
		 */
		DEBUG,
		CONFIG,
		INFO,
		WARNING,
		ERROR;

		/**
		 * @return the corresponding {@link LogEvent} element
		 */
		LogEvent logEvent() {
			return LogEvent.valueOf(name());
		}
	}

	/** The setting scope values. */
	enum Scope
	{
		/**
		 * With TEST_STEP, messages of a finished step that did not pass are discarded at the end
		 * of that step. With TEST_ELEMENT, they stay buffered until the element ends.
		 */
		TEST_ELEMENT,
		TEST_STEP;
	}

	/** The logging frequency. */
	enum Frequency
	{
		NEVER,
		ONCE,
		IF_DIFFERENT,
		ALWAYS;
	}

	/*#######################################################################
	 * INSTANCE STATE
	 *#####################################################################*/

	/** The start time. */
	private Date              startDate;
	/** The end time. */
	private Date              endDate;
	/** The date/time format. */
	private SimpleDateFormat  dateTimeFormat;
	/** The duration format. */
	private SimpleDateFormat  durationFormat;
	/** The replacement for the days field of the duration format. */
	private String            durationDaysAdjustment;
	/** The root element configuration. */
	Configuration             configuration;
	/** The handler configuration section. */
	ConfigSection             section;
	/** The stdout stream. */
	private PrintStream       outConsole;
	/** The output file. */
	private PrintStream       outFile;
	/** Should the configuration be dumped? */
	private boolean           dumpConfiguration;
	/** Should the configuration be dumped compressed? */
	private boolean           dumpCompressed;
	/** Should the result overview be displayed? */
	private boolean           resultOverview;
	/** Should the result summary be displayed? */
	private boolean           resultSummary;
	/** The test states to log details by. */
	private boolean[]         resultDetailsByState;
	/** Should message buffering be applied. */
	private boolean           messageBufferingEnabled;
	/** The buffered messages. */
	private ArrayList<BufferedMessage> messageBuffer;
	/** The current threshold. */
	private Severity          currentThreshold;
	/** The thresholds of the enclosing test elements. */
	private ArrayDeque<Severity> thresholdStack;
	/** The test case counters. */
	private long[]            testCaseStateCounters;
	/** The test scenario counters. */
	private long[]            testScenarioStateCounters;
	/** The test preparation counters. */
	private long[]            testPreparationStateCounters;
	/** The elements per test state. */
	private HashMap<TestState, ArrayList<String> > byStateElements;
	/** Initialized? */
	private boolean           initialized;
	/** The absolute configuration file path. */
	private String            configFilePath;
	/** The test state at {@link #exit(TestElementAnchor)}. */
	private TestState         finalState;
	/** The change request template. */
	private String            changeRequestTemplate;
	/** The basic log level. */
	private LogEvent          basicLogLevel;
	/** The logging severity scope. */
	private Scope             severityScope;
	/** The test case ID logging severity. */
	private Severity          testCaseIDSeverity;
	/** The test case short ID logging severity. */
	private Severity          testCaseShortIDSeverity;
	/** The test case name logging severity. */
	private Severity          testCaseNameSeverity;
	/** The test case state change logging severity. */
	private Severity          testCaseStateChangeSeverity;
	/** The test case result state logging severity. */
	private Severity          testCaseResultSeverity;
	/** The test scenario ID logging severity. */
	private Severity          testScenarioIDSeverity;
	/** The test scenario short ID logging severity. */
	private Severity          testScenarioShortIDSeverity;
	/** The test scenario name logging severity. */
	private Severity          testScenarioNameSeverity;
	/** The test scenario state change logging severity. */
	private Severity          testScenarioStateChangeSeverity;
	/** The test scenario result state logging severity. */
	private Severity          testScenarioResultSeverity;
	/** The test preparation ID logging severity. */
	private Severity          testPreparationIDSeverity;
	/** The test preparation short ID logging severity. */
	private Severity          testPreparationShortIDSeverity;
	/** The test preparation name logging severity. */
	private Severity          testPreparationNameSeverity;
	/** The test preparation state change logging severity. */
	private Severity          testPreparationStateChangeSeverity;
	/** The test preparation result state logging severity. */
	private Severity          testPreparationResultSeverity;
	/** The acceptance logging severity. */
	private Severity          acceptanceSeverity;
	/** The test description logging severity. */
	private Severity          testDescriptionSeverity;
	/** The test "steps" logging severity. */
	private Severity          testStepSeverity;
	/** The method invocation logging severity. */
	private Severity          methodInvocationSeverity;
	/** The exception logging severity. */
	private Severity          methodExceptionSeverity;
	/** The sequence number logging severity. */
	private Severity          sequenceNumberSeverity;
	/** The data transmission logging severity. */
	private Severity          dataTransmissionSeverity;
	/** The timing measurement logging severity. */
	private Severity          timingSeverity;
	/** The timeout logging severity. */
	private Severity          timeoutSeverity;
	/** The connect/reset response logging setting. */
	private Frequency         connectResetResponseFrequency;
	/** The last connect/reset responses per interface and response class. */
	private HashMap<Integer, HashMap<Class<? extends DataUnit>, String> >
	                          connectResetResponseStorage;
	/** The element which is currently being executed. */
	private TestElementAnchor currentElement;
	/** The root element. */
	private TestElementAnchor rootElement;
	/** The test method step which is currently being executed. */
	private Method            currentStep;
	/** The plain text formatter for test description entities. */
	private PlainTextFormatter
	                          descriptionFormatter;
	/** The indentation per call. */
	private String            indentationPerCall;
	/** The indentation to use. */
	private Map<Thread, String> currentIndentations;
	/** Use simple class names? */
	private boolean           simpleClassNames;
	/** The exception last thrown. */
	private Throwable         lastThrown;
	/** The calling object for which the result has not yet been logged. */
	private Object            deferredSource;
	/** The calling method for which the result has not yet been logged. */
	private String            deferredMethod;
	/** The data the calling object the call used. */
	private Object            deferredData;
	/** The state the data the calling object the call used. */
	private Object            deferredDataState;
	/** The severity for the deferred message. */
	private Severity          deferredSeverity;
	/** The step for the deferred message. */
	private Method            deferredStep;
	/** The deferred message to log. */
	private String            deferredMessage;
	/** The element that caused the previous state change. */
	private TestElementAnchor previousStateChangeElement;
	/** The state that caused the previous state change. */
	private TestState         previousStateChangeState;

	/*#######################################################################
	 * STATIC STATE
	 *#####################################################################*/

	/** The separator used for headlines. */
	private static final String VERTICAL_SEPARATOR
	       = "\n\n====================================================================================================\n\n\n";
	/** sequence of line shafts for indicating transmissions for each device. */
	private static final String[] INTERFACE_TRANSMISSION
	       = { "--", "==", "++", "~~", "##", "**", "%%", "$$", "::", ";;", "||", "__", "xx", "^^", "&&", "@@", "AA",
	           "oo", "OO", "QQ"       };
	/** The {@link TestState} enum constants. */
	private static final TestState[] TEST_STATE_CONSTANTS = TestState.class.getEnumConstants();
	/** The prefix of the class name used for test-sets. */
	private static final String TEST_SET_SCENARIO_NAME_PREFIX
	       = ( (String) Reflector.getField(
	                                       Reflector.getAccessibleField( TRex.class, "TEST_SET_SCENARIO_NAME_PREFIX" ),
	                                       null )
	      ).replace( '$', '.' );
	/** The session methods to monitor. */
	private static final Set<String> SESSION_METHODS;
	static {
		// These method names are matched against stack frames in getArrow.
		final HashSet<String> tmp = new HashSet<String>();
		tmp.add( "transmit" );
		tmp.add( "connect" );
		tmp.add( "reset" );
		tmp.add( "disconnect" );

		SESSION_METHODS = Collections.unmodifiableSet( tmp );
	}
	/** The listener methods to monitor. */
	private static final Set<String> LISTENER_METHODS;
	static {
		final HashSet<String> tmp = new HashSet<String>();
		tmp.add( "receiveRaw" );

		LISTENER_METHODS = Collections.unmodifiableSet( tmp );
	}
	/** the wrapper package prefix. */
	private static final String WRAPPER_PREFIX
	       = (String) Reflector.getField( Reflector.getAccessibleField( LogWrapper.class, "WRAPPER_PREFIX" ), null );
	/** The arrow shaft string per physical interface id. */
	private static final HashMap<Integer, String> arrowShafts;
	static {
		arrowShafts = new HashMap<Integer, String>();
	}

	/*#######################################################################
	 * CONSTRUCTOR
	 *#####################################################################*/

	/**
	 * Creates a new CoreLoggingHandler.
	 *
	 * @param stdout
	 *          the {@link PrintStream} for stdout
	 * @param stderr
	 *          ignored
	 */
	public CoreLoggingHandler(final PrintStream stdout, final PrintStream stderr) {
		// The start shown in the header and used for the duration is taken at construction, not at
		// init.
		startDate = new Date();
		dateTimeFormat = new SimpleDateFormat( DEFAULT_DATE_TIME_FORMAT );
		durationFormat = new SimpleDateFormat( DEFAULT_DURATION_FORMAT );
		// GMT is used for the same reason as in configure: the duration is computed from the
		// epoch.
		durationFormat.setTimeZone( TimeZone.getTimeZone( "GMT+0000" ) );
		// "0" matches the single 'D' of the default duration format.
		durationDaysAdjustment = "0";
		outConsole = stdout;
		outFile = null;
		dumpConfiguration = DEFAULT_DUMP_CONFIGURATION;
		dumpCompressed = false;
		resultOverview = DEFAULT_RESULT_OVERVIEW;
		resultSummary = DEFAULT_RESULT_SUMMARY;
		resultDetailsByState = new boolean[TEST_STATE_CONSTANTS.length];
		messageBufferingEnabled = true;
		messageBuffer = new ArrayList<BufferedMessage>( DEFAULT_MESSAGE_BUFFER_SIZE );
		// ALWAYS is the highest threshold, so only ALWAYS messages pass until a state change
		// lowers it.
		currentThreshold = Severity.ALWAYS;
		thresholdStack = new ArrayDeque<Severity>();
		testPreparationStateCounters = null;
		testScenarioStateCounters = null;
		testCaseStateCounters = null;
		byStateElements = null;
		initialized = false;
		finalState = TestState.NOT_EXECUTED;
		// The template is empty until configure runs, so no change request text is printed before
		// then.
		changeRequestTemplate = "";
		basicLogLevel = LogEvent.INFO;
		severityScope = Scope.TEST_STEP;
		testCaseIDSeverity = Severity.ALWAYS;
		testCaseShortIDSeverity = Severity.ALWAYS;
		testCaseNameSeverity = Severity.ALWAYS;
		testCaseStateChangeSeverity = Severity.ALWAYS;
		testCaseResultSeverity = Severity.ALWAYS;
		testScenarioIDSeverity = Severity.ALWAYS;
		testScenarioShortIDSeverity = Severity.ALWAYS;
		testScenarioNameSeverity = Severity.ALWAYS;
		testScenarioStateChangeSeverity = Severity.ALWAYS;
		testScenarioResultSeverity = Severity.ALWAYS;
		testPreparationIDSeverity = Severity.ALWAYS;
		testPreparationShortIDSeverity = Severity.ALWAYS;
		testPreparationNameSeverity = Severity.ALWAYS;
		testPreparationStateChangeSeverity = Severity.ALWAYS;
		testPreparationResultSeverity = Severity.ALWAYS;
		acceptanceSeverity = Severity.ALWAYS;
		testDescriptionSeverity = Severity.ALWAYS;
		testStepSeverity = Severity.ALWAYS;
		methodInvocationSeverity = Severity.ALWAYS;
		methodExceptionSeverity = Severity.ALWAYS;
		sequenceNumberSeverity = Severity.ALWAYS;
		dataTransmissionSeverity = Severity.ALWAYS;
		timingSeverity = Severity.ALWAYS;
		timeoutSeverity = Severity.ALWAYS;
		connectResetResponseFrequency = Frequency.ALWAYS;
		connectResetResponseStorage = new HashMap<Integer, HashMap<Class<? extends DataUnit>, String> >();
		currentElement = null;
		rootElement = null;
		currentStep = Method.NONE_OR_OTHER;
		descriptionFormatter = new PlainTextFormatter( 86 );
		indentationPerCall = "  ";
		currentIndentations = Collections.synchronizedMap( new HashMap<Thread, String>() );
		simpleClassNames = true;
		lastThrown = null;
		previousStateChangeElement = null;
		previousStateChangeState = null;
	}

	/*#######################################################################
	 * INTERFACE IMPLEMENTATIONS
	 *#####################################################################*/

	// Handler

	/** Configures the handler.
	 *
	 * @param mySection
	 *          the own configuration section
	 * @param allConfig
	 *          the total configuration
	 * @throws FileNotFoundException
	 *           if the configured output file cannot be written
	 */
	@Override
	@SuppressFBWarnings(value = {
	                             "DM_DEFAULT_ENCODING", "SF_SWITCH_FALLTHROUGH", "SF_SWITCH_NO_DEFAULT"
	}, justification = "platform default character encoding is OK")
	public void configure( final ConfigSection mySection, final Configuration allConfig ) throws FileNotFoundException {
		final String dateFormat = mySection.getValue( "DateTimeFormat", DEFAULT_DATE_TIME_FORMAT );
		String durFormat = mySection.getValue( "TimeDurationFormat", DEFAULT_DURATION_FORMAT );
		final int indent = mySection.getValue( "CallDepthIndentation", DEFAULT_CALL_DEPTH_INDENTATION );
		final boolean outputConsole = mySection.getValue( "OutputConsole", DEFAULT_OUTPUT_CONSOLE );
		File outputFile;
		if ( TRex.getOutDir() == null ) {
			outputFile = mySection.getValue( "OutputFile", DEFAULT_OUTPUT_FILE );
		} else {
			String name = mySection.getValue( "OutputFile", "" );
			// With an output directory, only the file name of OutputFile is kept; for example,
			// "a/b/run.txt" becomes run.txt in the output directory. An empty value gives
			// "log.txt".
			name = name.length() <= 0 ? "" : new File( name ).getName();
			name = name.length() <= 0 ? "log.txt" : name;
			outputFile = new File( TRex.getOutDir() + "/" + name );
		}
		// If the resolved file exists and is the run's last log file, output goes to the
		// configured OutputFile value plus "_tmp.txt" instead. That path is taken as given, not
		// placed in the output directory.
		if ( outputFile != null && outputFile.exists()
		    && outputFile.equals( TRex.getCurrentTestRun().getConfiguration().lastLogFile() ) ) {
			outputFile = new File( mySection.getValue( "OutputFile", "" ) + "_tmp.txt" );
		}
		final boolean append = mySection.getValue( "Append", DEFAULT_APPEND );
		changeRequestTemplate = StringUtil.resolveControlCharacters( mySection.getValue( "ChangeRequestTemplate",
		                                                                                 DEFAULT_CHANGE_REQUEST_TEMPLATE ) );
		basicLogLevel = mySection.getValue( "BasicLogLevel", LogLevel.INFO ).logEvent();
		severityScope = mySection.getValue( "LoggingScope", Scope.TEST_STEP );
		messageBufferingEnabled = mySection.getValue( "MessageBuffering", true );
		testCaseIDSeverity = mySection.getValue( "LogTestCaseIDWhen", Severity.ALWAYS );
		testCaseShortIDSeverity = mySection.getValue( "LogTestCaseShortIDWhen", Severity.ALWAYS );
		testCaseNameSeverity = mySection.getValue( "LogTestCaseNameWhen", Severity.ALWAYS );
		testCaseStateChangeSeverity = mySection.getValue( "LogTestCaseStateChangeWhen", Severity.ALWAYS );
		testCaseResultSeverity = mySection.getValue( "LogTestCaseResultWhen", Severity.ALWAYS );
		testScenarioIDSeverity = mySection.getValue( "LogTestScenarioIDWhen", Severity.ALWAYS );
		testScenarioShortIDSeverity = mySection.getValue( "LogTestScenarioShortIDWhen", Severity.ALWAYS );
		testScenarioNameSeverity = mySection.getValue( "LogTestScenarioNameWhen", Severity.ALWAYS );
		testScenarioStateChangeSeverity = mySection.getValue( "LogTestScenarioStateChangeWhen", Severity.ALWAYS );
		testScenarioResultSeverity = mySection.getValue( "LogTestScenarioResultWhen", Severity.ALWAYS );
		testPreparationIDSeverity = mySection.getValue( "LogTestPreparationIDWhen", Severity.ALWAYS );
		testPreparationShortIDSeverity = mySection.getValue( "LogTestPreparationShortIDWhen", Severity.ALWAYS );
		testPreparationNameSeverity = mySection.getValue( "LogTestPreparationNameWhen", Severity.ALWAYS );
		testPreparationStateChangeSeverity = mySection.getValue( "LogTestPreparationStateChangeWhen", Severity.ALWAYS );
		testPreparationResultSeverity = mySection.getValue( "LogTestPreparationResultWhen", Severity.ALWAYS );
		acceptanceSeverity = mySection.getValue( "LogTestAcceptanceWhen", Severity.ALWAYS );
		testDescriptionSeverity = mySection.getValue( "LogTestDescriptionWhen", Severity.ALWAYS );
		testStepSeverity = mySection.getValue( "LogTestElementStepsWhen", Severity.ALWAYS );
		methodInvocationSeverity = mySection.getValue( "LogMethodInvocationsWhen", Severity.ALWAYS );
		methodExceptionSeverity = mySection.getValue( "LogExceptionsWhen", Severity.ALWAYS );
		sequenceNumberSeverity = mySection.getValue( "LogSequenceNumbersWhen", Severity.ALWAYS );
		dataTransmissionSeverity = mySection.getValue( "LogDataTransmissionWhen", Severity.ALWAYS );
		timingSeverity = mySection.getValue( "LogElapsedTimesWhen", Severity.ALWAYS );
		timeoutSeverity = mySection.getValue( "LogTimeoutsWhen", Severity.ALWAYS );
		connectResetResponseFrequency = mySection.getValue( "LogConnectResetResponses", Frequency.ALWAYS );
		// For IDs, short IDs, names and acceptance, "executed" is widened to
		// EXECUTED_NOT_ACCEPTED. These lines then also appear for elements whose acceptance
		// criteria rejected them. State-change and result lines are not widened.
		testCaseIDSeverity = testCaseIDSeverity == Severity.EXECUTED ? Severity.EXECUTED_NOT_ACCEPTED
		                                                            : testCaseIDSeverity;
		testCaseShortIDSeverity = testCaseShortIDSeverity == Severity.EXECUTED ? Severity.EXECUTED_NOT_ACCEPTED
		                                                                      : testCaseShortIDSeverity;
		testCaseNameSeverity = testCaseNameSeverity == Severity.EXECUTED ? Severity.EXECUTED_NOT_ACCEPTED
		                                                                : testCaseNameSeverity;
		testScenarioIDSeverity = testScenarioIDSeverity == Severity.EXECUTED ? Severity.EXECUTED_NOT_ACCEPTED
		                                                                    : testScenarioIDSeverity;
		testScenarioShortIDSeverity = testScenarioShortIDSeverity == Severity.EXECUTED ? Severity.EXECUTED_NOT_ACCEPTED
		                                                                              : testScenarioShortIDSeverity;
		testScenarioNameSeverity = testScenarioNameSeverity == Severity.EXECUTED ? Severity.EXECUTED_NOT_ACCEPTED
		                                                                        : testScenarioNameSeverity;
		testPreparationIDSeverity = testPreparationIDSeverity == Severity.EXECUTED ? Severity.EXECUTED_NOT_ACCEPTED
		                                                                          : testPreparationIDSeverity;
		testPreparationShortIDSeverity = testPreparationShortIDSeverity == Severity.EXECUTED
		                                                                    ? Severity.EXECUTED_NOT_ACCEPTED
		                                                                    : testPreparationShortIDSeverity;
		testPreparationNameSeverity = testPreparationNameSeverity == Severity.EXECUTED ? Severity.EXECUTED_NOT_ACCEPTED
		                                                                              : testPreparationNameSeverity;
		acceptanceSeverity = acceptanceSeverity == Severity.EXECUTED ? Severity.EXECUTED_NOT_ACCEPTED
		                                                            : acceptanceSeverity;
		indentationPerCall = "";
		// A zero or negative CallDepthIndentation yields no indentation.
		for ( int i = 0; i < indent; i++ ) {
			indentationPerCall += " ";
		}
		setCurrentIndentation( indentationPerCall );
		simpleClassNames = mySection.getValue( "UseSimpleClassNames", true );
		try {
			dateTimeFormat = new SimpleDateFormat( dateFormat );
		}
		catch ( final IllegalArgumentException iax ){
			LogUtil.logWarning( "parsing DateTimeFormat caused " + iax.toString() + ", using default format "
			                    + DEFAULT_DATE_TIME_FORMAT );
			dateTimeFormat = new SimpleDateFormat( DEFAULT_DATE_TIME_FORMAT );
		}
		try {
			durationFormat = new SimpleDateFormat( durFormat );
		}
		catch ( final IllegalArgumentException iax ){
			LogUtil.logWarning( "parsing TimeDurationFormat caused " + iax.toString() + ", using default format "
			                    + DEFAULT_DURATION_FORMAT );
			// durFormat is reset along with the format, so the day scan below reads the pattern
			// actually in use.
			durFormat = DEFAULT_DURATION_FORMAT;
			durationFormat = new SimpleDateFormat( DEFAULT_DURATION_FORMAT );
		}
		// A new SimpleDateFormat uses the default time zone. GMT keeps the epoch-based duration
		// arithmetic free of zone and daylight-saving offsets.
		durationFormat.setTimeZone( TimeZone.getTimeZone( "GMT+0000" ) );
		// one '0' per unquoted 'D' of the first run of day letters
		StringBuilder adjustment = null;
		boolean inQuotes = false;
		for ( int i = 0; i < durFormat.length(); i++ ) {
			switch ( durFormat.charAt( i ) ){
			// The quote case falls through to default on purpose. A quote flips the quoting state
			// and, like any other character, ends the scan once a run of day letters has been
			// collected. For example, the default "D 'days' ..." yields "0", and "DDD 'd' H"
			// yields "000".
			case '\'':
				inQuotes = !inQuotes;
			default:
				if ( adjustment != null ) {
					i = durFormat.length();
				}
				break;
			case 'D':
				if ( !inQuotes ) {
					if ( adjustment == null ) {
						adjustment = new StringBuilder();
					}
					adjustment.append( '0' );
				}
				break;
			}
		}
		// This replaces the "365" that the footer's 364-day offset puts in the day field for runs
		// shorter than one day.
		durationDaysAdjustment = adjustment != null ? adjustment.toString() : "";
		configuration = allConfig;
		section = mySection;
		final String dump = mySection.getValue( "DumpConfiguration", "yes" ).toLowerCase();
		dumpConfiguration = true;
		dumpCompressed = false;
		// "0", "no" and "false" turn the dump off, "compressed" selects the short form, and any
		// other value dumps in full.
		if ( "0".equals( dump ) || "no".equals( dump ) || "false".equals( dump ) ) {
			dumpConfiguration = false;
		}
		else if ( "compressed".equals( dump ) ) {
			dumpCompressed = true;
		}
		resultOverview = mySection.getValue( "ResultOverview", DEFAULT_RESULT_OVERVIEW );
		resultSummary = mySection.getValue( "ResultSummary", DEFAULT_RESULT_SUMMARY );
		if ( !outputConsole ) {
			outConsole = null;
		}
		if ( outputFile != null ) {
			outFile = new PrintStream( new FileOutputStream( outputFile, append ), true );
		}
		// This is checked after the file is opened; with a file configured, it never throws.
		if ( !outputConsole && outputFile == null ) {
			throw new IllegalStateException( "at least one of OutputConsole or OutputFile must be requested" );
		}
		// Flags are only ever set here, never cleared, so states selected by any call stay
		// selected.
		for ( final TestState state : mySection.getValue( "ResultDetailsByTestState",
		                                                  DEFAULT_RESULT_DETAILS_BY_TEST_STATE, new char[0] ) ) {
			resultDetailsByState[state.ordinal()] = true;
		}
	}

	/** Sets the {@link Formatter}.
	 *
	 * @param formatter
	 *          the {@link Formatter}
	 */
	@Override
	public void setFormatter( final Formatter formatter ) {
		// The output layout is fixed by this handler, so a formatter cannot be set.
		throw new UnsupportedOperationException();
	}

	/** Is called for the log records to publish.
	 *
	 * @param record
	 *          the {@link TRexLogRecord}
	 */
	@Override
	public synchronized void publish( final TRexLogRecord record ) {
		final LogEvent event = record != null ? record.getEvent() : null;
		if ( !initialized ) {
			// event is null for a null record, so this test also guards the record. The
			// configuration file path for the header is taken from TRex's own configure call,
			// which arrives before init.
			if ( event == LogEvent.INVOKE && record.getSourceClass() == TRex.class
			    && "configure".equals( record.getSourceMethodName() ) ) {
				final Object[] parameters = record.getParameters();
				final File configFile = (File)parameters[0];
				try {
					configFilePath = configFile.getCanonicalPath();
				}
				catch ( final IOException iox ) {
					configFilePath = configFile.getAbsolutePath();
				}
			}
		}
		if ( record != null ) {
			String message = record.getMessage();
			Throwable thrown = record.getThrown();
			final Object[] parameters = record.getParameters();
			switch ( event ) {
			case INVOKE:
			case RETURN:
			case THROW:
				final String output;
				final String clazz = simpleClassNames ? ClassUtil.getSimpleClassName( record.getSourceClass() )
				                                     : ClassUtil.getClassName( record.getSourceClass() );
				final String method = record.getSourceMethodName();
				final Object source = record.getSourceObject();
				final String obj = "<init>".equals( method ) ? null
				                                            : LogUtil.toString( source != null ? source
				                                                                              : record.getSourceClass() );
				switch ( event ) {
				case INVOKE:
					if ( obj == null ) {
						output = createIndentedMessage( "new ", clazz, message );
					}
					else {
						output = createIndentedMessage( obj, " ~ ", clazz, ".", method, message );
					}
					// Indentation grows after an INVOKE line is built and shrinks before a RETURN
					// or THROW line is built, so a call and its return line up at the same depth.
					setCurrentIndentation( getCurrentIndentation() + indentationPerCall );
					break;
				case RETURN:
					try {
						// When the current indentation is shorter than one step, substring fails
						// and one step is used instead.
						setCurrentIndentation( getCurrentIndentation().substring( indentationPerCall.length() ) );
					}
					catch ( final RuntimeException rx ){
						setCurrentIndentation( indentationPerCall );
					}
					if ( obj == null ) {
						output = createIndentedMessage( message, " ~ ", clazz, " <- new ", clazz, "()" );
					}
					else {
						if ( message.length() == 0 ) {
							output = createIndentedMessage( "<- ", clazz, ".", method, "()" );
						}
						else {
							output = createIndentedMessage( message, " <- ", clazz, ".", method, "()" );
						}
					}
					break;
				case THROW:
					try {
						setCurrentIndentation( getCurrentIndentation().substring( indentationPerCall.length() ) );
					}
					catch ( final RuntimeException rx ){
						setCurrentIndentation( indentationPerCall );
					}
					output = createIndentedMessage( ( simpleClassNames ? ClassUtil.getSimpleClassName( thrown.getClass() )
					                                                 : ClassUtil.getClassName( thrown.getClass() ) ),
					                                " <<== ", clazz, ".", method, "()" );
					break;
				default:
					throw new IllegalStateException( "implementation corrupt, please fix" );
				}
				// On RETURN the first parameter is the returned value. A session's transmitRaw
				// response is shown with a receive arrow, and the value returned by a listener's
				// receiveRaw with a send arrow.
				if ( event == LogEvent.RETURN ) {
					if ( source instanceof Session ) {
						if ( "transmitRaw".equals( method ) && parameters != null && parameters.length > 0
						    && parameters[0] instanceof DataUnit ) {
							logMessage( dataTransmissionSeverity,
							            currentStep,
							            prefixDataUnit( getArrow( source, false ), (DataUnit)parameters[0] ) );
						}
						else if ( ( "connectRaw".equals( method ) || "resetRaw".equals( method ) )
						          && parameters[0] instanceof DataUnit ) {
							// A failure while building the connect or reset response line is
							// reported through the common exception block below instead of
							// escaping publish.
							try {
								final DataUnit response = (DataUnit)parameters[0];
								// This is queried for every connect or reset response, so the
								// stored last response stays current even when it is not logged.
								if ( queryLogConnectResetResponse( ( (Session<?, ?, ?>)source ),
								                                   response ) ) {
									logMessage( dataTransmissionSeverity,
									            currentStep,
									            prefixDataUnit( getArrow( source, false ), response ) );
								}
							}
							catch ( final RuntimeException rx ){
								thrown = rx;
							}
						}
					}
					else if ( source instanceof Listener && "receiveRaw".equals( method ) && parameters != null
					         && parameters.length > 0 && parameters[0] instanceof DataUnit ) {
						logMessage( dataTransmissionSeverity, currentStep, prefixDataUnit( getArrow( source,
						                                                                            true ),
						                                                                   (DataUnit)parameters[0] ) );
					}
				}
				switch ( event ) {
				case INVOKE:
					// handler invocations are deferred until it is known whether they changed their data
					if ( source instanceof Transformer
					    && "transform".equals( method )
					    && parameters[0] instanceof DataUnit ) {
						// The data snapshot is taken inside deferMessage, before the handler can
						// modify the data.
						deferMessage( source,
						              "transform",
						              parameters[0],
						              methodInvocationSeverity,
						              currentStep,
						              output );
					}
					else if ( source instanceof AutoResponseHandlerXX
					         && "handleResponse".equals( method )
					         && ( parameters[3] instanceof Response || parameters[4] instanceof Response ) ) {
						// The response at index 3 is watched, or the one at index 4 when index 3
						// is null. The parameter positions differ per handler interface.
						deferMessage( source,
						              "handleResponse",
						              parameters[3] != null ? parameters[3] : parameters[4],
						              methodInvocationSeverity,
						              currentStep,
						              output );
					}
					else if ( source instanceof AutoResponseHandlerX
					         && "handleResponse".equals( method )
					         && parameters[3] instanceof Response ) {
						deferMessage( source,
						              "handleResponse",
						              parameters[3],
						              methodInvocationSeverity,
						              currentStep,
						              output );
					}
					else if ( source instanceof AutoResponseHandlerX
					         && "handleException".equals( method )
					         && ( parameters[4] instanceof IOException || parameters[5] instanceof RuntimeException ) ) {
						deferMessage( source,
						              "handleException",
						              parameters[4] != null ? parameters[4] : parameters[5],
						              methodInvocationSeverity,
						              currentStep,
						              output );
					}
					else if ( source instanceof AutoResponseHandler
					         && "handleConnect".equals( method ) ) {
						deferMessage( source, "handleConnect", parameters[1], methodInvocationSeverity, currentStep,
						              output );
					}
					else if ( source instanceof AutoResponseHandler
					         && "handleDisconnect".equals( method ) ) {
						deferMessage( source, "handleDisconnect", null, methodInvocationSeverity, currentStep, output );
					}
					else if ( source instanceof AutoResponseHandler
					         && "handleReset".equals( method ) ) {
						deferMessage( source, "handleReset", parameters[1], methodInvocationSeverity, currentStep,
						              output );
					}
					else if ( source instanceof AutoResponseHandler
					         && "handleResponse".equals( method )
					         && parameters[2] instanceof Response ) {
						deferMessage( source,
						              "handleResponse",
						              parameters[2],
						              methodInvocationSeverity,
						              currentStep,
						              output );
					}
					else if ( source instanceof AutoResponseHandler
					         && "handleException".equals( method )
					         && ( parameters[3] instanceof IOException
					             || parameters[4] instanceof RuntimeException ) ) {
						deferMessage( source,
						              "handleException",
						              parameters[3] != null ? parameters[3] : parameters[4],
						              methodInvocationSeverity,
						              currentStep,
						              output );
					}
					else if ( source instanceof AutoPPSHandler
					         && "handlePPS".equals( method )
					         && parameters[2] instanceof PPS ) {
						deferMessage( source, "handlePPS", parameters[2], methodInvocationSeverity, currentStep,
						              output );
					}
					else if ( source instanceof AutoPPSHandler
					         && "handleException".equals( method )
					         && ( parameters[2] instanceof IOException || parameters[3] instanceof RuntimeException ) ) {
						deferMessage( source,
						              "handleException",
						              parameters[2] != null ? parameters[2] : parameters[3],
						              methodInvocationSeverity,
						              currentStep,
						              output );
					}
					else {
						// Data sent by transmitRaw and data received by receiveRaw are shown right
						// after the invocation line, with a send and a receive arrow respectively.
						logMessage( methodInvocationSeverity, currentStep, output );
						if ( source instanceof Session
						    && "transmitRaw".equals( method ) && parameters[0] instanceof DataUnit ) {
							logMessage( dataTransmissionSeverity,
							            currentStep,
							            prefixDataUnit( getArrow( source, true ), (DataUnit)parameters[0] ) );
						}
						else if ( source instanceof Listener
						         && "receiveRaw".equals( method ) && parameters[0] instanceof DataUnit ) {
							logMessage( dataTransmissionSeverity,
							            currentStep,
							            prefixDataUnit( getArrow( source, false ), (DataUnit)parameters[0] ) );
						}
					}
					break;
				case RETURN:
					// When the handler returned the very object it was given, and a byte
					// sequence's bytes are unchanged, both the deferred invocation line and this
					// return line are dropped. Otherwise logMessage first emits the deferred
					// invocation and then this return line.
					if ( deferredSource != null && deferredSource == source && deferredMethod.equals( method ) ) {
						// On RETURN, the record's first parameter is treated as the returned
						// value.
						final Object result = parameters != null ? parameters[0] : null;
						Object resultState = null;
						if ( result instanceof ByteSequence ) {
							try {
								resultState = ( (ByteSequence)result ).toByteArray();
							}
							catch ( final RuntimeException rx ){
								try {
									resultState = result.toString();
								}
								catch ( final RuntimeException rxx ){
									// if toString() is not available we move on
								}
							}
						}
						// A null result also drops the deferred invocation.
						if ( result != null
						    && ( deferredData != result
						        || ( resultState instanceof byte[]
						          ? ( !Arrays.equals( (byte[])deferredDataState, (byte[])resultState ) )
						          : ( deferredDataState == null ? resultState != null
						                                        : !deferredDataState.equals( resultState ) ) ) ) ) {
							logMessage( methodInvocationSeverity, currentStep, output );
						}
						else {
							deferredDataState = null;
							deferredData = null;
							deferredSource = null;
							deferredMessage = null;
							deferredMethod = null;
							deferredSeverity = null;
							deferredStep = null;
						}
					}
					else {
						logMessage( methodInvocationSeverity, currentStep, output );
					}
					break;
				case THROW:
					if ( deferredSource != null && deferredSource == source && deferredMethod.equals( method ) ) {
						// If the handler rethrows the very exception it was given, that counts as
						// having no effect. Neither the invocation line nor the throw line is
						// logged.
						if ( deferredData == thrown ) {
							deferredDataState = null;
							deferredData = null;
							deferredSource = null;
							deferredMessage = null;
							deferredMethod = null;
							deferredSeverity = null;
							deferredStep = null;

						}
						else {
							logMessage( methodInvocationSeverity, currentStep, output );
						}
					}
					else {
						logMessage( methodInvocationSeverity, currentStep, output );
					}
					break;
				default:
					throw new IllegalStateException( "implementation corrupt, please fix" );
				}
				break;
			case UNKNOWN:
				LogEvent levelEvent = LogEvent.DEBUG;
				// LogLevel values ascend, so the last level not above the record's level wins.
				// Records below DEBUG fall back to DEBUG.
				for ( final LogLevel level : LogLevel.values() ) {
					if ( record.getLevel().intValue() >= level.logEvent().getLevel().intValue() ) {
						levelEvent = level.logEvent();
					}
				}
				// This comparison relies on LogEvent declaring DEBUG to ERROR in ascending order.
				if ( basicLogLevel.ordinal() <= levelEvent.ordinal() ) {
					logMessage( Severity.ALWAYS, currentStep, concatEventAndMessage( levelEvent, message ) );
				}
				break;
			case DEBUG:
			case CONFIG:
			case INFO:
			case WARNING:
			case ERROR:
				if ( basicLogLevel.ordinal() <= event.ordinal() ) {
					logMessage( Severity.ALWAYS, currentStep, concatEventAndMessage( event, message ) );
				}
				break;
			case TIMING:
				logMessage( timingSeverity, currentStep, message );
				break;
			case STATE_CHANGE:
				final TestState newState = (TestState)parameters[0];
				final TestState oldState = (TestState)parameters[1];
				// No state line is logged outside any element, for synthetic elements, or while
				// the new state is still executing.
				if ( !( currentElement == null || currentElement.isSynthetic() || newState.isExecuting() ) ) {
					if ( currentElement.isTestCase() ) {
						logMessage( testCaseStateChangeSeverity,
						            currentStep,
						            "\n" + TAG_OPEN + "TestCaseStateChange" + TAG_SEPARATOR + oldState + " -> "
						                             + newState + TAG_CLOSE );
					}
					else if ( currentElement.isTestScenario() ) {
						logMessage( testScenarioStateChangeSeverity,
						            currentStep,
						            "\n" + TAG_OPEN + "TestScenarioStateChange" + TAG_SEPARATOR + oldState + " -> "
						                             + newState + TAG_CLOSE );
					}
					else if ( currentElement.isTestPreparation() ) {
						logMessage( testPreparationStateChangeSeverity,
						            currentStep,
						            "\n" + TAG_OPEN + "TestPreparationStateChange" + TAG_SEPARATOR + oldState + " -> "
						                             + newState + TAG_CLOSE );
					}
				}
				break;
			case TIMEOUT:
				logMessage( timeoutSeverity, currentStep, TAG_OPEN + "Timeout" + TAG_SEPARATOR + message + TAG_CLOSE );
				break;
			case SEQUENCE_NUMBER:
				logMessage( sequenceNumberSeverity, currentStep, "\nSEQUENCE NUMBER: " + message );
				break;
			default:
				thrown = new IllegalStateException( "unknown logging event: " + event.name() );
				break;
			}
			// The same throwable is reported only once, however many records carry it as it
			// propagates. Classes marked NotLogged are remembered but not printed.
			if ( thrown != null && lastThrown != thrown ) {
				lastThrown = thrown;
				if ( !thrown.getClass().isAnnotationPresent( NotLogged.class ) ) {
					final StringBuilder throwMsg = new StringBuilder();
					Throwable cause = thrown;
					while ( cause != null ) {
						final String msg = cause.getMessage();
						final StackTraceElement[] trace = cause.getStackTrace();
						throwMsg.append( simpleClassNames ? ClassUtil.getSimpleClassName( cause.getClass() )
						                                 : ClassUtil.getClassName( cause.getClass() ) );
						if ( msg != null && msg.trim().length() > 0 ) {
							throwMsg.append( TAG_SEPARATOR );
							// Continuation lines of a multi-line message are indented by two
							// steps. StringTokenizer drops empty lines.
							if ( msg.indexOf( '\n' ) >= 0 ) {
								final StringTokenizer lines = new StringTokenizer( msg.trim(), "\n" );
								throwMsg.append( lines.nextToken() );
								while ( lines.hasMoreTokens() ) {
									throwMsg.append( '\n' ).append( indentationPerCall ).append( indentationPerCall )
									        .append( lines.nextToken() );
								}
							}
							else {
								throwMsg.append( msg.trim() );
							}
						}
						for ( final StackTraceElement ste : trace ) {
							throwMsg.append( '\n' ).append( indentationPerCall ).append( "at " ).append( ste );
						}
						// Each cause in the chain is printed with its own full stack trace.
						cause = cause.getCause();
						if ( cause != null ) {
							throwMsg.append( '\n' ).append( "Caused by: " );
						}
					}
					logMessage( methodExceptionSeverity, currentStep, throwMsg.toString() );
				}
			}
		}
	}

	/**
	 * Concatenates the log event log level string with the {@code message}.
	 *
	 * @param event
	 *          the log level
	 * @param message
	 *          the message to log
	 * @return the created message
	 */
	private String concatEventAndMessage( final LogEvent event, final String message ) {
		final StringBuilder result = new StringBuilder( event.toString() ).append( TAG_SEPARATOR );
		final String msg = message != null ? message.trim() : null;
		if ( msg != null && msg.indexOf( '\n' ) >= 0 ) {
			final StringTokenizer lines = new StringTokenizer( msg, "\n" );
			// Continuation lines get as many spaces as the prefix has characters; for example, a
			// prefix "WARNING: " gives nine spaces. The leading newline is inserted only
			// afterwards, so it is not counted.
			final String prefix = result.toString().replaceAll( ".", " " );
			result.append( lines.nextToken() );
			while ( lines.hasMoreTokens() ) {
				result.append( '\n' ).append( prefix ).append( lines.nextToken() );
			}
		}
		else {
			result.append( msg != null ? msg : "<no detail message provided>" );
		}
		result.insert( 0, '\n' );

		return result.toString();
	}

	/**
	 * Sets a deferred message for a source object and method (probably followed
	 * by logging of some data or exception).
	 *
	 * @param source
	 *          the invocation target
	 * @param method
	 *          the invoked method
	 * @param data
	 *          data logged prior other data (data received or exception thrown)
	 * @param severity
	 *          the message logging severity
	 * @param step
	 *          the current test method execution step
	 * @param message
	 *          the message to log
	 */
	private void deferMessage( final Object source,
	                           final String method,
	                           final Object data,
	                           final Severity severity,
	                           final Method step,
	                           final String message ) {
		if ( message == null ) {
			return;
		}
		// Only one invocation can be deferred at a time, so a pending one is written out before it
		// is replaced.
		logDeferredMessage();
		deferredSource = source;
		deferredMethod = method;
		deferredData = data;
		deferredDataState = null;
		deferredSeverity = severity;
		deferredStep = step;
		deferredMessage = message;
		// A ByteSequence is snapshotted as a byte array because the handler may change it in
		// place, which a reference comparison alone would miss. If toByteArray fails, the string
		// form is used instead; if that also fails, the state stays null.
		if ( data instanceof ByteSequence ) {
			try {
				deferredDataState = ( (ByteSequence)data ).toByteArray();
			}
			catch ( final RuntimeException rx ){
				try {
					deferredDataState = data.toString();
				}
				catch ( final RuntimeException rxx ){
					// if toString() is not available we move on
				}
			}
		}
	}

	/**
	 * Logs a message (if required).
	 *
	 * @param severity
	 *          the message logging severity
	 * @param step
	 *          the current test method execution step
	 * @param message
	 *          the message to log ({@code null's} are ignored)
	 */
	private void logMessage( final Severity severity, final Method step, final String message ) {
		// Any pending deferred invocation is written out first. So logging anything between a
		// handler's INVOKE and RETURN makes that invocation visible, even if the handler changes
		// nothing.
		logDeferredMessage();
		if ( severity == Severity.NEVER || message == null ) {
			// we are discreet
		}
		else if ( initialized && severity.ordinal() >= currentThreshold.ordinal() && messageBuffer.size() == 0 ) {
			printOut( message );
		}
		else if ( initialized && !messageBufferingEnabled ) {
			if ( severity.ordinal() >= currentThreshold.ordinal() ) {
				printOut( message );
			}
		}
		else {
			messageBuffer.add( new BufferedMessage( severity, step, message ) );
		}
	}

	/**
	 * Logs a deferred message (if any).
	 */
	private void logDeferredMessage() {
		// deferredSource is cleared before calling logMessage, because logMessage calls back into
		// this method first. If it were still set, the same message would be logged again without
		// end.
		if ( deferredSource != null ) {
			deferredSource = null;
			logMessage( deferredSeverity, deferredStep, deferredMessage );
			deferredMessage = null;
			deferredMethod = null;
			deferredDataState = null;
			deferredData = null;
			deferredSeverity = null;
			deferredStep = null;
		}
	}

	/**
	 * Prints a message to the log destination(s).
	 *
	 * @param message
	 *          the message to print
	 */
	private void printOut( String message ) {
		message = message.endsWith( "\n" ) ? message : message + '\n';
		if ( outConsole != null ) {
			outConsole.print( message );
		}
		if ( outFile != null ) {
			outFile.print( message );
		}
	}

	/** Flushes all output written so far.
	 *
	 * @see java.io.PrintStream#flush()
	 */
	@Override
	public synchronized void flush() {
		if ( outConsole != null ) {
			outConsole.flush();
		}
		if ( outFile != null ) {
			outFile.flush();
		}
	}

	/** Prints the buffered messages that pass the current threshold and empties the buffer. */
	private void flushBuffer() {
		final int currentSeverity = currentThreshold.ordinal();
		for ( final BufferedMessage msg : messageBuffer ) {
			if ( msg.severity.ordinal() >= currentSeverity ) {
				printOut( msg.message );
			}
		}
		flush();
		messageBuffer = new ArrayList<BufferedMessage>( DEFAULT_MESSAGE_BUFFER_SIZE );
	}

	/** Closes this handler.
	 *
	 * @see java.io.PrintStream#close()
	 */
	@Override
	public synchronized void close() {
		// Pending buffered messages are written before the footer.
		flushBuffer();
		printOut( getFooter() );
		flush();
		messageBuffer = null;
		thresholdStack = null;
		if ( outFile != null ) {
			outFile.close();
			outFile = null;
		}
	}

	// TestMonitor

	/** This method is called before an execution (= a test-run) starts.
	 *
	 * @param root
	 *          the test-element which is to be executed
	 * @param testRunID
	 *          a string that uniquely identifies the test run
	 */
	@Override
	public synchronized void init( final TestElementAnchor root, final String testRunID ) {
		// This collects per test-set statistics in first-seen order. Synthetic anchors are not
		// counted, but their children are. Duplicate plain IDs are warned about, naming both
		// elements.
		final Map<ConfigSection, TestSetInfo> testSetInfos = new Object() {
			Map<ConfigSection, TestSetInfo> collectTestSetInfos( final Map<ConfigSection, TestSetInfo> testSetInfos,
			                                                     final Map<String, String> uniqueTestIDs,
			                                                     final TestElementAnchor anchor ) {
				if ( !anchor.isSynthetic() ) {
					TestSetInfo info;
					final ConfigSection origin;
					if ( ( info = testSetInfos.get( origin = anchor.getOrigin() ) ) == null ) {
						testSetInfos.put( origin, info = new TestSetInfo( origin ) );
					}
					if ( anchor.isTestCase() ) {
						info.numberOfTestCases++;
					}
					else if ( anchor.isTestScenario() ) {
						info.numberOfTestScenarios++;
					}
					else if ( anchor.isTestPreparation() ) {
						info.numberOfTestPreparations++;
					}
					String name;
					if ( ( name = uniqueTestIDs.put( anchor.getPlainElementID(), anchor.getPlainElementName() ) )
					    != null ) {
						LogUtil.logWarning( "test ID \"" + anchor.getPlainElementID()
						                    + "\" is not unique, used by both test elements \"" + name + "\", \""
						                    + anchor.getPlainElementName() + "\"" );
					}
				}
				for ( final TestElementAnchor child : anchor ) {
					collectTestSetInfos( testSetInfos, uniqueTestIDs, child );
				}

				return testSetInfos;
			}
		}.collectTestSetInfos( new LinkedHashMap<ConfigSection, TestSetInfo>(), new HashMap<String, String>(), root );
		// The header and configuration dump are printed directly, ahead of any messages buffered
		// before init.
		printOut( getHeader( testRunID, testSetInfos.values() ) );
		if ( dumpConfiguration ) {
			final StringBuilder dump = new StringBuilder();
			dump.append( headLine( "Test Configuration" ) );
			configuration.dump( dump, dumpCompressed );
			// A blank line ends the dump, so that a rerun from this log reads no further.
			printOut( dump.append( '\n' ).toString() );
		}
		// The counters are cleared so exit recomputes them for this run.
		testPreparationStateCounters = null;
		testScenarioStateCounters = null;
		testCaseStateCounters = null;
		byStateElements = null;
		// From here on, logMessage may print directly. The buffer is flushed afterwards, dropping
		// messages that do not pass the current threshold.
		initialized = true;
		finalState = TestState.EXECUTING;
		rootElement = root;
		currentElement = null;
		currentStep = Method.NONE_OR_OTHER;
		flushBuffer();
		flush();
	}

	/** This method is called after an execution (= a test-run) finishes.
	 *
	 * @param root
	 *          the test-element which was executed
	 */
	@Override
	public synchronized void exit( final TestElementAnchor root ) {
		// A null root is reported as FAILED_INTERNAL. The root given to init is kept if there is
		// one.
		finalState = root != null ? root.getState() : TestState.FAILED_INTERNAL;
		rootElement = rootElement != null ? rootElement : root;
		currentElement = null;
		currentStep = Method.NONE_OR_OTHER;
		flushBuffer();
		publishResultDetailsByTestState();
		if ( resultOverview ) {
			publishResultOverview();
		}
		if ( resultSummary ) {
			publishResultSummary();
		}
		flush();
	}

	/** This method is called when a test-element is about to be executed.
	 *
	 * @param element
	 *          the test-element
	 */
	@Override
	public synchronized void starting( final TestElementAnchor element ) {
		// Messages buffered before this element are flushed under the current threshold, before
		// the new element resets it.
		currentElement = element;
		currentStep = Method.NONE_OR_OTHER;
		flushBuffer();
		setCurrentIndentation( indentationPerCall );
		// Names with the test-set prefix get a headline, with the rest of the name turned into a
		// path. For example, the prefix followed by "x.y" is shown as Test Set "x/y".
		if ( element.getPlainElementName().startsWith( TEST_SET_SCENARIO_NAME_PREFIX ) ) {
			printOut( headLine( "Test Set " + '"'
			                    + element.getPlainElementName().substring( TEST_SET_SCENARIO_NAME_PREFIX.length() )
			                             .replace( '.', '/' )
			                    + '"' ) );
		}
		// Each element starts with its own threshold; finished() restores the enclosing one.
		thresholdStack.push( currentThreshold );
		currentThreshold = Severity.ALWAYS;
		if ( !element.isSynthetic() ) {
			if ( element.isTestCase() ) {
				final String id = element.getElementID();
				// Only the part before the first '|' is checked; for example, "a/b.c|x" checks
				// "a/b.c". The warning uses ALWAYS and so always passes the threshold.
				if ( !id.replaceFirst( "\\|.*", "" ).matches( "[0-9A-Za-z_/\\.]+" ) ) {
					logMessage( Severity.ALWAYS,
					            currentStep,
					            concatEventAndMessage( LogEvent.WARNING,
					                                   "Ill-formed ID ('" + id + "'): " + element.getElementName() )
					                                  + ". Please fix ID in test source file: it should contain only alphanumeric characters plus '_/.'." );
				}
				// The blank separator uses the highest of the three severities, so it appears
				// whenever any of the following ID or name lines can.
				logMessage( Severity.max( Severity.max( testCaseIDSeverity, testCaseShortIDSeverity ),
				                          testCaseNameSeverity ),
				            currentStep,
				            "\n\n" );
				logMessage( testCaseIDSeverity,
				            currentStep,
				            TAG_OPEN + "TestCaseID" + TAG_SEPARATOR + id + TAG_CLOSE );
				logMessage( testCaseShortIDSeverity,
				            currentStep,
				            TAG_OPEN + "TestCaseShortID" + TAG_SEPARATOR + element.getElementShortID() + TAG_CLOSE );
				logMessage( testCaseNameSeverity,
				            currentStep,
				            TAG_OPEN + "TestCaseName" + TAG_SEPARATOR + element.getElementName() + TAG_CLOSE );
			}
			else if ( element.isTestScenario() ) {
				logMessage( Severity.max( Severity.max( testScenarioIDSeverity,
				                                        testScenarioShortIDSeverity ),
				                          testScenarioNameSeverity ),
				            currentStep,
				            "\n\n" );
				logMessage( testScenarioIDSeverity,
				            currentStep,
				            TAG_OPEN + "TestScenarioID" + TAG_SEPARATOR + element.getElementID() + TAG_CLOSE );
				logMessage( testScenarioShortIDSeverity,
				            currentStep,
				            TAG_OPEN + "TestScenarioShortID" + TAG_SEPARATOR + element.getElementShortID()
				                                             + TAG_CLOSE );
				logMessage( testScenarioNameSeverity,
				            currentStep,
				            TAG_OPEN + "TestScenarioName" + TAG_SEPARATOR + element.getElementName() + TAG_CLOSE );
			}
			else if ( element.isTestPreparation() ) {
				logMessage( Severity.max( Severity.max( testPreparationIDSeverity,
				                                        testPreparationShortIDSeverity ),
				                          testPreparationNameSeverity ),
				            currentStep,
				            "\n\n" );
				logMessage( testPreparationIDSeverity,
				            currentStep,
				            TAG_OPEN + "TestPreparationID" + TAG_SEPARATOR + element.getElementID() + TAG_CLOSE );
				logMessage( testPreparationShortIDSeverity,
				            currentStep,
				            TAG_OPEN + "TestPreparationShortID" + TAG_SEPARATOR + element.getElementShortID()
				                                                + TAG_CLOSE );
				logMessage( testPreparationNameSeverity,
				            currentStep,
				            TAG_OPEN + "TestPreparationName" + TAG_SEPARATOR + element.getElementName() + TAG_CLOSE );
			}
		}
	}

	/** This method is called after a test-element has been executed.
	 *
	 * @param element
	 *          the test-element
	 */
	@Override
	public synchronized void finished( final TestElementAnchor element ) {
		final TestState state = element.getState();
		currentElement = null;
		currentStep = Method.NONE_OR_OTHER;
		// The buffer is flushed before the result line, so the result line meets an empty buffer
		// and prints at once if it passes.
		flushBuffer();
		if ( !element.isSynthetic() ) {
			if ( element.isTestCase() ) {
				logMessage( testCaseResultSeverity,
				            currentStep,
				            "\n" + TAG_OPEN + "TestCaseResult" + TAG_SEPARATOR + state + TAG_CLOSE );
			}
			else if ( element.isTestScenario() ) {
				logMessage( testScenarioResultSeverity,
				            currentStep,
				            "\n" + TAG_OPEN + "TestScenarioResult" + TAG_SEPARATOR + state + TAG_CLOSE );
			}
			else if ( element.isTestPreparation() ) {
				logMessage( testPreparationResultSeverity,
				            currentStep,
				            "\n" + TAG_OPEN + "TestPreparationResult" + TAG_SEPARATOR + state + TAG_CLOSE );
			}
		}
		flush();
		// The threshold is popped only after the buffer flush, so the element's own messages are
		// judged by its own threshold.
		currentThreshold = thresholdStack.pop();
		setCurrentIndentation( indentationPerCall );
	}

	/** This method is called when a test-element was skipped.
	 *
	 * @param element
	 *          the test-element
	 */
	@Override
	public synchronized void skipped( final TestElementAnchor element ) {
		// Unlike finished, this does not pop the threshold stack.
		currentElement = null;
		currentStep = Method.NONE_OR_OTHER;
		flushBuffer();
		setCurrentIndentation( indentationPerCall );
	}

	/** This method is called after acceptance criteria have been processed.
	 *
	 * @param element
	 *          the test-element for which acceptance has been evaluated
	 * @param criteria
	 *          a {@link Annotation} object representing the criteria
	 * @param accepted
	 *          whether (true) or not (false) the test-element has been accepted
	 */
	@Override
	public synchronized void accepted( final TestElementAnchor element, final Annotation criteria, final boolean accepted ) {
		logMessage( acceptanceSeverity,
		            currentStep,
		            TAG_OPEN + ( accepted ? "Accepted" : "Rejected" ) + TAG_SEPARATOR + LogUtil.toString( criteria )
		                                     + TAG_CLOSE );
	}

	/** This method is called when a test method step starts.
	 *
	 * @param element
	 *          the test-element executing the {@code method}
	 * @param method
	 *          a {@link Method} code
	 */
	@Override
	public synchronized void startingMethod( final TestElementAnchor element, final Method method ) {
		if ( !element.isSynthetic() ) {
			final StringBuilder message = new StringBuilder();
			message.append( '\n' ).append( TAG_OPEN ).append( "TestStep" ).append( TAG_SEPARATOR )
			       .append( Character.toUpperCase( method.toString().charAt( 0 ) ) )
			       .append( method.toString().substring( 1 ) );
			// Containers add the simple class name of their instance.
			if ( element.isTestContainer() ) {
				message.append( " (" ).append( ClassUtil.getSimpleClassName( element.getInstance().getClass() ) )
				       .append( ')' );
			}
			message.append( TAG_CLOSE );
			logMessage( testStepSeverity, currentStep, message.toString() );
		}
		// currentStep is set only after the step header is logged. The header therefore carries
		// the enclosing step and is not pruned by finishedMethod of its own step.
		currentStep = method;
		setCurrentIndentation( indentationPerCall );
	}

	/** This method is called after a test method step has been executed.
	 *
	 * @param element
	 *          the test-element executing the {@code method}
	 * @param method
	 *          a {@link Method} code
	 */
	@Override
	public synchronized void finishedMethod( final TestElementAnchor element, final Method method ) {
		currentStep = Method.NONE_OR_OTHER;
		setCurrentIndentation( indentationPerCall );
		if ( severityScope == Scope.TEST_STEP ) {
			final ListIterator<BufferedMessage> iterator = messageBuffer.listIterator( messageBuffer.size() );
			final int currentSeverity = currentThreshold.ordinal();
			while ( iterator.hasPrevious() ) {
				final BufferedMessage msg = iterator.previous();
				// In test-step scope, messages of the finished step that did not pass the
				// threshold are discarded, so a later failure in the element cannot bring them
				// back. Messages logged outside any step are kept.
				if ( msg.step != Method.NONE_OR_OTHER && msg.severity.ordinal() < currentSeverity ) {
					iterator.remove();
				}
			}
		}
	}

	/** This method is called when the state of a test-element has changed.
	 *
	 * @param element
	 *          the test-element
	 * @param method
	 *          a {@link Method} code
	 */
	@Override
	public synchronized void stateChanged( final TestElementAnchor element, final Method method ) {
		final TestState newState = element.getState();
		Severity severity = Severity.ALWAYS;
		// Child-caused states stay at ALWAYS, so a child's failure or warning does not lower the
		// parent's threshold.
		if ( newState.hasFailed() && newState != TestState.FAILED_CHILD_FAILED ) {
			severity = Severity.FAILED;
		}
		else if ( newState.hasWarned() && newState != TestState.PASSED_CHILD_WARNING ) {
			severity = Severity.WARNED;
		}
		else if ( newState.isExecuting() || newState.hasExecuted() ) {
			severity = Severity.EXECUTED;
		}
		else if ( newState == TestState.NOT_EXECUTED_NOT_ACCEPTED ) {
			// A rejected element is reported with EXECUTED_NOT_ACCEPTED, one step above EXECUTED.
			// That is why configure widens EXECUTED to this value for ID, name and acceptance
			// lines.
			severity = Severity.EXECUTED_NOT_ACCEPTED;
		}
		// Within one test element the threshold only ever decreases. Lowering it releases buffered
		// messages from the head of the buffer and stops at the first one that still does not
		// pass, which keeps their order. The rest wait for flushBuffer.
		if ( severity.ordinal() < currentThreshold.ordinal() ) {
			currentThreshold = severity;
			final int currentSeverity = severity.ordinal();
			while ( messageBuffer != null && messageBuffer.size() > 0
			    && messageBuffer.get( 0 ).severity.ordinal() >= currentSeverity ) {
				printOut( messageBuffer.remove( 0 ).message );
			}
		}
		if ( ( newState.isExecuting() || newState.isSkipped() ) && !element.isSynthetic() && element.isExecuting() ) {
			final TestDescription description = new TestDescription( element.getInstance() );
			// The parameter block is forced out with ALWAYS only while the description's own
			// severity does not pass the current threshold. A parameterized element is thus still
			// identified when its description is held back.
			if ( element.isParameterized() && testDescriptionSeverity.compareTo( currentThreshold ) < 0 ) {
				final String idWithParams = "\n" + TAG_OPEN + "TestParameter" + TAG_CLOSE + "\n"
				                            + description.getDescription( DescriptionType.ID ) + '\n';
				logMessage( Severity.ALWAYS, currentStep, idWithParams );
			}
			if ( description.hasDescription() || description.hasReferences() || description.hasCoveredRequirements()
			    || description.hasAuthors() ) {
				try {
					final String em = "Ill-formed coverage tag ('";
					final String[] covs = description.getCoveredRequirements();
					for ( final String cov : covs ) {
						// A coverage tag must contain ':' and use only these characters. Only the
						// first offending tag is warned about.
						if ( !cov.matches( "[0-9A-Za-z_./:\\-]+" ) || !cov.contains( ":" ) ) {
							logMessage( Severity.ALWAYS,
							            currentStep,
							            concatEventAndMessage( LogEvent.WARNING,
							                                   em + cov + "'): " + element.getElementName() )
							                                  + ". Please fix it in test source file: it should match the GUID form: DOCUMENT-ID:ENTRY-ID." );
							break;
						}
					}
					logMessage( testDescriptionSeverity,
					            currentStep,
					            "\n" + TAG_OPEN + "TestSpecification" + TAG_CLOSE + "\n"
					                             + descriptionFormatter.format( description ) + '\n' );
				}
				catch ( final FormattingException fx ) {
					logMessage( testDescriptionSeverity,
					            currentStep,
					            TAG_OPEN + "!?! TestSpecification corrupt !?!" + TAG_CLOSE + "\n" + fx.toString() );
				}
			}
		}
		// Child-caused failures get no template. A failure of an element whose previous state
		// change was FAILED_INTERNAL does not repeat it. An empty template turns this off.
		if ( newState.hasFailed() && newState != TestState.FAILED_CHILD_FAILED
		    && changeRequestTemplate.length() > 0 && !( previousStateChangeElement == element
		                                               && previousStateChangeState == TestState.FAILED_INTERNAL ) ) {
			logMessage( Severity.ALWAYS, currentStep, changeRequestTemplate );
		}
		// These are recorded after the check above, so the check always sees the previous change.
		previousStateChangeElement = element;
		previousStateChangeState = newState;
	}

	/*#######################################################################
	 * CLASS FUNCTIONS
	 *#####################################################################*/

	/**
	 * Creates an indented message for a string.
	 *
	 * @param message
	 *          the message to indent
	 * @return the indented message
	 */
	private String createIndentedMessage( final String... message ) {
		// Continuation lines of every chunk are re-indented to the current depth. StringTokenizer
		// drops empty lines.
		final String currentIndentation = getCurrentIndentation();
		final StringBuilder result = new StringBuilder( currentIndentation );
		for ( final String chunk : message ) {
			if ( chunk.indexOf( '\n' ) >= 0 ) {
				final StringTokenizer lines = new StringTokenizer( chunk, "\n" );
				result.append( lines.nextToken() );
				while ( lines.hasMoreTokens() ) {
					result.append( '\n' ).append( currentIndentation ).append( lines.nextToken() );
				}
			}
			else {
				result.append( chunk );
			}
		}

		return result.toString();
	}

	/**
	 * Creates an indented data unit message.
	 *
	 * @param prefix
	 *          the prefix to prepend
	 * @param data
	 *          the data unit to indent
	 * @return the indented message
	 */
	private String prefixDataUnit( final String prefix, final DataUnit data ) {
		final StringBuilder result = new StringBuilder( prefix );
		final String logData = data.toLogString();
		if ( logData.indexOf( '\n' ) >= 0 ) {
			final StringTokenizer lines = new StringTokenizer( logData, "\n" );
			// Continuation lines of a multi-line data unit are padded to the width of the arrow
			// prefix; for example, ">==> " gives five spaces.
			final String prependix = prefix.replaceAll( ".", " " );
			result.append( lines.nextToken() );
			while ( lines.hasMoreTokens() ) {
				result.append( '\n' ).append( prependix ).append( lines.nextToken() );
			}
		}
		else {
			result.append( logData );
		}

		return result.toString();
	}

	/**
	 * Creates the log file header.
	 *
	 * @param testRunID
	 *          the test run ID
	 * @param testSetStatistics
	 *          information about the loaded test entities
	 * @return the actual header
	 */
	private String getHeader( final String testRunID, final Collection<TestSetInfo> testSetStatistics ) {
		final StringBuilder header = new StringBuilder( headLine( "TRex Log File" ) );
		final ArrayList<String[]> pairs = new ArrayList<String[]>();
		final String patchLevel = System.getProperty( "sun.os.patch.level" );
		final ConfigSection additional
		      = configuration.getSection( section.getValue( "AdditionalHeaderEntries",
		                                                    DEFAULT_ADDITIONAL_HEADER_ENTRIES ) );
		final ConfigSection testTarget = configuration.getSection( "TestTarget" );
		int max = 0;
		String vmInfo = System.getProperty( "java.vm.info" );
		vmInfo = vmInfo != null && vmInfo.trim().length() > 0
		                                                     ? " [" + vmInfo.trim() + ']'
		                                                     : "";
		pairs.add( new String[] {
		                         "Operating System", System.getProperty( "os.name" ) + " "
		                                             + System.getProperty( "os.version" ) + " ("
		                                             + System.getProperty( "os.arch" )
		                                             + ( patchLevel != null ? ", " + patchLevel : "" ) + ")"
		} );
		pairs.add( new String[] {
		                         "Java Version", System.getProperty( "java.version" ) + " ("
		                                         + System.getProperty( "java.vendor" ) + "); "
		                                         + System.getProperty( "java.vm.name" ) + " "
		                                         + System.getProperty( "java.vm.version" ) + " ("
		                                         + System.getProperty( "java.vm.vendor" ) + ")" + vmInfo
		} );
		pairs.add( new String[] {
		                         "TRex Version", TRex.class.getSimpleName() + ' '
		                                         + TRex.class.getPackage().getImplementationVersion()
		} );
		pairs.add( new String[] {
		                         "", ""
		} );
		pairs.add( new String[] {
		                         "Test Started", dateTimeFormat.format( startDate )
		} );
		pairs.add( new String[] {
		                         "Test Run ID", testRunID
		} );
		pairs.add( new String[] {
		                         "Test Configuration", configFilePath
		} );
		String title = "Test Preparation";
		int preparations = 0;
		String elements;
		for ( final TestSetInfo info : testSetStatistics ) {
			// Preparation-only test sets are listed first, under a single "Test Preparation"
			// title.
			if ( info.numberOfTestPreparations > 0 && info.numberOfTestScenarios == 0
			    && info.numberOfTestCases == 0 ) {
				pairs.add( new String[] {
				                         title, info.nameAndVersion
				} );
				title = " ";
				elements = String.format( "    %1$d test preparations", info.numberOfTestPreparations );
				preparations++;
				pairs.add( new String[] {
				                         title, elements
				} );
				for ( final String version : info.classPathElementVersions ) {
					pairs.add( new String[] {
					                         title, "    " + version
					} );
				}
			}
		}
		// This counts only the sets that are not preparation-only, since those were listed above.
		title = testSetStatistics.size() - preparations == 1 ? "Test Set" : "Test Sets";
		for ( final TestSetInfo info : testSetStatistics ) {
			if ( info.numberOfTestPreparations > 0 && info.numberOfTestScenarios == 0 && info.numberOfTestCases == 0 ) {
				// written above...
			}
			else {
				pairs.add( new String[] {
				                         title, info.nameAndVersion
				} );
				title = " ";
				if ( info.numberOfTestPreparations == 0 ) {
					elements = String.format( "    %1$d test scenarios, %2$d test cases",
					                          info.numberOfTestScenarios,
					                          info.numberOfTestCases );
				}
				else if ( info.numberOfTestScenarios == 0 && info.numberOfTestCases == 0 ) {
					elements = String.format( "    %1$d test preparations", info.numberOfTestPreparations );
				}
				else {
					elements = String.format( "    %1$d test preparations, %2$d test scenarios, %3$d test cases",
					                          info.numberOfTestPreparations,
					                          info.numberOfTestScenarios,
					                          info.numberOfTestCases );
				}
				pairs.add( new String[] {
				                         title, elements
				} );
				for ( final String version : info.classPathElementVersions ) {
					pairs.add( new String[] {
					                         title, "    " + version
					} );
				}
			}
		}
		if ( !additional.isEmpty() ) {
			pairs.add( new String[] {
			                         "", ""
			} );
			for ( final String entry : additional ) {
				// The limit of 3 lets the command itself contain '|'.
				final String[] items = entry.split( "\\|", 3 );
				if ( items.length < 3 ) {
					LogUtil.logWarning( "the additional header entry \"" + entry
					                    + "\" is not of the form \"<display-name>|<default-value>|<command-to-execute>\"" );
				}
				else {
					title = items[0];
					// Each non-blank output line becomes its own row, and only the first carries
					// the title. Blank lines, including any left between '\r' and '\n', are
					// skipped.
					final String[] output = Executor.execute( items[2], items[1] ).split( "\\r|\\n|\\r\\n|\\n\\r" );
					for ( final String line : output ) {
						if ( line.trim().length() > 0 ) {
							pairs.add( new String[] {
							                         title, line
							} );
							title = " ";
						}
					}
				}
			}
		}
		if ( !testTarget.isEmpty() ) {
			pairs.add( new String[] {
			                         "", ""
			} );
			for ( final String entry : testTarget ) {
				// Only key/value entries with a non-empty value are shown.
				if ( ConfigSection.isKeyValuePair( entry )
				    && ConfigSection.parseValue( entry ).length() > 0 ) {
					pairs.add( new String[] {
					                         ConfigSection.parseKey( entry ), ConfigSection.parseValue( entry )
					} );
				}
			}
		}
		for ( final String[] pair : pairs ) {
			max = Math.max( max, pair[0].length() );
		}
		// The leading '#' shields the padding from trim(), so trim only removes trailing blanks,
		// such as those of an empty value; substring(1) then drops the '#'. A pair with an empty
		// key uses the format without a colon, and it becomes an empty line when its value is
		// empty as well.
		final String format = "#  %1$-" + max + "s : %2$s";
		final String _format = "#  %1$" + max + "s   %2$s";
		for ( final String[] pair : pairs ) {
			header.append( String.format( pair[0].length() == 0 ? _format : format, pair[0], pair[1] )
			                     .trim().substring( 1 ) )
			      .append( '\n' );
		}

		return header.toString();
	}

	/**
	 * Creates the log file footer.
	 *
	 * @return the actual footer
	 */
	private String getFooter() {
		endDate = new Date();
		final StringBuilder footer = new StringBuilder( headLine( "Test End" ) );
		final ArrayList<String[]> pairs = new ArrayList<String[]>();
		int max = 0;
		final StringBuilder result = new StringBuilder();
		int errors = 0;
		countTestStates();
		// Child-caused failures are not counted, so one failure is not counted again for every
		// enclosing element. A final FAILED_INTERNAL adds one more error.
		for ( int i = 0; i < TEST_STATE_CONSTANTS.length; i++ ) {
			if ( TEST_STATE_CONSTANTS[i].hasFailed() && TEST_STATE_CONSTANTS[i] != TestState.FAILED_CHILD_FAILED ) {
				errors += testCaseStateCounters[i] + testScenarioStateCounters[i] + testPreparationStateCounters[i];
			}
		}
		if ( finalState == TestState.FAILED_INTERNAL ) {
			errors++;
		}
		result.append( errors ).append( " Error(s)  -  " );
		if ( finalState.isExecuting() ) {
			result.append( "(???) STILL EXECUTING" );
		}
		else if ( finalState.isNotExecuted() ) {
			result.append( "(???) NOT EXECUTED" );
		}
		else if ( finalState.hasFailed() || errors > 0 ) {
			// If there are errors but the final state is not a failure, the run is reported as
			// FAILED and the shown state becomes FAILED_CHILD_FAILED.
			if ( !finalState.hasFailed() ) {
				finalState = TestState.FAILED_CHILD_FAILED;
			}
			result.append( "FAILED" );
		}
		else if ( finalState.hasWarned() ) {
			result.append( "PASSED with WARNING(s)" );
		}
		else if ( finalState.hasPassed() ) {
			result.append( "PASSED" );
		}
		else {
			result.append( "(???) UNKNOWN" );
		}
		result.append( "  (" ).append( finalState ).append( ')' );
		// Finish time and duration both use the endDate taken above. In the duration, the day field
		// is replaced by durationDaysAdjustment; with the default format, 90 s elapsed gives "0 days
		// 0 hours 1 minutes 30 seconds 0 milliseconds".
		pairs.add( new String[] {
		                         "Test Finished", dateTimeFormat.format( endDate )
		} );
		// offset of 364 days, so the day-in-year field shows 365 for a duration of less than one day
		final long elapsed = endDate.getTime() - startDate.getTime();
		final FieldPosition days = new FieldPosition( DateFormat.DAY_OF_YEAR_FIELD );
		final StringBuffer duration = durationFormat.format( new Date( 31449600000L + elapsed ), new StringBuffer(), days );
		if ( elapsed < 86400000L ) {
			duration.replace( days.getBeginIndex(), days.getEndIndex(), durationDaysAdjustment );
		}
		pairs.add( new String[] {
		                         "Test Duration", duration.toString()
		} );
		pairs.add( new String[] {
		                         "", ""
		} );
		pairs.add( new String[] {
		                         "Test Result", result.toString()
		} );
		for ( final String[] pair : pairs ) {
			max = Math.max( max, pair[0].length() );
		}
		final String format = "#  %1$-" + max + "s : %2$s";
		final String _format = "#  %1$" + max + "s   %2$s";
		for ( final String[] pair : pairs ) {
			footer.append( String.format( pair[0].length() == 0 ? _format : format, pair[0], pair[1] )
			                     .trim().substring( 1 ) )
			      .append( '\n' );
		}

		return footer.toString();
	}

	/**
	 * inserts {@code title} into {@link #VERTICAL_SEPARATOR}.
	 *
	 * @param title
	 *          the title to insert
	 * @return the embedded {@code title}
	 */
	private String headLine( final String title ) {
		// The title is placed after the first 10 '=' and the line is refilled to the separator's
		// width. Titles longer than the width minus 20 are cut to the width minus 22, plus two
		// blanks, so at least 10 '=' remain on the right. For example, "Test End" becomes "  Test
		// End  " between the two '=' runs.
		final String trimmed = VERTICAL_SEPARATOR.trim();
		final int offset = VERTICAL_SEPARATOR.indexOf( trimmed );
		final StringBuilder result = new StringBuilder( VERTICAL_SEPARATOR.substring( 0, offset ) );
		String _title = "  " + title.trim() + "  ";
		_title = _title.length() > trimmed.length() - 20 ? _title.substring( 0, trimmed.length() - 22 ) + "  " : _title;
		result.append( trimmed.substring( 0, 10 ) ).append( _title )
		      .append( trimmed.substring( 10 + _title.length() ) )
		      .append( VERTICAL_SEPARATOR.substring( offset + trimmed.length() ) );

		return result.toString();
	}

	/**
	 * Writes the result overview.
	 */
	private void publishResultOverview() {
		int testCaseOk = 0;
		int testCaseWarning = 0;
		int testCaseFailed = 0;
		int testCaseNotExecuted = 0;
		int scenarioOk = 0;
		int scenarioWarning = 0;
		int scenarioFailed = 0;
		int scenarioNotExecuted = 0;
		int preparationOk = 0;
		int preparationWarning = 0;
		int preparationFailed = 0;
		int preparationNotExecuted = 0;
		countTestStates();
		for ( int i = 0; i < TEST_STATE_CONSTANTS.length; i++ ) {
			// Categories are tested in this order, so a passed state with a warning counts as a
			// warning, not as OK. States in none of the four categories count only in the total.
			if ( TEST_STATE_CONSTANTS[i].hasPassed() && !TEST_STATE_CONSTANTS[i].hasWarned() ) {
				testCaseOk += testCaseStateCounters[i];
				scenarioOk += testScenarioStateCounters[i];
				preparationOk += testPreparationStateCounters[i];
			}
			else if ( TEST_STATE_CONSTANTS[i].hasWarned() ) {
				testCaseWarning += testCaseStateCounters[i];
				scenarioWarning += testScenarioStateCounters[i];
				preparationWarning += testPreparationStateCounters[i];
			}
			else if ( TEST_STATE_CONSTANTS[i].hasFailed() ) {
				testCaseFailed += testCaseStateCounters[i];
				scenarioFailed += testScenarioStateCounters[i];
				preparationFailed += testPreparationStateCounters[i];
			}
			else if ( TEST_STATE_CONSTANTS[i].isNotExecuted() ) {
				testCaseNotExecuted += testCaseStateCounters[i];
				scenarioNotExecuted += testScenarioStateCounters[i];
				preparationNotExecuted += testPreparationStateCounters[i];
			}
		}
		// The preparations row and the wider labels are used only when at least one preparation
		// was counted. Both label sets are padded so the numbers of all rows start in one column.
		final boolean hasPreparation = ( preparationOk + preparationWarning + preparationFailed
		                                 + preparationNotExecuted ) > 0;
		final StringBuilder overview = new StringBuilder( headLine( "Test Result Overview" ) );
		// Each number is padded to the widest value of its column across all rows; for example, 7
		// test cases next to 120 scenarios gives "  7".
		overview.append( hasPreparation ? "  Test Cases:         " : "  Test Cases:      " )
		        .append( format( testCaseStateCounters[TEST_STATE_CONSTANTS.length],
		                         Math.max( Math.max( testCaseStateCounters[TEST_STATE_CONSTANTS.length],
		                                             testScenarioStateCounters[TEST_STATE_CONSTANTS.length] ),
		                                   testPreparationStateCounters[TEST_STATE_CONSTANTS.length] ) ) )
		        .append( " total (" ).append( format( testCaseOk, Math.max( Math.max( testCaseOk,
		                                                                              scenarioOk ),
		                                                                        preparationOk ) ) )
		        .append( " OK,  " )
		        .append( format( testCaseWarning, Math.max( Math.max( testCaseWarning, scenarioWarning ),
		                                                   preparationWarning ) ) )
		        .append( " OK/Warning,  " )
		        .append( format( testCaseFailed, Math.max( Math.max( testCaseFailed, scenarioFailed ),
		                                                  preparationFailed ) ) )
		        .append( " Failed,  " )
		        .append( format( testCaseNotExecuted, Math.max( Math.max( testCaseNotExecuted,
		                                                                 scenarioNotExecuted ),
		                                                       preparationNotExecuted ) ) )
		        .append( " Not Executed)\n" )
		        .append( hasPreparation ? "  Test Scenarios:     " : "  Test Scenarios:  " )
		        .append( format( testScenarioStateCounters[TEST_STATE_CONSTANTS.length],
		                         Math.max( Math.max( testCaseStateCounters[TEST_STATE_CONSTANTS.length],
		                                             testScenarioStateCounters[TEST_STATE_CONSTANTS.length] ),
		                                   testPreparationStateCounters[TEST_STATE_CONSTANTS.length] ) ) )
		        .append( " total (" ).append( format( scenarioOk, Math.max( Math.max( testCaseOk,
		                                                                              scenarioOk ),
		                                                                        preparationOk ) ) )
		        .append( " OK,  " )
		        .append( format( scenarioWarning, Math.max( Math.max( testCaseWarning, scenarioWarning ),
		                                                   preparationWarning ) ) )
		        .append( " OK/Warning,  " )
		        .append( format( scenarioFailed, Math.max( Math.max( testCaseFailed, scenarioFailed ),
		                                                  preparationFailed ) ) )
		        .append( " Failed,  " )
		        .append( format( scenarioNotExecuted, Math.max( Math.max( testCaseNotExecuted,
		                                                                 scenarioNotExecuted ),
		                                                       preparationNotExecuted ) ) )
		        .append( " Not Executed)\n" );
		if ( hasPreparation ) {
			overview.append( "  Test Preparations:  " )
			        .append( format( testPreparationStateCounters[TEST_STATE_CONSTANTS.length],
			                         Math.max( Math.max( testCaseStateCounters[TEST_STATE_CONSTANTS.length],
			                                             testScenarioStateCounters[TEST_STATE_CONSTANTS.length] ),
			                                   testPreparationStateCounters[TEST_STATE_CONSTANTS.length] ) ) )
			        .append( " total (" )
			        .append( format( preparationOk, Math.max( Math.max( testCaseOk, scenarioOk ),
			                                                         preparationOk ) ) )
			        .append( " OK,  " )
			        .append( format( preparationWarning, Math.max( Math.max( testCaseWarning,
			                                                                       scenarioWarning ),
			                                                              preparationWarning ) ) )
			        .append( " OK/Warning,  " )
			        .append( format( preparationFailed, Math.max( Math.max( testCaseFailed,
			                                                                      scenarioFailed ),
			                                                             preparationFailed ) ) )
			        .append( " Failed,  " )
			        .append( format( preparationNotExecuted, Math.max( Math.max( testCaseNotExecuted,
			                                                                          scenarioNotExecuted ),
			                                                                 preparationNotExecuted ) ) )
			        .append( " Not Executed)\n" );
		}

		printOut( overview.toString() );
	}

	/**
	 * Publishes the result summary.
	 */
	private void publishResultSummary() {
		// The last slot is left zero; the per-state rows use the states only.
		final long[] totalCount = new long[TEST_STATE_CONSTANTS.length + 1];
		int totalPreparations = 0;
		countTestStates();
		for ( int i = 0; i < TEST_STATE_CONSTANTS.length; i++ ) {
			totalCount[i] = testCaseStateCounters[i] + testScenarioStateCounters[i]
			           + testPreparationStateCounters[i];
			totalPreparations += testPreparationStateCounters[i];
		}

		final class MaxLen
		{
			int max( final Enum<?>[] values, final long[] counts ) {
				int result = 0;
				for ( int i = 0; i < values.length; i++ ) {
					if ( counts[i] > 0 ) {
						result = Math.max( result, values[i].name().length() );
					}
				}

				return result;
			}

			long max( final long[] values ) {
				long result = 0;
				for ( final long value : values ) {
					result = Math.max( result, value );
				}

				return result;
			}
		}
		final MaxLen maxlen = new MaxLen();
		final String testCaseTitle = "Test Cases";
		final String scenarioTitle = "Test Scenarios";
		final String preparationTitle = "Test Preparations";
		final String totalItemTitle = "    Total";
		// These maxima include the total slot, so the column width also fits the total.
		final long maxTestCaseCount = maxlen.max( testCaseStateCounters );
		final long maxScenarioCount = maxlen.max( testScenarioStateCounters );
		final long maxPreparationCount = maxlen.max( testPreparationStateCounters );
		// The state column is at least as wide as "    Total", and only states with a non-zero
		// total are measured.
		final int maxStateLen = Math.max( maxlen.max( TEST_STATE_CONSTANTS, totalCount ),
		                                  totalItemTitle.length() );
		final int maxTestCaseLen = Math.max( testCaseTitle.length(),
		                                     Long.toString( maxTestCaseCount ).length() );
		// Numbers are right-aligned to roughly the middle of their title. "Test Cases" (10) with a
		// widest count of 123 (3 digits) gives (10 + 3 + 1) / 2 = 7, so the number ends under the
		// seventh character.
		final int avgTestCaseLen = ( testCaseTitle.length() + Long.toString( maxTestCaseCount ).length() + 1 ) / 2;
		final int maxScenarioLen = Math.max( scenarioTitle.length(),
		                                     Long.toString( maxScenarioCount ).length() );
		final int maxPreparationLen = Math.max( preparationTitle.length(),
		                                        Long.toString( maxPreparationCount ).length() );
		// maxTestCaseLen - avgTestCaseLen is the part of the test-case column left after its
		// number, and it is carried into the next field's width. Continuing the example, 10 - 7 =
		// 3; "Test Scenarios" (14) with a count of 5 (1 digit) gives 3 + 8 = 11.
		final int avgScenarioLen = maxTestCaseLen - avgTestCaseLen
		                           + ( scenarioTitle.length() + Long.toString( maxScenarioCount ).length() + 1 ) / 2;
		final int avgPreparationLen = ( maxTestCaseLen - avgTestCaseLen )
		                              + ( maxScenarioLen - avgScenarioLen )
		                              + ( preparationTitle.length() + Long.toString( maxPreparationCount ).length() + 1 )
		                                / 2;
		final String stateFormat = "%1$-" + maxStateLen + "s";
		final String avgTestCaseFormat = "%1$" + avgTestCaseLen + "s";
		final String avgScenarioFormat = "%1$" + avgScenarioLen + "s";
		final String avgPreparationFormat = "%1$" + avgPreparationLen + "s";
		final StringBuilder summary = new StringBuilder( headLine( "Test Result Summary" ) );
		summary.append( "  " ).append( String.format( stateFormat, "" ) ).append( "  " )
		       .append( String.format( "%1$" + maxTestCaseLen + "s", testCaseTitle ) ).append( "  " )
		       .append( String.format( "%1$" + maxScenarioLen + "s", scenarioTitle ) );
		if ( totalPreparations > 0 ) {
			summary.append( "  " ).append( String.format( "%1$" + maxPreparationLen + "s", preparationTitle ) );
		}
		summary.append( '\n' );
		for ( int i = 0; i < TEST_STATE_CONSTANTS.length; i++ ) {
			if ( totalCount[i] > 0 ) {
				summary.append( "  " ).append( String.format( stateFormat, TEST_STATE_CONSTANTS[i].name() ) )
				       .append( "  " ).append( String.format( avgTestCaseFormat,
				                                               format( testCaseStateCounters[i],
				                                                       maxTestCaseCount ) ) )
				       .append( "  " ).append( String.format( avgScenarioFormat,
				                                               format( testScenarioStateCounters[i],
				                                                       maxScenarioCount ) ) );
				if ( totalPreparations > 0 ) {
					summary.append( "  " ).append( String.format( avgPreparationFormat,
					                                             format( testPreparationStateCounters[i],
					                                                     maxPreparationCount ) ) );
				}
				summary.append( '\n' );
			}
		}
		// The rule is cut from the separator to the table's width and drawn with '-'.
		summary.append( "  " ).append( VERTICAL_SEPARATOR
		                                    .trim()
		                                    .substring( 0,
		                                                maxStateLen + 2
		                                                           + maxTestCaseLen + 2
		                                                           + maxScenarioLen
		                                                           + ( totalPreparations > 0 ? ( 2 + maxPreparationLen )
		                                                                                    : 0 ) )
		                                    .replace( '=', '-' ) )
		       .append( '\n' );
		summary.append( "  " ).append( String.format( stateFormat, totalItemTitle ) ).append( "  " )
		       .append( String.format( avgTestCaseFormat, format( testCaseStateCounters[TEST_STATE_CONSTANTS.length],
		                                                          maxTestCaseCount ) ) ).append( "  " )
		       .append( String.format( avgScenarioFormat,
		                               format( testScenarioStateCounters[TEST_STATE_CONSTANTS.length],
		                                       maxScenarioCount ) ) );
		if ( totalPreparations > 0 ) {
			summary.append( "  " )
			       .append( String.format( avgPreparationFormat,
			                               format( testPreparationStateCounters[TEST_STATE_CONSTANTS.length],
			                                       maxPreparationCount ) ) );
		}
		summary.append( '\n' );

		printOut( summary.toString() );
	}

	/** Renders the result details by test state. */
	private void publishResultDetailsByTestState() {
		boolean printDetails = false;
		countTestStates();
		for ( int i = 0; i < TEST_STATE_CONSTANTS.length; i++ ) {
			// The details headline is printed only if some selected state has elements.
			printDetails = printDetails
			               || ( resultDetailsByState[i] && byStateElements.get( TEST_STATE_CONSTANTS[i] ) != null
			                   && byStateElements.get( TEST_STATE_CONSTANTS[i] ).size() > 0 );
		}
		if ( printDetails ) {
			final StringBuilder resultByState = new StringBuilder( headLine( "Result Details (by Test State)" ) );
			for ( int i = 0; i < TEST_STATE_CONSTANTS.length; i++ ) {
				if ( resultDetailsByState[i] ) {
					final ArrayList<String> elements = byStateElements.get( TEST_STATE_CONSTANTS[i] );
					if ( elements.size() > 0 ) {
						resultByState.append( "  " ).append( TEST_STATE_CONSTANTS[i].name() ).append( ":\n" );
						for ( final String element : elements ) {
							resultByState.append( "    " ).append( element ).append( '\n' );
						}
						resultByState.append( '\n' );
					}
				}
			}
			// This removes the trailing blank line after the last group.
			printOut( resultByState.deleteCharAt( resultByState.length() - 1 ).toString() );
		}
	}

	/**
	 * Counts the test states.
	 */
	private void countTestStates() {
		// Counting runs once and is shared by exit, close and the summaries. init resets the
		// counters to null, so a new run is counted afresh.
		if ( byStateElements == null ) {
			// Each array has one slot per test state plus a final slot for the total.
			testCaseStateCounters = new long[TEST_STATE_CONSTANTS.length + 1];
			testScenarioStateCounters = new long[TEST_STATE_CONSTANTS.length + 1];
			testPreparationStateCounters = new long[TEST_STATE_CONSTANTS.length + 1];
			byStateElements = new HashMap<TestState, ArrayList<String> >();
			for ( final TestState state : TEST_STATE_CONSTANTS ) {
				byStateElements.put( state, new ArrayList<String>() );
			}
			if ( rootElement != null ) {
				countTestStates( rootElement );
			}
		}
	}

	/**
	 * Counts the test elements in the given {@link TestElementAnchor} tree by
	 * state.
	 *
	 * @param anchor
	 *          the root of the test entity tree
	 */
	private void countTestStates( final TestElementAnchor anchor ) {
		if ( !anchor.isSynthetic() ) {
			final Pair<String, TestState>[] epv = anchor.getExecutedParameterVariants();
			if ( anchor.isTestCase() ) {
				// A parameterized element counts once per executed variant and is listed as its
				// plain ID followed by the variant text. Otherwise it counts once under its state
				// and is listed with its full ID.
				if ( epv.length > 0 ) {
					for ( final Pair<String, TestState> variant : epv ) {
						testCaseStateCounters[variant.element2.ordinal()] += 1;
						testCaseStateCounters[TEST_STATE_CONSTANTS.length] += 1;
					}
				}
				else {
					testCaseStateCounters[anchor.getState().ordinal()] += 1;
					testCaseStateCounters[TEST_STATE_CONSTANTS.length] += 1;
				}
			}
			else if ( anchor.isTestScenario() ) {
				if ( epv.length > 0 ) {
					for ( final Pair<String, TestState> variant : epv ) {
						testScenarioStateCounters[variant.element2.ordinal()] += 1;
						testScenarioStateCounters[TEST_STATE_CONSTANTS.length] += 1;
					}
				}
				else {
					testScenarioStateCounters[anchor.getState().ordinal()] += 1;
					testScenarioStateCounters[TEST_STATE_CONSTANTS.length] += 1;
				}
			}
			else if ( anchor.isTestPreparation() ) {
				if ( epv.length > 0 ) {
					for ( final Pair<String, TestState> variant : epv ) {
						testPreparationStateCounters[variant.element2.ordinal()] += 1;
						testPreparationStateCounters[TEST_STATE_CONSTANTS.length] += 1;
					}
				}
				else {
					testPreparationStateCounters[anchor.getState().ordinal()] += 1;
					testPreparationStateCounters[TEST_STATE_CONSTANTS.length] += 1;
				}
			}
			if ( epv.length > 0 ) {
				for ( final Pair<String, TestState> variant : epv ) {
					// Only states selected by ResultDetailsByTestState collect element names.
					if ( resultDetailsByState[variant.element2.ordinal()] ) {
						byStateElements.get( variant.element2 )
						               .add( anchor.getPlainElementID() + variant.element1 );
					}
				}
			}
			else if ( resultDetailsByState[anchor.getState().ordinal()] ) {
				byStateElements.get( anchor.getState() ).add( anchor.getElementID() );
			}
		}
		// Children are visited even below synthetic elements, which are not counted themselves.
		for ( final TestElementAnchor child : anchor ) {
			countTestStates( child );
		}
	}

	/**
	 * Creates an arrow for a source object.
	 *
	 * @param source
	 *          the source object that executed a {@code method}
	 * @param send
	 *          is this a send (otherwise: receive) method call?
	 * @return the corresponding arrow followed by a blank
	 */
	private String getArrow( final Object source, final boolean send ) {
		final StringBuilder result = new StringBuilder();
		result.append( send ? '>' : '<' );
		if ( !simpleClassNames ) {
			if ( source instanceof Session || source instanceof Listener ) {
				final int id = getInterfaceID( source );
				// Shafts are handed out per physical interface in order of first use, and they
				// repeat after 20 interfaces. The map is static, so all handler instances share
				// it.
				String shaft = arrowShafts.get( id );
				if ( shaft == null ) {
					arrowShafts.put( id,
					                shaft = INTERFACE_TRANSMISSION[arrowShafts.size()
					                                                     % INTERFACE_TRANSMISSION.length] );
				}
				// one shaft per nested session/listener call on the stack
				for ( final StackTraceElement ste : ( new Throwable() ).getStackTrace() ) {
					// Frames of classes under the wrapper prefix are skipped, so a wrapper does
					// not add a shaft of its own.
					if ( ste.getClassName().endsWith( "Session" )
					                                              && SESSION_METHODS.contains( ste.getMethodName() )
					                                              && !ste.getClassName().contains( WRAPPER_PREFIX ) ) {
						result.append( shaft );
					}
					else if ( ste.getClassName().endsWith( "Listener" )
					         && LISTENER_METHODS.contains( ste.getMethodName() )
					         && !ste.getClassName().contains( WRAPPER_PREFIX ) ) {
						result.append( shaft );
					}
				}
				// With no matching frame, the result holds only the arrow head, so a single shaft
				// is added. For example, '>' then "==" then '>' gives ">==> ".
				result.append( result.length() < 2 ? shaft : "" );
			}
			else {
				result.append( "--" );
			}
		}
		else {
			// With simple class names, the shaft shows only the kind of source: "==" for a
			// session, "--" for a listener, "++" for anything else.
			if ( source instanceof Session ) {
				result.append( "==" );
			}
			else if ( source instanceof Listener ) {
				result.append( "--" );
			}
			else {
				result.append( "++" );
			}
		}
		result.append( send ? '>' : '<' ).append( ' ' );

		return result.toString();
	}

	/**
	 * Gets the physical ID of a {@code source} object representing a logical
	 * interface.
	 *
	 * @param source
	 *          the interface instance
	 * @return the {@link Session#getPhysicalInterfaceID()} or
	 *         {@link Listener#getPhysicalInterfaceID()}, respectively, or {@code -1}
	 */
	private int getInterfaceID( final Object source ) {
		int result = -1;
		if ( source instanceof Session || source instanceof Listener ) {
			result = source instanceof Session ? ( (Session<?, ?, ?>)source )
			                                          .getPhysicalInterfaceID()
			                                   : ( (Listener)source ).getPhysicalInterfaceID();
		}

		return result;
	}

	/**
	 * Should a response to {@code connectRaw()} or {@code resetRaw()} be logged,
	 * according to the configured frequency?
	 *
	 * @param session
	 *          the session that caused the response
	 * @param response
	 *          the response
	 * @return {@code true} -&gt; log it, {@code false} -&gt; forget about it
	 */
	private boolean queryLogConnectResetResponse( final Session<?, ?, ?> session, final DataUnit response ) {
		final int id = getInterfaceID( session );
		HashMap<Class<? extends DataUnit>, String> map = connectResetResponseStorage.get( id );
		final String newRsp = response.toLogString();
		String oldRsp;
		if ( map == null ) {
			connectResetResponseStorage.put( id, map = new HashMap<Class<? extends DataUnit>, String>() );
		}
		// The latest response is stored whatever the frequency. It is keyed by interface and
		// response class, so responses of different classes are tracked apart.
		oldRsp = map.put( response.getClass(), newRsp );
		boolean result;
		switch ( connectResetResponseFrequency ) {
		case NEVER:
			result = false;
			break;
		case ONCE:
			// ONCE logs the first response per interface and class. IF_DIFFERENT also logs the
			// first one, since there is nothing to compare it with.
			result = oldRsp == null;
			break;
		case IF_DIFFERENT:
			result = !newRsp.equals( oldRsp );
			break;
		case ALWAYS:
			result = true;
			break;
		default:
			throw new IllegalStateException( "unknown frequency: " + connectResetResponseFrequency.name() );
		}
		return result;
	}

	/**
	 * Sets the indentation of the current {@link Thread} (the main thread is stored under {@code null}) and
	 * drops the entries of threads that are no longer alive.
	 *
	 * @param indent
	 *          the indentation to log
	 */
	private void setCurrentIndentation( final String indent ) {
		Thread thread;
		// Entries of threads that have ended are pruned on every update. The main thread's null
		// key is never pruned.
		for ( final Iterator<Thread> threads = currentIndentations.keySet().iterator(); threads.hasNext(); ) {
			if ( ( thread = threads.next() ) != null && !thread.isAlive() ) {
				threads.remove();
			}
		}
		currentIndentations.put( inMainThread() ? null : Thread.currentThread(), indent );
	}

	/**
	 * Gets the indentation of the current {@link Thread}.
	 *
	 * @return the indentation of the current thread, or {@link #indentationPerCall} if none is set
	 */
	private String getCurrentIndentation() {
		final String result = currentIndentations.get( inMainThread() ? null : Thread.currentThread() );

		// A thread with no entry yet starts at one step of indentation.
		return result != null ? result : indentationPerCall;
	}

	/**
	 * Formats {@code value} with leading blanks according to the
	 * {@code max} value (required blanks for that number).
	 *
	 * @param value
	 *          the value to format
	 * @param max
	 *          the maximum value related to this format
	 * @return the formatted value
	 */
	private static String format( final long value, final long max ) {
		final String valstr = Long.toString( value );
		final int maxlen = Long.toString( max ).length();
		final StringBuilder result = new StringBuilder( maxlen );
		// This pads with blanks to the digit count of max; for example, format(7, 120) gives "
		// 7". A value longer than max is not cut.
		for ( int i = valstr.length(); i < maxlen; i++ ) {
			result.append( ' ' );
		}
		result.append( valstr );

		return result.toString();
	}

	/*#######################################################################
	 * HELPER CLASSES
	 *#####################################################################*/

	/**
	 * A log message buffered together with its severity and test method step.
	 */
	static final class BufferedMessage
	{
		final Severity severity;
		final Method   step;
		final String   message;

		/**
		 * Instantiates a {@link BufferedMessage}.
		 *
		 * @param s
		 *          the severity (<b>must not</b> be {@code null})
		 * @param m
		 *          the current test method execution step (<b>must not</b> be {@code null})
		 * @param t
		 *          message to log (<b>must not</b> be {@code null})
		 */
		BufferedMessage( final Severity s, final Method m, final String t ) {
			s.getClass(); // null check
			m.getClass(); // null check
			t.getClass(); // null check
			severity = s;
			step = m;
			message = t;
		}
	}

	/**
	 * Compacts the relevant info and availability of a test set.
	 */
	static final class TestSetInfo
	{
		/** name and version of this test set. */
		String   nameAndVersion;
		/** the {@link Attributes.Name#IMPLEMENTATION_VERSION} of the archives in the classpath. */
		String[] classPathElementVersions;
		int      numberOfTestScenarios;
		int      numberOfTestPreparations;
		int      numberOfTestCases;

		/**
		 * Instantiates a {@link TestSetInfo}.
		 *
		 * @param testSet
		 *          the corresponding test set configuration section
		 */
		@SuppressFBWarnings(value = "DE_MIGHT_IGNORE", justification = "do not bother users with exceptions when closing archive")
		TestSetInfo( final ConfigSection testSet ) {
			String version = null;
			final StringBuilder nameVersion = new StringBuilder( "[" ).append( testSet.getName() )
			                                                                .append( ']' );
			final ArrayList<String> classPathVersions = new ArrayList<String>();
			JarFile archive = null;
			// "[name]" gets ": version" appended only if .version is set.
			if ( ( version = testSet.getValue( ".version", (String)null ) ) != null ) {
				nameVersion.append( TAG_SEPARATOR ).append( version );
			}
			nameAndVersion = nameVersion.toString();
			for ( final String element : testSet.getValue( ".classpath", "" ).split( ";" ) ) {
				try {
					// An element that is not a readable archive is skipped. An empty .classpath
					// yields one empty element, which is skipped the same way and leaves no
					// versions.
					final Manifest manifest = ( archive = new JarFile( element ) ).getManifest();
					final StringBuilder elementVersion = new StringBuilder( element ).append( TAG_SEPARATOR );
					version = null;
					if ( manifest != null ) {
						version = manifest.getMainAttributes().getValue( Attributes.Name.IMPLEMENTATION_VERSION );
					}
					if ( version != null ) {
						elementVersion.append( version );
					}
					else {
						elementVersion.append( Attributes.Name.IMPLEMENTATION_VERSION )
						              .append( " N/A" );
					}
					classPathVersions.add( elementVersion.toString() );
				}
				catch ( final Exception x ){
					// nothing to do here, we'll simply ignore the element
				}
				finally {
					if ( archive != null ) {
						try {
							archive.close();
						}
						catch ( final IOException iox ) {
							// do not bother users with exceptions when closing
							// archive
						}
						// This is reset so that a failed open of the next element does not close
						// this archive a second time.
						archive = null;
					}
				}
			}
			classPathElementVersions = classPathVersions.toArray( new String[classPathVersions.size()] );
			numberOfTestPreparations = 0;
			numberOfTestScenarios = 0;
			numberOfTestCases = 0;
		}
	}
}
