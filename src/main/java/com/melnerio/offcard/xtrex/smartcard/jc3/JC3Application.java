package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.RestrictedCreation;
import com.melnerio.offcard.trex.core.data.Session;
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
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;

/**
 * Application with the specific capabilities of the JavaCard3 platform.<br>
 * Instances of this class are immutable (if instance count isn't considered).
 */
@Final
public class JC3Application extends AID {
    static RestrictedCreation enforceRestrictedCreation;
    static {
        // Registers createApplication() with RestrictedCreation as the factory method for this
        // class.
        RestrictedCreation.setCreatingFactoryMethod(JC3Application.class, JC3Application.class.getSimpleName() +
                ".createApplication()");
    }

    private JC3Module owner;

    private String name;

    /**
     * Changed by createInstance(), so this field is the one exception to the class's immutability.
     */
    private int instanceCount;

    /**
     * Creates new instance of JC3Application.
     * @param aid AID of the application
     */
    @NotLogged
    @SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD", justification =
            "value of field is irrelevant, wirte is only performed to prevent optimizers from removing the " +
                    "creation of the restricted creation object")
    protected JC3Application(AID aid) {
        super(aid);
        // The write makes sure the RestrictedCreation subclass is created in every constructor
        // run. Its value is never read here.
        enforceRestrictedCreation = new RestrictedCreation() {};
    }

    /**
     * Static factory method to allow hooking the creation of application instances.<br>
     * For internal use only.<br>
     *
     * @param module the owning module
     * @param aid AID of the application
     * @param name name of the application, may be <code>null</code>
     * @return new instance of JC3Application, <code>null</code> on errors of the hooking mechanism occur
     */
    static JC3Application createApplication(JC3Module module, AID aid, String name) {
        JC3Application result = null;
        // Null checks for module and aid only. Name is left unchecked because null is allowed.
        module.getClass();
        aid.getClass();
        try {
            // The instance is built through LogWrapper. Exceptions are logged and turn into a null
            // return.
            result = LogWrapper.newInstance(JC3Application.class, aid);
            result.owner = module;
            result.name = name;
            // Starts at 0 so the first instance created gets number 1.
            result.instanceCount = 0;
        } catch(Exception x) {
            LogUtil.logError("failed to create " + JC3Application.class.getSimpleName() + " for AID " +
                    StringUtil.toHexString(aid.toByteArray(), 2), x);
        }
        return result;
    }

    /**
     * Returns the JC3Module in which this application was instantiated.
     *
     * @return JC3Module in which this application was instantiated.
     */
    @NotLogged
    public JC3Module getJC3Module(){
        return owner;
    }

    /**
     * Returns name of application.
     *
     * @return name of application.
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
        // Equality depends only on the AID. Name, owner and instance count are ignored.
        return super.equals(obj);
    }

    /**
     * Returns String representation of application.
     *
     * @return name or simple class name and owner's name followed by hex dump of the AID.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        if(name != null) {
            sb.append(name);
        } else {
            // With no name, the simple class name and the owner's name are joined without a
            // separator. This relies on owner being non-null, which the factory ensures.
            sb.append(ClassUtil.getSimpleClassName(getClass())).append(owner.getName());
        }
        sb.append(StringUtil.toHexString(toByteArray(), 2));
        return sb.toString();
    }

    /**
     * Installs the application on the card.
     *
     * @param session the session to use for communicating with the smartcard
     * @return new JC3Applet
     * @throws IOException thrown on IO errors
     */
    public JC3Applet install(Session<?, ?, ?> session) throws IOException {
        // Delegates to the owner, which decides the instance AID and parameters for this overload.
        return owner.install(session, this);
    }

    /**
     * Installs the application on the card.
     *
     * @param session the session to use for communicating with the smartcard
     * @param instanceAID AID of the instance to be created
     * @return new JC3Applet
     * @throws IOException thrown on IO errors
     */
    public JC3Applet install(Session<?, ?, ?> session, @LogFormat(prefix="instance_aid=", format=Form.HEX_2_DIGIT)
            AID instanceAID) throws IOException {
        return owner.install(session, this, instanceAID);
    }

    /**
     * Installs the application on the card.
     *
     * @param session the session to use for communicating with the smartcard
     * @param parameters install parameters for applet
     * @return new JC3Applet
     * @throws IOException thrown on IO errors
     */
    public JC3Applet install(Session<?, ?, ?> session, InstallParameters parameters) throws IOException {
        // With no instance AID given, the application's own AID is used for the instance, which is
        // why this is passed twice.
        return owner.install(session, this, this, parameters);
    }

    /**
     * Installs the application on the card.
     *
     * @param session the session to use for communicating with the smartcard
     * @param instanceAID AID of the instance to be created
     * @param parameters install parameters for applet
     * @return new JC3Applet
     * @throws IOException thrown on IO errors
     */
    public JC3Applet install(Session<?, ?, ?> session, @LogFormat(prefix="instance_aid=", format=Form.HEX_2_DIGIT)
            AID instanceAID, InstallParameters parameters) throws IOException {
        return owner.install(session, this, instanceAID, parameters);
    }

    /**
     * Installs the application on the card.
     *
     * @param session the session to use for communicating with the smartcard
     * @param privileges privileges to set for this instance
     * @return new JC3Applet
     * @throws IOException thrown on IO errors
     */
    public JC3Applet install(Session<?, ?, ?> session, ApplicationPrivilege... privileges)
            throws IOException {
        // The instance AID defaults to this application's AID, with only privileges supplied.
        return owner.install(session, this, this, privileges);
    }

    /**
     * Installs the application on the card.
     *
     * @param session the session to use for communicating with the smartcard
     * @param instanceAID AID of the instance to be created
     * @param privileges privileges to set for this instance
     * @return new JC3Applet
     * @throws IOException thrown on IO errors
     */
    public JC3Applet install(Session<?, ?, ?> session, @LogFormat(prefix="instance_aid=", format=Form.HEX_2_DIGIT)
            AID instanceAID, ApplicationPrivilege... privileges) throws IOException {
        return owner.install(session, this, instanceAID, privileges);
    }

    /**
     * Installs the application on the card.
     *
     * @param session the session to use for communicating with the smartcard
     * @param parameters install parameters for applet
     * @param privileges privileges to set for this instance
     * @return new JC3Applet
     * @throws IOException thrown on IO errors
     */
    public JC3Applet install(Session<?, ?, ?> session, InstallParameters parameters,
            ApplicationPrivilege... privileges) throws IOException {
        // Same default as above: the instance takes this application's AID.
        return owner.install(session, this, this, parameters, privileges);
    }

    /**
     * Installs the application on the card.
     *
     * @param session the session to use for communicating with the smartcard
     * @param instanceAID AID of the instance to be created
     * @param parameters install parameters for applet
     * @param privileges privileges to set for this instance
     * @return new JC3Applet
     * @throws IOException thrown on IO errors
     */
    public JC3Applet install(Session<?, ?, ?> session, @LogFormat(prefix="instance_aid=", format=Form.HEX_2_DIGIT)
            AID instanceAID, InstallParameters parameters, ApplicationPrivilege... privileges)
            throws IOException {
        return owner.install(session, this, instanceAID, parameters, privileges);
    }

    /**
     * Package-private creation method for instances of {@link JC3Applet}
     * @param instanceAID AID of newly created applet instance.
     * @return new JC3Applet
     */
    JC3Applet createInstance(AID instanceAID) {
        // Pre-increment numbers instances from 1, as in "X#1" and then "X#2". Without a name the
        // base is "JC3Applet". The counter never goes down, even after deletions or failed
        // creation, so numbers are not reused.
        JC3Applet result = JC3Applet.createApplet(this, instanceAID, ((name != null)
                ? name
                : JC3Applet.class.getSimpleName())
                + '#' + ++instanceCount);
        // Every created instance is registered with the owning module before it is returned.
        owner.addApplet(result);
        return result;
    }
}
