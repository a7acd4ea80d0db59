/*
 * Builds the PostScript output options panel. It casts the model it was given to
 * PSOut_TOptionsModel and registers a PSOut_TMVController as that model's property change
 * listener. It then creates subpanels, each sharing the same model, and places them in a tabbed
 * pane with a use-case panel above it. The update and launch methods forward to the subpanels and
 * the controller in a fixed order, and they print any exception instead of throwing it. Getters
 * hand out the subpanels and tab containers.
 */
package com.ralletor.bg.core.psout.panel;

import com.ralletor.bg.core.apdlout.panel.APDL_TCMSPanel;
import com.ralletor.bg.core.apdlout.panel.APDL_TOptionsModel;
import com.ralletor.bg.core.apdlout.panel.APDL_TUseCasesPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Panel for the postscript out plugin.
 */
public class
PSOut_TOptionsPanel
extends TGF_TAbstractOptionsPanel
implements PSOut_IOptionsPanel
{
	/**
	 * Runs once when the class loads and registers the "apdlout" localization database, so the
	 * Loc.translate keys used in initOptionsPanel resolve before any instance builds its tabs.
	 */
	static
	{
		Loc.addDatabase ("apdlout");
	}
	
	private PSOut_TOptionsModel 			iModel;
	protected PSOut_TMVController			iController;
	private PSOut_TOutputPanel 				iP_output;
	private APDL_TCMSPanel						iColorMgtPanel;
	private PSOut_TProcessingPanel			iP_processing;
	private PSOut_TCompressionPanel 		iP_compression;
	private PSOut_TDevicePanel 				iP_device;
	private PSOut_TAdvancedPanel			iP_advanced;
	private JTabbedPane	iTabGroup;
	private TGC_InkPanel 					iP_inks;
	private JPanel								iInksTab;
	private JPanel								iSeparationsTab;
	private TGC_InkPanel 					iP_separate;
	private APDL_TUseCasesPanel			iUseCasePanel = null;

	//create options panel
	public
	PSOut_TOptionsPanel (APDL_TOptionsModel aModel)
	throws Exception
	{
		// The superclass must store the model first, because initOptionsPanel reads it back
		// through getModel.
		super (aModel);
		initOptionsPanel ();
	}

	public 
	PSOut_TOptionsPanel ()
	throws Exception
	{
		// Supplies a fresh PostScript model, so the cast in initOptionsPanel always succeeds on
		// this path.
		this (new PSOut_TOptionsModel ());
	}
	
	public JTabbedPane
	getTabGroup ()
	{
		return iTabGroup;
	}
	
	public TGC_InkPanel 
	getInksPanel ()
	{
		return iP_inks;
	}

	public TGC_InkPanel 
	getSeparationsPanel ()
	{
		return iP_separate;
	}

	public JPanel 
	getSeparationsTab ()
	{
		return iSeparationsTab;
	}

	public JPanel 
	getInksTab ()
	{
		return iInksTab;
	}

	public PSOut_TOutputPanel
	getOutputPanel ()
	{
		return iP_output;
	}

	public PSOut_TProcessingPanel
	getProcessingPanel ()
	{
		return iP_processing;
	}

	public PSOut_TCompressionPanel
	getCompressionPanel ()
	{
		return iP_compression;
	}

	public PSOut_TDevicePanel
	getDevicePanel ()
	{
		return iP_device;
	}

	public PSOut_TAdvancedPanel
	getAdvancedPanel ()
	{
		return iP_advanced;
	}

	public APDL_TUseCasesPanel
	getUseCasePanel ()
	{
		return iUseCasePanel;
	}

	//initialise the panel
	private void
	initOptionsPanel ()
	throws Exception
	{
		// Any model that is not a PSOut_TOptionsModel fails here with a ClassCastException, and no
		// tabs are built.
		iModel = (PSOut_TOptionsModel)getModel ();
		// The controller receives this panel along with the model, and it is created before any
		// subpanel exists.
		iController = new PSOut_TMVController (iModel, this);
		iModel.addPropertyChangeListener (iController);
	
		iTabGroup = new JTabbedPane();
		// createInkPanel and createSeparationPanel both read iModel, so they must run after the
		// cast above. They are protected, so a subclass can replace them.
		iP_inks = createInkPanel ();
        iP_separate = createSeparationPanel ();
        iP_output = new PSOut_TOutputPanel (iModel);
		iColorMgtPanel = APDL_TCMSPanel.createPanel (iModel);
        iP_processing = new PSOut_TProcessingPanel (iModel);
        iP_compression = new PSOut_TCompressionPanel (iModel);
        iP_device = new PSOut_TDevicePanel (iModel);
        iP_advanced = new PSOut_TAdvancedPanel (iModel);
		iUseCasePanel = new APDL_TUseCasesPanel (iModel, this);
        
		// Output, color management, inks, separations, processing and compression are each wrapped
		// in a padded BorderLayout panel. Device and advanced are added to the tab group directly,
		// without padding.
		JPanel lOutputPanel = new JPanel (new BorderLayout());
		lOutputPanel.setBorder (new EmptyBorder (3, 5, 2, 5));
		lOutputPanel.add ("Center", iP_output);

		// Tabs appear in the order they are added: output, device, color management, inks,
		// processing, compression, advanced.
		iTabGroup.addTab (PSOut_TOutputPanel.CaptionForTab (), lOutputPanel);
        iTabGroup.addTab (PSOut_TDevicePanel.CaptionForTab (), iP_device);

		JPanel lColorMgtPanel = new JPanel (new BorderLayout ());
		lColorMgtPanel.setBorder (new EmptyBorder (5, 5 ,5, 5));
		lColorMgtPanel.add ("Center", iColorMgtPanel);
		iTabGroup.addTab (Loc.translate ("apdlout.pdf.caption.cms2"), lColorMgtPanel);

		iInksTab  = new JPanel (new BorderLayout());
		iInksTab.setBorder (new EmptyBorder (3, 5, 2, 5));
		iInksTab.add ("Center", iP_inks);
        iTabGroup.addTab (Loc.translate ("apdlout.ps.caption.inks"), iInksTab);

        // The separations container is built and exposed through getSeparationsTab, but this
        // method adds no tab for it.
        iSeparationsTab = new JPanel (new BorderLayout());
		iSeparationsTab.setBorder (new EmptyBorder (3, 5, 2, 5));
		iSeparationsTab.add ("Center", iP_separate);

        JPanel lProcessingPanel = new JPanel (new BorderLayout());
		lProcessingPanel.setBorder (new EmptyBorder (3, 5, 2, 5));
		lProcessingPanel.add ("Center", iP_processing);
        iTabGroup.addTab (PSOut_TProcessingPanel.CaptionForTab (), lProcessingPanel);

        JPanel lCompressionPanel = new JPanel (new BorderLayout());
		lCompressionPanel.setBorder (new EmptyBorder (3, 5, 2, 5));
		lCompressionPanel.add ("Center", iP_compression);
        iTabGroup.addTab (PSOut_TCompressionPanel.CaptionForTab (), lCompressionPanel);

        iTabGroup.addTab (Loc.translate ("apdlout.caption.advanced"), iP_advanced);
		
		setLayout (new BorderLayout ());
		add ("Center", iTabGroup);
	
		// The zero-width border adds no padding, so the use-case panel spans the full width above
		// the tabs.
		JPanel lPresetPanel = new JPanel (new BorderLayout ());
		lPresetPanel.setBorder (new EmptyBorder (0, 0, 0, 0));
		lPresetPanel.add ("Center", iUseCasePanel);
	    add ("North", lPresetPanel);
	}

	protected TGC_InkPanel
	createInkPanel()
	{
		// Compared with the separation panel, this call passes false instead of true as its fifth
		// argument. It also shows only the first option rather than the first two.
		TGC_InkPanel lPanel = new TGC_InkPanel (iModel, "InkSelection", true, true, false, false);
		lPanel.addPlugin (getModel ().GetGrxPlugIn ());
		lPanel.addPlugin (getModel ().GetIMPPlugIn ());
		lPanel.setOptionsVisible (true, false, false, false);
	    lPanel.setInksFromInputs (true);
	    lPanel.setInkEditable (false);
	    lPanel.setScreeningEditable (false);
		lPanel.setInkTypeEditable (false);
		return lPanel;
	}

	protected TGC_InkPanel
	createSeparationPanel()
	{
		TGC_InkPanel lPanel = new TGC_InkPanel (iModel, "InkSelection", true, true, true, false);
		lPanel.addPlugin (getModel ().GetGrxPlugIn ());
		lPanel.addPlugin (getModel ().GetIMPPlugIn ());
		lPanel.setOptionsVisible (true, true, false, false);
	    lPanel.setInksFromInputs (true);
	    lPanel.setInkEditable (false);
	    lPanel.setScreeningEditable (false);
		lPanel.setInkTypeEditable (false);
		return lPanel;
	}
	
	/**
	 * Initializes the panel.
	 */
	public void
	update ()
	{
		// All calls share one try block, so an exception in one of them skips every call after it.
		// For example, a failure in iController.update leaves the color, processing, compression
		// and advanced panels unrefreshed.
		try
		{
			iP_output.update ();
			iP_device.update ();
			iController.update ();
			iColorMgtPanel.update ();
			iP_processing.update ();
			iP_compression.update ();
			iP_advanced.update ();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void
	launch ()
	{
		// Launches only the output panel, the controller, the color management panel and the
		// advanced panel. An exception stops the remaining calls in the same way as in update.
		try
		{
			iP_output.launch ();
			iController.launch();
			iColorMgtPanel.launch ();
			iP_advanced.launch ();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
