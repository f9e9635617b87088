package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;

/**
 * marks a transformer that checks the MAC of responses received in a secure channel
 */
public interface MACResponseTransformer extends Transformer<APDUResponse> {
}
