package com.melnerio.offcard.terminal.pcsc;

import com.melnerio.offcard.util.Bytes;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.NativeLongByReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Java front end to the system's PC/SC library (pcsc-lite's libpcsclite, reached through JNA).
 * Every failing call throws a PcscException carrying the PC/SC result code. pcsc-lite's DWORD,
 * LONG, SCARDCONTEXT and SCARDHANDLE are C longs (64 bits on 64-bit Linux): they are passed as
 * NativeLong, and handles are handed to the callers as Java longs.
 */
public class PcscJni
{
	private static final long s_INFINITE = 0xFFFFFFFFL;
	private static final int s_MAX_ATR_SIZE = 33;
	private static final int s_MAX_BUFFER_SIZE_EXTENDED = 4 + 3 + (1 << 16) + 3 + 2;
	// reader state bits of SCardGetStatusChange
	private static final int s_STATE_CHANGED = 0x0002;
	private static final int s_STATE_UNKNOWN = 0x0004;

	/**
	 * The PC/SC functions used, as pcsc-lite declares them.
	 */
	private interface Winscard extends Library
	{
		NativeLong SCardEstablishContext(NativeLong dwScope, Pointer pvReserved1, Pointer pvReserved2, NativeLongByReference phContext);

		NativeLong SCardReleaseContext(NativeLong hContext);

		NativeLong SCardListReaders(NativeLong hContext, byte[] mszGroups, byte[] mszReaders, NativeLongByReference pcchReaders);

		NativeLong SCardGetStatusChange(NativeLong hContext, NativeLong dwTimeout, ReaderState rgReaderStates, NativeLong cReaders);

		NativeLong SCardConnect(NativeLong hContext, String szReader, NativeLong dwShareMode, NativeLong dwPreferredProtocols, NativeLongByReference phCard, NativeLongByReference pdwActiveProtocol);

		NativeLong SCardReconnect(NativeLong hCard, NativeLong dwShareMode, NativeLong dwPreferredProtocols, NativeLong dwInitialization, NativeLongByReference pdwActiveProtocol);

		NativeLong SCardDisconnect(NativeLong hCard, NativeLong dwDisposition);

		NativeLong SCardBeginTransaction(NativeLong hCard);

		NativeLong SCardEndTransaction(NativeLong hCard, NativeLong dwDisposition);

		NativeLong SCardStatus(NativeLong hCard, byte[] szReaderName, NativeLongByReference pcchReaderLen, NativeLongByReference pdwState, NativeLongByReference pdwProtocol, byte[] pbAtr, NativeLongByReference pcbAtrLen);

		NativeLong SCardTransmit(NativeLong hCard, IoRequest pioSendPci, byte[] pbSendBuffer, NativeLong cbSendLength, IoRequest pioRecvPci, byte[] pbRecvBuffer, NativeLongByReference pcbRecvLength);

		NativeLong SCardControl(NativeLong hCard, NativeLong dwControlCode, byte[] pbSendBuffer, NativeLong cbSendLength, byte[] pbRecvBuffer, NativeLong cbRecvLength, NativeLongByReference lpBytesReturned);

		String pcsc_stringify_error(NativeLong pcscError);
	}

	/**
	 * SCARD_READERSTATE of pcsc-lite.
	 */
	public static class ReaderState extends Structure
	{
		public String szReader;
		public Pointer pvUserData;
		public NativeLong dwCurrentState;
		public NativeLong dwEventState;
		public NativeLong cbAtr;
		public byte[] rgbAtr = new byte[s_MAX_ATR_SIZE];

		@Override
		protected List<String> getFieldOrder()
		{
			return Arrays.asList("szReader", "pvUserData", "dwCurrentState", "dwEventState", "cbAtr", "rgbAtr");
		}
	}

	/**
	 * SCARD_IO_REQUEST of pcsc-lite.
	 */
	public static class IoRequest extends Structure
	{
		public NativeLong dwProtocol;
		public NativeLong cbPciLength;

