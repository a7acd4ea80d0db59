package com.ralletor.bg.core.expose.fripb.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpAdvancedPanel;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpSetterGeneralPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkTableModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TIMPTilingPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMergePanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMockUpPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TPreRipPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSheetsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * This class contains all Options for imposition
 * and merging of expose-data with the frip.
 */
public class FRPB_TExpIMPOptionsPanel extends TGF_TAbstractOptionsPanel implements PropertyChangeListener {


	/**
	 * Main tabbed pane
	 */
	protected JTabbedPane iTabGroup;
	/**
	 * Panel within the main tabbed panel
	 * Tab : General options
	 */
	protected FRPGen_TExpSetterGeneralPanel iGeneralPanel;
	/**
	 * Panel within the main tabbed panel
	 * Tab : Advanced options
	 */
	protected FRPGen_TExpAdvancedPanel iAdvancedPanel;
	/**
	 * Panel within the main tabbed panel
	 * Tab : Inks
	 */
	protected TGC_InkPanel iInksPanel;
	/**
	 * Panel within the main tabbed panel
	 * Tab : Sheet options
	 */
	protected TGC_TSheetsPanel iSheetsPanel;
	/**
	 * Panel within the main tabbed panel
	 * Tab : Pre-Rip
	 */
	protected TGC_TPreRipPanel iPreRipPanel;
	/**
	 * Panel within the main tabbed panel
	 * Tab : Page Tiling
	 */
	protected TGC_TIMPTilingPanel iTilingPanel;
	/**
	 * Panel within the main tabbed panel
	 * Tab : Output options
	 */
	protected FRPB_TExpOutputPanel iOutputPanel;
	/**
	 * Panel within the main tabbed panel
	 * Tab : MERGE
	 */
	protected TGC_TMergePanel iMergePanel;
	/**
	 * Model of this options panel.
	 */
	private FRPB_TExpIMPOptionsModel iModel;
	/**
	 * Model shared by the general, advanced, output, merge and pre-rip panels.
	 */
	private FRPB_TExpOptionsModel iGRSModel;
	/**
	 * Panel with all mock-up options
	 */
	protected TGC_TMockUpPanel iMockUpPanel;

