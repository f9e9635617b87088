package com.melnerio.offcard.xtrex.ats;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestAcceptor;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.LogUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * This class provides a number of helper methods to support an Abstract Test
 * Suite.
 *
 */
public final class ATS {
	
	/**
	 * Denotes the logical TRUE value in the requirement test expression
	 */
	private static final char TOP = '\u22A4';
	/**
	 * Denotes the logical FALSE value in the requirement test expression
	 */
	private static final char BOTTOM = '\u22A5';
	/**
	 * @see Reflector#invoke(Method, Object, Object[])
	 */
	static final Method TEST_ELEMENT_ANCHOR_GET_ELEMENT_CLASS = Reflector.getAccessibleMethod(TestElementAnchor.class, "getElementClass");

	/**
	 * @see #init(ConfigSection, Configuration)
	 * @see #requires(String)
	 */
	static HashSet<String> required = null;
	/**
	 * @see #init(ConfigSection, Configuration)
	 * @see #requires(String)
	 */
	static HashSet<String> notAllowed = null;
	/**
	 * @see #init(ConfigSection, Configuration)
	 * @see #requires(String)
	 */
	static HashSet<String> notRequired = null;
	/**
	 * @see #init(ConfigSection, Configuration)
	 * @see #getParameter(String)
	 */
	static HashMap<String,String> parameters = null;
	/**
	 * @see #init(ConfigSection, Configuration)
	 * @see #isInReducedRequirementSet(String)
	 */
	static HashSet<String> reducedRequirementSet = null;
	/**
	 * @see ReducedRequirementSetController#ReducedRequirementSetController() 
	 */
	static ReducedRequirementSetController reducedRequirementSetController = null;
	/**
	 * @see #ensureInitialized()
	 */
	static Throwable initError = null;
	/**
	 * Instance of {@link Random} with a fixed seed.
	 */
	public static Random randomSeeded = new Random(42);

	/**
	 * Makes an instance private.
	 * 
	 * @throws UnsupportedOperationException
	 *             whenever the constructor is called
	 */
	private ATS() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Tests if the requirement expression <em>expr</em> evaluates to true
	 * with regard to the configured requirements.
	 * <p>
	 * The requirement expression is a textual representation of a boolean
	 * expression of predefined requirement tokens. Whitespace is ignored.
	 * <p>
	 * Supported operators are:
	 * <ul>
	 * <li><code>+</code> for <code>AND</code>
	 * <li><code>,</code> for <code>OR</code>
	 * <li><code>(</code> and <code>)</code> for brackets
	 * </ul>
	 * <p>
	 * The evaluation is performed in the following order:
	 * <ol>
	 * <li>brackets
	 * <li>the tokens, handling tokens prefixed by <tt>#</tt> or <tt>~</tt> specially
	 * <li>the operator "+", that means &quot;AND&quot;
	 * <li>the operator ",", that means &quot;OR&quot;
	 * </ol>
	 * <p>
	 * The requirement tokens are handled as follows:
	 * <dl>
	 * <dt>no prefix</dt><dd>evaluates to Top if the requirement is 'required', to Bottom if it is
	 * 'not allowed' or 'not required'.</dd>
	 * <dt><tt>#</tt></dt><dd>evaluates to Top if the requirement is 'not allowed', to Bottom if it is
	 * 'required' or 'not required'.</dd>
	 * <dt><tt>~</tt></dt><dd>evaluates to Top if the requirement is 'not allowed' or 'not required',
	 * to Bottom if it is 'required'.</dd>
	 * </dl>
	 * Undefined requirements cause an exception. An error is logged if a requirement is not
	 * declared in any @{@link Requires} or @{@link UsedRequirements} of the current test.
	 * 
	 * @param expr
	 *            the requirement expression. This expression is a boolean
	 *            expression containing tokens and the &quot;and&quot; (
	 *            <code>+</code>), &quot;or&quot; (<code>,</code>) operators as
	 *            well as brackets (<code>(</code> and <code>)</code>), for
	 *            instance <code>(optional + explicit) , foo</code>
	 * @return <code>true</code> if the requirement expression evaluates to true
	 *         , in any other case <code>false</code>.
	 * @throws NullPointerException
	 *             if the requirement expression is <code>null</code>
	 * @throws IllegalArgumentException
	 *             if the requirement expression is invalid
	 * @see #init(ConfigSection, Configuration)
	 * @see RequiresAcceptor
	 * @see ReducedRequirementSetController
	 * @see Requires
	 */
	public static boolean requires(String expr) {
		// Lazily runs init from the current test run if RequiresAcceptor has not configured it
		// yet. After a failed init every call rethrows that same failure.
		ensureInitialized();
		LogUtil.logInvoke(ATS.class, "requires", expr);
		try {
			// false: the call comes from test code, so names missing from every @Requires or
			// @UsedRequirements in scope are logged as errors before evaluation.
			boolean ret = requiresInternal(expr, false);
			LogUtil.logInfo("@" + Requires.class.getSimpleName() + "(\"" + expr + "\")="+ ret);
			LogUtil.logInvocationResult(ATS.class, "requires", ret);
			return ret;
		} catch(RuntimeException rx) {
			LogUtil.logInvocationCaught(ATS.class, "requires", rx);
			throw rx;
		} catch(Error e) {
			LogUtil.logInvocationCaught(ATS.class, "requires", e);
			throw e;
		}
	}

