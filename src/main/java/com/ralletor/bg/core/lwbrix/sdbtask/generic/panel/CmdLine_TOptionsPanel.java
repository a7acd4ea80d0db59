/*
 * Shows a single "Options" text field bound to the model's "CmdLine" option. update copies the
 * stored value into the field, and launch writes the field's text back, so edits reach the model
 * only on launch.
 */
package com.ralletor.bg.core.lwbrix.sdbtask.generic.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class CmdLine_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
   /**
    * Field initializers run after the super constructor returns, so the model passed to super in
    * the constructor already exists when getModel() is cast here.
    */
   private CmdLine_TOptionsModel iModel = (CmdLine_TOptionsModel) getModel();
   private JTextField iCmdLine;

   public CmdLine_TOptionsPanel()
   {
      super(new CmdLine_TOptionsModel());

      // Setup the components
      JLabel label = new JLabel("Options");
      iCmdLine = new JTextField();
      iCmdLine.setColumns(36);

      //Lay out the panel.    
      GridBagLayout layout = new GridBagLayout();
      setLayout(layout);
      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.NORTHWEST;
      c.weighty = 1.0;
      c.weightx = 1.0;
      c.insets = new Insets(2, 10, 2, 10);
      c.fill = GridBagConstraints.HORIZONTAL;

      c.gridx = 0;
      c.gridy = 0;
      // GridBagLayout copies the constraints when they are registered, so reusing c for the text
      // field below leaves the label's settings unchanged; the following add() with no constraints
      // keeps them.
      layout.addLayoutComponent(label, c);
      add(label);

      c.gridx = 1;
      c.gridy = 0;
      layout.addLayoutComponent(iCmdLine, c);
      add(iCmdLine);

      // A raised bevel forms the outer edge, with 10 pixels of padding inside it on every side.
      setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED), new EmptyBorder(10, 10, 10, 10)));
   }

   public void update()
   {
      // The cast throws ClassCastException if something other than a String was stored under
      // "CmdLine".
      iCmdLine.setText((String) iModel.getOption("CmdLine"));
   }

   public void launch()
   {
      iModel.setOption("CmdLine", iCmdLine.getText());
   }
}
