/*
 * Holds the shared action table and runs the Server menu commands: show log, start server and stop
 * server. IDs 0 to 4 index a static array of size sLast that is made on first use. Get creates a
 * missing Server action, registers it with the kernel as a state listener and sets its enabled
 * state from the kernel at once. After that, StateChanged enables Log and Stop while the server
 * runs and Start while it does not. ClearAll unregisters the stored actions and drops the table.
 */
package com.ralletor.bg.core.server.mergermon;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.mergermon.kernel.MRGM_IStateChangeListener;
import com.ralletor.bg.core.server.mergermon.kernel.MRGM_TLogSupport;
import com.ralletor.bg.core.server.mergermon.kernel.MRGM_TMonitorKernel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

//  ---------------------------------------------------------------------------
//
//  MRGM_TBaseAction class.
//
//  ---------------------------------------------------------------------------

class MRGM_TBaseAction extends AbstractAction implements MRGM_IStateChangeListener {

    //  Constants.

    static final int sMINew = 0;
    static final int sMIExi = 1;
    static final int sMILog = 2;
    static final int sMISta = 3;
    static final int sMISto = 4;
    /**
     * sLast is the size of the table; IDs 20 and 21 lie beyond it and are never stored there.
     */
    static final int sLast  = 5;
    static final int sMIClo = 20;
    static final int sMIUni = 21;

    //  Data.

    private static MRGM_TBaseAction[]  sActions = null;

    protected int                            iMI;

    //  Static methods.

    static void ClearAll() {

        //  Removing listener. Since this object has a static reference it will not be
        //  released by GC.

        MRGM_TMonitorKernel lKernel;
        // If GetInstance_ gives null, no listener is removed, but the table is still dropped.
        if (sActions != null) {
            lKernel = MRGM_TMonitorKernel.GetInstance_();
            if (lKernel != null) {
                for(int i = 0; i < sActions.length ; i++) {
                    if (sActions[i] != null) lKernel.removeStateChangeListener(sActions[i]);
                }
            }
        }
        sActions = null;

    }

    static MRGM_TBaseAction Get(int pID) {
        MRGM_TBaseAction             lRet = null;
        String                       lCaptionKey;
        if (sActions == null) sActions = new MRGM_TBaseAction[sLast];
        lRet = sActions[pID];
        // Only Log, Start and Stop have caption keys; any other missing ID gets a null key.
        if (lRet == null) {
            String  lPrefix = "mergermon.menu.server.";
            lCaptionKey = null;
            switch(pID) {
                case sMILog:
                    lCaptionKey = lPrefix + "log";
                    break;
                case sMISta:
                    lCaptionKey = lPrefix + "startserver";
                    break;
                case sMISto:
                    lCaptionKey = lPrefix + "stopserver";
                    break;
            }

            SetAction(pID, new MRGM_TBaseAction(pID, Loc.translate(lCaptionKey)));
            // The action is registered and then synced with IsActive, so its first display matches
            // the server. For example, when the kernel is not running, Start is enabled and Log
            // and Stop are disabled.
            MRGM_TMonitorKernel.GetInstance().AddStateChangeListener(sActions[pID]); // get notified
            sActions[pID].StateChanged(MRGM_TMonitorKernel.GetInstance().IsActive());
            lRet = sActions[pID];
        }
        return lRet;
    }

    static void SetAction(int pID, MRGM_TBaseAction pAction) {
        if (sActions == null) sActions = new MRGM_TBaseAction[sLast];
        sActions[pID] = pAction;
    }

    //  Life cycle.

    protected MRGM_TBaseAction(int pID, String pName) {
        super(pName);
        iMI = pID;
    }

    //  IStateChangeListener.

    public void StateChanged(boolean pRunning) {
        switch(iMI) {

        case sMILog:
            this.setEnabled(pRunning);
            break;

        case sMISta:
            this.setEnabled(!pRunning);
            break;

        case sMISto:
            this.setEnabled(pRunning);
            break;

        }
    }

    //  ActionListener.

    public void actionPerformed(ActionEvent pE) {

        try {

            switch(iMI) {

                //  Server menu.

            case sMILog:
                MRGM_TLogSupport.ShowLogFile(MRGM_TUtils.FndFrame(pE.getSource()));
                break;
            case sMISta:
                MRGM_TMonitorKernel.GetInstance().StartServer();
                // With the application handler, this fires time-to-quit with false and then
                // launches a new window. The window count is raised around that step so that it
                // does not reach zero during the swap.
                MRGM_ITTQHandler.GetTheInstance().ServerStateChanged();
                break;
            case sMISto:
                MRGM_TMonitorKernel.GetInstance().ShutDownServer();
                MRGM_ITTQHandler.GetTheInstance().ServerStateChanged();
                break;

            }

        } catch (Exception Exc) { Exc.printStackTrace(); }

    }

}
