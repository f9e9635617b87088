package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.data.Listener;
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
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * HCIListener automatically invokes added Transformers on receiving HCI events
 * and proprietary messages.
 * <p>
 * TRex provides an extension mechanism for customer specific event transformers and
 * proprietary message transformers:
 * each HCI event received will be passed to the chain of event Transformers installed
 * before actually being received through the receive() callback; proprietary messages
 * will be transformed using the chain of proprietary Transformers analogously.
 */
public abstract class HCIListener extends Listener <HCICommand, HCIResponse> {

  /* Reflection: accessor for the non-public ConfigSection method: */

  private static final Method CONFIG_SECTION_GET_CLASS_LOADER =
      Reflector.getAccessibleMethod (ConfigSection.class, "getClassLoader");

  /**
   * Both chains stay null until the first add or insert, and every method treats null as an empty
   * chain. Copy-on-write lists make each iteration run over a fixed snapshot, so the loops below
   * may remove from the live list while iterating without a ConcurrentModificationException.
   */
  private CopyOnWriteArrayList <Transformer <HCIEvent>> eventTransformers = null;
  private CopyOnWriteArrayList <Transformer <HCIProprietary>> proprietaryTransformers = null;

  /**
   * Create a new HCIListener. Creating the HCIListener automatically installs the classes configured for
   * the HCIListener class (if there are any) as event Transformers / proprietary Transformers through
   * the respective add...Transformer() methods.
   * @see HCIListener#addEventTransformer(Transformer)
   * @see HCIListener#addProprietaryTransformer(Transformer)
   */
  protected HCIListener() {

    super ();

    // get the configuration section for this HCIListener sub-class:
    ConfigSection myConf = this.getConfiguration ().getSection (HCIListener.class.getSimpleName () + '/' + ClassUtil.getSimpleClassName (this.getClass ()));
      
    // The section name uses the runtime subclass, so each subclass reads its own section under
    // HCIListener/. Configured transformers are appended in section order. Both calls run inside
    // this constructor, before any subclass field initializers have run.
    this.addConfiguredEventTransformers (myConf);
    this.addConfiguredProprietaryTransformers (myConf);

  }

  /** {@inheritDoc} */
  @Override
  protected abstract HCIResponse receive (HCICommand pRequest) throws IOException;

  /** {@inheritDoc} */
  @Override
  @NotLogged
  public synchronized HCIListener clone () throws CloneNotSupportedException {
    // super.clone() copies the list references, so without the steps below the clone and this
    // listener would share and change one chain. Each list is rebuilt from cloned transformers in
    // the same order; a null list stays null in the clone.
    HCIListener cHCIListener = (HCIListener) super.clone ();
    if (this.eventTransformers != null) {
      cHCIListener.eventTransformers = new CopyOnWriteArrayList <Transformer<HCIEvent>> ();
      // Cloning into a plain ArrayList and then adding all at once copies the copy-on-write array
      // once instead of on every set.
      ArrayList <Transformer <HCIEvent>> tmp = new ArrayList <Transformer <HCIEvent>> (this.eventTransformers);
      final int tmpsize = tmp.size ();
      for (int i = 0; i < tmpsize; ++i) tmp.set (i, tmp.get (i).clone ());
      cHCIListener.eventTransformers.addAll (tmp);
    }
    if (this.proprietaryTransformers != null) {
      cHCIListener.proprietaryTransformers = new CopyOnWriteArrayList <Transformer<HCIProprietary>> ();
      ArrayList <Transformer <HCIProprietary>> tmp = new ArrayList <Transformer <HCIProprietary>> (this.proprietaryTransformers);
      final int tmpsize = tmp.size ();
      for (int i = 0; i < tmpsize; ++i) tmp.set (i, tmp.get (i).clone ());
      cHCIListener.proprietaryTransformers.addAll (tmp);
    }
    return cHCIListener;
  }

