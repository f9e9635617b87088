package com.melnerio.offcard.trex.core.documentation;

/**
 * The node types of a description's text tree (see {@link TextNode}).
 */
public enum TextNodeType
{
	TEXT,
	SPACE,
	BOLD,
	ITALIC,
	UNDERLINED,
	CODE,
	HYPERLINK,
	PARAGRAPH,
	LIST,
	NUMBERED_LIST_ITEM,
	UNNUMBERED_LIST_ITEM,
	TABLE,
	TABLE_ROW,
	TABLE_ROW_ELEMENT;

	/**
	 * @return {@code true} for nodes holding children: all but TEXT and SPACE
	 */
	public boolean isTag()
	{
		return this != TEXT && this != SPACE;
	}

	/**
	 * @return {@code true} for nodes with a direct text: TEXT, SPACE and HYPERLINK
	 */
	public boolean isPrintable()
	{
		return this == TEXT || this == SPACE || this == HYPERLINK;
	}

	/**
	 * @return {@code true} for the inline styles BOLD, ITALIC, UNDERLINED and CODE
	 */
	public boolean isStyle()
	{
		return this == BOLD || this == ITALIC || this == UNDERLINED || this == CODE;
	}

	/**
	 * @return {@code true} for the block nodes: paragraphs, lists, tables and their items
	 */
	public boolean isStructural()
	{
		return ordinal() >= PARAGRAPH.ordinal();
	}

	/**
	 * @return {@code true} if the node is kept without content: a table cell
	 */
	public boolean mayBeEmpty()
	{
		return this == TABLE_ROW_ELEMENT;
	}
}
