/*
 * Creates javax.script engines on demand, binds configured toolbox objects into them by name, and
 * evaluates scripts. Toolboxes come from a config tree read through the config proxy: each
 * top-level child names a script engine, and each grandchild gives a toolbox's Class and Enabled
 * entries. iScripts groups the toolboxes by engine name. InjectFW must come before
 * InstallExtensions, because each toolbox receives the current framework reference when it is
 * created. An OutOfMemoryError during evaluation signals a daemon thread that logs the reason,
 * waits two seconds and exits the JVM with status 1.
 */
package com.ralletor.bg.core.server.elm;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.log4j.Logger;

public class ELM_TScriptHandler
{
	private static Logger	sLogger	= Logger.getLogger(ELM_TScriptHandler.class);
	/**
	 * A system property can override this default path.
	 */
	private static String	sScriptExtensionsResource	= System.getProperty("elm.resource.scriptextensions", "Servers/ElemServer/ScriptExtensions");
	private TForceQuitter	iForceQuitter;
	private ELM_TFW			iFW;
	private ScriptEngineManager iScriptEngineManager;
	/**
	 * Maps an engine name to an ArrayList of toolboxes. Hashtable synchronizes each get and put
	 * separately.
	 */
	private Hashtable	iScripts = new Hashtable(5);

	ELM_TScriptHandler()
	{
		// The quitter thread starts with the handler and waits on its own monitor. Once given a
		// reason, it always ends the JVM.
		iForceQuitter = new TForceQuitter("OutOfMemory-Restarter");
		iForceQuitter.Start();
	}//end:TScriptHandler

	void InjectFW(ELM_TFW aFW)
	{
		iFW = aFW;
	}//end:InjectFW

	/**
	 * Pushes the named object into every toolbox of every engine. Any Throwable is logged and
	 * stops the remaining injections.
	 */
	void SetCrossInjectable(String aName,Object a_O)
	{
		try
		{
			Iterator									it = iScripts.values().iterator();
			ArrayList<ELM_IToolBox>	al;
			Iterator									iti;

			while(it.hasNext())
			{
				al = (ArrayList<ELM_IToolBox>)it.next();
				iti = al.iterator();
				while(iti.hasNext())
					((ELM_IToolBox)iti.next()).SetCrossInjectable(aName,a_O);
			}//end:iterate

		}
		catch(Throwable ti)
		{
			sLogger.error("",ti);
		}
	}//end:SetCrossInjectable

	/**
	 * A failure is logged and swallowed, so the server runs on without extensions. A null tree
	 * installs nothing.
	 */
	void InstallExtensions(CFS_TProxy aCFS)
	{
		try
		{
			DefineExtensions(ReadExtensions(aCFS));
		}
		catch (Throwable ti)
		{
			sLogger.error("Problem installing ScriptExtensions.",ti);
		}
	}//end:InstallExtensions

	/**
	 * Returns null when the value is not set (logged at info), on any other BG_EException (stack
	 * trace printed), or on any other failure.
	 */
	private BG_TTree ReadExtensions(CFS_TProxy aCFS)
	{
		BG_TTree	lTree = null;

		try
		{
			lTree = (BG_TTree)aCFS.Get(sScriptExtensionsResource);

		}
		catch (BG_EException be)
		{
			if(be.GetSubClassName().equals("CFS_EValueNotSet"))
			{
				sLogger.info("No ScriptExtensions at "+sScriptExtensionsResource);
			}
			else
				be.printStackTrace();
		}
		catch (Throwable ti)
		{
			sLogger.error("ReadScriptExtensions failed:",ti);
		}
		return lTree;
	}//end:ReadExtensions

	/**
	 * A second call appends to the existing lists, so installing a label again adds a second
	 * toolbox under that engine.
	 */
	private void DefineExtensions(BG_TTree aTree)
	{
		if(aTree != null)
		{
			String[]				lChildrenLabels = aTree.GetChildrenList();
			String					lS;
			ArrayList<ELM_IToolBox>	lTI;
			BG_TTree				lChild;
			String[]				lToolBoxLabels;
			ELM_IToolBox			lTB;

			for(int i=0;i<lChildrenLabels.length;i++)
			{
				lS = lChildrenLabels[i];
				// For example, an engine child with two enabled toolbox grandchildren ends up with
				// a list of two entries under that child's label.
				lTI = (ArrayList<ELM_IToolBox>)iScripts.get(lS);
				if(lTI == null)
				{
					lTI = new ArrayList<ELM_IToolBox>(15);
					iScripts.put(lS,lTI);
				}
				lChild = aTree.GetChild(lS);
				lToolBoxLabels = lChild.GetChildrenList();
				for(int j=0;j<lToolBoxLabels.length;j++)
				{
					lTB = DefineExtension(lToolBoxLabels[j], lChild.GetChild(lToolBoxLabels[j]));
					if(lTB != null)
						lTI.add(lTB);
				}//end:for
			}//end:for
		}//end:if
	}//end:DefineExtensions

