/*
 * Holds the option table for a point's automatic action (operator, priority, keep-input-files) and
 * a workflow selector. Subclasses lay out the options button, the workflow label and the selector
 * through the protected getters, and they report the current action type. The options button opens
 * a modal dialog with a copy of the current table. Confirming the dialog replaces the table, and
 * canceling it leaves the table as it was. getAutomaticActionOptions narrows the table to the keys
 * used by the current type, and the point-based overloads read the same keys from a BUC_TPoint.
 * Each workflow change updates the workflow label, which shows a warning when the ticket monitor
 * has no proxy for the chosen ID.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.BG_TUserComboBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITicketProxy;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketPickDialog;
import com.dorviza.server.buc.clt.BUC_TPoint;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Subclasses supply the action type, the destination and the validity test, and they decide where
 * the protected controls appear. The type values "LWF" and "JDF" each select a set of option keys;
 * any other type carries only ActionType.
 */
public abstract class UPLC_TAbstractPointAutomaticActionPanel extends UPLC_TAbstractPointPanel {
    public abstract String getAutomaticActionType();
    public abstract String getAutomaticActionDestination();
    /**
     * Working copy of the option values. A Hashtable cannot hold null values, so a missing
     * "Operator" key means that no operator is set.
     */
    private Hashtable<String, Object> iAutomaticActionOptions;
    private JButton iAutomaticActionOptionsButton;

    private JLabel iWorkflowLabel;
    private WorkflowSelector iWorkflow;

    public UPLC_TAbstractPointAutomaticActionPanel(PL_TProxyProvider iProxyProvider, PL_TJobElement aJobContext) {
        super(iProxyProvider);

        // Automatic actions settings
        iAutomaticActionOptions = new Hashtable<String, Object>();
        // Defaults stay in effect for every key that a later merge does not overwrite.
        iAutomaticActionOptions.put("ActionType", "Non");
        iAutomaticActionOptions.put("Operator", UserInfo.Who().toString2());
        iAutomaticActionOptions.put("Priority", "2");
        iAutomaticActionOptions.put("KeepInputFiles", "N");
        iAutomaticActionOptionsButton = new BG_TButton(Loc.translate("upl.point.options"));
        iAutomaticActionOptionsButton.addActionListener(new AutomaticActionOptionsHandler());

        // Workflow
        iWorkflowLabel = new JLabel(Loc.translate("upl.point.workflow"));
        iWorkflowLabel.setIconTextGap(6);
        iWorkflow = new WorkflowSelector(iProxyProvider, aJobContext);
        // The listener is added once the selector exists, so it reacts to every later
        // setSelectedWorkflow call; nothing is fired for the initial, empty selection.
        iWorkflow.addPropertyChangeListener("workflow", new WorkflowChangeHandler());
    }
    /**
     * Builds a new table that holds only the keys valid for the current type, so keys left over
     * from another type are never returned. Example with the defaults: for "LWF" the result is
     * ActionType "LWF", the current user as Operator and Priority "2"; for "JDF" it is ActionType
     * and KeepInputFiles "N"; for any other type it is ActionType alone.
     */
    public Hashtable<String, Object> getAutomaticActionOptions() {
        Hashtable<String, Object> aOptions = new Hashtable<String, Object>();

        String aType = this.getAutomaticActionType();
        aOptions.put("ActionType", aType);

        if ("LWF".equals(aType)) {
            // Operator is copied only when present, because the key is removed from LWF options
            // that have no operator.
            if (iAutomaticActionOptions.get("Operator") != null) {
                aOptions.put("Operator", iAutomaticActionOptions.get("Operator"));
            }

            aOptions.put("Priority", iAutomaticActionOptions.get("Priority"));
        }
        else if ("JDF".equals(aType)) {
            aOptions.put("KeepInputFiles",
                         iAutomaticActionOptions.get("KeepInputFiles"));
        }

        return aOptions;
    }

