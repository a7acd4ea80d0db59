/*
 * Options panel for the demo task with one integer field for the "Delay" option. The panel is
 * built around a DemoTaskOptionsModel. update() reads the model's option table, keeps it in
 * iOptions and shows its Delay value. The change listener then writes each edit back into that
 * same table as a BG_TUInt32. Edits made before the first update() are not stored.
 */
package com.ralletor.bg.core.server.ui.tgf.test;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TNumericEdit;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DemoTaskOptionsPanel extends TGF_TAbstractOptionsPanel {
    private BG_TNumericEdit iValue;
    /**
     * Null until update() runs, so the listener skips it until then.
     */
    private Hashtable iOptions = null;

    public DemoTaskOptionsPanel() {
        super(new DemoTaskOptionsModel());
        JLabel lValueLabel = new JLabel(Loc.translate("Delay"));
        this.iValue = new BG_TNumericEdit(10);
        this.iValue.setMax(999999999);
        this.iValue.setFloat(false);
        // Fixing the maximum at the preferred size keeps the horizontal box from stretching the
        // field.
        this.iValue.setMaximumSize(this.iValue.getPreferredSize());
        this.iValue.addChangeListener(new ValueChangeListener());
        Box lHBox = Box.createHorizontalBox();
        lHBox.add(lValueLabel);
        lHBox.add(Box.createHorizontalStrut(5));
        lHBox.add(this.iValue);
        this.setLayout(new BorderLayout());
        this.add("North", lHBox);
    }

    public void update() {
        try {
            this.iOptions = this.getModel().getOptions();
            // A missing key gives null, and the NullPointerException is caught below.
            BG_TUInt32 lValue = (BG_TUInt32)this.iOptions.get("Delay");
            this.iValue.setValue(lValue.longValue());
        } catch (Exception lException) {
            lException.printStackTrace();
            Msg.error(this, Loc.translate("Unhandled exception"), new Object[0]);
        }

    }

    private class ValueChangeListener implements ChangeListener {
        private ValueChangeListener() {
        }

        public void stateChanged(ChangeEvent e) {
            if (DemoTaskOptionsPanel.this.iOptions != null) {
                DemoTaskOptionsPanel.this.iOptions.put("Delay", new BG_TUInt32(DemoTaskOptionsPanel.this.iValue.getValue().longValue()));
            }
        }
    }
}
