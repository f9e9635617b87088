package com.melnerio.offcard.trex.smartcard.melnerio;

import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.GlobalPlatformCommandSet;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

import java.io.IOException;

/**
 * GiesecKe&szlig;Devrient-Java-Card-specific APDU-commands.
 */
public class GDJavaCardCommandSet extends GlobalPlatformCommandSet {
	/**
	 * Enumeration of GD-specific JavaCard memory types.
	 */
	public enum MemoryType {
		/**
		 * GD-specific memory type <code>Persistent Memory</code> (
		 * <code>0x00</code>).
		 */
		MEMORY_PERSISTENT {
			// byteValue is sent as P1 of the 0x90 0x38 commands, and toString becomes part of the
			// command name.
			@Override
			public byte byteValue() {
				return 0x00;
			}

			@Override
			public String toString() {
				return "persistent memory";
			}
		},
		/**
		 * GD-specific memory type <code>Clear On Deselect Memory</code> (
		 * <code>0x01</code>).
		 */
		MEMORY_CLEAR_ON_DESELECT {
			@Override
			public byte byteValue() {
				return 0x01;
			}

			@Override
			public String toString() {
				return "clear-on-deselect memory";
			}
		},
		/**
		 * GD-specific memory type <code>Clear On Reset Memory</code> (
		 * <code>0x11</code>).
		 */
		MEMORY_CLEAR_ON_RESET {
			@Override
			public byte byteValue() {
				return 0x11;
			}

			@Override
			public String toString() {
				return "clear-on-reset memory";
			}
		},
		/**
		 * GD-specific memory type <code>High Update Activity File Memory</code>
		 * (<code>0x22</code>).
		 */
		HIGH_UPDATE_ACTIVITY_FILES {
			@Override
			public byte byteValue() {
				return 0x22;
			}

			@Override
			public String toString() {
				return "high-update-activity file memory";
			}
		},
		/**
		 * Bit-mask for all types of memory (<code>0xFF</code>).
		 */
		ALL_MEMORY_TYPES {
			@Override
			public byte byteValue() {
				// The cast is needed because 0xFF does not fit a signed byte. It is sent as P1
				// like the other types.
				return (byte) 0xFF;
			}

			@Override
			public String toString() {
				return "all memory types";
			}
		};

		/**
		 * The byte value representing the respective memory type on the card.
		 * 
		 * @return the byte value as defined in the Gieseck&Devrient JavaCard
		 *         Specification.
		 */
		public abstract byte byteValue();
	}

	/**
	 * Instantiates a new handler for GiesecKe&szlig;Devrient-Java-Card-specific
	 * APDU-commands.
	 */
	@NotLogged
	public GDJavaCardCommandSet() {
		super();
	}

