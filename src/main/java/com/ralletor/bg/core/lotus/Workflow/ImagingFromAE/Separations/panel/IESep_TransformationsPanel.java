/*
 * Builds the separations transformations panel: the inherited rotation controls plus a distortion
 * mode combo and vertical and horizontal percent fields, all bound to an IESep_OptionsModel by
 * option name. The constructor creates the widgets, lays them out and registers a listener, while
 * update() reads template names on its first call, normalizes the distortion values and refreshes
 * the widgets. updateDistortions() derives VDistortion and HDistortion from the Distortion mode,
 * and the listener reruns it on mode or rotation changes. The listener also warns when a
 * quarter-turn rotation meets unequal Flexo values. The inherited iIgnoreModelEvents flag is
 * raised around option writes made by the panel so the listener skips them.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_SingleSNUnitFormat;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel.IE_TransformationsPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_IDistortionPlugIn;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;

public class IESep_TransformationsPanel extends IE_TransformationsPanel
{
	/**
	 * Rotation choices in degrees handed to the superclass; they are listed in this order, not in
	 * numeric order.
	 */
	private static String[]					sRotations						= { "0", "90", "270", "180" };	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	
	private IESep_OptionsModel				iModel;
	
	private SN_TModel						iSNModel;
	private T_TName							iSNTemplate;
	/**
	 * Decimal places for distortion values; the default 2 is overwritten in initializeComponents
	 * from the DIST_PREC user preference.
	 */
	private int								iPreferredPrecision				= 2;
	
	private TGC_TParameterManager			iParameterManager;
	
	private TGC_TSmartCombo					iDistortionCombo;
	/**
	 * Internal values of the Distortion option; each is appended to sDistortionBase to form its
	 * translation key, and index 1 is the mode that checkRotation tests for.
	 */
	public static String[]					sDistortionOptions				= { "Not", "Flexo", "File" };									//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private static String					sDistortionBase					= "ie.transformations.distortion.";								//$NON-NLS-1$
	private TGC_TParameterContainer			iDistortionContainer;
	private TGC_TFormattedTemplateTextField	iVDistortion;
	private TGC_TFormattedTemplateTextField	iHDistortion;
	private TGC_TParameterContainer			iVDistortionContainer;
	private TGC_TParameterContainer			iHDistortionContainer;
	
	/**
	 * Set by the first update() so that the template lookup and the JDF check run once.
	 */
	private boolean							initialized						= false;
	
	/**
	 * Percent bounds applied both by the shared field format and by the manual clamp in
	 * updateDistortions.
	 */
	private static double					sMinDistVal						= 85;
	private static double					sMaxDistVal						= 115;
	/**
	 * Last seen VDistortion and HDistortion strings; the listener compares against them to warn
	 * only when a value actually changed.
	 */
	private String							iPreviousVDist					= "100";
	private String							iPreviousHDist					= "100";														//$NON-NLS-1$ //$NON-NLS-2$
	
	public IESep_TransformationsPanel( IESep_OptionsModel aModel )
	{
		super(aModel, sRotations);
		iModel = aModel;
		// Components must exist before buildOnPanel adds them, and the listener is registered
		// after every field it reads has been set.
		initializeComponents();
		buildOnPanel();
		TransformationsPanelListener lListener = new TransformationsPanelListener();
		iModel.addOptionChangeListener( lListener );
	}
	
	private void initializeComponents( )
	{
		iSNModel = new SN_TModel();
		iSNTemplate = new T_TName();
		iParameterManager = new TGC_TParameterManager();
		// The fields below are widened by this value, e.g. precision 2 gives 10 columns.
		iPreferredPrecision = (Integer)PL_TPreferenceModel.getInstance().GetPreference( UserInfo.Who(),
				                                                                        "DIST_PREC" );	//$NON-NLS-1$
		
		String lDistLabel = Loc.translate( "ie.transformations.label.distortion" ) + ":";			   //$NON-NLS-1$
		Vector lListOfDistortions = new Vector();
		// The combo stores the untranslated option names, while lDisplayValues holds localized
		// labels at the same index, e.g. Flexo is shown through key
		// ie.transformations.distortion.Flexo.
		String[] lDisplayValues = new String[IESep_TransformationsPanel.sDistortionOptions.length];
		for( int lLoop = 0; lLoop < sDistortionOptions.length; lLoop++ )
		{
			String lOption = sDistortionOptions[lLoop];
			lListOfDistortions.add( lOption );
			lDisplayValues[lLoop] = Loc.translate( IESep_TransformationsPanel.sDistortionBase + lOption );
		}
		iDistortionCombo = new TGC_TSmartCombo( iModel, "Distortion", lListOfDistortions,//$NON-NLS-1$
				                                lDisplayValues, iSNTemplate );
		
		iDistortionContainer = new TGC_TParameterContainer( iLayout, iDistortionCombo, lDistLabel,
				                                            true );
		iDistortionContainer.getLabel().setLabelFor( iDistortionCombo );
		
		// One format instance is shared by both fields, so range and precision stay identical for
		// V and H.
		IE_SingleSNUnitFormat lFormat = new IE_SingleSNUnitFormat( "percent", "percent" );					  //$NON-NLS-1$ //$NON-NLS-2$
		lFormat.setMinimumValue( sMinDistVal );
		lFormat.setMaximumValue( sMaxDistVal );
		lFormat.setMaximumFractionDigits( iPreferredPrecision );
		AT_TUnitType lUnitType = new AT_TUnitType( AT_TUnitType.Unit.Percent, true );
		
		BG_TImageIcon lVertIcon = new BG_TImageIcon( "shrink_vertical" );					  //$NON-NLS-1$
		iVDistortion = new TGC_TFormattedTemplateTextField( iModel, "VDistortion", iSNModel );//$NON-NLS-1$
		iVDistortion.setFormat( lFormat );
		iVDistortion.setAllowEmpty( false );
		iVDistortion.setColumns( 8 + iPreferredPrecision );
		iVDistortion.setDisplayName( Loc.translate( "ie.transformations.label.vdistortion" ) );//$NON-NLS-1$
		iVDistortion.setTypeInfo( lUnitType );
		iVDistortionContainer = new TGC_TParameterContainer( iLayout, 
				                                             addPadding( iVDistortion ),
				                                             "", true );						  //$NON-NLS-1$
		iVDistortionContainer.getLabel().setIcon( lVertIcon );
		iVDistortionContainer.getLabel().setLabelFor( iVDistortion );
		
		BG_TImageIcon lHorzIcon = new BG_TImageIcon( "shrink_horizontal" );						//$NON-NLS-1$
		iHDistortion = new TGC_TFormattedTemplateTextField( iModel, "HDistortion", iSNModel );	//$NON-NLS-1$
		iHDistortion.setFormat( lFormat );
		iHDistortion.setAllowEmpty( false );
		iHDistortion.setColumns( 8 + iPreferredPrecision );
		iHDistortion.setDisplayName( Loc.translate( "ie.transformations.label.hdistortion" ) );	//$NON-NLS-1$
		iHDistortion.setTypeInfo( lUnitType );
		iHDistortionContainer = new TGC_TParameterContainer( iLayout, 
				                                             addPadding( iHDistortion ),
				                                             "", true );						  //$NON-NLS-1$
		iHDistortionContainer.getLabel().setIcon( lHorzIcon );
		iHDistortionContainer.getLabel().setLabelFor( iHDistortion );
		
		// The two containers and the two fields are all registered with one OR locker keyed on
		// Distortion being Not or File, so all four follow the same mode condition.
		TGC_TParameterLocker lFlexolocker = new TGC_TParameterLocker( iModel, "Distortion", "Not" );		  //$NON-NLS-1$ //$NON-NLS-2$
		TGC_TParameterLocker lFileLocker = new TGC_TParameterLocker( iModel, "Distortion", "File" );		  //$NON-NLS-1$ //$NON-NLS-2$
		TGC_TCompoundLocker lNotOrFileLocker = new TGC_TCompoundLocker( lFlexolocker, lFileLocker,
				                                                        TGC_TCompoundLocker.Operator.OR );
		iParameterManager.addLocker( iVDistortionContainer, lNotOrFileLocker );
		iParameterManager.addLocker( iVDistortion, lNotOrFileLocker );
		iParameterManager.addLocker( iHDistortion, lNotOrFileLocker );
		iParameterManager.addLocker( iHDistortionContainer, lNotOrFileLocker );
	}
	
	private void buildOnPanel( )
	{
		setOpaque( false );
		setBorder( BorderFactory.createEmptyBorder( 10, 20, 10, 20 ) );
		setLayout( new BoxLayout( this, BoxLayout.PAGE_AXIS ) );
		
		add( iRotateContainer );
		add( TGC_TParameterSeparator.createGradientSeparator() );
		
		add( iDistortionContainer );
		add( iVDistortionContainer );
		add( iHDistortionContainer );
		add( TGC_TParameterSeparator.createGradientSeparator() );
	}
	
	@Override
	public void update( )
	{
		super.update();
		if( !initialized )
		{
			// Template names are taken from the model only now, replacing the blank T_TName given
			// to the combo at construction; the same template goes to the smart-name model, with
			// URLs disallowed.
			iSNTemplate = iModel.getTemplateNames();
			iDistortionCombo.setSNTemplate( iSNTemplate );
			iSNModel.SetURLAllowed( false );
			iSNModel.SetTName( iSNTemplate );
			String lInputType = iModel.getInputType();
			// For JDF input the mode combo is disabled, leaving Distortion at whatever value the
			// model holds.
			if( lInputType != null && lInputType.equalsIgnoreCase( "JDF" ) )   //$NON-NLS-1$
			{
				iDistortionCombo.setEnabled( false );
			}
			initialized = true;
		}
		
		iIgnoreModelEvents = true;
		
		updateDistortions();
		// Prior values are captured after updateDistortions so the listener compares later edits
		// against normalized values, e.g. a clamped 115.0 rather than a typed 120.
		iPreviousVDist = (String)iModel.getOption( "VDistortion" ); //$NON-NLS-1$
		iPreviousHDist = (String)iModel.getOption( "HDistortion" ); //$NON-NLS-1$
		iDistortionCombo.update();
		iVDistortion.update();
		iHDistortion.update();
		iParameterManager.update();
		iIgnoreModelEvents = false;
		
	}
	
	private class TransformationsPanelListener implements TGF_IOptionChangeListener
	{
		/**{@inheritDoc}*/
		@Override
		public void optionChange( TGF_TOptionChangeEvent anEvent )
		{
			// Events that arrive while the panel itself writes options are dropped; the flag is
			// also raised here so writes made during handling are not handled again.
			if( !iIgnoreModelEvents )
			{
				iIgnoreModelEvents = true;
				String lOptionName = anEvent.getOptionName();
				
				if( lOptionName.equalsIgnoreCase( "VDistortion" )
						|| lOptionName.equalsIgnoreCase( "HDistortion" ) )
				{
					boolean lCheck = false;
					String lCurVDist = (String)iModel.getOption( "VDistortion" ); //$NON-NLS-1$
					String lCurHDist = (String)iModel.getOption( "HDistortion" ); //$NON-NLS-1$
					// The comparison is textual and case-insensitive, so 100 and 100.0 count as a
					// change.
					if( !lCurVDist.equalsIgnoreCase( iPreviousVDist ) )
					{
						iPreviousVDist = lCurVDist;
						lCheck = true;
					}
					if( !lCurHDist.equalsIgnoreCase( iPreviousHDist ) )
					{
						iPreviousHDist = lCurHDist;
						iPreviousHDist = lCurHDist;
						lCheck = true;
					}
					// Warn only if a value changed and the current rotation and mode make unequal
					// values suspicious.
					if( lCheck && checkRotation() )
					{
						Msg.warning( iVDistortion, Loc.translate( "ie.transformations.rotate.warning" ) ); //$NON-NLS-1$
					}
				}
				if( lOptionName.equalsIgnoreCase( "Distortion" ) ) //$NON-NLS-1$
				{
					updateDistortions();
					iParameterManager.update();
				}
				if( lOptionName.equalsIgnoreCase( "Rotate" ) )		   //$NON-NLS-1$
				{
					String lCurRotation = (String)iModel.getOption( "Rotate" ); //$NON-NLS-1$
					// Recomputed before the comparison because File mode swaps V and H for quarter
					// turns.
					updateDistortions();
					// iPreviousRotation is inherited state; the warning fires only on an actual
					// rotation change, and the stored value is then advanced.
					if( !iPreviousRotation.equalsIgnoreCase( lCurRotation ) )
					{
						if( checkRotation() )
						{
							Msg.warning( iDistortionContainer,
									     Loc.translate( "ie.transformations.rotate.warning" ) ); //$NON-NLS-1$
						}
						iPreviousRotation = lCurRotation;
					}
				}
				iIgnoreModelEvents = false;
			}
		}
		
		/**
		 * Returns true only for rotation 90 or 270 with Distortion set to Flexo and both values
		 * present but textually different; e.g. Rotate 90, V 98 and H 100 gives true, while Rotate
		 * 180 or equal values give false.
		 */
		private boolean checkRotation( )
		{
			String lCurRotation = (String)iModel.getOption( "Rotate" ); //$NON-NLS-1$
			if( lCurRotation.equalsIgnoreCase( "90" ) || lCurRotation.equalsIgnoreCase( "270" ) ) //$NON-NLS-1$ //$NON-NLS-2$
			{
				String lDistortion = (String)iModel.getOption( "Distortion" ); //$NON-NLS-1$
				if( lDistortion.equalsIgnoreCase( IESep_TransformationsPanel.sDistortionOptions[1] ) )
				{
					String lCurVDist = (String)iModel.getOption( "VDistortion" ); //$NON-NLS-1$
					String lCurHDist = (String)iModel.getOption( "HDistortion" ); //$NON-NLS-1$
					if( lCurVDist != null && lCurHDist != null && !lCurVDist.equalsIgnoreCase( lCurHDist ) )
					{
						return true;
					}
				}
			}
			return false;
		}
	}
	
	private void updateDistortions( )
	{
		iIgnoreModelEvents = true;
		// Mode Not forces both values to 100, File reads them from the single chain input, and any
		// other mode clamps the manual entries.
		String lDistortion = (String)iModel.getOption( "Distortion" ); //$NON-NLS-1$
		if( lDistortion.equalsIgnoreCase( "Not" ) )					   //$NON-NLS-1$
		{
			iModel.setOption( "VDistortion", "100" ); //$NON-NLS-1$ //$NON-NLS-2$
			iModel.setOption( "HDistortion", "100" ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if( lDistortion.equalsIgnoreCase( "File" ) )//$NON-NLS-1$
		{
			BG_TFileInfo[] lInputs = iModel.getChainInputs();
			// File values are read only when exactly one chain input exists; otherwise both fields
			// are blanked.
			if( lInputs.length == 1 )
			{
				BG_TURL lURL = lInputs[0].GetURL();
				try
				{
					TGC_IDistortionPlugIn lPlugin = (TGC_IDistortionPlugIn)iModel.GetGrxPlugIn();
					// The plugin's factors are scaled to percent, e.g. 0.75 and 1.25 become 75.0
					// and 125.0; they are not clamped to the 85 to 115 range here.
					Double[] lVals = lPlugin.getDistortions( lURL );
					
					String lVVal = String.valueOf( lVals[0].doubleValue() * 100 );
					String lHVal = String.valueOf( lVals[1].doubleValue() * 100 );
					String lCurRotation = (String)iModel.getOption( "Rotate" ); //$NON-NLS-1$
					// For quarter turns the axes swap, so with the factors above VDistortion
					// becomes 125.0 and HDistortion becomes 75.0.
					if( lCurRotation.equalsIgnoreCase( "90" ) || lCurRotation.equalsIgnoreCase( "270" ) ) //$NON-NLS-1$ //$NON-NLS-2$
					{
						iModel.setOption( "VDistortion", lHVal ); //$NON-NLS-1$
						iModel.setOption( "HDistortion", lVVal ); //$NON-NLS-1$
					}
					else
					{
						iModel.setOption( "VDistortion", lVVal ); //$NON-NLS-1$
						iModel.setOption( "HDistortion", lHVal ); //$NON-NLS-1$
					}
				}
				catch( Exception e )
				{
					// Any failure in the cast, the plugin call or the use of its result leaves
					// both fields empty.
					iModel.setOption( "VDistortion", "" ); //$NON-NLS-1$ //$NON-NLS-2$
					iModel.setOption( "HDistortion", "" ); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			else
			{
				iModel.setOption( "VDistortion", "" ); //$NON-NLS-1$ //$NON-NLS-2$
				iModel.setOption( "HDistortion", "" ); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		else
		// Manual entry: clamp plain numbers to the allowed range
		{
			try
			{
				String lVEntry = (String)iModel.getOption( "VDistortion" ); //$NON-NLS-1$
				// Entries holding tokens to resolve are left as typed; only plain numbers are
				// clamped.
				ArrayList lTokens = T_TName.FindAllTokensToResolve( lVEntry );
				boolean lUseMinMax = lTokens == null || lTokens.size() == 0;
				if( lUseMinMax )
				{
					// E.g. 120 becomes 115.0 and 80 becomes 85.0, written through String.valueOf
					// of the double bound; values inside the range are untouched.
					Double lVal = Double.valueOf( lVEntry );
					if( lVal > sMaxDistVal )
					{
						iModel.setOption( "VDistortion", String.valueOf( sMaxDistVal ) ); //$NON-NLS-1$
					}
					if( lVal < sMinDistVal )
					{
						iModel.setOption( "VDistortion", String.valueOf( sMinDistVal ) ); //$NON-NLS-1$
					}
				}
			}
			catch( Exception e )
			{
				// An entry that fails to tokenize or to parse resets to 100.
				iModel.setOption( "VDistortion", "100" ); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The same rule is applied independently to HDistortion, so one bad entry does not
			// reset the other.
			try
			{
				String lHEntry = (String)iModel.getOption( "HDistortion" ); //$NON-NLS-1$
				ArrayList lTokens = T_TName.FindAllTokensToResolve( lHEntry );
				boolean lUseMinMax = lTokens == null || lTokens.size() == 0;
				if( lUseMinMax )
				{
					Double lVal = Double.valueOf( lHEntry );
					if( lVal > sMaxDistVal )
					{
						iModel.setOption( "HDistortion", String.valueOf( sMaxDistVal ) ); //$NON-NLS-1$
					}
					if( lVal < sMinDistVal )
					{
						iModel.setOption( "HDistortion", String.valueOf( sMinDistVal ) ); //$NON-NLS-1$
					}
				}
			}
			catch( Exception e )
			{
				iModel.setOption( "HDistortion", "100" ); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Refreshes the fields so they show the values just written to the model.
		iVDistortion.update();
		iHDistortion.update();
		iIgnoreModelEvents = false;
	}
}
