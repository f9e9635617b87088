package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.logging.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/** The abstract ParameterTestCase class which will be base for each parameter based Testcase.
 *<p>
 * This class decides which parameter sets of the test case are executed.<br>
 * The filter criteria can be passed in 2 ways:<br>
 * <i>1st way:</i> via a counter.<br>
 * The Testcase section of the configuration will be investigated for the entry <b>ExecuteParamTestCounter</b>
 * e.g.: [Testcase/DemoEncryptionTEST_3DES]<br>
 *       ExecuteParamTestCounter=first<br>
 *       ShowSkipped=true
 *
 * <p>
 * <i>Meaning of counter list patterns:</i>
 * <p><code>ExecuteParamTestCounter=&lt;value&gt;</code>
 *   <dl>
 *     <dt><code>first</code></dt>
 *     <dd>execution of parameter sets with instance (counter) &lt;=1 </dd>
 *     <dt><code>all</code></dt>
 *     <dd>execution of all parameter sets. This is the default behaviour in case the entry is not present in the configuration</dd>
 *     <dt>a single number</dt>
 *     <dd>execution of parameter sets with exactly this instance (counter). Example: 7 - execute only instance 7</dd>
 *     <dt>a list of comma-separated numbers</dt>
 *     <dd>execution of parameter sets with an instance (counter) equal to one of these values. Example: 3,5,1 - execute instances 3,5,1</dd>
 *     <dt>a comma-separated list or a single entry with hyphens</dt>
 *     <dd>execution of the instances matching these defined ranges. Example: 10-50 - execute instances from instance 10 to 50</dd>
 *   </dl>
 *   In case the range pattern or the comma-separated list includes entries which do not meet the parsing rules (not numeric),
 *   the parameter set will be executed.
 *
 * <p>
 * <i>2nd way:</i> via parameter filters.<br>
 * If the configuration section <code>Filter/&lt;canonical class name&gt;</code> is
 * not empty, no configuration of <b>ExecuteParamTestCounter</b> is used:
 * <pre>[Filter/com.example.MyParameterTest]
 *  &amp;&amp;PUBKEYLEN=KeyLen3072&amp;&amp;PIN1LEN=PinLen18</pre>
 *
 * <p>
 * One line contains one or several filters, separated by &amp;&amp;.
 * Each filter is a name/value pair separated by an '=' character.
 * A parameter set is executed if all filters of at least one line match its
 * parameter values. If a filter names an unknown parameter, the parameter set is executed.
 *</p>
 * <p>
 * The parameter indices that were not executed are omitted from the log as default, but shown if the entry "ShowSkipped=true"
 * is kept in the same section like the filter entries.
 *</p>
 */
public abstract class ParameterTestCase<P extends ParameterTestCounter> extends TestCase implements ParameterFilter<P>{

	/** Test counter. **/
	protected ParameterTestCounter testCounter;

	/** showSkipped Flag **/
	private boolean showSkipped = false;

	/** key ShowSkipped **/
	private String keyShowSkipped = "ShowSkipped";

	/** Creates a new parameter test case with its counter incremented once. */
	public ParameterTestCase() {
		// The counter is incremented once before any filtering.
		testCounter = new ParameterTestCounter();
		testCounter.increment();
	}

	/**
	 * Returns the counter within the set of parameter combinations that we are currently testing.
	 * @return the counter of the parameter combination currently tested
	 */
	public int getTestCounter(){ return testCounter.get();}

	/**{@inheritDoc}
	 * Some logging is done here to document the used configuration.
	 */
	@Override
	public Result preprocessing() throws Exception {
		// The current parameters are logged in filter-line syntax, so the line can be copied into
		// the filter section.
		logInfo("[" + getParameterFilterSectionName() + "]\n" + getCurrentParameterFilter());
		logInfo("["+getCounterFilterSectionName()+"]\n"+
				"ExecuteParamTestCounter="+testCounter.get());
		return Result.OK;
	}

