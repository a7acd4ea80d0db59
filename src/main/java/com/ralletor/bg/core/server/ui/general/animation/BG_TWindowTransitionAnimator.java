package com.ralletor.bg.core.server.ui.general.animation;

import java.awt.Window;
import java.awt.image.BufferedImage;

/**
 * Abstract base class for animated transitions of a window between different sizes.
 */
public abstract class BG_TWindowTransitionAnimator extends BG_TAbstractAnimator {

    /**
     * Set only by the constructor and never replaced afterwards.
     */
    private Window          mWindow;


    /**
     * Returns the amount of time in milliseconds that this Animator should take to
     * complete its animation.
     *
     * @return The preferred duration for this Animator, in milliseconds.
     */
    public abstract long getPreferredDuration();

    /**
     * Returns the window that the animator is attached to.
     *
     * @return The window that the animator is attached to.
     */
    public Window getWindow() {
        return mWindow;
    }

    /**
     * Returns an image to be shown during the transition.
     *
     * @return An image representing the intermediate state of the animation, or
     * null if such an image doesn't exist or hasn't been created yet.
     */
    public abstract BufferedImage getTransitionImage();


    // CONSTRUCTOR //


    /**
     * Creates the animator for the given window.
     */
    public BG_TWindowTransitionAnimator(Window pWindow) {
        // Subclasses reach the window only through getWindow(), which returns this value.
        super();
        mWindow = pWindow;
    }

}
