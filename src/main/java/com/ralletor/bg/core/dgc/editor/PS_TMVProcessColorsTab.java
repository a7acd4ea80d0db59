/*
 * Builds the process-colors tab of a measurement view: a scrollable white column of measurement
 * sections in the center and a results column on the right. The sections depend on the measurement
 * type. A test chart, a control strip and a CGATS import each get color measurements, a separator
 * and a gray-balance panel, and the test chart uses its own gray-balance panel. Any other type
 * shows only vertical glue. The results column holds a heading, the curves result panel built for
 * process channels and, unless the tab is read-only, a button below it.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

class PS_TMVProcessColorsTab extends JComponent {

	private PS_TMVCurvesResultPanel	mResultsPanel;
    private JButton                 mChangeCurvesButton;
	private PSC_IMeasurement		mMeasurement;
	private boolean					mReadOnly;

	public PS_TMVProcessColorsTab(PS_MeasurementFrame pParentFrame, PSC_IMeasurement pMeasurement, PS_TCMSProxy pCMSProxy, boolean pReadOnly) {
		mMeasurement		= pMeasurement;
		mReadOnly 			= pReadOnly;

		setOpaque(false);
		setBorder(new EmptyBorder(10, 10, 10, 10));
        
        // Create the UI parts for the "result" section.
        mResultsPanel = new PS_TMVCurvesResultPanel(pMeasurement, true, pCMSProxy);
        // The gray outline is wrapped around the result panel's own 10-pixel empty border, so that
        // padding stays inside the line.
        mResultsPanel.setBorder(new CompoundBorder(new MatteBorder(1, 1, 1, 1, Color.GRAY), mResultsPanel.getBorder()));

		// Panel that will contain the measurement values as well as the
		// gray balance values.
		JPanel measurementsPanel = new JPanel();
		{
			measurementsPanel.setOpaque(true);
			measurementsPanel.setBackground(Color.WHITE);
			measurementsPanel.setLayout(new BoxLayout(measurementsPanel, BoxLayout.PAGE_AXIS));
	
			if (mMeasurement.getType().equals(PSC_IMeasurement.Type.TEST_CHART))
			{
				// Measured Colors
				measurementsPanel.add(new PS_TMVColorMeasurementsPanel(pMeasurement, true, pCMSProxy, 100));
	
				// Separator
				measurementsPanel.add(new PS_TEntrySeparator());
	
				// Gray Balance
				measurementsPanel.add(new PS_TMVTCGrayBalanceMeasurementsPanel(pMeasurement, 100));
			}
			else if (mMeasurement.getType().equals(PSC_IMeasurement.Type.CONTROL_STRIP))
			{
				// Measured Colors
				measurementsPanel.add(new PS_TMVColorMeasurementsPanel(pMeasurement, true, pCMSProxy, 100));
	
				// Separator
				measurementsPanel.add(new PS_TEntrySeparator());
	
				// Gray Balance
				measurementsPanel.add(new PS_TMVPSGrayBalanceMeasurementsPanel(pMeasurement, pCMSProxy, 100));
			}
			else if(pMeasurement.getType() == PSC_IMeasurement.Type.FROM_CGATS)
			{
				// Measured Colors
				measurementsPanel.add(new PS_TMVColorMeasurementsPanel(pMeasurement, true, pCMSProxy, 100));
	
				// Separator
				measurementsPanel.add(new PS_TEntrySeparator());
	
				// Gray Balance
				measurementsPanel.add(new PS_TMVPSGrayBalanceMeasurementsPanel(pMeasurement, pCMSProxy, 100));
			}
	
			// With this cap, the measurementPanel tries not to expand any further
			// vertically. any unused space is left below it.
			measurementsPanel.add(Box.createVerticalGlue());
		
		}
		
		JScrollPane		scrollPane = new JScrollPane(measurementsPanel);
		{
			scrollPane.setBackground(measurementsPanel.getBackground());

			// Only CGATS imports get a horizontal scroll bar. For other types it is never shown,
			// and any content wider than the view cannot be scrolled into sight.
			if(pMeasurement.getType() == PSC_IMeasurement.Type.FROM_CGATS)
			{
				scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			}
			else
			{
				scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			}
		}		

		// Build the panel that displays the results.
        JPanel	resultsPanel = new JPanel();
        resultsPanel.setOpaque(true);
        resultsPanel.setBackground(Color.WHITE);
        // The look-and-feel scroll pane border makes this column match the scroll pane beside it,
        // with 10 pixels of padding inside.
        resultsPanel.setBorder(new CompoundBorder(UIManager.getBorder("ScrollPane.border"), new EmptyBorder(10, 10, 10, 10)));
        resultsPanel.setLayout(new GridBagLayout());

		// Place everything in the new "results" panel.
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.insets.top = 5;
			c.insets.bottom = 5;
			c.anchor = GridBagConstraints.FIRST_LINE_START;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0;
			resultsPanel.add(new JLabel(Loc.translate("dgceditor.results.RESULT")), c);

			// One constraint object is edited and reused for every row. GridBagLayout copies the
			// constraints when a component is added, so later edits do not change rows already
			// added.
			c.gridy++;
			c.insets.top = 0;
			c.insets.bottom = 10;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.NORTH;
			c.weightx = 1;
			// With weighty 1, the result panel's row takes all spare height, and the NORTH anchor
			// keeps the panel at the top of it, so the button row below ends up at the bottom.
			c.weighty = 1;
			resultsPanel.add(mResultsPanel, c);
			
            mChangeCurvesButton = null;
			// In read-only mode no button is created and the field stays null.
			if(! mReadOnly)
			{
				mChangeCurvesButton = new JButton("Change Curves");
	
				// Insert the button in a panel and its own layout so that it doesn't
				// stretch along the whole row.
				JPanel buttonPropertyPanel = new JPanel(new GridLayout(1, 1, 5, 5));
				buttonPropertyPanel.setOpaque(false);
				buttonPropertyPanel.add(mChangeCurvesButton);
				
				c.gridy++;
				c.insets.top = 0;
				c.insets.bottom = 0;
				c.fill = GridBagConstraints.NONE;
				c.anchor = GridBagConstraints.CENTER;
				c.weightx = 0;
				c.weighty = 0;
				resultsPanel.add(buttonPropertyPanel, c);
			}
		}

		// Lay everything out in this panel.
		{
			// BorderLayout gives the east results column its preferred width. The scroll pane
			// takes all remaining width, with a 10-pixel gap between the two.
			setLayout(new BorderLayout(10, 0));
			add(scrollPane, BorderLayout.CENTER);
			add(resultsPanel, BorderLayout.EAST);
		}
	}
};
