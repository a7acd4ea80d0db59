package com.dorviza.wf.editor2.privileges;

/**
 * What a user may change in the workflow shown.
 */
public interface WFE_IPrivileges
{
	/**
	 * @return true when nodes and transitions may be added, removed or moved
	 */
	public boolean areWorkflowStructureChangesAllowed();

	/**
	 * @return true when the parameters of nodes may be changed
	 */
	public boolean areParameterChangedAllowed();
}
