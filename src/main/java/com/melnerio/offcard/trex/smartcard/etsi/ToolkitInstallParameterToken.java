package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.data.InsertToken;
import com.melnerio.offcard.trex.core.data.Occurrence;
import com.melnerio.offcard.trex.core.data.OccurrenceType;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.smartcard.globalplatform.AppropriateFor;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameterInserter;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallRole;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Possible tokens for the toolkit installation parameters.
 */
public enum ToolkitInstallParameterToken implements InsertToken<InstallParameters>
{
	/** SIM file access and Toolkit application parameters */
	@AppropriateFor(InstallRole.INSTALL)
	@Occurrence(OccurrenceType.ONCE)
	SIM_FILE_ACCESS_AND_TOOLKIT_PARAMETERS (0xCA),

	/** the default Toolkit application parameter */
	@AppropriateFor(InstallRole.INSTALL)
	@Occurrence(OccurrenceType.ONCE)
	UICC_TOOLKIT_APPLICATION_PARAMETERS (0x80),

	/** Toolkit application parameters DAP */
	@AppropriateFor(InstallRole.INSTALL)
	@Occurrence(OccurrenceType.ONCE)
	UICC_TOOLKIT_PARAMETERS_DAP (0xC3),

	/** Toolkit application UICC access parameter */
	@AppropriateFor(InstallRole.INSTALL)
	@Occurrence(OccurrenceType.ONCE)
	UICC_ACCESS_PARAMETERS (0x81),

	/** Toolkit application Administrative access parameter */
	@AppropriateFor(InstallRole.INSTALL)
	@Occurrence(OccurrenceType.ONCE)
	UICC_ADMINISTRATIVE_ACCESS_PARAMETERS (0x82)
	;


