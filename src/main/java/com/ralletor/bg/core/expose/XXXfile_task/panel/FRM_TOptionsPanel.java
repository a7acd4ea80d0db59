/*
 * Builds an options panel with one labelled text field for a file path, backed by a new XXX_TModel
 * handed to the superclass. The constructor creates the model, label and field, then lays them out
 * in a GridBagLayout. Calling update later refreshes the field.
 */
package com.ralletor.bg.core.expose.XXXfile_task.panel;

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
public class FRM_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
  JLabel                        iPathLabel;
  TGC_TTextField                iPathField;
  XXX_TModel iModel;

  /**
   * Constructor
   */
  public FRM_TOptionsPanel()
  {
    super(new XXX_TModel());

    setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

    // The cast relies on getModel returning the XXX_TModel passed to super above.
    iModel = (XXX_TModel)getModel();
    
    iPathLabel = new JLabel("Path for FRM-file:");
    iPathField = new TGC_TTextField(iModel,
    "Path"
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
    c.insets = new Insets(4,0,0,4);
    add(iPathLabel, c);
    c.gridx=1;
    c.weightx=1.0;
    c.fill=GridBagConstraints.HORIZONTAL;
    // The constraints object is reused, so this changes the shared Insets in place and drops the
    // label's right gap for the field.
    c.insets.right=0;
    add(iPathField, c);    
    c.gridy=1;
    c.weighty=1.0;
    // The glue goes in cell (1,1), and weighty 1.0 gives it the spare height, keeping the label
    // and field at the top.
    add(Box.createGlue(),c);
  }

  /**
   * Updates the components on the panel
   */
  public void update()
  {
    iPathField.update();
  }
}