	/**
	 * Tests if any requirement of the expression is contained in the reduced requirement set.
	 * 
	 * @param expr
	 *            the requirement expression
	 * @return <code>true</code> if any requirement of the expression is in the reduced
	 *         requirement set, or if no reduced requirement set is configured
	 * @see #requires(String)
	 * @see Requires
	 */
	public static boolean isInReducedRequirementSet(String expr) {
		// With no reduced requirement set configured, every expression counts as included.
		boolean ret = true;
		ensureInitialized();
		ensureReducedRequirementSetHandlingActive();
		if (ATS.reducedRequirementSet != null) {
			HashSet<String> atsSet = new HashSet<>();
			// Operators and the '#' and '~' prefixes are dropped, so "(a + #b), c" yields {a, b,
			// c}. With a reduced set of {b} the result is true, even though b appears negated.
			addToSet(atsSet, expr);
			atsSet.retainAll(reducedRequirementSet);
			ret = !atsSet.isEmpty();
		}
		return ret;
	}

	/**
	 * Returns the value of the global parameter.
	 * 
	 * @param key
	 *            the parameter key
	 * @return the corresponding parameter value.
	 * @throws IllegalArgumentException
	 *             if the parameter key is not known
	 * @see #init(ConfigSection, Configuration)
	 * @see #getParameterWithDefault(String, String)
	 */
	public static String getParameter(String key) {
		ensureInitialized();
		// When a reduced set is configured, this also registers the
		// ReducedRequirementSetController.
		ensureReducedRequirementSetHandlingActive();
		LogUtil.logInvoke(ATS.class, "getParameter", key);
		try {
			String ret = parameters.get(key);
			// A missing key throws; getParameterWithDefault falls back to a default instead.
			if (ret == null) 
				throw new IllegalArgumentException("unknown ATS parameter: '" + key + "'");
			LogUtil.logInfo("ATS-Parameter " + key + '=' + ret);
			LogUtil.logInvocationResult(ATS.class, "getParameter", ret);
			return ret;
		} catch(RuntimeException rx) {
			LogUtil.logInvocationCaught(ATS.class, "getParameter", rx);
			throw rx;
		} catch(Error e) {
			LogUtil.logInvocationCaught(ATS.class, "getParameter", e);
			throw e;
		}
	}
	
