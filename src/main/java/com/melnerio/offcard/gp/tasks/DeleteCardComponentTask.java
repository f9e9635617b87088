package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardApplet;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.IGpTokenParameter;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Task to delete applets and executable load files identified by their aids.
 */
public class DeleteCardComponentTask extends Task {
	/**
	 * Constants used to serialize this object.
	 */
	public interface Xml {
	   /**
	    * The element name of the {@code DeleteCardComponentTask} element.
	    */
	   public static final XmlElementName ElementName = new XmlElementName(
	         "http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "DeleteCardComponentTask");
	   
	   /**
	    * The XML Aid element name. Each component deleted is represented by an
	    * Aid element inside the DeleteCardComponentTask element.
	    */
	   public static final String AidElementName = "Aid";
	   
	   /**
	    * The name of the optional attribute representing if related components should be deleted
	    * as well.
	    */
	   public static final String DeleteRelatedAttributeName = "DeleteRelated";

	   /**
	    * The task name.
	    */
	   public static final String NameAttributeName = "Name";
	}

   /**
    * The aids of the components to delete.
    */
   private Bytes[] _aids;
   
   /**
    * Flag indicating if related components should be deleted as well.
    */
   private boolean _deleteRelated;
   
   /**
    * Flag indicating if the aids should be replaced by the matching applets on the card.
    */
   private boolean _deleteRelatedAlias;
   
   /**
    * Optional parameters for the delete command.
    */
   private Map _parameters;
   
   /**
    * Creates a {@code DeleteCardComponentTask} instance by deserializing it from the specified XML.
    * 
    * @param task The XML element to deserialize.
    * @throws XmlLoadException if the deserialization failed.
    */
   public DeleteCardComponentTask(Element task) throws XmlLoadException {
      loadXml(task);
   }
   
   /**
    * Creates a {@code DeleteCardComponentTask} instance to delete an applet.
    * 
    * @param componentAid The aid of the applet to delete.
    * @param deleteRelated if {@code true}, the corresponding executable load file should be
    * deleted as well.
    */
   public DeleteCardComponentTask(Bytes componentAid, boolean deleteRelated) {
      Util.assertParameter(componentAid);
      _aids = new Bytes[] {
              componentAid
      };
      _deleteRelated = deleteRelated;
   }
   
   /**
    * Creates a {@code DeleteCardComponentTask} instance to delete an array of components.
    * 
    * @param componentAids The aids of the components to delete.
    * @param deleteRelated if {@code true}, related components should be deleted as well.
    * @param deleteRelatedAlias if {@code true}, the applets on the card related to the
    * given aids are deleted instead.
    */
   public DeleteCardComponentTask(Bytes[] componentAids, boolean deleteRelated, boolean deleteRelatedAlias) {
      Util.assertParameter(componentAids);
      // The array is stored by reference, so later changes to it by the caller are seen by this
      // task.
      _aids = componentAids;
      _deleteRelated = deleteRelated;
      // Only this constructor sets the alias flag. It is neither written by saveXml nor read by
      // loadXml, so a task loaded from XML always has it false.
      _deleteRelatedAlias = deleteRelatedAlias;
   }
   
   /**
    * Creates a new {@code DeleteCardComponentTask} instance to delete a component.
    * 
    * @param componentAid The aid of the component to delete.
    * @param deleteRelated if {@code true}, the corresponding executable load file should be
    * deleted as well.
    * @param parameters parameters specific to the key set implementation.
    */
   public DeleteCardComponentTask(Bytes componentAid, boolean deleteRelated, Map parameters) {
      Util.assertParameter(componentAid);
      _aids = new Bytes[] {
              componentAid
      };
      _deleteRelated = deleteRelated;
     
      if (parameters != null) {
         // A missing "Delete token" entry casts to null and is accepted; a value of any other type
         // throws ClassCastException, reported as IllegalArgumentException. The map itself is
         // stored as given.
         try {
            // the cast checks the type of the delete token
        	   IGpTokenParameter token =
            		(IGpTokenParameter)parameters.get("Delete token");
         }
         catch (Exception e) {
            throw new IllegalArgumentException("illegal parameter", e);
         }
      }
      
      _parameters = parameters;
   }
   
