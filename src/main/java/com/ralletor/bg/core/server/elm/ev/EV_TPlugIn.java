/*
 * Runs the "ev" plug-in, which owns one queue manager per child of the configuration tree, all
 * sharing a single EV_TDB. Initialize creates the managers, starts them, then gives the queue
 * names to the DB layer and checks its table. If enabled, it also installs an event-broker
 * listener. HandleEvent passes broker events flagged "BE" to every manager. Process dispatches
 * client calls by the "M" topic.
 */
package com.ralletor.bg.core.server.elm.ev;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.elm.ELM_IPlugIn;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class EV_TPlugIn extends ELM_IPlugIn implements EB_IHandler
{
  private static Logger sLogger = Logger.getLogger(EV_TPlugIn.class);
  private EB_TListener iEBListener;
  private EV_TDB iEDB = new EV_TDB();
  private EV_TQMgr iQMgrs[];

  protected String GetElemTyp()  {
    return "ev";
  }

  public void Initialize(BG_TTree  aTree)  {
    if(aTree == null)  {
      return;
    }
    // If the "ev.lic" check fails, the plug-in unregisters itself and creates no managers. Setting
    // "ev.enabled" to "0" keeps the queues but never builds the listener.
    boolean lic = BG_TUtils.FlexInfo(System.getProperty("ev.lic","flappsrv"));
    boolean enabled = !System.getProperty("ev.enabled", "1").equals("0");
    if(lic) {
      String  nams[] = aTree.GetChildrenList();
      iQMgrs = new EV_TQMgr [nams.length];
      String qNames[] = new String[ iQMgrs.length ];
      // With no child nodes, neither SetDB nor CheckDB runs, so iOK stays false and every
      // IsOK-guarded topic in Process throws.
      if (qNames.length > 0) {
        iEDB.SetDB(iFW.GetDB());
      }
      for (int i = 0; i < nams.length; i++) {
        iQMgrs[i] = new EV_TQMgr(nams[i], iEDB);
        qNames[i] = iQMgrs[i].Name();
      }
      DoStart();
      // SetQueueList must come before CheckDB, because CheckDB deletes rows of queues not in the
      // list and sizes the per-queue counters from it.
      if (qNames.length > 0) {
        iEDB.SetQueueList(qNames);
        iEDB.CheckDB();
      }
      if (!enabled) {
        sLogger.warn("not picking up events!");
      }
      // The listener is only built when at least one queue exists and the enabled flag is set.
      if (iQMgrs != null && iQMgrs.length > 0) {
        ConfigureEBListener(enabled);
      }
    } else {
      iFW.UnRegisterPlugIn("ev");
      sLogger.warn("set non-active");
    }
  }

  private void DoStart() {
    if(iQMgrs != null) {
      for(int i = 0; i < iQMgrs.length; i++)
        iQMgrs[i].Start();
    }
  }

  public void Start()  {
    super.Start();
  }

  public void Stop()  {
    super.Stop();
    if(iQMgrs != null)
      for(int i = 0; i < iQMgrs.length; i++)
        iQMgrs[i].Stop();
  }

  /**
   * Returns the first manager whose IsMyType matches; throws EV_EQueNotFoundException when none
   * does, including when Initialize made no managers.
   */
  private EV_TQMgr FindQMgr(String  aQMgrTyp) throws EV_EQueNotFoundException {
    EV_TQMgr res = null;
    if(iQMgrs != null)
      for(int i = 0; i < iQMgrs.length && res == null; i++)
        if(iQMgrs[i].IsMyType(aQMgrTyp))
          res = iQMgrs[i];
    if (res == null) {
      throw new EV_EQueNotFoundException(aQMgrTyp);
    }
    return res;
  }

  /**
   * Stops at the first manager reporting success; an unknown name is ignored silently.
   */
  private void UnRegisterClient(String  aQMgrTyp) {
    boolean done = false;
    if(iQMgrs != null)
      for(int i = 0; i < iQMgrs.length && !done; i++)
        done = iQMgrs[i].UnRegisterClient(aQMgrTyp);
  }

  private void ConfigureEBListener(boolean aEnabled) {
    if (aEnabled && iEBListener == null) {
      try {
        iEBListener = new EB_TListener();
        Hashtable filter = new Hashtable(4);
        filter.put("BE", Boolean.TRUE);
        iEBListener.AddFilter(filter);
        iEBListener.SetHandler(this);
      } catch (Throwable t) {
        sLogger.error("", t);
      }
    }
  }

  public void HandleEvent(Hashtable aEvent) {
    // Removing "BE" mutates the caller's table, so managers never see the flag. One manager
    // throwing stops delivery to the rest.
    Object beFlag = aEvent.remove("BE");
    if (beFlag == null) {
      return;
    }
    try {
      if (Boolean.TRUE.equals(beFlag) && iQMgrs != null) {
        for (int i = 0; i < iQMgrs.length; i++) {
          iQMgrs[i].HandleIncomingEvBrokerEvent(aEvent);
        }
      }
    } catch (Throwable t) {
      sLogger.error("", t);
    }
  }

  /**
   * as it says this method processes the incomming client calls
   */
  public  Object  Process(BGM_TServer  aServer,
                          Hashtable aParams)  throws Exception  {
    // droptables, ER and CD skip the IsOK check; any other topic throws there unless CheckDB
    // succeeded. Unknown topics that pass return TRUE.
    String  topic = (String) aParams.get("M");
    if("droptables".equalsIgnoreCase(topic)){
      try{
        iEDB.DropTables();
      }catch(Throwable t){
        t.printStackTrace();
      }
      return Boolean.TRUE;
    } else if( "ER".equalsIgnoreCase(topic)) {
      Long clientId;
      synchronized (this) {
        // Registrations are serialized on the plug-in; the ID comes from the manager matching
        // "P1".
        clientId = FindQMgr( (String) aParams.get("P1")).RegisterClient(
                aServer.ClientConnectionOf(aParams).GetID());
      }
      return clientId;
    } else if( "CD".equals(topic)) {
      UnRegisterClient( (String) aParams.get("P1") );
      return Boolean.TRUE;
    } else {
      iEDB.IsOK();
    }
    if( "GNE".equals(topic)) {
      String queue = (String) aParams.get("P1");
      Long lastId = (Long) aParams.get("P2");
      return FindQMgr(queue).GetNextEvent(lastId);
    }  else if ("debug".equals(topic)) {
      if (((String) aParams.get("P1")).equalsIgnoreCase("db")) {
        return iEDB.GetDebugInfo();
      } else {
        return "EV_TPlugin:Unknown topic";
      }
    }
    return Boolean.TRUE;
  }
}
