package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.monitor.application.table.TM_IColActionPlugIn;
import com.ralletor.bg.core.server.monitor.application.table.TM_IEventConsumer;
import com.ralletor.bg.core.server.ui.fileselector.FS_TFolderEventProvider;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TViewerHandler;

import java.awt.Window;
import java.util.Hashtable;

import javax.swing.Action;
import javax.swing.JMenu;

/**
 * Frame-level services handed to each plugin through PL_IPlugin.init. It covers the open job,
 * event listeners and event sending, a keyed clipboard, user preferences, named actions, job task
 * menus and the plugin handler. Plugins reach the frame only through this interface, so anything
 * they need from it has to be added here.
 */
public interface PL_IFrameContext {

    /////////////////////////////
    // Job/todo
    /////////////////////////////

    /**
     * Opens a job on the server with the given name.
     * @param jobName - The name of the job on the server
     * @exception  - Throws an exception
     */
    void OpenJob(String jobName) throws Exception;

    /**
     * Close the job
     */
    void CloseJob() throws Exception;

    /**
     * Select an existing job or create a new one
     * @param owner - The owner window for the job selection dialog
     */
    void SelectJob(Window owner) throws Exception;

    /**
     * Function to init actions similar to the job-init
     * Should be used to avoid sending events twice
     */
    void InitJobActions(PL_IJobSelection jobSelection);

    /**
     * Get the current job
     */
    Object GetJob();

    /////////////////////////////
    // Listener
    /////////////////////////////

    /**
     * Function to add one or more listeners to all windows the remote server.
     *
     * @param handler - The event handler that will get the event information.
     * @exception Exception - Throws an exception
     */
    void AddListener(PL_IHandler handler) throws Exception;

    /////////////////////////////
    // Event management
    /////////////////////////////

    /**
     * Function to remove one or more listeners from all windows on the remote server.
     *
     * @param handler - The event handler that should be removed
     * @exception Exception - Indicates errors that occurred while removing the listeners.
     */
    void RemoveListener(PL_IHandler handler) throws Exception;

    /**
     * Function to send one or more events to all windows the remote server.
     *
     * @param aDict - Dictionary with the event or events
     * @exception Exception - Indicates errors that occurred while sending the events.
     */
    void SendEvent(Hashtable<?, ?> aDict) throws Exception;

    /**
     * Add an element to the clipboard.
     *
     * @param key   Key for the stored element
     * @param value Object that should be added to the clipboard.
     */
    void addClipboardElement(String key, Object value);

    /**
     * Get an element from the clipboard and clear the entry
     *
     * @param aKey Key for the object that should be retrieved from the clipboard
     * @return The object with corresponding key (or <i>null</i> if not found)
     */
    Object getClipboardElement(String aKey);

    /**
     * Remove all elements with the given key from the clipboard.
     *
     * @param aKey Key for the object that should be retrieved from the clipboard
     */
    void clearClipboardElement(String aKey);

    /**
     * Loads the user preference identified by aKey.
     *
     * @param aKey the full key, including group.
     * @return the preference
     */
    Object LoadUserPreference(String aKey);

    /**
     * @return the location of the configuration
     */
    String GetConfigurationPath();

    /**
     * Access to a bg action, normally used from the toolbar,menu plugins
     * @param aActionname the action name
     * @return the action
     */
    Action GetAction(String aActionname);
    
    /**
     * Whether the job features are enabled or not
     */
    boolean IsJobEnabled();

    /**
     * Whether the todo features are enabled or not
     */
    boolean IsTodoEnabled();

    /**
     * Get the plugins that can add (change) column values, popup menu items, buttons and dialogs
     * @param viewMode the view mode
     * @return the plugins, null not set
     */
    TM_IColActionPlugIn[] GetTMColActionPlugIn(int viewMode);

    /**
     * @return the event consumer, null when not set
     */
    TM_IEventConsumer GetTaskMonitorEventConsumer();

    /**
     * Get the folder event provider
     */
    FS_TFolderEventProvider GetFolderEventProvider();

    /**
     * Get the viewer handler.
     * @return The viewer handler for the frame.
     */
    PL_TViewerHandler GetViewerHandler();

    /**
     * Get the service proxy provider.
     */
    PL_TProxyProvider GetProxyProvider();

    /**
     * Get all job tasks menu
     * @param owner owner to use for dialog
     */
    JMenu [] GetJobTaskMenus(final String owner);

    /**
     * Get the job task menus for a job selection
     * @param jobSelection the job selection
     */
    JMenu [] GetJobTaskMenus(final PL_IJobSelection jobSelection);

    /**
     * Get the handler for plugins
     * @return the handler, is never null
     */
    PL_IPluginHandler getPluginHandler();

    /**
     * @return the class loader to use for loading new classes at runtime
     */
    ClassLoader getClassLoader();

    /**Get viewmode (JMB/OMB)*/
    String GetViewMode();

}
