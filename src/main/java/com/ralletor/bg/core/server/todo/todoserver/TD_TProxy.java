package com.ralletor.bg.core.server.todo.todoserver;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

public final class TD_TProxy extends ELM_TProxy
{
	private int[] iTodoColLengths;
	private int[] iTodoParameterColLengths;

	public TD_TProxy (String theSrvName) throws Exception
	{
		super (theSrvName);

		ini1();
	}

	public TD_TProxy(BGM_TClient theClient)
	{
		super(theClient);
		// A disconnected client gets an observer instead, so the length tables are loaded when it
		// reports a connection.
		if(theClient.IsDisconnected())
		{
			theClient.setConnectionObserver(new TConnectedObserver());
		}
		else
		{
			ini1();
		}
	}

	/**
	 * Fills both length caches through the getters; the column numbers passed only choose which
	 * value is returned. The arrays are handed to the wrapper classes only if the fetch succeeded.
	 */
	private void ini1()
	{
		TodoColumnLength((short) 5);
		if(iTodoColLengths!=null)TD_TTodoWrapper.setLengths(iTodoColLengths);
		TodoParameterColumnLength((short) 0);
		if(iTodoParameterColLengths!=null)TD_TTodoParameterWrapper.setLengths(iTodoParameterColLengths);
	}

	public static String TodoColumnName (short theColNr)
	{
		return (TD_IIF.sCols[theColNr]);
	}

	public int TodoColumnLength (final short theColNr)
	{
		int lLength=-1;

		if (iTodoColLengths==null)
		{
			try
			{
				Hashtable l1HT;
				Hashtable l2HT;

				l1HT=MakeRPC ("todo","tci",null,null,null);
				l2HT=(Hashtable)iSrv.RPC(40000,l1HT);
				int[] lLengths=new int[TD_IIF.sCols.length];
				for (int l1I=0; l1I<TD_IIF.sCols.length; l1I++)
				{
					Integer lI=(Integer)l2HT.get (TD_IIF.sCols[l1I]);
					lLengths[l1I]=lI!=null ? lI.intValue() : -1;
				}
				iTodoColLengths=lLengths;
				lLength=iTodoColLengths[theColNr];
			}
			catch (Exception theException)
			{
				theException.printStackTrace();
			}
		}
		else
		{
			lLength=iTodoColLengths[theColNr];
		}
		return lLength;
	}

	/**
	 * Uses the same fetch-and-cache scheme with the "tpci" RPC and TD_IIF.sTodoParameterCols.
	 */
	public int TodoParameterColumnLength (final short theColNr)
	{
		int lLength=-1;

		if (iTodoParameterColLengths==null)
		{
			try
			{
				Hashtable l1HT;
				Hashtable l2HT;

				l1HT=MakeRPC ("todo","tpci",null,null,null);
				l2HT=(Hashtable)iSrv.RPC(40000,l1HT);
				int[] lLengths=new int[TD_IIF.sTodoParameterCols.length];
				for (int l1I=0; l1I<TD_IIF.sTodoParameterCols.length; l1I++)
				{
					Integer lI=(Integer)l2HT.get (TD_IIF.sTodoParameterCols[l1I]);
					lLengths[l1I]=lI!=null ? lI.intValue() : -1;
				}
				iTodoParameterColLengths=lLengths;
				lLength=iTodoParameterColLengths[theColNr];
			}
			catch (Exception theException)
			{
				theException.printStackTrace();
			}
		}
		else
		{
			lLength=iTodoParameterColLengths[theColNr];
		}
		return lLength;
	}

	/**
	 * A non-null returned ID is also written into theTodo.
	 */
	public String CreateTodo (TD_TTodoWrapper theTodo) throws Exception
	{
		Hashtable l1HT;
		String    lTodoID;

		l1HT=MakeRPC("todo","crea",theTodo,null,null);
		lTodoID=(String)iSrv.RPC(180000,l1HT);
		if (lTodoID!=null)
		{
			theTodo.setTodoId(lTodoID);
		}
		return lTodoID;
	}

	/**
	 * Sends only what changed: the wrapper's getColsToUpd table plus name-to-value pairs for each
	 * parameter whose GetColsToUpd is non-null. With nothing changed, no RPC is made and -1 is
	 * returned. Dirty flags are cleared only when the server count is above zero.
	 */
	public int UpdateTodo(TD_TTodoWrapper theTodo, String theLCF) throws Exception
	{
		Hashtable l1HT; 
		int       lResult;
		
		Hashtable lEntriesToUpd=theTodo.getColsToUpd();
		Hashtable lParametersToUpd=null;
		if(theTodo.getParameters()!=null)
		{
			for(final TD_TTodoParameterWrapper lParameter : theTodo.getParameters())
			{
				if(lParameter.GetColsToUpd() != null)
				{
					if(lParametersToUpd==null)lParametersToUpd=new Hashtable<>();
					lParametersToUpd.put(lParameter.getName(), lParameter.getValue());
				}
			}
		}
		if(lEntriesToUpd!=null || lParametersToUpd!=null)
		{
			l1HT=MakeRPC("todo","upd",theTodo.getTodoId(),lEntriesToUpd,lParametersToUpd,theLCF);
			lResult=((Integer)iSrv.RPC(180000,l1HT)).intValue();
			if(lResult>0) theTodo.clearDirtyFlags();
		}
		else
		{
			lResult=-1;
		}
		return lResult;
	}