    /**
     * Tests whether the automatic action that needs to be configured by
     * the user is properly configured, i.e. whether the fields that need
     * to be set up are properly filled in.
     */
    public abstract boolean isValidAutomaticAction();

    /**
     * A point without an automatic action type is reported as "Non".
     */
    protected String getAutomaticActionType(BUC_TPoint aPoint) {
        return (aPoint.getAc2Type() != null? aPoint.getAc2Type() : "Non");
    }
    /**
     * Follows the same key rules as getAutomaticActionOptions() but reads them from a point, and
     * copies each field only when it is non-null. The result can be passed to
     * setAutomaticActionOptions to load a point's settings into the panel.
     */
    protected Hashtable<String, Object> getAutomaticActionOptions(BUC_TPoint aPoint) {
        String aType = getAutomaticActionType(aPoint);
        Hashtable<String, Object> aOptions = new Hashtable<String, Object>();
        aOptions.put("ActionType", aType);

        if ("LWF".equals(aType)) {
            if (aPoint.getAc2User() != null) {
                aOptions.put("Operator", aPoint.getAc2User());
            }

            if (aPoint.getAc2Prio() != null) {
                aOptions.put("Priority", aPoint.getAc2Prio());
            }
        }
        else if ("JDF".equals(aType)) {
            if (aPoint.getKeepInput() != null) {
                aOptions.put("KeepInputFiles", aPoint.getKeepInput());
            }
        }

        return aOptions;
    }
    /**
     * Merges the given options into the table instead of replacing it, so keys absent from
     * aOptions keep their earlier or default values. An LWF table without an Operator means that
     * no operator is set, so the default user is removed here rather than kept by the merge.
     * Example: merging {ActionType=LWF, Priority=3} leaves Priority at "3" and removes Operator.
     */
    protected void setAutomaticActionOptions(Hashtable<String, Object> aOptions) {
        iAutomaticActionOptions.putAll(aOptions);

        if ("LWF".equals(aOptions.get("ActionType")) && aOptions.get("Operator") == null) {
            iAutomaticActionOptions.remove("Operator");
        }
    }

    protected JButton getAutomaticActionOptionsButton() {
        return iAutomaticActionOptionsButton;
    }
    protected JLabel getWorkflowLabel() {
        return iWorkflowLabel;
    }
    protected WorkflowSelector getWorkflowSelector() {
        return iWorkflow;
    }

    /**
     * Modal editor for the options of one action type. The type is fixed when the dialog is built
     * and decides which controls are shown and which keys yes() writes.
     */
    private static class AutomaticActionOptionsDialog extends BG_TOptionDialog {
        private String iAutomaticActionType;
        private Hashtable<String, Object> iAutomaticActionOptions;

        /**
         * Priority codes in combo-box order: index 0 (low) is "1", index 1 (normal) is "2" and
         * index 2 (high) is "3". This order must match the order of the items added in build().
         */
        private final Vector<String> iPriorities;
        private BG_TUserComboBox iOperator;
        private BG_TComboBox<String> iPriority;
        private BG_TCheckBox iKeepInputFiles;

        public AutomaticActionOptionsDialog(Window aOwner, String aType) {
            super(aOwner);

            iAutomaticActionType = aType;

            iPriorities = new Vector<String>();
            iPriorities.add("1");
            iPriorities.add("2");
            iPriorities.add("3");

            // Uses the same defaults as the panel, so update() has values to show before
            // setAutomaticActionOptions is called.
            iAutomaticActionOptions = new Hashtable<String, Object>();
            iAutomaticActionOptions.put("ActionType", "Non");
            iAutomaticActionOptions.put("Operator", UserInfo.Who().toString2());
            iAutomaticActionOptions.put("Priority", "2");
            iAutomaticActionOptions.put("KeepInputFiles", "N");

            this.setTitle(Loc.translate("upl.point.options.title"));
            this.setModal(true);
            this.setResizable(false);

            // build() must run before update() because update() sets the controls that build()
            // creates. The minimum size is set after pack(), so the dialog cannot be shrunk below
            // its content.
            this.build();
            this.getYesButton().setVisible(true);
            this.getCancelButton().setVisible(true);
            this.update();

            pack();
            this.setMinimumSize(this.getSize());
            this.setLocationRelativeTo(null);
        }

