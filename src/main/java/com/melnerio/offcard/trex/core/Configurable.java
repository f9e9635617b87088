package com.melnerio.offcard.trex.core;

/**
 * An object that can be configured.
 */
public interface Configurable {
	
	/**
	 * Configures this object with the given {@link ConfigSection}.
	 * 
	 * @param section 	The section to configure.
	 * @param configuration	The complete configuration instance.
	 * @throws Exception failed to configure this object using given section.
	 */
	void configure(ConfigSection section, Configuration configuration) throws Exception;

}
