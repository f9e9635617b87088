/*
 * Contract for a virtual smart-card terminal: connect and reset yield an ATR, handlePps negotiates
 * the transmission protocol, and raw byte arrays go either to the card or to the terminal. The
 * constants are one-byte VOP return codes and one-byte terminal commands shared by
 * implementations.
 */
package com.melnerio.offcard.trex.smartcard.virtual;

import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816Protocol;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

import java.io.IOException;

public interface VirtualTerminalIf {

    /**
     * Return codes; implementations compare the first byte of a terminal reply against VOP_OK.
     */
    byte VOP_OK             = (byte) 0x20;
    byte VOP_CARD_PRESENT   = (byte) 0x21;
    byte VOP_NOT_SUPPORTED  = (byte) 0xE0;
    byte VOP_POWER          = (byte) 0xE1;
    byte VOP_CARD_ABSENT    = (byte) 0xE2;
    byte VOP_CARD_REMOVED   = (byte) 0xE3;
    byte VOP_PROTOCOL_ERROR = (byte) 0xE4;
    byte VOP_PARITY_ERROR   = (byte) 0xE5;

    /**
     * Single-byte terminal commands; the arrays are shared by every user, so their contents must
     * not be modified.
     */
    static final byte[] VOP_POWER_OFF = new byte[]{(byte)0x41};
    static final byte[] VOP_RESET = new byte[]{(byte)0x42};
    static final byte[] VOP_POWER_ON_AND_RESET = new byte[]{(byte)0x43};
    static final byte[] VOP_GET_STATUS = new byte[]{(byte)0x48};
    static final byte[] VOP_PROPRIETARY_OFF = new byte[]{(byte)0xC0};
    static final byte[] VOP_PROPRIETARY_ON = new byte[]{(byte)0xC1};

    public abstract ISO7816Protocol getProtocol();

    public abstract PPS handlePps(PPS request) throws IOException;

    public abstract boolean isConnected();

    public abstract ATR connect() throws IOException;

    /**
     * In the socket implementation, powerOff true gives a cold reset with power cycling and false
     * a warm reset.
     */
    public abstract ATR reset(boolean powerOff) throws IOException;

    public abstract void disconnect() throws IOException;

    public abstract ByteResponse send2Card(byte[] data) throws IOException;

    public abstract ByteResponse send2Terminal(byte[] data) throws IOException;

    void setPacketTimeout(int timeout);

}
