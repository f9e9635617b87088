package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.RestrictedCreation;
import com.melnerio.offcard.trex.core.TestContext;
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
 * The <B>Listener</B> class shall provide the ability to receive data from an arbitrary data source.
 *
 * <P>
 * The actual receiving shall be implemented in the concrete subclasses by {@link #receive(DataUnit)}.
 * Callers use {@link #receiveRaw(DataUnit)}, which passes the command through the registered
 * command {@link Transformer}s and the response through the registered response transformers.
 * </P>
 *
 * <P>
 * Listeners are to be created through <CODE>TestContext.createListener()</CODE>.
 * </P>
 *
 * <P>
 * Clones of this object shall maintain their individual {@link Transformer}s.
 * </P>
 *
 * <HR>
 * 
 * @param <C> the command data type to be generated and sent.
 * @param <R> the local data type to be returned as a response.
 *
 * @see #receive(DataUnit)
 * @see #receiveRaw(DataUnit)
 */
public abstract class Listener<C extends DataUnit, R extends Response<R, ?>> extends RestrictedCreation {

	/**
	 * The class loader retrieval method from the {@link ConfigSection} class.
	 * <P>
	 * Used to load configured transformer classes through the class loader of their section.
	 * </P>
	 */
	private static final Method CONFIG_SECTION_GET_CLASS_LOADER = Reflector.getAccessibleMethod(ConfigSection.class, "getClassLoader");

	// registers the factory method through which Listeners are to be created
	static {
		// Runs once, when Listener is initialized, and records "TestContext.createListener()" as
		// the factory method through which Listeners are to be created.
		RestrictedCreation.setCreatingFactoryMethod(Listener.class, TestContext.class.getSimpleName() + ".createListener()");
	}

	/**
	 * Creates a new Listener object and installs the configured transformers.
	 */
	protected Listener() {
		commandTransformers = null;
		responseTransformers = null;
		// now handle the transformers:
		ConfigSection section = getConfiguration().getSection(Listener.class.getSimpleName() + '/' + ClassUtil.getSimpleClassName(getClass()));
		addConfiguredCommandTransformers(section);
		addConfiguredResponseTransformers(section);
	}

	/////////////////////////////////////////////////////////////////////////////

	/** The physical interface for this listener. Defaults to 0 for a single interface target. */
	protected int physicalInterfaceID = 0;

	/**
	 * Determines the ID of the physical interface this Listener uses to receive from.
	 * <P>
	 * The actual coding shall be left to the implementation, however a 0 shall be returned
	 * by default, since this stands for the only physical interface in case the target
	 * provides no options.
	 * </P>
	 * 
	 * @return the target's physical interface ID.
	 */
	@Final
	@NotLogged
	public int getPhysicalInterfaceID() {
		return physicalInterfaceID;
	}

	/**
	 * Sets the ID of the physical interface this Listener shall use to receive from.
	 * <P>
	 * The actual coding shall be left to the implementation; 0 stands for the only
	 * physical interface in case the target provides no options.
	 * </P>
	 * 
	 * @param id
	 *            the target's physical interface ID to use.
	 */
	@Final
	@NotLogged
	public void setPhysicalInterfaceID(int id) {
		// No range check: any int is stored, and only the implementation gives it a meaning.
		physicalInterfaceID = id;
	}

	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates and returns a clone of this object.
	 * <P>
	 * The clone gets its own lists of command and response transformers, each holding
	 * clones of the transformers registered with this object.
	 * </P>
	 * 
	 * @return a clone of this Listener object.
	 * @throws CloneNotSupportedException
	 *            in case that super.clone() has thrown.
	 */
	@Override
	@NotLogged
	public synchronized Listener<C, R> clone() throws CloneNotSupportedException {
		@SuppressWarnings("unchecked")
		Listener<C, R> listener = (Listener<C, R>)super.clone();
		// super.clone() copies the list references, so without fresh lists the clone and the
		// original would share and change one chain. A null list stays null in the clone.
		if (commandTransformers != null) {
			listener.commandTransformers = new CopyOnWriteArrayList<Transformer<C>>();
			// The transformers are cloned into a plain list first and then added with a single
			// addAll, so the copy-on-write list copies its array once instead of once per element.
			// The order is kept, so the clone invokes its transformers in the same sequence.
			ArrayList<Transformer<C>> tmp = new ArrayList<Transformer<C>>(commandTransformers);
			for (int i = 0; i < tmp.size(); i++) { // clone each transformer
				tmp.set(i, tmp.get(i).clone());
			}
			listener.commandTransformers.addAll(tmp);
		}
		if (responseTransformers != null) {
			listener.responseTransformers = new CopyOnWriteArrayList<Transformer<R>>();
			ArrayList<Transformer<R>> tmp = new ArrayList<Transformer<R>>(responseTransformers);
			for (int i = 0; i < tmp.size(); i++) { // clone each transformer
				tmp.set(i, tmp.get(i).clone());
			}
			listener.responseTransformers.addAll(tmp);
		}
		return listener;
	}

	/////////////////////////////////////////////////////////////////////////////
	//
	// Command access and transformation
	//
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Keeps track of the registered {@link #receiveRaw(DataUnit) receive} preprocessing plugins.
	 */
	private CopyOnWriteArrayList<Transformer<C>> commandTransformers;

	/**
	 * Appends a transformer to preprocess the {@link #receiveRaw(DataUnit) command data} to the processing chain.
	 *
	 * @param cmdtrafo
	 *            the request (command) transformer to add;<BR>
	 *            <CODE><B>NULL</B></CODE> is <I>not</I> permitted.
	 *
	 * @see #removeCommandTransformer(Transformer)
	 * @see #insertCommandTransformerBefore(Transformer, Class)
	 * @see #insertCommandTransformerAfter(Transformer, Class)
	 * @see #commandTransformers()
	 * @see #getCommandTransformer(Class)
	 *
	 * @throws NullPointerException
	 *             in case the parameter was <CODE><B>NULL</B></CODE>
	 */
	@Final
	@NotLogged
	public synchronized void addCommandTransformer(Transformer<C> cmdtrafo) {
		cmdtrafo.getClass(); // trigger NullPointerException
		// The list is created lazily. Null stands for "nothing ever registered", and every reader
		// checks for it.
		if (commandTransformers == null) commandTransformers = new CopyOnWriteArrayList<Transformer<C>>();
		// Appended at the end, so command transformers run in the order they were added. The same
		// instance may be added more than once and then runs once per entry.
		commandTransformers.add(cmdtrafo);
	}

	/**
	 * Removes a {@link Listener}{@link #addCommandTransformer(Transformer) command transformer} from the processing chain.
	 *
	 * @param cmdtrafo
	 *            the command transformer to remove.
	 *
	 * @see #addCommandTransformer(Transformer)
	 * @see #removeCommandTransformers(Class)
	 * @see #insertCommandTransformerBefore(Transformer, Class)
	 * @see #insertCommandTransformerAfter(Transformer, Class)
	 * @see #commandTransformers()
	 * @see #getCommandTransformer(Class)
	 */
	@Final
	@NotLogged
	public synchronized void removeCommandTransformer(Transformer<C> cmdtrafo) {
		// remove drops only the first entry equal to cmdtrafo, so a transformer added twice stays
		// registered once. An unknown or null argument changes nothing.
		if (commandTransformers != null) commandTransformers.remove(cmdtrafo);
	}

	/**
	 * Removes any number of occurences of a certain {@link Listener}{@link #addCommandTransformer(Transformer) command transformer}
	 * from the processing chain which is a subclass or implementation of a certain interface.
	 * <P>
	 * To completely clear out the current command transformers, call {@link #removeCommandTransformers(Class) removeCommandTransformers(null)}.
	 * </P>
	 *
	 * @param trafoClass
	 *            the command transformer classes to remove.
	 * 
	 * @see #addCommandTransformer(Transformer)
	 * @see #removeCommandTransformer(Transformer)
	 * @see #insertCommandTransformerBefore(Transformer, Class)
	 * @see #insertCommandTransformerAfter(Transformer, Class)
	 * @see #commandTransformers()
	 * @see #getCommandTransformer(Class)
	 */
	@Final
	@NotLogged
	public synchronized void removeCommandTransformers(Class<? extends Transformer<C>> trafoClass) {
		if (commandTransformers != null) {
			// Iterating a CopyOnWriteArrayList walks a snapshot, so removing inside the loop
			// throws no ConcurrentModificationException and every original entry is still visited.
			// Duplicates are therefore all removed in turn. A null trafoClass matches every entry;
			// the emptied list is kept rather than reset to null.
			for (Transformer<C> trafo : commandTransformers) {
				if (trafoClass == null || trafoClass.isAssignableFrom(trafo.getClass())) {
					commandTransformers.remove(trafo);
				}
			}
		}
	}

	/**
	 * Inserts a transformer to preprocess the {@link #receiveRaw(DataUnit) command data} into the
	 * processing chain before a specific transformer.
	 * <P>
	 * If trafoClass is <CODE><B>null</B></CODE>, the new transformer is put first; if no such transformer
	 * is currently registered, the new transformer is appended as with {@link #addCommandTransformer(Transformer)}.
	 * </P>
	 *
	 * @param cmdtrafo
	 *            the command transformer to insert;<BR>
	 *            <CODE><B>NULL</B></CODE> is <I>not</I> permitted.
	 * @param trafoClass
	 *            the class (or implemented interface) of the command transformer before which the new one
	 *            is to be inserted.
	 *
	 * @see #addCommandTransformer(Transformer)
	 * @see #removeCommandTransformer(Transformer)
	 * @see #insertCommandTransformerAfter(Transformer, Class)
	 * @see #commandTransformers()
	 * @see #getCommandTransformer(Class)
	 *
	 * @throws NullPointerException
	 *             in case the transformer to add was <CODE><B>NULL</B></CODE>
	 */
	@Final
	@NotLogged
	public synchronized void insertCommandTransformerBefore(Transformer<C> cmdtrafo, Class<? extends Transformer<C>> trafoClass) {
		cmdtrafo.getClass(); // trigger NullPointerException
		// With no list yet there is nothing to search, so the transformer becomes the only entry.
		if (commandTransformers == null) addCommandTransformer(cmdtrafo);
		else {
			int i = 0, size = commandTransformers.size();
			// A null trafoClass leaves i at 0, which puts the new transformer first. Otherwise the
			// scan stops at the first entry whose class is trafoClass or extends or implements it.
			// With no match, i ends at size and add(size, ..) appends. Example: chain [A, B, C]
			// with B matching gives i = 1 and [A, new, B, C].
			if (trafoClass != null) {
				while (i < size && !trafoClass.isAssignableFrom(commandTransformers.get(i).getClass()))
					i++;
			}
			commandTransformers.add(i, cmdtrafo);
		}
	}

	/**
	 * Inserts a transformer to preprocess the {@link #receiveRaw(DataUnit) command data} into the
	 * processing chain after a specific transformer.
	 * <P>
	 * If trafoClass is <CODE><B>null</B></CODE> or no such transformer is currently registered, the new transformer is added as
	 * with {@link #addCommandTransformer(Transformer)}.
	 * </P>
	 *
	 * @param cmdtrafo
	 *            the command transformer to insert;<BR>
	 *            <CODE><B>NULL</B></CODE> is <I>not</I> permitted.
	 * @param trafoClass
	 *            the class (or implemented interface) of the command transformer after which the new one
	 *            is to be inserted.
	 *
	 * @see #addCommandTransformer(Transformer)
	 * @see #removeCommandTransformer(Transformer)
	 * @see #insertCommandTransformerBefore(Transformer, Class)
	 * @see #commandTransformers()
	 * @see #getCommandTransformer(Class)
	 *
	 * @throws NullPointerException
	 *             in case the transformer to add was <CODE><B>NULL</B></CODE>
	 */
	@Final
	@NotLogged
	public synchronized void insertCommandTransformerAfter(Transformer<C> cmdtrafo, Class<? extends Transformer<C>> trafoClass) {
		cmdtrafo.getClass(); // trigger NullPointerException
		// A null trafoClass or a list not yet created both mean appending at the end.
		if (commandTransformers == null || trafoClass == null) addCommandTransformer(cmdtrafo);
		else {
			int i = 0, size = commandTransformers.size();
			while (i < size && !trafoClass.isAssignableFrom(commandTransformers.get(i).getClass()))
				i++;
			// i is the first matching index, or size when nothing matches, and min(i + 1, size)
			// inserts after the match or appends. Example: chain [A, B, C] with A matching gives i
			// = 0 and insertion at 1, so [A, new, B, C]. With no match, i = 3 and the insertion is
			// at 3. Only the first match counts.
			commandTransformers.add(Math.min(i + 1, size), cmdtrafo);
		}
	}

	/**
	 * iterates over the currently added {@link #receiveRaw(DataUnit) receive-data} transformers in the sequence they will be invoked.
	 *
	 * @return an iterator through the currently registered {@link #receiveRaw(DataUnit) receive} preprocessing transformers.
	 *
	 * @see #addCommandTransformer(Transformer)
	 * @see #insertCommandTransformerBefore(Transformer, Class)
	 * @see #insertCommandTransformerAfter(Transformer, Class)
	 * @see #removeCommandTransformer(Transformer)
	 * @see #getCommandTransformer(Class)
	 */
	@Final
	@NotLogged
	public synchronized Iterator<Transformer<C>> commandTransformers() {
		// The iterator of a CopyOnWriteArrayList is a snapshot. Changes made after this call are
		// not seen, and its remove() throws UnsupportedOperationException, so the chain can only
		// be changed through the add, insert and remove methods.
		return (commandTransformers != null) ? commandTransformers.iterator() : new ArrayList<Transformer<C>>(0).iterator();
	}

	/**
	 * Retrieves the first command transformer of a particular class currently
	 * {@link #addCommandTransformer(Transformer) built into the processing chain}.
	 * <P>
	 * If multiple transformers need to be queried or whether transformers shall be
	 * replaced or similar operations are desired, {@link #commandTransformers()} may be
	 * used.
	 * </P>
	 *
	 * @param trafoClass
	 *            the transformer class to retrieve the first appearance of. If this is a
	 *            Class representing an interface, then also an implementation of this
	 *            interface will be accepted.
	 *
	 * @return the transformer, if one of the given <CODE>trafoClass</CODE> could be found;
	 *         or else <CODE><B>NULL</B></CODE> if none could be found.
	 *
	 * @see #addCommandTransformer(Transformer)
	 * @see #insertCommandTransformerBefore(Transformer, Class)
	 * @see #insertCommandTransformerAfter(Transformer, Class)
	 * @see #removeCommandTransformer(Transformer)
	 * @see #commandTransformers()
	 *
	 * @throws NullPointerException
	 *             in case the trafoClass was <CODE><B>NULL</B></CODE> while transformers are registered
	 */
	@Final
	@NotLogged
	@SuppressWarnings("unchecked")
	public synchronized <T extends Transformer<C>> T getCommandTransformer(Class<T> trafoClass) {
		T result = null;
		// Only the first match in chain order is returned. isAssignableFrom lets an interface or
		// superclass match its implementations. trafoClass is dereferenced only when the chain has
		// entries, so a null argument on an empty chain just returns null.
		if (commandTransformers != null) for (Transformer<C> trafo : commandTransformers) {
			if (trafoClass.isAssignableFrom(trafo.getClass())) {
				result = trafoClass.cast(trafo);
				break;
			}
		}
		return result;
	}

	/**
	 * Installs into the processing chain all command transformers listed in the configured
	 * <CODE>CommandTransformers</CODE> section.
	 * <P>
	 * Each entry names a transformer class, which is loaded through the class loader of that section
	 * or else through the one of the current test's origin, and instantiated by its public default
	 * constructor. Entries starting with '<TT>.</TT>' are skipped. Failures are logged.
	 * </P>
	 *
	 * @param section
	 *            the configuration section of this Listener.
	 */
	private final void addConfiguredCommandTransformers(ConfigSection section) {
		// The CommandTransformers value names the section that lists the transformer classes.
		// Without it, "Listener/<simple name>/CommandTransformers" is used, so the value may also
		// point several Listener classes to one shared list.
		final ConfigSection cmdtrafos = getConfiguration().getSection(section.getValue("CommandTransformers",
				Listener.class.getSimpleName() + '/' + ClassUtil.getSimpleClassName(getClass()) + "/CommandTransformers"));
                // Both loaders are resolved before the loop, so they are looked up even when the
                // list has no entries. The second one is the loader of the current test's origin.
                final ClassLoader sectionLoader = (ClassLoader)Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER,cmdtrafos);
                final ClassLoader testSetLoader = (ClassLoader)Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER,getTestContext().getCurrentTest().getOrigin());
		for (String cmdtrafoName : cmdtrafos) {
			Class<? extends Transformer<C>> cmdtrafoClass = null;
			if (!cmdtrafoName.startsWith(".")) // skip dot-prefixed entries
				try {
                                  // The section's own loader is tried first. Only a
                                  // ClassNotFoundException falls back to the test's loader, and a
                                  // second one reaches the outer handler. Class.forName is asked
                                  // to initialize the class, so its static initializers run here;
                                  // an error thrown by them is not among the handled exceptions
                                  // and propagates.
                                  try {
					// asSubclass checks only that the class implements Transformer. The type
					// argument C cannot be checked at runtime, which is why the cast is unchecked.
					cmdtrafoClass = (Class<? extends Transformer<C>>)Class.forName(cmdtrafoName,true,sectionLoader).asSubclass(Transformer.class);
                                  } catch (ClassNotFoundException cnfx) {
                                          cmdtrafoClass = (Class<? extends Transformer<C>>)Class.forName(cmdtrafoName,true,testSetLoader).asSubclass(Transformer.class);
                                  }
					// A non-public class is only logged. Instantiation is still attempted and may
					// then fail with the IllegalAccessException handled below.
					if (!Modifier.isPublic(cmdtrafoClass.getModifiers())) logError("command transformer class " + cmdtrafoName + " is not public (in " + cmdtrafos + ')');
					// getConstructor() finds only a public no-argument constructor. An exception
					// thrown by that constructor arrives wrapped in InvocationTargetException, and
					// its cause is logged. A failed entry is skipped, and the remaining entries
					// are still installed.
					addCommandTransformer(cmdtrafoClass.getConstructor().newInstance());
				} catch (ClassNotFoundException cnfx) {
					logError("command transformer class not found: " + cmdtrafoName + " (neither in TRex framework nor in the .classpath of " + cmdtrafos + ')', cnfx);
				} catch (ClassCastException ccx) {
					logError("command transformer class " + cmdtrafoName + " does not implement interface " + Transformer.class.getName() + " (in " + cmdtrafos + ')', ccx);
				} catch (NoSuchMethodException nsmx) {
					// cmdtrafoClass is never null here, because getConstructor runs only after the
					// class was loaded and cast.
					logError("command transformer class " + cmdtrafoName + " has no public default constructor " + cmdtrafoClass.getSimpleName() + "() (in " + cmdtrafos + ')', nsmx);
				} catch (InstantiationException ix) {
					logError("command transformer class " + cmdtrafoName + " is abstract (in " + cmdtrafos + ')', ix);
				} catch (IllegalAccessException iax) {
					logError("command transformer class " + cmdtrafoName + " has no public default constructor " + cmdtrafoClass.getSimpleName() + "() (in " + cmdtrafos + ')', iax);
				} catch (InvocationTargetException itx) {
					logError("failed to create command transformer " + cmdtrafoName + " (in " + cmdtrafos + ')', itx.getCause());
				}
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	//
	// Response access and transformation
	//
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Keeps track of the registered {@link #receiveRaw(DataUnit) receive} postprocessing plugins.
	 */
	private CopyOnWriteArrayList<Transformer<R>> responseTransformers;

	/**
	 * Adds a transformer to postprocess the {@link #receiveRaw(DataUnit) received response data}.
	 * <P>
	 * The transformer is put first in the chain, so the response transformer added last
	 * is invoked first.
	 * </P>
	 *
	 * @param rsptrafo
	 *            the transformer to add;<BR>
	 *            <CODE><B>null</B></CODE> is <I>not</I> permitted.
	 *
	 * @see #removeResponseTransformer(Transformer)
	 * @see #insertResponseTransformerBefore(Transformer, Class)
	 * @see #insertResponseTransformerAfter(Transformer, Class)
	 * @see #responseTransformers()
	 * @see #getResponseTransformer(Class)
	 *
	 * @throws NullPointerException
	 *             in case the transformer to add was <CODE><B>NULL</B></CODE>
	 */
	@Final
	@NotLogged
	public synchronized void addResponseTransformer(Transformer<R> rsptrafo) {
		rsptrafo.getClass(); // trigger NullPointerException
		if (responseTransformers == null) responseTransformers = new CopyOnWriteArrayList<Transformer<R>>();
		// Index 0 puts the new transformer first, so response transformers run in reverse order of
		// adding. Adding A and then B gives [B, A], and B sees the raw response first. The first
		// transformer added to each chain therefore wraps the exchange outermost.
		responseTransformers.add(0, rsptrafo);
	}

	/**
	 * Removes a {@link Listener}{@link #addResponseTransformer(Transformer) response transformer} from the processing chain.
	 *
	 * @param rsptrafo
	 *            the response transformer to remove.
	 *
	 * @see #addResponseTransformer(Transformer)
	 * @see #removeResponseTransformers(Class)
	 * @see #insertResponseTransformerBefore(Transformer, Class)
	 * @see #insertResponseTransformerAfter(Transformer, Class)
	 * @see #responseTransformers()
	 * @see #getResponseTransformer(Class)
	 */
	@Final
	@NotLogged
	public synchronized void removeResponseTransformer(Transformer<R> rsptrafo) {
		// Same rules as removeCommandTransformer: only the first equal entry is removed, and null
		// or unknown arguments change nothing.
		if (responseTransformers != null) responseTransformers.remove(rsptrafo);
	}

	/**
	 * Removes any number of occurences of a certain {@link Listener}{@link #addResponseTransformer(Transformer) response transformer}
	 * from the processing chain which is a subclass or implementation of a certain interface.
	 * <P>
	 * To completely clear out the current response transformers, call {@link #removeResponseTransformers(Class) removeResponseTransformers(null)}.
	 * </P>
	 *
	 * @param trafoClass
	 *            the response transformer classes to remove.
	 * 
	 * @see #addResponseTransformer(Transformer)
	 * @see #removeResponseTransformer(Transformer)
	 * @see #insertResponseTransformerBefore(Transformer, Class)
	 * @see #insertResponseTransformerAfter(Transformer, Class)
	 * @see #responseTransformers()
	 * @see #getResponseTransformer(Class)
	 */
	@Final
	@NotLogged
	public synchronized void removeResponseTransformers(Class<? extends Transformer<R>> trafoClass) {
		if (responseTransformers != null) {
			// Same snapshot iteration as in removeCommandTransformers; a null trafoClass empties
			// the chain.
			for (Transformer<R> trafo : responseTransformers) {
				if (trafoClass == null || trafoClass.isAssignableFrom(trafo.getClass())) {
					responseTransformers.remove(trafo);
				}
			}
		}
	}

	/**
	 * Inserts a transformer to postprocess the {@link #receiveRaw(DataUnit) received response data}
	 * before a specific transformer.
	 * <P>
	 * If trafoClass is <CODE><B>null</B></CODE>, the new transformer is added as with
	 * {@link #addResponseTransformer(Transformer)}, i.e. put first; if no such transformer is
	 * currently registered, the new transformer is appended at the end.
	 * </P>
	 *
	 * @param rsptrafo
	 *            the response transformer to insert;<BR>
	 *            <CODE><B>NULL</B></CODE> is <I>not</I> permitted.
	 * @param trafoClass
	 *            the class (or implemented interface) of the response transformer before which the new one
	 *            is to be inserted.
	 *
	 * @see #addResponseTransformer(Transformer)
	 * @see #removeResponseTransformer(Transformer)
	 * @see #insertResponseTransformerAfter(Transformer, Class)
	 * @see #responseTransformers()
	 * @see #getResponseTransformer(Class)
	 *
	 * @throws NullPointerException
	 *             in case the transformer to add was <CODE><B>NULL</B></CODE>
	 */
	@Final
	@NotLogged
	public synchronized void insertResponseTransformerBefore(Transformer<R> rsptrafo, Class<? extends Transformer<R>> trafoClass) {
		rsptrafo.getClass(); // trigger NullPointerException
		// Unlike the command variant, a null trafoClass delegates to addResponseTransformer, which
		// also puts the new transformer first.
		if (responseTransformers == null || trafoClass == null) addResponseTransformer(rsptrafo);
		else {
			int i = 0, size = responseTransformers.size();
			// With no match, i ends at size and the new transformer is appended at the end, not
			// put first. Example: [A, B] with B matching gives [A, new, B].
			while (i < size && !trafoClass.isAssignableFrom(responseTransformers.get(i).getClass()))
				i++;
			responseTransformers.add(i, rsptrafo);
		}
	}

	/**
	 * Inserts a transformer to postprocess the {@link #receiveRaw(DataUnit) received response data}
	 * after a specific transformer.
	 * <P>
	 * If trafoClass is <CODE><B>null</B></CODE> or no such transformer is currently registered, the new
	 * transformer is appended at the end.
	 * </P>
	 *
	 * @param rsptrafo
	 *            the response transformer to insert;<BR>
	 *            <CODE><B>NULL</B></CODE> is <I>not</I> permitted.
	 * @param trafoClass
	 *            the class (or implemented interface) of the response transformer after which the new one
	 *            is to be inserted.
	 *
	 * @see #addResponseTransformer(Transformer)
	 * @see #removeResponseTransformer(Transformer)
	 * @see #insertResponseTransformerBefore(Transformer, Class)
	 * @see #responseTransformers()
	 * @see #getResponseTransformer(Class)
	 *
	 * @throws NullPointerException
	 *             in case the transformer to add was <CODE><B>NULL</B></CODE>
	 */
	@Final
	@NotLogged
	public synchronized void insertResponseTransformerAfter(Transformer<R> rsptrafo, Class<? extends Transformer<R>> trafoClass) {
		rsptrafo.getClass(); // trigger NullPointerException
		// With no list yet, addResponseTransformer creates it with the new transformer as its only
		// entry.
		if (responseTransformers == null) addResponseTransformer(rsptrafo);
		else {
			int i = 0, size = responseTransformers.size();
			// A null trafoClass sets i to size, and min(size + 1, size) = size appends, the same
			// as when nothing matches.
			if (trafoClass == null) i = size;
			else while (i < size && !trafoClass.isAssignableFrom(responseTransformers.get(i).getClass()))
				i++;
			responseTransformers.add(Math.min(i + 1, size), rsptrafo);
		}
	}

	/**
	 * iterates over the currently added {@link #receiveRaw(DataUnit) response-data} transformers in the sequence they will be invoked.
	 *
	 * @return an iterator through the currently registered {@link #receiveRaw(DataUnit) receive} postprocessing transformers.
	 *
	 * @see #addResponseTransformer(Transformer)
	 * @see #insertResponseTransformerBefore(Transformer, Class)
	 * @see #insertResponseTransformerAfter(Transformer, Class)
	 * @see #removeResponseTransformer(Transformer)
	 * @see #getResponseTransformer(Class)
	 */
	@Final
	@NotLogged
	public synchronized Iterator<Transformer<R>> responseTransformers() {
		// Same snapshot semantics as commandTransformers(): later changes are not seen, and
		// remove() is unsupported.
		return (responseTransformers != null) ? responseTransformers.iterator() : new ArrayList<Transformer<R>>(0).iterator();
	}

	/**
	 * Retrieves the first response transformer of a particular class currently
	 * {@link #addResponseTransformer(Transformer) built into the processing chain}.
	 * <P>
	 * If multiple transformers need to be queried or whether transformers shall be
	 * replaced or similar operations are desired, {@link #responseTransformers()} may be
	 * used.
	 * </P>
	 *
	 * @param trafoClass
	 *            the transformer class to retrieve the first appearance of. If this is a
	 *            Class representing an interface, then also an implementation of this
	 *            interface will be accepted.
	 *
	 * @return the transformer, if one of the given <CODE>trafoClass</CODE> could be found;
	 *         or else <CODE><B>NULL</B></CODE> if none could be found.
	 *
	 * @see #addResponseTransformer(Transformer)
	 * @see #insertResponseTransformerBefore(Transformer, Class)
	 * @see #insertResponseTransformerAfter(Transformer, Class)
	 * @see #removeResponseTransformer(Transformer)
	 * @see #responseTransformers()
	 *
	 * @throws NullPointerException
	 *             in case the trafoClass was <CODE><B>NULL</B></CODE> while transformers are registered
	 */
	@Final
	@NotLogged
	@SuppressWarnings("unchecked")
	public synchronized <T extends Transformer<R>> T getResponseTransformer(Class<T> trafoClass) {
		T result = null;
		// Same first-match and null rules as getCommandTransformer.
		if (responseTransformers != null) for (Transformer<R> trafo : responseTransformers) {
			if (trafoClass.isAssignableFrom(trafo.getClass())) {
				result = trafoClass.cast(trafo);
				break;
			}
		}
		return result;
	}

	/**
	 * Installs into the processing chain all response transformers listed in the configured
	 * <CODE>ResponseTransformers</CODE> section.
	 * <P>
	 * Each entry names a transformer class, which is loaded through the class loader of that section
	 * or else through the one of the current test's origin, and instantiated by its public default
	 * constructor. Entries starting with '<TT>.</TT>' are skipped. Failures are logged.
	 * </P>
	 *
	 * @param section
	 *            the configuration section of this Listener.
	 */
	private final void addConfiguredResponseTransformers(ConfigSection section) {
		// The ResponseTransformers value names the listing section; the default is
		// "Listener/<simple name>/ResponseTransformers".
		final ConfigSection rsptrafos = getConfiguration().getSection(section.getValue("ResponseTransformers",
				Listener.class.getSimpleName() + '/' + ClassUtil.getSimpleClassName(getClass()) + "/ResponseTransformers"));
                final ClassLoader sectionLoader = (ClassLoader)Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER,rsptrafos);
                final ClassLoader testSetLoader = (ClassLoader)Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER,getTestContext().getCurrentTest().getOrigin());
		// addResponseTransformer puts each new transformer first, so the configured entries run in
		// reverse of their listed order: entries A, B, C give the chain [C, B, A].
		for (String rsptrafoName : rsptrafos) {
			Class<? extends Transformer<R>> rsptrafoClass = null;
			if (!rsptrafoName.startsWith("."))  // skip dot-prefixed entries
				try {
                                  // The same loader order and initialization as for command
                                  // transformers: section loader first, then the test's loader
                                  // only on ClassNotFoundException.
                                  try {
					rsptrafoClass = (Class<? extends Transformer<R>>)Class.forName(rsptrafoName,true,sectionLoader).asSubclass(Transformer.class);
                                  } catch (ClassNotFoundException cnfx) {
                                        rsptrafoClass = (Class<? extends Transformer<R>>)Class.forName(rsptrafoName,true,testSetLoader).asSubclass(Transformer.class);
                                  }
					if (!Modifier.isPublic(rsptrafoClass.getModifiers())) logError("response transformer class " + rsptrafoName + " is not public (in " + rsptrafos + ')');
					// Only a public no-argument constructor is used. A failed entry is logged and
					// skipped, and the remaining entries are still installed.
					addResponseTransformer(rsptrafoClass.getConstructor().newInstance());
				} catch (ClassNotFoundException cnfx) {
					logError("response transformer class not found: " + rsptrafoName + " (neither in TRex framework nor in the .classpath of " + rsptrafos + ')', cnfx);
				} catch (ClassCastException ccx) {
					logError("response transformer class " + rsptrafoName + " does not implement interface " + Transformer.class.getName() + " (in " + rsptrafos + ')', ccx);
				} catch (NoSuchMethodException nsmx) {
					logError("response transformer class " + rsptrafoName + " has no public default constructor " + rsptrafoClass.getSimpleName() + "() (in " + rsptrafos + ')', nsmx);
				} catch (InstantiationException ix) {
					logError("response transformer class " + rsptrafoName + " is abstract (in " + rsptrafos + ')', ix);
				} catch (IllegalAccessException iax) {
					logError("response transformer class " + rsptrafoName + " has no public default constructor " + rsptrafoClass.getSimpleName() + "() (in " + rsptrafos + ')', iax);
				} catch (InvocationTargetException itx) {
					logError("failed to create response transformer " + rsptrafoName + " (in " + rsptrafos + ')', itx.getCause());
				}
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	//
	// Source (target) invocation by specializations
	//
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * The default entry to receive data from the target.
	 * <P>
	 * The command is passed through the registered command transformers, then handed to
	 * {@link #receive(DataUnit)}, and the response is passed through the registered response
	 * transformers. A transformation chain is not continued once its data has become
	 * <CODE><B>NULL</B></CODE>.
	 * </P>
	 *
	 * @param command
	 *            the actual ('inner') data unit to receive a response for.
	 *
	 * @return the generic response to return or <CODE><B>NULL</B></CODE>,
	 *         if none could be determined or generated.
	 *
	 * @throws IOException
	 *             if receiving failed at the interface level.
	 *
	 * @see #receive(DataUnit)
	 */
	@Final
	public synchronized R receiveRaw(C command) throws IOException {
		// pre-process through the registered command transformers:
		if (commandTransformers != null) for (Transformer<C> trafo : commandTransformers) {
			// receiveRaw holds this Listener's monitor for the whole exchange, so add, remove,
			// insert and clone calls from other threads wait until it returns. The null check sits
			// inside the loop: once a transformer returns null, the remaining ones are skipped.
			// The loop walks a snapshot, so a transformer that changes this chain affects only
			// later calls.
			if (command != null) {
				LogUtil.logInvoke(trafo, "transform", command);
				// A RuntimeException or Error is logged and rethrown unchanged, so the chain stops
				// and receive is not called.
				try {
					command = trafo.transform(command);
					LogUtil.logInvocationResult(trafo, "transform", command);
				} catch (RuntimeException rx) {
					LogUtil.logInvocationCaught(trafo, "transform", rx);
					throw rx;
				} catch (Error e) {
					LogUtil.logInvocationCaught(trafo, "transform", e);
					throw e;
				}
			}
		}
		// receive is called even when command is null, whether it was passed in or produced by a
		// transformer, so implementations have to accept null.
		R response = receive(command);
		// post-process through the registered response transformers:
		if (responseTransformers != null) for (Transformer<R> trafo : responseTransformers) {
			// A null response from receive or from a transformer ends post-processing and is
			// returned as null.
			if (response != null) {
				LogUtil.logInvoke(trafo, "transform", response);
				try {
					response = trafo.transform(response);
					LogUtil.logInvocationResult(trafo, "transform", response);
				} catch (RuntimeException rxResponse) {
					LogUtil.logInvocationCaught(trafo, "transform", rxResponse);
					throw rxResponse;
				} catch (Error e) {
					LogUtil.logInvocationCaught(trafo, "transform", e);
					throw e;
				}
			}
		}
		return response;
	}

	/**
	 * The 'prepared' method to receive the actual data from the target.
	 *
	 * @param command
	 *            the data unit to pass to the implementation to receive
	 *            data of type &lt;R&gt; for. The object will have
	 *            passed any registered {@link #receiveRaw(DataUnit) receive} transformers.
	 *
	 * @return the generic response to return or <CODE><B>NULL</B></CODE>,
	 *         if none could be determined or generated.
	 *
	 * @throws IOException
	 *             if sending or receiving failed at the interface level.
	 *
	 * @see #receiveRaw(DataUnit)
	 */
	protected abstract R receive(C command) throws IOException;

	/////////////////////////////////////////////////////////////////////////////

	@Final
	protected void logError(String message) {
		com.melnerio.offcard.trex.core.logging.LogUtil.logError(message);
	}

	@Final
	public void logError(String message, Throwable thrown) {
		com.melnerio.offcard.trex.core.logging.LogUtil.logError(message, thrown);
	}

	@Final
	protected void logWarning(String message) {
		com.melnerio.offcard.trex.core.logging.LogUtil.logWarning(message);
	}

	@Final
	protected void logInfo(String message) {
		com.melnerio.offcard.trex.core.logging.LogUtil.logInfo(message);
	}

	@Final
	protected void logDebug(String message) {
		com.melnerio.offcard.trex.core.logging.LogUtil.logDebug(message);
	}

}
