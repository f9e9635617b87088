package com.melnerio.offcard.terminal;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.BytesReadOnlyRestriction;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.CompactTlv;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * This class provides functionality to parse historical bytes in order to create
 * a human readable text representation.
 * Currently, this class supports the historical bytes as specified in
 * ISO/IEC 7816-4.
 */
public class HistoricalBytes implements IXmlNsSerializable
{
	public interface Xml
	{
			XmlElementName ElementName = new XmlElementName("HistoricalBytes");
			String ValueAttributeName = "Value";
			String NameAttributeName = "Name";
			String ElementElementName = "ResetInfoElement";
	}

  /**
   * This inner class provides functionality to parse the card capabilities
   * historical data object.
   */
  public static class CardCapabilities extends HistoricalData
  {

    /**
     * This inner class provides functionality to parse the selection method
     * indicator from the historical data object card capabilities.
     */
    public static class SelectionMethodIndicator
    {

      /**
       * The selection method byte uses bits 8 to 4 for DF selection methods and bits 3 to 1 for EF
       * access. Each accessor tests one bit.
       */
      private int _value;

      public SelectionMethodIndicator(int value)
      {
        _value = value;
      }

      /**
       * Returns true if selection by full DF name is supported.
       * @return see above
       */
      public boolean dfSelectionByFullDfName()
      {
        return ( (_value & 0x80) == 0x80);
      }

      /**
       * Returns true if selection by partial DF name is supported.
       * @return see above
       */
      public boolean dfSelectionByPartialDfName()
      {
        return ( (_value & 0x40) == 0x40);
      }

      /**
       * Returns true if selection by DF path is supported.
       * @return see above
       */
      public boolean dfSelectionByPath()
      {
        return ( (_value & 0x20) == 0x20);
      }

      /**
       * Returns true if selection by DF file identifier is supported.
       * @return see above
       */
      public boolean dfSelectionByFileIdentifier()
      {
        return ( (_value & 0x10) == 0x10);
      }

      /**
       * Returns true if implicit selection is supported.
       * @return see above
       */
      public boolean implicitDfSelection()
      {
        return ( (_value & 0x08) == 0x08);
      }

      /**
       * Returns true if short EF identifer is supported.
       * @return see above
       */
      public boolean shortEfIdentifer()
      {
        return ( (_value & 0x04) == 0x04);
      }

      /**
       * Returns true if record number is supported.
       * @return see above
       */
      public boolean recordNumber()
      {
        return ( (_value & 0x02) == 0x02);
      }

      /**
       * Returns true if record identifier is supported.
       * @return see above
       */
      public boolean recordIdentifier()
      {
        return ( (_value & 0x01) == 0x01);
      }

      private List getDfSelectionStrings()
      {
        List strings = new ArrayList();
        if (dfSelectionByFullDfName())
        {
          strings.add("by full DF name");
        }
        if (dfSelectionByPartialDfName())
        {
          strings.add("by partial DF name");
        }
        if (dfSelectionByPath())
        {
          strings.add("by path");
        }
        if (dfSelectionByFileIdentifier())
        {
          strings.add("by file identifier");
        }
        if (implicitDfSelection())
        {
          strings.add("implicit");
        }
        // The fallback entry keeps the list non-empty, which appendLines and saveElement rely on
        // when they read index 0.
        if (strings.isEmpty())
        {
          strings.add("no information provided");
        }
        return strings;
      }

      private List getEfAccessStrings()
      {
        List strings = new ArrayList();
        if (shortEfIdentifer())
        {
          strings.add("short EF identifier supported");
        }
        if (recordNumber())
        {
          strings.add("record number supported");
        }
        if (recordIdentifier())
        {
          strings.add("record identifier supported");
        }
        // Same fallback as for DF selection, so the EF access row is never missing.
        if (strings.isEmpty())
        {
          strings.add("no information provided");
        }
        return strings;
      }

      public String toString()
      {
        StringBuffer sb = new StringBuffer();
        // The indicator byte is placed in column 1 so the rows read as a byte-by-byte breakdown
        // under the card capabilities header.
        appendLines(sb, new Bytes(1).assign(_value), "DF selection",
            getDfSelectionStrings());
        appendLines(sb, "EF access", getEfAccessStrings());
        return sb.toString();
      }

      public void toXml(Element parent)
      {
        saveElement(parent, "DF selection", getDfSelectionStrings());
        saveElement(parent, "EF access", getEfAccessStrings());
      }

    }

    /**
     * This inner class provides functionality to parse the data coding
     * indicator from the historical data object card capabilities.
     */
    public static class DataCodingIndicator
    {

      /**
       * The data coding byte packs a TLV flag (0x80), a two-bit write behaviour field (0x60), an
       * FF-tag flag (0x10) and a data unit size exponent (0x0F).
       */
      private int _value;

      public DataCodingIndicator(int value)
      {
        _value = value;
      }

      /**
       * Returns true if EFs of TLV structure are supported.
       * @return see above
       */
      public boolean efsOfTlvStructure()
      {
        return ( (_value & 0x80) == 0x80);
      }

      /**
       * Returns true if one-time write behaviour is supported.
       * @return see above
       */
      public boolean oneTimeWriteBehaviour()
      {
        // Bits 7 and 6 form one two-bit field with four exclusive values. Exactly one of the four
        // write behaviour methods is true for any value.
        return ( (_value & 0x60) == 0x00);
      }

      /**
       * Returns true if proprietary write behaviour is supported.
       * @return see above
       */
      public boolean proprietaryWriteBehaviour()
      {
        return ( (_value & 0x60) == 0x20);
      }

      /**
       * Returns true if OR-written is supported.
       * @return see above
       */
      public boolean orWriteBehaviour()
      {
        return ( (_value & 0x60) == 0x40);
      }

      /**
       * Returns true if AND-written is supported.
       * @return see above
       */
      public boolean andWriteBehaviour()
      {
        return ( (_value & 0x60) == 0x60);
      }

      /**
       * Returns true if FF value for first byte of tag field is supported.
       * @return see above
       */
      public boolean valueFfForFirstTagByte()
      {
        return ( (_value & 0x10) == 0x10);
      }

      /**
       * Returns the data unit size in nibbles.
       * @return see above
       */
      public int getDataUnitSize()
      {
        // The low nibble is an exponent. For example, 0x01 gives 2 nibbles (one byte), 0x00 gives
        // 1 nibble, and the largest value 0x0F gives 32768.
        return 1 << (_value & 0x000F);
      }

