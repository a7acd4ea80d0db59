/*
 * Builds a Swing panel that restricts a filter to chosen items, such as states, from the model's
 * selection data, and moves that choice between the panel and its model. Each of the two Build
 * methods creates the master checkbox and the list label with its own translation keys, then
 * BuildTheRest adds the select buttons, the scrollable list and the shared listener. iCBFilter and
 * iLState must therefore exist before BuildTheRest runs. Each row pairs a checkbox with no text,
 * which holds the data item, with a label showing the item's translated name and icon. Refresh
 * marks the rows found in the model's filter, and Save clears the FV_TSTModel and adds every
 * checked item.
 */
package com.ralletor.bg.core.server.ui.filter.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_ECouldNotSave;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_IFilterPanel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class FV_TST extends FE_IFilterPanel
{
    /** initializes a FV_TST with the context "filter" */
    public FV_TST(FE_TFilterModel aModel)
    {
        super(aModel, "filter");
    }
    /** initializes a FV_TST with the given context */
    public FV_TST(FE_TFilterModel aModel, String aContext)
    {
        super(aModel, aContext);
    }
    /** initializes a FV_TST with the given context and suffix */
    public FV_TST(FE_TFilterModel aModel, String aContext, String aSuffix)
    {
        super(aModel, aContext, aSuffix);
    }


    /** builds interface */
    public void Build()
    {
        // The keys come from a fixed word formatted by iLocFormat and are then translated.
        String[] cArgs = {"checkbox.allstates"};
        iCBFilter = new JCheckBox(Loc.translate(iLocFormat.format(cArgs)));
        iCBFilter.setOpaque(false);
        cArgs[0] = "label.onlytaskswithstate";
        iLState = new JLabel(Loc.translate(iLocFormat.format(cArgs)));

        BuildTheRest();
    }
    /** builds interface with the given name */
    public void Build(String aName)
    {
        // Works like Build but forms the keys from other words and passes aName to Loc.translate
        // along with each key.
        String[] cArgs = {"checkbox.all"};
        iCBFilter = new JCheckBox(Loc.translate(iLocFormat.format(cArgs), aName));
        iCBFilter.setOpaque(false);
        cArgs[0] = "onlytaskswith";
        iLState = new JLabel(Loc.translate(iLocFormat.format(cArgs), aName));

        BuildTheRest();
    }
    /** rebuilds interface */
    public void Rebuild()
    {
        // The list panel is reused, so after its rows are replaced it is revalidated and
        // repainted.
        BuildStatesList();
        iPStatesList.revalidate();
        iPStatesList.repaint();
    }

    /** refreshes interface with the model's content */
    public void Refresh()
    {
        try
        {
           // A null filter means no filtering; otherwise a row is checked when the filter contains
           // its data item, compared with equals. Example: filter [x] with rows x and y checks x
           // and unchecks y.
           Vector<?> cStates = (Vector<?>) iModel.GetFilter();
           if(cStates != null)
           {
               iCBFilter.setSelected(true);
               SetFiltering(true);
               for(int i = 0; i < iCBStates.length; i++)
               {
                    if(cStates.contains(iCBStates[i].GetData()))
                        iCBStates[i].setSelected(true);
                    else
                        iCBStates[i].setSelected(false);
               }
          }
          else
          {
              iCBFilter.setSelected(false);
              SetFiltering(false);
          }
        }
        catch(Exception ex)
        {
            // A filter of the wrong type, or any other failure, shows an error, and the panel
            // falls back to no filtering.
            ex.printStackTrace();
            Msg.error(this, Loc.translate("filter.error.wrongtype", GetName()));
            iCBFilter.setSelected(false);
            SetFiltering(false);
        }
    }

    /** saves the content of the interface in the model */
    public void Save() throws FE_ECouldNotSave
    {
        ((FV_TSTModel)iModel).Clear();
        // The model is cleared first, so only the items checked now remain. Because unchecking the
        // master box clears every row, nothing is added in that case.
        for(int i = 0; i < iCBStates.length; i++)
        {
           CheckBox cCheckBox = iCBStates[i];
            if(cCheckBox.isSelected())
                ((FV_TSTModel)iModel).AddState(cCheckBox.GetData());
        }
    }    
    
    /** sets wether the panel is editable */
    public void SetEditable(boolean aIsEditable)
    {
        // A panel that is not editable keeps both the master box and the rows disabled.
        iCBFilter.setEnabled(aIsEditable);
        // The list follows the checkbox while the panel is editable.
        SetFiltering(aIsEditable && iCBFilter.isSelected());
    }

    /**
     * Each row's checkbox and label are enabled together by index, so both arrays must already be
     * built.
     */
    private void SetFiltering(boolean aDoFilter)
    {
        for(int i = 0; i < iCBStates.length; i++)
        {
            iCBStates[i].setEnabled(aDoFilter);
            iLStates[i].setEnabled(aDoFilter);
        }
        iBSelectAll.setEnabled(aDoFilter);
        iBDeSelectAll.setEnabled(aDoFilter);
        iLState.setEnabled(aDoFilter);
    }

    /** constructs state list */
    private void BuildStatesList()
    {

        // The selection data must be a Vector; one checkbox and one label are made per item, at
        // the same index.
        Vector<?> cData = (Vector<?>) iModel.GetSelectionData();
        int cNum = cData.size();
        iCBStates = new CheckBox[cNum];
        iLStates = new JLabel[cNum];
        int i = 0;

        for(Object cItem : cData)
        {
            iCBStates[i] = new CheckBox(cItem);
            // The label shows the translated state text, with the icon to the left of the text.
            iLStates[i] = new JLabel(Loc.translate(((FV_TSTModel) iModel).GetLocState(cItem)));
            iLStates[i].setIcon(((FV_TSTModel) iModel).GetIconState(cItem));
            iLStates[i].setHorizontalTextPosition(SwingConstants.RIGHT);
            i++;
        }

        // The panel itself is created once and afterwards only emptied, so the scroll pane keeps
        // wrapping the same component, while the arrays above are rebuilt on every call.
        if(iPStatesList != null)
            iPStatesList.removeAll();
        else
        {
            iPStatesList = new BG_TScrollablePanel ();
            iPStatesList.setLayout(new GridBagLayout());
            // A throwaway checkbox measures the row height, which sets both the scroll step and a
            // viewport ten rows high; 20 pixels per row would give 200.
            final int cITEM_HEIGTH = new CheckBox("some dummy text").getPreferredSize().height;
            // set scroll speed
            iPStatesList.setVerticalUnitIncrement(cITEM_HEIGTH);
            // this sets the height of the scroll pane
            iPStatesList.setPreferredScrollableViewportHeight(10 * cITEM_HEIGTH);
        }
        // Rows go into column 0 on successive grid rows, stretched across the width and anchored
        // top-left.
        GridBagConstraints cc = new GridBagConstraints();
        cc.gridx = 0;
        cc.weightx = 1.0;
        cc.fill = GridBagConstraints.HORIZONTAL;
        cc.anchor = GridBagConstraints.NORTHWEST;
        int cYPos = 0;
        iPStatesList.setBackground(Color.white);
        for(i = 0; i < cNum; i++)
        {
            JPanel cItem = new JPanel();
            cItem.setLayout(new BoxLayout(cItem, BoxLayout.LINE_AXIS));
            cItem.add(iCBStates[i]);
            cItem.add(iLStates[i]);
            cItem.setBackground(Color.white);
            cc.gridy = cYPos++;
            iPStatesList.add(cItem, cc);
        }
        // The glue gets weighty 1.0 so that spare vertical space is taken there and the rows stay
        // at the top.
        cc.weighty = 1.0;
        iPStatesList.add(Box.createVerticalGlue(), cc);
    }
    /** builds the rest of the interface */
    private void BuildTheRest()
    {
        // Relies on iCBFilter and iLState from Build; the master box starts unchecked, and
        // setSelected fires no action event, so the listener does not run yet.
        setOpaque(false);

        iBSelectAll = new JButton(Loc.translate("filter.button.selectall"));
        iBDeSelectAll = new JButton(Loc.translate("filter.button.deselectall"));
        iAL = new AL();
        iCBFilter.setSelected(false);
        iCBFilter.addActionListener(iAL);

        // build panel with select-buttons
        JPanel cPButtons = new JPanel();
        cPButtons.setOpaque(false);
        GridBagConstraints cc;
        cPButtons.setLayout(new GridBagLayout());
        cc = new GridBagConstraints();
        cc.gridx = 0;
        cc.gridy = 0;
        cc.weightx = 1.0;
        cc.fill = GridBagConstraints.HORIZONTAL;
        // The buttons share one stretched column, 5 pixels apart, with glue below that keeps them
        // at the top.
        cc.insets.bottom = 5;
        cPButtons.add(iBSelectAll, cc);
        cc.gridy++;
        cc.insets.bottom = 0;
        cPButtons.add(iBDeSelectAll, cc);
        cc.gridy++;
        cc.weighty = 1.0;
        cPButtons.add(Box.createVerticalGlue(), cc);

        iBSelectAll.addActionListener(iAL);
        iBDeSelectAll.addActionListener(iAL);

        // build state list
        BuildStatesList();

        // put state-list in a scroll-pane
        BG_TScrollPane sPStatesList = new BG_TScrollPane(iPStatesList);

        // build panel for filter-label, -check-box, etc.
        JPanel cPFilter = new JPanel(new BorderLayout());
        cPFilter.setOpaque(false);
        cPFilter.add(iCBFilter, BorderLayout.NORTH);
        cPFilter.add(new JSeparator(), BorderLayout.CENTER);

        // build panel with list
        JPanel cPStates = new JPanel(new BorderLayout(2,2));
        cPStates.setOpaque(false);
        cPStates.add(iLState, BorderLayout.NORTH);
        cPStates.add(sPStatesList, BorderLayout.CENTER);
        cPStates.add(cPButtons, BorderLayout.EAST);

        // combine everything
        add(cPFilter, BorderLayout.NORTH);
        add(cPStates, BorderLayout.CENTER);
    }

    /**
     * Tells its sources apart by identity; select-all and deselect-all change only the rows whose
     * state differs.
     */
    private class AL implements ActionListener
    {
        public void actionPerformed(ActionEvent aEvent)
        {
            Object p = aEvent.getSource();
           if(p == iBSelectAll)
           {
              // select everthing
               for(int i = 0; i < iCBStates.length; i++)
                 if(!iCBStates[i].isSelected())
                    iCBStates[i].setSelected(true);
           }
           else if(p == iBDeSelectAll)
           {
              // deselect everthing
               for(int i = 0; i < iCBStates.length; i++)
                 if(iCBStates[i].isSelected())
                    iCBStates[i].setSelected(false);
           }
           else if(p == iCBFilter)
           {
             boolean cSelected = iCBFilter.isSelected();
             // Turning the master box off also unchecks every row, so a later Save stores no
             // items.
             if(!cSelected)
             {
                 // uncheck everyting
                 for(int i = 0; i < iCBStates.length; i++)
                    if(iCBStates[i].isSelected())
                       iCBStates[i].setSelected(false);
             }
             SetFiltering(cSelected);
           }
        }
    }

    /**
     * Holds a data item and shows no text of its own; the row's label supplies the visible name,
     * and a white background with 5 pixels of side padding wraps the look-and-feel border.
     */
    private class CheckBox extends JCheckBox
    {
        public CheckBox(Object aData)
        {
            setOpaque(true);
            setBackground(Color.white);
            
              // put some space to each of its sides
              final int cX_SPACE = 5;
              setBorder(new CompoundBorder(new EmptyBorder(0, cX_SPACE, 0, cX_SPACE),
                                         getBorder()));
              iData = aData;
        }

        public Object GetData()
        {
            return iData;
        }

        private Object iData;
    }

    private JCheckBox iCBFilter;
    /**
     * Parallel arrays: index i of iCBStates and of iLStates together form one row.
     */
    private CheckBox[] iCBStates;
    private JLabel[] iLStates;
    private JLabel iLState;

    private JButton iBSelectAll;
    private JButton iBDeSelectAll;
    private BG_TScrollablePanel iPStatesList;

    private AL iAL = null;
}
