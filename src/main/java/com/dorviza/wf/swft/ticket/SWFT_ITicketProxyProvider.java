/*
 * Defines paired borrow and return calls for two proxy types, AT_TProxy and J_TProxy.
 */
package com.dorviza.wf.swft.ticket;

import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;

public interface SWFT_ITicketProxyProvider {
	AT_TProxy BorrowATProxy();
	
	boolean ReturnATProxy(AT_TProxy dp);

	J_TProxy BorrowJobProxy();
	
	boolean ReturnJobProxy(J_TProxy jp);
}
