package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_IOptionNames;

/**
 * TGC_TRVGroup is the recto/verso choice of the sheets panels: which sides of the selected sheets
 * are output, kept in the sheets option "RectoVerso" (both sides, recto only, verso only, or both
 * sides verso first). A missing value shows both sides, the default the sheets panel writes.
 */
class TGC_TRVGroup extends TGC_TRadioGroup {

	/** Values of the "RectoVerso" option, one per caption */
	private static final Object[] sValues = {
		AT_IOptionNames.sRectoVersoVal, AT_IOptionNames.sRectoVal,
		AT_IOptionNames.sVersoVal, AT_IOptionNames.sVersoRectoVal};

	/** Captions, in step with sValues */
	private static final String[] sCaps = {
		"tgc.sheets.caption.rectoverso", "tgc.sheets.caption.recto",
		"tgc.sheets.caption.verso", "tgc.sheets.caption.versorecto"};

	/**
	 * Creates the group on the sheets options of the given model.
	 */
	TGC_TRVGroup(TGC_ISheetsOptionsModel aModel) {
		super(aModel, AT_IOptionNames.sRectoVerso, sValues, sCaps, "tgc.sheets.caption.sides");
	}

	/**
	 * The radio buttons write the model as soon as they are clicked, so nothing is left to write
	 * when the panel is launched.
	 */
	void launch() {
	}
}
