/*
 * Connects a viewer component to the server proxies: it builds URL selectors, reports measurement
 * units taken from preferences, works out the viewer endpoint address, reads viewer settings from
 * a configuration tree, opens file info dialogs, and filters and verifies files before viewing.
 * Every proxy comes from the PL_TProxyProvider passed to SetProxyProvider, which has to happen
 * before the methods that use the provider. The viewer configuration tree, the list of viewable
 * types and the compare flag are filled lazily and cached. The inner event-broker handler clears
 * those caches when a CFS SetAt event touches a key under the viewer resource path or when the
 * broker connection is restored. BGFree detaches that handler again.
 */
package com.ralletor.bg.core.server.ui.pilot2.fw;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TAuthenticator;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.fileinfo.FI_TDialog;
import com.ralletor.bg.core.server.ui.fileinfo.def.FI_TData;
import com.ralletor.bg.core.server.ui.fileinfo.summary.FI_TSumData;
import com.ralletor.bg.core.server.ui.fileselector.FS_IFilter;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDataProvider;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFileInfoDelegate;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.preferences.PL_IPreferenceListener;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TURLSelector;
import com.dorviza.pilotviewer.PV_IURLSelector;
import com.dorviza.pilotviewer.PV_IViewerSupport;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Implementor of PV_IViewerSupport interface
 */
public final class PL_TViewerSupport implements PV_IViewerSupport, PropertyChangeListener, FS_IFilter, PL_IPreferenceListener, BG_IFreeable
{
    
    /**
     * Configuration key whose value is appended after the host and a colon as the viewer port; it
     * is read only when tunneling is off.
     */
    private static final String CFS_KEY_VIEWER_BEAN = "/Servers/Viewer/Properties/jetty.http.port";
    /**
     * Key of the viewer configuration tree; it is also the prefix the event handler matches to
     * invalidate the caches.
     */
    private static final String CFS_KEY_VIEWER = "/Resources/Viewer";
    
    /**
     * File type names that trigger a second file server query that asks for resolution in
     * VerifyForViewing, when the extension did not already cause resolution to be requested.
     */
    private static final String sFTTiff = "TIFF";
    private static final String sFTLP = "BG_LP";
    private static final String sFTDCS = "DCS";
    private static final String sFTEPS = "EPS";
    /**
     * Source of every proxy and resource used here; null until SetProxyProvider is called.
     */
    private PL_TProxyProvider iProxyProvider;
    /**
     * Names of the children under ViewEngine, loaded on first use; null means not loaded yet or
     * cleared by the event handler.
     */
    private List<String> iViewableFileTypes;
    /**
     * Slot 0 holds the distance unit, 1 the resolution unit, 2 the ruling unit and 3 the distance
     * precision; preferenceChanged overwrites single slots.
     */
    private Object[] iUnits = {"mm", "ppmm", "lpmm", 2};
    private BG_TTree iViewerConfig;
    /**
     * Null means not computed yet; once computed it holds TRUE or FALSE until the cache is
     * cleared.
     */
    private Boolean iCompareSupported;
    /**
     * Registered with the event broker; null if the broker singleton was absent, or after BGFree.
     */
    private EventBrokerHandler iEventBrokerHandler;

