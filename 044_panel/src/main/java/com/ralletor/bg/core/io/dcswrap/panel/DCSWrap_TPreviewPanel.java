package com.ralletor.bg.core.io.dcswrap.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

/**
 * Panel that contains the preview options of the DCSWrap configuration
 * tool pane. These options include:
 * <ul>
 *   <li>no preview
 *   <li>create preview
 *   <li>use preview file
 * </ul>
 * For the 'create preview' option there are encoding and resolution options;
 * for the 'use preview file' option there is an option for specifying the
 * file that contains the preview, respectively the preview file extension.
 * If the preview info options require files, the panel layout changes accordingly.
 */

public class DCSWrap_TPreviewPanel extends JPanel {
  static
  {
    // This runs at class initialization, so the translation database is registered before any
    // getLocName call in the constructor.
    Loc.addDatabase("dcswraptask");
  }
  
  //resolutions
  static private Double[] iResolutionValues = new Double[4];
  static
  {
    try
    {
      // Any exception from the lookup or the casts replaces all three presets with fixed values of
      // 72, 150 and 300 ppi.
      Object obj = Finder.getConfigServer().Get(new String("/Resources/Modules/DIM/Default"));
      final Hashtable defaultresolution = (Hashtable)obj;
      iResolutionValues[0] = (Double) defaultresolution.get(new String("PreviewLow"));
      iResolutionValues[1] = (Double) defaultresolution.get(new String("PreviewMedium"));
      iResolutionValues[2] = (Double) defaultresolution.get(new String("PreviewHigh"));
      // Index 3 is the "Other" entry of the resolution combo box. It starts from the high value,
      // so choosing "Other" keeps the high preset until the user edits it.
      iResolutionValues[3] = iResolutionValues[2];
    }
    catch (Exception e)
    {
      iResolutionValues[0] = 72.;
      iResolutionValues[1] = 150.;
      iResolutionValues[2] = 300.;
      iResolutionValues[3] = iResolutionValues[2];
      e.printStackTrace();
    }
  }
 
  
  /**
   * This enumeration contains the possible types of preview options 
   */
  public static enum PreviewType { EPS, TIFF }

  /**
   * Maintains state of DCSWrap GUI and interaction with the TaskW
   */
  private DCSWrap_TOptionsModel iModel;
  
  /**
   * Contains the panel that must be shown, corresponding to the chosen option;
   * the panel depends on whether the preview option requires files or not.
   */
  private JPanel iDetailPanel;

  /**
   * Selects no preview
   */
  private JRadioButton iPreviewNo;
  /**
   * Selects create preview
   */
  private JRadioButton iPreviewCreate;
  /**
   * Selects preview file
   */
  private JRadioButton iPreviewFile;

  /**
   * Specifies location of preview file
   */
  private BG_TBG_TURL iFileBgUrl;

  /**
   * Specifies preview file extension
   */
  private JComboBox iFileExtension;

  /**
   * Preview encoding option
   */
  private JComboBox iEncoding;
  /**
   * Preview resolution type option
   */
  private JComboBox iResolution;

  /**
   * Preview resolution value option
   */
  private TGC_NumericUnitEditField iResolutionValue;
  
  /**
   * Flags whether the preview file extension is to be selected instead of a
   * preview file (no inputs, or the first input is a folder)
   */
  private boolean iSelectFileExtension = false;

  /**
   * Type of preview options
   */
  private PreviewType iPreviewType; 
  /**
   * Creates a new preview options panel for the given DCSWrap options 
   * model and the given type of preview. Also initializes its layout.
   * 
   * @param aModel the options model.
   * @param aPreviewType the preview type.
   */
  public DCSWrap_TPreviewPanel(DCSWrap_TOptionsModel aModel, PreviewType aPreviewType)
  {
    // initialize arranges its three rows with GridBag constraints, so the layout must be set here.
    super(new GridBagLayout());
    iModel = aModel;
    iPreviewType = aPreviewType;
    initialize();
  } /* DCSWrap::DCSWrap() */

