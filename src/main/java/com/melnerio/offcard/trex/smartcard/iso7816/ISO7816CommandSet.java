package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.CommandSet;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.GlobalPlatformCommandSet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Implements ISO 7816-4 interindustry commands to be utilized with the behaviors in the test runs.
 * Maximum length of payload data sent in a single command APDU is limited by the configured
 * maximum block size.<br><br>
 * Allowed values for logical channel numbers are within the closed interval [0..19]. Thereby,
 * channel 0 is always the basic logical channel.<br><br><br>
 *
 * Configuration
 * <table summary="">
 *   <caption>MasterConfiguration</caption>
 *   <tr>
 *   <td>CommandSet/ISO7816CommandSet/<b><i>MaximumBlockSize</i></b></td>
 *   <td></td><td>maximum number of payload data bytes in a single interindustry command APDU</td>
 *   </tr>
 * </table>
 *
 * <table summary="">
 * <caption>Default Setting</caption>
 *   <tr><td>MaximumBlockSize</td><td></td><td>255</td></tr>
 * </table>
 */
public class ISO7816CommandSet extends CommandSet implements Configurable
{
  /**
   * AID of the GlobalPlatform issuer security domain, used only to tag SELECT commands in their
   * logged name.
   */
  private static final byte[] GP_ISSUER_SECURITY_DOMAIN_AID;
  /**
   * Runs once when the class is loaded, so the AID comes from the test run current at that moment.
   * A configured IssuerSecurityDomainAID wins; otherwise DEFAULT_ISD_AID of
   * GlobalPlatformCommandSet is read by reflection.
   */
  static
  {
    byte[] aid = null;
    try { aid = TRex.getCurrentTestRun().getConfiguration().
             getSection(CommandSet.class.getSimpleName() + "/" +
                        GlobalPlatformCommandSet.class.getSimpleName()).
             getValue("IssuerSecurityDomainAID",
                      (byte[]) Reflector.getField(Reflector.getAccessibleField(
                              GlobalPlatformCommandSet.class, "DEFAULT_ISD_AID"), null),
                      new char[0]); }
    catch (RuntimeException rx) { /* ignore */ }
    // Any RuntimeException during the lookup, such as no current test run or a missing field,
    // leaves this null, so no non-null SELECT data matches it.
    GP_ISSUER_SECURITY_DOMAIN_AID = aid;
  }

  /* maximum number of payload data bytes in a single command APDU */
  private int maximumBlockSize;

  /**
   * Default constructor.
   */
  @NotLogged
  public ISO7816CommandSet()
  {
  }


  /**
   * Returns the maximum block size of an ISO7816-4 command in use.
   *
   * @return maximum number of payload data bytes in a single interindustry command APDU
   *
   * @see #setMaximumBlockSize(int)
   */
  public int getMaximumBlockSize()
  {
    return maximumBlockSize;
  }

  /**
   * Changes the maximum block size of an ISO7816-4 command.
   *
   * @param sizeInBytes  maximum number of payload data bytes in a single interindustry command APDU
   *
   * @throws IllegalArgumentException  if {@code sizeInBytes} is smaller than 1
   *
   * @see #getMaximumBlockSize()
   */
  public void setMaximumBlockSize(final int sizeInBytes)
  {
    if (sizeInBytes < 1)
    {
      throw new IllegalArgumentException("load block size must be at least 1");
    }
    maximumBlockSize = sizeInBytes;
  }


  /**
   * Initializes this service's behavior with all available configuration items.
   *
   * @param mySection  local configuration item for <em>this</em> service implementation
   * @param allConfig  entire test configuration available for this test run
   */
  @Override
  public void configure(ConfigSection mySection, final Configuration allConfig)
  {
    // The section is read from the shared configuration under the path
    // CommandSet/ISO7816CommandSet.
    mySection = allConfig.getSection(CommandSet.class.getSimpleName() + "/" +
                                     ISO7816CommandSet.class.getSimpleName());
    // Defaults to 255 bytes when MaximumBlockSize is absent; a configured value below 1 fails in
    // the setter with IllegalArgumentException.
    this.setMaximumBlockSize(mySection.getValue("MaximumBlockSize", 255));
  }


