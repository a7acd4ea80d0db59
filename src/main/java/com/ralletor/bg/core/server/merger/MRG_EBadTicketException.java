package com.ralletor.bg.core.server.merger;

/**
 * Checked exception declared by MRG_IInputTicketValidator.Validate; it carries only a message.
 */
public class MRG_EBadTicketException extends Exception
{

	/**
	 * Constructor for MRG_EBadTicketException.
	 * @param pMsg
	 */
	public MRG_EBadTicketException(String pMsg)
	{
		super(pMsg);
	}

}
