/*
 * Filter panel that limits the task display to chosen hosts. Build lays out a master checkbox, one
 * checkbox per host name from the model's selection data, and select-all and deselect-all buttons.
 * Build must run before Refresh, Save, SetFiltering or Rebuild, because they use the fields it
 * fills. Refresh copies the model's filter into the checkboxes, Save writes them back through
 * TM_THostModel, and SetFiltering enables the host controls to match the master checkbox, while
 * the inner AL handles every click on the buttons and the master checkbox.
 */
package com.ralletor.bg.core.server.monitor.application.tmfilters;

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


public class TM_THost extends FE_IFilterPanel
{
  private CheckBox[]          iCBHosts;
  private JCheckBox           iCBFilter;
  private JButton             iBSelectAll;
  private JButton             iBDeSelectAll;
  private BG_TScrollablePanel iPHostList;
  private JLabel              iLHost;

  /**
   * A single listener shared by the master checkbox and both buttons; it tells them apart by event
   * source.
   */
  private AL    iAL = null;


  //---------------------------------------------------------------------------
  public TM_THost (FE_TFilterModel pModel, String pLocalizeTemplate)
  {
    super (pModel, pLocalizeTemplate);
  }


  //---------------------------------------------------------------------------
  public void Build()
  {
    setOpaque (false);

    iAL = new AL();
    iCBFilter = new JCheckBox (Loc.translate (iLocFormat.format (new String[] { "checkbox.allhosts"})));
    iCBFilter.setOpaque (false);
    iLHost = new JLabel (Loc.translate (iLocFormat.format (new String[] { "label.onlytaskson"})));

    iCBFilter.addActionListener (iAL);
    // Starts unchecked, matching the SetFiltering(false) at the end of Build, so the host controls
    // begin disabled.
    iCBFilter.setSelected (false);

    iBSelectAll   = new JButton (Loc.translate ("filter.button.selectall"));
    iBDeSelectAll = new JButton (Loc.translate ("filter.button.deselectall"));

    JPanel lPButtons = new JPanel();
    lPButtons.setOpaque (false);
    lPButtons.setLayout (new GridBagLayout());

    GridBagConstraints lGBC = new GridBagConstraints();

    lGBC.gridx = 0;
    lGBC.gridy = 0;
    lGBC.weightx = 1;
    lGBC.fill = GridBagConstraints.HORIZONTAL;

    // Five pixels separate the two buttons. The glue row with weighty 1 takes the spare height so
    // the buttons stay at the top.
    lGBC.insets.bottom = 5;
    lPButtons.add (iBSelectAll, lGBC);
    lGBC.gridy++;
    lGBC.insets.bottom = 0;
    lPButtons.add (iBDeSelectAll, lGBC);
    lGBC.gridy++;
    lGBC.weighty = 1;
    lPButtons.add (Box.createVerticalGlue(), lGBC);

    iBSelectAll.addActionListener (iAL);
    iBDeSelectAll.addActionListener (iAL);

    // Must come before the scroll pane is created, since the first call creates iPHostList.
    buildHostList();

    BG_TScrollPane lScroller = new BG_TScrollPane (iPHostList);
    JPanel         lNorth    = new JPanel (new BorderLayout());

    lNorth.setOpaque (false);
    lNorth.add (iCBFilter, BorderLayout.NORTH);
    lNorth.add (new JSeparator(), BorderLayout.CENTER);

    JPanel         lCenter   = new JPanel (new BorderLayout (2,2));
    lCenter.setOpaque (false);
    lCenter.add (iLHost, BorderLayout.NORTH);
    lCenter.add (lScroller, BorderLayout.CENTER);
    lCenter.add (lPButtons, BorderLayout.EAST);

    add (lNorth, BorderLayout.NORTH);
    add (lCenter, BorderLayout.CENTER);

    SetFiltering (false);
  }

  //---------------------------------------------------------------------------
  private void buildHostList()
  {
    // Later calls, from Rebuild, reuse the panel and only replace its checkboxes.
    if (iPHostList != null)
      iPHostList.removeAll();
    else
    {
      iPHostList = new BG_TScrollablePanel();
      iPHostList.setBackground (Color.white);
      iPHostList.setLayout (new BoxLayout (iPHostList, BoxLayout.Y_AXIS));

      // A throwaway checkbox measures one row's height, which becomes the scroll step and sizes
      // the viewport to 18 rows.
      CheckBox lCB = new CheckBox ("some dummy text");

      int lItemHeight = lCB.getPreferredSize().height;
      iPHostList.setVerticalUnitIncrement (lItemHeight);

      iPHostList.setPreferredScrollableViewportHeight (18 * lItemHeight);
    }

    // The model must return a String[]. TM_THostModel returns sorted host names, or an empty array
    // when the server call fails, which gives an empty list.
    String[] lHostList = (String[]) iModel.GetSelectionData();
    int      lLength = lHostList.length;

    // The array is replaced, so earlier checkbox selections are lost; the new boxes start
    // unchecked and enabled.
    iCBHosts = new CheckBox [lLength];

    for (int lIndex = 0; lIndex < lLength; lIndex++)
    {
      iCBHosts[lIndex] = new CheckBox (lHostList[lIndex]);
      iCBHosts[lIndex].setBackground (Color.WHITE);
    }

    iPHostList.setBackground (Color.white);

    for (int lIndex = 0; lIndex < iCBHosts.length; lIndex++)
      iPHostList.add (iCBHosts[lIndex]);

    // Glue below the last box keeps the rows packed at the top.
    iPHostList.add (Box.createVerticalGlue());
  }

