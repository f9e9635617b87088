package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.NotLogged;

/**
 * Base class of data managers, linked to a command set and offering logging
 * for the current test element.
 * 
 * @param <CS>
 *            may be {@link CommandSet}
 */
public abstract class DataManager<CS extends CommandSet>
	extends RestrictedCreation implements Loggable {

    /**
     * Name of {@link #logError(String)}, used to strip it from stack traces.
     */
    final static private String METHOD_LOG_ERROR = "logError";

    // Registration of the factory method
    static {
	// Records "CommandSet.createDataManager()" as the factory method name for this class.
	setCreatingFactoryMethod(DataManager.class, CommandSet.class
		.getSimpleName() + ".createDataManager()");
    }

    /**
     * The linked command set.
     */
    private CS commandSet;

    /**
     * Creates the DM; the command set is linked afterwards.
     */
    protected DataManager() {
    }

    /**
     * During CS-creation.
     * Links the CS to this DM.
     * @param cmdSet not null link to this DMs CS
     */
    final void setCommandSet(CommandSet cmdSet) {
	// Checked only with assertions enabled. The cast is unchecked, so a mismatched command set
	// type fails only where the field is later used as CS.
	assert cmdSet != null : "command set may not be null";
	@SuppressWarnings("unchecked")
	CS cs = (CS) cmdSet;
	commandSet = cs;
    }

    /**
     * Get the linked CS. Caution: NOT every DM has a valid link to its CS!
     * Check before for {@code presence}.
     * @return the CS to this DM or {@code null} if there is no CS linked
     */
    @Final
    @NotLogged
    public CS getCommandSet() {
	// null until setCommandSet has run.
	return commandSet;
    }

    // ----------------------------------------------------------------------
    // Failure logging
    // ----------------------------------------------------------------------

    /**
     * Logs an error and marks the current test element as failed.
     * <p>
     * With assertions enabled, an {@link AssertionError} is thrown. This
     * method is removed from its stack trace to simplify message analysis
     * for the user.
     * 
     * @param message
     *            message for the failure analysis
     */
    @Override
    public final void logError(String message) {
        // Read before logging, so the state update targets the element current at the call.
        TestElementAnchor current = getTestContext().getCurrentTest();
        
        // The method name lets log attribute the record to the caller of logError rather than to
        // this class.
        log(METHOD_LOG_ERROR, LogEvent.ERROR, message);

        if (current != null) {
            // info for failed test case
            current.updateState(TestState.FAILED_INTERNAL);
        }

        // Throws only with assertions enabled. Otherwise logError returns after logging and
        // marking the failure.
        try  {
            assert false : message;
        }
        catch (AssertionError ae) {
            // Remove my method from stack trace
            StackTraceElement[] orig = ae.getStackTrace();

            // Drops the top frame only when it is this method, then shifts the remaining frames up
            // by one.
            if ((orig.length > 0)
                    && DataManager.class.getName().equals(
                                                     orig[0].getClassName())
                    && METHOD_LOG_ERROR.equals(orig[0].getMethodName())) {

                StackTraceElement[] tmp = new StackTraceElement[orig.length - 1];

                for (int i = 0; i < tmp.length; i++) {
                    tmp[i] = orig[i + 1];
                }
                ae.setStackTrace(tmp);
            }
            throw ae;
        }
    }

    /**
     * Method to call for in case of some non-fatal warning in a test case.
     * Marks the current test element as passed with warning.
     * 
     * @param message
     *            not {@code null} String with a short problem clarification
     */
    @Override
    public final void logWarning(String message) {
        TestElementAnchor current = getTestContext().getCurrentTest();
        log("logWarning", LogEvent.WARNING, message);

        if (current != null) {
            // info for passed test case
            current.updateState(TestState.PASSED_WARNING);
        }
    }

    /**
     * Method for logging important infos to the log.
     * 
     * @param message
     *            not {@code null} String with infos
     */
    @Override
    public final void logInfo(String message) {
        log("logInfo", LogEvent.INFO, message);
    }

    /**
     * Method for logging debug values to the log. 
     * 
     * @param message
     *            not {@code null} String with infos
     */
    @Override
    public final void logDebug(String message) {
        log("logDebug", LogEvent.DEBUG, message);
    }

    // ----------------------------------------------------------------------

    /**
     * Logs the message to the TRexLogger on behalf of the caller of the
     * given logging method.
     * @param method like {@link #logInfo(String)}
     * @param lvl some log level
     * @param message message to log
     */
    private void log(String method, LogEvent lvl, String message) {

        // Finds the code that called the named logging method on the runtime class.
        ClassUtil.Caller caller = ClassUtil.getCallerClassAndMethod(
            getClass(), method, false);
        TRexLogger.LOGGER.logp(lvl, caller.clazz, caller.methodName,
                               message);
    }
}
