package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.util.DataGrouping;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Tlv;

/**
 * Encodes STORE DATA payloads into blocks, each with its P1 data structure bits and Le.
 */
public interface IStoreDataEncoder extends IGpApduSecureDataCodec
{
	/**
	 * One encoded STORE DATA block: the P1 structure bits, the data and the expected response
	 * length (-1 for none).
	 */
	public static class EncodedStoreData
	{
		public int structure;
		public Bytes data;
		public int le;

		public EncodedStoreData(int structure, Bytes data)
		{
			this(structure, data, -1);
		}

		public EncodedStoreData(int structure, Bytes data, int le)
		{
			this.structure = structure;
			this.data = data;
			this.le = le;
		}
	}

	public EncodedStoreData[] encodeStoreData(Bytes data);

	public EncodedStoreData[] encodeStoreData(int pp, Bytes data);

	public EncodedStoreData[] encodeStoreData(int pp, Bytes data, int le);

	public EncodedStoreData[] encodeStoreData(DataGrouping[] dataObjects);

	public EncodedStoreData[] encodeStoreData(Tlv data);

	public EncodedStoreData[] encodeStoreData(Tlv[] data);
}
