/*
 * Callback contract for ticket table changes, with one method per kind of change: add, modify,
 * remove, move up and move down.
 */
package com.ralletor.bg.core.server.ui.tgf.smarttasks;

public interface ST_TicketTableModelListener {

    void ticketAdded(ST_TicketTableModelEvent aEvent);

    void ticketModified(ST_TicketTableModelEvent aEvent);

    void ticketRemoved(ST_TicketTableModelEvent aEvent);

    void ticketMovedUp(ST_TicketTableModelEvent aEvent);

    void ticketMovedDown(ST_TicketTableModelEvent aEvent);

}
