package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

import java.io.IOException;

/**
 * a GlobalPlatform secure channel protocol (SCP01, SCP02, SCP03 or none), picked by
 * {@link GlobalPlatformCommandSet} from the protocol identifier in the INITIALIZE UPDATE response.
 * Implementations need a public no-argument constructor.
 */
public interface SecureChannelProtocol {
    /**
     * initializes the protocol with the command set using it, its identifier and copies of the static keys
     *
     * @param gpcmdset command set the protocol is used by
     * @param id secure channel protocol identifier
     * @param senckey static ENC key
     * @param smackey static MAC key
     * @param sdekkey static DEK key
     */
    void init(GlobalPlatformCommandSet gpcmdset, byte id, byte[] senckey, byte[] smackey, byte[] sdekkey);

    /**
     * returns the secure channel protocol identifier given to {@link #init}
     *
     * @return protocol identifier
     */
    byte getID();

    /**
     * checks the card cryptogram of an INITIALIZE UPDATE response, performs EXTERNAL AUTHENTICATE
     * and returns a session that wraps the given one with the secure channel
     *
     * @param session session the INITIALIZE UPDATE command was sent on
     * @param hostChallenge host challenge sent with INITIALIZE UPDATE
     * @param response response to INITIALIZE UPDATE
     * @param level requested security level
     * @return secure channel session
     * @throws IOException if the card cryptogram is wrong or the card rejects the authentication
     */
    SecureChannelAPDUSession establishSecureChannel(APDUSession session, byte[] hostChallenge, APDUResponse response, SecurityLevel level) throws IOException;
}
