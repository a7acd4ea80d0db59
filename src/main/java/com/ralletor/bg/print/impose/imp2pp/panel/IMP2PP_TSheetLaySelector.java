package com.ralletor.bg.print.impose.imp2pp.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import javax.swing.Icon;

/**
 * Chooses the sheet lay (the side guide of the sheet on the press, JDF SheetLay Left or Right),
 * stored under the option "SheetLay".
 */
class IMP2PP_TSheetLaySelector extends IMP2PP_RadioGroup
{
	private static final long serialVersionUID = 1L;

	private static final String sSheetLayKey = "SheetLay";
	private static final String[] sSheetLayVals = { "Left", "Right" };
	private static final String[] sSheetLayCaps = { "imp2pp.cutting.caption.SheetLay.Left",
			"imp2pp.cutting.caption.SheetLay.Right" };
	private static final String sSheetLayCapLoc = "imp2pp.cutting.caption.SheetLay";

	private final TGF_IOptions iModel;

	IMP2PP_TSheetLaySelector(TGF_IOptions aModel)
	{
		super(aModel, sSheetLayKey, sSheetLayVals, sSheetLayCaps, new Icon[sSheetLayVals.length],
				Loc.translate(sSheetLayCapLoc));
		iModel = aModel;
	}

	/**
	 * A ticket without a known sheet lay shows the first choice (see update); launch stores it.
	 */
	public void launch()
	{
		Object lVal = iModel.getOption(sSheetLayKey);
		for (int i = 0; i < sSheetLayVals.length; i++)
			if (sSheetLayVals[i].equals(lVal))
				return;
		iModel.setOption(sSheetLayKey, sSheetLayVals[0]);
	}
}
