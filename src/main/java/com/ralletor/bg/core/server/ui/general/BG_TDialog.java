/*
 * Extends JDialog with a dirty flag, title decoration, a per-command action cache, size
 * transitions drawn from a snapshot image, two-pass packing and Alt-key tracking. Every
 * constructor ends with initialize(), which adds a screen-change listener on non-macOS platforms;
 * constructors with a Window owner also set default icons first. On macOS the dirty flag goes to a
 * root pane property; elsewhere it appends "*" to the stored title. addNotify registers a global
 * key dispatcher and removeNotify removes it. A transition set through transitionWindow is dropped
 * when it reports running false, when it is replaced, or on removeNotify.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.animation.BG_TInstantTransitionAnimator;
import com.ralletor.bg.core.server.ui.general.animation.BG_TWindowTransitionAnimator;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;

public class BG_TDialog extends JDialog {
    private boolean mDirty;
    /**
     * Holds the undecorated title. Constructors without a title leave it null, and only the
     * non-macOS branch of setTitle updates it, which is the branch setDirty decorates from.
     */
    private String mTitle;
    /**
     * Last Alt state pushed to the root pane, so the client property is written only when that
     * state changes.
     */
    private boolean mAlternate = false;
    private boolean mHeightForWidth = false;
    /**
     * One action per command string, created on first request and disposed and cleared in
     * dispose().
     */
    private HashMap<String, BG_TCommandAction> mCommandActions = new HashMap<String, BG_TCommandAction>();
    /**
     * The current transition, or null when none is set; paint() draws from its snapshot only while
     * it is running.
     */
    private BG_TWindowTransitionAnimator mTransition;

    /**
     * Single listener instances, so the exact object registered earlier can be removed later.
     */
    private KeyEventHandler mKeyEventHandler = new KeyEventHandler();
    private TransitionHandler mTransitionHandler = new TransitionHandler();

    public BG_TDialog() {
        super();
        initialize();
    }

    public BG_TDialog(Dialog owner, boolean modal) {
        super(owner, modal);
        initialize();
    }

    public BG_TDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) {
        super(owner, title, modal, gc);

        mTitle = title;
        initialize();
    }

    public BG_TDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);

        mTitle = title;
        initialize();
    }

    public BG_TDialog(Dialog owner, String title) {
        super(owner, title);

        mTitle = title;
        initialize();
    }

    public BG_TDialog(Dialog owner) {
        super(owner);
        initialize();
    }

    public BG_TDialog(Frame owner, boolean modal) {
        super(owner, modal);
        initialize();
    }

    public BG_TDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
        super(owner, title, modal, gc);

        mTitle = title;
        initialize();
    }

    public BG_TDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);

        mTitle = title;
        initialize();
    }

    public BG_TDialog(Frame owner, String title) {
        super(owner, title);

        mTitle = title;
        initialize();
    }

    public BG_TDialog(Frame owner) {
        super(owner);
        initialize();
    }

    /**
     * Only the Window-owner constructors call initializeIconImage, so Dialog- or Frame-owned
     * dialogs keep their default icons.
     */
    public BG_TDialog(Window owner, ModalityType modalityType) {
        super(owner, modalityType);
        initializeIconImage(owner);

        initialize();
    }

    public BG_TDialog(Window owner, String title, ModalityType modalityType, GraphicsConfiguration gc) {
        super(owner, title, modalityType, gc);

        mTitle = title;
        initializeIconImage(owner);
        initialize();
    }

    public BG_TDialog(Window owner, String title, ModalityType modalityType) {
        super(owner, title, modalityType);

        mTitle = title;
        initializeIconImage(owner);
        initialize();
    }

    public BG_TDialog(Window owner, String title) {
        super(owner, title);

        mTitle = title;
        initializeIconImage(owner);
        initialize();
    }

    public BG_TDialog(Window owner) {
        super(owner);

        initializeIconImage(owner);
        initialize();
    }

    public void setHeightForWidth(boolean heightForWidth) {
        mHeightForWidth = heightForWidth;
    }

    public boolean hasHeightForWidth() {
        return mHeightForWidth;
    }

    /**
     * Repeated calls with the same command return the same action until dispose() clears the
     * cache.
     */
    public BG_TCommandAction getCommandAction(String command) {
        BG_TCommandAction action = mCommandActions.get(command);

        if (action == null) {
            action = new BG_TCommandAction(command, this);
            mCommandActions.put(command, action);
        }

        return action;
    }

    public void setDirty(boolean dirty) {
        // Returns early when the value does not change, so listeners never get a "dirty" event
        // where the old and new values are equal.
        if (dirty == isDirty()) {
            return;
        }

        mDirty = dirty;
        if (BG_TSystem.MAC_OS_X) {
            // "Window.documentModified" is the Aqua root pane property that shows the
            // document-modified mark in the title bar, so the title text is left alone on macOS.
            this.getRootPane().putClientProperty("Window.documentModified", mDirty ? Boolean.TRUE : Boolean.FALSE);
        } else {
            // Example: title "Report" becomes "Report*" when dirty; a null title becomes "*".
            super.setTitle(getDirtyTitle(mTitle, mDirty));
        }

        // The old value is always the opposite of the new one, because the early return above
        // rules out an unchanged value.
        firePropertyChange("dirty", !mDirty, mDirty);
    }

    /**
     * Off macOS, setTitle("Report") while dirty shows "Report*" in the frame, but getTitle()
     * returns "Report".
     */
    public void setTitle(String title) {
        if (BG_TSystem.MAC_OS_X) {
            super.setTitle(title);
        } else {
            mTitle = title;
            super.setTitle(getDirtyTitle(mTitle, mDirty));
        }
    }

    public String getTitle() {
        if (BG_TSystem.MAC_OS_X) {
            return super.getTitle();
        } else {
            return mTitle;
        }
    }

    public boolean isDirty() {
        return mDirty;
    }

    public void paint(Graphics g) {
        // While a transition runs and has a snapshot, only that image is drawn at the origin in
        // place of the live contents; with no snapshot it falls back to normal painting.
        if (mTransition != null && mTransition.isRunning()) {
            BufferedImage image = mTransition.getTransitionImage();
            if (image != null) {
                g.drawImage(image, 0, 0, null);
            } else {
                super.paint(g);
            }
        } else {
            super.paint(g);
        }
    }

    /**
     * Every path packs twice except macOS without height-for-width. The second pass sizes the
     * window again after the first pass has resized it.
     */
    public void pack() {
        if (!mHeightForWidth) {
            if (BG_TSystem.MAC_OS_X) {
                super.pack();
            } else {
                // Windows version
                super.pack();
                super.pack();
            }
        } else {
            if (BG_TSystem.MAC_OS_X && !BG_TSystem.JRE6) {
                // Sizes are taken from getPackedSize before and after packing, and the code waits
                // only when they differ, so an unchanged layout returns at once.
                Dimension beforeSize = getPackedSize();
                super.pack();
                super.pack();
                Dimension afterSize = getPackedSize();

                // Wait for the window to reach its new size if packing changed it
                if (!beforeSize.equals(afterSize)) {
                    BG_TSwingUtilities.waitUntilSized(this, afterSize);
                }
            } else {
                // Windows version, or Mac OS X on JRE 6
                super.pack();
                super.pack();
            }
        }
    }

    public void transitionWindow(Dimension size) {
        // Builds an instant animator from the current size to the target size and starts it
        // through the method below.
        transitionWindow(new BG_TInstantTransitionAnimator(this, getSize(), size));
    }

    public void transitionWindow(BG_TWindowTransitionAnimator transition) {
        // Any previous transition is detached and stopped first, so its end event cannot clear the
        // new one. Passing null just cancels the current transition.
        if (mTransition != null) {
            mTransition.removePropertyChangeListener(mTransitionHandler);
            if (mTransition.isRunning()) {
                mTransition.stop();
            }
            mTransition = null;
        }

        mTransition = transition;

        if (mTransition != null) {
            mTransition.addPropertyChangeListener(mTransitionHandler);
            // The listener is added before start(), so a transition that ends at once still gets
            // its "running" = false event seen.
            mTransition.start(mTransition.getPreferredDuration());
        }
    }

    public void addNotify() {
        super.addNotify();

        // Removing before adding keeps a repeated addNotify from registering the same dispatcher
        // twice.
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.removeKeyEventDispatcher(mKeyEventHandler);
        kfm.addKeyEventDispatcher(mKeyEventHandler);
    }

    public void removeNotify() {
        // Cancels any transition and unregisters the global dispatcher before the native peer goes
        // away, so neither keeps acting on a dialog that is no longer displayable.
        if (mTransition != null) {
            mTransition.removePropertyChangeListener(mTransitionHandler);
            if (mTransition.isRunning()) {
                mTransition.stop();
            }
            mTransition = null;
        }

        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.removeKeyEventDispatcher(mKeyEventHandler);

        super.removeNotify();
    }

    public void dispose() {
        // Actions are disposed and the map is cleared, so a later getCommandAction builds new ones
        // instead of returning disposed ones.
        for (BG_TCommandAction action : mCommandActions.values()) {
            action.dispose();
        }
        mCommandActions.clear();

        super.dispose();
    }

    private void initialize() {
        if (!BG_TSystem.MAC_OS_X) {
            this.addComponentListener(new ScreenScalingHandler());
        }
    }

    private void initializeIconImage(Window owner) {
        // Only ownerless dialogs on Windows get the shared icon set; owned dialogs and other
        // platforms keep the default.
        if (owner == null && BG_TSystem.WINDOWS) {
            setIconImages(BGUtilities.GetIconsForOrphanWindows());
        }
    }

    /**
     * Preferred size raised to at least the minimum in each dimension. Example: preferred 300x120
     * with minimum 320x100 gives 320x120.
     */
    private Dimension getPackedSize() {
        Dimension size = getPreferredSize();
        Dimension minimum = getMinimumSize();

        size.width = Math.max(size.width, minimum.width);
        size.height = Math.max(size.height, minimum.height);

        return size;
    }

    private static String getDirtyTitle(String title, boolean dirty) {
        String t = title;
        if (dirty) {
            if (t == null) {
                t = "*";
            } else {
                t += "*";
            }
        }

        return t;
    }

    private class KeyEventHandler implements KeyEventDispatcher {
        /**
         * Registered with the KeyboardFocusManager, so it sees key events across the application,
         * not only this dialog's. Returning false lets each event continue through normal
         * dispatch.
         */
        public boolean dispatchKeyEvent(KeyEvent event) {
            try {
                if ((mAlternate != event.isAltDown())) {
                    getRootPane().putClientProperty("Window.alternate", event.isAltDown());
                    mAlternate = event.isAltDown();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return false;
        }
    }

    private class ScreenScalingHandler extends ComponentAdapter {
        private GraphicsDevice mCurrentScreen;

        /**
         * The first move after creation always counts as a change, because mCurrentScreen starts
         * null.
         */
        public void componentMoved(ComponentEvent e) {
            GraphicsDevice device = getCurrentScreen();
            if (device != mCurrentScreen) {
                mCurrentScreen = device;

                JRootPane root = getRootPane();
                if (root != null) {
                    revalidateRecursive(root);
                    root.repaint();
                }
            }
        }

        /**
         * Revalidates the component, then its children from last to first. Recursion only goes
         * into JComponents, so children of non-Swing containers are not visited.
         */
        private static void revalidateRecursive(Component component) {
            component.revalidate();

            if (component instanceof JComponent) {
                JComponent container = (JComponent)component;

                for (int i = container.getComponentCount() - 1; i >= 0; --i) {
                    Component child = container.getComponent(i);
                    if (child != null) {
                        revalidateRecursive(child);
                    }
                }
            }
        }

        private GraphicsDevice getCurrentScreen() {
            GraphicsConfiguration gc = getGraphicsConfiguration();
            if (gc == null) {
                // Null when the dialog has no graphics configuration; a move then compares against
                // null.
                return null;
            }
            return gc.getDevice();
        }
    }

    private class TransitionHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent event) {
            // Clears the field once the transition reports it has stopped running, which sends
            // paint() back to drawing the live contents.
            if ("running".equals(event.getPropertyName()) &&
                    Boolean.FALSE.equals(event.getNewValue()))
            {
                mTransition.removePropertyChangeListener(mTransitionHandler);
                mTransition = null;
            }
        }
    }
}
