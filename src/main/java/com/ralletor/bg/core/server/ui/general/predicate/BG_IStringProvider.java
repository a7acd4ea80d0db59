package com.ralletor.bg.core.server.ui.general.predicate;

import javax.swing.Icon;

/**
 * Provide a list of values for a specific attribute.
 *
 */
public interface BG_IStringProvider {
    /**
     * Return a list of values (strings) that is available for the attribute name.
     * 
     * @return List of possible values or null for no values defined.
     */
    public String[] getStrings();

    /**
     * Return the message that is prepended to the list from getStrings() ("X is").
     * @return Message to use in the label.
     */
    public String getMessage();

    /**
     * Return the attribute name.
     * @return The name of the attribute this provider is connected to.
     */
    public String getAttributeName();

    /**
     * Return an icon for the message.
     * @return The icon to use in the label.
     */
    public Icon getIcon();
}
