/*
 * Builds the output tab for PostScript output. A device-type row sits on top. Below it is a
 * two-column grid: the general panel beside the tiling/scaling panel, then the page-setup panel
 * beside the page-range panel. All of them share one options model. update() pulls model values
 * into every sub-panel, and launch() lets the model be edited and then lets three sub-panels write
 * back to it. A model listener refreshes the general panel, and for printer changes the PPD
 * description, when the printer, emulsionup, image or outputtype property changes.
 */
package com.ralletor.bg.core.psout.panel;

import com.ralletor.bg.core.apdlout.panel.APDL_TPageRangePanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PSOut_TOutputPanel extends JPanel
{
  //
  // Translation table
  //

  static
  {
      // Runs once when the class loads, so the "apdlout" translation database is registered before
      // any constructor calls Loc.translate with apdlout keys.
      Loc.addDatabase("apdlout");
  }

  //
  // Static members
  //

  private final static Insets DEFAULT_INSETS = new Insets(0,5,2,1);

  //
  // Members
  //

  private PSOut_TOptionsModel iModel;

  // Driver choice
  private PSOut_TDeviceTypeComboBox iCoB_deviceType;
  /**
   * Holds the PostScript level and PPD file name. Its text is set only in updateDeviceName, so it
   * stays empty until update() runs or the printer property changes.
   */
  private JLabel iL_deviceTypeDescr;

  // Other
  private APDL_TPageRangePanel iP_PageRangePanel;
  private PSOut_TTilingScalingPanel iP_TilingScalingPanel;
  private PSOut_TPageSetupPanel iP_PageSetupPanel;
  private PSOut_TOutputGeneralPanel iOutputGeneralPanel;

  //
  // Constructor
  //

  public PSOut_TOutputPanel(PSOut_TOptionsModel anOptionsModel)
    throws Exception
  {
    super();
    iModel = anOptionsModel;
    // The listener is an inner class, so it reaches the sub-panel fields that initialize()
    // creates.
    iModel.addPropertyChangeListener(new ModelListener());
    initialize();
  }

  //
  // Interface
  //

  /*
  ** Create the interface
  */
  private void initialize()
  {
    int row = 0;

    //
    // Layout
    //

    setLayout(new GridBagLayout());

    //
    // Driver choice panel
    //

    JPanel ltPanel = new JPanel(new GridBagLayout());

    //
    // Driver choice
    //

    GridBagConstraints constraints = null;

    // Label
    JLabel ltDynamicLabel = new JLabel();
    ltDynamicLabel.setText(Loc.translate("apdlout.ps.caption.general.deviceType"));
    // The label, combo box and description are all disabled when the model's APDL output type is
    // "Print". This is read once at construction, and update() does not re-evaluate it.
    ltDynamicLabel.setEnabled(!iModel.isAPDLOutputType("Print"));

    constraints = new GridBagConstraints();
    constraints.insets = DEFAULT_INSETS;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.anchor = GridBagConstraints.WEST;
    ltPanel.add(ltDynamicLabel,constraints);

    // The "mc_hsize" icon is loaded only for its width. It is then replaced by a blank transparent
    // image one pixel high, so the label acts as an invisible horizontal gap between caption and
    // combo box.
    ImageIcon dynamicSpacingIcon = BG_TImageIcon.LoadImageFor("mc_hsize");
    BufferedImage dynamicSpacingImage = new BufferedImage(dynamicSpacingIcon.getIconWidth(),1,BufferedImage.TYPE_INT_ARGB);
    dynamicSpacingIcon = new ImageIcon(dynamicSpacingImage);
    GridBagConstraints ltPrinterSpacingCon = new GridBagConstraints();
    ltPrinterSpacingCon.gridx = 1;
    ltPrinterSpacingCon.gridy = 0;
    ltPanel.add(new JLabel(dynamicSpacingIcon),ltPrinterSpacingCon);

    // ComboBox
    iCoB_deviceType = new PSOut_TDeviceTypeComboBox(iModel);
    iCoB_deviceType.setEnabled(!iModel.isAPDLOutputType("Print"));
    // A minimum width of 50 that keeps the preferred height lets GridBagLayout shrink the combo
    // box, which has weightx 1 and fills horizontally, when space is short.
    iCoB_deviceType.setMinimumSize(new Dimension(50,iCoB_deviceType.getPreferredSize().height));

    constraints = new GridBagConstraints();
    constraints.insets = new Insets(6,5,8,1);
    constraints.gridx = 2;
    constraints.gridy = 0;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    ltPanel.add(iCoB_deviceType,constraints);

    // Description
    iL_deviceTypeDescr = new JLabel();
    iL_deviceTypeDescr.setEnabled(!iModel.isAPDLOutputType("Print"));

    constraints = new GridBagConstraints();
    constraints.insets = DEFAULT_INSETS;
    constraints.gridx = 3;
    constraints.gridy = 0;
    constraints.anchor = GridBagConstraints.WEST;
    ltPanel.add(iL_deviceTypeDescr,constraints);

    // Add driver choice panel
    constraints = new GridBagConstraints();
    constraints.insets = DEFAULT_INSETS;
    constraints.gridx = 0;
    constraints.gridy = row;
    // Spans both columns of this panel, so the device row lies above both the general column and
    // the tiling column.
    constraints.gridwidth = 2;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    add(ltPanel,constraints);
    row++;

    //
    // General panel
    //

    iOutputGeneralPanel = new PSOut_TOutputGeneralPanel(iModel, false);

    JLabel ltWidestLabel = iOutputGeneralPanel.getWidestLabel();
    if(ltWidestLabel != null)
    {
      // Align the device type label with the labels of the general panel
      Dimension ltDCLabelPS = ltDynamicLabel.getPreferredSize();
      Dimension ltWL        = ltWidestLabel.getPreferredSize();
      if((ltDCLabelPS != null) && (ltWL != null))
      {
        // Equalizes the caption width with the general panel's widest label. For example, a
        // caption of 120 px against 90 px widens the general labels to 120. A caption of 80 px
        // against 90 px grows the caption to 90. Equal widths change nothing.
        if(ltDCLabelPS.width > ltWL.width)
        {
          // Widen the labels of the general panel
          iOutputGeneralPanel.setPreferredLabelWidth(ltDCLabelPS.width);
        }
        else if(ltDCLabelPS.width < ltWL.width)
        {
          // Widen the device type label
          ltDCLabelPS.width = ltWL.width;
          ltDynamicLabel.setPreferredSize(ltDCLabelPS);
          // Setting the minimum as well keeps the layout from shrinking the caption below the
          // aligned width.
          ltDynamicLabel.setMinimumSize(ltDCLabelPS);
        }
      }
    }

    constraints = new GridBagConstraints();
    constraints.insets = new Insets(0,5,0,1);
    constraints.gridx = 0;
    constraints.gridy = row;
    constraints.fill = GridBagConstraints.BOTH;
    // The general panel has no weightx, so spare horizontal space goes to column 1, where the
    // tiling and page-range panels have weightx 1.
    add(iOutputGeneralPanel, constraints);

    //
    // Tiling / Scaling panel
    //

    iP_TilingScalingPanel = new PSOut_TTilingScalingPanel(iModel);

    constraints = new GridBagConstraints();
    constraints.insets = DEFAULT_INSETS;
    constraints.gridx = 1;
    constraints.gridy = row;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.BOTH;
    add(iP_TilingScalingPanel, constraints);
    row++;

    //
    // PageSetup panel
    //

    iP_PageSetupPanel = new PSOut_TPageSetupPanel(iModel);

    constraints = new GridBagConstraints();
    constraints.insets = DEFAULT_INSETS;
    constraints.gridx = 0;
    constraints.gridy = row;
    constraints.fill = GridBagConstraints.BOTH;
    add(iP_PageSetupPanel,constraints);

    //
    // Printrange panel
    //

    iP_PageRangePanel = new APDL_TPageRangePanel(iModel);

    constraints = new GridBagConstraints();
    constraints.insets = DEFAULT_INSETS;
    constraints.gridx = 1;
    constraints.gridy = row;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.BOTH;
    add(iP_PageRangePanel,constraints);
    row++;

    // Hack to push components to top of tab...
    constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = row;
    // This empty panel is the only component here with weighty, so it absorbs all extra vertical
    // height and the rows above keep their preferred heights.
    constraints.weighty = 1;
    add(new JPanel(),constraints);
  }

  /*
  ** Get the caption for this tab.
  */
  public static String CaptionForTab()
  {
    return Loc.translate("apdlout.caption.output");
  }

  /*
  ** set/is ShowRegmarks
  */
  public void setShowRegmarks(boolean aboolean)
  {
    iOutputGeneralPanel.setShowRegmarks(aboolean);
  }
  public boolean getShowRegmarks()
  {
    return iOutputGeneralPanel.isShowRegmarks();
  }
  
  /*
  ** set/is ShowPageSelector
  */
  public void setShowPageSelector(boolean aboolean)
  {
    // Hiding the page-range panel changes only its visibility; update() and launch() still call
    // it.
    iP_PageRangePanel.setVisible(aboolean);
  }
  public boolean getShowPageSelector()
  {
    return iP_PageRangePanel.isVisible();
  }
  
  /*
  ** set EnabledRotation
  */
  public void setEnabledRotation(boolean aboolean)
  {
    iP_PageSetupPanel.setEnabledRotation(aboolean);
  }
  
  /*
  ** set EnabledAlignment
  */
  public void setEnabledAlignment(boolean aboolean)
  {
    iP_PageSetupPanel.setEnabledAlignment(aboolean);
  }
  
  /*
  ** set AutoRotationAllowed flag
  */
  public void setAutoRotationAllowed(boolean aboolean)
  {
    iP_PageSetupPanel.setAutoRotationAllowed(aboolean);
  }
  
  /*
  ** set/is ShowTiling
  */
  public void setShowTiling(boolean aboolean)
  {
    iP_TilingScalingPanel.setShowTiling(aboolean);
  }
  
  /*
  ** Update the values from the model
  */
  public void update()
  {
    iCoB_deviceType.update();

    // The description is rebuilt after the combo box refresh, from the PPD options currently held
    // by the model.
    updateDeviceName();

    iOutputGeneralPanel.update();
    iP_PageRangePanel.update();
    iP_TilingScalingPanel.update();
    iP_PageSetupPanel.update();
  }

  /*
  ** Show the PostScript level and the PPD name
  */
  private void updateDeviceName()
  {
    // The PPD "LanguageLevel" option is cast to Integer; when it is absent, level 1 is assumed.
    Integer ltI_PPDLevLan = (Integer)iModel.getPPDOption("LanguageLevel");
    int ltI_Level = ltI_PPDLevLan != null ? ltI_PPDLevLan.intValue() : 1;
    String ltS_PPDName = ((String)iModel.getPPDOption("PCFileName"));

    // Levels 1 and 2 read "PostScript Level 2 - PPD: <name>". Level 3 and above drop the word, as
    // in "PostScript 3 - PPD: <name>". A missing PCFileName prints as "null".
    iL_deviceTypeDescr.setText("PostScript "
      + (ltI_Level > 2 ? "" : "Level ")
      + ltI_Level + " "
      + "- PPD: " + ltS_PPDName
    );
  }

  /*
  ** Some panels may choose to modify the model
  */
  public void launch()
  {
   // When the outputtype option is nil, the emulsionup and image options are removed before the
   // sub-panels launch. The general panel has no launch step here.
   if (iModel.isOptionNil("outputtype"))
   {
      iModel.removeOption("emulsionup");
      iModel.removeOption("image");
   }

    iP_PageRangePanel.launch();
    iP_TilingScalingPanel.launch();
    iP_PageSetupPanel.launch();
  }

  //
  // Inner classes
  //

  /*
  ** Listen for changes in the model
  */
  private class ModelListener implements PropertyChangeListener
  {
    @Override
    public void propertyChange(PropertyChangeEvent anEvent)
    {
      String ltS_Name = anEvent.getPropertyName();

      // A printer change swaps the PPD, so both the general panel and the PPD description are
      // refreshed. The other three properties touch only the general panel, and any other property
      // name is ignored by this listener.
      if("printer".equals(ltS_Name))
      {
        iOutputGeneralPanel.update();
        updateDeviceName();
      }
      else if("emulsionup".equals(ltS_Name) || "image".equals(ltS_Name) || "outputtype".equals(ltS_Name))
      {
          iOutputGeneralPanel.update();
      }
    }
  }
}