  //--- implementation of ISO 7816 commands ------------------------------------------------------

  /**
   * Retrieves a data object from the card.
   *
   * @param session  the APDU based tunnel used to transmit the APDU command to the card
   * @param P1       first parameter
   * @param P2       second parameter
   * @param LE       expected length of the data object to be sent back
   *
   * @return response APDU, containing the requested data object in the body and SW for the result
   *
   * @throws IOException  if the APDU could not be sent to the card or no response was received
   */
  public APDUResponse getData(final APDUSession session,
                              @LogFormat(prefix="P1=",format=Form.HEX_2_DIGIT) final int P1,
                              @LogFormat(prefix="P2=",format=Form.HEX_2_DIGIT) final int P2,
                              @LogFormat(prefix="LE=",format=Form.HEX_2_DIGIT) final int LE)
    throws IOException
  {
    final APDUCommand cmd = new APDUCommand("GET DATA", 0, 0xCA, P1, P2, LE);
    return session.transmit(cmd);
  }

  /**
   * Retrieves an amount of {@code expectedLength} bytes from the card.
   *
   * @param session         the APDU based tunnel used to transmit the APDU command to the card
   * @param P1              first parameter
   * @param P2              second parameter
   * @param expectedLength  expected length of the response to be read
   *
   * @return response APDU containing the response data and the SW
   *
   * @throws IOException  if the APDU could not be sent to the card or no response was received
   */
  public APDUResponse getResponse(final APDUSession session,
                                  @LogFormat(prefix="P1=",format=Form.HEX_2_DIGIT) final int P1,
                                  @LogFormat(prefix="P2=",format=Form.HEX_2_DIGIT) final int P2,
                                  @LogFormat(prefix="LE=",format=Form.HEX_2_DIGIT)
                                    final int expectedLength)
    throws IOException
  {
    // The log name shows the low byte of the length in decimal, e.g. 0x1A gives "GET RESPONSE [26
    // bytes]".
    final APDUCommand cmd = new APDUCommand("GET RESPONSE [" + (expectedLength & 0xFF)
                                                             + " bytes]",
                                            0,
                                            0xC0,
                                            P1,
                                            P2,
                                            expectedLength);
    return session.transmit(cmd);
  }

  /**
   * Opens or closes a logical channel by means of the MANAGE CHANNEL command.
   *
   * @param session          the APDU based tunnel used to transmit the APDU command to the card
   * @param operation        command option code:<br>
   *                         0x00 = open channel, P2 contains<br>
   *                         0 = next available logical channel chosen by the card<br>
   *                         otherwise = specific logical channel<br>
   *                         0x80 = close channel, P2 contains the channel number
   * @param channel          specific logical channel number (see operation)
   * @param expectedLength   expected length of the response to be read
   *
   * @return response APDU: for open channel operation, a single byte identifying the logical
   *         channel number if the card chose the channel
   *
   * @throws IOException  if the APDU could not be sent to the card or no response was received
   */
  public APDUResponse manageChannel(final APDUSession session,
                                    @LogFormat(prefix="P1=",format=Form.HEX_2_DIGIT) final int operation,
                                    @LogFormat(prefix="P2=",format=Form.HEX_2_DIGIT) final int channel,
                                    @LogFormat(prefix="LE=",format=Form.HEX_2_DIGIT) final int expectedLength)
    throws IOException
  {
    final StringBuilder name = new StringBuilder("MANAGE CHANNEL");
    // The byte cast lets 0x80 match whether it arrives as 128 or as -128. Other operation codes
    // are sent unchanged under the bare name.
    switch ((byte) operation)
    {
      case (byte) 0x00: name.append(" [open ");
                        // Channel 0 in an open request asks the card to choose the channel.
                        if (channel == 0) name.append("next available channel");
                        else
                          name.append("channel ").append(channel & 0xFF);
                        name.append(']');
             break;

      case (byte) 0x80: name.append(" [close channel ").append(channel & 0xFF).append(']');
             break;

      default: break;
    }

    final APDUCommand cmd = new APDUCommand(name.toString(),
                                            0,
                                            0x70,
                                            operation,
                                            channel,
                                            expectedLength);
    return session.transmit(cmd);
  }

