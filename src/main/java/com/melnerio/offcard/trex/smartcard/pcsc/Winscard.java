package com.melnerio.offcard.trex.smartcard.pcsc;

import com.sun.jna.FunctionMapper;
import com.sun.jna.IntegerType;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.ByReference;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * JNA binding of the PC/SC API (pcsc-lite's libpcsclite on Linux, winscard.dll on Windows, the PCSC
 * framework on macOS) with the functions, types and constants {@link PCSCTerminal} uses.
 * <p>
 * DWORD and LONG are <code>unsigned long</code> and <code>long</code> in pcsc-lite on Linux (64 bits on
 * x86-64), 32 bits on Windows and macOS; the handles SCARDCONTEXT and SCARDHANDLE are LONG in pcsc-lite,
 * ULONG_PTR on Windows and 32 bits on macOS.
 */
public final class Winscard
{
    /** no error */
    public static final int SCARD_S_SUCCESS = 0;
    /** protocol T=0 */
    public static final int SCARD_PROTOCOL_T0 = 0x0001;
    /** protocol T=1 */
    public static final int SCARD_PROTOCOL_T1 = 0x0002;
    /** raw protocol */
    public static final int SCARD_PROTOCOL_RAW = 0x0004;
    /** exclusive access to the card */
    public static final int SCARD_SHARE_EXCLUSIVE = 0x0001;
    /** direct access to the reader */
    public static final int SCARD_SHARE_DIRECT = 0x0003;

    /** size in bytes of DWORD and LONG */
    static final int DWORD_SIZE = Platform.isLinux() || Platform.isSolaris() || Platform.isFreeBSD() ? Native.LONG_SIZE : 4;
    /** size in bytes of SCARDCONTEXT and SCARDHANDLE */
    static final int HANDLE_SIZE = Platform.isWindows() ? Native.POINTER_SIZE : DWORD_SIZE;

    private Winscard()
    {
    }

    /** reads an unsigned value of 4 or 8 bytes */
    private static long read(Pointer pointer, int size)
    {
        return size == 8 ? pointer.getLong(0) : pointer.getInt(0) & 0xFFFFFFFFL;
    }

    /** a DWORD (or LONG) value */
    public static class Dword extends IntegerType
    {
        private static final long serialVersionUID = 1L;

        public Dword()
        {
            this(0L);
        }

        public Dword(long value)
        {
            super(DWORD_SIZE, value, true);
        }
    }

    /** a pointer to a DWORD */
    public static class DwordByReference extends ByReference
    {
        public DwordByReference()
        {
            this(new Dword());
        }

        public DwordByReference(Dword value)
        {
            super(DWORD_SIZE);
            setValue(value);
        }

        public void setValue(Dword value)
        {
            if (DWORD_SIZE == 8) {
                getPointer().setLong(0, value.longValue());
            } else {
                getPointer().setInt(0, value.intValue());
            }
        }

        public Dword getValue()
        {
            return new Dword(read(getPointer(), DWORD_SIZE));
        }
    }

    /** an SCARDCONTEXT */
    public static class SCardContext extends IntegerType
    {
        private static final long serialVersionUID = 1L;

        public SCardContext()
        {
            this(0L);
        }

        public SCardContext(long value)
        {
            super(HANDLE_SIZE, value, true);
        }
    }

    /** a pointer to an SCARDCONTEXT */
    public static class SCardContextByReference extends ByReference
    {
        public SCardContextByReference()
        {
            super(HANDLE_SIZE);
        }

        public SCardContext getValue()
        {
            return new SCardContext(read(getPointer(), HANDLE_SIZE));
        }
    }

    /** an SCARDHANDLE */
    public static class SCardHandle extends IntegerType
    {
        private static final long serialVersionUID = 1L;

        public SCardHandle()
        {
            this(0L);
        }

        public SCardHandle(long value)
        {
            super(HANDLE_SIZE, value, true);
        }
    }

    /** a pointer to an SCARDHANDLE */
    public static class SCardHandleByReference extends ByReference
    {
        public SCardHandleByReference()
        {
            super(HANDLE_SIZE);
        }

