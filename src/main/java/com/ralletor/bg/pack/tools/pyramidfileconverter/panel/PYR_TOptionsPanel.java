/*
 * Builds a two-tab Swing options panel whose widgets are each constructed with the
 * PYR_TOptionsModel and an option key, so the widgets both show and edit the model's options.
 * Nothing visual is built in the constructor: the first update() call creates the tabs, and every
 * call then refreshes each tab's widgets and the parameter manager from the model. The Advanced
 * tab registers lockers with the shared parameter manager that tie containers to graphic-engine
 * option values. A model property-change listener reruns the manager on each change the model
 * fires. launch() is forwarded only to the General tab.
 */
package com.ralletor.bg.pack.tools.pyramidfileconverter.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTicketComboBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterUnlocker;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketFilterModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

/**
 * Graphic interface (MVC) class of the pyramid file converter options, with a
 * General tab (resolution, anti-aliasing) and an Advanced tab (graphic engines
 * and tickets).
 *
 */
public class PYR_TOptionsPanel extends TGF_TAbstractOptionsPanel {
	/**
	 * Typed handle on the same model given to super, read by the inner tab classes when binding
	 * their widgets.
	 */
	private PYR_TOptionsModel mModel;
	/**
	 * Guards the one-time build in update(), so tabs and the model listener are created exactly
	 * once.
	 */
	private boolean mInitialized = false;
	/**
	 * Both tab fields stay null until the first update() runs initialize().
	 */
	private GeneralTabPanel mGeneralTabPanel;
	private AdvancedTabPanel mAdvancedTabPanel;
	/**
	 * Created in the constructor rather than in initialize() because the AdvancedTabPanel
	 * constructor registers its lockers on it.
	 */
	private TGC_TParameterManager mParameterManager;

	//
	// Static Initialization
	//

	static {
		// Registered once at class load, before any constructor runs, so the tgc, pyr and
		// cfsviewer keys translated by the tabs can be resolved.
		Loc.addDatabase("tgc"); //$NON-NLS-1$
		Loc.addDatabase("pyr"); //$NON-NLS-1$
		Loc.addDatabase("cfsviewer");
	}

	public PYR_TOptionsPanel() {
		super(new PYR_TOptionsModel());
		// The cast holds because super was just given a PYR_TOptionsModel.
		this.mModel = (PYR_TOptionsModel) this.getModel();
		this.mParameterManager = new TGC_TParameterManager();
	}

