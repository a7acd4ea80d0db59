/*
 * Config-server operations used by the plugin nodes: choosing unused device instance names,
 * building template device trees, loading a stored device tree with its queue, rewriting the
 * fields that depend on the device name, and keeping Task Manager queue entries in step with a
 * device's queue setting. It keeps no state beyond constant key prefixes, and BGFree does nothing.
 * CheckQueueForDevice and TMReconfigure start a TMReconfigurer thread and return it without
 * waiting.
 */
package com.ralletor.bg.core.expose.cfsedtplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TLink;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.util.Enumeration;
import java.util.Vector;

public class CFS_TFripModel implements BG_IFreeable
{
	public final String sDevInstKey = "Devices/Instances/";
	/**
	 * Task Manager queue entries live under this prefix plus the queue name, each with a RunLimit
	 * child that holds the job limit.
	 */
	public final String sTMQueueKey = "Servers/TaskManager/Queues/";
	private final String sTMQueueSubKey1 = "RunLimit";
	protected final String sBlankStr = "";

	public CFS_TFripModel() {}

	public void BGFree() {}

	/**
	 * With inUserAsk set, it returns that name if no instance key matches it, else null; with
	 * inUserAsk null, it returns inType followed by the lowest counter from 1 up that is not in
	 * use.
	 */
	public String CalcNameForNew(CFS_TProxy inCFSServer,String inType,String inUserAsk)
	{
		String toRet = null;
		boolean needToLoop = true;
		StringBuffer concatBuffer = null;
		int ctr = 1;
		int suffixIx = 0;
		Vector names = new Vector();
		try
		{
			BG_TList tmpStorage = inCFSServer.KeysAt("Devices/Instances");
			names.setSize(tmpStorage.size());
			for(Enumeration e=tmpStorage.elements();e.hasMoreElements();)
			{
				names.addElement((String)e.nextElement());
			}
		}
		catch(Exception tIgnore)
		{
			tIgnore.printStackTrace();
		}
		if(inUserAsk==null)
		{
			concatBuffer = new StringBuffer(20);
			concatBuffer.append(inType);
			suffixIx = concatBuffer.length();
		}
		while(needToLoop)
		{
			if(inUserAsk!=null)
			{
				toRet = inUserAsk;
			}
			else
			{
				// Cuts the buffer back to the type and appends the next counter; for example, type
				// "Dev" with "Dev1" and "Dev2" taken tries Dev1, then Dev2, and returns "Dev3".
				concatBuffer.setLength(suffixIx);
				concatBuffer.append(ctr++);
				toRet = concatBuffer.toString();
			}
			needToLoop = false;
			for(int loop=0;loop<names.size()&&!needToLoop;loop++)
			{
				if(toRet.equals((String)names.elementAt(loop)))
				{
					needToLoop = true;
				}
			}
			// A taken user-chosen name ends the loop with null instead of trying other names; the
			// match is case-sensitive.
			if(needToLoop&& inUserAsk!=null)
			{
				needToLoop = false;
				toRet = null;
			}
		}
		return(toRet);
	}

