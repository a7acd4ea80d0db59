/*
 * Builds the options panel for the fast variants task: an output section with an editable
 * variant-ink combo box and master and variant extract check boxes, each with a PDF destination
 * selector, then a page range panel and a panel holding an icon label. Each component is bound to
 * an option key of a FastVariants_TOptionsModel. A property change listener on the model sets the
 * enabled state of the file name fields again whenever the options change. updateAllParameters
 * asks the file server for the inks of "_inputfile" to fill the combo, refreshes every component
 * from the options and points both destination browsers at the input file's location.
 * ButtonListener keeps at least one extract box ticked.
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

/**
 * The component fields stay null until initialize builds them through makeOutputPanel and
 * makeRangeTab.
 */
public class FastVariants_TOptionsPanel extends TGF_TAbstractOptionsPanel {

	// Output
	protected TGC_TCheckBox iExtractMasterCheck;
	protected TGC_TCheckBox iExtractVariantCheck;
	protected TGC_TComboBox iVariantInkCombo;
	protected TGC_TLabel iMasterNameLabel;
	protected TGC_TSmartDestinationSelector iMasterNameURL;
	protected TGC_TLabel iVariantNameLabel;
	protected TGC_TSmartDestinationSelector iVariantNameURL;
	
	// Range
	protected FV_TRangePanel iRangeFieldPages;

	//Buttons
	protected ButtonListener iButtonListener = new ButtonListener ();

	static {
		// This runs once, when the class loads, before any panel builds its labels through
		// Loc.translate.
		Loc.addDatabase ("fastvariants"); 
	}

	public FastVariants_TOptionsPanel() throws Exception {
		// Builds a fresh model for the panel and passes it to the main constructor.
		this (new FastVariants_TOptionsModel());
	}

	/**
	 * Constructs a new option panel connected with an options model pModel.
	 */
	public FastVariants_TOptionsPanel (FastVariants_TOptionsModel pModel) throws Exception {
		super (pModel);
		// Keep the file name fields in step with the model's options
 		pModel.addPropertyChangeListener (new PropertyChangeListener () {
 			public void propertyChange (PropertyChangeEvent pEvent) {
				// Any change to the model's options, whichever key it touches, sets the enabled
				// state again from the two check boxes.
				updateDependencies ();
			}
		});
 		// The layout is built after the listener is registered, so the listener is in place before
 		// the defaults below are applied.
 		initialize ();
	}

	/**
	 * Each file name label and its selector are enabled exactly when their extract check box is
	 * selected.
	 */
	private void updateDependencies () {
		setMasterNameStatus (iExtractMasterCheck.isSelected ());
		setVariantNameStatus (iExtractVariantCheck.isSelected ());
	}

	private void initialize () {
		// The panel is laid out as one column of three rows. The output and range rows stretch
		// across the width. The last row takes all spare height (weighty 1.0), which keeps the
		// first two rows at the top.
		setLayout (new GridBagLayout ());
		GridBagConstraints lC = new GridBagConstraints ();
		// Output panel
		lC.insets = new Insets (4,4,4,4);
		lC.gridx = 0;
		lC.gridy = 0;
		lC.weightx = 1.0;
		lC.anchor = GridBagConstraints.NORTHWEST;
		lC.fill = GridBagConstraints.HORIZONTAL;
		add (makeOutputPanel (), lC);	// Output Panel
		
		// Range tab panel is added to the "sub panel area":
		lC = new GridBagConstraints ();
		lC.insets = new Insets (4,4,4,4);
		lC.gridx = 0;
		lC.gridy = 1;
		lC.weightx = 1.0;
		lC.anchor = GridBagConstraints.NORTHWEST;
		lC.fill = GridBagConstraints.HORIZONTAL;
		add (makeRangeTab (), lC);

		lC = new GridBagConstraints ();
		lC.insets = new Insets (4,4,4,4);
		lC.gridx = 0;
		lC.gridy = 2;
		lC.weighty = 1.0;
		lC.anchor = GridBagConstraints.NORTHWEST;
		lC.fill = GridBagConstraints.VERTICAL;
		add (makePrizeTab (), lC);

		// setSelected fires no ActionEvent, so ButtonListener stays quiet here. That is why both
		// enabled states are set by hand just below.
		iExtractMasterCheck.setSelected (true);
		setMasterNameStatus (true);
		setVariantNameStatus (false);
	}

	// Enables or disables the master file name fields
	private void setMasterNameStatus (boolean pStatus) {
		iMasterNameLabel.setEnabled (pStatus);
		iMasterNameURL.setEnabled (pStatus);
    }

