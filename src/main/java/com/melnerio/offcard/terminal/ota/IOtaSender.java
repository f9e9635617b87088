/*
 * Joins the callback-sender and OTA contracts into one type without adding members.
 */
package com.melnerio.offcard.terminal.ota;

import com.melnerio.offcard.gp.card.ota.IOta;

public interface IOtaSender extends ICallBackSender, IOta
{
}
