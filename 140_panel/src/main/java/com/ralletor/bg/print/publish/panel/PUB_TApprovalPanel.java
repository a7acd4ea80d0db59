/*
 * Builds the Swing form for approval-cycle publishing options, bound to a shared
 * PUB_TOptionsModel. It has an approval-cycle group (start checkbox, due-date checkbox and date
 * selector), a status-feedback group offering one task per file or one task for all files, an
 * output-type radio group and a reviewers panel. The constructor first creates every sub-panel and
 * then arranges them with GridBag constraints through the model's addItem helper. update() loads
 * model values into the widgets and ends with checkOptions(), which enables or disables almost
 * everything from the start checkbox. The setVisible methods let callers hide whole sections.
 */
package com.ralletor.bg.print.publish.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDateSelector4;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.print.publish.utils.PUB_TConstants;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class PUB_TApprovalPanel extends JPanel {
    private PUB_TOptionsModel iModel;
    private JPanel iApprovalCyclePanel;
    private TGC_TCheckBox iStartApprovalCycle;
    private JSeparator iSeparator;
    private TGC_TCheckBox iDueDateCB;
    private TGC_TDateSelector4 iOther;
    private JPanel iApprovalStatusPanel;
    private TGC_TLabel iStatusFeedBackInfoLabel1;
    private TGC_TLabel iStatusFeedBackInfoLabel2;
    private TGC_TLabel iMultipleFilesLabel;
    private TGC_TRadioGroup2 iApprovalModeRG;
    private JRadioButton iOneTaskPerFile;
    private JRadioButton iOneTaskForAllFiles;
    private TGC_TRadioGroup iOutputTypePanel;
    /**
     * Hidden filler label in the last row of the approval-cycle group; setVisibleReviewersPanel
     * shows it exactly when the reviewers panel is hidden.
     */
    private JLabel iDummy;
    private PUB_TReviewersPanel iReviewersPanel;

    /**
     * The build methods and iDummy must all run before layoutOnPanel, because the layout code
     * reads these fields and would add null components otherwise.
     */
    public PUB_TApprovalPanel(PUB_TOptionsModel model) {
        iModel = model;

        iApprovalCyclePanel = buildApprovalCyclePanel();
        iApprovalStatusPanel = buildApprovalStatusPanel();
        iOutputTypePanel = buildOutputTypePanel();
        iReviewersPanel = new PUB_TReviewersPanel(iModel);
        iDummy = new JLabel();
        iDummy.setVisible(false);

        layoutOnPanel();
    }

    /**
     * Values and captions pair up by index, so "AllApproved" shows the when-all-approved caption;
     * the selection is stored under the "OutputType" option.
     */
    private TGC_TRadioGroup buildOutputTypePanel() {
        String[] values = new String[2];
        values[0] = "AllApproved";
        values[1] = "ApprovedOnly";
        String[] captions = new String[2];
        captions[0] = Loc.translate("pub.caption.WhenAllApproved");
        captions[1] = Loc.translate("pub.caption.ApprovedOnly");

        return new TGC_TRadioGroup(iModel, "OutputType", values, captions, "pub.caption.nextstep");
    }

    /**
     * The returned group is still empty: the components are only created and kept in fields here,
     * and layoutApprovalCyclePanel adds them later.
     */
    private JPanel buildApprovalCyclePanel() {
        BG_TGroup panel = new BG_TGroup("pub.caption.approvalcycle");
        panel.setBorder(BorderFactory.createCompoundBorder(panel.getBorder(),
                BorderFactory.createEmptyBorder(0, 3, 0, 3)));

        iStartApprovalCycle = new TGC_TCheckBox(iModel, Loc.translate("pub.caption.startapprovalcycle"),
                "RequestApproval", false);
        iStartApprovalCycle.addActionListener(new ApprovalCycleListener());
        iSeparator = new JSeparator();
        iDueDateCB = new TGC_TCheckBox(iModel, Loc.translate("pub.caption.duedate"), "RequestDueDate", false);
        iDueDateCB.setVerticalAlignment(SwingConstants.TOP);
        // Toggling the due-date checkbox re-runs checkOptions, so the date selector is enabled
        // only while both this box and the start box are checked.
        iDueDateCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                checkOptions();
            }
        });
        iOther = new TGC_TDateSelector4(iModel, "ApprovalDueDate");

        return panel;
    }

    private JPanel buildApprovalStatusPanel() {
        BG_TGroup panel = new BG_TGroup("pub.caption.statusfeedback");
        panel.setBorder(BorderFactory.createCompoundBorder(panel.getBorder(),
                BorderFactory.createEmptyBorder(0, 3, 0, 3)));

        iStatusFeedBackInfoLabel1 = new TGC_TLabel(Loc.translate("pub.caption.statusfeedbackinfo1"));
        iStatusFeedBackInfoLabel2 = new TGC_TLabel(Loc.translate("pub.caption.statusfeedbackinfo2"));
        iMultipleFilesLabel = new TGC_TLabel(Loc.translate("pub.caption.multiplefiles"));
        // Index 0 is one task for all files and index 1 is one task per file; the
        // GetRadioButtons()[1] and [0] lookups below depend on this order.
        Integer[] vals = new Integer[2];
        vals[0] = PUB_TConstants.sOneTaskForAllFiles;
        vals[1] = PUB_TConstants.sOneTaskPerFile;
        String[] captions = new String[2];
        captions[0] = Loc.translate("pub.caption.onetaskforallfiles");
        captions[1] = Loc.translate("pub.caption.onetaskperfile");

        iApprovalModeRG = new TGC_TRadioGroup2(iModel, "ApprovalMode", vals, captions);

        // The buttons are pulled out of the group so the layout can place them on separate rows
        // and update() can select them directly.
        iOneTaskPerFile = iApprovalModeRG.GetRadioButtons()[1];
        iOneTaskForAllFiles = iApprovalModeRG.GetRadioButtons()[0];

        iStatusFeedBackInfoLabel1.setLabelFor(iOneTaskPerFile);
        iStatusFeedBackInfoLabel2.setLabelFor(iOneTaskPerFile);
        iMultipleFilesLabel.setLabelFor(iOneTaskPerFile);
        iApprovalModeRG.setDisplayName(Loc.translate("pub.caption.statusfeedback"));

        return panel;
    }

    private void layoutApprovalCyclePanel() {
        GridBagLayout gridbag = new GridBagLayout();
        iApprovalCyclePanel.setLayout(gridbag);

        GridBagConstraints c = new GridBagConstraints();
        // The left inset is reduced by the checkbox's own left inset so that its box lines up with
        // the rows below; a checkbox inset of 4, for example, gives -2.
        Insets topInset = new Insets(2, 2 - iStartApprovalCycle.getInsets().left, 2, 2);
        Insets insets = new Insets(2, 2, 2, 2);
        int row = 0;

        // A near-zero weight leaves almost no spare width to column 0, so the weight of 100 set
        // below hands nearly all of it to the date selector.
        c.weightx = .0001; ////First column grab-less

        //// Add start approval cycled checkbox
        iModel.addItem(iApprovalCyclePanel, iStartApprovalCycle, c, topInset, 0, row++);

        //// Add a separator
        iModel.addItem(iApprovalCyclePanel, iSeparator, c, insets, 0, row++, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL);

        //// Add time limit choices
        iModel.addItem(iApprovalCyclePanel, iDueDateCB, c, insets, 0, row, 1);
        c.weightx = 100;
        iModel.addItem(iApprovalCyclePanel, iOther, c, insets, 1, row++, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL);
        // Reset so the filler label takes no spare width, only height.
        c.weightx = .0; ////First column grab-less                

        //// Add a dummy label with weighty 1.0 to fill up any extra space
        c.weighty = 1.0;
        // Rows trace as start box 0, separator 1, due date and selector 2, so the filler sits in
        // row 3 and its weighty of 1.0 pushes the rows above to the top.
        iModel.addItem(iApprovalCyclePanel, iDummy, c, insets, 0, row);
    }

    private void layoutApprovalStatusPanel() {
        GridBagLayout gridbag = new GridBagLayout();
        iApprovalStatusPanel.setLayout(gridbag);

        GridBagConstraints c = new GridBagConstraints();
        Insets insets = new Insets(2, 2, 2, 2);
        int row = 0;

        //// Add approval mode choices
        c.weightx = 1.0;
        // Rows 0 to 5 hold the two info labels, a blank spacer label, the multiple-files label,
        // the per-file button and then the all-files button, the reverse of the vals order.
        iModel.addItem(iApprovalStatusPanel, iStatusFeedBackInfoLabel1, c, insets, 0, row++);
        iModel.addItem(iApprovalStatusPanel, iStatusFeedBackInfoLabel2, c, insets, 0, row++);
        iModel.addItem(iApprovalStatusPanel, new JLabel(""), c, insets, 0, row++);
        iModel.addItem(iApprovalStatusPanel, iMultipleFilesLabel, c, insets, 0, row++);
        iModel.addItem(iApprovalStatusPanel, iOneTaskPerFile, c, insets, 0, row++);
        iModel.addItem(iApprovalStatusPanel, iOneTaskForAllFiles, c, insets, 0, row++,
                GridBagConstraints.REMAINDER, GridBagConstraints.NORTHWEST);

        c.weighty = 1.0;
    }

    /**
     * The two groups get their own layouts first, then they are placed as cells of this panel.
     */
    private void layoutOnPanel() {
        layoutApprovalCyclePanel();
        layoutApprovalStatusPanel();

        //// Now, lay out the main panel
        JPanel p = this;

        p.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        Insets insets = new Insets(2, 2, 2, 2);
        int row = 0;

        //// Add approval cycle panel
        c.weightx = 1;
        // Row 0 holds the two groups side by side in columns 0 and 1, row 1 the output-type group
        // across the full width, row 2 the reviewers panel and row 3 a blank label. The last two
        // share the weighty of 1.0.
        iModel.addItem(p, iApprovalCyclePanel, c, insets, 0, row, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH);
        iModel.addItem(p, iApprovalStatusPanel, c, insets, 1, row++, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        //// Add output type panel
        iModel.addItem(p, iOutputTypePanel, c, insets, 0, row++, GridBagConstraints.REMAINDER,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        //// Add reviewers panel
        c.weighty = 1.0;
        iModel.addItem(p, iReviewersPanel, c, insets, 0, row++, GridBagConstraints.REMAINDER,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH);

        //// Add a dummy label with weighty 1.0 to fill up any extra space
        iModel.addItem(p, new JLabel(""), c, insets, 0, row++, GridBagConstraints.REMAINDER,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH);
    }

    /**
     * Widgets refresh from the model first and checkOptions runs last, so enabled states follow
     * the freshly loaded checkbox values.
     */
    public void update() {
        iStartApprovalCycle.update();
        iDueDateCB.update();
        iOther.update();
        iReviewersPanel.update();

        // A missing ApprovalMode defaults to one task for all files. A stored sOneTaskPerFile
        // selects only the per-file button, and a value equal to neither constant leaves both
        // buttons unselected.
        Integer val = (Integer) iModel.getOption("ApprovalMode");
        if (val == null)
            val = PUB_TConstants.sOneTaskForAllFiles;
        iOneTaskPerFile.setSelected(val.equals(PUB_TConstants.sOneTaskPerFile));
        iOneTaskForAllFiles.setSelected(val.equals(PUB_TConstants.sOneTaskForAllFiles));

        iOutputTypePanel.update();

        checkOptions();
    }

    /**
     * Enabled state comes only from current widget state, not from the model.
     */
    private void checkOptions() {
        boolean selected = iStartApprovalCycle.isSelected();

        iSeparator.setEnabled(selected);
        iDueDateCB.setEnabled(selected);
        // For example, with the start box checked and the due-date box unchecked, the date
        // selector stays disabled.
        iOther.setEnabled(selected && iDueDateCB.isSelected());
        iApprovalStatusPanel.setEnabled(selected);
        iStatusFeedBackInfoLabel1.setEnabled(selected);
        iStatusFeedBackInfoLabel2.setEnabled(selected);
        iMultipleFilesLabel.setEnabled(selected);
        iOneTaskPerFile.setEnabled(selected);
        iOneTaskForAllFiles.setEnabled(selected);
        iReviewersPanel.setEnabled(selected);
        iOutputTypePanel.setEnabled(selected);
    }

    /**
     * A failure in the date selector's launch is printed and swallowed, so the reviewers panel
     * still launches.
     */
    public void launch() {
        iStartApprovalCycle.launch();
        try {
            iOther.launch();
        } catch (Exception e) {
            e.printStackTrace();
        }

        iReviewersPanel.launch();
    }

    /**
     * The filler label takes the reviewers panel's place, so its spare height is still absorbed
     * when the panel is hidden.
     */
    public void setVisibleReviewersPanel(boolean visible) {
        iReviewersPanel.setVisible(visible);
        iDummy.setVisible(!visible);
    }

    public void setVisibleApprovalStatus(boolean visible) {
        iApprovalStatusPanel.setVisible(visible);
    }

    public void setVisibleOutputTypePanel(boolean visible) {
        iOutputTypePanel.setVisible(visible);
    }

    /**
     * The separator, due-date checkbox and date selector are always shown or hidden together.
     */
    void setVisibleDueDate(boolean visible) {
        iSeparator.setVisible(visible);
        iDueDateCB.setVisible(visible);
        iOther.setVisible(visible);
    }

    private class ApprovalCycleListener implements ActionListener {
        /**
         * Invoked when an action occurs.
         */
        public void actionPerformed(ActionEvent e) {
            checkOptions();
        }
    }
}
