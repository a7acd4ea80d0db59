/*
 * Builds a Swing options panel with two groups of controls bound to one shared options model: one
 * prepares a job for viewing, the other makes output available for download. Each bound control
 * reads and writes a named option, and the radio groups also get listeners that copy the selected
 * button into its option. After any user action, checkOptions recomputes which controls are
 * enabled or visible and which info text is shown. The constructor must call build before
 * doTheLayout, because the layout code adds fields that build creates. The first update call also
 * starts the ticket selectors, so callers run update before relying on their lists.
 */
package com.ralletor.bg.print.publish.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * Registers itself on the model, so changes to the "CreatePyramid" or "DownloadEnabled" option
 * made elsewhere re-sync all controls through update.
 */
public class PUB_TPublishPanel extends JPanel implements PropertyChangeListener {
	
	// option names
	private static final String sAutoPPI = "AutoPyrResolution";
	private static final String sPPI = "PyrResolution";
	
	
	/**
	 * The single model that every bound control in this panel reads from and writes to; the panel
	 * never copies option values into fields of its own.
	 */
	private TGF_TAbstractOptionsModel iModel;
	
	// "prepare for viewing" options
	private JPanel iPyroutPanel;
	private TGC_TCheckBox iCreatePyramid;
	private TGC_TCheckBox iUploadDocumentAnnotations;
	private JSeparator iSeparator1;
	private TGC_TLabel iGraphicEngineForPDFLabel;
	private TGC_TComboBox iGraphicEngineForPDF;

	private TGC_TLabel iGraphicEngineForPDFSCLabel;
	private TGC_TComboBox iGraphicEngineForPDFSC;

	private TGC_TLabel iGraphicEngineForAPLabel;
	private TGC_TComboBox iGraphicEngineForAP;

	private TGC_TLabel iGraphicEngineForLENLabel;
	private TGC_TComboBox iGraphicEngineForLEN;

	
	private JSeparator iSeparator1a;
	private TGC_TLabel iResolutionLabel;
	private TGC_TRadioGroup2 iResolutionRadios;
	private TGC_NumericUnitEditField iResolution;
	private JRadioButton iOptimal;
	private JRadioButton iCustom;
	
	private TGC_TLabel iImageInfoLabel;
	private JSeparator iSeparator2;
	private TGC_TCheckBox iAntiAlias;
	private TGC_TCheckBox iAutoFilmSet;
	
	// "download" options
	private JPanel iDownloadPanel;
	private TGC_TCheckBox iDownloadEnabled;
	private TGC_TRadioGroup2 iDownloadRadios;
	private JRadioButton iInputFiles;
	private JLabel iInputsWarnLabel;
	private JRadioButton iPDFForProofing;
	private TGC_TLabel iTicketLabel;
	private TGC_TTicketComboBox iTicketSelector;
	private JRadioButton iPDFForSharing;
	private TGC_TLabel iTicket2Label;
	private TGC_TTicketComboBox iTicket2Selector;
	
	/**
	 * Set on the first update call so that ticket selectors are started exactly once, however
	 * often update runs afterwards.
	 */
	private boolean isReady = false;
	
	// warning
	private JLabel iRasterizeInfoLabel;
	private JLabel iSelfContainedWarnLabel;

	/**
	 * Kept as a field because checkOptions re-enables the input-files radio whenever download is
	 * on, and it must AND in this flag to keep that radio disabled.
	 */
	private boolean iEnabledInputFiles = true;
	
	
	//***********************************************************************************************
	// constructor
	//***********************************************************************************************
	public PUB_TPublishPanel(TGF_TAbstractOptionsModel model) {
		setOpaque(false);
		iModel = model;
		iModel.addPropertyChangeListener(this);
		build();
		doTheLayout();
	}

	//***********************************************************************************************
	// events
	//***********************************************************************************************
	public void propertyChange(PropertyChangeEvent e) {
		String property = e.getPropertyName();
		try {
			// Other option changes are ignored here, because each control pushes its own value to
			// the model and needs no full refresh.
			if ("CreatePyramid".equals(property) || "DownloadEnabled".equals(property)) {
				update();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
	}

	// listeners
	private class PyroutListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Runs first so dependent controls follow the new checkbox state before the
			// consistency check reads both checkboxes.
			checkOptions();
			if(!warnInconsistency()) {
				// Writes the model before calling update on the checkbox, because the checkbox
				// redraws from the model value; checkOptions then re-enables the group that was
				// just greyed out.
				iModel.setOption("CreatePyramid", true);
				iCreatePyramid.update();
				checkOptions();
			}
		}
	}
	
