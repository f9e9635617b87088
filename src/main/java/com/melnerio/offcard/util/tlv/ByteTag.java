/*
 * Represents a one-byte TLV tag with a constructed flag and a length codec, which defaults to the
 * BER codec. A value comes in through the int, hex or Bytes constructors or the from methods. It
 * goes out through toBytes, intoBytes, toString or generated source, and verifyTag checks it
 * against a buffer. Methods that take a buffer position return the position just past the single
 * tag byte, so callers can step through a buffer one element at a time.
 */
package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;

public class ByteTag implements ITag  {

    /**
     * Accepts 0x00 through 0xFF inclusive, so any value given to set fits the one byte that
     * intoBytes and toBytes write.
     */
    private static void assertValue(int value) {
 
        if (value < 0x00 || value > 0xFF) {
            throw new IllegalArgumentException("Tag value out of range");
        }
    } 
    
    private boolean _constructed;
    private int     _value;
    /**
     * The tag never uses this codec itself. It only hands it out through getLengthCodec, and
     * setLengthCodec can replace it for each tag.
     */
    private ILengthCodec _lengthCodec = BerLengthCodec.getInstance();
        
    public ByteTag() {
        clear();
    } 
    
    public ByteTag(boolean constructed) {
        _constructed = constructed;
        clear();
    }     
    
    public ByteTag(Bytes b) {
        this(b, false);
    } 
    
    public ByteTag(Bytes b, boolean constructed) {
        _constructed = constructed;
        from(b);
    } 
    
    public ByteTag(Bytes b, int[] index) {
        this(b, index, false);
    } 
    
    /**
     * index is an in-out cursor: index[0] names the tag byte on entry and the following byte on
     * exit, so 3 becomes 4.
     */
    public ByteTag(Bytes b, int[] index, boolean constructed) {
        _constructed = constructed;
        index[0] = from(b, index[0]);
    } 
    
    public ByteTag(int tagValue) {
        this(tagValue, false);
    }
    
    public ByteTag(int tagValue, boolean constructed) {
        // Here the range is checked through Bytes.assertByte, while set uses the local
        // assertValue.
        Bytes.assertByte(tagValue);
        _value = tagValue;
        _constructed = constructed;
    }
        
    public ByteTag(String hex) {
        this(hex, false);
    }
     
    public ByteTag(String hex, boolean constructed) {
        _constructed = constructed;
        from(hex);
    }
                    
    /**
     * Only the value is reset to 0; the constructed flag and the length codec keep their current
     * settings.
     */
    public ITag clear() {
        _value = 0;
        return this;
    }  
    
    /**
     * A shallow copy is enough because the fields are an int, a boolean and a codec reference, so
     * the clone shares the same codec object.
     */
    public Object clone() {
        Object tag = null;
        try {
            tag = super.clone();
        }
        catch (CloneNotSupportedException cnse) {
            throw new RuntimeException("internal error while cloning a ByteTag");
        }

        return tag;
    }

    /**
     * Only _value is compared, and hashCode also uses only _value, so tags that differ in
     * constructed flag or codec are equal and hash alike.
     */
    public boolean equals(Object obj) {
        
        if (this == obj) {
            return true;
        }
        
        if (!(obj instanceof ByteTag)) {
            return false;
        }
        
        ByteTag tag = (ByteTag)obj;
        if (_value != tag._value) {
            return false;            
        }
        
        return true;
    }
    
    public ITag from(Bytes b) {
        
        // Exactly one byte is accepted, so a two-byte buffer throws instead of having a byte
        // silently dropped.
        if (b.getLength() != 1) {
            throw new IllegalArgumentException("illegal tag size");
        }
        
        _value = b.get(0);
        return this;
    }

    /**
     * No length or range check happens here; reading past the end is left to Bytes.get.
     */
    public int from(Bytes b, int index) {
        _value = b.get(index);
        return index + 1;
    }
    
    public ITag from(String hex) {
        return from(new Bytes(hex));           
    }
        
    public ILengthCodec getLengthCodec() {
        return _lengthCodec;
    }
        
    public int getSize() {
        return 1;
    }    
                            
    public int getValue() {
        return _value;
    }     
  
    public int hashCode() {
        
        int hash = 17;
        // Example: value 0x6F gives 37*17+111 = 740.
        hash = 37 * hash + _value;
        
        return hash;
    } 
      
    public int intoBytes(Bytes dstBs, int dstIndex) {
        
        dstBs.set(dstIndex, _value);
        return dstIndex + 1;
    }     
    
    public boolean isConstructed() {
        return _constructed;
    }

    public ByteTag set(int value) {
        assertValue(value);
        _value = value;
        return this;
    }         
    
    public ITag setLengthCodec(ILengthCodec lengthCodec) {
        
        Util.assertParameter(lengthCodec);
        
        _lengthCodec = lengthCodec;
        return this;
    }  
    
    public Bytes toBytes() {
        return new Bytes(1).set(0, _value);
    }
    
    public String toSourceCode(ICodeGenerationContext ctx) {
        
        String className = ctx.addImport(this.getClass());
        StringBuffer sourceCode = new StringBuffer();
        // Produces new ByteTag("<toString text>") with ", true" added for constructed tags, so the
        // generated call goes through the String constructor; the length codec is not written into
        // it.
        sourceCode.append("new ").append(className).append("(\"").append(this.toString()).append("\"");
        if (_constructed) {
          sourceCode.append(", true");
        }
        sourceCode.append(")");
                
        return sourceCode.toString();
    }  
    
    public String toString() {
        return this.toBytes().toString();
    }

    /**
     * Returns startIndex + 1 when the byte at startIndex equals the tag. Any exception while
     * reading, such as an index past the buffer, is swallowed, so a mismatch and a short buffer
     * both end in the same InvalidDataException.
     */
    public int verifyTag(Bytes source, int startIndex) {
     
        try {
            if (_value == source.get(startIndex)) {
                return startIndex + 1;
            }
        }
        catch (Exception e) {
        }

        throw new InvalidDataException("tag '" + this.toString() + "' not found");
    }
}