      private String getBehaviourString()
      {
        if (oneTimeWriteBehaviour())
        {
          return "one-time write";
        }
        else if (proprietaryWriteBehaviour())
        {
          return "proprietary";
        }
        else if (orWriteBehaviour())
        {
          return "write OR";
        }
        else
        {
          return "write AND";
        }
      }

      public String toString()
      {
        StringBuffer sb = new StringBuffer();
        appendLines(sb, new Bytes(1).assign(_value), "EFs of TLV structure",
            efsOfTlvStructure() ? "supported" : "not supported");
        appendLine(sb, true, "behaviour of write functions",
            getBehaviourString());
        appendLine(sb, true, "value FF for first byte of TLV tags",
            valueFfForFirstTagByte() ?
            "valid (long private tags, constructed encoding)" :
            "invalid (used for padding, default value)");
        appendLine(sb, true, "data unit size",
            Integer.toString(getDataUnitSize()) + " nibble(s)");
        return sb.toString();
      }

      public void toXml(Element parent)
      {
        saveElement(parent, "EFs of TLV structure",
            efsOfTlvStructure() ? "supported" : "not supported");
        saveElement(parent, "Behaviour of write functions", getBehaviourString());
        saveElement(parent, "Value FF for first byte of TLV tags",
            valueFfForFirstTagByte() ?
            "valid (long private tags, constructed encoding)" :
            "invalid (used for padding, default value)");
        saveElement(parent, "Data unit size",
            Integer.toString(getDataUnitSize()) + " nibble(s)");
      }

    }

    /**
     * This inner class provides functionality to parse the command indicator
     * from the historical data object card capabilities.
     */
    public static class CommandIndicator
    {

      /**
       * The command byte packs chaining (0x80), extended length (0x40), two assignment bits (0x18)
       * and a three-bit channel count (0x07).
       */
      private int _value;

      public CommandIndicator(int value)
      {
        _value = value;
      }

      /**
       * Returns true if command chaining is supported.
       * @return see above
       */
      public boolean commandChaining()
      {
        return ( (_value & 0x80) == 0x80);
      }

      /**
       * Returns true if extended Lc and Le fields are supported.
       * @return see above
       */
      public boolean extendedLength()
      {
        return ( (_value & 0x40) == 0x40);
      }

      /**
       * Returns true if logical channels are supported.
       * @return see above
       */
      public boolean logicalChannels()
      {
        // Logical channels count as supported if either assignment bit (0x10 or 0x08) is set.
        return ( (_value & 0x18) > 0);
      }

      /**
       * Returns true if logical channel assignment by card is supported.
       * @return see above
       */
      public boolean logicalChannelAssignmentByCard()
      {
        return ( (_value & 0x10) == 0x10);
      }

      /**
       * Returns true if logical channel assignment by interface device is
       * supported.
       * @return see above
       */
      public boolean logicalChannelAssignmentByIfd()
      {
        return ( (_value & 0x08) == 0x08);
      }

      /**
       * Returns the maximum number of logical channels supported.
       * @return see above
       */
      public int maximumLogicalChannels()
      {
        // The low three bits hold the channel count minus one, so the result is 1 to 8.
        return (_value & 0x07) + 1;
      }

      private String[] getLogicalChannelAssignmentStrings()
      {
        if (logicalChannelAssignmentByCard())
        {
          if (logicalChannelAssignmentByIfd())
          {
            return new String[] {"by card", "by interface device"};
          }
          return new String[] {"by card"};
        }
        else if (logicalChannelAssignmentByIfd())
        {
          return new String[] {"by interface device"};
        }
        else
        {
          return new String[] {"not supported"};
        }
      }

      private String getMaximumLogicalChannelsString()
      {
        int number = maximumLogicalChannels();
        // The top value of the three-bit field, 8, is shown as "8 or more".
        if (number == 8)
        {
          return "8 or more";
        }
        else
        {
          return Integer.toString(number);
        }
      }

      public String toString()
      {
        StringBuffer sb = new StringBuffer();
        appendLines(sb, new Bytes(1).assign(_value), "command chaining",
            commandChaining() ? "supported" : "not supported");
        appendLine(sb, true, "extended Lc and Le fields",
            extendedLength() ? "supported" : "not supported");
        if (logicalChannels())
        {
          appendLines(sb, "logical channel assignment",
              getLogicalChannelAssignmentStrings());
          appendLine(sb, true, "maximum number of logical channels",
              getMaximumLogicalChannelsString());
        }
        else
        {
          appendLine(sb, true, "logical channels", "not supported");
        }
        return sb.toString();
      }

      public void toXml(Element parent)
      {
        saveElement(parent, "Command chaining",
            commandChaining() ? "supported" : "not supported");
        saveElement(parent, "Extended Lc and Le fields",
            extendedLength() ? "supported" : "not supported");
        if (logicalChannels())
        {
          saveElement(parent, "Logical channel assignment",
              getLogicalChannelAssignmentStrings());
          saveElement(parent, "Maximum number of logical channels",
              getMaximumLogicalChannelsString());
        }
        else
        {
          saveElement(parent, "Logical channels", "not supported");
        }
      }

    }

    private SelectionMethodIndicator _selectionMethodIndicator = null;
    private DataCodingIndicator _dataCodingIndicator = null;
    private CommandIndicator _commandIndicator = null;

    /**
     * Creates the card capabilities object.
     * @param cardCapabilities the card capabilities object as compact TLV object
     */
    public CardCapabilities(CompactTlv cardCapabilities)
    {
      // Card capabilities hold 1 to 3 bytes. Only the first indicator is mandatory, so the data
      // coding and command indicators stay null when their byte is absent.
      super("card capabilities", cardCapabilities, _cardCapabilitiesTag, 1, 3);
      _selectionMethodIndicator =
          new SelectionMethodIndicator(
          cardCapabilities.getValue().get(0));
      // The nested checks follow the byte order: the command indicator can only be present if the
      // data coding indicator is.
      if (cardCapabilities.getLength() > 1)
      {
        _dataCodingIndicator =
            new DataCodingIndicator(cardCapabilities.getValue().get(1));
        if (cardCapabilities.getLength() > 2)
        {
          _commandIndicator =
              new CommandIndicator(cardCapabilities.getValue().get(2));
        }
      }
    }

    /**
     * Returns the selection method indicator.
     * @return see above
     */
    public SelectionMethodIndicator getSelectionMethodIndicator()
    {
      return _selectionMethodIndicator;
    }

    /**
     * Returns the data coding indicator.
     * @return see above
     */
    public DataCodingIndicator getDataCodingIndicator()
    {
      return _dataCodingIndicator;
    }