	/**{@inheritDoc}
	 * <p>
	 *  The creation of the context is delegated to the {@link ParameterTestCounter} class.
	 *  If you would like to create subclasses of <code>ParameterTestCounter</code>
	 *  please override this method.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public P createFilterContext(){
		return (P) new ParameterTestCounter();
	}

	/**{@inheritDoc}
	 * This method uses the parameter filter or the test counter to find out whether to execute the test.
	 */
	@Override
	public boolean acceptParameterValues(P parameterTestCounter){
		// the passed counter replaces the field testCounter
		int counter = parameterTestCounter.increment();

		// The counter passed in replaces the field after its increment, so getTestCounter reports
		// the number of this parameter set.
		testCounter=parameterTestCounter;

		// check for parameter based filtering ...
		ConfigSection fqdnSection = getConfiguration().getSection(getParameterFilterSectionName());
		// A non-empty filter section takes precedence, and ExecuteParamTestCounter is then
		// ignored.
		if (!fqdnSection.isEmpty()) return filterByParameters(fqdnSection);

		// ... else only check the counter
		return filterByCounter(counter);
	}

	/**
	 * Lists the current parameter values in filter syntax, without logging.
	 *
	 * @return the name=value pairs of the current parameters, separated by &amp;&amp;
	 */
	public String getCurrentParameterFilter() {
		StringBuilder result = new StringBuilder();

		for (TestElementAnchor.ParameterInfo parameter : getAnchor().getParameterInfo()) {
			// Every pair is prefixed with "&&", and the first two characters are deleted
			// afterwards, giving for example "A=1&&B=2". With no parameters, the result is an
			// empty string.
			result.append("&&");
			result.append(parameter.getName());
			result.append("=");
			result.append(LogUtil.toString(parameter.getValue(),parameter.getLogFormat(),true));
		}
		result.delete(0, 2);
		return result.toString();
	}

	/**
	 * Returns the name of the configuration section holding the parameter filters.
	 *
	 * @return the name of the filter section
	 */
	public String getParameterFilterSectionName() {
		return "Filter/" + this.getClass().getCanonicalName();
	}

	/**{@inheritDoc}  The implementation of this method has no effect.*/
	@Override
	public void customizeNameAndID(String[] parameters,
			ParameterTestCounter parameterTestCounter) {
	}

	/** Returns the name of the configuration section holding the counter filter. */
	private String getCounterFilterSectionName() {
		return "Testcase/"+this.getClass().getSimpleName();
	}

	/** Decides by the parameter filters whether to execute the current parameter set. */
	private boolean filterByParameters(ConfigSection fqdnSection){

		List<Map<String,String>> lines = new ArrayList<Map<String,String>>();
		Map<String,String> keysValues = null;
		boolean filterDoIt=true;
		String nextToken;

		//	fetch the filter ShowSkipped
		if(fqdnSection.containsKey(keyShowSkipped)){
			showSkipped = fqdnSection.getValue(keyShowSkipped,showSkipped);
		}
		for (String nextLine:fqdnSection){
			// ShowSkipped entries are not filter lines.
			if (nextLine.startsWith(keyShowSkipped)) continue;
			// StringTokenizer treats "&&" as a set of delimiter characters, so a single '&' also
			// separates, and a leading "&&" yields no empty token.
			StringTokenizer paramTokenizer = new StringTokenizer(nextLine, "&&");
			keysValues = new HashMap<String,String>();
			while (paramTokenizer.hasMoreElements()){
				nextToken = paramTokenizer.nextToken();
				StringTokenizer keyValueTokenizer = new StringTokenizer(nextToken, "=");
				while (keyValueTokenizer.hasMoreElements()){
					String key = keyValueTokenizer.nextToken();
					String value = keyValueTokenizer.hasMoreElements() ? keyValueTokenizer.nextToken() : null;
					keysValues.put(key, value);
				}
			}
			lines.add(keysValues);
		}

		// Lines combine by OR and entries within a line by AND. The first line whose entries all
		// match stops the search. A parameter name not found raises NoSuchFieldException, which
		// counts as a match.
		mapIteratorLabel : for (Map<String,String> line : lines) { entrySetIteratorLabel : for (Map.Entry<String, String> item : line.entrySet()) {
			try{
				String key = item.getKey();
				String value = item.getValue();
				TestElementAnchor.ParameterInfo paramInfo = null;
				for (TestElementAnchor.ParameterInfo parameter : getAnchor().getParameterInfo()) {
					if (key.equals(parameter.getName())){
						paramInfo = parameter;
						break ;
					}
				}
				if (paramInfo==null) throw new NoSuchFieldException();
				// Values are formatted exactly as in getCurrentParameterFilter, so values copied
				// from the log compare equal.
				filterDoIt = value.equals(LogUtil.toString(paramInfo.getValue(),paramInfo.getLogFormat(),true));
			}catch (Exception e){
				logInfo("Filtering of " + getAnchor().getPlainElementID() + " " +getCurrentParameterFilter() + " failed, executing ...");
				filterDoIt = true;
			}
			// A mismatch abandons this line and moves on to the next one.
			if (filterDoIt == false) {
				break entrySetIteratorLabel;
			}
		}
			if (filterDoIt == true) {
				break mapIteratorLabel;
			}
		}

		//	log information
		if ((!filterDoIt) && (showSkipped)) {
			logInfo("Skip Filter for " + getAnchor().getPlainElementID() + " " +getCurrentParameterFilter());
		}

		return filterDoIt;
	}

