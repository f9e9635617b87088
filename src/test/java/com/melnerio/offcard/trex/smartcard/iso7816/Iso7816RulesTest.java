package com.melnerio.offcard.trex.smartcard.iso7816;

import static com.melnerio.offcard.trex.smartcard.globalplatform.ScriptedCard.hex;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * ISO 7816 rules: ATR interface/historical bytes and TCK, APDU cases and logical channels, BER-TLV
 * and DGI encodings.
 */
class Iso7816RulesTest
{
    static ATR atr(String hex)
    {
        return new ATR(new ATRTiming(TimeUnit.MILLISECONDS), "0x:" + hex);
    }

    @Test
    void atrOffersT0AndT1AndCarriesCompactTlvHistoricalBytes()
    {
        // TD1 = 80 (T=0, TD2 follows), TD2 = 01 (T=1), 6 historical bytes, TCK 02
        ATR atr = atr("3B 86 80 01 80 31 C0 52 12 34 02");
        assertEquals(EnumSet.of(ISO7816Protocol.T0, ISO7816Protocol.T1), atr.getProtocols());
        assertEquals(ISO7816Protocol.T0, atr.getFirstOfferedProtocol());
        HistoricalBytes hist = atr.getHistoricalBytes();
        assertEquals(HistoricalBytes.CategoryIndicator.STATUS_INFO_TLV, hist.getCategoryIndicator());
        assertEquals(2, hist.getHistBytesTLV().length);
        assertThrows(IllegalArgumentException.class, () -> atr("3B 86 80 01 80 31 C0 52 12 34 03").getProtocols());
        // initial access data 06 10: READ RECORD(S) of SFI 6 from record 1, P2 = (SFI << 3) | 6
        assertEquals("00b2013610", hex(atr("3B 04 80 42 06 10").getHistoricalBytes().getInitialAccessCommand().toByteArray()));
    }

    @Test
    void apduCasesAndLogicalChannels()
    {
        assertEquals("00a40400", hex(new APDUCommand(0x00, 0xA4, 0x04, 0x00).toByteArray()));
        assertEquals(2, new APDUCommand(0x80, 0xCA, 0x9F, 0x7F, 0x100).getCase());
        assertEquals("80ca9f7f00", hex(new APDUCommand(0x80, 0xCA, 0x9F, 0x7F, 0x100).toByteArray()));
        APDUCommand select = new APDUCommand(0x00, 0xA4, 0x04, 0x00, 0x100, new byte[] { (byte)0xA0, 0, 0, 0, 3 });
        assertEquals(4, select.getCase());
        assertEquals("00a4040005a00000000300", hex(select.toByteArray()));
        // channels 1-3 go to CLA bits 1-2, channels 4-19 to the further interindustry CLA 0x40 + (n - 4)
        assertEquals("03a4040005a00000000300", hex(new LogicalChannelTransformer(3).transform(select).toByteArray()));
        assertEquals("41a4040005a00000000300", hex(new LogicalChannelTransformer(5).transform(select).toByteArray()));
        // from channel 12 (further CLA 0x48) back to channel 2: no channel bit may remain as an SM bit
        assertEquals(0x02, new APDUCommand(0x48, 0xA4, 0x04, 0x00).getCLAWithLcAndSM(2, false));
    }

    @Test
    void tlvEncodings()
    {
        // two-byte tag, one-byte length, nested constructed TLV
        TLV fci = new TLV("0x:6F 10 84 08 A0 00 00 00 03 00 00 00 A5 04 9F 65 01 FF");
        assertEquals(2, fci.numberOfChildTLVs());
        assertArrayEquals(new byte[] { (byte)0xFF }, fci.find(0xA5).find(0x9F65).checkTag(0x9F65).getValue());
        // lengths of 128..255 take the form 81 xx
        assertEquals("c481c8", hex(new TLV(0xC4, new byte[200], TLV.Type.BER_TLV).toByteArray()).substring(0, 6));
        // indefinite length: 80 ... 00 00
        TLV indefinite = new TLV("0x:E1 80 C4 02 01 02 00 00");
        assertTrue(indefinite.hasIndefiniteEncoding());
        assertArrayEquals(new byte[] { 1, 2 }, indefinite.find(0xC4).getValue());
        assertEquals("e180c40201020000", hex(new TLV("0x:E1 04 C4 02 01 02").indefiniteEncoding(true).toByteArray()));
        // DGI: two-byte tag, one-byte length
        assertEquals("8f0103010203", hex(new TLV(0x8F01, new byte[] { 1, 2, 3 }, TLV.Type.DGI).toByteArray()));
    }
}
