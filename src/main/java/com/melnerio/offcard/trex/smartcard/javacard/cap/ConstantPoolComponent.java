/*
 * Wraps a constant pool component's bytes and format version, handing both to Component.
 */
package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

public final class ConstantPoolComponent
    extends Component
{
    ConstantPoolComponent(byte[] component, Version format)
    {
        super(component, format);
    }
}
