/*
 * Table panel whose items are typed as separation names, shown and edited through a smart-name
 * model built from the template names. At first, cells are edited with a smart-name editor; after
 * setInputs, they are edited with a combo editor that offers the inks common to the input files,
 * supplied by a TGC_TInkDataProvider. Both editors reject the characters in ILLEGAL_CHARACTERS.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTableCellEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTableCellRenderer;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

/**
 * A table panel with a list of inks supported.
 */
public class TGC_TInkList extends TGC_TList {
	/** Characters not allowed in the ink name */
	private static final char[] ILLEGAL_CHARACTERS = new char[] {
		'?', '"', '|', '\n', '\t'
		};

	/**
	 * Kept so that setInputs can build the combo editor with the same template names.
	 */
	private T_TName mTemplateNames;
	
	/** The {@link TGC_TInkDataProvider} used in the cell editor */
	private TGC_TInkDataProvider mInkDataProvider;

	/**
	 * Construct the panel.
	 * 
	 * @param aOptions
	 * @param aOptionName
	 * @param aTemplateNames
	 */
	public TGC_TInkList(TGF_IOptions aOptions, String aOptionName,
	                    T_TName aTemplateNames) {
		// A null proxy makes the data provider fall back to the CMS server from Finder.
		this(aOptions, aOptionName, aTemplateNames, null);
	}

	public TGC_TInkList(TGF_IOptions aOptions, String aOptionName,
			T_TName aTemplateNames, CMS_TProxy aCmsProxy) {
		super(aOptions, aOptionName );

		mTemplateNames = aTemplateNames;
		
		// Built now but only used once setInputs installs the combo editor.
		mInkDataProvider = new TGC_TInkDataProvider( aCmsProxy);
		
		// The renderer and the first editor share one SN_TModel, so both read names the same way.
		SN_TModel snModel = new SN_TModel(aTemplateNames);
		SN_TTableCellRenderer renderer = new SN_TTableCellRenderer(snModel); 
		setRenderer(renderer);

		SN_TTableCellEditor tableEditor = new SN_TTableCellEditor(snModel);
		tableEditor.setIllegalCharacterSet(ILLEGAL_CHARACTERS);
		tableEditor.setSmartNameEditor(SN_TDlg.getDefaultEditor());
		
		setEditor(tableEditor);
	}

	/**
	 * Has no effect.
	 * 
	 * @param aProvider the proxy provider.
	 */
	public void setProxyProvider(PL_TProxyProvider aProvider) {
	}

	/**
	 * Each call sets the inputs and replaces the current editor with a new combo editor; the
	 * smart-name editor from the constructor is not put back.
	 */
	public void setInputs(BG_TFileInfo[] pInputs) {
		mInkDataProvider.setInputs(pInputs);
		TGC_TSmartComboTableCellEditor inkEditor = new TGC_TSmartComboTableCellEditor(mInkDataProvider, mTemplateNames);
		inkEditor.setIllegalCharacterSet(ILLEGAL_CHARACTERS);
		setEditor(inkEditor);
	}
	protected AT_ITypeInfo getItemTypeInfo() {
		return new AT_TSimpleType(AT_TSimpleType.Type.SeparationName);
	}

}
