/*
 * Builds GlobalPlatform card-management command APDUs such as DELETE, INSTALL, LOAD, PUT KEY,
 * STORE DATA, GET DATA and SELECT from AIDs, TLV objects, key sets and parameter maps. Every
 * multi-block builder sizes its blocks with getPlainMaxDataLength, which combines the configured
 * maxima with a limit read from the current GpVersion's properties. Non-final blocks carry bit
 * 0x80 in P1 to mark that more data follows. Payload encoding is handed to helper encoders and an
 * iterator that are created on first use and given a back-reference to this builder. setVersion
 * pushes a version change to whichever helpers already exist.
 */
package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.IGpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.IGpKeySet;
import com.melnerio.offcard.gp.keysets.IGpTokenParameter;
import com.melnerio.offcard.gp.util.DataGrouping;
import com.melnerio.offcard.gp.util.GpSecurityDomainManagementData;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.tlv.BerLengthCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds mutable configuration, so an instance should be fully set up (version, maxima, encoders)
 * before APDUs are built. Block sizes are computed anew on each call, so later changes affect only
 * later calls.
 */
public class GpApduBuilder implements IGpApduBuilder {
	/**
	 * GET DATA and PUT DATA place the tag in P1 and P2, so the tag is widened to exactly two
	 * bytes. A one-byte tag such as 0x66 becomes 00 66, giving P1 = 0x00 and P2 = 0x66. Tags
	 * longer than two bytes cannot fit and are rejected.
	 */
	protected static Bytes formatTag(Tag tag) {
		Bytes bytesTag = tag.toBytes();
		if (bytesTag.getLength() == 1) {
			bytesTag.insert(0, 0);
		}

		if (bytesTag.getLength() > 2) {
			throw new IllegalArgumentException("invalid tag");
		} else {
			return bytesTag;
		}
	}

	/**
	 * When true, external authenticate, PUT DATA and SET STATUS commands get an explicit Le of 0.
	 * The other builders leave their Le as passed.
	 */
	protected boolean _forceLe = false;
	protected IGetStatusResponseIterator _getStatusResponseIterator = null;
	protected GpVersion _gpVersion = GpVersion.V211;
	private IInstallDataEncoder _installDataEncoder = null;
	/**
	 * Upper bound on the data field of one command. Together with the version limit and
	 * _maxSecureDataLength, it gives the payload size used for chaining.
	 */
	protected int _maxDataLength = 255;
	/**
	 * Subtracted from the usable data length so that each plain block leaves this much room in the
	 * data field.
	 */
	protected int _maxSecureDataLength = 0;
	private IPutKeyDataEncoder _putKeyDataEncoder = null;
	private GpSecurityDomainManagementData _securityDomainManagementData = null;
	private IStoreDataEncoder _storeDataEncoder = null;
	/**
	 * Records whether the last key set encoded by getPutKeyApdus held more than one key. No other
	 * method in this class writes it.
	 */
	private boolean isMultipleKey = true;

	/**
	 * Returns null when parameters is null or has no "Delete token" entry. A ready GpToken is
	 * returned as is. A delegated-management key set instead computes a fresh token over data that
	 * matches the DELETE command. The map value is cast to IGpTokenParameter, so a value of any
	 * other type fails with ClassCastException before the type checks run.
	 */
	public GpToken createDeleteToken(Bytes[] aids, boolean deleteRelated, Map parameters) {
		GpToken deleteToken = null;
		if (parameters != null) {
			Tlv[] cardComponents = new Tlv[aids.length];
			for (int i = 0; i < aids.length; ++i) {
				cardComponents[i] = Tlv.create("4F", aids[i]);
			}

			// The concatenated 4F TLVs for all AIDs are the object list the token covers.
			Bytes tlv4F = Tlv.toBytes(cardComponents);
			IGpTokenParameter tokenParameter = (IGpTokenParameter) parameters.get("Delete token");
			if (tokenParameter instanceof GpToken) {
				deleteToken = (GpToken) tokenParameter;
			} else if (tokenParameter instanceof IGpDelegatedManagementKeySet) {
				IGpDelegatedManagementKeySet keySet = (IGpDelegatedManagementKeySet) tokenParameter;
				// The token input is the byte set by assign(0), then the P2 value (0x80 when
				// related objects are deleted, else 0), then the BER-encoded length of the 4F
				// list, then the list itself.
				Bytes tokenCalculationData = new Bytes();
				tokenCalculationData.assign(0);
				tokenCalculationData.append(deleteRelated ? 128 : 0);
				tokenCalculationData.append(BerLengthCodec.getInstance().lengthToBytes(tlv4F.getLength()));
				tokenCalculationData.append(tlv4F);
				deleteToken = keySet.createToken(tokenCalculationData);
			} else if (tokenParameter != null) {
				throw new IllegalArgumentException("unsupported delete token parameter value type");
			}
		}

		return deleteToken;
	}

	@Override
	public CommandApdu getDeleteApdu(Bytes data, boolean deleteRelated) {
		return new CommandApdu(Cla.Gp, Ins.Delete, 0, deleteRelated ? 128 : 0, data, 0);
	}