		@Override
		protected List<String> getFieldOrder()
		{
			return Arrays.asList("dwProtocol", "cbPciLength");
		}
	}

	/**
	 * Loaded once per class loader; a failed load is tried again by the next constructor.
	 */
	private static volatile Winscard _winscard;

	private static synchronized void loadLibrary() throws PcscException
	{
		if (_winscard != null) return;
		UnsatisfiedLinkError failure = null;
		// libpcsclite.so exists only with the development package; the runtime has libpcsclite.so.1
		for (String name : new String[] { "pcsclite", "libpcsclite.so.1" })
		{
			try
			{
				_winscard = Native.load(name, Winscard.class);
				return;
			}
			catch (UnsatisfiedLinkError e)
			{
				failure = e;
			}
		}
		throw new PcscException("Native PC/SC library not found: " + failure.getMessage());
	}

	public PcscJni() throws PcscException
	{
		loadLibrary();
	}

	private static NativeLong dword(long value)
	{
		return new NativeLong(value, true);
	}

	/**
	 * Throws a PcscException for every result other than success.
	 */
	private static void check(NativeLong result, String function) throws PcscException
	{
		int code = result.intValue();
		if (code != PcscException.ErrorCode.Success)
		{
			throw new PcscException(function + " failed: " + _winscard.pcsc_stringify_error(result) + " (0x" + Integer.toHexString(code).toUpperCase() + ")", code);
		}
	}

	//--------------------------------------------------------------------------
	public void beginTransaction(long hCard) throws PcscException
	{
		check(_winscard.SCardBeginTransaction(new NativeLong(hCard)), "SCardBeginTransaction");
	}

	//--------------------------------------------------------------------------
	/**
	 * @param protocol in: the protocols allowed (1 T=0, 2 T=1, 3 both); out: the active protocol
	 * @return the card handle
	 */
	public long connect(long context, String readerName, int shareMode, int[] protocol) throws PcscException
	{
		if (readerName == null)
		{
			throw new PcscException("illegal readerName parameter");
		}
		if (protocol == null || protocol.length < 1)
		{
			throw new PcscException("illegal protocol parameter");
		}
		NativeLongByReference hCard = new NativeLongByReference();
		NativeLongByReference activeProtocol = new NativeLongByReference();
		check(_winscard.SCardConnect(new NativeLong(context), readerName, dword(shareMode), dword(protocol[0]), hCard, activeProtocol), "SCardConnect");
		protocol[0] = activeProtocol.getValue().intValue();
		return hCard.getValue().longValue();
	}

	//--------------------------------------------------------------------------
	/**
	 * Sends a control command to the reader (SCardControl). A null command sends no data.
	 */
	public Bytes control(long hCard, int controlCode, Bytes command) throws PcscException
	{
		byte[] cmd = (command != null ? command.toByteArray() : new byte[0]);
		byte[] rsp = new byte[s_MAX_BUFFER_SIZE_EXTENDED];
		NativeLongByReference length = new NativeLongByReference();
		try
		{
			check(_winscard.SCardControl(new NativeLong(hCard), dword(controlCode & 0xFFFFFFFFL), cmd, dword(cmd.length), rsp, dword(rsp.length), length), "SCardControl");
			return new Bytes(Arrays.copyOf(rsp, length.getValue().intValue()));
		}
		finally
		{
			Arrays.fill(cmd, (byte)0);
		}
	}

	//--------------------------------------------------------------------------
	public void disconnect(long hCard, int disposition) throws PcscException
	{
		check(_winscard.SCardDisconnect(new NativeLong(hCard), dword(disposition)), "SCardDisconnect");
	}

	//--------------------------------------------------------------------------
	public void endTransaction(long hCard, int disposition) throws PcscException
	{
		check(_winscard.SCardEndTransaction(new NativeLong(hCard), dword(disposition)), "SCardEndTransaction");
	}

