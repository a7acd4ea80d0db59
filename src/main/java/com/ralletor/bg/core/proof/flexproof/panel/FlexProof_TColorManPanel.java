/*
 * Builds a Swing group panel for editing proof color management options: no color management, a
 * color strategy, or a source and destination profile pair. Every control is bound to an option
 * key of the shared model, so edits go straight into the model. Property-change listeners on that
 * model enable, disable and refill controls. update() works out a consistent mode from the UseCMS,
 * UseColorStrategy, Use and ColorManagement options, refills the profile lists by ink count and
 * license, and marks each row with where its value came from: dispatcher queue settings first,
 * then job parameters.
 */
package com.ralletor.bg.core.proof.flexproof.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_IOptionsModel;
import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_TRenderingIntentCombo;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TColorStrategyComboBox_SNenabled;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;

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
 * Global color options pane for fripproof.
 *
 */

public class FlexProof_TColorManPanel extends BG_TGroup
{
	/**
	 * Shared by every control and listener; all state changes go through its option keys rather
	 * than through fields of this panel.
	 */
	protected FRPProof_IOptionsModel iModel;

	/**
	 * Bound to option "Use", whose items are Integer 0, 1 and 2, shown with the matching labels in
	 * iUses.
	 */
	protected TGC_TComboBox iUseCombo;
	/**
	 * Each TGC_TLabelFieldCardLayout wraps one control; update() calls its update(int, String)
	 * with 1 for a dispatcher queue value, 2 for a job parameter value and 0 with an empty string
	 * when neither applies.
	 */
	protected TGC_TLabelFieldCardLayout iUsePanel;

	protected TGC_TCheckBox iCMSCheckBox;
	protected TGC_TLabelFieldCardLayout iCMSCheckBoxPanel;

	protected TGC_TCheckBox iCStratCheckBox;
	protected TGC_TLabelFieldCardLayout iCStratCheckBoxPanel;

	protected TGC_TColorStrategyComboBox_SNenabled	iCStratCombo;
	protected TGC_TLabelFieldCardLayout iCStratComboPanel;

	protected TGC_TCheckBox iSourceProcessFromFileCheckBox;
	protected TGC_TLabelFieldCardLayout iSourceProcessFromFilePanel;

	protected TGC_TProcessComboBox iSourceProcessCombo;
	protected TGC_TLabelFieldCardLayout iSourceProcessPanel;

	protected TGC_TProcessComboBox iDestinationProcessCombo;
	protected TGC_TLabelFieldCardLayout iDestinationProcessPanel;

	protected FRPProof_TRenderingIntentCombo iRendIntCombo;
	protected TGC_TLabelFieldCardLayout iRendIntPanel;

	protected TGC_TCheckBox iKMapping;
	protected TGC_TLabelFieldCardLayout iKMappingPanel;

	/**
	 * Key in the configuration info table naming the configuration's own proofer profile; when its
	 * value is non-empty, setProfiles selects it and locks the destination combo.
	 */
	private static final String sProoferProfile = "ProoferProfile";

	/**
	 * Set only by ConfListener from the config's OutputType; while true, every profile-mode branch
	 * disables and unchecks black mapping.
	 */
	private Boolean iIsWindowsPrinter;
	/**
	 * Set by setProfiles; when true, profile mode keeps the destination combo disabled but still
	 * enables rendering intent and black mapping even if the DestinationProfile option is empty.
	 */
	private Boolean iConfHasDestProf;
	
	/**
	 * This flag and the six below are external permission masks: setEnabledAll ANDs each with its
	 * argument, so a false flag keeps its control disabled in every mode.
	 */
	private boolean iEnableUse;
	private boolean iEnableUseColorStrat;
	private boolean iEnableColorStrat;
	private boolean iEnableSrc;
	private boolean iEnableDest;
	private boolean iEnableRend;
	private boolean iEnableBlackMap;
	
	/**
	 * Ink count used when the configuration lookup fails; starts at 4 and can be changed through
	 * setDefaultNumberOfOutputInksForStrategies.
	 */
	private int iDefaultNumberOfOutputInks;

	/**
	 * Maps a property name to Boolean; ignoreEvent treats an entry of false as "suppress listeners
	 * for this name".
	 */
	private Hashtable iEvents;
	public static int AllStrategies = -1;
	/**
	 * Last argument passed to setEnabledAll; setProfiles re-enables the destination combo only
	 * while this is true.
	 */
	private boolean iAllEnabled;
	/**
	 * Labels indexed by the numeric Use value; selectUse matches its argument against them without
	 * regard to case.
	 */
	private String iUses[];
	 
	/**
	 * Drives the branches in the license checks and in setProfiles, which test for MULTICHANNEL,
	 * CMYK and NOCMS.
	 */
	protected String iCMSLicense = "MULTICHANNEL";

	/**
	 * Nothing in this class sets it back to false, so a panel shows at most one
	 * invalid-destination warning in its lifetime.
	 */
	private boolean iWarnedAboutProfile = false;
	/**
	 * When true, layoutonPanel adds the row holding the "use document profile as source" check
	 * box.
	 */
	private boolean iEnableTaggedProfileToggle = false;

	// Panel layout
	// Constant used for panel layout manager.
	private static int iLeftInsets   = 5;
	/**
	 * The larger left inset indents labels and separators; the larger right inset is used only by
	 * the separator.
	 */
	private static int iLeftInsetsBig   = 10;
	private static int iRightInsets  = 5;
	private static int iRightInsetsBig  = 10;
	private static int iTopInsets    = 2;
	private static int iBottomInsets = 2;

	/**
	 * Creates the panel without the document-profile row.
	 */
	public           FlexProof_TColorManPanel( FRPProof_IOptionsModel model )
	{
		super( Loc.translate( "frpproof.output.cms.title" ) );
		init(model, false);
	}

	/**
	 * editTagged set to true adds the row that lets the user take the source profile from the
	 * document.
	 */
	public           FlexProof_TColorManPanel( FRPProof_IOptionsModel model, boolean editTagged )
	{
		super( Loc.translate( "frpproof.output.cms.title" ) );
		init(model, editTagged);
	}

	/**
	 * Order matters here: the controls must exist before the listeners that touch them are
	 * registered, and the card wrappers and iEnableTaggedProfileToggle must be set before
	 * layoutonPanel reads them.
	 */
	private void     init( FRPProof_IOptionsModel model, boolean editTagged )
	{
		iModel = model;

		// Item values of the Use combo; index i pairs with the label iUses[i].
		Vector useVect = new Vector();
		useVect.addElement(Integer.valueOf(0));
		useVect.addElement(Integer.valueOf(1));
		useVect.addElement(Integer.valueOf(2));

		iUses = new String[3];
		iUses[0] = "No CMS";//No colormanagement
		iUses[1] = "Color Strategy";//Colormanagement using color strategy
		iUses[2] = "Profile";//Imageprocession using source and destinationprofile.

		iDefaultNumberOfOutputInks = 4;

		iEnableUse = true;
		iEnableUseColorStrat = true;
		iEnableColorStrat = true;
		iEnableSrc = true;
		iEnableDest = true;
		iEnableRend = true;
		iEnableBlackMap = true;
		iAllEnabled = true;
		// Read only by layoutonPanel, so changing it after construction has no visible effect.
		iEnableTaggedProfileToggle = editTagged;

		// Each check box takes the model, a caption, the option key it writes and an initial value
		// of false.
		iUseCombo	= new TGC_TComboBox(iModel, "Use", useVect, iUses);
		iCMSCheckBox = new TGC_TCheckBox(iModel, "Enable Color Management", "UseCMS", false);
		iCStratCheckBox = new TGC_TCheckBox(iModel, Loc.translate( "frpproof.output.caption.COLORSTRAT" ), "UseColorStrategy", false);
		iCStratCombo = new TGC_TColorStrategyComboBox_SNenabled(iModel, iCMSLicense );
		iSourceProcessFromFileCheckBox = new TGC_TCheckBox(iModel, "Use the Document Profile as Source Profile if Available", "useSourceProfileFromFile", false);
		iSourceProcessCombo = new TGC_TProcessComboBox(iModel, "SourceProfile", true);
		iDestinationProcessCombo = new TGC_TProcessComboBox(iModel, "DestinationProfile", true);
		iRendIntCombo = new FRPProof_TRenderingIntentCombo(iModel);
		iKMapping = new TGC_TCheckBox(iModel, Loc.translate( "frpproof.output.caption.KMAPPING" ), "KMapping", false);

		// UseCMS, UseColorStrategy and ColorStrategy get setFireEvent(true) before their listeners
		// are added; DestinationProfile, Conf and Mono are registered without that call.
		iModel.setFireEvent( "UseCMS", true );
		iModel.addPropertyChangeListener( "UseCMS", new UseCMSListener() );
		iModel.setFireEvent( "UseColorStrategy", true );
		iModel.addPropertyChangeListener( "UseColorStrategy", new UseColorStrategyListener() );
		iModel.addPropertyChangeListener( "DestinationProfile", new ProfileListener() );
		
		// One ConfListener instance serves both Conf and ColorStrategy and branches on the
		// property name.
		ConfListener confListener = new ConfListener();
		iModel.addPropertyChangeListener( "Conf", confListener );
		iModel.setFireEvent( "ColorStrategy", true );
		iModel.addPropertyChangeListener( "ColorStrategy", confListener );

		ExpGenPropertyChangeListener expGen = new ExpGenPropertyChangeListener();
		iModel.addPropertyChangeListener( "Mono", expGen );

		// Both start false until a Conf change or setProfiles reads the configuration.
		iIsWindowsPrinter = false;
		iConfHasDestProf = false;

		iUsePanel = new TGC_TLabelFieldCardLayout(iUseCombo);
		iCMSCheckBoxPanel = new TGC_TLabelFieldCardLayout(iCMSCheckBox);
		iCStratCheckBoxPanel = new TGC_TLabelFieldCardLayout(iCStratCheckBox);
		iCStratComboPanel = new TGC_TLabelFieldCardLayout(iCStratCombo);
		iSourceProcessFromFilePanel = new TGC_TLabelFieldCardLayout(iSourceProcessFromFileCheckBox);
		iSourceProcessPanel = new TGC_TLabelFieldCardLayout(iSourceProcessCombo);
		iDestinationProcessPanel = new TGC_TLabelFieldCardLayout(iDestinationProcessCombo);
		iRendIntPanel = new TGC_TLabelFieldCardLayout(iRendIntCombo);
		iKMappingPanel = new TGC_TLabelFieldCardLayout(iKMapping);

		// ignoreEvent dereferences this map, so it has to exist before any listener callback runs.
		iEvents = new Hashtable();	

		// Adds the card wrappers, not the bare controls, so each row can show its origin state.
		layoutonPanel();

		TGFS_TDBG.Type(2, " FlexProof_TColorManPanel: Construction done." );
	}

