package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.AutoResponseHandler;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.LogicalChannelTransformer;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * This class is used to store the secure channel state for SCP&nbsp;01 secure channels.
 * @see     SCP01
 */
@SuppressWarnings("null")
public final class SCP01Context implements SecureChannelContext
{

    /**
     * Shared by the constructor and clone(); each context gets the next number, which is used only
     * by toString().
     */
    private static int instanceCounter = 0;
    private int instanceNumber;
    private SCP01MACTransformer macTransformer;
    private SCP01EncryptTransformer encTransformer;
    private Key dekKey;
    private AutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> autoResponseHandler;
    private SecureChannelAPDUSession secureChannelSession;
    private Map<SCSessionInfoType, byte[]> sessionInfo;

    /**
     * Binds one MAC transformer, one encrypt transformer and a DEK key. A null macTrafo, encTrafo
     * or dekkey throws NullPointerException. The context starts without a session.
     */
    public SCP01Context(
            final SCP01MACTransformer macTrafo,
            final SCP01EncryptTransformer encTrafo,
            final byte[] dekkey)
    {
        if(macTrafo == null)
            throw new NullPointerException();
        else if(encTrafo == null)
            throw new NullPointerException();
        // The counter is static, while the instance methods lock only this object, so the
        // increment takes the class lock shared with clone().
        synchronized(getClass())
        {
            this.instanceNumber = ++instanceCounter;
        }
        // Stays null until setSession(). Until then getSecurityLevel() and setSecurityLevel()
        // throw NullPointerException.
        this.secureChannelSession = null;
        this.macTransformer = macTrafo;
        this.encTransformer = encTrafo;
        // setDEKKey() performs the null check on the DEK key.
        setDEKKey(dekkey);
        this.autoResponseHandler = new SCP01AutoResponseHandler();
        this.sessionInfo = new EnumMap<>(SCSessionInfoType.class);
    }

    /**
     * Returns the session MAC key of this SCP&nbsp;01  context.
     * @return  the session MAC key of this SCP&nbsp;01  context.
     * @see #setSessionMACKey(byte[] sessionMACKey)
     */
    public synchronized byte[] getSessionMACKey()
    {
        return macTransformer.getKey();
    }

    /**
     * Sets the session MAC key of this SCP&nbsp;01 context.
     * @param   masterMACKey
     *          the session MAC key of this SCP&nbsp;01 context (can not be <code>null</code>).
     * @exception NullPointerException
     *          if <code>masterMACKey</code> is <code>null</code>.
     * @see #getSessionMACKey()
     */
    public synchronized void setSessionMACKey(final byte[] masterMACKey)
    {
        macTransformer.setKey(masterMACKey);
    }

    /**
     * Returns the initial ICV of this SCP&nbsp;01 context.
     * @return  the initial ICV of this SCP&nbsp;01 context.
     * @see #setSessionMACICV(byte[] sessionICV)
     */
    public synchronized byte[] getSessionMACICV()
    {
        return macTransformer.getICV();
    }

    /**
     * Sets the initial ICV of this SCP&nbsp;01 context.
     * @param   icv
     *          the initial ICV of this SCP&nbsp;01 context (can not be <code>null</code>).
     * @exception NullPointerException
     *          if <code>icv</code> is <code>null</code>.
     * @see #getSessionMACICV()
     */
    public synchronized void setSessionMACICV(final byte[] icv)
    {
        macTransformer.setICV(icv);
    }

    /**
     * Returns the session ENC key of this SCP&nbsp;01 context.
     * @return  the session ENC key of this SCP&nbsp;01 context.
     * @see #setSessionENCKey(byte[] sessionENCKey)
     */
    public synchronized byte[] getSessionENCKey()
    {
        return encTransformer.getKey();
    }

    /**
     * Sets the session ENC key of this SCP&nbsp;01 context.
     * @param   sessionENCKey
     *          the session ENC key of this SCP&nbsp;01 context (can not be <code>null</code>).
     * @exception NullPointerException
     *          if <code>sessionENCKey</code> is <code>null</code>.
     * @see #getSessionENCKey()
     */
    public synchronized void setSessionENCKey(final byte[] sessionENCKey)
    {
        encTransformer.setKey(sessionENCKey);
    }

    /**
     * Returns the DEK key of this SCP&nbsp;01 context.
     * @return  the DEK key of this SCP&nbsp;01 context.
     * @see #setDEKKey(byte[] sessionSENCKey)
     */
    public synchronized byte[] getDEKKey()
    {
        return (dekKey instanceof GPSecretKey) ? ((GPSecretKey)dekKey).getGPEncoded() : dekKey.getEncoded();
    }

