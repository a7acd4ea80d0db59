/*
 * Builds a three-tab Swing options panel that edits an ICUT_TNestingOptionsModel through widgets
 * bound to named options: production output type and folders, sheet marks and alignment, and
 * layout reports. The first update() call builds the widgets and tabs, sets a PDFRotation default,
 * and registers a PropertyChangeHandler on the model. Each update() then refreshes every widget
 * and reapplies the rules between options. When CutType changes, outputTypeChanged rebuilds the
 * output-type choices and can open OutputTypeEditDialog to combine several types into one ";
 * "-separated value. When AllInSameFolder or WriteLayoutPDFReport changes, a shared
 * TGC_TParameterManager reveals or locks groups of panes.
 */
package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterPane;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Needed for the raw casts of the untyped Object[] pairs that buildChoices returns back into
 * Vector<Object> and String[].
 */
@SuppressWarnings("unchecked")
public class ICUT_TOutputOptionPanel extends TGF_TAbstractOptionsPanel {

	/**
	 * Set after the first successful initialize(), so widgets and the model listener are created
	 * only once.
	 */
	private boolean iInitialized = false;

	private TGC_TComboBox iAlign;

	private TGC_TSmartCombo iRotateLayout;

	private TGC_TSmartCombo iSheetMarks;

	/**
	 * Set from getModel() in initialize(); every widget and handler reads and writes options
	 * through it.
	 */
	private ICUT_TNestingOptionsModel iModel;

	private TGC_TComboBox iSheetOutputType;

	private TGC_TTemplateText iStructInks;

	private TGC_TCheckBox iCreateLayoutXMLReport;
	private TGC_TCheckBox iCreateLayoutPDFReport;
	private TGC_TCheckBox iCreate1UpReport;

	private TGC_TComboBox iFitSheet;

	private TGC_TCheckBox iAllInSameFolder;

	private TGC_TSmartDestinationSelector iOutputFolder;

	private TGC_TSmartDestinationSelector iPrintFolder;

	private TGC_TSmartDestinationSelector iCutFolder;

	private TGC_TSmartDestinationSelector iReportFolder;

	private TGC_TCheckBox iPrintSideUp;

	private TGC_TCheckBox iSequence;

	private TGC_TCheckBox iCutAcrossGaps;

	private TGC_TTemplateText iBaseName;

	private TGC_TComboBox iVerso;

	/**
	 * Built from the model's template names and shared by the template text fields, folder
	 * selectors, rotation combo and resolution field.
	 */
	private SN_TModel iSNModel;

	private JPanel iLayoutPanel;

	private JPanel iReportPanel;

	private JPanel iOutputPanel;

	private TGC_TComboBox iReportPaper;

	private TGC_TFormattedTemplateTextField iReportResolution;

	private TGC_TComboBox iReportUnit;

	/**
	 * Gathers the revealers from createOutputPanel and the lockers from createReportPanel; its
	 * update() re-evaluates them after each model change.
	 */
	private TGC_TParameterManager iParameterManager = new TGC_TParameterManager();



	static {
		// Registers the "icut" translation database once, when the class loads, so the "icut.*"
		// keys used here resolve.
		Loc.addDatabase("icut");
	}

	// default constructor
	public ICUT_TOutputOptionPanel() {
		// The panel and its model are created together; initialize() casts getModel() back to this
		// type.
		super(new ICUT_TNestingOptionsModel(false));
	}

	public boolean isPackable() {
		return true;
	}

	/**
	 * Builds the widgets lazily on the first call. Any exception from that build is printed, and
	 * the refresh below runs anyway.
	 */
	public void update() {
		try {
			if (!iInitialized) {
				initialize();
				iInitialized = true;
			}
		}
		catch (Exception lEx) {
			lEx.printStackTrace();
		}

		iAlign.update();
		iRotateLayout.update();
		iFitSheet.update();
		iSheetMarks.update();
		iVerso.update();
		iStructInks.update();
		iCreateLayoutXMLReport.update();
		iCreateLayoutPDFReport.update();
		iCreate1UpReport.update();
		iAllInSameFolder.update();
		iBaseName.update();
		iOutputFolder.update();
		iPrintFolder.update();
		iCutFolder.update();
		iReportFolder.update();
		iPrintSideUp.update();
		iSequence.update();
		iCutAcrossGaps.update();

		// The two rules run before the output-type combo refreshes, because outputTypeChanged may
		// replace that combo's choice list to match the current CutType.
		createReportChanged();
		outputTypeChanged();
		iSheetOutputType.update();
		iReportPaper.update();
		iReportResolution.update();
		iReportUnit.update();

		// Last step, so reveal and lock states reflect every value refreshed above.
		iParameterManager.update();
	}

