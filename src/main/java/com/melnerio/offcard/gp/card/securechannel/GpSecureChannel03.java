/*
 * Wraps commands and responses for SCP03 secure messaging. The constructor reads the
 * implementation option from the secure channel data and starts a 16-byte ICV. assertSecurityLevel
 * allows Mac, CEncMac and EncMac only when the option bits permit. On each send, the command data
 * is enciphered with the current counter and then MACed. The response is then MAC-verified and
 * decrypted with the same counter marked by 0x80, and the counter is advanced afterwards, so a
 * command and its response share one counter value.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.gp.card.apdu.IGpApduBuilder;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

import java.math.BigInteger;

public class GpSecureChannel03 extends GpSecureChannel {

    /**
     * Constructor.
     * @param channel The channel to be used for secure channel execution.
     * @param securedChannelData The secure channel data.
     * @param apduBuilder The APDU builder.
     */
    public GpSecureChannel03(IChannel channel, Bytes securedChannelData, IGpApduBuilder apduBuilder) {
        super(channel, securedChannelData, apduBuilder);
        _icv = new Bytes(16);
        // The option is read from offset 12 of the secure channel data, so that data needs at
        // least 13 bytes; no property is consulted.
        _implementationOption = securedChannelData.get(12);
    }

    /** @see GpSecureChannel#assertSecurityLevel */
    @Override
    protected void assertSecurityLevel(SecurityLevel securityLevel) {
        if (securityLevel == SecurityLevel.Authenticated){
            return;
        }

        if (securityLevel == SecurityLevel.CMac){
            return;
        }
        if (securityLevel == SecurityLevel.CEncCMac){
            return;
        }

        // Mac and CEncMac need option bit 0x20, and EncMac needs both 0x20 and 0x40. A level that
        // fails its bit check falls through to the exception.
        if (securityLevel == SecurityLevel.Mac) {
            if ((_implementationOption & 0x20) == 0x20)
                return;
        }

        if (securityLevel == SecurityLevel.CEncMac) {
            if ((_implementationOption & 0x20) == 0x20)
                return;
        }

        if (securityLevel == SecurityLevel.EncMac) {
            if ((_implementationOption & 0x60) == 0x60)
                return;
        }

        throw new IllegalArgumentException("Security level " + securityLevel + " not supported");
    }

    private static final BigInteger COUNTER_INCREMENT = new BigInteger("1", 10);
    /**
     * Shared by command encryption, response decryption and decryptData. It starts at 0 and is
     * only ever increased by one.
     */
    protected BigInteger _counter = new BigInteger("0", 10);
    
    /**
     * Returns the encryption counter as a 16 byte block.
     * @param msbSet Whether the most significant byte is set to 0x80 (used for response data).
     */
    protected Bytes getCounter(boolean msbSet) {
        // Keeps the low 16 bytes of a longer value and left-pads a shorter one. For example,
        // counter 5 gives fifteen zero bytes then 0x05; with msbSet, byte 0 becomes 0x80.
        Bytes paddedCounter = new Bytes(_counter, false);        
        if (paddedCounter.getLength() > 16) {
            paddedCounter.remove(0, paddedCounter.getLength() - 16);
        }
        if (paddedCounter.getLength() < 16) {
            paddedCounter.insert(0, 16 - paddedCounter.getLength(), 0);
        }
        if (msbSet) {
            paddedCounter.set(0, 0x80);
        }
        return paddedCounter;
    }

    /** @see GpSecureChannel#getProtocolIdentifier */
    @Override
    public int getProtocolIdentifier() {
        return Protocol.Scp03;
    }
    
    protected ResponseApdu getVerifiedResponse(ResponseApdu response) throws TerminalException {
        // Responses without data and with a status word other than 9000 skip MAC verification.
        if (response.getData().getLength() == 0 && response.getStatusWord() != 0x9000) {
            return response;
        }
        // The whole response, status word included, is verified against the current ICV. The
        // returned data becomes the new body, and the status word is kept.
        Bytes responseData = _sessionKeys.verifyResponseMac(response.toBytes(), _icv);
        return new ResponseApdu(responseData, response.getStatusWord());
    }

    /** @see GpSecureChannel#initializeAuthentication */
    @Override
    public void initializeAuthentication(IGpSecureChannelKeySet keySet) {
        if (_level != SecurityLevel.None) {
            throw new IllegalStateException("secure channel already open");
        }

        if (_sessionKeys != null) {
            throw new IllegalStateException("secure channel key set already established");
        }

        _sessionKeys = new GpSecureChannel03SessionKeys(keySet, _secureChannelData);
    }

    @Override
    protected ResponseApdu internalSend(CommandApdu command) throws TerminalException{
       // Works on a clone so the caller's command stays plain. Encryption comes before the MAC, so
       // the MAC covers the ciphertext; the SCP01 and SCP02 channels use the reverse order.
       CommandApdu scCommand = (CommandApdu)command.clone();
        if (_level.usesCEnc() && command.getData().getLength() > 0) {
            // Command data is enciphered with the counter without the 0x80 marker.
            Bytes encData = _sessionKeys.encryptCommandData(command.getData(), getCounter(false));
            scCommand.getData().assign(encData);
        }        
        if(_level.usesCMac()){
            scCommand = getCMacApdu(scCommand);
        }
        ResponseApdu rsp = _channel.send(scCommand);
        // Response handling also advances the counter, so the next command gets a new value.
        rsp = responseCheckSCP03(rsp);
        return rsp;
    }

    @Override
    protected void setSecurityLevel(SecurityLevel securityLevel) {
        // Every level is stored without a check here. The usesCMac and usesCEnc flags set the
        // allowance: 24 bytes with both, 8 with the MAC only, 0 otherwise.
        _level = securityLevel;
        if(securityLevel.usesCMac()){
            if(securityLevel.usesCEnc()){
                _apduBuilder.setMaxSecureDataLength(24);
            }else{
                _apduBuilder.setMaxSecureDataLength(8);
            }
        }else
            _apduBuilder.setMaxSecureDataLength(0);

    }

    /** @see GpSecureChannel#decryptData */
    @Override
    public Bytes decryptData(Bytes data) {
        // Decrypts with the 0x80-marked counter of the current exchange, then advances the counter
        // when the level encrypts commands.
        Bytes plainData = _sessionKeys.decryptResponseData(data, getCounter(true));
        if (_level.usesCEnc() & _level.usesCEnc()) {
            _counter = _counter.add(COUNTER_INCREMENT);
        }
        return plainData;
    }

    @Override
    protected ResponseApdu internalChainingSend(CommandApdu command, Bytes mac) throws TerminalException{
        CommandApdu scCommand = (CommandApdu)command.clone();
        Bytes data = scCommand.getData();

        // Encrypts the clone's data when the level uses C-ENC. The MAC comes from the caller and
        // is appended only at C-MAC levels, together with the same CLA change as in the SCP02
        // channel.
        if (_level.usesCEnc() && command.getData().getLength() > 0) {
            Bytes encData = _sessionKeys.encryptCommandData(data, getCounter(false));
            scCommand.getData().assign(encData);
        }
        if(_level.usesCMac()){
            if (mac != null && mac.getLength() > 0) {
                data.append(mac);
                scCommand.getData().assign(data);
                scCommand.setCla((scCommand.getCla() | 0x04) & 0xFC); //Set secure messaging bit
            }
        }

        ResponseApdu rsp = _channel.send(scCommand);
        rsp = responseCheckSCP03(rsp);
        return rsp;
    }

    /**
     * Verifies and decrypts the response as required by the security level and advances the counter.
     */
    private ResponseApdu responseCheckSCP03(ResponseApdu rsp) throws TerminalException{
        try {
            // The R-MAC is checked before R-ENC decryption, so verification runs over the
            // still-encrypted data.
            if (_level.usesRMac()) {
                rsp = getVerifiedResponse(rsp);
            }
            if (_level.usesREnc() && rsp.getData().getLength() > 0) {
                Bytes plainData = _sessionKeys.decryptResponseData(rsp.getData(), getCounter(true));
                rsp.getData().assign(plainData);
            }
        } finally {
            // The finally block also runs when verification or decryption throws. The counter
            // advances when the level's string form is CEncMac, Mac or CEncCMac, or when the
            // status word is not 0x6310. For example, at level CMac a 6310 response leaves the
            // counter unchanged.
            if (_level.toString().equalsIgnoreCase("CEncMac") || _level.toString().equalsIgnoreCase("Mac") || _level.toString().equalsIgnoreCase("CEncCMac") || rsp.getStatusWord() != 0x6310){
                _counter = _counter.add(COUNTER_INCREMENT);
            }
        }
        return rsp;
    }
}
