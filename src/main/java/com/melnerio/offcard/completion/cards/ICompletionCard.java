/*
 * Operations that a completion card exposes to CompletionService: raw APDU exchange plus the
 * EEPROM delete, initialize, verify and finalize steps. CompletionCard supplies the bodies, and
 * each concrete card class declares this interface.
 */
package com.melnerio.offcard.completion.cards;

import com.melnerio.offcard.completion.record.EepromRecord;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

public interface ICompletionCard
{
	public Bytes send(Bytes data) throws TerminalException;
	public ResponseApdu send(CommandApdu data) throws TerminalException;
	public void deleteEeprom() throws TerminalException;
	public void deleteInitialization() throws TerminalException;
	public void verifyChipPassword(Bytes keys) throws TerminalException;
	/**
	 * modified is forwarded unchanged to the card's finalize command.
	 */
	public void finalize(boolean modified) throws TerminalException;
	public void initializeEeprom(EepromRecord[] records, boolean sorted) throws TerminalException;
	public void initializeEnd() throws TerminalException;
	public void verifyEeprom(Bytes mac,boolean compatibilityMode) throws TerminalException;
}