	@Override
	public CommandApdu[] getDeleteApdu(boolean _chaining, Bytes data, boolean deleteRelated) {
		List apdus = new ArrayList();
		int bufferSize = this.getPlainMaxDataLength();
		int index = 0;
		if (_chaining) {
			// index starts at 0 and moves up by one full block per pass. The branch below decides
			// whether this block is the final one.
			for (;index < data.getLength(); index += bufferSize) {
				if (data.getLength() - index > bufferSize) {
					Bytes part = data.getMid(index, bufferSize);
					CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Delete, 128, deleteRelated ? 128 : 0, part, 0);
					apdus.add(apdu);
				} else {
					Bytes part = data.getMid(index, data.getLength() - index);
					CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Delete, 0, deleteRelated ? 128 : 0, part, 0);
					apdus.add(apdu);
				}
			}
		} else {
			CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Delete, 0, deleteRelated ? 128 : 0, data, 0);
			apdus.add(apdu);
		}

		return (CommandApdu[]) apdus.toArray(new CommandApdu[apdus.size()]);
	}

	@Override
	public CommandApdu getDeleteApdu(Tlv object, boolean deleteRelated) {
		return this.getDeleteApdu(object.toBytes(), deleteRelated);
	}
	@Override
	public CommandApdu[] getDeleteApdu(boolean _chaining, Tlv object, boolean deleteRelated) {
		return this.getDeleteApdu(_chaining, object.toBytes(), deleteRelated);
	}
	@Override
	public CommandApdu getDeleteApdu(Tlv[] objects, boolean deleteRelated) {
		return this.getDeleteApdu(Tlv.toBytes(objects), deleteRelated);
	}
	@Override
	public CommandApdu[] getDeleteApdu(boolean _chaining, Tlv[] objects, boolean deleteRelated) {
		return this.getDeleteApdu(_chaining, Tlv.toBytes(objects), deleteRelated);
	}

	@Override
	public CommandApdu getDeleteCardComponentApdu(Bytes aid, boolean deleteRelated) {
		return this.getDeleteApdu(Tlv.create("4F", aid), deleteRelated);
	}
	@Override
	public CommandApdu[] getDeleteCardComponentApdu(boolean _chaining, Bytes aid, boolean deleteRelated) {
		return this.getDeleteApdu(_chaining, Tlv.create("4F", aid), deleteRelated);
	}

	@Override
	public CommandApdu getDeleteCardComponentApdu(Bytes aid, boolean deleteRelated, Map parameters) {
		// The DELETE data is the 4F AID TLV, followed by a 9E TLV holding the token only when
		// createDeleteToken returns one.
		Bytes tlv4F = Tlv.create("4F", aid).toBytes();
		Bytes deleteData = new Bytes(tlv4F);
		GpToken deleteToken = this.createDeleteToken(new Bytes[] { aid }, deleteRelated, parameters);
		if (deleteToken != null) {
			Bytes tlv9E = Tlv.create("9E", deleteToken.toBytes()).toBytes();
			deleteData.append(tlv9E);
		}

		return this.getDeleteApdu(deleteData, deleteRelated);
	}

	@Override
	public CommandApdu[] getDeleteCardComponentApdu(boolean _chaining, Bytes aid, boolean deleteRelated, Map parameters) {
		Bytes tlv4F = Tlv.create("4F", aid).toBytes();
		Bytes deleteData = new Bytes(tlv4F);
		GpToken deleteToken = this.createDeleteToken(new Bytes[] { aid }, deleteRelated, parameters);
		if (deleteToken != null) {
			Bytes tlv9E = Tlv.create("9E", deleteToken.toBytes()).toBytes();
			deleteData.append(tlv9E);
		}

		return this.getDeleteApdu(_chaining, deleteData, deleteRelated);
	}

	@Override
	public CommandApdu getDeleteCardComponentApdu(Bytes[] aids, boolean deleteRelated) {
		// Each AID becomes its own 4F TLV. They are concatenated in input order into one DELETE
		// data field.
		Tlv[] cardComponents = new Tlv[aids.length];

		for(int i = 0; i < aids.length; ++i) {
			cardComponents[i] = Tlv.create("4F", aids[i]);
		}

		return this.getDeleteApdu(cardComponents, deleteRelated);
	}
	@Override
	public CommandApdu[] getDeleteCardComponentApdu(boolean _chaining, Bytes[] aids, boolean deleteRelated) {
		Tlv[] cardComponents = new Tlv[aids.length];

		for(int i = 0; i < aids.length; ++i) {
			cardComponents[i] = Tlv.create("4F", aids[i]);
		}

		return this.getDeleteApdu(_chaining, cardComponents, deleteRelated);
	}
	@Override
	public CommandApdu getDeleteCardComponentApdu(Bytes[] aids, boolean deleteRelated, Map parameters) {
		Tlv[] cardComponents = new Tlv[aids.length];
		for (int i = 0; i < aids.length; ++i) {
			cardComponents[i] = Tlv.create("4F", aids[i]);
		}

		// The token is computed over the same concatenated 4F list that is sent, so its input
		// matches the command data.
		Bytes tlv4F = Tlv.toBytes(cardComponents);
		Bytes deleteData = new Bytes(tlv4F);
		GpToken deleteToken = this.createDeleteToken(aids, deleteRelated, parameters);
		if (deleteToken != null) {
			Bytes tlv9E = Tlv.create("9E", deleteToken.toBytes()).toBytes();
			deleteData.append(tlv9E);
		}

		return this.getDeleteApdu(deleteData, deleteRelated);
	}
	@Override
	public CommandApdu[] getDeleteCardComponentApdu(boolean _chaining, Bytes[] aids, boolean deleteRelated, Map parameters) {
		Tlv[] cardComponents = new Tlv[aids.length];
		for (int i = 0; i < aids.length; ++i) {
			cardComponents[i] = Tlv.create("4F", aids[i]);
		}

		Bytes tlv4F = Tlv.toBytes(cardComponents);
		Bytes deleteData = new Bytes(tlv4F);
		GpToken deleteToken = this.createDeleteToken(aids, deleteRelated, parameters);
		if (deleteToken != null) {
			Bytes tlv9E = Tlv.create("9E", deleteToken.toBytes()).toBytes();
			deleteData.append(tlv9E);
		}

		return this.getDeleteApdu(_chaining, deleteData, deleteRelated);
	}

	@Override
	public CommandApdu getDeleteKeyApdu(int keySetVersion, int keyIndex) {
		if (keySetVersion == 0 && keyIndex == 0) {
			throw new IllegalArgumentException("key set version and key index must not both be zero");
		} else if (keyIndex == 0) {
			return this.getDeleteApdu(Tlv.create("D2", (new Bytes(1)).set(0, keySetVersion)), false);
		} else if (keySetVersion == 0) {
			return this.getDeleteApdu(Tlv.create("D0", (new Bytes(1)).set(0, keyIndex)), false);
		} else {
			Tlv[] tlvs = new Tlv[] { Tlv.create("D2", (new Bytes(1)).assign(keySetVersion)), Tlv.create("D0", (new Bytes(1)).assign(keyIndex)) };
			return this.getDeleteApdu(tlvs, false);
		}
	}
	@Override
	public CommandApdu[] getDeleteKeyApdu(boolean _chaining, int keySetVersion, int keyIndex) {
		// Same selection rules as the single-APDU form. The resulting TLVs are then split by the
		// chaining DELETE builder when _chaining is set.
		if (keySetVersion == 0 && keyIndex == 0) {
			throw new IllegalArgumentException("key set version and key index must not both be zero");
		} else if (keyIndex == 0) {
			return this.getDeleteApdu(_chaining, Tlv.create("D2", (new Bytes(1)).set(0, keySetVersion)), false);
		} else if (keySetVersion == 0) {
			return this.getDeleteApdu(_chaining, Tlv.create("D0", (new Bytes(1)).set(0, keyIndex)), false);
		} else {
			Tlv[] tlvs = new Tlv[] { Tlv.create("D2", (new Bytes(1)).assign(keySetVersion)), Tlv.create("D0", (new Bytes(1)).assign(keyIndex)) };
			return this.getDeleteApdu(_chaining, tlvs, false);
		}
	}

	@Override
	public CommandApdu getExternalAuthenticateApdu(GpSecureChannel.SecurityLevel securityLevel, Bytes hostCryptogram) {
		// The encoded security level goes into P1 and the host cryptogram forms the data field.
		CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.ExternalAuthenticate, securityLevel.getEncoded(), 0, hostCryptogram);
		if (this._forceLe) {
			apdu.setLe(0);
		}

		return apdu;
	}

	@Override
	public CommandApdu getGetDataApdu(Tag tag) {
		Bytes bytesTag = formatTag(tag);
		// The two tag bytes from formatTag become P1 and P2. The last argument is 0.
		return new CommandApdu(Cla.Gp, Ins.GetData, bytesTag.get(0), bytesTag.get(1), 0);
	}

	@Override
	public CommandApdu getGetFreeSpaceApdu(IGpIssuerSecurityDomain.MemoryResource memoryResource) {
		// Uses the proprietary class byte rather than the GlobalPlatform one. The memory resource
		// coding selects P1, and the last argument is 4.
		return new CommandApdu(Cla.Proprietary, Ins.GetFreeSpace, memoryResource.getCoding(), 0, 4);
	}
	  
	@Override
	public CommandApdu getGetStatusApdu(int p1, int p2, Bytes searchCriteria) {
		return new CommandApdu(Cla.Gp, Ins.GetStatus, p1, p2, searchCriteria, 0);
	}

	@Override
	public IGetStatusResponseIterator getGetStatusResponseIterator() {
		// Created lazily and registered through the setter so the iterator receives its
		// back-reference to this builder.
		if (this._getStatusResponseIterator == null) {
			this.setGetStatusResponseIterator(new GetStatusResponseDataIterator());
		}
		return this._getStatusResponseIterator;
	}

	@Override
	public CommandApdu getInitializeUpdateApdu(int keyVersion, int keyIdentifier, Bytes hostChallenge) {
		return new CommandApdu(Cla.Gp, Ins.InitializeUpdate, keyVersion, keyIdentifier, hostChallenge, 0);
	}

	@Override
	public IInstallDataEncoder getInstallDataEncoder() {
		// Created on first use through the setter, which also links the encoder back to this
		// builder.
		if (this._installDataEncoder == null) {
			this.setInstallDataEncoder(new InstallDataEncoder());
		}
		return this._installDataEncoder;
	}

	@Override
	public CommandApdu getInstallForExtraditionApdu(Map parameters) {
		Bytes data = this.getInstallDataEncoder().encodeInstallForExtraditionData(parameters);
		// P1 0x10 selects the extradition variant of INSTALL.
		return new CommandApdu(Cla.Gp, Ins.Install, 16, 0, data, 0);
	}

	@Override
	public CommandApdu[] getInstallForExtraditionApdu(Map parameters, boolean _chaining) {
		// The encoded data is always split into blocks here. Non-final blocks use P1 0x90 (0x10 |
		// 0x80) and the final block uses 0x10. Empty encoded data yields an empty array.
		Bytes data = this.getInstallDataEncoder().encodeInstallForExtraditionData(parameters);
		int bufferSize = this.getPlainMaxDataLength();
		List apdus = new ArrayList();
	    for (int index = 0; index < data.getLength(); index += bufferSize) {
	      if (data.getLength() - index > bufferSize) {
	        Bytes part = data.getMid(index, bufferSize);
	        CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Install, 144, 0, part, 0);
	        apdus.add(apdu);
	      } else {
	        Bytes part = data.getMid(index, data.getLength() - index);
	        CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Install, 16, 0, part, 0);
	        apdus.add(apdu);
	      }
	    }
	    return (CommandApdu[]) apdus.toArray(new CommandApdu[apdus.size()]);
	}

	@Override
	public CommandApdu getInstallForInstallApdu(Map parameters, boolean makeSelectable) {
		Bytes data = this.getInstallDataEncoder().encodeInstallForInstallData(parameters, makeSelectable);
		// P1 0x0C asks for install and make-selectable in one step, and 0x04 for install only. The
		// same flag is also passed to the encoder.
		return new CommandApdu(Cla.Gp, Ins.Install, makeSelectable ? 12 : 4, 0, data, 0);
	}

	@Override
	public CommandApdu[] getInstallForInstallApdu(Map parameters, boolean makeSelectable, boolean _chaining) {
		// Split like the other chained INSTALL builders. Non-final blocks use P1 0x8C or 0x84 and
		// the final block 0x0C or 0x04, depending on makeSelectable.
		Bytes data = this.getInstallDataEncoder().encodeInstallForInstallData(parameters, makeSelectable);
		int bufferSize = this.getPlainMaxDataLength();
		List apdus = new ArrayList();
	    for (int index = 0; index < data.getLength(); index += bufferSize) {
	      if (data.getLength() - index > bufferSize) {
	        Bytes part = data.getMid(index, bufferSize);
	        CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Install, makeSelectable ? 0x8C : 0x84, 0, part, 0);
	        apdus.add(apdu);
	      } else {
	        Bytes part = data.getMid(index, data.getLength() - index);
	        CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Install, makeSelectable ? 12 : 4, 0, part, 0);
	        apdus.add(apdu);
	      }
	    }
	    return (CommandApdu[]) apdus.toArray(new CommandApdu[apdus.size()]);
	}
	
	@Override
	public CommandApdu[] getInstallForInstallApdus(Map parameters, boolean makeSelectable) {	
	    // Same block splitting and P1 values as the chained install variant above.
	    Bytes data = this.getInstallDataEncoder().encodeInstallForInstallData(parameters, makeSelectable);
	    int bufferSize = this.getPlainMaxDataLength();
	    List apdus = new ArrayList();
	    for (int index = 0; index < data.getLength(); index += bufferSize) {
	      if (data.getLength() - index > bufferSize) {
	        Bytes part = data.getMid(index, bufferSize);
	        CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Install, makeSelectable ? 0x8C : 0x84, 0, part, 0);
	        apdus.add(apdu);
	      } else {
	        Bytes part = data.getMid(index, data.getLength() - index);
	        CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Install, makeSelectable ? 12 : 4, 0, part, 0);
	        apdus.add(apdu);
	      }
    }
    return (CommandApdu[]) apdus.toArray(new CommandApdu[apdus.size()]);
	}
	
	  @Override
	  public CommandApdu[] getInstallForInstallAliasApdus(Map parameters, boolean makeSelectable) {
		    // Differs from getInstallForInstallApdus only in the encoder call. Block splitting and
		    // P1 values are the same.
		    Bytes data = this.getInstallDataEncoder().encodeInstallForInstallAliasData(parameters, makeSelectable);
		    int bufferSize = this.getPlainMaxDataLength();
		    List apdus = new ArrayList();
		    for (int index = 0; index < data.getLength(); index += bufferSize) {
		      if (data.getLength() - index > bufferSize) {
		        Bytes part = data.getMid(index, bufferSize);
		        CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Install, makeSelectable ? 0x8C : 0x84, 0, part, 0);
		        apdus.add(apdu);
		      } else {
		        Bytes part = data.getMid(index, data.getLength() - index);
		        CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Install, makeSelectable ? 12 : 4, 0, part, 0);
		        apdus.add(apdu);
		      }
		    }
		    return (CommandApdu[]) apdus.toArray(new CommandApdu[apdus.size()]);
		  }
	@Override
	public CommandApdu getInstallForLoadApdu(Map parameters) {
		Bytes data = this.getInstallDataEncoder().encodeInstallForLoadData(parameters);
		// P1 0x02 selects install for load.
		return new CommandApdu(Cla.Gp, Ins.Install, 2, 0, data, 0);
	}

	@Override
	public CommandApdu[] getInstallForLoadApdu(Map parameters, boolean _chaining) {
		// Non-final blocks use P1 0x82 (130) and the final block 0x02.
		Bytes data = this.getInstallDataEncoder().encodeInstallForLoadData(parameters);
		int bufferSize = this.getPlainMaxDataLength();
		List apdus = new ArrayList();
		for (int index = 0; index < data.getLength(); index += bufferSize) {
			if (data.getLength() - index > bufferSize) {
				Bytes part = data.getMid(index, bufferSize);
				CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Install, 130, 0, part, 0);
				apdus.add(apdu);
			} else {
				Bytes part = data.getMid(index, data.getLength() - index);
				CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Install, 2, 0, part, 0);
				apdus.add(apdu);
			}
		}

		return (CommandApdu[]) apdus.toArray(new CommandApdu[apdus.size()]);
	}

	@Override
	public CommandApdu getInstallForMakeSelectableApdu(Map parameters) {
		Bytes data = this.getInstallDataEncoder().encodeInstallForMakeSelectableData(parameters);
		// P1 0x08 selects install for make selectable.
		return new CommandApdu(Cla.Gp, Ins.Install, 8, 0, data, 0);
	}

	@Override
	public CommandApdu[] getInstallForMakeSelectableApdu(Map parameters, boolean _chaining) {
		// Non-final blocks use P1 0x88 (136) and the final block 0x08.
		Bytes data = this.getInstallDataEncoder().encodeInstallForMakeSelectableData(parameters);
		int bufferSize = this.getPlainMaxDataLength();
		List apdus = new ArrayList();
		for (int index = 0; index < data.getLength(); index += bufferSize) {
			if (data.getLength() - index > bufferSize) {
				Bytes part = data.getMid(index, bufferSize);
				CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Install, 136, 0, part, 0);
				apdus.add(apdu);
			} else {
				Bytes part = data.getMid(index, data.getLength() - index);
				CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Install, 8, 0, part, 0);
				apdus.add(apdu);
			}
		}

		return (CommandApdu[]) apdus.toArray(new CommandApdu[apdus.size()]);
	}

	@Override
	public CommandApdu getInstallForPersonalizationApdu(Map parameters) {
		Bytes data = this.getInstallDataEncoder().encodeInstallForPersonalizationData(parameters);
		// P1 0x20 selects install for personalization.
		return new CommandApdu(Cla.Gp, Ins.Install, 32, 0, data, 0);
	}

	@Override
	public CommandApdu[] getInstallForPersonalizationApdu(Map parameters, boolean _chaining) {
		// Non-final blocks use P1 0xA0 (160) and the final block 0x20.
		Bytes data = this.getInstallDataEncoder().encodeInstallForPersonalizationData(parameters);
		int bufferSize = this.getPlainMaxDataLength();
		List apdus = new ArrayList();
		for (int index = 0; index < data.getLength(); index += bufferSize) {
			if (data.getLength() - index > bufferSize) {
				Bytes part = data.getMid(index, bufferSize);
				CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Install, 160, 0, part, 0);
				apdus.add(apdu);
			} else {
				Bytes part = data.getMid(index, data.getLength() - index);
				CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Install, 32, 0, part, 0);
				apdus.add(apdu);
			}
		}

		return (CommandApdu[]) apdus.toArray(new CommandApdu[apdus.size()]);
	}

	@Override
	public CommandApdu getInstallForRegistryUpdateApdu(Map parameters) {
		Bytes data = this.getInstallDataEncoder().encodeInstallForRegistryUpdateData(parameters);
		// P1 0x40 selects install for registry update.
		return new CommandApdu(Cla.Gp, Ins.Install, 64, 0, data, 0);
	}

	@Override
	public CommandApdu[] getInstallForRegistryUpdateApdu(Map parameters, boolean _chaining) {
		// Non-final blocks use P1 0xC0 (192) and the final block 0x40.
		Bytes data = this.getInstallDataEncoder().encodeInstallForRegistryUpdateData(parameters);
		int bufferSize = this.getPlainMaxDataLength();
		List apdus = new ArrayList();
		for (int index = 0; index < data.getLength(); index += bufferSize) {
			if (data.getLength() - index > bufferSize) {
				Bytes part = data.getMid(index, bufferSize);
				CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Install, 192, 0, part, 0);
				apdus.add(apdu);
			} else {
				Bytes part = data.getMid(index, data.getLength() - index);
				CommandApdu apdu = new CommandApdu(Cla.Gp, Ins.Install, 64, 0, part, 0);
				apdus.add(apdu);
			}
		}

		return (CommandApdu[]) apdus.toArray(new CommandApdu[apdus.size()]);
	}

	@Override
	public CommandApdu[] getLoadApdus(Bytes data) {
		// The block count is the length divided by the block size, rounded up. Example: 600 bytes
		// with a block size of 247 gives (600 + 246) / 247 = 3 blocks of 247, 247 and 106 bytes.
		int maxDataLength = this.getPlainMaxDataLength();
		int numberOfApdus = (data.getLength() + maxDataLength - 1) / maxDataLength;
		CommandApdu[] loadApdus = new CommandApdu[numberOfApdus];
		int blockNumber = 0;

		int offset;
		CommandApdu apdu;
		// Every block except the last uses P1 0x00. The block number goes into P2 masked to 8
		// bits, so it wraps to 0 after block 255.
		for (offset = 0; blockNumber < numberOfApdus - 1; ++blockNumber) {
			apdu = new CommandApdu(Cla.Gp, Ins.Load, 0, blockNumber & 255, 0);
			apdu.getData().assign(data, offset, maxDataLength);
			loadApdus[blockNumber] = apdu;
			offset += maxDataLength;
		}

		// After the loop, blockNumber indexes the final slot. That block takes the remaining bytes
		// and sets P1 to 0x80 to mark the end of the load.
		apdu = new CommandApdu(Cla.Gp, Ins.Load, 128, blockNumber & 255, 0);
		apdu.getData().assign(data, offset, data.getLength() - offset);
		loadApdus[blockNumber] = apdu;
		return loadApdus;
	}

	@Override
	public int getMaxDataLength() {
		return this._maxDataLength;
	}

	@Override
	public int getMaxSecureDataLength() {
		return this._maxSecureDataLength;
	}

	@Override
	public CommandApdu getPinChangeApdu(Bytes newPin, int retryLimit) {
		// The retry limit is carried in P2 and the new PIN forms the data field.
		return new CommandApdu(Cla.Gp, Ins.PinChangeUnblock, 0, retryLimit, newPin);
	}

	@Override
	public CommandApdu getPinUnblockApdu() {
		return new CommandApdu(Cla.Gp, Ins.PinChangeUnblock, 0, 0);
	}

	@Override
	public int getPlainMaxDataLength() {
		// The version's "Cmd.Apdu.MaxDataSize" property is read as hex and defaults to 255 when
		// absent. The smaller of it and _maxDataLength, minus _maxSecureDataLength, is the plain
		// payload per APDU. Example: max 255, version limit 255, secure reserve 8 gives 247.
		int specificMaxDataLength = this._gpVersion.getProperties().getHexIntProperty("Cmd.Apdu.MaxDataSize", 255);
		int plainMaxDataLength = Math.min(this._maxDataLength, specificMaxDataLength) - this._maxSecureDataLength;
		// The setters check each value alone, so a secure reserve as large as the data limit is
		// caught only here, when a block size is actually needed.
		if (plainMaxDataLength <= 0) {
			throw new InvalidDataException("plain max data length is not larger than zero");
		} else {
			return plainMaxDataLength;
		}
	}

	@Override
	public CommandApdu getPutDataApdu(Tlv data) {
		Bytes bytesTag = formatTag(data.getTag());
		// The tag bytes become P1 and P2, and only the TLV value, without tag and length, is sent
		// as data.
		CommandApdu putData = new CommandApdu(Cla.Gp, Ins.PutData, bytesTag.get(0), bytesTag.get(1), data.getValue());
		if (this._forceLe) {
			putData.setLe(0);
		}

		return putData;
	}

	@Override
	public CommandApdu getPutKeyApdu(boolean chaining, int oldKeySetVersion, IGpKeySet keySet) {
		// Old key set versions above 127 are rejected because P1 bit 0x80 is used as the chaining
		// flag in getPutKeyApdus.
		if (oldKeySetVersion >= 0 && oldKeySetVersion <= 127) {
			int keyIndex = keySet.getKeyIndex();
			// Bit 0x80 of P2 is reserved to flag that several keys are sent, so indexes above 127
			// are rejected. An index of 0 is sent as 1.
			if (keyIndex > 127) {
				throw new IllegalArgumentException("Illegal key index");
			} else {
				if (keyIndex == 0) {
					keyIndex = 1;
				}

				IPutKeyDataEncoder.EncodedKeyData encodedKeyData = null;
				// The chaining flag only picks the encoder entry point. Either way the result must
				// fit a single block, and more than one block is rejected rather than split.
				if (chaining) {
					encodedKeyData = keySet.getEncoded(this.getPutKeyDataEncoder());
				} else {
					encodedKeyData = keySet.getEncodedNoChaining(this.getPutKeyDataEncoder());
				}
				Bytes[] data = encodedKeyData.getPutKeyData();
				if (data.length == 0) {
					throw new IllegalArgumentException("no data key data");
				} else if (data.length > 1) {
					throw new IllegalArgumentException("key data must be chained");
				} else {
					// P2 gets bit 0x80 when the encoded data holds more than one key, e.g. key
					// index 1 becomes 0x81.
					if (encodedKeyData.encodesMultipleKeys()) {
						keyIndex |= 128;
					}

					CommandApdu putKey = new CommandApdu(Cla.Gp, Ins.PutKey, oldKeySetVersion, keyIndex, data[0], 0);
					return putKey;
				}
			}
		} else {
			throw new IllegalArgumentException("Illegal old key set version");
		}
	}

	@Override
	public CommandApdu getPutKeyApduOneChain(int oldKeySetVersion, IGpKeySet keySet) {
		// Same version and index rules as getPutKeyApdu. The no-chaining encoding is always used,
		// and any number of blocks is accepted and merged into one APDU.
		if (oldKeySetVersion >= 0 && oldKeySetVersion <= 127) {
			int keyIndex = keySet.getKeyIndex();
			if (keyIndex > 127) {
				throw new IllegalArgumentException("Illegal key index");
			} else {
				if (keyIndex == 0) {
					keyIndex = 1;
				}

			IPutKeyDataEncoder.EncodedKeyData encodedKeyData = keySet.getEncodedNoChaining(this.getPutKeyDataEncoder());
			Bytes[] data = encodedKeyData.getPutKeyData();
			if (data.length == 0) {
				throw new IllegalArgumentException("no data key data");
			} else {
				if (encodedKeyData.encodesMultipleKeys()) {
					keyIndex |= 128;
				}
				// join all blocks into one, dropping the first byte of every block after the first
				Bytes newData  = new Bytes();
				// The first block is kept whole.
				newData.append(data[0]);
				for (int j = 1; j < data.length; ++j) {
					Bytes dataBytes = data[j];
					newData.append(dataBytes.getRight(dataBytes.getLength() - 1));
				}
				CommandApdu putKeyApdu = new CommandApdu(Cla.Gp, Ins.PutKey, oldKeySetVersion, keyIndex, newData, 0);
				return putKeyApdu;
			}
		}
		} else {
			throw new IllegalArgumentException("Illegal old key set version");
		}
	}

	@Override
	public CommandApdu[] getPutKeyApdus(int oldKeySetVersion, IGpKeySet keySet) {
		if (oldKeySetVersion >= 0 && oldKeySetVersion <= 127) {
			int keyIndex = keySet.getKeyIndex();
			if (keyIndex > 127) {
				throw new IllegalArgumentException("Illegal key index");
			} else {
				if (keyIndex == 0) {
					keyIndex = 1;
				}

				// Both the multiple-key flag in P2 and the field behind isMultipleKey come from
				// the same encoded result, so a caller can read isMultipleKey after this call.
				IPutKeyDataEncoder.EncodedKeyData encodedKeyData = keySet.getEncoded(this.getPutKeyDataEncoder());
				Bytes[] data = encodedKeyData.getPutKeyData();
				if (data.length == 0) {
					throw new IllegalArgumentException("no data key data");
				} else {
					if (encodedKeyData.encodesMultipleKeys()) {
						keyIndex |= 128;
					}
					
					this.setMultipleKey(encodedKeyData.encodesMultipleKeys());
					CommandApdu[] putKeyApdus = new CommandApdu[data.length];
					int i;
					int p1;
					// With chaining, every block except the last has P1 = old version | 0x80, and
					// the last has the plain old version. Example: old version 0x20 and 3 blocks
					// give P1 values 0xA0, 0xA0, 0x20.
					if (encodedKeyData.useChaining()) {
						p1 = oldKeySetVersion | 128;

						for (i = 0; i < data.length - 1; ++i) {
							putKeyApdus[i] = new CommandApdu(Cla.Gp, Ins.PutKey, p1, keyIndex, data[i], 0);
						}

						putKeyApdus[i] = new CommandApdu(Cla.Gp, Ins.PutKey, oldKeySetVersion, keyIndex, data[i], 0);
					} else {
						// Without chaining, each block is its own command. The first addresses the
						// old key set version, and the later ones use the key set's own version.
						// Example: old 0x20, new 0x21 and 3 blocks give P1 values 0x20, 0x21,
						// 0x21.
						p1 = oldKeySetVersion;

						for (i = 0; i < data.length; ++i) {
							if (i > 0) {
								p1 = keySet.getKeySetVersion();
							}
							putKeyApdus[i] = new CommandApdu(Cla.Gp, Ins.PutKey, p1, keyIndex, data[i], 0);
						}
					}

					return putKeyApdus;
				}
			}
		} else {
			throw new IllegalArgumentException("Illegal old key set version");
		}
	}

	@Override
	public IPutKeyDataEncoder getPutKeyDataEncoder() {
		if (this._putKeyDataEncoder == null) {
			this.setPutKeyDataEncoder(new PutKeyDataEncoder());
		}

		return this._putKeyDataEncoder;
	}

	@Override
	public GpSecurityDomainManagementData getSecurityDomainManagementData() {
		return this._securityDomainManagementData;
	}

	@Override
	public CommandApdu getSelectApdu(Bytes aid, boolean next) {
		// Uses the ISO class. P1 0x04 selects by name, and P2 0x02 asks for the next matching
		// application instead of the first (0x00).
		return new CommandApdu(CommandApdu.Cla.Iso, CommandApdu.Ins.Select, 4, next ? 2 : 0, aid, 0);
	}

	@Override
	public CommandApdu getSetStatusApdu(IGpLifeCycleState status, Bytes appletAid) {
		// P1 comes from the state's subset encoding, P2 from the state itself, and the AID forms
		// the data field.
		int p1 = status.getStatusSubset().getEncoded();
		CommandApdu setStatusApdu = new CommandApdu(Cla.Gp, Ins.SetStatus, p1, status.getEncoded(), appletAid);
		if (this._forceLe) {
			setStatusApdu.setLe(0);
		}

		return setStatusApdu;
	}

	@Override
	public CommandApdu getStoreDataApdu(int format, int blockNumber, Bytes data) {
		return new CommandApdu(Cla.Gp, Ins.StoreData, format, blockNumber, data);
	}

	@Override
	public CommandApdu getStoreDataApdu(int format, int blockNumber, Bytes data, int le) {
		// A negative le means no Le field is sent. Zero or more is passed on as the expected
		// length.
		return le < 0 ? new CommandApdu(Cla.Gp, Ins.StoreData, format, blockNumber, data) : new CommandApdu(Cla.Gp, Ins.StoreData, format, blockNumber, data, le);
	}

	@Override
	public CommandApdu[] getStoreDataApdus(Bytes data) {
	    // Encoded data from these public overloads is always sent with lastBlock true, so its
	    // final APDU carries the 0x80 end flag.
	    return this.getStoreDataApdus(this.getStoreDataEncoder().encodeStoreData(data), true);
	}
	  
	  public CommandApdu[] getStoreDataApdus(int structure, Bytes data) {
		    return this.getStoreDataApdus(this.getStoreDataEncoder().encodeStoreData(structure, data), true);
		  }

	@Override
	public CommandApdu[] getStoreDataApdus(int structure, Bytes data, int le) {
		return this.getStoreDataApdus(this.getStoreDataEncoder().encodeStoreData(structure, data, le), true);
	}

	@Override
	public CommandApdu[] getStoreDataApdus(DataGrouping[] dataGroupings, boolean lastBlock) {
		// Only this overload lets the caller withhold the end flag, so grouped data can span
		// several calls.
		return this.getStoreDataApdus(this.getStoreDataEncoder().encodeStoreData(dataGroupings), lastBlock);
	}

	private CommandApdu[] getStoreDataApdus(IStoreDataEncoder.EncodedStoreData[] encData, boolean lastBlock) {
		// Each encoded item is cut into blocks of at most maxDataLength bytes. blockNumber is
		// shared across all items and placed in P2 masked to 8 bits. An item with empty data
		// produces no APDU.
		int maxDataLength = this.getPlainMaxDataLength();
		List storeDataApdus = new ArrayList();
		int blockNumber = 0;

		for (int i = 0; i < encData.length; ++i) {
			int p1 = encData[i].structure;
			int total = encData[i].data.getLength();

			int offset;
			for (offset = 0; offset < total; ++blockNumber) {
				int currentSize = Math.min(total - offset, maxDataLength);
				// Only the final block of the final item gets P1 bit 0x80, and only when lastBlock
				// is set. Example: one 300-byte item with 247-byte blocks gives P1 = structure, P2
				// = 0, then P1 = structure | 0x80, P2 = 1.
				if (lastBlock && i == encData.length - 1 && offset + currentSize == total) {
					p1 |= 128;
				}

				// A non-negative le sets P1 bit 0x01 and is also passed down, so getStoreDataApdu
				// adds Le to each block of that item.
				if (encData[i].le >= 0) {
					p1 |= 1;
				}

				CommandApdu storeDataApdu = this.getStoreDataApdu(p1, blockNumber & 255, encData[i].data.getMid(offset, currentSize), encData[i].le);
				storeDataApdus.add(storeDataApdu);
				offset += currentSize;
			}
		}

		return (CommandApdu[]) storeDataApdus.toArray(new CommandApdu[storeDataApdus.size()]);
	}

	@Override
	public CommandApdu[] getStoreDataApdus(Tlv data) {
		return this.getStoreDataApdus(this.getStoreDataEncoder().encodeStoreData(data), true);
	}

	@Override
	public CommandApdu[] getStoreDataApdus(Tlv[] data) {
		return this.getStoreDataApdus(this.getStoreDataEncoder().encodeStoreData(data), true);
	}

	@Override
	public IStoreDataEncoder getStoreDataEncoder() {
		if (this._storeDataEncoder == null) {
			this.setStoreDataEncoder(new StoreDataEncoder());
		}

		return this._storeDataEncoder;
	}

	@Override
	public GpVersion getGpVersion() {
		return this._gpVersion;
	}

	@Override
	public void setGetStatusResponseIterator(IGetStatusResponseIterator iterator) {
		// The iterator is told which builder owns it. A null iterator would fail here with
		// NullPointerException.
		this._getStatusResponseIterator = iterator;
		iterator.setApduBuilder(this);
	}

	@Override
	public void setInstallDataEncoder(IInstallDataEncoder encoder) {
		this._installDataEncoder = encoder;
		encoder.setApduBuilder(this);
	}

	@Override
	public void setMaxDataLength(int maxDataLength) {
		// Rejects only non-positive values. The combined check against the secure reserve happens
		// in getPlainMaxDataLength.
		if (maxDataLength <= 0) {
			throw new IllegalArgumentException("max data length is not larger than zero");
		} else {
			this._maxDataLength = maxDataLength;
		}
	}

	@Override
	public void setMaxSecureDataLength(int maxSecureDataLength) {
		// Zero is allowed and means no space is reserved.
		if (maxSecureDataLength < 0) {
			throw new IllegalArgumentException("max secure data length is negative");
		} else {
			this._maxSecureDataLength = maxSecureDataLength;
		}
	}

	@Override
	public void setPutKeyDataEncoder(IPutKeyDataEncoder encoder) {
		// Links the encoder back to this builder, as the lazy getter relies on.
		this._putKeyDataEncoder = encoder;
		encoder.setApduBuilder(this);
	}

	@Override
	public void setSecurityDomainManagementData(GpSecurityDomainManagementData managementData) {
		this._securityDomainManagementData = managementData;
	}

	@Override
	public void setStoreDataEncoder(IStoreDataEncoder encoder) {
		this._storeDataEncoder = encoder;
		encoder.setApduBuilder(this);
	}

	@Override
	public void setVersion(GpVersion gpVersion) {
		// Only helpers already created are notified to reload their version-dependent properties.
		this._gpVersion = gpVersion;
		if (this._getStatusResponseIterator != null) {
			this._getStatusResponseIterator.updateProperties();
		}

		if (this._installDataEncoder != null) {
			this._installDataEncoder.updateProperties();
		}

		if (this._putKeyDataEncoder != null) {
			this._putKeyDataEncoder.updateProperties();
		}

		if (this._storeDataEncoder != null) {
			this._storeDataEncoder.updateProperties();
		}
	}

	@Override
	public boolean isMultipleKey() {
		return isMultipleKey;
	}

	/**
	 * Returns the value it was given, which getPutKeyApdus ignores.
	 */
	public boolean setMultipleKey(boolean isMultipleKey) {
		this.isMultipleKey = isMultipleKey;
		return isMultipleKey;
	}
}
