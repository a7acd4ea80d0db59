/*
 * Builds and drives a Swing panel that edits the border-adjust and margin options held in a
 * PSFix_TOptionsModel. The constructor registers the even/odd border options, creates option-bound
 * widgets and lays them out on one GridBagLayout. update() pulls the model's state into the
 * widgets. EnableFields() then enables or disables each control from the current selections, and
 * fills the fit-to list with ink colours only when that list is enabled. RListener writes checkbox
 * and radio changes back to the model, and PSFix_PropertyChangeListener keeps the fit and fixed
 * margin options mutually exclusive. A loaded borders-adjust file overwrites the nine border
 * options and refreshes the fields.
 */
package com.ralletor.bg.core.psfix.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.log.Log_TProxy;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.pack.trapkernel.panel.T2K_TColorNameTranslator;
import com.ralletor.bg.pack.trapkernel.panel.T2K_TEditableCombo;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

public class PSFix_TBordersPanel extends JPanel implements BG_IBG_TURLChangeListener
{
  /**
   * Shared options model; every widget below reads from or writes to it, and update() copies its
   * values back into the panel.
   */
  PSFix_TOptionsModel					iPSFix_TOptionsModel;
  /**
   * Each edit field is bound to option group plus index, where index 0 is top, 1 left, 2 bottom
   * and 3 right, as wired in the constructor.
   */
  TGC_NumericUnitEditField	iNE_EvenTop, iNE_EvenBottom, iNE_EvenLeft, iNE_EvenRight;
  TGC_NumericUnitEditField	iNE_OddTop, iNE_OddBottom, iNE_OddLeft, iNE_OddRight;
  JCheckBox								iCB_Even, iCB_Odd;
  BG_TBG_TURL							iBut_browse;
  private Log_TProxy iLog_TProxy;
  JCheckBox								iCB_AdjustBorders;
  JRadioButton							iRB_FitBorders, iRB_MoveBorders, iRB_AutoBorders;
  T2K_TEditableCombo    iFitMode;
  JLabel								iL_Top, iL_Bottom, iL_Left, iL_Right;
  TGC_TCheckBox                         iCB_FitMargins, iCB_FixedMargins, iCB_AutoMargins;
  TGC_NumericUnitEditField				iNE_MarginSize;
  private FS_TProxy iFS_TProxy;
	
  /**
   * Set by update() and cleared by updateFitModes(), so the file-server ink query runs at most
   * once per update and only when EnableFields finds the fit-to combo enabled.
   */
  private boolean iNeedUpdateFitModes = false;
  
	/**
	 * Chooser filter for the browse button that lists directories and files ending in .psfba,
	 * compared case-insensitively.
	 */
	protected class PSFBAResourceFilter extends ResourceFilter {
		
		public PSFBAResourceFilter() {
		}

		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter#accept(com.ralletor.bg.core.server.ui.GenChooser.IResource)
		 */
		public boolean accept(IResource aR) {
			// A null resource is accepted rather than filtered out.
			if (aR != null) {
				boolean isDir = aR.isDirectory();
				boolean isPsFbaFile = aR.getName().toLowerCase().endsWith(".psfba");
				return (isDir || isPsFbaFile);
			}
			return true;
		}

		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter#getDescription()
		 */
		public String getDescription() {
			return Loc.translate("psfix.caption.PSFBA") + " (*.psfba)";
		}
		
	}
	
  /**
   * Registers the localization database once at class load, before any Loc.translate call in this
   * class runs.
   */
  static
  {
    Loc.addDatabase("psfix");
  }

