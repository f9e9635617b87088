/*
 * Wraps a native smart-card reader library behind Java methods that check arguments, convert
 * between Bytes and byte arrays, and make every failure surface as SwpException. The first
 * construction loads the library once for the whole JVM, and a static flag records that.
 * establishContext returns a context handle, which listReaders, connect, getStatusChange and
 * cancel take. connect returns a card handle, which the transaction, transmit, control, status,
 * attribute, reconnect and disconnect methods take. Nested classes hold the integer constants
 * these calls pass for scope, protocol, disposition, share mode, reader-state flags and card
 * status.
 */
package com.melnerio.offcard.terminal.swp;

import com.melnerio.offcard.terminal.pcsc.PcscException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;

import java.util.Arrays;

public class SwpJni
{
    // result codes
    private final static int
        s_SUCCESS   =  0x00000000,
        s_FAILED    =  0x80100009;
    /**
     * Set only after a successful load, so a failed load leaves it false and the next constructor
     * tries again.
     */
    private static boolean _libraryLoaded = false;

    /**
     * UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch ahead of the
     * general one. Errors of any other kind are not caught and propagate unchanged.
     */
    private static void loadLibrary()
            throws SwpException
    {
        try
        {
            Util.loadLibrary(SwpJni.class, "SwpJni");
            _libraryLoaded = true;
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new SwpException("Native PC/SC library not found");
        }
        catch (SecurityException e)
        {
            throw new SwpException("Loading native PC/SC library caused a security exception");
        }
        catch (Exception e)
        {
            throw new SwpException("Failed to load native PC/SC library");
        }
    }

    /**
     * Every instance shares the one library load, so the check costs nothing after the first
     * success.
     */
    public SwpJni()
            throws SwpException
    {
        if (!_libraryLoaded)
            loadLibrary();
    }

    //--------------------------------------------------------------------------
    public void beginTransaction(long hCard)
            throws SwpException
    {
        // Each wrapper follows this pattern: an SwpException from the native side is rethrown
        // untouched so its error code survives, and any other exception is wrapped so callers only
        // ever handle SwpException.
        try { BeginTransaction(hCard);}
        catch (SwpException e) {
            throw e;
        }
        catch (Exception e) {
            throw new SwpException(e);
        }
    }
    private native void BeginTransaction(long hCard)
            throws SwpException;

    //--------------------------------------------------------------------------
    public void cancel(long context)
            throws SwpException
    {
        try { Cancel(context); }
        catch (SwpException e) {
            throw e;
        }
        catch (Exception e) {
            throw new SwpException(e); }
    }
    private native void Cancel(long context)
            throws SwpException;

    //--------------------------------------------------------------------------
    public long connect(long context,
                        String readerName,
                        int shareMode,
                        int[] protocol)
            throws SwpException
    {
        // Both checks run before the native call, so bad arguments never reach the library.
        if(readerName == null)
        {
            throw new SwpException("illegal readerName parameter");
        }
        // The caller's protocol array goes straight to the native call, so it must have at least
        // one element.
        if(protocol == null || protocol.length<1)
        {
            throw new SwpException("illegal protocol parameter");
        }
        // The returned long is the card handle that the hCard methods expect.
        try {   return Connect(context, readerName, shareMode, protocol); }
        catch (SwpException e) {
            throw e;
        }
        catch (Exception e) {
            throw new SwpException(e);
        }
    }
    private native long Connect(long context,
                                String readerName,
                                int shareMode,
                                int[] protocol)
            throws SwpException;

    //--------------------------------------------------------------------------
    public Bytes control(long hCard,
                         int controlCode,
                         Bytes command)
            throws SwpException
    {
        try
        {
            byte[] cmd = null;

            // A null command is passed on as a null array rather than rejected, so a control code
            // can be sent without data.
            if (command != null)
                cmd = command.toByteArray(true);

            return new Bytes(Control(hCard, controlCode, cmd));
        }
        catch (SwpException e) {
            throw e;
        }
        catch (Exception e) {
            throw new SwpException(e); }
    }
    private native byte[] Control(long hCard,
                                  int controlCode,
                                  byte[] command)
            throws SwpException;

    //--------------------------------------------------------------------------
    public void disconnect(long hCard,
                           int disposition)
            throws SwpException
    {
        try { Disconnect(hCard, disposition); }
        catch (SwpException e) {
            throw e; }
        catch (Exception e) {
            throw new SwpException(e); }
    }
    private native void Disconnect(long hCard,
                                   int disposition)
            throws SwpException;

    //--------------------------------------------------------------------------
    public void endTransaction(long hCard,
                               int  disposition)
            throws SwpException
    {
        try { EndTransaction(hCard, disposition); }
        catch (SwpException e) {
            throw e; }
        catch (Exception e) {
            throw new SwpException(e); }
    }
    private native void EndTransaction(long hCard,
                                       int disposition)
            throws SwpException;

