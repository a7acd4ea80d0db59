/*
 * Lays out the Output tab of the EPS options panel and keeps it in step with the shared options
 * model. The constructor builds labelled editors bound to option names such as "version", "dcs2",
 * "previewresolution", "resolution", "pagelist", "scale", "vscale" and "hscale", and it registers
 * a listener on the model. update refreshes every control and also corrects model values: it
 * clamps the preview resolution, replaces an empty page number with 1, and copies distortion found
 * in the first input file. Page count and distortion are queried from the file server proxy for
 * the first input. The page count cached by the enable logic is reused by launch.
 */
package com.ralletor.bg.core.epsout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;

public class EPSOut_TOutputPanel extends JPanel
    {
    //-----------------------------------
    // inner classes
    //-----------------------------------
    private class ModelListener implements PropertyChangeListener
    	{
        /**
         * Only three option names matter. A change of "bitmapmode" or "dcs2" re-runs the enable
         * logic with the current "bitmapmode" value, and a change of "previewresolution" re-clamps
         * it into 72..2400.
         */
        public void propertyChange(PropertyChangeEvent aVent )
        	{
            String myPropertyName = aVent.getPropertyName();

        	try
         		{
            	if ( myPropertyName.equals( "bitmapmode" ) || myPropertyName.equals( "dcs2" ) )
              		{
                	// The cast expects "bitmapmode" to hold a Boolean; a missing value or one of
                	// another type throws, which is caught and printed below, leaving the controls
                	// as they were.
                	setOptionsEnabled( ( (Boolean) iModel.getOption( "bitmapmode" ) ).booleanValue() );
               		}
            	if ( myPropertyName.equals( "previewresolution" ) )
              		{
                	// If the clamping in updatePreviewResolution sets the option and that fires
                	// another event, the re-entered call finds the value already in range and sets
                	// nothing, so the chain stops.
                	updatePreviewResolution();
               		}

				}
       		catch ( Exception ex )
           		{
            	ex.printStackTrace();
           		}
          	}
     	}

    
    //-----------------------------------
    // Variables
    //-----------------------------------
    private EPSOut_TOptionsModel iModel;

    private TGC_TLabel iL_version;
    private TGC_TLabel iL_outputtype;
    private TGC_TLabel iL_previewRes;
    private TGC_TLabel iL_resolution;
    private TGC_TLabel iL_pagenr;
    private TGC_TLabel iL_scale;
    private TGC_TLabel iL_vertical;
    private TGC_TLabel iL_horizontal;
    private TGC_TLabel iL_regMark;



    private TGC_TComboBox iCoB_version;
    private TGC_TComboBox iCoB_outputtype;
    
    private TGC_NumericUnitEditField iNEU_resolution;
    private TGC_NumericUnitEditField iNEU_previewRes;
    private TGC_TNumericField iNF_page;
    private TGC_NumericUnitEditField iNF_scale;
    private TGC_TMarksComboBox iCoB_regMark;

    private TGC_TCheckBox iChB_accountForJobMargins;
    /**
     * Page count of the first input, cached by setOptionsEnabled and read by launch; it starts at
     * 0, so a launch before any enable pass treats the job as having fewer than two pages.
     */
    private int iNrOfPagesInGrs = 0;

    private TGC_TCheckBox iChB_hidetraplayer;

    private TGC_NumericUnitEditField iNE_horizontal, iNE_vertical;


    EPSOut_TOutputPanel( EPSOut_TOptionsModel aModel )
	    {
	    super( new BorderLayout( 5, 5 ) );

	    // store model
	    iModel = aModel;

	    // register with the model for changes and updates
	    iModel.addPropertyChangeListener( new ModelListener() );

	    // Create all captions
	    iL_version = new TGC_TLabel(  Loc.translate( "apdlout.eps.output.psversion" ) );
	    iL_outputtype = new TGC_TLabel( Loc.translate( "apdlout.eps.output.outputtype" ) );
	    iL_resolution = new TGC_TLabel( Loc.translate( "apdlout.eps.output.resolution" ) );
	    iL_previewRes = new TGC_TLabel( Loc.translate(  "apdlout.eps.output.previewResolution" ) );
	    iL_pagenr = new TGC_TLabel( Loc.translate( "apdlout.eps.output.pagenr" ) );
	    iL_scale = new TGC_TLabel( Loc.translate(  "apdlout.pdf.output.scale" ) );

	    iL_vertical = new TGC_TLabel( Loc.translate( "apdlout.caption.distortion.verticalDistortion" ) );
	    iL_horizontal = new TGC_TLabel( Loc.translate( "apdlout.caption.distortion.horizontalDistortion" ) );

	    iL_regMark = new TGC_TLabel( Loc.translate( "apdlout.ps.caption.general.regmarks" ) );

	    // Create the EditField
	    iNF_page = new TGC_TNumericField( iModel, "pagelist", 4 , BG_TUInt32.class );
	    // The page field edits "pagelist" as a BG_TUInt32; the field and its label are enabled
	    // only when the first input has two or more pages.
	    iL_pagenr.setLabelFor( iNF_page );

	    iCoB_regMark = new TGC_TMarksComboBox( "regmarks", iModel );
	    iL_regMark.setLabelFor( iCoB_regMark );

	    // Create the CheckBoxes
	    iChB_accountForJobMargins = new TGC_TCheckBox( iModel,
    		Loc.translate("apdlout.eps.caption.other.accountForJobMargins"), "accountformargins", false );
	    iNF_scale = new TGC_NumericUnitEditField( aModel,
	                                                    "scale",
	                                                     null,
	                                                     TGC_NumericUnitEditField.UNITSET_RELATIVE,
	                                                     "percent_one");
	    // Scale is kept within 0..100 in the "percent_one" unit of the relative unit set.
	    iNF_scale.setMin( 0 );
	    iNF_scale.setMax( 100 );
	    iL_scale.setLabelFor( iNF_scale );

	    // Create the ComboBoxes
	    // PS version
	    Vector myVersionObjects = new Vector( 3 );

	    // Option values and display names are matched by index: BG_TUInt32 3 shows the ps3 caption
	    // and 2 shows the ps2 caption.
	    myVersionObjects.addElement( new BG_TUInt32( 3L ) );
	    myVersionObjects.addElement( new BG_TUInt32( 2L ) );

	    String[] myVersionNames = new String[ 3 ];
	    myVersionNames[ 0 ] = Loc.translate( "apdlout.eps.output.ps3" );
	    myVersionNames[ 1 ] = Loc.translate( "apdlout.eps.output.ps2" );

	    iCoB_version   = new TGC_TComboBox( iModel,
	                                             "version",
	                                             myVersionObjects,
	                                             myVersionNames );
	    iL_version.setLabelFor( iCoB_version );

	    // EPS type
	    Vector myOutputtypeObjects = new Vector( 7 );

	    // The seven "dcs2" values are paired by position with the seven names below, so value 0
	    // shows the "eps" caption, 7 shows "sfdcsnocomp" and 3 shows "dcscolor". List order, not
	    // numeric order, sets the menu order. Changing this selection triggers the listener's
	    // enable pass.
	    myOutputtypeObjects.addElement( new BG_TUInt32( 0L ) );
	    myOutputtypeObjects.addElement( new BG_TUInt32( 7L ) );
	    myOutputtypeObjects.addElement( new BG_TUInt32( 8L ) );
	    myOutputtypeObjects.addElement( new BG_TUInt32( 9L ) );
	    myOutputtypeObjects.addElement( new BG_TUInt32( 1L ) );
	    myOutputtypeObjects.addElement( new BG_TUInt32( 2L ) );
	    myOutputtypeObjects.addElement( new BG_TUInt32( 3L ) );

	    String[] myOutputtypeNames =
	      {
	      Loc.translate( "apdlout.eps.output.eps" ),
	      Loc.translate( "apdlout.eps.output.sfdcsnocomp" ),
	      Loc.translate( "apdlout.eps.output.sfdcsgray" ),
	      Loc.translate( "apdlout.eps.output.sfdcscolor" ),
	      Loc.translate( "apdlout.eps.output.dcsnocomp" ),
	      Loc.translate( "apdlout.eps.output.dcsgray" ),
	      Loc.translate( "apdlout.eps.output.dcscolor" )
    	  };

	    iCoB_outputtype   = new TGC_TComboBox( iModel,
	                                                "dcs2",
	                                                myOutputtypeObjects,
	                                                myOutputtypeNames );
	    iL_outputtype.setLabelFor( iCoB_outputtype );

	    // Create the Resolution
		iNEU_previewRes  = new TGC_NumericUnitEditField( iModel,
		                                                       "previewresolution",
		                                                       null,
		                                                       TGC_NumericUnitEditField.UNITSET_RESOLUTION,
		                                                       "ppi" );
		// These bounds of 72 and 2400 are the same ones updatePreviewResolution enforces on the
		// model, so the field and the stored value agree.
		iNEU_previewRes.setMin( new Double( 72.0 ) );
		iNEU_previewRes.setMax( new Double( 2400.0 ) );
		iL_previewRes.setLabelFor( iNEU_previewRes );

		iNEU_resolution  = new TGC_NumericUnitEditField( iModel,
		                                                  "resolution",
		                                                  null,
		                                                  TGC_NumericUnitEditField.UNITSET_RESOLUTION,
		                                                  "ppi" );
		// Only a maximum is set for the output resolution; this field and its label are disabled
		// while "bitmapmode" is true.
		iNEU_resolution.setMax( new Double( 50000.0 ) );
		iL_resolution.setLabelFor( iNEU_resolution );

		iChB_hidetraplayer = new TGC_TCheckBox( iModel,
	                                          Loc.translate( "apdlout.pdf.caption.general.hidetraplayer" ),
	                                          "hidetraplayer",
	                                          false );

		iNE_vertical = new TGC_NumericUnitEditField( iModel,
	                                                    "vscale",
	                                                     null,
	                                                     TGC_NumericUnitEditField.UNITSET_RELATIVE,
	                                                     "percent_one"	);
		iNE_horizontal = new TGC_NumericUnitEditField( iModel,
	                                                    "hscale",
	                                                     null,
	                                                     TGC_NumericUnitEditField.UNITSET_RELATIVE,
	                                                     "percent_one"	);

		// Distortion factors are limited to 0.9..1.1; updateDistortion may overwrite them from the
		// input file and lock both fields.
		iNE_vertical.setMin( ( Double )0.9 );
		iNE_vertical.setMax( ( Double )1.1 );
		iNE_horizontal.setMin( ( Double )0.9 );
		iNE_horizontal.setMax( ( Double )1.1 );
		iL_vertical.setLabelFor( iNE_vertical );
		iL_horizontal.setLabelFor( iNE_horizontal );

	   	// Layout runs last, after every component it places exists.
	   	layoutOnPanel();
		}
	

   private void layoutOnPanel()
	   {
	   // Labels go in column 0 and editors start in column 1. One GridBagConstraints object is
	   // reused, so gridx, gridy, gridwidth and fill are set again before each setConstraints
	   // call.
	   GridBagLayout l = new GridBagLayout();

	   setLayout( l );

	   GridBagConstraints gbc = new GridBagConstraints();

	   gbc.fill = GridBagConstraints.NONE;
	   gbc.anchor = GridBagConstraints.WEST;

	   gbc.insets = new Insets( 0, 5, 3, 3 );

	   // version ----------------------------------------------------------------------------------

	   gbc.gridx = 0; gbc.gridy = 0;
	   gbc.gridwidth = 1;
	   gbc.fill = GridBagConstraints.NONE;
	   l.setConstraints( iL_version, gbc );
	   add( iL_version );

	   gbc.gridx = 1; gbc.gridy = 0;
	   gbc.gridwidth = 2;
	   // Combo boxes and resolution fields span two columns and stretch horizontally; the page,
	   // scale and distortion fields keep their preferred width in a single column.
	   gbc.fill = GridBagConstraints.HORIZONTAL;
	   l.setConstraints( iCoB_version, gbc );
	   add( iCoB_version );
	   
	   // outputtype -------------------------------------------------------------------------------

	   gbc.gridx = 0;gbc.gridy = 1;
	   gbc.gridwidth = 1;
	   gbc.fill = GridBagConstraints.NONE;
	   l.setConstraints( iL_outputtype, gbc );
	   add( iL_outputtype );

	   gbc.gridx = 1; gbc.gridy = 1;
	   gbc.gridwidth = 2;
	   gbc.fill = GridBagConstraints.HORIZONTAL;
	   l.setConstraints( iCoB_outputtype, gbc );
	   add( iCoB_outputtype );
	   
	   // preview ----------------------------------------------------------------------------------
	   gbc.gridx = 0; gbc.gridy = 2;
	   gbc.gridwidth = 1;
	   gbc.fill = GridBagConstraints.NONE;
	   l.setConstraints( iL_previewRes, gbc );
	   add( iL_previewRes );

	   gbc.gridx = 1; gbc.gridy = 2;
	   gbc.gridwidth = 2;
	   gbc.fill = GridBagConstraints.HORIZONTAL;
	   l.setConstraints( iNEU_previewRes, gbc );
	   add( iNEU_previewRes );

	   //    resolution ---------------------------------------------------------------------------
	   gbc.gridx = 0; gbc.gridy = 3;
	   gbc.gridwidth = 1;
	   gbc.fill = GridBagConstraints.NONE;
	   l.setConstraints( iL_resolution, gbc );
	   add( iL_resolution );

	   gbc.gridx = 1; gbc.gridy = 3;
	   gbc.gridwidth = 2;
	   gbc.fill = GridBagConstraints.HORIZONTAL;
	   l.setConstraints( iNEU_resolution, gbc );
	   add( iNEU_resolution );

	   // page ---------------------------------------------------------------------------
	   gbc.gridx = 0; gbc.gridy = 4;
	   gbc.gridwidth = 1;
	   gbc.fill = GridBagConstraints.NONE;
	   l.setConstraints( iL_pagenr, gbc );
	   add( iL_pagenr );

	   gbc.gridx = 1; gbc.gridy = 4;
	   gbc.gridwidth = 1;
	   gbc.fill = GridBagConstraints.HORIZONTAL;
	   l.setConstraints( iNF_page, gbc );
	   add( iNF_page );

	   // scale ---------------------------------------------------------------------------
	   gbc.gridx = 0; gbc.gridy = 5;
	   gbc.gridwidth = 1;
	   gbc.fill = GridBagConstraints.NONE;
	   l.setConstraints( iL_scale, gbc );
	   add( iL_scale );

	   gbc.gridx = 1; gbc.gridy = 5;
	   gbc.gridwidth = 1;
	   gbc.fill = GridBagConstraints.NONE;
	   l.setConstraints( iNF_scale, gbc );
	   add( iNF_scale );

	   //  vertical Distortion
	   gbc.gridx = 0; gbc.gridy = 6;
	   gbc.gridwidth = 1;
	   gbc.fill = GridBagConstraints.NONE;
	   l.setConstraints( iL_vertical, gbc );
	   add( iL_vertical );

	   gbc.gridx = 1; gbc.gridy = 6;
	   gbc.gridwidth = 1;
	   gbc.fill = GridBagConstraints.NONE;
	   l.setConstraints( iNE_vertical, gbc );
	   add( iNE_vertical );

	   //  horizonal Distortion
	   gbc.gridx = 0; gbc.gridy = 7;
	   gbc.gridwidth = 1;
	   gbc.fill = GridBagConstraints.NONE;
	   l.setConstraints( iL_horizontal, gbc );
	   add( iL_horizontal );

	   gbc.gridx = 1; gbc.gridy = 7;
	   gbc.gridwidth = 1;
	   gbc.fill = GridBagConstraints.NONE;
	   l.setConstraints( iNE_horizontal, gbc );
	   add( iNE_horizontal );

		// registration marks

	   gbc.gridx = 0; gbc.gridy = 8;
	   gbc.gridwidth = 1;
	   gbc.fill = GridBagConstraints.NONE;
	   l.setConstraints( iL_regMark, gbc );
	   add( iL_regMark );

	   gbc.gridx = 1; gbc.gridy = 8;
	   gbc.gridwidth = 3;
	   gbc.fill = GridBagConstraints.HORIZONTAL;
	   l.setConstraints( iCoB_regMark, gbc );
	   add( iCoB_regMark );




		// Check boxes ****************************************************************************
	   gbc.gridx = 0;gbc.gridy = 9;
	   // Check boxes start in column 0 and span three columns, so their captions are not squeezed
	   // into the label column.
	   gbc.gridwidth = 3;
	   gbc.fill = GridBagConstraints.NONE;
	   l.setConstraints( iChB_accountForJobMargins, gbc );
	   add( iChB_accountForJobMargins );

	   gbc.gridx = 0;gbc.gridy = 10;
	   gbc.gridwidth = 3;
	   gbc.fill = GridBagConstraints.NONE;
	   l.setConstraints( iChB_hidetraplayer, gbc );
	   add( iChB_hidetraplayer );

	   // add a panel with glue
	   JPanel myLayoutPanel = new JPanel( l );
	   // An empty panel in row 11 with a large vertical weight takes all spare height, keeping the
	   // rows packed at the top.
	   gbc.gridx       = 0;
	   gbc.gridy       = 11;
	   gbc.weightx     = 1;
	   gbc.weighty     = 1000;
	   l.setConstraints( myLayoutPanel, gbc );
	   add( myLayoutPanel );

	   myLayoutPanel = new JPanel( l );
	   // A second empty panel at column 4, row 0 takes all spare width, keeping the form pinned to
	   // the left.
	   gbc.gridx       = 4;
	   gbc.gridy       = 0;
	   gbc.weightx     = 1000;
	   gbc.weighty     = 1;
	   l.setConstraints( myLayoutPanel, gbc );
	   add( myLayoutPanel );
	   }

    void launch()
    	{
         // Uses the count cached by the last setOptionsEnabled pass. With fewer than two pages,
         // including 0 after a failed query, the page list is cleared to BG_TAnyNull while the
         // page field is disabled.
         if( iNrOfPagesInGrs < 2 )
         	{
             iModel.setOption( "pagelist", BG_TAnyNull.sInstance );

             // The user may no longer edit the value of the page spec
         	}
    	}


   void update()
   		{
         iCoB_version.update();
         iCoB_outputtype.update();
         // Clamping runs as part of this refresh because it may change the stored preview
         // resolution before the field re-reads it.
         updatePreviewResolution(); 
         iNEU_resolution.update();

         // updatePage may write 1 into "pagelist" and already refreshes iNF_page itself.
         updatePage();
      	iNF_page.update();
      	iNF_scale.update();
      	// Distortion from the input file may overwrite "vscale" and "hscale" and lock the two
      	// fields.
      	updateDistortion();
         iCoB_regMark.update();
         iChB_accountForJobMargins.update();
 	      iChB_hidetraplayer.update();
         // This runs last, so the page count and the "bitmapmode" check reflect the state after
         // all values above were written.
         setOptionsEnabled( ( (Boolean) iModel.getOption( "bitmapmode" ) ).booleanValue() );
		}
   
     
     
    /**
     * Clamps the stored preview resolution to 72..2400: 50 becomes 72 and 3000 becomes 2400, while
     * 300 is left alone. Only one branch can fire because both tests use the value read at the
     * start. The cast requires the option to hold a Double.
     */
    private void updatePreviewResolution() {
      double myValue = ((Double)iModel.getOption( "previewresolution" ) ).doubleValue();

        if ( myValue < 72.0 )
         {
            iModel.setOption( "previewresolution", new Double( 72.0 ) );
         }

        if ( myValue > 2400.0 )
         {
            iModel.setOption( "previewresolution", new Double( 2400.0 ) );
         }
      
      
      iNEU_previewRes.update();
   }
   
   /**
    * An empty page list, whether reported by isOptionNil or stored as the BG_TAnyNull instance, is
    * replaced with page 1. The two checks are separate so either form triggers the reset. This
    * replaces the BG_TAnyNull that launch writes on the next update.
    */
   private void updatePage()
   	{
      if( iModel.isOptionNil( "pagelist" ) )
      	{
         iModel.setOption( "pagelist", new BG_TUInt32(1L) );
      	}
      if( iModel.getOption( "pagelist" ) == BG_TAnyNull.sInstance )
      	{
         iModel.setOption( "pagelist", new BG_TUInt32(1L) );
      	}
      iNF_page.update();
   	}

   /**
    * The parameter is the "bitmapmode" value; when it is true, the output resolution controls are
    * disabled. Each call also queries the page count, caches it for launch, and enables the page
    * controls only for two or more pages.
    */
   private void setOptionsEnabled( boolean theColorMode )
   	{
      iL_resolution.setEnabled( !theColorMode );
      iNEU_resolution.setEnabled( !theColorMode );

      // This is a file server query on every call, including each listener event for "bitmapmode"
      // or "dcs2".
      iNrOfPagesInGrs = GetNumberOfPagesInGrs();
      if( iNrOfPagesInGrs < 2 ) 
      	{
            iL_pagenr.setEnabled( false );
            iNF_page.setEnabled( false );
      	}
         else
         	{
            iL_pagenr.setEnabled( true );
            iNF_page.setEnabled( true );
         	}
   	}

   /**
    * Asks the file server proxy for "NrPages" of the first input only. No inputs, or a reply
    * without the key, yields Integer.MAX_VALUE, which leaves the page field enabled. A failed
    * query, or a reply value that is not a BG_TUInt32, yields 0, which disables it. For example, a
    * reply of 1 disables the field and 3 enables it.
    */
   private int GetNumberOfPagesInGrs() 
   	{
   		  BG_TFileInfo[] myInputs = iModel.getInputs();

        if( myInputs.length > 0 )
        	  {
              // new query request to file server proxy about the number of pages.
           
	    		BG_TURL myUrl = myInputs[ 0 ].GetURL();

	            try
	           	 	{
	               	Hashtable myQuery = new Hashtable( 1 );
	               	// The query names each wanted key with a BG_TAnyNull value; the reply carries
	               	// the actual value under the same key.
	               	myQuery.put( "NrPages", BG_TAnyNull.sInstance );

	               	Hashtable myInfo = iModel.GetProxyProvider().GetFileServerProxy().Query( myUrl, myQuery );
	               	if( !myInfo.containsKey( "NrPages" ) )
		               	{
		                	return Integer.MAX_VALUE;
		               	}

	               	return ( (BG_TUInt32) myInfo.get( "NrPages" ) ).intValue();
	            	}
            	catch ( Exception exc )
                	{
                	exc.printStackTrace();
                	return 0;
                	}
        	   }
        return Integer.MAX_VALUE;
     }

    /**
     * The queried factors are written to the model only when both are nonzero and not both exactly
     * 1.0; the fields are then disabled so the file's distortion cannot be edited. Example: VScale
     * 0.98 and HScale 1.0 are stored and lock both fields. 1.0 and 1.0, or 0.0 on either axis,
     * leave the model unchanged and the fields editable.
     */
    private void updateDistortion()
	    {

	    boolean myUpdate = true;
	    Double[] myDistortions = GetDistortionInGrs();
        
		double myScaleX = myDistortions[ 0 ].doubleValue();
        double myScaleY = myDistortions[ 1 ].doubleValue();
	    
	    //only update model-values if they're different from 'no distortion'
		if ( myScaleX == 0.0 || myScaleY == 0.0)
		    {
		    myUpdate = false;
		    }
	    if (myScaleX == 1.0 && myScaleY == 1.0)
	        {
	        myUpdate = false;
	        }
        if( myUpdate )
        	{
        	// Index 0 holds the queried VScale and index 1 holds HScale, matching "vscale" and
        	// "hscale".
        	iModel.setOption( "vscale", myDistortions[ 0 ] );
        	iModel.setOption( "hscale", myDistortions[ 1 ] );
        	}

        iNE_vertical.setEnabled( !myUpdate );
        iNE_horizontal.setEnabled( !myUpdate );
        iNE_vertical.update();
        iNE_horizontal.update();
        }

	 /**
	  * Returns VScale and HScale for the first input, in that order, each defaulting to 1.0 when
	  * there is no model, no input or no key in the reply. A throwing query, or a reply value that
	  * is not a Double, is caught and keeps the default for anything not yet set.
	  */
	 private Double[] GetDistortionInGrs() {

	    Double[] myDistortionVector = new Double[ 2 ];

	    myDistortionVector[ 0 ] = new Double(1.0); //Scale
	    myDistortionVector[ 1 ] = new Double(1.0);

	    if( iModel != null) {
	        // get query information from proxy

	        BG_TFileInfo[] myInputs = iModel.getInputs();

	        if( myInputs.length > 0 ) {

	            // new query request to file server proxy about distortion.

	            BG_TURL myUrl = myInputs[ 0 ].GetURL();

	            try {
	                Hashtable myQuery = new Hashtable( 2 );
	                myQuery.put( "VScale", BG_TAnyNull.sInstance );
	                myQuery.put( "HScale", BG_TAnyNull.sInstance );

	                Hashtable myInfo = iModel.GetProxyProvider().GetFileServerProxy().Query( myUrl, myQuery );

	                if( myInfo.containsKey( "VScale" ) ) {
	                    myDistortionVector[ 0 ] = (Double) (myInfo.get( "VScale" ) );
	                }

	                if( myInfo.containsKey( "HScale" ) ) {
	                    myDistortionVector[ 1 ] = (Double) (myInfo.get( "HScale" ) );
	                }
	            }
	            catch( Exception ex ) {
	                ex.printStackTrace();
	            }
	        }

	    }
	    return myDistortionVector;
	}
}//class EPSOut_TOutputPanel
