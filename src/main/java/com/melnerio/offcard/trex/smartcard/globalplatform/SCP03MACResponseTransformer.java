/*
 * Verifies the 8-byte MAC at the end of SCP03 response data against the chaining value left by the
 * last command MAC, then returns the response without those 8 bytes.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;

import java.util.Arrays;

public class SCP03MACResponseTransformer extends SCP03AbstractMACTransformer<APDUResponse> implements MACResponseTransformer {
   public SCP03MACResponseTransformer(byte[] macKey) {
      super(macKey);
   }

   public synchronized APDUResponse transform(APDUResponse rapdu) {
      APDUResponse result = rapdu;
      // Shorter data fields, including empty ones, pass through without verification.
      if (rapdu.getDataFieldLength() >= 8) {
         byte[] data = rapdu.getDataField();
         int actualDataLength = data.length - 8;
         // MAC input is the chaining value, then the data without its last 8 bytes, then SW1 and
         // SW2; for example, 10 data bytes give a 16 + 2 + 2 = 20-byte input.
         byte[] tmp = Arrays.copyOf(this.macChainingValue, this.macChainingValue.length + actualDataLength + 2);
         System.arraycopy(data, 0, tmp, this.macChainingValue.length, actualDataLength);
         tmp[this.macChainingValue.length + actualDataLength] = rapdu.getSW1();
         tmp[this.macChainingValue.length + actualDataLength + 1] = rapdu.getSW2();
         byte[] cmac = this.cmac(tmp);

         // Only the first 8 CMAC bytes are compared, and the chaining value is left unchanged.
         for(int i = 0; i < 8; ++i) {
            if (cmac[i] != data[actualDataLength + i]) {
               throw new IllegalArgumentException("The MAC of this RAPDU is corrupted");
            }
         }

         result = new APDUResponse(rapdu.getTiming(), rapdu.getSW(), Arrays.copyOf(data, actualDataLength));
      }

      return result;
   }

   public synchronized SCP03MACResponseTransformer clone() {
      return (SCP03MACResponseTransformer)super.clone();
   }
}
