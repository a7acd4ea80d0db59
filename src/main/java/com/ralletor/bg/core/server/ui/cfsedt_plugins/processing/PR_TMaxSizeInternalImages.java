/*
 * Config-editor page for the maximum size of internal images in kilobytes, edited with a spinner
 * and stored as a decimal string under a fixed config-server path. GetConfigPanel builds the
 * spinner and must run before RecallConfigPanel, which reads the stored string, writing 640 when
 * none is set, and parses it through the spinner's number format. Consolidate commits the typed
 * text and writes the spinner value back on every call, with no dirty check or confirmation
 * prompt.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.processing;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Configuration item for the maximum size (in KB) of internal images.
 */
public class PR_TMaxSizeInternalImages extends CFS_TDefaultDummyPlugIn {

  private static final String CFS_PATH = "/Resources/Brix/MaxSizeInternalImage"; 
  
  private JSpinner iSpinner;
  private SpinnerNumberModel iSpinnerModel;
  private JSpinner.NumberEditor iEditor; 
  
  // UI :
  private JPanel iPanel;
  
  @Override
  public String GetLicense() {
    return null;
  }
  
  /**
   * Default constructor
   */
  protected PR_TMaxSizeInternalImages() {
    super(Loc.translate("pr.tit.maxsizeinternalim"));
  }

  /* @see com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn#BGFree() */
  @Override
  public void BGFree() {
    // Clearing iPanel makes the next GetConfigPanel build a new spinner and panel; the base class
    // then does its own release.
    iSpinner = null;
    iSpinnerModel = null;
    iPanel = null;
    super.BGFree();
  }

  /* @see com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn#GetConfigPanel() */
  @Override
  public JPanel GetConfigPanel() {
    if (iPanel == null) {
      iPanel = CreateConfigPanel(); 
    }
    return iPanel;
  }

  protected JPanel CreateConfigPanel() {
    Integer value = Integer.valueOf(640);  // default 
    Integer min = Integer.valueOf(0);
    Integer max = Integer.valueOf(100000);
    Integer step = Integer.valueOf(1);
    // Range 0 to 100000 in steps of 1, starting at 640 until RecallConfigPanel loads the stored
    // value.
    iSpinnerModel = new SpinnerNumberModel(value, min, max, step);
    
    iSpinner = new JSpinner(iSpinnerModel);
    // This editor's format is used to parse the stored text. It may include the locale's
    // grouping, e.g. 1500 as "1,500".
    iEditor = new JSpinner.NumberEditor(iSpinner);
    iSpinner.setEditor(iEditor);    

    // Read-only, wrapped at word boundaries, and given the label colour and font so the
    // description reads as plain label text.
    JTextArea textArea = new JTextArea();
    textArea.setOpaque(false);
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setBackground(UIManager.getColor("Label.background"));
    textArea.setFont(UIManager.getFont("Label.font"));
    textArea.setText(Loc.translate("pr.desc.maxsizeinternalim"));

    JLabel labelKB = new JLabel(Loc.translate("pr.lab.kb"));
    
    // Row 0 holds the caption, spinner and unit label at natural size; row 1 holds the
    // description, spanning all three columns and taking all spare space.
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setOpaque(false);
    GridBagConstraints c = new GridBagConstraints();    
    c.insets = new Insets(0, 0, 0, 0);
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    
    JLabel l = new JLabel(Loc.translate("pr.lab.maxsizeinternalim"));
    panel.add(l, c);
    c.anchor = GridBagConstraints.NORTHWEST;
    c.gridx = 1;
    c.insets.left = 6;
    panel.add(iSpinner, c);
    c.gridx = 2;
    c.anchor = GridBagConstraints.WEST;
    panel.add(labelKB, c);
    
    c.gridwidth = 3;
    c.gridx = 0;
    c.gridy = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets.left = 0;
    c.insets.top = 6;    
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    panel.add(textArea, c);
    
    panel.setBorder(new EmptyBorder(8,8,8,8));    
    
    return panel;
  }
  
  
  /* @see com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn#RecallConfigPanel(javax.swing.JPanel) */
  @Override
  public void RecallConfigPanel(JPanel panel) {
    String value = null;
    try {
      CFS_TProxy cfs = Finder.getConfigServer(); // config server proxy
      try {
        value = (String) cfs.Get(CFS_PATH);
      }catch(CFS_TProxy.CFS_EValueNotSet notSet) {
        System.out.println("Setting default value: 640 for MaxSizeInternalImages");
        value = "640";
        cfs.SetAt(CFS_PATH, value);
      }
      // For example, "640" parses to 640; text that does not parse throws a ParseException, which
      // is printed, and the spinner keeps its current value.
      iSpinner.setValue( Integer.valueOf(iEditor.getFormat().parse(value).intValue()) );
      
    }catch(Exception e) {
      e.printStackTrace();
    }
  }

  /* @see com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn#Consolidate() */
  @Override
  public String Consolidate() throws Exception {
    // Pushes text still being typed into the model first; if that text does not parse, commitEdit
    // throws out of Consolidate and nothing is written.
    iSpinner.commitEdit();
    int value = iSpinnerModel.getNumber().intValue();
    String returnValue;
    try {
      // Written as a plain decimal without grouping, e.g. 1500 becomes "1500".
      returnValue = Integer.toString(value);
      if (returnValue != null) {
        final CFS_TProxy cfs = Finder.getConfigServer();
        cfs.SetAt(CFS_PATH, returnValue);
      }
    }catch(Exception e) {
      // A failed write is only printed; the method returns null either way.
      e.printStackTrace();
    }
    return null;
  }
  
}