	/**
	 * Constructor
	 */
    public FRPB_TExpIMPOptionsPanel()
    {
        super(new FRPB_TExpIMPOptionsModel());
		// Translation databases must be registered before any Loc.translate call, including the
		// tab captions below.
		Loc.addDatabase("FRPB");
		Loc.addDatabase("tgc");
		Loc.addDatabase("FRPGen");

        //********** INITIALISE PANELS	************************************************
		iModel = (FRPB_TExpIMPOptionsModel)getModel();
		// The general, advanced, output, merge and pre-rip panels edit this GRS model. The sheets,
		// tiling and mock-up panels use the IMP2GRS model instead.
		iGRSModel = (FRPB_TExpOptionsModel)iModel.GetGRSModel();
		iGeneralPanel = new FRPGen_TExpSetterGeneralPanel(iGRSModel);
		iAdvancedPanel = new FRPGen_TExpAdvancedPanel(iGRSModel);
		iOutputPanel = new FRPB_TExpOutputPanel(iGRSModel);
    	// createInkPanel() reads iModel, so it must run after iModel is assigned. It is
    	// overridable and called from the constructor, so an override runs before its subclass's
    	// own fields are initialised.
    	iInksPanel = createInkPanel();
		iInksPanel.setMergeType(TGC_InkTableModel.EMergeType.SIMILAR_INKS);
		iInksPanel.setOptionsVisible(true, false, true, true);
		iInksPanel.setHideTechsOptionDefault(true);
		// This is only the initial state; update() sets it to whether merging is enabled.
		iInksPanel.setSeparateInksEnabled(true);
		// IMP Sheet Panel
		iSheetsPanel = new TGC_TSheetsPanel(iModel.getIMP2GRSModel());
		// IMP Tiling Panel
		iTilingPanel = new TGC_TIMPTilingPanel(iModel.getIMP2GRSModel());
		// MockUp Panel
		iMockUpPanel = new TGC_TMockUpPanel(iModel.getIMP2GRSModel());
		// Merging config panel
 		iMergePanel = new TGC_TMergePanel(iGRSModel);
		// Pre-rip config panel
 		iPreRipPanel = new TGC_TPreRipPanel(iGRSModel);

        // add this panel as propertychangeListener on the model
        iModel.getIMP2GRSModel().addPropertyChangeListener(this);


		//********** INITIALISE TABBED PANEL *******************************************
		JTabbedPane tabGroup = new JTabbedPane();
		// Kept in a field because update() and checkOptions() look tabs up by caption at runtime.
		iTabGroup = tabGroup;
		JPanel tabPanel = null;

		// tabpanel-1 general options
		tabPanel = new JPanel(new BorderLayout());
		tabPanel.setOpaque(false);
		tabPanel.setBorder(new EmptyBorder(5,5,5,5));
		tabPanel.add("Center", iGeneralPanel);
		tabGroup.addTab(Loc.translate("tgc.tab.general"), null,tabPanel, "General Options");

		// tabpanel-1 advanced options
		tabPanel = new JPanel(new BorderLayout());
		tabPanel.setOpaque(false);
		tabPanel.setBorder(new EmptyBorder(5,5,5,5));
		tabPanel.add("Center", iAdvancedPanel);
		tabGroup.addTab(Loc.translate("tgc.tab.advanced"), tabPanel);

		// tabpanel-1 inks
		tabPanel = new JPanel(new BorderLayout());
		tabPanel.setOpaque(false);
		tabPanel.setBorder(new EmptyBorder(5,5,5,5));
		tabPanel.add("Center", iInksPanel);
		tabGroup.addTab(Loc.translate("tgc.tab.inks"), tabPanel);

		// tabpanel-1 merging
		tabPanel = new JPanel(new BorderLayout());
		tabPanel.setOpaque(false);
		tabPanel.setBorder(new EmptyBorder(5,5,5,5));
		tabPanel.add("Center", iMergePanel);
		// The merge tab must stay the fourth tab (index 3), because update() removes it when
		// merging is off and puts its wrapper panel back at index 3.
		tabGroup.addTab(TGC_TMergePanel.CaptionForTab(), tabPanel);

		// tabpanel-1 pre-rip
		tabPanel = new JPanel(new BorderLayout());
		tabPanel.setOpaque(false);
		tabPanel.setBorder(new EmptyBorder(5,5,5,5));
		tabPanel.add("Center", iPreRipPanel);
		tabGroup.addTab(TGC_TPreRipPanel.CaptionForTab(), tabPanel);

		// tabpanel-2 output options
		tabPanel = new JPanel(new BorderLayout());
		tabPanel.setOpaque(false);
		tabPanel.setBorder(new EmptyBorder(5,5,5,5));
		tabPanel.add("Center", iOutputPanel);
		tabGroup.addTab(Loc.translate("tgc.tab.output"), tabPanel);

		// tabpanel Sheet options
		tabPanel = new JPanel(new BorderLayout());
		tabPanel.setOpaque(false);
		tabPanel.setBorder(new EmptyBorder(5,5,5,5));
		tabPanel.add("Center", iSheetsPanel);
		tabGroup.addTab(TGC_TSheetsPanel.CaptionForTab(), tabPanel);

		// tabpanel Mock-Up options
		tabPanel = new JPanel(new BorderLayout());
		tabPanel.setOpaque(false);
		tabPanel.setBorder(new EmptyBorder(5,5,5,5));
		tabPanel.add("Center", iMockUpPanel);
		tabGroup.addTab(TGC_TMockUpPanel.CaptionForTab(), tabPanel);

		// tabpanel Tiling options
		tabPanel = new JPanel(new BorderLayout());
		tabPanel.setOpaque(false);
		tabPanel.setBorder(new EmptyBorder(5,5,5,5));
		tabPanel.add("Center", iTilingPanel);
		tabGroup.addTab(TGC_TIMPTilingPanel.CaptionForTab(), tabPanel);

		// frame layout
		setLayout(new BorderLayout());
		add("Center", tabGroup);

    } // end FRPB_TExpIMPOptionsPanel.Constructor


	/**
	 * Creates the ink selection panel.
	 *
	 * @return the configured ink panel
	 */
	protected TGC_InkPanel createInkPanel()
	{
		// Inks come from the inputs and only screening is editable; ink names and types stay
		// fixed.
		TGC_InkPanel inkPanel = new TGC_InkPanel(iModel.getInkSelection(), "InkSelection", true, true, true, false);
		inkPanel.setOpaque(false);
		inkPanel.addPlugin(getModel().GetIMPPlugIn());
		inkPanel.setInksFromInputs(true);
		inkPanel.setInkEditable(false);
		inkPanel.setScreeningEditable(true);
		inkPanel.setInkTypeEditable(false);
		inkPanel.setIsLicensed(true);
		inkPanel.setMarkChanged(true);

		return inkPanel;
}

