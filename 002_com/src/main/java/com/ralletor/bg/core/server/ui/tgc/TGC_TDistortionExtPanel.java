/*
 * Edits a page distortion correction as three values (vertical, horizontal top, horizontal bottom)
 * by adding the two horizontal editors to the inherited vertical one. The values are read from the
 * single input file or from custom entries. The constructor builds the editors, lays out four rows
 * and registers a listener so that every change of the "DistFromFile" option reruns updateExt.
 * updateExt decides where the values come from, writes them back to the options model, and then
 * labels each row with its source: job parameters or the ticket. loadDistortionExt,
 * displayDistortionExt and checkRotationExt share the iVDist, iHTopDist and iHDownDist fields and
 * the inherited forceCustomValues flag, so the order in which they run decides what the fields
 * show.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.Icon;

/**
 * The Class TGC_TDistortionExtPanel.
 */
public class TGC_TDistortionExtPanel extends TGC_TDistortionPanel
{

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** The i h down dist icon. */
    protected Icon iHDownDistIcon;

    /** The i h down dist edit. */
    protected TGC_NumericUnitEditField iHDownDistEdit;

    /** The i h down dist panel. */
    protected TGC_TLabelFieldCardLayout iHDownDistPanel;

    /** The i h down dist. */
    protected Double iHDownDist;

    /** The i h top dist icon. */
    protected Icon iHTopDistIcon;

    /** The i h top dist edit. */
    protected TGC_NumericUnitEditField iHTopDistEdit;

    /** The i h top dist panel. */
    protected TGC_TLabelFieldCardLayout iHTopDistPanel;

    /** The i h top dist. */
    protected Double iHTopDist;

    /**
     * Needs the superclass to have set up iOptionsModel, minDist and maxDist, and the vertical
     * editor before the horizontal editors are built, because layoutOnPanelExt places the
     * inherited components in the same column.
     */
    public TGC_TDistortionExtPanel(TGC_TDeviceOutputOptionsModel model, TGC_TParameterGroup groupLayout)
    {
        super(model, groupLayout);

        // Each editor is bound to its option name in the merge model and offers two units; 1.0 is
        // the neutral value, meaning no correction.
        final String[] degreetypes = { "percent_one", "percent" };
        iHTopDistEdit = new TGC_NumericUnitEditField(iOptionsModel.getMergeModel(), "HTopDistortion", null, degreetypes);
        iHTopDistEdit.setMin(minDist);
        iHTopDistEdit.setMax(maxDist);
        iHTopDistEdit.setValue(1.0d);
        iHTopDistIcon = new BG_TImageIcon("shrink_horizontal_top");
        iHTopDistPanel = new TGC_TLabelFieldCardLayout(iHTopDistEdit);

        iHDownDistEdit = new TGC_NumericUnitEditField(iOptionsModel.getMergeModel(), "HDownDistortion", null, degreetypes);
        iHDownDistEdit.setMin(minDist);
        iHDownDistEdit.setMax(maxDist);
        iHDownDistIcon = new BG_TImageIcon("shrink_horizontal_bottom");
        iHDownDistEdit.setValue(new Double(1.0));
        iHDownDistPanel = new TGC_TLabelFieldCardLayout(iHDownDistEdit);

        // Runs only after both horizontal panels exist, since the layout adds them as rows.
        layoutOnPanelExt();

        // The listener calls updateExt, so toggling the checkbox option immediately recomputes and
        // redisplays all three values.
        iOptionsModel.addPropertyChangeListener("DistFromFile", new DistFromFilePropertyChangeListener());

    }

    /**
     * Layout on panel.
     */
    protected void layoutOnPanelExt()
    {
        // Discards whatever the superclass laid out, so the panel shows only the four rows built
        // here, in this order: the from-file checkbox, then vertical, top and bottom.
        removeAll();
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // The shrink row is rebuilt and stored in the inherited field; the three distortion rows
        // use an icon instead of a text caption.
        iShrinkContainer = new TGC_TParameterContainer(iOutputGroupLayout, iDistFromFilePanel, iShrinklabel);
        iShrinkContainer.getLabel().setLabelFor(iDistFromFile);
        TGC_TParameterContainer vdistContainer = new TGC_TParameterContainer(iOutputGroupLayout, iVDistPanel, "");
        vdistContainer.getLabel().setIcon(iVDistIcon);
        vdistContainer.getLabel().setLabelFor(iVDistEdit);
        TGC_TParameterContainer hdisttopContainer = new TGC_TParameterContainer(iOutputGroupLayout, iHTopDistPanel, "");
        hdisttopContainer.getLabel().setIcon(iHTopDistIcon);
        hdisttopContainer.getLabel().setLabelFor(iHTopDistEdit);
        TGC_TParameterContainer hdistdownContainer = new TGC_TParameterContainer(iOutputGroupLayout, iHDownDistPanel, "");
        hdistdownContainer.getLabel().setIcon(iHDownDistIcon);
        hdistdownContainer.getLabel().setLabelFor(iHDownDistEdit);
        add(iShrinkContainer);
        add(vdistContainer);
        add(hdisttopContainer);
        add(hdistdownContainer);

    }

