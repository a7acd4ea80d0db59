package com.ralletor.bg.core.server.todo.todoserver;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public final class TD_TProxy extends ELM_TProxy {
	
	/**
	 * Cached lengths, indexed like TD_IIF.sCols and sTodoParameterCols; -1 marks a column the
	 * server did not report, and null means not fetched yet.
	 */
	private int[] iTodoColLengths;
    private int[] iTodoParameterColLengths;

    public TD_TProxy( String srv ) throws Exception {
        super( srv );
        ini1();
    }

	public TD_TProxy(BGM_TClient pSrv) {
	    super( pSrv );
	    if (pSrv.IsDisconnected())
	        pSrv.setConnectionObserver(new TConnectedObserver());
	    else
	        ini1();
	}
	
	private void ini1() {
	    // The column index only selects the returned value, which is ignored; the calls are made
	    // to fill both caches.
	    TodoColumnLength((short)5);//fetches and caches the todo column lengths
	    // If a fetch failed, the cache is still null and the wrapper class keeps whatever lengths
	    // it had.
	    if (iTodoColLengths != null) TD_TTodoWrapper.setLengths(iTodoColLengths);
	    TodoParameterColumnLength((short)0);
	    
	    if (iTodoParameterColLengths != null) TD_TTodoParameterWrapper.setLengths(iTodoParameterColLengths);
	}

	
	public static String TodoColumnName( short pCol ) { return TD_IIF.sCols[pCol]; }

	/**
	 * The first call fetches all lengths in one RPC with a 40-second timeout and maps them by
	 * column name. For example, a reply {"ID":36,"Subject":255} gives lengths[0]=36,
	 * lengths[14]=255 and -1 elsewhere. On failure it returns -1 and leaves the cache null, so the
	 * next call tries again.
	 */
	public int TodoColumnLength( short pCol ) {
	    int res = -1;
		if (iTodoColLengths == null) {
		    try {
    			Hashtable<String,Object> todoCols = MakeRPC( TD_IIF.sElemTyp, TD_IIF.sTodoColInfo, null, null, null );
    			@SuppressWarnings("unchecked") // immutable
                Hashtable<String,Integer> todoColInfo = (Hashtable<String,Integer>)iSrv.RPC( 40*1000, todoCols );

    			int[] lengths = new int[TD_IIF.sCols.length];
    			for (int i = 0; i < TD_IIF.sCols.length; i++) {
    				Integer z = todoColInfo.get(TD_IIF.sCols[i]);
    				lengths[i] = z != null ? z.intValue() : -1;
    			}
    			iTodoColLengths = lengths;
    			res = iTodoColLengths[pCol];
		    } catch (Throwable t) {
		        t.printStackTrace();
		    }
		}else
		    res = iTodoColLengths[pCol];
		return res;
	}
	public int TodoParameterColumnLength( short pCol ) {
        int res = -1;
        if (iTodoParameterColLengths == null) {
            try {
                Hashtable<String, Object> todoCols = MakeRPC(
                        TD_IIF.sElemTyp, TD_IIF.sGetTodoParameterColInfo, null, null, null );
                @SuppressWarnings("unchecked") // immutable
                Hashtable<String, Integer> todoColInfo = (Hashtable<String, Integer>) iSrv
                        .RPC( 40 * 1000, todoCols );

                int[] lengths = new int[TD_IIF.sTodoParameterCols.length];
                for (int i = 0; i < TD_IIF.sTodoParameterCols.length; i++) {
                    Integer z = todoColInfo.get( TD_IIF.sTodoParameterCols[i] );
                    lengths[i] = z != null ? z.intValue() : -1;
                }
                iTodoParameterColLengths = lengths;
                res = iTodoParameterColLengths[pCol];
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else
            res = iTodoParameterColLengths[pCol];
        return res;
    }
	
	public String CreateTodo(TD_TTodoWrapper pData) throws Exception {
        Hashtable<String,Object> params = MakeRPC( TD_IIF.sElemTyp, TD_IIF.sCreate, pData, null, null );
        String res = (String)iSrv.RPC( 180*1000, params );
        if (res != null) //success	
        	pData.setTodoId(res);
        return res;
    }

    public int UpdateTodo(TD_TTodoWrapper pTodo, String pWhat) throws Exception {
        int res = -1;
        Hashtable<String,Object> cols = pTodo.getColsToUpd();
        Hashtable<String, Object> params = null;
        if (pTodo.getParameters() != null) {
            for (TD_TTodoParameterWrapper parameter : pTodo.getParameters()) {
                if(parameter.GetColsToUpd() != null) {
                    if (params == null) params = new Hashtable<String, Object>();
                    params.put(parameter.getName(), parameter.getValue());
                }
            }
        }
        if (cols != null || params != null)  { //something modified
            params = MakeRPC(TD_IIF.sElemTyp, TD_IIF.sUpdate, pTodo.getTodoId(), cols, params, pWhat );
            res = (Integer) iSrv.RPC( 180*1000, params );
            if (res > 0) //success
            	pTodo.clearDirtyFlags();

        }
        return res;		
	}
	
    public int UpdateTodos(ArrayList<TD_TTodoWrapper> pTodo, String pWhat) throws Exception {
        int res = 0;
        for (TD_TTodoWrapper act:pTodo)
            if (this.UpdateTodo( act,  pWhat) > 0)
                res++;
        return res;  
    }


	public void ForwardTodos(List<String> pTuids, String pFuid, String pText ) throws Exception {

		Hashtable<String,Object> params = MakeRPC( TD_IIF.sElemTyp, TD_IIF.sForward, pTuids, pFuid, pText );
		iSrv.RPC( 180*1000, params );
	}

	
    public int DeleteTodo(String pTuid) throws Exception {
        Hashtable<String,Object> params = MakeRPC( TD_IIF.sElemTyp, TD_IIF.sDelete, pTuid, null, null );
        int res = (Integer) iSrv.RPC( 180*1000, params );
        return res;
    }
    
	/**
	 * The Vector is sent as P1, so the server deletes the listed wrappers; its reply is discarded.
	 */
	public void DeleteTodos( Vector<TD_TTodoWrapper> pTodos ) throws Exception {
		Hashtable<String,Object> params = MakeRPC( TD_IIF.sElemTyp, TD_IIF.sDelete, pTodos, null, null );
		iSrv.RPC( 180*1000, params );
	}

    public int DeleteTodos(DB_TFilterSet pfilter) throws Exception {
        Hashtable<String,Object> params = MakeRPC( TD_IIF.sElemTyp, TD_IIF.sDelete, pfilter, null, null );
        int res = (Integer) iSrv.RPC( 180*1000, params );
        return res;
    }
	

    
	/**
	 * Returns null when the reply is not a TD_TTodoWrapper.
	 */
	public TD_TTodoWrapper GetTodo(String pTuid) throws Exception {
		Hashtable<String,Object> params = MakeRPC( TD_IIF.sElemTyp, TD_IIF.sInfo, pTuid, null, null );
		Object ret = iSrv.RPC( 180*1000, params );
		TD_TTodoWrapper res = null;
		if (ret instanceof TD_TTodoWrapper)
			res = (TD_TTodoWrapper)ret;
		return res;
	}
	
	
    /**
     * The column indexes are sent as a Vector, the reply is requested zipped, and the timeout is
     * one hour; a non-Vector reply yields null.
     */
    public Vector<TD_TTodoWrapper> QueryTodos(DB_TFilterSet pFilter, short[] pCols) throws Exception {
        Hashtable<String,Object> params = MakeRPC( TD_IIF.sElemTyp, TD_IIF.sQueryAll, pFilter, Arr2ShortVec(pCols), null);
        params.put("PZIPPED", Boolean.TRUE);
        Object ret = iSrv.RPC( 60*60*1000, params );
        Vector<TD_TTodoWrapper> res = null;
        if (ret instanceof Vector)
            res = (Vector<TD_TTodoWrapper>)ret;
        return res;
    }
    
    // used to get the number of todo items
       public int GetTodoCount(DB_TFilterSet pFilter) throws Exception {
             // Stays 0 when the reply is not an Integer.
             int result = 0;

              Hashtable<String,Object> params = MakeRPC( TD_IIF.sElemTyp, TD_IIF.sGetTodoCount, pFilter, null, null);
                 Object ret = iSrv.RPC( 180*1000, params );
                 if (ret instanceof Integer) {
                       result = ((Integer)ret).intValue();
                 }

                 return result;
       }
       
    
    public int GetRedAlertCount() throws Exception {
        
        int result = 0;

        // create the todo-server query request that requests the number of the red alerts in the todo table
        Hashtable<String,Object> params = MakeRPC( TD_IIF.sElemTyp, TD_IIF.sGetRedAlertCount, null, null, null);
           Object ret = iSrv.RPC( 180*1000, params );
           if (ret instanceof Integer) {
                 result = ((Integer)ret).intValue();
           }

           return result;
  }
    
    /**
     * Only the sort columns are sent; the reply is requested zipped, and a non-Vector reply yields
     * null.
     */
    public Vector<TD_TTodoWrapper> QueryRedAlerts(Vector<String> pSortCols) throws Exception {
        Hashtable<String,Object> params = MakeRPC( TD_IIF.sElemTyp, TD_IIF.sQueryRedAlerts, pSortCols, null, null);
        params.put("PZIPPED", Boolean.TRUE);
        Object ret = iSrv.RPC( 180*1000, params );
        Vector<TD_TTodoWrapper> res = null;
        if (ret instanceof Vector)
            res = (Vector<TD_TTodoWrapper>)ret;
        return res;
    }

    // no critical data by now
    public int StoreCriticalData(BG_TURL pURL) throws Exception {
        // Both critical-data methods return 0 without contacting the server.
        int res = 0;
        return res;
    }

    // no critical data by now
    public int RestoreCriticalData(BG_TURL pURL) throws Exception {
        int res = 0;
        return res;
    }

    /**
     * The parameter list is requested zipped and cast without a check.
     */
    public List<TD_TTodoParameterWrapper> GetTodoParameters(String todoId) throws Exception {
        Hashtable<String,Object> params = MakeRPC(
                TD_IIF.sElemTyp, TD_IIF.sGetTodoParameters, todoId, null, null );
        params.put("PZIPPED", Boolean.TRUE);
        @SuppressWarnings("unchecked")
        List<TD_TTodoParameterWrapper> todoParams = (List<TD_TTodoParameterWrapper>) iSrv
                .RPC( 180 * 1000, params );
        return todoParams;
    }

    /**
     * Runs ini1 only when the observed value is TRUE, so the column lengths are fetched once the
     * deferred connection comes up.
     */
    private class TConnectedObserver implements Observer {
        public void update(Observable o, Object arg) {
            if (Boolean.TRUE.equals(arg))
                ini1();
        }
    }
}
