/*
 * Builds the File menu out of private FileAction objects, added in fixed groups: creating and
 * opening, closing, creating or bringing in data, duplicating and changing entries, inspecting,
 * finding, and exiting. A local flag, thereWasAnItemBefore, records whether CreateItem added
 * anything to the current group, so a separator follows a group only when it is non-empty. Several
 * items depend on checks through BG_TPerm.FlexInfo cached in static fields, on the server host, or
 * on the platform. The Open With submenu is enabled only when a file selector has been set and the
 * Open item is enabled. FileAction.actionPerformed sends the window, tab, exit and delete commands
 * to the frame.
 */
package com.ralletor.bg.core.server.ui.pilot2.menus;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TOpenWithMenu;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrame;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class PL_TFileMenu
extends PL_TMenu {
    /**
     * Both statics start null and cache the result of the first BG_TPerm.FlexInfo check, so every
     * menu of this class shares one answer.
     */
    private static Boolean sViewerLic = null;
    private static Boolean sFtpLic = null;
    private FileAction iAcNew;
    private FileAction iAcNewWin;
    private FileAction iAcNewTab;
    private FileAction iAcNewConnection;
    private FileAction iAcOpen;
    private FileAction iAcViewer;
    private FileAction iAcCloseWin;
    private FileAction iAcCloseTab;
    private FileAction iAcNewFolder;
    private FileAction iAcUpload;
    private FileAction iAcUploadFromFTP;
    private FileAction iAcRestoreData;
    private FileAction iAcRename;
    private FileAction iAcChangeFT;
    private FileAction iAcDuplicate;
    private FileAction iAcDelete;
    private FileAction iAcProperties;
    private FileAction iAcSummary;
    private FileAction iAcExplore;
    private FileAction iAcFind;
    private FileAction iAcSearch;
    private FileAction iAcExit;
    private BG_TOpenWithMenu iOpenWithMenu;
    private JMenuItem iOpenMenuItem;
    private boolean iOpenWithMenuEnabled;

    /**
     * When FlexInfo throws, the stack trace is printed and FALSE is cached. The check is then not
     * retried, and the viewer item stays out of every later File menu.
     */
    public static boolean HasViewerLic() {
        if (sViewerLic == null) {
            try {
                sViewerLic = BG_TPerm.FlexInfo("flbstviewer") ? Boolean.TRUE : Boolean.FALSE;
            }
            catch (Exception e) {
                e.printStackTrace();
                sViewerLic = Boolean.FALSE;
            }
        }
        return sViewerLic;
    }

    /**
     * Unlike HasViewerLic there is no catch. An exception from FlexInfo leaves sFtpLic null, so
     * the check runs again on the next call, and the exception passes out of the constructor that
     * asked.
     */
    private static boolean HasFtpLicense() {
        if (sFtpLic == null) {
            sFtpLic = BG_TPerm.FlexInfo("flftpdownl") ? Boolean.TRUE : Boolean.FALSE;
        }
        return sFtpLic;
    }

    public PL_TFileMenu(PL_TFrameContext aContext, boolean aShowSep) {
        super(aContext, Loc.translate("p.m.FILE"), aShowSep);
        // Set when CreateItem reports that it added an item, and cleared after each separator. For
        // example, if new, new window, new tab, new connection, open, open with and viewer are all
        // refused, no separator is added before the close group.
        boolean thereWasAnItemBefore = false;
        this.iAcNew = new FileAction(Loc.translate("p.m.NEW"), KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "new");
        // New starts disabled; nothing in this class enables it again.
        this.iAcNew.setEnabled(false);
        if (this.CreateItem(this.iAcNew, "new")) {
            thereWasAnItemBefore = true;
        }
        // Shortcut+W alone is taken by close window, so new window adds Alt to W.
        this.iAcNewWin = new FileAction(Loc.translate("p.m.NEWWIN"), KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + InputEvent.ALT_DOWN_MASK), "newwindow");
        if (this.CreateItem(this.iAcNewWin, "newwindow")) {
            thereWasAnItemBefore = true;
        }
        this.iAcNewTab = new FileAction(Loc.translate("p.m.NEWTAB"), KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "newtab");
        if (this.CreateItem(this.iAcNewTab, "newtab")) {
            thereWasAnItemBefore = true;
        }
        this.iAcNewConnection = new FileAction(Loc.translate("p.m.NEWCONNECTION"), null, "newconnection");
        if (this.CreateItem(this.iAcNewConnection, "newconnection")) {
            thereWasAnItemBefore = true;
        }
        this.iAcOpen = new FileAction(Loc.translate("p.m.OPEN"), KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "open");
        this.iAcOpen.setEnabled(false);
        if (this.CreateItem(this.iAcOpen, "open")) {
            thereWasAnItemBefore = true;
            // iItems is read with the same key given to CreateItem. The item is fetched only when
            // CreateItem returned true, so iOpenMenuItem stays null otherwise, which
            // SetOpenWithMenuState allows for.
            this.iOpenMenuItem = this.iItems.get("open");
            this.iOpenMenuItem.addPropertyChangeListener(new PropertyChangeListener(){

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // Only changes of the enabled property re-evaluate the Open With submenu,
                    // keeping it in step whenever Open is turned on or off.
                    if ("enabled".equals(evt.getPropertyName())) {
                        PL_TFileMenu.this.SetOpenWithMenuState();
                    }
                }
            });
        }
        // The submenu starts disabled and stays so until SetOpenWithFileSelector is given a
        // non-null selector while Open is enabled.
        this.iOpenWithMenu = BG_TOpenWithMenu.GetOpenWithMenu(null);
        this.iOpenWithMenu.setEnabled(false);
        if (this.CreateSubMenu(this.iOpenWithMenu, "openwith")) {
            thereWasAnItemBefore = true;
        }
        // The viewer item is built only when the viewer check passes; otherwise iAcViewer stays
        // null.
        if (PL_TFileMenu.HasViewerLic()) {
            this.iAcViewer = new FileAction(Loc.translate("p.m.VIEWER"), null, "viewer");
            this.iAcViewer.setEnabled(false);
            if (this.CreateItem(this.iAcViewer, "viewer")) {
                thereWasAnItemBefore = true;
            }
        }
        if (thereWasAnItemBefore) {
            this.addSeparator();
            thereWasAnItemBefore = false;
        }
        this.iAcCloseWin = new FileAction(Loc.translate("p.m.CLOSEWIN"), KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "close");
        if (this.CreateItem(this.iAcCloseWin, "close")) {
            thereWasAnItemBefore = true;
        }
        this.iAcCloseTab = new FileAction(Loc.translate("p.m.CLOSETAB"), null, "closetab");
        if (this.CreateItem(this.iAcCloseTab, "closetab")) {
            thereWasAnItemBefore = true;
        }
        // Close tab is disabled after its item is created, whatever CreateItem returned.
        this.iAcCloseTab.setEnabled(false);
        if (thereWasAnItemBefore) {
            this.addSeparator();
            thereWasAnItemBefore = false;
        }
        this.iAcNewFolder = new FileAction(Loc.translate("p.m.NEWFOLDER"), null, "newfolder");
        this.iAcNewFolder.setEnabled(false);
        if (this.CreateItem(this.iAcNewFolder, "newfolder")) {
            thereWasAnItemBefore = true;
        }
        this.iAcUpload = new FileAction(Loc.translate("p.m.UPLOAD"), null, "upload");
        this.iAcUpload.setEnabled(false);
        this.iAcUpload.putValue("LongDescription", Loc.translate("p.tt.UPLOAD"));
        if (this.CreateItem(this.iAcUpload, "upload")) {
            thereWasAnItemBefore = true;
        }
        if (PL_TFileMenu.HasFtpLicense()) {
            this.iAcUploadFromFTP = new FileAction(Loc.translate("p.m.UPLOADFROMFTP"), null, "uploadfromftp");
            this.iAcUploadFromFTP.setEnabled(false);
            this.iAcUploadFromFTP.putValue("LongDescription", Loc.translate("p.tt.UPLOADFROMFTP"));
            if (this.CreateItem(this.iAcUploadFromFTP, "uploadfromftp")) {
                thereWasAnItemBefore = true;
            }
        }
        // Restore data depends on a check kept in PL_TJobMenu, not on one of this class's caches.
        if (PL_TJobMenu.HasArchLic()) {
            this.iAcRestoreData = new FileAction(Loc.translate("p.m.RESTORE_DATA"), null, "restoredata");
            this.iAcRestoreData.putValue("LongDescription", Loc.translate("p.tt.RESTORE_DATA"));
            this.iAcRestoreData.setEnabled(false);
            if (this.CreateItem(this.iAcRestoreData, "restoredata")) {
                thereWasAnItemBefore = true;
            }
        }
        if (thereWasAnItemBefore) {
            this.addSeparator();
            thereWasAnItemBefore = false;
        }
        this.iAcDuplicate = new FileAction(Loc.translate("p.m.DUPLICATE"), null, "duplicate");
        this.iAcDuplicate.setEnabled(false);
        if (this.CreateItem(this.iAcDuplicate, "duplicate")) {
            thereWasAnItemBefore = true;
        }
        // Delete uses the bare Delete key with no modifiers.
        this.iAcDelete = new FileAction(Loc.translate("p.m.DEL"), KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        if (this.CreateItem(this.iAcDelete, "delete")) {
            thereWasAnItemBefore = true;
        }
        // Bind the platform's alternate delete key to the delete action as well
        KeyStroke alternate = BG_TSwingUtilities.getAlternateDeleteKeyStroke();
        // A null result means no alternate key is bound. The extra binding uses the
        // WHEN_IN_FOCUSED_WINDOW map under the same "delete" key as the item.
        if (alternate != null) {
            this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(alternate, "delete");
            this.getActionMap().put("delete", this.iAcDelete);
        }
        this.iAcRename = new FileAction(Loc.translate("p.m.RENAME"), null, "rename");
        this.iAcRename.setEnabled(false);
        if (this.CreateItem(this.iAcRename, "rename")) {
            thereWasAnItemBefore = true;
        }
        this.iAcChangeFT = new FileAction(Loc.translate("p.m.CHANGEFT"), null, "changefiletype");
        this.iAcChangeFT.setEnabled(false);
        if (this.CreateItem(this.iAcChangeFT, "changefiletype")) {
            thereWasAnItemBefore = true;
        }
        if (thereWasAnItemBefore) {
            this.addSeparator();
            // the following group always gets a closing separator in this case
            thereWasAnItemBefore = true;
        }
        // Properties is shortcut+I. Summary below uses the same key plus Alt.
        this.iAcProperties = new FileAction(Loc.translate("p.m.PROP"), KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "properties");
        this.iAcProperties.setEnabled(false);
        if (this.CreateItem(this.iAcProperties, "properties")) {
            thereWasAnItemBefore = true;
        }
        this.iAcSummary = new FileAction(Loc.translate("p.m.SUMM"), KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + InputEvent.ALT_DOWN_MASK), "summary");
        this.iAcSummary.setEnabled(false);
        if (this.CreateItem(this.iAcSummary, "summary")) {
            thereWasAnItemBefore = true;
        }
        // The explorer item is offered only when BGUtilities.isSiteLocalServerHost() is true.
        if (BGUtilities.isSiteLocalServerHost()) {
            this.iAcExplore = new FileAction(Loc.translate("p.m.EXPLORER"), KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "explorer");
            this.iAcExplore.setEnabled(false);
            if (this.CreateItem(this.iAcExplore, "explorer")) {
                thereWasAnItemBefore = true;
            }
        }
        if (thereWasAnItemBefore) {
            this.addSeparator();
            thereWasAnItemBefore = false;
        }
        this.iAcFind = new FileAction(Loc.translate("p.m.FIND"), KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "find");
        this.iAcFind.setEnabled(false);
        if (this.CreateItem(this.iAcFind, "find")) {
            thereWasAnItemBefore = true;
        }
        this.iAcSearch = new FileAction(Loc.translate("p.m.SEARCH"), KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + InputEvent.ALT_DOWN_MASK), "search");
        this.iAcSearch.setEnabled(false);
        if (this.CreateItem(this.iAcSearch, "search")) {
            thereWasAnItemBefore = true;
        }
        // Exit and its leading separator are added only off Mac; the separator still depends on
        // the find group having produced an item.
        if (!BG_TUtils.RunningOnMac()) {
            if (thereWasAnItemBefore) {
                this.addSeparator();
                thereWasAnItemBefore = false;
            }
            this.iAcExit = new FileAction(Loc.translate("p.m.EXIT"), null, "exit");
            if (this.CreateItem(this.iAcExit, "exit")) {
                thereWasAnItemBefore = true;
            }
        }
    }

    /**
     * Only the close window and close tab actions can be fetched by name. Any other name returns
     * null, and so do both of these names after BGFree.
     */
    public Action GetAction(String aActionName) {
        if ("close".equals(aActionName)) {
            return this.iAcCloseWin;
        }
        if ("closetab".equals(aActionName)) {
            return this.iAcCloseTab;
        }
        return null;
    }

    /**
     * Drops this menu's references to the listed actions. GetAction returns two of them, so after
     * this call it returns null.
     */
    @Override
    public void BGFree() {
        this.iAcNew = null;
        this.iAcNewWin = null;
        this.iAcNewTab = null;
        this.iAcOpen = null;
        this.iAcCloseWin = null;
        this.iAcCloseTab = null;
        this.iAcViewer = null;
        this.iAcNewFolder = null;
        this.iAcUpload = null;
        this.iAcUploadFromFTP = null;
        this.iAcRename = null;
        this.iAcChangeFT = null;
        this.iAcDuplicate = null;
        this.iAcDelete = null;
        this.iAcProperties = null;
        this.iAcSummary = null;
        this.iAcFind = null;
        this.iAcExit = null;
    }

    /**
     * A null selector marks Open With as unavailable. For example, with a selector set and Open
     * enabled the submenu is enabled, while with null it is disabled whatever Open shows. The
     * selector is handed to the submenu before its state is recomputed.
     */
    public void SetOpenWithFileSelector(BG_TOpenWithMenu.BG_IFileSelector aFileSelector) {
        this.iOpenWithMenuEnabled = aFileSelector != null;
        this.iOpenWithMenu.setFileSelector(aFileSelector);
        this.SetOpenWithMenuState();
    }

    /**
     * Enabled only when a selector is set and the Open item exists and is enabled. The listener on
     * Open calls this again whenever Open's enabled state changes.
     */
    private void SetOpenWithMenuState() {
        if (this.iOpenWithMenuEnabled) {
            this.iOpenWithMenu.setEnabled(this.iOpenMenuItem != null && this.iOpenMenuItem.isEnabled());
        } else {
            this.iOpenWithMenu.setEnabled(false);
        }
    }

    /**
     * Local action for every item of this menu. Its constructor stores the name, an optional
     * accelerator and the command string that actionPerformed switches on.
     */
    private class FileAction
    extends AbstractAction {
        public FileAction(String aName, KeyStroke aKey, String aActionCommand) {
            super(aName);
            if (aKey != null) {
                this.putValue("AcceleratorKey", aKey);
            }
            this.putValue("ActionCommandKey", aActionCommand);
        }

        @Override
        public void actionPerformed(ActionEvent ev) {
            // Unlike the Edit menu's action, the frame is found from this menu rather than from
            // the event source, with getLastWindow as the fallback; the result is cast to
            // PL_TFrame.
            PL_TFrame frame = (PL_TFrame)BGUtilities.FrameForComponent(PL_TFileMenu.this);
            if (frame == null) {
                frame = PL_TFileMenu.this.getLastWindow();
            }
            // When the frame is in full-screen mode, closing is postponed. A one-shot listener on
            // the root pane's "fullScreen" property waits for the change that setFullScreen(false)
            // causes, and only then sends WINDOW_CLOSING.
            if ("close".equals(ev.getActionCommand())) {
                if (frame.isFullScreen()) {
                    // A final copy lets the anonymous listener refer to the frame.
                    final PL_TFrame closingFrame = frame;
                    frame.getRootPane().addPropertyChangeListener("fullScreen", new PropertyChangeListener(){

                        @Override
                        public void propertyChange(PropertyChangeEvent pce) {
                            // The listener removes itself first, so a later fullScreen change on
                            // the same root pane cannot close the frame again.
                            closingFrame.getRootPane().removePropertyChangeListener("fullScreen", this);
                            // The frame's normal close handling runs instead of a direct dispose.
                            closingFrame.dispatchEvent(new WindowEvent(closingFrame, WindowEvent.WINDOW_CLOSING));
                        }
                    });
                    // The listener is registered before full-screen mode is left, so the property
                    // change is not missed even if it fires during this call.
                    frame.setFullScreen(false);
                } else {
                    // Posting WINDOW_CLOSING through dispatchEvent makes the frame's window
                    // listeners handle the close, the same event the window's own close button
                    // produces.
                    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                }
            } else if ("closetab".equals(ev.getActionCommand())) {
                frame.closeTab();
            } else if ("newwindow".equals(ev.getActionCommand())) {
                // If the frame is hidden, new window shows it again instead of creating another
                // one.
                if (frame.isVisible()) {
                    System.out.println("Opening a new window...");
                    frame.NewWindow();
                } else {
                    System.out.println("Re-opening the last window...");
                    frame.setVisible(true);
                }
            } else if ("newtab".equals(ev.getActionCommand())) {
                frame.newTab();
            } else if ("newconnection".equals(ev.getActionCommand())) {
                frame.newConnection();
            } else if ("exit".equals(ev.getActionCommand())) {
                frame.Exit();
            } else if ("delete".equals(ev.getActionCommand())) {
                frame.DoDelete(ev);
            }
        }
    }

}
