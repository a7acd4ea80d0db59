/*
 * Builds a horizontal row with a translated caption and three numeric text fields, one for each of
 * the L, a and b components of a PSC_TLab. Each field is limited to the minimum and maximum of its
 * own component in the given PSC_TLabRange. setLab pushes a value into the fields and getLab reads
 * them back. Every "value" property change on any of the three fields is passed on as a
 * ChangeEvent to the registered ChangeListeners.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLab;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLabRange;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

// A panel with lab input fields for the substrate
class PS_TTCGraySubstrateLabField extends JComponent {
    // Define event types of the connected listeners
    private EventListenerList mListeners = new EventListenerList();


    // Display objects
    private BG_TFormattedTextField mL;
    /**
     * The three fields share one width and one fraction-digit limit, but each has its own range
     * format.
     */
    private BG_TFormattedTextField mA;
    private BG_TFormattedTextField mB;

    public PS_TTCGraySubstrateLabField (PSC_TLabRange range,
                                        int maximumFractionDigits,
                                        int width) {
        // Each component needs its own format because its bounds come from that component of the
        // range: L uses getMinimum().getL() and getMaximum().getL(). The range and its minimum and
        // maximum must be non-null or these calls throw.
        BG_TDecimalRangeFormat fmtL = new BG_TDecimalRangeFormat();
        fmtL.setMinimumValue(range.getMinimum().getL());
        fmtL.setMaximumValue(range.getMaximum().getL());
        fmtL.setMaximumFractionDigits(maximumFractionDigits);
        BG_TDecimalRangeFormat fmtA = new BG_TDecimalRangeFormat();
        fmtA.setMinimumValue(range.getMinimum().getA());
        fmtA.setMaximumValue(range.getMaximum().getA());
        fmtA.setMaximumFractionDigits(maximumFractionDigits);
        BG_TDecimalRangeFormat fmtB = new BG_TDecimalRangeFormat();
        fmtB.setMinimumValue(range.getMinimum().getB());
        fmtB.setMaximumValue(range.getMaximum().getB());
        fmtB.setMaximumFractionDigits(maximumFractionDigits);
        // Create display objects
        mL = new BG_TFormattedTextField();
        // Minimum, preferred and maximum width are all pinned to width, and the height stays at
        // the field's own preferred height, so BoxLayout can neither stretch nor squeeze the
        // field.
        mL.setMinimumSize(new Dimension(width, mL.getPreferredSize().height));
        mL.setPreferredSize(new Dimension(width, mL.getPreferredSize().height));
        mL.setMaximumSize(new Dimension(width, mL.getPreferredSize().height));
        mL.setFormat(fmtL);
        // getLab still checks for empty text on its own, so reading does not rely on this setting
        // alone.
        mL.setAllowEmpty(false);

        mA = new BG_TFormattedTextField();
        mA.setMinimumSize(new Dimension(width, mA.getPreferredSize().height));
        mA.setPreferredSize(new Dimension(width, mA.getPreferredSize().height));
        mA.setMaximumSize(new Dimension(width, mA.getPreferredSize().height));
        mA.setFormat(fmtA);
        mA.setAllowEmpty(false);
        mB = new BG_TFormattedTextField();
        mB.setMinimumSize(new Dimension(width, mB.getPreferredSize().height));
        mB.setPreferredSize(new Dimension(width, mB.getPreferredSize().height));
        mB.setMaximumSize(new Dimension(width, mB.getPreferredSize().height));
        mB.setFormat(fmtB);
        mB.setAllowEmpty(false);
        // Compose UI
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(new JLabel(Loc.translate("dgceditor.testchart.measurethesubstrate")));
        // Struts give fixed gaps: 5 px between a letter and its field and 20 px between groups.
        // The trailing glue takes any extra width, so the row stays packed to the left.
        add(Box.createHorizontalStrut(5));
        add(new JLabel("L"));
        add(Box.createHorizontalStrut(5));
        add(mL);
        add(Box.createHorizontalStrut(20));
        add(new JLabel("a"));
        add(Box.createHorizontalStrut(5));
        add(mA);
        add(Box.createHorizontalStrut(20));
        add(new JLabel("b"));
        add(Box.createHorizontalStrut(5));
        add(mB);
        add(Box.createHorizontalGlue());
        // Create event handlers
        SubstrateChangeHandler eventHandler = new SubstrateChangeHandler();
        mL.addPropertyChangeListener("value", eventHandler);
        mA.addPropertyChangeListener("value", eventHandler);
        mB.addPropertyChangeListener("value", eventHandler);
    }

    // get/set methods *** Part of the data flow ***
    // ---------------------------------------------
    public void setLab (PSC_TLab lab) {
        // lab must be non-null. Each field is set separately, so listeners may see one
        // notification per field, including intermediate states where only some components are
        // updated.
        mL.setValue(lab.getL());
        mA.setValue(lab.getA());
        mB.setValue(lab.getB());
    }

    // Returns null if not all fields are filled in
    public PSC_TLab getLab () {
        // The text lengths are checked before any value is cast, so a blank field yields null
        // instead of reaching the Number casts below.
        if (mL.getText().length() == 0 || mA.getText().length() == 0 || mB.getText().length() == 0) {
            return null;
        }
        // The field values are cast to Number and widened to double, so any Number subclass the
        // format produces is accepted.
        double l = ((Number)(mL.getValue())).doubleValue();
        double a = ((Number)(mA.getValue())).doubleValue();
        double b = ((Number)(mB.getValue())).doubleValue();
        return new PSC_TLab(l, a, b);
    }

    // Event handling methods
    // ---------------------------------------------
    public void addChangeListener (ChangeListener listener) {
        // Listeners are stored in the EventListenerList under the ChangeListener.class key, which
        // fireChange matches on.
        mListeners.add(ChangeListener.class, listener);
    }

    public void removeChangeListener (ChangeListener listener) {
        mListeners.remove(ChangeListener.class, listener);
    }

    protected void fireChange () {
        // A single event object is shared by all listeners, and its source is this panel rather
        // than the field that changed.
        ChangeEvent evt = new ChangeEvent(this);
        // getListenerList returns a flat array of class and listener pairs. Stepping back by two
        // from the end calls the listeners in reverse order of registration. The array is replaced
        // on add or remove, so listeners changing the list during the loop do not disturb it.
        Object[] lst = mListeners.getListenerList();
        for (int i=lst.length-2; i>=0; i-=2) {
            if (lst[i] == ChangeListener.class) {
                ((ChangeListener) lst[i + 1]).stateChanged(evt);
            }
        }
    }


    // Event handlers
    private class SubstrateChangeHandler implements PropertyChangeListener {
        public void propertyChange (PropertyChangeEvent evt) {
            // Every field change is forwarded, whichever field it came from and whatever its old
            // and new values were.
            fireChange();
        }
    }

}
