/*
 * Represents a two-byte DGI tag held as an int, with a constructed flag and a length codec that
 * defaults to ByteLengthCodec rather than BER. A value comes in through the int, hex or Bytes
 * constructors or the from methods, which read two bytes through Bytes.getInt. It goes out through
 * setLong with a width of 2 in toBytes and intoBytes. Methods that take a buffer position return
 * the position two bytes further on, so a caller can step through consecutive elements.
 */
package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;

public class DgiTag implements ITag  {

    /**
     * Covers every value that fits in two bytes; both the int constructor and set call it.
     */
    private static void assertValue(int value) {
 
        if (value < 0x0000 || value > 0xFFFF) {
            throw new IllegalArgumentException("Tag value out of range");
        }
    } 
    
    private boolean _constructed;
    private int     _value;
    /**
     * Unlike ByteTag and BytesTag, this tag defaults to ByteLengthCodec; setLengthCodec replaces
     * it.
     */
    private ILengthCodec _lengthCodec = ByteLengthCodec.getInstance();
    
    public DgiTag() {
        clear();
    }     
    
    public DgiTag(boolean constructed) {
        _constructed = constructed;
        clear();
    }     
    
    public DgiTag(Bytes b) {
        this(b, false);
    } 
    
    public DgiTag(Bytes b, boolean constructed) {
        _constructed = constructed;
        from(b);
    } 
    
    public DgiTag(Bytes b, int[] index) {
        this(b, index, false);
    } 
    
    /**
     * index[0] is read as the start of the two tag bytes and overwritten with the position after
     * them, so 0 becomes 2.
     */
    public DgiTag(Bytes b, int[] index, boolean constructed) {
        _constructed = constructed;
        index[0] = from(b, index[0]);
    } 
    
    public DgiTag(int tagValue) {
        this(tagValue, false);
    }
    
    public DgiTag(int tagValue, boolean constructed) {
        assertValue(tagValue);
        _value = tagValue;
        _constructed = constructed;
    }
    
    public DgiTag(String hex) {
        this(hex, false);
    }
    
    public DgiTag(String hex, boolean constructed) {
        _constructed = constructed;
        from(hex);
    }
    
    /**
     * Only the value returns to 0; the constructed flag and the codec stay as they were.
     */
    public ITag clear() {
        _value = 0;
        return this;
    }  
    
    /**
     * A shallow copy is enough because the value is a primitive int; the clone shares the codec
     * object.
     */
    public Object clone() {
        
        Object tag = null;
        try {
            tag = super.clone();
        }
        catch (CloneNotSupportedException cnse) {
            throw new RuntimeException("internal error while cloning a DgiTag");
        }

        return tag;
    }

    /**
     * Only _value is compared, so the constructed flag and the codec affect neither equality nor
     * hashCode.
     */
    public boolean equals(Object obj) {
        
        if (this == obj) {
            return true;
        }
        
        if (!(obj instanceof DgiTag)) {
            return false;
        }
        
        DgiTag tag = (DgiTag)obj;
        if (_value != tag._value) {
            return false;            
        }
        
        return true;
    }
    
    public ITag from(Bytes b) {
        
        // Exactly two bytes are required; one or three bytes throw IllegalArgumentException.
        if(b.getLength() != 2) {
            throw new IllegalArgumentException("illegal tag size");
        }
        
        _value = b.getInt(0, 2);
        return this;        
    }
    
    /**
     * No bounds check happens here; a short buffer is left to Bytes.getInt.
     */
    public int from(Bytes b, int index) {
        _value = b.getInt(index, 2);
        return index + 2;
    }
    
    public ITag from(String hex) {
        return from(new Bytes(hex));           
    }
            
    public ILengthCodec getLengthCodec() {
        return _lengthCodec;
    }
        
    public int getSize() {
        return 2;
    }    
                            
    public int getValue() {
        return _value;
    }     
  
    public int hashCode() {
        
        int hash = 17;
        // Example: value 0x0101 gives 37*17+257 = 886.
        hash = 37 * hash + _value;
        
        return hash;
    } 
    
    public int intoBytes(Bytes dstBs, int dstIndex) {
        
        // setLong with width 2 writes the value into two bytes at dstIndex, which matches getSize.
        dstBs.setLong(dstIndex, _value, 2);
        return dstIndex + 2;
    } 
    
    public boolean isConstructed() {
        return _constructed;
    }
    
    public DgiTag set(int value) {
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
        return new Bytes(2).setLong(0, _value, 2);
    }  
    
    /**
     * The generated call passes the toString text to the String constructor and adds true only for
     * constructed tags; the codec is not included.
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
        return this.toBytes().toString();
    }

    /**
     * Reads two bytes at startIndex as an int and returns startIndex + 2 on a match. Any
     * exception, such as fewer than two bytes remaining, is swallowed, so a mismatch and a short
     * buffer both raise the same InvalidDataException naming the DGI tag.
     */
    public int verifyTag(Bytes source, int startIndex) {
     
        try {
            if (_value == source.getInt(startIndex, 2)) {
                return startIndex + 2;
            }
        }
        catch (Exception e) {
        }

        throw new InvalidDataException("DGI tag '" + this.toString() + "' not found");
                   
    }
}
