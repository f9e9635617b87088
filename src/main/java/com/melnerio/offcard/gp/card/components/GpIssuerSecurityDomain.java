/*
 * Drives card-level management commands on the issuer security domain: PIN change and unblock,
 * life cycle status changes, free-space queries, reading card recognition data and listing
 * security domains. Most methods first test a boolean feature flag from
 * getGpVersion().getProperties() and throw UnsupportedOperationException when it is off. They then
 * build a command with the inherited _apduBuilder, send it and pass 36864 (0x9000) to checkStatus
 * as the expected status word. changePin also needs _secureChannel to be set, because the PIN
 * block is encrypted with it. getCardRecognitionData has a side effect on the shared APDU builder:
 * it hands the builder security domain management data parsed from the same bytes.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpCardRecognitionData;
import com.melnerio.offcard.gp.util.GpResponseMessages;
import com.melnerio.offcard.gp.util.GpSecurityDomainManagementData;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Tag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GpIssuerSecurityDomain extends GpSecurityDomain
  implements IGpIssuerSecurityDomain
{
  public GpIssuerSecurityDomain(IChannel channel, Aid aid)
  {
    super(channel, aid);
  }

  public void changePin(String newPin, int retryLimit) throws TerminalException {
    if (!getGpVersion().getProperties().getBooleanProperty("Cmd.ChangePin", false)) {
      throw new UnsupportedOperationException("PIN CHANGE is not supported");
    }

    // The PIN must be 4 to 12 characters, parse as a long and start with a digit. All input checks
    // run before the secure channel is touched, so bad input is reported as
    // IllegalArgumentException even when no channel is open.
    int pinLength = newPin.length();
    if ((pinLength < 4) || (pinLength > 12)) {
      throw new IllegalArgumentException("illegal PIN length");
    }

    long number = 0L;
    try {
      number = Long.parseLong(newPin);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("illegal PIN");
    }

    // Long.parseLong accepts a leading plus or minus sign, so signed input has to be rejected
    // separately.
    if ((number < 0L) || (newPin.charAt(0) < '0') || (newPin.charAt(0) > '9')) {
      throw new IllegalArgumentException("illegal PIN");
    }

    // The retry limit must be 3 to 15 inclusive; it goes to the APDU builder as given,
    // unencrypted.
    if ((retryLimit < 3) || (retryLimit > 15)) {
      throw new IllegalArgumentException("retry limit out of range");
    }

    // Builds a 16-character hex PIN block: '2', the length as one uppercase hex digit, the digits,
    // then 'F' padding up to 14 digit positions. For "1234" this gives "2" + "4" + "1234" + ten
    // 'F' = "241234FFFFFFFFFF". A 12-digit PIN gives "2C", the digits and "FF".
    StringBuffer sb = new StringBuffer("2").append(Integer.toHexString(pinLength).toUpperCase()).append(newPin);
    for (int i = pinLength; i < 14; ++i)
    {
      sb.append("F");
    }

    // Without this check encryptData would be called on null, so the secure channel has to be
    // opened before changePin is called.
    if (this._secureChannel == null) {
      throw new IllegalStateException("secure channel not available for PIN encryption");
    }

    Bytes encryptedPin = this._secureChannel.encryptData(new Bytes(sb.toString()));

    CommandApdu pinChangeApdu = this._apduBuilder.getPinChangeApdu(encryptedPin, retryLimit);

    ResponseApdu rApdu = send(pinChangeApdu);
    // 36864 is 0x9000, the status word passed to checkStatus as the expected success value.
    rApdu.checkStatus(36864, "PIN UNBLOCK");

    return;
  }

  public GpCardRecognitionData getCardRecognitionData()
    throws TerminalException
  {
    Bytes cardRecognitionData = getData(new Tag("66"));

    // An empty GET DATA response for tag 66 is reported as CardException instead of being handed
    // to the parsers.
    if (cardRecognitionData.isEmpty()) {
      throw new CardException("card recognition data is empty");
    }

    try
    {
      // Parsing management data is best effort, and its failure is swallowed so recognition data
      // can still be returned. A failure building GpCardRecognitionData is wrapped in
      // CardException by the outer catch.
      try
      {
        getApduBuilder().setSecurityDomainManagementData(new GpSecurityDomainManagementData(cardRecognitionData));
      } catch (Exception ignored) {
      }
      return new GpCardRecognitionData(cardRecognitionData);
    } catch (Exception e) {
      throw new CardException("card recognition data is invalid", e);
    }
  }

  public Aid getDefaultAid()
  {
    return new Aid("A0 00 00 00 03 00 00 00", "Issuer Security Domain");
  }

  public IGpSecurityDomain[] getSecurityDomains() throws TerminalException {
    // Delegates to the inherited component listing with the SecurityDomains subset and copies the
    // result into a typed array. The cast assumes every listed element is an IGpSecurityDomain.
    ArrayList applets = getCardComponents(ICardComponent.Subset.SecurityDomains);
    return (IGpSecurityDomain[])applets.toArray(new IGpSecurityDomain[applets.size()]);
  }

  public int getFreeSpace(IGpIssuerSecurityDomain.MemoryResource resource) throws TerminalException
  {
    // Two mechanisms are checked in order. The dedicated GET FREE SPACE command, sent over
    // getOtaChannel() rather than send(), wins over GET DATA on the resource's tag. With neither
    // flag set, every resource is reported as unsupported.
    if (getGpVersion().getProperties().getBooleanProperty("Cmd.GetFreeSpace", false)) {
      CommandApdu getFreeSpaceApdu = this._apduBuilder.getGetFreeSpaceApdu(resource);

      ResponseApdu rApdu = getOtaChannel().send(getFreeSpaceApdu);
      rApdu.checkStatus(36864, "GET FREE SPACE");
      return rApdu.getData().toInt();
    }if (getGpVersion().getProperties().getBooleanProperty("Cmd.GetData.FreeSpace", false))
    {
      Tag tag = resource.getTag();
      if (tag == null) {
        throw new UnsupportedOperationException("free space information for memory resource '" + resource + "' not available");
      }

      // Cmd.GetData.FreeSpace.Set lists colon-separated tag encodings. For example, "C5:C6" would
      // allow TransientCod and Eeprom but not TransientCor (C7); membership uses Tag equality in
      // the HashSet.
      String[] encodings = Legacy.split(getGpVersion().getProperties().getStringProperty("Cmd.GetData.FreeSpace.Set", ""), ":");
      Set supportedTags = new HashSet();
      for (int i = 0; i < encodings.length; ++i)
      {
        supportedTags.add(new Tag(encodings[i]));
      }
      if (!supportedTags.contains(tag)) {
        throw new UnsupportedOperationException("free space information for memory resource '" + resource + "' not available");
      }

      return getData(tag).toInt();
    }

    throw new UnsupportedOperationException("free space information for memory resource '" + resource + "' not available");
  }

  /**
   * Accepts only card life cycle states and always targets this component's own AID.
   */
  public void setStatus(IGpLifeCycleState status) throws TerminalException {
    if (!(status instanceof IGpLifeCycleState.ICardLifeCycleState)) {
      throw new IllegalArgumentException("illegal life cycle status");
    }

    CommandApdu setStatusApdu = this._apduBuilder.getSetStatusApdu(status, getAid());

    ResponseApdu rApdu = send(setStatusApdu);
    // Response messages are attached before checkStatus, so a failure is described with the SET
    // STATUS texts.
    rApdu.setResponseMessages(GpResponseMessages.SET_STATUS);
    rApdu.checkStatus(36864, "SET STATUS");
  }

  /**
   * Targets the component with the given AID; any state except a package life cycle state is
   * passed on to the builder.
   */
  public void setStatus(IGpLifeCycleState status, Bytes aid) throws TerminalException {
    if (status instanceof IGpLifeCycleState.IPackageLifeCycleState) {
      throw new IllegalArgumentException("illegal life cycle status");
    }

    CommandApdu setStatusApdu = this._apduBuilder.getSetStatusApdu(status, aid);

    ResponseApdu rApdu = send(setStatusApdu);
    rApdu.setResponseMessages(GpResponseMessages.SET_STATUS);
    rApdu.checkStatus(36864, "SET STATUS");
  }

  public void setProperties(ICardComponentProperties properties)
  {
    // Stores the given reference as it is; no validation or configure step is run.
    this._properties = properties;
  }

  public void unblockPin()
    throws TerminalException
  {
    // Gated by Cmd.UnblockPin. The command carries no PIN data, and this method does not require
    // _secureChannel.
    if (!getGpVersion().getProperties().getBooleanProperty("Cmd.UnblockPin", false)) {
      throw new UnsupportedOperationException("PIN UNBLOCK is not supported");
    }

    CommandApdu pinUnblockApdu = this._apduBuilder.getPinUnblockApdu();

    ResponseApdu rApdu = send(pinUnblockApdu);
    rApdu.checkStatus(36864, "PIN UNBLOCK");

    return;
  }
}
