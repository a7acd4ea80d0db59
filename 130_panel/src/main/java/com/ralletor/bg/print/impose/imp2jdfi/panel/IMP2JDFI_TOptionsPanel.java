/*
 * Builds the options panel for the imp2jdfi task from reusable PDF-output, ink, sheet and mock-up
 * subpanels, and ties them to two models. Most tabs edit the PDF options model held by
 * IMP2JDFI_TOptionsModel, which that model sets up to read only its nested "PDFOutOptions" table,
 * while the sheet, mock-up and combo-box controls edit the main model directly. One controller
 * listens to property changes from both models and is driven by update and launch. The constructor
 * must build the subpanels before laying out the tabs, and update refreshes every subpanel before
 * the controller checks options.
 */
package com.ralletor.bg.print.impose.imp2jdfi.panel;

import com.ralletor.bg.core.apdlout.panel.APDL_TCMSPanel;
import com.ralletor.bg.core.apdlout.panel.APDL_TUseCasesPanel;
import com.ralletor.bg.core.pdfout.panel.PDFXOut_IOptionsPanel;
import com.ralletor.bg.core.pdfout.panel.PDFXOut_TCompressionPanel;
import com.ralletor.bg.core.pdfout.panel.PDFXOut_TDevicePanel;
import com.ralletor.bg.core.pdfout.panel.PDFXOut_TOptionsModel;
import com.ralletor.bg.core.pdfout.panel.PDFXOut_TOutputPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TAdvancedPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TProcessingPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMockUpPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOutputOptionsModelIMP;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSheetsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * The public getters hand out the subpanels and tabs built in the constructor; the controller
 * receives this panel when it is created.
 */
public class IMP2JDFI_TOptionsPanel extends TGF_TAbstractOptionsPanel implements PDFXOut_IOptionsPanel
{
  private JTabbedPane iTabGroup;
  private PDFXOut_TOutputPanel iOutputPanel;
  private PDFXOut_TDevicePanel iDevicePanel;
  private PSOut_TProcessingPanel iProcessingPanel;
  private PDFXOut_TCompressionPanel iCompressionPanel;
  private PSOut_TAdvancedPanel iAdvancedPanel;
  private APDL_TCMSPanel iColorMgtPanel;
  private APDL_TUseCasesPanel iUseCasePanel = null;
  private TGC_InkPanel iP_compositeInks, iP_separateInks;
  private JPanel iCompositeTab, iSeparationsTab;
  private TGC_TComboBox iOutputFormat;
  private TGC_TComboBox iJDFVersionCB;
  private TGC_TSheetsPanel iSheetsPanel;
  private TGC_TMockUpPanel iMockUpPanel;
  private IMP2JDFI_TMVController iController;

  /**
   * Localization keys for the two output format labels; they are translated in the constructor,
   * not stored in the model.
   */
  private static final String sInternalFormat = "imp2jdfi.format.internal";
  private static final String sPDF = "imp2jdfi.format.pdf";
  /**
   * Option values written under the OutputFormat key; they pair by index with the translated
   * labels.
   */
  private static final String sFormatInternal = "InternalFormat";
  private static final String sFormatPDF = "PDF";
  private static final String sOutputFormat = "OutputFormat";
  /**
   * Package-visible option key, the same key the model fills with "1.2" when upgrading a ticket
   * that lacks it.
   */
  static final String sJDFVersion = "JDFVersion";
  
