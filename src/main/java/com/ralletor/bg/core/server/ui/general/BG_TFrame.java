package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.HeadlessException;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * A JFrame that implements an unsaved changes system similar to that
 * of many MacOS X text editors, while still using the native Windows GUI that
 * Windows users expect when using such a system.
 */
public class BG_TFrame extends JFrame {
    private boolean mDirty;

    private boolean mFullScreen = false;

    private ToggleFullScreenAction mToggleFullScreenAction;

    private String mTitle;

    private boolean mTitleVisible = true;

    private KeyEventHandler mKeyEventHandler = new KeyEventHandler();

    private Boolean mAlternate = false;

    private boolean mHeightForWidth = false;

    private HashMap<String, BG_TCommandAction> mCommandActions = new HashMap<>();


    /**
     * Creates a default frame with no title.
     *
     * @throws HeadlessException
     *             if {@link GraphicsEnvironment#isHeadless()} is true
     */
    public BG_TFrame() throws HeadlessException {
        super();
        initialize();
    }

    /**
     * Create a frame in the specified <code>GraphicsConfiguration</code> of a
     * screen device.
     *
     * @param gc
     *            the <code>GraphicsConfiguration</code> that is used to
     *            construct the new <code>BG_TFrame</code>; if
     *            <code>gc</code> is <code>null</code>, the system
     *            default <code>GraphicsConfiguration</code> is assumed
     * @throws IllegalArgumentException
     *             if <code>gc</code> is not from a screendevice in this <code>GraphicsEnvironment</code>
     */
    public BG_TFrame(GraphicsConfiguration gc) {
        super(gc);
        initialize();
    }

    /**
     * Creates a new, initially invisible <code>BG_TFrame</code> with the
     * specified title in the specified <code>GraphicsConfiguration</code> of
     * a screen device.
     * <p>
     * In a virtual device multi-screen environment in which the desktop area
     * could span multiple physical screen devices, the bounds of all
     * configurations are relative to the virtual-coordinate system. The origin
     * of the virtual-coordinate system is at the upper left-hand corner of the
     * primary physical screen. Depending on the location of the primary screen
     * in the virtual device, negative coordinates are possible.
     * <p>
     * In such an environment, when calling <code>setLocation</code>,
     * you must pass a virtual coordinate to this method. Similarly, calling
     * <code>getLocationOnScreen</code> on a <code>BG_TFrame</code>
     * returns virtual device coordinates. Call the <code>getBounds</code> method of a <code>GraphicsConfiguration</code>
     * to find its origin in the virtual coordinate system.
     * <p>
     * The {@link GraphicsConfiguration} object is one of the {@link GraphicsConfiguration} objects of this
     * graphics device.
     *
     * @param title
     *            the title to be displayed in the frame's border; a
     *            <code>null</code> value results in an empty title
     * @param gc
     *            the <code>GraphicsConfiguration</code> that is used to
     *            construct the new <code>BG_TFrame</code>; if
     *            <code>gc</code> is <code>null</code>, the system
     *            default <code>GraphicsConfiguration</code> is assumed
     * @throws IllegalArgumentException
     *             if <code>gc</code> is not from a screendevice in this <code>GraphicsEnvironment</code>
     */
    public BG_TFrame(String title, GraphicsConfiguration gc) {
        super(title, gc);
        mTitle = title;
        initialize();
    }

    /**
     * Create a new, initially invisible <code>BG_TFrame </code> with the
     * specified title.
     *
     * @param title
     *            the title to be displayed in the frame's border. A
     *            <code>null</code> value results in an empty title.
     * @throws HeadlessException
     *             if {@link GraphicsEnvironment#isHeadless()} is true
     * @see Component#setSize
     * @see Component#setVisible
     */
    public BG_TFrame(String title) throws HeadlessException {
        super(title);
        mTitle = title;

        initialize();
    }

    /**
     * Set whether or not this frame has height-for-width behavior.
     *
     * @param heightForWidth
     *            whether or not this frame has height-for-width behavior
     */
    public void setHeightForWidth(boolean heightForWidth) {
        mHeightForWidth = heightForWidth;
    }

    /**
     * Determine whether or not this frame has height-for-width behavior.
     *
     * @return whether or not this frame has height-for-width behavior
     */
    public boolean hasHeightForWidth() {
        return mHeightForWidth;
    }

