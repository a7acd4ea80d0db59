/*
 * Splits a RIP ticket into merge entries, using the database, and may throw.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

public interface MRG_ISplitter
{
   public MRG_TEntry [] Split(AT_TTicket pRipTicket,
                              MRG_IMergeDBExt pDb) throws Exception;

}
