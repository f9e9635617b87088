package com.melnerio.offcard.trex.core.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How often the element a token field names may occur.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Occurrence
{
	/**
	 * @return the occurrence
	 */
	OccurrenceType value();
}
