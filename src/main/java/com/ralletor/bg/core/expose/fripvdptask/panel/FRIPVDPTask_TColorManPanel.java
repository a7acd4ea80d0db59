/*
 * Color-management settings panel for a variable-data task, built on the inherited
 * color-management panel and adding a variable-data CMS check box bound to the option "VDUseCMS".
 * layoutonPanel creates the controls once, guarded by iLazyInit, and then places them in a
 * two-column grid, with labels in column 0 and controls in column 1. update works out whether the
 * first input is PPML, refreshes the inherited controls, and picks which card of the variable-data
 * panel to show from the dispatcher queue settings or the job parameters. A listener on "UseCMS"
 * clears the check box when UseCMS turns false and recomputes the enabled states.
 * colorStrategyAllowedByLicense checks a strategy name against the CMS server's list for the
 * configured number of inks.
 */
package com.ralletor.bg.core.expose.fripvdptask.panel;

import com.ralletor.bg.core.proof.flexproof.panel.FlexProof_TColorManPanel;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_IOptionsModel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TColorStrategyComboBox_SNenabled;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 *    This panel provides a common interface for the CMS properties.
 */
public class FRIPVDPTask_TColorManPanel extends FlexProof_TColorManPanel
{
	//////////////////////////////////////////////////////////////////////////////////
	//   Variables
	//////////////////////////////////////////////////////////////////////////////////
    //true if the first input is PPML, or if there is no input
    protected boolean iIsVariable;

	/**
	 * Check box bound to model key "VDUseCMS", default false; its enabled state is decided in
	 * setEnblingCorrect.
	 */
	protected TGC_TCheckBox iVDCMS;
	/**
	 * Card-layout wrapper around iVDCMS; update shows card 0 with an empty caption, card 1 when
	 * the dispatcher queue settings decide, or card 2 when the job parameters decide.
	 */
	protected TGC_TLabelFieldCardLayout iVDCMSPanel;

	/**
	 * Set once BuildControls has run, so the controls and the UseCMS listener are created a single
	 * time however often layoutonPanel is called.
	 */
	private boolean iLazyInit = false;

	/////////////////////////////////////////////////////////////////////////////////
	//   Constructor
	/////////////////////////////////////////////////////////////////////////////////
	public FRIPVDPTask_TColorManPanel( FRPProof_IOptionsModel inp_model )
	{
		// No controls are created here; they come from BuildControls, which runs through
		// layoutonPanel.
		super( inp_model );
	}

    //////////////////////////////////////////////////////////////////////////////////
    //    protected methods
    //////////////////////////////////////////////////////////////////////////////////
    /**
     * Build the experts GUI Controls for this panel
     */
	protected void BuildControls()
	{
		// The check box starts unselected and writes its state to the model under "VDUseCMS".
		iVDCMS = new TGC_TCheckBox( this.iModel, Loc.translate("fripvdptask.output.caption.VDCMS"), "VDUseCMS", false );
		iVDCMSPanel = new TGC_TLabelFieldCardLayout( iVDCMS );

		// Replaces the inherited strategy combo with one built from the model and iCMSLicense,
		// wrapped in its own card layout like the check box.
		iCStratCombo = new TGC_TColorStrategyComboBox_SNenabled( iModel, iCMSLicense );
		iCStratComboPanel = new TGC_TLabelFieldCardLayout( iCStratCombo );

		// fire events for UseCMS changes
		iModel.setFireEvent("UseCMS", true);

		// The model is first told to fire events for "UseCMS", so this listener is actually
		// notified; it is added once because BuildControls is guarded by iLazyInit.
		iModel.addPropertyChangeListener("UseCMS", new UseListener());
	}