	// build a template tree for use by the UI..  this has place-holder entries
	// so that the UI has something to get started from.
	public BG_TTree BuildDefTree(String inDeviceClass,String inConfigName, boolean inERPSpecial)
	{
		// Unlike the two-argument overload, this tree has a JDF branch with a JMFURL entry and no
		// Rip/Optimize entry.
		CFS_TDBG.Type(3, "CFS_TFripModel.BuildDefTree");
		BG_TTree toRet = new BG_TTree(6);
		BG_TTree disPatcher = new BG_TTree(4);
		disPatcher.Add("CacheTimeOut",new BG_TTree(Integer.valueOf(10000)));
		disPatcher.Add("DigiPortNumber",new BG_TTree(Integer.valueOf(3000)));
		disPatcher.Add("RipNodeName",new BG_TTree(sBlankStr));
		// CFS_TFrip.Consolidate compares against this placeholder Type to skip queue sync for
		// devices whose dispatcher is not yet set.
		disPatcher.Add("Type",new BG_TTree(Loc.translate("cfsfrip.message.unknownplsyn")));
		BG_TTree rip = new BG_TTree(2);
		// The link's device-name field stays blank until SetDeviceName fills it in; the blank
		// Queue entry is filled the same way.
		rip.Add("Config",new BG_TTree(new CFS_TLink(2,inConfigName,sBlankStr)));
		rip.Add("Dispatcher",disPatcher);
		BG_TTree mergeParms = new BG_TTree(4);
		mergeParms.Add("Algorithm",new BG_TTree("com.ralletor.bg.core.server.merger.MRG_TMDBMergeAlgorithme"));
		mergeParms.Add("Gap",new BG_TTree(new BG_TUInt32(50000)));
		mergeParms.Add("Margin",new BG_TTree(new BG_TUInt32(50000)));
		mergeParms.Add("MinFill",new BG_TTree(new BG_TUInt32(55)));
		mergeParms.Add("RollFed",new BG_TTree(new String("0")));
		BG_TTree panel = new BG_TTree(1);
		panel.Add("ExtraOptions",new BG_TTree(Boolean.valueOf(false)));
		BG_TTree jdf = new BG_TTree(1);
		jdf.Add("JMFURL",new BG_TTree("ILLEGAL"));
		toRet.Add("Panel",panel);
		toRet.Add("Class",new BG_TTree(inDeviceClass));
		toRet.Add("Rip",rip);
		toRet.Add("MergeParameters",mergeParms);
		toRet.Add("QueueJobLimit",new BG_TTree(new BG_TUInt32(2L)));
		toRet.Add("Queue",new BG_TTree(sBlankStr));
		toRet.Add("JDF",jdf);
		return(toRet);
	}

	/**
	 * Same template as the three-argument overload, plus Rip/Optimize set to true and no JDF
	 * branch.
	 */
	public BG_TTree BuildDefTree(String inDeviceClass,String inConfigName)
	{
		CFS_TDBG.Type(3, "CFS_TFripModel.BuildDefTree");
		BG_TTree toRet = new BG_TTree(6);
		BG_TTree disPatcher = new BG_TTree(4);
		disPatcher.Add("CacheTimeOut",new BG_TTree(Integer.valueOf(10000)));
		disPatcher.Add("DigiPortNumber",new BG_TTree(Integer.valueOf(3000)));
		disPatcher.Add("RipNodeName",new BG_TTree(sBlankStr));
		disPatcher.Add("Type",new BG_TTree(Loc.translate("cfsfrip.message.unknownplsyn")));
		BG_TTree rip = new BG_TTree(2);
		rip.Add("Config",new BG_TTree(new CFS_TLink(2,inConfigName,sBlankStr)));
		rip.Add("Dispatcher",disPatcher);
		rip.Add("Optimize",new BG_TTree(Boolean.valueOf(true)));
		BG_TTree mergeParms = new BG_TTree(4);
		mergeParms.Add("Algorithm",new BG_TTree("com.ralletor.bg.core.server.merger.MRG_TMDBMergeAlgorithme"));
		mergeParms.Add("Gap",new BG_TTree(new BG_TUInt32(50000)));
		mergeParms.Add("Margin",new BG_TTree(new BG_TUInt32(50000)));
		mergeParms.Add("MinFill",new BG_TTree(new BG_TUInt32(55)));
		mergeParms.Add("RollFed",new BG_TTree(new String("0")));
		BG_TTree panel = new BG_TTree(1);
		panel.Add("ExtraOptions",new BG_TTree(Boolean.valueOf(false)));
		toRet.Add("Panel",panel);
		toRet.Add("Class",new BG_TTree(inDeviceClass));
		toRet.Add("Rip",rip);
		toRet.Add("MergeParameters",mergeParms);
		toRet.Add("QueueJobLimit",new BG_TTree(new BG_TUInt32(2L)));
		toRet.Add("Queue",new BG_TTree(sBlankStr));
		return(toRet);
	}

	public Object[] FetchTree(String inDevName,String inDeviceClass,String inConfigName,CFS_TProxy inCFSServer)
	{
		CFS_TDBG.Type(2, "CFS_TFripModel.FetchTree");
		Object[] retVal = new Object[2];

		BG_TTree toRet = null;
		BG_TTree qTree = null;
		String queueAt = null;
		String key = sDevInstKey + inDevName;

		try
		{
			toRet = (BG_TTree)inCFSServer.Get(key);
			if(toRet!=null)
			{
				qTree = toRet.GetChild("Queue",'/');
				if(qTree!=null)
				{
					queueAt = (String)qTree.GetData();
					try
					{
						// The result is discarded: the read only checks that the queue entry
						// exists, and a throw clears the queue name.
						inCFSServer.Get(sTMQueueKey + queueAt);
					}
					catch(Exception ignore)
					{
						queueAt = null;
					}
				}

			}
		}
		catch(Exception ignore)
		{
			ignore.printStackTrace();
		}

		retVal[0] = toRet;
		retVal[1] = queueAt;

		return(retVal);
	}

