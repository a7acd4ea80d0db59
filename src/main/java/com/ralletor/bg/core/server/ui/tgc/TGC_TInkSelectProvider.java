/*
 * Select provider that offers ink names from a TGC_TInkDataProvider in a single attribute column,
 * with a prompt for one ink or for several inks. Changing the inputs or the process-ink setting
 * updates the data provider first and then calls refresh(), so the choices reflect the new
 * settings.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;

public class TGC_TInkSelectProvider extends TGC_TAbstractSelectProviderAdapter {
	
	/**
	 * False by default, which gives the single-ink prompt.
	 */
	private boolean mMultiValue = false;
	
	public TGC_TInkSelectProvider() {
		this(false);
	}
	
	/**
	 * Construct the ink select provider; multiValue selects the message for choosing one or more inks.
	 */
	public TGC_TInkSelectProvider(boolean multiValue) {
		super(new TGC_TInkDataProvider());
		this.mMultiValue = multiValue;
	}

	public String getMessage() {
		if (mMultiValue) {
			return Loc.translate("tgc.message.selectoneoremoreinks");
					
		}
		return Loc.translate("tgc.message.selectanink");
	}

	public String[] getAttributeNames() {
		return new String[] { Loc.translate("tgc.header.inkname") };
	}

	/**
	 * The provider must hold the new inputs before refresh() asks it for choices.
	 */
	public void setInputs(BG_TFileInfo[] pInputs) {
		((TGC_TInkDataProvider) getDataProvider()).setInputs(pInputs);
		refresh();
	}

	public void setProcessInksAllowed(boolean processInksAllowed) {
		((TGC_TInkDataProvider) getDataProvider()).setProcessInksAllowed(processInksAllowed);
		refresh();
	}

}