    /**
     * Returns the command indicator.
     * @return see above
     */
    public CommandIndicator getCommandIndicator()
    {
      return _commandIndicator;
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      // The header row carries the TLV header byte and the object name with an empty value column.
      // The value rows follow it.
      appendLines(sb, _tlv.getHeader(), _name, "");
      sb.append(_selectionMethodIndicator.toString());
      // The optional indicators are null for short objects, so they are printed only when present.
      // The selection method indicator is always there because the minimum length is 1.
      if (_dataCodingIndicator != null)
      {
        sb.append(_dataCodingIndicator.toString());
      }
      if (_commandIndicator != null)
      {
        sb.append(_commandIndicator.toString());
      }
      return sb.toString();
    }

    public Element toXml(Element parent)
    {
      // The cast picks the String overload among the saveElement overloads. A null value omits the
      // Value attribute, so the element only groups its children.
      Element cc = saveElement(parent, Util.toUpperFirst(_name), (String)null);
      _selectionMethodIndicator.toXml(cc);
      if (_dataCodingIndicator != null)
      {
        _dataCodingIndicator.toXml(cc);
      }
      if (_commandIndicator != null)
      {
        _commandIndicator.toXml(cc);
      }
      return cc;
    }

  }

  /**
   * This inner class provides functionality to parse the card issuer's data
   * historical data object.
   */
  public static class CardIssuersData extends HistoricalData
  {

    /**
     * Creates the card issuer's data history object.
     * @param cardIssuersData the card issuer's data history object as compact TLV object
     */
    public CardIssuersData(CompactTlv cardIssuersData)
    {
      super("card issuer's data", cardIssuersData, _cardIssuersDataTag, 1, 15);
    }

    /**
     * Returns the card issuers data object value.
     * @return see above
     */
    public Bytes getValue()
    {
      return _tlv.getValue();
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      appendLines(sb, _tlv.getHeader(), _name, "");
      appendLines(sb, _tlv.getValue(), "card issuer's data value",
          _tlv.getValue().toString());
      return sb.toString();
    }

    public Element toXml(Element parent)
    {
      Element ci = saveElement(parent, Util.toUpperFirst(_name), (String)null);
      saveElement(ci, "Card issuer's data value", _tlv.getValue().toString());
      return ci;
    }

  }
  /**
   * This inner class provides functionality to parse the card service data
   * historical data object.
   */
  public static class CardServiceData extends HistoricalData
  {

    /**
     * Creates the service data history object.
     * @param cardServiceData the service data history object as compact TLV object
     */
    public CardServiceData(CompactTlv cardServiceData)
    {
      super("card service data", cardServiceData, _cardServiceDataTag, 1, 1);
    }

    /**
     * Returns true if access by GET DATA command is supported.
     * @return see above
     */
    public boolean accessByGetData()
    {
      return ( (getValue() & 0x0E) == 0x04);
    }

    /**
     * Returns true if access by READ BINARY command is supported.
     * @return see above
     */
    public boolean accessByReadBinary()
    {
      return ( (getValue() & 0x0E) == 0x08);
    }

    /**
     * Returns true if access by READ RECORD(S) command is supported.
     * @return see above
     */
    public boolean accessByReadRecord()
    {
      return ( (getValue() & 0x0E) == 0x00);
    }

    private String getAccessServiceString()
    {
      if (accessByReadBinary())
      {
        return "READ BINARY command";
      }
      else if (accessByReadRecord())
      {
        return "READ RECORD(S) command";
      }
      else if (accessByGetData())
      {
        return "GET DATA command";
      }
      else
      {
        return "unknown command (RFU)";
      }
    }

    private String[] getApplicationSelectionStrings()
    {
      if (selectionByFullDfName())
      {
        if (selectionByPartialDfName())
        {
          return new String[] {"full DF name", "partial DF name"};
        }
        return new String[] {"full DF name"};
      }
      else if (selectionByPartialDfName())
      {
        return new String[] {"partial DF name"};
      }
      return new String[] {"no information provided"};
    }

    private String[] getDataObjectStrings()
    {
      if (hasEfDir())
      {
        if (hasEfAtr())
        {
          return new String[] {"EF.DIR", "EF.ATR"};
        }
        return new String[] {"EF.DIR"};
      }
      else if (hasEfAtr())
      {
        return new String[] {"EF.ATR"};
      }
      return new String[] {"no information provided"};
    }

    /**
     * Returns the content of the service data history object.
     * @return see above
     */
    public int getValue()
    {
      return _tlv.getValue().get(0);
    }

    /**
     * Returns true if data objects are available in EF.ATR.
     * @return see above
     */
    public boolean hasEfAtr()
    {
      return ( (getValue() & 0x10) == 0x10);
    }

    /**
     * Returns true if data objects are available in EF.DIR.
     * @return see above
     */
    public boolean hasEfDir()
    {
      return ( (getValue() & 0x20) == 0x20);
    }

    /**
     * Returns true if an MF is contained by the card.
     * @return see above
     */
    public boolean hasMf()
    {
      // This flag is inverted: a clear bit 1 means the card has an MF.
      return (getValue() & 0x01) == 0x00;
    }

    /**
     * Returns true if full DF can be selected.
     * @return see above
     */
    public boolean selectionByFullDfName()
    {
      return ( (getValue() & 0x80) == 0x80);
    }

    /**
     * Returns true if partial DF name can be selected.
     * @return see above
     */
    public boolean selectionByPartialDfName()
    {
      return ( (getValue() & 0x40) == 0x40);
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      appendLines(sb, _tlv.getHeader(), _name, "");
      appendLines(sb, _tlv.getValue(), "application selection by",
          getApplicationSelectionStrings());
      appendLines(sb, "data objects available in", getDataObjectStrings());
      appendLine(sb, true, "access services by", getAccessServiceString());
      appendLine(sb, true, hasMf() ? "card with MF" : "card without MF", "");
      return sb.toString();
    }

    public Element toXml(Element parent)
    {
      Element cs = saveElement(parent, Util.toUpperFirst(_name), (String)null);
      saveElement(cs, "Application selection by",
          getApplicationSelectionStrings());
      saveElement(cs, "Data objects available in", getDataObjectStrings());
      saveElement(cs, "Access services by", getAccessServiceString());
      saveElement(cs, hasMf() ? "card with MF" : "card without MF", "");
      return cs;
    }

  }

  /**
   * This inner class provides functionality to parse the country indicator
   * historical data object.
   */
  public static class CountryIndicator extends HistoricalData
  {

    /**
     * Creates the country indicator history object.
     * @param countryIndicator the country indicator as compact TLV object
     */
    public CountryIndicator(CompactTlv countryIndicator)
    {
      super("country indicator", countryIndicator, _countryIndicatorTag, 1, 15);
    }

