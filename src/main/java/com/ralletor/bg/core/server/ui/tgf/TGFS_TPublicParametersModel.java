package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Icon;

/**
 * A public parameter model used for querying properties of public parameter
 * values.
 */
public abstract class TGFS_TPublicParametersModel
{

    /**
     * Only tracks the flag; install and uninstall have no other effect here.
     */
    boolean isInstalled()
    {
        return iInstalled;
    }

    void install()
    {
        iInstalled = true;
    }

    void uninstall()
    {
        iInstalled = false;
    }

    /**
     * May return null; clearPublicParameters allows for that.
     */
    abstract TGFS_TTicketPublicParametersModel getTicketPublicParametersModel();

    // ----------------------------------------------------------------------------
    // IPublishable management
    // ----------------------------------------------------------------------------

    public abstract void registerPublishable(TGFS_IPublishable value);

    public abstract void unregisterPublishable(TGFS_IPublishable value);

    /**
     * Callers such as TGFS_TPublicParametersAction treat both null and an empty list as none
     * registered.
     */
    public abstract List<TGFS_IPublishable> getRegisteredPublishables();

    // ----------------------------------------------------------------------------
    // Listener support
    // ----------------------------------------------------------------------------

    public abstract void addPropertyChangeListener(PropertyChangeListener l);

    public abstract void removePropertyChangeListener(PropertyChangeListener l);

    protected abstract List<PropertyChangeListener> getPropertyChangeListeners();

    // ----------------------------------------------------------------------------
    // Querying
    // ----------------------------------------------------------------------------

    /**
     * Returns a parameter name based on {@code name} that is unique within the
     * current model.
     *
     * @param name - current parameter name.
     * @return the unique parameter name.
     */
    public abstract String getUniqueParameterName(String name);

    /**
     * Gets id of a default group not owned by any plugin or other source of
     * parameters.
     *
     * @return String with default group id.
     */
    protected abstract String getDefaultGroupID();

    /**
     * Gets name of a default group not owned by any plugin or other source of
     * parameters.
     *
     * @return String with default group name.
     */
    protected abstract String getDefaultGroupName();

    /**
     * Gets icon of a default group not owned by any plugin or other source of
     * parameters.
     *
     * @return Icon with default group icon.
     */
    protected abstract Icon getDefaultGroupIcon();

    /**
     * Only builds the parameter. It is not added to the model, and its name is not made unique.
     */
    public AT_TPublicParameter createPublicParameter(String name, String value)
    {
        return new AT_TPublicParameter(name, value);
    }


    /**
     * Query a public parameter from the model.
     *
     * @param id
     * @return the public parameter or null if not found.
     */
    public abstract AT_TPublicParameter getPublicParameter(String id);

    /**
     * Set a new value for an existing public parameter. The private properties are
     * not changed.
     *
     * @param id
     * @param publicParameter
     * @return previous public parameter or null if not found.
     */
    public abstract AT_TPublicParameter setPublicParameter(String id, AT_TPublicParameter publicParameter);


    /**
     * Clears by resetting the ticket model root to null; does nothing when there is no ticket
     * model.
     */
    public void clearPublicParameters()
    {
        TGFS_TTicketPublicParametersModel ticketPPModel = getTicketPublicParametersModel();

        if (ticketPPModel != null)
        {
            ticketPPModel.setRoot(null);
        }
    }

    // ----------------------------------------------------------------------------
    // Attributes
    // ----------------------------------------------------------------------------

    private boolean iInstalled = false;
}
