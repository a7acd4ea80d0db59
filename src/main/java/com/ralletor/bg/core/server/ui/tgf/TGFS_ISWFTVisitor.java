/*
 * Visitor with callbacks for task nodes and workflow nodes, plus begin and end hooks that each
 * receive a handler and a task node.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.dorviza.wf.editor2.model.WFE_TWFNode;

public interface TGFS_ISWFTVisitor {
    public void visitTaskNode(TGFS_TBSTaskNode aNode);
    public void visitWorkflowNode(WFE_TWFNode aNode);
	public void beginWorkflow(TGFS_TSWFTHandler aHandler, TGFS_TBSTaskNode aBSTaskNode);
	public void endWorkflow(TGFS_TSWFTHandler aHandler, TGFS_TBSTaskNode aBSTaskNode);
}
