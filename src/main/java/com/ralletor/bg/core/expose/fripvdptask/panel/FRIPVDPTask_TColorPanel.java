package com.ralletor.bg.core.expose.fripvdptask.panel;

/**
 * Color tab of the variable data proof panel: the color management group on the task's model.
 */
public class FRIPVDPTask_TColorPanel extends FRIPVDPTask_TColorGroup
{
	private static final long serialVersionUID = 1L;

	public FRIPVDPTask_TColorPanel(FRIPVDPTask_TExpOptionsModel aModel)
	{
		super(aModel);
	}

	/**
	 * The color controls write their options into the model as they change, so nothing is left
	 * to store on launch.
	 */
	public void launch()
	{
	}
}
