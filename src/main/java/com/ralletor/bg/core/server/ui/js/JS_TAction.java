/*
 * Swing action whose command string picks its behaviour; for "CJ" it opens a job selection dialog
 * and leaves the answer in LONG_DESCRIPTION, where the caller reads it after actionPerformed
 * returns.
 */
package com.ralletor.bg.core.server.ui.js;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TSelectionDialog;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class JS_TAction extends AbstractAction {
    private String iCmd;

    JS_TAction(String aCmd) {
        iCmd = aCmd;
        // The handler registers this action under its ACTION_COMMAND_KEY value, so this must match
        // the command sent over the socket.
        putValue(ACTION_COMMAND_KEY, aCmd);
    }

    public void actionPerformed(ActionEvent aEvent) {
        // Other commands do nothing and leave LONG_DESCRIPTION as it was.
        if (iCmd.equals("CJ")) {
            J_TJobWrapper wrapper = ChooseAJob();
            String resp = "";
            if (wrapper != null) {
                // Reply is "JID|url", "JID|" when the job has no URL, and "" when no job was
                // chosen.
                resp = wrapper.getJID() + "|";
                BG_TURL url = wrapper.getUrl();
                if (url != null) {
                    resp += url.toString2();
                }
            }
            putValue(LONG_DESCRIPTION, resp);
        }
    }

    private J_TJobWrapper ChooseAJob() {
        J_TJobWrapper wrapper = null;
        PL_TSelectionDialog dialog = new PL_TSelectionDialog((Frame) null);
        dialog.showDialog();
        PL_TJobElement element = dialog.GetSelectedJob();
        wrapper = null;
        if (element != null) {
            wrapper = element.GetWrapper();
        }
        return wrapper;
    }

}
