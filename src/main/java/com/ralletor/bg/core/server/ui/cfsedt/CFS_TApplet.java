/*
 * Runs the configuration editor either as an applet or as a standalone program, where main checks
 * the leftover arguments and wraps a new instance in an applet frame. init reads the background
 * color and debug level parameters, sets up server communication, installs the proxy provider and
 * the permission proxies, and then builds the main panel and its menu bar while a welcome window
 * is shown. start and stop pass through to the main panel only once init has created it, and
 * destroy frees the content pane. The class also supplies the active window for messages from the
 * main panel's enclosing window.
 */
package com.ralletor.bg.core.server.ui.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TApplet;
import com.ralletor.bg.core.server.ui.general.BG_TAppletFrame;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TWelcomeWindow;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

/**
 * Applet for editing the CfgServer configuration.<br>
 * Available parameters:<br>
 * <ul>
 * <li><b>bgcolor</b>:    background color</li>
 * <li><code>cfsedt.dbglevel</code>: debug level (defaults to 0) </li>
 * </ul>
 * Handles one parameter for an application:<br>
 * <ul>
 * <li><code>--host</code>: the host name or IP address of the host to connect to</li>
 * <li><code>--help</code>: show usage screen</li>
 * </ul>
 */
public class CFS_TApplet extends BG_TApplet implements Msg.IActiveWindowMgr
{
    /**
     * Parsed as a hexadecimal RGB number by SetBackgroundColor.
     */
    private static final String PARAM_BG_COLOR = "bgcolor";
    /**
     * main skips arguments that begin with this, and init reads it through getParameter only when
     * not running as an applet.
     */
    private static final String PARAM_HOST = "--host";
    private static final String PARAM_DEBUG = "cfsedt.dbglevel";

    /**
     * Stays null until init creates it, which is why start and stop check it first.
     */
    private CFS_TMainPanel iMainPanel;

    /**
     * Entry point when run as an application.
     */
    public static void main( String[] aArgs )
    {
        // Only the arguments left after properties are taken out are checked here and then passed
        // to the frame.
        String[] lLeftArgs = PropertyCatcher.CatchProperties( aArgs );

        for( int i = 0; i < lLeftArgs.length; i++ )
        {
            String lActArg = lLeftArgs[i];
            if( lActArg.startsWith( PARAM_HOST ) )
            {
                continue;
            }

            if( lActArg.startsWith( "--help" ) )
            {
                PrintUsage();
                continue;
            }

            // Any argument other than the host or help option reaches this point, and PrintUsage
            // ends the program.
            PrintUsage();

        }

        // The frame gets the whole leftover array, host option included, so the host can later be
        // read through getParameter.
        new BG_TAppletFrame( "cfsedt.title.CFSEDITOR", new CFS_TApplet(), lLeftArgs, "f_configure_16" ).Show();

    }


    @Override
    public Window GetActiveWindow()
    {
        // Messages are parented to whatever window currently holds the main panel.
        return BGUtilities.WindowForComponent( iMainPanel );
    }


