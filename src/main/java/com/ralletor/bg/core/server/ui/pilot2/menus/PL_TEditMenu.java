/*
 * Builds the Edit menu. Undo, redo, select all, cut, copy, paste and move are not created here but
 * fetched by name from the owning frame with getCommandAction. The constructor gives each of them
 * a localized name and an accelerator, then passes it to the inherited CreateItem. Separators
 * split the undo/redo, select-all and clipboard groups. Off Mac OS X a preferences item is
 * appended, backed by the inner EdtAction, which finds the frame, shows a busy state on its
 * content pane and calls the context's ShowPreferences.
 */
package com.ralletor.bg.core.server.ui.pilot2.menus;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TCommandAction;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrame;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

public class PL_TEditMenu
extends PL_TMenu {
    /**
     * The BG_TCommandAction fields keep references to the actions the frame handed out.
     * iAcPreferences is the only action this menu constructs itself, and it stays null on Mac OS
     * X, where its item is never built.
     */
    private BG_TCommandAction iAcUndo;
    private BG_TCommandAction iAcRedo;
    private BG_TCommandAction iAcSelectAll;
    private BG_TCommandAction iCutAction;
    private BG_TCommandAction iCopyAction;
    private BG_TCommandAction iPasteAction;
    private BG_TCommandAction iMoveAction;
    private EdtAction iAcPreferences;

    public PL_TEditMenu(PL_TFrameContext aContext, boolean aShowSep) {
        super(aContext, Loc.translate("p.m.EDIT"), aShowSep);
        PL_TFrame tFrame = aContext.getFrame();
        // The returned action is used at once with no null check, so the frame has to supply an
        // action for every name asked for here or the constructor ends with a
        // NullPointerException.
        this.iAcUndo = tFrame.getCommandAction("undo");
        this.iAcUndo.putValue("Name", Loc.translate("p.m.UNDO"));
        // Undo uses Z with the platform menu-shortcut modifier. Setting the
        // values here changes the action object the frame returns, not a copy held by the menu.
        this.iAcUndo.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        // ActionCommandKey is the standard Action key for the command string carried by action
        // events from this item.
        this.iAcUndo.putValue("ActionCommandKey", "undo");
        this.iAcUndo.setDefaultActionText(Loc.translate("p.m.UNDO"));
        // CreateItem's boolean result is ignored here; only redo below uses it, to decide on the
        // extra key binding.
        this.CreateItem(this.iAcUndo, "undo");
        this.iAcRedo = tFrame.getCommandAction("redo");
        this.iAcRedo.putValue("Name", Loc.translate("p.m.REDO"));
        // Redo is the same Z key plus Shift, so the undo and redo accelerators differ only by
        // Shift.
        this.iAcRedo.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.SHIFT_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        this.iAcRedo.putValue("ActionCommandKey", "redo");
        this.iAcRedo.setDefaultActionText(Loc.translate("p.m.REDO"));
        // An action holds only one accelerator, so Windows gets shortcut+Y as a second redo
        // key. It goes into the WHEN_IN_FOCUSED_WINDOW input map and the action map. This
        // binding is added only when the redo item was actually created.
        if (this.CreateItem(this.iAcRedo, "redo") && BG_TSystem.WINDOWS) {
            InputMap defaultInputMap = this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            defaultInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "redo");
            this.getActionMap().put("redo", this.iAcRedo);
        }
        this.addSeparator();
        this.iAcSelectAll = tFrame.getCommandAction("selectall");
        this.iAcSelectAll.putValue("Name", Loc.translate("p.m.SELECTA"));
        this.iAcSelectAll.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        this.iAcSelectAll.putValue("ActionCommandKey", "selectall");
        this.iAcSelectAll.setHideActionText(true);
        // Two further spellings of the command name are added to the action; "select-all" is also
        // the name Swing's DefaultEditorKit gives its own select-all action.
        this.iAcSelectAll.addAlternateActionName("selectAll");
        this.iAcSelectAll.addAlternateActionName("select-all");
        this.CreateItem(this.iAcSelectAll, "selectall");
        this.addSeparator();
        // Cut, copy and paste are looked up by BG_TCommandAction constants instead of literals,
        // and unlike undo, redo and select all, no ActionCommandKey is set on them here.
        this.iCutAction = tFrame.getCommandAction(BG_TCommandAction.CUT_ACTION);
        this.iCutAction.putValue("Name", Loc.translate("applications.menuitem.CUT"));
        this.iCutAction.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        this.iCutAction.setHideActionText(true);
        this.CreateItem(this.iCutAction, BG_TCommandAction.CUT_ACTION);
        this.iCopyAction = tFrame.getCommandAction(BG_TCommandAction.COPY_ACTION);
        this.iCopyAction.putValue("Name", Loc.translate("applications.menuitem.COPY"));
        this.iCopyAction.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        this.iCopyAction.setHideActionText(true);
        this.CreateItem(this.iCopyAction, BG_TCommandAction.COPY_ACTION);
        this.iPasteAction = tFrame.getCommandAction(BG_TCommandAction.PASTE_ACTION);
        this.iPasteAction.putValue("Name", Loc.translate("applications.menuitem.PASTE"));
        this.iPasteAction.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        this.iPasteAction.setHideActionText(true);
        this.CreateItem(this.iPasteAction, BG_TCommandAction.PASTE_ACTION);
        this.iMoveAction = tFrame.getCommandAction("move");
        this.iMoveAction.putValue("Name", Loc.translate("applications.menuitem.MOVE_HERE"));
        // Move reuses the paste key V and adds Alt, so it never collides with plain
        // paste.
        this.iMoveAction.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
        this.iMoveAction.setHideActionText(true);
        this.CreateItem(this.iMoveAction, "move");
        if (!BG_TSystem.MAC_OS_X) {
            // A separator is added only when the menu already holds at least one component, so the
            // preferences item never sits below a separator that opens the menu.
            if (this.getMenuComponentCount() != 0) {
                this.addSeparator();
            }
            // A null key stroke leaves the preferences item without an accelerator.
            this.iAcPreferences = new EdtAction(Loc.translate("p.m.PREFS"), null, "preferences");
            this.iAcPreferences.putValue("LongDescription", Loc.translate("p.tt.PREFS"));
            this.CreateItem(this.iAcPreferences, "preferences");
        }
    }

    /**
     * Local action for the item this menu builds itself. Its constructor sets the name, an
     * optional accelerator and the command string, and actionPerformed reacts only to the
     * "preferences" command.
     */
    private class EdtAction
    extends AbstractAction {
        public EdtAction(String aName, KeyStroke aKey, String aActionCommand) {
            super(aName);
            if (aKey != null) {
                this.putValue("AcceleratorKey", aKey);
            }
            this.putValue("ActionCommandKey", aActionCommand);
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            // The target frame is derived from the component that fired the event; when that
            // yields null, the menu's getLastWindow supplies the frame instead.
            String ac = ev.getActionCommand();
            Component source = (Component)ev.getSource();
            Frame frame = BGUtilities.FrameForComponent(source);
            if (frame == null) {
                frame = PL_TEditMenu.this.getLastWindow();
            }
            if ("preferences".equals(ac)) {
                // The frame is cast to JFrame to reach its content pane. Busy mode is switched off
                // in finally, so it is cleared whether ShowPreferences returns normally or throws.
                BGUtilities.setGlobalBusyOn(((JFrame)frame).getContentPane());
                try {
                    PL_TEditMenu.this.iContext.ShowPreferences(frame);
                }
                catch (Exception ex) {
                    // A failure is printed to standard error and also shown to the user in an
                    // error message built from the exception's message.
                    ex.printStackTrace();
                    Msg.error(frame, Loc.translate("p.err.USERPREF", ex.getMessage()), ex);
                }
                finally {
                    BGUtilities.setGlobalBusyOff(((JFrame)frame).getContentPane());
                }
            }
        }
    }

}