	/**
	 * Returns the value of the global parameter.
	 * 
	 * @param key
	 *            the parameter key
	 * @param defaultValue
	 *            the default value to return if there is no
	 *            corresponding parameter value
	 * @return the corresponding parameter value, or the default value
	 *            if the parameter key is not known.  
	 * @see #init(ConfigSection, Configuration)
	 * @see #getParameter(String)
	 */
	public static String getParameterWithDefault(String key, String defaultValue) {
		ensureInitialized();
		ensureReducedRequirementSetHandlingActive();
		LogUtil.logInvoke(ATS.class, "getParameterWithDefault", key, defaultValue);
		try {
			String ret = parameters.get(key);
			if (ret == null) {
				ret = defaultValue;
				LogUtil.logWarning("ATS-Parameter "+key+" not found, using default value " + LogUtil.toString(ret));
			}
			LogUtil.logInvocationResult(ATS.class, "getParameterWithDefault", ret);
			return ret;
		} catch(RuntimeException rx) {
			LogUtil.logInvocationCaught(ATS.class, "getParameterWithDefault", rx);
			throw rx;
		} catch(Error e) {
			LogUtil.logInvocationCaught(ATS.class, "getParameterWithDefault", e);
			throw e;
		}
	}
	
	/**
	 * Invokes {@link #init(ConfigSection, Configuration)} if not already done.
	 */
	static synchronized void ensureInitialized() {
		// Checked before required because init may fail after required has been assigned, leaving
		// it non-null but incomplete. Only a RuntimeException or an Error is ever stored, so one
		// of the two casts applies.
		if (initError != null) {
			if (initError instanceof RuntimeException)
				throw (RuntimeException) initError;
			if (initError instanceof Error)
				throw (Error) initError;
		}
		if (required == null) {
			// The section name built here is "TestAcceptor/RequiresAcceptor", the one
			// RequiresAcceptor is normally configured from.
			Configuration config = TRex.getCurrentTestRun().getConfiguration();
			ConfigSection section = config.getSection(TestAcceptor.class.getSimpleName() + '/' + RequiresAcceptor.class.getSimpleName());
			init(section, config);
		}
	}
	
	/**
	 * Does nothing without a reduced set. Otherwise it reuses a controller already held here or
	 * registered in the context, and creates one only if neither exists. Its constructor stores
	 * itself in reducedRequirementSetController and throws on a second instance. Finally it makes
	 * sure the controller is registered as a test monitor.
	 */
	private static void ensureReducedRequirementSetHandlingActive() {
		if (reducedRequirementSet != null) {
			TestContext context = TRex.getCurrentTestRun().getContext();
			if (reducedRequirementSetController == null) 
				reducedRequirementSetController = context.getTestMonitor(ReducedRequirementSetController.class);
			if (reducedRequirementSetController == null) 
				reducedRequirementSetController = new ReducedRequirementSetController();
			if (!context.isTestMonitorPresent(reducedRequirementSetController))
				context.addTestMonitor(reducedRequirementSetController);
		}
	}

