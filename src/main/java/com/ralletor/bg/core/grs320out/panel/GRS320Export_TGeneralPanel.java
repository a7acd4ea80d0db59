/*
 * Builds the General tab of the GRS320 export options. It holds a combo box bound to the model's
 * "SaveIcon" option and a numeric field bound to its "Resolution" option, laid out in a two-row
 * grid with a "ppmm" unit label. Both controls receive the shared options model when they are
 * built, and update() asks each of them to refresh.
 */
package com.ralletor.bg.core.grs320out.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class GRS320Export_TGeneralPanel extends JPanel 
{

  private GRS320Export_TOptionsModel iModel;
	private TGC_TComboBox iCoB_displayImage;
	private TGC_TNumericField iNE_resolution;

  /**
   * Adds a listener to the model, then builds the controls and places them using one reused
   * GridBagConstraints, so every constraint set for one component carries over to the next unless
   * it is reset.
   */
  public GRS320Export_TGeneralPanel(GRS320Export_TOptionsModel pModel)
  {
    super();
    iModel = pModel;
    iModel.addPropertyChangeListener(new ModelListener());

    // - vars
	String[] displayImageNames = new String[3];
	// Entry i here names value i in displayImageValues, so "Thumbnail" pairs with 1; both lists
	// must keep the same order and length.
	displayImageNames[0] = Loc.translate("No Display");
	displayImageNames[1] = Loc.translate("Thumbnail");
	displayImageNames[2] = Loc.translate("Display Image");
    
    Vector displayImageValues = new Vector(3);
    displayImageValues.addElement(new BG_TUInt32(0L));
    displayImageValues.addElement(new BG_TUInt32(1L));
    displayImageValues.addElement(new BG_TUInt32(2L));
    
    iCoB_displayImage 	= new TGC_TComboBox(iModel, "SaveIcon", displayImageValues, displayImageNames); 
	iNE_resolution = new TGC_TNumericField(iModel, "Resolution", 4, BG_TUInt32.class);

    JLabel displayImageLabel = new JLabel(Loc.translate("GRS320Export.panel.caption.DisplayImage"));
	JLabel resolutionLabel = new JLabel(Loc.translate("GRS320Export.panel.caption.CTResolution"));
	JLabel ppmmlabel = new JLabel(Loc.translate("ppmm"));

    // - gridbag for general panel
    GridBagLayout gb = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    this.setLayout(gb);

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(15, 15, 2, 2);
    gbc.anchor = GridBagConstraints.NORTHEAST;
    gb.addLayoutComponent(displayImageLabel, gbc);
    this.add(displayImageLabel);

    gbc.gridx = 1;
    gbc.gridy = 0;
    // Spans columns 1 and 2, so the combo lines up above both the resolution field and its unit
    // label.
    gbc.gridwidth = 2;
    gbc.insets = new Insets(15, 2, 2, 2);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gb.addLayoutComponent(iCoB_displayImage, gbc);
    this.add(iCoB_displayImage);

    gbc.gridx = 0;
    gbc.gridy = 1;
    // Reset to 1, otherwise the resolution label would inherit the combo's width of 2.
    gbc.gridwidth = 1;
    gbc.insets = new Insets(2, 15, 2, 2);
    gbc.anchor = GridBagConstraints.NORTHEAST;
    gb.addLayoutComponent(resolutionLabel, gbc);
    this.add(resolutionLabel);

    gbc.gridx = 1;
    gbc.gridy = 1;
    // The anchor is not reset here, so the field keeps NORTHEAST from the label placed before it.
    gbc.insets = new Insets(2, 2, 2, 2);
    gb.addLayoutComponent(iNE_resolution, gbc);
    this.add(iNE_resolution);

    gbc.gridx = 2;
    gbc.gridy = 1;
    gbc.insets = new Insets(2, 2, 2, 2);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gb.addLayoutComponent(ppmmlabel, gbc);
    this.add(ppmmlabel);

    JLabel spacerLabelRight = new JLabel();
    // Inherits row 1 and NORTHWEST; weightx is never reset afterwards, so the bottom spacer in
    // column 0 carries it too and extra width is shared between columns 0 and 3.
    gbc.gridx = 3;
    gbc.weightx = 3;
    gb.addLayoutComponent(spacerLabelRight, gbc);
    this.add(spacerLabelRight);

    JLabel spacerLabelBottom = new JLabel();
    gbc.gridx = 0;
    gbc.gridy = 2;
    // Weighty with vertical fill lets this empty row take all spare height, which keeps both
    // control rows at the top.
    gbc.weighty = 3;
    gbc.fill = GridBagConstraints.VERTICAL;
    gb.addLayoutComponent(spacerLabelBottom, gbc);
    this.add(spacerLabelBottom);
  }
  
  public void update()
  {
	  // Both refreshes sit in one try, so if the combo's refresh throws, the numeric field is not
	  // refreshed and the exception is only printed.
	  try
	  {
	    iCoB_displayImage.update();
		iNE_resolution.update();
	  }
	  catch(Exception e)
	  {
	    e.printStackTrace();
	  }
  }

  public void launch()
  {
  }

  /**
   * Attached to the model in the constructor; its handler only reads the event's property name and
   * leaves the controls unchanged.
   */
  public class ModelListener implements PropertyChangeListener
  {
    public ModelListener()
    {
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
      evt.getPropertyName();
    }
  }
}
