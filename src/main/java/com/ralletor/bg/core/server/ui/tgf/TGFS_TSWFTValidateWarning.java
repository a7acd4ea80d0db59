/*
 * Holds one workflow validation warning: where it was found (workflow path, workflow name and
 * node), its kind, its text and, for unused public parameter warnings, the parameter concerned.
 * Callers obtain instances only through the static factories, one per warning kind, which fix the
 * kind and pass everything on to the private constructors. All fields are final and set once in
 * the six-argument constructor, so a warning cannot change after creation. equals compares path,
 * node ID, kind and parameter, and the short path and name getters cut off the text before the
 * first slash.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;

import com.dorviza.wf.editor2.model.WFE_TWFNode;

/**
 * A warning's identity is its workflow path, node ID and type. Name and description are left out,
 * so a warning whose text changed still counts as the same warning when the panel refreshes.
 */
public class TGFS_TSWFTValidateWarning {
    
    /**
     * Each factory sets exactly one of these eight values, and no other code in the class picks a
     * kind, so every kind has exactly one factory.
     */
    public static enum WarningType {
        UNREACHABLE_NODE,
        BROKEN_TASK_NODE,
        UNLAUNCHABLE_NODE,
        INCOMPATIBLE_INPUT,
        SOON_OUTDATED_TASK,
        OUTDATED_TASK,
        CLASSIC_TASK,
        UNUSED_PUBLIC_PARAMETER
    };
    
    private final String iWorkflowPath;
    private final String iWorkflowName;
    private final WFE_TWFNode iWFNode;
    private final WarningType iWarningType;
    private final String iDescription;
    /**
     * Only createUnusedPublicParameterWarning sets this; warnings of every other kind keep it
     * null.
     */
    private final AT_TPublicParameter iPublicParameter;
    
    /**
     * This factory accepts any node, unlike the task-only factories below.
     */
    public static TGFS_TSWFTValidateWarning createUnreachableNodeWarning(String pWorkflowPath, String pWorkflowName,
            WFE_TWFNode pWFNode, String pDescription) {
        return new TGFS_TSWFTValidateWarning(pWorkflowPath, pWorkflowName, pWFNode, WarningType.UNREACHABLE_NODE, pDescription);
    }
    
    /**
     * Broken and outdated warnings can only be created for task nodes, because these factories
     * take TGFS_TBSTaskNode.
     */
    public static TGFS_TSWFTValidateWarning createBrokenTaskNodeWarning(String pWorkflowPath, String pWorkflowName,
            TGFS_TBSTaskNode pWFNode, String pDescription) {
        return new TGFS_TSWFTValidateWarning(pWorkflowPath, pWorkflowName, pWFNode, WarningType.BROKEN_TASK_NODE, pDescription);
    }
    
    /**
     * Takes any node, like the unreachable-node factory.
     */
    public static TGFS_TSWFTValidateWarning createUnlaunchableNodeWarning(String pWorkflowPath, String pWorkflowName,
            WFE_TWFNode pWFNode, String pDescription) {
        return new TGFS_TSWFTValidateWarning(pWorkflowPath, pWorkflowName, pWFNode, WarningType.UNLAUNCHABLE_NODE, pDescription);
    }
    
    public static TGFS_TSWFTValidateWarning createIncompatibleInputWarning(String pWorkflowPath, String pWorkflowName,
            WFE_TWFNode pWFNode, String pDescription) {
        return new TGFS_TSWFTValidateWarning(pWorkflowPath, pWorkflowName, pWFNode, WarningType.INCOMPATIBLE_INPUT,pDescription);
    }
        
    public static TGFS_TSWFTValidateWarning createSoonOutdatedTaskWarning(String pWorkflowPath, String pWorkflowName,
            TGFS_TBSTaskNode pWFNode, String pDescription) {
        return new TGFS_TSWFTValidateWarning(pWorkflowPath, pWorkflowName, pWFNode, WarningType.SOON_OUTDATED_TASK,
                pDescription);
    }
    
    public static TGFS_TSWFTValidateWarning createOutdatedTaskWarning(String pWorkflowPath, String pWorkflowName,
            TGFS_TBSTaskNode pWFNode, String pDescription) {
        return new TGFS_TSWFTValidateWarning(pWorkflowPath, pWorkflowName, pWFNode, WarningType.OUTDATED_TASK,
                pDescription);
    }
    
