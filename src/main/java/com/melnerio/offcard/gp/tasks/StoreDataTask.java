package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.util.DataGrouping;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Task that sends one or more data groupings to the selected card applet with STORE DATA. The last
 * block flag marks the end of the sequence.
 */
public class StoreDataTask extends Task {

//#region XML
  public interface Xml 
  {
    XmlElementName ElementName = 
      new XmlElementName 
      (
        "http://www.gi-de.com/offcard/gptasks/1.0", 
        "ogpt",
        "StoreDataTask"
      );

    String NameAttributeName =
      "Name";

    String FinalAttributeName =
      "Final";
  }

  /**
   * Load the task from <code>&lt;StoreDataTask&gt;</code> element
   * 
   * <code>&lt;av:StoreDataTask Name="String" Final="true"&gt;</code><br>
   * <code>&nbsp;&lt;av:DataGrouping/&gt;</code> <br>
   * <code>&nbsp;&lt;av:DataGrouping/&gt;</code> <br>
   * <code>&lt;/av:StoreDataTask&gt;</code>
   */
  public StoreDataTask
  (
    Element el
  )
  throws XmlLoadException {
    
    loadXml (el);
  }
//#endregion

//#region ctors
  /**
   * Constructor. 
   * @param dg
   * Data grouping to be stored
   * 
   * @param last
   * Indicates if this data grouping is the last data grouping of the current
   * store data sequence.
   */
  public StoreDataTask
  (
    DataGrouping dg,
    boolean last
  )
  {
    Util.assertParameter (dg);

    // A single grouping is wrapped in a one-element array so every path works on _dgs.
    _dgs = new DataGrouping[] {dg};
    _lastBlock = last;
  }

  /**
   * Constructor. 
   * @param dgs
   * Data groupings to be stored
   * 
   * @param last
   * Indicates if these data groupings are the last data groupings of
   * the current store data sequence.
   */
  public StoreDataTask
  (
    DataGrouping[] dgs,
    boolean last
  )
  {
    Util.assertParameter (dgs);

    // The array is stored by reference, not copied. An empty array is accepted: code generation
    // then only warns, and toString prints just "Store Data".
    _dgs = dgs;
    _lastBlock = last;
  }

  //#endregion

  /**
   * Data grouping to store
   */
  private DataGrouping _dgs[];

  /**
   * Last block flag
   */
  private boolean _lastBlock;

  /**
   * Getter for the array of data grouping(s) to store.
   * @return  the array of data grouping(s) to store
   */
  public DataGrouping[] getDataGroupings
  (
  )
  {
    // Returns the internal array itself.
    return _dgs;
  }

  /**
   * Getter for the last block flag.
   * @return the last block flag
   */
  public boolean isLastBlock
  (
  )
  {
    return _lastBlock;
  }

  /**
   * Inner execution of the store data task
   * 
   * @param engine The active task engine.
   * 
   * @param channel The actual card channel state. 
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
    throws TerminalException 
  {
    // All groupings go in one call together with the last block flag.
    engine.getSelectedCardApplet().storeData (_dgs,_lastBlock);
  }

  /**
   * Loads the task from xml 
   * 
   * <code>&lt;av:StoreDataTask Name="String" Final="true"&gt;</code><br>
   * <code>&nbsp;&lt;av:DataGrouping/&gt;</code> <br>
   * <code>&nbsp;&lt;av:DataGrouping/&gt;</code> <br>
   * <code>&lt;/av:StoreDataTask&gt;</code>
   */
  public void loadXml 
  (
    Element el
  )
  throws XmlLoadException {

    try {

      _name = el.getAttribute (Xml.NameAttributeName);
      // Only "false", in any case, clears the flag. A missing or empty attribute means final,
      // while "FALSE" means not final.
      _lastBlock = 
        ! "false".equalsIgnoreCase (el.getAttribute (Xml.FinalAttributeName)); 

      // No matches give an empty array rather than an error.
      Element[] elements = 
        Util.Dom.getElementsByTagNameNs
          (el, DataGrouping.Xml.ElementName.getLocalName());
      _dgs = new DataGrouping [elements.length];
      for (int i = 0; i < elements.length; ++i)
        _dgs[i] = new DataGrouping (elements[i]);
    }
    catch (XmlLoadException ex) {
      throw ex;
    }
    catch (Exception ex) {
      throw new XmlLoadException (this,ex);
    }
  }

