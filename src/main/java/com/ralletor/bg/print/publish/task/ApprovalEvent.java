/*
 * Describes the outcome of an approval as four independent flags plus an optional list of
 * per-approver records held in the nested Approval class. The flags are plain setters with no
 * checks, so this class does not stop combinations such as approved and cancelled from being set
 * together.
 */
package com.ralletor.bg.print.publish.task;

import java.util.Date;
import java.util.List;

/**
 * Holds data about the status of the approval.
 */
class ApprovalEvent
{
	/**
	 * All four flags start false because the no-argument constructor sets nothing.
	 */
	private boolean iApproved;
	private boolean iApprovedWithCondition;
	private boolean iHasAnnotations;
	private boolean iCancelled;
	
	/**
	 * Stays null, not empty, until setApprovals is called, so callers of getApprovals must handle
	 * null.
	 */
	private List<Approval> iApprovals = null;
	
	public ApprovalEvent() {
	}
	
	public boolean isCancelled() {
		return iCancelled;
	}

	public void setCancelled(boolean aCancelled) {
		iCancelled = aCancelled;
	}

	public boolean isApproved() {
		return iApproved;
	}
	
	public void setApproved(boolean aApproved) {
		iApproved = aApproved;
	}
	
	public boolean isApprovedWithCondition() {
		return iApprovedWithCondition;
	}
	
	public void setApprovedWithCondition(boolean aApprovedWithCondition) {
		iApprovedWithCondition = aApprovedWithCondition;
	}
	
	public boolean hasAnnotations() {
		return iHasAnnotations;
	}
	
	public void setHasAnnotations(boolean aHasAnnotations) {
		iHasAnnotations = aHasAnnotations;
	}

	public List<Approval> getApprovals() {
		return iApprovals;
	}

	/**
	 * Keeps the list reference passed in, so later changes to that list show through getApprovals.
	 */
	public void setApprovals(List<Approval> aApprovals) {
		iApprovals = aApprovals;
	}
	
	/**
	 * The list part expands each Approval through its own toString.
	 */
	@Override
	public String toString() {
		return "ApprovalEvent [iApproved=" + iApproved
				+ ", iApprovedWithCondition=" + iApprovedWithCondition
				+ ", iHasAnnotations=" + iHasAnnotations 
				+ ", iApprovals=" + iApprovals + "]";
	}

	/**
	 * One approver's name, mail address, status, comment and decision time; every field starts
	 * null.
	 */
	public static class Approval 
	{
		private String iFirstName;
		private String iFamilyName;
		private String iMail;
		private ApprovalStatus iApprovalStatus;
		private String iComment;
		private Date   iApprovalDate;
		
		public String getFirstName() {
			return iFirstName;
		}
		
		public void setFirstName(String aFirstName) {
			iFirstName = aFirstName;
		}
		
		public String getFamilyName() {
			return iFamilyName;
		}
		
		public void setFamilyName(String aFamilyName) {
			iFamilyName = aFamilyName;
		}
		
		public String getMail() {
			return iMail;
		}
		
		public void setMail(String aMail) {
			iMail = aMail;
		}
		
		public ApprovalStatus getApprovalStatus() {
			return iApprovalStatus;
		}
		
		public void setApprovalStatus(ApprovalStatus aApprovalStatus) {
			iApprovalStatus = aApprovalStatus;
		}
		
		public String getComment() {
			return iComment;
		}
		
		public void setComment(String aComment) {
			iComment = aComment;
		}
		
		public Date getApprovalDate() {
			return iApprovalDate;
		}
		
		/**
		 * Stores the given Date object itself, so changing it afterwards also changes this record.
		 */
		public void setApprovalDate(Date aApprovalDate) {
			iApprovalDate = aApprovalDate;
		}
		
		@Override
		public String toString() {
			return "Approval [iFirstName=" + iFirstName + ", iFamilyName="
					+ iFamilyName + ", iMail=" + iMail + ", iApprovalStatus="
					+ iApprovalStatus + ", iComment=" + iComment
					+ ", iApprovalDate=" + iApprovalDate + "]";
		}
	}
}
