/*
 * Builds a Swing tab that edits JPEG export options held in a LinkEdge_TOptionsModel, binding most
 * of its controls to model option keys such as JPEGResolution or JPEGPageRange. updateJpeg is the
 * central refresh. With model events off, it clamps the pixel counts to their limits and derives
 * either the pixel counts from the resolution or the resolution from the pixel counts, using the
 * sizes passed to SetGrsHSize and SetGrsVSize. It then enables controls to follow the JPEG
 * checkbox and pulls every bound control back from the model. The anti-alias checkbox and the two
 * page-range radio buttons are not bound, so their listeners and updatePageRange write those
 * options and keep the buttons in step by hand. A page list can be chosen only after
 * SetNumberOfPages has set a count above 1.
 */
package com.ralletor.bg.pack.tools.linkedge.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

/**
 * The panel keeps no option values of its own beyond the page count and the two sizes; everything
 * else is read from and written to iModel.
 */
public class LinkEdge_TJPEGTab extends JPanel {

	/**
	 * Creates every control first and lays them out afterwards. The option key passed to each TGC
	 * control is how it is tied to aModel, and updateJpeg later calls update on those controls to
	 * show the model's values.
	 */
	public LinkEdge_TJPEGTab(final LinkEdge_TOptionsModel aModel) throws Exception {
		super();

		setOpaque(false);
		setBorder(BG_TBorderFactory.createDefaultTabBorder());

		iModel = aModel;

		// Master switch: updateJpeg enables or disables every other option control, and the
		// page-range buttons, from this JPEG option.
		iCB_JPEG = new TGC_TCheckBox(iModel, Loc.translate("linkedge.option.JPEG"), "JPEG", false); // PSINDEP
		final String[] units = {"ppi", "ppmm", "ppcm"}; // PSINDEP
		iNE_Res = new TGC_NumericUnitEditField(iModel, "JPEGResolution", null, units, "ppi", true, false); // PSINDEP
		iNE_height = new TGC_TNumericField(iModel, "JPEGNumberOfRows", 8, BG_TUInt32.class); // PSINDEP
		iNE_width = new TGC_TNumericField(iModel, "JPEGNumberOfCols", 8, BG_TUInt32.class); // PSINDEP
		iNE_limitheight = new TGC_TNumericField(iModel, "JPEGLimitNumberOfRows", 8, BG_TUInt32.class); // PSINDEP
		iNE_limitwidth = new TGC_TNumericField(iModel, "JPEGLimitNumberOfCols", 8, BG_TUInt32.class); // PSINDEP
		iCB_limitwidth =
				new TGC_TCheckBox(iModel, Loc.translate("linkedge.caption.LimitWidth"), "JPEGLimitWidth", false);
		iCB_limitheight =
				new TGC_TCheckBox(iModel, Loc.translate("linkedge.caption.LimitHeight"), "JPEGLimitHeight", false);
		// This is a plain JCheckBox with no option key. updateJpeg derives its state from whether
		// JPEGAntiAliasing is 0, and AntiAliasActionHandler writes that option when it is clicked.
		iCB_AntiAlias = new JCheckBox(Loc.translate("linkedge.caption.AntiAlias"));
		iCB_AntiAlias.setOpaque(false);
		iCB_AntiAlias.addActionListener(new AntiAliasActionHandler());
		iCB_Margins = new TGC_TCheckBox(iModel, Loc.translate("linkedge.caption.Margins"), "JPEGAntiAccountForMargins", // PSINDEP
				false);
		iCB_IncludeVarnish = new TGC_TCheckBox(iModel, Loc.translate("linkedge.caption.IncludeVarnish"), // PSINDEP
				"JPEGRenderVarnish", false); // PSINDEP
		// The values 1 and 2 pair by position with the Normal and Best labels below. The value 0,
		// written when the anti-alias checkbox is cleared, has no entry here, which is why
		// updateJpeg disables this combo for it.
		final Vector qualitySettings = new Vector(2);
		qualitySettings.addElement(new BG_TUInt32(1L));
		qualitySettings.addElement(new BG_TUInt32(2L));
		final String[] aniAliasQualityLabels =
				{Loc.translate("linkedge.option.QualNormal"), Loc.translate("linkedge.option.QualBest")};
		iCmB_AntiAlias =
				new TGC_TComboBox(iModel, "JPEGAntiAliasing", qualitySettings, aniAliasQualityLabels); // PSINDEP
		// One handler instance serves both radio buttons and tells them apart by the event source.
		final RadioButtonsActionHandler radioButtonsActionHandler = new RadioButtonsActionHandler();

		iL_pageRangeEx1 = new JLabel(Loc.translate("linkedge.option.pagerangeex"));
		iTF_pageRange = new TGC_TTextField(iModel, "JPEGPageRange"); // PSINDEP
		// The two radio buttons are not placed in a ButtonGroup, so RadioButtonsActionHandler and
		// updatePageRange keep exactly one of them selected by hand.
		iRB_pageRangeAll = new JRadioButton(Loc.translate("apdlout.ps.caption.general.pageRangeAll"));
		iRB_pageRangeAll.setOpaque(false);
		iRB_pageRangeAll.addActionListener(radioButtonsActionHandler);
        iRB_pageRangeAll.setMargin(new java.awt.Insets(2, 2, 2, 2));
		iRB_pageRangePages = new JRadioButton(Loc.translate("apdlout.ps.caption.general.pageRangePages"));
		iRB_pageRangePages.setOpaque(false);
		iRB_pageRangePages.addActionListener(radioButtonsActionHandler);
        iRB_pageRangePages.setMargin(new java.awt.Insets(2, 2, 2, 2));

		// Resolution is held at 1 or more, and each pixel count and pixel limit at 100000 or less.
		iNE_Res.setMin(1);
		iNE_height.setMax(100000);
		iNE_width.setMax(100000);
		iNE_limitheight.setMax(100000);
		iNE_limitwidth.setMax(100000);

		// Seven compression values pair by index with the seven labels below; reordering either
		// list alone would attach the wrong label to a value.
		final Vector qualityProperties = new Vector(7);
		qualityProperties.addElement(25.0);
		qualityProperties.addElement(5.0);
		qualityProperties.addElement(2.0);
		qualityProperties.addElement(1.0);
		qualityProperties.addElement(0.5);
		qualityProperties.addElement(0.25);
		qualityProperties.addElement(0.0);
		final String[] qualityLabels = {
				Loc.translate("apdlout.caption.compression.jpeglimited"), // PSINDEP
				Loc.translate("apdlout.caption.compression.jpeglow"),
				Loc.translate("apdlout.caption.compression.jpegstandardlow"), // PSINDEP
				Loc.translate("apdlout.caption.compression.jpegstandard"),
				Loc.translate("apdlout.caption.compression.jpegstandardhigh"), // PSINDEP
				Loc.translate("apdlout.caption.compression.jpeghigh"),
				Loc.translate("apdlout.caption.compression.jpegextreme")}; // PSINDEP
		iCmB_Compression = new TGC_TComboBox(iModel, "JPEGCompression", qualityProperties, qualityLabels); // PSINDEP

		// All four pix labels share one caption. l_limitwidthpix ends up beside the width field
		// and l_pix beside the height field, while l_limitwidth and l_limitheightpix sit beside
		// the two limit fields.
		final JLabel l_Resolution = new JLabel(Loc.translate("linkedge.caption.Resolution"));
		final JLabel l_pix = new JLabel(Loc.translate("linkedge.caption.pix"));
		final JLabel l_limitwidthpix = new JLabel(Loc.translate("linkedge.caption.pix"));
		final JLabel l_limitheightpix = new JLabel(Loc.translate("linkedge.caption.pix"));
		final JLabel l_limitwidth = new JLabel(Loc.translate("linkedge.caption.pix"));
		final JLabel l_Width = new JLabel(Loc.translate("linkedge.caption.Width"));
		final JLabel l_Height = new JLabel(Loc.translate("linkedge.caption.Height"));
		final JLabel l_Compression = new JLabel(Loc.translate("linkedge.caption.Compression")); // PSINDEP
		// Reassigned before each use so every row gets its own empty filler label.
		JLabel l_Empty;

		setLayout(new GridBagLayout());

		// A single constraints object is reused for every add, so each setting stays in force
		// until it is changed again; moving or removing an assignment alters every later
		// component's placement.
		final GridBagConstraints c = new GridBagConstraints();
		c.weightx = 1;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridy = 0;
		c.gridx = 0;
		c.insets = new Insets(0, 0, 0, 0);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(iCB_JPEG, c);
		c.gridy++;
		// This top inset of 8 stays for every later row until it drops to 4 for the page-list row
		// and the example label.
		c.insets.top = 8;
		add(new JSeparator(), c);
		c.gridy++;
		c.weightx = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		// Grid columns from here on: 0 caption, 1 field, 2 pix label, 3 vertical separator, 4
		// limit checkbox, 5 limit field, 6 pix label, 7 filler.
		add(l_Resolution, c);
		c.insets.left = 6;
		c.gridx = 1;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		add(iNE_Res, c);
		c.insets.left = 0;
		c.gridy++;
		c.gridwidth = 1;
		c.gridx = 0;
		add(l_Width, c);
		c.insets.left = 6;
		c.gridx = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		add(iNE_width, c);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 2;
		c.weightx = 0.5;
		add(l_limitwidthpix, c);
		c.weightx = 0;
		// The vertical separator spans the width and height rows with gridheight 2, which is why
		// the height row skips column 3.
		c.gridx = 3;
		c.gridheight = 2;
		c.fill = GridBagConstraints.VERTICAL;

		add(new JSeparator(JSeparator.VERTICAL), c);
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 1;
		c.gridx = 4;
		add(iCB_limitwidth, c);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 5;
		add(iNE_limitwidth, c);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 6;
		add(l_limitwidth, c);
		// The empty filler in column 7 takes weightx 0.5, as the pix label in column 2 does, so
		// extra width goes to those two columns instead of spreading over the field columns.
		l_Empty = new JLabel("");
		c.weightx = 0.5;
		c.gridx = 7;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(l_Empty, c);
		c.fill = GridBagConstraints.NONE;
		c.insets.left = 0;
		c.weightx = 0;
		c.gridy++;
		c.gridwidth = 1;
		c.gridx = 0;
		add(l_Height, c);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets.left = 6;
		c.gridx = 1;
		add(iNE_height, c);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 2;
		c.weightx = 0.5;
		add(l_pix, c);
		c.weightx = 0;
		c.gridx = 4;
		add(iCB_limitheight, c);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 5;
		add(iNE_limitheight, c);
		c.anchor = GridBagConstraints.WEST;
		c.gridx = 6;
		add(l_limitheightpix, c);
		l_Empty = new JLabel("");
		c.weightx = 0.5;
		c.gridx = 7;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(l_Empty, c);
		c.insets.left = 0;
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1.0;
		add(new JSeparator(), c);
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = 1;
		c.gridy++;
		c.gridx = 0;
		c.anchor = GridBagConstraints.WEST;
		add(l_Compression, c);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets.left = 6;
		c.gridx = 1;
		// gridwidth 6 lets the combo run from column 1 to column 6, under the fields, the
		// separator and the limit controls.
		c.gridwidth = 6;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(iCmB_Compression, c);
		c.anchor = GridBagConstraints.WEST;
		c.insets.left = 0;
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		add(iCB_AntiAlias, c);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets.left = 6;
		c.gridx = 1;
		c.gridwidth = 6;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(iCmB_AntiAlias, c);
		c.insets.left = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridx = 0;
		c.gridy++;
		add(iCB_Margins, c);
		c.insets.left = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridx = 0;
		c.gridy++;
		add(iCB_IncludeVarnish, c);
		c.gridy++;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(new JSeparator(), c);
		c.gridy++;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Page-range block: a caption, the All button, then the Pages button sharing a row with
		// the text field, and finally the example label.
		add(new JLabel(Loc.translate("apdlout.ps.caption.general.pageRange")), c);
		c.insets.left = 6;
		c.gridy++;
		add(iRB_pageRangeAll, c);
		c.anchor = GridBagConstraints.WEST;
		c.gridy++;
		c.gridwidth = 1;
		c.insets.top = 4;
		c.gridwidth = 1;
		add(iRB_pageRangePages, c);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridwidth = 6;
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(iTF_pageRange, c);
		c.gridy++;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.NONE;
		// weighty 1 on the last row takes all spare height and keeps the rows above packed at the
		// top.
		c.weighty = 1;
		add(iL_pageRangeEx1, c);
	}

