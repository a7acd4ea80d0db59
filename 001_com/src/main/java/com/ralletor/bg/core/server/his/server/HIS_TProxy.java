/*
 * Client-side proxy for a remote history server: each public call packs a method name under
 * HIS_IIF.sMeth and its arguments under sP1..sP4 into a Hashtable, then sends it through one
 * BGM_TClient with a per-call timeout in milliseconds, casting the reply to the expected type.
 * Paged queries are stateful: QueryStart stores a server-side query id in iQueryID, Query fetches
 * pages with it, and QueryClose releases it, so only one query can be open per proxy at a time.
 * Results come back as Vectors and are turned into arrays by the static helpers at the end, which
 * also map column constants to the database column names.
 */
package com.ralletor.bg.core.server.his.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.File;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* Proxy for talking to History Server
*/
public class HIS_TProxy
{
   /**
    * Column indexes into sTHColumns; each constant must stay equal to the position of its name
    * there, so sColUser (10) resolves to "Operator".
    */
   public final static short sColID          = 0;
   public final static short sColTaskType    = 1;
   public final static short sColTaskName    = 2;
   public final static short sColTaskNameLoc = 3;
   public final static short sColTicketName  = 4;
   public final static short sColTicketSpec  = 5;
   public final static short sColJobFolderName = 6;
   public final static short sColFileName    = 7;
   public final static short sColStarted     = 8;
   public final static short sColFinished    = 9;
   public final static short sColUser        = 10;
   public final static short sColExitSt      = 11;
   public final static short sColParents     = 12;
   public final static short sColSubTasks    = 13;
   public final static short sColTicket      = 14;
   public final static short sColJID         = 15;
   public final static short sColOrderId     = 16;
   public final static short sColSubOrderId  = 17;
   /**
    * Row width of every result matrix, equal to the 18 entries of sTHColumns.
    */
   private final static short sAntCols       = 18;

   /**
    * Query id that stands for an empty result: Query and QueryClose then skip the server round
    * trip.
    */
   private final static Integer sQueryNoResults= new Integer(-1);

   // columns on THistory
   private final static String sTHColumns[] = {
      "ID"
      ,"TaskType"
      ,"TaskName"
      ,"TaskNameLoc"
      ,"TicketName"
      ,"TicketSpec"
      ,"JobFolderName"
      ,"FileName"
      ,"Started"
      ,"Finished"
      ,"Operator"
      ,"ExitStatus"
      ,"Parents"
      ,"SubTasks"
      ,"Ticket"
      ,"JID"
      ,"OrderId"
      ,"SubOrderId"
   };

   /**
    * The one connection all calls share; it is created in the constructor and released by
    * CancelConnection.
    */
   private BGM_TClient iBGMClient= null;

   /**
    * query ID within HisServer process
    */
   private Integer iQueryID= null;


/*** Construction  /Finalization
******************************************************************************/

   /**
    * @param pSrvHostSpec - [host:port]
    */
   public HIS_TProxy(
      String pSrvHostSpec
   )
   throws
      Exception
   {
      // Connects right away.
      this(pSrvHostSpec, true);
   }

   public HIS_TProxy(
      String pSrvHostSpec
      ,boolean pConnect
   )
   throws
      Exception
   {
      // Connection timeout is 60000 ms, cookies are on, and the target is the named history server
      // at pSrvHostSpec; Reconnect runs only when pConnect is true.
      iBGMClient= new BGM_TClient();
      iBGMClient.SetConnectTimeOut(60000);   // one minute
      iBGMClient.SetCookieEnabled(true);

      iBGMClient.SetConnectionAddress(pSrvHostSpec, HIS_IIF.sServerName);
      if (pConnect)
      {
         iBGMClient.Reconnect();
      }
   }

   /**
    * Closes any open query first, ignoring every Throwable so the connection is still cancelled
    * even if the close RPC fails.
    */
   public void CancelConnection()
   {
      if (iQueryID != null)
      {
         try { QueryClose(); } catch (Throwable ex){}
      }
      iBGMClient.CancelConnection();
   }

/*** Methods
******************************************************************************/

   void SanityCheck()
   throws
      Exception
   {
      Hashtable lAV= new Hashtable(1);
      lAV.put(HIS_IIF.sMeth, HIS_IIF.sSanityCheck);
      // Uses the client's default timeout, as StopIt and MoveToHistory do.
      iBGMClient.RPC(lAV);
   }

   public void StopIt()
   throws
      Exception
   {
      Hashtable lAV= new Hashtable(1);
      lAV.put(HIS_IIF.sMeth, HIS_IIF.sStopIt);
      iBGMClient.RPC(lAV);
   }