	// Enables or disables the variant file name fields
	private void setVariantNameStatus (boolean pStatus) {
		iVariantNameLabel.setEnabled (pStatus);
		iVariantNameURL.setEnabled (pStatus);
	}

	/**
	* Fills the variant ink choices from the inks of the input file and refreshes
	* the components of the panel from the given options.
	*
	* @param pOptions contains the options for this task that can be retrieved through
	*         the method TGFS_ITaskLaunchOptionsModel.getOptions ().
	*/
	protected void updateAllParameters (Hashtable pOptions) {
		// The query table starts with the key "Inks" mapped to BG_TAnyNull.sInstance. Without
		// "_inputfile" that placeholder stays in the table. It is not a Vector, so the ink list
		// ends up empty and the combo gets no choices.
		Hashtable lPropertiesTable = new Hashtable ();

	// get the Inks info and update combo box
	lPropertiesTable.put ("Inks", BG_TAnyNull.sInstance);
		try {
			if (pOptions.containsKey ("_inputfile")) {
				BG_TURL lURL = (BG_TURL)pOptions.get ("_inputfile");
				// Query returns a new table. Under "Inks" it is expected to hold a Vector of
				// Hashtables, each with a "Color" entry.
				lPropertiesTable = Finder.getFileServer ().Query (lURL, lPropertiesTable);
			}
	 
		Vector inkNameList = new Vector ();
          if (lPropertiesTable.get ("Inks") instanceof Vector 
              && ((Vector)lPropertiesTable.get ("Inks")).size () > 0)
          {
	          Vector v = (Vector)lPropertiesTable.get ("Inks");

	          for (int c = 0; c < v.size (); c++)
	          {
            		// The single letters C, M, Y and K are matched case-insensitively and replaced
            		// by their full names, so "c" becomes "cyan". Any other name is kept as it is.
            		String InkName = (String) ((Hashtable) v.elementAt (c)).get ("Color");
            		//try to make the names better
            		if (InkName.equalsIgnoreCase ("C"))
            		{
              			InkName = "cyan";
            		}
            		else if (InkName.equalsIgnoreCase ("M"))
            		{
              			InkName = "magenta";
            		}
            		else if (InkName.equalsIgnoreCase ("Y"))
            		{
              			InkName = "yellow";
            		}
            		else if (InkName.equalsIgnoreCase ("K"))
            		{
              			InkName = "black";
            		}
            		
            		// Duplicates are dropped and the order of first appearance is kept. An input
            		// that lists "C" and then "cyan" yields a single "cyan".
            		if (!inkNameList.contains (InkName))
            		{
              			inkNameList.add (InkName);
            		}
          	}
        	}
          // make an array
	        String[] stringArray = new String [inkNameList.size ()];
	        for (int i = 0; i < stringArray.length; i++)
	        {
	          stringArray[i] = (String) inkNameList.elementAt (i);
	        }
		// The same names serve as the values and the display strings. If the query or a cast
		// throws, the exception is printed, this call is skipped and the combo keeps its previous
		// choices.
		iVariantInkCombo.SetChoices (inkNameList, stringArray);
	
		} catch (Exception e) {
			e.printStackTrace ();
		}
		// The components are refreshed from the options even when the ink lookup failed.
		iVariantInkCombo.update ();
		
		iMasterNameURL.update ();
		iVariantNameURL.update ();
		if (pOptions.containsKey ("_inputfile")) {
			BG_TURL lInputURL = (BG_TURL)pOptions.get ("_inputfile");
			String lStartPoint = lInputURL.GetProtocol () + "://" + lInputURL.GetHost () + "/" + lInputURL.PathName ();
			try {
				// Each selector gets its own BG_TURL. If the first call throws, the second is not
				// made.
				iMasterNameURL.setBrowseStartPoint (new BG_TURL (lStartPoint), null);
				iVariantNameURL.setBrowseStartPoint (new BG_TURL (lStartPoint), null);
			}
			catch (Exception e)
			{
				e.printStackTrace ();
			}
		}
		iExtractMasterCheck.update ();
		iExtractVariantCheck.update ();
		iRangeFieldPages.update ();
		// This comes last, so the enabled state matches the check box values that were just
		// refreshed from the model.
		updateDependencies ();
	}

