/*
 * Runs a modal Swing dialog where the current user manages named view presets kept on the config
 * server. Presets live in a Hashtable at /Resources/Monitor/UserPreferences that maps a name to a
 * Vector, and each user's startup preset lives in a Hashtable at /Resources/Monitor/Defaults keyed
 * by the user info object. getInstance builds one shared dialog, and showPresetsDialog reloads the
 * names and the startup name before blocking in show(). The button listener then calls the model
 * to save or restore views and writes changed tables back. The static helpers read and write these
 * tables, and when the server reports an illegal path or an unset value they call initCFSEntries
 * to create the missing entries.
 */
package com.ralletor.bg.core.server.monitor.application.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listens to its own preset list so that the Delete, Use-at-startup and OK buttons follow the
 * current selection.
 */
public class UserPreferences extends JDialog implements ListSelectionListener {
    /**
     * Fixed size that getPreferredSize returns, so pack() always sizes the dialog to 320 by 270
     * whatever the contents are.
     */
    private static Dimension sStartUpsize;

    static {
        // Registers the "dialogs" translation database during class initialization, before the
        // static preset names further down and every instance's button labels call Loc.translate.
        Loc.addDatabase("dialogs");
        sStartUpsize = new Dimension(320, 270);
    }

    //-------------------------------------
    // Private member variables:
    //-------------------------------------
    private BG_TUserInfo iCurrentUser;
    /**
     * The dialog's result. It is "" while the dialog is open, null after Cancel, a window close,
     * or OK on the name already recorded, and otherwise the name chosen or just saved.
     */
    private String iNewViewName = null;
    /**
     * Startup preset of the current user, reloaded on every show. It is compared
     * case-insensitively and is null when the user has none.
     */
    private String iStartupName = null;
    //buttons
    private JButton iBOk = new JButton(Loc.translate("dialogs.button.ok"));
    private JButton iBCancel = new JButton(Loc.translate("dialogs.button.cancel"));
    private JButton iBDelete = new JButton(Loc.translate("dialogs.button.delete"));
    private JButton iBSaveCurrent = new JButton(Loc.translate("dialogs.button.savecurrentsettings"));
    private JButton iBUseAtStartup = new JButton(Loc.translate("dialogs.button.useatstartup"));
    private JPanel iPUserPreferences;
    private JList iLUserNames;
    /**
     * Backs the JList. Save and delete change this same vector and then hand it to setListData
     * again.
     */
    private SortVector iPresetNames;
    /**
     * Config server proxy, fetched lazily. It stays null if the lookup in showPresetsDialog fails,
     * and Delete and Use-at-startup try again.
     */
    private CFS_TProxy iCFS = null;
    private IUserPreferencesModel iModel;
    private MyButtonListener iMyButtonListener = new MyButtonListener();
    private MyListCellRenderer iMyListCellRenderer = new MyListCellRenderer();
    //icons
    public static BG_TImageIcon sIStartup = new BG_TImageIcon("preset_default_menu");
    public static BG_TImageIcon sIEmpty = new BG_TImageIcon("empty_22x16pix_menu");
    public static BG_TImageIcon sIBolleke = new BG_TImageIcon("bolleke_menu");
    //-------------------------------------
    // "Singleton" pattern:
    //-------------------------------------
    private static UserPreferences sInstance = null;
    /**
     * Use this method to obtain access to this instance.
     * The dialog is only instantiated when the method is
     * called for the first time.
     */
    public static UserPreferences getInstance(Component aContainer, String aTitle, IUserPreferencesModel aModel) throws Exception {
        // Only the first call uses aContainer and aModel. Later calls just retitle the existing
        // dialog, so the first model and user stay in use.
        if (sInstance == null) {
            // first time call, instantiate new instance:
            Window w = DialogUtil.getWindowForComponent(aContainer);
            // The window found for aContainer must be a Frame, or this cast throws.
            sInstance = new UserPreferences((Frame) w, aTitle, aModel);

        } else {
            // instance already exists, just change title:
            sInstance.setTitle(aTitle);
        }
        return sInstance;
    }

