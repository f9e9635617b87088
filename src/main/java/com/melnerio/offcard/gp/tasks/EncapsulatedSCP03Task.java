package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.card.apdu.GpApduBuilder;
import com.melnerio.offcard.gp.card.components.GpApplet;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel.SecurityLevel;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel03Encapsulated;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel03SessionKeys;
import com.melnerio.offcard.gp.card.securechannel.IGpSecureChannelInfo;
import com.melnerio.offcard.gp.keysets.IGpSecureChannel03KeySet;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.open.IAuthenticationStrategy;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Establishes an encapsulated SCP03 secure channel within an open OTA session. The task executes the following
 * steps:<ol><li>Storing the security level of the current secure channel.</li>
 * <li>Initializing an encapsulated SCP03 session using the INITIALIZE UPDATE command.</li>
 * <li>Setting the secure channel implementation to {@link GpSecureChannel03Encapsulated}.</li>
 * <li>Sending the encapsulated command.</li></ol>
 */
public class EncapsulatedSCP03Task extends Task
{
	
	/**
	 * XML interface description
	 */
	public interface Xml
	{
		
		/**
		 * XML interface description
		 */
		public static final XmlElementName ElementName = new XmlElementName(
				"http://www.gi-de.com/offcard/gptasks/1.0",
				"ogpt",
				"EncapsulatedSCP03Task");
		/**
		 * XML interface description
		 */
		public static final String NameAttributeName = "Name";
		/**
		 * XML interface description
		 */
		public static final String AutodetectionElementName = "Autodetection";
		/**
		 * XML interface description
		 */
		public static final String VersionAttributeName = "Version";
		/**
		 * XML interface description
		 */
		public static final String IdentifierAttributeName = "Identifier";
		/**
		 * XML interface description
		 */
		public static final String SecurityLevelAttributeName = "SecurityLevel";
		/**
		 * XML interface description
		 */
		public static final String EncapsulatedCommand = "EncapsulatedCommand";
		/**
		 * XML interface description
		 */
		public static final String AidElementName = "Aid";
		
	}
	
	/**
	 * Used only when _keySet is null; zero means "not set". saveXml writes both values into the
	 * Autodetection element in that case, and loadXml reads them back from there.
	 */
	private int _keySetVersion;
	private int _keyIndex;
	private IGpSecureChannelKeySet _keySet;
	private SecurityLevel _securityLevel;
	private Bytes _encapsulatedCommand;
	/**
	 * Transient fields hold runtime state only and are never written by saveXml.
	 * _previousSecurityLevel is filled in by internalExecute.
	 */
	private transient IAuthenticationStrategy _strategy;
	private transient SecurityLevel _previousSecurityLevel;
	private Aid _aid;
	
	/**
	 * @param xmlElement XML element as defined for {@link #Xml}
	 * @throws XmlLoadException Thrown if the parameter represents incorrect or invalid XML.
	 */
	public EncapsulatedSCP03Task(Element xmlElement) throws XmlLoadException
	{
		loadXml(xmlElement);
	}
	
	/**
	 * @param strategy Authentication strategy
	 */
	public EncapsulatedSCP03Task(IAuthenticationStrategy strategy)
	{
		Util.assertParameter(strategy);
		_strategy = strategy;
	}
	
	/**
	 * @param keySet Key set for the secure channel
	 * @param securityLevel Security level of the encapsulated secure channel.
	 * @param pEncapsulatedCommand Necessary command to create the secure channel.
	 * @param pAid Necessary AID to the Security Domain
	 */
	public EncapsulatedSCP03Task(IGpSecureChannelKeySet keySet, SecurityLevel securityLevel, Bytes pEncapsulatedCommand, Aid pAid)
	{
		// Key set and security level must not be null. The encapsulated command and AID are not
		// checked here; internalExecute rejects a null AID or one shorter than 5 bytes.
		Util.assertParameter(keySet);
		Util.assertParameter(securityLevel);
		_keySet = keySet;
		_securityLevel = securityLevel;
		_encapsulatedCommand = pEncapsulatedCommand;
		_aid = pAid;
	}

	/**
	 * @param keySetVersion Key set version for the new secure channel.
	 * @param keyIndex Key index for the new secure channel.
	 * @param securityLevel Security level of the encapsulated secure channel.
	 * @param pEncapsulatedCommand Necessary command to create the secure channel.
	 * @param pAid Necessary AID to the Security Domain
	 */
	public EncapsulatedSCP03Task(int keySetVersion, int keyIndex, SecurityLevel securityLevel, Bytes pEncapsulatedCommand, Aid pAid)
	{
		_keySetVersion = keySetVersion;
		_keyIndex = keyIndex;
		_securityLevel = securityLevel;
		_encapsulatedCommand = pEncapsulatedCommand;
		_aid = pAid;
	}
	
