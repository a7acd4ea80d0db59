/*
 * Builds the gray-balance section for a measurement: a bold title, a gray-balance chart, then a
 * table with one column per gray patch and rows of measured L, a and b, each followed by its
 * desired value in gray. The constructor reads the gray setup for the number format, then the gray
 * measurement and its patches. Any failure in these reads, or an incomplete measurement, returns
 * before a layout is set, so the panel keeps only its border and background. Patch data becomes
 * six parallel string lists with one entry per patch in patch order, so each value row lines up
 * with the header columns.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGrayMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IGraySetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TGrayPatch;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLab;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TPackedGridBagLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

class PS_TMVPSGrayBalanceMeasurementsPanel extends JPanel {

	public PS_TMVPSGrayBalanceMeasurementsPanel(PSC_IMeasurement pMeasurement, PS_TCMSProxy pCMSProxy, int pInterColHorizontalGap) {
		super();
		setOpaque(true);
		setBackground(Color.WHITE);
		setBorder(new EmptyBorder(5, 10, 10, 10));

		PSC_IGrayMeasurement grayMeasurement = null;
		PSC_IGraySetup graySetup = null;

        try
		{
		    graySetup = pMeasurement.getSetup().getGraySetup();
		}
        catch (PSC_TCurveSet.CPressSyncCalc_Exception pEx)
        {
            if (pEx.isError())
            {
                Msg.error(this, pEx.getLocalizedMessage());
                return;
            }
            else
            {
                Msg.warning(this, pEx.getLocalizedMessage());
                return;
            }
        }
		// Minimum and maximum fraction digits both take the setup's digit count, so every L, a and
		// b cell is shown with one fixed precision.
		int maximumFractionDigits = graySetup.getMaximumFractionDigits();
		BG_TDecimalRangeFormat decimalRangeFormat = new BG_TDecimalRangeFormat();
		decimalRangeFormat.setMinimumFractionDigits(maximumFractionDigits);
		decimalRangeFormat.setMaximumFractionDigits(maximumFractionDigits);

		try {
			grayMeasurement = pMeasurement.getGrayMeasurement();
		}
        catch (PSC_TCurveSet.CPressSyncCalc_Exception pEx)
        {
            if (pEx.isError())
            {
                Msg.error(this, pEx.getLocalizedMessage());
                return;
            }
            else
            {
                Msg.warning(this, pEx.getLocalizedMessage());
                return;
            }
        }
		// An incomplete gray measurement gives no section at all: construction stops here with no
		// layout and no children.
		if(! grayMeasurement.isComplete())
            return;
		
		PSC_TGrayPatch[] patches = null;

		if (!grayMeasurement.isComplete())
			;// Do nothing.
		else {
		    try
            {
		        patches = grayMeasurement.getMeasuredValues();
            }
            catch (PSC_TCurveSet.CPressSyncCalc_Exception pEx)
            {
                // An error returns before any layout is set. A warning is shown and construction
                // then returns as well.
                if (pEx.isError())
                    return;
                
                PS_ManageCurveSetsPanel.showErrorOrWarningMessage(true, pEx , null, "");
                return;
            }
		}

		// these are common of L a and b
		ArrayList<String> channelTonesLabels = new ArrayList<>();
		// measured part
		ArrayList<String> sampleLs = new ArrayList<>();
		ArrayList<String> sampleAs = new ArrayList<>();
		ArrayList<String> sampleBs = new ArrayList<>();
		// desired part
		ArrayList<String> desireLs = new ArrayList<>();
		ArrayList<String> desireAs = new ArrayList<>();
		ArrayList<String> desireBs = new ArrayList<>();
		// Each tint is a fraction shown in the default locale's percent format, so 0.5 gives 50%.
		// These strings become the inner column headings.
		for (PSC_TGrayPatch patch: patches) 
			channelTonesLabels.add(NumberFormat.getPercentInstance().format(patch.getTint()));

		// INIT CONTENT
		ArrayList<String> channelTonesHeaders = new ArrayList<>();
		if (! grayMeasurement.isComplete()) {
			// none measured, but desired available
			channelTonesHeaders.add(Loc.translate("dgceditor.results.PAPER"));
			
			for (int i = 1; i < patches.length - 1; ++i)
			    channelTonesHeaders.add(Loc.translate("dgceditor.results.PATCH_NUMBER", i));

			channelTonesHeaders.add(Loc.translate("dgceditor.results.SOLID"));

			for (PSC_TGrayPatch patch: patches) {
				sampleLs.add("--");
				sampleAs.add("--");
				sampleBs.add("--");
				desireLs.add("--");
				desireAs.add("--");
				desireBs.add("--");
			}
		} else {
			// measured and desired
			channelTonesHeaders.add(Loc.translate("dgceditor.results.PAPER"));

			// The first and last columns take the localized paper and solid headings instead of a
			// tint. With five patches, indexes 1 to 3 take their percent labels.
			for(int i = 1; i < patches.length - 1; ++i)
				channelTonesHeaders.add(channelTonesLabels.get(i));
			
			channelTonesHeaders.add(Loc.translate("dgceditor.results.SOLID"));

			for (PSC_TGrayPatch patch: patches) {
				PSC_TLab sampleLab = patch.getMeasuredLab();
				// A patch without a measured Lab still adds "--" to all three lists, so each list
				// keeps exactly one entry per patch.
				if (sampleLab != null){
					sampleLs.add(decimalRangeFormat.format(sampleLab.getL()));
					sampleAs.add(decimalRangeFormat.format(sampleLab.getA()));
					sampleBs.add(decimalRangeFormat.format(sampleLab.getB()));
				} else {
					sampleLs.add("--");
					sampleAs.add("--");
					sampleBs.add("--");
				}

				PSC_TLab desireLab = patch.getLab();
				// Tints of 0 or below and 1 or above get blank desired cells. Only tints strictly
				// between them show a desired Lab, and "--" where that Lab is missing.
				if (patch.getTint() <= 0.0 || patch.getTint() >= 1.0) {
					desireLs.add("");
					desireAs.add("");
					desireBs.add("");
				} else if (desireLab != null) {
					desireLs.add(decimalRangeFormat.format(desireLab.getL()));
					desireAs.add(decimalRangeFormat.format(desireLab.getA()));
					desireBs.add(decimalRangeFormat.format(desireLab.getB()));
				} else {
					desireLs.add("--");
					desireAs.add("--");
					desireBs.add("--");
				}
			}
		}

		// Title
		JLabel graybalanceTitle = new JLabel(Loc.translate("dgceditor.results.GRAY_BALANCE"));
		// The title uses the panel font, made bold and one point larger.
		graybalanceTitle.setFont(this.getFont().deriveFont(Font.BOLD, this.getFont().getSize() + 1));
		
		setLayout(new BG_TPackedGridBagLayout(false, true));
		GridBagConstraints c;

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.LINE_START;
		// REMAINDER lets the title, and the chart in the next row, span every column of the table
		// below.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(0, 0, 15, 5);
		add(graybalanceTitle, c);

		c = new GridBagConstraints();
		
		c.gridy = 1;
		c.gridx = 0;
		c.anchor = GridBagConstraints.LINE_START;
		c.gridwidth = GridBagConstraints.REMAINDER;
		
		// The panel has no parent yet while it is being built, so getFrameForComponent falls back
		// to JOptionPane's shared root frame as the owner.
		Frame owner = JOptionPane.getFrameForComponent(this);
		PS_TCMSProxy cmsProxy = pCMSProxy;

		// Only the content component of this gray-balance curves dialog is placed in the panel,
		// wrapped in a black one-pixel line with 3 pixels of padding.
		CAL_TZoomableCurvesDialog_GrayBalance showGrxDialog = new CAL_TZoomableCurvesDialog_GrayBalance(owner, cmsProxy, pMeasurement, false, Color.WHITE, 350);
		JComponent gbContent = (JComponent) showGrxDialog.getContent();
		gbContent.setBorder(new CompoundBorder(new LineBorder(Color.BLACK, 1), new EmptyBorder(3, 3, 3, 3)));

		c.insets = new Insets(0, 0, 15, 5);

		add(gbContent, c);

			// mesurement header
			c = new GridBagConstraints();
			c.gridx = 2;
			c.gridy = 2;
			c.weightx = 1;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(0, 0, 3, 0);
			c.fill = GridBagConstraints.NONE;
			// Column 2 holds the header and the six value rows. The header passes the same gap of
			// 20 and width of 50 as each PS_TMVRow below.
			add(new PS_TMVHeader(channelTonesHeaders, 20, 50), c);

			// color
			c = new GridBagConstraints();
			c.insets = new Insets(0, 0, 0, 10);
			c.fill = GridBagConstraints.VERTICAL;
			c.anchor = GridBagConstraints.LINE_START;
			c.gridx = 0;
			c.gridy = 2;
			// 6 rows and 1 header row
			c.gridheight = 7;
			// The dark gray patch in column 0 spans rows 2 to 8: the heading row plus the six L, a
			// and b rows.
			add(new PS_TMVColorPatch(Color.DARK_GRAY), c);
			c.gridy += c.gridheight;

			// header label
			c = new GridBagConstraints();
			c.anchor = GridBagConstraints.FIRST_LINE_START;
			c.insets = new Insets(0, 0, 3, 15);
			c.gridx = 1;
			c.gridy = 2;
			add(new PS_TMVChannelLabel(Loc.translate("dgceditor.results.GRAYTINT"), pInterColHorizontalGap), c);

			// columns
			c = new GridBagConstraints();
			c.anchor = GridBagConstraints.WEST;
			c.gridx = 1;
			c.gridy = 3;
			c.insets = new Insets(0, 0, 3, 15);
			// EAST replaces the WEST anchor set just above, so the row labels sit flush right
			// against the values.
			c.anchor = GridBagConstraints.EAST;
			add(new JLabel("L"), c);
			c.gridy += 1;
			{
				JLabel desireLabel = new JLabel(Loc
						.translate("dgceditor.results.DESIRED_L"));
				desireLabel.setForeground(Color.GRAY);
				add(desireLabel, c);
			}
			c.gridy += 1;
			add(new JLabel("a"), c);
			c.gridy += 1;
			{
				JLabel desireLabel = new JLabel(Loc
						.translate("dgceditor.results.DESIRED_A"));
				desireLabel.setForeground(Color.GRAY);
				add(desireLabel, c);
			}
			c.gridy += 1;
			// From the b row on, the bottom inset drops from 3 to 0, so the last two label rows
			// add no space below them.
			c.insets = new Insets(0, 0, 0, 15);
			add(new JLabel("b"), c);
			c.gridy += 1;
			{
				JLabel desireLabel = new JLabel(Loc
						.translate("dgceditor.results.DESIRED_B"));
				desireLabel.setForeground(Color.GRAY);
				add(desireLabel, c);
			}

			// L row
			c = new GridBagConstraints();
			c.weightx = 1;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.LINE_START;
			c.gridx = 2;
			c.gridy = 3;
			c.insets = new Insets(0, 0, 3, 0);
			// Value rows fill rows 3 to 8 of column 2 in the same order as the labels in column 1:
			// measured L, desired L, measured a, desired a, measured b, desired b. The desired
			// rows are drawn in gray.
			add(new PS_TMVRow(sampleLs, 20, 50), c);
			c.gridy += 1;
			add(new PS_TMVRow(desireLs, Color.GRAY, 20, 50), c);

			// a row
			c.gridy += 1;
			add(new PS_TMVRow(sampleAs, 20, 50), c);
			c.gridy += 1;
			add(new PS_TMVRow(desireAs, Color.GRAY, 20, 50), c);

			// b row
			c.gridy += 1;
			// As in column 1, the b rows drop the 3-pixel bottom inset.
			c.insets = new Insets(0, 0, 0, 0);
			add(new PS_TMVRow(sampleBs, 20, 50), c);
			c.gridy += 1;
			add(new PS_TMVRow(desireBs, Color.GRAY, 20, 50), c);
	}
};
