/*
 * Combo box listing the configurations reported by a TGC_IFripInfo. It stores them under the
 * "Conf" option by default and shows them through a TGC_TNoneCBRenderer that wraps the standard
 * renderer.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Enumeration;
import java.util.Vector;

public class TGC_TConfigurationsComboBox extends TGC_TAbstractFripInfoComboBox  {
    /**
     * The label "p" gets the paper caption; any other label gets the configuration caption, and a
     * null label throws.
     */
    public static String CaptionForLabel(String aLabel) {
    	return Loc.translate(aLabel.equals("p") ? "tgc.caption.PAPER" : "tgc.caption.CONFIGURATION");
    }
    
    public TGC_TConfigurationsComboBox(String anOptionName, TGF_IOptions anOptionsModel) {
        super(anOptionName, anOptionsModel);
        setRenderer(new TGC_TNoneCBRenderer(getRenderer()));
    }

    public TGC_TConfigurationsComboBox(TGF_IOptions anOptionsModel) {
        this("Conf", anOptionsModel);
    }
    
    /**
     * The none flag is ignored; this behaves like the two-argument constructor.
     */
    @Deprecated
    public TGC_TConfigurationsComboBox(String anOptionName, TGF_IOptions anOptionsModel, boolean none) {
        this(anOptionName, anOptionsModel);
    }
    
    /**
     * Copies the configurations into the array in their vector order.
     */
    public Object[] getFripInfoObjects(TGC_IFripInfo aFripInfo) throws TGC_EFripInfoException {
        Vector ConfsVect = aFripInfo.getConfigurations();
        Object[] lObjects = new Object[ConfsVect.size()];
        int i = 0;
        for (Enumeration lConfs = ConfsVect.elements(); lConfs.hasMoreElements(); ) {
            Object lConf = lConfs.nextElement();
            lObjects[i++] = lConf;
        }
        return lObjects;
     }

    public void setConf(String lConf){
            iModel.setSelectedItem(lConf);
    }
    
    /**
     * Subclasses must override this; the copy keeps only the label and the model.
     */
    protected TGC_TAbstractFripInfoComboBox createEditorComponent(String label, TGF_IOptions model) {
		if (!getClass().equals(TGC_TConfigurationsComboBox.class))
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());
		TGC_TConfigurationsComboBox editorComponent = new TGC_TConfigurationsComboBox(label, model);
		return editorComponent;
	}
    
}