    public static TGFS_TSWFTValidateWarning createClassicTaskWarning(String pWorkflowPath, String pWorkflowName,
            TGFS_TBSTaskNode pWFNode, String pDescription) {
        return new TGFS_TSWFTValidateWarning(pWorkflowPath, pWorkflowName, pWFNode, WarningType.CLASSIC_TASK, pDescription);
    }
    
    /**
     * This is the only factory that passes a parameter, and that parameter then takes part in
     * equals.
     */
    public static TGFS_TSWFTValidateWarning createUnusedPublicParameterWarning(String pWorkflowPath, String pWorkflowName,
            WFE_TWFNode pWFNode, String pDescription, AT_TPublicParameter pPublicParam) {
        return new TGFS_TSWFTValidateWarning(pWorkflowPath, pWorkflowName, pWFNode, WarningType.UNUSED_PUBLIC_PARAMETER,
                pDescription, pPublicParam);
    }
    
    public String getWorkflowPath() {
        return iWorkflowPath;
    }
    
    public String getShortWorkflowPath() {
        // The contains check comes first because indexOf returns -1 when there is no slash, and
        // substring(-1) would throw StringIndexOutOfBoundsException; a null path throws
        // NullPointerException here.
        if(iWorkflowPath.contains("/")) {
            // Keeps everything from the first "/" on. For example, "swft/a/b" gives "/a/b", and a
            // path without a slash gives "/".
            return iWorkflowPath.substring(iWorkflowPath.indexOf("/"));
        }
        else {
            return "/";
        }
    }
    
    public String getWorkflowName() {
        return iWorkflowName;
    }
    
    public String getShortWorkflowName() {
        // Guarded for the same reason as getShortWorkflowPath, so a slash-free name never reaches
        // substring with -1.
        if(iWorkflowName.contains("/")) {
            // Same rule as the short path, except that a name without a slash is kept after one.
            // For example, "x/y" gives "/y", and "y" gives "/y".
            return iWorkflowName.substring(iWorkflowName.indexOf("/"));
        }
        else {
            return "/" + iWorkflowName;
        }
    }
    
    public WFE_TWFNode getWFNode() {
        return iWFNode;
    }
    
    public WarningType getWarningType() {
        return iWarningType;
    }
    
    public String getDescription() {
        return iDescription;
    }
    
    public AT_TPublicParameter getPublicParameter() {
        return iPublicParameter;
    }
    
    /**
     * Both warnings need a non-null path and node. Comparing with null or with another class gives
     * false.
     */
    public boolean equals(Object pObject) {
        if(pObject instanceof TGFS_TSWFTValidateWarning) {
            TGFS_TSWFTValidateWarning warning = (TGFS_TSWFTValidateWarning)pObject;
            // Checks path, then node ID, then kind, then parameter, stopping at the first
            // mismatch. If this warning's parameter is null, the other warning's parameter is not
            // examined at all. For two unused-parameter warnings on the same path and node with
            // parameters p and q, the result comes from p.equals(q).
            return getWorkflowPath().equals(warning.getWorkflowPath()) &&
                   getWFNode().getID().equals(warning.getWFNode().getID()) &&
                   getWarningType() == warning.getWarningType() &&
                   (getPublicParameter() == null || getPublicParameter().equals(warning.getPublicParameter()));
        }
        return false;
    }
    
    public String toString() {
        // Gives "path - name - description", for example "swft/a - a - text"; node and kind are
        // not part of the string, so two warnings that are not equal can print the same.
        return iWorkflowPath + " - " + iWorkflowName + " - " + iDescription;
    }
    
    private TGFS_TSWFTValidateWarning(String pWorkflowPath, String pWorkflowName, WFE_TWFNode pWFNode,
                                      WarningType pWarningType, String pDescription) {
        // Every factory except the unused-parameter one comes through here, which is why
        // iPublicParameter is null for those kinds.
        this(pWorkflowPath, pWorkflowName, pWFNode, pWarningType, pDescription, null);
    }
    
    private TGFS_TSWFTValidateWarning(String pWorkflowPath, String pWorkflowName, WFE_TWFNode pWFNode,
                                      WarningType pWarningType, String pDescription, AT_TPublicParameter pPublicParam) {
        // Values are stored as passed, with no null checks, so a null path or node only fails
        // later, in the short getters or in equals.
        iWorkflowPath = pWorkflowPath;
        iWorkflowName = pWorkflowName;
        iWFNode = pWFNode;
        iWarningType = pWarningType;
        iDescription = pDescription;
        iPublicParameter = pPublicParam;
    }
}
