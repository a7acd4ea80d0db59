/*
 * Builds a panel that pairs a combo box for choosing a patch count from one to five with a
 * desired-values table for control-strip measurements. The table is an inner object of the given
 * PS_SetupToneValuesClass instance and shares its state. The table is seeded from the setup before
 * the combo is built, so the combo's first selection matches the stored patch count. Later combo
 * changes go to the table. Metric and target-curve changes are passed straight through to it.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

@SuppressWarnings("serial")
class PS_DesiredDensitiesControlStripPanel extends JPanel
{

    private final PS_SetupToneValuesClass ps_SetupToneValuesClassProc;
    /**
     * The Number of Patches combo box
     */
    private JComboBox<String> mPatchesComboBox;
    /**
     * The desired density control strip.
     */
    private PS_SetupToneValuesClass.PS_DesiredValuesTable mDesiredValueControlStrip;

    /**
     * Creates a new PS_DesiredDensitiesControlStripPanel
     * 
     * @param ps_SetupToneValuesClassProc
     */
    public PS_DesiredDensitiesControlStripPanel(PS_SetupToneValuesClass ps_SetupToneValuesClassProc)
    {
        this.ps_SetupToneValuesClassProc = ps_SetupToneValuesClassProc;
        setOpaque(false);
        // The table is created through the passed setup object, so it reads and writes that
        // object's state rather than a copy of its own.
        mDesiredValueControlStrip = this.ps_SetupToneValuesClassProc.new PS_DesiredValuesTable(PSC_IMeasurement.Type.CONTROL_STRIP);
        // This must run before the combo index is set, because the count it returns picks the
        // first selection.
        int patchNr = mDesiredValueControlStrip.initValuesFromSetup(false);

        // add title
        PS_TLabel1stColumn title = new PS_TLabel1stColumn(this.ps_SetupToneValuesClassProc.mWidth1stColumn);
        title.setText(Loc.translate("dgceditor.prsync.setup.processcolors.desireddensitiescontrolstrip.patches"));

        // add combo
        mPatchesComboBox = new JComboBox<>();
        mPatchesComboBox.setModel(new DefaultComboBoxModel<>(new String[] { "1", "2", "3", "4", "5" }));
        mPatchesComboBox.setPreferredSize(new Dimension(this.ps_SetupToneValuesClassProc.mWidthPatcheWithTolerance, mPatchesComboBox.getPreferredSize().height));
        // The items start at "1", so the index is the count minus one: a stored count of 3 selects
        // index 2, shown as "3".
        mPatchesComboBox.setSelectedIndex(patchNr - 1);
        mPatchesComboBox.setEnabled(!this.ps_SetupToneValuesClassProc.isReadOnly());
        // The listener is added after the first selection is set, so seeding the combo does not
        // itself call numberOfPatchesChanged.
        mPatchesComboBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                mDesiredValueControlStrip.numberOfPatchesChanged(e);
                // Layout is recomputed on this panel after the table has handled the new count.
                PS_DesiredDensitiesControlStripPanel.this.revalidate();
            }
        });

        JPanel mTitlePanel = new JPanel();
        mTitlePanel.setOpaque(false);
        FlowLayout titlePanelLayout = new FlowLayout(FlowLayout.LEFT, 0, 0);
        mTitlePanel.setLayout(titlePanelLayout);
        mTitlePanel.add(title);
        mTitlePanel.add(Box.createHorizontalStrut(10));
        mTitlePanel.add(mPatchesComboBox);

        // put everything together
        setLayout(new BorderLayout(0, 5));
        add(mTitlePanel, BorderLayout.NORTH);
        // The title row sits above the table with a 5 pixel vertical gap between them.
        add(mDesiredValueControlStrip.getTableWithAllValues(), BorderLayout.CENTER);
    }

    /**
     * @return the ps_DesiredValuesTable
     */
    public PS_SetupToneValuesClass.PS_DesiredValuesTable getDesiredValuesTable()
    {
        return mDesiredValueControlStrip;
    }

    public void metricChanged(PSC_IToneSetupChannel channel)
    {
        mDesiredValueControlStrip.metricChanged(channel);
    }

    public void targetCurveChanged(PSC_IToneSetupChannel channel)
    {
        mDesiredValueControlStrip.targetCurveChanged(channel);
    }

}
