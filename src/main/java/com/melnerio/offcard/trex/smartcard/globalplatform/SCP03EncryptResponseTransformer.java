/*
 * Decrypts the data field of SCP03 response APDUs with the session ENC key in AES-CBC, using an
 * ICV derived from the counter shared with command encryption, then strips the padding.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class SCP03EncryptResponseTransformer extends SCP03AbstractEncryptTransformer<APDUResponse> implements EncryptResponseTransformer {
   public SCP03EncryptResponseTransformer(byte[] encKey) {
      super(encKey);
   }

   public synchronized APDUResponse transform(APDUResponse rapdu) {
      APDUResponse result = rapdu;
      int dlen = rapdu.getDataFieldLength();

      try {
         if (dlen > 0) {
            byte[] data = rapdu.getDataField();
            byte[] icv = new byte[16];
            // The counter is not incremented here, so it still holds the value the matching
            // command used. Byte 0 of the ICV is then set to 0x80, which makes the response ICV
            // differ from the command one.
            byte[] count = this.counter.toByteArray();
            if (count.length > 8) {
               count = Arrays.copyOfRange(count, count.length - 8, count.length);
            }

            // Right-aligns at most the last 8 counter bytes in a 16-byte block; for example, a
            // one-byte counter lands in byte 15.
            System.arraycopy(count, 0, icv, icv.length - count.length, count.length);
            icv[0] = -128;
            this.icvCipher.init(Cipher.ENCRYPT_MODE, this.key);
            icv = this.icvCipher.doFinal(icv);
            this.encCipher.init(Cipher.DECRYPT_MODE, this.key, new IvParameterSpec(icv));
            data = this.encCipher.doFinal(data);

            int unpaddedLength;
            // Scans back to the last 0x80 byte and keeps only what precedes it: decrypted bytes 41
            // 42 80 00 00 keep 41 42.
            for(unpaddedLength = data.length - 1; unpaddedLength >= 0 && data[unpaddedLength] != -128; --unpaddedLength) {
            }

            data = Arrays.copyOf(data, unpaddedLength);
            result = new APDUResponse(rapdu.getTiming(), rapdu.getSW(), data);
         }

         return result;
      } catch (GeneralSecurityException gsx) {
         throw new IllegalStateException(gsx);
      }
   }

   public synchronized SCP03EncryptResponseTransformer clone() {
      return (SCP03EncryptResponseTransformer)super.clone();
   }
}
