package com.melnerio.offcard.terminal;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.BytesReadOnlyRestriction;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Answer to select according to ISO 14443-4.
 * <p> 根据ISO 14443-4的选择应答。 
 */
public class Ats implements IResetInfo
{
	/**
	 * _ats holds a read-only copy of the input. The fields below start at the values assumed when
	 * an interface byte is absent. A -1 in _t0, _ta1, _tb1 or _tc1 marks a byte that was not
	 * present in the ATS.
	 */
	private Bytes _ats;
	private int _dsr = 0;
	private int _fsc = 32;
	private int _fwi = 4;
	private HistoricalBytes _historicalBytes = null;
	private boolean _isCidSupported = true;
	private boolean _isNadSupported = false;
	private boolean _isValid = false;
	private int _sfgi = 0;
	private int _t0 = -1;
	private int _ta1 = -1;
	private int _tb1 = -1;
	private int _tc1 = -1;
	private String _name = "";
	
	/**
	 * Carrier frequency of 13.56 MHz in hertz, used to turn FWI and SFGI into nanoseconds.
	 */
	private static final int _fc = 13560000;
	/**
	 * Indexed by FSCI 0..8, taken from the low nibble of T0; parse() treats any larger FSCI as 256
	 * bytes.
	 */
	private static final int[] _fscTable = { 16, 24, 32, 40, 48, 64, 96, 128, 256 };
	
