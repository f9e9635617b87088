package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.data.Listener;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.internal.RuntimeError;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.internal.TerminationError;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.core.monitor.TestController;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;
import com.melnerio.offcard.trex.core.monitor.TestMonitorX;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * <p>
 * The test context provides access to the test environment of a test run.
 * </p>
 * 
 * <p>The TestContext holds the {@link Configuration}.
 * Whenever the context instantiates {@link Configurable} objects
 * it applies the configuration information using
 * {@link Configurable#configure(ConfigSection, Configuration)} and the following configuration sections:</p>
 * 
 * <ul>
 * <li>{@link Session}&nbsp-&nbsp<samp>Session/&lt;simple class name&gt;</samp>;</li>
 * <li>{@link CommandSet}&nbsp-&nbsp<samp>CommandSet/&lt;simple class name&gt;</samp>;</li>
 * <li>{@link Listener}&nbsp-&nbsp<samp>Listener/&lt;simple class name&gt;</samp>.</li>
 * </ul>
 * 
 * <p>
 * Apart from providing the environment, TestContext manages the registered test monitors
 * and test controllers and notifies them about test element events.
 * </p>
 *
 */
@Final
public class TestContext
{

    /**
     * The default test run ID format.
     * It is used if the <code>TRex.TestRunIDFormat</code> configuration property is absent from the configuration
     * or cannot be parsed.
     * See {@link SimpleDateFormat#SimpleDateFormat(String)} for the actual definition and use of the format string.
     */
    private static final String DEFAULT_TEST_RUN_ID_FORMAT = "'TRex'_yyyy-MM-dd_HH:mm:ss_'${user.name}_${COMPUTERNAME}'"; 

    /**
     * Spy on {@link Session#uniquePhysicalInterfaceID}.
     */
    private static final Field SESSION_UNIQUE_PHYSICAL_INTERFACE_ID = Reflector.getAccessibleField(Session.class, "uniquePhysicalInterfaceID"); //$NON-NLS-1$
    
    /**
     * The {@linkplain LogWrapper#WRAPPER_PREFIX wrapper prefix}.
     */
    private static final String WRAPPER_PREFIX = (String)Reflector.getField(Reflector.getAccessibleField(LogWrapper.class, "WRAPPER_PREFIX"), null); //$NON-NLS-1$
    
    /** The configuration used by the tested Suite. */
    private final Configuration configuration;
    /** The test-run ID for the current Suite. */
    final String testRunID;
    /** The test element representing the Suite. */
    private TestElementAnchor rootTest;
    /** The test element currently under execution. */
    private TestElementAnchor currentTest;
    /** The test execution method/phase. */
    private TestMonitor.Method currentMethod;
    
    /** All registered monitors. */
    private CopyOnWriteArrayList<TestMonitor> monitors;
    /**
     * Monitors with additional interface {@link TestMonitorX} to be notified
     * when test elements change their parameter values
     * {@link TestMonitorX#parameterValuesChanged(TestElementAnchor) parameterValuesChanged()}.
     * <p><strong>Invariant:</strong> <code>monitorx&sube;monitors</code></p>
     */
    private CopyOnWriteArrayList<TestMonitorX> monitorxs;
    /**
     * Controllers with additional interface {@link TestController} to be notified
     * in order to control the test workflow.
     * <p><strong>Invariant:</strong> <code>controllers&sube;monitors</code></p>
     * @see TestController
     */
    private CopyOnWriteArrayList<TestController> controllers;
    
    /** Indicates whether the monitors have been initialized. */
    private boolean monitorsInitialized;
    /** The timeout enabled state for the Suite. */
    private boolean timeoutsEnabled;
    
    /**
     * Creates the test context using the specified configuration.
     * @param cfg the configuration used by the test framework for the current Suite.
     */
    @NotLogged
    protected TestContext(Configuration cfg)
    {
        if (cfg==null)
        {
            throw new NullPointerException("cfg"); //$NON-NLS-1$
        }
        configuration=cfg;
        rootTest=null;
        currentTest=null;
        currentMethod=TestMonitor.Method.NONE_OR_OTHER;
        monitors=new CopyOnWriteArrayList<TestMonitor>();
        monitorxs=new CopyOnWriteArrayList<TestMonitorX>();
        controllers=new CopyOnWriteArrayList<TestController>();
        monitorsInitialized=false;
        /*
         * Create the test run id using the configuration property.
         */
        Date now=new Date();
        ConfigSection section=configuration.getSection(TRex.class.getSimpleName());
        String idPattern=section.getValue("TestRunIDFormat",DEFAULT_TEST_RUN_ID_FORMAT); //$NON-NLS-1$
        boolean replace=section.getValue("TestRunIDReplaceBlanks",true); //$NON-NLS-1$
        String replaceCh=section.getValue("TestRunIDReplaceChar","_"); //$NON-NLS-1$ //$NON-NLS-2$
        SimpleDateFormat idFormat;
        try
        {
            idFormat=new SimpleDateFormat(idPattern);
        }
        catch (IllegalArgumentException iax)
        {
            LogUtil.logWarning("parsing TestRunIDFormat caused "+iax.toString()+", using default format "+DEFAULT_TEST_RUN_ID_FORMAT); //$NON-NLS-1$ //$NON-NLS-2$
            idFormat=new SimpleDateFormat(DEFAULT_TEST_RUN_ID_FORMAT);
        }
        String id=idFormat.format(now);
        /*
         * Resolve replacement patterns ${property} or ${ENVVAR}.
         */
        int off;
        while ((off=id.lastIndexOf("${"))>=0) //$NON-NLS-1$
        {
            try
            {
                String key=id.substring(off+2,id.indexOf('}',off+2));
                String val=System.getProperty(key.trim());
                if (val==null)
                {
                    val=System.getenv(key.trim());
                }
                if (val==null)
                {
                    val=key.trim();
                }
                id=id.substring(0,off)+val+id.substring(off+key.length()+3);
            }
            catch (IndexOutOfBoundsException ioobx)
            {
                LogUtil.logWarning("unmatched '{' in TestRunIDFormat caused "+ioobx.toString()+", using default format "+DEFAULT_TEST_RUN_ID_FORMAT); //$NON-NLS-1$ //$NON-NLS-2$
                id=new SimpleDateFormat(DEFAULT_TEST_RUN_ID_FORMAT).format(now);
            }
        }
        /*
         * Replace blanks with _ to generate a valid and visually nice test run id.
         */
        if (replace)
        {
            char repl=replaceCh.length()==0?'_':replaceCh.charAt(0);
            if (Character.isWhitespace(repl))
            {
                repl='_';
            }
            id=id.replace(' ',repl).replace('\t',repl).replace('\r',repl).replace('\n',repl).replace('\u000B',repl).replace('\f',repl);
        }
        testRunID=id;
        
        timeoutsEnabled=section.getValue("TimeoutEnabled",true); //$NON-NLS-1$
        
        /*
         * Reset session unique IDs for each test run.
         */
        Reflector.setField(SESSION_UNIQUE_PHYSICAL_INTERFACE_ID,null,0);
    }
    
    /**
     * Sets the root test element.
     * @param root the root test element for the Suite.
     */
    final synchronized void setRootTestElement(TestElementAnchor root)
    {
        rootTest=root;
    }
    
    /**
     * Sets the current test element.
     * @param current the current test element for the Suite.
     */
    final void setCurrentTest(TestElementAnchor current)
    {
        currentTest=current;
    }
    
    /**
     * Returns the current test element.
     * @return the current test element.
     */
    @NotLogged
    public TestElementAnchor getCurrentTest()
    {
        return currentTest;
    }
    
    /**
     * Returns the configuration.
     * @return the configuration.
     */
    final Configuration getConfiguration()
    {
        return configuration;
    }
    
	/**
	 * Returns the test run ID for the current Suite.
	 * The ID is generated when TestContext is instantiated. It takes the
	 * {@link SimpleDateFormat#SimpleDateFormat(String)} pattern from configuration property 
	 * TRex.TestRunIDFormat, using the platform default locale.
	 * If unspecified, the property defaults to
	 * <samp>&apos;TRex&apos;_yyyy-MM-dd_HH:mm:ss_&apos;${user.name}_${COMPUTERNAME}&apos;</samp>
	 * Patterns in the form <samp>${property}</samp> or <samp>${environment-variable}</samp>
	 * are replaced with either system property or environment variable values.
	 * Unless TRex.TestRunIDReplaceBlanks is false, whitespace is replaced with the first
	 * character of TRex.TestRunIDReplaceChar (or <samp>_</samp>).
	 * @return the test run ID for the current Suite.
	 */
	@NotLogged
    public String getTestRunID()
    {
        return testRunID;
    }
    
    /**
     * Indicates the timeout enabled state for the Suite.
     * @return true if timeouts are enabled, false otherwise.
     */
    @NotLogged
    public boolean isTimeoutEnabled()
    {
        return timeoutsEnabled;
    }
    
    /**
     * <p>Creates a {@link CommandSet} object of the specified class, passing the optional parameters
     * to its constructor.</p>
     * <p>If the command set is {@link Configurable}, it is configured using the configuration section
     * <samp>CommandSet/&lt;simple class name&gt;</samp>.</p>
     * @param cmdset the CommandSet subclass whose constructor is called.
     * @param parameters optional parameters passed to the constructor.
     * @return a new CommandSet subclass object, or null if it could not be created.
     */
    @SuppressWarnings("unchecked")
    public <CS extends CommandSet> CS createCommandSet(Class<CS> cmdset,@LogFormat(format=Form.VAR_ARGS) Object... parameters)
    {
    	CS result=null;
        try
        {
            result=LogWrapper.newInstance(cmdset,parameters);
        }
        catch (Exception x)
        {
            /*
             * Re-log the exception with an appropriate message.
             * Additionally set the test element state to FAILED_INTERNAL.
             */
            TRexLogger.LOGGER.logp(LogEvent.ERROR,TestContext.class,"createCommandSet","failed to create command set "+cmdset.getName(),x);
            if (currentTest!=null)
            {
                currentTest.updateState(TestState.FAILED_INTERNAL);
            }
            assert false:x;
        }
        try
        {
            if (result instanceof Configurable)
            {
                ((Configurable)result).configure(configuration.getSection(CommandSet.class.getSimpleName()+"/"+ClassUtil.getSimpleClassName(cmdset)),configuration); //$NON-NLS-1$
            }
        }
        catch (Exception x)
        {
            /*
             * Re-log the exception with an appropriate message.
             * Additionally set the test element state to FAILED_INTERNAL.
             */
            TRexLogger.LOGGER.logp(LogEvent.ERROR,TestContext.class,"createCommandSet","failed to configure command set "+cmdset.getName(),x);
            if (currentTest!=null)
            {
                currentTest.updateState(TestState.FAILED_INTERNAL);
            }
            assert false:x;
        }
    	return result;
    }

    /**
     * <p>Creates a {@link Session} object of the specified class, passing the optional parameters
     * to its constructor.</p>
     * <p>If the session is {@link Configurable}, it is configured using the configuration section
     * <samp>Session/&lt;simple class name&gt;</samp>.</p>
     * @param session the session class to be instantiated.
     * @param parameters the session parameters.
     * @return a new session, or null if it could not be created.
     */
    @SuppressWarnings("unchecked")
    public <S extends Session<?,?,?>> S createSession(Class<S> session,@LogFormat(format=Form.VAR_ARGS) Object... parameters)
    {
    	S result=null;
        try
        {
            result=LogWrapper.newInstance(session,parameters);
        }
        catch (Exception x)
        {
            /*
             * Re-log the exception with an appropriate message.
             * Additionally set the test element state to FAILED_INTERNAL.
             */
            TRexLogger.LOGGER.logp(LogEvent.ERROR,TestContext.class,"createSession","failed to create session "+session.getName(),x);
            if (currentTest!=null)
            {
                currentTest.updateState(TestState.FAILED_INTERNAL);
            }
            assert false:x;
        }
        try
        {
            if (result instanceof Configurable)
            {
                ((Configurable)result).configure(configuration.getSection(Session.class.getSimpleName()+"/"+ClassUtil.getSimpleClassName(session)),configuration); //$NON-NLS-1$
            }
        }
        catch (Exception x)
        {
            /*
             * Re-log the exception with an appropriate message.
             * Additionally set the test element state to FAILED_INTERNAL.
             */
            TRexLogger.LOGGER.logp(LogEvent.ERROR,TestContext.class,"createSession","failed to configure session "+session.getName(),x);
            if (currentTest!=null)
            {
                currentTest.updateState(TestState.FAILED_INTERNAL);
            }
            assert false:x;
        }
        return result;
    }

    /**
     * <p>Creates a {@link Listener} object of the specified class, passing the optional parameters
     * to its constructor.
     * It provides the same behavior as {@link #createCommandSet(Class, Object[])}.</p>
     * <p>If the listener is {@link Configurable}, it is configured using the configuration section
     * <samp>Listener/&lt;simple class name&gt;</samp>.</p>
     * @param listener the listener class to be instantiated.
     * @param parameters the listener parameters.
     * @return a new listener, or null if it could not be created.
     */
    @SuppressWarnings("unchecked")
    public <L extends Listener<?,?>> L createListener(Class<L> listener,@LogFormat(format=Form.VAR_ARGS) Object... parameters)
    {
    	L result=null;
        try
        {
            result=LogWrapper.newInstance(listener,parameters);
        }
        catch (Exception x)
        {
            /*
             * Re-log the exception with an appropriate message.
             * Additionally set the test element state to FAILED_INTERNAL.
             */
            TRexLogger.LOGGER.logp(LogEvent.ERROR,TestContext.class,"createListener","failed to create listener "+listener.getName(),x);
            if (currentTest!=null)
            {
                currentTest.updateState(TestState.FAILED_INTERNAL);
            }
            assert false:x;
        }
        try
        {
            if (result instanceof Configurable)
            {
                ((Configurable)result).configure(configuration.getSection(Listener.class.getSimpleName()+"/"+ClassUtil.getSimpleClassName(listener)),configuration); //$NON-NLS-1$
            }
        }
        catch (Exception x)
        {
            /*
             * Re-log the exception with an appropriate message.
             * Additionally set the test element state to FAILED_INTERNAL.
             */
            TRexLogger.LOGGER.logp(LogEvent.ERROR,TestContext.class,"createListener","failed to configure listener "+listener.getName(),x);
            if (currentTest!=null)
            {
                currentTest.updateState(TestState.FAILED_INTERNAL);
            }
            assert false:x;
        }
        return result;
    }

    /**
     * Registers a test monitor with the TRex runtime.
     * This method adds the specified test monitor to an internal list of
     * test monitors that receive test element events during a test run.
     * If the monitors are already initialized, the new monitor is initialized first.
     * If the monitor was already added, this method does nothing, i.e. the 
     * same monitor may not receive test element events twice.
     * <p>The order of monitors in the monitor list follows the registration order.
     * This means that the first monitor added also gets notified first.</p>
     * @param monitor the monitor to be registered.
     * @return true if the monitor was actually added, false otherwise (for example, if
     * the monitor was already added).
     */
    public synchronized boolean addTestMonitor(@LogFormat(format=Form.SIMPLE_CLASS_NAME) TestMonitor monitor)
    {
        boolean result=false;
        if ((monitor!=null) && !monitors.contains(monitor))
        {
            try
            {
                if (monitorsInitialized)
                {
                    monitor.init(rootTest,testRunID);
                }
                monitors.add(monitor);
                if (monitor instanceof TestMonitorX)
                {
                    monitorxs.add((TestMonitorX)monitor);
                }
                if (monitor instanceof TestController)
                {
                    controllers.add((TestController)monitor);
                }
                result=true;
            }
            catch (Throwable t)
            {
                /*
                 * Log and swallow errors or throw them.
                 */
                if (!(t instanceof RuntimeError))
                {
                    LogUtil.logError(ClassUtil.getSimpleClassName(monitor.getClass())+" deactivated because its init() caused "+ClassUtil.getSimpleClassName(t.getClass()),t); //$NON-NLS-1$
                }
                if ((t instanceof Error) && !(t instanceof AssertionError))
                {
                    throw (Error)t;
                }
            }
        }
        return result;
    }

    /**
     * Removes a test monitor from the TRex runtime.
     * This method removes the specified monitor
     * from the internal list of test monitors, i.e. the test monitor will no
     * longer receive test element events.
     * If the monitors are initialized, the removed monitor is exited.
     * @param monitor the monitor to be removed.
     * @return true if the monitor was actually removed, false otherwise.
     * @see #addTestMonitor(TestMonitor)
     */
    public synchronized boolean removeTestMonitor(@LogFormat(format=Form.SIMPLE_CLASS_NAME) TestMonitor monitor)
    {
        boolean result=false;
        if (monitors.contains(monitor))
        {
            monitors.remove(monitor);
            monitorxs.remove(monitor);
            controllers.remove(monitor);
            if (monitorsInitialized)
            {
                try 
                {
                    monitor.exit(rootTest);
                }
                catch (Throwable t)
                {
                    /*
                     * Log and swallow errors or throw them.
                     */
                    if (!(t instanceof RuntimeError))
                    {
                        LogUtil.logError(ClassUtil.getSimpleClassName(monitor.getClass())+" deactivated because its exit() caused "+ClassUtil.getSimpleClassName(t.getClass()),t); //$NON-NLS-1$
                    }
                    if ((t instanceof Error) && !(t instanceof AssertionError))
                    {
                        throw (Error)t;
                    }
                }
            }
            result=true;
        }
        return result;
    }
    
    /**
     * <p>Determines whether the specified test monitor is active.
     * Monitors may be removed due to an exception being thrown when invoking some of their interface methods.</p>
     * <p>The monitor is only found if the instance passed in as parameter here is 
     * the instance currently registered with the TestContext.
     * Use {@link #getTestMonitor(Class)} if you intend to search by class instead.</p>
     * @param monitor the monitor to be checked.
     * @return true if the monitor is present, false otherwise.
     */
    public boolean isTestMonitorPresent(@LogFormat(format=Form.SIMPLE_CLASS_NAME) TestMonitor monitor) 
    {
        for (TestMonitor m:monitors)
        {
        	if (m==monitor)
        	{
                return true;
        	}
        }
        return false;
    }
    
    /**
     * Returns the first registered test monitor whose class is exactly the specified class.
     * @param monitorClass the monitor class to search for.
     * @return the monitor, or null if none is registered.
     */
    @SuppressWarnings("unchecked")
	public <T extends TestMonitor> T getTestMonitor(@LogFormat(format=Form.SIMPLE_CLASS_NAME) Class<T> monitorClass) 
    {
        for (TestMonitor monitor:monitors)
        {
            if (monitor.getClass()==monitorClass)
            {
                return monitorClass.cast(monitor);
            }
        }
        return null;
    }
    
    
    /**
     * Fires the init event on all test monitors.
     */
    final void fireMonitorInit()
    {
        synchronized (this)
        {
            try
            {
                for (TestMonitor monitor:monitors)
                {
                    try
                    {
                        monitor.init(rootTest,testRunID);
                        TRex.captureStdOutErr(null,null);
                    }
                    catch (Throwable t)
                    {
                        TRex.captureStdOutErr(null,null);
                        /*
                         * Remove misbehaving monitors, log and swallow errors or throw them.
                         */
                        if (!(t instanceof RuntimeError))
                        {
                            monitors.remove(monitor);
                            monitorxs.remove(monitor);
                            controllers.remove(monitor);
                            LogUtil.logError(ClassUtil.getSimpleClassName(monitor.getClass())+" deactivated because its init() caused "+ClassUtil.getSimpleClassName(t.getClass()),t); //$NON-NLS-1$
                        }
                        if ((t instanceof Error) && !(t instanceof AssertionError))
                        {
                            throw (Error)t;
                        }
                    }
                }
            }
            finally
            {
                monitorsInitialized=true;
            }
        }
    }
    
    /**
     * Fires the exit event on all test monitors.
     */
    final void fireMonitorExit()
    {
        synchronized (this)
        {
            try
            {
                for (TestMonitor monitor:monitors)
                {
                    try
                    {
                        monitor.exit(rootTest);
                        TRex.captureStdOutErr(null,null);
                    }
                    catch (Throwable t)
                    {
                        TRex.captureStdOutErr(null,null);
                        /*
                         * Remove misbehaving monitors, log and swallow errors or throw them.
                         */
                        if (!(t instanceof RuntimeError))
                        {
                            monitors.remove(monitor);
                            monitorxs.remove(monitor);
                            controllers.remove(monitor);
                            LogUtil.logError(ClassUtil.getSimpleClassName(monitor.getClass())+" deactivated because its exit() caused "+ClassUtil.getSimpleClassName(t.getClass()),t); //$NON-NLS-1$
                        }
                        if ((t instanceof Error) && !(t instanceof AssertionError))
                        {
                            throw (Error)t;
                        }
                    }
                }
            }
            finally
            {
                monitorsInitialized=false;
            }
        }
    }
    
    
    /**
     * Fires the starting event on all test monitors.
     * @param tea the test element whose starting event is fired.
     */
    final void fireTestStarting(TestElementAnchor tea)
    {
        synchronized (this)
        {
            for (TestMonitor monitor:monitors)
            {
                try
                {
                    monitor.starting(tea);
                    TRex.captureStdOutErr(null,null);
                }
                catch (Throwable t)
                {
                    TRex.captureStdOutErr(null,null);
                    /*
                     * Remove misbehaving monitors, log and swallow errors or throw them.
                     */
                    if (!(t instanceof RuntimeError))
                    {
                        monitors.remove(monitor);
                        monitorxs.remove(monitor);
                        controllers.remove(monitor);
                        LogUtil.logError(ClassUtil.getSimpleClassName(monitor.getClass())+" deactivated because its starting() caused "+ClassUtil.getSimpleClassName(t.getClass()),t); //$NON-NLS-1$
                    }
                    if ((t instanceof Error) && !(t instanceof AssertionError))
                    {
                        throw (Error)t;
                    }
                }
            }
        }
    }
    
    /**
     * Fires the finished event on all test monitors.
     * @param tea the test element whose finished event is fired.
     */
    final void fireTestFinished(TestElementAnchor tea)
    {
        synchronized (this)
        {
            for (TestMonitor monitor:monitors)
            {
                try
                {
                    monitor.finished(tea);
                    TRex.captureStdOutErr(null,null);
                }
                catch (Throwable t)
                {
                    TRex.captureStdOutErr(null,null);
                    /*
                     * Remove misbehaving monitors, log and swallow errors or throw them.
                     */
                    if (!(t instanceof RuntimeError))
                    {
                        monitors.remove(monitor);
                        monitorxs.remove(monitor);
                        controllers.remove(monitor);
                        LogUtil.logError(ClassUtil.getSimpleClassName(monitor.getClass())+" deactivated because its finished() caused "+ClassUtil.getSimpleClassName(t.getClass()),t); //$NON-NLS-1$
                    }
                    if ((t instanceof Error) && !(t instanceof AssertionError))
                    {
                        throw (Error)t;
                    }
                }
            }
        }
    }
    
    /**
     * Fires the skipped event on all test monitors.
     * @param tea the test element whose skipped event is fired.
     */
    final void fireTestSkipped(TestElementAnchor tea)
    {
        synchronized (this)
        {
            for (TestMonitor monitor:monitors)
            {
                try
                {
                    monitor.skipped(tea);
                    TRex.captureStdOutErr(null,null);
                }
                catch (Throwable t)
                {
                    TRex.captureStdOutErr(null,null);
                    /*
                     * Remove misbehaving monitors, log and swallow errors or throw them.
                     */
                    if (!(t instanceof RuntimeError))
                    {
                        monitors.remove(monitor);
                        monitorxs.remove(monitor);
                        controllers.remove(monitor);
                        LogUtil.logError(ClassUtil.getSimpleClassName(monitor.getClass())+" deactivated because its skipped() caused "+ClassUtil.getSimpleClassName(t.getClass()),t); //$NON-NLS-1$
                    }
                    if ((t instanceof Error) && !(t instanceof AssertionError))
                    {
                        throw (Error)t;
                    }
                }
            }
        }
    }

    /**
     * Fires the accepted event on all test monitors.
     * @param tea the test element whose accepted event is fired.
     * @param criteria the annotation object containing the criteria.
     * @param accepted the result of the test element acceptance.
     */
    final void fireTestAccepted(TestElementAnchor tea, Annotation criteria, boolean accepted)
    {
        synchronized (this)
        {
            for (TestMonitor monitor:monitors)
            {
                try
                {
                    monitor.accepted(tea,criteria,accepted);
                    TRex.captureStdOutErr(null,null);
                }
                catch (Throwable t)
                {
                    TRex.captureStdOutErr(null,null);
                    /*
                     * Remove misbehaving monitors, log and swallow errors or throw them.
                     */
                    if (!(t instanceof RuntimeError))
                    {
                        monitors.remove(monitor);
                        monitorxs.remove(monitor);
                        controllers.remove(monitor);
                        LogUtil.logError(ClassUtil.getSimpleClassName(monitor.getClass())+" deactivated because its accepted() caused "+ClassUtil.getSimpleClassName(t.getClass()),t); //$NON-NLS-1$
                    }
                    if ((t instanceof Error) && !(t instanceof AssertionError))
                    {
                        throw (Error)t;
                    }
                }
            }
        }
    }
    
    
    /**
     * Fires the startingMethod event on all test monitors.
     * @param tea the test element whose startingMethod event is fired.
     * @param method the method/phase being started.
     */
    final void fireMethodStarting(TestElementAnchor tea, TestMonitor.Method method)
    {
        synchronized (this)
        {
            currentMethod=method;
            for (TestMonitor monitor:monitors)
            {
                try
                {
                    monitor.startingMethod(tea,method);
                    TRex.captureStdOutErr(null,null);
                }
                catch (Throwable t)
                {
                    TRex.captureStdOutErr(null,null);
                    /*
                     * Remove misbehaving monitors, log and swallow errors or throw them.
                     */
                    if (!(t instanceof RuntimeError))
                    {
                        monitors.remove(monitor);
                        monitorxs.remove(monitor);
                        controllers.remove(monitor);
                        LogUtil.logError(ClassUtil.getSimpleClassName(monitor.getClass())+" deactivated because its startingMethod() caused "+ClassUtil.getSimpleClassName(t.getClass()),t); //$NON-NLS-1$
                    }
                    if ((t instanceof Error) && !(t instanceof AssertionError))
                    {
                        throw (Error)t;
                    }
                }
            }
        }
    }
    
    /**
     * Fires the finishedMethod event for the current method/phase on all test monitors.
     * @param tea the test element whose finishedMethod event is fired.
     */
    final void fireMethodFinished(TestElementAnchor tea)
    {
        synchronized (this)
        {
            try 
            {
                for (TestMonitor monitor:monitors)
                {
                    try
                    {
                        monitor.finishedMethod(tea,currentMethod);
                        TRex.captureStdOutErr(null,null);
                    }
                    catch (Throwable t)
                    {
                        TRex.captureStdOutErr(null,null);
                        /*
                         * Remove misbehaving monitors, log and swallow errors or throw them.
                         */
                        if (!(t instanceof RuntimeError))
                        {
                            monitors.remove(monitor);
                            monitorxs.remove(monitor);
                            controllers.remove(monitor);
                            LogUtil.logError(ClassUtil.getSimpleClassName(monitor.getClass())+" deactivated because its finishedMethod() caused "+ClassUtil.getSimpleClassName(t.getClass()),t); //$NON-NLS-1$
                        }
                        if ((t instanceof Error) && !(t instanceof AssertionError))
                        {
                            throw (Error)t;
                        }
                    }
                }
            }
            finally
            {
                currentMethod=TestMonitor.Method.NONE_OR_OTHER;
            }
        }
    }
    
    
    /**
     * Fires the stateChanged event for the current method/phase on all test monitors.
     * @param tea the test element whose stateChanged event is fired.
     */
    final void fireStateChanged(TestElementAnchor tea)
    {
        synchronized (this)
        {
            for (TestMonitor monitor:monitors)
            {
                try
                {
                    monitor.stateChanged(tea,currentMethod);
                    TRex.captureStdOutErr(null,null);
                }
                catch (Throwable t)
                {
                    TRex.captureStdOutErr(null,null);
                    /*
                     * Remove misbehaving monitors, log and swallow errors or throw them.
                     */
                    if (!(t instanceof RuntimeError))
                    {
                        monitors.remove(monitor);
                        monitorxs.remove(monitor);
                        controllers.remove(monitor);
                        LogUtil.logError(ClassUtil.getSimpleClassName(monitor.getClass())+" deactivated because its stateChanged() caused "+ClassUtil.getSimpleClassName(t.getClass()),t); //$NON-NLS-1$
                    }
                    if ((t instanceof Error) && !(t instanceof AssertionError))
                    {
                        throw (Error)t;
                    }
                }
            }
        }
    }
    
    /**
     * Fires a {@link TestMonitorX#parameterValuesChanged(TestElementAnchor)} event on all test monitorxs.
     * @param tea the test element whose parameterValuesChanged event is fired.
     */
    final void fireParameterValuesChanged(TestElementAnchor tea)
    {
        synchronized (this)
        {
            for (TestMonitorX monitor:monitorxs)
            {
                try
                {
                    monitor.parameterValuesChanged(tea);
                    TRex.captureStdOutErr(null,null);
                }
                catch (Throwable t)
                {
                    TRex.captureStdOutErr(null,null);
                    /*
                     * Remove misbehaving monitorxs, log and swallow errors or throw them.
                     */
                    if (!(t instanceof RuntimeError))
                    {
                        monitors.remove(monitor);
                        monitorxs.remove(monitor);
                        controllers.remove(monitor);
                        LogUtil.logError(ClassUtil.getSimpleClassName(monitor.getClass())+" deactivated because its parameterValuesChanged() caused "+ClassUtil.getSimpleClassName(t.getClass()),t); //$NON-NLS-1$
                    }
                    if ((t instanceof Error) && !(t instanceof AssertionError))
                    {
                        throw (Error)t;
                    }
                }
            }
        }
    }

    /**
     * Asks all test controllers and returns true, if none of the test controllers decides to skip this test element.
     * @param tea the test element to be checked.
     * @return true if the test element may be executed, false otherwise.
     */
    final boolean allowTestExecution(TestElementAnchor tea)
    {
        boolean result=true;
        synchronized (this)
        {
            for (TestController controller:controllers)
            {
                try
                {
                    result&=controller.allowExecution(tea);
                    TRex.captureStdOutErr(null,null);
                }
                catch (Throwable t)
                {
                    TRex.captureStdOutErr(null,null);
                    /*
                     * Remove misbehaving controllers, log and swallow errors or throw them.
                     */
                    if (!(t instanceof RuntimeError))
                    {
                        monitors.remove(controller);
                        monitorxs.remove(controller);
                        controllers.remove(controller);
                        LogUtil.logError(ClassUtil.getSimpleClassName(controller.getClass())+" deactivated because its allowTestExecution() caused "+ClassUtil.getSimpleClassName(t.getClass()),t); //$NON-NLS-1$
                    }
                    if ((t instanceof Error) && !(t instanceof AssertionError))
                    {
                        throw (Error)t;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Asks all test controllers and returns true, if all of them agree to consider the acceptor annotation.
     * @param acceptor the test acceptor evaluating the criteria.
     * @param criteria the annotation object containing the criteria.
     * @param context the test element being evaluated.
     * @param accepted the result of the acceptance evaluation.
     * @return true if all test controllers returned true, false otherwise.
     */
    final boolean considerTestAcceptor(TestAcceptor<?> acceptor, Annotation criteria, TestElementAnchor context, boolean accepted)
    {
        boolean result=true;
        synchronized (this)
        {
            for (TestController controller:controllers)
            {
                try
                {
                    result&=controller.considerAcceptorAnnotation(acceptor,criteria,context,accepted);
                    TRex.captureStdOutErr(null,null);
                }
                catch (Throwable t)
                {
                    TRex.captureStdOutErr(null,null);
                    /*
                     * Remove misbehaving controllers, log and swallow errors or throw them.
                     */
                    if (!(t instanceof RuntimeError))
                    {
                        monitors.remove(controller);
                        monitorxs.remove(controller);
                        controllers.remove(controller);
                        LogUtil.logError(ClassUtil.getSimpleClassName(controller.getClass())+" deactivated because its considerTestAcceptor() caused "+ClassUtil.getSimpleClassName(t.getClass()),t); //$NON-NLS-1$
                    }
                    if ((t instanceof Error) && !(t instanceof AssertionError))
                    {
                        throw (Error)t;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * <p>Terminates the test run by logging a warning and throwing a {@link TerminationError}.</p>
     * <p>If no originator is given, the simple name of the calling class is used.
     * If a nonnull cause exception is passed, it is used as a throwable cause.
     * </p>
     * @param originator the logical name of the entity requesting the termination.
     * @param reason the reason for terminating the test run.
     * @param cause the exception that indicated the termination reason (may be null).
     */
    @NotLogged
    public void terminateTestRun(String originator,String reason,Throwable cause)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            LogUtil.logError("TestContext.terminateTestRun() may not be invoked from the AWT event dispatching thread"); //$NON-NLS-1$
        }
        if ((originator==null) || (originator.trim().length()==0))
        {
            NullPointerException npx=new NullPointerException();
            int offset=1;
            originator=null;
            while (originator==null)
            {
                originator=npx.getStackTrace()[offset++].getClassName();
                originator=originator.substring(originator.lastIndexOf('.')+1);
                if (originator.startsWith(WRAPPER_PREFIX))
                {
                    originator=null;
                }
                else
                {
                    originator=originator.replace('$','.');
                }
            }
        }
        StringBuilder message=new StringBuilder(originator.trim()).append(": terminating test run"); //$NON-NLS-1$
        if ((reason!=null) && (reason.trim().length()>0))
        {
            message.append(" because of ").append(reason.trim()); //$NON-NLS-1$
            if (cause!=null)
            {
                message.append(" (caused by ").append(ClassUtil.getSimpleClassName(cause.getClass())).append(')'); //$NON-NLS-1$
            }
        }
        else if (cause!=null)
        {
            message.append(" because of ").append(ClassUtil.getSimpleClassName(cause.getClass())); //$NON-NLS-1$
        }
        LogUtil.logWarning(message.toString());
        throw new TerminationError(message.toString(),cause);
    }
    
}
