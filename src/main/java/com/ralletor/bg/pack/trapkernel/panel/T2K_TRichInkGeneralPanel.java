/*
 * Builds the general tab of the rich ink options as a Swing form. Each editor is given the shared
 * T2K_TRichInkOptionsModel and the name of one option. The options panel creates this panel and
 * titles its tab with TabCaption. Values reach the screen through update, which refreshes every
 * editor and then recomputes which corner controls are enabled. A model property listener runs the
 * same recomputation, so the corner and miter controls follow richDistance and corners. These are
 * the only two options the model flags to fire events, and only while its firing is enabled.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Defines a panel for editing the general rich ink options.
 * @see com.ralletor.bg.pack.trapkernel.panel.T2K_TRichInkOptionsPanel
 * @see com.ralletor.bg.pack.trapkernel.panel.T2K_TRichInkOptionsModel
 */

public class T2K_TRichInkGeneralPanel extends JPanel
{
    /**
     * Options model, passed in the constructor.
     */
    private T2K_TRichInkOptionsModel iModel;

    /**
     * Editor for the richDistance option, which the model registers as a Double (default 0.2); its
     * value decides whether the corner controls are enabled.
     */
    private TGC_NumericUnitEditField iRichDistance;

    //editable combo boxes for add ink
    private T2K_TEditableCombo iAddInkName1;
    /**
     * Name editors 1 to 4 map by index onto the model options addInkName1 to addInkName4, which
     * launch pairs with the matching percentages.
     */
    private T2K_TEditableCombo iAddInkName2;
    private T2K_TEditableCombo iAddInkName3;
    private T2K_TEditableCombo iAddInkName4;

    //numeric field for all 4 add ink percentages
    private TGC_NumericUnitEditField iAddInkPercentage1;
    /**
     * Percentage editors 2 to 4; the model registers their options with a default BG_TUInt32 while
     * the first one defaults to 80.
     */
    private TGC_NumericUnitEditField iAddInkPercentage2;
    private TGC_NumericUnitEditField iAddInkPercentage3;
    private TGC_NumericUnitEditField iAddInkPercentage4;

    //editable combo for to ink
    private T2K_TEditableCombo iToInkName;
    /**
     * Editor for sourceInkThreshold, registered by the model with a default of 100.
     */
    private TGC_NumericUnitEditField iToInkPercentage;

    //Corners
    private javax.swing.JLabel iCTRL_CornersLabel;
    /**
     * Shape combo for the corners option; only the entry with value 0 enables the miter ratio
     * field.
     */
    private T2K_TShapeComboBox iCTRL_Corners;

    /**
     * Label and field for miterLimit, enabled only when there is a rich distance and the corners
     * option is 0.
     */
    private javax.swing.JLabel iCTRL_MiterRatioLabel;
    private TGC_TNumericField iCTRL_MiterRatio;

    //labels
    private JLabel iRichDistanceLabel;
    /**
     * Caption shown beside the source ink threshold editor.
     */
    private JLabel iToInkLabel;

    //
    // RETURN THE TITLE -------------------------------------------------------
    //__________________________________________________________________________

    public static String TabCaption()
    {
        // Used by the options panel as the title of the tab that holds this panel.
        return Loc.translate("t2k.caption.richinktab");
    }


    /**
     * Runs on first use of the class, so the t2k translations are registered before TabCaption or
     * Build calls Loc.translate.
     */
    static
    {
        Loc.addDatabase("t2k");
    }

    //
    // CONSTRUCTORS -----------------------------------------------------------
    //__________________________________________________________________________

    public T2K_TRichInkGeneralPanel(T2K_TRichInkOptionsModel pModel) throws Exception
    {
        // The 5 pixel gaps only matter between regions; Build fills just the NORTH region.
        super(new BorderLayout(5, 5));
        iModel = pModel;
        // Registered before Build so the listener exists as soon as the panel does; it only
        // toggles enabled states and does not copy values.
        iModel.addPropertyChangeListener(new ModelListener());
        // Build only creates and lays out controls; nothing shows model values until update is
        // called.
        Build();
    }

    //
    // BUILD THE PANEL --------------------------------------------------------
    //__________________________________________________________________________