    /**
     * Get the {@link BG_TCommandAction} associated with this frame, for the specified
     * command, creating it on first use.
     *
     * @param command
     *            the command to get the command action for
     * @return the command action for the specified command
     */
    public BG_TCommandAction getCommandAction(String command) {
        // One action is cached per command string, so repeated calls with the same command share
        // one instance.
        BG_TCommandAction act = mCommandActions.get(command);

        if (act == null) {
            act = new BG_TCommandAction(command, this);
            mCommandActions.put(command, act);
        }

        return act;
    }

    /**
     * Tell all command actions associated with this frame to update their
     * enabled and disabled states.
     * <p>
     * Command actions do not update themselves when the frame's state changes,
     * so call this method any time the frame's state changes. As
     * an example, if the frame displays elements and allows a user to select
     * one, call this method when the selection changes to ensure that commands
     * operating on the selection are disabled when appropriate.
     */
    public void updateCommandActions() {
        for (BG_TCommandAction act : mCommandActions.values()) {
            act.update();
        }
    }

    /**
     * Gets the default toggle full screen action, which enters fullscreen mode
     * when used on a non-fullscreen window (if supported) and exits fullscreen
     * mode when used on a fullscreen window (if supported).
     *
     * @return the default toggle full screen action
     */
    public Action getToggleFullScreenAction() {
        if (mToggleFullScreenAction == null) {
            mToggleFullScreenAction = new ToggleFullScreenAction();
        }

        return mToggleFullScreenAction;
    }

    /**
     * Set whether or not any unsaved changes exist, marking the frame
     * appropriately on systems that support such a mechanism.
     *
     * @param dirty
     *            whether or not there are unsaved changes
     */
    public void setDirty(boolean dirty) {
        // Returns early when the state is unchanged, so the title is not reapplied for nothing.
        if (dirty == isDirty()) {
            return;
        }

        mDirty = dirty;

        // On Mac OS X the modified mark goes through a root pane client property. Elsewhere,
        // reapplying the title lets setTitle append "*".
        if (BG_TSystem.MAC_OS_X) {
            getRootPane().putClientProperty("Window.documentModified",
                    dirty ? Boolean.TRUE : Boolean.FALSE);
        } else {
            setTitle(mTitle);
        }
    }

    /**
     * Sets whether the title of this frame is to be visible. If not, the title
     * is displayed empty, even though it is still set.
     * <p>
     * If setTitleVisible is not called, then the title is visible.
     *
     * @param titleVisible
     *            whether or not to display the frame title
     */
    public void setTitleVisible(boolean titleVisible) {
        mTitleVisible = titleVisible;

        // getTitle returns the stored title, not the displayed one. Reapplying it refreshes the
        // display without picking up a "*" or an empty hidden title.
        setTitle(getTitle());
    }

    /**
     * Returns whether the title of this frame is visible.
     * <p>
     * If setTitleVisible is not called, then the title is visible.
     *
     * @return whether or not the title of this frame is visible
     */
    public boolean isTitleVisible() {
        return mTitleVisible;
    }

    /** {@inheritDoc} */
    public void setTitle(String title) {
        // mTitle always keeps the undecorated title. Only the text passed to super is decorated
        // with "*" or blanked.
        mTitle = title;

        if (mTitleVisible) {
            if (!BG_TSystem.MAC_OS_X) {
                super.setTitle(isDirty() ? title + "*" : title);
            } else {
                super.setTitle(title);
            }
        } else {
            super.setTitle("");
        }
    }

    /** {@inheritDoc} * */
    public String getTitle() {
        // Returns the stored title, which can differ from the text the frame shows.
        return mTitle;
    }

    /**
     * Returns whether full screen mode is supported.
     *
     * @return whether full screen mode is supported
     */
    public boolean isFullScreenSupported() {
        // Only Mac OS X releases not flagged as TIGER, LEOPARD or SNOW_LEOPARD count as supported.
        if (BG_TSystem.MAC_OS_X) {
            return (!BG_TSystem.TIGER && !BG_TSystem.LEOPARD
                    && !BG_TSystem.SNOW_LEOPARD);
        } else {
            return false;
        }
    }