 /**
  * Initializes the panel's layout, lay out the preview options without 
  * any detail options.
  */
  private void initialize()
  {
    JPanel tPreviewPanel = createPreviewPanel();
    
    java.awt.GridBagConstraints tGridBagConstraints = new GridBagConstraints();
    tGridBagConstraints.insets = new Insets(4, 4, 4, 4 );
    tGridBagConstraints.gridx = 0;
    tGridBagConstraints.gridy = 0;
    tGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    tGridBagConstraints.fill = GridBagConstraints.BOTH;
    tGridBagConstraints.weightx = 1.0;
    add(tPreviewPanel, tGridBagConstraints);
    tGridBagConstraints = new GridBagConstraints();
    tGridBagConstraints.insets = new Insets(4, 4, 4, 4 );
    tGridBagConstraints.gridx = 0;
    tGridBagConstraints.gridy = 1;
    tGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    tGridBagConstraints.fill = GridBagConstraints.BOTH;
    tGridBagConstraints.weightx = 1.0;
    add(new JSeparator(), tGridBagConstraints);
    
    // The detail panel is kept in a field because updateDetailPanel switches its cards later.
    iDetailPanel = createDetailPanel();
    tGridBagConstraints = new GridBagConstraints();
    tGridBagConstraints.insets = new Insets(4, 4, 4, 4 );
    tGridBagConstraints.gridx = 0;
    tGridBagConstraints.gridy = 2;
    tGridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    tGridBagConstraints.fill = GridBagConstraints.BOTH;
    tGridBagConstraints.weightx = 1.0;
    // Only the detail row gets vertical weight, so extra height goes below the options instead of
    // spreading the radio buttons apart.
    tGridBagConstraints.weighty = 1.0;
    add(iDetailPanel, tGridBagConstraints);
  } /* DCSWrap::initialize() */

  
  /**
   * Every option key read in update and written by the listeners goes through this, so reads and
   * writes always use the same key. For example, "DCS.Preview" becomes "DCS.Preview.Eps" for EPS
   * and stays "DCS.Preview" for TIFF.
   */
  private String getOptionName(String aName)
  {
    // the EPS dialog uses appended names for its options
    return iPreviewType == PreviewType.EPS ? aName + ".Eps" : aName;
  } /* DCSWrap::getOptionName() */

  /**
   * The code treats an unchanged result from Loc.translate as meaning there is no shared text for
   * the key. It then tries the key with a type suffix. For example, "DCSWrap.Preview.Preview"
   * becomes "DCSWrap.Preview.Preview.Tiff" for TIFF. If neither key translates, the suffixed key
   * itself is shown.
   */
  private String getLocName(String aName)
  {
    String tString = aName;
    String tLocString = Loc.translate(tString);

    // see whether necessary to add object dependent string
    if (tLocString.equals(tString))
    {
      switch (iPreviewType)
      {
        case EPS:
          tString += ".Eps";
          break;
        case TIFF:
          tString += ".Tiff";
          break;
      }
      tLocString = Loc.translate(tString);
    }
    
    return tLocString;
  } /* DCSWrap::getLocName() */

  /**
   * Returns a panel that lays out the various preview info options.
   * 
   * @return the created panel
   */
  private JPanel createPreviewPanel()
  {
    JPanel tPanel = new JPanel(new GridBagLayout());
    
    JLabel tLabel = new JLabel();
    tLabel.setText(getLocName("DCSWrap.Preview.Preview"));
    java.awt.GridBagConstraints tGridBagConstraints = new GridBagConstraints();
    tGridBagConstraints.insets = new Insets(4, 4, 4, 4 );
    tGridBagConstraints.gridx = 0;
    tGridBagConstraints.gridy = 0;
    tGridBagConstraints.weightx = 1.0;
    tGridBagConstraints.anchor = GridBagConstraints.WEST;
    tGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    tPanel.add(tLabel, tGridBagConstraints);

    // One listener serves all three buttons. It checks which button is selected instead of looking
    // at the event source.
    PreviewListener tListener = new PreviewListener();

    iPreviewNo = new JRadioButton();
    iPreviewNo.setText(getLocName("DCSWrap.Preview.Preview.No"));
    iPreviewNo.addActionListener(tListener);
    tGridBagConstraints = new GridBagConstraints();
    // The wider left inset indents the radio buttons under the "Preview" label.
    tGridBagConstraints.insets = new Insets(4, 18, 4, 4 );
    tGridBagConstraints.gridx = 0;
    tGridBagConstraints.gridy = 1;
    tGridBagConstraints.weightx = 1.0;
    tGridBagConstraints.anchor = GridBagConstraints.WEST;
    tGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    tPanel.add(iPreviewNo, tGridBagConstraints);
    
    iPreviewCreate = new JRadioButton();
    iPreviewCreate.setText(getLocName("DCSWrap.Preview.Preview.Create"));
    iPreviewCreate.addActionListener(tListener);
    tGridBagConstraints = new GridBagConstraints();
    tGridBagConstraints.insets = new Insets(4, 18, 4, 4 );
    tGridBagConstraints.gridx = 0;
    tGridBagConstraints.gridy = 2;
    tGridBagConstraints.weightx = 1.0;
    tGridBagConstraints.anchor = GridBagConstraints.WEST;
    tGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    tPanel.add(iPreviewCreate, tGridBagConstraints);
    
    iPreviewFile = new JRadioButton();
    iPreviewFile.setText(getLocName("DCSWrap.Preview.Preview.File"));
    iPreviewFile.addActionListener(tListener);
    tGridBagConstraints = new GridBagConstraints();
    tGridBagConstraints.insets = new Insets(4, 18, 4, 4);
    tGridBagConstraints.gridx = 0;
    tGridBagConstraints.gridy = 3;
    tGridBagConstraints.weightx = 1.0;
    tGridBagConstraints.anchor = GridBagConstraints.WEST;
    tGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    tPanel.add(iPreviewFile, tGridBagConstraints);
    
    // group radio buttons
    ButtonGroup tButtons = new ButtonGroup();
    // The group allows at most one selected button. None is selected until update runs.
    tButtons.add(iPreviewNo);
    tButtons.add(iPreviewCreate);
    tButtons.add(iPreviewFile);

    return tPanel;
  } /* DCSWrap::createPreviewPanel() */

