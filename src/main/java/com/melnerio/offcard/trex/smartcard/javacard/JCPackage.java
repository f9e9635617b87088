package com.melnerio.offcard.trex.smartcard.javacard;

import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.ApplicationPrivilege;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.javacard.cap.Component;
import com.melnerio.offcard.trex.smartcard.javacard.cap.DebugComponent;
import com.melnerio.offcard.trex.smartcard.javacard.cap.DescriptorComponent;
import com.melnerio.offcard.trex.smartcard.javacard.cap.DirectoryComponent;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A Java Card package: either read from a CAP file (and loaded to the card by a
 * {@link JCApplicationManager}) or defined as pre-loaded on the card. It holds the applications
 * (applet classes) of the package and their installed applet instances.
 */
public class JCPackage {

    /**
     * CAP component file names in the order of the load file: header, directory, import, applet,
     * class, method, static field, export, constant pool, reference location, descriptor, debug.
     */
    private static final String[] LOAD_ORDER = { "header", "directory", "import", "applet", "class", "method",
        "staticfield", "export", "constantpool", "reflocation", "descriptor", "debug" };

    private final AID aid;
    private final String name;
    private final boolean preloaded;
    /** components in load order, null for a pre-loaded package */
    private final Component[] components;
    private final JCApplication[] applications;
    /** installed instances, newest first */
    private final ArrayList<JCApplet> appletInstances = new ArrayList<>();
    private JCApplicationManager owner;
    private boolean includeDescriptor;
    private boolean includeDebug;
    private boolean adjustDirectory = true;

    private JCPackage(AID aid, String name, Component[] components, AID[] appletAIDs) {
        this.aid = aid;
        this.name = name;
        this.components = components;
        this.preloaded = components == null;
        this.applications = new JCApplication[appletAIDs.length];
        for (int i = 0; i < appletAIDs.length; i++) {
            applications[i] = JCApplication.createApplication(this, appletAIDs[i], null);
        }
    }

    /**
     * Reads a CAP file.
     *
     * @param capFile path of the CAP file
     * @return the package
     * @throws IOException if the file cannot be read or is no valid CAP file
     */
    public static JCPackage createFromCAPFile(String capFile) throws IOException {
        return createFromCAPFile(new File(capFile));
    }

