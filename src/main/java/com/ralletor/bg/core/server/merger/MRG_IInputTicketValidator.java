/*
 * Checks an input ticket against the merge database and may throw a bad-ticket exception.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

public interface MRG_IInputTicketValidator
{
   public boolean Validate(AT_TTicket pRipTicket,
                           MRG_IMergeDBExt pDb) 
           throws MRG_EBadTicketException;
}