  /**
   * Creates the 'detail' panel that is shown under the preview info 
   * option panel. It lays out the various option panels according to the
   * chosen preview info option.
   * 
   * @return the created panel.
   */
  private JPanel createDetailPanel()
  {
    // The card names given here must match the names passed to show in updateDetailPanel.
    JPanel tPanel = new JPanel(new CardLayout());
    
    tPanel.add(new JPanel(), "NoPreview");
    tPanel.add(createEncodingPanel(), "CreatePreview");
    tPanel.add(createFilePanel(), "FilePreview");
    tPanel.add(createFileExtensionPanel(), "FileExtPreview");

    return tPanel;
  } /* DCSWrap::createDetailPanel() */
  
  /**
   * Creates the panel that is shown when the 'create preview' option
   * is selected. It contains the preview encoding and preview
   * resolution options.
   * 
   * @return the created panel.
   */
  private JPanel createEncodingPanel()
  {
    JPanel tPanel = new JPanel(new GridBagLayout());

    JLabel tLabel = new JLabel();
    tLabel.setText(getLocName("DCSWrap.Preview.Encoding"));
    java.awt.GridBagConstraints tGridBagConstraints = new GridBagConstraints();
    tGridBagConstraints.insets = new Insets(4, 4, 4, 4 );
    tGridBagConstraints.gridx = 0;
    tGridBagConstraints.gridy = 0;
    tGridBagConstraints.anchor = GridBagConstraints.WEST;
    tPanel.add(tLabel, tGridBagConstraints);

    iEncoding = new JComboBox();
    iEncoding.addItem(getLocName("DCSWrap.Preview.Encoding.Cmyk"));
    iEncoding.addItem(getLocName("DCSWrap.Preview.Encoding.Rgb"));
    iEncoding.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // The encoding is stored as the combo box index: 0 for the Cmyk item and 1 for the Rgb
          // item. The item order must match the values that update reads back.
          iModel.setOption(getOptionName("DCS.Preview.Encoding"), new BG_TUInt32((long)iEncoding.getSelectedIndex()));
        }
      });
    tGridBagConstraints = new GridBagConstraints();
    tGridBagConstraints.insets = new Insets(4, 4, 4, 4 );
    tGridBagConstraints.gridx = 1;
    tGridBagConstraints.gridy = 0;
    tGridBagConstraints.anchor = GridBagConstraints.WEST;
    tGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    tPanel.add(iEncoding, tGridBagConstraints);
    
    tLabel = new JLabel();
    tLabel.setText(getLocName("DCSWrap.Preview.Resolution"));
    tGridBagConstraints = new GridBagConstraints();
    tGridBagConstraints.insets = new Insets(4, 4, 4, 4 );
    tGridBagConstraints.gridx = 0;
    tGridBagConstraints.gridy = 1;
    tGridBagConstraints.anchor = GridBagConstraints.WEST;
    tPanel.add(tLabel, tGridBagConstraints);
    
    iResolution = new JComboBox();
    iResolution.addItem(getLocName("DCSWrap.Preview.Resolution.Screen"));
    iResolution.addItem(getLocName("DCSWrap.Preview.Resolution.Medium"));
    iResolution.addItem(getLocName("DCSWrap.Preview.Resolution.High"));
    iResolution.addItem(getLocName("DCSWrap.Preview.Resolution.Other"));
    iResolution.addActionListener(new ResolutionListener());
    tGridBagConstraints = new GridBagConstraints();
    tGridBagConstraints.insets = new Insets(4, 4, 4, 4 );
    tGridBagConstraints.gridx = 1;
    tGridBagConstraints.gridy = 1;
    tGridBagConstraints.anchor = GridBagConstraints.WEST;
    tGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    tPanel.add(iResolution, tGridBagConstraints);

    // a numeric edit field for the custom resolution value
    iResolutionValue = new TGC_NumericUnitEditField(iModel, getOptionName("DCS.Preview.Resolution"), null, 
                                                    TGC_NumericUnitEditField.UNITSET_RESOLUTION, "ppi");
    tGridBagConstraints = new GridBagConstraints();
    tGridBagConstraints.insets = new Insets(4, 4, 4, 4 );
    tGridBagConstraints.gridx = 2;
    tGridBagConstraints.gridy = 1;
    tGridBagConstraints.anchor = GridBagConstraints.WEST;
    tGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    tPanel.add(iResolutionValue, tGridBagConstraints);

    // an empty panel that provides flexible space
    tGridBagConstraints = new GridBagConstraints();
    // This filler takes the spare width, which keeps the value field from stretching.
    tGridBagConstraints.gridx = 3;
    tGridBagConstraints.gridy = 1;
    tGridBagConstraints.weightx = 1.0;
    tPanel.add(new JPanel(), tGridBagConstraints);

    // an empty panel that provides flexible vertical space
    tGridBagConstraints = new GridBagConstraints();
    // This filler takes the spare height, which keeps the rows at the top of the card.
    tGridBagConstraints.gridx = 0;
    tGridBagConstraints.gridy = 2;
    tGridBagConstraints.weighty = 1.0;
    tPanel.add(new JPanel(), tGridBagConstraints);

    return tPanel;
  } /* DCSWrap::createEncodingPanel() */
  
  /**
   * Creates the panel that is shown when the 'preview file' option
   * is selected. It the user interface components for specifying the
   * location of the preview file.
   * 
   * @return the created panel.
   */
  private JPanel createFilePanel()
  {
    JPanel tPanel = new JPanel(new GridBagLayout());

    JLabel tLabel = new JLabel();
    tLabel.setText(getLocName("DCSWrap.Preview.File"));
    java.awt.GridBagConstraints tGridBagConstraints = new GridBagConstraints();
    tGridBagConstraints.insets = new Insets(4, 4, 4, 4 );
    tGridBagConstraints.gridx = 0;
    tGridBagConstraints.gridy = 0;
    tGridBagConstraints.anchor = GridBagConstraints.WEST;
    tPanel.add(tLabel, tGridBagConstraints);

    iFileBgUrl = new BG_TBG_TURL(true);
    iFileBgUrl.SetBrowseMode(0);
    iFileBgUrl.AddOutputSpecChangeListener(new BG_IBG_TURLChangeListener()
      {
        public void OutputSpecChanged(BG_TURL url, String value)
        {
          try
          {
            // GetBG_TURL can throw. In that case the option is removed, so the model does not keep
            // an earlier file the field no longer shows.
            iModel.setOption(getOptionName("DCS.Preview.File"), iFileBgUrl.GetBG_TURL());
          }
          catch (Exception e)
          {
            iModel.removeOption(getOptionName("DCS.Preview.File"));
          }
        }
      });
    tGridBagConstraints = new GridBagConstraints();
    tGridBagConstraints.insets = new Insets(4, 4, 4, 4 );
    tGridBagConstraints.gridx = 1;
    tGridBagConstraints.gridy = 0;
    tGridBagConstraints.weightx = 1.0;
    tGridBagConstraints.anchor = GridBagConstraints.WEST;
    tGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    tPanel.add(iFileBgUrl, tGridBagConstraints);
    
    // an empty panel that provides the needed flexible space
    tGridBagConstraints = new GridBagConstraints();
    tGridBagConstraints.gridx = 0;
    tGridBagConstraints.gridy = 1;
    tGridBagConstraints.weighty = 1.0;
    tPanel.add(new JPanel(), tGridBagConstraints);

    return tPanel;
  } /* DCSWrap::createFilePanel() */
  
  /**
   * Creates the panel that is shown when the 'preview file' option
   * is selected. It the user interface components for specifying the
   * location of the preview file extension.
   * 
   * @return the created panel.
   */
  private JPanel createFileExtensionPanel()
  {
    JPanel tPanel = new JPanel(new GridBagLayout());

    JLabel tLabel = new JLabel();
    tLabel.setText(getLocName("DCSWrap.Preview.FileExtension"));
    java.awt.GridBagConstraints tGridBagConstraints = new GridBagConstraints();
    tGridBagConstraints.insets = new Insets(4, 4, 4, 4 );
    tGridBagConstraints.gridx = 0;
    tGridBagConstraints.gridy = 0;
    tGridBagConstraints.anchor = GridBagConstraints.WEST;
    tPanel.add(tLabel, tGridBagConstraints);

    iFileExtension = new JComboBox();
    iFileExtension.addItem("");
    iFileExtension.addItem("tif");
    iFileExtension.addItem("tiff");
    iFileExtension.setEditable(true);
    iFileExtension.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // The box is editable, so the stored extension may be any typed text, including the
          // empty first item.
          iModel.setOption(getOptionName("DCS.Preview.Extension"), iFileExtension.getSelectedItem().toString());
        }
      });
    tGridBagConstraints = new GridBagConstraints();
    tGridBagConstraints.insets = new Insets(4, 4, 4, 4 );
    tGridBagConstraints.gridx = 1;
    tGridBagConstraints.gridy = 0;
    tGridBagConstraints.anchor = GridBagConstraints.WEST;
    tGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    tPanel.add(iFileExtension, tGridBagConstraints);
    
    // an empty panel that provides the needed flexible space
    tGridBagConstraints = new GridBagConstraints();
    tGridBagConstraints.gridx = 2;
    tGridBagConstraints.gridy = 0;
    tGridBagConstraints.weightx = 1.0;
    tPanel.add(new JPanel(), tGridBagConstraints);

    // an empty panel that provides the needed flexible space
    tGridBagConstraints = new GridBagConstraints();
    tGridBagConstraints.gridx = 0;
    tGridBagConstraints.gridy = 1;
    tGridBagConstraints.weighty = 1.0;
    tPanel.add(new JPanel(), tGridBagConstraints);

    return tPanel;
  } /* DCSWrap::createFileExtensionPanel() */
  
  /**
   * Updates the preview panel based on the contents of the given options.
   * Updates object dialog and corresponding detail panel.
   *
   * @param aOptions hashtable containing the various options
   */
  public void update(Hashtable aOptions)
  {
    //this could be EPS or TIFF option
    BG_TUInt32 tPreviewOption = (BG_TUInt32)aOptions.get(getOptionName("DCS.Preview"));
    BG_TUInt32 tEncodingOpt = (BG_TUInt32)aOptions.get(getOptionName("DCS.Preview.Encoding"));
    BG_TUInt32 tResTypeOpt = (BG_TUInt32)aOptions.get(getOptionName("DCS.Preview.ResType"));
    String tExtensionOpt = (String) aOptions.get(getOptionName("DCS.Preview.Extension"));
    BG_TURL tFileOpt = (BG_TURL)aOptions.get(getOptionName("DCS.Preview.File"));
    // Missing options default to 0, which means no preview, the first encoding item and the first
    // resolution item.
    int tPreviewType = (tPreviewOption == null) ? 0 : tPreviewOption.intValue();
    int tEncoding = (tEncodingOpt == null) ? 0 : tEncodingOpt.intValue();
    int tResType = (tResTypeOpt == null) ? 0 : tResTypeOpt.intValue();
    
    // update radio buttons
    switch (tPreviewType)
    {
      case 0:
        iPreviewNo.setSelected(true);
        break;
      case 1:
        iPreviewCreate.setSelected(true);
        break;
      case 2:
        iPreviewFile.setSelected(true);
        break;
    }
    // update the detail panel 
    updateDetailPanel();

    // update extension combo box
    if (tExtensionOpt != null)
    {
      // Selecting an item fires the extension listener, so the model always ends up holding a
      // string here. When no extension was stored, the empty first item is written.
      iFileExtension.setSelectedItem(tExtensionOpt);
    }
    else
    {
      iFileExtension.setSelectedIndex(0);
    }
    
    // update the option's combo box
    iEncoding.setSelectedIndex(tEncoding);
    // JComboBox.setSelectedIndex throws for an index outside the item list, so a stored ResType
    // must be 0 to 3. It also fires ResolutionListener, which writes the option back and
    // overwrites the value field with the preset for that index.
    iResolution.setSelectedIndex(tResType);
    
    // update the numeric resolution value options
    iResolutionValue.update();
      
    // Any failure while loading the file URL or reading the inputs is printed, and the remaining
    // steps of this block are skipped.
    try
    {
      if (tFileOpt != null)
      {
        iFileBgUrl.update(tFileOpt.Parent(), tFileOpt.FileName());
      }
      else
      {
        iFileBgUrl.Reset();
      }
      
      // also set the default location of the component
      // based on the first input file
      BG_TFileInfo tInputFiles[] = iModel.getInputs();
      // With no inputs, or with a folder as the first input, the file card is replaced by the
      // extension card. If an exception is thrown before this line, the previous flag value stays.
      iSelectFileExtension = (tInputFiles.length == 0) ||
                             tInputFiles[0].GetFileType().equalsIgnoreCase("Folder");
      
      if (tInputFiles.length > 0)
      {
        System.out.println("  File I.F.[0]: " + tInputFiles[0].GetURL().Parent().toString());
        // The browser opens in the folder that contains the first input.
        iFileBgUrl.SetBrowseStartPoint(tInputFiles[0].GetURL().Parent(), null); 

      }
     }
     catch (Exception e)
     {
       System.out.println("DCSWrap: an error occurred (update) " + e);
       e.printStackTrace(); 
     }
    // show the detail card again now that the file extension flag is current
    updateDetailPanel();
  } /* DCSWrap::update() */

  /**
   * Updates the detail panel, to show the proper options for the preview info option.
   * Based on the type of preview info, this method either shows no detail panel,
   * the create preview options panel, the preview file selection panel or the
   * preview file extension panel.
   */
  private void updateDetailPanel()
  {
    CardLayout tCardLayout = (CardLayout)(iDetailPanel.getLayout());
    if (iPreviewCreate.isSelected())
    {
      tCardLayout.show(iDetailPanel, "CreatePreview");
    }
    else if (iPreviewFile.isSelected())
    {
      // The file option has two cards, chosen by iSelectFileExtension as computed during the last
      // update.
      tCardLayout.show(iDetailPanel, iSelectFileExtension ? "FileExtPreview" : "FilePreview");
    }
    else
    {
      tCardLayout.show(iDetailPanel, "NoPreview");
    }

  } /* DCSWrap::updateDetailPanel() */
  
  /**
   * Listener for preview info option changes. Updates the option dialog
   * and shows the corresponding detail panel.
   */
  private class PreviewListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      if (iPreviewCreate.isSelected())
      {
        // The numbers written here (0 none, 1 create, 2 file) must match the switch in update.
        iModel.setOption(getOptionName("DCS.Preview"), new BG_TUInt32((long)1));
      }
      else if (iPreviewFile.isSelected())
      {
        iModel.setOption(getOptionName("DCS.Preview"), new BG_TUInt32((long)2));
      }
      else
      {
        iModel.setOption(getOptionName("DCS.Preview"), new BG_TUInt32((long)0));
      }
      // The detail card follows the new selection at once, without waiting for update.
      updateDetailPanel();
    } /* DCSWrap::PreviewListener::actionPerformed() */
    
  } /* DCSWrap::PreviewListener */
  
  /*
   * Resolution listener
   */
  private class ResolutionListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      int selectedIndex = iResolution.getSelectedIndex();
      // The resolution type is stored as the combo box index, 0 to 3, which update feeds straight
      // back into setSelectedIndex.
      iModel.setOption(getOptionName("DCS.Preview.ResType"), new BG_TUInt32((long)selectedIndex));
        
      // update resolution value field accordingly
      iResolutionValue.setValue(iResolutionValues[selectedIndex]);
      // Only the "Other" entry (index 3) lets the user edit the value. The other entries show
      // their preset read-only.
      iResolutionValue.setEnabled(selectedIndex == 3);
    } /* DCSWrap::ResolutionListener::actionPerformed() */
  } /* DCSWrap::ResolutionListener */

} /* DCSWrap_TPreviewPanel */
