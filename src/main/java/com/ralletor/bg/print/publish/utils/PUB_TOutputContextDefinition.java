/*
 * Lists the fixed output contexts, each pairing a name key with a severity type of "OK", "Warning"
 * or "Error", and exposes that pair as a small table.
 */
package com.ralletor.bg.print.publish.utils;

import java.util.Hashtable;

/**
 * Implementation of some definitions for the Approval Status
 *
 */
public enum PUB_TOutputContextDefinition
{
	Annotations ("publish.outputcontext.Annotations", "OK"),
	Approved ("publish.outputcontext.Approved", "OK"),
	ApprovedWithComments ("publish.outputcontext.ApprovedWithComments", "Warning"),
	Rejected ("publish.outputcontext.Rejected", "Error"),
	Stopped ("publish.outputcontext.Stopped", "Error"),
	Error ("publish.outputcontext.Error", "Error");

    private String iName;
    private String iType;
    
    private PUB_TOutputContextDefinition (String aName, String aType)
    {
    	iName = aName;
    	iType = aType;
    }

	
    /**
     * Builds a new table on each call with the keys "Name" and "Type". Both values come from
     * constants set in the constructor, so the Hashtable is never given a null.
     */
    public Hashtable<String , String> getOutputContextDefinitionInfo()
    {
        Hashtable<String, String> localTestHashTable = new Hashtable<String , String> (3);
        localTestHashTable.put("Name", iName);    
        localTestHashTable.put("Type", iType);    
        return localTestHashTable;
    }

}
