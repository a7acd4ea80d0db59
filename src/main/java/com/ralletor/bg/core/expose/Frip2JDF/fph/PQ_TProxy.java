/*
 * Client-side wrapper that sends PQ requests to a remote service over a BGM_TClient connection set
 * up with the name Frip2JDF. Most calls are a single RPC with a method name, arguments and a
 * timeout in milliseconds. Image queries keep state: QueryPQImgsOpen stores a server query id,
 * QueryPQImgs fetches ranges against it, and QueryPQImgsClose releases it. Only one such query may
 * be open at a time, and an id of -1 marks a query with no results that sends no further requests.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.io.ByteArrayInputStream;
import java.util.Vector;

public final class PQ_TProxy
{
    private BGM_TClient     mSrv;
    /**
     * Null while no image query is open; otherwise the id returned by the server, or -1 when that
     * query found nothing.
     */
    private Integer         mQueryPQImgsId;

    private static final Integer sQueryNoResults = -1;


    /**
     * @param _address The server address
     * @param performInitialConnect Whether to connect right away
     */
    public PQ_TProxy(String _address, boolean performInitialConnect) throws Exception
    {
        mSrv = new BGM_TClient();
        mSrv.SetConnectionAddress(_address, "Frip2JDF");

        if( performInitialConnect )
            mSrv.Reconnect();
    }

    public PQ_TProxy(String _address) throws Exception
    {
        this(_address, true);
    }

    public void CancelConnection()
    {
        // An open query is closed first; any failure there is ignored so the connection is still
        // cancelled.
        if( mQueryPQImgsId != null ) {
            try {
                QueryPQImgsClose();
            }
            catch(Throwable e ) {}
        }
        mSrv.CancelConnection();
    }

    public int QueryPQImgsOpen( DB_TFilterSet _filter, short[] _columns ) throws Exception
    {
        // Opening while a query is still open throws, so callers must close the previous one
        // first.
        if( mQueryPQImgsId != null )
            throw new IllegalStateException("Close previous (MQ)query first.");

        // The reply vector holds the query id at index 0 and the result size at index 1; the
        // timeout of 3600000 ms is one hour.
        Vector ret = (Vector)mSrv.RPC( 3600000, "pq-mqqo", new Object[]{_filter, Arr2ShortVec(_columns)} );
        mQueryPQImgsId = (Integer) ret.elementAt(0);
        final int query_size = ((Integer)ret.elementAt(1));
        return query_size;
    }

    public void QueryPQImgsClose() throws Exception
    {
        if( mQueryPQImgsId == null )
            throw new IllegalStateException("No (MQ)query active.");

        // id may be -1 when there were no results
        if( !mQueryPQImgsId.equals(sQueryNoResults) )
        {
            try {
                // The id is cleared in finally, so even a failed close lets a new query be opened,
                // while the exception still reaches the caller.
                mSrv.RPC( 60000, "pq-mqqc", new Object[]{mQueryPQImgsId} );
            }
            catch (Exception e) {
                throw e;
            }
            finally {
                mQueryPQImgsId = null;
            }
        }
        else
            mQueryPQImgsId = null;
    }

    public Vector<PQ_TQEntryWrapper> QueryPQImgs( int _fromIdx, int _cnt ) throws Exception {
        if (mQueryPQImgsId == null) {
            throw new IllegalStateException("No (MQ)query active.");
        }

        Vector ret = null;
        // For a -1 id no request is sent and null is returned, so callers get either a vector or
        // null.
        if (!mQueryPQImgsId.equals(sQueryNoResults)) {
            final BGM_TRequest req = BGM_TRequest.builder()
                    .timeout(240000) // 4 min
                    .method("pq-mqqg", mQueryPQImgsId, _fromIdx, _cnt)
                    .zipped()
                    .build();

            ret = (Vector) mSrv.RPC(req);
        }
        return ret;
    }

    public byte[] QueryPQGetPreview( String _unique_id ) throws Exception
    {
        Object ret = mSrv.RPC( 240000, "pq-preview", new Object[]{_unique_id} );
        // Returns null when the reply is not a data block, including a null reply.
        if( (ret != null) && (ret instanceof BG_TDataBlock) )
            return ((BG_TDataBlock) ret).GetData();
        return null;
    }

    public PQ_TDFSPatchProposals QueryPQGetDFSPatchProposals( String _unique_id ) throws Exception
    {
        Object ret = mSrv.RPC( 240000, "pq-proposals", new Object[]{_unique_id} );

        // Unlike the preview, the reply is cast directly, so any other reply type throws; the
        // bytes are decoded with BG_TInputStream into the packed PQ_TDFSPatchProposals form.
        byte[] data = ((BG_TDataBlock) ret).GetData();
        BG_TInputStream ins = new BG_TInputStream(new ByteArrayInputStream(data));
        PQ_TDFSPatchProposals proposals = (PQ_TDFSPatchProposals)ins.ReadObject();
        return proposals;
    }

    public static String PQImgsColumnName( short _col_idx ) { return PL_IIF.sPQImgsCols[_col_idx]; }

    public void DeletePQEntries(Vector<String> _id_list) throws Exception
    {
        // Same RPC method as the filter overload, sent with the id list as its only argument.
        mSrv.RPC( 240000, "pq-delete", new Object[]{_id_list} );
    }

    public void DeletePQEntries(DB_TFilterSet _filter) throws Exception
    {
        mSrv.RPC( 240000, "pq-delete", new Object[]{_filter} );
    }

    /**
     * Asks the server to create patches for a submit group.
     * @param _jpatch_id The submit group id
     */
    public void createPatchesForSubmitGroup( String _jpatch_id ) throws Exception
    {
        final BGM_TRequest req = BGM_TRequest.builder()
                .method("pq-createpatchesforgrp",  _jpatch_id )
                .timeout(20000)
                .build();

        mSrv.RPC( req );
    }

    /**
     * Asks the server to create patches for a single pq-entry.
     * @param _entry_id The pq-entry id
     */
    public void createPatchesForSingleEntry( String _entry_id ) throws Exception
    {
        final BGM_TRequest req = BGM_TRequest.builder()
                .method("pq-createpatchesforent",  _entry_id )
                .timeout(20000)
                .build();

        mSrv.RPC( req );
    }

    /**
     * Selects the patch proposal to use for a pq-entry.
     * @param _entry_id The PQ-entry we will change the patch selection for
     * @param _proposalIdx The index of the proposal that should be used.
     */
    public void selectPQEntryProposal( String _entry_id, int _proposalIdx ) throws Exception
    {
        final BGM_TRequest req = BGM_TRequest.builder()
                .method("pq-selproposal", _entry_id, _proposalIdx)
                .timeout(20000)
                .build();

        mSrv.RPC( req );
    }

    public int getPQImgsCount( DB_TFilterSet _filter ) throws Exception
    {
        final BGM_TRequest req = BGM_TRequest.builder()
                .method("pq-count", _filter)
                .timeout(20000)
                .build();

        Object count = mSrv.RPC( req );
        // A reply that is not a Number, including null, gives 0.
        if (count instanceof Number) {
            return ((Number) count).intValue();
        }
        return 0;
    }

    private static Vector<Short> Arr2ShortVec(short[] _a)
    {
        Vector<Short> ret = null;
        // Null columns become an empty vector rather than null; the capacity is one more than
        // needed.
        if( _a == null )
            return new Vector<Short>(1);
        ret = new Vector<Short>(_a.length+1);
        for( int i=0;i<_a.length;i++ )
            ret.addElement(_a[i]);
        return ret;
    }
}
