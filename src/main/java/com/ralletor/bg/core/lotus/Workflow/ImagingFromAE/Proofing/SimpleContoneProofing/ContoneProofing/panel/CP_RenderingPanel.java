/*
 * Reuses the simple-contone rendering panel with its model and containers, but shows only some of
 * them, and on the first update() undefines the "printingunit" template in the file-name
 * smart-name template.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.ContoneProofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.SimpleContoneProofing.panel.SCP_RenderingPanel;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * Rendering panel for contone-proofing.
 */
public class CP_RenderingPanel extends SCP_RenderingPanel
{
	private static final long serialVersionUID = 1L;

	private CP_OptionsModel iModel;
	private boolean iInitialized = false;

	public CP_RenderingPanel(CP_OptionsModel model)
	{
		super(model);
		iModel = model;

		buildOnPanel();
	}

	private void buildOnPanel()
	{
		// Drops whatever the parent constructor laid out, so only the containers added below are
		// shown.
		removeAll();
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		// Order: resolution, centerscan, a 10-pixel gap, anti-alias and resample options, then
		// identical one-up and advanced settings, each preceded by a gradient separator.
		this.add(iResolutionContainer);
		this.add(iCenterscanContainer);
		this.add(Box.createVerticalStrut(10));
		this.add(iResampleOptions.getAntiAliasContainer());
		this.add(iResampleOptions.getResampleImagesContainer());

		this.add(TGC_TParameterSeparator.createGradientSeparator());

		this.add(iIdenticalOneUpContainer);

		this.add(TGC_TParameterSeparator.createGradientSeparator());

		this.add(iAdvancedSettingsContainer);

	}

	@Override
	public void update()
	{
		super.update();

		// The printing unit template is removed only once, on the first update
		if (!iInitialized)
		{
			iSNTemplateForFileName.UnDefine("printingunit");
			iInitialized = true;
		}
	}

}
