package com.ralletor.bg.print.publish.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTicketComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.print.publish.utils.PUB_TConstants;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

/**
 * PUB_TPublishPanel assembles all GUI elements in order to set the following
 * public parameter:
 *
 * <ul>
 *  <li>CreatePyramid</li>
 *  <li>PyrResolution</li>
 *  <li>PyrAntiAlias</li>
 *  <li>AutoPyrResolution</li>
 *  <li>AutoFilmSet</li>
 *	<li>DownloadEnabled</li>
 *	<li>OutputMode</li>
 * </ul>
 *
 * Each of these parameter are composed as follows:
 *
 * <ul>
 *	<li>CreatePyramid -- prepare for view is enabled
 *	<li>PyrResolution + AutoPyrResolution -- optimal or given by user resolution
 *		for the pyramid files 
 *  <ul>
 *		<li>One is chosen for resolution (optimal/custom ) and iff custom resolution 
 *			is chosen also PyrResolution can be set.
 *  </ul>
 *	<li>PyrAntiAlias -- activates anti aliasing for the pyramid creation
 *	<li>AutoFilmSet -- activates that a film set shall be detected using filmset automatism
 *	<li>DownloadEnabled -- flag making the input files or a PDF available for user download
 *	<li>OutputMode -- selects whether the input files or a PDF for proofing is provided for download.
 * </ul>
 *
 * Additionally to the public parameter the following private options are
 * also available.
 * 
 * <ul>
 *	<li>PDFOutTicketName is required for selection of the ticket for the PDF
 *	 production service.</li>
 * </ul>
 * 
 */
public class PUB_TPublishPanel extends JPanel implements PropertyChangeListener
{
	/**
	 * Auto PPI option.
	 */
	private static final String sAutoPPI = "AutoPyrResolution";
	
	/**
	 * PPI option.
	 */
	private static final String sPPI = "PyrResolution";

	//
	// ANTRIEBSELEMENTE
	//

	private TGF_TAbstractOptionsModel iModel;

	private JPanel iPyroutPanel;
	private TGC_TCheckBox iCreatePyramid;

	private JSeparator iSeparator1;
	private TGC_TLabel iResolutionLabel;
	private TGC_TRadioGroup2 iResolutionRadios;
	private TGC_NumericUnitEditField iResolution;
	private JRadioButton iOptimal;
	private JRadioButton iCustom;

	private TGC_TLabel iImageInfoLabel;
	private JSeparator iSeparator2;
	private TGC_TCheckBox iAntiAlias;
	private TGC_TCheckBox iAutoFilmSet;

	private JPanel iDownloadPanel;
	private TGC_TCheckBox iDownloadEnabled;
	private TGC_TRadioGroup2 iDownloadRadios;
	private JRadioButton iInputFiles;
	private JLabel iInputsWarnLabel;
	private JRadioButton iPDFForProofing;
	private TGC_TLabel iTicketLabel;
	private TGC_TTicketComboBox iTicketSelector;
	private boolean isReady = false;

	private JLabel iRasterizeInfoLabel;
	private JLabel iSelfContainedWarnLabel;

	private boolean iEnabledInputFiles = true;
	
	//
	// KONSTRUKTION
	//

	/**
	 * Constructor for PUB_TPublishPanel.
	 * 
	 * @param aModel
	 * 			Used model.
	 */
	public PUB_TPublishPanel(TGF_TAbstractOptionsModel aModel) {
		super();

		this.iModel = aModel;
		iModel.addPropertyChangeListener(this);

		//
		// Zusammenbau
		//
		build();
		doTheLayout();
	}

