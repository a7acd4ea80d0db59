/*
 * Value object for one workflow parameter: the workflow path and name, the parameter name and
 * value, an optional referenced value, a flag for values taken from XML and a token parameter.
 * Identity is workflow path plus parameter name only, so equals and hashCode ignore the value, and
 * parameters that differ only in value are equal and find each other in collections. Changes are
 * made by deriveParameter and the with methods, which each return a new instance with one or more
 * fields swapped and the rest copied.
 */
package com.ralletor.bg.core.server.ui.tgf;

public class TGFS_TSWFTParameter {

    //-------------------------------------------------------------------------
    // CONSTRUCTOR
    //-------------------------------------------------------------------------
    
    public TGFS_TSWFTParameter(String workflowPath, String workflowName, String name, String value, String referencedValue) {
        // Chains to the full constructor with usingValuesFromXML false and no token parameter.
        this(workflowPath, workflowName, name, value, referencedValue, false);
    }

    public TGFS_TSWFTParameter(String workflowPath, String workflowName, String name, String value, 
                               String referencedValue, boolean usingValuesFromXML) {
        this(workflowPath, workflowName, name, value, referencedValue, usingValuesFromXML, null);
    }
    
    public TGFS_TSWFTParameter( String workflowPath, String workflowName, String name, String value, String referencedValue,
                                boolean usingValuesFromXML, TGFS_TSWFTHandler.TGFS_TSWFTTokenParameter tokenPar)
    {
        iWorkflowPath = workflowPath;
        iWorkflowName = workflowName;
        iName = name;
        iValue = value;
        iReferencedValue = referencedValue;
        iUsingValueFromXML = usingValuesFromXML;
        iTokenParameter = tokenPar;
    }
    
    //-------------------------------------------------------------------------
    // PUBLIC GET Methods
    //-------------------------------------------------------------------------
    
    public String getWorkflowPath() {
        return iWorkflowPath;
    }
    
    /**
     * Cuts from the first slash, keeping it: "root/a/b" gives "/a/b", and a path without a slash
     * gives just "/".
     */
    public String getShortWorkflowPath() {
        if (iWorkflowPath.contains("/"))
            return iWorkflowPath.substring(iWorkflowPath.indexOf("/"));
        else
            return "/";
    }
    
    public String getWorkflowName() {
        return iWorkflowName;
    }
    
    public String getShortWorkflowName() {
        // "a/b" gives "/b", as in getShortWorkflowPath, but a name without a slash gives the name
        // after a slash: "b" gives "/b".
        if (iWorkflowName.contains("/"))
            return iWorkflowName.substring(iWorkflowName.indexOf("/"));
        else
            return "/" + iWorkflowName;
    }
    
    public String getName() {
        return iName;
    }

    public String getValue() {
        return iValue;
    }

    public String getReferencedValue() {
        return iReferencedValue;
    }
    
    /**
     * A parameter is referenced exactly when a referenced value was given; the edit dialog always
     * creates new ones with null here.
     */
    public boolean isReferenced() {
        return iReferencedValue != null;
    }
    
    /**
     * Example: referenced "5" and value "7" gives true, equal values give false, and an
     * unreferenced parameter is never edited.
     */
    public boolean isEdited() {
        return isReferenced() && !iValue.equals(iReferencedValue);
    }
    
    /**
     * Returns true for every instance.
     */
    public boolean isPublic() {
        return true;
    }
    
    public boolean isUsingValueFromXML() {
        return iUsingValueFromXML;
    }

    public TGFS_TSWFTHandler.TGFS_TSWFTTokenParameter getTokenParameter() {
        return iTokenParameter;
    }
    
    //-------------------------------------------------------------------------
    // PUBLIC OVERIDDEN Methods
    //-------------------------------------------------------------------------
    
    @Override
    public boolean equals(Object obj) {
        // Workflow name, value, referenced value, XML flag and token parameter play no part, so a
        // derived copy still equals its source.
        if (obj instanceof TGFS_TSWFTParameter) {
            TGFS_TSWFTParameter parameter = (TGFS_TSWFTParameter) obj;
            return getWorkflowPath().equals(parameter.getWorkflowPath()) &&
                   getName().equals(parameter.getName());
        }
        else
            return false;
    }
    
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal parameters hash alike.
        return iWorkflowPath.hashCode() * 17 + iName.hashCode();
    }

    @Override
    public String toString() {
        return "Workflow Parameter {Workflow=" + iWorkflowName + ", Name=" + iName + ", Value=" + iValue + ", Referenced Value=" + iReferencedValue + ", Value From XML=" + iUsingValueFromXML + "}";
    }

    //-------------------------------------------------------------------------
    // PUBLIC DERIVE PARAMETER ...METHODS
    //-------------------------------------------------------------------------
    
    public TGFS_TSWFTParameter deriveParameter(String value) {
        // Same result as withValue: only the value changes, so the copy equals this one.
        return new TGFS_TSWFTParameter(iWorkflowPath, iWorkflowName, iName, value, iReferencedValue, iUsingValueFromXML, iTokenParameter);
    }

    /**
     * Swaps workflow name, value and token parameter; path and name stay, so the copy still equals
     * this one.
     */
    public TGFS_TSWFTParameter deriveParameter(String workflowName,
                                               String value, 
                                               TGFS_TSWFTHandler.TGFS_TSWFTTokenParameter tokenParameter)
    {
        return new TGFS_TSWFTParameter( iWorkflowPath,
                                        workflowName,
                                        iName, 
                                        value, 
                                        iReferencedValue, 
                                        iUsingValueFromXML,
                                        tokenParameter);
    }

    public TGFS_TSWFTParameter deriveParameter(TGFS_TSWFTHandler.TGFS_TSWFTTokenParameter tokenParameter) {
        return new TGFS_TSWFTParameter( iWorkflowPath,
                                        iWorkflowName,
                                        iName, 
                                        iValue, 
                                        iReferencedValue, 
                                        iUsingValueFromXML,
                                        tokenParameter);
    }

    /**
     * Return a copy of this workflow parameter with a different value.
     */
    public TGFS_TSWFTParameter withValue(String aNewValue) {
        return new TGFS_TSWFTParameter(iWorkflowPath, iWorkflowName, iName, aNewValue, iReferencedValue, iUsingValueFromXML, iTokenParameter);
    }

    /**
     * Return a copy of this parameter with a different workflow name.
     */
    public TGFS_TSWFTParameter withWorkflowName(String aWorkflowName) {
        return new TGFS_TSWFTParameter(iWorkflowPath, aWorkflowName, iName, iValue, iReferencedValue, iUsingValueFromXML, iTokenParameter);
    }

    /**
     * Return a copy of this workflow parameter with a different token parameter.
     */
    public TGFS_TSWFTParameter withTokenParameter(TGFS_TSWFTHandler.TGFS_TSWFTTokenParameter aTokenParameter) {
        return new TGFS_TSWFTParameter(iWorkflowPath, iWorkflowName, iName, iValue, iReferencedValue, iUsingValueFromXML, aTokenParameter);
    }

    //-------------------------------------------------------------------------
    // ATTRIBUTES
    //-------------------------------------------------------------------------
    
    private final String iWorkflowPath;
    private final String iWorkflowName;
    private final String iName;
    private final String iValue;
    private final String iReferencedValue;
    private final boolean iUsingValueFromXML;
    
    /**
     * Unlike the other fields it is not final, but nothing in this class reassigns it after
     * construction.
     */
    private TGFS_TSWFTHandler.TGFS_TSWFTTokenParameter iTokenParameter;
}
