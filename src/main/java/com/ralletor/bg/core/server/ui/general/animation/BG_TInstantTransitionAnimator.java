package com.ralletor.bg.core.server.ui.general.animation;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;

/**
 * Transition that resizes the window to the new dimensions at once. When flicker avoidance
 * is enabled, a snapshot of the old window content is taken on start() and offered as the
 * transition image until the animator is stopped.
 */
public class BG_TInstantTransitionAnimator extends BG_TWindowTransitionAnimator {

    // FIELDS //

    /**
     * Old and new size of the window.
     */
    private Dimension mNewSize, mOldSize;

    /**
     * Snapshot of the old window content shown during the transition.
     */
    private BufferedImage mImage;

    /**
     * Indicates whether a snapshot of the old content is taken on start and the window
     * repainted on stop.
     */
    private boolean mAvoidFlicker = true;


    // CONSTRUCTOR //


    /**
     * Creates the animator for the given window and its old and new size.
     */
    public BG_TInstantTransitionAnimator(Window linkedWindow, Dimension oldSize, Dimension newSize) {
        super(linkedWindow);
        mOldSize = oldSize;
        mNewSize = newSize;
    }


    // ACCESSORS //


    /**
     * Returns the duration which is always constantly zero.
     */
    @Override
    public long getPreferredDuration() {
        // start(long) with 0 ends at the first timer event. start() without an argument passes -1
        // instead and runs until stop().
        return 0;
    }

    /**
     * Returns the snapshot of the old window content.
     *
     * @return transition image, or null if none has been taken or the animator was stopped.
     */
    public BufferedImage getTransitionImage() {
        return mImage;
    }


    //=========//
    // ANIMATE //
    //=========//


    /**
     * Takes a snapshot of the old window content (if flicker avoidance is enabled), resizes
     * and validates the window, and then starts the animator.
     */
    @Override
    public synchronized void start(long duration) {
        if (mAvoidFlicker) {
            // The snapshot is made at the old size, and BufferedImage rejects a zero width or
            // height.
            BufferedImage bufferedimage = new BufferedImage(mOldSize.width, mOldSize.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = bufferedimage.createGraphics();
            try {
                // Painting happens before setSize, so the image shows the old content.
                getWindow().paint(graphics);
            } finally {
                // The graphics context is released even if painting throws.
                graphics.dispose();
            }
            mImage = bufferedimage;
        }
        getWindow().setSize(mNewSize);
        getWindow().validate();
        super.start(duration);
    }

    /**
     * Stops the animator and drops the snapshot. If flicker avoidance is enabled, the
     * window is repainted once to remove the snapshot.
     */
    @Override
    public synchronized void stop() {
        super.stop();
        // Cleared after super.stop(), so listeners told that running is false can still read the
        // image.
        mImage = null ;
        if (mAvoidFlicker) {
            getWindow().repaint();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void tick() {
        // do nothing since the resize happens at once in start()
    }

}
