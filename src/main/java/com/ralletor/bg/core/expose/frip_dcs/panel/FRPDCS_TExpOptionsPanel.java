/*
 * Builds the DCS export options panel on top of the generic options panel. The constructor
 * configures the inherited ink panel, adds an output tab that wraps an FRPDCS_TExpOutputPanel, and
 * places the inherited tab group over the whole panel. update() chooses the unscreened or the
 * normal superclass refresh from the model's "DCSType" option, then refreshes the output panel and
 * adds or removes the merge tab to match mergingEnabled(). Dispatcher and info failures are shown
 * through Msg.error instead of propagating. launch() runs the superclass launch first and then the
 * output panel's.
 */
package com.ralletor.bg.core.expose.frip_dcs.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkTableModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMergePanel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class FRPDCS_TExpOptionsPanel extends FRPGen_TExpOptionsPanel
{
	private static final long serialVersionUID = 1L;
	
	public FRPDCS_TExpOptionsPanel()
	{
		super( new FRPDCS_TExpOptionsModel() );
		
		iInksPanel.setMergeType(TGC_InkTableModel.EMergeType.ALL_INKS);
		iInksPanel.setOptionsVisible(true,false,true,true);
		iInksPanel.setHideTechsOptionDefault(true);
		iInksPanel.setSeparateInksEnabled(false);
		
		// The cast depends on getModel() returning the FRPDCS_TExpOptionsModel that was handed to
		// super above.
		FRPDCS_TExpOptionsModel _model = (FRPDCS_TExpOptionsModel)getModel();
		
		// These databases are registered before the output panel is built and before
		// "tgc.tab.output" is translated, so those lookups can resolve against them.
		Loc.addDatabase("FRPDCS");
		Loc.addDatabase("tgc");
		Loc.addDatabase("imposesm");
		
		iOutputPanel = new FRPDCS_TExpOutputPanel( _model );
		
				JPanel _panel = new JPanel(new BorderLayout());
				_panel.setOpaque(false);
				_panel.setBorder(new EmptyBorder(5,5,5,5));
				_panel.add(BorderLayout.CENTER,iOutputPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.output"), _panel);
		
		setLayout(new BorderLayout());
		add(BorderLayout.CENTER,iTabGroup);
		
		TGFS_TDBG.Type(2, " FRPDCS_TExpOptionsPanel: Construction done.");
	}
	
	public void update()
	{
		TGFS_TDBG.Type(2, " FRPDCS_TExpOptionsPanel: Update started.");
		try
		{
			FRPDCS_TExpOptionsModel _optModel = (FRPDCS_TExpOptionsModel)getModel();
			
			// For the "tg" type the refresh is unscreened. The dot shape and screening combos are
			// then disabled, the screening list is replaced with its unscreened items, and public
			// parameter support is switched off on all four dot-group combos. Any other type uses
			// the normal superclass update.
			if(_optModel.getOption("DCSType").toString().equals("tg")) {
				super.unscreenedUpdate();
				iGeneralPanel.returnDotGroup().returnDotshapeCombo().setEnabled(false);	
				iGeneralPanel.returnDotGroup().returnDotshapeCombo().setAllowPublicParameterSupport(false);
				iGeneralPanel.returnDotGroup().returnScreeningCombo().replaceItemsForUnscreened();
				iGeneralPanel.returnDotGroup().returnScreeningCombo().setEnabled(false);
				iGeneralPanel.returnDotGroup().returnScreeningCombo().setAllowPublicParameterSupport(false);
				iGeneralPanel.returnDotGroup().returnHighlightsCombo().setAllowPublicParameterSupport(false);
				iGeneralPanel.returnDotGroup().returnShadowsCombo().setAllowPublicParameterSupport(false);
			}
			else{
				super.update();
			}
		
			iOutputPanel.update();
			
			// This keeps the merge tab in step with the model. If merging is on and the tab is
			// missing, iMergePanel's parent is reinserted at tab index 3. If merging is off and
			// the tab is shown, the tab is removed and "Merge" is forced to false. When the two
			// already agree, nothing changes.
			boolean _merging = _optModel.mergingEnabled();
			int    _index   = iTabGroup.indexOfTab( TGC_TMergePanel.CaptionForTab() );
			if(_merging==true && _index<0)
			{
				iTabGroup.insertTab(TGC_TMergePanel.CaptionForTab(), null, iMergePanel.getParent(), "", 3);
			}
			if(_merging==false && _index>=0)
			{
				iTabGroup.removeTabAt(_index);
				_optModel.setOption( "Merge", Boolean.FALSE);
			}
		} 
		catch(TGC_EDispatcherNotRunning e)
		{
			e.printStackTrace();
			Msg.error( this, e.getMnemonic(), 
						     e.getDispatcherNode(),
						     e.getInfoPort() );
		}
		catch(TGC_EFripInfoException e)
		{
			e.printStackTrace();
			Msg.error( this, e.getMnemonic(), 
						     e.getKey(), 
						     e.getReason() );
		}
		catch(Throwable e)
		{ 
			// Any other failure is only printed, so the panel keeps whatever state the update had
			// reached.
			e.printStackTrace(); 
		}
	}

	public void launch() 
	{
		TGFS_TDBG.Type(2, " FRPGen_TExpOptionsPanel: Launch started.");
		
		try
		{
			// The superclass launch runs before the output panel's launch. An exception in either
			// stops the rest and is only printed.
			super.launch();
			iOutputPanel.launch();
		}
		catch(Exception e)
		{ 
			e.printStackTrace(); 
		}
		TGFS_TDBG.Type(2, " FRPGen_TExpOptionsPanel: Launch done.");
	}
}