	/**
	 * Is usually only invoked from {@link RequiresAcceptor#configure(ConfigSection, Configuration)}.
	 * 
	 * @param requiresAcceptorSection configuration section, 
	 *        usually reading &quot;TestAcceptor/RequiresAcceptor&quot;
	 * @param allConfig the global configuration
	 * @see RequiresAcceptor#configure(ConfigSection, Configuration)
	 */
	static synchronized void init(ConfigSection requiresAcceptorSection, Configuration allConfig) {
		// Runs once. A later call, even with other sections, changes nothing because required is
		// already set.
		if (required == null) {
			try {
				// By default classic sections are read as well and the prefix is "ATS". The
				// prefixed sections are then "ATS/Required", "ATS/NotAllowed", "ATS/NotRequired",
				// "ATS/ReducedRequirementSet" and "ATS/Parameters".
				boolean classic = requiresAcceptorSection.getValue("SupportClassicATS", true);
				String prefix = requiresAcceptorSection.getValue("SectionPrefix", ATS.class.getSimpleName());
				synchronized (TRex.class) {
					// A non-null required is what marks initialization as done, both here and in
					// ensureInitialized.
					required = new HashSet<>();
					if (classic)
						for (String req : allConfig.getSection("required")) {
							// Duplicates only cause a warning. A name listed in both the classic
							// and the prefixed section counts as a duplicate.
							if (!required.add(req))
								LogUtil.logWarning("requirement \"" + req + "\" is listed twice as being 'required'");
						}
					for (String req : allConfig.getSection(prefix+"/Required")) {
						if (!required.add(req))
							LogUtil.logWarning("requirement \"" + req + "\" is listed twice as being 'required'");
					}

					notAllowed = new HashSet<>();
					if (classic)
						for (String req : allConfig.getSection("not allowed")) {
							if (!notAllowed.add(req))
								LogUtil.logWarning("requirement \"" + req + "\" is listed twice as being 'not allowed'");
						}
					for (String req : allConfig.getSection(prefix+"/NotAllowed")) {
						if (!notAllowed.add(req))
							LogUtil.logWarning("requirement \"" + req + "\" is listed twice as being 'not allowed'");
					}

					notRequired = new HashSet<>();
					if (classic)
						for (String req : allConfig.getSection("not required")) {
							if (!notRequired.add(req))
								LogUtil.logWarning("requirement \"" + req + "\" is listed twice as being 'not required'");
						}
					for (String req : allConfig.getSection(prefix+"/NotRequired")) {
						if (!notRequired.add(req))
							LogUtil.logWarning("requirement \"" + req + "\" is listed twice as being 'not required'");
					}
					
					// Conflicting classifications are only logged, never rejected, and each
					// conflicting pair is logged once from each of its two sets. Such a name still
					// evaluates: a plain token checks required first, while '#' and '~' check
					// notAllowed first.
					for (String req : required) {
						if (notAllowed.contains(req))
							LogUtil.logError("requirement \"" + req + "\" is listed twice, both as being 'required' and as being 'not allowed'");
						if (notRequired.contains(req))
							LogUtil.logError("requirement \"" + req + "\" is listed twice, both as being 'required' and as being 'not required'");
					}

					for (String req : notAllowed) {
						if (required.contains(req))
							LogUtil.logError("requirement \"" + req + "\" is listed twice, both as being 'required' and as being 'not allowed'");
						if (notRequired.contains(req))
							LogUtil.logError("requirement \"" + req + "\" is listed twice, both as being 'not allowed' and as being 'not required'");
					}

					for (String req : notRequired) {
						if (notAllowed.contains(req))
							LogUtil.logError("requirement \"" + req + "\" is listed twice, both as being 'not allowed' and as being 'not required'");
						if (required.contains(req))
							LogUtil.logError("requirement \"" + req + "\" is listed twice, both as being 'required' and as being 'not required'");
					}

					// reducedRequirementSet stays null unless at least one of the sections read is
					// non-synthetic. A non-synthetic but empty section yields an empty set, which
					// makes isInReducedRequirementSet false for every expression.
					if ((classic && !allConfig.getSection("reduced requirement set").isSynthetic()) || !allConfig.getSection(prefix+"/ReducedRequirementSet").isSynthetic()) {
						reducedRequirementSet = new HashSet<>();
						if (classic)
							for (String req : allConfig.getSection("reduced requirement set")) {
								if (!reducedRequirementSet.add(req))
									LogUtil.logWarning("requirement \"" + req + "\" is listed twice in 'reduced requirement set'");
							}
						for (String req : allConfig.getSection(prefix+"/ReducedRequirementSet")) {
							if (!reducedRequirementSet.add(req))
								LogUtil.logWarning("requirement \"" + req + "\" is listed twice as being 'reduced requirement set'");
						}
						// An unclassified reduced-set entry is only logged. It still counts in
						// isInReducedRequirementSet.
						for (String req : reducedRequirementSet) {
							if (!required.contains(req) && !notAllowed.contains(req) && !notRequired.contains(req))
								LogUtil.logError("requirement \"" + req + "\" is listed in 'reduced requirement set', but neither as being 'required', 'not allowed', or 'not required'");
						}
					}

					parameters = new HashMap<>();
					if (classic) {
						ConfigSection valSection = allConfig.getSection("parameters");
						for (String key : valSection.getKeys()) 
							parameters.put(key, valSection.getValue(key));
					}
					// Filled after the classic "parameters" section, so a key present in both
					// takes the prefixed value.
					ConfigSection valSection = allConfig.getSection(prefix+"/Parameters");
					for (String key : valSection.getKeys()) 
						parameters.put(key, valSection.getValue(key));
				}
			} catch (RuntimeException rx) {
				// Kept so that ensureInitialized rethrows this failure on every later call instead
				// of retrying.
				ATS.initError = rx;
				throw rx;
			} catch (Error e) {
				ATS.initError = e;
				throw e;
			}
		}
	}
	
	
	/**
	 * Evaluates the requirement expression. Additionally, if parameter <em>fromAnnotation</em> is <code>false</code>
	 * it checks for consistency against {@link Requires} and {@link UsedRequirements}.
	 * 
	 * @param expr the requirement expression
	 * @param fromAnnotation whether this statement is passed from @{@link Requires} or {@link #requires(String)}
	 * @see #requires(String)
	 * @see RequiresAcceptor#accept(TestElement, Requires)
	 */
	static boolean requiresInternal(String expr, boolean fromAnnotation) {
		StringBuilder exprBuilder = new StringBuilder(expr.length());
		ensureReducedRequirementSetHandlingActive();
		if (!fromAnnotation) {
			TestContext context = TRex.getCurrentTestRun().getContext();
			TestElementAnchor testAnchor = context.getCurrentTest();
			HashSet<String> actualExpr = new HashSet<>();
			HashSet<String> reqs = new HashSet<>();
			HashSet<String> visited = new HashSet<>();
			// Read before the loop below, which walks testAnchor up through its parents until it
			// becomes null.
			Class<?> curTestClazz = (Class<?>) Reflector.invoke(TEST_ELEMENT_ANCHOR_GET_ELEMENT_CLASS, testAnchor);
			addToSet(actualExpr, expr);
			// Collects @Requires from the current test and all its ancestors.
			for ( ; testAnchor != null ; testAnchor = testAnchor.getParent()) {
				Requires requires;
				if ((requires = testAnchor.getElementAnnotation(Requires.class)) != null) 
					addToSet(reqs, requires.value());
			}
			collectUsedRequirements(reqs, visited, curTestClazz);
			// Only one undeclared name is reported, an arbitrary one from the HashSet. Evaluation
			// goes on regardless.
			if (!reqs.containsAll(actualExpr)) {
				actualExpr.removeAll(reqs);
				LogUtil.logError("requirement \"" + actualExpr.iterator().next() + "\" is not declared in any @" + Requires.class.getSimpleName() +" or @" + UsedRequirements.class.getSimpleName() + " on " + context.getCurrentTest().getPlainElementName());
			}
		}
		// Removes all whitespace, so "(a + b) , c" becomes "(a+b),c". Note that "a b" becomes the
		// single token "ab".
		for (String chunk : expr.split("\\s")) 
			exprBuilder.append(chunk);
		return parseExpression(exprBuilder.toString(), expr);
	}
	
