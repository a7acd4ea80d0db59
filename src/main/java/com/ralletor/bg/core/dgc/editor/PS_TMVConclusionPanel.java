/*
 * Shows a bold caption followed by, for each calculated result of a measurement, a small
 * ink-colored box and the name of the result's curve, laid out left to right. The constructor
 * builds the row with only the starting caption. updateResults rebuilds the whole row on every
 * call, choosing the caption from a stage number and resolving inks through the CMS proxy kept
 * from construction. The measurement passed to the constructor is not read.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculatedResults;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

/**
 * {@code PS_TMVConclusionPanel} displays a panel indicating the press conditions.
 */
class PS_TMVConclusionPanel
extends JPanel
{

    /**
     * Size of colored boxes (in pixels).
     */
    private final static int cColorBoxSize = 16;

    /**
     * Constructor.
     */
    public PS_TMVConclusionPanel(PSC_IMeasurement _measurement, PS_TCMSProxy _cms)
    {
        // Kept for updateResults, which maps each result's ink to its display color and tooltip
        // name.
        mCMS = _cms;

        mCurveResultsPanel = new JPanel();
        mCurveResultsPanel.setOpaque(false);
        mCurveResultsPanel.setLayout(new BoxLayout(mCurveResultsPanel, BoxLayout.LINE_AXIS));

        setOpaque(false);
        setLayout(new BorderLayout());
        add(mCurveResultsPanel, BorderLayout.CENTER);

        mCurveResultsPanel.removeAll();

        mCurveResultsLabel = new JLabel();
        mCurveResultsLabel.setText(Loc.translate("dgceditor.results.CONCLUSION_MEAS_BEGIN"));
        mCurveResultsLabel.setFont(getFont().deriveFont(Font.BOLD, getFont().getSize() + 2));

        mCurveResultsPanel.add(mCurveResultsLabel);
        mCurveResultsPanel.add(Box.createHorizontalStrut(5));
    }

    public void updateResults(PSC_IMeasurement _measurement, int _num)
    {
        // Everything, including the caption, is rebuilt on each call, so repeated calls do not
        // pile up boxes.
        mCurveResultsPanel.removeAll();

        /*
         ** Colored Boxes(1 or 4 or ...) with desired curve name.
         */
        mCurveResultsLabel = new JLabel();

        // Values 1, 2 and 3 pick one of three localized captions; any other value leaves the
        // caption empty.
        if (_num == 1)
            mCurveResultsLabel.setText(Loc.translate("dgceditor.results.CONCLUSION_MEAS_BEGIN"));
        else if (_num == 2)
            mCurveResultsLabel.setText(Loc.translate("dgceditor.results.CONCLUSION_MEAS_BACK"));
        else if (_num == 3)
            mCurveResultsLabel.setText(Loc.translate("dgceditor.results.CONCLUSION_RESULT"));



        mCurveResultsLabel.setFont(getFont().deriveFont(Font.BOLD, getFont().getSize() + 2));

        mCurveResultsPanel.add(mCurveResultsLabel);
        mCurveResultsPanel.add(Box.createHorizontalStrut(5));

        PSC_ICalculatedResults results[] = null;

        try {
            // On a warning the row still shows the caption with no results, because the results
            // array is replaced by an empty one. On an error the method returns after adding only
            // the caption, without revalidating.
            results = _measurement.getCalculatedResults();
        } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
            if ( e.isError() ) {
                Msg.error( this, e.getLocalizedMessage() );
                return;
            }
            Msg.warning( this, e.getLocalizedMessage() );
            results = new PSC_ICalculatedResults[0];

        }

        for (PSC_ICalculatedResults localResult : results)
        {
            Cms_TInk cInk = mCMS.getCMSInk(localResult.getInk());

            PSC_TPressSyncCurve newCurve = null;
            // Only valid results yield a curve. A linear curve shows the localized linear label,
            // any other curve shows its family followed by its midpoint, and a missing curve shows
            // "--".
            if (localResult.isValid())
                newCurve = localResult.getPressSyncCurve();
            String fullCurveName = "";

            if (newCurve != null) {
                if (newCurve.isLinear())
                    fullCurveName = Loc.translate("dgceditor.measure.LINEAR");
                else
                    fullCurveName = newCurve.getFamily() + String.valueOf(newCurve.getMidpoint());
            } else
                fullCurveName = "--";

            // With cColorBoxSize at 16 the box is 7 by 17 pixels. Minimum, preferred and maximum
            // are all set so that BoxLayout does not stretch it.
            Dimension d = new Dimension(cColorBoxSize-9,cColorBoxSize+1);
            JPanel cInkBox = new JPanel();

            cInkBox.setMinimumSize(d);
            cInkBox.setPreferredSize(d);
            cInkBox.setMaximumSize(d);
            cInkBox.setBackground(cInk.getColor());

            cInkBox.setBorder( new MatteBorder( 1, 1, 1, 1, Color.WHITE ) );

            cInkBox.setToolTipText(cInk.getCapitalizedUIInkName());

            JLabel cInkCurveName = new JLabel(fullCurveName);

            mCurveResultsPanel.add(cInkBox);
            mCurveResultsPanel.add(Box.createHorizontalStrut(3));
            mCurveResultsPanel.add(cInkCurveName);
            mCurveResultsPanel.add(Box.createHorizontalStrut(10));
        }

        // The trailing glue takes up spare width so the items stay packed at the left.
        mCurveResultsPanel.add(Box.createHorizontalGlue());

        // Needed because the children change after the panel may already be on screen.
        revalidate();
        repaint();
    }

    private PS_TCMSProxy mCMS;

    private JPanel mCurveResultsPanel;
    private JLabel mCurveResultsLabel;
}
