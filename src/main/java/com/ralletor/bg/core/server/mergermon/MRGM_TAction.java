/*
 * Builds the monitor's File, Server and View menus and handles the File and View commands. The
 * static block puts the New-window and Exit actions into the shared table kept by
 * MRGM_TBaseAction, so Get returns these instances for those IDs, while the Server actions come
 * from the base class. Close and Units actions are made new for each menu, because their IDs (20,
 * 21) lie outside that table. CreateJMenus builds Swing menus that hold the shared Action objects
 * directly. CreateMenus builds the same layout with AWT items that only forward their clicks to
 * the actions.
 */
package com.ralletor.bg.core.server.mergermon;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.mergermon.kernel.MRGM_TMonitorKernel;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

//  ---------------------------------------------------------------------------
//
//  MRGM_TAction class.
//
//  ---------------------------------------------------------------------------

class MRGM_TAction extends MRGM_TBaseAction {

    /**
     * Only this class creates instances: in the static block and in the two menu builders.
     */
    private MRGM_TAction(int pID, String pName) {
        super(pID, pName);
    }

    static { // Install my own Actions in the list
        // Runs once, when the class is initialized, and fills table slots 0 and 1; Get then
        // returns these entries and never builds base actions for those slots. SetAction does not
        // register them as kernel state listeners, so they stay enabled.
        SetAction(sMINew, new MRGM_TAction(sMINew, Loc.translate("mergermon.menu.file.newwin")));
        SetAction(sMIExi, new MRGM_TAction(sMIExi, Loc.translate("mergermon.menu.file.exit")));
    }

    /**
     * Handles only New, Exit, Close and Units, the IDs this class is given; any exception is
     * printed and the menu stays usable.
     */
    public void actionPerformed(ActionEvent pE) {

        try {

            switch(iMI) {

                //  File menu.

                case sMINew:
                    MRGM_TMonitorFrameMgr.GetMgr().LaunchWindow();
                    break;
                case sMIExi:
                    // The kernel is stopped before the time-to-quit listeners hear of it, and true
                    // is passed to them.
                    MRGM_TMonitorKernel.GetInstance().StopOnUsrRequest();
                    MRGM_TTimeToQuitSupport.GetInstance().fireTimeToQuit(true);
                    break;
                case sMIClo:
                    // FndFrame looks for the frame that holds the menu source; when it returns
                    // null the command does nothing.
                    Frame lFrame = MRGM_TUtils.FndFrame(pE.getSource());
                    // A WINDOW_CLOSING event is sent instead of disposing the frame directly, so
                    // the frame's close operation and its window listeners run as they would for a
                    // user close.
                    if (lFrame != null) lFrame.dispatchEvent(new WindowEvent(lFrame, WindowEvent.WINDOW_CLOSING));
                    break;

                //  View menu.

                case sMIUni:
                    ChooseUnit();
                    break;
            }

        } catch (Exception Exc) { Exc.printStackTrace(); }

    }

    /**
     * Shows a modal dialog with two unit radio buttons; their item listener applies the choice as
     * soon as a button changes.
     */
    private void ChooseUnit() {

        JPanel           lPanel;
        JRadioButton     lRadio[];
        MRGM_TUtils.UnitItemListener  lIL;

        lPanel = new  JPanel(new GridLayout(2, 1)); 
        lRadio = new  JRadioButton[2];
        lRadio[0] = new JRadioButton(Loc.translate("mergermon.units.mm"));
        lRadio[1] = new JRadioButton(Loc.translate("mergermon.units.mil"));
        // The buttons take the shared models sModelMm and sModelMil, so their selection is the
        // shared one. The action commands "0" and "1" mark the choice.
        MRGM_TUtils.Initialize();
        lRadio[0].setModel(MRGM_TUtils.sModelMm); lRadio[0].setActionCommand("0");
        lRadio[1].setModel(MRGM_TUtils.sModelMil); lRadio[1].setActionCommand("1");
        lIL = new MRGM_TUtils.UnitItemListener();
        // One item listener serves both buttons; each button is also added to MRGM_TUtils.sRadios.
        for(int i = 0; i < lRadio.length ; i++) {
            lRadio[i].addItemListener(lIL);
            MRGM_TUtils.sRadios.add(lRadio[i]);
            lPanel.add(lRadio[i]);
        }

        // JOptionPane shows each element of the message array in turn: first the caption text,
        // then the panel.
        Object[] lOptions = new Object[2]; lOptions[0] = Loc.translate("mergermon.cap.unit"); lOptions[1] = lPanel;
        String[]     lButtons = { Loc.translate("applications.caption.OK") };
        // The result is ignored, because the choice takes effect through the item listener as the
        // radio buttons change.
        JOptionPane.showOptionDialog(null, lOptions, Loc.translate("mergermon.cap.unit"), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, lButtons, lButtons[0]); 

    }

    //  File menu.

