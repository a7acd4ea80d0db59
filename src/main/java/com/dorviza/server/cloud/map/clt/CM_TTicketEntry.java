/*
 * Holds one ticket's fields (names, description, tags, user, location, operator, change log) on
 * top of a CM_TRepoEntry, filled by CM_TTicketEntryParser through the setters. It also forms a
 * local task/ticket spec and converts specs to and from their cloud form with the CM_TProxy encode
 * and decode helpers.
 */
package com.dorviza.server.cloud.map.clt;

import java.util.List;

public final class CM_TTicketEntry extends CM_TRepoEntry
{
	private String iTicketName;
	private String iTaskName;
	private String iDescription;
	private List<String> iTags;
	private String iUserName;
	private String iUserDesc;
	private String iCloudML;
	private String iCloudBy;
	private String iChangeLog;

	public String getTaskName()
	{
		return iTaskName;
	}
	public String getTicketName()
	{
		return iTicketName;
	}
	public String getDescription()
	{
		return iDescription;
	}
	public List<String> getTags()
	{
		return iTags;
	}
	public String getUserDesc()
	{
		return iUserDesc;
	}
    public String getChangeLog()
    {
        return iChangeLog;
    }
	public String getCloudML()
	{
		return iCloudML;
	}
	public String getUserName()
	{
		return iUserName;
	}
	public String getCloudBy()
	{
		return iCloudBy;
	}
	
	public void setTaskName(String taskName)
	{
		iTaskName = taskName;
	}
	public void setTicketName(String ticketName)
	{
		iTicketName = ticketName;
	}
	public void setDescription(String description)
	{
		iDescription = description;
	}
	/**
	 * Stores the given list itself, not a copy, so later changes to it show through getTags.
	 */
	public void setTags(List<String> tags)
	{
		iTags = tags;
	}
	public void setUserName(String uname)
	{
		iUserName = uname;
	}
	public void setUserDesc(String udesc)
	{
		iUserDesc = udesc;
	}
	public void setCloudML(String cloudml)
	{
		iCloudML = cloudml;
	}
	public void setCloudBy(String cloudby)
	{
		iCloudBy = cloudby;
	}
	public void setChangeLog(String changelog){iChangeLog = changelog;}

	/**
	 * Joins the task and ticket names, so "T1" and "K7" give "T1/K7"; an unset part prints as
	 * "null".
	 */
	public String getLocalTicSpec()
	{
		return iTaskName + "/" + iTicketName; 
	}	
	public static String ConvertAETicSpec2CloudTicSpec(String ticSpec)
	{
		return CM_TProxy.encodeString(ticSpec);
	}
	public static String ConvertCloudTicSpec2AETicSpec(String ticSpec)
	{
		return CM_TProxy.decodePath(ticSpec);
	}	
}
