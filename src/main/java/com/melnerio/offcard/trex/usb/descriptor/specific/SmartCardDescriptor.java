/*
 * Parses a USB smart-card class descriptor into separate fields, classifies the reader as CCID or
 * ICCD, renders a readable dump and validates the field values. The constructor reads every field
 * from fixed byte offsets of the wrapped SCData. It then settles smartCardType, either from the
 * caller's value or from the low word of dwFeatures. getPrintable and doContentCheck both work
 * from those parsed fields, and only type 2 triggers the detailed rule set in doContentCheckIccd,
 * whose failures are reported through addErrorMessage.
 */
package com.melnerio.offcard.trex.usb.descriptor.specific;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.usb.USBUtil;

public class SmartCardDescriptor extends ClassSpecificDescriptor {
	
    int bcdCCID = 0; // Smartcard spec. Release-
    short bMaxSlotIndex = 0; // Number of slots.
    short bVoltageSupport = 0; // Voltage support.
    long dwProtocols = 0; // Supported protocols.
    long dwDefaultClock = 0; // Default ICC clock frequency in kHz.
    long dwMaximumClock = 0; // Max. supported ICC clock frequency in kHz.
    short bNumClockSupported = 0; // Reserved. Always 0.
    long dwDataRate = 0; // Default ICC I/O data rate in bps.
    long dwMaxDataRate = 0; // Max ICC I/O data rate in bps.
    short bNumDataRatesSupported = 0; // Reserved. Always 0.
    long dwMaxIFSD = 0; // Max IFSD, only relevant for T=1.
    long dwSynchProtocols = 0; // Reserved. Always 0.
    long dwMechanical = 0; // Mechanical support (only latter 4 bit).
    long dwFeatures = 0; // Logical ORed supported features.
    long dwMaxCCIDMessageLength = 0; // CCID max. data block size + header.
    short bClassGetResponse = 0; // Reserved. 08h for CCID type, FFh otherwise.
    short bClassEnvelope = 0; // Reserved. 08h for CCID type, FFh otherwise.
    int wLcdLayout = 0; // Reserved. Always 0.
    short bPINSupport = 0; // Bit 0 (PIN verification): 0 for CCID type. Bit 1 (PIN Modification): 0 for CCID type.
    short bMaxCCIDBusySlots = 0; // Reserved.
    /**
     * Holds 0 only before detection, then 1 for CCID and 2 for ICCD. Any other non-zero value
     * passed in is kept as given, printed as "Type Undefined" and gets only the general content
     * checks.
     */
    int smartCardType = 0;

    /**
     * Parses the whole descriptor eagerly, so every getter returns values read here unless a
     * setter has changed them since.
     */
    public SmartCardDescriptor( SCData desc, int pSmartCardType ) {
        super( 0x0B, desc );
        // A type mismatch is only logged to stderr and does not stop construction, so a wrongly
        // typed buffer still has its fields parsed.
        if( !isDeviceDescriptorValid(0x0B, getDescriptorType()) ) {
            System.err.println("Wrong descriptor type for SmartCard: "+byte2hex( getDescriptorType() ));
        }

        // Offsets follow the smart-card class descriptor layout: a 2-byte field at 2, single bytes
        // at 4 and 5, then 4-byte fields at 6, 10 and 14. The layout continues to the last byte at
        // 53, giving 54 bytes (0x36), which is the length doContentCheck requires.
        bcdCCID = getShort( 2 );
        bMaxSlotIndex = getByte( 4 );
        bVoltageSupport = getByte( 5 ); // 1, 3 (3 = 1 | 2)
        dwProtocols = getInt( 6 ); // 1 = T0; 2 = T1; 3 = T0 and T1
        dwDefaultClock = getInt( 10 ); // kHz
        dwMaximumClock = getInt( 14 ); // kHz
        bNumClockSupported = getByte( 18 ); // Always 0
        dwDataRate = getInt( 19 ); // bps
        dwMaxDataRate = getInt( 23 ); // bps
        bNumDataRatesSupported = getByte( 27 ); // Always 0
        dwMaxIFSD = getInt( 28 );
        dwSynchProtocols = getInt( 32 );
        dwMechanical = getInt( 36 );
        dwFeatures = getInt( 40 ); // Low word 0x0840 marks an ICCD
        dwMaxCCIDMessageLength = getInt( 44 );
        bClassGetResponse = getByte( 48 );
        bClassEnvelope = getByte( 49 );
        wLcdLayout = getShort( 50 );
        bPINSupport = getByte( 52 );
        bMaxCCIDBusySlots = getByte( 53 );

        // A non-zero caller value is taken as is and dwFeatures is not consulted, so the caller
        // can force CCID or ICCD handling.
        smartCardType = pSmartCardType;
        if( smartCardType == 0 ) { // This is checked by getting other parameters.
            // For example, a dwFeatures whose low word is 0x0840, such as 0x00020840, yields type
            // 2. Any other low word, including 0, falls back to type 1, so detection never leaves
            // the type at 0.
            int sendUsbIccValidRequests = USBUtil.getLowWord( dwFeatures );
            if( sendUsbIccValidRequests == 0x840 ) {
                smartCardType = 2; // ICCD
            } else {
                smartCardType = 1; // CCID
            }
        }
    }