  /**
   * Opens the next available logical channel.
   *
   * @param session  the APDU based tunnel used to transmit the APDU command to the card
   *
   * @return response APDU
   *
   * @throws IOException  if the APDU could not be sent to the card or no response was received
   */
  public APDUResponse manageChannelOpen(final APDUSession session)
    throws IOException
  {
    // Le is 1 because the card returns the channel it chose as a single byte; openLogicalChannel
    // requires exactly that one byte.
    return this.manageChannel(session,
                              0x00,                 // open channel
                              0x00,                 // next available channel
                              0x01);                // 1 byte response
  }

  /**
   * Opens a specific logical channel.
   *
   * @param session  the APDU based tunnel used to transmit the APDU command to the card
   * @param channel  specific logical channel number
   *
   * @return response APDU
   *
   * @throws IOException  if the APDU could not be sent to the card or no response was received
   */
  public APDUResponse manageChannelOpen(final APDUSession session,
                                        @LogFormat(prefix="channel=") final int channel)
          throws IOException
  {
    // Le is 0 because opening a named channel returns no data, which openLogicalChannel checks.
    return this.manageChannel(session,
                              0x00,                 // open channel
                              channel,              // given channel
                              0x00);                // no response data
  }

  /**
   * Closes the given logical channel.
   *
   * @param session  the APDU based tunnel used to transmit the APDU command to the card
   * @param channel  specific logical channel number
   * @param LE       not used, no response data is expected
   *
   * @return response APDU
   *
   * @throws IOException  if the APDU could not be sent to the card or no response was received
   */
  public APDUResponse manageChannelClose(final APDUSession session,
                                         @LogFormat(prefix="channel=") final int channel,
                                         @LogFormat(prefix="LE=",format=Form.HEX_2_DIGIT) final int LE)
          throws IOException
  {
    return this.manageChannel(session,
                              0x80,                 // close channel
                              channel,              // given channel
                              0x00);
  }

  /**
   * Selects a file in the card.
   *
   * @param session  the APDU based tunnel used to transmit the APDU command to the card
   * @param P1       first parameter
   * @param P2       second parameter
   * @param fci      command data identifying the file to select
   * @param LE       length of the expected response
   *
   * @return response APDU containing the response data and the SW
   *
   * @throws IOException  if the APDU could not be sent to the card or no response was received
   */
  public APDUResponse select(final APDUSession session,
                             @LogFormat(prefix="P1=",format=Form.HEX_2_DIGIT) final int P1,
                             @LogFormat(prefix="P2=",format=Form.HEX_2_DIGIT) final int P2,
                             @LogFormat(prefix="CDATA=",format=Form.HEX_2_DIGIT) final byte[] fci,
                             @LogFormat(prefix="LE=",format=Form.HEX_2_DIGIT) final int LE)
          throws IOException
  {
    final StringBuilder name = new StringBuilder("SELECT [");
    // Remembers the position just after "SELECT [" so the ISD tag can be put in front of the P1
    // text later, e.g. "SELECT [issuer security domain by name, first/only]".
    final int offset = name.length();
    switch ((byte) P1)
    {
      case (byte) 0x00:
        name.append("MF/DF/EF, ");
        break;

      case (byte) 0x01:
        name.append("child DF, ");
        break;

      case (byte) 0x02:
        name.append("EF under current DF, ");
        break;

      case (byte) 0x03:
        name.append("parent DF of current DF, ");
        break;

      case (byte) 0x04:
        name.append("by name, ");
        break;

      case (byte) 0x08:
        name.append("path from MF, ");
        break;

      case (byte) 0x09:
        name.append("path from current DF, ");
        break;

      default: break;                       // any RFU or proprietary value won't be logged
    }
    // Only the two low bits of P2, the file occurrence, are named; all four values are covered, so
    // the name always gets one of them.
    switch (P2 & 0x03)
    {
      case 0x00:
        name.append("first/only");
        break;

      case 0x01:
        name.append("last");
        break;

      case 0x02:
        name.append("next");
        break;

      case 0x03:
        name.append("previous");
        break;
    }
    // Only a select by name whose data equals the ISD AID gets the tag; the command sent is the
    // same either way.
    if (P1 == 0x04 && Arrays.equals(fci, GP_ISSUER_SECURITY_DOMAIN_AID))
    {
      name.insert(offset, "issuer security domain ");
    }
    name.append(']');

    final APDUCommand cmd = new APDUCommand(name.toString(), 0, 0xA4, P1, P2, LE, fci);
    return session.transmit(cmd);
  }