	//--------------------------------------------------------------------------
	public long establishContext(int scope) throws PcscException
	{
		NativeLongByReference context = new NativeLongByReference();
		check(_winscard.SCardEstablishContext(dword(scope), null, null, context), "SCardEstablishContext");
		return context.getValue().longValue();
	}

	//--------------------------------------------------------------------------
	/**
	 * Reads the state of a reader (SCardGetStatusChange) as pcsc-lite's SCARD_STATE_ bits (0x10
	 * empty, 0x20 present, 0x80 exclusive, 0x100 in use, ...; the upper 16 bits count the card
	 * events). With eventState 0 the call returns at once; otherwise it waits until the reader's
	 * state differs from eventState.
	 * @param timeout wait time in milliseconds, negative = no limit
	 * @param eventState a state this method returned before, or 0
	 * @return the current state; eventState itself when the timeout passed without a change
	 * @throws PcscException with the code SCARD_E_UNKNOWN_READER for a reader that does not exist
	 */
	public int getStatus(long context, int timeout, String readerName, int eventState) throws PcscException
	{
		if (readerName == null)
		{
			throw new PcscException("illegal reader name parameter");
		}
		ReaderState readerState = new ReaderState();
		readerState.szReader = readerName;
		readerState.dwCurrentState = dword(eventState & 0xFFFFFFFFL);
		readerState.dwEventState = dword(0);
		readerState.cbAtr = dword(0);
		// pcsc-lite serialises all calls of one context: a wait gets a context of its own, so that
		// the slot's card channel can go on sending while a monitor waits
		long waitContext = (timeout != 0 ? establishContext(Scope.User) : context);
		NativeLong result;
		try
		{
			result = _winscard.SCardGetStatusChange(new NativeLong(waitContext), dword(timeout < 0 ? s_INFINITE : timeout), readerState, dword(1));
		}
		finally
		{
			if (waitContext != context) _winscard.SCardReleaseContext(new NativeLong(waitContext));
		}
		if (result.intValue() == PcscException.ErrorCode.Timeout)
		{
			return eventState;
		}
		check(result, "SCardGetStatusChange");
		int state = readerState.dwEventState.intValue();
		if ((state & s_STATE_UNKNOWN) != 0)
		{
			throw new PcscException("Unknown PC/SC reader: " + readerName, PcscException.ErrorCode.UnknownReader);
		}
		return state & ~s_STATE_CHANGED;
	}

