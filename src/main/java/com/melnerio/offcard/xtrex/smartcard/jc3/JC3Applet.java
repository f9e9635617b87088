package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.RestrictedCreation;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;

/**
 * Applet with the specific capabilities of the JavaCard3 platform.
 */
@Final
public class JC3Applet extends AID {
    static RestrictedCreation enforceRestrictedCreation;
    static {
        // Registers createApplet() with RestrictedCreation as the factory method for this class.
        RestrictedCreation.setCreatingFactoryMethod(JC3Applet.class, JC3Applet.class.getSimpleName() +
                ".createApplet()");
    }

    private JC3Application application;
    private String name;

    /**
     * Creates new instance of JC3Applet.
     * @param aid AID of the applet
     */
    @NotLogged
    @SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification =
            "value of field is irrelevant, wirte is only performed to prevent optimizers from removing the " +
                    "creation of the restricted creation object")
    protected JC3Applet(AID aid) {
        super(aid);
        // The write makes sure the anonymous RestrictedCreation subclass is created in every
        // constructor run. The field's value is never read here.
        enforceRestrictedCreation = new RestrictedCreation() {};
    }

    /**
     * Static factory method to allow hooking the creation of applet instances.<br>
     * For internal use only.<br>
     *
     * @param application application owning the applet
     * @param aid AID of the applet
     * @param name name of the applet
     * @return new instance of JC3Applet, <code>null</code> on errors of the hooking mechanism occur
     */
    static JC3Applet createApplet(JC3Application application, AID aid, String name) {
        JC3Applet result = null;
        // These calls are null checks. A null argument throws NullPointerException before anything
        // is created, whereas failures inside the try return null.
        application.getClass();
        aid.getClass();
        name.getClass();
        try {
            // The instance is built through LogWrapper rather than the constructor. Any exception
            // is logged and null is returned, so callers must handle null.
            result = LogWrapper.newInstance(JC3Applet.class, aid);
            result.application = application;
            result.name = name;
        } catch(Exception x) {
            LogUtil.logError("failed to create " + JC3Applet.class.getSimpleName() + " for AID " +
                    StringUtil.toHexString(aid.toByteArray(), 2), x);
        }
        return result;
    }

    /**
     * Returns the JC3Module in which this applet was instantiated.
     *
     * @return JC3Module in which this applet was instantiated.
     */
    @NotLogged
    public JC3Module getJC3Module(){
        return application.getJC3Module();
    }

    /**
     * Returns application on which this applet is installed.
     *
     * @return application on which this applet is installed.
     */
    @NotLogged
    public JC3Application getApplication(){
        return application;
    }

    /**
     * Returns name of this applet.
     *
     * @return name of this applet.
     */
    @NotLogged
    public String getName() {
        return name;
    }

    /**
     * Compares <code>obj</code> to this, returns if they are equal.
     *
     * @return result of the AID comparison
     */
    @Override
    @NotLogged
    public boolean equals(Object obj) {
        // Equality depends only on the AID. Name and application are ignored.
        return super.equals(obj);
    }

    /**
     * Returns String representation of applet.
     *
     * @return name followed by hex dump of the AID.
     */
    @Override
    public final String toString() {
        // There is no separator, so "Applet#1" is directly followed by the AID hex.
        return name + StringUtil.toHexString(toByteArray(), 2);
    }

    /**
     * Deletes the applet.<br>
     * No other instance of JC3Applet that references this applet on the card must be used
     * after successfully executing this method.
     *
     * @param session the session to use for communicating with the smartcard
     * @throws IOException thrown on IO errors
     */
    public void delete(Session<?, ?, ?> session) throws IOException {
        // Being detached marks the applet as already deleted, so a second delete() fails here.
        if(application == null){
            throw new IllegalStateException("applet instance is not currently installed");
        }
        JC3Module module = application.getJC3Module();
        // The card is deleted first. Local removal and clearing happen only if that returns
        // normally, so an IOException leaves the applet registered and deletable again.
        module.getOwner().deleteApplet(session, this);
        module.removeApplet(this);
        application = null;
    }
}
