/*
 * Reads and writes an EF template holding up to five child elements tagged FE, A0, A1, 82 and 83.
 * assign clears the object, checks the EF tag, and reads the EF value. It splits that value into
 * child TLVs and stores each child. FE, A0 and A1 are wrapped in typed objects where their
 * constructors accept the bytes, and otherwise kept as raw Bytes. toBytes nests each non-null
 * child under EF in the fixed order FE, A0, A1, 82, 83. The six tag objects belong to each
 * instance and share one length codec, set by setBerLengthCodec. That codec is what assign uses to
 * read the EF length, so the Map constructors set it before parsing.
 */
package com.melnerio.offcard.gp.util;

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

public class RegistryUpdateParametersField implements IBytesSerializable {
    /**
     * efTag is left out of Tags, so the child parser in assign matches only the five child tags.
     */
    private final ITag efTag = new ByteTag(0xEF, true).setLengthCodec(ByteLengthCodec.getInstance());
    private final ITag feTag = new ByteTag(0xFE).setLengthCodec(ByteLengthCodec.getInstance());
    private final ITag a0Tag = new ByteTag(0xA0).setLengthCodec(ByteLengthCodec.getInstance());
    private final ITag a1Tag = new ByteTag(0xA1).setLengthCodec(ByteLengthCodec.getInstance());
    private final ITag tag82 = new ByteTag(0x82).setLengthCodec(ByteLengthCodec.getInstance());
    private final ITag tag83 = new ByteTag(0x83).setLengthCodec(ByteLengthCodec.getInstance());
    /**
     * These five tags are the prototypes that assign's child parser matches elements against.
     */
    private final ITag[] Tags = {feTag, a0Tag, a1Tag, tag82, tag83};
    /**
     * Each slot holds either a typed parameter object or the raw child value. Null means the child
     * is absent: toBytes skips it, toString skips it, and isEmpty counts it as missing.
     */
    private IBytesSerializable _nfcParameters;
    private IBytesSerializable _a0Parameters;
    private IBytesSerializable _a1Parameters;
    private IBytesSerializable _82Parameter;
    private IBytesSerializable _83Parameter;

    public RegistryUpdateParametersField() {
    }

    /**
     * The "BER Length Codec" key selects the codec. If the key is missing, the one-byte codec is
     * used. A null map keeps the codecs given in the field initialisers.
     */
    public RegistryUpdateParametersField(Map properties) {
        if (properties != null) {
            Boolean tmpBer = (Boolean) properties.get("BER Length Codec");
            if (tmpBer != null)
                setBerLengthCodec(tmpBer);
            else
                setBerLengthCodec(false);
        }
    }

    public RegistryUpdateParametersField(Bytes bytes) {
        assign(bytes);
    }

    public RegistryUpdateParametersField(Bytes bytes, Map properties) {
        // This runs before assign so that parsing uses the codec chosen from the map.
        this(properties);
        assign(bytes);
    }

    /**
     * Initializes the field value with the data of the passed bytes.
     *
     * @param bytes The field value of the registry update parameters field (EF template)
     * @throws IllegalArgumentException if the passed bytes have an illegal structure
     */
    public void assign(Bytes bytes) {
        // Clearing first means null or empty input leaves every slot null and throws nothing.
        clear();
        if (bytes != null && !bytes.isEmpty()) {
            try {
                {
                    // A one-element array carries the position just after the EF tag into the
                    // length codec.
                    int[] offset = {0};
                    offset[0] = efTag.verifyTag(bytes, 0);
                    Bytes fieldData = efTag.getLengthCodec().valueFromBytes(bytes, offset, true);

                    // A new parser is built on every call from the current tag objects, so it sees
                    // any codec change.
                    IGenericTlvParser efTlvParser = new PrototypeGenericTlvParser(Tags);
                    GenericTlv[] paramArray = efTlvParser.createTlvs(fieldData);
                    for (int ii = 0; ii < paramArray.length; ii++) {
                        GenericTlv tmpTlv = paramArray[ii];
                        ITag tmpTag = tmpTlv.getTag();

                        // If the same child tag appears more than once, the last occurrence wins.
                        if (feTag.equals(tmpTag)) {
                            // When the typed constructor rejects the bytes, the raw value is kept
                            // instead. This way, a later toBytes still writes those bytes
                            // unchanged.
                            try {
                                _nfcParameters = new NfcSpecificInstallParameters(tmpTlv.getValue());
                            } catch (Exception e) {
                                _nfcParameters = tmpTlv.getValue();
                            }
                        } else if (a0Tag.equals(tmpTag)) {
                            try {
                                _a0Parameters = new ContactlessProtocolParameters(tmpTlv.getValue());
                            } catch (Exception e) {
                                _a0Parameters = tmpTlv.getValue();
                            }
                        } else if (a1Tag.equals(tmpTag)) {
                            try {
                                _a1Parameters = new UserInteractionParameters(tmpTlv.getValue());
                            } catch (Exception e) {
                                _a1Parameters = tmpTlv.getValue();
                            }
                        } else if (tag82.equals(tmpTag)) {
                            // The 82 and 83 values are always stored as raw Bytes, with no further
                            // parsing.
                            _82Parameter = tmpTlv.getValue();
                        } else if (tag83.equals(tmpTag)) {
                            _83Parameter = tmpTlv.getValue();
                        }
                    }
                }
            } catch (Exception e) {
                // This wraps failures from the tag check, the length decoding and the child split.
                // Failures from the typed constructors above are caught earlier and never reach
                // here.
                throw new IllegalArgumentException("illegal registry update parameters field");
            }
        }
    }

