package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.util.GpLifeCycleState;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Task class for SET STATUS, card and applet life cycle state 
 */
public class SetStatusTask extends Task {

//#region helper classes for applet life cycle state

  /**
   * Applet life cycle state
   */
  public static class AppletLcs extends GpLifeCycleState implements IGpLifeCycleState.IAppletLifeCycleState {

    /**
     * Static fields initialise in textual order, so both maps must stay above the constants;
     * otherwise the constructor would put into a null map. Every AppletLcs ever built is
     * registered here, including ones made by from() for unknown values.
     */
    private static Map _nameMap = 
      new HashMap ();

    private static Map _encodedMap =
      new HashMap ();

    /**
     * Applet life cycle state LOGICALLY_DELETED
     */
    public static final AppletLcs LogicallyDeleted =
      new AppletLcs ("LOGICALLY_DELETED", 0x00);

    /**
     * Applet life cycle state INSTALLED
     */
    public static final AppletLcs Installed = 
      new AppletLcs ("INSTALLED", 0x03);
   
    /**
     * Applet life cycle state SELECTABLE
     */
    public static final AppletLcs Selectable = 
      new AppletLcs ("SELECTABLE", 0x07);

    /**
     * Applet life cycle state PERSONALIZED
     */
    public static final AppletLcs Personalized = 
      new AppletLcs ("PERSONALIZED", 0x0F);

    /**
     * Applet life cycle state BLOCKED
     */
    public static final AppletLcs Blocked = 
      new AppletLcs ("BLOCKED", 0x7F);

    /**
     * Applet life cycle state LOCKED
     */
    public static final AppletLcs Locked = 
      new AppletLcs ("LOCKED", 0xFF);

    /**
     * Applet life cycle state LOCKED(INSTALLED)
     */
    public static final AppletLcs LockedInstalled = 
      new AppletLcs ("LOCKED(INSTALLED)", 0x83);
   
    /**
     * Applet life cycle state LOCKED(SELECTABLE)
     */
    public static final AppletLcs LockedSelectable = 
      new AppletLcs ("LOCKED(SELECTABLE)", 0x87);

    /**
     * Applet life cycle state LOCKED(PERSONALIZED)
     */
    public static final AppletLcs LockedPersonalized = 
      new AppletLcs ("LOCKED(PERSONALIZED)", 0x8F);

//#region access predefined states

    /**
     * Get the <Code>AppletLcs</code> for the given encoding.
     * An unknown encoding yields a new application specific life cycle state.
     * 
     * @param encoded Life cycle encoded as <code>int</code>
     * @return the life cycle state
     */
    public static AppletLcs from 
    (
      int encoded
    )
    {
      // A hit returns the shared predefined instance, so predefined states can be compared by
      // identity.
      AppletLcs state = (AppletLcs)_encodedMap.get (new Integer (encoded));
      
      // An unknown encoding yields a new state. Its constructor registers it, so a second call
      // with the same encoding returns that same object.
      return
        state != null
        ? 
        state
        :
        new AppletLcs (getSpecificName (encoded,false),encoded);
    }

    /**
     * Get the <Code>AppletLcs</code> for the given name.
     * An unknown name yields a new application specific life cycle state.
     * 
     * @param name Applet life cycle state name
     * 
     * @return the life cycle state
     */
    public static AppletLcs from
    (
      String name
    )
    {
      // The name must match exactly, case included. An unknown name yields a new state whose
      // encoding comes from getSpecificEncoded and which is then registered like any other.
      AppletLcs state = (AppletLcs)_nameMap.get (name);

      return
        state != null
        ?
        state
        :
        new AppletLcs (name,getSpecificEncoded (name));
    }
//#endregion

//#region private constructor

    private AppletLcs
    (
      String name, 
      int encoded
    )
    {
      // Every applet state belongs to the AppletsSecurityDomains subset.
      super (name,encoded,ICardComponent.Subset.AppletsSecurityDomains);

      // A later state with an already used name or encoding replaces the earlier map entry, so
      // from() then returns the newer object.
      _nameMap.put (name,this);
      _encodedMap.put (new Integer(encoded),this);
    }
//#endregion
  }
//#endregion

//#region XML
  public interface Xml {

    /**
     * Namespace and prefix are the same as the defaults used by Task.saveXml.
     */
    XmlElementName ElementName = 
      new XmlElementName 
      (
        "http://www.gi-de.com/offcard/gptasks/1.0", 
        "ogpt",
        "SetStatusTask"
      );

    String IssuerSecurityDomainStatusElementName =
      "IssuerSecurityDomainStatus";
    
    String AppletElementName = 
      "AppletStatus";

    String AidElementName =
      "Aid";

    String NameAttributeName =
      "Name";
    
    String StatusAttributeName = 
      "Status";
  }