  /**
   * Sends data to the application on the card that shall be interpreted as a command APDU.
   *
   * @param session  the APDU based tunnel used to transmit the APDU command to the card
   * @param P1       first parameter
   * @param P2       second parameter
   * @param apdu     APDU to be sent, taken as complete DATA block for the command sent
   * @param LE       length of the expected response
   *
   * @return response APDU containing the response data and the SW
   *
   * @throws IOException  if the APDU could not be sent to the card or no response was received
   */
  public APDUResponse envelopeAPDU(final APDUSession session,
                                   @LogFormat(prefix="P1=",format=Form.HEX_2_DIGIT) final int P1,
                                   @LogFormat(prefix="P2=",format=Form.HEX_2_DIGIT) final int P2,
                                   @LogFormat(prefix="CDATA=",format=Form.HEX_2_DIGIT) final byte[] apdu,
                                   @LogFormat(prefix="LE=",format=Form.HEX_2_DIGIT) final int LE)
    throws IOException
  {
    // INS 0xC2 carries the data as is, while envelopeTLV uses 0xC3 for BER-TLV coded data.
    final APDUCommand cmd = new APDUCommand("ENVELOPE", 0, 0xC2, P1, P2, LE, apdu);
    return session.transmit(cmd);
  }

  /**
   * Sends data coded as BER-TLV to the application on the card.
   *
   * @param session  the APDU based tunnel used to transmit the APDU command to the card
   * @param P1       first parameter
   * @param P2       second parameter
   * @param tlv      the whole data set supposed to constitute complete DATA block for the command
   *                 sent
   * @param LE       length of the expected response
   *
   * @return response APDU containing the response data and the SW
   *
   * @throws IOException  if the APDU could not be sent to the card or no response was received
   */
  public APDUResponse envelopeTLV(final APDUSession session,
                                  @LogFormat(prefix="P1=",format=Form.HEX_2_DIGIT) final int P1,
                                  @LogFormat(prefix="P2=",format=Form.HEX_2_DIGIT) final int P2,
                                  @LogFormat(prefix="CDATA=",format=Form.HEX_2_DIGIT) final byte[] tlv,
                                  @LogFormat(prefix="LE=",format=Form.HEX_2_DIGIT) final int LE)
    throws IOException
  {
    final APDUCommand cmd = new APDUCommand("ENVELOPE", 0, 0xC3, P1, P2, LE, tlv);
    return session.transmit(cmd);
  }

  /**
   * Opens the next available logical channel on the card served by {@code session}
   * and returns a session bound to that channel.
   *
   * @param session  the APDU based tunnel used to transmit the APDU command to the card
   *
   * @return a new APDU based communication session using the new logical channel
   *
   * @throws IOException  if the APDU could not be sent to the card
   *                      or no response was received
   */
  public APDUSession openLogicalChannel(final APDUSession session)
    throws IOException
  {
    // The response must be 9000 with exactly one data byte, the channel number assigned by the
    // card. A number outside [0..19] is rejected by LogicalChannelTransformer with
    // IllegalArgumentException.
    final byte lc = this.manageChannelOpen(session).
                         checkOK().
                         checkDataFieldLength(1).
                         getDataByte(0);
    return this.newLogicalChannelSession(session, lc);
  }