	/**
	 * Neither size setter refreshes the controls; call update afterwards to recompute with the new
	 * size.
	 */
	public void SetGrsHSize(double hsize) {
		iGrsHSize = hsize;
	}

	/**
	 * Both sizes must be non-zero for updateJpeg to do any pixel or resolution calculation.
	 */
	public void SetGrsVSize(double vsize) {
		iGrsVSize = vsize;
	}

    /**
     * Stores the page count used by updatePageRange, launch and the radio handler. A value below 2
     * forces All and locks the page list, and nothing is refreshed here.
     */
    public void SetNumberOfPages(int aNrOfPagesInGrs)
    {
        iNrOfPagesInGrs = aNrOfPagesInGrs;
    }
	
	/**
	 * Reruns updateJpeg in the direction recorded in JPEGResolutionFixed: mode 1 keeps the
	 * resolution and derives the pixels, and mode 2 keeps the pixels and derives the resolution.
	 * Each mode writes the flag back (mode 1 true, mode 2 false), so repeated calls stay in the
	 * same direction.
	 */
	public void update() {
		if ((Boolean)iModel.getOption("JPEGResolutionFixed"))
			updateJpeg(1);
		else
			updateJpeg(2);
	}

	/**
	 * Writes "*" when there is at most one page or All is selected; otherwise the value left by
	 * the text field or ValidatePageRange stays. updatePageRange treats "*" the same as the null
	 * marker.
	 */
	public void launch() {
        if ((iNrOfPagesInGrs < 2) || iRB_pageRangeAll.isSelected())
            iModel.setOption("JPEGPageRange", "*"); // PSINDEP
	}

