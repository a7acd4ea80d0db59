/*
 * Starts hot-folder creation for a URL chosen in a file selector and carries out the final server
 * call. CreateHF checks whether the URL lies inside a job, then passes the owner window, job, URL,
 * proxy provider, a UI implementation selector and a HotFolderController to
 * HF_TPilotPlugin.CreateHotFolder. The controller later adds the folder through the hot-folder
 * proxy and uses the owner window stored by CreateHF as the parent of its error message.
 */
package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.hotfolders.server.HF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.fileselector.FS_IHFHandler;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Window;
import java.util.Vector;

public class HF_TFSHandler implements FS_IHFHandler {
    private PL_TProxyProvider iProxyProvider;

    public HF_TFSHandler(PL_TProxyProvider proxy) {
        iProxyProvider = proxy;
    }

    private Window iOwner = null;

    public void CreateHF(Window aParent, BG_TURL aURL) throws Exception {
        iOwner = aParent;
        J_TProxy jp = iProxyProvider.GetJobProxy();
        J_TJobWrapper jw = null;
        // Element 0 of the result is a Boolean telling whether the URL is inside a job. Only then
        // is element 2 used as the key for GetJob; otherwise jw stays null and null is passed on
        // as the job.
        Vector v = jp.InsideJob(aURL, true);

        if (((Boolean) v.elementAt(0)).booleanValue()) {
            jw = jp.GetJob((String) v.elementAt(2));
        }

        HF_TUIImplSelector implSelector = new HF_TUIImplSelector();

        implSelector.SetProxyProvider(iProxyProvider);
        HF_TPilotPlugin.CreateHotFolder(aParent, jw, aURL, iProxyProvider, implSelector, new HotFolderController());
    }

    private HF_TProxy getHFProxy() throws Exception {
        return iProxyProvider.getResource(HF_TProxy.class);
    }

    private class HotFolderController implements HF_IController {
        public HotFolderController() {
        }

        public void createHotFolder(HF_THFWrapper aWrapper) {
            if (aWrapper != null) {
                try {
                    HF_TProxy hfProxy = getHFProxy();

                    // GetConfig fetches from the server only until one fetch succeeds and then
                    // keeps that table, so the second call below reuses it. A null configuration
                    // means nothing is added and no message is shown.
                    if (aWrapper.GetConfig(hfProxy) != null) {
                        hfProxy.AddHotFolder(aWrapper.GetURL(), aWrapper.GetExecuter(), aWrapper.GetConfig(hfProxy),
                                aWrapper.GetType());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Msg.error(iOwner,
                            Loc.translate("hotfolders.error.couldnotcreatehotfolder", e.getMessage()));
                }
            }
        }

        public void updateHotFolder(HF_THFWrapper aWrapper) {
        }
    }
}
