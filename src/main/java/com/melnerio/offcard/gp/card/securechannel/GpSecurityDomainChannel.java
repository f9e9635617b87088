/*
 * Stands in for a card's security domain. It records every command sent, answers INITIALIZE UPDATE
 * (CLA 80, INS 50) with a built response, and answers anything else with status 9000. setKeySet
 * copies the static keys, diversifies them and derives the session keys and card challenge that
 * the Init Update response is built from, so it has to run before an Init Update is sent. The
 * response uses the layout GpSecureChannelSessionKeys parses, so the host can check the
 * cryptogram.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

import java.util.ArrayList;
import java.util.List;

/**
 * Fake channel for external authentication.
 */
public class GpSecurityDomainChannel implements IChannel
{
    private Aid _aid;

    private IGpSecureChannelKeySet _keySet = null;

    private Bytes _sequenceCounter;

    private Bytes _cardChallenge;

    private GpCardProductionLifeCycleData _cplc;

    private List _commands = new ArrayList();

    private Bytes _sessionCEncKeyValue;

    private Bytes _sessionCMacKeyValue;

    private Object _channelState = null;

    public GpSecurityDomainChannel(Aid aid, Bytes sequenceCounter, GpCardProductionLifeCycleData cplc)
    {
        _aid = aid;
        _sequenceCounter = sequenceCounter;
        _cplc = cplc;
    }

    /**
     * Returns the AID of this channel.
     * 
     * @return The AID of this channel
     */
    public Aid getAid()
    {
        return _aid;
    }

    private Bytes getCardCryptogram(Bytes hostChallenge)
    {
        // Order is host challenge, sequence counter, card challenge. With a two-byte counter, the
        // last two together are the eight-byte card challenge GpSecureChannelSessionKeys reads at
        // offset 12, so the host computes the same MAC.
        Bytes challenge = new Bytes(hostChallenge) //
        .append(_sequenceCounter);
        challenge.append(_cardChallenge);
        return Cryptography.getInstance().mac("DESede/CBC/ISO9797-1M2Padding", _sessionCEncKeyValue, null, challenge);
    }

    /**
     * Returns the channel state.
     * 
     * @return the channel state
     */
    public Object getChannelState()
    {
        return _channelState;
    }

    /**
     * Returns the commands sent over this channel.
     * 
     * @return the sent commands
     */
    public Bytes[] getCommands()
    {
        return (Bytes[]) _commands.toArray(new Bytes[_commands.size()]);
    }

    private Bytes getInitializeUpdateResponse(CommandApdu command)
    {
        // A P1 of 0 is answered with key version 0x3F; any other P1 is echoed, e.g. P1 0x20 gives
        // 0x20.
        int keyVer = (command.getP1() == 0) ? 0x3F : command.getP1();
        // These ten bytes equal the diversification data built in setKeySet, so keys derived from
        // them match this channel's keys.
        Bytes response = new Bytes(_aid.getRight(2))
            .append(_cplc.getEpromData().getLeft(8));

        response.append(keyVer);
        // GpSecureChannelSessionKeys skips this byte at offset 11 when parsing.
        response.append(0x02);

        response.append(_sequenceCounter);
        response.append(_cardChallenge);
        // Only the first eight bytes of the command data serve as the host challenge.
        response.append(getCardCryptogram(command.getData().getLeft(8)));
        // The status word is part of the raw bytes returned by send(Bytes) and wrapped by
        // send(CommandApdu).
        response.append(0x90);
        response.append(0x00);

        return response;
    }

    /**
     * {@inheritDoc}
     */
    public IResetInfo getResetInfo()
    {
        return new Atr("3B 00");
    }

    /**
     * {@inheritDoc}
     */
    public ResponseApdu send(CommandApdu command) throws TerminalException
    {
        // Commands are recorded before dispatch, so getCommands also lists Init Update commands.
        _commands.add(command.toBytes());
        if ((command.getCla() == 0x80) && (command.getIns() == 0x50)) // Init Update?
        {
            return new ResponseApdu(getInitializeUpdateResponse(command));
        }

        return new ResponseApdu(null, 0x9000);

    }

    /**
     * {@inheritDoc}
     */
    public Bytes send(Bytes commandData) throws TerminalException
    {
        _commands.add(commandData.clone());
        // The length check stops a command of zero or one byte from being read past its end; such
        // commands get 90 00.
        if ((commandData.getLength() >= 2) && (commandData.get(0) == 0x80) && (commandData.get(1) == 0x50)) // Init Update?
        {
            return getInitializeUpdateResponse(new CommandApdu(commandData));
        }

        return new Bytes("90 00");
    }

    /**
     * {@inheritDoc}
     */
    public void reset(String initialization) throws TerminalException
    {
        // do nothing.
    }

    /**
     * Set AID
     */
    public void setAid(Aid aid)
    {
        // The keys and card challenge are not recomputed here; call setKeySet afterwards so they
        // follow the new AID.
        _aid = aid;
    }

    /**
     * Set channel state.
     * 
     * @param channelState the channel state
     */
    public void setChannelState(Object channelState)
    {
        _channelState = channelState;
    }

    /**
     * Setter key set
     * 
     * @param keySet the static key set
     */
    public void setKeySet(IGpSecureChannelKeySet keySet)
    {
        // Create a copy of the keyset
        _keySet = (IGpSecureChannelKeySet) keySet.clone();
        // This must match the first ten bytes of the Init Update response.
        Bytes keyDivData = new Bytes(_aid.getRight(2));
        keyDivData.append(_cplc.getEpromData().getLeft(8));
        _keySet.derive(keyDivData);

        updateSessionKeys();
    }

    private void updateSessionKeys()
    {
        // The block holds two constant bytes and the sequence counter and is set to 16 bytes. Byte
        // 1 is then overwritten per key, giving the prefix 01 82 for the ENC session key and 01 01
        // for the MAC session key.
        Bytes derivationData = new Bytes("01 00").append(_sequenceCounter).setLength(16);

        derivationData.set(1, 0x82);
        _sessionCEncKeyValue = Cryptography.getInstance().encipher("DESede/CBC/NoPadding", _keySet.getScEncKeyValue(), null, derivationData);

        derivationData.set(1, 0x01);
        _sessionCMacKeyValue = Cryptography.getInstance().encipher("DESede/CBC/NoPadding", _keySet.getScMacKeyValue(), null, derivationData);


        // The six-byte card challenge is a retail MAC over the AID under the MAC session key, so
        // it changes with the AID, keys and sequence counter.
        _cardChallenge = Cryptography.getInstance() // 
        .mac("RetailDES/CBC/ISO9797-1M2Padding", _sessionCMacKeyValue, null, _aid) // 
        .getLeft(6);
    }

    public ResponseApdu sendSimple(CommandApdu command, Bytes mac) throws TerminalException
    {
        return null;
    }

    public CommandApdu appendMac(CommandApdu command)
    {
        return null;
    }

}
