/*
 * Resizes a window from its old to its new size over time, hiding the dialog's root pane while it
 * runs and showing, validating and repainting it on stop. Each tick sets a size interpolated
 * linearly by the base animator's progress; the window must be a JDialog.
 */
package com.ralletor.bg.core.server.ui.general.animation;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.JDialog;

public class BG_TSlideTransitionAnimator extends BG_TWindowTransitionAnimator {
    private Dimension      mOldSize, mNewSize;

    public BG_TSlideTransitionAnimator(Window pWindow, Dimension oldSize, Dimension newSize) {
        super(pWindow);
        mOldSize = oldSize;
        mNewSize = newSize;
    }

    /**
     * Half a millisecond per pixel of height change, e.g. heights 300 and 100 give 100 ms.
     */
    public long getPreferredDuration() {
        int x = Math.abs(mOldSize.height-mNewSize.height);
        return x/2;
    }

    public BufferedImage getTransitionImage() {
        return null;
    }

    public synchronized void start(long pDuration) {
        ((JDialog)getWindow()).getRootPane().setVisible(false);
        super.start(pDuration);
    }

    public synchronized void stop() {
        super.stop();
        ((JDialog)getWindow()).getRootPane().setVisible(true);
        getWindow().validate();
        getWindow().repaint();
    }

    protected void tick() {
        double      progress = getProgress();
        // With progress 0.25 and heights 400 to 200: 200 - (200 - 400) * 0.75 = 350.
        Dimension  hd = new Dimension((int) (mNewSize.width-(mNewSize.width-mOldSize.width)*(1.0-progress)),
                (int) (mNewSize.height-(mNewSize.height-mOldSize.height)*(1.0-progress)));
        getWindow().setSize(hd);
    }
}
