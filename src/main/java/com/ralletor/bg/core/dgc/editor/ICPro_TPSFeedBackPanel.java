/*
 * Shows a read-only summary of a press sync curve set: its name, a table of its separations and a
 * graph of each separation's curve, plus a button that asks the parent window to open the set. The
 * constructor builds the widgets, loads the strategy through setCurveSetStrategy and lays them
 * out, and Update repeats the load later. Loading fills the label, table and graph from one
 * PSC_TPressSyncStrategy, and the same cmsProxy gives the table and the graph their separation
 * colors.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncStrategy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class ICPro_TPSFeedBackPanel
    extends JPanel
{
    private DGC_TBasicGraph         mCurvesGraph;
    private PS_TCMSProxy            cmsProxy;
    private PS_PSStrategyTable      mSeparationsTable;
    private JLabel                  mCurveSetNameLabel;
    /**
     * May be null; setCurveSetStrategy then shows no curve set and disables the open button.
     */
    private ICPro_TGeneralCurveHandle         mPressSyncCurveSetHandle;
    private JButton                 mOpenCurvesetButton;

    private ICPro_TApplWindow         mApplParent;



    ICPro_TPSFeedBackPanel(ICPro_TGeneralCurveHandle pressSyncCurveSetHandle, ICPro_TApplWindow an_ApplParent)
    {
        super();

        mApplParent                 = an_ApplParent;
        mPressSyncCurveSetHandle    = pressSyncCurveSetHandle;

        // Shared by the separations table and updateGraph, which takes each curve's color from it.
        cmsProxy                    = new PS_TCMSProxy(new Cms_THandle());
        mCurvesGraph                = new DGC_TBasicGraph();

        // Minimum and preferred size are both 195 by 195, so the graph keeps a fixed square while
        // the table on its left takes the rest of the width.
        mCurvesGraph.setMinimumSize(new Dimension(195, 195));
        mCurvesGraph.setPreferredSize(new Dimension(195, 195));
        mCurvesGraph.setMargins(10, 30, 20, 10);

        mCurvesGraph.setUsedInPreview(false);

        mCurveSetNameLabel      = new JLabel();
        mCurveSetNameLabel.setFont(mCurveSetNameLabel.getFont().deriveFont(Font.BOLD));
        mSeparationsTable       = new PS_PSStrategyTable(this, cmsProxy, false, true, false);
        mOpenCurvesetButton     = new JButton(Loc.translate("dgceditor.label.icpro.BTN_OPEN"));
                
        // Must run after all widgets are created, since it writes into the label, table, button
        // and graph.
        setCurveSetStrategy();
        layoutComponents();

        // inform the parent that we want to open the ps curve set
        mOpenCurvesetButton.addActionListener(new ActionListener() 
            {
                public void actionPerformed(ActionEvent e) 
                {
                    // The name is read when the button is clicked, so it follows the handle's
                    // current name; a null handle leaves the button disabled, so this is not
                    // reached then.
                    mApplParent.Open_PressSyncCurveSet(mPressSyncCurveSetHandle.GetName());
                }
            });
    }


    /**
     * Returns true only when a strategy was built from the handle; a failed load shows "-" as the
     * name and reports the error to the user instead of throwing.
     */
    private boolean setCurveSetStrategy()
    {
        String sCurveSetName = ICPro_TApplWindow.sNoneDgcName;
        PSC_TPressSyncStrategy pressSyncStrategy = null;

        // Only PressSync strategy handles are loaded; a null handle or any other type shows
        // sNoneDgcName with an empty table and a disabled open button.
        if (mPressSyncCurveSetHandle != null && 
            mPressSyncCurveSetHandle.GetCurveType() == ICPro_TCCurveLibraryHandle.CCURVE_PRESSSYNC_STRAT)
        {
            try
            {
                pressSyncStrategy = new PSC_TPressSyncStrategy(mPressSyncCurveSetHandle.GetCCurveLibraryID(), mPressSyncCurveSetHandle.GetResourceID());
                sCurveSetName = mPressSyncCurveSetHandle.GetName();
            }
            catch (Exception e)
            {
                sCurveSetName = "-";
                pressSyncStrategy = null;
                Msg.error(mApplParent, "dgceditor.prsync.ERR_OPEN_CURVESET", new Object[] { mPressSyncCurveSetHandle.GetName() });
            }
        }

        mCurveSetNameLabel.setText(sCurveSetName);

        // Gets the null strategy too, for an empty table.
        mSeparationsTable.setSeparationTable(pressSyncStrategy);

        if (pressSyncStrategy == null)
        {
            mOpenCurvesetButton.setEnabled(false);
        }
        else
        {
            mOpenCurvesetButton.setEnabled(true);
        }

        // With a null strategy, updateGraph returns without touching the graph.
        updateGraph(pressSyncStrategy);

        return (pressSyncStrategy != null);
    }


    /**
     * Reloads the press sync curve set and refreshes the name label, the separations table and the graph.
     */
    public void Update()
    {
        setCurveSetStrategy();
    }


	/**
	 * The panel stacks a title label above a lowered bevel box, which holds a name row, a
	 * separator and a row with the table beside the graph.
	 */
	private void layoutComponents()
	{
        JPanel generalPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.fill  = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(0, 0, 0, 0);
        generalPanel.add(new JLabel(Loc.translate("dgceditor.label.icpro.PREVDOTGAINNAME")), gbc);

        gbc.gridx++;
        // GridBagLayout copies the constraints and their insets on each add, so changing the
        // shared insets here affects only the cells added after.
        gbc.insets.left = 10;
        gbc.fill  = GridBagConstraints.HORIZONTAL;
        generalPanel.add(mCurveSetNameLabel, gbc);

        gbc.gridx++;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill  = GridBagConstraints.NONE;
        gbc.insets.left = 0;
        // Only this cell has weight, so all spare width goes to the button's cell and EAST anchors
        // the button at the row's right edge.
        gbc.weightx = 1;
        generalPanel.add(mOpenCurvesetButton, gbc);

        PS_PSStrategyTableScrollPane separationTableScrollPane = new PS_PSStrategyTableScrollPane(mSeparationsTable);

        JPanel curveSetPanel = new JPanel(new BorderLayout(0,0));
        curveSetPanel.add(new JSeparator(JSeparator.VERTICAL), BorderLayout.WEST);
        curveSetPanel.add(mCurvesGraph, BorderLayout.CENTER);

        JPanel tabPanel = new JPanel(new BorderLayout(6, 6));

        tabPanel.add(separationTableScrollPane, BorderLayout.CENTER);
        tabPanel.add(curveSetPanel, BorderLayout.EAST);

        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.add(generalPanel);
        contentPanel.add(Box.createVerticalStrut(6));
        JSeparator sep1 = new JSeparator(JSeparator.HORIZONTAL);
        // Holding the minimum at the preferred size keeps the separator from being squeezed below
        // its own thickness by the vertical BoxLayout.
        sep1.setMinimumSize(sep1.getPreferredSize());
        contentPanel.add(sep1);
        contentPanel.add(Box.createVerticalStrut(6));
        contentPanel.add(tabPanel);
        contentPanel.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED), new EmptyBorder(8, 8, 8, 8)));

        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        JLabel titleLabel = new JLabel("PressSync CurveSet:");
        titleLabel.setAlignmentX(LEFT_ALIGNMENT);
        titleLabel.setBorder(new EmptyBorder(0, 1, 3, 0));
        add(titleLabel);

        add(contentPanel);

        // Both children of this BoxLayout use LEFT_ALIGNMENT; with different alignments the title
        // and box would be shifted against each other.
        contentPanel.setAlignmentX(LEFT_ALIGNMENT);
    }


    private void updateGraph(PSC_TPressSyncStrategy pressSyncStrategy)
    {
        if (pressSyncStrategy == null)
        {
            return;
        }

        PSC_TInk[] separations = pressSyncStrategy.getInks();
        ArrayList curveList = new ArrayList();

        // Inks whose curve is not valid are skipped, so the graph can show fewer curves than the
        // table has rows.
        for (int i = 0; i < separations.length; i++)
        {
            PSC_TPressSyncCurve curve = pressSyncStrategy.getPressSyncCurve(separations[i]);
            if (curve.isValid())
            {
                // sample the curve evenly on [0, 1] and scale the result to percent
                int iDotsCount = 300;
				double[] dValues = new double[iDotsCount];

				for (int j = 0; j < iDotsCount; j++)
                {
					// Inputs run from 0 to 1 inclusive in 299 steps: j = 0 gives 0.0, j = 299
					// gives 1.0 and j = 150 gives about 0.5017.
					dValues[j] = (double)j / (iDotsCount - 1);
                }
                Point2D[] points = curve.getPoints(dValues);
                for (int k = 0; k < iDotsCount; k++)
                    points[k].setLocation(points[k].getX() * 100, points[k].getY() * 100);

                curveList.add(new ICPro_TSampledCurve("Combination", points,
					cmsProxy.getColor(separations[i]), DGC_TBasicGraph.sActiveCurveStroke));
            }
        }

        // Replaces every curve in the graph with the ones collected above, in ink order.
        mCurvesGraph.setCurves((ICPro_TSampledCurve[])curveList.toArray(new ICPro_TSampledCurve[1]));
    }
}
