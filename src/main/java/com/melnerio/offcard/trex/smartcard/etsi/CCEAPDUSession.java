package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

import java.io.IOException;

/**
 * S ties the session to the HCI session type of its gate session.
 */
public abstract class CCEAPDUSession<S extends HCISession> extends APDUSession {

	public CCEAPDUSession(@LogFormat(prefix = "logical_channel=")
	int lc) {
		super(lc);
		this.setResetMode(ResetMode.RESET_ONLY);
		this.setResetType(ResetType.WARM_RESET);

	}

	public abstract HCIGateSession<S> getGateSession();

	@Override
	protected PPS transmitRaw(PPS request) throws IOException
    {
		// A PPS is never sent and the request comes back unchanged as if it had been accepted. The
		// behavior setting only picks the log level, and an unlisted value throws.
		switch (unsupportedResetBehavior) {
			case IGNORE:
				break;
			case WARNING:
				LogUtil.logWarning("sending PPS not supported.");
				break;
			case ERROR:
				LogUtil.logError("sending PPS not supported.");
				break;
			default:
				throw new IllegalStateException("unknown unsupported reset behavior: " + unsupportedResetBehavior.name());
		}
		return request;
	}

    @Override
    @NotLogged
    public synchronized CCEAPDUSession<S> clone() throws CloneNotSupportedException {
        return (CCEAPDUSession<S>) super.clone();
    }
}