	/** Makes the panel to enter constructor parameters (graphical part) for the Output section **/
	protected JPanel makeOutputPanel () {
	    // The grid has the ink label and combo in row 0 and a separator across both columns in row
	    // 1. The check boxes in rows 2 and 4 span both columns. Rows 3 and 5 hold a label,
	    // indented with a left inset of 25 so it sits under its check box, and a selector that
	    // stretches to fill the width.
	    JPanel lPanel = new JPanel (new GridBagLayout ());
	    lPanel.setBorder (new TitledBorder (" " + Loc.translate ("FastVariants.Split.Output") + " " ));
	    TGC_TLabel lSplitModeLabel = new TGC_TLabel (Loc.translate ("FastVariants.Split.Output.VariantInk"));
	    GridBagConstraints lC = new GridBagConstraints ();
	    lC.insets = new Insets (3,7,3,4);
		lC.gridx = 0;
		lC.gridy = 0;
		lC.anchor = GridBagConstraints.WEST;
		lPanel.add (lSplitModeLabel, lC);
			
		// The combo is bound to the "inkvariant" option and starts with no choices;
		// updateAllParameters fills them later. Because it is editable, an ink name can also be
		// typed in.
		iVariantInkCombo = new TGC_TComboBox (getModel (), "inkvariant", new Vector(0), new String[] {});
		iVariantInkCombo.setEditable (true);
		lSplitModeLabel.setLabelFor (iVariantInkCombo);
		lC = new GridBagConstraints ();
		lC.insets = new Insets (3,4,3,4);
		lC.gridx = 1;
		lC.gridy = 0;
		lC.anchor = GridBagConstraints.WEST;
		lPanel.add (iVariantInkCombo, lC);
		
		// Separator, line to divide both sections
		JSeparator lSeparator = new JSeparator ();
		lC = new GridBagConstraints ();
		lC.insets = new Insets (4,4,2,4);
		lC.gridx = 0;
		lC.gridy = 1;
		lC.gridwidth = 2;
		lC.weightx = 1.0;
		lC.anchor = GridBagConstraints.WEST;
		lC.fill = GridBagConstraints.HORIZONTAL;
		lPanel.add (lSeparator, lC);
		
	    // Master check box
	    iExtractMasterCheck = new TGC_TCheckBox (getModel (), Loc.translate ("FastVariants.Split.Output.Extract.Master"), "ExtractMaster");
	    // Both check boxes share one listener, which tells them apart by the event source.
	    iExtractMasterCheck.addActionListener (iButtonListener);
	    lC = new GridBagConstraints ();
	    lC.insets = new Insets (3,4,0,4);
		lC.gridx = 0;
		lC.gridy = 2;
		lC.gridwidth = 2;
		lC.anchor = GridBagConstraints.WEST;
	    lPanel.add (iExtractMasterCheck, lC);

	    // Master Name, filename
	    iMasterNameLabel = new TGC_TLabel (Loc.translate ("FastVariants.Split.Output.Extract.Master.FileName"));
	    iMasterNameLabel.setDisplayName(Loc.translate("FastVariants.Split.Output.Extract.Master.FileName.PP"));
	    lC = new GridBagConstraints ();
	    lC.insets = new Insets (1,25,4,4);
		lC.gridx = 0;
		lC.gridy = 3;
		lC.anchor = GridBagConstraints.WEST;
	    lPanel.add (iMasterNameLabel, lC);

		// The selector is bound to the "mastername" option. It offers the template names held by
		// the model's T_TName and shows only .pdf resources.
		iMasterNameURL = new TGC_TSmartDestinationSelector (getModel (), "mastername", true, true);
		iMasterNameURL.setTemplate (((FastVariants_TOptionsModel)getModel ()).getTName ());
		// Each selector gets its own filter instance.
		ResourceFilter_Ext resourcefilter = new ResourceFilter_Ext ("pdf", "PDF file(*.pdf)");
		iMasterNameURL.addFilter (resourcefilter);
	    iMasterNameLabel.setLabelFor (iMasterNameURL);
	    lC = new GridBagConstraints ();
	    lC.insets = new Insets (1,4,4,4);
		lC.gridx = 1;
		lC.gridy = 3;
		lC.weightx = 1.0;
		lC.anchor = GridBagConstraints.WEST;
		lC.fill = GridBagConstraints.HORIZONTAL;
	    lPanel.add (iMasterNameURL, lC);
	    
	    // Variant check box
	    iExtractVariantCheck = new TGC_TCheckBox (getModel (), Loc.translate ("FastVariants.Split.Output.Extract.Variant"), "ExtractVariant");
	    iExtractVariantCheck.addActionListener (iButtonListener);
	    lC = new GridBagConstraints ();
	    lC.insets = new Insets (5,4,0,4);
		lC.gridx = 0;
		lC.gridy = 4;
		lC.gridwidth = 2;
		lC.anchor = GridBagConstraints.WEST;
	    lPanel.add (iExtractVariantCheck, lC);

		iVariantNameLabel = new TGC_TLabel (Loc.translate ("FastVariants.Split.Output.Extract.Variant.FileName"));
		iVariantNameLabel.setDisplayName(Loc.translate("FastVariants.Split.Output.Extract.Variant.FileName.PP"));
		lC = new GridBagConstraints ();
		lC.insets = new Insets (1,25,8,4);
		lC.gridx = 0;
		lC.gridy = 5;
		lC.anchor = GridBagConstraints.WEST;
	    lPanel.add (iVariantNameLabel, lC);
	    // Filename part
		iVariantNameURL = new TGC_TSmartDestinationSelector (getModel (), "variantname", true, true);
		iVariantNameURL.setTemplate (((FastVariants_TOptionsModel)getModel ()).getTName ());
	    ResourceFilter_Ext resourcefilter1 = new ResourceFilter_Ext ("pdf", "PDF file(*.pdf)");
	    iVariantNameURL.addFilter (resourcefilter1);
	    iVariantNameLabel.setLabelFor (iVariantNameURL);
	    lC = new GridBagConstraints ();
	    lC.insets = new Insets (1,4,8,4);
	    lC.gridx = 1;
	    lC.gridy = 5;
	    lC.weightx = 1.0;
	    lC.anchor = GridBagConstraints.WEST;
	    lC.fill = GridBagConstraints.HORIZONTAL;
	    lPanel.add (iVariantNameURL, lC);
	    
	    return (lPanel);
	}

