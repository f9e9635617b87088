/*
 * Loads a package onto the card through the security domain selected in the task engine, with all
 * task settings held in one map under fixed string keys. The map is built either by the map
 * constructor, which only type-checks it by casting, or by loadXml; saveXml writes the same keys
 * back, and toSourceCode emits Java that rebuilds the map and calls load. Whether the map holds a
 * "confidentialFile" entry decides the mode everywhere. With it, raw bytes and an explicit package
 * AID are used. Without it, a cap file is used, which internalExecute parses and writes back into
 * the map before delegating, then registers its AID names and records the package in the card
 * model.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.CardComponentProperties;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.keysets.DapIterator;
import com.melnerio.offcard.gp.keysets.GpAesConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.GpConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.GpDapVerificationBlock;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpDesDapVerificationKeySet;
import com.melnerio.offcard.gp.keysets.GpRsaDapVerificationKeySet;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.IGpConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.IGpDapBlockParameter;
import com.melnerio.offcard.gp.keysets.IGpTokenParameter;
import com.melnerio.offcard.gp.util.CapFile;
import com.melnerio.offcard.gp.util.GpLifeCycleState;
import com.melnerio.offcard.gp.util.ICapFile;
import com.melnerio.offcard.gp.util.IPackageLoadParameters;
import com.melnerio.offcard.gp.util.LoadFile;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.AidNameRegistry;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * This task loads a package on an associated target card.
 */
public class LoadPackageTask extends Task
{
	/**
	 * XML tags.
	 */
	public interface Xml
	{
		/**
		 * Tag and attribute names shared by loadXml and saveXml, so that a saved element reads
		 * back into the same parameter keys. The Name attribute is written both on the task
		 * element and on the saved package AID element.
		 */
		String NameAttributeName = "Name";
		String CapFileElementName = "CapFile";
		String SecurityDomainAidElementName = "SecurityDomainAid";
		String CodeSpaceElementName = "CodeSpace";
		String TransientSpaceElementName = "TransientSpace";
		String NonVolatileSpaceElementName = "NonVolatileSpace";
		String LoadParametersFieldElementName = "LoadParametersField";
		String DapVerificationBlockElementName = "DapVerificationBlock";
	
		/**
		 * Read as true only when the attribute equals "true" in any letter case. saveXml writes
		 * the attribute only when the option is set, so a missing attribute reads back as false.
		 */
		String DebugComponentAtrributeName = "DebugComponent";
	
		String DescriptorComponentAtrributeName = "DescriptorComponent";

		/**
		 * saveXml writes this element in both modes, but loadXml reads it only next to a
		 * confidential file.
		 */
		String PackageAidElementName = "PackageAid";

		String ConfidentialFileElementName = "ConfidentialFile";
		
		
		/**
		 * Reading matches only this local name, while writing uses the full namespace-qualified
		 * name.
		 */
		XmlElementName LoadFileDataBlockHash = new XmlElementName(
				"http://www.gi-de.com/offcard/gptasks/1.0",
				"ogpt", "LoadFileDataBlockHash");
		
		/**
		 * Qualified name of the task's own element, handed to createElementNs in saveXml.
		 */
		XmlElementName ElementName = new XmlElementName(
				"http://www.gi-de.com/offcard/gptasks/1.0",
				"ogpt", "LoadPackageTask");

	}
	 
	/**
	 * Task parameters.
	 */
	private Map	_parameters;
	
	
	
	
	
	
	/**
	 * Creates a LoadPackageTask from an XML element.
	 * 
	 * @param element
	 * 		XML element to load from
	 */
	public LoadPackageTask(Element element)
		throws XmlLoadException
	{
		// Sets both _name and _parameters. Any failure reaches the caller as an XmlLoadException.
		loadXml(element);
	}
	
