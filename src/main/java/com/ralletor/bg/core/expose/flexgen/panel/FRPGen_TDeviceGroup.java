/*
 * Shows and edits the vertical and horizontal plate sizes of the flexographic expose panel in the
 * user's distance unit, while the options model stores them as integers in ten-thousandths of a
 * millimetre. The update methods load sizes in millimetres (from the device data, or from the
 * ticket when either size is zero), write them to the model, then convert them for display. While
 * the fields are editable, a change listener on each field parses the typed text, converts it back
 * to millimetres and writes it to the model. A listener on the model's "Conf" property resets both
 * stored sizes to zero when the configuration is cleared.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.utl.UTL_TUnitFormats;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Implements the "plate" size group for the flexographic expose panel.
 * 
 */
public class FRPGen_TDeviceGroup extends BG_TGroup
{
    private static final long serialVersionUID = 1L;

    // Value used if no configuration is loaded.
    private static double defaultSize = 0;

    /**
     * Shared with the listeners: it supplies the sizes and receives the "DeviceVSize" and
     * "DeviceHSize" options.
     */
    protected FRPGen_IOptionsModel iOptionsModel; // MODEL

    /**
     * Static, so all instances share it; displaySize sets it and SizeListener parses typed text
     * with it, so it must be set before any listener is attached.
     */
    private static DecimalFormat iSizeFormat; // Format
    /**
     * Millimetre copies of the sizes; the unit-independent source that onUnitsModified converts
     * from again.
     */
    private double iVSizeInMM;
    private double iHSizeInMM;
    private String iUnitValue;
    /**
     * Holds millimetres after loading and the display unit after displaySize converts it in place.
     */
    private double iVSize; // vertical plate size,
    private double iHSize; // horizontal plate size.
    private BG_TNumericTextField iVSizeEdit;
    private BG_TNumericTextField iHSizeEdit;
    private JLabel iVUnitLab;
    private JLabel iHUnitLab;
    /**
     * Kept as fields so update can remove the same instances it added.
     */
    private SizeListener hsl;
    private SizeListener vsl;

