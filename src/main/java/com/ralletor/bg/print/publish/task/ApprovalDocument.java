/*
 * Carries the identifiers, name, approval status and annotation flag of one document within an
 * approval task, as a mutable holder with one getter and one setter per field. Nothing is
 * validated, so any field may be null after construction or after a setter call.
 */
package com.ralletor.bg.print.publish.task;

/**
 * Holds data on a document to approve
 */
class ApprovalDocument
{
	private String iSourceID;
	private String iDocVersionID;
	private String iDocName;
	private String iTaskID;
	private ApprovalStatus iApprovalStatus;
	private boolean iHasAnnotations;
	
	/**
	 * Starts a new document as PENDING with no annotations; the six-argument constructor rebuilds
	 * one whose status is already known.
	 */
	public ApprovalDocument(String aSourceID, String aDocVersionID, String aDocName, String aTaskID) {
		iSourceID = aSourceID;
		iDocVersionID = aDocVersionID;
		iDocName = aDocName;
		iTaskID = aTaskID;
		iApprovalStatus = ApprovalStatus.PENDING;
		iHasAnnotations = false;
	}
	
	/**
	 * Takes every field as given, including a null status.
	 */
	public ApprovalDocument(String aSourceID, String aDocVersionID, String aDocName, String aTaskID, ApprovalStatus aApprovalStatus, boolean aHasAnnotations) {
		iSourceID = aSourceID;
		iDocVersionID = aDocVersionID;
		iDocName = aDocName;
		iTaskID = aTaskID;
		iApprovalStatus = aApprovalStatus;
		iHasAnnotations = aHasAnnotations;
	}
	
	public boolean hasAnnotations() {
		return iHasAnnotations;
	}
	
	public void setHasAnnotations(boolean aHasAnnotatons) {
		iHasAnnotations = aHasAnnotatons;
	}
	
	public String getSourceID() {
		return iSourceID;
	}

	public void setSourceID(String aSourceID) {
		iSourceID = aSourceID;
	}

	public String getDocVersionID() {
		return iDocVersionID;
	}

	public void setDocVersionID(String aDocVersionID) {
		iDocVersionID = aDocVersionID;
	}
	
	public String getDocName() {
		return iDocName;
	}

	public void setDocName(String aDocName) {
		iDocName = aDocName;
	}

	public String getTaskID() {
		return iTaskID;
	}

	public void setTaskID(String aTaskID) {
		iTaskID = aTaskID;
	}

	public ApprovalStatus getApprovalStatus() {
		return iApprovalStatus;
	}

	/**
	 * Replaces the status outright; no transition from the current value is checked.
	 */
	public void setApprovalStatus(ApprovalStatus aApprovalStatus) {
		iApprovalStatus = aApprovalStatus;
	}

	@Override
	public String toString() {
		return "ApprovalDocument [iSourceID=" + iSourceID + ", iDocVersionID="
				+ iDocVersionID + ", iDocName=" + iDocName + ", iTaskID="
				+ iTaskID + ", iApprovalStatus=" + iApprovalStatus
				+ ", iHasAnnotation=" + iHasAnnotations + "]";
	}
	
}