    private UserPreferences(Frame aFrame, String aTitle, IUserPreferencesModel aModel) throws Exception {
        // Modal, so show() blocks the caller until a button handler hides the dialog.
        super(aFrame, aTitle, true);
        iModel = aModel;

        // The user is captured once here, so every startup setting this dialog writes is keyed by
        // this user.
        iCurrentUser = aModel.GetUser();
        Build();
        // Closing is ignored by default and routed through the Cancel button below, so a window
        // close behaves exactly like Cancel.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new CancelOnCloseAdapter(iBCancel));
    }

    /**
     * Overrides the layout's computed size with the fixed startup size.
     */
    public Dimension getPreferredSize() {
        return sStartUpsize;
    }

    /*****************************************************************
     * Build the dialog contents
     *****************************************************************/
    public void Build() {
        // panels
        BG_TGridPanel lPPresetsButtons = new BG_TGridPanel(12, 1, true);
        // The preset buttons stack in one column to the right of the list, and OK and Cancel sit
        // side by side in a row under the separator.
        BG_TGridPanel lPOkCancelButtons = new BG_TGridPanel(10, 2, true);

        // add buttons
        iBUseAtStartup.setIcon(sIStartup);
        // Puts the label text to the left of the startup icon.
        iBUseAtStartup.setHorizontalTextPosition(SwingConstants.LEFT);
        // All five buttons share one listener, which tells them apart by comparing the event
        // source with each field.
        iBSaveCurrent.addActionListener(iMyButtonListener);
        iBDelete.addActionListener(iMyButtonListener);
        iBUseAtStartup.addActionListener(iMyButtonListener);

        iBOk.addActionListener(iMyButtonListener);
        iBCancel.addActionListener(iMyButtonListener);
        lPPresetsButtons.add(0, 0, iBSaveCurrent, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL);
        lPPresetsButtons.add(1, 0, iBUseAtStartup, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL);
        lPPresetsButtons.add(2, 0, iBDelete, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL);
        lPOkCancelButtons.add(0, 0, iBOk, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        lPOkCancelButtons.add(0, 1, iBCancel, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
        // Starts empty; showPresetsDialog fills it each time the dialog opens.
        iLUserNames = new JList();
        iLUserNames.setCellRenderer(iMyListCellRenderer);
        iLUserNames.addListSelectionListener(this);
        JScrollPane jScrollPane = new JScrollPane(iLUserNames);
        //labels
        JLabel lblAllPresets = new JLabel(Loc.translate("dialogs.caption.presets"));
        //main parameters-panel
        iPUserPreferences = new JPanel(new GridBagLayout());
        // Grid rows: 0 holds the caption, 1 holds the list with the button stack beside it in
        // column 1, 2 holds a separator across both columns, and 3 holds OK and Cancel.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        iPUserPreferences.add(lblAllPresets, c);
        c.gridy = 1;
        // Weights of 1.0 give the list's cell all the extra space when the dialog is resized.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        iPUserPreferences.add(jScrollPane, c);
        // Resets the weights so the button column keeps its natural width and does not grow.
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0.0;
        c.weighty = 0.0;
        iPUserPreferences.add(lPPresetsButtons, c);
        c.gridx = 0;
        c.gridy = 2;
        // This gridwidth of 2 carries over to row 3, so the OK/Cancel panel also spans both
        // columns.
        c.gridwidth = 2;
        c.weightx = 1.0;
        c.weighty = 0.1;
        iPUserPreferences.add(new JSeparator(), c);
        c.gridy = 3;
        c.weighty = 0.1;
        iPUserPreferences.add(lPOkCancelButtons, c);
        // add to dialog:
        Container cp = this.getContentPane();
        cp.setLayout(new BorderLayout(5, 5));
        cp.add(BorderLayout.CENTER, iPUserPreferences);
        pack();
    }

    /**
     * Returns the dialog itself. SetParInvisible hides it through this, which ends the modal
     * show() in showPresetsDialog.
     */
    JDialog CalcPar() {
        return this;
    }

    void SetParInvisible() {
        CalcPar().setVisible(false);
    }

    public void showPresetsDialog() {
        try {
            // A failure here is only reported. The lists still load because the static helpers
            // look up their own proxy.
            iCFS = Finder.getConfigServer();
        } catch (Exception e) {
            e.printStackTrace();
            Msg.error(this, Loc.translate("dialogs.caption.couldNotEstablishConnectionWithConfigserver"));
        }
        // "" means nothing has been chosen yet. The OK handler compares the selection against this
        // value.
        iNewViewName = "";
        iPresetNames = GetPresetNames();
        iStartupName = GetStartupPresetsName(iCurrentUser);
        iLUserNames.setListData(iPresetNames);
        // Index 0 holds the system-all entry whenever GetPresetNames reached the server. Selecting
        // it fires valueChanged, which sets the initial button states.
        iLUserNames.setSelectedIndex(0); //select the first preset
        // Blocks because the dialog is modal. After a button hides it, the caller reads
        // getSelectedViewName.
        this.show();
    }

    public String getSelectedViewName() {
        return iNewViewName;
    }

    private class CancelOnCloseAdapter extends WindowAdapter {
        JButton iCancelButton;

        CancelOnCloseAdapter(JButton aCancelButton) {
            super();
            iCancelButton = aCancelButton;
        }

        public void windowClosing(WindowEvent e) {
            // Runs Cancel's action listener, so iNewViewName becomes null and the dialog hides.
            iCancelButton.doClick();
        }
    }

    public void valueChanged(ListSelectionEvent e) {
        // An index of -1 also arrives after Delete clears the selection, which disables OK until
        // another preset is picked.
        if (iLUserNames.getSelectedIndex() != -1) {

            String lStrViewName = (String) iLUserNames.getSelectedValue();
            // The two pseudo presets are matched by exact text and can never be deleted.
            if (lStrViewName.equals(UserPreferences.sSSystemDefault) || lStrViewName.equals(UserPreferences.sSSystemAll)) {
                iBDelete.setEnabled(false);
            } else {
                iBDelete.setEnabled(true);
            }
            // The preset that is already the startup one cannot be set again. The check ignores
            // case, like the renderer's.
            if (lStrViewName.equalsIgnoreCase(iStartupName)) {
                iBUseAtStartup.setEnabled(false);
            } else {
                iBUseAtStartup.setEnabled(true);
            }
            iBOk.setEnabled(true);
        } else {
            iBOk.setEnabled(false);
        }
    }

    class MyListCellRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            // Gives the startup preset the startup icon and every other entry a blank placeholder
            // icon.
            if (value.toString().equalsIgnoreCase(iStartupName)) {
                setIcon(sIStartup);
                setText((value == null) ? "" : value.toString());
            } else {
                setIcon(sIEmpty);
                setText((value == null) ? "" : value.toString());
            }

            setEnabled(list.isEnabled());
            setFont(list.getFont());
            // Uses the look-and-feel focus border for the focused cell and the inherited
            // noFocusBorder otherwise.
            setBorder((cellHasFocus) ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
            return this;
        }
    }


    /**
     * Reads, changes and writes back the whole Defaults table. A missing table starts as a new
     * empty one, and the user's old entry is replaced by aStartupName.
     */
    private void setAsStartupSetting(String aStartupName) {
        try {
            if (iCFS == null) {
                iCFS = Finder.getConfigServer();
            }

            Hashtable lSHash = (Hashtable) iCFS.Get("/Resources/Monitor/Defaults");
            if (lSHash == null) {
                lSHash = new Hashtable();
            }
            if (lSHash.containsKey(iCurrentUser)) {
                lSHash.remove(iCurrentUser);
            }
            lSHash.put(iCurrentUser, aStartupName);
            // Updated here so the renderer and valueChanged treat the new name as the startup one.
            iStartupName = aStartupName;
            iCFS.SetAt("/Resources/Monitor/Defaults", lSHash);
            // Selects the new startup preset again and scrolls it into view.
            iLUserNames.setSelectedValue(aStartupName, true);
        } catch (Exception e) {
            Msg.error(this, Loc.translate("dialogs.error.aproblemoccurredwhilesavingstartupsettings"));
        }
    }

    class MyButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent anActionEvent) {
            // The owner frame if it is a JFrame, otherwise null. It is the parent for the
            // confirmation pane.
            JFrame lFrame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, UserPreferences.this);
	        JButton lButton = (JButton) anActionEvent.getSource();
            if (lButton == iBUseAtStartup) {
                String lStr = (String) iLUserNames.getSelectedValue();
                setAsStartupSetting(lStr);

            } else if (lButton == iBOk) {
                String lStr = (String) iLUserNames.getSelectedValue();
	            // OK on the name already recorded returns null and restores nothing. For example,
	            // after saving "A", iNewViewName is "A", so pressing OK with "A" selected returns
	            // null.
	            if (iNewViewName.equals(lStr)) {
		            iNewViewName = null;
		            SetParInvisible(); // hide dialog
	            } else {
		            iNewViewName = lStr;
		            SetParInvisible(); // hide dialog
		            // Restores the chosen preset's views after the dialog is hidden.
		            iModel.RestoreViews(iNewViewName);
	            }
	        } else if (lButton == iBCancel) {
        	    iNewViewName = null;
        	    SetParInvisible(); // hide dialog
            } else if (lButton == iBDelete) {
                //delete button pressed
                String lStr = (String) iLUserNames.getSelectedValue();
                // Guards the pseudo presets again, even though valueChanged already disables
                // Delete for them.
                if (lStr == null || lStr.equals(sSSystemDefault)) {
                    return;
                } else if (lStr.equals(sSSystemAll)) {
                    return;
                }
                try {
                    if (iCFS == null) {
                        iCFS = Finder.getConfigServer();
                    }
                    // Deletion acts only on names stored in the table. Otherwise nothing happens
                    // and no message is shown.
                    Hashtable lSHash = (Hashtable) iCFS.Get("/Resources/Monitor/UserPreferences");
                    if (lSHash != null) {
                        if (lSHash.containsKey(lStr)) {
                            String[] lStrButtons = {
                                Loc.translate("dialogs.button.ok"),Loc.translate("dialogs.button.cancel")
                            };
                            int lResult = JOptionPane.showOptionDialog(
                                lFrame,
                                Loc.translate("dialogs.caption.areyousureyouwanttodelete", lStr),
                                Loc.translate("dialogs.button.delete"),
                                JOptionPane.DEFAULT_OPTION,
                                JOptionPane.WARNING_MESSAGE,
                                null,
                                lStrButtons,
                                lStrButtons[0]);
                            // Result 0 is the OK option. Cancel, or closing the pane (-1), aborts
                            // without changes.
                            if (lResult == 0) { //ok
                                lSHash.remove(lStr);
                            } else {
                                return;
                            }
                            try {
                                // The whole table is written back. The list changes only after the
                                // write succeeds, and clearing the selection disables OK.
                                iCFS.SetAt("/Resources/Monitor/UserPreferences", lSHash);
                                iLUserNames.clearSelection();
                                if (iPresetNames.contains(lStr)) {
                                    iPresetNames.removeElement(lStr);
                                    iLUserNames.setListData(iPresetNames);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Msg.error(
                                    UserPreferences.this,
                                    Loc.translate(
                                        "dialogs.error.aproblemoccuredwhiletryingtoremovethesettings",
                                        lStr));
                            }
                        } //if containsKey
                    }
                } catch (Exception e) {
                    // Covers a failed proxy lookup or a failed read of the preferences table.
                    Msg.error(UserPreferences.this, Loc.translate("dialogs.error.deletionofuserpreferencefailed", lStr));
                }
            } else if (lButton == iBSaveCurrent) {
                String lNewName;
                //save button pressed
                if (iLUserNames.getSelectedIndex() >= 0) {
                    String lStr = (String) iLUserNames.getSelectedValue();
                    if (lStr.equalsIgnoreCase(UserPreferences.sSSystemDefault) || lStr.equalsIgnoreCase(UserPreferences.sSSystemAll)) {
                        lNewName = ShowSaveDialog("");
                    } else {
                        lNewName = ShowSaveDialog(lStr);
                    }
                } else {
                    lNewName = ShowSaveDialog("");
                }
                // ShowSaveDialog returns null when the user cancels.
                if (lNewName != null) {
                    // A name that exactly matches a pseudo preset is refused and nothing is saved.
                    if (lNewName.equals(UserPreferences.sSSystemDefault) || lNewName.equals(UserPreferences.sSSystemAll)) {
                        Msg.error(UserPreferences.this, Loc.translate("dialogs.error.systemdefault"));
                    } else {
                        iModel.SaveViews(lNewName);
                        // Recording the saved name means a following OK on this same preset
                        // returns null instead of restoring what was just saved.
                        iNewViewName = lNewName;
                        // Adds only names not yet in the list, so overwriting an existing preset
                        // leaves the list unchanged.
                        if (!iPresetNames.contains(lNewName)) {
                            iPresetNames.addElement(lNewName);
                            iLUserNames.setListData(iPresetNames);
                        }
                        iLUserNames.setSelectedValue(lNewName, true);
                    }
                }
            }
        }
    }

    /**
     * Repeats the prompt until the name is non-empty and unused, the user confirms overwriting an
     * existing name, or the user cancels (null). For example, with prefill "A" already stored, OK
     * asks to overwrite; Yes returns "A", and No shows the prompt again.
     */
    private String ShowSaveDialog(String aViewName) {
        JFrame lFrame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, UserPreferences.this);
        String lViewName = aViewName;
        // Forces at least one prompt even when the prefill is already a valid new name.
        boolean lUserInputFalse = true;
        JLabel lblInputDialog = new JLabel(Loc.translate("dialogs.caption.pleaseenteraname"));
        JTextField lInputField = new JTextField();
        lInputField.setText(lViewName);
        // Selects the whole prefill so that typing replaces it.
        lInputField.setSelectionStart(0);
        lInputField.setSelectionEnd(lViewName.length());
        JSeparator lJSep = new JSeparator();
        JPanel lJPInputDialog = new JPanel(new GridBagLayout());
        GridBagConstraints iCurrentGridBagConstraint = new GridBagConstraints();
        iCurrentGridBagConstraint.insets = new Insets(2, 2, 2, 2);
        iCurrentGridBagConstraint.gridx = 0;
        iCurrentGridBagConstraint.gridy = 0;
        iCurrentGridBagConstraint.fill = GridBagConstraints.HORIZONTAL;
        iCurrentGridBagConstraint.weightx = 1;
        lJPInputDialog.add(lblInputDialog, iCurrentGridBagConstraint);
        iCurrentGridBagConstraint.gridy = 1;
        lJPInputDialog.add(lInputField, iCurrentGridBagConstraint);
        iCurrentGridBagConstraint.gridy = 2;
        lJPInputDialog.add(lJSep, iCurrentGridBagConstraint);
        // The same panel and text field are reused on every pass, so the last text typed stays
        // when the prompt reappears.
        Object[] message = {lJPInputDialog};
        String[] lStrButtons = {
            Loc.translate("dialogs.button.ok"),Loc.translate("dialogs.button.cancel")
        };
        String[] lStrButtonsConfirm = {
            Loc.translate("dialogs.button.yes"), Loc.translate("dialogs.button.no")
        };
        // Closing the prompt returns -1, which matches neither branch. The name checked then is
        // still the prefill or an earlier rejected entry, so the prompt appears again.
        while (lUserInputFalse || iPresetNames.contains(lViewName) || lViewName.equals("")) {
            try {
                int lResult = JOptionPane.showOptionDialog(
                    lFrame,
                    message,
                    Loc.translate("dialogs.button.savecurrentsettings"),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    lStrButtons,
                    lStrButtons[0]);
                lUserInputFalse = false;
                if (lResult == 0) {
                    //input is ok
                    lViewName = lInputField.getText();
                    if (iPresetNames.contains(lViewName)) {
                        lResult = JOptionPane.showOptionDialog(
                            lFrame,
                            Loc.translate("dialogs.caption.presetalreadyexistssureyouwanttooverride", lViewName),
                            Loc.translate("dialogs.button.savecurrentsettings"),
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.WARNING_MESSAGE,
                            null,
                            lStrButtonsConfirm,
                            lStrButtonsConfirm[0]);
                        if (lResult == 0) {
                            //yes: overwrite the existing preset
                            break;
                        }
                    }
                    // otherwise the loop condition re-checks the entered name
                } else if (lResult == 1) {
                    //cancelled
                    lViewName = null;
                    break;
                }

            } catch (Exception e) {
                e.printStackTrace();
                Msg.error(
                    UserPreferences.this,
                    Loc.translate("dialogs.error.couldnotopensaveasdialog", e.getMessage()));
            }
        }
        return lViewName;
    }

    /**
     * Localized names of the two pseudo presets. Any stored preset whose name matches this text is
     * treated as a pseudo preset.
     */
    public static String sSSystemDefault = Loc.translate("dialogs.preset.systemdefault");
    public static String sSSystemAll = Loc.translate("dialogs.preset.systemall");

    /**
     * Creates the Resources tree if it is missing, then adds the UserPreferences and Defaults
     * tables under Resources/Monitor if either is absent. A missing Monitor path gets a new tree
     * with both tables.
     */
    public static void initCFSEntries() {
        CFS_TProxy lCFS = Finder.getConfigServer();
        try {
            try {
                // Read only to probe whether the path exists. An illegal-path or unset-value error
                // means it is missing.
                BG_TTree lResult = (BG_TTree) lCFS.Get("Resources");
            } catch (BG_EException e) {
                if (IsCFSError(e)) {
                    lCFS.SetAt("Resources", new BG_TTree());
                } else {
                    e.printStackTrace();
                    Msg.error((Component) null, Loc.translate("dialogs.error.couldnotinitializeconfigsettings"));
                }
            }
            Object lObj = null;
            try {
                BG_TList keys = lCFS.KeysAt("Resources/Monitor");
                // indexOf2 returns -1 when the key is absent from the listing.
                if (keys.indexOf2("UserPreferences") == -1) {
                    lCFS.SetAt("Resources/Monitor/UserPreferences", new Hashtable());
                }
                if (keys.indexOf2("Defaults") == -1) {
                    lCFS.SetAt("Resources/Monitor/Defaults", new Hashtable());
                }
            } catch (BG_EException e) {
                if (IsCFSError(e)) {
                    lCFS.SetAt("Resources/Monitor", new BG_TTree());
                    lCFS.SetAt("Resources/Monitor/Defaults", new Hashtable());
                    lCFS.SetAt("Resources/Monitor/UserPreferences", new Hashtable());
                } else {
                    e.printStackTrace();
                    Msg.error((Component) null, Loc.translate("dialogs.error.couldnotinitializeconfigsettings"));
                }
            }
        } catch (Exception e) {
            Msg.error((Component) null, Loc.translate("dialogs.error.couldnotinitializeconfigsettings"));
        }
    }

    /**
     * Returns the stored names sorted without regard to case, with system-all inserted at 0 and
     * system-default at 1. For example, keys {"b","A"} give [system-all, system-default, "A",
     * "b"]. If the server lookup fails, the vector comes back empty, without even the two pseudo
     * entries.
     */
    public static SortVector GetPresetNames() {
        SortVector lVec = new SortVector(new StringCompareCaseInsensitive());
        Hashtable lHash;
        CFS_TProxy lCFS;
        try {
            lCFS = Finder.getConfigServer();
        } catch (Exception e) {
            Msg.error(
                (Component) null,
                Loc.translate("dialogs.caption.couldNotEstablishConnectionWithConfigserver"));
            return lVec;
        }
        try {
            lHash = (Hashtable) lCFS.Get("/Resources/Monitor/UserPreferences");
            if (lHash != null) {
                Enumeration lKeys = lHash.keys();
                while (lKeys.hasMoreElements()) {
                    lVec.addElement(lKeys.nextElement());
                }
            }
        } catch (BG_EException e) {
            // After the missing entries are created, the result holds only the two pseudo presets.
            if (IsCFSError(e)) {
                initCFSEntries();
            } else {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        lVec.Sort();
        lVec.insertElementAt(UserPreferences.sSSystemAll, 0);
        lVec.insertElementAt(UserPreferences.sSSystemDefault, 1);
        return lVec;
    }

    /**
     * Returns the stored Vector for aName. It returns null when the name is absent, the server is
     * unreachable, or reading fails, including when the table is missing and the lookup ends in
     * the generic catch.
     */
    public static Vector GetPresets(String aName) {
        Vector lValue = null;
        CFS_TProxy lCFS;
        try {
            lCFS = Finder.getConfigServer();
        } catch (Exception e) {
            Msg.error(
                (Component) null,
                Loc.translate("dialogs.caption.couldNotEstablishConnectionWithConfigserver"));
            return lValue;
        }
        try {
            Hashtable lHash = (Hashtable) lCFS.Get("Resources/Monitor/UserPreferences");
            if (lHash.containsKey(aName)) {
                lValue = (Vector) (lHash.get(aName));
            }
        } catch (BG_EException e) {
            if (IsCFSError(e)) {
                initCFSEntries();
            } else {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lValue;
    }

    /**
     * Looks up the user's startup preset name. Keys are BG_TUserInfo objects, so the match depends
     * on that type's equals and hashCode. It returns null when there is no entry or reading fails.
     */
    public static String GetStartupPresetsName(BG_TUserInfo aUser) {
        String lValue = null;
        CFS_TProxy lCFS;
        try {
            lCFS = Finder.getConfigServer();
        } catch (Exception e) {
            Msg.error(
                (Component) null,
                Loc.translate("dialogs.caption.couldNotEstablishConnectionWithConfigserver"));
            return lValue;
        }
        try {
            Hashtable lHash = (Hashtable) lCFS.Get("Resources/Monitor/Defaults");
            if (lHash != null && lHash.containsKey(aUser)) {
                lValue = (String) (lHash.get(aUser));
            }
        } catch (BG_EException e) {
            if (IsCFSError(e)) {
                initCFSEntries();
            } else {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lValue;
    }

    /**
     * Adds aEntries under aName or replaces an entry of that name, then writes the whole table
     * back. On a path error it creates the entries and retries the write once. Other failures only
     * show an error.
     */
    public static void SavePreset(Vector aEntries, String aName) {
        Hashtable test = null;
        CFS_TProxy lCFS;
        try {
            lCFS = Finder.getConfigServer();
        } catch (Exception e) {
            Msg.error(
                (Component) null,
                Loc.translate("dialogs.caption.couldNotEstablishConnectionWithConfigserver"));
            return;
        }
        Hashtable lHash;
        try {
            lHash = (Hashtable) lCFS.Get("Resources/Monitor/UserPreferences");
            if (lHash != null) {
                lHash.put(aName, aEntries);
            } else {
                lHash = new Hashtable();
                lHash.put(aName, aEntries);
            }
            try {
                lCFS.SetAt("Resources/Monitor/UserPreferences", lHash);
            } catch (BG_EException e) {
                if (IsCFSError(e)) {
                    initCFSEntries();
                    lCFS.SetAt("Resources/Monitor/UserPreferences", lHash);
                } else {
                    throw e;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Msg.error((Component) null, Loc.translate("dialogs.error.couldnotsavesettings"));
        }
    }

    /**
     * Only the server's illegal-path and value-not-set subclasses count as "entry missing". Every
     * other error is handled as a real failure.
     */
    private static boolean IsCFSError(BG_EException e) {
        String lSubClass;
        lSubClass = e.GetSubClassName();
        if (lSubClass.equals("CFS_EIllegalPath")) {
            return true;
        }
        if (lSubClass.equals("CFS_EValueNotSet")) {
            return true;
        }
        return false;
    }
}
