package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.text.Format;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Displays Density or L* text fields with a metric name on top of the color
 * strip with the density or L* value of the patch.
 * 
 */
class PS_TTCToneSolidPatchDensityField extends JComponent {
	private BG_TFormattedTextField mDensity;
	private PSC_TMetric mMetric;
	private String mCondition;

	/**
	 * @param patchColor
	 *          the color of the solid, without any adjustments
	 * @param inkName
	 *          the canonical name of the ink
	 * @param metric
	 *          The metric object that can deliver the standardized metric
	 *          name
	 * @param condition
	 *          the standardized print condition
	 * @param format
	 *          format of density or L* field
	 * @param desiredDensity
	 *          the desired density or L* for the patch
	 * @param fieldWidth
	 *          the width for the field
	 */
	public PS_TTCToneSolidPatchDensityField(Color patchColor, String inkName, PSC_TMetric metric,
			String condition, Format format, double desiredDensity, int fieldWidth) {
		// The metric is asked for its name and its info text for this condition further down, so
		// metric must not be null.
		mMetric = metric;
		mCondition = condition;

		setBorder(new EmptyBorder(10, 10, 10, 10));

		// Create text field for metric with desired format and alignment.
		mDensity = new BG_TFormattedTextField();
		// Minimum, preferred and maximum share one size, so BoxLayout keeps the field exactly
		// fieldWidth wide at its natural height.
		mDensity.setMinimumSize(new Dimension(fieldWidth, mDensity.getPreferredSize().height));
		mDensity.setPreferredSize(new Dimension(fieldWidth, mDensity.getPreferredSize().height));
		mDensity.setMaximumSize(new Dimension(fieldWidth, mDensity.getPreferredSize().height));
		mDensity.setFormat(format);
		mDensity.setAllowEmpty(false);

		// Create Headline Label
		JLabel infoLabel = new JLabel(Loc.translate("dgceditor.testchart.solidpatch.infotext", inkName));

		// Create color strip and panel with metric name and edit field.
		PS_TTCToneSolidPatchStrip strip = new PS_TTCToneSolidPatchStrip(patchColor, inkName);
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		panel.add(strip);
		// Filler
		panel.add(Box.createHorizontalGlue());

		// Metric name label
		String tooltip = mMetric.getMetricInfo(mCondition);
		String metricNameText = Loc.translate("dgceditor.testchart.solidpatch.measureddensity",
				mMetric.getMetricName());
		JLabel jlMetricName = new JLabel(metricNameText);
		// Capping the label at its preferred size keeps BoxLayout from stretching it; the glue on
		// both ends of the row takes the spare width.
		jlMetricName.setMaximumSize(jlMetricName.getPreferredSize());
		jlMetricName.setToolTipText(tooltip);
		panel.add(jlMetricName);
		panel.add(Box.createHorizontalStrut(5));

		// Metric
		panel.add(mDensity);
		// The desired value uses the same Format as the field, in parentheses, so it reads like
		// the entry beside it.
		JLabel infoComingText = PS_TPSDesiredValues.createLabel(fieldWidth + 10);
		String desiredDensityString = "(" + format.format(desiredDensity) + ")";
		infoComingText.setText(desiredDensityString);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(infoComingText);
		panel.add(Box.createHorizontalGlue());
		// Assemble everything
		this.setLayout(new BorderLayout());
		add(infoLabel, BorderLayout.NORTH);
		add(panel, BorderLayout.CENTER);
	}

	/** @return Text field displaying the metric value for the solid */
	public BG_TFormattedTextField getDensityTextField() {
		return mDensity;
	}
}
