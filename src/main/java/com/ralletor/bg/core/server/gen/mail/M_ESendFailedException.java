package com.ralletor.bg.core.server.gen.mail;

/**
 * The mail could not be sent to all its recipients. Keeps, as text, the addresses that were
 * refused as invalid, those the mail was sent to, and the valid ones it was not sent to;
 * each list is null when the mail server gave none.
 */
public class M_ESendFailedException extends M_EException {
	private final String[] iInvalidAddresses;
	private final String[] iValidSentAddresses;
	private final String[] iValidUnsentAddresses;

	public M_ESendFailedException(String pMsg, String[] pInvalid, String[] pValidSent, String[] pValidUnsent, Throwable pNestedEx) {
		super(pMsg, pNestedEx);
		iInvalidAddresses = pInvalid;
		iValidSentAddresses = pValidSent;
		iValidUnsentAddresses = pValidUnsent;
	}

	/**
	 * @return the addresses refused as invalid, or null
	 */
	public String[] getInvalidAddressess() {
		return iInvalidAddresses;
	}

	/**
	 * @return the addresses the mail was sent to, or null
	 */
	public String[] getValidSentAddresses() {
		return iValidSentAddresses;
	}

	/**
	 * @return the valid addresses the mail was not sent to, or null
	 */
	public String[] getValidUnsentAddresses() {
		return iValidUnsentAddresses;
	}
}
