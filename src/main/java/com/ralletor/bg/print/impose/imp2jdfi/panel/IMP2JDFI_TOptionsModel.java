/*
 * Options model for JDF imposition output that carries a second, nested PDF output options model.
 * Public parameters, job folder, applied job parameters, update and launch are forwarded to both
 * models. The PDF model is given a MainStub that answers from this model: no inputs, this model's
 * output dir, name, ticket info and sequence tickets, and only the "PDFOutOptions" sub-table of
 * its options. Upgrading an older ticket adds a JDF version of 1.2 when none is stored.
 */
package com.ralletor.bg.print.impose.imp2jdfi.panel;

import com.ralletor.bg.core.pdfout.panel.PDFXOut_TOptionsModel;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOutputOptionsModelIMP;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModelAdapter;
import com.ralletor.bg.core.server.ui.tgf.TGF_IMain;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

class IMP2JDFI_TOptionsModel extends TGC_TOutputOptionsModelIMP.IMP2GRSModel {

	/**
	 * Created once in the constructor and never replaced; the controller and the PDF tabs of the
	 * panel bind to this instance.
	 */
	private PDFXOut_TOptionsModel iPDFOptionsModel;

	public IMP2JDFI_TOptionsModel() {
	   	iPDFOptionsModel = new PDFXOut_TOptionsModel();
	   	// The PDF model receives this model's template names at construction time.
	   	iPDFOptionsModel.setTemplateNames( getTemplateNames() );
	}

	PDFXOut_TOptionsModel getPDFOptionsModel(){
		return iPDFOptionsModel;
	}

	protected void upgradeIMP2GRSTicket(){
		super.upgradeIMP2GRSTicket();

		Object jv = getOption( IMP2JDFI_TOptionsPanel.sJDFVersion );
		// Only fills a missing value, so a version already in the ticket is kept; "1.2" is also
		// the first choice in the panel's version combo.
		if ( jv == null ) {
			setOption( IMP2JDFI_TOptionsPanel.sJDFVersion, "1.2" );
		}
	}

	public void setMain(TGF_IMain main) {
		super.setMain(main);
		// The PDF model gets a stub bound to this model rather than main itself, so its options
		// come from the nested table.
		iPDFOptionsModel.setMain(new MainStub(this));
	}

	public void installPublicParametersModel( TGFS_TPublicParametersModel theModel ){
		if ( theModel == null ) {
			// Null uninstalls the parameters from both models.
			iPDFOptionsModel.installPublicParametersModel( null );
			super.installPublicParametersModel( null );
		}
		else {
			// The "PDFOutOptions" key here matches the sub-table that MainStub reads as the PDF
			// model's options.
			TGFS_TPublicParametersModelAdapter pdfModel = 
				new TGFS_TPublicParametersModelAdapter( theModel, "PDFOutOptions" );
			iPDFOptionsModel.installPublicParametersModel( pdfModel );
			super.installPublicParametersModel( theModel );
		}
	}

	public boolean SetJobFolder( BG_TJFRef job ) {
		// The PDF model is given the job folder first; only the base class result is returned.
		iPDFOptionsModel.SetJobFolder( job );

		return super.SetJobFolder( job );
	}

	public void SetAppliedJobParams( ArrayList params ) {
		iPDFOptionsModel.SetAppliedJobParams( params );
		super.SetAppliedJobParams( params );
	}

	public void update() {
		// Base model first, then the PDF model; launch uses the same order.
		super.update();
		iPDFOptionsModel.update();
	}

	public boolean OKToLaunch() throws Exception {
		return super.OKToLaunch();
	}

	public void launch() {
		super.launch();
		iPDFOptionsModel.launch();
	}


	private static class MainStub 
		implements TGF_IMain 
	{
		/**
		 * Empty array made once, so getInputs never returns null.
		 */
		BG_TFileInfo[] iUnknownInput;
		IMP2JDFI_TOptionsModel iModel;

		MainStub ( IMP2JDFI_TOptionsModel theModel ) {
			iModel = theModel;
			iUnknownInput = new BG_TFileInfo[0];
		}

		public BG_TFileInfo[] getInputs()    {       return iUnknownInput;       }

		public BG_TURL getOutputDir()            {       return iModel.getOutputDir();       }

		public String getOutputName()            {       return iModel.getOutputName();       }

		public Hashtable getOptions()            {       return getPDFOutOptions();       }

		public Hashtable getTicketInfo()         {       return iModel.getTicketInfo();       }

		public Vector getSequenceTickets()       {       return iModel.getSequenceTickets();       }

		/**
		 * Returns null when this model has no options or no "PDFOutOptions" entry; the cast
		 * assumes that entry is a Hashtable.
		 */
		private Hashtable getPDFOutOptions()  {
		   	Hashtable ht = iModel.getOptions();
		   	return ( ht == null ) ? null : (Hashtable)ht.get( "PDFOutOptions" );
		}
	}


}
