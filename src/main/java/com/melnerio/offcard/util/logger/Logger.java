package com.melnerio.offcard.util.logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Dispatches messages to registered listeners and counts messages per type.
 */
public class Logger {

    // defines various message types
    public class MessageType {
        public static final String INFO = "info";
        public static final String WARNING = "warning";
        public static final String ERROR = "error";
    }

    // list of listeners
    private java.util.ArrayList listeners;

    // holds error count
    private int errorCounter;

    // holds warning count
    private int warningCounter;

    // holds info count
    private int infoCounter;

    // initalise default values
    {
        listeners = new ArrayList<ILoggerListener>();
        errorCounter = 0;
        warningCounter = 0;
        infoCounter = 0;
    }

    // add a new listener
    public void addListener(ILoggerListener listener) {
        if (listener == null) {
            return;
        }
        // Null listeners and listeners already registered are ignored, so each one receives a
        // message only once.
        if (listeners.contains(listener) == false) {
            listeners.add(listener);
        }
    }

    // remove a listener
    public void removeListener(ILoggerListener listener) {
        listeners.remove(listener);
    }

    // remove all listeners
    public void removeAllListeners() {
        // Replaces the list rather than emptying it; message counters are kept.
        listeners = new ArrayList<ILoggerListener>();
    }

    // sends a INFO message
    public void info(Object messageSource, String messageTitle, String message) {
        // The counter is raised only after every listener has returned. If a listener throws, the
        // message is not counted.
        fireMessage(messageSource, MessageType.INFO, messageTitle, message);
        infoCounter++;
    }

    // sends a WARNING message
    public void warning(Object messageSource, String messageTitle, String message) {
        fireMessage(messageSource, MessageType.WARNING, messageTitle, message);
        warningCounter++;
    }

    // sends a ERROR message
    public void error(Object messageSource, String messageTitle, String message) {
        fireMessage(messageSource, MessageType.ERROR, messageTitle, message);
        errorCounter++;
    }

    // sends a message
    protected void fireMessage(Object messageSource, String messageType, String messageTitle, String message) {
        // create an temporal eventobject
        LoggerEvent event = new LoggerEvent(messageSource, messageType, messageTitle, message);

        // bring all listeners about the event
        Iterator i = listeners.iterator();
        // Listeners are called in registration order on the caller's thread. Adding or removing a
        // listener from inside messageCalled makes this ArrayList iterator throw
        // ConcurrentModificationException.
        while (i.hasNext()) {
            ((ILoggerListener) i.next()).messageCalled(event);
        }
    }

    public int getErrorCount() {
        return errorCounter;
    }

    public int getWarningCount() {
        return warningCounter;
    }

    public int getInfoCount() {
        return infoCounter;
    }

    /**
     * Resets counts only; registered listeners stay.
     */
    public void clearAllMessageCounters() {
        errorCounter = 0;
        warningCounter = 0;
        infoCounter = 0;
    }

}
