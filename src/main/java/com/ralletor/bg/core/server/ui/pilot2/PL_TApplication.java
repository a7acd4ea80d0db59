package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_IInvocationListener;
import com.ralletor.bg.core.server.bgmware.BGM_TAsyncClient;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_THttpException;
import com.ralletor.bg.core.server.bgmware.BGM_TInvocationEvent;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IFailureListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.eventbroker.EB_TFailureEvent;
import com.ralletor.bg.core.server.eventbroker.EB_TListener;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.monitor.application.table.TM_IColActionPlugInFactory;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TContext;
import com.ralletor.bg.core.server.templatenames.T_TSmartName;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.todo.utl.TDV_ITodoUpdateListener;
import com.ralletor.bg.core.server.todo.utl.TDV_TMiscChecker;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.DiagnosticsHandler;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UpdateHandler;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TManager;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_EUARException;
import com.ralletor.bg.core.server.ui.general.BG_IPreferences;
import com.ralletor.bg.core.server.ui.general.BG_TAboutWindow;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TAlertHandler;
import com.ralletor.bg.core.server.ui.general.BG_TAppletFrame;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TFrameMgr;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TPreferences;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TWelcomeWindow;
import com.ralletor.bg.core.server.ui.general.EG_TApplication;
import com.ralletor.bg.core.server.ui.general.borders.BG_TDropShadowBorder;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;
import com.ralletor.bg.core.server.ui.general.notification.BG_INotificationListener;
import com.ralletor.bg.core.server.ui.general.notification.BG_TNotification;
import com.ralletor.bg.core.server.ui.general.notification.BG_TNotificationCenter;
import com.ralletor.bg.core.server.ui.general.notification.BG_TNotificationEvent;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditorObserver;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.mail.M_TMailSendMgr;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TViewerHandler;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TViewerSupport;
import com.ralletor.bg.core.server.ui.pilot2.menus.PL_TMenuBar;
import com.ralletor.bg.core.server.ui.pilot2.plugins.diagnostics.PL_TDiagnosticsDialog;
import com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames.PL_ISNEditDialogObserver;
import com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames.PL_TSNEditDialog;
import com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames.PL_TSNName;
import com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames.PL_TSNProxy;
import com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames.PL_TSNResolver;
import com.ralletor.bg.core.server.ui.pilot2.simulator.S_TNetworkMonitor;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TClassLoader;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TViewsManager;
import com.ralletor.bg.core.server.utl.PropertyCatcher;
import com.dorviza.server.softwareupdate.clientapps.SU_TClientApp;
import com.dorviza.server.softwareupdate.clientapps.SU_TClientAppUtils;
import com.dorviza.server.softwareupdate.clientapps.SU_TUpdateHandler;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.MatteBorder;

/**
 * Registered with Msg as its active-window manager in main; GetActiveWindow supplies the answer.
 */
public final class PL_TApplication extends EG_TApplication implements Msg.IActiveWindowMgr
{
	private static final String sWebAddrProd = "http://www.vendor.example";
	
	/**
	 * Base configuration path; initialize appends "/" and the mode, so in the default mode plugins
	 * and the extension class are read under "Tools/PilotPlus/Default".
	 */
	public static final String sCFSPath = "Tools/PilotPlus";
	/**
	 * Configuration path under which per-user frame layouts are read and written, keyed by user ID
	 * or by the system default name.
	 */
	public static final String sCFSViewsPath = "Resources/PilotPlus/Views";
    
	/**
	 * The single instance, created in main on the event thread; the static DoAbout reads it, so it
	 * is only usable after main has created it.
	 */
	private static PL_TApplication sInstance;
	/**
	 * Fallback frame settings, filled on first use by getDefaultSettings and then shared by every
	 * later caller.
	 */
	private static Map<String,Object> sDefaultSettings;

	/**
	 * Menu bar installed as the application default on macOS when the last window is hidden
	 * instead of closed.
	 */
	private PL_TMenuBar iDefaultMenuBar;
	
    /**
     * Shows the about window built by the current extension and brings it to the front; does
     * nothing when createAppExtension left the extension null.
     */
    public static void DoAbout( Frame iFrame )
    {
		if( sInstance.iAppExtension != null )
			sInstance.iAppExtension.CreateAboutWin(iFrame).toFront();
    }
    
	public static boolean HasAELook() 
	{
		return UserInfo.UseAELook(true);
	}
	
	/**
	 * Open frames in registration order. Index 0 is the target of setContextForFile and carries
	 * the global preferences when layouts are saved. Created lazily by RegisterFrame, so it is
	 * null until the first frame is registered.
	 */
	private Vector<PL_TFrame> iChildFrames;
	/**
	 * Frame manager returned by the superclass init during logon; each frame raises its
	 * active-window count and is given it as a window listener.
	 */
	private BG_TFrameMgr iManager;
	
	/**
	 * Set in start from the logged-on user; while null, layouts are not saved on close or exit.
	 */
	private String iUserID;
	/**
	 * True while Exit runs; CloseFrame reads it to skip its own layout save and, on macOS, to end
	 * the process instead of hiding the last window.
	 */
	private boolean iExiting = false;

	/**
	 * Mode name built into the plugin configuration path and passed to every new frame.
	 */
	private String iMode = "Default";
	/**
	 * Set on a lost broker connection, a master shutdown event or the start of re-authentication;
	 * while set, closing or exiting skips the layout save and ends the process directly.
	 */
	private boolean iServersUnreachable = false;
    
	/**
	 * Built in the constructor, where the local host is resolved; connected to the event broker
	 * only in initialize.
	 */
	private ExternalCommandHandler iExtCmdHandler;
	private PL_TProxyProvider iProxyProvider;
	private PL_IPluginHandler iPluginHandler;
	private ClassLoader iClassLoader;
	private PL_IAppExtension iAppExtension;
	private TM_IColActionPlugInFactory[] iTMColActionPlugInFactories;
	
	/**
	 * Main frame created in initialize and shown by start; further frames come from AddFrame.
	 */
	private PL_TFrame iFrame;
	/**
	 * Restart prompt currently on screen, or null; lets a restored connection or a new
	 * authentication dismiss it with yesToAll.
	 */
	private BG_TAlertDialog iRestartRequestDialog;
	/**
	 * Guards the version check in connectionRestored against re-entry while it runs; a finally
	 * block clears it again.
	 */
	private boolean iReinstallRequested = false;
	/**
	 * Set during authenticate; requestAuthentication and requestRestart return at once while it is
	 * set, so failures arriving during logon open no second logon and no restart prompt.
	 */
	private boolean iAuthenticating = false;
	
