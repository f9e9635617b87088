package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.tlv.BerLengthCodec;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.IGenericTlvParser;
import com.melnerio.offcard.util.tlv.ILengthCodec;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

import java.util.Map;

/**
 * The Class InstallParametersField deals with the install parameters field.
 * 
 * <p>
 * It enables each field item to be accessed separately. The value of each field item can be set or retrieved.
 * </p>
 */
public class InstallParametersField implements IBytesSerializable
{
    /**
     * Instance tags (one of each category).
     */
    private final ITag c9Tag = new ByteTag(0xC9)
							.setLengthCodec(ByteLengthCodec.getInstance());
	private final ITag efTag = new ByteTag(0xEF,true)
							.setLengthCodec(ByteLengthCodec.getInstance());
	private final ITag c7Tag = new ByteTag(0xC7)
							.setLengthCodec(ByteLengthCodec.getInstance());
	private final ITag c8Tag = new ByteTag(0xC8)
							.setLengthCodec(ByteLengthCodec.getInstance());
	private final ITag aliasAidTag = new ByteTag(0x4F)
							.setLengthCodec(ByteLengthCodec.getInstance());
	private final ITag caTag = new ByteTag(0xCA)
							.setLengthCodec(ByteLengthCodec.getInstance());
	
	private final ITag feTag = new ByteTag(0xFE)
							.setLengthCodec(ByteLengthCodec.getInstance());
	
	private final ITag eaTag = new ByteTag(0xEA)
							.setLengthCodec(ByteLengthCodec.getInstance());
	
	private final ITag b0Tag = new ByteTag(0xB0)
							.setLengthCodec(ByteLengthCodec.getInstance());
	private final ITag b1Tag = new ByteTag(0xB1)
							.setLengthCodec(ByteLengthCodec.getInstance());
    
    private final ITag a0Tag = new ByteTag(0xA0)
    						.setLengthCodec(ByteLengthCodec.getInstance());
    
    private final ITag a1Tag = new ByteTag(0xA1)
                            .setLengthCodec(ByteLengthCodec.getInstance());
    
    private final ITag cumulativeVolatileTag = new ByteTag(0x82)
                            .setLengthCodec(ByteLengthCodec.getInstance());
    
    private final ITag cumulativeNonVolatileTag = new ByteTag(0x83)
                            .setLengthCodec(ByteLengthCodec.getInstance());
    
    /**
     * The Tags used in the install paramaters field
     */
    private final ITag[] Tags =
		{
			c9Tag,efTag,c7Tag,c8Tag,caTag,feTag,eaTag,b0Tag,b1Tag, a0Tag, a1Tag, cumulativeVolatileTag, cumulativeNonVolatileTag 
		};
    
    /**
     * The AID of the response application during installation
     */
    private Aid _appletInstanceAid;
    
    /**
     * The C9 data.
     */
    private IBytesSerializable _c9Data;

    /**
     * The C7 data.
     */
    private Bytes _c7Data;
    
    /**
     * The alias AID data.
     */
    private IBytesSerializable _aliasAidData;

    /**
     * The C8 data.
     */
    private Bytes _c8Data;

    /**
     * The CA data.
     */
    private IBytesSerializable _caParameters;

    /**
     * The FE data.
     */
    private IBytesSerializable _feParameters;

    /**
     * The EA data.
     */
    private IBytesSerializable _eaParameters;

    /**
     * The B0 data.
     */
    private IBytesSerializable _b0Data;

    /**
     * The B1 data.
     */
    private boolean _b1Present;

    /**
     * The A0 data.
     */
    private IBytesSerializable _a0Parameters;

    /**
     * The A1 data.
     */
    private IBytesSerializable _a1Parameters;
    
    /**
     * The 82 data.
     */
    private Bytes _cumulativeVolatileData;

    /**
     * The 83 data.
     */
    private Bytes _cumulativeNonVolatileData;
    
    /**
     * Checks if the value length is as expected.
     */
    private static Bytes checkValue(Bytes value, final int[] length)
    {
        // Returns the same object it was given. Any length that is not listed is rejected with
        // IllegalArgumentException, including zero unless 0 is listed.
        for (int i = 0; i < length.length; i++)
        {
            if (length[i] == value.getLength())
                return value;
        }
        
        throw new IllegalArgumentException("unsupported length");
    }
    