    /**
     * Resets the field value.
     */
    public void clear() {
        _nfcParameters = null;
        _a0Parameters = null;
        _a1Parameters = null;
        _82Parameter = null;
        _83Parameter = null;
    }

    public IBytesSerializable getNfcSpecificParameters() {
        return _nfcParameters;
    }

    public void setNfcSpecificParameters(IBytesSerializable nfcSpecificParameters) {
        this._nfcParameters = nfcSpecificParameters;
    }

    public IBytesSerializable getContactlessProtocolParameters() {
        return _a0Parameters;
    }

    public void setBerLengthCodec(boolean useBer) {
        ILengthCodec lenCodec = null;
        if (useBer)
            lenCodec = BerLengthCodec.getInstance();
        else
            lenCodec = ByteLengthCodec.getInstance();

        // Every tag gets the same codec, so the EF length and the child lengths are read with one
        // encoding.
        efTag.setLengthCodec(lenCodec);
        feTag.setLengthCodec(lenCodec);
        a0Tag.setLengthCodec(lenCodec);
        a1Tag.setLengthCodec(lenCodec);
        tag82.setLengthCodec(lenCodec);
        tag83.setLengthCodec(lenCodec);
    }

    public void setContactlessProtocolParameters(IBytesSerializable contactlessProtocolParameters) {
        this._a0Parameters = contactlessProtocolParameters;
    }

    public IBytesSerializable getUserInteractionParameters() {
        return _a1Parameters;
    }

    public void setUserInteractionParameters(IBytesSerializable userInteractionParameters) {
        this._a1Parameters = userInteractionParameters;
    }

    public IBytesSerializable getCumulativeGrantedVolatileMemory() {
        return _82Parameter;
    }

    public void setCumulativeGrantedVolatileMemory(IBytesSerializable value) {
        _82Parameter = value;
    }

    public IBytesSerializable getCumulativeGrantedNonVolatileMemory() {
        return _83Parameter;
    }

    public void setCumulativeGrantedNonVolatileMemory(IBytesSerializable value) {
        _83Parameter = value;
    }

    @Override
    public Bytes toBytes() {
        // The EF TLV starts with no children, and only non-null slots are appended to it.
        GenericTlv efTlv = new GenericTlv(efTag);

        if (_nfcParameters != null) {
            GenericTlv feTlv = new GenericTlv(feTag, _nfcParameters.toBytes());
            efTlv.appendChild(feTlv);
        }
        if (_a0Parameters != null) {
            GenericTlv a0Tlv = new GenericTlv(a0Tag, _a0Parameters.toBytes());
            efTlv.appendChild(a0Tlv);
        }
        if (_a1Parameters != null) {
            GenericTlv a1Tlv = new GenericTlv(a1Tag, _a1Parameters.toBytes());
            efTlv.appendChild(a1Tlv);
        }
        if (_82Parameter != null) {
            GenericTlv a82Tlv = new GenericTlv(tag82, _82Parameter.toBytes());
            efTlv.appendChild(a82Tlv);
        }
        if (_83Parameter != null) {
            GenericTlv a83Tlv = new GenericTlv(tag83, _83Parameter.toBytes());
            efTlv.appendChild(a83Tlv);
        }

        // Comparing against a fresh, childless EF TLV detects that nothing was appended. In that
        // case the result is zero bytes rather than an empty template. For example, with all five
        // slots null the output is empty, and with only 82 set it is EF wrapping a single 82 TLV.
        if (efTlv.equals(new GenericTlv(efTag)))
            return new Bytes();
        else
            return efTlv.toBytes();
    }

    @Override
    public String toString() {
        // Each present child gets one line ending in \r\n, with its bytes shown through
        // Bytes.toString. When no child is set, the result is an empty string.
        StringBuffer buffer = new StringBuffer();
        if (_nfcParameters != null)
            buffer.append("NFC specific parameters (FE): ").append(_nfcParameters.toBytes().toString()).append("\r\n");
        if (_a0Parameters != null)
            buffer.append("Contactless protocol parameters (A0): ").append(_a0Parameters.toBytes().toString()).append("\r\n");
        if (_a1Parameters != null)
            buffer.append("User interaction parameters (A1): ").append(_a1Parameters.toBytes().toString()).append("\r\n");
        if (_82Parameter != null)
            buffer.append("Cumulative granted volatile memory (82): ").append(_82Parameter.toBytes().toString()).append("\r\n");
        if (_83Parameter != null)
            buffer.append("Cumulative granted non volatile memory (83): ").append(_83Parameter.toBytes().toString()).append("\r\n");
        return buffer.toString();
    }

    public boolean isEmpty() {
        // This is true only when all five slots are null. A set child whose bytes are empty still
        // makes the field non-empty.
        return (_a0Parameters == null
                && _a1Parameters == null
                && _nfcParameters == null
                && _82Parameter == null
                && _83Parameter == null);
    }
}
