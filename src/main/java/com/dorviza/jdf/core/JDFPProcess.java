package com.dorviza.jdf.core;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.cip4.jdflib.core.JDFAudit;
import org.cip4.jdflib.core.JDFComment;
import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.core.JDFResourceLink;
import org.cip4.jdflib.core.KElement;
import org.cip4.jdflib.core.VElement;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.pool.JDFAuditPool;
import org.cip4.jdflib.resource.JDFResource;

/**
 * A JDF process node with the job values the workflow sets on it. Made by JDF_TMiscFactory
 * (which picks the subclass by the node type, e.g. com.dorviza.jdf.mod.JDFPImageSetting for
 * ImageSetting). InitProcess reads the values from the node, UpdateProcess writes them back.
 */
public class JDFPProcess
{
	/** Id of the process (written as JobPartID when no job part is known). */
	public String iID;
	/** Job id. */
	public String iJobID;
	/** Job part id. */
	public String iJobPartID;
	/** Description of the job (written as a Comment named "JobDescription"). */
	public String iJobDescription;
	/** Descriptive name of the node (the job name). */
	public String iDescName;
	/** Author of the audits written by UpdateProcess. */
	public String iAuthor;

	/** The process node. */
	protected JDFNode iNode;
	/** Environment that made the process. */
	protected JDF_TMiscFactory iEnv;
	/** Post fix appended to the ids of resources this process creates. */
	protected String iUniqIDPostFix = "";

	/**
	 * @param aNode the process node
	 * @param aEnv the environment that made the process, may be null
	 */
	public JDFPProcess(JDFNode aNode, JDF_TMiscFactory aEnv)
	{
		iNode = aNode;
		iEnv = aEnv;
	}

	/**
	 * @return the process node
	 */
	public JDFNode getNode()
	{
		return iNode;
	}

	/**
	 * @return the document holding the node
	 */
	public JDFDoc getJDFDoc()
	{
		return iNode.getOwnerDocument_JDFElement();
	}

	/**
	 * @param aPostFix appended to the ids of the resources this process creates, so that
	 *        several processes can be merged into one JDF
	 */
	public void SetUniqIDPostFix(String aPostFix)
	{
		iUniqIDPostFix = aPostFix != null ? aPostFix : "";
	}

	/**
	 * Reads the job values from the node.
	 */
	public void InitProcess()
	{
		iID = iNode.getID();
		iJobID = iNode.getJobID(true);
		iJobPartID = iNode.getJobPartID(false);
		iDescName = iNode.getDescriptiveName();
		KElement vDesc = iNode.getChildWithAttribute("Comment", "Name", null, "JobDescription", 0, true);
		iJobDescription = vDesc != null ? vDesc.getText() : null;
	}

	/**
	 * Writes the job values into the node; values that are null or empty leave the node as is.
	 */
	public void UpdateProcess() throws Exception
	{
		if (IsSet(iJobID))
			iNode.setJobID(iJobID);
		if (IsSet(iJobPartID))
			iNode.setJobPartID(iJobPartID);
		else if (IsSet(iID))
			iNode.setJobPartID(iID);
		if (IsSet(iDescName))
			iNode.setDescriptiveName(iDescName);
		if (IsSet(iJobDescription))
		{
			KElement vDesc = iNode.getChildWithAttribute("Comment", "Name", null, "JobDescription", 0, true);
			if (vDesc == null)
			{
				JDFComment vComment = iNode.appendComment();
				vComment.setName("JobDescription");
				vDesc = vComment;
			}
			vDesc.setText(iJobDescription);
		}
		JDF_IMiscInfoProvider vInfo = iEnv != null ? iEnv.GetMiscInfoProvider() : null;
		String vAuthor = IsSet(iAuthor) ? iAuthor : (vInfo != null ? vInfo.GetAuditAuthor() : null);
		if (vAuthor != null)
		{
			JDFAudit vCreated = iNode.getCreateAuditPool().addCreated(vAuthor, iNode);
			if (vInfo != null)
			{
				vCreated.setAgentName(vInfo.GetAgentName());
				vCreated.setAgentVersion(vInfo.GetAgentVersion());
			}
		}
	}

	/**
	 * @return the status of the node
	 */
	public JDFElement.EnumNodeStatus GetStatus()
	{
		return iNode.getStatus();
	}

	/**
	 * Collects the named comments of all audits of the node (e.g. "Plate.Thickness" as
	 * written back by a device). Later audits win.
	 * @return the comment texts by name; empty for none
	 */
	public Hashtable CollectAuditComments()
	{
		Hashtable<String, String> vResult = new Hashtable<String, String>();
		JDFAuditPool vPool = iNode.getAuditPool();
		if (vPool != null)
		{
			VElement vAudits = vPool.getAudits(null, null);
			for (int i = 0; vAudits != null && i < vAudits.size(); i++)
			{
				List<KElement> vComments = vAudits.get(i).getChildrenByTagName("Comment", null, null, false, true, 0);
				for (KElement vComment : vComments)
				{
					String vName = vComment.getAttribute("Name", null, null);
					String vText = vComment.getText();
					if (vName != null && vName.length() > 0 && vText != null)
						vResult.put(vName, vText);
				}
			}
		}
		return vResult;
	}

	/**
	 * @return the URLs of the files of the input RunList of the node
	 */
	public TRunList GetInputRunList()
	{
		TRunList vRunList = new TRunList();
		JDFResource vRes = iNode.getResource("RunList", JDFResourceLink.EnumUsage.Input, 0);
		if (vRes != null)
		{
			List<KElement> vFileSpecs = vRes.getChildrenByTagName("FileSpec", null, null, false, true, 0);
			for (KElement vFileSpec : vFileSpecs)
			{
				String vURL = vFileSpec.getAttribute("URL", null, null);
				if (vURL != null)
					vRunList.iURLVector.addElement(vURL);
			}
		}
		return vRunList;
	}

	/**
	 * Gets a resource of the node, or creates it (with an id made unique by the post fix).
	 */
	protected JDFResource GetCreateResource(String aName, JDFResourceLink.EnumUsage aUsage)
	{
		JDFResource vRes = iNode.getResource(aName, aUsage, 0);
		if (vRes == null)
		{
			vRes = iNode.addResource(aName, aUsage);
			if (iUniqIDPostFix.length() > 0)
			{
				JDFResourceLink vLink = iNode.getLink(vRes, aUsage);
				String vID = vRes.getID() + iUniqIDPostFix;
				vRes.setID(vID);
				if (vLink != null)
					vLink.setrRef(vID);
			}
		}
		return vRes;
	}

	protected static boolean IsSet(String aValue)
	{
		return aValue != null && aValue.length() > 0;
	}

	/**
	 * The files of an input RunList.
	 */
	public static class TRunList
	{
		/** URLs (String) of the files. */
		public Vector iURLVector = new Vector();
	}
}