    /**
     * Formats the parameter length according the given allowed lengths.
     * @param parameter parameter
     * @param length allowed lengths
     * @return formated parameter
     */
    private static Bytes formatParameter(final Bytes parameter, final int[] length)
    {
        if (parameter == null)
            return null;
        
        // An exact length match needs no padding or trimming.
        for (int i = 0; i < length.length; i++)
        {
            if (parameter.getLength() == length[i])
                return new Bytes(parameter);
        }
        
        // No exact match: the value is left-padded with zeros to the first allowed length that is
        // larger, so the lengths must be listed in ascending order. Example with {2,4}: 01 02 03
        // becomes 00 01 02 03, a single byte becomes two bytes, and an empty value becomes two
        // zero bytes.
        for (int i = 0; i < length.length; i++)
        {
            if (parameter.getLength() < length[i])
            {
                final Bytes formattedParameter = new Bytes(length[i]);
                formattedParameter.set(length[i] - parameter.getLength(), parameter);
                return formattedParameter;
            }
        }
        
        // The value is longer than every allowed length. The last entry is taken as the maximum,
        // and the surplus leading bytes may only be zero. Example with {2,4}: 00 00 01 02 03 04
        // becomes 01 02 03 04, while 01 00 00 00 00 is rejected.
        final int maxLen = length[length.length - 1];
        
        for (int i = 0; i < parameter.getLength() - maxLen; i++)
        {
            if (parameter.get(i) != 0)
                throw new IllegalArgumentException("parameter too large.");
        }
        
        return parameter.getRight(maxLen);
    }

    /**
     * Constructor.
     */
    public InstallParametersField()
    {
    }
    
    public InstallParametersField(final Map parameters)
    {
        if (parameters != null)
        {
            // A value under this key that is not a Boolean causes ClassCastException. Without the
            // key, the byte length codec is set. With a null map, the tags keep the byte length
            // codec from their initialisers.
            Boolean b = (Boolean)parameters.get("BER Length Codec");
            if ( b != null )
            {
                setBerLengthCodec(b.booleanValue());
            } 
            else
            {
                setBerLengthCodec(false);
            }
            
        }
    }

    /**
     * Constructor.
     * 
     * @param data install parameters field
     */
    public InstallParametersField(final Bytes data)
    {
        // The data is parsed with the byte length codec the tags are built with.
        assign(data);
    }
    
    public InstallParametersField(final Bytes data, final Map parameters)
    {
        // The codec must be configured before assign so that the data is parsed with it.
        this(parameters);
        assign(data);
    }

    /**
     * Assigns the install parameters field.
     * 
     * @param data install parameters field
     */
    public void assign(final Bytes data)
    {
        // Every assign starts from an empty state. If parsing then fails part way, tags that were
        // already read stay assigned. The applet instance AID and the length codec are not reset.
        clear();
        
        // Null or empty input leaves the field empty instead of failing.
        if (data == null || data.isEmpty())
            return;
        
        try
        {
            // The parser gets the same tag objects that are held in the fields. A codec chosen by
            // setBerLengthCodec therefore also applies to parsing, and must be set before assign
            // is called. The nested tags are included so that the EF children can be parsed.
            final IGenericTlvParser parser = new PrototypeGenericTlvParser(Tags);
    		final GenericTlv firstTlvs[] = parser.createTlvs(data);
    		for(int i=0; i<firstTlvs.length;i++)
    		{
    			final GenericTlv tlv = firstTlvs[i];
    			final ITag tag = tlv.getTag();
    			// Only C9, EF and EA are accepted at top level, and any other tag fails the whole
    			// parse. A repeated tag overwrites the earlier value.
    			if (c9Tag.equals(tag))
    			{
    				try
    				{
    					// If the value cannot be parsed into its structured form, the raw bytes
    					// are kept, so the getters and toBytes still see the data. CA, FE, EA, B0,
    					// A0 and A1 use the same fallback.
    					_c9Data = new ApplicationSpecificParameters(tlv.getValue());
    				}
    				catch (final Exception e)
    				{
                        // ignore
                        _c9Data = tlv.getValue();
                        
                    }
    			}
    			else if (efTag.equals(tag))
    			{
    				assignEfTlvs(tlv.getChildren());
    			}
    			else if (eaTag.equals(tag))
    			{
    				final Bytes eaData = tlv.getValue();
    				try
    				{
    					_eaParameters = new UiccSystemSpecificInstallParameters(eaData);
    				}
    				catch (final Exception ignore)
    				{
    					_eaParameters = eaData;
    				}
    			}
    			else
    			{
    				throw new IllegalArgumentException("illegal install parameters field");
    			}
    		}
        }
        catch (IllegalArgumentException e)
        {
            // IllegalArgumentException passes unchanged so its message is kept. Any other
            // exception from the parser or the value classes becomes IllegalArgumentException.
            throw e;
        }
        catch (final Exception e)
        {
            throw new IllegalArgumentException("illegal install parameter field");
        }
    }
    
