/*
 * Immutable record of one workflow validation problem: the workflow's path and name, the node it
 * concerns, a warning kind, a text description and, for unused public parameters, the parameter
 * itself. Instances come only from the static factories, since both constructors are private. Each
 * factory fixes the warning kind, and the task-related ones accept only a task node. Two warnings
 * count as equal by path, node ID, kind and parameter, not by name or description.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

/**
 * Simple class defining one workflow validation warning
 */
public class TGFS_TSWFTValidateWarning 
{
	/**
	 * The kind is set by the factory that built the warning and is one of the fields compared by
	 * equals().
	 */
	public enum WarningType
	{
		UNREACHABLE_NODE,
		BROKEN_TASK_NODE,
		/**
		 * Declares an incompatible input on the task
		 */
		INCOMPATIBLE_INPUT,
		
		/**
		 * Declares a task that is soon to be outdated
		 */
		SOON_OUTDATED_TASK,
		
		/**
		 * Declares an outdated task
		 */
		OUTDATED_TASK,
		
		/**
		 * Declares a classic task
		 */
		CLASSIC_TASK,
		
		/**
		 * The public parameter is not used by any task
		 */
		UNUSED_PUBLIC_PARAMETER;
	}
	
	private String iWorkflowPath;
	private String iWorkflowName;
	private WFE_TWFNode iWFNode;
	private WarningType iWarningType;
	private String iDescription;
	/**
	 * Stays null for every kind except UNUSED_PUBLIC_PARAMETER, because its factory is the only
	 * caller that passes a parameter.
	 */
	private AT_TPublicParameter iPublicParameter;
	
	public static TGFS_TSWFTValidateWarning createUnreachableNodeWarning(String pWorkflowPath, String pWorkflowName, WFE_TWFNode pWFNode, String pDescription)
	{
		return new TGFS_TSWFTValidateWarning(pWorkflowPath, pWorkflowName, pWFNode, WarningType.UNREACHABLE_NODE, pDescription);
	}
	
	/**
	 * The task-related kinds (broken, soon outdated, outdated, classic) take a TGFS_TBSTaskNode,
	 * so they can only be raised for task nodes; the node is then stored as a plain WFE_TWFNode.
	 */
	public static TGFS_TSWFTValidateWarning createBrokenTaskNodeWarning(String pWorkflowPath, String pWorkflowName, TGFS_TBSTaskNode pWFNode, String pDescription)
	{
		return new TGFS_TSWFTValidateWarning(pWorkflowPath, pWorkflowName, pWFNode, WarningType.BROKEN_TASK_NODE, pDescription);
	}

	public static TGFS_TSWFTValidateWarning createIncompatibleInputWarning(String pWorkflowPath, String pWorkflowName, WFE_TWFNode pWFNode, String pDescription)
	{
		return new TGFS_TSWFTValidateWarning(pWorkflowPath, pWorkflowName, pWFNode, WarningType.INCOMPATIBLE_INPUT, pDescription);
	}
	
	public static TGFS_TSWFTValidateWarning createSoonOutdatedTaskWarning(String pWorkflowPath, String pWorkflowName, TGFS_TBSTaskNode pWFNode, String pDescription)
	{
		return new TGFS_TSWFTValidateWarning(pWorkflowPath, pWorkflowName, pWFNode, WarningType.SOON_OUTDATED_TASK, pDescription);
	}
	
	public static TGFS_TSWFTValidateWarning createOutdatedTaskWarning(String pWorkflowPath, String pWorkflowName, TGFS_TBSTaskNode pWFNode, String pDescription)
	{
		return new TGFS_TSWFTValidateWarning(pWorkflowPath, pWorkflowName, pWFNode, WarningType.OUTDATED_TASK, pDescription);
	}
	
	public static TGFS_TSWFTValidateWarning createClassicTaskWarning(String pWorkflowPath, String pWorkflowName, TGFS_TBSTaskNode pWFNode, String pDescription)
	{
		return new TGFS_TSWFTValidateWarning(pWorkflowPath, pWorkflowName, pWFNode, WarningType.CLASSIC_TASK, pDescription);
	}
	
