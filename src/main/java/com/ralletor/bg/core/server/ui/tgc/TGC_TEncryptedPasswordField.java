/*
 * Password field for an option that always runs in encrypted mode.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

/**
 * A {@link TGC_TPassWordField} that works in encrypted mode.
 */
public class TGC_TEncryptedPasswordField extends TGC_TPassWordField {

	public TGC_TEncryptedPasswordField(TGF_IOptions aOptions, String aOptionKey) {
		super(aOptions, aOptionKey, true);
	}

	/**
	 * Editors are built as this class too, so they stay encrypted whatever flag is passed.
	 */
	protected TGC_TPassWordField createEditorComponent(TGF_IOptions aOptions, String aOptionKey, boolean aEncrypted) {
		return new TGC_TEncryptedPasswordField(aOptions, aOptionKey);
	}
}
