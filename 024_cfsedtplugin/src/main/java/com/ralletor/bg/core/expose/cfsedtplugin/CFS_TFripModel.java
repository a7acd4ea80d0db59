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

/**
 * <p>Description:
 *  Model of Plugin to entertain the node instances of frip nodes</p>
 */

public class CFS_TFripModel implements BG_IFreeable
{
	/** default prefix of config server key representing devices */
	public final String sDevInstKey = "Devices/Instances/";
	/** default prefix of config server key representing queues in task manager*/
	public final String sTMQueueKey = "Servers/TaskManager/Queues/";
	/**
	 * Key of the run limit inside a task manager queue branch.
	 */
	private final String sTMQueueSubKey1 ="RunLimit";
	protected final String sBlankStr ="";
	
	/**
	 * Frees the model
	 */
	public void BGFree(){}

	/** calculates and returns a unique name based on proposed device class name
	 * @param aConfigServer handle to the config server
	 * @param aDeviceClass device class to make the name from
	 * @param aPrefferedName, if not null, the entry with this user object is the best option
	 * @return a unique name based on the device class name or null when unable to calculate a
	 * name with preffered name
	 */
	public String CalcNameForNew(CFS_TProxy aConfigServer, String aDeviceClass, String aPrefferedName)
	{
		String result = null;
		int aKeyCount = 0;
		int aPre = 0;
		StringBuffer aSb = null;
		boolean aFirst = true;
		Vector aDevices = new Vector();
		try
		{
			// If the instance list cannot be read, no name is taken and the first candidate is
			// returned.
			BG_TList aList = aConfigServer.KeysAt("Devices/Instances");
			aDevices.setSize(aList.size());
			Enumeration aEnum = aList.elements();
			while(aEnum.hasMoreElements())
			{
				aDevices.addElement((String) aEnum.nextElement());
				aKeyCount++;
				}
			}
		catch(Exception ex)
		{ex.printStackTrace();}
		// Without a preferred name, candidates are the device class plus a counter: class "Rip"
		// gives "Rip1", "Rip2" and so on up to the first unused one.
		if(aPrefferedName == null)
		{
			aSb = new StringBuffer(20);
			aSb.append(aDeviceClass);
			aPre = aSb.length();
			}
		int aCount = 1;
		while(aFirst == true)
		{
			if(aPrefferedName != null)
			{result = aPrefferedName;}
			else
			{
				aSb.setLength(aPre);
				aSb.append(aCount++);
				result = aSb.toString();
				}
			boolean aChanged = false;
			// check if exists in Vector
			for(int i = 0; i < aDevices.size() && aChanged == false; i++)
			{
				// Exact, case-sensitive match against existing instance names.
				if(result.equals((String) aDevices.elementAt(i)))
				{aChanged = true;}
				}
			if(aChanged == false)
			{aFirst = false;}
			else if(aPrefferedName != null)
			{// no good -> illegal
			// A preferred name is tried only once; if it is taken, the result is null.
			aFirst = false;
			result = null;
			}
			}//end of while
		return result;
		}//end of CalcNameForNew()
	
