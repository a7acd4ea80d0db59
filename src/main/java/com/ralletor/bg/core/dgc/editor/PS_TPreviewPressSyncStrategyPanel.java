package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncStrategy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Shows the curves of a PressSync strategy in a zoomable graph. When the caller gives no selector,
 * a legend table drives the graph.
 */
public class PS_TPreviewPressSyncStrategyPanel extends JComponent
{

    private PS_TDocument mParentDoc;
    private PSC_TPressSyncStrategy mStrategy;
    private PS_TZoomablePressSyncCurvesPanel mCurvesGraph;
    private PS_PSStrategyTable mCurvesLegend;
    private JPanel mLegendPanel;
    /**
     * Ctor.
     * <p>
     * @param parentDocument
     *      The parent document.
     * @param strategy
     *      The strategy to be shown.
     * @param ink
     *      The ink, for which the strategy should be shown.
     * @param curveGraphSelector
     *      An existing selector used to drive the curves graph.
     *      <p>
     *      If non-null, no table of curve attributes is used and only the graph is shown.
     *      If null, a table of curve attributes is created internally and used as selector.
     * @param showBasicColumns
     *      Passed to the internally created table.
     * @param showDetailColumns
     *      Passed to the internally created table.
     * @param keyboardSelect
     *      Passed to the internally created table.
     * @param graphHeight
     *      The height of the curves graph.
     */
    public PS_TPreviewPressSyncStrategyPanel(PS_TDocument parentDocument,
                                             PSC_TPressSyncStrategy strategy,
                                             PSC_TInk ink,
                                             PS_ICurveGraphSelector curveGraphSelector,
                                             boolean showBasicColumns,
                                             boolean showDetailColumns,
                                             boolean keyboardSelect,
                                             int graphHeight)
    {
        mParentDoc = parentDocument;
        mStrategy = strategy;
        mCurvesLegend = null;
        mLegendPanel = null;
        //if we do not use an existing selector - create the legend table
        //and use it as the selector of the zoomable curves panel
        if (curveGraphSelector == null)
        {

            // The legend table exists only when no external selector is given. mCurvesLegend and
            // mLegendPanel stay null otherwise.
            mCurvesLegend =
                    new PS_PSStrategyTable(mParentDoc,
                            mParentDoc.getCMSProxy(),
                            showBasicColumns,
                            showDetailColumns,
                            keyboardSelect);

            //set the data to the legend and create the graph panel
            //with selected columns in the legend table
            mCurvesLegend.setSeparationTable(mStrategy);

            // The legend acts as the graph's selector, and its property changes redraw the graph.
            mCurvesGraph = new PS_TZoomablePressSyncCurvesPanel(mCurvesLegend,
                    graphHeight);

            //make sure to update the graph panel when the selection table changes
            mCurvesLegend.addPropertyChangeListener(mCurvesGraph);
        }
        else
        {
            mCurvesGraph = new PS_TZoomablePressSyncCurvesPanel(
                    curveGraphSelector,graphHeight);
            // An external selector must notify the graph too, so the graph is registered as its
            // listener.
            curveGraphSelector.addPropertyChangeListener(mCurvesGraph);
        }

        // Curve data is set after selector wiring, in both branches.
        mCurvesGraph.setCurveData(parentDocument.getCMSProxy(),
                mStrategy);


        if (mCurvesLegend != null)
        {
            PS_PSStrategyTableScrollPane scroll = new PS_PSStrategyTableScrollPane(
                    mCurvesLegend);

            mLegendPanel = new JPanel();

            mLegendPanel.setLayout(new BoxLayout(mLegendPanel,
                    javax.swing.BoxLayout.Y_AXIS));
            mLegendPanel.add(scroll);
            mLegendPanel.add(Box.createVerticalStrut(5));

            // With neither column set the table is narrow and sits at the east side. Otherwise a
            // split pane lets the user move the divider.
            if (!showBasicColumns && !showDetailColumns ) {

                //curve graph in the center, table at the east side
                this.setLayout(new BorderLayout(3, 3));
                this.add(mCurvesGraph, BorderLayout.CENTER);

                this.add(mLegendPanel, BorderLayout.EAST);
            } else
            {

                //use SplitPane so can set divider between table and curve graph
                this.setLayout(new GridLayout(1, 1, 0, 0));
                JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                        mLegendPanel,
                        mCurvesGraph);

                // Resize weight 0 gives all extra width to the graph on the right.
                splitPane.setResizeWeight(0);
                splitPane.setDividerSize(3);
                splitPane.setContinuousLayout(true);
                splitPane.setBorder(null);
                this.add(splitPane);
            }
        } else
        {
            // Without a legend the graph alone fills the whole component.
            this.setLayout(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints(
                    0,
                    0,
                    1,
                    1,
                    1.0,
                    1.0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0),
                    0,
                    0);

            this.add(mCurvesGraph, gbc);
        }
    }

    /**
     * Forwards the colour to the graph and legend panel. The null checks cover calls made before
     * the constructor assigns them, and the case where no legend panel exists.
     */
    @Override
    public void setBackground(Color background)
    {
        if (mCurvesGraph != null)
            mCurvesGraph.setBackground(background);

        if (mLegendPanel != null)
            mLegendPanel.setBackground(background);
        super.setBackground(background);
    }

    /**
     * Replaces the shown strategy. The legend (if any) and the graph are refreshed with the parent
     * document's CMS proxy.
     */
    public void setPressSyncStrategy(PSC_TPressSyncStrategy strategy)
    {
        mStrategy = strategy;
        if (mCurvesLegend != null)
            mCurvesLegend.setSeparationTable(mStrategy);

        if (mCurvesGraph != null)
            mCurvesGraph.setCurveData(
                    mParentDoc.getCMSProxy(),
                    mStrategy);
    }
}