	/**
	 * @return The key set used for the encapsulated secure channel. Null is returned if parameter key set version
	 * and -index is used.
	 */
	public IGpSecureChannelKeySet getKeySet()
	{
		return _keySet;
	}
	
	/**
	 * @return The key set version used for the encapsulated secure channel. Zero is returned if feature is not used.
	 */
	public int getKeySetVersion()
	{
		return _keySetVersion;
	}
	
	/**
	 * @return The key index used for the encapsulated secure channel. Zero is returned if feature is not used.
	 */
	public int getKeyIndex()
	{
		return _keyIndex;
	}

	/**
	 * @return The security level of the previous secure channel.
	 */
	public SecurityLevel getPreviousSecurityLevel()
	{
		return _previousSecurityLevel;
	}
	
	/**
	 * @return The security level of the encapsulated secure channel.
	 */
	public SecurityLevel getSecurityLevel()
	{
		return _securityLevel;
	}
	
	/**
	 * @return The command which will be sent through the encapsulated secure channel.
	 */
	public Bytes getEncapsulatedCommand()
	{
		return _encapsulatedCommand;
	}
	
	/**
	 * @return The aid which is necessary to create the SCP03 Secure Channel.
	 */
	public Aid getAid()
	{
		return _aid;
	}

	/* (non-Javadoc)
	 * @see com.melnerio.offcard.gp.tasks.Task#internalExecute(com.melnerio.offcard.gp.tasks.ITaskEngine, com.melnerio.offcard.gp.card.securechannel.GpChannelState)
	 */
	@Override
	protected void internalExecute(ITaskEngine engine, GpChannelState state) throws TerminalException
	{
		// Assumes the selected component is a GpApplet, otherwise the cast throws. Two
		// preconditions follow: an OTA session must already be open, and no encapsulated SCP03
		// session may be running yet.
		GpApplet applet = (GpApplet) engine.getSelectedCardApplet();
		if (!applet.isOtaSessionOpen())
			throw new TerminalException("Please Open OTA Channel before executing this task");
		if (applet.isEncapsulatedSCP03SessionOpen())
			throw new TerminalException("EncapsulatedSCP03 is already running");

		IGpSecureChannelInfo scInfo = applet.getKeySetCache().getSecureChannelInfo();
		// Saved so getPreviousSecurityLevel can report the level that was in force before this
		// task. With no secure channel info, None is recorded.
		_previousSecurityLevel = (scInfo != null ? scInfo.getSecurityLevel() : SecurityLevel.None);
		// The state stays None through the whole handshake. It only becomes _securityLevel after
		// the encapsulated command has been sent, so it remains None if any step below throws.
		state.setSecured(SecurityLevel.None);
		ResponseApdu initializeUpdateResponse = new ResponseApdu(new Bytes("0x0000"));
		
		// Fresh 8-byte random host challenge for INITIALIZE UPDATE. The card's response is the
		// input for the session keys derived below.
		Bytes hostChallenge = Cryptography.getInstance().getRandom(8);
		int keyIndex = _keySet != null ? _keySet.getKeyIndex() : _keyIndex;
		// As in GpApplet.initializeUpdate, a non-zero key index is only sent when the card profile
		// enables it.
		if (keyIndex != 0 && !applet.getGpVersion().getProperties().getBooleanProperty("Cmd.InitializeUpdate.P2Kid", false))
			keyIndex = 0;
		CommandApdu initializeUpdate = applet.getApduBuilder().getInitializeUpdateApdu(
				_keySet != null ? _keySet.getKeySetVersion() : _keySetVersion, keyIndex, hostChallenge);
			initializeUpdateResponse = applet.send(initializeUpdate);
			// 0x6A88 is the ISO 7816 status "referenced data not found", reported here as a key
			// problem. Any other status word except 0x9000 is rejected before the keys are derived.
			if(initializeUpdateResponse.getStatusWord() == 0x6A88)
				throw new TerminalException("InitializeUpdate failed, please check SCP03 keys");
			else if(initializeUpdateResponse.getStatusWord() != 0x9000)
				throw new TerminalException("InitializeUpdate failed");

		// Session keys come from the key set together with the raw INITIALIZE UPDATE response bytes.
		// Without _keySet, the first SCP03 key set of the key repository for the key set version
		// the card reports is used, as AuthenticateTask searches the repository.
		IGpSecureChannelKeySet keySet = _keySet;
		if (keySet == null)
		{
			IGpSecureChannelKeySet[] keySets = (IGpSecureChannelKeySet[]) engine.getKeyRepository().getKeySets(
					IGpSecureChannel03KeySet.class, applet.getAid(), initializeUpdateResponse.getData().get(10));
			if (keySets.length == 0)
				throw new TerminalException("No matching key");
			keySet = keySets[0];
		}
		GpSecureChannel03SessionKeys gpSecureChannel03SessionKeys = new GpSecureChannel03SessionKeys(keySet, initializeUpdateResponse.toBytes(), true);
		if(_aid == null)
			throw new TerminalException("AID should not be empty");
		if(_aid.getLength() < 5)
			throw new TerminalException("Enter at least 5 bytes for AID");
		
		// The encapsulated channel is built on the applet's OTA channel and bound to the target
		// AID and the requested security level.
		GpSecureChannel03Encapsulated gpSecureChannel03Encapsulated = new GpSecureChannel03Encapsulated(applet.getChannel(), 
				initializeUpdateResponse.toBytes(),
				new GpApduBuilder(), 
				gpSecureChannel03SessionKeys, 
				applet.getOtaChannel(), 
				_securityLevel, 
				_aid
				);
		
		// Must be installed before the send below, so that _encapsulatedCommand goes through the
		// new encapsulated channel.
		applet.initSecureChannel(gpSecureChannel03Encapsulated);
		applet.send(_encapsulatedCommand);

		state.setSecured(_securityLevel);		
	}