	//--------------------------------------------------------------------------
	/**
	 * @param groups reader groups (pcsc-lite ignores them)
	 * @return the names of the readers; empty when there is none
	 */
	public String[] listReaders(long context, String[] groups) throws PcscException
	{
		byte[] multiGroups = null;
		if (groups != null)
		{
			// multi-string: each group ends in NUL and one extra NUL ends the list
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < groups.length; i++)
				buf.append(groups[i]).append('\0');
			buf.append('\0');
			multiGroups = buf.toString().getBytes();
		}
		NativeLong hContext = new NativeLong(context);
		NativeLongByReference length = new NativeLongByReference();
		NativeLong result = _winscard.SCardListReaders(hContext, multiGroups, null, length);
		if (result.intValue() == PcscException.ErrorCode.NoReadersAvailable)
		{
			return new String[0];
		}
		check(result, "SCardListReaders");
		byte[] readers = new byte[length.getValue().intValue()];
		result = _winscard.SCardListReaders(hContext, multiGroups, readers, length);
		if (result.intValue() == PcscException.ErrorCode.NoReadersAvailable)
		{
			return new String[0];
		}
		check(result, "SCardListReaders");
		List<String> names = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < length.getValue().intValue(); i++)
		{
			if (readers[i] == 0)
			{
				if (i > start) names.add(new String(readers, start, i - start));
				start = i + 1;
			}
		}
		return names.toArray(new String[names.size()]);
	}

	//--------------------------------------------------------------------------
	/**
	 * @param protocol in: the protocols allowed (1 T=0, 2 T=1, 3 both); out: the active protocol
	 */
	public void reconnect(long hCard, int shareMode, int initialization, int[] protocol) throws PcscException
	{
		if (protocol == null || protocol.length < 1)
		{
			throw new PcscException("illegal protocol parameter");
		}
		NativeLongByReference activeProtocol = new NativeLongByReference();
		check(_winscard.SCardReconnect(new NativeLong(hCard), dword(shareMode), dword(protocol[0]), dword(initialization), activeProtocol), "SCardReconnect");
		protocol[0] = activeProtocol.getValue().intValue();
	}

	//--------------------------------------------------------------------------
	public void releaseContext(long context) throws PcscException
	{
		check(_winscard.SCardReleaseContext(new NativeLong(context)), "SCardReleaseContext");
	}

	//--------------------------------------------------------------------------
	/**
	 * Reads the card's state and ATR (SCardStatus).
	 * @param state null, or an array whose element 0 receives the card state as a number: 0
	 *   unknown, 1 absent, 2 present, 3 swallowed, 4 powered, 5 negotiable, 6 specific
	 * @return the ATR
	 */
	public Bytes status(long hCard, int[] state) throws PcscException
	{
		byte[] readerName = new byte[1024];
		NativeLongByReference readerLength = new NativeLongByReference(dword(readerName.length));
		NativeLongByReference cardState = new NativeLongByReference();
		NativeLongByReference protocol = new NativeLongByReference();
		byte[] atr = new byte[s_MAX_ATR_SIZE];
		NativeLongByReference atrLength = new NativeLongByReference(dword(atr.length));
		check(_winscard.SCardStatus(new NativeLong(hCard), readerName, readerLength, cardState, protocol, atr, atrLength), "SCardStatus");
		if (state != null && state.length > 0)
		{
			// pcsc-lite reports SCARD_UNKNOWN 0x01 .. SCARD_SPECIFIC 0x40 as bits: the highest one
			// set gives the state number
			int bits = cardState.getValue().intValue() & 0x7F;
			state[0] = (bits == 0 ? 0 : 32 - Integer.numberOfLeadingZeros(bits) - 1);
		}
		return new Bytes(Arrays.copyOf(atr, atrLength.getValue().intValue()));
	}

	//--------------------------------------------------------------------------
	/**
	 * Sends a command APDU to the card (SCardTransmit) and returns the response APDU.
	 * @param protocol the active protocol (1 T=0, 2 T=1)
	 */
	public Bytes transmit(long hCard, int protocol, Bytes command) throws PcscException
	{
		if (command == null)
		{
			throw new PcscException("illegal command parameter");
		}
		byte[] cmd = command.toByteArray();
		byte[] rsp = new byte[s_MAX_BUFFER_SIZE_EXTENDED];
		try
		{
			IoRequest sendPci = new IoRequest();
			sendPci.dwProtocol = dword(protocol);
			sendPci.cbPciLength = dword(sendPci.size());
			NativeLongByReference length = new NativeLongByReference(dword(rsp.length));
			check(_winscard.SCardTransmit(new NativeLong(hCard), sendPci, cmd, dword(cmd.length), null, rsp, length), "SCardTransmit");
			return new Bytes(Arrays.copyOf(rsp, length.getValue().intValue()));
		}
		finally
		{
			// the command copy does not linger
			Arrays.fill(cmd, (byte)0);
			Arrays.fill(rsp, (byte)0);
		}
	}

	public abstract static class Scope
	{
		public final static int User = 0;
		public final static int Terminal = 1;
		public final static int System = 2;

		/**
		 * Case-insensitive. Any other name, null included, maps to User (0).
		 */
		public static int from(String name)
		{
			if ("Terminal".equalsIgnoreCase(name)) return Terminal;
			if ("System".equalsIgnoreCase(name)) return System;
			return User;
		}

		/**
		 * A value outside the three scopes gives an empty string.
		 */
		public static String toString(int scope)
		{
			switch (scope)
			{
			case Terminal: return "Terminal";
			case System: return "System";
			case User: return "User";
			}
			return "";
		}
	}
}
