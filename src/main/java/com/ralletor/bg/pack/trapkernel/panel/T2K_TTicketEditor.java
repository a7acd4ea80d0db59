package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TApplet;
import com.ralletor.bg.core.server.ui.general.BG_TAppletFrame;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TWelcomeWindow;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Applet-based ticket editor with the ticket list on the left and the options panel on the right.
 * It keeps a snapshot of the loaded ticket so it can detect unsaved edits before closing or
 * switching tickets.
 */
public class T2K_TTicketEditor extends BG_TApplet {

    /**
     * Prefix for every ticket file name, so the name "Default" becomes
     * "/batchbrix.t2k_scan/Default".
     */
    private final String iTicketBaseName = "/batchbrix.t2k_scan/";
    private final boolean iForceMenuOnTop = false;

    // dimension constants
    private final int iMinListWidth = 150;
    /**
     * The list's preferred width is clamped between iMinListWidth and this value before 20 pixels
     * of padding are added.
     */
    private final int iMaxListWidth = 300;
    private final int iPanelWidth = 500;

    // menu item ids
    protected static final int sMISav     = 0;
    protected static final int sMISavAs   = 1;
    protected static final int sMIRen     = 2;
    protected static final int sMIDel     = 3;
    protected static final int sMIExi     = 4;
    
    // menu actions
    private T2K_TAction[] iT2KActions;

    // parts
    private T2K_TScanOptionsPanel iPanel     = null;

    private T2K_TTicketList iTicketList = null;

    private JSplitPane iSplitPane;

    // true main-frame for applet
    private BG_TAppletFrame iFrame = null;

    // awt menu
    private Menu iFileMenu             = null;
    
    // dialogs         
    private T2K_TTicketSaveDialog iSaveDialog   = null;           
    private T2K_TTicketSaveDialog iRenameDialog = null;           
    
    // "swing" menu items                                                 
    private JMenuItem iJSaveItem             = null;
    private JMenuItem iJDeleteItem           = null;
    private JMenuItem iJRenameItem           = null;

    // "native" awt menu items
    private MenuItem iSaveItem               = null;
    private MenuItem iDeleteItem             = null;
    private MenuItem iRenameItem             = null;

    /**
     * iTicket is the ticket being edited. iOriginalTicket is a copy taken in setTicket and used
     * only for change detection.
     */
    private AT_TTicket iTicket  = null;
    private AT_TTicket iOriginalTicket  = null;
    private String iTicketName = null;
    
    /**
     * While this is false, checkTicketChange returns at once. Save As clears it only while it
     * refreshes and reselects the list.
     */
    private boolean iCheckTicketChanges = true;

    // true if the last saveTicket call wrote the ticket
    private boolean iLastSaveSucceeded = false;
    
	private TGF_TAbstractOptionsModel iModel = null;

    // stand alone main
    public static void main(String args[]) {
        String ticketName = null;
        if (args.length != 0)
            ticketName = args[0];
        else
            ticketName = "Default";

        // Stand-alone entry point: the first argument names the ticket to select, or "Default" if
        // there are no arguments.
        T2K_TTicketEditor ticketEditor = new T2K_TTicketEditor();
        BG_TAppletFrame frame = new BG_TAppletFrame("", ticketEditor, args, "deskpack_ticket_editor_16");
        ticketEditor.setFrame(frame);
        ticketEditor.selectTicket(ticketName);
        frame.Show();
    }

