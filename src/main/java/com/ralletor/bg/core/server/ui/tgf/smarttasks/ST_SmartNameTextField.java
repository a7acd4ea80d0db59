package com.ralletor.bg.core.server.ui.tgf.smarttasks;

import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * A parameter box holding a SmartName TextField
 * 
 */
public class ST_SmartNameTextField  extends com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox
{
  //---------------------------------------------------------
  /**
   * The textfield
   */
  private SN_TTextField iSNField = null;
  //---------------------------------------------------------
  /**
   * Smart Names model
   */
  private ST_SmartNamesModel iSNModel = null;
  //---------------------------------------------------------
  /**
   * The scroll pane
   */
  private JScrollPane iScrollPane = null;
  

  //---------------------------------------------------------------
  /** Creates a ST_SmartNameTextField which contains a SmartName TextField
   * The default number of columns, equal to 50 will be used
   * 
   */
  public ST_SmartNameTextField()
  {
    // Default width of 50 columns.
    this( 50);
  }

  //---------------------------------------------------------------
  /** Creates a ST_SmartNameTextField which contains a SmartName TextField
   * with a default width of aNrColumns characters
   * 
   * @param aNrColumns  the width of the textfield
   */
  public ST_SmartNameTextField(int aNrColumns)
  {
    super();
    // Must run before getPreferredSize below so the measured box already contains the scroll pane.
    initialize();
    // Throwaway field used only to measure the width of aNrColumns columns in the current look and
    // feel; the height stays that of this box. For 35 columns the scroll pane gets the width a
    // 35-column JTextField would prefer.
    JTextField tf = new JTextField(aNrColumns);
    Dimension size = getPreferredSize();
    size.width = tf.getPreferredSize().width;
    iScrollPane.setPreferredSize(size);
  }

  //---------------------------------------------------------------
  /**
   * Method to initialize some objects and layouts this component
   */
  private void initialize()
  {
    iSNModel = new ST_SmartNamesModel();
    iSNField = new SN_TTextField(iSNModel, true);
    iScrollPane = iSNField.GetScrollPane();
    add(iScrollPane);
  }
  
  
  //---------------------------------------------------------------
  /*
   * @return the preferred size of the scroll pane around the textfield
   */
  public Dimension getTextFieldPreferredSize()
  {
    
    return iScrollPane.getPreferredSize();
  }

  //---------------------------------------------------------------
  /*
   * @return the model string of the textfield
   */
  public String getText()
  {
    // This model string is what ST_SelectionDlg reads as the entered task or ticket name.
    return iSNField.getModelString();
  }
  
  //---------------------------------------------------------------
  /*
   * Sets the text of the textfield, null is shown as an empty text
   */
  public void setText(String aValue)
  {
    // Null is shown as empty text, so callers may pass unparsed name parts straight in.
    iSNField.setText(aValue==null?"":aValue);
  }

  //---------------------------------------------------------
  /* (non-Javadoc)
   * sets whether the field is enabled or not. 
   */
  public void setEnabled(boolean aEnabled)
  {
    iSNField.setEnabled(aEnabled);
  }

  //---------------------------------------------------------------
  /*
   * Updates the smart names model for the given job
   */
  public void setJobId(String aJobId)
  {
    iSNModel.update(aJobId);
  }  
  
  //---------------------------------------------------------------
  /*
   * @return the textfield used in this parameterbox
   */
  public SN_TTextField getTextField()
  {
    return iSNField;
  }

  
  
}
