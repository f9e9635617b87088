package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.internal.TerminationError;
import com.melnerio.offcard.trex.core.internal.ThreadError;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.MemoryCompiler;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.core.monitor.TestController;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * TRex test framework.
 * 
 */
public class TRex extends RestrictedCreation
{
	/**
	 * The name of the built-in root test scenario.
	 */
	private static final String ROOT_SCENARIO_NAME = "TRex$RootScenario";


	
	/**
	 * The section name prefix of test set scenarios.<br>
	 * They are created automatically to support test set names (and handle them as if they would be regular test elements in the test tree).
	 */
	private static final String TEST_SET_SCENARIO_NAME_PREFIX = "TRex$TestSet$";



	/**
	 * The name prefix of automatically created container scenarios.
	 */
	static final String TEST_CONTAINER_SCENARIO_NAME_PREFIX = "TRex$Container$";



	/**
	 * The class loader for the automatically created scenario classes.
	 */
	private static final ClassUtil.MemoryClassLoader LOADER;


	/**
	 * Handler for threads that terminate with an uncaught exception; collects them for the current test run.
	 */
	private static final Thread.UncaughtExceptionHandler THREAD_DEATH_HANDLER;


	/**
	 * The currently running testrun.
	 * Only one testrun at a time can be active!
	 * <p>
	 * This is used to log system.out/err to the log file and to handle threads that terminated with an uncaught exception.
	 * </p>
	 */
	private static volatile TRex currentTestRun;

	
	/**
	 * The buffered log events (before the log handlers are registered).
	 */
	private static BufferingHandler buffer;
	
	
	
	/**
	 * The PrintStream that is configured as global system.out. 
	 * Used to check at runtime if someone else has replaced the redirected system.out (by calling {@code System.setOut} by himself).
	 */
	private static PrintStream logOut;
	
	
	
	/**
	 * The {@link LogOutputStream} that is configured as global system.out.
	 */
	private static LogOutputStream outLogStream;



	/**
	 * The root path (command line option -root).
	 */
	private static String rootPath;
	

	
	/**
	 * The PrintStream that is configured as global system.err. 
	 * Used to check at runtime if someone else has replaced the redirected system.err (by calling {@code System.setErr} by himself).
	 */
	private static PrintStream logErr;
	
	
	/**
	 * The {@link LogOutputStream} that is configured as global system.err.
	 */
	private static LogOutputStream errLogStream;



	/**
	 * The output directory.
	 */
	private static String outDir;



	/**
	 * The {@link PrintStream} used for test monitors and log handlers (remembered upon instantiation of the test run which may be earlier than needed).
	 */
	private final PrintStream sysOut = System.out;


	
	/**
	 * The {@link PrintStream} used for test monitors and log handlers (remembered upon instantiation of the test run which may be earlier than needed).
	 */
	private final PrintStream sysErr = System.err;


	
	/**
	 * The state of the test run that can be considered to set up the root test element already.
	 */
	private volatile TestState startupState;


	
	/**
	 * The configuration.
	 */
	private volatile Configuration configuration;



	/**
	 * The log handlers.
	 */
	private List<Handler> logHandlers;
	
	

	/**
	 * The test monitors and test controllers.
	 */
	private List<TestMonitor> monitorsControllers;
	
	
	
	/**
	 * The test context.
	 */
	volatile TestContext context;


	
	/**
	 * The root test element anchor (wrapping the root test element) that is the root of the test element tree and that aggregates all test results.
	 */
	private volatile TestElementAnchor rootAnchor;



	/**
	 * Collects all threads that have terminated in error.
	 */
	private List<ThreadError> threadsTerminatedUncaught = new CopyOnWriteArrayList<ThreadError>();
	
	
	
	/**
	 * The original uncaught exception handler.
	 */
	private Thread.UncaughtExceptionHandler originalUncaughtExceptionHandler;
	
	
	/**
	 * Global flag to avoid the creation of QuickView log handlers when started from a GUI.
	 */
	private static boolean guiMode;
	
	/**
	 * The counter used for the names of automatically created container scenarios.
	 */
	int containerCount;

	
	static
	{
		@SuppressWarnings("all")
		boolean assertsEnabled = false;
		// The assignment inside the assert runs only when assertions are enabled. Without -ea the
		// flag stays false and class initialization fails, so no test run can be created.
		assert assertsEnabled = true; // only executed if assertions are enabled

		if (assertsEnabled == false)
		{
			throw new IllegalStateException("assertions must be enabled (start VM with option '-ea')");
		}
	}
	
	

	/**
	 * {@link Method}s to set up the LogUtil's configuration and context via reflection.
	 */
	private static final Method LOG_UTIL_SET_CONFIGURATION = Reflector.getAccessibleMethod(LogUtil.class, "setConfiguration", Configuration.class);
	private static final Method LOG_UTIL_SET_CONTEXT = Reflector.getAccessibleMethod(LogUtil.class, "setContext", TestContext.class);
	
	
	