	/**
	 * build the default tree to be written in the config server
	 * @param aDeviceClass the device class, as written in the configserver
	 */
	public BG_TTree BuildDefTree(String aDeviceClass, String aPinPoints,boolean isOptiMerger)
	{
	CFS_TDBG.Type(3, "CFS_TFripModel.BuildDefTree");
	 BG_TTree aTree, aDispatcher, aMergeParams, aRip, aPanel, aJDF;

	 aTree = new BG_TTree(6);
	 aDispatcher = new BG_TTree(4);
	 aDispatcher.Add("CacheTimeOut", new BG_TTree(new Integer(10000)));
	 aDispatcher.Add("DigiPortNumber", new BG_TTree(new Integer(3000)));
	 aDispatcher.Add("RipNodeName", new BG_TTree(sBlankStr));
	 // CFS_TFrip.Consolidate skips queue setup while Type still equals this placeholder.
	 aDispatcher.Add("Type", new BG_TTree(Loc.translate("cfsfrip.message.unknownplsyn")));

	 aRip = new BG_TTree(2);
	 // The link holds the pinpoints argument and a blank name until SetDeviceName rewrites it with
	 // the plugin and device name.
	 aRip.Add("Config", new BG_TTree(new CFS_TLink(2, aPinPoints, sBlankStr)));	
	 aRip.Add("Dispatcher", aDispatcher);
	 
	 
	 
	 aMergeParams = new BG_TTree(4);
	 aMergeParams.Add("Algorithm", new BG_TTree(
		"com.ralletor.bg.core.server.merger.MRG_TMDBMergeAlgorithme"));
	 aMergeParams.Add("Gap", new BG_TTree(new BG_TUInt32(50000L)));
	 aMergeParams.Add("Margin", new BG_TTree(new BG_TUInt32(50000L)));
	 aMergeParams.Add("MinFill", new BG_TTree(new BG_TUInt32(55L)));
	 aMergeParams.Add("RollFed", new BG_TTree(new String("0")));

	 aPanel = new BG_TTree(1);
	 aPanel.Add("ExtraOptions", new BG_TTree(new Boolean(false)));
	 		
	 aJDF = new BG_TTree(1);
	 aJDF.Add("JMFURL", new BG_TTree("ILLEGAL"));

	 aTree.Add("Panel", aPanel);
	 aTree.Add("Class", new BG_TTree(aDeviceClass));
	 aTree.Add("Rip", aRip);
   	 aTree.Add("MergeParameters", aMergeParams);
	 // Becomes the RunLimit of the device's task manager queue when Consolidate checks the queue.
	 aTree.Add("QueueJobLimit", new BG_TTree(new BG_TUInt32(2L)));
	 // Stays empty until SetDeviceName sets "<name>Queue".
	 aTree.Add("Queue", new BG_TTree(sBlankStr));
	 aTree.Add("JDF", aJDF);
	
	 return aTree;
	}//end of() BuildDefTree with options
	
	
	/**
	 * build the default tree to be written in the config server, with the Optimize flag
	 * and without JDF branch
	 */
	public BG_TTree BuildDefTree(String aDeviceClass, String aPinPoints)
	{CFS_TDBG.Type(3, "CFS_TFripModel.BuildDefTree");
	 BG_TTree aTree, aDispatcher, aMergeParams, aRip, aPanel;

	 aTree = new BG_TTree(6);
	 aDispatcher = new BG_TTree(4);
	 aDispatcher.Add("CacheTimeOut", new BG_TTree(new Integer(10000)));
	 aDispatcher.Add("DigiPortNumber", new BG_TTree(new Integer(3000)));
	 aDispatcher.Add("RipNodeName", new BG_TTree(sBlankStr)); 
	 aDispatcher.Add("Type", new BG_TTree(Loc.translate("cfsfrip.message.unknownplsyn")));
	
	 aRip = new BG_TTree(2);
	 aRip.Add("Config", new BG_TTree(new CFS_TLink(2, aPinPoints, sBlankStr)));	
	 aRip.Add("Dispatcher", aDispatcher);
	 // Only this variant adds Rip/Optimize.
	 aRip.Add("Optimize", new BG_TTree(new Boolean(true)));
	 
	 aMergeParams = new BG_TTree(4);
	 aMergeParams.Add("Algorithm", new BG_TTree(
		"com.ralletor.bg.core.server.merger.MRG_TMDBMergeAlgorithme"));
	 aMergeParams.Add("Gap", new BG_TTree(new BG_TUInt32(50000L)));
	 aMergeParams.Add("Margin", new BG_TTree(new BG_TUInt32(50000L)));
	 aMergeParams.Add("MinFill", new BG_TTree(new BG_TUInt32(55L)));
	 aMergeParams.Add("RollFed", new BG_TTree(new String("0")));

	 aPanel = new BG_TTree(1);
	 aPanel.Add("ExtraOptions", new BG_TTree(new Boolean(false)));
	
	 aTree.Add("Panel", aPanel);
	 aTree.Add("Class", new BG_TTree(aDeviceClass));
	 aTree.Add("Rip", aRip);
	 aTree.Add("MergeParameters", aMergeParams);
	 aTree.Add("QueueJobLimit", new BG_TTree(new BG_TUInt32(2L)));
	 aTree.Add("Queue", new BG_TTree(sBlankStr));
	 
	 
	 
	 return aTree;
	}
	
	/**
	 * Get a tree description of the device instance and check the queues
	 *
	 * @param aDeviceName String
	 * @param aDeviceClass String
	 * @param aConfigPlugIn String
	 * @param aConfigServer CFS_TProxy
	 * @return Object[]
	 */
	public Object[] FetchTree(String aDeviceName, String aDeviceClass, String aConfigPlugIn,
		CFS_TProxy aConfigServer)
	{
		CFS_TDBG.Type(2, "CFS_TFripModel.FetchTree");
		Object[] aResult = new Object[2];	   
		BG_TTree aTree = null;
		String aQin = null;
		String aInstKey = sDevInstKey + aDeviceName;
		try
		{
			// A missing or unreadable instance gives [null, null].
			aTree = (BG_TTree) aConfigServer.Get(aInstKey);
			if(aTree != null)
			{
				BG_TTree aQinTree = aTree.GetChild("Queue", 47);
				if(aQinTree != null)
				{// check whether such queue is actually present
					aQin = (String) aQinTree.GetData();
					// The queue name is kept only if its task manager key can be read.
					try
					{aConfigServer.Get(sTMQueueKey + aQin);}
					catch(Exception ex1)
					{aQin = null;}
					}
				}
			}
		catch(Exception ex)
		{ex.printStackTrace();}
		aResult[0] = aTree;
		aResult[1] = aQin;
		return aResult;
		}