	/**
	 * Turns the two resolution radios into the boolean AutoPyrResolution option: the optimal radio
	 * means true, the custom radio means false.
	 */
	private class ResolutionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			if(iOptimal.isSelected()) {
				iModel.setOption(sAutoPPI, true);
			}
			if(iCustom.isSelected()) {
				iModel.setOption(sAutoPPI, false);
			}
			// Needed so the custom resolution field is enabled only while the custom radio is
			// selected.
			checkOptions();
		}
	}
	
	/**
	 * Same guard as PyroutListener, seen from the download side: switching download off while the
	 * pyramid is also off restores download.
	 */
	private class DownloadListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			checkOptions();
			if(!warnInconsistency()) {
				iModel.setOption("DownloadEnabled", true);
				iDownloadEnabled.update();
				checkOptions();
			}
		}
	}
	
	/**
	 * Writes the constant of the selected radio into "OutputMode"; checkOptions then enables only
	 * the ticket selector that matches the chosen PDF mode.
	 */
	private class OutputModeListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if(iInputFiles.isSelected()) {
				iModel.setOption("OutputMode", PUB_TConstants.sOutputInput);
			}
			if(iPDFForProofing.isSelected()) {
				iModel.setOption("OutputMode", PUB_TConstants.sOutputPDF);
			}
			if(iPDFForSharing.isSelected()) {
				iModel.setOption("OutputMode", PUB_TConstants.sSharePDF);
			}
			checkOptions();
		}
	}
	
	//***********************************************************************************************
	//* API
	//***********************************************************************************************
	public void update() {
		// One-time start: the proofing selector lists "batchbrix.pdfout" tickets and is started
		// only with classic permission, while the sharing selector always lists "ExportPDFTask"
		// tickets.
		if(!isReady) {
			isReady = true;
			if (BG_TPerm.AllowClassic()) {
				iTicketSelector.start(TGFS_TTicketMonitor.getRegisteredInstance(iModel.GetProxyProvider()), Arrays.asList(new String[]{"batchbrix.pdfout"}));
				iTicketSelector.setIncludeDefaultTickets(true);
			}
			iTicket2Selector.start(TGFS_TTicketMonitor.getRegisteredInstance(iModel.GetProxyProvider()), Arrays.asList(new String[]{"ExportPDFTask"}));
			iTicket2Selector.setIncludeDefaultTickets(true);
		}
		// Re-reads each bound control from the model, for example after another panel or a
		// property event has changed an option.
		iUploadDocumentAnnotations.update();
		iCreatePyramid.update();
		iResolution.update();
		iResolutionRadios.update();
		iAntiAlias.update();
		iAutoFilmSet.update();
		iDownloadEnabled.update();

		// set default to the output download "SharePDF" option if not specified.
		if (iModel.getOption("OutputMode") == null) {
			iModel.setOption("OutputMode", PUB_TConstants.sSharePDF);
		}

		// downgrade to share PDF if not enough permission.
		if (iModel.getOption("OutputMode").equals(PUB_TConstants.sOutputPDF) && !BG_TPerm.AllowClassic()) {
			iModel.setOption("OutputMode", PUB_TConstants.sSharePDF);
		}

		// Updated only after both corrections so that the radios show the final output mode.
		iDownloadRadios.update();
		
		if (BG_TPerm.AllowClassic()) {
			// Ticket lists are scoped to the current job's JID, so they are refreshed on every
			// update, not only at the first start.
			iTicketSelector.setJID(iModel.GetJobFolder().GetJID());
			iTicketSelector.update();
		}

		iTicket2Selector.setJID(iModel.GetJobFolder().GetJID());
		iTicket2Selector.update();
		
		// Must run before the engine combos below, because it sets their visibility from whether
		// each engine option exists in the model.
		checkOptions();
		
		// Hidden combos are skipped, since their option is null in the model.
		if (iGraphicEngineForPDF.isVisible()) {
			iGraphicEngineForPDF.update();
		}
		if (iGraphicEngineForPDFSC.isVisible()) {
			iGraphicEngineForPDFSC.update();
		}		
		if (iGraphicEngineForAP.isVisible()) {
			iGraphicEngineForAP.update();		
		}
		if (iGraphicEngineForLEN.isVisible()) {
			iGraphicEngineForLEN.update();		
		}
	}
	
	/**
	 * Calls launch on the checkboxes only; the radio groups, combos and ticket selectors are not
	 * included.
	 */
	public void launch() {
		iCreatePyramid.launch();
		iAntiAlias.launch();		
		iAutoFilmSet.launch();

		iDownloadEnabled.launch();
	}
	
	/**
	 * Hides the whole download group; its options stay in the model unchanged.
	 */
	public void setShowDownloadPanel(boolean showDownloadPanel) {
		iDownloadPanel.setVisible(showDownloadPanel);
	}

	/**
	 * Hides the two switches and the first separator, while the engine, resolution and quality
	 * controls below them stay visible.
	 */
	public void setShowPrepareForViewingCheckBox(boolean showPrepareForViewingCheckBox) {
		iUploadDocumentAnnotations.setVisible(showPrepareForViewingCheckBox);
		iCreatePyramid.setVisible(showPrepareForViewingCheckBox);
		iSeparator1.setVisible(showPrepareForViewingCheckBox);

	}

	//***********************************************************************************************
	// indicate if the deployment is local or remote
	//***********************************************************************************************
	public void setEnabledInputFiles(boolean value) {
		iEnabledInputFiles = value;
		iInputFiles.setEnabled(value);
	}
	
	/**
	 * Walks the whole component tree depth-first, so nested children such as the radio buttons of
	 * a group are switched too, not just the direct children.
	 */
	private void setEnabledContainer(Container pContainer, boolean pValue) {
		for(int i=0; i<pContainer.getComponentCount(); i++) {
			Component child = pContainer.getComponent(i);
			child.setEnabled(pValue);
			if(child instanceof Container) {
				setEnabledContainer((Container)child, pValue);
			}
		}
	}
	
	/**
	 * In remote mode the whole viewing group is disabled, the pyramid is switched off and download
	 * is forced on, so the consistency rule still holds.
	 */
	void setIsRemoteDeployment(boolean value) {
		setEnabledContainer(iPyroutPanel, !value);
		iDownloadEnabled.setEnabled(!value);
		// The recursive enable above turned on every child, so checkOptions must run to disable
		// again the controls whose switch or radio is off.
		if(!value) {
			checkOptions();
		} else {
			iModel.setOption("CreatePyramid", false);
			iModel.setOption("DownloadEnabled", true);
			// Model values are set first and the checkboxes then redraw from them; the listeners
			// are not fired by this path.
			iCreatePyramid.update();
			iDownloadEnabled.update();
		}
	}
	
	//***********************************************************************************************
	// build
	//***********************************************************************************************
	private void build() {
		//1) "upload to service" Panel
		iPyroutPanel = buildPyroutPanel();
		
		//2) "download" Panel
		iDownloadPanel = buildDownloadPanel();
		
		//3) the "rasterize" warnings
		iRasterizeInfoLabel = new JLabel(Loc.translate("pub.caption.rasterizeinputfiles"), new BG_TImageIcon("info_14x14"), SwingConstants.LEFT);
		// Icons and initial text are set here, but checkOptions rewrites the rasterize text and
		// toggles the visibility of the self-contained warning.
		iSelfContainedWarnLabel = new JLabel(Loc.translate("pub.caption.selfcontainedinputfiles"), new BG_TImageIcon("check_warning"), SwingConstants.LEFT);
		iRasterizeInfoLabel.setVerticalAlignment(SwingConstants.TOP);
		iSelfContainedWarnLabel.setVerticalAlignment(SwingConstants.TOP);
	}
	
	private JPanel buildPyroutPanel() {
		BG_TGroup g = new BG_TGroup("pub.caption.allowprepare");
		// Adds 3 pixels of horizontal padding inside the group's existing border rather than
		// replacing it.
		g.setBorder(BorderFactory.createCompoundBorder(g.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		
		// 1.1) switches
		iUploadDocumentAnnotations = new TGC_TCheckBox(iModel, Loc.translate("pub.caption.uploaddocumentannotations"), "UploadDocumentAnnotations", false);
		iCreatePyramid = new TGC_TCheckBox(iModel, Loc.translate("pub.caption.prepareforview"), "CreatePyramid", false);
		iCreatePyramid.addActionListener(new PyroutListener());
		
		// 1.2) rendering engines
		iSeparator1 =new JSeparator();
		iGraphicEngineForPDFLabel = new TGC_TLabel(Loc.translate("cfsviewer.label.ViewPDFFiles"));
		// Keys and display strings are parallel lists, so index n of keys is the option value for
		// display entry n; both lists must grow together.
		Vector keys= new Vector();
		keys.add("ARTPROPLUSNEW");
		keys.add("ARTPROPLUSOLD");
        List vals = new ArrayList();
        vals.add( Loc.translate("cfsviewer.AsInArtProPlusNew"));
        vals.add( Loc.translate("cfsviewer.AsInArtProPlusOld"));
        
		// Without classic permission the PACKEDGE choice is left out, giving two entries instead
		// of three.
		if (BG_TPerm.AllowClassic()) {
            keys.add("PACKEDGE");
            vals.add(Loc.translate("cfsviewer.AsInPackEdgeOld"));
		}
            
        // The combo takes the display values as an array, so the list is copied into an array of
        // exactly its size.
        String[] vals_string = new String[vals.size()];
        vals.toArray(vals_string);         
		iGraphicEngineForPDF = new TGC_TComboBox(iModel, "PDFGRAPHICENGINE", keys, vals_string);

		iGraphicEngineForPDFSCLabel = new TGC_TLabel(Loc.translate("cfsviewer.label.ViewPDFSCFiles"));
		Vector keys2 = new Vector();
		keys2.add("ARTPROPLUSNEW");
		keys2.add("ARTPROPLUSOLD");
        List vals2 = new ArrayList();
        vals2.add( Loc.translate("cfsviewer.AsInArtProPlusNew"));
        vals2.add( Loc.translate("cfsviewer.AsInArtProPlusOld"));
        
		if (BG_TPerm.AllowClassic()) {
            keys2.add("PACKEDGE");
            vals2.add(Loc.translate("cfsviewer.AsInPackEdgeOld"));
		}

        String[] vals_string2 = new String[vals2.size()];
        vals2.toArray(vals_string2);         
		iGraphicEngineForPDFSC = new TGC_TComboBox(iModel, "PDFSCGRAPHICENGINE", keys2, vals_string2);

		iGraphicEngineForAPLabel = new TGC_TLabel(Loc.translate("cfsviewer.label.ViewArtProFiles"));
		Vector keysA = new Vector();
		keysA.add("ARTPRO");
		keysA.add("PACKEDGE");

		// The ArtPro engine combo always offers both entries, PACKEDGE included, whatever the
		// permission.
		String[] vals_stringA = {Loc.translate("cfsviewer.AsInArtProOld"), Loc.translate("cfsviewer.AsInPackEdgeOld")};
		iGraphicEngineForAP = new TGC_TComboBox(iModel, "APGRAPHICENGINE", keysA, vals_stringA);

		iGraphicEngineForLENLabel = new TGC_TLabel(Loc.translate("cfsviewer.label.ViewRippedData"));
		// The ripped-data combo starts with one entry and gains PACKEDGE only with classic
		// permission.
		Vector keys3 = new Vector();
		keys3.add("ARTPROPLUSNEW");
        List vals3 = new ArrayList();
        vals3.add( Loc.translate("cfsviewer.AsInArtProPlusNew"));
        
		if (BG_TPerm.AllowClassic()) {
            keys3.add("PACKEDGE");
            vals3.add(Loc.translate("cfsviewer.AsInPackEdgeOld"));
		}

        String[] vals_string3 = new String[vals3.size()];
        vals3.toArray(vals_string3);         
		iGraphicEngineForLEN = new TGC_TComboBox(iModel, "LENGRAPHICENGINE", keys3, vals_string3);
		
		// 1.3) Resolution
		iSeparator1a = new JSeparator();
		iResolutionLabel = new TGC_TLabel(Loc.translate("pyr.caption.resolution"));
		// Order matters: radio 0 stores TRUE (optimal) and radio 1 stores FALSE (custom), which is
		// why iOptimal and iCustom are taken at those indices below.
		Boolean[] vals4 = {Boolean.TRUE, Boolean.FALSE};
		String[] keys_string4 = {Loc.translate("pyr.caption.optimalresolution"), Loc.translate("pyr.caption.customresolution")};
		iResolutionRadios = new TGC_TRadioGroup2(iModel, sAutoPPI, vals4, keys_string4);
		iResolutionLabel.setLabelFor(iResolutionRadios.GetRadioButtons()[0]);
		// Strips one trailing colon for the group's display name; for example "Resolution:"
		// becomes "Resolution".
		String label22 = iResolutionLabel.getText().trim();
		if (label22.endsWith(":")) {	
			label22 = label22.substring(0, label22.length() - 1);
		}
		iResolutionRadios.setDisplayName(label22);
		ResolutionListener auto_listener = new ResolutionListener();
		JRadioButton[] radios = iResolutionRadios.GetRadioButtons();
		// Every radio in the group shares one listener, so the model is written whichever one is
		// clicked.
		for (int i = 0; i < radios.length; i++) {
			radios[i].addActionListener(auto_listener);
		}
			
		// The field stores its value in pixels per millimetre ("ppmm").
		iResolution = new TGC_NumericUnitEditField(iModel, sPPI, null, TGC_NumericUnitEditField.UNITSET_RESOLUTION, "ppmm");
		// 1 ppi expressed in ppmm
		double minPPMM = 0.03937007874015748;
		iResolution.setMin(minPPMM);
		int maxPPMM = 100000;
		iResolution.setMax(maxPPMM);
		// Pinning the minimum to the preferred size stops the GridBagLayout from shrinking the
		// field when space is short.
		iResolution.setMinimumSize(iResolution.getPreferredSize());
		iResolution.setDisplayName(Loc.translate("pyr.publicparameter.customresolution"));
		iOptimal = iResolutionRadios.GetRadioButtons()[0];
		iCustom = iResolutionRadios.GetRadioButtons()[1];
		
		iImageInfoLabel = new TGC_TLabel(Loc.translate("pyr.caption.imageresolutioninfo"));
	
		// 1.4) others
		iSeparator2 = new JSeparator();
		iAntiAlias = new TGC_TCheckBox(iModel, Loc.translate("pyr.caption.antialias"), "PyrAntiAlias", false);
		iAutoFilmSet = new TGC_TCheckBox(iModel, Loc.translate("pyr.caption.autofilmset"), "AutoFilmSet", false);
		
		return g;
	}
	
	/**
	 * Builds the download group; the checkbox and the "OutputMode" radio group are bound to the
	 * model, and each ticket combo is bound to its own ticket-name option.
	 */
	private JPanel buildDownloadPanel() {
		BG_TGroup g = new BG_TGroup("pub.caption.allowdownload");
		g.setBorder(BorderFactory.createCompoundBorder(g.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		
		// 2.1) switches
		iDownloadEnabled = new TGC_TCheckBox(iModel, Loc.translate("pub.caption.makeavailablefordownload"), "DownloadEnabled", false);
		iDownloadEnabled.addActionListener(new DownloadListener());
		
		// Radio order is input files, PDF for proofing, PDF for sharing; the getters below rely on
		// indices 0, 1 and 2 matching this order.
		Integer[] vals22 = {PUB_TConstants.sOutputInput, PUB_TConstants.sOutputPDF, PUB_TConstants.sSharePDF};
		String[] keys_string22 = {Loc.translate("pub.caption.inputfiles"), Loc.translate("pub.caption.pdfforproofing"), Loc.translate("pub.caption.pdfforsharing")};
		iDownloadRadios = new TGC_TRadioGroup2(iModel, "OutputMode", vals22, keys_string22);
		iDownloadRadios.setDisplayName(Loc.translate("pub.publicparameter.outputmode"));
		OutputModeListener outputListener = new OutputModeListener();
		iInputFiles = iDownloadRadios.GetRadioButtons()[0];
		iInputFiles.addActionListener(outputListener);
		
		iPDFForProofing = iDownloadRadios.GetRadioButtons()[1];
		iPDFForProofing.addActionListener(outputListener);
		
		// Starts with no text and shows only its icon; checkOptions shows it together with the
		// self-contained warning.
		iInputsWarnLabel = new JLabel("", new BG_TImageIcon("check_warning"), SwingConstants.LEFT); 
		iTicketLabel = new TGC_TLabel(Loc.translate("pub.caption.ticket"));
		iTicketSelector = new TGC_TTicketComboBox(iModel, "PDFOutTicketName");
		iTicketSelector.setMinimumSize(iTicketSelector.getPreferredSize());
		iTicketLabel.setLabelFor(iTicketSelector);	
		
		iPDFForSharing = iDownloadRadios.GetRadioButtons()[2];
		iPDFForSharing.addActionListener(outputListener);
		iTicket2Label = new TGC_TLabel(Loc.translate("pub.caption.ticket"));
		iTicket2Selector = new TGC_TTicketComboBox(iModel, "PDFShareTicketName");
		iTicket2Selector.setMinimumSize(iTicket2Selector.getPreferredSize());
		iTicket2Label.setLabelFor(iTicket2Selector);		
				
		return g;
	}
	
	
	//***********************************************************************************************
	//* layout
	//***********************************************************************************************
	private void addItem(Container pPanel, JComponent pItem, GridBagConstraints pConstraints, Insets pInsets, int pColumn, int pRow) {
		// A column span of 0 equals GridBagConstraints.REMAINDER, so by default an item fills the
		// rest of its row.
		addItem(pPanel, pItem, pConstraints, pInsets, pColumn, pRow, 0);
	}
	
	private void addItem(Container pPanel, JComponent pItem, GridBagConstraints pConstraints, Insets pInsets, int pColumn, int pRow, int pColSpan) {
		// Default anchor is WEST, so items are left-aligned within their cells.
		addItem(pPanel, pItem, pConstraints, pInsets, pColumn, pRow, pColSpan, GridBagConstraints.WEST);
	}
	
	private void addItem(Container pPanel, JComponent pItem, GridBagConstraints pConstraints, Insets pInsets, int pColumn, int pRow, int pColSpan, int pPosition) {
		// Default fill is NONE, so items keep their preferred size unless a caller asks to stretch
		// them.
		addItem(pPanel, pItem, pConstraints, pInsets, pColumn, pRow, pColSpan, pPosition, GridBagConstraints.NONE);
	}
	
	/**
	 * One constraints object is reused: only insets, position, span, anchor and fill are reset,
	 * while weightx and weighty carry over from earlier calls.
	 */
	private void addItem(Container pPanel, JComponent pItem, GridBagConstraints pConstraints, Insets pInsets, int pColumn, int pRow, int pColSpan, int pPosition, int pFilling) {
		GridBagLayout gbag = (GridBagLayout) pPanel.getLayout();
		pConstraints.insets = pInsets;
		pConstraints.gridx = pColumn;
		pConstraints.gridy = pRow;
		pConstraints.gridwidth = pColSpan;
		pConstraints.anchor = pPosition;
		pConstraints.fill = pFilling;
		// GridBagLayout stores a copy of the constraints, so changing the shared object afterwards
		// does not affect items already added.
		gbag.setConstraints(pItem, pConstraints);
		pPanel.add(pItem);
	}
	
	private void layoutPyroutPanel() {
		// 1) Handle layout pyrout
		GridBagLayout gbag = new GridBagLayout();
		iPyroutPanel.setLayout(gbag);
		GridBagConstraints gbc = new GridBagConstraints();
		// Subtracting the checkbox's own left inset lines up the tick box with the other items,
		// which sit 2 pixels from the edge.
		Insets i = new Insets(2, 2-iCreatePyramid.getInsets().left, 2, 2);
		// A 15 pixel left indent places the resolution radios under their label.
		Insets i2 = new Insets(2, 15, 2, 2);
		Insets i3 = new Insets(2, 2, 2, 2);
		Insets i5 = i3;
		int row = 0;
		addItem(iPyroutPanel, iUploadDocumentAnnotations, gbc, i, 0, row++);
		addItem(iPyroutPanel, iCreatePyramid, gbc, i, 0, row++);
		addItem(iPyroutPanel, iSeparator1, gbc, i3, 0, row++, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		// Labels span one column so that the combo beside them can start in column 1.
		addItem(iPyroutPanel, iGraphicEngineForPDFLabel, gbc, i3, 0, row, 1);
		addItem(iPyroutPanel, iGraphicEngineForPDF, gbc, i3, 1, row++);
		
		addItem(iPyroutPanel, iGraphicEngineForPDFSCLabel, gbc, i5, 0, row, 1);
		addItem(iPyroutPanel, iGraphicEngineForPDFSC, gbc, i5, 1, row++);

		addItem(iPyroutPanel, iGraphicEngineForAPLabel, gbc, i5, 0, row, 1);
		addItem(iPyroutPanel, iGraphicEngineForAP, gbc, i5, 1, row++);

		addItem(iPyroutPanel, iGraphicEngineForLENLabel, gbc, i5, 0, row, 1);
		addItem(iPyroutPanel, iGraphicEngineForLEN, gbc, i5, 1, row++);

		addItem(iPyroutPanel, iSeparator1a, gbc, i5, 0, row++, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		addItem(iPyroutPanel, iResolutionLabel, gbc, i3, 0, row++);
		addItem(iPyroutPanel, iOptimal, gbc, i2, 0, row++, 1);
		addItem(iPyroutPanel, iCustom, gbc, i2, 0, row, 1);
		// Placed in column 1 of the custom radio's row, so the value field sits right next to the
		// custom choice.
		addItem(iPyroutPanel, iResolution, gbc, i, 1, row++);
		addItem(iPyroutPanel, iImageInfoLabel, gbc, i3, 0, row++);
		addItem(iPyroutPanel, iSeparator2, gbc, i3, 0, row++, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		addItem(iPyroutPanel, iAntiAlias, gbc, i, 0, row++);
		addItem(iPyroutPanel, iAutoFilmSet, gbc, i, 0, row);
	}
	
	private void layoutDownloadPanel() {
		GridBagLayout gbag = new GridBagLayout();
		iDownloadPanel.setLayout(gbag);
		GridBagConstraints gbc = new GridBagConstraints();
		// Same alignment trick as in the viewing group, using the download checkbox's inset.
		Insets i = new Insets(2, 2-iDownloadEnabled.getInsets().left, 2, 2);
		Insets i2 = new Insets(2, 2, 2, 2);
		Insets i3 = new Insets(2, 15, 2, 2);
		// A 40 pixel indent places each ticket label under its radio, which is itself indented 15.
		Insets i4 = new Insets(2, 40, 2, 2);
		int row = 0;
		addItem(iDownloadPanel, iDownloadEnabled, gbc, i, 0, row++);
		addItem(iDownloadPanel, iInputFiles, gbc, i3, 0, row, 1);
		addItem(iDownloadPanel, iInputsWarnLabel, gbc, i2, 1, row++);
		addItem(iDownloadPanel, iPDFForSharing, gbc, i3, 0, row++);
		addItem(iDownloadPanel, iTicket2Label, gbc, i4, 0, row, 1);
		// Only the ticket combos get horizontal weight and fill, so they absorb extra width while
		// the radios keep their size.
		gbc.weightx = 1;
		addItem(iDownloadPanel, iTicket2Selector, gbc, i2, 1, row++, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        // The proofing radio and its ticket row are added only with classic permission; otherwise
        // they are built but never placed in the panel.
        if (BG_TPerm.AllowClassic()) {
            // Reset so the proofing radio and its label do not inherit the weight set for the
            // sharing combo.
            gbc.weightx = 0;
            addItem(iDownloadPanel, iPDFForProofing, gbc, i3, 0, row++);
            addItem(iDownloadPanel, iTicketLabel, gbc, i4, 0, row, 1);
            gbc.weightx = 1;
            addItem(iDownloadPanel, iTicketSelector, gbc, i2, 1, row++, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        }
		// An empty filler label with vertical weight and BOTH fill soaks up spare height, pushing
		// the rows above it to the top.
		gbc.weighty = 1;
		addItem(iDownloadPanel, new JLabel(""), gbc, i2, 0, row, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH);	
	}
	
	//***********************************************************************************************
	//* layout - main panel
	//***********************************************************************************************
	private void doTheLayout() {
		// Each group gets its own GridBagLayout before being placed in the outer one.
		layoutPyroutPanel();
		layoutDownloadPanel();
		
		// layout the main panel
		GridBagLayout gbag = new GridBagLayout();
		setLayout(gbag);
		GridBagConstraints gbc = new GridBagConstraints();
		Insets safemargins = new Insets(2, 2, 2, 2);

		// first row
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.insets = safemargins;
		// A tiny weight keeps the viewing group close to its preferred width, while the download
		// group with weight 1 takes nearly all spare width.
		gbc.weightx = 0.0001;
		gbag.setConstraints(iPyroutPanel, gbc);
		add(iPyroutPanel);
		
		gbc.gridx++;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = safemargins;
		gbc.weightx = 1;
		gbag.setConstraints(iDownloadPanel, gbc);
		add(iDownloadPanel);
		
		// warning 
		gbc.gridx = 0;
		gbc.gridy ++;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		// REMAINDER makes each info label span both group columns.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = safemargins;
		gbc.weightx = 0;
		// A near-zero weight lets the rasterize label grow only slightly, leaving almost all extra
		// height to the last row.
		gbc.weighty = 0.0001;
		gbag.setConstraints(iRasterizeInfoLabel, gbc);
		add(iRasterizeInfoLabel);
		
		gbc.gridx = 0;
		gbc.gridy ++;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = safemargins;
		gbc.weightx = 0;
		// The last label takes the remaining height, and its top alignment keeps its text under
		// the rasterize line.
		gbc.weighty = 1;
		gbag.setConstraints(iSelfContainedWarnLabel, gbc);
		add(iSelfContainedWarnLabel);
	}
	
	
	//***********************************************************************************************
	//* Pyrout options consistency
	//***********************************************************************************************
	private boolean warnInconsistency() {
		// Returns false only when both switches are off, after showing a warning; callers then
		// switch one back on.
		if(!iCreatePyramid.isSelected() && !iDownloadEnabled.isSelected()) {
			Msg.warning(this, Loc.translate("pub.msg.NoDataWillBePublished"));
			return false;
		}
		return true;
	}
	
	/**
	 * Compute group enablement
	 */
	private void checkOptions() {
		// Every viewing control follows the pyramid checkbox; nothing in this method changes the
		// model.
		boolean pyroutOn = iCreatePyramid.isSelected();
		iSeparator1.setEnabled(pyroutOn);
		iGraphicEngineForPDFLabel.setEnabled(pyroutOn);
		iGraphicEngineForPDF.setEnabled(pyroutOn);

		iGraphicEngineForPDFSCLabel.setEnabled(pyroutOn);
		iGraphicEngineForPDFSC.setEnabled(pyroutOn);

		iGraphicEngineForAPLabel.setEnabled(pyroutOn);
		iGraphicEngineForAP.setEnabled(pyroutOn);

		iGraphicEngineForLENLabel.setEnabled(pyroutOn);
		iGraphicEngineForLEN.setEnabled(pyroutOn);

		iSeparator1a.setEnabled(pyroutOn);
		iResolutionLabel.setEnabled(pyroutOn);
		iOptimal.setEnabled(pyroutOn);
		iCustom.setEnabled(pyroutOn);
		// The field needs both conditions: for example, pyramid on with optimal selected leaves it
		// disabled.
		iResolution.setEnabled(iCustom.isSelected() && pyroutOn);
		iImageInfoLabel.setEnabled(pyroutOn);
		iSeparator2.setEnabled(pyroutOn);
		iAntiAlias.setEnabled(pyroutOn);
		iAutoFilmSet.setEnabled(pyroutOn);
		
		boolean downloadOn = iDownloadEnabled.isSelected();
		// Stays off when setEnabledInputFiles(false) was called, even while download is enabled.
		iInputFiles.setEnabled(downloadOn && iEnabledInputFiles);
		iPDFForProofing.setEnabled(downloadOn);
		// Each ticket label and selector is enabled only while download is on and its own radio is
		// selected.
		iTicketLabel.setEnabled(downloadOn && iPDFForProofing.isSelected());
		iTicketSelector.setEnabled(downloadOn && iPDFForProofing.isSelected());
		iPDFForSharing.setEnabled(downloadOn);
		iTicket2Label.setEnabled(downloadOn && iPDFForSharing.isSelected());
		iTicket2Selector.setEnabled(downloadOn && iPDFForSharing.isSelected());

		// The branches are checked in order, so the pyramid text wins; for example, pyramid and
		// download with input files both on still shows the rasterize-input text.
		if (iCreatePyramid.isSelected() == true) {
			iRasterizeInfoLabel.setText(Loc.translate("pub.caption.rasterizeinputfiles"));
		} 
		else if ((iDownloadEnabled.isSelected() == true) &&  (iInputFiles.isSelected() == true)) {
			iRasterizeInfoLabel.setText(Loc.translate("pub.caption.rasterizepublishedfiles"));
		}
		else if ((iDownloadEnabled.isSelected() == true) &&  (iPDFForProofing.isSelected() == true || iPDFForSharing.isSelected() == true)) {
			iRasterizeInfoLabel.setText(Loc.translate("pub.caption.rasterizepublishedpdffiles"));
		}
		else {
			iRasterizeInfoLabel.setText(Loc.translate("pub.caption.rasterizenone"));
		}

		// The self-contained warning and the inline warning icon are shown together, only for
		// downloads of input files.
		iSelfContainedWarnLabel.setVisible(iDownloadEnabled.isSelected() && iInputFiles.isSelected());
		iInputsWarnLabel.setVisible(iSelfContainedWarnLabel.isVisible());

		// Optionally show the engines
        Object val = iModel.getOption("PDFGRAPHICENGINE");
        // An engine row is shown only if the model already has a value for its option; missing
        // options hide both the combo and its label.
        iGraphicEngineForPDF.setVisible(null != val);
        iGraphicEngineForPDFLabel.setVisible(null != val);

		Object val2 = iModel.getOption("PDFSCGRAPHICENGINE");
		iGraphicEngineForPDFSC.setVisible(null != val2);
		iGraphicEngineForPDFSCLabel.setVisible(null != val2);

		Object val3 = iModel.getOption("APGRAPHICENGINE");
		iGraphicEngineForAP.setVisible(null != val3);
		iGraphicEngineForAPLabel.setVisible(null != val3);

		Object val4 = iModel.getOption("LENGRAPHICENGINE");
		iGraphicEngineForLEN.setVisible(null != val4);
		iGraphicEngineForLENLabel.setVisible(null != val4);

		// The separator below the engines is shown only when all four engine options exist; if any
		// one is missing it is hidden.
		iSeparator1a.setVisible(val != null && val2 != null && val3 != null && val4 != null);

	}
}