	/**
	 * Creates a LoadPackageTask.
	 * 
	 * @param parameters
	 * 		task parameters
	 */
	public LoadPackageTask(Map parameters)
	{
		// Verify parameters; a value of the wrong type fails its cast.
		try
		{
			// The presence of this entry selects the mode, just as in internalExecute. The other
			// locals exist only so that each cast runs; a value of the wrong type throws
			// ClassCastException, which the outer catch turns into "illegal parameter".
			Bytes confData = (Bytes) parameters.get("confidentialFile");
			if (confData != null)
			{
				// Required here because there is no cap file to take the package AID from.
				Aid packageAid = (Aid) parameters.get("packageAid");
				if (packageAid == null)
					throw new IllegalArgumentException("package AID not specified");
				Aid securityDomainAid = (Aid) parameters.get("Security Domain AID");
				Bytes c6 = (Bytes) parameters.get("Non volatile code space limit (C6)");
				Bytes c7 = (Bytes) parameters.get("Volatile data space limit (C7)");
				Bytes c8 = (Bytes) parameters.get("Non volatile data space limit (C8)");
				Bytes loadParameters = (Bytes) parameters.get("Load parameters field");
			}
			else
			{
				// In cap mode the cap file is required. Every entry below may be absent, since a
				// cast of null passes.
				ICapFile capFile = (ICapFile) parameters.get("CapFile");
				if (capFile == null)
					throw new IllegalArgumentException("Cap file not specified");
				Aid securityDomainAid = (Aid) parameters.get("Security Domain AID");
				Bytes c6 = (Bytes) parameters.get("Non volatile code space limit (C6)");
				Bytes c7 = (Bytes) parameters.get("Volatile data space limit (C7)");
				Bytes c8 = (Bytes) parameters.get("Non volatile data space limit (C8)");
				Bytes loadParameters = (Bytes) parameters.get("Load parameters field");
				IGpTokenParameter loadToken = (IGpTokenParameter) parameters.get("Load token");
				Object dapParameter = parameters.get("DAP");
				// DAP may be one block or an array of blocks. Any other non-null type, for example
				// a String, is rejected with a message of its own.
				if ((dapParameter != null) && !(dapParameter instanceof IGpDapBlockParameter) && !(dapParameter instanceof IGpDapBlockParameter[]))
					throw new IllegalArgumentException("illegal DAP verification parameter");
			    IGpConfidentialLoadingKeySet confidentialLoadingKeySet = (IGpConfidentialLoadingKeySet) parameters.get("Confidential loading key set");
			}
		}
		catch (IllegalArgumentException ex)
		{
			// Rethrown unchanged so the specific messages above reach the caller instead of being
			// wrapped as "illegal parameter".
			throw ex;
		}
		catch (Exception ex)
		{
			throw new IllegalArgumentException("illegal parameter", ex);
		}
		
		// The caller's map is kept by reference. internalExecute later puts the parsed cap file
		// into this same map, so the caller sees that change too.
		_parameters = parameters;
	}

	public void acceptUpdateHandler(ITaskUpdateHandler updateHandler)
	{
		// Only cap mode hands a cap file to the update handler; in confidential mode the handler
		// receives nothing.
		ICapFile capFile = (ICapFile) _parameters.get("CapFile");
		if (capFile != null)
			updateHandler.addCapFile(capFile);
	}
	
	/**
	 * Returns the task parameters.
	 * 
	 * @return task parameters
	 */
	public Map getParameters()
	{
		// Returns the live map, so any change a caller makes alters what later execution, saving
		// and code generation use.
		return _parameters;
	}
	