  /**
   * Saves the task to xml
   * 
   * <code>&lt;av:StoreDataTask Name="String" Final="true"&gt;</code><br>
   * <code>&nbsp;&lt;av:DataGrouping/&gt;</code> <br>
   * <code>&nbsp;&lt;av:DataGrouping/&gt;</code> <br>
   * <code>&lt;/av:StoreDataTask&gt;</code>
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

      Element e = Util.Dom.createElementNs
        (parentEl,uri,prefix,localName,Xml.ElementName);

      if (_name.length() > 0)
        e.setAttribute (Xml.NameAttributeName,_name);
      // Final is always written, including "true", so a reload does not depend on the
      // missing-attribute default.
      e.setAttribute (Xml.FinalAttributeName,_lastBlock ? "true" : "false");

      // A null local name is passed on to each grouping's own saveXml.
      for (int i = 0; i < _dgs.length; ++i)
        _dgs[i].saveXml (e,uri,prefix,null);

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
   * Generate the source code to store the given data grouping. 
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

    // With nothing to store, a warning is emitted instead of a storeData call.
    if (_dgs.length == 0)
    {
      context.addWarning ("// Code generation warning: no data grouping to be stored");
      return;
    }

    String dgClassName = context.addImport(DataGrouping.class);

    String dataGroupingsName = null;
    StringBuffer sb = new StringBuffer ();

    // One grouping becomes a plain variable, several become an array literal. The task number in
    // the name keeps variables of different tasks apart, e.g. task 3 gives "dataGrouping3".
    if (_dgs.length == 1)
    {
      // DataGrouping dataGrouping<no> = <data grouping>;

      dataGroupingsName = "dataGrouping" + context.getTaskNumber ();

      sb.append (dgClassName).append (" ").append (dataGroupingsName)
        .append (" = ").append (_dgs[0].toSourceCode (context))
        .append (";\r\n");
    }
    else
    {
      // DataGrouping[] dataGroupings<no> = new DataGrouping[] {...};

      dataGroupingsName = "dataGroupings" + context.getTaskNumber ();

      // code start
      sb.append (dgClassName).append ("[] ").append (dataGroupingsName)
        .append (" = new ").append (dgClassName).append ("[] ").append ("{\r\n");

      // code list of data groups
      for (int i = 0; i < _dgs.length; ++i)
      {
        sb.append (context.getIndent (1)).append (_dgs[i].toSourceCode (context));

        // do not place a comma after the last line
        if (i < _dgs.length - 1)
          sb.append (",\r\n");
        else
          sb.append ("\r\n");
      }

      // code end
      sb.append ("};\r\n");
    }

    // <applet>.storeData(dataGrouping(s)<no>, <isLast>);

    sb.append (context.getApplet()).append (".storeData(");

    // storeData takes an array, so a single grouping is passed wrapped in one.
    if (_dgs.length == 1)
      sb.append ("new ").append (dgClassName).append ("[] {").append (dataGroupingsName).append ("}");
    else
      sb.append (dataGroupingsName);

    // The flag is emitted as a literal, not a variable.
    sb.append (_lastBlock ? ", true" : ", false");

    sb.append (");");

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
    if (elapsedTime)
      return "";

    StringBuffer sb = new StringBuffer ("Store Data");

    for (int i = 0; i < _dgs.length; ++i) {

      // The first grouping follows ", " and later ones follow "; ", e.g. "Store Data, A; B".
      if (i == 0)
        sb.append (", ");
      else
        sb.append ("; ");

      sb.append (_dgs[i].toString());
    }
    return sb.toString();
  }
}
