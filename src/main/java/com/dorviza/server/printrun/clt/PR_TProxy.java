/*
 * Turns print-run and frame operations into RPC calls on the middleware client taken from an
 * ELM_TProxy. Each method builds a request map from a PR_IIF method name and its arguments, sends
 * it with a fixed timeout and casts the reply. The instance tracks at most one open print-run
 * query in iQueryPrintRunsId. QueryPrintRunsOpen must come before QueryPrintRuns and
 * QueryPrintRunsClose, and opening again before closing throws IllegalStateException.
 */
package com.dorviza.server.printrun.clt;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TOrderBy;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class PR_TProxy
{
   /**
    * A query ID equal to -1 means the query has no results. QueryPrintRuns and QueryPrintRunsClose
    * then skip the server call.
    */
   private static final Integer sQueryNoResults = Integer.valueOf( -1 );
   private BGM_TClient iSrv;
   /**
    * This is null when no query is open.
    */
   private Integer iQueryPrintRunsId;

   public PR_TProxy(ELM_TProxy aProxy)
   {
      iSrv = aProxy.GetBGMClient();
   }

   public void CancelConnection()
   {
      // Closes any open query; exceptions are discarded, so this call always returns normally.
      if (iQueryPrintRunsId != null)
      {
         try
         {
            QueryPrintRunsClose();
         }
         catch (Exception eExceptionIgnored)
         {
         }
      }
   }

   /*
    * Start processing the PR.
    */
   public String LaunchPrintRun(BG_TUserInfo aDelegation, String aPRID, String aOptions) throws Exception
   {
      return (String) iSrv.RPC(60000, buildRequest(PR_IIF.sPRLaunch, false, aDelegation, aPRID, aOptions));
   }

   /*
    * Create a new PR.
    */
   public String CreatePrintRun( PR_TWrapper aPR ) throws Exception
   {
      return (String) iSrv.RPC(60000, buildRequest( PR_IIF.sPRCreate, false, aPR ) );
   }

   /*
    * Fetch the details of the given PR.
    */
   public PR_TWrapper FetchPrintRun(String aPRID) throws Exception
   {

      if (null == aPRID)
      {
         return null;
      }

      Object theObj = iSrv.RPC( 180000, buildRequest( PR_IIF.sPRFetch, false, aPRID ) );

      // Any reply that is not a PR_TWrapper, including null, becomes null.
      return (theObj instanceof PR_TWrapper) ? (PR_TWrapper) theObj : null;
   }

   /*
    * Delete the given PR.
    */
   public boolean DeletePrintRun(String aPRID) throws Exception
   {
      // Boolean.TRUE.equals turns a null or non-Boolean reply into false.
      return Boolean.TRUE.equals( iSrv.RPC(90000, buildRequest( PR_IIF.sPRDelete, false, aPRID ) ) );
   }

   /*
    * Send the changed values of a PR to the server.
    */
   public PR_TWrapper UpdatePrintRun( PR_TWrapper aPR ) throws Exception
   {
      PR_TWrapper theResult = null;

      // Only the changed values are sent. The dirty flags are cleared only when a wrapper comes
      // back, so after a failed update the same changes can be sent again.
      final Map<String, Object> theChangedValues = aPR.getDirtyValues();
      if ( null != theChangedValues )
      {
         Object theObj = iSrv.RPC( 60000, buildRequest( PR_IIF.sPRUpdate, false, aPR.getId(), theChangedValues ) );
         theResult = (theObj instanceof PR_TWrapper) ? (PR_TWrapper) theObj : null;

         if ( null != theResult )
         {
            aPR.ClearDirtyFlags();
         }

      }

      return theResult;
   }

   /*
    * Open and start processing a query
    */
   public int QueryPrintRunsOpen( final DB_TFilterSet aFilterSet, final DB_TOrderBy aOrderBy ) throws Exception
   {
      if ( null != iQueryPrintRunsId )
      {
         throw new IllegalStateException( "Close previous query first." );
      }

      @SuppressWarnings("unchecked")
      final List<Integer> theIDList = (List<Integer>) iSrv.RPC(60000, buildRequest( PR_IIF.sPRQueryStart, false, aFilterSet, aOrderBy ) );
      iQueryPrintRunsId = theIDList.get(0);
      return theIDList.get(1).intValue();
   }

   /*
    * Close a query
    */
   public void QueryPrintRunsClose() throws Exception
   {
      if ( null == iQueryPrintRunsId )
      {
         throw new IllegalStateException( "No query active." );
      }

      // A query with no results has nothing open on the server, so only the local ID is reset.
      if ( !iQueryPrintRunsId.equals( sQueryNoResults ) )
      {
         try
         {
            iSrv.RPC(10000, buildRequest( PR_IIF.sPRQueryClose, false, iQueryPrintRunsId ));
         }
         finally
         {
            // The ID is cleared even if the close RPC throws, so a new query can still be opened.
            iQueryPrintRunsId = null;
         }
      }
      else
      {
         iQueryPrintRunsId = null;
      }

   }

   /*
    * Get a fragment of the query result.
    */
   @SuppressWarnings("unchecked")
   public List<PR_TWrapper> QueryPrintRuns( int aStart, int aCount ) throws Exception
   {
      if ( null == iQueryPrintRunsId )
      {
         throw new IllegalStateException( "No query active." );
      }

      List<PR_TWrapper> theResult = null;

      if ( !iQueryPrintRunsId.equals( sQueryNoResults ) )
      {
         // This is the only request sent zipped. For a query with no results the method returns
         // null rather than an empty list.
         theResult = (List<PR_TWrapper>) iSrv.RPC(240000, buildRequest( PR_IIF.sPRQueryFetch, true, 
                                                                        iQueryPrintRunsId, Integer.valueOf( aStart ), Integer.valueOf( aCount ) ));
      }

      return theResult;
   }

   /**
    * Create Frame
    */
   public String CreatePrintRunFrame( PR_TFrameWrapper aFrame ) throws Exception
   {
      return (String) iSrv.RPC(60000, buildRequest( PR_IIF.sAddFrame, false, aFrame ));
   }

   /**
    * Frame Fetch
    */
   public PR_TFrameWrapper FetchPrintRunFrame( String aFrameID ) throws Exception
   {
      if( null == aFrameID )
      {
         return null;
      }
      Object theObj = iSrv.RPC(180000, buildRequest( PR_IIF.sGetFrame, false, aFrameID));
      return (theObj instanceof PR_TFrameWrapper) ? (PR_TFrameWrapper) theObj : null;
   }

   /**
    * Frames Fetch
    */
   @SuppressWarnings("unchecked")
   public Collection<PR_TFrameWrapper> FetchFramesOfPrintRun( String aPRID ) throws Exception
   {
      if( null == aPRID )
      {
         return null;
      }
      return (Collection<PR_TFrameWrapper>) iSrv.RPC(180000, buildRequest( PR_IIF.sGetFrames, false, aPRID));
   }

   /**
    * Update Frame
    */
   public PR_TFrameWrapper UpdatePrintRunFrame(PR_TFrameWrapper aFrame) throws Exception
   {
      return (PR_TFrameWrapper) iSrv.RPC(90000, buildRequest(PR_IIF.sModifyFrame, false, aFrame));
   }

   /**
    * Frame Delete
    */
   public boolean DeletePrintRunFrame( String aFrameID ) throws Exception
   {
      // The reply is unboxed directly; a null reply throws NullPointerException.
      return ((Boolean) iSrv.RPC(90000, buildRequest( PR_IIF.sRemoveFrame, false, aFrameID ))).booleanValue();
   }
   
   /**
    * Frames Delete
    */
   public int DeletePrintRunFrames( String aPrintRunID ) throws Exception
   {
      return ((Integer) iSrv.RPC(90000, buildRequest( PR_IIF.sRemoveFrames, false, aPrintRunID ))).intValue();
   }
   
   private static Map<String, Object> buildRequest(String aMethod, boolean aZipFlag, Object... aArguments)
   {
      // The method name and arguments go into the builder in the order given; the server reads
      // them by position.
      BGM_TRequest.Builder theBuilder = BGM_TRequest.builder().method(aMethod, aArguments);
      if (aZipFlag)
      {
         theBuilder.zipped();
      }
      
      Map<String, Object> theRequest = theBuilder.build().getRequest();
      // The element type is added after build, so it sits alongside the builder's own request
      // entries.
      theRequest.put("ElemType", PR_IIF.sElemTyp);
      return theRequest;
   }
}
