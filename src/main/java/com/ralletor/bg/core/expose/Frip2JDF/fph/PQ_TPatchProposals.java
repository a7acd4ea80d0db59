/*
 * Reads and writes a list of patch proposals as one flat int array: a leading version 0, then each
 * proposal's block back to back with no proposal count. The byte[] overload first parses UTF-8
 * text with the human-readable stream into a list of Integers, then takes the int[] path.
 * serialize sizes the array from the proposals' own size counts.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PQ_TPatchProposals {

    ArrayList<PQ_TPatchProposal> mProposals = new ArrayList<PQ_TPatchProposal>();

    static final int mDBVersion = 0;


    public void addProposal(PQ_TPatchProposal p) {
        mProposals.add(p);
    }

    public void deserialize(int[] data) throws Exception {
        if (data.length == 0) {
            throw new Exception("Not enough data to deserialize a PatchProposals class (program bug)");
        }
        int offset = 0;
        int dbVersion = data[offset++];
        if (dbVersion != 0) {
            String err = String.format("Unsupported PatchProposals version :  %d",dbVersion);
            throw new Exception(err);
        }
        // With no count stored, proposals are read until the array is used up; each call returns
        // where the next block starts, and an array holding only the version yields no proposals.
        while (offset < data.length) {
            PQ_TPatchProposal pp = new PQ_TPatchProposal();
            offset = pp.deserialize(data, offset);
            mProposals.add(pp);
        }

    }

    public void deserialize(byte[] bytes) throws Exception {
        String s = new String(bytes, StandardCharsets.UTF_8);
        final StringReader sr = new StringReader(s);
        final BG_THumanReadableInputStream hris = new BG_THumanReadableInputStream(sr);
        final Object dataobj = hris.ReadObject();
        List data = (List) dataobj;
        int[] res = new int[data.size()];
        for(int i=0; i < res.length; i++) {
            // Every list element must be an Integer, otherwise the cast throws ClassCastException.
            res[i] = (Integer) data.get(i);
        }
        deserialize(res);
    }

    public int[] serialize() throws Exception {
        int offset = 0;
        // The array is sized from serializedSize before writing, so each proposal's serialize has
        // room and the final offset should equal the length.
        int[] rv_ints = new int[serializedSize()];
        rv_ints[offset++] = mDBVersion;
        for (PQ_TPatchProposal pp : mProposals) {
            offset = pp.serialize(rv_ints, offset);
        }
        assert(offset == rv_ints.length);
        return rv_ints;

    }
    public int getProposalCount() {
        return  mProposals.size();
    }

    public PQ_TPatchProposal getProposal(int idx) {
        return mProposals.get(idx);
    }

    private int serializedSize() {
        int size = 0;
        size++;                                 // dbVersion
        for (PQ_TPatchProposal pp : mProposals) {
            size += pp.serializedSize();
        }
        return size;
    }
}
