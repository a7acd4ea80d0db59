/*
 * Builds the options panel for the copy-file task. It holds a move-or-copy radio group, an
 * optional file type filter with a select button and a summary label, two option checkboxes and an
 * info text. The radio group and the checkboxes are bound to the shared options model and write to
 * it themselves. This class keeps the filter in the model's FileTypes option. update() and the
 * select dialog set the filter controls and that option through SetSelectedFileTypes. The filter
 * checkbox listener hides and restores the option without losing the last list.
 */
package com.ralletor.bg.core.server.workflowtasks.copyfile.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.workflowtasks.general.WF_TSelectFileTypesDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * This panel asks how to handle the files contained in a ticket so it may be
 * copied.
 *
 *
 */



public class WF_CopyFileTaskOptionsPanel extends TGF_TAbstractOptionsPanel {



    static {
        Loc.addDatabase("workflowtasks");
    }

    private final static BG_TImageIcon sInfoIcon = BG_TImageIcon.LoadImageFor("f_info");


    private WF_CopyFileTaskOptionsModel iModel;
    private TGC_TRadioGroup iCMToggle;
    private Boolean[] iCM_options = new Boolean[2];
    private String[] iCM_captions = new String[2];
    private JCheckBox iCheckBox;
    private JTextArea iLFileTypesSelected;
    /**
     * Holds the list set aside while the filter checkbox is unchecked, so checking the box again
     * puts the same list back into the model. It is null until the box is first unchecked.
     */
    private Vector iSelectedFileTypes;
    private JButton iBSelect;
    private TGC_TCheckBox iFailIfExists;
    private TGC_TCheckBox iIgnoreMarked;



    /**
     * Inner class to resolve events
     */
    class AL implements ActionListener {

        /**
         * The dialog needs a Dialog or Frame owner, so if the panel sits in another kind of
         * window, or in none, nothing happens. The current FileTypes option, if any, is preloaded.
         * Only a confirmed dialog changes the selection, and confirming an empty list clears the
         * filter and unchecks the box.
         */
        public void actionPerformed(ActionEvent aActionEvent) {

            // User clicks on the button Select

            if ("select".equals(aActionEvent.getActionCommand())) {
                FS_TProxy pProxy = iModel.GetProxyProvider().GetFileServerProxy();
                
                Window pWindow = BGUtilities.WindowForComponent(WF_CopyFileTaskOptionsPanel.this);
                WF_TSelectFileTypesDialog pDialog = null;
                if (pWindow instanceof Dialog) {
                    pDialog = new WF_TSelectFileTypesDialog((Dialog) pWindow,
                                                            pProxy);
                } else {
                    if (pWindow instanceof Frame) {
                        pDialog = new WF_TSelectFileTypesDialog((Frame) pWindow,
                                                                pProxy);
                    }
                }

                if (pDialog != null) {

                    // get current option
                    if (iModel.containsOption("FileTypes")) {
                        pDialog.SetFileTypes((Vector) iModel.getOption("FileTypes"));
                    }

                    if (pDialog.ShowDialog()) {
                        // new Vector copies the dialog's result, so the model does not share that
                        // list.
                        Vector newSelection = new Vector(pDialog.GetFileTypes());
                        SetSelectedFileTypes(newSelection);
                    }
                }
            }
        }
    } // class AL