	/**
	 * Called at the start of update(); as written it always resets the license to MULTICHANNEL, so
	 * the CMYK and NOCMS branches apply only if a subclass overrides this method or iCMSLicense is
	 * changed in between.
	 */
	protected void   getCMSLicense()
	{
		iCMSLicense = "MULTICHANNEL";
	}

	/**
	 * Suppresses this panel's listeners for the given property name until usePropertyChangeEvent
	 * is called with the same name.
	 */
	public void ignorePropertyChangeEvent( String item )
	{
		iEvents.put( item, false );
	}

	public void usePropertyChangeEvent( String item )
	{
		iEvents.put( item, true );
	}

	/**
	 * Returns true only for a name that was explicitly marked false; an unknown name is not
	 * ignored. For example, after ignorePropertyChangeEvent("Conf") then
	 * usePropertyChangeEvent("Conf"), the entry is true and Conf events are handled again.
	 */
	protected boolean ignoreEvent( String item )
	{
		Object o = iEvents.get( item );
		if ( o == null ) return false;
		if ( ( ( Boolean )o ).booleanValue() ) return false;
		else                                  return true;
	}

	/**
	 * Lays out a three-column GridBag: labels in column 0, fields in column 1, and a filler in
	 * column 2 that soaks up horizontal slack. The single GridBagConstraints object is reused, so
	 * any field not reset keeps its value from the previous component.
	 */
	protected void layoutonPanel()
	{
		GridBagLayout gblPanel = new GridBagLayout();
		setLayout( gblPanel );

		GridBagConstraints gbcPanel = new GridBagConstraints();
		Insets inset  		  = new Insets( iTopInsets , iLeftInsets   , iBottomInsets , iRightInsets );
		Insets insetlabel  	  = new Insets( iTopInsets , iLeftInsetsBig   , iBottomInsets , iRightInsets );
		Insets insetSep = new Insets( iTopInsets , iLeftInsetsBig   , iBottomInsets , iRightInsetsBig );

		// Row 0 holds the color management check box across columns 0 and 1.
		gbcPanel.gridx       = 0;
		gbcPanel.gridy       = 0;
		gbcPanel.weightx     = 1;

		gbcPanel.gridwidth   = 2;
		gbcPanel.anchor      = GridBagConstraints.NORTHWEST;
		gbcPanel.insets      = inset;
		gbcPanel.fill        = GridBagConstraints.HORIZONTAL;

		gblPanel.setConstraints( iCMSCheckBoxPanel, gbcPanel );

		add( iCMSCheckBoxPanel );

		//Separator line below the color management check box
		JSeparator js0 = new JSeparator();

		// The separator spans all three columns with weightx 10 so it stretches to the full width.
		gbcPanel.gridx       = 0;
		gbcPanel.gridy++;
		gbcPanel.gridwidth   = 3;
		gbcPanel.weightx     = 10;
		gbcPanel.insets      = insetSep;
		gbcPanel.fill        = GridBagConstraints.HORIZONTAL;

		gblPanel.setConstraints( js0, gbcPanel );

		add( js0 );

		gbcPanel.gridx       = 0;
		gbcPanel.gridy++;
		gbcPanel.gridwidth   = 1;
		gbcPanel.anchor      = GridBagConstraints.NORTHWEST;
		gbcPanel.insets      = inset;
		gbcPanel.fill        = GridBagConstraints.HORIZONTAL;

		gblPanel.setConstraints( iCStratCheckBoxPanel, gbcPanel );
		add( iCStratCheckBoxPanel );

		// Same row as the strategy check box; gridwidth stays 1 and anchor stays NORTHWEST from
		// the settings above.
		gbcPanel.gridx       = 1;
		gbcPanel.weightx     = 10;
		gbcPanel.insets      = inset;
		gbcPanel.fill        = GridBagConstraints.HORIZONTAL;

		gblPanel.setConstraints( iCStratComboPanel, gbcPanel );
		add( iCStratComboPanel );

		// The optional document-profile row only moves gridy when it is added, so the rows below
		// stay packed either way.
		if(iEnableTaggedProfileToggle)
		{
			gbcPanel.gridx       = 0;
			gbcPanel.gridy++;
			gbcPanel.gridwidth   = 3;
			gbcPanel.anchor      = GridBagConstraints.NORTHWEST;
			gbcPanel.insets      = inset;
			gbcPanel.fill        = GridBagConstraints.HORIZONTAL;

			gblPanel.setConstraints( iSourceProcessFromFilePanel, gbcPanel );
			add( iSourceProcessFromFilePanel );
		}

		// Labels use fill NONE and the wider left inset so they stay right-aligned text of their
		// natural size; the field beside them takes fill HORIZONTAL and weightx 10.
		JLabel labelSourceProfile    = new JLabel( Loc.translate( "frpproof.output.caption.SOURCE_PROFILE" ), SwingConstants.RIGHT );
		gbcPanel.gridx       = 0;
		gbcPanel.gridy++;
		gbcPanel.gridwidth   = 1;
		gbcPanel.weightx     = 1;
		gbcPanel.anchor      = GridBagConstraints.NORTHWEST;
		gbcPanel.insets      = insetlabel;
		gbcPanel.fill        = GridBagConstraints.NONE;

		gblPanel.setConstraints( labelSourceProfile, gbcPanel );
		add( labelSourceProfile );

		gbcPanel.gridx       = 1;
		gbcPanel.weightx     = 10;
		gbcPanel.insets      = inset;
		gbcPanel.fill        = GridBagConstraints.HORIZONTAL;

		gblPanel.setConstraints( iSourceProcessPanel, gbcPanel );
		add( iSourceProcessPanel );

		JLabel labelDestinationProfile    = new JLabel( Loc.translate( "frpproof.output.caption.DEST_PROFILE" ), SwingConstants.RIGHT );
		gbcPanel.gridx       = 0;
		gbcPanel.gridy++;
		gbcPanel.gridwidth   = 1;
		gbcPanel.weightx     = 1;
		gbcPanel.anchor      = GridBagConstraints.NORTHWEST;
		gbcPanel.insets      = insetlabel;
		gbcPanel.fill        = GridBagConstraints.NONE;

		gblPanel.setConstraints( labelDestinationProfile, gbcPanel );
		add( labelDestinationProfile );

		gbcPanel.gridx       = 1;
		gbcPanel.weightx     = 10;
		gbcPanel.insets      = inset;
		gbcPanel.fill        = GridBagConstraints.HORIZONTAL;

		gblPanel.setConstraints( iDestinationProcessPanel, gbcPanel );
		add( iDestinationProcessPanel );

		JLabel labelRendereingIntent = new JLabel( Loc.translate( "frpproof.output.caption.RENDERING_INTENT" ), SwingConstants.RIGHT );

		// gridwidth and anchor are not reset here; they still hold 1 and NORTHWEST from the
		// destination row.
		gbcPanel.gridx       = 0;
		gbcPanel.gridy++;
		gbcPanel.weightx     = 1;
		gbcPanel.insets      = insetlabel;
		gbcPanel.fill        = GridBagConstraints.NONE;

		gblPanel.setConstraints( labelRendereingIntent, gbcPanel );
		add( labelRendereingIntent );

		gbcPanel.gridx       = 1;
		gbcPanel.weightx     = 10;
		gbcPanel.insets      = inset;
		gbcPanel.fill        = GridBagConstraints.HORIZONTAL;

		gblPanel.setConstraints( iRendIntPanel, gbcPanel );
		add( iRendIntPanel );

		// The black-mapping row reuses the insets left by the rendering-intent field, so its check
		// box lines up with the fields rather than the labels.
		gbcPanel.gridx       = 0;
		gbcPanel.gridy++;
		gbcPanel.weightx     = 1;
		gbcPanel.fill        = GridBagConstraints.HORIZONTAL;

		gblPanel.setConstraints( iKMappingPanel, gbcPanel );
		add( iKMappingPanel );

		// An empty label with weighty 10 and vertical fill takes all extra height, which keeps the
		// real rows packed at the top.
		JLabel labelResize = new JLabel();
		gbcPanel.gridy++;
		gbcPanel.gridx       = 0;
		gbcPanel.weighty     = 10;
		gbcPanel.weightx     = 1;
		gbcPanel.fill        = GridBagConstraints.VERTICAL;

		gblPanel.setConstraints( labelResize, gbcPanel );
		add( labelResize );

		// weighty is reset to 0 so only the filler row grows vertically; this label at column 2 of
		// row 0 absorbs extra width.
		JLabel labelEatSpace = new JLabel();
		gbcPanel.gridy       = 0;
		gbcPanel.gridx       = 2;
		gbcPanel.weightx     = 10;
		gbcPanel.weighty     = 0;
		gbcPanel.fill        = GridBagConstraints.HORIZONTAL;

		gblPanel.setConstraints( labelEatSpace, gbcPanel );
		add( labelEatSpace );


	}
	
