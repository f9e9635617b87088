package com.melnerio.offcard.terminal;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.BytesReadOnlyRestriction;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/** Supports general ATRs defined in ISO/IEC 7816-3.
 */
public class Atr implements IResetInfo
{
/** XML meta information for Atr.
 */
public interface Xml
{
    XmlElementName ElementName = new XmlElementName("Atr");
    String ValueAttributeName = "Value";
    String NameAttributeName = "Name";
    String GroupElementName = "ResetInfoGroup";
    String ElementElementName = "ResetInfoElement";
};

//defines whether the parsed ATR length must match the supplied number of bytes exactly for the ATR to be valid
static public boolean StrictLengthCheck = true;

static public final int MaxInterfaceIndex = 12;
/**
 * Rfu (-1) marks both an absent interface byte and a reserved table entry, so callers test against
 * Rfu rather than a byte value.
 */
static public final int Rfu = -1;

/**
 * The tables are indexed by a 4-bit nibble of TA1 (16 entries each); reserved nibbles yield Rfu,
 * which callers must handle.
 */
static private final int[] _fiTable =   {372, 372, 558, 744, 1116, 1488, 1860, Rfu, Rfu, 512, 768, 1024, 1536, 2048, Rfu, Rfu};
static private final int[] _diTable =   {Rfu,   1,   2,   4,    8,   16,   32,   64,   12,   20,  Rfu,  Rfu,  Rfu,  Rfu, Rfu, Rfu};
static private final int[] _fmaxTable = {4000000, 5000000, 6000000, 8000000, 12000000, 16000000, 20000000, Rfu, Rfu, 5000000, 7500000, 10000000, 15000000, 20000000, Rfu, Rfu};
/**
 * Indexed by bits 6 and 7 of TB1; indexes 2 and 3 give Rfu.
 */
static private final int[] _iTable =    { 25, 50, Rfu, Rfu };

private Bytes _atr;
private boolean _isValid = false;
private HistoricalBytes _historicalBytes = null;
private boolean _isDirectConvention;
private int _t0 = -1;
private int[] _ta = new int[MaxInterfaceIndex];
private int[] _tb = new int[MaxInterfaceIndex];
private int[] _tc = new int[MaxInterfaceIndex];
private int[] _td = new int[MaxInterfaceIndex];
private String _name = "";

/** Internal constructor.
 */
protected Atr()
{
    // All interface bytes start as absent; parse overwrites only the ones actually present.
    initInterfaceBytes(_ta);
    initInterfaceBytes(_tb);
    initInterfaceBytes(_tc);
    initInterfaceBytes(_td);
}

private void initInterfaceBytes(int[] interfaceBytes)
    {
    for (int i = 0; i < interfaceBytes.length; ++i)
        interfaceBytes[i] = Rfu;
}

/** Constructs ATR with supplied bytes.
 */
public Atr(Bytes atr)
{
    this();
    // The caller's bytes are cloned before being restricted, so later changes by the caller do not
    // affect the parsed values.
    _atr = ((Bytes)atr.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
    parse();
}

/** Constructs ATR from XML definition.
 */
public Atr(Element element) throws XmlLoadException
    {
    this();
    // DOM getAttribute returns an empty string for a missing attribute, which matches the empty
    // default of _name.
    _atr = new Bytes(element.getAttribute(Xml.ValueAttributeName)).setRestriction(BytesReadOnlyRestriction.getInstance(true));
    _name = element.getAttribute(Xml.NameAttributeName);
    parse();
}

/** Construct ATR from string representation.
 */
public Atr(String atr)
    {
    this();
    _atr = new Bytes(atr).setRestriction(BytesReadOnlyRestriction.getInstance(true));
    parse();
}

private void assertValid()
{
    if (!_isValid)
        throw new InvalidDataException("ATR is not valid");
}

/** Determines if specific mode may be changed during communication (TA2 present and Bit 8 not set).
 */
public boolean isSpecificModeChangeable()
{
    int ta2 = getTa(2);
    if (ta2 == Rfu)
        return false;
    return (ta2 & 0x80) == 0;
}

/** Determines if the specific mode values F and D are defined implicitly (TA2 present and Bit 5 set).
 */
public boolean implicitSpecificModeParameters()
{
    int ta2 = getTa(2);
    if (ta2 == Rfu)
        return false;
    return (ta2 & 0x10) == 0x10;
}

/** Determines protocol number for specific mode from TA2, or Rfu if TA2 is absent.
 */
public int getSpecificModeProtocol()
{
    int ta2 = getTa(2);
    if (ta2 == Rfu)
        return Rfu;
    return ta2 & 0xf;
}

/** Obtains optional historical bytes as a structured byte sequence.
 * @throws InvalidDataException if ATR is not valid.
 */
public HistoricalBytes getHistoricalBytes()
{
    assertValid();
    return _historicalBytes;
}

/** Determines maximum waiting for the 1st character when using T=0, obtained from TC2 or default value 10.
 */
public int getWi()
{
    int tc2 = getTc(2);
    // TC2 is used unmodified, so a TC2 of 0 is returned as 0, which the display code shows as RFU.
    return tc2 == Rfu ? 10 : tc2;
}

/** Determines bit rate adjustment integer (D) obtained from TA1 or default value 1.
 */
public int getDi()
{
    int ta1 = getTa(1);
    // The low nibble selects Di. For example, TA1 = 0x96 gives index 6, so Di = 32; a low nibble
    // of 0 or 10..15 yields Rfu.
    return ta1 == Rfu ? 1 : _diTable[ta1 & 0xf];
}

/** Determines clock rate conversion integer (F) obtained from TA1 or default value 372.
 */
public int getFi()
{
    int ta1 = getTa(1);
    // The high nibble selects Fi. For example, TA1 = 0x96 gives index 9, so Fi = 512 and Fmax =
    // 5000000.
    return ta1 == Rfu ? 372 : _fiTable[ta1 >> 4];
}

/** Determines maximum clock frequency obtained from TA1 or default value 5000000.
 */
public int getFmax()
{
    int ta1 = getTa(1);
    return ta1 == Rfu ? 5000000 : _fmaxTable[ta1 >> 4];
}

/** Determines the maximum programming current (I) in mA obtained from TB1 or default value 50.
 */
public int getI()
{
    int tb1 = getTb(1);
    // For example, TB1 = 0x25 gives (0x25 >> 5) & 3 = 1, so I = 50 mA.
    return tb1 == Rfu ? 50 : _iTable[(tb1 >> 5) & 3];
}

/** Determines programming voltage (P) in mV obtained from TB2 or TB1, or 0 (not connected) if both are absent and T=15 is indicated, else default value 5000.
 */
public int getP()
{
    // TB2 takes precedence over TB1. TB2 is in units of 100 mV, so 0x32 (50) gives 5000 mV. TB1's
    // low 5 bits are whole volts, so TB1 = 0x25 gives 5000 mV.
    int tb2 = getTb(2);
    if (tb2 == Rfu)
    {
        int tb1 = getTb(1);
        if (tb1 == Rfu)
            return isProtocolIndicated(15) ? 0 : 5000;
        return (tb1 & 0x1f) * 1000;
    }
    return tb2 * 100;
}

/** Determines extra guard time (N) obtained from TC1 or default value 0.
 */
public int getN()
{
    int tc1 = getTc(1);
    return tc1 == Rfu ? 0 : tc1;
}

/** Determines if clock stop is supported depending on value X (see also getPreferredClockStopState()).
 */
public boolean isClockStopSupported()
{
    return getX() > 0;
}

/** Obtains preferred clock stop state depending on value X.
 @return 0 for preferred L, 1 for preferred H, -1 for no preference or unsupported.
 */
public int getPreferredClockStopState()
{
    // X = 3 and X = 0 both give -1; isClockStopSupported tells them apart.
    switch (getX())
        {
    case 1:
        return 0;
    case 2:
        return 1;
    default:
        return -1;
    }
}

/** Obtains value X for clock stop, depending on TA of first interface byte pair with protocol T=15, or 0 if none is provided.
 */
public int getX()
{
    int ta = getFirstTaForProtocol(15);
    // X is bits 7 and 8 of the first TA for T=15. 0 means no clock stop, 1 is L, 2 is H, 3 is no
    // preference.
    return ta == Rfu ? 0 : (ta >> 6) & 3;
}

/** Obtains value Y for supported classes, depending on TA of first interface byte pair with protocol T=15, or 1 if none is provided.
 */
public int getY()
{
    int ta = getFirstTaForProtocol(15);
    // Y is the low 6 bits. The default of 1 makes class A the only supported class when no T=15 TA
    // is present.
    return ta == Rfu ? 0x01 : ta & 0x3f;
}

/** Determines if class A is supported (TA[i]: 1st occurrence with T=15 present and bit 1 (LSB) set).
 */
public boolean isClassA()
{
    return (getY() & 0x01) == 0x01;
}

/** Determines if class B is supported (TA[i]: 1st occurrence with T=15 present and bit 2 set).
 */
public boolean isClassB()
{
    return (getY() & 0x02) == 0x02;
}

/** Determines if class C is supported (TA[i]: 1st occurrence with T=15 present and bit 3 set).
 */
public boolean isClassC()
{
    return (getY() & 0x04) == 0x04;
}

/** Determines SPU value from TB of the first interface byte pair with protocol T=15, or 0 if none is provided.
 */
public int getSpu()
{
    int tb = getFirstTbForProtocol(15);
    return tb == Rfu ? 0x00 : tb;
}

/** Determines T=1 information field size ifsc (TA[i]: 1st occurrence with T=1).
 */
public int getIfsc()
{
    int ta = getFirstTaForProtocol(1);
    // The first T=1 TA is IFSC as a plain byte; the default is 0x20 (32).
    return ta == Rfu ? 0x20 : ta;
}

/** Determines T=1 character waiting time integer (low nibble of TB: 1st occurrence TB with T=1).
 */
public int getCwi()
{
    int tb = getFirstTbForProtocol(1);
    return tb == Rfu ? 0x0d : tb & 0x0f;    //spec default is: CWI = 13
}

/** Determines T=1 block waiting time integer (high nibble of TB: 1st occurrence TB with T=1).
 */
public int getBwi()
{
    int tb = getFirstTbForProtocol(1);
    // BWI is the high nibble of the first T=1 TB, with a default of 4; CWI in the same byte is the
    // low nibble.
    return tb == Rfu ? 0x04 : tb >> 4;
}

/** Determines if CRC is used (bit 1 of TC: 1st occurrence TC with T=1).
 */
public boolean usesCrc()
{
    int tc = getFirstTcForProtocol(1);
    // usesCrc and usesLrc are always opposite; without a T=1 TC, LRC is assumed.
    return (tc == Rfu) ? false : (tc & 0x01) == 1;
}

/** Determines if LRC is used (negated bit 1 of TC: 1st occurrence TC with T=1).
 */
public boolean usesLrc()
{
    int tc = getFirstTcForProtocol(1);
    return (tc == Rfu) ? true : (tc & 0x01) == 0;
}

/** Obtains interface byte TAi from supplied interface character index or -1 if not present.
 */
public int getTa(int index)
{
    assertValid();
    if (index < 1 || index > MaxInterfaceIndex)
        throw new IllegalArgumentException("index out of range");
    // The index is 1-based as in TAi, while storage is 0-based.
    return _ta[index - 1];
}

/** Determines TAi of the first interface bytes following a TD (TD2 or later) indicating T=protocolNumber, or -1 if none is present.
 * @param protocolNumber between 1 and 15 for T=1, T=2, etc.
 */
public int getFirstTaForProtocol(int protocolNumber)
{
    assertValid();
    if (protocolNumber < 1 || protocolNumber > 15)
        throw new IllegalArgumentException("index out of range");
    int index = getFirstInterfaceByteIndex(protocolNumber);
    return index < 0 ? Rfu : getTa(index);
}

/** Determines TBi of the first interface bytes following a TD (TD2 or later) indicating T=protocolNumber, or -1 if none is present.
 * @param protocolNumber between 1 and 15 for T=1, T=2, etc.
 */
public int getFirstTbForProtocol(int protocolNumber)
{
    assertValid();
    if (protocolNumber < 1 || protocolNumber > 15)
        throw new IllegalArgumentException("index out of range");
    int index = getFirstInterfaceByteIndex(protocolNumber);
    return index < 0 ? Rfu : getTb(index);
}

/** Determines TCi of the first interface bytes following a TD (TD2 or later) indicating T=protocolNumber, or -1 if none is present.
 * @param protocolNumber between 1 and 15 for T=1, T=2, etc.
 */
public int getFirstTcForProtocol(int protocolNumber)
{
    assertValid();
    if (protocolNumber < 1 || protocolNumber > 15)
        throw new IllegalArgumentException("index out of range");
    int index = getFirstInterfaceByteIndex(protocolNumber);
    return index < 0 ? Rfu : getTc(index);
}

/** Determines the 1-based index i of the interface characters TAi, TBi, TCi following the first TD (TD2 or later) indicating T=protocolNumber.
 * If none can be found, -1 is returned.
 * @param protocolNumber between 0 and 15 for T=0, T=1, etc.
 */
private int getFirstInterfaceByteIndex(int protocolNumber)
{
    //TD1 (i=0) is skipped, as it is followed by global interface characters
    for (int i = 0; i < MaxInterfaceIndex && _td[i] != Rfu; ++i)
        if ((_td[i] & 0xf) == protocolNumber && i > 0)
            return i + 2;
    // A match at _td[i] is TD(i+1), which announces the characters of index i+2. That is why i + 2
    // is returned: for example, _td[1] is TD2 and yields 3, meaning TA3/TB3/TC3. The loop stops at
    // the first absent TD, so -1 also covers a chain ending before the protocol appears.
    return -1;
}

/** Obtains interface byte TBi from supplied interface character index or -1 if not present.
 */
public int getTb(int index)
{
    assertValid();
    if (index < 1 || index > MaxInterfaceIndex)
        throw new IllegalArgumentException("index out of range");
    return _tb[index - 1];
}

/** Obtains interface byte TCi from supplied interface character index or -1 if not present.
 */
public int getTc(int index)
{
    assertValid();
    if (index < 1 || index > MaxInterfaceIndex)
        throw new IllegalArgumentException("index out of range");
    return _tc[index - 1];
}

/** Obtains interface byte TDi from supplied interface character index or -1 if not present.
 */
public int getTd(int index)
{
    assertValid();
    if (index < 1 || index > MaxInterfaceIndex)
        throw new IllegalArgumentException("index out of range");
    return _td[index - 1];
}

/** Obtains an array of protocol identifiers for the protocols T=0 and T=1 indicated by TD1, TD2, etc.
 * If TD1 is absent, T=0 is provided implicitly and the array contains T=0 only.
 * Otherwise the array contains T=0 and/or T=1 in this order, as far as indicated; other protocols are ignored.
 * If neither T=0 nor T=1 is indicated, the array will be empty.
 */
public ITransportProtocolId[] getTransportProtocolIds()
{
    assertValid();
    // Without TD1, T=0 is implied and no other protocol can be indicated.
    if (_td[0] == Rfu)  //T0 provided implicitly
        return new ITransportProtocolId[] { TransportProtocolId.T0 };

    boolean t0Present = false;
    boolean t1Present = false;
    for (int i = 0; i < MaxInterfaceIndex && _td[i] != Rfu; ++i)
    {
        switch (_td[i] & 0xf)
        {
        case 0:
            t0Present = true;
            break;
        case 1:
            t1Present = true;
            break;
        default:
            break;
        }
    }

    ITransportProtocolId[] tids;
    // The result order is always T0 before T1, independent of the order of the TD bytes; protocols
    // other than 0 and 1 never appear.
    if (t0Present)
        tids = t1Present ? new ITransportProtocolId[] { TransportProtocolId.T0, TransportProtocolId.T1 } : new ITransportProtocolId[] { TransportProtocolId.T0 };
    else if (t1Present)
        tids = new ITransportProtocolId[] { TransportProtocolId.T1 };
    else
        tids = new ITransportProtocolId[] {   };
    return tids;
}

/** Determines whether or not direct convention is used (TS = 0x3B) or inverse convention (TS = 0x3F).
 */
public boolean isDirectConvention()
{
    assertValid();
    return _isDirectConvention;
}

/** Determines if supplied transmission protocol number is present.
 */
public boolean isProtocolIndicated(int protocolNumber)
{
    // The range is checked before validity, so a bad number throws IllegalArgumentException even
    // for an invalid ATR.
    if (protocolNumber < 0 || protocolNumber > 15)
        throw new IllegalArgumentException("protocol number out of range");
    assertValid();
    if (_td[0] == Rfu)
        return protocolNumber == 0; //T0 is the only supported protocol

    for (int i = 0; i < MaxInterfaceIndex && _td[i] != Rfu; ++i)
        if ((_td[i] & 0xf) == protocolNumber)
            return true;
    return false;
}

/** Determines if supplied transmission protocol number is the only protocol indicated (implicitly or by TD bytes), ignoring T=15.
 */
public boolean isFirstAndOnlyProtocol(int protocolNumber)
{
    // T=15 is ignored by this check, so it cannot be asked for.
    if (protocolNumber < 0 || protocolNumber > 14)
        throw new IllegalArgumentException("protocol number out of range");
    assertValid();
    if (_td[0] == Rfu)
        return protocolNumber == 0; //T0 is the only supported protocol

    int firstProtocol = Rfu;
    for (int i = 0; i < MaxInterfaceIndex && _td[i] != Rfu; ++i)
    {
        int currentProtocol = _td[i] & 0xf;
        if (currentProtocol != 0xf) //T=15 does not count
        {
            if (firstProtocol == Rfu)
                firstProtocol = currentProtocol;
            else if (firstProtocol != currentProtocol)
                return false;
        }
    }
    // If only T=15 is indicated, firstProtocol stays Rfu and no protocol number matches.
    return firstProtocol == protocolNumber;
}

/**
 * Unlike isFirstAndOnlyProtocol, T=15 counts here, so T=0 plus T=15 is not a single protocol.
 * parse relies on this to decide whether TCK is present.
 */
private boolean isSingleProtocolIndicated(int protocolNumber)
{
    if (_td[0] == Rfu)
        return protocolNumber == 0; //T0 is the only supported protocol

    int firstProtocol = Rfu;
    for (int i = 0; i < MaxInterfaceIndex && _td[i] != Rfu; ++i)
    {
        int currentProtocol = _td[i] & 0xf;
        if (firstProtocol == Rfu)
            firstProtocol = currentProtocol;
        else if (firstProtocol != currentProtocol)
            return false;
    }
    return firstProtocol == protocolNumber;
}

/** Determines whether or not ATR is valid.
 */
public boolean isValid()
{
    return _isValid;
}

/**
 * Reads TS, T0, the interface characters, the historical bytes and TCK in that order. Only a
 * complete, consistent read sets _isValid, and every getter except isValid() throws while it is
 * false. Validity is fixed here because the held bytes are never changed afterwards.
 */
private void parse()
{
    int offset = 0;
    try
    {
        // TS must select direct or inverse convention; any other first byte leaves the ATR
        // invalid, with all interface arrays still at Rfu.
        switch (_atr.get(offset++))
        {
        case 0x3b:
            _isDirectConvention = true;
            break;
        case 0x3f:
            _isDirectConvention = false;
            break;
        default:
            return;    //note: _isValid remains false
        }

        // The low nibble of T0 is the historical byte count K and the high nibble says which of
        // TA1, TB1, TC1, TD1 follow. For example, T0 = 0x95 announces TA1 and TD1 plus 5
        // historical bytes.
        _t0 = _atr.get(offset++);
        int y = _t0 & 0xf0;
        // Iteration i stores TA(i+1), TB(i+1), TC(i+1) and TD(i+1) at array index i. The chain
        // ends when a group has no TD, or after the twelfth group.
        for (int i = 0; y != 0 && i < MaxInterfaceIndex; ++i)
        {
            if ((y & 0x10) == 0x10)
                _ta[i] = _atr.get(offset++);
            if ((y & 0x20) == 0x20)
                _tb[i] = _atr.get(offset++);
            if ((y & 0x40) == 0x40)
                _tc[i] = _atr.get(offset++);
            if ((y & 0x80) == 0x80)
            {
                _td[i] = _atr.get(offset++);
                // Only the high nibble of TDi selects the next group; the low nibble (protocol T)
                // stays in _td for the protocol queries.
                y = _td[i] & 0xf0;
            }
            else
                y = 0;
        }
        //process remaining bytes
        while(y != 0)
        {
            // Groups beyond the twelfth are not stored, but their bytes must still be consumed so
            // that offset points at the historical bytes and TCK.
            if ((y & 0x10) == 0x10)
                _atr.get(offset++);
            if ((y & 0x20) == 0x20)
                _atr.get(offset++);
            if ((y & 0x40) == 0x40)
                _atr.get(offset++);
            if ((y & 0x80) == 0x80)
                y = _atr.get(offset++) & 0xf0;
            else
                y = 0;
        }
        // The historical bytes directly follow the last interface character; when K is 0,
        // _historicalBytes stays null.
        int k = _t0 & 0xf;
        if (k > 0)
        {
            _historicalBytes = new HistoricalBytes(_atr.getMid(offset, k));
            offset += k;
        }
        // TCK is absent only when T=0 is the sole protocol, whether implicit or named by every TD.
        // Any other protocol, including T=15 next to T=0, makes TCK mandatory.
        if (!isSingleProtocolIndicated(0))
        {
            ++offset;   //include TCK, so the XOR of T0 up to TCK must be 0
            // XOR runs from T0 through TCK and must give 0. For example, T0 = 0x80 and TD1 = 0x01
            // need TCK = 0x81, since 0x80 ^ 0x01 ^ 0x81 = 0.
            int tck = 0;
            for (int i = 1; i < offset; ++i)    //skip TS
                tck ^= _atr.get(i);
            if (tck != 0)
                return; //invalid TCK
        }
        // With the strict check, the bytes must end exactly at offset, so trailing bytes make the
        // ATR invalid. StrictLengthCheck is static, so changing it affects every Atr constructed
        // afterwards, not those already parsed.
        if (StrictLengthCheck)
        {
            if (offset == _atr.getLength())
                _isValid = true;
        }
        else
            _isValid = true;
    }
    catch (Exception e)
    {   //invalid ATR here
    }
    // Historical bytes may already be built when the TCK or length check fails; clearing them
    // keeps them tied to a valid ATR. Any exception thrown while reading also ends here, leaving
    // the ATR invalid.
    if (!_isValid)
        _historicalBytes = null;
}

/** Obtains ATR bytes as supplied by the constructor.
 */
public Bytes toBytes()
{
    // Returns the held instance with its read-only restriction, including when the ATR is invalid.
    return _atr;
}

private String getClockStopString()
{
    if (isClockStopSupported())
    {
        switch(getPreferredClockStopState())
        {
        case 0:
            return "supported, preferred stop state L";
        case 1:
            return "supported, preferred stop state H";
        default:
             return "supported, no preferred stop state";
        }
    }
    return "not supported";
}

private String getOperationConditionClassesString()
{
    // Only classes A to C are decoded; Y values 0 and 5 in these bits are shown as RFU.
    switch(getY() & 0x7)
    {
    case 1:
        return "A only";
    case 2:
        return "B only";
    case 3:
        return "A and B";
    case 4:
        return "C only";
    case 6:
        return "B and C";
    case 7:
        return "A, B and C";
    default:
        return "RFU";
    }
}

private String getSpuString()
    {
    int spu = getSpu();
    if (spu == 0)
        return "not used";

    // Bit 8 of SPU distinguishes proprietary from standard use; 0 means SPU is not used.
    if ((spu & 0x80) == 0x80)
        return "proprietary, hex value: " + new Bytes(1).assign(spu).toString();
    return "standard, hex value: " + new Bytes(1).assign(spu).toString();
}

/** Returns a string representation of this Atr instance.
 */
public String toString()
{
    StringBuffer sb = new StringBuffer();
    // The getters throw on an invalid ATR, so an invalid one is printed only as raw bytes.
    if (_isValid)
    {
        // Set when any global default applies (TA1, TB1 or TC1 absent, or TC2 absent while T=0 is
        // indicated); it controls whether the default section is printed.
        boolean defaultValues = false;
        StringBuffer hline = Util.fill(new StringBuffer(), '-', 79).append("\r\n");

        sb.append("Answer to reset (ATR) according to ISO 7816-3:\r\n");
        sb.append(hline);
        sb.append(_atr.toString()).append("\r\n");
        sb.append(hline);
        sb.append("Interface bytes:\r\n");
        sb.append(hline);
        HistoricalBytes.appendLines(sb, _atr.getLeft(1), "TS : convention", isDirectConvention() ? "direct" : "inverse");
        HistoricalBytes.appendLines(sb, new Bytes(1).assign(_t0), "T0 : number of historical bytes", Integer.toString(_t0 & 0xf));

        if (getTa(1) != Rfu)
        {
            HistoricalBytes.appendLines(sb, new Bytes(1).assign(getTa(1)), "TA1: clock rate conversion integer", getFi() == Rfu ? "RFU" : Integer.toString(getFi()));
            HistoricalBytes.appendLine(sb, true, "   : baud rate adjustment integer", getDi() == Rfu ? "RFU" : Integer.toString(getDi()));
            HistoricalBytes.appendLine(sb, true, "   : maximum frequency supported", getFmax() == Rfu ? "RFU" : Integer.toString(getFmax()) + " Hz");
        }
        else
            defaultValues = true;
        if (getTb(1) != Rfu)
        {
            HistoricalBytes.appendLines(sb, new Bytes(1).assign(getTb(1)), "TB1: programming current factor", getI() == Rfu ? "RFU" : Integer.toString(getI()));
            if (getTb(2) == Rfu)
                HistoricalBytes.appendLine(sb, true, "   : programming voltage", getP() == 0 ? "not connected" : Integer.toString(getP()) + " mV");
        }
        else
            defaultValues = true;
        if (getTc(1) != Rfu)
            HistoricalBytes.appendLines(sb, new Bytes(1).assign(getTc(1)), "TC1: extra guard time integer", Integer.toString(getN()));
        else
            defaultValues = true;
        if (getTd(1) != Rfu)
            HistoricalBytes.appendLines(sb, new Bytes(1).assign(getTd(1)), "TD1: protocol type", "T=" + Integer.toString(getTd(1) & 0xf));

        if (getTa(2) != Rfu)
        {
            HistoricalBytes.appendLines(sb, new Bytes(1).assign(getTa(2)), "TA2: change negotiable/specific mode", isSpecificModeChangeable() ? "supported" : "not supported");
            HistoricalBytes.appendLine(sb, true, "   : specific mode values F and D", implicitSpecificModeParameters() ? "implicit" : "Fi and Di defined by TA1");
            HistoricalBytes.appendLine(sb, true, "   : specific mode protocol type", "T=" + Integer.toString(getSpecificModeProtocol()));
        }
        if (getTb(2) != Rfu)
            HistoricalBytes.appendLines(sb, new Bytes(1).assign(getTb(2)), "TB2: programming voltage", getP() == 0 ? "not connected" : Integer.toString(getP()) + " mV");
        if (getTc(2) != Rfu)
            HistoricalBytes.appendLines(sb, new Bytes(1).assign(getTc(2)), "TC2: T=0 work waiting time integer", getWi() == 0 ? "RFU" : Integer.toString(getWi()));
        else if (isProtocolIndicated(0))
            defaultValues = true;
        // TD(i) announces the characters of index i+1, so i is incremented before TA, TB and TC
        // are read. The loop stops before index 13, which has no storage.
        int i = 2;
        do
        {   //note: i 1-based but array access 0-based! (only relevant here)
            int td = getTd(i);
            if (td == Rfu)   //no more protocol definitions/interface characters
                break;
            String protocolType = "T=" + Integer.toString(td & 0xf);
            String specificValue = ": " + protocolType + " specific value:";
            HistoricalBytes.appendLines(sb, new Bytes(1).assign(td), "TD" + Integer.toString(i) + ": protocol type", protocolType);
            // TD12 would announce a thirteenth group, which is not stored.
            if (++i > MaxInterfaceIndex)
                break;
            int ta = getTa(i);
            if (ta != Rfu)
            {
                Bytes taValue = new Bytes(1).assign(ta);
                String taString = "TA" + Integer.toString(i);
                // Only the first T=1 and first T=15 groups get decoded labels, matching the
                // getFirstXxForProtocol getters; later groups are shown as raw values.
                if (getFirstInterfaceByteIndex(1) == i)
                    HistoricalBytes.appendLines(sb, taValue, taString + ": T=1 information field size IFSC", Integer.toString(getIfsc()));
                else if (getFirstInterfaceByteIndex(15) == i)
                {
                    HistoricalBytes.appendLines(sb, taValue, taString + ": clock stop", getClockStopString());
                    HistoricalBytes.appendLine(sb, true, "   : operating condition classes", getOperationConditionClassesString());
                }
                else
                    HistoricalBytes.appendLines(sb, taValue, taString + specificValue, taValue.toString());
            }
            int tb = getTb(i);
            if (tb != Rfu)
            {
                Bytes tbValue = new Bytes(1).assign(tb);
                String tbString = "TB" + Integer.toString(i);
                if (getFirstInterfaceByteIndex(1) == i)
                {
                    HistoricalBytes.appendLines(sb, tbValue, tbString + ": T=1 char. waiting time integer", Integer.toString(getCwi()));
                    HistoricalBytes.appendLine(sb, true, "   : T=1 block waiting time integer", Integer.toString(getBwi()));
                }
                else if (getFirstInterfaceByteIndex(15) == i)
                    HistoricalBytes.appendLines(sb, tbValue, tbString + ": SPU", getSpuString());
                else
                    HistoricalBytes.appendLines(sb, tbValue, tbString + specificValue, tbValue.toString());
            }
            int tc = getTc(i);
            if (tc != Rfu)
            {
                Bytes tcValue = new Bytes(1).assign(tc);
                String tcString = "TC" + Integer.toString(i);
                if (getFirstInterfaceByteIndex(1) == i)
                    HistoricalBytes.appendLines(sb, tcValue, tcString + ": T=1 error detection code", usesCrc() ? "CRC" : "LRC");
                else
                    HistoricalBytes.appendLines(sb, tcValue, tcString + specificValue, tcValue.toString());
            }
        }
        while (i <= MaxInterfaceIndex);

        if (defaultValues)
        {
            sb.append(hline);
            sb.append("Default values:\r\n");
            sb.append(hline);
            if (getTa(1) == Rfu)
            {
                HistoricalBytes.appendLine(sb, false, "clock rate conversion integer", Integer.toString(getFi()));
                HistoricalBytes.appendLine(sb, false, "baud rate adjustment integer", Integer.toString(getDi()));
                HistoricalBytes.appendLine(sb, false, "maximum frequency supported", Integer.toString(getFmax()) + " Hz");
            }
            if (getTb(1) == Rfu)
            {
                HistoricalBytes.appendLine(sb, false, "programming current factor", getI() == Rfu ? "RFU" : Integer.toString(getI()));
                if (getTb(2) == Rfu)
                    HistoricalBytes.appendLine(sb, false, "programming voltage", getP() == 0 ? "not connected" : Integer.toString(getP()) + " mV");
            }
            if (getTc(1) == Rfu)
                HistoricalBytes.appendLine(sb, false, "extra guard time integer", Integer.toString(getN()));
            if (isProtocolIndicated(0) && getTc(2) == Rfu)
                HistoricalBytes.appendLine(sb, false, "T=0 work waiting time integer", Integer.toString(getWi()));
            if (isProtocolIndicated(1))
            {
                if (getFirstTaForProtocol(1) == Rfu)
                    HistoricalBytes.appendLine(sb, false, "T=1 information field size IFSC", Integer.toString(getIfsc()));
                if (getFirstTbForProtocol(1) == Rfu)
                {
                    HistoricalBytes.appendLine(sb, false, "T=1 character waiting time integer", Integer.toString(getCwi()));
                    HistoricalBytes.appendLine(sb, false, "T=1 block waiting time integer", Integer.toString(getBwi()));
                }
                if (getFirstTcForProtocol(1) == Rfu)
                    HistoricalBytes.appendLine(sb, false, "T=1 error detection code", usesCrc() ? "CRC" : "LRC");
            }
            if (getFirstTaForProtocol(15) == Rfu)
            {
                HistoricalBytes.appendLine(sb, false, "clock stop", getClockStopString());
                HistoricalBytes.appendLine(sb, false, "operating condition classes", getOperationConditionClassesString());
            }
            if (getFirstTbForProtocol(15) == Rfu)
                HistoricalBytes.appendLine(sb, false, "SPU", getSpuString());
        }
        if (_historicalBytes != null)
        {
            sb.append(hline);
            sb.append(_historicalBytes.toString());
        }
    }
    else
        sb.append(_atr.toString());
    return sb.toString();
}

public String getName()
    {
    return _name;
    }

public void setName(String name)
    {
    _name = Util.assign(name);
    }

/** The ATR class is not modifiable and therefore does not implement XML loading (exception thrown always). */
public void loadXml(Element element) throws XmlLoadException
    {
    // Instances are built from XML only through the Element constructor; this method always
    // throws.
    throw new XmlLoadException("load not supported by unmodifiable ATR class", null);
    }
          
/** Saves the ATR as a child element of the supplied parent.
 * Uses the namespace URI and prefix from XML meta-information contained in the class.
 * @return the created element.
 * @param parent the parent element to which the ATR will be attached.
 * @throws XmlSaveException
 */
public Element saveXml(Element parent) throws XmlSaveException
{
    return saveXml(parent, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), null);
}

/** Saves the ATR as a child element of the supplied parent using the supplied element name.
 * Uses the namespace URI and prefix from XML meta-information contained in the class.
 * @return the created element.
 * @param parent the parent element to which the ATR will be attached.
 * @param elementName the name of the element.
 * @throws XmlSaveException
 */
public Element saveXml(Element parent, String elementName) throws XmlSaveException
{
    return saveXml(parent, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), elementName);
}