   public void MoveToHistory(
      BG_TList pAllTickets
      ,Hashtable pHT
   )
   throws
      Exception
   {
      Hashtable lAV= new Hashtable(3);
      lAV.put(HIS_IIF.sMeth, HIS_IIF.sMoveToHis);
      lAV.put(HIS_IIF.sP1, pAllTickets);
      lAV.put(HIS_IIF.sP2, pHT);
      iBGMClient.RPC(lAV);
   }

   public void SetHisHotFolder(
      File pWhere
   )
   throws
      Exception
   {
      Hashtable lAV= new Hashtable(3);
      lAV.put(HIS_IIF.sMeth, HIS_IIF.sSetHisHF);
      // Sends the path as a String, not as a File; a null pWhere throws NullPointerException
      // before any RPC.
      lAV.put(HIS_IIF.sP1, pWhere.toString());

      iBGMClient.RPC(10000, lAV);
   }

   public AT_TTicket GetTicket(
      String pKey
   )
   throws
      Exception
   {
      Hashtable lAV= new Hashtable(3);
      lAV.put(HIS_IIF.sMeth, HIS_IIF.sGetTicket);
      lAV.put(HIS_IIF.sP1, pKey);
      // Asks for a compressed reply; the server's BG_TAnyNull marker becomes a Java null for the
      // caller.
      lAV.put("PZIPPED", Boolean.TRUE);
      Object lO= iBGMClient.RPC(60000, lAV);
      if (lO instanceof BG_TAnyNull)
      {
         return null;
      }
      else
      {
         return (AT_TTicket)lO;
      }
   }

   /**
    * @return Vector, Vec[0]= String[] of columns
    *    Vec[1]= String[] of values
    */
   public Vector GetFilterInfo()
   throws
      Exception
   {
      Hashtable lHT= new Hashtable(1);
      lHT.put(HIS_IIF.sMeth, HIS_IIF.sFilterInfo);
      // The reply must hold at least two Vectors, columns then values; each becomes a String[],
      // with a null Vector giving an empty array.
      Vector lRes= (Vector)iBGMClient.RPC(180000, lHT);
      Vector lResCol= new Vector(2);
      for (int i= 0; i < 2; i++)
      {
         lResCol.addElement(Vec2StrArr((Vector)lRes.elementAt(i)));
      }
      return lResCol;
   }

/*** XMLR
******************************************************************************/

   /**
    * Generate XML report
    * @param pWhereTo - BG_TURL where to
    * @param pWhich - DB_TFilterSet to fetch
    * @param pWhatColumns - columns to fetch
    */
   public void GenerateXMLReport(
      BG_TURL pWhereTo
      ,DB_TFilterSet pWhich
      ,short[] pWhatColumns
   )
   throws
      Exception
   {
      // Wait variant: P4 is TRUE and the timeout is 180000 ms; the returned count is dropped.
      GenerateXMLReport(pWhereTo, pWhich, pWhatColumns, true);
   }

   public int GenerateXMLReportNow(
      BG_TURL pWhereTo
      ,DB_TFilterSet pWhich
      ,short[] pWhatColumns
   )
   throws
      Exception
   {
      // No-wait variant: P4 is FALSE and -1 is passed as the timeout; the server's Integer reply
      // is returned.
      return GenerateXMLReport(pWhereTo, pWhich, pWhatColumns, false);
   }

   private int GenerateXMLReport(
      BG_TURL pWhereTo
      ,DB_TFilterSet pWhich
      ,short[] pWhatColumns
      ,boolean pWait
   )
   throws
      Exception
   {
      Hashtable lAV= new Hashtable(5);
      lAV.put(HIS_IIF.sMeth, HIS_IIF.sGenerateXMLReport);

      lAV.put(HIS_IIF.sP1, pWhereTo);
      lAV.put(HIS_IIF.sP2, pWhich);
      // Column constants travel as a Vector of Short; a null array sends an empty Vector.
      lAV.put(HIS_IIF.sP3, Arr2ShortVec(pWhatColumns));
      lAV.put(HIS_IIF.sP4, (pWait ? Boolean.TRUE : Boolean.FALSE));

      int lTOut= (pWait ? 180000 : -1);
      return ((Integer)iBGMClient.RPC(lTOut, lAV)).intValue();
   }

