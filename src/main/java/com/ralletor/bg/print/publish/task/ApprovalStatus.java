package com.ralletor.bg.print.publish.task;

public enum ApprovalStatus
{
	/**
	 * The short codes 0 to 6 must stay in step with the switch in valueOf.
	 */
	APPROVED((short) 0),
	FORCED_APP((short) 1),
	APPROVEDWITHCONDITION((short) 2),
	REJECTED((short) 3),
	FORCED_REJ((short) 4),
	PENDING((short) 5),
	CANCELLED((short) 6);
	
	final private short iStatus;
	 
	ApprovalStatus(short aStatus) {
		iStatus = aStatus;
	}
	
	public short getStatus() {
		return iStatus;
	}
	
	/**
	 * Any code outside 0 to 6 yields null rather than an exception, so callers must check the
	 * result.
	 */
	public static ApprovalStatus valueOf(short aStatus) {
	    ApprovalStatus approvalStatus = null;
	    switch (aStatus) {
	      case 0: /* going on 'approved' */
	    	  approvalStatus = APPROVED;
	        break;
	        
	      case 1: /* going on 'forced_app' */
	    	  approvalStatus = FORCED_APP;
	        break;

	      case 2: /* going on 'approved with condition' */
	    	  approvalStatus = APPROVEDWITHCONDITION;
	        break;

	      case 3: /* going on 'rejected' */
	    	  approvalStatus = REJECTED;
	        break;
	        
	      case 4: /* going on 'forced rejected' */
	    	  approvalStatus = FORCED_REJ;
	        break;

	      case 5: /* going on 'pending' */
	    	  approvalStatus = PENDING;
	        break;
	        
	      case 6: /* going on 'cancelled' */
	    	  approvalStatus = CANCELLED;
	        break;
	    }
	    return approvalStatus;
	  }
}
