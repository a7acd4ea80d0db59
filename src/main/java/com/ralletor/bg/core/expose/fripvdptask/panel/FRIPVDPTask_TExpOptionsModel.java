package com.ralletor.bg.core.expose.fripvdptask.panel;

import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_TExpOptionsModel;

/**
 * Options of the variable data proof server task: the proofing options (FRPProof) of the ticket.
 */
public class FRIPVDPTask_TExpOptionsModel extends FRPProof_TExpOptionsModel
{
	public FRIPVDPTask_TExpOptionsModel()
	{
		super();
	}

	/**
	 * The option, or aDefault when the ticket does not hold it.
	 */
	public Object getOption(String aName, Object aDefault)
	{
		Object value = getOption(aName);
		return value == null ? aDefault : value;
	}
}