	protected void internalExecute(ITaskEngine engine, GpChannelState channelState)
		throws TerminalException
	{
		// The same mode switch as in the constructor and loadXml.
		Bytes confData = (Bytes) _parameters.get("confidentialFile");
		if (confData != null)
		{
			// Delegating to the security domain.
			IGpSecurityDomain securityDomain = engine.getSelectedSecurityDomain();
			// The security domain receives the whole map and reads the keys it needs from it.
			securityDomain.load(_parameters);
			
			// Update target card model.
			ICardComponentProperties properties = new CardComponentProperties(
					(Aid) _parameters.get("packageAid"),
					GpLifeCycleState.Package.Loaded,
					null,
					null,
					securityDomain.getGpVersion()
			);
			
			// If no security domain AID was specified, the component
			// is assumed to be loaded in the default selected security
			// domain. 
			Aid securityDomainAid = (Aid) _parameters.get("Security Domain AID");
			// The card model entry goes under the given security domain AID, or else under the
			// selected domain's AID.
			engine.updateCardComponent(properties, ICardComponent.Subset.Packages, (securityDomainAid != null) ? securityDomainAid : securityDomain.getAid());
		}
		else
		{
			// Parse cap file.
			ICapFile capFile = engine.getCapDeserialization().execute((ICapFile) _parameters.get("CapFile"));
			// Overwrites the entry with the parsed result, so that load, registerAidNames and any
			// later saveXml or toSourceCode all work on the parsed cap file.
			_parameters.put("CapFile", capFile);

			// Delegate loading to the security domain.
			IGpSecurityDomain securityDomain = engine.getSelectedSecurityDomain();
			// Runs after parsing and before the name registration and the model update, so both of
			// those follow a load that did not throw.
			securityDomain.load(_parameters);
			
			// Register all component aids and package name.
			registerAidNames(capFile);

			// Update target card model.
			ICardComponentProperties properties = new CardComponentProperties(
					capFile.getPackageAid(),
					GpLifeCycleState.Package.Loaded,
					null,
					null,
					securityDomain.getGpVersion()
			);
			
			// If no security domain AID was specified, the component
			// is assumed to be loaded in the default selected security
			// domain. 
			Aid securityDomainAid = (Aid) _parameters.get("Security Domain AID");
			// Same fallback as in the confidential branch: with no security domain AID given, the
			// package is recorded under the selected domain.
			engine.updateCardComponent(properties, ICardComponent.Subset.Packages, (securityDomainAid != null) ? securityDomainAid : securityDomain.getAid());
		}
	}
	