	/**
	 * Only affects the fallback ink count used by update() and setProfiles when the configuration
	 * gives none.
	 */
	public void setDefaultNumberOfOutputInksForStrategies(int defaultNumberOfOutputInks){
		iDefaultNumberOfOutputInks = defaultNumberOfOutputInks;
	}
	/**
	 * Accepts a destination profile only if it appears in the destination combo's current list;
	 * the three license branches differ only in the warning text. An orig of "queue" selects the
	 * dispatcher wording, and any other value selects the job-parameter wording. An unrecognised
	 * license returns false without warning. Example: list [A, B] and profile C gives false and
	 * warns on the first call only.
	 */
	protected boolean destinationProfileAllowedByLicense(String profile, String orig)
	{
		if (iCMSLicense.equals("MULTICHANNEL")){
			Vector dstprocs = iDestinationProcessCombo.getProcList();
			boolean b = false;
			for(int i=0; i<dstprocs.size(); i++){
				if(dstprocs.elementAt(i).equals(profile)){
					b=true;
					// Setting the index to the size ends the loop right after the first match.
					i=dstprocs.size();
				}
			}
			// Reached with b still false when no element equals the profile, comparing exactly and
			// with case.
			if ( b == false ) {
//Warn once if the destination profile is not allowed.
				if ( iWarnedAboutProfile == false ) {
					iWarnedAboutProfile = true;
					if (orig.equals("queue")){
						Msg.warning(this,"The destination profile <{0}>, set in dispatcher queue settings is not valid with the currently selected configuration \nPlease select your destination profile", new Object[] { profile });
					} else {		
						Msg.warning(this,"The destination profile <{0}>, set in job parameter settings is not valid with the currently selected configuration \nPlease select your destination profile", new Object[] { profile });
					}
				} 
				return false;
			}
			return true;
		} else if (iCMSLicense.equals("CMYK")){
			Vector dstprocs = iDestinationProcessCombo.getProcList();
			boolean b = false;
			for(int i=0; i<dstprocs.size(); i++){
				if(dstprocs.elementAt(i).equals(profile)){
					b=true;
					i=dstprocs.size();
				}
			}
			if ( b == false ) {
//Warn once if the destination profile is not allowed.
				if ( iWarnedAboutProfile == false ) {
					iWarnedAboutProfile = true;
					if (orig.equals("queue")){
						Msg.warning(this,"The destination profile <{0}>, set in dispatcher queue settings is not valid with a 4 Channel CMS license \nPlease select your destination profile", new Object[] { profile });
					} else {		
						Msg.warning(this,"The destination profile <{0}>, set in job parameter settings is not valid with a 4 Channel CMS license \nPlease select your destination profile", new Object[] { profile });
					}
				} 
				return false;
			}
			return true;
		} else if (iCMSLicense.equals("NOCMS")){
			Vector dstprocs = iDestinationProcessCombo.getProcList();
			boolean b = false;
			for(int i=0; i<dstprocs.size(); i++){
				if(dstprocs.elementAt(i).equals(profile)){
					b=true;
					i=dstprocs.size();
				}
			}
			if ( b == false ) {
//Warn once if the destination profile is not allowed.
				if ( iWarnedAboutProfile == false ) {
					iWarnedAboutProfile = true;
					if (orig.equals("queue")){
						Msg.warning(this,"The destination profile <{0}>, set in dispatcher queue settings is not valid when no CMS license is available \nPlease select your destination profile", new Object[] { profile });
					} else {		
						Msg.warning(this,"The destination profile <{0}>, set in job parameter settings is not valid when no CMS license is available \nPlease select your destination profile", new Object[] { profile });
					}
				} 
				return false;
			}	
			return true;		
		}
		
		return false;
	}
	
	/**
	 * Gets the list of allowed strategies from the CMS server for the configuration's ink count
	 * and checks exact membership. If the ink count lookup fails, MULTICHANNEL assumes 7 inks and
	 * CMYK assumes 4. Any Throwable from the server call prints a stack trace and returns false.
	 * NOCMS accepts only the exact strings "linear" and "preview"; any other license, or a
	 * strategy not found, yields false.
	 */
	protected boolean colorStrategyAllowedByLicense(String strategy, String orig)
	{			
		if (iCMSLicense.equals("MULTICHANNEL")){
			Vector strats = new Vector();
			CMS_TProxy cmsproxy = Finder.getCMSServer();	
			Integer numberOfOutputInks;
			try{
				// A missing Conf option throws from toString() and lands in the fallback.
				numberOfOutputInks = (Integer)iModel.getInfoForConfig(iModel.getOption("Conf").toString()).get("NRInks");
			}catch(Exception e){
				numberOfOutputInks = Integer.valueOf(7);
			}
			try{
				strats = cmsproxy.ColorStrategiesExt("", new BG_TUInt32(numberOfOutputInks.intValue()), new BG_TUInt32(0L));
			}catch(Throwable e){
				e.printStackTrace();
				return false;
			}
			for(int i=0;i<strats.size();i++){
				if (strats.elementAt(i).equals(strategy))	
					return true;
			}
		}else if (iCMSLicense.equals("CMYK")){
			Vector strats = new Vector();
			CMS_TProxy cmsproxy = Finder.getCMSServer();	
			Integer numberOfOutputInks;
			try{
				numberOfOutputInks = (Integer)iModel.getInfoForConfig(iModel.getOption("Conf").toString()).get("NRInks");
			}catch(Exception e){
				numberOfOutputInks = Integer.valueOf(4);
			}
			try{
				strats = cmsproxy.ColorStrategiesExt("", new BG_TUInt32(numberOfOutputInks.intValue()), new BG_TUInt32(0L));
			}catch(Throwable e){
				e.printStackTrace();
				return false;
			}
			for(int i=0;i<strats.size();i++){
				if (strats.elementAt(i).equals(strategy))	
					return true;
			}
		} else if (iCMSLicense.equals("NOCMS")){//With license NOCMS only linear and preview are allowed
			if (strategy.equals("linear") || strategy.equals("preview"))
				return true;
			return false;
		}
		return false;
	}

