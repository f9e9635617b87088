package com.melnerio.offcard.xtrex.ats;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TestAcceptor;
import com.melnerio.offcard.trex.core.TestElement;

/**
 * Implementation of a {@link TestAcceptor} for &quot;requirements&quot;
 * utilizing annotation {@link Requires}.
 * 
 * @see ATS
 */
class RequiresAcceptor implements Configurable, TestAcceptor<Requires> {

	public RequiresAcceptor() {
	}

	@Override
	public void configure(ConfigSection mySection, Configuration allConfig) {
		// Only the first call takes effect. A later call, or one after ATS initialized itself
		// lazily, keeps the existing configuration.
		ATS.init(mySection, allConfig);
	}

	@Override 
	public void init() {
		// nothing to do here
	}

	@Override 
	public boolean accept(TestElement elem, Requires annot) {
		// true skips the declared-requirement check that requires(String) performs.
		return ATS.requiresInternal(annot.value(), true);
	}
}
