/*
 * Builds a modal Swing dialog that shows a CDI device's name, editable description and connection
 * settings, plus read-only machine attributes that are fetched in the background from the device
 * proxy. The constructor lays out the rows and registers one property controller per attribute
 * row. A SwingWorker then merges CDI properties, drum data, configuration and machine info into
 * one string table. setProperties pushes the first non-null table through every controller, and
 * each controller formats its keys into its label or text area. Confirming builds a new device
 * from the settings panel, stores the description on it and sends it through the proxy; the static
 * edit method returns that device, or null after cancel.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TBottomBorderScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TEmptyBorder;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormat;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Dialog displaying CDI device details and editing its settings and description.
 */
public class D_TCDIInfoDialog extends BG_TOptionDialog
{
    /**
     * Device shown by the dialog; yes() replaces it with the device built by the settings panel
     * and cancel() sets it to null, so getDevice reports the outcome of the dialog.
     */
    private DEV_TDevice mDevice;
    /**
     * Proxy used both for the background property requests and for the final updateDevice call in
     * yes().
     */
    private DEV_TProxy mDeviceProxy;

    /**
     * Free-text description editor; its text is copied onto the new device in yes().
     */
    private JTextArea mDescription;
    /**
     * Owns the connection settings rows; yes() asks it to build the resulting device.
     */
    private D_TCDIDeviceSettingsPanel mCDIDeviceSettingsPanel;
    /**
     * One controller per attribute row, in the order the rows were added; setProperties hands the
     * loaded table to each of them.
     */
    private Vector<IPropertyController> mPropertyControllers;
    /**
     * Loaded property table; it stays null until a non-null load result arrives, which both blocks
     * a second fill in setProperties and feeds the advanced options page.
     */
    private Hashtable<String, String> mProperties;
    /**
     * Disabled at creation and enabled only when setProperties receives a non-null table, so the
     * HTML page is never built from an empty field.
     */
    private AdvancedOptionsAction mAdvancedOptionsAction;
    /**
     * Background loader started at the end of the constructor; yes() cancels it and dispose()
     * cancels it together with its pending proxy futures.
     */
    private PropertiesLoader mPropertiesLoader;
    /**
     * True unless D_TCDIUtilities reports a version before 14.1; gates the configuration and
     * machine-info requests and the HD flexo and imaging technology rows that read their keys.
     */
    private boolean mIsListConfCallSupported;

    /**
     * Shows the dialog to edit the connection settings for a CDI device.
     * The dialog is displayed in a modal dialog and returns the updated device.
     *
     * @param parent the parent of the dialog
     * @param cdiDevice the CDI device to be edited
     * @param defaultIcon default icon to use
     * @param devProxy device proxy
     * @return the device updated with the settings from the dialog or null
     */
    static public DEV_TDevice edit (Window parent, DEV_TDevice cdiDevice, Icon defaultIcon, DEV_TProxy devProxy)
    {
        // create info dialog
        D_TCDIInfoDialog infoDialog = new D_TCDIInfoDialog(parent, cdiDevice, defaultIcon, devProxy);
        // Pack before positioning so the centring below uses the final size; passing null to
        // setLocationRelativeTo centres the dialog on the screen.
        infoDialog.pack();
        infoDialog.setLocationRelativeTo(null);

        // show modal info dialog
        infoDialog.setVisible(true);

        // return the updated device
        return infoDialog.getDevice();
    }

    /**
     * Adds 30 pixels to whatever width the superclass computes, for example 420 becomes 450, and
     * leaves the height unchanged; pack uses this size, and the scroll pane never scrolls
     * horizontally.
     */
    @Override
    public Dimension getPreferredSize() {
        // make the info dialog always 30 pixels wider than default
        Dimension size = super.getPreferredSize();
        size.width += 30;
        return size;
    }

    /**
     * Order matters here: the device is built and given the description first, the loader is
     * cancelled, and only then is the update sent. If the update throws, an error message is shown
     * and the method returns before super.yes(), so the dialog stays open for another try or a
     * cancel.
     */
    @Override
    public void yes()
    {
        // get edited device from CDI dialog
        mDevice = mCDIDeviceSettingsPanel.createDevice();
        
        // set new description
        String description = mDescription.getText();
        mDevice.setDescription(description);
        
        try
        {
            // Cancelling makes done() return at once, so a load that finishes late cannot refill
            // the rows or repack a dialog that is closing.
            mPropertiesLoader.cancel(true);
            mDeviceProxy.updateDevice(mDevice);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Msg.exerr(this, Loc.translate("device.message.UPDATING_DEVICE_INFO_FAILED"), e.getLocalizedMessage(), e);
            // Skipping super.yes() here is what keeps the dialog open after a failed update.
            return;
        }
        
        super.yes();
    }
    
