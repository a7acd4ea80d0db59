/*
 * Adds a "select opposite" combo box with four choices to the base pages group. Its value is read
 * from and written to the book pages model's set through an adapter. Page ranges come from the
 * file type's book plug-in: for the selected book, or for book 1 when the file has exactly one
 * book.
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

class TGC_TIMPPagesGroup extends TGC_TPagesGroup {
    private TGC_TComboBox iSetCombo;
    private TGC_TParameterContainer iSelectOppositeContainer;

    public TGC_TIMPPagesGroup(TGC_IBookPagesModel aModel) {
	super(aModel);

	String[] selection = new String[4];
	selection[0] = Loc.translate("tgc.caption.AllPagesInRange");
	selection[1] = Loc.translate("tgc.caption.IncludeFrontBack");
	selection[2] = Loc.translate("tgc.caption.IncludeAllPagesOfSection");
	selection[3] = Loc.translate("tgc.caption.IncludeAllPagesOfBookLet");
	Vector v = new Vector();

	for (int i = 0; i < selection.length; i++) {
	    v.add(new BG_TUInt32(i));
	}

	// The combo values are BG_TUInt32 0 to 3 in caption order, so the combo index, getSet and the
	// model's set use the same numbers.
	iSetCombo = new TGC_TComboBox(new OptionsModel(aModel), "SelectOpposite", v, selection);

	TGC_TParameterGroup group = new TGC_TParameterGroup(true);
	iSelectOppositeContainer = new TGC_TParameterContainer(group, iSetCombo, Loc.translate("tgc.caption.SelectOpposite"));

	getRangeContentComponent().add(iSelectOppositeContainer);
    }

    /**
     * Uses the first element of a Vector book selection as the book number. Any other selection
     * works only for a file with exactly one book and otherwise throws
     * TGC_TPlugInDoesNotKnowException.
     */
    protected Vector<Vector<BG_TUInt32>> getPageRangeForInfo(BG_TFileInfo aFileInfo) throws Exception {
	TGC_IBookPagePlugIn bpp = (TGC_IBookPagePlugIn)getPlugIn(aFileInfo.GetFileType());
	Object bookSelection = ((TGC_IBookPagesModel)iModel).getBookSelection();
	if (bookSelection instanceof Vector) {
	    BG_TUInt32 index = (BG_TUInt32)(((Vector) bookSelection).elementAt(0));
	    return bpp.getPageRangeForBook(aFileInfo.GetURL(), index.intValue());
	} else {
	    if (bpp.getNBooks(aFileInfo.GetURL()) == 1) {
		return bpp.getPageRangeForBook(aFileInfo.GetURL(), 1);
	    } else
		throw new TGC_TPlugInDoesNotKnowException("Page range cannot be determined for the given selection of books");
	}
    }

    public int getSet() {
	return iSetCombo.getSelectedIndex();
    }

    public void setSet(int aSet) {
	iSetCombo.setSelectedIndex(aSet);
    }

    /**
     * The select-opposite row is enabled and disabled together with the base range controls.
     */
    protected void setEnabledRange(boolean aBoolean) {
	super.setEnabledRange(aBoolean);
	iSelectOppositeContainer.setEnabled(aBoolean);
    }

    public void update() {
	super.update();
	iSetCombo.update();
    }

    /**
     * Adapts the model's set number to the TGF_IOptions interface that TGC_TComboBox expects;
     * getOption ignores the option name.
     */
    private static class OptionsModel implements TGF_IOptions {
	private TGC_IBookPagesModel iDelegate;

	private OptionsModel(TGC_IBookPagesModel aModel) {
	    iDelegate = aModel;
	}

	public Object getOption(String aName) {
	    return new BG_TUInt32(iDelegate.getSet());
	}

	public TGFS_TPublicParametersModel getPublicParametersModel() {
	    return iDelegate.getPublicParametersModel();
	}

	public Object setOption(String aName, Object aValue) {
	    // A null value resets the set to 0, the first choice.
	    if (aValue == null)
		aValue = new BG_TUInt32(0L);

	    iDelegate.setSet(((BG_TUInt32) aValue).intValue());
	    return null;
	}
    }
}
