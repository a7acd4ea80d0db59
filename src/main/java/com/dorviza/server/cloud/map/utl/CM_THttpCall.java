package com.dorviza.server.cloud.map.utl;

import java.util.Map;

import jakarta.ws.rs.core.Response;

/**
 * One HTTP call to the cloud repository: its method and URL, and, once the response is set, its
 * status, for checks and for the task's log (reportInto).
 */
public class CM_THttpCall
{
	private final String iMethod;
	private final String iUrl;
	private final long iStart = System.currentTimeMillis();
	private long iDuration = -1;
	private int iStatus = -1;
	private String iReason;
	private String iProblem;

	public CM_THttpCall(String aMethod, String aUrl)
	{
		iMethod = aMethod;
		iUrl = aUrl;
	}

	/**
	 * Records the response of the call (its status and reason); the entity is left to the caller.
	 */
	public void setResp(Response aResponse)
	{
		iDuration = System.currentTimeMillis() - iStart;
		if (aResponse != null)
		{
			iStatus = aResponse.getStatus();
			Response.StatusType lInfo = aResponse.getStatusInfo();
			iReason = lInfo != null ? lInfo.getReasonPhrase() : null;
		}
	}

	/**
	 * Checks the status against a limit: a call without response, or with a status at or above
	 * aLimit, is recorded as a problem.
	 * 
	 * @return true when the status is below aLimit
	 */
	public boolean verifyStatus(int aLimit)
	{
		if (iStatus < 0)
		{
			iProblem = "no response";
			return false;
		}
		if (iStatus >= aLimit)
		{
			iProblem = "HTTP " + iStatus + (iReason != null ? " " + iReason : "");
			return false;
		}
		return true;
	}

	/**
	 * @return true for a 2xx status
	 */
	public boolean isStatusOK()
	{
		return iStatus >= 200 && iStatus < 300;
	}

	public int getStatus()
	{
		return iStatus;
	}

	public String getMethod()
	{
		return iMethod;
	}

	public String getUrl()
	{
		return iUrl;
	}

	/**
	 * Puts the facts of the call into aMap: Method, URL, Status (when there was a response),
	 * Problem (when a check failed), and with aDetails also Reason and Duration (ms).
	 */
	public void reportInto(Map aMap, boolean aDetails)
	{
		aMap.put("Method", iMethod);
		aMap.put("URL", iUrl);
		if (iStatus >= 0)
			aMap.put("Status", Integer.valueOf(iStatus));
		if (iProblem != null)
			aMap.put("Problem", iProblem);
		if (aDetails)
		{
			if (iReason != null)
				aMap.put("Reason", iReason);
			if (iDuration >= 0)
				aMap.put("Duration", Long.valueOf(iDuration));
		}
	}
}