	public int UpdateTodos(ArrayList<TD_TTodoWrapper> theUpdatedTodos, String theLCF) throws Exception
	{
		int lUpdated=0;
		
		for(final TD_TTodoWrapper lTodo : theUpdatedTodos)
		{
			if(UpdateTodo(lTodo, theLCF) > 0)
			{
				lUpdated++;
			}
		}
		return lUpdated;
	}

	public void ForwardTodos (List<String> theTodoIds, String theTargetLogin, String theOptionalMessage) throws Exception
	{
		Hashtable l1HT;
		
		l1HT=MakeRPC("todo","forward",theTodoIds,theTargetLogin,theOptionalMessage);
		iSrv.RPC(180000,l1HT);
	}

	/**
	 * The "del" operation takes one ID, a Vector of IDs, or a filter set; only the ID and filter
	 * forms return the hit count.
	 */
	public int DeleteTodo (String theTodoID) throws Exception
	{
		Hashtable l1HT;
		int       lHits;

		l1HT=MakeRPC("todo","del",theTodoID,null,null);
		lHits=((Integer)iSrv.RPC(180000,l1HT)).intValue();
		return lHits;
	}
	
	public void DeleteTodos (Vector<String> theTodosIDs) throws Exception
	{
		Hashtable l1HT;

		l1HT=MakeRPC("todo","del",theTodosIDs,null,null);
		iSrv.RPC(180000,l1HT);
	}

	public int DeleteTodos (DB_TFilterSet theFilters) throws Exception
	{
		Hashtable l1HT;
		int       lHits;

		l1HT=MakeRPC("todo","del",theFilters,null,null);
		lHits=((Integer)iSrv.RPC(180000,l1HT)).intValue();
		return lHits;
	}	

	/**
	 * Returns null when the reply is not a TD_TTodoWrapper.
	 */
	public TD_TTodoWrapper GetTodo (String theTodoID) throws Exception
	{
		Hashtable       lHT;
		Object          lResult;
		TD_TTodoWrapper lTodo;

		lTodo=null;

		lHT=MakeRPC("todo","info",theTodoID,null,null);
		lResult=iSrv.RPC(180000,lHT);
		if (lResult instanceof TD_TTodoWrapper)
			lTodo=(TD_TTodoWrapper) lResult;
		return lTodo;
	}

	/**
	 * PZIPPED is set on the request, and a reply that is not a Vector yields null.
	 */
	public Vector<TD_TTodoWrapper> QueryTodos (DB_TFilterSet theFilters, short[] theVisibleColumns) throws Exception
	{
		Hashtable lHT;
		Object    lResult;
		Vector<TD_TTodoWrapper> lResultVec;

		lResultVec=null;

		lHT=MakeRPC ("todo","qa",theFilters,Arr2ShortVec(theVisibleColumns),null);
		lHT.put("PZIPPED",Boolean.TRUE);
		lResult=iSrv.RPC(3600000,lHT);
		if (lResult instanceof Vector)
			lResultVec=(Vector<TD_TTodoWrapper>) lResult;
		return lResultVec;
	}

	public int GetTodoCount (DB_TFilterSet theFilters) throws Exception
	{
		int lVal;
		Hashtable lHT;
		Object    lResult;

		lVal=0;
		lHT=MakeRPC ("todo","gettdc",theFilters,null,null);
		lResult=iSrv.RPC(180000,lHT);
		if (lResult instanceof Integer)
			lVal=((Integer) lResult).intValue();
		return lVal;
	}

	public int GetRedAlertCount () throws Exception
	{
		Hashtable lHT;
		Object lResult;

		lHT=MakeRPC("todo","getrac",null,null,null);
		lResult=iSrv.RPC(180000,lHT);
		if (lResult instanceof Integer)
			return (((Integer)lResult).intValue());
		return 0;
	}

	public Vector<TD_TTodoWrapper> QueryRedAlerts (Vector<Short> theVisibleColumns) throws Exception
	{
		Hashtable lHT;
		Object    lResult;
		Vector<TD_TTodoWrapper> lResultVec;

		lResultVec=null;
		
		lHT=MakeRPC("todo","qra",theVisibleColumns,null,null);
		lHT.put("PZIPPED",Boolean.TRUE);
		lResult=iSrv.RPC(180000,lHT);
		if (lResult instanceof Vector)
			lResultVec=(Vector<TD_TTodoWrapper>) lResult;
		return lResultVec;
	}

	
	public int StoreCriticalData(BG_TURL theURLToStoreCriticalDataTo)	throws Exception
	{
		int lResult = 0;
		
		return lResult;
	}
	
	public int RestoreCriticalData(BG_TURL theURLToRestoreCriticalDataFrom)	throws Exception
	{
		int lResult = 0;
		
		return lResult;
	}
	

	/**
	 * Unchecked cast: a null reply is returned as null, and any reply that is not a List throws
	 * ClassCastException.
	 */
	public List<TD_TTodoParameterWrapper> GetTodoParameters(String theTodoID) throws Exception
	{
		Hashtable lHT;
		Object    lResult;
	
		lHT=MakeRPC("todo","getparams",theTodoID,null,null);
		lHT.put("PZIPPED",Boolean.TRUE);
		lResult=iSrv.RPC(180000,lHT);
		return (List<TD_TTodoParameterWrapper>) lResult;
	}
	
	/**
	 * Each TRUE callback reruns ini1; once the arrays are cached, the getters make no further
	 * RPCs.
	 */
	private class TConnectedObserver implements Consumer<Boolean>
	{
		@Override
		public void accept(final Boolean theConnected)
		{
			if(Boolean.TRUE.equals(theConnected))
			{
				ini1();
			}
		}		
	}
}
