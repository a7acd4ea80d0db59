/*
 * Shows a measurement's press-sync strategy in a locked strategy panel inside a vertically
 * scrolling white area, with a check box above it that unlocks curve editing. The constructor
 * reads the strategy once and keeps it as mOriginalStrategy, and unticking the box copies that
 * strategy back into the panel. When the panel reports a change and every curve is valid, the
 * strategy is written to the measurement. The measurement's normalized adjustment strategy is then
 * corrected per ink, so its highlight shape, minimum and maximum match the adjustment strategy
 * that was in place before the change.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncCurve;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncStrategy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The strategy panel showing the used strategy.
 */
class PS_TUsedStrategyPanel extends JPanel {

	private PSC_IMeasurement mMeasurement;
	/**
	 * Strategy read at construction and used as the reset target; it stays null if getStrategy
	 * threw a warning-level exception.
	 */
	private PSC_TPressSyncStrategy mOriginalStrategy;
	private JCheckBox mCustomCurvesCheckBox;

	private PS_TStrategyPanel mStrategyPanel;

	public PS_TUsedStrategyPanel(PSC_IMeasurement meas, PS_TCMSProxy proxy, boolean isEnabled) {
		mMeasurement = meas;

		// Each of the three handled measurement types gets its own localized check box label.
		if (mMeasurement.getType() == PSC_IMeasurement.Type.TEST_CHART) {
			mCustomCurvesCheckBox = new JCheckBox(Loc.translate("dgceditor.testchart.USE_CUSTOM_CURVES"));
		} else if (mMeasurement.getType() == PSC_IMeasurement.Type.CONTROL_STRIP) {
			mCustomCurvesCheckBox = new JCheckBox(
					Loc.translate("dgceditor.productionsheet.USE_CUSTOM_CURVES"));
		} else if (mMeasurement.getType() == PSC_IMeasurement.Type.FROM_CGATS) {
			mCustomCurvesCheckBox = new JCheckBox(
					Loc.translate("dgceditor.fromcgats.USE_CUSTOM_CURVES"));
		}

		mCustomCurvesCheckBox.setSelected(false);
		mCustomCurvesCheckBox.setBorder(new EmptyBorder(0, 0, 0, 0));

		// On an error-level exception the message is shown and the constructor returns before any
		// layout or listeners are added. On a warning the build continues with whatever strategy
		// was obtained.
		try {
			mOriginalStrategy = null;
			mOriginalStrategy = mMeasurement.getStrategy();
		} catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
			if (e.isError()) {
				Msg.error(this, e.getLocalizedMessage());
				return;
			} else {
				Msg.warning(this, e.getLocalizedMessage());
			}
		}

		// Create strategy panel with current values, but uneditable.
		mStrategyPanel = new PS_TStrategyPanel(proxy, mOriginalStrategy, isEnabled, false, Color.WHITE);
		mStrategyPanel.setOpaque(false);
		// Curves start locked, matching the unticked check box; CustomCurvesHandler toggles this
		// setting.
		mStrategyPanel.setAllowCurveChange(false);
		mStrategyPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

		// Add the panel to a panel with FlowLayout to ensure correct size for the scrollpane.
		JPanel scrollPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		scrollPanel.setOpaque(true);
		scrollPanel.setBackground(Color.WHITE);
		scrollPanel.add(mStrategyPanel);
		scrollPanel.add(Box.createGlue());

		setBorder(new EmptyBorder(20, 20, 20, 20));

		// Layout
		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		setOpaque(true);
		setBackground(Color.WHITE);

		// Add checkbox label
		c.gridx = 0;
		// Row 0: the check box keeps its natural size in the top-left corner, with a 10-pixel gap
		// below it.
		c.gridy = 0;
		c.insets.bottom = 10;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.NORTHWEST;
		add(mCustomCurvesCheckBox, c);
		mCustomCurvesCheckBox.setOpaque(false);

		// Add strategy panel
		JScrollPane scrollPane = new JScrollPane(scrollPanel);
		// Only vertical scrolling is offered, so the content must fit the available width.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		c.gridx = 0;
		// Row 1. The constraints object is reused, so the bottom inset is reset, and weights of
		// 1.0 give this row all the extra space.
		c.gridy = c.gridy + 1;
		c.insets.bottom = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;

		add(scrollPane, c);

