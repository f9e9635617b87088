/*
 * Wraps each command for SCP01 secure messaging. The constructor picks the implementation option,
 * initializeAuthentication creates the SCP01 session keys, and setSecurityLevel fixes the level
 * that internalSend reads on every command. At the MAC levels, the base class appends an 8-byte
 * command MAC. That MAC, either raw or enciphered, becomes the ICV for the next command. At the
 * encrypting level, the plain data is replaced by ciphertext followed by the same MAC. Responses
 * come back as the channel returns them.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.gp.card.apdu.IGpApduBuilder;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

public class GpSecureChannel01 extends GpSecureChannel {

    /**
     * Constructor.
     * @param channel The channel to be used for secure channel execution.
     * @param secureChannelData The secure channel data.
     * @param apduBuilder The APDU builder.
     */
    public GpSecureChannel01(IChannel channel, Bytes secureChannelData, IGpApduBuilder apduBuilder){
        super(channel, secureChannelData, apduBuilder);
        // Reads the "Scp.Option" property as hex, with 0x05 passed as the default, and hands the
        // result to assignImplementationOption; bit 0x10 of _implementationOption is tested later
        // in internalSend.
        int defaultImplementationOption = _apduBuilder.getGpVersion().getProperties().getHexIntProperty("Scp.Option", 0x05);
        assignImplementationOption(defaultImplementationOption);
    }

    /** @see GpSecureChannel#assertSecurityLevel */
    @Override
    protected void assertSecurityLevel(GpSecureChannel.SecurityLevel securityLevel) {
        // Only Authenticated, CMac and CEncCMac pass; every other level, None included, reaches
        // the exception.
        if (securityLevel == SecurityLevel.Authenticated)
            return;
        if (securityLevel == SecurityLevel.CMac)
            return;
        if (securityLevel == SecurityLevel.CEncCMac)
            return;

        throw new IllegalArgumentException("Security level " + securityLevel + " not supported");
    }

    /** @see GpSecureChannel#getProtocolIdentifier */
    @Override
    public int getProtocolIdentifier() {
        return Protocol.Scp01;
    }

    /** @see GpSecureChannel#initializeAuthentication */
    @Override
    public void initializeAuthentication(IGpSecureChannelKeySet keySet) {
        // Authentication can happen once per instance, and only while the level is still None and
        // no session keys exist.
        if (_level != SecurityLevel.None) {
            throw new IllegalStateException("secure channel already open");
        }

        if (_sessionKeys != null) {
            throw new IllegalStateException("secure channel key set already established");
        }

        _sessionKeys = new GpSecureChannel01SessionKeys(keySet, _secureChannelData);
    }

    @Override
    protected ResponseApdu internalSend(CommandApdu command) throws TerminalException {
        CommandApdu scCommand = command;
        if (_level == SecurityLevel.CMac || _level == SecurityLevel.CEncCMac) {
            scCommand = getCMacApdu(command);
            // The MAC is the last 8 bytes of the data getCMacApdu builds from the plain command,
            // so both the ICV and the appended MAC come from the unencrypted data.
            Bytes mac = scCommand.getData().getRight(8);
            // With bit 0x10 set, the next ICV is the MAC enciphered under the C-MAC session key;
            // otherwise the raw MAC is chained.
            if (0 != (_implementationOption & 0x10)) {
                _icv = _sessionKeys.encryptIcv(mac);
            } else {
                _icv = mac;
            }

            // Commands without data go out MACed but unencrypted. For the others, the data becomes
            // ciphertext plus MAC: 10 plain bytes become 16 cipher bytes, 24 bytes in all.
            if (_level == SecurityLevel.CEncCMac && command.getData().getLength() > 0) {
                Bytes encData = _sessionKeys.encryptCommandData(command.getData());
                encData.append(mac);
                scCommand.getData().assign(encData);
            }
        }

        return _channel.send(scCommand);
    }

    @Override
    protected void setSecurityLevel(SecurityLevel securityLevel) {
        // Each branch stores the level and tells the APDU builder how many bytes secure messaging
        // may add: 0 without a MAC, 8 for the MAC alone, 16 when the data is also encrypted.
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
        }else
            throw new IllegalArgumentException("Security level " + securityLevel + " not supported");
    }

    /** @see GpSecureChannel#decryptData */
    @Override
    public Bytes decryptData(Bytes data) {
        //Nothing to do in SCP01
        return data;
    }

    /**
     * Returns null without using the channel.
     */
    @Override
    protected ResponseApdu internalChainingSend(CommandApdu command, Bytes mac) throws TerminalException{
        //Command chaining is not supported in SCP01
        return null;
    }

}