	/**
	 * The directory where auto-generated scenarios are stored.
	 */
	private static final File SECTION_CLASS_DIR = new File(System.getProperty("java.io.tmpdir", System.getProperty("user.home", ".")), "trex").getAbsoluteFile();
	
	
	/**
	 * Initializes the class.
	 */
	static
	{
		LOADER = ClassUtil.getClassLoader(null);

		THREAD_DEATH_HANDLER = new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread t, Throwable x)
			{
				// Errors from other threads are only queued here. They are reported later, on the
				// run's own thread, by handleTerminatedThreads or thrown by cleanup.
				currentTestRun.threadsTerminatedUncaught.add(new ThreadError(t,x));
			}
		};
	}



	/**
	 * Initializes the static state and registers the factory method.
	 */
	static
	{
		currentTestRun = null;
		logOut = null;
		rootPath = null;
		logErr = null;
		outDir = null;
		guiMode = false;
		// Creating TRex by any route other than createTestRun is tied to this factory method name.
		setCreatingFactoryMethod(TRex.class, TRex.class.getSimpleName() + ".createTestRun()");
	}


	
	/**
	 * Internally creates a test run; to be used from {@link #createTestRun()} only.
	 */
	@NotLogged
	protected TRex()
	{
		synchronized (TRex.class)
		{
			startupState = TestState.NOT_EXECUTED;
			configuration = null;
			logHandlers = null;
			monitorsControllers = null;
			context = null;
			rootAnchor = null;
		}
	}

	

	/**
	 * Returns the test configuration.
	 * @return the currently available {@link Configuration} or {@code null} if the test run was not configured yet
	 */
	@Override
	@NotLogged
	public Configuration getConfiguration()
	{
		return configuration;
	}
	
	
	
	/**
	 * Returns the test context.
	 * @return the test context
	 */
	@NotLogged
	public TestContext getContext()
	{
		return context;
	}

	
	
	/**
	 * Returns the root test element or {@code null} if the elements have not been set up yet.
	 * @return the root test element, see {@link #setupTestElements(String[])}
	 */
	@NotLogged
	public TestElementAnchor getRootTestElement()
	{
		return rootAnchor;
	}
	
	

	/**
	 * Returns the result of the test run.
	 * @return the state of the root test element if it is set up, otherwise the startup state
	 */
	@NotLogged
	public TestState getResult()
	{
		TestElementAnchor root = rootAnchor;
		// The volatile field is read once because cleanup may set it to null between the check and
		// the use.
		return root != null ? root.getState() : startupState;
	}



	/**
	 * Returns the output directory.
	 * @return the output directory ("-o" option from command line) or {@code null} if it is not set
	 */
	public static String getOutDir() 
	{
		return outDir;
	}


	
	/**
	 * Loads the named configuration file and adapts the configuration using the specified test set filters (if test sets are specified, otherwise all test cases will be considered).
	 * A test testrun can be configured only once.
	 * @param file the name of the configuration file
	 * @param testSets the test sets to be executed
	 * @throws IOException if the configuration file cannot be loaded for some reason
	 */
	public void configure(@LogFormat(prefix="config_file=") File file, @LogFormat(prefix="test_set(s)=") String[] testSets) throws IOException
	{
		// Duplicates collapse in the set. An empty array selects all test cases.
		configure(file, new HashSet<String>(Arrays.asList(testSets)), new HashSet<String>());
	}
	
	
	
	/**
	 * Loads the named configuration file and adapts the configuration using the specified test set filters (if test sets are specified, otherwise all test cases will be considered).
	 * A test testrun can be configured only once.
	 * @param file the name of the configuration file
	 * @param testSets the test sets to be executed
	 * @param testCases the test cases to be executed
	 * @throws IOException if the configuration file cannot be loaded for some reason
	 */
	public void configure(@LogFormat(prefix="config_file=") File file, @LogFormat(prefix="test_set(s)=") HashSet<String> testSets, @LogFormat(prefix="test_case(s)=") HashSet<String> testCases) throws IOException
	{
		synchronized (TRex.class)
		{
			if (currentTestRun != this)
			{
				throw new IllegalStateException("test run is not active");
			}
			
			if (configuration != null)
			{
				throw new IllegalStateException("test run is already configured");
			}
		
			// The root path comes from the static "-root" option, so it must be set before
			// configure is called.
			configuration = new Configuration(file, testSets, testCases, rootPath);
			// The configuration is published to LogUtil only after it was fully created.
			setConfiguration();
		}
	}
	
	
	
	/**
	 * Initializes the testrun by setting up a new test context and by loading the log handlers and test monitors and controllers.
	 * <p>
	 * <b>Do never call this method more than one time!</b>
	 * </p>
	 */
	@SuppressFBWarnings(value="DM_DEFAULT_ENCODING", justification="platform default character encoding is OK")
	public void init()
	{
		synchronized (TRex.class)
		{
			if (currentTestRun != this)
			{
				throw new IllegalStateException("test run is not active");
			}
			
			if (configuration == null)
			{
				throw new IllegalStateException("cannot initialize a test run as long as it is not configured");
			}
			
			if (context != null)
			{
				throw new IllegalStateException("test run is already initialized");
			}
			
			// Errors queued by an earlier run are dropped before this run's handler is installed.
			// The previous default handler is kept so cleanup can restore it.
			threadsTerminatedUncaught.clear();
			originalUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(THREAD_DEATH_HANDLER);
			
			// Logging must be set up before the context is created so that errors raised during
			// creation reach the configured handlers.
			setupLogging();
	
			try
			{
				context = LogWrapper.newInstance(TestContext.class, configuration);
			}
			catch (Exception x)
			{
				throw new IllegalStateException(x);
			}
			setContext();
			// Both log streams auto-flush. They are created only now because they write into the
			// new context.
			logOut = new PrintStream(outLogStream = new LogOutputStream(context, false), true);
			logErr = new PrintStream(errLogStream = new LogOutputStream(context, true), true);

			// This installs the redirected System.out and System.err for the first time.
			captureStdOutErr(null, null);
			// Monitors are registered on the context, so they can only be set up after the context
			// exists.
			setupMonitoringControlling();		
		}
	}
	
	
	
	/**
	 * Creates the test element wrappers for the tests of the given test sets and the globally defined tests (regardless if a test set is specified), and it sorts all test elements.
	 * <p>
	 * <b>Do never call this method more than one time!</b>
	 * </p>
	 * @param testSets test set filter
	 */
	public void setupTestElements(@LogFormat(prefix="test_set(s)=") String[] testSets)
	{
		setupTestElements(new HashSet<String>(Arrays.asList(testSets)));
	}
	
	
	
	/**
	 * Creates the test element wrappers for the tests of the given test sets and the globally defined tests (regardless if a test set is specified), and it sorts all test elements.
	 * <p>
	 * <b>Do never call this method more than one time!</b>
	 * </p>
	 * @param testSets test set filter
	 */
	public void setupTestElements(@LogFormat(prefix="test_set(s)=") HashSet<String> testSets)
	{
		synchronized (TRex.class)
		{
			if (currentTestRun != this)
			{
				throw new IllegalStateException("test run is not active");
			}

			if (context == null)
			{
				throw new IllegalStateException("cannot set up test elements as long as the test run is not initialized");
			}
			
			if (rootAnchor != null)
			{
				throw new IllegalStateException("test elements are already set up");
			}
			
			ConfigSection section = null;
			HashMap<String,TestElementAnchor> testItems = new HashMap<String,TestElementAnchor>();
			ConfigTreeNode tree;
			
			// Container numbering restarts for every tree that is set up.
			containerCount = 0;
			
			try
			{
				// create the root scenario
				TestElementAnchor root = new TestScenarioAnchor(ROOT_SCENARIO_NAME, createScenario(ROOT_SCENARIO_NAME), null);
				TestElementAnchor prep = loadTestPreparations(configuration.getSection("TestPreparations"));
	
				// load the tests
				if (testSets == null || testSets.size() == 0)
				{
					section = configuration.getSection("TestCases");
					tree = (ConfigTreeNode)section.asTree();
					loadTestElements(section, testItems, tree);
				}
				else // load tests only of selected test sets
				{
					ConfigTreeNode allSets = new ConfigTreeNode("[TRex]");
	
					String name;
					int numItems;
					TestElementAnchor setAnchor;
					for (String set : testSets)
					{
						// Names are lower-cased and trimmed before use. "Foo" and " foo" are the
						// same set and are reported as a duplicate by the put below.
						set = set.toLowerCase().trim();
						if (!isIdentifierChain(set))
						{
							throw new IllegalArgumentException("test set name \"" + set + "\" is not a (chain of) legal identifier(s)");
						}
	
						// Slashes become '$', so "a/b" gets the scenario name "TRex$TestSet$a$b".
						name = TEST_SET_SCENARIO_NAME_PREFIX + set.replace('/', '$');
						numItems = testItems.size();
						section = configuration.getSection("TestCases/" + set);
						ConfigTreeNode tree1 = new ConfigTreeNode(name);
						for (ConfigSection.TreeNode node : section.asTree())
						{
							tree1.add((ConfigTreeNode)node);
						}
						loadTestElements(section, testItems, tree1.seal());
						setAnchor = new TestScenarioAnchor(name, createScenario(name), null);
						// When nothing was added, the set is either missing (synthetic section,
						// fails the set) or empty (only a warning).
						if (testItems.size() == numItems)
						{
							if (section.isSynthetic()) // not found
							{
								logError("test set \"" + set + "\" not found (" + section + " does not exist)");		
								setAnchor.updateState(TestState.FAILED_CREATE);
							}
							else // empty
							{
								logWarning("no test cases found in " + section);
								setAnchor.updateState(TestState.PASSED_WARNING);
							}
						}
						if (testItems.put(name, setAnchor) != null)
						{
							logError("test set \"" + set + "\" is specified more than once");		
						}
						allSets.add(tree1);
					}
					tree = allSets.seal();
				}
				
				 
				// attach the globally defined test preparations to the root element
				if (prep != null)
				{
					root.add(prep);
					// The preparations form a single chain, each the only child of the previous
					// one. Tests are therefore attached below the last preparation.
					for (; prep.getChildCount() > 0; prep = prep.getChild(0));
				}
				
				// composition of the test tree
				buildTestElementTree(testItems, tree, prep != null ? prep : root);
				
				// sort the whole test element tree
				sortTestElementTree(root);

				if ((prep != null ? prep : root).getChildCount() == 0)
				{
					logWarning("no test cases found in " + (testSets == null || testSets.size() == 0 ? section : LogUtil.toString(testSets.toArray())));
				}
	
				// initialize the root test element and update its state
				context.setRootTestElement(root);
				context.fireMonitorInit();
				// rootAnchor is assigned only after the monitors were initialized. From now on
				// logError and logWarning update the tree instead of startupState.
				rootAnchor = root;
				// This carries over warnings and errors that were logged while the tree was being
				// built, before the root existed.
				rootAnchor.updateState(startupState);
			}
			catch (IOException iox)
			{
				// rootAnchor stays null here, so the error goes into startupState and a later
				// run() refuses to start.
				logError("failed to create root scenario " + ROOT_SCENARIO_NAME, iox);
			}
		}
	}

	
	
	
	/**
	 * Runs the active tests from first to last.
	 * @return the final result of the test run
	 */
	public TestState run()
	{
		synchronized (TRex.class)
		{
			if (currentTestRun != this)
			{
				throw new IllegalStateException("test run is not active");
			}

			if (rootAnchor == null)
			{
				throw new IllegalStateException("cannot run tests as long as no test elements have been set up");
			}
			
			// The root has a state other than NOT_EXECUTED either because the startup state was
			// copied into it or because the run already executed. Only a startup that passed with
			// a warning may still run.
			if (rootAnchor.getState() != TestState.NOT_EXECUTED)
			{
				if (startupState.hasFailed())
				{
					throw new IllegalStateException("test run startup failed with result " + rootAnchor.getState());
				}
				
				// run resets startupState to NOT_EXECUTED, so a second call to run ends up here.
				if (startupState == TestState.NOT_EXECUTED)
				{
					throw new IllegalStateException("test run has already completed with result " + rootAnchor.getState());
				}
			}
		}

		// From here on, errors are recorded on the root anchor rather than the startup state.
		startupState = TestState.NOT_EXECUTED;

		try
		{
			// A TerminationError, including one rethrown from another thread by
			// handleTerminatedThreads, ends the remaining tests. The root state is still returned.
			rootAnchor.execute(configuration, context);
		}
		catch (TerminationError te)
		{
			// terminates the execution of the remaining tests
		}
		
		Factory.closeCloseables();
		return rootAnchor.getState();
	}
	
	
	
	/**
	 * Removes all reference to the current test run (which can be GCed then) and logs the result, if any.
	 * @return the final result of the test run (regardless if it was executed or not)
	 */
	public TestState cleanup()
	{
		synchronized (TRex.class)
		{
			TestState result;
			try
			{
				result = getResult();
				if (currentTestRun != this)
				{
					throw new IllegalStateException("test run is not active");
				}
				currentTestRun = null;

				cleanupMonitoringControlling();
				rootAnchor = null;
				if (context != null)
				{
					context.setRootTestElement(null);
				}
				context = null;
				setContext();
				// The result is logged while the handlers are still attached.
				LogUtil.logInvocationResult(this, "cleanup", result);
				cleanupLogging();
				Thread.setDefaultUncaughtExceptionHandler(originalUncaughtExceptionHandler);

				configuration = null;
				setConfiguration();

				startupState = TestState.NOT_EXECUTED;

				// Only the first queued thread error is thrown, and any others remain in the list.
				// Streams are restored in the finally block either way.
				if (threadsTerminatedUncaught.size() > 0)
				{
					throw threadsTerminatedUncaught.remove(0);
				}
			}
			finally
			{
				// Streams are restored even when cleanup throws, so later output reaches the
				// console.
				System.setErr(sysErr);
				System.setOut(sysOut);
			}
			return result;
		}
	}

	
	
	/**
	 * Reports an internal error to the log handlers.
	 * @param message the error message
	 */
	private final void logError(String message)
	{
		logError(message, null);
	}
	
	
	
	/**
	 * Reports an internal error to the log handlers.
	 * Sets the {@link TestState} to {@link TestState#FAILED_INTERNAL} when calling this method directly, do not call this from a {@link TestElement}!
	 * @param message the error message
	 * @param thrown the thrown error or exception
	 */
	private final void logError(String message, Throwable thrown)
	{
		synchronized (TRex.class)
		{
			log("logError", LogEvent.ERROR, message, thrown);
			if (rootAnchor != null)
			{
				rootAnchor.updateState(TestState.FAILED_INTERNAL);
			}
			else
			{
				startupState = startupState.transitionTo(TestState.FAILED_INTERNAL);
			}
		}
	}

	
	
	/**
	 * Reports an internal warning to the log handlers.
	 * Sets the {@link TestState} to {@link TestState#PASSED_WARNING} when calling this method directly, do not call this from a {@link TestElement}!
	 * @param message the error message
	 */
	private final void logWarning(String message)
	{
		synchronized (TRex.class)
		{
			log("logWarning", LogEvent.WARNING, message, null);

			if (rootAnchor != null)
			{
				rootAnchor.updateState(TestState.PASSED_WARNING);
			}
			else
			{
				startupState = startupState.transitionTo(TestState.PASSED_WARNING);
			}
		}
	}
	
	
	
	/**
	 * Calls the logger of this class.
	 */
	private void log(String method, LogEvent event, String message, Throwable thrown)
	{
		ClassUtil.Caller caller = ClassUtil.getCallerClassAndMethod(getClass(), method, false);
		TRexLogger.LOGGER.logp(event, caller.clazz, caller.methodName, message, thrown);
	}
	
	
	
	/**
	 * Configures the logger of the test run.
	 * Sets the log level and installs the log handlers by using section Logging of the configuration.
	 * If no log handlers are configured or all configured handlers could not be instantiated, a {@link ConsoleHandler} is attached to {@link TRexLogger#LOGGER}.
	 */
	private void setupLogging()
	{
		synchronized (TRex.class)
		{
			ConfigSection logging = configuration.getSection("Logging");
			ConfigSection handlers = configuration.getSection("Logging/Handlers");

			// The threshold defaults to INFO when the Logging section does not set one.
			TRexLogger.LOGGER.setLevel(logging.getValue(Threshold.class.getSimpleName(), Threshold.INFO).level());

			logHandlers = new ArrayList<Handler>();
			for (String handlerName : handlers)
			{
				Class<? extends Handler> handlerClass = null;
				
				// Entries starting with "." are disabled. QuickView handlers are skipped in GUI
				// mode.
				if ((handlerName.endsWith("QuickView") && guiMode) || handlerName.startsWith("."))
				{
					// do not create a QuickView handler when running in GUI mode
					continue;
				}
				
				try
				{
					// asSubclass throws ClassCastException for a non-Handler class, and that is
					// reported below.
					handlerClass = Class.forName(handlerName, true, handlers.getClassLoader()).asSubclass(Handler.class);
					
					if (!Modifier.isPublic(handlerClass.getModifiers()))
					{
						logError("log handler class " + handlerName + " is not public (in " + handlers + ')');
						continue;
					}
					
					Handler handler = null;
					try
					{
						// (PrintStream,PrintStream) constructor
						Constructor<? extends Handler> constructor = handlerClass.getConstructor(new Class<?>[] {PrintStream.class, PrintStream.class});
						// Handlers receive the console streams captured when the run was created,
						// not the redirected log streams, so their output does not go back into
						// the log.
						handler = constructor.newInstance(sysOut, sysErr);
					}
					catch (NoSuchMethodException nsmx)
					{
						// default-ctor
						handler = (Handler)handlerClass.getConstructor().newInstance();
					}
					
					if (handler instanceof Configurable)
					{
						((Configurable)handler).configure(configuration.getSection("Logging/" + ClassUtil.getSimpleClassName(handlerClass)), configuration);
					}

					logHandlers.add(handler);
				}
				catch (ClassNotFoundException cnfx)
				{
					logError("log handler class not found: " + handlerName + " (in " + handlers + ')');
				}
				catch (ClassCastException ccx)
				{
					logError("log handler class " + handlerName + " is not derived from class " + Handler.class.getName() + " (in " + handlers + ')');
				}
				catch (NoSuchMethodException nsmx)
				{
					logError("log handler class " + handlerName + " has neither public constructor " + handlerClass.getSimpleName() + "(PrintStream,PrintStream) nor public default constructor " + handlerClass.getSimpleName() + "() (in " + handlers + ')');
				}
				catch (InstantiationException ix)
				{
					logError("log handler class " + handlerName + " is abstract (in " + handlers + ')');
				}
				catch (IllegalAccessException iax)
				{
					logError("log handler class " + handlerName + " has neither public constructor " + handlerClass.getSimpleName() + "(PrintStream,PrintStream) nor public default constructor " + handlerClass.getSimpleName() + "() (in " + handlers + ')');
				}
				catch (InvocationTargetException itx)
				{
					logError("failed to create log handler " + handlerName + " (in " + handlers + ')', itx.getCause());
				}
				catch (Exception x)
				{
					logError("failed to configure log handler " + handlerName + " (in " + handlers + ')', x);
				}
				catch (Error e)
				{		
					logError("failed to configure log handler " + handlerName + " (in " + handlers + ')', e);
					// VM errors and ThreadDeath are rethrown. Other errors are only logged, and
					// the remaining handlers are still created.
					if (e instanceof VirtualMachineError || e instanceof ThreadDeath)
							{
								throw e;
							}
				}
			}
			
			// A console handler is used when no configured handler could be created, so log output
			// is never lost entirely.
			if (logHandlers.size() == 0)
			{
				Handler handler = new ConsoleHandler();
				handler.setLevel(Level.ALL);
				logHandlers.add(handler);
			}
			
			for (Handler handler : logHandlers)
			{
				// Handlers are attached only after all of them were created, so records logged
				// during creation are not sent to half-built handlers.
				TRexLogger.LOGGER.addHandler(handler);
			}
		}
	}
	
	
	
	/**
	 * Closes the log handlers and removes them from the logger ({@link TRexLogger#LOGGER}).
	 */
	private void cleanupLogging()
	{
		synchronized (TRex.class)
		{
			if (logHandlers != null)
			{
				for (Handler handler : logHandlers)
				{
					handler.close();
					TRexLogger.LOGGER.removeHandler(handler);
				}
				logHandlers = null;
			}
		}
	}
	
	
	
	/**
	 * Configures the test monitors and controllers of the test run.
	 * Registers the log handlers that are test monitors and installs the test monitors and controllers of section Monitoring of the configuration.
	 */
	private void setupMonitoringControlling()
	{
		synchronized (TRex.class)
		{
			// Log handlers that also monitor tests are registered before the configured monitors.
			for (Handler handler : logHandlers)
			{
				if (handler instanceof TestMonitor)
				{
					context.addTestMonitor((TestMonitor)handler);
				}
			}
			
			ConfigSection monitoring = configuration.getSection("Monitoring");
			
			monitorsControllers = new ArrayList<TestMonitor>();
			
			for (String monitorName : monitoring)
			{
				Class<? extends TestMonitor> monitorClass = null;
				
				if (monitorName.startsWith("."))
				{
					continue;
				}
				
				try
				{
					monitorClass = Class.forName(monitorName, true, monitoring.getClassLoader()).asSubclass(TestMonitor.class);
					
					if (!Modifier.isPublic(monitorClass.getModifiers()))
					{
						logError("test " + (TestController.class.isAssignableFrom(monitorClass) ? "controller" : "monitor") + " class " + monitorName + " is not public (in " + monitoring + ')');
						continue;
					}
					
					TestMonitor monitor = null;
					try
					{
						// (PrintStream,PrintStream) constructor
						Constructor<? extends TestMonitor> constructor = monitorClass.getConstructor(new Class<?>[] {PrintStream.class, PrintStream.class});
						monitor = constructor.newInstance(sysOut, sysErr);
					}
					catch (NoSuchMethodException nsmx)
					{
						// default-ctor
						monitor = (TestMonitor)monitorClass.getConstructor().newInstance();
					}

					if (monitor instanceof Configurable)
					{
						((Configurable)monitor).configure(configuration.getSection("Monitoring/" + ClassUtil.getSimpleClassName(monitorClass)), configuration);
					}
					
					monitorsControllers.add(monitor);
				}
				catch (ClassNotFoundException cnfx)
				{
					logError("test monitor class not found: " + monitorName + " (in " + monitoring + ')');
				}
				catch (ClassCastException ccx)
				{
					logError("test monitor class " + monitorName + " does not implement interface " + TestMonitor.class.getName() + " (in " + monitoring + ')');
				}
				catch (NoSuchMethodException nsmx)
				{
					logError("test " + (TestController.class.isAssignableFrom(monitorClass) ? "controller" : "monitor") + " class " + monitorName + " has neither public constructor " + monitorClass.getSimpleName() + "(PrintStream,PrintStream) nor public default constructor " + monitorClass.getSimpleName() + "() (in " + monitoring + ')');
				}
				catch (InstantiationException ix)
				{
					logError("test " + (TestController.class.isAssignableFrom(monitorClass) ? "controller" : "monitor") + " class " + monitorName + " is abstract (in " + monitoring + ')');
				}
				catch (IllegalAccessException iax)
				{
					logError("test " + (TestController.class.isAssignableFrom(monitorClass) ? "controller" : "monitor") + " class " + monitorName + " has neither public constructor " + monitorClass.getSimpleName() + "(PrintStream,PrintStream) nor public default constructor " + monitorClass.getSimpleName() + "() (in " + monitoring + ')');
				}
				catch (InvocationTargetException itx)
				{
					logError("failed to create test " + (TestController.class.isAssignableFrom(monitorClass) ? "controller" : "monitor") + ' ' + monitorName + " (in " + monitoring + ')', itx.getCause());
				}
				catch (Exception x)
				{
					logError("failed to configure test " + (TestController.class.isAssignableFrom(monitorClass) ? "controller" : "monitor") + ' ' + monitorName + " (in " + monitoring + ')', x);
				}
				catch (Error e)
				{		
					logError("failed to configure test " + (TestController.class.isAssignableFrom(monitorClass) ? "controller" : "monitor") + ' ' + monitorName + " (in " + monitoring + ')', e);
					if (e instanceof VirtualMachineError || e instanceof ThreadDeath)
					{
						throw e;
					}
				}
			}
			
			for (TestMonitor monitor : monitorsControllers)
			{
				context.addTestMonitor(monitor);
			}
		}
	}
	
	
	
	/**
	 * Deactivates all test monitors and controllers.
	 */
	private void cleanupMonitoringControlling()
	{
		synchronized (TRex.class)
		{
			if (context != null)
			{
				// Monitors receive the exit event before they are removed.
				context.fireMonitorExit();

				if (monitorsControllers != null)
				{
					for (TestMonitor monitor : monitorsControllers)
					{
						context.removeTestMonitor(monitor);
					}
					monitorsControllers = null;
				}

				if (logHandlers != null)
				{
					for (Handler handler : logHandlers)
					{
						if (handler instanceof TestMonitor)
						{
							context.removeTestMonitor((TestMonitor)handler);
						}
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Checks if the given name is a legal chain of Java identifers (separated by '/').
	 * @param name the name to test
	 * @return {@code true} id the given name is a legal chain of Java identifers, {@code false} for an illegal name
	 */
	private boolean isIdentifierChain(String name)
	{
		// '/' is allowed at any position after the first character. "a/b" and "set1" pass, while
		// "" and "1a" fail.
		boolean result = name.length() > 0 && Character.isJavaIdentifierStart(name.charAt(0));
		
		for (int i=1; i < name.length(); ++i)
		{
			result &= name.charAt(i) == '/' || Character.isJavaIdentifierPart(name.charAt(i));
		}
		return result;
	}
	

	
	/**
	 * Creates test element anchors for the test preparations and links them as a chain.
	 * @param section the test set that may contain test preparations
	 * @return the root test element anchor
	 */
	private TestElementAnchor loadTestPreparations(ConfigSection section)
	{
		ClassLoader loader = section.getClassLoader();
		
		HashMap<String,TestElementAnchor> testItems = new HashMap<String,TestElementAnchor>();

		TestElementAnchor rootTEA = null;
		TestElementAnchor prevTEA = null;
		TestElementAnchor newTEA = null;
		
		// Outdated archives are removed before classes are loaded from this section.
		deleteOutdatedJARs(section);
		
		for (String name : section)
		{
			Class<? extends TestPreparation> itemClass = null;
			
			boolean notFound = true;
			String clazzName = name;
			
			if (clazzName.startsWith("."))
			{
				continue;
			}
			
			try
			{
				// if '|' is found, cut the classname at it
				if(clazzName.indexOf('|') > 0)
					clazzName =  clazzName.substring(0, clazzName.indexOf('|')) ;
				
				// When loading fails, the last remaining '.' is turned into '$' and loading is
				// retried. "a.B.C" is tried as "a.B$C", then "a$B$C", and the loop stops with a
				// null class once no '.' is left after the first character.
				while(notFound)
				{
					try
					{
						itemClass = Class.forName(clazzName, true, loader).asSubclass(TestPreparation.class);
						notFound = false;
					}
					catch (ClassNotFoundException cnfx)
					{
						// if the class is not found, maybe it is an inner class and written without $ (e.g. by a user)
						int pos = clazzName.lastIndexOf('.');
						if(pos > 0)
						{
							clazzName = clazzName.substring(0, pos) + '$' + clazzName.substring(pos+1);
						}
						else
						{
							notFound = false;
						}
					}
				}
			}
			catch (ClassCastException ccx)
			{
				logError("test preparation " + name + " is not derived from class TestPreparation (in " + section + ')');
			}
			
			if (itemClass != null)
			{
				// The key is the name that was last tried, so a later duplicate spelt differently
				// (with '.' or '$') maps to the same entry.
				if(testItems.put(clazzName, newTEA = new TestContainerAnchor(itemClass.getName(), itemClass.asSubclass(TestPreparation.class), section)) != null)
				{
					logError("test preparation " + name + " is listed more than once in " + section);
				}
			}
			else if (!name.startsWith("."))
			{	
				// An unresolved preparation still gets an anchor with a null class, so the chain
				// and the report keep it.
				if(testItems.put(clazzName, newTEA = new TestContainerAnchor(name, null, section)) != null)
				{
					logError("test preparation " + name + " is listed more than once in " + section);
				}
			}
			
			if(newTEA != null)
			{
				if(prevTEA != null)
				{
					// Each preparation is linked as the child of the previous one, which makes the
					// list run strictly in order.
					if(!prevTEA.add(newTEA))
					{
						logError("failed to link " + newTEA + " to " + prevTEA + " (because of a cyclic dependency or because it already has a child)");
					}
				}
				
				prevTEA = newTEA;
				
				if(rootTEA == null)
				{
					rootTEA = newTEA;
				}
				newTEA = null;
			}
		}
		
		return rootTEA;
	}

	
	
	/**
	 * Creates the test element anchors of the given configuration tree and stores them in {@code testItems}.
	 * A test element anchor is a fixed place in the test element tree that wraps a test element.
	 * @param section the test set that may contain test cases or test scenarios
	 * @param testItems map of previously defined test items (to avoid duplicate entries)
	 * @param parentNode the node in the configuration tree that shows the inner-class-nesting and other dependencies
	 */
	private void loadTestElements(ConfigSection section, HashMap<String,TestElementAnchor> testItems, ConfigSection.TreeNode parentNode)
	{
		ClassLoader loader = section.getClassLoader();

		deleteOutdatedJARs(section);
		
		for (ConfigSection.TreeNode node : parentNode)
		{
			Class<? extends TestElement> itemClass = null;

			boolean notFound = true;
			String name = node.getValue();
			boolean synthetic = false;
			
			if (name.startsWith("."))
			{
				continue;
			}
			
			try
			{
				// if '|' is found, cut the classname at it
				if(name.indexOf('|') > 0)
					name =  name.substring(0, name.indexOf('|')) ;
				
				while(notFound)
				{
					try
					{
						itemClass = Class.forName(name, true, loader).asSubclass(TestElement.class);
						notFound = false;
					}
					catch (ClassNotFoundException cnfx)
					{
						// if the class is not found, maybe it is an inner class and written without $ (e.g. by a user)
						int pos = name.lastIndexOf('.');
						if(pos > 0)
						{
							name = name.substring(0, pos) + '$' + name.substring(pos+1);
						}
						else
						{
							notFound = false;
						}
					}
				}
				
				try
				{
					// A node with children but no class gets a generated empty scenario class, and
					// its anchor gets a null origin.
					if (itemClass == null && !node.isLeaf())
					{
						itemClass = createScenario(node.getValue());
						synthetic = true;
					}
				}
				catch (Throwable t)
				{
					logError("no class found for test element " + node.getValue() + " (in " + section + ')', t);
					// Errors are rethrown after logging. Other failures, such as an IOException
					// from compiling the scenario, only mark the run as failed.
					if (t instanceof Error)
					{
						throw (Error)t;
					}
				}
			}
			catch (ClassCastException ccx)
			{
				logError("test element " + node.getValue() + " is not derived from class TestElement (in " + section + ')');
			}
			
			if (itemClass != null)
			{
				if (TestCase.class.isAssignableFrom(itemClass))
				{
					if (node.isLeaf())
					{
						if(testItems.put(name, new TestCaseAnchor(itemClass.getName(), itemClass.asSubclass(TestCase.class), synthetic ? null : section)) != null)
						{
							logError("test case " + node.getValue() + " is listed more than once in " + section);
						}
					}
					else
					{
						logError(node.getValue() + " is derived from class TestCase, thus it cannot have children in " + section + " (like a test scenario)");
					}
				}
				else if (TestScenario.class.isAssignableFrom(itemClass))
				{
					if(node.isLeaf())
					{
						// node is a test scenario without children but it should have some; determine children by scanning the class members
						Class<?>[] innerClasses = itemClass.getDeclaredClasses();
						Arrays.sort(innerClasses, new Comparator<Class<?>>()
						{
							@Override
							public int compare(Class<?> o1, Class<?> o2)
							{
								if(o1 == null && o2 == null)
								{
									return 0;
								}
								if(o1 == null)
								{
									return -1;
								}
								if(o2 == null)
								{
									return 1;
								}
								return o1.getSimpleName().compareTo(o2.getSimpleName());
							}
						});
						for (Class<?> innerItem : innerClasses)
						{
							if (!Modifier.isAbstract(innerItem.getModifiers()) && TestCase.class.isAssignableFrom(innerItem))
							{
								((ConfigTreeNode)node).add(new ConfigTreeNode(innerItem.getName()));
							}
						}
					}
					// This is checked again because the scan above may have added children.
					if (!node.isLeaf())
					{
						if(testItems.put(name, new TestScenarioAnchor(itemClass.getName(), itemClass.asSubclass(TestScenario.class), synthetic ? null : section)) != null)
						{
							logError("test scenario " + node.getValue() + " is listed more than once in " + section);
						}
						loadTestElements(section, testItems, node);
					}
					else
					{
						// node is a test scenario without children and no scanned children were found either
						logError(node.getValue() + " is derived from class TestScenario, thus it requires at least one child in " + section);
					}
				}
				else
				{
					logError("test element " + node.getValue() + " in " + section + " is neither derived from class TestCase nor from class TestScenario");
				}
			}
			else if (!name.startsWith("."))
			{
				// no test element class could be loaded for (maybe removed or moved)
				if(node.isLeaf())
				{
					// maybe a test case
					if(testItems.put(name, new TestCaseAnchor(node.getValue(), null, section)) != null)
					{
						logError("test case " + node.getValue() + " is listed more than once in " + section);
					}
				}
				else
				{
					// maybe a test scenario
					if(testItems.put(name, new TestScenarioAnchor(node.getValue(), null, section)) != null)
					{
						logError("test scenario " + node.getValue() + " is listed more than once in " + section);
					}
					loadTestElements(section, testItems, node);
				}
			}
		}	
	}
	
	
	
	/**
	 * Creates tree of test items to form the test element tree (using inner-class-nesting and dependency annotations).
	 */
	private void buildTestElementTree(HashMap<String,TestElementAnchor> testItems, ConfigSection.TreeNode parentNode, TestElementAnchor parentAnchor)
	{
		TestElementAnchor previousAnchor = null;
		
		try
		{
			for (ConfigSection.TreeNode currentNode : parentNode)
			{
				String currentName = currentNode.getValue();
				TestElementAnchor currentAnchor = testItems.get(currentName);
				
				// The same '.'-to-'$' retries used when loading are applied here, so the lookup
				// finds the key that was stored.
				if (currentAnchor == null && !currentName.startsWith("."))
				{
					int pos;
					
					while (currentAnchor == null && (pos = currentName.lastIndexOf('.')) > 0)
					{
						currentName = currentName.substring(0, pos) + '$' + currentName.substring(pos+1);
						currentAnchor = testItems.get(currentName);
					}
				}
				
				if (currentAnchor != null)
				{
					Class<? extends TestElement> currentClass = currentAnchor.getElementClass();
					Class<?> outerClass = currentClass.getDeclaringClass();
					Depends depAnno = currentClass.getAnnotation(Depends.class);
					Class<? extends TestElement> depClass = depAnno != null ? depAnno.value() : null;
		
					// Static nested classes are placed like top-level classes. Only inner classes
					// are nested below their outer scenario.
					if (outerClass != null)
					{
						if (Modifier.isStatic(currentClass.getModifiers()))
						{
							outerClass = null;
						}
					}
					
					if (depClass == null && outerClass == null)
					{
						// previousAnchor holds the last added leaf, or null. A TestCase dependency
						// is satisfied only by that immediately preceding sibling.
						previousAnchor = addTestElement(testItems, parentAnchor, currentNode, currentAnchor);
					}
					else if (depClass == null && outerClass != null)
					{
						previousAnchor = addInnerClassTestElement(testItems, parentAnchor, currentNode, currentAnchor, outerClass, previousAnchor);
					}
					else if (depClass != null && outerClass == null)
					{
						previousAnchor = addDependentTestElement(testItems, parentAnchor, currentNode, currentAnchor, depClass, previousAnchor);
					}
					else if (depClass == outerClass)
					{
						previousAnchor = addInnerClassTestElement(testItems, parentAnchor, currentNode, currentAnchor, outerClass, previousAnchor);
					}
					else if (TestScenario.class.isAssignableFrom(depClass)) // depClass != outerClass
					{
						logError(currentAnchor + " cannot depend on test scenario " + depClass.getName() + " while it is inner class of " + outerClass.getName());
					}
					else if (TestCase.class.isAssignableFrom(depClass))
					{
						if (depClass.getDeclaringClass() == outerClass)
						{
							previousAnchor = addDependentTestElement(testItems, parentAnchor, currentNode, currentAnchor, depClass, previousAnchor);
						}
						else
						{
							logError(currentAnchor + " cannot depend on " + depClass.getName() + " that has not the same outer class " + outerClass.getName());
							// After a rejected dependency, the next sibling cannot treat this
							// element as its predecessor.
							previousAnchor = null;
						}
					}
					else
					{
						logError("failed to create " + depClass.getName() + " for dependecy of " + currentAnchor + " (is neither derived from class TestCase nor from class TestScenario)");
						previousAnchor = null;
					}
				}
				else if (!currentName.startsWith("."))
				{
					logError("lost test element " + currentName);
				}
			}
		}
		catch (ClassNotFoundException cnfx)
		{
			logError("test element class not found", cnfx);
		}
		catch (IncompatibleClassChangeError icce)
		{
			// This catches inner-class or annotation lookups on class files that no longer match.
			logError("test element class is inconsistent (maybe it is outdated?)", icce);
		}
	}

	
	
	/**
	 * Add the given test element to the parent and process its children.
	 * @param testItems the available test elements
	 * @param parentAnchor the parent test element
	 * @param currentNode the node of the test element to be added
	 * @param currentAnchor the test element to be added
	 * @return the added test element if it is a leaf, otherwise {@code null}
	 */
	private TestElementAnchor addTestElement(HashMap<String, TestElementAnchor> testItems, TestElementAnchor parentAnchor, ConfigSection.TreeNode currentNode, TestElementAnchor currentAnchor)
	{
		TestElementAnchor result = null;
		
		// add returns false for a cyclic link or when the parent already has a child.
		if (!parentAnchor.add(currentAnchor))
		{
			logError("failed to link " + currentAnchor + " to " + parentAnchor + " (because of a cyclic dependency or because it already has a child)");
		}
		else
		{
			if (!currentNode.isLeaf())
			{
				buildTestElementTree(testItems, currentNode, currentAnchor);
			}
			
			// Only leaves are returned, so only a test case can serve as the previous sibling for
			// the next dependency.
			result = currentNode.isLeaf() ? currentAnchor : null;
		}
		
		return result;
	}
	
	
	
	/**
	 * Links the given test element below its outer class; if no outer class anchor exists, the outer scenario is inserted.
	 * @param testItems the available test elements
	 * @param parentAnchor the parent test element
	 * @param currentNode the node of the test element to be added
	 * @param currentAnchor the test element to be added
	 * @param outerClass the outer test scenario
	 * @param previousAnchor the previous sibling test element
	 * @return the added test element if it is a leaf, otherwise {@code null}
	 */
	private TestElementAnchor addInnerClassTestElement(HashMap<String, TestElementAnchor> testItems, TestElementAnchor parentAnchor, ConfigSection.TreeNode currentNode, TestElementAnchor currentAnchor, Class<?> outerClass, TestElementAnchor previousAnchor)
	{
		TestElementAnchor result = null;
		
		String outerName = outerClass.getName();
		if (parentAnchor.name.equals(outerName))
		{
			result = addTestElement(testItems, parentAnchor, currentNode, currentAnchor);
		}
		else if (!TestScenario.class.isAssignableFrom(outerClass))
		{
			logError("outer class " + outerName + " of " + currentAnchor + " is not derived from class TestScenario");
		}
		else
		{
			TestElementAnchor outerAnchor = parentAnchor.get(outerClass.asSubclass(TestElement.class));
			
			if (outerAnchor != null)
			{
				result = addTestElement(testItems, outerAnchor, currentNode, currentAnchor);
			}
			else if (insertTestElement(testItems, outerClass.asSubclass(TestElement.class), parentAnchor, currentAnchor, currentNode, currentAnchor, previousAnchor))
			{
				result = currentNode.isLeaf() ? currentAnchor : null;
			}
		}

		return result;
	}
	
	
	
	/**
	 * If no dependency anchor exists the dependency needs to be instantiated and put right in front of the current test element.
	 * @param testItems the available test elements
	 * @param parentAnchor the parent test element
	 * @param currentNode the node of the test element to be added
	 * @param currentAnchor the test element to be added
	 * @param depClass the dependent test element class
	 * @param previousAnchor the previous sibling test element
	 * @return the added test element if it is a leaf, otherwise {@code null}
	 */
	private TestElementAnchor addDependentTestElement(HashMap<String, TestElementAnchor> testItems, TestElementAnchor parentAnchor, ConfigSection.TreeNode currentNode, TestElementAnchor currentAnchor, Class<? extends TestElement> depClass, TestElementAnchor previousAnchor)
	{
		TestElementAnchor result = null;
		
		if (TestScenario.class.isAssignableFrom(depClass))
		{
			if(parentAnchor.name.equals(depClass.getName()))
			{
				result = addTestElement(testItems, parentAnchor, currentNode, currentAnchor);
			}
			else
			{
				// the dependency may already exist below the parent
				TestElementAnchor depAnchor = parentAnchor.get(depClass.asSubclass(TestElement.class));
				if(depAnchor != null)
				{
					result = addTestElement(testItems, depAnchor, currentNode, currentAnchor);
				}
				else if (insertTestElement(testItems, depClass, parentAnchor, currentAnchor, currentNode, currentAnchor, previousAnchor))
				{
					result = currentNode.isLeaf() ? currentAnchor : null;
				}
			}
		}
		else if (TestCase.class.isAssignableFrom(depClass))
		{
			// A TestCase dependency is reused only when it is the immediately preceding sibling.
			// Otherwise it is inserted again in front of the current element.
			if(previousAnchor != null && previousAnchor.name.equals(depClass.getName()))
			{
				result = addTestElement(testItems, previousAnchor, currentNode, currentAnchor);
			}
			else if (insertTestElement(testItems, depClass, parentAnchor, currentAnchor, currentNode, currentAnchor, previousAnchor))
			{
				result = currentNode.isLeaf() ? currentAnchor : null;
			}
		}
		else
		{
			logError("failed to create " + depClass.getName() + " for dependecy of " + currentAnchor + " (is neither derived from class TestCase nor from class TestScenario)");
		}
		
		return result;
	}
	
	
	
	/**
	 * Adds a missing dependency to the current tree of test elements.
	 * @param testItems the available test elements
	 * @param insertClass the class of the test element to insert
	 * @param parentAnchor the parent test element
	 * @param directChildAnchor the test element to link below the inserted one
	 * @param currentNode the node of the test element to be added
	 * @param currentAnchor the test element to be added
	 * @param previousAnchor the previous sibling test element
	 * @return {@code true} if the inserted test element was linked
	 */
	private boolean insertTestElement(HashMap<String, TestElementAnchor> testItems, Class<? extends TestElement> insertClass, TestElementAnchor parentAnchor, TestElementAnchor directChildAnchor, ConfigSection.TreeNode currentNode, TestElementAnchor currentAnchor, TestElementAnchor previousAnchor)
	{
		boolean result = false;
		
		String insertName = insertClass.getName(); 

		// An anchor that already exists for the class is reused. If it already sits on the current
		// chain, add fails and the cycle is reported.
		TestElementAnchor existing = testItems.get(insertName);
		if (existing != null)
		{
			if (!existing.add(directChildAnchor))
			{
				logError("failed to link " + currentAnchor + " to " + existing + " (because of a cyclic dependency or because it already has a child)");
			}
		}
		else
		{
			// The inserted anchor inherits the origin section of the element that needed it.
			TestElementAnchor insertAnchor = TestScenario.class.isAssignableFrom(insertClass) ?
					new TestScenarioAnchor(insertName, insertClass.asSubclass(TestScenario.class), currentAnchor.getOrigin()) :
					new TestCaseAnchor(insertName, insertClass.asSubclass(TestCase.class), currentAnchor.getOrigin());
			// The anchor is registered before its own placement is resolved, so recursive inserts
			// for the same class find it instead of creating another.
			testItems.put(insertName, insertAnchor);
			if (insertAnchor.add(directChildAnchor))
			{
				Class<?> outerClass = insertClass.getDeclaringClass();
				Depends depAnno = insertClass.getAnnotation(Depends.class);
				Class<? extends TestElement> depClass = depAnno != null ? depAnno.value() : null;

				if (outerClass != null)
				{
					if (Modifier.isStatic(insertClass.getModifiers()))
					{
						outerClass = null;
					}
				}
				
				// The inserted element is placed by the same rules as in buildTestElementTree.
				// This recurses upward until the topmost inserted element links to parentAnchor.
				if (depClass == null && outerClass == null)
				{
					result = linkInsertedTestElement(testItems, parentAnchor, insertAnchor, currentNode, currentAnchor);
				}
				else if (depClass == null && outerClass != null)
				{
					result = insertInnerClassTestElement(testItems, parentAnchor, insertAnchor, currentNode, currentAnchor, outerClass, previousAnchor);
				}
				else if (depClass != null && outerClass == null)
				{
					result = insertDependentTestElement(testItems, parentAnchor, insertAnchor, currentNode, currentAnchor, depClass, previousAnchor);
				}
				else if (depClass == outerClass)
				{
					result = insertInnerClassTestElement(testItems, parentAnchor, insertAnchor, currentNode, currentAnchor, outerClass, previousAnchor);
				}
				else if (TestScenario.class.isAssignableFrom(depClass)) // depClass != outerClass
				{
					logError(insertAnchor + " cannot depend on test scenario " + depClass.getName() + " while it is inner class of " + outerClass.getName());
				}
				else if (TestCase.class.isAssignableFrom(depClass))
				{
					if (depClass.getDeclaringClass() == outerClass)
					{
						result = insertDependentTestElement(testItems, parentAnchor, insertAnchor, currentNode, currentAnchor, depClass, previousAnchor);
					}
					else
					{
						logError(insertAnchor + " cannot depend on " + depClass.getName() + " (for " + currentAnchor + ") that has not the same outer class " + outerClass.getName());
					}
				}
				else
				{
					logError("failed to create " + depClass.getName() + " for dependecy of " + insertAnchor + " (for " + currentAnchor + ", it is neither derived from class TestCase nor from class TestScenario)");
				}
			}
			else
			{
				logError("failed to link " + currentAnchor + " to " + insertAnchor + " (because of a cyclic dependency or because it already has a child)");
			}
		}
		
		return result;
	}
	
	
	
	/**
	 * Links the inserted dependency to the parent and processes the children of the current node.
	 * @param testItems the available test elements
	 * @param parentAnchor the parent test element
	 * @param insertAnchor the inserted dependency
	 * @param currentNode the node of the test element to be added
	 * @param currentAnchor the test element to be added
	 * @return {@code true} if the inserted test element was linked
	 */
	private boolean linkInsertedTestElement(HashMap<String, TestElementAnchor> testItems, TestElementAnchor parentAnchor, TestElementAnchor insertAnchor, ConfigSection.TreeNode currentNode, TestElementAnchor currentAnchor)
	{
		boolean result;
		
		if (!(result = parentAnchor.add(insertAnchor)))
		{
			logError("failed to link " + insertAnchor + " to " + parentAnchor + " (for " + currentAnchor + ", because of a cyclic dependency or because it already has a child)");
		}
		else if (currentNode != null && !currentNode.isLeaf())
		{
			// The children of the current node are built only once the whole inserted chain is
			// linked.
			buildTestElementTree(testItems, currentNode, currentAnchor);
		}
		
		return result;
	}
	
	
	
	/**
	 * Links the inserted test element below its outer class; if no outer class anchor exists, the outer scenario is inserted as well.
	 * @param testItems the available test elements
	 * @param parentAnchor the parent test element
	 * @param insertAnchor the inserted dependency
	 * @param currentNode the node of the test element to be added
	 * @param currentAnchor the test element to be added
	 * @param outerClass the outer test scenario
	 * @param previousAnchor the previous sibling test element
	 * @return {@code true} if the inserted test element was linked
	 */
	private boolean insertInnerClassTestElement(HashMap<String, TestElementAnchor> testItems, TestElementAnchor parentAnchor, TestElementAnchor insertAnchor, ConfigSection.TreeNode currentNode, TestElementAnchor currentAnchor, Class<?> outerClass, TestElementAnchor previousAnchor)
	{
		boolean result = false;

		String outerName = outerClass.getName();
		if (parentAnchor.name.equals(outerName))
		{
			result = linkInsertedTestElement(testItems, parentAnchor, insertAnchor, currentNode, currentAnchor);
		}
		else if (!TestScenario.class.isAssignableFrom(outerClass))
		{
			logError("outer class " + outerName + " of " + insertAnchor + " (for " + currentAnchor + ") is not derived from class TestScenario");
		}
		else
		{
			TestElementAnchor outerAnchor = parentAnchor.get(outerClass.asSubclass(TestElement.class));
			
			if (outerAnchor != null)
			{
				result = linkInsertedTestElement(testItems, outerAnchor, insertAnchor, currentNode, currentAnchor);
			}
			else
			{
				result = insertTestElement(testItems, outerClass.asSubclass(TestElement.class), parentAnchor, insertAnchor, currentNode, currentAnchor, previousAnchor);
			}
		}

		return result;
	}
	
	
	
	/**
	 * If no dependency anchor exists the dependency needs to be instantiated and put right in front of the current test element.
	 * @param testItems the available test elements
	 * @param parentAnchor the parent test element
	 * @param insertAnchor the inserted dependency
	 * @param currentNode the node of the test element to be added
	 * @param currentAnchor the test element to be added
	 * @param depClass the dependent test element class
	 * @param previousAnchor the previous sibling test element
	 * @return {@code true} if the inserted test element was linked
	 */
	private boolean insertDependentTestElement(HashMap<String, TestElementAnchor> testItems, TestElementAnchor parentAnchor, TestElementAnchor insertAnchor, ConfigSection.TreeNode currentNode, TestElementAnchor currentAnchor, Class<? extends TestElement> depClass, TestElementAnchor previousAnchor)
	{
		boolean result = false;
		
		if (TestScenario.class.isAssignableFrom(depClass))
		{
			if (parentAnchor.name.equals(depClass.getName()))
			{
				result = linkInsertedTestElement(testItems, parentAnchor, insertAnchor, currentNode, currentAnchor);
			}
			else
			{
				// the dependency may already exist below the parent
				TestElementAnchor depAnchor = parentAnchor.get(depClass.asSubclass(TestElement.class));
				if(depAnchor != null)
				{
					result = linkInsertedTestElement(testItems, depAnchor, insertAnchor, currentNode, currentAnchor);
				}
				else
				{
					result = insertTestElement(testItems, depClass, parentAnchor, insertAnchor, currentNode, currentAnchor, previousAnchor);
				}
			}
		}
		else if (TestCase.class.isAssignableFrom(depClass))
		{
			if (previousAnchor != null && previousAnchor.name.equals(depClass.getName()))
			{
				result = linkInsertedTestElement(testItems, previousAnchor, insertAnchor, currentNode, currentAnchor);
			}
			else
			{
				result = insertTestElement(testItems, depClass, parentAnchor, insertAnchor, currentNode, currentAnchor, previousAnchor);
			}
		}
		else
		{
			logError("failed to create " + depClass.getName() + " for dependecy of " + insertAnchor + " (for " + currentAnchor + ", it is neither derived from class TestCase nor from class TestScenario)");
		}
		
		return result;
	}
	
	
	
	/**
	 * Sort all test elements of the test preparations and the test tree (recursively).
	 */
	private void sortTestElementTree(TestElementAnchor toSort)
	{
		// Each node's children are sorted before recursing into them, and the preparations at the
		// root are included.
		toSort.sort();

		for (TestElementAnchor child : toSort)
		{
			sortTestElementTree(child);
		}
	}



	/**
	 * Deletes outdated JAR archives of the class path of the given section.
	 *  
	 * @param testSet contains the classpath of the adapters
	 */
	private void deleteOutdatedJARs(ConfigSection testSet) 
	{
		HashMap<String,JarFileVersion> jars = new HashMap<String,JarFileVersion>();
		JarFileVersion jar;
		JarFileVersion previous;
		
		// An empty classpath yields one empty entry, which fails to open and is ignored like any
		// other failure.
		for (String element : testSet.getValue(".classpath", "").split(";"))
		{
			try
			{
				jar = new JarFileVersion(element);
				previous = jars.get(jar.getName());
				if (previous == null)
				{
					jars.put(jar.getName(), jar);
				}
				// Only the older of two archives with the same file name is deleted, and the map
				// keeps the previously seen entry.
				if (jar.isOlderThan(previous))
				{
					if (jar.delete())
					{
						jars.put(previous.getName(), previous);
						logWarning("deleted outdated JAR archive " + jar.toString());
					}
				}
				else
				{
					if (previous.isOlderThan(jar))
					{
						if (previous.delete())
						{
							logWarning("deleted outdated JAR archive " + previous.toString());
						}
					}
				}
			}
			catch (Exception x)
			{
				// ignore all exceptions
			}
		}
	}

	
	
	/**
	 * Sets the accessible configuration of the test run for static access by the {@link LogUtil}.
	 */
	@SuppressWarnings("serial")
	private void setConfiguration()
	{
		synchronized (TRex.class)
		{
			// This is a static method, so it is invoked with a null receiver.
			Reflector.invoke(LOG_UTIL_SET_CONFIGURATION, null, configuration);
		}
	}
	
	
	
	/**
	 * Sets the accessible context of the test run for static access by the {@link LogUtil}.
	 */
	@SuppressWarnings("serial")
	private void setContext()
	{
		synchronized (TRex.class)
		{
			Reflector.invoke(LOG_UTIL_SET_CONTEXT, null, context);
		}
	}
	
	
	
	/**
	 * Runs specified test cases and/or test sets using the configuration file given on the command line.<br><br>
	 * If no test case or test set is specified, all test cases will be executed.<br><br>
	 * Usage:<br>
	 * <code>TRex [-ts test-set] [-tc test-case] &lt config-/ log-file &gt [test-set-1] [test-set-2] ... [test-set-n]</code><br><br> 
	 * TRex exits with 0 if the test run was executed without error and passed, and with 1 for any other result.
	 * @param args test sets or test cases that should be run
	 */
	@SuppressFBWarnings(value="LI_LAZY_INIT_STATIC", justification="not a problem, main() is never called by multiple threads")
	public static void main(String... args)
	{
		Result result = null;
		try
		{
			if (args.length < 1)
			{
				throw new IllegalArgumentException("Usage: TRex [-ts test-set] [-tc test-case] <config-/log-file> [ <test-set-1> [ <test-set-2> [ ... ] ] ]");
			}

			TRex trex = createTestRun();
			Throwable error = null;

			// parse command line arguments

			HashSet<String> testSets = new HashSet<String>();
			HashSet<String> testCases = new HashSet<String>();
			String cfgFile = null;
			
			char type = ' ';

			for (String arg : args)
			{
				// Options match by prefix. "-ts", "-tc", "-o" and "-root" each apply to the next
				// argument only.
				if(arg.startsWith("-ts"))
				{
					type = 'S';
				}
				else if(arg.startsWith("-tc"))
				{
					type = 'C';
				}
				else if(arg.startsWith("-o"))
				{
					type = 'O';
				}
				else if(arg.startsWith("-root"))
				{
					type = 'R';
				}
	
				else
				{
					if(type == 'R')
					{
						rootPath = arg;
						type = ' ';
					}
					else if(type == 'O')
					{
						outDir = arg;
						// The output directory is created at once if it does not exist yet.
						if(!new File(outDir).exists())
						{
						new File(outDir).mkdirs();
						}
						type = ' ';						
					}
					else if (type == 'C')
					{
						testCases.add(arg);
						type = ' ';
					}
					else if (cfgFile == null && type == ' ')
					{
						// The first plain argument is the configuration file. Later plain
						// arguments and "-ts" values become test sets.
						cfgFile = arg;
					}
					else
					{
						testSets.add(arg);							
						type = ' ';
					}
				}
			}
			

			// configuration and execution of the test run

			try
			{
				trex.configure(new File(cfgFile), testSets, testCases);
				trex.init();
				trex.setupTestElements(testSets);
	
				// execution (including cleanup)
				trex.run();
				// Only a passed result yields exit code 0. Any exception leaves result null, which
				// gives exit code 1.
				if (trex.cleanup().hasPassed())
				{
					result = Result.OK;
				}
			}
			catch (Exception x)
			{
				error = x;
			}
			catch (Error e)
			{
				error = e;
				if (e instanceof VirtualMachineError || e instanceof ThreadDeath)
				{
					throw e;
				}
				// For recoverable errors the active run is released here, because cleanup may not
				// have reached that step.
				currentTestRun = null;
			}
			finally
			{
				// Streams are restored first so that the error report reaches the console.
				System.setErr(trex.sysErr);
				System.setOut(trex.sysOut);

				if (error != null)
				{
					trex.logError("TRex failed: " + error, error);
					if (!guiMode)
					{
						// Buffered records are replayed to a temporary console handler, so errors
						// from before the handler setup are shown too.
						if (buffer == null)
						{
							TRexLogger.LOGGER.addHandler(buffer = new BufferingHandler());
						}
						ConsoleHandler console = new ConsoleHandler();
						console.setLevel(Level.ALL);
						Handler[] oldHandlers = TRexLogger.LOGGER.getHandlers();
						TRexLogger.LOGGER.addHandler(console);
						for (Handler handler : oldHandlers)
						{
							if (handler instanceof BufferingHandler)
							{
								((BufferingHandler)handler).replay(TRexLogger.LOGGER);
							}
						}
						buffer.replay(TRexLogger.LOGGER);
						buffer = null;
						console.close();
					}
				}

				trex.cleanupMonitoringControlling();
				trex.cleanupLogging();
			}

		}
		finally
		{
			// System.exit runs even when an exception is propagating, so such an exception (for
			// example the usage message) is never reported; it only yields exit code 1.
			System.exit(result == Result.OK ? 0 : 1);
		}
	}



	/**
	 * Sets the GUI mode.
	 * In GUI mode no QuickView log handler is created and no {@link ConsoleHandler} is registered when the test run fails in {@link #main(String...)}.
	 * @param pGuiMode {@code true} to enable the GUI mode
	 */
	public static void setGuiMode(boolean pGuiMode)
	{
		guiMode = pGuiMode;
	}


	
	/**
	 * Creates a test run.
	 * The state of the test run is {@link TestState#NOT_EXECUTED}.
	 * @return a test run
	 */
	public static TRex createTestRun()
	{
		synchronized (TRex.class)
		{
			if (currentTestRun != null)
			{
				throw new IllegalStateException("cannot create a test run as long as " + currentTestRun + " is not finished");
			}

			// The shared logger is reset for the new run. Records are buffered until setupLogging
			// attaches the configured handlers.
			TRexLogger.LOGGER.setLevel(Level.ALL);
			TRexLogger.LOGGER.setFilter(null);
			TRexLogger.LOGGER.setUseParentHandlers(false);
			TRexLogger.LOGGER.addHandler(buffer = new BufferingHandler());
			Throwable caught = null;

			try
			{
				// The run is created only through LogWrapper, matching the factory method
				// registered in the static initializer.
				currentTestRun = LogWrapper.newInstance(TRex.class);
			}
			catch (Throwable t)
			{
				caught = t;
			}
			finally
			{
				// This is checked in finally so that any failure, including an Error, ends up as
				// an IllegalStateException with the original cause.
				if (currentTestRun == null)
				{
					throw new IllegalStateException("failed to create a test run", caught);
				}
			}
			return currentTestRun;
		}
	}



	/**
	 * Returns the current test run.
	 * @return the current test run or {@code null}
	 */
	public static TRex getCurrentTestRun()
	{
		return currentTestRun;
	}
	

	
	/**
	 * Redirects System.out and System.err to the log streams (if someone else has replaced them) and logs pending output for the given caller.
	 * Afterwards threads that terminated with an uncaught exception are handled.
	 * 
	 * @param clazz the caller class that produces output
	 * @param method the caller method that produces output
	 */
	static void captureStdOutErr(Class<?> clazz, String method)
	{
		// Output flushed next is attributed to the given caller. The attribution is cleared
		// afterwards so later output is not misattributed.
		outLogStream.setCallerClassAndMethod(clazz, method);
		errLogStream.setCallerClassAndMethod(clazz, method);
		
		// The log streams are reinstalled if anything replaced System.out or System.err.
		if ((logOut != null) && (System.out != logOut))
		{
			System.setOut(logOut);
		}
		
		if ((logErr != null) && (System.err != logErr))
		{
			System.setErr(logErr);
		}
		
		// flushes the streams
		System.out.println();
		System.err.println();
		
		outLogStream.setCallerClassAndMethod(null, null);
		errLogStream.setCallerClassAndMethod(null, null);

		// handles threads that terminated with an uncaught exception
		handleTerminatedThreads();
	}



	/**
	 * Handle terminated threads.
	 * Logs the errors of threads that terminated with an uncaught exception; a {@link TerminationError} of such a thread is rethrown.
	 */
	private static void handleTerminatedThreads()
	{
		if (currentTestRun != null)
		{
			ThreadError error;
			while (currentTestRun.threadsTerminatedUncaught.size() > 0)
			{
				error = currentTestRun.threadsTerminatedUncaught.remove(0);
				// A TerminationError from another thread is rethrown on the calling thread to stop
				// the run. Errors still queued stay for the next call.
				if (error.getCause() instanceof TerminationError)
				{
					throw (TerminationError)error.getCause();
				}
				else
				{
					try
					{
						LogUtil.logError(error.getMessage(), error.getCause());
					}
					catch (AssertionError ae)
					{
					    // ignored
					}
				}
			}
		}
	}



	/**
	 * Creates a test element class for a scenario that does not exist but is used in lists of test elements to define a hierarchy of test elements.
	 * The compiled scenario is cached in a file, prefixed by a checksum of its source.
	 * @param name the class name of the scenario
	 * @return the class object of the scenario
	 * @throws IOException if the process of creating the scenario failed
	 */
	@SuppressFBWarnings(value= {"RV_RETURN_VALUE_IGNORED_BAD_PRACTICE", "DE_MIGHT_IGNORE", "DM_DEFAULT_ENCODING"}, justification="file deletion is only a problem of file creation later fails too (which causes an error); do not bother users with exceptions when closing streams; platform default character encoding is OK")
	Class<? extends TestScenario> createScenario(String name) throws IOException
	{
		// Only the bare prefix gets a number. Each call yields "TRex$Container$1",
		// "TRex$Container$2" and so on, and the count restarts in every setupTestElements.
		if(TEST_CONTAINER_SCENARIO_NAME_PREFIX.equals(name))
		{
			name += ++containerCount; // makes the name of automatically created scenarios unique
		}
		// Dots become directories, so "a.b.C" is cached as <tmp>/trex/a/b/C.trx.sct.
		File clzfile = new File(SECTION_CLASS_DIR, name.replace('.', File.separatorChar) + ".trx.sct");
		File srcfile = new File(SECTION_CLASS_DIR, name.replace('.', File.separatorChar) + ".java");
		byte[] scenario = null;
		StringBuilder src = new StringBuilder();
		int pkgpos = name.lastIndexOf('.');

		if (pkgpos > 0)
		{
			// The post-increment moves past the dot. "a.b.C" gives package "a.b" and class "C",
			// and a name without a dot is used whole as the class name.
			src.append("package ").append(name.substring(0, pkgpos++)).append(";\n");
		}
		else
		{
			pkgpos = 0;
		}
		src.append("public class ").append(name.substring(pkgpos)).append(" extends ").append(TestScenario.class.getName()).append('\n').append('{').append('\n').append('}');
		
		String source = src.toString();
		// The JVM version is hashed together with the source, so a cached class compiled under a
		// different Java version fails the checksum check and is recompiled.
		byte[] checksum = getChecksum(System.getProperty("java.version") + source);

		if (clzfile.exists())
		{
			byte[] buffer = new byte[1<<16]; // 64kB buffer
			FileInputStream fis = null;
			ByteArrayOutputStream baos = null;
			
			try
			{
				int len;
				
				fis = new FileInputStream(clzfile);
				baos = new ByteArrayOutputStream((int)clzfile.length());
				while ((len = fis.read(buffer)) >= 0)
				{
					baos.write(buffer, 0, len);
				}
				scenario = baos.toByteArray();
				// The cache file holds 8 checksum bytes followed by the class bytes. A shorter
				// file or a mismatching prefix forces recompilation. The loader below skips the
				// first 8 bytes.
				if (scenario.length < 8 || !Arrays.equals(checksum, Arrays.copyOfRange(scenario, 0, 8)))
				{
					// no checksum or different checksum, needs recompilation
					scenario = null;
					// The input stream is closed before deleting so the open handle cannot hold
					// the file. Setting it to null keeps the finally block from closing it twice.
					fis.close(); fis = null;
					clzfile.delete();
					srcfile.delete();
				}
			}
			finally
			{
				try
				{
					if (baos != null)
					{
						baos.close();
					}
				}
				catch (IOException iox)
				{
					// ignore exception at close time
				}
				try
				{
					if (fis != null)
					{
						fis.close();
					}
				}
				catch (IOException iox)
				{
					// ignore exception at close time
				}
			}
		}
		
		if (scenario == null)
		{
			PrintStream srcOut = null;
			FileOutputStream clzOut = null;

			if (!clzfile.getParentFile().isDirectory())
			{
				clzfile.getParentFile().mkdirs();
			}

			try
			{
				// The compiler below works on the in-memory source string, not on this file.
				srcOut = new PrintStream(srcfile);
				srcOut.print(source);
			}
			finally
			{
				if(srcOut != null)
				{
					srcOut.close();
				}
			}

			byte[] code = MemoryCompiler.compile(source, "-g", "-nowarn");
			// Arrays.copyOf keeps the 8 checksum bytes and pads to the full length. The class
			// bytes are then copied in after them at offset 8.
			scenario = Arrays.copyOf(checksum, 8 + code.length);
			System.arraycopy(code, 0, scenario, 8, code.length);
			
			try
			{
				clzOut = new FileOutputStream(clzfile);
				clzOut.write(scenario);
			}
			finally
			{
				try
				{
					if (clzOut != null)
					{
						clzOut.close();
					}
				}
				catch (IOException iox)
				{
					// ignore exception at close time
				}
			}
		}
		
		// Offset 8 skips the checksum prefix so that only the class bytes are defined.
		return (Class<? extends TestScenario>) LOADER.loadClass(name, scenario, 8);
	}
	
	
	
	/**
	 * Creates an 8-byte checksum (hash) from the given {@link String}.
	 * @param string the string to check
	 * @return the 8-byte checksum
	 */
	private static byte[] getChecksum(String string)
	{
		long hash = 0;
		byte[] result = new byte[8];
		
		for (char c : string.toCharArray())
		{
			// This is a 31-based polynomial hash over the chars in a long, and overflow simply
			// wraps. For example, "ab" gives 97*31+98 = 3105.
			hash = hash * 31 + c;
		}

		// The bytes are stored big-endian. The hash 3105 (0x0C21) becomes six zero bytes followed
		// by 0x0C and 0x21.
		result[0] = (byte)(hash >> 56);
		result[1] = (byte)(hash >> 48);
		result[2] = (byte)(hash >> 40);
		result[3] = (byte)(hash >> 32);
		result[4] = (byte)(hash >> 24);
		result[5] = (byte)(hash >> 16);
		result[6] = (byte)(hash >> 8);
		result[7] = (byte)(hash);
		
		return result;
	}
	
	
	
	/**
	 * Utility class for reading jar file information.
	 */
	static final class JarFileVersion
	{
		SimpleDateFormat dateParser = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
		NumberFormat versionParser = NumberFormat.getNumberInstance(Locale.ENGLISH);
		private File jarFile;
		private String implementationTitle;
		private String implementationVersion;
		private Date date;
		/**
		 * NEGATIVE_INFINITY marks "no version parsed yet". It also blocks the comparison in
		 * isOlderThan.
		 */
		private double version = Double.NEGATIVE_INFINITY;


		JarFileVersion(String file) throws IOException
		{
			JarFile archive = null;

			jarFile = new File(file);

			try
			{
				Manifest manifest;
				if ((manifest = (archive = new JarFile(file)).getManifest()) != null)
				{
					implementationTitle = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_TITLE);
					implementationVersion = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);

					if (implementationVersion != null)
					{
						StringTokenizer tokenizer = new StringTokenizer(implementationVersion, " \t\n\r\f()[]{}<>");
						String token;

						while (tokenizer.hasMoreTokens())
						{
							// Once a date token has been parsed, the remaining tokens are skipped,
							// so a version number only counts if it comes before the date in
							// Implementation-Version. Tokens are split on whitespace and brackets.
							if ((token = tokenizer.nextToken()).length() > 0 && date == null)
							{
								try
								{
									date = dateParser.parse(token);
								}
								catch (ParseException px)
								{
									if(version == Double.NEGATIVE_INFINITY) // version not found until now
									{
										try
										{
											// NumberFormat parses the leading numeric part as a
											// decimal. "1.2.3" yields 1.2, and "2.10" yields 2.1,
											// which compares lower than "2.9".
											version = versionParser.parse(token).doubleValue();
										}
										catch (ParseException px2)
										{
										}
									}
								}
							}
						}
					}
				}
			}
			finally
			{
				try
				{
					if (archive != null)
					{
						archive.close();
					}
				}
				catch (IOException iox)
				{
					// ignore exception at close time
				}
			}
		}



		String getName()
		{
			return jarFile.getName();
		}



		@Override
		public String toString()
		{
			return implementationVersion != null ? jarFile.getPath() + " [" + implementationVersion + ']' : jarFile.getPath();
		}



		boolean isOlderThan(JarFileVersion other)
		{
			boolean result = false;

			if (other != null && implementationTitle != null && other.implementationTitle != null && date != null && other.date != null && version != Double.NEGATIVE_INFINITY && other.version != Double.NEGATIVE_INFINITY)
			{
				// Older means the same file name (ignoring case), the same Implementation-Title, a
				// strictly lower version, and a date that is not later. A manifest missing a
				// title, a date or a version never counts as older.
				result = jarFile.getName().equalsIgnoreCase(other.getName()) && implementationTitle.equalsIgnoreCase(other.implementationTitle) && version < other.version && (date.before(other.date) || date.equals(other.date));
			}

			return result;
		}



		boolean delete()
		{
			return jarFile.delete();
		}
	}



	/**
	 * Log threshold values.
	 */
	enum Threshold
	{
		/**
		 * A configured Threshold name maps to a java.util.logging level. DEBUG becomes FINE and
		 * NONE turns logging off.
		 */
		ALL(Level.ALL),
		DEBUG(Level.FINE),
		CONFIG(Level.CONFIG),
		INFO(Level.INFO),
		WARNING(Level.WARNING),
		ERROR(Level.SEVERE),
		NONE(Level.OFF);
		
		Level level;
		
		Threshold(Level level)
		{
			this.level = level;
		}
		
		Level level()
		{
			return level;
		}
	}
}
