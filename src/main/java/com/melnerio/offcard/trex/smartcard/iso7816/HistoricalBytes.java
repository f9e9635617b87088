package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

/**
 * Historical Bytes according to ISO/IEC 7816-4 chapter 8.1.1.
 * 
 * <p>
 * This class implements parsing of historical bytes as described in 7816-4 8.1. It is important to note that historical
 * bytes in may also be contained in the ATR response when a contact card is powered up. But in contrast to the ATR with
 * its defined format, the historical bytes can be anything, only cards conforming 7816-4 must follow the interpretation
 * described there. For other cards, interpretation may not be possible an interpretation may even cause an error. Keep
 * in mind that one has to decide how hist bytes parsing errors are handled - ignored or fatal. The result of
 * interpretation is available in {@link #toLogString()}. The interpretation result may only be correct for
 * historical bytes compliant with 7816-4 8.1.
 * </p>
 */
public final class HistoricalBytes extends Response<HistoricalBytes, Timing> {

  private static final Timing TIMING = new Timing();
  
  /**
   * Invalid value used for interpretation methods like {@link #getDirDataRefernce()} or
   * {@link #getCountryIndicator()}. Indicates, that TLV or value does not exist.
   */
  public static final int NON_EXISTING_INDICATOR = -1;

  
  /**
   * Category indicators defined in 7816-4 chapter 8.1.1.1.
   *
   */
  public enum CategoryIndicator {
    /**
     * Status information in non-TLV format.
     */
    STATUS_INFO_NON_TLV(0x00) { @Override public String toString() {return "Status Information non TLV coded"; } },
    /**
     * Directory data.
     */
    DIR_DATA(0x10) { @Override public String toString() {return "DIR data"; } },
    /**
     * Status information in TLV format.
     */
    STATUS_INFO_TLV(0x80) { @Override public String toString() {return "Status Information TLV coded"; } },
    /**
     * Proprietary format.
     */
    PROPRIETARY(0xFF) { @Override public String toString() {return "Proprietary data"; } },
    /**
     * 7816-4 RFU category.
     */
    RFU(0x81) { @Override public String toString() {return "RFU"; } };
    
    private int value = 0;
    
    private CategoryIndicator() {
    }
    
    private CategoryIndicator(int value) {
      this.value = value;
    }
    
    /**
     * Returns the byte value of the category indicator.
     * 
     * @return single byte value of category indicator.
     */
    public int getValue() {
      return value;
    }
    
    /**
     * Returns the category indicator.
     * 
     * @param value byte value of the category indicator
     * @return category indicator enum
     */
    public static CategoryIndicator valueOf(int value) {
      // Masks to one byte, so a negative Java byte such as (byte) 0x80 matches its case.
      switch (value & 0xFF) {
        case 0x00:
          return STATUS_INFO_NON_TLV;
        case 0x10:
          return DIR_DATA;
        case 0x80:
          return STATUS_INFO_TLV;
        case 0x81:
        case 0x82:
        case 0x83:
        case 0x84:
        case 0x85:
        case 0x86:
        case 0x87:
        case 0x88:
        case 0x89:
        case 0x8A:
        case 0x8B:
        case 0x8C:
        case 0x8D:
        case 0x8E:
        case 0x8F:
          return RFU;
        // Every value not listed above counts as proprietary, not only 0xFF.
        default:
          return PROPRIETARY;
      }
      
    }
  }

  /** EF Access Service interpretation of card service data. */
  public enum EFAccessService {
    /** Please refer to ISO/IEC 7816-4 chapter 8.1.1.2.4. */
    READ_BINARY {
      @Override
      public String toString() {
        return "EF Access Service: Read Binary";
      }
    },
    /** Please refer to ISO/IEC 7816-4 chapter 8.1.1.2.4. */
    READ_RECORD {
      @Override
      public String toString() {
        return "EF Access Service: Read Record";
      }
    },
    /** Please refer to ISO/IEC 7816-4 chapter 8.1.1.2.4.  */
    GET_DATA {
      @Override
      public String toString() {
        return "EF Access Service: Get Data";
      }
    },
    /** RFU for all values not covered within ISO/IEC 7816-4. */
    RFU {
      @Override
      public String toString() {
        return "EF Access Service: RFU";
      }
    }
  }
  
  /** Interpretation of initial access data. */
  public enum InitialAccessData {
    /** Command READ BINARY. */
    READ_BINARY {
      @Override
      public String toString() {
        return "Initial Access Data: Read Binary";
      }
    },
    /** Command READ BINARY. */
    STRUCTURED_READ_BINARY {
      @Override
      public String toString() {
        return "Initial Access Data: Structured Read Binary";
      }
    },
    /** Command READ RECORD. */
    STRUCTURED_READ_RECORD {
      @Override
      public String toString() {
        return "Initial Access Data: Structured Read Record";
      }
    },
    /** Complete APDUCommand. */
    COMPLETE_APDU {
      @Override
      public String toString() {
        return "Initial Access Data: Complete APDU";
      }
    },
    /** Any other value. */
    RFU {
      @Override
      public String toString() {
        return "Initial Access Data: RFU";
      }
    };
  }
  
  /** List of major industry identifiers. */
  public enum MII {
    /** ISO/TC 68 and other future industry assignments. */
    ISO_TC_68 { @Override public String toString() {return "ISO/TC 68 and othe future industry assignments"; } },
    /** Airlines. */
    AIRLINES { @Override public String toString() {return "airlines"; } },
    /** Airlines, other future industry assignments. */
    AIRLINES_INDUSTRY { @Override public String toString() {return "airlines and other future industry assignments"; } },
    /** Travel, ertertainment. */
    TRAVEL_ENTERTAINMENT { @Override public String toString() {return "travel and entertainment"; } },
    /** Banking, financial. */
    BANKING_FINANCIAL_4 { @Override public String toString() {return "banking/financial"; } },
    /** Banking, financial. */
    BANKING_FINANCIAL_5 { @Override public String toString() {return "banking/financial"; } },
    /** Merchandising, banking. */
    MERCHANDIZING_BANKING { @Override public String toString() {return "merchandizing and banking"; } },
    /** Petrolium. */
    PETROLEUM { @Override public String toString() {return "petroleum"; } },
    /** Health care. */
    HEALTH_CARE { @Override public String toString() {return "health care institution"; } },
    /** telecommunications. */
    TELECOMMUNICATION { @Override public String toString() {return "telecommunications administrations"; } },
    /** health care, telecommunications, others. */
    HEALTH_CARE_AND_TELECOMMUNICATION { @Override public String toString() {return "health care, telecommunications and other future industry assignments"; } },
    /** Nationally assigned. */
    NATIONAL { @Override public String toString() {return "assignment by national standards bodies"; } },
    /** RfU. */
    RFU { @Override public String toString() {return "undefined"; } }
  }
  
  /** Behaviour of write operations. */
  public enum WRITE_BEHAVIOUR {
    /** Write operation behaves like One-time write. */
    ONE_TIME_WRITE { @Override public String toString() {return "One time write"; } },
    /** Proprietary behaviour of write operation. */
    PROPRIETARY { @Override public String toString() {return "Proprietary"; } },
    /** (Write OR) Function. */
    WRITE_OR { @Override public String toString() {return "Write OR"; } },
    /** (Write AND) Function. */
    WRITE_AND { @Override public String toString() {return "Write AND"; } },
    /** Not set. */
    NOT_SET { @Override public String toString() {return "value not set"; } };
  }
  

  /*
   * The raw historical bytes are only copied by the constructors. They are interpreted on demand, when the first value
   * is requested. Errors in decoding or parsing then throw IllegalArgumentException.
   */

  private byte[] historicalBytes;

  private Interpretation interpretation;

  /**
   * Create historical bytes instance from byte array.
   * 
   * @param histBytes unparsed historical bytes response.
   */
  public HistoricalBytes(byte... histBytes) {
    super(TIMING);
    // Copies the input so later changes to the caller's array do not affect these bytes.
    this.historicalBytes = Arrays.copyOf(histBytes, histBytes.length);
    this.interpretation = null;     // interpretation is done on demand
  }
  
