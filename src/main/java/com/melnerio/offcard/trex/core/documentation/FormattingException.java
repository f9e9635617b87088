package com.melnerio.offcard.trex.core.documentation;

/**
 * Signalisiert Fehler beim Formatieren von Testbeschreibungen.
 */
public class FormattingException extends Exception {

   /**
    * Serialisierungsnummer.
    */
   static final long serialVersionUID = 7323425275727338753L;

   /**
    * Erzeugt eine neue <code>FormattingException</code> mit <code>null</code> als Nachricht.
    */
   FormattingException () {

   	// Both message and cause are null here.
   	this(null, null);

   }

   /**
    * Erzeugt eine neue <code>FormattingException</code> mit definierter Nachricht.
    *
    * @param message (darf <code>null</code> sein)<br>
    *                zu hinterlegende Nachricht
    */
   public FormattingException(String message) {

      this(message, null);

   }

   /**
    * Erzeugt eine neue <code>FormattingException</code> mit definierte <code>cause</code>.
    *
    * @param cause (darf <code>null</code> sein)<br>
    *              Ursache
    */
   public FormattingException(Throwable cause) {

      // The cause's text becomes the message, and the cause itself is attached, so getCause()
      // returns it.
      this(cause == null ? null : cause.toString(), cause);

   }

   /**
    * Erzeugt eine neue <code>FormattingException</code> mit definierter Nachricht und <code>cause</code>.<br>
    * <br>
    * Sollte <code>message</code> <code>null</code> sein und <code>cause</code> nicht <code>null</code>, so
    * wird {@link Throwable#toString()} von <code>cause</code> als Nachricht verwendet.
    *
    * @param message (darf <code>null</code> sein)<br>
    *                zu hinterlegende Nachricht
    * @param cause (darf <code>null</code> sein)<br>
    *              Ursache
    */
   public FormattingException(String message, Throwable cause) {

      // When there is no message, the cause's toString() becomes the message, the same way
      // Exception(Throwable) does it.
      super((message == null && cause != null) ? cause.toString() : message, cause);

   }

}
