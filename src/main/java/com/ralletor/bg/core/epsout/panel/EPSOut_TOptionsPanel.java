/*
 * Builds the tabbed options dialog for EPS export, with every tab sharing one
 * EPSOut_TOptionsModel. The constructor hands a new model to the superclass, and the iModel field
 * reads it back through getModel(). It then adds output, color management, processing, compression
 * and advanced tabs, padding each but the last with a 5-pixel empty border. update() refreshes all
 * five tabs in tab order.
 */
package com.ralletor.bg.core.epsout.panel;

import com.ralletor.bg.core.apdlout.panel.APDL_TCMSPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TAdvancedPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TProcessingPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class EPSOut_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	/**
	 * Field initializers run after super(...) returns, so this picks up the model passed at the
	 * constructor's first statement and is set before any tab below is built.
	 */
	private EPSOut_TOptionsModel iModel = (EPSOut_TOptionsModel)getModel();
    private JTabbedPane iTabGroup;
	private EPSOut_TOutputPanel iOutputTab;
	private EPSOut_TCompressionPanel iCompressionTab;
	private PSOut_TProcessingPanel iProcessingTab;
	private PSOut_TAdvancedPanel iAdvancedTab;
    private APDL_TCMSPanel iColorMgtPanel;

    /**
     * Runs at class load, so the "apdlout" database is available before the constructor translates
     * its caption keys.
     */
    static
    {
        // add APDLOut database to dictionary
        Loc.addDatabase( "apdlout" );
    }
    
	public EPSOut_TOptionsPanel()
		throws Exception
	{
		super( new EPSOut_TOptionsModel() );

		iTabGroup = new BG_TTabbedPane();

		iOutputTab = new EPSOut_TOutputPanel( iModel );
		JPanel outputPanel = new JPanel( new BorderLayout() );
		outputPanel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
		outputPanel.add( "Center", iOutputTab );
		iTabGroup.addTab( Loc.translate( "apdlout.pdf.caption.output" ), outputPanel);

	    iColorMgtPanel = APDL_TCMSPanel.createPanel( iModel );
	    JPanel colormgtPanel = new JPanel( new BorderLayout() );
	    colormgtPanel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
	    colormgtPanel.add( "Center", iColorMgtPanel );
	    iTabGroup.addTab( Loc.translate( "apdlout.pdf.caption.cms2" ), colormgtPanel);

		iProcessingTab = new PSOut_TProcessingPanel( iModel );
		JPanel processingPanel = new JPanel( new BorderLayout() );
		processingPanel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
		processingPanel.add( "Center", iProcessingTab );
		iTabGroup.addTab( Loc.translate( "apdlout.pdf.caption.processing" ), processingPanel);

		// Registers a listener on the shared model so that a "version" change refreshes its
		// compression selectors.
		iCompressionTab = new EPSOut_TCompressionPanel( iModel );
		JPanel compressionPanel = new JPanel( new BorderLayout() );
		compressionPanel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
		compressionPanel.add( "Center", iCompressionTab );
		iTabGroup.addTab( Loc.translate( "apdlout.pdf.caption.compression" ), compressionPanel);

		// Added without a bordered wrapper, unlike the other tabs.
		iAdvancedTab = new PSOut_TAdvancedPanel( iModel );
		iTabGroup.addTab( Loc.translate( "apdlout.caption.advanced" ), iAdvancedTab);

		setLayout( new BorderLayout() );
		add ( "Center", iTabGroup );
	}

	/* ******************** Override Basic Methods ***************** */
	public void update()
	{
		iOutputTab.update();
		iColorMgtPanel.update();
		iProcessingTab.update();
		iCompressionTab.update();
		iAdvancedTab.update();
	}

	/**
	 * Forwards only to the output, color management and advanced tabs; processing and compression
	 * receive no launch call.
	 */
	public void launch() 
	{
		iOutputTab.launch();
		iColorMgtPanel.launch();
		iAdvancedTab.launch();
	}
	
}