  /**
   * Load the task from <code>&lt;SetStatusTask&gt;</code> element
   * 
   * <code>&lt;av:SetStatusTask &gt;</code> <br>
   * <code>&nbsp;&lt;IssuerSecurityDomainStatus Status="SECURED"/&gt;</code> or<br>
   * <code>&nbsp;&lt;AppletStatus Status="SELECTABLE"&gt;</code> <br>
   * <code>&nbsp;&lt;Aid&gt;<i>select-data</i>&lt;/Aid&gt;</code> <br>
   * <code>&nbsp;&lt;/AppletStatus&gt;</code> <br>
   * <code>&lt;/av:SetStatusTask &gt;</code> 
   */
  public SetStatusTask
  (
    Element el
  )
  throws XmlLoadException {
    
    loadXml (el);
  }
//#endregion

//#region ctors

  /**
   * Constructor to set card or issuer security domain life cycle state.  
   * @param status Card or issuer security domain life cycle state
   */
  public SetStatusTask
  (
    IGpLifeCycleState status
  )
  {
    // _aid stays null, so execution sets the card or issuer security domain state.
    Util.assertParameter (status);

    _status = status; 
  }

  /**
   * Constructor to set applet life cycle state of the selected card applet identified by <code>aid</code>.
   * @param status life cycle state to set
   * @param aid aid of the card application 
   */
  public SetStatusTask 
  (
    IGpLifeCycleState status,
    Aid aid
  )
  {
    Util.assertParameter (status);
    
    _status = status;
    // A null aid makes this behave like the one argument constructor. Unlike loadXml, an empty aid
    // is kept as given.
    _aid = aid;
  }
//#endregion
   
//#region member data

  /**
   * life cycle state to set
   */
  private IGpLifeCycleState _status;
  
  /**
   * aid for applet life cycle state to set
   */
  private Aid _aid;
  
//#endregion

//#region getter
  
  /**
   * Getter for the aid object.
   * The aid of the applet whose life cycle state is to set. 
   * @return the aid to set the life cycle state of a card applet or ISD  
   */
  public Aid getAid
  (
  )
  {
    return _aid; 
  }

  /**
   * Getter for the life cycle state to set
   * The desired life cycle state is of type {@link GpLifeCycleState.Card} or {@link AppletLcs} according to
   * the transmitted state to the card. 
   * @return the life cycle state to set  
   */
  public IGpLifeCycleState getStatus
  (
  )
  {
    return _status;
  }

  /**
   * Inner execution of the set status task
   * 
   * @param engine The active task engine.
   * 
   * @param channel The active card channel state. 
   * 
   * @throws TerminalException
   * 
   * @see Task#execute(ITaskEngine)
   */
  protected void internalExecute 
  (
    ITaskEngine engine,
    GpChannelState channel
  )
  throws TerminalException {

    // the selected security domain
    IGpSecurityDomain selectedIsd = engine.getSelectedSecurityDomain();
    // A null aid selects the card state operation; any other aid addresses that applet.
    if (_aid != null)
      // set the status of the given applet
      selectedIsd.setStatus (_status, _aid);
    else 
      // set the status of the card
      selectedIsd.setStatus (_status);

    // for the engine, we need to find out which type of state we have (Card or Applet) 
    ICardComponent.Type stateType = 
      _status instanceof IGpLifeCycleState.ICardLifeCycleState 
      ? 
      ICardComponent.Type.IssuerSecurityDomain 
      : 
      ICardComponent.Type.Applet;

      // we create the specific GP LifeCycleState according to the security domain's GP version
      IGpLifeCycleState specificState = 
        GpLifeCycleState.from
        (
          _status.getEncoded(),
          stateType,
          selectedIsd.getGpVersion()
        );

      // This is reached only after setStatus returned, so a failed command never updates the
      // engine. The state is rebuilt from its encoding for the domain's GP version, and a null aid
      // is passed through for card states.
      engine.updateLifeCycleState (_aid, specificState);
  }

