package com.dorviza.wf.editor2.privileges;

/**
 * Privileges while a running workflow is monitored: its structure is fixed, the parameters of the
 * nodes still to come may be changed.
 */
public class WFE_TMonitorPrivileges implements WFE_IPrivileges
{
	public WFE_TMonitorPrivileges()
	{
	}

	public boolean areWorkflowStructureChangesAllowed()
	{
		return false;
	}

	public boolean areParameterChangedAllowed()
	{
		return true;
	}
}