  /**
   * Creates a new <code>IMP2JDFI_TOptionsPanel</code> instance.
   */
  public IMP2JDFI_TOptionsPanel()
  {
    // The model passed here is what getModel returns, so the casts in this class and in the ink
    // factory methods depend on this argument.
    super(new IMP2JDFI_TOptionsModel());
    
    // The imp2jdfi database has to be connected before the Loc.translate calls below resolve
    // imp2jdfi keys.
    Loc.addDatabase("imp2jdfi");  // Connect to imp2jdfi in the database
    IMP2JDFI_TOptionsModel model = (IMP2JDFI_TOptionsModel) getModel();
    iController = new IMP2JDFI_TMVController(model, this);
    PDFXOut_TOptionsModel pdfOptionsModel = model.getPDFOptionsModel();
    // Registering on both models lets the controller react to changes in PDF out options as well
    // as to main job options.
    pdfOptionsModel.addPropertyChangeListener(iController);
    model.addPropertyChangeListener(iController);


    // If any subpanel fails to build, the stack trace is printed and construction carries on with
    // the later fields still unset.
    try
    {
      iTabGroup = new JTabbedPane();

      // These panels all take pdfOptionsModel, so their settings land in the PDF out option table
      // rather than in the main options.
      iOutputPanel = new PDFXOut_TOutputPanel(pdfOptionsModel);
      iOutputPanel.setShowPageList(false);
      iDevicePanel = new PDFXOut_TDevicePanel(pdfOptionsModel);
      
      iColorMgtPanel = APDL_TCMSPanel.createPanel(pdfOptionsModel);
      
      iProcessingPanel = new PSOut_TProcessingPanel(pdfOptionsModel);
      iCompressionPanel = new PDFXOut_TCompressionPanel(pdfOptionsModel);
      iAdvancedPanel = new PSOut_TAdvancedPanel(pdfOptionsModel);
      // The factory methods call getModel, which works here because the superclass constructor has
      // already stored the model.
      iP_compositeInks = createCompositeInksPanel();
      iP_separateInks = createSeparateInksPanel();
      iSheetsPanel = new TGC_TSheetsPanel(model);
      iMockUpPanel = new TGC_TMockUpPanel(model);
      iUseCasePanel = new APDL_TUseCasesPanel(pdfOptionsModel, this);
      
      // Stored values and display strings pair by index: picking "JDF 1.3" writes "1.3" under
      // JDFVersion.
      Vector jdfVersionOptions = new Vector(2);
      jdfVersionOptions.addElement("1.2");
      jdfVersionOptions.addElement("1.3");
      String[] jdfVersionDisplays = {"JDF 1.2", "JDF 1.3"};

      iJDFVersionCB = new TGC_TComboBox(model, sJDFVersion, jdfVersionOptions, jdfVersionDisplays );

      // Same pairing: the first translated label stores InternalFormat, the second stores PDF
      // under OutputFormat.
      Vector formatOptions = new Vector(2);
	  formatOptions.addElement(sFormatInternal);
	  formatOptions.addElement(sFormatPDF);
	  String[] formatDisplays={Loc.translate(sInternalFormat), Loc.translate(sPDF)} ;

	  iOutputFormat = new TGC_TComboBox(model, sOutputFormat, formatOptions, formatDisplays );
    }
    catch (Exception e)
    { e.printStackTrace();
    }

    // The pane made here replaces the one from the try block; tab and iTabGroup refer to the same
    // pane, so every addTab below fills a single tabbed pane.
    JTabbedPane tab = new JTabbedPane();
    iTabGroup = tab;

    JPanel jp;

    // Each subpanel sits in a BorderLayout wrapper with a 5-pixel empty border before becoming a
    // tab.
    jp = new JPanel(new BorderLayout());
    jp.setBorder(new EmptyBorder(5,5,5,5));
    jp.add("Center", iOutputPanel);
    iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.output"), jp);

    jp = new JPanel(new BorderLayout());
    jp.setBorder(new EmptyBorder(5,5,5,5));
    jp.add("Center", iDevicePanel);
    iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.device"), jp);
    
    jp = new JPanel(new BorderLayout());
    jp.setBorder(new EmptyBorder(5,5,5,5));
    jp.add("Center", iColorMgtPanel);
    iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.cms2"), jp);

    // Ink tabs are embedded in an enclosing panel
    iCompositeTab = new JPanel(new BorderLayout());
    jp.setBorder(new EmptyBorder(5,5,5,5));
    iCompositeTab.add("Center", iP_compositeInks);
    iTabGroup.addTab(Loc.translate("apdlout.ps.caption.inks"), iCompositeTab);

    // Separations tab, not added to the tab group here
    iSeparationsTab = new JPanel(new BorderLayout());
    jp.setBorder(new EmptyBorder(5,5,5,5));
    iSeparationsTab.add("Center", iP_separateInks);

    jp = new JPanel(new BorderLayout());
    jp.setBorder(new EmptyBorder(5,5,5,5));
    jp.add("Center", iProcessingPanel);
    iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.processing"), jp);

    jp = new JPanel(new BorderLayout());
    jp.setBorder(new EmptyBorder(5,5,5,5));
    jp.add("Center", iCompressionPanel);
    iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.compression"), jp);

    jp = new JPanel(new BorderLayout());
    jp.setBorder(new EmptyBorder(5,5,5,5));
    jp.add("Center", iAdvancedPanel);
    iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.workaround"), jp);

    jp = new JPanel(new BorderLayout());
    jp.setBorder(new EmptyBorder(5,5,5,5));
    jp.add("Center", iSheetsPanel);
    // Sheet and mock-up tabs go through tab, the same pane, and take their captions from their
    // panel classes.
    tab.addTab(TGC_TSheetsPanel.CaptionForTab(), jp);

    jp = new JPanel(new BorderLayout());
    jp.setBorder(new EmptyBorder(5,5,5,5));
    jp.add("Center", iMockUpPanel);
    tab.addTab(TGC_TMockUpPanel.CaptionForTab(), jp);

    // The tabbed pane fills the center; the header with the combo boxes and use cases goes north
    // further down.
    this.setLayout(new BorderLayout());
    add("Center", tab);

    // Labels anchor west, controls stretch horizontally, and a filler with REMAINDER width and
    // weightx 1.0 closes a row and takes up extra width.
    GridBagLayout gridbag = new GridBagLayout();
    JPanel jobTypeSettingsPanel = new JPanel();
    jobTypeSettingsPanel.setLayout(gridbag);
    Insets insets = new Insets(1, 2, 2, 2);
    GridBagConstraints cLabel = new GridBagConstraints();
    cLabel.anchor = GridBagConstraints.WEST;
    cLabel.insets = insets;

    GridBagConstraints cControl = new GridBagConstraints();
    cControl.insets = insets;
    cControl.fill = GridBagConstraints.HORIZONTAL;

    GridBagConstraints cFiller = new GridBagConstraints();
    cFiller.gridwidth = GridBagConstraints.REMAINDER;
    cFiller.weightx = 1.0;

    JLabel lJDFVersion = new JLabel(Loc.translate("imp2jdfi.caption.jdfversion"));
    gridbag.setConstraints(lJDFVersion, cLabel);
    jobTypeSettingsPanel.add(lJDFVersion);
    gridbag.setConstraints(iJDFVersionCB, cControl);
    jobTypeSettingsPanel.add(iJDFVersionCB);
    // The filler ends the JDF version row, so the output format label starts a new row.
    JLabel lJDFVersionFiller = new JLabel("");
    gridbag.setConstraints(lJDFVersionFiller, cFiller);
    jobTypeSettingsPanel.add(lJDFVersionFiller);

    JLabel lOutputFormat = new JLabel(Loc.translate("imp2jdfi.caption.outputformat"));
    gridbag.setConstraints(lOutputFormat, cLabel);
    jobTypeSettingsPanel.add(lOutputFormat);
    gridbag.setConstraints(iOutputFormat, cControl);
    jobTypeSettingsPanel.add(iOutputFormat);

    // The header stacks the combo-box rows above the use case panel.
    JPanel w = new JPanel(new BorderLayout());
    w.setBorder(new EmptyBorder(5, 0, 5, 0));
    w.add("North", jobTypeSettingsPanel);
    w.add("Center", iUseCasePanel);
    this.add("North", w);
  }

