package com.melnerio.offcard.terminal.pccti;

import com.melnerio.offcard.terminal.TerminalException;

/**
 * Terminal exception for PC/CTI. It carries the TSI status code so callers can tell whether only
 * the card channel or the whole slot is unusable.
 */
public class PcctiException extends TerminalException
{
    private static final long serialVersionUID = -6645503401861836330L;
    
    //
    // Status parameter of the TSI functions
    //
    public abstract static class ErrorCode
    {
        /**
         * Status values returned by the TSI functions. Codes 27 to 31 are not defined here and are
         * reported as "Unknown error code".
         */
        public static final int Ok              =  0;   // Kommando ordnungsgemss durchgefhrt
        public static final int NoIcc           =  1;   // keine Chipkarte vorhanden
        public static final int StateErr        =  2;   // Zugriff momentan nicht mglich z.B. Chipkarte wurde entfernt
        public static final int Break           =  3;   // Ausfhrung des Kommandos wurde vom Benutzer abgebrochen
        public static final int CommErrCt       =  4;   // Kommunikationsfehler PC <--> CT Chipkartenleser nicht angeschlossen oder nicht bereit
        public static final int CommErrIcc      =  5;   // Kommunikationsfehler PC <--> Chipkarte
        public static final int ComxErr         =  6;   // Fehler beim ffnen oder Schlieen der seriellen Schnittstelle COMx
        public static final int CthErr          =  7;   // ungltiges PC/CTI Chipkartenleser-Handle
        public static final int NadErr          =  8;   // falsche NAD-Anwort vom Chipkartenleser
        public static final int ParaErr         =  9;   // PC/CTI Funktion mit ungltigem Parameterwerten aufgerufen
        public static final int CmdLenErr       =  10;  // Kommando-Laenge zu gross
        public static final int SwErr           =  11;  // Rckgabewert des Chipkartenlesers SW1/SW2 stimmt nicht mit Referenzcode berein
        public static final int LennrErr        =  12;  // Laenge der Antwort zu kurz (kleiner als erwarttete Mindestlaenge)
        public static final int JouErr          =  13;  // PC/CTI Journald-Datei: fr Journald-Datei muss pcjou.exe aufgerufen werden
        public static final int InsErr          =  14;  // Instruction Byte nicht gltig
        public static final int ClaErr          =  15;  // Class byte nicht gltig
        public static final int ResetErr        =  16;  // Reset wurde vom Chipkartenleser nicht erfllt
        public static final int UserBreak       =  17;  // Abbruch der Kommandobearbeitung durch Drcken der Cancel-Taste am Chipkartenleser
        public static final int Timeout         =  18;  // Zeitberschreitung: Benutzereingabe am Chipkartenleser wurde nicht innerhalb der vorgegebenen Zeit durchgefhrt
        public static final int IccNotRemoved   =  19;  // Chipkarte wurde nicht innerhalb der vorgegebenen Zeit vom Leser entfernt
        public static final int CtSwErr         =  20;  // Rckgabewert des Chipkartenlesers (SW1/SW2) entspricht keinem bekannten Wert(s. PC/CTI 200)
        public static final int MemErr          =  21;  // PC/CTI library closed or out of memory
        public static final int PcscNotSupp     =  22;  // Kommando nur fr die Systemplattform CT-API (Windows 3.x) definiert, wurde aber unter PC/SC aufgerufen
        public static final int IccNotReq       =  23;  // Chipkarte wurde nicht angefordert oder wurde vom Benutzer aus dem Leser gezogen
        public static final int IccLocked       =  24;  // Chipkarte ist im a Zustand
        public static final int PinIdent        =  25;  // neuer PIN ist nicht identisch
        public static final int PinErr          =  26;  // PIN ist nicht korrekt
        public static final int ServCls         =  32;  // Der Srver bzw. der Systemtreiber wurde nicht gestartet
        /**
         * ServTout and AccessTimeout share the value 33. errorCodeMessage therefore gives the
         * ServTout text for both, and the code alone cannot tell them apart.
         */
        public static final int ServTout        =  33;  // Bei einem gesharten CTn wurde von einem anderen Client der Exclusive-Modul gesetzt; CT reagiert bei PC/CTIServer nicht
        public static final int AccessTimeout   =  33;  // Lock time slot expired
        public static final int NotInitial      =  34;  // not initialized
        
        /**
         * Marks an exception built without a status code. Neither closed-state check treats it as
         * closed.
         */
        public static final int Undefined       =  -1;  // Dummy Wert
    }
    
    /**
     * The error code.
     * 
     * The specified error number is a PC/CTI error code returned by one
     * of the TSI functions.
     */
    private int _errorCode;

    /**
     * Constructs a PcctiException with <tt>null</tt>
     * as its error detail message.
     */
    public PcctiException()
    {
        super();
    }

    /**
     * Constructs a PcctiException with the specified detail message. 
     *
     * @param message the detail message
     */
    public PcctiException(String message)
    {
        super(message);
        // Without a code the exception is tagged Undefined.
        _errorCode = ErrorCode.Undefined;
    }