   /**
    * Creates a new {@code DeleteCardComponentTask} instance to delete an array of components.
    * 
    * @param componentAids The aids of the components to delete.
    * @param deleteRelated if {@code true}, the corresponding executable load file should be
    * deleted as well.
    */
   public DeleteCardComponentTask(Bytes[] componentAids, boolean deleteRelated) {
      Util.assertParameter(componentAids);
      _aids = componentAids;
      _deleteRelated = deleteRelated;
   }
   
   /**
    * Creates a new {@code DeleteCardComponentTask} instance to delete an array of components.
    * 
    * @param componentAids The aids of the components to delete.
    * @param deleteRelated if {@code true}, the corresponding executable load file should be
    * deleted as well.
    * @param parameters parameters specific to the key set implementation.
    */
   public DeleteCardComponentTask(Bytes[] componentAids, boolean deleteRelated, Map parameters) {
      Util.assertParameter(componentAids);
      _aids = componentAids;
      _deleteRelated = deleteRelated;
      
      if (parameters != null) {
          // Same check as the single-aid constructor: null passes, a wrong token type is rejected
          // with IllegalArgumentException.
          try {
            // the cast checks the type of the delete token
        	  IGpTokenParameter token =
             		(IGpTokenParameter)parameters.get("Delete token");
          }
          catch (Exception e) {
             throw new IllegalArgumentException("illegal parameter", e);
          }
       }
      
      _parameters = parameters;
   }
   
   /**
    * Returns the applet and elf AIDs to delete.
    * 
    * @return The aids of components to delete.
    */
   public Bytes[] getComponentAids()
   {
      return _aids;
   }
   
   /**
    * Returns the flag indicating whether related elf and/or aplets should be deleted
    * when an applet or load file is deleted.
    * 
    * @return The flag indicating whether related components should be deleted.
    */
   public boolean getDeleteRelated()
   {
      return _deleteRelated;
   }

   /**
    * Returns the parameters specific to the key set implementation.
    * 
    * @return The parameters specific to the key set implementation.
    */
   public Map getParameters() {
      return _parameters;
   }

   /* (non-Javadoc)
    * @see com.melnerio.offcard.gp.tasks.Task#internalExecute(
    * com.melnerio.offcard.gp.tasks.ITaskEngine,
    * com.melnerio.offcard.gp.card.securechannel.GpChannelState)
    */
   protected void internalExecute(ITaskEngine engine, GpChannelState channelState) throws TerminalException {
      // The applets of the selected domain are only used when the alias flag is set.
      IGpSecurityDomain sd = engine.getSelectedSecurityDomain();
      //get all applets
      ICardApplet applets[] = sd.getApplets();
 	  ArrayList tempAlias = new ArrayList();
 	 
 	            
 	 // With the alias flag set, _aids is replaced before deletion by the applets matching the
 	 // given aids, in either branch. The replacement is stored in the field, so
 	 // getComponentAids, saveXml and toString report it afterwards.
 	 if(_deleteRelatedAlias) {
 	     // The matching branch is taken only when the first applet's text contains "Applet" after
 	     // position 0. An empty applet list always goes to the else branch.
 	     if(applets.length > 0 && (applets[0].toString().indexOf("Applet") > 0)) {
 		  //this means it's mixed list of applets and packages
 	    	  Bytes[] teampPackage = new Bytes[_aids.length];
 	    	  teampPackage = _aids;
 	    	//create applet list
 	    	  for(int ountercount = 0; ountercount < teampPackage.length ; ountercount++){
 	    		  for(int innercount = 0; innercount < applets.length ; innercount++){
 	    			 // An applet is kept when its text contains the aid's text at an index greater
 	    			 // than 0, so a match at the very start does not count. An applet matching
 	    			 // several aids is added once per match.
 	    			 if(applets[innercount].toString().indexOf(teampPackage[ountercount].toString()) > 0){
 	    				 //if packageid is contained in the applet name, delete applet
 	    				tempAlias.add(applets[innercount].getAid().toBytes());
 	    			 }
 	    		  }
 	    	  }
 	    	  // If nothing matched, _aids stays as given and the original aids are deleted.
 	    	  if(tempAlias.size() > 0) {
 	    		     _aids = (Bytes[]) tempAlias.toArray(new Bytes[tempAlias.size()]);
 	    	  }
 		
 		   }else {
 		  //this means it's a list of applets
 		     for( int count = 0; count < applets.length ; count++){
 			         // Only applets of the selected domain that match one of the given aids are
 			         // collected.
 			         for(int aidcount = 0; aidcount < _aids.length ; aidcount++){
 			            if(applets[count].toString().indexOf(_aids[aidcount].toString()) > 0){
 			               tempAlias.add(applets[count].getAid().toBytes());
 			            }
 			         }
 		     }
 		     // If nothing matched, _aids stays as given and the original aids are deleted.
 		     if(tempAlias.size() > 0) {
 		      _aids = (Bytes[]) tempAlias.toArray(new Bytes[tempAlias.size()]);
 		     }
 		   }
 	 }
 	 
      // A single aid uses the single-aid overload; any other count, including an empty array, uses
      // the array overload. Parameters are null when a constructor without a map was used.
      if (_aids.length == 1) {
         sd.deleteCardComponent(_aids[0], _deleteRelated, _parameters);
      }
      else {
         sd.deleteCardComponent(_aids, _deleteRelated, _parameters);
      }
      
      // The engine receives the final list, that is, after any alias substitution.
      engine.updateDeletedComponents(_aids);
   }