	/* (non-Javadoc)
	 * @see com.melnerio.offcard.gp.tasks.Task#loadXml(org.w3c.dom.Element)
	 */
	@Override
	public void loadXml(Element xmlElement) throws XmlLoadException
	{
		try
		{
			_name = xmlElement.getAttribute(Xml.NameAttributeName);
			// The level is read as a hexadecimal value, matching the byteToHexString form written
			// by saveXml.
			_securityLevel = SecurityLevel.from(Util.Dom.getAttributeValue(
					xmlElement, 
					Xml.SecurityLevelAttributeName,
					16,
					0));
			// Everything is reset first, so that after loading exactly one source is set: either a
			// key set, or a version and index.
			_strategy = null;
			_keySet = null;
			_keySetVersion = 0;
			_keyIndex = 0;
			
			// With an Autodetection element, version and index come from its hexadecimal
			// attributes and _keySet stays null. Otherwise the first child element must describe a
			// key set. Any other type fails the cast and is wrapped as XmlLoadException.
			Element autodetection = Util.Dom.getElementByTagNameNs(xmlElement, Xml.AutodetectionElementName);
			if (autodetection != null)
			{
				_keySetVersion = Util.Dom.getAttributeValue(autodetection, Xml.VersionAttributeName, 16, 0);
				_keyIndex = Util.Dom.getAttributeValue(autodetection, Xml.IdentifierAttributeName, 16, 0);
			}
			else
			{
				_keySet = (IGpSecureChannelKeySet) ModelTransformer.createModelFromXmlNode(Util.Dom.getFirstChildElement(xmlElement));
			}
			// The command and the AID follow the key source; a missing element loads as null.
			Element command = Util.Dom.getElementByTagNameNs(xmlElement, Xml.EncapsulatedCommand);
			_encapsulatedCommand = (command != null ? new Bytes(command) : null);
			Element aid = Util.Dom.getElementByTagNameNs(xmlElement, Xml.AidElementName);
			_aid = (aid != null ? new Aid(aid) : null);
		}
		catch (XmlLoadException ex)
		{
			// Rethrown unchanged so it is not wrapped a second time by the generic handler below.
			throw ex;
		}
		catch (Exception ex)
		{
			throw new XmlLoadException(this, ex);
		}
	}

