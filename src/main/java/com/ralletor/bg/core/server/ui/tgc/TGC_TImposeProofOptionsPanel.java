/*
 * Builds a Swing panel for choosing between press-sheet, one-up and spread output and for editing
 * the options that go with the chosen mode. Three option models are supplied to the constructor,
 * and every child control is bound to one of them. update() pulls model values into the controls
 * and picks the radio button. launch() pushes the controls' values back, taking a path that
 * depends on whether there is exactly one input. Recall() shows or hides controls after a mode
 * change or an update. When the license flag is set, two publishable wrappers expose the
 * "ImposeProof" and "Spread" options as public parameters until BGFree() deactivates them.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ticket.AT_IOptionNames;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * A panel that displays and allows to edit the ImposeProof options.
 * This panel requires the {@link #update update()}
 * method to be called to update this panel's GUI if the model changes.
  */
public final
class TGC_TImposeProofOptionsPanel extends JPanel implements BG_IFreeable
{
	/**
	 * Tab Caption obtained via Bundle (internationalisation support).
	 * */
	public static String CaptionForTab() { return Loc.translate("tgc.tab.imposeproof"); }
	/**
	 * Tab Caption obtained via Bundle (internationalisation support).
	 * */
	public static String CaptionForTabImposition() { return Loc.translate("tgc.tab.imposition"); }

    /**
     * Indices into iMode and the numeric action commands parsed by ModeListener. Press sheet maps
     * to ImposeProof=false, one-up to ImposeProof=true with Spread=false, and spread to
     * ImposeProof=true with Spread=true.
     */
    private static final int sPressSheet = 0;
	private static final int sOneUp      = 1;
	private static final int sSpread     = 2;

	/**
	 * Read once when the class loads. When false, only the press-sheet radio button exists, no
	 * publishables are created, and launch() forces ImposeProof to false.
	 */
	private static final boolean sHasLic = BG_TPerm.FlexInfo("FLIMPOSEPROOF");

	/** The TGC_IImposeProofOptionsModel that allows access to
	 *  the imposition options.
	 * <p> The application is responsible for providing this model
	 * to the {TGC_TImposeProofOptionsPanel} during creation.</p>
	 * */
	private TGC_IImposeProofOptionsModel iImposeProofModel;
	/** The TGC_IBookPagesModel that allows access to the book pages
	 *  options.
	 * <p> The application is responsible for providing this model
	 * to the {TGC_TImposeProofOptionsPanel} during creation.</p>
	 * */
	private TGC_IBookPagesModel   iBookPagesModel;
	/** The TGC_ISheetsOptionsModel that allows access to the sheets
	 *  options.
	 * <p> The application is responsible for providing this model
	 * to the {TGC_TImposeProofOptionsPanel} during creation.</p>
	 * */
	private TGC_ISheetsOptionsModel iSheetsModel;

	// The radio buttons to select the mode
	private JRadioButton       []   iMode;

	// The page order selection in case of BG_Book
	private TGC_TBookPagesGroup     iBookPageSel;
	// Titles shown instead of the lists when there is not exactly one input
	private JLabel                  iAllLayers;
	/**
	 * Shown in place of iSheetsList when the sheets model does not report exactly one input.
	 */
	private JLabel                  iAllSheets;

	/**
	 * The TGC_TLayersList, shown when there is exactly one input.
	 * */
	private TGC_TLayersList         iLayersList;
	/**
	 * The TGC_TSheetsList, shown when there is exactly one input
	 * and press sheet mode is selected.
	 * */
	private TGC_TSheetsList         iSheetsList;
	/**
	 * The TGC_TRVGroup that manages the replace vars.
	 * */
	private TGC_TRVGroup            iRVGroup;
	/**
	 * Bound to the sheets model and shown only when ImposeProof is false.
	 */
	private TGC_TOutputAreaSelector iOutputArea;

	// The Panel and options for paper dimensions
	private JPanel                  iPaperPanel;
	/**
	 * Created only by createPaperPanel(), so it stays null when the panel is built without paper;
	 * update1() and update2() check for that.
	 */
	private TGC_TDistance           iWidth;
	private TGC_TDistance           iHeight;

	/** The BackBleed gui element */
	private TGC_TLabel	            iBackBleedL;
	/**
	 * Shown together with iBackBleedL only in one-up mode, that is ImposeProof true and Spread
	 * false.
	 */
	private TGC_TDistance           iBackBleed;

