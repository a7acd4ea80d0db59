/*
 * Edits a list of layer names in a table. Each cell is rendered through a model built on the
 * config key. Each cell is edited with a combo whose choices come from a layer data provider.
 * Before the editor can offer any names, setInputs must be given the files to read the layers
 * from.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTableCellRenderer;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

/**
 * Used for the layerlist in properties
 */
public class TGC_TLayerList extends TGC_TList
{
    private TGC_TLayerDataProvider mLayerDataProvider;
    private TGC_TSmartComboTableCellEditor mEditor;
    
    public TGC_TLayerList(TGF_IOptions options, String label, T_TName key, FS_TProxy proxy)
    {
        super(options, label);

        mLayerDataProvider = new TGC_TLayerDataProvider(proxy);
        // The editor and the list share this one provider, so inputs set on the list reach the
        // editor's choices. The provider queries the file server only when choices are requested,
        // and it returns no choices when there are more than 50 inputs.
        mEditor = new TGC_TSmartComboTableCellEditor(mLayerDataProvider,key);
        
        SN_TModel modelItem = new SN_TModel(key);
        setRenderer(new SN_TTableCellRenderer(modelItem));
        
        setEditor(mEditor);
    }

    public void setIllegalCharacterSet(char[] illegalCharacterSet)
    {
        mEditor.setIllegalCharacterSet(illegalCharacterSet);
    }

    /**
     * Only records the files. Unlike the select provider, nothing is refreshed here; new layer
     * names appear the next time the editor asks for its choices.
     */
    public void setInputs(BG_TFileInfo[] inputs)
    {
        mLayerDataProvider.setInputs(inputs);
    }

	@Override
	protected AT_ITypeInfo getItemTypeInfo() {
		return new AT_TSimpleType(AT_TSimpleType.Type.LayerName, true);
	}
}