  /**
   * Add an event Transformer to this HCIListener. All added event Transformers are
   * chained and applied to each raw event received by the receiveRaw(HCIEvent) method
   * of this class.
   *
   * When this listener is cloned, each added Transformer is cloned as well and the
   * clones are added to the cloned listener.
   *
   * @param pEventTrafo the event Transformer
   * @see #insertEventTransformerBefore(Transformer<HCIEvent>,Class<? extends Transformer<HCIEvent>>)
   * @see #insertEventTransformerAfter(Transformer<HCIEvent>,Class<? extends Transformer<HCIEvent>>)
   */
  @Final
  @NotLogged
  public synchronized void addEventTransformer(Transformer<HCIEvent> pEventTrafo) {
    // Rejecting null keeps receiveRaw from calling transform on a null entry. The same instance
    // may be added more than once and then runs once per entry.
    if (pEventTrafo == null) throw new NullPointerException ();
    if (this.eventTransformers == null) {
      this.eventTransformers = new CopyOnWriteArrayList<Transformer<HCIEvent>> ();
    }
    this.eventTransformers.add (pEventTrafo);
  }

  /**
   * Remove an event Transformer.
   *
   * @param pEventTrafo the added event Transformer to be removed from the internal list
   */
  @Final
  @NotLogged
  public synchronized void removeEventTransformer(Transformer<HCIEvent> pEventTrafo) {
    // Removes only the first equal entry, so a transformer added twice stays in the chain once. An
    // unknown transformer or a missing chain is a no-op.
    if (this.eventTransformers != null)
      this.eventTransformers.remove (pEventTrafo);
  }

  /**
   * Remove event Transformers from the event Transformer chain.
   * <p>
   * If parameter <code>pEventTrafoClass</code> is not <code>null</code>,
   * only <code>Transformer</code>s which are instances of <code>pEventTrafoClass</code>
   * will be removed from the event Transformer chain, otherwise the complete event
   * Transformer chain will be cleared, i.e. ALL event Transformers will be removed.
   *
   * @param pEventTrafoClass Class of those event Transformers to be removed from the event Transformer chain
   */
  @SuppressWarnings("SuspiciousMethodCalls")
  @Final
  @NotLogged
  public synchronized void removeEventTransformers(Class<? extends Transformer<HCIEvent>> pEventTrafoClass) {
    if (this.eventTransformers != null) {
      // The loop walks a snapshot, so removing from the live list here is allowed. A null class
      // matches every entry and empties the chain; a class also matches subclass instances.
      for (Transformer<HCIEvent> trafo : this.eventTransformers) {
        if (pEventTrafoClass != null && !pEventTrafoClass.isAssignableFrom (trafo.getClass ()))
          continue;
        this.eventTransformers.remove (trafo);
      }
    }
  }

  /**
   * Insert an event Transformer into the event Transformer chain before any Transformer
   * which is an instance of parameter <code>pEventTrafoClass</code>.
   * <p>
   * If <code>pEventTrafoClass</code> is <code>null</code>, the Transformer will be prepend to the
   * event Transformer chain, i.e. executed before all the other event Transformers already added.
   * If no Transformer of class <code>pEventTrafoClass</code> could be found, the new Transformer
   * will be appended to the transformer list.
   *
   * @param pEventTrafo the event Transformer to be inserted into the Transformer chain
   * @param pEventTrafoClass Transformer class before which the new Transformer will be inserted
   */
  @Final
  @NotLogged
  public synchronized void insertEventTransformerBefore(Transformer<HCIEvent> pEventTrafo, Class<? extends Transformer<HCIEvent>> pEventTrafoClass) {
    if (pEventTrafo == null) throw new NullPointerException ();
    // With no chain yet the class argument plays no part; the transformer becomes the only entry.
    if (this.eventTransformers == null) {
      this.addEventTransformer (pEventTrafo);
    } else {
      final int size = this.eventTransformers.size ();
      int idx = 0;
      // Only the first match counts. Example: chain [A, B, C] with B matching gives idx 1 and [A,
      // new, B, C]; no match leaves idx at size and appends; a null class leaves idx 0 and
      // prepends.
      if (pEventTrafoClass != null) {
        while (  idx < size
              && ! pEventTrafoClass.isAssignableFrom (this.eventTransformers.get (idx).getClass ())) {
          idx++;
        }
      }
      this.eventTransformers.add (idx, pEventTrafo);
    }
  }