    @Override
    public void init()
    {
        if( isApplet() )
        {
            try
            {
                // The system properties are dumped to standard error only in applet mode, and any
                // failure there is printed without stopping init.
                System.getProperties().list( System.err );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }

        // The database is registered before the translate calls made later in init, such as the
        // welcome window title and the help menu title.
        Loc.addDatabase( "cfsedt" );

        SetBackgroundColor();

        SetDebugParameter();

        if( !isApplet() )
        {
            String lHost = getParameter( PARAM_HOST );
            if( null != lHost )
            {
                setServerHost( lHost );
            }
        }

        // Communication is set up first because the proxies below are all built from
        // getServerHost.
        initializeCommunication();
        // The plug-ins take their monitors and proxies (tickets, smart names, jobs) from the
        // resource container, as in Pilot.
        BG_TResourceContainer.setInstance( new PL_TProxyProvider( getServerHost() ) );

        try
        {
            // A failure creating either permission proxy is only printed, so init goes on and
            // still builds the UI.
            BG_TPerm.setCFSProxy( new CFS_TProxy( getServerHost() ) );
            BG_TPerm.setLogonProxy( UserInfo.GetLogonServer() );
        }
        catch( Exception lEx )
        {
            lEx.printStackTrace();
        }

        // UI Start
        BG_TWelcomeWindow lWelcome = CreateAboutWin();
        // The welcome window stays visible while the panel tree is built and is hidden again at
        // the end of init.
        lWelcome.setVisible( true );

        //
        // Setup plug-in tree and dynamic fields
        //
        iMainPanel = new CFS_TMainPanel();
        getContentPane().add( "Center", iMainPanel );
        iMainPanel.initialize();

        // The menus are read only after initialize has run on the panel.
        JMenu[] lMenus = iMainPanel.getMenus();
        JMenuBar lMenuBar = new JMenuBar();
        for( int i = 0; i < lMenus.length; i++ )
        {
            lMenuBar.add( lMenus[i] );

        }

        JFrame lFrame = (JFrame) SwingUtilities.getAncestorOfClass( JFrame.class, this );

        // On Mac the menu bar is put on the enclosing frame and no help-about menu is added;
        // elsewhere it goes on this applet together with the help-about entry.
        if( !BG_TUtils.RunningOnMac() )
        {
            setJMenuBar( lMenuBar );
            AddHelpAboutMenu( lFrame, lMenuBar, Loc.translate( "cfsedt.title.CFSEDITOR" ) );
        }
        else
        {
            lFrame.setJMenuBar( lMenuBar );

        }

        lWelcome.setVisible( false );
    }


    @Override
    public void start()
    {
        if( isApplet() )
        {
            System.out.println( "CFS_TApplet:start" );
        }

        if( iMainPanel != null )
        {
            iMainPanel.start();
        }

        if( isApplet() )
        {
            System.out.println( "CFS_TApplet:start done" );

        }
    }


    @Override
    public void stop()
    {
        if( isApplet() )
        {
            System.out.println( "CFS_TApplet:stop" );
        }

        if( iMainPanel != null )
        {
            iMainPanel.stop();
        }

        if( isApplet() )
        {
            System.out.println( "CFS_TApplet:stop done" );
        }
    }


    @Override
    public void destroy()
    {
        if( isApplet() )
        {
            System.out.println( "CFS_TApplet:destroy" );
        }

        // Releases the components in the content pane when the applet is torn down.
        BG_TFree.BGFree( getContentPane() );

        BG_TAppletFrame.ReportMissingImages();

        if( isApplet() )
        {
            System.out.println( "CFS_TApplet:destroy done" );
        }
    }


    /* ---------------------------------------------------------------------------------------------------- */
    /* Interface: AppletInfo, ParameterInfo */
    /* ---------------------------------------------------------------------------------------------------- */

    @Override
    public String getAppletInfo()
    {
        return "Name: CFS_TApplet\r\n" + "Author: JDO\r\n" + "CFS Editor";
    }


    @Override
    public String[][] getParameterInfo()
    {
        // Only the background color is described; the debug and host parameters are not listed.
        String[][] lInfo = { { PARAM_BG_COLOR, "String", "Background Color" }, };
        return lInfo;
    }


    public void About()
    {
        // Unlike the startup window, this one closes on a click.
        BG_TWelcomeWindow lWelcome = CreateAboutWin();
        lWelcome.SetExitOnClick();
        lWelcome.setVisible( true, false );
    }


    /* ---------------------------------------------------------------------------------------------------- */
    /* Private Methods */
    /* ---------------------------------------------------------------------------------------------------- */


    private void SetBackgroundColor()
    {
        String lBG = getParameter( PARAM_BG_COLOR );
        if( lBG == null )
        {
            return;
        }
        try
        {
            // For example, "FF0000" becomes 16711680, which is pure red; a string that is not hex
            // throws, so the background is left unchanged and an error message names the parameter
            // and value.
            setBackground( new Color( Integer.valueOf( lBG, 16 ).intValue() ) );
        }
        catch( Exception lErr )
        {
            lErr.printStackTrace();
            Msg.error( this, "tgf.message.INVALID_APPLET_PARAMETER", new Object[] { PARAM_BG_COLOR, lBG } );

        }
    }


    private void SetDebugParameter()
    {
        String lDebug = getParameter( PARAM_DEBUG );
        // The level stays 0 when the parameter is missing or does not parse as an integer.
        int lLevel = 0;
        if( lDebug != null )
        {
            try
            {
                lLevel = Integer.parseInt( lDebug );
            }
            catch( Exception lErr )
            {
                lErr.printStackTrace();
                Msg.error( this, "tgf.message." + "INVALID_APPLET_PARAMETER", new Object[] { PARAM_DEBUG, lDebug } );

            }
        }

        // Only a positive level is passed to CFS_TDBG, so zero or negative values leave its level
        // as it was.
        if( lLevel > 0 )
        {
            CFS_TDBG.SetLevel( lLevel );
            CFS_TDBG.SetLevel( lLevel );
        }
    }


    private BG_TWelcomeWindow CreateAboutWin()
    {
        BG_TImageIcon lIcon = new BG_TImageIcon( "backstage_configure" );

        // The parent is the nearest enclosing Frame, found by walking up the component tree.
        BG_TWelcomeWindow lWelcome = new BG_TWelcomeWindow(
            (Frame) SwingUtilities.getAncestorOfClass( Frame.class, this ), Loc.translate( "cfsedt.title.CFSEDITOR" ),
            getVersion(), lIcon );
        return lWelcome;
    }


    private String getVersion()
    {
        // The translated caption is joined directly to the major version number with nothing in
        // between.
        String lVersion = Loc.translate( "applications.caption.Version" ) + BG_TBuildInfo.GetMajorVersion();
        return lVersion;
    }


    static void PrintUsage()
    {
        System.out.println( "Usage: <options>" );
        System.out.println( "Possible options:" );
        System.out.println( "--host=xxx  " );
        System.out.println( "--help" );
        // Printing usage always ends the program with status 0, so main does not go past an
        // unknown argument or the help option.
        System.exit( 0 );
    }

}