	/**
	 * Replaces operators, brackets and prefixes by spaces and adds every remaining name;
	 * "(a+#b),~c" adds a, b and c. The length check skips the empty first element that split
	 * returns for leading whitespace.
	 */
	static void addToSet(HashSet<String> set, String str) {
		for (String str2 : str.replaceAll("[()+,#~]", " ").split("\\s+"))
			if (str2.trim().length() > 0)
				set.add(str2.trim());
	}
	
	/**
	 * Collects the requirements declared by {@link UsedRequirements} on the class, its superclasses
	 * and the classes and methods referenced there.
	 */
	static void collectUsedRequirements(HashSet<String> reqs, HashSet<String> visited, Class<?> clazz) {
		// visited stops cycles through classesUsingATS, methodsUsingATS and superclasses. Classes
		// are keyed by name and methods by "Class..method", so both kinds share one set. Recursion
		// ends at the null superclass of Object or of an interface.
		if (clazz == null || visited.contains(clazz.getName())) 
			return;
		visited.add(clazz.getName());
		UsedRequirements usedRequirements;
		if ((usedRequirements = clazz.getAnnotation(UsedRequirements.class)) != null) {
			for (String expr : usedRequirements.value()) 
				addToSet(reqs, expr);
			for (Class<?> usedATSClazz : usedRequirements.classesUsingATS()) 
				collectUsedRequirements(reqs, visited, usedATSClazz);
			for (MethodUsingATS usedATS : usedRequirements.methodsUsingATS()) 
				collectUsedRequirements(reqs, visited, usedATS.clazz(), usedATS.method());
		}
		collectUsedRequirements(reqs, visited, clazz.getSuperclass());
	}