	// **************************************************************************************
	// TOptionsPanel methods
	// **************************************************************************************

	public void update()
	{
        boolean mergingEnabled = false;

		try    {
			// Panels refresh first so that checkOptions() and the merge check below see current
			// model values. If any of them fails, the rest are skipped and the dialog is
			// cancelled.
			iGeneralPanel.update();
			iAdvancedPanel.update();
			iInksPanel.update();
			iSheetsPanel.update();
			iTilingPanel.update();
			iMergePanel.update();
			iPreRipPanel.update();
			iOutputPanel.update();
			iMockUpPanel.update();
			checkOptions();

			// This is false when the frip settings hold no Boolean Merge entry.
			mergingEnabled = iGRSModel.mergingEnabled();
			int mergeIndex = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
    		// Tabs are looked up by caption, so CaptionForTab() must return the same text on every
    		// call. Reinserting iMergePanel.getParent() reuses the wrapper panel built in the
    		// constructor, with its border.
    		if( mergingEnabled && mergeIndex < 0)
        		iTabGroup.insertTab(TGC_TMergePanel.CaptionForTab(), null,	iMergePanel.getParent(), "",	3);
      		if( !mergingEnabled && mergeIndex >=0)
        		iTabGroup.removeTabAt(mergeIndex);
      		// Separate inks are only offered while merging is enabled.
      		iInksPanel.setSeparateInksEnabled(mergingEnabled);

			// Distribution from file is switched off on every update, whatever the general panel
			// set.
			iGeneralPanel.enableDistFromFile(false);

		} catch (TGC_EDispatcherNotRunning ex) {
            ex.printStackTrace();
            Msg.error(this, ex.getMnemonic(), ex.getDispatcherNode(),
                     ex.getInfoPort());
            Cancel();
		} catch (TGC_EFripInfoException ex) {
			ex.printStackTrace();
			Msg.error(this, ex.getMnemonic(), ex.getKey(), ex.getReason());
			Cancel();
		} catch (Throwable ex) {
        	ex.printStackTrace();
        	Msg.error(this, "FRPB_TExpIMPOptionsPanel.update:" + ex.toString());
        	Cancel();
 		}
	} // update

    public boolean isPackable() {
		return true;
	}


    public void launch()
    {
    	try {
			iGeneralPanel.launch();
			iAdvancedPanel.launch();
			iOutputPanel.launch();
			// The ink panel is stored with save(), not launch(). An exception stops the remaining
			// panels and is reported to the user.
			iInksPanel.save();
			iSheetsPanel.launch();
			iTilingPanel.launch();
			iMockUpPanel.launch();
			iPreRipPanel.launch();
			iMergePanel.launch();
		} catch (Exception ex) {
            ex.printStackTrace();
            Msg.error(this, "FRPB_TExpIMPOptionsPanel.launch:" + ex.toString());
 		}

	} // end launch


	/***************************************************************************************************/
	// property change
	/***************************************************************************************************/

    public void propertyChange(PropertyChangeEvent pce)
    {
        String proName = pce.getPropertyName();
        try    {
			// Only a layer selection change can alter the mock-up tab's state.
			if (proName.equals("LayerSelection"))
			{
				checkOptions();
			}

		} catch (Exception ex) {
        	ex.printStackTrace();
        }
	}   // propertyChange

	/**
	 * This method will check the options and changes the status of other options accordingly.
	 */
	private void checkOptions()
	{
			// The mock-up tab is never removed, so the index is valid. If the tab were missing, -1
			// would make setEnabledAt throw.
			int mockuptabindex = iTabGroup.indexOfTab(TGC_TMockUpPanel.CaptionForTab());
			FRPB_TExpIMPOptionsModel model = (FRPB_TExpIMPOptionsModel)getModel();
			// Mock-up options only apply when trim boxes are selected, so the tab is disabled
			// otherwise.
			iTabGroup.setEnabledAt(mockuptabindex, model.getIMP2GRSModel().isTrimBoxesSelected());
	}

} // class FRPB_TExpIMPOptionsPanel
