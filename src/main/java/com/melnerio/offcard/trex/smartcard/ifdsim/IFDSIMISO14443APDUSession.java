/*
 * Runs APDU exchange and resets over a simulated ISO 14443 Type A card, reaching the card through
 * the terminal's getVirtualCard(false) and calling simulator methods by name through
 * IFDSIMInvoker. A reset deactivates and activates, or resets, the card, stores the ATS with its
 * timing, and builds a contact-style ATR from the ATS historical bytes so callers see an ATR. The
 * protocol is then fixed to T1. PPS and reset modes other than RESET_ONLY are never performed;
 * they are only logged as configured by unsupportedResetBehavior.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.ifdsim.api.Iso14443Card;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso14443.ATS;
import com.melnerio.offcard.trex.smartcard.iso14443.ATSTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816Protocol;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * <p>Class for all IFDSIM ISO 14443 Type A APDU sessions.</p>
 */
public class IFDSIMISO14443APDUSession
extends IFDSIMAPDUSession< Iso14443Card , IFDSIMISO14443Terminal >
{
	
	/**
	 * Last ATS read by resetInternal; null before the first reset.
	 */
	private ATS ats;
	
	/**
	 * <p>Sessions are created automatically by the terminal.</p>
	 * <p>To create a session, call the following methods in a {@code Test}:</p>
	 * - {@link DefaultTest#createDefaultSession(java.lang.Class)}<br>
	 * - {@link DefaultSession#clone(com.melnerio.offcard.trex.core.TestContext)}
	 * @param terminal Terminal of the new session
	 * @param lc Logical channel of the new session
	 */
	public IFDSIMISO14443APDUSession(final IFDSIMISO14443Terminal terminal, @LogFormat(prefix="logical_channel=") final int lc)
	{
		super(terminal,lc);
	}
	
	
    @Override
    protected ATR connectRaw() throws IOException
    {
    	// The superclass connects first; the card is then fetched without connecting again.
    	final ATR atr = super.connectRaw();
    	final Iso14443Card card = terminal.getVirtualCard(false);
    	
    	// Enables the Type A power-off-in-deactivation setting on the connected card.
    	IFDSIMInvoker.invoke(card.typeA.settings, null, "setPowerOffInDeactivation", true);
    	
    	return atr;
    }
	
	
	@Override
	protected ATR resetRaw() throws IOException
	{
		// Routed through resetRaw so the warm-reset path can re-enter it with a temporary
		// cold-reset setting.
		return resetInternal();
	}
	
	
	@NotLogged
	@Override
	protected APDUResponse transmitRawIFDSIM(final APDUCommand command) throws IOException
	{
		try
		{
			// Only the send call lies between start and stop, so conversion of the command and
			// response is not timed.
			APDUTiming timing = new APDUTiming(TimeUnit.MICROSECONDS);
			Card card = terminal.getVirtualCard(false);
			SCData data = IFDSIMMultiInterfaceTerminal.toSCData(command);
			
	        timing.start();
	        data = IFDSIMInvoker.invoke(card, SCData.class, "send", data);
	        timing.stop();
	        
	        return new APDUResponse(timing, IFDSIMMultiInterfaceTerminal.toByteArray(data));
		}
        catch(Exception x)
        {
        	// IOExceptions pass through unchanged; any other exception is wrapped with the command
        	// text.
        	throw (x instanceof IOException) ?
        			(IOException)x : new IOException("failed to send APDU " + command, x);
        }
	}
	
	
	@Override
	protected PPS transmitRaw(final PPS request)
	{
		// No PPS is ever sent; the request is returned unchanged as if accepted.
		switch(unsupportedResetBehavior)
		{
			case IGNORE:
				break;
			case WARNING:
				LogUtil.logWarning("sending PPS not supported.");
				break;
			case ERROR:
				LogUtil.logError("sending PPS not supported.");
				break;
			default:
				throw new IllegalStateException("unknown unsupported reset behavior: " + unsupportedResetBehavior.name());
		}
		
		return request;
	}
	

    @NotLogged
    @Override
    protected ATR resetInternal() throws IOException
    {
    	try
    	{
	    	ATR result = null;
	    	Card card = terminal.getVirtualCard(false);
	        ATSTiming atsTiming = new ATSTiming(TimeUnit.MICROSECONDS);
	    	
	        // getVirtualCard(false) does not connect, so a terminal that was never connected fails
	        // here.
	        if(card == null)
	        	throw new IllegalStateException("terminal is not connected");
	
	        // RESET_PLUS_PPS and FULL_RESET behave exactly like RESET_ONLY apart from the log
	        // entry.
	        switch(resetMode)
	        {
	            case RESET_ONLY:
	                break;
	            case RESET_PLUS_PPS:
	            case FULL_RESET:
	                switch(unsupportedResetBehavior)
	                {
	                    case IGNORE:
	                        break;
	                    case WARNING:
	                        LogUtil.logWarning("reset mode " + resetMode.name() + " not supported.");
	                        break;
	                    case ERROR:
	                        LogUtil.logError("reset mode " + resetMode.name() + " not supported.");
	                        break;
	                    default:
	                        throw new IllegalStateException("unknown unsupported reset behavior: " + unsupportedResetBehavior.name());
	                }
	
	                break;
	            default:
	                throw new IllegalStateException("unknown reset mode: " + resetMode.name());
	        }
	
	        switch(resetType)
	        {
	            // Cold reset deactivates an active card, waits coldResetDelay milliseconds, and
	            // then activates it; the measured time includes any activation retry.
	            case COLD_RESET:
                	if(IFDSIMInvoker.invoke(card, Boolean.class, "isActivated"))
	        			IFDSIMInvoker.invoke(card, null, "deactivate");
	
	                if(coldResetDelay > 0)
	                    try
	                    {
	                        Thread.sleep((long)coldResetDelay);
	                    }
	                    catch(InterruptedException ix)
	                    {
	                        // Restores the interrupt flag before reporting the interruption as an
	                        // InterruptedIOException, which passes the RuntimeException catch
	                        // unwrapped.
	                        Thread.currentThread().interrupt();
	                        throw new InterruptedIOException("interrupted during cold reset delay");
	                    }
	
	                atsTiming.start();
	
	                try
	                {
	                	IFDSIMInvoker.invoke(card, null, "activate");
	                }
	                catch(RuntimeException rx)
	                {
	                	// A second failure propagates and is wrapped as an IOException below.
	                	IFDSIMInvoker.invoke(card, null, "activate"); //retry activation once
	                }
	                
	                atsTiming.stop();
	                break;
	            // An inactive card is first cold-reset through resetRaw with RESET_ONLY; the
	            // finally block restores the mode and WARM_RESET, and then the warm reset still
	            // runs, overwriting the ATS from the inner reset.
	            case WARM_RESET:
                	//re-activate if needed
                	if(!IFDSIMInvoker.invoke(card, Boolean.class, "isActivated"))
                	{
                		APDUSession.ResetMode origMode = resetMode;
                		resetMode = APDUSession.ResetMode.RESET_ONLY;
                		resetType = APDUSession.ResetType.COLD_RESET;
                		try
                		{
                			resetRaw();
                		}
                		finally
                    	{
                    		resetMode = origMode;
                    		resetType = APDUSession.ResetType.WARM_RESET;
                    	}
                	}
                	
	    	        atsTiming.start();
                	IFDSIMInvoker.invoke(card, null, "reset");
	    	        atsTiming.stop();
	    	        
	                break;
	            default:
	                throw new IllegalStateException("unknown reset type: " + resetType.name());
	        }
	        
	        // The ATS is built from the bytes the simulator returns for getATR.
	        ats = new ATS(atsTiming, IFDSIMMultiInterfaceTerminal.toByteArray(IFDSIMInvoker.invoke(card, SCData.class, "getATR")));
	        LogUtil.logTiming(ats.getTiming());
	        
	        result = forgeATR();
	        // Set on every successful reset, cold or warm.
	        currentProtocol=ISO7816Protocol.T1; //always
	        
	        return result;
    	}
    	catch(RuntimeException rx)
    	{
    		// Simulator RuntimeExceptions, including the IllegalStateExceptions above, become
    		// IOExceptions.
    		throw new IOException("failed to reset ISO-14443 virtual card", rx);
    	}
    }
    
    
    /**
     * Builds TS 0x3B, then T0, then TD1 announcing T1, then the historical bytes, then TCK. E.g.
     * three historical bytes give T0 0x83 and an ATR of 7 bytes.
     */
    private ATR forgeATR()
    {
    	ATSTiming timing = ats.getTiming();
    	ATRTiming atrTiming = new ATRTiming(timing.getTotalTime(), timing.getTimeUnit(), timing.isPrecise(), resetType);
        Bytes atr = new Bytes();
        byte[] historicalBytes = ats.getHistoricalBytes();
        // T0's low nibble holds the count, so at most 15 bytes are kept; e.g. 20 ATS historical
        // bytes are cut to the first 15, giving T0 0x8F.
        historicalBytes = Arrays.copyOf(historicalBytes, Math.min(historicalBytes.length, /*max. historical bytes encodable in T0*/15));
        
        atr.append(new byte[] { 0x3B });
        atr.append(new byte[] { (byte)( (1<<7) | historicalBytes.length) }); //T0 with TD1 present and number of historical bytes
        atr.append(new byte[] { 0x01 }); //TD1 with T1
        atr.append(historicalBytes);
        
        //TCK (XOR from T0 through the historical bytes)
        byte[] toChecksum = atr.toByteArray();
        byte checksum = 0x00;
        // Starting at index 1 leaves TS out of the checksum.
        for(int i=1;i<toChecksum.length;i++)
        	checksum ^= toChecksum[i];
        atr.append(new byte[] { checksum });
    	
        return new ATR(atrTiming, atr.toByteArray());
    }
    
    
    /**
     * Returns null until a reset has run.
     */
    public ATS getATS()
    {
    	return ats;
    }
}
