package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.ui.general.predicate.BG_TRelationship;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.server.dev.clt.DEV_TDevice;

import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.table.TableModel;

/**
 * Device plugin interface
 */
public interface D_IPlugin
{
	/** Queue load state: finished loading the queue */
	public final static int QUEUE_STATE_LOADED      = 0;
	/** Queue load state: still in progress */
	public final static int QUEUE_STATE_LOADING     = 1;
	/** Queue load state: Unknown/No queue query */
	public final static int QUEUE_STATE_CANCELLED   = 2;
	
	/**
	 * Returns the queue panel for given device.
	 * 
	 * @param device Device
	 * @return The panel.  
	 */
	public JPanel getQueuePanel(DEV_TDevice device);
	
	/**
	 * Returns a properly sized version of the icon associated to described device.
	 * 
	 * @param device Device
	 * @return  Icon object
	 */
	public Icon getDeviceIcon(DEV_TDevice device);

	/**
	 * Opens a dialog where the user can start entering information to add a device.
	 * 
	 * @param parent	Parent window
	 * @param device	Initial device to add if not null 
	 * @return 			User added device or device argument if any else null if cancelled
	 */
	public DEV_TDevice editInfo(Window parent,DEV_TDevice device);

    /**
     * Returns the list of templates that are compatible with coloring rules.
     * 
     * @return BG_TTemplate objects
     */
    public BG_TTemplate[] getColoringRulesTemplates();

    /**
     * Returns the list of relationships allowed with the templates that are compatible with coloring rules.
     * 
     * @return BG_TRelationship objects
     */
    public BG_TRelationship[] getColoringRulesRelationships();

    /**
     * Returns the default predicate compatible with the plugin coloring rules.
     * 
     * @return BG_IPredicate
     */
    public BG_IPredicate getDefaultColoringRulesPredicate();

    /**
     * Returns the plugin coloring rules evaluator.
     * 
     * @return D_TColoringRulesEvaluator
     */
    public D_TColoringRulesEvaluator getColoringRulesEvaluator();

    /**
     * Checks if estimated time of completion is supported for given device
     * 
     * @param device Device to check
     * @return true if eta needs to be calculated, false otherwise
     */
    public boolean isEtaSupported(DEV_TDevice device);

    /**
     * Returns the gap provider.
     * 
     * @return  The gap provider.
     */
    public D_IGapProvider getGapProvider();

    /**
     * Returns the estimate provider.
     * 
     * @return The resource estimate provider or null if no estimates can be provided.
     */
    public D_IEstimateProvider getEstimateProvider();

    /**
     * Returns the progress provider.
     * 
     * @return The progress provider.
     */
    public D_IProgressProvider getProgressProvider();

    /**
     * Returns the load state of the jobs queue.
     * 
     * @param deviceId Device information
     * @return Returns the load status of the queue.  
     */
    public int getQueueState (DEV_TDevice deviceId);

    /**
     * Returns jobs in queue.
     *
     * @param device
     * @return ListModel<D_TQueueEntry>  Returns a ListModel which contains all the jobs in queue of the device.
     */
    public ListModel<D_TQueueEntry> getQueueListModel (DEV_TDevice device);

    /**
     * Returns the dynamic properties of a device.
     *
     * @param device The device for which the dynamic properties are requested.
     * @return       A hash table containing the dynamic properties of the device.
     */
    public Hashtable<String,Object> getDeviceProperties (DEV_TDevice device);

    /**
     * Adds a PropertyChangeListener to a specific device. The listener will receive events when the dynamic properties of this device are changed.
     *
     * @param device        The device for which the dynamic property events are requested.
     * @param listener      The PropertyChangeListener.
     */
    public void addDevicePropertyChangeListener (DEV_TDevice device,PropertyChangeListener listener);

    /**
     * Removes a property listener from a specific device.
     *
     * @param device        The device for which the dynamic property events are no longer needed.
     * @param listener      The PropertyChangeListener.
     */
    public void removeDevicePropertyChangeListener (DEV_TDevice device,PropertyChangeListener listener);

    /**
     * Returns the TableModel displaying the jobs in queue.
     *
     * @param device The device for which the queue table will be created.
     * @return       TableModel The model containing the queue jobs.
     */
    public TableModel getQueueTableModel (DEV_TDevice device);

    /**
     * Adds a IQueueStateListener to the plugin. This listener will be notified via queueStateUpdate whenever the load state of a queue is updated.
     * 
     * @param listener The listener to add
     */
    public void addQueueStateListener (D_IQueueStateListener listener);

    /**
     * Removes the IQueueStateListener from the plugins listener list.
     * 
     * @param listener The listener to remove.
     */
    public void removeQueueStateListener (D_IQueueStateListener listener);

    /**
     * Refreshes the queue info.
     */
    public void refresh(boolean showFeedback);

    /**
     * Disposes the plugin, so listeners, threads and connections can be released.
     */
    public void dispose();
}