  /**
   * Create historical bytes instance from byte array.
   * 
   * @param array unparsed historical bytes response. Data is accessed in range [offset...offset+length) only.
   * @param offset starting offset within array
   * @param length valid length of historical bytes
   */
  public HistoricalBytes(byte[] array, int offset, int length) {
    super(TIMING);
    // Arrays.copyOfRange pads with zero bytes if offset + length runs past the array end. It
    // throws if offset is negative or beyond the array, or if length is negative.
    this.historicalBytes = Arrays.copyOfRange(array, offset, offset + length);
    this.interpretation = null;   // interpretation is done on demand
  }  

  /**
   * Create historical bytes instance from ByteSequence.
   * 
   * @param histBytes unparsed historical bytes response.
   */
  public HistoricalBytes(ByteSequence histBytes) {
    this(histBytes.toByteArray());
  }
  
  /**
   * Create historical bytes instance from hex string.
   * 
   * @param histBytes unparsed historical bytes response.
   */
  public HistoricalBytes(String histBytes) {
    this(StringUtil.parseByteArray(histBytes));
  }

@Override
  public byte[] toByteArray() {
    // Returns a copy so callers cannot alter the stored bytes.
    return Arrays.copyOf(this.historicalBytes, this.historicalBytes.length);
  }

  @Override
  public int getLength() {
    return this.historicalBytes.length;
  }

  @Override
  public Timing getTiming() {
    // TIMING exists only for the super constructor. This class exposes no timing.
    throw new UnsupportedOperationException(); 
  }

  @Override
  public HistoricalBytes checkOK() {
    try {
      // Failure is reported only through the assert. With assertions disabled, invalid bytes pass
      // silently.
      ensureInterpretation();
    } catch ( RuntimeException rx ) {
      assert false : "invalid historical bytes: " + rx.getMessage();
    }
    return this;
  }

  @Override
  public HistoricalBytes checkExact(HistoricalBytes histBytes) {
    // Passes the other instance's raw bytes, not its interpretation.
    return checkExact(histBytes.historicalBytes);
  }

  @Override
  public String toLogString() {
    String result = null;
    try {
      // On a parse error, the log output falls back to toString() instead of throwing.
      ensureInterpretation();
      result = this.interpretation.toString();
    } catch ( RuntimeException rx ) {
      result = toString();
    }
    return result;
  }

  @Override
  public HistoricalBytes clone() {
    // The raw bytes are never changed after construction, so the same instance can be shared. Its
    // lazily built interpretation is shared with it.
    return this; //immutable
  }

  /**
   * Get category indicator from historical bytes.
   * 
   * @return category indicator. If not fully interpretable, {@code CategoryIndicator.RFU}.
   */
  public CategoryIndicator getCategoryIndicator() {
    ensureInterpretation();
    return this.interpretation.categoryIndicator;
  }

  /**
   * Returns the contained data of CategoryIndicator.STATUS_INFO_NON_TLV. This data is only present, when CategoryIndicator has the value
   * STATUS_INFO_NON_TLV.
   * 
   * @return contained data of Status Information Non-TLV coded as copied byte array.
   */
  public byte[] getStatusInformationNonTLV() {
    ensureInterpretation();
    // Only valid for category STATUS_INFO_NON_TLV. Otherwise the field is null and Arrays.copyOf
    // throws NullPointerException.
    return Arrays.copyOf(this.interpretation.statusInformationNonTLV, this.interpretation.statusInformationNonTLV.length);
  }

  /**
   * Returns the contained directory data reference data. This method only returns something, when CategoryIndicator has the value DIR_DATA. Otherwise,
   * NON_EXISTING_INDICATOR is returned.
   * 
   * @return contained directory reference data. If not available, or present, NON_EXISTING_INDICATOR.
   */
  public int getDirDataRefernce() {
    ensureInterpretation();
    // Unsigned byte. For example, reference 0x80 is returned as 128.
    return this.interpretation.dirDataRefernce;
  }

  /**
   * Returns all possible TLV values contained in the data fields of the historical bytes. This method only returns something, when CategoryIndicator has the
   * value STATUS_INFO_TLV coded. Otherwise, {@code null} is returned.
   * 
   * @return contained TLV objects. {@code null} otherwise.
   */
  @Deprecated
  public CompactTLV[] getHistBytesTLV() {
    ensureInterpretation();
    // Unlike getHistoricalBytesTLV, this returns null outside the TLV category. Each entry is
    // rebuilt as a CompactTLV from the bytes of the decoded TLV.
    CompactTLV[] result = (this.interpretation.histBytesTLV != null) ? new CompactTLV[this.interpretation.histBytesTLV.length] : null;
    if (result != null) {
      for (int i = 0; i < result.length; i++) {
       result[i] = new CompactTLV(this.interpretation.histBytesTLV[i].toByteArray());
      }
    }
    return result;
  }
  

  /**
   * Returns all possible TLV values contained in the data fields of the historical bytes. These are only present, when CategoryIndicator has the
   * value STATUS_INFO_TLV coded.
   * 
   * @return contained TLV objects.
   */
  public TLV[] getHistoricalBytesTLV() {
    ensureInterpretation();
    // Only valid for category STATUS_INFO_TLV. Otherwise the array is null and Arrays.copyOf
    // throws NullPointerException.
    return Arrays.copyOf(this.interpretation.histBytesTLV, this.interpretation.histBytesTLV.length);
  }
  
  /**
   * Returns country indicator value. This method only returns something, when CategoryIndicator has the value STATUS_INFO_TLV
   * coded. Otherwise, an NON_EXISTING_INDICATOR is returned.
   * 
   * Country indicator is BCD format in hex, so like 0x0628 --> country code 628
   * 
   * @return Country indicator or <code>NON_EXISTING_INDICATOR</code>.
   */
  public int getCountryIndicator() {
    ensureInterpretation();
    return this.interpretation.countryIndicator;
  }

  /**
   * Returns national country indicator value, taken from the nibbles of the country indicator following the country code. Otherwise, an
   * NON_EXISTING_INDICATOR is returned.
   * 
   * @return national country indicator or <code>NON_EXISTING_INDICATOR</code>.
   */
  public int getNationalCountryIndicator() {
    ensureInterpretation();
    return this.interpretation.nationalCountryIndicator;
  }

  /**
   * Returns major industry identifier.
   * 
   * @return major industry identifier.
   */
  public MII getMII() {
    ensureInterpretation();
    return this.interpretation.mii;
  }

  /**
   * Returns issuer identifier number. Does not contain the checksum (check value) of the IIN.
   * 
   * @return issuer identifier number or NON_EXISTING_INDICATOR.
   */
  public long getIIN() {
    ensureInterpretation();
    return this.interpretation.iin;
  }

  /**
   * Returns individual account identifier. Does not contain the IIN or the check value.
   * 
   * @return individual account identifier or NON_EXISTING_INDICATOR.
   */
  public long getIAI() {
    ensureInterpretation();
    return this.interpretation.iai;
  }
  
  /**
   * Returns Luhn check value of IIN.
   * 
   * @return Luhn check value or NON_EXISTING_INDICATOR.
   */
  public int getCheck() {
    ensureInterpretation();
    return this.interpretation.check;
  }
  
  /**
   * Returns country number value. Value is in range [0..999]. This method only returns something, when the Major Industry Identifier of Issuer Identifier
   * Number is set to 0x9 (MII.NATIONAL). Otherwise, an NON_EXISTING_INDICATOR is returned.
   * 
   * @return country number or <code>NON_EXISTING_INDICATOR</code>.
   */
  public long getCountryNumber() {
    ensureInterpretation();
    return this.interpretation.countryNumber;
  }

  /**
   * Returns national number value. Value is in range [0..99]. This method only returns something, when the Major Industry Identifier of Issuer Identifier
   * Number is set to 0x9 (MII.NATIONAL). Otherwise, an NON_EXISTING_INDICATOR is returned.
   * 
   * @return national number or {@code NON_EXISTING_INDICATOR}.
   */
  public long getNationalNumber() {
    ensureInterpretation();
    return this.interpretation.nationalNumber;
  }
  
  /**
   * Check if IIN contains padding.
   * 
   * @return {@code true} if IIN contains padding, otherwise {@code false}
   */
  public boolean isPANPaddingInserted() {
    ensureInterpretation();
    return this.interpretation.paddingInserted;
  }
  
