/*
 * Builds the Swing options panel for the converter. It shows two radio-button groups side by side:
 * the left one sets how external references are copied and whether conversions are reused, the
 * right one sets how external images are copied. Below them are two check boxes for the font and
 * image failure options and a help line. Each radio click writes a BG_TUInt32 of 0, 1 or 2 into
 * the shared model and then re-reads the model to set which buttons are selected; clicking a label
 * acts as a click on its button. update() refreshes every control from the model.
 */
package com.ralletor.bg.core.lwbrix.pdfnative.grs2pdfnative.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.EG_TMultiLineLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class PDFNative2GRS_TOptionsPanel extends TGF_TAbstractOptionsPanel {

	private PDFNative2GRS_TOptionsModel iModel = (PDFNative2GRS_TOptionsModel) this.getModel();

	private TExternalReferencesPanel iExtRefPanel;
	private TGC_TCheckBox iChB_failIfFontNotFound;
	private TGC_TCheckBox iChB_failIfImageNotFound;
	private TExternalImagesPanel iExtImgPanel;

	static {
		// Runs once when the class is initialised, before any constructor, so every Loc.translate
		// call below can find the database's keys.
		Loc.addDatabase("grs2pdfnative");
	}

	public PDFNative2GRS_TOptionsPanel() throws Exception {

		super(new PDFNative2GRS_TOptionsModel());

		iExtRefPanel = new TExternalReferencesPanel();
		iExtImgPanel = new TExternalImagesPanel();
		// Each check box is given the model and the option key it edits.
		iChB_failIfFontNotFound = new TGC_TCheckBox(iModel, Loc.translate("GRS2PDFNative.panel.caption.FailIfFontNotFound"), "FailIfFontNotFound", false);
		iChB_failIfImageNotFound = new TGC_TCheckBox(iModel, Loc.translate("GRS2PDFNative.panel.caption.FailIfImageNotFound"), "FailIfImageNotFound", false);

		JPanel p_reuse_imgcopy;
		p_reuse_imgcopy = new JPanel();
		// One row and two equal-width columns with a 10-pixel gap, so both option groups always
		// get the same width.
		p_reuse_imgcopy.setLayout(new GridLayout(1, 2, 10, 0));  // create the panels (horizontal)
		p_reuse_imgcopy.add(iExtRefPanel);
		p_reuse_imgcopy.add(iExtImgPanel);

		JLabel helpText = new JLabel(Loc.translate("GRS2PDFNative.lab.help"), BG_TImageIcon.LoadImageFor("info_14x14.png"), SwingConstants.LEFT);

		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		c.insets = new Insets(0, 0, 0, 0);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.NONE;

		c.insets.left = 0;
		// This 6-pixel top gap carries over to every row added below, because the same constraints
		// object is reused.
		c.insets.top = 6;

		c.gridy = 1;
		c.gridx = 0;
		c.gridwidth = 2;
		// Row 1 is the only row with non-zero weighty and BOTH fill, so all extra width and height
		// goes to the option groups; later rows keep their preferred height.
		c.weightx = 1;//shrink/grow panel with dialog
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		add(p_reuse_imgcopy, c);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.weighty = 0;

		c.gridy = 2;
		add(iChB_failIfFontNotFound, c);

		c.gridy = 3;
		add(iChB_failIfImageNotFound, c);

		c.gridy = 4;
		// BOTH fill lets the separator stretch across the full width of the two columns.
		c.fill = GridBagConstraints.BOTH;
		add(new JSeparator(), c);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy = 5;
		add(helpText, c);

		this.setBorder(new EmptyBorder(10, 10, 10, 10));
	}

	@Override
	public void update() {
		// Controls are refreshed in order, and an exception stops the rest. For example, if
		// getOption returns null before the options are loaded, the first group's cast value
		// throws a NullPointerException, the remaining controls keep their old state, and the
		// trace is printed.
		try {

			iExtRefPanel.update();
			iExtImgPanel.update();
			iChB_failIfFontNotFound.update();
			iChB_failIfImageNotFound.update();

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	@Override
	public void launch() {
	}

	/**
	 * Holds two three-choice groups in one grid: rows 1 to 3 set ExternalFilesToOutputDir and rows
	 * 5 to 7 set ReuseConversions. Column 0 holds the buttons and column 1 their labels. The
	 * buttons are not in a ButtonGroup, so only update() keeps one choice per group selected.
	 */
	private class TExternalReferencesPanel extends JPanel {

		private JRadioButton iReuseNever = new JRadioButton();
		private EG_TMultiLineLabel iLReuseNever = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.ReuseNever"));

		private JRadioButton iReuseRecent = new JRadioButton();
		private EG_TMultiLineLabel iLReuseRecent = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.ReuseIfRecent"));

		private JRadioButton iReuseAlways = new JRadioButton();
		private EG_TMultiLineLabel iLReuseAlways = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.ReuseAlways"));

		private JRadioButton iCopyIfRelative = new JRadioButton();
		private EG_TMultiLineLabel iLCopyIfRelative = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.CopyIfRelativeExtRefs"));
		private JRadioButton iCopyAlways = new JRadioButton();
		private EG_TMultiLineLabel iLCopyAlways = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.CopyAlwaysExtRefs"));
		private JRadioButton iCopyNever = new JRadioButton();
		private EG_TMultiLineLabel iLCopyNever = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.CopyNeverExtRefs"));

		public TExternalReferencesPanel() throws Exception {
			EG_TMultiLineLabel iTopLab = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.lab.exportextrefs"));
			EG_TMultiLineLabel iTopLab2 = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.lab.converting"));

			RBListener lRadioButtonListener = new RBListener();
			iReuseRecent.addActionListener(lRadioButtonListener);
			iReuseAlways.addActionListener(lRadioButtonListener);
			iReuseNever.addActionListener(lRadioButtonListener);
			iCopyIfRelative.addActionListener(lRadioButtonListener);
			iCopyAlways.addActionListener(lRadioButtonListener);
			iCopyNever.addActionListener(lRadioButtonListener);

			MListener lMouseButtonListener = new MListener();
			iLCopyIfRelative.addMouseListener(lMouseButtonListener);
			iLCopyAlways.addMouseListener(lMouseButtonListener);
			iLCopyNever.addMouseListener(lMouseButtonListener);
			iLReuseRecent.addMouseListener(lMouseButtonListener);
			iLReuseAlways.addMouseListener(lMouseButtonListener);
			iLReuseNever.addMouseListener(lMouseButtonListener);

			setLayout(new GridBagLayout());
			setBorder(BorderFactory.createTitledBorder(Loc.translate("GRS2PDFNative.panel.caption.extrefs")));

			GridBagConstraints c = new GridBagConstraints();

			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(0, 6, 0, 0);

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.gridwidth = 2;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(iTopLab, c);

			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.insets.left = 36;
			c.insets.top = 6;
			c.gridy = 1;
			c.weightx = 0;
			add(iCopyIfRelative, c);

			c.gridy = 2;
			add(iCopyAlways, c);

			c.gridy = 3;
			// Rows 3 and 7 each get weight 0.5, so spare height is split evenly below the two
			// groups while the NORTHWEST anchor keeps their rows at the top.
			c.weighty = 0.5;
			add(iCopyNever, c);

			c.weighty = 0;

			c.gridy = 4;
			c.insets.left = 6;
			c.gridwidth = 2;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(iTopLab2, c);

			c.fill = GridBagConstraints.NONE;
			c.gridwidth = 1;
			c.weightx = 0;
			c.gridy = 5;
			c.insets.left = 36;
			c.insets.top = 6;
			add(iReuseRecent, c);

			c.gridy = 6;
			c.weighty = 0;
			add(iReuseAlways, c);

			c.gridy = 7;
			c.weighty = 0.5;
			add(iReuseNever, c);

			c.insets.left = 2;

			c.gridy = 1;
			c.gridx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.weighty = 0;
			add(iLCopyIfRelative, c);

			c.gridy = 2;
			add(iLCopyAlways, c);

			c.gridy = 3;
			c.weighty = 0.5;
			add(iLCopyNever, c);

			c.weighty = 0;

			c.gridy = 5;
			add(iLReuseRecent, c);

			c.gridy = 6;
			c.weighty = 0;
			add(iLReuseAlways, c);

			c.gridy = 7;
			c.weighty = 1;
			// The 1 set just above is overwritten, so row 7 ends at 0.5, the same as row 3.
			c.weighty = 0.5;
			add(iLReuseNever, c);

		}

		/**
		 * Selects only the button whose value matches the stored integer. For example,
		 * ReuseConversions 1 selects iReuseRecent and clears the other two; a value outside 0 to 2
		 * clears all three. The casts assume the model holds BG_TUInt32 values.
		 */
		public void update() {
			BG_TUInt32 val = (BG_TUInt32) iModel.getOption("ReuseConversions");
			int intval = val.intValue();
			iReuseNever.setSelected(intval == 0);
			iReuseRecent.setSelected(intval == 1);
			iReuseAlways.setSelected(intval == 2);

			val = (BG_TUInt32) iModel.getOption("ExternalFilesToOutputDir");
			intval = val.intValue();
			iCopyNever.setSelected(intval == 0);
			iCopyIfRelative.setSelected(intval == 1);
			iCopyAlways.setSelected(intval == 2);
		}

		/**
		 * Maps the clicked button to its key and value, stores the value, then calls update() to
		 * clear the rest of the group. Clicking iCopyAlways stores 2 under
		 * ExternalFilesToOutputDir, and update() then deselects iCopyIfRelative. Without a
		 * ButtonGroup, a click on an already selected button clears it; update() selects it again
		 * because the stored value has not changed.
		 */
		private class RBListener implements ActionListener {

			/**
			 * Invoked when an action occurs.
			 */
			public void actionPerformed(ActionEvent e) {
				JRadioButton s = (JRadioButton) e.getSource();
				if (s == iReuseNever) {

					iModel.setOption("ReuseConversions", new BG_TUInt32(0));

				} else if (s == iReuseRecent) {

					iModel.setOption("ReuseConversions", new BG_TUInt32(1));

				} else if (s == iReuseAlways) {

					iModel.setOption("ReuseConversions", new BG_TUInt32(2));

				} else if (s == iCopyNever) {

					iModel.setOption("ExternalFilesToOutputDir", new BG_TUInt32(0));

				} else if (s == iCopyIfRelative) {

					iModel.setOption("ExternalFilesToOutputDir", new BG_TUInt32(1));

				} else if (s == iCopyAlways) {

					iModel.setOption("ExternalFilesToOutputDir", new BG_TUInt32(2));
				}
				update();
			}
		}

		private class MListener extends MouseAdapter {

			/**
			 * Clicking a label selects its radio button.
			 */
			public void mouseClicked(MouseEvent e) {
				EG_TMultiLineLabel source = (EG_TMultiLineLabel) e.getSource();
				if (source == iLReuseNever) {
					// doClick fires the button's RBListener, so a label click updates the model by
					// the same path as a direct button click.
					iReuseNever.doClick();
				} else if (source == iLReuseRecent) {
					iReuseRecent.doClick();
				} else if (source == iLReuseAlways) {
					iReuseAlways.doClick();
				} else if (source == iLCopyNever) {
					iCopyNever.doClick();
				} else if (source == iLCopyIfRelative) {
					iCopyIfRelative.doClick();
				} else if (source == iLCopyAlways) {
					iCopyAlways.doClick();
				}
			}
		}
	}

	/**
	 * Holds one three-choice group for ExternalImagesToOutputDir in rows 1 to 3, with buttons in
	 * column 0 and labels in column 1. As in the references panel, exclusion within the group
	 * comes only from update().
	 */
	private class TExternalImagesPanel extends JPanel {

		private JRadioButton iCopyAbsRel = new JRadioButton();
		private EG_TMultiLineLabel iLCopyAbsRel = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.CopyIfRelativeImg"));
		private JRadioButton iCopyAlways = new JRadioButton();
		private EG_TMultiLineLabel iLCopyAlways = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.CopyAlwaysImg"));
		private JRadioButton iCopyNever = new JRadioButton();
		private EG_TMultiLineLabel iLCopyNever = new EG_TMultiLineLabel(Loc.translate("GRS2PDFNative.panel.caption.CopyNeverImg"));

		public TExternalImagesPanel() throws Exception {

			JLabel iTopLab = new JLabel(Loc.translate("GRS2PDFNative.lab.copy"));
			RBListener lRadioButtonListener = new RBListener();

			iCopyAbsRel.addActionListener(lRadioButtonListener);
			iCopyAlways.addActionListener(lRadioButtonListener);
			iCopyNever.addActionListener(lRadioButtonListener);

			MListener lMouseButtonListener = new MListener();
			iLCopyAbsRel.addMouseListener(lMouseButtonListener);
			iLCopyAlways.addMouseListener(lMouseButtonListener);
			iLCopyNever.addMouseListener(lMouseButtonListener);

			setLayout(new GridBagLayout());
			setBorder(BorderFactory.createTitledBorder(Loc.translate("GRS2PDFNative.tit.extimg")));

			GridBagConstraints c = new GridBagConstraints();

			c.anchor = GridBagConstraints.NORTHWEST;
			c.insets = new Insets(0, 6, 0, 0);

			c.gridx = 0;
			c.weightx = 1;
			c.gridy = 0;
			c.gridwidth = 2;
			add(iTopLab, c);

			c.gridwidth = 1;
			c.gridy = 1;
			c.insets.top = 6;
			c.insets.left = 36;
			c.fill = GridBagConstraints.NONE;
			add(iCopyAbsRel, c);

			c.gridy = 2;
			add(iCopyAlways, c);

			c.gridy = 3;
			add(iCopyNever, c);

			c.gridy = 1;
			c.gridx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets.left = 2;
			c.weightx = 1;
			c.anchor = GridBagConstraints.NORTHWEST;
			add(iLCopyAbsRel, c);

			c.gridy = 2;
			add(iLCopyAlways, c);

			c.gridy = 3;
			// Only the last label row has a vertical weight, so it absorbs all spare height and
			// keeps the three choices packed at the top.
			c.weighty = 1;
			add(iLCopyNever, c);
		}

		/**
		 * Value 0 selects iCopyNever, 1 selects iCopyAbsRel and 2 selects iCopyAlways; any other
		 * value leaves all three cleared.
		 */
		public void update() {
			BG_TUInt32 val = (BG_TUInt32) iModel.getOption("ExternalImagesToOutputDir");
			int intval = val.intValue();
			iCopyNever.setSelected(intval == 0);
			iCopyAbsRel.setSelected(intval == 1);
			iCopyAlways.setSelected(intval == 2);

		}

		private class RBListener implements ActionListener {

			/**
			 * Invoked when an action occurs.
			 */
			public void actionPerformed(ActionEvent e) {
				// This listener is registered only on the three buttons of this panel, so one
				// branch always sets the value; the 0 default matches iCopyNever.
				int lValue = 0;

				JRadioButton s = (JRadioButton) e.getSource();
				if (s == iCopyNever)lValue = 0;
				else if (s == iCopyAbsRel)lValue = 1;
				else if (s == iCopyAlways)lValue = 2;

				iModel.setOption("ExternalImagesToOutputDir", new BG_TUInt32(lValue));
				update();
			}
		}

		private class MListener extends MouseAdapter {

			/**
			 * Clicking a label selects its radio button.
			 */
			public void mouseClicked(MouseEvent e) {
				EG_TMultiLineLabel source = (EG_TMultiLineLabel) e.getSource();
				if (source == iLCopyNever) {
					iCopyNever.doClick();
				} else if (source == iLCopyAbsRel) {
					iCopyAbsRel.doClick();
				} else if (source == iLCopyAlways) {
					iCopyAlways.doClick();
				}
			}
		}
	}
}
