package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.OffcardConfig;
import com.melnerio.offcard.gp.open.GpEnvironment;
import com.melnerio.offcard.gp.open.IConnectionListener;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.lite.ApduEvent;
import com.melnerio.offcard.terminal.lite.IApduListener;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;
import com.melnerio.offcard.util.XmlSchema;
import com.melnerio.offcard.util.XmlSchemaBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
################################################################################
Class: com.melnerio.offcard.gp.tasks.TaskLog
--------------------------------------------------------------------------------

Description: 
This class is a helper class to hold the log of the current task file run.

################################################################################
*/
public class TaskLog {

  public static class LogContent {
    public static final LogContent Apdus;
    private static Map IdMap = new HashMap();
    public static final LogContent None = new LogContent("None", "None", false, false);
    public static final LogContent Tasks;
    public static final LogContent TasksApdus;

    static {
      Apdus = new LogContent("APDUs only", "Apdu", false, true);
      Tasks = new LogContent("Tasks only", "Task", true, false);
      TasksApdus = new LogContent("Tasks and APDUs", "TaskApdu", true, true);
    }

    
    public static LogContent from(String id) {
      return (LogContent) IdMap.get(id);
    }

    private boolean _apdus;
    private String _id;
    private String _name;
    private boolean _tasks;

    private LogContent(String name, String id, boolean tasks, boolean apdus) {
      _name = name;
      _id = id;
      _tasks = tasks;
      _apdus = apdus;
      IdMap.put(id, this);
    }

    public boolean apdus() {
      return _apdus;
    }
    
    public String getId() {
      return _id;
    }
    
    public String getName() {
      return _name;
    }
    
    public boolean tasks() {
      return _tasks;
    }
    
    // end of class LogContent
  }
  

  /**
   * IApduListener implementation for the TaskLog.
   * Used to insert APDU data into the task log as the related
   * task's child elements.
   */
  private class ApduListener implements IApduListener {
    private long _startTime;

