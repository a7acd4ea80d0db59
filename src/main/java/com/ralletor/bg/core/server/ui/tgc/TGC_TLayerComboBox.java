package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Vector;

/**
 * Layer combo box. This combo box is
 * config-key-aware: it is stored in a config
 * key that is given when constructing the object.
 * Its output is a Vector with 1 element: the name
 * of the layer.
 */
public class TGC_TLayerComboBox extends TGC_TSmartCombo
{
    private TGC_TLayerDataProvider mLayerDataProvider;

    /**
     * Constructs the layer combo box.
     * @param options  options
     * @param label    label for publishing
     * @param key      config key that stores the value
     * @param proxy    file server proxy to get the data from
     */
    public TGC_TLayerComboBox(TGF_IOptions options, String label, T_TName key, FS_TProxy proxy)
    {
        // Starts with no choices; the layer names arrive through the data provider once
        // setInputs() is called.
        super(options, label,  new Vector(0), new String[0], key, TPublishable.class);
        mLayerDataProvider = new TGC_TLayerDataProvider(proxy);
        // The provider is kept in a field so setInputs() can pass new inputs to it before the
        // choices are refreshed.
        setDataProvider(mLayerDataProvider);
    }

    /**
     * Sets the inputs.
     * As soon as this method is called, the combo box is
     * also updated.
     * @param inputs  the inputs
     */
    public void setInputs(BG_TFileInfo[] inputs)
    {
        // The inputs must reach the provider before updateChoices(), or the refreshed choices
        // would still reflect the old inputs.
        try {
            mLayerDataProvider.setInputs(inputs);
            updateChoices();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when refreshing the choices failed, so the box is still redrawn.
        update();
    }
    
    /**
     * The publishable that can be associated with this
     * combo box.
     */
    protected static class TPublishable extends TGC_TSmartCombo.Publishable
    {
        public TPublishable(TGC_TSmartCombo component)
        {
            super(component);
        }

        /**
         * This publishable offers no editor of its own.
         */
        protected TGFS_TAbstractPublishableEditor getPublishableEditor()
        {
            return null;
        }

        /**
         * Marks the published parameter as holding a layer name, so its value is typed
         * accordingly.
         */
        public AT_TPublicParameter createPublicParameter()
        {
            Vector vTypeInfos = new Vector();
            vTypeInfos.add(new AT_TSimpleType(AT_TSimpleType.Type.LayerName, true));
            AT_TPublicParameter pp = super.createPublicParameter(false);
            pp.setTypeInfos(vTypeInfos);
            return pp;
        }
    }
}