    public SmartCardDescriptor( SCData desc ) {
        this( desc, 0 ); // Type is determined from parameters given by ICC
    }

    /**
     * Builds a multi-line dump, each line indented and prefixed with a newline. The type label in
     * the header comes from smartCardType, so it reflects either detection or the value forced at
     * construction.
     */
    public String getPrintable() {
        StringBuilder sb = new StringBuilder(512);
        String s = "";

        switch( smartCardType ) {
            case 1: s = "Type CCID"; break;
            case 2: s = "Type ICCD"; break;
            default: s = "Type Undefined"; break;
        }

        sb.append( "\n    === SMARTCARD DESCRIPTOR ("+s+") ===" );
        sb.append( "\n    Length of Descriptor = " + byte2hex(getDescriptorLength() ));
        sb.append( "\n    Descriptor Type = "+byte2hex(getDescriptorType() ) );
        sb.append( "\n    CCID Spec Version = "+short2hex(getBcdCCID() ) );
        sb.append( "\n    Max Slot Index = "+byte2hex(getBMaxSlotIndex() ) );
        sb.append( "\n    Voltage Support = "+byte2hex(getBVoltageSupport() ) );
        s = "";
        // Only the exact values 1, 2 and 3 get a protocol name. A value such as 0x07 prints only
        // its hex form with no suffix.
        if( getDwProtocols() == 0x01 ) {
            s = " = T=0";
        }
        if( getDwProtocols() == 0x02 ) {
            s = " = T=1";
        }
        if( getDwProtocols() == 0x03 ) {
            s = " = T=0 and T=1";
        }
        sb.append( "\n    Protocols = "+int2hex(getDwProtocols() )+s);
        sb.append( "\n    Default Clock = "+int2hex(getDwDefaultClock() )+" = "+getDwDefaultClock() );
        sb.append( "\n    Maximum Clock = "+int2hex(getDwMaximumClock() )+" = "+getDwMaximumClock() );
        sb.append( "\n    Num Clock Supported = "+byte2hex(getBNumClockSupported() ) );
        sb.append( "\n    Data Rate = "+int2hex(getDwDataRate() )+" = "+getDwDataRate() );
        sb.append( "\n    Max Data Rate = "+int2hex(getDwMaxDataRate() )+" = "+getDwMaxDataRate() );
        sb.append( "\n    Num Data Rates Supported = "+byte2hex(getBNumDataRatesSupported() ) );
        sb.append( "\n    Max IFSD = "+int2hex(getDwMaxIFSD() )+" = "+getDwMaxIFSD() );
        sb.append( "\n    Synch Protocols = "+int2hex(getDwSynchProtocols() ) );
        sb.append( "\n    Mechanical = "+int2hex(getDwMechanical() ) );
        // The high word of dwFeatures selects the exchange-level label. For example, 0x00040840
        // gives 0x0004, "Short and extended APDU level exchanges", while an unlisted level such as
        // 0x0001 prints the raw hex only.
        int levelExchange = USBUtil.getHighWord( getDwFeatures() );
        s = "";
        if( levelExchange==0x0000 ) {
            s = " = Character level exchanges";
        }
        // Short APDU level exchanges.
        if( levelExchange==0x0002 ) {
            s = " = Short APDU level exchanges";
        }
        // Short and extended APDU level exchanges.
        if( levelExchange==0x0004 ) {
            s = " = Short and extended APDU level exchanges";
        }
        sb.append( "\n    Features = "+int2hex(getDwFeatures() ) + s );
        sb.append( "\n    Max CCID Message Length = "+int2hex(getDwMaxCCIDMessageLength() )+" = "+getDwMaxCCIDMessageLength() );
        sb.append( "\n    Class Get Response = "+byte2hex(getBClassGetResponse() ) );
        sb.append( "\n    Class Envelope = "+byte2hex(getBClassEnvelope() ) );
        sb.append( "\n    LCD Layout = "+short2hex(getWLcdLayout() ) );
        sb.append( "\n    PIN Support = "+byte2hex(getBPINSupport() ) );
        sb.append( "\n    Max CCID Busy Slots = "+byte2hex(getBMaxCCIDBusySlots() ) );

        return sb.toString();
    }

