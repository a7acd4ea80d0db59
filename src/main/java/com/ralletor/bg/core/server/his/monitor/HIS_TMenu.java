/*
 * Builds the File, Edit and View menus and a popup from one shared Action array, addressed by
 * fixed positions. The indexes used are 0–4 and 6–12, so the caller must supply at least 13
 * actions in the expected order. The View menu also takes the scope bar's search-criteria toggle
 * from the controller. BGFree clears both references, so getMenus and createPopupMenu must run
 * before it.
 */
package com.ralletor.bg.core.server.his.monitor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class HIS_TMenu implements BG_IFreeable {

    /**
     * Positional action table; see the indexes used in getMenus and createPopupMenu.
     */
    private Action[] iActions;

    private HIS_TController iController;

    public HIS_TMenu(Action[] aActions, HIS_TController aController) {
        iActions = aActions;
        iController = aController;
    }

    public JMenu[] getMenus() {
        // file menu
        JMenu fileMenu = new JMenu(Loc.translate("his.menu.file"));
        // Action 0 gets the platform menu shortcut plus O. Clearing the icon affects only this
        // menu item, not the action.
        JMenuItem item = fileMenu.add(iActions[0]);
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask()));
        item.setIcon(null); 

        fileMenu.addSeparator();
        fileMenu.add(iActions[1]).setIcon(null); 
        fileMenu.add(iActions[2]);
        fileMenu.add(iActions[3]);
        fileMenu.addSeparator();
        item = fileMenu.add(iActions[11]);
        // For non-administrators, the tooltip is set on action 11 itself, so it appears wherever
        // that action is shown, the popup included.
        if (!BG_TPerm.IsAdministrator()) {
            String asInfo = Loc.translate("his.menu.tooltip.admin");
            iActions[11].putValue(Action.SHORT_DESCRIPTION, asInfo);
        }
        item.setIcon(null); 
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));

        // The alternate delete keystroke may be null. When present, it is bound to action 11 for
        // the whole focused window, alongside the plain Delete accelerator.
        KeyStroke keyStroke = BG_TSwingUtilities.getAlternateDeleteKeyStroke();
        if (keyStroke != null) {
            fileMenu.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "delete");
            fileMenu.getActionMap().put("delete", iActions[11]);
        }

        fileMenu.addSeparator();
        fileMenu.add(iActions[10]);

        // edit menu
        JMenu editMenu = new JMenu(Loc.translate("his.menu.edit"));
        item = editMenu.add(iActions[4]);
         // Action 4 gets the platform menu shortcut plus A.
         item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit()
         .getMenuShortcutKeyMask()));

        // view menu
        JMenu viewMenu = new JMenu(Loc.translate("his.menu.view"));
        viewMenu.add(iActions[12]);
        viewMenu.add(iActions[6]);
        viewMenu.addSeparator();
        viewMenu.add(iController.getScopeBar().getToggleSearchCriteriaAction());
        viewMenu.addSeparator();
        viewMenu.add(iActions[9]).setIcon(null);
        viewMenu.addSeparator();
        viewMenu.add(iActions[8]);

        item = viewMenu.add(iActions[7]);
        // Action 7 gets the platform menu shortcut plus R.
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit()
            .getMenuShortcutKeyMask()));

         JMenu[] menus={fileMenu, editMenu, viewMenu};
        return menus;
    }

    /**
     * Drops the actions and controller; calling either menu builder afterwards throws
     * NullPointerException.
     */
    public void BGFree() {
        iActions = null;
        iController = null;
    }

    /**
     * Reuses actions 0, 1, 2, 11 and 9 from the menus, so enabling or disabling an action changes
     * both places.
     */
    protected JPopupMenu createPopupMenu() {
        BG_TPopupMenu popup = new BG_TPopupMenu();
        popup.setAutoSelect(true);

        // if no row is selected, the popup menu should not appear
        popup.setRequiresSelections(true);
        popup.add(iActions[0]);
        popup.addSeparator();
        popup.add(iActions[1]);
        popup.addSeparator();
        popup.add(iActions[2]);
        popup.add(iActions[11]);
        popup.addSeparator();
        popup.add(iActions[9]);

        return popup;
    }

};
