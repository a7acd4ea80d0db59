package com.ralletor.bg.core.expose.fripp.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMergePanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Options panel for FRPP jobs: adds an Output tab to the inherited tab group and shows or hides
 * the merge tab depending on whether the model allows merging.
 */
public class FRPP_TExpOptionsPanel extends FRPGen_TExpOptionsPanel
{
    private static final long serialVersionUID = 1;

    private FRPP_TExpOptionsModel iOptionsModel;
	
	private FRPP_TExpOutputPanel iOutputPanel;
	
	
	/**
	 * The default (and only) constructor for this widget
	 */
	public FRPP_TExpOptionsPanel ()
	{
		super (
			new FRPP_TExpOptionsModel ()
		);
		
		// The model given to super is always an FRPP_TExpOptionsModel, so this cast cannot fail.
		iOptionsModel =  (FRPP_TExpOptionsModel) getModel ();
		
		// Both localization databases must be registered before the Loc.translate call below looks
		// up the tab caption.
		Loc.addDatabase ("FRPP");
		Loc.addDatabase ("FRPGen");
		
		// Adding tabs to the tab group
		iOutputPanel = new FRPP_TExpOutputPanel (iOptionsModel);
		
		JPanel outpt = new JPanel (new BorderLayout ());
		outpt.setOpaque (false);
		outpt.setBorder (new EmptyBorder (5, 5, 5, 5));
		outpt.add ("Center", iOutputPanel);
		
		iTabGroup.addTab (Loc.translate ("tgc.tab.output"), outpt);
		
		// now put the tab group in the middle of this one
		setLayout (new BorderLayout ());
		add ("Center", iTabGroup);

	}
	
	
	public void update ()
	{
    	try
    	{
    		
		   	// If FRPType is missing, the resulting NullPointerException is reported by the
		   	// Throwable handler and the output panel is not refreshed.
		   	if ( iOptionsModel.getOption ("FRPType").toString ().equals ("PDFU")
		   		|| iOptionsModel.getOption ("FRPType").toString ().equals ("PSU") )
		   	{
		   		// PDFU and PSU don't allow dotshape or screening to be selected. So disable the fields
		   		// and call the method which does not update the fields with screen data.
		   		super.unscreenedUpdate ();
		   		
		   		// Disable the dotshape and screening combos
		   		iGeneralPanel.returnDotGroup ().returnDotshapeCombo ().setEnabled (false);
		   		iGeneralPanel.returnDotGroup ().returnDotshapeCombo ().setAllowPublicParameterSupport (false);
		   		iGeneralPanel.returnDotGroup ().returnScreeningCombo ().replaceItemsForUnscreened ();
		   		iGeneralPanel.returnDotGroup ().returnScreeningCombo ().setEnabled (false);
		   		
		   		// allowPublicParameterSupport needs to be set on screening combo to be able to determine
		   		// parameter support
		   		iGeneralPanel.returnDotGroup ().returnScreeningCombo ().setAllowPublicParameterSupport (false);
		   		iGeneralPanel.returnDotGroup ().returnHighlightsCombo ().setAllowPublicParameterSupport (false);
		   		iGeneralPanel.returnDotGroup ().returnShadowsCombo ().setAllowPublicParameterSupport (false);
		   		   		
		   	}
		   	else
		   	{
		   		super.update ();
		   		
		   	}
	    	// Runs for both branches. Its dispatcher and FastRip lookup failures are the source of
	    	// the two specific handlers below.
	    	iOutputPanel.update ();
    	}
    	catch (TGC_EDispatcherNotRunning e)
    	{
			e.printStackTrace ();
    		Msg.error (this,
    			e.getMnemonic (),
    			e.getDispatcherNode (),
    			e.getInfoPort ()
    		);
    	}
    	catch (TGC_EFripInfoException e)
    	{
    		e.printStackTrace ();
    		Msg.error (this,
    			e.getMnemonic (),
    			e.getKey (),
    			e.getReason ()
    		);
    	}
    	catch (Throwable e)
    	{
    		e.printStackTrace ();
        	Msg.error (this, "FRPP_TExpOptionsPanel.update:" + e.toString ());
    	}
    	
    	// The combine tab may have disabled all of the tab widgets now enabled or disabled the tab
    	int tabIndex;
    	// This runs after the try/catch, so the merge tab, the Merge option and separate inks are
    	// brought in line with the model even when the refresh above failed.
    	String cmbTabCaption = TGC_TMergePanel.CaptionForTab ();
    	boolean enableCombine = false;
    	
    	if ( iOptionsModel.mergingEnabled () == true )
    	{
    		enableCombine = true;
    	}
    	tabIndex = iTabGroup.indexOfTab (cmbTabCaption);
    	if ( (enableCombine == true)  &&  (tabIndex < 0) )
    	{
        	// Re-inserts the merge panel's parent container, the same wrapper that removeTabAt
        	// took out, at tab position 3.
        	iTabGroup.insertTab (cmbTabCaption, null, iMergePanel.getParent (), "", 3);
    	}
    	if ( (enableCombine == false)  &&  (tabIndex >= 0) )
    	{
    		iTabGroup.removeTabAt (tabIndex);
    		// A hidden merge tab must not leave merging requested, so the option is reset together
    		// with removing the tab.
    		iOptionsModel.setOption ("Merge", Boolean.FALSE);
    	}
    	iInksPanel.setSeparateInksEnabled (enableCombine);
    	
	}
	
	
	public void launch ()
	{
	    // The base panels launch before the output panel.
	    super.launch ();
    	iOutputPanel.launch ();
	}

}