  /**
   * Creates a composite inks panel.
   * @return the new panel
   */
  protected TGC_InkPanel createCompositeInksPanel()
  {
    IMP2JDFI_TOptionsModel model = (IMP2JDFI_TOptionsModel) getModel();
    TGC_TOutputOptionsModelIMP.IMPInkSelection inkSelection = new TGC_TOutputOptionsModelIMP.IMPInkSelection(model, model.getPDFOptionsModel());
    // Differs from the separations panel only in the third constructor flag and in the second
    // setOptionsVisible flag below.
    TGC_InkPanel iP_compositeInks = new TGC_InkPanel(inkSelection, "InkSelection", true, true, false, false);
    // The plug-in comes from the model, so ink lists reflect the model's IMP plug-in.
    iP_compositeInks.addPlugin(getModel().GetIMPPlugIn()); 
    iP_compositeInks.setOptionsVisible(true, false, false, false);
    // Inks are taken from the inputs; ink, screening and ink type are shown read-only.
    iP_compositeInks.setInksFromInputs(true);
    iP_compositeInks.setInkEditable(false);
    iP_compositeInks.setScreeningEditable(false);
    iP_compositeInks.setInkTypeEditable(false);

    return iP_compositeInks;
  }

  /**
   * Creates a separations inks panel.
   * @return the new panel
   */
  protected TGC_InkPanel createSeparateInksPanel()
  {
    IMP2JDFI_TOptionsModel model = (IMP2JDFI_TOptionsModel) getModel();
    // Each ink panel gets its own IMPInkSelection over both the main and the PDF options models.
    TGC_TOutputOptionsModelIMP.IMPInkSelection inkSelection = new TGC_TOutputOptionsModelIMP.IMPInkSelection(model, model.getPDFOptionsModel());
    TGC_InkPanel iP_separateInks = new TGC_InkPanel(inkSelection, "InkSelection", true, true, true, false);
    iP_separateInks.addPlugin(getModel().GetIMPPlugIn());    
    iP_separateInks.setOptionsVisible(true, true, false, false);
    iP_separateInks.setInksFromInputs(true);
    iP_separateInks.setInkEditable(false);
    iP_separateInks.setScreeningEditable(false);
    iP_separateInks.setInkTypeEditable(false);

    return iP_separateInks;
  }



