package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.ApplicationPrivilege;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.jar.JarFile;

/**
 * A Java Card 3 module file (a JAR) that a JC3ApplicationManager loads to the card.<br>
 * The module is owned by the manager that loaded it; getOwner, setOwner, removeApplet and
 * removeServlet are looked up on this class by JC3ApplicationManager.
 */
public abstract class JC3Module {

	protected JC3ApplicationManager owner;

	protected String name;

	protected JarFile jarFile;

	protected JC3CommandSet.JC3FileType jc3FileType;

	protected byte[] content;

	/**
	 * Creates the module for a JAR file: a classic applet application module when the JAR holds
	 * APPLET-INF/applet.xml, else a classic library module.
	 *
	 * @param owner the application manager that loads the module
	 * @param file path of the JAR file
	 * @param name name of the module on the card
	 * @return the module
	 * @throws IOException the file cannot be read
	 */
	static JC3Module createJC3Module(JC3ApplicationManager owner, String file, String name) throws IOException {
		File moduleFile = new File(file);
		boolean hasApplets;
		try (JarFile jar = new JarFile(moduleFile)) {
			hasApplets = jar.getEntry("APPLET-INF/applet.xml") != null;
		}
		if (hasApplets) {
			return new JC3ClassicAppletApplicationModule(owner, moduleFile, name);
		}
		return new JC3ClassicLibraryModule(owner, moduleFile, name);
	}

	@NotLogged
	JC3ApplicationManager getOwner() {
		return owner;
	}

	@NotLogged
	void setOwner(JC3ApplicationManager owner) {
		this.owner = owner;
	}

	@NotLogged
	public String getName() {
		return name;
	}

	@NotLogged
	public JC3CommandSet.JC3FileType getJC3FileType() {
		return jc3FileType;
	}

	/**
	 * @return the content of the module file
	 */
	@NotLogged
	public byte[] toByteArray() {
		return Arrays.copyOf(content, content.length);
	}

	/**
	 * Deletes the module from the card through the manager that loaded it.
	 *
	 * @param session the session to use for communicating with the smartcard
	 * @throws IOException thrown on IO errors
	 */
	public void delete(Session<?, ?, ?> session) throws IOException {
		if (owner == null) {
			throw new IllegalStateException("module " + this + " is not currently loaded");
		}
		owner.deleteModule(session, this);
	}

	abstract void addApplet(JC3Applet applet);

	abstract void removeApplet(JC3Applet applet);

	abstract void addServlet(JC3Servlet servlet);

	abstract void removeServlet(JC3Servlet servlet);

	public abstract JC3Applet[] getAppletInstances();

	public abstract JC3Servlet[] getServletInstances();

	public abstract JC3Applet install(Session<?, ?, ?> session, JC3Application appletClass) throws IOException;

	public abstract JC3Applet install(Session<?, ?, ?> session, JC3Application appletClass, AID instanceAID) throws IOException;

	public abstract JC3Applet install(Session<?, ?, ?> session, JC3Application appletClass, AID instanceAID, InstallParameters parameters) throws IOException;

	public abstract JC3Applet install(Session<?, ?, ?> session, JC3Application appletClass, AID instanceAID, ApplicationPrivilege... privileges) throws IOException;

	public abstract JC3Applet install(Session<?, ?, ?> session, JC3Application appletClass, AID instanceAID, InstallParameters parameters, ApplicationPrivilege... privileges) throws IOException;

	abstract JC3Servlet install(Session<?, ?, ?> session, JC3ServletApplication servletApplication) throws IOException;

	abstract JC3Servlet install(Session<?, ?, ?> session, JC3ServletApplication servletApplication, String uri) throws IOException;

	@Override
	public String toString() {
		return name;
	}
}
