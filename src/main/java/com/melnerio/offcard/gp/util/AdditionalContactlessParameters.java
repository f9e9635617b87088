/*
 * Holds the two contactless parameter TLVs and converts between their byte form and separate
 * fields. Tag 86 carries a maximum data rate, and tag 87 packs an application family identifier, a
 * length byte and higher layer data. assign parses bytes with a prototype TLV parser that knows
 * only tags 86 and 87 and fills the fields. toBytes rebuilds the TLVs from whichever fields are
 * set. The constructors and assign both start from clear, so every Bytes field is non-null and
 * empty rather than null.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.IGenericTlvParser;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

/**
 * Additional Contactless Parameters
 */
public class AdditionalContactlessParameters implements IBytesSerializable
{
	private static final ITag tag86 = new ByteTag( 0x86 ).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag tag87 = new ByteTag( 0x87 ).setLengthCodec(ByteLengthCodec.getInstance());
	/**
	 * Prototype list given to the parser; any other tag that parses reaches the else branch in
	 * assign and is rejected.
	 */
	private static final ITag[] Tags =
	{
		tag86,
		tag87
	};
	
	// fields
	private Bytes maxDataRate;
	private Bytes afi;
	/**
	 * Kept apart from higherLayerData; assign reads it from byte 1 of tag 87 without checking it
	 * against how much data actually follows.
	 */
	private int lgthHigherLayerData;
	private Bytes higherLayerData;
	
	// Data Accessors
	public Bytes getMaxDataRate() {
		return maxDataRate;
	}
	public void setMaxDataRate(Bytes maxDataRate) {
		this.maxDataRate = maxDataRate;
	}
	public Bytes getAfi() {
		return afi;
	}
	public void setAfi(Bytes afi) {
		this.afi = afi;
	}
	public int getLgthHigherLayerData() {
		return lgthHigherLayerData;
	}
	public void setLgthHigherLayerData(int lgthHigherLayerData) {
		this.lgthHigherLayerData = lgthHigherLayerData;
	}
	public Bytes getHigherLayerData() {
		return higherLayerData;
	}
	public void setHigherLayerData(Bytes higherLayerData) {
		this.higherLayerData = higherLayerData;
	}

	
	public AdditionalContactlessParameters() {
		clear();
	}
	
	public AdditionalContactlessParameters(Bytes data) {
		assign(data);
	}
	
	public void assign(Bytes data) {
		
		// Resets the fields first so values from an earlier assign never survive, including when
		// the data is empty or parsing fails part way.
		clear();
		
		if (data.isEmpty())
			return;
				
		try 
		{
				 IGenericTlvParser parser = new PrototypeGenericTlvParser( Tags,
				                                          new ByteTag().setLengthCodec(ByteLengthCodec.getInstance()) );
        		 GenericTlv[] tlvs = parser.createTlvs( data );
        		 for ( int ii = 0; ii < tlvs.length; ++ii )
        		 {
        			 GenericTlv tlv = tlvs[ii];
        			 	
        			 ITag tag = tlv.getTag();
        			 
        			 if (tag86.equals(tag))
        			 {
        				 setMaxDataRate(tlv.getValue());
        			 }
        			 else if (tag87.equals(tag))
        			 {
        				 Bytes val87 = tlv.getValue();
        				 
        				 // Tag 87 is split by position: for a 4-byte value, byte 0 becomes afi,
        				 // byte 1 the length and the last two bytes the higher layer data; shorter
        				 // values leave the later fields at their cleared defaults.
        				 if (val87.getLength() > 0) setAfi(val87.getLeft(1));
        				 if (val87.getLength() > 1) setLgthHigherLayerData(val87.get(1));
        				 if (val87.getLength() > 2) setHigherLayerData(val87.getRight(val87.getLength()-2));
        			 }
        			 else
        			 {
        					throw new IllegalArgumentException( "Illegal AdditionalContactlessParameters parameters field" );
        			 }   			
        		 } 
		}
	    catch( IllegalArgumentException e ) 
	    {
	    	throw e;
	    }
	    catch( Exception e ) {
		throw new IllegalArgumentException( "Illegal AdditionalContactlessParameters parameter field" );
	    }
	}

	public void clear() {
		maxDataRate = new Bytes();
		afi = new Bytes();
		lgthHigherLayerData = 0;
		higherLayerData = new Bytes();
	}

	public boolean isEmpty() {
		return ((maxDataRate.getLength() == 0) &&
				(afi.getLength() == 0) &&
				(higherLayerData.getLength() == 0) &&
				(lgthHigherLayerData == 0));
	}

	@Override
	public Bytes toBytes() {
		Bytes bytes = new Bytes();

		if (!maxDataRate.isEmpty())
		{
			GenericTlv tlv86 = new GenericTlv(tag86,maxDataRate);
			bytes.append(tlv86.toBytes());
		}
		
		// Tag 87 is written if any of its three parts is set; a missing afi is filled from new
		// Bytes("00") so the length and data stay at the byte positions assign reads them from.
		if ((!afi.isEmpty()) ||
				(!higherLayerData.isEmpty()) ||
				(lgthHigherLayerData > 0))
		{
			Bytes tlvVal = new Bytes();
			
			if (!afi.isEmpty())
				tlvVal.append(afi);
			else
				tlvVal.append(new Bytes("00"));
			
			// The length value is written in both branches; higher layer data follows it only when
			// present.
			if (!higherLayerData.isEmpty())
			{
				tlvVal.append(lgthHigherLayerData);
				tlvVal.append(higherLayerData);
			}
			else
				tlvVal.append(lgthHigherLayerData);
			
			GenericTlv tlv87 = new GenericTlv(tag87,tlvVal);
			bytes.append(tlv87.toBytes());
		}
		
		return bytes;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		if (!maxDataRate.isEmpty())
			sb.append("Maximum Data Rate (86): ").append(maxDataRate.toString()).append("\r\n");
	
		if (!afi.isEmpty())
			sb.append("Application Family Identifier (87 part): ").append(afi.toString()).append("\r\n");
		
		if (lgthHigherLayerData > 0)
			sb.append("Length of Higher Layer Data (87 part): ").append(new Integer(lgthHigherLayerData).toString()).append("\r\n");
		
		if (!higherLayerData.isEmpty())
			sb.append("Higher Layer Data (87 part): ").append(higherLayerData.toBytes().toString()).append("\r\n");
		
		return sb.toString();
	}
}
