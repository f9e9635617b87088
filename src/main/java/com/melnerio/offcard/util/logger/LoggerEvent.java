package com.melnerio.offcard.util.logger;

import java.util.EventObject;

/**
 * Carries one message's type, title and text. EventObject rejects a null source with
 * IllegalArgumentException.
 */
public class LoggerEvent extends EventObject {

    // Eindeutige ID für die serialisierung
    private static final long serialVersionUID = -3961703766111908334L;

    // Nachrichtentyp
    // Default ist immer MessageType.info
    String messageType = Logger.MessageType.INFO;

    // Titel der Meldung
    // Default ist ein leerer String
    String messageTitle = new String();

    // Meldung selbst
    // Default ist ein leerer String
    String message = new String();

    // Konstruktor
    public LoggerEvent(Object source, String messageType, String messageTitle, String message) {
        super(source);
        // Arguments replace the field defaults as given, so a null argument stays null.
        this.messageType = messageType;
        this.messageTitle = messageTitle;
        this.message = message;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public String getMessage() {
        return message;
    }

}