  /**
   * Check if card service data indicates DF selection by full name.
   * 
   * @return {@code true} if DF selection by full name is supported
   */
  public boolean isSelectionByFullDFName() {
    ensureInterpretation();
    return this.interpretation.selectionByFullDFName;
  }
  
  /**
   * Check if card service data indicates DF selection by partial name.
   * 
   * @return {@code true} if DF selection by partial name is supported
   */
  public boolean isSelectionByPartialDFName() {
    ensureInterpretation();
    return this.interpretation.selectionByPartialDFName;
  }

  /**
   * Check if card service data indicates data objects available in DIR file.
   * 
   * @return {@code true} if objects are available
   */
  public boolean isDataObjectsAvailableInDirFile() {
    ensureInterpretation();
    return this.interpretation.dataObjectsAvailableInDirFile;
  }

  /**
   * Check if card service data indicates data objects available in ATR file.
   * 
   * @return {@code true} if objects are available
   */
  public boolean isDataObjectsAvailableInATRFile() {
    ensureInterpretation();
    return this.interpretation.dataObjectsAvailableInATRFile;
  }

  /**
   * Return EF access service. Please refer to ISO/IEC 7816-4 chapter 8.1.1.2.4.
   * 
   * @return access service, {@link EFAccessService#RFU} for every value not defined in 7816-4
   */
  public EFAccessService getEfAccessService() {
    ensureInterpretation();
    return this.interpretation.efAccessService;
  }

  /**
   * Check if card has an MF.
   * 
   * @return {@code true} if card has an MF
   */
  public boolean hasCardMf() {
    ensureInterpretation();
    return this.interpretation.cardWithMf;
  }

  /**
   * Return interpretation of initial access data. The command itself is available by {@link #getInitialAccessCommand()}.
   * 
   * @return initial access data, {@link InitialAccessData#RFU} if not present
   */
  public InitialAccessData getInitialAccessData() {
    ensureInterpretation();
    return this.interpretation.initialAccessData;
  }

  /**
   * Return short EF identifier, or {@link #NON_EXISTING_INDICATOR}.
   * 
   * @return short EF identifier, or {@link #NON_EXISTING_INDICATOR}.
   */
  public byte getShortEFIdentifier() {
    ensureInterpretation();
    // Set only by a two-byte initial access data object. Otherwise it is the byte -1.
    return this.interpretation.shortEFIdentifier;
  }

  /**
   * Return a copy of the initial access command.
   * 
   * @return initial access command
   */
  public APDUCommand getInitialAccessCommand() {
    ensureInterpretation();
    try {
      // Throws NullPointerException when no initial access data was present.
      return this.interpretation.initialAccessCommand.clone();
    } catch ( CloneNotSupportedException cnsx ) {
      throw new IllegalStateException(cnsx);
    }
  }

  /**
   * Returns content of card issuer data object.
   * 
   * @return copy of card issuer data.
   */
  public byte[] getCardIssuerData() {
    ensureInterpretation();
    // Only valid when hasCardIssuerData() is true. Otherwise the field is null and Arrays.copyOf
    // throws NullPointerException.
    return Arrays.copyOf(this.interpretation.cardIssuerData, this.interpretation.cardIssuerData.length);
  }

  /**
   * Returns content of pre issuing data object.
   * 
   * @return copy of pre issuing data.
   */
  public byte[] getPreIssuingData() {
    ensureInterpretation();
    // Only valid when hasPreIssuingData() is true. Otherwise the field is null and Arrays.copyOf
    // throws NullPointerException.
    return Arrays.copyOf(this.interpretation.preIssuingData, this.interpretation.preIssuingData.length);
  }

  /**
   * Check if card supports function table 1. For more details, please refer to ISO/IEC 7816-4 chapter 8.1.1.2.7.1.
   * 
   * @return {@code true} if supported
   */
  public boolean isFunctionTable1Supported() {
    ensureInterpretation();
    return this.interpretation.functionTable1Supported;
  }

  /**
   * Check if card supports function table 2. For more details, please refer to ISO/IEC 7816-4 chapter 8.1.1.2.8.1.
   * 
   * @return {@code true} if supported
   */
  public boolean isFunctionTable2Supported() {
    ensureInterpretation();
    return this.interpretation.functionTable2Supported;
  }

  /**
   * Check if card supports function table 3. For more details, please refer to ISO/IEC 7816-4 chapter 8.1.1.2.9.1.
   * 
   * @return {@code true} if supported
   */
  public boolean isFunctionTable3Supported() {
    ensureInterpretation();
    return this.interpretation.functionTable3Supported;
  }

  /**
   * Check if card sports DF selection by full name.
   * 
   * @return {@code true} if supported
   */
  public boolean isDfSelectionByFullName() {
    ensureInterpretation();
    return this.interpretation.dfSelectionByFullName;
  }

  /**
   * Check if card sports DF selection by partial name.
   * 
   * @return {@code true} if supported
   */
  public boolean isDfSelectionByPartialName() {
    ensureInterpretation();
    return this.interpretation.dfSelectionByPartialName;
  }

  /**
   * Check if card sports DF selection by path.
   * 
   * @return {@code true} if supported
   */
  public boolean isDfSelectionByPath() {
    ensureInterpretation();
    return this.interpretation.dfSelectionByPath;
  }

  /**
   * Check if card sports DF selection by file identifier.
   * 
   * @return {@code true} if supported
   */
  public boolean isDfSelectionByFileIdentifier() {
    ensureInterpretation();
    return this.interpretation.dfSelectionByFileIdentifier;
  }

  /**
   * Check if card sports implicit DF selection.
   * 
   * @return {@code true} if supported
   */
  public boolean isDfSelectionImplicit() {
    ensureInterpretation();
    return this.interpretation.dfSelectionImplicit;
  }

  /**
   * Check if card sports short EFs.
   * 
   * @return {@code true} if supported
   */
  public boolean isShortEFSupported() {
    ensureInterpretation();
    return this.interpretation.shortEFSupported;
  }

  /**
   * Check if card sports record number addressing functions.
   * 
   * @return {@code true} if supported
   */
  public boolean isRecordNumberSupported() {
    ensureInterpretation();
    return this.interpretation.recordNumberSupported;
  }

  /**
   * Check if card sports record identifier addressing functions.
   * 
   * @return {@code true} if supported
   */
  public boolean isRecordIdentifierSupported() {
    ensureInterpretation();
    return this.interpretation.recordIdentifierSupported;
  }

  /**
   * Check if card sports and EF in TLV compact format.
   * 
   * @return {@code true} if supported
   */
  public boolean isEfOfTLVStructureSupported() {
    ensureInterpretation();
    return this.interpretation.efOfTLVStructureSupported;
  }

  /**
   * Returns write behaviour.
   * 
   * @return write behaviour value.
   */
  public WRITE_BEHAVIOUR getBehaviourOfWriteFunction() {
    ensureInterpretation();
    return this.interpretation.behaviourOfWriteFunction;
  }

  /**
   * Check if card expects FF parameter for first TLV in data unit.
   * 
   * @return {@code true} if expected
   */
  public boolean isValueFFForFirstTLVTagValid() {
    ensureInterpretation();
    return this.interpretation.valueFFForFirstTLVTagValid;
  }

  /**
   * Returns data unit size, or {@link #NON_EXISTING_INDICATOR}.
   * @return data unit size, or {@link #NON_EXISTING_INDICATOR}.
   */
  public int getDataUnitSize() {
    ensureInterpretation();
    // Stays NON_EXISTING_INDICATOR unless card capabilities contain function table 2.
    return this.interpretation.dataUnitSize;
  }

  /**
   * Check if card sports command chaining.
   * 
   * @return {@code true} if supported
   */
  public boolean isCommandChainingSupported() {
    ensureInterpretation();
    return this.interpretation.commandChainingSupported;
  }

  /**
   * Check if card sports e extended Le & Lc fields.
   * 
   * @return {@code true} if supported
   */
  public boolean isExtendedLeLcFields() {
    ensureInterpretation();
    return this.interpretation.extendedLeLcFields;
  }

