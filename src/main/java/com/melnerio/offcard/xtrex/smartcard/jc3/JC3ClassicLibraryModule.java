/*
 * Models a classic library module stored as a JAR. The constructor opens the archive, tags it as
 * CLASSIC_LIB and buffers the whole file in content. delete simply defers to the superclass. Every
 * applet and servlet operation throws IllegalStateException, so a library never lists, installs,
 * registers or removes instances.
 */
package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.ApplicationPrivilege;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;

public class JC3ClassicLibraryModule extends JC3Module {
	
 	@NotLogged
	protected JC3ClassicLibraryModule(JC3ApplicationManager owner, File file, String name) throws IOException {
		this.owner = owner;
		this.name = name;
		this.jarFile = new JarFile(file);		
		jc3FileType = JC3CommandSet.JC3FileType.CLASSIC_LIB;
		content = new byte[(int)file.length()];
		
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// content is sized from file.length() and receives the raw module bytes.
			in.read(content);
		} finally {
			try { if (in != null) in.close(); }
			catch (IOException iox) {}
		}
	}
	
	@Override
	public void delete(Session<?, ?, ?> session) throws IOException {
		super.delete(session);
	}

	@Override
	void addServlet(JC3Servlet servlet) {
		throw new IllegalStateException("not applicable in a classic library module");
	}

	@Override
	void removeServlet(JC3Servlet servlet) {
		throw new IllegalStateException("not applicable in a classic library module");
	}

	@Override
	JC3Servlet install(Session<?, ?, ?> session, JC3ServletApplication servletApplication) throws IOException {
		throw new IllegalStateException("not applicable in a classic library module");
	}

	@Override
	JC3Servlet install(Session<?, ?, ?> session, JC3ServletApplication servletApplication, String uri) throws IOException {
		throw new IllegalStateException("not applicable in a classic library module");
	}
	
	@Override
	void addApplet(JC3Applet applet) {
		throw new IllegalStateException("not applicable in a classic library module");
	}
	
	@Override
	public JC3Applet[] getAppletInstances() {
		throw new IllegalStateException("not applicable in a classic library module");	
	}
	
	@Override
	public JC3Applet install(Session<?,?,?> session, JC3Application appletClass) throws IOException {
		throw new IllegalStateException("not applicable in a classic library module");
	}
	
	@Override
	public JC3Applet install(Session<?,?,?> session, JC3Application appletClass, AID instanceAID) throws IOException {
		throw new IllegalStateException("not applicable in a classic library module");
	}

	@Override
	public JC3Applet install(Session<?,?,?> session, JC3Application appletClass, AID instanceAID, InstallParameters parameters) throws IOException {
		throw new IllegalStateException("not applicable in a classic library module");
	}

	@Override
	public JC3Applet install(Session<?,?,?> session, JC3Application appletClass, AID instanceAID, ApplicationPrivilege... privileges) throws IOException {
		throw new IllegalStateException("not applicable in a classic library module");
	}
	
	@Override
	public JC3Applet install(Session<?,?,?> session, JC3Application appletClass, AID instanceAID, InstallParameters parameters, ApplicationPrivilege... privileges) throws IOException {
		throw new IllegalStateException("not applicable in a classic library module");
	}
	
	@Override
	void removeApplet(JC3Applet applet) {
		throw new IllegalStateException("not applicable in a classic library module");	
	}
	
	@Override
	public JC3Servlet[] getServletInstances() {
		throw new IllegalStateException("not applicable in a classic library module");
	}
}
