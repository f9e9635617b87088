package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Represents the <i>Answer To Reset (ATR)</i> structure
 * defined by ISO/IEC 7816-3.
 */
public final class ATR
 extends Response<ATR, ATRTiming>
{
   /**
    * Defines the convention mode.
    */
   public static enum Convention
   {
      /**
       * The direct convention.
       */
      DIRECT
      {
         @Override
         public byte byteValue()
         {
            return 0x3B;
         }

         @Override
         public String toString()
         {
            return "direct";
         }
      },

      /**
       * The inverse convention.
       */
      INVERSE
      {
         @Override
         public byte byteValue()
         {
            return 0x3F;
         }

         @Override
         public String toString()
         {
            return "inverse";
         }
      };

      /**
       * Returns the byte value of this convention.
       *
       * @return	byte
       */
      public byte byteValue()
      {
         // Both constants override this, so 0x00 is never returned.
         return 0x00;
      }

   }  // Convention


   /**
    * Defines the mode of operation.
    */
   public static enum OperationMode
   {
      /**
       * Negotiable mode of operation.
       */
      NEGOTIABLE
      {
         @Override
         public String toString()
         {
            return "negotiable";
         }
      },

      /**
       * Specific mode of operation.
       */
      SPECIFIC
      {
         @Override
         public String toString()
         {
            return "specific";
         }
      }

   }  // OperationMode


   /**
    * Defines the clock stop indicator (<code>X</code> in <code>TAi</code>).
    */
   public static enum ClockStopIndicator
   {
      /**
       * Clock stop not supported.
       */
      NOT_SUPPORTED
      {
         @Override
         public String toString()
         {
            return "clock stop not supported";
         }
      },

      /**
       * Clock stop supported, preferably in state L.
       */
      STATE_L
      {
         @Override
         public String toString()
         {
            return "state L";
         }
      },

      /**
       * Clock stop supported, preferably in state H.
       */
      STATE_H
      {
         @Override
         public String toString()
         {
            return "state H";
         }
      },

      /**
       * Clock stop supported, in either state L or state H.
       */
      NO_PREFERENCE
      {
         @Override
         public String toString()
         {
            return "no preference";
         }
      }

   }  // ClockStopIndicator


   /**
    * Defines the class indicator (<code>Y</code> in <code>TAi</code>).
    */
   public static enum ClassIndicator
   {
      /**
       * Only class A (5V, 60mA).
       */
      A_ONLY
      {
         @Override
         public boolean acceptsA()
         {
            return true;
         }

         @Override
         public String toString()
         {
            return "A only";
         }
      },

      /**
       * Only class B (3V, 50mA).
       */
      B_ONLY
      {
         @Override
         public boolean acceptsB()
         {
            return true;
         }

         @Override
         public String toString()
         {
            return "B only";
         }
      },

      /**
       * Only class C (1.8V, 30mA).
       */
      C_ONLY
      {
         @Override
         public boolean acceptsC()
         {
            return true;
         }

         @Override
         public String toString()
         {
            return "C only";
         }
      },

      /**
       * Class A and B (5V, 60mA or 3V, 50mA).
       */
      A_AND_B
      {
         @Override
         public boolean acceptsA()
         {
            return true;
         }

         @Override
         public boolean acceptsB()
         {
            return true;
         }

         @Override
         public String toString()
         {
            return "A and B";
         }
      },

      /**
       * Class B and C (3V, 50mA or 1.8V, 30mA).
       */
      B_AND_C
      {
         @Override
         public boolean acceptsB()
         {
            return true;
         }

         @Override
         public boolean acceptsC()
         {
            return true;
         }

         @Override
         public String toString()
         {
            return "B and C";
         }
      },

      /**
       * All three classes A, B and C.
       */
      A_B_AND_C
      {
         @Override
         public boolean acceptsA()
         {
            return true;
         }

         @Override
         public boolean acceptsB()
         {
            return true;
         }

         @Override
         public boolean acceptsC()
         {
            return true;
         }

         @Override
         public String toString()
         {
            return "A, B and C";
         }
      };


      /**
       * Returns <code>true</code> if the <code>A</code> class is applied.
       *
       * @return	boolean
       */
      public boolean acceptsA()
      {
         // Each constant overrides only the accepts methods for the classes in its name.
         return false;
      }

      /**
       * Returns <code>true</code> if the <code>B</code> class is applied.
       *
       * @return	boolean
       */
      public boolean acceptsB()
      {
         return false;
      }

      /**
       * Returns <code>true</code> if the <code>C</code> class is applied.
       *
       * @return	boolean
       */
      public boolean acceptsC()
      {
         return false;
      }

   }  // ClassIndicator


   /**
    * Represents the SPU usage (use of contact <code>C6</code>,
    * <code>TBi</code> for <i>T=15</i>).
    */
   public static enum SPUusage
   {
      /**
       * The Secured Processing Unit (SPU) is not used.
       */
      SPU_NOT_USED
      {
         @Override
         public boolean isStandard()
         {
            return true;
         }

         @Override
         public int toBitMask()
         {
            return 0x00;
         }

         @Override
         public String toString()
         {
            return "SPU not used";
         }
      },

      /**
       * A low impedance interface to external contacts is available.
       */
      LOW_IMPEDANCE_AVAILABLE
      {
         @Override
         public int toBitMask()
         {
            return 0x90;
         }

         @Override
         public String toString()
         {
            return "low impedance available";
         }
      },

      /**
       * Inter-chip USB is supported.
       */
      INTER_CHIP_USB_SUPPORTED
      {
         @Override
         public int toBitMask()
         {
            return 0xC0;
         }

         @Override
         public String toString()
         {
            return "inter-chip USB supported";
         }
      },

      /**
       * UICC-CLF interface is supported.
       */
      UICC_CLF_SUPPORTED
      {
         @Override
         public int toBitMask()
         {
            return 0xA0;
         }

         @Override
         public String toString()
         {
            return "UICC-CLF supported";
         }
      },

      /**
       * Secure channel is supported.
       */
      SECURE_CHANNEL_SUPPORTED
      {
         @Override
         public int toBitMask()
         {
            return 0x88;
         }

         @Override
         public String toString()
         {
            return "secure channel supported";
         }
      },

      /**
       * A secured APDU based access is required.
       */
      SECURED_APDU_REQUIRED
      {
         @Override
         public int toBitMask()
         {
            return 0x8C;
         }

         @Override
         public String toString()
         {
            return "secured APDU required";
         }
      },

      /**
       * A standard SPU usage value that is not recognized.
       */
      SPU_STANDARD_UNKNOWN
      {
         @Override
         public boolean isStandard()
         {
            return true;
         }

         @Override
         public String toString()
         {
            return "<unknown standard value>";
         }
      },

      /**
       * The SPU usage standard is unknown but proprietary.
       */
      SPU_PROPRIETARY_UNKNOWN
      {
         @Override
         public String toString()
         {
            return "<unknown proprietary value>";
         }
      };


      /**
       * Returns <code>true</code> if the SPU coding is a standard value.
       *
       * @return	boolean
       */
      public boolean isStandard()
      {
         return false;
      }

      /**
       * Returns the bit-mask of this usage.
       *
       * @return	bit-mask, or -1 if none is defined
       */
      public int toBitMask()
      {
         // The overriding values equal the TBi bits tested during decoding, for example 0x8C for
         // SECURED_APDU_REQUIRED. The two catch-all values have no single bit pattern and keep -1.
         return -1;
      }

   }  // SPUusage


   /**
    * Defines the error detection code for <i>T=1</i> protocol.
    */
   public static enum ErrorDetectionCode
   {
      /**
       * Longitudinal Redundancy Check (LRC)
       */
      LRC,

      /**
       * Cyclic Redundancy Check (CRC)
       */
      CRC
   }


   /**
    * Constructs an <code>ATR</code> instance from the specified bytes.
    *
    * @param 	timing  timing data of the response
    *
    * @param 	atrBytes  variable length bytes
    */
   public ATR(final ATRTiming timing, final byte... atrBytes)
   {
      super(timing);

      // The bytes are copied, so later changes to the caller's array cannot alter an instance
      // whose interpretation is cached. A null array throws NullPointerException here.
      atr = Arrays.copyOf(atrBytes, atrBytes.length);
      // Parsing is deferred to the first accessor, so a malformed ATR can still be constructed and
      // logged.
      interpretation = null;
   }

   /**
    * Constructs an <code>ATR</code> instance from array of bytes.
    *
    * @param 	timing  timing data of the response
    * @param 	array  array of bytes
    * @param 	offset  starting offset
    * @param 	length  number of bytes
    */
   public ATR(final ATRTiming timing, final byte[] array, int offset, int length)
   {
      super(timing);

      // Arrays.copyOfRange pads with zero bytes when offset + length exceeds the array. It throws
      // when offset is negative or past the end, and when length is negative.
      atr = Arrays.copyOfRange(array, offset, offset + length);
      interpretation = null;
   }

   /**
    * Constructs an <code>ATR</code> instance from a {@link ByteSequence}.
    *
    * @param 	timing  timing data of the response
    * @param 	atr  sequence of ATR bytes
    *
    * @see ATR#ATR(ATRTiming, byte[])
    */
   public ATR(final ATRTiming timing, final ByteSequence atr)
   {
      this(timing, atr.toByteArray());
   }

   /**
    * Constructs an <code>ATR</code> instance from a textual
    * specification of bytes.
    *
    * @param 	timing  timing data of the response
    * @param 	atrBytes  byte string
    *
    * @see ATR#ATR(ATRTiming, byte[])
    * @see StringUtil#parseByteArray(String)
    */
   public ATR(final ATRTiming timing, final String atrBytes)
   {
      this(timing, StringUtil.parseByteArray(atrBytes));
   }


   /**
    * Returns the convention from the initial character (<code>TS</code>)
    * of the structure.
    *
    * @return	{@link Convention}
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public Convention getConvention()
   {
      ensureInterpretation();

      // Interpretation has already checked TS, so any first byte other than 0x3B reads as inverse.
      return atr[0] == 0x3B ? Convention.DIRECT : Convention.INVERSE;
   }

   /**
    * Returns the Clock Rate Conversion factor
    * (<code>Fi</code> integer in <code>TA1</code>).
    *
    * @return	372, 558, 744, 1116, 1488, 1860, 512, 768, 1024, 1536 or 2048;
    *   the default, if not present, is <i>372</i>.
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public int getClockRateConversion()
   {
      ensureInterpretation();

      return interpretation.clockRateConversion;
   }

   /**
    * Returns the Baud Rate Adjustment factor
    * (<code>Di</code> integer in <code>TA1</code>).
    *
    * @return	1, 2, 4, 8, 16, 32, 64, 12 or 20;
    *   the default, if not present, is <i>1</i>.
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public int getBaudRateAdjustment()
   {
      ensureInterpretation();

      return interpretation.baudRateAdjustment;
   }

   /**
    * Returns the maximum frequency (<code>f(max)</code>
    * according to the clock rate conversion factor in <code>TA1</code>).
    * The following table lists all possible frequency values in kHz,
    * sorted by the clock rate conversion factor, <code>F</code>:
    *
    * <pre>
    * F =     372, 372, 558, 744, 1116, 1488, 1860, RFU, RFU,  512, 768, 1024, 1536, 2048, RFU, RFU
    * ====================================================================================================
    * f(max)= 4000,5000,6000,8000,12000,16000,20000,RFU,RFU,  5000,7500,10000,15000,20000,RFU, RFU</pre>
    *
    * @return	maximum frequency in kHz; the default, if not present, is <i>5000</i>.
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public int getMaxFrequency()
   {
      ensureInterpretation();

      return interpretation.maxFrequency;
   }

   /**
    * Returns the programming voltage (P) in mV (<code>TB1</code> or <code>TB2</code>).
    *
    * @return	programming voltage in mV; -1 if the value is RFU or not available
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public int getProgrammingVoltage()
   {
      ensureInterpretation();

      // TB2, when present, overrides the voltage from TB1.
      return interpretation.programmingVoltage;
   }

   /**
    * Returns the programming current (<code>I</code>) in mA (<code>TB1</code>).
    *
    * @return	25 or 50; -1 if the value is RFU or not available
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public int getProgrammingCurrent()
   {
      ensureInterpretation();

      return interpretation.programmingCurrent;
   }

   /**
    * Returns the extra guard time <code>N</code> in etu (<code>TC1</code>).
    *
    * @return	0..255
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public int getExtraGuardTime()
   {
      ensureInterpretation();

      return interpretation.extraGuardTime;
   }


   /**
    * Returns the first occurrence of a forthcoming data transmission
    * protocol offer issued for the card.
    *
    * @return	{@link ISO7816Protocol}
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public ISO7816Protocol getFirstOfferedProtocol()
   {
      ensureInterpretation();

      return interpretation.firstOfferedProtocol;
   }

   /**
    * Returns all the forthcoming data transmission protocol offers
    * issued for the card. The protocols are ranked by their code
    * values in ascending order.
    *
    * @return	unmodifiable {@link Set}&lt;{@link ISO7816Protocol}&gt; (non-empty)
    *
    * @see ISO7816Protocol#T0
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public Set<ISO7816Protocol> getProtocols()
   {
      ensureInterpretation();

      return interpretation.protocols;
   }

   /**
    * Returns the mode of operation (<code>TA2</code>).
    *
    * @return	{@link OperationMode}
    *
    * @see #isOperationModeChangeable()
    * @see #getSpecificModeClockRateConversion()
    * @see #getSpecificModeBaudRateAdjustment()
    * @see #getSpecificModeProtocol()
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public OperationMode getOperationMode()
   {
      ensureInterpretation();

      return interpretation.operationMode;
   }

   /**
    * Returns <code>true</code> if the specific mode is
    * the only or changeable mode of operation according to a negotiable
    * mode, otherwise <code>false</code>.
    * <p>
    * If the {@link #getOperationMode()} returns {@link OperationMode#NEGOTIABLE}
    * then the return value will be {@link Boolean#TRUE},
    * otherwise the return value is taken from <code>TA2</code>.
    *
    * @return	boolean
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public boolean isOperationModeChangeable()
   {
      ensureInterpretation();

      // A negotiable card always counts as changeable; the TA2 bit decides only in specific mode.
      return interpretation.operationMode == OperationMode.NEGOTIABLE
            ||
            interpretation.operationModeChangeable;
   }

   /**
    * Returns the Clock Rate Conversion factor of the specific mode
    * (<code>Fs</code>).
    * <p>
    * If the {@link #getOperationMode()} returns {@link OperationMode#NEGOTIABLE}
    * then the return value will be -1,
    * otherwise the return value is taken from <code>TA1</code> or is the
    * default, as indicated by <code>TA2</code>.
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public int getSpecificModeClockRateConversion()
   {
      ensureInterpretation();

      // Fs and Ds stay at the defaults when TA2 is absent, and -1 signals negotiable mode.
      return interpretation.operationMode == OperationMode.NEGOTIABLE ?
            -1 : interpretation.specificClockRateConversion;
   }

   /**
    * Returns the Baud Rate Adjustment factor of the specific mode
    * (<code>Ds</code>).
    * <p>
    * If the {@link #getOperationMode()} returns {@link OperationMode#NEGOTIABLE}
    * then the return value will be -1,
    * otherwise the return value is taken from <code>TA1</code> or is the
    * default, as indicated by <code>TA2</code>.
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public int getSpecificModeBaudRateAdjustment()
   {
      ensureInterpretation();

      return interpretation.operationMode == OperationMode.NEGOTIABLE ?
            -1 : interpretation.specificBaudRateAdjustment;
   }

   /**
    * Returns the forthcoming data transmission protocol of the specific mode.
    * <p>
    * The return value is taken from <code>TA2</code>; it is <code>null</code>
    * if <code>TA2</code> is not present.
    *
    * @return	{@link ISO7816Protocol}
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public ISO7816Protocol getSpecificModeProtocol()
   {
      ensureInterpretation();

      return interpretation.specificProtocol;
   }

   /**
    * Returns the waiting time integer (<code>WI</code> in <code>TC2</code>).
    *
    * @return	1..255; the default, if not present, is <i>10</i>.
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public int getWaitingTime()
   {
      ensureInterpretation();

      return interpretation.waitingTime;
   }

   /**
    * Returns the maximum size in bytes of the Information Field of the card
    * (<code>IFSC</code> in <code>TA3</code>).
    *
    * @return	1..254; the default, if not present, is <i>32</i>.
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public int getInformationFieldSize()
   {
      ensureInterpretation();

      return interpretation.informationFieldSizeCard;
   }

   /**
    * Returns the Character Waiting Integer (<code>CWI</code>) for <i>T=1</i>
    * protocol (<code>TB3</code>).
    *
    * @return	0..15; the default, if not present, is <i>13</i>.
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public int getCharacterWaitingInteger()
   {
      ensureInterpretation();

      return interpretation.characterWaitingInteger;
   }

   /**
    * Returns the Block Waiting Integer (<code>BWI</code>) for <i>T=1</i>
    * protocol (<code>TB3</code>).
    *
    * @return	0..9; the default, if not present, is <i>4</i>.
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public int getBlockWaitingInteger()
   {
      ensureInterpretation();

      return interpretation.blockWaitingInteger;
   }

   /**
    * Returns the type of error detection code for <i>T=1</i> protocol
    * (<code>TC3</code>).
    *
    * @return	{@link ErrorDetectionCode}; the default, if not present,
    *   is {@link ErrorDetectionCode#LRC}
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public ErrorDetectionCode getErrorDetectionCode()
   {
      ensureInterpretation();

      return interpretation.errorDetectionCode;
   }

   /**
    * Returns <code>true</code> if global qualifier T=15
    * is present in the ATR.
    *
    * @return	boolean
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816&nbsp;3 interpretation (i.e. is corrupted)
    */
   public boolean hasT15GlobalQualifier()
   {
      ensureInterpretation();

      return interpretation.T15parsed;
   }

   /**
    * Returns the clock stop indicator
    * (<code>X</code> indicator in <code>TAi</code> for <i>T=15</i> protocol).
    *
    * @return	{@link ClockStopIndicator}
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public ClockStopIndicator getClockStopIndicator()
   {
      ensureInterpretation();

      // Without a T=15 TAi this stays NOT_SUPPORTED.
      return interpretation.clockStopIndicator;
   }

   /**
    * Returns the class indicator (<code>Y</code> in <code>TAi</code>
    * for <i>T=15</i> protocol).
    *
    * @return	{@link ClassIndicator}
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public ClassIndicator getClassIndicator()
   {
      ensureInterpretation();

      // Without a T=15 TAi this stays A_ONLY.
      return interpretation.classIndicator;
   }

   /**
    * Returns the SPU usage (use of contact <code>C6</code>,
    * <code>TBi</code> for <i>T=15</i> protocol).
    *
    * @return	Set of {@link SPUusage}; empty if not present.
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public Set<SPUusage> getSPUusage()
   {
      ensureInterpretation();

      // The set is empty when no T=15 TBi is present.
      return interpretation.spuUsage;
   }

   /**
    * Returns the historical bytes according to ISO/IEC 7816-4.
    *
    * @return	{@link HistoricalBytes}, or <code>null</code> if not present
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816 interpretation (i.e. is corrupted)
    */
   public HistoricalBytes getHistoricalBytes()
   {
      ensureInterpretation();

      // This is null when the low nibble of T0 is 0.
      return interpretation.historicalBytes;
   }

   /**
    * Returns the active transmission protocol after ATR (PTS not attempted).
    * <p>
    * If the {@link #getOperationMode()} returns {@link OperationMode#SPECIFIC}
    * then the return value is {@link #getSpecificModeProtocol()},
    * otherwise the return value is {@link #getFirstOfferedProtocol()}.
    *
    * @return	{@link ISO7816Protocol}
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816&nbsp;3 interpretation (i.e. is corrupted)
    */
   public ISO7816Protocol getProtocolAfterATR()
   {
      ensureInterpretation();

      // In negotiable mode this is the first TD offer, which is T=0 when TD1 is absent.
      return interpretation.operationMode == OperationMode.SPECIFIC
            ?
            interpretation.specificProtocol
            :
            interpretation.firstOfferedProtocol;
   }

   /**
    * Returns the combination [<code>Fn</code>,<code>Dn</code>] of fastest
    * clock rate conversion factor and adjustment factor to be used by the card.
    *
    * @return	array [<code>Fn</code>,<code>Dn</code>]
    *
    * @throws	IllegalArgumentException  if the ATR or a part of it
    *   does not form a valid ISO7816&nbsp;3 interpretation (i.e. is corrupted)
    */
   public int[] getFastestCRCF()
   {
      ensureInterpretation();

      // The pair is computed on first use and cached in the interpretation.
      interpretation.calculateFastestCRCF();

      // A copy is returned so callers cannot change the cached pair.
      return Arrays.copyOf(interpretation.fastestFD,
            interpretation.fastestFD.length);
   }


   @Override
   public byte[] toByteArray()
   {
      // A copy is returned so the bytes the interpretation was built from stay unchanged.
      return Arrays.copyOf(atr, atr.length);
   }

   @Override
   public int getLength()
   {
      return atr.length;
   }


   /**
    * Checks whether this response is a valid ISO7816&nbsp;3 response.
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    */
   @Override
   public ATR checkOK()
   {
      try
      {
         // When assertions are enabled, a parse failure becomes an AssertionError carrying the
         // parser's message.
         ensureInterpretation();
      }
      catch (RuntimeException rx)
      {
         assert false : "invalid ATR: " + rx.getMessage();
      }

      return this;
   }

   /**
    * Checks whether this response exactly matches that of the specified ATR.
    *
    * @param 	atr  expected response bytes
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    */
   @Override
   public ATR checkExact(final ATR atr)
   {
      // This compares raw bytes only; the other ATR's interpretation is not consulted.
      return checkExact(atr.atr);
   }

   /**
    * Checks whether the actual convention applied according
    * to the initial character <code>TS</code> equals a specific value.
    *
    * @param 	convention  expected convention
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getConvention()
    */
   public ATR checkConvention(final Convention convention)
   {
      checkOK();

      Convention atrconv = (atr[0] == 0x3B) ? Convention.DIRECT : Convention.INVERSE;

      assert atrconv == convention:
             "actual convention (" + atrconv + ")" +
             " differs from expected convention (" + convention + ')';

      return this;
   }

   /**
    * Checks whether the actual Clock Rate Conversion factor (<code>Fi</code>
    * integer in <code>TA&thinsp;1</code>) of the card is any of the expected
    * factors.
    *
    * @param 	fi  expected clock rate conversion factor(s)
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getClockRateConversion()
    */
   public ATR checkClockRateConversion(final int... fi)
   {
      checkOK();

      // checkOK above has set interpretation, so the check methods read its fields directly rather
      // than going through the getters.
      int crc = interpretation.clockRateConversion;

      assert fi != null  &&  fi.length > 0:
             "missing expected Fi";

      // A single expected value gives a direct message; with several, a match with any one passes.
      if (fi.length == 1)
      {
         assert fi[0] == crc:
                "actual Fi (" + crc + ")" +
                " differs from expected Fi (" + fi[0] + ')';
      }
      else
      {
         boolean found = false;
         for (int f : fi)
            found |= (f == crc);

         assert found:
                "actual Fi (" + crc + ")" +
                " differs from all expected Fis (" + LogUtil.toString(fi) + ')';
      }

      return this;
   }

   /**
    * Checks whether the actual Baud Rate Adjustment factor (<code>Di</code>
    * integer in <code>TA&thinsp;1</code>) of the card is any of the expected
    * factors.
    *
    * @param 	di  expected baud rate adjustment factor(s)
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getBaudRateAdjustment()
    */
   public ATR checkBaudRateAdjustment(final int... di)
   {
      checkOK();

      int bra = interpretation.baudRateAdjustment;

      assert di != null  &&  di.length > 0:
             "missing expected Di";

      if (di.length == 1)
      {
         assert di[0] == bra:
                "actual Di (" + bra + ")" +
                " differs from expected Di (" + di[0] + ')';
      }
      else
      {
         boolean found = false;
         for (int d : di)
            found |= (d == bra);

         assert found:
                "actual Di (" + bra + ")" +
                " differs from all expected Dis (" + LogUtil.toString(di) + ')';
      }

      return this;
   }

   /**
    * Checks whether the actual maximum frequency (<code>f(max)</code> in kHz,
    * according to the clock rate conversion factor in <code>TA&thinsp;1</code>)
    * of the card is at least the specified value (greater or equal).
    *
    * @param 	f  expected maximum frequency in kHz (<code>f(min)</code> is 1000&nbsp;kHz)
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getMaxFrequency()
    */
   public ATR checkMaxFrequency(final int f)
   {
      checkOK();

      // The expected value is a lower bound: it must be at least 1000 kHz and must not exceed the
      // card's f(max).
      assert f >= ATR.Interpretation.MIN_FREQUENCY:
             "expected f(max) (" + f + " kHz)" +
             " is less than f(min) (" + ATR.Interpretation.MIN_FREQUENCY + " kHz)";

      assert f <= interpretation.maxFrequency:
             "actual f(max) (" + interpretation.maxFrequency + " kHz)" +
             " is less than expected f(max) (" + f + " kHz)";

      return this;
   }

   /**
    * Checks whether the actual maximum frequency (<code>f(max)</code> in kHz,
    * according to the clock rate conversion factor in <code>TA&thinsp;1</code>)
    * of the card exactly equals the specified value.
    *
    * @param 	f  expected maximum frequency in kHz (<code>f(min)</code> is 1000&nbsp;kHz)
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getMaxFrequency()
    */
   public ATR checkMaxFrequencyExact(final int f)
   {
      checkOK();

      assert f == interpretation.maxFrequency:
             "actual f(max) (" + interpretation.maxFrequency + " kHz)" +
             " differs from expected f(max) (" + f + " kHz)";

      return this;
   }

   /**
    * Checks whether the actual extra guard time (<code>N</code> in etu,
    * <code>TC&thinsp;1</code>) of the card is equal to the expected.
    *
    * @param 	n  expected extra guard time
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getExtraGuardTime()
    */
   public ATR checkExtraGuardTime(int n)
   {
      checkOK();

      // Masking lets a value passed as a signed byte match: (byte)0xFF, i.e. -1, compares as 255.
      // Values above 255 wrap, so 256 becomes 0.
      n &= 0xFF;  // avoid signed byte

      assert n == interpretation.extraGuardTime:
             "actual N (" + interpretation.extraGuardTime + ")" +
             " differs from expected N (" + n + ')';

      return this;
   }

   /**
    * Checks whether the actual first offered protocol (<code>TDi</code>)
    * of the card is equal to the specified value.
    *
    * @param 	p  expected protocol
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    */
   public ATR checkFirstOfferedProtocol(final ISO7816Protocol p)
   {
      checkOK();

      assert interpretation.firstOfferedProtocol == p:
             "actual first offered protocol (" + interpretation.firstOfferedProtocol + ")" +
             " differs from expected first offered protocol (" + p + ')';

      return this;
   }

   /**
    * Checks whether the actual protocol offers (<code>TDi</code>)
    * of the card match the specified values.
    *
    * @param 	p  expected protocol(s)
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getProtocols()
    */
   public ATR checkProtocols(final ISO7816Protocol... p)
   {
      checkOK();

      assert p != null  &&  p.length > 0:
             "missing expected protocol(s)";

      // Only containment is checked, so the card may offer additional protocols.
      for (ISO7816Protocol proto : p)
         assert interpretation.protocols.contains(proto):
                "expected protocol (" + proto + ")" +
                " is not among supported protocols " + LogUtil.toString(interpretation.protocols);

      return this;
   }

   /**
    * Checks whether the actual protocol offers (<code>TDi</code>)
    * of the card exactly match the specified values.
    *
    * @param 	p  expected protocol(s)
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getProtocols()
    */
   public ATR checkProtocolsExact(final ISO7816Protocol... p)
   {
      checkOK();

      assert p != null  &&  p.length > 0:
             "missing expected protocol(s)";

      ISO7816Protocol[]
       expected = Arrays.copyOf(p, p.length),
       supported = interpretation.protocols.toArray(
               new ISO7816Protocol[interpretation.protocols.size()]);

      // protocols iterates in enum declaration order and Arrays.sort on enums uses the same order,
      // so only the expected copy needs sorting. A duplicate in the expected list makes the
      // lengths differ and fails.
      Arrays.sort(expected);
      assert Arrays.equals(supported, expected):
             "expected protocols " + LogUtil.toString(expected) +
             " differ from supported protocols " + LogUtil.toString(supported);

      return this;
   }

   /**
    * Checks whether the actual operation mode of the card
    * equals the specified value.
    *
    * @param 	mode  expected operation mode
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getOperationMode()
    */
   public ATR checkOperationMode(final OperationMode mode)
   {
      checkOK();

      assert interpretation.operationMode == mode:
             "actual operation mode (" + interpretation.operationMode + ")" +
             " differs from expected operation mode (" + mode + ')';

      return this;
   }

   /**
    * Checks whether the actual "Operation Mode Changeableness" status
    * of the card equals the specified state.
    *
    * @param 	changeable  the expected state
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #isOperationModeChangeable()
    */
   public ATR checkOperationModeChangeable(final boolean changeable)
   {
      // The TA2 fields mean something only in specific mode, so the check requires that mode
      // first.
      checkOperationMode(OperationMode.SPECIFIC);

      assert interpretation.operationModeChangeable == changeable:
             "actual specific mode changeability (" + interpretation.operationModeChangeable + ")" +
             " differs from expected specific mode changeability (" + changeable + ')';

      return this;
   }

   /**
    * Checks whether the actual Clock Rate Conversion
    * factor of the specific mode (<code>Fs</code>)
    * of the card is any of the expected factors.
    *
    * @param 	fs  expected clock rate conversion factor(s)
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getSpecificModeClockRateConversion()
    */
   public ATR checkSpecificModeClockRateConversion(final int... fs)
   {
      // The check requires specific mode; otherwise Fs would just be the unused default.
      checkOperationMode(OperationMode.SPECIFIC);

      int scrc = interpretation.specificClockRateConversion;

      assert fs != null  &&  fs.length > 0:
             "missing expected Fs";

      if (fs.length == 1)
      {
         assert fs[0] == scrc:
                "actual Fs (" + scrc + ")" +
                " differs from expected Fs (" + fs[0] + ')';
      }
      else
      {
         boolean found = false;
         for (int f : fs)
            found |= (f == scrc);

         assert found:
                "actual Fs (" + scrc + ")" +
                " differs from all expected Fss (" + LogUtil.toString(fs) + ')';
      }

      return this;
   }

   /**
    * Checks whether the actual Baud Rate Adjustment
    * factor of the specific mode (<code>Ds</code>)
    * of the card is any of the expected factors.
    *
    * @param 	ds  expected baud rate adjustment factor(s)
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getSpecificModeBaudRateAdjustment()
    */
   public ATR checkSpecificModeBaudRateAdjustment(final int... ds)
   {
      checkOperationMode(OperationMode.SPECIFIC);

      int sbra = interpretation.specificBaudRateAdjustment;

      assert ds != null  &&  ds.length > 0:
             "missing expected Ds";

      if (ds.length == 1)
      {
         assert ds[0] == sbra:
                "actual Ds (" + sbra + ")" +
                " differs from expected Ds (" + ds[0] + ')';
      }
      else
      {
         boolean found = false;
         for (int d : ds)
            found |= (d == sbra);

         assert found:
                "actual Ds (" + sbra + ")" +
                " differs from all expected Dss (" + LogUtil.toString(ds) + ')';
      }

      return this;
   }

   /**
    * Checks whether the actual forthcoming data transmission
    * protocol of the specific mode of the card equals
    * the specified value.
    *
    * @param 	p  expected protocol
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getSpecificModeProtocol()
    */
   public ATR checkSpecificModeProtocol(final ISO7816Protocol p)
   {
      checkOperationMode(OperationMode.SPECIFIC);

      assert interpretation.specificProtocol == p:
             "actual specific mode protocol (" + interpretation.specificProtocol + ")" +
             " differs from expected specific mode protocol (" + p + ')';

      return this;
   }

   /**
    * Checks whether the actual waiting time integer (<code>WI</code>
    * in <code>TC&thinsp;2</code>) of the card is equal to the expected.
    *
    * @param 	wi  expected waiting time integer
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getWaitingTime()
    */
   public ATR checkWaitingTime(int wi)
   {
      // WI applies only to T=0, so T=0 must be among the offers.
      checkProtocols(ISO7816Protocol.T0);

      wi &= 0xFF;  // avoid signed byte

      assert wi == interpretation.waitingTime:
             "actual WI (" + interpretation.waitingTime + ")" +
             " differs from expected WI (" + wi + ')';

      return this;
   }

   /**
    * Checks whether the actual maximum size (<code>IFSC</code>
    * in <code>TA&thinsp;3</code>) of the Information Field of the card
    * is equal to the expected.
    *
    * @param 	ifsc  expected size in bytes
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getInformationFieldSize()
    */
   public ATR checkInformationFieldSize(int ifsc)
   {
      // IFSC is a T=1 parameter, so T=1 must be among the offers.
      checkProtocols(ISO7816Protocol.T1);

      ifsc &= 0xFF;  // avoid signed byte

      assert ifsc == interpretation.informationFieldSizeCard:
             "actual IFSC (" + interpretation.informationFieldSizeCard + ")" +
             " differs from expected IFSC (" + ifsc + ')';

      return this;
   }

   /**
    * Checks whether the actual Character Waiting Integer (<code>CWI</code>
    * in <code>TB&thinsp;3</code>) of the card for <i>T=1</i>
    * protocol is equal to the expected.
    *
    * @param 	cwi  expected CWI
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getCharacterWaitingInteger()
    */
   public ATR checkCharacterWaitingInteger(int cwi)
   {
      checkProtocols(ISO7816Protocol.T1);

      assert cwi == interpretation.characterWaitingInteger:
             "actual CWI (" + interpretation.characterWaitingInteger + ")" +
             " differs from expected CWI (" + cwi + ')';

      return this;
   }

   /**
    * Checks whether the actual Block Waiting Integer (<code>BWI</code>
    * in <code>TB&thinsp;3</code>) of the card for <i>T=1</i>
    * protocol is equal to the expected.
    *
    * @param 	bwi  expected BWI
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getBlockWaitingInteger()
    */
   public ATR checkBlockWaitingInteger(int bwi)
   {
      checkProtocols(ISO7816Protocol.T1);

      assert bwi == interpretation.blockWaitingInteger:
             "actual BWI (" + interpretation.blockWaitingInteger + ")" +
             " differs from expected BWI (" + bwi + ')';

      return this;
   }

   /**
    * Checks whether the actual error detection code of the card
    * for <i>T=1</i> protocol is equal to the expected:
    * LRC or CRC (<code>TC&thinsp;3</code>).
    *
    * @param 	edc  expected error detection code
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getErrorDetectionCode()
    */
   public ATR checkErrorDetectionCode(final ErrorDetectionCode edc)
   {
      checkProtocols(ISO7816Protocol.T1);

      assert interpretation.errorDetectionCode == edc:
             "actual error detection code (" + interpretation.errorDetectionCode + ")" +
             " differs from expected error detection code (" + edc + ')';

      return this;
   }

   /**
    * Checks whether global qualifier T=15 is among the actual set of
    * data transmission protocol offers for the card.
    *
    * @param 	present  expected presence of T=15 in the ATR
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #hasT15GlobalQualifier()
    */
   public ATR checkT15GlobalQualifier(final boolean present)
   {
      checkOK();

      assert interpretation.T15parsed == present:
             "global qualifier T=15 is " + (interpretation.T15parsed ? "present" : "absent") +
             " but expected it to be " + (present ? "present" : "absent");

      return this;
   }

   /**
    * Checks whether the actual clock stop indicator of the card
    * equals the specified value (<code>X</code> in <code>TAi</code>
    * for T=15 protocol).
    *
    * @param 	clockStop  expected clock stop indicator
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getClockStopIndicator()
    */
   public ATR checkClockStopIndicator(final ClockStopIndicator clockStop)
   {
      checkOK();

      assert interpretation.clockStopIndicator == clockStop:
             "actual clock stop indicator (" + interpretation.clockStopIndicator + ")" +
             " differs from expected clock stop indicator (" + clockStop + ')';

      return this;
   }

   /**
    * Checks whether the actual class indicator applied by the
    * card equals the specified value (<code>Y</code> in <code>TAi</code>
    * for T=15 protocol).
    *
    * @param 	indicator  expected class indicator
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getClassIndicator()
    */
   public ATR checkClassIndicator(final ClassIndicator indicator)
   {
      checkOK();

      assert interpretation.classIndicator == indicator:
             "actual class indicator (" + interpretation.classIndicator + ")" +
             " differs from expected class indicator (" + indicator + ')';

      return this;
   }

   /**
    * Checks whether the actual SPU usage of the card contains
    * the specified values.
    *
    * @param 	usage  expected SPU usage(s)
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getSPUusage()
    */
   public ATR checkSPUusage(final SPUusage... usage)
   {
      checkOK();

      assert usage != null  &&  usage.length > 0:
             "missing expected SPU usage(s)";

      for (SPUusage u : usage)
         assert interpretation.spuUsage.contains(u):
                "expected SPU usage (" + u + ")" +
                " is not among listed SPU usage " + LogUtil.toString(interpretation.spuUsage);

      return this;
   }

   /**
    * Checks whether the actual SPU usage of the card exactly matches
    * the specified values.
    *
    * @param 	usage  expected SPU usage(s)
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getSPUusage()
    */
   public ATR checkSPUusageExact(final SPUusage... usage)
   {
      checkOK();

      assert usage != null  &&  usage.length > 0:
             "missing expected SPU usage(s)";

      SPUusage[]
       expected = Arrays.copyOf(usage, usage.length),
       supported = interpretation.spuUsage.toArray(
               new SPUusage[interpretation.spuUsage.size()]);

      // The SPU set is an EnumSet view, so the same ordering rule as for protocols applies;
      // duplicates in the expected list fail.
      Arrays.sort(expected);
      assert Arrays.equals(supported, expected):
             "expected SPU usage " + LogUtil.toString(expected) +
             " differs from listed SPU usage " + LogUtil.toString(supported);

      return this;
   }

   /**
    * Checks whether the actual historical bytes of the card equal the specified bytes.
    *
    * @param 	histBytes  expected historical bytes
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getHistoricalBytes()
    */
   public ATR checkHistoricalBytes(final byte[] histBytes)
   {
      checkOK();

      // Both absent passes; exactly one absent fails.
      if (interpretation.historicalBytes != null  &&  histBytes != null)
         assert Arrays.equals(interpretation.historicalBytes.toByteArray(), histBytes):
                "actual historical bytes (" + StringUtil.toHexString(interpretation.historicalBytes.toByteArray(), 2) + ")" +
                " differs from expected historical bytes (" + StringUtil.toHexString(histBytes, 2) + ')';

      else if (interpretation.historicalBytes != null)
         assert false:
                "actual historical bytes (" + StringUtil.toHexString(interpretation.historicalBytes.toByteArray(), 2) + ")" +
                " differ from expected not-present historical bytes";

      else if (histBytes != null)
         assert false:
                "expected historical bytes (" + StringUtil.toHexString(histBytes, 2) + ")" +
                " differ from not-present historical bytes";

      return this;
   }

   /**
    * Checks whether the actual historical bytes of the card
    * equal the specified bytes.
    *
    * @param 	histBytes  sequence of expected historical bytes
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getHistoricalBytes()
    * @see #checkHistoricalBytes(byte[])
    */
   public ATR checkHistoricalBytes(final ByteSequence histBytes)
   {
      return checkHistoricalBytes(histBytes.toByteArray());
   }

   /**
    * Checks whether the actual historical bytes of the card
    * equal the expected value.
    *
    * @param 	histBytes  historical bytes (binary data represented as a hex string)
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getHistoricalBytes()
    * @see #checkHistoricalBytes(byte[])
    */
   public ATR checkHistoricalBytes(final String histBytes)
   {
      return checkHistoricalBytes(StringUtil.parseByteArray(histBytes));
   }

   /**
    * Checks whether the active transmission protocol after power up of the card
    * equals the specified protocol (PTS not attempted).
    *
    * @param 	p  expected protocol
    *
    * @return	this
    *
    * @throws	AssertionError  if the response is not as expected
    *
    * @see #getProtocolAfterATR()
    */
   public ATR checkProtocolAfterATR(final ISO7816Protocol p)
   {
      checkOK();

      // checkOK has already parsed, so this reuses the cached interpretation.
      ISO7816Protocol active = getProtocolAfterATR();

      assert active == p:
             "actual protocol after ATR (" + active + ")" +
             " differs from expected protocol after ATR (" + p + ')';

      return this;
   }


   @Override
   public ATR clone()
   {
      return this;
   }


   @Override
   public String toLogString()
   {
      String result;

      try
      {
         // A malformed ATR is logged through the plain toString rather than throwing out of
         // logging.
         ensureInterpretation();
         result = interpretation.toString();
      }
      catch (RuntimeException rx)
      {
         result = toString();
      }

      return result;
   }


   /**
    * A failed parse leaves interpretation null, so every later accessor parses again and throws
    * the same IllegalArgumentException.
    */
   private void ensureInterpretation()
   {
      if (interpretation == null)
      {
         interpretation = new ATR.Interpretation(atr);
      }
   }


   // Look-up tables and constants  ----------------------------------------------------------------------------------

   /**
    * Look-up tables indexed by the nibbles of <code>TA1</code> and <code>TB1</code>;
    * -1 marks RFU values.
    */
   static final int[]
    CLOCK_RATE_CONVERSION =
    {
       372, 372, 558, 744, 1116, 1488, 1860, -1, -1, 512, 768, 1024, 1536, 2048, -1, -1
    },
    CLOCK_RATE_CONVERSION_SORTED = createSorted(CLOCK_RATE_CONVERSION),
    MAX_FREQUENCY =
    {
       4000,  5000,  6000,  8000,  12000, 16000, 20000, -1, -1, 5000, 7500, 10000, 15000, 20000, -1, -1
    },
    BAUD_RATE_ADJUSTMENT =
    {
       -1, 1, 2, 4, 8, 16, 32, 64, 12, 20, -1, -1, -1, -1, -1, -1
    },
    BAUD_RATE_ADJUSTMENT_SORTED = createSorted(BAUD_RATE_ADJUSTMENT),
    PROGRAMMING_CURRENT =
    {
       25, 50, -1, -1
    };

   /**
    * values() returns a new array on each call, so these arrays are cached and a nibble can index
    * a constant directly.
    */
   final static Protocol[]
    PROTOCOL         = Protocol.values();

   final static ClockStopIndicator[]
    CLOCK_STOP_INDICATOR = ClockStopIndicator.values();

   final static _ClassIndicator[]
    CLASS_INDICATOR  = _ClassIndicator.values();


   /**
    * The ordinal equals the T value from a TDi or TA2 low nibble, so the 16 constants must keep
    * this order. Only T=0, T=1 and T=14 carry an ISO7816Protocol; null marks values that parsing
    * rejects.
    */
   static enum Protocol
   {
      _T0(ISO7816Protocol.T0),
      _T1(ISO7816Protocol.T1),
      _T2(null),
      _T3(null),
      _T4(null),
      _T5(null),
      _T6(null),
      _T7(null),
      _T8(null),
      _T9(null),
      _T10(null),
      _T11(null),
      _T12(null),
      _T13(null),
      _T14(ISO7816Protocol.T14),
      _T15(null);

      ISO7816Protocol protocol;


      Protocol(ISO7816Protocol protocol)
      {
         this.protocol = protocol;
      }


      @Override
      public String toString()
      {
         // toString uses the ordinal, so the constant names never appear in messages.
         return "T=" + ordinal();
      }


      ISO7816Protocol protocol()
      {
         return protocol;
      }

   }  // Protocol


   /**
    * We need enum values representing binary masks only.
    */
   static enum _ClassIndicator
   {
      /**
       * The ordinal equals the six-bit class mask of TAi for T=15, and the letters in each name
       * mark its set bits, with A as 0x01, B as 0x02 and C as 0x04. The 64 constants must stay in
       * this order.
       */
      ______(null),
      _____A(ClassIndicator.A_ONLY),
      ____B_(ClassIndicator.B_ONLY),
      ____BA(ClassIndicator.A_AND_B),
      ___C__(ClassIndicator.C_ONLY),
      ___C_A(null),
      ___CB_(ClassIndicator.B_AND_C),
      ___CBA(ClassIndicator.A_B_AND_C),
      __D___(null),
      __D__A(null),
      __D_B_(null),
      __D_BA(null),
      __DC__(null),
      __DC_A(null),
      __DCB_(null),
      __DCBA(null),
      _E____(null),
      _E___A(null),
      _E__B_(null),
      _E__BA(null),
      _E_C__(null),
      _E_C_A(null),
      _E_CB_(null),
      _E_CBA(null),
      _ED___(null),
      _ED__A(null),
      _ED_B_(null),
      _ED_BA(null),
      _EDC__(null),
      _EDC_A(null),
      _EDCB_(null),
      _EDCBA(null),
      F_____(null),
      F____A(null),
      F___B_(null),
      F___BA(null),
      F__C__(null),
      F__C_A(null),
      F__CB_(null),
      F__CBA(null),
      F_D___(null),
      F_D__A(null),
      F_D_B_(null),
      F_D_BA(null),
      F_DC__(null),
      F_DC_A(null),
      F_DCB_(null),
      F_DCBA(null),
      FE____(null),
      FE___A(null),
      FE__B_(null),
      FE__BA(null),
      FE_C__(null),
      FE_C_A(null),
      FE_CB_(null),
      FE_CBA(null),
      FED___(null),
      FED__A(null),
      FED_B_(null),
      FED_BA(null),
      FEDC__(null),
      FEDC_A(null),
      FEDCB_(null),
      FEDCBA(null);

      ClassIndicator classIndicator;


      _ClassIndicator(ClassIndicator classIndicator)
      {
         this.classIndicator = classIndicator;
      }


      @Override
      public String toString()
      {
         // This prints the mask in hex, for example 06 for ___CB_.
         return StringUtil.toHexString(ordinal(), 2);
      }


      ClassIndicator classIndicator()
      {
         return classIndicator;
      }

   }  // _ClassIndicator


   // ----------------------------------------------------------------------------------------------------------------
   private byte[] atr;
   private Interpretation interpretation;

   /**
    * This inner class reads the outer atr, the same array its constructor receives. Fields start
    * at the defaults and are overwritten only by interface bytes that are present.
    */
   class Interpretation
   {
      private static final int
       CLOCK_RATE_CONVERSION_DEFAULT        =   372,
       MIN_FREQUENCY                        =  1000,  // in kHz
       MAX_FREQUENCY_DEFAULT                =  5000,  // in kHz
       BAUD_RATE_ADJUSTMENT_DEFAULT         =     1,
       WAITING_TIME_DEFAULT                 =    10,
       PROGRAMMING_CURRENT_DEFAULT          =    50,
       PROGRAMMING_VOLTAGE_DEFAULT          =  5000,  // 5V in mV
       INFORMATION_FIELD_SIZE_CARD_DEFAULT  =    32,
       CHARACTER_WAITING_INTEGER_DEFAULT    =    13,
       BLOCK_WAITING_INTEGER_DEFAULT        =     4;

      /**
       * Programming current and voltage start at -1, so the end of parsing can tell whether a
       * valid voltage was decoded.
       */
      int clockRateConversion,
          maxFrequency,
          baudRateAdjustment,
          programmingCurrent = -1,
          programmingVoltage = -1,
          extraGuardTime;

      ISO7816Protocol firstOfferedProtocol;
      Set<ISO7816Protocol> protocols = EnumSet.noneOf(ISO7816Protocol.class);

      OperationMode operationMode = OperationMode.NEGOTIABLE;
      boolean operationModeChangeable;
      /**
       * Fs and Ds stay at 372 and 1 when TA2 is absent.
       */
      int specificClockRateConversion = CLOCK_RATE_CONVERSION_DEFAULT,
          specificBaudRateAdjustment  = BAUD_RATE_ADJUSTMENT_DEFAULT;
      ISO7816Protocol specificProtocol;

      int waitingTime = WAITING_TIME_DEFAULT,
          informationFieldSizeCard = INFORMATION_FIELD_SIZE_CARD_DEFAULT,
          characterWaitingInteger = CHARACTER_WAITING_INTEGER_DEFAULT,
          blockWaitingInteger = BLOCK_WAITING_INTEGER_DEFAULT;
      ErrorDetectionCode errorDetectionCode = ErrorDetectionCode.LRC;

      boolean T15parsed = false;
      ClockStopIndicator clockStopIndicator = ClockStopIndicator.NOT_SUPPORTED;
      ClassIndicator classIndicator = ClassIndicator.A_ONLY;
      Set<SPUusage> spuUsage = EnumSet.noneOf(SPUusage.class);

      HistoricalBytes historicalBytes;

      /**
       * fastestFD stays null until calculateFastestCRCF runs.
       */
      int[] fastestFD;  // [Fn,Dn]


      /**
       * This parses and validates the whole ATR in one pass, and any rule violation throws
       * IllegalArgumentException. A byte missing anywhere, including in an empty or one-byte
       * array, raises ArrayIndexOutOfBoundsException, which is rethrown as "ATR is incomplete".
       */
      Interpretation(final byte[] atrBytes)
      {
         try
         {
            if (atrBytes[0] != 0x3B  &&  atrBytes[0] != 0x3F)
            {
               throw new IllegalArgumentException(
                       "cannot interpret " + StringUtil.toHexString(atrBytes, 2) +
                       " as ATR" +
                       ", initial character TS must be '3b' or '3f'");
            }

            // T0 sits at index 1, so a one-byte ATR fails here and is reported as incomplete.
            byte t0 = atrBytes[1];
            // The low nibble of T0 is the number of historical bytes, 0..15. Its high nibble says
            // which of TA1, TB1, TC1 and TD1 follow (0x10, 0x20, 0x40, 0x80).
            int numHistoricalBytes = t0 & 0x0F;

            // TA1, TB1, TC1 and TD1 must be read in this order, because each decoder advances
            // offset only when its byte is present.
            int offset = 2;  // starting from TA1

            // TA1
            offset = decodeTA1(t0, offset);

            // TB1
            offset = decodeTB1(t0, offset);

            // TC1
            offset = decodeTC1(t0, offset);

            // TDi (i>1)
            int td = (t0 & 0x80) != 0 ? atrBytes[offset++] & 0xFF : -1;

            // protocol keeps the value of the last TDi after the loop. Nothing but T=15 may follow
            // T=15, so it is _T15 exactly when the global qualifier was seen. It stays null when
            // there is no TD1.
            Protocol protocol = null;
            // i numbers the interface bytes that follow the current TD(i-1). td holds the unsigned
            // TD byte, and -1 ends the loop once a TD has bit 0x80 clear.
            for (int i = 2; td >= 0; i++)
            {
               // Protocol ordinals equal the T value, so the low nibble indexes PROTOCOL directly.
               protocol = PROTOCOL[td & 0x0F];

               if (protocol != Protocol._T15)
               {
                  // Only T=0, T=1 and T=14 map to an ISO7816Protocol. Any other offer except T=15
                  // is rejected.
                  if (protocol.protocol() == null)
                  {
                     throw new IllegalArgumentException(
                             "cannot interpret " + StringUtil.toHexString(atrBytes, 2) +
                             " as ATR" +
                             ", TD" + (i-1) + " specifies unknown protocol " + protocol);
                  }
                  else
                  {
                     // The offer from TD1 becomes firstOfferedProtocol; later offers leave it
                     // unchanged.
                     if (firstOfferedProtocol == null)
                        firstOfferedProtocol = protocol.protocol();

                     // protocol offers must be in ascending order, except for T=15
                     for (ISO7816Protocol p : protocols)
                     {
                        // ISO7816Protocol is an enum, since it backs an EnumSet, so compareTo
                        // follows declaration order. An offer equal to an earlier one passes; a
                        // lower one throws.
                        if (protocol.protocol().compareTo(p) < 0)
                        {
                           throw new IllegalArgumentException(
                                   "cannot interpret " + StringUtil.toHexString(atrBytes, 2) +
                                   " as ATR" +
                                   ", " + protocol + " is encoded after " + p + " (order is not ascending)");
                        }
                     }

                     // no protocol offers can follow T=15
                     if (T15parsed)
                     {
                        throw new IllegalArgumentException(
                                "cannot interpret " + StringUtil.toHexString(atrBytes, 2) +
                                " as ATR" +
                                ", " + protocol + " is encoded after qualifier " + Protocol._T15 +
                                " (order is not ascending)");
                     }
                  }
               }
               else if (i == 2)  // TD1 != T=15
               {
                  throw new IllegalArgumentException(
                          "cannot interpret " + StringUtil.toHexString(atrBytes, 2) +
                          " as ATR" +
                          ", TD1 illegaly specifies T=15");
               }


               // T=15 is recorded only through T15parsed and never appears in protocols.
               if (protocol != Protocol._T15)
                  protocols.add(protocol.protocol());  // exclude global qualifier protocol


               // The interface bytes after TD1 are global. TA2, TB2 and TC2 apply whatever
               // protocol TD1 names.
               if (i == 2)
               {
                  // TAi+1
                  offset = decodeTA2((byte)td, offset);

                  // TBi+1
                  offset = decodeTB2((byte)td, offset);

                  // TCi+1
                  offset = decodeTC2((byte)td, offset);
               }
               else  // protocol-specific interface bytes (TDi i>1)
               {
                  switch (protocol)
                  {
                     case _T1:
                        // Only the TA3, TB3 and TC3 that follow a TD2 naming T=1 carry the T=1
                        // parameters. A later T=1 TDi must announce no TA, TB or TC.
                        if (i == 3)  // TD2(T=1)
                        {
                           // TAi+1
                           offset = decodeTA3((byte)td, offset);

                           // TBi+1
                           offset = decodeTB3((byte)td, offset);

                           // TCi+1
                           offset = decodeTC3((byte)td, offset);
                        }
                        else if ((td & 0x70) != 0)
                        {
                           throw new IllegalArgumentException(
                                   "cannot interpret " + StringUtil.toHexString(atrBytes, 2) +
                                   " as ATR" +
                                   ", illegally specified " +
                                   'T' + ((td & 0x10) != 0 ? 'A' :(td & 0x20) != 0 ? 'B' : 'C') +  i +
                                   " for " + protocol);
                        }
                        break;

                     case _T15:
                        // Only the first T=15 TDi may carry TAi and TBi, and TCi is never allowed
                        // for T=15. Later T=15 TDi bytes must announce no interface bytes.
                        // T15parsed also makes decodeTBiT15 run at most once.
                        if (!T15parsed)
                        {
                           T15parsed = true;

                           // TAi
                           offset = decodeTAiT15((byte)td, offset);

                           // TBi
                           offset = decodeTBiT15((byte)td, offset);

                           // TCi
                           if ((td & 0x40) != 0)
                           {
                              throw new IllegalArgumentException(
                                      "cannot interpret " + StringUtil.toHexString(atrBytes, 2) +
                                      " as ATR" +
                                      ", illegally specified " +
                                      "TC" + i +
                                      " for " + protocol);
                           }
                        }
                        else if ((td & 0x70) != 0)
                        {
                           throw new IllegalArgumentException(
                                   "cannot interpret " + StringUtil.toHexString(atrBytes, 2) +
                                   " as ATR" +
                                   ", illegally specified " +
                                   'T' + ((td & 0x10) != 0 ? 'A' :(td & 0x20) != 0 ? 'B' : 'C') +  i +
                                   " for " + protocol);
                        }
                        break;

                     default:  // = _T0, _T14, _Tn
                        // T=0 and T=14 offers after TD1 carry no interface bytes here, so any
                        // announced TA, TB or TC is rejected.
                        if ((td & 0x70) != 0)
                        {
                           throw new IllegalArgumentException(
                                   "cannot interpret " + StringUtil.toHexString(atrBytes, 2) +
                                   " as ATR" +
                                   ", illegally specified " +
                                   'T' + ((td & 0x10) != 0 ? 'A' :(td & 0x20) != 0 ? 'B' : 'C') +  i +
                                   " for " + protocol);
                        }
                        break;
                  }  // switch
               }

               // TDi+1
               td = (td & 0x80) != 0 ? atrBytes[offset++] & 0xFF : -1;

            }  // TDi (i>1)


            // With no TD1, T=0 is implied. When TD1 exists it cannot be T=15 and unknown values
            // throw, so protocols is never empty after parsing.
            if (firstOfferedProtocol == null)
            {
               // if no TD1, assume T=0
               firstOfferedProtocol = ISO7816Protocol.T0;
               protocols.add(ISO7816Protocol.T0);
            }


            // The defaults replace both current and voltage, so a TB1 with a valid current but an
            // RFU voltage ends as 50 mA and 5000 mV. A voltage of 0 from TB1 counts as valid and
            // keeps the defaults out. This step is skipped when the last TD named T=15.
            if (protocol != Protocol._T15  &&  programmingVoltage < 0)
            {
               // if no valid programming voltage, assume I=50mA,P=5000mV
               programmingCurrent = PROGRAMMING_CURRENT_DEFAULT;
               programmingVoltage = PROGRAMMING_VOLTAGE_DEFAULT;
            }


            // historical bytes
            historicalBytes = numHistoricalBytes > 0 ?
                    new HistoricalBytes(atrBytes, offset, numHistoricalBytes) :
                    null;

            // interpreting the historical bytes may fail:
            // add more details and throw it further
            try
            {
               if (historicalBytes != null)
                  historicalBytes.ensureInterpretation();  // may throw IllegalArgumentException
            }
            catch (RuntimeException rx)
            {
               throw new IllegalArgumentException(
                       "cannot interpret " + StringUtil.toHexString(atrBytes, 2) +
                       " as ATR" +
                       ", ATR has invalid historical bytes: " + rx.getMessage(),
                       rx);
            }

            // Historical bytes sit between the interface bytes and TCK, so offset must step over
            // them before TCK is read.
            offset += numHistoricalBytes;


            // TCK
            offset = decodeTCK(protocol == Protocol._T15, offset);

            // Trailing bytes are rejected. This also catches a TCK sent when decodeTCK does not
            // expect one.
            if (offset != atrBytes.length)
            {
               throw new IllegalArgumentException(
                       "cannot interpret " + StringUtil.toHexString(atrBytes, 2) +
                       " as ATR" +
                       ", ATR has more bytes than expected: " +
                       StringUtil.toHexString(Arrays.copyOfRange(atrBytes, offset, atrBytes.length), 2));
            }

            // protocols is wrapped only after parsing succeeded, because protocols.add is used
            // above. getProtocols hands out this view in enum declaration order.
            protocols = Collections.unmodifiableSet(protocols);
         }
         catch (ArrayIndexOutOfBoundsException aioobx)
         {
            throw new IllegalArgumentException(
                    "cannot interpret " + StringUtil.toHexString(atrBytes, 2) +
                    " as ATR" +
                    ", ATR is incomplete",
                    aioobx);
         }

      }  // Interpretation()


      /**
       * In TA1 the high nibble FI indexes the F and f(max) tables and the low nibble DI indexes
       * the D table. TA1 = 0x96 gives F = 512, f(max) = 5000 kHz and D = 32. FI 0 and 1 both give
       * F = 372, but f(max) 4000 and 5000 kHz.
       */
      private int decodeTA1(byte t0, int offset)
      {
         if ((t0 & 0x10) != 0)
         {
            // Masking to 0..255 keeps ta1 >> 4 within 0..15, the size of the tables.
            int ta1 = atr[offset++] & 0xFF;

            clockRateConversion = CLOCK_RATE_CONVERSION[ta1 >> 4];
            maxFrequency = MAX_FREQUENCY[ta1 >> 4];
            baudRateAdjustment = BAUD_RATE_ADJUSTMENT[ta1 & 0x0F];

            if (clockRateConversion < 0  ||  maxFrequency < 0)
            {
               throw new IllegalArgumentException(
                       "cannot interpret " + StringUtil.toHexString(atr, 2) +
                       " as ATR" +
                       ", the clock rate conversion value " +
                       StringUtil.toHexString(ta1 >> 4, 1) + " in TA1 is RFU (reserved for future use)");
            }

            if (baudRateAdjustment < 0)
            {
               throw new IllegalArgumentException(
                       "cannot interpret " + StringUtil.toHexString(atr, 2) +
                       " as ATR" +
                       ", the baud rate adjustment value " +
                       StringUtil.toHexString(ta1 & 0x0F, 1) + " in TA1 is RFU (reserved for future use)");
            }
         }
         else
         {
            clockRateConversion = CLOCK_RATE_CONVERSION_DEFAULT;
            maxFrequency = MAX_FREQUENCY_DEFAULT;
            baudRateAdjustment = BAUD_RATE_ADJUSTMENT_DEFAULT;
         }

         return offset;
      }  // decodeTA1()

      /**
       * In TB1, bits 0x60 index PROGRAMMING_CURRENT: 0 is 25 mA, 1 is 50 mA, and 2 and 3 are RFU
       * (-1). The low five bits give whole volts and are accepted only as 0 or 5..25. TB1 = 0x25
       * yields 50 mA and 5000 mV.
       */
      private int decodeTB1(byte t0, int offset)
      {
         if ((t0 & 0x20) != 0)
         {
            int tb1 = atr[offset++] & 0xFF;
            programmingCurrent = PROGRAMMING_CURRENT[(tb1 & 0x60) >> 5];
            tb1 &= 0x1F;
            programmingVoltage = tb1 == 0 || (tb1 >= 5 && tb1 <= 25) ? tb1 * 1000 : -1;
         }

         return offset;
      }

      /**
       * When TC1 is absent, N is 0.
       */
      private int decodeTC1(byte t0, int offset)
      {
         if ((t0 & 0x40) != 0)
         {
            int tc1 = atr[offset++] & 0xFF;
            extraGuardTime = tc1;
         }
         else
         {
            extraGuardTime = 0;
         }

         return offset;
      }

      /**
       * TA2's presence switches to specific mode. TA1 must already be decoded, because with bit
       * 0x10 clear Fi and Di are copied into Fs and Ds; with the bit set, 372 and 1 are used
       * instead. The low nibble names the protocol, which must be T=0, T=1 or T=14.
       */
      private int decodeTA2(byte td1, int offset)
      {
         if ((td1 & 0x10) != 0)
         {
            int ta2 = atr[offset++] & 0xFF;

            operationMode = OperationMode.SPECIFIC;
            operationModeChangeable = (ta2 & 0x80) == 0;  // changeable if bit7=0

            if ((ta2 & 0x60) != 0)
            {
               throw new IllegalArgumentException(
                       "cannot interpret " + StringUtil.toHexString(atr, 2) +
                       " as ATR" +
                       ", bits 7,6 of TA2 (" + StringUtil.toHexString(ta2, 2) +
                       ") are RFU (reserved for future use) and must be set to 0");
            }

            if ((ta2 & 0x10) == 0)  // use TA1 for specific
            {
               specificClockRateConversion = clockRateConversion;
               specificBaudRateAdjustment = baudRateAdjustment;
            }
            else  // use default FiDi for specific
            {
               specificClockRateConversion = CLOCK_RATE_CONVERSION_DEFAULT;
               specificBaudRateAdjustment = BAUD_RATE_ADJUSTMENT_DEFAULT;
            }

            final Protocol protocol = PROTOCOL[ta2 & 0x0F];
            if ((specificProtocol = protocol.protocol()) == null)
            {
               throw new IllegalArgumentException(
                       "cannot interpret " + StringUtil.toHexString(atr, 2) +
                       " as ATR" +
                       ", TA2 specifies unknown protocol " + protocol);
            }
         }

         return offset;
      }  // decodeTA2()

      /**
       * TB2 counts in 100 mV steps and is accepted in 50..250, that is 5000..25000 mV. TB2 is read
       * after TB1, so it overrides TB1's voltage, with -1 when out of range. The current from TB1
       * is kept. TB2 = 0x32 gives 5000 mV.
       */
      private int decodeTB2(byte td1, int offset)
      {
         if ((td1 & 0x20) != 0)
         {
            int tb2 = atr[offset++] & 0xFF;
            programmingVoltage = tb2 >= 50 && tb2 <= 250 ? tb2 * 100 : -1;
         }

         return offset;
      }

      private int decodeTC2(byte td1, int offset)
      {
         if ((td1 & 0x40) != 0)
         {
            int tc2 = atr[offset++] & 0xFF;

            // A WI of 0 is rejected, leaving 1..255. When TC2 is absent, WI stays 10.
            if (tc2 == 0)
            {
               throw new IllegalArgumentException(
                       "cannot interpret " + StringUtil.toHexString(atr, 2) +
                       " as ATR" +
                       ", the waiting time integer " +
                       StringUtil.toHexString(tc2, 2) + " in TC2 is RFU (reserved for future use)");
            }

            waitingTime = tc2;
         }

         return offset;
      }

      private int decodeTA3(byte td2, int offset)
      {
         if ((td2 & 0x10) != 0)
         {
            int ta3 = atr[offset++] & 0xFF;

            // IFSC values 0x00 and 0xFF are rejected, leaving 1..254.
            if (ta3 == 0x00  ||  ta3 == 0xFF)
            {
               throw new IllegalArgumentException(
                       "cannot interpret " + StringUtil.toHexString(atr, 2) +
                       " as ATR" +
                       ", maximum information field size card (IFSC) " +
                       StringUtil.toHexString(ta3, 2) + " in TA3 for T=1 is RFU (reserved for future use)");
            }

            informationFieldSizeCard = ta3;
         }

         return offset;
      }

      private int decodeTB3(byte td2, int offset)
      {
         if ((td2 & 0x20) != 0)
         {
            // TB3 = 0x45 gives BWI 4 and CWI 5. A high nibble above 9 throws, while any CWI 0..15
            // is accepted.
            int tb3 = atr[offset++] & 0xFF;

            characterWaitingInteger = tb3 & 0x0F;
            blockWaitingInteger = tb3 >> 4;

            if (blockWaitingInteger > 9)
            {
               throw new IllegalArgumentException(
                       "cannot interpret " + StringUtil.toHexString(atr, 2) +
                       " as ATR" +
                       ", the block waiting integer (BWI) " +
                       StringUtil.toHexString(blockWaitingInteger, 1) +
                       " for T=1 in TB3 is RFU (reserved for future use)");
            }
         }

         return offset;
      }

      private int decodeTC3(byte td2, int offset)
      {
         if ((td2 & 0x40) != 0)
         {
            int tc3 = atr[offset++] & 0xFF;

            // Only bit 0x01 may be set: 0 selects LRC and 1 selects CRC.
            if ((tc3 & 0xFE) != 0)
            {
               throw new IllegalArgumentException(
                       "cannot interpret " + StringUtil.toHexString(atr, 2) +
                       " as ATR" +
                       ", bits 2..8 of TC3 (" + StringUtil.toHexString(tc3, 2) +
                       ") are RFU (reserved for future use) and must be set to 0");
            }

            errorDetectionCode = (tc3 & 0x01) == 0 ? ErrorDetectionCode.LRC : ErrorDetectionCode.CRC;
         }

         return offset;
      }

      /**
       * The two top bits index ClockStopIndicator by declaration order: 0 not supported, 1 L, 2 H,
       * 3 no preference. The low six bits index _ClassIndicator, whose ordinal is the class
       * bitmask. TAi = 0x43 gives state L and classes A and B.
       */
      private int decodeTAiT15(byte tdim1, int offset)
      {
         if ((tdim1 & 0x10) != 0)
         {
            int tai = atr[offset++] & 0xFF;

            clockStopIndicator = CLOCK_STOP_INDICATOR[tai >> 6];

            _ClassIndicator ci = CLASS_INDICATOR[tai & 0x3F];
            // Only masks 1, 2, 3, 4, 6 and 7 map to a ClassIndicator. 0, A with C but without B,
            // and any mask with higher bits set all throw.
            if ((classIndicator = ci.classIndicator()) == null)
            {
               throw new IllegalArgumentException(
                       "cannot interpret " + StringUtil.toHexString(atr, 2) +
                       " as ATR" +
                       ", class indicator " +
                       StringUtil.toHexString(tai & 0x3F, 2) + " in TAi for T=15 is RFU (reserved for future use)");
            }
         }

         return offset;
      }

      /**
       * With bit 0x80 clear the value is standard: 0x00 means SPU not used and any other value is
       * an unrecognised standard code. With the bit set, each proprietary flag is tested
       * separately and several can apply at once, which is why the result is a set.
       */
      private int decodeTBiT15(byte tdim1, int offset)
      {
         if ((tdim1 & 0x20) != 0)  // SPU usage
         {
            int tbi = atr[offset++] & 0xFF;

            if ((tbi & 0x80) == 0)
            {
               spuUsage.add(tbi == 0x00 ? SPUusage.SPU_NOT_USED : SPUusage.SPU_STANDARD_UNKNOWN);
            }
            else
            {
               if ((tbi & 0x10) == 0x10)
                  spuUsage.add(SPUusage.LOW_IMPEDANCE_AVAILABLE);

               if ((tbi & 0x40) == 0x40)
                  spuUsage.add(SPUusage.INTER_CHIP_USB_SUPPORTED);

               if ((tbi & 0x20) == 0x20)
                  spuUsage.add(SPUusage.UICC_CLF_SUPPORTED);

               if ((tbi & 0x08) == 0x08)
                  spuUsage.add(SPUusage.SECURE_CHANNEL_SUPPORTED);

               // This needs both 0x08 and 0x04, so it always comes with SECURE_CHANNEL_SUPPORTED;
               // TBi = 0x8C yields both. TBi = 0x80 or 0x84 yields an empty set.
               if ((tbi & 0x0C) == 0x0C)
                  spuUsage.add(SPUusage.SECURED_APDU_REQUIRED);

               if ((tbi & 0x03) != 0)
                  spuUsage.add(SPUusage.SPU_PROPRIETARY_UNKNOWN);
            }
         }

         // The wrap must come after the adds, because the view rejects further additions.
         spuUsage = Collections.unmodifiableSet(spuUsage);

         return offset;
      }

      /**
       * TCK is expected only if T=15 is present, more than one protocol is offered, or the first
       * offer is not T=0. An ATR that offers T=0 alone has no TCK.
       */
      private int decodeTCK(boolean gotT15, int offset)
      {
         if (gotT15  ||  protocols.size() > 1  ||  firstOfferedProtocol != ISO7816Protocol.T0)
         {
            byte tck = atr[offset++];

            byte sum = 0;
            // After the increment, offset points past TCK, so this XORs T0 (index 1) through the
            // byte just before TCK and leaves TS out. Put another way, the XOR of T0 through TCK
            // must be 0.
            for (int i = offset - 2; i > 0; i--)
               sum ^= atr[i];

            if (sum != tck)
            {
               throw new IllegalArgumentException(
                       "cannot interpret " + StringUtil.toHexString(atr, 2) +
                       " as ATR" +
                       ", actual check byte TCK (" + StringUtil.toHexString(tck, 2) +
                       ") differs from expected TCK (" + StringUtil.toHexString(sum, 2) + ')');
            }
         }

         return offset;
      }


      /**
       * This finds the pair [Fn, Dn] with Fn <= Fi and Dn <= Di whose integer ratio Fn/Dn is
       * smallest, and caches it in fastestFD; later calls do nothing. With Fi=512 and Di=8 the
       * candidates include 512/8=64, 372/4=93 and 512/4=128, while 372/8 is skipped as
       * non-integer, so the result is [512, 8]. With Fi=512 and Di=12, 512/12 is skipped and
       * 372/12=31 wins, giving [372, 12].
       */
      void calculateFastestCRCF()
      {
         if (fastestFD == null)
         {
            // try all supported Fn <= Fi and Dn <= Di and keep the smallest Fn/Dn

            int fastest = Integer.MAX_VALUE;  // Fn/Dn
            // The loop always reaches 372 and 1 at index 0 and 372 % 1 is 0, so this start value
            // is always overwritten.
            fastestFD = new int[]{ 372, 1 };  // initial

            // clockRateConversion always comes from the table or the default, so the search finds
            // it. Walking f and d down from the found indices visits every smaller factor. 372
            // occurs twice in the sorted table, and landing on either copy gives the same result.
            int f = Arrays.binarySearch(CLOCK_RATE_CONVERSION_SORTED, clockRateConversion);
            while (f >= 0)
            {
               int d = Arrays.binarySearch(BAUD_RATE_ADJUSTMENT_SORTED, baudRateAdjustment);
               while (d >= 0)
               {
                  if (CLOCK_RATE_CONVERSION_SORTED[f] % BAUD_RATE_ADJUSTMENT_SORTED[d] == 0)  // skip non-integer Fn/Dn
                  {
                     int tmp = CLOCK_RATE_CONVERSION_SORTED[f]/BAUD_RATE_ADJUSTMENT_SORTED[d];
                     // On equal ratios '<=' keeps the pair examined later. Because both indices
                     // only decrease, that is the pair with the smaller F and D.
                     if (tmp <= fastest)
                     {
                        fastestFD[0] = CLOCK_RATE_CONVERSION_SORTED[f];
                        fastestFD[1] = BAUD_RATE_ADJUSTMENT_SORTED[d];

                        fastest = tmp;
                     }
                  }
                  d--;
               }
               f--;
            }
         }
      }


      public String toString()
      {
         boolean t0available = protocols.contains(ISO7816Protocol.T0),
                 t1available = protocols.contains(ISO7816Protocol.T1);

         StringBuilder
          allProtocols  = new StringBuilder(32),
          mode          = new StringBuilder(64),
          t0specific    = new StringBuilder(64),
          t1specific    = new StringBuilder(128),
          spuUsages     = new StringBuilder(64),
          pps           = new StringBuilder(128),
          histBytes     = new StringBuilder(256);

         for (ISO7816Protocol prot : protocols)
         {
            allProtocols.append(allProtocols.length() > 0 ? ", " : "").append(prot);
         }

         mode.append(operationMode);
         if (operationMode == OperationMode.SPECIFIC)
         {
            mode.append(' ').append(specificProtocol)
                .append(" with Fs=").append(specificClockRateConversion)
                .append(" and Ds=").append(specificBaudRateAdjustment)
                .append(" (")
                .append(operationModeChangeable ? "" : "not ")
                .append("changeable)");
         }

         if (t0available)
         {
            t0specific
             .append("  T=0 waiting time integer (WI):        ").append(waitingTime).append('\n');
         }

         if (t1available)
         {
            t1specific
             .append("  T=1 information field size (IFSC):    ").append(informationFieldSizeCard).append('\n')
             .append("  T=1 character waiting integer (CWI):  ").append(characterWaitingInteger).append('\n')
             .append("  T=1 block waiting integer (BWI):      ").append(blockWaitingInteger).append('\n')
             .append("  T=1 error detection code:             ").append(errorDetectionCode).append('\n');
         }

         for (SPUusage usage : spuUsage)
         {
            spuUsages.append(spuUsages.length() > 0 ? ", " : "").append(usage);
         }
         if (spuUsages.length() == 0)
            spuUsages.append("n/a");

         // In specific mode only the Fs/Ds ratio is shown. With neither T=0 nor T=1 offered, the
         // current Fi/Di ratio is shown. Otherwise the fastest reachable pair from
         // calculateFastestCRCF is shown.
         if (operationMode == OperationMode.SPECIFIC)
         {
            pps.append("n/a")
               .append(", CRCFs=").append(specificClockRateConversion/specificBaudRateAdjustment);
         }
         else if (!t0available && !t1available)
         {
            pps.append("n/a")
               .append(", F=").append(clockRateConversion)
               .append(", D=").append(baudRateAdjustment)
               .append(", CRCF=").append(clockRateConversion/baudRateAdjustment);
         }
         else  // card may perform PTS procedure before the first command
         {
            calculateFastestCRCF();
            if (t0available && t1available)
               pps.append(ISO7816Protocol.T0).append(", ").append(ISO7816Protocol.T1);
            else
               pps.append(t0available ? ISO7816Protocol.T0 : ISO7816Protocol.T1);
            pps.append(", up to Fn=").append(fastestFD[0])
               .append(", Dn=").append(fastestFD[1])
               .append(", CRCFn=").append(fastestFD[0]/fastestFD[1])
               .append(" (fastest)");
         }

         histBytes.append("  historical bytes:                     ");
         if (historicalBytes == null)
         {
            histBytes.append("n/a");
         }
         else
         {
            byte[] hb = historicalBytes.toByteArray();
            // This removes hb.length + 3 characters of the 40-character label padding and adds the
            // same number back: the opening quote, the bytes, the closing quote and a space. The
            // hex dump therefore starts in the same column as the other values. At most 15
            // historical bytes remove 18 characters, which stays within the label.
            histBytes.delete(histBytes.length() - hb.length - 3, histBytes.length()).append('"');
            for (byte b : hb)
            {
               // Masking to the unsigned value turns bytes 0x80..0xFF into chars 128..255 rather
               // than negative values; non-printable chars show as '.'.
               char c = (char)(b & 0x00FF);
               histBytes.append(StringUtil.isAsciiPrintable(c) ? c : '.');
            }
            histBytes.append("\" ");
            histBytes.append(StringUtil.toHexString(hb, 2));

            histBytes.append('\n');
            histBytes.append(historicalBytes.toLogString());
         }

         // The class names are expanded in the order A, B, C. The inserted "mA" text contains an
         // A, so replacing A after B or C would expand those insertions again.
         return new StringBuilder(1024)
          .append(ATR.this.toString())
          .append(" (").append(ATR.this.getLength()).append(" bytes)\n")
          .append("  convention:                           ").append(atr[0] == 0x3B ? Convention.DIRECT : Convention.INVERSE)   .append('\n')
          .append("  clock rate conversion integer (Fi):   ").append(clockRateConversion)                                        .append('\n')
          .append("  baud rate adjustment integer (Di):    ").append(baudRateAdjustment)                                         .append('\n')
          .append("  clock rate conversion factor (Fi/Di): ").append(clockRateConversion/baudRateAdjustment)                     .append('\n')
          .append("  minimum/maximum frequency (CLK):      ").append(MIN_FREQUENCY).append(" kHz - ").append(maxFrequency).append(" kHz\n")
          .append("  programming voltage (P):              ").append(programmingVoltage >= 0 ? programmingVoltage+" mV" : "n/a").append('\n')
          .append("  maximum programming current (I):      ").append(programmingCurrent >= 0 ? programmingCurrent+" mA" : "n/a").append('\n')
          .append("  extra guard time (N):                 ").append(extraGuardTime).append('\n')
          .append("  all supported transmission protocols: ").append(allProtocols).append('\n')
          .append("  first offered transmission protocol:  ").append(firstOfferedProtocol).append('\n')
          .append("  operation mode:                       ").append(mode).append('\n')
          .append(t0specific).append(t1specific)
          .append("  global qualifier T=15:                ").append(T15parsed ? "present" : "absent").append('\n')
          .append("  clock stop indicator (X):             ").append(clockStopIndicator).append('\n')
          .append("  class indicator (Y):                  ").append(classIndicator.toString()
                                          .replace("A", "A (5V|60mA)").replace("B", "B (3V|50mA)").replace("C", "C (1.8V|30mA)")).append('\n')
          .append("  SPU (C6) contact usage:               ").append(spuUsages).append('\n')
          .append("  active transm. protocol after ATR:    ").append(operationMode == OperationMode.SPECIFIC ? specificProtocol : firstOfferedProtocol).append('\n')
          .append("  PPS support:                          ").append(pps).append('\n')
          .append(histBytes)
          .toString();
      }
   }


   // ----------------------------------------------------------------------------------------------------------------

   private static int[] createSorted(int[] source)
   {
      // The table is copied before sorting so the original tables, which are indexed by nibble,
      // keep their order.
      int[] tmp = Arrays.copyOf(source, source.length);
      Arrays.sort(tmp);
      // This drops the -1 markers. 0 never occurs in the tables, so binarySearch returns
      // -(insertion point)-1, and (r+1)*-1 turns that back into the index of the first positive
      // entry. In CLOCK_RATE_CONVERSION the four -1s sort first, r is -5, and the result starts at
      // 372. In BAUD_RATE_ADJUSTMENT seven -1s give r = -8 and a result of 1, 2, 4, 8, 12, 16, 20,
      // 32, 64. If a table ever held 0, the search would hit it, the start index would be negative
      // and copyOfRange would throw.
      int result[] = Arrays.copyOfRange(tmp, (Arrays.binarySearch(tmp, 0)+1)*-1, tmp.length);
      return result;
   }

}  // class ATR