	/* (non-Javadoc)
	 * @see com.melnerio.offcard.gp.tasks.Task#saveXml(org.w3c.dom.Element, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Element saveXml(Element parent, String namespace, String prefix,
			String elementName) throws XmlSaveException
	{
		try
		{
			Element xmlElement = Util.Dom.createElementNs(
					parent,
					namespace,
					prefix,
					elementName,
					Xml.ElementName);
			// An empty name leaves the attribute out; loadXml then reads back an empty name.
			if (_name.length() > 0)
				xmlElement.setAttribute(Xml.NameAttributeName, _name);
			xmlElement.setAttribute(Xml.SecurityLevelAttributeName, Util.byteToHexString(_securityLevel.getEncoded()));

			// Mirrors loadXml. A null key set produces the Autodetection element; otherwise the
			// key set writes its own child element.
			if (_keySet == null)
			{
				Element autodetection = Util.Dom.createElementNs(
						xmlElement,
						namespace,
						prefix,
						Xml.AutodetectionElementName);
				autodetection.setAttribute(Xml.VersionAttributeName, Util.byteToHexString(_keySetVersion));
				autodetection.setAttribute(Xml.IdentifierAttributeName, Util.byteToHexString(_keyIndex));
				xmlElement.appendChild(autodetection);
			}
			else
			{
				_keySet.saveXml(xmlElement, namespace, prefix, null);
			}
			if (_encapsulatedCommand != null)
				_encapsulatedCommand.saveXml(xmlElement, namespace, prefix, Xml.EncapsulatedCommand);
			if (_aid != null)
				_aid.saveXml(xmlElement, namespace, prefix, Xml.AidElementName);
			
			parent.appendChild(xmlElement);
			return xmlElement;
		}
		catch (XmlSaveException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new XmlSaveException(this, ex);
		}
	}

	/* (non-Javadoc)
	 * @see com.melnerio.offcard.gp.tasks.Task#toSourceCode(com.melnerio.offcard.gp.tasks.ITaskCodeGenerationContext)
	 */
	@Override
	public void toSourceCode(ITaskCodeGenerationContext context)
	{
		if (!context.checkState(ICardComponent.Type.GpApplet, this))
			return;
		
		String levelClassName = context.addImport(SecurityLevel.class);
		String appletClassName = context.addImport(GpApplet.class);
		String responseClassName = context.addImport(ResponseApdu.class);
		
		StringBuffer sb = new StringBuffer();
		String varName = "keySet" + context.getTaskNumber();
		String appletName = "gpApplet" + context.getTaskNumber();
		String responseName = "initializeUpdateResponse" + context.getTaskNumber();
		context.setVariable(varName);
		// The generated code follows internalExecute: INITIALIZE UPDATE on the OTA channel, session
		// keys from the response, then the encapsulated channel that sends the command. With a key
		// set object, its own code is emitted first. Otherwise the SCP03 key sets are looked up by
		// the version the card reports at run time.
		if (_keySet != null)
			_keySet.toSourceCode(context);
		sb.append(appletClassName).append(" ").append(appletName).append(" = (").append(appletClassName)
			.append(") ").append(context.getApplet()).append(";\r\n");
		sb.append(responseClassName).append(" ").append(responseName).append(" = ").append(appletName)
			.append(".send(").append(appletName).append(".getApduBuilder().getInitializeUpdateApdu(0x");
		sb.append(Util.byteToHexString(_keySet != null ? _keySet.getKeySetVersion() : _keySetVersion)).append(", ");
		sb.append(appletName).append(".getGpVersion().getProperties().getBooleanProperty(\"Cmd.InitializeUpdate.P2Kid\", false) ? 0x");
		sb.append(Util.byteToHexString(_keySet != null ? _keySet.getKeyIndex() : _keyIndex)).append(" : 0, ");
		sb.append(context.addImport(Cryptography.class)).append(".getInstance().getRandom(8)));\r\n");
		sb.append(responseName).append(".checkStatus(0x9000, \"INITIALIZE UPDATE\");\r\n");
		if (_keySet == null)
		{
			String gpScKeySetClassName = context.addImport(IGpSecureChannelKeySet.class);
			sb.append(gpScKeySetClassName).append(" ").append(varName).append(" = ((")
				.append(gpScKeySetClassName).append("[]) ")
				.append("keyRepository.getKeySets(")
				.append(context.addImport(IGpSecureChannel03KeySet.class)).append(".class, ")
				.append(context.getApplet()).append(".getAid(), ")
				.append(responseName).append(".getData().get(10)))[0];\r\n");
		}
		sb.append(appletName).append(".initSecureChannel(new ").append(context.addImport(GpSecureChannel03Encapsulated.class));
		sb.append("(").append(appletName).append(".getChannel(), ").append(responseName).append(".toBytes(), new ");
		sb.append(context.addImport(GpApduBuilder.class)).append("(), new ").append(context.addImport(GpSecureChannel03SessionKeys.class));
		sb.append("(").append(varName).append(", ").append(responseName).append(".toBytes(), true), ");
		sb.append(appletName).append(".getOtaChannel(), ");
		sb.append(levelClassName).append(".")
			.append(Util.getStaticFieldName(_securityLevel))
			.append(", ").append(_aid.toSourceCode(context)).append("));\r\n");
		sb.append(appletName).append(".send(").append(_encapsulatedCommand.toSourceCode(context)).append(");");
		context.addTaskCode(sb.toString());		
	}

	/* (non-Javadoc)
	 * @see com.melnerio.offcard.gp.tasks.Task#toString(boolean)
	 */
	@Override
	public String toString(boolean result)
	{
		// This task has no result text; only the description form is built.
		if (result)
			return "";
		StringBuffer sb = new StringBuffer("EncapsulatedSCP03");
		if (_securityLevel != null)
			sb.append(", Security level: ").append(_securityLevel.toString());
		if (_keySet != null)
			sb.append("; Key set version: ")
				.append(Util.byteToHexString(_keySet.getKeySetVersion()));
		return sb.toString();
	}

}