    /**
     * Assigns the system specific data.
     * 
     * @param data system specific data.
     */
    public void assignEfValue(final Bytes data)
    {
        // The data is parsed with the same tags and codec as in assign, but fields that were set
        // before are not cleared.
        final IGenericTlvParser parser = new PrototypeGenericTlvParser(Tags);
		final GenericTlv t1[] = parser.createTlvs(data);
		assignEfTlvs(t1);
    }
    
    
    /**
     * Each recognised child is stored. An unknown tag throws IllegalArgumentException, and
     * children read before it stay assigned.
     */
    protected void assignEfTlvs(final GenericTlv[] efTlvs)
    {
        for(int i=0; i<efTlvs.length;i++)
		{
			final GenericTlv tlv = efTlvs[i];
			final ITag tag = tlv.getTag();
			if (c7Tag.equals(tag))
			{
				// Memory quotas are accepted only as 2 or 4 bytes. Other lengths throw
				// IllegalArgumentException, which also applies to C8, 82 and 83.
				_c7Data = checkValue(tlv.getValue(),new int[]{2,4});
			}
			else if (c8Tag.equals(tag))
			{
				_c8Data = checkValue(tlv.getValue(),new int[]{2,4});
			}
			else if (caTag.equals(tag))
			{
				final Bytes caData = tlv.getValue();
				try
				{
					_caParameters = new GsmSpecificInstallParameters(caData);
				}
				catch (final Exception ignore)
				{
					_caParameters = caData;
				}
			}
			else if (feTag.equals(tag))
			{
				final Bytes feData = tlv.getValue();
				try
				{
					_feParameters = new NfcSpecificInstallParameters(feData);
				}
				catch (final Exception ignore)
				{
					_feParameters = feData;
				}
			}
			else if (b0Tag.equals(tag))
			{
				// B0 has two meanings. A one-byte value is the OTA security context, and any other
				// length is read as additional contactless parameters. Both share _b0Data, so its
				// runtime type decides which getter returns it, and setting one replaces the
				// other.
				if (tlv.getValueSize() == 1)
				{
					_b0Data = tlv.getValue();
				}
				else
				{
					final Bytes b0Data = tlv.getValue();
					try
					{
						_b0Data = new AdditionalContactlessParameters(b0Data);
					}
					catch (final Exception ignore)
					{
						_b0Data = b0Data;
					}
				}
			}
			else if (b1Tag.equals(tag))
			{
				// B1 is a flag. Its value must be empty, and only its presence is recorded.
				checkValue(tlv.getValue(),new int[]{0});
				_b1Present = true;
			}
			else if (a0Tag.equals(tag))
			{
				final Bytes a0Data = tlv.getValue();
				try
				{
					_a0Parameters = new ContactlessProtocolParameters(a0Data);
				}
				catch (final Exception ignore)
				{
					_a0Parameters = a0Data;
				}
			}
			else if (a1Tag.equals(tag))
			{
				final Bytes a1Data = tlv.getValue();
				try
				{
					_a1Parameters = new UserInteractionParameters(a1Data);
				}
				catch (final Exception ignore)
				{
					_a1Parameters = a1Data;
				}
			}
			else if (cumulativeVolatileTag.equals(tag)) 
			{
			    _cumulativeVolatileData = checkValue(tlv.getValue(),new int[]{2,4});
			}
			else if (cumulativeNonVolatileTag.equals(tag)) 
			{
			    _cumulativeNonVolatileData = checkValue(tlv.getValue(),new int[]{2,4});
			}
			else
			{
				throw new IllegalArgumentException("illegal install parameters field");
			}
		}
    }

    /**
     * Clears references to resources not required.
     */
    public void clear()
    {
        _c7Data = null;
        _c8Data = null;
        _c9Data = null;
        _caParameters = null;
        _eaParameters = null;
        _feParameters = null;
        _b0Data = null;
        _b1Present = false;
        _a0Parameters = null;
        _a1Parameters = null;
        _cumulativeVolatileData = null;
        _cumulativeNonVolatileData = null;
        _aliasAidData = null;
    }