	/**
	 * Bound to the "ImposeProof" option model under the option name "ImposeProofNumber".
	 */
	private TGC_TCheckBox           iShowLogo;
	private TGC_TCheckBox           iSkipCover;

	/**
	 * Empty filler at the bottom of the left column; its weighty of 1.0 takes the spare vertical
	 * space so the check boxes above stay packed at the top.
	 */
	private JLabel                  iDummy;

	/**
	 * Bound to the "SheetGrouping" option and visible only in press-sheet mode;
	 * iImposeProofMultiPageOptions is bound to "SplitUpOutputFile" and visible only when
	 * ImposeProof is true.
	 */
	private TGC_TMultiPageOptions   iSheetMultiPageOptions;
	private TGC_TMultiPageOptions   iImposeProofMultiPageOptions;

	/**
	 * Kept as fields, although they are used only while the constructor builds the left and right
	 * columns.
	 */
	private GridBagLayout           iLeftLayout;
	private GridBagLayout           iRightLayout;

	/**
	 * Both stay null without the license, and BGFree() sets them back to null after deactivating
	 * them.
	 */
	private ImposeProofPublishable iImposeProofPublishable;  // To make publishable for Public Parameter support
	private SpreadPublishable      iSpreadPublishable;       // To make publishable for Public Parameter support

