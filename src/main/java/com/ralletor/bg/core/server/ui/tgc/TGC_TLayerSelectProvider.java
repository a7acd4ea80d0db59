/*
 * Feeds the layer select dialog with the unique layer names of the given files, read through a
 * layer data provider bound to the file server from the finder. It shows one column of layer
 * names, and its prompt switches between single and multiple selection.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.gen.Finder.Finder;

/**
 * Select provider for the TGC_TLayerSelectDialog
 */
public class TGC_TLayerSelectProvider extends TGC_TAbstractSelectProviderAdapter
{
    private boolean mMultiValue;
    
    public TGC_TLayerSelectProvider()
    {
        this(false);
    }
    
    public TGC_TLayerSelectProvider(boolean multiValue)
    {
        // The data provider throws if the finder returns no file server, so the constructor fails
        // in that case.
        super(new TGC_TLayerDataProvider(Finder.getFileServer()));
        mMultiValue = multiValue;
    }
    
    public String getMessage()
    {
        if(mMultiValue)
        {
            return Loc.translate("tgc.message.selectoneoremorelayers");
        }
        else
        {
            return Loc.translate("tgc.message.selectalayer");
        }
    }

    public String[] getAttributeNames() 
    {
        return new String[]{ Loc.translate("tgc.header.layername") };
    }

    public void setInputs(BG_TFileInfo[] inputs)
    {
        ((TGC_TLayerDataProvider)getDataProvider()).setInputs(inputs);
        // Refreshes right away, so the dialog's rows follow the new inputs without another call.
        refresh();
    }
}
