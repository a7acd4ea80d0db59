package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Acts as FRIP PDF version information holder, and convenience for
 * getting/setting values. getFripInfoObjects will eventually be called by the
 * internal logic and builds the combo box content.
 */
public class TGC_TPDFVersionComboBox extends TGC_TAbstractFripInfoComboBox {

    /**
     * Mapping of the model object values to the Strings that are visible in the UI
     * <p/>
     * This map holds the direction: "Model to Graphical"
     */

    private Hashtable iListM2G;
    /**
     * Reverse of iListM2G, from the visible String back to the model value. Both maps stay null
     * until getFripInfoObjects has run.
     */
    private Hashtable iListG2M;

    /**
     * Standard Constructor
     * <p/>
     *
     * @param aTitle The component ID String
     * @param aModel The model to get information/changed
     */
    public TGC_TPDFVersionComboBox(final String aTitle, final TGF_IOptions aModel) {
        super(aTitle, aModel);

    }


    /**
     * Creates the combo box with the default "PDFVersion" key.
     */
    public TGC_TPDFVersionComboBox(TGF_IOptions aModel) {
        this("PDFVersion", aModel);

    }

    /**
     * Fills both mappings from the FRIP info and returns the visible values.
     */
    @Override
    public Object[] getFripInfoObjects(TGC_IFripInfo aFripInfo) throws TGC_EFripInfoException {
        iListM2G = aFripInfo.getPDFVersions();
        // Rebuilt on every call. If two model values show the same String, only the one enumerated
        // last is kept here.
        iListG2M = new Hashtable(iListM2G.size());

        // Entries follow Hashtable enumeration order, not any sorting. Every value must be a
        // String, or the cast below throws ClassCastException.
        String[] aList = new String[iListM2G.size()];
        int counter = 0;
        Enumeration enums = iListM2G.keys();
        while (enums.hasMoreElements()) {
            Object keyObject = enums.nextElement();
            Object valueObject = iListM2G.get(keyObject);
            iListG2M.put(valueObject, keyObject);
            aList[counter++] = (String) valueObject;

        }

        return aList;
    }


    /**
     * Get the value which is visible in the PDF Version ComboBox
     */


    @Override
    public Object GetValue() {

        Object theValue = iOptionsModel.getOption(iOptionsKey);
        // Before the maps exist, or for a model value without an entry, the raw model value is
        // shown. The null check also stops Hashtable.get from throwing.
        if (iListM2G != null && theValue != null) {
            Object result = iListM2G.get(theValue);
            theValue = result == null ? theValue : result;
        }
       return  theValue;
    }


    /**
     * Take the graphical representation of this object, and use the Graphical to Model Hashtable to update
     * the model.
     */
    @Override
    public void SetValue(Object aValue) {
        Object theValue = aValue;

        // Use the graphical to model hashtable
        Object result = null;

        // Once the maps are filled, aValue must not be null, because Hashtable rejects null keys.
        if (iListG2M != null) {
            result = iListG2M.get(aValue);
        }

        if (result != null) {
            theValue = result;
        }

        iOptionsModel.setOption(iOptionsKey, theValue);

    }

    public static String CaptionForLabel() {
        return Loc.translate("tgc.caption.PDFVersion");
    }

    /**
     * Overridden from base class. Will create a new component of the specific type.
     *
     * @param aKey Key for the specific component
     * @param aOptionModel the model to listen to
     * @return a component representing this
     */
    @Override
    protected TGC_TAbstractFripInfoComboBox createEditorComponent(String aKey, TGF_IOptions aOptionModel) {
        // A subclass must override this, or it would get a plain PDF version combo box instead of
        // its own type.
        if (!this.getClass().equals(TGC_TPDFVersionComboBox.class)) {
            throw new RuntimeException(
                "Wrong editor component for " + this.getClass().getSimpleName() +
                ". Please override createEditorComponent() for " +
                this.getClass().getSimpleName());
        }

        return new TGC_TPDFVersionComboBox(aKey, aOptionModel);
    }


}
