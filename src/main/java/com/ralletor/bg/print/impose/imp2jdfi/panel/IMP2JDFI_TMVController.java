/*
 * Works out which tabs of the JDF imposition options panel are usable, driven by property-change
 * events. When the ImposeProof, Tile, LayerSelection or OutputFormat property changes,
 * checkOptions enables the mock-up tab only while trim boxes are selected. It also disables every
 * tab before the Sheets tab and hides the use-case panel whenever the output format is internal,
 * and re-enables and shows them otherwise. The iInside flag keeps events raised during that work
 * from starting it again.
 */
package com.ralletor.bg.print.impose.imp2jdfi.panel;

import com.ralletor.bg.core.pdfout.panel.PDFXOut_IOptionsPanel;
import com.ralletor.bg.core.pdfout.panel.PDFXOut_TMVController;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMockUpPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSheetsPanel;

import java.beans.PropertyChangeEvent;
import java.util.Hashtable;

import javax.swing.JTabbedPane;

/**
 * The base controller gets the nested PDF options model, while ticket info, output name, job scope
 * mode and options are read from the imposition model.
 */
class IMP2JDFI_TMVController extends PDFXOut_TMVController {

	private IMP2JDFI_TOptionsModel iModel;
	private PDFXOut_IOptionsPanel iPanel;
	/**
	 * Set while an event is being handled, so events fired while checkOptions changes the tabs
	 * return early instead of recursing.
	 */
	private boolean iInside = false;

	private final static String sFormatInternal = "InternalFormat";
	private final static String sOutputFormat = "OutputFormat";

	IMP2JDFI_TMVController( IMP2JDFI_TOptionsModel theModel, PDFXOut_IOptionsPanel thePanel ) {
		super( theModel.getPDFOptionsModel(), thePanel );
		iPanel = thePanel;
		iModel = theModel;
	}

	protected Hashtable getTicketInfo() {
		return iModel.getTicketInfo();
	}

	protected String getOutputName() {
		return iModel.getOutputName();
	}

	protected String GetJobScopeMode() {
		return iModel.GetJobScopeMode();
	}

	public void propertyChange( PropertyChangeEvent pce ) {
		// The base controller sees every event, nested ones included; only the checks below are
		// guarded by iInside.
		super.propertyChange( pce );

		if ( iInside ) {
			return;
		}
		iInside = true;

		String propertyName = pce.getPropertyName();

		try {
			// All four names lead to the same recheck; any other property name is ignored here.
			if ( propertyName.equals( "ImposeProof" ) ) {
				checkOptions();
			}
			else if ( propertyName.equals( "Tile" ) ) {
				checkOptions();
			}
			else if ( propertyName.equals( "LayerSelection" ) ) {
				checkOptions();
			}
			else if ( propertyName.equals( sOutputFormat ) ) {
				checkOptions();
			}
							
		}
		catch ( Exception exc ) {
			exc.printStackTrace();
		}
		finally {
			iInside = false;
		}
	}


	void checkOptions() {
		JTabbedPane tabGroup = iPanel.getTabGroup();

		int i = tabGroup.indexOfTab( TGC_TMockUpPanel.CaptionForTab() );
		// indexOfTab gives -1 when no tab has that caption, so a missing mock-up tab is skipped.
		if ( i >= 0 ) {
			tabGroup.setEnabledAt( i, iModel.isTrimBoxesSelected() );
		}

		String str = (String)iModel.getOption( sOutputFormat );
		// A missing OutputFormat counts as internal; the comparison ignores case.
		if ( str == null || str.equalsIgnoreCase( sFormatInternal ) ) {
			setEnabledPDFOptions( false );
			ensureEnabledSelection();
			iPanel.getUseCasePanel().setVisible( false );
		} else {
			setEnabledPDFOptions( true );
			iPanel.getUseCasePanel().setVisible( true );
		}
	}

	private void setEnabledPDFOptions( boolean enable ) {
		JTabbedPane tabGroup = iPanel.getTabGroup();
		// The panel adds seven PDF tabs before Sheets, so end is 7 and tabs 0 to 6 are switched;
		// if Sheets were missing, end is -1 and nothing changes.
		int end = tabGroup.indexOfTab( TGC_TSheetsPanel.CaptionForTab() );
		for ( int i = 0; i < end; i++ ){
			tabGroup.setEnabledAt( i, enable );
		}
	}

	private void ensureEnabledSelection() {
		JTabbedPane tabGroup = iPanel.getTabGroup();
		int i = tabGroup.indexOfTab( TGC_TSheetsPanel.CaptionForTab() );

		// With Sheets at index 7 and the colour tab (2) selected, selection moves to 7 so a
		// disabled tab is never left showing; no selection (-1) also moves to 7.
		if ( tabGroup.getSelectedIndex() < i ) {
			tabGroup.setSelectedIndex( i );
		}		
	}
}
