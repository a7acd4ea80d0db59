package com.ralletor.bg.print.impose.imp2wcr.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_IBookPagesModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_ISheetsOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_ISheetsPlugIn;
import com.ralletor.bg.core.server.ui.tgf.TGF_IMain;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A model for sheets options. Encapsulates the input files, the
 * output dir, the output name and the Hashtable
 * onto which the current options are saved.
 * A delegate options model is kept for the publish panel.
 */
class IMP2WCR_TOptionsModel extends TGF_TAbstractOptionsModel
	implements TGC_IBookPagesModel, TGC_ISheetsOptionsModel {

	//
	//	B U I L D E R S
	//

	public IMP2WCR_TOptionsModel() {
		// The delegate gets its main only in setMain, so until then ProxyProvidingModel has no
		// stub to ask for a proxy provider.
		iDelegate = new ProxyProvidingModel();
	}

	//
	//	M E T H O D S
	//

	public void setMain(TGF_IMain aMain) {
		super.setMain(aMain);
		// The stub is built after super.setMain so it can read this model's output dir, name and
		// options. This lets the publish panel's delegate see this model's values without
		// reimplementing the default model.
		iDelegate.setMain(new MainStub(this));
	}

	/**
	 * Hashtable.put rejects a null name or value with NullPointerException. The event carries the
	 * previous value, which is null for a new name, so listeners can react by option name.
	 */
	public Object setOption(String aName, Object aValue) {
		Object vOld = getOptions().put(aName, aValue);
		firePropertyChange(aName, vOld, aValue);
		return vOld;
	}

	public Object getOption(String aName) {
		return getOptions().get(aName);
	}

	/**
	 * Does nothing.
	 */
	public void update() {
	}

        
	//
	//	TGC_ISheetsOptionsModel
	//
	public Object setSheetsOption(String aOptionName, Object aOptionValue) {
		return setOption(aOptionName, aOptionValue);
	}
	
	public Object getSheetsOption(String aOptionName) {
		return getOption(aOptionName);
	}
	
	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel#setPageSelection(java.lang.Object)
	 */
	public Object setPageSelection(Object aPageSelection) {
		return setOption("PageSelection", aPageSelection);
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel#getPageSelection()
	 */
	public Object getPageSelection() {
		return getOption("PageSelection");
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel#setBookSelection(java.lang.Object)
	 */
	public Object setBookSelection(Object aBookSelection) {
		return setOption("BookSelection", aBookSelection);
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel#getBookSelection()
	 */
	public Object getBookSelection() {
		return getOption("BookSelection");
	}
	
	public Object setImposeProofOption(String aOptionName, Object aOptionValue) {
		return setOption(aOptionName, aOptionValue);
	}
        
	/**
	 * A null table is ignored and returns null with no event. With aFireEvent false the value is
	 * stored silently.
	 */
	Object setOption(Hashtable aHashtable, String aName, Object aValue,
		boolean aFireEvent) {
		if (aHashtable == null)
			return null;
		Object vOld = aHashtable.put(aName, aValue);
		if (aFireEvent) 
			firePropertyChange(aName, vOld, aValue);
		return vOld;
	}

	/**
	 * Always 0, and setSet ignores its argument.
	 */
	public int getSet() {
		return 0;
	}

	//
	//	TGC_IBookPagesModel
	//
	public void setSet(int aSet) {
	}

	//
	//	TGC_ISheetsOptionsModel
	//

	public TGC_ISheetsPlugIn getSheetsPlugIn() {
		return GetIMPPlugIn();
	}

	private TGF_TDefaultOptionsModel iDelegate;

	public TGF_TDefaultOptionsModel getDelegate() {
		return iDelegate;
	}
	
	/**
	 * Takes the proxy provider from the main stub instead of from the plugin.
	 */
	static class ProxyProvidingModel extends TGF_TDefaultOptionsModel {
		public PL_TProxyProvider GetProxyProvider() {
			// The cast holds only while the main is the MainStub installed by the outer model's
			// setMain. Any other main throws ClassCastException.
			return ((MainStub) getMain()).GetProxyProvider();
		}
	}
	/**
	 * This class serves to augment the model's main with
	 *       getOptions()
	 *       getOutputDir()
	 *       getOutputName()
	 *       getInputs()
	 * Usually, these methods are implemented by the TGF_IMain itself, not by the model.
	 */

	static class MainStub implements TGF_IMain {
		MainStub(IMP2WCR_TOptionsModel aModel) {
			iModel = aModel;
			// The inputs are always an empty array, never null, so the delegate sees no input
			// files.
			iInputs = new BG_TFileInfo[0];
		}
		IMP2WCR_TOptionsModel iModel;
		BG_TFileInfo[] iInputs;
		public BG_TFileInfo[] getInputs() {
				return iInputs;
		}

		public BG_TURL getOutputDir() {
				return iModel.getOutputDir();
		}

		public String getOutputName() {
				return iModel.getOutputName();
		}

		public Hashtable getOptions() {
				// Returns only the "Pyrout" sub-table, not the full options. It is null when the
				// model has no options or no "Pyrout" entry.
				return getPyroutOptions();
		}

		public Hashtable getTicketInfo() {
				return iModel.getTicketInfo();
		}

		public Vector getSequenceTickets() {
				return iModel.getSequenceTickets();
		}

		public PL_TProxyProvider GetProxyProvider() {
			return iModel.GetProxyProvider();
		}

		private Hashtable getPyroutOptions() {
				Hashtable vIOptions = iModel.getOptions();
				Hashtable vPyrOptions = vIOptions == null ? null
					: (Hashtable) vIOptions.get("Pyrout");
				return vPyrOptions;
		}

		public BG_TJFRef GetJobFolder() {
			return iModel.GetJobFolder();
		}
	}

}