    //--------------------------------------------------------------------------
    public long establishContext(int scope)
            throws SwpException
    {
        // The scope argument takes one of the Scope constants, and the returned handle is the
        // context for the other calls.
        try { return EstablishContext(scope); }
        catch (SwpException e) {
            throw e; }
        catch (Exception e) {
            throw new SwpException(e); }
    }
    private native long EstablishContext(int scope)
            throws SwpException;


    //--------------------------------------------------------------------------
    public Bytes getAttrib(long hCard,int attrId)
            throws SwpException
    {
        try { return new Bytes(GetAttrib(hCard,attrId)); }
        catch (SwpException e) {
            throw e; }
        catch (Exception e) {
            throw new SwpException(e); }
    }
    private native byte[] GetAttrib(long hCard,int attrId)
            throws SwpException;

    //--------------------------------------------------------------------------
    public int getStatus(long context,
                         int pnpTimeout,
                         String readerName,
                         int eventState)
            throws SwpException
    {
        if(readerName == null)
        {
            throw new SwpException("illegal reader name parameter");
        }
        try
        {
            // Element 0 carries the event state in and the reader state out, and element 1 is read
            // as a result code after the call.
            int [] status = new int[2];
            // The caller's event state seeds element 0 before the native call overwrites it.
            status[0] = eventState;

            // This goes through the same native status-change entry point as getStatusChange and
            // discards the returned byte buffer, keeping only the state word.
            GetStatusChange(context, pnpTimeout, readerName, status);
            int state = status[0];

            // A non-success code throws only when the Unknown bit is set in the returned state.
            // For example, a state of 0x24 has bit 0x4 set and throws, while 0x22 has it clear and
            // is returned as is, so other failures reach the caller only through the state value.
            if (status[1] != s_SUCCESS)
            {
                if((status[0] & ReaderState.Unknown) == ReaderState.Unknown)
                {
                    throw new SwpException("Unknown PC/SC reader", s_FAILED);
                }
            }
            return state;
        }
        catch (SwpException e) {
            throw e; }
        catch (Exception e) {
            throw new SwpException(e); }
    }
    private native int GetStatus(long context,
                                 int pnpTimeout,
                                 String readerName,
                                 int eventState)
            throws SwpException;

    //--------------------------------------------------------------------------
    public Bytes getStatusChange(long context,
                                 int pnpTimeout,
                                 String readerName,
                                 int[] state)
            throws SwpException
    {
        if(readerName == null)
        {
            throw new SwpException("illegal reader name parameter");
        }
        // Elements 0 and 1 are both read after the call, so at least two are required. The
        // caller's array is updated in place and holds the state and result code on return.
        if(state == null || state.length<2)
        {
            throw new SwpException("illegal status parameter");
        }
        try {
            Bytes atr = null;
            byte[] buffer = GetStatusChange(context, pnpTimeout, readerName, state);
            // Same rule as getStatus: a failed result code is turned into an exception only when
            // the reader is flagged Unknown.
            if (state[1] != s_SUCCESS)
            {
                if((state[0] & ReaderState.Unknown) == ReaderState.Unknown)
                {
                    throw new SwpException("Unknown PC/SC reader", s_FAILED);
                }
            }
            // When the native side returns no buffer, this returns null rather than an empty
            // Bytes, so callers must check for null.
            if(buffer != null)
            {
                atr = new Bytes(buffer);
            }
            return atr;
        }
        catch (SwpException e) {
            throw e; }
        catch (Exception e) {
            throw new SwpException(e); }
    }
    private native byte[] GetStatusChange(long context,
                                          int pnpTimeout,
                                          String readerName,
                                          int[] state)
            throws SwpException;

