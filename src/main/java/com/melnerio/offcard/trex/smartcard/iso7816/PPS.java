package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The <code>PPS</code> instances represent the "<i>Protocol and Parameters Selection</i>" requests
 * (reader/off card) or responses (smart card/ICC) as specified in ISO/IEC 7816-3.
 * <p>
 * This class is comprised of three major parts: the constructors to create
 * an instance, the parser which is invoked during construction to retrieve
 * the settings specified in the PPS (e.g. divider), and the "checkers".
 * </p><p>
 * The PPS does not include an explicit divider, but the <i>clock rate conversion</i> integer <i>F</i>
 * and the <i>baud rate adjustment</i> integer <i>D</i>, from which the divider can be calculated
 * as <b><i>F&divide;D</i></b>. The <i>F</i> and <i>D</i> values must be kept as separate integers,
 * as the same divider may result from different combinations of <i>F</i> and <i>D</i>.
 * </p><p>
 * A special situation arises when this object represents an invalid PPS. As in this case details
 * such as the protocol, the divider and the SPU usage value cannot be correctly parsed,
 * the getters and setters will throw an {@link IllegalStateException}. Only the {@link PPS#toByteArray()},
 * {@link PPS#toString()} functions and the {@link PPS#checkLength(int)},
 * {@link PPS#checkMinLength(int)} and {@link PPS#checkMaxLength(int)} checker functions are saved from this,
 * working on the actual PPS bytes.
 * </p>
 */
public class PPS extends Response<PPS, Timing> {

  private static final Timing TIMING;

  /**Maps from a divider (<i>F/D</i>) to the candidate PPS1 byte values yielding this divider,
   * ordered by ascending maximum frequency (and by ascending byte value for equal frequencies).
   */
  private static final Map<Integer,byte[]> DIVIDER2PPS1;

  static { //initialize static fields DIVIDER2PPS1 and TIMING
    //shared default timing, started and stopped immediately:
    TIMING = new Timing();
    // The shared default timing is started and stopped once, so every PPS built without its own
    // Timing gets the same finished, zero-length timing.
    TIMING.start();
    TIMING.stop();

    //pre-fill the mapping of the corresponding divider (see above) to binary PPS1 values:
    final Map<Integer,Bytes> raw = new HashMap<Integer,Bytes>();
    //for each combination of F values (clock rate conversion) and D values (baud rate adjustment):
    for (int i=0; i<ATR.CLOCK_RATE_CONVERSION.length; i++) {
      final int fi;
      // F entries that are not positive are skipped, so they never get a PPS1 candidate.
      if ((fi=ATR.CLOCK_RATE_CONVERSION[i])>0) {
        for (int j=0; j<ATR.BAUD_RATE_ADJUSTMENT.length; j++) {
          final int dj;
          //if Dj is a valid value and divides Fi without remainder:
          if ((dj=ATR.BAUD_RATE_ADJUSTMENT[j])>0 && fi%dj==0) {
            final int div; //get the divider Fd as <i>F/D</i>:
            Bytes pps1;
            // Several (F,D) pairs can give the same divider, so each key gathers a list of PPS1
            // bytes. For example, i=9 and j=4 append byte 0x94.
            if ((pps1=raw.get(div=fi/dj))==null)
              raw.put(div, pps1=new Bytes());
            //append the PPS1 byte (MSNibble=fi, LSNibble=dj):
            pps1.append(new byte[]{(byte)((i<<4)|j)});
          }
        }
      }
    }

    //now order the PPS1 value lists, by comparing the corresponding values from ATR.MAX_FREQUENCY:
    final TreeSet<Byte> sorter = new TreeSet<Byte>(new Comparator<Byte>(){
      public int compare(Byte b1, Byte b2) {
        //note that both parameters are 8-bit values, so careful if they are negative (unsigned conversion):
        final int v1=b1.byteValue()&0xFF;
        final int v2=b2.byteValue()&0xFF;
        //determine the corresponding max frequencies:
        final int f1=ATR.MAX_FREQUENCY[v1>>4], f2=ATR.MAX_FREQUENCY[v2>>4];
        //order by ascending frequency; for equal frequencies, the smaller byte value comes first:
        return f1==f2 ? (v1<v2?-1:1) : (f1<f2?-1:1);
      }
    });

    final Map<Integer,byte[]> sorted = new HashMap<Integer,byte[]>();
    for (Map.Entry<Integer,Bytes> entry : raw.entrySet()) {
      final Bytes pps1;
      // A single-candidate list is already ordered and is copied unchanged.
      if ((pps1=entry.getValue()).getLength()>1) {
        int i = 0; //copy the unordered PPS1 bytes to the sorted tree:
        sorter.clear();
        for (byte b : pps1.toByteArray())
          sorter.add(Byte.valueOf(b));

        //put the now ordered entries back into the original buffer:
        for (Byte b : sorter)
          pps1.set(i++, b.byteValue());
      }
      sorted.put(entry.getKey(), pps1.toByteArray());
    }
    // Read-only, so the candidate arrays it maps to are shared by all instances.
    DIVIDER2PPS1=Collections.unmodifiableMap(sorted);
  }

  //Public constructors:
  public PPS(byte[] pps) {this(TIMING, pps);}

  //parses the given PPS bytes; an invalid PPS is kept as raw bytes (see invalidPPS)
  public PPS(Timing timing, byte[] pps) {
    super(timing);
    // A valid PPS needs at least PPSS, PPS0 and PCK, and PPSS must be 0xFF.
    boolean valid = pps.length>2 && pps[0]==(byte)0xFF;
    byte pps0 = 0;   //default values (also to avoid compiler warnings...):
    int offset = 2;  //index of the first byte following PPSS and PPS0
    ISO7816Protocol prot = null;
    int f=-1, d=-1;
    Set<ATR.SPUusage> spu = EnumSet.noneOf(ATR.SPUusage.class);
    int spuUnknown = -1;
    int pps3 = -1;

    if (valid) {                      //PPS[0]:
      pps0=pps[1];
      prot=ATR.PROTOCOL[pps0&0x0F].protocol();
      // A PPS0 with bit 0x80 set is a negative byte and is rejected. The low nibble selects the
      // protocol.
      valid = pps0>=0 && prot!=null;  //invalid (negative) PPS0 byte or unknown PPS0 protocol type
    }

    // Bits 0x10, 0x20 and 0x40 of PPS0 flag the presence of PPS1, PPS2 and PPS3, in that order.
    if (valid && (pps0&0x10)!=0) {    //PPS[1]:
      final int pps1 = pps[offset++]&0xFF;
      f = ATR.CLOCK_RATE_CONVERSION[pps1>>4];
      d = ATR.BAUD_RATE_ADJUSTMENT[pps1&0x0F];
      // At least the PCK must still follow, so a PPS that stops after PPS1 is invalid.
      valid = pps.length>offset && f>0 && d>0; //more bytes must follow, and valid integers
    }

    if (valid && (pps0&0x20)!=0) {    //PPS[2]:
      final int pps2 = pps[offset++]&0xFF;
      spuUnknown=pps2;
      // With bit 0x80 clear, only 0x00 maps to SPU_NOT_USED. Any other value leaves spuUnknown
      // non-zero, so the raw byte is kept.
      if ((pps2&0x80)==0) {
        if (pps2==0)
          spu.add(ATR.SPUusage.SPU_NOT_USED);
      } else {
        spuUnknown&=~0x80;
        if ((pps2&0x10)==0x10) {
          spu.add(ATR.SPUusage.LOW_IMPEDANCE_AVAILABLE);
          spuUnknown&=~0x10;
        }
        if ((pps2&0x40)==0x40) {
          spu.add(ATR.SPUusage.INTER_CHIP_USB_SUPPORTED);
          spuUnknown&=~0x40;
        }
        if ((pps2&0x20)==0x20) {
          spu.add(ATR.SPUusage.UICC_CLF_SUPPORTED);
          spuUnknown&=~0x20;
        }
        if ((pps2& 0x8)==0x8) {
          spu.add(ATR.SPUusage.SECURE_CHANNEL_SUPPORTED);
          spuUnknown&=~0x8;
        }
        // SECURED_APDU_REQUIRED needs both bits 0x8 and 0x4. A byte such as 0x88 maps only to
        // SECURE_CHANNEL_SUPPORTED.
        if ((pps2&0xC)==0xC) {
          spu.add(ATR.SPUusage.SECURED_APDU_REQUIRED);
          spuUnknown&=~0xC;
        }
      }
      //keep the raw PPS2 byte if it contains bits not mapped to a known SPU usage:
      spuUnknown=spuUnknown!=0 ? pps2 : -1;
      // Every known bit cleared gives -1. For example, 0x90 clears to 0 and yields
      // {LOW_IMPEDANCE_AVAILABLE}. At least the PCK must still follow.
      valid = pps.length>offset;
    }
    spu = Collections.unmodifiableSet(spu);

    if (valid && (pps0&0x40)!=0) {
      pps3 = pps[offset++]&0xFF;
      valid = pps.length>offset;
    }

    // The checksum runs from PPSS through PCK inclusive. For example, FF 10 95 7A gives
    // FF^10^95^7A = 00.
    if (valid) {                      //PCK byte (always the last byte of the PPS):
      byte xor=0;  //the XOR over all bytes including the PCK must be zero
      final int k = offset++;
      for (int i=0; i<=k; i++)
        xor^=pps[i];
      //valid if and only if the checksum matches and if there are no more PPS bytes
      valid=pps.length==offset && xor==0;
    }

    if (valid) {  //PPS is validated
      this.protocol=prot;
      this.clockRateConversion=f;
      this.baudRateAdjustment=d;
      this.spuUsage=spu;
      this.spuUsageUnknown=spuUnknown;
      this.reserved=pps3;
      this.invalidPPS=null;
    } else {
      this.protocol=null;
      this.clockRateConversion=-1;
      this.baudRateAdjustment=-1;
      this.spuUsage=null;
      this.spuUsageUnknown=-1;
      this.reserved=-1;
      // The copy keeps later changes to the caller's array out of this instance. Every getter and
      // setter then throws IllegalStateException.
      this.invalidPPS=Arrays.copyOf(pps, pps.length);
    }
  }

  public PPS(ByteSequence pps) {this(TIMING, pps.toByteArray());}
  public PPS(Timing timing, ByteSequence pps) {this(timing, pps.toByteArray());}
  public PPS(String pps) {this(TIMING, StringUtil.parseByteArray(pps));}
  public PPS(Timing timing, String pps) {this(timing, StringUtil.parseByteArray(pps));}


  /**
   * F and D of -1 mean that no PPS1 byte is sent.
   */
  public PPS(ISO7816Protocol protocol) {this(protocol,-1,-1,(ATR.SPUusage[])null);}
  public PPS(ISO7816Protocol protocol, int clockRateConversion, int baudRateAdjustment) {this(protocol,clockRateConversion,baudRateAdjustment,(ATR.SPUusage[])null);}
  public PPS(ISO7816Protocol protocol, ATR.SPUusage... spuUsage) {this(protocol,-1,-1,spuUsage);}
  public PPS(ISO7816Protocol protocol, int clockRateConversion, int baudRateAdjustment, ATR.SPUusage... spuUsage) {
    // spuUsageUnknown and reserved must be -1 before the setters run, so toByteArray emits neither
    // a raw PPS2 nor a PPS3.
    super(TIMING);
    spuUsageUnknown = -1;
    reserved = -1;
    invalidPPS = null;

    setProtocol(protocol);
    setDivider(clockRateConversion, baudRateAdjustment);
    setSPUusage(spuUsage);
  }

  /**
   * A divider of -1 means no PPS1. Otherwise the divider must be a key of DIVIDER2PPS1, or
   * IllegalArgumentException is thrown.
   */
  public PPS(ISO7816Protocol protocol, int divider) {this(protocol, divider, null, (ATR.SPUusage[])null);}
  public PPS(ISO7816Protocol protocol, int divider, ATR.SPUusage... spuUsage) {this(protocol, divider, null, spuUsage);}
  public PPS(ISO7816Protocol protocol, int divider, ATR atr) {this(protocol, divider, atr, (ATR.SPUusage[])null);}
  public PPS(ISO7816Protocol protocol, int divider, ATR atr, ATR.SPUusage... spuUsage) {
    super(TIMING);
    spuUsageUnknown = -1;
    reserved = -1;
    invalidPPS = null;

    setProtocol(protocol);
    setDivider(divider, atr);
    setSPUusage(spuUsage);
  }


  //fields and getters/setters:
  private ISO7816Protocol protocol;

  public ISO7816Protocol getProtocol() {
    if (invalidPPS!=null)
      throw new IllegalStateException();

    return protocol;
  }

  /**
   * Sets the intended protocol.
   * @param protocol the protocol
   */
  public PPS setProtocol(ISO7816Protocol protocol) {
    if (invalidPPS!=null)
      throw new IllegalStateException();

    // This throws NullPointerException for a null protocol before the field is changed.
    protocol.getClass(); //inline null check
    this.protocol=protocol;
    return this;
  }


  //note: need to keep track of the F and D values separately; otherwise a PPS with e.g.
  //F,D=372,2 could not be distinguished from a PPS with F,D=744,4
  private int clockRateConversion; // -> initialize either to -1, or to a valid value from CLOCK_RATE_CONVERSION_SORTED

  public int getDivider() {
    if (invalidPPS!=null)
      throw new IllegalStateException();

    // Returns -1 when no PPS1 is set. Otherwise F is a multiple of D, so the division is exact.
    return clockRateConversion>0 ? clockRateConversion/baudRateAdjustment : -1;
  }

  /**
   * Sets the divider to the given value.
   * @param divider a supported divider (F/D) of a candidate PPS1 byte value, or <code>-1</code>
   * @see ATR#getMaxFrequency()
   * @see #getDivider()
   */
  public PPS setDivider(int divider) {return setDivider(divider, null);}

  public int getClockRateConversion() {
    if (invalidPPS!=null)
      throw new IllegalStateException();

    return clockRateConversion;
  }

  public int getBaudRateAdjustment() {
    if (invalidPPS!=null)
      throw new IllegalStateException();

    return baudRateAdjustment;
  }


  private int baudRateAdjustment;  // -> initialize either to -1, or to a valid value from BAUD_RATE_ADJUSTMENT_SORTED

  /**
   * Sets the clock rate conversion integer (F) and the baud rate adjustment integer (D)
   * which yield the divider.
   * @see ATR#getMaxFrequency()
   * @see #getDivider()
   */
  public PPS setDivider(int clockRateConversion, int baudRateAdjustment) {
    if (invalidPPS!=null)
      throw new IllegalStateException();

    // Only both values negative clears PPS1. A single negative value fails the lookup below.
    if (clockRateConversion<0 && baudRateAdjustment<0) {
      this.baudRateAdjustment=this.clockRateConversion=-1;
    } else if (Arrays.binarySearch(ATR.CLOCK_RATE_CONVERSION_SORTED, clockRateConversion)<0) {
      throw new IllegalArgumentException("invalid clock rate conversion integer (F): "+clockRateConversion);
    } else if (Arrays.binarySearch(ATR.BAUD_RATE_ADJUSTMENT_SORTED, baudRateAdjustment)<0) {
      throw new IllegalArgumentException("invalid baud rate adjustment integer (D): "+baudRateAdjustment);
    } else if (clockRateConversion%baudRateAdjustment!=0) {
      throw new IllegalArgumentException("invalid divider (F/D): "+clockRateConversion+'/'+baudRateAdjustment+" (="+String.format("%1$1.3f",clockRateConversion/(double)baudRateAdjustment)+')');
    } else {
      this.clockRateConversion=clockRateConversion;
      this.baudRateAdjustment=baudRateAdjustment;
    }

    return this;
  }

  public PPS setDivider(int divider, ATR atr) {
    if (invalidPPS!=null)
      throw new IllegalStateException();

    if (divider>=0) {
      //get the array of possible PPS1 values for this divider (ordered by ascending maximum frequency):
      final byte[] pps1 = DIVIDER2PPS1.get(divider);
      int idx = 0;
      if (pps1==null)
        throw new IllegalArgumentException("invalid divider (F/D): "+divider);

      // Without an ATR, or with only one candidate, index 0 is used, which is the candidate with
      // the lowest maximum frequency.
      if (pps1.length>1 && atr!=null) {
        //iterate over the candidate PPS1 values until the max frequency of PPS1[i] exceeds
        //the max frequency of the ATR, giving the index idx of the last fitting PPS1 value:
        for (int fmax=atr.getMaxFrequency(), i=0; i<pps1.length && ATR.MAX_FREQUENCY[(pps1[i]&0xFF)>>4]<=fmax; idx=i++);
      }

      final int fd = pps1[idx]&0xFF;
      clockRateConversion=ATR.CLOCK_RATE_CONVERSION[fd>>4];
      baudRateAdjustment=ATR.BAUD_RATE_ADJUSTMENT[fd&0x0F];
    } else {
      this.baudRateAdjustment=this.clockRateConversion=-1;
    }

    return this;
  }


  //the setter enforces that either only standard values (see SPUusage.isStandard())
  //or only proprietary values are used
  private Set<ATR.SPUusage> spuUsage;

  /**
   * Returns the set of SPU usages.
   */
  public Set<ATR.SPUusage> getSPUusage() {
    if (invalidPPS!=null)
      throw new IllegalStateException();

    return spuUsage;
  }

  /**
   * Sets the SPU usage according to the list of supported values.
   * These must either be only standard values as
   * listed by {@link ATR.SPUusage#isStandard()}, or only
   * proprietary values with
   * {@link ATR.SPUusage#isStandard()}==<code>false</code>.
   * @param spuUsage a list of supported SPU usages
   * @throws IllegalArgumentException if the specified SPU usage(s)
   * is/are either not representable by a byte value
   * (see {@link ATR.SPUusage#toBitMask()}), or if the list
   * includes a mixture of standard and proprietary values
   */
  public PPS setSPUusage(ATR.SPUusage... spuUsage) {
    if (invalidPPS!=null)
      throw new IllegalStateException();

    // The first element is also in the varargs array, and the EnumSet collapses that and any other
    // duplicates. A null or empty argument yields the empty set, so no PPS2 is sent.
    final Set<ATR.SPUusage> spu = spuUsage!=null && spuUsage.length>0 ? EnumSet.of(spuUsage[0], spuUsage) : EnumSet.noneOf(ATR.SPUusage.class);
    {
      if (spuUsage!=null && spuUsage.length>0) {
        int standard=0, proprietary=0;
        //enforce that either standard or proprietary (C6) values must be used;
        //proprietary values are not allowed to be mixed with standard ones:
        for (ATR.SPUusage usage : spu) {
          // Values without their own PPS2 bit mask cannot be encoded and are rejected.
          if (usage.toBitMask()<0) //value without a specific PPS2 bit mask
            throw new IllegalArgumentException("value "+usage.name()+" does not represent a specific bit mask for the PPS2 byte");
          else if (usage.isStandard())
            standard++;
          else
            proprietary++;
        }
        if (standard>0 && proprietary>0)
          throw new IllegalArgumentException("SPU (C6) usage "+LogUtil.toString(spuUsage)+" may not contain a mixture of standard and proprietary values");
      }
    }
    this.spuUsage=Collections.unmodifiableSet(spu);
    // Dropping the raw PPS2 byte makes toByteArray rebuild PPS2 from the set.
    this.spuUsageUnknown=-1;
    return this;
  }


  //raw PPS2 byte if it contains bits not mapped to a known SPU usage, otherwise -1
  private int spuUsageUnknown;

  //PPS3 byte, or -1 if absent:
  private int reserved;

  //"!=null" <=> the parsed PPS was invalid; holds the raw PPS bytes:
  private byte[] invalidPPS;

  @Override
  public PPS checkOK() {
    // This is a Java assert, so it only fails when assertions are enabled. Every other checker
    // relies on it.
    assert invalidPPS==null : StringUtil.toHexString(invalidPPS,2)+" is not a valid PPS response";
    return this;
  }

  //check whether acknowledged protocol/divider(s)/SPU usage/PPS3 equals the proposed ones:
  public PPS checkOK(PPS request) {
    checkOK();
    assert protocol==request.protocol : "acknowledged protocol "+protocol+" differs from proposed protocol "+request.protocol;
    // Only parameters present in the response are compared. A response without PPS1 is accepted
    // whatever F and D the request proposed.
    if (clockRateConversion!=-1) {
      assert clockRateConversion==request.clockRateConversion : "acknowledged clock rate conversion integer (F) "+clockRateConversion+" differs from proposed clock rate conversion integer "+request.clockRateConversion;
      assert baudRateAdjustment==request.baudRateAdjustment : "acknowledged baud rate adjustment integer (D) "+baudRateAdjustment+" differs from proposed baud rate adjustment integer "+request.baudRateAdjustment;
    }
    if (spuUsageUnknown!=-1) {
      assert spuUsageUnknown==request.spuUsageUnknown : "acknowledged SPU usage ("+StringUtil.toHexString(spuUsageUnknown,2)+") differs from proposed SPU usage ("+StringUtil.toHexString(request.spuUsageUnknown,2)+')';
    } else if (spuUsage.size()>0) {
      assert spuUsage.equals(request.spuUsage) : "acknowledged SPU usage "+LogUtil.toString(spuUsage)+" differs from proposed SPU usage "+LogUtil.toString(request.spuUsage);
    }
    if (reserved!=-1)
      assert reserved==request.reserved : "acknowledged PPS3 ("+StringUtil.toHexString(reserved,2)+") differs from proposed PPS3 ("+StringUtil.toHexString(request.reserved,2)+')';
    return this;
  }

  public PPS checkProtocol(ISO7816Protocol... p) {
    checkOK();
    boolean found=false;
    assert p!=null && p.length>0 : "missing expected protocol(s)";
    for (ISO7816Protocol expected : p)
      found|=protocol==expected;
    assert found : "actual protocol "+protocol+" differs from expected "+(p.length==1 ? "protocol "+p[0] : "protocols "+LogUtil.toString(p));
    return this;
  }


  public PPS checkClockRateConversion(int... f) {
    checkOK();
    assert f!=null && f.length>0 : "missing expected clock rate conversion integer(s) (F)";

    if (f.length==1) {
      assert clockRateConversion==f[0] : "actual clock rate conversion integer (F) "+clockRateConversion+" differs from expected clock rate conversion integer "+f[0];
    } else {
      boolean found=false;
      for (int nextF : f)
        found|=clockRateConversion==nextF;
      assert found : "actual clock rate conversion integer (F) "+clockRateConversion+" differs from all expected clock rate conversion integers "+LogUtil.toString(f);
    }

    return this;
  }


  public PPS checkBaudRateAdjustment(int... d) {
    checkOK();
    assert d!=null && d.length>0 : "missing expected baud rate adjustment integer(s) (D)";

    if (d.length==1) {
      assert baudRateAdjustment==d[0] : "actual baud rate adjustment integer (D) "+baudRateAdjustment+" differs from expected baud rate adjustment integer "+d[0];
    } else {
      boolean found=false;
      for (int nextD : d)
        found|=baudRateAdjustment==nextD;
      assert found : "actual baud rate adjustment integer (D) "+baudRateAdjustment+" differs from all expected baud rate adjustment integers "+LogUtil.toString(d);
    }

    return this;
  }


  public PPS checkDivider(int... fd) {
    checkOK();
    final int divider = clockRateConversion>0 ? clockRateConversion/baudRateAdjustment : -1;
    assert fd!=null && fd.length>0 : "missing expected divider(s) (F/D)";

    if (fd.length==1) {
      assert divider==fd[0] : "actual divider (F/D) "+divider+" differs from expected divider "+fd[0];
    } else {
      boolean found=false;
      for (int nextFd : fd)
        found|=divider==nextFd;
      assert found : "actual divider (F/D) "+divider+" differs from all expected dividers "+LogUtil.toString(fd);
    }

    return this;
  }


  public PPS checkSPUusage(ATR.SPUusage... usage) {
    checkOK();
    assert usage!=null && usage.length>0 : "missing expected SPU usage(s)";
    for (ATR.SPUusage expected : usage)
      assert spuUsage.contains(expected) : "expected SPU usage "+expected+" is not among actual SPU usage "+LogUtil.toString(spuUsage);
    return this;
  }


  public PPS checkSPUusageExact(ATR.SPUusage... usage) {
    checkOK();
    assert usage!=null && usage.length>0 : "missing expected SPU usage(s)";

    // The copy keeps the caller's array from being reordered by the sort below.
    final ATR.SPUusage[] expected = Arrays.copyOf(usage, usage.length);
    final ATR.SPUusage[] supported = spuUsage.toArray(new ATR.SPUusage[spuUsage.size()]);
    // Enum natural order equals EnumSet iteration order, so both arrays line up. Duplicates in the
    // expected values make the comparison fail.
    Arrays.sort(expected);
    assert Arrays.equals(supported, expected) : "expected SPU usage "+LogUtil.toString(expected)+" differs from actual SPU usage "+LogUtil.toString(supported);

    //if the raw PPS2 byte was kept, make sure that it exactly
    //matches the bit masks of the SPU usage values:
    if (spuUsageUnknown!=-1) {
      byte spu=0;
      for (ATR.SPUusage use : spuUsage)
        spu|=use.toBitMask();

      assert spuUsageUnknown==spu : "expected SPU usage "+LogUtil.toString(expected)+" (="+StringUtil.toHexString(spu,2)+") differs from actual SPU usage ("+StringUtil.toHexString(spuUsageUnknown,2)+(supported.length>0?", including "+LogUtil.toString(supported):"")+')';
    }

    return this;
  }


  //length checkers, based on the actual PPS length:
  public PPS checkLength(int length) {
    // Length checks skip checkOK, so they also work on an invalid PPS.
    final int len = getLength();
    assert len==length : "actual PPS length ("+len+") differs from expected PPS length ("+length+')';
    return this;
  }

  public PPS checkMinLength(int minLength) {
    final int len = getLength();
    assert len>=minLength : "actual PPS length ("+len+") is smaller than expected PPS minimum length ("+minLength+')';
    return this;
  }

  public PPS checkMaxLength(int maxLength) {
    final int len = getLength();
    assert len<=maxLength : "actual PPS length ("+len+") is larger than expected PPS maximum length ("+maxLength+')';
    return this;
  }


  @Override
  public byte[] toByteArray() {
    final byte[] result;
    if (invalidPPS==null) {
      // pck starts at 0xFF so that the PPSS byte is part of the XOR.
      final Bytes buffer = new Bytes(new byte[]{(byte)0xFF}); //PPSS byte "PPS0 \ PPS1[ \ PPS2[ \ PPS3]] \ <PCK>"
      byte pps0=(byte)protocol.getProtocolNumber(), pck=(byte)0xFF;

      if (clockRateConversion!=-1) {
        byte pps1 = 0;
        // The first index holding the value supplies the nibble.
        for (int i=0; i<ATR.CLOCK_RATE_CONVERSION.length; i++) {
          if (clockRateConversion==ATR.CLOCK_RATE_CONVERSION[i]) {
            pps1=(byte)(i<<4);
            break;
          }
        }
        for (int i=0; i<ATR.BAUD_RATE_ADJUSTMENT.length; i++) {
          if (baudRateAdjustment==ATR.BAUD_RATE_ADJUSTMENT[i]) {
            pps1|=i;
            break;
          }
        }
        pps0|=0x10;
        buffer.append(new byte[]{pps1});
        pck^=pps1;
      }

      if (spuUsageUnknown!=-1) {
        pps0|=0x20;
        buffer.append(new byte[]{(byte)spuUsageUnknown});
        // The compound assignment narrows the int back to a byte.
        pck^=spuUsageUnknown;
      } else if (spuUsage.size()>0) {
        byte pps2 = 0;
        for (ATR.SPUusage usage : spuUsage)
          pps2|=usage.toBitMask();

        pps0|=0x20;
        buffer.append(new byte[]{pps2});
        pck^=pps2;
      }

      if (reserved!=-1) {
        pps0|=0x40;
        buffer.append(new byte[]{(byte)reserved});
        pck^=reserved;
      }

      // PPS0 is inserted only now, because its presence bits are known only after the optional
      // bytes are added.
      buffer.insert(1, new byte[]{pps0});
      pck^=pps0;
      buffer.append(new byte[]{pck}); //and here comes the "PCK" checksum byte...
      result=buffer.toByteArray();
    } else {
      result=Arrays.copyOf(invalidPPS, invalidPPS.length);
    }
    return result;
  }

  @Override
  public int getLength() {
    // The base of 3 counts PPSS, PPS0 and PCK. Each optional PPS1, PPS2 and PPS3 adds 1.
    return invalidPPS==null ?
      3+(clockRateConversion!=-1 ? 1 : 0)+
      (spuUsageUnknown==-1&&spuUsage.size()<=0 ? 0 : 1)+
      (reserved!=-1 ? 1 : 0) : invalidPPS.length;
  }

  @Override
  public String toString() {
    final StringBuilder result = new StringBuilder(super.toString());
    if (invalidPPS==null) {
      result.append(" (protocol ").append(protocol);
      if (clockRateConversion!=-1)
        result.append(", divider ").append(clockRateConversion).append('/').append(baudRateAdjustment).append('=').append(clockRateConversion/baudRateAdjustment);
      if (spuUsage.size()>0) {
        result.append(", SPU usage: ");
        if (spuUsage.size()==1)
          result.append(spuUsage.iterator().next());
        else
          result.append(spuUsage);
      }
      result.append(')');
    }
    return result.toString();
  }
}
