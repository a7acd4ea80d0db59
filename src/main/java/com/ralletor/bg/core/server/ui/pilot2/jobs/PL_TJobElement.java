/*
 * Adapts one job wrapper to the table and element interfaces, so a job can be shown as a row,
 * named, identified and filtered on. GetDataInColumn maps numeric column indices to job getters
 * and, for a block of customer columns, to a customer wrapper. That customer wrapper is loaded
 * lazily from the job server on first need, unless SetCustomerWrapper supplied it first.
 * iCustomerWrapper and iCustomerInitialized act as a shared one-entry cache between the setter,
 * the getter and the column lookup.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;
import com.ralletor.bg.core.server.ui.pilot2.PL_IElement;

import java.io.Serializable;

/**
 The PL_TJobElement class wraps J_TJobWrapper elements allowing
 access to the wrapper in a cleaner way.
*/

public class PL_TJobElement implements PL_IElement, BG_ICacheData, Serializable {
	
	/**
	 * @gboverride
	 */
	public boolean equals(final Object ao) {
		
		// Equality is delegated to the job wrappers, so two elements around equal jobs compare
		// equal; the result is false whenever this element's wrapper is null, even if the other's
		// is null too.
		if ( ao instanceof PL_TJobElement ) {
			if ( iJobWrapper != null )
				return iJobWrapper.equals(((PL_TJobElement)ao).GetWrapper());
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Initializes a new top-level job element with a new, empty job wrapper.
	 */
    public PL_TJobElement() {
    	// A fresh, empty job wrapper means the other methods here never meet a null wrapper when
    	// this constructor is used.
    	this(new J_TJobWrapper());
    }
	
	/**
	 * Initializes a new top-level job element with the specified job wrapper.
	 */
    public PL_TJobElement(J_TJobWrapper aJobWrapper) {
    	iJobWrapper = aJobWrapper;
    	// A false flag lets the first GetCustomerWrapper call query the job server.
    	iCustomerInitialized = false;
    }

	/**
	 * This will return the BG_TURL object of the
	 * folder containing the job
	 */     
    public BG_TURL GetJobFolder() {
    	return iJobWrapper.getUrl();
    }
    
	/**
	 * This will return the actual J_TJobWrapper element
	 * The use of this method is inadvisable/should be avoided.
	 */      
    public J_TJobWrapper GetWrapper() {
    	return iJobWrapper;
    }
    
    /**
     * This function sets the customer wrapper
     */
	public void SetCustomerWrapper(final J_TCustomerWrapper aCustomerWrapper) {
		iCustomerWrapper = aCustomerWrapper;
		// The flag is set even when a null wrapper is passed, so later GetCustomerWrapper calls
		// return that value without querying the job server.
		iCustomerInitialized = true;
	}

    /**
	 * This will return the customer ID of the job
	 */   
    public String GetCustomerID() {
    	return iJobWrapper.getCustomer();
    }
    
	/**
	 * This will return the actual J_TCustomerWrapper element.
	 */      
    public J_TCustomerWrapper GetCustomerWrapper() {
    	// The lookup runs only while nothing is cached and no earlier lookup or setter call has
    	// marked the cache as initialized.
    	if ( (iCustomerWrapper == null) && (iCustomerInitialized == false) ) {
    		try {
    			String lCustID = iJobWrapper.getCustomer();
    			
        		// With no customer ID the flag stays false, so each later call checks the ID
        		// again.
        		if ( lCustID != null ) {
        			iCustomerWrapper = Finder.getJobServer().GetCustomer(lCustID);
        			iCustomerInitialized = true;
        		}
    		}
    		catch (Exception e) {
    			// A failed lookup leaves the cache null and the flag false, so the caller gets
    			// null and the next call retries.
    			e.printStackTrace();
    			iCustomerWrapper = null;
    		}
    	}
    	return iCustomerWrapper;
    }
	
	// ------------------------- I_ELEMENT implementation -------------------------
    
    public Object GetDataInColumn(int aIndex) {
		// Without a wrapper, every column reads as null.
		if ( iJobWrapper == null ) 
			return null;
			
		// Indices 16 to 33 come from the customer wrapper and the other cases come from the job
		// wrapper; for example, index 21 loads the customer if needed and returns its city, or
		// null when no customer is found. Any index without a case returns null.
		switch (aIndex)	{
			case	0: return iJobWrapper.getJID();
			case	1: return iJobWrapper.getName();
			case	2: return iJobWrapper.getDescription();
			case	3: return iJobWrapper.getDueDate();
			case	4: return iJobWrapper.getOrderId();
			case	5: return iJobWrapper.getSubOrderId();
			case	6: return iJobWrapper.getUrl();
			case	7: return iJobWrapper.getCreationDate();
			case	8: return iJobWrapper.getCategory();
			case	9: return iJobWrapper.getCategory2();
			case	10:return iJobWrapper.getCategory3();
			
			case	12:return iJobWrapper.getActor();
			case	13:return iJobWrapper.getActorDate();
			case	14:return iJobWrapper.getCustomerRef();
			case	15:return iJobWrapper.getCustomer();
			// The call is made for its side effect of filling iCustomerWrapper; the value is then
			// read from the field, so every customer column shares one lookup.
			case	16:GetCustomerWrapper();
					   if ( iCustomerWrapper != null )
					   	    return iCustomerWrapper.getName();
					   else
					   	    return null;
			case	17:GetCustomerWrapper();
					   if ( iCustomerWrapper != null )
					   	    return iCustomerWrapper.getDescription();
					   else
					   	    return null;
			case	18:GetCustomerWrapper();
					   if ( iCustomerWrapper != null )
					   	    return iCustomerWrapper.getStreet1();
					   else
					   	    return null;			 
			case	19:GetCustomerWrapper();
					   if ( iCustomerWrapper != null )
					   	    return iCustomerWrapper.getStreet2();
					   else
					   	    return null;			 
			case	20:GetCustomerWrapper();
					   if ( iCustomerWrapper != null )
					   	    return iCustomerWrapper.getZip();
					   else
					   	    return null;			 
			case	21:GetCustomerWrapper();
					   if ( iCustomerWrapper != null )
					   	    return iCustomerWrapper.getCity();
					   else
					   	    return null;			 
			case	22:GetCustomerWrapper();
					   if ( iCustomerWrapper != null )
					   	    return iCustomerWrapper.getCountry();
					   else
					   	    return null;			 
			case	23:GetCustomerWrapper();
					   if ( iCustomerWrapper != null )
					   	    return iCustomerWrapper.getContact1();
					   else
					   	    return null;			 
			case	24:GetCustomerWrapper();
					   if ( iCustomerWrapper != null )
					   	    return iCustomerWrapper.getEMail1();
					   else
					   	    return null;			 
			case	25:GetCustomerWrapper();
					   if ( iCustomerWrapper != null )
					   	    return iCustomerWrapper.getContact2();
					   else
					   	    return null;			 
			case	26:GetCustomerWrapper();
					   if ( iCustomerWrapper != null )
					   	    return iCustomerWrapper.getEMail2();
					   else
					   	    return null;			 
			case	27:GetCustomerWrapper();
					   if ( iCustomerWrapper != null )
					   	    return iCustomerWrapper.getContact3();
					   else
					   	    return null;			 
			case	28:GetCustomerWrapper();
					   if ( iCustomerWrapper != null )
					   	    return iCustomerWrapper.getEMail3();
					   else
					   	    return null;			 
			case	29:GetCustomerWrapper();
					   if ( iCustomerWrapper != null )
					   	    return iCustomerWrapper.getInfo1();
					   else
					   	    return null;			 
			case	30:GetCustomerWrapper();
					   if ( iCustomerWrapper != null )
					   	    return iCustomerWrapper.getInfo2();
					   else
					   	    return null;			 
			case	31:GetCustomerWrapper();
					   if ( iCustomerWrapper != null )
					   	    return iCustomerWrapper.getInfo3();
					   else
					   	    return null;			 
			case	32:GetCustomerWrapper();
					   if ( iCustomerWrapper != null )
					   	    return iCustomerWrapper.getInfo4();
					   else
					   	    return null;			 
			case	33:GetCustomerWrapper();
					   if ( iCustomerWrapper != null )
					   	    return iCustomerWrapper.getInfo5();
					   else
					   	    return null;			 
			case	34:return iJobWrapper.getScopeMode();
			case    35:return iJobWrapper.getCSR();
			case    36:return iJobWrapper.getProjectId();
			case    37:return iJobWrapper.getCategory4();
			case    38:return iJobWrapper.getCategory5();
			case    39:return iJobWrapper.getCategory6();
			case    40:return iJobWrapper.getCategory7();
			case    41:return iJobWrapper.getCloudId();
			case    42:return iJobWrapper.getCloudBy();
			case    43:return iJobWrapper.getCloudML();
			case    44:return iJobWrapper.getCloudAt();
			case    45:return iJobWrapper.getCloudCL();
			case    46:return iJobWrapper.getLocationCategory();
			default: return null;
		}
    }

    /**
     * The unique ID is the job ID, the same value column 0 returns.
     */
    public Object GetUniqueID() {
		if ( iJobWrapper == null )
			return null;
		else
			return iJobWrapper.getJID();
    }
    
	/**
	 * Implementation of the PL_IElement interface
	 * @return the name of this element.
	 */
	public String getName() {
		if ( iJobWrapper == null )
			return null;
		else
			return iJobWrapper.getName();
	}
    
	/**
	 * This will return the job's subtasks filter for TasksPanels. 
	 */
    public DB_TFilterSet getTasksFilter() {
    	DB_TFilterSet lFilter = new DB_TFilterSet();
    	// One equality filter is built that matches TM_TProxy column 25 against this job's ID.
    	lFilter.Add(new DB_TFilter(TM_TProxy.ColumnName((short) 25), " = ", iJobWrapper.getJID()));
    	return lFilter;
    }
    
	/**
	 * Implementation of the Object.toString() operation.
	 * @return the name of this element.
	 */
	public String toString() {
		if ( iJobWrapper == null )
			return null;
		else
			return iJobWrapper.getName();
	}
	
	
	// ------------------------- ATTRIBUTES -------------------------
	private J_TCustomerWrapper iCustomerWrapper;
	/**
	 * The wrapped job; every getter here reads from it.
	 */
	private J_TJobWrapper      iJobWrapper;
	/**
	 * True once a customer wrapper was found by lookup or given through SetCustomerWrapper; while
	 * it is true, no further server lookups are made.
	 */
	private boolean			   iCustomerInitialized;
}