	/**
	 * Creates the panel without a paper panel.
	 *
	 * @param aImposeProofModel    the TGC_IImposeProofOptionsModel
	 * @param aBookPagesModel      the TGC_IBookPagesModel
	 * @param aSheetsModel         the TGC_ISheetsOptionsModel
	 * */
	public TGC_TImposeProofOptionsPanel(TGC_IImposeProofOptionsModel aImposeProofModel,
			TGC_IBookPagesModel aBookPagesModel, TGC_ISheetsOptionsModel aSheetsModel)
	{
		// Passes false for withPaper, so no paper panel or width and height fields are built.
		this(aImposeProofModel,aBookPagesModel,aSheetsModel,false);
	}
	/**
	 * Creates the panel.
	 *
	 * @param aImposeProofModel    the TGC_IImposeProofOptionsModel
	 * @param aBookPagesModel      the TGC_IBookPagesModel
	 * @param aSheetsModel         the TGC_ISheetsOptionsModel
	 * @param withPaper            whether a panel for the paper width and height is present
	 * */
	public TGC_TImposeProofOptionsPanel(TGC_IImposeProofOptionsModel aImposeProofModel,
			TGC_IBookPagesModel aBookPagesModel, TGC_ISheetsOptionsModel aSheetsModel, boolean withPaper)
	{
		// The child panels copy isOpaque(), so they are transparent as well.
		setOpaque(false);  // Transparent so that our parent's background shows through
		iImposeProofModel     = aImposeProofModel;
		iBookPagesModel       = aBookPagesModel;
		iSheetsModel          = aSheetsModel;

		String[] modeCaptions = {"tgc.imp.presssheet", "tgc.imp.oneup", "tgc.imp.spread"};
		// Three buttons with the license, otherwise one. The publishables index iMode up to
		// sSpread, which is why they are created only under the same flag.
		iMode = new JRadioButton[sHasLic ? modeCaptions.length : 1];
		ModeListener ml = new ModeListener ();
		ButtonGroup bg = new ButtonGroup ();
		BG_TGroup modeBox = new BG_TGroup ("tgc.imp.printmode");
		modeBox.setLayout (new GridLayout (iMode.length, 1));
		// The group's own border is wrapped in a 2-pixel empty border so the radio buttons do not
		// touch it.
		Border b = modeBox.getBorder (); // Take the default border (etched or...)
		b = BorderFactory.createCompoundBorder	(b, BorderFactory.createEmptyBorder (2, 2, 2, 2));
		modeBox.setBorder	(b);
		for (int i = 0; i < iMode.length; i++)
		{
			iMode [i] = new JRadioButton (Loc.translate(modeCaptions [i]));
			// The loop index becomes the action command, for example "2" for spread, and
			// ModeListener parses it back into an index.
			iMode [i].setActionCommand (String.valueOf	(i)); // <-> Create numeric action command
			iMode [i].addActionListener (ml);
			iMode [i].setContentAreaFilled (false);	 // We fill it in our parent
			bg.add (iMode [i]);
			modeBox.add (iMode [i]);
		}

		// The sheets list, layers list, RV group and output area all share the sheets model.
		iSheetsList                   = new TGC_TSheetsList     (iSheetsModel);
		iLayersList                   = new TGC_TLayersList     (iSheetsModel);
		iRVGroup                      = new TGC_TRVGroup        (iSheetsModel);
		iOutputArea                   = new TGC_TOutputAreaSelector  (iSheetsModel, "Output Area");

		if (withPaper) createPaperPanel();

		iBookPageSel                  = new TGC_TBookPagesGroup (iBookPagesModel);
		iSheetMultiPageOptions        = new TGC_TMultiPageOptions(iImposeProofModel, "SheetGrouping", "ReverseSheets", "SheetsPerFile", false);
		iSheetMultiPageOptions.setDisplayName(Loc.translate("tgc.publicparam.OutputFilesPressSheet"));
		iImposeProofMultiPageOptions  = new TGC_TMultiPageOptions(iImposeProofModel, "SplitUpOutputFile", "ReverseSheets", "SheetsPerFile", true);
		iImposeProofMultiPageOptions.setDisplayName(Loc.translate("tgc.publicparam.OutputFilesImposeProof"));

        // GUI Part of the BackBleed
        iBackBleedL			= new TGC_TLabel (Loc.translate("tgc.caption.backbleed"));
	    iBackBleed			= new TGC_TDistance(iImposeProofModel, "BackBleed");
	    // Setting the minimum size to the preferred size stops GridBagLayout from squeezing the
	    // distance field when space is short.
	    iBackBleed.setMinimumSize(iBackBleed.getPreferredSize());
	    iBackBleedL.setLabelFor(iBackBleed);
        // Puts the back-bleed label and its field on one row so both are placed as a single grid
        // cell.
        JPanel temp = new JPanel(new BorderLayout(2, 2));
        temp.setOpaque(isOpaque());
        temp.add("West", iBackBleedL);
        temp.add("Center", iBackBleed);

		String caption = Loc.translate("tgc.caption.showlogo");
		iShowLogo                   = new TGC_TCheckBox           (iImposeProofModel, caption, "ImposeProofNumber", false);
		caption					    = Loc.translate("tgc.caption.skipcover");
		iSkipCover                  = new TGC_TCheckBox           (iImposeProofModel, caption, "SkipCover", false);
		caption = Loc.translate("tgc.caption.imp.grossclip");

		iAllSheets                  = new JLabel               (Loc.translate("tgc.imp.allsheets"));
		iAllLayers                  = new JLabel               (Loc.translate("tgc.imp.alllayers"));

		JPanel left                 = new JPanel               ();
		left.setOpaque(isOpaque());
		iLeftLayout                 = new GridBagLayout        ();
		left.setLayout             (iLeftLayout);
		GridBagConstraints gbc      = new GridBagConstraints   ();
		// Left column layout: row 0 holds iAllSheets, row 1 the sheets list (which takes vertical
		// weight), and row 2 the book page selector. Grid column 1 holds the impose-proof
		// multipage options across all rows.
		gbc.gridx                   = 0;
		gbc.anchor                  = GridBagConstraints.NORTH;
		gbc.weightx                 = 1.0;
		gbc.fill                    = GridBagConstraints.BOTH;
		int y = 0;
		gbc.gridy                   = y++;
		iLeftLayout.setConstraints (iAllSheets, gbc);
		left.add                   (iAllSheets);
		gbc.gridy                   = y++;
        gbc.weighty = 1.0;
		iLeftLayout.setConstraints (iSheetsList, gbc);
		left.add                   (iSheetsList);
		gbc.gridy                   = y++;
		gbc.weighty                 = 0 ;
		iLeftLayout.setConstraints (iBookPageSel, gbc);
		left.add                   (iBookPageSel);
		// Placed after the rows of column 0 have started, starting at row 0. Its weighty of 1.0
		// lets it stretch as tall as the column.
		gbc.gridx                   = 1;
		gbc.gridy                   = 0;
		// This column spans every row below row 0.
		gbc.gridheight              = GridBagConstraints.REMAINDER;
		gbc.weighty                 = 1.0;
		iLeftLayout.setConstraints (iImposeProofMultiPageOptions, gbc);
		left.add                   (iImposeProofMultiPageOptions);
		// Resets the spanning values so that later rows in column 0 take a single cell again and
		// no vertical weight.
		gbc.gridheight              = 1;
		gbc.weighty                 = 0;
		gbc.gridx                   = 0;
		// The paper group, when present, takes the next row, so the later rows move down by one.
		if (withPaper)
		{
		    gbc.gridy                  = y++;
		    iLeftLayout.setConstraints(iPaperPanel,gbc);
		    left.add                  (iPaperPanel);
		}
		iDummy = new JLabel();
		iDummy.setOpaque(isOpaque());

		// The back bleed row is left-aligned with the check boxes below it
		GridBagConstraints gbc2   = (GridBagConstraints)gbc.clone();
		gbc2.gridy                   = y++;
		gbc2.fill                    = GridBagConstraints.NONE;
		gbc2.anchor                  = GridBagConstraints.WEST;
		gbc2.insets                  = new Insets(2, iShowLogo.getInsets().left, 2, 2);
		iLeftLayout.setConstraints(temp,gbc2);
		left.add                   (temp);

		gbc.gridy                   = y++;
		iLeftLayout.setConstraints(iShowLogo,gbc);
		left.add                   (iShowLogo);
		gbc.gridy                   = y++;
		iLeftLayout.setConstraints(iSkipCover,gbc);
		left.add                   (iSkipCover);
		gbc.gridy                   = y++;
		// Only this last row takes the leftover height, which keeps the rows above it at their
		// preferred sizes.
		gbc.weighty                 = 1.0;
		iLeftLayout.setConstraints(iDummy,gbc);
		left.add                   (iDummy);

		JPanel right                = new JPanel               ();
		right.setOpaque(isOpaque());
		iRightLayout               = new GridBagLayout        ();
		right.setLayout            (iRightLayout);
		// Right column layout: row 0 holds iAllLayers, row 1 the layers list (which takes the
		// vertical weight), and row 2 the output area.
		gbc                        = new GridBagConstraints   ();
		gbc.gridx                  = 0;
		gbc.anchor                 = GridBagConstraints.NORTH;
		gbc.weightx                = 1.0;
		gbc.fill                   = GridBagConstraints.HORIZONTAL;
		y = 0;
		gbc.gridy                  = y++;
		iRightLayout.setConstraints(iAllLayers, gbc);
		right.add                  (iAllLayers);
		gbc.gridy                  = y++;
		gbc.weighty                = 1.0;
		gbc.fill                   = GridBagConstraints.BOTH;
		iRightLayout.setConstraints(iLayersList, gbc);
		right.add                  (iLayersList);
		gbc.gridy                  = y++;
		gbc.fill                   = GridBagConstraints.HORIZONTAL;
		gbc.weighty                = 0 ;
		iRightLayout.setConstraints(iOutputArea, gbc);
		right.add                  (iOutputArea);

		// Outer grid: row 0 holds the mode group, the RV group and the sheet multipage options
		// side by side. Row 1 holds the left column under the mode group, and the right column
		// fills every grid column from 1 onward.
		GridBagLayout l             = new GridBagLayout ();
		gbc                         = new GridBagConstraints ();
		setLayout                  (l);
		gbc.gridy                   = 0;
		gbc.fill                    = GridBagConstraints.BOTH;
		gbc.gridx                   = 0;
		l.setConstraints           (modeBox, gbc);
		add                        (modeBox);

		gbc.gridx = 1;
		l.setConstraints           (iRVGroup, gbc);
		add                        (iRVGroup);

		gbc.gridx = 2;
		l.setConstraints           (iSheetMultiPageOptions, gbc);
		add                        (iSheetMultiPageOptions);

		gbc.gridy                   = 1;
		gbc.weighty                 = 1.0;
		gbc.weightx                 = 1.0;
		gbc.fill                    = GridBagConstraints.BOTH;
		gbc.gridx                   = 0;
		l.setConstraints           (left, gbc);
		add                        (left);
		gbc.gridx                   = 1;
		gbc.gridwidth               = GridBagConstraints.REMAINDER;
		l.setConstraints           (right, gbc);
		add                        (right);
		if (sHasLic)
		{
			// Each publishable's constructor calls activate() on itself, so public parameter
			// support is live from here until BGFree().
			iImposeProofPublishable = new ImposeProofPublishable  (this);
			iImposeProofPublishable.setDisplayName(Loc.translate("tgc.publicparameter.imposeproof"));
			iSpreadPublishable      = new SpreadPublishable       (this);
			iSpreadPublishable.setDisplayName(Loc.translate("tgc.publicparameter.spread"));
		}
	}