	public void loadXml(Element element)
		throws XmlLoadException
	{
		try
		{
			// Load name.
			_name = element.getAttribute(Xml.NameAttributeName);
			
			// Built in a fresh map and assigned only at the end, so a load that throws leaves the
			// previous _parameters unchanged.
			Map parameters = new HashMap();
			
			// Load confidential file and its package AID, which take the cap file's place.
			Element confidentialFileElement = Util.Dom.getElementByTagNameNs(element, Xml.ConfidentialFileElementName);
			// A confidential file takes priority; in that case any CapFile element is ignored.
			if (confidentialFileElement != null)
			{
				parameters.put("confidentialFile", new Bytes(confidentialFileElement));
				parameters.put("packageAid", new Aid(Util.Dom.getElementByTagNameNsAsserted(element, Xml.PackageAidElementName)));
			}
			else
			{
				// Load cap file.
				ICapFile capFile = (ICapFile) ModelTransformer.createModelFromXmlNode(Util.Dom.getElementByTagNameNsAsserted(element, Xml.CapFileElementName));
				// DOM getAttribute returns an empty string for a missing attribute, which
				// equalsIgnoreCase treats as false.
				capFile.setLoadOption(
						ICapFile.ComponentId.Debug, 
						"true".equalsIgnoreCase(element.getAttribute(Xml.DebugComponentAtrributeName))
				);
				capFile.setLoadOption(
						ICapFile.ComponentId.Descriptor, 
						"true".equalsIgnoreCase(element.getAttribute(Xml.DescriptorComponentAtrributeName))
				);
				parameters.put("CapFile", capFile);
			}

			// Load security domain AID.
			Element securityDomainAidElement = Util.Dom.getElementByTagNameNs(element, Xml.SecurityDomainAidElementName);
			if (securityDomainAidElement != null)
				parameters.put("Security Domain AID", new Aid(securityDomainAidElement));
			
			// Load C6.
			Element c6Element = Util.Dom.getElementByTagNameNs(element, Xml.CodeSpaceElementName);
			if (c6Element != null)
				parameters.put("Non volatile code space limit (C6)", new Bytes(c6Element));
			
			// Load C7.
			Element c7Element = Util.Dom.getElementByTagNameNs(element, Xml.TransientSpaceElementName);
			if (c7Element != null)
				parameters.put("Volatile data space limit (C7)", new Bytes(c7Element));
			
			// Load C8.
			Element c8Element = Util.Dom.getElementByTagNameNs(element, Xml.NonVolatileSpaceElementName);
			if (c8Element != null)
				parameters.put("Non volatile data space limit (C8)", new Bytes(c8Element));

			// Load load parameters field.
			Element loadParametersFieldElement = Util.Dom.getElementByTagNameNs(element, Xml.LoadParametersFieldElementName);
			if (loadParametersFieldElement != null)
				parameters.put("Load parameters field", new Bytes(loadParametersFieldElement));

			// Load load file data block hash algorithm.
			Element lfdbhElement = Util.Dom.getElementByTagNameNs(element, Xml.LoadFileDataBlockHash.getLocalName());
			if(lfdbhElement != null)
				parameters.put("Load File Data Block Hash Algo", lfdbhElement.getTextContent());
				
			// Load token.
			Element tokenParameterElement = Util.Dom.getElementByTagNameNs(element, GpToken.Xml.ElementName.getLocalName());
			// Only one load token is kept, chosen in this order: GpToken first, then the delegated
			// management key set, then its DES variant.
			if (tokenParameterElement != null)
				parameters.put("Load token", new GpToken(tokenParameterElement));
			else
			{
				tokenParameterElement = Util.Dom.getElementByTagNameNs(element, GpDelegatedManagementKeySet.Xml.ElementName.getLocalName());
				if (tokenParameterElement != null)
					parameters.put("Load token", new GpDelegatedManagementKeySet(tokenParameterElement));
				else
				{
					tokenParameterElement = Util.Dom.getElementByTagNameNs(element, GpDelegatedManagementDesKeySet.Xml.ElementName.getLocalName());
					if (tokenParameterElement != null)
						parameters.put("Load token", new GpDelegatedManagementDesKeySet(tokenParameterElement));
				}
			}
			
			// Load DAP blocks.
			Element[] dapBlockElements = Util.Dom.getChildElements(element);
			// Sized to the child count as an upper bound, since not every child is a DAP block.
			List dapList = new ArrayList(dapBlockElements.length);
			for (int i = 0; i < dapBlockElements.length; i++)
			{
				if (Util.Dom.getLocalName(dapBlockElements[i]).equals(GpDapVerificationBlock.Xml.ElementName.getLocalName()))
				{	
					GpDapVerificationBlock dap = new GpDapVerificationBlock(dapBlockElements[i]);
					dapList.add(dap);
				}
				if (Util.Dom.getLocalName(dapBlockElements[i]).equals(GpDesDapVerificationKeySet.Xml.ElementName.getLocalName()))
				{	
					GpDesDapVerificationKeySet dap = new GpDesDapVerificationKeySet(dapBlockElements[i]);
					dapList.add(dap);
				}
				if (Util.Dom.getLocalName(dapBlockElements[i]).equals(GpRsaDapVerificationKeySet.Xml.ElementName.getLocalName()))
				{	
					GpRsaDapVerificationKeySet dap = new GpRsaDapVerificationKeySet(dapBlockElements[i]);
					dapList.add(dap);
				}
			}
			// One block is stored on its own, more than one as an array, and none leaves the key
			// absent. These are the same shapes the map constructor accepts. For example, two
			// matching children give a two-element IGpDapBlockParameter array.
			if (dapList.size() == 1)
				parameters.put("DAP", dapList.get(0));
			else if (dapList.size() > 1)
				parameters.put("DAP", dapList.toArray(new IGpDapBlockParameter[dapList.size()]));
			
			//Load ConfidentialLoadingKeySet			
			Element confidentialLoadingKeySetElement = Util.Dom.getElementByTagNameNs(
					element,		
					GpConfidentialLoadingKeySet.Xml.ElementName.getLocalName());
			if (confidentialLoadingKeySetElement != null)
			{
				parameters.put(
						"Confidential loading key set",
					new GpConfidentialLoadingKeySet(confidentialLoadingKeySetElement)
				);
			}
			
			//Load ConfidentialAesLoadingKeySet			
			confidentialLoadingKeySetElement = Util.Dom.getElementByTagNameNs(
					element,		
					GpAesConfidentialLoadingKeySet.Xml.ElementName.getLocalName());
			if (confidentialLoadingKeySetElement != null)
			{
				parameters.put(
						"Confidential loading key set",
					new GpAesConfidentialLoadingKeySet(confidentialLoadingKeySetElement)
				);
			}
			
			
			_parameters = parameters;
		}
		catch (XmlLoadException xmlLoadException)
		{
			// Rethrown unchanged so it is not wrapped a second time by the catch below.
			throw xmlLoadException;
		}
		catch (Exception ex)
		{
			throw new XmlLoadException(this, ex);
		}
	}
	