    /**
     * Sets the DEK key of this SCP&nbsp;01 context.
     * @param   dekkey
     *          the DEK key of this SCP&nbsp;01 context (can not be <code>null</code>).
     * @exception NullPointerException
     *          if <code>dekkey</code> is <code>null</code>.
     * @see #getDEKKey()
     */
    public synchronized void setDEKKey(final byte[] dekkey)
    {
        if(dekkey == null)
            throw new NullPointerException();
        this.dekKey = new GPSecretKey(dekkey, "DESede");
    }

    /**
     * Returns the secure channel protocol identifier of this SCP&nbsp;01 context (0x01).
     * @return  the secure channel protocol identifier (0x01).
     */
    @Override
    public byte getID()
    {
        return 0x01;
    }

    /**
     * Returns the security level of this SCP&nbsp;01 context.
     * @return  the security level of this SCP&nbsp;01 context.
     * @exception IllegalStateException
     *          if the security level of this SCP&nbsp;01 context is broken.
     */
    @Override
    public synchronized SecurityLevel getSecurityLevel()
    {
        // The level is read back from which SCP01 parts are in the session, not stored separately.
        final boolean hasMacTrafo = null != secureChannelSession.getCommandTransformer(SCP01MACTransformer.class);
        final boolean hasEncTrafo = null != secureChannelSession.getCommandTransformer(SCP01EncryptTransformer.class);
        final boolean hasAutoRespHdlr = null != secureChannelSession.getAutoResponseHandler(SCP01AutoResponseHandler.class);
        final SecurityLevel result;
        // Only four mixes are valid: handler+MAC+ENC, handler+MAC, handler alone, or nothing. Any
        // other mix, such as ENC without MAC or MAC without the handler, throws below.
        if(hasAutoRespHdlr && hasMacTrafo && hasEncTrafo)
            result = SecurityLevel.ENCRYPTED;
        else if(hasAutoRespHdlr && hasMacTrafo && !hasEncTrafo)
            result = SecurityLevel.SIGNED;
        else if(hasAutoRespHdlr && !hasMacTrafo && !hasEncTrafo)
            result = SecurityLevel.AUTHENTICATED;
        else if(!hasAutoRespHdlr && !hasMacTrafo && !hasEncTrafo)
            result = SecurityLevel.NO_SECURITY;
        else
        {
            throw new IllegalStateException("current security level not detectable, "+secureChannelSession.toString()+" seems to be corrupt");
        }
        return result;
    }

    /**
     * Replaces whatever SCP01 parts the session holds with exactly the set for the given level, so
     * levels never stack.
     */
    @Override
    public synchronized void setSecurityLevel(final SecurityLevel level)
    {
        // Removing first lets the level be lowered as well as raised, with no stale transformer or
        // duplicate handler left behind.
        secureChannelSession.removeCommandTransformers(SCP01MACTransformer.class);
        secureChannelSession.removeCommandTransformers(SCP01EncryptTransformer.class);
        secureChannelSession.removeAutoResponseHandlers(SCP01AutoResponseHandler.class);
        switch(level)
        {
        case NO_SECURITY:
            break;
        case AUTHENTICATED:
            secureChannelSession.addAutoResponseHandler(autoResponseHandler);
            break;
        case SIGNED:
            // The MAC transformer is placed ahead of LogicalChannelTransformer in the command
            // chain.
            secureChannelSession.insertCommandTransformerBefore(macTransformer, LogicalChannelTransformer.class);
            secureChannelSession.addAutoResponseHandler(autoResponseHandler);
            break;
        case ENCRYPTED:
            secureChannelSession.insertCommandTransformerBefore(macTransformer, LogicalChannelTransformer.class);
            // Encryption sits after the MAC transformer. SCP01EncryptTransformer expects the last
            // 8 data bytes to be the MAC, which it leaves in clear.
            secureChannelSession.insertCommandTransformerAfter(encTransformer, SCP01MACTransformer.class);
            secureChannelSession.addAutoResponseHandler(autoResponseHandler);
            break;
        default:
            throw new IllegalStateException("failed to establish secure channel (unknown security level: "+level+')');
        }
    }

