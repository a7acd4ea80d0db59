/*
 * Holds one patch layout proposal: the X and Y clearance it was made with, plus a list of patches,
 * which it turns into rectangles and an area figure. Job labels, register marks and mark labels
 * each carry positions relative to their patch's whole-image origin, so every rectangle method
 * adds that origin to get absolute DFS-space coordinates. BG_Pack and BG_UnPack store the version,
 * clearances and patch vector in one fixed order. The no-argument constructor lets the input
 * stream rebuild an instance before BG_UnPack fills it.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class PQ_TDFSPatchProposal implements BG_IPackable 
{
    /**
     * Written first by BG_Pack; BG_UnPack rejects any stored data whose first value differs, so
     * this must change whenever the packed layout changes.
     */
    static final int mDBVersion = 1;

    private int mXClearance = 0;
    private int mYClearance = 0;

    /**
     * Insertion order is kept and becomes the order of every returned rectangle list.
     */
    private Vector<PQ_TDFSPatch> mPatches = new Vector<>();

    public PQ_TDFSPatchProposal()
    {
        //needed for recreation by BG_IInputStream
    }

    public PQ_TDFSPatchProposal(int xClearance, int yClearance)
    {
        mXClearance = xClearance;
        mYClearance = yClearance;
    }

    public void addPatch(PQ_TDFSPatch patch)
    {
        mPatches.add(patch);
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

        for (PQ_TDFSPatch patch : mPatches) {
            // Each side is converted from DFS units to canvas pixels and then divided by 1000
            // before multiplying; e.g. a 4000 by 3000 image at pixel size 1 adds 4.0 * 3.0 = 12.0.
            // With no patches the result is 0.
            area += (patch.getWholeImage().getWidth() / canvasPixelSizeInDfs / 1000)  * (patch.getWholeImage().getHeight() / canvasPixelSizeInDfs / 1000);
        }

        return area;
    }

    public int getPatchCount()
    {
        return mPatches.size();
    }

    public Vector<Rectangle> getPatchRectanglesInDfsSpace()
    {
        Vector<Rectangle> result = new Vector<>();

        for (PQ_TDFSPatch patch : mPatches) {
            // Whole-image bounds are already absolute, so they are copied unchanged into the
            // rectangle.
            final int x = patch.getWholeImage().mX;
            final int y = patch.getWholeImage().mY;
            final int w = patch.getWholeImage().mWidth;
            final int h = patch.getWholeImage().mHeight;

            result.add(new Rectangle(x, y, w, h));
        }

        return result;
    }

    public Vector<Rectangle> getLabelRectanglesInDfsSpace()
    {
        Vector<Rectangle> result = new Vector<>();

        for (PQ_TDFSPatch patch : mPatches) {
            // Label bounds are relative to the patch, so the patch origin is added below while the
            // size is used as is.
            final PQ_TDFSPatch.PQ_TDFSPosBounds labelPositionBounds = patch.mJobLabel.mLocation;

            final int x = labelPositionBounds.mX + patch.getWholeImage().mX;
            final int y = labelPositionBounds.mY + patch.getWholeImage().mY;
            final int w = labelPositionBounds.mWidth;
            final int h = labelPositionBounds.mHeight;

            result.add(new Rectangle(x, y, w, h));
        }

        return result;
    }

    public Vector<Rectangle> getMarkRectanglesInDfsSpace()
    {
        Vector<Rectangle> result = new Vector<>();

        for (PQ_TDFSPatch patch : mPatches) {

            for (PQ_TDFSPatch.PQ_TDFSRegisterMark mark : patch.mRegisterMarks) {
                final PQ_TDFSPatch.PQ_TDFSPosBounds markPositionBounds = mark.mLocation;

                // Mark locations give the centre, so half the size is subtracted to reach the
                // top-left corner; with integer division a mark at x 100 and width 21 starts at 90
                // before the patch origin is added.
                final int x = markPositionBounds.mX - markPositionBounds.mWidth / 2 + patch.getWholeImage().mX;
                final int y = markPositionBounds.mY - markPositionBounds.mHeight / 2 + patch.getWholeImage().mY;
                final int w = markPositionBounds.mWidth;
                final int h = markPositionBounds.mHeight;

                result.add(new Rectangle(x, y, w, h));
            }
        }

        return result;
    }

    public Vector<Rectangle> getMarkLabelRectanglesInDfsSpace()
    {
        Vector<Rectangle> result = new Vector<>();

        for (PQ_TDFSPatch patch : mPatches) {

            for (PQ_TDFSPatch.PQ_TDFSRegisterMark mark : patch.mRegisterMarks) {
                final PQ_TDFSPatch.PQ_TDFSLabel markLabel = mark.mLabel;

                // Marks whose label text is empty get no rectangle, so this list can be shorter
                // than the mark list.
                if (!markLabel.mText.isEmpty()) {
                    final PQ_TDFSPatch.PQ_TDFSPosBounds labelPositionBounds = markLabel.mLocation;

                    final int x = labelPositionBounds.mX + patch.getWholeImage().mX;
                    final int y = labelPositionBounds.mY + patch.getWholeImage().mY;
                    final int w = labelPositionBounds.mWidth;
                    final int h = labelPositionBounds.mHeight;

                    result.add(new Rectangle(x, y, w, h));
                }
            }
        }

        return result;
    }

    public Map<String, Object> toMap() {
        final HashMap<String, Object> map = new HashMap<>();

        map.put("PatchCount", getPatchCount());
        map.put("XClearance", getXClearance());
        map.put("YClearance", getYClearance());

        return map;
    }

    @Override
    public final void BG_Pack(BG_IOutputStream _outs) throws IOException {

        // Values go out as version, X clearance, Y clearance, patches; BG_UnPack reads them back
        // in exactly this order, so both must change together.
        _outs.WriteObject(mDBVersion);

        _outs.WriteObject(mXClearance);
        _outs.WriteObject(mYClearance);

        _outs.WriteObject(mPatches);
    }

    @Override
    public final void BG_UnPack(BG_IInputStream _ins) throws IOException {

        Integer version = (Integer)_ins.ReadObject();
        // A stored proposal with any other version is refused rather than read with a layout that
        // may not match.
        if( version != mDBVersion )
            throw new IOException("Invalid PQ_TDFSPatchProposal version in database. Submit to Plate Platcher again");

        mXClearance = (Integer)_ins.ReadObject();
        mYClearance = (Integer)_ins.ReadObject();

        // The whole patch vector is replaced by the unpacked one; patches added earlier are
        // dropped.
        mPatches = (Vector<PQ_TDFSPatch>) _ins.ReadObject();
    }
}
