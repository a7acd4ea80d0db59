/*
 * Builds the Swing options panel for PDF output of an imposition job. One options model provides
 * two submodels: a PDF-side model that feeds the output, device, colour-management, processing,
 * compression, advanced and use-case panels, and an imposition-side model that feeds the sheets,
 * mock-up and tiling panels. A single controller listens for property changes on both submodels.
 * The constructor lays out the sub-panels as tabs and puts the use-case panel above them. update()
 * and launch() then pass those calls on to the sub-panels and the controller.
 */
package com.ralletor.bg.core.pdfout.panel.imp;

import com.ralletor.bg.core.apdlout.panel.APDL_TCMSPanel;
import com.ralletor.bg.core.apdlout.panel.APDL_TUseCasesPanel;
import com.ralletor.bg.core.pdfout.panel.PDFXOut_IOptionsPanel;
import com.ralletor.bg.core.pdfout.panel.PDFXOut_TCompressionPanel;
import com.ralletor.bg.core.pdfout.panel.PDFXOut_TDevicePanel;
import com.ralletor.bg.core.pdfout.panel.PDFXOut_TMVController;
import com.ralletor.bg.core.pdfout.panel.PDFXOut_TOptionsModel;
import com.ralletor.bg.core.pdfout.panel.PDFXOut_TOutputPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TAdvancedPanel;
import com.ralletor.bg.core.psout.panel.PSOut_TProcessingPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_IInkSelection;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TIMPTilingPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TImposeProofOptionsPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMockUpPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSheetsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class IMP2PDF_TOptionsPanel extends TGF_TAbstractOptionsPanel implements PDFXOut_IOptionsPanel
{
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private javax.swing.JTabbedPane iTabGroup;
	private PDFXOut_TOutputPanel iOutputPanel;
	private PDFXOut_TDevicePanel iDevicePanel;
	private PSOut_TProcessingPanel iProcessingPanel;
	private PDFXOut_TCompressionPanel iCompressionPanel;
	private PSOut_TAdvancedPanel iAdvancedPanel;
	private APDL_TCMSPanel iColorMgtPanel;
	private APDL_TUseCasesPanel iUseCasePanel = null;
        private TGC_InkPanel iP_compositeInks;
	private TGC_InkPanel iP_separateInks;
	private javax.swing.JPanel iCompositeTab;
	private javax.swing.JPanel iSeparationsTab;
	private PDFXOut_TMVController iController;
	private TGC_TImposeProofOptionsPanel iSheetsPanel;
	private TGC_TIMPTilingPanel iTilingPanel;
	private TGC_TMockUpPanel iMockUpPanel;

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public IMP2PDF_TOptionsPanel()
	{
		// The superclass keeps this new model, and getModel() hands it back. The cast on the next
		// line depends on that.
		super(new IMP2PDF_TOptionsModel());
		IMP2PDF_TOptionsModel model = (IMP2PDF_TOptionsModel) getModel();

		// The controller is given both the model and this panel. Its update() and launch() are
		// called below, in the middle of the sub-panel calls.
		iController = new IMP2PDF_TMVController(model, this);
		PDFXOut_TOptionsModel pdfModel = (PDFXOut_TOptionsModel) model.GetGRSModel();
		// The controller is registered on both submodels, so a property change on either side
		// reaches the same controller.
		pdfModel.addPropertyChangeListener(iController);
		model.getIMP2GRSModel().addPropertyChangeListener(iController);
		try
		{
			iTabGroup = new JTabbedPane();
			iOutputPanel = new PDFXOut_TOutputPanel(pdfModel);
			// The page list is switched off in the output tab for this panel.
			iOutputPanel.setShowPageList(false);
			iDevicePanel = new PDFXOut_TDevicePanel(pdfModel);
			iColorMgtPanel = APDL_TCMSPanel.createPanel(pdfModel);
			iProcessingPanel = new PSOut_TProcessingPanel(pdfModel);
			iCompressionPanel = new PDFXOut_TCompressionPanel(pdfModel);
			iAdvancedPanel = new PSOut_TAdvancedPanel(pdfModel);
    		// Both ink panels read the model's ink selection, so they must be created after
    		// super() has installed the model.
    		iP_compositeInks = createCompositeInksPanel();
			iP_separateInks = createSeparateInksPanel();
			// The same imposition-side model is passed for all three model arguments of the sheets
			// panel.
			iSheetsPanel = new TGC_TImposeProofOptionsPanel(model.getIMP2GRSModel(), model.getIMP2GRSModel(), model.getIMP2GRSModel(), true);
			iMockUpPanel = new TGC_TMockUpPanel(model.getIMP2GRSModel());
			iTilingPanel = new TGC_TIMPTilingPanel(model.getIMP2GRSModel());
			iUseCasePanel = new APDL_TUseCasesPanel(pdfModel, this);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		JTabbedPane tabs = new JTabbedPane();
        // `tabs` and `iTabGroup` name the same pane from here on. Tabs added through either name
        // end up in one pane, in the order of the addTab calls.
        iTabGroup = tabs;
		// Each wrapped sub-panel gets a 5-pixel empty border on all four sides inside its own
		// BorderLayout holder.
		JPanel bg = new JPanel(new BorderLayout());
		bg.setBorder(new EmptyBorder(5,5,5,5));
		bg.add(BorderLayout.CENTER, iOutputPanel);
        iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.output"), bg);

		bg = new JPanel(new BorderLayout());
		bg.setBorder(new EmptyBorder(5,5,5,5));
		bg.add(BorderLayout.CENTER, iDevicePanel);
        iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.device"), bg);

		bg = new JPanel(new BorderLayout());
		bg.setBorder(new EmptyBorder(5,5,5,5));
		bg.add(BorderLayout.CENTER, iColorMgtPanel);
        iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.cms2"), bg);

		// The composite inks tab is added without a border wrapper.
		iCompositeTab = new JPanel(new BorderLayout());
 		iCompositeTab.add(BorderLayout.CENTER, iP_compositeInks);
        iTabGroup.addTab(Loc.translate("apdlout.ps.caption.inks"), iCompositeTab);

		// The separations tab is built with its ink panel but is not added to the tab group here.
		// Callers can reach it through getSeparationsTab().
		iSeparationsTab = new JPanel(new BorderLayout());
 		iSeparationsTab.add(BorderLayout.CENTER, iP_separateInks);

		bg = new JPanel(new BorderLayout());
		bg.setBorder(new EmptyBorder(5,5,5,5));
		bg.add(BorderLayout.CENTER, iProcessingPanel);
        iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.processing"), bg);

		bg = new JPanel(new BorderLayout());
		bg.setBorder(new EmptyBorder(5,5,5,5));
		bg.add(BorderLayout.CENTER, iCompressionPanel);
        iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.compression"), bg);
        // The advanced panel is added directly as a tab, with no bordered holder.
        iTabGroup.addTab(Loc.translate("apdlout.pdf.caption.workaround"), iAdvancedPanel);

		bg = new JPanel(new BorderLayout());
		bg.setBorder(new EmptyBorder(5,5,5,5));
		bg.add(BorderLayout.CENTER, iSheetsPanel);
		tabs.addTab(TGC_TSheetsPanel.CaptionForTab(), bg);

		bg = new JPanel(new BorderLayout());
		bg.setBorder(new EmptyBorder(5,5,5,5));
		bg.add(BorderLayout.CENTER, iMockUpPanel);
		tabs.addTab(TGC_TMockUpPanel.CaptionForTab(), bg);

		bg = new JPanel(new BorderLayout());
		bg.setBorder(new EmptyBorder(5,5,5,5));
		bg.add(BorderLayout.CENTER, iTilingPanel);
		tabs.addTab(TGC_TIMPTilingPanel.CaptionForTab(), bg);

		// The tab pane fills the centre of this panel, and the use-case panel is placed in the
		// north slot above it.
		setLayout(new BorderLayout());
		add(BorderLayout.CENTER, tabs);

		javax.swing.JPanel pTab0 = new JPanel(new BorderLayout());
		// Only the top and bottom get a 5-pixel border, so the use-case strip spans the full
		// width.
		pTab0.setBorder(new EmptyBorder(5,0,5,0));
		pTab0.add(BorderLayout.CENTER, iUseCasePanel);
		super.add(BorderLayout.NORTH, pTab0);
	}
 	
	////////////////////////////////////////////////////////////////////////////////////////////////////

    protected TGC_InkPanel createCompositeInksPanel()
    {
            // The panel shows options with only the first visibility flag set, reads its inks from
            // the inputs, and locks ink, screening and ink-type editing. It differs from
            // createSeparateInksPanel only in the fifth constructor flag and the second
            // setOptionsVisible flag.
            TGC_IInkSelection inkSelection =((IMP2PDF_TOptionsModel) getModel()).getInkSelection();
        TGC_InkPanel inkPanel = new TGC_InkPanel(inkSelection, "InkSelection", true, true, false, false);
            // The model's IMP plug-in is attached to the ink panel, as it is in
            // createSeparateInksPanel.
            inkPanel.addPlugin(getModel().GetIMPPlugIn());
        inkPanel.setOptionsVisible(true, false, false, false);
            inkPanel.setInksFromInputs(true);
        inkPanel.setInkEditable(false);
        inkPanel.setScreeningEditable(false);
        inkPanel.setInkTypeEditable(false);
            return inkPanel;
    }

    protected TGC_InkPanel createSeparateInksPanel()
    {
        // This matches createCompositeInksPanel except that the fifth constructor flag and the
        // second options-visibility flag are true here.
        TGC_IInkSelection inkSelection = ((IMP2PDF_TOptionsModel) getModel()).getInkSelection();
        TGC_InkPanel inkPanel = new TGC_InkPanel(inkSelection, "InkSelection", true, true, true, false);
        inkPanel.addPlugin(getModel().GetIMPPlugIn());
        inkPanel.setOptionsVisible(true, true, false, false);
        inkPanel.setInksFromInputs(true);
        inkPanel.setInkEditable(false);
        inkPanel.setScreeningEditable(false);
        inkPanel.setInkTypeEditable(false);
        return inkPanel;
    }

	////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public JTabbedPane getTabGroup()
	{
		// This returns the pane that holds every tab built in the constructor.
		return iTabGroup;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////

	public TGC_InkPanel getCompositePanel()
	{
		return iP_compositeInks;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public TGC_InkPanel getSeparationsPanel()
	{
		return iP_separateInks;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public JPanel getSeparationsTab()
	{
		return iSeparationsTab;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public JPanel getCompositeTab()
	{
		return iCompositeTab;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public PDFXOut_TOutputPanel getOutputPanel()
	{
		return iOutputPanel;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public PSOut_TProcessingPanel getProcessingPanel()
	{
		return iProcessingPanel;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public PDFXOut_TCompressionPanel getCompressionPanel()
	{
		return iCompressionPanel;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public APDL_TCMSPanel getColorMgtPanel()
	{
		return iColorMgtPanel;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public PDFXOut_TDevicePanel getDevicePanel()
	{
		return iDevicePanel;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public PSOut_TAdvancedPanel getAdvancedPanel()
	{
		return iAdvancedPanel;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public APDL_TUseCasesPanel getUseCasePanel() { return iUseCasePanel; }

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public void update()
	{
		// The sub-panels and the controller are refreshed in a fixed order: output and device
		// first, then the controller, then the rest. The ink panels and the use-case panel are not
		// refreshed here.
		try
		{
			iOutputPanel.update();
			iDevicePanel.update();
			iController.update();
			iColorMgtPanel.update();
			iProcessingPanel.update();
			iCompressionPanel.update();
			iAdvancedPanel.update();
			iSheetsPanel.update();
			iMockUpPanel.update();
			iTilingPanel.update();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			Msg.error(this, "IMP2PDF_TOptionsPanel.update:" + t.toString());
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////

	public void launch()
	{
		// Only the output, colour-management and advanced panels, the controller, and the three
		// imposition panels are launched, in that order. The device, processing and compression
		// panels are not.
		try {
			iOutputPanel.launch();
			iController.launch();
			iColorMgtPanel.launch();
			iAdvancedPanel.launch();
			iSheetsPanel.launch();
			iMockUpPanel.launch();
			iTilingPanel.launch();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
