/*
 * Base class for a desktop client that registers itself as the process-wide context, loads the
 * shared properties and sets up Swing before any window is shown. The constructor reads those
 * properties into a field, points the event-bus listener at the configured server, installs and
 * tunes a look-and-feel and prints the OS, Java and heap details. logon() then signs the user in,
 * checks licence, code signature and permission, ends the process on a refusal, and starts a
 * keep-alive task that logoff() stops again. Further helpers reach macOS-only features by
 * reflection, and three inner Border classes fill source-list backgrounds.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.appl.EG_ILocResourceLoader;
import com.ralletor.bg.core.server.bgmware.BGM_TWebSocketContainerProvider;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.DiagnosticsHandler;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UpdateHandler;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfoException;
import com.dorviza.server.auth.clt.A_TUser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.table.TableCellRenderer;

public	abstract class		EG_TApplication 	implements	IContext {

	/**
	 * Property key for the server host, kept both in the properties returned by getBGProperties()
	 * and in the JVM system properties.
	 */
	private static final String KEY_BG_SERVER			= "bg.server";

	/**
	 * Launch parameters set by setParameters(); getParameter() looks names up in them.
	 */
	private String[]				    iParameters;
	/**
	 * Loaded lazily by getBGProperties(); the constructor and setLookAndFeel() read this field
	 * directly, so it must be filled before they run.
	 */
	private Properties				    iBGProperties;
	private BG_TFrameMgr			    iMgr;
	/**
	 * Single-thread scheduler that touches the authentication session; it is null whenever no
	 * logon is active.
	 */
	private ScheduledExecutorService	iKeepSessionAliveService;

	/**
	 * Parent passed to the logon and error dialogs; it is never assigned in this class, so those
	 * dialogs get a null parent unless other code sets it.
	 */
	private Frame				iFrame;
	private DiagnosticsHandler			iDiagnosticsHandler;
	protected UpdateHandler				iUpdateHandler;

	/**
	 * Side effects happen in a fixed order: register the context, load properties, set the
	 * event-bus host, install the look-and-feel, then copy the host into the system properties.
	 */
	public	EG_TApplication() {
		Context.setContext(this);

		// DO NOT REMOVE THIS
		getBGProperties();

		// Only the field is read here, which is why the getBGProperties() call above must come
		// first; without it this line and the host lookup below would see null.
		Loc.SetContextProperties(iBGProperties);
		// When no properties could be loaded, the event-bus host is left as it was; otherwise it
		// falls back to "localhost" if "bg.server" is absent.
		if (iBGProperties != null) {
			String hostname = iBGProperties.getProperty("bg.server");
			if(hostname != null) {
				BG_TEBListener.SetHost(hostname);
			} else {
				BG_TEBListener.SetHost("localhost");
			}
		}

		setLookAndFeel();
		Properties lProps = System.getProperties();
		// Copies the configured host into the JVM system properties, so code that reads System
		// properties sees the same value.
		String lBgServer = getServerHost();
		if (lBgServer != null) {
			lProps.put(KEY_BG_SERVER, lBgServer);
		}

		//Analysis OS
		BG_TUtils.RunningOnMac();
		System.out.println("Running on os: " + System.getProperty("os.name") + " version:" + System.getProperty("os.version") + " arch:" + System.getProperty("os.arch"));

		//Analysis java version and vm version
		String  javaVersion = System.getProperty("java.version");
		String  vmVersion = System.getProperty("java.vm.version");
		System.out.println("Running on java version: " + javaVersion + " vm version:" + vmVersion);

		Runtime rt = Runtime.getRuntime();
		System.out.println("Maximum Heap Size: " + rt.maxMemory() + " bytes");

	}

	/**
	 * Must be called before addFrame() or removeFrame(), which both use the manager stored here.
	 */
	public	BG_TFrameMgr			init(String pTitle) { iMgr = BG_TFrameMgr.GetInstance(pTitle);
	return iMgr; }

	public	Frame				addFrame(Window pWindow) throws Exception { return iMgr.LaunchWindow(pWindow); }
	public	void				removeFrame(Frame pFrame) { pFrame.removeWindowListener(iMgr); }

	@Override
	public	boolean				isApplet() { return false; }
	@Override
	public	boolean				isApplication() { return true; }
	@Override
	public	String				getParameter(String pName) { return helper.getParameter(pName,iParameters); }
	@Override
	public	URL				    getDocumentBase() { return helper.getDocumentBase(); }
	@Override
	public	URL				    getCodeBase() { return helper.getCodeBase(); }

	/**
	 * Returns the folder of the first class-path entry containing "bgclient.jar", or of the last
	 * entry when none matches. For example, with "lib/a.jar:lib/bgclient.jar" the result is "lib".
	 */
	public	File				getClassesFolder() { String lCP = System.getProperty("java.class.path");
			StringTokenizer	lTokenizer = new StringTokenizer(lCP,System.getProperty("path.separator"));
			String			lTmp = null;
			while (lTokenizer.hasMoreTokens()) {
				lTmp = lTokenizer.nextToken();
				if (lTmp.lastIndexOf("bgclient.jar") != -1)
					break;
			}
			return new File(lTmp).getParentFile();
	}

	/**
	 * Synchronized so that concurrent first calls load the properties only once; a failed load is
	 * printed and leaves the field null, so the next call tries again.
	 */
	@Override
	public synchronized Properties 	getBGProperties() {
		// This will avoid creating a new Properties in case it has been set/merged already
		if(iBGProperties == null) {
			try {
				iBGProperties = helper.getBGProperties();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return iBGProperties != null ? iBGProperties : null;
	}

	@Override
	public	String				getServerHost() { String lBgServer = null;
			Properties lProps = getBGProperties();
			if (lProps != null) {
				lBgServer = lProps.getProperty(KEY_BG_SERVER);
			}
			return lBgServer;
	}
	/**
	 * Updates both the application properties and the JVM system properties; a null host removes
	 * the key from both rather than storing null.
	 */
	@Override
	public	void				setServerHost(String pHost) {
		Properties lProps = getBGProperties();
		if (lProps != null) {
			if (pHost != null)
				lProps.put(KEY_BG_SERVER,pHost);
			else
				lProps.remove(KEY_BG_SERVER);
		}
		lProps = System.getProperties();
		if (pHost != null)
			lProps.put(KEY_BG_SERVER, pHost);
		else
			lProps.remove(KEY_BG_SERVER);
	}

	public	void				setDiagnosticsHandler(DiagnosticsHandler pDiagnosticsHandler) { iDiagnosticsHandler = pDiagnosticsHandler; }

	/**
	 * @deprecated
	 */
	@Deprecated
	public	Object				initializeCommunication() {
			return initializeCommunication(getClass().getName());
	}
	/**
	 * @deprecated
	 */
	@Deprecated
	public	Object				initializeCommunication(String pApplicationName) {
		return initializeCommunication(pApplicationName, null, null, null);
	}
	/**
	 * @deprecated
	 */
	@Deprecated
	public	Object				initializeCommunication(String pApplicationName, String pLicense) {
		return initializeCommunication(pApplicationName, pLicense, null, null);
	}
	/**
	 * @deprecated
	 */
	@Deprecated
	public	Object				initializeCommunication(String pApplicationName, String pLicense, String pPermission) {
		return initializeCommunication(pApplicationName, pLicense, pPermission, null);
	}

	/**
	 * @deprecated
	 * Use {@link	#logon(String, String, String, String)} instead
	 */
	@Deprecated
	public	Object				initializeCommunication(String pApplicationName, String pLicense, String pPermission, String pSignedLicense) {
		// Ignores the license-less return contract of older callers and always yields null after
		// running the full logon sequence.
		logon(pApplicationName, pLicense, pPermission, pSignedLicense);
		return null;
	}

	/**
	 * Each refusal below calls stop(), which exits the JVM, so later steps only run once every
	 * earlier check has passed. Any exception that is not caught inside is printed by the outer
	 * catch, and the remaining steps, including the keep-alive, are skipped.
	 */
	public	void				logon(String pApplicationName, String pLicense, String pPermission, String pSignedLicense) {
		try {
			// Shows the logon dialog first; the logon server fetched next is used for the licence
			// check and gets the application name at the end.
			logon();
			Logon_TProxy lLogon = UserInfo.GetLogonServer();

			boolean lGo = false;
			// The signed licence is checked only when one is given; when it passes, lGo also makes
			// that licence, instead of pLicense, the one checked out below.
			if (pSignedLicense != null)
				lGo = wiebenik(pSignedLicense);
			if (lGo) {
				try {
					// Only a SecurityException ends the process here; I/O and URI errors come back
					// from verify() wrapped in RuntimeException and land in the outer catch.
					verify();
				}catch (SecurityException se) {
					se.printStackTrace();
					UserInfo.logoff();
					stop();
				}
			}

			// Admin users pass without a check. Other users are asked about the single permission,
			// and the first entry of the returned list decides.
			if (pPermission != null) {
				boolean lAdmin = false;
				A_TUser lUser = UserInfo.getCurrentUser();
				if (lUser != null)
					lAdmin = lUser.isAdmin();
				if (!lAdmin)
					lAdmin = UserInfo.getAuthenticateServer().hasPermission(Collections.singletonList(pPermission)).get(0).booleanValue();
				if (!lAdmin) {
					CFS_TProxy lCFS = null;
					try {
						// The proxy is opened only to build the denial message, and the finally
						// block always closes it before the user is logged off and the process
						// ends.
						lCFS = new CFS_TProxy(getServerHost());
						BG_EUARException.setCFSProxy(lCFS);
						BG_EUARException lAppExc = new BG_EUARException(pPermission);
						BG_EUARException.Msg(iFrame, lAppExc);
					}catch (Exception exc) {
						exc.printStackTrace();
					}finally {
						if (lCFS != null)
							lCFS.CancelConnection();
					}
					UserInfo.logoff();
					stop();
				}
			}

			// With no licence at all, neither string is set and the checkout is skipped; a failed
			// checkout shows a modal alert and then exits.
			String lCheckOutLic = lGo ? pSignedLicense : pLicense;
			if (( lCheckOutLic != null) && (!Checkout(lCheckOutLic))) {
					BG_TAlertDialog lDlg = new BG_TAlertDialog(iFrame);
					lDlg.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
					lDlg.setMessage(Loc.translate("appl.err.nolic"));
					lDlg.setInfo(Loc.translate("appl.err.nolic.info"));
					lDlg.getYesButton().setVisible(true);
					lDlg.pack();
					lDlg.setLocationRelativeTo(null);
					lDlg.setVisible(true);

					UserInfo.logoff();
					stop();
			}

			String lActualAppName = pApplicationName;
			// The name is set on both the authentication and the logon server, the event-bus host
			// is taken from the logon server, and the keep-alive is started as the last step.
			UserInfo.getAuthenticateServer().setApplicationName(lActualAppName);
			lLogon.SetApplicationName(lActualAppName);
			BG_TEBListener.SetHost(lLogon.GetHost());
			scheduleSessionAliveService();

		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Each teardown step has its own try block, so a failure in one is printed and the later steps
	 * still run; the keep-alive is stopped first.
	 */
	public void logoff() {

		//shutdown session alive service
		shutdownSessionAliveService();

		//stop eblistener
		try {

			BG_TEBListener.GetInstance().Stop();

		} catch (Exception e) {

			e.printStackTrace();
		}

		//Log off authentication
		try {
			UserInfo.logoff();
		} catch (Exception e) {

			e.printStackTrace();
		}

		//reset websockets
		try{
			BGM_TWebSocketContainerProvider.disposeWebSocketContainer();

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * The application name is read before re-authenticating and written back to both servers
	 * afterwards, so the new session keeps the same name.
	 */
	public void authenticate() {
		String lAppName = UserInfo.GetLogonServer().GetApplicationName();
		UserInfo.authenticate();
		try {
			UserInfo.getAuthenticateServer().setApplicationName(lAppName);
			UserInfo.GetLogonServer().SetApplicationName(lAppName);
		}catch (Exception exc) {
			exc.printStackTrace();
		}

	}

	/**
	 * Method to request the {@code Application} to set the "attention" state.
	 * <br><br>
	 * On macOS, {@code com.apple.eawt.Application.requestUserAttention(boolean)} is looked up and called by reflection;
	 * on other systems nothing is done.
	 *
	 * @param requestAttention the value passed on to {@code requestUserAttention}.
	 */
	public void requestUserAttention(boolean requestAttention) {

		if (BG_TSystem.MAC_OS_X) {

			Method getApplication = null;
			Method requestUserAttention = null;

			try {

				Class applicationClass = Class.forName("com.apple.eawt.Application");

				//Find method to get the Application
				getApplication = applicationClass.getMethod("getApplication");

				//Find method to bounce the dock
				requestUserAttention = applicationClass.getMethod("requestUserAttention", boolean.class);
				Object application = getApplication.invoke(null);

				//Call requestUserAttention on our application instance
				requestUserAttention.invoke(application, requestAttention);

			} catch (Exception e) {

				e.printStackTrace();
			}

		}
	}

	/**
		 * Method to request the {@code Application} to come to the foreground.
		 * <br><br>
		 * On macOS, {@code com.apple.eawt.Application.requestForeground(boolean)} is looked up and called by reflection;
		 * on other systems nothing is done.
		 *
		 * @param requestForeground the value passed on to {@code requestForeground}.
		 */

		public void requestForeground(boolean requestForeground) {
			if (BG_TSystem.MAC_OS_X) {
				Method getApplication = null;
				Method requestForegound = null;

				try {

					Class applicationClass = Class.forName("com.apple.eawt.Application");

					//Find method to get the Application
					getApplication = applicationClass.getMethod("getApplication");
					requestForegound = applicationClass.getMethod("requestForeground", boolean.class);
					Object application = getApplication.invoke(null);
					requestForegound.invoke(application, requestForeground);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * A null or zero count clears the badge by passing an empty string; any other count is
		 * shown as its decimal text, so 3 becomes "3".
		 */
		public void setDockIconBadge(Integer iNumberMessage) {
			if (BG_TSystem.MAC_OS_X) {
				Method getApplication = null;
				Method setDockIconBadge = null;

				try {
					//Find class
					Class applicationClass = Class.forName("com.apple.eawt.Application");

					//Find method to get the Application
					getApplication = applicationClass.getMethod("getApplication");

					//Find method to change dock icon badge
					setDockIconBadge = applicationClass.getMethod("setDockIconBadge", String.class);
					Object application = getApplication.invoke(null);

					//Call setDockIconBadge on our application instance
					if( iNumberMessage != null && iNumberMessage != 0 ) {
						setDockIconBadge.invoke(application, iNumberMessage.toString());
					}
					else {
						setDockIconBadge.invoke(application, "");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	protected	void				setParameters(String[] pParams) { iParameters = pParams; }
	/**
	 * Returns the logon server's answer for the given licence string; false makes logon() show the
	 * no-licence alert and exit.
	 */
	protected	boolean				Checkout(String pVersion) throws Exception { return UserInfo.GetLogonServer().FlexInfo(pVersion); }

	/**
	 * Ends the whole JVM with status 0; callers rely on this not returning.
	 */
	private	void				stop() { System.exit(0); }

	/**
	 * Any earlier scheduler is shut down first, so repeated logons leave at most one keep-alive
	 * running. The first touch comes five minutes after scheduling and then every five minutes.
	 */
	private	void				scheduleSessionAliveService() {
		if (iKeepSessionAliveService != null) {
			iKeepSessionAliveService.shutdownNow();
			iKeepSessionAliveService = null;
		}
		iKeepSessionAliveService = Executors.newScheduledThreadPool(1,new KeepSessionAliveThreadFactory());
		iKeepSessionAliveService.scheduleAtFixedRate(new KeepSessionAliveWorker(),5L,5L,TimeUnit.MINUTES);
	}

	private	void				shutdownSessionAliveService() {
		// will stop the service
		try {
			if (iKeepSessionAliveService != null) {
				iKeepSessionAliveService.shutdownNow();
				iKeepSessionAliveService = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The "bg.laf" property wins over the system look-and-feel; the exact class name picks which
	 * tuning method runs, and an unknown name gets no extra tuning.
	 */
	private	void				setLookAndFeel() {
		String	lLaF = null;

		if (iBGProperties != null)
			lLaF = iBGProperties.getProperty("bg.laf");

		if (lLaF == null)
			lLaF = UIManager.getSystemLookAndFeelClassName();

		try {
			System.out.println("Using l&f : " + lLaF);

			UIManager.setLookAndFeel(lLaF);

			if (lLaF.equals("com.sun.java.swing.plaf.windows.WindowsLookAndFeel"))
				configureWindowsLookAndFeel();
			else if (lLaF.endsWith("apple.laf.AquaLookAndFeel"))
				configureMacLookAndFeel();
			else if (lLaF.equals("org.violetlib.aqua.AquaLookAndFeel")) {
				// This look-and-feel gets the same Mac tuning plus an empty inset border and an
				// inactive selection colour equal to the panel background.
				configureMacLookAndFeel();
				UIManager.put("InsetBorder.aquaVariant", new EmptyBorder(0,0,0,0));
				UIManager.put("TextComponent.selectionBackgroundInactive", UIManager.getColor("Panel.background"));
			}

			System.out.println("l&f installed:"+ UIManager.getLookAndFeel().getID());

			// Set after every branch, so popups do not swallow the click that closes them under
			// any look-and-feel.
			UIManager.put("PopupMenu.consumeEventOnClose", Boolean.FALSE);
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	private	void				configureMacLookAndFeel() {
	    System.setProperty("apple.laf.useScreenMenuBar","true");
	    System.setProperty("apple.awt.use-file-dialog-packages","true");

	    // The source-list painters and transparent tab-title shadows are installed only when none
	    // of the listed macOS version flags is set.
	    if (!(BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD ||
	    	  BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS)) {

	    	UIManager.put("List.sourceListBackgroundPainter", new SourceListBackgroundPainter());
	    	UIManager.put("List.sourceListSelectionBackgroundPainter", new SourceListSelectionBackgroundPainter());
	    	UIManager.put("List.sourceListFocusedSelectionBackgroundPainter", new SourceListFocusedSelectionBackgroundPainter());

	    	// Zero alpha for disappearing active tab shadow for Yosemite
	    	UIManager.put("TabbedPane.selectedTabTitleShadowNormalColor", new Color(255, 255, 255, 0));
	    	UIManager.put("TabbedPane.selectedTabTitleShadowDisabledColor", new Color(255, 255, 255, 0));
	    }

	    UIManager.put("Table.rowHeight",19);
	    UIManager.put("Tree.rowHeight",19);

	    // A font family from "pilot.fontFamilyName" replaces every default font family, without
	    // scaling.
	    String lFontName = System.getProperty("pilot.fontFamilyName");
	    if (lFontName != null)
	    	installFonts(lFontName, null);
	}

	/**
	 * Each file is loaded from a fixed volume path, and its style is guessed from the file name by
	 * case-sensitive matching. "BoldItalic" gives BOLD|ITALIC, while "Semibold" has a lowercase
	 * "b", so "SemiboldItalic" only gets ITALIC and "Heavy" stays plain. A file that cannot be
	 * read throws and aborts the whole list.
	 */
	private	List<Font>			getMacFonts() throws Exception {
		String	iFontFileNames[] = new String[] {
					"SFNSText-Bold.otf",
					"SFNSText-BoldItalic.otf",
					"SFNSText-Heavy.otf",
					"SFNSText-HeavyItalic.otf",
					"SFNSText-Light.otf",
					"SFNSText-LightItalic.otf",
					"SFNSText-Medium.otf",
					"SFNSText-MediumItalic.otf",
					"SFNSText-Regular.otf",
					"SFNSText-RegularItalic.otf",
					"SFNSText-Semibold.otf",
					"SFNSText-SemiboldItalic.otf"
				};

		List<Font> fonts = new ArrayList<Font>();
		for(String name : iFontFileNames) {
			Font font = Font.createFont(Font.TRUETYPE_FONT, new File("/Volumes/El Capitan/System/Library/Fonts/"+name));

			if(name.contains("Bold") && name.contains("Italic")) {
				font = font.deriveFont(Font.BOLD | Font.ITALIC);
			} else if(name.contains("Bold")) {
				font = font.deriveFont(Font.BOLD);
			} else if(name.contains("Italic")) {
				font = font.deriveFont(Font.ITALIC);
			}

			fonts.add(font);
		}

		return fonts;
	}

	private	void				registerMacFonts() throws Exception {
		List<Font> fonts = getMacFonts();
		if(!fonts.isEmpty()) {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			for(Font font : fonts) {
				ge.registerFont(font);
			}
		}
	}

	/**
	 * A null family keeps each font's own family, and a null or unparsable scale keeps each size.
	 * Sizes are rounded to the nearest integer: 11 at scale 1.25 gives 13.75 + 0.5 = 14.25, so 14.
	 */
	private	void				installFonts(String pFontName, String pFontScale) {
		try {
			double lScale = 1.0;
			if (pFontScale != null)
				try {
					lScale = Double.parseDouble(pFontScale);
				}catch (Exception exc) {}

			UIDefaults lDefaults = UIManager.getLookAndFeelDefaults();
			// The keys are copied because the defaults are updated inside the loop, and changing a
			// map while iterating its own key set is not allowed.
			Set<Object> lKeys = new HashSet<Object>(lDefaults.keySet());
			for (Object lKey : lKeys) {
				// Only entries holding a FontUIResource are replaced, so fonts set explicitly by
				// the application are not touched.
				if (lDefaults.get(lKey) instanceof FontUIResource) {
					FontUIResource lFont = (FontUIResource)lDefaults.get(lKey);
					String lFontName = pFontName;
					if (lFontName == null)
						lFontName = lFont.getFamily();
					int lSize = lFont.getSize();
					if (lScale != 1.0) {
						lSize = (int) (lSize * lScale + 0.5);
					}
					lDefaults.put(lKey, getFont(lFontName, lSize, lFont.getStyle()));
				}
			}
		}	catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	private	void				configureWindowsLookAndFeel() {
	    try {
		    String lFontName = System.getProperty("pilot.fontFamilyName");
		    String lFontScale = System.getProperty("pilot.fontScale");

			// Fonts are replaced only when a family or a scale is given as a system property, and
			// before anything else, so the label font copied to TextArea next is already the
			// replaced one.
			if ((lFontName != null) || (lFontScale != null)) {
				installFonts(lFontName, lFontScale);
			}

	    	UIManager.put("TextArea.font", UIManager.getFont("Label.font"));
	    	UIManager.put("SplitPaneDivider.border", BorderFactory.createEmptyBorder(0, 0, 0, 0));
	    	UIManager.put("TextField.margin", new InsetsUIResource(2, 3, 2, 3));
	    	UIManager.put("TextArea.margin", new InsetsUIResource(2, 3, 2, 3));
	    	UIManager.put("PasswordField.margin", new InsetsUIResource(2, 3, 2, 3));
	    	UIManager.put("List.lockToPositionOnScroll", Boolean.FALSE);

	    	if (BG_TTheme.WINDOWS_10) {
                UIManager.put("MenuBar.border", BG_TTheme.createMenuBarBorder());
            }

	    	// Builds a throw-away one-cell table to measure how tall the default renderer draws
	    	// text in the current fonts.
	    	JTable   lTable = new JTable(1, 1);
		    TableCellRenderer  lRenderer = lTable.getCellRenderer(0, 0);
		    Component  lComponent  = lRenderer.getTableCellRendererComponent(lTable, "test",  false, false, 0, 0);
		    int lHeight = lComponent.getPreferredSize().height ;
		    // The row height is 1.1875 times the rendered height, with a floor of 19. A height of
		    // 16 gives exactly 19; a height of 20 gives 23.75, which is cut to 23.
		    int lRowHeight = (int) (lHeight * 1.1875);
		    if (lRowHeight < 19)
		    	lRowHeight = 19;

		    UIManager.put("Table.rowHeight", lRowHeight);
		    UIManager.put("Tree.rowHeight", lRowHeight);

		    // Enable high DPI support
	    	if (lRowHeight != 19) {
	    		// Runs only when the row height differs from the baseline 19. A measured height of
	    		// 20 gives (20 + 2) / 16 = 1.375.
	    		double lScale = (double)(lHeight + 2) / (double)16;
		    	UIManager.put("Desktop.scale", lScale);
	    	}

		    // On Java 6, 7 or 8 the four option-pane icons are replaced with icons built by
		    // BG_TImageIcon from the same key names.
		    if (BG_TSystem.JRE6 || BG_TSystem.JRE7 || BG_TSystem.JRE8) {

				UIManager.put("OptionPane.informationIcon", new BG_TImageIcon("OptionPane.informationIcon"));
				UIManager.put("OptionPane.warningIcon", new BG_TImageIcon("OptionPane.warningIcon"));
				UIManager.put("OptionPane.errorIcon", new BG_TImageIcon("OptionPane.errorIcon"));
				UIManager.put("OptionPane.questionIcon", new BG_TImageIcon("OptionPane.questionIcon"));
			}

	    }
		catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	/**
	 * Every UserInfoException ends the process. Only the three listed message keys show an error
	 * dialog first, and for a bind failure the exception's parameters are added to the message.
	 */
	private	void				logon() {
		try {
			UserInfo.logon(iFrame,iUpdateHandler,iDiagnosticsHandler);
		} catch (UserInfoException exc) {

			if (exc.getMessage().equals("applications.logon.message.BIND_FAILED")) {
				Msg.error(iFrame,exc.getMessage(),exc.getParameters());
			} else if (exc.getMessage().equals("applications.message.VERSION_CONFLICT")) {
				Msg.error(iFrame,exc.getMessage());
			} else if (exc.getMessage().equals("appl.logon.msg.LOGON_REFUSED")) {
				Msg.error(iFrame,exc.getMessage());
			}
			stop();
		}
	}

	/**
	 * Returns the logon server's answer for the given string, or false when there is no server or
	 * the call throws. On success it also makes simplified Chinese the JVM default locale, unless
	 * the default language is already Chinese.
	 */
	private	static	boolean				wiebenik(String pFlexInfo) { boolean lOk = false;
			Logon_TProxy lUserInfo = UserInfo.GetLogonServer();
			if (lUserInfo != null) {
					try {
						lOk = lUserInfo.FlexInfo(pFlexInfo);
					}catch (Exception exc) {
						exc.printStackTrace();
					}
			}

			if ((lOk) &&
					(!Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage()))
			  )
				Locale.setDefault(Locale.SIMPLIFIED_CHINESE);

			return lOk;
	}

	/**
	 * Checks the JAR that holds EG_ILocResourceLoader and throws SecurityException on any
	 * mismatch. Running from a class folder passes only when the system property
	 * "AllowRunningFromClasses" is true.
	 */
	private	static	void verify() { try {
			CodeSource lCS = EG_ILocResourceLoader.class.getProtectionDomain().getCodeSource();
			if (lCS == null)
				throw new SecurityException("CodeSource not found");
			URL lLocation = lCS.getLocation();
			File lFile = new File(lLocation.toURI());
			if (lFile.isDirectory()) {
				if (!Boolean.getBoolean("AllowRunningFromClasses"))
					throw new SecurityException("Running from classes");
				return;
			}

			List<JarEntry> lEntries = new ArrayList<JarEntry>();
			Manifest lManifest = null;
			// The JAR is opened with verification on, and every entry is read to its end. JarFile
			// checks digests while an entry is read, and JarEntry.getCertificates() only returns
			// certificates after a full read, so the checks below depend on this loop.
			try(JarFile jar = new JarFile(lFile, true)) {
				lManifest = jar.getManifest();
				if (lManifest == null)
					throw new SecurityException("The JAR is not signed");

				byte[] buffer = new byte[8192];
				for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
					JarEntry je = e.nextElement();
					lEntries.add(je);
					try(InputStream is = jar.getInputStream(je)) {
						while (is.read(buffer, 0, buffer.length) != -1) {
							// we just read. this will throw a SecurityException if a signature/digest check fails.
						}
					}
				}
			}

			for (JarEntry l : lEntries) {
				if (l.isDirectory())
					continue;

				// Entries without certificates are accepted only under META-INF. For every other
				// entry, the subject of its first certificate must equal one of three fixed names.
				Certificate[] lCert = l.getCertificates();
				if (lCert == null || lCert.length == 0) {
					if (!l.getName().startsWith("META-INF"))
						throw new SecurityException("The JAR has unsigned contents:" + l.getName());
					continue;
				}

				X509Certificate lCertificate = (X509Certificate)lCert[0];
				String lCN = lCertificate.getSubjectX500Principal().getName();
				if (!"CN=Example Vendor,O=Example Vendor,L=Sampleville,ST=Sample Province,C=BE".equals(lCN)
					&& !"CN=Example Vendor,O=Example Vendor,L=Sampleville,ST=Sampleville,C=BE".equals(lCN)
					&& !"CN=Example Vendor,OU=Example Unit,O=Example Vendor,STREET=Example Street 1,L=Sampleville,ST=Sample Region,C=BE".equals(lCN))
					throw new SecurityException("The JAR is not signed by a trusted signer:" + lCN);

			}
			// Every per-entry section in the manifest must name an entry that really exists in the
			// JAR, so removing a signed file is also rejected.
			for (Map.Entry<String, Attributes> e : lManifest.getEntries().entrySet()) {
				boolean lFound = false;
				for (JarEntry l : lEntries) {
					if (l.getName().equals(e.getKey())) {
						lFound = true;
						break;
					}
				}
				if (!lFound)
					throw new SecurityException("The JAR misses signed contents:" + e.getKey());
			}
		}
		catch (IOException e) {
			// I/O and URI errors are rethrown unchecked, so callers that catch only
			// SecurityException do not handle them.
			throw new RuntimeException(e);
		}
		catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Wraps the font in a FontUIResource so that look-and-feel updates treat it as a default and
	 * may replace it later.
	 */
	private	static	FontUIResource		getFont(String pFontFamily, int pFontSize, int pStyle) {
		Font lFont = new Font(pFontFamily, pStyle, pFontSize);
		FontUIResource lResult = new FontUIResource(lFont);
		return lResult;
	}


	///////////////////////
	// Inner classes

	private	static	class	KeepSessionAliveThreadFactory implements ThreadFactory { @Override
		public Thread newThread(Runnable pRunnable) {
			// The thread is a daemon, so the keep-alive never keeps the JVM running on its own.
			Thread lThread = new Thread(pRunnable, "LogonSession-KeepAlive");
			lThread.setDaemon(true);
			return lThread;
		}
	}
	private		class	KeepSessionAliveWorker				implements	Runnable {

		/**
		 * A failed touch is only printed, so the fixed-rate schedule keeps running after an error.
		 */
		@Override
		public	void				run() { try { UserInfo.getAuthenticateServer().touch(); }catch (Exception exc) { exc.printStackTrace(); } }
	}

	/**
	 * Installed as a Border under the source-list painter keys; it fills the whole given rectangle
	 * instead of drawing an edge.
	 */
	private	static	class	SourceListBackgroundPainter			implements Border {
		private final Color mBackgroundColor;
		private final Color mInactiveBackgroundColor;

		/**
		 * The colour pair depends on the macOS version flags and on Quartz rendering; for example,
		 * Quartz on any listed version gives 236 grey when active and 244 grey when inactive.
		 */
		public SourceListBackgroundPainter() {
			if (BG_TSystem.YOSEMITE                                            ||
				BG_TSystem.EL_CAPITAN                                          ||
				BG_TSystem.SIERRA                                              ||
				BG_TSystem.HIGH_SIERRA                                         ||
				BG_TSystem.MOJAVE                                               ||
				BG_TSystem.CATALINA)
			{
				if(BG_TSystem.QUARTZ_RENDERING) {
					mBackgroundColor = new Color(236, 236, 236);
					mInactiveBackgroundColor = new Color(244, 244, 244);
				} else {
					mBackgroundColor = new Color(240, 240, 240);
					mInactiveBackgroundColor = new Color(246, 246, 246);
				}
			} else {
				mBackgroundColor = new Color(233, 233, 233);
				mInactiveBackgroundColor = new Color(240, 240, 240);
			}
		}

		@Override
		public Insets getBorderInsets(Component component){
			return null;
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}

		@Override
		public void paintBorder(Component pComponent, Graphics pGraphics, int pX, int pY, int pWidth, int pHeight) {
			// The component's "Frame.active" client property chooses the inactive colour; when it
			// is missing or the component is not a JComponent, the active colour is used.
			boolean isFrameActive = true;

			if(pComponent instanceof JComponent) {
				Boolean value = (Boolean)(((JComponent)pComponent).getClientProperty("Frame.active"));
				if(value != null) {
					isFrameActive = value.booleanValue();
				}
			}
			// Draws on a copy of the Graphics so the colour change does not leak to the caller,
			// and disposes of the copy afterwards.
			Graphics lGraphics = pGraphics.create();
			if(isFrameActive) {
				lGraphics.setColor(mBackgroundColor);
			} else {
				lGraphics.setColor(mInactiveBackgroundColor);
			}
			lGraphics.fillRect(pX, pY, pWidth, pHeight);
			lGraphics.dispose();
		}
	}

	private	static	class	SourceListSelectionBackgroundPainter implements Border {
		private final Color mBackgroundColor;

		/**
		 * One selection colour is chosen, with no active or inactive variant: 188 or 200 grey on
		 * the listed macOS versions, depending on Quartz, and 207 grey otherwise.
		 */
		public SourceListSelectionBackgroundPainter() {
			if (BG_TSystem.YOSEMITE                                            ||
				BG_TSystem.EL_CAPITAN                                          ||
				BG_TSystem.SIERRA                                              ||
				BG_TSystem.HIGH_SIERRA                                         ||
				BG_TSystem.MOJAVE                                              ||
				BG_TSystem.CATALINA)
			{
				if(BG_TSystem.QUARTZ_RENDERING) {
				    mBackgroundColor = new Color(188, 188, 188);
				} else {
				    mBackgroundColor = new Color(200, 200, 200);
				}
			} else {
				mBackgroundColor = new Color(207, 207, 207);
			}
		}

		@Override
		public Insets getBorderInsets(Component pComponent) {
			return new Insets(0, 0, 0, 0);
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}

		@Override
		public void paintBorder(Component pComponent, Graphics pGraphics, int pX, int pY, int pWidth, int pHeight) {
			Graphics lGraphics = pGraphics.create();
			lGraphics.setColor(mBackgroundColor);
			lGraphics.fillRect(pX, pY, pWidth, pHeight);
			lGraphics.dispose();
		}
	}

	private	static	class	SourceListFocusedSelectionBackgroundPainter	implements Border {
		private final Color mBackgroundColor, mInactiveBackgroundColor;

		/**
		 * The active colour is read from "List.selectionBackground" when the painter is created,
		 * so it follows the look-and-feel installed at that moment; only the inactive grey depends
		 * on Quartz.
		 */
		public SourceListFocusedSelectionBackgroundPainter() {
			if(BG_TSystem.QUARTZ_RENDERING) {
			    mBackgroundColor = UIManager.getColor("List.selectionBackground");
			    mInactiveBackgroundColor = new Color(188, 188, 188);
			} else {
			    mBackgroundColor = UIManager.getColor("List.selectionBackground");
			    mInactiveBackgroundColor = new Color(200, 200, 200);
			}
		}

		@Override
		public Insets getBorderInsets(Component pComponent) {
			return new Insets(0, 0, 0, 0);
		}

		@Override
		public boolean isBorderOpaque() {
			return false;
		}

		@Override
		public void paintBorder(Component pComponent, Graphics pGraphics, int pX, int pY, int pWidth, int pHeight) {
			// As in the plain background painter, a missing "Frame.active" property counts as an
			// active frame.
			boolean isFrameActive = true;

			if(pComponent instanceof JComponent) {
				Boolean value = (Boolean)(((JComponent)pComponent).getClientProperty("Frame.active"));
				if(value != null)
					isFrameActive = value.booleanValue();
			}

			Graphics g = pGraphics.create();

			if(isFrameActive) {
				g.setColor(mBackgroundColor);
			} else {
				g.setColor(mInactiveBackgroundColor);
			}
			g.fillRect(pX, pY, pWidth, pHeight);
			g.dispose();
		}
	}

}