    public int getBcdCCID() {
        return bcdCCID;
    }

    public void setBcdCCID( int bcdCCID ) {
        this.bcdCCID = bcdCCID;
    }

    public short getBMaxSlotIndex() {
        return bMaxSlotIndex;
    }

    public void setBMaxSlotIndex( short maxSlotIndex ) {
        bMaxSlotIndex = maxSlotIndex;
    }

    public short getBVoltageSupport() {
        return bVoltageSupport;
    }

    public void setBVoltageSupport( short voltageSupport ) {
        bVoltageSupport = voltageSupport;
    }

    public long getDwProtocols() {
        return dwProtocols;
    }

    public void setDwProtocols( long dwProtocols ) {
        this.dwProtocols = dwProtocols;
    }

    public long getDwDefaultClock() {
        return dwDefaultClock;
    }

    public void setDwDefaultClock( long dwDefaultClock ) {
        this.dwDefaultClock = dwDefaultClock;
    }

    public long getDwMaximumClock() {
        return dwMaximumClock;
    }

    public void setDwMaximumClock( long dwMaximumClock ) {
        this.dwMaximumClock = dwMaximumClock;
    }

    public short getBNumClockSupported() {
        return bNumClockSupported;
    }

    public void setBNumClockSupported( short numClockSupported ) {
        bNumClockSupported = numClockSupported;
    }

    public long getDwDataRate() {
        return dwDataRate;
    }

    public void setDwDataRate( long dwDataRate ) {
        this.dwDataRate = dwDataRate;
    }

    public long getDwMaxDataRate() {
        return dwMaxDataRate;
    }

    public void setDwMaxDataRate( long dwMaxDataRate ) {
        this.dwMaxDataRate = dwMaxDataRate;
    }

    public short getBNumDataRatesSupported() {
        return bNumDataRatesSupported;
    }

    public void setBNumDataRatesSupported( short numDataRatesSupported ) {
        bNumDataRatesSupported = numDataRatesSupported;
    }

    public long getDwMaxIFSD() {
        return dwMaxIFSD;
    }

    public void setDwMaxIFSD( long dwMaxIFSD ) {
        this.dwMaxIFSD = dwMaxIFSD;
    }

    public long getDwSynchProtocols() {
        return dwSynchProtocols;
    }

