package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Acts as FRIP PPD information holder, and convenience for
 * getting/setting values. getFripInfoObjects will eventually be called by the
 * internal logic and builds the combo box content.
 *
 */
public class TGC_TPPDComboBox extends TGC_TAbstractFripInfoComboBox {



    /**
     * Mapping of the model object values to the Strings that are visible in the UI
     * <p/>
     * This map holds the direction: "Model to Graphical"
     */
    private Hashtable iListM2G;

    /**
     * Mapping of correspondent objects, see above
     */
    private Hashtable iListG2M;


    /**
     * Standard Constructor
     * <p/>
     *
     * @param aTitle The component ID String
     * @param aModel The model to get information/changed
     */
    public TGC_TPPDComboBox(final String aTitle, final TGF_IOptions aModel) {
        super(aTitle, aModel);
    }

/**
 * Creates the combo box with the default "PPD" key.
 */
public TGC_TPPDComboBox(TGF_IOptions aModel) {
    this("PPD",aModel);

}
    /**
     * Fills both mappings from the FRIP info and returns the visible values.
     */
    @Override
    public Object[] getFripInfoObjects(TGC_IFripInfo aFripInfo) throws TGC_EFripInfoException {
        iListM2G = aFripInfo.getPPDs();
        // Rebuilt on every call. If several PPDs share a display String, selecting that String
        // stores the key enumerated last.
        iListG2M = new Hashtable(iListM2G.size());

        // Entries follow Hashtable enumeration order. Each value must be a String, or the cast
        // below throws ClassCastException.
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
     * Get the value which is visible in the PPD ComboBox
      */
    @Override
    public Object GetValue() {

        Object theValue = iOptionsModel.getOption(iOptionsKey);
        // A model value with no entry, or any value before getFripInfoObjects has run, is returned
        // unchanged. The null check is needed because Hashtable.get rejects null.
        if (iListM2G != null && theValue != null) {
            Object result = iListM2G.get(theValue);
            theValue = result == null ? theValue : result;
        }
        return theValue;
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

        // After the maps are filled, aValue must be non-null. Values with no match are stored as
        // given.
        if (iListG2M != null) {
            result = iListG2M.get(aValue);
        }

        if (result != null) {
            theValue = result;
        }

        iOptionsModel.setOption(iOptionsKey, theValue);

    }


    public static String CaptionForLabel() {
        return Loc.translate("tgc.caption.PPD");
    }

    /**
     * Returns the field itself, not a copy. It is null until getFripInfoObjects has run.
     */
    public Hashtable getM2G() {
        return iListM2G;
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
        // A subclass that does not override this would otherwise get a plain PPD combo box instead
        // of its own type.
        if (!this.getClass().equals(TGC_TPPDComboBox.class)) {
            throw new RuntimeException(
                    "Wrong editor component for " + this.getClass().getSimpleName() +
                            ". Please override createEditorComponent() for " +
                            this.getClass().getSimpleName());
        }

        return new TGC_TPPDComboBox(aKey, aOptionModel);
    }
}
