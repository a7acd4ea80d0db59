/*
 * Contact editor dialog whose panel adds an approval-role row, with a label and a combo box at
 * grid row 3 below the inherited contact fields. Overriding createContactPanel makes the base
 * constructor build PUB_TApprovalPersonPanel, and the editor's role methods cast iContactPanel to
 * that type. The chosen role lives in iApprovalRole: it is copied from the combo on each selection
 * or on a permanent focus loss, and update() pushes it back into the combo. RoleCBRenderer shows
 * the raw role strings with translated captions.
 */
package com.ralletor.bg.print.publish.panel;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.util.Vector;

/**
 * All four constructors chain to the (owner, title) form, which defaults to no owner and the
 * translated contact title.
 */
class PUB_TApprovalPersonEditor extends PUB_TContactEditor {
    PUB_TApprovalPersonEditor() {
        this((java.awt.Frame) null);
    }

    PUB_TApprovalPersonEditor(java.awt.Frame owner) {
        this(owner, Loc.translate("contact.caption.title"));
    }

    PUB_TApprovalPersonEditor(String title) {
        this((java.awt.Frame) null, title);
    }

    PUB_TApprovalPersonEditor(java.awt.Frame owner, String title) {
        super(owner, title);
    }

    /**
     * The combo is not editable, so update() can select a role only if it appears in the list
     * given here; a role that is not in the list leaves the selection unchanged.
     */
    void setRoles(Vector roles) {
        ((PUB_TApprovalPersonPanel) iContactPanel).setRoles(roles);
    }

    String getApprovalRole() {
        return ((PUB_TApprovalPersonPanel) iContactPanel).getApprovalRole();
    }

    void setApprovalRole(String role) {
        ((PUB_TApprovalPersonPanel) iContactPanel).setApprovalRole(role);
    }

    /**
     * This is called from the base constructor, so the returned panel exists before any code in
     * this class's constructors runs.
     */
    protected PUB_TContactPanel createContactPanel() {
        return new PUB_TApprovalPersonPanel();
    }

    public class PUB_TApprovalPersonPanel extends PUB_TContactPanel implements java.awt.event.ActionListener,
            java.awt.event.FocusListener {
        /**
         * Set to "Obligated" in build; it holds the raw role string, not the displayed caption.
         */
        String iApprovalRole;

        private javax.swing.JLabel iRoleLabel;
        private javax.swing.JComboBox iRoleCombo;

        protected void build() {
            super.build();

            iApprovalRole = "Obligated";

            iRoleLabel = new javax.swing.JLabel(Loc.translate("pub.reviewrole.caption.role"));
            iRoleCombo = new javax.swing.JComboBox();
            iRoleCombo.setRenderer(new RoleCBRenderer());
            iRoleCombo.addActionListener(this);
            iRoleCombo.addFocusListener(this);
        }

        /**
         * The base layout must be a GridBagLayout, or the cast throws ClassCastException; the role
         * row uses row 3, below the inherited rows.
         */
        protected void layoutOnPanel() {
            super.layoutOnPanel();

            java.awt.GridBagLayout gbLayouter = (java.awt.GridBagLayout) getLayout();
            java.awt.GridBagConstraints gbConstraints = new java.awt.GridBagConstraints();

            gbConstraints.anchor = java.awt.GridBagConstraints.WEST;
            gbConstraints.insets = new java.awt.Insets(2, 2, 2, 2);

            gbConstraints.fill = java.awt.GridBagConstraints.NONE;
            gbConstraints.weightx = 0;
            gbConstraints.weighty = 0;
            gbConstraints.gridx = 0;
            gbConstraints.gridy = 3;

            gbLayouter.setConstraints(iRoleLabel, gbConstraints);
            this.add(iRoleLabel);

            gbConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            gbConstraints.weightx = 1;
            gbConstraints.gridx = 1;
            gbConstraints.gridy = 3;

            gbLayouter.setConstraints(iRoleCombo, gbConstraints);
            add(iRoleCombo);
        }

        public void setRoles(Vector roles) {
            // Replacing the model discards the previous role list.
            iRoleCombo.setModel(new javax.swing.DefaultComboBoxModel(roles));
        }

        public String getApprovalRole() {
            return iApprovalRole;
        }

        public void setApprovalRole(String role) {
            iApprovalRole = role;
        }

        /**
         * Pushes the stored role into the combo after the inherited fields refresh.
         */
        public void update() {
            super.update();

            String role = iApprovalRole;
            iRoleCombo.setSelectedItem(role);
        }

        /**
         * If nothing is selected the stored role becomes null.
         */
        private void consolidateApprovalRole() {
            iApprovalRole = (String) iRoleCombo.getSelectedItem();
        }

        public void actionPerformed(ActionEvent e) {
            consolidateApprovalRole();
        }

        public void focusGained(FocusEvent e) {
        }

        /**
         * Temporary focus loss, such as switching windows, is ignored so the role is only
         * committed when focus really leaves the combo.
         */
        public void focusLost(FocusEvent e) {
            if (!e.isTemporary()) {
                consolidateApprovalRole();
            }
        }
    }


    /**
     * Overriding setText catches the text that DefaultListCellRenderer sets for each entry.
     * "Obligated" shows the approve caption, "Informative" the review caption, other strings are
     * shown as they are, and the combo's stored values stay raw.
     */
    class RoleCBRenderer extends javax.swing.DefaultListCellRenderer {
        public void setText(String text) {
            if (text == null) {
                super.setText(Loc.translate("pub.reviewroles.approve"));
            } else {
                String newValue = text;
                if (newValue.equals("Obligated")) {
                    newValue = Loc.translate("pub.reviewroles.approve");
                } else if (newValue.equals("Informative")) {
                    newValue = Loc.translate("pub.reviewroles.review");
                }

                super.setText(newValue);
            }
        }
    }
}