	/**
	 * Implements {BG_IFreeable}.
	 * <p> Deactivates the publishable parameters if these were created.</p>
	 * */
	public void BGFree() {
		// Each publishable is deactivated and then set to null. A second call does nothing, and
		// afterwards getAllowPublicParameterSupport() returns false.
		if (iImposeProofPublishable != null) {
			iImposeProofPublishable.deactivate(false);
			iImposeProofPublishable = null;
		}
		if (iSpreadPublishable != null) {
			iSpreadPublishable.deactivate(false);
			iSpreadPublishable = null;
		}
	}

	/**
	 * Returns true if public parameter support has been enabled.
	 * @return boolean   true if public parameter support is allowed.
	 * */
	public boolean getAllowPublicParameterSupport() {
		// Only the impose-proof publishable is checked. The setter below keeps both publishables
		// in step, so the two normally agree.
		return iImposeProofPublishable == null ? false : iImposeProofPublishable.getAllowPublicParameterSupport();
	}
	/**
	 * Allows or prohibits editing of public parameters.
	 * @param aAllowPublicParameterSupport true allows public parameter support
	 * */
	public void setAllowPublicParameterSupport(boolean aAllowPublicParameterSupport) {
		if (iImposeProofPublishable != null)
			iImposeProofPublishable.setAllowPublicParameterSupport(aAllowPublicParameterSupport);
		if (iSpreadPublishable != null)
			iSpreadPublishable.setAllowPublicParameterSupport(aAllowPublicParameterSupport);
	}

