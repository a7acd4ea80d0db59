package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Dialog to save measurements. This asks the user further details for saving.
 * 
 */
@SuppressWarnings("serial")
public class PS_SaveMeasurementDialog extends BG_TOptionDialog
{
  
  public static enum NewMeasurementType
  {
    USE_INCOMPLETE_MEASUREMENT, NEW_TESTCHART_MEASUREMENT, NEW_CONTROLSTRIP_MEASUREMENT
  }
	
	
	
  private PS_SaveMeasurementPanel mSaveMeasurementPanel;
  
  
  /**
   * Create double panel to have separated option for
   * creating new measurement sets
   */
  public PS_SaveMeasurementDialog()
  {
    super();
    
    setTitle(Loc.translate("dgceditor.prsync.saveMeasurementsDialog.title"));
    
    // Closing the window disposes the dialog.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    
    mSaveMeasurementPanel = new PS_SaveMeasurementPanel();
    setContent(mSaveMeasurementPanel);
    
    getYesButton().setVisible(true);
    getYesButton().setText(Loc.translate("dgceditor.label.OK"));
    
    getCancelButton().setVisible(true);
    getCancelButton().setText(Loc.translate("dgceditor.label.CANCEL"));
    
    pack();
    // A null parent centres the dialog on the screen.
    setLocationRelativeTo(null);
  }

  
  /**
   * @return true if the selected option was: save as new measurement
   */
  public boolean getSaveAsCompleteMeasurement()
  {
    // The ButtonGroup keeps exactly one option selected, and the curve option is selected by
    // default. So this is true unless the user picked measurements-only.
    return mSaveMeasurementPanel.mSaveCurveOption.isSelected();
  }


  //
  //
  class PS_SaveMeasurementPanel extends JPanel
  {
    public JRadioButton mSaveCurveOption;
    public JRadioButton mSaveMeasurementsOnlyOption;
    
    
    /**
     * Create two panel to have separated option for
     * create new measurement sets
     */
    public PS_SaveMeasurementPanel()
    {
      super();

      initComponents();
    }
    

    /**
     * Create all gui components
     */
    private void initComponents()
    {
      // Generic JPanel Stuff
      setBorder(new EmptyBorder(20, 20, 20, 20));
      
      setLayout(new GridBagLayout());
      
      // create label on top
      JLabel topLabel = new JLabel(Loc.translate("dgceditor.prsync.saveMeasurementsDialog.toplabel"));
      // Bold and one point larger than the label's default font.
      topLabel.setFont(topLabel.getFont().deriveFont(Font.BOLD, topLabel.getFont().getSize() + 1));
      
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 0;
      // Every row spans all columns, so all rows sit in one column.
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.insets = new Insets(0, 0, 0, 0);
      add(topLabel, gbc);
      
      // create curveset save option
      mSaveCurveOption = new JRadioButton(Loc.translate("dgceditor.prsync.saveMeasurementsDialog.savecurvesOpt"));
      mSaveCurveOption.setFont(mSaveCurveOption.getFont().deriveFont(Font.BOLD, mSaveCurveOption.getFont().getSize() + 1));
      
      // Only gridy advances; gridx stays 0 and the constraints object is reused, so earlier
      // settings carry over.
      gbc.gridy++;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(20, 20, 0, 20);
      add(mSaveCurveOption, gbc);
      
      // calc indent size of radio icon (nasty)
      int iconIndent = UIManager.getIcon("RadioButton.icon").getIconWidth() + mSaveCurveOption.getIconTextGap() + mSaveCurveOption.getInsets().left;
      
      // add explanation for curveset save option
      JLabel desc = new JLabel( Loc.translate("dgceditor.prsync.saveMeasurementsDialog.savecurvesInfo"));
      
      gbc.gridy++;
      gbc.insets = new Insets(5, 20+iconIndent, 0, 20);
      add(desc, gbc);
      
      // create measurement save option
      mSaveMeasurementsOnlyOption = new JRadioButton(Loc.translate("dgceditor.prsync.saveMeasurementsDialog.measonlyOpt"));
      mSaveMeasurementsOnlyOption.setFont(mSaveMeasurementsOnlyOption.getFont().deriveFont(Font.BOLD, mSaveMeasurementsOnlyOption.getFont().getSize() + 1));
      
      gbc.gridy++;
      gbc.insets = new Insets(20, 20, 0, 20);
      add(mSaveMeasurementsOnlyOption, gbc);
      
      // add explanation for measurement save option
      JLabel desc2 = new JLabel(Loc.translate("dgceditor.prsync.saveMeasurementsDialog.measonlyInfo"));
      
      gbc.gridy++;
      gbc.insets = new Insets(5, 20+iconIndent, 0, 20);
      add(desc2, gbc);
      
      
      // finally put radio options into group and perform default selection
      ButtonGroup buttonGroup = new ButtonGroup();
      buttonGroup.add(mSaveCurveOption);
      buttonGroup.add(mSaveMeasurementsOnlyOption);
      // The curve-set save option is the default.
      mSaveCurveOption.setSelected(true);
    }

    // end of class
  }
  // end of PS_SaveMeasurementDialog
}