		// Add event listeners
		mCustomCurvesCheckBox.addActionListener(new CustomCurvesHandler());
		mStrategyPanel.addChangeListener(new StrategyChangedHandler());
	}

	/**
	 * Applies changes to the measurement
	 */
	private class StrategyChangedHandler implements ChangeListener {

		@Override
		public void stateChanged(ChangeEvent e) {
			// A strategy with any invalid curve is ignored without a message.
			PSC_TPressSyncStrategy strategy = mStrategyPanel.getStrategy();
			if (strategy.isAllCurvesValid()) {
				try {
					// Read before setStrategy so it holds the adjustment strategy from before this
					// change, which is used as the reference below.
					PSC_TPressSyncStrategy oldStrategy = mMeasurement.getAdjustmentStrategy();
					mMeasurement.setStrategy(strategy);
					PSC_TPressSyncStrategy normalizedStrategy = mMeasurement.getAdjustmentStrategy();
					boolean strategyUpdated = false;
					for (PSC_TInk ink : normalizedStrategy.getInks()) {
						PSC_TPressSyncCurve normalizedCurve = normalizedStrategy.getPressSyncCurve(ink);
						PSC_TPressSyncCurve oldCurve = oldStrategy.getPressSyncCurve(ink);

						boolean curveUpdated = false;

						// Check highlight behavior
						boolean normalizedCurveHighlighting = normalizedCurve.getAdvancedMinimum()
								.getShape() >= 10000;
						// A shape of 10000 or more counts as linear highlighting. If the two
						// curves disagree, the normalized curve is set to 10000 or 0 to match the
						// old one; for example, old 12000 and normalized 500 becomes 10000.
						boolean oldCurveLinearHighlighting = oldCurve.getAdvancedMinimum().getShape() >= 10000;
						if (normalizedCurveHighlighting != oldCurveLinearHighlighting) {
							curveUpdated = true;
							normalizedCurve.setHLShape(oldCurveLinearHighlighting ? 10000 : 0);
						}

						// Check minimum and maximum
						double normalizedCurveMin = normalizedCurve.getMinimum();
						double oldCurveMin = oldCurve.getMinimum();
						// Compares exactly and restores the old value; for example, old minimum
						// 0.0 and normalized 3.5 sets 0.0. The maximum is handled the same way.
						if (normalizedCurveMin != oldCurveMin) {
							curveUpdated = true;
							normalizedCurve.setMinimum(oldCurveMin);
						}

						double normalizedCurveMax = normalizedCurve.getMaximum();
						double oldCurveMax = oldCurve.getMaximum();
						if (normalizedCurveMax != oldCurveMax) {
							curveUpdated = true;
							normalizedCurve.setMaximum(oldCurveMax);
						}

						// Curve was changed.
						if (curveUpdated) {
							// Writes back only inks whose curve was corrected.
							normalizedStrategy.setPressSyncCurve(ink, normalizedCurve);
							strategyUpdated = true;
						}
					}
					// If the normalized strategy was updated, set it as normalized strategy.
					if (strategyUpdated) {
						// Stores the adjustment strategy only if at least one ink was corrected,
						// leaving the measurement's own normalization untouched otherwise.
						mMeasurement.setAdjustmentStrategy(normalizedStrategy);
					}
				} catch (PSC_TCurveSet.CPressSyncCalc_Exception e1) {
					// An error stops the handler after the message; a warning is shown and the
					// handler finishes.
					if (e1.isError()) {
						Msg.error(PS_TUsedStrategyPanel.this, e1.getLocalizedMessage());
						return;
					} else {
						Msg.warning(PS_TUsedStrategyPanel.this, e1.getLocalizedMessage());
					}
				}
			}
		}
	}

	/**
	 * Handled when the check box for custom curves is changed.
	 */
	private class CustomCurvesHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Allow edit when the check box is selected.
			mStrategyPanel.setAllowCurveChange(mCustomCurvesCheckBox.isSelected());

			// If check box is deselected, update the gui so it shows the original curves
			// (this is basically a reset of the user display)
			if (!mCustomCurvesCheckBox.isSelected()) {
				// Resets the display to a copy of the strategy read at construction, discarding
				// the user's edits.
				mStrategyPanel.copyAndSetStrategy(mOriginalStrategy);
			}
		}
	}
}
