package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.AbstractTransformer;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class is used to sign APDU commands in SCP&nbsp;01 secure channels.
 * The signature is a MAC, which is calculated using the triple-DES cipher with the session MAC key.
 */
public class SCP01MACTransformer extends AbstractTransformer<APDUCommand> implements MACTransformer
{

    /**
     * Reused for every command and re-initialised in transform() with the current ICV.
     */
    protected Cipher cipher;
    private Key key;
    /**
     * Always 8 bytes. Each computed MAC replaces it, so the next command's MAC chains from the
     * previous one.
     */
    private byte[] icv;

    /**
     * Creates a new SCP&nbsp;01 MAC command trafo with the specified key.
     * @param   mackey
     *          the session MAC key to use for signing (can not be <code>null</code>).
     * @exception NullPointerException
     *          if <code>mackey</code> is <code>null</code>.
     */
    public SCP01MACTransformer(final byte[] mackey)
    {
        try
        {
            this.cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        }
        catch(GeneralSecurityException gsx)
        {
            throw new IllegalStateException(gsx);
        }
        setKey(mackey);
        // Starts from 8 zero bytes until setICV() is called.
        setICV(new byte[8]);
    }

    /**
     * Returns the MAC key.
     * @see #setKey(byte[])
     */
    public synchronized byte[] getKey()
    {
        return (key instanceof GPSecretKey) ? ((GPSecretKey)key).getGPEncoded() : key.getEncoded();
    }

    /**
     * Sets the MAC key.
     * @param   mackey
     *          the MAC key (can not be <code>null</code>).
     * @exception NullPointerException
     *          if <code>mackey</code> is <code>null</code>.
     * @see #getKey()
     */
    public synchronized void setKey(final byte[] mackey)
    {
        if(mackey == null)
            throw new NullPointerException();
        this.key = new GPSecretKey(mackey, "DESede");
    }

    /**
     * Returns the initial chaining vector for MAC calculation.
     * @return  the initial chaining vector for MAC calculation (never <code>null</code>).
     * @see #setICV(byte[])
     */
    public synchronized byte[] getICV()
    {
        // A copy is returned, so callers cannot change the chaining state.
        return Arrays.copyOf(icv, icv.length);
    }

    /**
     * Sets the initial chaining vector for MAC calculation.
     * @param   vector
     *          the initial chaining vector (can not be <code>null</code>).
     * @exception NullPointerException
     *          if <code>vector</code> is <code>null</code>.
     * @exception IllegalArgumentException
     *          if <code>vector</code> is not 8 bytes long.
     * @see #getICV()
     */
    public synchronized void setICV(final byte[] vector)
    {
        // A null vector throws NullPointerException here, when length is read.
        if(vector.length != 8)
            throw new IllegalArgumentException("illegal ICV length: "+vector.length+" (must be 8)");
        this.icv = Arrays.copyOf(vector, vector.length);
    }

    /**
     * Adds a MAC to APDU commands, calculated with triple-DES in CBC mode.
     * Note that only commands of the proprietary class are MACed (the MAC calculation needs the
     * command header information).
     * @param   apdu
     *          the APDU command to sign.
     * @return  the signed command with a MAC as the data field suffix, or <code>apdu</code>
     *          if it is not of the proprietary class.
     */
    @Override
    public synchronized APDUCommand transform(final APDUCommand apdu)
    {
        APDUCommand result = apdu;
        // Interindustry commands pass unsigned and leave the ICV unchanged.
        if(!apdu.isInterindustry())
        {
            try
            {
                final byte[] data = apdu.getDataField();
                final int dlen = data.length;
                final int clen = dlen+5; // command header + data length byte + data
                // Header plus data plus 0x80, rounded up to a multiple of 8. dlen=3: clen=8, so
                // tmp=16 with 0x80 at index 8. dlen=2: clen=7, so tmp=8 with 0x80 at index 7.
                final byte[] tmp = new byte[clen+((8-(clen+1)%8)%8)+1]; // room for the 0x80 padding byte, zero padded to a multiple of 8
                final int tlen = tmp.length;
                int off = 0;
                // This CLA is also set on the result, so the header that was MACed matches the
                // header that is sent.
                tmp[0] = apdu.getCLAWithLcAndSM(0, true);
                tmp[1] = apdu.getINS();
                tmp[2] = apdu.getP1();
                tmp[3] = apdu.getP2();
                // Lc counts the MAC that will be appended, e.g. dlen=3 gives 11. The byte cast
                // keeps only the low 8 bits for dlen above 247.
                tmp[4] = (byte)(dlen+8); // length byte+MAC add 8 bytes
                System.arraycopy(data, 0, tmp, 5, dlen);
                tmp[clen] = (byte)0x80; // other padding bytes are already zero filled
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(icv));
                for(; off < tlen-8; off += 8)
                    cipher.update(tmp, off, 8);
                // The last CBC block is the MAC. It becomes the new ICV, so commands must be MACed
                // in the order they are sent.
                icv = cipher.doFinal(tmp, off, tlen-off);
                // The MAC is appended after the data.
                result = apdu.clone().setCLA(tmp[0]).appendData(icv);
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
    public synchronized SCP01MACTransformer clone()
    {
        try
        {
            final SCP01MACTransformer trafo = (SCP01MACTransformer)super.clone();
            // The clone gets its own Cipher and an ICV copy, so the two chains advance
            // independently.
            trafo.cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            trafo.key = ClassUtil.clone(key);
            trafo.icv = Arrays.copyOf(icv, icv.length);
            return trafo;
        }
        catch(GeneralSecurityException gsx)
        {
            throw new IllegalStateException(gsx);
        }
    }

    // @see java.lang.Object#toString()
    @Override
    public synchronized String toString()
    {
        // Includes the key and ICV in hex.
        return super.toString()+"[key="+StringUtil.toHexString(getKey(), 2)+",icv="+StringUtil.toHexString(icv, 2)+']';
    }
}