  /**
   * Opens the given logical channel on the card served by {@code session}
   * and returns a session bound to that channel.
   *
   * @param session  the APDU based tunnel used to transmit the APDU command to the card
   * @param channel  number of logical channel to open
   *
   * @return a new APDU based communication session using the new logical channel
   *
   * @throws IOException  if the APDU could not be sent to the card
   *                      or no response was received
   */
  public APDUSession openLogicalChannel(final APDUSession session,
                                        @LogFormat(prefix="channel=") final int channel)
    throws IOException
  {
    // The card must answer 9000 with no data.
    this.manageChannelOpen(session, channel).checkOK().checkDataFieldLength(0);
    return this.newLogicalChannelSession(session, channel);
  }

  /**
   * Clones the given session, dropping all transformers except a logical channel transformer
   * which is set to (or added for) the given channel.
   */
  public APDUSession newLogicalChannelSession(final APDUSession session,
                                              final int channel)
  {
    APDUSession newSession = null;

    try
    {
      // Working on a clone leaves the transformers of the given session untouched.
      newSession = session.clone();
    }
    catch (CloneNotSupportedException cnsx)
    {
      // A clone failure is turned into an unchecked exception so callers need not handle it.
      throw new IllegalStateException(cnsx);
    }

    final Iterator<Transformer<APDUCommand>> itc = newSession.commandTransformers();
    final Iterator<Transformer<APDUResponse>> itr = newSession.responseTransformers();
    // Command transformers other than a LogicalChannelTransformer are dropped; an existing one is
    // retargeted to the new channel.
    while (itc.hasNext())
    {
      final Transformer<APDUCommand> trafo = itc.next();
      if (trafo instanceof LogicalChannelTransformer)
      {
        ((LogicalChannelTransformer) trafo).setChannelNumber(channel);
      } else
      {
        newSession.removeCommandTransformer(trafo);
      }
    }
    // All response transformers are dropped.
    while (itr.hasNext())
    {
      newSession.removeResponseTransformer(itr.next());
    }
    // Adds a channel transformer if the clone had none, so every command on the new session
    // carries the channel in its CLA.
    if (newSession.getCommandTransformer(LogicalChannelTransformer.class) == null)
    {
      newSession.addCommandTransformer(new LogicalChannelTransformer(channel));
    }

    return newSession;
  }

  /**
   * Transmits the command data in parts of at most the maximum block size
   * using the given partial command transmitter.
   *
   * @param session  the APDU based tunnel used to transmit the APDU command to the card
   * @param commandData  command APDU data
   * @param partTransmitter  partial command transmitter
   *
   * @return response APDU of the last part, or of the first intermediate part not answered with 9000
   *
   * @throws IOException  if the APDU could not be sent to the card or no response was received
   */
  public APDUResponse transmitChained(final APDUSession session,
                                      final byte[] commandData,
                                      final CommandPartTransmitter partTransmitter)
    throws IOException
  {
    // Requires maximumBlockSize of at least 1, set through configure or setMaximumBlockSize.
    int off = 0;
    // The strict comparison keeps the final block out of the loop, so the last part is always sent
    // with the last flag set, even when the length is an exact multiple. With 255 bytes per block,
    // 600 bytes go as 255, 255, then 90; 510 bytes go as 255, then 255 marked last; empty data
    // goes as one empty last part.
    while (off + this.maximumBlockSize < commandData.length)
    {
      final byte[] part = Arrays.copyOfRange(commandData, off, off + this.maximumBlockSize);
      off += this.maximumBlockSize;
      APDUResponse response = partTransmitter.transmitPartial(session, part, false);
      // SW1 0x61 means more response data is waiting; it is fetched with GET RESPONSE using SW2 as
      // Le before the status is judged.
      if (response.getSW1() == 0x61)
      {
        // get remaining response data
        response = this.getResponse(session, 0, 0, response.getSW2() & 0xFF);
      }
      if (response.getSW() != (short) 0x9000)
      {
        // any status other than 9000 aborts the chain early
        return response;
      }
    }

    final byte[] part = Arrays.copyOfRange(commandData, off, commandData.length);

    // The response of the last part is returned as is, including a 61xx status, without GET
    // RESPONSE.
    APDUResponse response = partTransmitter.transmitPartial(session, part, true);
    return response;
  }

}
