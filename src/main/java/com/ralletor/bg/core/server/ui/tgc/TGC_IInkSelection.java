/*
 * Model for choosing inks: a selection object, display flags such as hiding techs or varnish,
 * conversion to CMYK, common inks on top, inks on separate films, highlighting of changes, a
 * preferred ink book, a default ink and ink remap info. Each of these has a getter and a setter
 * whose return type matches its argument. It also gives the chain inputs, the device, a public
 * parameters model for inks, and whether the ticket is persisting or persisted.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;

import java.util.Hashtable;
import java.util.Vector;

public interface TGC_IInkSelection {

    /**
     * Each key names a property that has a setter below; the only-search-in-preferred-book and
     * preferred ink book properties have no key here.
     */
    String KEY_HIDE_TECHS                = "HideTechs";
    String KEY_HIDE_VARNISH              = "HideVarnish";
    String KEY_TO_CMYK                   = "tocmyk";
    String KEY_COMMON_ON_TOP             = "CommonOnTop";
    String KEY_DEFAULT_INK               = "DefaultInk";
    String KEY_INK_REMAP_INFO            = "InkRemapInfo";
    String KEY_INKS_ON_SEPARATE_FILMS    = "InksOnSeparateFilms";
    String KEY_HIGHLIGHT_CHANGES         = "HighlightChanges";
    
    public Object setInkSelection( Object aUniqueSelection );
    public Boolean setHideTechs( Boolean aHideTechs );
    public Boolean setHideVarnish( Boolean aHideVarnish );
    public Boolean setToCMYK( Boolean aToCMYK );
    public Boolean setCommonOnTop( Boolean aToTop );
    public Boolean setInksOnSeparateFilms( Boolean aInksOnSeparateFilms );
    public Boolean setOnlySearchInPrefInkBook( Boolean aSearchInPrefBook );
    public Boolean setHighlightChanges( Boolean aMarkChanges );
    public String setPreferredInkBook( String aBook );
    /**
     * The default ink is a string-keyed table of values, and the remap info is a vector of tables.
     */
    public Hashtable<String,Object> setDefaultInk( Hashtable<String,Object> aInk );
    public Vector<Hashtable> setInkRemapInfo( Vector<Hashtable> aInkRemapInfo );
    
    public Object getInkSelection();
    public Boolean getHideTechs();
    public Boolean getHideVarnish();
    public Boolean getToCMYK();
    public Boolean getCommonOnTop();
    public Boolean getInksOnSeparateFilms();
    public Boolean getOnlySearchInPrefInkBook();
    public Boolean getHighlightChanges();
    public String getPreferredInkBook();
    public Hashtable<String,Object> getDefaultInk();
    public Vector<Hashtable> getInkRemapInfo();
    
    public BG_TFileInfo[] getChainInputs();
    
    public boolean isDevice();
    public abstract TGC_IDevice getDevice();

    public TGFS_TPublicParametersModel getInksPublicParametersModel();

	abstract public boolean isPersistingTicket();
	
	abstract public boolean isPersistedTicket();
    
}
