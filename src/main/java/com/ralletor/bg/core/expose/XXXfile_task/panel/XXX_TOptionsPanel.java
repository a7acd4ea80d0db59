/*
 * Builds an options panel with a localized label and a single text field for a drive, backed by a
 * new XXX_TModel handed to the superclass. The constructor creates the model, loads the "xxx"
 * localization database, builds the label and field, then lays them out in a GridBagLayout.
 * Calling update refreshes the field.
 */
package com.ralletor.bg.core.expose.XXXfile_task.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;

/**
 * The options panel for the  task XXX
 */
public class XXX_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
  JLabel          iDriveLabel;
  TGC_TTextField  iDriveField;
  XXX_TModel      iModel;

  /**
   * Constructor
   */
  public XXX_TOptionsPanel()
  {
    super(new XXX_TModel());

    iModel = (XXX_TModel)getModel();
    
    setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

    // The database is added before translate is called, so the "xxx.drive" key can be looked up.
    Loc.addDatabase("xxx");
    iDriveLabel = new JLabel(Loc.translate("xxx.drive") + ":");

    iDriveField = new TGC_TTextField(iModel,
    "Drive"
    );
    layoutonPanel();
  
  }

  /**
   *  Layouts the components on the panel
   */
  private void layoutonPanel()
  {
    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx=0;
    c.gridy=0;
    c.anchor=GridBagConstraints.EAST;
    c.fill=GridBagConstraints.NONE;
    // This sets a 4 pixel top gap, plus a 4 pixel right gap between the label and the field.
    c.insets = new Insets(4,0,0,4);
    add(iDriveLabel, c);
    c.gridx=1;
    c.weightx=1.0;
    c.fill=GridBagConstraints.HORIZONTAL;
    c.insets.right=0;
    // Cell (1,0) takes all extra width, because its weightx is 1.0 and its fill is HORIZONTAL.
    add(iDriveField, c);    
    c.gridy=1;
    c.weighty=1.0;
    // This glue sits below the field and gets all spare height, so the row stays at the top.
    add(Box.createGlue(),c);
  }

  /**
   * Updates the components on the panel
   */
  public void update()
  {
    iDriveField.update();
  }
}
