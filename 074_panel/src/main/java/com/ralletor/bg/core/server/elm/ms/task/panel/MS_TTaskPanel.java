/*
 * Builds an options panel for a milestone task, with a combo box of milestone names and "Create"
 * and "Confirm" check boxes, all bound to one MS_TTaskModel. The name list is fetched from the
 * model's milestone proxy on the first update call. Each update then syncs the check boxes and the
 * combo selection from the model's "MSName" option. Picking an entry writes its name back to that
 * option.
 */
package com.ralletor.bg.core.server.elm.ms.task.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.ui.statusdef.SD_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

public class MS_TTaskPanel extends TGF_TAbstractOptionsPanel
{
  static 
  {
    try
    {
      Loc.addDatabase("msnames");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Field initializers run after the super constructor, so this casts the MS_TTaskModel created in
   * the constructor call.
   */
  private MS_TTaskModel         iModel         = (MS_TTaskModel) super.getModel();
  private SD_TComboBox          iMSNames;
  private MS_TNameWrapper[]     iMSNamesList;
  private TGC_TCheckBox         iCBConfirm;
  private TGC_TCheckBox         iCBCreate;

  public MS_TTaskPanel()
  {
    super( new MS_TTaskModel() );

    iCBConfirm = new TGC_TCheckBox( iModel, Loc.translate("mstask.check.confirmauto"), "Confirm", false );
    iCBConfirm.setBorder(null);
    iCBConfirm.setSelected(true);

    iCBCreate  = new TGC_TCheckBox( iModel, Loc.translate("mstask.check.create"), "Create", false );
    iCBCreate.setBorder(null);
    iCBCreate.setSelected(true);
    
    // Starts empty; update fills it with definitions.
    iMSNames = new SD_TComboBox(new MS_TNameWrapper[]{});
    iMSNames.addActionListener(new MSNamesActionListener());

    setLayout( new GridBagLayout() );
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(6, 0, 0, 0);
    c.fill = GridBagConstraints.NONE;
    add( new JLabel(Loc.translate("mstask.lab.name") ), c );
    c.gridx = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets.left = 6;
    add( iMSNames, c );
    
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets.left = 0;
    c.gridy = 1;
    c.gridwidth=2;
    c.gridx = 0;
    
    add(iCBCreate, c);

    c.gridy = 2;
    c.weighty = 1;
    add( iCBConfirm, c );
  }

  public void update()
  {
    // Loads the list only once, because even the empty array returned after a failed fetch is
    // non-null.
    if (iMSNamesList==null)
    {
      iMSNamesList = getMilestoneDefinitions( iModel.GetProxyProvider().getMilestoneProxy() );
      iMSNames.setDefinitions(iMSNamesList);
    }
    
    iCBConfirm.update();
    iCBCreate.update();
    
    // With no stored name, the first entry is selected if one exists; non-String values leave the
    // selection unchanged.
    Object msName = iModel.getOption("MSName");
    if (msName==null)
    {
      if (iMSNames.getModel().getSize() > 0)
        iMSNames.setSelectedIndex(0);
    }
    else
    if (msName instanceof String)
    {
      iMSNames.setSelectedName((String) msName);
    }
  }
  
  private static MS_TNameWrapper[] getMilestoneDefinitions(MS_TProxy p)
  {
    MS_TNameWrapper[] result=new MS_TNameWrapper[0];
    try
    {
      result = p.GetMilestoneDefinitions( (short) 1 );
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // On an exception, result keeps the empty array; this also replaces a null return, so
      // callers always get an array.
      if ( result==null )
        result = new MS_TNameWrapper[0];
    }
    return result;
  }

  private class MSNamesActionListener implements ActionListener
  {
    @Override
    public void actionPerformed( ActionEvent e )
    {
      if ( iModel==null )
        return;
      
      String msName = iMSNames.getSelectedName();
      
      if ( msName==null )
      {
        // With nothing selected, the first entry is used and shown, so the model still receives a
        // name.
        msName = ((MS_TNameWrapper) iMSNames.getModel().getElementAt(0)).getName(); // first in the list
        iMSNames.setSelectedName(msName); // update GUI
      }

      iModel.setOption("MSName", msName);
    }
  }
}