    /**
     * Returns the country code and national data object value.
     * @return see above
     */
    public Bytes getValue()
    {
      return _tlv.getValue();
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      appendLines(sb, _tlv.getHeader(), _name, "");
      appendLines(sb, _tlv.getValue(), "country code and national data",
          _tlv.getValue().toString());
      return sb.toString();
    }

    public Element toXml(Element parent)
    {
      Element ci = saveElement(parent, Util.toUpperFirst(_name), (String)null);
      saveElement(ci, "Country code and national data", _tlv.getValue().toString());
      return ci;
    }

  }

  /**
   * This inner abstract class provides a basis for all historical data object
   * specific classes.
   */
  public abstract static class HistoricalData
  {

    protected Integer _key;
    protected String _name;
    protected CompactTlv _tlv;

    /**
     * Creates a generic history data object.
     * @param name the name of the derived class
     * @param tlv the history object as compact TLV
     * @param key the key to identify the history object
     * @param minLength the minimum length of the history data object
     * @param maxLength the maximum length of the history data object
     */
    public HistoricalData(String name, CompactTlv tlv, Integer key, int minLength,
        int maxLength)
    {
      // Every subclass passes its own tag constant. A TLV carrying another tag, or a length
      // outside minLength..maxLength, throws IllegalArgumentException, which parseCompactTlvs
      // turns into a failed parse.
      if (tlv.getTag() != key.intValue())
      {
        throw new IllegalArgumentException("illegal " + name + " tag");
      }
      if (tlv.getLength() < minLength)
      {
        throw new IllegalArgumentException("illegal " + name + " length");
      }
      if (tlv.getLength() > maxLength)
      {
        throw new IllegalArgumentException("illegal " + name + " length");
      }
      _name = name;
      _tlv = tlv;
      _key = key;
    }

    /**
     * Returns the key of the history data object.
     * @return see above
     */
    public Integer getKey()
    {
      return _key;
    }

    public abstract Element toXml(Element parent);

  }

  /**
   * This inner class provides functionality to parse the initial access data
   * historical data object.
   */
  public static class InitialAccessData extends HistoricalData
  {

    private CommandApdu _commandApdu;

    /**
     * Creates the intial access data history object.
     * @param initialAccessData the intial access data history object as compact TLV object
     */
    public InitialAccessData(CompactTlv initialAccessData)
    {
      super("initial access data", initialAccessData, _initialAccessDataTag, 1, 2);
      // Length 1 proposes READ BINARY from offset 0, and the single byte is used as Le.
      if (initialAccessData.getLength() == 1)
      {
        // READ BINARY command proposed
        _commandApdu = new CommandApdu(0x00, 0xB0, 0x00, 0x00, initialAccessData.getValue().get(0));
      }
      else if ( (initialAccessData.getValue().get(0) & 0x80) == 0x80)
      {
        // short EF identifier, READ BINARY command proposed
        _commandApdu = new CommandApdu(0x00, 0xB0,
            initialAccessData.getValue().get(0), 0x00,
            initialAccessData.getValue().get(1));
      }
      else
      {
        // READ RECORD command proposed
        _commandApdu = new CommandApdu(0x00, 0xB2, 0x01,
            (initialAccessData.getValue().get(0) << 3) & 0xF8 | 0x06,
            initialAccessData.getValue().get(1));
      }
    }

    /**
     * Returns the APDU used to access the initial data.
     * @return see above
     */
    public CommandApdu getCommandApdu()
    {
      return _commandApdu;
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      appendLines(sb, _tlv.getHeader(), _name, "");
      appendLines(sb, _tlv.getValue(), "APDU used to access initial data",
          _commandApdu.toString());
      return sb.toString();
    }

    public Element toXml(Element parent)
    {
      Element ia = saveElement(parent, Util.toUpperFirst(_name), (String)null);
      saveElement(ia, "APDU used to access initial data", _commandApdu.toString());
      return ia;
    }

  }

  /**
   * This inner class provides functionality to parse the issuer indicator
   * historical data object.
   */
  public static class IssuerIndicator extends HistoricalData
  {

    /**
     * Creates the issuer indicator history object.
     * @param issuerIndicator the issuer indicator as compact TLV object
     */
    public IssuerIndicator(CompactTlv issuerIndicator)
    {
      super("issuer indicator", issuerIndicator, _issuerIndicatorTag, 1, 15);
    }

    /**
     * Returns the issuer identification number object value.
     * @return see above
     */
    public Bytes getValue()
    {
      return _tlv.getValue();
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      appendLines(sb, _tlv.getHeader(), _name, "");
      appendLines(sb, _tlv.getValue(), "issuer identification number",
          _tlv.getValue().toString());
      return sb.toString();
    }

    public Element toXml(Element parent)
    {
      // This writes the value directly on the element, and the name as given, not upper-cased,
      // unlike most other objects that add a child element.
      return saveElement(parent, _name, _tlv.getValue().toString());
    }

  }

  /**
   * This inner class provides functionality to parse the pre-issuing data
   * historical data object.
   */
  public static class PreIssuingData extends HistoricalData
  {

    /**
     * Creates the pre-issuing data history object.
     * @param preIssuingData the pre-issuing data history object as compact TLV object
     */
    public PreIssuingData(CompactTlv preIssuingData)
    {
      super("pre-issuing data", preIssuingData, _preIssuingDataTag, 1, 15);
    }

    /**
     * Returns the pre-issuing data object value.
     * @return see above
     */
    public Bytes getValue()
    {
      return _tlv.getValue();
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      appendLines(sb, _tlv.getHeader(), _name, "");
      appendLines(sb, _tlv.getValue(), "pre-issuing data value",
          _tlv.getValue().toString());
      return sb.toString();
    }

    public Element toXml(Element parent)
    {
      // Like the issuer indicator, this is saved as a single element with the value inline.
      return saveElement(parent, _name, _tlv.getValue().toString());
    }

  }

  /**
   * This inner class provides functionality to parse the status indicator
   * historical data object.
   */
  public static class StatusIndicator extends HistoricalData
  {

    private boolean _isTagged = true;

    /**
     * Creates the status indicator history object from three byte status
     * indicator value.
     * @param statusIndicator the three byte status indicator
     */
    public StatusIndicator(Bytes statusIndicator)
    {
      // The three plain status bytes are wrapped in a compact TLV with tag 0x08 so the shared tag
      // and length checks apply. The 3..3 range rejects anything but exactly three bytes.
      super("status indicator", new CompactTlv(0x08, statusIndicator),
          _statusIndicatorTag, 3, 3);
      // This form has no header byte in the historical bytes, so toString must not print the
      // header that was built above.
      _isTagged = false;
    }

