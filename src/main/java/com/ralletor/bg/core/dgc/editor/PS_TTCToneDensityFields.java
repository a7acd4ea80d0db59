/*
 * Shows an info label, a tone strip and a row of three labelled density text fields for the
 * quarter, mid and three-quarter tones of one ink channel. The owner first calls
 * setToneDesiredValues with the patch array. That fills the labels and the strip, and the array is
 * kept in mValues. setToneMeasuredValues then fills the fields. getToneMeasuredValues combines the
 * stored tone and desired values with the typed measurements into new patches. The panel starts
 * disabled, and any "value" change on a density field is rebroadcast as a ChangeEvent to the
 * registered listeners.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTonePatch;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

// Displays combined a TTCToneStrip and 3 text fields for entering densities corresponding to the quartertone, midtone and threequartertone 
// of an ink channel.
class PS_TTCToneDensityFields extends JComponent {
    // Define event types of the connected listeners
    private EventListenerList mListeners = new EventListenerList();




    // Display objects
    private JLabel                  mInfoText;
    /**
     * Displays every desired value passed to setToneDesiredValues, while the labels show only the
     * first three.
     */
    private PS_TTCToneStrip       mStrip;
    /**
     * Indices 0, 1 and 2 of every patch array map to the quarter, mid and three-quarter tone
     * fields respectively.
     */
    private BG_TFormattedTextField mQuarterToneDensity;
    private BG_TFormattedTextField mMidToneDensity;
    private BG_TFormattedTextField mThreeQuarterToneDensity;
    private JLabel                mQuarterToneLabel;
    private JLabel                mMidToneLabel;
    private JLabel                mThreeQuarterToneLabel;

    // Data objects
    private PSC_TTonePatch[] mValues;

    // Local objects
    private Format            mFormat;
    /**
     * mFormat (the keyboardFormat argument) renders desired values in the labels and the strip.
     * Typed input is parsed with toneValueFormat instead.
     */
    private PSC_TMetric       mMetric;


    public PS_TTCToneDensityFields (Color inkColor,
                                    String inkName,
                                    PSC_TMetric metric,
                                    String metricInfo,
                                    Format keyboardFormat,
                                    Format toneValueFormat,
                                    int width) {
        mFormat = keyboardFormat;
        mMetric = metric;
        // The metric info string becomes the tooltip of the info text and of all three tone
        // labels.
        String condition = mMetric.getMetricInfo(metricInfo);

        setBorder(new EmptyBorder(10, 10, 10, 10));
        // Create display objects
        mQuarterToneDensity = new BG_TFormattedTextField();
        // The same width pinning as the substrate field: minimum, preferred and maximum width all
        // equal width, so BoxLayout keeps each field at that size.
        mQuarterToneDensity.setMinimumSize(new Dimension(width, mQuarterToneDensity.getPreferredSize().height));
        mQuarterToneDensity.setPreferredSize(new Dimension(width, mQuarterToneDensity.getPreferredSize().height));
        mQuarterToneDensity.setMaximumSize(new Dimension(width, mQuarterToneDensity.getPreferredSize().height));
        mQuarterToneDensity.setFormat(toneValueFormat);
        mQuarterToneDensity.setAllowEmpty(false);

        mMidToneDensity = new BG_TFormattedTextField();
        mMidToneDensity.setMinimumSize(new Dimension(width, mMidToneDensity.getPreferredSize().height));
        mMidToneDensity.setPreferredSize(new Dimension(width, mMidToneDensity.getPreferredSize().height));
        mMidToneDensity.setMaximumSize(new Dimension(width, mMidToneDensity.getPreferredSize().height));
        mMidToneDensity.setFormat(toneValueFormat);
        mMidToneDensity.setAllowEmpty(false);

        mThreeQuarterToneDensity = new BG_TFormattedTextField();
        mThreeQuarterToneDensity.setMinimumSize(new Dimension(width, mThreeQuarterToneDensity.getPreferredSize().height));
        mThreeQuarterToneDensity.setPreferredSize(new Dimension(width, mThreeQuarterToneDensity.getPreferredSize().height));
        mThreeQuarterToneDensity.setMaximumSize(new Dimension(width, mThreeQuarterToneDensity.getPreferredSize().height));
        mThreeQuarterToneDensity.setFormat(toneValueFormat);
        mThreeQuarterToneDensity.setAllowEmpty(false);

        String metricName = mMetric.getMetricName();

        // Each label is created with "--" where the desired value will go, until
        // setToneDesiredValues replaces it with the formatted value. Its maximum size is fixed to
        // its current preferred size so BoxLayout does not stretch it.
        mQuarterToneLabel = new JLabel(Loc.translate("dgceditor.testchart.densities.foundat", metricName, "--"));
        mQuarterToneLabel.setMaximumSize(mQuarterToneLabel.getPreferredSize());
        mQuarterToneLabel.setToolTipText(condition);

        mMidToneLabel = new JLabel(Loc.translate("dgceditor.testchart.densities.foundat", metricName, "--"));
        mMidToneLabel.setMaximumSize(mMidToneLabel.getPreferredSize());
        mMidToneLabel.setToolTipText(condition);

        mThreeQuarterToneLabel = new JLabel(Loc.translate("dgceditor.testchart.densities.foundat", metricName, "--"));
        mThreeQuarterToneLabel.setToolTipText(condition);
        mThreeQuarterToneLabel.setMaximumSize(mThreeQuarterToneLabel.getPreferredSize());

        mInfoText = new JLabel(Loc.translate("dgceditor.testchart.searchmetric.infotext", metricName, inkName));
        mInfoText.setToolTipText(condition);

        // The strip receives the ink colour and name plus the display format, not the input
        // format.
        mStrip            = new PS_TTCToneStrip(inkColor, inkName, mFormat);
        // Create the inner panel which displays the three measurement text fields
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        // The row is built as label, 5 px gap, then field for each tone, with glue between the
        // groups absorbing the extra width.
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(mQuarterToneLabel);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(mQuarterToneDensity);
        panel.add(Box.createHorizontalGlue());
        panel.add(mMidToneLabel);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(mMidToneDensity);
        panel.add(Box.createHorizontalGlue());
        panel.add(mThreeQuarterToneLabel);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(mThreeQuarterToneDensity);
        // Create inner panel to align widgets
        JPanel panel2 = new JPanel();
        panel2.setOpaque(false);
        panel2.setLayout(new GridBagLayout());
        // A single column anchored west: info text, then the strip, then the field row. Because
        // the same constraints object is reused, the 10 px top inset set for the strip also
        // applies to the field row, and only the field row fills horizontally.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridx = 0;
        constraints.gridy = 0;
        panel2.add(mInfoText, constraints);
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.insets.top = 10;
        panel2.add(mStrip, constraints);
        constraints.gridy++;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel2.add(panel, constraints);
        // Compose UI
        setLayout(new BorderLayout(0, 10));
        // Placing the column in WEST keeps it at its preferred width instead of letting it stretch
        // across the whole component.
        add(panel2, BorderLayout.WEST);
        // This calls the overridden setEnabled, which touches every child widget, so it must run
        // after all of them have been created.
        setEnabled(false); // disable widgets by default until patch values can be supplied
        // Create event handlers
        DensityChangedHandler eventHandler = new DensityChangedHandler();
        mQuarterToneDensity.addPropertyChangeListener("value", eventHandler);
        mMidToneDensity.addPropertyChangeListener("value", eventHandler);
        mThreeQuarterToneDensity.addPropertyChangeListener("value", eventHandler);
    }


    // get/set methods *** Part of the data flow ***
    // ---------------------------------------------
    public void setToneDesiredValues (PSC_TTonePatch[] values) {
        // The array is kept by reference, and getToneMeasuredValues later reads tone and desired
        // values from it. It needs at least three elements because indices 0 to 2 are read below,
        // and unlike setToneMeasuredValues this method does not check the length.
        mValues = values;
        // Update UI
        ArrayList<Number> desiredValues = new ArrayList<Number>(values.length);
        for (PSC_TTonePatch p : values) {
            desiredValues.add(p.getDesiredValue());
        }
        String metricName = mMetric.getMetricName();
        // Example: if patch 0 has a desired value of 0.5, the quarter-tone label is rebuilt from
        // the metric name and mFormat's rendering of 0.5.
        mQuarterToneLabel.setText(Loc.translate("dgceditor.testchart.densities.foundat", metricName, mFormat.format(values[0].getDesiredValue())));
        mMidToneLabel.setText(Loc.translate("dgceditor.testchart.densities.foundat", metricName, mFormat.format(values[1].getDesiredValue())));
        mThreeQuarterToneLabel.setText(Loc.translate("dgceditor.testchart.densities.foundat", metricName, mFormat.format(values[2].getDesiredValue())));
        mStrip.setValues(desiredValues);
    }

    public void setToneMeasuredValues (PSC_TTonePatch[] patches) {
        // Any array that does not hold exactly three patches is ignored, and the fields keep their
        // current contents.
        if (patches.length != 3) {
            return;
        }
        mQuarterToneDensity.setValue(patches[0].getMeasuredValue());
        mMidToneDensity.setValue(patches[1].getMeasuredValue());
        mThreeQuarterToneDensity.setValue(patches[2].getMeasuredValue());
    }

    // Returns null if not all fields are filled in
    public PSC_TTonePatch[] getToneMeasuredValues () {
        // mValues is null until setToneDesiredValues has been called, so there are no tone or
        // desired values yet to pair with measurements.
        if (mValues == null) {
            return null;
        }
        if (mQuarterToneDensity.getText().length() == 0 ||
            mMidToneDensity.getText().length() == 0 ||
            mThreeQuarterToneDensity.getText().length() == 0) {
            return null;
        }
        // New patches are built rather than changing mValues in place, so the stored desired array
        // stays unchanged. Each copy takes its tone and desired value from mValues and its
        // measured value from the matching field.
        PSC_TTonePatch[] values = new PSC_TTonePatch[3];
        values[0] = new PSC_TTonePatch(mValues[0].getToneValue(), mValues[0].getDesiredValue());
        values[0].setMeasuredValue(((Number) mQuarterToneDensity.getValue()).doubleValue());
        values[1] = new PSC_TTonePatch(mValues[1].getToneValue(), mValues[1].getDesiredValue());
        values[1].setMeasuredValue(((Number) mMidToneDensity.getValue()).doubleValue());
        values[2] = new PSC_TTonePatch(mValues[2].getToneValue(), mValues[2].getDesiredValue());
        values[2].setMeasuredValue(((Number) mThreeQuarterToneDensity.getValue()).doubleValue());
        return values;
    }

    /**
     * JComponent.setEnabled does not cascade to children, so each widget is switched explicitly
     * before the component itself.
     */
    public void setEnabled (boolean enabled) {
        mInfoText.setEnabled(enabled);
        mQuarterToneDensity.setEnabled(enabled);
        mMidToneDensity.setEnabled(enabled);
        mThreeQuarterToneDensity.setEnabled(enabled);
        mQuarterToneLabel.setEnabled(enabled);
        mMidToneLabel.setEnabled(enabled);
        mThreeQuarterToneLabel.setEnabled(enabled);
        mStrip.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Exposed so the enclosing tone entry can move keyboard focus to the quarter-tone field once a
     * solid value is accepted.
     */
    BG_TFormattedTextField getFirstDensityField () {
        return mQuarterToneDensity;
    }

    // Event handling methods
    // ---------------------------------------------
    public void addChangeListener (ChangeListener listener) {
        mListeners.add(ChangeListener.class, listener);
    }

    public void removeChangeListener (ChangeListener listener) {
        mListeners.remove(ChangeListener.class, listener);
    }

    protected void fireChange () {
        ChangeEvent evt = new ChangeEvent(this);
        Object[] lst = mListeners.getListenerList();
        // Same reverse, pair-wise walk over the listener array as in the substrate field.
        for (int i=lst.length-2; i>=0; i-=2) {
            if (lst[i] == ChangeListener.class) {
                ((ChangeListener) lst[i + 1]).stateChanged(evt);
            }
        }
    }


    // Event handlers
    private class DensityChangedHandler implements PropertyChangeListener {
        public void propertyChange (PropertyChangeEvent evt) {
            // Forwards every density field change, whichever field produced it.
            fireChange();
        }
    }

}
