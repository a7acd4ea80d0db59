/*
 * Reads a list of task names from configuration and, for a ticket whose task name is in that list,
 * offers the ticket's first output URL to the job proxy as a job icon candidate. Process does
 * nothing until both a job proxy and the task list are set.
 */
package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Vector;

import org.apache.log4j.Logger;

final class NTF_TJobIconSetter {
	private static Logger sLogger = Logger.getLogger(NTF_TJobIconSetter.class);

	private J_TProxy iJProxy;
	private String[] iTasks;

	NTF_TJobIconSetter(CFS_TProxy cfgProxy) {
		Initialize(cfgProxy);
	}

	/**
	 * If reading the tree fails, iTasks keeps its previous value, which is null on the first call
	 * and leaves Process inert.
	 */
	void Initialize(CFS_TProxy cfgProxy) {
		try {
			BG_TTree tree = (BG_TTree) (cfgProxy.Get("Servers/JNotify/JobIconSetter/Tasks"));
			iTasks = tree.GetChildrenList();
		}
		catch (Throwable t) {
			sLogger.error("Problem initializing JobIconSetter.", t);
		}
	}

	void SetJobProxy(J_TProxy jp) {
		iJProxy = jp;
	}

	void Process(String jobTicket, AT_TTicket ticket) {
		if (iJProxy==null)
			return;
		if (iTasks==null)
			return;
		boolean found = false;
		String taskName = ticket.TaskName();
		int ii = 0;
		boolean candidate = false;
		BG_TURL ptKeepIcon = null;
		try {
			// Linear search that stops at the first equal name.
			while (!found && ii < iTasks.length) {
				found = taskName.equals(iTasks[ii]);
				ii++;
			}
			if (found) {
				Vector outputs = ticket.Outputs();
				if (outputs.size()>0) {
					ptKeepIcon = (BG_TURL) (outputs.elementAt(0));
				}
				if (ptKeepIcon!=null) {
					// The proxy's answer is kept only for the debug message below.
					candidate = iJProxy.SetJobIconCandidate(jobTicket, ptKeepIcon, false);
				}
			}
		}
		catch (Throwable t) {
			sLogger.error("Problem verifying job icon.", t);
		}
		if (candidate && sLogger.isDebugEnabled()) {
			sLogger.debug("Icon candidate for job from "+ptKeepIcon.toString2());
		}
	}
}
