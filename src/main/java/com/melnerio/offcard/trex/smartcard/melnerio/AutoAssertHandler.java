package com.melnerio.offcard.trex.smartcard.melnerio;

import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.IOException;

/**
 * An auto-response-handler for {@link APDUCommand}s which checks for an ASSERTION on a Card: if an ASSERTION occurs on the Card,
 * i.e. if an {@link APDUCommand} receives an {@link APDUResponse} with the status word <code>0x6FA5</code>, it internally
 * triggers a GET ASSERTION INFO command to get the information about the ASSERTION, which will be put in a Java assert statement instead of
 * the normal {@link APDUResponse}. Recursive ASSERTIONs (i.e. an ASSERTION occurring when trying to get the ASSERTION information)
 * will throw a Java assertion without any further information.
 */
final
public class AutoAssertHandler extends AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> {

	/**
	 * Set while this handler sends its own GET ASSERTION INFO. If that command's response comes
	 * back here with 0x6FA5, the flag makes it raise the message-less assertion instead of
	 * querying again.
	 */
	private boolean assertOccurred = false;

	@Override
	public synchronized APDUResponse handleResponse(Session<APDUCommand, APDUResponse, ATR> session, APDUCommand originalCommand, APDUCommand transformedCommand, APDUResponse originalResponse, APDUResponse transformedResponse) throws IOException {
		// The untransformed response is preferred. At least one of the two responses must be
		// non-null.
		APDUResponse result = originalResponse != null ? originalResponse : transformedResponse;
		if (result.getSW() == 0x6FA5){
			try {
				if (!this.assertOccurred){
					this.assertOccurred = true;
					session.reset();
					APDUResponse assertionInfo = session.transmit(new APDUCommand("GET ASSERTION INFO", 0x90, 0x5A, 0x00, 0x00, 0x04)).checkOK();
					int component = assertionInfo.getDataByteUnsigned(0);
					int module = assertionInfo.getDataByteUnsigned(1);
					int line = assertionInfo.getDataShortUnsigned(2);
					// assert false throws only when Java assertions are enabled. Otherwise the
					// original response is returned, after the card has been reset and queried.
					assert false : "ASSERTION occurred on Card in Component "
							+ component + "(0x" + StringUtil.toHexString(component, 2)
							+ "), Module " + module + "(0x" + StringUtil.toHexString(module, 2)
							+ "), Line " + line + "(0x" + StringUtil.toHexString(line, 4) + ')';
				} else {
					assert false : RECURSIVE_ASSERT_OCCURRED_MESSSAGE;
				}
			} finally {
				// Cleared even when transmit or checkOK throws, so a later assertion is reported
				// with full information.
				this.assertOccurred = false;
			}
		}
		return result;
	}

	/**
	 * All instances compare equal, so an equality-based collection holds at most one of them.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof AutoAssertHandler;
	}

	private static final String RECURSIVE_ASSERT_OCCURRED_MESSSAGE = "ASSERTION occurred on Card, getting assertion info caused another assertion, no further information available";
}