	/**
	 * The inserter extracted as an internal constant.
	 */
	private static final InstallParameterInserter INSERTER = new InstallParameterInserter()
	{
		/* (non-Javadoc)
		 * @see com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameterInserter#
		 * set(com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters,
		 * java.lang.Enum, long)
		 */
		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> void set(
			final InstallParameters parameters, final T token, final long value)
		{
			// These parameters carry only byte values; every numeric access throws.
			throw new UnsupportedOperationException(
				"cannot set numerical value for installation parameter " + token);
		}

		/* (non-Javadoc)
		 * @see com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameterInserter#
		 * set(com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters,
		 * java.lang.Enum, byte[])
		 */
		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> void set(
			final InstallParameters parameters, final T token, final byte[] value)
		{
			// Only tokens of this enum can be passed; any other enum type fails this cast.
			ToolkitInstallParameterToken toolkitToken = (ToolkitInstallParameterToken) token;
			int tag = toolkitToken.tag();
			int parentTag;
			// The token-to-parent mapping is tag 0xCA under 0xEF, and 0x80, 0x81, 0x82 and 0xC3
			// under 0xEA. The same mapping is repeated in get, contains and remove, and all four
			// must agree.
			switch (toolkitToken)
			{
				case SIM_FILE_ACCESS_AND_TOOLKIT_PARAMETERS:
					parentTag = 0xEF;
					break;

				case UICC_ACCESS_PARAMETERS:
				case UICC_ADMINISTRATIVE_ACCESS_PARAMETERS:
				case UICC_TOOLKIT_APPLICATION_PARAMETERS:
				case UICC_TOOLKIT_PARAMETERS_DAP:
					parentTag = 0xEA;
					break;

				default:
					// All constants are listed above, so this is only reached if a constant is
					// added without extending the switch.
					throw new UnsupportedOperationException("cannot set value " +
						LogUtil.toString(value) + " for installation parameter " + token);
			}
			TLV rootTLV = parameters.getRootTLV();
			TLV parentTLV = rootTLV.find(parentTag);
			// A null value is stored as a child with an empty value.
			TLV childTLV = new TLV(tag, value != null ? value : new byte[0], new TLV.Type[] { TLV.Type.BER_TLV });
			// remove the parent TLV (EA or EF) from the root TLV
			rootTLV = rootTLV.remove(parentTLV);
			// The results of remove and add are reassigned. The parent is taken out of the root,
			// rebuilt and added back, so the root never holds the old and new parent at once.
			if (parentTLV != null)
			{
				// replace an existing child TLV with the same tag
				TLV oldChildTLV = parentTLV.find(tag);
				// Dropping any child with the same tag first keeps each tag at most once, matching
				// the ONCE occurrence of every token.
				parentTLV = parentTLV.remove(oldChildTLV).add(childTLV);
			} else
			{
				// No parent was present, so a new one is created holding just this child.
				parentTLV = new TLV(parentTag, childTLV, new TLV.Type[] { TLV.Type.BER_TLV });
			}
			rootTLV = rootTLV.add(parentTLV);
			// The rebuilt root only takes effect once it is stored back here.
			parameters.setRootTLV(rootTLV);
		}

		/* (non-Javadoc)
		 * @see com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameterInserter#
		 * getAsLong(com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters,
		 * java.lang.Enum)
		 */
		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> long getAsLong(
			final InstallParameters parameters, final T token)
		{
			throw new UnsupportedOperationException(
				"cannot get numerical value for installation parameter " + token);
		}

		/* (non-Javadoc)
		 * @see com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameterInserter#
		 * get(com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters,
		 * java.lang.Enum)
		 */
		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> byte[] get(
			final InstallParameters parameters, final T token)
		{
			ToolkitInstallParameterToken toolkitToken = (ToolkitInstallParameterToken) token;
			int parentTag;
			switch (toolkitToken)
			{
				case SIM_FILE_ACCESS_AND_TOOLKIT_PARAMETERS:
					parentTag = 0xEF;
					break;

				case UICC_ACCESS_PARAMETERS:
				case UICC_ADMINISTRATIVE_ACCESS_PARAMETERS:
				case UICC_TOOLKIT_APPLICATION_PARAMETERS:
				case UICC_TOOLKIT_PARAMETERS_DAP:
					parentTag = 0xEA;
					break;

				default:
					throw new UnsupportedOperationException(
						"cannot get value for installation parameter " + token);
			}
			try
			{
				// A missing parent or child gives a null from find, and the resulting
				// NullPointerException becomes NoSuchElementException. Any other
				// NullPointerException on this line is reported the same way.
				return parameters.getRootTLV().find(parentTag).find(toolkitToken.tag()).getValue();
			} catch (NullPointerException npx)
			{
				// no such tag!
				throw new NoSuchElementException(token.name());
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.melnerio.offcard.trex.smartcard.globalplatform.
		 * InstallParameterInserter#contains(com.melnerio.offcard.trex.smartcard.
		 * globalplatform.InstallParameters, java.lang.Enum)
		 */
		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> boolean contains(
			final InstallParameters parameters, final T token)
		{
			// Stays false when either the parent or the child is absent.
			boolean result = false;
			TLV rootTLV = parameters.getRootTLV();
			// determine the right outer tag first
			int parentTag;
			switch ((ToolkitInstallParameterToken) token)
			{
				case SIM_FILE_ACCESS_AND_TOOLKIT_PARAMETERS:
					parentTag = 0xEF;
					break;

				case UICC_ACCESS_PARAMETERS:
				case UICC_ADMINISTRATIVE_ACCESS_PARAMETERS:
				case UICC_TOOLKIT_APPLICATION_PARAMETERS:
				case UICC_TOOLKIT_PARAMETERS_DAP:
					parentTag = 0xEA;
					break;

				default:
					throw new IllegalStateException(
						"cannot handle unknown installation parameter " + token);
			}
			// extract the enclosing tag with great care
			TLV tlv = rootTLV.find(parentTag);
			// does the enclosing tag exist at all?
			if (tlv != null)
			{
				TLV childTlv = tlv.find(((ToolkitInstallParameterToken) token).tag());
				// does the right child tag exists within parent TLV?
				result = (childTlv != null);
			}
			return result;
		}

		/*
		 * (non-Javadoc)
		 * @see com.melnerio.offcard.trex.smartcard.globalplatform.
		 * InstallParameterInserter#add(com.melnerio.offcard.trex.smartcard.
		 * globalplatform.InstallParameters, java.lang.Enum, long)
		 */
		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> void add(
			final InstallParameters parameters, final T token, final long value)
		{
			// Each token occurs once, so values are stored with set instead of being added.
			throw new UnsupportedOperationException(
				"cannot add any value for installation parameter " + token);
		}

		/*
		 * (non-Javadoc)
		 * @see com.melnerio.offcard.trex.smartcard.globalplatform.
		 * InstallParameterInserter#add(com.melnerio.offcard.trex.smartcard.
		 * globalplatform.InstallParameters, java.lang.Enum, byte[])
		 */
		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> void add(
			final InstallParameters parameters, final T token, final byte[] value)
		{
			// Same as the numeric add. A repeated value would break the ONCE occurrence.
			throw new UnsupportedOperationException(
				"cannot add any value for installation parameter " + token);
		}

		/*
		 * (non-Javadoc)
		 * @see com.melnerio.offcard.trex.smartcard.globalplatform.
		 * InstallParameterInserter#getAllAsLong
		 * (com.melnerio.offcard.trex.smartcard.globalplatform.
		 * InstallParameters, java.lang.Enum)
		 */
		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> Iterator<Long> getAllAsLong(
			final InstallParameters parameters, final T token)
		{
			// we may assume that the key is not contained
			throw new NoSuchElementException(token.name());
		}

		/*
		 * (non-Javadoc)
		 * @see com.melnerio.offcard.trex.smartcard.globalplatform.
		 * InstallParameterInserter
		 * #getAll(com.melnerio.offcard.trex.smartcard.globalplatform.
		 * InstallParameters, java.lang.Enum)
		 */
		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> Iterator<byte[]> getAll(
			final InstallParameters parameters, final T token)
		{
			// we may assume that the key is not contained
			throw new NoSuchElementException(token.name());
		}

		/*
		 * (non-Javadoc)
		 * @see com.melnerio.offcard.trex.smartcard.globalplatform.
		 * InstallParameterInserter#remove
		 * (com.melnerio.offcard.trex.smartcard.globalplatform.
		 * InstallParameters, java.lang.Enum)
		 */
		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> void remove(
			final InstallParameters parameters, final T token)
		{
			// Does nothing when the parent or child is absent. When the last child goes, the
			// parent is left out of the root, so no empty 0xEA or 0xEF container remains.
			TLV rootTLV = parameters.getRootTLV();
			// determine the right outer tag first
			int parentTag;
			switch ((ToolkitInstallParameterToken) token)
			{
				case SIM_FILE_ACCESS_AND_TOOLKIT_PARAMETERS:
					parentTag = 0xEF;
					break;

				case UICC_ACCESS_PARAMETERS:
				case UICC_ADMINISTRATIVE_ACCESS_PARAMETERS:
				case UICC_TOOLKIT_APPLICATION_PARAMETERS:
				case UICC_TOOLKIT_PARAMETERS_DAP:
					parentTag = 0xEA;
					break;

				default:
					throw new IllegalStateException(
						"cannot handle unknown installation parameter " + token);
			}
			// extract the enclosing tag with great care
			TLV parentTlv = rootTLV.find(parentTag);
			// Guards find against a missing parent, which makes the whole removal a no-op.
			TLV tlv = (parentTlv != null) ? parentTlv.find(((ToolkitInstallParameterToken) token).tag()) : null;
			// does the enclosing tag exist at all?
			if (tlv != null)
			{
				// remove old enclosing tag from root tlv
				rootTLV = rootTLV.remove(parentTlv);
				// remove child tlv from parent tlv
				parentTlv = parentTlv.remove(tlv);
				// does parent tlv contain other tags, too?
				if (parentTlv.numberOfChildTLVs() > 0)
				{
					// yes, so add parent tlv back to root tlv
					rootTLV = rootTLV.add(parentTlv);
				}
				// if parent tlv is empty, we have already removed it from root tlv
				parameters.setRootTLV(rootTLV);
			}
		}
	};

	/** tag for this installation parameter */
	int tag;


	ToolkitInstallParameterToken(final int tag)
	{
		this.tag = tag;
	}

	/**
	 * Get the tag.
	 *
	 * @return the tag.
	 */
	private int tag()
	{
		return tag;
	}

	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.trex.core.data.InsertToken#getInserter()
	 */
	@Override
	public InstallParameterInserter getInserter()
	{
		// All constants share one inserter, which holds no state and picks its behaviour from the
		// token passed in.
		return INSERTER;
	}
}