	/**
	 * Change the static part of the config to reflect the new device name
	 *
	 * @param aDeviceName String
	 * @param aConfigPlugIn String
	 * @param aTree BG_TTree
	 */
	public void SetDeviceName(String aDeviceName, String aConfigPlugIn, BG_TTree aTree)
	{
		CFS_TDBG.Type(3, "CFS_TFripModel.SetDeviceName");
		// Needs Rip/Config and Queue to exist. Device "Rip1" gets queue "Rip1Queue".
		aTree.GetChild("Rip/Config", 47).SetData(new CFS_TLink(2,
			aConfigPlugIn, aDeviceName));
		aTree.GetChild("Queue", 47).SetData(aDeviceName + "Queue");
		}

	/**
	 * Check the queue configuration
	 *
	 * @param aConfigServer CFS_TProxy
	 * @param aQinCF String
	 * @param aQin String
	 * @param aQinLimit BG_TUInt32
	 * @throws Exception
	 * @return Thread
	 */
	public Thread CheckQueueForDevice(CFS_TProxy aConfigServer, String aQinCF, String aQin,
		BG_TUInt32 aQinLimit)throws Exception
	{
		// creates, updates or removes the task manager queue of the device
		CFS_TDBG.Type(2, "CFS_TFripModel.CheckQueueForDevice");
		Thread result = null;
		// No new queue but an old one: delete the old queue and reconfigure the task manager.
		if(aQin == null && aQinCF != null)
		{
			// zap old
			String aQueueKey = sTMQueueKey + aQinCF;
			try
			{aConfigServer.Delete(aQueueKey);}
			catch(Exception ex1)
			{}
			result = TMReconfigure();
			}
		else
		{
			boolean aReconfigure = false;
			// detect change in name
			if(aQinCF != null && !aQinCF.equals(aQin))
			{
				aReconfigure = true;
				// remove
				String aQueueKey = sTMQueueKey + aQinCF;
				try
				{aConfigServer.Delete(aQueueKey);}
				catch(Exception ex)
				{}
				}
			// try to retrieve
			String aQueueKey = sTMQueueKey + aQin;
			BG_TTree aQueue = null;
			try
			{aQueue = (BG_TTree) aConfigServer.Get(aQueueKey);}
			catch(Exception ex1)
			{}
			if(aQueue != null)
			{
				BG_TTree aQJLTree = aQueue.GetChild(sTMQueueSubKey1, 47);
				if(aQJLTree != null)
				{
					// compare the limit
					if(((BG_TUInt32) aQJLTree.GetData()).intValue() != aQinLimit.intValue())
					{
						aReconfigure = true;
						aQJLTree.SetData(aQinLimit);
						}
					}
				else
				{
					aReconfigure = true;
					aQueue.Add(sTMQueueSubKey1, new BG_TTree(aQinLimit));
					}
				}
			else
			{
				// No queue yet: it is created below with the given limit.
				aReconfigure = true;
				}
			if(aReconfigure == true)
			{
				CFS_TDBG.Type(2, "CFS_TFripModel.CheckQueueForDevice:sendReconfigure");
				if(aQueue == null)
				{
					aQueue = new BG_TTree(1);
					aQueue.Add(sTMQueueSubKey1, new BG_TTree(aQinLimit));
					}
				// The branch is created before the tree is written, as in CFS_TFrip.Rename.
				aConfigServer.BranchAt(aQueueKey);
				aConfigServer.SetAt(aQueueKey, aQueue);
				result = TMReconfigure();
				}
			}
		return result;
		}

	/**
	 * Launch task manager reconfiguration
	 *
	 * @throws Exception
	 * @return Thread
	 */
	public Thread TMReconfigure()throws Exception
	{
		CFS_TDBG.Type(2, "CFS_TFripModel:tm reconfigure started");
		// Runs on its own thread, which is not joined. The "done" trace only means the thread was
		// started.
		Thread aTh = new Thread(new TMReconfigurer());
		aTh.start();
		CFS_TDBG.Type(2, "CFS_TFripModel:tm reconfigure done");
		return aTh;
		}
	}//end of CFS_TFripModel