	/**
	 * Collects the requirements declared by {@link UsedRequirements} on the methods with the given name
	 * in the class and its superclasses.
	 */
	private static void collectUsedRequirements(HashSet<String> reqs, HashSet<String> visited, Class<?> clazz, String method) {
		if (clazz == null) 
			return;
		String name = clazz.getName()+".."+method;
		if (visited.contains(name)) 
			return;
		visited.add(name);
		UsedRequirements usedRequirements;
		// Every declared overload with this name contributes its annotation. Inherited
		// declarations are reached through the superclass recursion below.
		for (Method anyMethod : clazz.getDeclaredMethods()) 
			if (anyMethod.getName().equals(method) && (usedRequirements = anyMethod.getAnnotation(UsedRequirements.class)) != null) {
				for (String expr : usedRequirements.value()) 
					addToSet(reqs, expr);
				for (Class<?> usedATSClazz : usedRequirements.classesUsingATS()) 
					collectUsedRequirements(reqs, visited, usedATSClazz);
				for (MethodUsingATS usedATS : usedRequirements.methodsUsingATS()) 
					collectUsedRequirements(reqs, visited, usedATS.clazz(), usedATS.method());
			}
		collectUsedRequirements(reqs, visited, clazz.getSuperclass(), method);
	}

	/**
	 * Parses the specified expression.
	 * <p>
	 * Special treatment is paid to '#' and '~' prefixed tokens.
	 * The other expression tokens are treated as is.
	 * 
	 * @param expression the expression to parse
	 * @param originalExpression the original expression, used in error messages
	 * @return the boolean result
	 * @throws IllegalArgumentException if there were any syntax errors in the expression
	 */
	private static boolean parseExpression(String expression, String originalExpression) {
		int pos;
		char op1, op2;
		
		// start with processing all round brackets
		for (pos = expression.lastIndexOf('('); pos >= 0; pos = expression.lastIndexOf('(')) {
			// The last '(' has no '(' after it, so the first ')' after it closes it. Groups are
			// therefore reduced innermost first, each to one TOP or BOTTOM character; in
			// "(a,(b+c))", "(b+c)" goes first. A ')' without '(' stays inside a token and is
			// reported as an undefined requirement.
			int end = expression.indexOf(')', pos);
			if (end < 0)
				throw new IllegalArgumentException("bracket mismatch in expression '" + originalExpression + "'");
			expression = expression.substring(0, pos) + (parseExpression(expression.substring(pos + 1, end), originalExpression) ? TOP : BOTTOM) + expression.substring(end + 1);
		}
		
		// now first process all # and ~, before calculating the rest of the string
		StringTokenizer tokenizer = new StringTokenizer(expression, "+,\u22A4\u22A5", true);
		StringBuilder replacedExpression = new StringBuilder(expression.length());
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			char c1;
			// Only one-character tokens can match an operator. A one-letter requirement name falls
			// out of the switch and is looked up like any other.
			c1 = (token.length() == 1) ? token.charAt(0) : 0;
			switch (c1) {
				// ignore the other expresions at this point, they need further processing
				case '+': case ',': case TOP: case BOTTOM: 
					replacedExpression.append(c1);
					continue;
			}
			
			// process the # and ~ prefixes now
			if (token.startsWith("#")) {
				// Only one prefix is stripped, and only at the start of a token, so "##a" looks up
				// "#a".
				token = token.substring(1);
				if (notAllowed.contains(token)) {
					replacedExpression.append(TOP);
				} else {
					// assert that T or Bot is really defined
					if (required.contains(token) || notRequired.contains(token))
						replacedExpression.append(BOTTOM);
					else
						throw new IllegalArgumentException("undefined requirement '" + token + "' in expression '" + originalExpression + "'");
				}
				continue;
			} else if (token.startsWith("~")) {
				token = token.substring(1);
				if (notAllowed.contains(token) || notRequired.contains(token)) { // note that the expression is negated!
					replacedExpression.append(TOP);
				} else {
					// assert that T is really defined
					if (required.contains(token))
						replacedExpression.append(BOTTOM);
					else
						throw new IllegalArgumentException("undefined requirement '" + token + "' in expression '" + originalExpression + "'");
				}
				continue;
			} else {
				// evaluate the token itself
				if (required.contains(token)) {
					replacedExpression.append(TOP);
				} else if (notAllowed.contains(token) || notRequired.contains(token)) {
					replacedExpression.append(BOTTOM);
				} else {
					throw new IllegalArgumentException("undefined requirement '" + token + "' in expression '" + originalExpression + "'");
				}
				continue;
			}
		}
		
