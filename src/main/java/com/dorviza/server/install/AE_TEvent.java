package com.dorviza.server.install;

/**
 * Event class which passes message-type as String and target-value as String.
 * 
 */
public final class AE_TEvent
{
	/**
	 * isTicketAdded checks only the operation; the target is free-form text.
	 */
	public static final String sOpTicketAdded = "TicketAdded";

	private String iOp;
	private String iTgt;

	AE_TEvent(String pOp, String pTgt)
	{
		iOp = pOp;
		iTgt = pTgt;
	}

	public String getTarget()
	{
		return iTgt;
	}

	public boolean isTicketAdded()
	{
		return sOpTicketAdded.equals(iOp);
	}

}
