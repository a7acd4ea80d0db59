package com.ralletor.bg.core.server.ui.tgc;

/**
 * <code>TGC_EFripInfoException</code> is raised by a <code>TGC_PDFFrip</code> when something is wrong with 
 * the sourcefile.</p>
*/

public class TGC_EFripInfoException extends Exception
{
	/**
	 * Creates new TGC_EFripInfoException
	 * @param iKey the key of a resourcebundle 
	 * @param iReason the reason why the image is unusable
	 */
	public TGC_EFripInfoException(String iKey, String iReason)
	{
		// This constructor leaves the Exception message unset, so getMessage() returns null. Only
		// the three-argument form passes the key as the message.
		this.iKey = iKey;
		this.iReason = iReason;
	}

	public TGC_EFripInfoException(String iKey, String iReason, Throwable cause)
	{
		super(iKey, cause);
		this.iKey = iKey;
		this.iReason = iReason;
	}

	/**
	 * Getter for the mnemonic.
	 * @return the mnemonic
	 */
	public String getMnemonic()
	{
		// Every instance returns the same mnemonic; the varying part is getKey().
		return "tgc.message.FRIPINFO_EXCEPTION";
	}

	/**
	 * Getter for the error key.
	 * @return the string key to a resourcebundle
	 */
	public String getKey()
	{
		return iKey;
	}

	/**
	 * Getter for the reason.
	 * @return the reason why the image is unusable
	 */
	public String getReason()
	{
		return iReason;
	}

	/**
	 * this error informs the user that a frip is unusable, because of a broken(?) sourcefile 
	 * the frip could not be parsed
	 */
	private String iKey;
	private String iReason;
}
