package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ticket.AT_TTicketUtilities;

import java.util.Hashtable;
import java.util.Map;

/**
 * Utilities for SmartNames and tickets.
 */
public class PL_TSNTicketUtilities {

    /**
     * Returns the workflow parameters of the specified ticket keyed by their
     * short name. If no parameters exist or they cannot be read, null is returned.
     */
    public static Map<String,String> getWorkflowParameters(AT_TTicket ticket) {
        try {
            Hashtable<String,String> params = AT_TTicketUtilities.getWorkflowParameters(ticket, new PL_TSNTicketLoader());

            if (params == null) {
                return null;
            }

            // Index parameters by the part after the last '/'
            Hashtable<String,String> result = new Hashtable<String,String>(params.size());
            for (Map.Entry<String,String> entry : params.entrySet()) {
                String pName = entry.getKey();
                // For example, "a/b/speed" becomes "speed" and "/speed" becomes "speed". A key
                // without '/' is kept whole.
                int idx = entry.getKey().lastIndexOf('/');
                if (idx >= 0) {
                    pName = entry.getKey().substring(idx+1);
                }

                // Keys with only a leading '/' always win; otherwise the first one found is kept
                if (idx == 0) {
                    result.put(pName, entry.getValue());
                }
                else if (!result.containsKey(pName)) {
                    result.put(pName, entry.getValue());
                }
            }

            return result;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
    
    private PL_TSNTicketUtilities() {
        // not instantiable
    }
}
