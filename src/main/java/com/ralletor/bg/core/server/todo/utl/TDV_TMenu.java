/*
 * Builds the viewer's menu bar from the shared actions: File holds close, Edit holds red alerts
 * and delete, View holds details and refresh, and a window menu is added on macOS. The menu items
 * are built from the action objects, so enabling or disabling an action through TDV_TActions also
 * enables or disables its item. CreateJMenu allocates the item array, so SetTooltipsMenu has no
 * effect before it runs. BGFree releases the actions and the menu bar.
 */
package com.ralletor.bg.core.server.todo.utl;

import static com.ralletor.bg.core.server.todo.utl.TDV_TActions.sMIClose;
import static com.ralletor.bg.core.server.todo.utl.TDV_TActions.sMIDelete;
import static com.ralletor.bg.core.server.todo.utl.TDV_TActions.sMIDetail;
import static com.ralletor.bg.core.server.todo.utl.TDV_TActions.sMIRedAlerts;
import static com.ralletor.bg.core.server.todo.utl.TDV_TActions.sMIRefresh;
import static com.ralletor.bg.core.server.todo.utl.TDV_TActions.sNROFACTIONS;
import static com.ralletor.bg.core.server.ui.general.BG_TSystem.MAC_OS_X;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TWindowMenu;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class TDV_TMenu implements BG_IFreeable {

    private JMenuBar iJMenuBar;
    private TDV_TActions iActions;
    /**
     * Indexed by the same ids as TDV_TActions, so an item can be found from its action id; null
     * until CreateJMenu runs.
     */
    private JMenuItem[] iJMenuItems;

    public TDV_TMenu(TDV_TActions pActions) {
        iActions = pActions;
    }

    public JMenuBar CreateJMenu() {
        // Each call makes a new array and bar, replacing the items from any earlier call.
        iJMenuItems = new JMenuItem[sNROFACTIONS];
        iJMenuBar = new JMenuBar();

        iJMenuBar.add(createFileMenu());
        iJMenuBar.add(createEditMenu());
        iJMenuBar.add(createViewMenu());
        // The extra window menu is added only when the static MAC_OS_X flag is set.
        if (MAC_OS_X) {
            iJMenuBar.add(new BG_TWindowMenu());
        }

        return iJMenuBar;
    }

    private JMenu createFileMenu() {
        JMenu tFileMenu = new JMenu(Loc.translate("viewer.menu.file"));

        iJMenuItems[sMIClose] = tFileMenu.add(iActions.getAction(sMIClose));
        // The platform menu shortcut mask gives Ctrl+W on most systems and Command+W on macOS.
        iJMenuItems[sMIClose].setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_W,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        return tFileMenu;
    }

    private JMenu createEditMenu() {
        JMenu tEditMenu = new JMenu(Loc.translate("viewer.menu.edit"));

        iJMenuItems[sMIRedAlerts] = tEditMenu.add(iActions.getAction(sMIRedAlerts));
        tEditMenu.addSeparator();
        iJMenuItems[sMIDelete] = tEditMenu.add(iActions.getAction(sMIDelete));
        // Delete with no modifier key triggers the item.
        iJMenuItems[sMIDelete].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        // When an extra delete key stroke exists, it is bound through the menu's
        // WHEN_IN_FOCUSED_WINDOW input map to the same delete action, so it works anywhere in the
        // window without a second menu item.
        KeyStroke alternate = BG_TSwingUtilities.getAlternateDeleteKeyStroke();
        if (alternate != null) {
            tEditMenu.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(alternate, "delete");
            tEditMenu.getActionMap().put("delete", iActions.getAction(TDV_TActions.sMIDelete));
        }

        return tEditMenu;
    }

    private JMenu createViewMenu() {
        JMenu tViewMenu = new JMenu(Loc.translate("viewer.menu.view"));

        iJMenuItems[sMIDetail] = tViewMenu.add(iActions.getAction(sMIDetail));
        iJMenuItems[sMIDetail].setAccelerator(KeyStroke.getKeyStroke(
                KeyEvent.VK_D,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        tViewMenu.addSeparator();
        iJMenuItems[sMIRefresh] = tViewMenu.add(iActions.getAction(sMIRefresh));
        iJMenuItems[sMIRefresh].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        return tViewMenu;
    }		


    void SetTooltipsMenu(String pTip) {
        if (iJMenuItems != null) {
            // Only the delete item gets the tip.
            iJMenuItems[sMIDelete].setToolTipText(pTip);
        }
    }

    /**
     * The item array is kept, so SetTooltipsMenu can still reach the existing items after this
     * call.
     */
    public void BGFree() {
        iActions = null;
        iJMenuBar = null;
    }
}
