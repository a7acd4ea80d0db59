/*
 * Task record with an id and a ticket; SubstituteEntry swaps one named entry for an array.
 */
package com.ralletor.bg.core.server.merger;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

 public interface MRG_ITaskHkp
{
   public	String	GetId();
   public	void	SubstituteEntry(String pOldName,
  								 MRG_TEntry pNewEntry[]);
   public	AT_TTicket	GetTicket();
  	
}
