/*
 * Holds a GlobalPlatform registry-update task as a map of optional parameters keyed by descriptive
 * strings, and carries that map between XML, a card call and generated Java source. A task is
 * built either from a caller's map, whose value types the constructor checks, or from an XML
 * element, which loadXml parses into a fresh map. internalExecute hands the map unchanged to the
 * currently selected security domain's updateRegistry. saveXml writes each present entry back as a
 * child element, and toSourceCode emits statements that rebuild the same entries under
 * IRegistryUpdateParameters constants and then call updateRegistry. All four paths must use the
 * same string keys, so a key renamed in one place silently drops that parameter in the others.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.IGpTokenParameter;
import com.melnerio.offcard.gp.util.ContactlessProtocolParameters;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.IRegistryUpdateParameters;
import com.melnerio.offcard.gp.util.NfcSpecificInstallParameters;
import com.melnerio.offcard.gp.util.UserInteractionParameters;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class UpdateRegistryTask extends Task
{
   /**
    * Builds the task from XML by delegating all parsing to loadXml, so an XML problem surfaces
    * here as XmlLoadException.
    */
   public UpdateRegistryTask(Element el) throws XmlLoadException
   {
      loadXml(el);
   }


   /**
    * Shared by every method below; each entry is optional, and a missing key means the parameter
    * is left out of the card call, the XML and the generated code alike.
    */
   private Map _parameters;


   /**
    * Validates a caller-supplied map before keeping it: each known key is read and cast to its
    * expected type, so a value of the wrong class raises ClassCastException, which is rewrapped as
    * IllegalArgumentException. Absent keys yield null, and casting null succeeds, so every
    * parameter may be omitted.
    */
   public UpdateRegistryTask(Map parameters)
   {
      try
      {
         // parameter check
         Aid sdAid = (Aid)parameters.get("Security Domain AID");
         sdAid = (Aid)parameters.get("Applet Instance AID");

         GpPrivileges privileges = (GpPrivileges)parameters.get("Application Privileges");

         // The FE entry may be either raw Bytes or an NfcSpecificInstallParameters object; other
         // types are rejected explicitly, because no single cast covers both accepted kinds.
         Object fe = parameters.get("NFC specific install parameters (FE)");
         if ((fe != null) && (!(fe instanceof Bytes)) && (!(fe instanceof NfcSpecificInstallParameters)))
            throw new IllegalArgumentException("Illegal NFC specific install parameter type");

         Bytes parametersField = (Bytes)parameters.get("Registry update parameters field");
         IGpTokenParameter token = (IGpTokenParameter)parameters.get("Registry update token");

         ContactlessProtocolParameters a0 = (ContactlessProtocolParameters)parameters.get("Contactless Protocol Parameters (A0)");
         UserInteractionParameters a1 = (UserInteractionParameters)parameters.get("User Interface Parameters (A1)");
      }
      catch (IllegalArgumentException ex)
      {
         // Rethrown as-is so the specific FE message is not hidden behind the generic "illegal
         // parameter" wrapper below.
         throw ex;
      }
      catch (Exception ex)
      {
         throw new IllegalArgumentException("illegal parameter", ex);
      }         
      // Stored only after all checks pass. The caller's map object itself is kept rather than
      // copied, so later changes the caller makes to it also change this task.
      _parameters = parameters;   
   }

   
   /**
    * Returns the live map, not a copy; edits through it affect later execute, save and
    * code-generation calls.
    */
   public Map getParameters()
   {
      return _parameters;
   }

  
   /**
    * Reads the selected security domain from the engine at execution time, so the task acts on
    * whichever domain an earlier step selected.
    */
   protected void internalExecute(ITaskEngine engine, GpChannelState channelState) throws TerminalException
   {
      IGpSecurityDomain sd = engine.getSelectedSecurityDomain();
      sd.updateRegistry(_parameters);
   }


   /**
    * Groups the XML names used by loadXml and saveXml; changing one alters the format and makes
    * older documents unreadable for that parameter.
    */
   public interface Xml
   {
      /**
       * Qualified name, with namespace and prefix, used for the task element itself.
       */
      XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "UpdateRegistryTask");

      String NameAttributeName = "Name";
      String BerLengthCodecAttributeName = "BerLengthCodec";
      String AppletInstanceAidElementName = "AppletInstanceAid";
      String SecurityDomainAidElementName = "SecurityDomainAid";
      String ContactlessProtocolParametersElementName = "ContactlessProtocolParameters";
      String UserInteractionParametersElementName = "UserInteractionParameters";
      String CumulativeGrantedVolatileMemoryElementName = "CumulativeGrantedVolatileMemory";
      String CumulativeGrantedNonVolatileMemoryElementName = "CumulativeGrantedNonVolatileMemory";
      String ProprietaryInformationElementName = "ProprietaryInformation";      
      String RegistryUpdateParametersFieldElementName = "RegistryUpdateParametersField";
   }


   /**
    * Replaces the name and the whole parameter map. Each child element is looked up by its local
    * name and turned into a map entry only if present, so an element missing from the XML means
    * the key is absent rather than mapped to null.
    */
   public void loadXml(Element el) throws XmlLoadException
   {
      try
      {
         // Replaces the name with the Name attribute's value.
         _name = el.getAttribute(Xml.NameAttributeName);
         Map parameters = new HashMap();

         // Parameter SecurityDomainAidElement
         Element dataElement = Util.Dom.getElementByTagNameNs(el, Xml.SecurityDomainAidElementName);
         if (dataElement != null)
            parameters.put("Security Domain AID", new Aid(dataElement));

         // Parameter AppletInstanceAidElement
         dataElement = Util.Dom.getElementByTagNameNs(el, Xml.AppletInstanceAidElementName);
         if (dataElement != null)
            parameters.put("Applet Instance AID", new Aid(dataElement));

         // Parameter ApplicationPrivileges (GpApplicationPrivilegesElementName)
         dataElement = Util.Dom.getElementByTagNameNs(el, GpPrivileges.Xml.ElementName.getLocalName());
         if (dataElement != null)
            parameters.put("Application Privileges", new GpPrivileges(dataElement));

         // Parameter A0 (ContactlessProtocolParametersElementName)
         dataElement = Util.Dom.getElementByTagNameNs(el, Xml.ContactlessProtocolParametersElementName);
         if (dataElement != null)
            parameters.put("Contactless Protocol Parameters (A0)", new ContactlessProtocolParameters(new Bytes(dataElement)));

         // Parameter A1 (UserInteractionParametersElementName)
         dataElement = Util.Dom.getElementByTagNameNs(el, Xml.UserInteractionParametersElementName);
         if (dataElement != null)
            parameters.put("User Interface Parameters (A1)", new UserInteractionParameters(new Bytes(dataElement)));

         // Parameter Tag 82
         dataElement = Util.Dom.getElementByTagNameNs(el, Xml.CumulativeGrantedVolatileMemoryElementName);
         if (dataElement != null)
            parameters.put("Cumulative Granted Volatile Memory (82)", new Bytes(dataElement));
            
         // Parameter Tag 83
         dataElement = Util.Dom.getElementByTagNameNs(el, Xml.CumulativeGrantedNonVolatileMemoryElementName);
         if (dataElement != null)
            parameters.put("Cumulative Granted Non Volatile Memory (83)", new Bytes(dataElement));

         // Parameter FE, kept as raw bytes
		   dataElement = Util.Dom.getElementByTagNameNs(el, Xml.ProprietaryInformationElementName);
         if (dataElement != null)
		   {
			   // Unlike the constructor path, loading always stores FE as Bytes, never as
			   // NfcSpecificInstallParameters.
			   parameters.put("NFC specific install parameters (FE)", new Bytes(dataElement));
		   }

         // Parameter RegistryUpdateParameters (RegistryUpdateParametersField)
         dataElement = Util.Dom.getElementByTagNameNs(el, Xml.RegistryUpdateParametersFieldElementName);
         if (dataElement != null)
            parameters.put("Registry update parameters field", new Bytes(dataElement));

         // Parameter RegistryUpdateToken (GpSecureChannelTokenElementName)
         dataElement = Util.Dom.getElementByTagNameNs(el, GpToken.Xml.ElementName.getLocalName());
         if (dataElement != null)
            parameters.put("Registry update token", new GpToken(dataElement));
         else
         {
            dataElement = Util.Dom.getElementByTagNameNs(el, GpDelegatedManagementKeySet.Xml.ElementName.getLocalName());
            if (dataElement != null)
               parameters.put("Registry update token", new GpDelegatedManagementKeySet(dataElement));
            else
            {
               dataElement = Util.Dom.getElementByTagNameNs(el, GpDelegatedManagementDesKeySet.Xml.ElementName.getLocalName());
               if (dataElement != null)
                  parameters.put("Registry update token", new GpDelegatedManagementDesKeySet(dataElement));
            }
         }

         // if the task element's PropertySet attribute is "Gp22AmendmentCProperties", put the 
         // BER length codec parameter into the parameter map
         String AMENDMENT_C = "Gp22AmendmentCProperties";
         // Absent attribute yields null, which the check below guards against before comparing.
         String propertySet = Util.Dom.getAttributeValue(el, "PropertySet", null);
         // Any one of three attributes turns the BER length codec on; none of them can store
         // false, so the key is either absent or mapped to true. Example: GpVersion equal to
         // GpVersion.V22's string form alone sets it, even with no BerLengthCodec attribute.
         if ((propertySet != null) && (propertySet.equals(AMENDMENT_C)))
            parameters.put("BER Length Codec", new Boolean(true));

         // alternative
         String gpv = Util.Dom.getAttributeValue(el, "GpVersion", null);
         if ((gpv != null) && (gpv.equals(GpVersion.V22.toString())))
            parameters.put("BER Length Codec", new Boolean(true));

         // alternative 2
         if (Util.Dom.getAttributeValue(el, Xml.BerLengthCodecAttributeName, "false").equalsIgnoreCase("true"))
            parameters.put("BER Length Codec", new Boolean(true));

         // Assigned only after every element parsed, so a failure part-way leaves the previous map
         // in place.
         _parameters = parameters;
      }
      catch (XmlLoadException ex)
      {
         throw ex;
      }
      catch (Exception ex)
      {
         // Wraps failures from the element constructors (AID, bytes, privileges, token parsing) so
         // callers see a single XML load exception type.
         throw new XmlLoadException(this, ex);
      }
   }


   public Element saveXml(Element el, String namespaceUri, String nsPrefix, String localName) throws XmlSaveException
   {
      try
      {
         // Builds the task element from the given namespace, prefix and local name along with
         // Xml.ElementName; children below are added to it and it is attached to el at the end.
         Element element = Util.Dom.createElementNs(el, namespaceUri, nsPrefix, localName, Xml.ElementName);

         // Parameter Name
         if (_name.length() > 0)
            element.setAttribute(Xml.NameAttributeName, _name);

         // Attribute BerLengthCodec
         Boolean berLengthCodec = (Boolean)_parameters.get("BER Length Codec");
         // Only key presence is tested, and the attribute is always written as "true". On reload
         // this form is the one loadXml reads, so a codec enabled through PropertySet or GpVersion
         // comes back via BerLengthCodec.
         if (berLengthCodec != null)
            element.setAttribute(Xml.BerLengthCodecAttributeName, "true");

         // Parameter SecurityDomainAid
         Aid sdAid = (Aid)_parameters.get("Security Domain AID");
         // Empty AIDs are skipped as well as missing ones, so an empty AID does not survive a save
         // and reload.
         if ((sdAid != null) && (!sdAid.isEmpty()))
         {
            Bytes sdAidBytes = new Bytes(sdAid);
            sdAidBytes.saveXml(element, namespaceUri, nsPrefix, Xml.SecurityDomainAidElementName);
         }

         // Parameter AppletInstanceAid
         Aid appletAid = (Aid)_parameters.get("Applet Instance AID");
         if ((appletAid != null) && (!appletAid.isEmpty()))
         {
            Bytes appletAidBytes = new Bytes(appletAid);
            appletAidBytes.saveXml(element, namespaceUri, nsPrefix, Xml.AppletInstanceAidElementName);
         }

         // Parameter ApplicationPrivileges (GpApplicationPrivilegesElementName)
         GpPrivileges privileges = (GpPrivileges)_parameters.get("Application Privileges");
         if (privileges != null)
            privileges.saveXml(element, namespaceUri, nsPrefix, null);

         // Parameter A0 (ContactlessProtocolParametersElementName)
         IBytesSerializable a0 = (ContactlessProtocolParameters)_parameters.get("Contactless Protocol Parameters (A0)");
         if (a0 != null)
            a0.toBytes().saveXml(element, namespaceUri, nsPrefix, Xml.ContactlessProtocolParametersElementName);

         // Parameter A1 (UserInteractionParametersElementName)
         IBytesSerializable a1 = (UserInteractionParameters)_parameters.get("User Interface Parameters (A1)");
         if (a1 != null)
            a1.toBytes().saveXml(element, namespaceUri, nsPrefix, Xml.UserInteractionParametersElementName);

         // Parameter Tag 82 (CumulativeGrantedVolatileMemoryElementName)
			if (_parameters.containsKey("Cumulative Granted Volatile Memory (82)"))
         {
            Bytes tag82Bytes = (Bytes)_parameters.get("Cumulative Granted Volatile Memory (82)");
            tag82Bytes.saveXml(element, namespaceUri, nsPrefix, Xml.CumulativeGrantedVolatileMemoryElementName);
         }

         // Parameter Tag 83 (CumulativeGrantedNonVolatileMemoryElementName)
			if (_parameters.containsKey("Cumulative Granted Non Volatile Memory (83)"))
         {
            Bytes tag83Bytes = (Bytes)_parameters.get("Cumulative Granted Non Volatile Memory (83)");
            tag83Bytes.saveXml(element, namespaceUri, nsPrefix, Xml.CumulativeGrantedNonVolatileMemoryElementName);
         }

         // Parameter FE (PROPRIETARY_INFORMATION)
			IBytesSerializable fe = (IBytesSerializable)_parameters.get("NFC specific install parameters (FE)");
         // FE is read through IBytesSerializable and written via toBytes, so whichever of the two
         // accepted FE kinds is stored, the XML holds raw bytes.
         if (fe != null)
            (new Bytes(fe.toBytes())).saveXml(element, namespaceUri, nsPrefix, Xml.ProprietaryInformationElementName);

         // Parameter RegistryUpdateParameters (RegistryUpdateParametersField)
         Bytes parametersField = (Bytes)_parameters.get("Registry update parameters field");
         if (parametersField != null)
            (new Bytes(parametersField)).saveXml(element, namespaceUri, nsPrefix, Xml.RegistryUpdateParametersFieldElementName);

         // Parameter RegistryUpdateToken (GpSecureChannelTokenElementName)
         IGpTokenParameter tokenParam = (IGpTokenParameter)_parameters.get("Registry update token");
         if (tokenParam != null)
            tokenParam.saveXml(element, namespaceUri, nsPrefix, null);

         // The finished element is attached under el and also returned.
         el.appendChild(element);
         return element;
      }
      catch (XmlSaveException ex)
      {
         throw ex;
      }
      catch (Exception ex)
      {
         // Wraps any other failure, such as a ClassCastException from a map value of the wrong
         // type, as an XML save error.
         throw new XmlSaveException(this, ex);
      }
   }


   public void toSourceCode(ITaskCodeGenerationContext context)
   {
      // When the context reports no security domain state for this task, no code is emitted at
      // all.
      if (!context.checkState(ICardComponent.Type.SecurityDomain, this))
         return;

      // addImport returns the name to use for each type in the generated source, which the
      // statements below then use.
      String mapName = context.addImport(Map.class);
      String hashMapName = context.addImport(HashMap.class);
      String registryUpdateParametersName = context.addImport(IRegistryUpdateParameters.class);
      // Suffixing the task number keeps names unique across tasks in one generated program; task 3
      // yields "parameters3", "privileges3" and "tokenParam3".
      String parameterMapName = "parameters" + context.getTaskNumber();
      StringBuffer sb = new StringBuffer();
      sb.append(mapName).append(" ").append(parameterMapName).append(" = new ");
      sb.append(hashMapName).append("();\r\n");

      // SecurityDomainAid as Bytes or Hex String
      Aid sdAid = (Aid)_parameters.get("Security Domain AID");
      // Unlike saveXml, an empty AID is still emitted here; only a missing one is skipped.
      if (sdAid != null)
      {
         sb.append(parameterMapName).append(".put(").append(registryUpdateParametersName);
         sb.append(".securityDomainAid, ");
         sb.append(sdAid.toSourceCode(context)).append(");\r\n");
      }

      // AppletInstanceAid as Bytes or Hex String
      Aid appletAid = (Aid)_parameters.get("Applet Instance AID");
      if (appletAid != null)
      {
         sb.append(parameterMapName).append(".put(").append(registryUpdateParametersName);
         sb.append(".appletInstanceAid, ");
         sb.append(appletAid.toSourceCode(context)).append(");\r\n");
      }

      // ApplicationPrivileges
      GpPrivileges privileges = (GpPrivileges)_parameters.get("Application Privileges");
      if (privileges != null)
      {
         String privilegesVarName = "privileges" + context.getTaskNumber();
         // The variable name is registered in the context before the privileges object emits its
         // own code, and the map entry then refers to that same name.
         context.setVariable(privilegesVarName);
         privileges.toSourceCode(context);
         sb.append(parameterMapName).append(".put(").append(registryUpdateParametersName);
         sb.append(".applicationPrivileges, ");
         sb.append(privilegesVarName).append(");\r\n");
      }

      // A0 as Bytes or Hex String
      IBytesSerializable a0 = (IBytesSerializable)_parameters.get("Contactless Protocol Parameters (A0)");
      if (a0 != null)
      {
         sb.append(parameterMapName).append(".put(").append(registryUpdateParametersName);
         sb.append(".a0, ");
         sb.append(a0.toBytes().toSourceCode(context)).append(");\r\n");
      }

      // A1 as Bytes or Hex String
      IBytesSerializable a1 = (IBytesSerializable)_parameters.get("User Interface Parameters (A1)");
      if (a1 != null)
      {
         sb.append(parameterMapName).append(".put(").append(registryUpdateParametersName);
         sb.append(".a1, ");
         sb.append(a1.toBytes().toSourceCode(context)).append(");\r\n");
      }

      // Tag 82 as Bytes or Hex String
		if (_parameters.containsKey("Cumulative Granted Volatile Memory (82)"))
      {
         Bytes tag82 = (Bytes)_parameters.get("Cumulative Granted Volatile Memory (82)");
         sb.append(parameterMapName).append(".put(").append(registryUpdateParametersName);
         sb.append(".tag82, ");
         sb.append(tag82.toSourceCode(context)).append(");\r\n");
      }

      // Tag 83 as Bytes or Hex String
		if (_parameters.containsKey("Cumulative Granted Non Volatile Memory (83)"))
      {
         Bytes tag83 = (Bytes)_parameters.get("Cumulative Granted Non Volatile Memory (83)");
         sb.append(parameterMapName).append(".put(").append(registryUpdateParametersName);
         sb.append(".tag83, ");
         sb.append(tag83.toSourceCode(context)).append(");\r\n");
      }

      // FE as Bytes or Hex String
		IBytesSerializable fe = (IBytesSerializable)_parameters.get("NFC specific install parameters (FE)");
      if (fe != null)
      {
         sb.append(parameterMapName).append(".put(").append(registryUpdateParametersName);
         sb.append(".fe, ");
         sb.append(fe.toBytes().toSourceCode(context)).append(");\r\n");
      }

      // Registry Update Parameter Field as Bytes or Hex String
      Bytes parametersField = (Bytes)_parameters.get("Registry update parameters field");
      if (parametersField != null)
      {
         sb.append(parameterMapName).append(".put(").append(registryUpdateParametersName);
         sb.append(".registryUpdateParametersField, ");
         sb.append(parametersField.toSourceCode(context)).append(");\r\n");
      }

      // RegistryUpdateToken as key set, token or dm key set
      IGpTokenParameter tokenParameter = (IGpTokenParameter)_parameters.get("Registry update token");
      if (tokenParameter != null)
      {
         String tokenParameterVarName = "tokenParam" + context.getTaskNumber();
         // Same pattern as for privileges: register the name, let the token object generate its
         // code, then reference the variable in the map.
         context.setVariable(tokenParameterVarName);
         tokenParameter.toSourceCode(context);
         sb.append(parameterMapName).append(".put(").append(registryUpdateParametersName);
         sb.append(".registryUpdateToken, ");
         sb.append(tokenParameterVarName).append(");\r\n");
      }

      // The generated call goes to the receiver name supplied by context.getApplet(), passing the
      // map built above.
      sb.append(context.getApplet()).append(".updateRegistry(").append(parameterMapName).append(");");
      // The whole block is added as one unit, after any code the privileges and token objects
      // emitted through the context.
      context.addTaskCode(sb.toString());
   }


   public String toString(boolean withResult)
   {
      // With a result requested this returns an empty string; the text below covers only the
      // applet instance AID, if one is set.
      if (withResult)
         return "";

      StringBuffer sb = new StringBuffer("Update Registry");

      Aid appletAid = (Aid)_parameters.get("Applet Instance AID");
      if (appletAid != null)
         sb.append(", Applet instance: ").append(appletAid.toString());

      return sb.toString();
   }
}