		// Only TOP, BOTTOM, '+' and ',' remain. '+' is reduced before ',', so AND binds tighter.
		// Each step replaces three characters with one, right to left. With a and c required and b
		// not, "a+b,c" becomes TOP+BOTTOM,TOP, then BOTTOM,TOP, then TOP.
		expression = replacedExpression.toString();
		
		// handle all + and , now
		for (pos = expression.lastIndexOf('+'); pos >= 0; pos = expression.lastIndexOf('+')) {
			// Two adjacent operators fail in the checks below, e.g. "a++b" reports '+' before '+'.
			if (pos == 0)
				throw new IllegalArgumentException("incorrectly starting with '+' in expression '" + originalExpression + "'");
			if (pos == expression.length() - 1)
				throw new IllegalArgumentException("incorrectly terminating with '+' in expression '" + originalExpression + "'");
			op1 = expression.charAt(pos - 1);
			op2 = expression.charAt(pos + 1);
			if (op1 != TOP && op1 != BOTTOM)
				throw new IllegalArgumentException("incorrect '" + op1 + "' before '+' in expression '" + originalExpression + "'");
			if (op2 != TOP && op2 != BOTTOM)
				throw new IllegalArgumentException("incorrect '" + op2 + "' after '+' in expression '" + originalExpression + "'");
			expression = expression.substring(0, pos - 1) + ((op1 == TOP && op2 == TOP) ? TOP : BOTTOM) + expression.substring(pos + 2);
		}
		for (pos = expression.lastIndexOf(','); pos >= 0; pos = expression.lastIndexOf(',')) {
			if (pos == 0)
				throw new IllegalArgumentException("incorrectly starting with ',' in expression '" + originalExpression + "'");
			if (pos == expression.length() - 1)
				throw new IllegalArgumentException("incorrectly terminating with ',' in expression '" + originalExpression + "'");
			op1 = expression.charAt(pos - 1);
			op2 = expression.charAt(pos + 1);
			if (op1 != TOP && op1 != BOTTOM)
				throw new IllegalArgumentException("incorrect '" + op1 + "' before ',' in expression '" + originalExpression + "'");
			if (op2 != TOP && op2 != BOTTOM)
				throw new IllegalArgumentException("incorrect '" + op2 + "' after ',' in expression '" + originalExpression + "'");
			expression = expression.substring(0, pos - 1) + ((op1 == TOP || op2 == TOP) ? TOP : BOTTOM) + expression.substring(pos + 2);
		}
		
		// now one character must remain, error otherwise
		if (expression.length() != 1)
			throw new IllegalArgumentException("syntax error in expression '" + originalExpression + "'");
		
		// analyze the remaining character
		switch (expression.charAt(0)) {
			// Reached only with exactly one character left. An empty expression or empty brackets
			// leave none, and adjacent operands such as "(a)(b)" leave two; both throw a syntax
			// error.
			case TOP:
				return true;
			case BOTTOM:
				return false;
			default:
				throw new IllegalArgumentException("syntax error in expression '" + originalExpression + "'");
		}
	}
}