    /**
     * Returns the application specific parameters.
     * 
     * @return application specific parameters; <code>null</code> if there are no application specific parameters
     */
    public Bytes getApplicationSpecificParameters()
    {
        // Returns the encoded form, whether the value is stored as structured parameters or as raw
        // bytes.
        final Bytes c9Data = _c9Data != null ? _c9Data.toBytes() : null;
        
        return c9Data;
    }
    
    /** Returns the cumulative granted non-volatile memory.
     *
     * @return the cumulative granted non-volatile memory
     */
    public Bytes getCumulativeGrantedNonVolatileMemory()
    {
        return _cumulativeNonVolatileData;
    }
    
    /** Returns the cumulative granted volatile memory.
     * 
     * @return the cumulative granted volatile memory
     */
    public Bytes getCumulativeGrantedVolatileMemory()
    {
        return _cumulativeVolatileData;
    }

    /**
     * Returns the GSM specific parameters.
     * 
     * @return GSM specific parameters; <code>null</code> if there are no GSM specific parameters
     */
    public IBytesSerializable getGsmSpecificParameters()
    {
        return _caParameters;
    }
    
    public IBytesSerializable getNfcSpecificParameters()
    {
        return _feParameters;
    }

    /**
     * Returns the non-volatile memory quota.
     * @return non-volatile memory quota; <code>null</code> if there is no non-volatile memory quota.
     */
    public Bytes getNonVolatileMemoryQuota()
    {
        return _c8Data;
    }
    
    /**
     * Returns the UICC system specific parameters.
     * 
     * @return UICC system specific parameters; <code>null</code> if there are no UICC system specific parameters
     */
    public IBytesSerializable getUiccSystemSpecificParameters()
    {
        return _eaParameters;
    }
    
    /**
     * Returns the volatile memory quota.
     * @return volatile memory quota; <code>null</code> if there is no volatile memory quota.
     */
    public Bytes getVolatileMemoryQuota()
    {
        return _c7Data;
    }
    
    
    /**
     * Returns the alias AID.
     * 
     * @return the alias AID.
     */
    public IBytesSerializable getAliasaliasAid()
    {
        return _aliasAidData;
    }
    
    public IBytesSerializable getOtaSecurityContext()
    {
    	// Only a B0 value held as raw Bytes counts as the OTA security context.
    	if (_b0Data instanceof Bytes)
    	{
    		return _b0Data;
    	}
    	else
    	{
    		return null;
    	}
    }
    
    public IBytesSerializable getAdditionalContactlessParameters()
    {
    	// Only a B0 value held as AdditionalContactlessParameters is returned here.
    	if (_b0Data instanceof AdditionalContactlessParameters)
    	{
    		return _b0Data;
    	}
    	else
    	{
    		return null;
    	}
    }
    
    public boolean getRegisterWithBipController()
    {
    	return _b1Present;
    }
    
    /**
     * Returns the contactless protocol parameters.
     * 
     * @return contactless protocol parameters.
     */
    public IBytesSerializable getContactlessProtocolParameters()
    {
        return _a0Parameters;
    }
    
    /**
     * Returns the user interaction parameters.
     * 
     * @return user interaction parameters.
     */
    public IBytesSerializable getUserInteractionParameters()
    {
        return _a1Parameters;
    }

    /**
     * Returns whether this install parameters field is empty or not.
     * 
     * @return <code>true</code> if this parameters field is empty; <code>false</code> otherwise
     */
    public boolean isEmpty()
    {
        // B1 counts only when its flag is true. The applet instance AID is not considered.
        return _c7Data == null && _aliasAidData == null && _c8Data == null && _c9Data == null && _caParameters == null && _eaParameters == null
                && _feParameters == null && _b0Data == null && !_b1Present && _a0Parameters == null && _a1Parameters == null
                && _cumulativeVolatileData == null && _cumulativeNonVolatileData == null;
    }

    /**
     * Sets the application specific parameters.
     * 
     * @param c9Data application specific parameters
     */
    public void setApplicationSpecificParameters(final IBytesSerializable c9Data)
    {
        // Only Bytes or ApplicationSpecificParameters are accepted, because toString casts any
        // other C9 value to Bytes.
        if (c9Data != null && (!(c9Data instanceof Bytes))
                           && (!(c9Data instanceof ApplicationSpecificParameters)))
        {
            throw new IllegalArgumentException("wrong application specific parameters instance");
        }
        
        _c9Data = c9Data;
    }
    