    //--------------------------------------------------------------------------
    public String[] listReaders(long context, String[] groups)
            throws SwpException
    {
        try
        {
            String multiGroups = null;
            // Groups are joined as NUL-terminated strings followed by one extra NUL, so {"A","B"}
            // becomes "A\0B\0\0". A null groups array passes null to the native call instead.
            if (groups != null)
            {
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < groups.length; i++)
                    buf.append(groups[i]).append('\0');
                buf.append('\0');

                multiGroups = buf.toString();
            }
            // The native result is a single string, split into reader names with Legacy.split.
            return Legacy.split(ListReaders(context, multiGroups),"\0\n");
        }
        catch (SwpException e)
        {
            // Having no readers is reported as an empty array, not an error, so callers can loop
            // over the result without a special case. Every other error code is rethrown.
            if (e.errorCode() == PcscException.ErrorCode.NoReadersAvailable)
                return new String[0];
            else
                throw e;
        }
        catch (Exception e)
        {
            throw new SwpException(e); }
    }
    private native String ListReaders(long context, String multiGroups)
            throws SwpException;

    //--------------------------------------------------------------------------
    public void reconnect(long hCard,
                          int shareMode,
                          int initialization,
                          int[] protocol)
            throws SwpException
    {
        // The protocol array goes straight to the native call, so it needs at least one element.
        if(protocol == null || protocol.length<1)
        {
            throw new SwpException("illegal protocol parameter");
        }
        try {   Reconnect(hCard, shareMode, initialization, protocol); }
        catch (SwpException e) {
            throw e; }
        catch (Exception e) {
            throw new SwpException(e); }
    }
    private native void Reconnect(long hCard,
                                  int shareMode,
                                  int dwInitialization,
                                  int[] pdwActiveProtocol)
            throws SwpException;

    //--------------------------------------------------------------------------
    public void releaseContext(long context)
            throws SwpException
    {
        try { ReleaseContext(context); }
        catch (SwpException e) {
            throw e; }
        catch (Exception e) {
            throw new SwpException(e); }
    }
    private native void ReleaseContext(long context)
            throws SwpException;


    //--------------------------------------------------------------------------
    public Bytes status(long hCard, int[] state)
            throws SwpException
    {
        // Unlike getStatusChange, the state array is not checked here and goes to the native call
        // as given.
        try {   return new Bytes(Status(hCard, state)); }
        catch (SwpException e) {
            throw e; }
        catch (Exception e) {
            throw new SwpException(e); }
    }
    private native byte[] Status(long hCard, int[] state)
            throws SwpException;

    //--------------------------------------------------------------------------
    public Bytes transmit(long hCard,
                          int protocol,
                          Bytes command)
            throws SwpException
    {
        // The null check and the conversion happen before the try, so the finally block always has
        // a real array to clear.
        if(command == null)
        {
            throw new SwpException("illegal command parameter");
        }
        byte[] cmd = command.toByteArray(true);

        try
        {
            byte[] rsp = Transmit(hCard, protocol, cmd);
            return new Bytes(rsp);
        }
        catch (SwpException e) {
            throw e; }
        catch (Exception e) {
            throw new SwpException(e); }
        finally {
            // Runs whether the call returned or threw. It overwrites the array handed to the
            // native call with zeros once the call is over.
            Arrays.fill(cmd, (byte) 0);
        }
    }
    private native byte[] Transmit(long hCard,
                                   int protocol,
                                   byte[] command)
            throws SwpException;


    /**
     * from matches names without regard to case, and any unrecognised or null name yields User.
     * toString returns an empty string for values outside the three constants.
     */
    public abstract static class Scope
    {
        public final static int User   = 0;
        public final static int Terminal  = 1;
        public final static int System = 2;

        public static int from(String name) {
            int scope = Scope.User;
            if("Terminal".equalsIgnoreCase(name))
            {
                scope = Scope.Terminal;
            }
            else if("System".equalsIgnoreCase(name))
            {
                scope = Scope.System;
            }
            return scope;
        }
        public static String toString(int scope) {
            switch (scope) {
                case Scope.Terminal:  return "Terminal";
                case Scope.System: return "System";
                case Scope.User:   return "User";
            }
            return "";
        }
    }

    /**
     * Each value is a separate bit: T0 is 1, T1 is 2 and Raw is 0x10000.
     */
    public abstract static class Protocol
    {
        public final static int Raw = 0x10000;
        public final static int T0 = 1;
        public final static int T1 = 2;
    }

    /**
     * Values for the disposition argument of disconnect and endTransaction.
     */
    public abstract static class Disposition
    {
        public final static int Leave     = 0;
        public final static int Reset     = 1;
        public final static int Unpower   = 2;
        public final static int Eject     = 3;
    }

    /**
     * Values for the shareMode argument of connect and reconnect.
     */
    public abstract static class ShareMode
    {
        public final static int Exclusive = 1;
        public final static int Shared    = 2;
        public final static int Direct    = 3;

    }

    /**
     * Every value except Unaware (zero) is a single bit, so a state word can carry several at once
     * and is tested with a mask. getStatus and getStatusChange test the Unknown bit this way.
     */
    public abstract static class ReaderState
    {
        public final static int Unaware           = 0x0000000;
        public final static int Ingore            = 0x0000001;
        public final static int Changed           = 0x0000002;
        public final static int Unknown           = 0x0000004;
        public final static int Unavailable       = 0x0000008;
        public final static int Empty             = 0x0000010;
        public final static int Present           = 0x0000020;
        public final static int AtrMatch          = 0x0000040;
        public final static int Exclusive         = 0x0000080;
        public final static int Inuse             = 0x0000100;
        public final static int Mute              = 0x0000200;
        public final static int Unpowered         = 0x0000400;
    }

    /**
     * These are consecutive numbers rather than bits (3 equals 1 and 2 OR-ed together), so a value
     * is compared whole, not masked.
     */
    public abstract static class Status
    {
        public final static int Unknown           = 0;
        public final static int Absent            = 1;
        public final static int Present           = 2;
        public final static int Swallowed         = 3;
        public final static int Powered           = 4;
        public final static int Negotiable        = 5;
        public final static int Specific          = 6;
    }

}
