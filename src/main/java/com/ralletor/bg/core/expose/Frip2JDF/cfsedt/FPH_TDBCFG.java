/*
 * Sets up database configuration for the Frip2JDF server. Loading the class registers "cfshis"
 * with Loc, and the constructor hands DB_TCFG a properties path and the "FlexoPlates" label. The
 * panel wraps the default tab pane, and the inherited sync button consolidates and then restarts
 * the server while showing busy.
 */
package com.ralletor.bg.core.expose.Frip2JDF.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.db.DB_TCFG;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class FPH_TDBCFG extends DB_TCFG
{
    static
    {
        // A failed registration is only printed, so class loading still completes.
        try { Loc.addDatabase("cfshis"); } catch (Exception e) { e.printStackTrace(); }
    }


    public FPH_TDBCFG()
    {
        super("Servers/Frip2JDF/Properties/fph.resource.database", "FlexoPlates");
    }


    protected JPanel CreateConfigPanel()
    {
        JTabbedPane tabP = CreateDefaultTabPane();
        JPanel panel = new JPanel(new BorderLayout());

        panel.add(BorderLayout.CENTER, tabP);
        iSyncBtn.addActionListener(new AL1());
        return panel;
    }

    private class AL1 implements ActionListener
    {
        public void actionPerformed(ActionEvent ev)
        {
            try
            {
                BGUtilities.setGlobalBusyOn(iPanel);
                Consolidate();
                // Reached only if Consolidate did not throw.
                RestartServer("Frip2JDF", "Shutdown", "SanityCheck");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Runs even when either call throws, so the busy state is always cleared.
                BGUtilities.setGlobalBusyOff(iPanel);
            }
        }
    }
}