    /* (non-Javadoc)
     * @see java.applet.Applet#init()
     */
    public void init() {
        // The databases must be added before any Loc.translate call below.
        Loc.addDatabase("applications");
        Loc.addDatabase("t2k");
    	
        // Slots are indexed by menu id, so delete goes to slot 3 and rename to slot 2 even though
        // they are filled out of order. Both menu builders read these fixed positions.
        iT2KActions = new T2K_TAction[5];

        iT2KActions[0] = new T2K_TAction(sMISav,   Loc.translate("t2k.menu.file.save"));
        iT2KActions[1] = new T2K_TAction(sMISavAs, Loc.translate("t2k.menu.file.saveas"));
        iT2KActions[3] = new T2K_TAction(sMIDel,   Loc.translate("t2k.menu.file.delete"));
        iT2KActions[2] = new T2K_TAction(sMIRen,   Loc.translate("t2k.menu.file.rename"));
        iT2KActions[4] = new T2K_TAction(sMIExi,   Loc.translate("t2k.menu.file.quit"));

        // Any failure while building the UI is shown in an error box, and then the whole process
        // exits.
        try {
            
            // display about window
            BG_TWelcomeWindow aboutW = CreateAboutWin();
            aboutW.setVisible(true);

            // construct options panel
            iPanel = new T2K_TScanOptionsPanel(true);
            iPanel.setBorder(new EmptyBorder(2,2,2,2));
            iModel = iPanel.getModel();

            // create list of tickets
            iTicketList = new T2K_TTicketList(this, "batchbrix.t2k_scan");
            iTicketList.setMinimumSize(new Dimension(100, 340));

            // fix list width
            int newWidth = iTicketList.getMaxListItemWidth();
            // Examples: a widest item of 120 gives 150 with no padding, 200 gives 220, and 400 is
            // clamped to 300, giving 320.
            if (newWidth > iMinListWidth) {
                if (newWidth > iMaxListWidth) {
                    newWidth = iMaxListWidth;
                }
                iTicketList.setPreferredSize(new Dimension(newWidth + 20, 340));
            } else {
                iTicketList.setPreferredSize(new Dimension(iMinListWidth, 340));
            }

            iPanel.setMinimumSize(new Dimension(iPanelWidth, 340));
            iPanel.setPreferredSize(new Dimension(iPanelWidth, 340));

            iSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, iTicketList, iPanel);
            iSplitPane.setBorder(new EmptyBorder(0,2,5,0));
            
            // Only when running stand-alone on a Mac is a native AWT menu bar put on the frame.
            // Everywhere else a Swing menu bar goes on the applet.
            if (!isApplet() && BG_TUtils.RunningOnMac()) {
                Menu[] m = GetMenus();
                if (m != null) {
                    MenuBar mb = new MenuBar();
                    for (int i = 0; i < m.length; i++) {
                        mb.add(m[i]);
                    }
                    JFrame jFrame = this.getFrame();
                    // If no enclosing frame exists yet, no menu bar is installed.
                    if (jFrame != null) {
                        jFrame.setMenuBar(mb);
                    }
                }
            } else {
                JMenu[] menu = GetJMenus();
                if (menu != null) {
                    JMenuBar jMenuBar = new JMenuBar();
                    for (int i = 0; i < menu.length; i++) {
                        jMenuBar.add(menu[i]);
                    }
                    this.setJMenuBar(jMenuBar);
                }
            }
            
            this.getContentPane().setLayout(new BorderLayout());
            this.getContentPane().add("Center", iSplitPane);

            aboutW.setVisible(false);

        } catch (Exception exception) {
            exception.printStackTrace();
            ErrorBox(exception.toString());
            quit();
        }
    }

    /* (non-Javadoc)
     * @see java.applet.Applet#stop()
     */
    public void stop() {
        super.stop();
    } 

    /**
     * Set the JFrame for this component.
     * 
     */
    public void setFrame(BG_TAppletFrame jF) {
        // Each call adds another closing listener, so call this once per frame.
        iFrame = jF;
        if (iFrame != null) {
            iFrame.addWindowListener(new T2K_TWindowListener());
            iFrame.setTitle(Loc.translate("t2k.ticket.editor"));
            iFrame.pack();
        }
    }
    
    class T2K_TWindowListener extends WindowAdapter {

		/**
		 * Offers to save unsaved edits before the window closes.
		 */
		public void windowClosing(WindowEvent e) {
			checkTicketChange();
		}
    	
    }

    /**
     * Load a ticket into the editor.
     * 
     * If an error occurs during loading, an errorbox will pop up.
     * 
     * @param ticketName name of the ticket
     */
    public void LoadTicket(String ticketName) {
        // A load failure, or any Throwable from setTicket, ends in an error box. If loading
        // throws, the previous ticket stays in place.
        String fileName = iTicketBaseName + ticketName;
        try { 
            setTicket(TGFS_TTicket.LoadTicket(fileName), ticketName);
        // basic exception handling
        } catch (Throwable exception) {
            System.out.println(exception);
            exception.printStackTrace();
            ErrorBox(Loc.translate("t2k.ticket.load.error.message") + " " + ticketName);
        }
    }
    
    public void deleteTicket() {
        Object[] options = new Object[] {Loc.translate("applications.caption.YES"), Loc.translate("applications.caption.NO")};
        // Index 0 is the YES option. Closing the dialog returns -1 and deletes nothing.
        if(JOptionPane.showOptionDialog(iFrame, Loc.translate("t2k.ticket.delete.question"), Loc.translate("applications.title.CONFIRM"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]) == 0) {
            deleteTicket(true); 
        } 
        
        // Focus goes back to the list on a Mac whether or not the ticket was deleted.
        if (BG_TUtils.RunningOnMac()) {
            iTicketList.forceFocus();
        }
    }

    public boolean selectTicket(String ticketName) {
        return iTicketList.selectTicket(ticketName);
    }

    /**
     * Pop up an options pane to ask to save the ticket.
     * 
     * @return always true
     */
    public boolean checkTicketChange() {
        
        // With no ticket loaded there is nothing to compare.
        if (iOriginalTicket == null)
            return true;
        
        if (!iCheckTicketChanges)
            return true;
        
        // make sure all options are transfered
        iModel.launch();
        iPanel.launch();
        
        // Only the tickets' Parameters() are compared, so changes elsewhere in the ticket do not
        // trigger the prompt.
        if (!ticketsEqual(iOriginalTicket, iTicket)) {
            Object[] options = new Object[] {Loc.translate("applications.caption.SAVE"), Loc.translate("applications.caption.SAVE_AS"), Loc.translate("t2k.ticket.editor.dont.save")};
    
            int ret = JOptionPane.showOptionDialog(iFrame, 
                                                   Loc.translate("t2k.ticket.save.question") + " " + iTicketName,
                                                   Loc.translate("applications.title.CONFIRM"),
                                                   JOptionPane.YES_NO_CANCEL_OPTION, 
                                                   JOptionPane.QUESTION_MESSAGE, 
                                                   null, 
                                                   options, 
                                                   options[2]);
            
            // 0 is Save, 1 is Save As, and anything else (Don't Save, or -1 for a closed dialog)
            // discards the edits. Don't Save is the default button.
            if (ret == 0) {
                saveTicket();
                if (BG_TUtils.RunningOnMac()) {
                    iTicketList.forceFocus();
                }
                return true;
            } else if (ret == 1) {
                saveTicketAs();
                // The list is refreshed even if the Save As dialog was cancelled.
                iTicketList.update(false);
                if (BG_TUtils.RunningOnMac()) {
                    iTicketList.forceFocus();	
                }
                return true;
            } else { 
                if (BG_TUtils.RunningOnMac()) {
                    iTicketList.forceFocus();
                }
            }
        }
        return true;
    }

    /**
     * Display about pannel.
     */
    public void About() {
        BG_TWelcomeWindow welcome = CreateAboutWin();
        welcome.SetExitOnClick();
        welcome.setVisible(true, false);
    }

    /**
     * Constructs about pannel and returns it handler.
     *
     * @return handler to the about pannel
     */
    private BG_TWelcomeWindow CreateAboutWin() {
        final int imageWidth  = 258;
        final int imageHeight = 33;

        Font font = new Font("Dialog", Font.PLAIN, 10);
        
        BG_TImageIcon ii = new BG_TImageIcon("splash_ticket_editor");
        BG_TWelcomeWindow welcome = new BG_TWelcomeWindow(this.getFrame(), Loc.translate("t2k.ticket.editor"), getVersion(), 
        		ii, imageHeight, imageWidth, font);
        return welcome;
    }

    /**
     * Return the version of the ticket editor.
     * 
     * @return version of the ticket editor
     */
    private String getVersion() {
    	return Loc.translate("t2k.ticket.editor.version") + " 1.0";
    }
    
    /**
     * This method determines the frame that contains this applet.
     * @return a reference to the frame
     */
    private JFrame getFrame() {
        // Prefers the frame given to setFrame. Otherwise it uses the nearest JFrame ancestor, or
        // null if there is none.
        if (iFrame != null) {
            return iFrame;
        } else {
            return ( (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, T2K_TTicketEditor.this));
        }
    }

    /**
     * Rebuild the panel with the data 
     */
    private void setTicket() {
        // Reloads the current ticket into the panel and takes a new snapshot, so the state just
        // saved no longer counts as changed.
        setTicket(iTicket, iTicketName);
    }
    
    /**
     * Enable/Disable the menu items
     * If this is a default ticket then it can't be deleted or renamed
     * 
     * @param enable if true all items are enabled
     */
    private void enableMenuItems(boolean enable) {
        
        // Only one menu set exists: Swing items are checked first, then AWT items. Save and Save
        // As are never disabled here.
        if (iJSaveItem != null) {                            
            iJDeleteItem.setEnabled(enable);              
            iJRenameItem.setEnabled(enable);              
        } else if (iSaveItem != null) {        
            iDeleteItem.setEnabled(enable);   
            iRenameItem.setEnabled(enable);   
        }
    }
    
    /**
     * Rebuild the panel with the data
     * 
     * @param aTicket the ticket object
     * @param aName the name of the ticket
     */
    private void setTicket(AT_TTicket aTicket, String aName) {
    	iTicket = aTicket;
    	iTicketName   = aName;
        
        // Names that MakeValidTicketName rejects, such as "default", disable Delete and Rename.
        enableMenuItems(IsValidTicketName(iTicketName));
        
        // The model gets the new ticket before update() so the panel shows that ticket's values.
        T2K_TMainForTicketEditor aEditableMain = new T2K_TMainForTicketEditor(aTicket);
        iModel.setMain(aEditableMain);
        iModel.update();
        iPanel.update();
        // make sure all options are transfered
        iModel.launch();
        iPanel.launch();
        // The snapshot is taken last, after launch() has transferred the options. A later launch
        // in checkTicketChange then only shows differences the user actually made.
        iOriginalTicket = (AT_TTicket)UTL_TObjectCopier.Copy(aTicket);
    }

    private JMenu BuildJMenu() {
        // get quit action
        T2K_TAction qA = null;
        // The Exit item is added only when there is a frame to close.
        if (this.getFrame() != null)
            qA = new T2K_TAction(sMIExi, Loc.translate("t2k.menu.file.exit"));

        // build menu
        JMenu tempMenu = new JMenu(Loc.translate("t2k.menu.file"));

        // Save, Delete and Rename are kept so enableMenuItems can toggle them.
        iJSaveItem = tempMenu.add(iT2KActions[0]);
        tempMenu.add(iT2KActions[1]);
        tempMenu.addSeparator();
        iJDeleteItem = tempMenu.add(iT2KActions[3]);
        iJRenameItem = tempMenu.add(iT2KActions[2]);

        // add exit action if stand alone
        if (qA != null) {
            tempMenu.addSeparator();
            tempMenu.add(qA);
        }

        return tempMenu;
    }

    /**
     * Builds the awt "default jframe menu bar"
     *
     */
    private void BuildMenu() {

        // get quit action
        T2K_TAction qA = null;
        // The AWT quit item is left out on Mac OS X and when the editor is not inside a JFrame.
        if (!BG_TUtils.RunningOnMacX() && (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, T2K_TTicketEditor.this) != null)
            qA = new T2K_TAction(sMIExi, Loc.translate("t2k.menu.file.exit"));

        // build menu
        iFileMenu = new Menu(Loc.translate("t2k.menu.file"));

        // "Save"
        MenuItem tempMenuItem = new MenuItem((String)iT2KActions[0].getValue("Name"),
                                             new MenuShortcut(KeyEvent.VK_S, false));
        iSaveItem = tempMenuItem;
        tempMenuItem.addActionListener(iT2KActions[0]);
        // The action command mirrors the menu id, but T2K_TAction switches on its own stored id,
        // not on this string.
        tempMenuItem.setActionCommand(String.valueOf(sMISav));
        iFileMenu.add(tempMenuItem);

        // "Save As"
        tempMenuItem = new MenuItem((String)iT2KActions[1].getValue("Name"),
                                    new MenuShortcut(KeyEvent.VK_S, true));
        tempMenuItem.setActionCommand(String.valueOf(sMISavAs));
        tempMenuItem.addActionListener(iT2KActions[1]);
        iFileMenu.add(tempMenuItem);

        iFileMenu.addSeparator();

        // "Delete"
        tempMenuItem = new MenuItem((String)iT2KActions[3].getValue("Name"),
                                    new MenuShortcut(KeyEvent.VK_D, false));
        iDeleteItem = tempMenuItem;
        tempMenuItem.addActionListener(iT2KActions[3]);
        tempMenuItem.setActionCommand(String.valueOf(sMIDel));
        iFileMenu.add(tempMenuItem);

        // "Rename"
        tempMenuItem = new MenuItem((String)iT2KActions[2].getValue("Name"));
        iRenameItem = tempMenuItem;
        tempMenuItem.addActionListener(iT2KActions[2]);
        tempMenuItem.setActionCommand(String.valueOf(sMIRen));
        iFileMenu.add(tempMenuItem);

        // add exit action if stand alone
        if (qA != null) {
            iFileMenu.addSeparator();
            tempMenuItem = new MenuItem(Loc.translate("t2k.menu.file.quit"),
                                        new MenuShortcut(KeyEvent.VK_Q, false));
            tempMenuItem.addActionListener(qA);
            tempMenuItem.setActionCommand(String.valueOf(sMIExi));
            iFileMenu.add(tempMenuItem);
        }
    }
    
    /**
     * Returns all java menu
     *
     * @return array containing the java menu
     */
    private JMenu[] GetJMenus() {

        JMenu[] jResult = new JMenu[1];
        jResult[0] = BuildJMenu();

        return jResult;
    }

    /**
     * Return the awt menu.
     *
     * @return the awt menu
     */
    private Menu[] GetMenus() {
        
        BuildMenu();

        Menu[] result = new Menu[1];
        result[0] = iFileMenu;
        
        return result;
    }

    /** 
     * Display an error message.
     * 
     * @param aError the error message
     * @return return value of the showConfirmDialog 
     * 
     * @see JOptionPane#showConfirmDialog
     */
    private int ErrorBox(String aError) {
        // DEFAULT_OPTION shows a single OK button. The result is 0 for OK or -1 if the dialog is
        // closed.
        return JOptionPane.showConfirmDialog(iFrame, aError, 
                Loc.translate("applications.title.ERROR"), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Delete the current ticket.
     * 
     * @param updateList if true update the list in the ticketlist
     */
    private void deleteTicket(boolean updateList) {
    	deleteTicket(iTicketName, updateList);
    }

    /**
     * Delete a ticket.
     * If an error occurs during deleting, an errorbox will pop up. 
     * 
     * @param aTicketName name of the ticket
     * @param updateList if true update the list in the ticketlist
     */
    private void deleteTicket(String aTicketName, boolean updateList) {
    	// The list is updated only if the delete succeeds, because the update is inside the try.
    	String fileName = iTicketBaseName + aTicketName;
        try { 
            TGFS_TTicket.DeleteTicket(fileName);
            iTicketList.update(updateList);
        // basic exception handling
        } catch (Throwable exception) {
            System.out.println(exception);
            exception.printStackTrace();
            ErrorBox(Loc.translate("t2k.ticket.delete.error.message") + " " + fileName);
        }
    }

    /**
     * Save the current ticket.
     * If an error occurs during saving, an errorbox will pop up. 
     * 
     */
    private void saveTicket() {
    	saveTicket(null);
    }
    
    /**
     * Save a ticket.
     * If an error occurs during saving, an errorbox will pop up. 
     * 
     * @param aTicketName name of the ticket, or null for the current name
     */
    private void saveTicket(String aTicketName) {
    	
    	iLastSaveSucceeded = false;
        // Does nothing if the UI failed to build or no ticket is loaded.
        if (iModel == null || iPanel == null ||  iTicket == null)
            return;

    	String fileName;
    	if (aTicketName == null) {
    		fileName = iTicketBaseName + iTicketName;
    	} else {
    		fileName = iTicketBaseName + aTicketName;
    	}
        try {
            // launch() pushes the panel's current values into iTicket before it is written.
            iModel.launch();
            iPanel.launch();
            TGFS_TTicket.SaveTicket(iTicket, fileName);
            iLastSaveSucceeded = true;
        // basic exception handling
        } catch (Throwable exception) {
            System.out.println(exception);
            exception.printStackTrace();
            ErrorBox(Loc.translate("t2k.ticket.save.error.message") + " " + (aTicketName == null ? iTicketName : aTicketName));
        }
    }
    
    /**
     * Compare the current ticket with the original ticket
     * 
     * @param ticket1 first ticket
     * @param ticket2 second ticket
     * 
     * @return true if the tickets are equal otherwise false
     */
    private boolean ticketsEqual(AT_TTicket ticket1, AT_TTicket ticket2) {
        // Both tickets must be non-null; callers only reach this with a loaded ticket.
        return T2K_TTools.sameContents(ticket1.Parameters(), ticket2.Parameters());
    }
    
    /**
     * Quit the applet.
     * 
     */
    private void quit() {
        Runtime.getRuntime().exit(0);
    }

    /**
     * A single action class for every File menu entry, dispatching on the menu id given at
     * construction.
     */
    class T2K_TAction extends AbstractAction {
        private int iMI;

        T2K_TAction(int aMI, String aName) {
            super(aName);
            iMI = aMI;
        } 

        public void actionPerformed(ActionEvent aE) {
            try {
                switch(iMI) {
                    case sMISav:
                        // Makes sure the last changes to the group properties are synchronized with the modified ticket
                        if (BG_TUtils.RunningOnMac()) {
                            iPanel.forceFocusTransfer();
                        }
                        saveTicket();
                        // Takes a new snapshot so the saved state does not cause a later save
                        // prompt.
                        if (iLastSaveSucceeded) {
                            setTicket();
                        }
                        break;

                    case sMISavAs:
                    	String ticketName = saveTicketAs();
                        if (ticketName != null) {
                        	iCheckTicketChanges = false;
                            iTicketList.update(false);
                            iTicketList.selectTicket(ticketName);
                            if (BG_TUtils.RunningOnMac()) {
                                iTicketList.forceFocus();
                            }
                        	iCheckTicketChanges = true;
                        }
                        break;

                    case sMIRen:
                        ticketName = renameTicketAs();
                        if (ticketName != null) {
                            iTicketList.update(false);
                            iTicketList.selectTicket(ticketName);
                            if (BG_TUtils.RunningOnMac()) {
                                iTicketList.forceFocus();
                            }
                        }
                        break;

                    case sMIDel:
                    	deleteTicket();
                        break;

                    // Exit goes through WINDOW_CLOSING so the same save prompt runs as when the
                    // close button is used.
                    case sMIExi:
                        // Makes sure the last changes to the group properties are synchronized with the modified ticket
                        if (BG_TUtils.RunningOnMac()) {
                            iPanel.forceFocusTransfer();
                        }
                        JFrame theFrame = T2K_TTicketEditor.this.getFrame();
                        theFrame.dispatchEvent(new WindowEvent(theFrame, WindowEvent.WINDOW_CLOSING));
                        break;
                    
                    default:
                        break;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                ErrorBox(exception.toString());
            }
        }
    }

    /**
     * Open save as dialog for saving the ticket.
     * If the dialog is canceled, null is returned.
     * 
     * @return null if the dialog is canceled otherwise the ticketname as entered
     * 
     */
    private String saveTicketAs() {
        if (iSaveDialog == null) {
            String titel    = Loc.translate("applications.title.INFO");     
            String caption  = Loc.translate("applications.caption.SAVE");     
            iSaveDialog = new T2K_TTicketSaveDialog(iFrame, titel, caption);
        }
        // The dialog starts empty each time. It repeats until a valid name is entered or the
        // dialog is cancelled (null).
        iSaveDialog.setText("");
        
        String ticketName = null; 
        while (true) {
        	iSaveDialog.showDialog();
            // get ticketname
            String enteredName = iSaveDialog.getTicketName();
            if (enteredName == null) {								
                return null;
            } else {
            	ticketName = MakeValidTicketName(enteredName);
            	if (ticketName == null) { 
                    ErrorBox(Loc.translate("t2k.ticket.invalid.message") + " " + enteredName); 
                } else {
                    break;
                }
            }
        }
        
        // The ticket is written under the new name, but iTicketName still holds the old name
        // afterwards.
        saveTicket(ticketName);
        return ticketName;
    }
    
    /**
     * Open rename dialog for renaming the ticket.
     * If the dialog is canceled, null is returned.
     * 
     * @return null if the dialog is canceled otherwise the ticketname as entered
     * 
     */
    private String renameTicketAs() {
        if (iRenameDialog == null) {
            String titel    = Loc.translate("applications.title.INFO");     
            String caption = Loc.translate("t2k.ticket.rename.caption");        
            iRenameDialog = new T2K_TTicketSaveDialog(iFrame, titel, caption);
        }
        // The rename dialog is prefilled with the current name, or left empty if there is none.
        String ticketName = "";
        if (iTicketName != null) {
        	ticketName = iTicketName;
        }
        iRenameDialog.setText(ticketName);

        ticketName = null; 
        while (true) {
        	iRenameDialog.showDialog();
            // get ticketname
            String enteredName = iRenameDialog.getTicketName();
            if (enteredName == null) {								
                return null;
            } else {
            	ticketName = MakeValidTicketName(enteredName);
            	if (ticketName == null) { 
                    ErrorBox(Loc.translate("t2k.ticket.invalid.message") + " " + enteredName); 
                } else {
                    break;
                }
            }
        }
        
        // iTicketName still holds the old name here, so deleteTicket(true) removes the old file
        // after the new one is written.
        saveTicket(ticketName);
        // the old ticket is only removed when the save succeeded and the name actually changed
        if (iLastSaveSucceeded && !ticketName.equals(iTicketName)) {
            deleteTicket(true);
        }
        return ticketName;
    }
    
    /**
     * Check if the name equals "default" (not case sensitive)
     * 
     * @param aName ticketname
     * 
     * @return true if the name is default otherwise false
     * 
     */
    private boolean IsDefaultTicketName(String aName) {
        // The name is lowercased and then trimmed, so " DEFAULT " also counts as default.
        return aName.toLowerCase().trim().equals("default");
    }

    /**
     * Check if the name is valid
     * 
     * @param aName ticketname
     * 
     * @return true if the name is valid otherwise false
     * 
     */
    private boolean IsValidTicketName(String aName) {
        return MakeValidTicketName(aName) != null;
    }
    
    /**
     * Valid the name of the ticket
     * If the ticketname is not valid it will return null.
     * Default ticket can't be saved.
     * The separator character "/" is not allowed.
     * 
     * @param aName ticketname
     * 
     * @return null if the name is not valid otherwise the valid name
     * 
     */
    private String MakeValidTicketName(String aName) {
        // The default and "/" checks run on the untrimmed name. For example, "  report " becomes
        // "report", while "a/b" and "   " give null.
        if (aName == null) {
            return null;
        } else if (IsDefaultTicketName(aName)) {
            return null;
        } else if (aName.indexOf("/") >= 0) {
            return null;
        } else {
            aName = aName.trim();
            if (aName.equals("")) {
                return null;
            }
        }
        return aName;
    }
}
