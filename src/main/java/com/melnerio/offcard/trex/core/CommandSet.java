/*
 * Base class for command sets that builds data managers bound to the calling command set and sends
 * log calls to the shared logger. Warnings and errors also change the current test's state. The
 * static block registers a factory method name for CommandSet with RestrictedCreation.
 * createDataManager creates the manager through LogWrapper and configures it from the context's
 * configuration when it is Configurable. It then walks the superclass chain to find the
 * DataManager type argument and links the manager to this command set if that argument matches.
 */
package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.NotLogged;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Superclass for all command sets.
 * 
 */
public abstract class CommandSet extends RestrictedCreation implements Loggable {
	
	protected CommandSet() {}
	
	
	static {
		// Runs once when the class is loaded and records the factory method name under
		// CommandSet.class.
		RestrictedCreation.setCreatingFactoryMethod(CommandSet.class, TestContext.class.getSimpleName() + ".createCommandSet()");
	}

	
	
	/**
	 * Do not use!
	 * 
	 * @return Current test run's {@link TestContext}.
	 */
	@Final
	@NotLogged
	@Deprecated
    protected TestContext getContext() {
	    return TRex.getCurrentTestRun().getContext();
    }
	
	
	/**
	 * Creates a new {@link DataManager} of specified type.
	 * 
	 * @param datamgr		Type of data manager to create.
	 * @param parameters	Additional parameters for the data manager constructor.
	 * @return	New data manager instance.
	 * @throws AssertionError	in case of an error
	 */
	@Final
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected <DM extends DataManager<? extends CommandSet>> DM createDataManager(final Class<DM> datamgr, 
			@LogFormat(format=Form.VAR_ARGS) final Object... parameters) {
		DM result = null;
		// Fetched before creation so that both failure paths below can mark the current test
		// FAILED_INTERNAL.
		final TestContext context = getTestContext();
		// create instance
		try {
			result = LogWrapper.newInstance(datamgr, parameters);
		} catch (final Exception x) {
			TRexLogger.LOGGER.logp(LogEvent.ERROR, getClass(), "createDataManager", "failed to create data manager " + datamgr.getName(), x);
	        if (context.getCurrentTest() != null) {
	        	context.getCurrentTest().updateState(TestState.FAILED_INTERNAL);
	        }
	        // With assertions enabled this throws an AssertionError carrying the cause; otherwise
	        // the method returns null.
	        assert (false) : x;
	        return null;
		}
		// configure
		try {
			// The section is looked up under the key DataManager/ followed by the simple class
			// name of the manager type.
			if (result instanceof Configurable) {
				final Configuration configuration = context.getConfiguration();
				((Configurable)result).configure(configuration.
						getSection(DataManager.class.getSimpleName() + '/' + ClassUtil.getSimpleClassName(datamgr)), 
							configuration);
			}
		} catch (final Exception x) {
			TRexLogger.LOGGER.logp(LogEvent.ERROR, getClass(), "createDataManager", "failed to configure data manager " + datamgr.getName(), x);
			if (context.getCurrentTest() != null) {
				context.getCurrentTest().updateState(TestState.FAILED_INTERNAL);
			}
			// With assertions disabled, a configuration failure still falls through and returns
			// the unconfigured instance.
			assert (false) : x;
		}
		
		// determine command set
		// - basics
		Type type;
		// Loop with an empty body that climbs past plain class superclasses until it reaches a
		// parameterized one or null. For example, with FooManager extends BaseManager and
		// BaseManager extends DataManager<MyCommands>, it stops at DataManager<MyCommands>.
		for (type = datamgr.getGenericSuperclass(); 
			 type instanceof Class; 
			 type = ((Class)type).getGenericSuperclass());
		// - type argument == command set type
		if (type instanceof ParameterizedType) {
			final ParameterizedType paraType = (ParameterizedType) type;
			// Only a direct DataManager parameterization is accepted, so a generic intermediate
			// superclass such as BaseManager<X> ends in the assertion below.
			if (paraType.getRawType() == DataManager.class) {				
				final Type[] typeArgs = paraType.getActualTypeArguments();
				// - sanity check
				if ((typeArgs.length == 1) &&
					(typeArgs[0] instanceof Class<?>) &&
							(((Class<?>)typeArgs[0]).isAssignableFrom(getClass()))) {
					// Binds when this command set is the declared type or a subclass of it, so a
					// manager declared for a parent command set also accepts this one.
					result.setCommandSet(this);
				} else {
					final String msg;
					if (typeArgs.length != 1) {
						msg = "cannot handle type arguments " + LogUtil.toString(typeArgs);
					} else {
						msg = "command set type must be " + ClassUtil.getClassName(getClass()) + " but is " + typeArgs[0];
					}
					assert (false) : msg;
				}
			} else {
				assert (false) : "cannot handle super class (" + 
						paraType.getRawType() + "), it should be " + DataManager.class;
			}
		} else {
			assert (false) : "cannot handle generic super class (" + 
					type + "), it is not parameterized";
		}
		// With assertions disabled, a failed type check still returns the manager, but with no
		// command set linked to it.
		return result;
	}

	
	/**
	 * Logs an error, marks the current test as failed and, if assertions 
	 * are enabled, raises an assertion error. 
	 */
    @Override
    public final void logError(final String message) {
    	final TestElementAnchor current = getTestContext().getCurrentTest();
    	log(METHOD_LOG_ERROR, LogEvent.ERROR, message);
        if (current != null) {
        	current.updateState(TestState.FAILED_INTERNAL);
        }
		// The assert fires only with assertions enabled; otherwise the method returns after
		// logging and the state update.
		try {
			// creates assertion error; removes this method from assertion stacktrace :)
			assert (false) : message;
		} catch (final AssertionError ae) {
			final StackTraceElement[] orig = ae.getStackTrace();
			// Drops the top frame only when it is this method, so that the trace starts at the
			// caller. For example, a 5-frame trace becomes 4 frames.
			if ((orig.length > 0) &&
					(CommandSet.class.getName().equals(orig[0].getClassName())) && 
					(METHOD_LOG_ERROR.equals(orig[0].getMethodName()))) {
				
				final StackTraceElement[] tmp = new StackTraceElement[orig.length-1];
				for (int i = 0; i < tmp.length; i++) {
					tmp[i] = orig[i+1];
				}
				
				ae.setStackTrace(tmp);
			}
			
			throw ae;
		}
    }
    
    @Override
    public final void logWarning(final String message) {
    	final TestElementAnchor current = getTestContext().getCurrentTest();
    	log("logWarning", LogEvent.WARNING, message);
    	if (current != null) {
    		// A warning marks the current test PASSED_WARNING instead of failing it.
    		current.updateState(TestState.PASSED_WARNING);
    	}
    }
    
    @Override
    public final void logInfo(final String message) {
    	log("logInfo", LogEvent.INFO, message);
    }
    
    @Override
    public final void logDebug(final String message) {
    	log("logDebug", LogEvent.DEBUG, message);
    }
    
    private void log(final String method, final LogEvent event, final String message) {
    	// Passes the public method's name so that the caller lookup can find the frame above it,
    	// and the record is logged under that caller's class and method.
    	final ClassUtil.Caller caller = ClassUtil.getCallerClassAndMethod(getClass(), method, false);
    	TRexLogger.LOGGER.logp(event, caller.clazz, caller.methodName, message);
    }
    
    
    /**
     * Used by the log call in logError and by the stack-trace trimming check, so it must match
     * that method's actual name.
     */
    private static final String METHOD_LOG_ERROR = "logError";
    
    
}
