/*
 * Encrypts the data field of non-interindustry command APDUs in AES-CBC, with an ICV derived from
 * the session counter after incrementing it. With Amendment E chaining, each chunk marked by P1
 * bit 0x80 is buffered, and only whole 16-byte blocks go through update, so the whole chain forms
 * one continuous CBC stream. The final chunk of the same INS pads the rest and finishes with
 * doFinal. chainingINS records which INS the open chain belongs to, and a chain interrupted by
 * another INS is dropped with its counter step undone.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.xtrex.util.CryptoUtils;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public class SCP03EncryptTransformer extends SCP03AbstractEncryptTransformer<APDUCommand> implements EncryptTransformer {
   private Bytes chainingBuffer = new Bytes();
   /**
    * INS of the open chain, or 0 when there is none; 0 doubles as the no-chain marker.
    */
   private byte chainingINS;

   public SCP03EncryptTransformer(byte[] encKey) {
      super(encKey);
   }

   public synchronized APDUCommand transform(APDUCommand apdu) {
      APDUCommand result = apdu;
      if (!apdu.isInterindustry()) {
         try {
            byte[] data;
            if (GPCommandChainingUtils.useAmendementECommandChaining() && (apdu.getP1() & 128) != 0 && GPCommandChainingUtils.isCommandChainingEnabledINS(apdu)) {
               if (this.chainingINS == 0 || this.chainingINS != apdu.getINS()) {
                  if (this.chainingINS != 0) {
                     this.counter.decrement();
                  }

                  this.resetCommandChaining();
                  this.initCipher();
                  this.chainingINS = apdu.getINS();
               }

               this.chainingBuffer.append(apdu.getDataField());
               // Takes the largest multiple of 16 bytes from the front of the buffer; for example,
               // 37 buffered bytes give 32 to encrypt now.
               byte[] toEncrypt = this.chainingBuffer.extractRange(0, this.chainingBuffer.getLength() & ~15).toByteArray();
               result = apdu.clone().setDataField(this.encCipher.update(toEncrypt));
            } else {
               // Final chunk of an open chain: all data buffered for the chain is finished in one
               // doFinal, continuing the cipher state set up when the chain started.
               if (this.chainingINS != 0 && this.chainingINS == apdu.getINS()) {
                  this.chainingBuffer.append(apdu.getDataField());
                  data = this.chainingBuffer.toByteArray();
               } else {
                  if (this.chainingINS != 0 && this.chainingINS != apdu.getINS()) {
                     this.counter.decrement();
                  }

                  this.initCipher();
                  data = apdu.getDataField();
               }

               this.resetCommandChaining();
               // An empty data field is sent unchanged, even though initCipher has already
               // advanced the counter.
               if (data.length > 0) {
                  // ISO/IEC 9797-1 method 2 padding (0x80, then zeros) to a multiple of 16, the
                  // same marker the response decryptor scans for.
                  byte[] toEncrypt = CryptoUtils.iso9797m2Pad(data, 16);
                  result = apdu.clone().setDataField(this.encCipher.doFinal(toEncrypt));
               }
            }
         } catch (GeneralSecurityException gsx) {
            // Undoes the counter step, returning the counter to its value before this call's
            // increment.
            this.counter.decrement();
            throw new IllegalStateException(gsx);
         } catch (CloneNotSupportedException cnsx) {
            this.counter.decrement();
            throw new IllegalStateException(cnsx);
         }
      }

      return result;
   }

   private void initCipher() throws GeneralSecurityException {
      // Because the counter is incremented before the ICV is built, the first command after the
      // counter is zero uses counter value 1.
      this.counter.increment();
      byte[] icv = new byte[16];
      byte[] count = this.counter.toByteArray();
      if (count.length > 8) {
         count = Arrays.copyOfRange(count, count.length - 8, count.length);
      }

      System.arraycopy(count, 0, icv, icv.length - count.length, count.length);
      this.icvCipher.init(Cipher.ENCRYPT_MODE, this.key);
      icv = this.icvCipher.doFinal(icv);
      this.encCipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(icv));
   }

   public synchronized SCP03EncryptTransformer clone() {
      SCP03EncryptTransformer trafo = (SCP03EncryptTransformer)super.clone();
      trafo.chainingBuffer = new Bytes(this.chainingBuffer);
      trafo.chainingINS = this.chainingINS;
      return trafo;
   }

   protected void resetCommandChaining() {
      this.chainingBuffer.clear();
      this.chainingINS = 0;
   }
}
