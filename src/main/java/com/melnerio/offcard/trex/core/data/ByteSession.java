/*
 * Binds the generic session to byte commands and byte responses, leaving connecting, resetting and
 * transmitting to subclasses, each returning a ByteResponse or throwing IOException.
 */
package com.melnerio.offcard.trex.core.data;

import java.io.IOException;

public abstract class ByteSession extends Session<ByteCommand, ByteResponse, ByteResponse> {

  protected ByteSession() {
  }

  @Override
  protected abstract ByteResponse connectRaw() throws IOException;

  @Override
  protected abstract ByteResponse resetRaw() throws IOException;

  @Override
  protected abstract ByteResponse transmitRaw(ByteCommand command) throws IOException;

}
