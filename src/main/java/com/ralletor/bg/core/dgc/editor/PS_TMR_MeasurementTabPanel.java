/*
 * Builds one channel's tab in the measurement results view. It holds a measured-curve graph and,
 * when the model has the press-sync pro mode, a properties panel on the east side. The constructor
 * chooses one of two layouts from expandedView. Only the compact layout sets the tab name and
 * icon, creates the scrollable measurements table, and may add a TVI checkbox, so for an expanded
 * panel the getters return null and the update methods do nothing. When the checkbox exists, it
 * drives both the table and the graph so their TVI display stays in step.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
class PS_TMR_MeasurementTabPanel extends JPanel
{
    /**
     * Created only in the compact layout and null in expanded view, which is why updateTableValues
     * and repaintGraphs check it first.
     */
    private PS_TMRMeasurementsTable mMeasurementTable;
    private Icon mTabIcon;
    private String mTabName;
    /**
     * Exists only in the compact layout for channels whose metric is not absolute, and is null
     * otherwise.
     */
    private JCheckBox mShowTVI;


    public PS_TMR_MeasurementTabPanel(PS_TMeasurementResultsModel model, final PS_TChannelModel channelModel, int graphSize, int channelHeight, int channelTableWidth, boolean expandedView)
    {
        final PS_TMeasuredCurveGraphPanel measuredGraph = new PS_TMeasuredCurveGraphPanel(channelModel, graphSize, expandedView);

        // Stays null unless the model has pro mode, so both layouts must check it before adding
        // it.
        PS_TMeasuredCurvePropertiesPanel measuredPropertiesPanel = null;
        if (model.hasPressSyncProMode())
        {
            measuredPropertiesPanel = new PS_TMeasuredCurvePropertiesPanel(channelModel);
        }

        setOpaque(false);
        if (expandedView)
        {
            setLayout(new BorderLayout(0,0));

            add(measuredGraph, BorderLayout.CENTER);
            if (measuredPropertiesPanel != null)
            {
                for (ExpandingPanel panel : measuredPropertiesPanel.getExpandedPanelsWithProperties())
                {
                    panel.setCollapsed(false);
                }
                measuredPropertiesPanel.setBorder (new EmptyBorder (0,0,0,0));
                add(measuredPropertiesPanel, BorderLayout.EAST);
            }
        }
        else
        {
            setLayout(new BorderLayout(0,0));
            setBorder (new EmptyBorder (0,2,0,2));

            // The icon is square, using channelHeight for both width and height, and is tinted
            // with the channel colour; it is kept with the name for the tab header.
            ICPro_TInkIcon tabIcon  = new ICPro_TInkIcon(channelHeight, channelHeight, channelModel.getChannelColor());
            String tabName = channelModel.getChannelNameUI();
            mTabIcon = tabIcon;
            mTabName = tabName;
            JPanel graphPanel = new JPanel();
    		graphPanel.setOpaque(false);
    		graphPanel.setLayout(new BorderLayout(0,0));
    		graphPanel.add(measuredGraph, BorderLayout.CENTER);
    		graphPanel.setBorder(new EmptyBorder (4,4,4,4));
    		mMeasurementTable = new PS_TMRMeasurementsTable(model, false, false, channelModel.getChannelNameUI(), channelTableWidth);
    		// TVI applies only to non-absolute metrics; the table starts with TVI hidden and the
    		// checkbox unchecked, so both views agree from the start.
    		boolean kModes_UseTVI =  !channelModel.getMetric().isAbsolute() ;

    		if (kModes_UseTVI)
    		{
    		    mMeasurementTable.setShowTVI(false);
    		    mShowTVI = new JCheckBox(Loc.translate("dgceditor.measure.ShowTVI"), false);
    		    mShowTVI.setOpaque(false);
    		    mShowTVI.addActionListener(new ActionListener()
    		    {
    		        @Override
                    public void actionPerformed(ActionEvent e)
    		        {
    		            // The table and the graph read the same checkbox state, so they show or
    		            // hide TVI together.
    		            mMeasurementTable.setShowTVI(mShowTVI.isSelected());
    		            measuredGraph.setShowTVI(mShowTVI.isSelected());
    		        }
    		    });
    		    graphPanel.add(mShowTVI, BorderLayout.SOUTH);
    		}
    		add(graphPanel, BorderLayout.CENTER);

    		if (measuredPropertiesPanel != null)
    		{
    		    measuredPropertiesPanel.setPreferredSize(PS_MeasurementFrame.kPrefSize_OptionsPanels);
    		    add(measuredPropertiesPanel, BorderLayout.EAST);
    		}

    		if (mMeasurementTable != null)
            {
                JScrollPane channelTabScrollPane = new JScrollPane(mMeasurementTable);
                channelTabScrollPane.setBackground (Color.WHITE);

                // Measurements of type FROM_CGATS always show a horizontal scroll bar; others
                // never scroll horizontally, while vertical scrolling appears as needed in both
                // cases.
                boolean appliedForVerification = (model.getMeasurement().getType() == PSC_IMeasurement.Type.FROM_CGATS);
                if (appliedForVerification)
                {
                    channelTabScrollPane.setHorizontalScrollBarPolicy (ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS) ;
                    channelTabScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
                }
                else
                {
                    channelTabScrollPane.setHorizontalScrollBarPolicy (ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER) ;
                    channelTabScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
                }
                channelTabScrollPane.setPreferredSize(PS_MeasurementFrame.kPrefSize_MeasureTable);
                // Pinning the minimum to the preferred size keeps the table at full size under
                // layouts that honour minimum sizes.
                channelTabScrollPane.setMinimumSize(channelTabScrollPane.getPreferredSize());
                channelTabScrollPane.setBorder(BorderFactory.createMatteBorder (1, 0,1,0, PS_MeasurementFrame.kPanelBorderColor));

                add(channelTabScrollPane, BorderLayout.SOUTH);
            }

    		setPreferredSize(PS_MeasurementFrame.kPrefSize_TabbedPanels);
        }
    }

    /**
     * Refreshes the table's values; this does nothing for an expanded-view panel, which has no
     * table.
     */
    public void updateTableValues()
    {
        if (mMeasurementTable != null)
        {
            mMeasurementTable.updatePanel();
        }
    }

    /**
     * Delegates to the table's own repaintGraphs rather than to this tab's graph panel, and does
     * nothing in expanded view.
     */
    public void repaintGraphs()
    {
        if (mMeasurementTable != null)
        {
            mMeasurementTable.repaintGraphs();
        }
    }

    /**
     * Returns null for an expanded-view panel, since only the compact layout sets the name and
     * icon.
     */
    public String getTabName()
    {
        return mTabName;
    }

    public Icon getTabIcon()
    {
        return mTabIcon;
    }
}