   public int DeleteRecords(
      DB_TFilterSet pWhich
   )
   throws
      Exception
   {
      Hashtable lAV= new Hashtable(5);
      lAV.put(HIS_IIF.sMeth, HIS_IIF.sDelRecs);

      lAV.put(HIS_IIF.sP1, pWhich);
      // Returns the count the server reports for the filter set, waiting up to 180000 ms.
      return ((Integer)iBGMClient.RPC(180000, lAV)).intValue();
   }


/*** Flush
******************************************************************************/


   /**
    * Generates xml file and returns asap
    */
   public void Flush2XML(
      BG_TURL pJobFolderRoot
      ,DB_TFilterSet pWhich
      ,boolean pMoveToHistory
   )
   throws
      Exception
   {
      // pEnqueue TRUE with a 180000 ms timeout; the result is not returned.
      Flush2XML(pJobFolderRoot, pWhich, pMoveToHistory, true);
   }

   public int Flush2XMLNow(
      BG_TURL pJobFolderRoot
      ,DB_TFilterSet pWhich
      ,boolean pMoveToHistory
   )
   throws
      Exception
   {
      return Flush2XML(pJobFolderRoot, pWhich, pMoveToHistory, false);
   }

   private int Flush2XML(
      BG_TURL pJobFolderRoot
      ,DB_TFilterSet pWhich
      ,boolean pMoveToHistory
      ,boolean pEnqueue
   )
   throws
      Exception
   {
      Hashtable lAV= new Hashtable(5);
      lAV.put(HIS_IIF.sMeth, HIS_IIF.sFlush2XML);

      lAV.put(HIS_IIF.sP1, pJobFolderRoot);
      lAV.put(HIS_IIF.sP2, pWhich);
      lAV.put(HIS_IIF.sP3, (pMoveToHistory ? Boolean.TRUE : Boolean.FALSE));
      lAV.put(HIS_IIF.sP4, (pEnqueue ? Boolean.TRUE : Boolean.FALSE));

      // As in GenerateXMLReport, the timeout follows the flag: 180000 ms when enqueuing, -1
      // otherwise.
      int lTOut= (pEnqueue ? 180000 : -1);
      return ((Integer)iBGMClient.RPC(lTOut, lAV)).intValue();
   }


   /**
    * Imports xml file and returns asap
    */
   public void XML2His(
      BG_TURL pXmlFilesRoot
   )
   throws
      Exception
   {
      XML2His(pXmlFilesRoot, true);
   }

   /**
    * Imports xml file and returns after import is done
    */
   public int XML2HisNow(
      BG_TURL pXmlFilesRoot
   )
   throws
      Exception
   {
      return XML2His(pXmlFilesRoot, false);
   }

   private int XML2His(
      BG_TURL pXmlFilesRoot
      ,boolean pEnqueue
   )
   throws
      Exception
   {
      Hashtable lAV= new Hashtable(5);
      lAV.put(HIS_IIF.sMeth, HIS_IIF.sXML2His);

      lAV.put(HIS_IIF.sP1, pXmlFilesRoot);
      lAV.put(HIS_IIF.sP2, (pEnqueue ? Boolean.TRUE : Boolean.FALSE));

      // Same timeout pairing as Flush2XML: enqueue gives 180000 ms, the Now variant passes -1.
      int lTOut= (pEnqueue ? 180000 : -1);
      return ((Integer)iBGMClient.RPC(lTOut, lAV)).intValue();
   }


   /**
    * Moves tickets from given job folders to XML
    * @param pJobFolderRoot - job folder root
    * @param pJobFolders - job folders names
    * @param pMoveToHistory - update history also
    */
   public void FlushJF2XML(
      BG_TURL pJobFolderRoot
      ,String[] pJobFolders
      ,boolean pMoveToHistory
   )
   throws
      Exception
   {
      Hashtable lAV= new Hashtable(5);
      lAV.put(HIS_IIF.sMeth, HIS_IIF.sFlushJF2XML);

      lAV.put(HIS_IIF.sP1, pJobFolderRoot);
      // A null pJobFolders is sent as an empty Vector; the call waits at most 30000 ms and ignores
      // the reply.
      lAV.put(HIS_IIF.sP2, Arr2Vec(pJobFolders));
      lAV.put(HIS_IIF.sP3, (pMoveToHistory ? Boolean.TRUE : Boolean.FALSE));

      iBGMClient.RPC(30000, lAV);
   }

/*** Queries
******************************************************************************/

