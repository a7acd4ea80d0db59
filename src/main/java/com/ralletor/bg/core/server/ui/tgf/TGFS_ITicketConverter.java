/*
 * Converts a ticket for a named task into another ticket.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

public interface TGFS_ITicketConverter {
    public String getTaskName();
    public AT_TTicket ConvertTicket(AT_TTicket aTicket);
}
