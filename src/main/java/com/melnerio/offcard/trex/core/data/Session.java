/*
 * Wraps a data interface in four synchronized workflows: connect, disconnect, reset and transmit.
 * Each workflow calls the subclass's raw method and then passes its result, or its IOException or
 * RuntimeException, through the registered auto response handlers before returning or rethrowing.
 * Transmit also runs the command transformers in list order on the outgoing command and the
 * response transformers on the reply. It caches a trial transformation keyed by the reply's bytes,
 * so the richest handler kind can see both the raw and the transformed reply. The three
 * copy-on-write lists are filled at construction from configuration sections named after the class
 * chain up to Session, can be edited later through add, insert and remove methods that create them
 * lazily, and are given fresh cloned contents by clone(). One shared inExceptionHandling flag
 * keeps exception handlers from nesting when a handler calls back into a workflow of the same
 * session.
 */
package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.RestrictedCreation;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract base test data interface to a data unit.<br>
 * A {@code Session} implementation handles commands and responses of a specific
 * {@link DataUnit} via a data interface.
 * It allows to monitor, alter and handle commands and responses flowing through
 * it by registering command transformers, response transformers
 * and {@link AutoResponseHandler}s.
 * <ul>
 * <li>Command transformers, response transformers and auto response handlers
 *     are also loaded from the configuration when a {@code Session} is
 *     created.
 * <li>The {@link #transmit(DataUnit) transmit} implementation of this base
 *     class ensures that in case of success the response passed on to the
 *     caller is marked as already transformed.
 * </ul>
 *
 * @param <C>
 *            Type of the command data unit sent.
 *
 * @param <R>
 *            Type of the response received.
 *
 * @param <I>
 *            Type of the {@link #connect()} return object.
 * 
 * @see RestrictedCreation#setCreatingFactoryMethod(Class, String)
 */
public abstract class Session<C extends DataUnit, R extends Response<R, ?>, I>
        extends RestrictedCreation
        implements Cloneable {

    /**
     * Reflective handle to ConfigSection.getClassLoader, looked up once at class initialization.
     * Each configuration loader below calls it through Reflector.invoke on a section object to get
     * a class loader for resolving configured class names.
     */
    private static final Method CONFIG_SECTION_GET_CLASS_LOADER =
            Reflector.getAccessibleMethod(ConfigSection.class, "getClassLoader");

    static {
        // Registers the factory method name for Session with RestrictedCreation when the class is
        // initialized, so the name is in place before any instance is built.
        setCreatingFactoryMethod(Session.class, TestContext.class.getSimpleName() + ".createSession()");
    }

    /**
     * Counter behind createUniquePhysicalInterfaceID; it starts at 0, so the first ID handed out
     * is 1.
     */
    private static volatile int uniquePhysicalInterfaceID = 0;

    /**
     * Passed to LogUtil.logSequenceNumber by every workflow; it stays 0 unless a subclass assigns
     * it, for instance from createUniquePhysicalInterfaceID.
     */
    protected int physicalInterfaceID = 0;
    /**
     * Initial value, kept until setPacketTimeout stores another one.
     */
    protected int timeoutPacket = 300000;
    /**
     * Applied in list order to each outgoing command. It stays null until the first add, which
     * lets transmit skip it with one check. Iteration over a copy-on-write list walks a snapshot,
     * so a handler or transformer that edits the list during transmit does not disturb the loop in
     * progress.
     */
    private CopyOnWriteArrayList<Transformer<C>> commandTransformers = null;
    /**
     * Applied by transform() from index 0 upward; because addResponseTransformer prepends, the
     * most recently added transformer runs first.
     */
    private CopyOnWriteArrayList<Transformer<R>> responseTransformers = null;
    /**
     * Handlers consulted after each raw call, in list order; every add and insert method refuses
     * an entry that is already present by equals.
     */
    private CopyOnWriteArrayList<AutoResponseHandler<Session<C, R, I>, C, R, I>> autoResponseHandlers = null;
    /**
     * Set while a single handleException call runs and cleared in its finally block. A workflow
     * re-entered from inside that call on the same thread finds it true, skips its own exception
     * loop and rethrows, so exception handlers never nest. The flag is shared by all four
     * workflows, and they are all synchronized on this session.
     */
    protected boolean inExceptionHandling = false;


    /**
     * Constructor to initialize auto response handlers and transformers from
     * the configuration.
     */
    protected Session() {
        // Walks from the runtime class up to Session, putting each name from
        // ClassUtil.getSimpleClassName at the front. For Foo extends Bar extends Session this
        // yields [Session, Bar, Foo], ordered from the base class down to the concrete class.
        Class<?>                clazz       = ClassUtil.getUnwrappedClass(getClass());
        ArrayList<String>       classNames  = new ArrayList<String>();
        String                  mainSectionName = Session.class.getSimpleName();
        // This runs before any subclass constructor body, so subclass fields are still at their
        // default values during all the loading below.
        Configuration           configuration = getConfiguration();
        ConfigSection           section     = null;

        do {
            classNames.add(0, ClassUtil.getSimpleClassName(clazz));
            if (clazz == Session.class) {
                // Handlers are read level by level from Session/Session down to
                // Session/<concrete>, so handlers configured for more general levels come earlier
                // in the list and are consulted first. After the loop, section holds the last
                // section fetched, which belongs to the most-derived class.
                for (String subSectionName : classNames)
                    addConfiguredAutoResponseHandlers(
                            section = configuration.getSection(
                                    mainSectionName + '/' + subSectionName
                                    ),
                            subSectionName
                            );
                // Transformers come only from the most-derived class's section, whereas handlers
                // are gathered from every level of the chain.
                addConfiguredCommandTransformers(section);
                addConfiguredResponseTransformers(section);
                break;
            }
            // If the walk runs out of superclasses without meeting Session, nothing at all is
            // loaded from configuration.
            clazz = clazz.getSuperclass();
        } while (clazz != null);
    }


    /**
     * Returns the ID that tags this session's log sequence numbers; it is 0 unless set elsewhere.
     */
    @NotLogged
    @Final
    public int getPhysicalInterfaceID() {
        return physicalInterfaceID;
    }

    /**
     * Stores the value exactly as given; zero or negative values are not rejected here.
     */
    public void setPacketTimeout(int timeout) {
        timeoutPacket = timeout;
    }

    /**
     * Result chaining: with handlers A and B and connectRaw returning s, A.handleConnect(this, s)
     * returns s1, and B.handleConnect(this, s1) returns the value the caller gets. Without
     * handlers, connectRaw's result or exception goes straight to the caller.
     */
    @Final
    public synchronized I connect() throws IOException {
        I                       result      = null;
        IOException             iox         = null;
        RuntimeException        rx          = null;

        // invoke connectRaw().
        LogUtil.logSequenceNumber(physicalInterfaceID, "connect");
        // Only IOException and RuntimeException are captured so that handlers can see them. An
        // Error from connectRaw escapes at once and skips every handler.
        try {
            // invoke (possibly overridden) connectRaw().
            result  = connectRaw();
            iox     = null;
            rx      = null;
        }
        catch (IOException ioe) { iox = ioe; }
        catch (RuntimeException rte) { rx = rte; }

        // invoke auto response handlers' callback methods for connect().
        if (autoResponseHandlers != null) {
            Iterator<AutoResponseHandler<Session<C, R, I>, C, R, I>> iterator =
                    autoResponseHandlers.iterator();

            // On this success path, an exception from any handler ends the workflow immediately;
            // later handlers and all handleException callbacks are not reached.
            if (iox == null && rx == null) {
                // no exception occurred during connect/reconnect:
                // successively call all registered auto response handlers'
                // handleConnect() methods.
                AutoResponseHandler<Session<C, R, I>, C, R, I>  resphdlr;

                while (iterator.hasNext()) {
                    resphdlr = iterator.next();

                    LogUtil.logInvoke(resphdlr, "handleConnect", this, result);
                    try {
                        result  = resphdlr.handleConnect(this, result);
                        LogUtil.logInvocationResult(resphdlr, "handleConnect", result);
                    }
                    catch (IOException ioe) {
                        LogUtil.logInvocationCaught(resphdlr, "handleConnect", ioe);
                        throw ioe;
                        // if an exception is thrown, handleException()
                        // is skipped.
                    }
                    catch (RuntimeException rte) {
                        LogUtil.logInvocationCaught(resphdlr, "handleConnect", rte);
                        throw rte;
                        // if an exception is thrown, handleException()
                        // is skipped.
                    }
                    catch (Error e) {
                        LogUtil.logInvocationCaught(resphdlr, "handleConnect", e);
                        throw e;
                    }
                }
            }
            else {
                // an exception occurred: successively call all registered
                // auto response handlers' handleException() methods until one
                // of them handles the exception.
                AutoResponseHandler<Session<C, R, I>, C, R, I>  resphdlr;

                // Handlers are tried in list order until one returns normally. Trace with A, B and
                // C registered and connectRaw throwing IOException e: A throws RuntimeException r,
                // so B receives null and r; B returns s, both fields clear, the loop stops, C is
                // never called, and connect returns s.
                while (!inExceptionHandling && (iox != null || rx != null) && iterator.hasNext()) {
                    inExceptionHandling = true;
                    resphdlr = iterator.next();

                    // X handlers take an extra command argument; for CONNECT both command slots
                    // are null.
                    if (resphdlr instanceof AutoResponseHandlerX)
                        LogUtil.logInvoke(resphdlr, "handleException", this, AutoResponseHandler.Action.CONNECT, null, null, iox, rx);
                    else
                        LogUtil.logInvoke(resphdlr, "handleException", this, AutoResponseHandler.Action.CONNECT, null, iox, rx);
                    try {
                        result = (I) (resphdlr instanceof AutoResponseHandlerX
                                ? ((AutoResponseHandlerX<Session<C, R, I>, C, R, I>)resphdlr).handleException(
                                        this,
                                        AutoResponseHandler.Action.CONNECT,
                                        null,
                                        null,
                                        iox,
                                        rx)
                                : resphdlr.handleException(
                                        this,
                                        AutoResponseHandler.Action.CONNECT,
                                        null,
                                        iox,
                                        rx)
                                );
                        LogUtil.logInvocationResult(resphdlr, "handleException", result);
                        iox = null;
                        rx = null;
                    }
                    catch (IOException ioe) {
                        LogUtil.logInvocationCaught(resphdlr, "handleException", ioe);
                        // A handler's own exception replaces the pending one, so the next handler
                        // sees the newest failure; if no handler recovers, that newest failure is
                        // what connect throws.
                        iox = ioe;
                        rx = null;
                    }
                    catch (RuntimeException rte) {
                        LogUtil.logInvocationCaught(resphdlr, "handleException", rte);
                        iox = null;
                        rx = rte;
                    }
                    catch (Error e) {
                        // An Error from a handler propagates at once; the finally block still
                        // clears inExceptionHandling.
                        LogUtil.logInvocationCaught(resphdlr, "handleException", e);
                        throw e;
                    }
                    finally {
                        inExceptionHandling = false;
                    }
                }
            }
        }

        // if any exception remains, throw it.
        if (iox != null)
            throw iox;
        // The loop above leaves at most one of the two set; the IOException is tested first.
        if (rx != null)
            throw rx;

        // return value to caller.
        return result;
    }


    /**
     * Raw implementation of {@link #connect()}.<br>
     * This may also be a "re-connect".
     * Overriding implementations must not call their parent's version of this
     * method because it is abstract. Overriding implementations are only
     * intended to implement the raw connection method but not re-implement the
     * workflow in connect().
     * <ul>
     * <li>If a "re-connect" is implemented, this method should include a call
     *     of {@link #disconnectRaw() disconnectRaw()} to ensure a clean
     *     disconnection of the test data interface before re-connecting.
     * </ul>
     * 
     * @return The same as {@code connect}, i.e. any kind of status object
     *         describing the connection result.
     *
     * @throws IOException
     *             if the Session cannot be established.
     */
    protected abstract I connectRaw() throws IOException;


    /**
     * Follows the same sequence as connect, but it has no value to return. handleDisconnect
     * results are not collected, and a recovering handleException's return value is only logged.
     */
    @Final
    public synchronized void disconnect() throws IOException {
        IOException             iox         = null;
        RuntimeException        rx          = null;

        // invoke disconnectRaw().
        LogUtil.logSequenceNumber(physicalInterfaceID, "disconnect");
        try {
            // invoke (possibly overridden) disconnectRaw().
            disconnectRaw();
            iox = null;
            rx  = null;
        }
        catch (IOException ioe) { iox = ioe; }
        catch (RuntimeException rte) { rx = rte; }

        // invoke auto response handlers' callback methods for disconnect().
        if (autoResponseHandlers != null) {
            Iterator<AutoResponseHandler<Session<C, R, I>, C, R, I>> iterator =
                    autoResponseHandlers.iterator();

            // A handler that throws on this path ends disconnect at once with that exception, and
            // the remaining handlers are not called.
            if (iox == null && rx == null) {
                // no exception occurred during disconnection:
                // successively call all registered auto response handlers'
                // handleDisconnect() methods.
                AutoResponseHandler<Session<C, R, I>, C, R, I>  resphdlr;

                while (iterator.hasNext()) {
                    resphdlr = iterator.next();

                    LogUtil.logInvoke(resphdlr, "handleDisconnect", this);
                    try {
                        resphdlr.handleDisconnect(this);
                        LogUtil.logInvocationResult(resphdlr, "handleDisconnect");
                    }
                    catch (IOException ioe) {
                        LogUtil.logInvocationCaught(resphdlr, "handleDisconnect", ioe);
                        throw ioe;
                        // if an exception is thrown, handleException()
                        // is skipped.
                    }
                    catch (RuntimeException rte) {
                        LogUtil.logInvocationCaught(resphdlr, "handleDisconnect", rte);
                        throw rte;
                        // if an exception is thrown, handleException()
                        // is skipped.
                    }
                    catch (Error e) {
                        LogUtil.logInvocationCaught(resphdlr, "handleDisconnect", e);
                        throw e;
                    }
                }
            }
            else {
                // an exception occurred: successively call all registered
                // auto response handlers' handleException() methods until one
                // of them handles the exception.
                AutoResponseHandler<Session<C, R, I>, C, R, I>  resphdlr;

                // Recovery rule as in connect: the first handler that returns normally clears the
                // failure, whatever it returns.
                while (!inExceptionHandling && (iox != null || rx != null) && iterator.hasNext()) {
                    inExceptionHandling = true;
                    resphdlr    = iterator.next();

                    if (resphdlr instanceof AutoResponseHandlerX)
                        LogUtil.logInvoke(resphdlr, "handleException", this, AutoResponseHandler.Action.DISCONNECT, null, null, iox, rx);
                    else
                        LogUtil.logInvoke(resphdlr, "handleException", this, AutoResponseHandler.Action.DISCONNECT, null, iox, rx);
                    try {
                        Object      obj;

                        // The returned object is logged and then dropped.
                        obj = resphdlr instanceof AutoResponseHandlerX
                                ? ((AutoResponseHandlerX<Session<C, R, I>, C, R, I>)resphdlr).handleException(
                                        this,
                                        AutoResponseHandler.Action.DISCONNECT,
                                        null,
                                        null,
                                        iox,
                                        rx)
                                : resphdlr.handleException(
                                        this,
                                        AutoResponseHandler.Action.DISCONNECT,
                                        null,
                                        iox,
                                        rx);
                        LogUtil.logInvocationResult(resphdlr, "handleException", obj);
                        iox = null;
                        rx = null;
                    }
                    catch (IOException ioe) {
                        LogUtil.logInvocationCaught(resphdlr, "handleException", ioe);
                        iox = ioe;
                        rx = null;
                    }
                    catch (RuntimeException rte) {
                        LogUtil.logInvocationCaught(resphdlr, "handleException", rte);
                        iox = null;
                        rx = rte;
                    }
                    catch (Error e) {
                        LogUtil.logInvocationCaught(resphdlr, "handleException", e);
                        throw e;
                    }
                    finally {
                        inExceptionHandling = false;
                    }
                }
            }
        }

        // if any exception remains, throw it.
        if (iox != null)
            throw iox;
        if (rx != null)
            throw rx;
    }


    /**
     * Raw implementation of {@link #disconnect()}.<br>
     * An overriding implementation must not call its parent's version of this
     * method because it is abstract. An overriding implementation is only
     * intended to implement the raw disconnection method but not re-implement
     * the workflow in disconnect().
     * 
     * @throws IOException
     *             if the Session cannot be disconnected properly.
     */
    protected abstract void disconnectRaw() throws IOException;

    /**
     * This method checks whether the {@code Session} interface to the data
     * unit is currently connected.
     *
     * @return
     *            <var>TRUE</var> if the interface is connected, <var>FALSE</var>
     *            if it has been disconnected.
     *
     * @throws IOException
     *             if an error while checking connectivity occurs.
     */
    public abstract boolean isConnected() throws IOException;


    /**
     * Mirrors connect step for step, using resetRaw, handleReset and Action.RESET. Each
     * handleReset receives the previous handler's result, and the last one's result goes to the
     * caller.
     */
    @Final
    public synchronized I reset() throws IOException {
        I                       result      = null;
        IOException             iox         = null;
        RuntimeException        rx          = null;

        // invoke resetRaw().
        LogUtil.logSequenceNumber(physicalInterfaceID, "reset");
        try {
            // invoke (possibly overridden) resetRaw().
            result  = resetRaw();
            iox     = null;
            rx      = null;
        }
        catch (IOException ioe) { iox = ioe; }
        catch (RuntimeException rte) { rx = rte; }

        // invoke auto response handlers' callback methods for reset().
        if (autoResponseHandlers != null) {
            Iterator<AutoResponseHandler<Session<C, R, I>, C, R, I>> iterator =
                    autoResponseHandlers.iterator();

            // Any exception from a handleReset is rethrown unchanged, and later handlers are
            // skipped.
            if (iox == null && rx == null) {
                // no exception occurred during reset:
                // successively call all registered auto response handlers'
                // handleReset() methods.
                AutoResponseHandler<Session<C, R, I>, C, R, I> resphdlr;

                while (iterator.hasNext()) {
                    resphdlr = iterator.next();

                    LogUtil.logInvoke(resphdlr, "handleReset", this, result);
                    try {
                        result  = resphdlr.handleReset(this, result);
                        LogUtil.logInvocationResult(resphdlr, "handleReset", result);
                    }
                    catch (IOException ioe) {
                        LogUtil.logInvocationCaught(resphdlr, "handleReset", ioe);
                        throw ioe;
                        // if an exception is thrown, handleException()
                        // is skipped.
                    }
                    catch (RuntimeException rte) {
                        LogUtil.logInvocationCaught(resphdlr, "handleReset", rte);
                        throw rte;
                        // if an exception is thrown, handleException()
                        // is skipped.
                    }
                    catch (Error e) {
                        LogUtil.logInvocationCaught(resphdlr, "handleReset", e);
                        throw e;
                    }
                }
            }
            else {
                // an exception occurred: successively call all registered
                // auto response handlers' handleException() methods until one
                // of them handles the exception.
                AutoResponseHandler<Session<C, R, I>, C, R, I>  resphdlr;

                // Same recovery loop as connect; a recovering handler's return value, cast
                // unchecked to I, becomes reset's result.
                while (!inExceptionHandling && (iox != null || rx != null) && iterator.hasNext()) {
                    inExceptionHandling = true;
                    resphdlr = iterator.next();

                    if (resphdlr instanceof AutoResponseHandlerX)
                        LogUtil.logInvoke(resphdlr, "handleException", this, AutoResponseHandler.Action.RESET, null, null, iox, rx);
                    else
                        LogUtil.logInvoke(resphdlr, "handleException", this, AutoResponseHandler.Action.RESET, null, iox, rx);
                    try {
                        result = (I) (resphdlr instanceof AutoResponseHandlerX
                                ? ((AutoResponseHandlerX<Session<C, R, I>, C, R, I>)resphdlr).handleException(
                                        this,
                                        AutoResponseHandler.Action.RESET,
                                        null,
                                        null,
                                        iox,
                                        rx)
                                : resphdlr.handleException(
                                        this,
                                        AutoResponseHandler.Action.RESET,
                                        null,
                                        iox,
                                        rx)
                                );
                        LogUtil.logInvocationResult(resphdlr, "handleException", result);
                        iox = null;
                        rx = null;
                    }
                    catch (IOException ioe) {
                        LogUtil.logInvocationCaught(resphdlr, "handleException", ioe);
                        iox = ioe;
                        rx = null;
                    }
                    catch (RuntimeException rte) {
                        LogUtil.logInvocationCaught(resphdlr, "handleException", rte);
                        iox = null;
                        rx = rte;
                    }
                    catch (Error e) {
                        LogUtil.logInvocationCaught(resphdlr, "handleException", e);
                        throw e;
                    }
                    finally {
                        inExceptionHandling = false;
                    }
                }
            }
        }

        // if any exception remains, throw it.
        if (iox != null)
            throw iox;
        if (rx != null)
            throw rx;

        // return value to caller.
        return result;
    }


    /**
     * Raw implementation of {@link #reset()}.
     * This should encapsulate reset and error handling, and return an
     * implementation dependent status object.<br>
     * An overriding implementation must not call its parent's version of this
     * method because it is abstract. An overriding implementation is only
     * intended to implement the raw reset method but not re-implement the
     * workflow in reset().
     *
     * @return The same as {@code reset}, i.e. any kind of status object
     *         describing the reset result.
     * 
     * @throws IOException
     *             if the {@code Session} cannot be reset properly.
     */
    protected abstract I resetRaw() throws IOException;


    /**
     * Produces a copy whose three lists hold the clone() results of this session's elements, in
     * the same order, so the transformers and handlers of the copy and of this session are
     * separate objects. Fields not replaced below, such as physicalInterfaceID and timeoutPacket,
     * keep whatever super.clone() gave the copy.
     */
    @Override
    @NotLogged
    public synchronized Session<C, R, I> clone() throws CloneNotSupportedException {
        Session<C, R, I>    session;

        session = (Session<C, R, I>)super.clone();
        // A list that is null here stays as super.clone() left it; only non-null lists are
        // rebuilt.
        if (commandTransformers != null) {
            session.commandTransformers = new CopyOnWriteArrayList<Transformer<C>>();
            // Elements are cloned inside an ArrayList snapshot and then added with a single
            // addAll, so the new copy-on-write list copies its backing array once instead of once
            // per element. An exception from an element's clone() propagates out of this method.
            ArrayList<Transformer<C>> tmp = new ArrayList<Transformer<C>>(commandTransformers);
            for (int i = 0; i < tmp.size(); i++)
                tmp.set(i, tmp.get(i).clone());
            session.commandTransformers.addAll(tmp);
        }
        if (responseTransformers != null) {
            session.responseTransformers = new CopyOnWriteArrayList<Transformer<R>>();
            ArrayList<Transformer<R>> tmp = new ArrayList<Transformer<R>>(responseTransformers);
            for (int i = 0; i < tmp.size(); i++)
                tmp.set(i, tmp.get(i).clone());
            session.responseTransformers.addAll(tmp);
        }
        if (autoResponseHandlers != null) {
            session.autoResponseHandlers = new CopyOnWriteArrayList<AutoResponseHandler<Session<C, R, I>, C, R, I>>();
            ArrayList<AutoResponseHandler<Session<C, R, I>, C, R, I>> tmp = new ArrayList<AutoResponseHandler<Session<C, R, I>, C, R, I>>(autoResponseHandlers);
            for (int i = 0; i < tmp.size(); i++)
                tmp.set(i, tmp.get(i).clone());
            session.autoResponseHandlers.addAll(tmp);
        }
        return session;
    }


    /**
     * Appends at the end, so the new transformer runs after every transformer already present. The
     * same instance may be added twice, and it then runs twice.
     */
    @NotLogged
    @Final
    public synchronized void addCommandTransformer(Transformer<C> cmdtrafo) {
        // Dereferencing the argument makes a null argument fail here with NullPointerException,
        // before the list is created.
        cmdtrafo.getClass();  // throws NullPointerException
        if (commandTransformers == null)
            commandTransformers = new CopyOnWriteArrayList<Transformer<C>>();
        commandTransformers.add(cmdtrafo);
    }


    /**
     * Removes the first element equal to cmdtrafo; it does nothing when no list exists or nothing
     * matches.
     */
    @NotLogged
    @Final
    public synchronized void removeCommandTransformer(Transformer<C> cmdtrafo) {
        if (commandTransformers != null)
            commandTransformers.remove(cmdtrafo);
    }


    /**
     * A null class removes every command transformer; otherwise every instance of the class or of
     * its subclasses is removed. Removing inside the loop is allowed because the copy-on-write
     * iterator walks a snapshot. With duplicates, each snapshot entry triggers one remove, so
     * every copy goes.
     */
    @NotLogged
    @Final
    public synchronized void removeCommandTransformers(
            Class<? extends Transformer<C>> trafoClass) {
        if (commandTransformers != null)
            for (Transformer<C> trafo : commandTransformers)
                if (trafoClass == null || trafoClass.isAssignableFrom(trafo.getClass()))
                    commandTransformers.remove(trafo);
    }


    /**
     * Inserts before the first transformer whose class is assignable to trafoClass. A null
     * trafoClass means index 0, and no match leaves i at size, so the transformer is appended.
     * Example: [A, B, C] with B's class gives [A, X, B, C].
     */
    @NotLogged
    @Final
    public synchronized void insertCommandTransformerBefore(Transformer<C> cmdtrafo,
            Class<? extends Transformer<C>> trafoClass) {
        int                     size;
        int                     i;

        cmdtrafo.getClass();  // throws NullPointerException
        // With no list yet there is nothing to position against, so the transformer simply goes
        // into a new list.
        if (commandTransformers == null) {
            addCommandTransformer(cmdtrafo);
        }
        else {
            size = commandTransformers.size();
            if (trafoClass == null)
                i = 0;
            else
                for (i = 0; i < size && !trafoClass.isAssignableFrom(commandTransformers.get(i).getClass()); i++);
            commandTransformers.add(i, cmdtrafo);
        }
    }


    /**
     * Inserts right after the first matching transformer. Example: [A, B, C] matching B gives i =
     * 1 and index min(2, 3) = 2, so the list becomes [A, B, X, C]. No match gives i = 3 and index
     * min(4, 3) = 3, which appends; a null class or a missing list also appends.
     */
    @NotLogged
    @Final
    public synchronized void insertCommandTransformerAfter(Transformer<C> cmdtrafo,
            Class<? extends Transformer<C>> trafoClass) {
        int                     size;
        int                     i;

        cmdtrafo.getClass();  // throws NullPointerException
        if (commandTransformers == null || trafoClass == null) {
            addCommandTransformer(cmdtrafo);
        }
        else {
            size = commandTransformers.size();
            for (i = 0; i < size && !trafoClass.isAssignableFrom(commandTransformers.get(i).getClass()); i++);
            commandTransformers.add(Math.min(i + 1, size), cmdtrafo);
        }
    }


    /**
     * Returns a snapshot iterator, so later edits do not show through it, and like any
     * copy-on-write iterator it does not support remove(). With no list yet, an empty iterator is
     * returned.
     */
    @NotLogged
    @Final
    public synchronized Iterator<Transformer<C>> commandTransformers() {
        return commandTransformers != null
                ? commandTransformers.iterator()
                : new ArrayList<Transformer<C>>(0).iterator();
    }


    /**
     * Returns the first transformer in run order that is an instance of trafoClass, or null if
     * there is none. A null trafoClass throws NullPointerException as soon as there is a
     * transformer to test.
     */
    @NotLogged
    @Final
    public synchronized <T extends Transformer<C>> T getCommandTransformer(Class<T> trafoClass) {
        T                       result      = null;

        if (commandTransformers != null) {
            for (Transformer<C> trafo : commandTransformers)
                if (trafoClass.isAssignableFrom(trafo.getClass())) {
                    result = trafoClass.cast(trafo);
                    break;
                }
        }
        return result;
    }

    /**
     * Reads the section named by the CommandTransformers value of the given section; the default
     * name is Session/<this class's simple name>/CommandTransformers. Each class listed there is
     * instantiated through its public no-argument constructor.
     */
    private final void addConfiguredCommandTransformers(ConfigSection section) {
        ConfigSection       cmdtrafos;
        ClassLoader         sectionLoader;
        ClassLoader         testSetLoader;
        Class<? extends     Transformer<C>> cmdtrafoClass = null;

        cmdtrafos = getConfiguration().getSection(
                section.getValue(
                        "CommandTransformers",
                        Session.class.getSimpleName() + '/'
                        + ClassUtil.getSimpleClassName(this.getClass())
                        + "/CommandTransformers")
                );
        // Each name is tried first with the loader of the transformer section itself. If the class
        // is not found there, the loader of the current test's origin section is tried, and a miss
        // in both ends in the ClassNotFoundException branch.
        sectionLoader = (ClassLoader)Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, cmdtrafos);
        testSetLoader = (ClassLoader)Reflector.invoke(
                CONFIG_SECTION_GET_CLASS_LOADER,
                getTestContext().getCurrentTest().getOrigin()
                );

        // Entries starting with a dot are skipped and never loaded.
        for (String cmdtrafoName : cmdtrafos)
            if (!cmdtrafoName.startsWith("."))
                try {
                    // Every failure below is logged, and loading goes on with the next name, so
                    // one bad entry does not stop the session from being created.
                    try {
                        cmdtrafoClass = Class.forName(cmdtrafoName, true, sectionLoader).asSubclass(Transformer.class);
                    }
                    catch (ClassNotFoundException cnfx) {
                        cmdtrafoClass = Class.forName(cmdtrafoName, true, testSetLoader).asSubclass(Transformer.class);
                    }
                    // A class that is not public is only reported; instantiation is still
                    // attempted and may then end in the IllegalAccessException branch.
                    if (!Modifier.isPublic(cmdtrafoClass.getModifiers()))
                        LogUtil.logError("command transformer class " + cmdtrafoName + " is not public (in " + cmdtrafos + ')');
                    // Added through addCommandTransformer, so configured transformers run in the
                    // order the section yields their names.
                    addCommandTransformer(cmdtrafoClass.getConstructor().newInstance());
                }
                catch (ClassNotFoundException cnfx) {
                    LogUtil.logError("command transformer class not found: " + cmdtrafoName + " (neither in TRex framework nor in the .classpath of " + cmdtrafos + ')', cnfx);
                }
                catch (ClassCastException ccx) {
                    LogUtil.logError("command transformer class " + cmdtrafoName + " does not implement interface " + Transformer.class.getName() + " (in " + cmdtrafos + ')', ccx);
                }
                catch (NoSuchMethodException nsmx) {
                    // cmdtrafoClass here is the class resolved for this same name, because
                    // getConstructor runs only after it has been assigned.
                    LogUtil.logError("command transformer class " + cmdtrafoName + " has no public default constructor " + cmdtrafoClass.getSimpleName() + "() (in " + cmdtrafos + ')', nsmx);
                }
                catch (InstantiationException ix) {
                    LogUtil.logError("command transformer class " + cmdtrafoName + " is abstract (in " + cmdtrafos + ')', ix);
                }
                catch (IllegalAccessException iax) {
                    LogUtil.logError("command transformer class " + cmdtrafoName + " has no public default constructor " + cmdtrafoClass.getSimpleName() + "() (in " + cmdtrafos + ')', iax);
                }
                catch (InvocationTargetException itx) {
                    // The constructor's own exception is logged, not the reflective wrapper around
                    // it.
                    LogUtil.logError("failed to create command transformer " + cmdtrafoName + " (in " + cmdtrafos + ')', itx.getCause());
                }
    }


    /**
     * Inserts at index 0, so the newest response transformer runs first: adding P and then Q gives
     * [Q, P], and transform() applies Q before P. Duplicates are allowed.
     */
    @NotLogged
    @Final
    public synchronized void addResponseTransformer(Transformer<R> rsptrafo) {
        rsptrafo.getClass();  // throws NullPointerException
        if (responseTransformers == null)
            responseTransformers = new CopyOnWriteArrayList<Transformer<R>>();
        responseTransformers.add(0, rsptrafo);
    }


    /**
     * Removes the first equal element; it does nothing when no list exists.
     */
    @NotLogged
    @Final
    public synchronized void removeResponseTransformer(Transformer<R> rsptrafo) {
        if (responseTransformers != null)
            responseTransformers.remove(rsptrafo);
    }


    /**
     * A null class clears every response transformer; removing inside the loop works on the
     * copy-on-write snapshot, as for command transformers.
     */
    @NotLogged
    @Final
    public synchronized void removeResponseTransformers(
            Class<? extends Transformer<R>> trafoClass) {
        if (responseTransformers != null)
            for (Transformer<R> trafo : responseTransformers)
                if (trafoClass == null || trafoClass.isAssignableFrom(trafo.getClass()))
                    responseTransformers.remove(trafo);
    }


    /**
     * A null class puts the transformer at index 0, and no match appends it. Because transform()
     * walks the list from index 0, an earlier position means it runs earlier.
     */
    @NotLogged
    @Final
    public synchronized void insertResponseTransformerBefore(Transformer<R> rsptrafo,
            Class<? extends Transformer<R>> trafoClass) {
        int                     size;
        int                     i;

        rsptrafo.getClass();  // throws NullPointerException
        if (responseTransformers == null) {
            addResponseTransformer(rsptrafo);
        }
        else {
            size = responseTransformers.size();
            if (trafoClass == null)
                i = 0;
            else
                for (i = 0; i < size && !trafoClass.isAssignableFrom(responseTransformers.get(i).getClass()); i++);
            responseTransformers.add(i, rsptrafo);
        }
    }


    /**
     * A null class appends here: i = size and min(size + 1, size) = size, unlike
     * addResponseTransformer, which prepends. A match at i goes to i + 1, so it runs right after
     * that transformer. With no list yet, it falls back to addResponseTransformer.
     */
    @NotLogged
    @Final
    public synchronized void insertResponseTransformerAfter(Transformer<R> rsptrafo,
            Class<? extends Transformer<R>> trafoClass) {
        int                     size;
        int                     i;

        rsptrafo.getClass();  // throws NullPointerException
        if (responseTransformers == null) {
            addResponseTransformer(rsptrafo);
        }
        else {
            size = responseTransformers.size();
            if (trafoClass == null)
                i = size;
            else
                for (i = 0; i < size && !trafoClass.isAssignableFrom(responseTransformers.get(i).getClass()); i++);
            responseTransformers.add(Math.min(i + 1, size), rsptrafo);
        }
    }


    /**
     * Snapshot iterator in run order, or an empty iterator when no list exists.
     */
    @NotLogged
    @Final
    public synchronized Iterator<Transformer<R>> responseTransformers() {
        return responseTransformers != null
                ? responseTransformers.iterator()
                : new ArrayList<Transformer<R>>(0).iterator();
    }


    /**
     * First instance of trafoClass in run order, or null if there is none.
     */
    @NotLogged
    @Final
    public synchronized <T extends Transformer<R>> T getResponseTransformer(Class<T> trafoClass) {
        T                       result      = null;

        if (responseTransformers != null) {
            for (Transformer<R> rsptrafo : responseTransformers)
                if (trafoClass.isAssignableFrom(rsptrafo.getClass())) {
                    result = trafoClass.cast(rsptrafo);
                    break;
                }
        }
        return result;
    }

    /**
     * Same lookup and fallback loaders as the command transformers, under the ResponseTransformers
     * key. Because addResponseTransformer prepends, names yielded as P and then Q end up as [Q,
     * P], so the last name listed runs first.
     */
    private final void addConfiguredResponseTransformers(ConfigSection section) {
        ConfigSection       rsptrafos;
        ClassLoader         sectionLoader;
        ClassLoader         testSetLoader;
        Class<? extends     Transformer<R>> rsptrafoClass = null;

        rsptrafos = getConfiguration().getSection(
                section.getValue(
                        "ResponseTransformers",
                        Session.class.getSimpleName() + '/'
                        + ClassUtil.getSimpleClassName(this.getClass())
                        + "/ResponseTransformers")
                );
        sectionLoader = (ClassLoader)Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, rsptrafos);
        testSetLoader = (ClassLoader)Reflector.invoke(
                CONFIG_SECTION_GET_CLASS_LOADER,
                getTestContext().getCurrentTest().getOrigin()
                );

        for (String rsptrafoName : rsptrafos)
            if (!rsptrafoName.startsWith("."))
                try {
                    try {
                        rsptrafoClass = Class.forName(rsptrafoName, true, sectionLoader).asSubclass(Transformer.class);
                    }
                    catch (ClassNotFoundException cnfx) {
                        rsptrafoClass = Class.forName(rsptrafoName, true, testSetLoader).asSubclass(Transformer.class);
                    }
                    if (!Modifier.isPublic(rsptrafoClass.getModifiers()))
                        LogUtil.logError("response transformer class " + rsptrafoName + " is not public (in " + rsptrafos + ')');
                    // Each new instance goes in front of those loaded before it.
                    addResponseTransformer(rsptrafoClass.getConstructor().newInstance());
                }
                catch (ClassNotFoundException cnfx) {
                    LogUtil.logError("response transformer class not found: " + rsptrafoName + " (neither in TRex framework nor in the .classpath of " + rsptrafos + ')', cnfx);
                }
                catch (ClassCastException ccx) {
                    LogUtil.logError("response transformer class " + rsptrafoName + " does not implement interface " + Transformer.class.getName() + " (in " + rsptrafos + ')', ccx);
                }
                catch (NoSuchMethodException nsmx) {
                    LogUtil.logError("response transformer class " + rsptrafoName + " has no public default constructor " + rsptrafoClass.getSimpleName() + "() (in " + rsptrafos + ')', nsmx);
                }
                catch (InstantiationException ix) {
                    LogUtil.logError("response transformer class " + rsptrafoName + " is abstract (in " + rsptrafos + ')', ix);
                }
                catch (IllegalAccessException iax) {
                    LogUtil.logError("response transformer class " + rsptrafoName + " has no public default constructor " + rsptrafoClass.getSimpleName() + "() (in " + rsptrafos + ')', iax);
                }
                catch (InvocationTargetException itx) {
                    LogUtil.logError("failed to create response transformer " + rsptrafoName + " (in " + rsptrafos + ')', itx.getCause());
                }
    }


    /**
     * Appends unless an equal handler is already registered, in which case nothing changes. A null
     * argument fails with NullPointerException.
     */
    @NotLogged
    @Final
    public synchronized void addAutoResponseHandler(
            AutoResponseHandler<Session<C, R, I>, C, R, I> resphdlr) {
        resphdlr.getClass();  // throws NullPointerException
        if (autoResponseHandlers == null)
            autoResponseHandlers = new CopyOnWriteArrayList<AutoResponseHandler<Session<C, R, I>, C, R, I>>();
        if (!autoResponseHandlers.contains(resphdlr))
            autoResponseHandlers.add(resphdlr);
    }


    /**
     * Removes the handler if present; it does nothing when no list exists.
     */
    @NotLogged
    @Final
    public synchronized void removeAutoResponseHandler(
            AutoResponseHandler<Session<C, R, I>, C, R, I> resphdlr) {
        if (autoResponseHandlers != null)
            autoResponseHandlers.remove(resphdlr);
    }

    /**
     * A null class removes every handler; otherwise every instance of the class or of its
     * subclasses is removed from the snapshot-iterated list.
     */
    @NotLogged
    @Final
    public synchronized void removeAutoResponseHandlers(
            Class<? extends AutoResponseHandler<Session<C, R, I>, C, R, I>> resphdlrClass) {
        if (autoResponseHandlers != null)
            for (AutoResponseHandler<Session<C, R, I>, C, R, I> resphdlr : autoResponseHandlers)
                if (resphdlrClass == null || resphdlrClass.isAssignableFrom(resphdlr.getClass()))
                    autoResponseHandlers.remove(resphdlr);
    }


    /**
     * Does nothing when the handler is already present, so it cannot move an existing handler. A
     * null class puts it at the front, and no match appends it.
     */
    @NotLogged
    @Final
    public synchronized void insertAutoResponseHandlerBefore(
            AutoResponseHandler<Session<C, R, I>, C, R, I> resphdlr,
            Class<? extends AutoResponseHandler<Session<C, R, I>, C, R, I>> resphdlrClass) {
        int                     size;
        int                     i;

        resphdlr.getClass();  // throws NullPointerException
        if (autoResponseHandlers == null) {
            addAutoResponseHandler(resphdlr);
        }
        else if (!autoResponseHandlers.contains(resphdlr)) {
            size = autoResponseHandlers.size();
            if (resphdlrClass == null)
                i = 0;
            else
                for (i = 0; i < size && !resphdlrClass.isAssignableFrom(autoResponseHandlers.get(i).getClass()); i++);
            autoResponseHandlers.add(i, resphdlr);
        }
    }


    /**
     * A null class or a missing list appends through addAutoResponseHandler. Otherwise the handler
     * goes right after the first match, or at the end if none matches, and only if it is not
     * already present.
     */
    @NotLogged
    @Final
    public synchronized void insertAutoResponseHandlerAfter(
            AutoResponseHandler<Session<C, R, I>, C, R, I> resphdlr,
            Class<? extends AutoResponseHandler<Session<C, R, I>, C, R, I>> resphdlrClass) {
        int                     size;
        int                     i;

        resphdlr.getClass();  // throws NullPointerException
        if (autoResponseHandlers == null || resphdlrClass == null) {
            addAutoResponseHandler(resphdlr);
        }
        else if (!autoResponseHandlers.contains(resphdlr)) {
            size = autoResponseHandlers.size();
            for (i = 0; i < size && !resphdlrClass.isAssignableFrom(autoResponseHandlers.get(i).getClass()); i++);
            autoResponseHandlers.add(Math.min(i + 1, size), resphdlr);
        }
    }


    /**
     * Snapshot iterator in consultation order, or an empty iterator when no list exists.
     */
    @NotLogged
    @Final
    public synchronized Iterator<AutoResponseHandler<Session<C, R, I>, C, R, I>> autoResponseHandlers() {
        return autoResponseHandlers != null
                ? autoResponseHandlers.iterator()
                : new ArrayList<AutoResponseHandler<Session<C, R, I>, C, R, I>>(0).iterator();
    }


    /**
     * First handler that is an instance of resphdlrClass, or null if there is none.
     */
    @NotLogged
    @Final
    public synchronized <H extends AutoResponseHandler<Session<C, R, I>, C, R, I>> H
            getAutoResponseHandler(Class<H> resphdlrClass) {
        H                       result      = null;

        if (autoResponseHandlers != null) {
            for (AutoResponseHandler<Session<C, R, I>, C, R, I> resphdlr : autoResponseHandlers)
                if (resphdlrClass.isAssignableFrom(resphdlr.getClass())) {
                    result = resphdlrClass.cast(resphdlr);
                    break;
                }
        }
        return result;
    }

    /**
     * Called from the constructor once per class level. className feeds only the default section
     * name Session/<className>/AutoResponseHandlers, so the AutoResponseHandlers value in each
     * level's section can point elsewhere. A handler equal to one loaded at an earlier level is
     * dropped by addAutoResponseHandler.
     */
    private final void addConfiguredAutoResponseHandlers(ConfigSection section, String className) {
        ConfigSection       resphdlrs;
        ClassLoader         sectionLoader;
        ClassLoader         testSetLoader;
        Class<? extends     AutoResponseHandler<Session<C, R, I>, C, R, I>> resphdlrClass = null;

        resphdlrs = getConfiguration().getSection(
                section.getValue(
                        "AutoResponseHandlers",
                        Session.class.getSimpleName() + '/' + className + "/AutoResponseHandlers"
                        )
                );
        sectionLoader = (ClassLoader)Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, resphdlrs);
        testSetLoader = (ClassLoader)Reflector.invoke(
                CONFIG_SECTION_GET_CLASS_LOADER,
                getTestContext().getCurrentTest().getOrigin()
                );

        // Dot-prefixed names are skipped; each other name goes through section loader, then test
        // origin loader, then the no-argument constructor, with every failure logged.
        for (String resphdlrName : resphdlrs)
            if (!resphdlrName.startsWith("."))
                try {
                    try {
                        resphdlrClass = Class.forName(resphdlrName, true, sectionLoader).asSubclass(AutoResponseHandler.class);
                    }
                    catch (ClassNotFoundException cnfx) {
                        resphdlrClass = Class.forName(resphdlrName, true, testSetLoader).asSubclass(AutoResponseHandler.class);
                    }
                    if (!Modifier.isPublic(resphdlrClass.getModifiers()))
                        LogUtil.logError("auto response handler class " + resphdlrName + " is not public (in " + resphdlrs + ')');
                    addAutoResponseHandler(resphdlrClass.getConstructor().newInstance());
                }
                catch (ClassNotFoundException cnfx) {
                    LogUtil.logError("auto response handler class not found: " + resphdlrName + " (neither in TRex framework nor in the .classpath of " + resphdlrs + ')', cnfx);
                }
                catch (ClassCastException ccx) {
                    LogUtil.logError("auto response handler class " + resphdlrName + " does not implement interface " + AutoResponseHandler.class.getName() + " (in " + resphdlrs + ')', ccx);
                }
                catch (NoSuchMethodException nsmx) {
                    LogUtil.logError("auto response handler class " + resphdlrName + " has no public default constructor " + resphdlrClass.getSimpleName() + "() (in " + resphdlrs + ')', nsmx);
                }
                catch (InstantiationException ix) {
                    LogUtil.logError("auto response handler class " + resphdlrName + " is abstract (in " + resphdlrs + ')', ix);
                }
                catch (IllegalAccessException iax) {
                    LogUtil.logError("auto response handler class " + resphdlrName + " has no public default constructor " + resphdlrClass.getSimpleName() + "() (in " + resphdlrs + ')', iax);
                }
                catch (InvocationTargetException itx) {
                    LogUtil.logError("failed to create auto response handler " + resphdlrName + " (in " + resphdlrs + ')', itx.getCause());
                }
    }


    /**
     * Runs the command transformers, then transmitRaw, then the handlers or exception recovery,
     * and finally the response transformers unless they have already been applied. The reply
     * returned is always marked transformed; if no reply exists, null is returned.
     */
    @Final
    public synchronized R transmit(C command) throws IOException {
        // Keeps the caller's command so X and XX handlers can compare it with the transformed one.
        C                               originalCommand = command;
        R                               response        = null;
        byte[]                          responseData    = null;
        // These fields, together with responseData, form a cache of one trial transformation,
        // valid only while the reply's bytes equal responseData.
        R                               originalResponse = null;    // untransformed response passed to AutoResponseHandlerXX
        R                               transformedResponse = null; // transformed response passed to AutoResponseHandlerXX
        IOException                     iox             = null;
        RuntimeException                rx              = null;

        // Checked before any transformer runs, so an unconnected session touches no transformer or
        // handler and throws an IOException naming the session.
        if (isConnected() == false)
            throw new IOException(this + " is not connected");

        // invoke CommandTransformers before transmitRaw().
        if (commandTransformers != null) {
            // Each transformer receives the previous one's output. Once one returns null, the rest
            // are skipped and transmitRaw receives null. A transformer exception leaves transmit
            // before transmitRaw, and no handler sees it.
            for (Transformer<C> trafo : commandTransformers) {
                if (command != null) {
                    LogUtil.logInvoke(trafo, "transform", command);
                    try {
                        command = trafo.transform(command);
                        LogUtil.logInvocationResult(trafo, "transform", command);
                    }
                    catch (RuntimeException rthx) {
                        LogUtil.logInvocationCaught(trafo, "transform", rthx);
                        throw rthx;
                    }
                    catch (Error e) {
                        LogUtil.logInvocationCaught(trafo, "transform", e);
                        throw e;
                    }
                }
            }
        }

        // invoke transmitRaw().
        LogUtil.logSequenceNumber(physicalInterfaceID, "transmit");
        try {
            // invoke (possibly overridden) transmitRaw().
            response = transmitRaw(command);
            // Timing is logged only when a reply exists.
            if (response != null)
                LogUtil.logTiming(response.getTiming());
            iox = null;
            rx  = null;
        }
        catch (IOException ioe) { iox = ioe; }
        catch (RuntimeException rte) { rx = rte; }

        // invoke auto response handlers' callback methods for transmit().
        if (autoResponseHandlers != null) {
            Iterator<AutoResponseHandler<Session<C, R, I>, C, R, I>> iterator =
                    autoResponseHandlers.iterator();

            if (iox == null && rx == null) {
                // no exception occurred during transmit:
                // successively call all registered auto response handlers'
                // handleResponse() methods.
                AutoResponseHandler<Session<C, R, I>, C, R, I> resphdlr;

                // A handler that returns null ends the chain: later handlers are not called, and
                // null flows on to the caller.
                while (response != null && iterator.hasNext()) {
                    resphdlr = iterator.next();

                    // XX handlers are tested first; they get both the untransformed and the
                    // transformed form of the reply.
                    if (resphdlr instanceof AutoResponseHandlerXX) {
                        // An already transformed reply, for example one returned by a previous
                        // handler, has no raw form to offer. originalResponse is null, and the
                        // byte snapshot is cleared so the cache is not reused later.
                        if (response.isTransformed()) {
                            originalResponse = null;
                            transformedResponse = response;
                            responseData = null;
                        }
                        else {
                            originalResponse = response;
                            // The trial transformation is recomputed only when the reply bytes
                            // differ from those it was computed for. Example: two XX handlers in a
                            // row, the first returning the reply unchanged; the second compares
                            // equal bytes and reuses transformedResponse without running the
                            // transformers again.
                            if (responseData == null || Arrays.equals(responseData, response.toByteArray()) == false) {
                                // With throwOnFailure false, a failing transformer is swallowed,
                                // and transformedResponse becomes the untransformed reply itself;
                                // the final step below detects this because that object is not
                                // marked transformed.
                                transformedResponse = transform(response, false);
                                responseData = response.toByteArray();
                            }
                        }
                        LogUtil.logInvoke(resphdlr, "handleResponse", this, originalCommand, command, originalResponse, transformedResponse);
                    }
                    else if (resphdlr instanceof AutoResponseHandlerX) {
                        LogUtil.logInvoke(resphdlr, "handleResponse", this, originalCommand, command, response);
                    }
                    else {
                        LogUtil.logInvoke(resphdlr, "handleResponse", this, command, response);
                    }
                    try {
                        // Each handler's return value replaces response for the next handler and
                        // for the final step.
                        response  = (resphdlr instanceof AutoResponseHandlerXX
                                ? ((AutoResponseHandlerXX<Session<C, R, I>, C, R, I>)resphdlr).handleResponse(this, originalCommand, command, originalResponse, transformedResponse)
                                : (resphdlr instanceof AutoResponseHandlerX
                                        ? ((AutoResponseHandlerX<Session<C, R, I>, C, R, I>)resphdlr).handleResponse(this, originalCommand, command, response)
                                        : resphdlr.handleResponse(this, command, response))
                                );
                        LogUtil.logInvocationResult(resphdlr, "handleResponse", response);
                    }
                    catch (IOException ioe) {
                        LogUtil.logInvocationCaught(resphdlr, "handleResponse", ioe);
                        throw ioe;
                        // if an exception is thrown, handleException()
                        // is skipped.
                    }
                    catch (RuntimeException rte) {
                        LogUtil.logInvocationCaught(resphdlr, "handleResponse", rte);
                        throw rte;
                        // if an exception is thrown, handleException()
                        // is skipped.
                    }
                    catch (Error e) {
                        LogUtil.logInvocationCaught(resphdlr, "handleResponse", e);
                        throw e;
                    }
                }
            }
            else {
                // an exception occurred: successively call all registered
                // auto response handlers' handleException() methods until one
                // of them handles the exception.
                AutoResponseHandler<Session<C, R, I>, C, R, I>  resphdlr;

                // Same recovery rule as connect. The recovering handler's return value, cast
                // unchecked to R, becomes the response, and responseData stays null, so the final
                // step transforms it in full.
                while (!inExceptionHandling && (iox != null || rx != null) && iterator.hasNext()) {
                    inExceptionHandling = true;
                    resphdlr = iterator.next();

                    // X handlers receive both the original and the transformed command; plain
                    // handlers receive only the transformed one.
                    if (resphdlr instanceof AutoResponseHandlerX)
                        LogUtil.logInvoke(resphdlr, "handleException", this, AutoResponseHandler.Action.TRANSMIT, originalCommand, command, iox, rx);
                    else
                        LogUtil.logInvoke(resphdlr, "handleException", this, AutoResponseHandler.Action.TRANSMIT, command, iox, rx);
                    try {
                        response  = (R) (resphdlr instanceof AutoResponseHandlerX
                                ? ((AutoResponseHandlerX<Session<C, R, I>, C, R, I>)resphdlr).handleException(this, AutoResponseHandler.Action.TRANSMIT, originalCommand, command, iox, rx)
                                : resphdlr.handleException(this, AutoResponseHandler.Action.TRANSMIT, command, iox, rx)
                                );
                        LogUtil.logInvocationResult(resphdlr, "handleException", response);
                        iox = null;
                        rx = null;
                    }
                    catch (IOException ioe) {
                        LogUtil.logInvocationCaught(resphdlr, "handleException", ioe);
                        iox = ioe;
                        rx = null;
                    }
                    catch (RuntimeException rte) {
                        LogUtil.logInvocationCaught(resphdlr, "handleException", rte);
                        iox = null;
                        rx = rte;
                    }
                    catch (Error e) {
                        LogUtil.logInvocationCaught(resphdlr, "handleException", e);
                        throw e;
                    }
                    finally {
                        inExceptionHandling = false;
                    }
                }
            }
        }

        // if any exception remains, throw it.
        if (iox != null)
            throw iox;
        if (rx != null)
            throw rx;

        // invoke ResponseTransformers after successful transmitRaw(),
        // but only if the response has not been transformed yet; an already
        // computed transformation of unchanged response data is reused.
        if (responseTransformers != null && response != null && !response.isTransformed()) {
            // Reusing the cache needs a byte snapshot, current bytes equal to it, and a cached
            // result that really was transformed. Trace: an XX handler saw raw reply r and cached
            // t, then returned r unchanged, so t is returned without rerunning the transformers.
            // Had the trial run failed, t would be r unmarked, so transform(r, true) runs again
            // and its failure reaches the caller.
            response = (responseData == null || !Arrays.equals(responseData, response.toByteArray())
                    || (transformedResponse != null && !transformedResponse.isTransformed())
                    ? transform(response, true)
                    : transformedResponse
                    );
        }
        // Marked even when no response transformers exist or the reply came from an exception
        // handler.
        if (response != null)
            response.setTransformed();

        // return value to caller.
        return response;
    }


    /**
     * Raw implementation of {@code transmit}.<br>
     * {@link #transmit(DataUnit) transmit()} wraps this method. Implementations
     * must not call the parent's version of this method because it is
     * abstract.
     *
     * @param command
     *            The command object to be sent.
     *
     * @return The same as {@link #transmit(DataUnit) transmit}, i.e.
     *         the response object returned.
     *
     * @throws IOException
     *            if any I/O error occurs during transmission.
     */
    protected abstract R transmitRaw(C command) throws IOException;


    /**
     * Runs the response transformers on a clone of the argument, so the argument itself is never
     * handed to them, and returns the final result marked transformed. With throwOnFailure false,
     * any RuntimeException, including the IllegalStateException from a failed clone, or any
     * AssertionError is swallowed, and the argument is returned as passed. Other Errors propagate
     * in either mode.
     */
    private R transform(R response, boolean throwOnFailure) {
        // Keeps the original argument as the fallback when a swallowed failure stops the pipeline.
        R                       result      = response;

        try {
            if (response != null) {
                try {
                    response = (R)response.clone();
                }
                catch (CloneNotSupportedException cnsx) {
                    throw new IllegalStateException(cnsx);
                }
            }

            // invoke ResponseTransformers.
            if (responseTransformers != null) {
                for (Transformer<R> trafo : responseTransformers) {
                    // A transformer that returns null stops the pipeline, and null becomes the
                    // result.
                    if (response != null) {
                        LogUtil.logInvoke(trafo, "transform", response);
                        try {
                            response = trafo.transform(response);
                            LogUtil.logInvocationResult(trafo, "transform", response);
                        }
                        catch (RuntimeException rthx) {
                            // Failures are logged only when they will propagate; a trial run fails
                            // without a logged catch, though its invocations are still logged.
                            if (throwOnFailure)
                                LogUtil.logInvocationCaught(trafo, "transform", rthx);
                            throw rthx;
                        }
                        catch (Error e) {
                            if (throwOnFailure)
                                LogUtil.logInvocationCaught(trafo, "transform", e);
                            throw e;
                        }
                    }
                }
            }
            if (response != null)
                response.setTransformed();

            result = response;
        }
        catch (RuntimeException rx) {
            // Reached only by failures after the clone was taken; result still holds the untouched
            // argument, which is returned unmarked.
            if (throwOnFailure)
                throw rx;
        }
        catch (AssertionError ae) {
            if (throwOnFailure)
                throw ae;
        }
        return result;
    }


    /**
     * Synchronized on the class, so concurrent callers get distinct values; the first call returns
     * 1. After Integer.MAX_VALUE calls, the int wraps around to Integer.MIN_VALUE.
     */
    public static synchronized int createUniquePhysicalInterfaceID() {
        return ++uniquePhysicalInterfaceID;
    }
}
