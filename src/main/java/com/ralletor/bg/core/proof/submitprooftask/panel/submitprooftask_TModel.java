package com.ralletor.bg.core.proof.submitprooftask.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

public class submitprooftask_TModel extends TGF_TAbstractOptionsModel
{
	/**
	 * The options which are manipulated by the panel
	 */
	Hashtable iParameters;

	public boolean IsOutputSectionDisabled()
	{
		return true;
	}

	public Object setOption(String pOption, Object value)
	{
		// Valid only after update() has assigned iParameters.
		return iParameters.put(pOption, value);
	}

	public Object getOption(String pOption)
	{
		return iParameters.get(pOption);
	}

	public void update()
	{
		//Get a private local reference to the global options
		iParameters = getOptions();

	}

	public void launch()
	{
	}

	public boolean OKToLaunch()
	{
		// Launching is refused only when keepXFJob's string form is "0"; any other value allows
		// it.
		if (getOption("keepXFJob").toString().equals("0"))
			return false;
		else
			return true;
	}

}
