package com.melnerio.offcard.trex.core.documentation;

/**
 * Renders test descriptions.
 * @param <D> documentation subject type
 * @param <I> output type
 */
public interface DescriptionFormatter<D, I>
{
	/**
	 * @param description the description text
	 * @param type the part the text describes
	 * @return the rendered text
	 * @throws FormattingException if the text cannot be rendered
	 */
	I format(String description, DescriptionType type) throws FormattingException;

	/**
	 * @param description the test description
	 * @return the rendered description
	 * @throws FormattingException if the description cannot be rendered
	 */
	I format(TestDescription description) throws FormattingException;
}
