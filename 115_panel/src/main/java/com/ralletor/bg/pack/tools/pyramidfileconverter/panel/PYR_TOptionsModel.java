/*
 * Option model for the pyramid conversion task. The multiple-input flag lives in the ticket info
 * map and every other option lives in the options map, and getOption and setOption route each key
 * to the right map. TicketsToLaunch turns the chosen files into one launch ticket, unless the flag
 * is FALSE.
 */
package com.ralletor.bg.pack.tools.pyramidfileconverter.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Vector;

public class PYR_TOptionsModel extends TGF_TAbstractOptionsModel {

    static final String sCanHandleMultipleInput = "CanHandleMultipleInput";
    static final String sAutoFilmSet = "AutoFilmSet";

    public void update() {
    }

    /**
     * An unset flag reads as TRUE, but that default is not written back to ticket info.
     */
    Boolean getCanHandleMultipleInput() {
        Boolean result = (Boolean) getTicketInfo().get(sCanHandleMultipleInput);

        if (result == null) {
            result = Boolean.TRUE;
        }

        return result;
    }

    Boolean setCanHandleMultipleInput(Boolean value) {
        return (Boolean) getTicketInfo().put(sCanHandleMultipleInput, value);
    }

    /**
     * The key must be non-null, because equals is called on it.
     */
    public Object setOption(String key, Object value) {
        if (key.equals(sCanHandleMultipleInput)) {
            return setCanHandleMultipleInput((Boolean) value);
        } else {
            return getOptions().put(key, value);
        }
    }

    public Object getOption(String key) {
        if (key.equals(sCanHandleMultipleInput)) {
            return getCanHandleMultipleInput();
        } else {
            // AutoFilmSet defaults to TRUE, and that default is stored on first read so later
            // reads return the stored value.
            if (sAutoFilmSet.equals(key)) {
                Object value = getOptions().get(key);
                if (value == null) {
                    value = Boolean.TRUE;
                    getOptions().put(key, Boolean.TRUE);
                }
                return value;
            } else
                return getOptions().get(key);
        }
    }
    public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] inputs, AT_TTicket ticket, TGFS_ITaskLaunchOptionsModel launchModel) {

        if ( (inputs == null) || (inputs.length < 1) ) {
            return null;
        }


        // A FALSE flag yields null, the same result as an empty or null input array.
        if (getCanHandleMultipleInput().equals(Boolean.FALSE)) {
            return null;
        }


        AT_TTicket [] tickets = new AT_TTicket[1];

        int startIndex;
        int stopIndex;

        startIndex = 0;
        stopIndex = inputs.length;

        int i;
        Vector ti;

        // The copy's input vector is cleared and refilled, so three inputs give one ticket that
        // lists their three URLs in array order.
        tickets [0] = (AT_TTicket)UTL_TObjectCopier.Copy (ticket);
        ti = tickets[0].Inputs ();
        ti.removeAllElements ();
        ti.ensureCapacity (inputs.length);

        for (i = startIndex; i < stopIndex; i++) {
            ti.addElement (inputs[i].GetURL ());
        }

        return tickets;
    }
}