  //---------------------------------------------------------------------------
  public void Rebuild()
  {
    buildHostList();
    // Needed because the children changed after the panel was laid out.
    iPHostList.revalidate();
    iPHostList.repaint();
  }

  //---------------------------------------------------------------------------
  public void Refresh()
  {
    // Does nothing while the panel is not editable, so the shown state is not reloaded then.
    if (!iCBFilter.isEnabled())
      return;

    try
    {
      // A non-null filter is a Vector of host names. Example: the filter [hostA] with boxes hostA
      // and hostB turns filtering on, checks hostA and clears hostB. The model returns null for an
      // empty vector, so no selected hosts reads back as all hosts.
      Vector lFilter = (Vector) iModel.GetFilter();

      if (lFilter != null)
      {
        iCBFilter.setSelected (true);
        SetFiltering (true);

        for (int lIndex = 0; lIndex < iCBHosts.length; lIndex++)
          if (lFilter.contains (iCBHosts[lIndex].GetName()))
            iCBHosts[lIndex].setSelected (true);
          else
            iCBHosts[lIndex].setSelected (false);
      }
      else
      {
        iCBFilter.setSelected (false);
        SetFiltering (false);
      }
    }
    catch (Exception pException)
    {
      // A filter of another type fails the cast; the user is told, and filtering is shown as off.
      pException.printStackTrace();
      Msg.error (iLHost, Loc.translate ("filter.error.wrongtype", GetName()));

      iCBFilter.setSelected (false);
      SetFiltering (false);
    }
  }

  //---------------------------------------------------------------------------
  public void Save() throws FE_ECouldNotSave
  {
    // With the master checkbox cleared, the model filter is set to null, which lets every host
    // pass.
    if (!iCBFilter.isSelected())
      try
      {
        ((TM_THostModel) iModel).SetFilter (null);
        return;
      }
      catch (Exception pException)
      {
        throw new FE_ECouldNotSave (pException.toString(), GetName());
      }

    // Hosts are added or removed one by one rather than replacing the vector. When every host in
    // the model has an unchecked box, the vector ends up empty, and GetFilter turns it back into
    // null.
    for (int lIndex = 0; lIndex < iCBHosts.length; lIndex++)
      if (iCBHosts[lIndex].isSelected())
        ((TM_THostModel) iModel).AddHost (iCBHosts[lIndex].GetName());
      else
        ((TM_THostModel) iModel).RemoveHost (iCBHosts[lIndex].GetName());
  }

  //---------------------------------------------------------------------------
  public void SetFiltering (boolean pFiltering)
  {
    // The master checkbox itself is left alone; only the host boxes, buttons and label change.
    for (int lIndex = 0; lIndex < iCBHosts.length; lIndex++)
      iCBHosts[lIndex].setEnabled (pFiltering);

    iBSelectAll.setEnabled (pFiltering);
    iBDeSelectAll.setEnabled (pFiltering);
    iLHost.setEnabled (pFiltering);
  }

  //---------------------------------------------------------------------------
  public void SetEditable (boolean pValue)
  {
    // Only the master checkbox is switched here. The rest follows through Refresh, which returns
    // at once when pValue is false.
    iCBFilter.setEnabled (pValue);
    Refresh();
  }



  // handle ActionEvents

  //---------------------------------------------------------------------------------------------------------------
  private class AL implements ActionListener
  {
    //----------------------------------------------------------------------------------------------------------------
    public void actionPerformed (ActionEvent pEvent)
    {
      Object lSource = pEvent.getSource();

      // Only boxes whose state differs are changed.
      if (lSource == iBSelectAll)
      {
        for (int lIndex = 0; lIndex < iCBHosts.length; lIndex++)
          if (!iCBHosts[lIndex].isSelected())
            iCBHosts[lIndex].setSelected (true);
      }
      else if (lSource == iBDeSelectAll)
      {
        for (int lIndex = 0; lIndex < iCBHosts.length; lIndex++)
          if (iCBHosts[lIndex].isSelected())
            iCBHosts[lIndex].setSelected (false);
      }
      else if (lSource == iCBFilter)
      {
        boolean lState = iCBFilter.isSelected();
        // Clearing the master checkbox clears every host box before disabling them, so checking it
        // again starts with none ticked.
        if (!lState)
          for (int lIndex = 0; lIndex < iCBHosts.length; lIndex++)
            if (iCBHosts[lIndex].isSelected())
              iCBHosts[lIndex].setSelected (false);

        SetFiltering (lState);
      }
    }
  }  // End of AL



  //---------------------------------------------------------------------------------------------------------------
  private class CheckBox extends JCheckBox
  {
    //----------------------------------------------------------------------------------------------------------------
    public CheckBox (String pName)
    {
      super (pName);

      setOpaque (true);
      setBackground (Color.white);

      // Adds five pixels of padding left and right around the default border.
      setBorder (new CompoundBorder (new EmptyBorder (0,5,0,5), getBorder()));
    }

    //----------------------------------------------------------------------------------------------------------------
    public String GetName()
    {
      // The label text is the host name, used as the filter value.
      return getText();
    }
  }
}  // End of TM_THost
