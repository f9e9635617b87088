/*
 * Models a classic-applet application module stored as a JAR. The constructor opens the archive
 * and builds the applet list from APPLET-INF/applet.xml through getAppletClasses, then copies the
 * whole file into content. Each install overload checks that the module is still loaded and owns
 * the given application, then hands off to the owning JC3ApplicationManager. addApplet and
 * removeApplet maintain appletInstances, which delete drains before calling the superclass delete.
 * Every servlet operation throws IllegalStateException, since this module type holds only applets.
 */
package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.ApplicationPrivilege;
import com.melnerio.offcard.trex.smartcard.globalplatform.InstallParameters;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JC3ClassicAppletApplicationModule extends JC3Module {
	
	/**
	 * Filled once by the constructor; after that getAppletClasses returns copies of it, so callers
	 * cannot change the cached entries.
	 */
	private JC3Application[] appletClasses;
	/**
	 * Ordered newest first because addApplet inserts at index 0; getAppletInstances and delete
	 * both read it.
	 */
	private ArrayList<JC3Applet> appletInstances;
		
	@NotLogged
	protected JC3ClassicAppletApplicationModule(JC3ApplicationManager owner, File file, String name) throws IOException {
		this.owner = owner;
		this.name = name;
		this.jarFile = new JarFile(file);
		// Parse errors arrive as IllegalStateException, a RuntimeException, so this block closes
		// the JAR opened above before rethrowing. A failure of that close is ignored so that the
		// original error is the one the caller sees.
		try {
			appletClasses = getAppletClasses();
		} catch (RuntimeException e) {
			try { jarFile.close(); }
			catch (IOException iox) {}
			throw e;
		}
		appletInstances = new ArrayList<>();
		jc3FileType = JC3CommandSet.JC3FileType.CLASSIC_APP;
		// content holds the raw bytes of the module file and is sized from file.length().
		content = new byte[(int)file.length()];
		
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// The stream is closed in the finally block whether or not the read succeeds.
			in.read(content);
		} finally {
			try { if (in != null) in.close(); }
			catch (IOException iox) {}
		}
	}
		
	/**
	 * On the first call, which comes from the constructor while the field is still null, this
	 * parses the descriptor and builds one JC3Application per applet element. Every later call
	 * returns a copy of the cached array.
	 */
	public JC3Application[] getAppletClasses() {
		if (appletClasses != null) {
			return Arrays.copyOf(appletClasses, appletClasses.length);
		}
		// This local list shadows the field of the same name; only the constructor assigns the
		// field, from the array returned here.
		ArrayList<JC3Application> appletClasses = new ArrayList<>();	
		JarEntry entry = (JarEntry) jarFile.getEntry("APPLET-INF/applet.xml");	
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;	
		Document doc = null;

		// Any exception raised while locating, parsing or walking the descriptor is rethrown as
		// IllegalStateException, and the constructor relies on that to close the JAR.
		try {
		// Do not resolve external entities or DTDs from the applet descriptor
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
		db = dbf.newDocumentBuilder();
		doc = db.parse(jarFile.getInputStream(entry));
		// normalize merges adjacent text nodes, so item(0) of an element's child nodes below holds
		// its whole text value.
		doc.getDocumentElement().normalize();

		NodeList lst = doc.getElementsByTagName("applet");

		for (int i = 0; i< lst.getLength(); i++) {

			Node fstNode = lst.item(i);				
			// Reading appletName from applet.xml file
			if (fstNode.getNodeType() == Node.ELEMENT_NODE) {

				Element fstElmnt = (Element) fstNode;
				NodeList fstNmElmntLst = fstElmnt.getElementsByTagName("applet-class");
				// Only the first applet-class child is read, and the first child node of that
				// element is taken as its text.
				Element fstNmElmnt = (Element) fstNmElmntLst.item(0);
				NodeList fstNm = fstNmElmnt.getChildNodes();

				String appletName = fstNm.item(0).getNodeValue();
				// Keeps only the simple class name: for example "com.example.MyApplet" becomes
				// ".MyApplet" after the substring and "MyApplet" after the dots are removed.
				appletName = appletName.substring(appletName.lastIndexOf(".")).replace(".", "");

				// Reading appletAID from applet.xml file
				NodeList lstNmElmntLst = fstElmnt.getElementsByTagName("applet-AID");
				Element lstNmElmnt = (Element) lstNmElmntLst.item(0);
				NodeList lstNm = lstNmElmnt.getChildNodes();

				// The applet-AID text is in the URI-like form that getAID turns into an AID.
				String appletAID = lstNm.item(0).getNodeValue();


				AID aid = getAID(appletAID);
				// The application is created with this module as its owner, so the identity check
				// in install accepts it.
				JC3Application application = JC3Application.createApplication(this, aid, appletName);
				appletClasses.add(application);
			}			
		}
		}  
		catch (Exception e) {  
			throw new IllegalStateException("Unable to parse jar file ", e);
		} 
		return appletClasses.toArray(new JC3Application[0]);
	}
	
	@NotLogged
	public JC3Application getAppletClass(String name) {
		JC3Application result = null;
		for (JC3Application application : getAppletClasses()) {
			if (name.equals(application.getName()))
				result = application;
		}
		return result;
	}
	
	@NotLogged
	@Override
	public JC3Applet[] getAppletInstances() {
		// Returns a snapshot array, so later installs or removals do not change what the caller
		// holds.
		return appletInstances.toArray(new JC3Applet[appletInstances.size()]);
	}
	
	@Override
	public JC3Applet install(Session<?,?,?> session, JC3Application appletClass) throws IOException {
		if (owner == null)
			throw new IllegalStateException("module is not currently loaded");
		if (appletClass.getJC3Module() != this)
			throw new IllegalArgumentException("application " + appletClass.toString() + " is not a member of package " + this.toString());
		return owner.installApplication(session, appletClass);
	}
	
	
	@Override
	public JC3Applet install(Session<?,?,?> session, JC3Application appletClass, @LogFormat(prefix="instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID) throws IOException {
		if (owner == null)
			throw new IllegalStateException("module is not currently loaded");
		if (appletClass.getJC3Module() != this)
			throw new IllegalArgumentException("application " + appletClass.toString() + " is not a member of module " + this.toString());
		return owner.installApplication(session, appletClass, instanceAID);
	}
	
	@Override
	public JC3Applet install(Session<?,?,?> session, JC3Application appletClass, @LogFormat(prefix="instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, InstallParameters parameters) throws IOException {
		if (owner == null)
			throw new IllegalStateException("module is not currently loaded");
		if (appletClass.getJC3Module() != this)
			throw new IllegalArgumentException("application " + appletClass.toString() + " is not a member of module " + this.toString());
		return owner.installApplication(session, appletClass, instanceAID, parameters);
	}
	
	/**
	 * This variant takes a plain APDUSession instead of a Session, with the same checks and the
	 * same delegation.
	 */
	public JC3Applet install(APDUSession session, JC3Application appletClass, @LogFormat(prefix="instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, InstallParameters parameters) throws IOException {
		if (owner == null)
			throw new IllegalStateException("module is not currently loaded");
		if (appletClass.getJC3Module() != this)
			throw new IllegalArgumentException("application " + appletClass.toString() + " is not a member of module " + this.toString());
		return owner.installApplication(session, appletClass, instanceAID, parameters);
	}

	@Override
	public JC3Applet install(Session<?,?,?> session, JC3Application appletClass, @LogFormat(prefix="instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, ApplicationPrivilege... privileges) throws IOException {
		if (owner == null)
			throw new IllegalStateException("module is not currently loaded");
		if (appletClass.getJC3Module() != this)
			throw new IllegalArgumentException("application " + appletClass.toString() + " is not a member of module " + this.toString());
		return owner.installApplication(session, appletClass, instanceAID, privileges);
	}
	
	@Override
	public JC3Applet install(Session<?,?,?> session, JC3Application appletClass, @LogFormat(prefix="instance_aid=", format = Form.HEX_2_DIGIT) AID instanceAID, InstallParameters parameters, ApplicationPrivilege... privileges) throws IOException {
		if (owner == null)
			throw new IllegalStateException("module is not currently loaded");
		if (appletClass.getJC3Module() != this)
			throw new IllegalArgumentException("application " + appletClass.toString() + " is not a member of module " + this.toString());
		return owner.installApplication(session, appletClass, instanceAID, parameters, privileges);
	}
	
	@Override
	void addApplet(JC3Applet applet) {		
		// Rejects instances that belong to another module; accepted instances go to the front of
		// the list.
		if (applet.getJC3Module() != this)
			throw new IllegalArgumentException("applet instance " + applet.toString() + " is not a member of module " + this.toString());
		appletInstances.add(0, applet);
	}

	@Override
	void removeApplet(JC3Applet applet) {
		// Removing an instance that is not in the list leaves the list unchanged.
		appletInstances.remove(applet);
	}
	
	
	/**
	 * Strips every "/" and then every "aid", and emits each pair of characters as a " 0x" byte
	 * token. For example, "//aid/0102030405/06" becomes "010203040506" and then " 0x01 0x02 0x03
	 * 0x04 0x05 0x06".
	 */
	public static AID getAID(String uriAID) {
		uriAID = uriAID.replace("/", "").replace("aid", "");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < uriAID.length(); i+=2) {
			sb.append(" 0x").append(uriAID.substring(i, i + 2));
		}
		return new AID(sb.toString());
	}
	

	@Override
	public void delete(Session<?, ?, ?> session) throws IOException {
		// Remove all applet instances of this module first
		while(appletInstances.size() > 0) {
			appletInstances.get(0).delete(session);
		}
		super.delete(session);
	}
	
	@Override
	void addServlet(JC3Servlet servlet) {
		// All servlet operations throw here, so no servlet can be registered with or installed
		// from this module.
		throw new IllegalStateException("not applicable in an classic applet application module");
	}

	@Override
	void removeServlet(JC3Servlet servlet) {
		throw new IllegalStateException("not applicable in an classic applet application module");
	}
	
	@Override
	JC3Servlet install(Session<?, ?, ?> session, JC3ServletApplication servletApplication) throws IOException {
		throw new IllegalStateException("not applicable in a classic applet application module");
	}
	
	@Override
	JC3Servlet install(Session<?, ?, ?> session, JC3ServletApplication servletApplication, String uri) throws IOException {
		throw new IllegalStateException("not applicable in a classic applet application module");
	}

	@Override
	public JC3Servlet[] getServletInstances() {
		throw new IllegalStateException("not applicable in a classic applet application module");
	}
}
