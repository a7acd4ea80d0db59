/*
 * Builds the PDF/X options panel: a tab group holding the output, device colour,
 * colour-management, composite ink, processing, compression and advanced panels, with a use-case
 * panel above it. Every sub-panel is built on the same options model that the superclass creates,
 * so each edits and reads the same shared state. The controller is given both the model and this
 * panel, and it listens to the model's property changes. update() refreshes the sub-panels and the
 * controller from the model, and launch() hands start-up to the controller.
 */
package com.ralletor.bg.core.pdfout.panel;

import com.ralletor.bg.core.apdlout.panel.APDL_TCMSPanel;
import com.ralletor.bg.core.apdlout.panel.APDL_TUseCasesPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TAdvancedPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TProcessingPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkTableModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class PDFXOut_TOptionsPanel extends TGF_TAbstractOptionsPanel implements PDFXOut_IOptionsPanel
{
  /**
   * The same object the superclass holds, cast to its concrete type so that sub-panels taking a
   * PDFXOut_TOptionsModel can be built on it.
   */
  private PDFXOut_TOptionsModel iModel;

  protected PDFXOut_TMVController iController;

  private JTabbedPane		iTabGroup;
  private PDFXOut_TOutputPanel		iOutputTab;
  private PDFXOut_TDevicePanel		iDeviceTab;
  private APDL_TCMSPanel          iColorMgtPanel;
  private PSOut_TProcessingPanel	iProcessingTab;
  private PDFXOut_TCompressionPanel iCompressionTab;
  private PSOut_TAdvancedPanel		iAdvancedTab;
  private TGC_InkPanel			iP_compositeInks;
  private TGC_InkPanel			iP_separateInks;

  private JPanel iCompositeTab;
  private JPanel iSeparationsTab;

  private APDL_TUseCasesPanel iUseCasePanel = null;
  
  /**
   * Runs once when the class is initialised, before any constructor. This registers the "apdlout"
   * localisation database before the constructor's Loc.translate calls.
   */
  static
  {
    Loc.addDatabase("apdlout") ;
  }
  //---  methods :
  public PDFXOut_TOptionsPanel() throws Exception
  	{
  	// The model is created inline for the superclass, and then read back through getModel(),
  	// because no field can be set before super() returns.
  	super(new PDFXOut_TOptionsModel());
    System.out.println("PDFXOut: PDFXOut_TOptionsPanel");
  	iModel = (PDFXOut_TOptionsModel)getModel();
  	// The controller is created and registered as a model listener before any sub-panel exists.
  	// Model changes fired while the tabs are being built therefore reach it.
  	iController = new PDFXOut_TMVController( iModel, this );
  	iModel.addPropertyChangeListener( iController );

  	// Each sub-panel is built before any tab is added. Each one is wrapped in its own BorderLayout
  	// panel with a 5-pixel empty border, so its content fills the tab with a margin.
  	iTabGroup = new BG_TTabbedPane();

  	iOutputTab 		= new PDFXOut_TOutputPanel(iModel);
  	iDeviceTab 		= new PDFXOut_TDevicePanel(iModel);
    iColorMgtPanel  = APDL_TCMSPanel.createPanel( iModel );
  	iProcessingTab	= new PSOut_TProcessingPanel(iModel);
  	iCompressionTab	= new PDFXOut_TCompressionPanel(iModel);
  	iAdvancedTab	= new PSOut_TAdvancedPanel(iModel);

    iUseCasePanel = new APDL_TUseCasesPanel( iModel, this );

    iP_compositeInks	= createCompositeInksPanel();
    iP_separateInks = createSeparateInksPanel();



  	//	Output tab
  	JPanel panel = new JPanel(new BorderLayout());
  	panel.setBorder(new EmptyBorder(5,5,5,5));
  	panel.add("Center", iOutputTab);
  	iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.output"), panel);

  	//	Device color tab
  	panel = new JPanel(new BorderLayout());
  	panel.setBorder(new EmptyBorder(5,5,5,5));
  	panel.add("Center", iDeviceTab);
  	iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.device"), panel);

  	//	Color Management System tab
  	panel = new JPanel(new BorderLayout());
  	panel.setBorder(new EmptyBorder(5,5,5,5));
  	panel.add("Center", iColorMgtPanel);
  	iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.cms2"), panel);

    // The ink tab adds the composite ink panel directly rather than through the shared wrapper
    // pattern.
    iCompositeTab = new JPanel(new BorderLayout());
    panel.setBorder(  new EmptyBorder( 3,5,2,5 ) );
    iCompositeTab.add("Center", iP_compositeInks);
    iTabGroup.addTab(Loc.translate("apdlout.ps.caption.inks"), iCompositeTab );

    // The separations tab is built but not added to the tab group
    iSeparationsTab = new JPanel(new BorderLayout());
    panel.setBorder(  new EmptyBorder( 3,5,2,5 ) );
    iSeparationsTab.add("Center", iP_separateInks);


  	//	Processing tab
  	panel = new JPanel(new BorderLayout());
  	panel.setBorder(new EmptyBorder(5,5,5,5));
  	panel.add("Center", iProcessingTab);
  	iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.processing"), panel);

  	//	Compression tab
  	panel = new JPanel(new BorderLayout());
  	panel.setBorder(new EmptyBorder(5,5,5,5));
  	panel.add("Center", iCompressionTab);
  	iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.compression"), panel);

  	//	Advanced tab
  	panel = new JPanel(new BorderLayout());
  	panel.setBorder(new EmptyBorder(5,5,5,5));
  	panel.add("Center", iAdvancedTab);
  	iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.workaround"), panel);

  	// The tab group fills the centre, and the use-case panel is placed North so it stays above all
  	// tabs.
  	setLayout(new BorderLayout());
  	add("Center", iTabGroup);

    panel = new JPanel( new BorderLayout() );
    panel.setBorder(new EmptyBorder(5,0,5,0)) ;
    panel.add("Center", iUseCasePanel);

    add("North",panel);
  	}

  /**
   * Protected, so a subclass may override it. It is called from the constructor after iModel is
   * set, so an override runs before any subclass field initialisers.
   */
  protected TGC_InkPanel createCompositeInksPanel()
  	{
  	TGC_InkPanel ret = new TGC_InkPanel(iModel,"InkSelection",true,true,true,false);
  	ret.addPlugin(getModel().GetGrxPlugIn());
  	ret.addPlugin(getModel().GetIMPPlugIn());
    // Of the four option flags only the first is shown. Inks come from the inputs and cannot be
    // edited, and selection follows parent/child rows with ink index ignored.
    ret.setOptionsVisible( true, false, false, false );
    ret.setInksFromInputs(true);
    ret.setInkEditable(false);
    ret.setScreeningEditable(false);
    ret.setInkTypeEditable(false);
    ret.setIgnoreInkIndex( true );
    ret.setInkSelectionMode(TGC_InkTableModel.EInkSelectionMode.PARENT_CHILD );
    ret.setMergeColEditable(false);

  	return ret;
  	}

  /**
   * Differs from the composite panel in showing the second option flag as well. It leaves ink
   * index, selection mode and merge-column settings at the panel's defaults.
   */
  protected TGC_InkPanel createSeparateInksPanel()
  	{
  	TGC_InkPanel ret = new TGC_InkPanel(iModel,"InkSelection",true,true,true,false);
  	ret.addPlugin(getModel().GetGrxPlugIn());
  	ret.addPlugin(getModel().GetIMPPlugIn());
    ret.setOptionsVisible( true, true, false, false );
    ret.setInksFromInputs(true);
    ret.setInkEditable(false);
    ret.setScreeningEditable(false);
    ret.setInkTypeEditable(false);
  	return ret;
  	}

  /**
   * Each of these fields is assigned only in the constructor and never reassigned in this class.
   */
  public JTabbedPane getTabGroup() { return iTabGroup; }
  public PDFXOut_TOutputPanel getOutputPanel() { return iOutputTab; }
  public PDFXOut_TDevicePanel getDevicePanel() { return iDeviceTab; }
  public APDL_TCMSPanel getColorMgtPanel() { return iColorMgtPanel; }
  public PSOut_TProcessingPanel getProcessingPanel() { return iProcessingTab; }
  public PDFXOut_TCompressionPanel getCompressionPanel() { return iCompressionTab; }
  public PSOut_TAdvancedPanel getAdvancedPanel() { return iAdvancedTab; }
  public TGC_InkPanel getCompositePanel() { return iP_compositeInks; }
  public TGC_InkPanel getSeparationsPanel() { return iP_separateInks; }
  public JPanel getSeparationsTab() { return iSeparationsTab; }
  public JPanel getCompositeTab() { return iCompositeTab; }
  public APDL_TUseCasesPanel getUseCasePanel() { return iUseCasePanel; }

  public void update()
  	{
  	iOutputTab.update();
  	iDeviceTab.update();
    // The controller is refreshed between the device panel and the colour-management panel.
    iController.update();
    iColorMgtPanel.update();
  	iProcessingTab.update();
  	iCompressionTab.update();
  	iAdvancedTab.update();
    }

  /**
   *	Launches the controller; any exception is printed.
   *	Can be overridden in subclasses to perform specific initializations.
   */
    public void launch() { try { iController.launch(); } catch (Exception e) { e.printStackTrace(); }}

  }
