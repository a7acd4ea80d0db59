/*
 * Adapts a TGF_IOptions model to the TGC_IInkSelection view by reading and writing named options
 * on it, and keeps no option values of its own. Most properties use fixed option keys. Ink
 * selection, preferred ink book and only-search-in-book use keys passed to the constructor.
 * Getters cast the stored value to the declared type, so a value of another type under the same
 * key throws ClassCastException on read. Features found only on TGF_TAbstractOptionsModel or
 * TGC_IDevice are reached through instanceof checks that fall back to null or false.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;
import java.util.Vector;

public class TGC_TDefaultInkSelection implements TGC_IInkSelection
{
// PROPERTIES
    private TGF_IOptions iModel;
    /**
     * These three option keys may each be null; the matching getter and setter then return null
     * without calling the model, so a set value is dropped.
     */
    private String iKeyInkSelection;
    private String iKeyPrefBook;
    private String iKeyOnlyBook;

// CONSTRUCTOR

    public TGC_TDefaultInkSelection(TGF_IOptions pModel, String pKeyInkSelection, String pKeyPrefBook, String pKeyOnlyBook)
    {
        iModel = pModel;
        iKeyInkSelection = pKeyInkSelection;
        iKeyPrefBook = pKeyPrefBook;
        iKeyOnlyBook = pKeyOnlyBook;
    }

// FUNCTIONS

    public TGF_IOptions getModel()
    {
        return iModel;
    }

    public BG_TFileInfo[] getChainInputs()
    {
        // Returns null instead of failing when the model is not a TGF_TAbstractOptionsModel, so
        // callers must handle a missing chain.
        return iModel instanceof TGF_TAbstractOptionsModel ? ((TGF_TAbstractOptionsModel) iModel).getChainInputs() : null;
    }

    public Boolean getCommonOnTop()
    {
        return (Boolean) iModel.getOption("CommonOnTop");
    }

    @Override
    public Hashtable<String, Object> getDefaultInk()
    {
        // The raw cast is unchecked, so a Hashtable with keys that are not Strings passes here and
        // fails only when a caller reads a key.
        return (Hashtable) iModel.getOption("DefaultInk");
    }

    @Override
    public Boolean getHideTechs()
    {
        return (Boolean) iModel.getOption("HideTechs");
    }

    @Override
    public Boolean getHideVarnish()
    {
        return (Boolean) iModel.getOption("HideVarnish");
    }

    @Override
    public Boolean getHighlightChanges()
    {
        return (Boolean) iModel.getOption("HighlightChanges");
    }

    /**
     * @return all the information to use <b>Ink Remapping</b> in a <code>Vector</code> of <code>Hashtable</code>s
     */
    public Vector<Hashtable> getInkRemapInfo()
    {
        // Unchecked cast: the element types of the stored Vector are not verified here.
        return (Vector<Hashtable>) iModel.getOption("InkRemapInfo");
    }

    public Object getInkSelection()
    {
        // No cast is applied, so an object of any type stored under the configured key is returned
        // as is.
        return iKeyInkSelection == null ? null : iModel.getOption(iKeyInkSelection);
    }

    public Boolean getInksOnSeparateFilms()
    {
        return (Boolean) iModel.getOption("InksOnSeparateFilms");
    }

    public Boolean getOnlySearchInPrefInkBook()
    {
        return iKeyOnlyBook == null ? null : (Boolean) iModel.getOption(iKeyOnlyBook);
    }

    public String getPreferredInkBook()
    {
        return iKeyPrefBook == null ? null : (String) iModel.getOption(iKeyPrefBook);
    }

    public Boolean getToCMYK()
    {
        // Uses the lowercase key "tocmyk", which setToCMYK shares.
        return (Boolean) iModel.getOption("tocmyk");
    }


    public Boolean setCommonOnTop(Boolean pCommonOnTop)
    {
        // Setters return whatever setOption returns, cast to the property type; the cast throws
        // ClassCastException if that value has another type.
        return (Boolean) iModel.setOption("CommonOnTop", pCommonOnTop);
    }

    @Override
    public Hashtable<String, Object> setDefaultInk(Hashtable<String, Object> pDefaultInk)
    {
        return (Hashtable) iModel.setOption("DefaultInk", pDefaultInk);
    }

    public Boolean setHideTechs(Boolean pHideTechs)
    {
        return (Boolean) iModel.setOption("HideTechs", pHideTechs);
    }

    public Boolean setHideVarnish(Boolean pHideVarnish)
    {
        return (Boolean) iModel.setOption("HideVarnish", pHideVarnish);
    }

    @Override
    public Boolean setHighlightChanges(Boolean pHighlightChanges)
    {
        return (Boolean) iModel.setOption("HighlightChanges", pHighlightChanges);
    }

    /**
     * <B>Ink Remapping</B>: all the information to obtain a correct ink-mapping stored in a <code>Vector</code> of
     * <code>Hashtable</code>s
     *
     * @param pInkRemapInfo <B>Ink Remapping</B>: the information stored in a <code>Vector</code> of
     *                      <code>Hashtable</code>s
     * @return the previously stored <code>Vector</code> of <code>Hashtable</code>s
     */
    public Vector<Hashtable> setInkRemapInfo(Vector<Hashtable> pInkRemapInfo)
    {
        return (Vector<Hashtable>) iModel.setOption("InkRemapInfo", pInkRemapInfo);
    }

    public Object setInkSelection(Object pInkSelection)
    {
        return iKeyInkSelection == null ? null : iModel.setOption(iKeyInkSelection, pInkSelection);
    }

    public Boolean setInksOnSeparateFilms(Boolean pInksOnSeparateFilms)
    {
        return (Boolean) iModel.setOption("InksOnSeparateFilms", pInksOnSeparateFilms);
    }

    public Boolean setOnlySearchInPrefInkBook(Boolean aFlag)
    {
        return iKeyOnlyBook == null ? null : (Boolean) iModel.setOption(iKeyOnlyBook, aFlag);
    }

    public String setPreferredInkBook(String aInkBook)
    {
        return iKeyPrefBook == null ? null : (String) iModel.setOption(iKeyPrefBook, aInkBook);
    }

    public Boolean setToCMYK(Boolean aFlag)
    {
        return (Boolean) iModel.setOption("tocmyk", aFlag);
    }

    public TGC_IDevice getDevice()
    {
        // Returns the model itself as the device when it implements TGC_IDevice, otherwise null;
        // isDevice reports the same test as a boolean.
        return iModel instanceof TGC_IDevice ? (TGC_IDevice) iModel : null;
    }

    public boolean isDevice()
    {
        return iModel instanceof TGC_IDevice;
    }

    public TGFS_TPublicParametersModel getInksPublicParametersModel()
    {
        return iModel.getPublicParametersModel();
    }

    public boolean isPersistingTicket()
    {
        // A model that is not a TGF_TAbstractOptionsModel counts as neither persisting nor
        // persisted.
        return iModel instanceof TGF_TAbstractOptionsModel ? ((TGF_TAbstractOptionsModel) iModel).isPersistingTicket() : false;
    }

    public boolean isPersistedTicket()
    {
        return iModel instanceof TGF_TAbstractOptionsModel ? ((TGF_TAbstractOptionsModel) iModel).isPersistedTicket() : false;
    }
}