   /**
    * Loads this components state from the specified XML element.
    * 
    * @param task The element.
    * @throws XmlLoadException if the task state couldn't be read from XML.
    */
   public void loadXml(Element task) throws XmlLoadException {
      try {
         _name = task.getAttribute(Xml.NameAttributeName);
         // "false" is passed as the default for a missing attribute, and the match ignores case,
         // so only "true" in any casing sets the flag.
         _deleteRelated = Util.Dom.getAttributeValue(task, Xml.DeleteRelatedAttributeName, "false").equalsIgnoreCase("true");

         // Each Aid child becomes one entry; at least one is required.
         Element aids[] = Util.Dom.getElementsByTagNameNs(task, Xml.AidElementName);
         
         if (aids.length == 0) {
            // This XmlLoadException is rethrown by the first catch as is, so its message is not
            // wrapped.
            throw new XmlLoadException("Aid element not found", null);
         }
         
         _aids = new Bytes[aids.length];
         
         for (int i = 0; i < aids.length; i++) {
            _aids[i] = new Bytes(aids[i]);
         }
         
         // After loading, _parameters is never null, though it may be empty; constructors without
         // a map leave it null.
         Map parameters = new HashMap();
         // Only one token is kept. A GpToken takes precedence over a delegated-management key set,
         // which takes precedence over the DES variant. Each is stored under "Delete token", the
         // key the constructors check and saveXml reads.
         Element element = Util.Dom.getElementByTagNameNs(task, GpToken.Xml.ElementName.getLocalName());
         
         if (element != null) {
            parameters.put("Delete token", new GpToken(element));
         }
         else {
            element = Util.Dom.getElementByTagNameNs(task,
                  GpDelegatedManagementKeySet.Xml.ElementName.getLocalName());
            
            if (element != null) {
               parameters.put("Delete token", new GpDelegatedManagementKeySet(element));
            }
            else {
               element = Util.Dom.getElementByTagNameNs(task,
                     GpDelegatedManagementDesKeySet.Xml.ElementName.getLocalName());
               
               if (element != null) {
                  parameters.put("Delete token", new GpDelegatedManagementDesKeySet(element));
               }
            }
         }
         
         _parameters = parameters;
      }
      catch (XmlLoadException e) {
         throw e;
      }
      catch (Exception e) {
         throw new XmlLoadException(this, e);
      }
   }
   
