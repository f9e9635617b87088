package com.melnerio.offcard.trex.core;

/**
 * Filters the value combinations of a parameterized test element.
 * @param <C> the type of the filter context
 */
public interface ParameterFilter<C>
{
	/**
	 * @return a new context, shared by the calls for one element
	 */
	C createFilterContext();

	/**
	 * @param context the filter context
	 * @return {@code true} if the current parameter values are to be run
	 */
	boolean acceptParameterValues(C context);

	/**
	 * Customizes the name and ID of the current run.
	 * @param nameAndID name (index 0) and ID (index 1), to be changed in place
	 * @param context the filter context
	 */
	void customizeNameAndID(String[] nameAndID, C context);
}