	/**
	 * Retrieves the ASSERTION info from a Java Card, see the JavaCard
	 * specification for details.
	 *
	 * @param session
	 *            the session to use for transmitting the
	 *            <code>GET ASSERTION INFO</code> commands to the card
	 * @param P1
	 *            the <code>P1</code> parameter
	 * @param P2
	 *            the <code>P2</code> parameter
	 * @param LE
	 *            the <code>LE</code> parameter
	 * @return the <code>GET ASSERTION INFO</code> response from the card
	 * @throws IOException
	 *             communication with the card failed
	 */
	public APDUResponse getAssertInfo(APDUSession session, @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) final int P1, @LogFormat(prefix = "P2=", format = Form.HEX_2_DIGIT) final int P2, @LogFormat(prefix = "LE=", format = Form.HEX_2_DIGIT) final int LE) throws IOException {
		// No status check here, so the caller sees the card's status word as returned.
		// AutoAssertHandler sends P1=P2=0x00 and LE=0x04, and reads component, module and a
		// two-byte line from that reply.
		return session.transmit(new APDUCommand("GET ASSERTION INFO", 0x90, 0x5A, P1, P2, LE));
	}

	/**
	 * Retrieves the number of unused bytes on the stack.
	 * 
	 * @param session
	 *            the session to use for transmitting the command to the card
	 * @return the number of unused bytes on stack
	 * @throws IOException
	 *             communication with the card failed
	 */
	public int getFreeStack(final APDUSession session) throws IOException {
		// Le is 2, and the two data bytes are read as an unsigned short, so the result lies in
		// 0..65535.
		return session.transmit(new APDUCommand("DEBUG GET FREE STACK", 0x90, 0xC2, 0, 0, 2)).checkOK().getDataShortUnsigned(0);
	}

	/**
	 * Fills the bytes on the stack.
	 * 
	 * @param session
	 *            the session to use for transmitting the command to the card
	 * @throws IOException
	 *             communication with the card failed
	 */
	public void seedStack(final APDUSession session) throws IOException {
		// No Le and no data, so only the status word is checked.
		session.transmit(new APDUCommand("DEBUG SEED STACK", 0x90, 0xC0, 0, 0)).checkOK();
	}

	/**
	 * Executes <code>DELETE [all]</code> command on the card.
	 *
	 * @param session
	 *            the session to use for transmitting the commands to the card
	 * @return the response from the card
	 * @throws IOException
	 *             communication with the card failed
	 */
	public APDUResponse deleteAll(final APDUSession session) throws IOException {
		// The data field is sent as given with Le 1. The reply data is then compared against the
		// single byte 0x00.
		return session.transmit(new APDUCommand("DELETE [all]", 0x80, 0xE4, 0x00, 0x00, 1, new byte[] { (byte) 0x1E, (byte) 0x00 })).checkOK().checkDataField(new byte[] { (byte) 0x00 });
	}

	/**
	 * Executes a <code>GET FREE SPACE</code> command on the card to check the
	 * number of unused bytes in the specified memory segment.
	 *
	 * @param session
	 *            the session to use for transmitting the commands to the card
	 * @param type
	 *            the memory segment to query for free space
	 * @return the number of unused bytes of the requested type of memory
	 * @throws IOException
	 *             communication with the card failed
	 */
	public int getFreeSpace(final APDUSession session, final MemoryType type) throws IOException {
		// All watermark commands share INS 0x38 with the memory type in P1, and P2 selects the
		// operation: 0x00 free space, 0x01 low, 0x02 high, 0x03 reset both, 0x04 reset low, 0x05
		// reset high. The length is checked before getDataInt reads four bytes at offset 0. A
		// count above 0x7FFFFFFF comes back negative.
		return session.transmit(new APDUCommand("GET FREE SPACE [" + type + ']', 0x90, 0x38, type.byteValue(), 0x00, 4)).checkOK().checkDataFieldLength(4).getDataInt(0);
	}

	/**
	 * Executes a <code>GET LOW WATERMARK</code> command on the card to check
	 * the minimum number of unused bytes that the specified memory segment
	 * exhibited since the last reset of the watermark.
	 *
	 * @param session
	 *            the session to use for transmitting the commands to the card
	 * @param type
	 *            the memory segment to query for minimum free space
	 * @return the minimum number of unused bytes of the requested type of
	 *         memory
	 * @throws IOException
	 *             communication with the card failed
	 */
	public int getLowWatermark(final APDUSession session, final MemoryType type) throws IOException {
		// Same frame as getFreeSpace with P2 0x01.
		return session.transmit(new APDUCommand("GET LOW WATERMARK [" + type + ']', 0x90, 0x38, type.byteValue(), 0x01, 4)).checkOK().checkDataFieldLength(4).getDataInt(0);
	}

	/**
	 * Executes a <code>GET HIGH WATERMARK</code> command on the card to check
	 * the maximum number of unused bytes that the specified memory segment
	 * exhibited since the last reset of the watermark.
	 *
	 * @param session
	 *            the session to use for transmitting the commands to the card
	 * @param type
	 *            the memory segment to query for maximum free space
	 * @return the maximum number of unused bytes of the requested type of
	 *         memory
	 * @throws IOException
	 *             communication with the card failed
	 */
	public int getHighWatermark(final APDUSession session, final MemoryType type) throws IOException {
		// Same frame as getFreeSpace with P2 0x02.
		return session.transmit(new APDUCommand("GET HIGH WATERMARK [" + type + ']', 0x90, 0x38, type.byteValue(), 0x02, 4)).checkOK().checkDataFieldLength(4).getDataInt(0);
	}

	/**
	 * Executes a <code>RESET WATERMARK</code> command on the card to reset the
	 * low and the high watermark for the specified memory segment.
	 *
	 * @param session
	 *            the session to use for transmitting the commands to the card
	 * @param type
	 *            the memory segment for which to reset the watermarks
	 * @throws IOException
	 *             communication with the card failed
	 */
	public void resetWatermark(final APDUSession session, final MemoryType type) throws IOException {
		// Le is 0, so no data is expected. P2 0x03 resets both low and high watermark in one
		// command.
		session.transmit(new APDUCommand("RESET WATERMARK [" + type + ']', 0x90, 0x38, type.byteValue(), 0x03, 0)).checkOK();
	}

	/**
	 * Executes a <code>RESET LOW WATERMARK</code> command on the card to reset
	 * the low watermark for the specified memory segment.
	 *
	 * @param session
	 *            the session to use for transmitting the commands to the card
	 * @param type
	 *            the memory segment for which to reset the low watermark
	 * @throws IOException
	 *             communication with the card failed
	 */
	public void resetLowWatermark(final APDUSession session, final MemoryType type) throws IOException {
		// P2 0x04 addresses only the low watermark.
		session.transmit(new APDUCommand("RESET LOW WATERMARK [" + type + ']', 0x90, 0x38, type.byteValue(), 0x04, 0)).checkOK();
	}

	/**
	 * Executes a <code>RESET HIGH WATERMARK</code> command on the card to reset
	 * the high watermark for the specified memory segment.
	 *
	 * @param session
	 *            the session to use for transmitting the commands to the card
	 * @param type
	 *            the memory segment for which to reset the high watermark
	 * @throws IOException
	 *             communication with the card failed
	 */
	public void resetHighWatermark(final APDUSession session, final MemoryType type) throws IOException {
		// P2 0x05 addresses only the high watermark.
		session.transmit(new APDUCommand("RESET HIGH WATERMARK [" + type + ']', 0x90, 0x38, type.byteValue(), 0x05, 0)).checkOK();
	}
}
