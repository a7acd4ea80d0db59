package com.ralletor.bg.pack.ui.licensing;

/// Represents whether an attempt to save a file was successful or, if not, why it was not.
public final class FileSaveResult
{
	public final boolean successful;
	/**
	 * Null for a success, and the supplied message for a failure.
	 */
	public final String failure;

	/**
	 * Private so that instances come only from the factories, which keep successful and failure
	 * consistent.
	 */
	private FileSaveResult(boolean successful, String failureMessage)
	{
		this.successful = successful;
		this.failure = failureMessage;
	}

	/// Factory method: return a FileSaveResult that encodes success.
	public static FileSaveResult success()
	{
		return new FileSaveResult(true, null);
	}

	/// Factory method: return a FileSaveResult that encodes failure, with the supplied message.
	public static FileSaveResult failure(String failure)
	{
		return new FileSaveResult(false, failure);
	}
}
