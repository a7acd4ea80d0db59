/*
 * Loads the task instance tree from the config server, marks every task whose name is not in the
 * given list as not visible, and returns that tree. A missing Visible child is created, and an
 * existing one is overwritten.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.gen.Finder.Finder;

class TGFS_TTIPExclAllBut implements TGFS_ITaskInfoProvider {

	private String[] iTasks;
	
	TGFS_TTIPExclAllBut(String[] theTasks) {
		super();
		iTasks = theTasks;
	}

	public BG_TTree GetTaskInfo() throws Exception {
		BG_TTree theCfg = (BG_TTree) Finder.getConfigServer().Get("Tasks/Instances");
		String[] theChldLst = theCfg.GetChildrenList();
		for (int i=0;i<theChldLst.length;i++) {
			// Listed tasks are left as they are, so their Visible setting is not forced to true.
			if (Incl(theChldLst[i]) == false) {	
				BG_TTree theTsk = theCfg.GetChild(theChldLst[i]);
				BG_TTree visible = theTsk.GetChild("Visible");
				if (visible != null) {
					visible.SetData(Boolean.FALSE);
				} else
					theTsk.Add("Visible",new BG_TTree(Boolean.FALSE));
			}
		}
		return theCfg;
	}

	private boolean Incl(String theS) {
		boolean bIncl = false;
		int i=0;
		// Linear search that stops at the first exact match; an empty list means every task is
		// hidden.
		while (bIncl == false && i < iTasks.length) {		
			bIncl = theS.equals(iTasks[i]);
			i++;
		}
		return bIncl;
	}
}