  /**
   * Return the tabbed pane
   */
  public JTabbedPane getTabGroup()
  {
    // Returns the pane that holds every tab, including the sheet and mock-up tabs.
    return iTabGroup;
  }

  public TGC_InkPanel getCompositePanel()
  {
    return iP_compositeInks;
  }

  public TGC_InkPanel getSeparationsPanel()
  {
    return iP_separateInks;
  }

  /**
   * The separations tab is reachable only through this getter, since the constructor never adds it
   * to a pane.
   */
  public JPanel getSeparationsTab()
  {
    return iSeparationsTab;
  }

  public JPanel getCompositeTab()
  {
    return iCompositeTab;
  }

  /**
   * Return the output related panel
   * @return the output panel part
   */
  public PDFXOut_TOutputPanel getOutputPanel()
  {
    return iOutputPanel;
  }

  /**
   * Return the processing related panel
   * @return the processing panel part
   */
  public PSOut_TProcessingPanel getProcessingPanel()
  {
    return iProcessingPanel;
  }

  /**
   * Return the compression related panel
   * @return the compression panel part
   */
  public PDFXOut_TCompressionPanel getCompressionPanel()
  {
    return iCompressionPanel;
  }

  /**
   * Return the color management related panel
   * @return the color management panel
   */
  public APDL_TCMSPanel getColorMgtPanel()
  {
    return iColorMgtPanel;
  }

  /**
   * Return the device related panel part
   * @return the device panel part
   */
  public PDFXOut_TDevicePanel getDevicePanel()
  {
    return iDevicePanel;
  }

  /**
   * Return the advanced panel part
   * @return the advanced panel part
   */
  public PSOut_TAdvancedPanel getAdvancedPanel()
  {
    return iAdvancedPanel;
  }

  /**
   * Return the Use Case selection panel
   * @return the use case panel
   */
   public APDL_TUseCasesPanel getUseCasePanel()
   {
     return iUseCasePanel;
   }

  /**
   * link the model to the all panels
   */
  public void update()
  {
    // Panels refresh from the models first; the controller updates after the device panel, and
    // checkOptions runs last so it sees every panel refreshed.
    try
    {
      iOutputPanel.update();
      iDevicePanel.update();
      iController.update();
      iColorMgtPanel.update();
      iProcessingPanel.update();
      iCompressionPanel.update();
      iAdvancedPanel.update();
      iSheetsPanel.update();
      iMockUpPanel.update();
      iJDFVersionCB.update();
      iOutputFormat.update();
      iController.checkOptions();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      Msg.error(this, "IMP2JDFI_TOptionsPanelPDF.update:" + e.toString());
    }
  }

  /**
   * Launcher
   */
  public void launch()
  {
    // Only the output, color management, advanced, sheet and mock-up panels plus the controller
    // are launched here; an exception skips the rest and is only printed.
    try
    {
      iOutputPanel.launch();
      iController.launch();
      iColorMgtPanel.launch();
      iAdvancedPanel.launch();
      iSheetsPanel.launch();
      iMockUpPanel.launch();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
