/*
 * Builds a payload from P1, P2 and the data, then hands it to the subclass's byte-array
 * generateToken. Any exception from that call is rethrown as IllegalStateException.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

/**
 * An abstract base class for token generators that simplifies the token
 * generation process.
 */
public abstract class AbstractTokenGenerator implements TokenGenerator {

  @Override
  public abstract byte[] generateToken(byte[] payload) throws Exception;

  @Override
  public byte[] generateToken(int p1, int p2, byte[] data) {
    // The length field is one byte for up to 255 data bytes. For more, it is a zero byte followed
    // by two big-endian bytes, so 300 bytes give 00 01 2C after P1 and P2.
    int headerLength = 3;
    if (data.length > 0xFF)
      headerLength += 2;
    byte[] payload = new byte[data.length + headerLength];

    payload[0] = (byte) p1;
    payload[1] = (byte) p2;
    if (data.length > 0xFF) {
      payload[2] = 0;
      payload[3] = (byte) ((data.length >>> 8) & 0xFF);
      payload[4] = (byte) (data.length & 0xFF);
    } else {
      payload[2] = (byte) data.length;
    }
    System.arraycopy(data, 0, payload, headerLength, data.length);

    try {
      return generateToken(payload);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

}
