package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

/**
 * Holds the export component as raw bytes, with no extra parsing.
 */
public final class ExportComponent
    extends Component
{
    ExportComponent(byte[] component, Version format)
    {
        super(component, format);
    }
}