    /**
     * Creates the status indicator history object.
     * @param statusIndicator the status indicator as compact TLV object
     */
    public StatusIndicator(CompactTlv statusIndicator)
    {
      // A tagged status indicator may hold 1 to 3 bytes: 1 = life cycle status only, 2 =
      // processing status bytes only, 3 = both.
      super("status indicator", statusIndicator, _statusIndicatorTag, 1, 3);
    }

    /**
     * Returns the life cycle state value.
     * @return see above
     */
    public int getLifeCycleState()
    {
      // Length 2 means there is no life cycle byte. The -1 keeps the first status byte from being
      // read as a life cycle state.
      if (_tlv.getLength() == 2) // processing status bytes only
      {
        return -1;
      }
      return _tlv.getValue().get(0);
    }

    /**
     * Returns the processing status value.
     * @return see above
     */
    public int getProcessingStatus()
    {
      if (_tlv.getLength() == 1) // life cycle byte only
      {
        return -1;
      }
      // The processing status is always the last two bytes, so this works for both the 2-byte and
      // the 3-byte form.
      return _tlv.getValue().getRight(2).toInt();
    }

    private String getLifeCycleStateString()
    {

      int lcs = _tlv.getValue().get(0);

      if (lcs == 0x00)
      {
        return "no information given";
      }
      else if (lcs == 0x01)
      {
        return "creation state";
      }
      else if ( (lcs & 0xFD) == 0x05)
      {
        return "operational state (activated)";
      }
      else if ( (lcs & 0xFD) == 0x04)
      {
        return "operational state (deactivated)";
      }
      else if ( (lcs & 0xFC) == 0x0C)
      {
        return "termination state";
      }
      else if ( (lcs & 0xF0) > 0)
      {
        return "proprietary";
      }
      return "not supported (RFU)";

    }

    private String getProcessingStatusString()
    {

      int sw = _tlv.getValue().getRight(2).toInt();
      // SW1 is the high byte of the two status bytes. For example, 0x6A82 gives SW1 0x6A, which
      // falls under checking error.
      int sw1 = (sw >> 8);

      if (sw == 0x0000)
      {
        return "status not reported";
      }
      // 0x61xx counts as normal processing whatever SW2 is, while 0x90 only counts with SW2 0x00.
      if (sw == 0x9000 || sw1 == 0x61)
      {
        return "normal processing";
      }
      if (sw1 == 0x62 || sw1 == 0x63)
      {
        return "warning processing";
      }
      if (sw1 >= 0x64 && sw1 <= 0x66)
      {
        return "execution error";
      }
      if (sw1 >= 0x67 && sw1 <= 0x6F)
      {
        return "checking error";
      }
      return "not supported (RFU)";

    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      if (_isTagged)
      {
        appendLines(sb, _tlv.getHeader(), _name, "");
      }
      // Length 1 or 3 carries the life cycle byte first.
      if (_tlv.getLength() != 2) // life cycle status byte present
      {
        Bytes lcs = _tlv.getValue().getLeft(1);
        appendLines(sb, lcs, "card life cycle status", getLifeCycleStateString());
      }
      // Length 2 or 3 carries the processing status bytes last.
      if (_tlv.getLength() > 1) // processing status bytes
      {
        Bytes sw = _tlv.getValue().getRight(2);
        appendLines(sb, sw, "processing status bytes", getProcessingStatusString());
      }
      return sb.toString();
    }

    public Element toXml(Element parent)
    {
      Element si = saveElement(parent, Util.toUpperFirst(_name), (String)null);
      if (_tlv.getLength() != 2) // life cycle status byte present
      {
        saveElement(si, "Card life cycle status", getLifeCycleStateString());
      }
      if (_tlv.getLength() > 1) // processing status bytes
      {
        saveElement(si, "Processing status bytes", getProcessingStatusString());
      }
      return si;
    }

  }

  /**
   * The tags are Integer objects used as HashMap keys. Lookups depend on Integer equality, not
   * identity, so any Integer with the same value finds the entry.
   */
  public final static Integer _applicationIdentifierTag = new Integer(0x0F);
  public final static Integer _cardCapabilitiesTag = new Integer(0x07);
  public final static Integer _cardIssuersDataTag = new Integer(0x05);
  public final static Integer _cardServiceDataTag = new Integer(0x03);
  public final static Integer _countryIndicatorTag = new Integer(0x01);
  public final static Integer _initialAccessDataTag = new Integer(0x04);
  public final static Integer _issuerIndicatorTag = new Integer(0x02);
  public final static Integer _preIssuingDataTag = new Integer(0x06);
  public final static Integer _statusIndicatorTag = new Integer(0x08);
  private Bytes _content;

  /**
   * Inserts the values given as parameters in one appropriate row of a table and
   * appends it to a StringBuffer.
   * @param sb StringBuffer to which the row is appended.
   * @param col3 the value given is inserted into column 3.
   * @return the buffer containting the full row
   */
  static StringBuffer appendLine(StringBuffer sb, String col3)
  {
    // Continuation row: columns 1 and 2 are left blank, and the row is padded to column 41 so col3
    // lines up with the rows above.
    StringBuffer line = new StringBuffer();
    line.append("  :");
    Util.fill(line, ' ', 41).append(": ").append(col3).append("\r\n");
    return sb.append(line);
  }

  /**
   * Inserts the values given as parameters in one appropriate row of a table and
   * appends it to a StringBuffer.
   * @param sb StringBuffer to which the row is appended.
   * @param col1 if the parameter is true insert "  : " before column 2.
   * @param col2 the value given is inserted into column 2.
   * @param col3 the value given is inserted into column 3.
   * @return the buffer containting the full row
   */
  static StringBuffer appendLine(StringBuffer sb, boolean col1, String col2,
                                 String col3)
  {
    StringBuffer line = new StringBuffer();
    if (col1)
    {
      line.append("  : ");
    }
    line.append(col2);
    // Padding to width 41 puts the ": " separator in the same column on every row, whatever the
    // length of col2.
    Util.fill(line, ' ', 41).append(": ").append(col3).append("\r\n");
    return sb.append(line);
  }