  /**
   * Check if card sports logical channels.
   * 
   * @return {@code true} if supported
   */
  public boolean isLogicalChannelSupported() {
    ensureInterpretation();
    return this.interpretation.logicalChannelSupported;
  }

  /**
   * Check if card supports logical channel assignment by card.
   * 
   * @return {@code true} if supported
   */
  public boolean isLogicalChannelAssignmentByCard() {
    ensureInterpretation();
    return this.interpretation.logicalChannelAssignmentByCard;
  }

  /**
   * Check if card supports Logical channel assignment by interface device.
   * 
   * @return {@code true} if supported
   */
  public boolean isLogicalChannelAssignmentByInterfaceDevice() {
    ensureInterpretation();
    return this.interpretation.logicalChannelAssignmentByInterfaceDevice;
  }

  /**
   * Returns maximum number of logical channels.
   * 
   * @return maximum number of logical channels
   */
  public int getMaximumNumberOfLogicalChannels() {
    ensureInterpretation();
    // Returns 0 when card capabilities lack table 3, and NON_EXISTING_INDICATOR when card
    // capabilities are absent.
    return this.interpretation.maximumNumberOfLogicalChannels;
  }

  /**
   * Returns life cycle status.
   * 
   * @return life cycle status, or {@code null} if not available in historical bytes.
   */
  public LifeCycleStatus getLifeCycleStatus() {
    ensureInterpretation();
    return this.interpretation.lifeCycleStatus;
  }

  /**
   * Returns card status.
   * 
   * @return status, or {@link #NON_EXISTING_INDICATOR} if not available in historical bytes.
   */
  public int getStatus() {
    ensureInterpretation();
    return this.interpretation.status;
  }

  /**
   * Returns application identifier.
   * 
   * @return AID or {@code null}.
   */
  public AID getApplicationIdentifier() {
    ensureInterpretation();
    return this.interpretation.applicationIdentifier;
  }

  /**
   * If historical bytes contain proprietary data, it can be fetched here as byte array.
   * 
   * @return copy of the content of proprietary data.
   */
  public byte[] getProprietaryData() {
    ensureInterpretation();
    // Only valid for the proprietary category. Otherwise the field is null and Arrays.copyOf
    // throws NullPointerException.
    return Arrays.copyOf(this.interpretation.proprietaryData, this.interpretation.proprietaryData.length);
  }

  /**
   * Check if historical bytes contains country indicator.
   * 
   * @return {@code true} if available
   */
  public boolean hasCountryIndicator() {
    ensureInterpretation();
    return this.interpretation.bCountryIndicator;
  }

  /**
   * Check if historical bytes contains issuer indicator.
   * 
   * @return {@code true} if available
   */
  public boolean hasIssuerIndicator() {
    ensureInterpretation();
    return this.interpretation.bIssuerIndicator;
  }

  /**
   * Check if historical bytes contains card service data.
   * 
   * @return {@code true} if available
   */
  public boolean hasCardServiceData() {
    ensureInterpretation();
    return this.interpretation.bCardServiceData;
  }

  /**
   * Check if historical bytes contains initial access data.
   * 
   * @return {@code true} if available
   */
  public boolean hasInitialAccessData() {
    ensureInterpretation();
    return this.interpretation.bInitialAccessData;
  }

  /**
   * Check if historical bytes contains card issuer data.
   * 
   * @return {@code true} if available
   */
  public boolean hasCardIssuerData() {
    ensureInterpretation();
    return this.interpretation.bCardIssuerData;
  }

  /**
   * Check if historical bytes contains pre issuing data.
   * 
   * @return {@code true} if available
   */
  public boolean hasPreIssuingData() {
    ensureInterpretation();
    return this.interpretation.bPreIssuingData;
  }

  /**
   * Check if historical bytes contains card capabilities.
   * 
   * @return {@code true} if available
   */
  public boolean hasCardCapabilities() {
    ensureInterpretation();
    return this.interpretation.bCardCapabilities;
  }

  /**
   * Check if historical bytes contains status information.
   * 
   * @return {@code true} if available
   */
  public boolean hasStatusInformation() {
    ensureInterpretation();
    return this.interpretation.bStatusInformation;
  }
  
  /**
   * Check if historical bytes contains application identifier.
   * 
   * @return {@code true} if available
   */
  public boolean hasApplicationIdentifier() {
    ensureInterpretation();
    return this.interpretation.bApplicationIdentifier;
  }
  
  /**
   * Check if interpretation has taken place. If not, interpret the historical bytes.
   */
  void ensureInterpretation() {
    // Interprets lazily and without synchronization. A failed parse leaves the field null, so
    // every later getter parses again and throws again.
    if (this.interpretation == null) {
      this.interpretation = new Interpretation(this.historicalBytes); // this will throw Exception for improper HistBytes
    }
  }
  

  
  /**
   * Parses everything once in the constructor. Any structural error throws
   * IllegalArgumentException, so no partly filled instance is ever stored. Fields not covered by
   * the data keep their absent values below.
   */
  static class Interpretation {

    /**
     * Compact TLV tag numbers accepted in the status-information category. Every other tag is
     * rejected.
     */
    private static final int COUNTRY_INDICATOR = 0x01;
    private static final int ISSUER_INDICATOR = 0x02;
    private static final int CARD_SERVICE_DATA = 0x03;
    private static final int INITIAL_ACCESS_DATA = 0x04;
    private static final int CARD_ISSUERS_DATA = 0x05;
    private static final int PREISSUING_DATA = 0x06;
    private static final int CARD_CAPABILITIES = 0x07;
    private static final int STATUS_INFORMATION = 0x08;
    private static final int APPLICATION_IDENTIFIER = 0x0F;
    

    /**
     * Defaults mean "absent": NON_EXISTING_INDICATOR, null, false or an RFU/NOT_SET enum value.
     * Getters rely on these when the matching data object is missing.
     */
    CategoryIndicator categoryIndicator = CategoryIndicator.RFU;
    byte[] statusInformationNonTLV = null;
    int dirDataRefernce = NON_EXISTING_INDICATOR;
    TLV[] histBytesTLV = null;

    int countryIndicator = NON_EXISTING_INDICATOR;
    int nationalCountryIndicator = NON_EXISTING_INDICATOR;

    MII mii = MII.RFU;
    long iin = NON_EXISTING_INDICATOR;
    long iai = NON_EXISTING_INDICATOR;
    int check = NON_EXISTING_INDICATOR;
    long countryNumber = NON_EXISTING_INDICATOR;
    long nationalNumber = NON_EXISTING_INDICATOR;
    boolean paddingInserted =false;

    boolean selectionByFullDFName = false;
    boolean selectionByPartialDFName = false;
    boolean dataObjectsAvailableInDirFile = false;
    boolean dataObjectsAvailableInATRFile = false;
    EFAccessService efAccessService = EFAccessService.RFU;
    boolean cardWithMf = false;

    InitialAccessData initialAccessData = InitialAccessData.RFU;
    /**
     * The byte -1 stays set unless a two-byte initial access data object was parsed.
     */
    byte shortEFIdentifier = NON_EXISTING_INDICATOR;
    APDUCommand initialAccessCommand = null;

    byte[] cardIssuerData = null;
    byte[] preIssuingData = null;

    boolean functionTable1Supported = false;
    boolean functionTable2Supported = false;
    boolean functionTable3Supported = false;
    boolean dfSelectionByFullName = false;
    boolean dfSelectionByPartialName = false;
    boolean dfSelectionByPath = false;
    boolean dfSelectionByFileIdentifier = false;
    boolean dfSelectionImplicit = false;
    boolean shortEFSupported = false;
    boolean recordNumberSupported = false;
    boolean recordIdentifierSupported = false;
    boolean efOfTLVStructureSupported = false;
    WRITE_BEHAVIOUR behaviourOfWriteFunction = WRITE_BEHAVIOUR.NOT_SET;
    boolean valueFFForFirstTLVTagValid = false;
    int dataUnitSize = NON_EXISTING_INDICATOR;
    boolean commandChainingSupported = false;
    boolean extendedLeLcFields = false;
    boolean logicalChannelSupported = false;
    boolean logicalChannelAssignmentByCard = false;
    boolean logicalChannelAssignmentByInterfaceDevice = false;
    int maximumNumberOfLogicalChannels = NON_EXISTING_INDICATOR;

