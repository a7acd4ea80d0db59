/*
 * A list editor for an option whose items are smart names: the cell renderer and the cell editor
 * both use the given template model. List items are published as a string type built with the flag
 * true.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTableCellEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTableCellRenderer;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

public class TGC_TTemplateList extends TGC_TList
{
	/**
	 * Kept so the empty-value and illegal-character settings can be forwarded to the editor after
	 * construction.
	 */
	private SN_TTableCellEditor mEditor;
	
	public TGC_TTemplateList(TGF_IOptions aModel, String aOption, SN_TModel aTemplateModel)
	{
		super(aModel, aOption);

		mEditor = new SN_TTableCellEditor(aTemplateModel);
		mEditor.setSmartNameEditor(SN_TDlg.getDefaultEditor());
		
		super.setRenderer(new SN_TTableCellRenderer(aTemplateModel));
		super.setEditor(mEditor);
	}
	
	public void setAllowEmptyValue(boolean aAllowEmpty)
	{
		mEditor.setAllowEmptyValue(aAllowEmpty);
	}

	public void setIllegalCharacterSet(char[] aCharSet)
	{
		mEditor.setIllegalCharacterSet(aCharSet);
	}

	@Override
	protected AT_ITypeInfo getItemTypeInfo()
	{
		return new AT_TSimpleType(AT_TSimpleType.Type.String, true);
	}
}