    /**
     * Sets the way the length codec is used:
     * <ul>
     * <li><code>true</code>: BER length codec will be used.</li>
     * <li><code>false</code>: Byte length codec will be used (default).</li>
     * </ul>
     * 
     * @param berLengthCodec the value
     */
    public void setBerLengthCodec(final boolean berLengthCodec)
    {
    	ILengthCodec lengthCodec = null;
    	
    	if (berLengthCodec)
    	{
    		lengthCodec = BerLengthCodec.getInstance();
    	}
    	else
    	{
    		lengthCodec = ByteLengthCodec.getInstance();
    	}
    	
    	// Each instance has its own tag objects, so the change affects only this instance, for
    	// both parsing and encoding.
    	c9Tag.setLengthCodec(lengthCodec);
    	efTag.setLengthCodec(lengthCodec);
    	c7Tag.setLengthCodec(lengthCodec);
    	c8Tag.setLengthCodec(lengthCodec);
    	aliasAidTag.setLengthCodec(lengthCodec);
    	caTag.setLengthCodec(lengthCodec);
    	feTag.setLengthCodec(lengthCodec);
    	eaTag.setLengthCodec(lengthCodec);
    	b0Tag.setLengthCodec(lengthCodec);
    	b1Tag.setLengthCodec(lengthCodec);
    	a0Tag.setLengthCodec(lengthCodec);
    	a1Tag.setLengthCodec(lengthCodec);
        cumulativeVolatileTag.setLengthCodec(lengthCodec);
        cumulativeNonVolatileTag.setLengthCodec(lengthCodec);
    }
    
    /**
     * Sets the cumulative non-volatile memory.
     * 
     * @param nonVolatileData non-volatile memory
     */
    public void setCumulativeGrantedNonVolatileMemory(final Bytes nonVolatileData)
    {
        _cumulativeNonVolatileData = formatParameter(nonVolatileData,new int[]{2,4});
    }
    
    /**
     * Sets the cumulative volatile memory.
     * 
     * @param volatileData volatile memory
     */
    public void setCumulativeGrantedVolatileMemory(final Bytes volatileData)
    {
        _cumulativeVolatileData = formatParameter(volatileData,new int[]{2,4});
    }

    /**
     * Sets the non-volatile memory quota.
     * @param c8Data non-volatile memory quota; <code>null</code> if there is no non-volatile memory quota.
     */
    public void setNonVolatileMemoryQuota(final Bytes c8Data)
    {
        // The input is padded or trimmed to 2 or 4 bytes, and null clears the quota.
        _c8Data = formatParameter(c8Data,new int[]{2,4});
    }

    /**
     * Sets the volatile memory quota.
     * @param c7Data volatile memory quota; <code>null</code> if there is no volatile memory quota.
     */
    public void setVolatileMemoryQuota(final Bytes c7Data)
    {
        _c7Data = formatParameter(c7Data,new int[]{2,4});
    }
    
    /**
     * Sets the alias AID,
     * @param aliasAid the alias AID.
     */
    public void setAliasAid(final IBytesSerializable aliasAid)
    {
        _aliasAidData = aliasAid;
    }

    /**
     * Sets the GSM specific parameters.
     * 
     * @param caParameters GSM specific parameters
     */
    public void setGsmSpecificParameters(final IBytesSerializable caParameters)
    {
        _caParameters = caParameters;
    }
    
    /**
     * Sets the UICC system specific parameters.
     * 
     * @param eaParameters UICC system specific parameters
     */
    public void setUiccSystemSpecificParameters(final IBytesSerializable eaParameters)
    {
        _eaParameters = eaParameters;
    }

    public void setNfcSpecificParameters(final IBytesSerializable feParameters){
    	_feParameters = feParameters;
    }
    
    public void setOtaSecurityContext(final Bytes b0Data)
    {
    	// Null or empty clears the B0 slot, which also drops any additional contactless
    	// parameters. Otherwise exactly one byte is required.
    	if (b0Data == null || b0Data.isEmpty())
    	{
    		_b0Data = null;
    		return;
    	}
    	if (b0Data.getLength() != 1)
    	{
    		throw new IllegalArgumentException("illegal OTA security context length.");
    	}
    	_b0Data = new Bytes(b0Data);
    }
    
