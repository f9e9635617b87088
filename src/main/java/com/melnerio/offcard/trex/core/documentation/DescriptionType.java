package com.melnerio.offcard.trex.core.documentation;

/**
 * The parts of a test description.
 */
public enum DescriptionType
{
	NAME,
	ID,
	SHORT_ID,
	TEST_CASE,
	TEST_SCENARIO,
	TEST_PREPARATION,
	PREPROCESSING,
	PREPROCESSING_PER_CHILD,
	FOCUS,
	VERIFICATION,
	POSTPROCESSING_PER_CHILD,
	POSTPROCESSING
}