	/**
	 * Creates Ats from a set of bytes. The resulting Ats is always read-only. If
	 * the bytes specified are not a valid Ats then InvalidDataException will be thrown
	 * when the first method is called.
	 * <p> 根据一组字节创建Ats。生成的Ats始终是只读的。如果
	 * 如果指定的字节不是有效的Ats，则InvalidDataException将被强制执行
	 * 当第一种方法被调用时。 
	 * @param ats a set of bytes that contain a valid ATS.
	 */
	public Ats(Bytes ats)
	{
		// Cloning keeps later changes by the caller out of this instance. parse() never throws;
		// invalid input only leaves isValid() false, and the accessors then throw
		// InvalidDataException.
		_ats = ((Bytes)ats.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
		parse();
	}
	
	/**
	 * Creates Ats from xml stored in an element.
	 * <p> 根据存储在元素中的xml创建Ats。
	 * @param ats The element to load xml from
	 */
	public Ats(Element ats) throws XmlLoadException
	{
		_ats = new Bytes(ats.getAttribute(Xml.ValueAttributeName)).setRestriction(BytesReadOnlyRestriction.getInstance(true));
		// DOM returns an empty string for a missing attribute, so an ATS saved without a name
		// loads back with an empty name.
		_name = ats.getAttribute(Xml.NameAttributeName);
		parse();
	}
	
	/**
	 * Creates Ats from a string containing hex digits.
	 * <p> 从包含十六进制数字的字符串创建Ats。
	 * @param ats a string of hex digits.
	 */
	public Ats(String ats)
	{
		_ats = new Bytes(ats).setRestriction(BytesReadOnlyRestriction.getInstance(true));
		parse();
	}
	
	/**
	 * Guards every accessor except isValid(), so the defaults of an invalid ATS are never handed
	 * out as real values.
	 */
	private void assertValid()
	{
		if (!_isValid)
		{
			throw new InvalidDataException("ATS is not valid");
		}
	}
	
	/**
	 * Indicates that the card supports different divisors for each direction.
	 * <p> 指示卡支持每个方向的不同除数。 
	 * @return {@code true} if it supports different divisors for each direction, {@code false} otherwise.
	 */
	public boolean differentDivisorsSupported()
	{
		// A clear bit 0x80 in TA1 means different divisors are allowed. When TA1 was absent or its
		// reserved bit 0x08 was set, _dsr is 0 and this returns true.
		assertValid();
		return (_dsr & 0x80) == 0;
	}	
	
	/**
	 * Get the Frame Size for proximity Cards (FSC).
	 * <p> 获取接近卡（FSC）的帧大小。 
	 * @return the number of bytes in the frame size.
	 */
	public int getFsc()
	{
		assertValid();
		return _fsc;
	}

	/**
	 * Get the Frame Wait time (FWT).
	 * <p> 获取帧等待时间（FWT）。 
	 * @return the frame wait time in nano seconds.
	 */
	public long getFwt()
	{
		assertValid();
		// FWT = 256 * 16 / fc * 2^FWI seconds, scaled to nanoseconds. The default FWI 4 gives 4096
		// / 13,560,000 s * 16 = 4,833,038 ns. FWI 14 gives about 4.95 s, so the arithmetic is done
		// in double and the result is a long.
		return (long)(256 * 16 / (double)_fc * (1 << _fwi) * 1E9);
	}
	
	/**
	 * Get the historical bytes from this ATS.
	 * <p> 从该ATS中获取历史字节。 
	 * @return the historical bytes or null when no historical bytes are available.
	 */
	public HistoricalBytes getHistoricalBytes()
	{
		assertValid();
		return _historicalBytes;
	}

	/**
	 * Get the delay Start to Frame Guard(SFGT).
	 * <p> 获取延时启动，以保护帧（SFGT）。 
	 * @return the start to frame guard time in nano seconds or 0 when not set.
	 */
	public long getSfgt()
	{
		assertValid();
		// SFGI 0 means no extra guard time. Otherwise the FWT formula applies, so SFGI 1 gives
		// 4096 / 13,560,000 s * 2 = 604,129 ns.
		if (_sfgi > 0)
		{
			return (long)(256 * 16 / (double)_fc * (1 << _sfgi) * 1E9);
		}
		
		return 0L;
	}
	
	/**
	 * Indicates if CID addressing is supported. When CID is not supported, only one card will be
	 * able to communicate with the reader at any time. It means that any other addressing will be
	 * ignored by the card (might have a side-effect when having the same card in a different reader.
	 * <p> 指示是否支持CID寻址。当不支持CID时，只有一张卡可以
	 * 与读卡器通信。这意味着任何其他寻址都将
	 * 被卡忽略（在不同的读卡器中使用相同的卡时可能会产生副作用）。 
	 * @return {@code true} if CID addressing is supported, {@code false} otherwise.
	 */
	public boolean isCidSupported()
	{
		assertValid();
		return _isCidSupported;
	}
	
	/**
	 * Indicates if the card supports a divisor of 2 for the transmitting direction.
	 * <p> 指示卡是否支持发送方向除数为2。 
	 * @return {@code true} when supported, otherwise {@code false}.
	 */
	public boolean isDr2Supported()
	{
		assertValid();
		// DR bits 0x01, 0x02 and 0x04 and DS bits 0x10, 0x20 and 0x40 come from TA1. When _dsr is
		// 0, all of them report unsupported.
		return (_dsr & 0x01) == 0x01;
	}
	
	/**
	 * Indicates if the card supports a divisor of 4 for the transmitting direction.
	 * <p> 指示卡是否支持发送方向除数为4。 
	 * @return {@code true} when supported, otherwise {@code false}.
	 */
	public boolean isDr4Supported()
	{
		assertValid();
		return (_dsr & 0x02) == 0x02;
	}

	/**
	 * Indicates if the card supports a divisor of 8 for the transmitting direction.
	 * <p> 指示卡是否支持发送方向除数为8。 
	 * @return {@code true} when supported, otherwise {@code false}.
	 */
	public boolean isDr8Supported()
	{
		assertValid();
		return (_dsr & 0x04) == 0x04;
	}

	/**
	 * Indicates if the card supports a divisor of 2 for the receiving direction.
	 * <p> 指示卡是否支持接收方向除数为2。 
	 * @return {@code true} when supported, otherwise {@code false}.
	 */
	public boolean isDs2Supported()
	{
		assertValid();
		return (_dsr & 0x10) == 0x10;
	}

	/**
	 * Indicates if the card supports a divisor of 4 for the receiving direction.
	 * <p> 指示卡是否支持接收方向除数为4。 
	 * @return {@code true} when supported, otherwise {@code false}.
	 */
	public boolean isDs4Supported()
	{
		assertValid();
		return (_dsr & 0x20) == 0x20;
	}

	/**
	 * Indicates if the card supports a divisor of 8 for the receiving direction.
	 * <p> 指示卡是否支持接收方向除数为8。 
	 * @return {@code true} when supported, otherwise {@code false}.
	 */
	public boolean isDs8Supported()
	{
		assertValid();
		return (_dsr & 0x40) == 0x40;
	}

	/**
	 * Indicates if NAD addressing is supported.
	 * <p> 指示是否支持NAD寻址。 
	 * @return {@code true} if NAD addressing is supported, {@code false} otherwise.
	 */
	public boolean isNadSupported()
	{
		assertValid();
		return _isNadSupported;
	}
	
	/**
	 * Indicates if the parsed ATS is a valid ATS.
	 * <p> 指示已分析的ATS是否有效。 
	 * @return {@code true} when the parsed ATS is a valid ATS, otherwise {@code false}.
	 */
	public boolean isValid()
	{
		return _isValid;
	}

	private void parse()
	{
		try
		{	
			int offset = 0;
			// TL counts itself and the following ATS bytes but not the two CRC bytes. A TL of 1 or
			// less means no interface bytes, so only the defaults apply.
			int tl = _ats.get(offset++);
			if (tl > 1)
			{
				_t0 = _ats.get(offset++);
				int fsci = _t0 & 0x0F;
				_fsc = (fsci < 9 ? _fscTable[fsci] : 256);
				if ((_t0 & 0x10) == 0x10) // TA1 present
				{
					_ta1 = _ats.get(offset++);
					// When the reserved bit is set, TA1 is still recorded for display, but its
					// divisor bits are ignored and _dsr stays 0.
					if ((_ta1 & 0x08) == 0) // reserved bit must be zero
					{
						_dsr = _ta1;
					}
				}
				if ((_t0 & 0x20) == 0x20) // TB1 present
				{
					_tb1 = _ats.get(offset++);
					// FWI is the high nibble and SFGI the low nibble of TB1. The value 15 in
					// either is replaced by its default, FWI 4 or SFGI 0.
					_fwi = (_tb1 >> 4) & 0x0F;
					if (_fwi == 15) _fwi = 4;
					_sfgi = _tb1 & 0x0F;
					if (_sfgi == 15) _sfgi = 0;
				}
				if ((_t0 & 0x40) == 0x40) // TC1 present
				{
					_tc1 = _ats.get(offset++);
					// In TC1, bit 0x02 signals CID support and bit 0x01 signals NAD support. When
					// TC1 is absent, CID stays supported and NAD unsupported.
					_isCidSupported = (_tc1 & 0x02) == 0x02;
					_isNadSupported = (_tc1 & 0x01) == 0x01;
				}
				// The bytes left up to TL are the historical bytes. A count of zero or less means
				// there are none.
				int k = tl - offset;
				if (k > 0)
				{
					_historicalBytes = new HistoricalBytes(_ats.getMid(offset, k));
					offset += k;
				}
			}
			// Exactly two trailing bytes are taken as a CRC and must match. Any other number of
			// trailing bytes, or a CRC mismatch, leaves the ATS invalid.
			if (offset == _ats.getLength() - 2)
			{
				verifyCrc();
				offset += 2;
			}
			// The ATS is valid only when every byte was consumed, with or without a CRC.
			if (offset == _ats.getLength())
			{
				_isValid = true;
			}
		}
		catch (Exception e)
		{
			// do nothing
		}
		
		// Any exception during parsing, including a CRC mismatch, only leaves _isValid false.
		// Restoring the defaults here discards values read before the failure, so the fields match
		// an instance that never parsed anything.
		if (!_isValid)
		{
			_t0 = -1;
			_ta1 = -1;
			_tb1 = -1;
			_tc1 = -1;
			_historicalBytes = null;
			_fsc = 32;
			_dsr = 0;
			_fwi = 4;
			_sfgi = 0;
			_isCidSupported = true;
			_isNadSupported = false;
		}
	}
	
	/**
	 * Gets the Ats as a set of bytes.
	 * <p> 将Ats作为一组字节获取。 
	 * @return the bytes from which this Ats instance was created.
	 */
	public Bytes toBytes()
	{
		// Returns the read-only copy made at construction, not the caller's original bytes.
		return _ats;
	}
	
	/**
	 * Gets the Ats as a formatted string that provides a detailed explanation 
	 * of all parts of the Ats.
	 * <p>将Ats作为提供详细说明的格式化字符串获取
	 * 的所有部分。 
	 * @return the formatted string.
	 */
	public String toString()
	{
		// An invalid ATS is shown as its raw bytes only, because every accessor would throw.
		StringBuffer sb = new StringBuffer();
		if (_isValid)
		{
			StringBuffer hline = Util.fill(new StringBuffer(), '-', 79).append("\r\n");
			
			sb.append("Answer to select (ATS) according to ISO 14443-4:\r\n");
			sb.append(hline);
			sb.append(_ats.toString()).append("\r\n");
			if (_t0 >= 0)
			{
				sb.append(hline);
				sb.append("Interface bytes:\r\n");
				sb.append(hline);
				HistoricalBytes.appendLines(sb, _ats.getLeft(1), "TL : ATS length", Integer.toString(_ats.get(0)));
				HistoricalBytes.appendLines(sb, new Bytes(1).assign(_t0), "T0 : FSC", Integer.toString(getFsc()));
			}
			
			if (_ta1 >= 0)
			{
				HistoricalBytes.appendLines(sb, 
						new Bytes(1).assign(_ta1), 
						"TA1: different divisors/direction", 
						differentDivisorsSupported() ? "supported" : "not supported");
				HistoricalBytes.appendLine(sb, true, "   : DR=8", isDr8Supported() ? "supported" : "not supported");
				HistoricalBytes.appendLine(sb, true, "   : DR=4", isDr4Supported() ? "supported" : "not supported");
				HistoricalBytes.appendLine(sb, true, "   : DR=2", isDr2Supported() ? "supported" : "not supported");
				HistoricalBytes.appendLine(sb, true, "   : DS=8", isDs8Supported() ? "supported" : "not supported");
				HistoricalBytes.appendLine(sb, true, "   : DS=4", isDs4Supported() ? "supported" : "not supported");
				HistoricalBytes.appendLine(sb, true, "   : DS=2", isDs2Supported() ? "supported" : "not supported");
			}
			
			if (_tb1 >= 0)
			{
				HistoricalBytes.appendLines(sb, 
						new Bytes(1).assign(_tb1), 
						"TB1: FWT", 
						Long.toString(getFwt()) + " nano seconds");
				HistoricalBytes.appendLine(sb, true, "   : SFGT", Long.toString(getSfgt()) + " nano seconds");
			}
			
			if (_tc1 >= 0)
			{
				HistoricalBytes.appendLines(sb, 
						new Bytes(1).assign(_tc1), 
						"TC1: CID", 
						isCidSupported() ? "supported" : "not supported");
				HistoricalBytes.appendLine(sb, true, "   : NAD", isNadSupported() ? "supported" : "not supported");
			}
			
			
			// Lists the values assumed for each absent interface byte. The output therefore always
			// covers FSC, divisors, FWT, SFGT, CID and NAD, either read from the ATS or defaulted.
			if (_ta1 < 0 || _tb1 < 0 || _tc1 < 0)
			{
				sb.append(hline);
				sb.append("Default values:\r\n");
				sb.append(hline);
				if (_t0 < 0)
				{
					HistoricalBytes.appendLine(sb, 
							false, 
							"FSC", 
							Integer.toString(getFsc()));
				}

				if (_ta1 < 0)
				{
					HistoricalBytes.appendLine(sb, 
							false, 
							"different divisors/direction", 
							differentDivisorsSupported() ? "supported" : "not supported");
					HistoricalBytes.appendLine(sb, false, "DR=8", isDr8Supported() ? "supported" : "not supported");
					HistoricalBytes.appendLine(sb, false, "DR=4", isDr4Supported() ? "supported" : "not supported");
					HistoricalBytes.appendLine(sb, false, "DR=2", isDr2Supported() ? "supported" : "not supported");
					HistoricalBytes.appendLine(sb, false, "DS=8", isDs8Supported() ? "supported" : "not supported");
					HistoricalBytes.appendLine(sb, false, "DS=4", isDs4Supported() ? "supported" : "not supported");
					HistoricalBytes.appendLine(sb, false, "DS=2", isDs2Supported() ? "supported" : "not supported");
				}
						
				if (_tb1 < 0)
				{
					HistoricalBytes.appendLine(sb, 
							false, 
							"FWT", 
							Long.toString(getFwt()) + " nano seconds");
					HistoricalBytes.appendLine(sb, false, "SFGT", Long.toString(getSfgt()) + " nano seconds");
				}
				
				if (_tc1 < 0)
				{
					HistoricalBytes.appendLine(sb, 
							false, 
							"CID", 
							isCidSupported() ? "supported" : "not supported");
					HistoricalBytes.appendLine(sb, false, "NAD", isNadSupported() ? "supported" : "not supported");
				}
			}
			
			if (_historicalBytes != null)
			{
				sb.append(hline);
				sb.append(_historicalBytes.toString());
			}
		}
		else
		{
			sb.append(_ats.toString());
		}
		
		return sb.toString();
	}

	private void verifyCrc()
	{
		int crc = 0x6363;
		int length = _ats.get(0);
		// Computes the CRC over the first TL bytes, starting from 0x6363. The result must follow
		// those bytes low byte first, at offsets TL and TL + 1.
		for (int i = 0; i < _ats.get(0); i++)
		{
			int b = _ats.get(i);
			b = b ^ (crc & 0xFF);
			b = b ^ ((b << 4) & 0xFF);
			crc = (crc >> 8) ^ (b << 8) ^ (b << 3) ^ (b >> 4);
		}
		
		if (_ats.get(length) != (crc & 0xFF))
		{
			throw new InvalidDataException("invalid CRC");
		}
		
		if (_ats.get(length + 1) != (crc >> 8))
		{
			throw new InvalidDataException("invalid CRC");
		}
	}
	
	/**
	 * Returns the name used in xml serialization of this instance.
	 * <p> 返回用于此实例的xml序列化的名称。 
	 * @return the name, might be an empty string when not set.
	 */
	public String getName()
	{
		return _name;
	}
	
	/**
	 * Set the name used in xml serialization of this instance.
	 * <p> 设置此实例的xml序列化中使用的名称。 
	 * @param name the name.
	 */
	public void setName(String name)
	{
		_name = Util.assign(name);
	}

	/**
	 * Do not use. Ats doesn't support loading xml as it is unmodifiable.
	 * <p> 不使用。Ats不支持加载xml，因为它是不可修改的。
	 * @param element ignored.
	 */
	public void loadXml(Element element) throws XmlLoadException
	{
		// Always throws because an ATS is fixed at construction; use the Element constructor to
		// load from XML.
		throw new XmlLoadException("load not supported by unmodifiable ATS class", null);
	}
	
	/**
	 * Save this instance as XML.
	 * <p> 将此实例另存为XML。 
	 * @param parent the parent element for this instance.
	 * @return the element created for this instance.
	 */
	public Element saveXml(Element parent) throws XmlSaveException
	{
		// A null name selects the default element name Ats.
		return saveXml(parent, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), null);
	}