   /**
    * Start quering the records
    * @return number of records found
    */
   public int QueryStart(
      boolean pTopLevelOnly
      ,DB_TFilterSet pFilterSet
      ,short[] pUseColumns
   )
   throws
      Exception
   {
      // Only one open query per proxy; QueryClose must run before the next QueryStart.
      if (iQueryID != null)
      {
         throw new IllegalStateException("Close previous query first.");
      }

      // A caller's filter set is changed in place when only top-level tasks are requested.
      DB_TFilterSet lFS= ((pFilterSet == null) ?
         new DB_TFilterSet() : pFilterSet);
      // Adds the filter Parents = "" and, when the set already held other filters, calls AddAnd:
      // an empty set ends with one filter and no AddAnd, while a set with one filter reaches size
      // 2 and gets AddAnd.
      if (pTopLevelOnly)
      {
         lFS.Add(new DB_TFilter(HIS_TProxy.sTHColumns[sColParents], " = ", ""));
         if (lFS.Size() > 1)
         {
            lFS.AddAnd();
         }
      }
      Hashtable lAV= new Hashtable(3);
      lAV.put(HIS_IIF.sMeth, HIS_IIF.sQueryStart);

      lAV.put(HIS_IIF.sP1, lFS);
      lAV.put(HIS_IIF.sP2, Arr2ShortVec(pUseColumns));
      // Waits up to 7200000 ms; the reply holds the query id at index 0 and the record count at
      // index 1. If the RPC throws, iQueryID stays null, so no close is needed.
      Vector lRes= (Vector)iBGMClient.RPC(7200000, lAV);
      iQueryID=      (Integer)lRes.elementAt(0);
      return ((Integer)lRes.elementAt(1)).intValue();
   }

   public void QueryClose()
   throws
      Exception
   {
      if (iQueryID == null)
      {
         throw new IllegalStateException("No query active.");
      }
      // For the no-results id nothing is sent; in both branches iQueryID ends up null.
      if (! iQueryID.equals(HIS_TProxy.sQueryNoResults))
      {
         Hashtable lAV= new Hashtable(3);
         lAV.put(HIS_IIF.sMeth, HIS_IIF.sQueryClose);
         lAV.put(HIS_IIF.sP1, this.iQueryID);
         try
         {
            iBGMClient.RPC(60000, lAV);
         }
         finally
         {
            // Cleared in finally, so a failed close RPC still lets the next QueryStart run.
            this.iQueryID= null;
         }
      }
      else
      {
         iQueryID= null;
      }
   }

   /**
    * return array of records of dimension [pHowMany][sAntCols]
    * @param pStartWith - zero based
    * @param pHowMany - number of records to fetch
    */
   public Object[][] Query(
      int pStartWith
      ,int pHowMany
   )
   throws
      Exception
   {
      if (iQueryID == null)
      {
         throw new IllegalStateException("No query active.");
      }

      Object lRes[][]= (Object[][])null;

      // pStartWith is zero-based; for the no-results id an empty [0][18] array is returned without
      // contacting the server.
      if (! iQueryID.equals(HIS_TProxy.sQueryNoResults))
      {
         Hashtable lAV= new Hashtable(4);
         lAV.put(HIS_IIF.sMeth, HIS_IIF.sQuery);
         lAV.put(HIS_IIF.sP1, iQueryID);
         lAV.put(HIS_IIF.sP2, new Integer(pStartWith));
         lAV.put(HIS_IIF.sP3, new Integer(pHowMany));
         lAV.put("PZIPPED", Boolean.TRUE);

         Vector lVec= (Vector)iBGMClient.RPC(180000, lAV);
         lRes= QueryResults2Matr(lVec);
      }
      else
      {
         lRes= new Object[0][HIS_TProxy.sAntCols];
      }
      return lRes;
   }

   /**
    * Copies each row Vector into an 18-wide Object array: shorter rows leave trailing nulls, and a
    * row longer than 18 makes copyInto throw.
    */
   private Object[][] QueryResults2Matr(Vector pVec)
   {
      int lIdx= 0;
      Object lRes[][]= new Object[pVec.size()][HIS_TProxy.sAntCols];
      synchronized (pVec)
      {
         for (lIdx= 0; lIdx < pVec.size(); lIdx++)
         {
            ((Vector)pVec.elementAt(lIdx)).copyInto(lRes[lIdx]);
         }
      }
      return lRes;
   }

   /**
    * return array of all records of dimension [HowMany][sAntCols]
    */
   public Object[][] QueryAll(
      DB_TFilterSet pFilterSet
      ,short[] pUseColumns
   )
   throws
      Exception
   {
      Hashtable lAV= new Hashtable(3);
      lAV.put(HIS_IIF.sMeth, HIS_IIF.sQueryAll);

      lAV.put(HIS_IIF.sP1, pFilterSet);
      lAV.put(HIS_IIF.sP2, Arr2ShortVec(pUseColumns));
      lAV.put("PZIPPED", Boolean.TRUE);
      // Fetches every matching record in one compressed reply, waiting up to 360000 ms, with no
      // query id kept open.
      Object lO= iBGMClient.RPC(360000, lAV);

      return QueryResults2Matr((Vector)lO);
   }

