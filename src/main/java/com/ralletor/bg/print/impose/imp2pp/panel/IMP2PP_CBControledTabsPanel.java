/*
 * Keeps a tabbed pane's tabs enabled in step with a set of checkboxes, where checkbox i controls
 * tab i in the order they were paired. update() recomputes every tab from the checkbox states and
 * forces at least one box on. Each checkbox listener then keeps a stack of enabled tab indices in
 * the order they were enabled, so unticking a box moves the selection to the most recently enabled
 * tab that is left. Unticking when the stack holds one entry or fewer ticks the box again.
 * Listeners do nothing until update() has run once.
 */
package com.ralletor.bg.print.impose.imp2pp.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JTabbedPane;

public class IMP2PP_CBControledTabsPanel
{
    private JTabbedPane iTabbedPane;
    private Vector iCheckBoxes;
    /**
     * Stays null until the first update(); listeners read that null as not yet initialised.
     */
    private Stack iRecentlySelected = null;
    
    public IMP2PP_CBControledTabsPanel()
    {
        iTabbedPane = new JTabbedPane();
        iCheckBoxes = new Vector();
        
    }

    public JTabbedPane getTabbedPane()
    {
        return iTabbedPane;
    }
    
    public void addCheckBoxTabPair(TGC_TCheckBox aCB, String aTitle, Component aComponent)
    {
        iCheckBoxes.add(aCB);
        // The captured index is this checkbox's position in iCheckBoxes and also its tab's
        // position, which holds only while tabs are added through this method.
        aCB.addActionListener(new CheckBoxListener(iCheckBoxes.size() - 1));
        iTabbedPane.addTab(aTitle, aComponent);
    }

    public void update() 
    {
        // Need to recompute enable-status of each tab given the check boxes' selection status
        iRecentlySelected = new Stack();
        // Ticked boxes are counted first, so the loop below knows whether none is ticked.
        int wSel = 0;
        
        for(int iCB = 0; iCB < iCheckBoxes.size(); iCB++)
            if(((TGC_TCheckBox) iCheckBoxes.get(iCB)).isSelected()) wSel++;
        
        // Example: with boxes [off, on, on], tabs 1 and 2 are enabled, tab 2 ends up selected, the
        // stack is [1, 2] and tab 0 is disabled. With all boxes off, box 0 is ticked, tab 0 is
        // enabled and pushed, and the rest are disabled.
        for(int iCB = 0; iCB < iCheckBoxes.size(); iCB++)
            if(((TGC_TCheckBox) iCheckBoxes.get(iCB)).isSelected()) {
                iTabbedPane.setEnabledAt(iCB, true);
                iTabbedPane.setSelectedIndex(iCB);
                
                // Install controled panel as highest actionned one
                iRecentlySelected.push(iCB);
            }
            else if(wSel == 0) {
                // First make sure one of the Actions will be selected
                ((TGC_TCheckBox) iCheckBoxes.get(0)).setSelected(true);
                iTabbedPane.setEnabledAt(0, true);
                iTabbedPane.setSelectedIndex(0);
                
                // Install controled panel as highest actionned one
                iRecentlySelected.push(0);
                
                wSel++;
            }
            else if(iTabbedPane.isEnabledAt(iCB)) iTabbedPane.setEnabledAt(iCB, false);
    }
    
    //  ************   P R I V A T E   C L A S S  ************
    
    private class CheckBoxListener implements ActionListener
    {
        private int iCbIndex;

        public CheckBoxListener(int cbIndex)
        {
            iCbIndex = cbIndex;
        }

        public void actionPerformed(ActionEvent ae)
        {
            if(iRecentlySelected == null) return; // GUI not yet initialized
            
            if(((TGC_TCheckBox) iCheckBoxes.get(iCbIndex)).isSelected())
            {
                // An already enabled tab is already on the stack, so this return avoids pushing it
                // twice.
                if(iTabbedPane.isEnabledAt(iCbIndex)) 
                    return;
                iTabbedPane.setEnabledAt(iCbIndex, true);
                iTabbedPane.setSelectedIndex(iCbIndex);

                // Install controled panel as highest actionned one
                iRecentlySelected.push(iCbIndex);
            }
            else if(iTabbedPane.isEnabledAt(iCbIndex))
            {
                // Unticking the only enabled tab is refused by ticking its box again, so one tab
                // always stays enabled.
                if(iRecentlySelected.size() <= 1) 
                {
                    ((TGC_TCheckBox) iCheckBoxes.get(iCbIndex)).setSelected(true);
                }
                else
                {
                    iTabbedPane.setEnabledAt(iCbIndex, false);
                    for(int iOp = 0; iOp < iRecentlySelected.size(); iOp++)
                        if(((Integer)iRecentlySelected.get(iOp)).intValue() == iCbIndex)
                            iRecentlySelected.remove(iOp);
                    // After this tab's entries are removed, the selection goes to the tab enabled
                    // most recently.
                    iTabbedPane.setSelectedIndex(((Integer)iRecentlySelected.peek()).intValue());
                }
            }
        }
    }
}