    public void setAdditionalContactlessParameters(final IBytesSerializable additonalContactlessParameters)
    {
    	// Shares the B0 slot with the OTA security context and replaces it.
    	_b0Data = additonalContactlessParameters;
    }
    
    public void setRegisterWithBipController(final boolean registerWithBipController)
    {
    	_b1Present = registerWithBipController;
    }
    
    /**
     * Sets the AID of the instance of the generated response application for UICC system specific parameters encoding (EA)
     * not needed if the EA is already set before.
     * 
     * @param aid of the response application.
     */
    public void setAppletInstanceAid(final Aid aid)
    {
    	_appletInstanceAid = aid;
    }

    /**
     * Sets the contactless protocol parameters.
     * 
     * @param contactlessProtocolParameters the contactless protocol parameters.
     */
    public void setContactlessProtocolParameters(final IBytesSerializable contactlessProtocolParameters)
    {
        _a0Parameters = contactlessProtocolParameters;
    }
    
    /**
     * Sets the user interaction parameters.
     * 
     * @param userInteractionParameters the user interaction parameters.
     */
    public void setUserInteractionParameters(final IBytesSerializable userInteractionParameters)
    {
        _a1Parameters = userInteractionParameters;
    }
    
    /**
     * Converts the EF data to bytes.
     * 
     * @return EF data
     */
    public Bytes toBytesEfValue()
    {
    	// Returns only the concatenated children, without the EF tag and length.
    	final GenericTlv efTlv = new GenericTlv(efTag,toBytesEfTlvs());
    	return efTlv.getValue();
    }
    
    
    protected GenericTlv[] toBytesEfTlvs()
    {
    	// Children are appended in a fixed order: C7, C8, 4F, CA, A0, A1, B0, FE, B0, B1, 82, 83.
    	// Changing this order changes the encoded bytes. B0 appears twice because its position
    	// depends on whether it holds additional contactless parameters or a raw OTA security
    	// context.
    	final GenericTlv efTlv = new GenericTlv(efTag);
    	if (_c7Data != null)
    	{
    	    efTlv.appendChild(new GenericTlv(c7Tag,_c7Data));
    	}
    	if (_c8Data != null)
    	{
    	    efTlv.appendChild(new GenericTlv(c8Tag,_c8Data));
    	}
    	if (_aliasAidData != null)
    	{
    	    efTlv.appendChild(new GenericTlv(aliasAidTag,_aliasAidData.toBytes()));
    	}
    	if (_caParameters != null)
    	{
    	    efTlv.appendChild(new GenericTlv(caTag,_caParameters.toBytes()));
    	}

    	if (_a0Parameters != null)
        {
            efTlv.appendChild(new GenericTlv(a0Tag,_a0Parameters.toBytes()));
        }
    	if (_a1Parameters != null)
        {
            efTlv.appendChild(new GenericTlv(a1Tag,_a1Parameters.toBytes()));
        }
    	if (_b0Data != null && _b0Data instanceof AdditionalContactlessParameters)
    	{
    	    efTlv.appendChild(new GenericTlv(b0Tag,_b0Data.toBytes()));
    	}
    	if (_feParameters != null){
    		efTlv.appendChild(new GenericTlv(feTag,_feParameters.toBytes()));
    	}
    	if (_b0Data != null && _b0Data instanceof Bytes)
    	{
    	    efTlv.appendChild(new GenericTlv(b0Tag,_b0Data.toBytes()));
    	}
    	if (_b1Present)
    	{
    	    // B1 is written with no value, which matches the empty value required when parsing.
    	    efTlv.appendChild(new GenericTlv(b1Tag,(Bytes)null));
    	}
    	if (_cumulativeVolatileData != null)
    	{
    	    efTlv.appendChild(new GenericTlv(cumulativeVolatileTag,_cumulativeVolatileData.toBytes()));
    	}
    	if (_cumulativeNonVolatileData != null)
    	{
    	    efTlv.appendChild(new GenericTlv(cumulativeNonVolatileTag,_cumulativeNonVolatileData.toBytes()));
    	}
    	return efTlv.getChildren();
    }

