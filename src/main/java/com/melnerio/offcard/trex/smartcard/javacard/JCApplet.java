/*
 * Models one installed applet instance on a card, identified by its instance AID and linked to the
 * JCApplication it was created from. Instances come only from createApplet, which receives the
 * application, the AID and a generated name. select, delete and makeSelectable send each card
 * operation through the application's package to that package's owner. The application link also
 * serves as the installed flag: delete clears it, and after that every card operation throws
 * IllegalStateException.
 */
package com.melnerio.offcard.trex.smartcard.javacard;

import com.melnerio.offcard.trex.core.RestrictedCreation;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.ApplicationPrivilege;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.Objects;

@Final
public class JCApplet extends AID {

    /**
     * Written by every constructor call; its value is never read in this class.
     */
    static RestrictedCreation enforceRestrictedCreation;
    static {
        // Registers the name of createApplet as this class's creating factory method with
        // RestrictedCreation, once when the class is initialised.
        RestrictedCreation.setCreatingFactoryMethod(JCApplet.class, JCApplet.class.getSimpleName() + ".createApplet()");
    }

    /**
     * Null after delete has run; every card operation checks it first.
     */
    private JCApplication application;
    private String name;
    /**
     * False until createInstance sets it from the install request, and reset to false by delete.
     */
    private boolean selectable = false;

    @NotLogged
    @SuppressFBWarnings(value="ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification="value of field is irrelevant, wirte is only performed to prevent optimizers from removing the creation of the restricted creation object")
    protected JCApplet(AID aid) {
        super(aid);
        // Each construction creates a fresh anonymous RestrictedCreation subclass. Only the act of
        // creating it matters, since the stored object is not used here.
        enforceRestrictedCreation = new RestrictedCreation() {
        };
    }

    /**
     * Null arguments throw NullPointerException before anything is built. A failure inside
     * instance creation is logged with the AID in hex and returns null instead of throwing, so
     * callers must handle a null result.
     */
    static JCApplet createApplet(JCApplication application, AID aid, String name) {
        JCApplet result = null;
        Objects.requireNonNull(application);
        Objects.requireNonNull(aid);
        Objects.requireNonNull(name);
        try {
            // The object comes from LogWrapper rather than new, and application and name are set
            // only afterwards, so the constructor runs while both are still null.
            result = LogWrapper.newInstance(JCApplet.class, aid);
            result.application = application;
            result.name = name;
        } catch (Exception x) {
            LogUtil.logError("failed to create " + JCApplet.class.getSimpleName() + " for AID "
                + StringUtil.toHexString(aid.toByteArray(), 2), x);
        }
        return result;
    }

    @NotLogged
    public JCPackage getPackage() {
        return application.getPackage();
    }

    @NotLogged
    public JCApplication getApplication() {
        return application;
    }

    @NotLogged
    public String getName() {
        return name;
    }

    void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    @Override
    @NotLogged
    public boolean equals(Object obj) {
        // Overridden only to carry @NotLogged; the result is whatever AID equality in the
        // superclass decides.
        return super.equals(obj);
    }

    @Override
    public final String toString() {
        // The name is joined directly to the hex form of the instance AID with no separator, for
        // example a name such as Wallet#1 followed at once by the AID digits.
        return name + StringUtil.toHexString(toByteArray(), 2);
    }

    public APDUResponse select(APDUSession session) throws IOException {
        if (application == null) {
            throw new IllegalStateException("applet instance is not currently installed");
        }
        return application.getPackage().getOwner().selectApplet(session, this);
    }

    public void delete(APDUSession session) throws IOException {
        if (application == null) {
            throw new IllegalStateException("applet instance is not currently installed");
        }
        JCPackage pkg = application.getPackage();
        // The card-side delete runs first; if it throws IOException, the package list and the
        // local fields stay unchanged.
        pkg.getOwner().deleteApplet(session, this);
        pkg.removeApplet(this);
        // Clearing the link last makes any later select, delete or makeSelectable on this object
        // fail the installed check.
        application = null;
        selectable = false;
    }

    /**
     * All four makeSelectable overloads share this guard and pass the applet to the package owner,
     * returning whatever applet the owner returns. They differ only in whether install parameters
     * and privileges are passed along.
     */
    public JCApplet makeSelectable(APDUSession session) throws IOException {
        if (application == null) {
            throw new IllegalStateException("applet instance is not currently installed");
        }
        return application.getPackage().getOwner().makeSelectable(session, this);
    }

    public JCApplet makeSelectable(APDUSession session, InstallParameters parameters) throws IOException {
        if (application == null) {
            throw new IllegalStateException("applet instance is not currently installed");
        }
        return application.getPackage().getOwner().makeSelectable(session, this, parameters);
    }

    public JCApplet makeSelectable(APDUSession session, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... privileges)
        throws IOException {
        if (application == null) {
            throw new IllegalStateException("applet instance is not currently installed");
        }
        return application.getPackage().getOwner().makeSelectable(session, this, privileges);
    }

    public JCApplet makeSelectable(APDUSession session, InstallParameters parameters, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... privileges)
        throws IOException {
        if (application == null) {
            throw new IllegalStateException("applet instance is not currently installed");
        }
        return application.getPackage().getOwner().makeSelectable(session, this, parameters, privileges);
    }

}
