/*
 * Prints each APDU exchanged with the card, with the channel name and id and an arrow for
 * direction. When logging is on, both callbacks share a static timestamp, so each line starts with
 * the milliseconds since the previous APDU in either direction.
 */
package com.meldavel.smartcardmanager;

import com.melnerio.offcard.terminal.lite.ApduEvent;
import com.melnerio.offcard.terminal.lite.IApduListener;

/**
 * Prints all APDUs sent and received.
 */

public class MyApduListener implements IApduListener
{

static boolean logging = false;
/**
 * Starts at class load, so the first gap covers setup time.
 */
static long lastGSI = System.currentTimeMillis();

public void apduReceived(ApduEvent e)
{
    if (logging)
        System.out.print("Sent -> Recv: " + (System.currentTimeMillis() - lastGSI) + " ");
    System.out.println(e.getChannelConfig().getName()
            + " <- Card" + e.getChannelConfig().getId()
            + ": " + e.getApdu());    
    // Reset after printing so the next event's gap is measured from here.
    lastGSI = System.currentTimeMillis();
}

public void apduSent(ApduEvent e)
{
    if (logging)
        System.out.print("Recv -> Sent: " + (System.currentTimeMillis() - lastGSI) + "  ");
    System.out.println(e.getChannelConfig().getName()
            + " -> Card" + e.getChannelConfig().getId() + ": "
            + e.getApdu().toString());
    lastGSI = System.currentTimeMillis();
}

}