	/** Decides by the configured counter list whether to execute the current parameter set. */
	private boolean filterByCounter(int counter){
		boolean counterDoIt;
		//	get and fetch the filter keywords
		ConfigSection mySection = getConfiguration().getSection(getCounterFilterSectionName());
		// A missing entry defaults to "all".
		String toExecute = mySection.getValue("ExecuteParamTestCounter", "all");

		showSkipped = mySection.getValue(keyShowSkipped,showSkipped);

		//	check the values
		//  assume all
		counterDoIt = true;
		if (toExecute.equalsIgnoreCase("all")) {
			counterDoIt = true;
		}else if (toExecute.equalsIgnoreCase("first")){
			// "first" accepts only counters up to 1.
			if (counter>1)	counterDoIt = false;
		}else{
			//	get the values
			StringTokenizer st = new StringTokenizer(toExecute, ",");
			String item="";
			int n=-1;
			int n1, n2;
			// The first item that matches accepts the set. The flag is reset to false at the start
			// of each item.
			exceptionLabel : while (st.hasMoreElements()) {
				counterDoIt = false;
				item = st.nextToken().trim();
				// 	check range
				if (item.contains("-")) {
					StringTokenizer st2 = new StringTokenizer(item, "-");
					// A range such as "10-50" is inclusive at both ends. An item with a hyphen but
					// not exactly two tokens, such as "-5", sets the flag to true.
					if (st2.countTokens()  == 2) {
						try {
							n1 = Integer.parseInt(st2.nextToken().trim());
							n2 = Integer.parseInt(st2.nextToken().trim() );
							//get the entries from the range out of a comma-separated list
							if ((counter >= n1) && (counter <= n2)) {
								counterDoIt = true;
								break exceptionLabel;
							}
						}
						catch (Exception e) {
							counterDoIt = true;
							break exceptionLabel;
						}
					}else {
						counterDoIt = true;
						break exceptionLabel;
					}
				}else{
					// check single value
					try {
						n = Integer.parseInt(item);
						if (n == counter) {
							counterDoIt = true;
							break exceptionLabel;
						}
					}
					catch (Exception e) {
						//	Something went wrong here, run all filter
						counterDoIt = true;
						break exceptionLabel;
					}
				}
			}
		}

		//	log information
		if ((!counterDoIt) && (showSkipped)) {
			// The skip message is logged only when ShowSkipped is set.
			logInfo("Skipping ExecuteParamTestCounter=" + testCounter.get());
		}

		return counterDoIt;
	}

}
