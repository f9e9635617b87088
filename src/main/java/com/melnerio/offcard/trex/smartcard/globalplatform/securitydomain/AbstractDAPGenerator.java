package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;

/**
 * An abstract base class for DAP generators that simplifies the output format
 * of the DAP.
 */
public abstract class AbstractDAPGenerator implements DAPGenerator {

  private AID securityDomain;

  protected AbstractDAPGenerator(AID aSecurityDomain) {
    securityDomain = aSecurityDomain;
  }

  /**
   * Generates the signature over the load file hash.
   * 
   * @param loadFileHash The load file hash.
   * @return The generated signature.
   * @throws Exception Thrown if an error occurs.
   */
  protected abstract byte[] generateSignature(byte[] loadFileHash) throws Exception;

  @Override
  public byte[] generateDAP(byte[] loadFileHash) {
    TLV dap;
    try {
      // The DAP is an E2 TLV that holds the security domain AID under tag 4F, followed by the
      // signature over the hash under tag C3.
      dap = new TLV(0xE2,
          new ByteSequence[] { new TLV(0x4F, securityDomain), new TLV(0xC3, generateSignature(loadFileHash)) });
    } catch (Exception e) {
      // Signing failures become unchecked because generateDAP declares no exceptions.
      throw new IllegalStateException(e);
    }
    return dap.toByteArray();
  }

}
