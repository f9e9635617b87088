package com.melnerio.offcard.trex.smartcard.globalplatform;

import static com.melnerio.offcard.trex.smartcard.globalplatform.ScriptedCard.hex;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Install parameters: tokens go into C9/EF/B6 containers, and a token may only be used in the roles
 * its @AppropriateFor names.
 */
class InstallParametersTest
{
    @Test
    void tokensAndRoles()
    {
        InstallParameters install = new InstallParameters(InstallRole.INSTALL);
        install.set(InstallParameterToken.VOLATILE_MEMORY_QUOTA, 0x1234);
        install.set(InstallParameterToken.NON_VOLATILE_MEMORY_QUOTA, 0x8000);
        assertEquals("c900ef0ac7021234c80400008000", hex(install.toByteArray()));
        assertEquals(0x8000, install.getAsLong(InstallParameterToken.NON_VOLATILE_MEMORY_QUOTA));
        // CODE_RESERVED_MEMORY is for LOAD only
        assertThrows(IllegalArgumentException.class, () -> install.set(InstallParameterToken.CODE_RESERVED_MEMORY, 1));
        InstallParameters any = new InstallParameters();
        any.set(InstallParameterToken.CODE_RESERVED_MEMORY, 1);
        assertEquals("ef04d6020001", hex(any.toByteArray()));
    }
}
