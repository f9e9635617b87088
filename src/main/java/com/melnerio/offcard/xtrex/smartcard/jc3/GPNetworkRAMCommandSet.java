package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.CommandSet;
import com.melnerio.offcard.trex.net.http.HTTPClientSession;
import com.melnerio.offcard.trex.net.http.HTTPResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;

/**
 * RAM version of the Global Platform network command set.
 * LOAD and DELETE are not supported here; both throw an ISE which
 * indicates that the command is not implemented.
 *
 */
public class GPNetworkRAMCommandSet extends CommandSet {

    /**
     * throws {@link IllegalStateException}
     * @param session client session
     * @param loadParameter load parameters in BER-TLV format
     * @return HTTP response
     */
    public HTTPResponse load(HTTPClientSession session, TLV loadParameter) {
        // Always throws before touching the session, so no request is ever sent for LOAD here.
        throw new IllegalStateException("load command not implemented");
    }

    /**
     * throws {@link IllegalStateException}
     * @param session client session
     * @param deleteParameter delete parameters in BER-TLV format
     * @return HTTP response
     */
    public HTTPResponse delete(HTTPClientSession session, TLV deleteParameter) {
        // Always throws, whatever the arguments, so DELETE never reaches the card through this
        // command set.
        throw new IllegalStateException("delete command not implemented");
    }
}
