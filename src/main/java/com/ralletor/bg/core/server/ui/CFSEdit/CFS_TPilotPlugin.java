/*
 * Wraps the config editor panel as a pilot plugin. Loading the class adds the "cfsedt"
 * localization database. getPanel builds the panel lazily, only for administrators, using the
 * frame context's config-server proxy, so init must run before the first getPanel. Until the panel
 * exists, getPanel and getToolMenus return null, and getPanel repeats the administrator check on
 * each call.
 */
package com.ralletor.bg.core.server.ui.CFSEdit;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class CFS_TPilotPlugin extends PL_IPlugin
{
    static
    {
        Loc.addDatabase( "cfsedt");
    }
    
    private CFS_TMainPanel iMainPanel;
    private PL_IFrameContext iFrameContext;
    
    public CFS_TPilotPlugin()
    {
    }
    
    public void show()
    {
    }
    
    public void hide()
    {
    }
    
    public void init(PL_IFrameContext pFrameContext)
    {
        iFrameContext = pFrameContext;
    }

    
    //@override
    public JPanel getPanel()
    {
        if (iMainPanel == null)
        {
            if (BG_TPerm.IsAdministrator())
            {
                PL_TProxyProvider lProxyProvider = iFrameContext.GetProxyProvider(); 
                // The proxy comes from the frame context, not from a new connection.
                iMainPanel = new CFS_TMainPanel( lProxyProvider.GetConfigServerProxy());
            }
            else
                BG_EUARException.ApplOnlyForAdmin( null);
        }
        
        return iMainPanel;
    }

    //@override
    public void destroy()
    {
        System.out.println( "CFS_TPilotPlugIn:destroy");
        
        if (iMainPanel != null)
        {
            // If the panel sits in a JFrame, the whole root pane is freed; otherwise only the
            // panel's parent is.
            JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass( JFrame.class, iMainPanel);
            if (frame != null)
                BG_TFree.BGFree( frame.getRootPane());
            else
                BG_TFree.BGFree( iMainPanel.getParent());
        }
        
        // Clearing both fields means a later getPanel would need init again before building a new
        // panel.
        iMainPanel = null;
        iFrameContext = null;
    }

    
    //@override
    public JMenu[] getToolMenus()
    {
        if (iMainPanel != null)
            return iMainPanel.GetJMenus();
        else
            return null;
    }


    public boolean usePanelBorder()
    {
        return false;
    }

    public Dimension getDialogSize()
    {
        // Fixed size requested for the plugin's dialog: 800 by 400.
        return new Dimension( 800, 400);
    }
}
