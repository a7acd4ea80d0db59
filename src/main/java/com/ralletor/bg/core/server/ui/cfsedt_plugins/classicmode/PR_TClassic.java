/*
 * Provides an admin-level configuration editor page with one checkbox that controls the site
 * preference "Site Preferences/AllowClassicMode". The panel is built lazily on first request.
 * RecallConfigPanel reads the stored value from the config server into a shared options model,
 * storing true when no value is set, then refreshes the checkbox and clears the dirty flag.
 * Toggling the checkbox marks the page dirty. Consolidate then asks for confirmation and writes
 * the model value back, converting open viewers out of classic mode first when the option is being
 * switched off.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.classicmode;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_THelpButton;
import com.ralletor.bg.core.server.ui.general.EG_TMultiLineLabel;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.dorviza.server.viewer.cfsedt.CFS_TViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JPanel;

public class PR_TClassic extends CFS_TDefaultDummyPlugIn {
    static {
        try {
            // Registers the "classicmode" localization database once per class load, ahead of the
            // constructor's translate call; a failure is only printed.
            Loc.addDatabase("classicmode");
        }
        catch(Exception ee) {
            ee.printStackTrace();
        }
    }

    private JPanel iPanel;
    private TGC_TCheckBox iAllowClassic;
    /**
     * Holds the checkbox state under the key "AllowClassicMode"; the checkbox, RecallConfigPanel
     * and Consolidate all read or write it through this model.
     */
    private TGF_TSimpleOptionsModel iOptions = new TGF_TSimpleOptionsModel();
    /**
     * Set only by the checkbox action listener and cleared after each recall and each confirmed
     * save.
     */
    private boolean iDirty;
    
    public PR_TClassic() {
        super(Loc.translate("pr.tit.allowclassicmode"));
    }
    

    public CFS_IPlugIn.AccessLevel GetAccessLevel() { return AccessLevel.ADMIN; }

    public String GetLicense()   { return null; }

    public JPanel GetConfigPanel() {
        // Also creates iAllowClassic, so this must run before RecallConfigPanel, whose update call
        // needs the checkbox.
        if (iPanel == null)
            iPanel = createConfigPanel();
        return iPanel;
    }


    public void RecallConfigPanel(JPanel panel) {
        // Default used when the config server has no stored value.
        boolean allowClassic = true;
        try {
            CFS_TProxy config = Finder.getConfigServer();
            try {
                allowClassic = ((Boolean) config.Get("Site Preferences/AllowClassicMode")).booleanValue();
            }
            catch (CFS_TProxy.CFS_EValueNotSet eValueNotSet) {
                System.out.println("Setting default value: " + allowClassic + " for allowClassic");
                // Persists the default so that later reads find a value.
                config.SetAt("Site Preferences/AllowClassicMode", allowClassic );
            }
            iOptions.setOption("AllowClassicMode", allowClassic);
            iAllowClassic.update();
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
        // Reached even if loading failed, so the page starts clean either way.
        setDirty(false);
    }


    public String Consolidate() throws Exception {
        String help = null;
        if (isDirty()) {
            // save unless the user answered "no" (1)
            if (Msg.yesno(iPanel, Loc.translate("cfsedt.msg.Confirm_save"), new Object[0]) != Msg.NO) {
                try {
                    boolean b = (Boolean) iOptions.getOption("AllowClassicMode");
                    // The flag is cleared before the write, so a write that throws is only printed
                    // and not retried.
                    setDirty(false);
                    if (!b) {
                        //now we switched off the classic mode, so convert all open classic views to the non-classic mode
                        CFS_TViewer.forceNonClassic();
                    }
                    // Written after any viewer conversion, so open classic views are handled
                    // before the new value is stored.
                    Finder.getConfigServer().SetAt("Site Preferences/AllowClassicMode", b );

                }
                catch (Throwable ee) {
                    ee.printStackTrace();
                }
            }
        }
       // Always null; nothing assigns help.
       return help;
    }


    public void BGFree() {
        if (iAllowClassic != null) iAllowClassic.BGFree();
        iAllowClassic = null;
        if (iPanel != null)   BG_TFree.BGFree(iPanel);
        // Dropping both references makes the next GetConfigPanel build fresh components.
        iPanel = null; 
    }


    private void setDirty(boolean dirty) { this.iDirty = dirty; }
    private boolean isDirty() { return iDirty; }


    private JPanel createConfigPanel() {
        // Binds the checkbox to the "AllowClassicMode" option in iOptions.
        iAllowClassic = new TGC_TCheckBox(iOptions, Loc.translate("pr.cap.allowclassicmode"), "AllowClassicMode");
        iAllowClassic.addActionListener(new ActionHandler());
        
        BG_TParameterBox pBox = new BG_TParameterBox();
        pBox.setLayout(new BG_TPageBoxLayout() );
        pBox.add(iAllowClassic, "Horizontal");
        pBox.add(Box.createVerticalStrut(20));
        pBox.add(new EG_TMultiLineLabel(Loc.translate("pr.info.classicmode")), "Horizontal");

        //Add Context Help button
        BG_THelpButton helpBtn = new BG_THelpButton();
        helpBtn.addActionListener(new HelpActionHandler());

        BG_TLineBox helpBtnPanel = new BG_TLineBox();
        helpBtnPanel.add(Box.createHorizontalGlue());
        helpBtnPanel.add(helpBtn);
        // The vertical glue pushes the help button row to the bottom of the page.
        pBox.add(Box.createVerticalGlue(), "Vertical");
        pBox.add(helpBtnPanel, "Horizontal");

        return pBox;
    }


    private static class HelpActionHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            BG_THelpManager.getInstance().openContextHelp("ClassicMode");
        }
    }

    private class ActionHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Any click marks the page dirty, even if the option ends up back at its stored value.
            setDirty(true);
        }
    }


}