    /**
     * Simple Ctor
     */
    public PL_TViewerSupport()
    {
        // Registration failures are printed and not thrown, so construction always completes,
        // possibly without a handler attached.
        try
        {
            BG_TEBListener ebListener = BG_TEBListener.GetInstance();

            if (ebListener != null)
            {
                try
                {
                    // Filter asks the broker only for messages whose Type is CFS, which is the
                    // first condition HandleEvent checks.
                    Hashtable filter = new Hashtable();
                    filter.put("Type", "CFS");
                    ebListener.AddFilter(filter);

                    iEventBrokerHandler = new EventBrokerHandler();
                    ebListener.AddEBListener(iEventBrokerHandler);
                    ebListener.addConnectionListener(iEventBrokerHandler);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets new job on viewer support container
     *
     * @param aJob PL_TJobElement.
     */
    public void SetJob(PL_TJobElement aJob)
    {
        //Empty implementation. Not supported.
    }
    
    /**
     * Stores the provider that every proxy lookup goes through; caches filled through an earlier
     * provider are not cleared here.
     */
    public void SetProxyProvider(PL_TProxyProvider aProxy)
    {
        iProxyProvider = aProxy;
    }

    /**
     * Return controller assigned SetProxyProvider(PL_TProxyProvider)
     *
     * @return PL_TProxyProvider
     */
    public PL_TProxyProvider GetProxyProvider()
    {
        return iProxyProvider;
    }
    
    /**
     * The selector takes a JFrame owner: a JFrame is used directly, a JDialog contributes its own
     * owner if that is a frame, and any other window gives a null owner.
     */
    public PV_IURLSelector MakeURLSelector(Window anOwner)
    {

        JFrame owner = null;

        if (anOwner instanceof JFrame)
        {
            owner = (JFrame) anOwner;
        } else if (anOwner instanceof JDialog)
        {
            Window win = ((JDialog) anOwner).getOwner();
            if (win instanceof JFrame)
            {
                owner = (JFrame) win;
            }
        }
        
        TGFS_TURLSelector s = new TGFS_TURLSelector(iProxyProvider, owner, Loc.translate("p.tit.sf"));
        // getViewerHandler wraps a failed lookup in an IllegalStateException, which reaches the
        // caller of this method.
        s.SetViewerHandler(getViewerHandler());
        
        if (iProxyProvider != null)
        {
            s.SetJobProxy(iProxyProvider.GetJobProxy());
        }
        return s;
    }

    /**
     * Maps preference keys onto slots of iUnits, for example DIST_PREC with value 3 sets slot 3 to
     * 3; null values are ignored so the previous setting stays, and unknown keys change nothing.
     */
    public void preferenceChanged(String key, Object newValue, Object oldValue)
    {
        if (newValue == null)
        {
            return;
        }
        if ("DIST_UNIT".equals(key))
        {
            iUnits[0] = newValue;
        } else if ("DIST_PREC".equals(key))
        {
            iUnits[3] = newValue;
        } else if ("RESOLUTION_UNIT".equals(key))
        {
            iUnits[1] = newValue;
        } else if ("RULING_UNIT".equals(key))
        {
            iUnits[2] = newValue;
        }
    }

    @Override
    public Object[] GetUnits()
    {
        // Returns the live array, not a copy, so later preference changes show through a reference
        // already handed out.
        return iUnits;
    }
    
    public String GetViewerBeanAddress()
    {
        String viewerAddress = null;

        try
        {
            Logon_TProxy logonProxy = iProxyProvider.getResource(Logon_TProxy.class);

            if (logonProxy.IsTunnelingEnabled())
            {
                viewerAddress = "https://" + logonProxy.GetHost();
            }
            else
            {
                String url = (String) iProxyProvider.GetConfigServerProxy().Get(CFS_KEY_VIEWER_BEAN);

                viewerAddress = iProxyProvider.GetHost() + ":" + url;
            }
        }
        catch (CFS_TProxy.CFS_EValueNotSet e)
        {
            //If there is no viewer port set, use the default one
            viewerAddress = iProxyProvider.GetHost() + ":" + 18560;
        }
        /*This is a catch-all exception! The code itself throws no new exception
        *  but is used in various method invocations that throw service-specific
        *  exceptions.
        */
        catch (Exception e)
        {
            // Any other failure is only printed, and the method then returns null.
            e.printStackTrace();
        }

        return viewerAddress;
    }

    /**
     * Returns the authenticator's header as a string, or null when there is no authenticator
     * instance.
     */
    public String getAuthorizationHeader()
    {
        BGM_TAuthenticator authenticator = BGM_TAuthenticator.getInstance();
        if (authenticator != null)
        {
            return authenticator.getAuthorizationHeader(null).toString();
        }
        return null;
    }

    /**
     * DeepZoomEnabled returns the permission check result. AntiAliasing and MergeSeps read the
     * configuration value, which is TRUE only for "1". Any other key returns null.
     */
    public Object getProperty(String aKey)
    {
        Boolean result = null;
        
        if ("DeepZoomEnabled".equals(aKey))
        {
            result = BG_TPerm.UAR("vw.brixbased");
        }

        else if ("AntiAliasing".equals(aKey) || "MergeSeps".equals(aKey))
        {
            // Defaults are used only when reading the configuration throws: AntiAliasing then
            // counts as enabled and MergeSeps as disabled.
            String value = "AntiAliasing".equals(aKey) ? "1" : "0";

            try
            {
                value = (String) getViewerConfig().GetDataOfChild(aKey);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            result = "1".equals(value) ? Boolean.TRUE : Boolean.FALSE;
        }

        return result;
    }

    /**
     * Looks up the engine name stored for the given file type under ViewEngine; any failure,
     * including a missing provider, gives null.
     */
    public String getViewEngine(String aFileType)
    {
        try
        {
            return (String) getViewerConfig().GetChild("ViewEngine").GetDataOfChild(aFileType);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isCompareSupported()
    {
        // The cached answer is reused until clearCache resets it to null.
        if(iCompareSupported != null)
        {
            return iCompareSupported;
        }

        try
        {
            // Set to FALSE before the scan, so a failure while reading the tree leaves FALSE
            // cached instead of null.
            iCompareSupported = Boolean.FALSE;

            BG_TTree tree = getViewerConfig().GetChild("ViewEngine");
            String[] fileTypes = tree.GetChildrenList();

            for(String fT : fileTypes)
            {
                // Compare counts as supported if any file type maps to the engine named
                // ARTPROPLUSNEW; the first match ends the scan.
                if("ARTPROPLUSNEW".equals(tree.GetDataOfChild(fT)))
                {
                    iCompareSupported = Boolean.TRUE;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return iCompareSupported;
    }
    
    /**
     * Wraps the single URI in an array and delegates to the array overload.
     */
    public JDialog ShowInfoDialog(Window anOwner, URI aFile)
    {
        URI[] urls = new URI[1];
        urls[0] = aFile;
        return ShowInfoDialog(anOwner, urls);
    }

    /**
     * Each file gets its own data provider object, and all of them share the same file server and
     * color proxies; any failure is printed and null is returned.
     */
    public JDialog ShowInfoDialog(Window anOwner, URI[] someFiles)
    {
        JDialog dialog = null;
        try
        {
            FS_TProxy fsProxy = iProxyProvider.GetFileServerProxy();
            CMS_TProxy cmsProxy = getCMSProxy();
            FI_TData[] data = new FI_TData[someFiles.length];
            
            for (int i = 0; i < someFiles.length; i++)
            {
                BG_TURL u = BG_TURL.FromURI(someFiles[i]);
                data[i] = new FI_TData(u, new FS_TFileInfoDataProvider(fsProxy, cmsProxy));
            }
            
            FS_TFileInfoDelegate del = new FS_TFileInfoDelegate(iProxyProvider.GetConfigServerProxy());

            dialog = FI_TDialog.showInfo(anOwner, data, del, true, "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return dialog;
    }


    /**
     * Collects all URLs into one summary data object so a single dialog, titled with the localized
     * summary string, describes the whole selection; failures are printed and return null.
     */
    public JDialog ShowInfoSummaryDialog(Window anOwner, URI[] someFiles)
    {
        JDialog dialog = null;
        
        try
        {
            FS_TProxy fsProxy = iProxyProvider.GetFileServerProxy();
            BG_TURL url[] = new BG_TURL[someFiles.length];
            
            for (int i = 0; i < url.length; i++)
            {
                BG_TURL u = BG_TURL.FromURI(someFiles[i]);
                url[i] = u;
            }
            
            dialog = FI_TDialog.ShowInfo(anOwner, new FI_TSumData(url, new FS_TFileInfoDataProvider(fsProxy, getCMSProxy())), new FS_TFileInfoDelegate(iProxyProvider.GetConfigServerProxy()), true,
                    Loc.translate("applications.fileselector.infodlg.Summary"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return dialog;
    }

    /**
     * On ViewURL events the parent folder of the first viewed file is stored through the
     * selector's static SetPrevURL; events for other properties are ignored.
     */
    public void propertyChange(PropertyChangeEvent aEvent)
    {
        if (aEvent.getPropertyName().equals("ViewURL"))
        {
            BG_TFileInfo ifis[] = (BG_TFileInfo[]) aEvent.getNewValue();

            if (ifis != null && ifis.length > 0)
            {
                try
                {
                    TGFS_TURLSelector.SetPrevURL(ifis[0].GetURL().Parent());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Null or empty input, or a missing provider, gives false.
     */
    public boolean accept(BG_TFileInfo[] someFiles)
    {
        boolean result = false;
        
        if (someFiles != null && someFiles.length > 0)
        {
            initializeViewableFileTypes();
            if (iViewableFileTypes != null)
            {
                result = true;
                
                // The loop runs while result is true. A file whose type is in the list returns
                // true at once. A file of another type that is not "NEW" returns false. A "NEW"
                // file is judged by its extension.
                for (int i = 0; result && i < someFiles.length; i++)
                {
                    String fileType = someFiles[i].GetFileType();
                    
                    result = iViewableFileTypes.contains(fileType);

                    if (result)
                    {
                        break;
                    }
                    else if ("NEW".equals(fileType))  // Check for extension
                    {
                        // The extension must begin with a dot; ".tif" becomes "TIF" and is looked
                        // up. A "NEW" file with a listed extension lets the loop go on to the next
                        // file, so [NEW ".tif"] alone gives true, while [NEW ".tif", DOC] gives
                        // false.
                        String extension = someFiles[i].GetURL().Extension();
                        if (extension.startsWith("."))
                        {
                            extension = extension.substring(1).toUpperCase();
                            result = iViewableFileTypes.contains(extension);
                        }
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Returns the input URIs that pass verification, in their original order. Null input gives
     * null, and so does a failure outside the per-file handling.
     */
    public URI[] VerifyForViewing(URI[] someFiles, Observer aErrorReporter)
    {
        if (someFiles == null)
        {
            return null;
        }
        
        List allowable = new ArrayList(someFiles.length);
        
        try
        {
            FS_TProxy fsProxy = iProxyProvider.GetFileServerProxy();
            PL_TViewerHandler handler = getViewerHandler();
            
            for (int i = 0; i < someFiles.length; i++)
            {
                Object[] error = null;
                
                try
                {
                    BG_TURL u = BG_TURL.FromURI(someFiles[i]);
                    String extension = u.Extension();
                    
                    Hashtable query = new Hashtable(2);
                    // The Info entry is always requested; for extensions containing "tif" in any
                    // case, or equal to lp or eps ignoring case, horizontal and vertical
                    // resolution in inches are requested in the same query.
                    query.put("Info", BG_TAnyNull.sInstance); // Get info
                    
                    // Get res for tiff, lp, eps extensions
                    if (extension != null &&    
                        (extension.toLowerCase().indexOf("tif") >= 0 || extension.equalsIgnoreCase("lp") || extension.equalsIgnoreCase("eps")))
                    {
                        query.put("IOB.HResolution", "inch");
                        query.put("IOB.VResolution", "inch");
                    }

                    Hashtable data = fsProxy.Query(u, query);
                    
                    BG_TFileInfo inf = (BG_TFileInfo) data.get("Info");
                    
                    if (inf == null)
                    {
                        // Missing info is turned into an exception, so it is reported like any
                        // other failure for this file.
                        throw new Exception("Could not obtain info for " + u);
                    }
                    else
                    {
                        // If not already set, get res for tiff, dcs, lp, eps
                        if (query.get("IOB.HResolution") == null &&
                             (sFTTiff.equals(inf.GetFileType()) || sFTLP.equals(inf.GetFileType()) || sFTDCS.equals(inf.GetFileType())|| sFTEPS.equals(inf.GetFileType())))
                        {
                            query.put("IOB.HResolution", "inch");
                            query.put("IOB.VResolution", "inch");
                            
                            data = fsProxy.Query(u, query);
                        }
                        
                        // The viewer handler decides whether the file can be viewed: a null
                        // message accepts it, anything else is a reason for rejection.
                        String errorMsg = handler.VerifyForViewing(inf, data);
                        
                        if (errorMsg == null)
                        {
                            allowable.add(someFiles[i]);
                        }
                        else
                        {
                            // Slot 0 stays empty here and is filled with the URI just before
                            // reporting.
                            error = new Object[2];
                            error[1] = errorMsg;
                        }
                    }
                }
                catch (Exception e)
                {
                    // Without a reporter, per-file failures are printed and the file is simply
                    // left out; the loop goes on with the next file.
                    if (aErrorReporter == null)
                    {
                        e.printStackTrace();
                    }
                    else
                    {
                        // A three-element array carries the exception itself, which the default
                        // reporter tells apart from the two-element message-only form.
                        error = new Object[3];
                        error[1] = e.getMessage();
                        error[2] = e;
                    }
                }
                
                if (error != null && aErrorReporter != null)
                {
                    // Both error forms get the failing URI in slot 0 and go to the reporter with a
                    // null Observable.
                    error[0] = someFiles[i];
                    aErrorReporter.update(null, error);
                }
            }
        }
        catch (Exception e)
        {
            // Failures outside the per-file handling, such as a failed viewer handler lookup,
            // discard all partial results.
            allowable = null;
            e.printStackTrace();
        }
        
        URI[] result = null;
        
        if (allowable != null)
        {
            result = new URI[allowable.size()];
            allowable.toArray(result);
        }
        
        return result;
    }
    
    /**
     * Creates default error reporter that opens a warning dialog.
     *
     * @param anOwner Owner.
     * @return Observer.
     */
    public Observer CreateDefaultErrorReporter(Window anOwner)
    {
        return new DefaultErrorReporter(anOwner);
    }
    
    /**
     * Detaches both listener roles and nulls the handler, so repeated calls do nothing; after
     * this, configuration changes no longer clear the caches.
     */
    public void BGFree()
    {
        if (iEventBrokerHandler != null)
        {
            try
            {
                BG_TEBListener ebListener = BG_TEBListener.GetInstance();
                
                ebListener.RemoveEBListener(iEventBrokerHandler);
                ebListener.removeConnectionListener(iEventBrokerHandler);
                iEventBrokerHandler = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty list if the configuration cannot be read, and that empty list is then
     * cached, so nothing is accepted until the cache is cleared.
     */
    private List<String> getViewableFileTypes()
    {
        List<String> result = new ArrayList<String>();
        
        try
        {
            result.addAll(Arrays.asList(getViewerConfig().GetChild("ViewEngine").GetChildrenList()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches the tree once and keeps it; a missing provider or a configuration server error
     * throws, and every caller catches that.
     */
    private BG_TTree getViewerConfig() throws Exception
    {
        if (iViewerConfig == null)
        {
            iViewerConfig = (BG_TTree) iProxyProvider.GetConfigServerProxy().Get(CFS_KEY_VIEWER);
        }

        return iViewerConfig;
    }
    
    private void initializeViewableFileTypes()
    {
        // Without a provider the list stays null, so accept returns false and the next call tries
        // to load the list again.
        if (iViewableFileTypes == null && iProxyProvider != null)
        {
            iViewableFileTypes = getViewableFileTypes();
        }
    }
    
    /**
     * Any lookup failure, including a missing provider, is rethrown as an unchecked
     * IllegalStateException.
     */
    private PL_TViewerHandler getViewerHandler()
    {
        try
        {
            return iProxyProvider.getResource(PL_TViewerHandler.class);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private CMS_TProxy getCMSProxy() throws Exception
    {
        //Retrieve the appropriate CMS Proxy
        return iProxyProvider.getResource(CMS_TProxy.class);
    }
    
    /**
     * Event and connection listener that resets the outer class's cached configuration values.
     */
    private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener
    {
        public void HandleEvent(Hashtable<?, ?> aData)
        {
            try
            {
                // Matches only SetAt actions on keys below the viewer path plus a slash:
                // "/Resources/Viewer/ViewEngine/TIFF" matches, "/Resources/ViewerX" does not; a
                // missing Key fails and the failure is printed.
                if ("CFS".equals(aData.get("Type")) && "SetAt".equals(aData.get("Action")) && ((String) aData.get("Key")).startsWith(CFS_KEY_VIEWER + "/"))
                {
                    clearCache();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        public void connectionLost(EB_TConnectionEvent aEvent)
        {
            //nothing to do
        }
        
        public void connectionRestored(EB_TConnectionEvent aEvent)
        {
            // Caches are dropped on reconnect, so values are read fresh from the configuration
            // server the next time they are needed.
            clearCache();
        }
        
        private void clearCache()
        {
            // Setting these back to null makes getViewerConfig, initializeViewableFileTypes and
            // isCompareSupported load again on their next call.
            iViewerConfig = null;
            iViewableFileTypes = null;
            iCompareSupported = null;
        }
    }
    
    /**
     * Shows each error array built by VerifyForViewing as a warning dialog over the given owner.
     */
    private static class DefaultErrorReporter implements Observer
    {
        private Window iOwner;
        
        public DefaultErrorReporter(Window anOwner)
        {
            iOwner = anOwner;
        }
        
        public void update(Observable aObservable, Object aArg)
        {
            Object[] error = (Object[]) aArg;
            
            // For the three-element form the message is shown if present, otherwise the
            // exception's text, and the exception is passed along as a dialog argument; the
            // two-element form shows only the message.
            if (error.length >= 3 && error[2] instanceof Throwable)
            {
                Msg.warning(iOwner, error[1] != null ? error[1].toString() : error[2].toString(), new Object[]{error[2]});
            }
            else
            {
                Msg.warning(iOwner, error[1].toString(), new Object[0]);
            }
        }
    }
}
