package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;

/**
 * The activation state of the contactless interface.
 */
public class InitialContactlessActivationState 
    implements IBytesSerializable
{
    private Bytes activationState;
    
    /**
     * Default constructor
     */
    public InitialContactlessActivationState()
    {   
    }

    /**
     * Constructs an object from a byte sequence specifying the initial contactless activation state 
     * @param data Byte sequence to be assigned
     */
    public InitialContactlessActivationState(Bytes data)
    {
        assign(data);
    }

    /**
     * Returns current value of activation state 
     * 
     * @return Current value of activation state
     */
    public Bytes getActivationState()
    {
        return activationState;
    }
    
    /**
     * Sets the content of the object.
     * @param activationState Activation state byte value to be assigned
     */
    public void setActivationState(Bytes activationState)
    {
        assign(activationState);
    }
    
    /**
     * Sets the initial activation state to 'activated' or 'deactivated'.  
     * @param activated Boolean value that indicates the state to be set: 
     * <code>true</code> for set to activated, <code>false</code> for 'deactivated'.   
     */
    public void setActivated(boolean activated) {
    	if (activated)
    		assign(new Bytes("0x01"));
    	else
    		assign(new Bytes("0x00"));
    }

    /**
     * Sets the initial activation state to the specified value  
     * @param data Activation state byte value to be assigned
     */
    public void assign(Bytes data)
	{
		// Only 0 and 1 pass. A value such as 0x02 is rejected before anything is stored, so the
		// previous state survives. A null argument skips the range check.
		if(data != null && data.toInt() > 1)
			throw new IllegalArgumentException("Illegal parameter");
		
		activationState = new Bytes(data);
	}
   
    /**
     * Removes the initial activation state.
     */
    public void clear()
    {
        activationState = null;
    }
    
    /**
     * Returns <code>true</code> if no initial activation state has been set
     * 
     * @return <code>true</code> if no initial activation state has been set
     */
    public boolean isEmpty()
    {
    	
        // Both an unset state and an empty byte sequence count as empty.
        return (activationState == null) || activationState.isEmpty();
    }
   
    /**
     * @see com.melnerio.offcard.util.IBytesSerializable#toBytes()
     */
    @Override
    public Bytes toBytes()
    {
        // Returns null after clear() or the default constructor, so callers check isEmpty() first.
        return activationState;
    }
    
    /**
     * A string representation that describes the current activation state
     * 
     * @return String value that denotes the current initial activation state
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
    	String ActivationState = null;
    	if (activationState != null) {
    		// Any nonzero value reads as Activated. With no state set, this method returns null
    		// rather than a string.
    		if (activationState.toInt()==0){
    			ActivationState = "Deactivated";
    		}else{
    			ActivationState = "Activated";
    		}
    	}
        return ActivationState;
    }
}