/** Saves the ATR as a child element of the supplied parent using the supplied namespace URI, prefix and element name.
 * @return the created element.
 * @param parent the parent element to which the ATR will be attached.
 * @param namespaceUri the namespace URI of the element.
 * @param prefix the namespace prefix of the element.
 * @param elementName the name of the element.
 * @throws XmlSaveException
 */
public Element saveXml(Element parent, String namespaceUri, String prefix, String elementName) throws XmlSaveException
    {
    Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, elementName, Xml.ElementName);
    // The raw ATR string is always written, even when invalid, so the XML constructor can rebuild
    // the same object from it.
    element.setAttribute(Xml.ValueAttributeName, _atr.toString());
    // The name attribute is written only when set; reading it back yields the same empty name.
    if (_name.length() > 0)
        element.setAttribute(Xml.NameAttributeName, _name);
    parent.appendChild(element);

    // The decoded groups are written only for a valid ATR, because the getters used below throw
    // otherwise.
    if (_isValid)
        {
        Element group = Util.Dom.createElementNs(element, Xml.GroupElementName);
        group.setAttribute(Xml.NameAttributeName, "Interface Characters");
        element.appendChild(group);

        boolean defaultValues = false;
        Element ic = saveElement(group, "TS", _atr.getLeft(1).toString());
        saveElement(ic, "Convention", isDirectConvention() ? "direct" : "inverse");
        ic = saveElement(group, "T0", Util.byteToHexString(_t0));
        saveElement(ic, "Number of historical bytes", Integer.toString(_t0 & 0xf));   

        if (getTa(1) != Rfu)
            {
            ic = saveElement(group, "TA1", Util.byteToHexString(getTa(1)));
            saveElement(ic, "Clock rate conversion integer", getFi() == Rfu ? "RFU" : Integer.toString(getFi()));
            saveElement(ic, "Baud rate adjustment integer", getDi() == Rfu ? "RFU" : Integer.toString(getDi()));
            saveElement(ic, "Maximum frequency supported", getFmax() == Rfu ? "RFU" : Integer.toString(getFmax()) + " Hz");
            }
        else
            defaultValues = true;
        if (getTb(1) != Rfu)
            {
            ic = saveElement(group, "TB1", Util.byteToHexString(getTb(1)));
            saveElement(ic, "Programming current factor", getI() == Rfu ? "RFU" : Integer.toString(getI()));
            if (getTb(2) == Rfu)
                saveElement(ic, "Programming voltage", getP() == 0 ? "not connected" : Integer.toString(getP()) + " mV");
            }
        else
            defaultValues = true;
        if (getTc(1) != Rfu)
            {
            ic = saveElement(group, "TC1", Util.byteToHexString(getTc(1)));
            saveElement(ic, "Extra guard time integer", Integer.toString(getN()));
            }
        else
            defaultValues = true;
        if (getTd(1) != Rfu)
            {
            ic = saveElement(group, "TD1", Util.byteToHexString(getTd(1)));
            saveElement(ic, "Protocol type", "T=" + Integer.toString(getTd(1) & 0xf));
            }

        if (getTa(2) != Rfu)
            {
            ic = saveElement(group, "TA2", Util.byteToHexString(getTa(2)));
            saveElement(ic, "Change negotiable/specific mode", isSpecificModeChangeable() ? "supported" : "not supported");
            saveElement(ic, "Specific mode values F and D", implicitSpecificModeParameters() ? "implicit" : "Fi and Di defined by TA1");
            saveElement(ic, "Specific mode protocol type", "T=" + Integer.toString(getSpecificModeProtocol()));
            }
        if (getTb(2) != Rfu)
            {
            ic = saveElement(group, "TB2", Util.byteToHexString(getTb(2)));
            saveElement(ic, "Programming voltage", getP() == 0 ? "not connected" : Integer.toString(getP()) + " mV");
            }
        if (getTc(2) != Rfu)
            {
            ic = saveElement(group, "TC2", Util.byteToHexString(getTc(2)));
            saveElement(ic, "T=0 work waiting time integer", getWi() == 0 ? "RFU" : Integer.toString(getWi()));
            }
        else if (isProtocolIndicated(0))
            defaultValues = true;
        // The same indexing as in toString applies: TD(i) describes group i+1.
        int i = 2;
        do
            {   //note: i 1-based but array access 0-based! (only relevant here)
            int td = getTd(i);
            if (td == Rfu)   //no more protocol definitions/interface characters
                break;
            String protocolType = "T=" + Integer.toString(td & 0xf);
            String specificValue = protocolType + " specific value:";
            ic = saveElement(group, "TD" + Integer.toString(i), Util.byteToHexString(td));
            saveElement(ic, "Protocol type", protocolType);
            if (++i > MaxInterfaceIndex)
                break;
            int ta = getTa(i);
            if (ta != Rfu)
                {
                ic = saveElement(group, "TA" + Integer.toString(i), Util.byteToHexString(ta));
                if (getFirstInterfaceByteIndex(1) == i)
                    saveElement(ic, "T=1 information field size IFSC", Integer.toString(getIfsc()));
                else if (getFirstInterfaceByteIndex(15) == i)
                    {
                    saveElement(ic, "Clock stop", getClockStopString());
                    saveElement(ic, "Operating condition classes", getOperationConditionClassesString());
                    }
                else
                    saveElement(ic, specificValue, Util.byteToHexString(ta));
                }
            int tb = getTb(i);
            if (tb != Rfu)
                {
                ic = saveElement(group, "TB" + Integer.toString(i), Util.byteToHexString(tb));
                if (getFirstInterfaceByteIndex(1) == i)
                    {
                    saveElement(ic, "T=1 char. waiting time integer", Integer.toString(getCwi()));
                    saveElement(ic, "T=1 block waiting time integer", Integer.toString(getBwi()));
                    }
                else if (getFirstInterfaceByteIndex(15) == i)
                    saveElement(ic, "SPU", getSpuString());
                else
                    saveElement(ic, specificValue, Util.byteToHexString(tb));
                }
            int tc = getTc(i);
            if (tc != Rfu)
                {
                ic = saveElement(group, "TC" + Integer.toString(i), Util.byteToHexString(tc));
                if (getFirstInterfaceByteIndex(1) == i)
                    saveElement(ic, "T=1 error detection code", usesCrc() ? "CRC" : "LRC");
                else
                    saveElement(ic, specificValue, Util.byteToHexString(tc));
                }
            }
        while (i <= MaxInterfaceIndex);
    
        if (defaultValues)
            {
            group = Util.Dom.createElementNs(element, Xml.GroupElementName);
            group.setAttribute(Xml.NameAttributeName, "Default Values");
            element.appendChild(group);
            if (getTa(1) == Rfu)
                {
                saveElement(group, "Clock rate conversion integer", Integer.toString(getFi()));
                saveElement(group, "Baud rate adjustment integer", Integer.toString(getDi()));
                saveElement(group, "Maximum frequency supported", Integer.toString(getFmax()) + " Hz");
                }
            if (getTb(1) == Rfu)
                {
                saveElement(group, "Programming current factor", getI() == Rfu ? "RFU" : Integer.toString(getI()));
                if (getTb(2) == Rfu)
                    saveElement(group, "Programming voltage", getP() == 0 ? "not connected" : Integer.toString(getP()) + " mV");
                }
            if (getTc(1) == Rfu)
                saveElement(group, "Extra guard time integer", Integer.toString(getN()));
            if (isProtocolIndicated(0) && getTc(2) == Rfu)
                saveElement(group, "T=0 work waiting time integer", Integer.toString(getWi()));
            if (isProtocolIndicated(1))
                {
                if (getFirstTaForProtocol(1) == Rfu)
                    saveElement(group, "T=1 information field size IFSC", Integer.toString(getIfsc()));
                if (getFirstTbForProtocol(1) == Rfu)
                    {
                    saveElement(group, "T=1 character waiting time integer", Integer.toString(getCwi()));
                    saveElement(group, "T=1 block waiting time integer", Integer.toString(getBwi()));
                    }
                if (getFirstTcForProtocol(1) == Rfu)
                    saveElement(group, "T=1 error detection code", usesCrc() ? "CRC" : "LRC");
                }
            if (getFirstTaForProtocol(15) == Rfu)
                {
                saveElement(group, "Clock stop", getClockStopString());
                saveElement(group, "Operating condition classes", getOperationConditionClassesString());
                }
            if (getFirstTbForProtocol(15) == Rfu)
                saveElement(group, "SPU", getSpuString());
            }

        if (_historicalBytes != null)
            {
            Element hb = _historicalBytes.saveXml(element, namespaceUri, prefix, Xml.GroupElementName);
            hb.setAttribute(Xml.NameAttributeName, "Historical Bytes");
            }
        }
    return element;
    }

private static Element saveElement(Element parent, String name, String value)
    {
    Element element = Util.Dom.createElementNs(parent, Xml.ElementElementName);
    // A null name or value leaves the corresponding attribute out rather than writing it empty.
    if (name != null)
        element.setAttribute(Xml.NameAttributeName, name);
    if (value != null)
        element.setAttribute(Xml.ValueAttributeName, value);
    parent.appendChild(element);
    return element;
    }
}
