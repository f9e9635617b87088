package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.data.VirtualSession;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Test card for VirtualTerminal ([Terminal/...] VirtualSession=this class): answers the reset with
 * the ATR 3B 00 (T=0), INITIALIZE UPDATE with {@link #initializeUpdateResponse}, GET DATA 00A5 with
 * CRS data (version 0102, global update counter 7), INS 01 with 6FA5 (a card assertion), GET
 * ASSERTION INFO with component 1, module 2, line 42, the vendor GET FREE STACK / FREE SPACE with
 * 0100 / 00001000, READ BINARY with 61 04 and GET RESPONSE with 01 02 03 04, and every other APDU
 * with 90 00; it records the APDUs it gets (lower-case hex)
 * in {@link #apdus}.
 */
public class ScriptedCard implements VirtualSession
{
    /** configuration sections for a TRex run on this card: terminal type "Scripted", static keys 40..4F, ISD A000000003000000 */
    public static final String CONFIG = "[Terminal]\nScripted=com.melnerio.offcard.trex.smartcard.virtual.VirtualTerminal\n"
        + "[Terminal/Scripted]\nVirtualSession=" + ScriptedCard.class.getName() + "\n"
        + "[Session/APDUSession]\nResetMode=RESET_ONLY\n"
        + "[ATS/Parameters]\n"
        + "SecureChannelEncryptionKey=40 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F\n"
        + "SecureChannelMACKey=40 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F\n"
        + "DataEncryptionKey=40 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F\n"
        + "AIDIssuerSecurityDomain=A0 00 00 00 03 00 00 00\n";

    /** data field of the INITIALIZE UPDATE response (hex, no separators) */
    public static volatile String initializeUpdateResponse = "";

    /** the APDUs received, lower-case hex without separators */
    public static final List<String> apdus = new ArrayList<>();

    /**
     * @return the bytes as lower-case hex without separators, as the APDUs are recorded
     */
    public static String hex(byte[] bytes)
    {
        return StringUtil.toHexString(bytes, 2).replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
    }

    @Override
    public ByteResponse connectRaw()
    {
        return null;
    }

    @Override
    public ByteResponse disconnectRaw()
    {
        return null;
    }

    @Override
    public ByteResponse resetRaw()
    {
        return null;
    }

    @Override
    public ByteResponse transmitRaw(ByteCommand command)
    {
        byte[] c = command.toByteArray();
        if (c.length == 1)
        {
            // VOP terminal commands: power off (41) answers 20, resets (42, 43) 20 + ATR
            return new ByteResponse(new Timing(), c[0] == 0x41 ? "0x:20" : "0x:20 3B 00");
        }
        synchronized (apdus)
        {
            apdus.add(hex(c));
        }
        String answer = "90 00";
        switch (c.length >= 4 ? (c[1] & 255) : -1)
        {
            case 0x50: answer = initializeUpdateResponse.replaceAll("..", "$0 ") + "90 00"; break;
            case 0xCA: answer = c[3] == (byte)0xA5 ? "A5 09 9F 08 02 01 02 80 02 00 07 90 00" : answer; break;
            case 0x01: answer = "6F A5"; break;
            case 0x5A: answer = "01 02 00 2A 90 00"; break;
            case 0xC2: answer = c[0] == (byte)0x90 ? "01 00 90 00" : answer; break;
            case 0x38: answer = "00 00 10 00 90 00"; break;
            case 0xB0: answer = "61 04"; break;
            case 0xC0: answer = c[0] == 0 ? "01 02 03 04 90 00" : answer; break;
            default: break;
        }
        return new ByteResponse(new Timing(), "0x:" + answer);
    }
}
