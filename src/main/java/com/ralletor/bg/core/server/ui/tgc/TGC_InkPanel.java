/*
 * Builds a Swing page for choosing which inks of a job go into an ink separation, with option
 * checkboxes, a card-switched ink table, an optional preferred-book combo, merge and reorder
 * buttons, and default angle, ruling and dotshape fields. Each constructor wraps its option source
 * in a TGC_TInkOptionsModel and then calls initialize, which builds the widgets and a
 * TGC_InkTableModel through overridable factory methods. update copies stored options and job
 * inputs into the widgets and the table model, and save writes them back. Between those calls,
 * inner listener classes forward every widget change to the table model. BGFree detaches the
 * listeners and nulls their widgets.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.elm.job.J_TInkWrapper;
import com.ralletor.bg.core.server.ticket.AT_IOptionNames;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TSaveChangesAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkTableModel.EInkSelectionMode;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkTableModel.EInkType;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkTableModel.EMergeType;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_IPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterMouseListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TGC_InkPanel extends BG_TPageBox implements BG_IFreeable {

	/**
	 * Only the eleven-argument selection constructor sets this, and it does so before initialize,
	 * because createInkTableModel reads it while the table is built. setScreeningEditable also
	 * uses it to choose between showing the ticket value box and hiding the screening columns.
	 */
	private boolean iIsImagingEngine = false;

	/**
	 * Action command that OrderListener matches to move the selected row up; createCardInks sets
	 * the same text as a literal.
	 */
	private static final String COMMAND_UP = "UP";

	private static final String COMMAND_DOWN = "DOWN";

	/**
	 * Action command that ReplaceListener matches to call autoReplaced on the model.
	 */
	private static final String COMMAND_REPLACE_AUTO = "AUTO";

	private static final String COMMAND_REPLACE_RESET = "RESET";

	/**
	 * Name of the empty card, shown while the all-inks box is ticked or the use-inks box is
	 * cleared; setInksVisible uses the same text as a literal.
	 */
	private static final String CARD_NO_INKS = "NoInks";

	private static final String CARD_INKS = "Inks";

	/**
	 * Ruling that setDefaultRuling and getDefaultRuling substitute for an infinite value, which
	 * the panel uses to mark an empty field; those methods write the number as a literal.
	 */
	private static final double DEFAULT_RULING = 120.0D;

	/**
	 * Angle that replaces an infinite value in setDefaultAngle and getDefaultAngle while empty
	 * defaults are not allowed.
	 */
	private static final double DEFAULT_ANGLE = 45.0D;

	/**
	 * Set only by the TGF constructor. When it is null and iInkSelection is set, createCardInks
	 * builds the table from the selection instead.
	 */
	private TGF_TAbstractOptionsModel iTGFOptionsModel;

	private TGC_IInkSelection iInkSelection;

	/**
	 * Stays null when the constructor gets a null option source. save and the defaults part of
	 * update then return early.
	 */
	private TGC_TInkOptionsModel iOptionsModel;

	/**
	 * Option key under which the ink selection is stored. update reads it to decide whether all
	 * inks are used, and save writes either the table or the default marker under it.
	 */
	private String iOptionName;

	/**
	 * Not bound to any option. When ticked, the empty card replaces the ink table. It is null
	 * unless the options panel was built, so every use checks it first.
	 */
	protected TGC_TCheckBox iAllInks;

	protected TGC_TCheckBox iUseInks;

	/**
	 * The technical and varnish boxes are bound to the HideTechs and HideVarnish options. They
	 * share iTechInksItemListener, which checks each change against the table model.
	 */
	protected TGC_TCheckBox iTechnicalInks;

	protected TGC_TCheckBox iVarnishInks;

	protected TGC_TCheckBox iConvertToCMYK;

	protected TGC_TCheckBox iInksCommonOnTop;

	protected TGC_TCheckBox iSeparateInks;

	/**
	 * Hidden until setMarkChanged(true). update only copies the highlight option into the table
	 * while this is visible.
	 */
	protected BG_TLineBox iHighlightChangesContainer;

	protected TGC_TCheckBox iHighlightChanges;

	private TGC_TParameterContainer iAllInksContainer;

	private TGC_TParameterContainer iUseInksContainer;

	private TGC_TParameterContainer iTechnicalInksContainer;

	private TGC_TParameterContainer iVarnishInksContainer;

	private TGC_TParameterContainer iConvertToCMYKContainer;

	private TGC_TParameterContainer iInksCommonOnTopContainer;

	private TGC_TParameterContainer iSeparateInksContainer;

	/**
	 * Two-line hint about ticket values. It is built hidden and shown only by
	 * setScreeningEditable(true) on an imaging engine.
	 */
	private JPanel iTicketValueIconBox;

	protected JLabel iHighlightIcon;

	protected TGC_TComboBox iPreferredBook;

	protected TGC_TCheckBox iOnlyBook;

	/**
	 * Every method casts this table's model to TGC_InkTableModel, so an overriding
	 * createInkTableModel must keep returning that type.
	 */
	protected TGC_InkTable iInkTable;

	protected TGC_NumericUnitEditField iDefaultRuling;

	protected TGC_NumericUnitEditField iDefaultAngle;

	protected BG_TTextField iDefaultDotshape;

	/**
	 * Visible exactly while allowEmptyDefaults(true) is in force.
	 */
	protected BG_TInfoTextArea iDefaultsHintText;

	private JButton iMoveUp;

	private JButton iMoveDown;

	private JButton iMoveReplacedAuto;

	private JButton iMoveReplacedReset;

	/**
	 * CardLayout holder. It always has the "Inks" card and has "NoInks" only when the options
	 * panel is shown. The first card added is the one CardLayout displays at first.
	 */
	private JPanel iInkTablePanel;

	/**
	 * Half of the condition in isAllowedEmptyDefaults. The other half is an empty ink table.
	 */
	private boolean iEmptyDefaults = false;

	/**
	 * Chooses which branch update uses: inks computed from the job inputs when true, or inks read
	 * from the options through model.update when false.
	 */
	private boolean iInksFromInputs = false;

	/**
	 * Copied from the constructor. When true, update reads and save writes the DefaultInk option,
	 * and createCardInks builds the default fields that setDefault* and getDefault* dereference.
	 */
	private boolean iDefaultValues;

	/**
	 * The listener getters below create each listener once and keep it here, so BGFree can remove
	 * the same instance it added.
	 */
	private OrderListener iOrderListener;

	private ReplaceListener iReplaceListener;

	private DefaultsChangeListener iDefaultsChangeListener;

	private PreferredBookListener iPreferredBookListener;

	private OnlyBookListener iOnlyBookListener;

	private AllInksListener iAllInksListener;

	private UseInksListener iUseInksListener;

	private HighlightListener iHighlightListener;

	/**
	 * Shared by the technical and varnish boxes. Code that rewrites a box's option removes it
	 * first and adds it back afterwards, so those programmatic changes are not handled as user
	 * clicks.
	 */
	private TechnicalInksItemListener iTechInksItemListener;

	/**
	 * Written into the HideTechs option by update when the option is missing and its box is
	 * visible; defaults to FALSE.
	 */
	private Boolean iHideTechsOptionDefault;

	/**
	 * Written into HideVarnish the same way; defaults to TRUE.
	 */
	private Boolean iHideVarnishOptionDefault;

	/**
	 * Reset by each update and shown only when inks come from several inputs with the ink index
	 * ignored.
	 */
	private JLabel iLabelOnlyCommonInks;

	static {
		// Runs once when the class loads, before any constructor reaches the Loc.translate calls
		// on tgc-prefixed keys.
		Loc.addDatabase("tgc");
	}

	/**
	 * Builds a panel with no option source, so iOptionsModel stays null and save does nothing. The
	 * cast to TGF_TAbstractOptionsModel picks the TGF overload, since a bare null would match both
	 * source types. The fixed "PrefBook" name makes the preferred-book combo appear.
	 */
	public TGC_InkPanel(boolean order, boolean books, boolean merge, boolean iDefVal) {
		this((TGF_TAbstractOptionsModel)null, null, "PrefBook", null, false, order, books, merge, false, iDefVal);
	}

	/**
	 * Delegates with no preferred or only-book name and no order buttons. Books are shown.
	 */
	public TGC_InkPanel(TGF_TAbstractOptionsModel aTgfOptions, String aInkSepName, boolean aShowOptions, boolean aShowMerge, boolean aReplaceEnabled, boolean iDefVal) {
		this(aTgfOptions, aInkSepName, (String)null, (String)null, aShowOptions, false, true, aShowMerge, aReplaceEnabled, iDefVal);
	}

	public TGC_InkPanel(TGF_TAbstractOptionsModel aTgfOptions, String aInkSepName, String aPrefBookName, boolean aShowOptions, boolean aShowMerge, boolean iDefVal) {
		this(aTgfOptions, aInkSepName, aPrefBookName, (String)null, aShowOptions, false, true, aShowMerge, false, iDefVal);
	}

	/**
	 * Wraps the TGF options in a TGC_TDefaultInkSelection before building the options model. This
	 * constructor and the other full constructors repeat the same field defaults because each one
	 * initializes the fields itself. Only this constructor makes the panel non-opaque.
	 */
	public TGC_InkPanel(TGF_TAbstractOptionsModel aTgfOptions, String aInkSepName, String aPrefBookName, String aOnlyBookName, boolean aShowOptions, boolean aShowOrder, boolean aShowBooks, boolean aShowMerge, boolean iReplaceEnabled, boolean iDefValues) {
		this.iHideTechsOptionDefault = Boolean.FALSE;
		this.iHideVarnishOptionDefault = Boolean.TRUE;
		this.iLabelOnlyCommonInks = new JLabel();
		this.setOpaque(false);
		this.iTGFOptionsModel = aTgfOptions;
		if(aTgfOptions != null) {
			final TGC_TDefaultInkSelection selection = new TGC_TDefaultInkSelection(aTgfOptions, aInkSepName, aPrefBookName, aOnlyBookName);
			this.iOptionsModel = new TGC_TInkOptionsModel(selection, aInkSepName, aPrefBookName, aOnlyBookName);
		}

		this.iOptionName = aInkSepName;
		this.iDefaultValues = iDefValues;
		this.initialize(aPrefBookName, aOnlyBookName, aShowOptions, aShowOrder, aShowBooks, aShowMerge, iReplaceEnabled, iDefValues);
	}

	public TGC_InkPanel(TGC_IInkSelection aInkSelection, String aInkSepName, boolean aShowOptions, boolean aShowMerge, boolean aReplaceEnabled, boolean iDefVal) {
		this(aInkSelection, aInkSepName, (String)null, (String)null, aShowOptions, false, true, aShowMerge, aReplaceEnabled, iDefVal);
	}

	public TGC_InkPanel(TGC_IInkSelection aInkSelection, String aInkSepName, boolean aShowOptions, boolean aShowMerge, boolean aReplaceEnabled, boolean iDefVal, boolean isImagingEngine) {
		this(aInkSelection, aInkSepName, (String)null, (String)null, aShowOptions, false, true, aShowMerge, aReplaceEnabled, iDefVal, isImagingEngine);
	}

	/**
	 * Same as the TGF form, but takes an ink selection directly and keeps it in iInkSelection for
	 * createCardInks.
	 */
	public TGC_InkPanel(TGC_IInkSelection aInkSelection, String aInkSepName, String aPrefBookName, String aOnlyBookName, boolean aShowOptions, boolean aShowOrder, boolean aShowBooks, boolean aShowMerge, boolean iReplaceEnabled, boolean iDefValues) {
		this.iHideTechsOptionDefault = Boolean.FALSE;
		this.iHideVarnishOptionDefault = Boolean.TRUE;
		this.iLabelOnlyCommonInks = new JLabel();
		this.iInkSelection = aInkSelection;
		if(aInkSelection != null) {
			this.iOptionsModel = new TGC_TInkOptionsModel(aInkSelection, aInkSepName, aPrefBookName, aOnlyBookName);
		}

		this.iOptionName = aInkSepName;
		this.iDefaultValues = iDefValues;
		this.initialize(aPrefBookName, aOnlyBookName, aShowOptions, aShowOrder, aShowBooks, aShowMerge, iReplaceEnabled, iDefValues);
	}

	/**
	 * Adds the imaging-engine flag. The flag is assigned before initialize because the table model
	 * receives it while being created.
	 */
	public TGC_InkPanel(TGC_IInkSelection aInkSelection, String aInkSepName, String aPrefBookName, String aOnlyBookName, boolean aShowOptions, boolean aShowOrder, boolean aShowBooks, boolean aShowMerge, boolean iReplaceEnabled, boolean iDefValues, boolean isImagingEngine) {
		this.iHideTechsOptionDefault = Boolean.FALSE;
		this.iHideVarnishOptionDefault = Boolean.TRUE;
		this.iLabelOnlyCommonInks = new JLabel();
		this.iIsImagingEngine = isImagingEngine;
		this.iInkSelection = aInkSelection;
		if(aInkSelection != null) {
			this.iOptionsModel = new TGC_TInkOptionsModel(aInkSelection, aInkSepName, aPrefBookName, aOnlyBookName);
		}

		this.iOptionName = aInkSepName;
		this.iDefaultValues = iDefValues;
		this.initialize(aPrefBookName, aOnlyBookName, aShowOptions, aShowOrder, aShowBooks, aShowMerge, iReplaceEnabled, iDefValues);
	}

	/**
	 * The options panel is built first because createCardInks reads iAllInks to attach the
	 * public-parameter mouse listener. The "NoInks" card is added only with the options panel, and
	 * that is also the only case where iAllInks or iUseInks exists to switch cards.
	 */
	private void initialize(String aPrefBookName, String aOnlyBookName, boolean aShowOptions, boolean aShowOrder, boolean aShowBooks, boolean aShowMerge, boolean iReplaceEnabled, boolean iDefValues) {
		if(aShowOptions) {
			this.add(this.createOptionsPanel());
		}

		this.iInkTablePanel = new JPanel();
		this.iInkTablePanel.setOpaque(false);
		this.iInkTablePanel.setLayout(new CardLayout());
		if(aShowOptions) {
			this.iInkTablePanel.add(this.createCardNoInks(), "NoInks");
		}

		this.iInkTablePanel.add(this.createCardInks(aShowOptions, aPrefBookName, aOnlyBookName, aShowOrder, aShowBooks, aShowMerge, iReplaceEnabled, iDefValues), "Inks");
		this.add(this.iInkTablePanel, "Vertical");
	}

	/**
	 * All-inks and use-inks get a null model and so are driven only by this panel's listeners. The
	 * other five boxes are bound to option names in iOptionsModel. Each box sits in its own
	 * container in one parameter group, and the containers are what setOptionsVisible and the
	 * enable methods act on.
	 */
	private JPanel createOptionsPanel() {
		BG_TPageBox boxPanel = new BG_TPageBox();
		this.iAllInks = new TGC_TCheckBox(null, Loc.translate("tgc.inkpanel.option.AllInks"), (String)null);
		this.iAllInks.addActionListener(this.getAllInksListener());
		this.iUseInks = new TGC_TCheckBox(null, Loc.translate("tgc.inkpanel.option.UseInks"), (String)null);
		this.iUseInks.addActionListener(this.getUseInksListener());
		this.iTechnicalInks = new TGC_TCheckBox(this.iOptionsModel, Loc.translate("tgc.inkpanel.option.TechnicalInks"), "HideTechs", true);
		this.iTechInksItemListener = new TechnicalInksItemListener();
		this.iTechnicalInks.addItemListener(this.iTechInksItemListener);
		this.iVarnishInks = new TGC_TCheckBox(this.iOptionsModel, Loc.translate("tgc.inkpanel.option.VarnishInks"), "HideVarnish", true);
		this.iVarnishInks.addItemListener(this.iTechInksItemListener);
		this.iConvertToCMYK = new TGC_TCheckBox(this.iOptionsModel, Loc.translate("tgc.inkpanel.option.ToCMYK"), "tocmyk");
		this.iInksCommonOnTop = new TGC_TCheckBox(this.iOptionsModel, Loc.translate("tgc.inkpanel.option.SimilarInksSep"), "CommonOnTop");
		this.iSeparateInks = new TGC_TCheckBox(this.iOptionsModel, Loc.translate("tgc.inkpanel.option.InksSeparated"), "InksOnSeparateFilms");
		TGC_TParameterGroup pg = new TGC_TParameterGroup(true);
		this.iAllInksContainer = new TGC_TParameterContainer(pg, this.iAllInks);
		this.iUseInksContainer = new TGC_TParameterContainer(pg, this.iUseInks);
		this.iTechnicalInksContainer = new TGC_TParameterContainer(pg, this.iTechnicalInks);
		this.iVarnishInksContainer = new TGC_TParameterContainer(pg, this.iVarnishInks);
		this.iConvertToCMYKContainer = new TGC_TParameterContainer(pg, this.iConvertToCMYK);
		this.iInksCommonOnTopContainer = new TGC_TParameterContainer(pg, this.iInksCommonOnTop);
		this.iSeparateInksContainer = new TGC_TParameterContainer(pg, this.iSeparateInks);
		boxPanel.add(this.iAllInksContainer);
		boxPanel.add(this.iUseInksContainer);
		boxPanel.add(this.iTechnicalInksContainer);
		boxPanel.add(this.iVarnishInksContainer);
		boxPanel.add(this.iConvertToCMYKContainer);
		boxPanel.add(this.iInksCommonOnTopContainer);
		boxPanel.add(this.iSeparateInksContainer);
		return boxPanel;
	}

	private JPanel createCardNoInks() {
		JPanel lReturnPanel = new JPanel();
		lReturnPanel.setOpaque(false);
		return lReturnPanel;
	}

	/**
	 * Passes aPrefBookName == null as aShowPrefPaper, and the factory negates it. For example, the
	 * "PrefBook" name gives false here, and the model receives true.
	 */
	private JPanel createCardInks(boolean aShowOptions, String aPrefBookName, String aOnlyBookName, boolean aShowOrder, boolean aShowBooks, boolean aShowMerge, boolean aReplaceEnabled, boolean aShowDefaults) {
		BG_TPageBox aMainPanel = new BG_TPageBox(4);
		if(aShowOptions) {
			aMainPanel.add(BG_TParameterSeparator.createGradientSeparator(), "Horizontal");
		}

		BG_TLineBox labelHolder = new BG_TLineBox(4);
		labelHolder.add(new JLabel(Loc.translate(aShowOrder ? "tgc.inkpanel.table.title.order" : "tgc.inkpanel.table.title.noorder")));
		if(this.iTGFOptionsModel == null && this.iInkSelection != null) {
			this.iInkTable = this.createInkTable(this.iInkSelection, this.iOptionName, aShowBooks, aShowMerge, aPrefBookName == null, aReplaceEnabled);
		} else {
			this.iInkTable = this.createInkTable(this.iTGFOptionsModel, this.iOptionName, aShowBooks, aShowMerge, aPrefBookName == null, aReplaceEnabled);
		}

		TGC_InkTableModel aModel = (TGC_InkTableModel)this.iInkTable.getModel();
		// The combo box is created only when a preferred-book option name exists, so
		// setDefaultPreferredBook, getDefaultPreferredBook and getPreferredBook require one.
		if(aPrefBookName != null) {
			JLabel aPrefLabel = new JLabel(Loc.translate("tgc.inkpanel.preferred.book"));
			LinkedHashMap aBooks = aModel.getBookList();
			Vector names = new Vector(aBooks.keySet());
			// Puts a blank code at index 0 and a blank title at the same index, keeping both lists
			// parallel. For example, books {A → "Alpha"} give names ["", "A"] and titles [" ",
			// "Alpha"].
			names.add(0, "");
			ArrayList titles = new ArrayList(names.size());
			titles.add(" ");
			titles.addAll(aBooks.values());
			this.iPreferredBook = new TGC_TComboBox(this.iOptionsModel, aPrefBookName, names, (String[])titles.toArray(new String[titles.size()]));
			this.iPreferredBook.addActionListener(this.getPreferredBookListener());
			labelHolder.add(Box.createHorizontalStrut(30));
			labelHolder.add(Box.createHorizontalGlue());
			labelHolder.add(aPrefLabel);
			labelHolder.add(this.iPreferredBook, "None");
			// The only-book box exists only when both a preferred-book name and an only-book name
			// are given.
			if(aOnlyBookName != null) {
				this.iOnlyBook = new TGC_TCheckBox(this.iOptionsModel, Loc.translate("tgc.inkpanel.only.book"), aOnlyBookName);
				this.iOnlyBook.addChangeListener(this.getOnlyBookListener());
				labelHolder.add(this.iOnlyBook);
			}
		}

		aMainPanel.add(labelHolder, "Horizontal");
		// Lets this panel react when the user picks an ink in a disabled technical or varnish row.
		aModel.addListener(new InkTableModelListener());
		// Registered only with order buttons, because the selection listener dereferences iMoveUp
		// and iMoveDown.
		if(aShowOrder) {
			this.iInkTable.getSelectionModel().addListSelectionListener(new InkModelSelectionListener());
		}

		// Clicks on the all-inks box reach the publishable that the table exposes as a client
		// property, if one is set.
		if(this.iAllInks != null) {
			TGFS_IPublishable aPublishable = (TGFS_IPublishable)this.iInkTable.getClientProperty("Publishable");
			if(aPublishable != null) {
				TGFS_TPublicParameterMouseListener pml = new TGFS_TPublicParameterMouseListener(aPublishable);
				this.iAllInks.addMouseListener(pml);
			}
		}

		JScrollPane scrollPane = new BG_TScrollPane(this.iInkTable);
		scrollPane.setPreferredSize(new Dimension(300, 180));
		aMainPanel.add(scrollPane);
		// Hidden here and managed by update, which decides per call whether inputs are merged.
		this.iLabelOnlyCommonInks.setText(Loc.translate("tgc.inkpanel.onlycommon"));
		this.iLabelOnlyCommonInks.setVisible(false);
		aMainPanel.add(this.iLabelOnlyCommonInks, "Horizontal");
		this.iHighlightChanges = new TGC_TCheckBox(this.iOptionsModel, Loc.translate("tgc.inkpanel.highlight.changes"), "HighlightChanges");
		this.iHighlightChanges.addActionListener(this.getHighlightListener());
		// Starts ticked and opts out of public-parameter support. The container stays hidden until
		// setMarkChanged(true).
		this.iHighlightChanges.setSelected(true);
		this.iHighlightChanges.setAllowPublicParameterSupport(false);
		this.iHighlightIcon = new JLabel();
		this.iHighlightIcon.setIcon(TGC_InkTable.HIGHLIGHT_ASTERISK);
		this.iHighlightIcon.setVisible(false);
		this.iHighlightChangesContainer = new BG_TLineBox();
		this.iHighlightChangesContainer.add(this.iHighlightChanges);
		this.iHighlightChangesContainer.add(this.iHighlightIcon);
		this.iHighlightChangesContainer.setVisible(false);
		aMainPanel.add(this.iHighlightChangesContainer, "Horizontal");

		// Ticket Value Icon Box
		final JLabel ticketvalues = new JLabel();
		ticketvalues.setBorder(BorderFactory.createEmptyBorder(5,  0, 5, 0));
		ticketvalues.setText(Loc.translate("tgc.inkpanel.ticketvalues"));
		ticketvalues.setHorizontalTextPosition(SwingConstants.RIGHT);
		ticketvalues.setIcon(new BG_TImageIcon("info_outline_small"));

		final JLabel ticketValuesDescription = new JLabel(Loc.translate("tgc.inkpanel.customvalues"));

		iTicketValueIconBox = new JPanel();
		final GridLayout layout = new GridLayout(2, 1);
		// A negative vertical gap equal to the font size pulls the description up under the title
		// line. For example, a 12-point font gives a gap of −12.
		layout.setVgap(-ticketValuesDescription.getFont().getSize());
		iTicketValueIconBox.setLayout(layout);
		iTicketValueIconBox.add(ticketvalues, BorderLayout.NORTH);

		// Indents the description by the icon width plus 5, so it lines up with the title text
		// after the icon. For example, a 16-pixel icon gives a 21-pixel left inset.
		final int iconOffset = ticketvalues.getIcon().getIconWidth() + 5;
		ticketValuesDescription.setBorder(new EmptyBorder(0, iconOffset, 0, 0));
		iTicketValueIconBox.add(ticketValuesDescription);

		iTicketValueIconBox.setVisible(false);

		aMainPanel.add(iTicketValueIconBox, "Horizontal");

		// Records whether any button row was added, so a separator goes before the defaults only
		// when something sits above them.
		boolean lButtonsVisible = false;
		if(aReplaceEnabled) {
			this.iMoveReplacedAuto = new BG_TButton(Loc.translate("tgc.inkpanel.MergeSimilarInks"));
			this.iMoveReplacedAuto.setActionCommand("AUTO");
			this.iMoveReplacedAuto.addActionListener(this.getReplaceListener());

			this.iMoveReplacedReset = new BG_TButton(Loc.translate("tgc.inkpanel.ResetMerging"));
			this.iMoveReplacedReset.setActionCommand("RESET");
			this.iMoveReplacedReset.addActionListener(this.getReplaceListener());

			BG_TLineBox hPanel = new BG_TLineBox(4);
			hPanel.add(Box.createGlue());
			hPanel.add(this.iMoveReplacedAuto);
			hPanel.add(this.iMoveReplacedReset);
			aMainPanel.add(hPanel);
			lButtonsVisible = true;
		}

		if(aShowOrder) {
			this.iMoveUp = new BG_TButton(Loc.translate("tgc.inkpanel.order.move.up"));
			this.iMoveUp.setActionCommand("UP");
			// Starts disabled. InkModelSelectionListener enables the move buttons once a row is
			// selected.
			this.iMoveUp.setEnabled(false);
			this.iMoveUp.addActionListener(this.getOrderListener());

			this.iMoveDown = new BG_TButton(Loc.translate("tgc.inkpanel.order.move.down"));
			this.iMoveDown.setActionCommand("DOWN");
			this.iMoveDown.setEnabled(false);
			this.iMoveDown.addActionListener(this.getOrderListener());

			BG_TLineBox horPanel = new BG_TLineBox(4);
			horPanel.add(Box.createHorizontalGlue());
			horPanel.add(this.iMoveUp);
			horPanel.add(this.iMoveDown);
			aMainPanel.add(horPanel);
			lButtonsVisible = true;
		}

		// aShowDefaults is the constructor's iDefValues. Without it the default fields are never
		// created.
		if(aShowDefaults) {
			if(lButtonsVisible) {
				aMainPanel.add(BG_TParameterSeparator.createGradientSeparator());
			}

			aMainPanel.add(this.createDefaultsPanel());
		}

		return aMainPanel;
	}

	/**
	 * Ruling is limited to 1–1000 lpi and angle to 0–1000 degrees. All three fields feed one
	 * DefaultsChangeListener: the numeric fields through change events, and the dotshape field
	 * through its action event, which a text field raises on Enter.
	 */
	private JPanel createDefaultsPanel() {
		this.iDefaultRuling = new TGC_NumericUnitEditField(null, null, Loc.translate("tgc.inkpanel.defaults.ruling"), TGC_NumericUnitEditField.UNITSET_RULING, "lpi");
		this.iDefaultRuling.setMin(1);
		this.iDefaultRuling.setMax(1000);
		this.iDefaultRuling.addEditChangeListener(this.getDefaultsChangeListener());
		this.iDefaultAngle = new TGC_NumericUnitEditField(null, null, Loc.translate("tgc.inkpanel.defaults.angle"), TGC_NumericUnitEditField.UNITSET_ANGLE, "degree");
		this.iDefaultAngle.setMin(0.0D);
		this.iDefaultAngle.setMax(1000.0D);
		this.iDefaultAngle.addEditChangeListener(this.getDefaultsChangeListener());
		this.iDefaultDotshape = new BG_TTextField();
		this.iDefaultDotshape.setColumns(5);
		this.iDefaultDotshape.setText("");
		this.iDefaultDotshape.setMinimumSize(this.iDefaultDotshape.getPreferredSize());
		this.iDefaultDotshape.addActionListener(this.getDefaultsChangeListener());
		this.iDefaultsHintText = new BG_TInfoTextArea();
		this.iDefaultsHintText.setText(Loc.translate("tgc.inkpanel.defaults.hint"));
		this.iDefaultsHintText.setVisible(false);
		BG_TLineBox dotshapePanel = new BG_TLineBox(this.iDefaultRuling.getHGap());
		dotshapePanel.add(new JLabel(Loc.translate("tgc.inkpanel.defaults.dotshape")));
		dotshapePanel.add(this.iDefaultDotshape);
		BG_TLineBox freqPanel = new BG_TLineBox();
		freqPanel.add(this.iDefaultRuling);
		freqPanel.add(this.iDefaultAngle);
		freqPanel.add(dotshapePanel);
		BG_TPageBox leftPanel = new BG_TPageBox(6);
		leftPanel.add(new JLabel(Loc.translate("tgc.inkpanel.defaults")), "Horizontal");
		leftPanel.add(freqPanel, "Horizontal");
		leftPanel.add(this.iDefaultsHintText, "Horizontal");
		return leftPanel;
	}

	/**
	 * Protected factory, so subclasses can supply their own model. It receives the negated
	 * aShowPrefPaper and the imaging-engine flag.
	 */
	protected TGC_InkTableModel createInkTableModel(TGF_IOptions aOptions, String aOptionName, boolean aShowBooks, boolean aShowMerge, boolean aShowPrefPaper, boolean iReplacedEnabled) {
		return new TGC_InkTableModel(aOptions, aOptionName, aShowBooks, aShowMerge, !aShowPrefPaper, iReplacedEnabled, this.iIsImagingEngine);
	}

	protected TGC_InkTable createInkTable(TGF_IOptions aOptions, String aOptionName, boolean aShowBooks, boolean aShowMerge, boolean aShowPrefPaper, boolean iReplacedEnabled) {
		return new TGC_InkTable(this.createInkTableModel(aOptions, aOptionName, aShowBooks, aShowMerge, aShowPrefPaper, iReplacedEnabled));
	}

	/**
	 * Overload for an ink-selection source, with the same argument handling as the TGF version.
	 */
	protected TGC_InkTableModel createInkTableModel(TGC_IInkSelection aInkSelection, String aOptionName, boolean aShowBooks, boolean aShowMerge, boolean aShowPrefPaper, boolean iReplacedEnabled) {
		return new TGC_InkTableModel(aInkSelection, aOptionName, aShowBooks, aShowMerge, !aShowPrefPaper, iReplacedEnabled, this.iIsImagingEngine);
	}

	protected TGC_InkTable createInkTable(TGC_IInkSelection aInkSelection, String aOptionName, boolean aShowBooks, boolean aShowMerge, boolean aShowPrefPaper, boolean iReplacedEnabled) {
		return new TGC_InkTable(this.createInkTableModel(aInkSelection, aOptionName, aShowBooks, aShowMerge, aShowPrefPaper, iReplacedEnabled));
	}

	/**
	 * Removes the listeners added to the order buttons, book controls, all/use-inks boxes and
	 * highlight box, and nulls those fields. Later calls then skip the blocks guarded by these
	 * fields, such as the all-inks handling in update.
	 */
	public void BGFree() {
		if(this.iMoveUp != null) {
			this.iMoveUp.removeActionListener(this.iOrderListener);
			this.iMoveUp = null;
		}

		if(this.iMoveDown != null) {
			this.iMoveDown.removeActionListener(this.iOrderListener);
			this.iMoveDown = null;
		}

		if(this.iPreferredBook != null) {
			this.iPreferredBook.removeActionListener(this.iPreferredBookListener);
			this.iPreferredBook = null;
		}

		if(this.iOnlyBook != null) {
			this.iOnlyBook.removeChangeListener(this.iOnlyBookListener);
			this.iOnlyBook = null;
		}

		if(this.iAllInks != null) {
			this.iAllInks.removeActionListener(this.iAllInksListener);
			this.iAllInks = null;
		}

		if(this.iUseInks != null) {
			this.iUseInks.removeActionListener(this.iUseInksListener);
			this.iUseInks = null;
		}

		if(this.iHighlightChanges != null) {
			this.iHighlightChanges.removeActionListener(this.iHighlightListener);
			this.iHighlightChanges = null;
		}

	}

	public void setAllowPublicParameterSupport(boolean aSupportPublicParameter) {
		this.iInkTable.setAllowPublicParameterSupport(aSupportPublicParameter);
	}

	public boolean isInksFromInputs() {
		return this.iInksFromInputs;
	}

	public void setInksFromInputs(boolean aInksFromInputs) {
		this.iInksFromInputs = aInksFromInputs;
	}

	/**
	 * Shorter forms treat varnish and use-inks as hidden.
	 */
	public void setOptionsVisible(boolean aTechInks, boolean aToCmyk, boolean aCommonOnTop, boolean aInksSeparated) {
		this.setOptionsVisible(aTechInks, aToCmyk, aCommonOnTop, aInksSeparated, false);
	}

	public void setOptionsVisible(boolean aTechInks, boolean aToCmyk, boolean aCommonOnTop, boolean aInksSeparated, boolean aVarnishInks) {
		this.setOptionsVisible(aTechInks, aToCmyk, aCommonOnTop, aInksSeparated, aVarnishInks, false);
	}

	/**
	 * Each option box's container is shown or hidden, and its public-parameter support follows the
	 * same flag. With the technical box visible, technical rows are enabled to match its state;
	 * with it hidden, all technical rows are enabled.
	 */
	public void setOptionsVisible(boolean aTechInks, boolean aToCmyk, boolean aCommonOnTop, boolean aInksSeparated, boolean aVarnishInks, boolean aUseInks) {
		if(this.iTechnicalInks != null) {
			this.iTechnicalInksContainer.setVisible(aTechInks);
			this.iTechnicalInks.setAllowPublicParameterSupport(aTechInks);
			TGC_InkTableModel model = (TGC_InkTableModel)this.iInkTable.getModel();
			if(aTechInks) {
				model.setRowsEnabled(this.iTechnicalInks.isSelected(), EInkType.TECHNICAL);
			} else {
				model.setRowsEnabled(true, EInkType.TECHNICAL);
			}
		}

		if(this.iVarnishInks != null) {
			this.iVarnishInksContainer.setVisible(aVarnishInks);
			this.iVarnishInks.setAllowPublicParameterSupport(aVarnishInks);
		}

		if(this.iConvertToCMYK != null) {
			this.iConvertToCMYKContainer.setVisible(aToCmyk);
			this.iConvertToCMYK.setAllowPublicParameterSupport(aToCmyk);
		}

		if(this.iInksCommonOnTop != null) {
			this.iInksCommonOnTopContainer.setVisible(aCommonOnTop);
			this.iInksCommonOnTop.setAllowPublicParameterSupport(aCommonOnTop);
		}

		if(this.iSeparateInks != null) {
			this.iSeparateInksContainer.setVisible(aInksSeparated);
			this.iSeparateInks.setAllowPublicParameterSupport(aInksSeparated);
		}

		if(this.iUseInks != null) {
			this.iUseInksContainer.setVisible(aUseInks);
			this.iUseInks.setAllowPublicParameterSupport(aUseInks);
		}

		// Showing the use-inks box hides the all-inks box. A call with aUseInks false leaves the
		// all-inks container as it is.
		if(aUseInks && this.iAllInksContainer != null) {
			this.iAllInksContainer.setVisible(false);
		}

	}

	public void setPrintingMethodVisible(boolean aPrintingEnabled) {
		TGC_InkTableModel model = (TGC_InkTableModel)this.iInkTable.getModel();
		// The printing method column is toggled, then a structure change is fired so the table
		// rebuilds its header and columns.
		model.setColumnVisible(TGC_InkTableModel.PRINTING_METHOD, aPrintingEnabled);
		model.fireTableStructureChanged();
		this.iInkTable.updateHeaderAndColumns();
	}

	/**
	 * Acts on the container so that the whole row is enabled or disabled. It does nothing when
	 * there is no options panel.
	 */
	public void setSeparateInksEnabled(boolean aSeparateInksEnabled) {
		if(this.iSeparateInks != null) {
			this.iSeparateInksContainer.setEnabled(aSeparateInksEnabled);
		}

	}

	public void setCommonOnTopEnabled(boolean aCommonOnTopEnabled) {
		if(this.iInksCommonOnTop != null) {
			this.iInksCommonOnTopContainer.setEnabled(aCommonOnTopEnabled);
		}

	}

	/**
	 * An infinite angle marks an empty value. It is kept only while isAllowedEmptyDefaults holds.
	 * For example, −∞ with three inks in the table becomes 45.
	 */
	public void setDefaultAngle(double aAngle) {
		if(!this.isAllowedEmptyDefaults() && Double.isInfinite(aAngle)) {
			aAngle = 45.0D;
		}

		this.iDefaultAngle.setValue(aAngle);
	}

	/**
	 * Same rule for ruling. For example, −∞ with a non-empty table is stored as 120.
	 */
	public void setDefaultRuling(double aRuling) {
		if(!this.isAllowedEmptyDefaults() && Double.isInfinite(aRuling)) {
			aRuling = 120.0D;
		}

		this.iDefaultRuling.setValue(aRuling);
	}

	public void setDefaultDotshape(String aDotshape) {
		this.iDefaultDotshape.setText(aDotshape);
	}

	public void setDefaultPreferredBook(String aBookCode) {
		this.iPreferredBook.setSelectedItem(aBookCode);
	}

	/**
	 * Applies the same fallback on read, so an empty field reads back as 45 once the table has
	 * inks.
	 */
	public double getDefaultAngle() {
		double angle = this.iDefaultAngle.getValue().doubleValue();
		if(!this.isAllowedEmptyDefaults() && Double.isInfinite(angle)) {
			angle = 45.0D;
		}

		return angle;
	}

	public double getDefaultRuling() {
		double ruling = this.iDefaultRuling.getValue().doubleValue();
		if(!this.isAllowedEmptyDefaults() && Double.isInfinite(ruling)) {
			ruling = 120.0D;
		}

		return ruling;
	}

	public String getDefaultDotshape() {
		return this.iDefaultDotshape.getText();
	}

	public String getDefaultPreferredBook() {
		return (String)this.iPreferredBook.getSelectedItem();
	}

	/**
	 * The hint text shows whenever empty defaults are allowed, even though they take effect only
	 * with an empty table.
	 */
	public void allowEmptyDefaults(boolean aAllowEmptyDefaults) {
		this.iEmptyDefaults = aAllowEmptyDefaults;
		this.iDefaultsHintText.setVisible(this.iEmptyDefaults);
	}

	/**
	 * Both conditions must hold. For example, with the flag true but two inks in the table, the
	 * result is false and the setters substitute 45 or 120.
	 */
	public boolean isAllowedEmptyDefaults() {
		TGC_InkTableModel model = (TGC_InkTableModel)this.iInkTable.getModel();
		return this.iEmptyDefaults && model.getInkCount() == 0;
	}

	public void setMaxNrInks(int aMaxNrInks) {
		((TGC_InkTableModel)this.iInkTable.getModel()).setMaxNrInks(aMaxNrInks);
	}

	public void setInkBookEditable(boolean aEditable) {
		((TGC_InkTableModel)this.iInkTable.getModel()).setInkBookEditable(aEditable);
	}

	public void setInkEditable(boolean aInkEditable) {
		((TGC_InkTableModel)this.iInkTable.getModel()).setInkEditable(aInkEditable);
	}

	/**
	 * On an imaging engine, true shows the ticket value box and false hides the screening columns.
	 * This method never hides the box again.
	 */
	public void setScreeningEditable(boolean aScreeningEditable) {
		((TGC_InkTableModel)this.iInkTable.getModel()).setScreeningEditable(aScreeningEditable);
		if(iIsImagingEngine) 
		{
			if(aScreeningEditable)
				iTicketValueIconBox.setVisible(true);
			else
				iInkTable.hideScreeningColumns();
		}
	}

	public void setInkTypeEditable(boolean aInkTypeEditable) {
		((TGC_InkTableModel)this.iInkTable.getModel()).setInkTypeEditable(aInkTypeEditable);
	}

	public void setInkSelectable(boolean aSelectable) {
		((TGC_InkTableModel)this.iInkTable.getModel()).setInkSelectable(aSelectable);
	}

	public void setInkSelectionMode(EInkSelectionMode aMode) {
		((TGC_InkTableModel)this.iInkTable.getModel()).setInkSelectionMode(aMode);
	}

	public void setMergeColEditable(boolean aMergeEditable) {
		((TGC_InkTableModel)this.iInkTable.getModel()).setMergeColEditable(aMergeEditable);
	}

	/**
	 * Requires the default fields, that is, a panel built with default values.
	 */
	public void setDefaultsEditable(boolean aDefaultsEditable) {
		this.iDefaultAngle.setEnabled(aDefaultsEditable);
		this.iDefaultRuling.setEnabled(aDefaultsEditable);
		this.iDefaultDotshape.setEnabled(aDefaultsEditable);
	}

	public void setIsLicensed(boolean aIsLicensed) {
		((TGC_InkTableModel)this.iInkTable.getModel()).setIsLicensed(aIsLicensed);
	}

	public void setAngle(Double aAngle) {
		((TGC_InkTableModel)this.iInkTable.getModel()).setAngle(aAngle);
	}

	public void setRuling(Double aLPI) {
		((TGC_InkTableModel)this.iInkTable.getModel()).setRuling(aLPI);
	}

	public void setDotshape(String aDotshape) {
		((TGC_InkTableModel)this.iInkTable.getModel()).setDotshape(aDotshape);
	}

	public void setDotShapeEditable(boolean aDotShapeEnabled) {
		((TGC_InkTableModel)this.iInkTable.getModel()).setDotShapeEditable(aDotShapeEnabled);
	}

	public void setIgnoreInkIndex(boolean aIgnoreInkIndex) {
		((TGC_InkTableModel)this.iInkTable.getModel()).setIgnoreInkIndex(aIgnoreInkIndex);
	}

	public void setPreferredBook(String aBook) {
		((TGC_InkTableModel)this.iInkTable.getModel()).setPreferredBook(aBook);
	}

	public String getPreferredBook() {
		return (String)this.iPreferredBook.getSelectedItem();
	}

	/**
	 * Also gates update's copying of the highlight option into the table.
	 */
	public void setMarkChanged(boolean aMarkChanged) {
		this.iHighlightChangesContainer.setVisible(aMarkChanged);
	}

	public void addPlugin(TGC_IInkPlugIn aPlugIn) {
		((TGC_InkTableModel)this.iInkTable.getModel()).addPlugin(aPlugIn);
	}

	public void setMergeType(EMergeType aMergeType) {
		((TGC_InkTableModel)this.iInkTable.getModel()).setMergeType(aMergeType);
	}

	/**
	 * Uses the chain inputs of the options model's ink selection, so it requires an option source.
	 */
	public void update() {
		this.update(this.iOptionsModel.getInkSelection().getChainInputs());
	}

	/**
	 * Steps run in order: option boxes, then book controls, then the table's inks, then the
	 * defaults. The defaults come after the table because isAllowedEmptyDefaults depends on the
	 * ink count that the table calculation sets.
	 */
	public void update(BG_TFileInfo[] aFileInfos) {
		if(this.iAllInks != null) {
			// All-inks is enabled only with at least one input. A stored option that is null or
			// equal to the default marker counts as all inks. With no inputs the box is forced on,
			// and the table card then shows only when the box is clear.
			this.iAllInksContainer.setEnabled(aFileInfos != null && aFileInfos.length > 0);
			if(this.iAllInksContainer.isEnabled()) {
				Object value = this.iOptionsModel.getOption(this.iOptionName);
				this.iAllInks.setSelected(value == null || AT_IOptionNames.sDefaultInkSelection.equals(value));
			} else {
				this.iAllInks.setSelected(true);
			}

			this.setInksVisible(!this.iAllInks.isSelected());
		}

		if(this.iTechnicalInks != null) {
			// Writes the hide default only when the box is visible and the option is unset, so an
			// explicit stored value is never overwritten. The box's update then reads the option
			// back.
			if(this.iTechnicalInksContainer.isVisible() && this.iOptionsModel.getOption("HideTechs") == null) {
				this.iOptionsModel.setOption("HideTechs", this.iHideTechsOptionDefault);
			}

			this.iTechnicalInks.update();
		}

		if(this.iVarnishInks != null) {
			if(this.iVarnishInksContainer.isVisible() && this.iOptionsModel.getOption("HideVarnish") == null) {
				this.iOptionsModel.setOption("HideVarnish", this.iHideVarnishOptionDefault);
			}

			this.iVarnishInks.update();
		}

		if(this.iConvertToCMYK != null) {
			this.iConvertToCMYK.update();
		}

		if(this.iInksCommonOnTop != null) {
			this.iInksCommonOnTop.update();
		}

		if(this.iSeparateInks != null) {
			this.iSeparateInks.update();
		}

		if(this.iPreferredBook != null) {
			this.iPreferredBook.update();
			// If the stored book matches no item, the first item, which is the blank entry, is
			// selected.
			if(this.iPreferredBook.getSelectedIndex() < 0 && this.iPreferredBook.getItemCount() > 0) {
				this.iPreferredBook.setSelectedIndex(0);
			}
		}

		if(this.iHighlightChangesContainer.isVisible()) {
			this.iHighlightChanges.update();
			this.iInkTable.setMarkChanged(this.iHighlightChanges.isSelected());
			this.iHighlightIcon.setVisible(this.iHighlightChanges.isSelected());
		}

		if(this.iOnlyBook != null) {
			this.iOnlyBook.update();
		}

		TGC_InkTableModel model = (TGC_InkTableModel)this.iInkTable.getModel();
		this.iLabelOnlyCommonInks.setText(Loc.translate("tgc.inkpanel.onlycommon"));
		this.iLabelOnlyCommonInks.setVisible(false);
		// With ignored ink index, inks are calculated leniently across inputs. Otherwise
		// calculateJobInksStrictly must succeed before ticket values are applied.
		if(this.iInksFromInputs) {
			if(model.isIgnoreInkIndex()) {
				// Shown only for more than one input. Above 50 inputs the text changes to the
				// too-many-inputs message with 50. For example, 60 inputs show that message, and 2
				// inputs show the only-common text.
				if(aFileInfos != null && aFileInfos.length > 1) {
					if(aFileInfos.length > 50) {
						this.iLabelOnlyCommonInks.setText(Loc.translate("tgc.inkpanel.toomanyinputs", new Object[]{Integer.valueOf(50)}));
					}

					this.iLabelOnlyCommonInks.setVisible(true);
				}

				model.calculateJobInks(aFileInfos);
				model.ticket2JobInks();
			} else {
				boolean success = false;

				// An exception is printed and handled like a failed calculation.
				try {
					success = model.calculateJobInksStrictly(aFileInfos);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if(success) {
					model.ticket2JobInks();
				} else if(this.iAllInks != null) {
					this.iAllInksContainer.setEnabled(false);
					this.iAllInks.setSelected(true);
					this.setInksVisible(false);
				}
			}
		} else {
			model.update();
		}

		if(this.iOptionsModel == null) {
			return;
		}
		
		Object inkSepOption = this.iOptionsModel.getOption(this.iOptionName);

		// Default values: angle, ruling, dotshape.
		if(this.iDefaultValues) {
			Hashtable table;
			Object o;
			
			// First, try the DefaultInk option.
			table = (Hashtable)this.iOptionsModel.getOption("DefaultInk");
			// The text "-INF" marks an empty value and becomes negative infinity; any other value
			// is cast to Double. The setters may turn infinity into 45 or 120, so the model gets
			// the getters' results rather than the raw option values.
			if(table != null) {
				o = table.get("Angle");
				this.setDefaultAngle("-INF".equals(o)?Double.NEGATIVE_INFINITY:((Double)o).doubleValue());
				
				o = table.get("LPI");
				this.setDefaultRuling("-INF".equals(o)?Double.NEGATIVE_INFINITY:((Double)o).doubleValue());
				
				this.setDefaultDotshape((String)table.get("Dotshape"));
				
				model.setDefaultAngle(this.getDefaultAngle());
				model.setDefaultRuling(this.getDefaultRuling());
				model.setDefaultDotshape(this.getDefaultDotshape());
			}

			// Second, try the Default entry of the ink separation option hashtable.
			else if(inkSepOption instanceof Hashtable) {
				Hashtable htable = (Hashtable)inkSepOption;
				
				Vector defInk = (Vector)htable.get("Default");
				if(defInk != null) {
					o = defInk.elementAt(0);
					this.setDefaultAngle("-INF".equals(o)?Double.NEGATIVE_INFINITY:((Double)o).doubleValue());
					
					o = defInk.elementAt(1);
					this.setDefaultRuling("-INF".equals(o)?Double.NEGATIVE_INFINITY:((Double)o).doubleValue());

					if(defInk.size() > 2) {
						this.setDefaultDotshape((String)defInk.elementAt(2));
					} else {
						this.setDefaultDotshape("");
					}
					
					model.setDefaultAngle(this.getDefaultAngle());
					model.setDefaultRuling(this.getDefaultRuling());
					model.setDefaultDotshape(this.getDefaultDotshape());
				}
			}
		}
	}

	/**
	 * The ink table is persisted only when there is no all-inks box or it is clear. With askUser,
	 * the dialog hides Cancel, and any answer other than YES stores the default marker instead.
	 * Without askUser, screening is saved whenever the model allows screening edits.
	 */
	public void save(boolean askUser) {
		if (this.iOptionsModel == null) {
			return;
		}

		boolean persistInkSelection = this.iAllInks == null || !this.iAllInks.isSelected();
		boolean isScreening = ((TGC_InkTableModel) this.iInkTable.getModel()).isScreeningEditable();

		if(askUser && persistInkSelection) {
			final Window window = SwingUtilities.getWindowAncestor(this);
			final BG_TSaveChangesAlertDialog dialog = new BG_TSaveChangesAlertDialog(window);
			dialog.setMessage(Loc.translate("tgc.question.saveinkselection"));
			dialog.setInfo("");

			JCheckBox chkSaveScreening = null;
			// The screening box appears only when screening is editable and starts unticked. A YES
			// without ticking it saves the table without screening.
			if (isScreening) {
				chkSaveScreening = new JCheckBox(Loc.translate("tgc.caption.includescreening"));
				chkSaveScreening.setBorder(BorderFactory.createEmptyBorder());
				chkSaveScreening.setSelected(false);
				JPanel optionalContent = new JPanel();
				optionalContent.setOpaque(false);
				optionalContent.setLayout(new BorderLayout());
				optionalContent.add(chkSaveScreening, BorderLayout.NORTH);
				dialog.setOptionalContent(optionalContent);
			} 

			dialog.getCancelButton().setVisible(false);
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);

			final BG_TOptionPane.Option selected = dialog.getOption();
			persistInkSelection = BG_TOptionPane.Option.YES.equals(selected);
			if(chkSaveScreening != null)
				isScreening = chkSaveScreening.isSelected();
		}

		this.save(persistInkSelection, isScreening);
	}

	/**
	 * Without an all-inks box this saves with no dialog. With one, the user is asked only when the
	 * options model persists the ticket.
	 */
	public void save() {
		if (this.iOptionsModel == null) {
			return;
		}

		if (this.iAllInks == null) {
			this.save(false);
		} else {
			this.save(this.iOptionsModel.isPersistingTicket());
		}

	}

	/**
	 * Writes either the table, through the model's save, or the default marker under iOptionName.
	 * Defaults are stored in a DefaultInk hashtable, with infinity written as "-INF", which is the
	 * form update parses back.
	 */
	private void save(boolean persistInkSelection, boolean isScreening) {
		if (this.iOptionsModel == null) {
			return;
		}
		
		if (persistInkSelection) {
			((TGC_InkTableModel) this.iInkTable.getModel()).save(isScreening);
		} else {
			this.iOptionsModel.setOption(this.iOptionName, AT_IOptionNames.sDefaultInkSelection);
		}

		if(this.iDefaultValues) {
			final Hashtable inkDefaultOptions = new Hashtable();
			
			double angle = this.getDefaultAngle();
			inkDefaultOptions.put("Angle", Double.isInfinite(angle)?"-INF":Double.valueOf(angle));
			
			double lpi = this.getDefaultRuling();
			inkDefaultOptions.put("LPI", Double.isInfinite(lpi)?"-INF":Double.valueOf(lpi));
			
			inkDefaultOptions.put("Dotshape", this.getDefaultDotshape());
			
			this.iOptionsModel.setOption("DefaultInk", inkDefaultOptions);
		}
	}

	/**
	 * Builds a pseudo ink named "All" that carries the preferred book and any defaults that are
	 * set, and puts it first as row {TRUE, wrapper}. For example, table rows [r1, r2] come back as
	 * [All, r1, r2].
	 */
	private Vector<Object[]> addDefault(Vector<Object[]> aInks) {
		Vector inks = new Vector();
		J_TInkWrapper aw_def = new J_TInkWrapper();
		aw_def.setColorName("All");
		if(this.iPreferredBook != null && this.iPreferredBook.getSelectedItem() != null) {
			aw_def.setColorBook((String)this.iPreferredBook.getSelectedItem());
		}

		double angle = this.getDefaultAngle();
		if(!Double.isInfinite(angle)) {
			aw_def.setAngle(angle);
		}

		double ruling = this.getDefaultRuling();
		if(!Double.isInfinite(ruling)) {
			aw_def.setFrequency(ruling);
		}

		String dots = this.getDefaultDotshape();
		if(dots != null && dots.length() > 0) {
			aw_def.setSpotFunction(dots);
		}

		Object[] row = new Object[]{Boolean.TRUE, aw_def};
		inks.add(row);
		Iterator it = aInks.iterator();

		while(it.hasNext()) {
			Object[] rr = (Object[])it.next();
			inks.add(rr);
		}

		return inks;
	}

	/**
	 * If the use-inks box exists, is visible and is clear, the result is an empty vector with no
	 * "All" row. In every other case it is the "All" row followed by the table's inks.
	 */
	public Vector<Object[]> getInks() {
		return this.iUseInks != null && this.iUseInksContainer.isVisible()?(!this.iUseInks.isSelected()?new Vector():this.addDefault(((TGC_InkTableModel)this.iInkTable.getModel()).getInks())):this.addDefault(((TGC_InkTableModel)this.iInkTable.getModel()).getInks());
	}

	/**
	 * Reverses addDefault. Each "All" row is removed and its book, ruling, angle and dotshape go
	 * to the default fields; an invalid frequency or angle is passed as −∞ so the setters apply
	 * their fallback. Each row must hold a J_TInkWrapper at index 1.
	 */
	private Vector<Object[]> checkDefault(Vector<Object[]> aInks) {
		Vector inks = new Vector();
		Iterator it = aInks.iterator();

		while(it.hasNext()) {
			Object[] inkRow = (Object[])it.next();
			J_TInkWrapper aw = (J_TInkWrapper)inkRow[1];
			if("All".equals(aw.getColorName())) {
				if(this.iPreferredBook != null && aw.getColorBook() != null) {
					this.iPreferredBook.setSelectedItem(aw.getColorBook());
				}

				this.setDefaultRuling(aw.isValidFrequency()?aw.getFrequency():Double.NEGATIVE_INFINITY);
				this.setDefaultAngle(aw.isValidAngle()?aw.getAngle():Double.NEGATIVE_INFINITY);
				this.setDefaultDotshape(aw.getSpotFunction());
			} else {
				inks.add(inkRow);
			}
		}

		return inks;
	}

	/**
	 * The use-inks box is ticked exactly when the vector is non-empty. An empty vector therefore
	 * hides the table card. The table then receives the rows without any "All" row.
	 */
	public void setInks(Vector<Object[]> aInks) {
		if(this.iUseInks != null) {
			this.iUseInksContainer.setEnabled(true);
			this.iUseInks.setSelected(!aInks.isEmpty());
			this.setInksVisible(this.iUseInks.isSelected());
		}

		((TGC_InkTableModel)this.iInkTable.getModel()).setInks(this.checkDefault(aInks));
	}

	public void setDisabledInks(int aNr) {
		((TGC_InkTableModel)this.iInkTable.getModel()).setDisabledRows(aNr);
	}

	/**
	 * Read by update only when HideTechs is missing and its box is visible.
	 */
	public void setHideTechsOptionDefault(boolean aHide) {
		this.iHideTechsOptionDefault = aHide;
	}

	public void setHideVarnishOptionDefault(boolean aHide) {
		this.iHideVarnishOptionDefault = aHide;
	}

	public void setInkTypeComboBoxItems(EInkType... aInkType) {
		this.iInkTable.setInkTypeComboBoxItems(aInkType);
	}

	/**
	 * Showing "NoInks" needs that card, which exists only when the options panel was built. Every
	 * caller is guarded by iAllInks or iUseInks, and those exist only in that case.
	 */
	private void setInksVisible(boolean aVisible) {
		CardLayout card = (CardLayout)this.iInkTablePanel.getLayout();
		card.show(this.iInkTablePanel, aVisible?"Inks":"NoInks");
	}

	private TGC_InkPanel.OrderListener getOrderListener() {
		if(this.iOrderListener == null) {
			this.iOrderListener = new TGC_InkPanel.OrderListener();
		}

		return this.iOrderListener;
	}

	private TGC_InkPanel.ReplaceListener getReplaceListener() {
		if(this.iReplaceListener == null) {
			this.iReplaceListener = new TGC_InkPanel.ReplaceListener();
		}

		return this.iReplaceListener;
	}

	private TGC_InkPanel.DefaultsChangeListener getDefaultsChangeListener() {
		if(this.iDefaultsChangeListener == null) {
			this.iDefaultsChangeListener = new TGC_InkPanel.DefaultsChangeListener();
		}

		return this.iDefaultsChangeListener;
	}

	private TGC_InkPanel.PreferredBookListener getPreferredBookListener() {
		if(this.iPreferredBookListener == null) {
			this.iPreferredBookListener = new TGC_InkPanel.PreferredBookListener();
		}

		return this.iPreferredBookListener;
	}

	private TGC_InkPanel.OnlyBookListener getOnlyBookListener() {
		if(this.iOnlyBookListener == null) {
			this.iOnlyBookListener = new TGC_InkPanel.OnlyBookListener();
		}

		return this.iOnlyBookListener;
	}

	private TGC_InkPanel.AllInksListener getAllInksListener() {
		if(this.iAllInksListener == null) {
			this.iAllInksListener = new TGC_InkPanel.AllInksListener();
		}

		return this.iAllInksListener;
	}

	private TGC_InkPanel.UseInksListener getUseInksListener() {
		if(this.iUseInksListener == null) {
			this.iUseInksListener = new TGC_InkPanel.UseInksListener();
		}

		return this.iUseInksListener;
	}

	private TGC_InkPanel.HighlightListener getHighlightListener() {
		if(this.iHighlightListener == null) {
			this.iHighlightListener = new TGC_InkPanel.HighlightListener();
		}

		return this.iHighlightListener;
	}

	/**
	 * Does nothing without a selected row. The buttons are also disabled at the ends by
	 * InkModelSelectionListener.
	 */
	private class OrderListener implements ActionListener {
		private OrderListener() {
		}

		public void actionPerformed(ActionEvent aEvent) {
			String command = aEvent.getActionCommand();
			int selRow = TGC_InkPanel.this.iInkTable.getSelectedRow();
			if(selRow < 0) {
				return;
			}

			if("UP".equals(command)) {
				TGC_InkPanel.this.iInkTable.moveRowUp(selRow);
			} else if("DOWN".equals(command)) {
				TGC_InkPanel.this.iInkTable.moveRowDown(selRow);
			}

		}
	}

	/**
	 * AUTO lets the model merge similar inks, and RESET lets it undo the merging.
	 */
	private class ReplaceListener implements ActionListener {
		private ReplaceListener() {
		}

		public void actionPerformed(ActionEvent aEvent) {
			String command = aEvent.getActionCommand();
			TGC_InkTableModel model = (TGC_InkTableModel)TGC_InkPanel.this.iInkTable.getModel();
			if("AUTO".equals(command)) {
				model.autoReplaced();
			} else if("RESET".equals(command)) {
				model.resetReplaced();
			}

		}
	}

	/**
	 * Any edit pushes all three defaults to the model through the getters, so infinite values
	 * reach it as 45 or 120 unless empty defaults are allowed.
	 */
	private class DefaultsChangeListener implements ChangeListener, ActionListener {
		private DefaultsChangeListener() {
		}

		private void updateDefaults() {
			TGC_InkTableModel model = (TGC_InkTableModel)TGC_InkPanel.this.iInkTable.getModel();
			model.setDefaultAngle(TGC_InkPanel.this.getDefaultAngle());
			model.setDefaultRuling(TGC_InkPanel.this.getDefaultRuling());
			model.setDefaultDotshape(TGC_InkPanel.this.getDefaultDotshape());
		}

		public void stateChanged(ChangeEvent aEvent) {
			this.updateDefaults();
		}

		public void actionPerformed(ActionEvent aEvent) {
			this.updateDefaults();
		}
	}

	private class InkModelSelectionListener implements ListSelectionListener {
		private InkModelSelectionListener() {
		}

		/**
		 * Up is disabled on row 0 and down on the last ink. Rows at or past the ink count disable
		 * both. For example, with three inks, row 2 enables up only, row 0 enables down only, and
		 * row 3 enables neither.
		 */
		public void valueChanged(ListSelectionEvent aEvent) {
			int selRow = TGC_InkPanel.this.iInkTable.getSelectedRow();
			if(selRow < 0) {
				TGC_InkPanel.this.iMoveDown.setEnabled(false);
				TGC_InkPanel.this.iMoveUp.setEnabled(false);
			} else {
				boolean down = true;
				boolean up = true;
				if(selRow == 0) {
					up = false;
				}

				Vector inks = ((TGC_InkTableModel) TGC_InkPanel.this.iInkTable.getModel()).getInks();
				if(selRow >= inks.size()) {
					up = false;
				}

				if(selRow >= inks.size() - 1) {
					down = false;
				}

				TGC_InkPanel.this.iMoveDown.setEnabled(down);
				TGC_InkPanel.this.iMoveUp.setEnabled(up);
			}

		}
	}

	private class PreferredBookListener implements ActionListener {
		private PreferredBookListener() {
		}

		/**
		 * Also fires when update or setDefaultPreferredBook changes the selection, so the model
		 * follows programmatic changes too.
		 */
		public void actionPerformed(ActionEvent aEvent) {
			String book = (String)TGC_InkPanel.this.iPreferredBook.getSelectedItem();
			((TGC_InkTableModel)TGC_InkPanel.this.iInkTable.getModel()).setPreferredBook(book);
		}
	}

	private class OnlyBookListener implements ChangeListener {
		private OnlyBookListener() {
		}

		public void stateChanged(ChangeEvent aEvent) {
			boolean onlyBook = TGC_InkPanel.this.iOnlyBook.isSelected();
			((TGC_InkTableModel)TGC_InkPanel.this.iInkTable.getModel()).setOnlyBook(onlyBook);
		}
	}

	private class AllInksListener implements ActionListener {
		private AllInksListener() {
		}

		/**
		 * After switching cards, the hide rules are applied again for each visible special-ink
		 * box, because unticking all-inks can make a cleared box take effect.
		 */
		public void actionPerformed(ActionEvent aEvent) {
			TGC_InkPanel.this.setInksVisible(!TGC_InkPanel.this.iAllInks.isSelected());
			if(TGC_InkPanel.this.iTechnicalInks != null && TGC_InkPanel.this.iTechnicalInksContainer.isVisible()) {
				TGC_InkPanel.this.setupSpecialInks(EInkType.TECHNICAL, TGC_InkPanel.this.iTechnicalInks);
			}

			if(TGC_InkPanel.this.iVarnishInks != null && TGC_InkPanel.this.iVarnishInksContainer.isVisible()) {
				TGC_InkPanel.this.setupSpecialInks(EInkType.VARNISH, TGC_InkPanel.this.iVarnishInks);
			}

		}
	}

	/**
	 * Acts only when specific inks are chosen and the box is clear. A box that is ticked, or an
	 * all-inks selection, needs no enforcement.
	 */
	private void setupSpecialInks(EInkType aInkType, TGC_TCheckBox aCheckBox) {
		if(!this.iAllInks.isSelected() && !aCheckBox.isSelected()) {
			// Simulate a deselection event so the item listener applies the hide rules.
			ItemEvent ie = new ItemEvent(aCheckBox, ItemEvent.ITEM_STATE_CHANGED, null, ItemEvent.DESELECTED);
			this.iTechInksItemListener.itemStateChanged(ie);
		}

	}

	private class UseInksListener implements ActionListener {
		private UseInksListener() {
		}

		public void actionPerformed(ActionEvent aEvent) {
			TGC_InkPanel.this.setInksVisible(TGC_InkPanel.this.iUseInks.isSelected());
		}
	}

	private class HighlightListener implements ActionListener {
		private HighlightListener() {
		}

		public void actionPerformed(ActionEvent aEvent) {
			TGC_InkPanel.this.iInkTable.setMarkChanged(TGC_InkPanel.this.iHighlightChanges.isSelected());
			TGC_InkPanel.this.iHighlightIcon.setVisible(TGC_InkPanel.this.iHighlightChanges.isSelected());
			TGC_InkPanel.this.iInkTable.repaint();
		}
	}

	private class TechnicalInksItemListener implements ItemListener {
		private TechnicalInksItemListener() {
		}

		/**
		 * The event source picks the ink type, option and message. Events from any other box leave
		 * type null and are ignored.
		 */
		public void itemStateChanged(ItemEvent aItemEvent) {
			TGC_TCheckBox cb = (TGC_TCheckBox)aItemEvent.getItemSelectable();
			EInkType type = null;
			String aOptionName = null;
			String msgKey = null;
			if(cb == TGC_InkPanel.this.iTechnicalInks) {
				type = EInkType.TECHNICAL;
				aOptionName = "HideTechs";
				msgKey = "tgc.inkpanel.err.hidetechs";
			} else if(cb == TGC_InkPanel.this.iVarnishInks) {
				type = EInkType.VARNISH;
				aOptionName = "HideVarnish";
				msgKey = "tgc.inkpanel.err.hidevarnish";
			}

			// Any other state change is treated as a deselection.
			boolean selected = aItemEvent.getStateChange() == ItemEvent.SELECTED;
			TGC_InkTableModel model = (TGC_InkTableModel)TGC_InkPanel.this.iInkTable.getModel();
			if(type != null) {
				// In effect, this branch runs when the box was cleared and the model refuses
				// deselection for that type. The error is raised only while specific inks are
				// chosen: the option is forced to FALSE, the box is refreshed, rows are re-enabled
				// and the parent selection restored, with this listener detached meanwhile. If all
				// inks are selected, nothing happens.
				if(!selected && (selected || !model.isDeselectionAllowed(type))) {
					if(!TGC_InkPanel.this.iAllInks.isSelected()) {
						cb.removeItemListener(this);
						Msg.error(TGC_InkPanel.this, msgKey, new Object[0]);
						TGC_InkPanel.this.iOptionsModel.
						setOption(aOptionName, Boolean.FALSE);
						cb.update();
						model.setRowsEnabled(true, type);
						model.assureParentInkSelection();
						cb.addItemListener(this);
					}
				} else {
					// For a tick, or an allowed clear, row enablement and row selection both
					// follow the box.
					model.setRowsEnabled(selected, type);
					model.setSelected(selected, type);
				}
			}

		}
	}

	private class InkTableModelListener implements TGC_InkTableModel.Listener {
		public InkTableModelListener() {
		}

		/**
		 * Acts only when the picked ink sits in a disabled row. A technical or varnish ink there
		 * turns its hide option off with an error and re-enables that type's rows. The shared item
		 * listener is detached so the box refresh is not handled as a click, and rows of other
		 * types are left alone.
		 */
		public void inkSelected(int aRow, J_TInkWrapper aInk) {
			TGC_InkTableModel model = (TGC_InkTableModel)TGC_InkPanel.this.iInkTable.getModel();
			if(!model.isRowEnabled(aRow)) {
				String rowType = aInk.getColorType();
				EInkType type = null;
				TGC_TCheckBox cb = null;
				String aOptionName = null;
				String msgKey = null;
				if(EInkType.TECHNICAL.toString().equals(rowType)) {
					type = EInkType.TECHNICAL;
					cb = TGC_InkPanel.this.iTechnicalInks;
					aOptionName = "HideTechs";
					msgKey = "tgc.inkpanel.err.hidetechs";
				} else if(EInkType.VARNISH.toString().equals(rowType)) {
					type = EInkType.VARNISH;
					cb = TGC_InkPanel.this.iVarnishInks;
					aOptionName = "HideVarnish";
					msgKey = "tgc.inkpanel.err.hidevarnish";
				}

				if(type != null) {
					cb.removeItemListener(TGC_InkPanel.this.iTechInksItemListener);
					Msg.error(TGC_InkPanel.this, msgKey, new Object[0]);
					TGC_InkPanel.this.iOptionsModel.
					setOption(aOptionName, Boolean.FALSE);
					cb.update();
					model.setRowsEnabled(true, type);
					cb.addItemListener(TGC_InkPanel.this.iTechInksItemListener);
				}
			}

		}
	}
}
