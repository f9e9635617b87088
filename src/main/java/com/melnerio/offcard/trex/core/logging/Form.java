package com.melnerio.offcard.trex.core.logging;

/**
 * The forms a logged value can be written in (see {@link LogFormat#format()}).
 */
public enum Form
{
	DEFAULT,
	CONFIGURABLE,
	HEX,
	HEX_2_DIGIT,
	HEX_4_DIGIT,
	HEX_8_DIGIT,
	HEX_16_DIGIT,
	CHAR,
	BOOL,
	VAR_ARGS,
	CLASS_NAME,
	SIMPLE_CLASS_NAME,
	CLASS_CONSTANT
}
