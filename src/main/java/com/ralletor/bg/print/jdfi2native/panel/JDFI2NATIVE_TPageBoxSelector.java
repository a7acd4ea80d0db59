package com.ralletor.bg.print.jdfi2native.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class JDFI2NATIVE_TPageBoxSelector extends JPanel
{

  static
  {
    // set localization database
    Loc.addDatabase("jdfi2native");
  }

  private TGC_TRadioGroup2 iTrimBox;
  private TGC_TRadioGroup2 iMediaBox;

  public JDFI2NATIVE_TPageBoxSelector(TGF_IOptions aModel)
  {
    // The stored option values are these choice strings, not the translated labels. The defaults
    // in update() must stay one of them.
    Object[] lChoices = { "Plate", "Paper", "SCB" };
    String[] lLabels = { Loc.translate("jdfi2native.trimbox.plate"),
                         Loc.translate("jdfi2native.trimbox.paper"),
                         Loc.translate("jdfi2native.trimbox.scb") };
    iTrimBox = new TGC_TRadioGroup2(aModel, "JDFI.TrimBox", lChoices, lLabels);

    Object[] lChoices2 = { "Plate", "Fit" };
    String[] lLabels2 = { Loc.translate("jdfi2native.mediabox.plate"),
                          Loc.translate("jdfi2native.mediabox.fit") };
    iMediaBox = new TGC_TRadioGroup2(aModel, "JDFI.MediaBox", lChoices2, lLabels2);

    JRadioButton[] aButtons = iTrimBox.GetRadioButtons();
    JRadioButton[] aButtons2 = iMediaBox.GetRadioButtons();

    // The parameter group for the JDFI TrimBox and MediaBox options
    TGC_TParameterGroup lPGroup = new TGC_TParameterGroup();
    setLayout(new BG_TPageBoxLayout());

    // Only the first button of each group carries the group label; the rest are added unlabelled
    // below it. This needs at least one choice per group.
    add(new TGC_TParameterContainer(lPGroup, aButtons[0], Loc.translate("jdfi2native.label.trimbox")));
    for (int i = 1; i < aButtons.length; i++)
    {
      add(new TGC_TParameterContainer(lPGroup, aButtons[i]));
    } // for i

    // A vertical gap of 23 pixels separates the TrimBox buttons from the MediaBox buttons.
    add(javax.swing.Box.createVerticalStrut(23));

    add(new TGC_TParameterContainer(lPGroup, aButtons2[0], Loc.translate("jdfi2native.label.mediabox")));
    for (int i = 1; i < aButtons2.length; i++)
    {
      add(new TGC_TParameterContainer(lPGroup, aButtons2[i]));
    } // for i
  }

  public void update()
  {
    // Make sure the options model has a default setting in case the user doesn't press any
    // radiobutton. If he doesn't, no option at all will be put in the model, and we won't find
    // a default-option for TrimBox in resulting JDF.

    // TrimBox.
    Object lModelOption = iTrimBox.getOptionsModel().getOption(iTrimBox.getOptionName());
    if (lModelOption == null)
    {
      // Not set yet, the default is "SCB"
      iTrimBox.getOptionsModel().setOption(iTrimBox.getOptionName(), "SCB");
    }

    // MediaBox.
    lModelOption = iMediaBox.getOptionsModel().getOption(iMediaBox.getOptionName());
    if (lModelOption == null)
    {
      // Not set yet, the default is "Fit"
      iMediaBox.getOptionsModel().setOption(iMediaBox.getOptionName(), "Fit");
    }

    // The defaults are written to the model first, so the radio groups show them when they update.
    iTrimBox.update();
    iMediaBox.update();
  }

  public void launch()
  {
  }
}
