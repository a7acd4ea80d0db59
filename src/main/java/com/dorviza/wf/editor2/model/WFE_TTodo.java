package com.dorviza.wf.editor2.model;

/**
 * A todo (a question to a user) that a task of the workflow waits for.
 */
public class WFE_TTodo
{
	public WFE_TTodo()
	{
	}
}