	/** Returns the options model this component works with.
	 * */
	public TGC_IImposeProofOptionsModel getImposeProofModel () {
		return iImposeProofModel;
	}

	private void createPaperPanel() {
	    // Width labels sit in the west cell and distance fields in the centre cell. Each is a
	    // two-row grid with the same 2-pixel gap, so each label lines up with its field.
	    iPaperPanel =  new BG_TGroup("tgc.caption.PAPER");
	    iPaperPanel.setLayout(new BorderLayout(2, 0));
        javax.swing.border.Border b = iPaperPanel.getBorder(); // Take the default border
        b = BorderFactory.createCompoundBorder(b, BorderFactory.createEmptyBorder(2, 2, 2, 2));
        iPaperPanel.setBorder(b);

        JPanel temp = new JPanel();
        temp.setLayout(new GridLayout(2, 1, 0, 2));
        TGC_TLabel lab = new TGC_TLabel(Loc.translate("tgc.caption.Width"));
        temp.add(lab);
        TGC_TLabel lab2 = new TGC_TLabel(Loc.translate("tgc.caption.Height"));
        temp.add(lab2);

        JPanel temp2 = new JPanel();
        temp2.setLayout(new GridLayout(2, 1, 0, 2));
        // The distance gui element for the paper width option "PaperWidth"
        temp2.add(iWidth = new TGC_TDistance(iImposeProofModel, "PaperWidth"));
        // Caps the width value that the field accepts; the height field gets the same cap.
        iWidth.setMax(new BG_TUInt32(100000000L));

        // The distance gui element for the paper height option "PaperHeight"
        temp2.add(iHeight = new TGC_TDistance(iImposeProofModel, "PaperHeight"));
        iHeight.setMax(new BG_TUInt32(100000000L));

        iPaperPanel.add("West", temp);
        iPaperPanel.add("Center", temp2);
        lab.setLabelFor(iWidth);
        iWidth.setDisplayName(Loc.translate("tgc.publicparameter.PaperWidth"));
        lab2.setLabelFor(iHeight);
        iHeight.setDisplayName(Loc.translate("tgc.publicparameter.PaperHeight"));
    }

