package com.ralletor.bg.core.prc.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Hashtable;

/**
 * The model behind the PRC check page options panel. Allows to check PRC for completeness in GUI since it has to be
 * there.
 */
public class PRC_TOptionsModel extends TGF_TAbstractOptionsModel {
    /**
     * The interface options PRC.
     */

    public Hashtable iOptions = null;

    /**
     * Boolean table to determine whether PropertyChange must be fired for a registered property
     */
    public Hashtable iFireEvent = null;

    /**
     * Toggle on / off update/PropertyChangeEvent firing on options updates As long as this is set to <value>false</value>
     * model behaves like AbstractOptionsModel fires no updates for options, listeners receive no PropertyChangeEvents
     */
    private boolean iFireEventEnabled = true;

    /**
     * Constructor.
     */
    public PRC_TOptionsModel() {

        // iFireEvent must exist before setOption is used. iOptions stays null until update() loads
        // it.
        try {
            // watch for changes of PropertyChangeOptions
            iFireEvent = new Hashtable(15);
            setFireEvents();
        } catch (Exception e) {
            System.out.println("PRC: an error occurred while initialising");
            e.printStackTrace();
        }
    }

    /**
     * Print myself.
     */
    public void print() {
        try {
            Hashtable options = getOptions();
            System.out.println(options);
        } catch (Exception e) {
            System.out.println("PRC_TOptionsModel print() failed");
        }
    }

    /**
     * Requests the model to check if all files have been selected before launching this panel.
     * 
     * @return true if the panel can be safely launched, false otherwise.
     * @exception Exception
     *                if an error occurs while verifying the status of this model.
     */
    public boolean OKToLaunch() throws Exception {
        // Nothing is checked; launching is always allowed.
        boolean result = true;

        return result;
    }

    /**
     * Launch the panel for real.
     */
    public void launch() {

    }

    /**
     * Load the options from the interface and register them.
     */
    public void update() {

        try {
            // Returns early on a null table, so options stay unavailable and every getOption
            // returns null.
            iOptions = getOptions();
            if (iOptions == null) {
                System.out.println("PRC_TOptionsModel: an error occurred while loading ticket");
                return;
            }
            // Events are off while defaults are registered. If registerOptions throws, the flag
            // stays false and later setOption calls fire nothing.
            setFireEventsEnabled(false);

            registerOptions();
            setFireEventsEnabled(true);
        }

        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns an option, taken from the internal table.
     * 
     * @param aName
     *            is the name of the option.
     * @return the value of the option if it was set or null otherwise.
     */
    public Object getOption(String aName) {

        // Returns null before update() has loaded the table.
        if (iOptions == null) {
            return null;
        }
        return iOptions.get(aName);
    }

    /**
     * Sets an option in the internal table.
     * 
     * @param aName
     *            is the name of the option to set.
     * @param aValue
     *            is the new value for this option.
     * @return the old value of the option, if any, or null otherwise.
     */
    public Object setOption(Hashtable aHashtab, String aName, Object aValue, boolean fireEvent) {
        if (aHashtab == null || aName == null) {
            return null;
        }

        Object oldValue;
        // Hashtable rejects null values, so null is stored as BG_TAnyNull.sInstance. The event
        // still reports the null, while getOption later returns the marker.
        if (aValue == null) {
            oldValue = aHashtab.put(aName, BG_TAnyNull.sInstance);
        } else {
            oldValue = aHashtab.put(aName, aValue);
        }
        if (fireEvent) {
            firePropertyChange(aName, oldValue, aValue);
        }
        return oldValue;
    }

    public Object setOption(String aName, Object aValue) {

        // Fires only when the name is registered as true in iFireEvent and firing is enabled. For
        // example, "WriteReport" fires and "ReportName" does not. Before update() the value is
        // dropped because iOptions is null.
        Boolean fire = (Boolean) iFireEvent.get(aName);
        boolean fireEvent = (fire == null) ? false : isFireEventsEnabled() && fire.booleanValue();
        return setOption(iOptions, aName, aValue, fireEvent);
    }

    /**
     * Registers options into the internal hash table. Called by <code>update()</code> . Do not user this method unless
     * you really know what you're doing.
     * 
     */
    private void registerOptions() {
        // These are defaults only: keys already present in the loaded table keep their values.
        registerOption("RuleName", new String("default"));
        registerOption("WriteReport", new Boolean(true));
        registerOption("OverwriteReport", new Boolean(true));
        registerOption("ReportName", "");
        registerOption("FailIfInfringement", new Boolean(true));

    }

    /**
     * Registers the default value of an option in the interface <p>
     * 
     * if the option <code>anOption</code> is <code>null</code> then nothing is done.
     * </p>
     * 
     * @param anOption
     *            is the name of the option to register.
     * @param aDefaultValue
     *            is the default value of the option to set.
     */
    public void registerOption(String anOption, Object aDefaultValue) {
        if (anOption == null) {
            return;
        }

        setDefaultOption(anOption, aDefaultValue);
    }

    /**
     * Sets the default value of an option in the interface if it hasn't been already set.
     * 
     * @param anOption
     *            is the name of the option to set.
     * @param aValue
     *            is the default value to set for this option, if not already set.
     * @return the existing value of the option if any or null otherwise.
     */
    public Object setDefaultOption(String anOption, Object aValue) {
        // A null value is ignored, so an option can never get a null default.
        if (anOption == null || aValue == null || iOptions == null) {
            return null;
        }

        // Returns the existing value, or null when the default was newly inserted.
        if (iOptions.containsKey(anOption)) {
            return iOptions.get(anOption);
        } else {
            return iOptions.put(anOption, aValue);
        }
    }

    /**
     * Registers the options whose changes fire property change events. Currently only "WriteReport".
     * 
     */
    public void setFireEvents() {
        // PRC_TGeneralPanel depends on this to enable or disable its report widgets.
        setFireEvent("WriteReport", true);
    }

    /**
     * Toggle on / off update/PropertyChangeEvent firing on option updates model internal state handling goes on in any
     * case
     */
    public void setFireEventsEnabled(boolean fire) {
        iFireEventEnabled = fire;
    }

    /**
     * Call this before setOption to decide whether it will fire this option chages or not
     */
    private boolean isFireEventsEnabled() {
        return iFireEventEnabled;
    }

    /**
     * Fire this option's changes or not, determines in which cases setOption will raise update/PropertyChangeEvent
     * Default value: fire is NOT set to on (to avoid to many null updates -> rather add yourself)
     * 
     * @param aName
     * @param fire
     */
    public void setFireEvent(String aName, boolean fire) {
        Boolean fireB;
        if (fire) {
            fireB = Boolean.TRUE;
        } else {
            fireB = Boolean.FALSE;
        }

        // Registering false behaves like not registering: setOption stays silent for that name.
        iFireEvent.put(aName, fireB);
    }

}
