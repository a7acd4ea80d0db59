/*
 * Pairs check boxes with the tabs of one JTabbedPane by position, so check box i enables or
 * disables tab i. A stack records enabled tab indices in the order they were enabled; deselecting
 * a box disables its tab and shows the tab on top of the stack. update() must run once to create
 * the stack, and until then the listeners ignore events.
 */
package com.ralletor.bg.print.impose.imp2pp.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JTabbedPane;

public class IMP2PP_CBControledTabsPanel {
    private JTabbedPane iTabbedPane;

    private Vector      iCheckBoxes;

    //Contains a stack of the selected index tabs
    private Stack       iRecentlySelected = null;

    public IMP2PP_CBControledTabsPanel(){
        iTabbedPane      = new JTabbedPane();
        iCheckBoxes      = new Vector();
    }

    public JTabbedPane getTabbedPane(){
        return iTabbedPane;
    }

    public void addCheckBoxTabPair(TGC_TCheckBox aCb, String aTabCaption, Component aComponent){
        iCheckBoxes.add(aCb);
        // The listener keeps the check box's position in iCheckBoxes, which matches the tab index
        // only while tabs are added solely through this method.
        aCb.addActionListener(new CheckBoxListener(iCheckBoxes.size()-1));
        iTabbedPane.addTab(aTabCaption, aComponent);
    }

    /**
     * Enables the tabs whose check boxes are selected and disables the others;
     * if no check box is selected, the first one gets selected.
     */
    public void update(){
        // Example: with three boxes and only 1 and 2 selected, tabs 1 and 2 are enabled, tab 2 is
        // shown, the stack is [1, 2] and tab 0 is disabled. With none selected, box 0 is selected
        // and tab 0 enabled when i is 0, and the raised selectedCount stops this from happening
        // again.
        iRecentlySelected = new Stack();
        int selectedCount = 0;
        for (int i = 0; i < iCheckBoxes.size(); i++)
            if (((TGC_TCheckBox )iCheckBoxes.get(i)).isSelected())
                selectedCount++;

        for (int i = 0; i < iCheckBoxes.size(); i++)
            if (((TGC_TCheckBox)iCheckBoxes.get(i)).isSelected()){
                iTabbedPane.setEnabledAt(i, true);
                iTabbedPane.setSelectedIndex(i);
                iRecentlySelected.push(new Integer(i));
            }
            else if (selectedCount == 0)
            {
                ((TGC_TCheckBox)iCheckBoxes.get(0)).setSelected(true);
                iTabbedPane.setEnabledAt(0, true);
                iTabbedPane.setSelectedIndex(0);
                iRecentlySelected.push(new Integer(0));
                selectedCount++;
            }
            else if (iTabbedPane.isEnabledAt(i))
                iTabbedPane.setEnabledAt(i, false);
    }

    //Enables or disables a tab when its check box is toggled; the last enabled tab cannot be deselected
    private class CheckBoxListener implements ActionListener {
        private int iCbIndex;
        public CheckBoxListener(int aCbIndex){
            iCbIndex = aCbIndex;
        }

        public int getCbIndex(){
            return iCbIndex;
        }

        public void actionPerformed(ActionEvent aEvent) {
            if ( iRecentlySelected == null ) return;

            if (((TGC_TCheckBox) iCheckBoxes.get(iCbIndex)).isSelected()) {
                if (!iTabbedPane.isEnabledAt(iCbIndex)) {
                    iTabbedPane.setEnabledAt(iCbIndex, true);
                    iTabbedPane.setSelectedIndex(iCbIndex);
                    iRecentlySelected.push(new Integer(iCbIndex));
                }
            } else {
            	// Refuses to deselect when only one entry remains, reselecting the box instead, so
            	// at least one tab stays enabled.
            	if (iTabbedPane.isEnabledAt(iCbIndex))
            		if ( iRecentlySelected.size()>1){
            			iTabbedPane.setEnabledAt(iCbIndex, false);
            			for  ( int i =0; i< iRecentlySelected.size(); i++ )
            				if ( ((Integer)iRecentlySelected.get(i)).intValue() == iCbIndex )
            					iRecentlySelected.remove(i);

            			iTabbedPane.setSelectedIndex(((Integer)iRecentlySelected.peek()).intValue());
            		}
            		else ((TGC_TCheckBox) iCheckBoxes.get(iCbIndex)).setSelected(true);
            }
        }
    }
}