        public SCardHandle getValue()
        {
            return new SCardHandle(read(getPointer(), HANDLE_SIZE));
        }
    }

    /** an SCARD_IO_REQUEST: protocol control information (dwProtocol, cbPciLength) */
    public static class ScardIoRequest extends Structure
    {
        public Dword dwProtocol;
        public Dword cbPciLength;

        public ScardIoRequest()
        {
            super();
        }

        /**
         * @param protocol SCARD_PROTOCOL_T0, SCARD_PROTOCOL_T1 or SCARD_PROTOCOL_RAW
         */
        public ScardIoRequest(int protocol)
        {
            super();
            dwProtocol = new Dword(protocol);
            cbPciLength = new Dword(size());
            write();
        }

        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList("dwProtocol", "cbPciLength");
        }
    }

    /** the PC/SC functions */
    public interface WinscardLibrary extends Library
    {
        Dword SCardEstablishContext(Dword dwScope, Pointer pvReserved1, Pointer pvReserved2, SCardContextByReference phContext);

        Dword SCardReleaseContext(SCardContext hContext);

        Dword SCardConnect(SCardContext hContext, String szReader, Dword dwShareMode, Dword dwPreferredProtocols, SCardHandleByReference phCard, DwordByReference pdwActiveProtocol);

        Dword SCardReconnect(SCardHandle hCard, Dword dwShareMode, Dword dwPreferredProtocols, Dword dwInitialization, DwordByReference pdwActiveProtocol);

        Dword SCardDisconnect(SCardHandle hCard, Dword dwDisposition);

        Dword SCardStatus(SCardHandle hCard, ByteBuffer szReaderName, DwordByReference pcchReaderLen, DwordByReference pdwState, DwordByReference pdwProtocol, ByteBuffer pbAtr, DwordByReference pcbAtrLen);

        Dword SCardControl(SCardHandle hCard, Dword dwControlCode, ByteBuffer pbSendBuffer, Dword cbSendLength, ByteBuffer pbRecvBuffer, Dword cbRecvLength, DwordByReference lpBytesReturned);

        Dword SCardTransmit(SCardHandle hCard, ScardIoRequest pioSendPci, ByteBuffer pbSendBuffer, Dword cbSendLength, ScardIoRequest pioRecvPci, ByteBuffer pbRecvBuffer, DwordByReference pcbRecvLength);
    }

    /** the loaded library and its protocol control information for T=0, T=1 and raw transmission */
    public static final class WinscardLibInfo
    {
        public final WinscardLibrary lib;
        public final ScardIoRequest SCARD_PCI_T0;
        public final ScardIoRequest SCARD_PCI_T1;
        public final ScardIoRequest SCARD_PCI_RAW;

        WinscardLibInfo(WinscardLibrary lib)
        {
            this.lib = lib;
            // own copies of g_rgSCardT0Pci etc.: the library's are const data and JNA would write to them
            SCARD_PCI_T0 = new ScardIoRequest(SCARD_PROTOCOL_T0);
            SCARD_PCI_T1 = new ScardIoRequest(SCARD_PROTOCOL_T1);
            SCARD_PCI_RAW = new ScardIoRequest(SCARD_PROTOCOL_RAW);
        }
    }

    /**
     * loads the system's PC/SC library
     *
     * @return the library and its protocol control information
     */
    public static WinscardLibInfo openLib()
    {
        String name;
        Map<String, Object> options = Collections.emptyMap();
        if (Platform.isWindows()) {
            name = "winscard";
            // the string functions are exported as ...A (ANSI) and ...W
            options = Collections.singletonMap(Library.OPTION_FUNCTION_MAPPER, (Object)new FunctionMapper() {
                @Override
                public String getFunctionName(NativeLibrary library, Method method)
                {
                    String n = method.getName();
                    return n.equals("SCardConnect") || n.equals("SCardStatus") ? n + "A" : n;
                }
            });
        } else if (Platform.isMac()) {
            name = "/System/Library/Frameworks/PCSC.framework/PCSC";
        } else {
            name = "libpcsclite.so.1";
        }
        return new WinscardLibInfo(Native.load(name, WinscardLibrary.class, options));
    }
}
