/*
 * Lays out two labelled template-text fields bound to the "ScriptFile" and "CmdLine" options of
 * the model passed in, as a two-row grid with labels on the left and the editors in a stretching
 * right column. update refreshes both fields from that model.
 */
package com.ralletor.bg.core.lwbrix.sdbtask.generic.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

class Generic_TMainPanel extends JPanel
{
   private TGC_TTemplateText iScriptFile;
   private TGC_TTemplateText iCmdLine;
   private Generic_TOptionsModel iModel;

   public Generic_TMainPanel(Generic_TOptionsModel inModel)
   {
      setOpaque(false);

      iModel = inModel;

      iScriptFile = new TGC_TTemplateText(iModel, "ScriptFile");
      // This empty array, shared by both fields, marks no character as illegal.
      char[] excluded = new char[0];
      iScriptFile.setIllegalCharacterSet(excluded);
      iScriptFile.setTemplate("batchbrix.generic", true, true);
      iScriptFile.setAllowPublicParameterSupport(true);
      iScriptFile.setDisplayName("Script File");

      iCmdLine = new TGC_TTemplateText(iModel, "CmdLine");
      iCmdLine.setIllegalCharacterSet(excluded);
      iCmdLine.setTemplate("batchbrix.generic", true, true);
      iCmdLine.setAllowPublicParameterSupport(true);
      iCmdLine.setDisplayName("Command Line");

      setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      // This gives 4 pixels above each cell and 4 to its right, and it holds for every component
      // added, as does the EAST anchor that right-aligns the labels.
      c.insets = new Insets(4, 0, 0, 4);
      c.anchor = GridBagConstraints.EAST;
      c.fill = GridBagConstraints.NONE;
      add(new JLabel("Script File:"), c);
      c.gridx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      // Column 1 takes all extra horizontal width because a cell in it has weightx 1.0.
      c.weightx = 1.0;
      add(iScriptFile, c);
      c.gridx = 0;
      c.gridy++;
      c.fill = GridBagConstraints.NONE;
      // weightx is reset so the second label's column stays at 0. The command-line field is then
      // added with 0 as well, but GridBagLayout gives a column the largest weight of its cells, so
      // column 1 still stretches from row 0's 1.0.
      c.weightx = 0;
      add(new JLabel("Command Line:"), c);
      c.gridx = 1;
      c.fill = GridBagConstraints.HORIZONTAL;
      add(iCmdLine, c);
   }

   public void update()
   {
      iScriptFile.update();
      iCmdLine.update();
   }
}