  /**
   * Insert an event Transformer into the event Transformer chain after any Transformer
   * which is an instance of parameter <code>pEventTrafoClass</code>.
   * <p>
   * If <code>pEventTrafoClass</code> is <code>null</code>, the Transformer will be append to the
   * event Transformer chain, i.e. executed after all the other event Transformers already added.
   * If no Transformer of class <code>pEventTrafoClass</code> could be found, the new Transformer
   * will be appended to the event Transformer list.
   *
   * @param pEventTrafo the event Transformer to be inserted into the Transformer chain
   * @param pEventTrafoClass Transformer class after which the new Transformer will be appended
   */
  @Final
  @NotLogged
  public synchronized void insertEventTransformerAfter(Transformer<HCIEvent> pEventTrafo, Class<? extends Transformer<HCIEvent>> pEventTrafoClass) {
    if (pEventTrafo == null) throw new NullPointerException ();
    // A null class means append, as does a missing chain.
    if (this.eventTransformers == null || pEventTrafoClass == null) {
      this.addEventTransformer (pEventTrafo);
    } else {
      final int size = this.eventTransformers.size ();
      int idx = 0;
      while (  idx < size
            && ! pEventTrafoClass.isAssignableFrom (this.eventTransformers.get (idx).getClass ())) {
        idx++;
      }
      // Inserts right after the first match only, not after the last one. With no match idx equals
      // size, and Math.min caps idx + 1 at size so the call appends instead of throwing
      // IndexOutOfBoundsException. Example: [A, B, C] matching A gives index 1; matching C gives
      // min(3, 3) = 3, the end.
      this.eventTransformers.add (Math.min (idx + 1, size), pEventTrafo);
    }
  }

  /**
   * Obtain an iterator over the event Transformers added to this listener.
   *
   * @return an iterator over all the added event Transformers
   */
  @Final
  @NotLogged
  public synchronized Iterator <Transformer <HCIEvent>> eventTransformers () {
    // The iterator is a snapshot: later changes do not show in it, and its remove() is
    // unsupported. With no chain an empty iterator is returned, never null.
    return (this.eventTransformers != null) ?
           this.eventTransformers.iterator () :
           new ArrayList <Transformer <HCIEvent>> (0).iterator ();
  }

  /**
   * Obtain the current event Transformer of class <code>pEventTrafoClass</code> added to this listener.
   *
   * @return the current event Transformer of class <code>pEventTrafoClass</code>
   * or <code>null</code> if no event Transformer of that class could be found
   */
  @Final
  @NotLogged
  public synchronized <T extends Transformer <HCIEvent>> T getEventTransformer(Class<T> pEventTrafoClass) {
    // Returns the first match in chain order, including subclass instances. A null class throws
    // NullPointerException as soon as one transformer is present.
    T result = null;
    if (this.eventTransformers != null) {
      for (Transformer<HCIEvent> trafo : this.eventTransformers) {
        if (pEventTrafoClass.isAssignableFrom (trafo.getClass ())) {
          result = pEventTrafoClass.cast (trafo);
          break;
        }
      }
    }
    return result;
  }

