/*
 * Builds the Swing options panel for JDF imposition output. The constructor creates the imposition
 * model, registers one controller as listener on both that model and its nested PDF model, and
 * binds the PDF sub-panels to the PDF model and the Sheets and Mock-up panels to the imposition
 * model. A tabbed pane in the centre holds seven PDF tabs followed by Sheets and Mock-up. Above it
 * sit the JDF version and output format combos and the use-case panel. update refreshes every part
 * and ends with checkOptions, and the getters let the controller reach the tab pane and use-case
 * panel through PDFXOut_IOptionsPanel.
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

public class IMP2JDFI_TOptionsPanel extends TGF_TAbstractOptionsPanel implements PDFXOut_IOptionsPanel {

	private JTabbedPane iTabGroup;
	private PDFXOut_TOutputPanel iOutputPanel;
	private PDFXOut_TDevicePanel iDevicePanel;
	private PSOut_TProcessingPanel iProcessingPanel;
	private PDFXOut_TCompressionPanel iCompressionPanel;
	private PSOut_TAdvancedPanel iAdvancedPanel;
	private APDL_TCMSPanel iColorMgtPanel;
	/**
	 * Shown or hidden by the controller according to the output format.
	 */
	private APDL_TUseCasesPanel iUseCasePanel = null;
	private TGC_InkPanel iP_compositeInks;
	private TGC_InkPanel iP_separateInks;
	private JPanel iCompositeTab;
	private JPanel iSeparationsTab;

	private TGC_TComboBox iOutputFormat;

	private TGC_TComboBox iJDFVersionCB;
	private TGC_TSheetsPanel iSheetsPanel;
	private TGC_TMockUpPanel iMockUpPanel;
	
	private IMP2JDFI_TMVController iController;

	/**
	 * Localization keys for the output format labels shown to the user.
	 */
	private static final String sInternalFormat = "imp2jdfi.format.internal";
	private static final String sPDF            = "imp2jdfi.format.pdf";
	/**
	 * Values stored under OutputFormat; sFormatInternal must equal the controller's
	 * internal-format value for the PDF tabs to be disabled.
	 */
	private static final String sFormatInternal = "InternalFormat";
	private static final String sFormatPDF      = "PDF";
	private static final String sOutputFormat   = "OutputFormat";
	/**
	 * Package-visible so the model's ticket upgrade uses the same option key as the version combo.
	 */
	final static String sJDFVersion    = "JDFVersion";

	public IMP2JDFI_TOptionsPanel() {
		super( new IMP2JDFI_TOptionsModel() );

	   	// Registers the imp2jdfi strings before the format and caption keys below are translated.
	   	Loc.addDatabase( "imp2jdfi" );

		IMP2JDFI_TOptionsModel model = (IMP2JDFI_TOptionsModel)getModel();

		iController = new IMP2JDFI_TMVController( model, this );
		PDFXOut_TOptionsModel pdfModel = model.getPDFOptionsModel();
		// Listening to both models lets changes from either reach the controller's tab checks.
		pdfModel.addPropertyChangeListener( iController );
		model.addPropertyChangeListener( iController );

		try {
			
			iTabGroup = new JTabbedPane();

			iOutputPanel	 = new PDFXOut_TOutputPanel( pdfModel );
			iOutputPanel.setShowPageList( false );
			iDevicePanel	 = new PDFXOut_TDevicePanel( pdfModel );
			iColorMgtPanel	 = APDL_TCMSPanel.createPanel( pdfModel );
			iProcessingPanel = new PSOut_TProcessingPanel( pdfModel );
			iCompressionPanel= new PDFXOut_TCompressionPanel( pdfModel );
			iAdvancedPanel   = new PSOut_TAdvancedPanel( pdfModel );
			iP_compositeInks = createCompositeInksPanel();
			iP_separateInks  = createSeparateInksPanel();
			iSheetsPanel     = new TGC_TSheetsPanel( model );
			iMockUpPanel     = new TGC_TMockUpPanel( model );

			iUseCasePanel    = new APDL_TUseCasesPanel( pdfModel, this );

			// Values and labels are parallel: index 0 stores "1.2" and shows "JDF 1.2", index 1
			// stores "1.3".
			Vector jdfV = new Vector(2);
			jdfV.addElement( "1.2" );
			jdfV.addElement( "1.3" );
			String jdfN[] = {"JDF 1.2", "JDF 1.3"};
			iJDFVersionCB = new TGC_TComboBox( model, sJDFVersion, jdfV, jdfN );

			Vector ofV = new Vector(2);
			ofV.addElement( sFormatInternal );
			ofV.addElement( sFormatPDF );
			String ofN[] = {Loc.translate(sInternalFormat),
							Loc.translate(sPDF)
							};
			iOutputFormat = new TGC_TComboBox( model, sOutputFormat, ofV, ofN );

		}
		catch ( Exception e ) {
			e.printStackTrace( );
		}

		// Tab order matters: the controller treats every tab before Sheets as a PDF tab, so a new
		// PDF tab must be added before Sheets to follow the output format.
		JTabbedPane theTabGroup = new JTabbedPane();
		iTabGroup = theTabGroup;
		JPanel panel = new JPanel( new BorderLayout() );
		panel.setBorder( new EmptyBorder( 5,5,5,5 ) );
		panel.add( BorderLayout.CENTER, iOutputPanel );
		iTabGroup.addTab( Loc.translate("apdlout.pdf.caption.output"), panel );

		panel = new JPanel( new BorderLayout() );
		panel.setBorder( new EmptyBorder( 5,5,5,5 ) );
		panel.add( BorderLayout.CENTER, iDevicePanel );
		iTabGroup.addTab( Loc.translate("apdlout.pdf.caption.device"), panel );

		panel = new JPanel( new BorderLayout() );
		panel.setBorder( new EmptyBorder( 5,5,5,5 ) );
		panel.add( BorderLayout.CENTER, iColorMgtPanel );
		iTabGroup.addTab( Loc.translate("apdlout.pdf.caption.cms2"), panel );


		iCompositeTab = new JPanel( new BorderLayout() );
		panel.setBorder( new EmptyBorder( 5,5,5,5 ) );
		iCompositeTab.add( BorderLayout.CENTER, iP_compositeInks );
		iTabGroup.addTab( Loc.translate("apdlout.ps.caption.inks"), iCompositeTab );

		// the separations tab is built but not added to the tab group
		iSeparationsTab = new JPanel( new BorderLayout() );
		panel.setBorder( new EmptyBorder( 5,5,5,5 ) );
		iSeparationsTab.add( BorderLayout.CENTER, iP_separateInks );


		panel = new JPanel( new BorderLayout() );
		panel.setBorder( new EmptyBorder( 5,5,5,5 ) );
		panel.add( BorderLayout.CENTER, iProcessingPanel );
		iTabGroup.addTab( Loc.translate("apdlout.pdf.caption.processing"), panel );

		panel = new JPanel( new BorderLayout() );
		panel.setBorder( new EmptyBorder( 5,5,5,5 ) );
		panel.add( BorderLayout.CENTER, iCompressionPanel );
		iTabGroup.addTab( Loc.translate("apdlout.pdf.caption.compression"), panel );

		panel = new JPanel( new BorderLayout() );
		panel.setBorder( new EmptyBorder( 5,5,5,5 ) );
		panel.add( BorderLayout.CENTER, iAdvancedPanel );
		iTabGroup.addTab( Loc.translate("apdlout.pdf.caption.workaround"), panel );

		panel = new JPanel( new BorderLayout() );
		panel.setBorder( new EmptyBorder( 5,5,5,5 ) );
		panel.add( BorderLayout.CENTER, iSheetsPanel );
		// Sheets and Mock-up are found by the controller through CaptionForTab, so their captions
		// must come from the same calls.
		theTabGroup.addTab( TGC_TSheetsPanel.CaptionForTab(), panel );

		panel = new JPanel( new BorderLayout() );
		panel.setBorder( new EmptyBorder( 5,5,5,5 ) );
		panel.add( BorderLayout.CENTER, iMockUpPanel );
		theTabGroup.addTab( TGC_TMockUpPanel.CaptionForTab(), panel );

		setLayout( new BorderLayout() );
		add( BorderLayout.CENTER, theTabGroup );

		// set Layout
		GridBagLayout gridbag = new GridBagLayout();
		JPanel dialogPanel    = new JPanel();
		dialogPanel.setLayout( gridbag );

		Insets insets = new Insets( 1, 2, 2, 2 );

		// Labels are anchored left, combos stretch horizontally, and cs2 ends a row with extra
		// width going to the filler.
		GridBagConstraints cs = new GridBagConstraints();
		cs.anchor = GridBagConstraints.WEST;
		cs.insets = insets;

		GridBagConstraints cs1 = new GridBagConstraints();
		cs1.insets = insets;
		cs1.fill = GridBagConstraints.HORIZONTAL;

		GridBagConstraints cs2 = new GridBagConstraints();
		cs2.gridwidth = GridBagConstraints.REMAINDER;
		cs2.weightx = 1;

		JLabel label = new JLabel(Loc.translate("imp2jdfi.caption.jdfversion"));
		gridbag.setConstraints(label, cs);
		dialogPanel.add( label );
		gridbag.setConstraints(iJDFVersionCB, cs1);
		dialogPanel.add(iJDFVersionCB);

		// Empty filler ends the JDF version row so the output format pair starts a new row.
		JLabel filler = new JLabel("" );
		gridbag.setConstraints(filler, cs2);
		dialogPanel.add(filler);

		label = new JLabel(Loc.translate("imp2jdfi.caption.outputformat"));
		gridbag.setConstraints(label, cs);
		dialogPanel.add( label );
		gridbag.setConstraints( iOutputFormat, cs1);
		dialogPanel.add( iOutputFormat );

		panel = new JPanel( new BorderLayout() );
		panel.setBorder( new EmptyBorder( 5,0,5,0 ) );
		panel.add( BorderLayout.NORTH, dialogPanel );
		// Combos above, use-case panel below them; the tabbed pane keeps the centre of this panel.
		panel.add( BorderLayout.CENTER, iUseCasePanel );

		add( BorderLayout.NORTH, panel );
	}

	/**
	 * Ink panel over both models with inks taken from the inputs; ink, screening and ink type
	 * cannot be edited, and only the first option group is visible.
	 */
	protected TGC_InkPanel createCompositeInksPanel() {
	    IMP2JDFI_TOptionsModel model = (IMP2JDFI_TOptionsModel)getModel();
		TGC_InkPanel panel = new TGC_InkPanel( new TGC_TOutputOptionsModelIMP.IMPInkSelection( 
																model, model.getPDFOptionsModel() ),
											   "InkSelection",
											   true, true, false, false );
		panel.addPlugin( getModel().GetIMPPlugIn() );
		panel.setOptionsVisible( true, false, false, false );
		panel.setInksFromInputs( true );												   
		panel.setInkEditable( false );
		panel.setScreeningEditable( false );
		panel.setInkTypeEditable( false );
		return ( panel );
	}

	/**
	 * Same as the composite panel except the third constructor flag and the second visible option
	 * group are true.
	 */
	protected TGC_InkPanel createSeparateInksPanel() {
	    IMP2JDFI_TOptionsModel model = (IMP2JDFI_TOptionsModel)getModel();
		TGC_InkPanel panel = new TGC_InkPanel( new TGC_TOutputOptionsModelIMP.IMPInkSelection( 
																model, model.getPDFOptionsModel() ),
											   "InkSelection",
											   true, true, true, false );
		panel.addPlugin( getModel().GetIMPPlugIn() );
		panel.setOptionsVisible( true, true, false, false );
		panel.setInksFromInputs( true );												   
		panel.setInkEditable( false );
		panel.setScreeningEditable( false );
		panel.setInkTypeEditable( false );
		return ( panel );
	}

	/**
	 * The pane the controller indexes by caption to enable tabs and move the selection.
	 */
	public JTabbedPane getTabGroup() {
		return iTabGroup;
	}

	public TGC_InkPanel getCompositePanel() {
		return iP_compositeInks;
	}

	public TGC_InkPanel getSeparationsPanel() {
		return iP_separateInks;
	}

	public JPanel getSeparationsTab() {
		return iSeparationsTab;
	}

	public JPanel getCompositeTab() {
		return iCompositeTab;
	}

	public PDFXOut_TOutputPanel getOutputPanel() {
		return iOutputPanel;
	}

	public PSOut_TProcessingPanel getProcessingPanel() {
		return iProcessingPanel;
	}

	public PDFXOut_TCompressionPanel getCompressionPanel() {
		return iCompressionPanel;
	}

	public APDL_TCMSPanel getColorMgtPanel() {
		return iColorMgtPanel;
	}

	public PDFXOut_TDevicePanel getDevicePanel() {
		return iDevicePanel;
	}

	public PSOut_TAdvancedPanel getAdvancedPanel() {
		return iAdvancedPanel;
	}

	public APDL_TUseCasesPanel getUseCasePanel() {
		return iUseCasePanel;
	}

	/**
	 * checkOptions runs last so tab enabling reflects the output format just loaded into the
	 * combo; any Throwable is printed and shown through Msg.error.
	 */
	public void update(){
		try {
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
		catch ( Throwable e ) {
			e.printStackTrace();
			Msg.error( this, "IMP2JDFI_TOptionsPanelPDF.update:" +  e.toString(), new Object[0] );
		}
	}

	/**
	 * Only these six parts are launched; exceptions are printed and not rethrown.
	 */
	public void launch(){
		try {
			iOutputPanel.launch();
			iController.launch();
			iColorMgtPanel.launch();
			iAdvancedPanel.launch();
			iSheetsPanel.launch();
			iMockUpPanel.launch();
		}
		catch ( java.lang.Exception e ) {
			e.printStackTrace();
		}
	}
	
	public boolean isPackable(){
		return true;
	}
}