	/**
	 * Brings the whole panel in line with the model and the external settings. In order, it
	 * reconciles the mode options, refreshes the controls, refills the profile lists, applies
	 * mode-based enabling, marks each row's origin, then applies greyscale and mono overrides.
	 */
	public void update()
	{	
		// The license is refreshed first because the strategy combo's constraint, setProfiles and
		// both license checks below all read it.
		getCMSLicense();
		iCStratCombo.setConstraint( iCMSLicense );

//Keep the option "Use" consistent with the other color management options.
		Integer mode;
		// Precedence is UseCMS, then Use, then ColorManagement. Example: UseCMS "true" with
		// UseColorStrategy "false" sets Use to 2; with UseColorStrategy absent it sets Use to 1.
		if( iModel.getOption("UseCMS") != null){
			if( iModel.getOption("UseCMS").toString().equals("false") ){//No colormanagement
				iModel.setOption("Use",0);
			}else{
				if( iModel.getOption("UseColorStrategy") != null){
					if( iModel.getOption("UseColorStrategy").toString().equals("false") ){//Colormanagement using source profile and destination profile
						iModel.setOption("Use",2);
					}else{//Colormanagement using color strategy
						iModel.setOption("Use",1);
					}
				}else{
					iModel.setOption("Use",1);
				}
			}
		}else{
			// With UseCMS absent, the two boolean options are derived from Use; a Use value other
			// than "0", "1" or "2" changes nothing.
			if( iModel.getOption("Use") != null){
				if( iModel.getOption("Use").toString().equals("0") ){//No colormanagement
					iModel.setOption("UseColorStrategy",true);
					iModel.setOption("UseCMS",false);
				}else if( iModel.getOption("Use").toString().toLowerCase().equals("2") ){//Colormanagement using source profile and destination profile
					iModel.setOption("UseColorStrategy",false);
					iModel.setOption("UseCMS",true);
				}else if( iModel.getOption("Use").toString().toLowerCase().equals("1") ){//Colormanagement using color strategy
					iModel.setOption("UseColorStrategy",true);
					iModel.setOption("UseCMS",true);
				}
			}else{
				if( iModel.getOption("Use") == null){
					// Maps ColorManagement "" to mode 0, "profile" to 2 and "colorstrategy" to 1,
					// ignoring case; any other non-empty value leaves every option unchanged.
					if( iModel.getOption("ColorManagement") != null ){
						if( iModel.getOption("ColorManagement").toString().equals("") ){//No colormanagement
							iModel.setOption("Use",0);
							iModel.setOption("UseColorStrategy",false);
							iModel.setOption("UseCMS",false);
						}else if( iModel.getOption("ColorManagement").toString().toLowerCase().equals("profile") ){//Colormanagement using source profile and destination profile
							iModel.setOption("Use",2);
							iModel.setOption("UseColorStrategy",false);
							iModel.setOption("UseCMS",true);
						}else if( iModel.getOption("ColorManagement").toString().toLowerCase().equals("colorstrategy") ){//Colormanagement using color strategy
							iModel.setOption("Use",1);
							iModel.setOption("UseColorStrategy",true);
							iModel.setOption("UseCMS",true);
						}
					}else{
						// With no mode option at all, the panel falls back to no color management
						// with the strategy flag preset to true.
						iUseCombo.setSelectedIndex(0);
						iModel.setOption("UseColorStrategy",true);
						iModel.setOption("UseCMS",false);
					}
				}
			}
		}

		// The controls re-read the model only after the options above have been written.
		iUseCombo.update();
		iCMSCheckBox.update();
		
		try{
			// A missing Conf option or a failed lookup throws and falls back to
			// iDefaultNumberOfOutputInks.
			Integer numberOfOutputInks = (Integer)iModel.getInfoForConfig(iModel.getOption("Conf").toString()).get("NRInks");
			iCStratCombo.setNumberOfOutputInks(numberOfOutputInks);
		}catch(Exception e){
			iCStratCombo.setNumberOfOutputInks(iDefaultNumberOfOutputInks);
		}
		iCStratCheckBox.update();
		iCStratCombo.update();
		try {
			// Refills the destination list for the current ink count and license; a failure is
			// printed and update() carries on with whatever list the combo already holds.
			setProfiles();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The source list is every proofer profile plus each entry of the full source list not
		// already present, with exact equality, then sorted without regard to case. Example:
		// proofer [B] and all sources [a, B] give [a, B].
		SortVector allprocs = new SortVector(new StringCompareCaseInsensitive() );
		Vector allsourceprocs = iSourceProcessCombo.getAllProcs();
		Vector currentProfiles = iSourceProcessCombo.getAllProoferProcs();
		for (int i = 0; i < currentProfiles.size(); i++)
			allprocs.addElement(currentProfiles.elementAt(i));
		for (int i = 0; i < allsourceprocs.size(); i++)
			if(currentProfiles.indexOf(allsourceprocs.elementAt(i)) == -1)
				allprocs.addElement(allsourceprocs.elementAt(i));
		allprocs.Sort();
		// Defaults the option before the check box reads it, so the box never starts from an
		// absent value.
		if (iModel.getOption( "useSourceProfileFromFile" ) == null)
			iModel.setOption( "useSourceProfileFromFile", false );
		iSourceProcessFromFileCheckBox.update();
		iSourceProcessCombo.setProcesses(allprocs);
		iSourceProcessCombo.setProcList(5);
		iSourceProcessCombo.update();
		iDestinationProcessCombo.update();
		iRendIntCombo.Recall();
		iRendIntCombo.update();
		try {
			// Turns a BG_TUInt32 KMapping into a Boolean: 1 becomes true and anything else false.
			// If KMapping already holds a Boolean, the cast throws and the catch leaves the value
			// as it was.
			if ( ( (BG_TUInt32)iModel.getOption( "KMapping" ) ).intValue() == 1 )
				iModel.setOption( "KMapping", true );
			else
				iModel.setOption( "KMapping", false );
		} catch (Exception e) {
		}
		iKMapping.update();
		
		// Everything is first enabled, subject to the permission masks, then setEnblingCorrect
		// narrows this to what the current mode allows.
		setEnabledAll(true);
		setEnblingCorrect();
		
		// From here each card gets its origin state: 1 when the dispatcher queue supplies the
		// value, 2 when the job parameters do, 0 otherwise. If the queue settings cannot be read,
		// the empty table makes job parameters decide.
		Hashtable jobpars = iModel.getJobParameters();
		Hashtable dispatcherhash = new Hashtable();
		try {
			dispatcherhash = iModel.getDispatcherQueueSettings();
		} catch (TGC_EFripInfoException e1) {e1.printStackTrace();}
		if (dispatcherhash.containsKey("proof_cms_use")){
			//Use
			String use = (String)dispatcherhash.get("proof_cms_use");
			// The queue value is compared case-insensitively with "Color Strategy" and "Profile";
			// any other text counts as no color management.
			iUsePanel.update(1, use);
			if (use.equalsIgnoreCase("Color Strategy")){
				//Enable color Managemnt
				iCMSCheckBoxPanel.update(1, "Use Color Management");
				//Color Strategy
				iCStratCheckBoxPanel.update(1, Loc.translate( "frpproof.output.caption.COLORSTRAT" ));
			} else if (use.equalsIgnoreCase("Profile")){
				//Enable color Managemnt
				iCMSCheckBoxPanel.update(1, "Use Color Management");
				//Color Strategy
				iCStratCheckBoxPanel.update(0, "");
			} else {
				iCMSCheckBoxPanel.update(1, "Do Not Use Color Management");
				iCStratCheckBoxPanel.update(1, Loc.translate( "frpproof.output.caption.COLORSTRAT" ));
			}
		} else if (jobpars.containsKey("ColorManagement")){
			// Job parameters use "Strategy" and "Profile" and, unlike the queue branch, also write
			// UseColorStrategy into the model.
			String use = (String)jobpars.get("ColorManagement");
			iUsePanel.update(2, use);
			if (use.equalsIgnoreCase("Strategy")){
				//Enable color Managemnt
				iCMSCheckBoxPanel.update(2, "Use Color Management");
				//Color Strategy
				iCStratCheckBoxPanel.update(2, Loc.translate( "frpproof.output.caption.COLORSTRAT" ));
				//Sett option UseColorStrategy
				iModel.setOption("UseColorStrategy",true);
			} else if (use.equalsIgnoreCase("Profile")){
				//Enable color Managemnt
				iCMSCheckBoxPanel.update(2, "Use Color Management");
				//Color Strategy
				iCStratCheckBoxPanel.update(0, "");
				//Sett option UseColorStrategy
				iModel.setOption("UseColorStrategy",false);
				// In profile mode the strategy check box is disabled here after the enabling pass
				// above.
				iCStratCheckBox.setEnabled(false);
			} else {
				iCMSCheckBoxPanel.update(2, "Do Not Use Color Management");
				iCStratCheckBoxPanel.update(2, Loc.translate( "frpproof.output.caption.COLORSTRAT" ));
				//Sett option UseColorStrategy
				iModel.setOption("UseColorStrategy",false);
			}
		} else {
			iUsePanel.update(0, "");
			iCMSCheckBoxPanel.update(0, "");
			iCStratCheckBoxPanel.update(0, "");
		}

		//Source profile
		iSourceProcessFromFilePanel.update(0, "");
		// The document-profile row is never tied to an external source and always gets state 0.
		if (dispatcherhash.containsKey("proof_cms_srcproc")){
			String srcproc = (String)dispatcherhash.get("proof_cms_srcproc");
			iSourceProcessPanel.update(1, srcproc);
		} else if (jobpars.containsKey("SourceProfile")){
			String srcproc = (String)jobpars.get("SourceProfile");
			iSourceProcessPanel.update(2, srcproc);
		} else {
			iSourceProcessPanel.update(0, "");
		}

		//Destination profile
		if (dispatcherhash.containsKey("proof_cms_dstproc")){
			String dstproc = (String)dispatcherhash.get("proof_cms_dstproc");
			// A queued destination is only marked if the license check accepts it; otherwise the
			// row shows state 0 and the first rejection raises a warning.
			if (destinationProfileAllowedByLicense(dstproc,"queue")){
				iDestinationProcessPanel.update(1, dstproc);
			} else iDestinationProcessPanel.update(0, "");
		} else if (jobpars.containsKey("DestinationProfile")){
			String dstproc = (String)jobpars.get("DestinationProfile");
			if (destinationProfileAllowedByLicense(dstproc,"jobparameters")){
				iDestinationProcessPanel.update(2, dstproc);
			} else iDestinationProcessPanel.update(0, "");
		} else {
			iDestinationProcessPanel.update(0, "");
		}

		//Rendering Intent
		if (dispatcherhash.containsKey("proof_cms_rendint")){
			String rendint = (String)dispatcherhash.get("proof_cms_rendint");
			iRendIntPanel.update(1, rendint);
		} else if (jobpars.containsKey("RenderingIntent")){
			String rendint = (String)jobpars.get("RenderingIntent");
			iRendIntPanel.update(2, rendint);
		} else {
			iRendIntPanel.update(0, "");
		}

		//Black mapping
		if (dispatcherhash.containsKey("proof_cms_blckmap")){
			String blckmap = (String)dispatcherhash.get("proof_cms_blckmap");
			// Only "yes" or "no", ignoring case, updates the row; any other queue value leaves the
			// card as it was.
			if (blckmap.equalsIgnoreCase("yes")) {
				//Black Mapping
				iKMappingPanel.update(1, "Black Mapping");
			}
			if (blckmap.equalsIgnoreCase("no")) {
				//No Black Mapping
				iKMappingPanel.update(1, "No Black Mapping");
			}
		} else if (jobpars.containsKey("KMapping")){
			// The job parameter is cast to Boolean and unboxed directly.
			if ((Boolean)jobpars.get("KMapping")){
				//Black Mapping
				iKMappingPanel.update(2, "Black Mapping");
			} else {
				//No Black Mapping
				iKMappingPanel.update(2, "No Black Mapping");
			}
		} else {
			iKMappingPanel.update(0, "");
		}

		//Color strategy
		if (dispatcherhash.containsKey("proof_cms_strategy")){
			String strategy = (String)dispatcherhash.get("proof_cms_strategy");
			// Strategies are checked against the server's list for the current ink count; a
			// rejected one leaves the row at state 0.
			if (colorStrategyAllowedByLicense(strategy,"queue"))
				iCStratComboPanel.update(1, strategy);
			else {
				iCStratComboPanel.update(0, "");
			}
		} else if (jobpars.containsKey("ColorStrategy")){
			String strategy = (String)jobpars.get("ColorStrategy");
			if (colorStrategyAllowedByLicense(strategy,"jobparameters"))
				iCStratComboPanel.update(2, strategy);
			else {
				iCStratComboPanel.update(0, "");
			}
		} else {
			iCStratComboPanel.update(0, "");
		}

//Overrule the previous panels if there is the greyscale
		if (dispatcherhash.containsKey("proof_cms_output")){
			String output = (String)dispatcherhash.get("proof_cms_output");
			// Either greyscale output value disables every control and skips all of the mode-based
			// enabling below.
			if (output.equalsIgnoreCase("Composite Greyscale")||output.equalsIgnoreCase("Separate Black & White")){
				setEnabledAll(false);
			} else {
				// The mode is recomputed with the same precedence as at the top, except that with
				// UseCMS absent it is read from Use as an Integer.
				if(  iModel.getOption("UseCMS") != null ){
					if(  iModel.getOption("UseCMS").toString().equals("false") ){//No colormanagement
						mode = Integer.valueOf(0);
					}else{
						if( iModel.getOption("UseColorStrategy") != null){
							if( iModel.getOption("UseColorStrategy").toString().equals("false") ){//Colormanagement using source profile and destination profile
								mode = Integer.valueOf(2);
							}else{//Colormanagement using color strategy
								mode = Integer.valueOf(1);
							}
						}else{
							mode = Integer.valueOf(1);
						}
					}
				}else{
					mode = (Integer)iModel.getOption("Use");
				}
	
				// These calls change only the card wrappers; the controls inside them are switched
				// again by the mono/color pass that follows.
				if( mode.compareTo(Integer.valueOf(1)) == 0){//MODE_STRATEGY
		   			iCStratCheckBoxPanel.setEnabled(true);
           			iCStratComboPanel.setEnabled(true);
	           		iSourceProcessPanel.setEnabled(false);
		   			iDestinationProcessPanel.setEnabled(false);
		   			iRendIntPanel.setEnabled(false);
		   			iKMappingPanel.setEnabled(false);
				}
		   		if ( mode.compareTo(Integer.valueOf(2)) == 0){//MODE_PROFILE
		   			iCStratCheckBoxPanel.setEnabled(false);
           			iCStratComboPanel.setEnabled(false);
					iSourceProcessPanel.setEnabled(true);
					iDestinationProcessPanel.setEnabled(true);
					iRendIntPanel.setEnabled(true);
					iKMappingPanel.setEnabled(true);
				}
		   		try {
			   		// Mono "0" means color and reapplies mode-based enabling; any other value
			   		// disables everything and resets the selections. An absent Mono option throws
			   		// and is treated as color.
			   		if(  iModel.getOption("Mono").toString().equals("0") ){//Color
						setEnabledAll(true);
						setEnblingCorrect();
		   			} else {//Mono
		   				setEnabledAll(false);
						initColorManagement();					
		   			}
		   		} catch (Exception e1){
					setEnabledAll(true);
					setEnblingCorrect();
		   		}
			}  		
		}
      	try{
      		// If the first input's file type contains "gr" in any case, the strategy combo's
      		// highest allowed version is capped; any Throwable, such as having no inputs, is
      		// ignored.
      		if(iModel.getInputs()[0].GetFileType().toLowerCase().contains("gr")){
      			iCStratCombo.setHighestAllowedVersion(76);
      		}
      	}catch(Throwable e){
      	}
	}

	/**
	 * Returns the profile controls to the configuration's defaults: the config's proofer profile
	 * if the destination list holds it, otherwise an empty selection. It also clears the source
	 * profile, switches black mapping off and puts the rendering intent back at its first entry.
	 * It is called from several mode switches, so those switches also discard any manual profile
	 * choice.
	 */
	public void setProfileOptions(){
		try{
			String proofProfID = sProoferProfile;
			// Uses the no-argument config lookup; any exception selects the empty destination.
			String proofProf = (String)iModel.getInfoForConfig().get(proofProfID);
			if (existProfile(proofProf)) {
				selectDestProf(proofProf);
			}else
				selectDestProf("");
		}catch(Exception e){
			selectDestProf("");
		}
		iModel.setOption("SourceProfile", "");
		iModel.setOption("KMapping", false);
		iSourceProcessCombo.update();
		iDestinationProcessCombo.update();
		try {
			// KMapping was just set to a Boolean, so the cast throws and the catch keeps it false.
			if ( ( (BG_TUInt32)iModel.getOption( "KMapping" ) ).intValue() == 1 )
				iModel.setOption( "KMapping", true );
			else
				iModel.setOption( "KMapping", false );
		} catch (Exception e) {
		}
		iKMapping.update();
		iRendIntCombo.Recall();
		iRendIntCombo.update();
		iRendIntCombo.setSelectedIndex(0);
		iCStratCombo.update();
		iCStratCheckBox.update();
		iCMSCheckBox.update();
	}

	/**
	 * Checks exact membership with lastIndexOf; a null list counts as not found.
	 */
	public boolean existProfile(String profile){
		Vector DestinationProc = iDestinationProcessCombo.getProcList();
		if(DestinationProc == null) return false;
		int index = DestinationProc.lastIndexOf( profile );
		if( index < 0 ) return false;
		return true;
	}

	/**
	 * Passing false disables the strategy check box at once. Passing true re-runs
	 * setEnblingCorrect, which reapplies the whole mode and in modes 0 and 1 also resets the
	 * profile selections through setProfileOptions.
	 */
	public void enableUseColorStrat( boolean b )
	{
		iEnableUseColorStrat = b;
		if ( b == false ) iCStratCheckBox.setEnabled( b );
		else              setEnblingCorrect();
	}

	/**
	 * Selects the Use item whose label matches s without regard to case. The loop runs for i from
	 * 0 to 2, so the else-if branch can never be taken and an unmatched string leaves the combo
	 * unchanged.
	 */
	public void selectUse( String s )
	{
		boolean set = false;

		for ( int i = 0; i < 3; i++ ){
			if ( s.equalsIgnoreCase( iUses[ i ] ) == true ) {
				iUseCombo.setSelectedItem(Integer.valueOf(i));	
				set = true;
				break;
			} else if (i > (4-1)) {
				iUseCombo.setSelectedItem(Integer.valueOf(0));
				set = false;
			}
		}

//We have to set the panel correctly.
		if (s.equalsIgnoreCase(iUses[0])){
			// Choosing "No CMS" also disables the color management check box itself, which
			// setEnabledAll alone would not do.
			setEnabledAll(false);
			iCMSCheckBox.setEnabled(false);					
			initColorManagement();
		}
		return;
	}

	/**
	 * false disables the Use combo at once; true reapplies the whole mode through
	 * setEnblingCorrect.
	 */
	public void enableUse( boolean b )
	{
		iEnableUse = b;
		if ( b == false ) iUseCombo.setEnabled( b );
		else              setEnblingCorrect();
	}

	public void selectScrProf( String s )
	{
		iSourceProcessCombo.setSelectedItem(s);	
	}

	/**
	 * Storing true does not enable the combo immediately; it takes effect at the next
	 * setEnabledAll or setEnblingCorrect. The same holds for the other enable methods below.
	 */
	public void enableScrProf( boolean b )
	{
		if ( b == false ) iSourceProcessCombo.setEnabled( b );
		iEnableSrc = b;
	}

	public void selectDestProf( String s )
	{
		iDestinationProcessCombo.setSelectedItem(s);	
	}

	public void enableDestProf( boolean b )
	{
		if ( b == false ) iDestinationProcessCombo.setEnabled( b );
		iEnableDest = b;
	}

	public void selectRendint( String s )
	{
		iRendIntCombo.setSelectedItem(s);		
	}

	public void enableRendint( boolean b )
	{
		if ( b == false ) iRendIntCombo.setEnabled( b );
		iEnableRend = b;
	}

	/**
	 * Only "yes" and "no", in any case, change the check box; other strings are ignored.
	 */
	public void selectBlackMap( String s )
	{
		if ( s.equalsIgnoreCase( "yes" ) == true )
			iKMapping.setSelected(true);
		if ( s.equalsIgnoreCase( "no" ) == true )
			iKMapping.setSelected(false);
	}

	public void enableBlackMap( boolean b )
	{
		if ( b == false ) iKMapping.setEnabled( b );
		iEnableBlackMap = b;
	}

	public void selectStrategy( String s )
	{
		iCStratCombo.setSelectedItem(s);		
	}

	public void enableStrategy( boolean b )
	{
		if ( b == false ) iCStratCombo.setEnabled( b );
		iEnableColorStrat = b;
	}

	/**
	 * Applies b to every control, each masked by its permission flag. The Use combo and the CMS
	 * check box share iEnableUse, and the document-profile check box shares iEnableSrc with the
	 * source combo. The non-short-circuit & gives the same result as && on booleans.
	 */
	public void setEnabledAll( boolean b )
	{
		iUseCombo.setEnabled( b&iEnableUse );
		iCMSCheckBox.setEnabled( b&iEnableUse );
		iCStratCheckBox.setEnabled( b&iEnableUseColorStrat );
		iCStratCombo.setEnabled( b&iEnableColorStrat );
		iSourceProcessFromFileCheckBox.setEnabled( b&iEnableSrc );
		iSourceProcessCombo.setEnabled( b&iEnableSrc );
		iDestinationProcessCombo.setEnabled( b&iEnableDest );
		iRendIntCombo.setEnabled( b&iEnableRend );
		iKMapping.setEnabled( b&iEnableBlackMap );

		iAllEnabled = b;
	}

	/**
	 * Moves every combo back to its first entry and disables the strategy check box and black
	 * mapping. It does not disable the other controls, so callers first call setEnabledAll(false).
	 * Any exception only prints a fixed message.
	 */
	protected void initColorManagement(){
		try{
			iUseCombo.setSelectedIndex(0);
			iCStratCheckBox.setEnabled(false);
			iCStratCombo.setSelectedIndex(0);
			iSourceProcessCombo.setSelectedIndex(0);
			iDestinationProcessCombo.setSelectedIndex(0);
			iRendIntCombo.setSelectedIndex(0);
			iKMapping.setEnabled( false );
			
		}catch(Exception e){
			System.out.println("Something was not OK during FlexProof_TColorManPanel::initColorManagement");
		}

	}

	/*
	 * setting the enabling correctly according to the selected options
	 * @args none
	 * @return none
	 */
	public void setEnblingCorrect()
	{
		// Works out a mode string s with the same precedence as update(), writing Use as a side
		// effect. An unknown ColorManagement value, no mode option at all, or any exception gives
		// "0". A Use value read directly that is not "0", "1" or "2" matches no branch, so only
		// the first three enable calls take effect.
		iUseCombo.setEnabled( iEnableUse );
		iCMSCheckBox.setEnabled( iEnableUse );
		iCStratCheckBox.setEnabled( iEnableUseColorStrat );
		String s;
		try {
			if(  iModel.getOption("UseCMS") != null ){
				if (iModel.getOption("UseCMS").toString().equals("false")){
					iModel.setOption("Use",0);
					s = new String("0");
				}else{
					if( iModel.getOption("UseColorStrategy") != null){
						if( iModel.getOption("UseColorStrategy").toString().equals("false") ){//Colormanagement using source profile and destination profile
							iModel.setOption("Use",2);
							s = new String("2");

						}else{//Colormanagement using color strategy
							iModel.setOption("Use",1);
							s = new String("1");
						}
					}else{
						iModel.setOption("Use",1);
						s = new String("1");
					}
				}
			}else{
				if( iModel.getOption("Use") != null){
					s = iModel.getOption("Use").toString();
				}else{
					if( iModel.getOption("ColorManagement") != null){
						if( iModel.getOption("ColorManagement").toString().equals("") ){//No colormanagement
							iModel.setOption("Use",0);
							s = new String("0");
						}else if( iModel.getOption("ColorManagement").toString().toLowerCase().equals("profile") ){//Colormanagement using source profile and destination profile
							iModel.setOption("Use",2);
							s = new String("2");
						}else if( iModel.getOption("ColorManagement").toString().toLowerCase().equals("strategy") ){//Colormanagement using color strategy
							iModel.setOption("Use",1);
							s = new String("1");
						}else{
							iModel.setOption("Use",0);
							s = new String("0");										}
					}else{
						iModel.setOption("Use",0);
						s = new String("0");										}
				}
			}
		} catch(Exception e){
			s = new String("0");
			iModel.setOption("Use",0);

		}
		// In mode 0, profiles go back to defaults, the strategy falls back to its default, and
		// every dependent control is disabled.
		if (s.equals("0")){//MODE_NOCOLORMANAGEMENT
			setProfileOptions();
			iCStratCheckBox.setEnabled(false);
			iCStratCombo.selecteDefaultStrategy();
			iCStratCombo.setEnabled(false);
			iSourceProcessFromFileCheckBox.setEnabled( false );
			iSourceProcessCombo.setEnabled(false);
			iDestinationProcessCombo.setEnabled(false);
			iRendIntCombo.setEnabled(false);
			iKMapping.setEnabled( false );
		}else if (s.equals("1")){//colorManagement using strategy.
			// Defaults are applied first, then setcolorstratOptions overwrites the profile options
			// with the ones the chosen strategy implies.
			setProfileOptions();
			iCStratCheckBox.setEnabled( iEnableUseColorStrat );
			iCStratCombo.setEnabled( iEnableColorStrat );
			setcolorstratOptions();
			iSourceProcessFromFileCheckBox.setEnabled( false );
			iSourceProcessCombo.setEnabled(false);
			iDestinationProcessCombo.setEnabled(false);
			iRendIntCombo.setEnabled(false);
			iKMapping.setEnabled( false );
		}else if( s.equals("2")){//colorManagement using source and destination profile.
			// Profile mode never calls setProfileOptions, so the user's profile choices survive a
			// mode check.
			iCStratCheckBox.setEnabled( iEnableUseColorStrat );
			iCStratCombo.setEnabled( false );
			iSourceProcessFromFileCheckBox.setEnabled( iEnableSrc );
			iSourceProcessCombo.setEnabled(iEnableSrc);
			if ( iModel.getOption("DestinationProfile").toString().equals("") ) {
				// With no destination selected, a configuration profile still unlocks rendering
				// intent and black mapping; without one, only the destination combo is usable
				// until a profile is chosen.
				if(iConfHasDestProf){
					iDestinationProcessCombo.setEnabled(false);
					iRendIntCombo.setEnabled(iEnableRend);
					if ( !iIsWindowsPrinter ) 
						iKMapping.setEnabled(iEnableBlackMap);
                    else {
                        iKMapping.setEnabled(false);
                        iKMapping.setSelected(false);
                    }
				}else{
					iDestinationProcessCombo.setEnabled(iEnableDest);
					iRendIntCombo.setEnabled(false);
					iKMapping.setEnabled(false);
				}
			} else {//We have a destination profile so enable the destination profile section.
				// A configuration profile keeps the destination combo locked even when a
				// destination is already selected.
				if(iConfHasDestProf){
					iDestinationProcessCombo.setEnabled(false);
				}else{
					iDestinationProcessCombo.setEnabled(iEnableDest);
				}
				iRendIntCombo.setEnabled(iEnableRend);
				if ( !iIsWindowsPrinter ) 
					iKMapping.setEnabled(iEnableBlackMap);
                else {
                    iKMapping.setEnabled(false);
                    iKMapping.setSelected(false);
                }
			}
		}
	}

	/**
	 * For a concrete strategy, fills the profile options from the CMS server's output info and
	 * locks those controls. Element 0 gives the source profile, element 4 the destination, element
	 * 8 a rendering-intent id turned into a name, and element 9 the black-mapping Boolean.
	 * "preview", "linear", "none", empty and template names go through setProfileOptions instead.
	 * An absent ColorStrategy option throws and is only printed.
	 */
	public void setcolorstratOptions(){
		CMS_TProxy cmsproxy = Finder.getCMSServer();	
		try{
			String colorstrat = iModel.getOption("ColorStrategy").toString();
			if(!colorstrat.toLowerCase().equals("preview") && !colorstrat.toLowerCase().equals("linear") && !colorstrat.toLowerCase().equals("none") && !colorstrat.toLowerCase().equals("") && !SmartName.ContainsTemplates(colorstrat)){
				try {
					Vector info = cmsproxy.GetOutputInfoForStrategy(colorstrat);
					// A null info vector shows an error and leaves the options as they were.
					if(info == null){
						Msg.error(this, Loc.translate( "frpproof.output.error.NoColorStratInfo" ), new Object[0]);
					}else{
						if(info.elementAt(0) != null)
							iModel.setOption("SourceProfile", info.elementAt(0).toString());
						else
							iModel.setOption("SourceProfile","");
						if(info.elementAt(4) != null)
							iModel.setOption("DestinationProfile", info.elementAt(4).toString());
						else
							iModel.setOption("DestinationProfile", "");
						// The rendering-intent combo is recalled once after the profiles change
						// and again after RenderingIntent is written, so it ends up on the new
						// intent.
						iSourceProcessCombo.update();
						iDestinationProcessCombo.update();
						iRendIntCombo.Recall();
						iRendIntCombo.update();
						String RenoderingIntent = cmsproxy.TCMS_MatchId2MatchName(((BG_TUInt32)info.elementAt(8)).intValue());
						iModel.setOption("RenderingIntent", RenoderingIntent);
						iRendIntCombo.Recall();
						iRendIntCombo.update();
						Boolean KMapping= (Boolean)info.elementAt(9);
						iModel.setOption("KMapping", KMapping);
						iKMapping.update();

						iSourceProcessFromFileCheckBox.setEnabled(false);
						iSourceProcessCombo.setEnabled(false);
						iDestinationProcessCombo.setEnabled(false);
						iRendIntCombo.setEnabled(false);
						iKMapping.setEnabled( false );
					}
				} catch (Exception excp) {
					// Any failure while reading the info clears both profile options without
					// changing the enabled state.
					iModel.setOption("SourceProfile", "");
					iModel.setOption("DestinationProfile", "");
				}
			} else {
				setProfileOptions();
			}
		}catch(Exception e){
			e.printStackTrace();		
		}
	}

	/**
	 * Reacts to the color management check box by writing ColorManagement and Use and switching
	 * controls to match. Only the exact strings "false" and "true" are handled; any other value
	 * does nothing.
	 */
	class UseCMSListener implements PropertyChangeListener
	{
		public void propertyChange( PropertyChangeEvent e )
		{
			// Returns early when ignorePropertyChangeEvent was called for this name.
			if ( ignoreEvent( e.getPropertyName() ) == true ) return;

			String proof_UseCMS = iModel.getOption("UseCMS").toString();
			// Besides disabling everything, this branch resets the strategy to its default, resets
			// the profile defaults and moves the rendering intent to its first entry.
			if( proof_UseCMS.equals("false") ){//No colormanagement
				iModel.setOption("ColorManagement","");
				iModel.setOption("Use",0);
				iCStratCheckBox.setEnabled(false);
				iCStratCombo.selecteDefaultStrategy();
				iCStratCombo.setEnabled(false);
				setProfileOptions();
				iSourceProcessFromFileCheckBox.setEnabled( false );
				iSourceProcessCombo.setEnabled(false);
				iDestinationProcessCombo.setEnabled(false);
				iRendIntCombo.setEnabled(false);
				iKMapping.setEnabled( false );
				iRendIntCombo.setSelectedIndex(0);
			} else if ( proof_UseCMS.equals("true") ) {//colorManagement enabled.
				iCStratCheckBox.setEnabled( iEnableUseColorStrat );
				// UseColorStrategy absent is treated as "false", so turning color management on
				// defaults to profile mode.
				String proof_UseColorStrategy = "false";
				if( iModel.getOption( "UseColorStrategy" ) != null )
					proof_UseColorStrategy = iModel.getOption( "UseColorStrategy" ).toString();
				if ( proof_UseColorStrategy.equals( "true" ) ) {
					// Profile defaults are restored before ColorManagement and Use are written for
					// strategy mode.
					setProfileOptions();
					iModel.setOption("ColorManagement","Strategy");
					iModel.setOption("Use",1);
					iCStratCombo.setEnabled( iEnableColorStrat );
					iSourceProcessFromFileCheckBox.setEnabled( false );
					iSourceProcessCombo.setEnabled(false);
					iDestinationProcessCombo.setEnabled(false);
					iRendIntCombo.setEnabled(false);
					iKMapping.setEnabled( false );
				} else if ( proof_UseColorStrategy.equals("false")){//colorManagement using source and destination profile.
					iModel.setOption("ColorManagement","Profile");
					iModel.setOption("Use",2);
					iCStratCombo.setEnabled( false );
					iCStratCombo.selecteDefaultStrategy();
					iSourceProcessFromFileCheckBox.setEnabled( iEnableSrc );
					iSourceProcessCombo.setEnabled(iEnableSrc);
					// Uses the same destination-profile rule as the profile branch of
					// setEnblingCorrect.
					if ( iModel.getOption("DestinationProfile").toString().equals("") ) {
						if(iConfHasDestProf){
							iDestinationProcessCombo.setEnabled(false);
							iRendIntCombo.setEnabled(iEnableRend);
							if ( !iIsWindowsPrinter ) 
								iKMapping.setEnabled(iEnableBlackMap);
	                        else {
	                            iKMapping.setEnabled(false);
	                            iKMapping.setSelected(false);
	                        }
						}else{
							iDestinationProcessCombo.setEnabled(iEnableDest);
							iRendIntCombo.setEnabled(false);
							iKMapping.setEnabled(false);
						}
					} else {//We have a destination profile so enable the destination profile section.
						if(iConfHasDestProf){
							iDestinationProcessCombo.setEnabled(false);
						}else{
							iDestinationProcessCombo.setEnabled(iEnableDest);
						}
						iRendIntCombo.setEnabled(iEnableRend);
						if ( !iIsWindowsPrinter )
							iKMapping.setEnabled(iEnableBlackMap);
	                    else {
	                        iKMapping.setEnabled(false);
	                        iKMapping.setSelected(false);
	                    }
					}
				}
			}
		}
	}

	/**
	 * Reacts to the strategy check box. Strategy mode clears and locks the document-profile
	 * option; profile mode sets that option to true so the document's own profile is preferred by
	 * default.
	 */
	class UseColorStrategyListener implements PropertyChangeListener
	{
		public void propertyChange( PropertyChangeEvent e )
		{
			if ( ignoreEvent( e.getPropertyName() ) == true ) return;

			// Throws if UseColorStrategy is absent; only the exact strings "true" and "false" are
			// handled.
			String useColorStrategy = iModel.getOption("UseColorStrategy").toString();
			if( useColorStrategy.equals("true") ){//Colormanagement using strategy.
				setProfileOptions();
				iModel.setOption("ColorManagement","Strategy");
				iModel.setOption("Use",1);
				iCStratCombo.setEnabled( iEnableColorStrat );
				Boolean useSourceProfileFromFileFalse = Boolean.valueOf( false );
				iModel.setOption( "useSourceProfileFromFile", useSourceProfileFromFileFalse );
				iSourceProcessFromFileCheckBox.update();
				iSourceProcessFromFileCheckBox.setEnabled( false );
				iSourceProcessCombo.setEnabled(false);
				iDestinationProcessCombo.setEnabled(false);
				iRendIntCombo.setEnabled(false);
				iKMapping.setEnabled( false );
			} else if ( useColorStrategy.equals("false")){//Colormanagement using source and destination profile.
				iModel.setOption("ColorManagement","Profile");
				iModel.setOption("Use",2);
				iCStratCombo.setEnabled( false );
				iCStratCombo.selecteDefaultStrategy();
				Boolean useSourceProfileFromFileTrue = Boolean.valueOf( true );
				iModel.setOption( "useSourceProfileFromFile", useSourceProfileFromFileTrue );
				iSourceProcessFromFileCheckBox.update();
				iSourceProcessFromFileCheckBox.setEnabled( iEnableSrc );
				iSourceProcessFromFileCheckBox.setEnabled( iEnableSrc );
				iSourceProcessCombo.setEnabled(iEnableSrc);
				// Uses the same destination-profile rule as setEnblingCorrect's profile branch.
				if ( iModel.getOption("DestinationProfile").toString().equals("") ) {
					if(iConfHasDestProf){
						iDestinationProcessCombo.setEnabled(false);
						iRendIntCombo.setEnabled(iEnableRend);
						if ( !iIsWindowsPrinter )
							iKMapping.setEnabled(iEnableBlackMap);
	           			else {
	           				iKMapping.setEnabled(false);
	           				iKMapping.setSelected(false);
	           			}
					}else{
						iDestinationProcessCombo.setEnabled(iEnableDest);
						iRendIntCombo.setEnabled(false);
						iKMapping.setEnabled(false);
					}
				} else {//We have a destination profile so enable the destination profile section.
					if(iConfHasDestProf){
						iDestinationProcessCombo.setEnabled(false);
					}else{
						iDestinationProcessCombo.setEnabled(iEnableDest);
					}
					iRendIntCombo.setEnabled(iEnableRend);
					if ( !iIsWindowsPrinter ) 
						iKMapping.setEnabled(iEnableBlackMap);
	       			else {
	       				iKMapping.setEnabled(false);
	       				iKMapping.setSelected(false);
	       				}
				}
			}
		}
	}

	/**
	 * Runs when DestinationProfile changes. Rendering intent and black mapping are usable only
	 * when a destination is chosen and Use is "2"; otherwise both are disabled and black mapping
	 * is unchecked.
	 */
	class ProfileListener implements PropertyChangeListener
	{
		public void propertyChange( PropertyChangeEvent e )
		{
			if ( ignoreEvent( e.getPropertyName() ) == true ) return;
			
			String destprof = iModel.getOption("DestinationProfile").toString();
			String srcprof = iModel.getOption("SourceProfile").toString();
			// The rendering-intent list is recalled before the enabling decision.
			iRendIntCombo.Recall();
			iRendIntCombo.update();

			String usemode;
			try {
				// An absent Use option throws and becomes "", which counts as not profile mode.
				usemode = iModel.getOption("Use").toString();
			} catch (Exception e1) {
				usemode = new String("");
			}
			CMS_TProxy cmsproxy = Finder.getCMSServer();
			if ( !destprof.equals("") && usemode.equals("2") )
			{	
				iRendIntCombo.setEnabled(iEnableRend);
				if ( !iIsWindowsPrinter )
					iKMapping.setEnabled(iEnableBlackMap);
           		else {
	           		iKMapping.setEnabled(false);
	           		iKMapping.setSelected(false);
	           	}
			} else {
				iRendIntCombo.setEnabled(false);
				iKMapping.setEnabled(false);
				iKMapping.setSelected(false);
			}
			try {
				// When the CMS server reports the destination as an ICC process, black mapping is
				// forced off even in profile mode; a server failure leaves the earlier decision in
				// place.
				if(cmsproxy.IsICCProcess(destprof).intValue() ==1){
					iKMapping.setEnabled(false);
					iKMapping.setSelected(false);
				}
			} catch (Exception e1) {
			}
		}
	}

	/**
	 * Reacts to the Composite option. A value of 1 enables the mode controls and reruns update();
	 * any other value disables the Use combo. The last two statements run in both cases, so the
	 * CMS and strategy check boxes always end up disabled.
	 */
	class CompositeListener implements PropertyChangeListener
	{
		public void propertyChange( PropertyChangeEvent e )
		{
			// The cast expects a BG_TUInt32 and does not go through ignoreEvent.
			if ( ( (BG_TUInt32)iModel.getOption( "Composite" ) ).intValue() == 1 ) {
				iUseCombo.setEnabled( iEnableUse );
				iCMSCheckBox.setEnabled( iEnableUse );
				iCStratCheckBox.setEnabled( iEnableUseColorStrat );
				update();
			} else {
				iUseCombo.setEnabled( false );
			}
            iCMSCheckBox.setEnabled( false );
            iCStratCheckBox.setEnabled( false );
		}
	}

	/**
	 * Handles only the Mono property: "0" reapplies color mode enabling, and any other value
	 * disables everything and resets selections through initColorManagement.
	 */
	class ExpGenPropertyChangeListener implements PropertyChangeListener
	{
		public void propertyChange( PropertyChangeEvent e )
		{
			if ( ignoreEvent( e.getPropertyName() ) == true ) return;
			
			if ( e.getPropertyName().equals( "Mono" ) ) {
				if(  iModel.getOption("Mono").toString().equals("0") ){//Color
					setEnabledAll(true);
					setEnblingCorrect();
       			} else {//Mono
       				setEnabledAll(false);
       				initColorManagement();					
       			}
			}
		}
	}
	
	/**
	 * Fills the destination combo from the ink count and the license, then applies the
	 * configuration's fixed proofer profile. It sets iConfHasDestProf and passes the ink count to
	 * the strategy combo. If the configuration lookup fails, config stays null, so the
	 * proofer-profile step below throws and is handled as "no configuration profile".
	 */
	private void setProfiles() throws Exception
	{
		Integer n = Integer.valueOf( 4 );
		Hashtable config = null;
		try{
			config = iModel.getInfoForConfig(iModel.getOption("Conf").toString());
			n = (Integer)config.get("NRInks");
		}catch(Exception e){
			n = iDefaultNumberOfOutputInks;
		}
		// Three inks: NOCMS shows ICC CMY processes, while CMYK and MULTICHANNEL only switch the
		// list mode to 4 without replacing the process list.
		if(n.intValue() == 3){
			System.out.println("nrinks = 3");
			if (iCMSLicense.equals("NOCMS")){
				Vector dstprocs = iDestinationProcessCombo.get_ICC_CMYProcs("");
				iDestinationProcessCombo.setProcesses(dstprocs);
				iDestinationProcessCombo.setProcList(5);
			} else if (iCMSLicense.equals("CMYK")){
				iDestinationProcessCombo.setProcList(4);
			} else if (iCMSLicense.equals("MULTICHANNEL")){
				iDestinationProcessCombo.setProcList(4);
			}
		}else if (n.intValue() == 4){
			System.out.println("nrinks = 4");
			// Four inks: NOCMS uses ICC CMYK processes and both other licenses use CMYK proof
			// processes.
			Vector dstprocs = new Vector();
			if (iCMSLicense.equals("NOCMS")){
				dstprocs = iDestinationProcessCombo.get_ICC_CMYKProcs("Proof");
			} else if (iCMSLicense.equals("CMYK")){
				dstprocs = iDestinationProcessCombo.getCMYKProcs("Proof");
			} else if (iCMSLicense.equals("MULTICHANNEL")){
				dstprocs = iDestinationProcessCombo.getCMYKProcs("Proof");
			}
  			iDestinationProcessCombo.setProcesses(dstprocs);
			iDestinationProcessCombo.setProcList(5);
		}else if (n.intValue() > 4){
			// More than four inks: NOCMS and CMYK offer a single empty entry, so no real
			// destination can be chosen.
			System.out.println("nrinks > 4");
			Vector dstprocs = new Vector();
			if (iCMSLicense.equals("NOCMS")){//Don't know if we will ever end up here but this should work.
				dstprocs = new Vector();
				dstprocs.insertElementAt("",0);
			} else if (iCMSLicense.equals("CMYK")){
				dstprocs = new Vector();
				dstprocs.insertElementAt("",0);
			} else if (iCMSLicense.equals("MULTICHANNEL")){
				Vector dsrcprocs_onlyrgb = iDestinationProcessCombo.getRGBProcs("Proof");
				Vector dsrcprocs_onlycmy = iDestinationProcessCombo.getCMYProcs("Proof");
				Vector dsrcprocs_onlygray = iDestinationProcessCombo.getGrayProcs("Proof");
				Vector dsrcprocs_onlycmyk = iDestinationProcessCombo.getCMYKProcs("Proof");
				// MULTICHANNEL keeps every proofer process except those also returned by
				// getRGBProcs, getCMYProcs, getGrayProcs or getCMYKProcs. Example: proofer [P1,
				// P2] with P1 in the CMYK list gives [P2]. Each lookup removes only the first
				// matching occurrence.
				dstprocs = iDestinationProcessCombo.getAllProoferProcs();
				for(int i=0;i<dsrcprocs_onlyrgb.size();i++){
					int index = dstprocs.indexOf(dsrcprocs_onlyrgb.elementAt(i));
					if(index>=0)
						dstprocs.removeElementAt(index);
				}
				for(int i=0;i<dsrcprocs_onlycmy.size();i++){
					int index = dstprocs.indexOf(dsrcprocs_onlycmy.elementAt(i));
					if(index>=0)
						dstprocs.removeElementAt(index);
				}
				for(int i=0;i<dsrcprocs_onlygray.size();i++){
					int index = dstprocs.indexOf(dsrcprocs_onlygray.elementAt(i));
					if(index>=0)
						dstprocs.removeElementAt(index);
				}
				for(int i=0;i<dsrcprocs_onlycmyk.size();i++){
					int index = dstprocs.indexOf(dsrcprocs_onlycmyk.elementAt(i));
					if(index>=0)
						dstprocs.removeElementAt(index);
				}
			}
  			iDestinationProcessCombo.setProcesses(dstprocs);
			iDestinationProcessCombo.setProcList(5);
		}else{// should not happen.
			System.out.println("Should not happen: when you get here, your config ahs number of inks < 3...");
			// Fewer than three inks: NOCMS shows every ICC process and the other licenses show
			// every proofer process.
			Vector dstprocs = new Vector();
			if (iCMSLicense.equals("NOCMS")){//Don't know if we will ever end up here but this should work.
				dstprocs = iDestinationProcessCombo.get_ICC_AllProcs();
			} else if (iCMSLicense.equals("CMYK")){
				dstprocs = iDestinationProcessCombo.getAllProoferProcs();
			} else if (iCMSLicense.equals("MULTICHANNEL")){
				dstprocs = iDestinationProcessCombo.getAllProoferProcs();
			}
  			iDestinationProcessCombo.setProcesses(dstprocs);
			iDestinationProcessCombo.setProcList(5);
		}
		iDestinationProcessCombo.update();

		try {
			// A non-empty configuration profile is selected and locked. An empty one re-enables a
			// disabled destination combo only in profile mode with all controls enabled, masked by
			// iEnableDest.
			if ( !config.get(sProoferProfile).toString().equals("") ) {
				iDestinationProcessCombo.setSelectedItem(config.get(sProoferProfile).toString());
				iDestinationProcessCombo.setEnabled(false);
				iConfHasDestProf = true;
			} else {
				//Re-enable the destination profile if it was disabled while profile mode is active.
				if ( iDestinationProcessCombo.isEnabled() == false && iModel.getOption("Use").toString().equals("2") && iAllEnabled )
					iDestinationProcessCombo.setEnabled(iEnableDest);
				iConfHasDestProf = false;
			}
		} catch (Exception e) {
			//Re-enable the destination profile if it was disabled while profile mode is active.
			if ( iDestinationProcessCombo.isEnabled() == false && iModel.getOption("Use").toString().equals("2") && iAllEnabled )
				iDestinationProcessCombo.setEnabled(iEnableDest);
			iConfHasDestProf = false;
		}
		// Passes the same ink count that chose the destination list, including the fallback value.
		iCStratCombo.setNumberOfOutputInks(n);
	}

	/**
	 * Handles both Conf and ColorStrategy changes. Any exception in the Conf branch is swallowed,
	 * so a failed configuration lookup leaves the panel unchanged.
	 */
	class ConfListener implements PropertyChangeListener
	{
		public void propertyChange( PropertyChangeEvent e )
		{
			if ( ignoreEvent( e.getPropertyName() ) == true ) return;
			
			if ( e.getPropertyName().equals( "Conf" ) ) {
				try {
					Hashtable config = iModel.getInfoForConfig(iModel.getOption("Conf").toString());
					
					Integer DriverGreyScale = (Integer)config.get("Driver Greyscale");
					// A configuration flagged with Driver Greyscale 1 disables every control and
					// skips the reset below.
					if (DriverGreyScale != null && DriverGreyScale.intValue() == 1) {
						setEnabledAll(false);
					}else{
						// A new configuration clears the source profile, rendering intent, black
						// mapping and strategy before the profile lists are rebuilt.
						iModel.setOption("SourceProfile", "");
						iRendIntCombo.setSelectedIndex(0);
						iKMapping.setSelected(false);
						iModel.setOption("ColorStrategy", "none");
						try {
							// The destination is cleared only when the configuration has no
							// proofer profile. If the ProoferProfile key is absent, the exception
							// skips the Windows printer check too, so iIsWindowsPrinter keeps its
							// previous value.
							if( config.get(sProoferProfile).toString().equals("") )
								iModel.setOption("DestinationProfile", "");
							if( config.get("OutputType") != null && config.get("OutputType").toString().toLowerCase().equals("windows printer") ){
								iKMapping.setEnabled(false);
								iIsWindowsPrinter = true;
							}else
								iIsWindowsPrinter = false;
						} catch (Exception e1) {
						}
	
						// setProfiles must run before setEnblingCorrect, because the enabling
						// reads iConfHasDestProf, which setProfiles sets.
						setProfiles();
						setEnblingCorrect();
					}
				} catch (Exception e1) {
				}
			} else if ( e.getPropertyName().equals( "ColorStrategy" ) ) {
				String colorstrat = iModel.getOption("ColorStrategy").toString();
				// Template names and the trivial strategy values clear both profiles and black
				// mapping; any other strategy loads its profiles through setcolorstratOptions.
				if ( colorstrat.toLowerCase().equals("preview") || colorstrat.toLowerCase().equals("linear") || colorstrat.toLowerCase().equals("none") || colorstrat.toLowerCase().equals("") || SmartName.ContainsTemplates( colorstrat ) ) {
					selectDestProf("");
					selectScrProf("");
					iModel.setOption("KMapping", false);
					iSourceProcessCombo.update();
					iDestinationProcessCombo.update();
					iKMapping.update();
					iRendIntCombo.Recall();
					iRendIntCombo.update();
				} else setcolorstratOptions();
			}
		}
	}

//--- End of FlexProof_TColorManPanel ----------------------------------------------
}
