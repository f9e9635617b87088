/*
 * Wraps the native PC/CTI library for Java callers. Each public method forwards to a private
 * native method with the same name capitalized. A PcctiException passes through unchanged, and any
 * other exception becomes a PcctiException carrying only its message. The native library is loaded
 * once per class, on first construction or an explicit loadLibrary call, and a static flag records
 * success. Reader and card handles are plain ints that go back to the native side with no
 * Java-side checks, and the nested classes hold the numeric constants for the mode and control
 * arguments.
 */
package com.melnerio.offcard.terminal.pccti;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;

import java.util.Arrays;

public class PcctiJni
{
    /**
     * Values for the accessControl argument of setAccessControl, passed through unchanged.
     */
    public abstract static class AccessControl
    {
        public static final int Unlock      = 0x00;
        public static final int Lock        = 0x01;
        public static final int UnlockAll   = 0x02;
        public static final int LockAll     = 0x03;
        public static final int SetTimeout  = 0x10;
    }

    /**
     * Passed to the native side unchanged; Shared and TerminalServer occupy different bits, and
     * Exclusive is zero.
     */
    public abstract static class AccessMode
    {
        public static final int Exclusive    = 0x0000;
        public static final int Shared       = 0x0001;
        public static final int TerminalServer = 0x4000;
    }

    /**
     * Apart from EjectIcc at zero, each value is a distinct single bit.
     */
    public abstract static class EjectMode
    {
        public static final int EjectIcc     = 0x00;
        public static final int Beep         = 0x01;
        public static final int Blink        = 0x02;
        public static final int KeepIcc      = 0x04;
        public static final int LeaveIcc     = 0x08;
    }

    public abstract static class ListMode
    {
        /**
         * All is zero; the other three are distinct single bits.
         */
        public static final int All         = 0x00;
        public static final int Pcsc        = 0x01;
        public static final int Ctapi       = 0x02;
        public static final int Misc        = 0x04;
    }

    public abstract static class Status
    {
        public static final int Ok              =  0;   // Kommando ordnungsgemuess durchgefuehrt
        public static final int NoIcc           =  1;   // keine Chipkarte vorhanden
        public static final int StateErr        =  2;   // Zugriff momentan nicht moeglich z.B. Chipkarte wurde entfernt
        /**
         * IccRequested equals Ok and IccNotRequested equals StateErr, so a status number compares
         * equal under either name.
         */
        public static final int IccRequested    =  0;
        public static final int IccNotRequested =  2;
    }

    /**
     * Set only after a successful load, so a failed load is tried again the next time an instance
     * is constructed.
     */
    private static boolean _libraryLoaded = false;

    public static void loadLibrary() throws PcctiException
    {
        try
        {
            // Each failure type maps to its own PcctiException message; the underlying exception
            // is not attached.
            Util.loadLibrary(PcctiJni.class, "PcctiJni");
            
            PcctiJni._libraryLoaded = true;
        }
        catch (UnsatisfiedLinkError e)
        {
            throw new PcctiException("Native PC/CTI library not found");
        }
        catch (SecurityException e)
        {
            throw new PcctiException("Loading native PC/CTI library caused a security exception");
        }
        catch (Exception e)
        {
            throw new PcctiException("Failed to load native PC/CTI library");
        }
    }
    
    /**
     * Construction fails with a PcctiException when the native library cannot be loaded.
     */
    public PcctiJni() throws PcctiException
    {
        // load dll
        ensureLibraryLoaded();
    }

    public void close(int hCt) throws PcctiException
    {
        try
        {
            Close(hCt);
        }
        catch (PcctiException e)
        {
            // Rethrown as is, so any error code it carries survives; only other exceptions are
            // wrapped, losing their type.
            throw e;
        }
        catch (Exception e)
        {
            throw new PcctiException(e.getMessage());
        }
    }

    private native void Close(int hCt) throws PcctiException;

    public int createHandle(int hCt, int slot) throws PcctiException
    {
        try
        {
            return CreateHandle(hCt, slot);
        }
        catch (PcctiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new PcctiException(e.getMessage());
        }
    }

    /**
     * Takes a reader handle and a slot number in one native call and returns the int handle it
     * produces.
     */
    private native int CreateHandle(int hCt, int slot) throws PcctiException;

    public void deleteHandle(int hCard) throws PcctiException
    {
        try
        {
            DeleteHandle(hCard);
        }
        catch (PcctiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new PcctiException(e.getMessage());
        }
    }

    private native void DeleteHandle(int hCard) throws PcctiException;

    public void ejectIcc(int hCard, int timeout, int mode) throws PcctiException
    {
        try
        {
            EjectIcc(hCard, timeout, mode);
        }
        catch (PcctiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new PcctiException(e.getMessage());
        }
    }

    private native void EjectIcc(int hCard, int timeout, int mode) throws PcctiException;

    private void ensureLibraryLoaded() throws PcctiException
    {
        if (! PcctiJni._libraryLoaded)
        {
            PcctiJni.loadLibrary();
        }
    }

    public String[] getCtList(int listMode) throws PcctiException
    {
        try
        {
            // The native call returns one string, which Legacy.split breaks up at newline
            // characters.
            return Legacy.split(GetCtList(listMode), "\n");
        }
        catch (PcctiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new PcctiException(e.getMessage());
        }
    }

    private native String GetCtList(int listMode) throws PcctiException;

    public int iccStatus(int hCard) throws PcctiException
    {
        try
        {
            return IccStatus(hCard);
        }
        catch (PcctiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new PcctiException(e.getMessage());
        }
    }

    private native int IccStatus(int hCard) throws PcctiException;

    public int initEx(String name, int mode) throws PcctiException
    {
        try
        {
            return InitEx(name, mode);
        }
        catch (PcctiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new PcctiException(e.getMessage());
        }
    }

    private native int InitEx(String name, int mode) throws PcctiException;

    public Bytes requestIcc(int hCard, int timeout) throws PcctiException
    {
        try
        {
            return new Bytes(RequestIcc(hCard, timeout), false);
        }
        catch (PcctiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new PcctiException(e.getMessage());
        }

    }

    private native byte[] RequestIcc(int hCard, int timeout) throws PcctiException;

    public Bytes reset(int hCard) throws PcctiException
    {
        try
        {
            return new Bytes(Reset(hCard), false);
        }
        catch (PcctiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new PcctiException(e.getMessage());
        }
    }

    private native byte[] Reset(int hCard) throws PcctiException;

    public Bytes send(int hCard, Bytes cmd) throws PcctiException
    {
        // A null command is rejected before any native call.
        if (cmd == null)
        {
            throw new PcctiException("illegal command parameter");
        }

        byte[] cmdBuffer = cmd.toByteArray();

        try
        {
            byte[] rsp = Send(hCard, cmdBuffer);
            
            return new Bytes(rsp, false);
        }
        catch (PcctiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new PcctiException(e.getMessage());
        }
        finally
        {
            // The array handed to the native side is zero-filled in finally, after success or
            // failure, so the command bytes do not stay in it.
            Arrays.fill(cmdBuffer, (byte)0);
        }
    }

    private native byte[] Send(int hCard, byte[] cmd) throws PcctiException;

    /**
     * Forwards the handle, a control value such as one from AccessControl, and a timeout.
     */
    public void setAccessControl(int hCt, int accessControl, int timeout) throws PcctiException
    {
        try
        {
            SetAccessControl(hCt, accessControl, timeout);
        }
        catch (PcctiException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new PcctiException(e.getMessage());
        }
    }

    private native void SetAccessControl(int hCt, int accessControl, int timeout) throws PcctiException;
}
