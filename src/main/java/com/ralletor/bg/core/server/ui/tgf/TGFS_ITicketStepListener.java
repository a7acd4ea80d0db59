/*
 * Callback told the name of the newly selected step.
 */
package com.ralletor.bg.core.server.ui.tgf;

interface TGFS_ITicketStepListener {

    public void TicketStepSelectionChanged(String stepName);

}
