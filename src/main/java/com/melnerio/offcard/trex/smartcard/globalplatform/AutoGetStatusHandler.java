/*
 * Handles GET STATUS responses whose status word is 0x6310. It reads the first block of data,
 * sends one follow-up GET STATUS with bit b1 of P2 set, and joins both results into one response.
 * Reading the first block uses GET RESPONSE when the first reply had no data. The shared command
 * set is used only when the session is an APDUSession.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.util.CommandApdu;

import java.io.IOException;
import java.util.Arrays;

/**
 * This handler automatically tries to execute remaining <code>GET STATUS</code>
 * -commands if more response data is available (i.e. the status word is
 * <code>0x6310</code>) and {@link APDUCommand#getINS()} =
 * <code>0xF2</code>; the response data of both commands is combined.
 */
@Immutable
final public class AutoGetStatusHandler extends AbstractAutoResponseHandler<Session<APDUCommand,APDUResponse,ATR>, APDUCommand,APDUResponse,ATR> {
	private GlobalPlatformCommandSet gpCmdSet;

	public AutoGetStatusHandler() {
		super();
		// Created once per handler from the test context, so the follow-up GET STATUS goes through
		// the command set's own sending path.
		this.gpCmdSet = this.getTestContext().createCommandSet(GlobalPlatformCommandSet.class);
	}

	@Override
    public APDUResponse handleResponse(
		Session<APDUCommand, APDUResponse, ATR> session,
		APDUCommand commandAPDU,
		APDUCommand transformedCommand,
		APDUResponse originalResponse,
		APDUResponse transformedResponse
    ) throws IOException{
		// The caller gets the untransformed response unless it is null, but the checks below read
		// the transformed one when there is one.
		APDUResponse result = originalResponse != null ? originalResponse : transformedResponse;
		APDUResponse toProcess = transformedResponse != null ? transformedResponse : originalResponse;
		// -14 is 0xF2 read as a signed byte, so both the original and the transformed command must
		// be GET STATUS.
		if (
			toProcess.getSW() == 0x6310 &&
			transformedCommand.getINS() == -14 && commandAPDU.getINS() == -14
		) {
			byte[] responseData;
			if (toProcess.getDataFieldLength() == 0) {
            	// Le 256 asks for the maximum; if the card answers 0x6C with SW2 = 0x40, the
            	// command is sent again asking for exactly 64 bytes.
            	APDUResponse response = session.transmit(new APDUCommand("GET RESPONSE [256 bytes]", CommandApdu.Cla.Iso, CommandApdu.Ins.GetResponse, 0, 0, 256));
            	if (response.getSW1() == 0x6C) {
                	response = session.transmit(new APDUCommand("GET RESPONSE [" + (response.getSW2() & 0xFF) + " bytes]", CommandApdu.Cla.Iso, CommandApdu.Ins.GetResponse, 0, 0, (response.getSW2() & 0xFF)));
				}
				responseData = response.checkOK().getDataField();
            } else {
            	// Both 0x9000 and 0x6310 are accepted here, because 0x6310 is the very case this
            	// branch handles.
            	responseData = toProcess.checkSW(0x9000, 0x6310).getDataField();
            }
            APDUResponse response;
            if (session instanceof APDUSession) {
            	response = gpCmdSet.getStatus(
            		(APDUSession) session,
            		commandAPDU.getP1(), commandAPDU.getP2()|0x1,
            		commandAPDU.getDataField(), commandAPDU.getLE()
            	);
            } else {
	            try {
					response = session.transmit(commandAPDU.clone().setP2(commandAPDU.getP2()|0x1));
				} catch (CloneNotSupportedException cnsx) {
					// Without a clone, an equal command is rebuilt field by field with the same P2
					// change.
					response = session.transmit(new APDUCommand(
						commandAPDU.getName(), commandAPDU.getCLA(), 0xF2,
						commandAPDU.getP1(), commandAPDU.getP2()|0x1,
						commandAPDU.getLE(), commandAPDU.getDataField()
					));
				}
            }
			int firstLength;
            // With no first data there is nothing to join, so the response picked earlier is
            // returned. For example, 10 bytes plus a follow-up of length 20 gives a 30-byte array.
            if ((firstLength = responseData.length) > 0) {
            	int nextLength = response.getLength();
                responseData = Arrays.copyOf(responseData, firstLength + nextLength);
                System.arraycopy(response.toByteArray(), 0, responseData, firstLength, nextLength);
				result = new APDUResponse(toProcess.getTiming().merge(response.getTiming()), responseData);
				// Both parts must share the same transformed state; a mix cannot be combined into
				// one response, so it fails.
				if (toProcess.isTransformed() && response.isTransformed()) {
					result.setTransformed();
				} else if (toProcess.isTransformed() != response.isTransformed()) {
					throw new IllegalStateException(
						"cannot combine " +
						(toProcess.isTransformed() ? "" : "un") + "transformed " + toProcess +
						" with " +
						(response.isTransformed() ? "" : "un") + "transformed " + response +
						" into a single response APDU"
					);
				}
            }
        }
        return result;
	}
}
