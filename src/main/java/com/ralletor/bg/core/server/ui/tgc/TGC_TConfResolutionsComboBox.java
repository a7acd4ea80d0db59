/*
 * Combo box of the resolutions available for one configuration. getFripInfoObjects reads the
 * configuration from the "Conf" option of the options model, which is the default option name of
 * TGC_TConfigurationsComboBox. It falls back to iConf and turns the resolution keys into Double
 * items. setUsedConfiguration stores a new iConf and forces a refresh against the current device.
 * ResolutionPublishable publishes the Double items as a popup captioned with the user's resolution
 * unit preference.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TGC_TConfResolutionsComboBox extends TGC_TAbstractFripInfoComboBox  {
	private static final long serialVersionUID = 1L;
	/**
	 * Fallback configuration, used only when the "Conf" option is null.
	 */
	private String iConf;
    
    
    public TGC_TConfResolutionsComboBox(String anOptionName, TGF_IOptions anOptionsModel, String aConf) {
        this(anOptionName, anOptionsModel);
        // Set after the delegated constructor returns, so anything run during superclass
        // construction sees iConf as null.
        iConf = aConf;
    }
    
    /**
     * <span style='color:red'><b><u>!!! Attention !!! </u></b></span>
     * <br/>
     * For this constructor you will have to call {@link TGC_TConfResolutionsComboBox#setUsedConfiguration(String)} after creation.
     * @param anOptionName
     * @param anOptionsModel
     */
    public TGC_TConfResolutionsComboBox(String anOptionName, TGF_IOptions anOptionsModel) {
        super(anOptionName, anOptionsModel);
    }

    /**
     * <span style='color:red'><b><u>!!! Attention !!! </u></b></span>
     * <br/>
     * For this constructor you will have to call {@link TGC_TConfResolutionsComboBox#setUsedConfiguration(String)} after creation.
     * @param anOptionsModel
     */
    public TGC_TConfResolutionsComboBox(TGF_IOptions anOptionsModel) {
        this("Resolution",anOptionsModel );
    }

    public Object[] getFripInfoObjects(TGC_IFripInfo aFripInfo) throws TGC_EFripInfoException {
        String lOption = (String)(iOptionsModel.getOption("Conf"));
        if (lOption == null)
            lOption = iConf;
        // Only the keys of the table are used; their order follows Hashtable enumeration and is
        // not sorted.
        Hashtable RefiVect = aFripInfo.getResolutionsForConfiguration(lOption);
        Object[] lObjects = new Object[RefiVect.size()];
        int i = 0;
        for (Enumeration lRefis = RefiVect.keys(); lRefis.hasMoreElements(); ) {
            Object lRefi = lRefis.nextElement();
            try {
                // Keys may be Double or Integer. An Integer key such as 300 fails this cast and
                // becomes 300.0 below; any other key type makes the second cast throw out of the
                // method.
                lObjects[i] = (Double)lRefi;
            } catch ( Exception e) {
                lObjects[i] = ((Integer)lRefi).doubleValue();
            }
            i++;
        }
        return lObjects;
    }
    
    public void setUsedConfiguration(String c){
        iConf=c;
            try {
                TGFS_TDBG.Type(2, " TGC_TConfResolutionsComboBox: propertychange - configuration has changed.");
                // Returning here also skips the public-parameter toggle below.
                if ( iDevice  == null )
                    return;
                // forceUpdate is raised only around this update call.
                forceUpdate = true;
                update(iDevice);
                forceUpdate = false;
            } catch ( Throwable t ) {
                t.printStackTrace();
            }

            // Refresh combo box index values.
            setAllowPublicParameterSupport(false);
            // Support ends up enabled whatever its state was before.
            setAllowPublicParameterSupport(true);
    }
    
    /**
     * The copy for the publishable editor carries iConf, so it resolves the same configuration
     * when its model has no "Conf" option.
     */
    protected TGC_TAbstractFripInfoComboBox createEditorComponent(String label, TGF_IOptions model) {
		if (!getClass().equals(TGC_TConfResolutionsComboBox.class))
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());
		TGC_TConfResolutionsComboBox editorComponent = new TGC_TConfResolutionsComboBox(label, model, iConf);
		return editorComponent;
	}
	
	@Override
	protected Publishable createPublishable(TGC_TAbstractFripInfoComboBox superCB) {
		return new ResolutionPublishable((TGC_TConfResolutionsComboBox) superCB);
	}
	
	private class ResolutionPublishable extends Publishable {
		
		protected ResolutionPublishable(TGC_TConfResolutionsComboBox publicParameterComponent) {
			super(publicParameterComponent);
		}
		
        /**
         * Only Double items become entries, so any non-numeric item is left out. A 600.0 item gets
         * the caption 600.0 followed by a space and the unit preference, or "null" if that
         * preference is unset.
         */
        protected AT_ITypeInfo createTypeInfo() {
        	TGC_TConfResolutionsComboBox cb = (TGC_TConfResolutionsComboBox) getComponent();
        	String resolutionUnit = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),"RESOLUTION_UNIT");
    		Vector<Double> values = new Vector<Double>();
    		Vector<String> captions = new Vector<String>();
    		for (int i=0; i < cb.getModel().getSize(); i++) {
    			Object object = cb.getModel().getElementAt(i);
    			if (object instanceof Double) {
    				Double resolution = (Double)object;
                	values.add(resolution);
                	captions.add(resolution.toString() + " " + resolutionUnit);
    			}
    		}
    		return new AT_TPopupType(captions, values);
        }
        
	}
        
}