        public void setAutomaticActionOptions(Hashtable<String, Object> aOptions) {
            iAutomaticActionOptions.putAll(aOptions);

            // Drop the default operator when a Local Workflow action comes without one
            if ("LWF".equals(aOptions.get("ActionType")) && aOptions.get("Operator") == null) {
                iAutomaticActionOptions.remove("Operator");
            }

            // Brings the controls back in line with the merged values.
            this.update();
        }
        /**
         * Returns null after cancel(); the caller uses this to tell a canceled dialog from a
         * confirmed one.
         */
        public Hashtable<String, Object> getAutomaticActionOptions() {
            return iAutomaticActionOptions;
        }

        @Override
        public void yes() {
            // Runs before the controls are read, so their current state is what gets stored.
            BG_TSwingUtilities.commitWindow(this);

            // The dialog's own type is always written, so the returned table matches the controls
            // that were shown.
            iAutomaticActionOptions.put("ActionType", iAutomaticActionType);

            if ("LWF".equals(iAutomaticActionType)) {
                BG_TUserInfo aUser = (BG_TUserInfo) iOperator.getSelectedItem();
                // Turns the combo-box index back into its code; for example, "high" at index 2
                // becomes "3".
                String aPriority = iPriorities.get(iPriority.getSelectedIndex());

                if (aUser != null) {
                    iAutomaticActionOptions.put("Operator", aUser.toString2());
                }
                else {
                    // When no user is selected, the key is removed, which keeps the rule that a
                    // missing Operator means no operator.
                    iAutomaticActionOptions.remove("Operator");
                }

                iAutomaticActionOptions.put("Priority", aPriority);
            }
            else if ("JDF".equals(iAutomaticActionType)) {
                String aKeepInputFiles = (iKeepInputFiles.isSelected()? "Y" : "N");
                iAutomaticActionOptions.put("KeepInputFiles", aKeepInputFiles);
            }

            super.yes();
        }
        @Override
        public void cancel() {
            // Dropping the table is how the cancel reaches the caller through
            // getAutomaticActionOptions().
            iAutomaticActionOptions = null;
            super.cancel();
        }