  /**
   * Inserts the values given as parameters in appropriate rows of a table and
   * appends them to a StringBuffer. The first row holds the first byte of col1,
   * each further byte of col1 is written into a row of its own.
   * @param sb StringBuffer to which the rows are appended.
   * @param col1 the value given is inserted into column 1.
   * @param col2 the first value given is inserted into column 2.
   * @param col3 the second value given is inserted into column 3.
   * @return the buffer containting the full rows.
   */
  static StringBuffer appendLines(StringBuffer sb, Bytes col1, String col2,
                                  String col3)
  {
    StringBuffer line = new StringBuffer();
    // The first row shows only the first byte of col1 next to the label. Each further byte gets a
    // row of its own below it.
    line.append(col1.getMid(0, 1).toString()).append(": ").append(col2);
    Util.fill(line, ' ', 41).append(": ").append(col3).append("\r\n");
    sb.append(line);

    // A single-byte col1 adds no extra rows. Longer values such as multi-byte TLV contents add one
    // row per byte.
    for (int i = 1; i < col1.getLength(); i++)
    {
      line.setLength(0);
      line.append(col1.getMid(i, 1).toString()).append(":");
      Util.fill(line, ' ', 41).append(":\r\n");
      sb.append(line);
    }

    return sb;
  }

  /**
   * Calls the overloaded function <code>appendLines(StringBuffer sb, Bytes col1,
   * String col2, String col3)</code>. Appends the second and optional further
   * rows in column 3.
   * @param sb StringBuffer to which the table is appended.
   * @param col1 the value given is inserted into column 1.
   * @param col2 the first value given is inserted into column 2.
   * @param col3 an array of the values to be inserted into column 3.
   * @return the buffer containting the full rows.
   */
  static StringBuffer appendLines(StringBuffer sb, Bytes col1, String col2,
                                  String[] col3)
  {
    // col3 must have at least one entry, because the first entry is read without a check. The
    // string builders in this file always return at least one.
    appendLines(sb, col1, col2, col3[0]);
    for (int i = 1; i < col3.length; i++)
    {
      appendLine(sb, col3[i]);
    }
    return sb;
  }

  /**
   * Calls the overloaded function <code>appendLines(StringBuffer sb, Bytes col1,
   * String col2, String col3)</code>. Appends the second and optional further
   * rows in column 3.
   * @param sb StringBuffer to which the table is appended.
   * @param col1 the value given is inserted into column 1.
   * @param col2 the first value given is inserted into column 2.
   * @param col3 a list of the values to be inserted into column 3.
   * @return the buffer containting the full rows.
   */
  static StringBuffer appendLines(StringBuffer sb, Bytes col1, String col2,
                                  List col3)
  {
    // An empty list would fail here. That is why the indicator string builders add "no information
    // provided" when no flag is set.
    appendLines(sb, col1, col2, (String)col3.get(0));
    for (int i = 1; i < col3.size(); i++)
    {
      appendLine(sb, (String)col3.get(i));
    }
    return sb;
  }

  /**
   * Calls the overloaded function <code>appendLine(StringBuffer sb, boolean col1,
   * String col2, String col3)</code>. Appends the second and optional further
   * rows in column 3.
   * @param sb StringBuffer to which the table is appended.
   * @param col2 the first value given is inserted into column 2.
   * @param col3 an array of the values to be inserted into column 3.
   * @return the buffer containting the full rows.
   */
  static StringBuffer appendLines(StringBuffer sb, String col2, String[] col3)
  {
    appendLine(sb, true, col2, col3[0]);
    for (int i = 1; i < col3.length; i++)
    {
      appendLine(sb, col3[i]);
    }
    return sb;
  }

  /**
   * Calls the overloaded function <code>appendLine(StringBuffer sb, boolean col1,
   * String col2, String col3)</code>. Appends the second and optional further
   * rows in column 3.
   * @param sb StringBuffer to which the table is appended.
   * @param col2 the first value given is inserted into column 2.
   * @param col3 a list of the values to be inserted into column 3.
   * @return the buffer containting the full rows.
   */
  static StringBuffer appendLines(StringBuffer sb, String col2, List col3)
  {
    appendLine(sb, true, col2, (String)col3.get(0));
    for (int i = 1; i < col3.size(); i++)
    {
      appendLine(sb, (String)col3.get(i));
    }
    return sb;
  }

  /**
   * Defaults describe "not parsed" and are restored by parse() whenever the content turns out
   * invalid.
   */
  private int _dirDataReference = -1;
  private List _historicalDataList = new ArrayList();
  private Map _historicalDataMap = new HashMap();
  private boolean _isValid = false;

  /**
   * Parse historical bytes.
   * @param historicalBytes the historical bytes to parse
   */
  public HistoricalBytes(Bytes historicalBytes)
  {
    // A read-only restriction is set on the stored content because toBytes returns this instance
    // directly to callers.
    _content = ((Bytes)historicalBytes.clone())
               .setRestriction(BytesReadOnlyRestriction.getInstance(true));
    parse();
  }

  /**
   * Parse historical bytes.
   * @param element element to get historical bytes from
   * @throws XmlLoadException in case of an XML load error
   */
  public HistoricalBytes(Element element) throws XmlLoadException
  {
    // This reads the same "Value" attribute that saveXml writes, so a saved element can be parsed
    // again with this constructor.
    _content = new Bytes(element.getAttribute("Value"))
               .setRestriction(BytesReadOnlyRestriction.getInstance(true));
    parse();
  }
  /**
   * Parse historical bytes.
   * @param historicalBytes the historical bytes to parse
   */
  public HistoricalBytes(String historicalBytes)
  {
    _content = (new Bytes(historicalBytes))
               .setRestriction(BytesReadOnlyRestriction.getInstance(true));
    parse();
  }

  private void addHistoricalData(HistoricalData hd)
  {
    _historicalDataList.add(hd);
    // The map is keyed by tag and the list is not. If a tag appears twice, both objects are listed
    // and printed, but the getters return the later one.
    _historicalDataMap.put(hd.getKey(), hd);
  }

  /**
   * Returns the card capabilities historical data object.
   * @return see above
   */
  public CardCapabilities getCardCapabilities()
  {
    return (CardCapabilities)_historicalDataMap.get(_cardCapabilitiesTag);
  }

  /**
   * Returns the card issuer's data object value or null if no card issuer's data
   * object was found.
   * @return see above
   */
  public Bytes getCardIssuersData()
  {
    CardIssuersData cid = (CardIssuersData)_historicalDataMap.get(
        _cardIssuersDataTag);
    if (cid == null)
    {
      return null;
    }
    return cid.getValue();
  }

  /**
   * Returns the card service data history object.
   * @return see above
   */
  public CardServiceData getCardServiceData()
  {
    return (CardServiceData)_historicalDataMap.get(_cardServiceDataTag);
  }

