package com.melnerio.offcard.trex.core.data;

import java.io.IOException;

/**
 * Session mit direktem Zugriff auf die Roh-Operationen der smart card.
 */
public interface VirtualSession {
    /**
     * Verbindet die smart card und liefert eine Antwort.
     *
     * @return Antwort auf <i>connect</i>
     *
     * @throws IOException falls eine Transportschicht-Exception auftritt
     */
    ByteResponse connectRaw() throws IOException;

    /**
     * Trennt die smart card Verbindung und liefert eine Antwort.
     *
     * @return Antwort auf <i>disconnect</i>
     *
     * @throws IOException falls eine Transportschicht-Exception auftritt
     */
    ByteResponse disconnectRaw() throws IOException;

    /**
     * Setzt die smart card zurück und liefert eine Antwort.
     *
     * @return Antwort auf <i>reset</i>
     *
     * @throws IOException falls eine Transportschicht-Exception auftritt
     */
    ByteResponse resetRaw() throws IOException;

    /**
     * Überträgt an smart card ein Kommando und liefert die Antwort.
     *
     * @param bytes {@link ByteCommand} zur smart card
     *
     * @return {@link ByteResponse} von der smart card
     *
     * @throws IOException falls eine Transportschicht-Exception auftritt
     */
    ByteResponse transmitRaw(ByteCommand bytes) throws IOException;
}
