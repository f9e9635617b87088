package com.melnerio.offcard.trex.smartcard.pcsc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * names of the PC/SC return codes (pcsc-lite and Windows), used to describe a failing {@link Winscard} call
 */
public final class WinscardConstants
{
    /** return code (as int, e.g. 0x80100066) to its constant's name (e.g. SCARD_W_UNRESPONSIVE_CARD) */
    public static final Map<Integer, String> ERROR_TO_VARIABLE_NAME;

    static
    {
        Map<Integer, String> m = new HashMap<>();
        m.put(0x80100001, "SCARD_F_INTERNAL_ERROR");
        m.put(0x80100002, "SCARD_E_CANCELLED");
        m.put(0x80100003, "SCARD_E_INVALID_HANDLE");
        m.put(0x80100004, "SCARD_E_INVALID_PARAMETER");
        m.put(0x80100005, "SCARD_E_INVALID_TARGET");
        m.put(0x80100006, "SCARD_E_NO_MEMORY");
        m.put(0x80100007, "SCARD_F_WAITED_TOO_LONG");
        m.put(0x80100008, "SCARD_E_INSUFFICIENT_BUFFER");
        m.put(0x80100009, "SCARD_E_UNKNOWN_READER");
        m.put(0x8010000A, "SCARD_E_TIMEOUT");
        m.put(0x8010000B, "SCARD_E_SHARING_VIOLATION");
        m.put(0x8010000C, "SCARD_E_NO_SMARTCARD");
        m.put(0x8010000D, "SCARD_E_UNKNOWN_CARD");
        m.put(0x8010000E, "SCARD_E_CANT_DISPOSE");
        m.put(0x8010000F, "SCARD_E_PROTO_MISMATCH");
        m.put(0x80100010, "SCARD_E_NOT_READY");
        m.put(0x80100011, "SCARD_E_INVALID_VALUE");
        m.put(0x80100012, "SCARD_E_SYSTEM_CANCELLED");
        m.put(0x80100013, "SCARD_F_COMM_ERROR");
        m.put(0x80100014, "SCARD_F_UNKNOWN_ERROR");
        m.put(0x80100015, "SCARD_E_INVALID_ATR");
        m.put(0x80100016, "SCARD_E_NOT_TRANSACTED");
        m.put(0x80100017, "SCARD_E_READER_UNAVAILABLE");
        m.put(0x80100018, "SCARD_P_SHUTDOWN");
        m.put(0x80100019, "SCARD_E_PCI_TOO_SMALL");
        m.put(0x8010001A, "SCARD_E_READER_UNSUPPORTED");
        m.put(0x8010001B, "SCARD_E_DUPLICATE_READER");
        m.put(0x8010001C, "SCARD_E_CARD_UNSUPPORTED");
        m.put(0x8010001D, "SCARD_E_NO_SERVICE");
        m.put(0x8010001E, "SCARD_E_SERVICE_STOPPED");
        m.put(0x8010001F, "SCARD_E_UNEXPECTED");
        m.put(0x80100020, "SCARD_E_ICC_INSTALLATION");
        m.put(0x80100021, "SCARD_E_ICC_CREATEORDER");
        m.put(0x80100022, "SCARD_E_UNSUPPORTED_FEATURE");
        m.put(0x80100023, "SCARD_E_DIR_NOT_FOUND");
        m.put(0x80100024, "SCARD_E_FILE_NOT_FOUND");
        m.put(0x80100025, "SCARD_E_NO_DIR");
        m.put(0x80100026, "SCARD_E_NO_FILE");
        m.put(0x80100027, "SCARD_E_NO_ACCESS");
        m.put(0x80100028, "SCARD_E_WRITE_TOO_MANY");
        m.put(0x80100029, "SCARD_E_BAD_SEEK");
        m.put(0x8010002A, "SCARD_E_INVALID_CHV");
        m.put(0x8010002B, "SCARD_E_UNKNOWN_RES_MNG");
        m.put(0x8010002C, "SCARD_E_NO_SUCH_CERTIFICATE");
        m.put(0x8010002D, "SCARD_E_CERTIFICATE_UNAVAILABLE");
        m.put(0x8010002E, "SCARD_E_NO_READERS_AVAILABLE");
        m.put(0x8010002F, "SCARD_E_COMM_DATA_LOST");
        m.put(0x80100030, "SCARD_E_NO_KEY_CONTAINER");
        m.put(0x80100031, "SCARD_E_SERVER_TOO_BUSY");
        m.put(0x80100065, "SCARD_W_UNSUPPORTED_CARD");
        m.put(0x80100066, "SCARD_W_UNRESPONSIVE_CARD");
        m.put(0x80100067, "SCARD_W_UNPOWERED_CARD");
        m.put(0x80100068, "SCARD_W_RESET_CARD");
        m.put(0x80100069, "SCARD_W_REMOVED_CARD");
        m.put(0x8010006A, "SCARD_W_SECURITY_VIOLATION");
        m.put(0x8010006B, "SCARD_W_WRONG_CHV");
        m.put(0x8010006C, "SCARD_W_CHV_BLOCKED");
        m.put(0x8010006D, "SCARD_W_EOF");
        m.put(0x8010006E, "SCARD_W_CANCELLED_BY_USER");
        m.put(0x8010006F, "SCARD_W_CARD_NOT_AUTHENTICATED");
        m.put(1117, "ERROR_IO_DEVICE");
        m.put(1235, "ERROR_REQUEST_ABORTED");
        ERROR_TO_VARIABLE_NAME = Collections.unmodifiableMap(m);
    }

    private WinscardConstants()
    {
    }
}
