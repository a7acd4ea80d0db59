/*
 * Lets the user choose a database as an XML file (through a browse button) or a CSV file (through
 * a modal dialog), plus an image folder, and shows a read-only summary of the choice. Every choice
 * is written into the shared option model. The XML listener and the CSV button each set
 * VDP_FILE_TYPE and then rebuild the summary through updateDbDetails. update() copies model values
 * into the controls and runs whenever the model reports a "GridIdx" change. A negative grid index
 * disables the whole group and clears it.
 */
package com.ralletor.bg.pack.variabledata.vdp_pla2ppml.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * TDatabaseGroup is the UI group where the database (CSV or XML) is specified
 */

public class VDP_PLA2PPML_TDatabaseGroup extends JPanel implements VDP_PLA2PPML_IOptionNames, PropertyChangeListener
{
   /**
    * Maps stored encoding values to localized labels. Option2String shows any value missing from
    * this map as the raw stored string.
    */
   protected static Hashtable sEncodingMap = new Hashtable(1);
   static 
   {
      sEncodingMap.put("UTF-8", Loc.translate("vdp_pla2ppml.csv.encoding.UTF-8"));
   }
   /**
    * Maps stored separator values to localized labels. A stored empty string shows as the
    * Automatic label instead of a blank, and a stored "\t" shows as the Tab label.
    */
   protected static Hashtable sSeparatorMap = new Hashtable(5);
   static 
   {
      sSeparatorMap.put("", Loc.translate("vdp_pla2ppml.csv.separator.Automatic"));
      sSeparatorMap.put(",", Loc.translate("vdp_pla2ppml.csv.separator.Comma"));
      sSeparatorMap.put(";", Loc.translate("vdp_pla2ppml.csv.separator.Semicolon"));
      sSeparatorMap.put(" ", Loc.translate("vdp_pla2ppml.csv.separator.Space"));
      sSeparatorMap.put("\t", Loc.translate("vdp_pla2ppml.csv.separator.Tab"));      
   }
   
   // Model data
   protected VDP_PLA2PPML_IOptionsEx iModel;
   // XML group data stores
   protected VDP_PLA2PPML_TURL iXMLPath;
   // Buttons
   protected JButton iButtonXML;
   protected JButton iButtonCSV;
   
   // Database details
   protected VDP_PLA2PPML_TURL iImagePath;
   protected JLabel iImagePathLbl;

   protected JTextArea iDbDetails;
   protected JPanel iDbDetailsPanel;
   // Dialog holders
   protected VDP_PLA2PPML_TCSVDialog iCSVDialog;

   
  /**
   * The constructor
   * 
   * @param iModel The model interface
   */
  public VDP_PLA2PPML_TDatabaseGroup(VDP_PLA2PPML_IOptionsEx iModel)
  {
     super();
     
     this.iModel = iModel;
     
     // BuildControls must run first, because LayoutControls adds the buttons, fields and details
     // panel that it creates; otherwise those fields would still be null.
     BuildControls();
     LayoutControls();
  }
  
