package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.util.DataGrouping;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.tlv.DgiTag;
import com.melnerio.offcard.util.tlv.GenericTlv;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Turns STORE DATA payloads into blocks with their P1 value. The encoding used for each TLV
 * depends on flags and tag sets loaded by updateProperties.
 */
public class StoreDataEncoder extends GpApduSecureDataCodec implements IStoreDataEncoder
{
	// BER flag from GP Version Properties settings
	protected boolean _ber;
	// BER-via-DGI flag from GP Version Properties settings
	protected boolean _berViaDgi;
	// DGI flag from GP Version Properties settings
	protected boolean _dgi;
	// Flag: use P1=0x10 for BER
	protected boolean _p1Ber;
	// Flag: use P1=0x08 for DGI/BER
	protected boolean _p1Dgi;
	// Flag: default to BER (instead of DGI)
	protected boolean _berDefault;
	// Flag: default to DGI (instead of BER)
	protected boolean _dgiDefault;
	// BER tag set
	protected Set _berSet;
	// DGI tag set
	protected Set _dgiSet;
	
	/**
	 * All encodings start disabled and both tag sets start empty. Until updateProperties runs,
	 * encodeBlock(Tlv) throws for every input.
	 */
	public StoreDataEncoder()
	{
		_ber = false;
		_berViaDgi = false;
		_dgi = false;
		_p1Ber = false;
		_p1Dgi = false;
		_berDefault = false;
		_dgiDefault = false;
		_berSet = new HashSet();
		_dgiSet = new HashSet();
	}
	
	/*** private methods ********************************************************************************************************/
	
	/**
	 * encodeBlock
	 * 
	 * Encodes a single data block
	 * 
	 * The data structure of the block is chosen from the Properties settings
	 * 
	 * @param data The data to encode
	 * @return The encoded data
	 */
	private EncodedStoreData encodeBlock(Tlv data)
	{
		// check encoding mode and encode the data, depending on encoding support used by the card
		if ((_ber) && isBer(data))
		{
			// encode as BER-TLV
			return new EncodedStoreData((_p1Ber ? 0x10 : 0x00), data.toBytes());
		}
		// Plain BER is tried first. isBer and isBerViaDgi apply identical rules, so BER via DGI is
		// only reached when plain BER is disabled.
		if (_berViaDgi && isBerViaDgi(data))
		{
			// encode as BER-TLV data via DGI
			Bytes value = data.toBytes();
			// The whole TLV, including its own tag and length, becomes the value of DGI 0070. The
			// block is 00 70, then the length, then the TLV.
			Bytes block = new Bytes("00 70");
			block.append(value.getLength());
			block.append(value);
			return new EncodedStoreData((_p1Dgi ? 0x08 : 0x00), block);
		}
		if (_dgi && isDgi(data))
		{
			// encode as DGI
			Bytes value = data.getValue();
			// This is a two-byte slot for the DGI. The tag is written into it as a number, and
			// only the TLV value follows the length, not its original tag and length.
			Bytes block = new Bytes(2, 0xFF);
			block.setLong(0, data.getTag().toBytes().toLong(), 2);
			block.append(value.getLength());
			block.append(value);
			return new EncodedStoreData((_p1Dgi ? 0x08 : 0x00), block);
		}
		// no supported encoding for this data
		throw new IllegalArgumentException("data not supported");
	}
	
	/**
	 * encodeBlock
	 * 
	 * Encodes a single data block
	 * 
	 * The data structure of the block is defined by the supplied {@code DataGrouping} type.
	 * @param dataObject The data grouping object
	 * 
	 * @return The encoded data
	 */
	private EncodedStoreData encodeBlock(DataGrouping dataObject)
	{
		// get data
		Bytes data = dataObject.getData();		
		// compute encrypted data if encryption requested
		final String alg = dataObject.getEncryptionAlgorithm();
		// Encryption happens before DGI wrapping, so the DGI header stays in clear and its length
		// covers the encrypted data.
		if (alg != null)
		{
			// The encryptor is the data encryption key set if one is set, otherwise the secure
			// channel. Null means neither is available.
			if (getDataEncryptor() == null)
				throw new IllegalStateException("secure channel not available for store data encoder");
			data = getDataEncryptor().encryptData(alg, data);
		}
		// add DGI, if any
		if ((dataObject.getDgi()) != null)
		{
			GenericTlv dg = new GenericTlv(new DgiTag(dataObject.getDgi()), data);
			data = dg.toBytes();
		}
		// P1 and Le come unchanged from the data object. This encoder does not adjust them.
		return new EncodedStoreData(dataObject.getP1(), data, dataObject.getLe());
	}
	
	/*** default implementations of IStoreDataEncoder ***************************************************************************/
	
