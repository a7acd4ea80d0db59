/*
 * Keeps a patch proposal as plain corner coordinates and converts it to and from a flat int array.
 * Each proposal block is version, X clearance, Y clearance, patch count, then four ints per patch
 * (x0, y0, x1, y1). serializedSize must agree with what serialize writes, since serialize checks
 * room against it. deserialize returns the offset just past its block so a caller can read several
 * proposals from one array in sequence.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PQ_TPatchProposal {

    private class Patch {
        int mX0;
        int mY0;
        int mX1;
        int mY1;

        int getWidth()
        {
            // Width and height are plain corner differences and come out negative if x1 or y1 is
            // smaller than x0 or y0.
            return mX1 - mX0;
        }

        int getHeight()
        {
            return mY1 - mY0;
        }
    }

    /**
     * serialize writes this value, and deserialize accepts only version 0.
     */
    static final int mDBVersion = 0;

    private int mXClearance;
    private int mYClearance;
    private ArrayList<Patch> mPatches = new ArrayList<Patch>();

    public PQ_TPatchProposal(){}
    public PQ_TPatchProposal(int xClearance, int yClearance) {
        mXClearance = xClearance;
        mYClearance = yClearance;
    }

    public void addPatch(int x0, int y0, int x1, int y1) {
        Patch p = new Patch();
        p.mX0 = x0;
        p.mY0 = y0;
        p.mX1 = x1;
        p.mY1 = y1;
        mPatches.add(p);
    }

    int deserialize(int[] data, int offset) throws Exception {
        // Needs at least the version int at offset; later checks confirm the three header ints and
        // then the 4 * count patch ints are present before any of them are read.
        if (offset + 1 > data.length) {
            throw new Exception("Not enough data to deserialize a PatchProposal class (program bug)");
        }
        int dbVersion = data[offset++];
        if (dbVersion == 0) {
            if (offset + 3 > data.length) {
                throw new Exception("program bug");
            }
            mXClearance = data[offset++];
            mYClearance = data[offset++];
            int count = data[offset++];
            if (offset + 4 * count > data.length) {
                throw new Exception("program bug");
            }
            for (int i = 0; i < count; ++i) {
                Patch patch = new Patch();
                patch.mX0 = data[offset++];
                patch.mY0 = data[offset++];
                patch.mX1 = data[offset++];
                patch.mY1 = data[offset++];
                mPatches.add(patch);
            }
        } else {
            throw new Exception(String.format("Unsupported PatchProposal verion :  %d", dbVersion));
        }
        return offset;
    }

    int serializedSize() {
        int size = 0;
        // One int for the version, two for the clearances, one for the count and four per patch;
        // e.g. two patches need 1 + 2 + 1 + 8 = 12 ints.
        size++;
        size += 2;
        size++;
        size += 4 * mPatches.size();
        return size;
    }

    int serialize(int[] out, int offset) throws Exception {
        // The whole block must fit from offset onward, so nothing is written when the array is too
        // short.
        if (offset + serializedSize() > out.length) {
            throw new Exception("program bug");
        }
        out[offset++] = mDBVersion;
        out[offset++] = mXClearance;
        out[offset++] = mYClearance;
        out[offset++] = mPatches.size();
        for (Patch p : mPatches) {
            out[offset++] = p.mX0;
            out[offset++] = p.mY0;
            out[offset++] = p.mX1;
            out[offset++] = p.mY1;

        }
        // Returns the offset after this block, where the next proposal's block starts.
        return offset;
    }




    public Rectangle[] getPatchRectanglesInDfsSpace()
    {
        Rectangle[] resultArray = new Rectangle[mPatches.size()];

        for (int i = 0; i < resultArray.length; i++) {
            final Patch patch = mPatches.get(i);

            // The rectangle takes x and width from the Y coordinates and y and height from the X
            // ones; e.g. x0 10, y0 20, x1 50, y1 80 gives Rectangle(20, 10, 60, 40).
            final int x = patch.mY0;
            final int y = patch.mX0;
            final int w = patch.mY1 - patch.mY0;
            final int h = patch.mX1 - patch.mX0;

            resultArray[i] = new Rectangle(x, y, w, h);
        }

        return resultArray;
    }

    public int getPatchCount()
    {
        return mPatches.size();
    }

    public int getXClearance() {
        return  mXClearance;
    }

    public int getYClearance() {
        return  mYClearance;
    }

    /**
     * Returns the combined area of all patches.
     * @param canvasPixelSizeInDfs The size of one pixel in the requested canvas resolution
     */
    public double getUsedArea(final double canvasPixelSizeInDfs)
    {
        double area = 0;

        for (Patch patch : mPatches) {
            // Each side is divided by the pixel size and by 1000 before multiplying; e.g. a 2000
            // by 1000 patch at pixel size 2 adds 1.0 * 0.5 = 0.5.
            area += (patch.getWidth() / canvasPixelSizeInDfs / 1000)  * (patch.getHeight() / canvasPixelSizeInDfs / 1000);
        }

        return area;
    }

    public Map<String, Object> toMap() {
        final HashMap<String, Object> map = new HashMap<>();

        map.put("PatchCount", getPatchCount());
        map.put("XClearance", getXClearance());
        map.put("YClearance", getYClearance());

        return map;
    }

}
