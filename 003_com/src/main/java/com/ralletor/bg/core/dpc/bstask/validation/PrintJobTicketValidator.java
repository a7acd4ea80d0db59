/*
 * Checks that a value identifies an existing print job ticket, matching it against ticket IDs,
 * names or either, as the identificator selects. validate asks the press handler for ticket IDs
 * filtered by data type and sorted by name. It fetches names only when names can match, then scans
 * both lists position by position and returns the first equal entry. The handler and identificator
 * are read on every call, so both must be set by then; the shorter constructors leave the handler
 * null and choose ID matching on static tickets.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler;

import java.util.Hashtable;
import java.util.Vector;

/** Validates a print job ticket specified by means of a job ticket name or a job ticket ID. */
public class PrintJobTicketValidator extends ParameterValidator<String>
{
    /**
     * Selects what a value may match; with IDOrName the ID is tried before the name at each
     * position.
     */
    public static enum PrintJobTicketIdentificator
    {
        Name, ID, IDOrName
    }

    // === Instance data ===
    private PrintJobTicketIdentificator iIdentificator;
    /**
     * True limits the lookup to tickets whose data type is "variable", false to "static".
     */
    private boolean                     iVariable;
    private DFE_IPressHandler           iPressHandler;

    // === Constructors and accessors ===
    public PrintJobTicketValidator(final String aParameterName)
    {
        this(aParameterName, PrintJobTicketIdentificator.ID, false, null);
    }

    public PrintJobTicketValidator(final String aParameterName, final PrintJobTicketIdentificator aIdentificator)
    {
        this(aParameterName, aIdentificator, false, null);
    }

    public PrintJobTicketValidator(final String aParameterName, final PrintJobTicketIdentificator aIdentificator, final boolean aIsVariable)
    {
        this(aParameterName, aIdentificator, aIsVariable, null);
    }

    public PrintJobTicketValidator(final String aParameterName, final PrintJobTicketIdentificator aIdentificator,
        final boolean aIsVariable, final DFE_IPressHandler aPressHandler)
    {
        super(aParameterName);
        iIdentificator = aIdentificator;
        iVariable = aIsVariable;
        iPressHandler = aPressHandler;
    }

    public PrintJobTicketIdentificator getIdentificator()
    {
        return iIdentificator;
    }

    public void setIdentificator(final PrintJobTicketIdentificator aIdentificator)
    {
        iIdentificator = aIdentificator;
    }

    public boolean isVariable()
    {
        return iVariable;
    }

    public void setVariable(final boolean aVariable)
    {
        iVariable = aVariable;
    }

    public DFE_IPressHandler getPressHandler()
    {
        return iPressHandler;
    }

    public void setPressHandler(final DFE_IPressHandler aPressHandler)
    {
        iPressHandler = aPressHandler;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ralletor.bg.core.dpc.bstask.validation.ParameterValidator#validate(java.lang
     * .Object)
     */

    @Override
    public String validate(final Object aValue) throws ValidationException.InvalidParameterException
    {
        @SuppressWarnings("hiding")
        Hashtable/* <String,String> */filter = new Hashtable/* <String,String> */(3);
        // Filter handed to getSortedTicketIDs: path "dataType" with a value chosen by the variable
        // flag.
        filter.put("filterPath", "dataType");
        filter.put("filterValue", isVariable() ? "variable" : "static");

        @SuppressWarnings("hiding")
        Hashtable/* <String,String> */sort = new Hashtable/* <String,String> */(3);
        // Requests the IDs ordered by ticket name, which fixes the scan order and so which ticket
        // matches first.
        sort.put("sortPath", "name");

        String value = null;
        Vector ids = null;
        Vector names = null;
        try
        {
            ids = getPressHandler().getSortedTicketIDs(filter, sort);
            if (ids == null)
            {
                throw new ValidationException.InvalidParameterException(aValue, getParameterName());
            }

            if (getIdentificator().equals(PrintJobTicketIdentificator.Name)
                || getIdentificator().equals(PrintJobTicketIdentificator.IDOrName))
            {
                // getTicketNames receives the ID list, and the loop reads names.elementAt(i) as
                // the name of ids.elementAt(i). In ID mode names stays null, and the ID case never
                // reads it.
                names = getPressHandler().getTicketNames(ids);
            }
        }
        catch (Exception e)
        {
            // Press handler failures leave validate as an unchecked RuntimeException wrapping the
            // cause.
            throw new RuntimeException(e);
        }

        // Example: ids [A, B], names [Cover, Body], mode IDOrName, value "Body". At i=0 neither A
        // nor Cover matches; at i=1 B fails and Body matches, so "Body" is returned.
        for (int i = 0; i < ids.size(); i++)
        {
            // Elements are cast to String, so both vectors must hold strings; equals is
            // case-sensitive.
            switch (iIdentificator)
            {
            case ID:
                value = (String) ids.elementAt(i);
                if (value.equals(aValue))
                {
                    return value;
                }
                break;
            case IDOrName:
                value = (String) ids.elementAt(i);
                if (value.equals(aValue))
                {
                    return value;
                }

                value = (String) names.elementAt(i);
                if (value.equals(aValue))
                {
                    return value;
                }
                break;
            case Name:
                value = (String) names.elementAt(i);
                if (value.equals(aValue))
                {
                    return value;
                }
                break;
            }
        }

        // Reached when no position matched, including when the ID list is empty.
        throw new ValidationException.InvalidParameterException(aValue, getParameterName());
    }
}
