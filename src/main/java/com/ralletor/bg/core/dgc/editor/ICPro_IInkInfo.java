package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;

import java.util.Vector;

/**
 * Interface that provides some information upon the underlying ink system
 */

public interface ICPro_IInkInfo {

    /** Default Curve Pilot profile name. */
    public static final String sDefaultProfile = "calibrator";

    /** Default Curve Pilot PMS ink book name. */
    public static final String sBGPantoneInkBookName = "pms1000c";

    /** Default Curve Pilot process ink book name. */
    public static final String sBGProcessInkBookName = "process";

    /**
     * Internal name of the 'Other Inks' entry; sOtherInksUI is its translated label for display.
     */
    public static final String sOtherInks = "Other Inks";
    /**
     * Translated once, when this interface is first initialised, so it reflects whichever Loc
     * databases are loaded at that moment and does not follow later changes.
     */
    public static final String sOtherInksUI = Loc.translate("dgceditor.label.INKS.OtherInks");

    /**
     * Returns a list of available ink books
     */
    public Vector<String> GetListOfBooks() throws Exception;

    /**
     * Is this one of the registered BG ink books ?
     */
    public boolean isRegisteredInkBook(String iBookName);

    /**
     * Returns a list of inks the given book
     *
     * @param iAddOther add the 'Other Inks' in front of the list
     * @param iBookName the name of the book
     * @return a vector of all inks of the book, or the 'Other Inks'
     */
    public Vector<String> GetListOfInks(boolean iAddOther, String iBookName) throws Exception;

    /**
     * Return a list of inks as Cms_Tink instead of strings
     *
     * @param iAddOther true to add a final 'Other inks'
     * @param iBookName the name of the book
     * @return a vector of Cms_TInk
     */
    public Vector<Cms_TInk> GetListOfCMSInks(boolean iAddOther, String iBookName) throws Exception;

    /**
     * Looks for a given named ink
     *
     * @param iInkName name of an ink, eventually including a book name, as : book:inkname. The book
     *        maz also start with a capital.
     *
     * @returns a Cms_TInk object if the ink was found, null otherwise
     */
    public Cms_TInk searchForInk(String iInkName);

}
