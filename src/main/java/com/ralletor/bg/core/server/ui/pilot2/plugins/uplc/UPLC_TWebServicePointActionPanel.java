/*
 * Makes a web service automatic action panel the only content of a point action panel and forwards
 * point data and every automatic-action getter to it. The destination folder and new file name are
 * always null, and the folder type is a fixed code. Point type and upload folder setters are
 * ignored. The inner panel is created in the constructor through build, so every forwarding method
 * relies on construction having finished.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.dorviza.server.buc.clt.BUC_TPoint;

import java.util.Hashtable;

import javax.swing.BoxLayout;

/**
 * Action panel for web service point.
 *
 */
public class UPLC_TWebServicePointActionPanel extends UPLC_TAbstractPointActionPanel
{
    private PL_TJobElement iJobContext;

    private UPLC_TWebServicePointAutomaticActionPanel iAutomaticActionPanel;

    public UPLC_TWebServicePointActionPanel(PL_TProxyProvider proxyProvider, PL_TJobElement jobContext, BG_TParameterGroup actionParameterGroup)
    {
        super(proxyProvider);
        // Must be assigned before build, because build passes the job context to the inner panel.
        iJobContext = jobContext;

        build(actionParameterGroup);
    }

    public void setPoint(BUC_TPoint point)
    {
        iAutomaticActionPanel.setPoint(point);
    }

    public void setPointType(UPLC_TPointType type)
    {
        // Nothing to do...
    }

    public void setCustomerUploadFolder(String uploadFolder)
    {
        // Nothing to do...
    }

    @Override
    public String getDestinationFolderType()
    {
        // Fixed folder type code for this point kind; no folder or file name goes with it, so the
        // next two getters return null.
        return "J";
    }

    @Override
    public String getDestinationFolder()
    {
        return null;
    }

    @Override
    public String getNewFileName()
    {
        return null;
    }

    @Override
    public String getAutomaticActionType()
    {
        return iAutomaticActionPanel.getAutomaticActionType();
    }

    @Override
    public String getAutomaticActionDestination()
    {
        return iAutomaticActionPanel.getAutomaticActionDestination();
    }

    @Override
    public Hashtable<String, Object> getAutomaticActionOptions()
    {
        return iAutomaticActionPanel.getAutomaticActionOptions();
    }

    @Override
    public String getSynchronousMode()
    {
        return iAutomaticActionPanel.getSynchronousMode();
    }

    @Override
    public int getTimeout()
    {
        return iAutomaticActionPanel.getTimeout();
    }
    
    @Override
    public boolean isValidAction()
    {
        // Validity depends only on the inner panel's check, which also shows its own warning when
        // it fails.
        if (!iAutomaticActionPanel.isValidAutomaticAction())
        {
            return false;
        }

        return true;
    }
    
    private void build(BG_TParameterGroup actionParameterGroup)
    {
        iAutomaticActionPanel = new UPLC_TWebServicePointAutomaticActionPanel(iProxyProvider, iJobContext, actionParameterGroup);

        // A page-axis box layout stacks the single child from top to bottom.
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        add(iAutomaticActionPanel);
    }    
}