	/**
	 * Register the AIDs of the all applets and the package in the {@link AidNameRegistry}.
	 * 
	 * @param capFile
	 * 			the cap file to register.
	 */
	protected void registerAidNames(ICapFile capFile)
	{
		// Get package aid.
		Aid packageAid = capFile.getPackageAid();
		
		// Get package name.
		String packageName = packageAid.getName();
		// An empty package name skips all registration, the applet AIDs included.
		if (packageName.length() > 0)
		{
			// Register package aid.
			try {AidNameRegistry.getInstance().register(packageAid, packageName);} catch (Exception ex) {/* Ignore */}
			
			// Register all applet aids.
			Aid[] appletAids = capFile.getAppletAids();
			for (int i = 0; i < appletAids.length; i++)
			{
				// The suffix is the applet's index in getAppletAids. For package name "pkg" with
				// two applets the names are "pkg.Applet0" and "pkg.Applet1".
				StringBuffer appletName = new StringBuffer(packageName).append(".Applet").append(i);
				try {AidNameRegistry.getInstance().register(appletAids[i], appletName.toString());} catch (Exception ex) {/* Ignore */}
			}
		}
	}
	
	public Element saveXml(Element parentNode, String namespaceUri, String namespacePrefix, String elementName)
		throws XmlSaveException
	{
		try
		{
			Element element = Util.Dom.createElementNs(parentNode, namespaceUri, namespacePrefix, elementName, Xml.ElementName);

			// Add name.
			if (_name.length() > 0)
				element.setAttribute(Xml.NameAttributeName, _name);
			
			// Add cap file.
			ICapFile capFile = (ICapFile) _parameters.get("CapFile");
			// The mode is chosen here by the presence of the cap file, not of the confidential
			// file as in loadXml.
			if (capFile != null)
			{
				// The package AID is written in cap mode as well, with the package name as its
				// Name attribute. loadXml does not read this element in cap mode.
				Element packageAidElement = new Bytes(capFile.getPackageAid()).saveXml(element, namespaceUri, namespacePrefix, Xml.PackageAidElementName);
				packageAidElement.setAttribute(Xml.NameAttributeName, capFile.getPackageName());
				capFile.saveXml(element, namespaceUri, namespacePrefix, null);
				if (capFile.getLoadOption(ICapFile.ComponentId.Debug))
					element.setAttribute(Xml.DebugComponentAtrributeName, "true");
				if (capFile.getLoadOption(ICapFile.ComponentId.Descriptor))
					element.setAttribute(Xml.DescriptorComponentAtrributeName, "true");
			}
			else
			{
				// Without a cap file, loadXml reads the package AID back together with the
				// confidential file.
				new Bytes((Aid) _parameters.get("packageAid")).saveXml(element, namespaceUri, namespacePrefix, Xml.PackageAidElementName);
				((Bytes) _parameters.get("confidentialFile")).saveXml(element, namespaceUri, namespacePrefix, Xml.ConfidentialFileElementName);
			}
			
			// Add security domain AID if given and not empty.
			Aid securityDomainAid = (Aid) _parameters.get("Security Domain AID");
			// An empty AID is not written. After reloading, the key is absent and execution falls
			// back to the selected security domain.
			if ((securityDomainAid != null) && !securityDomainAid.isEmpty())
				new Bytes(securityDomainAid).saveXml(element, namespaceUri, namespacePrefix, Xml.SecurityDomainAidElementName);

			// Add C6.
			Bytes c6 = (Bytes) _parameters.get("Non volatile code space limit (C6)");
			if (c6 != null)
				c6.saveXml(element, namespaceUri, namespacePrefix, Xml.CodeSpaceElementName);
			
			// Add C7.
			Bytes c7 = (Bytes) _parameters.get("Volatile data space limit (C7)");
			if (c7 != null)
				c7.saveXml(element, namespaceUri, namespacePrefix, Xml.TransientSpaceElementName);

			// Add C8.
			Bytes c8 = (Bytes) _parameters.get("Non volatile data space limit (C8)");
			if (c8 != null)
				c8.saveXml(element, namespaceUri, namespacePrefix, Xml.NonVolatileSpaceElementName);
			
			// Add load parameters field.
			Bytes loadParametersField = (Bytes) _parameters.get("Load parameters field");
			if (loadParametersField != null)
				new Bytes(loadParametersField).saveXml(element, namespaceUri, namespacePrefix, Xml.LoadParametersFieldElementName);
			
			// add LFDBH
			String lfdbh = (String) _parameters.get("Load File Data Block Hash Algo");
			if(lfdbh != null)
			{
				// The hash algorithm text goes into its own qualified child element, which loadXml
				// later finds by local name.
				Element lfdbhElement = Util.Dom.createElementNs(element, namespaceUri, namespacePrefix, null, Xml.LoadFileDataBlockHash);
				lfdbhElement.setTextContent(lfdbh);
				element.appendChild(lfdbhElement);
			}

			// Add load token.
			IGpTokenParameter loadToken = (IGpTokenParameter) _parameters.get("Load token");
			if (loadToken != null)
				loadToken.saveXml(element, namespaceUri, namespacePrefix, null);
			
			// Add DAP verification blocks.
			DapIterator it = new DapIterator(_parameters.get("DAP"));
			while (it.hasNext())
			{
				IGpDapBlockParameter dap = (IGpDapBlockParameter) it.next();
				dap.saveXml(element, namespaceUri, namespacePrefix, null);
			}
			
			IGpConfidentialLoadingKeySet confidentialLoadingKeySet = (IGpConfidentialLoadingKeySet) _parameters.get("Confidential loading key set");
			if (confidentialLoadingKeySet != null)
			{
				confidentialLoadingKeySet.saveXml(
					element, namespaceUri,
					namespacePrefix,
					null
				);
			}
			
			// The finished element is attached to the parent only after all children are added.
			// Any exception before this point leaves the parent untouched.
			parentNode.appendChild(element);
			
			return element;
		}
		catch (XmlSaveException xmlSaveException)
		{
			throw xmlSaveException;
		}
		catch (Exception ex)
		{
			throw new XmlSaveException(this, ex);
		}
	}
	

