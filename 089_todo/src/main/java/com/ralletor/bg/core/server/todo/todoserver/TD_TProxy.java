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

public final
class TD_TProxy extends ELM_TProxy
{
   /**
    * Indexed like TD_IIF.sCols, so 22 entries; stays null until a column-info request succeeds,
    * and -1 marks a column with no size limit.
    */
   private int iTodoColLengths [];


   /**
    * Unlike the client constructor, this one makes no length request of its own.
    */
   public TD_TProxy(String sName) throws Exception {
        super(sName);

        if (iTodoColLengths!=null) {
           TD_TTodoWrapper.setLengths(iTodoColLengths);
        }
    }


   //can connect to server after instanciated
   public
    TD_TProxy (BGM_TClient srv)
 {
    super (srv);

    // While disconnected, the length fetch is handed to an observer that runs ini1 later;
    // otherwise it runs at once.
    if (srv.IsDisconnected ())
        srv.setConnectionObserver (new TConnectedObserver ());
      else
        ini1 ();
 }

   private
    void ini1 ()
 {
    // Any index would do: the first call loads the lengths of all columns, and the value returned
    // for sColJobName is ignored.
    TodoColumnLength ((short)TD_IIF.sColJobName);

    if (iTodoColLengths!=null) {
       TD_TTodoWrapper.setLengths (iTodoColLengths);
    }
 }

   public static
    String TodoColumnName (final short iColIndex)
 {
    // There is no bounds check, so an index outside 0..21, such as sColOutputs (99), throws
    // ArrayIndexOutOfBoundsException.
    return (TD_IIF.sCols[iColIndex]);
 }

   //this is special, will make a call to server so that we won't have to declare the lengths in multiple places
   public
    int TodoColumnLength (final short iColIndex)
 {
    // Stays -1 when the request fails, so callers cannot tell a failure from an unlimited column.
    int iRet = -1;

    if (iTodoColLengths==null)
     {
        try
         {
            final Hashtable request = MakeRPC (TD_IIF.sElemTyp, TD_IIF.sTodoColInfo, null, null, null);
            // The reply maps column names to Integer lengths; a name missing from it counts as
            // unlimited.
            final Hashtable todoColInfo = (Hashtable)iSrv.RPC (40000, request);

            final int lengths [] = new int [TD_IIF.sCols.length];

            for (int i=0; i<TD_IIF.sCols.length; i++)
             {
                final Integer len = (Integer)todoColInfo.get (TD_IIF.sCols[i]);
                lengths[i] = (len != null ? len.intValue () : -1); //if len == null then there is no size limit for this column
             }

            // The cache is set only after every entry is filled, so a failed request leaves it
            // null and the next call tries again.
            iTodoColLengths = lengths;

            iRet = iTodoColLengths[iColIndex];
         }
        catch (final Throwable exc) //server was not written yet?
         {
            // Errors are printed and swallowed rather than thrown to the caller.
            exc.printStackTrace ();
         }
     }
    else
     {
        iRet = iTodoColLengths [iColIndex];
     }

    return (iRet);
 }

   //creates the entries in DB
   public
    String CreateTodo (final TD_TTodoWrapper entry) throws Exception
 {
    final Hashtable request = MakeRPC (TD_IIF.sElemTyp, TD_IIF.sCreate, entry, null, null);
    final String todoId = (String)iSrv.RPC (180000, request);
    if (todoId != null) //response
     {
        // A null reply leaves the entry without an ID.
        entry.setTodoId (todoId); //todoId is cached into entry
     }

    return (todoId);
 }

   //updates only the DB, not send notice
   public
    int UpdateTodo (final TD_TTodoWrapper entry, final String sender) throws Exception
 {
    int ret = -1;

    // Null means nothing changed; no request is sent and -1 is returned.
    final Hashtable todoData = entry.getColsToUpd ();
    if (todoData != null)
     {
        final Hashtable request = MakeRPC (TD_IIF.sElemTyp, TD_IIF.sUpdate, entry.getTodoId (), todoData, sender);
        ret = (Integer)iSrv.RPC (180000, request); //affected rows

        // Dirty flags are cleared only when a row changed, so a result of 0 leaves the changes
        // pending for the next update.
        if (ret > 0)
           entry.clearDirtyFlags ();
     }

    return (ret);
 }

   //updates only the DB, not send notice
   public
    int UpdateTodos (final ArrayList<TD_TTodoWrapper> entries, final String sender) throws Exception
 {
    // Counts entries, not rows: of three entries where one has no changes and two affect rows, the
    // result is 2.
    int iAffRows = 0;
    for (final TD_TTodoWrapper entry: entries)
     {
        final Hashtable todoData = entry.getColsToUpd ();
        if (todoData != null)
         {
            final Hashtable request = MakeRPC (TD_IIF.sElemTyp, TD_IIF.sUpdate, entry.getTodoId (), todoData, sender);
            final int ret = (Integer)iSrv.RPC (180000, request); //affected rows
            if (ret > 0)
             {
                entry.clearDirtyFlags();
                iAffRows ++;
             }
         }
     }

    return (iAffRows);
 }

