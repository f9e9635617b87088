/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * Formats bytes as upper-case hex.
 */
public class HexFormatter
{
	private final int indent;
	private final int bytesPerLine;
	private final int spaces;

	/**
	 * @param indent spaces in front of each line
	 * @param bytesPerLine bytes on one line; 0 = all on one line
	 * @param spaces spaces between two bytes of a line
	 */
	public HexFormatter(int indent, int bytesPerLine, int spaces)
	{
		this.indent = indent;
		this.bytesPerLine = bytesPerLine;
		this.spaces = spaces;
	}

	String format(short[] values)
	{
		StringBuilder out = new StringBuilder(values.length * (2 + spaces) + indent);
		for (int i = 0; i < values.length; i++)
		{
			boolean lineStart = i == 0 || (bytesPerLine > 0 && i % bytesPerLine == 0);
			if (lineStart)
			{
				if (i > 0)
				{
					out.append('\n');
				}
				for (int s = 0; s < indent; s++)
				{
					out.append(' ');
				}
			}
			else
			{
				for (int s = 0; s < spaces; s++)
				{
					out.append(' ');
				}
			}
			out.append(Character.toUpperCase(Character.forDigit((values[i] >> 4) & 0xF, 16)));
			out.append(Character.toUpperCase(Character.forDigit(values[i] & 0xF, 16)));
		}
		return out.toString();
	}
}
