/*
 * Loads externally configured rule classes and runs each one periodically on its own daemon
 * thread. InstallRules reads one configuration subtree per rule, instantiates the named class as a
 * Runnable and registers it with a frequency. Rules can also be added or removed by class name at
 * runtime. A single scheduler thread waits first for the boot pause, then for the sleep time
 * between ticks, and on each tick calls Recall on every registered rule. A rule starts only when
 * its tick count reaches its frequency and its previous run has finished.
 */
package com.ralletor.bg.core.server.elm;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ELM_TExtRulesHandler implements Runnable {

	private static Logger sLogger = Logger.getLogger(ELM_TExtRulesHandler.class);

	private static String sExtRulesResource = System.getProperty("elm.resource.extrules", "Servers/ElemServer/ExternalRules");

	private String iName = "ExtRulesHandler";

	private Byte iSyncObj = new Byte((byte) 10);

	private ArrayList iExternalRules = new ArrayList(10);
	private boolean iContinue = false;
	private Thread iThread;

	private long iWakeUpTime;
	private long iSleepTime;
	private long iBootPause = Integer.getInteger("elm.extrules.bootpause", 120000).longValue();

	ELM_TExtRulesHandler() {
		// note 12 times an hour = 5 minutes
		// note 1 times an hour = 60 minutes
		iSleepTime = Integer.getInteger("elm.extrules.sleeptime", 3600000).longValue();
		// Sleep times below 300000 ms are raised to this floor.
		if (iSleepTime < 300000L)
			iSleepTime = 300000L;
	}

	void Start() {
		iContinue = true;
		if (iThread == null) {

			iThread = new Thread(this, iName);
			iThread.setDaemon(true);
			iThread.start();
		}
	}

	void Stop() {
		iContinue = false;
		WakeUp();
	}

	void WakeUp() {
		synchronized (iSyncObj) {
			iSyncObj.notify();
		}
	}

	public void run() {
		int lCount = 0;
		while (iContinue) {
			try {
				// The first pass waits the boot pause (default 120000 ms) and every later pass
				// waits the sleep time. lCount is incremented in finally, so a failing pass still
				// moves on to the sleep time.
				long timeToSleep = (lCount == 0 ? iBootPause : iSleepTime);
				iWakeUpTime = System.currentTimeMillis() + timeToSleep;
				synchronized (iSyncObj) {
					iSyncObj.wait(timeToSleep);
				}
				// Stop clears iContinue before notifying, so a wake-up caused by Stop exits
				// without a check. A WakeUp call on its own triggers an early check.
				if (iContinue) {
					CheckExternalRules();
				}
			} catch (Throwable th) {
				sLogger.error("Processing rules failure.", th);
			} finally {
				lCount++;
			}
		}
		iThread = null;
	}

	Hashtable GetDebugInfo() {
		Hashtable dbg = new Hashtable(5);
		dbg.put("sleeptime", new Long(iSleepTime));
		dbg.put("next", new Date(iWakeUpTime));

		Iterator itr = iExternalRules.iterator();
		Vector vec = new Vector(10);
		while (itr.hasNext()) {
			TExternalRule rule = (TExternalRule) itr.next();
			vec.addElement(rule.toString());
		}
		dbg.put("ExternalRules", vec);

		return dbg;
	}

	private void CheckExternalRules() {
		Iterator itr = iExternalRules.iterator();
		while (itr.hasNext()) {
			TExternalRule rule = (TExternalRule) itr.next();
			rule.Recall();
		}
	}

	// ---------- setup process

	void InstallRules(CFS_TProxy inProxy) {
		ArrayList trees = ReadExternalRules(inProxy);
		ProcessExternalRules(trees);
	}

	/**
	 * Returns null when the resource is absent or is not a tree. Each child of the tree is one
	 * rule definition, and a CFS_EValueNotSet failure is only logged as a warning.
	 */
	private ArrayList ReadExternalRules(CFS_TProxy inProxy) {
		ArrayList trees = null;
		try {
			Object nodeData = inProxy.Get(sExtRulesResource);
			BG_TTree parent = null;
			if (nodeData != null && nodeData instanceof BG_TTree)
				parent = (BG_TTree) nodeData;

			if (parent != null) {
				String[] children = parent.GetChildrenList();
				trees = new ArrayList(1 + children.length);
				for (int i = 0; i < children.length; i++) {
					trees.add(parent.GetChild(children[i]));
				}
			}
		} catch (BG_EException bgex) {
			if (bgex.GetSubClassName().equals("CFS_EValueNotSet")) {
				sLogger.warn("No ExternalRules at " + sExtRulesResource);
			} else {
				bgex.printStackTrace();
			}
		} catch (Throwable th) {
			sLogger.error("ReadExternalRules failed:", th);
		}
		return trees;
	}

	private void ProcessExternalRules(ArrayList inTrees) {
		if (inTrees != null && inTrees.size() > 0) {
			String e = null;
			Object rule = null;
			String alarmNr = "0";
			String freq = null;
			String enabled = null;
			Iterator itr = inTrees.iterator();
			while (itr.hasNext()) {
				BG_TTree tree = (BG_TTree) itr.next();
				try {
					e = (String) tree.GetDataOfChild("Class", 47);
					freq = (String) tree.GetDataOfChild("Frequency", 47);
					enabled = (String) tree.GetDataOfChild("Enabled", 47);
					// A rule whose Enabled value is "0" is skipped. A missing Enabled value leaves
					// the rule active.
					if (alarmNr.equals(enabled)) {
						continue;
					}

					// The class needs a public no-argument constructor and must implement
					// Runnable. A failure here or in parsing Frequency is logged, and only this
					// rule is skipped.
					rule = (Runnable) Class.forName(e).newInstance();
					sLogger.info("Adding external rule:" + e);
					AddExternalRule((Runnable) rule, Integer.parseInt(freq));
				} catch (Throwable th) {
					sLogger.error("Problem with external rule:" + e, th);
				}

			}
		}
	}

	// ---------- API process

	public boolean AddExternalRule(Runnable inRn, long inFrequency) {
		boolean ret = false;
		String className = inRn.getClass().getName();
		// Rules are unique by class name. Adding a second instance of a class that is already
		// registered returns false and keeps the existing rule.
		TExternalRule rule = FindRule(className);
		if (rule == null) {
			iExternalRules.add(new TExternalRule(inRn, inFrequency));
			ret = true;
		}
		return ret;
	}

	public boolean RemoveExternalRule(String inClassName) {
		boolean ret = false;
		TExternalRule rule = FindRule(inClassName);
		if (rule != null) {
			ret = iExternalRules.remove(rule);
		}
		return ret;
	}

	private TExternalRule FindRule(String inRuleClassName) {
		TExternalRule rule = null;
		Iterator itr = iExternalRules.iterator();
		while (rule == null && itr.hasNext()) {
			TExternalRule tst = (TExternalRule) itr.next();
			if (tst.IsOfClass(inRuleClassName)) {
				rule = tst;
			}
		}
		return rule;
	}

	// ---------- internal

	private static class TExternalRule implements Runnable {

		private Thread iThread;
		private String iName;
		private Runnable iRule;
		private long iFreq;
		private long iCnt;
		private Date iPrevious;
		private int iRuns = 0;

		TExternalRule(Runnable inRunnable, long inFrequency) {
			iRule = inRunnable;
			iFreq = inFrequency;
			iCnt = 0;

			String className = iRule.getClass().getName();
			int index = className.lastIndexOf('.');
			// For example, class a.b.Foo gives the name ExternalRule_Foo. Its first run thread is
			// named ExternalRule_Foo-0, because iRuns is read before run increments it.
			iName = "ExternalRule_" + className.substring(index + 1);
		}

		boolean IsOfClass(String inClassName) {
			return iRule.getClass().getName().equals(inClassName);
		}

		public String toString() {
			return iName + " total runs:" + iRuns + " freq:" + iFreq + " countup:" + iCnt + " previous:" + iPrevious + " running:" + ((iThread == null) ? "false" : "true");
		}

		void Recall() {
			iCnt++;
			// With frequency 3, the count goes 1, 2, 3 over three ticks, and the third tick starts
			// a run and resets the count to 0. A frequency of 0 or 1 runs on every tick. While a
			// run is still going the count keeps rising, so the rule starts on the first tick
			// after that run ends.
			if (iThread == null && iCnt >= iFreq) {
				iCnt = 0;
				iThread = new Thread(this, iName + "-" + iRuns);
				iThread.setDaemon(true);
				iThread.start();
			}
		}

		public void run() {
			try {
				sLogger.info("Starting " + iName);
				iPrevious = new Date();
				iRuns++;
				iRule.run();
			} catch (Throwable th) {
				sLogger.error("Processing failure for " + iName, th);
			} finally {
				sLogger.info("Done " + iName);
			}
			// Clearing the thread lets Recall start the next run, whether or not the rule threw.
			iThread = null;
		}
	}
}