  /**
   * Add event Transformers configured in the EventTransformers section of the configuration file.
   *
   * @param pMyConf the configuration for this HCIListener. Inside this section, the URL/path of the event transformer section
   * in the configuration is retrieved with key "EventTransformers" - the default value of the key is "Listener/&lt;simple class name of this HCIListener type>/EventTransformers".
   */
  private final void addConfiguredEventTransformers(ConfigSection pMyConf) {
    // The section path comes from key EventTransformers in this listener's own section and
    // defaults to Listener/<simple class name>/EventTransformers; each entry of that section is
    // taken as a transformer class name.
    ConfigSection hciConf = this.getConfiguration ().getSection (pMyConf.getValue ("EventTransformers", Listener.class.getSimpleName () + '/' + ClassUtil.getSimpleClassName (this.getClass ()) + "/EventTransformers"));
    ClassLoader cfgCLoader = (ClassLoader) Reflector.invoke (CONFIG_SECTION_GET_CLASS_LOADER, hciConf);
    // Both loaders are fetched up front through the non-public accessor: the transformer section's
    // loader first, then the loader of the current test's origin as a fallback.
    ClassLoader ctstCLoader = (ClassLoader) Reflector.invoke (CONFIG_SECTION_GET_CLASS_LOADER, this.getTestContext ().getCurrentTest ().getOrigin ());
    for (String trafo : hciConf) {
      
      // Entries starting with a dot are skipped rather than loaded as class names.
      if (trafo.startsWith ("."))
        continue;
      
      Class <? extends Transformer <HCIEvent>> trafoClass = null;
      try {
        try {
          // Passing true runs the class's static initializers on loading. asSubclass throws
          // ClassCastException for a class that is not a Transformer. A ClassNotFoundException
          // from the fallback lookup reaches the outer catch.
          trafoClass = Class.forName (trafo, true, cfgCLoader).asSubclass (Transformer.class);
        } catch (ClassNotFoundException cnfx) {
          // fallback to test set classloader:
          trafoClass = Class.forName (trafo, true, ctstCLoader).asSubclass (Transformer.class);
        }
        // A non-public class is only logged, not skipped; instantiation is still attempted and any
        // failure ends in the catches below.
        if (! Modifier.isPublic (trafoClass.getModifiers ()))
          logError ("event transformer class " + trafo + " is not public (in " + hciConf + ')');
        // getConstructor finds only a public no-argument constructor. Failures caught below are
        // logged and the loop goes on with the next entry instead of failing the constructor.
        this.addEventTransformer (trafoClass.getConstructor ().newInstance ());
      } catch (ClassNotFoundException cnfx) {
        logError ("event transformer class not found: " + trafo + " (neither in TRex framework nor in the .classpath of " + hciConf + ')', cnfx);
      } catch (ClassCastException ccx) {
        logError ("event transformer class " + trafo + " does not implement interface " + Transformer.class.getName () + " (in " + hciConf + ')', ccx);
      } catch (NoSuchMethodException nsmx) {
        // trafoClass is set here, since getConstructor runs only after loading succeeded; the same
        // holds for the IllegalAccessException case.
        logError ("event transformer class " + trafo + " has no public default constructor " + trafoClass.getSimpleName () + "() (in " + hciConf + ')', nsmx);
      } catch (InstantiationException ix) {
        logError ("event transformer class " + trafo + " is abstract (in " + hciConf + ')', ix);
      } catch (IllegalAccessException iax) {
        logError ("event transformer class " + trafo + " has no public default constructor " + trafoClass.getSimpleName () + "() (in " + hciConf + ')', iax);
      } catch (InvocationTargetException itx) {
        // The cause is logged, being the exception the transformer's constructor itself threw.
        logError ("failed to create event transformer " + trafo + " (in " + hciConf + ')', itx.getCause ());
      }
    }
  }

  /**
   * Add a proprietary Transformer to this HCIListener. All added proprietary Transformers are
   * chained and applied to each raw proprietary message received by the receiveRaw(HCIProprietary)
   * method of this class.
   *<p>
   * When this listener is cloned, each added Transformer is cloned as well and the
   * clones are added to the cloned listener.
   *
   * @param pProprietaryTrafo the proprietary message Transformer
   * @see #insertProprietaryTransformerBefore(Transformer<HCIProprietary>,Class<? extends Transformer<HCIProprietary>>)
   * @see #insertProprietaryTransformerAfter(Transformer<HCIProprietary>,Class<? extends Transformer<HCIProprietary>>)
   */
  @Final
  @NotLogged
  public synchronized void addProprietaryTransformer(Transformer<HCIProprietary> pProprietaryTrafo) {
    // Same rules as addEventTransformer: null rejected, duplicates allowed, chain created on first
    // use.
    if (pProprietaryTrafo == null) throw new NullPointerException ();
    if (this.proprietaryTransformers == null) {
      this.proprietaryTransformers = new CopyOnWriteArrayList<Transformer<HCIProprietary>> ();
    }
    this.proprietaryTransformers.add (pProprietaryTrafo);
  }