  /**
   * Loads the task from xml 
   * 
   * <code>&lt;av:SetStatusTask &gt;</code> <br>
   * <code>&nbsp;&lt;IssuerSecurityDomainStatus Status="SECURED"/&gt;</code> or<br>
   * <code>&nbsp;&lt;AppletStatus Status="SELECTABLE"&gt;</code> <br>
   * <code>&nbsp;&lt;Aid&gt;<i>select-data</i>&lt;/Aid&gt;</code> <br>
   * <code>&nbsp;&lt;/AppletStatus&gt;</code> <br>
   * <code>&lt;/av:SetStatusTask &gt;</code> 
   */
  public void loadXml 
  (
    Element el
  )
  throws XmlLoadException {

    try {
      
      // DOM getAttribute returns "" for a missing attribute, so _name is never null and saveXml
      // can call length() on it.
      _name = el.getAttribute (Xml.NameAttributeName);

      // Only the first child element is read. With no child the index fails, and the catch below
      // wraps that as XmlLoadException.
      Element e = Util.Dom.getChildElements (el)[0];

      // Any tag other than IssuerSecurityDomainStatus is treated as an applet status. A missing
      // Status attribute reaches from() as "".
      String statusString = 
        e.getAttribute (Xml.StatusAttributeName);
      
      // map status according to element name
      if (Util.Dom.getLocalName (e).equals (Xml.IssuerSecurityDomainStatusElementName))
        // set card status
        _status = GpLifeCycleState.Card.from (statusString);
      else  // must be Xml.AppletElementName
        // set applet status
        _status = AppletLcs.from (statusString);

      // optional for applet life cycle operations
      Element aidElement = 
        Util.Dom.getElementByTagNameNs 
        (
          e,
          Xml.AidElementName
        );
          
      // An empty aid is stored as null, so execution then takes the card state path, even under
      // AppletStatus.
      if (aidElement != null) 
      {
        // we hide an empty aid
        Aid aid = new Aid (aidElement);
        _aid = ! aid.isEmpty() ? aid : null;
      }
      else
        _aid = null;
    }
    catch (XmlLoadException ex) {
      // Rethrown unchanged so an XmlLoadException is not wrapped a second time.
      throw ex;
    }
    catch (Exception ex) {
      // Any other failure, such as a missing child element, is reported against this task.
      throw new XmlLoadException (this,ex);
    }
  }

  /**
   * Saves the task to xml
   * 
   * <code>&lt;av:SetStatusTask &gt;</code> <br>
   * <code>&nbsp;&lt;IssuerSecurityDomainStatus Status="SECURED"/&gt;</code> or<br>
   * <code>&nbsp;&lt;AppletStatus Status="SELECTABLE"&gt;</code> <br>
   * <code>&nbsp;&lt;Aid&gt;select-data&lt;/Aid&gt;</code> <br>
   * <code>&nbsp;&lt;/AppletStatus&gt;</code> <br>
   * <code>&lt;/av:SetStatusTask &gt;</code> 
   */
  public Element saveXml
  (
    Element parentEl,
    String uri,
    String prefix,
    String localName
  )
  throws XmlSaveException
  {
    try {

      Element e =
        Util.Dom.createElementNs
        (
          parentEl,
          uri,
          prefix,
          localName,
          Xml.ElementName
        );

      // the IssuerSecurityDomainStatus element name or the AppletElementName element 
      String elementName =
        _status instanceof IGpLifeCycleState.ICardLifeCycleState 
        ?
        Xml.IssuerSecurityDomainStatusElementName
        :
        Xml.AppletElementName;

      // The Name attribute is left out when empty; loadXml reads a missing attribute back as "".
      if (_name.length() > 0)
        e.setAttribute (Xml.NameAttributeName, _name);
          
      Element statusElement =
        Util.Dom.createElementNs 
        (
          e,
          uri,
          prefix,
          elementName
        );

      // loadXml restores the state through from(String), so a round trip needs this text to be the
      // state's name.
      statusElement.setAttribute (Xml.StatusAttributeName, _status.toString());

      // ensure not to save an empty aid
      if (_aid != null && ! _aid.isEmpty())  {
        // optional aid
        new Bytes (_aid).saveXml
        (
          statusElement, 
          uri, 
          prefix, 
          Xml.AidElementName
        );
      }

      e.appendChild (statusElement);

      parentEl.appendChild (e);

      return e;
    }
    catch (XmlSaveException ex) {
      throw ex;
    }
    catch (Exception ex) {
      throw new XmlSaveException (this,ex);
    }
  }
  
  /**
  * Generate the source code to perform the set status task. 
  * 
  * @param context
  * Context for the source code generation
  * 
  * @see ITask#toSourceCode(ITaskCodeGenerationContext)
  */
  public void toSourceCode
  (
    ITaskCodeGenerationContext context
  ) 
  {
    if (! context.checkState (ICardComponent.Type.GpApplet,this))
      return;

    StringBuffer sb = new StringBuffer ();

    // <applet>.setStatus(<status>[, <aid>]);

    sb.append (context.getApplet()).append (".setStatus(")
      .append (_status.toSourceCode (context));

    // Unlike saveXml, an empty but non-null aid still appears in the generated call.
    if (_aid != null) 
      sb.append (", ").append (_aid.toSourceCode (context));

    sb.append (");\r\n");

    context.addTaskCode (sb.toString());
  }     

  /**
   * Get information about the task
   * 
   * @param elapsedTime
   * If <code>true</code> an empty string is returned.
   * 
   * @see ITask#toString(boolean)
   */
  public String toString
  (
    boolean elapsedTime
  )
  {
    // This task tracks no timing, so an elapsed-time request yields "".
    if (elapsedTime)
      return "";

    StringBuffer sb = new StringBuffer ("Set Status, ");

    sb.append ("Status: ").append (_status.toString());
    if (_aid != null)
      sb.append ("; Applet: ").append (_aid.toString());

    return sb.toString ();
  }
//#endregion
}