    LifeCycleStatus lifeCycleStatus = null;
    int status = NON_EXISTING_INDICATOR;
    
    AID applicationIdentifier = null;
    
    byte[] proprietaryData = null;
    
    boolean bCountryIndicator = false;
    boolean bIssuerIndicator = false;
    boolean bCardServiceData = false;
    boolean bInitialAccessData = false;
    boolean bCardIssuerData = false;
    boolean bPreIssuingData = false;
    boolean bCardCapabilities = false;
    boolean bStatusInformation = false;
    boolean bApplicationIdentifier = false;
    
    Interpretation(byte[] histBytes) {
      // Empty input is rejected, so every getter on empty historical bytes throws.
      if (histBytes.length <= 0) {
        throw new IllegalArgumentException("no historical bytes given");
      }

      this.categoryIndicator = CategoryIndicator.valueOf(histBytes[0]);
      switch (this.categoryIndicator) {
        case STATUS_INFO_NON_TLV:
          this.statusInformationNonTLV = Arrays.copyOfRange(histBytes, 1, histBytes.length);
          // At least three bytes must follow the category byte, so this category needs four or
          // more bytes in total.
          if (this.statusInformationNonTLV.length < 3) {
            throw new IllegalArgumentException(CategoryIndicator.STATUS_INFO_NON_TLV + " does not contain Status indicator");
          }
          // Only the last three bytes are the status indicator. Any bytes before them remain
          // visible only through statusInformationNonTLV.
          interpretStatusInformation(Arrays.copyOfRange(this.statusInformationNonTLV, this.statusInformationNonTLV.length - 3, this.statusInformationNonTLV.length));
          break;
        case DIR_DATA:
          // This category allows exactly one reference byte after the category byte.
          if (histBytes.length != 2) {
            throw new IllegalArgumentException(String.format("Length for category indicator %s has to 0x02, but is %02X", this.categoryIndicator.toString(),
                histBytes.length));
          } else {
            // Stored unsigned: byte 0x80 becomes 128. The log output masks it with
            // 0xFF.
            this.dirDataRefernce = histBytes[1] & 0xFF;
          }
          break;
        case STATUS_INFO_TLV:
          // Only compact TLV is decoded. A decoding error propagates and fails the whole
          // interpretation.
          this.histBytesTLV = TLV.decode(histBytes, 1, (histBytes.length - 1), new TLV.Type[] {TLV.Type.COMPACT_TLV});
          for (TLV cTLV : this.histBytesTLV) {
            // Any tag not listed fails the whole interpretation. A repeated tag overwrites the
            // values of the earlier one.
            switch (cTLV.getTag()) {
              case COUNTRY_INDICATOR:
                interpretCountryIndicator(cTLV);
                this.bCountryIndicator = true;
                break;
              case ISSUER_INDICATOR:
                interpretIssuerIndicator(cTLV);
                this.bIssuerIndicator = true;
                break;
              case CARD_SERVICE_DATA:
                interpretCardServiceData(cTLV);
                this.bCardServiceData = true;
                break;
              case INITIAL_ACCESS_DATA:
                interpretInitialAccessData(cTLV);
                this.bInitialAccessData = true;
                break;
              case CARD_ISSUERS_DATA:
                this.cardIssuerData = cTLV.getValue();
                this.bCardIssuerData = true;
                break;
              case PREISSUING_DATA:
                this.preIssuingData = cTLV.getValue();
                this.bPreIssuingData = true;
                break;
              case CARD_CAPABILITIES:
                interpretCardCapabilities(cTLV);
                this.bCardCapabilities = true;
                break;
              case STATUS_INFORMATION:
                interpretStatusInformation(cTLV.getValue());
                this.bStatusInformation = true;
                break;
              case APPLICATION_IDENTIFIER:
                this.applicationIdentifier = new AID(cTLV.getValue());
                this.bApplicationIdentifier = true;
                break;
              default:
                throw new IllegalArgumentException(String.format("Invalid Tag (%02X, args) found in status information", cTLV.getTag()));
            }
          }
          break;
        case RFU:
          throw new IllegalArgumentException(String.format("Invalid category indicator (RFU=%02X) received", histBytes[0]));
        case PROPRIETARY:
          // Everything after the category byte is kept as is. It may be empty.
          this.proprietaryData = Arrays.copyOfRange(histBytes, 1, histBytes.length);
          break;
        default:
          throw new IllegalArgumentException("Invalid category indicator received");
      }
    }

    private void interpretCountryIndicator(TLV tlv) {
      if (tlv.getValueLength() < 2)
        throw new IllegalArgumentException("length of country indicator has to be at least 2, but is " + tlv.getValueLength());
      byte[] value = tlv.getValue();
      // The first byte is checked as a whole against 0x99 and the second only in its high nibble,
      // because only the first three nibbles form the country code.
      if ((((value[0] & 0xFF) > 0x99) || ((value[1] & 0xF0) > 0x90)))
        throw new IllegalArgumentException(String.format("Country code %02X%01X is not in range [000...999]", value[0], value[1] >> 4));

      // Nibbles are kept as hex, so BCD digits read as decimal when printed in hex. For example,
      // value 62 8F gives countryIndicator 0x628 and nationalCountryIndicator 0xF. Every further
      // byte appends two more nibbles to the national part.
      this.countryIndicator = getHighNibble(value[0]);
      this.countryIndicator = (this.countryIndicator << 4) + getLowNibble(value[0]);
      this.countryIndicator = (this.countryIndicator << 4) + getHighNibble(value[1]);
      this.nationalCountryIndicator = getLowNibble(value[1]);
      for (int i = 2; i < tlv.getValueLength(); i++) {
        this.nationalCountryIndicator = (this.nationalCountryIndicator << 4) + getHighNibble(value[i]);
        this.nationalCountryIndicator = (this.nationalCountryIndicator << 4) + getLowNibble(value[i]);
      }
    }

