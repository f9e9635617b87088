package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

/**
 * Holds the import component as raw bytes, with no extra parsing.
 */
public final class ImportComponent
    extends Component
{
    ImportComponent(byte[] component, Version format)
    {
        super(component, format);
    }
}