        /**
         * All three controls are created for every type, so update() and yes() can always refer to
         * them. LWF shows only the operator and priority controls, and JDF shows only the check
         * box. Any other type gets no content.
         */
        private void build() {
            iOperator = new BG_TUserComboBox();
            iOperator.setPrototypeDisplayValue(null);
            iPriority = new BG_TComboBox<String>();
            iPriority.addItem(Loc.translate("upl.point.priority.low"));
            iPriority.addItem(Loc.translate("upl.point.priority.normal"));
            iPriority.addItem(Loc.translate("upl.point.priority.high"));

            iKeepInputFiles = new BG_TCheckBox(Loc.translate("upl.point.keepinputfiles"));

            if ("LWF".equals(iAutomaticActionType)) {
                BG_TParameterGroup aPG = new BG_TParameterGroup(true);
                JPanel aPanel = new JPanel();
                aPanel.setOpaque(false);
                aPanel.setLayout(new BoxLayout(aPanel, BoxLayout.PAGE_AXIS));
                aPanel.add(new BG_TParameterContainer(aPG, iOperator, new JLabel(Loc.translate("upl.point.user"))));
                aPanel.add(new BG_TParameterContainer(aPG, iPriority, new JLabel(Loc.translate("upl.point.priority"))));

                JPanel aOptionsPanel = new JPanel();
                aOptionsPanel.setOpaque(false);
                aOptionsPanel.setLayout(new BorderLayout());
                aOptionsPanel.add(aPanel, BorderLayout.PAGE_START);

                this.setContent(aOptionsPanel);
            }
            else if ("JDF".equals(iAutomaticActionType)) {
                JPanel aPanel = new JPanel();
                aPanel.setOpaque(false);
                aPanel.setLayout(new BoxLayout(aPanel, BoxLayout.PAGE_AXIS));
                aPanel.add(iKeepInputFiles);

                JPanel aOptionsPanel = new JPanel();
                aOptionsPanel.setOpaque(false);
                aOptionsPanel.setLayout(new BorderLayout());
                aOptionsPanel.add(aPanel, BorderLayout.PAGE_START);

                this.setContent(aOptionsPanel);
            }
        }
        /**
         * Copies the stored values into the controls. For example, Priority "2" selects index 1,
         * "normal". The check box is ticked only when KeepInputFiles is exactly "Y".
         */
        private void update() {
            if ("LWF".equals(iAutomaticActionType)) {
                BG_TUserInfo aUser = BG_TUserInfo.FromString((String) iAutomaticActionOptions.get("Operator"));
                String aPriority = (String) iAutomaticActionOptions.get("Priority");

                iOperator.setSelectedItem(aUser);
                iPriority.setSelectedIndex(iPriorities.indexOf(aPriority));
            }
            else if ("JDF".equals(iAutomaticActionType)) {
                String aKeepInputFiles = (String) iAutomaticActionOptions.get("KeepInputFiles");
                iKeepInputFiles.setSelected("Y".equals(aKeepInputFiles));
            }
        }
    }
    /**
     * Read-only field with a select button for a workflow ticket. The ticket ID is the selector's
     * value, and the field shows the ticket's name when the ticket is known.
     */
    protected static class WorkflowSelector extends BG_TParameterBox {
        private PL_TProxyProvider iProxyProvider;
        private PL_TJobElement iJobContext;
        private String iTicketID;

        private BG_TTextField iWorkflow;
        private BG_TTextFieldPane iWorkflowContainer;

        public WorkflowSelector(PL_TProxyProvider aProxyProvider, PL_TJobElement aJobContext) {
            super();

            iProxyProvider = aProxyProvider;
            iJobContext = aJobContext;

            iWorkflow = new BG_TTextField(20);
            iWorkflow.setEditable(false);

            JButton iSelectWorkflow = new JButton(Loc.translate("applications.caption.SELECT"));
            iSelectWorkflow.setUI(new BG_TTextFieldButtonUI());
            iSelectWorkflow.addActionListener(new SelectWorkflowHandler());

            iWorkflowContainer = new BG_TTextFieldPane(iWorkflow);
            iWorkflowContainer.addButton(iSelectWorkflow);

            this.setOpaque(false);
            this.add(iWorkflowContainer);
        }

        /**
         * The ID is stored before the event fires, so listeners that call getSelectedWorkflow see
         * the new ID. When the ticket monitor has no proxy for the ID, the field shows the short
         * ticket name instead. As with any Component property change, no "workflow" event is
         * delivered when the old and new IDs are equal and non-null, so choosing the same ticket
         * again does not refresh the label.
         */
        public void setSelectedWorkflow(String aTicketID) {
            String aTicketIDOld = iTicketID;

            iTicketID = aTicketID;

            TGFS_ITicketProxy aTicketProxy = TGFS_TTicketMonitor.getRegisteredInstance(iProxyProvider)
                                                                .getTicketProxy(aTicketID);
            if (aTicketProxy != null) {
                iWorkflow.setText(aTicketProxy.getName());
            }
            else {
                iWorkflow.setText(TGFS_TTicket.ShortTicketName(aTicketID));
            }

            this.firePropertyChange("workflow", aTicketIDOld, iTicketID);
        }
        public String getSelectedWorkflow() {
            return iTicketID;
        }