	///////////////////////////////////////////
	// private methods
	///////////////////////////////////////////

	private void initialize() {
		// The PDFRotation default of "0" is stored before the rotation combo is created, so the
		// combo finds one of its own choices in the model.
		iModel = (ICUT_TNestingOptionsModel) getModel();
		if (iModel.getOption("PDFRotation") == null) {
			iModel.setOption("PDFRotation", "0");
		}
		// create a SN_TModel with the model's public template names
		// to fill in the smart name in various smart name combos
		iSNModel = new SN_TModel(iModel.getTemplateNames());
		// Components must exist before layout, and the listener is added last, so no event reaches
		// a handler whose widgets are still null.
		createComponents();
		layoutOnPanel();

		// put a listener on the model
		iModel.addPropertyChangeListener(new PropertyChangeHandler());
	}

	//create all components
	private void createComponents() {
		// characters not allowed in the structural inks field
		final char[] lIllegalCharacters = new char[] { '\n', '\t' };

		// The user's preferred resolution unit feeds an SN_TUnitFormat with "ppi" as its base
		// unit. The report resolution field uses it to display values in that unit.
		String lResolutionUnit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),
				"RESOLUTION_UNIT");
		SN_TUnitFormat lUnitFormat = new SN_TUnitFormat("ppi", lResolutionUnit, Loc
				.translate("tgc.units." + lResolutionUnit));
		AT_TUnitType lTypeInfo = new AT_TUnitType(AT_TUnitType.Unit.PPI, true);

		// Alignment is stored as Integer 0 to 3, matched by position to the four labels below: 0
		// is no alignment and 3 is both directions.
		Vector<Object> lChoices = new Vector<Object>();
		lChoices.add(Integer.valueOf(0));
		lChoices.add(Integer.valueOf(1));
		lChoices.add(Integer.valueOf(2));
		lChoices.add(Integer.valueOf(3));
		String[] lChoicesLoc = new String[] { Loc.translate("icut.NoAlign"), Loc.translate("icut.AlignVertical"),
				Loc.translate("icut.AlignHorizontal"), Loc.translate("icut.AlignBoth") };

		iAlign = new TGC_TComboBox(iModel, "AlignGraphics", lChoices, lChoicesLoc);
		iAlign.setDisplayName(Loc.translate("icut.caption.Align"));

		// The separator entry gets an empty label so the value and label arrays stay the same
		// length, with four entries each.
		lChoices = new Vector<Object>(Arrays.asList(new Object[] { "0", TGC_TComboBox.sSeparator,
				"90", "270" }));
		lChoicesLoc = new String[] { Loc.translate("icut.LayoutRotationNo"), "",
				Loc.translate("icut.LayoutRotation90"), Loc.translate("icut.LayoutRotation270") };

		iRotateLayout = new TGC_TSmartCombo(iModel, "PDFRotation", lChoices, lChoicesLoc, iSNModel.GetTName());
		iRotateLayout.setEditable(false);
		iRotateLayout.setDisplayName(Loc.translate("icut.caption.RotateLayout"));
		iRotateLayout.setMaximumRowCount(12);

		lChoices = new Vector<Object>();
		lChoices.add(Integer.valueOf(0));
		lChoices.add(Integer.valueOf(1));
		lChoicesLoc = new String[] { Loc.translate("icut.Turn"), Loc.translate("icut.Tumble") };

		// CreateBackSide is stored as 0 or 1, matching the Turn and Tumble labels in that order.
		iVerso = new TGC_TComboBox(iModel, "CreateBackSide", lChoices, lChoicesLoc);
		iVerso.setDisplayName(Loc.translate("icut.Verso"));

		String lDistUnit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
		SN_TUnitFormat lDistUnitFormat = new SN_TUnitFormat("mm", lDistUnit, Loc.translate("tgc.units." + lDistUnit));
		lDistUnitFormat.setMinimumValue(0);
		lDistUnitFormat.setMaximumValue(50000);

		// Starts with only the seven base output types. outputTypeChanged later swaps in a list
		// built for the actual CutType value.
		Object[] lC = buildChoices(null);
		iSheetOutputType = new TGC_TComboBox(iModel, "CutType", (Vector) lC[0], (String[]) lC[1]);
		iSheetOutputType.setDisplayName(Loc.translate("icut.SheetOutputType"));

		// The marks combo offers entries from TGC_TMarksProvider and names from the
		// "batchbrix.marks" template set; it also accepts auto-completed typing.
		T_TName lMarkNames = getModel().createTemplateNames("batchbrix.marks");
		iSheetMarks = new TGC_TSmartCombo(iModel, "GMF", new TGC_TMarksProvider(), lMarkNames);
		iSheetMarks.setColumns(20);
		iSheetMarks.setAutoCompleteAllowed(true);
		iSheetMarks.setDisplayName(Loc.translate("icut.SheetMarks"));

		iStructInks = new TGC_TTemplateText(true, iModel, "StructuralInks");
		iStructInks.setColumns(20);
		iStructInks.setTemplate(iSNModel.GetTName());
		// Tab and newline are rejected in the structural inks text.
		iStructInks.setIllegalCharacterSet(lIllegalCharacters);
		iStructInks.setDisplayName(Loc.translate("icut.caption.StructuralInks"));

		iPrintSideUp = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.printside"), "PrintSideUp", false);
		iSequence = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.sequence"), "Sequence", false);
		iCutAcrossGaps = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.cutacrossgaps"), "CutAcrossGaps", false);

		iCreateLayoutXMLReport = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.createlayoutxmlreport"),
				"WriteLayoutXMLReport", false);
		iCreateLayoutXMLReport.setDisplayName(Loc.translate("icut.publishable.createlayoutxmlreport"));
		iCreateLayoutPDFReport = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.createlayoutpdfreport"),
				"WriteLayoutPDFReport", false);
		iCreateLayoutPDFReport.setDisplayName(Loc.translate("icut.publishable.createlayoutpdfreport"));
		iCreate1UpReport = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.create1upreport"), "Write1upReport",
				false);
		iCreate1UpReport.setDisplayName(Loc.translate("icut.publishable.create1upreport"));

		lChoices = new Vector<Object>();
		lChoices.add(Integer.valueOf(0));
		lChoices.add(Integer.valueOf(1));
		lChoices.add(Integer.valueOf(2));
		lChoices.add(Integer.valueOf(3));
		lChoicesLoc = new String[] { Loc.translate("icut.fit.no"), Loc.translate("icut.fit.height"),
				Loc.translate("icut.fit.width"), Loc.translate("icut.fit.both") };

		iFitSheet = new TGC_TComboBox(iModel, "FitSheet", lChoices, lChoicesLoc);
		iFitSheet.setDisplayName(Loc.translate("icut.caption.fit"));

		iBaseName = new TGC_TTemplateText(true, iModel, "BaseName");
		iBaseName.setColumns(20);
		iBaseName.setTemplate(iSNModel.GetTName());
		iBaseName.setAllowPublicParameterSupport(true);
		iBaseName.setDisplayName(Loc.translate("icut.nest.basename"));

		iAllInSameFolder = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.allinsamefolder"), "AllInSameFolder",
				false);
		// This sets the widget's own selection. Its update() call later reloads the stored
		// AllInSameFolder option.
		iAllInSameFolder.setSelected(true);
		// The four folder selectors are set up the same way: template-name aware, public-parameter
		// support on, and browsing limited to directories.
		iOutputFolder = new TGC_TSmartDestinationSelector(iModel, "BaseDir");
		iOutputFolder.setColumns(20);
		iOutputFolder.setTemplate(iSNModel.GetTName());
		iOutputFolder.setAllowPublicParameterSupport(true);
		iOutputFolder.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
		iOutputFolder.setDisplayName(Loc.translate("icut.nest.basefolder"));

		iPrintFolder = new TGC_TSmartDestinationSelector(iModel, "PrintOutputDir");
		iPrintFolder.setColumns(20);
		iPrintFolder.setTemplate(iSNModel.GetTName());
		iPrintFolder.setAllowPublicParameterSupport(true);
		iPrintFolder.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
		iPrintFolder.setDisplayName(Loc.translate("icut.nest.printspec"));

		iCutFolder = new TGC_TSmartDestinationSelector(iModel, "CutOutputDir");
		iCutFolder.setColumns(20);
		iCutFolder.setTemplate(iSNModel.GetTName());
		iCutFolder.setAllowPublicParameterSupport(true);
		iCutFolder.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
		iCutFolder.setDisplayName(Loc.translate("icut.nest.cutspec"));

		iReportFolder = new TGC_TSmartDestinationSelector(iModel, "ReportOutputDir");
		iReportFolder.setColumns(20);
		iReportFolder.setTemplate(iSNModel.GetTName());
		iReportFolder.setAllowPublicParameterSupport(true);
		iReportFolder.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
		iReportFolder.setDisplayName(Loc.translate("icut.nest.reportspec"));

		// Paper is stored as the raw strings "A4" or "Letter". Only the labels are translated.
		Vector<Object> lReportPaperChoices = new Vector<Object>(2);
		lReportPaperChoices.add("A4");
		lReportPaperChoices.add("Letter");
		String[] lReportPaperChoicesLoc = new String[] { Loc.translate("icut.report.sheet.a4"),
				Loc.translate("icut.report.sheet.letter") };

		iReportPaper = new TGC_TComboBox(iModel, "Paper",
				lReportPaperChoices, lReportPaperChoicesLoc);
		iReportPaper.setDisplayName(Loc.translate("icut.caption.report.sheet"));

		iReportResolution = new TGC_TFormattedTemplateTextField(iModel, "ReportResolution",
				iSNModel);
		iReportResolution.setDisplayName(Loc.translate("icut.caption.report.resolution"));
		iReportResolution.setFormat(lUnitFormat);
		iReportResolution.setTypeInfo(lTypeInfo);
		iReportResolution.setColumns(5);

		// Unit values are the raw strings "mm" and "inch". Their labels come from the
		// "applications.unit." translation keys.
		final Vector<Object> lReportUnitChoices = new Vector<Object>(2);
		lReportUnitChoices.add("mm");
		lReportUnitChoices.add("inch");
		String[] lReportUnitChoicesLoc = new String[] { Loc.translate("applications.unit." + "mm".toLowerCase()),
				Loc.translate("applications.unit." + "inch".toLowerCase()) };

		iReportUnit = new TGC_TComboBox(iModel, "Unit", lReportUnitChoices,
				lReportUnitChoicesLoc);
		iReportUnit.setDisplayName(Loc.translate("icut.caption.report.unit"));
	}

	// layout the components
	private void layoutOnPanel() {
		// The tabbed pane sits in a transparent BorderLayout page, which fills the whole panel
		// with no outer border.
		JPanel lPagePanel = new JPanel();
		lPagePanel.setOpaque(false);
		lPagePanel.setLayout(new BorderLayout());

		layoutOnPanel(lPagePanel);

		setBorder(new EmptyBorder(0, 0, 0, 0));
		setLayout(new BorderLayout());
		add(lPagePanel, BorderLayout.CENTER);
	}

	/**
	 * Sheet tab: marks, alignment, fit-to-sheet and back-side options, whose labels share one
	 * parameter group.
	 */
	private JPanel createLayoutPanel() {
		TGC_TParameterContainer lContainer;

		BG_TPageBox lPageBox = new BG_TPageBox();
		lPageBox.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);

		lContainer = new TGC_TParameterContainer(lGroup, iSheetMarks, Loc.translate("icut.SheetMarks") + ":", true);
		lPageBox.add(lContainer);

		lContainer = new TGC_TParameterContainer(lGroup, new TGC_TParameterPane(iAlign), Loc
				.translate("icut.caption.Align")
				+ ":");
		lPageBox.add(lContainer);

		lContainer = new TGC_TParameterContainer(lGroup, new TGC_TParameterPane(iFitSheet), Loc
				.translate("icut.caption.fit")
				+ ":");
		lPageBox.add(lContainer);

		lContainer = new TGC_TParameterContainer(lGroup, new TGC_TParameterPane(iVerso), Loc
				.translate("icut.Verso")
				+ ":");
		lPageBox.add(lContainer);

		return lPageBox;
	}

	/**
	 * Production-files tab. Its containers share lFolderGroup with the folder panes, so these rows
	 * and the folder rows are grouped together.
	 */
	private JPanel createOutputPanel() {
		TGC_TParameterContainer lContainer;

		TGC_TParameterGroup lFolderGroup = new TGC_TParameterGroup(true);

		TGC_TParameterContainer lPrintFolderPane = new TGC_TParameterContainer(lFolderGroup, iPrintFolder, Loc
				.translate("icut.nest.printspec")
				+ ":", true);
		TGC_TParameterContainer lCutFolderPane = new TGC_TParameterContainer(lFolderGroup, iCutFolder, Loc
				.translate("icut.nest.cutspec")
				+ ":", true);
		TGC_TParameterContainer lReportFolderPane = new TGC_TParameterContainer(lFolderGroup, iReportFolder, Loc
				.translate("icut.nest.reportspec")
				+ ":", true);
		TGC_TParameterContainer lDefaultFolderPane = new TGC_TParameterContainer(lFolderGroup, iOutputFolder, Loc
				.translate("icut.nest.basefolder")
				+ ":", true);

		BG_TPageBox lFolderBox = new BG_TPageBox();
		lFolderBox.add(lPrintFolderPane);
		lFolderBox.add(lCutFolderPane);
		lFolderBox.add(lReportFolderPane);

		// The size is measured with only the three specific folder panes added. The box then keeps
		// that height after the default pane joins, so switching AllInSameFolder does not change
		// the tab's height.
		Dimension lPreferredSize = lFolderBox.getPreferredSize();

		lFolderBox.add(lDefaultFolderPane);
		lFolderBox.setMinimumSize(lPreferredSize);
		lFolderBox.setPreferredSize(lPreferredSize);
		// Width may grow freely, but height is capped at the measured height so the box does not
		// stretch vertically.
		lFolderBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, lPreferredSize.height));

		BG_TPageBox lPageBox = new BG_TPageBox();
		lPageBox.setBorder(BG_TBorderFactory.createDefaultTabBorder());
		TGC_TParameterGroup lGroup = lFolderGroup;

		lContainer = new TGC_TParameterContainer(lGroup, new TGC_TParameterPane(iRotateLayout), Loc
				.translate("icut.caption.multipagepdf")
				+ ":");
		lPageBox.add(lContainer);
		lPageBox.add(TGC_TParameterSeparator.createGradientSeparator());
		lContainer = new TGC_TParameterContainer(lGroup, iSheetOutputType, Loc.translate("icut.SheetOutputType") + ":",
				true);
		lPageBox.add(lContainer);
		lContainer = new TGC_TParameterContainer(lGroup, iPrintSideUp);
		lPageBox.add(lContainer);
		lContainer = new TGC_TParameterContainer(lGroup, iSequence);
		lPageBox.add(lContainer);
		lContainer = new TGC_TParameterContainer(lGroup, iCutAcrossGaps);
		lPageBox.add(lContainer);
		lContainer = new TGC_TParameterContainer(lGroup, iStructInks, Loc.translate("icut.caption.StructuralInks")
				+ ":", true);
		lPageBox.add(lContainer);
		lContainer = new TGC_TParameterContainer(lGroup, new BG_TInfoTextArea(Loc.translate("icut.structink.hint")),
				null, true);
		lPageBox.add(lContainer);
		lPageBox.add(TGC_TParameterSeparator.createGradientSeparator());
		lContainer = new TGC_TParameterContainer(lGroup, iBaseName, Loc.translate("icut.nest.basename") + ":", true);
		lPageBox.add(lContainer);
		lContainer = new TGC_TParameterContainer(lGroup, iAllInSameFolder);
		lPageBox.add(lContainer);
		lPageBox.add(lFolderBox);

		// Index 0 applies when AllInSameFolder is TRUE and index 1 when it is FALSE.
		TGC_TParameterRevealer[] lRevealer = new TGC_TParameterRevealer[] {
				new TGC_TParameterRevealer(getModel(), "AllInSameFolder", Boolean.TRUE),
				new TGC_TParameterRevealer(getModel(), "AllInSameFolder", Boolean.FALSE) };
		// A FALSE AllInSameFolder shows the separate print, cut and report folders. A TRUE value
		// shows only the single default folder pane.
		iParameterManager.addRevealer(lPrintFolderPane, lRevealer[1]);
		iParameterManager.addRevealer(lCutFolderPane, lRevealer[1]);
		iParameterManager.addRevealer(lReportFolderPane, lRevealer[1]);
		iParameterManager.addRevealer(lDefaultFolderPane, lRevealer[0]);

		return lPageBox;
	}

	/**
	 * Reports tab: XML and 1-up report switches, then the PDF report switch with its paper,
	 * resolution and unit settings.
	 */
	private JPanel createReportPanel() {
		TGC_TParameterContainer lContainer;

		TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);

		TGC_TParameterContainer lReportSheetPane = new TGC_TParameterContainer(lGroup, iReportPaper, Loc
				.translate("icut.caption.report.sheet")
				+ ":");
		TGC_TParameterContainer lReportResolutionPane = new TGC_TParameterContainer(lGroup, iReportResolution, Loc
				.translate("icut.caption.report.resolution")
				+ ":", true);
		TGC_TParameterContainer lReportUnitPane = new TGC_TParameterContainer(lGroup, iReportUnit, Loc
				.translate("icut.caption.report.unit")
				+ ":");

		BG_TPageBox lPageBox = new BG_TPageBox();
		lPageBox.setBorder(BG_TBorderFactory.createDefaultTabBorder());

		lContainer = new TGC_TParameterContainer(lGroup, iCreateLayoutXMLReport, Loc
				.translate("icut.caption.report.createxmlreport"));
		lPageBox.add(lContainer);
		lContainer = new TGC_TParameterContainer(lGroup, iCreate1UpReport);
		lPageBox.add(lContainer);
		lPageBox.add(TGC_TParameterSeparator.createGradientSeparator());
		lContainer = new TGC_TParameterContainer(lGroup, iCreateLayoutPDFReport, Loc
				.translate("icut.caption.report.createpdfreport"));
		lPageBox.add(lContainer);
		lPageBox.add(lReportSheetPane);
		lPageBox.add(lReportResolutionPane);
		lPageBox.add(lReportUnitPane);

		// One locker is shared by the three PDF setting panes, so they are locked together
		// whenever WriteLayoutPDFReport is FALSE.
		TGC_TParameterLocker lLocker = new TGC_TParameterLocker(getModel(), "WriteLayoutPDFReport", Boolean.FALSE);
		iParameterManager.addLocker(lReportSheetPane, lLocker);
		iParameterManager.addLocker(lReportResolutionPane, lLocker);
		iParameterManager.addLocker(lReportUnitPane, lLocker);

		return lPageBox;
	}

	private void layoutOnPanel(JPanel aContainer) {
		// Panels are built in a different order from the tabs below, which show production files
		// first.
		iLayoutPanel = createLayoutPanel();
		iOutputPanel = createOutputPanel();
		iReportPanel = createReportPanel();

		final BG_TTabbedPane lTabbedPane = new BG_TTabbedPane();
		lTabbedPane.addTab(Loc.translate("icut.tabname.productionfiles"), iOutputPanel);
		lTabbedPane.addTab(Loc.translate("icut.tabname.sheet"), iLayoutPanel);
		lTabbedPane.addTab(Loc.translate("icut.tabname.reports"), iReportPanel);

		aContainer.add(lTabbedPane, BorderLayout.CENTER);
	}

	/**
	 * Returns {values, labels} with matching indexes. A null argument gives the seven base types.
	 * Any non-null value adds a separator and the "ILLEGAL" entry, for 9 entries. A value
	 * containing ";" also adds itself as a tenth entry.
	 */
	private Object[] buildChoices(String aCutType) {
		Vector<Object> lChoices = new Vector<Object>();
		int lSize = 7;

		if (aCutType != null) {
			lSize = 9;

			if (aCutType.contains(";")) {
				lSize = 10;
			}
		}

		String[] lChoicesLoc = new String[lSize];

		lChoices.add("jdfkbg");
		lChoices.add("icut");
		lChoices.add("hpgl");
		lChoices.add("pdf");
		lChoices.add("mfg");
		lChoices.add("acm");
		lChoices.add("jdf");

		lChoicesLoc[0] = Loc.translate("icut.SheetJDFKONGSBERG");
		lChoicesLoc[1] = Loc.translate("icut.SheetICUT");
		lChoicesLoc[2] = Loc.translate("icut.SheetHPGL");
		lChoicesLoc[3] = Loc.translate("icut.SheetPDF");
		lChoicesLoc[4] = Loc.translate("icut.SheetMFG");
		lChoicesLoc[5] = Loc.translate("icut.SheetACM");
		lChoicesLoc[6] = Loc.translate("icut.SheetJDF");

		if (aCutType != null) {
			lChoices.add(TGC_TComboBox.sSeparator);
			lChoices.add("ILLEGAL");
			lChoicesLoc[7] = "";
			lChoicesLoc[8] = Loc.translate("icut.SheetMultiple");

			// Example: "icut; pdf" splits into "icut" and "pdf". Their base labels are joined as
			// "<ICUT label>; <PDF label>", which is the label for entry 9.
			if (aCutType.contains(";")) {
				lChoices.add(aCutType);
				lChoicesLoc[9] = "";

				for (String lChoice : aCutType.split(";")) {

					lChoice = lChoice.trim();

					// Only indexes 0 to 5 of the base list are searched here, so parts matching
					// none of them add nothing to the label.
					for (int i = 0; i < 6; i++) {
						if (lChoice.equals(lChoices.elementAt(i))) {
							// This reference comparison holds only while the label is still the
							// original "" literal, so "; " goes between parts and not before the
							// first one.
							if (lChoicesLoc[9] != "") {
								lChoicesLoc[9] = lChoicesLoc[9] + "; ";
							}

							lChoicesLoc[9] = lChoicesLoc[9] + lChoicesLoc[i];
						}
					}
				}
			}
		}

		return new Object[] { lChoices, lChoicesLoc };
	}



	/** Cutting across gaps only applies in combination with sequence */
	private void sequenceChanged() {
		// Enabled exactly when the Sequence option is true. The cast assumes the option holds a
		// Boolean.
		iCutAcrossGaps.setEnabled(((Boolean) iModel.getOption("Sequence")).booleanValue());
	}

	/**
	 * Applies the CutType rules: resolves the "ILLEGAL" entry through a dialog, rebuilds the
	 * choice list, and enables the dependent check boxes.
	 */
	private void outputTypeChanged() {
		String lCutType = (String) iModel.getOption("CutType");

		// "ILLEGAL" is the value of the entry that buildChoices adds after the separator, which
		// opens the multiple-type dialog.
		if (lCutType.equals("ILLEGAL")) {
			Object[] lChoices = buildChoices(null);
			Window lParent = BGUtilities.WindowForComponent(iSheetOutputType);
			// The dialog lists only the seven base types and starts with nothing pre-selected.
			// Because it is modal, setVisible blocks until it closes.
			OutputTypeEditDialog lOutputTypeEditDialog = new OutputTypeEditDialog(lParent, (Vector<Object>) lChoices[0],
					(String[]) lChoices[1], "");
			lOutputTypeEditDialog.setVisible(true);

			if (lOutputTypeEditDialog.getOption().equals(BG_TOptionPane.Option.YES)) {
				lCutType = lOutputTypeEditDialog.getValue();
			}
			else {
				// Any answer other than YES falls back to "jdfkbg", the first base type.
				lCutType = "jdfkbg";
			}
		}

		// Rebuilding with the resolved value keeps a combined value such as "hpgl; acm" as its own
		// visible entry. The row count is set so the whole list shows without scrolling.
		Object[] lC = buildChoices(lCutType);
		iSheetOutputType.SetChoices((Vector<Object>) lC[0], (String[]) lC[1]);
		iSheetOutputType.setMaximumRowCount(((Vector<Object>) lC[0]).size());
		// When this runs from the handler, the busy flag suppresses the CutType event that this
		// write may fire.
		iModel.setOption("CutType", lCutType);

		iSheetOutputType.update();

		// This is a substring test, so any combined value that includes "acm" also enables
		// print-side-up.
		if (lCutType.indexOf("acm") == -1) {
			iPrintSideUp.setEnabled(false);
		}
		else {
			iPrintSideUp.setEnabled(true);
		}

		// Only the exact single value "jdf" disables sequencing. Otherwise cut-across-gaps again
		// follows the Sequence option.
		if (lCutType.equals("jdf")) {
			iSequence.setEnabled(false);
			iCutAcrossGaps.setEnabled(false);
		}
		else {
			iSequence.setEnabled(true);
			iCutAcrossGaps.setEnabled(((Boolean) iModel.getOption("Sequence")).booleanValue());
		}
	}

	/**
	 * The "LayoutReports" output context exists exactly when at least one of the three report
	 * check boxes is selected, and is removed otherwise.
	 */
	private void createReportChanged() {
		if ((iCreateLayoutXMLReport.isSelected()) || (iCreateLayoutPDFReport.isSelected())
				|| (iCreate1UpReport.isSelected()))

		{
			iModel.ensureOutputContext("LayoutReports", Loc
					.translate("icut.outputcontext.reportfiles"), Loc
					.translate("icut.outputcontext.reportfiles.descr"), "OK");
		}
		else {
			iModel.removeOutputContext("LayoutReports");
		}
	}


	/**********************************************************************
	 * Helper Class
	 *********************************************************************/
	/**
	 * The property change handler that responds on changes of the model and updates the GUI.
	 */
	private class PropertyChangeHandler implements PropertyChangeListener {

		/**
		 * Guards against re-entry: events fired while an earlier event is being handled, such as
		 * outputTypeChanged writing CutType, skip the per-property rules.
		 */
		private boolean isBusy = false;

		public void propertyChange(PropertyChangeEvent aEvent) {

			// Runs before the busy check, so reveal and lock states refresh even for events nested
			// inside another.
			iParameterManager.update();

			if (isBusy) {
				return;
			}

			isBusy = true;

			String lProperty = aEvent.getPropertyName();

			// All three report switches lead to the same rule; this branch and the next differ
			// only in which property names they match.
			if (lProperty.equals("WriteLayoutXMLReport") || lProperty.equals("Write1upReport")) {
				createReportChanged();
			}
			else if (lProperty.equals("WriteLayoutPDFReport")) {
				createReportChanged();
			}
			else if (lProperty.equals("CutType")) {
				outputTypeChanged();
			}
			else if (lProperty.equals("Sequence")) {
				sequenceChanged();
			}

			isBusy = false;
		}
	}

	/**********************************************************************
	 * Helper Class
	 *********************************************************************/
	/**
	 * Dialog that lets the user select several output types at once.
	 */
	private class OutputTypeEditDialog extends BG_TOptionDialog {

		/**
		 * Holds the combined selection built in yes(), such as "icut; pdf". It starts as the value
		 * passed to the constructor.
		 */
		private String iValue;

		private String iLocValue;

		private Vector<Object> iOutputChoices;

		private String[] iOutputChoicesLoc;

		/**
		 * Kept in the same order as iOutputChoices, so index i maps a check box to its value and
		 * label.
		 */
		private Vector<JCheckBox> iCheckBoxes;

		public OutputTypeEditDialog(Window aParent, Vector<Object> aOutputChoices, String[] aOutputChoicesLoc,
				String aValue) {

			super(aParent, Loc.translate("icut.selectoutput.title"));
			initialize(aOutputChoices, aOutputChoicesLoc, aValue);
		}

		@Override
		public void yes() {

			iValue = "";

			for (int i = 0; i < iCheckBoxes.size(); i += 1) {

				if ((iCheckBoxes.elementAt(i)).isSelected()) {

					if (!iValue.equals("")) {
						iValue += "; ";
						iLocValue += "; ";
					}

					iValue += iOutputChoices.elementAt(i);
					iLocValue += iOutputChoicesLoc[i];
				}
			}

			// Called last so the dialog's own YES handling runs after iValue is final.
			// outputTypeChanged reads the value only when the chosen option is YES.
			super.yes();
		}

		public String getValue() {
			return (iValue);
		}

		@Override
		public Dimension getPreferredSize() {
			// Widens the dialog to at least 360 pixels; the height stays as computed.
			Dimension lSize = super.getPreferredSize();

			lSize.width = Math.max(360, lSize.width);

			return (lSize);
		}

		private void initialize(Vector<Object> aOutputChoices, String[] aOutputChoicesLoc, String aValue) {

			iOutputChoices = aOutputChoices;
			iOutputChoicesLoc = aOutputChoicesLoc;
			iValue = aValue;

			iCheckBoxes = new Vector<JCheckBox>();

			JPanel lPagePanel = new JPanel();
			lPagePanel.setOpaque(false);
			lPagePanel.setLayout(new GridBagLayout());
			GridBagConstraints lGBC = new GridBagConstraints();
			lGBC.gridx = 0;
			lGBC.gridy = 0;
			lGBC.fill = GridBagConstraints.NONE;
			lGBC.anchor = GridBagConstraints.WEST;

			for (int i = 0; i < aOutputChoices.size(); i++) {

				JCheckBox box = new JCheckBox(iOutputChoicesLoc[i]);
				// A box starts checked when aValue contains that choice's text.
				box.setSelected(iValue.indexOf((String) aOutputChoices.elementAt(i)) != -1);
				lPagePanel.add(box, lGBC);
				lGBC.gridy += 1;

				iCheckBoxes.add(box);
			}

			this.setContent(lPagePanel);
			this.getYesButton().setVisible(true);
			this.getCancelButton().setVisible(true);
			// Modal, so the caller's setVisible(true) returns only after the user closes the
			// dialog. A null location centres it on the screen.
			this.setModal(true);
			this.setResizable(false);
			this.pack();
			this.setLocationRelativeTo(null);
		}
	}
}
