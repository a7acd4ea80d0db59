/*
 * Builds a one-option settings panel where the user picks the action taken when a check fails,
 * stored under the "Action" key of a default options model. The constructor loads the "jpchecker"
 * translations, pairs two translated texts with their codes by index, binds a combo box to the
 * model and lays it out beside its caption in a grid. update passes the refresh on to the combo
 * box.
 */
package com.ralletor.bg.pack.lwbrix_addons.barcode.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;

/**
 * 
 * Options panel for the Checker.
 * <P>
 */
public class JPChecker_TOptionsPanel extends TGF_TAbstractOptionsPanel
{

  /**
   * Field initializers run after the super constructor, so getModel already returns the model
   * passed to super here.
   */
  private TGF_TDefaultOptionsModel iModel = (TGF_TDefaultOptionsModel)getModel();

  private TGC_TComboBox iCoB_Action;

  public JPChecker_TOptionsPanel() throws Exception
  {
    super(new TGF_TDefaultOptionsModel());

    // Must be loaded before the translate calls below.
    Loc.addDatabase("jpchecker");

    // prepare selections
    String[] ActionText = new String[2];
    ActionText[0] = Loc.translate("jpchecker.action.autocorrect");
    ActionText[1] = Loc.translate("jpchecker.action.error");

    // option values matching the texts above: 1 = autocorrect, 3 = error
    Vector ActionValues = new Vector(2);
    ActionValues.addElement(1);
    ActionValues.addElement(3);

    // Create components
    JLabel jl = new JLabel(Loc.translate("jpchecker.caption.Action"));
    // Texts and values are matched by index, so both lists must keep the same order and length.
    iCoB_Action = new TGC_TComboBox(iModel, JPChecker_IOptionNames.sAction, ActionValues, ActionText);

    // Layout components
    setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();

    c.gridx = 0;
    c.gridy = 0;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(4, 4, 4, 4);
    add(jl, c);

    c.gridx = 1;
    c.weightx = 0.5;
    add(iCoB_Action, c);

    // just eat the rest
    c.gridx = 2;
    c.gridy = 1;
    // This empty filler takes all spare vertical space, keeping the caption and combo box at the
    // top.
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    add(new JLabel(), c);
  }

  public void update()
  {
    iCoB_Action.update();
  }

}