    static JMenu[] CreateJMenus(Component pComp) {

        JMenu                   lFileM, lServM, lViewM;
        JRadioButtonMenuItem[]  lRadios;
        int                     lMenuKey;
        MRGM_TAction            lAct;

        //  File menu.

        lFileM     = new JMenu(Loc.translate("mergermon.menu.file"));
        lServM     = new JMenu(Loc.translate("mergermon.menu.server"));
        // The platform menu-shortcut mask makes N and W combine with the usual menu key of the
        // system.
        lMenuKey   = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(); 
        lFileM.add(Get(sMINew)).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, lMenuKey));
        lFileM.addSeparator();
        lFileM.add(lServM);
        // Close and Exit are added only when pComp has a JFrame ancestor.
        if (SwingUtilities.getAncestorOfClass(JFrame.class, pComp) != null) {
            // A new Close action for each menu, because ID 20 cannot be stored in the shared table
            // of size 5.
            lAct = new MRGM_TAction(sMIClo, Loc.translate("mergermon.menu.file.close"));
            lFileM.addSeparator();
            lFileM.add(lAct).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, lMenuKey));
            lFileM.add(Get(sMIExi));
        }

        //  Server menu.

        lServM.add(Get(sMILog));
        lServM.addSeparator();
        // Get hands back the same Server action objects to every window, so one setEnabled call on
        // an action updates that item in all Swing menus.
        lServM.add(Get(sMISta));
        lServM.add(Get(sMISto));

        //  View menu.

        lViewM      = new JMenu(Loc.translate("mergermon.menu.view"));
        // In the Swing build the View menu holds unit radio items directly, not the Units dialog.
        lRadios     = MRGM_TUtils.CreateUnitRadioButtons();
        for(int i = 0; i < lRadios.length ; i++) {
            lViewM.add(lRadios[i]);
        }

        // The Server menu is not returned, because it is nested inside File.
        JMenu[] lMenus = new JMenu[2];
        lMenus[0] = lFileM;
        lMenus[1] = lViewM;
        return lMenus;

    }

    /**
     * AWT version for the Mac 9 path. An AWT MenuItem cannot hold an Action, so each item takes
     * its label from Action.NAME and has the action added as its listener. The item's enabled
     * state is its own and does not follow the action's.
     */
    static Menu[] CreateMenus(Component pComp) {

        Menu          lFileM, lServM, lViewM;
        MenuItem      lMI; 
        MRGM_TAction  lAct;

        //  File menu.

        lFileM   = new Menu(Loc.translate("mergermon.menu.file"));
        lServM   = new Menu(Loc.translate("mergermon.menu.server"));
        // With false, the AWT shortcut uses the platform menu key without Shift.
        lMI      = new MenuItem((String) Get(sMINew).getValue(Action.NAME), new MenuShortcut(KeyEvent.VK_N, false));
        lMI.addActionListener(Get(sMINew));
        lFileM.add(lMI);
        lFileM.addSeparator();
        lFileM.add(lServM);
        if (SwingUtilities.getAncestorOfClass(JFrame.class, pComp) != null) {
            lAct = new MRGM_TAction(sMIClo, Loc.translate("mergermon.menu.file.close"));
            lFileM.addSeparator();
            lMI = new MenuItem((String) lAct.getValue(Action.NAME), new MenuShortcut(KeyEvent.VK_W, false));
            lMI.addActionListener(lAct);
            lFileM.add(lMI);
            // In this build Exit also gets the Q shortcut.
            lMI = new MenuItem((String) Get(sMIExi).getValue(Action.NAME), new MenuShortcut(KeyEvent.VK_Q, false));
            lMI.addActionListener(Get(sMIExi));
            lFileM.add(lMI);
        }

        //  Server menu.

        lMI = new MenuItem((String) Get(sMILog).getValue(Action.NAME));
        lMI.addActionListener(Get(sMILog));
        lServM.add(lMI);
        lServM.addSeparator();
        lMI = new MenuItem((String) Get(sMISta).getValue(Action.NAME));
        lMI.addActionListener(Get(sMISta));
        lServM.add(lMI);
        lMI = new MenuItem((String) Get(sMISto).getValue(Action.NAME));
        lMI.addActionListener(Get(sMISto));
        lServM.add(lMI);

        //  View menu.

        lViewM   = new Menu(Loc.translate("mergermon.menu.view"));
        // The AWT View menu opens the Units dialog, because it does not use the shared radio
        // items.
        lAct     = new MRGM_TAction(sMIUni, Loc.translate("mergermon.menu.view.units"));
        lMI      = new MenuItem((String) lAct.getValue(Action.NAME));
        lMI.addActionListener(lAct);
        lViewM.add(lMI);

        Menu[] lMenus = new Menu[2];
        lMenus[0] = lFileM;
        lMenus[1] = lViewM;

        return lMenus;

    }

}
