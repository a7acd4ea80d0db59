package com.ralletor.bg.core.server.todo.todoserver;

import com.ralletor.bg.core.server.bgmware.BGM_IClientConnection;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.ELM_IPlugIn;
import com.ralletor.bg.core.server.elm.ms.MS_THandler;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_TCChecker;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.util.AbstractList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * <p>
 * Plug-in for the ElementServer to manage todo communication
 * </p>
 */
public class TD_TPlugIn extends ELM_IPlugIn {

  /** Class-specific logger */
  private static Logger sLogger = Logger.getLogger(TD_TPlugIn.class);

  /* An internal event generated when a job is being deleted */
  private static final String sJobDeleted = "JobDeleted";

  /** Persistence manager */
  private TD_TDB iDB;

  /** todo handler */
  private TD_TTodoHandler iTodoHandler;

  /**
   * Return client access type
   */
  protected String GetElemTyp() {
    return "todo";
  }

  /** Create the persistence manager and todo handler and start listening for events */
  public void Initialize(BG_TTree pConfig) {
    iDB = new TD_TDB(iFW.GetDB());
    iTodoHandler = new TD_TTodoHandler();
    iTodoHandler.SetFW(iFW);
    iTodoHandler.SetDB(iDB);
    iTodoHandler.StartReleasing();
    StartListening();
  }

  public void Start() {
    super.Start();

    if (iFW.GetDB().WaitUntilReachable(100)) {
      new DB_TCChecker(iFW.GetDB(), "todo_dbcc", "WhenStarting").run();
    }
  }

  public void Stop() {
    super.Stop();
    iTodoHandler.StopReleasing();
  }

  /** Define all objects that can be injected in other {@link ELM_IPlugIn}s. */
  protected Hashtable<String, Object> GetCrossInjectables() {
    Hashtable injectables = new Hashtable(2);
    injectables.put("TodoHandler", iTodoHandler);
    return injectables;
  }

  /**
   * Receive an injection from another {@link ELM_IPlugIn}. This method is implemented in order to be able to
   * receive an {@link MS_THandler} for the todo handler.
   */
  protected void SetCrossInjectable(String pName, Object pObject) {
    if (pObject != null && pObject instanceof MS_THandler) {
      iTodoHandler.SetMSHandler((MS_THandler) pObject);
    }
  }

  /** Start listening to red alerts */
  private void StartListening() {
    try {
      iFW.AddInternalEventListener(new THandler());
      Hashtable<String, String> filter = new Hashtable<String, String>(1);
      filter.put("Type", "Alert");
      iFW.ForwardInternally(filter);
      sLogger.info("Listening for Red Alerts started");
    } catch (Exception ex) {
      sLogger.error("RED ALERTS WILL NOT BE STORED BECAUSE THE TODOSERVER COULD NOT REGISTER FOR THE EVENTS!", ex);
    }
  }

  /**
   * A class for handling red alerts and job deletion events
   *
   */
  private class THandler implements EB_IHandler {
    /**
     * Handle a received event
     * 
     * @param pEvt
     *          The event, a redalert should have a Type, a Subject and a Msg field
     */
    public void HandleEvent(Hashtable pEvt) {
      if (pEvt.containsKey("Type")) {
        String type = (String) pEvt.get("Type");
        if (type.equals("Alert")) {

          //
          // A RedAlert system wide
          //

          TD_TTodoWrapper wrapper = new TD_TTodoWrapper();
          wrapper.setCreationDate(new Date());
          wrapper.setSubject((String) pEvt.get("Subject"));
          wrapper.setBody((String) pEvt.get("Msg"));
          String clientID = (String) pEvt.get("Host");
          if (clientID == null)
            clientID = "";
          wrapper.setSender(new BG_TUserInfo("Red Alert", clientID, "", ""));

          // the receiver is any user
          wrapper.setReceiver(TD_IIF.sAnyUser);
          if (pEvt.containsKey("SubjectArgs"))
            wrapper.setSubjectArgs((Vector) pEvt.get("SubjectArgs"));
          if (pEvt.containsKey("MsgArgs"))
            wrapper.setBodyArgs((Vector) pEvt.get("MsgArgs"));
          wrapper.setType("RedAlert");
          try {
            iTodoHandler.CreateTodo(wrapper);
          } catch (Exception e) {
            e.printStackTrace();
            sLogger.error("REDALERT LOST: " + wrapper.getSubject(), e);
          }
        } else if (type.equals("ElemServer")) {
          String opName = (String) pEvt.get("Operation");
          if (sJobDeleted.equals(opName)) {
            //
            // All ChecklistItems associated with this job must be deleted,
            // they are looked up by the job ID
            //
            sLogger.debug("HandleEvent: " + sJobDeleted);
            String id = (String) pEvt.get("ID");
            DB_TFilterSet filter = new DB_TFilterSet();
            filter.Add(new DB_TFilter(TD_IIF.sCols[4], " = ", id));
            try {
              AbstractList<TD_TTodoWrapper> todos = iDB.queryAll(filter, null, null);
              Iterator<TD_TTodoWrapper> iter = todos.iterator();
              while (iter.hasNext()) {
                try {
                  TD_TTodoWrapper todo = iter.next();
                  iTodoHandler.DeleteTodo(todo);
                } catch (Exception e1) {
                  sLogger.error("A CHECLIST ITEM IS NOT DELETED DUE TO AN EXCEPTION!", e1);
                }
              }
            } catch (Exception e1) {
              sLogger.error("THE CHECKLIST ITEMS ARE NOT REMOVED BECAUSE I COULD NOT RETRIEVE THEM DUE TO AN EXCEPTION", e1);
            }
          }
        }
      }
    }
  }

