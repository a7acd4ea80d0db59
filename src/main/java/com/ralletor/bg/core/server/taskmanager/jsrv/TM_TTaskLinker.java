/*
 * Keeps track of which hosts can run which tasks, picks a host and a server instance for each task
 * from reported host load, and hands out work from dynamic queues to hosts that poll for it.
 * Registration fills the task-candidate table and the node lists, either from a configuration tree
 * or from a host announcing its own tasks. Load reports and per-allocation forecasts feed one
 * readiness record per host. Allocation filters a task's candidates by queue bindings or a host
 * list, picks the most ready host, then reuses or creates a counted implementor for that host and
 * server. State is guarded by several monitors: the linker itself, the candidate and processor
 * tables, and a dedicated lock for the queue array and its rotation counter. The event handler
 * should be set before registration, because each newly added work node asks it to capture that
 * host's load.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

final class TM_TTaskLinker
{

 private static Logger sLogger = Logger.getLogger(TM_TTaskLinker.class);

 /**
  * Readiness levels compared in FindMostReadyHost, where higher means more ready. Normal and
  * retired hosts subtract their last load from their base. A normal host with load 30 scores 70,
  * and a retired host with load 30 scores -530, which is still above the acceptable limit of -900.
  */
 private static double  sReadyUnknown = -2000;  // no load info for host
 private static double  sReadyNoLoad = -1000;   // no new load-info 
 private static double  sReadyAcceptable = -900; // for acceptable hosts
 private static double  sReadyRetired = -500;    // for manual retired hosts
 private static double  sReadyNormal = 100;      // for the others


 /**
  * Forecast load charged per allocation, the extra amount added for the local host only, and the
  * cap on the accumulated forecast, all read from tm.load.* system properties.
  */
 private static double sExtraLoad;
 private static double  sExtraLoadKor;
 private static double  sExtraLoadMax;
 
 /**
  * Milliseconds a forecast stays charged, milliseconds a load report counts as recent, and the
  * connect interval given to new proxies.
  */
 private static long   sExtraDuration;
 private static long   sLoadInterval;
 private static int    sTSConnectIntv;
 /**
  * When true, a new instance skips instance numbers still held by full or unusable instances of
  * the same server.
  */
 private static boolean sUseNewInstancePolicy = true;
 
 private static final String sLocalHostIndir = "@localhost";
 

 /**
  * Each value falls back to its default when the system property is absent or not a parseable
  * number. tm.task.nip enables the new-instance policy only when it is exactly 1.
  */
 static
 {
  sLoadInterval   = Long.getLong    ("tm.load.interval"       ,    5000);
  sExtraDuration  = Long.getLong    ("tm.load.extraduration"  ,    3000);// 3 seconds 
  sExtraLoad      = Integer.getInteger("tm.load.extraload"    ,      15);
  sExtraLoadKor   = Integer.getInteger("tm.load.extraloadkor" ,      15);
  sExtraLoadMax   = Integer.getInteger("tm.load.extraloadmax" ,      45);
  sTSConnectIntv  = Integer.getInteger("tm.task.connectinterval", 4000);// 4 seconds
  sUseNewInstancePolicy = 1==Integer.getInteger("tm.task.nip",1);
 }//end-static
  
 /**
  * Name of the master host, always compared case-insensitively.
  */
 private String           iThisHost;
 /**
  * Host name to readiness record. The retire methods look names up in lower case, while the load,
  * forecast and running-task methods use the name as given, so both paths reach the same entry
  * only when the name is already lower-case.
  */
 private Hashtable<String, THostReadinessInfo> iHostReadinessInfo; 
 /**
  * Task name to its implementation entries, one per distinct host/server/tasks-per-instance
  * combination, with no duplicates.
  */
 private Hashtable<String, ArrayList<TImplementationInfo>> iTaskCandidates; 
 /**
  * Host to server name to the implementors created for it. Entries are added by
  * AllocateImplementor and are not removed anywhere in this class.
  */
 private Hashtable<String, Hashtable<String,ArrayList<TImplementor>>> iTaskProcessors; 
 /**
  * Keyed by lower-case host name; only reported through GetDebugInfo.
  */
 private Hashtable<String, Hashtable> iRefusedTaskProcessors;
 /**
  * iCNodes only ever gains hosts, while RemoveProcessingNode takes hosts out of iWNodes; the
  * master is never taken out of iWNodes.
  */
 private Vector<String> iCNodes; // As task processors, for ALL task
 private Vector<String> iWNodes; // As task processors, for REGISTERED task(s)
 /**
  * Created on first use; lower-case host name to the names of the queues bound to it.
  */
 private Hashtable<String, Vector<String>> iBoundQueuesPerHost;
 /**
  * Created on first use and holds lower-case names; maintained by SetSatWorkMode.
  */
 private Vector    iBQOnlyHosts;  // Hosts to be used only for bounded queues 
 /**
  * Replaced as a whole by SetDynamicQueues; every read of it holds iDynQueueLock.
  */
 private TM_TQueue[] iDynQueues;
 /**
  * Private instance used only as the monitor for iDynQueues and iDynQueueRot.
  */
 private Byte      iDynQueueLock = new Byte((byte)8); //for synchronizing
 /**
  * Rotating start offset for SendWorkTo, kept between 0 and 100.
  */
 private int       iDynQueueRot  = 0;
 private TM_TEventHandler iEventHandler;
 private TM_TReusableProxiesHandler iReusableProxiesHandler;
 /**
  * Tasks configured to run only on the master; the master keeps their entries when it unregisters.
  */
 private ArrayList<String> iRunAsMasterOnlyTasks;
 private ArrayList<String> iProblemExceptionList; // exception names to avoid marking server as problem-child for
 
 /**
  * All tables start empty; the bound-queue collections stay null until first needed, and no queues
  * exist until SetDynamicQueues.
  */
 TM_TTaskLinker(String thisHost)
 {
  iThisHost = thisHost;
  iDynQueues = new TM_TQueue[0];
  iTaskCandidates = new Hashtable<String, ArrayList<TImplementationInfo>>(50);
  iTaskProcessors = new Hashtable<String, Hashtable<String,ArrayList<TImplementor>>>(10);
  iRefusedTaskProcessors = new Hashtable<String, Hashtable>(4);
  iHostReadinessInfo = new Hashtable<String, THostReadinessInfo>(10);
  iCNodes = new Vector<String>(10);
  iWNodes = new Vector<String>(10);
  iRunAsMasterOnlyTasks = new ArrayList<String>(20);
  iProblemExceptionList = new ArrayList<String>(20);
  iReusableProxiesHandler = new TM_TReusableProxiesHandler(thisHost);
 }//end-of-constructor

 void setEventHandler(TM_TEventHandler eventHandler)
 {
  iEventHandler = eventHandler;
 }

 Vector<String> GetRegisteredTaskImplementingNodes() 
 {
  return iWNodes;
 }//end-of-method

 Vector<String> GetImplementingCandidates() 
 {
  return iCNodes;
 }//end-of-method

 
 /**
  * Entries are compared against implementor server names in MarkAsUnuseable, and an implementor
  * whose server is listed is never marked unusable. Duplicates are ignored.
  */
 void addProblemException(String pExcName)
 {
  if (!iProblemExceptionList.contains(pExcName))
   iProblemExceptionList.add(pExcName);
 }//end-of-method
 
 /**
  * Adds the host to both node lists. Only the first addition to iWNodes asks the event handler to
  * capture the host's load, and any failure there is logged and swallowed so registration carries
  * on. Callers hold the linker monitor.
  */
 private void AddProcessingNode(String hostName)
 {
  if (!iCNodes.contains(hostName))
   iCNodes.addElement(hostName);
   
  if (false==iWNodes.contains(hostName))
  {
   iWNodes.addElement(hostName);
   try {    
   iEventHandler.CaptureLoadForHost(hostName);    
   } catch (Throwable th)
   {
    sLogger.error("", th);
   }
   
  }//end-if
  
 }//end-of-method

 /**
  * The master is never removed. Other hosts leave iWNodes and lose their queue bindings, but stay
  * in iCNodes.
  */
 private void RemoveProcessingNode(String hostName)
 {
  if (IsMaster(hostName))//Master should always be a work node. 
   return;
   
  iWNodes.remove(hostName);
  if (iBoundQueuesPerHost != null)
   iBoundQueuesPerHost.remove(hostName);
  
 }//end-of-method

 
 private boolean IsMaster(String hostName)
 {
  if (sLocalHostIndir.equals(hostName)) return true;
  if (iThisHost.equalsIgnoreCase(hostName)) return true;
  return false;
 }//end-of-method

 /**
  * The given table is modified in place with the refusal time and replaces any earlier entry for
  * the same host.
  */
 void AddRefusedTaskImplementor(String hostName, Hashtable hnd) 
 {
  iRefusedTaskProcessors.put(hostName.toLowerCase(), hnd);
  hnd.put("refused on", new java.util.Date());
 }//end-of-method

 void RemoveRefusedTaskImplementor(String hostName) 
 {
  iRefusedTaskProcessors.remove(hostName.toLowerCase());
 }//end-of-method
 
 

 void addReusableProxiesFor(String serverName)
 {
  iReusableProxiesHandler.addServerName(serverName);   
 }//end-of-method



 /**
  * The host name is lower-cased, but the queue name is kept as given; a queue already bound to the
  * host is not added twice.
  */
 synchronized void AddBoundHostForQueue(String hostName, String queueName)
 {
  if (iBoundQueuesPerHost == null) 
   iBoundQueuesPerHost = new Hashtable<String, Vector<String>>(10);
  hostName = hostName.toLowerCase();
  Vector v = iBoundQueuesPerHost.get(hostName);
  if (v == null) 
  {
   v = new Vector(10);
   iBoundQueuesPerHost.put(hostName, v);
  }//end-if
  
  if (false==v.contains(queueName))
   v.addElement(queueName);
  
 }//end-of-method

 /**
  * True only when the queue was actually bound to the host.
  */
 synchronized boolean RemoveBoundHostForQueue(String hostName, String queueName)
 {
  boolean b = false;
  if (iBoundQueuesPerHost != null)
  {
   hostName = hostName.toLowerCase();
   Vector v = (Vector)iBoundQueuesPerHost.get(hostName);
   if (v != null)
    b = v.remove(queueName);
  }//end-if
  return b;
 }//end-of-method


 /**
  * Counts the hosts the queue was unbound from; for a queue bound to two hosts it returns 2. Host
  * entries left with no queues stay in the map.
  */
 synchronized int WhenQueueDeleted(String queueName)
 {
  int i = 0;
  if (iBoundQueuesPerHost != null)
  {
   Iterator<Map.Entry<String, Vector<String>>> eit = iBoundQueuesPerHost.entrySet().iterator();

   while (eit.hasNext())
    if (eit.next().getValue().remove(queueName))
     i++;
  }//end-if
  return i;  
 }//end-of-method


 /**
  * "all" lets the host work for any queue again, and "boundqueues" restricts it to its bound
  * queues; any other mode changes nothing. Returns true only when the bound-queue-only set
  * actually changed.
  */
 synchronized boolean SetSatWorkMode(String hostName, String mode)
 {
  boolean b = false;
  hostName = hostName.toLowerCase();
  if ("all".equals(mode))
  {
    if (iBQOnlyHosts != null)
    {
     b = iBQOnlyHosts.remove(hostName);
    }
  }
  else if ("boundqueues".equals(mode))
  {
   if (iBQOnlyHosts == null)
    iBQOnlyHosts = new Vector(10);//boundqueue only  
   
   if (false==iBQOnlyHosts.contains(hostName))
   {
    iBQOnlyHosts.addElement(hostName);
    b = true;
   }
  }
    
  return b;
 }//end-of-method


 /**
  * A null result means callers apply no queue restriction to the host. The name must already be
  * lower-case, because both collections hold lower-case names.
  */
 private Vector<String> GetBoundQueuesForBQHost(String hostName)
 {  
  Vector v = null;
  if (iBQOnlyHosts != null)
   if (iBQOnlyHosts.contains(hostName))
    v = (iBoundQueuesPerHost != null) ? iBoundQueuesPerHost.get(hostName) : new Vector<String>(0);
  return v;
 }//end-of-method

 /**Returns true, always, for normal hosts
  * In case of a bound-queue only host, queueName should be one of the bound queues. 
  */
 private boolean CanHostWorkFor(String hostName, String queueName)
 {
  boolean b = true;
  Vector v = GetBoundQueuesForBQHost(hostName);
  if (v != null)
   b = v.contains(queueName);
  return b;  
 }//end-of-method



 /**
  * Strips the last ":suffix": "hostA:2" gives "hostA", and "hostA:x:y" gives "hostA:x". A colon at
  * index 0 leaves the name unchanged.
  */
 private static String RealHostName(String longName)
 {
  String s = longName;
  int i = longName.lastIndexOf(':');//strip a trailing ":suffix"
  if (i > 0)
   s = longName.substring(0, i);

  return s;
 }//end-of-method


 synchronized void RegisterTaskImplementor(String taskName,BG_TTree taskNode, BG_TTree serverNode, boolean runAsMaster)
 {
  sLogger.debug("Registering Task implementors (intern) for " + taskName);
  String hosts[] = taskNode.GetChildrenList();
  BG_TTree tNode;
  boolean bRunAsMaster;
  String sNodeServer;

  String hostName;  
  for (int i = 0; i < hosts.length; i++)
  {   
   tNode     = taskNode.GetChild(hosts[i]);   
   bRunAsMaster = runAsMaster;
   hostName  = RealHostName(hosts[i]);
   
   if (sLocalHostIndir.equals(hostName)) 
    hostName = iThisHost;
   

   // A leaf child has no sub-entries to read, so it is logged and skipped.
   if (tNode.IsLeaf())
   {    
    sLogger.warn("RegisterTaskImplementor Ignoring:" + taskName + " " + hostName);
    continue;
   }
   
   sNodeServer = (String)tNode.GetDataOfChild("Server", 47);
   int tpi = ((BG_TUInt32)tNode.GetDataOfChild("TasksPerInstance", 47)).intValue();

   // When the server's Configurations value is a BG_TList whose indexOf2 is negative for
   // RunAsMaster, the host is skipped entirely and not even added as a processing node. A list
   // with at most one entry on a single host forces master-only registration.
   Object o = serverNode.GetDataOfChild(sNodeServer +"/Configurations", 47);
   if ((o != null)&&(o instanceof BG_TList))
   {
    BG_TList bo = (BG_TList)o;
    if (bo.indexOf2("RunAsMaster") < 0)
     continue;
    else
     if ((bo.size() <= 1) && (hosts.length <= 1))//all in one run as master
     {
      bRunAsMaster = true;
      iRunAsMasterOnlyTasks.add(taskName);
     }
   }//end-if
   
   AddProcessingNode(hostName);

   if (bRunAsMaster)
    RegisterTaskImplementor(taskName, hostName, sNodeServer, tpi);
  
  }//end-for
 }//end-of-method

 
 /**
  * Handles a host announcing its tasks. Each table must hold TaskName, Server and a BG_TUInt32
  * TasksPerInstance, and a missing TasksPerInstance makes the call throw. Always returns TRUE.
  */
 synchronized Boolean RegisterTaskImplementor(String hostName, Hashtable[] tasks)
 {
  String realHostName = RealHostName(hostName);
  
  if (hostName.equals(realHostName))
   sLogger.info("Registering as task implementor:"+realHostName);
  else
   sLogger.info("Registering as task implementor:"+realHostName + " (coming from "+hostName+")");
  
  sLogger.info("   for tasks:" + tasks.length + " on " + new Date().toString());
  ArrayList h = new ArrayList(tasks.length + 4);
  for (int i = 0; i < tasks.length; i++)
   h.add(tasks[i].get("TaskName"));

  // Dropping the host's existing entries for these tasks first means a re-announcement with a
  // changed server or tasks-per-instance replaces the old entries instead of adding next to them.
  // If as many tasks are announced as are known, this also removes the node, and the
  // AddProcessingNode below re-adds it and requests a fresh load capture.
  UnRegisterTaskImplementors(realHostName,h.toArray(), false);// may also remove the processing node
  
  AddProcessingNode(realHostName);
  
  for (int i = 0; i < tasks.length; i++)
   RegisterTaskImplementor((String)tasks[i].get("TaskName"),
                           realHostName,
                           (String)tasks[i].get("Server"),
                           ((BG_TUInt32)tasks[i].get("TasksPerInstance")).intValue());

  return Boolean.TRUE;
 }//end-of-method


 /**
  * Duplicates are detected through TImplementationInfo.equals, which compares task, lower-case
  * host, server and tasks-per-instance. The same host with another server or limit gives a second
  * entry.
  */
 private void RegisterTaskImplementor(String task, String host, String server, int tpi)
 {
  TImplementationInfo ti = new TImplementationInfo(task, host, server, tpi);
  ArrayList h = iTaskCandidates.get(task);

  boolean bFound = false;
  if (h == null)
  {
   h = new ArrayList(5);
   iTaskCandidates.put(task, h);
  }
  else
  {
   //prevent duplicate taskName-host entries
   for (int j = 0; (!bFound) && (j < h.size()); j++)
    if (ti.equals(h.get(j)))
    {
     bFound = true;
    }//end-if
  }//end-else

  if (!bFound)
   h.add(ti);
 }//end-of-method



 /**
  * A null task array means every known task and always removes the processing node first. Both the
  * linker and the candidate table are locked.
  */
 synchronized void UnRegisterTaskImplementors(String hostName, Object[] tasks, boolean bLog)
 {
  if (bLog)
   sLogger.warn("UnRegisterTaskImplementors called for " + hostName + " tasks:" + (tasks == null ? "all" : ""+tasks.length));

  synchronized (iTaskCandidates)
  {
  
   if (tasks == null)
   {
    RemoveProcessingNode(hostName);
    tasks = iTaskCandidates.keySet().toArray();
   }
   else
    if (tasks.length == iTaskCandidates.size())
     RemoveProcessingNode(hostName);
   


   boolean bMaster = IsMaster(hostName);
   Object tk;
   Iterator ii;
   ArrayList h;
   // Only the first entry matching the host is removed per task; the labelled continue then moves
   // to the next task.
   tlc: for (int i = 0; i < tasks.length; i++)
   {
    tk = tasks[i];
    
    h = iTaskCandidates.get(tk);
    if (h == null)
     continue tlc;
    
    if (bMaster && iRunAsMasterOnlyTasks.contains(tk)) 
     continue tlc;//master keeps its master-only tasks
     
    for (ii = h.iterator(); ii.hasNext();)
     if (((TImplementationInfo)ii.next()).iHost.equalsIgnoreCase(hostName))
     {
      ii.remove();
      continue tlc;
     }//end-if
     
   }//end-for


   // A non-master host that no longer implements any task is also dropped from the work nodes.
   if ((!IsMaster(hostName))&& (iWNodes.contains(hostName)))
   {
    h = null;
    
    boolean bFound = false;
    
    Object[] keys = iTaskCandidates.keySet().toArray();
    for (int j = 0; j < keys.length; j++)
    {
     h = iTaskCandidates.get(keys[j]);
     
     if (h == null)
      continue;
     
     for (ii = h.iterator(); ii.hasNext() && (!bFound);)
      if (((TImplementationInfo)ii.next()).iHost.equalsIgnoreCase(hostName))
       bFound = true;
     
     if (bFound)
      break;
    }//end-for
    
    if (!bFound)
     RemoveProcessingNode(hostName);
   }//end-if
   
  }//end-syncronized
  
 }//end-of-method


 /**
  * Holds the given array itself; later changes to that array show through here.
  */
 void SetDynamicQueues(TM_TQueue[] q)
 {
  synchronized (iDynQueueLock)
  {
   iDynQueues = q;
  }//end-sync
 }//end-of-method


 /**
  * A null host gets every queue name. Otherwise a queue is listed only if the host may work for it
  * under its bindings, using the lower-cased name, and the queue accepts the host, using the name
  * as given.
  */
 Vector GetDynamicQueues(String host)
 {
  Vector v;
  synchronized (iDynQueueLock)
  {
   String lowerHost = (host == null) ? null : host.toLowerCase();
   
   int i=0;
   v = new Vector(iDynQueues.length);
   for (i=0;i<iDynQueues.length;i++)
    if (
        ( host==null )
      ||((CanHostWorkFor(lowerHost, iDynQueues[i].Name())&&
          (iDynQueues[i].IsUsefulHost(host))))
       )
     v.addElement(iDynQueues[i].Name());
  }//end-sync
  return v;
 }//end-of-method


 /**
  * Registers the host with the first queue whose name matches exactly and returns that queue's
  * result, or 0 when no queue matches. Exceptions from the queue propagate.
  */
 int RegisterDynamicQueuePuller(String hostName, String queueName, int pollIntv) 
 throws TM_EQueueHostException
 {
  int ii = 0;
  synchronized (iDynQueueLock)
  {
   for (int i=0;i<iDynQueues.length;i++)
    if (iDynQueues[i].Name().equals(queueName))
    {
     ii+=iDynQueues[i].AddTaskProcessingHost(hostName, pollIntv);
     break;
    }//end-if
  }//end-sync
  return ii;
 }//end-of-method


 /**
  * Runs under iDynQueueLock, called from SendWorkTo. An unrestricted host gets a copy of all
  * queues, so the caller can iterate after releasing the lock. A bound-queue-only host gets the
  * matching queues in array order and an exception when none match.
  */
 private TM_TQueue[] QueuesForWhichHostWorks(String hostName) throws Exception
 {
  TM_TQueue  q[] = null;
  ArrayList l    = null; 
  Vector    bQs  = GetBoundQueuesForBQHost(hostName.toLowerCase());
  if (bQs == null)
  {
   //it is a full-working host: return all dynamic queues 
   q = new TM_TQueue[iDynQueues.length];
   System.arraycopy(iDynQueues,0,q,0,q.length);
  }
  else
  {//it is a bounded-Queue-only host ...
   //Only a subset of iDynQueues is allowed to be used.
   
   for (int i=0;i<iDynQueues.length;i++)
    if (bQs.contains(iDynQueues[i].Name()))
    { 
     if (l==null) 
      l = new ArrayList(5);
     l.add(iDynQueues[i]);
    }//end-of-if
    
   if (l==null)
    throw new TM_ENoDynQueueException("No dynamic queue for which tasks can be executed by "+hostName);
   
   q = new TM_TQueue[l.size()];
   l.toArray(q);
   
  }//end-of-else
  
  return q; 
 }//end-of-method




 /**
  * Retired hosts, and hosts without a readiness entry, get null. Otherwise the queues are walked
  * once in a circle from a rotating start, asking only those where the host is a registered
  * puller, and the first non-null work is returned.
  */
 String SendWorkTo(String hostName) throws Exception
 {
  String wrk = null;

  if (IsHostRetired(hostName))
  {
   if (sLogger.isDebugEnabled())
    sLogger.debug("RequestWork:denied for retired host: "+hostName);
   
   return wrk;
  }//end-if
  
  TM_TQueue[] q;
  int fr;
  boolean bSent = false;
  synchronized (iDynQueueLock)
  {
   if (iDynQueues.length <= 0)
    throw new TM_ENoDynQueueException();

   q = QueuesForWhichHostWorks(hostName);
   // Advancing the offset on each call spreads the first pick over the queues. If the counter
   // reaches 7 with 3 queues, the walk starts at 1 and goes 1, 2, 0.
   iDynQueueRot++;
   
   if (iDynQueueRot > 100)
    iDynQueueRot = 0;

   fr = iDynQueueRot % q.length;
  }//end-sync


  //Then we process this list
  int i = fr;

  do
  {
   if (q[i].IsRegisteredTaskProcessingHost(hostName))
   {
    bSent = true;
    wrk = q[i].SendWorkTo(hostName);
    if (wrk != null)
     break;//break on first response
   }//end-if
    
   i++;
   if (i >= q.length)
    i = 0;
  } while (i != fr);

  // After a break, i still points at the queue that gave the work.
  if (sLogger.isDebugEnabled())
  {
   sLogger.debug("RequesTWork:"+hostName+":"+wrk);
   if (wrk != null)
     sLogger.debug("work from queue:"+q[i].Name());    
  }
  // No queue had the host registered, as opposed to none of them having work.
  if (bSent == false)
   throw new TM_ENotRegisteredToDynQueueException();

  return wrk;
 }//end-of-method





 /**
  * Picks among hosts allowed to work for the given queue, then allocates on the chosen one; null
  * when no host qualifies or none is ready.
  */
 TImplementor AllocateImplementorQ(String taskName, String q)
 {
  TImplementor t = null;
  TImplementationInfo ti;

  synchronized (iTaskProcessors)
  {
   ti = FindImplementationInfo(taskName, q);

   if (ti != null)
    t = AllocateImplementor(ti);

  }//end-sync

  return t;
 }//end-of-method


 /**
  * Uses the host's first entry for the task without a readiness check. Allocating from a non-null
  * entry always yields an implementor, so the loop stops there; null when the host does not
  * implement the task.
  */
 TImplementor AllocateImplementor(String hostname, String taskname)
 {
  TImplementor t = null;
  TImplementationInfo ti;
  
  ArrayList h = iTaskCandidates.get(taskname);
   
  if (h != null)
  {
   for (Iterator i = h.iterator(); (t == null) && (i.hasNext());)
   {
    ti = (TImplementationInfo)i.next();
    if (ti.iHost.equalsIgnoreCase(hostname))
     t = AllocateImplementor(ti);
   }//end-for
  }//end-if

  return t;
 }//end-of-method



 /**
  * Limits the choice to the given hosts before picking the most ready one.
  */
 TImplementor AllocateImplementor(String taskName,String[] hosts)
 {
  TImplementor t = null;
  TImplementationInfo ti;

  synchronized (iTaskProcessors)
  {
   ti = FindImplementationInfo(taskName, hosts);

   if (ti != null)
    t = AllocateImplementor(ti);
  }//end-sync

  return t;
 }//end-of-method


 /**
  * Reuses an implementor of the chosen host and server if one can take the task, or else creates
  * one with a fresh instance number. Either way, extra load is then forecast for the host.
  */
 private TImplementor AllocateImplementor(TImplementationInfo info)
 {
  TImplementor t = null;
  if (info == null)
   return t;

  synchronized (iTaskProcessors)
  {  
   Hashtable h = (Hashtable) iTaskProcessors.get(info.iHost);
   if (h == null)
   {
    h = new Hashtable(40);
    iTaskProcessors.put(info.iHost, h);
   }//end-if
   
   
   ArrayList h2 = (ArrayList) h.get(info.iServerName);
   if (h2 == null)
   {
    h2 = new ArrayList(10);
    h.put(info.iServerName, h2);
   }//end-if


   //Search for allocatable implementor
   int highInstanceNrUsed = 1;
   ArrayList instanceNrsBannedTemporarily = null;//contains all instance-nrs of instances which are put in cold storage
   
   Iterator i = h2.iterator();
   TImplementor impl = null;
   for (; (t == null) && (i.hasNext()); )
   {
    impl = (TImplementor)i.next();
    // A limit of 0 means unlimited: the first usable implementor is shared without changing its
    // count.
    if (info.iTPI == 0)
    { 
     //IF UNLIMITED, we just don't need a specific instancenr
     if (impl.IsMarkedAsUnuseable())
     {//Server process encountered a problem. We "put it into cold storage".
      sLogger.warn("Avoiding problem-child " + impl.toString());
      
      // Each full or unusable implementor whose number is at least the current candidate pushes
      // the candidate up by one. With tasks-per-instance 1 and full instances 1 and 2 in that
      // order, the candidate ends at 3.
      if (impl.iInstance.intValue() >= highInstanceNrUsed)
       highInstanceNrUsed++;
      
      //add instancenr to list of instancenrs which can not be used NEW because the instances are in cold storage
      if (instanceNrsBannedTemporarily==null)
       instanceNrsBannedTemporarily = new ArrayList(16);
      instanceNrsBannedTemporarily.add(impl.iInstance);//BG_TUInt16
      continue;
      
     }//end-if
     else
     { 
      t = impl;
      continue;
     }//end-else 
    }

    if (impl.Allocate(info.iTPI))//allocation succeeded
     t = impl;
    else
    {
     if (impl.iInstance.intValue() >= highInstanceNrUsed)
      highInstanceNrUsed++;
     
     //add instancenr to list of instancenrs which can not be used NEW because the task tops on their instancnr                  
     if (instanceNrsBannedTemporarily==null)
      instanceNrsBannedTemporarily = new ArrayList(16);
     instanceNrsBannedTemporarily.add(impl.iInstance);//BG_TUInt16
    }//end-else

   }//end-for

   // With the list order 2 then 1, the candidate stops at 2. The ban loop below then moves it past
   // every reserved number, to 3.
   if (t == null)
   {
    //avoid reusing instancenrs of banned instances
    if ((instanceNrsBannedTemporarily!=null) && (sUseNewInstancePolicy) )
    {
     boolean isBanned = false;
     boolean dNewInstanceFound = false;
     for (;!dNewInstanceFound;)
     {
      Iterator it = instanceNrsBannedTemporarily.iterator();
      isBanned = false;
      for (; it.hasNext() && !isBanned; )
       isBanned = highInstanceNrUsed==((BG_TUInt16)it.next()).intValue();

      if (isBanned)
      {
       sLogger.info("avoiding reuse of instancenr "+highInstanceNrUsed+" for "+info.iServerName);      
       highInstanceNrUsed++;
      }//end-if
      else
       dNewInstanceFound = true;
     }//end-for
    }//end-if

    // A new implementor already counts its first task, so no Allocate call is needed.
    t = new TImplementor(this, info.iTaskName, info.iHost, info.iServerName, new BG_TUInt16(highInstanceNrUsed));
    h2.add(t);
   }//end-if
  }//end-sync

  // Example: with the default 15 for 3000 ms, the host's readiness drops while allocations pile up
  // before fresh load reports arrive.
  if (t != null)
   ForecastExtraLoadFor(t.iHost,sExtraLoad, sExtraDuration);

  return t;
 }//end-of-method


 /**
  * Frees one task slot; the implementor stays listed for reuse.
  */
 void DeAllocateImplementor(TImplementor impl)
 {
  impl.DeAllocate();
 }//end-of-method

 /**
  * Looks up by the implementor's lower-case host and does nothing if no entry exists. The running
  * count decides whether forecast load is charged.
  */
 void setImplementorRunning(TImplementor impl, boolean running)
 {
  THostReadinessInfo hr = iHostReadinessInfo.get(impl.iHost);
  if (hr == null)
   return;
  if (running)
   hr.IncrementRunningTasks();
  else
   hr.DecrementRunningTasks();
 }//end-of-method



 /**
  * A single candidate is returned only if it may work for the queue, without any readiness check.
  * With several, the allowed ones go through FindMostReadyHost, which may still return null.
  */
 private TImplementationInfo FindImplementationInfo(String taskName, String queue)
 {
  TImplementationInfo ti = null;
  ArrayList h = iTaskCandidates.get(taskName);
  int i;

  if ((h != null) && (h.size() > 0))
  {
   if (h.size() <= 1)
   {
    ti = (TImplementationInfo)h.get(0);
    if (!CanHostWorkFor(ti.iHost, queue))
     ti = null;
    
   }
   else//more then 1, make a selection of the most acceptable
   {
    ArrayList h2 = new ArrayList(h.size());
    TImplementationInfo cd;
    
    for (i = 0; i < h.size(); i++)
    {
     cd = (TImplementationInfo)h.get(i);
     if (CanHostWorkFor(cd.iHost, queue))
      h2.add(cd);
    }//end-for
    
    if (h2.size() > 0)
     ti = FindMostReadyHost(h2);
    
   }//end-else
  }//end-if

  return ti;
 }//end-of-method


 /**
  * With several candidates, an empty filtered list still goes through FindMostReadyHost, which
  * waits through its retry before returning null.
  */
 private TImplementationInfo FindImplementationInfo(String taskName, String candidates[])
 {
  TImplementationInfo ti = null;
  ArrayList h = iTaskCandidates.get(taskName);
  int i;

  if ((h != null) && (h.size() > 0))
  {

   if ((h.size() <= 1))
   {
    ti = (TImplementationInfo)h.get(0);
    if (!StrArrContains(candidates, ti.iHost))
     ti = null;//candidate not one of the possible
   }
   else
   {
    ArrayList h2 = new ArrayList(h.size());
    for (i = 0; i < h.size(); i++)
    {
     ti = (TImplementationInfo)h.get(i);
     if (StrArrContains(candidates, ti.iHost))
      h2.add(ti);
    }//end-for

    ti = FindMostReadyHost(h2);

   }//end-else

  }//end-if

  return ti;
 }//end-of-method


 /**
  * Makes up to two passes over the candidates, keeping the first host with the strictly highest
  * readiness. If even the best is at or below -900, it waits 4 seconds and re-measures, logging
  * every host's load on the last pass. Example: host A with load 30 scores 70, and retired host B
  * with load 10 scores -510, so A wins. The sleep happens outside the monitor.
  */
 private TImplementationInfo FindMostReadyHost(ArrayList tis)
 {
  boolean bRetry = false;
  TImplementationInfo ti = null;
  int rc = 2;
  iMostReadyCounter++;
  
  for (;(ti == null) && (rc > 0); )
  {
   rc--;
   
   if (bRetry)
    try{ Thread.sleep(4000); }
    catch (Throwable th){}

   double d,e;
   e = sReadyUnknown;
   synchronized (this)
   {
    Iterator i = tis.iterator();
    TImplementationInfo cd;
    
    bRetry = false;
    long now = System.currentTimeMillis();    
    for (; i.hasNext();)
    {
     cd = (TImplementationInfo)i.next();
     d  = GetHostReadiness(cd.iHost, now);     
     if (rc <= 0)   
      //on the last attempt, log the load of every host
      sLogger.warn("MostReadyHost : load on "+cd.iHost+" is "+d);

     
     if (d > e)
     {
      e = d;
      ti = cd;
     }//end-if

     if (sLogger.isDebugEnabled())
      sLogger.debug("MostReadyHost("+iMostReadyCounter+") "+cd.iHost+" : "+d);
     
    }//end-for

    if (e <= sReadyAcceptable)
    {
     // even the most ready one is not capable of executing: measure again after a pause
     ti = null;
     bRetry = true;
     sLogger.warn("No host ready for task execution according to current Load info ("+e +
                         ( ( rc > 0 ) ? ") retrying..." : ")" ));
    }//end-if
    
   }//end-synchronized
    
  }

  return ti;
 }//end-of-method

 /**
  * A host without a readiness entry scores -2000. That is never higher than the starting value in
  * FindMostReadyHost, so such a host is never chosen.
  */
 private double GetHostReadiness(String hostName, long now)
 {

  THostReadinessInfo hr = iHostReadinessInfo.get(hostName);
  if (hr == null)
   return sReadyUnknown;
  else
   return hr.GetReadinessFactor(now);
 }//end-of-method

 boolean RetireHost(String hostName)
 {
  return RetireHost(hostName, true);
 }

 /**
  * By default only current work nodes can be retired, matched by the name as given. A missing
  * entry is created already retired; returns false without changes when the check fails.
  */
 boolean RetireHost(String hostName, boolean bMustbeWorknode)
 {
  THostReadinessInfo iri;
  boolean b = true;

  // By default only current work nodes can be retired. The entry is looked up and stored in lower
  // case.
  b = (!bMustbeWorknode) || (iWNodes.contains(hostName));

  if (b)
  {
   iri = iHostReadinessInfo.get(hostName.toLowerCase());
   if (iri == null)
   {
    iri = new THostReadinessInfo(hostName);
    iHostReadinessInfo.put(hostName.toLowerCase(), iri);
   }
   iri.SetRetired(true);
  }//end-if

  return b;
 }//end-of-method

 /**
  * Only clears an existing entry; false when the host has none.
  */
 boolean UnRetireHost(String hostName)
 {
  THostReadinessInfo iri;
  boolean b = false;

  iri = iHostReadinessInfo.get(hostName.toLowerCase());

  if (iri != null)
  {
   iri.SetRetired(false);
   b = true;
  }

  return b;
 }//end-of-method

 /**
  * A missing entry counts as retired, so SendWorkTo gives no work to a host until an entry exists
  * under its lower-case name and is not retired.
  */
 private boolean IsHostRetired(String hostName)
 {
  THostReadinessInfo iri;
  boolean b = false;

  iri = iHostReadinessInfo.get(hostName.toLowerCase());

  if (iri != null)
   b = iri.IsRetired();
  else
   b = true;

  return b;
 }//end-of-method


 /**
  * The first report for a host creates its entry under the name as given.
  */
 void HandleSystemLoad(String hostName, double load, long when)
 {
  THostReadinessInfo iri;

  iri = iHostReadinessInfo.get(hostName);

  if (iri == null)
  {
   iri = new THostReadinessInfo(hostName);
   iHostReadinessInfo.put(hostName, iri);
  }

  iri.SetLoadInfo(load, when);

 }//end-of-method


 /**
  * Hosts without a readiness entry get no forecast.
  */
 private void ForecastExtraLoadFor(String hostName, double extraLoad, long duration)
 {
  THostReadinessInfo iri;

  iri = iHostReadinessInfo.get(hostName);
  if (iri != null)
   iri.SetForecastLoad(extraLoad, duration);

 }//end-of-method


 //Debug only 
 Hashtable GetDebugInfo()
 {
  int i;
  Hashtable h,h4;
  Vector qs;


  h = new Hashtable(5);


  h4 = new Hashtable(4);
  synchronized (iDynQueueLock)
  {
   for (i = 0; i < iDynQueues.length; i++)
    h4.put(iDynQueues[i].Name(), iDynQueues[i].GetDebugInfo2());
   h.put("DynQueues", h4);
  }//end-sync

  h.put("DynamicEnabled", (TM_TQueue.IsDynQueueEnabled() ? Boolean.TRUE : Boolean.FALSE));
  h.put("Satellites", GetRegisteredTaskImplementingNodes());
  h.put("ReceivedLoadInfo", this.DebugInfoHlp(iHostReadinessInfo, false));

  qs = new Vector(3);
  h.put("Properties", qs);
  qs.addElement("tm.load.extraload:"+sExtraLoad);
  qs.addElement("tm.load.extraduration:"+sExtraDuration);
  qs.addElement("tm.load.interval:"+sLoadInterval);

  qs = new Vector(5);
  Enumeration e2 = iHostReadinessInfo.elements();
  THostReadinessInfo hr;
  while (e2.hasMoreElements())
  {
   hr = (THostReadinessInfo)e2.nextElement();
   // Lists the hosts whose readiness entry is marked retired.
   if (hr.IsRetired())
    qs.addElement(hr.iHost);
  }//end-while

  if (qs.size() > 0)
   h.put("Retired", qs);

  if (iRefusedTaskProcessors.size() > 0)
   h.put("RefusedSatellites", iRefusedTaskProcessors);

   if (iBoundQueuesPerHost != null)
   {
    if (iBoundQueuesPerHost.size() > 0)
     h.put("BoundQueuesPerHost", iBoundQueuesPerHost);
   }
   if (iBQOnlyHosts != null)
   {
    if (iBQOnlyHosts.size() > 0)
     h.put("BoundQueues-WorkMode Hosts", iBQOnlyHosts);
   }

   h.put("ReusableProxiesHandler", iReusableProxiesHandler.getDebugInfo());
   
  return h;
 }//end-of-method


 //Debug only 
 Hashtable<String, Vector<String>> GetDebugInfo2(boolean hostFilteredNeeded)
 {
  Hashtable h = new Hashtable(5);
  Vector v2;
  String tasks[], a;
  Iterator i5;
  TImplementationInfo ti;

  if (hostFilteredNeeded)
  {//one entry per task, sorted by task name
   v2 = new Vector(iTaskCandidates.size() + 1);
   h.put("TaskImplementationInfo", v2);

   Set hi = iTaskCandidates.keySet();
   tasks = new String[hi.size()];//unsorted
   hi.toArray(tasks);
   Arrays.sort(tasks, String.CASE_INSENSITIVE_ORDER);

   for (int j = 0; j < tasks.length; j++)
   {//for all tasks
    a = iTaskCandidates.get(tasks[j]).toString();
    // An empty ArrayList prints as "[]", which is 2 characters, so any longer text means at least
    // one entry.
    v2.addElement((a.length() > 2) ? a : tasks[j]);
   }//end-for

  }
  else
  {
   //First distribute the tasks around according to their hosts.
   for (Enumeration hi = iTaskCandidates.elements(); hi.hasMoreElements();)
   {//for all tasks
    for (i5 = ((ArrayList)hi.nextElement()).iterator(); i5.hasNext();)
    {//All hosts for the task
     ti = (TImplementationInfo)i5.next();
     v2 = (Vector)h.get(ti.iHost);
     if (v2 == null)
     {
      v2 = new Vector(20);
      h.put(ti.iHost, v2);
     }//end-if
     v2.addElement(ti.toString());
    }//end-for
   }//end-for
  }//end-if-else

  //Now Sort each host's task
  Collection c = h.values();
  for (Iterator i4 = c.iterator(); i4.hasNext();)
   Collections.sort((Vector)i4.next(), String.CASE_INSENSITIVE_ORDER);

  return h;
 }//end-of-method



 /**
  * Maps each host to lines of the form "server    server-instance busy:count" for every
  * implementor created on it.
  */
 Hashtable GetDebugInfo3()
 {
  Vector v2;
  ArrayList v3;
  TImplementor pt;
  String a;

  Hashtable h = new Hashtable(5);
  for (Enumeration i = iTaskProcessors.keys(); i.hasMoreElements();)
  {
   a = (String)i.nextElement();
   Hashtable h2 = iTaskProcessors.get(a);
   v2 = new Vector(20);
   h.put(a, v2);

   for (Enumeration i2 = h2.keys(); i2.hasMoreElements();)
   {
    a = (String)i2.nextElement();
    v3 = (ArrayList)h2.get(a);
    for (Iterator i3 = v3.iterator(); i3.hasNext();)
    {
     pt = (TImplementor)i3.next();
     v2.add(a + "    " + pt.toString2());
    }//end-for
   }//end-for

  }//end-for

  return h;
 }//end-of-method



 /**
  * Groups tasks by their number of implementing hosts, with each line listing "task  - host , ".
  * The count keys are sorted as strings and each one is inserted at the front, so keys "1", "2",
  * "10" end up ordered "2", "10", "1".
  */
 Hashtable<String, Vector<Hashtable<String, Vector<String>>>> GetDebugInfo4()
 {
  Hashtable h2, h4;


  Hashtable h = new Hashtable(5);
  Vector v2;
  String a, j;
  ArrayList y;
  Iterator i;

  StringBuffer b = new StringBuffer(140);

  for (Enumeration e1 = iTaskCandidates.keys(); e1.hasMoreElements();)
  {
   a = (String)e1.nextElement();
   y = iTaskCandidates.get(a);
   b.setLength(0);
   b.append(a);
   b.append("  - ");
   for (i = y.iterator(); i.hasNext();)
   {
    b.append((((TImplementationInfo)i.next())).iHost);
    b.append(" , ");
   }//end-for

   a = Integer.toString(y.size());
   v2 = (Vector)h.get(a);
   if (v2 == null)
   {
    v2 = new Vector(iTaskCandidates.size() + 1);
    h.put(a, v2);
   }
   v2.addElement(b.toString());
  }//end-for

  //Sort
  for (Enumeration e1 = h.elements(); e1.hasMoreElements();)
  {
   Collections.sort((Vector)e1.nextElement());
  }//end-for

  Enumeration e111 = h.keys();

  ArrayList vx = new ArrayList(h.size() + 1);
  while (e111.hasMoreElements())
   vx.add(e111.nextElement());

  Collections.sort(vx);

  Vector v = new Vector(5);
  for (i = vx.iterator(); i.hasNext();)
  {
   h4 = new Hashtable(2);
   v.insertElementAt(h4, 0);
   j = (String)i.next();
   h4.put(j, h.get(j));
  }//end-for

  h2 = new Hashtable(2);
  h2.put("TasksPerNumberOfImplementors", v);
  return h2;

 }//end-of-method
 
 /**
  * When translating the "tasks."-prefixed key gives back the key itself, the bare task name is
  * translated instead.
  */
 Hashtable<String,Object> GetDebugInfo5()
 { 
  Hashtable<String,Object> h = new Hashtable<String,Object>(4);
  ArrayList l = new ArrayList(iRunAsMasterOnlyTasks.size()+1);
    
  h.put("MasterOnlyTasks", iRunAsMasterOnlyTasks);
  h.put("MasterOnlyTasks-Loc", l);  
  for (String n:iRunAsMasterOnlyTasks)
  {
   String s = "tasks."+n;
   String t = Loc.translate(s);
   if (s.equals(t))
    t = Loc.translate(n);
   l.add(t);
  }//end-for
  
  return h;  
 }//end-of-method 


 /**
  * Collects each value's toString, dropping null or empty texts, and sorts them only on request.
  */
 private Vector<String> DebugInfoHlp(Hashtable h, boolean bSort)
 {
  Vector v2;
  String c[];

  c = new String[h.size()];
  int i = 0;

  for (Enumeration e1 = h.elements(); e1.hasMoreElements();)
  {
   c[i++] = e1.nextElement().toString();
  }//end-for

  if (bSort)
   Arrays.sort(c, String.CASE_INSENSITIVE_ORDER);

  v2 = new Vector(c.length + 1);
  synchronized (v2)
  {
   for (i = 0; i < c.length; i++)
    if ((c[i] != null) && (c[i].length() > 0))
     v2.addElement(c[i]);
  }//end-sync

  return v2;
 }//end-of-method

 //###########################################################
 private final static class TImplementationInfo
 { 

  String iHost; // Always in lower case
  String iTaskName;
  String iServerName;
  int    iTPI; //tasks per instance


  TImplementationInfo(String pTaskName, String pHost, String pServerName, int pTPI)
  {
   iTaskName   = pTaskName;
   iHost       = pHost.toLowerCase();
   iServerName = pServerName;
   iTPI        = pTPI;
  }//end-of-constructor 

  public String toString()
  {
   return iTaskName + " " + iHost + "-" + iServerName + "_" + iTPI;
  }//end-of-method

  public boolean equals(Object obj)
  {
   if (this == obj)
    return true;

   if (obj instanceof TImplementationInfo)
    return toString().equals(obj.toString());


   return false;
  }//end-of-method

 }//end-of-nested-class



 /**
  * An inner class, because its constructor needs the master's name to decide on the local
  * extra-load correction.
  */
 private final class THostReadinessInfo
 {
  private String iHost;
  private boolean iRetired;
  private int     iRunningTasks;      //Nbr of tasks currently running on host
  private boolean iLoadForecasted;    //extra load forecasted while no task was running
  private long    iLastLoadReceived; //Timestamp received as long
  private double  iLastLoad;         //Last measured host's load
  private long    iExtraUntil;       //Timestamp until when TM will charge extra load
  private double  iExtraLoad;        //The extra-charged amount of load taking in account
  private double  iExtraLoadKor; // Activated for local host only

  /**
   * Created on first toString.
   */
  private DateFormat iDateFormatter;


  /**
   * With no receipt time, readiness stays at the no-load level until a report newer than
   * sLoadInterval arrives.
   */
  THostReadinessInfo(String hostName)
  {
   iHost              = hostName;
   iRunningTasks      = 0;
   iLastLoadReceived  = 0L;//long
   iLastLoad          = 200.0;
   iExtraUntil        = 0L;//long
   iExtraLoad         = 0.0;
   if (iThisHost.equalsIgnoreCase(hostName))
    iExtraLoadKor = sExtraLoadKor;
   else
    iExtraLoadKor = 0.0;
  }//end-of-constructor


  synchronized void SetRetired(boolean b)
  {
   iRetired = b;
  }//end-of-method SetRetired

  boolean IsRetired()
  {
   return iRetired;
  }//end-of-method

  /**
   * Once a task runs, the running count itself enables charging, so the forecast flag is cleared.
   */
  synchronized void IncrementRunningTasks()
  {
   iRunningTasks++;
   iLoadForecasted = false;
  }//end-of-method IncrementRunningTasks


  synchronized void DecrementRunningTasks()
  {
   iRunningTasks--;
   if (iRunningTasks < 0)
    iRunningTasks = 0;
  }//end-of-method DecrementRunningTasks


  /**
   * pWhen must use the same millisecond clock as System.currentTimeMillis, because it is compared
   * with the forecast end and with the readiness time. A report inside the forecast window keeps
   * the extra load.
   */
  synchronized void SetLoadInfo(double pLoad, long pWhen)
  {
   iLastLoad  = pLoad;
   iLastLoadReceived = pWhen;

   //clear previous forecast when new load received. 
   if (iLastLoadReceived > iExtraUntil)
    iExtraLoad = 0.0;
  }//end-of-method SetLoadInfo


  /**
   * Each call restarts the window. For a remote host with the defaults, the extra load goes 15,
   * 22.5, 30 and so on up to 45. For the local host, with its own correction of 15, it goes 30,
   * then 45, and stays capped there.
   */
  synchronized void SetForecastLoad(double pExtraLoad, long pDuration)
  {
   iExtraUntil = System.currentTimeMillis() + pDuration;


   if (iRunningTasks <= 0)
   {
    //No task running yet: mark the forecast so GetReadinessFactor still charges the extra load.
    iLoadForecasted = true;
   }//end-if

   if (iExtraLoad <= 0.0)
    iExtraLoad = pExtraLoad + iExtraLoadKor;
   else
   {
    //Add half of the new extra load, capped at sExtraLoadMax.
    iExtraLoad = iExtraLoad + ((pExtraLoad + iExtraLoadKor)/2);
    if (iExtraLoad > sExtraLoadMax)
     iExtraLoad = sExtraLoadMax;
   }//end-else

  }//end-of-method SetForecastLoad
  
  /**
   * 
   * @param pNow is the now-timestamp on which the calculation is to be done.
   * @returns the readiness-factor
   */
  synchronized double GetReadinessFactor(long pNow)
  {
   double d;
   long now = pNow;
   d = sReadyNoLoad;

   long diff = Math.abs(now - iLastLoadReceived);
   if (diff < sLoadInterval)
   {//recent load info available
    d = iRetired ? sReadyRetired - iLastLoad : sReadyNormal - iLastLoad;
    //charge the extra load while the forecast is still valid
    if ((now < iExtraUntil) && ((iRunningTasks > 0) || (iLoadForecasted == true)))
     d = d - iExtraLoad;

   }//end-if

   return d;
  }//end-of-method GetReadinessFactor


  /**
   * Used by DebugInfoHlp for the received-load listing.
   */
  public String toString()
  {
   if (iDateFormatter == null)
    iDateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

   return iHost + (iRetired ? "(R) " : " ") + iLastLoad +
           " received on " + iDateFormatter.format(new java.util.Date(iLastLoadReceived));
  }//end-of-method

 }//end-of-inner-class


 /**
  * One server instance on a host, counting the tasks it serves. It keeps the linker for the
  * reusable proxies and the problem-exception list.
  */
 static class TImplementor
 {
  TM_TTaskLinker iTaskLinker;
  String iHost;     // Always lower-case
  String iTaskName; // For display only
  String iServerName;
  BG_TUInt16 iInstance;
  /**
   * Starts at 1 for the task that caused the creation; MarkAsUnuseable sets it to
   * Integer.MAX_VALUE.
   */
  int iNbrOfTasksServing;

  TImplementor(TM_TTaskLinker taskLinker,
               String taskName, 
               String host, 
               String server, 
               BG_TUInt16 instance)
  {
   iTaskLinker = taskLinker;
   iTaskName = taskName;
   iHost = host;
   iServerName = server;
   iInstance = instance;
   iNbrOfTasksServing = 1;
  }//end-of-constructor


  /**
   * With tasks-per-instance 2, a new instance accepts one more task and then refuses until
   * DeAllocate.
   */
  synchronized boolean Allocate(int iTasksPerInstance)
  {
   if (iNbrOfTasksServing < iTasksPerInstance)
   {
    iNbrOfTasksServing++;
    return true;
   }//end-if
   
   return false;
  }//end-of-method

  /**
   * Never goes below 0.
   */
  synchronized void DeAllocate()
  {
   iNbrOfTasksServing--;
   if (iNbrOfTasksServing < 0)
    iNbrOfTasksServing = 0;
  }//end-of-method
  
  /**
   * Prefers a reusable proxy for the server and returns it as it is. Otherwise it connects a new
   * client to this host, server and instance with the given retries. Connection failures propagate
   * to the caller.
   */
  BGM_TClient CreateConnection(int connectRetries) 
  throws Exception
  {  
   int instanceNr = 0;
   
   BGM_TClient proxy = iTaskLinker.iReusableProxiesHandler.
                                  getReusableProxy(iServerName);
   
   if (proxy == null)
   { 
    if (null != iInstance) instanceNr = iInstance.intValue();
   
    proxy = new BGM_TClient();
               
    proxy.SetConnectAttempts(connectRetries);
    proxy.SetConnectInterval(sTSConnectIntv);
   
    proxy.SetConnectionAddress(iHost, iServerName, instanceNr, 0);
   
    proxy.Reconnect();
   }//end-if 
      
   return proxy;
  }//end-of-method

  /**
   * Servers named in the problem-exception list are only kept in use; others become unusable for
   * allocation.
   */
  synchronized void MarkAsUnuseable() 
  { 
   if (!iTaskLinker.iProblemExceptionList.contains(iServerName))
   {
    iNbrOfTasksServing = Integer.MAX_VALUE; // so that it will be put into cold storage
    sLogger.error("Marking as unuseable the problem-child "+ this.toString());   
   }
  }//end-of-method
  
  /**
   * The margin keeps a marked instance unusable through 20 further DeAllocate calls.
   */
  synchronized boolean IsMarkedAsUnuseable() { return iNbrOfTasksServing >= (Integer.MAX_VALUE-20); }//end-of-method
  
  public String toString(){ return "" + iHost + "-" + iServerName + "-" + (null == iInstance ? 0 : iInstance.intValue()) + " (for " + iTaskName + ")";}
  String toString2() { return iServerName + "-" + (null == iInstance ? 0 : iInstance.intValue()) + " busy:" + iNbrOfTasksServing; }

 }//end-of-inner-class TImplementor



 /**
  * Case-insensitive; an empty array gives false.
  */
 private static boolean StrArrContains(String pStrings[], String pString)
 {
  boolean b = false;
  for (int i = 0; (!b) && (i < pStrings.length); )
  {
   b = pStrings[i].equalsIgnoreCase(pString);
   i++;
  }//end-for
  
  return b;
 }//end-of-method StrArrContains

 /**
  * Only labels debug lines from FindMostReadyHost.
  */
 private long iMostReadyCounter = 0;
}//end-of-class
