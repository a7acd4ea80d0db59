package com.ralletor.bg.pack.variabledata.vdp_exp_marks.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.GridBagLayout;

/**
 * <p><b>Title:</b><br>
 * VDP_EXP_MARKS_TOptionsPanel : all options graphical components must appear in this panel
 * </p>
 */
public class VDP_EXP_MARKS_TOptionsPanel extends TGF_TAbstractOptionsPanel
{

	/**
	 * Declares a checked Exception, so any code creating this panel must catch or rethrow it.
	 */
	public VDP_EXP_MARKS_TOptionsPanel() throws Exception
	{
		// Each panel gets its own new default options model rather than a shared one.
		super( new TGF_TDefaultOptionsModel() );
		setLayout( new GridBagLayout() );
	}

	@Override
	public void update()
	{
		// Nothing to update: this panel has no option components
	}

	@Override
	public void launch()
	{
		// Nothing to do: this panel has no options to apply
	}
}
