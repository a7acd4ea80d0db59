package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_IOptionNames;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Card panel that shows the full sheet, layer, recto/verso and output area controls for one input,
 * and only an output area with a caption for several inputs.
 */
public class TGC_TSheetsPanel extends JPanel
  {
  private static final String sMultipleSelectedPanel = "M",  // multiple inputs are selected
          sSingleSelectedPanel = "S";   // one input is selected

  private TGC_ISheetsOptionsModel iModel;

  private TGC_TSheetsList iSheetsList;

  private TGC_TLayersList iLayersList;

  private TGC_TRVGroup iRVGroup;

  private TGC_TOutputAreaSelector iOutputArea,
          iOutputArea2;

  public static String CaptionForTab()
    {
    return Loc.translate("tgc.tab.sheets");
    }

  /**
   * Constructs a new sheets panel.
   * 
   * @param options the model delivering all sheets-related options
   */
  public TGC_TSheetsPanel(TGC_ISheetsOptionsModel options)
    {
    this(options, false);
    }

  /**
   * Constructs a new sheets panel.
   * 
   * @param options         the model delivering all sheets-related options
   * @param isPrintFile     not used
   */
  public TGC_TSheetsPanel(TGC_ISheetsOptionsModel options, boolean isPrintFile)
    {
    setOpaque(false);
    iModel = options;

    JPanel card = this;
    card.setOpaque(false);
    // CardLayout shows the first card added, the single-input one, until update() switches cards.
    card.setLayout(new CardLayout());

    JPanel panel1 = Build1();
    panel1.setOpaque(false);
    card.add(panel1, sSingleSelectedPanel);

    JPanel panel2 = Build2();
    panel2.setOpaque(false);
    card.add(panel2, sMultipleSelectedPanel);
    }

  private JPanel Build1()
    {
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    JPanel panel = new JPanel(gridbag);

    // sheets list
    iSheetsList = new TGC_TSheetsList(iModel);
    // layers list
    iLayersList = new TGC_TLayersList(iModel);
    // rectoverso selection
    iRVGroup = new TGC_TRVGroup(iModel);
    // output area selection
    iOutputArea = new TGC_TOutputAreaSelector(iModel, "Output Area");

    // constraints for the sheets list
    c.gridx = 0;
    c.gridy = 0;
    c.gridheight = 1;
    c.weightx = 0.5;
    c.weighty = 1.0; // use all available vertical space
    c.fill = GridBagConstraints.BOTH;
    // Row 0 holds the two lists; they split the width equally and take all extra height.
    gridbag.setConstraints(iSheetsList, c);
    panel.add(iSheetsList);

    // constraints for the layers list
    c.gridx = 1;
    c.gridy = 0;
    c.gridheight = 1;
    c.weightx = 0.5;
    c.weighty = 1.0; // use all available vertical space
    c.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(iLayersList, c);
    panel.add(iLayersList);

    // constraints for the output area selection
    c.gridx = 0;
    c.gridy = 1;
    c.gridheight = 1;
    c.weightx = 0.0;
    c.weighty = 0.0; // do not use vertical space
    c.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(iOutputArea, c);
    panel.add(iOutputArea);

    // constraints for the rectoverso choice
    c.gridx = 1;
    c.gridy = 1;
    // The constraints object is reused, so gridheight and the other fields set earlier carry over
    // here.
    c.weighty = 0.0;
    c.weightx = 0.0; // do not use horizontal space
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.NORTH;
    gridbag.setConstraints(iRVGroup, c);
    panel.add(iRVGroup);

    return panel;
    }

  private JPanel Build2()
    {
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    JPanel panel = new JPanel(gridbag);

    JLabel l = new JLabel(Loc.translate("tgc.sheets.caption.allsheetslayrv"));
    // constraints for the label
    c.anchor = GridBagConstraints.CENTER;
    c.weightx = 0.0;  // do not use horizontal space
    c.weighty = 0.0;  // do not use vertical space
    c.ipadx = 4;
    c.ipady = 10;
    c.gridx = 0;
    c.gridy = 0;
    gridbag.setConstraints(l, c);
    panel.add(l);

    // output area selection
    iOutputArea2 = new TGC_TOutputAreaSelector(iModel, "Output Area");
    // constraints for the output area selection
    c.anchor = GridBagConstraints.CENTER;
    c.weightx = 0.0; // do not use horizontal space
    c.weighty = 0.0; // do not use vertical space
    c.ipadx = 0;
    c.ipady = 0;
    c.gridx = 0;
    c.gridy = 1;
    gridbag.setConstraints(iOutputArea2, c);
    panel.add(iOutputArea2);

    // label for the resizing effect
    JLabel l2 = new JLabel();
    // constraints for the resizing effect
    c.anchor = GridBagConstraints.CENTER;
    c.weightx = 1.0;  // use all available horizontal space
    c.weighty = 1.0;  // use all available vertical space
    c.gridx = 0;
    c.gridy = 2;
    gridbag.setConstraints(l2, c);
    panel.add(l2);

    return panel;
    }

  /**
   * Launch the panel.
   */
  public void launch()
    {
    BG_TFileInfo[] inputs = iModel.getInputs();
    // A null input array is treated like several inputs, and the default options are written.
    if (inputs != null && inputs.length == 1)
      launch1();
    else
      launch2();
    }

  public void update()
    {
    BG_TFileInfo[] inputs = iModel.getInputs();
    CardLayout c = (CardLayout)(getLayout());

    // The card and the update path are picked by the same rule that launch() uses.
    if (inputs != null && inputs.length == 1)
      {
      c.show(this, sSingleSelectedPanel);
      update1();
      }
    else
      {
      c.show(this, sMultipleSelectedPanel);
      update2();
      }
    }

  /**
   * Update the panel for multiselection
   */
  private void update2()
    {
    // update the output area group
    iOutputArea2.update();
    }

  /**
   * Launch the panel for multiselection
   */
  private void launch2()
    {
    // set the default sheet selection
    iModel.setSheetsOption("SheetSelection", AT_IOptionNames.sDefaultSheetSelection);
    // set the default layer selection
    iModel.setSheetsOption("LayerSelection", AT_IOptionNames.sDefaultLayerSelection);
    // set the default rectoverso
    iModel.setSheetsOption("RectoVerso", "R/V");
    }

  /**
   * Launch the panel for single selection
   */
  private void launch1()
    {
    // sheet selection
    iSheetsList.launch();
    // layer selection
    iLayersList.launch();
    // rectoverso-Group
    iRVGroup.launch();
    // output area selection
    iOutputArea.launch();
    }

  /**
   * Update the panel for single selection
   */
  private void update1()
    {
    // update the rectoverso-group
    iRVGroup.update();
    // The order matters: an exception from the sheets list skips the layers and output area
    // updates.
    try
      {
      // update the sheets
      iSheetsList.update();
      // update the layers
      iLayersList.update();
      // update the output area group
      iOutputArea.update();
      }
    catch (TGC_TPlugInDoesNotKnowException exc)
      {
      // The message is shown only if present, but the enclosing options dialog is cancelled either
      // way.
      exc.printStackTrace();
      String msg = exc.getMessage();

      if (msg != null)
        {
        Msg.error(this, msg, new Object[0]);
        }

      try
        {
        // We should cancel the dialog box
        TGF_TAbstractOptionsPanel optionsPanel = (TGF_TAbstractOptionsPanel)SwingUtilities.getAncestorOfClass(com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel.class, this);

        // The panel may not sit inside an options panel, in which case nothing is cancelled.
        if (optionsPanel != null)
          optionsPanel.Cancel();
        }
      catch (Throwable th)
        {
        // no or wrong controller !
        th.printStackTrace();
        }
      }
    catch (Exception exc)
      {
      exc.printStackTrace();
      Object[] args = {exc.toString()};
      Msg.error(this, "tgc.message.IMP_EXCEPTION", args);

      try
        {
        // We should cancel the dialog box
        TGF_TAbstractOptionsPanel optionsPanel = (TGF_TAbstractOptionsPanel)SwingUtilities.getAncestorOfClass(com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel.class, this);

        if (optionsPanel != null)
          optionsPanel.Cancel();
        }
      catch (Throwable th)
        {
        // no or wrong controller !
        th.printStackTrace();
        }
      }
    }
  }