	// mode 1 = derive the image size from the resolution
	// mode 2 to 5 = derive the resolution from the image size
	public void updateJpeg(final int mode) {
		// Model events stay off while the several option writes below happen, and they are
		// switched back on only at the method's last line.
		iModel.setFireEventsEnabled(false);
		iCB_JPEG.update();
		final boolean enabled = (Boolean)iModel.getOption("JPEG");
		// The mode 2 to 5 branch divides by both sizes, so neither may be 0.
		final boolean HasGrsSize = (iGrsHSize != 0) && (iGrsVSize != 0);
		final boolean HasWidthLimit = (Boolean)iModel.getOption("JPEGLimitWidth");
		final boolean HasHeightLimit = (Boolean)iModel.getOption("JPEGLimitHeight");
		double MaxWidth = 0;
		double MaxHeight = 0;
		final BG_TUInt32 NrOfRows = (BG_TUInt32)iModel.getOption("JPEGNumberOfRows"); // PSINDEP
		final BG_TUInt32 NrOfCols = (BG_TUInt32)iModel.getOption("JPEGNumberOfCols"); // PSINDEP
		double Rows = (double)NrOfRows.intValue();
		double Cols = (double)NrOfCols.intValue();

		// With a width limit on, a limit of 0 is first replaced by the current column count, and
		// then a column count above the limit is cut down to it. Example: limit 800 with 1000
		// columns stores 800 columns; limit 0 with 1000 columns stores 1000 as the limit. The
		// local Cols is not changed here.
		if (HasWidthLimit) {
			MaxWidth = ((BG_TUInt32)iModel.getOption("JPEGLimitNumberOfCols")).intValue(); // PSINDEP
			if (MaxWidth == 0) {
				MaxWidth = Cols;
				iModel.setOption("JPEGLimitNumberOfCols", NrOfCols); // PSINDEP
			}
			if (MaxWidth < Cols)
				iModel.setOption("JPEGNumberOfCols", new BG_TUInt32((int)MaxWidth)); // PSINDEP
		}
		if (HasHeightLimit) {
			MaxHeight = ((BG_TUInt32)iModel.getOption("JPEGLimitNumberOfRows")).intValue(); // PSINDEP
			if (MaxHeight == 0) {
				MaxHeight = Rows;
				iModel.setOption("JPEGLimitNumberOfRows", NrOfRows); // PSINDEP
			}
			if (MaxHeight < Rows)
				iModel.setOption("JPEGNumberOfRows", new BG_TUInt32((int)MaxHeight)); // PSINDEP
		}

		// The width and height fields are editable only while no limit applies to them, and the
		// limit fields only while their checkbox is on.
		iNE_Res.setEnabled(enabled);
		iNE_width.setEnabled(enabled && !HasWidthLimit);
		iNE_height.setEnabled(enabled && !HasHeightLimit);
		iNE_limitwidth.setEnabled(enabled && HasWidthLimit);
		iNE_limitheight.setEnabled(enabled && HasHeightLimit);
		iCB_limitwidth.setEnabled(enabled);
		iCB_limitheight.setEnabled(enabled);
		iCmB_Compression.setEnabled(enabled);
		iCB_AntiAlias.setEnabled(enabled);
		iCB_Margins.setEnabled(enabled);
		iCB_IncludeVarnish.setEnabled(enabled);
		iCmB_AntiAlias.setEnabled(enabled);

		// Only do calculations if the GRS is not empty
		// (HasGrsSize=true)
		if (mode == 1) {
			// Mode 1 example with sizes 254 by 127 and resolution 100: width is 254*100/25.4 + 0.5
			// = 1000.5, truncated to 1000. A width limit of 800 lowers the resolution to
			// 25.4*800/254 = 80. The height check then gives 127*80/25.4 + 0.5 = 400.5, so 400,
			// and the stored counts become 800 columns and 400 rows.
			if (HasGrsSize) {
				double Resolution = ((Double)iModel.getOption("JPEGResolution")); // PSINDEP
				// Adding 0.5 before the int cast rounds the positive pixel count to the nearest
				// whole pixel; MaxWidth is 0 when no width limit is on.
				int MWidth = (int)(iGrsHSize * Resolution / 25.4 + 0.5);
				if (MaxWidth != 0) {
					if (MWidth > MaxWidth) {
						Resolution = 25.4 * MaxWidth / iGrsHSize;
						iModel.setOption("JPEGResolution", Resolution); // PSINDEP
					}
				}
				// Height is checked with the resolution already lowered for width, so a further
				// cut here only lowers it more and both limits still hold.
				int MHeight = (int)(iGrsVSize * Resolution / 25.4 + 0.5);
				if (MaxHeight != 0) {
					if (MHeight > MaxHeight) {
						Resolution = 25.4 * MaxHeight / iGrsVSize;
						iModel.setOption("JPEGResolution", Resolution); // PSINDEP
					}
				}
				// The counts are recomputed from the final resolution rather than taken from
				// MWidth or MHeight, so they match the value just written.
				Rows = (int)(iGrsVSize * Resolution / 25.4 + 0.5);
				Cols = (int)(iGrsHSize * Resolution / 25.4 + 0.5);
				iModel.setOption("JPEGNumberOfRows", new BG_TUInt32((int)Rows)); // PSINDEP
				iModel.setOption("JPEGNumberOfCols", new BG_TUInt32((int)Cols)); // PSINDEP
			}
			iModel.setOption("JPEGResolutionFixed", Boolean.TRUE); // PSINDEP
		} else if ((mode == 2) || (mode == 3) || (mode == 4) || (mode == 5)) {
			if (HasGrsSize) {
				// Rows and columns are read again because the limit clamping above may have
				// rewritten them in the model.
				Rows = (double)((BG_TUInt32)iModel.getOption("JPEGNumberOfRows")).intValue(); // PSINDEP
				Cols = (double)((BG_TUInt32)iModel.getOption("JPEGNumberOfCols")).intValue(); // PSINDEP
				// Example: 400 rows over a height of 127 and 1000 columns over a width of 254 give
				// R = 80 and C = 100. The smaller value, 80, is stored, so neither dimension needs
				// more pixels than set.
				final double R = Rows * 25.4 / iGrsVSize;
				final double C = Cols * 25.4 / iGrsHSize;
				// Take the smallest resolution
				if (R < C)
					iModel.setOption("JPEGResolution", R); // PSINDEP
				else
					iModel.setOption("JPEGResolution", C); // PSINDEP
			}
			// Modes 2 and 3 leave the pixel counts in charge on the next update; modes 4 and 5 set
			// the flag so the next update returns to mode 1.
			if ((mode == 2) || (mode == 3))
				iModel.setOption("JPEGResolutionFixed", Boolean.FALSE); // PSINDEP
			else
				iModel.setOption("JPEGResolutionFixed", Boolean.TRUE); // PSINDEP
		}
		// The controls are refreshed only after all the option writes above, so they show the
		// clamped and recomputed values.
		iNE_Res.update();
		iNE_width.update();
		iNE_height.update();
		iNE_limitwidth.update();
		iNE_limitheight.update();
		iCB_limitheight.update();
		iCB_limitwidth.update();
		iCB_Margins.update();
		iCB_IncludeVarnish.update();
		iCmB_Compression.update();
		// An anti-aliasing value of 0 means off: the checkbox is cleared and the combo is
		// disabled, overriding the enable set earlier.
		if ((((BG_TUInt32)iModel.getOption("JPEGAntiAliasing")).intValue()) == 0) { // PSINDEP
			iCmB_AntiAlias.setEnabled(false);
			iCB_AntiAlias.setSelected(false);
		} else {
			iCmB_AntiAlias.update();
			iCB_AntiAlias.setSelected(true);
		}

		updatePageRange(enabled);
		iModel.setFireEventsEnabled(true);
	}

