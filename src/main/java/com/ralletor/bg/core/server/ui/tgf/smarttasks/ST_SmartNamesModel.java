/*
 * Holds smart names fetched from ST_TicketTableModel for one JID, and update refetches them when
 * that JID changes.
 */
package com.ralletor.bg.core.server.ui.tgf.smarttasks;

import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;

public class ST_SmartNamesModel extends SN_TModel {
    public ST_SmartNamesModel() { }

    public ST_SmartNamesModel(String upToJID) {
        this();
        update(upToJID);
    }

    public void update(String upToJID) {
        SetTName(ST_TicketTableModel.getSmartNames(upToJID));
    }
}
