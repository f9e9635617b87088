package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Jupiter Security Domain Implementation.
 */
public class UniversimJupiterSecurityDomain extends Gp211SecurityDomain {
    /**
     * Constructor of the <code>UniversimJupiterSecurityDomain</code> class.
     * The <code>channel</code> argument must be open.
     */
    public UniversimJupiterSecurityDomain(IChannel channel, Aid aid) {
        super(channel, aid);

        // Starts from the fixed V211 properties rather than from getGpVersion(). Whatever version
        // the base constructor set is replaced by V211 with only 3AES key sets turned off.
        IProperties properties = (IProperties) GpVersion.V211.getProperties().clone();

        // No 3AES key sets
        properties.setBooleanProperty("Scp.KeySet.3Aes", false);

        // Update new GlobalPlatform version
        GpVersion gpVersion = new GpVersion(properties);
        getApduBuilder().setVersion(gpVersion);
    }
}