	private ELM_IToolBox DefineExtension(String aName,BG_TTree aTree)
	{
		ELM_IToolBox	lTB = null;
		String			lClass = null;

		try
		{
			lClass = (String)aTree.GetDataOfChild("Class",47);
			// Only the exact string "0" disables an extension; a null result or any other value
			// leaves it enabled.
			if(!"0".equals((String)aTree.GetDataOfChild("Enabled",47)))
			{
				sLogger.info("Adding Extension:"+aName);
				// The class needs a public no-arg constructor. Any failure to load, cast or set up
				// is logged and the extension is skipped by returning null.
				lTB = (ELM_IToolBox)Class.forName(lClass).newInstance();
				lTB.setName(aName);
				lTB.InjectFW(iFW);
			}
		}
		catch(Throwable ti)
		{
			sLogger.error("Problem with Extension:"+aName,ti);
		}
		return lTB;
	}//end:DefineExtensiopn

	/**
	 * Creates the manager lazily. It is synchronized with ClearScriptEngineManager so a creation
	 * and a clear cannot interleave.
	 */
	private synchronized ScriptEngineManager GetScriptEngineManager()
	{
		if(iScriptEngineManager == null)
			iScriptEngineManager = new ScriptEngineManager();
		return iScriptEngineManager;
	}//end:GetScriptEngineManager

	private synchronized void ClearScriptEngineManager()
	{
		iScriptEngineManager = null;
	}//end:ClearScriptEngineManager

	/**
	 * Returns null if no engine has that name. Each toolbox listed for the name is put into the
	 * engine under its own name; unknown names get no bindings.
	 */
	public ScriptEngine GetScriptEngine(String aScriptEngineName)
	{
		ScriptEngine	lScriptEngine;
		ArrayList<ELM_IToolBox>	lTI;
		Iterator lTIi;
		ELM_IToolBox	lTB;

		lScriptEngine = GetScriptEngineManager().getEngineByName(aScriptEngineName);
		lTI = (ArrayList<ELM_IToolBox>)iScripts.get(aScriptEngineName);
		if(lTI != null && lScriptEngine != null)
		{
			lTIi = lTI.iterator();
			while(lTIi.hasNext())
			{
				lTB = (ELM_IToolBox)lTIi.next();
				lScriptEngine.put(lTB.getName(),lTB);
			}//end:while
		}//end:if
		return lScriptEngine;
	}//end:GetScriptEngine

	public Object EvaluateScript(String aScriptEngineName,String aScript) throws ScriptException
	{
		Object	lReturn = null;
		// The message is built before evaluation, so no concatenation is needed once memory has
		// run out.
		String	lForceQuitMessage = "self-explode triggered:OutOfMemory due to evaluating a (user-defined?) Script:"
								+aScript;
		ScriptEngine	lScriptEngine;

		lScriptEngine = GetScriptEngine(aScriptEngineName);
		if(lScriptEngine != null)
		{
			sLogger.debug("Evaluating:");
			sLogger.debug(aScript);
			try
			{
				lReturn = lScriptEngine.eval(aScript);
			}
			catch(java.lang.OutOfMemoryError oom)
			{
				// Dropping the manager and requesting GC may free enough memory for the quitter to
				// log. The error is still rethrown, and the quitter exits the JVM about two
				// seconds later.
				ClearScriptEngineManager();
				System.gc();
				iForceQuitter.ForceQuit(lForceQuitMessage);
				throw oom;
			}
			finally
			{
				sLogger.debug("script evaluated:<"+lReturn + ">");
			}
		}
		else
		{
			// No exception is thrown here; the caller simply gets null.
			sLogger.error("No script engine available for "+aScriptEngineName);
		}
		return lReturn;
	}//end:EvaluateScript

	/**
	 * Daemon thread that sleeps on its own monitor until ForceQuit supplies a reason, then always
	 * ends the process.
	 */
	private static class TForceQuitter implements Runnable
	{
		private String	iName;
		private String	iReason;
		private Thread	iThread;

		TForceQuitter(String aName)
		{
			iName = aName;
		}

		void Start()
		{
			iThread = new Thread(this, iName);
			iThread.setDaemon(true);
			iThread.start();
		}//end:Start

		/**
		 * Stores the reason and wakes the waiting thread. A later call only replaces the reason if
		 * it has not been read yet.
		 */
		synchronized void ForceQuit(String aReason)
		{
			iReason = aReason;
			this.notifyAll();
		}

		public void run()
		{
			boolean lDumped = false;

			synchronized(this)
			{
				// The thread waits until a reason has been given, then goes on to exit.
				while(iReason == null)
				{
					try
					{
						this.wait();
					}
					catch (Throwable t){}
				}
			}//end:synch

			// If logging fails, for example while memory is still exhausted, lDumped is set and
			// logging is retried after the pause.
			if(iReason != null)
			{
				try
				{
					sLogger.fatal(iReason);
				}
				catch (Throwable t)
				{
					lDumped = true;
				}
			}
			//pause 2 sec, so that an attempt of clean exit can be accomplished.
			try{Thread.sleep(2000);}catch (Throwable tr){}
			iThread = null;
			if(lDumped)
			{

				try
				{
					sLogger.fatal(iReason);
				}
				catch (Throwable t){}
			}

			System.exit(1);
		}//end:run
	}//end:TForceQuitter

}//end:TScriptHandler