	public EncodedStoreData[] encodeStoreData(Bytes data)
	{
		// Default single block with P1 0x00 and an Le of -1, the same Le the pp-only overload
		// uses.
		return new EncodedStoreData[]{new EncodedStoreData(0x00, data, -1)};
	}
	
	public EncodedStoreData[] encodeStoreData(int pp, Bytes data)
	{
		return new EncodedStoreData[]{new EncodedStoreData(pp, data, -1)};
	}
	
	public EncodedStoreData[] encodeStoreData(int pp, Bytes data, int le)
	{
		return new EncodedStoreData[]{new EncodedStoreData(pp, data, le)};
	}
	
	@Override
	public EncodedStoreData[] encodeStoreData(DataGrouping[] dataObjects)
	{
		// Produces one block per object, in input order. An exception from any block aborts the
		// whole call, an empty array gives an empty result, and a null array throws
		// NullPointerException.
		List blocks = new ArrayList();
		for ( int i = 0; i < dataObjects.length; i ++ ) 
			blocks.add(encodeBlock(dataObjects[i]));
		return (EncodedStoreData[]) blocks.toArray(new EncodedStoreData[blocks.size()]);
	}

	@Override
	public EncodedStoreData[] encodeStoreData(Tlv data)
	{
		return new EncodedStoreData[]{encodeBlock(data)};
	}
	
	public EncodedStoreData[] encodeStoreData(Tlv[] data)
	{
		// Same rules as the DataGrouping list: order kept, one block per TLV, and the first
		// unsupported TLV aborts with IllegalArgumentException.
		List blocks = new ArrayList();
		for ( int i = 0; i < data.length; i ++ )
			blocks.add(encodeBlock(data[i]));
		return (EncodedStoreData[]) blocks.toArray(new EncodedStoreData[blocks.size()]);
	}

	/*** public methods *********************************************************************************************************/

	public boolean isBer(Tlv data)
	{
		// A tag in the BER set always counts as BER, even if it is also in the DGI set. Tags in
		// neither set fall back to the BER default.
		Tag tag = data.getTag();
		// decide: BER vs. DGI
		if (_berSet.contains(tag))
			return true;
		else{
			if (_dgiSet.contains(tag))
				return false;
			else
				return _berDefault;
		}
	}
	
	public boolean isBerViaDgi(Tlv data)
	{
		Tag tag = data.getTag();
		// decide: BER vs. DGI
		if (_berSet.contains(tag))
			return true;
		else{
			if (_dgiSet.contains(tag))
				return false;
			else
				return _berDefault;
		}
	}

	/**
	 * Here the DGI set is checked first. A tag in both sets is therefore reported as BER by isBer
	 * and as DGI by isDgi, and encodeBlock tries BER first.
	 */
	public boolean isDgi(Tlv data)
	{
		Tag tag = data.getTag();
		// decide: BER vs. DGI
		if (_dgiSet.contains(tag))
			return true;
		else{
			if (_berSet.contains(tag))
				return false;
			else
				return _dgiDefault;
		}
	}
	
	/*** IStoreDataEncoder ******************************************************************************************************/
	
	@Override
	public void updateProperties()
	{
		// update property settings
		// encoding support
		_p1Ber = getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData.P1Ber", false);
		// All values are read from the GP version properties, so a GP version must be available
		// before this method is called. A missing property leaves the feature off.
		_p1Dgi = getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData.P1Dgi", false);
		_ber = getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData.Ber", false);
		_berViaDgi = getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData.BerViaDgi", false);
		_dgi = getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData.Dgi", false);
		// default decision: BER vs. DGI
		_berDefault = getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData.Ber.Default", false);
		_dgiDefault = getGpVersion().getProperties().getBooleanProperty("Cmd.StoreData.Dgi.Default", false);
		// BER tag set (colon separated list of BER tags)
		String[] berSetData = Legacy.split(getGpVersion().getProperties().getStringProperty("Cmd.StoreData.Ber.Set", ""), ":");
		// The set is rebuilt from scratch on each call, so tags removed from the property do not
		// linger from an earlier call.
		_berSet.clear();
		for ( int i = 0; i < berSetData.length; i ++ )
			_berSet.add(new Tag(berSetData[i]));
		// DGI tag set (colon separated list of DGI)
		String[] dgiSetData = Legacy.split(getGpVersion().getProperties().getStringProperty("Cmd.StoreData.Dgi.Set", ""), ":");
		// Same rebuild as the BER set. Lookups match by Tag equality, so entries must use the same
		// notation the Tag constructor expects.
		_dgiSet.clear();
		for ( int i = 0; i < dgiSetData.length; i ++ )
			_dgiSet.add(new Tag(dgiSetData[i]));
	}
}
