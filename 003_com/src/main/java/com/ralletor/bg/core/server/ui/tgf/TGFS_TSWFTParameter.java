package com.ralletor.bg.core.server.ui.tgf;

/**
 * Identity is the workflow path plus the parameter name; the with* methods return modified copies
 * instead of changing this object.
 */
public class TGFS_TSWFTParameter {
	private final String iWorkflowPath;
	private final String iWorkflowName;
	private final String iName;
	private final String iValue;
	private final String iReferencedValue;
	private final boolean iUsingValueFromXML;
    private TGFS_TSWFTTokenParameter iTokenParameter;

	/**
	 * Creates a new workflow parameter.
	 * 
	 * @param aWorkflowPath
	 *            the path to the workflow
	 * @param aWorkflowName
	 *            the name of the workflow
	 * @param aName
	 *            the parameter name
	 * @param aValue
	 *            the parameter value
	 * @param aReferencedValue
	 *            the referenced parameter value
	 */
	public TGFS_TSWFTParameter(String aWorkflowPath, String aWorkflowName, String aName, String aValue, String aReferencedValue) {
		this(aWorkflowPath, aWorkflowName, aName, aValue, aReferencedValue, false);
	}
	
	/**
	 * Creates a new workflow parameter.
	 * 
	 * @param aWorkflowPath
	 *            the path to the workflow
	 * @param aWorkflowName
	 *            the name of the workflow
	 * @param aName
	 *            the parameter name
	 * @param aValue
	 *            the parameter value
	 * @param aReferencedValue
	 *            the referenced parameter value
	 * @param aIsUsingValueFromXML
	 *            does the value originate from the xml
	 */
	public TGFS_TSWFTParameter(String aWorkflowPath, String aWorkflowName, String aName, String aValue, String aReferencedValue, boolean aIsUsingValueFromXML) {
	    this(aWorkflowPath, aWorkflowName, aName, aValue, aReferencedValue, aIsUsingValueFromXML,null);
	}
	
    /**
     * Creates a new workflow parameter.
     * 
     * @param aWorkflowPath
     *            the path to the workflow
     * @param aWorkflowName
     *            the name of the workflow
     * @param aName
     *            the parameter name
     * @param aValue
     *            the parameter value
     * @param aReferencedValue
     *            the referenced parameter value
     * @param aIsUsingValueFromXML
     *            does the value originate from the xml
     * @param aTokenParameter 
     *              the token parameter, which may be null
     */
    public TGFS_TSWFTParameter(String aWorkflowPath, String aWorkflowName, String aName, String aValue, String aReferencedValue, boolean aIsUsingValueFromXML, TGFS_TSWFTTokenParameter aTokenParameter) {
        iWorkflowPath = aWorkflowPath;
        iWorkflowName = aWorkflowName;
        iName = aName;
        iValue = aValue;
        iReferencedValue = aReferencedValue;
        iUsingValueFromXML = aIsUsingValueFromXML;
        iTokenParameter = aTokenParameter;
    }
	
	public String getWorkflowPath(){
		return iWorkflowPath;
	}
	
	/**
	 * Return the workflow path from its first "/" on, or "/" if it has none.
	 */
	public String getShortWorkflowPath(){
		// Example: "root/sub/wf" gives "/sub/wf". A null path throws NullPointerException.
		if(iWorkflowPath.contains("/")){
			return iWorkflowPath.substring(iWorkflowPath.indexOf("/"));
		}else{
			return "/";
		}
	}
	
	/**
	 * Returns the name of the workflow which contains this parameter.
	 */
	public String getWorkflowName(){
		return iWorkflowName;
	}

	/**
	 * Same as getWorkflowName but return with a / at the beginning 
	 */
	public String getShortWorkflowName(){
		// Example: "root/sub/wf" gives "/sub/wf", and "wf" gives "/wf".
		if(iWorkflowName.contains("/")){
			return iWorkflowName.substring(iWorkflowName.indexOf("/"));
		}else{
			return "/" + iWorkflowName;
		}
	}
	
	/**
	 * Return the parameter name.
	 */
	public String getName(){
		return iName;
	}
	
	/**
	 * Return the parameter value.
	 */
	public String getValue(){
		return iValue;
	}
	
	/**
	 * Return the parameter reference value.
	 */
	public String getReferencedValue(){
		return iReferencedValue;
	}
	
	/**
	 * Test if the parameter is a reference to a public parameter.
	 */
	public boolean isReferenced(){
		return iReferencedValue != null;
	}
	
	/** 
	 * Test if the value of the parameter has been edited.
	 */
	public boolean isEdited(){
		// Requires a non-null value whenever a referenced value is set; an unreferenced parameter
		// is never edited.
		return isReferenced() && !iValue.equals(iReferencedValue);
	}
	
	/**
	 * Test if the parameter has been published.
	 */
	public boolean isPublic(){
		// Always true, whatever the parameter's state.
		return true;
	}
	
    /**
     * Test if the parameter value has been read from xml
     */
    public boolean isUsingValueFromXML() {
        return iUsingValueFromXML;
    }

    public TGFS_TSWFTTokenParameter getTokenParameter() {
        return iTokenParameter;
    }

    /**
     * Compares only the workflow path and the name; workflow name, value, reference and token are
     * ignored. A null path or name throws NullPointerException.
     */
    public boolean equals(Object aObject){
		if(aObject instanceof TGFS_TSWFTParameter){
			TGFS_TSWFTParameter param = (TGFS_TSWFTParameter) aObject;
			return getWorkflowPath().equals(param.getWorkflowPath()) && getName().equals(param.getName());
		}else{
			return false;
		}
	}
	
	/**
	 * Uses the same two fields as equals, so equal parameters have equal hashes.
	 */
	public int hashCode() {
		return 17 * iWorkflowPath.hashCode() + iName.hashCode();
	}
	
	/**
	 * Return a copy of this workflow parameter with a different value.
	 */
	public TGFS_TSWFTParameter withValue(String aNewValue){
		return new TGFS_TSWFTParameter(iWorkflowPath, iWorkflowName, iName, aNewValue, iReferencedValue, iUsingValueFromXML, iTokenParameter);
	}
	
	/**
	 * Return a copy of this parameter with a different workflow name. 
	 */
	public TGFS_TSWFTParameter withWorkflowName(String aWorkflowName){
		return new TGFS_TSWFTParameter(iWorkflowPath, aWorkflowName, iName, iValue, iReferencedValue, iUsingValueFromXML, iTokenParameter);
	}

	/**
	 * Return a copy of this workflow parameter with a different token parameter.
	 */
	public TGFS_TSWFTParameter withTokenParameter(TGFS_TSWFTTokenParameter aTokenParameter){
		return new TGFS_TSWFTParameter(iWorkflowPath, iWorkflowName, iName, iValue, iReferencedValue, iUsingValueFromXML, aTokenParameter);
	}
	
	public String toString(){
		return "Workflow Parameter {Workflow=" + iWorkflowName + ", Name=" + iName + ", Value=" + iValue + ", Referenced Value=" + iReferencedValue + ", Value From XML="+iUsingValueFromXML+"}";
	}
}