    public WF_CopyFileTaskOptionsPanel() {
        super(new WF_CopyFileTaskOptionsModel());

        // Keeps a typed reference to the model given to super, because the listeners need its
        // package-level removeOption and containsOption.
        iModel = (WF_CopyFileTaskOptionsModel) getModel();

        // info icon and text
        JLabel pLabelIcon = new JLabel(sInfoIcon);
        // Styled like the icon label, with the same font and colours, no border and word wrapping,
        // so the explanation wraps to the panel width.
        JTextArea pTextInfo = new JTextArea();
        pTextInfo.setFont(pLabelIcon.getFont());
        pTextInfo.setBackground(pLabelIcon.getBackground());
        pTextInfo.setForeground(pLabelIcon.getForeground());
        pTextInfo.setBorder(null);
        pTextInfo.setWrapStyleWord(true);
        pTextInfo.setLineWrap(true);
        pTextInfo.setText(Loc.translate("copyfiletask.explain"));

        // label that explains which file types are selected
        iLFileTypesSelected = new JTextArea();
        iLFileTypesSelected.setFont(pLabelIcon.getFont());
        iLFileTypesSelected.setBackground(pLabelIcon.getBackground());
        iLFileTypesSelected.setForeground(pLabelIcon.getForeground());
        iLFileTypesSelected.setBorder(null);
        iLFileTypesSelected.setWrapStyleWord(true);
        iLFileTypesSelected.setLineWrap(true);

        // checkBox that allows the user to indicate he wants to select certain file types to copy.
        iCheckBox = new JCheckBox(Loc.translate("copyfiletask.usefiletypes"));
        // Unchecking moves the current FileTypes list into iSelectedFileTypes and removes the
        // option. Checking again restores that list if one was saved. The setSelected calls in
        // SetSelectedFileTypes do not fire action events, so this runs only on user clicks.
        iCheckBox.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent aActionEvent) {
            	if (iCheckBox.isSelected()) {
            		// The check is enabled
            		iLFileTypesSelected.setVisible(true);
            		iBSelect.setEnabled(true);
                    if (iSelectedFileTypes != null)
                        iModel.setOption("FileTypes", iSelectedFileTypes);
            	}
            	else {
            		// The check is disabled
                    iSelectedFileTypes = (Vector) iModel.getOption("FileTypes");
            		iModel.removeOption("FileTypes");
            		iLFileTypesSelected.setVisible(false);
            		iBSelect.setEnabled(false);
            	}
            }
        });

        // fail if file exists check
        iFailIfExists = new TGC_TCheckBox(iModel, Loc.translate("wf.failifexists"), "FAILIFEXISTS", false);
        iIgnoreMarked = new TGC_TCheckBox(iModel, Loc.translate("wf.cap.ignoremarked"), "IgnoreMarked", false);

        // button to call the dialog that allow to select which file type need to be copied.
        AL pAl = new AL();
        iBSelect = new JButton(Loc.translate("wf.but.select"));
        iBSelect.setActionCommand("select");
        iBSelect.addActionListener(pAl);

        // icon and info panel
        JPanel PanelInfo = new JPanel(new GridBagLayout());
        // The icon sits in column 0 with no gap. The text goes in column 1, 8 pixels to its right,
        // and takes all the spare width.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        PanelInfo.add(pLabelIcon, constraints);
        constraints.insets.left = 8;
        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weighty = 1.0;
        PanelInfo.add(pTextInfo, constraints);


        // create the 2 radio-buttons
        iCM_options[0] = Boolean.TRUE;
        iCM_options[1] = Boolean.FALSE;
        iCM_captions[0] = Loc.translate("copyfiletask.move");
        iCM_captions[1] = Loc.translate("copyfiletask.copy");
        // The group writes TRUE for move or FALSE for copy to the MoveFlag option. The caption at
        // the same index labels each choice.
        iCMToggle = new TGC_TRadioGroup(getModel(), "MoveFlag", iCM_options,
                                        iCM_captions, Loc.translate("copyfiletask.caption"));


        // main panel
        setLayout(new GridBagLayout());
        // The grid has three columns. Rows 0, 2 and 3 span all of them, while row 1 holds the
        // checkbox, the button and the summary label, which takes the extra width.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        add(iCMToggle, c);

        c.gridy = 1;
        c.gridwidth = 1;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        add(iCheckBox, c);
        c.gridx = 1;
        // GridBagLayout copies the constraints on each add, so this 6-pixel gap reaches only the
        // button and the label, not the checkbox already added.
        c.insets.left = 6;
        add(iBSelect, c);
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 2;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(iLFileTypesSelected, c);

        c.gridy = 2;
        c.gridwidth = 3;
        c.gridx = 0;
        c.insets.left = 0;
        add(iFailIfExists, c);
        c.gridy = 3;
        add(iIgnoreMarked, c);


        // Row 4 takes all the spare height, which keeps the rows above it at the top. The info
        // panel sits 18 pixels below them.
        c.insets.top = 18;
        c.insets.left = 0;
        c.gridy = 4;
        c.weighty = 1.0;
        c.anchor = GridBagConstraints.NORTHWEST;
        add(PanelInfo, c);
    }


    /**
     * Load the option of the previously configured parameters.
     */
    public void update() {

        // A failing control update is reported to the user. The file type sync below sits outside
        // the try, so it still runs.
        try {
            // update the 2 radio-buttons 
            iCMToggle.update();

            // transfer the data from the options map to the dialog
            iFailIfExists.update();
            iIgnoreMarked.update();

        } catch (Exception e) {
            e.printStackTrace();
            Msg.error(this, Loc.translate("Unhandled exception"), e);
        }


        // and update the file type selection controls
        SetSelectedFileTypes((Vector) iModel.getOption("FileTypes"));
    }


    /**
     * Stores the selected file types in the model and updates the file type controls.
     */
    private void SetSelectedFileTypes(Vector aSelection) {

        // The label shows the selection as "(type1, type2, ...)"

        if ((aSelection != null) && !aSelection.isEmpty()) {

            // set model options
            iModel.setOption("FileTypes", aSelection);

            // enable controls
            iCheckBox.setSelected(true);
            // A non-empty selection always turns the filter on. A null or empty one turns it off
            // and removes the option, so this method never stores an empty FileTypes list.
            iBSelect.setEnabled(true);

            // set label text
            StringBuffer pText = new StringBuffer("(");
            // For a selection of pdf and tif this builds (pdf, tif). Each element is cast to
            // String, so any other element type fails here.
            for (Iterator i = aSelection.iterator(); i.hasNext();) {
            	pText.append((String) i.next());
                if (i.hasNext())
                	pText.append(", ");
            }
            pText.append(")");

            iLFileTypesSelected.setText(pText.toString());
            iLFileTypesSelected.setVisible(true);
            
        } else {

            // remove model options
            iModel.removeOption("FileTypes");

            // disable controls
            iCheckBox.setSelected(false);
            iBSelect.setEnabled(false);

            // hide label
            iLFileTypesSelected.setText(null);
            iLFileTypesSelected.setVisible(false);
        }
    }

}
