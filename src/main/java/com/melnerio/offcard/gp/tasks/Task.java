package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Base class of a task
 */
public abstract class Task 
implements ITask {
  //#region xml

  /**
   * Saves the task to xml element using the default task namespace
   * @param parentEl
   * Xml parent element
   */
  @Override
  public Element saveXml
  (
    Element parentEl
  )
  throws XmlSaveException
  {
    // A null local name is passed on to the subclass's four argument saveXml.
    return saveXml (parentEl,"http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", null);
  }

  /**
   * Saves a task to xml element using the default task namespace
   * @param parentEl
   * Xml parent element
   */
  @Override
  public Element saveXml
  (
    Element parentEl,
    String localName
  )
  throws XmlSaveException
  {
    return saveXml (parentEl,"http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", localName);
  }

  //#endregion

  /**
   * The task's name
   */
  protected String _name = "";

  //#region ITask
  /**
   * Update handlers are not supported.
   * 
   * @see ITask#acceptUpdateHandler(ITaskUpdateHandler)
   */
  @Override
  public void acceptUpdateHandler
  (
    ITaskUpdateHandler handler
  ) 
  {
    // update handler not supported
  }

  /**
   * Execution method used by task engines to perform the task's activities.
   * @param engine
   * Actual task engine.
   *  
   * @see ITask#execute(ITaskEngine)
   */
  @Override
  public void execute 
  (
    ITaskEngine engine
  )
  throws TerminalException 
  {
    // The state is fetched first so internalExecute can change it. It is written back both on
    // success and on a card error.
    GpChannelState channel =
      getChannelState (engine);

    try {

      internalExecute (engine,channel);
      // Exceptions other than CardException propagate without the state being written back.
      engine.getChannel().setChannelState (channel);
    }
    catch (CardException ex) {

      // on status word 0x6985 the secure channel and the selection are reset
      if (ex.getStatusWord() == 0x6985) {

         // The selected applet may be null; then only the local state is reset.
         if (engine.getSelectedCardApplet() != null)
           engine.getSelectedCardApplet().closeSecureChannel();

          channel.setSelected (null);
          channel.setSecured (GpSecureChannel.SecurityLevel.None);
      }

      // The reset state is stored before rethrowing so the engine sees the cleared selection and
      // security level.
      engine.getChannel().setChannelState (channel);

      throw ex;
    }
  }

  /**
   * Gets the GP channel state of the engine's channel, or a new one if none is set.
   */
  static protected GpChannelState getChannelState
  (
    ITaskEngine engine 
  )
  {
    GpChannelState gpChannelState = null;

    try {

      // A channel state that is not a GpChannelState is treated like a missing one.
      gpChannelState = (GpChannelState)engine.getChannel().getChannelState();
    }
    catch (ClassCastException ex) {
    }

    // A fresh state reaches the engine only when execute writes it back.
    if (gpChannelState == null)
      gpChannelState = new GpChannelState ();

    return gpChannelState;
  }

  /**
  * Get the task's name
  * 
  * @see ITask#getName()
  */
  @Override
  public String getName
  (
  )
  {
    return _name;
  }

  /**
   * Performs the task's activities; does nothing by default.
   */
  protected void internalExecute 
  (
    ITaskEngine engine,
    GpChannelState channel
  )
  throws TerminalException 
  {
  }

  /**
   * Set the task's name
   * @param name
   * Task's name
   * 
   * @see ITask#setName(String)
   */
  @Override
  public void setName
  (
    String name
  )
  {
    _name = Util.assign (name);
  }

  /**
   * Get information about the task
   * 
   * @param elapsedTime
   * Passed on to {@link #toString(boolean)}; the format is ignored.
   * 
   * @see ITask#toString(boolean,ITaskFormat)
   */
  @Override
  public String toString 
  (
    boolean elapsedTime,
    ITaskFormat format
  )
  {
    return toString (elapsedTime);
  }
  //#endregion
}
