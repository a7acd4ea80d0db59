package com.dorviza.wf.editor2.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A token of a running workflow: what arrived at a channel. It knows the tokens it came from, the
 * token it is a clone of, the outputs it carries and the operations it started.
 */
public class WFE_TToken
{
	private String iID;
	private String[] iPreviousIDs;
	private String iCloneID;
	private boolean iVisible = true;
	private boolean iRequiresAttention = false;
	private boolean iStranded = false;
	private List<WFE_TOutput> iOutputs = new ArrayList<WFE_TOutput>();
	private List<WFE_TOperation> iOperations = new ArrayList<WFE_TOperation>();

	public WFE_TToken(String aID, String[] aPreviousIDs, String aCloneID)
	{
		iID = aID;
		iPreviousIDs = aPreviousIDs == null ? new String[0] : aPreviousIDs;
		iCloneID = aCloneID;
	}

	public String getID()
	{
		return iID;
	}

	public String[] getPreviousIDs()
	{
		return iPreviousIDs;
	}

	public String getCloneID()
	{
		return iCloneID;
	}

	public boolean isVisible()
	{
		return iVisible;
	}

	public void setVisible(boolean aVisible)
	{
		iVisible = aVisible;
	}

	public boolean isRequiresAttention()
	{
		return iRequiresAttention;
	}

	public void setRequiresAttention(boolean aRequiresAttention)
	{
		iRequiresAttention = aRequiresAttention;
	}

	public List<WFE_TOutput> getOutputs()
	{
		return Collections.unmodifiableList(iOutputs);
	}

	public void setOutputs(List<WFE_TOutput> aOutputs)
	{
		iOutputs = new ArrayList<WFE_TOutput>(aOutputs);
	}

	/**
	 * @return true when the token got stuck: no transition took it further
	 */
	public boolean isStranded()
	{
		return iStranded;
	}

	public void setStranded(boolean aStranded)
	{
		iStranded = aStranded;
	}

	public void addOutput(WFE_TOutput aOutput)
	{
		iOutputs.add(aOutput);
	}

	public Collection<WFE_TOperation> getOperations()
	{
		return Collections.unmodifiableList(new ArrayList<WFE_TOperation>(iOperations));
	}

	public void addOperation(WFE_TOperation aOperation)
	{
		if (!iOperations.contains(aOperation))
			iOperations.add(aOperation);
	}

	public void removeOperation(WFE_TOperation aOperation)
	{
		iOperations.remove(aOperation);
	}

	public String toString()
	{
		return iID;
	}
}
