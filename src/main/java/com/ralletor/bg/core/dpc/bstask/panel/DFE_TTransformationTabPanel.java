/*
 * Builds a Swing tab that edits four options of an options model (vertical scale, horizontal
 * scale, rotation and mirror) through smart combos. When an option is set to the from-ticket
 * marker, the label beside it shows the value from the DFE ticket. Below the combos are an
 * original size row and a print size row. They are derived from the input page size, or from the
 * Step&Repeat area, and then scaled and rotated by the effective option values. Callers pass state
 * in through the package-visible setters, and each setter stores the value and recomputes the
 * labels that depend on it.
 */
package com.ralletor.bg.core.dpc.bstask.panel;

import com.ralletor.bg.core.dpc.dfe_api.DFE_IDevCapsProvider;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DFE_TTransformationTabPanel extends JPanel implements BG_IFreeable
{

	/**
	 * Prefixes for the scale info labels: vertical scale is reported against the print job length,
	 * horizontal scale against its width.
	 */
	static private final String sPrintJobLengthLoc = Loc.translate("dfetaskpanel.info.pjl"); //$NON-NLS-1$
	static private final String sPrintJobWidthLoc = Loc.translate("dfetaskpanel.info.pjw"); //$NON-NLS-1$
	
	/**
	 * Prefixes for the width and length text in both size rows.
	 */
	static private final String sWidthLoc = Loc.translate("dfetaskpanel.label.width"); //$NON-NLS-1$
	static private final String sLengthLoc = Loc.translate("dfetaskpanel.label.length"); //$NON-NLS-1$

	private TGC_TSmartCombo            iVerticalScale;
	private TGC_TSmartCombo            iHorizontalScale;

	private TGC_TSmartCombo            iRotation;
	private TGC_TSmartCombo            iMirror;

	private TGC_TParameterContainer    iOriginalSizeContainer;
	private TGC_TParameterContainer    iPrintSizeContainer;
	private TGC_TParameterSeparator    iSizeSeparator;

	private JLabel                     iVerticalScaleInfo;
	private JLabel                     iHorizontalScaleInfo;

	private JLabel                     iRotationInfo;
	private JLabel                     iMirrorInfo;

	private JLabel                     iOriginalWidth;
	private JLabel                     iOriginalLength;
	private JLabel                     iPrintWidth;
	private JLabel                     iPrintLength;

	private SN_TUnitFormat             iPercentFormat;
	private SN_TUnitFormat             iDistanceFormat;

	/**
	 * Ticket values keyed by option name ("ripVerticalScaling", "ripHorizontalScaling",
	 * "rotation", "mirror"). While this is null, no ticket values are shown, and a from-ticket
	 * option cannot be resolved for the size rows.
	 */
	private Map<String, Object>        iDFETicketParameters   = null;

	/**
	 * These maps hold only the fixed rotation and mirror values and their localized labels. The
	 * external ticket choices are left out of both.
	 */
	private HashMap<String, String>    iRotationInfoMap;
	private HashMap<String, String>    iMirrorInfoMap;

	private TGF_TAbstractOptionsModel  iModel;

    /**
     * HSize and VSize are read from here as the original width and length, and they must be stored
     * as Double. While this is null, the size rows stay hidden.
     */
    private Hashtable<String, Object>  iInputProperties = null;

    private DFE_TStepAndRepeatManager   iStepAndRepeatManager; // getting the Step&Repeat info
    /**
     * Last Step&Repeat state applied to the rotation combo. It is null until
     * updateComponentProperties first runs, so that first call always sets the enabled state.
     */
    private Boolean                     iStepAndRepeatActive = null;


	
	/**
	 * Creates every control and stacks the rows in one vertical column. The combos bind to model
	 * options by key, and the update methods read the same keys, so the two must stay in step. The
	 * info and size labels keep their initial text until a setter or updateInfo runs.
	 */
	public DFE_TTransformationTabPanel(	TGF_TAbstractOptionsModel pModel,
										HashSet<String> pOutputColorSpaces, 
										DFE_IDevCapsProvider pDevCapsProvider, 
										T_TName pTName,
										TGC_TParameterManager pParameterManager,
										DFE_TStepAndRepeatManager pStepAndRepeatManager )
	{

		setOpaque(false);
		
		setBorder(BorderFactory.createEmptyBorder(10,0,0,0));

		iModel = pModel;
		
		iStepAndRepeatManager = pStepAndRepeatManager;

		iPercentFormat = new SN_TUnitFormat("percent_one","percent", Loc.translate("tgc.units.percent"));
		
		// Setting both the minimum and the maximum to 1 forces exactly one fraction digit in every
		// formatted percentage.
		iPercentFormat.setMaximumFractionDigits( 1 );
		iPercentFormat.setMinimumFractionDigits( 1 );
		
		iDistanceFormat = new SN_TUnitFormat("mm", "mm", Loc.translate("tgc.units.mm")); //$NON-NLS-1$
		
		SN_TModel lSNModel = new SN_TModel();
		lSNModel.SetURLAllowed(false);
		
		lSNModel.SetTName(pTName);
		
		iVerticalScale = new TGC_TSmartCombo(iModel, "ripVerticalScaling", new ScaleProvider(), pTName); //$NON-NLS-1$
		iVerticalScale.setUnitFormat(iPercentFormat);
		// Initial text built from wide 'm' characters. updateVerticalScaleInfo replaces it with
		// the ticket value or clears it.
		iVerticalScaleInfo = new JLabel("("+sPrintJobLengthLoc+" mmm.m%)");
		
		iHorizontalScale = new TGC_TSmartCombo(iModel, "ripHorizontalScaling", new ScaleProvider(), pTName); //$NON-NLS-1$
		iHorizontalScale.setUnitFormat(iPercentFormat);
		iHorizontalScaleInfo = new JLabel("("+sPrintJobWidthLoc+" mmm.m%)");
		
		// Used only as a capacity: four fixed rotations, followed by the external ticket choices.
		int lValueSize = 4 + DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel.length;
		
		Vector<String> lRotationValues = new Vector<String>(lValueSize);
		
		// Values are added in the order "0", "3", "2", "1", and the labels below follow the same
		// order. So "3" is shown as 90, "2" as 180 and "1" as 270. updateSizeInfo swaps width and
		// length for "3" and "1".
		lRotationValues.add("0");  //$NON-NLS-1$
		lRotationValues.add("3");  //$NON-NLS-1$
		lRotationValues.add("2");  //$NON-NLS-1$
		lRotationValues.add("1");  //$NON-NLS-1$
		lRotationValues.addAll(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));
		
		Vector<String> lRotationLabels = new Vector<String>(lRotationValues.size());
		
		lRotationLabels.add(Loc.translate("dfetaskpanel.choice.none"));  //$NON-NLS-1$
		lRotationLabels.add(Loc.translate("dfetaskpanel.choice.90"));  //$NON-NLS-1$
		lRotationLabels.add(Loc.translate("dfetaskpanel.choice.180"));  //$NON-NLS-1$
		lRotationLabels.add(Loc.translate("dfetaskpanel.choice.270"));  //$NON-NLS-1$
		lRotationLabels.addAll(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));

		iRotationInfoMap = new HashMap<String, String>(lRotationValues.size()-DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel.length);
		
		String lLongestRotation = "";
		
		// The bound is the list size minus the external choices, which is 4. Only the fixed
		// rotations are mapped, and the longest of their labels is tracked for the initial text.
		for ( int i=0; i<lRotationValues.size()-DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel.length; i++ )
		{
		    String lKey  = lRotationValues.get(i);
		    String lText = lRotationLabels.get(i);
		    
		    if ( lText.length()>lLongestRotation.length() )
		    {
		        lLongestRotation = lText;
		    }
		    
		    iRotationInfoMap.put( lKey, lText );
		}
		
	    iRotation = new TGC_TSmartCombo(pModel, "rotation", lRotationValues, lRotationLabels.toArray(new String[lRotationLabels.size()]), pTName); //$NON-NLS-1$
	    
	    // The regex "." matches each character, so a 6-character label becomes "mmmmmm". The info
	    // label therefore starts as wide as the longest fixed choice.
	    String lMask = lLongestRotation.replaceAll(".", "m");
	    String lInfoText = "("+lMask+")";
		
	    iRotationInfo = new JLabel(lInfoText);
	    
		
		// Used only as a capacity: "false" and "true", followed by the external ticket choices.
		lValueSize = 2 + DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel.length;
		
		Vector<String> lMirrorValues = new Vector<String>(lValueSize);
		
		lMirrorValues.add("false");  //$NON-NLS-1$
		lMirrorValues.add("true");  //$NON-NLS-1$
		lMirrorValues.addAll(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));
		
		Vector<String> lMirrorLabels = new Vector<String>(lMirrorValues.size());
		
		lMirrorLabels.add(Loc.translate("dfetaskpanel.choice.no"));  //$NON-NLS-1$
		lMirrorLabels.add(Loc.translate("dfetaskpanel.choice.yes"));  //$NON-NLS-1$
		lMirrorLabels.addAll(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));

		iMirrorInfoMap = new HashMap<String, String>(lMirrorValues.size()-DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel.length);
		
		String lLongestMirror = "";
		
		// The bound works out to 2, so the map holds only "false" and "true".
		for ( int i=0; i<lMirrorValues.size()-DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel.length; i++ )
		{
		    String lKey  = lMirrorValues.get(i);
		    String lText = lMirrorLabels.get(i);
		    
		    if ( lText.length()>lLongestMirror.length() )
		    {
		        lLongestMirror = lText;
		    }
		    
		    iMirrorInfoMap.put( lKey, lText );
		}
		
	    iMirror = new TGC_TSmartCombo(pModel, "mirror", lMirrorValues, lMirrorLabels.toArray(new String[lMirrorLabels.size()]), pTName); //$NON-NLS-1$
	    
	    lMask = lLongestMirror.replaceAll(".", "m");
	    lInfoText = "("+lMask+")";

	    iMirrorInfo = new JLabel(lInfoText);

		iOriginalWidth  = new JLabel();
		iOriginalLength = new JLabel();
		iPrintWidth     = new JLabel();
		iPrintLength    = new JLabel();
		
	    
		// All four combos get the same column count.
		iVerticalScale.setColumns(25);
		iHorizontalScale.setColumns(25);
		iRotation.setColumns(25);
		iMirror.setColumns(25);
		
		// All six containers are built with this one group.
		TGC_TParameterGroup lParameterGroup = new TGC_TParameterGroup();
		
		
		TGC_TParameterBox lVerticalScaleBox = new TGC_TParameterBox();
		lVerticalScaleBox.add( iVerticalScale );
		lVerticalScaleBox.add( Box.createHorizontalStrut(5) );
		lVerticalScaleBox.add( iVerticalScaleInfo );
		
		
		TGC_TParameterBox lHorizontalScaleBox = new TGC_TParameterBox();
		lHorizontalScaleBox.add( iHorizontalScale );
		lHorizontalScaleBox.add( Box.createHorizontalStrut(5) );
		lHorizontalScaleBox.add( iHorizontalScaleInfo );
		
		
		TGC_TParameterBox lRotationBox = new TGC_TParameterBox();
		lRotationBox.add( iRotation );
		lRotationBox.add( Box.createHorizontalStrut(5) );
		lRotationBox.add( iRotationInfo );
		
		
		TGC_TParameterBox lMirrorBox = new TGC_TParameterBox();
		lMirrorBox.add( iMirror );
		lMirrorBox.add( Box.createHorizontalStrut(5) );
		lMirrorBox.add( iMirrorInfo );
		
		
		TGC_TParameterBox lOriginalSizeBox = new TGC_TParameterBox();
		lOriginalSizeBox.add( iOriginalWidth );
		lOriginalSizeBox.add( Box.createHorizontalStrut(15) );
		lOriginalSizeBox.add( iOriginalLength );
		
		
		TGC_TParameterBox lPrintSizeBox = new TGC_TParameterBox();
		lPrintSizeBox.add( iPrintWidth );
		lPrintSizeBox.add( Box.createHorizontalStrut(15) );
		lPrintSizeBox.add( iPrintLength );
		
		
		TGC_TParameterContainer lVerticalScaleContainer = new TGC_TParameterContainer( lParameterGroup, lVerticalScaleBox,     Loc.translate("dfetaskpanel.label.verticalscale") ); //$NON-NLS-1$
		TGC_TParameterContainer lHorizontalScaleContainer = new TGC_TParameterContainer( lParameterGroup, lHorizontalScaleBox, Loc.translate("dfetaskpanel.label.horizontalscale") ); //$NON-NLS-1$

		TGC_TParameterContainer lRotationContainer = new TGC_TParameterContainer( lParameterGroup, lRotationBox, Loc.translate("dfetaskpanel.label.rotation") ); //$NON-NLS-1$
		TGC_TParameterContainer lMirrorContainer = new TGC_TParameterContainer( lParameterGroup, lMirrorBox, Loc.translate("dfetaskpanel.label.mirror") ); //$NON-NLS-1$
		

		iSizeSeparator = new TGC_TParameterSeparator();
		
		iOriginalSizeContainer = new TGC_TParameterContainer( lParameterGroup, lOriginalSizeBox, Loc.translate("dfetaskpanel.label.originalsize") ); //$NON-NLS-1$
		iPrintSizeContainer = new TGC_TParameterContainer( lParameterGroup, lPrintSizeBox, Loc.translate("dfetaskpanel.label.printsize") ); //$NON-NLS-1$
		
		
		// Binds each caption to its combo. The rotation caption also gets its own display name.
		lVerticalScaleContainer.getLabel().setLabelFor(iVerticalScale);
		lHorizontalScaleContainer.getLabel().setLabelFor(iHorizontalScale);
		lRotationContainer.getLabel().setDisplayName( Loc.translate("dfetaskpanel.pp.transformationrotation") ); //$NON-NLS-1$
		lRotationContainer.getLabel().setLabelFor(iRotation);
		lMirrorContainer.getLabel().setLabelFor(iMirror);
		
		
		this.setBorder(BorderFactory.createEmptyBorder(8, 20, 20, 20));
		
		this.setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
		
		
		// Rows are added top to bottom. setSizeInfoVisible toggles the separator and the two size
		// containers, and the trailing glue takes up spare height.
		this.add( lVerticalScaleContainer );
		this.add( lHorizontalScaleContainer );
		this.add( lRotationContainer );
		this.add( lMirrorContainer );
		this.add( iSizeSeparator );
		this.add( iOriginalSizeContainer );
		this.add( iPrintSizeContainer );
		this.add( Box.createVerticalGlue() );
		
		// Asks look-and-feels that honour the "JComponent.sizeVariant" client property to draw the
		// four info labels in their small variant.
		iVerticalScaleInfo.putClientProperty("JComponent.sizeVariant", "small");
		iHorizontalScaleInfo.putClientProperty("JComponent.sizeVariant", "small");
		iRotationInfo.putClientProperty("JComponent.sizeVariant", "small");
		iMirrorInfo.putClientProperty("JComponent.sizeVariant", "small");
		
		
	}
	
	/**
	 * Reloads the four combos from the model and reapplies the Step&Repeat rule to rotation. The
	 * info labels and size rows are not recomputed here; updateInfo does that.
	 */
	public void update()
	{

		iVerticalScale.update();
		iHorizontalScale.update();
		iRotation.update();
		iMirror.update();
		
		updateComponentProperties();
    }
	
    /**
     * Frees the four combos. No other component in this panel is passed to BGFree.
     */
    public void BGFree()
    {
       iVerticalScale.BGFree();
       iHorizontalScale.BGFree();
       iRotation.BGFree();
       iMirror.BGFree();
    }
	
	/**
	 * Keeps the caller's map itself, so later changes to it appear only on the next updateInfo.
	 * All info labels and the size rows are refreshed first, then the rotation enabled state.
	 */
	void setDFETicketParameters( Map<String, Object> pMap )
	{
		iDFETicketParameters = pMap;

		updateInfo();
		updateComponentProperties();
	}
	
	/**
	 * Of the derived labels, only the size rows depend on the input properties, so only they are
	 * recomputed.
	 */
	void setInputProperties( Hashtable<String, Object> pMap )
	{
	    iInputProperties = pMap;
	    
	    updateSizeInfo();
	}
	
	/**
	 * Replaces the unit format used for all four size labels (the constructor sets a mm format)
	 * and redraws the size rows with it.
	 */
	void setDistanceFormat( SN_TUnitFormat pFormat )
	{
        iDistanceFormat = pFormat;

	    updateSizeInfo();
	}
	
	/**
	 * Each update method reads the shared state on its own, so the order of these calls does not
	 * change the result.
	 */
	void updateInfo()
	{
		updateVerticalScaleInfo();
		updateHorizontalScaleInfo();
		updateRotationInfo();
		updateMirrorInfo();
		updateSizeInfo();
	}
	
	/**
	 * Disables rotation while Step&Repeat is active. A null answer from the manager counts as
	 * inactive here, whereas updateSizeInfo hides the size rows on null.
	 */
	void updateComponentProperties()
	{
	    Boolean lStepAndRepeatActive = iStepAndRepeatManager.isStepAndRepeatActive();
	    if ( lStepAndRepeatActive == null )
	    {
	        lStepAndRepeatActive = Boolean.FALSE;
	    }
	    // setEnabled is called only on the first run or when the state has changed since the last
	    // call.
	    if ( iStepAndRepeatActive == null || !iStepAndRepeatActive.equals( lStepAndRepeatActive ) )
	    {
	        iRotation.getCombo().setEnabled(!lStepAndRepeatActive);
	    }
	    
	    iStepAndRepeatActive = lStepAndRepeatActive;
	}
	
	/**
	 * If the model's vertical scale is the from-ticket marker and ticket data is present, shows
	 * the ticket value as a percentage after the length prefix. In every other case the label is
	 * empty.
	 */
	private void updateVerticalScaleInfo()
	{
		if ( "<dfe:FromDFETicket/>".equals( iModel.getOption("ripVerticalScaling") ) && iDFETicketParameters != null )
		{
			Object lVerticalScale = iDFETicketParameters.get("ripVerticalScaling");
			

			String lResult = "";
			
			try
			{
				// A missing ticket value is formatted from an empty string. Any exception from
				// formatting is printed, and the label is left empty.
				lResult = iPercentFormat.format( lVerticalScale==null? "": lVerticalScale.toString() );
				
				lResult = "("+sPrintJobLengthLoc+" "+lResult+")";
			}
			catch ( Exception e )
			{
				e.printStackTrace();
				
				lResult = "";
			}
			
			
			iVerticalScaleInfo.setText( lResult );
		}
		else
		{
			iVerticalScaleInfo.setText( "" );
		}
	}
	
	/**
	 * Works like updateVerticalScaleInfo, but for horizontal scale, using the width prefix.
	 */
	private void updateHorizontalScaleInfo()
	{
		if ( "<dfe:FromDFETicket/>".equals( iModel.getOption("ripHorizontalScaling") ) && iDFETicketParameters != null )
		{
			Object lHorizontalScale = iDFETicketParameters.get("ripHorizontalScaling");

			String lResult = "";
			
			try
			{
				lResult = iPercentFormat.format( lHorizontalScale==null? "": lHorizontalScale.toString() );
				
				lResult = "("+sPrintJobWidthLoc+" "+lResult+")";
			}
			catch( Exception e)
			{
			    e.printStackTrace();
			    
			    lResult = "";
			}
			
			iHorizontalScaleInfo.setText( lResult );
		}
		else
		{
			iHorizontalScaleInfo.setText( "" );
		}
	}
	
	/**
	 * The ticket rotation is looked up by its string form, so an Integer 3 from the ticket shows
	 * the 90 label.
	 */
	private void updateRotationInfo()
	{
		if ( "<dfe:FromDFETicket/>".equals( iModel.getOption("rotation") ) && iDFETicketParameters != null )
		{
			Object lRotation = iDFETicketParameters.get("rotation");
			
			String lText = lRotation==null?"":"("+iRotationInfoMap.get( lRotation.toString() )+")";
			
			iRotationInfo.setText( lText );
		}
		else
		{
			iRotationInfo.setText( "" );
		}
	}
	
	/**
	 * The ticket mirror value is looked up by its string form, so a Boolean true shows the yes
	 * label.
	 */
	private void updateMirrorInfo()
	{
		if ( "<dfe:FromDFETicket/>".equals( iModel.getOption("mirror") ) && iDFETicketParameters != null )
		{
			Object lMirror = iDFETicketParameters.get("mirror");
			
			String lText = lMirror==null?"":"("+iMirrorInfoMap.get( lMirror.toString() )+")";
			
			iMirrorInfo.setText( lText );
		}
		else
		{
			iMirrorInfo.setText( "" );
		}
	}
	
	/**
	 * Shows the original size and the size after scaling and rotation. The rows are shown only
	 * when every input resolves; any other outcome hides them.
	 */
	private void updateSizeInfo()
	{
		
	    Boolean lStepAndRepeatActive = iStepAndRepeatManager.isStepAndRepeatActive();
	    
		// Both the input properties and a non-null Step&Repeat state are needed; without either,
		// the rows are hidden.
		if ( iInputProperties != null  && lStepAndRepeatActive!=null )
		{
			double lOriginalWidth  = -1;
			double lOriginalLength = -1;
			
			// While Step&Repeat is active, elements [0] and [1] of the repeat area are the width
			// and length. A null area leaves both at -1, which hides the rows.
			if ( lStepAndRepeatActive )
			{
			    // use the Step&Repeat area instead of the posted page size...
			    double lRepeatArea[] = iStepAndRepeatManager.getCurrentRepeatArea();
			    
			    if ( lRepeatArea != null )
			    {
	                lOriginalWidth  = lRepeatArea[0];
	                lOriginalLength = lRepeatArea[1];
			    }
			}
			else
			{
                // getDouble returns -1 for a missing or non-Double entry, and the check below
                // treats that as an unknown size. A size of zero passes the check.
                lOriginalWidth  = getDouble(iInputProperties, "HSize", -1);
                lOriginalLength = getDouble(iInputProperties, "VSize", -1);
			}
            
			if( lOriginalWidth<0 || lOriginalLength<0 )
			{
			    setSizeInfoVisible(false);
			}
			else
			{
				String lVscaleStr = (String)iModel.getOption("ripVerticalScaling");
				String lHscaleStr = (String)iModel.getOption("ripHorizontalScaling");
				String lRotationStr = (String)iModel.getOption("rotation");

				try
				{
					Double lVscale;
					
					// If the option is the marker but there is no ticket map, Double.valueOf is
					// called on the marker text and throws; the catch below then hides the rows. A
					// non-Double ticket value fails its cast and also lands in the catch.
					if ( "<dfe:FromDFETicket/>".equals(lVscaleStr) && iDFETicketParameters != null )
					{
						lVscale = ((Double)iDFETicketParameters.get("ripVerticalScaling"));
					}
					else
					{
						lVscale = Double.valueOf(lVscaleStr);
					}
					
					Double lHscale;
					
					if ( "<dfe:FromDFETicket/>".equals(lHscaleStr) && iDFETicketParameters != null )
					{
						lHscale = (Double)iDFETicketParameters.get("ripHorizontalScaling");
					}
					else
					{
						lHscale = Double.valueOf(lHscaleStr);
					}
					
					Integer lRotation;
					
					if ( "<dfe:FromDFETicket/>".equals(lRotationStr) && iDFETicketParameters != null )
					{
						lRotation = (Integer)iDFETicketParameters.get("rotation");
					}
					else
					{
						lRotation = Integer.valueOf(lRotationStr);
					}

					
					// For example, an original of 200 by 100, with horizontal scale 0.5 and
					// vertical scale 2, gives a print width of 100 and a print length of 200.
					double lPrintWidth = lOriginalWidth * lHscale;
					double lPrintLength = lOriginalLength * lVscale;
					
					
					// Values 3 and 1 are the 90 and 270 choices, so width and length swap and the
					// example becomes 200 by 100. The comparison unboxes the Integer, so a null
					// rotation throws and the catch hides the rows.
					if ( lRotation==3 || lRotation==1 )
					{
						double l = lPrintWidth;
						
						lPrintWidth = lPrintLength;
						lPrintLength = l;
					}
					
					
					// The original sizes are shown unscaled and unrotated. All four numbers pass
					// through the current distance format as strings.
					iOriginalWidth.setText( sWidthLoc + " " + iDistanceFormat.format( String.valueOf( lOriginalWidth ) ) );
					iOriginalLength.setText( sLengthLoc + " " + iDistanceFormat.format( String.valueOf( lOriginalLength ) ) );
					
					iPrintWidth.setText( sWidthLoc + " " + iDistanceFormat.format( String.valueOf( lPrintWidth ) ) );
					iPrintLength.setText( sLengthLoc + " " + iDistanceFormat.format( String.valueOf( lPrintLength ) ) );
					
					setSizeInfoVisible(true);
				}
				catch ( Exception e)
				{
				    setSizeInfoVisible(false);
				}
			} 
		}
		else
		{
		    setSizeInfoVisible(false);
		}
	}
	
	/**
	 * The separator and both size rows are switched together, so they appear or disappear as one
	 * group.
	 */
	private void setSizeInfoVisible( boolean pVisible )
	{
	  iSizeSeparator.setVisible(pVisible);
	  iOriginalSizeContainer.setVisible(pVisible);
	  iPrintSizeContainer.setVisible(pVisible);
	}
    
	
	/**
	 * Returns pDefault when the key is absent or its value is not a Double, for example an Integer
	 * entry. pTable must not be null.
	 */
	static private double getDouble(Hashtable<?, ?> pTable, String pName, double pDefault)
	{
	  Object lObject = pTable.get(pName);
	  
	  if ( !( lObject instanceof Double))
	  {
		  return pDefault;
	  }

	  double lDouble = ((Double)lObject).doubleValue();
	  
	  return lDouble;
	}
	
	
	
	/**
	 * Choice source for both scale combos. It offers only the external ticket choices and returns
	 * false from isAddRestrictedValues.
	 */
	private class ScaleProvider extends TGC_TSmartCombo.TAbstractDataProvider
	{

	    public ScaleProvider()
	    {
	    }

		@Override
		public Vector<?> getChoices(boolean pGetLocalizedStrings)
		{
			// Builds a new Vector on each call, and the result is the same whatever
			// pGetLocalizedStrings is.
			return new Vector<String>(Arrays.asList(DFE_TPressOptionsPanel.sFromExternalTicketChoicesModel));
		}

		@Override
		public boolean isAddRestrictedValues()
		{
			return false;
		}
	}
	
}
