package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@code HCISession} is an abstract {@link Session} class with {@link HCICommand} as the client-side data unit type, {@link HCIResponse} as the card-side
 * data unit type, and {@link Object} as the physical interface ID type.
 * <p>
 * It is designed for the use in customized HCI session classes that consist of physical transmission and the ability to reset and remove as well as connect
 * and disconnect the terminal or channel if provided.
 * </p>
 */
public abstract class HCISession
  extends Session<HCICommand, HCIResponse, Object>
{
  /*
   * reflection handle
   */
  private static final Method CONFIG_SECTION_GET_CLASS_LOADER = Reflector.getAccessibleMethod(ConfigSection.class, "getClassLoader");

  /**
   * Card emulation sessions are cached per RF technology. Each entry is made by
   * createContactlessCardEmulation on the first request and then reused.
   */
  private Map<RFTechnology, CCEAPDUSession<?>> cceSessions;

  /**
   * Contactless reader sessions are cached per RF technology. Only TYPE_A and TYPE_B can ever be
   * entries, because getContactlessReader rejects the others.
   */
  private Map<RFTechnology, HCIGateSession<?>> rmSessions;

  /**
   * There is a single connectivity session, not one per technology. It stays null until
   * getConnectivity is first called.
   */
  private HCIGateSession<?> conSession;

  /**
   * <code>HCISession</code> constants for RF technology specification.
   * 
   * @see #getContactlessCardEmulation(RFTechnology, PipeHandling)
   * @see #getContactlessReader(RFTechnology, PipeHandling)
   */
  public enum RFTechnology
  {
    /**
     * <code>RF_TECHNOLOGY</code> constant.
     * <p>
     * Specifies the ISO14443 type A technology.
     * </p>
     */
    TYPE_A()
    {
      @Override
      public String toString()
      {
        return "Type A";
      }
    },

    /**
     * <code>RF_TECHNOLOGY</code> constant.
     * <p>
     * Specifies the ISO14443 type B technology.
     * </p>
     */
    TYPE_B()
    {
      @Override
      public String toString()
      {
        return "Type B";
      }
    },

    /**
     * <code>RF_TECHNOLOGY</code> constant.
     * <p>
     * Specifies the type B' technology.
     * </p>
     */
    TYPE_B_()
    {
      // The display text is used only in the reader error message. name() still yields TYPE_B_,
      // which is what the other error messages print.
      @Override
      public String toString()
      {
        return "Type B'";
      }
    },

    /**
     * <code>RF_TECHNOLOGY</code> constant.
     * <p>
     * Specifies the type F technology.
     * </p>
     */
    TYPE_F()
    {
      @Override
      public String toString()
      {
        return "Type F";
      }
    };
  }

  /**
   * <code>HCISession</code> constant for pipe handling specification.
   * 
   * @see #getContactlessCardEmulation(RFTechnology, PipeHandling)
   * @see #getContactlessReader(RFTechnology, PipeHandling)
   * @see #getConnectivity(PipeHandling)
   */
  public enum PipeHandling
  {
    /**
     * <code>PIPE_HANDLING</code> constant.
     * <p>
     * No pipe handling required.
     * </p>
     * <p>
     * If <code>NONE</code> is passed, eventually the gate session is able to create and open the gate's current pipe if it is closed or not existing.
     * </p>
     * <p>
     * If no current pipe is selected, the session should create and open the default pipe 0x00. This behavior does not depend on the actual <code>pipeParam
     * </code> value.
     * </p>
     */
    NONE,

    /**
     * <code>PIPE_HANDLING</code> constant to create the host's role for a pipe.
     * <p>
     * This constant allows to access administrative functions at the gate session using the internal 'administration' pipe.
     * </p>
     * <p>
     * Only applicable to gate sessions being linked to a pipe.
     * </p>
     * <p>
     * If <code>CREATE_PIPE</code> is passed, the gate session or accordingly the driver is required to create the host's role for the requested pipe.
     * </p>
     * <p>
     * After the <code>pipeParam</code> value has been resolved, the session should keep or otherwise create the corresponding role for the resulting pipe.
     * </p>
     * <p>
     * If no current pipe is selected, the session should create and open the default pipe 0x00. That is, the session should create the host's role for the
     * default pipe without opening it.
     * </p>
     */
    CREATE_PIPE,

    /**
     * <code>PIPE_HANDLING</code> constant to open a pipe.
     * <p>
     * Only applicable to gate sessions being linked to a pipe.
     * </p>
     * <p>
     * If this constant is passed, the gate session or accordingly the driver is required to open the pipe specified by the <code>pipeParam</code> parameter.
     * </p>
     * <p>
     * After the <code>pipeParam</code> value has been resolved, the session should keep or otherwise create the corresponding role for the resulting pipe as
     * well.
     * </p>
     * <p>
     * If no current pipe is selected, the session should create and open the default pipe 0x00. That is, the session should create the host's role for the
     * default pipe without opening it.
     * </p>
     */
    OPEN_PIPE,

    /**
     * <code>PIPE_HANDLING</code> constant to create and open a pipe.
     * <p>
     * Only applicable to gate sessions being linked to a pipe.
     * </p>
     * <p>
     * If this constant is passed, the gate session or accordingly the driver is required to create the host's role for and to open the pipe specified by the
     * <code>pipeParam</code> parameter.
     * </p>
     * <p>
     * If no current pipe is selected, the session should create and open the default pipe 0x00. That is, the session should create the host's role for the
     * default pipe without opening it.
     * </p>
     */
    CREATE_AND_OPEN_PIPE,

    /**
     * <code>PIPE_HANDLING</code> constant to close a pipe.
     * <p>
     * Only applicable to gate sessions being linked to a pipe.
     * </p>
     * <p>
     * If this constant is passed, the gate session or accordingly the driver is required to close the pipe specified by the <code>pipeParam</code> parameter.
     * </p>
     * <p>
     * <code>pipeParam</code> must be a concrete and valid pipe ID. That is the gate session or accordingly the driver is not allowed to use the
     * <code>pipeParam</code> value as input for a <code>setPipe()</code> call before closing the requested pipe.
     * </p>
     */
    CLOSE_PIPE,

    /**
     * <code>PIPE_HANDLING</code> constant to delete a pipe.
     * <p>
     * Only applicable to gate sessions being linked to a pipe.
     * </p>
     * <p>
     * If this constant is passed, the gate session or accordingly the driver is required to delete the pipe specified by the <code>pipeParam</code> parameter.
     * </p>
     * <p>
     * <code>pipeParam</code> must be a concrete and valid pipe ID. That is the gate session or accordingly the driver is not allowed to use the
     * <code>pipeParam</code> value as input for a <code>setPipe()</code> call before deleting the requested pipe.
     * </p>
     */
    DELETE_PIPE,

    /**
     * <code>PIPE_HANDLING</code> constant to close and delete a pipe.
     * <p>
     * Only applicable to gate sessions being linked to a pipe.
     * </p>
     * <p>
     * If this constant is passed, the gate session or accordingly the driver is required to close and delete the pipe specified by the <code>pipeParam</code>
     * parameter.
     * </p>
     * <p>
     * <code>pipeParam</code> must be a concrete and valid pipe ID. That is the gate session or accordingly the driver is not allowed to use the
     * <code>pipeParam</code> value as input for a <code>setPipe()</code> call before deleting the requested pipe.
     * </p>
     */
    CLOSE_AND_DELETE_PIPE
  }

  /*
   * timeouts
   */
  protected int cceActivationTimeout;
  /**
   * Timeouts are in milliseconds as read from the configuration. The constructor clamps negative
   * values, so they are never below 0.
   */
  protected int cceAPDUTimeout;
  protected int hciCommandTimeout;

  /*
   * transformers
   */
  private CopyOnWriteArrayList<Transformer<HCIEvent>> eventTransformers;
  /**
   * Both transformer lists stay null until a transformer is added. Copy-on-write lets the loops
   * iterate a snapshot while entries are removed.
   */
  private CopyOnWriteArrayList<Transformer<HCIProprietary>> proprietaryTransformers;

  /**
   * Initializes a <code>HCISession</code> instance.
   * <p>
   * This constructor applies the configured transformers and timeouts from the session's configuration sections.
   * </p>
   * 
   * @see Configuration
   */
  protected HCISession()
  {
    /*
     * initialize fields
     */
    cceSessions = new EnumMap<RFTechnology, CCEAPDUSession<?>>(RFTechnology.class);
    rmSessions = new EnumMap<RFTechnology, HCIGateSession<?>>(RFTechnology.class);
    conSession = null;
    cceActivationTimeout = 0;
    cceAPDUTimeout = 0;
    hciCommandTimeout = 0;
    eventTransformers = null;
    proprietaryTransformers = null;

    /*
     * read configuration
     */

    // get inheritance hierarchy of section classes
    Class<?> clazz = ClassUtil.getUnwrappedClass(getClass());
    // Simple class names are prepended while walking up, so the list runs from HCISession down to
    // the concrete class. For Foo extends Bar extends HCISession it becomes HCISession, Bar, Foo,
    // and the sections read are Session/HCISession, Session/Bar and Session/Foo. The walk always
    // ends, because every instance is a subclass of this abstract class.
    ArrayList<String> classNames = new ArrayList<String>();
    String mainSectionName = Session.class.getSimpleName();

    // configuration access
    Configuration configuration = getConfiguration();
    ConfigSection section = null;
    ArrayList<ConfigSection> classSections = new ArrayList<ConfigSection>();

    /*
     * load all section for current session class and superclasses
     */
    while (true)
    {
      // add simple name of current class and superclasses
      classNames.add(0, ClassUtil.getSimpleClassName(clazz));

      // root class reached => read configuration
      if (clazz == HCISession.class)
      {
        // load sections
        for (String subSectionName : classNames)
        {
          // the last loaded section is the one of the most specific class
          classSections.add(section = configuration.getSection(mainSectionName + "/" + subSectionName));
        }

        /*
         * apply configured transformers
         */
        addConfiguredEventTransformers(section);
        // Transformers come only from the most specific section (the last one loaded). The
        // timeouts below merge all sections.
        addConfiguredProprietaryTransformers(section);

        // Sections are applied from the root class down. Each value read so far is passed as the
        // default, so a subclass section overrides its superclasses and unset keys keep the
        // inherited value (0 if none sets it).
        for (ConfigSection classSection : classSections)
        {
          // interface parameters
          cceActivationTimeout = classSection.getValue("CCEActivationTimeout_ms", cceActivationTimeout);
          cceAPDUTimeout = classSection.getValue("CCEAPDUTimeout_ms", cceAPDUTimeout);
          hciCommandTimeout = classSection.getValue("HCICommandTimeout_ms", hciCommandTimeout);
        }

        // check values
        if (cceActivationTimeout < 0)
          cceActivationTimeout = 0;
        // As with the activation timeout above, a negative configured value becomes 0.
        if (cceAPDUTimeout < 0)
          cceAPDUTimeout = 0;
        if (hciCommandTimeout < 0)
          hciCommandTimeout = 0;

        // job done
        return;
      }

      // go one level up
      clazz = clazz.getSuperclass();
    }
  }

  @Final
  @NotLogged
  public CCEAPDUSession<?> getContactlessCardEmulation(RFTechnology type, PipeHandling createOpen)
  {
    // A null type makes this switch throw NullPointerException. The default branch is reached only
    // by constants not listed here.
    switch (type)
    {
    case TYPE_A:
    case TYPE_B:
    case TYPE_B_:
    case TYPE_F:
      break;
    default:
      throw new IllegalStateException("unknown RF technology: " + type.name());
    }

    // Only handlings that create or open are accepted here. Close and delete requests are refused
    // with IllegalArgumentException.
    switch (createOpen)
    {
    case NONE:
    case CREATE_PIPE:
    case OPEN_PIPE:
    case CREATE_AND_OPEN_PIPE:
      break;
    case CLOSE_PIPE:
    case DELETE_PIPE:
    case CLOSE_AND_DELETE_PIPE:
      throw new IllegalArgumentException("invalid pipe handling parameter: " + createOpen.name());
    default:
      throw new IllegalStateException("unknown pipe handling parameter: " + createOpen.name());
    }

    // createOpen takes effect only when the session is first created. Later calls return the
    // cached session whatever handling they pass.
    CCEAPDUSession<?> result = cceSessions.get(type);

    // A null from the factory is stored but reads back as null, so the next call asks the factory
    // again.
    if (result == null)
      cceSessions.put(type, result = createContactlessCardEmulation(type, createOpen));

    return result;
  }

  /**
   * Called by getContactlessCardEmulation at most once per technology, unless it returned null
   * before.
   */
  protected abstract CCEAPDUSession<?> createContactlessCardEmulation(RFTechnology type, PipeHandling createOpen);

  @Final
  @NotLogged
  public HCIGateSession<?> getContactlessReader(RFTechnology type, PipeHandling createOpen)
  {
    // Reader sessions exist only for TYPE_A and TYPE_B. TYPE_B_ and TYPE_F are refused with
    // UnsupportedOperationException.
    switch (type)
    {
    case TYPE_A:
    case TYPE_B:
      break;
    case TYPE_B_:
    case TYPE_F:
      throw new UnsupportedOperationException("contactless reader not supported for RF technology " + type);
    default:
      throw new IllegalStateException("unknown RF technology: " + type.name());
    }

    switch (createOpen)
    {
    case NONE:
    case CREATE_PIPE:
    case OPEN_PIPE:
    case CREATE_AND_OPEN_PIPE:
      break;
    case CLOSE_PIPE:
    case DELETE_PIPE:
    case CLOSE_AND_DELETE_PIPE:
      throw new IllegalArgumentException("invalid pipe handling parameter: " + createOpen.name());
    default:
      throw new IllegalStateException("unknown pipe handling parameter: " + createOpen.name());
    }

    // As with card emulation, the first call's createOpen decides how the session is made, and
    // later calls reuse it.
    HCIGateSession<?> result = rmSessions.get(type);

    if (result == null)
      rmSessions.put(type, result = createContactlessReader(type, createOpen));

    return result;
  }

  protected abstract HCIGateSession<?> createContactlessReader(RFTechnology type, PipeHandling createOpen);

  @Final
  @NotLogged
  public HCIGateSession<?> getConnectivity(PipeHandling createOpen)
  {
    switch (createOpen)
    {
    case NONE:
    case CREATE_PIPE:
    case OPEN_PIPE:
    case CREATE_AND_OPEN_PIPE:
      break;
    case CLOSE_PIPE:
    case DELETE_PIPE:
    case CLOSE_AND_DELETE_PIPE:
      throw new IllegalArgumentException("invalid pipe handling parameter: " + createOpen.name());
    default:
      throw new IllegalStateException("unknown pipe handling parameter: " + createOpen.name());
    }

    // Only the first call's createOpen reaches the factory. A null result is retried on the next
    // call.
    if (conSession == null)
      conSession = createConnectivity(createOpen);

    return conSession;
  }

  protected abstract HCIGateSession<?> createConnectivity(PipeHandling createOpen);

  /**
   * Connects to the HCI interface.
   * <p>
   * This method does not consider any global connection tags such as <code>CONNECT</code>, <code>CONNECTED</code>, <code>DISCONNECT</code> or
   * <code>DISCONNECTED</code>. These have to be validated in the {@link #connect()} and {@link #disconnect()} methods.
   * </p>
   * 
   * @return the <code>interfaceID</code> of the physical connection
   * @throws IOException if a communication problem occurs
   */
  @Override
  protected abstract Object connectRaw() throws IOException;

  /**
   * Performs a reset of the interface.
   * <p>
   * This method does not consider any global connection tags such as <code>CONNECT</code>, <code>CONNECTED</code>, <code>DISCONNECT</code> or
   * <code>DISCONNECTED</code>. These have to be validated in the {@link #reset()} method.
   * </p>
   * 
   * @return the <code>interfaceID</code> of the physical connection
   * @throws IOException if a communication problem occurs
   */
  @Override
  protected abstract Object resetRaw() throws IOException;

  /**
   * Performs a physical transmission of a command to the card emulation interface.
   * 
   * @param command the client-side data unit to be transmitted.
   * @return The card-side data unit representing the card's response to the transmitted command.
   * @throws IOException if a communication problem occurs
   */
  @Override
  protected abstract HCIResponse transmitRaw(HCICommand command) throws IOException;

  /**
   * Creates and returns a copy of this <code>HCISession</code> instance.
   * <p>
   * The transformers and the gate sessions of this instance are cloned as well.
   * </p>
   * 
   * @see Object#clone()
   */
  @Override
  @NotLogged
  public synchronized HCISession clone()
    throws CloneNotSupportedException
  {
    // super.clone copies the fields by reference. Each list and map below is rebuilt so the copy
    // shares no transformer or gate session with this instance.
    HCISession session = (HCISession) super.clone();

    if (eventTransformers != null)
    {
      session.eventTransformers = new CopyOnWriteArrayList<Transformer<HCIEvent>>();
      // The clones are collected in a plain list first and written with one addAll. Each write to
      // a CopyOnWriteArrayList copies its whole array.
      ArrayList<Transformer<HCIEvent>> tmp = new ArrayList<Transformer<HCIEvent>>(eventTransformers);

      for (int i = 0; i < tmp.size(); ++i)
        tmp.set(i, tmp.get(i).clone());

      session.eventTransformers.addAll(tmp);
    }

    if (proprietaryTransformers != null)
    {
      session.proprietaryTransformers = new CopyOnWriteArrayList<Transformer<HCIProprietary>>();
      ArrayList<Transformer<HCIProprietary>> tmp = new ArrayList<Transformer<HCIProprietary>>(proprietaryTransformers);

      for (int i = 0; i < tmp.size(); ++i)
        tmp.set(i, tmp.get(i).clone());

      session.proprietaryTransformers.addAll(tmp);
    }

    // Without these fresh maps, the clone would hand out the very gate session objects this
    // instance uses.
    session.cceSessions = new EnumMap<RFTechnology, CCEAPDUSession<?>>(RFTechnology.class);
    for (RFTechnology type : cceSessions.keySet())
      if (cceSessions.get(type) != null)
        session.cceSessions.put(type, cceSessions.get(type).clone());

    session.rmSessions = new EnumMap<RFTechnology, HCIGateSession<?>>(RFTechnology.class);
    for (RFTechnology type : rmSessions.keySet())
      if (rmSessions.get(type) != null)
        session.rmSessions.put(type, rmSessions.get(type).clone());

    if (conSession != null)
      session.conSession = conSession.clone();

    return session;
  }

  /**
   * TRex internal method.
   */
  @Override
  protected void finalize()
    throws Throwable
  {
    // detach listeners of the gate sessions
    HCIGateSession<?> rmSession;

    // Reader sessions are removed from the map and their listeners cleared, as is the connectivity
    // session's listener. Card emulation sessions are not touched.
    for (RFTechnology rft : RFTechnology.values())
    {
      if ((rmSession = rmSessions.remove(rft)) != null)
        rmSession.setListener(null);
    }

    if (conSession != null)
      conSession.setListener(null);

    // provide finalizer chain
    super.finalize();
  }

  /**
   * Appends the specified {@code HCIEvent} transformer to the end of this list.
   * <p>
   * Transformers will be applied to events in the order of addition.
   *
   * @param eventTrafo {@code HCIEvent} transformer to be appended to this list.
   */
  @Final
  @NotLogged
  public synchronized void addEventTransformer(Transformer<HCIEvent> eventTrafo)
  {
    // Null transformers are refused, so the transform loops never call a null entry.
    if (eventTrafo == null)
      throw new NullPointerException();

    if (eventTransformers == null)
      eventTransformers = new CopyOnWriteArrayList<Transformer<HCIEvent>>();

    eventTransformers.add(eventTrafo);
  }

  /**
   * Removes the specified {@code HCIEvent} transformer from this list.
   *
   * @param eventTrafo {@code HCIEvent} transformer to be removed from this list, if present.
   */
  @Final
  @NotLogged
  public synchronized void removeEventTransformer(Transformer<HCIEvent> eventTrafo)
  {
    // This is a no-op if no transformer was ever added. Only the first entry equal to the argument
    // is removed.
    if (eventTransformers != null)
      eventTransformers.remove(eventTrafo);
  }

  /**
   * Removes all {@code HCIEvent} transformers of the specified class from this list.
   *
   * @param trafoClass class of the {@code HCIEvent} transformers to be removed.
   */
  @Final
  @NotLogged
  public synchronized void removeEventTransformers(Class<? extends Transformer<HCIEvent>> trafoClass)
  {
    // A null class removes every event transformer. Removing inside the for-each does not throw,
    // because the loop walks a snapshot. An instance listed twice is visited twice, so both copies
    // go.
    if (eventTransformers != null)
    {
      for (Transformer<HCIEvent> trafo : eventTransformers)
      {
        if ((trafoClass == null) || trafoClass.isAssignableFrom(trafo.getClass()))
          eventTransformers.remove(trafo);
      }
    }
  }

  /**
   * Inserts the specified {@code HCIEvent} transformer at the specified position in this list. Shifts the
   * {@code HCIEvent} transformer currently at that position (if any) and any subsequent {@code HCIEvent} transformers to the right.
   * 
   * @param eventTrafo {@code HCIEvent} transformer to be inserted.
   * @param trafoClass class of the {@code HCIEvent} transformers to be inserted before.
   */
  @Final
  @NotLogged
  public synchronized void insertEventTransformerBefore(Transformer<HCIEvent> eventTrafo, Class<? extends Transformer<HCIEvent>> trafoClass)
  {
    // A null class leaves the index at 0, so the transformer goes to the front. If no entry
    // matches, the index reaches size and it is appended. For example, with [A, B, C] and class B,
    // it is inserted at 1.
    if (eventTrafo == null)
      throw new NullPointerException();

    if (eventTransformers == null)
    {
      // append
      addEventTransformer(eventTrafo);
    }
    else
    {
      // locate node
      int size = eventTransformers.size();
      int i = 0;

      if (trafoClass != null)
      {
        while ((i < size) && !trafoClass.isAssignableFrom(eventTransformers.get(i).getClass()))
          ++i;
      }

      // insert
      eventTransformers.add(i, eventTrafo);
    }
  }

  /**
   * Inserts the specified {@code HCIEvent} transformer right after the first transformer of the specified type, or appends it if there is no such
   * transformer. Any subsequent {@code HCIEvent} transformers are shifted to the right.
   * 
   * @param eventTrafo {@code HCIEvent} transformer to be inserted.
   * @param trafoClass class of the {@code HCIEvent} transformers to be inserted after.
   */
  @Final
  @NotLogged
  public synchronized void insertEventTransformerAfter(Transformer<HCIEvent> eventTrafo, Class<? extends Transformer<HCIEvent>> trafoClass)
  {
    if (eventTrafo == null)
      throw new NullPointerException();

    // A null class or an empty list appends. With [A, B, C] and class B, the match is at 1 and the
    // insert is at 2. With no match, the index is 3 and min(4, 3) = 3 appends.
    if ((eventTransformers == null) || (trafoClass == null))
    {
      // append
      addEventTransformer(eventTrafo);
    }
    else
    {
      // locate node
      int size = eventTransformers.size();
      int i = 0;

      while ((i < size) && !trafoClass.isAssignableFrom(eventTransformers.get(i).getClass()))
        ++i;

      // insert
      eventTransformers.add(Math.min(i + 1, size), eventTrafo);
    }
  }

  /**
   * Returns an iterator over the event transformers in this list in proper sequence.
   * <p>
   * The returned iterator provides a snapshot of the state of the list when the iterator was constructed. No synchronization is needed while traversing the
   * iterator. The iterator does <i>NOT</i> support the <tt>remove</tt> method.
   *
   * @return an iterator over the event transformers in this list in proper sequence
   */
  @Final
  @NotLogged
  public synchronized Iterator<Transformer<HCIEvent>> eventTransformers()
  {
    // If no transformer was ever added, an empty iterator is returned. Otherwise it is a snapshot
    // unaffected by later changes.
    return (eventTransformers != null) ? eventTransformers.iterator() : new ArrayList<Transformer<HCIEvent>>(0).iterator();
  }

  /**
   * Locates an event transformer of the specified class.
   * <p>
   * Returns the first {@code HCIEvent} transformer instance of the given class or of any of its subclasses, <code>null</code> if there is no such event
   * transformer instance.
   * </p>
   * 
   * @param trafoClass class of the {@code HCIEvent} transformer.
   * @return first transformer instance of the given class or of any of its subclasses, <code>null</code> if there is no such event transformer instance.
   */
  @Final
  @NotLogged
  public synchronized <T extends Transformer<HCIEvent>> T getEventTransformer(Class<T> trafoClass)
  {
    // Returns the first match in application order. A null class throws NullPointerException as
    // soon as one transformer is present.
    T result = null;

    if (eventTransformers != null)
    {
      for (Transformer<HCIEvent> trafo : eventTransformers)
      {
        if (trafoClass.isAssignableFrom(trafo.getClass()))
        {
          result = trafoClass.cast(trafo);
          break;
        }
      }
    }

    return result;
  }

  /**
   * Incorporates configured {@link HCIEvent} transformers in the corresponding session.
   * 
   * @param section the corresponding configuration section, which might specify an 'EventTransformers' subsection and defines the transformer classes
   */
  @SuppressWarnings("unchecked")
  private final void addConfiguredEventTransformers(ConfigSection section)
  {
    // The section's EventTransformers value names the subsection to read. By default it is
    // Session/<simple name of the concrete class>/EventTransformers.
    ConfigSection eventTrafos =
      getConfiguration().getSection(section.getValue("EventTransformers", Session.class.getSimpleName() + "/"
                                                                          + ClassUtil.getSimpleClassName(getClass())
                                                                          + "/EventTransformers"));

    // search class in class path of configuration section
    ClassLoader sectionLoader = (ClassLoader) Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, eventTrafos);

    // get test set loader
    ClassLoader testSetLoader = (ClassLoader) Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, getTestContext().getCurrentTest().getOrigin());

    // create and add
    Class<? extends Transformer<HCIEvent>> eventTrafoClass;
    // Each entry is a class name, and names starting with a dot are skipped. The class is looked
    // up with the section's class loader first, then the current test's loader. Any failure is
    // logged and the next name is tried, so one bad entry does not stop the rest.
    for (String eventTrafoName : eventTrafos)
    {
      // reset
      eventTrafoClass = null;

      // ignore names marked as comment
      if (!eventTrafoName.startsWith("."))
      {
        try
        {
          try
          {
            // class must be in class path of configuration section
            eventTrafoClass = (Class<? extends Transformer<HCIEvent>>) Class.forName(eventTrafoName, true, sectionLoader).asSubclass(Transformer.class);
          }
          catch (ClassNotFoundException cnfx)
          {
            // last chance - we'll check for public later
            eventTrafoClass = (Class<? extends Transformer<HCIEvent>>) Class.forName(eventTrafoName, true, testSetLoader).asSubclass(Transformer.class);
          }

          // check public visibility
          if (!Modifier.isPublic(eventTrafoClass.getModifiers()))
            LogUtil.logError("event transformer class " + eventTrafoName + " is not public (in " + eventTrafos + ')');

          // add transformer
          addEventTransformer(eventTrafoClass.getConstructor().newInstance());
        }
        catch (ClassNotFoundException cnfx)
        {
          // Thrown only when the second lookup fails too, since the first lookup's miss is caught
          // inside.
          LogUtil.logError("event transformer class not found: " + eventTrafoName + " (neither in TRex framework"
                           + " nor in the .classpath of " + eventTrafos + ')', cnfx);
        }
        catch (ClassCastException ccx)
        {
          // asSubclass throws this when the loaded class does not implement Transformer.
          LogUtil.logError("event transformer class " + eventTrafoName + " does not implement interface " + Transformer.class.getName() + " (in "
                           + eventTrafos + ')', ccx);
        }
        catch (NoSuchMethodException nsmx)
        {
          // getConstructor finds only a public no-arg constructor. The class was already loaded
          // here, so eventTrafoClass is not null.
          LogUtil.logError("event transformer class " + eventTrafoName + " has no public default constructor " + eventTrafoClass.getSimpleName()
                           + "() (in " + eventTrafos + ')', nsmx);
        }
        catch (InstantiationException ix)
        {
          LogUtil.logError("event transformer class " + eventTrafoName + " is abstract (in " + eventTrafos + ')', ix);
        }
        catch (IllegalAccessException iax)
        {
          // A class that is not public is only logged above, not skipped. Its construction may
          // then fail here.
          LogUtil.logError("event transformer class " + eventTrafoName + " has no public default constructor " + eventTrafoClass.getSimpleName()
                           + "() (in " + eventTrafos + ')', iax);
        }
        catch (InvocationTargetException itx)
        {
          // The exception thrown inside the transformer's constructor is logged, not the
          // reflective wrapper.
          LogUtil.logError("failed to create event transformer " + eventTrafoName + " (in " + eventTrafos + ')', itx.getCause());
        }
      }
    }
  }

  /**
   * Null transformers are refused, so the transform loop in transmit(HCIProprietary) never calls a
   * null entry. The list is created on first add.
   */
  @Final
  @NotLogged
  public synchronized void addProprietaryTransformer(Transformer<HCIProprietary> proprietaryTrafo)
  {
    if (proprietaryTrafo == null)
      throw new NullPointerException();

    if (proprietaryTransformers == null)
      proprietaryTransformers = new CopyOnWriteArrayList<Transformer<HCIProprietary>>();

    proprietaryTransformers.add(proprietaryTrafo);
  }

  @Final
  @NotLogged
  public synchronized void removeProprietaryTransformer(Transformer<HCIProprietary> proprietaryTrafo)
  {
    // This is a no-op if no transformer was ever added. Only the first entry equal to the argument
    // is removed.
    if (proprietaryTransformers != null)
      proprietaryTransformers.remove(proprietaryTrafo);
  }

  @Final
  @NotLogged
  public synchronized void removeProprietaryTransformers(Class<? extends Transformer<HCIProprietary>> trafoClass)
  {
    if (proprietaryTransformers != null)
    {
      // A null class removes every proprietary transformer. Removing inside the loop does not
      // throw, because it walks a snapshot.
      for (Transformer<HCIProprietary> trafo : proprietaryTransformers)
      {
        if ((trafoClass == null) || trafoClass.isAssignableFrom(trafo.getClass()))
          proprietaryTransformers.remove(trafo);
      }
    }
  }

  @Final
  @NotLogged
  public synchronized void insertProprietaryTransformerBefore(Transformer<HCIProprietary> proprietaryTrafo,
    Class<? extends Transformer<HCIProprietary>> trafoClass)
  {
    if (proprietaryTrafo == null)
      throw new NullPointerException();

    if (proprietaryTransformers == null)
    {
      // append
      addProprietaryTransformer(proprietaryTrafo);
    }
    else
    {
      // locate node
      int size = proprietaryTransformers.size();
      int i = 0;

      // A null class inserts at the front. If no entry matches, the transformer is appended.
      if (trafoClass != null)
      {
        while ((i < size) && !trafoClass.isAssignableFrom(proprietaryTransformers.get(i).getClass()))
          ++i;
      }

      // insert
      proprietaryTransformers.add(i, proprietaryTrafo);
    }
  }

  @Final
  @NotLogged
  public synchronized void insertProprietaryTransformerAfter(Transformer<HCIProprietary> proprietaryTrafo,
    Class<? extends Transformer<HCIProprietary>> trafoClass)
  {
    if (proprietaryTrafo == null)
      throw new NullPointerException();

    // A null class or an empty list appends. Otherwise the transformer goes right after the first
    // match, or at the end if nothing matches.
    if ((proprietaryTransformers == null) || (trafoClass == null))
    {
      // append
      addProprietaryTransformer(proprietaryTrafo);
    }
    else
    {
      // locate node
      int size = proprietaryTransformers.size();
      int i = 0;

      while ((i < size) && !trafoClass.isAssignableFrom(proprietaryTransformers.get(i).getClass()))
        ++i;

      // insert
      proprietaryTransformers.add(Math.min(i + 1, size), proprietaryTrafo);
    }
  }

  @Final
  @NotLogged
  public synchronized Iterator<Transformer<HCIProprietary>> proprietaryTransformers()
  {
    // If no transformer was ever added, an empty iterator is returned. Otherwise it is a snapshot
    // of the current list.
    return (proprietaryTransformers != null) ? proprietaryTransformers.iterator() : new ArrayList<Transformer<HCIProprietary>>(0).iterator();
  }

  @Final
  @NotLogged
  public synchronized <T extends Transformer<HCIProprietary>> T getProprietaryTransformer(Class<T> trafoClass)
  {
    // Returns the first match in application order. A null class throws NullPointerException if
    // any transformer is present.
    T result = null;

    if (proprietaryTransformers != null)
    {
      for (Transformer<HCIProprietary> trafo : proprietaryTransformers)
      {
        if (trafoClass.isAssignableFrom(trafo.getClass()))
        {
          result = trafoClass.cast(trafo);
          break;
        }
      }
    }

    return result;
  }

  @SuppressWarnings("unchecked")
  private final void addConfiguredProprietaryTransformers(ConfigSection section)
  {
    // The section's ProprietaryTransformers value names the subsection. By default it is
    // Session/<simple name of the concrete class>/ProprietaryTransformers. Entries are loaded and
    // failures logged as for event transformers.
    ConfigSection proprietaryTrafos =
      getConfiguration().getSection(section.getValue("ProprietaryTransformers", Session.class.getSimpleName() + "/"
                                                                                + ClassUtil.getSimpleClassName(getClass()) + "/ProprietaryTransformers"));

    // search class in class path of configuration section
    ClassLoader sectionLoader = (ClassLoader) Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, proprietaryTrafos);

    // get test set loader
    ClassLoader testSetLoader = (ClassLoader) Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, getTestContext().getCurrentTest().getOrigin());

    // create and add
    Class<? extends Transformer<HCIProprietary>> proprietaryTrafoClass;
    for (String proprietaryTrafoName : proprietaryTrafos)
    {
      // reset
      proprietaryTrafoClass = null;

      // ignore names marked as comment
      if (!proprietaryTrafoName.startsWith("."))
      {
        try
        {
          try
          {
            // class must be in class path of configuration section
            proprietaryTrafoClass = (Class<? extends Transformer<HCIProprietary>>) Class.forName(proprietaryTrafoName, true, sectionLoader).asSubclass(Transformer.class);
          }
          catch (ClassNotFoundException cnfx)
          {
            // last chance - we'll check for public later
            proprietaryTrafoClass = (Class<? extends Transformer<HCIProprietary>>) Class.forName(proprietaryTrafoName, true, testSetLoader).asSubclass(Transformer.class);
          }

          // check public visibility
          if (!Modifier.isPublic(proprietaryTrafoClass.getModifiers()))
            LogUtil.logError("proprietary transformer class " + proprietaryTrafoName + " is not public (in " + proprietaryTrafos + ')');

          // add transformer
          addProprietaryTransformer(proprietaryTrafoClass.getConstructor().newInstance());
        }
        catch (ClassNotFoundException cnfx)
        {
          LogUtil.logError("proprietary transformer class not found: " + proprietaryTrafoName + " (neither in TRex framework"
                           + " nor in the .classpath of " + proprietaryTrafos + ')', cnfx);
        }
        catch (ClassCastException ccx)
        {
          LogUtil.logError("proprietary transformer class " + proprietaryTrafoName + " does not implement interface " + Transformer.class.getName() + " (in "
                           + proprietaryTrafos + ')', ccx);
        }
        catch (NoSuchMethodException nsmx)
        {
          LogUtil.logError("proprietary transformer class " + proprietaryTrafoName + " has no public default constructor " + proprietaryTrafoClass.getSimpleName()
                           + "() (in " + proprietaryTrafos + ')', nsmx);
        }
        catch (InstantiationException ix)
        {
          LogUtil.logError("proprietary transformer class " + proprietaryTrafoName + " is abstract (in " + proprietaryTrafos + ')', ix);
        }
        catch (IllegalAccessException iax)
        {
          LogUtil.logError("proprietary transformer class " + proprietaryTrafoName + " has no public default constructor " + proprietaryTrafoClass.getSimpleName()
                           + "() (in " + proprietaryTrafos + ')', iax);
        }
        catch (InvocationTargetException itx)
        {
          LogUtil.logError("failed to create proprietary transformer " + proprietaryTrafoName + " (in " + proprietaryTrafos + ')', itx.getCause());
        }
      }
    }
  }

  /**
   * The session must be connected. Transformers run in list order, each receiving the previous
   * result. Holding this monitor keeps the synchronized add, insert and remove methods from
   * changing the list during a transmission.
   */
  @Final
  public synchronized void transmit(HCIEvent event)
    throws IOException
  {
    /*
     * check connection
     */
    if (!isConnected())
      throw new IOException(toString() + " is not connected");

    /*
     * event transformers
     */
    if (eventTransformers != null)
    {
      for (Transformer<HCIEvent> trafo : eventTransformers)
      {
        // Once a transformer returns null, the remaining ones are skipped and null is passed on to
        // transmitRaw.
        if (event != null)
        {
          LogUtil.logInvoke(trafo, "transform", event);

          try
          {
            event = trafo.transform(event);
            LogUtil.logInvocationResult(trafo, "transform", event);
          }
          catch (RuntimeException rx)
          {
            LogUtil.logInvocationCaught(trafo, "transform", rx);
            // A transformer failure is logged and rethrown, so nothing is transmitted.
            throw rx;
          }
          catch (Error e)
          {
            LogUtil.logInvocationCaught(trafo, "transform", e);
            throw e;
          }
        }
      }
    }

    /*
     * physical transmission
     */
    LogUtil.logSequenceNumber(physicalInterfaceID, "transmit");

    // event may be null here if a transformer dropped it.
    transmitRaw(event);
  }

  /**
   * Performs a physical transmission of a HCI event to the HCI interface.
   * 
   * @param event the host-side {@link HCIEvent} to be transmitted.
   * @throws IOException if a communication problem occurs
   */
  protected abstract void transmitRaw(HCIEvent event)
    throws IOException;

  /**
   * Same sequence as transmit(HCIEvent): connection check, proprietary transformers in order, then
   * physical transmission.
   */
  @Final
  public synchronized void transmit(HCIProprietary message)
    throws IOException
  {
    /*
     * check connection
     */
    if (!isConnected())
      throw new IOException(toString() + " is not connected");

    /*
     * proprietary transformers
     */
    if (proprietaryTransformers != null)
    {
      for (Transformer<HCIProprietary> trafo : proprietaryTransformers)
      {
        // A null result from a transformer skips the rest and reaches transmitRaw as null.
        if (message != null)
        {
          LogUtil.logInvoke(trafo, "transform", message);

          try
          {
            message = trafo.transform(message);
            LogUtil.logInvocationResult(trafo, "transform", message);
          }
          catch (RuntimeException rx)
          {
            LogUtil.logInvocationCaught(trafo, "transform", rx);
            // The exception is logged and rethrown, so the message is not transmitted.
            throw rx;
          }
          catch (Error e)
          {
            LogUtil.logInvocationCaught(trafo, "transform", e);
            throw e;
          }
        }
      }
    }

    /*
     * physical transmission
     */
    LogUtil.logSequenceNumber(physicalInterfaceID, "transmit");

    transmitRaw(message);
  }

  /**
   * Performs a physical transmission of a proprietary message to the HCI interface.
   * 
   * @param message the {@link HCIProprietary} message to be transmitted.
   * @throws IOException if a communication problem occurs
   */
  protected abstract void transmitRaw(HCIProprietary message)
    throws IOException;
}