	/**
	 * The only factory that fills the public parameter, which then takes part in equals().
	 */
	public static TGFS_TSWFTValidateWarning createUnusedPublicParameterWarning(String pWorkflowPath, String pWorkflowName, WFE_TWFNode pWFNode, String pDescription, AT_TPublicParameter pPublicParam)
	{
		return new TGFS_TSWFTValidateWarning(pWorkflowPath, pWorkflowName, pWFNode, WarningType.UNUSED_PUBLIC_PARAMETER, pDescription, pPublicParam);
	}
	
	public String getWorkflowPath()
	{
		return iWorkflowPath;
	}

	/**
	 * Cuts the path at its first "/" and keeps that slash, so "root/jobs/a" yields "/jobs/a"; a
	 * path with no slash collapses to "/" alone. The path must not be null.
	 */
	public String getShortWorkflowPath()
	{
		if (iWorkflowPath.contains("/"))
		{
			return iWorkflowPath.substring(iWorkflowPath.indexOf("/"));
		}
		return "/";
	}
	
	public String getWorkflowName()
	{
		return iWorkflowName;
	}
	
	/**
	 * Same rule as getShortWorkflowPath(), applied to the workflow name, except that a name
	 * without a "/" is returned after one.
	 */
	public String getShortWorkflowName()
	{
		if (iWorkflowName.contains("/"))
		{
			return iWorkflowName.substring(iWorkflowName.indexOf("/"));
		}
		return "/" + iWorkflowName;
	}
	
	public WFE_TWFNode getWFNode()
	{
		return iWFNode;
	}

	public WarningType getWarningType()
	{
		return iWarningType;
	}
	
	public String getDescription()
	{
		return iDescription;
	}
	
	public AT_TPublicParameter getPublicParameter()
	{
		return iPublicParameter;
	}
	
	/**
	 * Two warnings match when their path, node ID and kind agree; workflow name and description
	 * are ignored, so the same problem reported with different text counts as one.
	 */
	@Override
	public boolean equals(Object pObj)
	{
		if (!(pObj instanceof TGFS_TSWFTValidateWarning))
		{
			return false;
		}
		
		TGFS_TSWFTValidateWarning lOtherWarning = (TGFS_TSWFTValidateWarning) pObj;
		
		if (!getWorkflowPath().equals(lOtherWarning.getWorkflowPath()))
		{
			return false;
		}
		
		// Compares node IDs rather than node objects, so two node instances with the same ID
		// match; both warnings need a non-null node.
		if (!getWFNode().getID().equals(lOtherWarning.getWFNode().getID()))
		{
			return false;
		}
		
		if (!getWarningType().equals(lOtherWarning.getWarningType()))
		{
			return false;
		}
		
		// The parameter is checked only when this warning has one, so a warning without a
		// parameter matches another that has one, but not the other way round.
		if (getPublicParameter() != null)
		{
			if (!getPublicParameter().equals(lOtherWarning.getPublicParameter()))
			{
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public String toString()
	{
		// Leaves out the warning kind and node; only path, name and description appear, joined by
		// " - ".
		return iWorkflowPath + " - " + iWorkflowName + " - " + iDescription;
	}
	
	/**
	 * Used by every factory except the unused-public-parameter one and passes a null parameter.
	 */
	private TGFS_TSWFTValidateWarning(String pWorkflowPath, String pWorkflowName, WFE_TWFNode pWFNode, WarningType pWarningType, String pDescription)
	{
		this(pWorkflowPath, pWorkflowName, pWFNode, pWarningType, pDescription, null);
	}
	
	private TGFS_TSWFTValidateWarning(String pWorkflowPath, String pWorkflowName, WFE_TWFNode pWFNode, WarningType pWarningType, String pDescription, AT_TPublicParameter pPublicParam)
	{
		this.iWorkflowPath = pWorkflowPath;
		this.iWorkflowName = pWorkflowName;
		this.iWFNode = pWFNode;
		this.iWarningType = pWarningType;
		this.iDescription = pDescription;
		this.iPublicParameter = pPublicParam;
	}
}