    /*
     * (non-Javadoc)
     * 
     * @see com.melnerio.offcard.terminal.lite.IApduListener#apduReceived(com.melnerio.offcard.terminal.lite.ApduEvent)
     */
    public void apduReceived(ApduEvent event) {
      if (_isEnabled) {
        TaskLogElement lastTask = getLastTask();
        if (lastTask != null) {
          ResponseApduLogElement apduLogElement = new ResponseApduLogElement(event.getApdu(), lastTask);
          apduLogElement.setDuration(System.currentTimeMillis() - _startTime);
          lastTask.addApdu(apduLogElement);
          fireApduAdded(apduLogElement);
        }
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnerio.offcard.terminal.lite.IApduListener#apduSent(com.melnerio.offcard.terminal.lite.ApduEvent)
     */
    public void apduSent(ApduEvent event) {
      if (_isEnabled) {
        TaskLogElement lastTask = getLastTask();
        if (lastTask != null) {
          CommandApduLogElement apduLogElement = new CommandApduLogElement(event.getApdu(), lastTask);
          lastTask.addApdu(apduLogElement);
          _startTime = System.currentTimeMillis();
          fireApduAdded(apduLogElement);
        }
      }
    }

    // end of class ApduListener
  };

  /**
   * IConnectionListener implementation for the TaskLog.
   */
  private class ConnectionListener implements IConnectionListener {

    private ICardChannel _channel;
    private GpEnvironment _open;

    /*
     * (non-Javadoc)
     * 
     * @see com.melnerio.offcard.gp.open.IConnectionListener#connected(com.melnerio.offcard.terminal.IChannel)
     */
    public void connected(IChannel channel) {
      // -> remember channel to unregister listener later
      // -> insert ConnectCardTask (with channel name) into TaskLog
      _channel = null;
      if (channel instanceof ICardChannel) {
        _channel = (ICardChannel) channel;
        _channel.addApduListener(_apduListener);
      }

      if (_isEnabled) {
        addTask(new ConnectCardTask(_channel != null ? _channel.getChannelConfig().getName() : ""));
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnerio.offcard.gp.open.IConnectionListener#established(com.melnerio.offcard.gp.open.GpEnvironment)
     */
    public void established(GpEnvironment open) {
      // -> add own task listener to GpEnvironment
      _open = open;
      _open.addTaskListener(_taskListener);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnerio.offcard.gp.open.IConnectionListener#released()
     */
    public void released() {
      // stop listening
      if (_open != null) {
        _open.removeTaskListener(_taskListener);
      }
      if (_channel != null) {
        _channel.removeApduListener(_apduListener);
      }
    }

    // end of class ConnectionListener
  };

  /**
   * ITaskListener implementation for the TaskLog. Used to insert the
   * parsed Task elements into the TaskLog.
   */
  private class TaskListener implements ITaskListener {
    // use duration to record time spent for task
    private long _startTime;

    /*
     * (non-Javadoc)
     * 
     * @see com.melnerio.offcard.gp.tasks.ITaskListener#taskExecuted(com.melnerio.offcard.gp.tasks.TaskEvent)
     */
    public void taskExecuted(TaskEvent event) {
      if (_isEnabled) {
        TaskLogElement element = getLastTask();
        if (element != null) {
          element.setResult(event.getTask().toString(true));
          element.setDuration(System.currentTimeMillis() - _startTime);
          fireTaskUpdated(element);
        }
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnerio.offcard.gp.tasks.ITaskListener#taskExecuting(com.melnerio.offcard.gp.tasks.TaskEvent)
     */
    public void taskExecuting(TaskEvent event) {
      if (_isEnabled) {
        // record execute time as duration
        _startTime = System.currentTimeMillis();
        addTask(event.getTask());
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melnerio.offcard.gp.tasks.ITaskListener#taskFailed(com.melnerio.offcard.gp.tasks.TaskEvent)
     */
    public void taskFailed(TaskEvent event) {
      if (_isEnabled) {
        TaskLogElement element = getLastTask();
        if (element != null) {
          element.setDuration(System.currentTimeMillis() - _startTime);
          element.setError(Util.assign(event.getException().getMessage(), "Task failed"));
          fireTaskUpdated(element);
        }
      }
    }

    // end of class TaskListener
  };

  public static final String SchemaFilename = "TaskLog.xsd";

  /*
   * Attributes
   */
  private IApduListener _apduListener = new ApduListener();
  private IConnectionListener _connectionListener = new ConnectionListener();
  private boolean _isEnabled = true;
  private int _highWatermark = 1024;
  private Set _listeners = new HashSet();
  private XmlSchema _schema = null;
  private ITaskListener _taskListener = new TaskListener();
  private LinkedList _tasks = new LinkedList();

  /*
   * Operations
   */

  /**
   * Creates a task log element for the specified task and adds it to the task log.
   * The new object will be the last object in the tasklog's internal collection.
   * 
   * @param task The task to be added to the log.
   */
  public void addTask(ITask task) {
    TaskLogElement element = new TaskLogElement(task);
    if (_tasks.size() >= _highWatermark) {
      removeFirstTask();
    }
    _tasks.add(element);
    fireTaskAdded(element);
  }

  /**
   * Attaches the specified ITaskLogListener to the task log. The listener will be notified upon all task log changes.
   * 
   * @param listener The callback object.
   */
  public void addTaskLogListener(ITaskLogListener listener) {
    if (listener != null) {
      _listeners.add(listener);
    }
  }

  public void clear() {
    _tasks.clear();
    fireModelChanged();
  }

  public void enable(boolean enable) {
    _isEnabled = enable;
  }

  private void fireApduAdded(ApduLogElement element) {
    ITaskLogListener[] listeners = getListeners();
    for (int i = 0; i < listeners.length; i++) {
      listeners[i].apduAdded(element);
    }
  }

  private void fireModelChanged() {
    ITaskLogListener[] listeners = getListeners();
    for (int i = 0; i < listeners.length; i++) {
      listeners[i].modelChanged();
    }
  }

  private void fireTaskAdded(TaskLogElement element) {
    ITaskLogListener[] listeners = getListeners();
    for (int i = 0; i < listeners.length; i++) {
      listeners[i].taskAdded(element);
    }
  }

  private void fireTaskRemoved(TaskLogElement element) {
    ITaskLogListener[] listeners = getListeners();
    for (int i = 0; i < listeners.length; i++) {
      listeners[i].taskRemoved(element);
    }
  }

  private void fireTaskUpdated(TaskLogElement element) {
    ITaskLogListener[] listeners = getListeners();
    for (int i = 0; i < listeners.length; i++) {
      listeners[i].taskUpdated(element);
    }
  }

  public IConnectionListener getConnectionListener() {
    return _connectionListener;
  }

  /**
   * Returns an (ordered) array of all elements in the task log.
   * The array order corresponds to the order in which the elements
   * were added to the tasklog's internal collection.
   */
  public LogElement[] getElements(LogContent logContent) {
    List elements = new ArrayList();
    for (Iterator iter = _tasks.iterator(); iter.hasNext();) {
      TaskLogElement taskLogElement = (TaskLogElement) iter.next();
      if (logContent.tasks()) {
        elements.add(taskLogElement);
      }
      if (logContent.apdus()) {
        ApduLogElement[] apduLogElements = taskLogElement.getApdus();
        for (int i = 0; i < apduLogElements.length; i++) {
          elements.add(apduLogElements[i]);
        }
      }
    }
    return (LogElement[]) elements.toArray(new LogElement[elements.size()]);
  }

  /**
   * Returns the last task log element from the task log's internal collection.
   */
  public TaskLogElement getLastTask() {
    if (_tasks.isEmpty()) {
      return null;
    } else {
      return (TaskLogElement) _tasks.getLast();
    }
  }

  private ITaskLogListener[] getListeners() {
    return (ITaskLogListener[]) _listeners.toArray(new ITaskLogListener[_listeners.size()]);
  }

  private XmlSchema getSchema() throws XmlLoadException {
    if (_schema == null) {
      XmlSchemaBuilder factory = new XmlSchemaBuilder();
      try {
        factory.add(OffcardConfig.class, "CommonTypes.xsd");
        factory.add(TaskLog.class, SchemaFilename);
      } catch (XmlLoadException e) {
        // on error unload the (partial?) schema
        factory.clear();
        throw e;
      }
      _schema = factory.createSchema();
    }
    return _schema;
  }

  /**
   * Returns all tasks in the task log's internal collection.
   */
  public TaskLogElement[] getTasks() {
    return (TaskLogElement[]) _tasks.toArray(new TaskLogElement[_tasks.size()]);
  }

  public boolean isEnabled() {
    return _isEnabled;
  }

  /**
   * Read a XML encoded log file and restore all the logged data to internal structures.<br/>
   * 
   * This method also fires the {@link ITaskLogListener#modelChanged()} event.
   * 
   * @param filename Name of the XML log file.
   * @throws XmlLoadException
   */
  public void load(String filename) throws XmlLoadException {
    Document logDom = Util.Dom.loadDocument(filename, getSchema());
    Element[] children = Util.Dom.getChildElements(logDom.getDocumentElement());
    LinkedList loaded = new LinkedList();
    for (int i = (children.length > _highWatermark) ? (children.length - _highWatermark) : 0; i < children.length; i++) {
      loaded.add(new TaskLogElement(children[i]));
    }
    _tasks.clear();
    _tasks.addAll(loaded);
    fireModelChanged();
  }

  /**
   * Removes the specified ITaskLogListener from task log. The specified listener will not be notified on any future task
   * log events.
   * 
   * @param listener The callback object to be removed.
   */
  public boolean removeTaskLogListener(ITaskLogListener listener) {
    return _listeners.remove(listener);
  }

  private void removeFirstTask() {
    TaskLogElement removedTask = (TaskLogElement) _tasks.removeFirst();
    fireTaskRemoved(removedTask);
  }

  /**
   * Saves the task log to a text file.
   * 
   * @param filename
   * @param logContent
   * @param bytesPerLine
   * @throws IOException
   */
  public void saveTextLog(String filename, LogContent logContent, int bytesPerLine) throws IOException {
    PrintWriter writer = null;
    try {
      File file = new File(filename);
      writer = new PrintWriter(new FileWriter(file));
      
      writer.println("-------------------------------------------------------------------");
      writer.println(" Task Log, Date: " + new SimpleDateFormat("yyyy/MM/dd 'at' HH:mm:ss z").format(new Date()));
      writer.println("-------------------------------------------------------------------");
      
      for (Iterator i = _tasks.iterator(); i.hasNext();) {
        TaskLogElement element = (TaskLogElement) i.next();
        writer.print(element.toString(logContent, bytesPerLine));
      }
      writer.flush();
      if (writer.checkError()) {
        throw new IOException("Error writing text log: " + filename);
      }
    } finally {
      if (writer != null) {
        writer.close();
      }
    }
  }

  /**
   * Saves the task log to the specified path. This method creates and
   * stores a DOM (more correctly an element within a document) from the
   * structured TaskLog content.
   * 
   * @param filename
   * @throws XmlSaveException
   */
  public void saveXmlLog(String filename) throws XmlSaveException {
    try {
      Document document = Util.Dom.createDocument();
      Element root = Util.Dom.createElementNs(document.createElement("Helper"), TaskFile.NamespaceUri, "", "TaskLog");

      // add (target-) information to document
      root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", TaskFile.NamespaceUri);
      root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      root.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation", TaskFile.NamespaceUri + " " + SchemaFilename);
      document.appendChild(root);
      root.setAttribute("Date", new SimpleDateFormat("yyyy/MM/dd 'at' HH:mm:ss z").format(new Date()));
      
      for (Iterator i = _tasks.iterator(); i.hasNext();) {
        TaskLogElement element = (TaskLogElement) i.next();
        element.saveXml(root, TaskFile.NamespaceUri, TaskFile.Prefix, null);
      }
      Util.Dom.saveDocument(document, filename);
    } catch (XmlSaveException e) {
      // rethrow
      throw e;
    } catch (Exception e) {
      throw new XmlSaveException(this, e);
    }
    // saved
  }

  public void setHighWatermark(int highWatermark) {
    _highWatermark = highWatermark;
    int removeCount = _tasks.size() - highWatermark;
    if (removeCount > 10) {
      // more than 10 elements to remove:
      // fire only one model update
      for (int i = 0; i < removeCount; i++) {
        _tasks.removeFirst();
      }
      fireModelChanged();
    } else if (removeCount > 0) {
      for (int i = 0; i < removeCount; i++) {
        removeFirstTask();
      }
    }
  }
  // end of class TaskLog
};
