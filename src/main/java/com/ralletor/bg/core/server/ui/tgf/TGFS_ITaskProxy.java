/*
 * Serializable, read-only view of a task: ID, name, large and small icons, category ID and name, a
 * default ID, and a deprecated flag.
 */
package com.ralletor.bg.core.server.ui.tgf;

import java.io.Serializable;

import javax.swing.ImageIcon;

public interface TGFS_ITaskProxy
extends Serializable {
    public String getID();
    public String getName();
    public ImageIcon getIcon();
    public ImageIcon getSmallIcon();
    public String getCategoryID();
    public String getCategoryName();
    public String getDefaultTicketID();
    public boolean isDeprecated();
}