    /**
     * Reads a CAP file: a ZIP archive holding the components as &lt;package path&gt;/javacard/&lt;Name&gt;.cap.
     *
     * @param capFile the CAP file
     * @return the package
     * @throws IOException if the file cannot be read or is no valid CAP file
     */
    public static JCPackage createFromCAPFile(File capFile) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        String path = null;
        try (InputStream in = new FileInputStream(capFile); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                String entryName = entry.getName().replace('\\', '/');
                String fileName = entryName.substring(entryName.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
                if (entry.isDirectory() || !fileName.endsWith(".cap")) {
                    continue;
                }
                String componentName = fileName.substring(0, fileName.length() - 4);
                files.put(componentName, zip.readAllBytes());
                if (componentName.equals("header")) {
                    path = entryName.substring(0, Math.max(entryName.lastIndexOf('/'), 0));
                    if (path.endsWith("/javacard")) {
                        path = path.substring(0, path.length() - 9);
                    }
                }
            }
        }
        byte[] header = files.get("header");
        if (header == null || header.length < 13) {
            throw new IOException(capFile + " holds no valid header component");
        }
        for (String mandatory : new String[] { "directory", "import", "class", "method", "staticfield", "constantpool", "reflocation" }) {
            if (!files.containsKey(mandatory)) {
                throw new IOException(capFile + " holds no " + mandatory + " component");
            }
        }
        try {
            // header: tag, size(2), magic(4), CAP minor, CAP major, flags, package minor, package major, AID length, AID[, name length, name]
            Version format = new Version(header[8] & 255, header[7] & 255);
            int aidLength = header[12] & 255;
            AID pkgAID = new AID(header, 13, aidLength);
            int size = 3 + (((header[1] & 255) << 8) | (header[2] & 255));
            int offset = 13 + aidLength;
            String name = null;
            if (offset < size) {
                int nameLength = header[offset] & 255;
                if (nameLength > 0) {
                    name = new String(header, offset + 1, nameLength, StandardCharsets.UTF_8);
                }
            }
            ArrayList<Component> components = new ArrayList<>();
            for (String componentName : LOAD_ORDER) {
                byte[] bytes = files.get(componentName);
                if (bytes != null) {
                    components.add(Component.create(bytes, format));
                }
            }
            if (name == null) {
                for (Component c : components) {
                    if (c instanceof DebugComponent) {
                        name = ((DebugComponent)c).getPackageName();
                    }
                }
            }
            if (name == null && path != null && !path.isEmpty()) {
                name = path;
            }
            // applet component: tag, size(2), count, then per applet AID length, AID, install method offset(2)
            ArrayList<AID> applets = new ArrayList<>();
            byte[] applet = files.get("applet");
            if (applet != null) {
                int count = applet[3] & 255;
                offset = 4;
                for (int i = 0; i < count; i++) {
                    int len = applet[offset] & 255;
                    applets.add(new AID(applet, offset + 1, len));
                    offset += 1 + len + 2;
                }
            }
            return new JCPackage(pkgAID, name, components.toArray(new Component[components.size()]), applets.toArray(new AID[applets.size()]));
        } catch (RuntimeException rx) {
            throw new IOException(capFile + " is no valid CAP file: " + rx.getMessage(), rx);
        }
    }

    /**
     * Defines a package that is on the card already (no CAP file).
     *
     * @param aid the package AID
     * @param name the package name (slash-separated, e.g. "com/example/wallet"), may be null
     * @param version the package version (not kept)
     * @param classAIDs the AIDs of the package's applications
     * @return the package
     */
    public static JCPackage definePreloadedPackage(AID aid, String name, Version version, AID... classAIDs) {
        return new JCPackage(aid, name, null, classAIDs != null ? classAIDs : new AID[0]);
    }

    /**
     * Whether the descriptor component is part of the load file; off by default.
     */
    public void setIncludeDescriptor(boolean include) {
        includeDescriptor = include;
    }

    /**
     * Whether the debug component is part of the load file; off by default.
     */
    public void setIncludeDebug(boolean include) {
        includeDebug = include;
    }

    /**
     * Whether the directory component is adjusted for left-out descriptor and debug components; on by default.
     */
    public void setAdjustDirectory(boolean adjust) {
        adjustDirectory = adjust;
    }

    @NotLogged
    public boolean isPreloaded() {
        return preloaded;
    }

    /**
     * @return the load file: the components in load order
     * @throws IllegalStateException for a pre-loaded package
     */
    @NotLogged
    public byte[] toByteArray() {
        if (preloaded) {
            throw new IllegalStateException("pre-loaded package " + this + " has no load file");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Component c : components) {
            if (c instanceof DescriptorComponent && !includeDescriptor) {
                continue;
            }
            if (c instanceof DebugComponent && !includeDebug) {
                continue;
            }
            if (c instanceof DirectoryComponent) {
                ((DirectoryComponent)c).setAdjustSizes(!adjustDirectory || includeDescriptor, !adjustDirectory || includeDebug);
            }
            byte[] bytes = c.toByteArray();
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    /**
     * @return the package name, slash-separated, or null if unknown
     */
    @NotLogged
    public String getName() {
        return name;
    }

    @NotLogged
    public AID getAID() {
        return aid;
    }

    @NotLogged
    public JCApplicationManager getOwner() {
        return owner;
    }

    void setOwner(JCApplicationManager owner) {
        this.owner = owner;
    }

    /**
     * @return the applications (applet classes) of this package
     */
    @NotLogged
    public JCApplication[] getAppletClasses() {
        return applications.clone();
    }

    /**
     * @return the installed applet instances, newest first
     */
    @NotLogged
    public JCApplet[] getAppletInstances() {
        return appletInstances.toArray(new JCApplet[appletInstances.size()]);
    }

    void addApplet(JCApplet applet) {
        if (applet.getPackage() != this) {
            throw new IllegalArgumentException("applet instance " + applet + " is not a member of package " + this);
        }
        appletInstances.add(0, applet);
    }

    void removeApplet(JCApplet applet) {
        appletInstances.remove(applet);
    }

    private void checkInstall(JCApplication appletClass) {
        if (owner == null) {
            throw new IllegalStateException("package " + this + " is not currently loaded");
        }
        if (appletClass.getPackage() != this) {
            throw new IllegalArgumentException("application " + appletClass + " is not a member of package " + this);
        }
    }

    public JCApplet install(APDUSession session, JCApplication appletClass) throws IOException {
        checkInstall(appletClass);
        return owner.installApplication(session, appletClass);
    }

    public JCApplet install(APDUSession session, JCApplication appletClass, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID)
        throws IOException {
        checkInstall(appletClass);
        return owner.installApplication(session, appletClass, instanceAID);
    }

    public JCApplet install(APDUSession session, JCApplication appletClass, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID,
        InstallParameters parameters) throws IOException {
        checkInstall(appletClass);
        return owner.installApplication(session, appletClass, instanceAID, parameters);
    }

    public JCApplet install(APDUSession session, JCApplication appletClass, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID,
        @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        checkInstall(appletClass);
        return owner.installApplication(session, appletClass, instanceAID, privileges);
    }

    public JCApplet install(APDUSession session, JCApplication appletClass, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID,
        InstallParameters parameters, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        checkInstall(appletClass);
        return owner.installApplication(session, appletClass, instanceAID, parameters, privileges);
    }

    public JCApplet installOnly(APDUSession session, JCApplication appletClass) throws IOException {
        checkInstall(appletClass);
        return owner.installOnly(session, appletClass);
    }

    public JCApplet installOnly(APDUSession session, JCApplication appletClass, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID)
        throws IOException {
        checkInstall(appletClass);
        return owner.installOnly(session, appletClass, instanceAID);
    }

    public JCApplet installOnly(APDUSession session, JCApplication appletClass, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID,
        InstallParameters parameters) throws IOException {
        checkInstall(appletClass);
        return owner.installOnly(session, appletClass, instanceAID, parameters);
    }

    public JCApplet installOnly(APDUSession session, JCApplication appletClass, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID,
        @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        checkInstall(appletClass);
        return owner.installOnly(session, appletClass, instanceAID, privileges);
    }

    public JCApplet installOnly(APDUSession session, JCApplication appletClass, @LogFormat(prefix = "instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID,
        InstallParameters parameters, @LogFormat(format = Form.VAR_ARGS) ApplicationPrivilege... privileges) throws IOException {
        checkInstall(appletClass);
        return owner.installOnly(session, appletClass, instanceAID, parameters, privileges);
    }

    @Override
    public String toString() {
        return (name != null ? name.replace('/', '.') : getClass().getSimpleName()) + StringUtil.toHexString(aid.toByteArray(), 2);
    }
}
