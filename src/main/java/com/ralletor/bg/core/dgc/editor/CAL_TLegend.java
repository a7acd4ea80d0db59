/*
 * Builds the legend panel of a curve view: one checkbox with a colour icon for each distinct curve
 * name, taken from the curve listener's data at construction. Ticking a box sets the visibility of
 * every curve with that name and asks the listener to repaint that channel. When enabled, it also
 * has the main panel redraw all graphs. A static helper builds a fixed, non-interactive legend
 * line for one or two curves.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.ui.general.BG_TGroup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

class CAL_TLegend extends BG_TGroup implements ActionListener {
    /**
     * One entry per distinct curve name, in the order of first appearance; filled only at
     * construction, so later curve changes do not add or remove boxes.
     */
    Vector<CAL_TIconCheckbox> mChannelsCHK;
    private CAL_ICurveDataChangeListener mCurvesListener;
    /**
     * A complete redraw after a click needs both this flag and mMainPanel to be set.
     */
    boolean mRepaintCompleteAfterChannelChange;
    /**
     * Stays null with the listener-only constructor.
     */
    CAL_TZoomableCurvesPanel_ExtraPanels mMainPanel;

    public CAL_TLegend(CAL_TZoomableCurvesPanel_ExtraPanels mainPanel) {
        // This path passes false, so the complete redraw stays off unless
        // mRepaintCompleteAfterChannelChange is set afterwards.
        this(mainPanel.getCurveChangeListener(), false);
        mMainPanel = mainPanel;
    }

    public CAL_TLegend(CAL_ICurveDataChangeListener curvesListener, boolean repaintCompleteAfterChannelChange) {
        super("Legend");

        mChannelsCHK = new Vector<CAL_TIconCheckbox>();
        mCurvesListener = curvesListener;
        mRepaintCompleteAfterChannelChange = repaintCompleteAfterChannelChange;
        // The legend is built first because constructLayout adds whatever mChannelsCHK holds at
        // that moment.
        constructLegend();
        constructLayout();
    }

    /**
     * A fixed legend line for one or two curves: each entry shows the curve colour (the band
     * colour for a tolerance band) and its name from legendNames, in a cell entryWidth pixels
     * wide. A second index of 0 (or equal to the first) means there is no second entry.
     */
    public static JPanel createLegend(CAL_TCurveData[] curveData, String[] legendNames, int firstIdx, int secondIdx, int entryWidth) {
        // Zero gaps; the spacing comes from the padding added to each entry's width.
        JPanel legend = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        legend.setOpaque(false);
        addLegendEntry(legend, curveData, legendNames, firstIdx, entryWidth);
        if (secondIdx > 0 && secondIdx != firstIdx) {
            addLegendEntry(legend, curveData, legendNames, secondIdx, entryWidth);
        }
        return legend;
    }

    private static void addLegendEntry(JPanel legend, CAL_TCurveData[] curveData, String[] legendNames, int idx, int entryWidth) {
        // An out-of-range index or a null entry is skipped without an error, leaving the line
        // shorter.
        if (curveData == null || idx < 0 || idx >= curveData.length || curveData[idx] == null)
            return;
        CAL_TCurveData data = curveData[idx];
        // A tolerance band shows its lightened fill colour so the swatch matches the drawn band.
        Color color = data.isTolerancePoints() ? data.getToleranceColor() : data.getCurveColor();
        // Falls back to the curve's own name when no usable legend name exists for that index.
        String name = (legendNames != null && idx < legendNames.length && legendNames[idx] != null) ? legendNames[idx] : data.getName();
        JLabel label = new JLabel(name, new ICPro_TInkIcon(12, 12, color), JLabel.LEFT);
        label.setIconTextGap(4);
        Dimension size = label.getPreferredSize();
        // Example: preferred width 60 with entryWidth 100 gives 100; preferred width 120 gives
        // 128, so entries line up in columns unless the text is too long.
        size.width = Math.max(size.width + 8, entryWidth);
        label.setPreferredSize(size);
        legend.add(label);
    }

    public void constructLegend() {
        HashSet<String> allChanNames = new HashSet<String>();
        CAL_TCurveData[] curveData = mCurvesListener.getCurveData();

        for (CAL_TCurveData curveData1 : curveData) {
            // A null entry ends the building here; later curves get no checkbox, while boxes
            // already made are kept.
            if (curveData1 == null)
                return;

            // Names are compared case-sensitively, and the first curve with a name decides the
            // icon colour and the initial tick.
            if (!allChanNames.contains(curveData1.getName())) {
                allChanNames.add(curveData1.getName());

                // make icon
                ICPro_TInkIcon cursor = new ICPro_TInkIcon(12, 12, curveData1.getCurveColor());
                CAL_TIconCheckbox chk = new CAL_TIconCheckbox(curveData1.getName(), cursor);

                chk.setSelected(curveData1.isVisible());
                // The legend listens to the wrapper, which re-fires its inner checkbox's events
                // with itself as source.
                chk.addActionListener(this);

                mChannelsCHK.add(chk);
            }

        }
    }

    public void constructLayout() {
        setLayout(new GridBagLayout());
        GridBagConstraints aConstraints = new GridBagConstraints();
        // One row per checkbox in column 0, left-aligned with 5 pixels above each.
        aConstraints.gridx = 0;
        aConstraints.gridy = 0;

        aConstraints.anchor = GridBagConstraints.WEST;
        aConstraints.insets.top = 5;

        for (CAL_TIconCheckbox checkbox : mChannelsCHK) {
            add(checkbox, aConstraints);
            ++aConstraints.gridy;
        }

        // The empty filler label takes all extra space, keeping the checkboxes at the top left.
        aConstraints.weightx = 1.0;
        aConstraints.weighty = 1.0;
        add(new JLabel(""), aConstraints);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only wrapper checkboxes are handled; events from other sources are ignored.
        if (e.getSource() instanceof CAL_TIconCheckbox) {
            CAL_TIconCheckbox chk = (CAL_TIconCheckbox) e.getSource();
            CAL_TCurveData[] curveData = mCurvesListener.getCurveData();

            for (int i = 0; i < curveData.length; ++i) {
                if (curveData[i] == null)
                    break;

                // Matched case-insensitively, unlike the case-sensitive deduplication in
                // constructLegend. A null entry ends the scan before the repaint below.
                if (curveData[i].getName().equalsIgnoreCase(chk.getText())) {
                    curveData[i].setVisible(chk.isSelected());
                }
            }
            // Called once per click with the new state, after all matching curves have been
            // updated.
            mCurvesListener.repaintCurveData(chk.getText(), chk.isSelected());

            if (mMainPanel != null && mRepaintCompleteAfterChannelChange)
                mMainPanel.updateGraphs();

        }

    }

    /**
     * Pairs a bare JCheckBox with a separate icon label; only the box responds to clicks, the
     * label is display only.
     */
    private class CAL_TIconCheckbox extends JComponent implements ActionListener {

        private JCheckBox mCheckBox = new JCheckBox("");
        private JLabel mLabel;
        /**
         * Created on the first addActionListener call, so a box without listeners fires nothing.
         */
        private Vector<ActionListener> actionListeners;

        public CAL_TIconCheckbox(String title, Icon icon) {
            mCheckBox.setOpaque(false);
            mCheckBox.addActionListener(this);
            mLabel = new JLabel(title, icon, JLabel.LEFT);

            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            add(mCheckBox);
            add(Box.createHorizontalStrut(3));
            add(mLabel);
        }

        public void setSelected(boolean aSelect) {
            mCheckBox.setSelected(aSelect);
        }

        public boolean isSelected() {
            return mCheckBox.isSelected();
        }

        public String getText() {
            return mLabel.getText();
        }

        public void addActionListener(ActionListener l) {
            if (actionListeners == null) {
                actionListeners = new Vector<ActionListener>(1);
            }

            actionListeners.add(l);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Redirect the event - source is the CAL_TIconCheckbox component
            if (actionListeners != null) {
                for (ActionListener l : actionListeners) {
                    // A new event is made for each listener with this wrapper as source, so the
                    // legend's instanceof check holds and getText reads the label.
                    l.actionPerformed(new ActionEvent(this, e.getID(), e.getActionCommand()));
                }
            }
        }
    }

}