    public void setDwSynchProtocols( long dwSynchProtocols ) {
        this.dwSynchProtocols = dwSynchProtocols;
    }

    public long getDwMechanical() {
        return dwMechanical;
    }

    public void setDwMechanical( long dwMechanical ) {
        this.dwMechanical = dwMechanical;
    }

    public long getDwFeatures() {
        return dwFeatures;
    }

    /**
     * Changing dwFeatures here does not re-run the CCID/ICCD detection done in the constructor, so
     * smartCardType keeps its earlier value.
     */
    public void setDwFeatures( long dwFeatures ) {
        this.dwFeatures = dwFeatures;
    }

    public long getDwMaxCCIDMessageLength() {
        return dwMaxCCIDMessageLength;
    }

    public void setDwMaxCCIDMessageLength( long dwMaxCCIDMessageLength ) {
        this.dwMaxCCIDMessageLength = dwMaxCCIDMessageLength;
    }

    public short getBClassGetResponse() {
        return bClassGetResponse;
    }

    public void setBClassGetResponse( short classGetResponse ) {
        bClassGetResponse = classGetResponse;
    }

    public short getBClassEnvelope() {
        return bClassEnvelope;
    }

    public void setBClassEnvelope( short classEnvelope ) {
        bClassEnvelope = classEnvelope;
    }

    public int getWLcdLayout() {
        return wLcdLayout;
    }

    public void setWLcdLayout( int lcdLayout ) {
        wLcdLayout = lcdLayout;
    }

    public short getBPINSupport() {
        return bPINSupport;
    }

    public void setBPINSupport( short support ) {
        bPINSupport = support;
    }

    public short getBMaxCCIDBusySlots() {
        return bMaxCCIDBusySlots;
    }

    public void setBMaxCCIDBusySlots( short maxCCIDBusySlots ) {
        bMaxCCIDBusySlots = maxCCIDBusySlots;
    }

    /**
     * Marks the check as done and presets the result to valid. It then applies length, type and
     * version checks to every descriptor, and runs the ICCD rules only for type 2. The return
     * value is read from contentValid after all checks, not from doContentCheckIccd's own return,
     * so both methods report through the shared addErrorMessage state.
     */
    protected boolean doContentCheck() {
        contentCheckDone = true;
        contentValid = true;

        String em = "bLength != 0x36";
        if( bLength != 0x36 ) {
            addErrorMessage( em );
        }
        em = "Descriptor type not 0x21";
        if( bDescriptorType != 0x21 ) {
            addErrorMessage( em );
        }
        em = "CCID Spec. Release < 1.0";
        // bcdCCID is binary-coded decimal, so 0x0100 means release 1.00. A value of 0x0110 passes,
        // and 0x0099 fails.
        if( bcdCCID < 0x100 ) {
            addErrorMessage( em );
        }
        if( smartCardType == 2 ) {
            doContentCheckIccd();
        }

        return contentValid;
    }