	/**
	 * Save this instance as XML with an optional element name.
	 * <p> 将此实例另存为带有可选元素名称的XML。 
	 * @param parent the parent element for this instance.
	 * @param name the element name or {@code null} for the default element name.
	 * @return the element created for this instance.
	 */
	public Element saveXml(Element parent, String name) throws XmlSaveException
	{
		return saveXml(parent, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), name);
	}
	
	/**
	 * Save this instance as XML for some given name space, name space prefix and optional element name.
	 * <p> 为某个给定的名称空间、名称空间前缀和可选元素名称将此实例保存为XML。 
	 * @param parent the parent element for this instance.
	 * @param namespaceUri the namespace URI.
	 * @param prefix the namespace prefix.
	 * @param name the element name or {@code null} for the default element name.
	 * @return the element created for this instance.
	 */
	public Element saveXml(
			Element parent, 
			String namespaceUri, 
			String prefix,
			String name) throws XmlSaveException
	{
		Element element = Util.Dom.createElementNs(
				parent, 
				namespaceUri, 
				prefix, 
				name, 
				Xml.ElementName);
		
		element.setAttribute(Xml.ValueAttributeName, _ats.toString());
		// Name is written only when set; reading the element back through the Element constructor
		// yields the same empty name.
		if (_name.length() > 0)
		{
			element.setAttribute(Xml.NameAttributeName, _name);
		}
		
		parent.appendChild(element);
		// The element is attached before its children are built. The interpretation groups are
		// written only for a valid ATS; an invalid one keeps just the raw Value attribute.
		if (_isValid)
		{
			Element ic = null;
			Element group = Util.Dom.createElementNs(element, Xml.GroupElementName);
			group.setAttribute(Xml.NameAttributeName, "Interface Characters");
			element.appendChild(group);
			if (_t0 >= 0)
			{
				ic = saveElement(group, "TL", _ats.getLeft(1).toString());
				saveElement(ic, "ATS length", Integer.toString(_ats.get(0)));
				ic = saveElement(group, "T0", Util.byteToHexString(_t0));
				saveElement(ic, "FSC", Integer.toString(getFsc()));
			}
		
			if (_ta1 >= 0)
			{
				ic = saveElement(group, "TA1", Util.byteToHexString(_ta1));
				saveElement(ic, "Different divisors/direction", differentDivisorsSupported() ? "supported" : "not supported");
				saveElement(ic, "DR=8", isDr8Supported() ? "supported" : "not supported");
				saveElement(ic, "DR=4", isDr4Supported() ? "supported" : "not supported");
				saveElement(ic, "DR=2", isDr2Supported() ? "supported" : "not supported");
				saveElement(ic, "DS=8", isDs8Supported() ? "supported" : "not supported");
				saveElement(ic, "DS=4", isDs4Supported() ? "supported" : "not supported");
				saveElement(ic, "DS=2", isDs2Supported() ? "supported" : "not supported");
			}
			
			if (_tb1 >= 0)
			{
				ic = saveElement(group, "TB1", Util.byteToHexString(_tb1));
				saveElement(ic, "FWT", Long.toString(getFwt()) + " nano seconds");
				saveElement(ic, "SFGT", Long.toString(getSfgt()) + " nano seconds");
			}
			
			if (_tc1 >= 0)
			{
				ic = saveElement(group, "TC1", Util.byteToHexString(_tc1));
				saveElement(ic, "CID", isCidSupported() ? "supported" : "not supported");
				saveElement(ic, "NAD", isNadSupported() ? "supported" : "not supported");
			}

			// Default Values mirrors the matching toString() section for absent interface bytes.
			if (_ta1 < 0 || _tb1 < 0 || _tc1 < 0)
			{
				group = Util.Dom.createElementNs(element, Xml.GroupElementName);
				group.setAttribute(Xml.NameAttributeName, "Default Values");
				element.appendChild(group);
				
				if (_t0 < 0)
				{
					saveElement(group, "FSC", Integer.toString(getFsc()));
				}

				if (_ta1 < 0)
				{
					saveElement(group, "Different divisors/direction", differentDivisorsSupported() ? "supported" : "not supported");
					saveElement(group, "DR=8", isDr8Supported() ? "supported" : "not supported");
					saveElement(group, "DR=4", isDr4Supported() ? "supported" : "not supported");
					saveElement(group, "DR=2", isDr2Supported() ? "supported" : "not supported");
					saveElement(group, "DS=8", isDs8Supported() ? "supported" : "not supported");
					saveElement(group, "DS=4", isDs4Supported() ? "supported" : "not supported");
					saveElement(group, "DS=2", isDs2Supported() ? "supported" : "not supported");
				}
						
				if (_tb1 < 0)
				{
					saveElement(group, "FWT", Long.toString(getFwt()) + " nano seconds");
					saveElement(group, "SFGT", Long.toString(getSfgt()) + " nano seconds");
				}
				
				if (_tc1 < 0)
				{
					saveElement(group, "CID", isCidSupported() ? "supported" : "not supported");
					saveElement(group, "NAD", isNadSupported() ? "supported" : "not supported");
				}
			}
			if (_historicalBytes != null)
			{
				Element hb = _historicalBytes.saveXml(element, namespaceUri, prefix, Xml.GroupElementName);
				hb.setAttribute(Xml.NameAttributeName, "Historical Bytes");
			}
		}

		return element;
	}
	
	/**
	 * Adds a ResetInfoElement child; a null name or value omits that attribute.
	 */
	private static Element saveElement(Element parent, String name, String value)
	{
		Element element = Util.Dom.createElementNs(
				parent, 
				Xml.ElementElementName);
		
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
	
	/**
	 * Element and attribute names shared by saveXml and the Element constructor.
	 */
	public interface Xml
	{
		final XmlElementName ElementName = new XmlElementName("Ats");
		final String ValueAttributeName = "Value";
		
		final String NameAttributeName = "Name";
		final String GroupElementName = "ResetInfoGroup";
		final String ElementElementName = "ResetInfoElement";
	}
}