    /**
     * Layout the GUI Controls on to this panel
     */
	protected void LayoutControls()
	{
		// One GridBagConstraints object is reused for every row, so any field that is not reset
		// keeps its value from the row before.
		GridBagLayout layout = new GridBagLayout();
		this.setLayout(layout);
		GridBagConstraints constraints = new GridBagConstraints();

		// insets
		Insets simpleInsets =			new Insets(2,5,2,5);
		Insets indentEastInsets =		new Insets(2,10,2,5);
		Insets indentWestInsets =		new Insets(2,10,2,10);

		constraints.gridx			= 		0;
		constraints.gridy			= 		0;
		constraints.gridwidth		= 		2;
		constraints.weightx			= 		1.0;
		constraints.anchor			= 		GridBagConstraints.NORTHWEST;
		constraints.insets			=		simpleInsets;
		constraints.fill		    =		GridBagConstraints.HORIZONTAL;
		// Row 0 holds the inherited CMS check box panel across both columns.
		layout.setConstraints(iCMSCheckBoxPanel, constraints);
		this.add(iCMSCheckBoxPanel);

		constraints.gridx = 			0;
		// gridy++ moves each block to the next row, so the order of the blocks below is the
		// top-to-bottom order on screen.
		constraints.gridy++;
		constraints.gridwidth = 		2;
		constraints.weightx =           1.0;
		constraints.anchor = 		    GridBagConstraints.NORTHWEST;
		constraints.insets =			simpleInsets;
		constraints.fill = 			    GridBagConstraints.HORIZONTAL;
		this.add(iVDCMSPanel,  constraints);

		// separator line
		JSeparator tSeparator = new JSeparator();
		constraints.gridx =             0;
		constraints.gridy++;
		// The separator spans three columns, one more than the two-column rows around it.
		constraints.gridwidth =			3;
		constraints.weightx = 			1.0;
		constraints.insets = 			indentWestInsets;
		constraints.fill =              GridBagConstraints.HORIZONTAL;
		layout.setConstraints(tSeparator, constraints);
		this.add(tSeparator);

		// put strategy check box and combo
		constraints.gridx = 			0;
		constraints.gridy++;
		constraints.gridwidth =			1;
		// Column 0 gets no extra width, so any spare horizontal space goes to the control in
		// column 1.
		constraints.weightx = 			0.0;
		constraints.anchor = 		    GridBagConstraints.NORTHWEST;
		constraints.insets =			simpleInsets;
		constraints.fill =  		    GridBagConstraints.NONE;
		layout.setConstraints(iCStratCheckBoxPanel, constraints);
		this.add(iCStratCheckBoxPanel);
		constraints.gridx = 			1;
		constraints.weightx =            1.0;
		constraints.insets =			simpleInsets;
		constraints.fill =  		    GridBagConstraints.HORIZONTAL;
		layout.setConstraints(iCStratComboPanel, constraints);
		this.add(iCStratComboPanel);

		// put source profile combo and label
		JLabel tLabel = new JLabel( Loc.translate("frpproof.output.caption.SOURCE_PROFILE"), SwingConstants.RIGHT );
		constraints.gridx = 			0;
		constraints.gridy++;
		constraints.gridwidth = 		1;
		constraints.weightx = 		    0.0;
		constraints.anchor = 		    GridBagConstraints.NORTHWEST;
		// indentEastInsets has a 10-pixel left inset, which indents the right-aligned labels
		// against the rows above.
		constraints.insets =			indentEastInsets;
		constraints.fill =  		    GridBagConstraints.NONE;
		layout.setConstraints(tLabel, constraints);
		this.add(tLabel);
		constraints.gridx = 			1;
		constraints.weightx =           1.0;
		constraints.insets =			simpleInsets;
		constraints.fill =  		    GridBagConstraints.HORIZONTAL;
		layout.setConstraints(iSourceProcessPanel, constraints);
		this.add(iSourceProcessPanel);

		// put destination profile combo and label
		tLabel = new JLabel( Loc.translate("frpproof.output.caption.DEST_PROFILE"), SwingConstants.RIGHT );
		constraints.gridx = 			0;
		constraints.gridy++;
		constraints.gridwidth = 		1;
		constraints.weightx = 		    0.0;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets =			indentEastInsets;
		constraints.fill =  		    GridBagConstraints.NONE;
		layout.setConstraints(tLabel, constraints);
		this.add(tLabel);
		constraints.gridx = 			1;
		constraints.weightx =           1.0;
		constraints.insets =			simpleInsets;
		constraints.fill =  		    GridBagConstraints.HORIZONTAL;
		layout.setConstraints(iDestinationProcessPanel, constraints);
		this.add(iDestinationProcessPanel);

		// put rendering intent label and panel

		tLabel = new JLabel( Loc.translate("frpproof.output.caption.RENDERING_INTENT"), SwingConstants.RIGHT );
		constraints.gridx = 			0;
		// gridwidth and anchor are not reset here and carry over from the destination row as 1 and
		// NORTHWEST.
		constraints.gridy++;
		constraints.weightx = 		    0.0;
		constraints.insets =			indentEastInsets;
		constraints.fill =  		    GridBagConstraints.NONE;
		layout.setConstraints(tLabel, constraints);
		this.add(tLabel);
		constraints.gridx = 			1;
		constraints.weightx =           1.0;
		constraints.insets =			simpleInsets;
		constraints.fill =  		    GridBagConstraints.HORIZONTAL;
		layout.setConstraints(iRendIntPanel, constraints);
		this.add(iRendIntPanel);

		// add K mapping panel
		constraints.gridx = 			0;
		// The insets are not reset, so this panel keeps simpleInsets from the rendering intent
		// control.
		constraints.gridy++;
		constraints.weightx = 1.0;
		constraints.gridwidth = 2;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(iKMappingPanel, constraints);
		this.add(iKMappingPanel);

		// put a filler at the end
		tLabel = new JLabel();
		// An empty label with weighty 1 takes all spare vertical space, which keeps the rows above
		// packed at the top.
		constraints.gridy++;
		constraints.gridx = 		0;
		constraints.weightx = 		0.0;
		constraints.weighty = 		1.0;
		constraints.gridwidth = 	GridBagConstraints.REMAINDER;
		constraints.gridheight = 	GridBagConstraints.REMAINDER;
		constraints.fill = GridBagConstraints.BOTH;
		layout.setConstraints(tLabel, constraints);
		this.add(tLabel);
	}

