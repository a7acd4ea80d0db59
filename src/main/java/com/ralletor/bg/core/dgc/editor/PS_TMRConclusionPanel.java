/*
 * Shows a one-line summary of calculated press curves: a bold heading followed by a colored swatch
 * and curve text for each ink. The constructor shows only the opening heading. Each updateResults
 * call clears the row, adds the result heading and rebuilds one entry per result in array order.
 * For each entry it uses the parent document's CMS proxy to look up the ink's color and name.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculatedResults;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

////////////////////////////////////////////////////////////////////////////////

class PS_TMRConclusionPanel extends JPanel {

////////////////////////////////////////////////////////////////////////////////

    private JPanel mCurveResultsPanel;
    private JLabel mCurveResultsLabel;
    /**
     * CMS proxy taken from the parent frame's document at construction, used to map each result's
     * ink to its color and UI name.
     */
    private PS_TCMSProxy mCMS;

////////////////////////////////////////////////////////////////////////////////

    public PS_TMRConclusionPanel(PS_MeasurementFrame inParent) {

    ////////////////////////////////////////////////////////////////////////////

    mCMS = inParent.getParentDoc().getCMSProxy();                
        mCurveResultsPanel = new JPanel();
        mCurveResultsPanel.setOpaque(false);
        mCurveResultsPanel.setLayout(
                new BoxLayout(mCurveResultsPanel, BoxLayout.LINE_AXIS));

        mCurveResultsLabel = 
            new JLabel();
        mCurveResultsLabel.setText(
                Loc.translate("dgceditor.results.CONCLUSION_MEAS_BEGIN"));
        // Heading is bold and two points larger than this panel's font.
        mCurveResultsLabel.setFont(getFont().deriveFont(
                Font.BOLD, getFont().getSize() + 2));
        mCurveResultsPanel.add(mCurveResultsLabel);
        mCurveResultsPanel.add(Box.createHorizontalStrut(5));

        setOpaque(false);
        setLayout(new BorderLayout());
        add(mCurveResultsPanel, BorderLayout.CENTER);

    ////////////////////////////////////////////////////////////

    }

////////////////////////////////////////////////////////////////////////////////

    public void updateResults(PSC_ICalculatedResults[] inResults) {

    ////////////////////////////////////////////////////////////////////////////

    mCurveResultsPanel.removeAll();

    // A new heading label replaces the one removed by removeAll, so the field always refers to the
    // label that is shown.
    mCurveResultsLabel = new JLabel();
    mCurveResultsLabel.setText(
                Loc.translate("dgceditor.results.CONCLUSION_RESULT"));
    mCurveResultsLabel.setFont(
                getFont().deriveFont(Font.BOLD, getFont().getSize() + 2));

    mCurveResultsPanel.add(mCurveResultsLabel);
    mCurveResultsPanel.add(Box.createHorizontalStrut(5));

    // An empty array leaves only the heading; entries appear in array order.
    for (PSC_ICalculatedResults lResults : inResults) {

        Cms_TInk lInk = mCMS.getCMSInk(lResults.getInk());
        PSC_TPressSyncCurve lCurve = null;
        // Invalid results get no curve and therefore show "--".
        if (lResults.isValid()) {
            lCurve = lResults.getPressSyncCurve();
        }

    ////////////////////////////////////////////////////////////////////////////

        String lCurveText = "";
        if (lCurve != null) {
            if (lCurve.isLinear()) {
                lCurveText = Loc.translate("dgceditor.measure.LINEAR");
            }
            else {
                // Nonlinear curves show the family followed directly by the midpoint, with no
                // separator.
                lCurveText = lCurve.getFamily() + String.valueOf(
                        lCurve.getMidpoint());
            }
        }
        else {
            lCurveText = "--";
        }

        ////////////////////////////////////////////////////////////////////////

        Dimension lColorSize = new Dimension(7, 17);

        JPanel lColor = new JPanel();
        lColor.setMinimumSize(lColorSize);
        lColor.setPreferredSize(lColorSize);
        lColor.setMaximumSize(lColorSize);
        lColor.setBackground(lInk.getColor());
        lColor.setBorder(new MatteBorder(1, 1, 1, 1, Color.WHITE));
        lColor.setToolTipText(lInk.getCapitalizedUIInkName());

        JLabel lLabel = new JLabel(lCurveText);

        mCurveResultsPanel.add(lColor);
        // Struts of 3 and 10 pixels separate the swatch from its text and one ink entry from the
        // next.
        mCurveResultsPanel.add(Box.createHorizontalStrut(3));
        mCurveResultsPanel.add(lLabel);
        mCurveResultsPanel.add(Box.createHorizontalStrut(10));

        ////////////////////////////////////////////////////////////////////////

    }

    // Trailing glue takes the spare width, keeping the entries packed to the left.
    mCurveResultsPanel.add(Box.createHorizontalGlue());

    // Children change after the panel may already be on screen, so layout and painting are
    // requested again.
    revalidate();
    repaint();

    ////////////////////////////////////////////////////////////

    }

////////////////////////////////////////////////////////////////////////////////

}

////////////////////////////////////////////////////////////////////////////////
