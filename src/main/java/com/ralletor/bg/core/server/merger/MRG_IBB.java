package com.ralletor.bg.core.server.merger;

/**
 * An item handed to MRG_IMergeAlgorithme.Merge. GetPriority is meant to return one of the
 * single-letter codes below.
 */
public interface MRG_IBB
{
	// priorities
	static final String sMergePriorityNormal= "n";
	/**
	 * Only the letter values matter once stored or compared, so changing them changes behaviour.
	 */
	static final String sMergePriorityHigh= "h";
	static final String sMergePriorityImmediate= "i";
	/*
	 * Returns String of the form <w>x<h>x<a>@<name>:<t>/<b> 
	 */
	public String GetId();

	public int GetHSize();

	public int GetVSize();
	
	/*
	 * Returns true if the turning of the request is allowed.
	 */
	public boolean GetTurn();

	/*
	 * Store a Splitter specific set of info in this
	 * property. This info is necessary for creating
	 * output entry after merging.
	 */
	public Object GetWhatEver();


	public String GetPriority();

}
