/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The simulator's journal: comments and the traffic of all virtual cards, one timestamped line
 * each, in memory while recording (from the start on). Saved as text; the binary format (save) is
 * the same text here, and HTML is that text in a pre element.
 */
public final class IfdsimJournal
{
	private static final List<String> LINES = new ArrayList<String>();
	private static boolean recording = true;

	private IfdsimJournal()
	{
	}

	public static void addComment(String comment)
	{
		record(comment);
	}

	public static void save(String fileName)
	{
		write(fileName, false);
	}

	public static void saveAsText(String fileName)
	{
		write(fileName, false);
	}

	public static void saveAsHtml(String fileName)
	{
		write(fileName, true);
	}

	static void record(String line)
	{
		synchronized (LINES)
		{
			if (recording)
			{
				LINES.add(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + "  " + line);
			}
		}
	}

	static void setRecording(boolean on)
	{
		synchronized (LINES)
		{
			recording = on;
		}
	}

	private static void write(String fileName, boolean html)
	{
		List<String> lines;
		synchronized (LINES)
		{
			lines = new ArrayList<String>(LINES);
		}
		try (Writer out = new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))
		{
			if (html)
			{
				out.write("<html><body><pre>\n");
			}
			for (String line : lines)
			{
				out.write(html ? line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") : line);
				out.write('\n');
			}
			if (html)
			{
				out.write("</pre></body></html>\n");
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException("failed to save the journal to " + fileName, e);
		}
	}
}
