package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;

/**
 * marks a transformer that encrypts the data of commands sent in a secure channel
 */
public interface EncryptTransformer extends Transformer<APDUCommand> {
}