	public void toSourceCode(ITaskCodeGenerationContext cgContext)
	{
		// Check the actual state of the context.
		if (!cgContext.checkState(ICardComponent.Type.SecurityDomain, this))
			return;
		
		// addImport returns the name the generated code uses for each class.
		String mapClassName = cgContext.addImport(Map.class);
		String hashMapClassName = cgContext.addImport(HashMap.class);
		String packageLoadParametersClassName = cgContext.addImport(IPackageLoadParameters.class);
		
		// Generate map as task variable.
		String mapParameterVariable = "parameters" + cgContext.getTaskNumber();
		
		// Create code.
		StringBuffer code = new StringBuffer();
		
		// CapFile.
		String capFileVariable = "capFile" + cgContext.getTaskNumber();
		ICapFile capFile = (ICapFile) _parameters.get("CapFile");
		if (capFile != null)
		{
			// The generated constructor call uses the same concrete class as the stored cap file.
			Class capFileClass = capFile instanceof LoadFile ? LoadFile.class : CapFile.class;
			String capFileClassName = cgContext.addImport(capFileClass);
			String componentIdClassName = cgContext.addImport(ICapFile.ComponentId.class);
			
			code.append(capFileClassName).append(" ").append(capFileVariable).append(" = ");
			code.append("new ").append(capFileClassName).append("(\"");
			// Backslashes become forward slashes so the path can go into a Java string literal
			// without escape sequences. For example, C:\caps\a.cap is written as "C:/caps/a.cap".
			code.append(capFile.getFileName().replace('\\', '/')).append("\");\r\n");
			code.append(capFileVariable).append(".setLoadOption(").append(componentIdClassName).append(".Debug, ");
			code.append(capFile.getLoadOption(ICapFile.ComponentId.Debug) ? "true" : "false").append(");\r\n");
			code.append(capFileVariable).append(".setLoadOption(").append(componentIdClassName).append(".Descriptor, ");
			code.append(capFile.getLoadOption(ICapFile.ComponentId.Descriptor) ? "true" : "false").append(");\r\n");
		}
		
		// new HashMap
		code.append(mapClassName).append(" ").append(mapParameterVariable).append(" = new ").append(hashMapClassName).append("();\r\n");
		// The cap file variable is put into the generated map only when the block above declared
		// it.
		if (capFile != null)
			code.append(mapParameterVariable).append(".put(").append(packageLoadParametersClassName).append(".capFile, ").append(capFileVariable).append(");\r\n");

		// SD AID.
		Aid securityDomainAid = (Aid) _parameters.get("Security Domain AID");
		if (securityDomainAid != null)
		{
			code.append(mapParameterVariable).append(".put(").append(packageLoadParametersClassName).append(".securityDomainAid, ");
			code.append(securityDomainAid.toSourceCode(cgContext)).append(");\r\n");
		}
		
		// C6.
		Bytes c6 = (Bytes) _parameters.get("Non volatile code space limit (C6)");
		if (c6 != null)
		{
			code.append(mapParameterVariable).append(".put(").append(packageLoadParametersClassName).append(".c6, ");
			code.append(c6.toSourceCode(cgContext)).append(");\r\n");
		}
		
		// C7.
		Bytes c7 = (Bytes) _parameters.get("Volatile data space limit (C7)");
		if (c7 != null)
		{
			code.append(mapParameterVariable).append(".put(").append(packageLoadParametersClassName).append(".c7, ");
			code.append(c7.toSourceCode(cgContext)).append(");\r\n");
		}

		// C8.
		Bytes c8 = (Bytes) _parameters.get("Non volatile data space limit (C8)");
		if (c8 != null)
		{
			code.append(mapParameterVariable).append(".put(").append(packageLoadParametersClassName).append(".c8, ");
			code.append(c8.toSourceCode(cgContext)).append(");\r\n");
		}

		// Load Parameters Field.
		Bytes loadParametersField = (Bytes) _parameters.get("Load parameters field");
		if (loadParametersField != null)
		{
			code.append(mapParameterVariable).append(".put(").append(packageLoadParametersClassName).append(".loadParametersField, ");
			code.append(loadParametersField.toSourceCode(cgContext)).append(");\r\n");
		}
		
		// Dap verification blocks
		Object dapParameter = _parameters.get("DAP");
		if (dapParameter instanceof IGpDapBlockParameter)
		{
			IGpDapBlockParameter dapBlockParameter = (IGpDapBlockParameter) dapParameter;
			String dapBlockParameterVariable = "dapBlockParam" + cgContext.getTaskNumber();
			// The variable name is set on the context before the block generates its own code, and
			// the put line below refers to that same name.
			cgContext.setVariable(dapBlockParameterVariable);
			dapBlockParameter.toSourceCode(cgContext);

			code.append(mapParameterVariable).append(".put(").append(packageLoadParametersClassName).append(".dap, ");
			code.append(dapBlockParameterVariable).append(");\r\n");
		}
		// Plain ifs are enough here because a stored value is either a single block or an array,
		// never both.
		if (dapParameter instanceof IGpDapBlockParameter[])
		{
			String dapBlockParameterClassName = cgContext.addImport(IGpDapBlockParameter.class);
			IGpDapBlockParameter[] dapBlocks = (IGpDapBlockParameter[]) dapParameter;
			
			// Generate dap blocks.
			for (int i = 0; i < dapBlocks.length; i++)
			{
				// Names are numbered from 1 per block. For task 3 with two blocks they are
				// dapBlockParam3_1 and dapBlockParam3_2, the same names listed in the array
				// initializer below.
				String dapBlockParameterVariable = "dapBlockParam" + cgContext.getTaskNumber() + "_" + (i + 1);
				cgContext.setVariable(dapBlockParameterVariable);
				dapBlocks[i].toSourceCode(cgContext);
			}
			
			code.append(mapParameterVariable).append(".put(").append(packageLoadParametersClassName).append(".dap, new ");
			code.append(dapBlockParameterClassName).append("[] {\r\n");
			
		    // The first name is written without a comma and each later one starts with ",\r\n"
		    // plus indent. This yields a comma-separated list with one block per line inside the
		    // braces.
		    if (dapBlocks.length > 0)
		    	code.append(cgContext.getIndent(2)).append("dapBlockParam").append(cgContext.getTaskNumber()).append("_1");
		    for (int i = 1; i < dapBlocks.length; i++)
			    code.append(",\r\n").append(cgContext.getIndent(2)).append("dapBlockParam").append(cgContext.getTaskNumber()).append("_").append(i + 1);
			
			code.append("});\r\n");
		}
		
		// Load token.
		IGpTokenParameter loadTokenParameter = (IGpTokenParameter) _parameters.get("Load token");
		if (loadTokenParameter != null)
		{
			String loadTokenParameterVariable = "loadTokenParam" + cgContext.getTaskNumber();
			// Same pattern as for the DAP blocks: name the variable, let the token generate its
			// code, then refer to the variable in the put line.
			cgContext.setVariable(loadTokenParameterVariable);
			loadTokenParameter.toSourceCode(cgContext);

			code.append(mapParameterVariable).append(".put(").append(packageLoadParametersClassName).append(".loadToken, ");
			code.append(loadTokenParameterVariable).append(");\r\n");
		}
		
		//Confidential Loading Parameters.
		IGpConfidentialLoadingKeySet confidentialLoadingKeySet = (IGpConfidentialLoadingKeySet) _parameters.get("Confidential loading key set");
		if (confidentialLoadingKeySet != null)
		{
			String ksParameterVariable = "confLoadParam" + cgContext.getTaskNumber();
			// The key set generates its code under this name before the put line refers to it.
			cgContext.setVariable(ksParameterVariable);
			confidentialLoadingKeySet.toSourceCode(cgContext);

			code.append(mapParameterVariable).append(".put(").append(packageLoadParametersClassName).append(".confidentialLoadingKeySet, ");
			code.append(ksParameterVariable).append(");\r\n");
		}
		
		// Generate method call.
		code.append(cgContext.getApplet()).append(".").append("load").append("(").append(mapParameterVariable).append(");");
		
		// All of this task's lines are added to the context in one call, after the blocks, token
		// and key set have already generated their code through the context.
		cgContext.addTaskCode(code.toString());
	}

	
	public String toString(boolean flat)
	{
		// The flat form is always an empty string.
		if (flat)
			return "";
		
		StringBuffer sb = new StringBuffer("Load Package");
	
		// Print package aid.
		ICapFile capFile = (ICapFile) _parameters.get("CapFile");
		// The package AID is printed only in cap mode; with a confidential file the text is just
		// "Load Package".
		if (capFile != null)
			sb.append(", Package: ").append(capFile.getPackageAid().toString());
		
		return sb.toString();
	}
}
