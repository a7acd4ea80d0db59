/*
 * Shows two checkboxes that read and write options on a shared options model. One is linked to
 * "deleteOriginalLayers" with inverted sense, and the other to "imagingModel" with the values 2
 * and 1. update copies model values into the checkboxes. The item listener writes user changes
 * back, and it also fires when update changes a checkbox's state.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 *      Panel with the output scan file options
 *
 */

public class T2K_TOutputPanel extends JPanel {
  /**
   * Model of the scan settings page
   */
  private TGF_TAbstractOptionsModel iModel;

  /**
   * Control for including the original file
   */
  private JCheckBox iCTRL_IncludeOriginalFile;
  /**
   * When checked, it sets imagingModel to 2; when unchecked, it sets imagingModel to 1.
   */
  private JCheckBox iCTRL_PSOutput;

  static{
    Loc.addDatabase("t2k");
  }

  /**
   * Constructor
   */
  public T2K_TOutputPanel(TGF_TAbstractOptionsModel inModel) throws Exception {
    super();
    iModel = inModel;
    // The listener is attached before build, so it is in place before any checkbox exists.
    iModel.addPropertyChangeListener(new ModelListener());
    build();
  } //public T2K_TOutputPanel(TGF_TAbstractOptionsModel inModel)


  /**
   * Static, so a tab caption can be fetched without building the panel.
   */
  public static String TabCaption(){
    return( Loc.translate( "t2k.caption.outputtab" ) );
  }

  public void update(){
    Boolean deleteOriginalLayers;
    try {
      // If the option is missing, the resulting exception is printed and the imaging checkbox is
      // left unchanged.
      deleteOriginalLayers = (Boolean)iModel.getOption("deleteOriginalLayers");
      // The inverted mapping: deleteOriginalLayers false checks the box. Because setSelected fires
      // the item listener when the state changes, the same value is written back.
      iCTRL_IncludeOriginalFile.setSelected( !deleteOriginalLayers.booleanValue() );
    	BG_TUInt32 imagingModel;
      imagingModel = (BG_TUInt32) iModel.getOption("imagingModel");
    	// Only the value 2 checks the box. For example, if the model holds 3 and the box was
    	// checked, unchecking it fires the listener, which stores 1.
    	iCTRL_PSOutput.setSelected((imagingModel != null) && (imagingModel.intValue() == 2));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  public void launch(){
  }

  private void build(){
    setLayout(new BorderLayout(5, 5));


    JPanel contentPane = new JPanel(new GridBagLayout());
    contentPane.setBorder(new EmptyBorder(0,0,0,0));

    iCTRL_IncludeOriginalFile = new JCheckBox( Loc.translate( "t2k.caption.perform.include.original" ) );
    ActionButtonListener t2KButtonListener = new ActionButtonListener();
    iCTRL_IncludeOriginalFile.addItemListener(t2KButtonListener);

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(2, 2, 2, 2);
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridy = 0;
    gbc.gridx = 0;
    contentPane.add(iCTRL_IncludeOriginalFile, gbc);

    // Check which model to use: PostScript, or standard
    gbc.gridx = 0;
    gbc.gridy = 1;
    iCTRL_PSOutput = new JCheckBox( Loc.translate( "t2k.caption.perform.psoutput" ) );
    iCTRL_PSOutput.addItemListener(new ActionButtonListener());
    contentPane.add(iCTRL_PSOutput, gbc);


    JPanel otherPanel = new JPanel();
    gbc.gridx = 1;
    gbc.gridy = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1;
    // This empty panel takes the surplus width, which keeps the checkboxes at the left. Placing
    // the grid at NORTH keeps them at the top.
    contentPane.add(otherPanel, gbc);

    add(contentPane, BorderLayout.NORTH);

  }//private void build()


  /**
   * Process events that appears in the page.
   *
   */
  class ActionButtonListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      ItemSelectable itemSel = e.getItemSelectable();
      if (itemSel == iCTRL_IncludeOriginalFile) {
        // Checked means keep the original, so the stored flag is the opposite of the box state.
        Boolean value = new Boolean(e.getStateChange() != ItemEvent.SELECTED);
        iModel.setOption( "deleteOriginalLayers", value );
      }
    	else if(itemSel == iCTRL_PSOutput){
        if( e.getStateChange() == ItemEvent.SELECTED){
          iModel.setOption( "imagingModel", new BG_TUInt32((long)2) );
        }else{
          iModel.setOption( "imagingModel", new BG_TUInt32((long)1) );
        }
      }

    } //public void itemStateChanged(ItemEvent e)
  } //ActionButtonListener

  public class ModelListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent pe) {
      pe.getPropertyName();
    } //public void propertyChange(PropertyChangeEvent pe)
  } //ModelListener
}
