package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.AbstractTransformer;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class is used to encrypt APDU commands in SCP&nbsp;01 secure channels.
 * The encryption is done using the triple-DES cipher with the session ENC key.
 */
public class SCP01EncryptTransformer extends AbstractTransformer<APDUCommand> implements EncryptTransformer
{

    /**
     * Created once and re-initialised with a fresh zero IV for every command, so one instance is
     * reused without state carried over.
     */
    protected Cipher cipher;
    private Key key;

    /**
     * Creates a new SCP&nbsp;01 encrypt command trafo with the specified key.
     * @param   enckey
     *          the session ENC key to use for encryption (can not be <code>null</code>).
     * @exception NullPointerException
     *          if <code>enckey</code> is <code>null</code>.
     */
    public SCP01EncryptTransformer(final byte[] enckey)
    {
        try
        {
            this.cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        }
        catch(GeneralSecurityException gsx)
        {
            throw new IllegalStateException(gsx);
        }
        // setKey() performs the null check.
        setKey(enckey);
    }

    /**
     * Returns the encryption key.
     * @return  the encryption key (never <code>null</code>).
     * @see #setKey(byte[])
     */
    public synchronized byte[] getKey()
    {
        return (key instanceof GPSecretKey) ? ((GPSecretKey)key).getGPEncoded() : key.getEncoded();
    }

    /**
     * Sets the encryption key.
     * @param   enckey
     *          the encryption key (can not be <code>null</code>).
     * @exception NullPointerException
     *          if <code>enckey</code> is <code>null</code>.
     * @see #getKey()
     */
    public synchronized void setKey(final byte[] enckey)
    {
        if(enckey == null)
            throw new NullPointerException();
        this.key = new GPSecretKey(enckey, "DESede");
    }

    /**
     * Encrypts an APDU command with triple-DES in CBC mode.
     * Note that only commands of the proprietary class are encrypted.
     * Commands with an empty data field or a data field consisting of the MAC only are not encrypted.
     * @param   apdu
     *          the plain APDU command to encrypt.
     * @return  the encrypted command if <code>apdu</code> contains a MAC and further data, otherwise <code>apdu</code>.
     * @exception IllegalStateException
     *          if the data field of <code>apdu</code> is shorter than 8 bytes or the CLA byte
     *          does not indicate secure messaging.
     */
    @Override
    public synchronized APDUCommand transform(final APDUCommand apdu)
    {
        // Commands that are interindustry or have no data field are returned unchanged, and
        // nothing is thrown for them.
        APDUCommand result = apdu;
        int dlen = apdu.getDataFieldLength();
        if(!apdu.isInterindustry() && dlen > 0)
        {
            try
            {
                // The MAC length is 8 bytes, so a data length less than 8 obviously means that
                // no MAC exists. Commands without additional data make no sense and need no encryption.
                if(dlen < 8)
                    throw new IllegalStateException(apdu.toString()+" seems to have no MAC (data length "+dlen+" < 8 bytes)");
                else if(!apdu.hasSecureMessaging())
                    throw new IllegalStateException(apdu.toString()+" does not indicate secure messaging in CLA byte (bit 0x04 not set in "+apdu.getCLA()+')');
                // Commands with 8 bytes of data are treated like a command without encryption:
                // since the 8 data bytes are the MAC, an additional result can not give security
                // improvements and is simply skipped.
                else if(dlen > 8)
                {
                    // The plaintext is a length byte, then the data without the MAC: dlen-7 bytes,
                    // rounded to whole blocks. For dlen=13 that is 6 bytes in src of 8, with 0x80
                    // at index 6. For dlen=16 it is 9 bytes in src of 16, with 0x80 at index 9.
                    // For dlen>=8, (dlen/8)*8 is always at least dlen-7.
                    final byte[] data = apdu.getDataField();
                    final byte[] src = new byte[(dlen/8)*8];
                    final int slen = src.length;
                    // dst holds the ciphertext followed by the 8 MAC bytes copied in clear.
                    final byte[] dst = new byte[slen+8];
                    src[0] = (byte)(dlen-8); // length byte, encrypted in first block
                    System.arraycopy(data, 0, src, 1, dlen-8); // copy data without MAC
                    // For dlen=15 the 8 plaintext bytes fill src exactly, so no 0x80 byte is
                    // added.
                    if(slen> dlen-7)
                        src[dlen-7] = (byte)0x80; // padding
                    // else: src is already zero filled
                    int off = 0;
                    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[8]));
                    // Every block except the last goes through update(), and the last goes through
                    // doFinal(), so CBC chains across all blocks.
                    for(; off < slen-8; off += 8)
                        System.arraycopy(cipher.update(src, off, 8), 0, dst, off, 8);
                    System.arraycopy(cipher.doFinal(src, off, 8), 0, dst, off, 8);
                    System.arraycopy(data, dlen-8, dst, slen, 8); // append non-encrypted data: MAC
                    // The input command is cloned, so the caller's APDU is not modified.
                    result = apdu.clone().setDataField(dst);
                }
            }
            catch(GeneralSecurityException gsx)
            {
                throw new IllegalStateException(gsx);
            }
            catch(CloneNotSupportedException cnsx)
            {
                throw new IllegalStateException(cnsx);
            }
        }
        return result;
    }

    // @see java.lang.Object#clone()
    @Override
    public synchronized SCP01EncryptTransformer clone()
    {
        try
        {
            final SCP01EncryptTransformer trafo = (SCP01EncryptTransformer)super.clone();
            // Cipher objects keep state, so the clone needs its own instance rather than sharing
            // this one.
            trafo.cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            trafo.key = ClassUtil.clone(key);
            return trafo;
        }
        catch(GeneralSecurityException gsx)
        {
            throw new IllegalStateException(gsx);
        }
    }

    // @see java.lang.Object#toString()
    @Override
    public String toString()
    {
        return super.toString()+"[key="+StringUtil.toHexString(getKey(), 2)+']';
    }
}