    private void interpretIssuerIndicator(TLV tlv) {
      byte[] iinValue = tlv.getValue();
      int[] digits = new int[ tlv.getValueLength() * 2 ];
      int dataLength = 0;
      int cntr = 0;
      // A length of 4..10 bytes gives 8..20 nibbles, so digits[0] to digits[6] always exist for
      // the fixed-index reads below.
      if ((tlv.getValueLength() < 4) || (tlv.getValueLength() > 10)) {
        throw new IllegalArgumentException("Length of Issuer Indicator has to be in range [4..10]");
      }
      for (cntr = 0 ; cntr < iinValue.length ; cntr++) {
      	digits[cntr * 2] = getHighNibble( iinValue[cntr] );
      	digits[cntr * 2 + 1] = getLowNibble(iinValue[cntr]);
      }
      
      // Only the very last nibble may be the 0xF padding. It is then excluded from dataLength, so
      // the check digit is the nibble before it.
      if ( digits[digits.length-1] == 0xF ) {
        this.paddingInserted = true;
        dataLength = digits.length - 1;
      } else if ( digits[digits.length-1] > 9 ) {
        throw new IllegalArgumentException(String.format("Last nibble (%1X) of IIN has to be <= 9 or 0xF (padding)", digits[digits.length-1]));
      } else {
        this.paddingInserted = false;
        dataLength = digits.length;
      }
      
      // Every data nibble must be a decimal digit. The padding nibble is outside dataLength and is
      // not checked here.
      for (cntr = 0 ; cntr < dataLength ; cntr++) {
        if (digits[cntr] > 9) {
          throw new IllegalArgumentException(String.format("Nibble %d of IIN '%s' is > 9. Not allowed.", cntr, StringUtil.toHexString(iinValue, 2)));
        }
      }
      
      switch (digits[0]) {
        case 0:
          this.mii = MII.ISO_TC_68;
          break;
        case 1:
          this.mii = MII.AIRLINES;
          break;
        case 2:
          this.mii = MII.AIRLINES_INDUSTRY;
          break;
        case 3:
          this.mii = MII.TRAVEL_ENTERTAINMENT;
          break;
        case 4:
          this.mii = MII.BANKING_FINANCIAL_4;
          break;
        case 5:
          this.mii = MII.BANKING_FINANCIAL_5;
          break;
        case 6:
          this.mii = MII.MERCHANDIZING_BANKING;
          break;
        case 7:
          this.mii = MII.PETROLEUM;
          break;
        case 8:
          // MII 8 is split further by the second digit: 0 and 9 have their own meaning, and every
          // other digit maps to the combined value.
          switch (digits[1]) {
            case 0:
              this.mii = MII.HEALTH_CARE;
              break;
            case 9:
              this.mii = MII.TELECOMMUNICATION;
              break;
            default:
              this.mii = MII.HEALTH_CARE_AND_TELECOMMUNICATION;
              break;
          }
          break;
        // For MII 9, digits 1 to 3 give the country number (0..999) and digits 4 and 5 the
        // national number (0..99). Both are also part of the six-digit IIN.
        case 9:
          this.mii = MII.NATIONAL;
          this.countryNumber = digits[1];
          this.countryNumber = this.countryNumber * 10 + digits[2];
          this.countryNumber = this.countryNumber * 10 + digits[3];
          this.nationalNumber = digits[4];
          this.nationalNumber = this.nationalNumber * 10 + digits[5];
          break;
        default:
          throw new IllegalArgumentException(String.format("MII (%1X) has to be not greater than 9", digits[0]));
      }
      
      this.iin = digits[0];
      this.iin = this.iin * 10 + digits[1];
      this.iin = this.iin * 10 + digits[2];
      this.iin = this.iin * 10 + digits[3];
      this.iin = this.iin * 10 + digits[4];
      this.iin = this.iin * 10 + digits[5];
      this.iai = 0;
      // Digits 6 up to the one before the check digit form the IAI, so the IIN is always the first
      // six digits. With the minimum of 4 bytes plus padding there are 7 digits, the loop does not
      // run, and the IAI stays 0. At most 13 digits are gathered here, which fits a long.
      for (cntr = 6 ; cntr < (dataLength-1) ; cntr++) {
        this.iai = (this.iai * 10) + digits[cntr];
      }
      this.check = digits[dataLength-1];
      
      
      
      int calculatedLuhnValue = 0;
      int pos = 0;
      // Luhn check over the data digits before the check digit, walking right to left. Position 0
      // is the digit next to the check digit and is doubled, then every second one. Example: IIN
      // bytes 79 92 73 98 71 3F carry digits 7992739871 and check 3. From the right,
      // 1,7,8,9,3,7,2,9,9,7 contribute 2,7,7,9,6,7,4,9,9,7, a sum of 67, so the check must be 3.
      for (cntr = (dataLength-2) ; cntr >= 0 ; cntr--) {
      	int value = 0;
      	if (pos % 2 == 0){
      	  value = (digits[cntr] * 2);
      	} else {
      	  value = digits[cntr];
      	}
        // A doubled digit is at most 18, so its two decimal digits are added separately. For
        // example, 16 adds 1 + 6.
        if (value >= 10) {
          calculatedLuhnValue = calculatedLuhnValue + (value % 10);
          calculatedLuhnValue = calculatedLuhnValue + (value / 10);
        } else {
          calculatedLuhnValue = calculatedLuhnValue + value;
        }
        pos++;
      }
      if ((calculatedLuhnValue % 10) == 0) {
        calculatedLuhnValue = 0;
      } else {
      	// Equals 10 - (sum % 10), the digit that lifts the sum to the next multiple of ten. For
      	// example, a sum of 67 gives 67 + 10 - 7 - 67 = 3.
      	calculatedLuhnValue = calculatedLuhnValue + 10 - (calculatedLuhnValue % 10) - calculatedLuhnValue;
      }
      if (this.check != calculatedLuhnValue){
        throw new IllegalArgumentException(String.format("Luhn value has to be %1X, but is %1X", calculatedLuhnValue, this.check));
      }
    } 

    private void interpretCardServiceData(TLV tlv) {
      if (tlv.getValueLength() != 1)
        throw new IllegalArgumentException("length of card service data has to be '1'");
      byte cardServiceData = tlv.getValue()[0];
      if ((cardServiceData & 0x80) == 0x80) {
        this.selectionByFullDFName = true;
      } else {
        this.selectionByFullDFName = false;
      }

      if ((cardServiceData & 0x40) == 0x40) {
        this.selectionByPartialDFName = true;
      } else {
        this.selectionByPartialDFName = false;
      }

      if ((cardServiceData & 0x20) == 0x20) {
        this.dataObjectsAvailableInDirFile = true;
      } else {
        this.dataObjectsAvailableInDirFile = false;
      }
      
      if ((cardServiceData & 0x10) == 0x10) {
        this.dataObjectsAvailableInATRFile = true;
      } else {
        this.dataObjectsAvailableInATRFile = false;
      }

      // Only bits 0x0E select the access service. Within that mask, 0x02, 0x06, 0x0A, 0x0C and
      // 0x0E map to RFU.
      switch (cardServiceData & 0x0E) {
        case 0x08:
          this.efAccessService = EFAccessService.READ_BINARY;
          break;
        case 0x00:
          this.efAccessService = EFAccessService.READ_RECORD;
          break;
        case 0x04:
          this.efAccessService = EFAccessService.GET_DATA;
          break;
        default:
          this.efAccessService = EFAccessService.RFU;
          break;
      }

      // This bit is inverted: a cleared bit means the card has an MF.
      if ((cardServiceData & 0x01) == 0x00) {
        this.cardWithMf = true;
      } else {
        this.cardWithMf = false;
      }
    }

    private void interpretInitialAccessData(TLV tlv) {
      // Lengths 0, 3 and 4 are rejected. Any length of 5 or more is treated as a complete command
      // below.
      if ((tlv.getValueLength() != 1) && (tlv.getValueLength() != 2) && (tlv.getValueLength() < 5)){
        throw new IllegalArgumentException("length of initial access data has to be '1', '2', or >= '5'");
      }
      
      switch(tlv.getValueLength()) {
        case 1:
          this.initialAccessData = InitialAccessData.READ_BINARY;
          // The single value byte is used as the expected length of a READ BINARY of the current
          // EF.
          this.initialAccessCommand = new APDUCommand("READ BINARY", 0x00, 0xB0, 0x00, 0x00, tlv.getValue()[0]);
          break;
        case 2:
          byte byte1 = tlv.getValue()[0];
          byte byte2 = tlv.getValue()[1];
          
          // The mask 0x60 tests b7 and b6. Both must be zero, which leaves b8 as the read-binary
          // flag and b5..b1 as the short EF identifier.
          if ((byte1 & 0x60) != 0) {
            throw new IllegalArgumentException("bits b7 to b6 of first value byte of the initial access data have to be '00'");
          }
          
          this.shortEFIdentifier = (byte) (byte1 & 0x1F);
          if ((byte1 & 0x80) == 0x80) {
            this.initialAccessData = InitialAccessData.STRUCTURED_READ_BINARY;
            // byte1 is passed unchanged, flag bit and SFI included. byte2 takes the same last
            // argument as the one-byte value does.
            this.initialAccessCommand = new APDUCommand("READ BINARY", 0x00, 0xB0, byte1, 0x00, byte2);
          } else {
            this.initialAccessData = InitialAccessData.STRUCTURED_READ_RECORD;
            // Builds P2 as (SFI << 3) + 6, reading from record 1 in P1 up to the last. For
            // example, SFI 0x01 gives 0x0E, and SFI 0x1F gives 0xFE.
            this.initialAccessCommand = new APDUCommand(String.format("READ RECORD [records from 1, SFI %d]", shortEFIdentifier), 0x00, 0xB2, 0x01, (this.shortEFIdentifier << 3) + 0x06, byte2);
          }
          break;
        default:    // length >= 5: value is a complete APDU command
          this.initialAccessData = InitialAccessData.COMPLETE_APDU;
          this.initialAccessCommand = new APDUCommand(tlv.getValue());
          break;
      }
    }

