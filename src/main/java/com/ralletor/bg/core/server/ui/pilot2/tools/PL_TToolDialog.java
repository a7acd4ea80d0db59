/*
 * Hosts a plugin's tool in a top-level frame: the plugin supplies the central panel, optional
 * toolbar items, menus, a status line and a search handler, and the frame wires them together. The
 * constructor calls build first, which lays out the panel, toolbar and status bar and returns
 * false when the plugin has no panel. Only on success does setActions add the menus and toolbar
 * items and the frame get centred. Two property-change listeners keep the status text, the busy
 * throbber and the title in step with the plugin and its search handler, while setVisible and
 * dispose forward show, hide and destroy to the plugin.
 */
package com.ralletor.bg.core.server.ui.pilot2.tools;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TActionAdapter;
import com.ralletor.bg.core.server.ui.general.BG_TBottomBarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TThrobber;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;
import com.ralletor.bg.core.server.ui.general.BG_TWindowMenu;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.PL_ISearchHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public class PL_TToolDialog extends BG_TFrame {
    /**
     * Action command that CloseWindowAction sets on itself and checks before closing.
     */
    private static final String sAcCloseWin = "closewin";
    /**
     * Status-label border shared by all frames and chosen once per platform in the static block
     * below.
     */
    private static Border sLabelBorder;

    private PL_IPlugin iPlugin;
    private String iName;
    private JToolBar iToolBar;
    private JMenuBar iMenuBar;
    private String iIconName;
    private JLabel iStatus;
    private BG_TThrobber iThrobber;
    private PropertyChangeHandler iPropertyChangeHandler = new PropertyChangeHandler();
    private SearchNameChangedHandler iSearchNameChangedHandler = new SearchNameChangedHandler();

    static {
        // macOS and the Windows 7 look get only 5 px side padding; other platforms also get a
        // lowered etched frame around that padding.
        if (BG_TSystem.MAC_OS_X) {
            sLabelBorder = new EmptyBorder(0, 5, 0, 5);
        } else if(BG_TSystem.useWindows7LookAndFeel()){
            sLabelBorder = new EmptyBorder(0, 5, 0, 5);
        } else {
            sLabelBorder = BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), BorderFactory.createEmptyBorder(0, 5, 0, 5));
        }
    }

    /**
     * Creates a new <code>PL_TToolDialog</code>.
     *
     * @param name the name of the tool to display in the frame's title bar
     * @param plugin the plugin providing the tool's panel, menus, and toolbar
     * @param iconName the name of the tool's icon image. If the string is
     *        null or zero-length, a default icon is used.
     */
    public PL_TToolDialog(String name, PL_IPlugin plugin, String iconName) {
        // Lower bound of 640 by 420 pixels; the preferred size comes from the plugin through
        // getPreferredSize.
        setMinimumSize(new Dimension(640, 420));
        // Closing disposes the frame, which runs the overridden dispose and so destroys the
        // plugin.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        
        // Strips a trailing ellipsis from menu-style names, e.g. "Tools..." becomes "Tools", so
        // the title and getName show the bare name.
        if (name.endsWith("...")) name = name.substring(0, name.length() - 3);

        iName = name;
        iIconName = iconName;
        iPlugin = plugin;

        // When build returns false the menus, toolbar items and centring are skipped and iMenuBar
        // stays null.
        if (build()) {
            setActions();
            // Passing null centres the frame on the current keyboard focus owner, through the
            // override below.
            setLocationRelativeTo(null);
        }

        // The window icon is set only on Windows; a null or empty icon name falls back to the
        // default pilot icon.
        if (BG_TSystem.WINDOWS) {
            if ((iIconName == null) || iIconName.equals("")) setIconImage(BG_TImageIcon.LoadImageFor("f_pilot_48").getImage());
            else setIconImage(BG_TImageIcon.LoadImageFor(iIconName).getImage());
        }

        updateFrameTitle();

        PL_ISearchHandler searchHandler = plugin.getSearchHandler();

        // Without a search handler the title never changes after construction; with one, each
        // "searchName" change rebuilds it.
        if (searchHandler != null) searchHandler.addPropertyChangeListener("searchName", iSearchNameChangedHandler);
    }

    /**
     * Gets the tool plugin displayed by this frame.
     *
     * @return the tool plugin displayed by this frame
     */
    public PL_IPlugin getPlugin() {
        return iPlugin;
    }

    /**
     * Sets the action associated with a "New Window" menu item in the frame's
     * menu bar.
     *
     * @param action the action associated with the "New Window" menu item in
     *        the frame's menu bar.
     */
    public void SetNewWindowAction(javax.swing.Action action) {
        // Requires iMenuBar, so the plugin must have returned menus and build must have succeeded;
        // the first menu serves as the File menu.
        JMenu m = iMenuBar.getMenu(0);
        JMenuItem mi = null;

        if (m != null) {
            // An empty menu keeps hasItems true, so a separator still follows the new item;
            // hasItems turns false only when the first entry is not a JMenuItem, for which getItem
            // returns null.
            boolean hasItems = true;

            if (m.getItemCount() > 0) {
                if (m.getItem(0) == null) hasItems = false;
            }

            // Puts the action first, ahead of the plugin's items and the Close Window item added
            // by setActions.
            mi = m.insert(action, 0);

            if (hasItems) m.insertSeparator(1);
        } else {
            // Fallback File menu used when the bar has no first menu; the action becomes its only
            // item.
            m = new JMenu(Loc.translate("pl.m.FILE"));
            mi = m.add(action);
        }

        if (mi != null) {
            // The action's own icon and name are replaced, so the item always reads as the
            // localized New Window entry with the platform menu shortcut plus N.
            mi.setIcon(null);
            mi.setText(Loc.translate("p.m.NEWWIN"));
            mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }
    }

    /**
     * @see java.awt.Component#getPreferredSize()
     */
    public Dimension getPreferredSize() {
        return iPlugin.getDialogSize();
    }

    /**
     * @see java.awt.Component#getName()
     */
    public String getName() {
        return iName;
    }

    /**
     * Gets the plugin's user preferences. The return value may be used to
     *  persist the preference values.
     */
    public Object GetUserPreferences() {
        return iPlugin.GetUserPreferences();
    }

    /**
     * Sets the plugin's user preferences. This method may be used to restore
     *  the preference values.
     */
    public void SetUserPreferences(Object prefs) {
        iPlugin.SetUserPreferences(prefs);
    }

    /**
     * Sets the location of this frame relative to the specified component, or
     * the current keyboard focus owner if the specified component is
     * <code>null</code>.
     *
     * @see com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities#setWindowLocationRelativeTo
     */
    public void setLocationRelativeTo(Component c) {
        // The focus owner can itself be null, in which case the utility receives null.
        if (c == null) c = DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

        BG_TSwingUtilities.setWindowLocationRelativeTo(this, c);
    }

    /**
     * Shows or hides this frame depending on the value of parameter
     * <code>b</code>.
     *
     * @param b if <code>true</code>, shows this frame; otherwise, hides this
     *          frame.
     */
    public void setVisible(boolean b) {
        // The plugin is told before the window changes state; after dispose iPlugin is null and
        // only the frame itself is shown or hidden.
        if (iPlugin != null) {
            if (b) iPlugin.show();
            else iPlugin.hide();
        }

        super.setVisible(b);
    }

    /**
     * Disposes of the resources used by this dialog and its components.
     */
    public void dispose() {
        // Each resource is nulled after release, so a repeated dispose skips the throbber and the
        // plugin and does not destroy the plugin twice.
        if (iThrobber != null) {
            iThrobber.dispose();
            iThrobber = null;
        }
        if (iPlugin != null) {
            iPlugin.destroy();
            iPlugin = null;
        }

        BG_TFree.BGFree(getContentPane());
        super.dispose();
    }

    /**
     * Builds this frame.
     */
    private boolean build() {
        javax.swing.JPanel panel = iPlugin.getPanel();

        // Without a panel there is nothing to host, and the constructor then skips menu and
        // toolbar setup.
        if (panel == null) return false;
        if (iPlugin.usePanelBorder()) {
            panel.setBorder(new EmptyBorder(6, 6, 6, 6));
        }

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);

        // The toolbar is created only when the plugin reports items; setActions fills it from a
        // second call to getToolbarItems(true), so both calls must agree on null versus non-null.
        if (iPlugin.getToolbarItems(true) != null) {
            iToolBar = new JToolBar();
            iToolBar.setOpaque(false);
            iToolBar.setFloatable(false);
            iToolBar.setRollover(true);
            iToolBar.setFocusable(false);

            // The native style puts the toolbar in a BG_TToolbarContainer; otherwise a plain panel
            // stacks the toolbar above a separator line.
            if (iPlugin.useNativeToolbar()) {
                BG_TToolbarContainer toolbarContainer = new BG_TToolbarContainer(this, iToolBar);

                getContentPane().add(toolbarContainer, BorderLayout.NORTH);
            } else {
                JPanel toolbarPanel = new JPanel(new BorderLayout());

                toolbarPanel.add(iToolBar, BorderLayout.NORTH);
                toolbarPanel.add(new JSeparator(), BorderLayout.CENTER);
                getContentPane().add(toolbarPanel, BorderLayout.NORTH);
            }
        }

        if (iPlugin.useStatusBar()) {
            iStatus = new JLabel();
            iStatus.setBorder(sLabelBorder);

            if (BG_TSystem.MAC_OS_X) {
                iStatus.setUI(new BG_TEmphasizedLabelUI());

                // The small size variant is applied only on macOS versions outside this list; the
                // listed releases keep the regular size with the emphasized UI.
                if (!(
                BG_TSystem.TIGER || BG_TSystem.LEOPARD || 
                BG_TSystem.SNOW_LEOPARD || 
                BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || 
                BG_TSystem.MAVERICKS || 
                BG_TSystem.YOSEMITE || 
                BG_TSystem.EL_CAPITAN || 
                BG_TSystem.SIERRA ||
                BG_TSystem.HIGH_SIERRA ||
                BG_TSystem.MOJAVE ||
                BG_TSystem.CATALINA
                ))
                    iStatus.putClientProperty("JComponent.sizeVariant", "small");
            }

            iThrobber = new BG_TThrobber();
            iThrobber.setVisible(false);

            // Status row layout: label, a one-space spacer, glue that pushes the throbber to the
            // right edge, then a 7 px gap, all padded 5 top, 6 sides and 11 bottom.
            BG_TLineBox lineBox = new BG_TLineBox();
            lineBox.setOpaque(false);
            lineBox.add(iStatus);
            lineBox.add(new JLabel(" "));
            lineBox.add(Box.createHorizontalGlue());
            lineBox.add(iThrobber);
            lineBox.add(Box.createHorizontalStrut(7));
            lineBox.setBorder(new EmptyBorder(5, 6, 11, 6));

            BG_TBottomBarContainer bottomContainer = new BG_TBottomBarContainer(this, lineBox);
            getContentPane().add(bottomContainer, BorderLayout.SOUTH);

            // The current status and busy state are read before the listener is added, so values
            // set earlier still show; later changes arrive through PropertyChangeHandler.
            iStatus.setText(iPlugin.getStatus());
            iThrobber.setVisible(iPlugin.isBusy());
            // The handler is registered only here, so its use of iStatus and iThrobber always
            // finds both created.
            iPlugin.addPropertyChangeListener(iPropertyChangeHandler);
        }

        // pack sizes the frame from getPreferredSize, which is the plugin's dialog size.
        pack();

        return true;
    }

    /**
     * Sets the window's menu bar assorted Actions.
     */
    private void setActions() {
        // Menus come only from the plugin; a null array leaves the frame without a menu bar, while
        // toolbar items are still added below.
        JMenu[] menus = iPlugin.getToolMenus();

        if (menus != null) {
            iMenuBar = new JMenuBar();
            setJMenuBar(iMenuBar);

            for (int i = 0; i < menus.length; i++) {
                JMenu menu = menus[i];

                iMenuBar.add(menu);
            }
            
            // On macOS a Window menu is appended after the plugin's menus.
            if (com.ralletor.bg.core.server.ui.general.BG_TSystem.MAC_OS_X) {
                iMenuBar.add(new BG_TWindowMenu());
            }

            JMenu fileMenu = null;

            if (iMenuBar.getMenuCount() != 0) fileMenu = iMenuBar.getMenu(0);

            if (fileMenu != null) {
                // Appends Close Window, then inserts a separator just before it; e.g. with 3 items
                // Close lands at index 3, the count becomes 4, and the separator goes in at 3,
                // pushing Close to 4.
                fileMenu.insert(new CloseWindowAction(), fileMenu.getItemCount());
                fileMenu.insertSeparator(fileMenu.getItemCount() - 1);
            } else {
                // With no first menu, a fresh File menu holds Close Window and the find and search
                // items below.
                fileMenu = new JMenu(Loc.translate("pl.m.FILE"));
                fileMenu.add(new CloseWindowAction());
            }

            javax.swing.Action findAction = iPlugin.GetActionForMenuItem("find");

            if (findAction != null) {
                fileMenu.addSeparator();

                BG_TActionAdapter action = new BG_TActionAdapter(findAction, Loc.translate("p.m.FIND"));

                // Find uses the platform menu shortcut plus F; search below uses the same shortcut
                // plus Shift.
                action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
                fileMenu.add(action);
            }

            javax.swing.Action searchAction = iPlugin.GetActionForMenuItem("search");

            if (searchAction != null) {
                BG_TActionAdapter action = new BG_TActionAdapter(searchAction, Loc.translate("p.m.SEARCH"));

                action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + InputEvent.SHIFT_DOWN_MASK));
                fileMenu.add(action);
            }
        }

        // Fills the toolbar created in build, in the plugin's order.
        Object items[] = iPlugin.getToolbarItems(true);

        if (items != null) {
            for (Object item : items) {
                addToolbarItem(item);
            }
        }
    }

    /**
     * Add an item to the toolbar.
     */
    private void addToolbarItem(Object item) {
        // Null entries become separators, actions become icon buttons, search fields are wrapped
        // with a localized label, other components are added unchanged, and any other object is
        // ignored.
        if (item == null) iToolBar.addSeparator();
        else if (item instanceof javax.swing.Action) {
            iToolBar.add(new BG_TToolbarIconButton((javax.swing.Action) item));
        } else if (item instanceof BG_TSearchField) {
            ((BG_TSearchField) item).putClientProperty("JSearchField.buttonType", "segmentedTextured");

            BG_TToolbarItemContainer toolbarItem = new BG_TToolbarItemContainer((BG_TSearchField) item);
            toolbarItem.setText(Loc.translate("pilot2.toolbar.search"));

            iToolBar.add(toolbarItem);
        } else if (item instanceof Component) {
            iToolBar.add((Component) item);
        }
    }
        
    /**
     * Title is the tool name, plus the current search name in curly double quotes when one is set;
     * e.g. name "Jobs" and search "Late" give Jobs “Late”.
     */
    private void updateFrameTitle() {
        String searchName = null;
        
        if (iPlugin.getSearchHandler() != null) {
            searchName = iPlugin.getSearchHandler().getSearchName();
        }
        
        String title = iName;
        
        if (searchName != null) {
            title += " \u201c" + searchName + "\u201d";
        }

        setTitle(title);
    }

    // -------------------------- Inner classes --------------------------
    private class PropertyChangeHandler implements java.beans.PropertyChangeListener {
        public void propertyChange(java.beans.PropertyChangeEvent event) {
            // Only "status" and "busy" are handled; a status value is cast to String and a busy
            // value to Boolean.
            if (event.getPropertyName().equals("status")) {
                iStatus.setText((String) event.getNewValue());
            } else if (event.getPropertyName().equals("busy")) {
                iThrobber.setVisible(((Boolean) event.getNewValue()).booleanValue());
            }
        }
    }
    
    private class SearchNameChangedHandler implements java.beans.PropertyChangeListener {
        public void propertyChange(java.beans.PropertyChangeEvent event) {
            if ("searchName".equals(event.getPropertyName())) {
                updateFrameTitle();
            }
        }
    }

    /**
     * An action for closing the frame's window.
     */
    private static class CloseWindowAction extends javax.swing.AbstractAction {
        /**
         * Localized Close Window item with the platform menu shortcut plus W.
         */
        public CloseWindowAction() {
            super(Loc.translate("p.m.CLOSEWIN"));

            putValue(ACTION_COMMAND_KEY, sAcCloseWin);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }

        public void actionPerformed(java.awt.event.ActionEvent event) {
            // Acts only when the event carries the close command string.
            if (event.getActionCommand().equals(sAcCloseWin)) {
                Window f = BGUtilities.WindowForComponent((Component) event.getSource());

                // Sends WINDOW_CLOSING instead of disposing directly, so the window's close
                // operation and any window listeners run as for the title-bar close button; for
                // this frame that leads to dispose.
                if (f != null) f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
            }
        }
    }
}
