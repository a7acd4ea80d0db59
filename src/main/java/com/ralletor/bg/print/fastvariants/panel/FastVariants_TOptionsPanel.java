/*
 * Builds the options panel for the master and variant PDF outputs. The panel stacks three rows: an
 * output group with the variant ink combo and two extract checks, each with a PDF destination
 * selector; a page range panel; and an image. Every model property change re-runs
 * updateDependencies, which enables a file-name label and selector only while its extract check is
 * selected. update() fetches template names once, then updateAllParameters queries the file server
 * for the inks of "_inputfile", fills the combo, points both selectors at the input file and
 * refreshes every widget. ButtonListener keeps at least one extract check selected.
 */
package com.ralletor.bg.print.fastvariants.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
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
import javax.swing.border.TitledBorder;

public class FastVariants_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	/**
	 * Runs once, at class load, so the "fastvariants" database is registered before any
	 * constructor calls Loc.translate.
	 */
	static
	{
		Loc.addDatabase("fastvariants"); //$NON-NLS-1$
	}
		
	/** the check: extract master pdf */
	protected TGC_TCheckBox iExtractMasterCheck;	
	/** the check: extract variant pdf */
	protected TGC_TCheckBox iExtractVariantCheck;
	
	/** the combo: ink of the variant */
	protected TGC_TComboBox iVariantInkCombo;
	
	/** the label: name of the master pdf */
	protected TGC_TLabel iMasterNameLabel;
	/** the selector: name of the master pdf */
	protected TGC_TSmartDestinationSelector iMasterNameURL;
	
	/** the label: name of the variant pdf */
	protected TGC_TLabel iVariantNameLabel;
	/** the selector: name of the variant pdf */
	protected TGC_TSmartDestinationSelector iVariantNameURL;
	
	/** the field: page set and the pages */
	protected FV_TRangePanel iRangeFieldPages;
		
	/** exactly one template name */
	private T_TName iTName = null;
	
	/**
	 * One listener instance is shared by both extract checks and tells them apart by event source.
	 * The field initializer runs after super(iModel) returns, so the listener exists before
	 * initialize() attaches it.
	 */
	protected ButtonListener iButtonListener = new ButtonListener();

	public FastVariants_TOptionsPanel() throws Exception
	{
		this(new FastVariants_TOptionsModel());
	}
	
	public FastVariants_TOptionsPanel(FastVariants_TOptionsModel iModel) throws Exception
	{
		super(iModel);
		// Registered before initialize(), so the listener relies on the check, label and selector
		// fields that initialize() creates. It reacts to every property name, not only the extract
		// options.
		iModel.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) { updateDependencies(); }}
		);
		initialize();
	}

	/**
	 * Copies each check's state onto its name row. For example, with master checked and variant
	 * unchecked, the master label and selector are enabled and the variant ones disabled.
	 */
	private void updateDependencies()
	{
		setMasterNameStatus(iExtractMasterCheck.isSelected());
		setVariantNameStatus(iExtractVariantCheck.isSelected());
	}
		
	/**
	 * Row 0 (outputs) and row 1 (range) stretch horizontally. Row 2 has weighty 1.0, so it takes
	 * all spare height and keeps the first two rows pinned to the top.
	 */
	private void initialize()
	{
		setLayout( new GridBagLayout() );
		GridBagConstraints constraints;	
		
		/* the outputs parameter */
	    constraints = new GridBagConstraints();
	    constraints.insets = new java.awt.Insets(4, 4, 4, 4);
	    constraints.gridx = 0; constraints.gridy = 0;
	    constraints.weightx = 1.0;
	    constraints.anchor = GridBagConstraints.NORTHWEST;
	    constraints.fill = GridBagConstraints.HORIZONTAL;
	    this.add( makeOutputPanel(), constraints );
	    
	    /* the range parameter */
	    constraints = new GridBagConstraints();
	    constraints.insets = new java.awt.Insets(4, 4, 4, 4);
	    constraints.gridx = 0; constraints.gridy = 1;
	    constraints.weightx = 1.0;
	    constraints.anchor = GridBagConstraints.NORTHWEST;
	    constraints.fill = GridBagConstraints.HORIZONTAL;
	    this.add( makeRangeTab(), constraints );

	    /* the prize */
	    constraints = new GridBagConstraints();
	    constraints.insets = new java.awt.Insets(4, 4, 4, 4);
	    constraints.gridx = 0; constraints.gridy = 2;
	    constraints.weighty = 1.0;
	    constraints.anchor = GridBagConstraints.NORTHWEST;
	    constraints.fill = GridBagConstraints.VERTICAL;
	    this.add( makePrizeTab(), constraints );

	    // Starts with only the master output selected, so the invariant kept by ButtonListener
	    // holds from the start. The two setter calls match what updateDependencies would derive
	    // from this state.
	    iExtractMasterCheck.setSelected(true);
	    setMasterNameStatus(true);
	    setVariantNameStatus(false);
		
	}
	
	private void setMasterNameStatus(boolean pEnable)
	{
		iMasterNameLabel.setEnabled(pEnable);
		iMasterNameURL.setEnabled(pEnable);
	}
	
	private void setVariantNameStatus(boolean pEnable)
	{
		iVariantNameLabel.setEnabled(pEnable);
		iVariantNameURL.setEnabled(pEnable);
	}
	
	/**
	 * The "Inks" key is seeded with BG_TAnyNull.sInstance as the query request. Without
	 * "_inputfile", no query runs and the placeholder is not a Vector, so the combo gets an empty
	 * choice list.
	 */
	protected void updateAllParameters(Hashtable h) 
	{
		Hashtable params = new Hashtable(); params.put("Inks", BG_TAnyNull.sInstance); //$NON-NLS-1$
		try {
			if (h.containsKey("_inputfile")) //$NON-NLS-1$
			{
				BG_TURL url = (BG_TURL)h.get("_inputfile"); //$NON-NLS-1$
				params = Finder.getFileServer().Query(url, params);
			}
			Vector colors = new Vector();
			// Ink choices are built only from a non-empty Vector. Each element must be a Hashtable
			// whose "Color" entry is a String, or the cast throws and is caught below.
			if( params.get("Inks") instanceof Vector && ((Vector) params.get("Inks")).size() > 0 ) //$NON-NLS-1$ //$NON-NLS-2$
			{
				Vector inks = (Vector)params.get("Inks"); //$NON-NLS-1$
				for( int i=0; i<inks.size(); i++ )
				{	
					String colorName = (String)(((Hashtable)inks.elementAt(i)).get("Color")); //$NON-NLS-1$
					// process inks C,M,Y,K get their full names
					if( colorName.equalsIgnoreCase("C") ) //$NON-NLS-1$
						colorName = "cyan"; //$NON-NLS-1$
					else if( colorName.equalsIgnoreCase("M") ) //$NON-NLS-1$
						colorName = "magenta"; //$NON-NLS-1$
					else if( colorName.equalsIgnoreCase("Y") ) //$NON-NLS-1$
						colorName = "yellow"; //$NON-NLS-1$
					else if( colorName.equalsIgnoreCase("K") ) //$NON-NLS-1$
						colorName = "black"; //$NON-NLS-1$
					
					// After expansion, duplicates are dropped and first-seen order is kept, and
					// the check is case-sensitive. Inks C, c, K give "cyan", "cyan", "black", so
					// the choices become [cyan, black].
					if( ! colors.contains(colorName) ) 
						colors.add(colorName);
				}
			}
			// The same ink names are passed as both argument lists of SetChoices.
			String[] strColors = new String[colors.size()];
			for( int i=0; i<strColors.length; i++ )
				strColors[i] = (String)colors.elementAt(i);

			iVariantInkCombo.SetChoices(colors, strColors);
		}
		catch (Exception e) 
		{
			// Any failure here, whether from the query or a cast, is only printed. SetChoices is
			// then skipped and the combo keeps its previous choices, while the widget refreshes
			// below still run.
			e.printStackTrace();
		}
		
		// Refreshed after SetChoices, so the combo shows its value against the new choice list.
		iVariantInkCombo.update();				
		iMasterNameURL.update();
		iVariantNameURL.update();
		
		if (h.containsKey("_inputfile")) //$NON-NLS-1$
		{
			BG_TURL url = (BG_TURL)h.get("_inputfile"); //$NON-NLS-1$
			String strUrl = url.GetProtocol()+"://"+url.GetHost()+"/"+url.PathName(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			try {
				iMasterNameURL.setBrowseStartPoint(new BG_TURL(strUrl), null);
				iVariantNameURL.setBrowseStartPoint(new BG_TURL(strUrl), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			
		
		iExtractMasterCheck.update();
		iExtractVariantCheck.update();

		iRangeFieldPages.update();
		
		// Runs last, so the enabled state follows the check values that the two update() calls
		// just loaded.
		updateDependencies();
	}

	/**
	 * Grid of six rows: ink label and combo, then a separator across both columns, then the master
	 * check, master label and selector, variant check, and variant label and selector. The name
	 * labels are indented by a left inset of 25 under their check, and only the selectors and
	 * separator stretch.
	 */
	protected JPanel makeOutputPanel()
	{
		JPanel myPanel = new JPanel( new GridBagLayout() );
		myPanel.setBorder(new TitledBorder(" "+(Loc.translate("FastVariants.Split.Output"))+" ")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		TGC_TLabel labelO = new TGC_TLabel( Loc.translate("FastVariants.Split.Output.VariantInk") ); //$NON-NLS-1$
		GridBagConstraints constraints;
		constraints = new GridBagConstraints();
		constraints.insets = new java.awt.Insets(3,7,3,4);
	    constraints.gridx = 0; constraints.gridy = 0;
	    constraints.anchor = GridBagConstraints.WEST;
		myPanel.add( labelO, constraints );
		
		
		// Starts with no choices, which updateAllParameters fills from the input file's inks.
		// Being editable, it also accepts an ink name typed by the user.
		iVariantInkCombo = new TGC_TComboBox(getModel(), "inkvariant", new Vector(0), new String[]{} ); //$NON-NLS-1$
		iVariantInkCombo.setEditable(true);
		labelO.setLabelFor(iVariantInkCombo);
		constraints = new GridBagConstraints();
		constraints.insets = new java.awt.Insets(3,4,3,4);
	    constraints.gridx = 1; constraints.gridy = 0;
	    constraints.anchor = GridBagConstraints.WEST;
		myPanel.add(iVariantInkCombo, constraints);
		
		// the separator
		JSeparator separator = new JSeparator();
		constraints = new GridBagConstraints();
		constraints.insets = new java.awt.Insets(4,4,2,4);
	    constraints.gridx = 0; constraints.gridy = 1;
	    constraints.gridwidth = 2;
	    constraints.anchor = GridBagConstraints.WEST;
	    constraints.fill = GridBagConstraints.HORIZONTAL;
	    constraints.weightx = 1.0;
		myPanel.add(separator, constraints);
		
		iExtractMasterCheck = new TGC_TCheckBox(getModel(), Loc.translate("FastVariants.Split.Output.Extract.Master"), "ExtractMaster"); //$NON-NLS-1$ //$NON-NLS-2$
		iExtractMasterCheck.addActionListener(iButtonListener);
		constraints = new GridBagConstraints();
		constraints.insets = new java.awt.Insets(3,4,0,4);
	    constraints.gridx = 0; constraints.gridy = 2;
	    constraints.gridwidth = 2;
	    constraints.anchor = GridBagConstraints.WEST;
		myPanel.add(iExtractMasterCheck, constraints);
		
		
		iMasterNameLabel = new TGC_TLabel( Loc.translate("FastVariants.Split.Output.Extract.Master.FileName") ); //$NON-NLS-1$
		iMasterNameLabel.setDisplayName( Loc.translate("FastVariants.Split.Output.Extract.Master.FileName.PP") ); //$NON-NLS-1$
		constraints = new GridBagConstraints();
		constraints.insets = new java.awt.Insets(1,25,4,4);
	    constraints.gridx = 0; constraints.gridy = 3;
	    constraints.anchor = GridBagConstraints.WEST;
		myPanel.add( iMasterNameLabel, constraints );
		
		iMasterNameURL = new TGC_TSmartDestinationSelector(getModel(), "mastername", true, true ); //$NON-NLS-1$
		// Each selector gets its own filter instance, restricted to the pdf extension.
		ResourceFilter_Ext filterExt = new ResourceFilter_Ext(  "pdf", "PDF file(*.pdf)" ); //$NON-NLS-1$ //$NON-NLS-2$
		iMasterNameURL.addFilter(filterExt);
		iMasterNameLabel.setLabelFor(iMasterNameURL);
		constraints = new GridBagConstraints();
		constraints.insets = new java.awt.Insets(1,4,4,4);
	    constraints.gridx = 1; constraints.gridy = 3;
	    constraints.weightx = 1.0;
	    constraints.anchor = GridBagConstraints.WEST;
	    constraints.fill = GridBagConstraints.HORIZONTAL;
		myPanel.add(iMasterNameURL, constraints);
	    
		
		iExtractVariantCheck = new TGC_TCheckBox(getModel(), Loc.translate("FastVariants.Split.Output.Extract.Variant"), "ExtractVariant"); //$NON-NLS-1$ //$NON-NLS-2$
		iExtractVariantCheck.addActionListener(iButtonListener);
		constraints = new GridBagConstraints();
		constraints.insets = new java.awt.Insets(5,4,0,4);
	    constraints.gridx = 0; constraints.gridy = 4;
	    constraints.gridwidth = 2;
	    constraints.anchor = GridBagConstraints.WEST;
		myPanel.add(iExtractVariantCheck, constraints);
		
		iVariantNameLabel = new TGC_TLabel( Loc.translate("FastVariants.Split.Output.Extract.Variant.FileName") ); //$NON-NLS-1$
		iVariantNameLabel.setDisplayName( Loc.translate("FastVariants.Split.Output.Extract.Variant.FileName.PP") ); //$NON-NLS-1$
		constraints = new GridBagConstraints();
		constraints.insets = new java.awt.Insets(1,25,8,4);
	    constraints.gridx = 0; constraints.gridy = 5;
	    constraints.anchor = GridBagConstraints.WEST;
		myPanel.add( iVariantNameLabel, constraints );
		
		iVariantNameURL = new TGC_TSmartDestinationSelector(getModel(), "variantname", true, true ); //$NON-NLS-1$
		ResourceFilter_Ext filterExt2 = new ResourceFilter_Ext(  "pdf", "PDF file(*.pdf)" ); //$NON-NLS-1$ //$NON-NLS-2$
		iVariantNameURL.addFilter(filterExt2);
		iVariantNameLabel.setLabelFor(iVariantNameURL);
		constraints = new GridBagConstraints();
		constraints.insets = new java.awt.Insets(1,4,8,4);
	    constraints.gridx = 1; constraints.gridy = 5;
	    constraints.weightx = 1.0;
	    constraints.anchor = GridBagConstraints.WEST;
	    constraints.fill = GridBagConstraints.HORIZONTAL;
		myPanel.add(iVariantNameURL, constraints);
		
		return(myPanel);
	}
	 	
	protected JPanel makeRangeTab()
	{
        // The range panel is built with option names "inputpages" and "inputpagesrange" and with
        // localization keys for its texts. It is returned as the row itself and also kept in the
        // field so updateAllParameters can refresh it.
        iRangeFieldPages	= new FV_TRangePanel(getModel(), "inputpages", "inputpagesrange","FastVariants.Split.PageRange.All", "FastVariants.Split.PageRange.Range", "FastVariants.Split.PageRange", "FastVariants.Split.PageRange.Range.Hint");		     //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		iRangeFieldPages.setDisplayNameAllPages( Loc.translate("FastVariants.Split.PubParams.AllPages") ); //$NON-NLS-1$
		iRangeFieldPages.setDisplayNamePageRange( Loc.translate("FastVariants.Split.PubParams.PageRange") ); //$NON-NLS-1$
		return( iRangeFieldPages );
	}

	/** make the prize tab */
	protected JPanel makePrizeTab()
	{
	  // An empty JPanel in row 0 with weighty 1.0 absorbs the spare height, so the image in row 1
	  // sits at the bottom left of its cell.
	  JPanel panel = new JPanel();
	  panel.setLayout(new GridBagLayout());
	  
	  JLabel label = new JLabel(new BG_TImageIcon("fvc_gatf"), JLabel.RIGHT);

	  GridBagConstraints gbc;
	  gbc = new GridBagConstraints();
	  gbc.gridx= 0; gbc.gridy = 0;
	  gbc.weighty = 1.0;
	  panel.add(new JPanel(), gbc);
    
	  gbc = new GridBagConstraints();
	  gbc.insets = new java.awt.Insets(3, 4, 0, 0);
	  gbc.gridx = 0; gbc.gridy = 1;
	  gbc.anchor = GridBagConstraints.NORTHWEST;
	  panel.add(label, gbc);

	  return(panel);
	}

	/** the actions: at least one of the extract checks stays selected */
	private class ButtonListener implements ActionListener
	{
		/**
		 * Acts only when the event leaves both checks unselected, then clicks the other check back
		 * on. For example, with master on and variant off, unticking master selects variant. That
		 * doClick fires a second event from the other check, which now sees one check selected and
		 * does nothing.
		 */
		public void actionPerformed(ActionEvent ae)
		{
			Object source = ae.getSource();
			if (source == iExtractMasterCheck)
			{
				if (!iExtractMasterCheck.isSelected() && !iExtractVariantCheck.isSelected())
				{
					iExtractVariantCheck.doClick();
				}
			}
			else if (source == iExtractVariantCheck)
			{
				if (!iExtractVariantCheck.isSelected() && !iExtractMasterCheck.isSelected())
				{
					iExtractMasterCheck.doClick();
				}
			}
		}
	}

	/**
	 * Launch the extract checks
	 */
	public void launch()
	{
		iExtractMasterCheck.launch();
		iExtractVariantCheck.launch();
	}
	

	public void update()
	{
		// Template names are fetched and handed to both selectors only on the first call. If
		// getTemplateNames returns null, the fetch is tried again on the next update().
		if (iTName == null)
		{
			iTName = getModel().getTemplateNames();
			iMasterNameURL.setTemplate(iTName);
			iVariantNameURL.setTemplate(iTName);			
		}
		updateAllParameters(getModel().getOptions());
	}
}