	protected void layoutonPanel()
	{
		// The first call builds the controls; later calls only run LayoutControls.
		if( iLazyInit == false )
		{
			BuildControls();
			iLazyInit = true;
		}
		LayoutControls();
	}

    /**
     * Update the GUI Controls for this panel
     */
	public void update()
	{
		//check if the first document is variable ppml or not
		//if there is no document, CMS is allowed
		BG_TFileInfo[] docs = iModel.getInputs();
		// Only the first input decides whether the job is variable data.
		if ( docs != null && docs.length > 0 )
		{
			// For example, a file type of "PPML" becomes "ppml" after toLowerCase and gives true,
			// while "PDF" gives false.
			iIsVariable = docs[0].GetFileType().toLowerCase().equals("ppml");
		}
		else
		{
			// With no inputs, variable-data CMS stays available.
			iIsVariable = true;
		}

		if ( !iIsVariable )
		{
			// Non-variable input clears the selection before the inherited update runs.
			iVDCMS.setSelected( false );
		}

		super.update();

		Hashtable jobTable = iModel.getJobParameters();
		// The empty default means that if getDispatcherQueueSettings throws, containsKey returns
		// false and the job parameters decide instead.
		Hashtable dispTable = new Hashtable();

		try
		{
			dispTable = iModel.getDispatcherQueueSettings();
		}
		catch(TGC_EFripInfoException e)
		{
			System.out.println("FRIPVDPTask_TColorManPanel:update - getDispatcherQueueSettings failed");
			e.printStackTrace();
		}

		iVDCMS.update();

		// The dispatcher setting takes priority over the job parameter. For example, a value of
		// "YES" matches equalsIgnoreCase and shows card 1 with the VDCMS caption.
		if ( dispTable.containsKey("proof_cms_vdusecms")  )
		{
			if( ( ( String )dispTable.get("proof_cms_vdusecms" ) ).equalsIgnoreCase( "yes" ) )
				iVDCMSPanel.update( 1, Loc.translate("fripvdptask.output.caption.VDCMS") );
			else
				iVDCMSPanel.update( 1, Loc.translate("fripvdptask.output.caption.NoVDCMS") );
		}
		else if( jobTable.containsKey( "VDUseCMS" ) )
		{
			// The job parameter "VDUseCMS" is expected to hold a Boolean.
			if( ( ( Boolean ) jobTable.get( "VDUseCMS" ) ).booleanValue() )
				iVDCMSPanel.update( 2, Loc.translate("fripvdptask.output.caption.VDCMS") );
			else
				iVDCMSPanel.update( 2, Loc.translate("fripvdptask.output.caption.NoVDCMS") );
		}
		else
			iVDCMSPanel.update(0, "");
	}

