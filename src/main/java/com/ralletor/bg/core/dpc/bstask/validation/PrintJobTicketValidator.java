/*
 * Checks that a value identifies an existing print job ticket and returns that ticket's ID,
 * matching by ID, by name, or by either, as the identificator says. With a DFE_IPressHandler3
 * press handler, it fetches the ticket infos map and caches it for getWorkflowType. With any other
 * handler, it searches the ticket ID list, sorted by name and filtered to variable or static
 * tickets. A handler must be set before validate, because the non-DFE_IPressHandler3 branch calls
 * it without a null check.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler3;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class PrintJobTicketValidator extends ParameterValidator<String> {
    public enum PrintJobTicketIdentificator {
        Name, ID, IDOrName
    }

    private PrintJobTicketIdentificator iIdentificator;
    private boolean iVariable;
    private DFE_IPressHandler iPressHandler;
    /**
     * Ticket infos keyed by ticket ID; each inner map is read here for "name" and "workflowType".
     * It is filled only by validate with a DFE_IPressHandler3 handler and cleared at the start of
     * every validate call.
     */
    private Map<String, ? extends Map<String, Object>> iCache = null;

    public PrintJobTicketValidator(String parameterName) {
        this(parameterName, PrintJobTicketIdentificator.ID, false, (DFE_IPressHandler) null);
    }

    public PrintJobTicketValidator(String parameterName, PrintJobTicketIdentificator identifier) {
        this(parameterName, identifier, false, (DFE_IPressHandler) null);
    }

    public PrintJobTicketValidator(String parameterName, PrintJobTicketIdentificator identifier, boolean variable) {
        this(parameterName, identifier, variable, (DFE_IPressHandler) null);
    }

    public PrintJobTicketValidator(String parameterName, PrintJobTicketIdentificator identifier, boolean variable, DFE_IPressHandler pressHandler) {
        super(parameterName);
        iIdentificator = identifier;
        iVariable = variable;
        iPressHandler = pressHandler;
    }

    public PrintJobTicketIdentificator getIdentificator() {
        return iIdentificator;
    }

    public void setIdentificator(PrintJobTicketIdentificator pIdenticator) {
        iIdentificator = pIdenticator;
    }

    public boolean isVariable() {
        return iVariable;
    }

    public void setVariable(boolean pVariable) {
        iVariable = pVariable;
    }

    public DFE_IPressHandler getPressHandler() {
        return iPressHandler;
    }

    public void setPressHandler(DFE_IPressHandler pPressHandler) {
        iPressHandler = pPressHandler;
    }

    /**
     * Other handlers always report "classicWorkflow". With a DFE_IPressHandler3 handler, validate
     * fills the cache on first use. After that, the infos from the last validate call are reused,
     * whatever value that call checked. When the cache is empty, a pId with no matching ticket
     * raises InvalidParameterException from validate.
     */
    public String getWorkflowType(String pId) throws ValidationException.InvalidParameterException {
        String workflowType = "classicWorkflow";
        if (iPressHandler instanceof DFE_IPressHandler3) {
            if (iCache == null) {
                validate(pId);
            }
            workflowType = (String) iCache.get(pId).get("workflowType");
        }
        return workflowType;
    }

    public String validate(Object pValue) throws ValidationException.InvalidParameterException {
        // Dropping the old cache first means a call through a non-DFE_IPressHandler3 handler
        // leaves it null.
        iCache = null;
        if (iPressHandler instanceof DFE_IPressHandler3) {
            try {
                // Map iteration order decides ties: with IDOrName, an earlier entry whose name
                // equals the value wins over a later entry whose ID equals it. Any exception in
                // this block is rethrown as RuntimeException.
                iCache = ((DFE_IPressHandler3) iPressHandler).getTicketInfos();
                for (Map.Entry<String, ? extends Map<String, Object>> entry : iCache.entrySet()) {
                    switch (iIdentificator) {
                        case ID: {
                            String id = entry.getKey();
                            if (id.equals(pValue)) {
                                return id;
                            }
                            break;
                        }
                        case IDOrName: {
                            String id = entry.getKey();
                            if (id.equals(pValue)) {
                                return id;
                            }
                            String ticketName = (String) entry.getValue().get("name");
                            if (ticketName.equals(pValue)) {
                                return id;
                            }
                            break;
                        }
                        case Name: {
                            String itemName = (String) entry.getValue().get("name");
                            if (itemName.equals(pValue)) {
                                return entry.getKey();
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            // Lists only tickets whose dataType is "variable" or "static", according to the
            // variable flag, sorted by name.
            Hashtable<String, Object> filter = new Hashtable<String, Object>(3);
            filter.put("filterPath", "dataType");
            filter.put("filterValue", isVariable() ? "variable" : "static");

            Hashtable<String, Object> sortby = new Hashtable<String, Object>(3);
            sortby.put("sortPath", "name");
            Vector<String> ids = null;
            Vector<String> names = null;
            try {
                ids = getPressHandler().getSortedTicketIDs(filter, sortby);
                if (ids == null) {
                    throw new ValidationException.InvalidParameterException(pValue, getParameterName());
                }
                // Names are fetched only for the modes that compare them, so names stays null in
                // ID mode. When present, it is read at the same index as ids.
                if (getIdentificator().equals(PrintJobTicketIdentificator.Name) || getIdentificator().equals(PrintJobTicketIdentificator.IDOrName)) {
                    names = getPressHandler().getTicketNames(ids);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            for (int i = 0; i < ids.size(); i++) {
                switch (iIdentificator) {
                    case ID: {
                        String id = ids.elementAt(i);
                        if (id.equals(pValue)) {
                            return id;
                        }
                        break;
                    }
                    case IDOrName: {
                        String id = ids.elementAt(i);
                        if (id.equals(pValue)) {
                            return id;
                        }
                        String name = names.elementAt(i);

                        if (name.equals(pValue)) {
                            return id;
                        }
                        break;
                    }
                    case Name: {
                        String name = names.elementAt(i);
                        if (name.equals(pValue)) {
                            return ids.elementAt(i);
                        }
                        break;
                    }
                }
            }
        }
        // Reached when nothing matches, including when the ticket list is empty.
        throw new ValidationException.InvalidParameterException(pValue, getParameterName());
    }
}
