/*
 * Represents an application inside a Java Card package and is the source of its applet instances.
 * Objects come only from createApplication, which binds the owning JCPackage, an AID and an
 * optional name. The install and installOnly overloads forward each request to the owning package;
 * when no instance AID is given, they pass this application's own AID in its place. The
 * package-private createInstance builds a JCApplet, registers it with the package and sets its
 * selectable flag, naming each instance from a per-application counter.
 */
package com.melnerio.offcard.trex.smartcard.javacard;

import com.melnerio.offcard.trex.core.RestrictedCreation;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.ApplicationPrivilege;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.Objects;

@Final
public class JCApplication extends AID {

    /**
     * Written by every constructor call; its value is never read in this class.
     */
    static RestrictedCreation enforceRestrictedCreation;
    static {
        // Registers the name of createApplication as this class's creating factory method with
        // RestrictedCreation, once at class initialisation.
        RestrictedCreation.setCreatingFactoryMethod(JCApplication.class,
            JCApplication.class.getSimpleName() + ".createApplication()");
    }

    private JCPackage owner;
    private String name;
    /**
     * Only createInstance changes this after creation, and only by incrementing it. Numbers
     * therefore keep rising and are not reused after an applet is deleted.
     */
    private int instanceCount;

    @NotLogged
    @SuppressFBWarnings(value="ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification="value of field is irrelevant, wirte is only performed to prevent optimizers from removing the creation of the restricted creation object")
    protected JCApplication(AID aid) {
        super(aid);
        // Each construction creates a fresh anonymous RestrictedCreation subclass; only the act of
        // creating it matters, as the stored object is not used here.
        enforceRestrictedCreation = new RestrictedCreation() {
        };
    }

    /**
     * Unlike JCApplet.createApplet, name is not checked and may be null, which toString handles.
     * pkg and aid must be non-null, or NullPointerException is thrown before the try block. A
     * failure inside creation is logged with the AID in hex and returns null.
     */
    static JCApplication createApplication(JCPackage pkg, AID aid, String name) {
        JCApplication result = null;
        Objects.requireNonNull(pkg);
        Objects.requireNonNull(aid);
        try {
            result = LogWrapper.newInstance(JCApplication.class, aid);
            result.owner = pkg;
            result.name = name;
            result.instanceCount = 0;
        } catch (Exception x) {
            LogUtil.logError("failed to create " + JCApplication.class.getSimpleName() + " for AID "
                + StringUtil.toHexString(aid.toByteArray(), 2), x);
        }
        return result;
    }

    @NotLogged
    public JCPackage getPackage() {
        return owner;
    }

    @NotLogged
    public String getName() {
        return name;
    }

    @Override
    @NotLogged
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // With a null name, the text is the class simple name, then the package AID in hex, then
        // this application's AID in hex, all joined without separators.
        if (name != null) {
            sb.append(name);
        } else {
            sb.append(ClassUtil.getSimpleClassName(getClass()))
                .append(StringUtil.toHexString(owner.getAID().toByteArray(), 2));
        }
        sb.append(StringUtil.toHexString(toByteArray(), 2));
        return sb.toString();
    }

    public JCApplet install(APDUSession session) throws IOException {
        // Only the session is given here, so the instance AID and every other choice are left to
        // the package.
        return owner.install(session, this);
    }

    public JCApplet install(APDUSession session, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID)
        throws IOException {
        return owner.install(session, this, instanceAID);
    }

    public JCApplet install(APDUSession session, InstallParameters parameters) throws IOException {
        // This application's own AID is passed as the instance AID, so the resulting applet shares
        // it. Every overload without an instanceAID argument makes the same substitution.
        return owner.install(session, this, this, parameters);
    }

    public JCApplet install(APDUSession session, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, InstallParameters parameters)
        throws IOException {
        return owner.install(session, this, instanceAID, parameters);
    }

    public JCApplet install(APDUSession session, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... privileges)
        throws IOException {
        return owner.install(session, this, this, privileges);
    }

    public JCApplet install(APDUSession session, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID,
        @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        return owner.install(session, this, instanceAID, privileges);
    }

    public JCApplet install(APDUSession session, InstallParameters parameters,
        @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        return owner.install(session, this, this, parameters, privileges);
    }

    public JCApplet install(APDUSession session, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, InstallParameters parameters,
        @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        return owner.install(session, this, instanceAID, parameters, privileges);
    }

    public JCApplet installOnly(APDUSession session) throws IOException {
        // installOnly mirrors install overload for overload. It forwards to the package's
        // installOnly with the same argument shapes and the same own-AID default.
        return owner.installOnly(session, this);
    }

    public JCApplet installOnly(APDUSession session, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID)
        throws IOException {
        return owner.installOnly(session, this, instanceAID);
    }

    public JCApplet installOnly(APDUSession session, InstallParameters parameters) throws IOException {
        return owner.installOnly(session, this, this, parameters);
    }

    public JCApplet installOnly(APDUSession session, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, InstallParameters parameters)
        throws IOException {
        return owner.installOnly(session, this, instanceAID, parameters);
    }

    public JCApplet installOnly(APDUSession session, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... privileges)
        throws IOException {
        return owner.installOnly(session, this, this, privileges);
    }

    public JCApplet installOnly(APDUSession session, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID,
        @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        return owner.installOnly(session, this, instanceAID, privileges);
    }

    public JCApplet installOnly(APDUSession session,  InstallParameters parameters,
        @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        return owner.installOnly(session, this, this, parameters, privileges);
    }

    public JCApplet installOnly(APDUSession session, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, InstallParameters parameters,
        @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        return owner.installOnly(session, this, instanceAID, parameters, privileges);
    }

    JCApplet createInstance(AID instanceAID, boolean selectable) {
        // The pre-increment numbers instances from 1. With name Wallet, the first call names its
        // applet Wallet#1 and the second Wallet#2; with a null name, the JCApplet class simple
        // name is the prefix.
        JCApplet result = JCApplet.createApplet(this, instanceAID,
            (name != null ?  name : JCApplet.class.getSimpleName()) + '#' + (++instanceCount));
        // Adds the applet to the package, the same place JCApplet.delete later removes it from
        // through removeApplet.
        owner.addApplet(result);
        // Sets the flag from the caller's request; until then it holds the JCApplet default of
        // false.
        result.setSelectable(selectable);
        return result;
    }


}