  /**
   * Returns the category indicator (the first byte of the historical bytes)
   * or -1 if the historical bytes are empty.
   * @return see above
   */
  public int getCategoryIndicator()
  {
    // This checks for empty content first, so an empty value yields -1 instead of reading index 0.
    if(_content.isEmpty())
    {
       return -1;
    }
    return _content.get(0);
  }

  /**
   * Returns the country code and national data object value or null if no country
   * indicator history object was found.
   * @return see above
   */
  public Bytes getCountryIndicatorValue()
  {
    CountryIndicator ci = (CountryIndicator)_historicalDataMap.get(
        _countryIndicatorTag);
    if (ci == null)
    {
      return null;
    }
    return ci.getValue();
  }

  /**
   * Returns the DIR data reference.
   * @return see above
   */
  public int getDirDataReference()
  {
    // The value is -1 unless the category was 0x10 and the content was exactly two bytes long.
    return _dirDataReference;
  }

  /**
   * Returns the AID of the implicitly selected application
   * or null if this information is not available.
   * @return see above
   */
  public Bytes getImplicitlySelectedAid()
  {
    ApplicationIdentifier aid =
        (ApplicationIdentifier)_historicalDataMap.get(_applicationIdentifierTag);
    if (aid == null)
    {
      return null;
    }
    return aid.getValue();
  }

  /**
   * Returns the command APDU required to retrieve the data, the card issuer
   * has defined as following immediately after the reset defined as initial
   * data or null if this command is not available.
   * @return see above
   */
  public CommandApdu getInitialDataCommand()
  {
    InitialAccessData iad =
        (InitialAccessData)_historicalDataMap.get(_initialAccessDataTag);
    if (iad == null)
    {
      return null;
    }
    return iad.getCommandApdu();
  }

  /**
   * Returns the issuer indicator value or null if no issuer indicator object
   * was returned.
   * @return see above
   */
  public Bytes getIssuerIndicatorValue()
  {
    IssuerIndicator ii = (IssuerIndicator)_historicalDataMap.get(
        _issuerIndicatorTag);
    if (ii == null)
    {
      return null;
    }
    return ii.getValue();
  }

  /**
   * Returns the value of the card's pre-issung data or null if not available.
   * @return see above
   */
  public Bytes getPreIssuingData()
  {
    PreIssuingData pid = (PreIssuingData)_historicalDataMap.get(_preIssuingDataTag);
    if (pid == null)
    {
      return null;
    }
    return pid.getValue();
  }

  /**
   * Returns the status indicator.
   * @return see above
   */
  public StatusIndicator getStatusIndicator()
  {
    return (StatusIndicator)_historicalDataMap.get(_statusIndicatorTag);
  }

  /**
   * Returns true if the historical bytes were parsed sucessfully
   * @return see above
   */
  public boolean isValid()
  {
    return _isValid;
  }

  private void parse()
  {
    // Any exception while parsing, including one from reading the category byte or from a
    // HistoricalData constructor, leaves _isValid false. The content is then shown as proprietary.
    try
    {
      switch (_content.get(0))
      {
        case 0x00: // status indicator in last three bytes
          // Category 0x00 puts the compact TLV objects between the category byte and the three
          // trailing status bytes, so their length is the total minus 1 minus 3. For example, 8
          // bytes give TLVs at indices 1 to 4 (length 4) and status bytes at 5 to 7. With fewer
          // than 4 bytes the length goes negative, and parseCompactTlvs rejects it.
          if (parseCompactTlvs(_content, 1, _content.getLength() - 4))
          {
            // The trailing three bytes become a status indicator only after the TLV part has
            // parsed. It is added last, so the list keeps the byte order of the content.
            addHistoricalData(new StatusIndicator(_content.getRight(3)));
            _isValid = true;
          }
          break;
        case 0x10: // DIR data reference
          // The DIR data reference category is valid only with exactly one reference byte after
          // the category byte.
          if (_content.getLength() == 2)
          {
            _dirDataReference = _content.get(1);
            _isValid = true;
          }
          break;
        case 0x80: // status indicator in compact TLV object
          // For category 0x80, everything after the category byte is compact TLV. A status
          // indicator, if present, arrives as tag 0x08.
          if (parseCompactTlvs(_content, 1, _content.getLength() - 1))
          {
            _isValid = true;
          }
          break;
        // Any other category leaves the bytes unparsed and invalid, so they are shown as
        // proprietary.
        default:
            // nothing to do
      }
    }
    catch (Exception ignore)
    {
    }

    // parseCompactTlvs may already have added some objects before it failed on a later one.
    // Clearing everything here means an invalid result never exposes partial data: all getters
    // then return null or -1.
    if (!_isValid)
    {
      _dirDataReference = -1;
      _historicalDataList.clear();
      _historicalDataMap.clear();
    }
  }

  private boolean parseCompactTlvs(Bytes aContent, int index, int length)
  {
    // A negative length comes from content too short for category 0x00 (fewer than 4 bytes).
    if (length < 0)
    {
      return false;
    }
    try
    {
      CompactTlv[] tlvs = CompactTlv.createTlvs(aContent, index, length);
      for (int i = 0; i < tlvs.length; i++)
      {
        HistoricalData hd = null;
        int tag = tlvs[i].getTag();
        if (tag == _countryIndicatorTag.intValue())
        {
          hd = new CountryIndicator(tlvs[i]);
        }
        else if (tag == _issuerIndicatorTag.intValue())
        {
          hd = new IssuerIndicator(tlvs[i]);
        }
        else if (tag == _cardServiceDataTag.intValue())
        {
          hd = new CardServiceData(tlvs[i]);
        }
        else if (tag == _initialAccessDataTag.intValue())
        {
          hd = new InitialAccessData(tlvs[i]);
        }
        else if (tag == _cardIssuersDataTag.intValue())
        {
          hd = new CardIssuersData(tlvs[i]);
        }
        else if (tag == _preIssuingDataTag.intValue())
        {
          hd = new PreIssuingData(tlvs[i]);
        }
        else if (tag == _cardCapabilitiesTag.intValue())
        {
          hd = new CardCapabilities(tlvs[i]);
        }
        else if (tag == _statusIndicatorTag.intValue())
        {
          hd = new StatusIndicator(tlvs[i]);
        }
        else if (tag == _applicationIdentifierTag.intValue())
        {
          hd = new ApplicationIdentifier(tlvs[i]);
        }
        else
        {
          // An unknown tag rejects the whole TLV sequence, not just this object, so the historical
          // bytes end up treated as proprietary.
          return false;
        }
        addHistoricalData(hd);
      }
    }
    catch (Exception e)
    {
      // This catches the tag and length checks thrown by the HistoricalData constructors as well
      // as failures from createTlvs. Objects added before the failure stay in the list and map
      // until parse() clears them.
      return false;
    }
    return true;
  }

