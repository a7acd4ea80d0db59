/*
 * Declares one operation that writes an AT_TTicket to the given OutputStream and may throw
 * Exception.
 */
package com.ralletor.bg.core.server.ticket;

import java.io.OutputStream;

public interface AT_ITicketExporter
{
	public void ExportTicket(AT_TTicket in_ticket, OutputStream out) throws Exception;
}
