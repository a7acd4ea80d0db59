/*
 * Keeps a table of priority rules keyed "app/pattern" and fills it from the configuration server
 * tree under sCFSPath. Each register or unregister call is written back to that tree. MapPriority
 * then raises or caps a ticket's priority when the ticket's name equals a key exactly. Until
 * Initialize runs, the table is empty and MapPriority changes nothing.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Admits and registers priority mapping as well as priority mapping mechanism.
 */
final class TM_TTaskSubmitFilter {
  private static Logger sLogger = Logger.getLogger(TM_TTaskSubmitFilter.class);

  private static String sCFSPath = "Servers/TaskManager/PriorityMapping1";
  /**
   * Each key is "app/pattern", and MapPriority compares the same string against AT_TTicket.Name().
   */
  private Hashtable<String, TPrioSetting> iTaskNamePriorityMapping = new Hashtable<>(20);

  private static class TPrioSetting {
	private static char sMin = '1';
	private static char sMax = '2';
	int iPrio;
	char iMode; // one of sMin, sMax

	@Override
	public String toString () {
	  // Any mode other than sMin prints "At Most", including a mode character from config that is
	  // neither '1' nor '2'.
	  return "Prio=" + this.iPrio + " Mode=" + (this.iMode == sMin ? "At Least" : "At Most");
	}
  }

  /**
   * return a string representation of the priority mapping. key is name/pattern path, value
   * is from TPrioSetting.toString
   */
  Hashtable<String, String> listPriorityMapping () {
	// The result is a new table of display strings, so changing it does not touch the mapping.
	Hashtable myResult = new Hashtable(6);
	TPrioSetting setting = null;
	String key = null;
	for (Enumeration e = this.iTaskNamePriorityMapping.keys(); e.hasMoreElements();) {
	  key = (String) e.nextElement();
	  setting = this.iTaskNamePriorityMapping.get(key);
	  myResult.put(key, setting.toString());
	}
	return myResult;
  }

  void Initialize (CFS_TProxy aCFSProxy) {
	try {
	  BG_TTree node = (BG_TTree) aCFSProxy.Get(sCFSPath);
	  //
	  BG_TTree childPriorityMapping = node.GetChild("names");
	  node.GetChild("patterns");
	  BG_TTree child1 = null;
	  BG_TTree child2 = null;
	  int cnt1, cnt2;
	  String key = null;
	  String prio = null;
	  Object valueObject = null;
	  TPrioSetting setting = null;
	  if (childPriorityMapping != null) {
		// The tree is walked as names/<app>/<pattern> with Prio and Mode leaves, and each pattern
		// node gives one entry keyed "<app>/<pattern>".
		String[] appNameList = childPriorityMapping.GetChildrenList();
		for (cnt1 = 0; cnt1 < appNameList.length; cnt1++) {
		  child1 = childPriorityMapping.GetChild(appNameList[cnt1]);
		  String[] appPatternList = child1.GetChildrenList();
		  for (cnt2 = 0; cnt2 < appPatternList.length; cnt2++) {
			child2 = child1.GetChild(appPatternList[cnt2]);
			key = appNameList[cnt1] + "/" + appPatternList[cnt2];
			setting = new TPrioSetting();
			this.iTaskNamePriorityMapping.put(key, setting);
			//
			valueObject = child2.GetDataOfChild("Prio");
			setting.iPrio = ((Number) valueObject).intValue();
			prio = (String) child2.GetDataOfChild("Mode");
			// Only the first character of Mode is kept, and a missing Mode gives "At Least".
			setting.iMode = (prio != null) ? prio.charAt(0) : TPrioSetting.sMin;
		  }
		}
	  }
	} catch (Throwable e) {
	  // Any failure, such as a Prio that is not a Number, is logged and ends loading, and the
	  // entries read so far stay in the table.
	  sLogger.error("Problem setting up Priority Mapping.", e);
	}
  }

  boolean registerPriorityMapping (String anApp, String anAppPattern, int aPrio) throws Exception {
	boolean myResult = false;
	String key = anApp + "/" + anAppPattern;
	TPrioSetting mySetting = this.iTaskNamePriorityMapping.get(key);
	// Nothing is written when the same priority is already registered. A new or changed priority
	// always resets the mode to At Least and returns true.
	if ((mySetting == null) || (aPrio != mySetting.iPrio)) {
	  myResult = true;
	  //
	  mySetting = new TPrioSetting();
	  mySetting.iPrio = aPrio;
	  mySetting.iMode = TPrioSetting.sMin;
	  this.iTaskNamePriorityMapping.put(key, mySetting);
	  CFS_TProxy aProxy = null;
	  try {
		String cfsPath = sCFSPath + "/names/" + key;
		final String srv = System.getProperty("bg.server", "localhost");
		aProxy = new CFS_TProxy(srv);
		// Each level of the path is branched in turn, from the root down, before the two values
		// are set under the pattern node.
		aProxy.BranchAt(sCFSPath);
		aProxy.BranchAt(sCFSPath + "/names");
		aProxy.BranchAt(sCFSPath + "/names/" + anApp);
		aProxy.BranchAt(cfsPath);
		aProxy.SetAt(cfsPath + "/Prio", new Integer(mySetting.iPrio));
		aProxy.SetAt(cfsPath + "/Mode", "" + mySetting.iMode);
	  } finally {
		if (aProxy != null) {
		  // The connection is closed even when a write throws, and by then the local table already
		  // holds the new setting.
		  aProxy.CancelConnection();
		}
	  }
	}
	return myResult;
  }

  boolean unregisterPriorityMapping (String anApp, String anAppPattern) throws Exception {
	boolean myResult = false;
	String key = anApp + "/" + anAppPattern;
	// The local entry is removed first. When the key was absent, the method returns false and
	// makes no config server call.
	TPrioSetting mySetting = this.iTaskNamePriorityMapping.remove(key);
	if (mySetting != null) {
	  myResult = true;
	  CFS_TProxy aProxy = null;
	  try {
		final String srv = System.getProperty("bg.server", "localhost");
		aProxy = new CFS_TProxy(srv);
		aProxy.Delete(sCFSPath + "/names/" + key);
	  } finally {
		if (aProxy != null) {
		  aProxy.CancelConnection();
		}
	  }
	}
	return myResult;
  }

  /**
   * Adjust priority of the ticket according to the task manager priority adjust rules.
   */
  boolean MapPriority (AT_TTicket aTicket) {
	boolean myResult = false;
	TPrioSetting mySetting = this.iTaskNamePriorityMapping.get(aTicket.Name());
	if (mySetting != null) {
	  int myPrio = aTicket.Priority();
	  // For example, At Least with iPrio 5 turns a ticket priority of 3 into 5 and leaves 7 alone.
	  // At Most with 5 turns 7 into 5 and leaves 3 alone.
	  if ((mySetting.iMode == TPrioSetting.sMin) && (myPrio < mySetting.iPrio)) {
		aTicket.SetPriority(mySetting.iPrio);
	  } else if ((mySetting.iMode == TPrioSetting.sMax) && (myPrio > mySetting.iPrio)) {
		aTicket.SetPriority(mySetting.iPrio);
	  }
	  // True means a rule matched, even if the priority was left unchanged.
	  myResult = true;
	}
	return myResult;
  }
}
