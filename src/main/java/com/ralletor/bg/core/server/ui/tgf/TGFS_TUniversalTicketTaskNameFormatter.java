/*
 * Chooses how a ticket proxy's name is shown. Default tickets go to the task-name formatter, and
 * all other tickets go to the plain ticket-name formatter.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;

class TGFS_TUniversalTicketTaskNameFormatter implements BG_IFormatter {
    private TGFS_TTicketTaskNameFormatter mTicketTaskNameFormatter = new TGFS_TTicketTaskNameFormatter();
    private TGFS_TTicketNameFormatter mTicketNameFormatter = new TGFS_TTicketNameFormatter();

    @Override
    public String getString(Object object) {
        // Any object that is not a TGFS_ITicketProxy makes this cast throw ClassCastException.
        TGFS_ITicketProxy ticketProxy = (TGFS_ITicketProxy) object;

        if (ticketProxy.isDefault()) {
            return mTicketTaskNameFormatter.getString(ticketProxy);
        } else {
            return mTicketNameFormatter.getString(ticketProxy);
        }
    }
}