    /**
     * Sets the layout.
     * 
     * @param dim
     *            the new layout
     */
    public void setLayoutExt(Dimension dim)
    {
        // Calls the inherited overload that takes a Dimension, not Swing's
        // setLayout(LayoutManager), and then pins preferred, minimum and maximum size. This keeps
        // the two horizontal fields as wide as the vertical one.
        setLayout(dim);
        iHTopDistEdit.setPreferredSize(dim);
        iHTopDistEdit.setMinimumSize(dim);
        iHTopDistEdit.setMaximumSize(dim);
        iHDownDistEdit.setPreferredSize(dim);
        iHDownDistEdit.setMinimumSize(dim);
        iHDownDistEdit.setMaximumSize(dim);

    }

    /**
     * Adds nothing to the superclass width calculation.
     */
    @Override
    public double getWidthOfPanel()
    {
        return super.getWidthOfPanel();
    }

    /**
     * Updates the distortion options and panels from the options model and job parameters.
     */
    public void updateExt()
    {
        // A missing "DistFromFile" option is created here, which lets the later casts of that
        // option to Boolean rely on it being set. It defaults to true unless custom values are
        // forced.
        Object o = iOptionsModel.getOption("DistFromFile");
        boolean bln;
        if (o == null)
        {
            if (forceCustomValues)
            {
                iOptionsModel.setOption("DistFromFile", new Boolean(false));
                iDistFromFile.setSelected(false);
            }
            else
            {
                iOptionsModel.setOption("DistFromFile", new Boolean(true));
                iDistFromFile.setSelected(true);
            }
        }
        else
        {
            // When custom values are forced, only the checkbox is cleared; a stored option value
            // is left unchanged in the model.
            if (forceCustomValues)
            {
                bln = false;
                iDistFromFile.setSelected(bln);
            }
            else
                iDistFromFile.setSelected(((Boolean) o).booleanValue());
        }

        // Re-enables every row first, so only the disabling done below applies on this pass.
        Component[] components = this.getComponents();
        for (int i = 0; i < components.length; i++)
            components[i].setEnabled(true);

        if (forceCustomValues)
            iDistFromFilePanel.setEnabled(false);
        BG_TFileInfo inputFI[] = iOptionsModel.getChainInputs();
        // Any input count other than one (none, or several files) leaves no single file to read.
        // Choosing "from file" then stores the marker "*" and locks all three editors.
        if (inputFI.length != 1)
        {
            // get distortion from file + *
            if (((Boolean) iOptionsModel.getOption("DistFromFile")).booleanValue() && !forceCustomValues)
            {
                iOptionsModel.setOption("VDistortion", new String("*"));
                iVDistEdit.setEnabled(false);
                iHTopDistEdit.setEnabled(false);
                iHDownDistEdit.setEnabled(false);
            }
            else
            // get custom values
            {
                Object voV = iOptionsModel.getOption("VDistortion");
                Object voH = iOptionsModel.getOption("HDistortion");
                Object voHTop = iOptionsModel.getOption("HTopDistortion");
                Object voHDown = iOptionsModel.getOption("HDownDistortion");
                // If either horizontal value is missing, each missing one falls back to the older
                // single "HDistortion" option, or to 1.0 when that is missing too.
                if ((voHTop == null) || (voHDown == null))
                {
                    if (voHTop == null)
                    {
                        if (voH != null) // from old default values
                            iHTopDist = (Double) iOptionsModel.getOption("HDistortion");
                        else
                            iHTopDist = new Double(1.0);
                    }
                    else
                        iHTopDist = (Double) voHTop;
                    if (voHDown == null)
                    {
                        if (voH != null) // from old default values
                            iHDownDist = (Double) iOptionsModel.getOption("HDistortion");
                        else
                            iHDownDist = new Double(1.0);
                    }
                    else
                        iHDownDist = (Double) voHDown;
                    // A "*" left in VDistortion from an earlier from-file pass is not a number, so
                    // it is replaced by 1.0.
                    if (voV.toString().equals("*"))
                        iVDist = new Double(1.0);
                    else
                        iVDist = (Double) iOptionsModel.getOption("VDistortion");
                }
                else
                // HTop + HDown option == * or number
                {
                    // A "*" in any of the three options resets all three to 1.0 together, so no
                    // mix of marker and numbers survives.
                    if (voV.toString().equals("*") || voHTop.toString().equals("*") || voHDown.toString().equals("*"))
                    {
                        iVDist = new Double(1.0);
                        iHTopDist = new Double(1.0);
                        iHDownDist = new Double(1.0);
                    }
                    else
                    {
                        iVDist = (Double) iOptionsModel.getOption("VDistortion");
                        iHTopDist = (Double) iOptionsModel.getOption("HTopDistortion");
                        iHDownDist = (Double) iOptionsModel.getOption("HDownDistortion");
                    }
                }
                // The stored "HDistortion" is the larger of the two horizontal values, so older
                // readers of that option still get a number. For example, top 0.98 and bottom 1.02
                // store 1.02.
                displayDistortionExt();
                iOptionsModel.setOption("VDistortion", iVDist);
                if (iHTopDist <= iHDownDist)
                    iOptionsModel.setOption("HDistortion", iHDownDist);
                else
                    iOptionsModel.setOption("HDistortion", iHTopDist);
                iOptionsModel.setOption("HTopDistortion", iHTopDist);
                iOptionsModel.setOption("HDownDistortion", iHDownDist);
            }
        }
        else
        // single input --> load distortion from file
        {
            // get distortion from file, overwrite everything
            if (((Boolean) iOptionsModel.getOption("DistFromFile")).booleanValue() && !forceCustomValues)
            {
                // Values from the file replace whatever custom options were stored; "*" in
                // VDistortion marks them as file-derived, unless custom values were just forced.
                loadDistortionExt();
                // loadDistortionExt sets forceCustomValues when the file values are out of range.
                // In that case numeric values (all reset to 1.0) replace the "*" marker. The top
                // and bottom values are then equal, so top alone is stored as "HDistortion".
                if (forceCustomValues)
                {
                    iOptionsModel.setOption("VDistortion", iVDist);
                    iOptionsModel.setOption("HDistortion", iHTopDist);
                    iOptionsModel.setOption("HTopDistortion", iHTopDist);
                    iOptionsModel.setOption("HDownDistortion", iHDownDist);
                }
                else
                    iOptionsModel.setOption("VDistortion", new String("*"));
            }
            else
            // get custom values
            {
                Object voV = iOptionsModel.getOption("VDistortion");
                Object voH = iOptionsModel.getOption("HDistortion");
                Object voHTop = iOptionsModel.getOption("HTopDistortion");
                Object voHDown = iOptionsModel.getOption("HDownDistortion");
                // A "*" marker means the values previously came from a file, so switching to
                // custom starts again from the neutral 1.0.
                if (voV.toString().equals("*")) // set to 1
                {
                    iVDist = new Double(1.0);
                    iHTopDist = new Double(1.0);
                    iHDownDist = new Double(1.0);
                }
                else
                {
                    // Top and bottom each fall back separately: first their own option, then the
                    // older "HDistortion", then 1.0.
                    iVDist = (Double) voV;
                    if (voHTop != null)
                        iHTopDist = (Double) voHTop;
                    else if (voH != null) // from old default values
                        iHTopDist = (Double) voH;
                    else
                        iHTopDist = new Double(1.0);
                    if (voHDown != null)
                        iHDownDist = (Double) voHDown;
                    else if (voH != null) // from old default values
                        iHDownDist = (Double) voH;
                    else
                        iHDownDist = new Double(1.0);
                }

                // Zero in both vertical and top is treated as "no value" and stored as 1.0 in all
                // four options instead of as a zero correction.
                if ((iVDist.doubleValue() == 0) && (iHTopDist.doubleValue() == 0))
                {
                    iOptionsModel.setOption("VDistortion", new Double(1.0));
                    iOptionsModel.setOption("HDistortion", new Double(1.0));
                    iOptionsModel.setOption("HTopDistortion", new Double(1.0));
                    iOptionsModel.setOption("HDownDistortion", new Double(1.0));
                }
                else
                {
                    iOptionsModel.setOption("VDistortion", iVDist);
                    if (iHTopDist <= iHDownDist)
                        iOptionsModel.setOption("HDistortion", iHDownDist);
                    else
                        iOptionsModel.setOption("HDistortion", iHTopDist);
                    iOptionsModel.setOption("HTopDistortion", iHTopDist);
                    iOptionsModel.setOption("HDownDistortion", iHDownDist);
                }
            }
            // Shown after the model is written, because display reads "DistFromFile" and "Rotate"
            // from the model.
            displayDistortionExt();
        }

        // update panels
        Hashtable<?, ?> jobParams = iOptionsModel.getJobParameters();
        // A job parameter overrides the ticket setting, so the row shows the job's value as a
        // translated caption; without one, the row is marked as ticket-sourced with empty text.
        if (jobParams.containsKey("DistFromFile"))
        {
            bln = ((Boolean) (jobParams.get("DistFromFile"))).booleanValue();
            if (bln)
                iDistFromFilePanel.update(TGC_TOptionSource.JOBPARAMETER, Loc.translate("tgc.caption.ShReq"));
            else
                iDistFromFilePanel.update(TGC_TOptionSource.JOBPARAMETER, Loc.translate("tgc.caption.ShReqNot"));
        }
        else
            // option is set via ticket
            iDistFromFilePanel.update(TGC_TOptionSource.TICKET, "");

        // Job parameter values are fractions, shown as percentages with at least one and at most
        // six decimals. For example, 0.985 shows as 98.5 and 1.0 as 100.0.
        DecimalFormat myFormatter = new DecimalFormat();
        myFormatter.applyPattern("##0.0#####");

        double dbl;

        if (jobParams.containsKey("VDistortion"))
        {
            dbl = ((Double) (jobParams.get("VDistortion"))).doubleValue() * 100;
            String text = myFormatter.format(new Double(dbl));
            iVDistPanel.update(TGC_TOptionSource.JOBPARAMETER, text);
        }
        else
            // option is set via ticket
            iVDistPanel.update(TGC_TOptionSource.TICKET, "");

        // HDownDistortion is read whenever HTopDistortion is present, so job parameters are
        // expected to carry the two together.
        if (jobParams.containsKey("HTopDistortion"))
        {
            dbl = ((Double) (jobParams.get("HTopDistortion"))).doubleValue() * 100;
            String text = myFormatter.format(new Double(dbl));
            iHTopDistPanel.update(TGC_TOptionSource.JOBPARAMETER, text);
            dbl = ((Double) (jobParams.get("HDownDistortion"))).doubleValue() * 100;
            text = myFormatter.format(new Double(dbl));
            iHDownDistPanel.update(TGC_TOptionSource.JOBPARAMETER, text);
        }
        else
        // option is set via ticket
        {
            iHTopDistPanel.update(TGC_TOptionSource.TICKET, "");
            iHDownDistPanel.update(TGC_TOptionSource.TICKET, "");
        }
    }