  /**
   * Initialize panel sub-controls
   */
  protected void BuildControls()
  {
     // The XML group determines whether the database file is 
     // an ASCII or XML file and the filespec 
     // Build the model-components for the XML search
     iXMLPath = new VDP_PLA2PPML_TURL(false);
     ResourceFilter_Ext lXMLFilter = new ResourceFilter_Ext("xml", Loc.translate("vdp_pla2ppml.xml.XMLFiles")); 	
     iXMLPath.AddFilter(lXMLFilter);
     iXMLPath.setAcceptAllFileFilterUsed(false);
     iXMLPath.SetBrowseMode(JFileChooser.FILES_ONLY);
     iXMLPath.setBrowseCaption(Loc.translate("vdp_pla2ppml.OpenXML"));
     // The listener writes the chosen file under VDP_XMLFileSpec and also switches the file type
     // to XML (see OpenXMLListener).
     iXMLPath.AddOutputSpecChangeListener(new OpenXMLListener(iModel, "VDP_XMLFileSpec", iXMLPath));
     // Only this browse button is laid out, not the XML path field itself, so the chosen XML file
     // is visible only in the details text.
     iButtonXML = iXMLPath.GetBrowseButton();
     
     // ASCII Browse button
     iButtonCSV = new JButton(Loc.translate("vdp_pla2ppml.OpenCSV"));
     iButtonCSV.addActionListener(new OpenCSVListener());

     // The ImagePath
     iImagePathLbl = new JLabel(Loc.translate("vdp_pla2ppml.ImagePath"));
     iImagePath = new VDP_PLA2PPML_TURL(false);
     iImagePath.SetDirOnly(true);
     // Image folder changes go straight to the VDP_ImageMarkPath option; they do not touch the
     // file type or the details text.
     iImagePath.AddOutputSpecChangeListener(new VDP_PLA2PPML_TURLChangeListener(iModel, "VDP_ImageMarkPath", iImagePath 
     ));

     // The Database details panel
     iDbDetails = new JTextArea();
     // Match with default background
     iDbDetails.setBackground(null);
     // Display only, not for user editing
     iDbDetails.setEditable(false);
     iDbDetailsPanel = new JPanel(new BorderLayout());
     // Titled border around the details
     iDbDetailsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Loc.translate("vdp_pla2ppml.DatabaseDetails")), iDbDetailsPanel.getBorder()));
     // Add the details text
     iDbDetailsPanel.add(iDbDetails);

  }
  
  /**
   * Layout the panel sub-controls
   */
  protected void LayoutControls()
  {
     // XML
     JPanel lXMLPanel = new JPanel();
     lXMLPanel.setLayout(new GridBagLayout());
     GridBagConstraints lConstraints = new GridBagConstraints();
     // XML panel settings
     lConstraints.gridy = 0;
     lConstraints.gridx = 0;
     lConstraints.insets = new Insets(2, 2, 2, 2);
     lConstraints.anchor = GridBagConstraints.NORTHWEST;
     lConstraints.fill = GridBagConstraints.BOTH;
     lConstraints.weightx = 1.0;
     lConstraints.weighty = 0.0;
     // Row 0 holds the XML and CSV buttons side by side with equal horizontal weight.
     lXMLPanel.add(iButtonXML, lConstraints);
     lConstraints.gridx = 1;
     lXMLPanel.add(iButtonCSV, lConstraints);
     
     lConstraints.gridy++;
     lConstraints.gridx = 0;
     // gridwidth is never reset, so every later row (label, field, browse button, filler) also
     // uses a span of 2.
     lConstraints.gridwidth = 2;
     lXMLPanel.add(iDbDetailsPanel, lConstraints);
     // Image path
     lConstraints.gridy++;
     lConstraints.gridx = 0;
     lConstraints.insets = new Insets(6, 2, 2, 2);
     lXMLPanel.add(iImagePathLbl, lConstraints);
     lConstraints.gridy++;
     lConstraints.gridx = 0;
     lConstraints.insets = new Insets(2, 2, 2, 2);
     lConstraints.anchor = GridBagConstraints.NORTH;
     lConstraints.fill = GridBagConstraints.BOTH;
     lConstraints.weightx = 3.0;
     lXMLPanel.add(iImagePath, lConstraints);
     lConstraints.gridy++;
     // The image browse button gets its own row under the field, right-aligned (EAST) and not
     // stretched (NONE).
     JButton lButton = iImagePath.GetBrowseButton();
     lConstraints.gridx = 1;
     lConstraints.anchor = GridBagConstraints.EAST;
     lConstraints.fill = GridBagConstraints.NONE;
     lConstraints.weightx = 1.0;
     lXMLPanel.add(lButton, lConstraints);
  
     // Fill space
     lConstraints.gridy++;
     lConstraints.anchor = GridBagConstraints.NORTHWEST;
     lConstraints.fill = GridBagConstraints.BOTH;
     lConstraints.weighty = 1.0;
     // This empty filler takes all extra vertical space (weighty 1), which keeps the real rows
     // packed at the top.
     lXMLPanel.add(new JPanel(), lConstraints);
     
     // Add all to ourself
     removeAll();
     this.setLayout(new BorderLayout());
     this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Loc.translate("vdp_pla2ppml.Database")), this.getBorder()));
     this.add(lXMLPanel);
     
  }
  
  /**
   * Update child controls with model data
   */
  public void update()
  {
     // A negative grid index means there is nothing to edit, so the controls are disabled and
     // emptied instead of being filled.
     if (iModel.getGridIdx() >= 0)
     {
        this.setEnabled(true);
        // Update the image path
        Object obj = iModel.getOption("VDP_ImageMarkPath");
        iImagePath.update(obj);
        // Update the database details
        updateDbDetails();

     }
     else
     {
        this.setEnabled(false);
        // Nothing to update
        iImagePath.update(null, null);
        iDbDetails.setText("");
     }
  }
  
  /**
   * Turns a file option into display text: a BG_TURL gives its FileName(), a String is used as is,
   * and null or any other type gives "".
   */
  protected String File2String(Object file)
  {
     String result;
     if(file == null)
     {
        result = "";
     }
     else if(file instanceof BG_TURL)
     {
        result = ((BG_TURL)file).FileName();
     }
     else if(file instanceof String)
     {
        result = (String)file;
     }
     else
     {
        result = "";
     }
     return result;
  }

  /**
   * Reads a String option and swaps it for its localized label from the map, falling back to the
   * raw value. For example ";" gives the Semicolon label, an unmapped "ISO-8859-1" stays
   * "ISO-8859-1", and a missing option gives "". The cast expects the option to be a String.
   */
  protected String Option2String(String optionName, Hashtable map)
  {
     String result;
     String obj = (String)iModel.getOption(optionName);
     if (obj != null)
     {
        result = (String)map.get(obj);
        if (result == null)
           result = obj;
     }
     else
         result = "";
     return result;
  }

  

  protected void updateDbDetails()
  {
     String detailsText = "";
     // When no file type has been chosen yet, the summary is built as for XML.
     String fileType = (String)iModel.getOptionDefault("VDP_FILE_TYPE", "XML");
     if(fileType.equals("XML"))
     {
        Object xmlFileSpec = iModel.getOption("VDP_XMLFileSpec");
        String xmlFileSpecStr =  File2String(xmlFileSpec);
        if(xmlFileSpec == null || xmlFileSpec.equals(""))
           detailsText = detailsText + Loc.translate("vdp_pla2ppml.dbinfo.NoFile");
        else
        {
           detailsText = detailsText + Loc.translate("vdp_pla2ppml.dbinfo.DBFile") + "\n";
           detailsText = detailsText + "    " + Loc.translate("vdp_pla2ppml.dbinfo.FName") + " " + xmlFileSpecStr;
        }
     }    
     else if(fileType.equals("CSV"))
     {
        Object csvFileNameObj= iModel.getOption("VDP_CSV_FILE_NAME");
        String csvFileName = File2String(csvFileNameObj);
        String csvEncoding = Option2String("VDP_CSV_ENCODING", sEncodingMap);
        String csvSeparator = Option2String("VDP_CSV_SEPARATOR", sSeparatorMap);
        // If VDP_CSV_USE_FIRST_LINE is missing, field names come from the first line. A stored 1
        // means true and any other value, such as 0, means false.
        boolean csvUseFirstLine = true;
        BG_TUInt32 csvUseFirstLineObj = (BG_TUInt32)iModel.getOption("VDP_CSV_USE_FIRST_LINE");
        if(csvUseFirstLineObj != null)
           csvUseFirstLine = csvUseFirstLineObj.intValue() == 1;
        Object csvFileNameObj2= iModel.getOption("VDP_CSV_FILE_NAME2");
        String csvFileName2 = File2String(csvFileNameObj2);
        String csvEncoding2 = Option2String("VDP_CSV_ENCODING2", sEncodingMap);
        String csvSeparator2 = Option2String("VDP_CSV_SEPARATOR2", sSeparatorMap);

        // The CSV summary lists the file name, encoding and separator, then a blank line, then
        // where the field names come from: the first line, a second file with its own encoding and
        // separator, or a no-file notice.
        if(csvFileNameObj == null || csvFileNameObj.equals(""))
           detailsText = detailsText + Loc.translate("vdp_pla2ppml.dbinfo.NoFile");
        else
        {
           detailsText = detailsText + Loc.translate("vdp_pla2ppml.dbinfo.DBFile") + "\n";
           detailsText = detailsText + "    " + Loc.translate("vdp_pla2ppml.dbinfo.FName") + " " + csvFileName + "\n";
           detailsText = detailsText + "    " + Loc.translate("vdp_pla2ppml.csv.Encoding") + " " + csvEncoding + "\n";
           detailsText = detailsText + "    " + Loc.translate("vdp_pla2ppml.csv.FieldSeparator") + " " + csvSeparator + "\n";
           detailsText = detailsText + "\n";
           detailsText = detailsText + Loc.translate("vdp_pla2ppml.dbinfo.FieldNames") + "\n";
           if(csvUseFirstLine)
              detailsText = detailsText + "    " + Loc.translate("vdp_pla2ppml.dbinfo.UsingFirst"); 
           else if(csvFileNameObj2 == null || csvFileNameObj2.equals(""))
              detailsText = detailsText + "    " + Loc.translate("vdp_pla2ppml.dbinfo.NoFile");
           else
           {
              detailsText = detailsText + "    " + Loc.translate("vdp_pla2ppml.dbinfo.FName") + " " + csvFileName2 + "\n";
              detailsText = detailsText + "    " + Loc.translate("vdp_pla2ppml.csv.Encoding") + " " + csvEncoding2 + "\n";
              detailsText = detailsText + "    " + Loc.translate("vdp_pla2ppml.csv.FieldSeparator") + " " + csvSeparator2;
           }
        }
     }
     // A file type other than XML or CSV leaves the summary empty.
     iDbDetails.setText(detailsText);
  }

  /**
   * JPanel.setEnabled does not pass down to child components, so each interactive child is
   * switched explicitly.
   */
  public void setEnabled(boolean enabled)
  {
     iButtonXML.setEnabled(enabled);
     iButtonCSV.setEnabled(enabled);
     iImagePath.setEnabled(enabled);

     super.setEnabled(enabled);
  }
   
  /**
   * Runs the inherited change handling first, then marks the database as XML and refreshes the
   * summary. This keeps the summary in step with the new file.
   */
  protected class OpenXMLListener extends VDP_PLA2PPML_TURLChangeListener
  {
     public OpenXMLListener(TGF_IOptions model, String optionName, VDP_PLA2PPML_TURL label)
     {
        super(model, optionName, label);
     }

     public void OutputSpecChanged(BG_TURL turl, String optionName)
     {
        super.OutputSpecChanged(turl, optionName);
        iModel.setOption("VDP_FILE_TYPE", "XML");
        updateDbDetails();
     } 
  }
  
  protected class OpenCSVListener implements ActionListener
  {
     public void actionPerformed(ActionEvent ev)
     {
        // The dialog is built once on the first click, centered, and then reused. Its owner is the
        // window that contains this panel.
        if (iCSVDialog == null)
        {
           iCSVDialog = new VDP_PLA2PPML_TCSVDialog((Window)getTopLevelAncestor());
           BGUtilities.centerWindow(iCSVDialog);
        }
        // The file type switches to CSV only when the dialog returns true. A cancelled dialog
        // leaves the type and the summary unchanged.
        if(iCSVDialog.showDialog(iModel))
        {
           iModel.setOption("VDP_FILE_TYPE", "CSV");
           updateDbDetails();
        }
     }
  }
  /**
   * Handles changes in the iModel
   * @param evt: The property change event
   */
  public void propertyChange(PropertyChangeEvent evt) 
  {
     // Only GridIdx changes trigger a refresh; every other property event is ignored.
     if(evt.getPropertyName().equals("GridIdx"))
     {
         update();
     }
  }
}