	/**
	 * The tabs must be built before the listener is added: the AdvancedTabPanel constructor uses
	 * mModel and mParameterManager, which the constructor has already set.
	 */
	private void initialize() {
		this.mGeneralTabPanel = new GeneralTabPanel();
		this.mAdvancedTabPanel = new AdvancedTabPanel();

		final BG_TTabbedPane lTabbedPane = new BG_TTabbedPane();
		lTabbedPane.addTab(
				Loc.translate("pyr.panel.caption.tabname.General"), this.mGeneralTabPanel); //$NON-NLS-1$
		lTabbedPane.addTab(Loc
				.translate("pyr.panel.caption.tabname.Advanced"), this.mAdvancedTabPanel); //$NON-NLS-1$

		this.setLayout(new BorderLayout());
		this.add(lTabbedPane, BorderLayout.CENTER);

		// Each property change the model fires re-evaluates the lockers, so container lock state
		// follows the engine combo selections.
		this.mModel.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent aEvent) {
				PYR_TOptionsPanel.this.mParameterManager.update();
			}
		});
	}

	@Override
	public void update() {
		if (!this.mInitialized) {
			this.initialize();
			this.mInitialized = true;
		}
		// Any exception from a widget refresh is printed and swallowed, so a bad option value does
		// not abort the panel update.
		try {
			this.mGeneralTabPanel.update();
			this.mAdvancedTabPanel.update();
			// Runs after both tabs have reloaded their widgets, so the lockers see the values just
			// read from the model.
			this.mParameterManager.update();
		} catch (Exception lE) {
			lE.printStackTrace();
		}
	}

	@Override
	public void launch() {
		// Only the anti-alias checkbox is launched; the Advanced tab has no launch step.
		this.mGeneralTabPanel.launch();
	}

	@Override
	public boolean isPackable() {
		return true;
	}

	/**
	 * General tab: resolution mode, custom resolution and anti-aliasing, stored under the three
	 * keys below.
	 */
	private class GeneralTabPanel extends BG_TPageBox {
		private static final String sAutoPPI = "AutoPyrResolution";
		private static final String sPPI = "PyrResolution";
		private static final String sAntiAlias = "PyrAntiAlias";

		private TGC_TRadioGroup2 iResolutionRadios;
		private TGC_NumericUnitEditField iResolution;
		private TGC_TCheckBox iAntiAlias;

		public GeneralTabPanel() {
			this.setOpaque(false);
			final Border lTabBorder = BG_TBorderFactory
					.createDefaultTabBorder();
			this.setBorder(lTabBorder);

			// Index 0 (TRUE) is the optimal choice and index 1 (FALSE) the custom one;
			// checkOptions and the radio lookups below rely on this order.
			final Boolean[] lData = { Boolean.TRUE, Boolean.FALSE };
			final String[] lLabels = new String[] {
					Loc.translate("pyr.caption.optimalresolution"),
					Loc.translate("pyr.caption.customresolution") }; //$NON-NLS-1$ //$NON-NLS-2$

			this.iResolutionRadios = new TGC_TRadioGroup2(
					PYR_TOptionsPanel.this.mModel, sAutoPPI, lData, lLabels);
			this.iResolutionRadios.setDisplayName(TGC_TLabel
					.getDisplayNameFromLabelText(Loc.translate(
							"pyr.caption.resolution"))); //$NON-NLS-1$

			this.iResolution = new TGC_NumericUnitEditField(
					PYR_TOptionsPanel.this.mModel,
					sPPI,
					null,
					TGC_NumericUnitEditField.UNITSET_RESOLUTION,
					"ppmm");
			// 1 ppi expressed in ppmm
			this.iResolution
					.setMin(0.03937007874015748);
			// The minimum 0.03937007874015748 is 1/25.4, since 1 inch = 25.4 mm; the maximum
			// 100000 ppmm is about 2,540,000 ppi.
			this.iResolution.setMax(100000);

			// Pins the minimum size to the preferred size so the field keeps its width inside the
			// line box.
			this.iResolution.setMinimumSize(this.iResolution.getPreferredSize());

			this.iResolution.setDisplayName(Loc
					.translate("pyr.publicparameter.customresolution"));// $NON-NLS-1$
			this.iAntiAlias = new TGC_TCheckBox(
					PYR_TOptionsPanel.this.mModel, Loc.translate(
							"pyr.caption.antialias"), sAntiAlias, false); //$NON-NLS-1$

			final JRadioButton lOptimalRadio = this.iResolutionRadios
					.GetRadioButtons()[0];
			final JRadioButton lCustomRadio = this.iResolutionRadios
					.GetRadioButtons()[1];

			final TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);
			final TGC_TParameterContainer lOptimalResolutionContainer = new TGC_TParameterContainer(
					lGroup, lOptimalRadio, "     ");
			final BG_TParameterContainer lOptimalResolutionInfoContainer;
			{// Optimal resolution info panel
				// The custom radio and the resolution field share one line inside an info pane,
				// placed beneath the optimal radio, so the two radios appear on separate rows.
				final BG_TLineBox iOptimalResolutionInfo = new BG_TLineBox();

				iOptimalResolutionInfo.add(lCustomRadio);
				iOptimalResolutionInfo.add(this.iResolution);
				final BG_TInfoPane lPane = new BG_TInfoPane(
						iOptimalResolutionInfo,
						Loc.translate("pyr.caption.imageresolutioninfo"),
						BG_TInfoPane.ComponentPlacementPolicy.LEADING);
				lOptimalResolutionInfoContainer = new TGC_TParameterContainer(
						lGroup, lPane, null, true);
				lOptimalResolutionInfoContainer
						.setBorder(BG_TParameterContainer.NO_BORDER);
			}

			this.add(
					new JLabel(Loc.translate("pyr.caption.resolution")), "Horizontal");//$NON-NLS-1$
			this.add(lOptimalResolutionContainer);
			this.add(lOptimalResolutionInfoContainer);
			this.add(TGC_TParameterSeparator.createGradientSeparator());
			this.add(new TGC_TParameterContainer(lGroup, this.iAntiAlias));

			// One handler serves both radios: any click re-evaluates whether the resolution field
			// is enabled.
			final ResolutionHandler lResolutionHandler = new ResolutionHandler();

			for (JRadioButton lRadioButton : this.iResolutionRadios
					.GetRadioButtons()) {
				lRadioButton.addActionListener(lResolutionHandler);
			}
		}

		/**
		 * Enables the field only while the custom radio (index 1) is selected; with optimal
		 * selected, the field is disabled.
		 */
		private void checkOptions() {
			// Enable the custom resolution field according to the selected radio button
			this.iResolution.setEnabled(this.iResolutionRadios
					.GetRadioButtons()[1].isSelected());

		}

		private class ResolutionHandler implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent aEvent) {
				GeneralTabPanel.this.checkOptions();
			}
		}

		/**
		 * Widgets reload from the model before checkOptions, so enablement follows the stored
		 * resolution mode rather than a stale radio selection.
		 */
		public void update() {
			this.iResolution.update();
			this.iResolutionRadios.update();
			this.iAntiAlias.update();
			this.checkOptions();
		}

		public void launch() {
			this.iAntiAlias.launch();
		}
	}

	/**
	 * Advanced tab: graphic-engine combos for PDF, PDFSC and ArtPro files, plus ticket pickers for
	 * normalization and ArtPro import.
	 */
	private class AdvancedTabPanel extends BG_TPageBox {
		private static final String ARTPRO = "ARTPRO";
		private static final String ARTPROPLUS = "ARTPROPLUS";
		private static final String PACKEDGE = "PACKEDGE";
		private static final String TASK_PSIN = "batchbrix.psin";
                /**
                 * Used both to filter the monitor's tickets and as the combo's task name.
                 */
                private static final String TASK_ARTPRO_TO_PDF = "ARTPROTOPDFTASK";
		private TGC_TComboBox iGraphicEngineForPDF;
		private TGC_TComboBox iGraphicEngineForPDFSC;
		private TGC_TComboBox iGraphicEngineForAP;
		private TGC_TTicketComboBox iTicNorm;
		private TGC_TTicketComboBox iTicImportAP;

		public AdvancedTabPanel() {
			this.setOpaque(false);
			final Border lTabBorder = BG_TBorderFactory
					.createDefaultTabBorder();
			this.setBorder(lTabBorder);

			// One ticket monitor feeds both ticket combos.
			final TGFS_TTicketMonitor lMonitor = TGFS_TTicketMonitor
					.getRegisteredInstance(BG_TResourceContainer.getInstance());

			// Values and labels are built in parallel so index i of each matches; ARTPROPLUS is
			// always offered, PACKEDGE only when BG_TPerm.AllowClassic() is true, giving one or
			// two entries.
			Vector<Object> pdfData = new Vector<Object>();
			pdfData.add(ARTPROPLUS);
			List<String> pdfLabels = new ArrayList<String>();
			pdfLabels.add(Loc.translate("cfsviewer.AsInArtProPlus"));
			if(BG_TPerm.AllowClassic()){
				pdfData.add(PACKEDGE);
				pdfLabels.add(Loc.translate("cfsviewer.AsInPackEdge"));
			}
			String[] PdfCombolabels = new String[pdfLabels.size()];
			pdfLabels.toArray(PdfCombolabels);

			this.iGraphicEngineForPDF = new TGC_TComboBox(PYR_TOptionsPanel.this.mModel,PYR_TOptionsModel.sPDFGRAPHICENGINE, pdfData,PdfCombolabels);


			this.iTicNorm = new TGC_TTicketComboBox(
					PYR_TOptionsPanel.this.mModel,
					PYR_TOptionsModel.sNORMALIZETICKETNAME);
			this.iTicNorm
					.setUpdatePolicy(TGC_TTicketComboBox.UpdatePolicy.NullSelection);
			// Lists tickets of the batchbrix.psin task from the monitor, using the global filter.
			this.iTicNorm.start(lMonitor, TASK_PSIN,
					TGFS_TTicketFilterModel.TicketFilter.Global);
			this.iTicNorm.setTaskName(TASK_PSIN);
			final BG_TInfoPane iNormalizeInfo = new BG_TInfoPane(this.iTicNorm,
					Loc.translate("pyr.info.normalize")); //$NON-NLS-1$

			// A new list is built rather than reusing pdfData, so the PDF and PDFSC combos do not
			// share one data vector.
			pdfData = new Vector<Object>();
			pdfData.add(ARTPROPLUS);
			pdfLabels = new ArrayList<String>();
			pdfLabels.add(Loc.translate("cfsviewer.AsInArtProPlus"));
			if(BG_TPerm.AllowClassic()){
				pdfData.add(PACKEDGE);
				pdfLabels.add(Loc.translate("cfsviewer.AsInPackEdge"));
			}
			PdfCombolabels = new String[pdfLabels.size()];
			pdfLabels.toArray(PdfCombolabels);
			this.iGraphicEngineForPDFSC = new TGC_TComboBox(
					PYR_TOptionsPanel.this.mModel,
					PYR_TOptionsModel.sPDFSCGRAPHICENGINE, pdfData, PdfCombolabels);
			// The ArtPro engine combo always offers both engines, without the permission check.
			final Vector<Object> lBPData = new Vector<Object>();
			lBPData.add(ARTPRO);
			lBPData.add(PACKEDGE);
			this.iGraphicEngineForAP = new TGC_TComboBox(
					PYR_TOptionsPanel.this.mModel,
					PYR_TOptionsModel.sAPGRAPHICENGINE, lBPData, new String[] {
							Loc.translate("cfsviewer.AsInArtPro"),
							Loc.translate("cfsviewer.AsInPackEdge")});
			//artprostart
			this.iTicImportAP = new TGC_TTicketComboBox(
					PYR_TOptionsPanel.this.mModel,
					PYR_TOptionsModel.sARTPROIMPORTTICKETNAME);
			this.iTicImportAP
					.setUpdatePolicy(TGC_TTicketComboBox.UpdatePolicy.NullSelection);
                        // Same setup as the normalize combo, but listing tickets of the
                        // ARTPROTOPDFTASK task.
                        this.iTicImportAP.start(lMonitor, TASK_ARTPRO_TO_PDF,
					TGFS_TTicketFilterModel.TicketFilter.Global);
                        this.iTicImportAP.setTaskName(TASK_ARTPRO_TO_PDF);
			final BG_TInfoPane iArtProImportInfo = new BG_TInfoPane(this.iTicImportAP,
					Loc.translate("pyr.info.artpro")); //$NON-NLS-1$
			//artproend
			// Parameter Containers
			final TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);

			final TGC_TParameterContainer lGraphicEngineForPDFContainer = new TGC_TParameterContainer(
					lGroup, this.iGraphicEngineForPDF, Loc.translate("cfsviewer.label.ViewPDFFiles"));
			final TGC_TParameterContainer lPositionContainer = new TGC_TParameterContainer(
					lGroup, iNormalizeInfo, Loc.translate("cfsviewer.label.normalize"), true);

			final TGC_TParameterContainer lGraphicEngineForPDFSCContainer = new TGC_TParameterContainer(
					lGroup, this.iGraphicEngineForPDFSC, Loc.translate("cfsviewer.label.ViewPDFSCFiles"));
			final BG_TParameterContainer lGraphicEngineForAPSContainer = new BG_TParameterContainer(
					lGroup, this.iGraphicEngineForAP,
					new JLabel(Loc.translate("cfsviewer.label.ViewArtProFiles")));
			final TGC_TParameterContainer lArtProImportContainer = new TGC_TParameterContainer(
					lGroup, iArtProImportInfo, Loc.translate("cfsviewer.label.externalimages"), true);

			this.add(lGraphicEngineForPDFContainer);
			this.add(Box.createVerticalStrut(5));
			this.add(lPositionContainer);
			this.add(TGC_TParameterSeparator.createGradientSeparator());
			this.add(lGraphicEngineForPDFSCContainer);
			this.add(TGC_TParameterSeparator.createGradientSeparator());
			this.add(lGraphicEngineForAPSContainer);
			this.add(Box.createVerticalStrut(5));
			this.add(lArtProImportContainer);
			this.add(TGC_TParameterSeparator.createGradientSeparator());

			// Ties the normalize container to the PDF engine option holding PACKEDGE, and the
			// ArtPro import container to the ArtPro engine option holding PACKEDGE; without the
			// classic permission, PACKEDGE cannot be picked in the PDF combo.
			PYR_TOptionsPanel.this.mParameterManager.addLocker(lPositionContainer,	new TGC_TParameterUnlocker(PYR_TOptionsPanel.this.mModel,PYR_TOptionsModel.sPDFGRAPHICENGINE,PACKEDGE));
			PYR_TOptionsPanel.this.mParameterManager.addLocker(lArtProImportContainer,	new TGC_TParameterUnlocker(PYR_TOptionsPanel.this.mModel,PYR_TOptionsModel.sAPGRAPHICENGINE,PACKEDGE));

		}

		/**
		 * Refreshes each combo from the model in the order the controls are laid out.
		 */
		public void update() {
			this.iGraphicEngineForPDF.update();
			this.iTicNorm.update();
			this.iGraphicEngineForPDFSC.update();
			this.iGraphicEngineForAP.update();
			this.iTicImportAP.update();
		}

	}
}
