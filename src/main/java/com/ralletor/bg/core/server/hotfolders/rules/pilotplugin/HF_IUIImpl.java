package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Window;

import javax.swing.JPanel;

public interface HF_IUIImpl {
//prompts the user with a dialog window giving the user possibility to specify
//the configuration options, the return value is the wrapper holding these options
    HF_THFWrapper open(Window owner, J_TJobWrapper jobWrapper, HF_THFWrapper hfWrapper);

    // returns the HF_THFWrapper for a new Hotfolder at the given URL

    public HF_THFWrapper create(Window owner, J_TJobWrapper jobWrapper, BG_TURL turl);

    // this function returns the Panel containing the Details of the specified Hotfolder

    JPanel getDetailsPanel(HF_THFWrapper hfWrapper);

    /**
     * Receives the controller that is handed the wrappers this UI produces, for creating or
     * updating hotfolders.
     */
    public void setController(HF_IController ioc);


    /**
     * Gives the implementation the provider it uses to look up server proxies.
     */
    public void SetProxyProvider(PL_TProxyProvider proxyProvider);
}