    /**
     * Resets every card-capabilities field before parsing. A repeated tag then does not keep flags
     * from the earlier one, and function tables missing from a shorter value read as false. The
     * cases below fall through, so a value of length 3 fills tables 3, 2 and 1.
     */
    @SuppressFBWarnings("SF_SWITCH_FALLTHROUGH")
    private void interpretCardCapabilities(TLV tlv) {
      /*
       * The cases of the switch intentionally fall through: a longer value also contains the function tables of the shorter ones.
       */
      this.functionTable1Supported = false;
      this.functionTable2Supported = false;
      this.functionTable3Supported = false;
      this.dfSelectionByFullName = false;
      this.dfSelectionByPartialName = false;
      this.dfSelectionByPath = false;
      this.dfSelectionByFileIdentifier = false;
      this.dfSelectionImplicit = false;
      this.shortEFSupported = false;
      this.recordNumberSupported = false;
      this.recordIdentifierSupported = false;
      this.efOfTLVStructureSupported = false;
      this.behaviourOfWriteFunction = WRITE_BEHAVIOUR.NOT_SET;
      this.valueFFForFirstTLVTagValid = false;
      this.commandChainingSupported = false;
      this.extendedLeLcFields = false;
      this.logicalChannelSupported = false;
      this.logicalChannelAssignmentByCard = false;
      this.logicalChannelAssignmentByInterfaceDevice = false;
      this.maximumNumberOfLogicalChannels = 0;
      
      if ((tlv.getValueLength() < 1) || (tlv.getValueLength() > 5)) {
        throw new IllegalArgumentException("length of card capabilities has to be in range [1..5]");
      }
      byte[] values = tlv.getValue();
      switch(tlv.getValueLength()) {
        // Lengths 4 and 5 are accepted, but only the first three bytes are interpreted.
        case 5: case 4: case 3:
          this.functionTable3Supported = true;
          if ((values[2] & 0x80) == 0x80) {
            this.commandChainingSupported = true;
          }
          if ((values[2] & 0x40) == 0x40) {
            this.extendedLeLcFields = true;
          }
          if ((values[2] & 0x10) == 0x10) {
            this.logicalChannelAssignmentByCard = true;
          }
          if ((values[2] & 0x08) == 0x08) {
            this.logicalChannelAssignmentByInterfaceDevice = true;
          }
          // Logical channels count as supported only if at least one assignment method bit is set.
          if (this.logicalChannelAssignmentByCard || this.logicalChannelAssignmentByInterfaceDevice) {
            this.logicalChannelSupported = true;
          }
          // The low three bits encode channels minus one, with 7 standing for 8 or more. For
          // example, 0x03 gives 4 channels.
          if ((values[2] & 0x07) == 0x07) {
            this.maximumNumberOfLogicalChannels = 8;
          } else {
            this.maximumNumberOfLogicalChannels = (values[2] & 0x07) + 1;
          }
        // Falls through on purpose from the three-byte case.
        case 2:
          this.functionTable2Supported = true;
          if ((values[1] & 0x80) == 0x80) {
            this.efOfTLVStructureSupported = true;
          }
          // The mask 0x60 has exactly four results and all are handled, so NOT_SET remains only
          // when table 2 is absent.
          switch (values[1] & 0x60) {
            case 0x00:
              this.behaviourOfWriteFunction = WRITE_BEHAVIOUR.ONE_TIME_WRITE;
              break;
            case 0x60:
              this.behaviourOfWriteFunction = WRITE_BEHAVIOUR.WRITE_AND;
              break;
            case 0x40:
              this.behaviourOfWriteFunction = WRITE_BEHAVIOUR.WRITE_OR;
              break;
            case 0x20:
              this.behaviourOfWriteFunction = WRITE_BEHAVIOUR.PROPRIETARY;
              break;
          }
          if ((values[1] & 0x10) == 0x10) {
            this.valueFFForFirstTLVTagValid = true;
          }
          // The data unit size is 2 to the power of the low nibble. For example, nibble 2 gives 4
          // and nibble 0 gives 1.
          this.dataUnitSize = (int) Math.pow(2, getLowNibble(values[1]));
        // Falls through on purpose from the two-byte case.
        case 1:
          this.functionTable1Supported = true;
          if ((values[0] & 0x80) == 0x80) {
            this.dfSelectionByFullName = true;
          }
          if ((values[0] & 0x40) == 0x40) {
            this.dfSelectionByPartialName = true;
          }
          if ((values[0] & 0x20) == 0x20) {
            this.dfSelectionByPath = true;
          }
          if ((values[0] & 0x10) == 0x10) {
            this.dfSelectionByFileIdentifier = true;
          }
          if ((values[0] & 0x08) == 0x08) {
            this.dfSelectionImplicit = true;
          }
          if ((values[0] & 0x04) == 0x04) {
            this.shortEFSupported = true;
          }
          if ((values[0] & 0x02) == 0x02) {
            this.recordNumberSupported = true;
          }
          if ((values[0] & 0x01) == 0x01) {
            this.recordIdentifierSupported = true;
          }
          break;
        default:
          throw new IllegalArgumentException("length of card capabilities has to be in range [1..5]");
      }
    }

    /**
     * Clears the previous status first, so a later status TLV replaces an earlier one completely.
     * Length 1 holds the life cycle byte only, length 2 the status word only (life cycle NOT_SET),
     * and length 3 both.
     */
    private void interpretStatusInformation(byte[] statusInfo) {
      this.lifeCycleStatus = null;
      this.status = NON_EXISTING_INDICATOR;
      switch(statusInfo.length) {
        case 1:
          this.lifeCycleStatus = new LifeCycleStatus(statusInfo[0]);
          break;
        case 2:
          this.lifeCycleStatus = new LifeCycleStatus(LifeCycleStatus.STATE.NOT_SET);
          // The status word is big endian. For example, bytes 90 00 give 0x9000.
          this.status = ((statusInfo[0] & 0xFF) << 8) | (statusInfo[1] & 0xFF);
          break;
        case 3:
          this.lifeCycleStatus = new LifeCycleStatus(statusInfo[0]);
          this.status = ((statusInfo[1] & 0xFF) << 8) | (statusInfo[2] & 0xFF);
          break;
        default:
          throw new IllegalArgumentException("length of status information has to be in range [1..3]");
      }
    }

    /**
     * Masking before the shift prevents sign extension. For example, 0x9A gives 9, not a negative
     * value.
     */
    private int getHighNibble(byte value) {
      return (value & 0xF0) >> 4;
    }

    private int getLowNibble(byte value) {
      return (value & 0x0F);
    }