	/**
	 * Updates the GUI from the models.
	 * <p> The value of the Impose Proof Model parameters "ImposeProof" and "Spread"
	 * is used to select the mode and the visible options.</p>
	 * */
	public void update() {
		// The local "spread" holds the ImposeProof option, not the Spread option. Without the
		// license it stays false and press sheet is always selected.
		Boolean spread = Boolean.FALSE;
		int index = sPressSheet;
		if (sHasLic) {
		    spread = (Boolean) iImposeProofModel.getImposeProofOption ("ImposeProof");
		    if (spread == null)
		    	spread = Boolean.FALSE;
			// A null Spread counts as false here, so ImposeProof=true with no Spread value selects
			// one-up (index 1). Recall() instead treats a null Spread as true when deciding
			// whether to show the back bleed.
			if (spread.booleanValue()) {
				Boolean tmp = (Boolean) iImposeProofModel.getImposeProofOption ("Spread");
				if (tmp == null)
					tmp = Boolean.FALSE;
				index = tmp.booleanValue() ? sSpread : sOneUp;
			}
		}
		// With a ButtonGroup, selecting this button clears the others. setSelected does not fire
		// action events, so ModeListener does not write the model back here.
		iMode [index].setSelected(true);

		iRVGroup.update();

		BG_TFileInfo[] inputs = iSheetsModel.getInputs ();
		// A null inputs array counts as "not exactly one". Only the single-input path refreshes
		// the sheet, layer and book page lists.
		if (inputs != null && inputs.length == 1) update1 ();
		else                                      update2 ();
		// Runs after the controls are refreshed so that visibility matches the mode just selected.
		Recall ();

		// Inform listeners of the sheets model about the current ImposeProof option
		if (iSheetsModel instanceof TGF_TAbstractOptionsModel)
			((TGF_TAbstractOptionsModel)iSheetsModel).firePropertyChange("ImposeProof", (spread.booleanValue() ? Boolean.FALSE : Boolean.TRUE), spread);
	}

	private void updateImposeProofMultiPageOptions() {
        iImposeProofMultiPageOptions.update();
    }

    private void updateSheetMultiPageOptions() {
        iSheetMultiPageOptions.update();
    }