  public PSFix_TBordersPanel( PSFix_TOptionsModel aPSFix_TOptionsModel)
        throws Exception
  {
    setOpaque(false);
    String host = Finder.getHost();
    // A failed file-server connection is only printed; iFS_TProxy then stays null, so the ink
    // query in updateFitModes throws, the exception is caught there, and the fit-to list offers
    // only the all-objects entry.
    try
    {
      iFS_TProxy = new FS_TProxy(host);
    }
    catch (Exception e)
    {
      System.out.println( "PSFix_TBordersPanel - An error occurred while connecting to the file-server");
      e.printStackTrace(); //NOPMD
    }
    // The log proxy is created lazily on the first borders-adjust file read.
    iLog_TProxy = null;
    // The registrations that follow name each border option as group plus index, such as Even0 to
    // Odd3, and add a "Double" option with no group or index, which stores which page sides are
    // adjusted.
    iPSFix_TOptionsModel = aPSFix_TOptionsModel;

    /* Register options */
    iPSFix_TOptionsModel.RegisterBordersOption( "Even0", "Even", 0);
    iPSFix_TOptionsModel.RegisterBordersOption( "Even1", "Even", 1);
    iPSFix_TOptionsModel.RegisterBordersOption( "Even2", "Even", 2);
    iPSFix_TOptionsModel.RegisterBordersOption( "Even3", "Even", 3);
    iPSFix_TOptionsModel.RegisterBordersOption( "Odd0", "Odd", 0);
    iPSFix_TOptionsModel.RegisterBordersOption( "Odd1", "Odd", 1);
    iPSFix_TOptionsModel.RegisterBordersOption( "Odd2", "Odd", 2);
    iPSFix_TOptionsModel.RegisterBordersOption( "Odd3", "Odd", 3);
    iPSFix_TOptionsModel.RegisterBordersOption( "Double", "", null);

    setLayout( new GridBagLayout());


    // Units offered by every numeric field, with mm as the default unit passed to each field.
    String[] iAll = new String[]
        {
        "mm", "mil", "inch"
    };

    // Edit fields are bound by option name, so a field shows and edits the model value registered
    // under that name.
    iNE_EvenTop = new TGC_NumericUnitEditField( aPSFix_TOptionsModel, "Even0", null, iAll, "mm", true, false);
    iNE_EvenLeft = new TGC_NumericUnitEditField( aPSFix_TOptionsModel, "Even1", null, iAll, "mm", true, false);
    iNE_EvenBottom = new TGC_NumericUnitEditField( aPSFix_TOptionsModel, "Even2", null, iAll, "mm", true, false);
    iNE_EvenRight = new TGC_NumericUnitEditField( aPSFix_TOptionsModel, "Even3", null, iAll, "mm", true, false);
    iNE_OddTop = new TGC_NumericUnitEditField( aPSFix_TOptionsModel, "Odd0", null, iAll, "mm", true, false);
    iNE_OddLeft = new TGC_NumericUnitEditField( aPSFix_TOptionsModel, "Odd1", null, iAll, "mm", true, false);
    iNE_OddBottom = new TGC_NumericUnitEditField( aPSFix_TOptionsModel, "Odd2", null, iAll, "mm", true, false);
    iNE_OddRight = new TGC_NumericUnitEditField( aPSFix_TOptionsModel, "Odd3", null, iAll, "mm", true, false);

    iNE_EvenTop.setDisplayName( Loc.translate("psfix.caption.borders.eventop"));
    iNE_EvenLeft.setDisplayName( Loc.translate("psfix.caption.borders.evenleft"));
    iNE_EvenBottom.setDisplayName( Loc.translate("psfix.caption.borders.evenbottom"));
    iNE_EvenRight.setDisplayName( Loc.translate("psfix.caption.borders.evenright"));
    iNE_OddTop.setDisplayName( Loc.translate("psfix.caption.borders.oddtop"));
    iNE_OddLeft.setDisplayName( Loc.translate("psfix.caption.borders.oddleft"));
    iNE_OddBottom.setDisplayName( Loc.translate("psfix.caption.borders.oddbottom"));
    iNE_OddRight.setDisplayName( Loc.translate("psfix.caption.borders.oddright"));

    // The browse control shows only its button; choosing a file calls OutputSpecChanged on this
    // panel, which loads the file's values.
    iBut_browse = new BG_TBG_TURL(false);
    iBut_browse.AddOutputSpecChangeListener(this);
    PSFBAResourceFilter filter = new PSFBAResourceFilter();
    iBut_browse.AddFilter(filter);
    iBut_browse.setTextFieldVisible(false);
    iBut_browse.setBrowseCaption( Loc.translate("psfix.caption.borders.button.LoadPSFixBordersAdjustFile"));

    // Border offsets may be negative, so each field accepts values from -10000 to 10000.
    iNE_EvenTop.setMin(-10000);
    iNE_EvenLeft.setMin(-10000);
    iNE_EvenBottom.setMin(-10000);
    iNE_EvenRight.setMin(-10000);
    iNE_OddTop.setMin(-10000);
    iNE_OddLeft.setMin(-10000);
    iNE_OddBottom.setMin(-10000);
    iNE_OddRight.setMin(-10000);

    iNE_EvenTop.setMax(10000);
    iNE_EvenLeft.setMax(10000);
    iNE_EvenBottom.setMax(10000);
    iNE_EvenRight.setMax(10000);
    iNE_OddTop.setMax(10000);
    iNE_OddLeft.setMax(10000);
    iNE_OddBottom.setMax(10000);
    iNE_OddRight.setMax(10000);

    // One listener instance serves the even/odd checkboxes, the adjust checkbox and the three
    // radio buttons, telling them apart by event source.
    RListener lRListener = new RListener();

    iCB_Odd = new JCheckBox( Loc.translate("psfix.caption.borders.odd"));
    iCB_Odd.setOpaque(false);
    iCB_Even = new JCheckBox( Loc.translate("psfix.caption.borders.even"));
    iCB_Even.setOpaque(false);
    iCB_Odd.addActionListener( lRListener);
    iCB_Even.addActionListener( lRListener);

    iCB_AdjustBorders = new JCheckBox( Loc.translate("psfix.caption.borders.adjust"), false);
    iCB_AdjustBorders.setOpaque(false);

    // The radio buttons are not placed in a ButtonGroup; RListener selects exactly one of them by
    // hand.
    iRB_FitBorders = new JRadioButton( Loc.translate("psfix.caption.borders.fit") + ":");
    iRB_FitBorders.setOpaque(false);
    iRB_AutoBorders = new JRadioButton( Loc.translate("psfix.caption.borders.auto"));
    iRB_AutoBorders.setOpaque(false);
    iRB_MoveBorders = new JRadioButton( Loc.translate("psfix.caption.borders.move") + ":");
    iRB_MoveBorders.setOpaque(false);

    iCB_AdjustBorders.addActionListener( lRListener);

    iRB_FitBorders.addActionListener( lRListener);
    iRB_AutoBorders.addActionListener( lRListener);
    iRB_MoveBorders.addActionListener( lRListener);

    // Margin checkboxes are bound directly to the FitMargins, FixedMargins and AutoFitMargins
    // options.
    iCB_FitMargins = new TGC_TCheckBox( aPSFix_TOptionsModel, Loc.translate("psfix.caption.margins.fit"), "FitMargins", false);
    iCB_FixedMargins = new TGC_TCheckBox( aPSFix_TOptionsModel, Loc.translate("psfix.caption.margins.set"), "FixedMargins", false);
    iCB_AutoMargins = new TGC_TCheckBox( aPSFix_TOptionsModel, Loc.translate("psfix.caption.margins.auto"), "AutoFitMargins", false);
    iNE_MarginSize = new TGC_NumericUnitEditField( aPSFix_TOptionsModel, "MarginSize", null, iAll, "mm", true, false);
    iNE_MarginSize.setDisplayName( Loc.translate("psfix.caption.margins.size"));

    // The fit-to list starts with only the all-objects entry; updateFitModes later appends the ink
    // colours shared by all inputs.
    String[] lNames = new String[1];
    lNames[0] = new String(Loc.translate("psfix.caption.borders.fit.allobjects"));
    Vector lValues = new Vector(1);
    lValues.addElement("$ALL_OBJECTS");

    iFitMode = new T2K_TEditableCombo( aPSFix_TOptionsModel, "FitTo", lValues, lNames);
    // Names in the combo pass through a colour-name translator before display.
    iFitMode.setTranslator(new T2K_TColorNameTranslator(false));
    
    
    // The property listener handles only FitMargins, FixedMargins and AutoFitMargins, the three
    // options switched to fire events on the next lines.
    aPSFix_TOptionsModel.addPropertyChangeListener( new PSFix_PropertyChangeListener());
    aPSFix_TOptionsModel.setFireEvent("FitMargins", true);
    aPSFix_TOptionsModel.setFireEvent("FixedMargins", true);
    aPSFix_TOptionsModel.setFireEvent("AutoFitMargins", true);

    // Add components
    GridBagConstraints lCons = new GridBagConstraints();
    // Grid rows are 0 adjust checkbox, 1 separator, 2 fit radio and combo, 3 auto radio, 4 move
    // radio with even/odd headers, 5 to 8 border labels and fields, 9 browse, 10 separator, 11 to
    // 13 margin options.
    lCons.insets = new Insets( 2, 3, 2, 3);



    lCons.gridx = 0;
    lCons.gridy = 0;
    lCons.gridwidth = 2;
    lCons.weightx = 1f;
    lCons.anchor = GridBagConstraints.NORTHWEST;
    lCons.fill = GridBagConstraints.NONE;
    add( iCB_AdjustBorders, lCons);

    lCons.gridy = 1;
    // The separator spans four columns so it also covers column 3, where the glue sits.
    lCons.gridwidth = 4;
    lCons.fill = GridBagConstraints.HORIZONTAL;
    add( new JSeparator(), lCons);

    lCons.gridy = 2;
    lCons.gridx = 0;
    lCons.gridwidth = 1;
    lCons.fill = GridBagConstraints.NONE;
    add( iRB_FitBorders, lCons);
    lCons.gridx = 1;
    lCons.gridwidth = 2;
    lCons.fill = GridBagConstraints.HORIZONTAL;
    add( iFitMode, lCons);


    lCons.gridx = 0;
    lCons.gridwidth = 1;
    lCons.fill = GridBagConstraints.NONE;
    lCons.gridy++;
    add( iRB_AutoBorders, lCons);

    lCons.gridx = 0;
    lCons.gridwidth = 1;
    lCons.fill = GridBagConstraints.NONE;
    lCons.gridy++;
    add( iRB_MoveBorders, lCons);
    lCons.gridx = 1;
    add( iCB_Even, lCons);
    lCons.gridx = 2;
    add( iCB_Odd, lCons);

    lCons.gridx = 0;
    lCons.gridy++;

    // Remembers row 5 so the even column and the odd column restart from the same row as the
    // labels.
    int lBBSave = lCons.gridy;
    // A 20-pixel left inset indents the Top/Bottom/Left/Right labels under the move option; the
    // next inset restores the default spacing.
    lCons.insets = new Insets( 2, 20, 2, 3);
    add( iL_Top = new JLabel( Loc.translate("psfix.caption.borders.top") + ":"), lCons);
    lCons.gridy++;
    add( iL_Bottom = new JLabel( Loc.translate("psfix.caption.borders.bottom") + ":"), lCons);
    lCons.gridy++;
    add( iL_Left = new JLabel( Loc.translate("psfix.caption.borders.left") + ":"), lCons);
    lCons.gridy++;
    add( iL_Right = new JLabel( Loc.translate("psfix.caption.borders.right") + ":"), lCons);
    lCons.insets = new Insets( 2, 3, 2, 3);
    lCons.gridx = 1;
    lCons.gridy = lBBSave;
    lCons.fill = GridBagConstraints.HORIZONTAL;
    // Fields are added in top, bottom, left, right row order to match the labels, although their
    // option indices run top 0, left 1, bottom 2, right 3.
    add( iNE_EvenTop, lCons);
    lCons.gridy++;
    add( iNE_EvenBottom, lCons);
    lCons.gridy++;
    add( iNE_EvenLeft, lCons);
    lCons.gridy++;
    add( iNE_EvenRight, lCons);

    lCons.gridx = 2;
    lCons.gridy = lBBSave;
    add( iNE_OddTop, lCons);
    lCons.gridy++;
    add( iNE_OddBottom, lCons);
    lCons.gridy++;
    add( iNE_OddLeft, lCons);
    lCons.gridy++;
    add( iNE_OddRight, lCons);



    lCons.gridx = 1;
    lCons.gridwidth = 2;
    lCons.gridy++;
    add( iBut_browse, lCons);

    lCons.gridx = 0;
    lCons.gridy++;
    lCons.gridwidth = 4;
    lCons.fill = GridBagConstraints.HORIZONTAL;
    add( new JSeparator(), lCons);

    lCons.gridx = 0;
    lCons.gridy++;
    lCons.gridwidth = 2;
    lCons.weightx = 1f;
    lCons.anchor = GridBagConstraints.NORTHWEST;
    lCons.fill = GridBagConstraints.NONE;
    add( iCB_AutoMargins, lCons);

    lCons.gridx = 0;
    lCons.gridy++;
    lCons.gridwidth = 2;
    lCons.weightx = 1f;
    lCons.anchor = GridBagConstraints.NORTHWEST;
    lCons.fill = GridBagConstraints.NONE;
    add( iCB_FitMargins, lCons);

    lCons.gridx = 0;
    lCons.gridy++;
    lCons.gridwidth = 2;
    lCons.weightx = 1f;
    lCons.anchor = GridBagConstraints.NORTHWEST;
    lCons.fill = GridBagConstraints.NONE;
    // The fixed-margin checkbox and its size field share a zero-gap left-aligned flow panel, so
    // they stay together in one grid cell.
    JPanel pan = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0));
    pan.setOpaque(false);
    pan.add( iCB_FixedMargins);
    pan.add( iNE_MarginSize);
    add( pan, lCons);

    // Glue in column 3 of the last row absorbs the extra width.
    lCons.gridx = 3;
    lCons.gridwidth = 1;
    add( Box.createGlue(), lCons);

  }

  public void print()
  {
    iPSFix_TOptionsModel.print();
  }

  /**
   * Update structure
   * 
   */
  public void update()
  {
    try
    {
      // Set panel content
   
      if( iPSFix_TOptionsModel.getBordersOptions() != null)
      {
        // These four options are cast to Boolean and unboxed, so each must already hold a Boolean
        // value when the borders options exist.
        Boolean flag = (Boolean) iPSFix_TOptionsModel.getOption("AdjustBorders");
        Boolean fit = (Boolean) iPSFix_TOptionsModel.getOption("FitBorders");
        Boolean autoFit = (Boolean) iPSFix_TOptionsModel.getOption("AutoFitBorders");
        Boolean movborders = (Boolean) iPSFix_TOptionsModel.getOption("MoveBorders");
        iCB_AdjustBorders.setSelected( flag.booleanValue());
        iRB_FitBorders.setSelected( fit.booleanValue());
        iRB_AutoBorders.setSelected( autoFit.booleanValue());
        iRB_MoveBorders.setSelected( movborders.booleanValue());
        // Copies the eight border values and the Double flag into the fields and even/odd
        // checkboxes.
        updateBordersAdjust();
      }
      // Without auto borders the auto-margins checkbox is cleared before the margin widgets
      // reload.
      if( !iRB_AutoBorders.isSelected()) iCB_AutoMargins.setSelected( false);
      
      // Flags the ink list as stale so EnableFields rebuilds it if the fit-to combo turns out
      // enabled.
      iNeedUpdateFitModes = true;
      iCB_AutoMargins.update();
      iCB_FitMargins.update();
      iCB_FixedMargins.update();
      iNE_MarginSize.update();

      EnableFields();
      // Runs after EnableFields, which may just have replaced the combo's choices through
      // updateFitModes.
      iFitMode.update();
    }
    catch (Exception e)
    {
      e.printStackTrace(); //NOPMD
    }

  }

  /**
   * Builds the fit-to choices from the ink colours common to all input files, queried from the
   * file server.
   */
  private void updateFitModes()
  {
    int fitModes = 0;
    Vector inks = null;
    try
    {

      // Inputs whose reply has no Inks entry are skipped and do not narrow the list; the first
      // reply that has one seeds the list, and the Vector it returns is edited in place.
      BG_TFileInfo[] inputs = iPSFix_TOptionsModel.getInputs();
      for( int i=0; i< inputs.length; i++)
      {
        BG_TURL url = inputs[i].GetURL();
        Hashtable ht = new Hashtable(1);
        ht.put("Inks", BG_TAnyNull.sInstance);
        ht = iFS_TProxy.Query( url, ht);
        if( ht.containsKey("Inks"))
        {
          // We have ink information. Filter out all the colors that not occur in this file.
          if( inks == null)
          {
            inks = (Vector) ht.get("Inks");
          }
          else
          {
            // Keeps an ink only if some ink in the current file has the same Color ignoring case;
            // inkCount advances only when nothing was removed, so the element shifted into the
            // freed slot is checked too. Example: first file Cyan, Magenta, Black and second file
            // black, Yellow leave only Black, spelled as in the first file.
            for (int inkCount = 0; inkCount < inks.size();)
            {
              String color = (String) ((Hashtable) inks.elementAt(inkCount)).get("Color");
              boolean found = false;
              Vector lInks = (Vector) ht.get( "Inks");
              for (int j = 0; j < lInks.size(); ++j)
              {
                String color2 = (String) ((Hashtable) lInks.elementAt(j)).get("Color");
                if( color2.equalsIgnoreCase(color)) found = true;
              }
              if( !found) inks.removeElementAt(inkCount);
              else inkCount++;
            }
          }
          // Once the intersection is empty no later file can add colours back, so the remaining
          // inputs are not queried.
          if( inks.size() == 0) break; // No colors left - so exit loop
        }
      }
      
      // Filter out all the duplicates
      if( inks != null)
      {
        // Case-insensitive duplicate removal that keeps the first occurrence of each colour; k
        // advances only when no element was removed.
        for (int inkCount = 0; inkCount < inks.size(); ++inkCount)
        {
          String color = (String) ((Hashtable) inks.elementAt( inkCount)).get("Color");
          for ( int k=inkCount+1; k < inks.size();)
          {
            if( ((String) ((Hashtable) inks.elementAt(k)).get("Color")).equalsIgnoreCase( color))
            {
              inks.removeElementAt(k);
            }
            else
            {
              k++;
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace(); //NOPMD
    }
    // Any exception above leaves inks as collected so far or null; when it is null only the
    // all-objects entry is offered.
    if( inks != null) fitModes = inks.size();
    // Slot 0 is always the all-objects entry, so with two colours the arrays have three entries,
    // and the colour names are used both as displayed names and as values.
    String[] lNames = new String[fitModes+1];
    lNames[0] = new String(Loc.translate("psfix.caption.borders.fit.allobjects"));
    Vector lValues = new Vector( fitModes+1);
    lValues.addElement("$ALL_OBJECTS");
    for ( int inkCount = 0; inkCount < fitModes; inkCount++)
    {
      lNames[inkCount + 1] = (String) ((Hashtable) inks.elementAt(inkCount)).get("Color");
      lValues.addElement(((Hashtable) inks.elementAt(inkCount)).get("Color"));
    }

    iFitMode.SetChoices( lValues, lNames);
    // Cleared only after the choices are set, so the query does not run again until the next
    // update().
    iNeedUpdateFitModes = false;
  }

  /**
   * Reloads the eight border fields from the model and sets the even/odd checkboxes from Double:
   * -1 means even only, 0 means odd only, and any other value means both.
   */
  private void updateBordersAdjust()
  {
    iNE_EvenTop.update();
    iNE_EvenBottom.update();
    iNE_EvenLeft.update();
    iNE_EvenRight.update();
    iNE_OddTop.update();
    iNE_OddBottom.update();
    iNE_OddLeft.update();
    iNE_OddRight.update();
    // Double must hold an Integer; a null value here throws.
    Integer dble = (Integer) iPSFix_TOptionsModel.getOption("Double");
    iCB_Even.setSelected(false);
    if( dble.intValue() == -1)
    {
      iCB_Even.setSelected( true);
      iCB_Odd.setSelected( false);
    }
    else if( dble.intValue() == 0)
    {
      iCB_Even.setSelected( false);
      iCB_Odd.setSelected( true);
    }
    else
    {
      iCB_Even.setSelected( true);
      iCB_Odd.setSelected( true);
    }
  }

  /**
   * Enabling cascades from the adjust checkbox: the fit combo also needs the fit radio, the move
   * controls need the move radio, and each side's fields also need their even or odd checkbox.
   */
  private void EnableFields()
  {
    iRB_FitBorders.setEnabled( iCB_AdjustBorders.isSelected());
    iRB_MoveBorders.setEnabled( iCB_AdjustBorders.isSelected());
    iRB_AutoBorders.setEnabled( iCB_AdjustBorders.isSelected());

    iFitMode.setEnabled( iCB_AdjustBorders.isSelected() && iRB_FitBorders.isSelected());

    iCB_Even.setEnabled( iCB_AdjustBorders.isSelected() && iRB_MoveBorders.isSelected());
    iCB_Odd.setEnabled( iCB_AdjustBorders.isSelected() && iRB_MoveBorders.isSelected());
    iBut_browse.setEnabled( iCB_AdjustBorders.isSelected() && iRB_MoveBorders.isSelected());
    iL_Top.setEnabled( iCB_AdjustBorders.isSelected() && iRB_MoveBorders.isSelected());
    iL_Bottom.setEnabled( iCB_AdjustBorders.isSelected() && iRB_MoveBorders.isSelected());
    iL_Right.setEnabled( iCB_AdjustBorders.isSelected() && iRB_MoveBorders.isSelected());
    iL_Left.setEnabled( iCB_AdjustBorders.isSelected() && iRB_MoveBorders.isSelected());

    iNE_EvenTop.setEnabled( iCB_Even.isSelected() && iCB_AdjustBorders.isSelected() && iRB_MoveBorders.isSelected());
    iNE_EvenLeft.setEnabled( iCB_Even.isSelected() && iCB_AdjustBorders.isSelected() && iRB_MoveBorders.isSelected());
    iNE_EvenBottom.setEnabled( iCB_Even.isSelected() && iCB_AdjustBorders.isSelected() && iRB_MoveBorders.isSelected());
    iNE_EvenRight.setEnabled( iCB_Even.isSelected() && iCB_AdjustBorders.isSelected() && iRB_MoveBorders.isSelected());
    iNE_OddTop.setEnabled( iCB_Odd.isSelected() && iCB_AdjustBorders.isSelected() && iRB_MoveBorders.isSelected());
    iNE_OddLeft.setEnabled( iCB_Odd.isSelected() && iCB_AdjustBorders.isSelected() && iRB_MoveBorders.isSelected());
    iNE_OddBottom.setEnabled( iCB_Odd.isSelected() && iCB_AdjustBorders.isSelected() && iRB_MoveBorders.isSelected());
    iNE_OddRight.setEnabled( iCB_Odd.isSelected() && iCB_AdjustBorders.isSelected() && iRB_MoveBorders.isSelected());

    // Auto margins is enabled only when the auto radio is both selected and enabled, which
    // requires the adjust checkbox to be checked.
    iCB_AutoMargins.setEnabled( iRB_AutoBorders.isSelected() && iRB_AutoBorders.isEnabled());
    // Effective auto margins disables both manual margin modes and the size field; otherwise the
    // size field follows the fixed-margin checkbox.
    boolean autoMargins = iCB_AutoMargins.isEnabled() && iCB_AutoMargins.isSelected();
    iCB_FixedMargins.setEnabled( !autoMargins);
    iCB_FitMargins.setEnabled( !autoMargins);

    if( autoMargins)
    {
      iNE_MarginSize.setEnabled( !autoMargins);
    }
    else
    {
      iNE_MarginSize.setEnabled( iCB_FixedMargins.isSelected());
    }
    // This is where the deferred ink query runs, so it only costs file-server calls while fit-to
    // is the active mode.
    if( iFitMode.isEnabled() && iNeedUpdateFitModes) updateFitModes();
  }

  /**
   * Called by the browse control when a file is chosen; the chosen URL and component name are
   * combined and loaded as a borders-adjust file.
   */
  public void OutputSpecChanged(BG_TURL aChangedURL, String aComponentName)
  {
    updateBordersAdjust( aChangedURL, aComponentName);
  }


  private void updateBordersAdjust( BG_TURL url, String aComponentName)
  {
    try
    {
      // Any failure building the child URL is printed and nothing is loaded.
      updateBordersAdjust( url.Child( aComponentName));
    }
    catch (Exception e)
    {
      e.printStackTrace(); //NOPMD
    }
  }

  private boolean updateBordersAdjust( Object lURL)
  {
    // Reads a borders adjust file and applies its values to the options
    boolean succ = true;
    try
    {
      if( lURL != null && lURL instanceof BG_TURL)
      {
        BG_TURL url = (BG_TURL) lURL;
        if( iLog_TProxy == null) {
          String iActHost = Finder.getHost();
          iLog_TProxy = new Log_TProxy(iActHost);
        }
        // The line count is fetched first so that a file too short to hold all nine values is
        // rejected before any option is written.
        Integer volume = iLog_TProxy.nrLinesUrl( url).intValue();
        // line 0 is general comment  (BordersAdjust)
        // line 1 is Double
        // line 2-5 is Odd
        // line 6-9 is Even
        if (volume.intValue() >= 10)
        {
          String line = null;
          line = iLog_TProxy.readLinesUrl(url, new BG_TUInt32(0),new BG_TUInt32(0));
          if (line.startsWith("! BordersAdjust"))
          {
            line = iLog_TProxy.readLinesUrl(url, new BG_TUInt32(1),new BG_TUInt32(1));
            // Each line loses its last character before parsing, for example "3.5" followed by a
            // line end becomes "3.5". An empty line makes substring throw, which is caught below;
            // options written before that point keep their new values.
            iPSFix_TOptionsModel.setOption("Double", Integer.valueOf(line.substring(0, line.length()-1)));
            line = iLog_TProxy.readLinesUrl(url, new BG_TUInt32(2),new BG_TUInt32(2));
            iPSFix_TOptionsModel.setOption("Odd0", Double.valueOf(line.substring(0, line.length()-1)));
            line = iLog_TProxy.readLinesUrl(url, new BG_TUInt32(3),new BG_TUInt32(3));
            iPSFix_TOptionsModel.setOption("Odd1", Double.valueOf(line.substring(0, line.length()-1)));
            line = iLog_TProxy.readLinesUrl(url, new BG_TUInt32(4),new BG_TUInt32(4));
            iPSFix_TOptionsModel.setOption("Odd2", Double.valueOf(line.substring(0, line.length()-1)));
            line = iLog_TProxy.readLinesUrl(url, new BG_TUInt32(5),new BG_TUInt32(5));
            iPSFix_TOptionsModel.setOption("Odd3", Double.valueOf(line.substring(0, line.length()-1)));
            line = iLog_TProxy.readLinesUrl(url, new BG_TUInt32(6),new BG_TUInt32(6));
            iPSFix_TOptionsModel.setOption("Even0", Double.valueOf(line.substring(0, line.length()-1)));
            line = iLog_TProxy.readLinesUrl(url, new BG_TUInt32(7),new BG_TUInt32(7));
            iPSFix_TOptionsModel.setOption("Even1", Double.valueOf(line.substring(0, line.length()-1)));
            line = iLog_TProxy.readLinesUrl(url, new BG_TUInt32(8),new BG_TUInt32(8));
            iPSFix_TOptionsModel.setOption("Even2", Double.valueOf(line.substring(0, line.length()-1)));
            line = iLog_TProxy.readLinesUrl(url, new BG_TUInt32(9),new BG_TUInt32(9));
            iPSFix_TOptionsModel.setOption("Even3", Double.valueOf(line.substring(0, line.length()-1)));
          }
          else
          {
            succ = false;
          }
        }
        else
        {
          succ = false;
        }
      }
      else
      {
        succ = false;
      }
    }
    catch (Exception e)
    {
      // Read and parse errors are printed and reported only through the return value.
      e.printStackTrace();
      succ = false;
    }
    // refresh the fields
    updateBordersAdjust();
    EnableFields();
    return succ;
  }

  public void launch()
  {
  }

  /**
   * Keeps fit margins and fixed margins mutually exclusive: turning one on writes FALSE to the
   * other option and reloads its checkbox, then recomputes enabling.
   */
  private class PSFix_PropertyChangeListener implements PropertyChangeListener
  {
    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent aPCE)
    {
      String lPropName = aPCE.getPropertyName();
      try
      {
        if (lPropName != null)
        {
          // The checkbox is reloaded from the model first, so the isSelected test sees the new
          // option value.
          if (lPropName.equals( "FitMargins"))
          {
            iCB_FitMargins.update();
            if( iCB_FitMargins.isSelected() )
            {
              iPSFix_TOptionsModel.setOption("FixedMargins", Boolean.FALSE);
              iCB_FixedMargins.update();
            }
            EnableFields();
         }
         else if (lPropName.equals( "FixedMargins"))
         {
            iCB_FixedMargins.update();
            if( iCB_FixedMargins.isSelected() )
            {
              iPSFix_TOptionsModel.setOption("FitMargins", Boolean.FALSE);
              iCB_FitMargins.update();
            }
            EnableFields();
          }
          else if (lPropName.equals( "AutoFitMargins"))
          {
            //Force a recalculation
            EnableFields();
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace(); //NOPMD
      }
    }

  }

  /**
   * Writes checkbox and radio changes back to the model and recomputes enabling after every
   * action.
   */
  private class RListener implements ActionListener
  {
    public void actionPerformed( ActionEvent aAE)
    {
      Object obj = aAE.getSource();
      if (obj == iCB_Even || obj == iCB_Odd)
      {
        // At least one side always stays checked: unchecking the only checked box checks the other
        // one instead, so unchecking Even while Odd is off leaves only Odd on.
        if (iCB_Even.isSelected() == false && iCB_Odd.isSelected() == false)
        {
          iCB_Odd.setSelected( obj == iCB_Even);
          iCB_Even.setSelected( obj == iCB_Odd);
        }

        // Encodes the sides into Double as 1 for both, -1 for even only and 0 for odd only, the
        // same codes updateBordersAdjust reads back.
        if (iCB_Even.isSelected())
        {
          if (iCB_Odd.isSelected())
          {
            iPSFix_TOptionsModel.setOption("Double", Integer.valueOf( 1));
          }
          else
          {
            iPSFix_TOptionsModel.setOption("Double", Integer.valueOf( -1));
          }
        }
        else
        {
          iPSFix_TOptionsModel.setOption("Double", Integer.valueOf( 0));
        }

      }
      else if( obj == iRB_FitBorders || obj == iRB_MoveBorders || obj == iRB_AutoBorders || obj == iCB_AdjustBorders)
      {
        // Manual radio exclusivity: the clicked radio becomes the only selected one, even if the
        // user clicked an already selected button.
        if( obj == iRB_FitBorders || obj == iRB_MoveBorders || obj == iRB_AutoBorders)
        {
          iRB_MoveBorders.setSelected( obj == iRB_MoveBorders );
          iRB_FitBorders.setSelected( obj == iRB_FitBorders );
          iRB_AutoBorders.setSelected( obj == iRB_AutoBorders );
        }
        // All four flags are written on every radio or adjust action, so the model always matches
        // the visible selection.
        iPSFix_TOptionsModel.setOption("AdjustBorders",Boolean.valueOf( iCB_AdjustBorders.isSelected()));
        iPSFix_TOptionsModel.setOption("FitBorders", Boolean.valueOf( iRB_FitBorders.isSelected()));
        iPSFix_TOptionsModel.setOption("AutoFitBorders", Boolean.valueOf( iRB_AutoBorders.isSelected()));
        iPSFix_TOptionsModel.setOption("MoveBorders", Boolean.valueOf( iRB_MoveBorders.isSelected()));
      }
      EnableFields();
    }
  }

}