	/**
	 * With fewer than 2 pages, including the initial -1, only All can be on; it follows aEnabled,
	 * and the option is reset to the null marker. A missing, null-marker, "ILLEGAL" or "*" option
	 * selects All and shows "1" in the disabled field. Any other value selects Pages and shows the
	 * result of ValidatePageRange, which also writes the cleaned value back.
	 */
	private void updatePageRange(final boolean aEnabled)
	{
		final Object pageRange =  iModel.getOption("JPEGPageRange");
		if (iNrOfPagesInGrs < 2) {
			iRB_pageRangeAll.setEnabled(aEnabled);
			iRB_pageRangeAll.setSelected(aEnabled);
			iL_pageRangeEx1.setEnabled(false);
			iTF_pageRange.setEnabled(false);
			iRB_pageRangePages.setEnabled(false);
			iRB_pageRangePages.setSelected(false);
			iTF_pageRange.setText("");
			iModel.setOption("JPEGPageRange", BG_TAnyNull.sInstance);
		}
		else if ((pageRange == null) || pageRange.equals(BG_TAnyNull.sInstance) || pageRange.toString().equals("ILLEGAL") || ((String)pageRange).equals("*")) {
			iRB_pageRangeAll.setSelected(true);
			iRB_pageRangePages.setSelected(false);
			iTF_pageRange.setEnabled(false);
			iRB_pageRangeAll.setEnabled(aEnabled);
			iRB_pageRangePages.setEnabled(aEnabled);
			final String pageRangeStr = "1";
			iTF_pageRange.setText(pageRangeStr);
		} else {
			iRB_pageRangeAll.setSelected(false);
			iRB_pageRangePages.setSelected(true);
			iRB_pageRangeAll.setEnabled(aEnabled);
			iTF_pageRange.setEnabled(aEnabled);
			iRB_pageRangePages.setEnabled(aEnabled);
			final String pageRangeStr = ValidatePageRange((String)pageRange);
			iTF_pageRange.setText(pageRangeStr);
		}
	}

