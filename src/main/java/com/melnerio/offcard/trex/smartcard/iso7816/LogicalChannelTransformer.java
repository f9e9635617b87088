/*
 * Rewrites the CLA byte of each outgoing APDU command so that it addresses one logical channel;
 * the constructor goes through the setter, so every instance holds a channel in the range 0 to 19.
 */
package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.AbstractTransformer;

public final class LogicalChannelTransformer extends AbstractTransformer<APDUCommand>
{
  private int channel;

  public LogicalChannelTransformer(final int channel)
  {
    this.setChannelNumber(channel);
  }

  public int getChannelNumber()
  {
    return this.channel;
  }

  public void setChannelNumber(final int channel)
  {
    // When a value is rejected, the channel set before stays in place.
    if (channel < 0 || channel > 19)
    {
      throw new IllegalArgumentException("logical channel number " + channel + " is outside valid range [0..19]");
    }
    this.channel = channel;
  }

  @Override
  public APDUCommand transform(final APDUCommand apdu)
  {
    try
    {
      final byte cla = apdu.getCLA();
      final byte newCla = apdu.getCLAWithLc(this.channel);
      // If the CLA is unchanged, the same command is returned; otherwise the new CLA is set on a
      // clone instead of on the given command.
      return newCla == cla ? apdu : apdu.clone().setCLA(newCla);
    }
    catch (CloneNotSupportedException cnsx)
    {
      throw new IllegalStateException(cnsx);
    }
  }

  @Override
  public String toString()
  {
    return super.toString() + "[channel=" + this.channel + ']';
  }

}
