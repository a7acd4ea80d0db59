/*
 * Routes requests to view files either to a browser URL built by the web proxy or to a Swing frame
 * that hosts a viewer plug-in, whose class name is read from configuration. View chooses the path
 * from the view engine of the first file. The browser path gathers the file URLs and builds a
 * viewer URL from them, the session id and the unit preferences. The frame path creates one
 * ViewerFrame when needed, starts its viewer, applies units and passes it the file URIs. The pilot
 * support and the folder hot-for-viewing handler are cached in static fields that every instance
 * shares, while the frame belongs to one instance and is cleared when its window closes.
 * Viewability, comparability and view-file state are checked through the filter, the viewer
 * support and the element server proxy.
 */
package com.ralletor.bg.core.server.ui.pilot2.fw;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.elm.web.W_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.fileselector.FS_IFilter;
import com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.dorviza.pilotviewer.PV_IFolderHFVHandler;
import com.dorviza.pilotviewer.PV_IPilotSupport;
import com.dorviza.pilotviewer.PV_IViewer;
import com.dorviza.pilotviewer.PV_IViewerSupport;
import com.dorviza.utl.cloader.EG_TClassLoaderFac;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class  PL_TViewerHandler implements FS_IViewerHandler, BG_IFreeable
{
    /**
     * Supplies the view engine for each file type, the units and compare support, and it is
     * notified after each View call when it also implements PropertyChangeListener.
     */
    private PV_IViewerSupport       iViewerSupport;
    private PL_TProxyProvider iProxyProvider;
    /**
     * Set only when the viewer support itself implements FS_IFilter. While it is null, IsViewable
     * returns false for every file, so IsComparable and VerifyForViewing reject every file as
     * well.
     */
    private FS_IFilter filter;
    
    /**
     * Holds at most one frame per handler, created by the first frame view. WindowHandler sets it
     * back to null on closing, so the next frame view builds a new frame.
     */
    private ViewerFrame iFrame;

    /**
     * Configuration keys read through the config server proxy in getPilotSupport: the first holds
     * the viewer class name and the second the jar list used when the class is not already on the
     * classpath.
     */
    public static final String sCFSKeyViewerClass = "/Resources/Viewer/ViewerClass";
    public static final String sCFSKeyViewerJar = "/Resources/Viewer/ViewerJar";

    // cache static
    private static PV_IPilotSupport      sPilotSupport;
    /**
     * Static caches: once set, they are shared by every handler. The hot-for-viewing handler keeps
     * the proxy provider of whichever handler created it first.
     */
    private static PV_IFolderHFVHandler  sFolderHFVHandler;
    
    /** File info held for the compare board. */
    private BG_TFileInfo iCompareBoardContent;
    
    public PL_TViewerHandler(PV_IViewerSupport iViewerSupport)
    {
        this.iViewerSupport = iViewerSupport;
        // The filter is the same object as the viewer support, so both are released together in
        // BGFree.
        if(this.iViewerSupport instanceof FS_IFilter)
            this.filter = (FS_IFilter) iViewerSupport;
    }

    /**
     * Object providing access to remote proxies.
     * 
     * @param proxyProvider
     */
    public void SetProxyProvider(PL_TProxyProvider proxyProvider)
    {
        iProxyProvider = proxyProvider;
    }

    public PL_TProxyProvider getProxyProvider()
    {
        return iProxyProvider;
    }

    public PV_IFolderHFVHandler GetFolderHFVHandler()
    {
      if (sFolderHFVHandler == null)
      {
        // Created lazily from the current proxy provider. Later calls return the cached instance
        // even if SetProxyProvider has since been changed.
        sFolderHFVHandler = new HotForViewingHandler(iProxyProvider);
      }
        return sFolderHFVHandler;
    }
    
    /**
     * Views the given files, either in the browser or in the viewer frame.
     *
     * @param files	Files to view.
     * @throws 		Exception
     */
    public void View(Window parentWindow, BG_TFileInfo[] files) throws Exception
    {
    	// Passes a fresh two-element array of false flags. Only viewInFrame writes to it, at index
    	// 0.
    	View(parentWindow, files, new boolean[2]);	
    }

    public void View(Window parentWindow, BG_TFileInfo[] files, boolean[] compare) throws Exception
    {        
    	// A null or empty array returns without viewing and without notifying the listener.
    	if (files == null || files.length == 0)
    		return;
        
    	// Only the first file's view engine decides the path, and all files go the same way.
    	if(shouldViewInBrowser(files[0]))
    	{
    		viewInBrowser(parentWindow, files, compare);    		
    	}
    	else
    	{
    		viewInFrame(parentWindow, files, compare);    		
    	}
        
    	// The notification fires after either path has returned normally. The old value is null
    	// and the new value is the whole files array.
    	if (iViewerSupport instanceof PropertyChangeListener)
    	{
    		((PropertyChangeListener) iViewerSupport).propertyChange(new PropertyChangeEvent(this, "ViewURL", null, files));
    	}
    }
	
	@Override
	public void ViewInBrowser(List<String> urls) throws Exception {
		
		String sessionId = getSessionId();
		Map<String, Object> preferences = getPreferences();

		// Mode letter V asks the web proxy for a view URL. CompareInBrowser builds the same URL
		// with C instead.
		String url = iProxyProvider.getResource(W_TProxy.class)
				.createViewerUrl(urls, "V", sessionId, preferences);

		BGUtilities.OpenURL(url);

	}

	@Override
	public void CompareInBrowser(List<String> urls) throws Exception {

		String sessionId = getSessionId();
		Map<String, Object> preferences = getPreferences();
		
		String url = iProxyProvider.getResource(W_TProxy.class)
				.createViewerUrl(urls, "C", sessionId, preferences);
		
		BGUtilities.OpenURL(url);

	}	
    
    /**
     * Verifies whether or not view-files have been generated for a specific file.
     *
	 * @param aFileURL	File URL to be verified.
     */
    public byte VerifyViewFiles(BG_TURL aFileURL) throws Exception
    {
    	ELM_TProxy elemServerProxy = iProxyProvider.GetElemServerProxy();
    	// Returns the element server's state byte unchanged; VerifyForViewing interprets it.
    	return elemServerProxy.VerifyViewFiles(aFileURL);	
    }	
    
    public byte[] VerifyViewFiles(BG_TURL aFileURL, Vector<String> view_extenstion ) throws Exception 
    {
    	// the verification runs asynchronously; get() waits for the results
    	byte[] results = null;
    	ELM_TProxy elemServerProxy = iProxyProvider.GetElemServerProxy();
    	// get() blocks until the server answers, and a failure surfaces as an exception from this
    	// method.
    	List<Byte> resultsList = elemServerProxy.VerifyViewFilesAsync(aFileURL, view_extenstion).get();
    	results = new byte[resultsList.size()];
    	for(int i = 0; i < resultsList.size(); i++){
    		// Each Byte is unboxed, so a null element in the server's list would throw a
    		// NullPointerException.
    		results[i] = resultsList.get(i);
    	}
    	return results;	
    }
    
    @Override
	public boolean IsViewable(BG_TFileInfo file_info)
    {
    	boolean view_supported = false; 
    	if(filter != null){
    		BG_TFileInfo[] file_infos = new BG_TFileInfo[] {file_info};
    		view_supported = filter.accept(file_infos);
    	}
    	return view_supported;
    }

    @Override
    public boolean IsComparable(List<BG_TFileInfo> file_infos)
    {

    	if(iViewerSupport == null)
    		return false;
    	
    	try {
            boolean artPropPresent = false;
    		// An empty list leaves artPropPresent false, so it is reported as not comparable.
    		for (BG_TFileInfo fileInfo : file_infos)
    		{
    			if (IsViewable(fileInfo))
    			{
    				String viewEngine = iViewerSupport.getViewEngine(fileInfo.GetFileType());
    				if ("ARTPROPLUSNEW".equals(viewEngine))
    				{
    					 artPropPresent = true;
    				}
    			} 
                else
    			{
    				// A single file that is not viewable makes the whole list not comparable,
    				// without checking the rest.
    				return false;
    			}
    		}
    		
    		// at least one file has to use the ARTPROPLUSNEW view engine
            if (artPropPresent == false)
    		{
    			return false;
    		}
    	} catch (Exception e) {
			// Any exception while looking up view engines is printed and treated as not
			// comparable.
			e.printStackTrace();
			return false;
		}
    	return true;
    		
    }
    
    @Override
    public boolean IsCompareSupported()
    {
    	if(iViewerSupport == null)
    		return false;
    	
    	return iViewerSupport.isCompareSupported();
    }
    
    /**
     * Retrieves view engine associated with given file type.
     */
    @Override
	public String GetViewEngine(String fileType)
    {    
    	// There is no null check here, unlike IsComparable, so this needs a viewer support to be
    	// set.
    	return iViewerSupport.getViewEngine(fileType);
    }
    
    public void SetCompareBoardContent(BG_TFileInfo content)
    {
		iCompareBoardContent = content;
    }
    
    public BG_TFileInfo GetComparerBoardContent()
    {
    	return iCompareBoardContent;
    }
    
	@Override
	public void BGFree()
	{
		// References are dropped first. The frame is read into a local and the field is cleared
		// before hiding and disposing, so the disposed frame is no longer reachable through the
		// handler.
		iViewerSupport = null;
		iProxyProvider = null;
		filter = null;
		
		ViewerFrame f = iFrame;
		iFrame = null;
		if (f != null)
		{
			f.setVisible(false);
			f.dispose();
		}
	}

	/**
	 * Checks whether the given file can be viewed.
	 *
	 * @return a warning text, or null when the file can be viewed.
	 */
	String VerifyForViewing(BG_TFileInfo fileInfo, Hashtable<String, Object> attributes) throws Exception
	{
		// Checks run in order and the first warning found wins: unsupported type, then the
		// view-file state, then type-specific resolution rules, then the brix permission.
		String warning = null;
		if (!IsViewable(fileInfo))
		{
			// Falls back to a question mark if reading the file type throws, so the
			// unsupported-type warning can still be built.
			String fileType = "?";
			try
			{
				fileType = fileInfo.GetFileType();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			warning = Loc.translate("p.warn.vwunsupext", fileInfo.GetURL().FileName(), fileType);
		}
		if (warning == null)
		{
			// State 1 produces no warning at all. State 3 produces the vwoutdvfs text, and any
			// other value goes through the type checks below.
			byte state = VerifyViewFiles(fileInfo.GetURL());
			if (state != 1)
			{
				if (state == 3)
				{
					warning = Loc.translate("p.warn.vwoutdvfs", fileInfo.GetURL().FileName());
				}
				else
				{
					String fileType = fileInfo.GetFileType();
					if (fileType.equals("CDI_bitmap") || fileType.equals("CDI_crystal"))
					{
						warning = Loc.translate("p.warn.vwlennovfs", fileInfo.GetURL().FileName());
					}
					else if (fileType.equals("TIFF") || fileType.equals("BG_LP") || fileType.equals("DCS") || fileType.equals("EPS"))
					{
						// Reads the horizontal resolution attribute. A non-numeric or missing
						// value skips the resolution warnings, and the permission check still
						// applies.
						Object resolution = attributes.get("IOB.HResolution");
						System.out.println(fileInfo.GetURL().FileName() + ":no view files but has resolution:" + resolution);
						if (resolution instanceof Number)
						{
							// Rounds before comparing. For example, 600.4 rounds to 600, which is
							// not above 600, so no warning; 600.5 rounds to 601 and, for a TIFF,
							// gives the vwunsuptifhr warning with 601.
							long rounded = Math.round(((Number) resolution).doubleValue());
							// resolutions above 600 get a type specific warning
							if (rounded > 600L && fileType.equals("TIFF"))
							{
								warning = Loc.translate("p.warn.vwunsuptifhr", fileInfo.GetURL().FileName(), Long.valueOf(rounded));
							}
							else if (rounded > 600L && fileType.equals("BG_LP"))
							{
								warning = Loc.translate("p.warn.vwunsuplphr", fileInfo.GetURL().FileName(), Long.valueOf(rounded));
							}
							else if (rounded > 600L && fileType.equals("DCS"))
							{
								warning = Loc.translate("p.warn.vwunsupdcshr", fileInfo.GetURL().FileName(), Long.valueOf(rounded));
							}
							else if (rounded > 600L && fileType.equals("EPS"))
							{
								warning = Loc.translate("p.warn.vwunsupepshr", fileInfo.GetURL().FileName(), Long.valueOf(rounded));
							}
						}
					}
					// Runs for every type without an earlier warning, including types that match
					// neither list, and warns when the user lacks the vw.brixbased right.
					if (warning == null && !BG_TPerm.UAR("vw.brixbased"))
					{
						warning = Loc.translate("p.warn.vwbrxbased", fileInfo.GetURL().FileName());
					}
				}
			}
		}
		return warning;
	}
	
	/**
	 * Reads the current viewer units each time it is called.
	 */
	private Map<String, Object> getPreferences()
	{
		// Expects at least four unit entries, in the order dimension, resolution, ruling,
		// decimals. The same array is passed to ViewerFrame.setUnits.
		Object[] units = iViewerSupport.GetUnits();		
						
		Map<String, Object> userData = new HashMap<String, Object>();			
		// The language tag comes from the JVM default locale, for example en-US.
		userData.put("language", Locale.getDefault().toLanguageTag());
		userData.put("dimensionUnit", units[0]);
		userData.put("resolutionUnit", units[1]);
		userData.put("rulingUnit", units[2]);
		userData.put("decimals", units[3]);
		
		return userData;
	}	

	private void viewInBrowser(Window parentWindow, BG_TFileInfo[] files, boolean[] compare)
			throws Exception
	{

		List<String> urls = new ArrayList<String>(files.length);

		for (BG_TFileInfo info : files)
		{
			// Each entry is the string form of the file's BG_TURL, in the same order as the files
			// array.
			urls.add(info.GetURL().toString());
		}
		ViewInBrowser(urls);
	}
	
	
	private void viewInFrame(Window parentWindow, BG_TFileInfo[] files, boolean[] compare)
			throws Exception
	{
		boolean isFirst = false;
        if (iFrame == null)
        {
            PV_IPilotSupport s = getPilotSupport();
            if (s != null)
            {
                iFrame = new ViewerFrame(s, iViewerSupport);
                iFrame.addWindowListener(new WindowHandler());
            }
            // isFirst is true whenever no frame existed, even when the pilot support could not be
            // loaded. In that case iFrame stays null, nothing is shown, and the next call tries
            // again.
            isFirst = true;
        }
        // Writes into the caller's array. Index 0 tells the viewer whether this call created the
        // frame.
        compare[0] = isFirst;
        if (iFrame != null)
        {
        	/* change the units upon showing the frame */
        	iFrame.setUnits(iViewerSupport.GetUnits());
        	
            // The parent window is only used by the frame as the owner of the error message when
            // the viewer cannot start.
            iFrame.view(files, compare, parentWindow);
        }
	}
	
	private String getSessionId() throws Exception 
	{
		return UserInfo.getAuthenticateServer().getSessionId();
	}
	
	private boolean shouldViewInBrowser(BG_TFileInfo info)
	{
		String viewEngine = null;		
		String type = info.GetFileType(); 
	
		try {
			// Only the ARTPROPLUSNEW engine goes to the browser. Any other engine, a null result
			// or an exception sends the files to the frame.
			viewEngine = iViewerSupport.getViewEngine(type);
			if(!"ARTPROPLUSNEW".equals(viewEngine))
			{
				return false;
			}
	        
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}	
		return true;
	}	
	
    private PV_IPilotSupport getPilotSupport()
    {
        // Loading is attempted on each call until it succeeds once: first from the current
        // classpath, then from the configured jars. Failures are printed and leave null.
        if (sPilotSupport == null)
        {
            String className = null;
            try
            {
                // If the config read throws, className stays null and the jar attempt below also
                // fails when it loads the class.
                className = (String) iProxyProvider.GetConfigServerProxy().Get(sCFSKeyViewerClass);
                // see if we can load the class from our current classpath
                Class<?> clazz = Class.forName(className);
                System.out.println("loaded class " + className);
                sPilotSupport = (PV_IPilotSupport) clazz.newInstance();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            // if failed, load the jar file
            if (sPilotSupport == null)
            {
                try
                {
                    // Builds a class loader from the jar list stored under the ViewerJar key. The
                    // cast requires the factory to return a URLClassLoader.
                    URLClassLoader loader =(URLClassLoader) EG_TClassLoaderFac.MakeClassLoaderForList("pilot2.jar", 
                    		(String) iProxyProvider.GetConfigServerProxy().Get(sCFSKeyViewerJar), null);
                    URL[] urls = loader.getURLs();
                    for (int i =0; i < urls.length; i++)
                    {
                    	System.out.println("added to classpath " + urls[i].toString());
                    }
                    // Loads and initializes the class through the new loader, and newInstance
                    // needs a public no-argument constructor.
                    Class<?> clazz = Class.forName(className, true, loader);
                    System.out.println("loaded class " + className);
                    sPilotSupport = (PV_IPilotSupport) clazz.newInstance();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return sPilotSupport;
    }

    private static class ViewerFrame extends JFrame
    {
    	private PV_IViewer iViewer;
    	private boolean iStarted = false;
    	
        public ViewerFrame(PV_IPilotSupport aSupport, PV_IViewerSupport aSupportSupport)
        {
            super(Loc.translate("p.title.VIEWER"));
            // Closing the window runs the overridden dispose, which stops the viewer and frees the
            // content pane.
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            try
            {		                		
                // The viewer builds its UI into the content pane. If any step throws, iViewer may
                // stay null and the frame later reports that it cannot start.
                iViewer = aSupport.MakeViewer(getContentPane());		                
                iViewer.SetViewerSupport(aSupportSupport);                
                iViewer.SetUser(UserInfo.Who().toString2());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Binds the platform menu shortcut plus W, for example Ctrl+W or Cmd+W, to the close
            // action anywhere in the focused window.
            KeyStroke iKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(iKeyStroke, "close");
            getRootPane().getActionMap().put("close", new CloseWindowAction());
        }

		public void setUnits(Object[] units)
		{
			if (iViewer != null)
	        {
            	// Start is tried until it returns true, and the JApplet bindings are added only
            	// after the call in which it is tried.
            	if (!iStarted)
            	{
            		iStarted = iViewer.Start();
            		// After starting the viewer a key stroke to close the frame is placed on
            		// every JApplet of the content pane.
            		for (Component component : getContentPane().getComponents())
        			{
        				if (component instanceof JApplet)
        				{
        					((JApplet)component).setFocusTraversalPolicyProvider(false);
        					((JApplet)component).getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, 
        							Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "close");
        					((JApplet)component).getRootPane().getActionMap().put("close", new CloseWindowAction());
        				}
        			}
            	}
	        	if (iStarted)
            	{
            		// The casts require units[0] to units[2] to be Strings and units[3] an
            		// Integer, or a ClassCastException is thrown to the caller.
            		iViewer.SetUnits((String)units[0], (String)units[1], (String)units[2], (Integer)units[3]);
            	}
	        	else
	            {
	                System.out.println("Problem in Viewer implementation " + (iViewer != null ? iViewer.getClass().getName() : "null") + " :could not be started.");
	            }
	        }
		}


        public void view(BG_TFileInfo[] aView, boolean[] aCompare, Window source)
        {
            // Starts the viewer if setUnits has not. This path only changes the focus traversal
            // policy and does not add the close shortcut to the applets.
            if (!iStarted && iViewer != null)
            {
            	iStarted = iViewer.Start();
            	// After starting the viewer the focus traversal policy of every JApplet
				// of the content pane is changed.
    			for (Component component : getContentPane().getComponents())
    			{
    				if (component instanceof JApplet)
    				{
    					((JApplet)component).setFocusTraversalPolicyProvider(false);
    				}
    			}
            }
            if (!iStarted)
            {
            	String clazz = iViewer != null ? iViewer.getClass().getName() : "null";
                System.out.println("Problem in Viewer implementation " + clazz + " :could not be started.");
                // Shows the error relative to the window that asked for the view, with the viewer
                // class name as argument, and leaves the frame hidden.
                Msg.error(source, Loc.translate("p.err.cannotstartviewer"), new Object[]{clazz});
                return;
            }
            
            setVisible(true);
            toFront();
            
            if (iViewer != null && aView != null)
            {
            
                try
                {
                    // If any file's URL fails to convert, the exception is printed and none of the
                    // files are passed to the viewer.
                    URI[] uris = new URI[aView.length];      		
            		for (int i = 0; i < uris.length; i++)
                    {
            		    uris[i] = aView[i].GetURL().ToURI();
                    }
            		
        			// The compare flags, including index 0 written by viewInFrame, reach the
        			// viewer unchanged.
        			iViewer.ViewURL(uris, aCompare);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            
            }
        }

        public void dispose()
        {
            // Clears the field before stopping, so a second call, for example from BGFree after
            // the window closed, does nothing.
            PV_IViewer v = iViewer;
            if (v != null)
            {
                iViewer = null;
                try
                {
                    v.Stop();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                try
                {
                    // Frees the content pane's components after stopping the viewer and before the
                    // window is released.
                    BG_TFree.BGFree(this.getContentPane());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                super.dispose();
            }
        }

        private class CloseWindowAction extends AbstractAction
        {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Posts the same event as the window's close button, so DISPOSE_ON_CLOSE and
				// WindowHandler both run.
				dispatchEvent(new WindowEvent(ViewerFrame.this, WindowEvent.WINDOW_CLOSING));
				
			}
        }
    }

    private class WindowHandler extends WindowAdapter
    {
        public WindowHandler()
        {
        }

        public void windowClosing(WindowEvent e)
        {
            // Only forgets the frame. Disposal comes from the frame's DISPOSE_ON_CLOSE setting.
            iFrame = null;
        }
    }

    
    private static class HotForViewingHandler implements PV_IFolderHFVHandler
    {
    	private  PL_TProxyProvider  iProxyProvider;
    	
    	public HotForViewingHandler(PL_TProxyProvider theProxyProvider)
    	{
    		iProxyProvider = theProxyProvider;
    	}
    	    	
    	public boolean MarkHotForViewing(Object theFolder, boolean theNewState)
    	{
    		// Returns false when there is no element server proxy or the call throws.
    		boolean retVal = false;
    		try
    		{
    			ELM_TProxy proxy = iProxyProvider.GetElemServerProxy();
    			if (proxy != null)
    			{
    				retVal = proxy.MarkHotForViewing(theFolder, theNewState);
    			}
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    			retVal = false;
    		}
    		
    		return retVal;
    	}
    	
    	public int DeleteViewData(Window theSource, Object theContainerLoc) throws Exception
    	{
    		int retVal = 0;
    	
    		BG_TURL[] containerLoc = null;
    		// Only a BG_TURL array is accepted. Any other type returns 0 without contacting the
    		// server.
    		if (theContainerLoc instanceof BG_TURL[])
    			containerLoc = (BG_TURL[])theContainerLoc;
    			
    		if (containerLoc != null)
    		{
    			try 
    			{
    				ELM_TProxy proxy = iProxyProvider.GetElemServerProxy();
    				if (proxy != null)
    				{
    					retVal = proxy.DeleteViewData(containerLoc);
    				}    				
    			}
    			catch (Exception e)
    			{
    				// A server failure is shown to the user, and the method still returns 0.
    				Msg.error(theSource, Loc.translate("p.err.dvdfg", e.getMessage()), e);
    			}
    		}
    		
    		return retVal;
    	}
    	
    	public boolean RequestViewFilesDeletion(Window theSource, Object theFolder) throws Exception
    	{
    		boolean retVal = false;
    		
    		// Deletion proceeds only after the user confirms. Cancelling returns false with no
    		// message.
    		int confirm = confirmDeletion(theSource);
    		String errText = null;
    		Throwable cause = null;
    		String folderLoc = "";
    		if (confirm > 0)
    		{
    			
    			BG_TURL[] fileLocations = null;
    			// Accepts either an array of locations or a single location wrapped into a
    			// one-element array.
    			if (theFolder instanceof BG_TURL[])
    				fileLocations = (BG_TURL[])theFolder;
    			else if (theFolder instanceof BG_TURL)
    				fileLocations = new BG_TURL[]
    				    {
    					(BG_TURL)theFolder
    				    };
    			
    			if (fileLocations != null)
    			{
    			Hashtable extraInfo = new Hashtable(3);

    			try
    				{
    					ELM_TProxy proxy = iProxyProvider.GetElemServerProxy();
    					if (proxy != null)
    					{
    						// The second argument is true when the user ticked the check box,
    						// which confirmDeletion reports as 2.
    						retVal = proxy.RequestViewFilesDeletion(fileLocations, confirm > 1, extraInfo);
    					}
    				}
    				catch (Exception e)
    				{
                        e.printStackTrace();
    					cause = e;
    				}
    				
    				
    		    	try
    		    	{
    		    		// The first location's text is used only in messages. An empty array makes
    		    		// this throw, which is caught, and folderLoc stays empty.
    		    		folderLoc = fileLocations[0].toString2();
    		    	}
    		    	catch (Exception e)
    		    	{
    		           e.printStackTrace();
    		    	}
    			} // end if  fileLocations!=null
    			else
    			{
    				errText = "No folder specified.";
    			}
                	
    	    	// handle result ...
    	        if (retVal)
    	        {
    	            if (false)
    	            {
    	                Msg.info(theSource, Loc.translate("p.txt.dvdbg", folderLoc), new Object[0]);
    	            }
    	        }
    	        else
    	        {
    	            // A failure is reported with the exception message when there was one,
    	            // otherwise with errText.
    	            if (cause != null)
    	                Msg.error(theSource, Loc.translate("p.err.dvdbg", folderLoc, cause.getMessage()), cause);
    	            else                    
    	                Msg.error(theSource, Loc.translate("p.err.dvdbg", folderLoc, errText), new Object[0]);
    	        }
    		} // end if (confirm >0)              
    		
    		return retVal;
    	}
    	
    	// asks for confirmation: 0 when cancelled, 2 when the check box is selected, 1 otherwise
    	private int confirmDeletion(Window theSource)
        {
	        int retVal = 0;
	        BG_TAlertDialog alert = new BG_TAlertDialog(theSource);
	        alert.setTitle(Loc.translate("applications.title.CONFIRM"));
	        alert.setMessage(Loc.translate("p.cap.dvdsure"));
	        alert.setInfo(Loc.translate("pilot2.dvd.INFO"));
	        JCheckBox removeHFV = new JCheckBox(Loc.translate("p.cb.umhfv"));
	        removeHFV.setBorder(BorderFactory.createEmptyBorder());
	        JPanel myOptionalContent = new JPanel();
	        myOptionalContent.setOpaque(false);
	        myOptionalContent.setLayout(new BorderLayout());
	        myOptionalContent.setBorder(new EmptyBorder(0, 0, 5, 0));
	        myOptionalContent.add(removeHFV, BorderLayout.NORTH);
	        alert.setOptionalContent(myOptionalContent);
            // show both the Yes and the Cancel button
            alert.getYesButton().setVisible(true);
            alert.getCancelButton().setVisible(true);
	        alert.pack();
	        alert.setLocationRelativeTo(null);
	        alert.setVisible(true);
	        // Any option other than YES, such as cancelling or closing the dialog, leaves 0.
	        if (alert.getOption().equals(BG_TOptionPane.Option.YES))
	        {
	            retVal = removeHFV.isSelected() ? 2 : 1;
	        }
	        return retVal;
        }
  	}    	
    
    
}