  /**
   * Remove a proprietary Transformer.
   *
   * @param pProprietaryTrafo the added proprietary message Transformer to be removed from the internal list
   */
  @Final
  @NotLogged
  public synchronized void removeProprietaryTransformer(Transformer<HCIProprietary> pProprietaryTrafo) {
    // Removes only the first equal entry; a missing chain is a no-op.
    if (this.proprietaryTransformers != null)
      this.proprietaryTransformers.remove (pProprietaryTrafo);
  }

  /**
   * Remove a proprietary Transformer from the proprietary Transformer chain.
   * <p>
   * If parameter <code>pProprietaryTrafoClass</code> is not <code>null</code>,
   * only <code>Transformer</code>s which are instances of <code>pProprietaryTrafoClass</code>
   * will be removed from the proprietary Transformer chain, otherwise the complete proprietary
   * Transformer chain will be cleared, i.e. ALL proprietary Transformers will be removed.
   *
   * @param pProprietaryTrafoClass Class of those proprietary Transformers to be removed from the proprietary Transformer chain
   */
  @SuppressWarnings("SuspiciousMethodCalls")
  @Final
  @NotLogged
  public synchronized void removeProprietaryTransformers(Class<? extends Transformer<HCIProprietary>> pProprietaryTrafoClass) {
    if (this.proprietaryTransformers != null) {
      // Walks a snapshot; a null class clears the whole chain.
      for (Transformer<HCIProprietary> trafo : this.proprietaryTransformers) {
        if (pProprietaryTrafoClass != null && !pProprietaryTrafoClass.isAssignableFrom (trafo.getClass ()))
          continue;
        this.proprietaryTransformers.remove (trafo);
      }
    }
  }

  /**
   * Insert a proprietary Transformer into the proprietary Transformer chain before any Transformer
   * which is an instance of parameter <code>pProprietaryTrafoClass</code>.
   * <p>
   * If <code>pProprietaryTrafoClass</code> is <code>null</code>, the Transformer will be prepend to the
   * proprietary Transformer chain, i.e. executed before all the other proprietary Transformers already added.
   * If no Transformer of class <code>pProprietaryTrafoClass</code> could be found, the new Transformer
   * will be appended to the transformer list.
   *
   * @param pProprietaryTrafo the proprietary Transformer to be inserted into the Transformer chain
   * @param pProprietaryTrafoClass Transformer class before which the new Transformer will be inserted
   */
  @Final
  @NotLogged
  public synchronized void insertProprietaryTransformerBefore(Transformer<HCIProprietary> pProprietaryTrafo, Class<? extends Transformer<HCIProprietary>> pProprietaryTrafoClass) {
    if (pProprietaryTrafo == null) throw new NullPointerException ();
    if (this.proprietaryTransformers == null) {
      this.addProprietaryTransformer (pProprietaryTrafo);
    } else {
      final int size = this.proprietaryTransformers.size ();
      int idx = 0;
      // Only the first match counts; no match appends, a null class prepends.
      if (pProprietaryTrafoClass != null) {
        while (  idx < size
              && ! pProprietaryTrafoClass.isAssignableFrom (this.proprietaryTransformers.get (idx).getClass ())) {
          idx++;
        }
      }
      this.proprietaryTransformers.add (idx, pProprietaryTrafo);
    }
  }

