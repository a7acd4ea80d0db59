/*
 * Builds the fast variants options form: an output section with an editable ink combo and two
 * extract check boxes, each followed by a PDF destination selector, then a page range panel and an
 * image. Each control is bound to a key of FastVariants_TOptionsModel. update() asks the file
 * server for the inks of the "_inputfile" document to fill the combo, points both selectors'
 * browsing at that file, and refreshes the bound controls. A model property listener and
 * ButtonListener keep each name row enabled only while its box is ticked, with at least one box
 * ticked.
 */
package com.ralletor.bg.print.fastvariants.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class FastVariants_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
    protected TGC_TCheckBox	iExtractMasterCheck;
    protected TGC_TCheckBox	iExtractVariantCheck;
    protected TGC_TComboBox	iVariantInkCombo;
    protected TGC_TLabel	iMasterNameLabel;
    protected TGC_TSmartDestinationSelector	iMasterNameURL;
    protected TGC_TLabel	iVariantNameLabel;
    protected TGC_TSmartDestinationSelector	iVariantNameURL;
	protected FV_TRangePanel iRangeFieldPages;

    /**
     * Built during field initialisation, which runs after super() and before initialize() attaches
     * it to the two check boxes.
     */
    protected ButtonListener iButtonListener = new ButtonListener();

    static {
        // Runs once when the class loads, so the "fastvariants" strings are registered before any
        // constructor calls Loc.translate.
        Loc.addDatabase("fastvariants");
    }

    /**
     * Creates its own model, which loads the template names in its constructor.
     */
    public FastVariants_TOptionsPanel() throws Exception {
        this(new FastVariants_TOptionsModel());
    }

    public FastVariants_TOptionsPanel( FastVariants_TOptionsModel pFastVariants_TOptionsModel ) throws Exception
    {
        super(pFastVariants_TOptionsModel);
        // Any option change on the model re-derives the enabled state of both name rows from the
        // check boxes.
        pFastVariants_TOptionsModel.addPropertyChangeListener( new PropertyChangeListener() {
        	public void propertyChange( PropertyChangeEvent evt ) {
        		updateDependencies();
        	} 
        } );
        initialize();
    }
    
    /**
     * Reads the check boxes' selection, not the model options, so it reflects the boxes as last
     * updated or clicked.
     */
    private void updateDependencies() {
    	setMasterNameStatus( iExtractMasterCheck.isSelected() );
		setVariantNameStatus( iExtractVariantCheck.isSelected() );
    }

    private void initialize()
    {
        // The form has three rows: output, page range and image. Only the image row has weighty 1,
        // so it takes the spare height.
        setLayout(new GridBagLayout());
        {
	    	GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(4,4,4,4);
			c.gridx = 0; c.gridy = 0; c.weightx = 1; c.anchor = GridBagConstraints.NORTHWEST; c.fill = GridBagConstraints.HORIZONTAL;
            add(makeOutputPanel(), c);
        }
        {
	    	GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(4,4,4,4);
			c.gridx = 0; c.gridy = 1; c.weightx = 1; c.anchor = GridBagConstraints.NORTHWEST; c.fill = GridBagConstraints.HORIZONTAL;
            add(makeRangeTab(), c);
        }
        {
	    	GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(4,4,4,4);
			c.gridx = 0; c.gridy = 2; c.weighty = 1; c.anchor = GridBagConstraints.NORTHWEST; c.fill = GridBagConstraints.VERTICAL;
            add(makePrizeTab(), c);
        }

        // setSelected fires no ActionEvent, so ButtonListener is not involved here; the name rows
        // are set directly to master on and variant off.
        iExtractMasterCheck.setSelected( true );
        setMasterNameStatus( true );
        setVariantNameStatus( false );
   }

   private void setMasterNameStatus( boolean pActivate ) {
   		iMasterNameLabel.setEnabled( pActivate );
		iMasterNameURL.setEnabled( pActivate );
   }

   private void setVariantNameStatus( boolean pActivate ) {
   		iVariantNameLabel.setEnabled( pActivate );
		iVariantNameURL.setEnabled( pActivate );
   }

    /**
     * Starts with a query table asking for "Inks" with a null marker. When "_inputfile" is absent
     * no query runs, so "Inks" is not a Vector and the combo gets an empty choice list. Each ink
     * entry's "Color" has C, M, Y or K (any case) mapped to a colour name, and other names pass
     * through. For example "C", "c" and "Spot1" become cyan and Spot1.
     */
    protected void updateAllParameters( Hashtable pOptions )
	{
        Hashtable h = new Hashtable();
        h.put( "Inks", BG_TAnyNull.sInstance );
   		try {
   			if (pOptions.containsKey("_inputfile"))
   			{
	       		BG_TURL targetURL = (BG_TURL)pOptions.get("_inputfile");
	       		// The file server's answer replaces the query table, so the checks below read the
	       		// returned "Inks".
	       		h = Finder.getFileServer().Query( targetURL, h );
       		}
       		Vector inkNames = new Vector();
       		if( h.get( "Inks" ) instanceof Vector && ((Vector)h.get( "Inks" )).size() > 0 ) {
	       		Vector v = ( Vector )h.get( "Inks" );
	       		for( int i = 0; i < v.size(); i++ ) {
	       			String ite = ( String ) ( ( Hashtable )v.elementAt( i ) ).get( "Color" );
	       			if (ite.equalsIgnoreCase("C"))
	       			{
	       				ite = "cyan";
	       			}
	       			else if (ite.equalsIgnoreCase("M"))
	       			{
	       				ite = "magenta";
	       			}
	       			else if (ite.equalsIgnoreCase("Y"))
	       			{
	       				ite = "yellow";
	       			}
	       			else if (ite.equalsIgnoreCase("K"))
	       			{
	       				ite = "black";
	       			}
	       			// Deduplication runs after mapping, so "C", "c" and "cyan" collapse into a
	       			// single entry, kept at the position of the first one.
	       			if( !inkNames.contains( ite ) ) {
	       				inkNames.add( ite );
	       			}
	       		}
       		}
            // The display strings are the same ink names as the values, with no translation.
            String ds[] = new String[inkNames.size()];
            for (int i = 0; i < ds.length; i++)
            {
           		ds[ i ] = (String)inkNames.elementAt(i);
            }
        	iVariantInkCombo.SetChoices(inkNames, ds);
        }
		catch( Exception e ) {
            // A failure here skips SetChoices, so the combo keeps its previous choices, but the
            // rest of the refresh below still runs.
            e.printStackTrace();
		}
        iVariantInkCombo.update();

		iMasterNameURL.update();
		iVariantNameURL.update();

        if (pOptions.containsKey("_inputfile"))
        {
       		BG_TURL targetURL = (BG_TURL)pOptions.get("_inputfile");
       		String path = targetURL.GetProtocol()+"://"+targetURL.GetHost()+"/"+targetURL.PathName();
			try {
				iMasterNameURL.setBrowseStartPoint(new BG_TURL(path), null);
				iVariantNameURL.setBrowseStartPoint(new BG_TURL(path), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

        iExtractMasterCheck.update();
        iExtractVariantCheck.update();

		iRangeFieldPages.update();
        
        // Called last so the enabled state follows the check boxes after their update() calls.
        updateDependencies();
    }

    /**
     * Lays out the output section in a two-column grid. Row 0 holds the ink label and combo, row 1
     * a separator across both columns, and rows 2 and 4 the extract boxes. Rows 3 and 5 hold a
     * name label and selector, and the label's left inset of 25 indents it under its box.
     */
    protected JPanel makeOutputPanel()
    {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(new TitledBorder(" "+Loc.translate("FastVariants.Split.Output")+" "));
        TGC_TLabel l = new TGC_TLabel(Loc.translate("FastVariants.Split.Output.VariantInk"));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3,7,3,4);
        c.gridx = 0; c.gridy = 0; c.anchor = GridBagConstraints.WEST;
        p.add(l, c);
        // Starts with no choices; updateAllParameters fills them from the input file's inks. Being
        // editable, it also accepts an ink name that is not listed.
        iVariantInkCombo = new TGC_TComboBox(getModel(), "inkvariant", new Vector(0), new String[0]);
        iVariantInkCombo.setEditable(true);
        l.setLabelFor(iVariantInkCombo);
        c = new GridBagConstraints();
        c.insets = new Insets(3,4,3,4);
        c.gridx = 1; c.gridy = 0; c.anchor = GridBagConstraints.WEST;
        p.add(iVariantInkCombo, c);
        {
            JSeparator sep = new JSeparator();
            c = new GridBagConstraints();
            c.insets = new Insets(4,4,2,4);
            c.gridx = 0; c.gridy = 1; c.gridwidth = 2; c.weightx = 1; c.anchor = GridBagConstraints.WEST; c.fill = GridBagConstraints.HORIZONTAL;
            p.add(sep, c);
        }

        iExtractMasterCheck = new TGC_TCheckBox( getModel(), Loc.translate( "FastVariants.Split.Output.Extract.Master" ), "ExtractMaster" );
		iExtractMasterCheck.addActionListener( iButtonListener );
        c = new GridBagConstraints();
        c.insets = new Insets(3,4,0,4);
        c.gridx = 0; c.gridy = 2; c.gridwidth = 2; c.anchor = GridBagConstraints.WEST;
        p.add( iExtractMasterCheck, c );

		iMasterNameLabel = new TGC_TLabel(Loc.translate( "FastVariants.Split.Output.Extract.Master.FileName" ));
        iMasterNameLabel.setDisplayName( Loc.translate("FastVariants.Split.Output.Extract.Master.FileName.PP") );

        c = new GridBagConstraints();
        c.insets = new Insets(1,25,4,4);
        c.gridx = 0; c.gridy = 3; c.anchor = GridBagConstraints.WEST;
        p.add(iMasterNameLabel, c);

        iMasterNameURL = new TGC_TSmartDestinationSelector( getModel(), "mastername", true, true );
        // Both selectors share the single T_TName that the model loaded in its constructor.
        iMasterNameURL.setTemplate( ( ( FastVariants_TOptionsModel )getModel() ).getTName() );
		ResourceFilter_Ext _extFilter;
		// Each selector gets its own filter instance limiting browsing to .pdf files.
		_extFilter = new ResourceFilter_Ext( "pdf", "PDF file(*.pdf)" );
		iMasterNameURL.addFilter( _extFilter );
		
        iMasterNameLabel.setLabelFor( iMasterNameURL );
        c = new GridBagConstraints();
        c.insets = new Insets(1,4,4,4);
        c.gridx = 1; c.gridy = 3; c.weightx = 1; c.anchor = GridBagConstraints.WEST; c.fill = GridBagConstraints.HORIZONTAL;
        p.add( iMasterNameURL, c );

        iExtractVariantCheck = new TGC_TCheckBox( getModel(), Loc.translate( "FastVariants.Split.Output.Extract.Variant" ), "ExtractVariant" );
		iExtractVariantCheck.addActionListener( iButtonListener );
        c = new GridBagConstraints();
        c.insets = new Insets(5,4,0,4);
        c.gridx = 0; c.gridy = 4; c.gridwidth = 2; c.anchor = GridBagConstraints.WEST;
        p.add( iExtractVariantCheck, c );

		iVariantNameLabel = new TGC_TLabel( Loc.translate( "FastVariants.Split.Output.Extract.Variant.FileName" ) );
        iVariantNameLabel.setDisplayName( Loc.translate( "FastVariants.Split.Output.Extract.Variant.FileName.PP" ) );

        c = new GridBagConstraints();
        c.insets = new Insets(1,25,8,4);
        c.gridx = 0; c.gridy = 5; c.anchor = GridBagConstraints.WEST;
        p.add( iVariantNameLabel, c );

        iVariantNameURL = new TGC_TSmartDestinationSelector( getModel(), "variantname", true, true );
        iVariantNameURL.setTemplate( ( ( FastVariants_TOptionsModel )getModel() ).getTName() );
		_extFilter = new ResourceFilter_Ext( "pdf", "PDF file(*.pdf)" );
		iVariantNameURL.addFilter( _extFilter );
		
        iVariantNameLabel.setLabelFor( iVariantNameURL );
        c = new GridBagConstraints();
        c.insets = new Insets(1,4,8,4);
        c.gridx = 1; c.gridy = 5; c.weightx = 1; c.anchor = GridBagConstraints.WEST; c.fill = GridBagConstraints.HORIZONTAL;
        p.add( iVariantNameURL, c );

        return p;
    }

    protected JPanel makeRangeTab()
    {
		// The radio buttons are bound to "inputpages" (0 all, 1 range) and the range text to
		// "inputpagesrange".
		iRangeFieldPages = new FV_TRangePanel(getModel(), "inputpages", "inputpagesrange", "FastVariants.Split.PageRange.All", "FastVariants.Split.PageRange.Range", "FastVariants.Split.PageRange", "FastVariants.Split.PageRange.Range.Hint");
		iRangeFieldPages.setDisplayNameAllPages( Loc.translate( "FastVariants.Split.PubParams.AllPages" ) );
		iRangeFieldPages.setDisplayNamePageRange( Loc.translate( "FastVariants.Split.PubParams.PageRange" ) );
        return iRangeFieldPages;
    }

    protected JPanel makePrizeTab()
    {
		JPanel p = new JPanel();

		p.setLayout( new GridBagLayout() );
        JLabel prizeLabel = new JLabel( new BG_TImageIcon( "fvc_gatf" ), SwingConstants.RIGHT );

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0; c.weighty = 1;
		// An empty panel with weighty 1 in row 0 takes the spare height, pushing the image to the
		// bottom of the column.
		p.add( new JPanel(), c );

		c = new GridBagConstraints();
		c.insets = new Insets(3,4,0,0);
		c.gridx = 0; c.gridy = 1; c.anchor = GridBagConstraints.NORTHWEST;
		p.add( prizeLabel, c );
        return p;
    }

    // keeps at least one of the two extract check boxes selected
    private class ButtonListener implements ActionListener
    {
		/**
		 * When a click leaves both boxes unticked, the other box is clicked on. That doClick
		 * raises a second event whose source box is now selected, so it stops there. For example,
		 * with master on and variant off, unticking master turns variant on.
		 */
		public void actionPerformed( ActionEvent evt )
		{
			Object caller = evt.getSource();
			if( caller == iExtractMasterCheck ) {
				if( !iExtractMasterCheck.isSelected() && !iExtractVariantCheck.isSelected() ) {
					iExtractVariantCheck.doClick();
				}
			}
			else if( caller == iExtractVariantCheck ) {
				if( !iExtractVariantCheck.isSelected() && !iExtractMasterCheck.isSelected() ) {
					iExtractMasterCheck.doClick();
				}
			}
		}
    }

	public void launch() {
		iExtractMasterCheck.launch(); 
		iExtractVariantCheck.launch(); 
	}

	/**
	 * Refreshes the whole form from the model's current options map.
	 */
	public void update() {
		updateAllParameters( getModel().getOptions() );
	}
}
