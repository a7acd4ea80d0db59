/*
 * Builds the tabbed options panel for EPS output over one shared EPSOut_TOptionsModel. The
 * constructor creates the model and hands it to five tabs: output, color management, processing,
 * compression and advanced. It then places the tab group in the center. update and launch are
 * forwarded to the tabs, and every tab reads and writes the same option values.
 */
package com.ralletor.bg.core.epsout.panel;

import com.ralletor.bg.core.apdlout.panel.APDL_TCMSPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TAdvancedPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TProcessingPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class EPSOut_TOptionsPanel extends TGF_TAbstractOptionsPanel
    {
     //
     // Class Variables
     //
    static
		{

    	// Registers the "apdlout" localization resources once per class load; every tab caption
    	// below is an "apdlout" key.
    	Loc.addDatabase( "apdlout" );      // For PDF resources
		}
		
		 //
     // Instance Variables
     //
    private EPSOut_TOptionsModel iModel = null;

    private JTabbedPane iTabGroup;
   	private EPSOut_TOutputPanel iOutputTab ;
     
   	private APDL_TCMSPanel iColorMgtPanel;
   	private PSOut_TProcessingPanel iProcessingTab ;
   	private EPSOut_TCompressionPanel iCompressionTab ;
   	private PSOut_TAdvancedPanel iAdvancedTab;

    public EPSOut_TOptionsPanel( ) throws Exception
    	{
        super( new EPSOut_TOptionsModel() );
        // The model is created inline in the super call, so it is read back from the superclass
        // and cast to reach its EPS-specific methods.
        iModel = (EPSOut_TOptionsModel)getModel();

        iTabGroup = new JTabbedPane();
   		
   		JPanel nOutputTabWrapper, nColorMgtPanelWrapper, nProcessingTabWrapper, nCompressionTabWrapper;
   		{
   		nOutputTabWrapper = new JPanel( new BorderLayout() );
	    // Every tab except Advanced sits in a BorderLayout wrapper with a 5-pixel empty border;
	    // the Advanced tab is added directly.
	    nOutputTabWrapper.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
	    iOutputTab = new EPSOut_TOutputPanel( iModel );
	    nOutputTabWrapper.add( "Center", iOutputTab );
	    iTabGroup.addTab( Loc.translate( "apdlout.pdf.caption.output"), nOutputTabWrapper );

	    // note: color management panel is not created by this class
	    //       but by a global factory method.
	    nColorMgtPanelWrapper = new JPanel( new BorderLayout() );
	    nColorMgtPanelWrapper.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
	    // The color management panel comes from a factory method on APDL_TCMSPanel rather than a
	    // constructor, but it is bound to the same model.
	    iColorMgtPanel = APDL_TCMSPanel.createPanel( iModel );
	   	nColorMgtPanelWrapper.add( "Center", iColorMgtPanel );
	   	iTabGroup.addTab( Loc.translate( "apdlout.pdf.caption.cms2"), nColorMgtPanelWrapper );

	   	nProcessingTabWrapper = new JPanel( new BorderLayout() );
	   	nProcessingTabWrapper.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
	   	iProcessingTab = new PSOut_TProcessingPanel( iModel );
	   	nProcessingTabWrapper.add( "Center", iProcessingTab );
	   	iTabGroup.addTab( Loc.translate( "apdlout.pdf.caption.processing"), nProcessingTabWrapper );

	   	nCompressionTabWrapper = new JPanel( new BorderLayout() );
	   	nCompressionTabWrapper.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
			iCompressionTab = new EPSOut_TCompressionPanel( iModel );
	   	nCompressionTabWrapper.add( "Center", iCompressionTab );
	   	iTabGroup.addTab( Loc.translate( "apdlout.pdf.caption.compression"), nCompressionTabWrapper );

	   	iAdvancedTab = new PSOut_TAdvancedPanel( iModel );
	   	iTabGroup.addTab( Loc.translate( "apdlout.caption.advanced"), iAdvancedTab );
	   	}
	   setLayout( new BorderLayout() );
	   add( "Center", iTabGroup );
   	}

   	
   	public void update()
   		{
   		// All five tabs are refreshed so that each re-reads the shared model.
   		iOutputTab.update();
   		iColorMgtPanel.update();
   		iProcessingTab.update();
   		iCompressionTab.update();
   		iAdvancedTab.update();
		}    
   
   	public void launch()
   		{
   		// launch is forwarded only to the output, color management and advanced tabs; the
   		// processing and compression tabs get no launch call.
   		iOutputTab.launch();
   		iColorMgtPanel.launch();
   		iAdvancedTab.launch();
		}
    }//class EPSOut_TOptionsPanel