        @Override
        public int getBaseline(int width, int height) {
            // Passing on the inner pane's baseline lets baseline-aligned layouts line the field up
            // with its label.
            return iWorkflowContainer.getBaseline(width, height);
        }

        private class SelectWorkflowHandler implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                Vector<String> aActionIDs = new Vector<String>();
                aActionIDs.add("swft");

                // Job reference fields: name, location, reference type, reference id
                Object[] aTicketFields = null;
                if (iJobContext != null) {
                    // Five slots are allocated but only the first four are filled, so index 4
                    // stays null. Without a job context, the reference is built from a null array.
                    aTicketFields = new Object[5];

                    aTicketFields[0] = iJobContext.GetWrapper().getName();
                    aTicketFields[2] = BG_TJFRef.sTypeJF;
                    aTicketFields[3] = iJobContext.GetWrapper().getJID();
                    aTicketFields[1] = iJobContext.GetWrapper().getUrl();
                }

                BG_TJFRef aJobContext = new BG_TJFRef(aTicketFields);
                String aSelectedTicket = TGFS_TTicketPickDialog.PickTicket(SwingUtilities.getWindowAncestor(WorkflowSelector.this),
                                                                           Loc.translate("upl.point.selectworkflow"),
                                                                           aJobContext,
                                                                           null,
                                                                           aActionIDs,
                                                                           true,
                                                                           false,
                                                                           false,
                                                                           false);
                // Only a non-null pick replaces the selection, so closing the picker without
                // choosing a ticket keeps the current workflow.
                if (aSelectedTicket != null) {
                    setSelectedWorkflow(aSelectedTicket);
                }
            }
        }
    }

    private class AutomaticActionOptionsHandler implements ActionListener {
         @Override
         public void actionPerformed(ActionEvent aEvent) {
            Window aParent = SwingUtilities.getWindowAncestor(UPLC_TAbstractPointAutomaticActionPanel.this);
            String aType = UPLC_TAbstractPointAutomaticActionPanel.this.getAutomaticActionType();
            // The dialog is built for the type that the subclass reports at the time of the click,
            // so it shows either the LWF or the JDF controls.
            AutomaticActionOptionsDialog iDialog = new AutomaticActionOptionsDialog(aParent, aType);

            // Set the already set options into the dialog
            if (iAutomaticActionOptions != null) {
                // The dialog gets a copy, so its edits do not reach the panel's table unless the
                // dialog is confirmed.
                Hashtable<String, Object> aOptions = new Hashtable<String, Object>(iAutomaticActionOptions);
                iDialog.setAutomaticActionOptions(aOptions);
            }

            // The dialog is modal, so this call blocks until yes or cancel closes it.
            iDialog.setVisible(true);

            // Get the potentially modified options (null when the dialog was canceled)
            Hashtable<String, Object> aOptions = iDialog.getAutomaticActionOptions();
            if (aOptions != null) {
                // On confirm, the panel takes over the dialog's table as a whole, replacing its
                // earlier one.
                iAutomaticActionOptions = aOptions;
            }
         }
     }

    private class WorkflowChangeHandler implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent aEvent) {
            // The new ID comes from the event. If the ticket monitor has no proxy for it, the
            // workflow label gets a warning icon and a tooltip with the short ticket name;
            // otherwise both are cleared.
            String aID = (String) aEvent.getNewValue();
            TGFS_ITicketProxy aTicketProxy = TGFS_TTicketMonitor.getRegisteredInstance(iProxyProvider)
                                                                .getTicketProxy(aID);
            if (aTicketProxy == null) {
                iWorkflowLabel.setIcon(BG_TImageIcon.LoadImageFor("rule-warning"));
                iWorkflowLabel.setToolTipText(Loc.translate("upl.point.workflow.doesnotexist.tooltip",
                                                            TGFS_TTicket.ShortTicketName(aID)));
            }
            else {
                iWorkflowLabel.setIcon(null);
                iWorkflowLabel.setToolTipText(null);
            }
        }
    }
}