	public void SetDeviceName(String inNewDevName,String inConfigName,BG_TTree inData)
	{
		CFS_TDBG.Type(3, "CFS_TFripModel.SetDeviceName");
		// Needs the Rip/Config and Queue children that BuildDefTree creates; for the device "Dev3"
		// the queue becomes "Dev3Queue".
		BG_TTree qTree = inData.GetChild("Rip/Config",'/');
		qTree.SetData(new CFS_TLink(2,inConfigName,inNewDevName));
		qTree = inData.GetChild("Queue",'/');
		qTree.SetData(inNewDevName + "Queue");

		return;
	}

	public Thread CheckQueueForDevice(CFS_TProxy inCFSServer,String inWasQUsed,String inToUseQ,BG_TUInt32 inUseQJobLimit) throws Exception
	{
		CFS_TDBG.Type(2, "CFS_TFripModel.CheckQueueForDevice");
		Thread toRet = null;
		// No new queue but an old one: the old entry is deleted, ignoring errors, and a
		// reconfigure starts.
		if((inToUseQ==null)&&(inWasQUsed!=null))
		{
			String unusedKey = sTMQueueKey + inWasQUsed;
			try
			{
				inCFSServer.Delete(unusedKey);
			}
			catch(Exception inIgnore)
			{
			}
			toRet = TMReconfigure();
		}
		else
		{
			boolean needTMRestart = false;
			BG_TTree tree;
			String key;
			// A changed queue name deletes the old entry and always needs a reconfigure; for
			// example, going from "AQueue" to "BQueue" with no BQueue entry deletes AQueue, writes
			// BQueue with RunLimit set to the limit, and reconfigures.
			if((inWasQUsed!=null)&&!inWasQUsed.equals(inToUseQ))
			{
				needTMRestart = true;
				key = sTMQueueKey + inWasQUsed;
				try
				{
					inCFSServer.Delete(key);		// To get rid of  the unused entry.
				}
				catch(Exception ignore) {}
			}
			tree = null;
			key = sTMQueueKey + inToUseQ;
			try
			{
				tree = (BG_TTree) inCFSServer.Get(key);
			}
			catch(Exception ignore) {}
			if(tree!=null)
			{
				BG_TTree qTree = tree.GetChild(sTMQueueSubKey1,'/');
				if(qTree!=null)
				{
					BG_TUInt32 value = (BG_TUInt32)qTree.GetData();
					if(value.intValue()!=inUseQJobLimit.intValue())
					{
						needTMRestart = true;
						// The fetched tree is changed in place and written back in full below.
						qTree.SetData(inUseQJobLimit);
					}
				}
				else
				{
					needTMRestart = true;
					tree.Add(sTMQueueSubKey1,new BG_TTree(inUseQJobLimit));
				}
			}
			else
			{
				needTMRestart  = true;
			}

			if(needTMRestart)
			{
				CFS_TDBG.Type(2, "CFS_TFripModel.CheckQueueForDevice:sendReconfigure");
				if(tree==null)
				{
					tree = new BG_TTree(1);
					tree.Add(sTMQueueSubKey1,new BG_TTree(inUseQJobLimit));
				}
				// The branch is created before SetAt, in the same order Rename uses. A null return
				// means nothing changed and no reconfigure was started.
				inCFSServer.BranchAt(key);
				inCFSServer.SetAt(key,tree);
				toRet = TMReconfigure();
			}
		}
		return(toRet);
	}

	public Thread TMReconfigure() throws Exception
	{
		CFS_TDBG.Type(2, "CFS_TFripModel:tm reconfigure started");
		Thread ret = new Thread(new TMReconfigurer());
		ret.start();
		// Logged right after start, so the reconfigure may still be running.
		CFS_TDBG.Type(2, "CFS_TFripModel:tm reconfigure done");
		return(ret);
	}
}
