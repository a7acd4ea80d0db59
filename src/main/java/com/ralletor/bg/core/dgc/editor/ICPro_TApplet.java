/*
 * Starts the application by parsing command-line arguments, registering translation databases and
 * checking licenses through FlexJni. Each licensed option is folded into a feature bit mask. The
 * mask feeds the features manager, and then the main application window is built. When a resource
 * is named on the command line, the window opens it directly; otherwise a welcome window stays up
 * while the application window is created. The applet also serves as Msg's active window manager
 * and reports the main window as the parent for messages.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.base.flex.flexjni.FlexJni;
import com.ralletor.bg.core.indust.bgenv.bgenvjni.BGEnvJni;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TWelcomeWindow;
import com.ralletor.bg.core.server.ui.general.EG_TApplication;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Curve Pilot main program.
 */
public class ICPro_TApplet
    extends EG_TApplication
    implements Msg.IActiveWindowMgr
{
  public static final String kCommandArgument_PressSyncView = "PressSyncView";
  public static final String kCommandArgument_OpenResource = "OpenResource";

  private ICPro_TApplWindow  mApplWindow;

  public static void main (String[] cmdParms) throws InterruptedException
  {
    ICPro_TApplet    ICPro = new ICPro_TApplet ();  
    // Registered before init so that messages raised during startup can query GetActiveWindow,
    // while mApplWindow is still null.
    Msg.SetActiveWindowMgr (ICPro);
    ICPro.init (cmdParms);  
  }
  
  public void init (String[] iCmdParms)  throws InterruptedException 
  {
    boolean iInPressSyncMode = false;
    String strFile = null;
    // parse command line arguments
    for (int j = 0; j < iCmdParms.length; j++)
    {
        // Arguments are matched case-insensitively, and OpenResource takes the next argument as
        // the file. For example, "pressSyncView OpenResource a.icp" turns on PressSync mode and
        // sets strFile to "a.icp". If OpenResource is repeated, the last file wins.
        if (iCmdParms[j].equalsIgnoreCase (kCommandArgument_PressSyncView))
        {
            iInPressSyncMode = true;
        }
        else
            if (iCmdParms[j].equalsIgnoreCase (kCommandArgument_OpenResource))
            {
                strFile = iCmdParms[j + 1];
                j++;
            }
    }

    // define databases used for translation
    Loc.addDatabase ("dgceditor"); // put the names in alphabetical order please
    Loc.addDatabase ("dgceditor_de");
    Loc.addDatabase ("dgceditor_es");
    Loc.addDatabase ("dgceditor_fr");
    Loc.addDatabase ("dgceditor_it");
    Loc.addDatabase ("dgceditor_ja");
    Loc.addDatabase ("dgceditor_ko");
    Loc.addDatabase ("dgceditor_tw");
    Loc.addDatabase ("dgceditor_zh");

    // ------------------------- Get a license -------------------------

    long iFlexHandle = FlexJni.flex_initEx (2);
    // A non-positive handle means initialization failed, so the library is released and, after two
    // seconds, init is retried once with mode 1.
    if (iFlexHandle <= 0)
    {
        // retry once after a short pause with another init mode
        FlexJni.flex_exit ();
        Thread.sleep (2 * 1000); 
        iFlexHandle = FlexJni.flex_initEx (1);
    }
    
    // If the retry fails as well, the error is reported and init returns without starting the
    // application.
    if (iFlexHandle <= 0)
    {
        Msg.error ((Frame)null, "dgceditor.appl.ERR_LICENSE_CHECKFAILED");
        FlexJni.flex_exit ();
        return;
    }
        
    // ------------------------- Identify the license -------------------------

    int iFeatures = 0;

    // check CurvePilot license
    if (FlexJni.flex_info ("icpilot200") != 0)
    {
        System.out.printf ("No license for %s version %s was found\n", "Curve Pilot", ICPro_SystemEnvirs.getProductVersion ());
        // Display a message and exit immediately
        String  iTitle = Loc.translate ("dgceditor.appl.ERR_LICENSE_BASICNOTFOUND.ErrTitle");
        String iMsg = Loc.translate ("dgceditor.appl.ERR_LICENSE_BASICNOTFOUND.ErrMsg");
        iMsg += "\n" + Loc.translate ("dgceditor.appl.ERR_LICENSE.ErrInfo");
        JOptionPane.showMessageDialog ((Frame)null, iMsg, iTitle, JOptionPane.INFORMATION_MESSAGE, null);
        FlexJni.flex_exit ();
        System.exit (0);
        return;
    }

    // flex_info returns 0 for a licensed feature, and the bits add up. With the basic and
    // PressSync licenses but neither pro license, the mask is 0x100|0x400|0x800 = 0xD00.
    iFeatures |= 0x100; // basic Curve Pilot feature

    if (FlexJni.flex_info("icpro") == 0)
    {
        System.out.printf("license for %s was found\n", "Curve Pilot (Pro)");
        iFeatures |= 0x200; // pro level
    }
    if (FlexJni.flex_info("icpresync") == 0)
    {
        System.out.printf("license for %s and %s was found\n", "PressSync", "FlexiblePressSync");
        iFeatures |= 0x400   // PressSync
                 |  0x800;   // FlexiblePressSync
        if (FlexJni.flex_info("icpresyncpro") == 0) {
            System.out.printf ("license for %s was found\n", "PressSyncPro");
            iFeatures |= 0x1000; // PressSyncPro
        }
    }
    else if (iInPressSyncMode)
    {
        // This point is reached only when the PressSync license is missing, and asking for
        // PressSync view without it ends the process.
        String iTitle = Loc.translate ("dgceditor.appl.ERR_LICENSE_PRESSSYNCVIEW.ErrTitle");
        String iMsg = Loc.translate ("dgceditor.appl.ERR_LICENSE_PRESSSYNCVIEW.ErrMsg");
        iMsg += "\n" + Loc.translate ("dgceditor.appl.ERR_LICENSE.ErrInfo");
        JOptionPane.showMessageDialog ((Frame)null, iMsg, iTitle, JOptionPane.INFORMATION_MESSAGE, null);
        FlexJni.flex_exit ();
        System.exit (0);
        return;
    }
        
    // ------------------------- Create the features manager -------------------------
    FlexJni.flex_exit (); // only use the flexlm library while checking for licenses

    try {
        ICPro_TFeaturesManager fm = new ICPro_TFeaturesManager(iFeatures, iInPressSyncMode);

        // A named resource skips the welcome window; in both branches the environment is set up
        // before the window is created.
        if (strFile != null)
        {    // if a document needs to be opened then shortcut the welcome window
            BGEnvJni.BG_EnvironmentSetupEx(false);
            mApplWindow = new ICPro_TApplWindow(fm);
            mApplWindow.setVisible(true);
            // The window is maximized only after it has been shown.
            mApplWindow.setExtendedState(Frame.MAXIMIZED_BOTH);  // we need the full size window
            mApplWindow.openResource(strFile);
        }
        else
        {
            // ------------------------- Show welcome window -------------------------
            BG_TWelcomeWindow welcomeWindow = ICPro_TApplWindow.CreateAboutWindow(null, fm);

            BGEnvJni.BG_EnvironmentSetupEx(false);

            // - Window visible first (on top)
            // - Application window visible (on top)
            // - Welcome window hidden
            welcomeWindow.setVisible(true, true);
            // The application window is created and maximized while the welcome window is still
            // visible, and the welcome window is hidden afterwards.
            mApplWindow = new ICPro_TApplWindow(fm);
            mApplWindow.setVisible(true);
            mApplWindow.setExtendedState(Frame.MAXIMIZED_BOTH);  // we need the full size window
            welcomeWindow.setVisible(false);
        }       
    }
    catch (SecurityException iExc)
    {
        // A security exception during startup ends the process.
        Msg.error ((Frame)null,"dgceditor.EXC_PROPERTYINACCESSIBLE", iExc.getMessage());
        System.exit (0);
    }
    catch (Exception iExc)
    {
        // Any other startup exception is reported and its stack trace printed, and init then
        // returns without calling System.exit.
        Msg.error ((Frame)null,"dgceditor.EXC_COULDNOTSTART", iExc.getMessage());
        iExc.printStackTrace ();
    }
  }
 
   public Window GetActiveWindow ()
   {
       // This passes null until init has created the application window.
       return BGUtilities.WindowForComponent (mApplWindow);
   }
}