  /**
   * Insert a proprietary Transformer into the proprietary Transformer chain after any Transformer
   * which is an instance of parameter <code>pProprietaryTrafoClass</code>.
   * <p>
   * If <code>pProprietaryTrafoClass</code> is <code>null</code>, the Transformer will be append to the
   * proprietary Transformer chain, i.e. executed after all the other proprietary Transformers already added.
   * If no Transformer of class <code>pProprietaryTrafoClass</code> could be found, the new Transformer
   * will be appended to the proprietary Transformer list.
   *
   * @param pProprietaryTrafo the proprietary Transformer to be inserted into the Transformer chain
   * @param pProprietaryTrafoClass Transformer class after which the new Transformer will be appended
   */
  @Final
  @NotLogged
  public synchronized void insertProprietaryTransformerAfter(Transformer<HCIProprietary> pProprietaryTrafo, Class<? extends Transformer<HCIProprietary>> pProprietaryTrafoClass) {
    if (pProprietaryTrafo == null) throw new NullPointerException ();
    if (this.proprietaryTransformers == null || pProprietaryTrafoClass == null) {
      this.addProprietaryTransformer (pProprietaryTrafo);
    } else {
      final int size = this.proprietaryTransformers.size ();
      int idx = 0;
      while (  idx < size
            && ! pProprietaryTrafoClass.isAssignableFrom (this.proprietaryTransformers.get (idx).getClass ())) {
        idx++;
      }
      // Math.min turns the no-match case, idx == size, into an append instead of an out-of-range
      // index.
      this.proprietaryTransformers.add (Math.min (idx + 1, size), pProprietaryTrafo);
    }
  }

  /**
   * Obtain an iterator over the proprietary Transformers added to this listener.
   *
   * @return an iterator over all the added proprietary Transformers
   */
  @Final
  @NotLogged
  public synchronized Iterator <Transformer <HCIProprietary>> proprietaryTransformers () {
    return (this.proprietaryTransformers != null) ?
           this.proprietaryTransformers.iterator () :
           new ArrayList <Transformer <HCIProprietary>> (0).iterator ();
  }

  /**
   * Obtain the current proprietary Transformer of class <code>pProprietaryTrafoClass</code> added to this listener.
   *
   * @return the current proprietary Transformer of class <code>pProprietaryTrafoClass</code>
   * or <code>null</code> if no proprietary Transformer of that class could be found
   */
  @Final
  @NotLogged
  public synchronized <T extends Transformer <HCIProprietary>> T getProprietaryTransformer(Class<T> pProprietaryTrafoClass) {
    // First match in chain order; a null class throws once the chain is non-empty.
    T result = null;
    if (this.proprietaryTransformers != null) {
      for (Transformer<HCIProprietary> trafo : this.proprietaryTransformers) {
        if (pProprietaryTrafoClass.isAssignableFrom (trafo.getClass ())) {
          result = pProprietaryTrafoClass.cast (trafo);
          break;
        }
      }
    }
    return result;
  }

  /**
   * Add proprietary Transformers configured in the ProprietaryTransformers section of the configuration file.
   *
   * @param pMyConf the configuration for this HCIListener. Inside this section, the URL/path of the proprietary transformer section
   * in the configuration is retrieved with key "ProprietaryTransformers" - the default value of the key is "Listener/&lt;simple class name of this HCIListener type>/ProprietaryTransformers".
   */
  private final void addConfiguredProprietaryTransformers(ConfigSection pMyConf) {
    // Same steps as for event transformers, with key ProprietaryTransformers and default
    // Listener/<simple class name>/ProprietaryTransformers.
    ConfigSection hciConf = this.getConfiguration ().getSection (pMyConf.getValue ("ProprietaryTransformers", Listener.class.getSimpleName () + '/' + ClassUtil.getSimpleClassName (this.getClass ()) + "/ProprietaryTransformers"));
    ClassLoader cfgCLoader = (ClassLoader) Reflector.invoke (CONFIG_SECTION_GET_CLASS_LOADER, hciConf);
    ClassLoader ctstCLoader = (ClassLoader) Reflector.invoke (CONFIG_SECTION_GET_CLASS_LOADER, this.getTestContext ().getCurrentTest ().getOrigin ());
    for (String trafo : hciConf) {
      
      if (trafo.startsWith ("."))
        continue;
      
      Class <? extends Transformer <HCIProprietary>> trafoClass = null;
      try {
        try {
          trafoClass = Class.forName (trafo, true, cfgCLoader).asSubclass (Transformer.class);
        } catch (ClassNotFoundException cnfx) {
          // fallback to test set classloader:
          trafoClass = Class.forName (trafo, true, ctstCLoader).asSubclass (Transformer.class);
        }
        if (! Modifier.isPublic (trafoClass.getModifiers ()))
          logError ("proprietary transformer class " + trafo + " is not public (in " + hciConf + ')');
        this.addProprietaryTransformer (trafoClass.getConstructor ().newInstance ());
      } catch (ClassNotFoundException cnfx) {
        logError ("proprietary transformer class not found: " + trafo + " (neither in TRex framework nor in the .classpath of " + hciConf + ')', cnfx);
      } catch (ClassCastException ccx) {
        logError ("proprietary transformer class " + trafo + " does not implement interface " + Transformer.class.getName () + " (in " + hciConf + ')', ccx);
      } catch (NoSuchMethodException nsmx) {
        logError ("proprietary transformer class " + trafo + " has no public default constructor " + trafoClass.getSimpleName () + "() (in " + hciConf + ')', nsmx);
      } catch (InstantiationException ix) {
        logError ("proprietary transformer class " + trafo + " is abstract (in " + hciConf + ')', ix);
      } catch (IllegalAccessException iax) {
        logError ("proprietary transformer class " + trafo + " has no public default constructor " + trafoClass.getSimpleName () + "() (in " + hciConf + ')', iax);
      } catch (InvocationTargetException itx) {
        logError ("failed to create proprietary transformer " + trafo + " (in " + hciConf + ')', itx.getCause ());
      }
    }
  }

