/*
 * Options model that, when built, loads four global template names from the configuration server
 * into one shared T_TName, and keeps an "_inputfile" option set to the URL of the first input
 * file. Every option change is passed to the parent model and then announced to property
 * listeners.
 */
package com.ralletor.bg.print.fastvariants.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

public class RemoveWhiteBoxes_TOptionsModel extends TGF_TDefaultOptionsModel {
    private T_TName iTName;

    public RemoveWhiteBoxes_TOptionsModel() {
        iTName = new T_TName();
        // Any exception while filling is printed and swallowed, so the template names may stay
        // partly filled.
        try {
            CFS_TProxy configServer = Finder.getConfigServer();
            String servertreename = configServer.GetServerTreeName();
            T_TCFS.FillTempl(iTName, configServer, servertreename, "TemplateNames", "global", "fileurl");
            T_TCFS.FillTempl(iTName, configServer, servertreename, "TemplateNames", "global", "jobfoldercturl");
            T_TCFS.FillTempl(iTName, configServer, servertreename, "TemplateNames", "global", "jobfoldertempurl");
            T_TCFS.FillTempl(iTName, configServer, servertreename, "TemplateNames", "global", "jobfolderurl");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getAllowPublicParameters() {
        return true;
    }

    public T_TName getTName() {
        return iTName;
    }

    BG_TFileInfo[] getFileInfos() {
        BG_TFileInfo[] infos = getInputs();
        // Chain inputs are used only when no direct inputs exist.
        if (infos == null || infos.length == 0) infos = getChainInputs();
        return infos;
    }

    public void update() {
        BG_TFileInfo[] infos = getFileInfos();
        // Only the first file matters; with zero files the option keeps its previous value.
        if (infos.length > 0) {
            setOption("_inputfile", infos[0].GetURL());
        }
    }

    @Override
    public Object setOption(String name, Object value) {
        // The previous value is captured first so listeners receive both the old and new values.
        Object old = super.setOption(name, value);
        firePropertyChange(name, old, value);
        return old;
    }
}