    @Override
    @SuppressFBWarnings(value = "VA_FORMAT_STRING_USES_NEWLINE", justification = "unformatted strings use \\n anyways")
    public String toString() {
      StringBuilder histBytes = new StringBuilder();
      String indentCategory = "     ";
      String indentParam = indentCategory+"     ";
      
      histBytes.append("*************** Historical Bytes ***************\n");
      // getValue returns the enum's fixed value, so a proprietary category is shown as 0xFF
      // whatever the first byte was.
      histBytes.append(String.format("Category Indicator = 0x%02X --> %s\n", this.categoryIndicator.getValue() & 0xFF, this.categoryIndicator.toString()));
      switch (this.categoryIndicator) {
        case STATUS_INFO_NON_TLV:
          histBytes.append("************* Status non TLV coded *************\n");
          histBytes.append(String.format("Status field:     %s\n", StringUtil.toHexString(this.statusInformationNonTLV, 2)));
          histBytes.append(String.format("Life Cycle State: %s\n", this.lifeCycleStatus.getStatus().toString()));
          histBytes.append(String.format("Status:           %04X\n", this.status & 0xFFFF));
          break;
        case DIR_DATA:
          histBytes.append("******************* DIR Data *******************\n");
          histBytes.append(String.format("Directory Data reference: %02X\n" , this.dirDataRefernce & 0xFF));
          break;
        case STATUS_INFO_TLV:
          histBytes.append("*************** Status TLV coded ***************\n");
          histBytes.append(indentCategory + "**** Country Indicator\n");
          if (this.bCountryIndicator) {
            histBytes.append(indentParam + String.format("Country Indicator:           %06X\n", this.countryIndicator & 0xFFFFFF));
            histBytes.append(indentParam + String.format("National Country Indicator:  %04X\n", this.nationalCountryIndicator & 0xFFFF));
          } else {
            histBytes.append(indentParam + "Country Indicator: n/a\n");
          }

          histBytes.append(indentCategory + "**** Issuer Indicator\n");
          if (this.bIssuerIndicator) {
            histBytes.append(indentParam + String.format("Major Industry Identifier:         %s\n", this.mii.toString()));
            if (this.mii == MII.NATIONAL){
              histBytes.append(indentParam + String.format("Country Number:            %06d\n", this.countryNumber & 0x0FFFFFF));
              histBytes.append(indentParam + String.format("National Number:           %04d\n", this.nationalNumber & 0x0FFFF));
            }
            histBytes.append(indentParam + String.format("Issuer Identifier Number:          %d\n", this.iin));
            histBytes.append(indentParam + String.format("Individual Account Identification: %d\n", this.iai));
          } else {
            histBytes.append(indentParam + "Issuer Indicator: n/a\n");
          }

          histBytes.append(indentCategory + "**** Card Service Data\n");
          if (this.bCardServiceData) {
            histBytes.append(indentParam + String.format("Selection by full DF name:          %b\n", this.selectionByFullDFName));
            histBytes.append(indentParam + String.format("Selection by partial DF name:       %b\n", this.selectionByPartialDFName));
            histBytes.append(indentParam + String.format("Data Objects available in DIR file: %b\n", this.dataObjectsAvailableInDirFile));
            histBytes.append(indentParam + String.format("Data Objects available in ATR file: %b\n", this.dataObjectsAvailableInATRFile));
            histBytes.append(indentParam + String.format("EF Aceess Service:                  %s\n", this.efAccessService.toString()));
            histBytes.append(indentParam + String.format("Card has MF:                        %b\n", cardWithMf));
          } else {
            histBytes.append(indentParam + "Card Service Data: n/a\n");
          }

          histBytes.append(indentCategory + "**** Initial Access Data\n");
          if (this.bInitialAccessData) {
            histBytes.append(indentParam + String.format("Initial Access Data:         %s\n", this.initialAccessData.toString()));
            histBytes.append(indentParam + String.format("Initial Access Data Command: %s\n", this.initialAccessCommand.toString()));
            // The byte field widens to int, so -1 compares equal to NON_EXISTING_INDICATOR.
            if (this.shortEFIdentifier != NON_EXISTING_INDICATOR) {
              histBytes.append(indentParam + String.format("Short EF Identifier:         %02X\n", this.shortEFIdentifier & 0xFF));
            }
            histBytes.append("\n");
          } else {
            histBytes.append(indentParam + "Initial Access Data: n/a\n");
          }

          histBytes.append(indentCategory + "**** Card Issuer data\n");
          if (this.bCardIssuerData) {
            histBytes.append(indentParam + String.format("Card Issuer Data: %s\n", StringUtil.toHexString(this.cardIssuerData, 2)));
          } else {
            histBytes.append(indentParam + "Card Issuer Data: n/a\n");
          }

          histBytes.append(indentCategory + "**** Pre Issuing Data\n");
          if (this.bPreIssuingData) {
            histBytes.append(indentParam + String.format("Pre Issuing Data: %s\n", StringUtil.toHexString(this.preIssuingData, 2)));
          } else {
            histBytes.append(indentParam + "Pre Issuing Data: n/a\n");
          }

          histBytes.append(indentCategory + "**** Card Capabilities\n");
          if (this.bCardCapabilities) {
            histBytes.append(indentParam + String.format("Function Table 1: %b\n", this.functionTable1Supported));
            if (this.functionTable1Supported) {
              histBytes.append(indentParam + String.format("  DF Selection by full name:          %b\n", this.dfSelectionByFullName));
              histBytes.append(indentParam + String.format("  DF Selection by partial name:       %b\n", this.dfSelectionByPartialName));
              histBytes.append(indentParam + String.format("  DF Selection by path:               %b\n", this.dfSelectionByPath));
              histBytes.append(indentParam + String.format("  DF Selection by File Identifier:    %b\n", this.dfSelectionByFileIdentifier));
              histBytes.append(indentParam + String.format("  Implicit DF Selection:              %b\n", this.dfSelectionImplicit));
              histBytes.append(indentParam + String.format("  Short EF supported:                 %b\n", this.shortEFSupported));
              histBytes.append(indentParam + String.format("  Record Number supported:            %b\n", this.recordNumberSupported));
              histBytes.append(indentParam + String.format("  Record Identifier supported:        %b\n", this.recordIdentifierSupported));
            }
            histBytes.append("\n");
            histBytes.append(indentParam + String.format("Function Table 2: %b\n", this.functionTable2Supported));
            if (this.functionTable2Supported) {
              histBytes.append(indentParam + String.format("  TLV Structure for EF supported: %b\n", this.efOfTLVStructureSupported));
              histBytes.append(indentParam + String.format("  Behaviour of Write Function:    %s\n", this.behaviourOfWriteFunction.toString()));
              histBytes.append(indentParam + String.format("  FF for first TLV Tag valid:     %b\n", this.valueFFForFirstTLVTagValid));
              histBytes.append(indentParam + String.format("  Data Unit Size [quartets]:      %d\n", this.dataUnitSize));
            }
            histBytes.append("\n");
            histBytes.append(indentParam + String.format("Function Table 3: %b\n", this.functionTable3Supported));
            if (this.functionTable3Supported) {
              histBytes.append(indentParam + String.format("  Command Chaining supported:         %b\n", this.commandChainingSupported));
              histBytes.append(indentParam + String.format("  Extended Le Lc Fields supported:    %b\n", this.extendedLeLcFields));
              histBytes.append(indentParam + String.format("  Logical Channels supported:         %b\n", this.logicalChannelSupported));
              histBytes.append(indentParam + String.format("  Logical Channel Assignment by Card: %b\n", this.logicalChannelAssignmentByCard));
              histBytes.append(indentParam + String.format("  Logical Channel Assignment by IFD:  %b\n", this.logicalChannelAssignmentByInterfaceDevice));
              // A value of 8 stands for the encoding "8 or more".
              if (this.maximumNumberOfLogicalChannels >= 8) {
                histBytes.append(indentParam + "  Maximum Number of Logical Channels: 8 or more\n");
              } else {
                histBytes.append(indentParam + String.format("  Maximum Number of Logical Channels: %d\n", this.maximumNumberOfLogicalChannels));
              }
            }
            histBytes.append("\n");
          } else {
            histBytes.append(indentParam + "Card Capabilities: n/a\n");
          }

          histBytes.append(indentCategory + "**** Status Information\n");
          if (this.bStatusInformation) {
            // NOT_SET comes from a two-byte status information without a life cycle byte.
            if ((this.lifeCycleStatus == null) || (this.lifeCycleStatus.getStatus() == LifeCycleStatus.STATE.NOT_SET)) {
              histBytes.append(indentParam + "Life Cycle Status:  n/a\n");
            } else {
              histBytes.append(indentParam + String.format("Life Cycle Status:  %s\n", this.lifeCycleStatus.getStatus().toString()));
            }
            // NON_EXISTING_INDICATOR remains when the status information held only a life cycle
            // byte.
            if (this.status == NON_EXISTING_INDICATOR) {
              histBytes.append(indentParam + "Status:             n/a\n");
            } else {
              histBytes.append(indentParam + String.format("Status:             %04X\n", this.status & 0x0FFFF));
            }
            histBytes.append("\n");
          } else {
            histBytes.append(indentParam + "Status Information: n/a\n");
          }

          histBytes.append(indentCategory + "**** Application Identifier\n");
          if (this.bApplicationIdentifier) {
            histBytes.append(indentParam + String.format("AID: %s\n", this.applicationIdentifier.toString()));
          } else {
            histBytes.append(indentParam + "AID: n/a\n");
          }

          break;
        case PROPRIETARY:
          histBytes.append("*************** Proprietary Data ***************\n");
          histBytes.append(String.format("Proprietary Data: %s\n", StringUtil.toHexString(this.proprietaryData, 2)));
          
          break;
        default:
          throw new IllegalArgumentException("Invalid category indicator");
      }
      
      // Trims the trailing newline of the last section.
      return histBytes.toString().trim();
    }

  }

}
