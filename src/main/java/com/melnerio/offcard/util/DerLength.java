/*
 * Builds DER length fields for a byte count: a count up to 127 is coded as one byte, and larger
 * counts get a prefix byte of 80 plus the number of length bytes that follow. The helpers turn an
 * int into big-endian bytes with leading zeroes stripped, join byte arrays in argument order, and
 * parse hex character pairs into bytes.
 */
package com.melnerio.offcard.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DerLength {

	public static byte[] getDERCodedLength(int pActualLength) throws IOException {
		byte[] lLengthBytes = intToByteArray(pActualLength, true);
				
		// A count of 0 strips down to an empty array, so a single zero byte is returned in its
		// place; a count of 5 gives 05.
		if (pActualLength <= 127) {
			return lLengthBytes.length == 0 ? new byte[] { 0 } : lLengthBytes;
		}
		else if (pActualLength >= 128 && pActualLength <= 255) {
			// Counts from 128 to 255 need one length byte after the 81 prefix, so 200 gives 81 C8.
			byte[] lLengthLeadingByte = hexString2ByteArray("81");
			return combineByteArrays(lLengthLeadingByte, lLengthBytes);
		}
		else if (pActualLength > 255) {
			// Larger values use the prefix 80 plus the count of following bytes, followed by the
			// stripped big-endian bytes. For example, 300 gives 82 01 2C.
			byte[] lLengthLeadingByte = new byte[] { (byte) (0x80 | lLengthBytes.length) };
			return combineByteArrays(lLengthLeadingByte, lLengthBytes);
		}
		else {
			throw new IllegalArgumentException("Invalid Length. Can not be converted to DER encoding");
		}
	}
		
   public static byte[] hexString2ByteArray(String pSource) {
        
        // An odd length only prints a stack trace, and the loop still converts length/2 pairs, so
        // the last character is ignored.
        if (pSource.length() % 2 != 0)
            try {
                throw new Exception("Could not convert " + pSource + " to byte array: string length is " 
                        + pSource.length() + " but must be even");
            } catch (Exception e) {
                e.printStackTrace();
            }
        
        byte[] ret = new byte[pSource.length() / 2];
        for (int i = 0; i < pSource.length() / 2; i++) {
            // Each two-character pair becomes one byte, and values above 7F wrap to negative
            // through the cast. A non-hex character makes parseInt throw NumberFormatException.
            ret[i] = (byte)Integer.parseInt(pSource.substring(2 * i, 2 * i + 2).toLowerCase(), 16);
        }
        
        return ret;
    }
   

	public static byte[] combineByteArrays(byte[] pArg1, byte[] pArg2) throws IOException {
		ByteArrayOutputStream lOutputStream = new ByteArrayOutputStream();
	        
	    lOutputStream.write(pArg1);
	    lOutputStream.write(pArg2);
	        
	    return lOutputStream.toByteArray();
	}

	public static byte[] combineByteArrays(byte[] pArg1, byte[] pArg2, byte[] pArg3) throws IOException {
		ByteArrayOutputStream lOutputStream = new ByteArrayOutputStream();
	        
	    lOutputStream.write(pArg1);
	    lOutputStream.write(pArg2);
	    lOutputStream.write(pArg3);
	        
	    return lOutputStream.toByteArray();
	}
	
	public static byte[] combineByteArrays(byte[] pArg1, byte[] pArg2, byte[] pArg3, byte[] pArg4) throws IOException {
		ByteArrayOutputStream lOutputStream = new ByteArrayOutputStream();
	        
	    lOutputStream.write(pArg1);
	    lOutputStream.write(pArg2);
	    lOutputStream.write(pArg3);
	    lOutputStream.write(pArg4);
	        
	    return lOutputStream.toByteArray();
	}
	    
   public static byte[] intToByteArray(int pInt, boolean pStripLeadingZeroes)  {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        try {
            // writeLong widens the int to eight big-endian bytes, so 300 becomes 00 00 00 00 00 00
            // 01 2C before stripping.
            dos.writeLong(pInt);
            dos.close();
        } catch (IOException e) {
        	e.printStackTrace();
        }

        if (pStripLeadingZeroes) {
            return stripLeadingZeroes(baos.toByteArray());
        }
        else {
            return baos.toByteArray();
        }
    }
	
	   public static byte[] stripLeadingZeroes(byte[] pData) {
	        int index;
	        // The index stops at the first nonzero byte, so an all-zero input gives an empty
	        // array.
	        for (index = 0; index < pData.length; index++)
	            if (pData[index] != 0)
	                break;

	        byte[] rc = new byte[pData.length - index];
	        System.arraycopy(pData, index, rc, 0, rc.length);
	        
	        return rc;
	    }
}
