/*
 * Thrown when a subtask ends with exit status 3; the message names the subtask, and Execute logs
 * it and returns 2.
 */
package com.ralletor.bg.print.impose.task;

public class IMP_ESubTaskEndedWithError extends IMP_EOutputTaskException
{
	private String iSubTaskName;
	public IMP_ESubTaskEndedWithError(String aSubTaskName)
	{
		super(new StringBuffer("Subtask ").append(aSubTaskName).append(" ended with error").toString());
		this.iSubTaskName = aSubTaskName;
		
	}//end IMP_ESubTaskEndedWithError   
	
	public String getSubTaskName() {
		return iSubTaskName;
	}
	
}
