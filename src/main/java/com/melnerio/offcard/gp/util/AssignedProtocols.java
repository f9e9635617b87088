/*
 * Records which of three protocol types are assigned for implicit selection, as three boolean
 * flags, and converts them to and from a string of one-byte identifiers. assign decodes a byte
 * string into the flags, and toBytes encodes the set flags back in the fixed order 0x81, 0x82,
 * 0x84. isEmpty and toString both derive their results from toBytes.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;

/**
 * Assigned protocols for implicit selection: none, one or more protocol type identifiers
 * (0x81, 0x82, 0x84).
 */
public class AssignedProtocols implements IBytesSerializable {

    private boolean assignProtocolTypeA; // ISO/IEC 14443 Type A
    private boolean assignProtocolTypeB; // ISO/IEC 14443 Type B
    private boolean assignProtocolTypeF; // ISO/IEC 18092

	/**
	 * Leaves every flag false, the same state clear produces.
	 */
	public AssignedProtocols() {

    }
    
    public AssignedProtocols(Bytes data) {
    	assign(data);
    }

    public boolean isAssignedProtocolTypeA() {
		return assignProtocolTypeA;
	}

	public boolean isAssignedProtocolTypeB() {
		return assignProtocolTypeB;
	}

	public boolean isAssignedProtocolTypeF() {
		return assignProtocolTypeF;
	}

	public void assignProtocolTypeA(boolean assignProtocolTypeA) {
		this.assignProtocolTypeA = assignProtocolTypeA;
	}

	public void assignProtocolTypeB(boolean assignProtocolTypeB) {
		this.assignProtocolTypeB = assignProtocolTypeB;
	}

	public void assignProtocolTypeF(boolean assignProtocolTypeF) {
		this.assignProtocolTypeF = assignProtocolTypeF;
	}

	/**
     * Each byte of the data is one protocol type identifier.
     */
    public void assign( Bytes data ) {
		
		clear();
    	// Null or empty data leaves all three flags cleared.
    	if (data != null && !data.isEmpty()) {
    		// More than three identifiers is rejected, though a repeated identifier within three
    		// bytes is accepted and just sets the same flag again.
    		if (data.getLength() > 3) {
    			throw new IllegalArgumentException("Illegal parameter");
    		} else {
    			for (int i = 0; i < data.getLength(); i++) {
    				int protType = data.get(i);
    				switch (protType){
    				case 0x81:
	    				assignProtocolTypeA = true;
    				break; 
    				case 0x82:
    					assignProtocolTypeB = true;
    				break;
    				case 0x84:
	    				assignProtocolTypeF = true;
    				break;	
    				// An unknown identifier throws after any earlier bytes have already set their
    				// flags.
    				default:
    					throw new IllegalArgumentException("Illegal parameter");
    				}
    			}
    		}
    	} 
    }
        
    public void clear() {
	   assignProtocolTypeA = false;
	   assignProtocolTypeB = false;
	   assignProtocolTypeF = false;
    }
    
    public boolean isEmpty() {
	   // An object is empty exactly when no flag is set.
	   return toBytes().isEmpty();	// to keep single implementation in toBytes() 
    }
    
    @Override
    public Bytes toBytes() {
		// Order follows the flags, not the input: assigning 84 then 81 produces 81 then 84.
		Bytes value = new Bytes();
		if (isAssignedProtocolTypeA()) {
			value.append(0x81);
		}
		if (isAssignedProtocolTypeB()) {
			value.append(0x82);
		}
		if (isAssignedProtocolTypeF()) {
			value.append(0x84);
		}
       return value;
    }
    
    @Override
    public String toString() {
	    StringBuffer sb = new StringBuffer();
	    if( !toBytes().isEmpty() ) {
	    	sb.append( "Assigned Protocol for Implicit Selection value: \r\n" );
	    }
	    if (isAssignedProtocolTypeA()){
	    	sb.append( "81" ).append( ":" ).append( "Type A " ).append( "\r\n");
	    }
	    if (isAssignedProtocolTypeB()){
	    	sb.append( "82" ).append( ":" ).append( "Type B " ).append( "\r\n");
	    }
	    if (isAssignedProtocolTypeF()){
	    	sb.append( "84" ).append( ":" ).append( "Type F " ).append( "\r\n");
	    }
	    return sb.toString();
    }  
}