	public void selectVDCMS(String use)
	{
		// "yes" in any letter case selects the box and any other value clears it; use must not be
		// null.
		iVDCMS.setSelected(use.equalsIgnoreCase("yes"));
	}

	public void enableVDCMS(boolean use)
	{
		iVDCMS.setEnabled(use);
	}

	/* Deselects the variable data CMS check box when UseCMS is turned off
	 * and updates the enabled state of the controls.
	 */
	protected class UseListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			 // Events for which the inherited ignoreEvent returns true are dropped before any
			 // change is made.
			 if ( ignoreEvent( e.getPropertyName() ) )
            {
                return;
            }

				// This compares the string form of the option, so a Boolean false gives "false"
				// and clears the check box.
				if( FRIPVDPTask_TColorManPanel.this.iModel.getOption("UseCMS").toString().equals("false") )
					FRIPVDPTask_TColorManPanel.this.iVDCMS.setSelected( false );

			// Enabled states are recomputed after every event that is not ignored.
			setEnblingCorrect();
		}
	}

	public void setEnabledAll( boolean enabled )
	{
		super.setEnabledAll( enabled );
		// The check box follows the same flag as the inherited controls.
		iVDCMS.setEnabled( enabled );
	}

    /**
     * Initialize Color Management
     **/
	protected void initColorManagement()
	{
		// After the inherited setup, variable-data CMS starts unselected.
		super.initColorManagement();

		//Do not use per default
		iVDCMS.setSelected( false );
	}


    /**
	 * Control is enabled if the input is variable (PPML) and the Use
	 * option is set to Strategy or Profile.
     */
	public void setEnblingCorrect()
	{
        super.setEnblingCorrect();

		// "Use" holds 1 for strategy and 2 for profile, as set by the color group from "strategy"
		// and "profile". For example, Integer 2 becomes "2", which enables the box when the input
		// is variable.
		String use = iModel.getOption("Use").toString();
		if ( iIsVariable )
		{
			if ( use.equals("1") || use.equals("2") )
				iVDCMS.setEnabled( true );
			else
				iVDCMS.setEnabled( false );
		}
		else
		{
			iVDCMS.setEnabled( false );
		}
	}

   /**
     * Checks whether the given strategy is among the color strategies the CMS server
     * offers for the number of inks of the current configuration.
     */
    protected boolean colorStrategyAllowedByLicense( String inp_key, String inp_value )
	{
		// Falls back to 7 inks whenever reading the configuration fails for any reason.
		int     NumberOfInks = 7;

		try
		{
            // get the number of inks for the current configuration
            String conf = iModel.getOption("Conf").toString();
            // The ink count is read from the "NRInks" entry of the current configuration's info.
            NumberOfInks = ((BG_TUInt32)iModel.getInfoForConfig(conf).get("NRInks")).intValue();
		}
		catch (Exception e)
		{
            //just use the default number of inks which is 7
		}

		Vector cStratNames = new Vector();
		try
		{
            //get constraints and construct constrained strategy lists
            Vector lstrats = new Vector();

            Vector builders = Finder.getCMSServer().ColorStrategiesExt( "", new BG_TUInt32(NumberOfInks), new BG_TUInt32(0L) );
            // For 7 inks this call may add "HPI-7COLORS" entries to builders, placing them after
            // "HPI-CMYKOVG", so those names also count as allowed.
            FRIPVDPTask_TConstrainableColorStrategyComboBox.constructStrategyLists( NumberOfInks, builders, lstrats );
            cStratNames = builders;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			// Any failure reaching the CMS server reports the strategy as not allowed.
			return false;
		}
		// The check is an exact equals match of inp_key against the server's list.
		boolean allowed   = cStratNames.contains(inp_key);

		return allowed;
	}
}
