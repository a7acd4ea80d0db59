package com.ralletor.bg.core.server.ui.tgf;

/**
 * Thrown when a ticket is saved that is larger than the size the licence allows
 * (TGFS_TTicket.requireTicketSizeLimit). The message is the localized text shown to the user;
 * the sizes are in bytes.
 */
public class TGFS_ETicketSizeLimitExceededException extends Exception {

    private static final long serialVersionUID = 1L;

    private final long iTicketSize;
    private final long iMaximumSize;

    public TGFS_ETicketSizeLimitExceededException(String s, long aTicketSize, long aMaximumSize) {
        super(s);
        iTicketSize = aTicketSize;
        iMaximumSize = aMaximumSize;
    }

    /** @return the size of the ticket that was refused */
    public long getTicketSize() {
        return iTicketSize;
    }

    /** @return the largest size allowed */
    public long getMaximumSize() {
        return iMaximumSize;
    }

}
