/*
 * Shows the pages group for an IMP plug-in and adds a "select opposite" combo box to the inherited
 * page range controls. The combo has four choices, and each choice's value is its caption index, 0
 * to 3. It reads and writes its selection through an OptionsModel adapter, which converts the book
 * pages model's set number to and from BG_TUInt32. To find a page range, the group asks the
 * plug-in for the file's type for the range of one book. Enabling and updating are passed on to
 * the combo and its container, so they follow the inherited range controls.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Vector;

/**
 * TGC_TIMPPagesGroup presents the set and range of pages to be processed by an IMP plug-in in a
 * group of controls. 
 */
class TGC_TIMPPagesGroup extends TGC_TPagesGroup {
	
	/**
	 * Implements {@link TGF_IOptions} for the {@link TGC_TComboBox} which allows to select the Set
	 */
	private static class OptionsModel implements TGF_IOptions {
		/**
		 * Model that holds the set number; getOption and setOption both ignore the option name, so
		 * this adapter can serve only the one combo.
		 */
		private TGC_IBookPagesModel iDelegate;

		private OptionsModel(TGC_IBookPagesModel delegate) {
			super();
			iDelegate = delegate;
		}

		/* @see com.ralletor.bg.core.server.ui.tgf.TGF_IOptions#getOption(java.lang.String) */
		public Object getOption(String pName) {
			// Wraps the model's set number so the combo can match it against the BG_TUInt32 values
			// built in the constructor.
			return new BG_TUInt32(iDelegate.getSet());
		}

		/* @see com.ralletor.bg.core.server.ui.tgf.TGF_IOptions#getPublicParametersModel() */
		public TGFS_TPublicParametersModel getPublicParametersModel() {
			return iDelegate.getPublicParametersModel();
		}

		/* @see com.ralletor.bg.core.server.ui.tgf.TGF_IOptions#setOption(java.lang.String, java.lang.Object) */
		public Object setOption(String pName, Object pValue) {
			// A null value counts as set 0, the first caption.
			if (pValue == null) {
				pValue = new BG_TUInt32(0L);
			}
			// The cast requires the combo to pass BG_TUInt32 values, which it gets from the values
			// vector; the null return carries no result.
			iDelegate.setSet(((BG_TUInt32) pValue).intValue());
			return null;
		}
	}

	private TGC_TComboBox iSetCombo;
	
	private TGC_TParameterContainer iSelectOppositeContainer;
	
	/**
	 * Construct the pages group with the given model
	 * @param aModel
	 */
	public TGC_TIMPPagesGroup(TGC_IBookPagesModel aModel) {
		super(aModel);
		String[] captions = new String[]
		{
			Loc.translate("tgc.caption.AllPagesInRange"),
			Loc.translate("tgc.caption.IncludeFrontBack"),
			Loc.translate("tgc.caption.IncludeAllPagesOfSection"),
			Loc.translate("tgc.caption.IncludeAllPagesOfBookLet")
		};

		// Value i pairs with caption i, so the third caption maps to BG_TUInt32(2), and the
		// combo's selected index equals the stored set number.
		Vector<BG_TUInt32> values = new Vector<BG_TUInt32>();
		//A value (the caption's index) is added for every caption
		for (int i = 0; i < captions.length; i++){
			values.add(new BG_TUInt32(i));
		}
		
		// The name "SelectOpposite" reaches OptionsModel, which ignores it.
		iSetCombo = new TGC_TComboBox(new OptionsModel(aModel), "SelectOpposite", values, captions);
		TGC_TParameterGroup group = new TGC_TParameterGroup(true);		
		iSelectOppositeContainer = new TGC_TParameterContainer(group, iSetCombo, Loc.translate("tgc.caption.SelectOpposite"));
		// The container goes into the range content, so setEnabledRange can switch it along with
		// the inherited range controls.
		getRangeContentComponent().add(iSelectOppositeContainer);
	}
	
	/* @see com.ralletor.bg.core.server.ui.tgc.TGC_TPagesGroup#getPageRangeForInfo(com.ralletor.bg.core.server.bgtypes.BG_TFileInfo) */
	protected Vector<Vector<BG_TUInt32>> getPageRangeForInfo(BG_TFileInfo aInfo) throws Exception {
		// The cast requires the plug-in registered for this file type to implement
		// TGC_IBookPagePlugIn.
		TGC_IBookPagePlugIn plugIn = (TGC_IBookPagePlugIn) getPlugIn(aInfo.GetFileType());
		Object book = ((TGC_IBookPagesModel) iModel).getBookSelection();
		// Only a Vector selection counts as a book choice, and only its first element is used as
		// the book number; any other selection falls through to the single-book check.
		if (null != book && book instanceof Vector) {
			BG_TUInt32 selectedBook  = ((Vector<BG_TUInt32>) book).elementAt(0);
			return plugIn.getPageRangeForBook(aInfo.GetURL(), selectedBook.intValue());
		}

		// With no book chosen, book 1 is used only when the file has exactly one book; zero or
		// several books reach the exception below.
		if (plugIn.getNBooks(aInfo.GetURL()) == 1) {
			return plugIn.getPageRangeForBook(aInfo.GetURL(), 1);
		}

		throw new TGC_TPlugInDoesNotKnowException("Page range cannot be determined for the given selection of books");
	}

	/**
	 * Reads the combo index directly, which equals the stored set number because each value is its
	 * index.
	 */
	public int getSet() {
		return iSetCombo.getSelectedIndex();
	}

	public void setSet(int aSet) {
		iSetCombo.setSelectedIndex(aSet);
	}

	/* @see com.ralletor.bg.core.server.ui.tgc.TGC_TPagesGroup#setEnabledRange(boolean) */
	protected void setEnabledRange(boolean aEnabled) {
		// The inherited range controls change first, then the select-opposite container follows.
		super.setEnabledRange(aEnabled);
		iSelectOppositeContainer.setEnabled(aEnabled);
	}

	/* @see com.ralletor.bg.core.server.ui.tgc.TGC_TPagesGroup#update() */
	public void update() {
		// The combo reloads its selection from the model after the inherited controls update.
		super.update();
		iSetCombo.update();
	}
}