	/** Makes the panel with the upper part to enter page range parameters (graphical part) **/
	protected JPanel makeRangeTab () {
		// The range panel stores its choice in "inputpages" and "inputpagesrange". Its
		// localization keys are passed untranslated, while the two public-parameter display names
		// below are translated here.
		iRangeFieldPages = new FV_TRangePanel (getModel (), "inputpages", "inputpagesrange",
					    "FastVariants.Split.PageRange.All", "FastVariants.Split.PageRange.Range",
						"FastVariants.Split.PageRange", "FastVariants.Split.PageRange.Range.Hint");
		iRangeFieldPages.setDisplayNameAllPages(Loc.translate ("FastVariants.Split.PubParams.AllPages"));
		iRangeFieldPages.setDisplayNamePageRange(Loc.translate ("FastVariants.Split.PubParams.PageRange"));
		return (iRangeFieldPages);
	}

	/**
	 * An empty filler panel in row 0 takes all the spare height (weighty 1.0), which pushes the
	 * icon label in row 1 to the bottom of this panel.
	 */
	protected JPanel makePrizeTab () {
		JPanel lPanel = new JPanel ();
		lPanel.setLayout (new GridBagLayout ());
		JLabel lPrize = new JLabel (new BG_TImageIcon ("fvc_gatf"), SwingConstants.RIGHT);
	    GridBagConstraints lC = new GridBagConstraints ();
	    lC.gridx = 0;
	    lC.gridy = 0;
	    lC.weighty = 1.0;
	    lPanel.add (new JPanel (), lC);

	    lC = new GridBagConstraints ();
	    lC.insets = new Insets (3,4,0,0);
		lC.gridx = 0;
		lC.gridy = 1;
		lC.anchor = GridBagConstraints.NORTHWEST;
	    lPanel.add (lPrize, lC);
	    
		return (lPanel);
	}


	/**
	 * Listens to the button actions that can occur in the GUI.
	 * Keeps at least one of the extract check boxes selected.
	 */
	private class ButtonListener implements ActionListener {
		/**
		 * When one box is unticked while the other is also off, doClick ticks the other box. That
		 * fires a second event, and since the clicked box is now selected, nothing more happens.
		 * For example, with master on and variant off, unticking master ticks variant.
		 */
		public void actionPerformed (ActionEvent pEvent) {
			Object lSource = pEvent.getSource ();
			if (lSource==iExtractMasterCheck) {
				if (!iExtractMasterCheck.isSelected () && !iExtractVariantCheck.isSelected ()) {
					iExtractVariantCheck.doClick ();
				}
			}
			else if (lSource==iExtractVariantCheck) {
				if (!iExtractVariantCheck.isSelected () && !iExtractMasterCheck.isSelected ()) {
					iExtractMasterCheck.doClick ();
				}
			}

		}
	}

	/**
	 * Launch is passed on to the two extract check boxes. The combo, the selectors and the range
	 * panel get no call here.
	 */
	public void launch () {
		iExtractMasterCheck.launch ();
		iExtractVariantCheck.launch ();
	}
	
	/** 
	 * Refreshes the panel's components from the options of the model.
	 */
	public void update()  {
		// The panel is rebuilt from the model's current options, including a new query of the
		// input file's inks.
		updateAllParameters (getModel ().getOptions ());
	}
}
