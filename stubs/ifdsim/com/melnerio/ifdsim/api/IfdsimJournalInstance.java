/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * The journal of a simulator instance. There is one stand-in simulator, so this is the one
 * journal of IfdsimJournal.
 */
public class IfdsimJournalInstance
{
	private final IfdsimInstance instance;

	public IfdsimJournalInstance(IfdsimInstance instance)
	{
		this.instance = instance;
	}

	public IfdsimInstance getIfdsimInstance()
	{
		return instance;
	}

	public void startRecording()
	{
		IfdsimJournal.setRecording(true);
	}

	public void stopRecording()
	{
		IfdsimJournal.setRecording(false);
	}

	public void addComment(String comment)
	{
		IfdsimJournal.addComment(comment);
	}

	public void save(String fileName)
	{
		IfdsimJournal.save(fileName);
	}

	public void saveAsText(String fileName)
	{
		IfdsimJournal.saveAsText(fileName);
	}

	public void saveAsHtml(String fileName)
	{
		IfdsimJournal.saveAsHtml(fileName);
	}
}
