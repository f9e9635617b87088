package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import static com.melnerio.offcard.trex.smartcard.globalplatform.ScriptedCard.hex;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;

import org.junit.jupiter.api.Test;

/**
 * DAP, token and receipt tools against known values (key 40..4F): DES DAP (retail MAC in E2{4F, C3}),
 * AES token (CMAC over P1 P2 Lc data), AES receipt; an ECDSA DAP checked with the JDK.
 */
class SecurityDomainToolsTest
{
    static final byte[] KEY = new byte[16];
    static
    {
        for (int i = 0; i < 16; i++)
        {
            KEY[i] = (byte)(0x40 + i);
        }
    }
    static final AID ISD = new AID("0x:A0 00 00 00 03 00 00 00");

    static byte[] bytes(String hex)
    {
        return StringUtil.parseByteArray("0x:" + hex.replaceAll("..", "$0 "));
    }

    @Test
    void desDapAndAesTokenAndReceipt()
    {
        byte[] hash = new byte[20];
        for (int i = 0; i < 20; i++)
        {
            hash[i] = (byte)(i + 1);
        }
        assertEquals("e2144f08a000000003000000c30845b698b445062f40", hex(new DESDAPGenerator(ISD, KEY).generateDAP(hash)));
        assertEquals("43f7df39be75d3bd9619fca6dc59d0d3", hex(new AESTokenGenerator(KEY).generateToken(0x02, 0x00, bytes("a00000000300000000aa"))));
        AESReceiptVerifier receipts = new AESReceiptVerifier(KEY);
        byte[] response = bytes("191011c00af4e6ed9abe7182bbc8319c0c070200050401020304");
        assertTrue(receipts.verifyReceipt(response, bytes("a0000000620301")));
        assertFalse(receipts.verifyReceipt(response, bytes("a0000000620302")));
    }

    @Test
    void ecdsaDapVerifiesWithThePublicKey() throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = kpg.generateKeyPair();
        byte[] hash = new byte[32];
        TLV dap = new TLV(new ECDSADAPGenerator(ISD, (ECPrivateKey)pair.getPrivate()).generateDAP(hash));
        assertEquals(0xE2, dap.getTag());
        byte[] signature = dap.find(0xC3).getValue();
        // the signature is plain r || s
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(pair.getPublic());
        verifier.update(hash);
        assertTrue(verifier.verify(signature));
    }
}