	/**
	 * Accepts numbers separated by ',' or ';', each entry being one number or one range with '-',
	 * every number at least 1 and none below the one before. On the first bad entry, or on any
	 * exception, it keeps the text up to cutoffposition, the end of the last fully accepted entry.
	 * An empty result stores the null marker and returns the localized all caption; otherwise the
	 * cleaned text is stored in JPEGPageRange.
	 */
	private  String  ValidatePageRange( String aAddPageRange )
	{
		String result = aAddPageRange;
		if ( aAddPageRange.equals("*") )
		{
			iModel.setOption("JPEGPageRange", BG_TAnyNull.sInstance);
		}
		else
		{
			result = "";
			final char[] aRangeCharArray = aAddPageRange.toCharArray();

			// currentNumberStartIndex and currentNumberLength bound the digits being read,
			// rangeFound is true between a '-' and the next separator, and lastNumber holds the
			// previous number for the not-decreasing rule.
			int i = 0;
			int lDebugCounter = 0;
			int currentNumberStartIndex = 0;
			int currentNumberLength = 0;
			boolean rangeFound = false;
			int lastNumber = 0;
			int cutoffposition = 0;
			try
			{
				// A leading separator rejects the whole text. An empty string throws on this index
				// and reaches the catch with an empty result, which also means all pages.
				if (aRangeCharArray[0] == ',' || aRangeCharArray[0] == ';')
					result = "";
				else
				{
					for (i=0; i< aAddPageRange.length(); i++)
					{
						// A '-' with no number before it counts as page 1, so "-4" is kept as is.
						if ( aRangeCharArray[i] == '-' && !rangeFound )
						{
							int ConvertedCurrentNumber;
							String currentNumber = aAddPageRange.substring(currentNumberStartIndex, currentNumberStartIndex + currentNumberLength);
							if (currentNumber.length() == 0)
								ConvertedCurrentNumber = 1;
							else
								ConvertedCurrentNumber = Integer.parseInt(currentNumber);
							if (ConvertedCurrentNumber <= 0 || ConvertedCurrentNumber < lastNumber)
							{
								result = aAddPageRange.substring(0, cutoffposition);
								break;
							}
							currentNumberStartIndex = currentNumberStartIndex + currentNumberLength + 1;
							currentNumberLength = 0;
							rangeFound = true;
							lastNumber = ConvertedCurrentNumber;
							// A '-' does not move cutoffposition, so a range is kept only once its
							// end is accepted.
							result = aAddPageRange.substring(0, cutoffposition);
						}
						else if ( aRangeCharArray[i] == '-' && rangeFound )
						{
							result = aAddPageRange.substring(0 , cutoffposition);
							break;
						}
						else if ( (aRangeCharArray[i] == ',' || aRangeCharArray[i] == ';') && rangeFound )
						{
							// The range end must be at least its start: "3-2,5" truncates to empty
							// text and so becomes all pages.
							int ConvertedCurrentNumber = Integer.parseInt(aAddPageRange.substring(currentNumberStartIndex, currentNumberStartIndex + currentNumberLength));
							if (ConvertedCurrentNumber <= 0 || ConvertedCurrentNumber < lastNumber)
							{
								result = aAddPageRange.substring(0, cutoffposition);
								break;
							}
							currentNumberStartIndex = currentNumberStartIndex + currentNumberLength + 1;
							currentNumberLength = 0;
							rangeFound = false;
							cutoffposition = currentNumberStartIndex - 1;
							lastNumber = ConvertedCurrentNumber;
							result = aAddPageRange.substring(0, cutoffposition);
						}
						else if ( (aRangeCharArray[i] == ',' || aRangeCharArray[i] == ';') && !rangeFound )
						{
							int ConvertedCurrentNumber = Integer.parseInt(aAddPageRange.substring(currentNumberStartIndex, currentNumberStartIndex + currentNumberLength));
							if (ConvertedCurrentNumber <= 0 || ConvertedCurrentNumber < lastNumber)
							{
								result = aAddPageRange.substring(0, cutoffposition);
								break;
							}
							currentNumberStartIndex = currentNumberStartIndex + currentNumberLength + 1;
							currentNumberLength = 0;
							rangeFound = false;
							cutoffposition = currentNumberStartIndex - 1;
							lastNumber = ConvertedCurrentNumber;
							result = aAddPageRange.substring(0, cutoffposition);
						}
						else
							currentNumberLength++;

						// The last character closes the final entry. A trailing '-' makes the end
						// start+1, so "3-" stays. A trailing ',' leaves an empty number that
						// throws, so "1," becomes "1", and "5,3" keeps "5" because 3 is below 5.
						if (i == aAddPageRange.length() - 1)
						{
							int ConvertedCurrentNumber;
							String currentNumber = aAddPageRange.substring(currentNumberStartIndex, currentNumberStartIndex + currentNumberLength);
							if (currentNumber.length() == 0 && aRangeCharArray[i] == '-')
								ConvertedCurrentNumber = lastNumber + 1;
							else
								ConvertedCurrentNumber = Integer.parseInt(currentNumber);
							if (ConvertedCurrentNumber <= 0 || ConvertedCurrentNumber < lastNumber)
							{
								result = aAddPageRange.substring(0, cutoffposition);
								break;
							}
							currentNumberStartIndex = currentNumberStartIndex + currentNumberLength +1;
							cutoffposition = currentNumberStartIndex -1;
							result = aAddPageRange.substring(0, cutoffposition);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Letters, an empty number or a value beyond int range all land here; "a" yields
				// empty text and thus all pages.
				result = aAddPageRange.substring(0, cutoffposition);
			}
			// The empty case stores the null marker rather than an empty string, and the returned
			// caption is what updatePageRange shows in the field.
			if ( result.equals("") )
			{
				iModel.setOption("JPEGPageRange", BG_TAnyNull.sInstance);
				result = Loc.translate("apdlout.caption.pageRange.all");
			}
			else
			{
				iModel.setOption("JPEGPageRange", result);
			}
		}
		return result;
	}

	/**
	 * Checking writes the combo's selected value, or its model's first entry if none is selected;
	 * clearing writes 0. update() then derives the checkbox and combo state from that value.
	 */
	private class AntiAliasActionHandler implements ActionListener {
		@Override
		public void actionPerformed(final ActionEvent e) {
			if (iCB_AntiAlias.isSelected()) {
				Object selectedValue = iCmB_AntiAlias.getSelectedItem();
				if (selectedValue == null)
					selectedValue = iCmB_AntiAlias.getModel().getElementAt(0);
				iModel.setOption("JPEGAntiAliasing", selectedValue); //$NON-NLS-1$ // PSINDEP
			} else
				iModel.setOption("JPEGAntiAliasing", new BG_TUInt32(0L)); // PSINDEP
			update();
		}
	}

	/**
	 * Keeps the unbound radio buttons exclusive and writes JPEGPageRange on a click; any exception
	 * is printed, not rethrown.
	 */
	private class RadioButtonsActionHandler implements ActionListener
	{

		@Override
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				if (iModel == null) return;
				Object selectedButtonObject = e.getSource();

				// A click on an already-selected button clears it because the buttons share no
				// group; the else branch below reselects it so one stays on.
				if (((JRadioButton) selectedButtonObject).isSelected())
				{
					// With more than one page, All stores the null marker and resets the text to
					// "1". Pages enables the field and stores its text as typed, which
					// ValidatePageRange cleans only when updateJpeg next runs.
					if (iNrOfPagesInGrs > 1)
					{
						if (selectedButtonObject == iRB_pageRangeAll)
						{
							iRB_pageRangeAll.setSelected(true);
							iRB_pageRangePages.setSelected(false);

							iTF_pageRange.setEnabled(false);
							iModel.setOption("JPEGPageRange", BG_TAnyNull.sInstance);
							iTF_pageRange.setText("1");
						}
						else
						{
							iRB_pageRangeAll.setSelected(false);
							iRB_pageRangePages.setSelected(true);

							iTF_pageRange.setEnabled(true);

							String currentPageRange = iTF_pageRange.getText();
							iTF_pageRange.setText(currentPageRange);
							iModel.setOption("JPEGPageRange", currentPageRange);

						}

					}
					else
					{
						// With at most one page, including before SetNumberOfPages is called, a
						// click on either button falls back to All.
						iRB_pageRangeAll.setSelected(true);
						iRB_pageRangePages.setSelected(false);
						iTF_pageRange.setEnabled(false);
						iModel.setOption("JPEGPageRange", BG_TAnyNull.sInstance);
					}
				}
				else
				{
					if (selectedButtonObject == iRB_pageRangeAll)
					{
						iRB_pageRangeAll.setSelected(true);
					}
					else if (selectedButtonObject == iRB_pageRangePages)
					{
						iRB_pageRangePages.setSelected(true);
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

		}

	}

	/**
	 * The TGC controls are tied to this model by option key.
	 */
	private LinkEdge_TOptionsModel iModel;

	private TGC_TCheckBox iCB_JPEG;
	private TGC_TComboBox iCmB_Compression;
	private JCheckBox iCB_AntiAlias;
	private TGC_TComboBox iCmB_AntiAlias;
	private TGC_NumericUnitEditField iNE_Res;
	private TGC_TNumericField iNE_width;
	private TGC_TNumericField iNE_height;
	private TGC_TNumericField iNE_limitwidth;
	private TGC_TNumericField iNE_limitheight;
	private TGC_TCheckBox iCB_limitwidth;
	private TGC_TCheckBox iCB_limitheight;
	private TGC_TCheckBox iCB_Margins;
	private TGC_TCheckBox iCB_IncludeVarnish;
    private JLabel iL_pageRangeEx1;
    private TGC_TTextField iTF_pageRange;
    private JRadioButton iRB_pageRangeAll;
    private JRadioButton iRB_pageRangePages;
    /**
     * Stays -1 until SetNumberOfPages is called, and every check treats that as fewer than two
     * pages.
     */
    private int iNrOfPagesInGrs = -1;

	/**
	 * A value of 0, the default, in either size skips the pixel and resolution calculations in
	 * updateJpeg.
	 */
	private double iGrsHSize;
	private double iGrsVSize;

}
