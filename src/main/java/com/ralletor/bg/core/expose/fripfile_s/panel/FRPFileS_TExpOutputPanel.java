/*
 * Lays out the exposure output tab: the inherited configuration group on the left, resolution and
 * compression groups stacked beside it, and filler panels that absorb spare space. update first
 * refreshes the inherited parts. Then, only when a device is selected, it shows the plate-size
 * field according to the merge state and refreshes the resolution and compression widgets for that
 * device. Finally it fills their label cards from the dispatcher queue settings, or clears them to
 * the ticket source.
 */
package com.ralletor.bg.core.expose.fripfile_s.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsModel;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOutputPanel;
import com.ralletor.bg.core.expose.fripcdi.panel.FRPCDI_TExpOptionsModel;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCompressionComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TResolutionPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Hashtable;

import javax.swing.JPanel;

public class
  FRPFileS_TExpOutputPanel
extends
  FRPGen_TExpOutputPanel
{
  private static final long serialVersionUID = 1L;
  private String key = "ActualResolution";
  private TGC_TResolutionPanel iResolutionPanel;
  private TGC_TLabelFieldCardLayout iResPanel;
  private TGC_TCompressionComboBox iCompComboBox;
  private TGC_TLabelFieldCardLayout iCompPanel;

  public
    FRPFileS_TExpOutputPanel(
      FRPGen_TExpOptionsModel aOptionsModel
    )
  {
    super(aOptionsModel);
    setOpaque(false);

    // Both the resolution panel and the compression box are built on the model's merge model. Each
    // is wrapped in a label-field card so a source icon can be shown beside its value.
    iResolutionPanel = new TGC_TResolutionPanel(key, aOptionsModel.getMergeModel());
    iResolutionPanel.setOpaque(false);
    iResPanel = new TGC_TLabelFieldCardLayout(iResolutionPanel);
    BG_TGroup resGroup = new BG_TGroup(TGC_TResolutionPanel.CaptionForLabel());
    resGroup.add(iResPanel);

    iCompComboBox = new TGC_TCompressionComboBox(aOptionsModel.getMergeModel());
    iCompPanel = new TGC_TLabelFieldCardLayout(iCompComboBox);
    BG_TGroup compGroup = new BG_TGroup(TGC_TCompressionComboBox.CaptionForLabel());
    compGroup.add(iCompPanel);

    setOpaque(false);

    //
    // configuration panel
    //
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints todo = new GridBagConstraints();
    setLayout(layout);

    todo.gridx= 0;
    todo.gridy= 0;
    todo.weightx = 10;
    todo.anchor = GridBagConstraints.NORTHWEST;
    todo.fill = GridBagConstraints.BOTH;
    todo.gridheight = 2;
    // The configuration group occupies column 0 across rows 0 and 1, so it spans the height of
    // both groups to its right.
    layout.setConstraints(iConfigurationGroup,todo);
    add(iConfigurationGroup);

    //
    // resolution-compression panel
    //-------------------------------

    //
    todo.gridx= 1;
    // weightx is still 10 from the configuration group, so the resolution and compression column
    // shares spare width equally with it.
    todo.gridy= 0;
    todo.anchor = GridBagConstraints.NORTHWEST;
    todo.fill = GridBagConstraints.BOTH;
    todo.gridheight = 1;
    layout.setConstraints(resGroup,todo);
    add(resGroup);
    //
    todo.gridheight = 1;
    todo.gridy= 1;
    layout.setConstraints(compGroup,todo);
    add(compGroup);

    //
    // horizontal filler
    //-------------
    todo.gridx= 2;
    // The filler lands at column 2, row 1, because gridy is still 1 from the compression group. It
    // takes only a small share of spare width.
    todo.weightx = 1;
    todo.gridheight = 1;
    todo.fill = GridBagConstraints.HORIZONTAL;
    JPanel snellPanel = new JPanel();
    snellPanel.setOpaque(false);
    layout.setConstraints(snellPanel,todo);
    add(snellPanel);

    // vertical glue
    //--------------
    todo.gridy= 2;
    // The vertical glue at column 2, row 2 takes spare height, so the groups above stay at the
    // top.
    todo.weighty=10;
    todo.gridheight = 1;
    todo.fill = GridBagConstraints.VERTICAL;
    JPanel glue2 = new JPanel();
    glue2.setOpaque(false);
    layout.setConstraints(glue2,todo);
    add(glue2);
  }

 public void
   update()
throws
  TGC_EFripInfoException
{
  super.update();

  //
  // Update the contents of the dispatcher-specific panels
  //   based on the currently selected device.
  //
  String deviceName = iOptionsModel.getDevice();
  if (deviceName == null) // return silently if no device selected
    return;

  // The model is cast to the CDI options model to read its merge state; the plate-size field is
  // shown only while merging is on.
  boolean mergingEnabled = ((FRPCDI_TExpOptionsModel)iOptionsModel).mergingEnabled();
  iConfigurationGroup.setVisiblePlateSize(mergingEnabled);

  //
  // write the resolution info

  iResolutionPanel.update(deviceName);

  //
  // update the compression panel
  //
  iCompComboBox.update(deviceName);

  //----------------------------
  // write the compression info
  //----------------------------
  //
  Hashtable dict = iOptionsModel.getDispatcherQueueSettings();

  // resolutions are shown in the format "3600 ppi"
  //
  if (dict.containsKey("Resolution"))
  {
    String resolution = (String) dict.get("Resolution");

    // The card shows the dispatcher icon as the source of the value; the stored setting is cast to
    // String, so it must be one.
    iResPanel.update(
      iDispatcherIcon,
      resolution + " ppi"
    );
  } else
  {
    // Without a Resolution setting the card falls back to the ticket source with empty text,
    // clearing any earlier value.
    iResPanel.update(TGC_TOptionSource.TICKET, "");
  }

  // retrieve the compression
  //
  if (dict.containsKey("Compression"))
  {
    String compression = (String) dict.get("Compression");
    iCompPanel.update(iDispatcherIcon, compression);
  } else
  {
    // Compression follows the same rule: dispatcher icon and stored text when present, otherwise
    // ticket source and empty text.
    iCompPanel.update(TGC_TOptionSource.TICKET, "");
  }
 }
 
 public void
   launch()
  {
    super.launch();
  }
}
