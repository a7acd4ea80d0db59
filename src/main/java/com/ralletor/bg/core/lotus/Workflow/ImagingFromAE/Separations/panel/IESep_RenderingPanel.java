package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_RenderingPanel;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;

/**
 * This panel is used to set the rendering details.
 */
public class IESep_RenderingPanel
	extends
	IE_RenderingPanel
	{
	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The model of this panel.
	 */
	private IESep_OptionsModel iModel;

	/**
	 * Create panel.
	 * @param aModel The model
	 */
	public IESep_RenderingPanel(IESep_OptionsModel aModel)
		{
		super(aModel);
		iModel = aModel;
		initializeComponents();
		buildOnPanel();
		}

	/**
	 * Initialize all components on this panel.
	 */
	private void initializeComponents()
		{

		}

	/**
	 * Put all components on this panel.
	 */
	private void buildOnPanel()
		{
		// This clears anything already on the panel, so only the containers below are shown, in
		// this order.
		removeAll();
		setOpaque(false);
		// Uses the same 10 and 20 pixel empty border and vertical layout as the output panel.
		setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		add(iResolutionContainer);

		add(iCenterscanContainer);
		add(TGC_TParameterSeparator.createGradientSeparator());
		add(iIdenticalOneUpContainer);
		add(TGC_TParameterSeparator.createGradientSeparator());
		add(iAdvancedSettingsContainer);

		}

	/**
	 * Update this panel.
	 */
	@Override
	public void update()
		{
		// This panel has no controls of its own to refresh.
		super.update();
		}
	}