    /**
     * Each rule is tested independently and adds its own message, so one descriptor can collect
     * many messages in a single pass instead of stopping at the first failure.
     */
    private boolean doContentCheckIccd() {
        String em = " Slot Index > 0";
        if( bMaxSlotIndex > 0 ) {
            addErrorMessage( em );
        }
        em = "Voltage Support != 1";
        if( bVoltageSupport != 1 ) {
            addErrorMessage( em );
        }
        em = "Protocols != T=0 or T=1";
        // ICCD accepts exactly one protocol: 1 (T=0) or 2 (T=1). The combined value 3, accepted by
        // getPrintable as "T=0 and T=1", is reported here.
        if( (dwProtocols != 1) && (dwProtocols != 2)) {
            addErrorMessage( em );
        }
        em = "Default Clock != 3.58MHz";
        // Clocks are in kHz, so 3580 is 3.58 MHz, and both default and maximum must equal it
        // exactly.
        if( dwDefaultClock != 3580 ) {
            addErrorMessage( em );
        }
        em = "Maximum Clock != 3.58MHz";
        if( dwMaximumClock != 3580 ) {
            addErrorMessage( em );
        }
        em = "Default Clock != 0";
        if( bNumClockSupported != 0 ) {
            addErrorMessage( em );
        }
        em = "Data Rate != 9600bps";
        if( dwDataRate != 9600 ) {
            addErrorMessage( em );
        }
        em = "Max Data Rate != 9600bps";
        if( dwMaxDataRate != 9600 ) {
            addErrorMessage( em );
        }
        em = "Default Data Rate != 0";
        if( bNumDataRatesSupported != 0 ) {
            addErrorMessage( em );
        }
        em = "Wrong Max IFSD for T=1";
        // IFSD is checked only when the protocol is T=1 (2) and must then be 0xFE, which is 254.
        // For T=0 any IFSD value passes.
        if( dwProtocols == 2 ) {
            if( dwMaxIFSD != 0xFE ) {
                addErrorMessage( em );
            }
        }
        em = "ISO7816-3 != 0";
        if( dwSynchProtocols != 0 ) {
            addErrorMessage( em );
        }
        em = "Mechanical != 0";
        if( dwMechanical != 0 ) {
            addErrorMessage( em );
        }
        // ICCD validated using low and high word.
        int sendUsbIccValidRequests = USBUtil.getLowWord( dwFeatures );
        int dataExchangeLevel = USBUtil.getHighWord( dwFeatures );
        em = "Low word in Feature != 0x0840";
        if( sendUsbIccValidRequests != 0x840 ) {
            addErrorMessage( em );
        }
        em = "Invalid Data Exchange Level";
        // The high word of dwFeatures must be one of the three levels named in getPrintable: 0, 2
        // or 4.
        if( dataExchangeLevel != 0
            && dataExchangeLevel != 2
            && dataExchangeLevel != 4 ) {
            addErrorMessage( em );
        }
        em = "Wrong data Exchange Level for T=0";
        // Exchange level and protocol must pair up: level 0 requires T=0 (1), and levels 2 and 4
        // require T=1 (2). For example, dwProtocols 1 with high word 0x0002 adds the T=1 message.
        if( dataExchangeLevel == 0 && dwProtocols != 1 ) {
            addErrorMessage( em );
        }
        em = "Wrong data Exchange Level for T=1";
        if( dataExchangeLevel == 2 && dwProtocols != 2 ) {
            addErrorMessage( em );
        }
        // Level 4 reuses the T=1 message set above, so levels 2 and 4 produce identical text when
        // mismatched.
        if( dataExchangeLevel == 4 && dwProtocols != 2 ) {
            addErrorMessage( em );
        }
        em = "Wrong Max. CCID Message Length";
        // The bounds are inclusive: 0x0105 is 261 and 0x10012 is 65554, so 261 passes and 260
        // fails.
        if( dwMaxCCIDMessageLength < 0x0105
            || dwMaxCCIDMessageLength > 0x10012 ) {
            addErrorMessage( em );
        }
        em = "Class Get Response != 0xFF";
        // For ICCD both class bytes must be exactly 0xFF, as the field comments note for non-CCID
        // types.
        if( bClassGetResponse != 0xFF ) {
            addErrorMessage( em );
        }
        em = "Class Envelope != 0xFF";
        if( bClassEnvelope != 0xFF ) {
            addErrorMessage( em );
        }
        em = "Lcd Layout != 0";
        if( wLcdLayout != 0 ) {
            addErrorMessage( em );
        }
        em = "Pin Support != 0";
        if( bPINSupport != 0 ) {
            addErrorMessage( em );
        }
        em = "Max Busy Slots != 1";
        // Exactly one busy slot is required, so 0 fails as well as values above 1.
        if( bMaxCCIDBusySlots != 0x01 ) {
            addErrorMessage( em );
        }

        return contentValid;
    }
}
