/*
 * Appends an SCP03 command MAC to non-interindustry command APDUs, computing each MAC over the
 * previous full 16-byte CMAC held in the shared chaining value. With Amendment E chaining, chunks
 * with P1 bit 0x80 only get the secure messaging bit set in CLA, and their data is buffered. The
 * closing chunk of the same INS is then MACed over all the buffered data, using that chunk's
 * header.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;

import java.util.Arrays;

public class SCP03MACTransformer extends SCP03AbstractMACTransformer<APDUCommand> implements MACTransformer {
   private Bytes chainingBuffer = new Bytes();
   private byte chainingINS;

   public SCP03MACTransformer(byte[] macKey) {
      super(macKey);
   }

   public synchronized APDUCommand transform(APDUCommand apdu) {
      APDUCommand result = apdu;
      if (!apdu.isInterindustry()) {
         try {
            // A non-empty buffer keeps the chain going into the closing chunk, whose P1 bit is
            // clear.
            if (GPCommandChainingUtils.useAmendementECommandChaining() && ((apdu.getP1() & 128) != 0 || !this.chainingBuffer.isEmpty()) && GPCommandChainingUtils.isCommandChainingEnabledINS(apdu)) {
               // A chunk for another INS discards the buffered data of the interrupted chain.
               if (this.chainingINS != 0 && this.chainingINS != apdu.getINS()) {
                  this.resetCommandChaining();
               }

               this.chainingBuffer.append(apdu.getDataField());
               if ((apdu.getP1() & 128) == 0) {
                  result = this.calculateMAC(apdu, this.chainingBuffer.toByteArray());
                  this.resetCommandChaining();
               } else {
                  this.chainingINS = apdu.getINS();
                  result = apdu.clone().setCLA(apdu.getCLAWithSM(true));
               }
            } else {
               result = this.calculateMAC(apdu, apdu.getDataField());
               this.resetCommandChaining();
            }
         } catch (CloneNotSupportedException cnsx) {
            throw new IllegalStateException(cnsx);
         }
      }

      return result;
   }

   public synchronized SCP03MACTransformer clone() {
      SCP03MACTransformer trafo = (SCP03MACTransformer)super.clone();
      trafo.chainingBuffer = new Bytes(this.chainingBuffer);
      trafo.chainingINS = this.chainingINS;
      return trafo;
   }

   protected void resetCommandChaining() {
      this.chainingBuffer.clear();
      this.chainingINS = 0;
   }

   private APDUCommand calculateMAC(APDUCommand apduHeader, byte[] apduData) throws CloneNotSupportedException {
      // Lc counts the 8 MAC bytes: 247 data bytes give Lc 255 in one byte, while 248 give 256,
      // written as 00 01 00.
      boolean extendedLC = apduData.length + 8 > 255;
      int lc = apduData.length;
      // Layout is the chaining value (16 bytes), then CLA INS P1 P2 (4 bytes), then Lc (1 or 3
      // bytes), then the data; for example, 10 data bytes make a 31-byte input.
      byte[] tmp = Arrays.copyOf(this.macChainingValue, 16 + (extendedLC ? 7 : 5) + lc);
      tmp[16] = apduHeader.getCLAWithLcAndSM(0, true);
      tmp[17] = apduHeader.getINS();
      tmp[18] = apduHeader.getP1();
      tmp[19] = apduHeader.getP2();
      if (!extendedLC) {
         tmp[20] = (byte)(lc + 8);
      } else {
         tmp[20] = 0;
         tmp[21] = (byte)(lc + 8 >> 8 & 255);
         tmp[22] = (byte)(lc + 8 & 255);
      }

      System.arraycopy(apduData, 0, tmp, extendedLC ? 23 : 21, lc);
      byte[] tmpMacChainingValue = this.cmac(tmp);
      // The full 16-byte CMAC becomes the new chaining value, which the response MAC check reads;
      // only its first 8 bytes are appended to the command.
      System.arraycopy(tmpMacChainingValue, 0, this.macChainingValue, 0, this.macChainingValue.length);
      return apduHeader.clone().setCLA(apduHeader.getCLAWithSM(true)).appendData(Arrays.copyOf(this.macChainingValue, 8));
   }
}
