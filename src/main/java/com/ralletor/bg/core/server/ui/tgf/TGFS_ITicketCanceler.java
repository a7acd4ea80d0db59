package com.ralletor.bg.core.server.ui.tgf;

/**
 * Cancel may throw checked exceptions when discarding the modifications.
 */
interface TGFS_ITicketCanceler
{
	/**
	 * Cancels the current ticket modifications
	 */
	public void Cancel()
	throws Exception;
}
