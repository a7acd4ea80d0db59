/*
 * Collects the alternative patch proposals for one entry and packs them as a version number
 * followed by the proposal vector, with each proposal packing its own fields in turn.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;

import java.io.IOException;
import java.util.Vector;

public class PQ_TDFSPatchProposals implements BG_IPackable
{
    static final int mDBVersion = 1;
    private Vector<PQ_TDFSPatchProposal> mProposals = new Vector<>();

    public PQ_TDFSPatchProposals()
    {
        //needed for recreation by BG_IInputStream
    }

    public void addProposal(PQ_TDFSPatchProposal proposal)
    {
        mProposals.add(proposal);
    }

    /**
     * Returns the live vector, so changes made by the caller alter this object.
     */
    public Vector<PQ_TDFSPatchProposal> getProposals()
    {
        return mProposals;
    }

    public int getProposalCount()
    {
        return mProposals.size();
    }

    @Override
    public final void BG_Pack(BG_IOutputStream _outs) throws IOException {

        _outs.WriteObject(mDBVersion);

        _outs.WriteObject(mProposals);
    }

    @Override
    public final void BG_UnPack(BG_IInputStream _ins) throws IOException {

        Integer version = (Integer)_ins.ReadObject();
        // Any stored version other than mDBVersion ends unpacking with an IOException before the
        // proposals are read.
        if( version != mDBVersion )
            throw new IOException("Invalid PQ_TDFSPatchProposals version in database. Submit to Plate Platcher again");

        mProposals = (Vector<PQ_TDFSPatchProposal>) _ins.ReadObject();
    }
}
