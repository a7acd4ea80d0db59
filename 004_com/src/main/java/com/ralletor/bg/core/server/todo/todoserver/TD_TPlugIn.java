package com.ralletor.bg.core.server.todo.todoserver;

import com.ralletor.bg.core.server.bgmware.BGM_IClientConnection;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.ELM_IPlugIn;
import com.ralletor.bg.core.server.elm.ms.MS_THandler;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_TCChecker;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class TD_TPlugIn extends ELM_IPlugIn {
    private static Logger sLogger = Logger.getLogger(TD_TPlugIn.class);
    private static final String sJobDeleted = "JobDeleted";
	/**
	 * Both fields stay null until Initialize runs; Process, Stop, the event handler and the
	 * cross-injection methods all use them, so Initialize must come first.
	 */
	private TD_TDB      iDB = null;
	private TD_TTodoHandler iTodoHandler = null;
	
	public TD_TPlugIn() {
	}

	//----------------------------------------------------------------------------------------
	public void Initialize( BG_TTree pCfg ){
	    iDB = new TD_TDB(iFW.GetDB());
	    iTodoHandler = new TD_TTodoHandler();
	    iTodoHandler.SetFW(iFW);
	    iTodoHandler.SetDB(iDB);
	    // The handler has to hold both the framework and the database before its releasing thread
	    // starts.
	    iTodoHandler.StartReleasing(); //starts thread for reliable creation of todos
	    startListening();
	}

    public void Start() {
        super.Start();
        // If the database is not reachable within this wait, the consistency check is skipped for
        // this start.
        if (iFW.GetDB().WaitUntilReachable(100)) {
            // do DB ConsistencyCheck:
            (new DB_TCChecker(iFW.GetDB(), "todo_dbcc", "WhenStarting")).run();
        }
    }

	//----------------------------------------------------------------------------------------
	public Object Process( BGM_TServer iServer, Hashtable<String,Object> pParams ) throws Exception {

		Object result = null;
		String method = (String) pParams.get("M");

        // Handled before the database validity check, so it runs even on an invalid database; any
        // failure is only printed and TRUE is returned either way.
        if ("droptables".equalsIgnoreCase(method)) {
            try {
                iDB.dropTables();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return Boolean.TRUE;
        }

		iDB.requireValidDatabase();

		sLogger.debug( method );

		// Each branch compares against a method-name constant from TD_IIF; a name matching none of
		// them reaches the final else.
		if      (TD_IIF.sCreate.equals(method)) {
		    // CREATE
			TD_TTodoWrapper data = (TD_TTodoWrapper)pParams.get("P1");
			result = iTodoHandler.CreateTodo(data);
		}
		else if (TD_IIF.sTodoColInfo.equals(method)) {
		    // GETColInfo
			result = iDB.todoColInfo();
		}
		else if (TD_IIF.sGetTodoParameterColInfo.equals(method)) {
	        // GetTodoParameterColInfo
	        result = iDB.todoParameterColInfo();
		}
		else if (TD_IIF.sInfo.equals(method)) {
		    // INFO (get all details and parameters of one TODO)
			String tuid = (String)(pParams.get("P1"));
			result = iTodoHandler.GetTodoInfo(tuid);
		}
		else if (TD_IIF.sUpdate.equals(method) || TD_IIF.sUpdate_cpp.equals(method)) {
		    // UPDATE
			String tuid = (String)pParams.get("P1");
			@SuppressWarnings("unchecked")
            Hashtable<String,Object> uvals = (Hashtable<String,Object>)(pParams.get("P2"));
            @SuppressWarnings("unchecked")
            Hashtable<String,Object> param = (Hashtable<String,Object>)(pParams.get("P3"));
			String what = (String)pParams.get("P4");
			result = iTodoHandler.UpdateTodo(tuid, uvals, param, what);
		}
		else if (TD_IIF.sForward.equals(method)) {
            // FORWARD
		    @SuppressWarnings("unchecked")
			Vector<String> tuids = (Vector<String>) pParams.get("P1");
			String fuid = (String) pParams.get("P2");
			String text = (String) pParams.get("P3");

			iTodoHandler.ForwardTodos(tuids, fuid, text);
			result = Boolean.TRUE;
		}
		else if (TD_IIF.sDelete.equals(method)) {
		    // DELETE
		    Object oP1 = pParams.get("P1");
			if (oP1 instanceof String) {
				String tuid = (String)pParams.get("P1");
				result = iTodoHandler.DeleteTodo(tuid);
			}
			else if (oP1 instanceof Vector) {
			    @SuppressWarnings("unchecked")
                Vector<TD_TTodoWrapper> vec = (Vector<TD_TTodoWrapper>)pParams.get("P1");
				result = iTodoHandler.DeleteTodos(vec);
			}
            else if (oP1 instanceof DB_TFilterSet) {
                DB_TFilterSet sfilter = (DB_TFilterSet)pParams.get("P1");
                result = iTodoHandler.DeleteTodos(sfilter);
            }
			else {
				result = Boolean.TRUE;
			}
		}

		else if (TD_IIF.sQueryAll.equals(method) || TD_IIF.sQueryAll_cpp.equals(method)) {
		   // QUERY ALL
			DB_TFilterSet sfilter = (DB_TFilterSet)pParams.get("P1");
			// P2 holds the wanted column indexes as a Vector; it is converted to a short array,
			// and the caller's connection id is passed along with it.
			Vector colsVec = (Vector)pParams.get("P2");
			BGM_IClientConnection cc = iServer.ClientConnectionOf( pParams );
            // get todos from database
            result = iTodoHandler.QueryTodos(sfilter, DB_TDB.ShortVec2Arr(colsVec),
                    cc.GetID());
            // For the "_cpp" variant the wrapper list is converted into a list of hashtables by
            // toDicts.
            if (TD_IIF.sQueryAll_cpp.equals(method)) //... if output is needed by C++, the old format must be used!
                result = toDicts((List<TD_TTodoWrapper>)result);

		}
		else if (TD_IIF.sGetTodoCount.equals(method)) {
            // GetTodoCount
            DB_TFilterSet sfilter = (DB_TFilterSet)pParams.get("P1");
            // get TodoCount from database
            result = iDB.getCount(sfilter);
		}
		else if (TD_IIF.sQueryRedAlerts.equals(method)) {
		    // QUERY RedAlerts
		    DB_TFilterSet sfilter = new DB_TFilterSet();
		    // The red-alert query always filters on Type = "RedAlert"; the caller only supplies
		    // the sort columns in P1.
		    sfilter.Add(new DB_TFilter(TD_IIF.sCols[TD_IIF.sColType]," = ", TD_IIF.sTypeRA));
		    Vector sortCols = (Vector)pParams.get("P1");
		    BGM_IClientConnection cc = iServer.ClientConnectionOf( pParams );
			result = iDB.queryAll(sfilter, sortCols, cc.GetID());
		}
		else if (TD_IIF.sGetRedAlertCount.equals(method)) {
            // GetRedAlertCount
            DB_TFilterSet sfilter = new DB_TFilterSet();
            sfilter.Add(new DB_TFilter(TD_IIF.sCols[TD_IIF.sColType]," = ", TD_IIF.sTypeRA));
            // get TodoCount from database
            result = iDB.getCount(sfilter);
		}
		else if (TD_IIF.sGetTodoParameters.equals(method)) {
		    //get todo parameters
            String todoId = (String)pParams.get("P1");
            List<TD_TTodoParameterWrapper> params = iTodoHandler.QueryTodoParameters(todoId);
            result = params;
        }
		else {
			// Any unrecognised method name ends in an IllegalArgumentException that carries the
			// name.
			throw new IllegalArgumentException("No such server method: " + method );
		}
		return result;
	}

	//----------------------------------------------------------------------------------------
	public void Stop(){
		super.Stop();
		// The base class is stopped first, then the handler's releasing thread.
		iTodoHandler.StopReleasing();
	}
	


	@Override
	protected String GetElemTyp() { return TD_IIF.sElemTyp; }
	
	@Override
	protected Hashtable<String,Object> GetCrossInjectables() {
	    // return a Hashtable with key/pair sets for FW cross injection
	    Hashtable<String,Object>res = new Hashtable<String,Object>(2);
	    res.put("TodoHandler", iTodoHandler);
	    return res;
	}
	//----------------------------------------------------------------------------------------
	/**
	 * @param key
	 * @param inj Type depends on key.
	 */
	@Override
	protected void SetCrossInjectable( String key, Object inj ) {
	    if (inj instanceof MS_THandler)
	        iTodoHandler.SetMSHandler((MS_THandler)inj);
	}
	
	private void startListening() {
        // listen for Alert events
        try {
            // The listener is added before the request with Type "Alert" is forwarded. If anything
            // here throws, the error is only logged and the plug-in keeps running without stored
            // alerts.
            iFW.AddInternalEventListener( new THandler() );
            Hashtable<String,Object> pars = new Hashtable<String,Object>(1);
            pars.put( "Type", "Alert");
            iFW.ForwardInternally(pars);
            sLogger.info("Listening for Red Alerts started");
        } catch(Exception pEx) {
            sLogger.error( "RED ALERTS WILL NOT BE STORED BECAUSE THE TODOSERVER COULD NOT REGISTER FOR THE EVENTS!", pEx );
        }		
	}
	
	private class THandler implements EB_IHandler {
        public void HandleEvent(Hashtable<?,?> params) {
            // Events without a "Type" entry and types other than "Alert" or "ElemServer" are
            // ignored.
            if (params.containsKey("Type")) {
                String what = (String)(params.get("Type"));
                if ( "Alert".equals(what)) {
                    TD_TTodoWrapper data = new TD_TTodoWrapper();
                    data.setCreationDate(new Date());
                    data.setSubject( (String)(params.get("Subject")) );
                    data.setBody( (String)(params.get("Msg")) );
                    String host = (String)(params.get("Host"));
                    // The sender is named "Red Alert" with the event's host, or an empty string
                    // when no host is given; the receiver is the shared any-user entry.
                    data.setSender(new BG_TUserInfo("Red Alert", (host != null ? host : ""), "", ""));
                    data.setReceiver(TD_IIF.sAnyUser);

                    // Subject and message arguments are optional and set only when the event
                    // carries them.
                    if (params.containsKey("SubjectArgs"))
                        data.setSubjectArgs((Vector)(params.get("SubjectArgs")));
                    if (params.containsKey("MsgArgs"))
                        data.setBodyArgs((Vector)(params.get("MsgArgs")));
                    data.setType(TD_IIF.sTypeRedAlert);
                    try {
                        // A failed creation is printed and logged with the subject, and the alert
                        // is not retried here.
                        iTodoHandler.CreateTodo(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        sLogger.error("REDALERT LOST: " + data.getSubject(), e);
                    }
                    
                } else if ("ElemServer".equals(what)) {
                    String operation = (String)(params.get("Operation"));
                    if (sJobDeleted.equals(operation)) {
                        sLogger.debug("HandleEvent: "+sJobDeleted);
                        String jobID = (String)(params.get("ID"));
                        DB_TFilterSet sfilter = new DB_TFilterSet();
                        sfilter.Add(new DB_TFilter(TD_IIF.sCols[TD_IIF.sColJobID]," = ",jobID));
                        try {
                            List<TD_TTodoWrapper> list = iDB.queryAll(sfilter, null, null);
                            for (Iterator<TD_TTodoWrapper> iter = list.iterator(); iter.hasNext(); ) {
                                // Each delete has its own try block, so one failing item does not
                                // stop the remaining deletions.
                                try {
                                    TD_TTodoWrapper tdw = iter.next();
                                    iTodoHandler.DeleteTodo(tdw);
                                } catch (Exception e) {
                                    sLogger.error("A CHECLIST ITEM IS NOT DELETED DUE TO AN EXCEPTION!", e);
                                }
                            }
                        } catch (Exception e) {
                            sLogger.error("THE CHECKLIST ITEMS ARE NOT REMOVED BECAUSE I COULD NOT RETRIEVE THEM DUE TO AN EXCEPTION", e);
                        }
                    }
                }
            }
        }
    }
	
	/**
	 * Converts each wrapper with toDict, keeping the list order, into a Vector sized to the input.
	 */
	private static List<Hashtable<String,Object>>toDicts(List<TD_TTodoWrapper>todos) {
	    Vector<Hashtable<String,Object>>res = new Vector<Hashtable<String,Object>>(todos.size());
	    for (TD_TTodoWrapper todo : todos)
	        res.add(todo.toDict());
	    return res;
	}
}