  /**
   * Receive a HCI event through this HCIListener.
   *
   * <b>Note</b>: HCIEvents should be received through this receiveRaw() method:
   * it delegates the received event to all chained Transformers before
   * being passed to the receive(HCIEvent) method callback.
   *
   * @param pEvent the event received before (to be) transformed
   */
  @Final
  public synchronized void receiveRaw(HCIEvent pEvent) throws IOException {
    // Each transformer receives the previous one's result. Once one returns null, the rest are
    // skipped and receive gets null; a null event passes straight through. The chain and the
    // callback run under the listener lock, so chain changes wait until delivery ends.
    if (this.eventTransformers != null) {
      for (Transformer<HCIEvent> trafo : eventTransformers) {
        if (pEvent != null) {
          LogUtil.logInvoke (trafo, "transform", pEvent);
          try {
            pEvent = trafo.transform (pEvent);
            LogUtil.logInvocationResult (trafo, "transform", pEvent);
          } catch (RuntimeException rx) {
            // Failures are logged and rethrown unchanged; later transformers and receive are then
            // not called.
            LogUtil.logInvocationCaught (trafo, "transform", rx);
            throw rx;
          } catch (Error e) {
            LogUtil.logInvocationCaught (trafo, "transform", e);
            throw e;
          }
        }
      }
    }
    // Called even when the chain is empty or produced null.
    this.receive (pEvent);
  }

  /**
   * @param pEvent the event received before (to be) transformed
   */
  protected abstract void receive(HCIEvent pEvent) throws IOException;

  /**
   * Receive a HCI proprietary message through this HCIListener.
   *
   * <b>Note</b>: HCIProprietary messages should be received through this receiveRaw() method:
   * it delegates the received message to all chained Transformers before
   * being passed to the receive(HCIProprietary) method callback.
   *
   * @param pMessage the message received before (to be) transformed
   */
  @Final
  public synchronized void receiveRaw(HCIProprietary pMessage) throws IOException {
    // Same chaining, null and lock rules as receiveRaw(HCIEvent).
    if (this.proprietaryTransformers != null) {
      for (Transformer<HCIProprietary> trafo : proprietaryTransformers) {
        if (pMessage != null) {
          LogUtil.logInvoke (trafo, "transform", pMessage);
          try {
            pMessage = trafo.transform (pMessage);
            LogUtil.logInvocationResult (trafo, "transform", pMessage);
          } catch (RuntimeException rx) {
            LogUtil.logInvocationCaught (trafo, "transform", rx);
            throw rx;
          } catch (Error e) {
            LogUtil.logInvocationCaught (trafo, "transform", e);
            throw e;
          }
        }
      }
    }
    this.receive (pMessage);
  }

  /**
   * @param pMessage the message received before (to be) transformed
   */
  protected abstract void receive(HCIProprietary pMessage) throws IOException;

}