    /**
     * A context serves one session only. A second call throws; use clone() to get an unbound copy.
     */
    @Override
    public synchronized void setSession(final SecureChannelAPDUSession session)
    {
        if(null != secureChannelSession)
            throw new IllegalStateException("context already in use by "+secureChannelSession.toString());
        else if(null == session)
            throw new NullPointerException();
        this.secureChannelSession = session;
        // Transformers are collected first and re-added afterwards, so the original order is kept.
        // Any SCP01 MAC or encrypt transformer already in the session is swapped for this
        // context's instance, so getSecurityLevel() and setSecurityLevel() act on the same objects
        // the session uses.
        final List<Transformer<APDUCommand>> cmdTrafos = new ArrayList<>();
        for(final Iterator<Transformer<APDUCommand>> itTrafos = session.commandTransformers(); itTrafos.hasNext(); )
        {
            final Transformer<APDUCommand> cmdTrafo = itTrafos.next();
            session.removeCommandTransformer(cmdTrafo);
            if(cmdTrafo instanceof SCP01MACTransformer)
                cmdTrafos.add(macTransformer);
            else if(cmdTrafo instanceof SCP01EncryptTransformer)
                cmdTrafos.add(encTransformer);
            else
                cmdTrafos.add(cmdTrafo);
        }
        for(final Transformer<APDUCommand> cmdTrafo : cmdTrafos)
        {
            session.addCommandTransformer(cmdTrafo);
        }
    }

    /**
     * Encrypts sensitive data such as PINs or passwords with the DEK key of this SCP&nbsp;01 context.
     * @param   data
     *          the data to encrypt (can not be <code>null</code>).
     * @param   offset
     *          the index of the first data byte to encrypt in <code>data</code> (must be 0 or larger).
     * @param   length
     *          the number of bytes to encrypt in <code>data</code> (must be 0 or larger).
     * @return  the ciphertext of <code>length</code> bytes starting at the specified offset,
     *          zero padded to a multiple of 8 bytes.
     * @exception NullPointerException
     *          if <code>data</code> is <code>null</code>.
     * @exception IllegalStateException
     *          if the encryption fails.
     * @see SCP01Context#getDEKKey()
     */
    @Override
    public synchronized byte[] encryptSensitiveData(final byte[] data, final int offset, final int length)
    {
        try
        {
            // ECB with no padding needs an input that is a multiple of 8 bytes; the line below
            // ensures that.
            final Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, dekKey);
            // The length is rounded up to a multiple of 8, e.g. 13 -> 16 and 0 -> 0. Only the
            // slice is copied, and the positions past it come back from copyOf as zeros, which
            // gives the zero padding. An offset outside data throws from copyOfRange.
            return cipher.doFinal(Arrays.copyOf(Arrays.copyOfRange(data, offset, offset+length), (length+7)&(~7)));
        }
        catch(GeneralSecurityException gsx)
        {
            throw new IllegalStateException(gsx);
        }
    }

    // @see java.lang.Object#clone()
    @Override
    public synchronized SCP01Context clone() throws CloneNotSupportedException
    {
        // The clone gets its own number and no session, so it can be bound with setSession().
        // Transformers, key and handler are cloned so the MAC chaining state and keys are not
        // shared with this context.
        final SCP01Context result = (SCP01Context)super.clone();
        synchronized(getClass())
        {
            result.instanceNumber = ++instanceCounter;
        }
        result.secureChannelSession = null;
        result.macTransformer = macTransformer.clone();
        result.encTransformer = encTransformer.clone();
        result.dekKey = ClassUtil.clone(dekKey);
        result.autoResponseHandler = autoResponseHandler.clone();
        // The map is new, so adding or removing entries does not affect the source context.
        result.sessionInfo = new EnumMap<>(sessionInfo);
        return result;
    }

    // @see com.melnerio.offcard.trex.smartcard.globalplatform.SecureChannelContext#getSessionInformation(SCSessionInfoType)
    @Override
    public ByteSequence getSessionInformation(final SCSessionInfoType type)
    {
        // Returns null for a type that was never set or was removed.
        final byte[] result = sessionInfo.get(type);
        return (null != result) ? new Bytes(result) : null;
    }

    /**
     * A null info removes the entry. Otherwise a copy is stored, so later changes to the caller's
     * array are not seen. Passing a single byte stores a 1-byte array.
     */
    void setSessionInformation(final SCSessionInfoType type, final byte... info)
    {
        if(null == info)
            sessionInfo.remove(type);
        else
            sessionInfo.put(type, Arrays.copyOf(info, info.length));
    }

    // @see java.lang.Object#toString()
    @Override
    public String toString()
    {
        return "SCP01Context#"+instanceNumber;
    }
}
