/*
 * Describes a change to an ST_TicketTableModel for listeners, carrying the changed model, an
 * optional array of ticket strings and a row index.
 */
package com.ralletor.bg.core.server.ui.tgf.smarttasks;

import java.util.EventObject;

public class ST_TicketTableModelEvent extends EventObject {

    /**
     * Holds the same object passed to EventObject, typed as the model so getSource needs no cast.
     */
    private ST_TicketTableModel      iSource;
    private String[]                 iTickets;
    private int                      iRowIdx;

    public ST_TicketTableModelEvent(ST_TicketTableModel aSource){

        // Leaves tickets null and the row index at 0.
        this(aSource, null);

    }

    public ST_TicketTableModelEvent(ST_TicketTableModel aSource, String[] aTickets){

        this(aSource, aTickets, 0);
    }

    public ST_TicketTableModelEvent(ST_TicketTableModel aSource, String[] aTickets, int aRowIdx){

        super(aSource);

        iSource     = aSource;
        iTickets    = aTickets;

        iRowIdx     =  aRowIdx;

    }

    public int getRowIdx() {
        return iRowIdx;
    }

    /**
     * Overrides EventObject.getSource with the narrower model type.
     */
    public ST_TicketTableModel getSource() {
        return iSource;
    }

    public String[] getTickets() {

        return iTickets;

    }
}