	/**
	 * If a property changes it has to be updated.
	 */
	public void propertyChange(PropertyChangeEvent aEvent) {
		String propertyName = null;
		
		try {
			propertyName = aEvent.getPropertyName();

			// Only changes to CreatePyramid and DownloadEnabled refresh the panel; other options
			// are ignored here. A null property name, which PropertyChangeEvent allows, throws in
			// equals. That exception is caught and printed like any other, so no update happens
			// and nothing reaches the model's caller.
			if (propertyName.equals("CreatePyramid")) {
				update();
			} else if (propertyName.equals("DownloadEnabled")) {
				update();
			} else {
				return;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update each of the GUI elements.
	 */
	public void update() {
		// isReady is set before start is called, so the ticket selector is started at most once,
		// on the first update, even if start throws.
		if (!isReady) {
			// start the ticket selector on first update
			isReady = true;
			// The model's proxy provider must be available here, at the first update.
			iTicketSelector.start(TGFS_TTicketMonitor.getRegisteredInstance(iModel.GetProxyProvider()), "batchbrix.pdfout");
		}
		
		iCreatePyramid.update();
		iResolution.update();
		iResolutionRadios.update();
		iAntiAlias.update();
		iAutoFilmSet.update();
		iDownloadEnabled.update();

		// An unset OutputMode defaults to PDF output before the radio group reads it, so the group
		// has a value to show.
		if(iModel.getOption("OutputMode")==null){
			iModel.setOption("OutputMode", PUB_TConstants.sOutputPDF);
		}
		
		iDownloadRadios.update();

		// The job ID is passed before the selector updates, so the update works on the current
		// job.
		iTicketSelector.setJID(iModel.GetJobFolder().GetJID());
		iTicketSelector.update();

		// enable or disable dependent elements
		checkOptions();
	}

	/**
	 * Launches each element.
	 */
	public void launch() {
		iCreatePyramid.launch();
		iAntiAlias.launch();
		iAutoFilmSet.launch();
		iDownloadEnabled.launch();	
	}


	/**
	 * Shows or hides the download panel.
	 * @param aIsTrue
	 * 		Hide the download panel if false;
	 */
	public void setShowDownloadPanel(boolean aIsTrue){
		iDownloadPanel.setVisible(aIsTrue);
	}

	/**
	 * Shows or hides the prepare for viewing check box.
	 * @param aIsTrue
	 * 			Hide choice of view pyramide creation if false;
	 */
	public void setShowPrepareForViewingCheckBox(boolean aIsTrue)
	{
		iCreatePyramid.setVisible(aIsTrue);
		// make separator disapear with selector
		iSeparator1.setVisible(aIsTrue);
	}

	
	/**
	 * Enables or disables the choice to make the input files available for download.
	 *
	 * @param aIsTrue
	 * 			Invoke with false if the input files may not be offered for download
	 *            
	 */
	public void setEnabledInputFiles(boolean aIsTrue){
		iEnabledInputFiles=aIsTrue;
		// Kept so that checkOptions, which enables the input files radio whenever download is on,
		// still respects this restriction.
		iInputFiles.setEnabled(aIsTrue);
	}
	
	/**
	 * Recursively gives every descendant the same enabled state and overwrites any state set per
	 * component. Dependent states have to be applied again afterwards.
	 */
	private void setEnabledContainer(Container aContainer, boolean aEnable) {
		for (int c = 0; c < aContainer.getComponentCount(); c++) {
			Component xComponent = aContainer.getComponent(c);
			xComponent.setEnabled(aEnable);
			if (xComponent instanceof Container) {
				setEnabledContainer((Container) xComponent, aEnable);
			}
		}
	}

	
	/**
	 * In remote deployment the whole pyramid group and the download check box are disabled. The
	 * options are forced to CreatePyramid false and DownloadEnabled true, which keeps one
	 * publication path active. Switching back enables every component of the group, so
	 * checkOptions must run to disable again those that depend on unchecked options.
	 */
	void setIsRemoteDeployment(boolean aIsRemoteDeployment){
		setEnabledContainer(iPyroutPanel, !aIsRemoteDeployment);
		iDownloadEnabled.setEnabled(!aIsRemoteDeployment);
		if( ! aIsRemoteDeployment){
			checkOptions();
		}else{
			iModel.setOption("CreatePyramid", Boolean.FALSE);
			iModel.setOption("DownloadEnabled", Boolean.TRUE);
			iCreatePyramid.update();
			iDownloadEnabled.update();
		}
	}
	
	private void build() {
		iPyroutPanel = buildPyroutPanel();

		iDownloadPanel = buildDownloadPanel();

		iRasterizeInfoLabel = new JLabel(
			Loc.translate("pub.caption.rasterizeinputfiles"),
			new BG_TImageIcon("info_14x14"),
			JLabel.LEFT);
		iSelfContainedWarnLabel = new JLabel(
			Loc.translate("pub.caption.selfcontainedinputfiles"),
			new BG_TImageIcon("check_warning"),
			JLabel.LEFT);

		iRasterizeInfoLabel.setVerticalAlignment(JLabel.TOP);
		iSelfContainedWarnLabel.setVerticalAlignment(JLabel.TOP);
	}

	/**
	 * Builds up the panel for the pyramid creation.
	 * 
	 * @return Panel for the pyramid creation.
	 */
	private JPanel buildPyroutPanel() {
		BG_TGroup xPyroutPanel = new BG_TGroup("pub.caption.allowprepare");

		// Adds 3 pixels left and right inside the group's own border.
		xPyroutPanel.setBorder(BorderFactory.createCompoundBorder(xPyroutPanel.getBorder(), BorderFactory.createEmptyBorder(0,3,0,3)));

		// Create pyramid viewing files check box
		iCreatePyramid = new TGC_TCheckBox(iModel, Loc.translate("pub.caption.prepareforview"), "CreatePyramid", false);
		iCreatePyramid.addActionListener(new PyroutListener());
		iSeparator1 = new JSeparator();
		
		// label for resolution
		iResolutionLabel = new TGC_TLabel(Loc.translate("pyr.caption.resolution"));

		// define resolution radio buttons
		Boolean[] optionsValues = new Boolean[2];
		// Index 0 (TRUE, optimal) and index 1 (FALSE, custom) must keep this order, because
		// iOptimal and iCustom are taken from the same indices below.
		optionsValues[0] = Boolean.TRUE;
		optionsValues[1] = Boolean.FALSE;
		String[] optionsTexts = new String[2];
		optionsTexts[0] = Loc.translate("pyr.caption.optimalresolution");
		optionsTexts[1] = Loc.translate("pyr.caption.customresolution");
		iResolutionRadios = new TGC_TRadioGroup2(iModel, sAutoPPI, optionsValues, optionsTexts);

		// labels for radio buttons etc
		iResolutionLabel.setLabelFor(iResolutionRadios.GetRadioButtons()[0]);

		// The colon is dropped for the display name, e.g. "Resolution:" becomes "Resolution".
		// Trimming first keeps trailing spaces from hiding the colon.
		String xCaption = iResolutionLabel.getText().trim();
		if (xCaption.endsWith(":")) {
			xCaption = xCaption.substring(0, xCaption.length() - 1);
		}
		iResolutionRadios.setDisplayName(xCaption);

		ResolutionListener xResolutionListener = new ResolutionListener();

		JRadioButton xButtons[] = iResolutionRadios.GetRadioButtons();
		for (int i = 0; i < xButtons.length; i++) {
			xButtons[i].addActionListener(xResolutionListener);
		}

		// The field uses the unit "ppmm", so the minimum set below, 1 / 25.4 ≈ 0.0394 ppmm, is one
		// pixel per inch, since an inch is 25.4 mm.
		iResolution = new TGC_NumericUnitEditField(iModel, "PyrResolution", null, TGC_NumericUnitEditField.UNITSET_RESOLUTION, "ppmm");

		// Minimalwert
		iResolution.setMin(new Double(1 / 25.4)); // 1 ppi
		iResolution.setMax(new Integer(100000));
		// Minimum size equals preferred size so GridBagLayout does not shrink the field when space
		// is short.
		iResolution.setMinimumSize(iResolution.getPreferredSize());

		// DisplayName
		iResolution.setDisplayName(Loc.translate("pyr.publicparameter.customresolution"));

		iOptimal = iResolutionRadios.GetRadioButtons()[0];
		iCustom = iResolutionRadios.GetRadioButtons()[1];

		// Image Information
		iImageInfoLabel = new TGC_TLabel(Loc.translate("pyr.caption.imageresolutioninfo"));

		iSeparator2 = new JSeparator();

		// Anti Alias Choice
		iAntiAlias = new TGC_TCheckBox(iModel, Loc.translate("pyr.caption.antialias"), "PyrAntiAlias", false);
		// Auto detection for film set activation
		iAutoFilmSet = new TGC_TCheckBox(iModel, Loc.translate("pyr.caption.autofilmset"), "AutoFilmSet", false);

		return xPyroutPanel;
	}

	/**
	 * Builds up the panel for downloads and output specifications.
	 * 
	 * @return
	 *			Panel for downloads and output specifications.
	 */
	private JPanel buildDownloadPanel() {
		BG_TGroup xDownloadPanel = new BG_TGroup("pub.caption.allowdownload");

		xDownloadPanel.setBorder(BorderFactory.createCompoundBorder(xDownloadPanel.getBorder(), BorderFactory.createEmptyBorder(0,3,0,3)));
		
		iDownloadEnabled = new TGC_TCheckBox(iModel, Loc.translate("pub.caption.makeavailablefordownload"), "DownloadEnabled", false);
		iDownloadEnabled.addActionListener(new DownloadListener());

		// define download radio buttons
		Integer[] optionsValues = new Integer[2];
		// Index 0 must be the input files mode and index 1 PDF, because iInputFiles and
		// iPDFForProofing are taken from these indices.
		optionsValues[0] = PUB_TConstants.sOutputInput;
		optionsValues[1] = PUB_TConstants.sOutputPDF;
		String[] optionsTexts = new String[2];
		optionsTexts[0] = Loc.translate("pub.caption.inputfiles");
		optionsTexts[1] = Loc.translate("pub.caption.pdfforproofing");
		iDownloadRadios = new TGC_TRadioGroup2(iModel, "OutputMode", optionsValues, optionsTexts);


		iDownloadRadios.setDisplayName(Loc.translate("pub.publicparameter.outputmode"));

		// iDownloadRadios.GetRadioButtons()[0] is disabled if no input files
		// are downloadable
		OutputModeListener xOutputModeListener = new OutputModeListener();
		iInputFiles = iDownloadRadios.GetRadioButtons()[0];
		iInputFiles.addActionListener(xOutputModeListener);
		
		iPDFForProofing = iDownloadRadios.GetRadioButtons()[1];
		iPDFForProofing.addActionListener(xOutputModeListener);
		
		iInputsWarnLabel = new JLabel("", new BG_TImageIcon("check_warning"), JLabel.LEFT);

		iTicketLabel = new TGC_TLabel(Loc.translate("pub.caption.ticket"));
		
		iTicketSelector = new TGC_TTicketComboBox(iModel, "PDFOutTicketName");
		// As for the resolution field, this keeps the combo box from shrinking below its preferred
		// size.
		iTicketSelector.setMinimumSize(iTicketSelector.getPreferredSize());
		
		iTicketLabel.setLabelFor(iTicketSelector);
		return xDownloadPanel;
	}

	//
	// LAYOUT
	//

	/**
	 * Adds an item to the panel defined by the given container.
	 * 
	 * @param aContainer
	 * 			The container of the panel in which the item is to be put.
	 * @param aComponent 
	 * 			Item to be added.
	 * @param aConstraints
	 * 			Constraints for the component's layout.
	 * @param aInsets
	 * 			Insets for the item.
	 * @param aX
	 * 			Grid x position.
	 * @param aY
	 * 			Grid y position.
	 */
	private void addItem(Container aContainer, JComponent aComponent, GridBagConstraints aConstraints, Insets aInsets, int aX, int aY) {
		// A grid width of 0 equals GridBagConstraints.REMAINDER, so an item added without an
		// explicit width spans to the end of its row. Pass 1 to leave the next column free for a
		// neighbour.
		addItem(aContainer, aComponent, aConstraints, aInsets, aX, aY, 0);
	}

	/**
	 * Adds an item to the panel defined by the given container.
	 * 
	 * @param aContainer
	 * 			The container of the panel in which the item is to be put.
	 * @param aComponent 
	 * 			Item to be added.
	 * @param aConstraints
	 * 			Constraints for the component's layout.
	 * @param aInsets
	 * 			Insets for the item.
	 * @param aX
	 * 			Grid x position.
	 * @param aY
	 * 			Grid y position.
	 * @param aGridwidth
	 * 			Number of columns covered by the item.
	 */
	private void addItem(
		Container aContainer,
		JComponent aComponent,
		GridBagConstraints aConstraints,
		Insets aInsets,
		int aX,
		int aY,
		int aGridwidth) {
		addItem(aContainer, aComponent, aConstraints, aInsets, aX, aY, aGridwidth, GridBagConstraints.WEST);
	}

	/**
	 * Adds an item to the panel defined by the given container.
	 * 
	 * @param aContainer	The container of the panel in which the item is to be put.
	 * @param aComponent 	Item to be added.
	 * @param aConstraints 	Constraints for the component's layout.
	 * @param aInsets 		Insets for the item.
	 * @param aX 			Grid x position.
	 * @param aY 			Grid y position.
	 * @param aGridwidth 	Number of columns covered by the item.
	 * @param aAnchor 		Anchor, where the component is to be put in its cell.
	 */
	private void addItem(
		Container aContainer,
		JComponent aComponent,
		GridBagConstraints aConstraints,
		Insets aInsets,
		int aX,
		int aY,
		int aGridwidth,
		int aAnchor) {
		addItem(aContainer, aComponent, aConstraints, aInsets, aX, aY, aGridwidth, aAnchor, GridBagConstraints.NONE);
	}

	/**
	 * Adds an item to the panel defined by the given container.
	 * 
	 * @param aContainer 	The container of the panel in which the item is to be put.
	 * @param aComponent 	Item to be added.
	 * @param aConstraints 	Constraints for the component's layout.
	 * @param aInsets 		Insets for the item.
	 * @param aX 			Grid x position.
	 * @param aY 			Grid y position.
	 * @param aGridwidth 	Number of columns covered by the item.
	 * @param aAnchor 		Anchor, where the component is to be put in its cell.
	 * @param aFill 		How the component is resized to fill its cell.
	 */
	private void addItem(
		Container aContainer,
		JComponent aComponent,
		GridBagConstraints aConstraints,
		Insets aInsets,
		int aX,
		int aY,
		int aGridwidth,
		int aAnchor,
		int aFill) {
		// The constraints object is shared by all items of a panel and only the fields set here
		// are reset, so a weightx or weighty set by a caller carries over to every later item.
		// GridBagLayout.setConstraints copies the object, so later changes do not affect items
		// already added.
		aConstraints.insets = aInsets;
		aConstraints.gridx = aX;
		aConstraints.gridy = aY;
		aConstraints.gridwidth = aGridwidth;
		aConstraints.anchor = aAnchor;
		aConstraints.fill = aFill;
		((GridBagLayout) aContainer.getLayout()).setConstraints(aComponent, aConstraints);
		aContainer.add(aComponent);
	}

	/**
	 * Organizes the layout for the panel which defines the pyramid creation
	 * specification.
	 */
	private void layoutPyroutPanel() {

		//
		// LAYOUTMANAGER
		//
		GridBagLayout xLayoutMgr = new GridBagLayout();
		iPyroutPanel.setLayout(xLayoutMgr);
		GridBagConstraints xConstraints = new GridBagConstraints();


		// The left inset of checkboxes is diminished by their native inset,
		// which depends on the used look and feel, so they align with labels.
		Insets xInsetsNg = new Insets(2, 2 - iCreatePyramid.getInsets().left, 2, 2);
		// 15 pixels indent the radio buttons under their heading.
		Insets xInsetsGrp = new Insets(2, 15, 2, 2);
		Insets xInsetsGen = new Insets(2, 2, 2, 2);

		/**
		 * NG Parameter Activation Area
		 */
		// 0,0
		int xRow = 0;
		addItem(iPyroutPanel, iCreatePyramid, xConstraints, xInsetsNg, 0, xRow++);

		// 0,1
		addItem(iPyroutPanel, iSeparator1, xConstraints, xInsetsGen, 0, xRow++, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		
		/**
		 * Resolution Area
		 */
		// 0,2
		addItem(iPyroutPanel, iResolutionLabel, xConstraints, xInsetsGen, 0, xRow++);
		// 0,3
		addItem(iPyroutPanel, iOptimal, xConstraints, xInsetsGrp, 0, xRow++, 1);
		// 0,4
		addItem(iPyroutPanel, iCustom, xConstraints, xInsetsGrp, 0, xRow,1);
		// 1,4
		addItem(iPyroutPanel, iResolution, xConstraints, xInsetsNg, 1, xRow++);

		/**
		 * Image Info Area
		 */
		// 0,5
		addItem(iPyroutPanel, iImageInfoLabel, xConstraints, xInsetsGen, 0, xRow++);

		// 0,6
		addItem(iPyroutPanel, iSeparator2, xConstraints, xInsetsGen, 0, xRow++, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);

		/**
		 * Anti Alias activation
		 */
		// 0,7
		addItem(iPyroutPanel, iAntiAlias, xConstraints, xInsetsNg, 0, xRow++);


		/**
		 * Film set detection activation
		 */
		// 0,8
		addItem(iPyroutPanel, iAutoFilmSet, xConstraints, xInsetsNg, 0, xRow++);

	}

	private void layoutDownloadPanel() {
		//
		// LAYOUTMANAGER
		//
		GridBagLayout xLayoutMgr = new GridBagLayout();
		iDownloadPanel.setLayout(xLayoutMgr);
		GridBagConstraints xConstraints = new GridBagConstraints();


		// The left inset of checkboxes is diminished by their native inset,
		// which depends on the used look and feel, so they align with labels.
		Insets xInsetsNg = new Insets(2, 2 - iDownloadEnabled.getInsets().left, 2, 2);
		Insets xInsetsArea = new Insets(2, 2, 2, 2);

		Insets xInsetsGrp = new Insets(2, 15, 2, 2);
		// 40 pixels indent the ticket label further, under the PDF radio button.
		Insets xInsetsSub = new Insets(2, 40, 2, 2);
		
		/**
		 * Download Activation Area
		 */
		//0,0
		int xRow = 0;
		addItem(iDownloadPanel, iDownloadEnabled, xConstraints, xInsetsNg, 0, xRow++);

		//0,1
		addItem(iDownloadPanel, iInputFiles, xConstraints, xInsetsGrp, 0, xRow,1);
		//1,1
		addItem(iDownloadPanel, iInputsWarnLabel, xConstraints, xInsetsArea, 1, xRow++);
		
		//0,2
		addItem(iDownloadPanel, iPDFForProofing, xConstraints, xInsetsGrp, 0, xRow++);
		
		//0,3
		addItem(iDownloadPanel, iTicketLabel, xConstraints, xInsetsSub, 0, xRow,1);
		//1,3
		xConstraints.weightx=1.0;
		// The weightx of 1.0 set just above lets the combo box take the spare width. It stays set
		// for the spacer as well.
		addItem(iDownloadPanel, iTicketSelector, xConstraints, xInsetsArea, 1, xRow++,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL);

		// spacer at the end of panel
		xConstraints.weighty=1.0;
		// The empty label with weighty 1.0 takes all spare height, which keeps the rows above at
		// the top.
		addItem(iDownloadPanel, new JLabel(""), xConstraints, xInsetsArea, 0, xRow++,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH);		
	}

	/**
	 * Sets up the layout of the pyramid creation panel and the download panel.
	 */
	private void doTheLayout() {

		// The sub-panels get their own layouts before they are added to this panel.
		layoutPyroutPanel();
		layoutDownloadPanel();
		//
		// LAYOUTMANAGER
		//
		GridBagLayout xLayoutMgr = new GridBagLayout();
		this.setLayout(xLayoutMgr);
		GridBagConstraints xConstraints = new GridBagConstraints();

		Insets xInsets = new Insets(2, 2, 2, 2);

		int xRow = 0;

		//Pyramid panel
		xConstraints.gridx = 0;
		xConstraints.gridy = xRow;
		xConstraints.anchor = GridBagConstraints.NORTHWEST;
		xConstraints.gridwidth = 1;
		xConstraints.fill = GridBagConstraints.VERTICAL;
		xConstraints.insets = xInsets;
		// The near-zero weight gives the pyramid group almost none of the extra width; the
		// download group, with 1.0, takes it.
		xConstraints.weightx=0.0001;
		xLayoutMgr.setConstraints(iPyroutPanel, xConstraints);
		this.add(iPyroutPanel);
		
		// download panel
		xConstraints.gridx++;
		xConstraints.gridy = xRow;
		xConstraints.anchor = GridBagConstraints.NORTH;
		xConstraints.gridwidth = 1;
		xConstraints.fill = GridBagConstraints.BOTH;
		xConstraints.insets = xInsets;
		xConstraints.weightx=1.0;
		xLayoutMgr.setConstraints(iDownloadPanel, xConstraints);
		this.add(iDownloadPanel);

		// warnings and option explanation
		xConstraints.gridx = 0;
		xConstraints.gridy++;
		xConstraints.anchor = GridBagConstraints.NORTHWEST;
		xConstraints.gridwidth = GridBagConstraints.REMAINDER;
		xConstraints.fill = GridBagConstraints.BOTH;
		xConstraints.insets = xInsets;
		xConstraints.weightx=0.0;
		// The info label gets only a tiny share of spare height. The warning label below, with
		// 1.0, takes the rest, so both texts stay at the top.
		xConstraints.weighty=0.0001;
		xLayoutMgr.setConstraints(iRasterizeInfoLabel, xConstraints);
		this.add(iRasterizeInfoLabel);

		xConstraints.gridx = 0;
		xConstraints.gridy++;
		xConstraints.anchor = GridBagConstraints.NORTHWEST;
		xConstraints.gridwidth = GridBagConstraints.REMAINDER;
		xConstraints.fill = GridBagConstraints.BOTH;
		xConstraints.insets = xInsets;
		xConstraints.weightx=0D;
		xConstraints.weighty=1.;
		xLayoutMgr.setConstraints(iSelfContainedWarnLabel, xConstraints);
		this.add(iSelfContainedWarnLabel);
	}

	/**
	 * Warns and returns false when pyramid creation and download are both off, meaning nothing
	 * would be published; otherwise returns true.
	 */
	private boolean warnInconsistency() {
		if (!iCreatePyramid.isSelected() && !iDownloadEnabled.isSelected()) {
			Msg.warning(this, Loc.translate("pub.msg.NoDataWillBePublished"));
			return false;
		} else {
			return true;
		}
	}

	private void checkOptions() {

		//Pyramid creation
		boolean xCreatePyramids = iCreatePyramid.isSelected();
		iSeparator1.setEnabled( xCreatePyramids);
		iResolutionLabel.setEnabled(xCreatePyramids);
		iOptimal.setEnabled(xCreatePyramids);
		iCustom.setEnabled(xCreatePyramids);
		// The value field is editable only for a custom resolution with pyramid creation on.
		iResolution.setEnabled(iCustom.isSelected() && xCreatePyramids);
		iImageInfoLabel.setEnabled(xCreatePyramids);
		iSeparator2.setEnabled(xCreatePyramids);
		iAutoFilmSet.setEnabled(xCreatePyramids);
		iAntiAlias.setEnabled(xCreatePyramids);

		//Download
		boolean xAllowDownload = iDownloadEnabled.isSelected();
		// The input files radio is enabled only when download is on and input files are allowed
		// through setEnabledInputFiles.
		iInputFiles.setEnabled(xAllowDownload && iEnabledInputFiles);
		iPDFForProofing.setEnabled(xAllowDownload);
		// The ticket is used only for PDF output, so its label and selector are enabled only when
		// download is on and PDF is selected.
		iTicketLabel.setEnabled(xAllowDownload&&iPDFForProofing.isSelected());
		iTicketSelector.setEnabled(xAllowDownload&&iPDFForProofing.isSelected());
		// Pyramid creation decides the info text first. The download mode chooses the text only
		// when no pyramids are made.
		if(iCreatePyramid.isSelected()){
			iRasterizeInfoLabel.setText(Loc.translate("pub.caption.rasterizeinputfiles"));
		}else{
			if(iDownloadEnabled.isSelected() && iInputFiles.isSelected()){
				iRasterizeInfoLabel.setText(Loc.translate("pub.caption.rasterizepublishedfiles"));
			}else if(iDownloadEnabled.isSelected() && iPDFForProofing.isSelected()){
				iRasterizeInfoLabel.setText(Loc.translate("pub.caption.rasterizepublishedpdffiles"));
			}else{
				iRasterizeInfoLabel.setText(Loc.translate("pub.caption.rasterizenone"));
			}
		}
		// Both warnings appear only when input files are offered for download. The inline label
		// has no text, only its icon.
		iSelfContainedWarnLabel.setVisible(iDownloadEnabled.isSelected()&&iInputFiles.isSelected());
		iInputsWarnLabel.setVisible(iSelfContainedWarnLabel.isVisible());		
	}

	//
	// LISTENER
	//

	private class PyroutListener implements ActionListener {
		/**
		 * Action on the pyramid check box. If this leaves neither pyramid creation nor download
		 * selected, the user is warned and CreatePyramid is switched back on, so both cannot be
		 * turned off here. checkOptions runs again after the revert so dependent elements match
		 * the restored state.
		 */
		public void actionPerformed(ActionEvent aEvent) {
			checkOptions();
			if (!warnInconsistency()) {
				iModel.setOption("CreatePyramid", Boolean.TRUE);
				iCreatePyramid.update();
				checkOptions();
			}
		}
	}

	private class ResolutionListener implements ActionListener {
		public void actionPerformed(ActionEvent aEvent) {
			// The group is exclusive, so at most one branch applies. The option is written to the
			// model before checkOptions reads the selection.
			if (iOptimal.isSelected()) {
				iModel.setOption(sAutoPPI, Boolean.TRUE);
			}
			if (iCustom.isSelected()) {
				iModel.setOption(sAutoPPI, Boolean.FALSE);
			}

			checkOptions();
		}
	}

	private class DownloadListener implements ActionListener {
		public void actionPerformed(ActionEvent aEvent) {
			// Same rule as PyroutListener: turning download off while pyramid creation is off is
			// warned about and reverted.
			checkOptions();
			if (!warnInconsistency()) {
				iModel.setOption("DownloadEnabled", Boolean.TRUE);
				iDownloadEnabled.update();
				checkOptions();
			}
		}
	}

	private class OutputModeListener implements ActionListener {
		public void actionPerformed(ActionEvent aEvent) {
			if (iInputFiles.isSelected()) {
				iModel.setOption("OutputMode", PUB_TConstants.sOutputInput);
			}
			if (iPDFForProofing.isSelected()) {
				iModel.setOption("OutputMode", PUB_TConstants.sOutputPDF);
			}
			checkOptions();
		}
	}	
}