    @Override
    public void cancel()
    {
        // Clearing the device makes edit() return null for a cancelled dialog.
        mDevice = null;
        super.cancel();
    }

    @Override
    public void dispose() {
        // Cancels the proxy futures and the worker; any exception is only printed, so
        // super.dispose() still runs and the window is released.
        try {
            mPropertiesLoader.cancelAll(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.dispose();
    }

    /**
     * Creates a new CDI info dialog (only internal).
     *
     * @param parent the parent of the dialog
     * @param cdiDevice the CDI device to be edited
     * @param defaultIcon default icon to use
     * @param devProxy device proxy
     */
    private D_TCDIInfoDialog (Window parent, DEV_TDevice cdiDevice, Icon defaultIcon, DEV_TProxy devProxy)
    {
        super(parent);
        // Modal, so setVisible(true) in edit() blocks until the dialog closes and getDevice() then
        // sees the final state.
        this.setModal(true);
        
        // save for later use
        mDevice = cdiDevice;
        mDeviceProxy = devProxy;
        
        // set title
        this.setTitle(Loc.translate("device.title.DEVICE_INFO", mDevice.getName()));

        // create guiComponents
        JLabel nameLabel = BG_TLabel.createValueLabel();
        // Left blank during layout and filled with the device name once all rows exist.
        nameLabel.setText("");
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
        
        // Four visible rows and 25 columns; word wrapping keeps long descriptions inside the fixed
        // width.
        mDescription = new BG_TTextArea(4, 25);
        mDescription.setLineWrap(true);
        mDescription.setWrapStyleWord(true);
        
        mPropertyControllers = new Vector<IPropertyController>();
        
        mAdvancedOptionsAction = new AdvancedOptionsAction();
        // Enabled later by setProperties only when loading produced a table.
        mAdvancedOptionsAction.setEnabled(false);
        
        // Computed once from the device version and reused by the loader to decide which extra
        // requests to issue.
        mIsListConfCallSupported = !D_TCDIUtilities.isVersionPre14_1(cdiDevice);
        
        // Maps the raw values "Enabled" and "Disabled" to translated yes and no; any other value,
        // including a missing key, shows the translated "no".
        BG_IFormatter<Object> booleanFormater = new BooleanFormatter("Enabled", "Disabled", Loc.translate("devices.NO"));
        // Resolution values are read and displayed in pixels-per-inch, so no unit conversion takes
        // place.
        BG_IFormatter<Object> measureFormatter = new MeasureFormatter(Unit.getPixelsPerInchUnit(), Unit.getPixelsPerInchUnit());
        
        // put them all together
        
        BG_TParameterGroup parameterGroup = new BG_TParameterGroup(true);
        
        // The settings panel shares the parameter group with the rows below, so all labels and
        // values line up in one grid.
        mCDIDeviceSettingsPanel = new D_TCDIDeviceSettingsPanel(mDevice, devProxy,
                getYesButton(), parameterGroup);

        BG_TPageBox infoBox = new BG_TPageBox();
        
        // name row
        infoBox.add(new BG_TParameterContainer(
                        parameterGroup,
                        nameLabel, 
                        new JLabel(Loc.translate("devices.label.DEVICE_NAME"))));

        // description row
        BG_TTextAreaScrollPane descriptionScrollPane = new BG_TTextAreaScrollPane(mDescription);
        // The trailing 1 is passed the same way addCompoundAttribute passes it for its multi-line
        // text area.
        infoBox.add(new BG_TParameterContainer(
                parameterGroup,
                descriptionScrollPane, 
                new JLabel(Loc.translate("devices.label.DEVICE_DESCRIPTION")),
                1));
        
        // CDI settings panel
        infoBox.add(mCDIDeviceSettingsPanel);
        // Separates the editable part above from the read-only attributes below.
        infoBox.add(BG_TParameterSeparator.createGradientSeparator());
        

        // MACHINE row
        addAttribute(infoBox, parameterGroup, "MACHINE", Loc.translate("devices.label.MACHINE"), null);
        
        // GRAPHOLAS version
        addAttribute(infoBox, parameterGroup, "GRAPHOLAS", Loc.translate("devices.label.GRAPHOLAS_VERSION"), null);
        
        // BSL version
        if (!D_TCDIUtilities.isVersionPre14_1(mDevice)) {
            // The BSL project row is only added for devices at version 14.1 or later.
            addAttribute(infoBox, parameterGroup, "SETUP_BSL_PROJECT", Loc.translate("devices.label.SETUP_BSL_PROJECT"), null);
        }

        // OPTICS
        addAttribute(infoBox, parameterGroup, "OPTICS", Loc.translate("devices.label.OPTICS"), null);

        // DRUM NAME
        addAttribute(infoBox, parameterGroup, "DRUM_NAME", Loc.translate("devices.label.DRUM_NAME"), null);

        // DRUM_SIZE row
        addCompoundAttribute(
            infoBox, 
            parameterGroup, 
            new String[] { "DRUM_LENGTH", "DRUM_HEIGHT" }, 
            Loc.translate("devices.label.DRUM_SIZE"),
            new SizeFormatter(Unit.getMillimeterUnit(), Unit.getMillimeterUnit()),  
            false);
        
        // MIN_RES row
        addAttribute(
            infoBox, 
            parameterGroup, 
            "MIN_RES", 
            Loc.translate("devices.label.MINIMUM_RESOLUTION"),
            measureFormatter);
        
        // MAX_RES row
        addAttribute(
            infoBox, 
            parameterGroup, 
            "MAX_RES", 
            Loc.translate("devices.label.MAXIMUM_RESOLUTION"),
            measureFormatter);

        // These rows read keys that come from the configuration and machine-info requests, which
        // are only issued when this flag is set.
        if (mIsListConfCallSupported) {
            // PI_HDFLEXO row
            addAttribute(
                infoBox,
                parameterGroup,
                "PI_HDFLEXO",
                Loc.translate("devices.label.PI_HDFLEXO"),
                booleanFormater
            );

            // IMAGING_TECHS row
            addCompoundAttribute(
                infoBox,
                parameterGroup, 
                new String[] { "OPT_PIXELP", "OPT_UV", "OPT_UVFLAT", "OPT_DIGITALUV", "PI_FULLHDFLEXO", "SETUP_BSL_OPTION_SPEEDMODE", "MACHINF_WORKFLOWS" }, 
                Loc.translate("devices.label.IMAGING_TECHS"),
                new ImagingTechnologiesFormatter(), 
                true);
        }
        
        BG_TScrollablePanel scrollablePanel = new BG_TScrollablePanel();
        scrollablePanel.setLayout(new BorderLayout());
        // The scroll step equals the height of the first row, the name row, so one wheel notch
        // moves about one row.
        scrollablePanel.setVerticalUnitIncrement(infoBox.getComponent(0).getPreferredSize().height);
        scrollablePanel.add(infoBox, BorderLayout.CENTER);
        
        // Texts are set after the layout is built; the description text is what yes() later reads
        // back.
        nameLabel.setText(mDevice.getName());
        mDescription.setText(mDevice.getDescription());
        
        scrollablePanel.setOpaque(false);
        // The dialog's content insets become a border on the scrolled panel, and the dialog's own
        // insets are zeroed next, so the margin scrolls with the content instead of being added
        // twice.
        scrollablePanel.setBorder(new BG_TEmptyBorder(getContentInsets()));
        BG_TBottomBorderScrollPane scrollPane = new BG_TBottomBorderScrollPane(scrollablePanel);
        // Only vertical scrolling; the width comes from the preferred size.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        
        // overwrite default insets, because inner components have their own
        this.setContentInsets(new Insets(0,0,0,0));
        this.setContent(scrollPane);
        
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);
        // The throbber stays visible until setProperties hides it.
        getThrobber().setVisible(true);
        
        addActionButton(new BG_TButton(mAdvancedOptionsAction));
        
        mPropertiesLoader = new PropertiesLoader();
        // The requests run on a worker thread, so the dialog can be laid out while data arrives.
        mPropertiesLoader.execute();

        // wait at most 100 milliseconds to start pack and display immediately if loading is faster
        try {
            // Waits at most 100 ms so fast loads fill the rows before edit() packs. On timeout the
            // rows keep "--" and done() fills them later. If the load fails, the exception is
            // printed here and done() passes null afterwards. When this call succeeds, the later
            // call from done() returns early because mProperties is already set.
            Hashtable<String, String> properties = mPropertiesLoader.get(100, TimeUnit.MILLISECONDS);
            setProperties(properties);
        } catch (InterruptedException ignored) {
        } catch (TimeoutException ignored) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a property controller to the info dialog container and internal elements list.
     *
     * @param container container to add the property to
     * @param group parameter group to add the property to
     * @param key property name
     * @param labelText label text
     * @param formatter formatter
     */
    private void addAttribute(Container container, BG_TParameterGroup group, String key, String labelText, BG_IFormatter<Object> formatter) {
        // Builds a label/value row whose value reads "--" until data is loaded; the controller
        // records which key fills it and which formatter to use, where null means plain toString.
        JLabel label = new JLabel(labelText);
        JLabel value = BG_TLabel.createValueLabel();
        value.setText("--");
        value.setFont(value.getFont().deriveFont(Font.BOLD));
        container.add(new BG_TParameterContainer(group, value, label));
        // The controller's position in the list follows the row order, though update order has no
        // visible effect since each row is independent.
        mPropertyControllers.add(new PropertyController(key, value, formatter));
    }

    /**
     * Adds a compound property controller to the info dialog container and internal elements list.
     *
     * @param container container to add the property to
     * @param group parameter group to add the property to
     * @param keys array of property names to recombine
     * @param labelText label text
     * @param formatter formatter
     * @param multiline true to allow array display and line break
     */
    private void addCompoundAttribute(Container container, BG_TParameterGroup group, String[] keys, String labelText, BG_IFormatter<Object[]> formatter, boolean multiline) {
        // Multi-line values use a read-only, wrapping text area with no background or border so it
        // looks like a label but can break long lists; other values use a plain value label.
        // Either starts at "--".
        JLabel label = new JLabel(labelText);
        int lines = 0;
        JComponent value;
        if (multiline) {
            JTextArea text = new BG_TTextArea("--");
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            text.setEditable(false);
            text.setBackground(null);
            text.setBorder(null);
            value = text;
            // The line count passed to the container is 1 for the text area and 0 for the
            // single-line label.
            lines = 1;
        } else {
            JLabel inner = BG_TLabel.createValueLabel();
            inner.setText("--");
            value = inner;
        }
        value.setFont(value.getFont().deriveFont(Font.BOLD));
        container.add(new BG_TParameterContainer(group, value, label, lines));
        // The compound controller later collects the keys' values into an array in the same order
        // as keys, which the formatter relies on.
        mPropertyControllers.add(new CompoundPropertyController(keys, value, formatter));
    }

    /**
     *
     * @return the device being edited
     */
    private DEV_TDevice getDevice()
    {
        // Holds the built device after a successful yes(), null after cancel, or the original
        // device if the dialog is closed another way.
        return mDevice;
    }

    /**
     * Extracts the drum properties of the given drum id from the given list of drum properties.
     * @param drums List of all drums and their properties
     * @param drumId Id to be used for search
     * @return extracted properties for the given drum id, or null if drum id could not be found
     */
    private Hashtable<String, String> getDrumProperties(Vector<Hashtable<String, String>> drums, Object drumId)
    {
        // A missing DRUMID property leaves the current drum unknown, so no drum keys get merged.
        if (drumId == null) {
            // we were not able to read drum id, nothing to do here
            return null;
        }
        // search drum id in data
        for (Hashtable<String, String> drum : drums) {
            // Compares each drum's "ID" entry with the wanted id; the first match is returned, and
            // drums without an ID never match.
            String id = drum.get("ID");
            if (drumId.equals(id)) {
                return drum;
            }
        }
        return null;
    }

    /**
     * Fills every row from the loaded table, hides the throbber and sets the advanced options
     * state.
     */
    private void setProperties(Hashtable<String, String> properties) {
        // The first non-null table wins; a null result does not set the field, so a later call may
        // still fill the rows.
        if (mProperties != null) {
            return; // already set
        }

        mProperties = properties;

        // A null table makes each controller show "--".
        for (IPropertyController controller : mPropertyControllers) {
            controller.update(properties);
        }

        getThrobber().setVisible(false);

        // A null table means loading failed, so the advanced options page stays unavailable.
        mAdvancedOptionsAction.setEnabled(properties != null);
    }

    /**
     * Runs the proxy requests off the event thread and delivers the merged table to done(), which
     * runs on the event thread.
     */
    private class PropertiesLoader extends SwingWorker<Hashtable<String, String>, Hashtable<String, String>> {
        /**
         * The futures are kept as fields so cancelAll can cancel requests still in flight.
         */
        private Future<Hashtable<String, String>> mCdiPropertiesFuture;
        private Future<Vector<Hashtable<String, String>>> mAllDrumPropertiesFuture;
        private Future<Hashtable<String, String>> mCdiConfigurationFuture;
        private Future<Hashtable<String, Object>> mCdiMachInfFuture;

        /**
         * Issues every request before waiting on any, so they can run at the same time. Drum
         * entries are copied with a "DRUM_" prefix, for example LENGTH becomes DRUM_LENGTH for the
         * drum size row. Configuration entries overwrite same-named keys, and machine-info values
         * get a "MACHINF_" prefix. Failures of the first two requests propagate to done();
         * failures of the optional two are printed and skipped.
         */
        @Override
        protected Hashtable<String, String> doInBackground() throws Exception
        {
            // get CDI properties
            mCdiPropertiesFuture = mDeviceProxy.getCDIPropertiesAsync(mDevice.getId2());

            // get CDI drum list; may be null
            mAllDrumPropertiesFuture = mDeviceProxy.listDrumsCDIAsync(mDevice.getId2());

            // Configuration and machine info are only requested when the flag is set; otherwise
            // their futures stay null and are skipped below.
            if (mIsListConfCallSupported) {
                mCdiConfigurationFuture = mDeviceProxy.listConfCDIAsync(mDevice.getId2());
                mCdiMachInfFuture = mDeviceProxy.getMachInfCDIAsync(mDevice.getId2());
            }

            // wait for the CDI properties
            Hashtable<String, String> properties = mCdiPropertiesFuture.get();

            // get the whole drum list
            Vector<Hashtable<String, String>> allDrums = mAllDrumPropertiesFuture.get();

            // ...and put the current drum properties to the main list to make it uniformly available. Store with "DRUM_" prefix
            if (allDrums != null) {
                // Finds the current drum by the DRUMID of the main properties.
                String drumId = properties.get("DRUMID");
                Hashtable<String,String> drumProperties = getDrumProperties(allDrums, drumId);
                
                if (drumProperties != null) {
                    for (Map.Entry<String, String> entry : drumProperties.entrySet()) {
                        // The prefix keeps drum keys apart from the device's own keys of the same
                        // name.
                        properties.put("DRUM_"+entry.getKey(), entry.getValue());
                    }
                }
            }

            if (mCdiConfigurationFuture != null) {
                try {
                    Hashtable<String, String> cdiConfiguration = mCdiConfigurationFuture.get();
                    if (cdiConfiguration != null) {
                        for (Map.Entry<String, String> entry : cdiConfiguration.entrySet()) {
                            String key = entry.getKey();
                            // put returns the previous value, so a non-null result means a
                            // configuration entry replaced a key that was already there, and this
                            // is logged.
                            if (properties.put(key, entry.getValue()) != null) {
                                System.err.println("hiding " + key);
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // A configuration failure only loses those keys; the rest of the table is
                    // still returned.
                    ignored.printStackTrace();
                }
            }

            if (mCdiMachInfFuture != null) {
                try {
                    Hashtable<String, Object> cdiMachInf = mCdiMachInfFuture.get();
                    if (cdiMachInf != null) {
                        for (Map.Entry<String, Object> entry : cdiMachInf.entrySet()) {
                            String key = entry.getKey();
                            // Machine-info values are objects and are stored as their toString
                            // text, so the table stays string-only; for example WORKFLOWS becomes
                            // MACHINF_WORKFLOWS, read by the imaging row.
                            properties.put("MACHINF_" + key, entry.getValue().toString());
                        }
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }

            // done
            return properties;
        }

        @Override
        protected void done()
        {
            // A cancelled worker comes from yes() or dispose(), so the dialog is closing and must
            // not be touched.
            if (isCancelled())
            {
                // loading was cancelled, nothing else to do
                return;
            }

            try
            {
                // get() rethrows a background failure as an exception, which the catch turns into
                // a null table.
                Hashtable<String, String> properties = get();

                // fill properties to GUI components
                setProperties(properties);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Null sets every row to "--", hides the throbber and keeps advanced options
                // disabled.
                setProperties(null);
            }

            // Repack because the filled-in texts change the preferred size.
            D_TCDIInfoDialog.this.pack();
        }

        /**
         * Cancels the futures that were created and then the worker itself; futures not yet
         * assigned are null and skipped.
         */
        public void cancelAll(boolean interrupt) {
            if (mCdiConfigurationFuture != null) {
                mCdiConfigurationFuture.cancel(interrupt);
            }
            if (mAllDrumPropertiesFuture != null) {
                mAllDrumPropertiesFuture.cancel(interrupt);
            }
            if (mCdiPropertiesFuture != null) {
                mCdiPropertiesFuture.cancel(interrupt);
            }

            cancel(interrupt);
        }
    }

    /**
     * Compares with the stored values through equals, so a null raw value falls through to the
     * default text.
     */
    private class BooleanFormatter implements BG_IFormatter<Object> {
        private Object mYes;
        private Object mNo;
        private String mDefault;

        public BooleanFormatter(Object yes, Object no, String defaultString) {
            mYes = yes;
            mNo = no;
            mDefault = defaultString;
        }

        @Override
        public String getString(Object value) {
            if (mYes.equals(value)) {
                return Loc.translate("devices.YES");
            } else if (mNo.equals(value)) {
                return Loc.translate("devices.NO");
            } else {
                return mDefault;
            }
        }
    }

    /**
     * Parses a string value as a double, wraps it in a Measure of the source unit and formats it
     * in the format unit; for example "2400" becomes a 2400 pixels-per-inch measure. Missing,
     * non-string or unparsable values show "--".
     */
    private class MeasureFormatter implements BG_IFormatter<Object> {
        private Unit mUnit;
        private BG_TMeasureFormat mFormat;

        public MeasureFormatter(Unit unit, Unit formatUnit) {
            mUnit = unit;
            mFormat = BG_TMeasureFormat.getInstance(formatUnit);
        }

        @Override
        public String getString(Object value) {
            if (value instanceof String) {
                try {
                    Double number = Double.valueOf((String)value);
                    Measure measure = new Measure(number, mUnit);
                    return mFormat.format(measure);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                    return "--";
                }
            } else {
                return "--";
            }
        }
    }

    /**
     * Formats exactly two values, length then height, as "length x height"; for example "1000" and
     * "800" in millimetres give the two formatted measures joined by " x ". Any other array
     * length, or a parse failure, gives "--".
     */
    private class SizeFormatter implements BG_IFormatter<Object[]> {
        private Unit mUnit;
        private BG_TMeasureFormat mFormat;

        public SizeFormatter(Unit unit, Unit formatUnit) {
            mUnit = unit;
            mFormat = BG_TMeasureFormat.getInstance(formatUnit);
        }

        @Override
        public String getString(Object[] value) {
            if (value == null || value.length != 2) {
                return "--";
            }
            try {
                String string = "";
                // The loop stops at the first non-string element: a missing length yields an empty
                // string, and a missing height yields only the length.
                for (int i = 0; i < value.length && value[i] instanceof String; ++i) {
                    Double number = Double.valueOf((String) value[i]);
                    Measure measure = new Measure(number, mUnit);
                    String measureString = mFormat.format(measure);
                    if (i == 0) {
                        string += measureString;
                    }
                    else {
                        string += " x " + measureString;
                    }
                }
                return string;
            } catch (Exception ignored) {
                ignored.printStackTrace();
                return "--";
            }
        }
    }

    private class ImagingTechnologiesFormatter implements BG_IFormatter<Object[]> {
        /**
         * The array position is the workflow id; for example id 4 maps to "Pixel+", and the legacy
         * path checks ids 11 and 12 for the Quartz entries.
         */
        private final String[] TECHNOLOGIES = new String[] {
                "Round Top",
                "Full-HD",
                "Flat Top",
                "HD Letterpress",
                "Pixel+",
                "Standard",
                "XPS Crystal UV",
                "Speed",
                "Speed UV",
                "Speed XPS",
                "Standard XPS",
                "Quartz Pixel+",
                "Quartz Pixel+ with XPS",
        };

        @Override
        public String getString(Object[] input) {
            // Needs all seven values in the order of the keys given in the constructor, with the
            // last one being MACHINF_WORKFLOWS.
            if (input == null || input.length < 7) {
                return "--";
            }

            // Devices at version 25.2 or later are described only by their workflow list; older
            // ones by the individual option flags.
            if (D_TCDIUtilities.isVersionOrLater(mDevice, "25.2")) {
                return getStringFromWorkflows(input);
            } else {
                return getStringLegacy(input);
            }
        }

        /**
         * Splits the comma list and maps each id to its name. For example "4,2,99" gives "Pixel+,
         * Flat Top" and logs 99 as unsupported. Negative or non-numeric ids, including ones padded
         * with spaces, are skipped silently, so an input with no valid ids gives an empty string.
         */
        private String getStringFromWorkflows(Object[] input) {
            try {
                Object workflowsObject = input[6];
                if (!(workflowsObject instanceof String)) {
                    return "--";
                }

                String[] workflowIds = ((String)workflowsObject).split(",");
                String workflows = "";
                for (String id : workflowIds) {
                    try {
                        int index = Integer.parseInt(id);
                        if (index < 0) {
                            continue;
                        }
                        if (index >= TECHNOLOGIES.length) {
                            System.out.println("Unsupported workflow in CDI's mach inf: " + index);
                            continue;
                        }

                        if (!workflows.isEmpty()) {
                            workflows += ", ";
                        }
                        workflows += TECHNOLOGIES[index];
                    } catch (NumberFormatException ignored) {
                    }
                }

                return workflows;
            } catch (Exception e) {
                e.printStackTrace();
                return "--";
            }
        }

        /**
         * Starts from "Standard" and appends a name for each flag combination that is "YES". For
         * example pixel+, round top and speed set with workflows "11" give "Standard, Pixel+,
         * Round Top, Speed, Speed UV, Quartz Pixel+".
         */
        private String getStringLegacy(Object[] input) {
            try {
                Object pixelPlus = input[0];
                Object roundTop = input[1];
                Object flatTop = input[2];
                Object digitalUV = input[3];
                Object fullHDflexo = input[4];
                Object speedTech = input[5];
                Object workflows = input[6];

                String returnValue = "Standard";

                // pixel+
                if ("YES".equals(pixelPlus)) {
                    returnValue += ", Pixel+";
                }

                // full hd
                if ("YES".equals(pixelPlus) && "YES".equals(flatTop) && "Enabled".equals(fullHDflexo)) {
                    returnValue += ", Full-HD";
                }

                // round top
                if ("YES".equals(roundTop)) {
                    returnValue += ", Round Top";
                }

                // XPS
                if ("YES".equals(pixelPlus) && "YES".equals(digitalUV)) {
                    returnValue += ", XPS Crystal UV";
                }

                // Speed
                if ("YES".equals(speedTech)) {
                    returnValue += ", Speed";
                }

                // Speed UV
                if ("YES".equals(speedTech) && "YES".equals(roundTop))
                {
                    returnValue += ", Speed UV";
                }

                // Speed XPS
                if ("YES".equals(speedTech) && "YES".equals(digitalUV) && D_TCDIUtilities.isVersionOrLater(mDevice, "20.1"))
                {
                    returnValue += ", Speed XPS";
                }

                // Standard XPS
                if ("YES".equals(digitalUV) && D_TCDIUtilities.isVersionOrLater(mDevice, "20.1")) {
                    returnValue += ", Standard XPS";
                }

                // Quartz entries come from the workflow list even on the legacy path.
                if (workflows instanceof String) {
                    String[] workflowIds = ((String)workflows).split(",");

                    if (containsWorkflowIndex(workflowIds, 11)) {
                        returnValue += ", Quartz Pixel+";
                    }

                    if (containsWorkflowIndex(workflowIds, 12)) {
                        returnValue += ", Quartz Pixel+ with XPS";
                    }
                }

                return returnValue;
            } catch (Exception ignored) {
                ignored.printStackTrace();
                return "--";
            }
        }

        /**
         * True when any numeric id in the list equals the given index; entries that are not
         * numbers are skipped.
         */
        private boolean containsWorkflowIndex(String[] workflowIds, int index) {
            for (String id : workflowIds) {
                try {
                    if (Integer.parseInt(id) == index) {
                        return true;
                    }
                } catch (NumberFormatException ignored) {}
            }
            return false;
        }
    }

    private class AdvancedOptionsAction extends AbstractAction {
        public AdvancedOptionsAction() {
            putValue(NAME, Loc.translate("devices.button.ADVANCED_OPTIONS"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            String advancedOptions = null;
            try {
                // The action is enabled only once mProperties is non-null, so the page is built
                // from a loaded table.
                advancedOptions = createAdvancedOptionsHtmlPage(mProperties);
            } catch (ParserConfigurationException ex) {
                ex.printStackTrace();
            } catch (TransformerException ex) {
                ex.printStackTrace();
            }

            JEditorPane editorPane = new JEditorPane();
            editorPane.setEditable(false);
            editorPane.setContentType("text/html");
            // The editor pane renders the serialized table as HTML.
            editorPane.setText(advancedOptions);

            JScrollPane scrollPane = new BG_TScrollPane(editorPane);
            scrollPane.setPreferredSize(new Dimension(600, 600));

            // Child dialog owned by this one, modal, with its yes button relabelled as Close.
            BG_TOptionDialog dialog = new BG_TOptionDialog(D_TCDIInfoDialog.this);
            dialog.setModal(true);
            dialog.setTitle(Loc.translate("devices.title.ADVANCED_OPTIONS"));
            dialog.setContent(scrollPane);
            dialog.getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
            dialog.getYesButton().setVisible(true);
            // The close button also acts as the default cancel button.
            dialog.setDefaultCancelButton(dialog.getYesButton());

            dialog.pack();

            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        }
    }

    /**
     * Each row implementation receives the whole table and picks out its own keys.
     */
    private interface IPropertyController {
        public void update(Hashtable<String, String> properties);
    }

    /**
     * Without a formatter a missing key shows "--"; with one, the raw value is passed as is,
     * including null, and the formatter decides.
     */
    private static class PropertyController implements IPropertyController {

        private String mAttribute;
        private JLabel mValueComponent;
        private BG_IFormatter<Object> mFormatter;

        public PropertyController(String attribute, JLabel valueComponent, BG_IFormatter<Object> formatter) {
            mAttribute = attribute;
            mValueComponent = valueComponent;
            mFormatter = formatter;
        }

        @Override
        public void update(Hashtable<String, String> properties) {
            // Stays "--" when loading failed and the table is null.
            String valueString = "--";
            if (properties != null) {
                Object value = properties.get(mAttribute);
                if (mFormatter != null) {
                    valueString = mFormatter.getString(value);
                } else if (value != null) {
                    valueString = value.toString();
                }
            }
            mValueComponent.setText(valueString);
        }
    }

    /**
     * Collects the values of its keys in order. Without a formatter it shows them as a bracketed
     * list with "--" for missing entries, for example "[12, --]".
     */
    private static class CompoundPropertyController implements IPropertyController {

        private String[] mAttributes;
        private JComponent mValueComponent;
        private BG_IFormatter<Object[]> mFormatter;

        public CompoundPropertyController(String[] attributes, JComponent valueComponent, BG_IFormatter<Object[]> formatter) {
            mAttributes = attributes;
            mValueComponent = valueComponent;
            mFormatter = formatter;
        }

        @Override
        public void update(Hashtable<String, String> properties) {
            String valueString = "--";
            if (properties != null) {
                Object[] value = new Object[mAttributes.length];
                for (int i = 0; i < mAttributes.length; ++i) {
                    value[i] = properties.get(mAttributes[i]);
                }
                if (mFormatter != null) {
                    valueString = mFormatter.getString(value);
                } else {
                    for (int i = 0; i < value.length; ++i) {
                        if (value[i] == null) {
                            value[i] = "--";
                        }
                    }
                    valueString = Arrays.toString(value);
                }
            }

            // Only label and text area components are filled; others would keep their initial
            // text.
            if (mValueComponent instanceof JLabel) {
                ((JLabel) mValueComponent).setText(valueString);
            } else if (mValueComponent instanceof JTextArea) {
                ((JTextArea) mValueComponent).setText(valueString);
            }
        }
    }

    /**
     * Builds an html, body and table DOM with one row per key, bold key on the right and value on
     * the left, sorted alphabetically. Keys and values become text nodes, so markup characters in
     * them are escaped when serialized. The table font matches the look-and-feel list font.
     */
    private static Document createAdvacedOptionsDocument(Hashtable<String, String> properties) throws ParserConfigurationException {
        Font font = UIManager.getFont("List.font");
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();

        Element rootElement = doc.createElement("html");
        doc.appendChild(rootElement);
        Element bodyElement = doc.createElement("body");
        rootElement.appendChild(bodyElement);
        Element tableElement = doc.createElement("table");
        tableElement.setAttribute("style", "font-size: " + font.getSize() + "pt; font-family:" + font.getName());
        bodyElement.appendChild(tableElement);
        ArrayList<String> keys = new ArrayList<String>(properties.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            String value = properties.get(key);
            Element rowElement = doc.createElement("tr");
            tableElement.appendChild(rowElement);

            Element columnElement1 = doc.createElement("td");
            rowElement.appendChild(columnElement1);
            columnElement1.setAttribute("style", "text-align: right; font-weight: bold");
            columnElement1.appendChild(doc.createTextNode(key));

            Element columnElement2 = doc.createElement("td");
            rowElement.appendChild(columnElement2);
            columnElement2.appendChild(doc.createTextNode(value));
        }
        return doc;
    }

    /**
     * Serializes the DOM with a default Transformer into a byte buffer and decodes it with the
     * platform charset to get the page text.
     */
    private static String createAdvancedOptionsHtmlPage(Hashtable<String, String> properties) throws ParserConfigurationException, TransformerException {
        Document doc = createAdvacedOptionsDocument(properties);

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StreamResult result = new StreamResult(baos);
        transformer.transform(source, result);
        return baos.toString();
    }
}