   public
    void ForwardTodos (final List<String> todoIds, final String sender, final String receiver) throws Exception
 {
    // One request carries the whole ID list along with the sender and receiver.
    final Hashtable request = MakeRPC (TD_IIF.sElemTyp, TD_IIF.sForward, todoIds, sender, receiver);
    iSrv.RPC (180000, request);
 }

   public
    int DeleteTodo (final String todoId) throws Exception
 {
    final Hashtable request = MakeRPC (TD_IIF.sElemTyp, TD_IIF.sDelete, todoId, null, null);
    final int iAffRows = (Integer)iSrv.RPC (180000, request);
    return (iAffRows);
 }

   public
    void DeleteTodos (final Vector<TD_TTodoWrapper> entries) throws Exception
 {
    // The same sDelete action is also used with a single ID and with a filter set; only the type
    // of the first operand differs.
    final Hashtable request = MakeRPC (TD_IIF.sElemTyp, TD_IIF.sDelete, entries, null, null);
    iSrv.RPC (180000, request);
 }

   public
    int DeleteTodos (final DB_TFilterSet filterSet) throws Exception
 {
    final Hashtable request = MakeRPC (TD_IIF.sElemTyp, TD_IIF.sDelete, filterSet, null, null);
    final int ret = (Integer)iSrv.RPC (180000, request);
    return (ret);
 }

   public
    TD_TTodoWrapper GetTodo (final String todoId) throws Exception
 {
    final Hashtable request = MakeRPC (TD_IIF.sElemTyp, TD_IIF.sInfo, todoId, null, null);
    final Object todoInfo = iSrv.RPC (180000, request);
    // A null reply or one of any other type gives null.
    return (todoInfo instanceof TD_TTodoWrapper ? (TD_TTodoWrapper)todoInfo : null);
 }

   public
    Vector<TD_TTodoWrapper> QueryTodos (final DB_TFilterSet filterSets, final short[] sortByIdx) throws Exception
 {
    // Sort indexes are turned into a Vector by the inherited Arr2ShortVec, and the PZIPPED flag is
    // added to the table after it is built; this call has the longest timeout here, one hour.
    final Hashtable request = MakeRPC (TD_IIF.sElemTyp, TD_IIF.sQueryAll, filterSets, Arr2ShortVec (sortByIdx), null);
    request.put("PZIPPED", Boolean.TRUE);

    final Object queryInfo = iSrv.RPC (3600000, request);
    return (queryInfo instanceof Vector ? (Vector<TD_TTodoWrapper>)queryInfo : null);
 }

   public
    int GetTodoCount (final DB_TFilterSet filterSets) throws Exception
 {
    final Hashtable request = MakeRPC (TD_IIF.sElemTyp, TD_IIF.sGetTodoCount, filterSets, null, null);
    final Object count = iSrv.RPC (180000, request);
    // A reply that is not an Integer counts as 0.
    return (count instanceof Integer ? ((Integer)count).intValue () : 0);
 }

   public
    int GetRedAlertCount () throws Exception
 {
    final Hashtable request = MakeRPC (TD_IIF.sElemTyp, TD_IIF.sGetRedAlertCount, null, null, null);
    final Object count = iSrv.RPC (180000, request);
    return (count instanceof Integer ? ((Integer)count).intValue () : 0);
 }

   //queries the red alerts from the server
   public
    Vector<TD_TTodoWrapper> QueryRedAlerts (final Vector<String> classToIgnoreVect) throws Exception
 {
    final Hashtable request = MakeRPC (TD_IIF.sElemTyp, TD_IIF.sQueryRedAlerts, classToIgnoreVect, null, null);
    request.put ("PZIPPED", Boolean.TRUE);

    final Object queryInfo = iSrv.RPC (180000, request);
    return (queryInfo instanceof Vector ? (Vector<TD_TTodoWrapper>)queryInfo : null);
 }

   public
    int StoreCriticalData (final BG_TURL target) throws Exception
 {
    return (0); //stub
 }

   public
    int RestoreCriticalData (final BG_TURL url) throws Exception
 {
    return (0); //stub
 }

   @SuppressWarnings("unchecked")
   protected static
    Hashtable<String,Object> MakeRPC (final String sElemTyp,
                                     final String sAction,
                                     final Object oOper1,
                                     final Object oOper2,
                                     final Object oOper3)
 {
    return (ELM_TProxy.MakeRPC (sElemTyp, sAction, oOper1, oOper2, oOper3));
 }

   private
    class TConnectedObserver implements Observer
  {
     @Override
     public
      void update (final Observable o,final Object of)
   {
      // Only a TRUE notification starts ini1. Once lengths are cached, later calls just pass them
      // to the wrapper again.
      if (Boolean.TRUE.equals (of))
         ini1 ();
   }
  }
}
