/*
 * Builds a Swing panel that restricts a filter to a chosen set of user names, and moves that
 * choice between the panel and its model. Build lays out a master checkbox, a scrollable list with
 * one checkbox per name from the model's selection data, and select-all and deselect-all buttons,
 * all sharing one listener. Refresh copies the model's current filter into the checkboxes. Save
 * writes them back through FV_TOPModel calls, so the model must be an FV_TOPModel. The user
 * checkboxes are enabled only while the master checkbox is checked; SetFiltering applies that rule
 * and needs the list to be built first.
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
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class FV_TOP extends FE_IFilterPanel
{
    /** initializes an FV_TOP with the context to "filter" */
    public FV_TOP(FE_TFilterModel aModel)
    {
       super(aModel, "filter");
    }
    /** initializes an FV_TOP with the given context */
    public FV_TOP(FE_TFilterModel aModel, String aContext)
    {
       super(aModel, aContext);
    }
    /** build interface */
    public void Build()
    {
       setOpaque(false);

       // init
       iAL = new AL();

       // build components
       String[] args = {"checkbox.allop"};
       // The label texts come from keys that iLocFormat forms from a fixed word, which are then
       // translated.
       iCBFilter = new JCheckBox(Loc.translate(iLocFormat.format(args)));
       iCBFilter.setOpaque(false);

       args[0] = "label.onlytasksby";
       iLUser = new JLabel(Loc.translate(iLocFormat.format(args)));

       // add listeners, start without filtering
       iCBFilter.addActionListener(iAL);
       // The master box starts unchecked; setSelected fires no action event, so the listener
       // attached just above does not run here.
       iCBFilter.setSelected(false);

       iBSelectAll = new JButton(Loc.translate("filter.button.selectall"));
       iBDeSelectAll = new JButton(Loc.translate("filter.button.deselectall"));

       // create panel with buttons
       JPanel cPButtons = new JPanel();
       cPButtons.setOpaque(false);
       GridBagConstraints cc;
       cPButtons.setLayout(new GridBagLayout());
       // Both buttons share one column stretched to equal width, 5 pixels apart; the glue row with
       // weighty 1.0 takes the spare height, so the buttons stay at the top.
       cc = new GridBagConstraints();
       cc.gridx = 0;
       cc.gridy = 0;
       cc.weightx = 1.0;
       cc.fill = GridBagConstraints.HORIZONTAL;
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

       // construct user list
       buildUserList ();

       // put user-list in a scroll-pane
       BG_TScrollPane sPUserList = new BG_TScrollPane(iPUserList);

       //build panel with: lable, user-list
       JPanel cPUsers = new JPanel(new BorderLayout(2,2));
       cPUsers.setOpaque(false);
       cPUsers.add(iLUser, BorderLayout.NORTH);
       cPUsers.add(sPUserList, BorderLayout.CENTER);
       cPUsers.add(cPButtons, BorderLayout.EAST);

       //build panel with filter and separator
       JPanel cPFilter = new JPanel(new BorderLayout());
       cPFilter.setOpaque(false);
       cPFilter.add(iCBFilter, BorderLayout.NORTH);
       cPFilter.add(new JSeparator(), BorderLayout.CENTER);

       // put everything in
       add(cPFilter, BorderLayout.NORTH);
       // After everything is added the panel is put into the non-filtering state; that call must
       // come after buildUserList because SetFiltering loops over iCBUsers, which is null until
       // the list is built.
       add(cPUsers, BorderLayout.CENTER);

       // stop any filtering
       SetFiltering(false);
    }

    /** re-builds interface */
    public void Rebuild()
    {
       // rebuild the user list
       buildUserList ();
       // The list panel is reused, so after its children are replaced it must be revalidated and
       // repainted for the new checkboxes to show.
       iPUserList.revalidate();
       iPUserList.repaint();
    }

    /** refreshes interface with the model's content */
    public void Refresh()
    {
        try
        {
            // A null filter means no filtering, and FV_TOPModel.GetFilter also reports an empty
            // vector as null. Example: filter [a, b] with checkboxes a, b, c checks a and b and
            // unchecks c.
            Vector<String> cSelectedUsers = (Vector<String>) iModel.GetFilter();
            if(cSelectedUsers != null)
            {
                iCBFilter.setSelected(true);
                SetFiltering(true);
                for(int i = 0; i < iCBUsers.length; i++)
                {
                    if(cSelectedUsers.contains(iCBUsers[i].GetName()))
                        iCBUsers[i].setSelected(true);
                    else
                        iCBUsers[i].setSelected(false);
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
            // Any failure here, such as a filter that is not a vector, is shown as a wrong-type
            // error, and the panel falls back to no filtering.
            ex.printStackTrace();
            Msg.error(this, Loc.translate("filter.error.wrongtype", GetName()));
            iCBFilter.setSelected(false);
            SetFiltering(false);
        }
    }

    /** saves the content of the interface in the model */
    public void Save() throws FE_ECouldNotSave
    {
        // With the master box off the whole filter is cleared, and a failure there is rethrown as
        // FE_ECouldNotSave.
        if(iCBFilter.isSelected() == false)
        {
            try
            {
                ((FV_TOPModel)iModel).SetFilter(null);
            }
            catch(Exception ex)
            {
                throw new FE_ECouldNotSave(ex.toString(), GetName());
            }
        }
        else
        {
            // Otherwise each checkbox adds or removes its own name in the model's vector, and
            // names with no checkbox are left alone; if every box is unchecked the model ends with
            // an empty vector, which its getters treat as no filter.
            for(int i = 0; i < iCBUsers.length; i++)
            {
                if(iCBUsers[i].isSelected())
                   ((FV_TOPModel)iModel).AddUser(iCBUsers[i].GetName());
                else
                   ((FV_TOPModel)iModel).RemoveUser(iCBUsers[i].GetName());
            }
        }
    }

    /** sets wether the panel is editable */
    public void SetEditable(boolean aIsEditable)
    {
        // The list follows the master checkbox while the panel is editable.
        iCBFilter.setEnabled(aIsEditable);
        // While the panel is not editable, both the master box and the list are disabled whatever
        // their selection.
        SetFiltering(aIsEditable && iCBFilter.isSelected());
    }
    /**
     * Enables or disables every user checkbox, both buttons and the list label together.
     */
    private void SetFiltering(boolean aDoFilter)
    {
        for(int i = 0; i < iCBUsers.length; i++)
            iCBUsers[i].setEnabled(aDoFilter);
        iBSelectAll.setEnabled(aDoFilter);
        iBDeSelectAll.setEnabled(aDoFilter);
        iLUser.setEnabled(aDoFilter);
    }

    /**
     * Replaces the user checkboxes from the model's selection data, which must be a String array.
     * The list panel is created once and afterwards only emptied, so the scroll pane built around
     * it keeps showing the same component.
     */
    private void buildUserList()
    {
       // don't recreate but remove and add again
       if(iPUserList != null)
           iPUserList.removeAll();
       else
       {
          iPUserList = new BG_TScrollablePanel ();
          iPUserList.setBackground(Color.white);
          iPUserList.setLayout(new BoxLayout(iPUserList, BoxLayout.Y_AXIS));
          // set scroll speed
          final int cITEM_HEIGTH = new CheckBox("some dummy text").getPreferredSize().height;
          iPUserList.setVerticalUnitIncrement(cITEM_HEIGTH);
          // this sets the height of the scroll pane
          iPUserList.setPreferredScrollableViewportHeight(10 * cITEM_HEIGTH);
       }

       String[] cUserNames = (String[]) (iModel.GetSelectionData());
       int cNum = cUserNames.length;
       iCBUsers = new CheckBox[cNum];
       for(int i = 0; i < cNum; i++)
         iCBUsers[i] = new CheckBox(cUserNames[i]);

       for(int i = 0; i < iCBUsers.length; i++)
         iPUserList.add(iCBUsers[i]);
       // Trailing glue takes the spare height, so the boxes stay packed at the top.
       iPUserList.add(Box.createVerticalGlue());
    }

    /**
     * Tells its sources apart by identity; select-all and deselect-all change only the boxes whose
     * state differs.
     */
    private class AL implements ActionListener
    {
       public void actionPerformed(ActionEvent aEvent)
       {
          Object p = aEvent.getSource();
          if(p == iBSelectAll)
          {
            // check everything
            for(int i = 0; i < iCBUsers.length; i++)
               if(!iCBUsers[i].isSelected())
                  iCBUsers[i].setSelected(true);
          }
          else if(p == iBDeSelectAll)
          {
            // uncheck everything
            for(int i = 0; i < iCBUsers.length; i++)
               if(iCBUsers[i].isSelected())
                  iCBUsers[i].setSelected(false);
          }
          else if(p == iCBFilter)
          {
            boolean cSelected = iCBFilter.isSelected();
            // Unchecking the master box also clears every user box, so turning filtering back on
            // starts from an empty selection.
            if(!cSelected)
            {
                // uncheck everything
                for(int i = 0; i < iCBUsers.length; i++)
                   if(iCBUsers[i].isSelected())
                      iCBUsers[i].setSelected(false);
            }
            SetFiltering(cSelected);
          }
       }
    }

    /**
     * The checkbox text also serves as the user name that GetName returns; a white background and
     * 5 pixels of side padding wrap the look-and-feel border.
     */
    private class CheckBox extends JCheckBox
    {
        public CheckBox(String aName)
        {
            super(aName);
            setOpaque(true);
            setBackground(Color.white);

            // put some space to each of its sides
            final int cX_SPACE = 5;
            setBorder(new CompoundBorder(new EmptyBorder(0, cX_SPACE, 0, cX_SPACE),
                                         getBorder()));
        }

        public String GetName()
        {
            return getText();
        }
    };

    private JCheckBox iCBFilter;

    /** contains CheckBoxes with all users */
    private CheckBox[] iCBUsers;

    private JButton iBSelectAll;
    private JButton iBDeSelectAll;
    private BG_TScrollablePanel iPUserList;
    private JLabel iLUser;

    private AL iAL = null;
}