    private void Build()
    {
      //
      // THE COUPLED RICHDISTANCE CONTROLS
      //

      iRichDistance = new TGC_NumericUnitEditField(iModel,
                                                   "richDistance",
                                                   null,
                                                   new String[] {"mm", "cm", "inch"},
                                                   "mm",
                                                   true,  //iWithSliders
                                                   false); //iWithManager

      // Label placed left of the rich distance editor in the distance sub-panel.
      iRichDistanceLabel = new JLabel( Loc.translate( "t2k.caption.richink.general.richdistance" ) );

      //
      // THE COUPLED ADD INK CONTROLS
      //

      Vector vNames = new Vector(4);
      // The four ink names are offered both as the choice list and as the caption array, and all
      // five ink combos share the same list.
      String[] values = { "Cyan", "Magenta", "Yellow", "Black" };
      String[] names = values;
      vNames.addElement( "Cyan" );
      vNames.addElement( "Magenta" );
      vNames.addElement( "Yellow" );
      vNames.addElement( "Black" );
      // Each combo is bound by option name, so the ink chosen in slot 1 is stored under
      // addInkName1.
      iAddInkName1 = new T2K_TEditableCombo( iModel,
                                             "addInkName1",
                                             vNames,
                                             names );

      // Each ink combo gets its own translator instance, built with the same false argument.
      iAddInkName1.setTranslator( new T2K_TColorNameTranslator( false ) );

      // The percentage field offers only the percent unit; a value of 0 leaves this ink out of the
      // addInks table built at launch.
      iAddInkPercentage1 = new TGC_NumericUnitEditField(iModel,
                                                       "addInkPercentage1",
                                                       null,
                                                       new String[] {"percent"},
                                                       "percent");

      // Slot 2, bound to addInkName2 and addInkPercentage2 the same way as slot 1.
      iAddInkName2 = new T2K_TEditableCombo( iModel,
                                             "addInkName2",
                                             vNames,
                                             names );
      iAddInkName2.setTranslator( new T2K_TColorNameTranslator( false ) );

      iAddInkPercentage2 = new TGC_NumericUnitEditField(iModel,
                                                       "addInkPercentage2",
                                                       null,
                                                       new String[] {"percent"},
                                                       "percent");

      // Slot 3, bound to addInkName3 and addInkPercentage3.
      iAddInkName3 = new T2K_TEditableCombo( iModel,
                                             "addInkName3",
                                             vNames,
                                             names );
      iAddInkName3.setTranslator( new T2K_TColorNameTranslator( false ) );

      iAddInkPercentage3 = new TGC_NumericUnitEditField(iModel,
                                                       "addInkPercentage3",
                                                       null,
                                                       new String[] {"percent"},
                                                       "percent");

      // Slot 4, bound to addInkName4 and addInkPercentage4; launch reads slots 1 to 4 only.
      iAddInkName4 = new T2K_TEditableCombo( iModel,
                                             "addInkName4",
                                             vNames,
                                             names );
      iAddInkName4.setTranslator( new T2K_TColorNameTranslator( false ) );

      iAddInkPercentage4 = new TGC_NumericUnitEditField(iModel,
                                                       "addInkPercentage4",
                                                       null,
                                                       new String[] {"percent"},
                                                       "percent");

      //
      // THE COUPLED TO INK CONTROLS
      //

      iToInkName = new T2K_TEditableCombo( iModel,
                                           "sourceInkName",
                                           vNames,
                                           names );
      // The source ink combo uses the same name list and translator setup as the add ink combos,
      // but is bound to sourceInkName.
      iToInkName.setTranslator( new T2K_TColorNameTranslator( false ) );

      iToInkLabel = new JLabel(Loc.translate(  "t2k.caption.richink.general.mindensity" ));


      // Bound to sourceInkThreshold; it sits in row 1 of the to-ink panel, right of its label.
      iToInkPercentage = new TGC_NumericUnitEditField(iModel,
                                                      "sourceInkThreshold",
                                                      null,
                                                      new String[] {"percent"},
                                                      "percent");



      // Two by two grid: add inks top left, an empty filler top right, and the to-ink panel bottom
      // left.
      JPanel mainPanel = new JPanel( new GridBagLayout() );

      //
      // The add inks panel in the left half of main panel
      //
      JPanel addInksPanel = new JPanel( new GridBagLayout() );
      GridBagConstraints addInksConstraints = new GridBagConstraints();
      EmptyBorder aEmptyBorder = new EmptyBorder(new Insets(0,0,0,20));
      addInksPanel.setBorder( new TitledBorder(
              Loc.translate(  "t2k.caption.richink.general.richaddinks" )
                                              ) );

      // Rows 0 to 3 alternate the same two constraint sets. The name combo goes in column 0 with
      // weight 1 and horizontal fill, so it takes any extra width. The percentage field goes in
      // column 1 with weight 0 and no fill, pinned to the east edge.
      addInksConstraints.insets = new Insets( 2, 2, 2, 2 );
      addInksConstraints.gridx = 0;
      addInksConstraints.gridy = 0;
      addInksConstraints.anchor = GridBagConstraints.WEST;
      addInksConstraints.gridwidth = 1;
      addInksConstraints.weightx = 1;
      addInksConstraints.fill = GridBagConstraints.HORIZONTAL;

      addInksPanel.add( iAddInkName1, addInksConstraints );

      addInksConstraints.gridx = 1;
      addInksConstraints.gridwidth = 1;
      addInksConstraints.weightx = 0;
      addInksConstraints.anchor = GridBagConstraints.EAST;
      addInksConstraints.fill = GridBagConstraints.NONE;
      addInksPanel.add( iAddInkPercentage1, addInksConstraints );

      // Every field of the shared constraints object is reset before each add, because
      // GridBagLayout copies the constraints when add is called.
      addInksConstraints.gridx = 0;
      addInksConstraints.gridy = 1;
      addInksConstraints.gridwidth = 1;
      addInksConstraints.weightx = 1;
      addInksConstraints.anchor = GridBagConstraints.WEST;
      addInksConstraints.fill = GridBagConstraints.HORIZONTAL;
      addInksPanel.add( iAddInkName2, addInksConstraints );

      addInksConstraints.gridx = 1;
      addInksConstraints.gridwidth = 1;
      addInksConstraints.weightx = 0;
      addInksConstraints.anchor = GridBagConstraints.EAST;
      addInksConstraints.fill = GridBagConstraints.NONE;
      addInksPanel.add( iAddInkPercentage2, addInksConstraints );

      addInksConstraints.gridx = 0;
      addInksConstraints.gridy = 2;
      addInksConstraints.gridwidth = 1;
      addInksConstraints.weightx = 1;
      addInksConstraints.anchor = GridBagConstraints.WEST;
      addInksConstraints.fill = GridBagConstraints.HORIZONTAL;

      addInksPanel.add( iAddInkName3, addInksConstraints );

      addInksConstraints.gridx = 1;
      addInksConstraints.gridwidth = 1;
      addInksConstraints.weightx = 0;
      addInksConstraints.anchor = GridBagConstraints.EAST;
      addInksConstraints.fill = GridBagConstraints.NONE;
      addInksPanel.add( iAddInkPercentage3, addInksConstraints );

      addInksConstraints.gridx = 0;
      addInksConstraints.gridy = 3;
      addInksConstraints.gridwidth = 1;
      addInksConstraints.weightx = 1;
      addInksConstraints.anchor = GridBagConstraints.WEST;
      addInksConstraints.fill = GridBagConstraints.HORIZONTAL;

      addInksPanel.add( iAddInkName4, addInksConstraints );

      addInksConstraints.gridx = 1;
      addInksConstraints.gridwidth = 1;
      addInksConstraints.weightx = 0;
      addInksConstraints.anchor = GridBagConstraints.EAST;
      addInksConstraints.fill = GridBagConstraints.NONE;
      addInksPanel.add( iAddInkPercentage4, addInksConstraints );

      //
      // The distance panel in addInkPanel
      //

      JPanel distancePanel = new JPanel(  new GridBagLayout() );
      // The label sits east-anchored in column 0 and the editor in column 1 on one row.
      GridBagConstraints distanceConstraints = new GridBagConstraints();
      distanceConstraints.insets = new Insets( 2,2,2,2 );
      distanceConstraints.gridx = 0;
      distanceConstraints.gridy = 0;
      distanceConstraints.anchor = GridBagConstraints.EAST;
      distancePanel.add( iRichDistanceLabel, distanceConstraints );
      distanceConstraints.gridx = 1;
      distancePanel.add(iRichDistance,distanceConstraints);

      //
      // The corners panel in addInkPanel
      //

      Vector v = new Vector();
      // Corner values 0, 1 and 2 line up by index with the mitered, round and bevelled captions
      // and images. For example, choosing round stores BG_TUInt32(1), which disables the miter
      // field.
      v.addElement(new BG_TUInt32(0));
      v.addElement(new BG_TUInt32(1));
      v.addElement(new BG_TUInt32(2));
      String mitered = Loc.translate("t2k.caption.richink.general.corners.mitered");
      String round =  Loc.translate("t2k.caption.richink.general.corners.round");
      String bevelled =  Loc.translate("t2k.caption.richink.general.corners.bevelled");
      String[] captions = {mitered, round, bevelled };
      String[] imageList =
          {"trap_corner_miter", "trap_corner_round", "trap_corner_bevel"};

      // Bound to the corners option, whose model default is 0, the mitered entry.
      iCTRL_Corners = new T2K_TShapeComboBox( iModel,
                                              "corners",
                                              v,
                                              captions,
                                              imageList );

      iCTRL_CornersLabel = new JLabel(
          Loc.translate("t2k.caption.richink.general.corners"));

      // The label keeps its own width; the combo in column 1 gets weight 1 and horizontal fill to
      // take the rest.
      JPanel cornersPanel = new JPanel( new GridBagLayout() );
      GridBagConstraints cornersConstraints = new GridBagConstraints();
      cornersConstraints.gridy = 0;
      cornersConstraints.gridx = 0;
      cornersConstraints.insets = new Insets(2,2,2,2);
      cornersConstraints.anchor = GridBagConstraints.EAST;
      cornersPanel.add(iCTRL_CornersLabel,cornersConstraints);
      cornersConstraints.gridx = 1;
      cornersConstraints.weightx = 1;
      cornersConstraints.fill = GridBagConstraints.HORIZONTAL;
      cornersPanel.add(iCTRL_Corners,cornersConstraints);

      //
      // The miter ratio in addInkPanel
      //
      iCTRL_MiterRatioLabel=new JLabel(
          Loc.translate("t2k.caption.richink.general.miterratio"));
      // The icon stands in for a caption: the miter panel adds iconLabel and field, but not
      // iCTRL_MiterRatioLabel.
      JLabel miterIconLabel =
          new JLabel(new BG_TImageIcon("trap_miter"));
      // Bound to miterLimit, which the model registers as a BG_TUInt32 with default 4.
      iCTRL_MiterRatio = new TGC_TNumericField( iModel,
                                                "miterLimit",
                                                3,
                                                BG_TUInt32.class);
      JPanel miterPanel = new JPanel( new GridBagLayout() );
      GridBagConstraints miterConstraints = new GridBagConstraints();
      miterConstraints.gridy = 0;
      miterConstraints.gridx = 0;
      miterConstraints.anchor = GridBagConstraints.WEST;
      miterPanel.add( miterIconLabel, miterConstraints );
      miterConstraints.gridx = 1;
      Insets x = new Insets( 0, 8, 0, 0 );
      miterConstraints.insets = x;
      miterPanel.add( iCTRL_MiterRatio, miterConstraints );

      //Make sure that the widths are the same
      T2K_TUITools.sameWidth(distancePanel,cornersPanel);

      //
      //Add to the addInks panel
      //
      addInksConstraints.gridx = 0;
      // Rows 4 to 6 span both columns, below the four ink rows. The weight and fill values carried
      // over from the row 3 percentage field (weight 0, no fill) still apply.
      addInksConstraints.gridy = 4;
      addInksConstraints.gridwidth = 2;
      addInksConstraints.anchor = GridBagConstraints.EAST;
      addInksPanel.add(distancePanel,addInksConstraints);

      addInksConstraints.gridx = 0;
      addInksConstraints.gridy = 5;
      // The corners row reuses the gridwidth 2 and east anchor set for row 4.
      addInksPanel.add(cornersPanel,addInksConstraints);

      addInksConstraints.gridx = 0;
      addInksConstraints.gridy = 6;
      addInksConstraints.gridwidth = 2;
      addInksConstraints.anchor = GridBagConstraints.EAST;
      addInksPanel.add(miterPanel,addInksConstraints);

      //
      // Build the toInk panel
      //
      JPanel toInkPanel = new JPanel( new GridBagLayout() );
      // Row 0 holds the ink combo across two columns. Row 1 holds the threshold label (weight 1,
      // east-anchored, so it hugs the field) and the threshold field.
      GridBagConstraints toInkConstraints = new GridBagConstraints();
      toInkPanel.setBorder( new TitledBorder(
              Loc.translate("t2k.caption.richink.general.richtoink")
                                              ) );
      toInkConstraints.insets = new Insets( 2, 2, 2, 2 );
      toInkConstraints.gridx = 0;
      toInkConstraints.gridy = 0;
      toInkConstraints.anchor = GridBagConstraints.WEST;
      toInkConstraints.gridwidth = 2;
       toInkConstraints.fill = GridBagConstraints.HORIZONTAL;

      toInkPanel.add( iToInkName, toInkConstraints );

      toInkConstraints.gridwidth = 1;
      toInkConstraints.gridx = 0;
      toInkConstraints.gridy = 1;
      toInkConstraints.weightx = 1;
      toInkConstraints.anchor = GridBagConstraints.EAST;
      toInkConstraints.fill = GridBagConstraints.NONE;

      toInkPanel.add( iToInkLabel, toInkConstraints );

      toInkConstraints.gridx = 1;
      toInkConstraints.gridy = 1;
      toInkConstraints.weightx = 0;
      toInkConstraints.anchor = GridBagConstraints.EAST;
      toInkConstraints.fill = GridBagConstraints.NONE;

      toInkPanel.add( iToInkPercentage, toInkConstraints );

      //
      // Add both panels to main panel
      //
      GridBagConstraints mainConstraints = new GridBagConstraints();
      // Both columns get weight 1, so extra width is shared between the add inks column and the
      // filler column.
      mainConstraints.insets = new Insets(2,2,2,2);
      mainConstraints.gridx = 0;
      mainConstraints.gridy = 0;
      mainConstraints.anchor = GridBagConstraints.WEST;
      mainConstraints.fill = GridBagConstraints.HORIZONTAL;
      mainConstraints.weightx = 1;
      mainPanel.add( addInksPanel, mainConstraints );
      mainConstraints.gridx = 1;
      mainConstraints.weightx = 1;

      // empty filler of the same size as the add inks panel
      JPanel junk= new JPanel();
      // The filler copies the add inks panel's preferred size, which is read only after rows 0 to
      // 6 have been added. Column 1 therefore matches column 0, and the to-ink panel below takes
      // column 0's width instead of the full width.
      junk.setSize(addInksPanel.getPreferredSize());
      junk.setPreferredSize(addInksPanel.getPreferredSize());
      junk.setMinimumSize(addInksPanel.getPreferredSize());
      mainPanel.add( junk, mainConstraints );
      mainConstraints.gridx = 0;
      mainConstraints.gridy = 1;
      mainConstraints.weightx = 1;
      mainPanel.add( toInkPanel, mainConstraints );
      // In NORTH, the form keeps its preferred height and is not stretched vertically.
      add(mainPanel,BorderLayout.NORTH);
    }

