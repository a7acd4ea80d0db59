/*
 * Builds a Swing panel that shows gray balance verification results as a bordered grid with seven
 * columns and three rows: a header row, an average row and a max row. Each data row pairs a
 * measured value with its tolerance for L of K, L of CMY and Ch of CMY. The constructor lays out
 * the headers, creates six value cells and fills the tolerance cells once, then calls dataChanged,
 * which reads the current measurements and refreshes the six value cells and the warning label
 * beside the grid. Text in every cell is produced by evaluateValue.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTolerances;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TVerificationData;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/////////////////////////////////////////////////////////////////////////////////////
// class that will display the gray balance table
class PS_TGrayBalanceVerificationPanel extends JPanel
{
	static int kHeightStandard = 22;                                   // Standard Height for Param fields
	static int kWidth1stColumn = 80;     // Special width of 1st column
	static int kWidthStandard = 60;   // Standard width of value columns
	static int kWidthTolerance = 32;   // Special width of tolerance columns

	/**
	 * The dark colour draws the right-hand line after the first column and after each tolerance
	 * column, closing off a value/tolerance pair; the light colour draws the thinner divider
	 * between a value and its own tolerance.
	 */
	static Color kColDarkBorder = new Color(0x80, 0x80, 0x80);
	static Color kColLightBorder = new Color(0xe6, 0xe6, 0xe6);
	static Color kColHeaderBackground = new Color(0xe8, 0xe8, 0xe8);
	static Color kColDataBackground = Color.white;

	/**
	 * One icon instance is shared by every flagged value cell and by the warning label.
	 */
	static Icon kWarningOutOfToleranceIcon = new BG_TImageIcon("Rule-warning");

	PS_TGrayScaleVerificationData mGrayScaleData;
	PSC_TVerificationData mVerificationData;

	/**
	 * These six cells are the only ones dataChanged rewrites; the tolerance cells keep the text
	 * they were given in the constructor.
	 */
	CTolerancedDataLabel wDeltaLKLBL;
	CTolerancedDataLabel wDeltaLCMYLBL;
	CTolerancedDataLabel wDeltaChCMYLBL;
	CTolerancedDataLabel MaxwDeltaLKLBL;
	CTolerancedDataLabel MaxwDeltaLCMYLBL;
	CTolerancedDataLabel MaxwDeltaChCMYLBL;

	JLabel mOutOfToleranceWarningLabel;

	//-----------------------------------------------------------------------
	private static Border createInkSolidsTblBorder(boolean withRightBorder, Color color)
	{
		// With a right border, a 1px matte line in the given colour is wrapped around padding of 1
		// on top, left and bottom and 3 on the right. Without it only the padding is used, so the
		// last column relies on the outer panel's 2px border to close the table.
		if (withRightBorder)
			return new CompoundBorder(
					new MatteBorder(0, 0, 0, 1, color),
					new EmptyBorder(1, 1, 1, 3));
		else
			return new EmptyBorder(1, 1, 1, 3);
	}

	/**
	 * Header cell on the gray header background whose size is fixed at construction, with minimum
	 * and preferred sizes set equal so GridBagLayout won't squeeze it.
	 */
	private class CHeaderLabel extends JLabel
	{
		public CHeaderLabel(String initText, boolean withRightBorder, Color color, int alignment, int height, int width)
		{
			super(initText);
			setBackground(kColHeaderBackground);
			setBorder(createInkSolidsTblBorder(withRightBorder, color));
			setOpaque(true);
			Dimension pref = getPreferredSize();
			// Width is raised to the requested width but never cut below what the text needs. For
			// example, text needing 45px with width 60 gives 60, while text needing 75px keeps 75.
			// Height is always forced to the given value.
			if (pref.width < width)
				pref.width = width;
			pref.height = height;
			setMinimumSize(pref);
			setPreferredSize(pref);
			setHorizontalAlignment(alignment);
		}
	}

	/**
	 * Same sizing rule as the header cell, but on a white background and always right-aligned.
	 */
	private class CDataLabel extends JLabel
	{
		public CDataLabel(String initText, boolean withRightBorder, Color color, int height, int width)
		{
			super(initText);
			setBackground(kColDataBackground);
			setBorder(createInkSolidsTblBorder(withRightBorder, color));
			setOpaque(true);
			Dimension pref = getPreferredSize();
			if (pref.width < width)
				pref.width = width;
			pref.height = height;
			setMinimumSize(pref);
			setPreferredSize(pref);
			setHorizontalAlignment(SwingConstants.RIGHT);
		}
	}

	/**
	 * Starts with a blank text so its size comes from the width argument, not from a number. The
	 * preferred size is then frozen, so later, longer text does not widen the column.
	 */
	private class CTolerancedDataLabel extends CDataLabel
	{
		public CTolerancedDataLabel(double value, boolean outOfTolerance, boolean withRightBorder, Color color, int height, int width)
		{
			super(" ", withRightBorder, color, height, width);
			setValue(value, outOfTolerance);
		}

		/**
		 * Both branches set colour and icon, so a cell that goes back within tolerance loses its
		 * red text and warning icon.
		 */
		public void setValue(double value, boolean outOfTolerance)
		{
			setText(evaluateValue(value, false));
			if (outOfTolerance)
			{
				setForeground(Color.RED);
				setIcon(kWarningOutOfToleranceIcon);
			}
			else
			{
				setForeground(Color.BLACK);
				setIcon(null);
			}
		}
	}

	//-----------------------------------------------------------------------
	private void layoutHeaderTable(JPanel panel, GridBagConstraints constraints)
	{
		// Fills row 0 with seven cells at gridx 0 to 6 by advancing one shared constraints object.
		// The caller reuses that object afterwards and must reset gridx for each new row, because
		// it is left at 6 here.
		constraints.gridy = 0;

		constraints.gridx = 0;
		constraints.insets.top = 0;
		constraints.insets.left = 0;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.CENTER;
		JLabel column1LBL = new CHeaderLabel(" ", true, kColDarkBorder, SwingConstants.CENTER, kHeightStandard, kWidth1stColumn);
		panel.add(column1LBL, constraints);

		// Дельта L K
		constraints.gridx++;
		constraints.insets.top = 0;
		constraints.insets.left = 0;
		constraints.gridwidth = 1;
		String headerLabel = Loc.translate("dgceditor.results.graph.dL.label") + " K";
		panel.add(new CHeaderLabel(headerLabel, true, kColLightBorder, SwingConstants.CENTER, kHeightStandard, kWidthStandard), constraints);

		// Толеранс для Дельта L K
		constraints.gridx++;
		constraints.insets.top = 0;
		constraints.insets.left = 0;
		constraints.gridwidth = 1;
		headerLabel = Loc.translate("dgceditor.prsync.GrayBalanceVerification.Tolerance_Abr");
		panel.add(new CHeaderLabel(headerLabel, true, kColDarkBorder, SwingConstants.CENTER, kHeightStandard, kWidthTolerance), constraints);

		// Дельта L CMY
		constraints.gridx++;
		constraints.insets.top = 0;
		constraints.insets.left = 0;
		constraints.gridwidth = 1;
		headerLabel = Loc.translate("dgceditor.results.graph.dL.label") + " CMY";
		panel.add(new CHeaderLabel(headerLabel, true, kColLightBorder, SwingConstants.CENTER, kHeightStandard, kWidthStandard), constraints);

		// Дельта L CMY Толеранс
		constraints.gridx++;
		constraints.insets.top = 0;
		constraints.insets.left = 0;
		constraints.gridwidth = 1;
		headerLabel = Loc.translate("dgceditor.prsync.GrayBalanceVerification.Tolerance_Abr");
		panel.add(new CHeaderLabel(headerLabel, true, kColDarkBorder, SwingConstants.CENTER, kHeightStandard, kWidthTolerance), constraints);

		// Дельта Ch CMY
		constraints.gridx++;
		constraints.insets.top = 0;
		constraints.insets.left = 0;
		constraints.gridwidth = 1;
		headerLabel = Loc.translate("dgceditor.results.graph.dCh.label") + " CMY";
		panel.add(new CHeaderLabel(headerLabel, true, kColLightBorder, SwingConstants.CENTER, kHeightStandard, kWidthStandard), constraints);

		// Дельта Ch Толеранс
		constraints.gridx++;
		constraints.insets.top = 0;
		constraints.insets.left = 0;
		constraints.gridwidth = 1;
		headerLabel = Loc.translate("dgceditor.prsync.GrayBalanceVerification.Tolerance_Abr");
		panel.add(new CHeaderLabel(headerLabel, false, kColDarkBorder, SwingConstants.CENTER, kHeightStandard, kWidthTolerance), constraints);

	}

	/**
	 * isTolerance picks which sentinel means "no value": the tolerance constant for tolerance
	 * cells, the verification constant for measured cells. Both are matched by exact equality and
	 * shown as "-". Any other value is formatted with one decimal in the default locale, so 2.04
	 * becomes "2.0", or "2,0" in a locale that uses a decimal comma.
	 */
	private String evaluateValue(double value, boolean isTolerance)
	{
		if (isTolerance)
		{
			if (value == PSC_TTolerances.kNoToleranceSet)
			{
				return "-";
			}
			else
				return String.format("%.1f", value);
		}
		else
		{
			if (value == PSC_TVerificationData.kValueNotAvailable)
			{
				return "-";
			}
			else
				return String.format("%.1f", value);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////
	public PS_TGrayBalanceVerificationPanel(PS_TGrayScaleVerificationData grayScaleData, PSC_TVerificationData verificationData)
	{
		mGrayScaleData = grayScaleData;
		mVerificationData = verificationData;

		/////////////////////////////////////////////////////////////////////////

		PSC_TTolerances.CGrayScaleTolerances tolerances = mVerificationData.getTolerances().getGrayScaleTolerances();

		// Inner grid panel with a 2px dark outline; it is transparent so only the opaque cells
		// paint a background.
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new GridBagLayout());

		Border border = new MatteBorder(2, 2, 2, 2, kColDarkBorder);
		panel.setBorder(border);

		GridBagConstraints gb = new GridBagConstraints();

		// After the header row gb.gridy is still 0, and the increment below moves to row 1.
		layoutHeaderTable(panel, gb);

		/////////////////////////////////////////////////////////////////////////
		// now fill the table

		gb.gridwidth = 1;
		gb.insets.left = 0;
		gb.insets.right = 0;
		// These settings hold for both data rows; each cell is stretched horizontally to its
		// column's width.
		gb.anchor = GridBagConstraints.EAST;
		gb.fill = GridBagConstraints.HORIZONTAL;

		gb.gridy++;

		CDataLabel averageLBL = new CDataLabel(Loc.translate("dgceditor.prsync.GrayBalanceVerification.Average"),
				true, kColDarkBorder, kHeightStandard, kWidth1stColumn);
		averageLBL.setHorizontalAlignment(SwingConstants.RIGHT);

		// The bold font is derived from the label's default font and reused for the max row's
		// label.
		Font font = averageLBL.getFont();
		Font boldFont = new Font(font.getFontName(), Font.BOLD, font.getSize());
		averageLBL.setFont(boldFont);

		gb.gridx = 0;
		panel.add(averageLBL, gb);

		// Each value cell starts as "0.0", not flagged. The dataChanged call at the end of the
		// constructor replaces it with real data or "--".
		wDeltaLKLBL = new CTolerancedDataLabel(0, false, true, kColLightBorder, kHeightStandard, kWidthStandard);
		gb.gridx++;
		panel.add(wDeltaLKLBL, gb);

		double value = tolerances.getGrayBalanceToleranceAvgWeightedDeltaL_K();
		CDataLabel lbl = new CDataLabel(evaluateValue(value, true), true, kColDarkBorder, kHeightStandard, kWidthStandard);
		gb.gridx++;
		panel.add(lbl, gb);

		// Для CMY
		wDeltaLCMYLBL = new CTolerancedDataLabel(0, false, true, kColLightBorder, kHeightStandard, kWidthStandard);
		gb.gridx++;
		panel.add(wDeltaLCMYLBL, gb);

		value = tolerances.getGrayBalanceToleranceAvgWeightedDeltaL_CMY();
		lbl = new CDataLabel(evaluateValue(value, true), true, kColDarkBorder, kHeightStandard, kWidthStandard);
		gb.gridx++;
		panel.add(lbl, gb);

		wDeltaChCMYLBL = new CTolerancedDataLabel(0, false, true, kColLightBorder, kHeightStandard, kWidthStandard);
		gb.gridx++;
		panel.add(wDeltaChCMYLBL, gb);

		value = tolerances.getGrayBalanceToleranceAvgWeightedDeltaCh_CMY();
		// The last tolerance cell of the row has no right line, matching the last header cell.
		lbl = new CDataLabel(evaluateValue(value, true), false, kColDarkBorder, kHeightStandard, kWidthStandard);
		gb.gridx++;
		panel.add(lbl, gb);

		/////////////////////////////////////////////////////////////////////////
		// Second row

		gb.gridy++;

		CDataLabel maxLabelLBL = new CDataLabel(Loc.translate("dgceditor.prsync.GrayBalanceVerification.Max"),
				true, kColDarkBorder, kHeightStandard, kWidth1stColumn);
		maxLabelLBL.setHorizontalAlignment(SwingConstants.RIGHT);
		maxLabelLBL.setFont(boldFont);

		gb.gridx = 0;
		panel.add(maxLabelLBL, gb);

		MaxwDeltaLKLBL = new CTolerancedDataLabel(0, false, true, kColLightBorder, kHeightStandard, kWidthStandard);
		gb.gridx++;
		panel.add(MaxwDeltaLKLBL, gb);

		value = tolerances.getGrayBalanceToleranceMaxWeightedDeltaL_K();
		lbl = new CDataLabel(evaluateValue(value, true), true, kColDarkBorder, kHeightStandard, kWidthStandard);
		gb.gridx++;
		panel.add(lbl, gb);

		// Для CMY
		MaxwDeltaLCMYLBL = new CTolerancedDataLabel(0, false, true, kColLightBorder, kHeightStandard, kWidthStandard);
		gb.gridx++;
		panel.add(MaxwDeltaLCMYLBL, gb);

		value = tolerances.getGrayBalanceToleranceMaxWeightedDeltaL_CMY();
		lbl = new CDataLabel(evaluateValue(value, true), true, kColDarkBorder, kHeightStandard, kWidthStandard);
		gb.gridx++;
		panel.add(lbl, gb);

		MaxwDeltaChCMYLBL = new CTolerancedDataLabel(0, false, true, kColLightBorder, kHeightStandard, kWidthStandard);
		gb.gridx++;
		panel.add(MaxwDeltaChCMYLBL, gb);

		value = tolerances.getGrayBalanceToleranceMaxWeightedDeltaCh_CMY();
		lbl = new CDataLabel(evaluateValue(value, true), false, kColDarkBorder, kHeightStandard, kWidthStandard);
		gb.gridx++;
		panel.add(lbl, gb);

		/////////////////////////////////////////////////////////////////////////
		// the panel

		panel.setMaximumSize(panel.getPreferredSize());

		setOpaque(false);
		// Left-aligned flow with no gaps places the grid and the warning label side by side,
		// wrapping the label below when the width is too small.
		setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		add(panel);

		// Предупреждение о выходе за допуск
		mOutOfToleranceWarningLabel = new JLabel(Loc.translate("dgceditor.inksolidspanel.outOfToleranceWarning"), SwingConstants.LEFT);
		mOutOfToleranceWarningLabel.setOpaque(false);
		mOutOfToleranceWarningLabel.setIcon(kWarningOutOfToleranceIcon);
		mOutOfToleranceWarningLabel.setAlignmentX(LEFT_ALIGNMENT);
		add(mOutOfToleranceWarningLabel);

		/////////////////////////////////////////////////////////////////////////
		// initial data
		dataChanged();
	}

	/////////////////////////////////////////////////////////////////////////////////////
	public void dataChanged()
	{
		// Tolerances are fetched again on every call, so the red flags follow the current
		// thresholds.
		PSC_TTolerances.CGrayScaleTolerances tolerances = mVerificationData.getTolerances().getGrayScaleTolerances();
		// K values come from the gray scale data object. When it reports no valid K data, both K
		// cells show "--", unlike the "-" evaluateValue uses for an unavailable value.
		if (mGrayScaleData.hasValidKData())
		{
			double value = mGrayScaleData.getAvgWDeltaL_K();
			boolean isOT = tolerances.IsOutOfTolerance_AvgWeightedDeltaL_K(value);
			wDeltaLKLBL.setValue(value, isOT);

			value = mGrayScaleData.getMaxWDeltaL_K();
			isOT = tolerances.IsOutOfTolerance_MaxWeightedDeltaL_K(value);
			MaxwDeltaLKLBL.setValue(value, isOT);
		}
		else
		{
			wDeltaLKLBL.setText("--");
			MaxwDeltaLKLBL.setText("--");
		}

		// Validity is checked on the gray scale data, while the four CMY numbers are read from the
		// verification data's gray scale values.
		if (mGrayScaleData.hasValidCMYData())
		{
			double value = mVerificationData.getGrayScaleVerificationValues().getAvgWDeltaL_CMY();
			boolean isOT = tolerances.IsOutOfTolerance_AvgWeightedDeltaL_CMY(value);
			wDeltaLCMYLBL.setValue(value, isOT);

			value = mVerificationData.getGrayScaleVerificationValues().getAvgWDeltaCh_CMY();
			isOT = tolerances.IsOutOfTolerance_AvgWeightedDeltaCh_CMY(value);
			wDeltaChCMYLBL.setValue(value, isOT);

			value = mVerificationData.getGrayScaleVerificationValues().getMaxWDeltaL_CMY();
			isOT = tolerances.IsOutOfTolerance_MaxWeightedDeltaL_CMY(value);
			MaxwDeltaLCMYLBL.setValue(value, isOT);

			value = mVerificationData.getGrayScaleVerificationValues().getMaxWDeltaCh_CMY();
			isOT = tolerances.IsOutOfTolerance_MaxWeightedDeltaCh_CMY(value);
			MaxwDeltaChCMYLBL.setValue(value, isOT);
		}
		else
		{
			wDeltaLCMYLBL.setText("--");
			wDeltaChCMYLBL.setText("--");
			MaxwDeltaLCMYLBL.setText("--");
			MaxwDeltaChCMYLBL.setText("--");
		}

		// Предупреждение, что у нас выход за допуск по всем или некоторым показателям серой шкалы
		boolean outOfTolerance = mVerificationData.getGrayScaleVerificationValues().isOutOfGrayScaleSpecifications(mVerificationData.getTolerances());
		mOutOfToleranceWarningLabel.setVisible(outOfTolerance);
	}


}
