package com.dorviza.wf.editor2.privileges;

/**
 * Privileges while a running workflow is monitored: its structure is fixed, the parameters of the
 * nodes still to come may be changed (unless the workflow is shown through a reference).
 */
public class WFE_TMonitorPrivileges implements WFE_IPrivileges
{
	private boolean iReferencedWorkflow;

	public WFE_TMonitorPrivileges()
	{
		this(false);
	}

	/**
	 * @param aReferencedWorkflow true for a workflow shown through a reference: its parameters
	 *        belong to the referenced ticket and cannot be changed either
	 */
	public WFE_TMonitorPrivileges(boolean aReferencedWorkflow)
	{
		iReferencedWorkflow = aReferencedWorkflow;
	}

	public boolean areWorkflowStructureChangesAllowed()
	{
		return false;
	}

	public boolean areParameterChangedAllowed()
	{
		return !iReferencedWorkflow;
	}
}
