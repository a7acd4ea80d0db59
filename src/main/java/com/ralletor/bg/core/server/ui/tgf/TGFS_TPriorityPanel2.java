/*
 * Shows a priority combo box and a hold checkbox, plus, outside the simple layout, a hold-until
 * checkbox with a date panel, and keeps them in step with a launch options model. User edits go
 * through the AL1 listener into the model under the keys "priority", "hold" and "holdU". Recall
 * and RecallHU copy model values back into the widgets, detaching AL1 while they set values so
 * those writes are not sent back to the model. RecallHU creates the "holdURef" reference date if
 * it is missing, and hold-until dates are computed against it. launch() stores the final
 * hold-until date.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TReminder;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
* <p> Combines priority and hold options in one panel.
* Listens to the TGFS_ITaskLaunchOptionsModel and recalls its state on launch option changes.</p>
*/
public class TGFS_TPriorityPanel2
extends JPanel
implements PropertyChangeListener, TGFS_ITaskLaunchOptionsListener
{

    /**
     * Builds the simple layout without the last (interactive) priority entry, then hides the label
     * and the hold checkbox so that only the combo box remains visible.
     */
    public TGFS_TPriorityPanel2(TGFS_ITaskLaunchOptionsModel anInOptionsModel) {
        this(anInOptionsModel, true, false);
        iPriorityLabel.setVisible(false);
        iHoldCheckBox.setVisible(false);
    }

    /**
     * Offers the last priority entry when the permission allows the upper entries.
     */
    TGFS_TPriorityPanel2(TGFS_ITaskLaunchOptionsModel anInOptionsModel,
        boolean isSimpleTaskInterface) {
        this(anInOptionsModel, isSimpleTaskInterface, true);
    }

    /**
     * In the simple layout the hold checkbox sits in the first row and no hold-until widgets are
     * created, so iHUCheckBox and iHUDatePanel stay null; the other methods check for that.
     * addInteractive controls whether the last entry of sPriorityChoices is added.
     */
    private TGFS_TPriorityPanel2(TGFS_ITaskLaunchOptionsModel anInOptionsModel,
        boolean isSimpleTaskInterface, boolean addInteractive) {
        iModel = anInOptionsModel;
        iPriorityLabel = new JLabel(Loc.translate("tgf.caption.PRIORITY"));

        iPriorityChoice = new JComboBox();

        iPriorityChoice.setToolTipText(Loc.translate("tgf.tooltip.TaskPriority"));
        // Wraps the default renderer so that each priority entry is drawn with its icon.
        iPriorityChoice.setRenderer(new CBCR1(iPriorityChoice.getRenderer())); //Icons in list

        iHoldCheckBox = new JCheckBox(Loc.translate("tgf.caption.HOLD"), false);
        iHoldCheckBox.setToolTipText(Loc.translate("tgf.tooltip.SubmitInHold"));
        // AL1 dispatches on this action command; the hold-until checkbox uses "hu".
        iHoldCheckBox.setActionCommand("h");
        iHoldCheckBox.setBorder(null);
        iHoldCheckBox.setOpaque(false);

        if (!isSimpleTaskInterface) {
            iHUCheckBox = new JCheckBox(Loc.translate("tgf.cap.HOLDUNTIL"), false);
            iHUCheckBox.setActionCommand("hu");
            iHUCheckBox.setBorder(null);

            iHUDatePanel = new PL_TReminder(null, 1);
        }

        setOpaque(false);

        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;

        gbc.gridy = 0;
        // The gap between the label and the combo box is added only when not running on macOS.
        if (!BG_TSystem.MAC_OS_X) {
            gbc.insets.right = 3;
        }
        gbc.gridx = 0;
        add(iPriorityLabel, gbc);
        gbc.insets.right = 0;
        gbc.gridx = 1;
        add(iPriorityChoice, gbc);

        if (isSimpleTaskInterface) {
            gbc.insets.left += 6;
            gbc.gridx = 2;
            add(iHoldCheckBox, gbc);
        }
        else {
            // In the full layout the hold checkbox goes on row 1, the hold-until checkbox on row 2
            // in column 0, and the date panel on row 2 in column 1, stretched horizontally.
            gbc.insets.top += 4;
            gbc.insets.left = 0;
            gbc.gridx = 0;
            gbc.gridy = 1;
            add(iHoldCheckBox, gbc);

            gbc.anchor = GridBagConstraints.NORTH;
            gbc.gridy = 2;
            add(iHUCheckBox, gbc);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx = 1;
            add(iHUDatePanel, gbc);
        }

        // the higher priorities are offered only if the user has the right for them
        FillPriorityChoice(0, 2);
        // The selected combo index is stored as the priority value, so entries must sit at the
        // same positions as in sPriorityChoices. With 5 choices and addInteractive false, end
        // becomes 4, and indices 2 and 3 are added after 0 and 1.
        if (BG_TPerm.UAR("tgf.priority.high")) {
            int end = TGFS_ITaskLaunchOptionsModel.sPriorityChoices.length;
            if (!addInteractive) {
                --end;
            }
            FillPriorityChoice(2, end);
        }

        // Reset runs before AL1 is attached, so the default selection is not written into the
        // model.
        Reset();
        iAL1 = new AL1();
        iPriorityChoice.addItemListener(iAL1);
        iHoldCheckBox.addActionListener(iAL1);
        if (iHUCheckBox != null) {
            iHUCheckBox.addActionListener(iAL1);
        }

        setMaximumSize(getPreferredSize());
    }

    private void Reset() {
        iPriorityChoice.setSelectedIndex(TGFS_ITaskLaunchOptionsModel.sDefaultPriority);
        iHoldCheckBox.setSelected(false);
        if (iHUCheckBox != null) {
            iHUCheckBox.setSelected(false);
        }
    }

    /**
     * Copies the stored priority index and hold flag into the widgets. A missing hold value counts
     * as false.
     */
    void Recall() {

        Integer prio = (Integer)iModel.GetLaunchOption("priority");
        Boolean hold = (Boolean)iModel.GetLaunchOption("hold");

        if (hold == null) {
            hold = Boolean.FALSE;
        }

        // Without detaching, setSelectedIndex would fire itemStateChanged, which writes "priority"
        // back into the model.
        iPriorityChoice.removeItemListener(iAL1);
        iHoldCheckBox.removeActionListener(iAL1);
        if (iHUCheckBox != null) {
            iHUCheckBox.removeActionListener(iAL1);
        }
        iPriorityChoice.setSelectedIndex(prio.intValue());
        iHoldCheckBox.setSelected(hold.booleanValue());
        iPriorityChoice.addItemListener(iAL1);
        iHoldCheckBox.addActionListener(iAL1);
        if (iHUCheckBox != null) {
            iHUCheckBox.addActionListener(iAL1);
        }
        // Runs after AL1 is reattached because RecallHU does its own detach and reattach.
        RecallHU();
    }

    /**
     * If "holdURef" is missing, stores the current time as the reference. With hold on, the
     * hold-until checkbox is enabled and selected exactly when "holdU" is set, and the date panel
     * shows that date relative to the reference. With hold off, both are disabled.
     */
    private void RecallHU() {
        Date ref = (Date)iModel.GetLaunchOption("holdURef");
        if (ref == null) {
            ref = new Date();
            iModel.SetLaunchOption("holdURef", ref);
        }

        if (iHUCheckBox != null) {
            iHUCheckBox.removeActionListener(iAL1);

            Boolean hold = (Boolean)iModel.GetLaunchOption("hold");
            if (hold == null) {
                hold = Boolean.FALSE;
            }

            if (hold.booleanValue()) {
                iHUCheckBox.setEnabled(true);

                Date holdU = (Date)iModel.GetLaunchOption("holdU");
                iHUCheckBox.setSelected(holdU != null);
                iHUDatePanel.setEnabled(iHUCheckBox.isSelected());
                if (iHUCheckBox.isSelected() && holdU != null) {
                    iHUDatePanel.SetReminderDate(holdU, ref);
                }

            }
            else {
                iHUCheckBox.setEnabled(false);
                iHUDatePanel.setEnabled(false);
            }
            iHUCheckBox.addActionListener(iAL1);
        }
    }

    /**
     * Stores a hold-until date only when the date panel exists, hold is on and the hold-until
     * checkbox is selected. If GetReminderDate throws, the stack trace is printed and the final
     * line stores null.
     */
    void launch() {
        Date holdU = null;
        if (iHUDatePanel != null) {
            Boolean hold = (Boolean)iModel.GetLaunchOption("hold");
            if (hold == null) {
                hold = Boolean.FALSE;
            }

            if (hold.booleanValue()) {
                if (iHUCheckBox.isSelected()) {
                    try {
                        Date ref = (Date)iModel.GetLaunchOption("holdURef");
                        holdU = iHUDatePanel.GetReminderDate(ref);
                        iModel.SetLaunchOption("holdU", holdU);
                    }
                    catch (Throwable thr) {
                        thr.printStackTrace();
                    }
                }
            }
        }
        iModel.SetLaunchOption("holdU", holdU);
    }

    JLabel getPriorityLabel() {
        return iPriorityLabel;
    }

    JComboBox getPriorityChoice() {
        return iPriorityChoice;
    }

    JCheckBox getHoldCheckBox() {
        return iHoldCheckBox;
    }

    @Override
    public void propertyChange(PropertyChangeEvent anInEvent) {
        // Reacts only to the property "A", whose new value must be a Boolean; true disables both
        // the priority choice and the hold checkbox.
        if (!anInEvent.getPropertyName().equals("A")) {
            return;
        }

        boolean newState = !((Boolean)anInEvent.getNewValue()).booleanValue();
        iPriorityChoice.setEnabled(newState);
        iHoldCheckBox.setEnabled(newState);
    }

    /**
     * A change to any key triggers a full Recall.
     */
    @Override
    public void TaskLaunchOptionsChanged(TGFS_ITaskLaunchOptionsModel anInOptionsModel,
        String anInKey) {
        Recall();
    }

    //------------------------------------------------------------
    // private helper:
    //------------------------------------------------------------
    //
    private synchronized void FillPriorityChoice(int aFrom, int aTo) {
        ComboBoxModel model = iPriorityChoice.getModel();
        for (int i = aFrom; i < aTo && i < TGFS_ITaskLaunchOptionsModel.sPriorityChoices.length; i++) {
            boolean found = false;
            String txt = Loc.translate(TGFS_ITaskLaunchOptionsModel.sPriorityChoices[i]);

            for (int j = 0; j < model.getSize(); j++) {
                if (txt.equals(model.getElementAt(j))) {
                    found = true;
                }
            }
            if (!found) {
                iPriorityChoice.addItem(txt);
            }
        }

    }

    //
    //------------------------------------------------------------
    // inner classes:
    //------------------------------------------------------------
    //
    private class AL1 implements ActionListener, ItemListener {

        @Override
        public void actionPerformed(ActionEvent anInEvent) {
            String cmd = anInEvent.getActionCommand();
            // Stores the hold flag as a Boolean; RecallHU below then enables or disables the
            // hold-until widgets to match.
            if (cmd.equals("h")) {
                iModel.SetLaunchOption("hold", iHoldCheckBox.isSelected() ? Boolean.TRUE : Boolean.FALSE);
            }
            else if (cmd.equals("hu")) {
                Date v = null;
                if (iHUCheckBox.isSelected()) {
                    Date holdU = (Date)iModel.GetLaunchOption("holdU");
                    if (holdU == null) {
                        GregorianCalendar cal = new GregorianCalendar();
                        cal.setTime((Date)iModel.GetLaunchOption("holdURef"));
                        cal.add(GregorianCalendar.HOUR_OF_DAY, 1);
                        v = cal.getTime();
                    }
                }
                iModel.SetLaunchOption("holdU", v);
            }
            // Refreshes the hold-until widgets after either command, so turning hold on or off
            // takes effect at once.
            RecallHU();
        }

        @Override
        public void itemStateChanged(ItemEvent anInEvent) {
            // Selecting the interactive priority index disables the hold checkbox, but the stored
            // hold value is left unchanged.
            boolean b = true;

            if (iPriorityChoice.getSelectedIndex() == TGFS_ITaskLaunchOptionsModel.sInteractivePriority.
                intValue()) {
                b = false;
            }

            iHoldCheckBox.setEnabled(b);

            iModel.SetLaunchOption("priority", new Integer(iPriorityChoice.
                getSelectedIndex()));
        }
    }

    private class CBCR1 implements ListCellRenderer {
        public CBCR1(ListCellRenderer aCr) {
            mDelegate = aCr;
        }

        @Override
        public Component getListCellRendererComponent(JList aList, Object anIn, int aX, boolean aY,
            boolean aZ) {
            // The delegate does the normal rendering. An icon is set only when the value is a
            // String and the component is a JLabel; a label with no icon gets null.
            Component c = mDelegate.getListCellRendererComponent(aList, anIn, aX, aY, aZ);

            if ((anIn instanceof String) && (c instanceof JLabel)) {
                BG_TImageIcon ic = GetPrioIcon((String)anIn);
                ((JLabel)c).setIcon(ic);
            }
            return c;
        }

        private ListCellRenderer mDelegate;
    }

    private JLabel iPriorityLabel;
    private JComboBox iPriorityChoice;
    private JCheckBox iHoldCheckBox;
    private JCheckBox iHUCheckBox;
    private PL_TReminder iHUDatePanel;
    private AL1 iAL1;

    private TGFS_ITaskLaunchOptionsModel iModel;

    /**
     * Built on first use, keyed by the translated priority label, and shared by every panel.
     */
    private static Hashtable sPrioIcons;

    /**
     * The first call fills the table from every choice that has an icon name. If loading throws
     * partway, the table stays partly filled and is not rebuilt, because it is no longer null.
     */
    private static BG_TImageIcon GetPrioIcon(String aKey) {
        if (sPrioIcons == null) {
            sPrioIcons = new Hashtable(TGFS_ITaskLaunchOptionsModel.sPriorityChoices.length);
            try {
                for (int i = 0; i < TGFS_ITaskLaunchOptionsModel.sPriorityChoices.length; i++) {
                    if (TGFS_ITaskLaunchOptionsModel.sPriorityIcons[i] != null) {
                        String txt = Loc.translate(TGFS_ITaskLaunchOptionsModel.sPriorityChoices[i]);
                        BG_TImageIcon obj = BG_TImageIcon.LoadImageFor(TGFS_ITaskLaunchOptionsModel.sPriorityIcons[i]);
                        sPrioIcons.put(txt, obj);
                    }
                }
            }
            catch (Throwable thr) {
                thr.printStackTrace();
            }
        }
        return (BG_TImageIcon)sPrioIcons.get(aKey);
    }
}
