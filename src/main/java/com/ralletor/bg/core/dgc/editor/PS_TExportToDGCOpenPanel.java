/*
 * Lists the result of a DGC export. The first name is taken as the ICPro file and shown in a
 * read-only field, and the rest fill a list of DGC files. Each part has a button that asks the
 * application window to open the file as the matching document type. The DGC button is enabled
 * only while a list entry is selected.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PS_TExportToDGCOpenPanel extends JPanel implements ActionListener, ListSelectionListener
{
    private JTextField mICProFileName;
    private JList<String> mDGCFilesList;
    private DefaultListModel<String> mDGCFilesListModel;
    private JButton mOpenDGCFile;
    private JButton mOpenICProFile;
    private ICPro_TApplWindow mApplParent;

    public PS_TExportToDGCOpenPanel(ICPro_TApplWindow applParent, String[] exportedCurves)
    {
        // Expects the ICPro name plus at least one DGC name; the assert runs only with assertions
        // enabled, so a one-entry array gives an empty list and an empty array fails at index 0.
        assert exportedCurves.length > 1;
        mApplParent = applParent;
        mOpenDGCFile = new JButton(Loc.translate("dgceditor.results.exportdgc.openDGCFile_BTN"));
        // Stays disabled until valueChanged sees a selection.
        mOpenDGCFile.setEnabled(false);
        mOpenICProFile = new JButton(Loc.translate("dgceditor.results.exportdgc.openICProFile_BTN"));
        mOpenICProFile.setEnabled(true);
        // Index 0 goes to the field and indices 1 and up go to the list, so {"A","B","C"} shows A
        // in the field and B and C in the list.
        mICProFileName = new JTextField(exportedCurves[0]);
        mICProFileName.setEditable(false);
        mDGCFilesListModel = new DefaultListModel<String>();
        for (int i=1; i<exportedCurves.length; i++)
        {
            mDGCFilesListModel.addElement(exportedCurves[i]);
        }
        mDGCFilesList = new JList<String>(mDGCFilesListModel);
        JScrollPane scrollPane = new JScrollPane(mDGCFilesList);

        // Get GridbagContraints ready for use
        setLayout(new GridBagLayout());
        setBorder(new EmptyBorder(5,5,5,5));

        GridBagConstraints gridbagconstraints = new GridBagConstraints();

        // Rows are 0 heading, 1 ICPro label, 2 field with its button, 3 list label and 4 list with
        // its button; labels span the whole row through REMAINDER.
        gridbagconstraints.gridy = 0;
        gridbagconstraints.gridx = 0;
        gridbagconstraints.anchor = GridBagConstraints.WEST;
        gridbagconstraints.insets = new Insets(0, 0, 0, 0);
        gridbagconstraints.gridwidth = GridBagConstraints.REMAINDER;

        add(new JLabel(Loc.translate("dgceditor.results.exportdgc.DialogOpen_LBL")), gridbagconstraints);

        gridbagconstraints.gridy++;
        gridbagconstraints.insets = new Insets(15, 20, 0, 0);
        gridbagconstraints.gridwidth = GridBagConstraints.REMAINDER;

        add(new JLabel(Loc.translate("dgceditor.results.exportdgc.ICProFile_LBL")), gridbagconstraints);

        gridbagconstraints.gridy++;
        gridbagconstraints.insets = new Insets(5, 20, 0, 0);
        // Width goes back to 1 so that the button can take column 1 beside the field.
        gridbagconstraints.gridwidth = 1;
        gridbagconstraints.fill = GridBagConstraints.BOTH;

        add(mICProFileName, gridbagconstraints);
        ++gridbagconstraints.gridx;
        gridbagconstraints.insets = new Insets(5, 5, 0, 0);
        // Buttons keep their own size, while the field and the list fill their cells.
        gridbagconstraints.fill = GridBagConstraints.NONE;
        add(mOpenICProFile, gridbagconstraints);

        gridbagconstraints.gridy++;
        gridbagconstraints.gridx = 0;
        gridbagconstraints.insets = new Insets(15, 20, 0, 0);
        gridbagconstraints.gridwidth = GridBagConstraints.REMAINDER;

        add(new JLabel(Loc.translate("dgceditor.results.exportdgc.createdFilesList_LBL")), gridbagconstraints);

        gridbagconstraints.gridy++;
        gridbagconstraints.insets = new Insets(5, 20, 0, 0);
        gridbagconstraints.gridwidth = 1;
        gridbagconstraints.fill = GridBagConstraints.BOTH;

        add(scrollPane, gridbagconstraints);
        ++gridbagconstraints.gridx;
        // NORTHWEST puts the DGC button at the top beside the list instead of centring it on the
        // list's height.
        gridbagconstraints.anchor = GridBagConstraints.NORTHWEST;
        gridbagconstraints.insets = new Insets(5, 5, 0, 0);
        gridbagconstraints.fill = GridBagConstraints.NONE;
        add(mOpenDGCFile, gridbagconstraints);


        // This panel handles the list selection and both buttons; listeners are added only after
        // all components exist.
        mDGCFilesList.addListSelectionListener(this);
        mOpenDGCFile.addActionListener(this);
        mOpenICProFile.addActionListener(this);
    }


    public void actionPerformed(ActionEvent event)
    {
        if (event.getSource() == mOpenDGCFile)
        {
            String dgcFile = mDGCFilesList.getSelectedValue();
            // No selection means nothing to open; the button is normally disabled in that case
            // anyway.
            if (dgcFile == null)
            {
                return;
            }
            mApplParent.OpenDgcDocument(dgcFile);
        }
        else if (event.getSource() == mOpenICProFile)
        {
            // The field is read-only and seeded from the export, so its text is always the ICPro
            // file name passed in.
            if (mICProFileName.getText() == null)
            {
                return;
            }
            mApplParent.OpenICProDocument(mICProFileName.getText());
        }
    }

    public void valueChanged(ListSelectionEvent event) 
    {
        //Ignore extra messages.
        if (event.getValueIsAdjusting())
        {
            return;
        }
        if (event.getSource() == mDGCFilesList)
        {
            // A selected index of -1 means nothing is selected, which disables the button again.
            if (mDGCFilesList.getSelectedIndex() >= 0)
            {
                mOpenDGCFile.setEnabled(true);
            }
            else
            {
                mOpenDGCFile.setEnabled(false);
            }
        }
    }
}
