package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Factory;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.LogUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * <P>
 * A <B>MultiInterfaceTerminal</B> shall be used to harness targets or test tools which support
 * more than one interface type directly.
 * </P>
 *
 * <P>
 * A MultiInterfaceTerminal does not provide a Session of its own; {@link #createSession(TestContext)}
 * always throws. Instead, its implementations create single-interface member terminals through
 * {@link #createSingleInterfaceTerminal(MultiInterfaceTerminal, Class, String)} or
 * {@link #createSingleInterfaceTerminal(MultiInterfaceTerminal, Class, String, String)}.
 * </P>
 *
 * <HR>
 *
 * @see Configurable
 */
public abstract class MultiInterfaceTerminal<TS extends Session<TC,TR,TI>, TC extends DataUnit, TR extends Response<TR,?>, TI>
  extends Terminal<Session<DataUnit,NoResponse,Object>, DataUnit, NoResponse, Object, TS, TC, TR, TI> {

	/**
	 * The class loader retrieval method from the {@link ConfigSection} class.
	 * <P>
	 * Used to load the configured terminal classes through the class loader of their section.
	 * </P>
	 */
	private static final Method CONFIG_SECTION_GET_CLASS_LOADER = Reflector.getAccessibleMethod(ConfigSection.class,"getClassLoader");

	/**
	 * Creates a new MultiInterfaceTerminal.
	 *
	 * @param subtype
	 *        the subtype of this terminal
	 */
	protected MultiInterfaceTerminal(String subtype) {super(subtype);}

	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Not supported for a MultiInterfaceTerminal.
	 *
	 * @throws UnsupportedOperationException
	 *         always
	 */
	@Override
	@Final
	public Session<DataUnit, NoResponse, Object> createSession(TestContext context) { throw new UnsupportedOperationException("cannot create target session for " + ClassUtil.getSimpleClassName(getClass())); }

	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns a MultiInterfaceTerminal.
	 *
	 * @param type
	 *        the terminal type to look up
	 *
	 * @return the {@link MultiInterfaceTerminal} returned by
	 *         <CODE>Terminal.getInstance(type, MultiInterfaceTerminal.class)</CODE>
	 */
	public static MultiInterfaceTerminal<?, ?, ?, ?> getInstance(String type) { return Terminal.getInstance(type,MultiInterfaceTerminal.class); }

	/**
	 * Returns a MultiInterfaceTerminal.
	 *
	 * @param alias
	 *        the terminal alias to look up
	 *
	 * @return the {@link MultiInterfaceTerminal} returned by
	 *         <CODE>Terminal.getInstanceByAlias(alias, MultiInterfaceTerminal.class)</CODE>
	 */
	public static MultiInterfaceTerminal<?, ?, ?, ?> getInstanceByAlias(String alias) { return Terminal.getInstanceByAlias(alias,MultiInterfaceTerminal.class); }

	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a subordinate terminal of the given class through the {@link Factory}.
	 *
	 * @param mit
	 *        the MultiInterfaceTerminal the new terminal belongs to
	 * @param clazz
	 *        the class of the terminal to create
	 * @param subtype
	 *        the subtype of the terminal to create
	 *
	 * @return the created terminal
	 */
	protected static final <T extends Terminal<?, ?, ?, ?, ?, ?, ?, ?>> T createSingleInterfaceTerminal(MultiInterfaceTerminal<?, ?, ?, ?> mit, Class<T> clazz, String subtype) {
		// The call, its result and any RuntimeException or Error are logged; exceptions are
		// rethrown unchanged.
		LogUtil.logInvoke(MultiInterfaceTerminal.class,"createSingleInterfaceTerminal", clazz, mit, subtype);
		try {
			T result = Factory.getInstance(clazz, mit, subtype);
			LogUtil.logInvocationResult(MultiInterfaceTerminal.class,"createSingleInterfaceTerminal", result);
			return result;
		} catch (RuntimeException rx) {
			LogUtil.logInvocationCaught(MultiInterfaceTerminal.class,"createSingleInterfaceTerminal", rx);
			throw rx;
		} catch (Error e) {
			LogUtil.logInvocationCaught(MultiInterfaceTerminal.class,"createSingleInterfaceTerminal", e);
			throw e;
		}
	}

	/**
	 * Creates a subordinate terminal whose class is configured for <CODE>maintype</CODE>.
	 * <P>
	 * The class name is looked up under <CODE>maintype</CODE> in the <CODE>Terminal</CODE> section of
	 * the current test run's configuration and loaded through that section's class loader. The
	 * terminal is then created through the {@link Factory}; if it is {@link Configurable}, it is
	 * configured from the section <CODE>Terminal/<I>maintype</I></CODE>. Problems are logged.
	 * </P>
	 *
	 * @param mit
	 *        the MultiInterfaceTerminal the new terminal belongs to
	 * @param clazz
	 *        the class the configured terminal class has to be a subclass of
	 * @param maintype
	 *        the main type to determine the terminal class with the configuration
	 * @param subtype
	 *        the subtype of the terminal to create
	 *
	 * @return the created terminal
	 */
	protected static final <T extends Terminal<?, ?, ?, ?, ?, ?, ?, ?>> T createSingleInterfaceTerminal(MultiInterfaceTerminal<?, ?, ?, ?> mit, Class<T> clazz, String maintype, String subtype) {
		LogUtil.logInvoke(MultiInterfaceTerminal.class,"createSingleInterfaceTerminal", clazz, mit, maintype, subtype);
		try {
                        Class<? extends T> lookupClass = null;
			// The class name is read from the current test run's "Terminal" section, not from a
			// section of this terminal, so every caller looks types up in the same table.
			ConfigSection lookupSection = TRex.getCurrentTestRun().getConfiguration().getSection(Terminal.class.getSimpleName());
			String match = lookupSection.getValue(maintype, (String)null);
                        // Only this section's loader is used. Unlike the Listener transformers,
                        // there is no fallback to the test's loader.
                        ClassLoader matchLoader = (ClassLoader)Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER,lookupSection);
			if (match == null) LogUtil.logError("no match of class " + ClassUtil.getSimpleClassName(clazz) + " for type '" + maintype + "' found in " + lookupSection);
                        try {
                          // Class.forName initializes the class, so its static initializers run
                          // here. asSubclass rejects a class outside clazz's hierarchy with
                          // ClassCastException. Load and cast failures are logged, not thrown, and
                          // lookupClass then stays null.
                          lookupClass = Class.forName(match,true,matchLoader).asSubclass(clazz);
                          // A non-public class is only logged and is still passed to the Factory.
                          if (!Modifier.isPublic(lookupClass.getModifiers())) LogUtil.logError("class " + match + " for type '" + maintype + "' is not public (from " + lookupSection + ')');
                        } catch (ClassNotFoundException cnfx) {
                          LogUtil.logError("class not found: " + match + " (for type '" + maintype + "' from " + lookupSection + ')');
                        } catch (ClassCastException ccx) {
                          LogUtil.logError("class " + match + " is not of type " + ClassUtil.getSimpleClassName(clazz) + " (for type '" + maintype + "' from " + lookupSection + ')');
                        }
			T result = Factory.getInstance(lookupClass,mit,subtype);
			// Configuration happens after creation, from "Terminal/" + maintype; for maintype
			// "Reader" that is "Terminal/Reader". Any exception from configure is logged, and the
			// terminal is still returned.
			if (result instanceof Configurable) {
                                Configuration cfg = TRex.getCurrentTestRun().getConfiguration();
				ConfigSection cfgSection = cfg.getSection(Terminal.class.getSimpleName() + '/' + maintype);
                                try {
                                  ((Configurable)result).configure(cfgSection,cfg);
                                } catch (Exception x) {
                                  LogUtil.logError("failed to configure class " + ClassUtil.getSimpleClassName(lookupClass) + " from " + cfgSection,x);
                                }
			}
			LogUtil.logInvocationResult(MultiInterfaceTerminal.class,"createSingleInterfaceTerminal", result);
			return result;
		} catch (RuntimeException rx) {
			LogUtil.logInvocationCaught(MultiInterfaceTerminal.class,"createSingleInterfaceTerminal", rx);
			throw rx;
		} catch (Error e) {
			LogUtil.logInvocationCaught(MultiInterfaceTerminal.class,"createSingleInterfaceTerminal", e);
			throw e;
		}
	}

}
