/*
 * Holds one check task, a host name and a task type, together with a support status string that
 * starts as the unknown status, and turns that status into a display sentence through
 * getGUIStatus.
 */
package com.ralletor.bg.core.lotus.Tools.FlexRipMigrationTool;

public class FRMT_Task {
	
	static public String sDispatcherTask = "Dispatcher Checking";
	static public String sTicketTask = "Ticket Checking";

	// host name concerned by the task
	private String iHostName;
	// task goal
	private String iTaskType;

	// supported status
	private String iStatus;
	
	public FRMT_Task(String pHostName, String pTaskType){
		this.iHostName = pHostName;
		this.iTaskType = pTaskType;
		this.iStatus = FRMT_Feature.supportStatus.unknown.toString();
	}
	
	public String getHostName(){
		return this.iHostName;
	}
	
	public String getTaskType(){
		return this.iTaskType;
	}
	
	public void setStatus(String pStatus){
		this.iStatus = pStatus;
	}

	public String getStatus(){
		return this.iStatus;
	}

	
	public String getGUIStatus(){
		// compute status details
		String statusDetails = "";
		String objects = "";
		
		// Any task type other than sDispatcherTask, sTicketTask included, is worded as tickets;
		// for example, a supported dispatcher task on host h1 gives "Possible to migrate all
		// dispatchers from host h1".
		if(this.iTaskType.equals(sDispatcherTask)){
			objects = "dispatchers";
		} else {
			objects = "tickets";
		}
		statusDetails = iStatus;
		// valueOf throws IllegalArgumentException unless iStatus exactly matches a supportStatus
		// constant name, so setStatus must be given such a name.
		FRMT_Feature.supportStatus status = FRMT_Feature.supportStatus.valueOf(iStatus);
		switch (status) {
		case supported:
			statusDetails = "Possible to migrate all "+objects+" from host "+iHostName;
			break;
		case unsupported:
			statusDetails = "Not possible to migrate all "+objects+" from host "+iHostName;
			break;
		case unknown:
			statusDetails = "Please run the tool on host "+iHostName;
			break;
		case needsAction:
			statusDetails = "Possible to migrate all "+objects+" from host "+iHostName+", but will need manual actions";
			break;
		default:
			break;			
		}
		
		return statusDetails;
	}
}