    //
    // FROM MODEL TO GUI ------------------------------------------------------
    //__________________________________________________________________________

    public void update()
    {
        // Every editor is refreshed before checkEnabledControls, so the enabled state is computed
        // from the values just loaded. An exception stops the remaining refreshes and is only
        // printed.
        try
        {
          //Update the add inks lists
          iAddInkName1.update();
          iAddInkName2.update();
          iAddInkName3.update();
          iAddInkName4.update();

          iAddInkPercentage1.update();
          iAddInkPercentage2.update();
          iAddInkPercentage3.update();
          iAddInkPercentage4.update();

          //
          // THE COUPLED RICHDISTANCE CONTROLS
          //
          iRichDistance.update();

          //
          //The toink stuff
          //
          iToInkName.update();
          iToInkPercentage.update();

          //
          //The corner info
          //
          iCTRL_Corners.update();
          iCTRL_MiterRatio.update();

          //now update the enabled state of the controls
          checkEnabledControls();
        }
        catch( Exception exc )
        {
          exc.printStackTrace();
        }
    } // update


    //
    // DETECT MODEL CHANGES ---------------------------------------------------
    //__________________________________________________________________________

    private class ModelListener implements PropertyChangeListener
    {
      /**
       * Any property change event from the model triggers a recheck, whatever option name it
       * carries.
       */
      public void propertyChange( PropertyChangeEvent event )
      {
        //now update the enabled state of the controls
        checkEnabledControls();
      }
    } // ModelListener

    /**
     * Reads richDistance as a Double and corners as a BG_TUInt32. The model's update converts
     * these two options to those types when it loads the options, and these casts rely on that.
     */
    private void checkEnabledControls()
    {
      //the corner controls only apply when there is a rich distance
      double dist = ( ( Double ) iModel.getOption(
          "richDistance" ) ).doubleValue();
      // Distances below 0.00001 count as no distance, so all three corner controls are disabled.
      // The default of 0.2 passes this test and enables them.
      if( dist < 0.00001 )
      {
        iCTRL_CornersLabel.setEnabled(false);
        iCTRL_Corners.setEnabled(false);
        iCTRL_MiterRatio.setEnabled(false);
      }
      else
      {
        iCTRL_CornersLabel.setEnabled(true);
        iCTRL_Corners.setEnabled(true);
        BG_TUInt32 corners = (BG_TUInt32)iModel.getOption(
                                   "corners");
        // Only mitered corners (value 0) use a miter limit. With the defaults (distance 0.2,
        // corners 0) the field is enabled; round (1) or bevelled (2) disables it.
        iCTRL_MiterRatio.setEnabled(corners.intValue() == 0);
      }
    }

}// class T2K_TRichInkGeneralPanel