   /**
    * Saves the state of this object as an XML element. 
    * 
    * @param parent The parent element to save the element to.
    * @param ns The namespace.
    * @param prefix The prefix.
    * @param localName The local name.
    * @return The task XML element.
    * @throws XmlSaveException if the serialization failed.
    */
   public Element saveXml(Element parent, String ns, String prefix, String localName)
                throws XmlSaveException {
      try {
         Element task = Util.Dom.createElementNs(parent, ns, prefix, localName, Xml.ElementName);
         
         if (_name.length() > 0) {
            task.setAttribute(Xml.NameAttributeName, _name);
         }
         
         // DeleteRelated is always written explicitly, even when false.
         task.setAttribute(Xml.DeleteRelatedAttributeName, _deleteRelated ? "true" : "false");
         
         // Each aid becomes its own Aid element, the form loadXml reads back.
         for (int i = 0; i < _aids.length; i++) {
            new Bytes(_aids[i]).saveXml(task, ns, prefix, Xml.AidElementName);
         }

         // Only the "Delete token" entry is written; any other map entries are not saved.
         if (_parameters != null) {
            IGpTokenParameter token = (IGpTokenParameter)_parameters.get(
                  "Delete token");
            
            if (token != null) {
               token.saveXml(task, ns, prefix, null);
            }
         }

         parent.appendChild(task);
         return task;
      }
      catch (Exception e) {
         throw new XmlSaveException(this, e);
      }
   }
   
   /* (non-Javadoc)
    * @see com.melnerio.offcard.gp.tasks.Task#toSourceCode(
    * com.melnerio.offcard.gp.tasks.ITaskCodeGenerationContext)
    */
   public void toSourceCode(ITaskCodeGenerationContext context) {
      if (!context.checkState(ICardComponent.Type.SecurityDomain, this)) {
         return;
      }
      
      // An empty list gives only a warning and no code.
      if (_aids.length == 0) {
         context.addWarning("// Code generation warning: no component to be deleted");
         return;
      }
      
      StringBuffer sb = new StringBuffer();
      
      // One aid is passed inline; several are first collected in a generated array variable.
      if (_aids.length == 1) {
         sb.append(context.getApplet()).append(".deleteCardComponent(");
         
         sb.append(_aids[0].toSourceCode(context)).append(", ");
      }
      else {
         // From here on, Bytes is the string returned by addImport, not the class; the class
         // literal on this line still names the type.
         String Bytes = context.addImport(Bytes.class);
         // The task number gives each task its own variable name, e.g. appletAids3 for task 3.
         String appletAidsVar = "appletAids" + context.getTaskNumber();
         sb.append(Bytes).append("[] ").append(appletAidsVar);
         sb.append(" = new ").append(Bytes).append("[] {\r\n");
         
         for (int i = 0; i < _aids.length; i++) {
            sb.append(context.getIndent(1)).append(_aids[i].toSourceCode(context));
            
            // Entries are separated by a comma and line break, and the last one ends with a line
            // break only. The result is followed by a call such as
            // <applet>.deleteCardComponent(appletAids3, false);
            if (i < _aids.length - 1) {
               sb.append(",\r\n");
            }
            else {
               sb.append("\r\n");
            }
         }
         
         sb.append("};\r\n");
         sb.append(context.getApplet()).append(".deleteCardComponent(");
         sb.append(appletAidsVar).append(", ");
      }
      
      sb.append(_deleteRelated ? "true" : "false").append(");\r\n");
      context.addTaskCode(sb.toString());
   }
   
   /*
    * Returns an empty string if full is set, otherwise a short description of the task.
    */
   public String toString(boolean full) {
      if (full) {
         return "";
      }
      
      StringBuffer buffer = new StringBuffer(_aids.length > 1 ? "Delete Card Components" :
                                                                   "Delete Card Component"); 

      if (_deleteRelated) {
         buffer.append(", Delete related");
      }
      
      for (int i = 0; i < _aids.length; i++) {
         // The first aid follows ", " unless "Delete related" was appended; every other separator
         // is "; ". Example with two aids: "Delete Card Components, Delete related; A; B" with the
         // flag, "Delete Card Components, A; B" without it.
         if ((i == 0) && !_deleteRelated) {
            buffer.append(", ");
         }
         else {
            buffer.append("; ");
         }

         buffer.append(new Aid(_aids[i]).toString());
      }
      
      return buffer.toString();
   }
}