    /**
     * Converts the fields to bytes
     */
    @Override
    public Bytes toBytes()
    {
    	final Bytes bytes = new Bytes();
        
        final Bytes c9Data = _c9Data != null ? _c9Data.toBytes() : null;
        // The C9 TLV is always written, even when no application specific parameters are set.
        bytes.append(new GenericTlv(c9Tag,c9Data).toBytes());
        
        // EF is written only when at least one of its children is set.
        if (_c7Data != null ||
            _c8Data != null ||
            _aliasAidData != null ||
            _caParameters != null ||
            _feParameters != null ||
            _b0Data != null ||
            _b1Present ||
            _a0Parameters != null ||
            _a1Parameters != null ||
            _cumulativeVolatileData != null ||
            _cumulativeNonVolatileData != null
            )
        {
        	final GenericTlv efTlv = new GenericTlv(efTag,toBytesEfTlvs());
        	bytes.append(efTlv.toBytes());
        }
        if (_eaParameters != null)
        {
            Bytes eaData = null;
            // With an applet instance AID, the UICC system specific parameters are encoded
            // together with it. Otherwise their own encoding, or the raw bytes, is used.
            if (_eaParameters instanceof UiccSystemSpecificInstallParameters && _appletInstanceAid != null)
            {
            	eaData = ((UiccSystemSpecificInstallParameters)_eaParameters).toBytes(_appletInstanceAid);
            }
            else
            {
            	eaData = _eaParameters.toBytes();
            }
        	bytes.append(new GenericTlv(eaTag, eaData).toBytes());
        }

        return bytes;
    }

    /**
     * Converts the install parameters field to a string.
     */
    @Override
    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
                
        if (_c9Data != null)
        {
            if (_c9Data instanceof ApplicationSpecificParameters)
            {
                sb.append(_c9Data.toString());
            }
            else
            {
                sb.append("Application specific parameters (C9): ").append(((Bytes)_c9Data).toString(true)).append("\r\n");
            }
        }
        
        if (_c7Data != null ||
            _c8Data  != null||
            _aliasAidData != null ||
            _caParameters != null ||
            _feParameters != null ||
            _b0Data != null ||
            _b1Present ||
            _a0Parameters != null ||
            _a1Parameters != null ||
            _cumulativeVolatileData != null ||
            _cumulativeNonVolatileData != null)
        {
            sb.append("System specific parameters (EF):\r\n");
            if (_c7Data != null)
            {
                sb.append("   Volatile memory quota (C7): ").append(_c7Data.toString(true)).append("\r\n");
            }
            if (_c8Data != null)
            {
                sb.append("   Non volatile memory quota (C8): ").append(_c8Data.toString(true)).append("\r\n");
            }
            if (_aliasAidData != null)
            {
                sb.append("   Alias AID (4F): ").append(_aliasAidData.toString()).append("\r\n");
            }
            if (_caParameters != null)
            {
                sb.append("   GSM specific parameters (CA): ").append(_caParameters.toBytes().toString()).append("\r\n");
            }
            if (_a0Parameters != null)
            {
                sb.append("   Contactless protocol parameters (A0): ").append(_a0Parameters.toBytes().toString()).append("\r\n");
            }
            if (_a1Parameters != null)
            {
                sb.append("   User interaction parameters (A1): ").append(_a1Parameters.toBytes().toString()).append("\r\n");
            }
            if (_b0Data != null && _b0Data instanceof AdditionalContactlessParameters)
            {
            	sb.append("   Additional contactless parameters (B0): ").append(_b0Data.toBytes().toString()).append("\r\n");
            }
            if( _feParameters != null)
            {
            	sb.append("   NFC parameters (FE): ").append(_feParameters.toBytes().toString()).append("\r\n");
            }
            if (_b0Data != null && _b0Data instanceof Bytes)
            {
            	sb.append("   OTA security context (B0): ").append(_b0Data.toString()).append("\r\n");
            }
            if (_b1Present)
            {
            	sb.append("   Register with BIP controller (B1)\r\n");
            }
            if (_cumulativeVolatileData != null)
            {
                sb.append("   Cumulative Granted Volatile Memory (82): ").append(_cumulativeVolatileData.toBytes().toString()).append("\r\n");
            }
            if (_cumulativeNonVolatileData != null)
            {
                sb.append("   Cumulative Granted Non Volatile Memory (83): ").append(_cumulativeNonVolatileData.toBytes().toString()).append("\r\n");
            }
        }
        if (_eaParameters != null)
        {
            sb.append("UICC system specific parameters (EA): ").append(_eaParameters.toBytes().toString()).append("\r\n");
        }
        
       
        return sb.toString();
    }
}