   public Hashtable GetTaskStructureInfo(
      String[] pTasksNames
      , boolean pWithDetails
   )
   throws
      Exception
   {
      Hashtable lAV= new Hashtable(3);
      lAV.put(HIS_IIF.sMeth, HIS_IIF.sTaskStructure);

      lAV.put(HIS_IIF.sP1, Arr2Vec(pTasksNames));
      lAV.put(HIS_IIF.sP2, (pWithDetails ? Boolean.TRUE : Boolean.FALSE));
      // A null name array is sent as an empty Vector; the reply is cast to Hashtable.
      return (Hashtable)iBGMClient.RPC(360000, lAV);
   }

/*** Static methods
******************************************************************************/
   public static String ColumnName(short pCol)
   {
      // pCol must lie in 0..17, otherwise the array access throws.
      return HIS_TProxy.sTHColumns[pCol];
   }

   public static String[] GetTextCols()
   {
      // Eleven names of the text-valued columns, listed in a fixed order that differs from the
      // column index order.
      String[] lRes= new String[11];
      lRes[0]=  HIS_TProxy.sTHColumns[HIS_TProxy.sColTaskNameLoc];
      lRes[1]=  HIS_TProxy.sTHColumns[HIS_TProxy.sColTicketName];
      lRes[2]=  HIS_TProxy.sTHColumns[HIS_TProxy.sColTicketSpec];
      lRes[3]=  HIS_TProxy.sTHColumns[HIS_TProxy.sColJobFolderName];
      lRes[4]=  HIS_TProxy.sTHColumns[HIS_TProxy.sColFileName];
      lRes[5]=  HIS_TProxy.sTHColumns[HIS_TProxy.sColUser];
      lRes[6]=  HIS_TProxy.sTHColumns[HIS_TProxy.sColTicket];
      lRes[7]=  HIS_TProxy.sTHColumns[HIS_TProxy.sColID];
      lRes[8]=  HIS_TProxy.sTHColumns[HIS_TProxy.sColJID];
      lRes[9]=  HIS_TProxy.sTHColumns[HIS_TProxy.sColOrderId];
      lRes[10]=  HIS_TProxy.sTHColumns[HIS_TProxy.sColSubOrderId];
      return lRes;
   }


   private static Vector Arr2Vec(Object[] pArr)
   {
      // A null array becomes an empty Vector rather than null, so the server always receives a
      // Vector.
      if ( pArr == null )
      {
         return new Vector(1);
      }
      int lIdx= 0;
      Vector lRes= new Vector(pArr.length + 2);
      synchronized (lRes)
      {
         for (lIdx= 0; lIdx < pArr.length; lIdx++)
         {
            lRes.addElement(pArr[lIdx]);
         }
      }
      return lRes;
   }

   private static String[] Vec2StrArr(Vector pVec)
   {
      if ( pVec == null )
      {
         return new String[0];
      }
      // Every element must be a String, or copyInto throws ArrayStoreException.
      String[] lRes= new String[pVec.size()];
      pVec.copyInto(lRes);
      return lRes;
   }

   private static Vector Arr2ShortVec(short[] pArr)
   {
      if ( pArr == null )
      {
         return new Vector(1);
      }
      int lIdx= 0;
      Vector lRes= new Vector(pArr.length + 1);
      synchronized (lRes)
      {
         for (lIdx= 0; lIdx < pArr.length; lIdx++)
         {
            // Each short is boxed as Short, because a Vector holds objects only.
            lRes.addElement(new Short(pArr[lIdx]));
         }
      }
      return lRes;
   }

   public static String[] CommaSep2Arr(String pCommaSep)
   {
      Vector lV= new Vector(10);
      synchronized (lV)
      {
         // StringTokenizer drops empty fields and does not trim: "a,,b" gives {"a","b"} and "a, b"
         // gives {"a"," b"}.
         StringTokenizer lCommaSep= new StringTokenizer(pCommaSep, ",");
         while (lCommaSep.hasMoreTokens())
         {
            lV.addElement(lCommaSep.nextToken());
         }

         String[] lRes= new String[lV.size()];
         lV.copyInto(lRes);

         return lRes;
      }
   }
}