	/**
	 * Updates the GUI when there is exactly one input.
	 * On failure an error is shown and the enclosing options panel is cancelled.
	 * */
	private void update1() {
		// Any failure in a child update stops the remaining updates in this block. The error is
		// then reported and the enclosing options panel is cancelled.
		try {
			iSheetsList.update();
			iLayersList.update();
			iBookPageSel.update();
			iBackBleed.update();
			iShowLogo.update();
			iSkipCover.update();
			iOutputArea.update();
			if (iWidth != null)                    iWidth.update           ();
			if (iHeight != null)                   iHeight.update          ();

			updateImposeProofMultiPageOptions();
	        updateSheetMultiPageOptions();
		}
		catch (TGC_TPlugInDoesNotKnowException pdnke)
		{
			pdnke.printStackTrace();
			// A plug-in exception with a null message cancels the panel without showing any error.
			String s = pdnke.getMessage();
			if (s != null)
				Msg.error(this, s, new Object[0]);
			try
			{
				// Searches up the Swing hierarchy. If this panel is not inside a
				// TGF_TAbstractOptionsPanel, nothing is cancelled. Failures while cancelling are
				// only printed, so the catch block itself never throws.
				TGF_TAbstractOptionsPanel aop =
				   (TGF_TAbstractOptionsPanel)
				   SwingUtilities.getAncestorOfClass
				   (TGF_TAbstractOptionsPanel.class, this);
				if (aop != null) aop.Cancel();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Unlike the plug-in case, the exception text is passed as the argument to a localized
			// message key.
			Msg.error(this,"tgc.message.IMP_EXCEPTION"
			               ,new Object[]{e.toString()});
			try {
			     TGF_TAbstractOptionsPanel aop =
			           (TGF_TAbstractOptionsPanel)
			           SwingUtilities.getAncestorOfClass(
			       TGF_TAbstractOptionsPanel.class, this);
			  if (aop != null) aop.Cancel();
			 } catch (Throwable t) {t.printStackTrace();}
		}
	}

	/**
	 * Updates the GUI when there is not exactly one input.
	 */
	private void update2() {
		// The sheet, layer and book page lists are not refreshed here, because Recall() hides them
		// when there is not exactly one input.
		iOutputArea.update();
		iShowLogo.update();
		iBackBleed.update();
		iSkipCover.update();
		if (iWidth != null)                    iWidth.update           ();
		if (iHeight != null)                   iHeight.update          ();

		updateImposeProofMultiPageOptions();
	    updateSheetMultiPageOptions();
	}

	public void launch()
	{
		// Without the license only the press-sheet button exists, so ImposeProof is forced to
		// false before anything is written back.
		if (!sHasLic) iImposeProofModel.setImposeProofOption("ImposeProof", Boolean.FALSE);

		BG_TFileInfo[] inputs = iSheetsModel.getInputs ();
		// Uses the same single-input test as update() and Recall(), so the controls launched here
		// are the ones that were visible.
		if (inputs != null && inputs.length == 1) launch1 ();
		else			                          launch2 ();
	}

	private void launch1()
	{
		// The single-input case launches the layer and sheet lists. The book page selector and the
		// multipage option controls are not launched here.
		iLayersList.launch();
		iSheetsList.launch();
		iRVGroup.launch();
		iShowLogo.launch();
		iSkipCover.launch();
		iOutputArea.launch();
	}

	private void launch2()
	{
		// With several inputs or none, the per-input selections are not shown, so the sheet,
		// layer, page and book selections are reset to the defaults in AT_IOptionNames.
		iSheetsModel.setSheetsOption ("SheetSelection", AT_IOptionNames.sDefaultSheetSelection);
		iSheetsModel.setSheetsOption ("LayerSelection", AT_IOptionNames.sDefaultLayerSelection);
		iBookPagesModel.setPageSelection (AT_IOptionNames.sDefaultPageSelection);
		iBookPagesModel.setBookSelection (AT_IOptionNames.sDefaultBookSelection);

		iRVGroup.launch ();

		iOutputArea.launch ();
		iShowLogo.launch();
		iSkipCover.launch();
	}

	private class ModeListener implements ActionListener
	{
		public void actionPerformed (ActionEvent ev)
		{
			// The action command is always a digit set by the constructor, so parseInt cannot fail
			// for these buttons.
			int menuid = Integer.parseInt (ev.getActionCommand ());
			iImposeProofModel.setImposeProofOption ("ImposeProof", (menuid == sPressSheet ? Boolean.FALSE : Boolean.TRUE));
			// Spread is written only for one-up or spread. Choosing press sheet leaves any earlier
			// Spread value in the model, so switching back to an impose-proof mode shows it again.
			if (menuid != sPressSheet)
				iImposeProofModel.setImposeProofOption	("Spread", (menuid == sSpread ? Boolean.TRUE : Boolean.FALSE));
			// Visibility changes right away, without a full update().
			Recall ();
		}
	}

	private void Recall () // Make corresponding panel visible
	{

		BG_TFileInfo[] inputs = iSheetsModel.getInputs ();
		// True when inputs are null or their count is anything but 1, for example 0 or 2.
		boolean multipleInputs = !(inputs != null && inputs.length == 1);

		Boolean spread = (Boolean)iImposeProofModel.getImposeProofOption ("ImposeProof");
		if (spread == null) spread = Boolean.FALSE;
		Boolean spreadOption = (Boolean) iImposeProofModel.getImposeProofOption	("Spread");
		// A null Spread defaults to true here, which hides the back-bleed controls until a mode is
		// chosen explicitly.
		if (spreadOption == null)	spreadOption = Boolean.TRUE;

		iAllSheets.setVisible(multipleInputs);
		// Example: one input in press sheet mode shows the sheets list, layers list, output area,
		// RV group and sheet multipage options. It hides the book page selector, the paper panel,
		// the back bleed, the logo and cover check boxes, and the impose-proof multipage options.
		iSheetsList.setVisible(!multipleInputs && !spread.booleanValue());
		iBookPageSel.setVisible(!multipleInputs && spread.booleanValue());
		if (iPaperPanel != null) iPaperPanel.setVisible(spread.booleanValue());
		iImposeProofMultiPageOptions.setVisible(spread.booleanValue());
		// Visible only in one-up mode: ImposeProof true and Spread false.
		iBackBleedL.setVisible			(spread.booleanValue () && !spreadOption.booleanValue ());
		iBackBleed.setVisible			(spread.booleanValue () && !spreadOption.booleanValue ());
		iShowLogo.setVisible(spread.booleanValue());
		iSkipCover.setVisible(spread.booleanValue());
		iDummy.setVisible(spread.booleanValue());

		iAllLayers.setVisible       (multipleInputs);
		iLayersList.setVisible		(!multipleInputs);
		iOutputArea.setVisible		(!spread.booleanValue ());
		iRVGroup.setVisible			(!spread.booleanValue ());
		iSheetMultiPageOptions.setVisible		(!spread.booleanValue ());
	}

	/**
	 * Publishes the boolean "ImposeProof" option, using the press-sheet radio button as its
	 * on-screen anchor.
	 */
	private static class ImposeProofPublishable extends TGFS_TAbstractPublishable
	{
		private TGC_TImposeProofOptionsPanel iPanel;

		public ImposeProofPublishable (TGC_TImposeProofOptionsPanel aPanel)
		{
			// The false flag and activate() go to the unshown base class. The anchor button is
			// always index 0, which exists even without the license.
			super (aPanel.iMode [sPressSheet], false);
			iPanel = aPanel;
			activate ();
		}

		protected AT_ITypeInfo createTypeInfo ()
		{
			return new AT_TSimpleType (AT_TSimpleType.Type.Boolean);
		}

		public String getOptionName ()
		{
			return "ImposeProof";
		}

		public TGFS_TPublicParametersModel getPublicParametersModel ()
		{
			return iPanel.getImposeProofModel () == null ? null : iPanel.getImposeProofModel ().getPublicParametersModel ();
		}

		/**
		 * The editor works on a separate simple options model that starts with the current
		 * ImposeProof value, null taken as false. Edits stay in that copy until the editor's
		 * launch returns them.
		 */
		protected TGFS_TAbstractPublishableEditor getPublishableEditor ()
		{
			TGF_IOptions options = new TGF_TSimpleOptionsModel ();
			Boolean spread = (Boolean) iPanel.getImposeProofModel ().getImposeProofOption ("ImposeProof");
			if (spread == null)
				spread = Boolean.FALSE;
			options.setOption (getOptionName (), spread);
			TGC_TCheckBox checkBox = new TGC_TCheckBox (options, Loc.translate("tgc.publicparameter.imposeproof"), getOptionName ());
			checkBox.update ();
			return new Editor (checkBox);
		}
	}

	/**
	 * Publishes the boolean "Spread" option, anchored on the one-up button. It also listens on the
	 * spread button, so either radio button reaches the same parameter.
	 */
	private static class SpreadPublishable extends TGFS_TAbstractPublishable
	{
		private TGC_TImposeProofOptionsPanel iPanel;

		public SpreadPublishable (TGC_TImposeProofOptionsPanel aPanel)
		{
			super (aPanel.iMode [sOneUp], false);
			iPanel = aPanel;
			activate ();
		}

		protected AT_ITypeInfo createTypeInfo ()
		{
			return new AT_TSimpleType (AT_TSimpleType.Type.Boolean);
		}

		protected void addPublicParameterMouseListener (MouseListener ml)
		{
			super.addPublicParameterMouseListener (ml);
			// iMode[sSpread] exists only with the license, which is also the only case in which
			// this class is created.
			iPanel.iMode [sSpread].addMouseListener (ml);
		}

		protected void removePublicParameterMouseListener (MouseListener ml)
		{
			// Detaches from the spread button before the base class detaches from the anchor, the
			// reverse of the order used when adding.
			iPanel.iMode [sSpread].removeMouseListener (ml);
			super.removePublicParameterMouseListener (ml);
		}

		public String getOptionName ()
		{
			return "Spread";
		}

		public TGFS_TPublicParametersModel getPublicParametersModel ()
		{
			return iPanel.getImposeProofModel () == null ? null : iPanel.getImposeProofModel ().getPublicParametersModel ();
		}

		protected TGFS_TAbstractPublishableEditor getPublishableEditor ()
		{
			TGF_IOptions options = new TGF_TSimpleOptionsModel ();
			// Unlike the impose-proof editor, a null Spread value starts as true, which is the
			// same default Recall() uses.
			Boolean oneUp = (Boolean) iPanel.getImposeProofModel ().getImposeProofOption ("Spread");
			if (oneUp == null)
				oneUp = Boolean.TRUE;
			options.setOption (getOptionName (), oneUp);
			TGC_TCheckBox checkBox = new TGC_TCheckBox (options, Loc.translate("tgc.publicparameter.spread"), getOptionName ());
			checkBox.update ();
			return new Editor (checkBox);
		}
	}

	/**
	 * Wraps one check box bound to its own options model. Values move between the publishable and
	 * that model only through launch and update.
	 */
	private static class Editor extends TGFS_TAbstractPublishableEditor
	{
		public Editor (TGC_TCheckBox aCheckBox)
		{
			super (aCheckBox);
		}

		protected Object launch ()
		{
			// The check box first writes its state into its own options model, and that model's
			// value for the option name is then returned as the edited result.
			TGC_TCheckBox checkBox = (TGC_TCheckBox) getEditorComponent ();
			checkBox.launch ();
			return checkBox.getOptionsModel ().getOption (checkBox.getOptionName ());
		}

		protected void update (Object value)
		{
			TGC_TCheckBox checkBox = (TGC_TCheckBox) getEditorComponent ();
			// Stores the incoming value in the check box's model and then refreshes the check box,
			// so the editor shows the value it was given.
			checkBox.getOptionsModel ().setOption (checkBox.getOptionName (), value);
			checkBox.update ();
		}
	}
}