    /**
     * Indicates whether or not this window can enter full screen mode.
     * <p>
     * Whether this method has an effect is platform-dependent. If it is
     * supported it only has an effect if the operating system supports entering
     * full screen mode. OS X 10.7 (Lion) or later is required for full screen
     * mode.
     *
     * @param allowed
     *            whether or not this window can enter full screen mode
     */
    public void setFullScreenAllowed(boolean allowed) {
        if (isFullScreenSupported()) {
            // Each call registers another FullScreenHandler, so calling this repeatedly adds
            // duplicate listeners.
            getRootPane().addPropertyChangeListener(new FullScreenHandler());

            // Reflection keeps com.apple.eawt out of compile-time dependencies. Any failure is
            // ignored and leaves the window's setting unchanged.
            if (BG_TSystem.JRE6 || BG_TSystem.JRE7 || BG_TSystem.JRE8) {
                try {
                    Class<?> utils = Class
                            .forName("com.apple.eawt.FullScreenUtilities");
                    utils.getMethod("setWindowCanFullScreen",
                            new Class<?>[] { Window.class, boolean.class })
                            .invoke(null, this, allowed);
                } catch (Exception ex) {

                }
            }

        }
    }

    /**
     * If full screen mode is supported, set whether this window is full screen.
     * If full screen is not supported, do nothing. Note that full screen is
     * only supported on OS X 10.7 (Lion) or later.
     * <p>
     * If the window is already in the requested mode, this call has no effect.
     * If this call does not alter the full screen mode of this window, then the
     * {@link #isFullScreen()} value will not change.
     *
     * @param fullScreen
     *            whether to enter (<code>true</code>) or exit (
     *            <code>false</code>) full screen mode
     */
    public void setFullScreen(boolean fullScreen) {
        if (isFullScreenSupported()) {
            // requestToggleFullScreen toggles rather than sets, so it must only be called when the
            // requested mode differs from the current one.
            if (mFullScreen == fullScreen) {
                return;
            }

            try {
                Class<?> application = Class.forName("com.apple.eawt.Application");
                Object applicationInstance = application.getMethod(
                        "getApplication").invoke(application);
                applicationInstance.getClass().getMethod(
                        "requestToggleFullScreen",
                        new Class<?>[] { Window.class }).invoke(
                        applicationInstance, this);
                // Set optimistically after the request. FullScreenHandler later corrects it from
                // the root pane's "fullScreen" property. On an exception the flag stays unchanged.
                mFullScreen = fullScreen;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns whether this window is full screen. If not in full screen mode,
     * or if not supported, this returns <code>false</code>. Note that full
     * screen mode is only supported on OS X 10.7 (Lion) or later.
     *
     * @return whether this window is full screen
     */
    public boolean isFullScreen() {
        return mFullScreen;
    }

    /** {@inheritDoc} */
    public void setLocationRelativeTo(Component c) {
        // A null component goes to BG_TSwingUtilities; any other component uses the standard Swing
        // placement.
        if (c == null) {
            BG_TSwingUtilities.setWindowLocationRelativeTo(this, c);
        } else {
            super.setLocationRelativeTo(c);
        }

    }

    /**
     * Get whether there are unsaved changes.
     *
     * @return whether there are unsaved changes
     */
    public boolean isDirty() {
        return mDirty;
    }

    /** {@inheritDoc} */
    public void pack() {
        // Outside Mac OS X the frame is packed twice, so the second pass computes preferred sizes
        // with the frame already laid out at the first pass's size.
        if (!mHeightForWidth) {
            if (BG_TSystem.MAC_OS_X) {
                super.pack();
            } else {
                super.pack();
                super.pack();
            }
        } else {
            // If packing changed the size, this blocks until the window actually reports the
            // packed size.
            if (BG_TSystem.MAC_OS_X && !BG_TSystem.JRE6) {
                Dimension original = getPackedSize();

                super.pack();
                super.pack();

                Dimension packed = getPackedSize();

                if (!original.equals(packed)) {
                    BG_TSwingUtilities.waitUntilSized(this, packed);
                }
            } else {
                super.pack();
                super.pack();
            }
        }
    }

    /** {@inheritDoc} */
    public void addNotify() {
        super.addNotify();

        KeyboardFocusManager fm = KeyboardFocusManager
                .getCurrentKeyboardFocusManager();
        // Removing first keeps repeated addNotify calls from registering the dispatcher twice.
        fm.removeKeyEventDispatcher(mKeyEventHandler);
        fm.addKeyEventDispatcher(mKeyEventHandler);
    }

    /** {@inheritDoc} */
    public void removeNotify() {
        KeyboardFocusManager fm = KeyboardFocusManager
                .getCurrentKeyboardFocusManager();
        // The dispatcher is registered with the global focus manager, so it is removed here;
        // otherwise it would keep receiving key events and referencing this frame after the peer
        // is gone.
        fm.removeKeyEventDispatcher(mKeyEventHandler);

        super.removeNotify();
    }

    /** {@inheritDoc} * */
    public void dispose() {
        // Failures while disposing command actions are only printed, so super.dispose always runs.
        try {
            for (BG_TCommandAction action : mCommandActions.values()) {
                action.dispose();
            }

            mCommandActions.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.dispose();
    }

    /**
     * Preferred size grown to at least the minimum in each dimension. For example, preferred
     * 300x200 and minimum 350x150 give 350x200.
     */
    private Dimension getPackedSize() {
        Dimension d = getPreferredSize();
        Dimension min = getMinimumSize();

        d.width = Math.max(d.width, min.width);
        d.height = Math.max(d.height, min.height);

        return d;
    }

    private void initialize() {
        // Screen-change revalidation is installed only outside Mac OS X.
        if (!BG_TSystem.MAC_OS_X) {
            addComponentListener(new ScreenScalingHandler());
        }
    }

    private class ScreenScalingHandler extends ComponentAdapter {
        private GraphicsDevice mCurrentScreen;

        @Override
        public void componentMoved(ComponentEvent e) {
            GraphicsDevice newScreen = getCurrentScreen();

            // Devices are compared by identity. A frame without a graphics configuration yields
            // null, so the next move onto a real device counts as a change.
            if (newScreen != mCurrentScreen) {
                mCurrentScreen = newScreen;

                JRootPane pane = BG_TFrame.this.getRootPane();

                if (pane != null) {
                    revalidateRecursive(pane);
                    pane.repaint();
                }
            }
        }

        private void revalidateRecursive(Component c) {
            c.revalidate();

            // Only JComponent children are descended into; children of plain AWT containers are
            // not revalidated.
            if (c instanceof JComponent) {
                JComponent jc = (JComponent) c;

                for (int i = jc.getComponentCount() - 1; i >= 0; i--) {
                    Component cc = jc.getComponent(i);

                    if (cc != null)
                        revalidateRecursive(cc);
                }
            }
        }

        private GraphicsDevice getCurrentScreen() {
            GraphicsConfiguration config = BG_TFrame.this.getGraphicsConfiguration();

            if (config == null) {
                return null;
            }

            return config.getDevice();
        }
    }

    private class FullScreenHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            if ("fullScreen".equals(e.getPropertyName())) {
                // Keeps mFullScreen and the action name in step when full screen changes outside
                // setFullScreen.
                mFullScreen = (Boolean) e.getNewValue();
                if (mToggleFullScreenAction != null) {
                    mToggleFullScreenAction.update();
                }
            }
        }
    }

    private class ToggleFullScreenAction extends AbstractAction {
        /**
         * Create a default toggle full screen action.
         */
        public ToggleFullScreenAction() {
            putValue(NAME, Loc.translate("applications.action.ENTER_FULL_SCREEN"));
            // Accelerator is F with Ctrl plus the platform menu shortcut modifier.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F,
                    KeyEvent.CTRL_DOWN_MASK
                            | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }

        /** {@inheritDoc} */
        public void actionPerformed(ActionEvent e) {
            boolean state = isFullScreen();
            setFullScreen(!state);
        }

        /**
         * Update this action's states based on its parent frame's state.
         */
        public void update() {
            if (isFullScreen()) {
                putValue(NAME, Loc.translate("applications.action.EXIT_FULL_SCREEN"));
            } else {
                putValue(NAME, Loc.translate("applications.action.ENTER_FULL_SCREEN"));
            }
        }
    }

    private class KeyEventHandler implements KeyEventDispatcher {
        /** {@inheritDoc} */
        public boolean dispatchKeyEvent(KeyEvent e) {
            try {
                // The client property is written only when the Alt state changes, not on every key
                // event.
                if (mAlternate.booleanValue() != e.isAltDown()) {
                    getRootPane().putClientProperty("Window.alternate",
                            e.isAltDown());
                    mAlternate = e.isAltDown();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Returning false lets every key event continue through normal dispatch.
            return false;
        }
    }
}
