package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.AutoResponseHandler;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.AutoPPSHandler;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816Protocol;
import com.melnerio.offcard.trex.smartcard.iso7816.LogicalChannelTransformer;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * an APDU session that uses state from a secure channel to transform apdus sent and received transparently
 * <p>
 * calling {@link #clone()} will clone the secure channel (via {@link SecureChannelContext#clone()})
 * so that the clone and its parent can be used independently
 */
public class SecureChannelAPDUSession extends APDUSession {
    private SecureChannelContext context;

    /**
     * This is a clone owned by this session only, replaced again in clone(); every raw card
     * operation and reset setting is sent to it.
     */
    private APDUSession session;

    // un-accessed methods are lazily resolved upon access
    private Method transmitPPSRaw, transmitAPDURaw, resetRaw, disconnectRaw, connectRaw;

    /**
     * constructor
     *
     * @param session secure channel's apdu session
     * @param context secure channel context
     * @throws UnsupportedOperationException if session cannot be cloned
     */
    public SecureChannelAPDUSession(APDUSession session, SecureChannelContext context) {
        // The logical channel number is taken from the given session's LogicalChannelTransformer,
        // if it has one, so this session uses the same channel; otherwise it uses basic channel
        // 0x00.
        super(session.getCommandTransformer(LogicalChannelTransformer.class) != null
                ? session.getCommandTransformer(LogicalChannelTransformer.class).getChannelNumber()
                : 0x00);
        // clone the underlying session (unwrapping a secure channel session) so that it is not shared with the parent
        try {
            // Wrapping a secure channel session clones its inner plain session, so raw traffic
            // goes straight to that session and secure channel layers never stack.
            this.session = session instanceof SecureChannelAPDUSession ? ((SecureChannelAPDUSession) session).session.clone() : session.clone();
        }
        catch(CloneNotSupportedException cnsx) {
            throw new UnsupportedOperationException("failed to clone " + session.toString(), cnsx);
        }
        this.context = context;
        // The cached methods are cleared, so each is looked up on the class of this session's own
        // underlying session when first used.
        this.transmitPPSRaw = this.transmitAPDURaw = this.resetRaw = this.disconnectRaw = this.connectRaw = null;
        // make sure the secure channel context knows about this session as well
        context.setSession(this);
        // retrieve physical interface ID from the underlying session
        physicalInterfaceID = this.session.getPhysicalInterfaceID();
        // discard all existing transformers and monitors from both sessions
        this.session.removeCommandTransformers(null);
        // The underlying clone is left with no transformers or handlers, so only this session's
        // chain applies to its traffic.
        this.session.removeResponseTransformers(null);
        this.session.removeAutoResponseHandlers(null);
        this.session.removePPSTransformers(null);
        this.session.removeAutoPPSHandlers(null);
        // This session's own lists are emptied before the copy, so the copies taken from the given
        // session are the only entries.
        removeCommandTransformers(null);
        removeResponseTransformers(null);
        removeAutoResponseHandlers(null);
        removePPSTransformers(null);
        removeAutoPPSHandlers(null);
        /*
         * transfer clones of all transformers and handlers from the given session to the new one,
         * dropping any secure messaging (MAC/encryption) transformers
         */
        Iterator<Transformer<APDUCommand>> commandTransformers = session.commandTransformers();
        while(commandTransformers.hasNext()) {
            addCommandTransformer(commandTransformers.next().clone());
        }
        // Everything is copied first and the MAC and encryption transformers are removed by class
        // afterwards, so no secure messaging state from the given session is carried into this
        // one.
        removeCommandTransformers(MACTransformer.class);
        removeCommandTransformers(EncryptTransformer.class);
        Iterator<Transformer<APDUResponse>> responseTransformers = session.responseTransformers();
        while(responseTransformers.hasNext()) {
            addResponseTransformer(responseTransformers.next().clone());
        }
        // The response side is treated the same way: MAC and decryption transformers from the
        // given session are dropped.
        removeResponseTransformers(MACResponseTransformer.class);
        removeResponseTransformers(EncryptResponseTransformer.class);
        // Auto response handlers, PPS transformers and auto PPS handlers are copied as clones with
        // nothing removed.
        Iterator<AutoResponseHandler<Session<APDUCommand,APDUResponse,ATR>,APDUCommand,APDUResponse,ATR>> autoResponseHandlers = session.autoResponseHandlers();
        while(autoResponseHandlers.hasNext()) {
            addAutoResponseHandler(autoResponseHandlers.next().clone());
        }
        Iterator<Transformer<PPS>> ppsTransformers = session.ppsTransformers();
        while(ppsTransformers.hasNext()) {
            addPPSTransformer(ppsTransformers.next().clone());
        }
        Iterator<AutoPPSHandler<APDUSession>> autoPPSHandlers = session.autoPPSHandlers();
        while(autoPPSHandlers.hasNext()) {
            addAutoPPSHandler(autoPPSHandlers.next().clone());
        }
    }

    @Override
    public void setPacketTimeout(int timeout) {
        // This override and the reset-parameter accessors below can run while the APDUSession
        // constructor is still executing, when the session field is still null. In that case the
        // value goes to this object; afterwards the underlying session holds it.
        super.setPacketTimeout(timeout);
        if(session != null) {
            session.setPacketTimeout(timeout);
        }
    }

    /**
     * provides access to the secure channel controller
     *
     * @return controller
     */
    public @NotLogged SecureChannelContext getContext() {
        return context;
    }

    /**
     * provides access to the current secure channel properties
     *
     * @return current secure channel properties
     */
    public @NotLogged SecurityLevel getSecurityLevel() {
        return context.getSecurityLevel();
    }

    /**
     * sets the security level for commands
     *
     * @param level new security level
     */
    public void setSecurityLevel(SecurityLevel level) {
        context.setSecurityLevel(level);
    }

    /**
     * provides access to secure channel specific session information
     * 
     * @param type information type being queried
     * @return requested information
     */
    public ByteSequence getSessionInformation(SCSessionInfoType type) {
        return context.getSessionInformation(type);
    }

    /**
     * implements {@link Session#connectRaw()}
     *
     * @return card's ATR
     * @throws IOException if the underlying session fails to connect
     */
    protected @Override @NotLogged ATR connectRaw() throws IOException {
        // The raw methods are protected members of another session instance, which Java does not
        // let this class call directly, so they are resolved by reflection. The Method is cached
        // after its first use, and clones share the cache because their underlying session has the
        // same class.
        if(connectRaw == null) {
            connectRaw = resolveSessionMethod("connectRaw");
        }
        try {
            // Failures are assumed to come back as an IllegalStateException wrapping an
            // InvocationTargetException. IOExceptions and RuntimeExceptions thrown by the target
            // are rethrown unwrapped, so callers see the same exceptions as a direct call.
            return (ATR)Reflector.invoke(connectRaw, session);
        }
        catch(IllegalStateException isx) {
            if(isx.getCause() instanceof InvocationTargetException) {
                // if an exception was raised, it was thrown inside the invocation target exception
                Throwable originalException = isx.getCause().getCause();
                if(originalException instanceof IOException) {
                    throw (IOException)originalException;
                }
                else if(originalException instanceof RuntimeException) {
                    throw (RuntimeException)originalException;
                }
            }
            // Any other cause, such as an Error or a lookup failure, is passed on still wrapped.
            throw isx;
        }
    }

    /**
     * implements {@link Session#disconnectRaw()}
     *
     * @throws IOException if the underlying session fails to disconnect
     */
    protected @Override @NotLogged void disconnectRaw() throws IOException {
        if(disconnectRaw == null) {
            disconnectRaw = resolveSessionMethod("disconnectRaw");
        }
        try {
            Reflector.invoke(disconnectRaw, session);
        }
        catch(IllegalStateException isx) {
            if(isx.getCause() instanceof InvocationTargetException) {
                // if an exception was raised, it was thrown inside the invocation target exception
                Throwable originalException = isx.getCause().getCause();
                if(originalException instanceof IOException) {
                    throw (IOException)originalException;
                }
                else if(originalException instanceof RuntimeException) {
                    throw (RuntimeException)originalException;
                }
            }
            throw isx;
        }
    }

    /**
     * implements {@link Session#isConnected()}
     *
     * @return true if the underlying session is connected to the card, false if not
     * @throws IOException if the underlying session fails to determine its state
     */
    public @Override @NotLogged boolean isConnected() throws IOException {
        // isConnected is public, so no reflection is needed here.
        return session.isConnected();
    }

    /**
     * implements {@link Session#resetRaw()}
     *
     * @return card's ATR
     * @throws IOException if the underlying session fails to reset
     */
    protected @Override @NotLogged ATR resetRaw() throws IOException {
        if(resetRaw == null) {
            resetRaw = resolveSessionMethod("resetRaw");
        }
        try {
            return (ATR)Reflector.invoke(resetRaw, session);
        }
        catch(IllegalStateException isx) {
            if(isx.getCause() instanceof InvocationTargetException) {
                // if an exception was raised, it was thrown inside the invocation target exception
                Throwable originalException = isx.getCause().getCause();
                if(originalException instanceof IOException) {
                    throw (IOException)originalException;
                }
                else if(originalException instanceof RuntimeException) {
                    throw (RuntimeException)originalException;
                }
            }
            throw isx;
        }
    }

    /**
     * Once construction finishes, reset settings are read from and written to the underlying
     * session only, never to this object.
     */
    public @Override synchronized @NotLogged ResetMode getResetMode() {
        if(session == null) {
            return super.getResetMode();
        }
        return session.getResetMode();
    }

    public @Override synchronized void setResetMode(ResetMode mode) {
        if(session == null) {
            super.setResetMode(mode);
        }
        else {
            session.setResetMode(mode);
        }
    }

    public @Override synchronized @NotLogged ResetType getResetType() {
        if(session == null) {
            return super.getResetType();
        }
        return session.getResetType();
    }

    public @Override synchronized void setResetType(ResetType type) {
        if(session == null) {
            super.setResetType(type);
        }
        else {
            session.setResetType(type);
        }
    }

    public @Override synchronized @NotLogged int getClock() {
        if(session == null) {
            return super.getClock();
        }
        return session.getClock();
    }

    public @Override synchronized void setClock(@LogFormat(postfix=" kHz") int clk) {
        if(session == null) {
            super.setClock(clk);
        }
        else {
            session.setClock(clk);
        }
    }

    public @Override synchronized @NotLogged int getVoltage() {
        if(session == null) {
            return super.getVoltage();
        }
        return session.getVoltage();
    }

    public @Override synchronized void setVoltage(@LogFormat(postfix=" mV") int vcc) {
        if(session == null) {
            super.setVoltage(vcc);
        }
        else {
            session.setVoltage(vcc);
        }
    }

    public @Override synchronized @NotLogged ISO7816Protocol getProtocol() {
        if(session == null) {
            return super.getProtocol();
        }
        return session.getProtocol();
    }

    public @Override synchronized void setProtocol(ISO7816Protocol protocol) {
        if(session == null) {
            super.setProtocol(protocol);
        }
        else {
            session.setProtocol(protocol);
        }
    }

    public @Override synchronized @NotLogged int getDivider() {
        if(session == null) {
            return super.getDivider();
        }
        return session.getDivider();
    }

    public @Override synchronized void setDivider(int div) {
        if(session == null) {
            super.setDivider(div);
        }
        else {
            session.setDivider(div);
        }
    }

    public @Override synchronized @NotLogged UnsupportedResetBehavior getUnsupportedResetBehavior() {
        if(session == null) {
            return super.getUnsupportedResetBehavior();
        }
        return session.getUnsupportedResetBehavior();
    }

    public @Override synchronized void setUnsupportedResetBehavior(UnsupportedResetBehavior behavior) {
        if(session == null) {
            super.setUnsupportedResetBehavior(behavior);
        }
        else {
            session.setUnsupportedResetBehavior(behavior);
        }
    }

    /**
     * sets reset parameters
     *
     * @param mode      reset mode
     * @param type      reset type
     * @param clk       bus clock (in kHz)
     * @param vcc       voltage (in mV)
     * @param protocol  transmission protocol
     * @param div       divider
     * @param behavior  unsupported-reset behavior
     */
    @Override
    public synchronized void setResetParameters(ResetMode mode, ResetType type, @LogFormat(postfix = " kHz") int clk, @LogFormat(postfix = " mV") int vcc, ISO7816Protocol protocol, @LogFormat(prefix = "divider ") int div, @LogFormat(prefix = "unsupported-reset-behavior ") UnsupportedResetBehavior behavior) {
        // The parameters are set together in one call, so the underlying session never holds a mix
        // of old and new values.
        if (session == null) {
            super.setResetParameters(mode, type, clk, vcc, protocol, div, behavior);
        } else {
            session.setResetParameters(mode, type, clk, vcc, protocol, div, behavior);
        }
    }

    public @Override @NotLogged SecureChannelAPDUSession clone() throws CloneNotSupportedException {
        // super.clone() copies fields shallowly, so the underlying session and the context are
        // replaced here; otherwise parent and clone would share channel state.
        SecureChannelAPDUSession result = (SecureChannelAPDUSession)super.clone();
        result.session = session.clone();
        result.context = context.clone();
        // The cloned context is bound to the clone; without this it would still point at the
        // parent session.
        result.context.setSession(result);
        return result;
    }

    @Override
    protected @NotLogged APDUResponse transmitRaw(APDUCommand command) throws IOException {
        if(transmitAPDURaw == null) {
            // transmitRaw is overloaded, so the parameter type selects the APDU version; the PPS
            // version has its own cache field.
            transmitAPDURaw = resolveSessionMethod("transmitRaw", APDUCommand.class);
        }
        try {
            return (APDUResponse)Reflector.invoke(transmitAPDURaw, session, command);
        }
        catch(IllegalStateException isx) {
            if(isx.getCause() instanceof InvocationTargetException) {
                // if an exception was raised, it was thrown inside the invocation target exception
                Throwable originalException = isx.getCause().getCause();
                if(originalException instanceof IOException) {
                    throw (IOException)originalException;
                }
                else if(originalException instanceof RuntimeException) {
                    throw (RuntimeException)originalException;
                }
            }
            throw isx;
        }
    }

    /**
     * provides raw send capability
     * <p>
     * calls {@link APDUSession#transmitRaw(PPS)} on the underlying session
     *
     * @param request PPS request
     * @return card response
     * @throws IOException if the underlying session fails to transmit
     */
    protected @Override @NotLogged PPS transmitRaw(PPS request) throws IOException {
        if(transmitPPSRaw == null) {
            transmitPPSRaw = resolveSessionMethod("transmitRaw", PPS.class);
        }
        try {
            return (PPS)Reflector.invoke(transmitPPSRaw, session, request);
        }
        catch(IllegalStateException isx) {
            if(isx.getCause() instanceof InvocationTargetException) {
                // if an exception was raised, it was thrown inside the invocation target exception
                Throwable originalException = isx.getCause().getCause();
                if(originalException instanceof IOException) {
                    throw (IOException)originalException;
                }
                else if(originalException instanceof RuntimeException) {
                    throw (RuntimeException)originalException;
                }
            }
            throw isx;
        }
    }

    /**
     * encrypts a sensitive data block using the secure channel context
     *
     * @param data plaintext data
     * @return encrypted ciphertext
     */
    public byte[] encryptSensitiveData(byte[] data) {
        // A null array throws a NullPointerException here, before the context is reached.
        return context.encryptSensitiveData(data, 0, data.length);
    }

    /**
     * encrypts a sensitive data block using the secure channel context
     *
     * @param offset    plaintext offset
     * @param length    plaintext length
     * @param data plaintext data
     * @return encrypted ciphertext
     */
    public byte[] encryptSensitiveData(byte[] data, int offset, int length) {
        return context.encryptSensitiveData(data, offset, length);
    }

    /**
     * tries to resolve a method in a secure channel's APDUSession or its base classes
     *
     * @param methodName method name to resolve
     * @param parameterTypes method parameter types to resolve (in order)
     * @return resolved method as declared by the closest base class that declares the method
     */
    private Method resolveSessionMethod(String methodName, Class<?>... parameterTypes) {
        // The search walks up from the underlying session's concrete class and stops at the first
        // class that declares the method, which returns the nearest override.
        Method result = null;
        Class<?> clazz = session.getClass();
        while(result==null) {
            try {
                result = Reflector.getAccessibleMethod(clazz, methodName, parameterTypes);
            }
            catch(IllegalStateException isx) {
                // keep going upwards until the method is found
                clazz = clazz.getSuperclass();
            }
        }
        return result;
    }
}