    /**
     * Constructor. Create a panel for showing and setting sizes.
     *
     * @param aOptionsModel The option model of the panel.
     */
    public FRPGen_TDeviceGroup(FRPGen_IOptionsModel aOptionsModel)
    {
        super("frpgen.output.caption.PLATESIZE");
        iOptionsModel = aOptionsModel;
        // Only "Conf" changes reach this group's handler, which may reset the stored sizes.
        iOptionsModel.addPropertyChangeListener("Conf", new ExpOutputPropertyChangeListener());

        DecimalFormat df = new DecimalFormat();
        df.applyPattern("########0");
        iVSizeEdit = new BG_TNumericTextField(df);
        FontMetrics fm = iVSizeEdit.getFontMetrics(getFont());
        Dimension d = iVSizeEdit.getPreferredSize();
        // Width fits the sample text "9.999.999,99" in the panel font, and the preferred height is
        // kept; both fields get the same dimension so their columns line up.
        d.width = fm.stringWidth("9.999.999,99");
        iVSizeEdit.setFloat(true);
        iVSizeEdit.setHorizontalAlignment(SwingConstants.RIGHT);
        // Fields start read-only and disabled until update(true) or update2(true) enables them.
        iVSizeEdit.setEditable(false);
        iVSizeEdit.setEnabled(false);
        iVSizeEdit.setMax(100000.0);
        iVSizeEdit.setSize(d);
        iVSizeEdit.setPreferredSize(d);
        iVSizeEdit.setMinimumSize(d);
        iVSizeEdit.setMaximumSize(d);

        iHSizeEdit = new BG_TNumericTextField(df);
        iHSizeEdit.setFloat(true);
        iHSizeEdit.setHorizontalAlignment(SwingConstants.RIGHT);
        iHSizeEdit.setEditable(false);
        iHSizeEdit.setEnabled(false);
        iHSizeEdit.setMax(100000.0);
        iHSizeEdit.setSize(d);
        iHSizeEdit.setPreferredSize(d);
        iHSizeEdit.setMinimumSize(d);
        iHSizeEdit.setMaximumSize(d);
        iVUnitLab = new JLabel();
        iHUnitLab = new JLabel();
        // Each key names both the model option to write and, inside the listener, which field to
        // read.
        vsl = new SizeListener("DeviceVSize");
        hsl = new SizeListener("DeviceHSize");

        // The unit is read once here, so later preference changes are not picked up by this
        // instance.
        iUnitValue = (String) (PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT"));
        layoutOnPanel();
        TGFS_TDBG.Type(2," FRPGen_TDeviceGroup: Construction done.");
    }

    /**
     * Layout components on panel.
     */
    private void layoutOnPanel()
    {
        JPanel bp = this;
        GridBagLayout gbl = new GridBagLayout();
        bp.setLayout(gbl);
        GridBagConstraints c = new GridBagConstraints();

        JLabel lslow = new JLabel(new BG_TImageIcon("film_slow_direction"));
        JLabel lfast = new JLabel(new BG_TImageIcon("film_fast_direction"));

        // Row 0 holds the slow-direction icon, the vertical size and its unit; row 1 holds the
        // same for the fast direction and the horizontal size.
        c.insets = new Insets(0, 6, 3, 0);
        c.gridy = 0;
        c.gridx = 0;
        gbl.setConstraints(lslow, c);
        bp.add(lslow);
        c.insets = new Insets(0, 16, 3, 0);
        c.gridx = 1;
        gbl.setConstraints(iVSizeEdit, c);
        bp.add(iVSizeEdit);
        c.gridx = 2;
        c.insets = new Insets(0, 6, 3, 0);
        gbl.setConstraints(iVUnitLab, c);
        bp.add(iVUnitLab);

        c.gridy = 1;
        c.gridx = 0;
        gbl.setConstraints(lfast, c);
        bp.add(lfast);
        c.gridx = 1;
        c.insets = new Insets(0, 16, 3, 0);
        gbl.setConstraints(iHSizeEdit, c);
        bp.add(iHSizeEdit);
        c.gridx = 2;
        c.insets = new Insets(0, 6, 3, 0);
        gbl.setConstraints(iHUnitLab, c);
        bp.add(iHUnitLab);

        // An empty, see-through filler in column 3 takes all extra width (weightx 1), which keeps
        // the fields and units packed to the left.
        c.gridx = 3;
        c.weightx = 1;
        c.gridheight = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        JPanel flex = new JPanel();
        flex.setOpaque(false);
        gbl.setConstraints(flex, c);
        bp.add(flex);
    }

    /**
     * Update the panel according to the current configuration and sizes
     * @param aEditable If true, sizes are editable.
     */
    public void update(boolean aEditable) throws TGC_EFripInfoException
    {
        TGFS_TDBG.Type(2," FRPGen_TDeviceGroup: Update started.");
        // Loading comes before display because displaySize converts iVSize and iHSize in place and
        // assumes they hold millimetres.
        loadSizes();
        displaySize();
        if (aEditable)
        {
            iVSizeEdit.setEditable(true);
            iHSizeEdit.setEditable(true);
            iVSizeEdit.setEnabled(true);
            iHSizeEdit.setEnabled(true);
            // Listeners are attached only after displaySize has set the shared format they parse
            // with; in read-only mode they are removed so no edits reach the model.
            iVSizeEdit.addChangeListener(vsl);
            iHSizeEdit.addChangeListener(hsl);
        }
        else
        {
            iVSizeEdit.setEditable(false);
            iHSizeEdit.setEditable(false);
            iVSizeEdit.setEnabled(false);
            iHSizeEdit.setEnabled(false);
            iVSizeEdit.removeChangeListener(vsl);
            iHSizeEdit.removeChangeListener(hsl);
        }
        TGFS_TDBG.Type(2," FRPGen_TDeviceGroup: Update done.");
    }
    /**
     * Same as update, but sizes are looked up for the named device through getFilmSizes2.
     */
    public void update2(String devicename, boolean aEditable) throws TGC_EFripInfoException
    {
    	TGFS_TDBG.Type(2," FRPGen_TDeviceGroup: Update started.");
        loadSizes2(devicename);
        displaySize();
        if (aEditable)
        {
            iVSizeEdit.setEditable(true);
            iHSizeEdit.setEditable(true);
            iVSizeEdit.setEnabled(true);
            iHSizeEdit.setEnabled(true);
            iVSizeEdit.addChangeListener(vsl);
            iHSizeEdit.addChangeListener(hsl);
        }
        else
        {
            iVSizeEdit.setEditable(false);
            iHSizeEdit.setEditable(false);
            iVSizeEdit.setEnabled(false);
            iHSizeEdit.setEnabled(false);
            iVSizeEdit.removeChangeListener(vsl);
            iHSizeEdit.removeChangeListener(hsl);
        }
        TGFS_TDBG.Type(2," FRPGen_TDeviceGroup: Update done.");
    }
    /**
     * Load the configuration sizes and put the values into the option model. The sizes are loaded in
     * millimeter. Take the values from the ticket when the HEstore doesn't
     * contains valid sizes.
     */
    private void loadSizes() throws TGC_EFripInfoException
    {
        double[] sizes = iOptionsModel.getFilmSizes(new String[]
                {
                            "mm", "mm"
                });
        // se non ho trovato le info nel file HE prendo quelle dal ticket
        if (sizes[0] == 0.0 || sizes[1] == 0.0)
        {
        	// The ticket sizes replace both values, even when only one of them was zero.
        	sizes = iOptionsModel.getFilmSizesFromTicket();
        }
        // Keep values internal in mm
        iVSizeInMM = sizes[0];
        iHSizeInMM = sizes[1];
        // Stored as a count of 0.0001 mm, rounded to nearest: 12.34567 mm gives 123456.7 + 0.5 =
        // 123457.2, truncated to 123457.
        iOptionsModel.setOption("DeviceVSize", new BG_TUInt32((long) (iVSizeInMM * 10000 + 0.5)));
        iOptionsModel.setOption("DeviceHSize", new BG_TUInt32((long) (iHSizeInMM * 10000 + 0.5)));
        iVSize = iVSizeInMM;
        iHSize = iHSizeInMM;
    }
    private void loadSizes2(String devicename) throws TGC_EFripInfoException
    {
        double[] sizes = iOptionsModel.getFilmSizes2(devicename, new String[]
                {
                            "mm", "mm"
                });
        // se non ho trovato le info nel file HE prendo quelle dal ticket
        if (sizes[0] == 0.0 || sizes[1] == 0.0)
        {
        	sizes = iOptionsModel.getFilmSizesFromTicket();
        }
        // Keep values internal in mm
        iVSizeInMM = sizes[0];
        iHSizeInMM = sizes[1];
        // Same ten-thousandths-of-a-millimetre encoding as in loadSizes, rounded to nearest.
        iOptionsModel.setOption("DeviceVSize", new BG_TUInt32((long) (iVSizeInMM * 10000 + 0.5)));
        iOptionsModel.setOption("DeviceHSize", new BG_TUInt32((long) (iHSizeInMM * 10000 + 0.5)));
        iVSize = iVSizeInMM;
        iHSize = iHSizeInMM;
    }
    /**
     * Display the iVSize in the iVSizeEdit and the iHSize in the iHSizeEdit. The value are loaded in the current unit.
     */
    private void displaySize()
    {
        // Converts in place, so a second call without reloading the millimetre values would
        // convert an already converted number.
        iVSize = UTL_TUnits.convertUnitValue(iVSize, "mm", iUnitValue);
        iHSize = UTL_TUnits.convertUnitValue(iHSize, "mm", iUnitValue);
        // The format depends on the unit, and setting it before the values keeps the shown text in
        // the unit's precision.
        iSizeFormat = UTL_TUnitFormats.formatForUnit(iUnitValue);
        iVSizeEdit.setFormat(iSizeFormat);
        iHSizeEdit.setFormat(iSizeFormat);
        iVSizeEdit.setValue(iVSize);
        iHSizeEdit.setValue(iHSize);
        iVUnitLab.setText(iUnitValue);
        iHUnitLab.setText(iUnitValue);
    }

    /**
     * Called on unit type modifications. Recalculate sizes and show them.
     */
    private void onUnitsModified()
    {
        // Resets from the millimetre copies before converting, so a unit change does not convert
        // twice.
        iVSize = iVSizeInMM;
        iHSize = iHSizeInMM;
        displaySize();
    }

	public void disableForResubmitPanel()
	{
        // Only disables the fields; editability and attached listeners stay as update left them.
        iVSizeEdit.setEnabled(false);
        iHSizeEdit.setEnabled(false);
	}
    /**
     * Inner class that listen to changes in the sizes panels.
     */
    private class SizeListener implements ChangeListener
    {
        private String iKey;


        /**
         * Constructor.
         *
         * @param aKey String for the modelconstant to set.
         */
        public SizeListener(String aKey)
        {
            iKey = aKey;
        }


        /**
         * Listener implementation .
         */
        public void stateChanged(ChangeEvent e)
        {
            double value;
            // A single class serves both fields; the key picks the field whose text is read.
            BG_TNumericTextField vf = (iKey.equals("DeviceVSize") ? iVSizeEdit : iHSizeEdit);
            String text = vf.getText();
            try
            {
                // Re-setting the parsed value makes the field show it in the current format; text
                // that does not parse becomes 0.
                value = iSizeFormat.parse(text).doubleValue();
                vf.setValue(value);
            }
            catch (Exception ex)
            {
                value = 0;
            }
            if (iKey.equals("DeviceVSize"))
            {
                iVSize = value;
            }
            else
            {
                iHSize = value;
            }
            // Converts back to millimetres; in a millimetre unit, 500 gives 500 * 10000 = 5000000
            // stored.
            value = UTL_TUnits.convertUnitValue(value, iUnitValue, "mm");
            // Unlike loadSizes, there is no +0.5 here, so the cast truncates: 12.34567 mm is
            // stored as 123456.
            iOptionsModel.setOption(iKey, new BG_TUInt32((long) (value * 10000.0)));
            if (iKey.equals("DeviceVSize"))
            {
                iVSizeInMM = value;
            }
            else
            {
                iHSizeInMM = value;
            }
        }
    }


    /**
     * Inner class that listens to a change of the Configuration and updates
     * the settings in the OptionsModel.
     * If the Configuration is changed to <none> the plate sizes are preset to the default size.
     *
     */
    private class ExpOutputPropertyChangeListener implements PropertyChangeListener
    {
        /**
         * Listener implementation.
         */
        public void propertyChange(PropertyChangeEvent aEvent)
        {
            TGFS_TDBG.Type(2, " FRPGen_TDeviceGroup: PropertyChange.");
            try
            {
                String propertyName = aEvent.getPropertyName();
                Boolean protocolPage_active = new Boolean(false);
                // Since protocolPage_active is always false here, the test passes when the
                // property name is null or "Conf".
                if (propertyName == null ||
                        (!protocolPage_active.booleanValue()) && propertyName.equals("Conf"))
                {
                    TGFS_TDBG.Type(2, "          Configuration has changed.");
                    String conf = (String) iOptionsModel.getOption("Conf");
                    if (conf.equals(""))
                    {
                        TGFS_TDBG.Type(2, "          Configuration has been changed to <none>: presetting platesizes.");
                        iOptionsModel.setOption("DeviceVSize",
                                new BG_TUInt32((long) (defaultSize * 10000.0)));
                        iOptionsModel.setOption("DeviceHSize",
                                new BG_TUInt32((long) (defaultSize * 10000.0)));
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception, including one from a missing "Conf" value, is printed and not
                // passed on.
                e.printStackTrace();
            }
        }
    }

}