  /**
   * Returns the raw bytes of historical bytes as given to this class while construction.
   * @return see above
   */
  public Bytes toBytes()
  {
    return _content;
  }

  /*
   * This inner class provides functionality to parse the application identifier
   * historical data object.
   */
  public static class ApplicationIdentifier extends HistoricalData
  {

    public ApplicationIdentifier(CompactTlv applicationIdentifier)
    {
      super("application identifier", applicationIdentifier,
            _applicationIdentifierTag, 1, 15);
    }

    public Bytes getValue()
    {
      return _tlv.getValue();
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      appendLines(sb, _tlv.getHeader(), _name, "");
      appendLines(sb, _tlv.getValue(), "AID of impl. selected application",
        _tlv.getValue().toString());
      return sb.toString();
    }

    public Element toXml(Element parent)
    {
      Element ai = saveElement(parent, Util.toUpperFirst(_name), (String)null);
      saveElement(ai, "AID of impl. selected application",
                  _tlv.getValue().toString());
      return ai;
    }

  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    if (_isValid)
    {
      sb.append("Historical bytes according to ISO 7816-4:\r\n");
      sb.append(Util.fill(new StringBuffer(), '-', 79).append("\r\n"));
      String catString;
      Bytes catValue = _content.getLeft(1);
      // This category-to-text mapping is repeated in saveXml and must be kept the same in both
      // places.
      switch (catValue.get(0))
      {
        case 0x00:
          catString = "status indicator in last three bytes";
          break;
        case 0x10:
          catString = "DIR data reference";
          break;
        case 0x80:
          catString = "status indicator in compact TLV object";
          break;
        default:
          catString = "";
      }
      appendLines(sb, catValue, "category indicator", catString);

      // For category 0x10 the object list is always empty, so only the reference byte is shown.
      if (catValue.get(0) == 0x10) // display DIR data reference
      {
        // The reference byte is wrapped in a one-byte Bytes so it prints in the same hex form as
        // the other rows.
        Bytes dirDataReferenceValue = new Bytes(1).assign(_dirDataReference);
        appendLines(sb, dirDataReferenceValue, "DIR data reference value",
                    dirDataReferenceValue.toString());
      }
      else
      {
        for (Iterator iter = _historicalDataList.iterator(); iter.hasNext(); )
        {
          sb.append( ( (HistoricalData)iter.next()).toString());
        }
      }
    }
    else
    {
      sb.append("Proprietary historical bytes:\r\n");
      sb.append(Util.fill(new StringBuffer(), '-', 79).append("\r\n"));
      sb.append(_content.toString()).append("\r\n");
      try
      {
        // Control characters are replaced by blanks of the same width, so later characters stay in
        // their columns. If decoding fails, only the hex line is kept.
        char chars[] = _content.toString("UTF-8").toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
          if (Character.isISOControl(chars[i]))
          {
            sb.append("   ");
          }
          else
          {
            sb.append(' ').append(chars[i]).append(' ');
          }
        }
        sb.append("\r\n");
      }
      catch (Exception ignore)
      {
      }
    }
    return sb.toString();
  }

  public void loadXml(Element element) throws XmlLoadException
  {
    // All state is fixed by the constructors. Loading into an existing instance is refused, and
    // the Element constructor is used instead.
    throw new XmlLoadException("load not supported by unmodifiable historical bytes class", null);
  }

  public Element saveXml(Element parent) throws XmlSaveException
  {
    return saveXml(parent, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), null);
  }

  public Element saveXml(Element parent, String elementName) throws XmlSaveException
  {
    return saveXml(parent, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), elementName);
  }

  public Element saveXml(Element parent, String namespaceUri, String prefix, String localName) throws XmlSaveException
  {
    // The raw content is always stored as an attribute, whether or not parsing succeeded. The
    // child elements then describe it.
    Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
    element.setAttribute(Xml.ValueAttributeName, _content.toString());
    parent.appendChild(element);
    if (_isValid)
    {
      String catString;
      Bytes catValue = _content.getLeft(1);
      // This mapping must match the one in toString.
      switch (catValue.get(0))
      {
        case 0x00:
          catString = "status indicator in last three bytes";
          break;
        case 0x10:
          catString = "DIR data reference";
          break;
        case 0x80:
          catString = "status indicator in compact TLV object";
          break;
        default:
          catString = "";
      }
      saveElement(element, "Category indicator", catString);

      if (catValue.get(0) == 0x10) // display DIR data reference
      {
        Bytes dirDataReferenceValue = new Bytes(1).assign(_dirDataReference);
        saveElement(element, "DIR data reference value", dirDataReferenceValue.toString());
      }
      else
      {
        for (Iterator iter = _historicalDataList.iterator(); iter.hasNext(); )
        {
          HistoricalData hd = (HistoricalData)iter.next();
          hd.toXml(element);
        }
      }
    }
    else
    {
      StringBuffer sb = new StringBuffer();
      try
      {
        char chars[] = _content.toString("UTF-8").toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
          if (Character.isISOControl(chars[i]))
          {
            // In the XML form each control character becomes a single space, so the text keeps one
            // position per character.
            sb.append(" ");
          }
          else
          {
            sb.append(chars[i]);
          }
        }
      }
      catch (Exception ignore)
      {
      }
      saveElement(element, "Proprietary", sb.toString());
    }
    return element;
  }

  private static Element saveElement(Element parent, String name, String value)
  {
    Element element = Util.Dom.createElementNs(parent, Xml.ElementElementName);
    // Continuation rows from the list and array overloads pass an empty name. Only a null name or
    // value leaves the attribute out.
    if (name != null)
    {
      element.setAttribute(Xml.NameAttributeName, name);
    }
    if (value != null)
    {
      element.setAttribute(Xml.ValueAttributeName, value);
    }
    parent.appendChild(element);
    return element;
  }

  private static void saveElement(Element parent, String name, List values)
  {
    // An empty list writes nothing. Later values get an empty name so they read as continuations
    // of the first.
    if (values.size() > 0)
    {
      saveElement(parent, name, (String)values.get(0));
    }
    for (int i = 1; i < values.size(); i++)
    {
      saveElement(parent, "", (String)values.get(i));
    }
  }

  private static void saveElement(Element parent, String name, String values[])
  {
    // The array form follows the same rule as the list form: the first value is named, the rest
    // are not.
    if (values.length > 0)
    {
      saveElement(parent, name, values[0]);
    }
    for (int i = 1; i < values.length; i++)
    {
      saveElement(parent, "", values[i]);
    }
  }

}
