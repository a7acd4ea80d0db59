/*
 * Swing dialog for creating or editing a hot folder. The user picks a folder URL, an owner user,
 * optional idle hours, a poll interval in minutes, a launch priority, and one of three action
 * modes, each edited in its own subpanel: a table of per-file-type rules, one rule for all file
 * types, or a workflow-based rule with an optional move destination. SetProxyProvider and then
 * SetHotFolder load an existing hot folder's configuration Hashtable into the widgets. yes() runs
 * consolidateInto to write the widgets back into that table on the wrapper, passes the wrapper to
 * an optional Delegate, and closes. The combo handler shows only the selected subpanel, and a URL
 * listener rejects existing hot folders and withholds the workflow mode for folders inside a job.
 */
package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin.defaulthf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.hotfolders.rules.pilotplugin.HF_THFWrapper;
import com.ralletor.bg.core.server.hotfolders.server.HF_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.DateSelector.TimeTextField;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TUserComboBox;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPriorityPanel2;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketSaveAsDialog2;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class HF_THFDialog extends BG_TOptionDialog {
    /**
     * Used in both directions for idle hours: SetHotFolder parses the stored "From"/"To" strings
     * with it and consolidateInto formats the time fields with it, so the config holds hour:minute
     * text rather than Date objects.
     */
    private static final SimpleDateFormat sFormat = new SimpleDateFormat("HH:mm");
    /**
     * The three localized mode labels are the combo items themselves, so the chosen mode is
     * identified everywhere by comparing the selection with these strings using equals.
     */
    private static final String sRuleBased = Loc.translate("hf.cb.rulebased");
    private static final String sWFBased = Loc.translate("hf.cb.wfbased");
    private static final String sAllFileTypes = Loc.translate("hf.cb.allfiletypes");

    private BG_TBG_TURL iHFURL;
    private BG_TUserComboBox iUserCombo;
    private JCheckBox iCBIdle;
    private TimeTextField iFrom, iTo;
    /**
     * Wrapper being edited. It is null for a new hot folder until yes() creates one in
     * consolidateInto, and cancel resets it to null.
     */
    private HF_THFWrapper iHotFolder;
    /**
     * Job context. When it is non-null the workflow-based mode is withheld, the browse start point
     * comes from the job's URL, and the rule panels and rule dialogs receive it.
     */
    private J_TJobWrapper iJob;
    private BG_TNumericTextField iPollInterval;
    private TGFS_TPriorityPanel2 iPriorityPanel;
    private JComboBox iCBActions;
    private RuleBasedPanel iRuleBasedPanel;
    private AllFileTypesPanel iAllFileTypesPanel;
    private WorkflowBasedPanel iWFBasedPanel;
    /**
     * Mode-combo listener, registered in build and detached again in dispose.
     */
    private ComboBoxActionHandler iAL = new ComboBoxActionHandler();
    private PL_TProxyProvider iProxyProvider;
    /**
     * Holds the launch priority shared with iPriorityPanel: SetHotFolder stores "priority" in it
     * before refreshing the panel, and consolidateInto reads it back into the config.
     */
    private TaskLaunchOptionsModel iTLOModel;
    /**
     * Optional callback. yes() calls it only after consolidateInto succeeded and before the dialog
     * closes.
     */
    private Delegate iDelegate = null;

    public void SetURLEnabled(boolean enabled) {
        this.iHFURL.setEnabled(enabled);
    }

    /**
     * Confirm handler. The dialog closes only when the URL field yields a folder and
     * consolidateInto returns true. Otherwise it stays open, either after the "select a hot
     * folder" error or after whatever consolidateInto reported.
     */
    public void yes() {
        BG_TURL u = null;
        try {
            // A failure to read the URL field is printed and then handled exactly like an empty
            // field.
            u = this.iHFURL.GetBG_TURL();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        if (u == null) {
            Msg.error(this, Loc.translate("hotfolders.error.selectahotfolder"));
        } else {
            if (consolidateInto(u)) {
                if (iDelegate != null) {
                    iDelegate.persistHotFolder(iHotFolder);
                }
                super.yes();
            }
        }
    }

    public void cancel() {
        // Clearing the wrapper before closing lets the caller tell a cancel from a confirm,
        // because GetHotFolder then returns null.
        this.iHotFolder = null;
        super.cancel();
    }

    public void dispose() {
        // After the window is disposed, the combo listener and the listeners inside the subpanels
        // are detached. The two disposes shown for the file-type and workflow panels have empty
        // bodies.
        super.dispose();
        this.iCBActions.removeActionListener(iAL);
        this.iAL = null;
        this.iRuleBasedPanel.dispose();
        this.iAllFileTypesPanel.dispose();
        this.iWFBasedPanel.dispose();
    }

    /**
     * iTLOModel is created before build because build passes it to the priority panel. The minimum
     * size of 640 by 480 stops pack from shrinking the dialog below that.
     */
    HF_THFDialog(Dialog dialog, String title, J_TJobWrapper job) {
        super(dialog);
        setTitle(title);
        this.iJob = job;
        this.iTLOModel = new TaskLaunchOptionsModel();
        build();
        setMinimumSize(new Dimension(640, 480));
        setLocationRelativeTo(null);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    /**
     * Same setup as the Dialog-owned constructor, with a Frame as owner.
     */
    HF_THFDialog(Frame frame, String title, J_TJobWrapper job) {
        super(frame);
        setTitle(title);
        this.iJob = job;
        this.iTLOModel = new TaskLaunchOptionsModel();
        build();
        setMinimumSize(new Dimension(640, 480));
        setLocationRelativeTo(null);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    /**
     * Both getHFProxy and the URL listener dereference iProxyProvider, so this is called before
     * SetHotFolder loads an existing folder or the user picks a URL. The same provider is passed
     * on to the rule panels of the all-file-types and workflow subpanels.
     */
    void SetProxyProvider(PL_TProxyProvider pp) {
        this.iProxyProvider = pp;
        this.iAllFileTypesPanel.iRulePanel.SetProxyProvider(pp);
        this.iWFBasedPanel.iRulePanel.SetProxyProvider(pp);
    }

    void setDelegate(Delegate delegate) {
        this.iDelegate = delegate;
    }

    /**
     * Loads the widgets from hf, or sets up defaults when hf is null. Afterwards the launch
     * priority is pushed into the priority panel and the dialog is packed.
     */
    void SetHotFolder(HF_THFWrapper hf) {
        Integer priority = null;
        iHotFolder = hf;
        // The workflow mode is removed from the combo when the dialog runs in a job context or
        // when the hot folder reports a job name.
        if ( (iJob != null) || ( (iHotFolder != null) && (iHotFolder.GetJobName() != null))) {
            ( (DefaultComboBoxModel) iCBActions.getModel()).removeElement(sWFBased);
        }
        // New hot folder: browsing starts at the job's URL if there is one, all three panels start
        // empty, the mode defaults to rule-based inside a job and to workflow-based otherwise, and
        // polling defaults to 5 minutes.
        if (iHotFolder == null) {
            if (iJob != null) {
                this.iHFURL.SetBrowseStartPoint(iJob.getUrl(), null);
            } else {
                this.iHFURL.SetBrowseStartPoint(null, null);
            }
            iRuleBasedPanel.SetRules(null, null);
            iWFBasedPanel.SetData(null, null);
            iAllFileTypesPanel.SetData(null, null);
            if (iJob != null) {
                iCBActions.setSelectedItem(sRuleBased);
            } else {
                iCBActions.setSelectedItem(sWFBased);
            }
            this.iPollInterval.setValue(5);
        } else {
            this.iHFURL.update(iHotFolder.GetURL(), null);
            // The stored configuration is fetched through the hot-folder server proxy and may be
            // null, which is handled in the else branch below.
            Hashtable cfg = iHotFolder.GetConfig(getHFProxy());
            if (cfg != null) {
                // Mode precedence: "allfiletypes" wins over "wfbased", which wins over "actions".
                // The panels of the modes not chosen get null data, so switching mode in the
                // dialog starts from an empty editor.
                if (cfg.containsKey("allfiletypes")) {
                    iCBActions.setSelectedItem(sAllFileTypes);
                    iRuleBasedPanel.SetRules(iHotFolder.GetURL(), null);
                    iWFBasedPanel.SetData(iHotFolder.GetURL(), null);
                    iAllFileTypesPanel.SetData(iHotFolder.GetURL(), (Hashtable) cfg.get("allfiletypes"));
                } else if (cfg.containsKey("wfbased")) {
                    iCBActions.setSelectedItem(sWFBased);
                    iRuleBasedPanel.SetRules(iHotFolder.GetURL(), null);
                    iAllFileTypesPanel.SetData(iHotFolder.GetURL(), null);
                    iWFBasedPanel.SetData(iHotFolder.GetURL(), (Hashtable) cfg.get("wfbased"));
                } else {
                    iCBActions.setSelectedItem(sRuleBased);
                    iWFBasedPanel.SetData(iHotFolder.GetURL(), null);
                    iAllFileTypesPanel.SetData(iHotFolder.GetURL(), null);
                    iRuleBasedPanel.SetRules(iHotFolder.GetURL(), (Hashtable) cfg.get("actions"));
                }
                if (cfg.containsKey("User")) {
                    iUserCombo.setSelectedItem(cfg.get("User"));
                }
                // The checkbox is ticked before parsing, so a missing or malformed "From" or "To"
                // value only prints the error and leaves the time fields at their previous values.
                if (cfg.containsKey("IdleTimes")) {
                    Hashtable idlet = (Hashtable) cfg.get("IdleTimes");
                    try {
                        iCBIdle.setSelected(true);
                        String from = (String) idlet.get("From");
                        String to = (String) idlet.get("To");
                        iFrom.setTime(sFormat.parse(from));
                        iTo.setTime(sFormat.parse(to));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    iCBIdle.setSelected(false);
                }
                // The interval is stored in seconds and shown in whole minutes. 300 gives 5, a
                // missing value gives 1, and 30 gives 0, which is raised to 1 to match the field's
                // minimum.
                Integer ii = (Integer) cfg.get("PollInterval");
                int i = ( (ii) != null) ? ( (ii) / 60) : 1;
                if (i <= 0) {
                    i = 1;
                }
                this.iPollInterval.setValue(i);
                priority = (Integer) cfg.get("Priority");
            } else {
                // With no stored config, the panels start empty and the mode follows the same
                // job-based default as a new folder. The poll interval is left as it is.
                iRuleBasedPanel.SetRules(iHotFolder.GetURL(), null);
                iWFBasedPanel.SetData(iHotFolder.GetURL(), null);
                iAllFileTypesPanel.SetData(iHotFolder.GetURL(), null);
                if (iJob != null) {
                    iCBActions.setSelectedItem(sRuleBased);
                } else {
                    iCBActions.setSelectedItem(sWFBased);
                }
            }
        }
        // Without a stored priority the normal priority constant is used, so the priority panel
        // always has a value to show.
        Object prio = priority;
        if (prio == null) {
            prio = TGFS_ITaskLaunchOptionsModel.sNormalPriority;
        }
        iTLOModel.SetLaunchOption("priority", prio);
        // Makes the priority panel reread iTLOModel so it displays the value just stored.
        iPriorityPanel.TaskLaunchOptionsChanged(null, null);
        pack();
    }

    HF_THFWrapper GetHotFolder() {
        return iHotFolder;
    }

    /**
     * Creates every widget, lays them out in one GridBagLayout grid, and wires the listeners. It
     * runs from the constructors, so iHotFolder is still null here.
     */
    private void build() {
        Loc.addDatabase("tgf");
        iAL = new ComboBoxActionHandler();
        // The field is restricted to directories, because a hot folder is a watched folder.
        iHFURL = new BG_TBG_TURL(false, false, false, false);
        iHFURL.SetDirOnly(true);
        iHFURL.SetBrowseStartPoint( (iHotFolder == null)
                                   ? (null)
                                   : (iHotFolder.GetURL()), null);
        // Runs whenever the URL field changes. It validates the folder, adjusts whether the
        // workflow mode is offered, and passes the resulting URL to the two rule-panel subpanels.
        iHFURL.AddOutputSpecChangeListener(new BG_IBG_TURLChangeListener() {
            public void OutputSpecChanged(BG_TURL turl, String opt) {
                if (turl != null) {
                    // Re-selecting the folder this dialog already edits is not a conflict, so no
                    // checks run and the subpanels are not updated.
                    if ( (iHotFolder != null) && turl.toString().equals(iHotFolder.GetURL().toString())) {
                        return;
                    }
                    HF_TProxy proxy = getHFProxy();
                    try {
                        // A folder that already is a hot folder is refused: the field is cleared
                        // and turl becomes null, which is what the subpanels then receive. A proxy
                        // failure is printed and the folder is accepted.
                        if (proxy.IsHotFolder(turl)) {
                            Msg.error(HF_THFDialog.this, Loc.translate("hf.err.ALREADY_HF"));
                            iHFURL.update(null, null);
                            turl = null;
                        }
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                    if (iJob == null) {
                        DefaultComboBoxModel model = (DefaultComboBoxModel) iCBActions.getModel();
                        try {
                            // Only without a job context: the first element of the InsideJob
                            // result says whether the folder lies inside a job. If it does, the
                            // workflow mode is withdrawn; if not, it is offered again.
                            if ( ( (Boolean) iProxyProvider.GetJobProxy().InsideJob(turl, false).get(0)).booleanValue()) {
                                if (model.getIndexOf(sWFBased) >= 0) {
                                    // If the workflow mode is the current selection, the combo is
                                    // switched to rule-based and the panels are swapped before the
                                    // item is removed, so the selection never points at a removed
                                    // item.
                                    Object selected = iCBActions.getSelectedItem();
                                    if (sWFBased.equals(selected)) {
                                        iCBActions.setSelectedItem(sRuleBased);
                                        iRuleBasedPanel.setVisible(true);
                                        iAllFileTypesPanel.setVisible(false);
                                        iWFBasedPanel.setVisible(false);
                                        pack();
                                    }
                                    model.removeElement(sWFBased);
                                }
                            } else if (model.getIndexOf(sWFBased) < 0) {
                                model.addElement(sWFBased);
                            }
                        } catch (Throwable ignore) {
                            ignore.printStackTrace();
                        }
                    }
                } else if (iJob == null) {
                    DefaultComboBoxModel model = (DefaultComboBoxModel) iCBActions.getModel();
                    if (model.getIndexOf(sWFBased) < 0) {
                        model.addElement(sWFBased);
                    }
                }
                iAllFileTypesPanel.setHotfolderURL(turl);
                iWFBasedPanel.setHotfolderURL(turl);
            }
        });
        iUserCombo = new BG_TUserComboBox();
        // The owner defaults to the user currently logged in.
        iUserCombo.setSelectedItem(UserInfo.Who());
        iUserCombo.setMinimumSize(iUserCombo.getPreferredSize());
        iFrom = new TimeTextField();
        // Both idle-time fields start at the current time and stay disabled until the idle
        // checkbox is ticked.
        iFrom.setTime(new Date());
        iFrom.setEnabled(false);
        iTo = new TimeTextField();
        iTo.setTime(new Date());
        iTo.setEnabled(false);
        iFrom.setMinimumSize(iFrom.getPreferredSize());
        iTo.setMinimumSize(iTo.getPreferredSize());

        //===============PollInterval
        iPollInterval = new BG_TNumericTextField(4);
        // A DecimalFormat that reports no grouping, so a value such as 1000 is shown without a
        // thousands separator.
        iPollInterval.setFormat(new DecimalFormat() {
            public boolean isGroupingUsed() {
                return false;
            }
        });
        // Whole minutes only, with 1 as the smallest value. consolidateInto multiplies the value
        // by 60.
        iPollInterval.setMin(1);
        iPollInterval.setFloat(false);
        iPollInterval.setMinimumSize(iPollInterval.getPreferredSize());
        //create components
        JLabel pollInterval = new JLabel(Loc.translate("hf.lab.poll"));
        JLabel min = new JLabel(Loc.translate("hf.lab.min"));
        JLabel hfLabel = new JLabel(Loc.translate("hotfolders.label.hotfolder"),
                                    BG_TImageIcon.LoadImageFor("hotfolder_closed-folder"),
                                    SwingConstants.RIGHT);
        JLabel userLabel = new JLabel(Loc.translate("hf.lab.user"));
        iCBIdle = new JCheckBox(Loc.translate("hf.lab.idleduring"));
        iCBIdle.setBorder(null);
        // Keeps the two time fields enabled exactly while the idle checkbox is ticked.
        iCBIdle.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                iFrom.setEnabled(iCBIdle.isSelected());
                iTo.setEnabled(iCBIdle.isSelected());
            }
        });
        BG_TInfoTextArea userHelp = new BG_TInfoTextArea(Loc.translate("hf.lab.userhelp"));
        BG_TInfoTextArea idleHelp = new BG_TInfoTextArea(Loc.translate("hf.lab.idlehelp"));
        BG_TInfoTextArea hfHelp = new BG_TInfoTextArea(Loc.translate("hotfolders.label.hfhelp"));
        //Actions
        JLabel actionsLabel = new JLabel(Loc.translate("hotfolders.label.actions"));
        // The all-file-types label is the first item, so the model starts with it selected. The
        // initial mode is chosen further down, once the panels exist.
        Vector actions = new Vector(4);
        actions.add(sAllFileTypes);
        actions.add(sRuleBased);
        actions.add(sWFBased);
        iCBActions = new JComboBox(new DefaultComboBoxModel(actions));
        iCBActions.setActionCommand("actions");
        iCBActions.addActionListener(iAL);
        iCBActions.setMinimumSize(iCBActions.getPreferredSize());
        // Priority
        JLabel priorityLabel = new JLabel(Loc.translate("tgf.caption.PRIORITY"));
        iPriorityPanel = new TGFS_TPriorityPanel2(iTLOModel);
        iPriorityPanel.setMinimumSize(iPriorityPanel.getPreferredSize());

        //create subpanels;
        iAllFileTypesPanel = new AllFileTypesPanel();
        iRuleBasedPanel = new RuleBasedPanel();
        iWFBasedPanel = new WorkflowBasedPanel();

        // wLeft becomes the widest label of the main grid or of the two rule-panel subpanels. It
        // is then given to all three subpanels so their labels line up with the main grid's label
        // column.
        int wLeft = hfLabel.getPreferredSize().width;
        if (userLabel.getPreferredSize().width > wLeft) {
            wLeft = userLabel.getPreferredSize().width;
        }
        if (iCBIdle.getPreferredSize().width > wLeft) {
            wLeft = iCBIdle.getPreferredSize().width;
        }
        if (pollInterval.getPreferredSize().width > wLeft) {
            wLeft = pollInterval.getPreferredSize().width;
        }
        if (priorityLabel.getPreferredSize().width > wLeft) {
            wLeft = priorityLabel.getPreferredSize().width;
        }
        if (actionsLabel.getPreferredSize().width > wLeft) {
            wLeft = actionsLabel.getPreferredSize().width;
        }
        if (iAllFileTypesPanel.getPreferredLabelColumnWidth() > wLeft) {
            wLeft = iAllFileTypesPanel.getPreferredLabelColumnWidth();
        }
        if (iWFBasedPanel.getPreferredLabelColumnWidth() > wLeft) {
            wLeft = iWFBasedPanel.getPreferredLabelColumnWidth();
        }
        iAllFileTypesPanel.setMinimumLabelColumnWidth(wLeft);
        iRuleBasedPanel.setMinimumLabelColumnWidth(wLeft);
        iWFBasedPanel.setMinimumLabelColumnWidth(wLeft);

        //Buttons
        getYesButton().setVisible(true);
        getYesButton().setText(Loc.translate("hotfolders.button.ok"));
        getCancelButton().setVisible(true);

        //Constraints
        GridBagConstraints cLabel = new GridBagConstraints();
        cLabel.insets = new Insets(11, 6, 0, 0);
        cLabel.anchor = GridBagConstraints.EAST;

        GridBagConstraints labelIntTime = new GridBagConstraints();
        labelIntTime.insets = new Insets(11, 6, 0, 0);
        labelIntTime.anchor = GridBagConstraints.WEST;

        // Help texts sit in column 1, under the field they describe, and fill the rest of their
        // row.
        GridBagConstraints cHelp = new GridBagConstraints();
        cHelp.gridx = 1;
        cHelp.gridwidth = GridBagConstraints.REMAINDER;
        cHelp.insets = new Insets(2, 11, 0, 0);
        cHelp.anchor = GridBagConstraints.NORTHEAST;
        cHelp.weightx = 1;
        cHelp.fill = GridBagConstraints.HORIZONTAL;

        // REMAINDER ends the row after this cell, so each field finishes its label row.
        GridBagConstraints cWrappedField = new GridBagConstraints();
        cWrappedField.insets = new Insets(11, 6, 0, 0);
        cWrappedField.anchor = GridBagConstraints.WEST;
        //assign gridwidth the value REMAINDER if it is the last item in the row.
        cWrappedField.gridwidth = GridBagConstraints.REMAINDER;
        cWrappedField.weightx = 1;

        // Lets the main grid fill the content panel in both directions.
        GridBagConstraints cField = new GridBagConstraints();
        cField.weightx = 1;
        cField.weighty = 1;
        cField.fill = GridBagConstraints.BOTH;
        cField.anchor = GridBagConstraints.NORTHWEST;
        cField.gridwidth = GridBagConstraints.REMAINDER;
        cField.insets = new Insets(11, 6, 0, 0);

        // Each mode subpanel gets its own full-width row and takes the spare vertical space. Only
        // the visible one shows.
        GridBagConstraints cRules = new GridBagConstraints();
        cRules.weightx = 1;
        cRules.weighty = 1;
        cRules.fill = GridBagConstraints.BOTH;
        cRules.anchor = GridBagConstraints.NORTHWEST;
        cRules.gridwidth = GridBagConstraints.REMAINDER;
        cRules.insets = new Insets(11, 6, 0, 0);

        // The URL field stretches horizontally and ends its row.
        GridBagConstraints cCbHF = new GridBagConstraints();
        cCbHF.weightx = 1;
        cCbHF.fill = GridBagConstraints.HORIZONTAL;
        cCbHF.anchor = GridBagConstraints.NORTHWEST;
        cCbHF.gridwidth = GridBagConstraints.REMAINDER;
        cCbHF.insets = new Insets(11, 6, 0, 0);

        GridBagConstraints cac = new GridBagConstraints();
        cac.fill = GridBagConstraints.NONE;
        cac.anchor = GridBagConstraints.EAST;
        cac.gridwidth = GridBagConstraints.REMAINDER;
        cac.insets = new Insets(11, 6, 0, 0);

        //POLL INTERVAL: panel
        JPanel poll = new JPanel();
        poll.setLayout(new BoxLayout(poll, BoxLayout.X_AXIS));
        poll.add(iPollInterval);
        poll.add(Box.createHorizontalStrut(5));
        poll.add(min);
        poll.add(Box.createHorizontalGlue());

        //main Panel
        JPanel data = new JPanel(new GridBagLayout());
        // The first row holds only struts: wLeft wide in column 0 and 5 wide in the rest. They fix
        // the label column at wLeft, matching the indent the subpanels were given above.
        data.add(Box.createHorizontalStrut(wLeft), cLabel);
        data.add(Box.createHorizontalStrut(5), cWrappedField);
        data.add(hfLabel, cLabel);
        data.add(iHFURL, cCbHF);
        data.add(hfHelp, cHelp);
        data.add(userLabel, cLabel);
        data.add(iUserCombo, cWrappedField);
        data.add(userHelp, cHelp);
        // The idle checkbox works as the row label, followed by from-time, "to" label and to-time,
        // all left-anchored.
        data.add(iCBIdle, cLabel);
        data.add(iFrom, labelIntTime);
        data.add(new JLabel(Loc.translate("hf.lab.to")), labelIntTime);
        data.add(iTo, cWrappedField);
        data.add(idleHelp, cHelp);
        data.add(pollInterval, cLabel);
        data.add(poll, cWrappedField);
        data.add(priorityLabel, cLabel);
        data.add(iPriorityPanel, cWrappedField);
        data.add(actionsLabel, cLabel);
        data.add(iCBActions, cWrappedField);
        data.add(iRuleBasedPanel, cRules);
        data.add(iAllFileTypesPanel, cRules);
        data.add(iWFBasedPanel, cRules);

        JPanel content = new JPanel(new GridBagLayout());
        content.add(data, cField);

        setContent(content);

        // The model starts on the all-file-types item, so selecting rule-based fires the combo
        // handler. The explicit hides that follow set the initial visibility no matter what the
        // handler did.
        iCBActions.setSelectedItem(sRuleBased);

        iAllFileTypesPanel.setVisible(false);
        iWFBasedPanel.setVisible(false);

        pack();
    }

    /**
     * Returns the hot-folder server proxy cached in the proxy provider under its class name. If
     * none is cached, one is created for the provider's host and registered for later calls. If
     * creation fails, the error is printed and null is returned.
     */
    private HF_TProxy getHFProxy() {
        HF_TProxy proxy = (HF_TProxy) iProxyProvider.GetResource("com.ralletor.bg.core.server.hotfolders.server.HF_TProxy");
        if (proxy == null) {
            try {
                proxy = new HF_TProxy(iProxyProvider.GetHost());
                iProxyProvider.RegisterResource("com.ralletor.bg.core.server.hotfolders.server.HF_TProxy", proxy);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return proxy;
    }

    /**
     * Sets the dialog height to its preferred height, both as minimum and as current size, and
     * widens it to at least the preferred width. A narrower wider dialog keeps the user's width.
     * Called after a subpanel swap so the height follows the visible panel.
     */
    private void crop() {
        Dimension pref = getPreferredSize();
        Dimension min = getMinimumSize();
        min.height = pref.height;
        setMinimumSize(min);
        Dimension max = getSize();
        max.height = pref.height;
        if (max.width < pref.width) {
            max.width = pref.width;
        }
        setSize(max);
    }

    /**
     * Copies the widgets into iHotFolder's config, creating the wrapper for a new folder. The
     * steps run in order: URL, user, poll interval, priority, idle times, then the selected mode.
     * Each step calls SetConfig on its own. It returns false when idle times are missing or
     * invalid, or when a panel throws, and any steps already done stay applied to the wrapper.
     */
    private boolean consolidateInto(BG_TURL u) {
        if (iHotFolder != null) {
            // The URL is written only when it differs, so an unchanged folder keeps its existing
            // URL object.
            if (!iHotFolder.GetURL().equals(u)) {
                iHotFolder.SetURL(u);
            }
        } else {
            iHotFolder = new HF_THFWrapper();
            iHotFolder.SetURL(u);
        }
        // The current config is read back from the hot-folder server through the proxy and may be
        // null.
        Hashtable config = iHotFolder.GetConfig(getHFProxy());
        BG_TUserInfo user = (BG_TUserInfo) iUserCombo.getSelectedItem();
        // The owner is written only when it changed. A newly chosen user is added, a cleared user
        // is removed, and a different user replaces the stored one.
        if ( (config != null) && config.containsKey("User")) {
            BG_TUserInfo oldUser = (BG_TUserInfo) config.get("User");
            if ( (oldUser == null) && (user != null)) {
                config.put("User", user);
                iHotFolder.SetConfig(config);
            } else if ( (user == null) && (oldUser != null)) {
                config.remove("User");
                iHotFolder.SetConfig(config);
            } else if (oldUser.equals(user) == false) {
                config.put("User", user);
                iHotFolder.SetConfig(config);
            }
        } else if (user != null) {
            config = new Hashtable(3);
            config.put("User", user);
            iHotFolder.SetConfig(config);
        }
        // Minutes are converted to seconds: 5 gives 300, and an empty field counts as 1 minute,
        // giving 60.
        Number n = (Number) iPollInterval.getValue();
        Integer i = new Integer( ( (n != null)
                                  ? (n.intValue())
                                  : (1)) * 60);
        if (config == null) {
            config = new Hashtable(3);
        }
        config.put("PollInterval", i);
        iHotFolder.SetConfig(config);

        // The priority comes from the shared launch-options model. The normal priority is used if
        // none was set.
        Object prio = iTLOModel.GetLaunchOption("priority");
        if (prio == null) {
            prio = TGFS_ITaskLaunchOptionsModel.sNormalPriority;
        }
        if (config == null) {
            config = new Hashtable(3);
        }
        config.put("Priority", prio);
        iHotFolder.SetConfig(config);

        // Idle times are stored only while the checkbox is ticked. Both times are needed, and they
        // are written as HH:mm strings under "From" and "To".
        if (iCBIdle.isSelected()) {
            try {
                Date dFrom = iFrom.getTime();
                Date dTo = iTo.getTime();
                if ( (dTo == null) || (dFrom == null)) {
                    Msg.error(this, Loc.translate("hf.empty.idletimes"));
                    return false;
                }
                String from = sFormat.format(dFrom);
                String to = sFormat.format(dTo);
                System.out.println("Date from : " + dFrom + "-> formatted: " + from);
                System.out.println("Date   to : " + dTo + "-> formatted: " + to);

                Hashtable idleTimes = new Hashtable(2);
                idleTimes.put("From", from);
                idleTimes.put("To", to);
                if (config == null) {
                    config = new Hashtable(3);
                }
                config.put("IdleTimes", idleTimes);
                iHotFolder.SetConfig(config);
            } catch (ParseException e) {
                e.printStackTrace();
                Msg.error(this, Loc.translate("hf.parse.idletimes", e.getMessage()));
                return false;
            }
        } else if ( (config != null) && config.containsKey("IdleTimes")) {
            config.remove("IdleTimes");
            iHotFolder.SetConfig(config);
        }
        String action = (String) iCBActions.getSelectedItem();
        try {
            // The && order matters: only the selected panel's IsDirty runs, and it commits that
            // panel's editor before GetData or GetRules reads it. A clean panel leaves the stored
            // mode data as it is. Writing one mode's key removes the other two keys.
            if (sRuleBased.equals(action) && iRuleBasedPanel.IsDirty()) {
                if (config == null) {
                    config = new Hashtable();
                }
                Hashtable h = iRuleBasedPanel.GetRules();
                // An empty rules table yields null, which removes the "actions" key instead of
                // storing an empty table.
                if (h != null) {
                    config.put("actions", h);
                } else {
                    config.remove("actions");
                }
                config.remove("allfiletypes");
                config.remove("wfbased");
                iHotFolder.SetConfig(config);
            } else if (sAllFileTypes.equals(action) && iAllFileTypesPanel.IsDirty()) {
                if (config == null) {
                    config = new Hashtable();
                }
                config.put("allfiletypes", iAllFileTypesPanel.GetData());
                config.remove("actions");
                config.remove("wfbased");
                iHotFolder.SetConfig(config);
            } else if (sWFBased.equals(action) && iWFBasedPanel.IsDirty()) {
                if (config == null) {
                    config = new Hashtable();
                }
                config.put("wfbased", iWFBasedPanel.GetData());
                config.remove("allfiletypes");
                config.remove("actions");
                iHotFolder.SetConfig(config);
            }
        } catch (Exception ignore) {
            return false;
        }
        return true;
    }

    //-------------------------------------------------------------------------
    // Utilities
    //
    private static void setEnabledRecursive(JComponent jc, boolean e) {
        Component[] children = jc.getComponents();
        for (int ii = 0; ii < children.length; ii++) {
            if (children[ii] instanceof JComponent) {
                setEnabledRecursive( (JComponent) children[ii], e);
            }
            children[ii].setEnabled(e);
        }
    }

    /**
     * Builds the key under which GetRules stores a rule, from that rule's file types taken in
     * order.
     */
    private static String retrieveKey(String[] ftypes) {
        StringBuffer key = new StringBuffer();
        for (int i = 0; i < ftypes.length; i++) {
            key.append(ftypes[i]);
            if (i < ftypes.length) {
                key.append(",");
            }
        }
        return key.toString();
    }

    /**
     * Panel listing the hot folder rules in a HF_TRulesTable.
     */
    private class RuleBasedPanel extends JPanel
            implements ActionListener, HF_IRuleChangeListener, ListSelectionListener {
        /**
         * Rule table and its four buttons. Add, Modify and Remove change the table, and Export
         * saves the selected rule's ticket.
         */
        private HF_TRulesTable iTable;
        private JButton iBAdd, iBRemove, iBModify, iBExport;
        /**
         * Set by every table change, whether from a button or a rule-change event, and cleared by
         * SetRules. consolidateInto writes the rules back only while it is set.
         */
        private boolean iDirty = false;

        public RuleBasedPanel() {
            Build();
        }

        /**
         * Turns the stored "actions" table into rule wrappers for the table and marks the panel
         * clean. A null table gives whatever empty result DB2Array returns.
         */
        public void SetRules(BG_TURL hfURL, Hashtable<String, Hashtable<String, Object>> r) {
            HF_TRuleWrapper[] wr = HF_TRuleWrapper.DB2Array(hfURL, r);
            iTable.SetRules(hfURL, wr);
            iDirty = false;
        }

        /**
         * Converts every table row back into its Hashtable form, keyed by the rule's file types.
         * It returns null when the table has no rule list, and consolidateInto then drops the
         * "actions" key.
         */
        public Hashtable<String, Hashtable<String, Object>> GetRules() {
            Hashtable r = new Hashtable();
            ArrayList l = iTable.GetRules();
            if (l == null) {
                return null;
            }
            Iterator it = l.iterator();
            while (it.hasNext()) {
                HF_TRuleWrapper wr = (HF_TRuleWrapper) it.next();
                Hashtable h = wr.ToHashtable();
                r.put(retrieveKey(wr.GetFileTypes()), h);
            }
            return r;
        }

        public boolean IsDirty() {
            return iDirty;
        }

        /**
         * The extra 6 pixels match the left inset the main grid puts before its fields, so the
         * table starts under the field column.
         */
        public void setMinimumLabelColumnWidth(int i) {
            setBorder(BorderFactory.createEmptyBorder(0, i + 6, 0, 0));
        }

        /**
         * Dispatches on the button's action command. Add and Modify open the rule dialog under a
         * busy cursor, Remove drops the selected rule, and Export saves the selected rule's
         * ticket.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getActionCommand().equals("add")) {
                BG_TURL u = null;
                try {
                    u = iHFURL.GetBG_TURL();
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
                // A rule can only be added once a folder is chosen, because the rule dialog works
                // relative to that folder's URL.
                if (u == null) {
                    Msg.error(HF_THFDialog.this, Loc.translate("hotfolders.error.firstselecthotfolder"));
                    iHFURL.grabFocus();
                    return;
                }
                BGUtilities.setGlobalBusyOn(HF_THFDialog.this.getContentPane());
                HF_TRuleWrapper rule = ShowNewRuleDialog(Loc.translate("hf.tit.ADD"), null);
                // A null result from the dialog leaves both the table and the dirty flag
                // unchanged.
                if (rule != null) {
                    iDirty = true;
                    iTable.AddRule(rule);
                }
                BGUtilities.setGlobalBusyOff(HF_THFDialog.this.getContentPane());
            } else if (e.getActionCommand().equals("remove")) {
                iTable.RemoveSelectedRule();
                iDirty = true;
            } else if (e.getActionCommand().equals("modify")) {
                HF_TRuleWrapper selected = iTable.GetSelectedRule();
                if (selected == null) {
                    Msg.error(HF_THFDialog.this, Loc.translate("hf.err.selectarule"));
                    return;
                }
                BGUtilities.setGlobalBusyOn(HF_THFDialog.this.getContentPane());
                HF_TRuleWrapper hf = ShowNewRuleDialog(Loc.translate("hf.tit.MODIFY"), selected);
                if (hf != null) {
                    // The dialog works on the selected wrapper itself, so the table only needs to
                    // refresh that row when a result comes back.
                    iTable.ReplaceRule();
                    iDirty = true;
                }
                BGUtilities.setGlobalBusyOff(HF_THFDialog.this.getContentPane());
            } else if (e.getActionCommand().equals("Export")) {
                BGUtilities.setGlobalBusyOn(HF_THFDialog.this.getContentPane());
                try {
                    HF_TRuleWrapper rule = iTable.GetSelectedRule();
                    if (rule == null) {
                        Msg.error(HF_THFDialog.this, Loc.translate("hf.err.selectarule"));
                        return;
                    }
                    Object[] values = null;
                    // Without a job context the reference is built from null values. Inside a job
                    // it carries name, URL, type and job id in slots 0 to 3, with slot 4 left
                    // unset.
                    if (iJob != null) {
                        values = new Object[5];
                        values[0] = iJob.getName();
                        values[2] = BG_TJFRef.sTypeJF;
                        values[3] = iJob.getJID();
                        values[1] = iJob.getUrl();
                    }
                    BG_TJFRef jref = new BG_TJFRef(values);
                    TGFS_TTicketSaveAsDialog2 dlg = new TGFS_TTicketSaveAsDialog2(HF_THFDialog.this,
                            jref,
                            "");
                    Object[] tname = dlg.Show();
                    dlg.dispose();
                    Object op = null;
                    String fn = (String) tname[0];
                    BG_TJFRef jr = (BG_TJFRef) tname[1];
                    if (fn != null) {
                        // Saving needs the ticket-operations permission. Its absence raises a
                        // BG_EUARException, which is reported by the first catch below.
                        if (BG_TPerm.UAR("tgf.ticket.ops") == false) {
                            throw new BG_EUARException("tgf.ticket.ops");
                        }
                        String taskType = rule.GetTaskType().getTaskName();
                        // The full ticket name combines the job id of the reference chosen in the
                        // save dialog (or none), the rule's task type and the entered file name.
                        String name = TGFS_TTicket.MakeFullTicketName( (jr != null)
                                                                      ? (jr.GetJID())
                                                                      : null,
                                                                      taskType,
                                                                      fn);
                        TGFS_TTicket.SaveTicket(rule.GetTicket(), name);
                    }
                } catch (BG_EUARException E) {
                    BG_EUARException.Msg(HF_THFDialog.this, E);
                } catch (Throwable t) {
                    t.printStackTrace();
                    Msg.error(HF_THFDialog.this, Loc.translate("hf.err.EXPORTTIC", t.toString()));
                } finally {
                    BGUtilities.setGlobalBusyOff(HF_THFDialog.this.getContentPane());
                }
            }
        }

        /**
         * Edits made inside the table itself also mark the rules for saving.
         */
        public void RuleChanged(HF_TRuleWrapper wr) {
            iDirty = true;
        }

        /**
         * Remove and Modify need at least one selected row, while Export needs exactly one. With
         * two rows selected, only Export is disabled.
         */
        public void valueChanged(ListSelectionEvent e) {
            if (iTable.getSelectedRow() != -1) {
                iBRemove.setEnabled(true);
                iBModify.setEnabled(true);
                if (iTable.getSelectedRowCount() == 1) {
                    iBExport.setEnabled(true);
                } else {
                    iBExport.setEnabled(false);
                }
            } else {
                iBRemove.setEnabled(false);
                iBModify.setEnabled(false);
                iBExport.setEnabled(false);
            }
        }

        /**
         * Detaches this panel from the table and from every button so it can be collected with the
         * dialog.
         */
        public void dispose() {
            iTable.getSelectionModel().removeListSelectionListener(this);
            iTable.removeRuleChangeListener(this);
            iBModify.removeActionListener(this);
            iBAdd.removeActionListener(this);
            iBRemove.removeActionListener(this);
            iBExport.removeActionListener(this);
        }

        /**
         * Modify, Remove and Export start disabled until valueChanged sees a selection.
         */
        private void Build() {
            iBAdd = new JButton(Loc.translate("hotfolders.button.add"));
            iBAdd.setActionCommand("add");
            iBAdd.addActionListener(this);

            iBModify = new JButton(Loc.translate("hf.ac.modifyrule"));
            iBModify.setActionCommand("modify");
            iBModify.addActionListener(this);
            iBModify.setEnabled(false);

            iBRemove = new JButton(Loc.translate("hotfolders.button.remove"));
            iBRemove.setActionCommand("remove");
            iBRemove.addActionListener(this);
            iBRemove.setEnabled(false);

            iBExport = new JButton(Loc.translate("hf.but.EXPORTTIC"));
            iBExport.addActionListener(this);
            iBExport.setActionCommand("Export");
            iBExport.setEnabled(false);

            iTable = new HF_TRulesTable(true);
            iTable.addRuleChangeListener(this);
            iTable.getSelectionModel().addListSelectionListener(this);
            // A left double-click on a row acts like pressing Modify, including its "select a
            // rule" error when nothing is selected.
            iTable.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if ( (e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() == 2)) {
                        iBModify.doClick();
                    }
                }
            });
            JScrollPane scp = new JScrollPane(iTable);
            scp.getViewport().setBackground(iTable.getBackground());
            setLayout(new GridBagLayout());
            GridBagConstraints cScrollpane = new GridBagConstraints();
            cScrollpane.insets = new Insets(0, 0, 0, 0);
            cScrollpane.fill = GridBagConstraints.BOTH;
            cScrollpane.weightx = 1;
            cScrollpane.weighty = 1;
            cScrollpane.anchor = GridBagConstraints.NORTHWEST;
            // The scroll pane spans four grid rows, so the four buttons, each ending its row,
            // stack down its right side.
            cScrollpane.gridheight = 4;

            GridBagConstraints cButtons = new GridBagConstraints();
            cButtons.insets = new Insets(0, 6, 6, 0);
            cButtons.fill = GridBagConstraints.HORIZONTAL;
            cButtons.weightx = 0;
            cButtons.weighty = 0;
            cButtons.gridwidth = GridBagConstraints.REMAINDER;
            cButtons.anchor = GridBagConstraints.SOUTHEAST;

            GridBagConstraints cLastButton = new GridBagConstraints();
            cLastButton.insets = new Insets(0, 6, 0, 0);
            cLastButton.fill = GridBagConstraints.HORIZONTAL;
            cLastButton.weightx = 0;
            cLastButton.weighty = 0;
            cLastButton.gridwidth = GridBagConstraints.REMAINDER;
            cLastButton.anchor = GridBagConstraints.SOUTHEAST;

            add(scp, cScrollpane);
            add(iBAdd, cButtons);
            add(iBModify, cButtons);
            add(iBRemove, cButtons);
            add(iBExport, cLastButton);
            // The viewport asks for 350 by 50, and the scroll pane's minimum and maximum are both
            // pinned to its preferred size.
            Dimension d = new Dimension(350, 50);
            iTable.setPreferredScrollableViewportSize(d);
            scp.setMinimumSize(scp.getPreferredSize());
            scp.setMaximumSize(scp.getPreferredSize());
        }

        /**
         * Opens the rule dialog for the current folder URL, passing the file types already used by
         * other rules. It returns the dialog's rule after setVisible returns, and callers treat
         * null as nothing to apply.
         */
        private HF_TRuleWrapper ShowNewRuleDialog(String tit, HF_TRuleWrapper origRule) {
            BG_TURL hfURL = null;
            try {
                hfURL = iHFURL.GetBG_TURL();
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            ArrayList foundftypes = GetUsedFileTypes(origRule);
            HF_TRuleDialog rd = new HF_TRuleDialog(HF_THFDialog.this, tit, hfURL, origRule, foundftypes,
                                                   iJob, true, iProxyProvider, false);
            rd.setLocationRelativeTo(null);
            rd.setVisible(true);
            return rd.GetRule();
        }

        /**
         * Collects the file types of every rule except origrule, so an edited rule does not
         * collide with its own types. It returns null when the table has no rule list.
         */
        private ArrayList GetUsedFileTypes(HF_TRuleWrapper origrule) {
            if (iTable.GetRules() == null) {
                return null;
            }
            ArrayList beans = iTable.GetRules();
            Iterator it = beans.iterator();
            ArrayList foundagain = new ArrayList(beans.size());
            while (it.hasNext()) {
                HF_TRuleWrapper rule = (HF_TRuleWrapper) it.next();
                // For Add, origrule is null, so no rule is skipped and every used type is
                // collected.
                if (rule.equals(origrule)) {
                    continue;
                }
                String[] ft = rule.GetFileTypes();
                for (int ii = 0; ii < ft.length; ii++) {
                    foundagain.add(ft[ii]);
                }
            }
            return foundagain;
        }
    }

    /**
     * Single rule applied to all file types, edited in one HF_TRulePanel and stored under the
     * "allfiletypes" config key.
     */
    private class AllFileTypesPanel extends JPanel {
        private boolean iDirty = false;
        private HF_TRuleWrapper iRule;
        private HF_TRulePanel iRulePanel;

        public AllFileTypesPanel() {
            build();
        }

        /**
         * A null table keeps the previously held rule, which is then passed to the rule panel
         * together with the new URL. The panel is marked clean either way.
         */
        public void SetData(BG_TURL url, Hashtable hData) {
            if (hData != null) {
                iRule = new HF_TRuleWrapper(url, null, hData);
            }
            iDirty = false;
            iRulePanel.setContext(url, iRule, iProxyProvider);
        }

        /**
         * Must follow IsDirty, which fetches the edited rule from the rule panel; consolidateInto
         * keeps that order through its && test.
         */
        public Object GetData() {
            return iRule.ToHashtable();
        }

        /**
         * Commits the rule panel's edits first, so the rule read afterwards reflects them. It
         * throws if that commit fails.
         */
        public boolean IsDirty() throws Exception {
            iRulePanel.yes();
            iRule = iRulePanel.GetRule();
            return iDirty || iRule.isDirty();
        }

        public void dispose() {}

        /**
         * Lets build include this panel's label column in wLeft.
         */
        public int getPreferredLabelColumnWidth() {
            return iRulePanel.getPreferredLabelColumnWidth();
        }

        public void setMinimumLabelColumnWidth(int i) {
            iRulePanel.setMinimumLabelColumnWidth(i);
        }

        public void setHotfolderURL(BG_TURL url) {
            iRulePanel.setHotfolderURL(url);
        }

        private void build() {
            iRulePanel = new HF_TRulePanel(iJob, null, false, false);
            setLayout(new GridBagLayout());
            GridBagConstraints cSimple = new GridBagConstraints();
            cSimple.gridwidth = GridBagConstraints.REMAINDER;
            cSimple.weightx = 1;
            cSimple.weighty = 1;
            cSimple.fill = GridBagConstraints.BOTH;
            add(iRulePanel, cSimple);
        }
    }

    /**
     * Workflow-based mode: one rule edited in an HF_TRulePanel plus an optional "move"
     * destination. It implements TGF_IOptions so the move checkbox and destination field read and
     * write their values through getOption and setOption on iModel.
     */
    private class WorkflowBasedPanel extends JPanel implements TGF_IOptions {
        private boolean iDirty = false;
        private HF_TRuleWrapper iRule;
        /**
         * Option values kept apart from the rule: the "move" flag and the destination folder and
         * file entries. GetData merges them over the rule's own table.
         */
        private Hashtable iModel;
        /**
         * Template names for the destination field, loaded on the first SetData and reused
         * afterwards.
         */
        private T_TName iTN;
        private TGC_TCheckBox iCBMoveTo;
        private HF_TURL iMoveDest;
        private HF_TRulePanel iRulePanel;
        /**
         * Constraints of the first label cell, cloned by setMinimumLabelColumnWidth for the strut
         * that sets the label width.
         */
        private GridBagConstraints iLabelConstraints;
        private Component iLabelStrut = null;

        public WorkflowBasedPanel() {
            // iModel has to exist before Build, because Build hands this panel to the checkbox and
            // destination field as their options source. RecallMoveToPanel then disables the
            // destination while "move" is unset.
            iModel = new Hashtable(5);
            Build();
            RecallMoveToPanel();
        }

        /**
         * Copies the rule, the destination folder and file entries, and the move flag out of the
         * stored "wfbased" table. Missing entries keep their current values in iModel, and a
         * missing flag counts as false.
         */
        public void SetData(BG_TURL url, Hashtable hData) {
            if (hData != null) {
                iRule = new HF_TRuleWrapper(url, null, hData);
                Object v;
                String key = iMoveDest.getFolderOptionName();
                if ( (v = hData.get(key)) != null) {
                    iModel.put(key, v);
                }
                key = iMoveDest.getFileOptionName();
                if ( (v = hData.get(key)) != null) {
                    iModel.put(key, v);
                }
                Boolean bmoveTo = (Boolean) hData.get("move");
                if (bmoveTo == null) {
                    bmoveTo = Boolean.FALSE;
                }
                setOption("move", bmoveTo);
            }
            // setOption above marks the panel dirty, so the flag is cleared only after it. Loading
            // stored data therefore does not count as a user change.
            iDirty = false;
            iCBMoveTo.update();
            // The template names are loaded once from the config server's global and user
            // TemplateNames lists. A failure is printed and leaves the names that loaded.
            if (iTN == null) {
                iTN = new T_TName();
                try {
                    CFS_TProxy cfs = iProxyProvider.GetConfigServerProxy();
                    String tsn = cfs.GetServerTreeName().toLowerCase();
                    T_TCFS.FillTempl(iTN, cfs, tsn, "TemplateNames", "global", null);
                    T_TCFS.FillTempl(iTN, cfs, tsn, "TemplateNames", "user", null);
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
            try {
                iMoveDest.allowTemplate(iTN);
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
            iMoveDest.Update();
            iRulePanel.setContext(url, iRule, iProxyProvider);
        }

        /**
         * Must follow IsDirty, which fetches the rule. The option entries are copied over the
         * rule's table, so for any key in both, the iModel value wins.
         */
        public Object GetData() {
            Hashtable data = iRule.ToHashtable();
            if (data == null) {
                data = new Hashtable(5);
            }
            data.putAll(iModel);
            return data;
        }

        /**
         * Commits the rule panel's edits first and throws if that fails. The panel counts as dirty
         * if an option changed or if the rule reports changes.
         */
        public boolean IsDirty() throws Exception {
            iRulePanel.yes();
            iRule = iRulePanel.GetRule();
            return iDirty || iRule.isDirty();
        }

        public Object getOption(String name) {
            return iModel.get(name);
        }

        /**
         * Every call marks the panel dirty, and a null value removes the option. The destination
         * field is then re-enabled or disabled to follow the move flag. Returns the previous
         * value.
         */
        public Object setOption(String name, Object value) {
            Object preval = null;
            iDirty = true;
            if (value != null) {
                preval = iModel.put(name, value);
            } else {
                preval = iModel.remove(name);
            }
            RecallMoveToPanel();
            return preval;
        }

        /**
         * This panel provides no public-parameter model.
         */
        public TGFS_TPublicParametersModel getPublicParametersModel() {
            return null;
        }

        public int getPreferredLabelColumnWidth() {
            return iRulePanel.getPreferredLabelColumnWidth();
        }

        /**
         * Replaces the strut from any earlier call, so repeated calls do not pile up struts in
         * column 0, and passes the width on to the rule panel.
         */
        public void setMinimumLabelColumnWidth(int i) {
            if (iLabelStrut != null) {
                this.remove(iLabelStrut);
            }
            iLabelStrut = Box.createHorizontalStrut(i);
            GridBagConstraints cStrut = (GridBagConstraints) iLabelConstraints.clone();
            cStrut.gridx = 0;
            this.add(iLabelStrut, cStrut);
            iRulePanel.setMinimumLabelColumnWidth(i);
        }

        public void setHotfolderURL(BG_TURL url) {
            iRulePanel.setHotfolderURL(url);
        }

        public void dispose() {}

        /**
         * Only a stored Boolean.TRUE turns the move on. Null or any other value counts as off.
         */
        private boolean IsMoveToOn() {
            return (Boolean.TRUE.equals(getOption("move")));
        }

        /**
         * Layout: an empty label cell with the move checkbox, then an empty label cell with the
         * destination field, then the rule panel filling the rest.
         */
        private void Build() {
            iCBMoveTo = new TGC_TCheckBox(this, Loc.translate("hf.cb.mv"), "move", false);
            iCBMoveTo.setBorder(null);
            // iTN is still null here. SetData later loads the template names and passes them to
            // the field through allowTemplate.
            iMoveDest = new HF_TURL(this, iTN, true);
            iMoveDest.setTextOutputInLabel(Loc.translate("hf.cap.fold"));
            iMoveDest.setTextFileNameLabel(Loc.translate("hf.cap.file"));
            iRulePanel = new HF_TRulePanel(iJob, null, false, true);
            setLayout(new GridBagLayout());
            GridBagConstraints cStrut = new GridBagConstraints();
            cStrut.anchor = GridBagConstraints.EAST;
            cStrut.insets = new Insets(11, 0, 0, 0);
            this.iLabelConstraints = cStrut;
            this.add(new JLabel(), cStrut);

            GridBagConstraints cCheck = new GridBagConstraints();
            cCheck.anchor = GridBagConstraints.WEST;
            cCheck.gridwidth = GridBagConstraints.REMAINDER;
            cCheck.insets = new Insets(11, 6, 0, 0);
            add(iCBMoveTo, cCheck);
            this.add(new JLabel(), cStrut);
            // indent the destination so it lines up with the checkbox text
            Insets checkbox = iCBMoveTo.getInsets();
            Icon JPcheckboxIcon = UIManager.getIcon("CheckBox.icon");
            int map = UIManager.getInt("CheckBox.textIconGap");
            // fileAt is the same object as cCheck. Changing it after add is harmless because
            // GridBagLayout keeps its own copy of the constraints passed to add.
            GridBagConstraints fileAt = cCheck;
            fileAt.weightx = 1;
            fileAt.fill = GridBagConstraints.HORIZONTAL;
            fileAt.insets.left += checkbox.left + JPcheckboxIcon.getIconWidth() + map;
            add(iMoveDest, fileAt);
            // The rule panel drops the indent and also takes the spare vertical space.
            fileAt.insets.left = 0;
            fileAt.weighty = 1;
            fileAt.fill = GridBagConstraints.BOTH;
            add(iRulePanel, fileAt);
        }

        /**
         * Enables the destination field and everything inside it only while the move flag is on.
         */
        private void RecallMoveToPanel() {
            setEnabledRecursive(iMoveDest, IsMoveToOn());
        }
    }

    /**
     * Persistence hook, called by yes() with the consolidated wrapper just before the dialog
     * closes.
     */
    interface Delegate {
        void persistHotFolder(HF_THFWrapper hf);
    }

    /**
     * Shows only the subpanel of the selected mode and then resizes the dialog height to fit it.
     */
    private class ComboBoxActionHandler implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            if (ae.getActionCommand().equals("actions")) {
                String selection = (String) iCBActions.getSelectedItem();
                if (sAllFileTypes.equals(selection)) {
                    iAllFileTypesPanel.setVisible(true);
                    iRuleBasedPanel.setVisible(false);
                    iWFBasedPanel.setVisible(false);
                } else if (sRuleBased.equals(selection)) {
                    iRuleBasedPanel.setVisible(true);
                    iAllFileTypesPanel.setVisible(false);
                    iWFBasedPanel.setVisible(false);
                } else if (sWFBased.equals(selection)) {
                    iWFBasedPanel.setVisible(true);
                    iAllFileTypesPanel.setVisible(false);
                    iRuleBasedPanel.setVisible(false);
                }
                // Each subpanel has a different preferred height, so the dialog height is
                // recomputed after every swap.
                crop();
            }
        }
    }

    /**
     * Map-backed launch options shared between this dialog and the priority panel. Only the
     * "priority" key is used here.
     */
    private class TaskLaunchOptionsModel implements TGFS_ITaskLaunchOptionsModel {
        private Hashtable iData = new Hashtable(4);

        TaskLaunchOptionsModel() {}

        public Object GetLaunchOption(String key) {
            return iData.get(key);
        }

        /**
         * A null value removes the key, so GetLaunchOption then returns null and callers fall back
         * to the normal priority.
         */
        public void SetLaunchOption(String key, Object val) {
            if (val != null) {
                iData.put(key, val);
            } else {
                iData.remove(key);
            }
        }
    }
}