  /**
   * Handles method + parameters and processes them
   * 
   * @param pRequest
   *          the request information
   */
  public Object Process(BGM_TServer pServer, Hashtable pRequest) throws Exception {
    String mName = (String) pRequest.get("M");
    // special handling
    if ("droptables".equalsIgnoreCase(mName)) {
      // drop tables
      try {
        iDB.dropTables();
      } catch (Throwable ex) {
        ex.printStackTrace();
      }
      return Boolean.TRUE;
    }
    iDB.requireValidDatabase();

    sLogger.debug(mName);

    if ("crea".equals(mName)) {
      TD_TTodoWrapper todo = (TD_TTodoWrapper) pRequest.get("P1");
      return iTodoHandler.CreateTodo(todo);
    } else if ("tci".equals(mName)) {
      return iDB.todoColInfo();
    } else if ("tpci".equals(mName)) {
      return iDB.todoParameterColInfo();
    } else if ("info".equals(mName)) {
      String id = (String) pRequest.get("P1");
      return iTodoHandler.GetTodoInfo(id);
    } else if ("upd".equals(mName) || "upd_cpp".equals(mName)) {
      //
      // Update a todo object, the first arg is the objectID,
      // the second arg is a dictionary containing the attributes,
      // the third arg the changed parameters, the fourth additional info for the server
      // (as TD_TProxy sends them)
      //
      String id = (String) pRequest.get("P1");
      Hashtable dic = (Hashtable) pRequest.get("P2");
      Hashtable params = (Hashtable) pRequest.get("P3");
      String whoAmI = (String) pRequest.get("P4");
      int ret = iTodoHandler.UpdateTodo(id, dic, params, whoAmI);

      return new Integer(ret);
    } else if ("forward".equals(mName)) {
      Vector ids = (Vector) pRequest.get("P1");
      String newOwningUser = (String) pRequest.get("P2");
      String forwardedFromUser = (String) pRequest.get("P3");
      iTodoHandler.ForwardTodos(ids, newOwningUser, forwardedFromUser);
      return Boolean.TRUE;
    } else if ("del".equals(mName)) {
      Object paramObj = pRequest.get("P1");
      if (paramObj instanceof String) {
        String id = (String) pRequest.get("P1");
        return new Integer(iTodoHandler.DeleteTodo(id));
      } else if (paramObj instanceof Vector) {
        Vector ids = (Vector) pRequest.get("P1");
        return new Integer(iTodoHandler.DeleteTodos(ids));
      } else if (paramObj instanceof DB_TFilterSet) {
        DB_TFilterSet fset = (DB_TFilterSet) pRequest.get("P1");
        return new Integer(iTodoHandler.DeleteTodos(fset));
      } else {
        return Boolean.TRUE;
      }
    } else if ("qa".equals(mName) || "qa_cpp".equals(mName)) {
      DB_TFilterSet fset = (DB_TFilterSet) pRequest.get("P1");
      Vector vNames = (Vector) pRequest.get("P2");
      BGM_IClientConnection con = pServer.ClientConnectionOf(pRequest);
      Vector result = iDB.queryAll(fset, vNames, con.GetID());
      if ("qa_cpp".equals(mName)) {
        return Lst2TD_cpp(result);
      } else {
        return result;
      }
    } else if ("gettdc".equals(mName)) {
      DB_TFilterSet fset = (DB_TFilterSet) pRequest.get("P1");
      int i = iDB.getCount(fset);
      return new Integer(i);
    } else if ("qra".equals(mName)) {
      DB_TFilterSet fset = new DB_TFilterSet();
      fset.Add(new DB_TFilter(TD_IIF.sCols[1], " = ", "RedAlert"));
      Vector names = (Vector) pRequest.get("P1");
      BGM_IClientConnection con = pServer.ClientConnectionOf(pRequest);
      return iDB.queryAll(fset, names, con.GetID());
    } else if ("getrac".equals(mName)) {
      DB_TFilterSet fset = new DB_TFilterSet();
      fset.Add(new DB_TFilter(TD_IIF.sCols[1], " = ", "RedAlert"));
      int i = iDB.getCount(fset);
      return new Integer(i);
    } else {
      throw new IllegalArgumentException("No such server method: " + mName);
    }
  }

  /**
   * Translates List containing TD_TTodos to Vector containing Hashtable dictionaries
   */
  private static Vector<Hashtable<String, Object>> Lst2TD_cpp(AbstractList<TD_TTodoWrapper> pList) {
    Vector result = new Vector<Hashtable<String, Object>>(pList.size());
    synchronized (result) {
      Iterator<TD_TTodoWrapper> iter = pList.iterator();
      while (iter.hasNext()) {
        TD_TTodoWrapper todo = iter.next();
        result.addElement(todo.toDict());
      }
    }
    return result;
  }

  }
