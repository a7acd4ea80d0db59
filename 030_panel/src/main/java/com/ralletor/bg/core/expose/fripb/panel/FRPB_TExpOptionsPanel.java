/*
 * Builds the expose options dialog for merging with the frip: the constructor passes a fresh
 * FRPB_TExpOptionsModel to the superclass, swaps in an FRPB_TExpOutputPanel and puts it on an
 * output tab in the inherited tab group. update refreshes the inherited panels and the output
 * panel, then shows or hides the merge tab from the model's merge flag. launch hands work to the
 * superclass first and the output panel second.
 */
package com.ralletor.bg.core.expose.fripb.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMergePanel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * This class contains all Options for merging of
 * expose-data with the frip using
 * the RIP-application.
 */
public class FRPB_TExpOptionsPanel extends FRPGen_TExpOptionsPanel
{

	private static final long serialVersionUID = 1L;

	// *************************************************************************************
	// constructors
	// *************************************************************************************
	public FRPB_TExpOptionsPanel( )
	{
		super(new FRPB_TExpOptionsModel());
		FRPB_TExpOptionsModel model = (FRPB_TExpOptionsModel)getModel();
		JPanel tabPanel = null;
		Loc.addDatabase("FRPB");
		Loc.addDatabase("tgc");
		Loc.addDatabase("imposesm");

		//********** INITIALISE PANELS	************************************************

		// overwrite or replace the right elements here !!!

		iOutputPanel = new FRPB_TExpOutputPanel(model);

		//********** INITIALISE TABBED PANEL *******************************************
		// overwrite or replace the right tabs here !!!

		// tabpanel-2
		tabPanel = new JPanel(new BorderLayout());
		tabPanel.setOpaque(false);
		tabPanel.setBorder(new EmptyBorder(5,5,5,5));
		tabPanel.add("Center", iOutputPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.output"), tabPanel);

		// frame layout
		setLayout(new BorderLayout());
		add("Center", iTabGroup);

		TGFS_TDBG.Type(2,
	        " FRPB_TExpOptionsPanel: Construction done.");
		// Separate inks start disabled; update turns them on only while merging is enabled.
		iInksPanel.setSeparateInksEnabled(false);

	} // Constructor


	// *************************************************************************************
	// TOptionsPanel methods
	// *************************************************************************************

	 public void update()
	 {
		 FRPB_TExpOptionsModel model = null;
		 TGFS_TDBG.Type(2,
		" FRPB_TExpOptionsPanel: Update started.");
		try    {

		 	super.update();				// update panels (associated with the model)
		 	model = (FRPB_TExpOptionsModel)getModel();
			iOutputPanel.update();
			// False when the frip table has no Boolean "Merge" entry, including before the model's
			// update has loaded that table.
			boolean mergingEnabled = model.mergingEnabled();
			// indexOfTab gives -1 when no tab has this caption, so the two checks below add or
			// remove the tab only when needed and repeated updates change nothing.
			int mergeIndex = iTabGroup.indexOfTab(TGC_TMergePanel.CaptionForTab());
    		// Re-inserts at position 3 the merge panel's parent, the wrapper that was its tab
    		// content.
    		if( mergingEnabled && mergeIndex < 0)
        		iTabGroup.insertTab(TGC_TMergePanel.CaptionForTab(), null,	iMergePanel.getParent(), "",	3);
      		if( !mergingEnabled && mergeIndex >=0)
			{	// remove tab
        		iTabGroup.removeTabAt(mergeIndex);

				// the MERGE-option should now be turned off
				model.setOption("Merge", Boolean.FALSE);
			}

		  	// Runs after the tab check, so inks follow the same merge flag that decided the tab.
		  	iInksPanel.setSeparateInksEnabled(mergingEnabled);

		} catch (TGC_EDispatcherNotRunning ex) {
            ex.printStackTrace();
            Msg.error(this, ex.getMnemonic(), ex.getDispatcherNode(),
                     ex.getInfoPort());
        } catch (TGC_EFripInfoException ex) {
   			ex.printStackTrace();
   			Msg.error(this, ex.getMnemonic(), ex.getKey(), ex.getReason());
        } catch (Throwable ex) {
        	// Any other failure is reported with its text; the closing debug line still runs.
        	ex.printStackTrace();
        	Msg.error(this, "FRPB_TExpOptionsPanel.update:" + ex.toString());
 		}
		TGFS_TDBG.Type(2,
	" FRPB_TExpOptionsPanel: Update done.");
	} // update


    public void launch()
    {
    	try {

    		// An exception here skips the output panel's launch and is only printed, never shown
    		// to the user.
    		super.launch();
   			iOutputPanel.launch();

     	} catch (Exception ex) {
            ex.printStackTrace();
 		}
    } // launch



} // FRPB_TExpOptionsPanel