	/**
	 * Inactivity limit in seconds from "pilot.inactivity.timeout"; zero or an unparsable value
	 * leaves auto-logoff off.
	 */
	private int iInactivityTimeout = 0;
	/**
	 * Time of the last key or mouse input, or -1 when none has been seen since the auto-logoff
	 * timer last checked.
	 */
	private long iLastUserActivity = -1;
	private Timer iAutoLogoffTimer;
	
    
    /**
     * Startup runs four blocking event-thread steps in a fixed order: logon creates the instance
     * and its frame manager, the splash shows, initialize builds proxies and the main frame, start
     * opens the saved views. A failure in logon or initialize shows a fatal error and exits; a
     * failure in start is only printed.
     */
    public static void main( String[] iParams )
    {
		// On macOS host locale data is consulted first; elsewhere the next statement replaces the
		// list, so CLDR comes first and host data is not used.
		System.setProperty("java.locale.providers", "HOST,CLDR,JRE,SPI");
		if(!BG_TSystem.MAC_OS_X)
		{
			System.setProperty("java.locale.providers", "CLDR,JRE,SPI");
		}

		if( !BG_TSystem.MAC_OS_X )
		{
			// Outside macOS the JVM trust store is taken from the Windows root certificate store.
			System.setProperty( "javax.net.ssl.trustStoreType","WINDOWS-ROOT" );
		}
			
		// Installed before any other setup; SecurityPolicy answers every permission query with
		// AllPermission.
		Policy.setPolicy( new SecurityPolicy());
		
		PL_TLogger.initialize();

		System.out.println("Starting pilot2");

		System.out.println("Default locale: " + Locale.getDefault().toString());

		System.out.println("JAVAWS_VM_ARGS set to " + System.getenv("JAVAWS_VM_ARGS"));

		// Provisional identification from the operating system account name; initialize replaces
		// it with the logged-on user ID.
		BGM_TClient.SetClientIdentification("Pilot-" + System.getProperty("user.name"));
		BGM_TClient.SetUserAgent(getPilotUserAgent());

		BGM_TClient.SetRPCRetriesExceptionLogging(true);

		// RPC logging is on only when the integer property "pilot.rpclogging" is above zero; a
		// missing property reads as 0.
		if(Integer.getInteger("pilot.rpclogging",0).intValue() > 0)
			BGM_TClient.SetRPCLogging(true);
	
		// Timing logs are on by default: the listener is installed unless the property is exactly
		// "0", so an unset property also installs it.
		if(!"0".equals(System.getProperty("pilot.rpctimelogging")))
		{
			// One listener serves both synchronous and asynchronous clients; methodInvoked tells
			// them apart by the event source.
			InvocationHandler lHandler = new InvocationHandler();
			BGM_TClient.addInvocationListener(lHandler);
			BGM_TAsyncClient.addInvocationListener(lHandler);
		}

		BG_TWelcomeWindow.SetDefault("16.0");

		// URLs compare case-insensitively unless "fs.sensitive" is set above zero.
		BG_TURL.SetCaseInsensitiveComparing(!(Integer.getInteger("fs.sensitive",0).intValue() > 0));

		try
		{
			// logon

			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					try
					{
						sInstance = new PL_TApplication();
						// The look chosen here only picks the icon set given to windows that have
						// none of their own.
						if(UserInfo.UseAELook(false))
						{
							System.out.println("AE GUI look set to Default");
							BGUtilities.SetIconsForOrphanWindows(Arrays.asList(
								BG_TImageIcon.LoadImageFor("f_pilot_16").getImage(),
								BG_TImageIcon.LoadImageFor("f_pilot_32").getImage(),
								BG_TImageIcon.LoadImageFor("f_pilot_48").getImage()
								));
						}
						else
						{
							System.out.println("AE GUI look set to Flexo Front End");
							BGUtilities.SetIconsForOrphanWindows(Arrays.asList(
								BG_TImageIcon.LoadImageFor("f_pilotffe_16").getImage(),
								BG_TImageIcon.LoadImageFor("f_pilotffe_32").getImage(),
								BG_TImageIcon.LoadImageFor("f_pilotffe_48").getImage()
								));
						}
						// Logon must finish before Msg is pointed at the instance and before the
						// later steps, which rely on the frame manager and update handler it
						// creates.
						sInstance.logon(iParams);
						Msg.SetActiveWindowMgr(sInstance);
					}
					catch( Exception e)
					{
						e.printStackTrace();
						Msg.error((Component) null,Loc.translate("pl.err.FATAL_ERROR",e.toString()),e);
						System.exit(0);
					}
				}		
			});
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		catch(InvocationTargetException e)
		{
			e.printStackTrace();
		}

		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					// A separate step, so the splash appears after the logon dialog and stays up
					// while initialize and start run.
					createSplashScreen().setVisible(true);
				}
			});
		}
		catch(InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			// create the frame and the default menu bar
			
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					try
					{
						// initialize reads the logged-on user and logon server, so it must follow
						// the logon step.
						sInstance.initialize();
						Msg.SetActiveWindowMgr(sInstance);
					}
					catch( Exception e )
					{
						e.printStackTrace();
						Msg.error((Component) null,Loc.translate("pl.err.FATAL_ERROR",e.toString()),e);
						System.exit(0);
					}
				}
			});
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		catch(InvocationTargetException e)
		{
			e.printStackTrace();
		}

		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					try
					{
						// start uses the main frame created by initialize; its exceptions are
						// printed but startup carries on.
						sInstance.start();
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// remove splash screen when safe
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Queued behind the earlier steps, so the splash goes away after start; every
				// welcome window is hidden, not disposed.
				for(Window iWindow : Window.getWindows())
				{
					if(iWindow instanceof BG_TWelcomeWindow)
					{
						((BG_TWelcomeWindow)iWindow).setVisible(false);
					}
				}
			}
		});
    }    
    
    /**
     * The class loader is shared with frames, the extension and the ColAction factories. On macOS
     * a focus listener is added that brings a sibling dialog forward after one closes.
     */
    public PL_TApplication()
    {
    	iClassLoader = PL_TClassLoader.GetInstance();
    	iExtCmdHandler = new ExternalCommandHandler();
    	if(BG_TSystem.MAC_OS_X)
    	{
    		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(new ActiveWindowChangedHandler());
    	}
    }
    
    /**
     * Uses the focus manager's active window; when there is none, the most recently registered
     * frame; null when no frame is registered yet.
     */
    public Window GetActiveWindow()
    {
    	Window iActiveWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    	if(iActiveWindow == null)
    	{
    		if(iChildFrames != null)
    		{
    			if (iChildFrames.size() > 0)
    			{
    				iActiveWindow = iChildFrames.lastElement();
    			}
    		}
    	}
    	return iActiveWindow;
    }
    
    /**
     * Shows the main frame and opens the saved layout; only valid after initialize, which creates
     * iFrame.
     */
    public void start()
    {
		// The count is raised before the manager listens to the frame, in the same order as
		// AddFrame.
		iManager.IncrementActiveWindowCount();
        iFrame.addWindowListener( iManager );
		
		iFrame.SetParent(this);

		iFrame.init();
		
       	// Registered before OpenViews, so the first stored layout is applied to this frame and
       	// only later layouts open new frames.
       	RegisterFrame(iFrame);

		iUserID = UserInfo.Who().GetUserId();
        String lUserSettingsName = iUserID;
		// Without a user ID the system default layout name is used instead.
		if (lUserSettingsName == null)
			lUserSettingsName = PL_TViewsManager.sSystemDefault;
        List lViews = PL_TViewsManager.RetrieveView(sCFSViewsPath, lUserSettingsName);
		
		// get default sets of sets if none for this user
		if (lViews == null || lViews.isEmpty())
		{
                        // Fallback chain: the user's layouts, then the system default layouts,
                        // then the single map from getDefaultSettings.
                        lUserSettingsName = PL_TViewsManager.sSystemDefault;
			lViews = PL_TViewsManager.RetrieveView(sCFSViewsPath, lUserSettingsName);
            if (lViews == null || lViews.isEmpty())
            {
                lViews = new ArrayList<Map<String,Object>>(1);
                lViews.add(getDefaultSettings());
            }
		}
		
		// Global preferences live in the first layout under "Global"; a missing map is created and
		// stored there so later writes land in the saved layout.
		Map<String,Object> iGlobalPrefs = (Map<String,Object>) ((Map<String,Object>) lViews.get(0)).get("Global");
		if (iGlobalPrefs == null) {
			iGlobalPrefs = new HashMap<String, Object>();
			((Map<String,Object>) lViews.get(0)).put("Global", iGlobalPrefs);
		}
		
		// GlobalPreferences wraps that same map, so preference changes made during the session are
		// saved by StoreUserSettings.
		BG_TPreferences.setInstance(new GlobalPreferences(iGlobalPrefs));
		
		// open the views
		OpenViews(lUserSettingsName, lViews);
                
                iFrame.setVisible(true);
                
        // initialize the todo count badge handler
        try
        {
        	TDV_TMiscChecker.getInstance().addTodoUpdateListener(UserInfo.Who().toString2(), null, null, new TodoBadgeIconUpdateHandler());
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }

    /**
     * Opens a frame with the given settings and no forced view selection.
     */
    public void AddFrame(String iUserSettingsName, Map<String,Object> iFrameData, Component iNearFrame)
	{
        AddFrame(iUserSettingsName, iFrameData, iNearFrame, null, null);
        
	}        

    /**
     * Builds, registers and shows one more frame. Null iFrameData falls back to the shared default
     * map, which then also receives the name and view keys written below. Any error is shown to
     * the user and the frame is not made visible.
     */
    public void AddFrame(String iUserSettingsName, Map<String,Object> iFrameData, Component iNearFrame, String iDefaultView, String iDefaultSmartView)
	{
		try
		{
			// The new frame gets the same mode, proxies, plugin handler, extension and class
			// loader as the main frame, plus the ColAction factories.
			PL_TFrame iFrame = new PL_TFrame(iMode, iProxyProvider, iPluginHandler, iAppExtension, iClassLoader);

			// set the plugins offered in TaskManager actions column
			addTMColActionPlugInFactories(iFrame);
			
			iManager.IncrementActiveWindowCount();
			iFrame.addWindowListener( iManager );

			iFrame.SetParent(this);
			
			iFrame.init();

			if (iFrameData == null)
			{	// Use default settings
				iFrameData = getDefaultSettings();
			}
			
			// The settings name travels inside the frame settings; the optional view names
			// override the stored selections.
			iFrameData.put("UserSettingsName", iUserSettingsName);
			if( iDefaultView != null )
				iFrameData.put("SelectedView", iDefaultView);
			if( iDefaultSmartView != null )
				iFrameData.put("SelectedSmartView", iDefaultSmartView);
			iFrame.SetUserSettings(iFrameData);

			// Registering also updates the alone state of every open frame.
			RegisterFrame(iFrame);

			if (iNearFrame != null)
			{
				PL_TFrame iPilotFrame = null;
				if (iNearFrame instanceof PL_TFrame)
					iPilotFrame = (PL_TFrame) iNearFrame;
				
				// Next to a full-screen frame the new one takes its preferred size and is centred
				// on screen instead.
				if (iPilotFrame != null && iPilotFrame.isFullScreen())
				{
					iFrame.setSize(iFrame.getPreferredSize());
					iFrame.setLocationRelativeTo(null);
				}
				else if (iFrame.getExtendedState() == Frame.NORMAL)
				{
					iFrame.setLocationRelativeTo(iNearFrame);
					// When placement lands exactly on the near frame, the new frame is shifted by
					// that frame's top inset, or by 20 pixels if it is not a PL_TFrame; a near
					// frame at (100,100) with a top inset of 22 puts the new one at (122,122).
					if (iFrame.getLocation().equals(iNearFrame.getLocation()))
					{
						int iOffset = 20;
						if(iPilotFrame != null && iPilotFrame.getInsets() != null)
							iOffset = iPilotFrame.getInsets().top;
						iFrame.setLocation(iFrame.getLocation().x + iOffset,iFrame.getLocation().y + iOffset);
					}
				}
			}
			
			iFrame.setVisible(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Msg.error((Component) null, Loc.translate("pilot2.error.errorlaunch",e.getMessage()), e);
		}
	}

	/**
	 * Only removes a frame that is still registered; when exactly one remains it is told with
	 * YourAlone(true) that it is alone again.
	 */
	public void RemoveFrame(PL_TFrame iFrame)
	{
		if (iChildFrames.contains(iFrame))
		{
			iChildFrames.remove(iFrame);
			if (iChildFrames.size() == 1)
			{
				PL_TFrame iLastFrame = iChildFrames.get(0);
				iLastFrame.YourAlone(true);
			}
		}
	}
	
	/**
	 * Gets number of open frames
	 * @return the number of open frames
	 */
	public int getNumberOfFrames()
	{
		// Throws if no frame has been registered yet, since the list is created lazily.
		return iChildFrames.size();
	}
	
	/**
	 * Guarded by iExiting, so a call made while already exiting returns at once. The user may
	 * abort when documents are unsaved; otherwise layouts are saved, unregistered frames get a
	 * closing event, then each registered frame is closed.
	 */
	public synchronized void Exit()
	{
		if(iExiting)
			return;
		iExiting = true;
		// On abort the flag is cleared on a later event-queue turn rather than at once, so events
		// handled before then still see the application as exiting.
		if( !canExit() ) {
			// abort
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { iExiting = false; }
			});
			
			return;
		}
		// With the servers unreachable the process ends without saving layouts or logging off.
		if(iServersUnreachable)
		{
			System.exit(0);
		}

		if (iUserID != null)
			StoreUserSettings(iUserID);
		
		Frame[] iFrames = Frame.getFrames();
		if(iFrames != null)
		{
			for(int iFrameCpt = 0;iFrameCpt < iFrames.length;iFrameCpt++)
			{
				Frame iFrame = iFrames[iFrameCpt];
				// Displayable frames that are not registered Pilot frames receive a closing event
				// so they can close themselves.
				if(iFrame.isDisplayable() && !iChildFrames.contains(iFrame))
				{
					// send an event to the frame for them to know they need to close
					// themselves.
					iFrame.dispatchEvent(new WindowEvent(iFrame,WindowEvent.WINDOW_CLOSING));
				}
			}
		}
        
		if (iChildFrames != null)
		{
			// The loop ends only once each closing event has removed the frame from iChildFrames,
			// as CloseFrame does through RemoveFrame.
			while( !iChildFrames.isEmpty() )
			{
				PL_TFrame iFrame = iChildFrames.get(0);
				iFrame.dispatchEvent(new WindowEvent(iFrame,WindowEvent.WINDOW_CLOSING));
			}
		}

		closeViewerHandler();
		
		logoff();
		
		iExiting = false;
	}

	/**
	 * Saves one settings map per registered frame under the given name. Nothing is saved while
	 * servers are unreachable or when no frame is open. A frame whose settings throw is skipped,
	 * so the saved list can be shorter than the frame list.
	 */
	public void StoreUserSettings(String iUserSettingsName)
	{
		if(iServersUnreachable)
		{
			return;
		}
		if (iChildFrames != null && !iChildFrames.isEmpty())
		{
			Vector iSettings = new Vector();
			Enumeration<PL_TFrame> iFrames = iChildFrames.elements();
			while (iFrames.hasMoreElements())
			{
				PL_TFrame iFrame = iFrames.nextElement();
				
				try {
					iSettings.addElement(iFrame.GetUserSettings());
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			BG_IPreferences iPrefsObj = BG_TPreferences.getInstance();
			if(iPrefsObj instanceof GlobalPreferences)
			{
				// Global preferences are written into the first saved entry, the place start reads
				// them from.
				GlobalPreferences iGlobalPrefs = (GlobalPreferences) iPrefsObj;
				((Map<String,Object>) iSettings.get(0)).put("Global", iGlobalPrefs.getPreferences());				
			}
			
			try
			{
				// Save errors are shown to the user and do not stop the caller.
				PL_TViewsManager.SaveView(sCFSViewsPath, iUserSettingsName, iSettings);
			} catch( Exception e )
			{
				e.printStackTrace();
				Msg.error((Component) null,Loc.translate("pl.err.SAVE_VIEW",iUserSettingsName,e.getMessage()),e);
			}
		}
	}

	public boolean isExiting()
	{
		return iExiting;
	}
	
	/**
	 * Opens Views based on Vector of Sets of Views Settings info
	 * @param iSettings
	 */
	public void OpenViews(String iUserSettingsName, List<Map<String,Object>> iSettings)
	{
		// Matches stored layouts to open frames by index. With equal counts each frame is updated;
		// with more layouts, for example three layouts and two frames, both frames are updated and
		// AddFrame opens the third; with fewer, the extra frames are closed. A layout that fails
		// to apply is replaced by the default settings. A null list changes nothing.
		int iCurrentFrames = iChildFrames.size();

		if(iSettings != null)
		{
			int iNumberOfFrames = iSettings.size();
			
			if(iNumberOfFrames == iCurrentFrames)
			{	// Just update the frames we have
				for (int iFrameCpt = 0 ; iFrameCpt < iCurrentFrames; iFrameCpt++)
				{
					try
					{
						Map<String,Object> iSettingsObj = iSettings.get(iFrameCpt);
						iSettingsObj.put("UserSettingsName", iUserSettingsName);
						PL_TFrame iFrame = iChildFrames.get(iFrameCpt);
						iFrame.SetUserSettings(iSettingsObj);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						try
						{
							PL_TFrame iFrame = iChildFrames.get(iFrameCpt);
							// In the equal-count case the fallback is silent; the other two cases
							// also tell the user.
							iFrame.SetUserSettings(getDefaultSettings());
						}
						catch (Exception e2)
						{
			                e2.printStackTrace();
						}
					}
				}
			}
			else if(iNumberOfFrames > iCurrentFrames)
			{	// Update the current frames and create new for the rest
				for (int iFrameCpt = 0 ; iFrameCpt < iCurrentFrames; iFrameCpt++)
				{
					try
					{
						Map<String,Object> iSettingsObj = iSettings.get(iFrameCpt);
						iSettingsObj.put("UserSettingsName", iUserSettingsName);
						PL_TFrame iFrame = iChildFrames.get(iFrameCpt);
						iFrame.SetUserSettings(iSettingsObj);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						try
						{
							PL_TFrame iFrame = iChildFrames.get(iFrameCpt);
							iFrame.SetUserSettings(getDefaultSettings());
							Msg.error(iFrame,Loc.translate("pilot2.error.couldnotrefreshgui",e.toString()),e);
						}
						catch (Exception e2)
						{
			                e2.printStackTrace();
						}
					}
				}
				
				for (int iFrameCpt = iCurrentFrames ; iFrameCpt < iNumberOfFrames; iFrameCpt++)
				{	// Create new
					// New frames get no near frame, so they keep their own position.
					AddFrame(iUserSettingsName, iSettings.get(iFrameCpt),null);
				}
			}
			else
			{	// Update current frames and Close the remaing ones
				for (int iFrameCpt = 0 ; iFrameCpt < iNumberOfFrames; iFrameCpt++)
				{
					try
					{
						Map<String,Object> iSettingsObj = iSettings.get(iFrameCpt);
						iSettingsObj.put("UserSettingsName", iUserSettingsName);
						PL_TFrame iFrame = iChildFrames.get(iFrameCpt);
						iFrame.SetUserSettings(iSettingsObj);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						try
						{
							PL_TFrame iFrame = iChildFrames.get(iFrameCpt);
							iFrame.SetUserSettings(getDefaultSettings());
							Msg.error(iFrame,Loc.translate("pilot2.error.couldnotrefreshgui",e.toString()),e);
						}
						catch (Exception e2)
						{
							e2.printStackTrace();
						}
					}
				}
				// Keeps closing the frame at index iNumberOfFrames; the loop ends only if each
				// closing event removes that frame from iChildFrames.
				while (iChildFrames.size() > iNumberOfFrames)
				{
					PL_TFrame iFrame = iChildFrames.get(iNumberOfFrames);
					iFrame.dispatchEvent(new WindowEvent(iFrame,WindowEvent.WINDOW_CLOSING));
				}
			}
		}
	}

	/**
	 * Registers a new frame
	 * @param iFrame
	 */
	void RegisterFrame(PL_TFrame iFrame)
	{
		// Creates the list on first use. A single frame is told it is alone; as soon as there are
		// two or more, every frame, the earlier ones included, is told it is not.
		if (iChildFrames == null)
			iChildFrames = new Vector();
		iChildFrames.add(iFrame);
		if (iChildFrames.size() == 1)
		{	// Only one frame
			PL_TFrame iOneAndOnly = iChildFrames.get(0);
			iOneAndOnly.YourAlone(true);
		}
		else
		{	// Add close options to all frames
			Enumeration<PL_TFrame> iEnum = iChildFrames.elements();
			while (iEnum.hasMoreElements())
			{
				PL_TFrame iChild = iEnum.nextElement();
				iChild.YourAlone(false);
			}	
		}
	}
	
	/**
	 * On macOS the last window is hidden and stays registered unless the application is exiting;
	 * elsewhere closing the last window ends the process, after the user confirms when documents
	 * are unsaved.
	 */
	protected void CloseFrame(PL_TFrame iFrame)
	{
		// Lost servers make any close end the process without saving.
		if(iServersUnreachable)
		{
			System.exit(0);
		}
		
		if (!iExiting)
		{	// Only store if not exiting and it is the last frame (can also be called if a frame was opened and closed while starting app)
			// Layouts are saved only when the last frame closes outside Exit, since Exit saves
			// them itself.
			if (iChildFrames.size() == 1 && iUserID != null)
			{
				StoreUserSettings(iUserID);
			}
		}

		if( BG_TSystem.MAC_OS_X )
		{
			// if this is the last window and we're not exiting, we show the default menubar instance and freeze the window menu (it shows the opened windows)
			// otherwise, we close the frame and dispose the menubar
			
			if( iChildFrames.size() > 1 || iExiting )
			{
				// we just close the window
				RemoveFrame( iFrame );
				// On macOS, a close during Exit ends the process right after this frame is freed.
				iFrame.BGFree();
				if(iExiting)
				{
					closeViewerHandler();
					logoff();
					BG_TAppletFrame.ReportMissingImages();
					System.exit(0);				
				}
			}
			else
			{
				// close the non-default menubar and set the default menubar
				setDefaultMenuBar(iFrame);
				
				// freeze the window menu to the last window
				iDefaultMenuBar.GetWindowMenu().setDefaultFrame(iFrame);

				// when in full screen, hide the window only once the full screen mode was exited
				if(iFrame.isFullScreenSupported() && iFrame.isFullScreen()) {
					// A full-screen frame is taken out of full screen first; the listener hides it
					// once "fullScreen" turns false and removes itself after its first call either
					// way.
					iFrame.getRootPane().addPropertyChangeListener("fullScreen", new PropertyChangeListener() {
						public void propertyChange( PropertyChangeEvent event ) {
							if(Boolean.FALSE.equals(event.getNewValue()))
							{
								System.out.println("Setting the last window hidden after full screen mode was exited.");
								iFrame.setVisible(false);
							}
							
							iFrame.getRootPane().removePropertyChangeListener("fullScreen", this);
						}
					});
					iFrame.setFullScreen(false);
				} else {
					iFrame.setVisible(false);
				}
			}
		}
		else
		{
			if (iChildFrames.size() == 1)
			{
				// Declining the unsaved-documents prompt keeps the last window open.
				if( !iExiting && !canExit() )
				{
					return;
				}
			}
			
			// we just close the window
			RemoveFrame(iFrame);
			iFrame.BGFree();
			// Outside macOS the process ends once the last registered frame is removed.
			if( iChildFrames.size() == 0 )
			{
				closeViewerHandler();
				logoff();
				BG_TAppletFrame.ReportMissingImages();
				System.exit(0);
			}
		}
	}

	private void SetServersUnreachable()
	{
		iServersUnreachable = true;
	}
	
	protected boolean ServersUnreachable()
	{
		return iServersUnreachable;
	}

	/**
	 * Runs the logon dialog and the setup needed before it: frame manager, parameters,
	 * localization databases, help and configuration managers, update and diagnostics handlers.
	 */
	private void logon(String[] iParams) throws Exception
	{
		// Create the application client...
		// Do the logon
		iManager = super.init("com.ralletor.bg.core.server.ui.pilot2.view.PL_TFrame");
		// Command-line parameters are turned into properties before the mode and version are
		// printed.
		setParameters(PropertyCatcher.CatchProperties(iParams));
		
		// Print version and mode information.
	
		System.out.println("Running in mode: " + iMode);
		System.out.println("Version: " + BG_TBuildInfo.GetMajorVersion() + " " + BG_TBuildInfo.GetBuildNumber());
	
		// Add some databases
	
		Loc.addDatabase("pilot2");
		Loc.addDatabase("applications");
		Loc.addDatabase("tasks");
		Loc.addDatabase("softwareupdate_clientapps");		

		BG_THelpManager.setInstance(new PL_THelpManager());
		CFS_TManager.setInstance(new PL_TConfigureManager());
        
        // initialize later sets its server host and tunneling, and checkForUpdates runs at the end
        // of initialize.
        iUpdateHandler = new PilotUpdateHandler();
        
        this.setDiagnosticsHandler(new PilotDiagnosticsHandler());
        
		// Save Locale to check for change after logon
		Locale iLocale = Locale.getDefault();

		//show enduser name/pswd dlg

		if(UserInfo.UseAELook(false))
		{
			// The look decides only the dialog title; the remaining arguments are the same in both
			// branches.
			logon(Loc.translate("pl.title"), "flbspilot", "pilot.launch", "flbspilot_cn");
		}
		else
		{
			logon(Loc.translate("plffe.title"), "flbspilot", "pilot.launch", "flbspilot_cn");
		}

		// Alerts are fed from the event broker listener, and the notify proxy gets the handler's
		// listening point.
		BG_TAlertHandler iHandler = BG_TAlertHandler.GetInstance();
		iHandler.SetProducer(BG_TEBListener.GetInstance());
		NTF_TProxy.SetCBvE(iHandler.GetListeningPoint());

		// If logon changed the default locale, the databases are added again after it.
		if( !iLocale.equals( Locale.getDefault() ) )
		{
			Loc.addDatabase("pilot2");
			Loc.addDatabase("applications");
			Loc.addDatabase("tasks");
			Loc.addDatabase("softwareupdate_clientapps");
		}
	}

	/**
	 * Builds everything that needs a logged-on user, ending with the main frame and the
	 * connection, authentication and inactivity handlers. Steps guarded by their own try blocks
	 * only print failures; an exception from an unguarded step aborts startup through main.
	 */
	private void initialize() throws Exception
	{
		BG_TEBListener.GetInstance().setWatcherEnabled( false );

		BG_TEBListener.GetInstance().setConnectionMonitoringEnabled( true );
		
		// The update handler needs the logon server host and tunneling setting that exist only
		// after logon.
		iUpdateHandler.setServerHost(UserInfo.GetLogonServer().GetHost());
		iUpdateHandler.setTunnelingEnabled(UserInfo.GetLogonServer().IsTunnelingEnabled());
        
		System.out.println("Main BS node : " + getServerHost() );
	
		// Replaces the provisional identification set in main with the logged-on user ID.
		BGM_TClient.SetClientIdentification("Pilot-" + UserInfo.Who().GetUserId());
	
		PL_TFrameContext.SetUser(UserInfo.Who());
		
		// Plugins and the extension class are read below this path.
		String iPluginsBaseCFSPath = sCFSPath + "/" + iMode;

		// The provider is also installed as the default resource container, so lookups through
		// BG_TResourceContainer get the proxies registered here, including the viewer handler.
		iProxyProvider = new PL_TProxyProvider(getServerHost());
	
        iProxyProvider.RegisterResource(Logon_TProxy.class.getCanonicalName(), UserInfo.GetLogonServer());
        
        PL_TPreferenceModel.getInstance().SetELMProxy(iProxyProvider.GetElemServerProxy());
        PL_TPreferenceModel.getInstance().SetCFSProxy(iProxyProvider.GetConfigServerProxy());
        // Preference model and mail sender share the provider's configuration proxy.
        M_TMailSendMgr.setCFSProxy(iProxyProvider.GetConfigServerProxy());
        
		// initialize the Viewer handler
		iProxyProvider.RegisterResource(PL_TViewerHandler.class.getCanonicalName(), createViewerHandler(iProxyProvider));
	
		// set the default resource container
		BG_TResourceContainer.setInstance( iProxyProvider );
	
		// if required, open the network monitoring console
		if( "1".equals( System.getProperty("pilot.openNetworkMonitor")) )
			S_TNetworkMonitor.showNetworkMonitor( iProxyProvider );
	
		// if required, install events listener (which logs them on the screen)
		if( "1".equals( BGUtilities.GetString("pilot.eventslogging", "0") ) )
		{
			// Every broker event is printed only when "pilot.eventslogging" reads "1".
			BG_TEBListener.GetInstance().AddEBListener( new EventHandler() );
		}
		
		try
		{
			// A non-numeric value is printed and leaves the timeout at 0, which keeps auto-logoff
			// off.
			iInactivityTimeout = Integer.parseInt( BGUtilities.GetString("pilot.inactivity.timeout", "0") );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		// initialize the CFS cache for Pilot
		CFS_TProxy iProxy = iProxyProvider.GetConfigServerProxy();

		// The configuration server's own tree under Resources, in lower case, is cached along with
		// the fixed paths below.
		String cacheSourcePath = "Resources/" + iProxy.GetServerTreeName().toLowerCase();
		
		iProxy.addCacheabledPath( "Tools/PilotPlus/Default" );
		iProxy.addCacheabledPath( "Devices/Classes" );
		iProxy.addCacheabledPath( "Resources/FileSelector" );
		iProxy.addCacheabledPath( "Resources/PilotPlus/FileSelector" );
		iProxy.addCacheabledPath( "Resources/UserAccessRights" );
		iProxy.addCacheabledPath( "Resources/UARDependencies" );
		iProxy.addCacheabledPath( "FastTrack/Configuration" );
		iProxy.addCacheabledPath( "Servers/Viewer/Properties" );
		iProxy.addCacheabledPath( cacheSourcePath );

		BG_EUARException.setCFSProxy( iProxy );
	
		// Permission checks use the same configuration proxy and the logon server.
		BG_TPerm.setCFSProxy( iProxyProvider.GetConfigServerProxy() );
		BG_TPerm.setLogonProxy( UserInfo.GetLogonServer() );
	
		// create the pilot plugins
		iPluginHandler = new PL_TPluginHandler(iProxyProvider, iPluginsBaseCFSPath);
		
		// add the localization databases
		try 
		{
			// Each child name under the pilot localization tree is added as a database; a missing
			// tree is printed and skipped.
			BG_TTree iLocalizationTree = (BG_TTree) iProxy.Get("Resources/Localization/pilot");
			String[] iLocalizationList = iLocalizationTree.GetChildrenList();
			if (iLocalizationList != null)
			{
				for (int iLocalCpt = 0; iLocalCpt < iLocalizationList.length ; iLocalCpt++)
				{
					Loc.addDatabase(iLocalizationList[iLocalCpt]);
				}
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
		// initialize external command handler
		try
		{
			iExtCmdHandler.setProducer( BG_TEBListener.GetInstance() );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	
		// initialize the BGMD shutdown handler
		installMasterShutdownHandler();
		
		// initialize the Licenses changed handler
		installLicensesChangedHandler();
		
		if(BG_TNotificationCenter.getInstance().isSupported())
		{
			BG_TEBListener.GetInstance().AddEBListener( new TodoUpdateHandler() );
			
			BG_TNotificationCenter.getInstance().addNotificationListener(new NotificationHandler());
		}
		
		// Order matters from here: the main frame takes the extension in its constructor, the
		// factory array must exist before addTMColActionPlugInFactories walks it, and the update
		// check runs after both.
		iAppExtension = createAppExtension( iPluginsBaseCFSPath );
		
		// set the SmartName interactive editor (implementation specific to Pilot)
		SN_TDlg.setDefaultEditor( new SmartNameEditor() );
		
		// install the classes for implementing the interactive parts of the ColAction plug ins in the TaskManager
		installTMColActionPlugInFactories();

		// create the main frame
		iFrame = new PL_TFrame(iMode, iProxyProvider, iPluginHandler, iAppExtension, iClassLoader);

		// add the ColActionPlugInFactories to the main frame
		addTMColActionPlugInFactories( iFrame );
		
		// check for pilot updates after the TaskManager ColActionPlugInFactories were installed
		((PilotUpdateHandler) iUpdateHandler).checkForUpdates();
		
		// RPC responses that signal an expired session start re-authentication; broker connection
		// loss and broker failures are watched next.
		BGM_TClient.addInvocationListener(new AuthenticationFailureHandler());
		
		BG_TEBListener.GetInstance().addConnectionListener(new EventBrokerConnectionHandler());
		
		BG_TEBListener.GetInstance().addFailureListener(new ConnectionFailureHandler());
		
		if(iInactivityTimeout > 0)
		{
			// Only key and mouse events count as user activity.
			Toolkit.getDefaultToolkit().addAWTEventListener(new UserActivityEventHandler(), AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
			// One-shot timer; AutoLogoffHandler re-arms it on every firing, so checks continue for
			// the whole session.
			iAutoLogoffTimer = new Timer(iInactivityTimeout * 1000, new AutoLogoffHandler());
			iAutoLogoffTimer.setRepeats(false);
			iAutoLogoffTimer.start();
		}
	}
	
	private void setServersReachable() {
		iServersUnreachable = false;
	}
	
	/**
	 * Cached after the first call. The first system-default layout is used when present; otherwise
	 * a small map with mode "CM" and navigation bar, tasks and toolbar shown.
	 */
	private Map<String,Object> getDefaultSettings()
	{
		if(sDefaultSettings == null)
		{
			List lViews = PL_TViewsManager.RetrieveView(sCFSViewsPath, PL_TViewsManager.sSystemDefault);
			if( lViews != null && !lViews.isEmpty() )
				sDefaultSettings = (Map<String,Object>) lViews.get(0);

			// system default not found, use hardcoded default settings
			if(sDefaultSettings == null)
			{
				sDefaultSettings = new Hashtable<String, Object>();
				sDefaultSettings.put("Mode","CM");
				sDefaultSettings.put("viewnavbar",Boolean.TRUE);
				sDefaultSettings.put("viewtasks",Boolean.TRUE);
				sDefaultSettings.put("viewtoolbar",Boolean.TRUE);
			}
		}
		
		return sDefaultSettings;
	}
	
	/**
	 * Loads the class through the Pilot class loader when there is one and creates it with its
	 * no-argument constructor. Any failure is printed and yields null, which
	 * addTMColActionPlugInFactories skips.
	 */
	private TM_IColActionPlugInFactory createTMColActionPlugInFactory( String iClassName )
	{
		TM_IColActionPlugInFactory iFactory = null;

		try
		{
			Class iFactoryClass = null;
			if(iClassLoader != null)
			{
				iFactoryClass = iClassLoader.loadClass(iClassName);
			}
			else
			{
				iFactoryClass = Class.forName(iClassName);
			}

			if( iFactoryClass != null )
			{
				iFactory = (TM_IColActionPlugInFactory) iFactoryClass.newInstance();
				iFactory.SetProxyProvider(iProxyProvider);
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		return iFactory;
	}
		
	/**
	 * Adds a filter for "BGMD" events and the handler to the shared listener; errors are printed
	 * and startup continues without it.
	 */
	private void installMasterShutdownHandler()
	{
		try
		{
			Hashtable iMasterShutdownPrototype = new Hashtable(1);
			iMasterShutdownPrototype.put("Type", "BGMD" );
			
			MasterShutdownHandler iMasterShutdownHandler = new MasterShutdownHandler();
			
			BG_TEBListener iEBListener = BG_TEBListener.GetInstance();
			iEBListener.AddFilter(iMasterShutdownPrototype) ;
			iEBListener.AddEBListener(iMasterShutdownHandler);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern for "LogonServer" events, which carry licence changes.
	 */
	private void installLicensesChangedHandler()
	{
		try
		{
			Hashtable iPrototype = new Hashtable(1);
			iPrototype.put("Type", "LogonServer" );
			
			LicensesChangedHandler iHandler = new LicensesChangedHandler();
			
			BG_TEBListener iEBListener = BG_TEBListener.GetInstance();
			iEBListener.AddFilter(iPrototype) ;
			iEBListener.AddEBListener(iHandler);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void installTMColActionPlugInFactories()
	{
		// Three fixed slots; a slot stays null when its class cannot be loaded.
		iTMColActionPlugInFactories = new TM_IColActionPlugInFactory[3]; // have room for 3 plug ins for now
		
		iTMColActionPlugInFactories[0] = createTMColActionPlugInFactory( "com.dorviza.wfs.bs.pilot.WFS_TTMColActionPlugInFactory" );
		iTMColActionPlugInFactories[1] = createTMColActionPlugInFactory( "com.ralletor.bg.core.server.todo.todolist.TD_TTMColActionPlugInFactory" );
		iTMColActionPlugInFactories[2] = createTMColActionPlugInFactory( "com.ralletor.bg.core.server.ui.pilot2.plugins.milestone.PL_TTMColActionPlugInFactory" );
	}

	/**
	 * Must follow installTMColActionPlugInFactories, since it reads the array without checking it
	 * for null.
	 */
	private void addTMColActionPlugInFactories( PL_TFrame iFrame )
	{
		for( int i = 0; i < iTMColActionPlugInFactories.length; i++ )
			if( iTMColActionPlugInFactories[i] != null )
				iFrame.addTMColActionPlugInFactory( iTMColActionPlugInFactories[i] );
	}

	/**
	 * Frees the viewer handler registered in initialize; errors are printed so shutdown continues.
	 */
	private void closeViewerHandler()
	{
		// close the Viewer resources
		try
		{
			iProxyProvider.getResource(PL_TViewerHandler.class).BGFree();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The macOS application class is reached by reflection so this code loads on other systems; on
	 * any failure the default menu bar is not installed and the error is printed.
	 */
	private void setDefaultMenuBar( PL_TFrame iFrame )
	{
		iDefaultMenuBar = iFrame.createDefaultMenuBar();
		
		try
		{
			Class iAppClass = Class.forName( "com.apple.eawt.Application" );
			Method iMethodGetApplication = iAppClass.getMethod( "getApplication" );
			Method iMethodSetDefaultMenuBar = iAppClass.getMethod( "setDefaultMenuBar", new Class[] { JMenuBar.class } );
			iMethodSetDefaultMenuBar.invoke( iMethodGetApplication.invoke( null ), new Object[] { iDefaultMenuBar } );
		}
		catch( Exception exc )
		{
			exc.printStackTrace();
		}
	}
	

	private class TodoBadgeIconUpdateHandler implements TDV_ITodoUpdateListener
	{
		public void SetTodoCount(int iTodoCount)
		{
			setDockIconBadge(iTodoCount);
		}
	}	
	
	/**
	 * Localized version caption followed by the major version.
	 */
	private static String getVersion() {
		return Loc.translate("applications.caption.Version") + BG_TBuildInfo.GetMajorVersion();
	}

	/**
	 * Create a loading splash screen with appropriate localized string and version number.
	 * 
	 * @return Return a TWelcome window to be displayed while loading system
	 */
	private static Window createSplashScreen() 
	{
		// The look picks title and image. On Windows with per-pixel translucency the window is
		// made non-opaque with a drop shadow, otherwise a one-pixel gray border is used; other
		// systems keep the window as built.
		BG_TWelcomeWindow iWelcome = null;

		String iVersion = getVersion();
		if (UserInfo.UseAELook(true))
		{
			iWelcome = new BG_TWelcomeWindow(null, Loc.translate("pl.title"), iVersion,new BG_TImageIcon("backstage_pilot"),true);
		}
		else
		{
			iWelcome = new BG_TWelcomeWindow(null, Loc.translate("plffe.title"), iVersion,new BG_TImageIcon("Flexo-Front-End-Pilot"),true);
		}
		
		if (BG_TSystem.WINDOWS) {
			if (BG_TSwingUtilities.isPerpixelTranslucencySupported(iWelcome.getGraphicsConfiguration())) {
				
				BG_TSwingUtilities.setWindowOpaque(iWelcome, false);
				JRootPane rootPane = iWelcome.getRootPane();
				rootPane.setBorder(new BG_TDropShadowBorder());
			} else {
				iWelcome.getRootPane().setBorder(new MatteBorder(1, 1, 1, 1, Color.GRAY));
			}
			
			iWelcome.pack();
		}
		
		return iWelcome;
	}
	
	/**
	 * Gets user agent information for Pilot.
	 * 
	 * <p>
	 * The user agent is defined as:
	 * </p>
	 *
	 * <pre>
	 * User-Agent = Pilot/%VERSION% Java/%JREVERSION% (%OS_INFO%)
	 * </pre>
	 * 
	 * <p>
	 * <code>%VERSION%</code> represents the Pilot version used in the form
	 * <code>%MAJOR%_%BUILD%</code>. The Pilot version will, for instance, be
	 * listed as <code>12.0_65655</code>.
	 * </p>
	 * <p>
	 * <code>%JREVERSION%</code> represent's the user's Java version in the form
	 * <code>%MAJOR%.%MINOR%.xx%</code>. The Java version will, for instance, be
	 * listed as <code>1.6.0_19</code>.
	 * </p>
	 * <p>
	 * <code>%OS_INFO%</code> represents the user's Operating System information.
	 * The OS name and version number will be returned as a String in the form
	 * <code>%OS% %VERSION%</code>. The OS info will, for instance, be listed as
	 * <code>Windows 7 6.1</code>.
	 * </p>
	 * 
	 * <p>
	 * Example: <code>Pilot/12.0_33 Java/1.6.0_19 (Windows 7 6.1)</code>
	 * </p>
	 * 
	 * @return The Pilot user agent field (as described above).
	 */
	private static String getPilotUserAgent() {
		String iJREVersion = System.getProperty("java.version");
		String iOSInfo = System.getProperty("os.name") + " " + System.getProperty("os.version");
		String iPilotVersion = BG_TBuildInfo.GetMajorVersion() + "_" + BG_TBuildInfo.GetBuildNumber();
		
		return "Pilot/" + iPilotVersion + " Java/" + iJREVersion + " (" + iOSInfo + ")";
	}

	/**
	 * Fired by the four-second timers; does nothing if the servers became reachable in the
	 * meantime, so a short outage produces no prompt.
	 */
	private class RequestRestartAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent arg0)
		{
			if( !ServersUnreachable() )
				return;
			
			requestRestart(Loc.translate("p.message.SERVER_CONNECTION_LOST"), Loc.translate("p.info.SERVER_CONNECTION_LOST"));
		}
	}
	
	/**
	 * Carries one external command to the event thread; only "SetCtxForFile" is understood, other
	 * names are printed.
	 */
	private class ExternalCommandExecutor implements Runnable
	{
		private Hashtable iExtCmd;
		public ExternalCommandExecutor( Hashtable iCmd )
		{
			iExtCmd = iCmd;
		}
		
		public void run()
		{	// This is a command to Pilot
			if (iExtCmd != null)
			{
				String iCmd = (String) iExtCmd.get("CMD");
				if(iCmd != null)
				{
					if( iCmd.equals( "SetCtxForFile" ))
					{
						// The file to select is passed under "url" as a BG_TURL.
						BG_TURL iFeature = (BG_TURL) iExtCmd.get("url");
						setContextForFile(iFeature);
					}
					else
					{
						System.out.println("EC: unknown command " + iCmd);
					}
				}
			}
		}
	}
	
	/**
	 * Listens for "Pilot_EC" events and accepts one only when its "Recipients" table has this
	 * machine's address or lower-cased host name as a key.
	 */
	private class ExternalCommandHandler implements EB_IHandler
	{
		private String iType;
		private String iHostIP;
		private String iHostName;
		
		public ExternalCommandHandler()
		{
			iType = "Pilot_EC";
			
			try
			{
				// A failed lookup leaves both fields null, and then no command is ever accepted.
				InetAddress iAddress = InetAddress.getLocalHost();
				iHostIP = iAddress.getHostAddress();
				iHostName = iAddress.getHostName();
				if(iHostName != null )
				{
					iHostName = iHostName.toLowerCase();
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Adds the type filter and sets this object as the listener's handler.
		 */
		public void setProducer( EB_TListener iEBL ) throws Exception
		{
			System.out.println("EC listening for <" + iHostIP + "> and <" + iHostName + ">");
			
			Hashtable iFilter = new Hashtable(1);
			iFilter.put("Type", iType );
			iEBL.AddFilter(iFilter);
			
			iEBL.SetHandler(this);
		}
		
		public void HandleEvent(Hashtable iParams)
		{
			boolean iMine = false;
			if( iType.equals( iParams.get("Type") ))
			{
				Hashtable iRecipients = (Hashtable) iParams.get("Recipients");
				if( iRecipients != null )
				{
					if( iHostIP != null )
						iMine = iRecipients.containsKey( iHostIP );
					// The name is tried only when the address did not match; since it is
					// lower-cased, recipients must list names in lower case.
					if( !iMine && iHostName != null )
						iMine = iRecipients.containsKey( iHostName );
				}
			}
			
			// if this is my ec
			if(iMine)
			{
				// The command table under "EC" is handed to the event thread.
				Hashtable iECInfos = (Hashtable) iParams.get("EC");
				if( iECInfos != null )
					submitExternalCommand( iECInfos );
			}
		}
	}
	
	private void submitExternalCommand( Hashtable iCmd )
	{
		System.out.println("Received External command:");
		SwingUtilities.invokeLater(new ExternalCommandExecutor(iCmd));
	}
	
	/**
	 * Counts visible BG_TFrame windows with unsaved changes; with none it returns true without
	 * asking. One gives a singular message, more a message with the count, and any answer other
	 * than Yes returns false.
	 */
	private boolean canExit() {
		// check for unsaved modifications
		int iAEPageViewDirtyCount = 0;
		for( Frame iFrame : Frame.getFrames() )
		{
			if( iFrame instanceof BG_TFrame ) {
				if( ((BG_TFrame)iFrame).isDirty() && ((BG_TFrame)iFrame).isVisible())
					iAEPageViewDirtyCount++;
			}
		}
		
		if(iAEPageViewDirtyCount > 0)
		{
			String iMessage = null;
			if ( iAEPageViewDirtyCount == 1 )
				iMessage = Loc.translate("pilot2.info.quit.dirtydocument");
			else
				iMessage = Loc.translate("pilot2.info.quit.dirtydocuments",iAEPageViewDirtyCount);
				
			if( Msg.yesc( getFrame(), Loc.translate("pilot2.message.quit"), iMessage, Loc.translate("pilot2.button.quit"),null, true ) != Msg.YES )
			{
				// abort
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Logs the user in again after a session is lost. Servers are flagged unreachable and the
	 * broker stopped before authenticate runs; then the broker reconnects, and only a successful
	 * reconnect clears the flag. A failed reconnect leads to the restart prompt.
	 */
	private void requestAuthentication()
	{
		if(iAuthenticating)
			return;
		
        SetServersUnreachable();

		if(iRestartRequestDialog != null)
		{
			// An open restart prompt is dismissed with yesToAll, which requestRestart treats as no
			// action.
			iRestartRequestDialog.yesToAll();
		}
		
        try
        {
        	BG_TEBListener.GetInstance().Stop();
        }
        catch(Exception e)
        {
        	// pay no attention
        	e.printStackTrace();
        }
		// The flag covers only the authenticate call and is cleared in finally even if it throws.
		iAuthenticating = true;
		try
		{
			authenticate();
		}
		finally
		{
			iAuthenticating = false;
		}        
        try
        {
        	BG_TEBListener.GetInstance().Reconnect();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	requestRestart(Loc.translate("p.message.SERVER_CONNECTION_LOST"), Loc.translate("p.info.SERVER_CONNECTION_LOST"));
            return;
        }
        
        setServersReachable();
	}
	
	private void requestRestart(String iMessage, String iInfo)
	{
		requestRestart(iMessage, iInfo, false);
	}
	
	/**
	 * Shows a relaunch prompt over the active window. Relaunch starts a new process and exits; the
	 * second button quits or, with iContinue, means later. yesToAll from another path closes it
	 * with no action. Closing it any other way exits unless iContinue is set or
	 * "pilot.restartdismissible" is "1".
	 */
	private void requestRestart(String iMessage, String iInfo, boolean iContinue)
	{
		if(iAuthenticating)
			return;
		
		Window iActive = GetActiveWindow();
		BG_TAlertDialog iDlg = new BG_TAlertDialog(iActive);
		iDlg.setMessage(iMessage);
		iDlg.setInfo(iInfo);
		iDlg.setDefaultButton(null);

		iDlg.getYesButton().setText(Loc.translate("p.button.RELAUNCH"));
		// The second button reads Later when continuing is allowed and Quit otherwise.
		iDlg.getNoButton().setText(iContinue ? Loc.translate("p.button.LATER") : Loc.translate("p.button.QUIT"));
		iDlg.getYesButton().setVisible(true);
		iDlg.getNoButton().setVisible(true);

		iDlg.pack();
		iDlg.setLocationRelativeTo(null);
		// The field holds the dialog only while setVisible runs, so other paths can dismiss it
		// with yesToAll.
		iRestartRequestDialog = iDlg;
		iDlg.setVisible(true);
		iRestartRequestDialog = null;

		if(BG_TOptionPane.Option.YES.equals(iDlg.getOption()))
		{
			try
			{
				// If launching fails the exception is printed and this process keeps running.
				restart();
			}
			catch(IOException e)
			{
				// No exit if we failed restart
				e.printStackTrace();
			}
		}
		else if(BG_TOptionPane.Option.YES_TO_ALL.equals(iDlg.getOption()))
		{
			// dialog closing triggered by connection restored, do nothing
		}
		else if(BG_TOptionPane.Option.NO.equals(iDlg.getOption()))
		{
			if(!iContinue)
			{
				//  QUIT
				try
				{
					// On Quit the broker is stopped before the process ends; a stop failure does
					// not prevent the exit.
					BG_TEBListener.GetInstance().Stop();
				}
				catch(Exception e)
				{
					// pay no attention
					e.printStackTrace();
				}
				System.exit(0);
			}
			else
			{
				// LATER
			}
		}
		else
		{
			// closed without further ado: in case it was a fatal dialog, bravely march on
			if(!iContinue)
			{
				if(!"1".equals( System.getProperty("pilot.restartdismissible") ))
					System.exit(0);
			}
		}
	}
	
	/**
	 * Starts the new process, then exits this one. On macOS the open command becomes one shell
	 * line: arguments with spaces are quoted, "-n" is appended, and bash runs it after a
	 * one-second sleep. For example open, -a and "/Apps/Pilot X.app" become: sleep 1; open -a
	 * "/Apps/Pilot X.app" -n.
	 */
	private void restart() throws IOException
	{
        List<String> iLaunchInfo = new ArrayList<String>(Arrays.asList(getLaunchPilotCommand()));
        
        if(BG_TSystem.MAC_OS_X)
        {
        	StringBuilder iAppLaunchCommand = new StringBuilder();
        	for(String iInfo : iLaunchInfo)
        	{
        		if(iInfo.contains(" "))
        		{
        			iAppLaunchCommand.append("\"").append(iInfo).append("\"");
        		}
        		else
        		{
        			iAppLaunchCommand.append(iInfo);
        		}
        		iAppLaunchCommand.append(" ");
        	}
        	
        	// Makes open start a separate instance instead of reusing the running one.
        	iAppLaunchCommand.append("-n"); // forces open to launch separate instances of the pilot.app.
        	
        	iLaunchInfo.clear();
        	iLaunchInfo.add("bash");
        	iLaunchInfo.add("-c");
        	iLaunchInfo.add("sleep 1; " + iAppLaunchCommand.toString());
        }
        
        System.out.println("restarting pilot using command: " + iLaunchInfo);

		// launch new instance BEFORE terminating ourselves!
		new ProcessBuilder(iLaunchInfo).start();					
    	System.exit(0);
	}

	/**
	 * Points the first registered frame at the job containing the file and selects the file there.
	 * InsideJob returns a Boolean at index 0 and, when the file is inside a job, the job ID at
	 * index 2; otherwise OpenJob receives null. Errors are printed.
	 */
	private void setContextForFile(BG_TURL iFeature)
	{
		// retrieve context, if any
		System.out.println("Setting Context for file:" + iFeature.toString2());
		try
		{
			Vector iInsideJob = iProxyProvider.GetJobProxy().InsideJob( iFeature, true, true );
			Boolean iIsInsideJob = (Boolean) iInsideJob.elementAt(0);
			String JobID = null;
			if( iIsInsideJob.booleanValue() == true )
			{
				JobID = (String) iInsideJob.elementAt(2);
			}
			PL_TFrame iPF = iChildFrames.get(0);
			PL_TFrameContext iFrameCtx = iPF.GetFrameContext();
			iFrameCtx.OpenJob(JobID);

			boolean iSelectPlugIn = true;
			PL_IPlugin iCurrentPlugIn = iPF.getSelectedPlugin();
			
			if( iCurrentPlugIn != null)
			{
				String iPlugInClassName = iCurrentPlugIn.getClass().getName();
				// A current plugin whose class name contains "PageView" after its first character
				// stays selected; any other plugin is replaced by the file plugin.
				if(iPlugInClassName.indexOf("PageView") > 0)
				{
					iSelectPlugIn = false;
				}
			}

			if( iSelectPlugIn )
			{
				iPF.SelectPlugin("com.ralletor.bg.core.server.ui.tgf.TGFS_TPilotPlugIn");
			}
			
			// Event with operation "SelectFile" and the file URL, sent through the frame context.
			Hashtable iDSParams = new Hashtable(4);
			iDSParams.put("Operation", "SelectFile");
			iDSParams.put("url",iFeature);
			
			iFrameCtx.SendEvent(iDSParams);
			
			// The frame is raised so the user sees the selection.
			iPF.toFront();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a class name from "<base>/Application/Class" in the configuration server. If unset,
	 * the default extension is used; if set, the class is created with the configuration proxy and
	 * that key. A load failure returns null, which DoAbout checks for.
	 */
	private PL_IAppExtension createAppExtension( String iPluginsBaseCFSPath )
	{
		PL_IAppExtension iExt = null;
		
		String iCFSKey = iPluginsBaseCFSPath + "/Application/Class";
		String iAppExtObjDesc = null;
		CFS_TProxy iCFSProxy = null;
		
		try
		{
			iCFSProxy = iProxyProvider.GetConfigServerProxy();
			iAppExtObjDesc = (String) iCFSProxy.Get( iCFSKey );
		}
		catch( CFS_TProxy.CFS_EValueNotSet cfsExc )
		{ /* nothing to do */ }
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		try
		{
			if( iAppExtObjDesc != null )
			{
				System.out.println( "Loading Application extension class " + iAppExtObjDesc );
				
				iExt = (PL_IAppExtension) PL_TClassLoader.LoadObject4Class(iClassLoader, iAppExtObjDesc,
				      new Class[] { CFS_TProxy.class, String.class }, new Object[] { iCFSProxy, iCFSKey });
			}
			else
				iExt = new DefaultAppExtension();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		return iExt;
	}
	
	private Path getLegalNoticesPath()
	{
		// Resolved from the classes folder, one level up into dat/license, then normalized.
		return getClassesFolder().toPath().resolve("../dat/license/TextInSoftware.txt").normalize();
	}

	/**
	 * File name used to find the installed client application for relaunch and updates.
	 */
	private String getPilotAppName()
	{
		if (BG_TSystem.MAC_OS_X)
		{
			return "Pilot " + BG_TBuildInfo.GetVersionLabel() + ".app";
        }
        else
        {
			return "pilot2.jar";
        }
	}

	/**
	 * On macOS the app is opened by path. Elsewhere javaw.exe from the running JVM's library
	 * folder is used when it exists, else "java", followed by the current JVM input arguments so
	 * the new process gets the same options, then -jar and the application jar.
	 */
	private String[] getLaunchPilotCommand()
	{
		File iClientAppFile = SU_TClientAppUtils.getClientAppFile(getPilotAppName());
			
        if (BG_TSystem.MAC_OS_X)
        {
			return new String[] {"open", "-a", iClientAppFile.getAbsolutePath()};
        }
        else
        {
			final String iLibraryPath = System.getProperty("sun.boot.library.path");
			final File iJavaW = new File(iLibraryPath, "javaw.exe");
			final List<String> iArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();

			final List<String> iCommand = new ArrayList<String>();
			iCommand.add(iJavaW.exists() ? iJavaW.getAbsolutePath() : "java");
			iCommand.addAll(iArguments);
			iCommand.add("-jar");
			iCommand.add(iClientAppFile.getAbsolutePath());

			return iCommand.toArray(new String[]{});
        }
	}
	
	/**
	 * Prefers a visible PL_TFrame, then any PL_TFrame, in the order Frame.getFrames returns them;
	 * null when there is none.
	 */
	private PL_TFrame getFrame()
	{
		for( Frame iFrame : Frame.getFrames() )
		{
			if( iFrame.isVisible() && (iFrame instanceof PL_TFrame) )
			{
				return (PL_TFrame) iFrame;
			}
		}
		for( Frame iFrame : Frame.getFrames() )
		{
			if( iFrame instanceof PL_TFrame )
			{
				return (PL_TFrame) iFrame;
			}
		}
		
		return null;
	}

	private PL_TViewerHandler createViewerHandler( PL_TProxyProvider iProxyProvider )
	{
		// Handler and support object both receive the proxy provider.
		PL_TViewerHandler iVH = new PL_TViewerHandler( createViewerSupport( iProxyProvider ) );
		
		iVH.SetProxyProvider(iProxyProvider);
		return iVH;
	}
	
	private PL_TViewerSupport createViewerSupport( PL_TProxyProvider iProxyProvider )
	{
		// The four unit preferences are pushed in once with an empty old value so the viewer
		// starts with the user's settings, then it is registered for later changes.
		Object iDU = PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT" );
		Object iDP = PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC" );
		Object iRU = PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RESOLUTION_UNIT" );
		Object iRUL = PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RULING_UNIT" );

		PL_TViewerSupport iVS = new PL_TViewerSupport();
		iVS.SetProxyProvider(iProxyProvider);
		
		iVS.preferenceChanged("DIST_UNIT", iDU, "" );
		iVS.preferenceChanged("DIST_PREC", iDP, "" );
		iVS.preferenceChanged("RESOLUTION_UNIT", iRU, "" );
		iVS.preferenceChanged("RULING_UNIT", iRUL, "" );
		
		PL_TPreferenceModel.getInstance().addPreferenceListener(iVS);
		
		return iVS;
	}
	
	/**
	 * Prints every broker event; the action shown is the first present of "Operation", "Action",
	 * "Op", "CDID-Code" and "payloadType", as text.
	 */
	private static class EventHandler implements EB_IHandler
	{
		public void HandleEvent( Hashtable iEvt )
		{
			if( iEvt == null )
				return;
			
			Object iType = iEvt.get("Type");
			Object iAction = getAction( iEvt );
			
			System.out.println("type:"+iType+" - action:"+iAction+" - "+iEvt);
		}
		
		private Object getAction( Hashtable iEvt )
		{
			Object iAction = null;
			if( (iAction = iEvt.get("Operation")) != null )
				iAction = iAction.toString();
			else if( (iAction = iEvt.get("Action")) != null )
				iAction = iAction.toString();
			else if( (iAction = iEvt.get("Op")) != null )
				iAction = iAction.toString();
			else if( (iAction = iEvt.get("CDID-Code")) != null )
				iAction = iAction.toString();
			else if( (iAction = iEvt.get("payloadType")) != null )
				iAction = iAction.toString();
			
			return iAction;
		}
	}
	
	/**
	 * BGMD events: when the master BGMD announces its shutdown ("Operation" MasterShutdown), the
	 * servers go away. Pilot marks them unreachable and, as on a lost event broker connection,
	 * asks after a short delay whether to relaunch.
	 */
	private class MasterShutdownHandler implements EB_IHandler
	{
		public void HandleEvent(Hashtable iEvt)
		{
			if (iEvt == null || !"MasterShutdown".equals(iEvt.get("Operation")))
				return;

			System.out.println("BGMD master shutdown: " + iEvt);

			// The unreachable check and the timer start run on the event thread, where
			// RequestRestartAction also runs.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// already flagged by a lost connection: its prompt is on its way
					if (ServersUnreachable())
						return;
					SetServersUnreachable();
					// Same four-second delay as a lost connection; RequestRestartAction prompts
					// only if the servers are still unreachable.
					Timer iTimer = new Timer(4000, new RequestRestartAction());
					iTimer.setRepeats(false);
					iTimer.start();
				}
			});
		}
	}

	/**
	 * LogonServer events: when the licences of the system change (an "Operation" naming
	 * licences), what Pilot may do changes with them. The cached look is dropped and the user is
	 * asked to relaunch, now or later.
	 */
	private class LicensesChangedHandler implements EB_IHandler
	{
		public void HandleEvent(Hashtable iEvt)
		{
			if (iEvt == null)
				return;
			Object iOperation = iEvt.get("Operation");
			// Matching is by substring in lower case, so both "Licenses" and "Licences" spellings
			// are caught.
			if (iOperation == null || !iOperation.toString().toLowerCase().contains("licen"))
				return;

			System.out.println("Licences changed: " + iEvt);

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// The look cache is reset, and iContinue true offers Later instead of Quit.
					UserInfo.ResetAELook();
					requestRestart(Loc.translate("p.message.LICENSES_CHANGED"), Loc.translate("p.info.LICENSES_CHANGED"), true);
				}
			});
		}
	}

	/**
	 * Prints one line per RPC: total time, response size in whole kilobytes, server, method "M",
	 * request, and the attempt count when above one; a 2500-byte response prints as 2KB. Heartbeat
	 * requests are skipped unless "pilot.heartbeatlogging" is "1".
	 */
	private static class InvocationHandler implements BGM_IInvocationListener
	{
		private boolean mHeartbeatLogging = "1".equals(System.getProperty("pilot.heartbeatlogging"));
		
		public void methodInvoked(BGM_TInvocationEvent iEvent)
		{
			Object iSource = iEvent.getSource();

			if(iSource instanceof BGM_TClient)
			{
				BGM_TClient iClient = (BGM_TClient)iSource;
				Map<String, Object> iRequest = obfuscateRequest(iEvent.getRequest());
				long iTotalTime = iEvent.getTotalTime();
				int iResponseSize = iEvent.getResponseSize();
				int iAttempt = iEvent.getAttemptCount();

				String iServerName = iClient.GetServerName();
				int iServerPort = iClient.getPort();

				// When the client has no server name its port is printed instead.
				String iServerID = "BGM_TClient-"
					+(iServerName != null ? iServerName : ""+iServerPort)
					+ ":";
				if(mHeartbeatLogging || !BGM_TClient.isHeartbeatRequest(iRequest))
				{
					System.out.println("time:"+iTotalTime+" - "+iResponseSize/1000+"KB - "+iServerID+iRequest.get("M")+" - "+iRequest + (iAttempt > 1 ? (" " + iAttempt + " attempts") : ""));
				}
			}
			else
			{
				// Any source that is not a BGM_TClient is treated as an asynchronous client.
				BGM_TAsyncClient iAsyncClient = (BGM_TAsyncClient)iSource;
				Map<String, Object> iRequest = obfuscateRequest(iEvent.getRequest());
				long iTotalTime = iEvent.getTotalTime();
				int iResponseSize = iEvent.getResponseSize();
				int iAttempt = iEvent.getAttemptCount();

				String iServerID = "BGM_TAsyncClient-"+iAsyncClient.GetServerName()+":";
				if(mHeartbeatLogging || !BGM_TClient.isHeartbeatRequest(iRequest))
				{
					System.out.println("time:"+iTotalTime+" - "+iResponseSize/1000+"KB - "+iServerID+iRequest.get("M")+" - "+iRequest + (iAttempt > 1 ? (" " + iAttempt + " attempts") : ""));
				}
			}			
		}
		
		/**
		 * Returns the request itself when no value is a BG_TDataBlock; otherwise a copy in which
		 * each data block is replaced by its class name and hex hash code, so the log holds no
		 * block contents and the caller's map is untouched.
		 */
		private Map<String, Object> obfuscateRequest(Map<String, Object> iRequest)
		{
			boolean iObfuscate = false;
			for(Object iValue : iRequest.values())
			{
				if(iValue instanceof BG_TDataBlock)
				{
					iObfuscate = true;
					break;
				}
			}
			
			if(!iObfuscate)
			{
				return iRequest;
			}
			else
			{
				Map<String, Object> iRequestClone = new HashMap<String, Object>(iRequest);
				
				iRequestClone.replaceAll((k, v) -> {
					return v instanceof BG_TDataBlock ? toString(v) : v;
				});
				return iRequestClone;
			}
		}
		
		private String toString(Object iObject)
		{
			return iObject.getClass().getName() + "@" + Integer.toHexString(iObject.hashCode());
		}
	}
	
	private class EventBrokerConnectionHandler implements EB_IConnectionListener
	{
		/**
		 * Resets every asynchronous and synchronous client, as a lost broker connection is taken
		 * to mean theirs are broken too, then schedules the restart prompt once; calls made while
		 * already flagged return after the resets.
		 */
		public void connectionLost(EB_TConnectionEvent iEvent)
		{
			// consider all async connections as broken.
			for(BGM_TAsyncClient iAsyncClient : BGM_TAsyncClient.getAsyncClients())
			{
				try
				{
					iAsyncClient.ResetConnection();
				}
				catch(Exception e)
				{
					// pay no attention
					e.printStackTrace();
				}
			}
			
			// reset the regular clients
			for(BGM_TClient iClient : BGM_TClient.getClients())
			{
				try
			    {
					iClient.ResetConnection();
			    }
			    catch(Exception ex)
			    {
			       // pay no attention
					ex.printStackTrace();
			    }
			}
			
			// schedule the restart request
			
			if(ServersUnreachable()) // handler can be called several times
			{
				// already flagged, nothing more to do
				return;
			}
			
			SetServersUnreachable();
			
			Timer iTimer = new Timer(4000, new RequestRestartAction());
			iTimer.setRepeats(false);
			iTimer.start();
		}
		
		public void connectionRestored(EB_TConnectionEvent iEvent)
		{
			// The flag is cleared at once; the dialog and version check then run on the event
			// thread.
			setServersReachable();
			
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// if necessary kill the login/restart dialog
	            	if(iRestartRequestDialog != null)
	            	{
	            		iRestartRequestDialog.yesToAll();
	            	}

	    			// first time we suspect something got updated during the connection loss time
	    			if( !iReinstallRequested  )
	    			{
	    				iReinstallRequested = true;
	    				try
	    				{
	    					// GetVersionInfo is split at "/" into major version and build; if
	    					// either differs from the client's an update install is requested,
	    					// with a changed major version passed as true for both flags.
	    					String[] iVersion = iProxyProvider.getResource(Logon_TProxy.class).GetVersionInfo().split("/");
	    					String iServerMajorVersion = iVersion[0];
	    					String iServerBuild = iVersion[1];
	    					String iClientMajorVersion = BG_TBuildInfo.GetMajorVersion();
	    					String iClientBuild = BG_TBuildInfo.GetBuildNumber();
	    					
	    					boolean iMajorVersionChanged = !iClientMajorVersion.equals(iServerMajorVersion);
	    					boolean iNeedReinstall = iMajorVersionChanged || !iClientBuild.equals(iServerBuild);
	    					
	    					if(iNeedReinstall)
	    					{
	    						System.out.println( "Server version changed after reconnect. Server Version: " + iServerMajorVersion + " (" + iServerBuild + ") Client Version: " + iClientMajorVersion + " (" + iClientBuild + ")" );
	    						((SU_TUpdateHandler) iUpdateHandler).requestInstallUpdate(getFrame(), iMajorVersionChanged, iMajorVersionChanged);
	    					}
	    				}
	    				catch( Exception e )
	    				{
	    					e.printStackTrace();
	    				}
	    				finally
	    				{
	    					iReinstallRequested = false;
	    				}
	    			}
				}
			});
		}
	}
	
	/**
	 * RPC listener that starts re-authentication on the event thread when a response is an HTTP
	 * 401 or a BG_EException whose data is "EXC-NOSESSION".
	 */
	private class AuthenticationFailureHandler implements BGM_IInvocationListener
	{
	
		public void methodInvoked(BGM_TInvocationEvent iInvocationEvent)
		{
			if(isAuthenticationFailure(iInvocationEvent))
			{
				SwingUtilities.invokeLater(new Runnable()
				{

					public void run()
					{
						requestAuthentication();						
					}
				});
			}
		}
		
		private boolean isAuthenticationFailure(BGM_TInvocationEvent iEvent)
		{
			Object iResponse = iEvent.getResponse();
			if(iResponse instanceof BGM_THttpException)
			{
				BGM_THttpException iHttpResponse = (BGM_THttpException)iResponse;
				if(iHttpResponse.getStatusCode() == 401)
				{
					return true;
				}
			}
			else if(iResponse instanceof BG_EException && "EXC-NOSESSION".equals(((BG_EException) iResponse).GetData()))
			{
				return true;
			}
			
			return false;
		}
	}
	
	/**
	 * Broker failure listener; only an HTTP 401 cause starts re-authentication.
	 */
	private class ConnectionFailureHandler implements EB_IFailureListener
	{
		
		public void connectionFailed(EB_TFailureEvent iFailureEvent)
		{
			if(isAuthenticationFailure(iFailureEvent))
			{
				SwingUtilities.invokeLater(new Runnable()
				{

					public void run()
					{
						requestAuthentication();						
					}
				});
			}	
		}
		
		private boolean isAuthenticationFailure(EB_TFailureEvent iFailureEvent)
		{
			Throwable iCause = iFailureEvent.getCause();
			if(iCause instanceof BGM_THttpException)
			{
				BGM_THttpException iHttpException = (BGM_THttpException)iCause;
				if(iHttpException.getStatusCode() == 401)
				{
					return true;
				}
			}
			
			return false;
		}
	}
	
	/**
	 * Used when no extension class is configured; picks about window, titles and icons by the look
	 * and supplies no toolbar brand icon.
	 */
	private class DefaultAppExtension implements PL_IAppExtension
	{
		public void SetProxyProvider( PL_TProxyProvider iPP )
		{ /* does nothing */ }
		
		public Window CreateAboutWin(Frame iFrame)
		{
			if(UserInfo.UseAELook(true))
			{
				return BG_TAboutWindow.createAboutWindow( Loc.translate("p.m.ABOUT"), getVersion(),new BG_TImageIcon("backstage_pilot_about"),
					Loc.translate("applications.pilot.copyright"), 
					sWebAddrProd, getLegalNoticesPath(), true );
			}
			else
			{
				return BG_TAboutWindow.createAboutWindow( Loc.translate("pffe.m.ABOUT"), getVersion(),new BG_TImageIcon("Flexo-Front-End-Pilot_about"),
						Loc.translate("applications.pilot.copyright"), 
						sWebAddrProd, getLegalNoticesPath(), true );
			}
		}
		
		/**
		 * With no job name the plain title, otherwise the job title with the name inserted.
		 */
		public String GetFrameTitle( String iJobName )
		{
			String iTitle = null;
			if(UserInfo.UseAELook(true))
			{
				iTitle = iJobName == null ?
				          Loc.translate("pl.title")
				        : Loc.translate("pl.titlejob", iJobName);
			}
			else
			{
				iTitle = iJobName == null ?
				          Loc.translate("plffe.title")
				        : Loc.translate("plffe.titlejob", iJobName);
			}
			return iTitle;
		}
		
		public ImageIcon GetFrameImageIcon()
		{
			if(UserInfo.UseAELook(true))
			{
				return BG_TImageIcon.LoadImageFor("f_pilot_48");
			}
			else
			{
				return BG_TImageIcon.LoadImageFor("f_pilotffe_48");
			}
		}
		
		public String GetLogoWebAddr()
		{
			return sWebAddrProd;
		}
		
		public ImageIcon GetLogoImageIcon()
		{
			return BG_TImageIcon.LoadImageFor("eskoartwork_logo_100x22");
		}

		public PL_TStatusBar CreateStatusBar(boolean iDetailledInfos, String iPlugInPreferenceNodePath)
		{
			return new PL_TStatusBar(iDetailledInfos, iPlugInPreferenceNodePath);
		}
		
		public JComponent CreateToolbarBrandIcon()
		{
			return null;
		}
	}
	
	/**
	 * Used on macOS only. When a dialog closes and its owner still shows other windows, it picks
	 * the window to bring forward and raises it once the owner becomes active. Choice order: the
	 * last non-small dialog that lost activation, if still visible under the same owner; else the
	 * first visible owned window that is not a "small" dialog; else the owner.
	 */
	private static class ActiveWindowChangedHandler implements PropertyChangeListener
	{
		/**
		 * Last visible regular-sized dialog that lost the activation
		 */
		private Window mPreviousActiveDialog;
		/**
		 * Owner whose activation triggers the bring-to-front.
		 */
		private Window mExpectedActiveWindow;
		private Window mPreferredActiveWindow;
		
		public void propertyChange(PropertyChangeEvent evt)
		{

			try
			{
				if("activeWindow".equals(evt.getPropertyName())) {

				Window oldWindow = (Window) evt.getOldValue();
				// The window losing activation is a dialog that has just been hidden.
				if (oldWindow instanceof JDialog && !oldWindow.isVisible()) {
					Window owner = oldWindow.getOwner();
					if (owner != null) {
						Window[] ownedWindows = owner.getOwnedWindows();

						// Counts visible siblings under the same owner; with none there is nothing
						// to bring forward.
						int visibles = 0;
						for (Window w : ownedWindows) {
							if (w.isVisible()) {
								++visibles;
							}
						}
						if (visibles > 0) {
							if (mPreviousActiveDialog != null && Arrays.asList(ownedWindows).contains(mPreviousActiveDialog) && mPreviousActiveDialog.isVisible()) {
								mPreferredActiveWindow = mPreviousActiveDialog;
							}

							// exclude small dialogs (eg info file selector) as
							// preferred window
							if(mPreferredActiveWindow == null)
							{
								for (Window w : ownedWindows) {
									if (w.isVisible()) {
										if(w instanceof JDialog)
										{
											JDialog iDlg = (JDialog) w;
											Object iStyleClientProperty = iDlg.getRootPane().getClientProperty("Window.style");

											if("small".equals(iStyleClientProperty))
											{
												continue;
											}
										}
										mPreferredActiveWindow = w;
										break;
									}
								}
							}
							
							if(mPreferredActiveWindow == null)
							{
								mPreferredActiveWindow = owner;
							}
							mExpectedActiveWindow = owner;
						}
					}

				}

				// do not consider small dialogs as preferred inactive
				// dialog
				if (oldWindow instanceof JDialog && oldWindow.isVisible()) {
					// A dialog losing activation while still visible is remembered unless its root
					// pane style is "small".
					JDialog iDlg = (JDialog) oldWindow;
					Object iStyleClientProperty = iDlg.getRootPane().getClientProperty("Window.style");

					if("small".equals(iStyleClientProperty))
					{
						// do nothing
					}
					else
					{
						mPreviousActiveDialog = oldWindow;
					}
				}

				Window newWindow = (Window) evt.getNewValue();
				if (newWindow != null) {
					// Both fields are cleared after use, so each closed dialog causes at most one
					// bring-to-front.
					if (mExpectedActiveWindow != null && mExpectedActiveWindow == newWindow) {
						mPreferredActiveWindow.toFront();
						mPreferredActiveWindow = null;
						mExpectedActiveWindow = null;
					}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
		
	}

	/**
	 * Wraps the live map from the first layout, so reads and writes go straight to what
	 * StoreUserSettings saves; getPreference returns the default only when the key is absent.
	 */
	private static class GlobalPreferences implements BG_IPreferences
	{
		private Map<String,Object> mPreferences;
		
		public GlobalPreferences(Map<String,Object> iMap)
		{
			mPreferences = iMap;
		}
		
		public Map<String, Object> getPreferences() {
			return mPreferences;
		}
		
		public Object getPreference(String iKey, Object iDefaultValue)
		{
			return mPreferences.getOrDefault(iKey, iDefaultValue);
		}

		public void setPreference(String iKey, Object iValue)
		{
			mPreferences.put(iKey, iValue);
		}
	}
	
	private class TodoUpdateHandler implements EB_IHandler
	{
		// current user
		private String mUser = UserInfo.Who().toString2();
		
		public TodoUpdateHandler() {}
		
		public void HandleEvent(Hashtable iArgs)
		{
			if("ElemServer".equals(iArgs.get("Type")) && "todo".equals(iArgs.get("ElemType")))
			{
				String iOperation = (String) iArgs.get("Operation");
				if("Added".equals(iOperation))
				{
					TD_TTodoWrapper iTD = (TD_TTodoWrapper) iArgs.get("ID");

					if(iTD != null)
					{
						if(shouldConsiderTodo(iTD))
						{
							sendTodoNotification(iTD);
						}
					}
				}
				else if("Updated".equals(iOperation))
				{
					TD_TTodoWrapper iTD = (TD_TTodoWrapper) iArgs.get("ID");
					if(iTD != null)
					{
						Hashtable iOldValues = (Hashtable) iArgs.get("OldValues");

						boolean iShouldConsiderTodo = shouldConsiderTodo(iTD);
						boolean iWasConsidered = shouldConsiderTodo(iTD, iOldValues);
						
						if(iShouldConsiderTodo && !iWasConsidered)
						{
							// send notification
							sendTodoNotification(iTD);
						}
						else if(iWasConsidered && !iShouldConsiderTodo)
						{
							// remove notification
							removeTodoNotification(iTD);
						}
					}
				}
				else if("Removed".equals(iOperation))
				{
					TD_TTodoWrapper iTD = (TD_TTodoWrapper) iArgs.get("ID");
					if(iTD != null)
					{
						if(shouldConsiderTodo(iTD))
						{
							removeTodoNotification(iTD);
						}
					}
				}
			}
		}
		
		private boolean shouldConsiderTodo(TD_TTodoWrapper iTD)
		{
			return shouldConsiderTodo(iTD, null);
		}
		
		private boolean shouldConsiderTodo(TD_TTodoWrapper iTD, Hashtable<String, Object> iOldValues)
		{
			if("RedAlert".equals(iTD.getType()))
			{
				// no need to send notifications for RedAlert
				return false;
			}
			
			String iReceiver = iTD.getReceiver().toString2();
			if(iOldValues != null && iOldValues.containsKey("OpTo"))
			{
				iReceiver = ((BG_TUserInfo)iOldValues.get("OpTo")).toString2();
			}
			
			if(iReceiver.equalsIgnoreCase(mUser) || iReceiver.equalsIgnoreCase(TD_IIF.sAnyUser.toString2()))
			{
				if(iTD.getState() == 2 || iTD.getState() == 3)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
			else
			{
				return false;
			}
		}
		
		private void sendTodoNotification(TD_TTodoWrapper iTD)
		{
			String iTitle = iTD.getLocalizedSubject();
			String iMessage = iTD.getLocalizedBody();
			String iID = iTD.getTodoId();
			
			BG_TNotification iNotification = new BG_TNotification("todo", iID, iTitle, null, iMessage);
			
			BG_TNotificationCenter.getInstance().sendNotification(iNotification);
		}
		
		private void removeTodoNotification(TD_TTodoWrapper iTD)
		{
			String iID = iTD.getTodoId();
			
			// Only type and ID are needed to remove a notification.
			BG_TNotification iNotification = new BG_TNotification("todo", iID, null, null, null);
			
			BG_TNotificationCenter.getInstance().removeNotification(iNotification);
		}
	}
	
	private class NotificationHandler implements BG_INotificationListener
	{
		public void notificationActivated(BG_TNotificationEvent iEvent)
		{
			BG_TNotification iNotification = iEvent.getNotification();
			
			System.out.println(iNotification.getType() + " notification " + iNotification.getId() + " activated.");
			
			PL_TFrame iFrame = getFrame();
			if(iFrame != null)
			{
				if(!iFrame.isVisible())
					iFrame.setVisible(true);
				else
				{
					if(iFrame.getExtendedState() == Frame.ICONIFIED)
						iFrame.setExtendedState(Frame.NORMAL);
					iFrame.toFront();
				}
				
				if("todo".equals(iNotification.getType()))
				{
					PL_TFrameContext iCtx = iFrame.GetFrameContext();
					iCtx.showInTodoView(iNotification.getId());
				}
			}
		}
	}
	
	/**
	 * The launch command lets the updater relaunch; quitting goes through Exit, so unsaved
	 * documents can still stop it.
	 */
	private class PilotUpdateHandler extends SU_TUpdateHandler implements UpdateHandler
	{
		public PilotUpdateHandler()
		{
			super(SU_TClientApp.PILOT, Loc.translate("su.clientapp.aepilot"), getLaunchPilotCommand());
		}
		
		public void quitClientApp()
		{
			Exit();
		}
	}
	
	private class UserActivityEventHandler implements AWTEventListener
	{
		
		/**
		 * Stores the event time of each key or mouse event, the masks registered in initialize.
		 */
		public void eventDispatched(AWTEvent iEvent)
		{
			if(iEvent instanceof InputEvent)
			{
				iLastUserActivity = ((InputEvent)iEvent).getWhen();
			}
		}
	}
	
	/**
	 * Runs when the timer expires. With no input since the last check the full timeout has passed,
	 * so the timer is re-armed and re-authentication requested. Otherwise idle time is measured
	 * from the last input: with 300 seconds and input 120000 ms before firing, 180000 ms remain
	 * and the timer is re-armed for that; idle of at least the limit re-authenticates.
	 */
	private class AutoLogoffHandler implements ActionListener
	{
		
		public void actionPerformed(ActionEvent iEvent)
		{
			if(iLastUserActivity == -1)
			{
				iAutoLogoffTimer.setInitialDelay(iInactivityTimeout * 1000);
				iAutoLogoffTimer.restart();
				
				requestAuthentication();
			}
			else
			{
				// check diff
				int iDiff = (int)(iEvent.getWhen() - iLastUserActivity);
				
				// convert to millis
				int iLimit = iInactivityTimeout * 1000;

				int iRemaining = iLimit - iDiff;
				// Reset so the next firing can tell whether any input happened in between.
				iLastUserActivity = -1;
				if(iRemaining <= 0)
				{
					iAutoLogoffTimer.setInitialDelay(iInactivityTimeout * 1000);
					iAutoLogoffTimer.restart();
					
					requestAuthentication();
				}
				else
				{
					iAutoLogoffTimer.setInitialDelay(iRemaining);
					iAutoLogoffTimer.restart();
				}
				
			}	
		}
	}
	
	/**
	 * Relays the end of an edit to the caller's observer, if any, and disposes the proxy created
	 * for that edit in both outcomes.
	 */
	private class SmartNameEditorObserver implements PL_ISNEditDialogObserver
	{
		private PL_TSNProxy mProxyToDispose;
		private SN_ISmartNameEditorObserver mObserver;
		
		public SmartNameEditorObserver(PL_TSNProxy iProxyToDispose, SN_ISmartNameEditorObserver iObserver)
		{
			mProxyToDispose = iProxyToDispose;
			mObserver = iObserver;
		}
		
		public void editingStopped(PL_TSNName iSmartName)
		{
			if(mObserver != null)
			{
				mObserver.editingStopped(iSmartName.getID());
			}
			
			mProxyToDispose.dispose();
		}
		
		public void editingCanceled()
		{
			if(mObserver != null)
			{
				mObserver.editingCanceled();
			}
			
			mProxyToDispose.dispose();
		}
	}

	private class SmartNameEditor implements SN_ISmartNameEditor
	{
		/**
		 * Editing is allowed only with the "sn.manage" access right.
		 */
		public boolean isEditable(SN_TModel iModel)
		{
			// UAR access to smart name
			if(!BG_TPerm.UAR("sn.manage"))
			{
				return false;
			}

			return true;
		}

		/**
		 * Editable only when the ID is among the smart names of the default user scopes; lookup
		 * errors count as not editable.
		 */
		public boolean isSmartNameEditable(String iID, SN_TModel iModel)
		{
			try
			{
				T_TSmartNameMonitor iSNMon = BG_TResourceContainer.getInstance().getResource(T_TSmartNameMonitor.class);
				
				Map iAvailableScopes = iSNMon.getSmartNames(PL_TSNProxy.getDefaultUserScopes());
				
				for(List<T_TSmartName> iNames : (Collection<List<T_TSmartName>>) iAvailableScopes.values())
				{
					for(T_TSmartName iName : iNames)
					{
						if(iID.equals(iName.getID()))
						{
							return true;
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return false;
		}

		public void editSmartName(Window iParent, String iID, SN_TModel iModel, SN_ISmartNameEditorObserver iObserver)
		{
			// create a proxy
			PL_TSNProxy iProxy = new PL_TSNProxy(iProxyProvider);
			// Context setters run with refresh off and the proxy refreshes once; the resolver uses
			// the task ID when present, else job, ticket and file.
			T_TContext iContext = iModel.GetTName().getContext();
			if(iContext != null)
			{
				boolean iRefresh = false;
				iProxy.setJobID(iContext.getJobID(), iRefresh);
				iProxy.setWorkflowContext(iContext.getTicketID(), iRefresh);
				iProxy.setProductPartContext(iContext.getFile(), iRefresh);
				iProxy.refresh();
				PL_TSNResolver iResolver = new PL_TSNResolver(iProxy);
				if(iContext.getTaskID() != null)
				{
					iResolver.setTaskID(iContext.getTaskID());
				}
				else
				{
					iResolver.setJobID(iContext.getJobID());
					iResolver.setTicketID(iContext.getTicketID());
					iResolver.setFile(iContext.getFile());
				}
				iResolver.refresh();
			}
			PL_TSNName iSmartName = null;
			// A null ID opens the dialog with no existing smart name.
			if(iID != null)
			{
				iSmartName = iProxy.getSmartName(iID);
			}
			
			PL_TSNEditDialog.edit(iParent, iSmartName, iProxy, new SmartNameEditorObserver(iProxy, iObserver));
		}
	}
    
	private class PilotDiagnosticsHandler implements DiagnosticsHandler
	{
		
		public void showDialog(Window iParent, String iEmail)
		{
			PL_TDiagnosticsDialog.show(iParent, iEmail);
		}
		
	}
    
	/**
	 * Installed first in main; getPermissions returns AllPermission for any code source and
	 * refresh does nothing.
	 */
	private static class SecurityPolicy extends Policy
	{
		public PermissionCollection getPermissions(CodeSource iCS)
		{
			Permissions iPerms = new Permissions();
			iPerms.add(new AllPermission());
		
			return iPerms;
		}

		public void refresh()
		{
			/* do nothing */
		}
	}
}