    /**
     * Load distortion from file and disable edit fields.
     */
    protected void loadDistortionExt()
    {
        // Both values start at zero, which the rest of the code reads as "nothing read". They stay
        // zero when there is no input or when reading fails.
        Double result[] = new Double[] { new Double(0.0), new Double(0.0) };
        BG_TFileInfo inputFI[] = iOptionsModel.getChainInputs();
        // The same enable pass as in updateExt is repeated here, because checkRotationExt calls
        // this method without going through updateExt.
        Component[] components = this.getComponents();
        for (int i = 0; i < components.length; i++)
            components[i].setEnabled(true);
        if (forceCustomValues)
            iDistFromFilePanel.setEnabled(false);
        try
        {
            // Only the first input file is read. Index 0 of the result is used as the vertical
            // value and index 1 as the horizontal value.
            if ((inputFI != null) && (inputFI.length > 0))
                result = getDistortions(inputFI[0]);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // if more than 10% distortion, turn off 'get distortion from file
        // property'
        if (((result[0].doubleValue() != 0) && ((result[0].doubleValue() > 1.1) || (result[0].doubleValue() < 0.9))) || ((result[1].doubleValue() != 0) && ((result[1].doubleValue() > 1.1) || (result[1].doubleValue() < 0.9))))
        {
            iOptionsModel.setOption("DistFromFile", new Boolean(false));
            iDistFromFile.setSelected(false);
            iDistFromFilePanel.setEnabled(false);
            Msg.warning(this, "tgc.warning.DistortionWarning2", new Object[] { result[0] * 100.0d, result[1] * 100.0d });
            // The flag stays set after this method returns, which makes later updateExt passes
            // take the custom-value branches.
            forceCustomValues = true;
            result[0] = 1.0d;
            result[1] = 1.0d;
        }

        // A file provides only one horizontal value, so top and bottom both take it.
        iVDist = result[0];
        iHTopDist = result[1];
        iHDownDist = result[1];

        // Values from the file are read-only; forced custom values must be editable.
        iVDistEdit.setEnabled(forceCustomValues);
        iHTopDistEdit.setEnabled(forceCustomValues);
        iHDownDistEdit.setEnabled(forceCustomValues);
    }

    /**
     * Display distortion.
     */
    protected void displayDistortionExt()
    {
        // A zero pair from a failed or empty read is shown as 1.0 in all three editors, without
        // changing the fields themselves.
        if ((iVDist.doubleValue() == 0) && (iHTopDist.doubleValue() == 0))
        {
            iVDistEdit.setValue(new Double(1.0));
            iHTopDistEdit.setValue(new Double(1.0));
            iHDownDistEdit.setValue(new Double(1.0));
        }
        else
        {
            // Expects "DistFromFile" to have been set; updateExt and checkRotationExt both set it
            // before calling this method.
            if (((Boolean) iOptionsModel.getOption("DistFromFile")).booleanValue())
            {
                String rotate = (String) iOptionsModel.getOption("Rotate");
                // Only file values are swapped for a 90 or 270 rotation, because the file's axes
                // turn with the page. For example, file values V=0.99 and H=1.01 with Rotate "90"
                // show vertical 1.01 and both horizontal fields 0.99. Custom values are shown as
                // entered.
                if ((rotate == null) || !(rotate.equals("90") || rotate.equals("270")))
                {
                    iVDistEdit.setValue(new Double(iVDist.doubleValue()));
                    iHTopDistEdit.setValue(new Double(iHTopDist.doubleValue()));
                    iHDownDistEdit.setValue(new Double(iHDownDist.doubleValue()));
                }
                else
                {
                    iVDistEdit.setValue(new Double(iHTopDist.doubleValue()));
                    iHTopDistEdit.setValue(new Double(iVDist.doubleValue()));
                    iHDownDistEdit.setValue(new Double(iVDist.doubleValue()));
                }
            }
            else
            {
                iVDistEdit.setValue(new Double(iVDist.doubleValue()));
                iHTopDistEdit.setValue(new Double(iHTopDist.doubleValue()));
                iHDownDistEdit.setValue(new Double(iHDownDist.doubleValue()));
            }
        }
    }

    /**
     * Check rotation.
     */
    public void checkRotationExt()
    {
        // default to reading the distortion from the file
        if (iOptionsModel.getOption("DistFromFile") == null)
            iOptionsModel.setOption("DistFromFile", new Boolean(true));
        // From-file mode reloads the values so they match the current rotation, and turns a zero
        // pair into 1.0 before display.
        if (((Boolean) iOptionsModel.getOption("DistFromFile")).booleanValue())
        {
            loadDistortionExt();
            if ((iVDist.doubleValue() == 0) && (iHTopDist.doubleValue() == 0))
            {
                iVDist = new Double(1);
                iHTopDist = new Double(1);
                iHDownDist = new Double(1);
            }
            displayDistortionExt();
        }
        else
        // check if value has been changed (standard value, old default value)
        {
            String rotate = (String) iOptionsModel.getOption("Rotate");
            // With any quarter-turn rotation, custom values that are not all three equal raise a
            // warning, since equal values are not affected by the axes swapping. For example, 1.0,
            // 1.0 and 0.98 warn, while 1.0, 1.0 and 1.0 do not.
            if ((rotate != null) && (rotate.equals("90") || rotate.equals("180") || rotate.equals("270")))
            {
                Number vparam = iVDistEdit.getValue();
                Number lparam = iHTopDistEdit.getValue();
                Number rparam = iHDownDistEdit.getValue();
                Double d1 = new Double(vparam.doubleValue());
                Double d2 = new Double(lparam.doubleValue());
                Double d3 = new Double(rparam.doubleValue());
                if (!(d1.equals(d2) && d1.equals(d3) && d2.equals(d3)))
                    Msg.warning(this, "tgc.warning.DistortionWarning", new Object[0]);
            }
        }
    }

    /**
     * Registered only for the "DistFromFile" property, so other option changes do not trigger a
     * full update.
     */
    private class DistFromFilePropertyChangeListener implements PropertyChangeListener
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // An exception from updateExt is printed here and not passed on to the code that fired
            // the property change.
            try
            {
                updateExt();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

    }

}
