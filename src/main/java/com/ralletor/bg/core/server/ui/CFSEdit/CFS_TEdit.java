/*
 * Acts as the config editor's application and applet entry point. main sets the client
 * identification, filters property arguments and shows a new instance inside a BG_TAppletFrame.
 * init connects to the configuration server, registers that proxy and the logon proxy with
 * BG_TPerm, and shows a splash window while it builds. Administrators get the main panel; others
 * get a plain label. start then calls ApplOnlyForAdmin for non-administrators, so init must run
 * before start.
 */
package com.ralletor.bg.core.server.ui.CFSEdit;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_TApplet;
import com.ralletor.bg.core.server.ui.general.BG_TAppletFrame;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TWelcomeWindow;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class CFS_TEdit extends BG_TApplet {

    /**
     * Set once in init and read in start.
     */
    private boolean iForAdmin;
    
	public static void main(String[] args)
    {
        // Set before the frame and applet are created.
        BGM_TClient.SetClientIdentification( "cfsedt2");
        
        // The filtered array replaces args before it reaches the frame.
        args = PropertyCatcher.CatchProperties(args);
        BG_TAppletFrame frame = new BG_TAppletFrame("cfsedit.title.CFSEdit", new CFS_TEdit(), args, "f_configeditor_16");
        frame.Show();
    }
  
    public void init() 
    {
          initializeCommunication();
        
        // If creating the proxy fails, the error is only printed and init carries on, so Build may
        // receive null.
        CFS_TProxy iCFS = null;
        try {
           iCFS = new CFS_TProxy( getServerHost());
           // Registered before IsAdministrator is queried below.
           BG_TPerm.setCFSProxy(iCFS);  
           BG_TPerm.setLogonProxy(UserInfo.GetLogonServer());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // create a temp window
        BG_TWelcomeWindow splashWindow = CreateAboutWin();    
        // The splash stays up only while one of the two layouts is built.
        splashWindow.setVisible(true);
            
        iForAdmin = BG_TPerm.IsAdministrator();
        if (iForAdmin)
            Build(iCFS);
        else
            BuildAlternative();
        
        splashWindow.setVisible(false);
        
}

    public void start()
    {
        if (isApplet())
            System.out.println("CFS_TEdit:start" );
        
        if (iForAdmin == false)
            BG_EUARException.ApplOnlyForAdmin(this);
        
        if (isApplet() )
            System.out.println("CFS_TEdit:start done");
    }
    public void stop()
    {
        if (isApplet())
            System.out.println("CFS_TEdit:stop" );

        if (isApplet() )
            System.out.println("CFS_TEdit:stop done");
    }
    public void destroy()
    {
        if (isApplet())
            System.out.println("CFS_TEdit:destroy" );
        
        // Release goes through BG_TFree for the whole content pane, whichever layout init built.
        BG_TFree.BGFree(getContentPane());
        
        if (isApplet() )
            System.out.println("CFS_TEdit:destroy done");
    }
    

    private void BuildAlternative()
    {
        getContentPane().setLayout(new BorderLayout());
        // BuildAlternative sets BorderLayout itself; Build only adds with the CENTER constraint.
        getContentPane().add(BorderLayout.CENTER, new JLabel("Must be Administrator!"));
 
    }
    
    private void Build(CFS_TProxy config)
    {
        CFS_TMainPanel mainPanel = new CFS_TMainPanel( config);
 
        getContentPane().add(BorderLayout.CENTER,mainPanel);
 
    }
    private BG_TWelcomeWindow CreateAboutWin(){

        BG_TImageIcon icon = new BG_TImageIcon("backstage_configedit");
        // The owner is the nearest Frame ancestor of the applet, or null if there is none.
        return new BG_TWelcomeWindow( (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this), 
            Loc.translate("cfsedt.title.CFSEdit"),
            this.getVersion(),
            icon
        );
    }
    
    public void About() {

        BG_TWelcomeWindow squashwindow = CreateAboutWin();
        squashwindow.SetExitOnClick(); // overrule base behaviour
        squashwindow.setVisible(true, false);
    }
    
    public String getAppletInfo() {
        return "Name: CFS_TEdit";
    }
    public String[][] getParameterInfo() {
        // No applet parameters are declared.
        String[][] info =
        {
        };
        return info;
    }
    private String getVersion()
    {
       // The localized version caption is followed directly by the major version, with no
       // separator added.
       return Loc.translate("applications.caption.Version") + BG_TBuildInfo.GetMajorVersion() ;
    }

 
}
