/*
 * Wraps an operation ID string in a workflow-editor operation so that it can be read back through
 * getID.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.dorviza.wf.editor2.model.WFE_TOperation;

public class TGFS_TSWFTOperation extends WFE_TOperation {
  private String mID;

    public TGFS_TSWFTOperation(String opID) {
      mID = opID;
    }

    public String getID() {
      return mID;
    }
}