    /**
     * Constructs a PcctiException with the specified detail message and
     * error code. 
     *
     * @param errorCode the error code
     * @param message   the detail message
     */
    public PcctiException(String message, int errorCode)
    {
        super(message);
        _errorCode = errorCode;
    }

    public PcctiException(int errorCode, String functionName)
    {
        // The message holds the code in upper-case hex plus its text. For example, 33 with "Send"
        // gives "PC/CTI TSI_Send returned error code 0x21: shared acces timeout; PC/CTI terminal
        // server timeout".
        super("PC/CTI TSI_" + functionName + " returned error code 0x" + Integer.toString(errorCode, 16).toUpperCase() + ": " + errorCodeMessage(errorCode));
        _errorCode = errorCode;
    }

    /**
     * True when the card channel can no longer be used. This covers a missing, removed or silent
     * card, a failed reset, a card not removed in time, and every case in isSlotChannelClosed.
     */
    public boolean isChannelClosed()
    {
        switch (_errorCode)
        {
        case ErrorCode.NoIcc:             //  1
        case ErrorCode.StateErr:          //  2
        case ErrorCode.CommErrCt:         //  4
        case ErrorCode.CommErrIcc:        //  5
        case ErrorCode.ComxErr:           //  6
        case ErrorCode.CthErr:            //  7
        case ErrorCode.ResetErr:          // 16
        case ErrorCode.IccNotRemoved:     // 19
        case ErrorCode.MemErr:            // 21
        case ErrorCode.IccNotReq:         // 23
        case ErrorCode.ServCls:           // 32
        case ErrorCode.NotInitial:        // 34
            return true;
        default:
            return false;
        }
    }

    /**
     * A subset of isChannelClosed for failures of the reader connection, serial port, handle,
     * library or server. Card-only codes such as NoIcc, StateErr, CommErrIcc and ResetErr are not
     * in it.
     */
    public boolean isSlotChannelClosed()
    {
        switch (_errorCode)
        {
        case ErrorCode.CommErrCt:         //  4
        case ErrorCode.ComxErr:           //  6
        case ErrorCode.CthErr:            //  7
        case ErrorCode.MemErr:            // 21
        case ErrorCode.ServCls:           // 32
        case ErrorCode.NotInitial:        // 34
            return true;
        default:
            return false;
        }
    }

    /**
     * Get the internal PC/CTI error code
     */
    public int errorCode()
    {
        return _errorCode;
    }

    /**
     * Get the message for an error code
     */
    public static String errorCodeMessage(int errorCode)
    {
        // Codes not listed, including Undefined, give "Unknown error code".
        switch (errorCode)
        {
        case ErrorCode.Ok:              return "ok";
        case ErrorCode.NoIcc:           return "no card contacted";
        case ErrorCode.StateErr:        return "command not allowed in this state";
        case ErrorCode.Break:           return "communication interrupted";
        case ErrorCode.CommErrCt:       return "communication error PC <-> card terminal; no card terminal connected or card terminal not ready";
        case ErrorCode.CommErrIcc:      return "communication error with the card";
        case ErrorCode.ComxErr:         return "error opening or closing serial interface COMx";
        case ErrorCode.CthErr:          return "invalid PC/CTI card terminal handle";
        case ErrorCode.NadErr:          return "wrong NAD-byte of response data";
        case ErrorCode.ParaErr:         return "wrong PC/CTI function parameter";
        case ErrorCode.CmdLenErr:       return "command data too long";
        case ErrorCode.SwErr:           return "return code SW1/SW2 not equal reference code";
        case ErrorCode.LennrErr:        return "layer-7 response data length shorter than minimum expected length";
        case ErrorCode.JouErr:          return "PC/CTI journal error";
        case ErrorCode.InsErr:          return "instruction byte not supported";
        case ErrorCode.ClaErr:          return "class byte class not supported";
        case ErrorCode.ResetErr:        return "reset not successful";
        case ErrorCode.UserBreak:       return "process aborted by pressing cancel key";
        case ErrorCode.Timeout:         return "user input incomplete in time";
        case ErrorCode.IccNotRemoved:   return "card not removed within specified time";
        case ErrorCode.CtSwErr:         return "wrong status word in response of card terminal";
        case ErrorCode.MemErr:          return "PC/CTI libary out off memory";
        case ErrorCode.PcscNotSupp:     return "not supported by PC/SC";
        case ErrorCode.IccNotReq:       return "card is not requested or card is removed by user";
        case ErrorCode.IccLocked:       return "card is locked";
        case ErrorCode.PinIdent:        return "new PIN is not identical";
        case ErrorCode.PinErr:          return "incorrect PIN";
        case ErrorCode.ServCls:         return "PC/CTI terminal server closed or not available";
        case ErrorCode.ServTout:        return "shared acces timeout; PC/CTI terminal server timeout";
        case ErrorCode.NotInitial:      return "PC/CTI library not initialized";
        default:                        return "Unknown error code";
        }
    }
}
