package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.Immutable;

/**PPS handler which checks that the PPS response is valid and acknowledges
 * the values proposed by the PPS request.
 */
@Immutable
public final class SuccessfulPPSExchangeHandler extends AbstractAutoPPSHandler<APDUSession> {
  @Override
  public PPS handlePPS(APDUSession apduSession, PPS request, PPS response) {
    // The response is returned unchanged. A mismatch with the request surfaces only as an
    // AssertionError when assertions are enabled.
    return response.checkOK(request);
  }
}
