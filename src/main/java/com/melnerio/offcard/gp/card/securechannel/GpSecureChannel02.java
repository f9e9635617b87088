/*
 * Implements the SCP02 secure channel on top of the shared GpSecureChannel base: it takes its
 * implementation option from the GP version properties, derives session keys once per session, and
 * wraps outgoing commands with a C-MAC and, at encrypting levels, enciphered data. internalSend
 * and internalChainingSend both end in _channel.send, and each MAC they attach is stored as the
 * new _icv, so that state depends on the order in which commands are wrapped. The level chosen
 * through setSecurityLevel decides which wrapping applies and what secure data length the APDU
 * builder is given.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.gp.card.apdu.IGpApduBuilder;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

public class GpSecureChannel02 extends GpSecureChannel {

    /**
     * Constructor.
     * @param channel The channel to use for secure channel execution.
     * @param secureChannelData The secure channel data.
     * @param apduBuilder The APDU builder.
     */
    public GpSecureChannel02(IChannel channel, Bytes secureChannelData, IGpApduBuilder apduBuilder) {
        super(channel, secureChannelData, apduBuilder);
        // The "Scp.Option" property is read as hex, falling back to 0x15 when absent; only its
        // 0x10 bit is tested in this class.
        int defaultImplementationOption = _apduBuilder.getGpVersion().getProperties().getHexIntProperty("Scp.Option", 0x15);
        assignImplementationOption(defaultImplementationOption);
    }

    /** @see GpSecureChannel#assertSecurityLevel */
    @Override
    protected void assertSecurityLevel(GpSecureChannel.SecurityLevel securityLevel) {
        // Six levels pass; None and any other value fall through to the exception.
        if (securityLevel == SecurityLevel.Authenticated) {
            return;
        }

        if (securityLevel == SecurityLevel.CMac) {
            return;
        }
        if (securityLevel == SecurityLevel.CEncCMac) {
            return;
        }
        if (securityLevel == SecurityLevel.Mac) {
            return;
        }
        if (securityLevel == SecurityLevel.CEncMac) {
            return;
        }
        if (securityLevel == SecurityLevel.EncMac) {
            return;
        }

        throw new IllegalArgumentException("Security level " + securityLevel + " not supported");
    }

    /** @see GpSecureChannel#getProtocolIdentifier */
    @Override
    public int getProtocolIdentifier() {
        return Protocol.Scp02;
    }

    /** @see GpSecureChannel#initializeAuthentication */
    @Override
    public void initializeAuthentication(IGpSecureChannelKeySet keySet) {
        // Session keys can only be derived while no channel is open and none exist yet, so a
        // second call on the same session fails instead of replacing the keys.
        if (_level != SecurityLevel.None) {
            throw new IllegalStateException("secure channel already open");
        }

        if (_sessionKeys != null) {
            throw new IllegalStateException("secure channel key set already established");
        }

        _sessionKeys = new GpSecureChannel02SessionKeys(keySet, _secureChannelData);
    }

    @Override
    protected ResponseApdu internalSend(CommandApdu command) throws TerminalException{
        // Below the MAC levels appendMac returns the command unchanged, so it goes out as plain.
        CommandApdu scCommand = appendMac(command);

        return _channel.send(scCommand);
    }

    @Override
    public CommandApdu appendMac(CommandApdu command){
        CommandApdu scCommand = command;
        if (_level == SecurityLevel.CMac || _level == SecurityLevel.CEncCMac || _level == SecurityLevel.Mac
                || _level == SecurityLevel.CEncMac || _level == SecurityLevel.EncMac) {
            scCommand = getCMacApdu(command);
            // getCMacApdu leaves the 8-byte MAC as the last bytes of the data field.
            Bytes mac = scCommand.getData().getRight(8);
            // With bit 0x10 of the option set, the MAC is enciphered with the session keys before
            // becoming the ICV; otherwise the raw MAC is kept.
            if (0 != (_implementationOption & 0x10)) {
                _icv = _sessionKeys.encryptIcv(mac);
            } else {
                _icv = mac;
            }

            // The MAC is computed over the plaintext data first; only then is the data enciphered
            // and the same MAC appended after it. Empty data is never enciphered, so such a
            // command carries just the MAC.
            if ((_level == SecurityLevel.CEncCMac || _level == SecurityLevel.CEncMac || _level == SecurityLevel.EncMac)
                    && command.getData().getLength() > 0) {
                Bytes encData = _sessionKeys.encryptCommandData(command.getData());
                encData.append(mac);
                scCommand.getData().assign(encData);
            }
        }
        return(scCommand);
    }

    @Override
    public ResponseApdu internalChainingSend(CommandApdu command, Bytes mac) throws TerminalException {
        // The data is changed in place on this copy rather than on the command passed in.
        CommandApdu scCommand = (CommandApdu)command.clone();
        Bytes data = scCommand.getData();

        if (data.getLength() > 0 && (_level == SecurityLevel.CEncCMac || _level == SecurityLevel.CEncMac
                || _level == SecurityLevel.EncMac)) {
            data.assign(_sessionKeys.encryptCommandData(command.getData()));
        }
        // With a null or empty MAC, nothing is appended, CLA is left as is and _icv keeps its old
        // value.
        if (mac != null && mac.getLength() > 0) {
            data.append(mac);
            scCommand.getData().assign(data);
            // ORing in 0x04 and clearing the two low bits turns, for example, CLA 0x81 into 0x84
            // and 0x80 into 0x84.
            scCommand.setCla((scCommand.getCla() | 0x04) & 0xFC); //Set secure messaging bit
            if (0 != (_implementationOption & 0x10)) {
                _icv = _sessionKeys.encryptIcv(mac);
            } else {
                _icv = mac;
            }
        }

        return _channel.send(scCommand);
    }

    @Override
    protected void setSecurityLevel(SecurityLevel securityLevel) {
        // None and Authenticated give 0, CMac gives 8, and every encrypting or response-MAC level
        // gives 16; an unknown level leaves _level untouched and throws.
        if(securityLevel == SecurityLevel.None){
            _level = securityLevel;
            _apduBuilder.setMaxSecureDataLength(0);
        }else if(securityLevel == SecurityLevel.Authenticated){
            _level = securityLevel;
            _apduBuilder.setMaxSecureDataLength(0);
        }else if (securityLevel == SecurityLevel.CMac) {
            _level = securityLevel;
            _apduBuilder.setMaxSecureDataLength(8);
        }else if (securityLevel == SecurityLevel.CEncCMac) {
            _level = securityLevel;
            _apduBuilder.setMaxSecureDataLength(16);
        }else if (securityLevel == SecurityLevel.Mac) {
            _level = securityLevel;
            _apduBuilder.setMaxSecureDataLength(16);
        }else if (securityLevel == SecurityLevel.CEncMac) {
            _level = securityLevel;
            _apduBuilder.setMaxSecureDataLength(16);
        }else if (securityLevel == SecurityLevel.EncMac) {
            _level = securityLevel;
            _apduBuilder.setMaxSecureDataLength(16);
        }else
            throw new IllegalArgumentException("Security level " + securityLevel + " not supported");
    }

    /** @see GpSecureChannel#decryptData */
    @Override
    public Bytes decryptData(Bytes data) {
        //Nothing to do in SCP02
        return data;
    }

}
