/*
 * Represents a TLV tag of any byte length, held in a Bytes value whose length is set when the tag
 * is built, with a constructed flag and a length codec that defaults to BER. The size comes from
 * the constructor: an explicit size, a source buffer, a slice or a hex string. After that,
 * from(Bytes) accepts only input of that size, and from(Bytes, int) reads exactly that many bytes.
 * intoBytes and verifyTag return the position just past the tag, so several elements can be
 * written or checked in sequence.
 */
package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;

public class BytesTag implements ITag {

    private boolean _constructed;
    private ILengthCodec _lengthCodec     = BerLengthCodec.getInstance();
    private Bytes        _value;
        
    public BytesTag(int size) {
        _value = new Bytes(size);
    } 

    public BytesTag(int size, boolean constructed) {
        _constructed = constructed;
        _value = new Bytes(size);
    } 

    public BytesTag(Bytes b) {
        this(b, false);
    } 
    
    public BytesTag(Bytes b, boolean constructed) {
        _constructed = constructed;
        _value = new Bytes(b);
    } 
        
    public BytesTag(Bytes b, int index, int size) {
        this(b, index, size, false);
    }   
    
    public BytesTag(Bytes b, int index, int size, boolean constructed) {
        _constructed = constructed;
        _value = new Bytes(b, index, size);
    }       
        
    public BytesTag(String hex) {
        this(hex, false);
    }
     
    public BytesTag(String hex, boolean constructed) {
        _constructed = constructed;
        _value = new Bytes(hex);
    }   
                    
    /**
     * Emptying the value and then restoring its length keeps getSize unchanged, so from(Bytes)
     * still accepts input of the original size after a clear.
     */
    public ITag clear() {
        int size = _value.getLength();
        _value.empty();
        _value.setLength(size);
        return this;
    }  
    
    /**
     * _value is an object, so it is cloned as well. Without that, the copy and the original would
     * share one Bytes instance, and a from or set on either would change both.
     */
    public Object clone() {
        
        BytesTag tag = null;
        try {
            tag = (BytesTag) super.clone();
            tag._value = (Bytes) _value.clone();
        }
        catch (CloneNotSupportedException cnse) {
            throw new RuntimeException("internal error while cloning a BytesTag");
        }

        return tag;
    }

    public boolean equals(Object obj) {
        
        if (this == obj) {
            return true;
        }
        
        if (!(obj instanceof BytesTag)) {
            return false;
        }
        
        BytesTag tag = (BytesTag)obj;
        if (!_value.equals(tag._value)) {
            return false;            
        }
        
        return true;
    }
    
    /**
     * Example: a tag built with size 2 rejects a three-byte buffer here with
     * IllegalArgumentException.
     */
    public ITag from(Bytes b) {
        
        if (b.getLength() != _value.getLength()) {
            throw new IllegalArgumentException("illegal tag size");
        }
        
        _value.assign(b);
        return this;
    }  
    
    /**
     * The current length decides how many bytes are read: a 2-byte tag at index 5 reads bytes 5
     * and 6 and returns 7.
     */
    public int from(Bytes b, int index) {
        
        int length = _value.getLength();        
        _value.assign(b, index, length);  
        
        return index + length;
    }
    
    public ITag from(String hex) {
        return from(new Bytes(hex));           
    }
        
    public ILengthCodec getLengthCodec() {
        return _lengthCodec;
    }
                
    public int getSize() {
        return _value.getLength();
    }    
                                  
    /**
     * Delegates to Bytes.hashCode, so the hash follows the same content that equals compares; the
     * constructed flag and codec play no part in either.
     */
    public int hashCode() {
        
        int hash = 17;
        hash = 37 * hash + _value.hashCode();
        
        return hash;
    } 
            
    /**
     * Writes the whole value starting at dstIndex and returns dstIndex plus the tag length.
     */
    public int intoBytes(Bytes dstBs, int dstIndex) {
        dstBs.set(dstIndex, _value);
        return dstIndex + _value.getLength();
    }
    
    public boolean isConstructed() {
        return _constructed;
    }    
    
    /**
     * Unlike from(Bytes), this method does no size check.
     */
    public BytesTag set(Bytes value) {      
        _value.assign(value);
        return this;
    }     
        
    public ITag setLengthCodec(ILengthCodec lengthCodec) {
        
        Util.assertParameter(lengthCodec);
        
        _lengthCodec = lengthCodec;
        return this;
    }  
      
    public Bytes toBytes() {
        return new Bytes(_value);
    }      
          
    /**
     * The generated call passes the toString text to the String constructor and adds true only for
     * constructed tags; the length codec is not included.
     */
    public String toSourceCode(ICodeGenerationContext ctx) {
          
        String className = ctx.addImport(this.getClass());
        StringBuffer sourceCode = new StringBuffer();
        sourceCode.append("new ").append(className).append("(\"").append(this.toString()).append("\"");
        if (_constructed) {
          sourceCode.append(", true");
        }
        sourceCode.append(")");
          
        return sourceCode.toString();
    }  
      
    public String toString() {
        return toBytes().toString();
    }

    /**
     * Compares a slice of the source, as long as the tag and starting at startIndex. Exceptions
     * from getMid, for example when fewer bytes remain than the tag needs, are swallowed and
     * reported as the same not-found InvalidDataException as a mismatch.
     */
    public int verifyTag(Bytes source, int startIndex) {
             
        try {
            int tagLength = _value.getLength();
            if (_value.equals(source.getMid(startIndex, tagLength))) {
                return startIndex + tagLength;
            }
        }
        catch (Exception e) {
        }

        throw new InvalidDataException("tag '" + this.toString() + "' not found");
    }        
}
