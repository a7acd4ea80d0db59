/*
 * Modal dialog in which the user moves file type names between two sorted lists: the types the
 * file server reports as supported, and the ones chosen. build asks the proxy once for the
 * supported types and fills the left model. It also wires selection listeners so each arrow button
 * is enabled only while its source list has a selection. The arrow buttons go through
 * ActionHandler to addUsedFileTypes or removeUsedFileTypes, which move each selected name from one
 * model to the other. After ShowDialog returns true, GetFileTypes reads the chosen model.
 */
package com.ralletor.bg.core.server.workflowtasks.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class WF_TSelectFileTypesDialog extends BG_TOptionDialog {
    /**
     * getPreferredSize always returns this size, so the pack call in the constructor makes the
     * dialog 450 by 350 whatever its content.
     */
    private static final Dimension DEFAULT_SIZE = new Dimension(450, 350);
    private static final BG_TImageIcon sLeft = BG_TImageIcon.LoadImageFor("arrow2left");
    private static final BG_TImageIcon sRight = BG_TImageIcon.LoadImageFor("arrow2right");
    private JList iAvailableFileTypesList;
    private JList iUsedFileTypesList;
    private FileTypesListModel iAvailableFileTypesModel;
    private FileTypesListModel iUsedFileTypesModel;
    private JButton iBAdd;
    private JButton iBRemove;
    private ActionHandler iAL;
    private Renderer iRenderer;

    /**
     * build must run before pack so the content exists when the dialog is sized; passing null to
     * setLocationRelativeTo centres the dialog on the screen.
     */
    public WF_TSelectFileTypesDialog(final Window window, final FS_TProxy fileServerProxy) {
        super(window, Loc.translate("wf.title.selectfiletypes"));
        this.setModal(true);
        this.build(fileServerProxy);
        this.pack();
        this.setLocationRelativeTo(null);
    }

    @Override
    public Dimension getPreferredSize() {
        return DEFAULT_SIZE;
    }

    /**
     * The dialog is modal, so setVisible blocks until it closes; only the Yes option gives true,
     * and Cancel or closing the window gives false.
     */
    public boolean ShowDialog() {
        this.setVisible(true);
        return BG_TOptionPane.Option.YES.equals(this.getOption());
    }

    /**
     * Returns the model's own vector rather than a copy, so later moves in the dialog show up in
     * it, and editing it changes the list without firing list events.
     */
    public Vector<String> GetFileTypes() {
        return iUsedFileTypesModel.getItems();
    }

    /**
     * First moves only the currently selected used entries back to the available list, then moves
     * each given name to the used list; a null vector skips the second step.
     */
    public void SetFileTypes(final Vector<String> fileTypes) {
        Object[] objs = null;
        this.removeUsedFileTypes(iUsedFileTypesList.getSelectedValues());
        if(fileTypes != null) {
            // Copies the names into an array because addUsedFileTypes takes the same Object[]
            // shape that getSelectedValues returns.
            objs = new String[fileTypes.size()];
            int i = 0;
            for(String fileType : fileTypes)
                objs[i++] = fileType;
            // A name that is not in the available list is still added to the used list, because
            // removeItem ignores unknown names; a name already in the used list is added a second
            // time.
            this.addUsedFileTypes(objs);
        }
    }

    private void build(final FS_TProxy fileServerProxy) {
        BG_TList fileTypes = null;
        try {
            // If this call throws, the stack trace is printed and fileTypes stays null, so the
            // available list starts empty.
            fileTypes = fileServerProxy.SupportedFileTypes();
        }
        catch(final Throwable ex ){ 
        	ex.printStackTrace(); 
        }
        iRenderer = new Renderer();
        iAvailableFileTypesModel = new FileTypesListModel();
        iAvailableFileTypesList = new JList(iAvailableFileTypesModel);
        // The prototype string sets cell width and height, so entries are not measured one by one.
        iAvailableFileTypesList.setPrototypeCellValue("XXXXXXXXXXXXX");
        iAvailableFileTypesList.setCellRenderer(iRenderer);
        iAvailableFileTypesList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        iAvailableFileTypesList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                if(iAvailableFileTypesList.getSelectedValues().length == 0) {
                    iBAdd.setEnabled(false);
                } else {
                    iBAdd.setEnabled(true);
                }
            }
        });

        iUsedFileTypesModel = new FileTypesListModel();
        iUsedFileTypesList = new JList(iUsedFileTypesModel);
        iUsedFileTypesList.setPrototypeCellValue("XXXXXXXXXXXXX");
        iUsedFileTypesList.setCellRenderer(iRenderer);
        iUsedFileTypesList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        iUsedFileTypesList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                if(iUsedFileTypesList.getSelectedValues().length == 0) {
                    iBRemove.setEnabled(false);
                } else {
                    iBRemove.setEnabled(true);
                }
            }
        });

        // Each element is cast to String, so a non-String element throws ClassCastException here.
        if(fileTypes != null) {
            Enumeration fileTypesEnum = fileTypes.elements();
            while(fileTypesEnum.hasMoreElements()) {
                iAvailableFileTypesModel.addItem((String)fileTypesEnum.nextElement());
            }
        }
        
        iAL = new ActionHandler();
        iBAdd = new JButton(sRight);
        iBAdd.setActionCommand("add");
        iBAdd.addActionListener(iAL);
        // Both buttons start disabled because neither list has a selection yet; the listeners
        // above enable them later.
        iBAdd.setEnabled(false);
        iBRemove = new JButton(sLeft);
        iBRemove.setActionCommand("remove");
        iBRemove.addActionListener(iAL);
        iBRemove.setEnabled(false);
        
        // Stacks the two arrow buttons in one column with 5 pixel gaps.
        JPanel buttonPanel = new JPanel(new GridLayout(2, 1, 5, 5));
        buttonPanel.add(iBAdd);
        buttonPanel.add(iBRemove);
        
        JLabel labAvailableFileTypes = new JLabel(Loc.translate("wf.lab.AVFILETYPES"));
        JLabel labUsedFileTypes = new JLabel(Loc.translate("wf.lab.USEDFILETYPES"));
        BG_TScrollPane selectAvailableFileTypesScrollPane = new BG_TScrollPane(iAvailableFileTypesList);
        BG_TScrollPane usedFileTypesScrollPane = new BG_TScrollPane(iUsedFileTypesList);
        
        // The layout has labels in row 0 and scroll panes in row 1, at columns 0 and 2, with the
        // buttons in column 1. One constraints object is reused and mutated between add calls,
        // which works because add copies the constraints, including their insets.
        JPanel op = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(0, 0, 0, 0);
        gc.gridx = 0;
        gc.gridy = 0;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.weightx = 0.5;
        gc.fill = GridBagConstraints.HORIZONTAL;
        op.add(labAvailableFileTypes, gc);
        gc.gridx = 2;
        // The 6 pixel left inset spaces the right column away from the button column.
        gc.insets.left = 6;
        op.add(labUsedFileTypes, gc);
        gc.insets.left = 0;
        gc.insets.top = 2;
        gc.gridy = 1;
        gc.gridx = 0;
        // weighty 1 lets row 1 take all extra height, so the lists grow and the labels stay at the
        // top.
        gc.weighty = 1.0;
        gc.fill = GridBagConstraints.BOTH;
        op.add(selectAvailableFileTypesScrollPane, gc);
        gc.insets.left = 6;
        gc.gridx = 2;
        op.add(usedFileTypesScrollPane, gc);
        gc.gridx = 1;
        // Zero weights and no fill keep the button panel at its own size, centred between the
        // lists; it also inherits the left inset of 6 and top inset of 2 set above.
        gc.weightx = 0.0;
        gc.weighty = 0.0;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.CENTER;
        op.add(buttonPanel, gc);
        this.setContent(op);
        // ShowDialog compares the chosen option with YES, so the Yes button has to be visible.
        this.getYesButton().setVisible(true);
        this.getCancelButton().setVisible(true);
    }
    
    /**
     * For example, selecting "pdf" and "TIFF" on the left inserts both into the right list in
     * case-insensitive order and deletes them from the left list.
     */
    private void addUsedFileTypes(final Object [] fileTypes) {
        for(int i = 0; i < fileTypes.length; i++) {
            iUsedFileTypesModel.addItem((String)fileTypes[i]);
            iAvailableFileTypesModel.removeItem((String)fileTypes[i]);
        }
    }
    
    private void removeUsedFileTypes(final Object [] fileTypes) {
        for(int i = 0; i < fileTypes.length; i++) {
            iAvailableFileTypesModel.addItem((String)fileTypes[i]);
            iUsedFileTypesModel.removeItem((String)fileTypes[i]);
        }
    }
    
    /**
     * Keeps its vector sorted case-insensitively after every add, and reports each single-row
     * change to the attached JList.
     */
    private class FileTypesListModel extends AbstractListModel{
        Vector<String> iFileTypes = new Vector<String>();
        
        FileTypesListModel() {

        }
                
        /**
         * Sorting happens before the index lookup so the event reports the row where the item
         * ended up; for example, adding "JPG" to [gif, png] gives [gif, JPG, png] and fires an add
         * at index 1. A duplicate reports the index of its first occurrence.
         */
        void addItem(final String item) {
            iFileTypes.add(item);
            Collections.sort(iFileTypes, String.CASE_INSENSITIVE_ORDER);
            int idx = iFileTypes.indexOf(item);
            this.fireIntervalAdded(this, idx, idx);
        }
        
        void removeItem(final String item) {
            // Looks up the index before removing, because the removal event needs the old row;
            // unknown names return without an event.
            int idx = iFileTypes.indexOf(item);
            if(idx < 0)
                return;
            iFileTypes.remove(item);
            this.fireIntervalRemoved(this, idx, idx);
        }

        @Override
        public Object getElementAt(int index) {
            return iFileTypes.get(index);
        }
        
        @Override
        public int getSize() {
            return iFileTypes.size();
        }
        
        public Vector<String> getItems(){
            return iFileTypes;
        }
    }

    private class ActionHandler implements ActionListener{

        @Override
        public void actionPerformed(final ActionEvent e) {
            // Uses the selection as it is at the moment of the click; an empty selection moves
            // nothing.
            String command = e.getActionCommand();
            if(command.equals("add")) {
                Object[] fileTypesToAdd = iAvailableFileTypesList.getSelectedValues();
                addUsedFileTypes(fileTypesToAdd);
            } else if(command.equals("remove")) {
                Object[] fileTypesToRemove = iUsedFileTypesList.getSelectedValues();
                removeUsedFileTypes(fileTypesToRemove);
            }
        }
    }
    
    private class Renderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(final javax.swing.JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // The superclass resets the border on every call, so wrapping it here adds exactly 2
            // pixels of left padding each time rather than stacking padding.
            this.setBorder(BorderFactory.createCompoundBorder(super.getBorder(), BorderFactory.createEmptyBorder(0, 2, 0, 0)));
            return this;
        }

    }
}
