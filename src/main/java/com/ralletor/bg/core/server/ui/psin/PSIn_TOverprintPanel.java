/*
 * Builds a Swing panel that edits the overprint options held in a psin_toptionsmodel and keeps the
 * two in step. The constructor creates captioned combo boxes and a check box and lays them out.
 * update() copies option values from the model into the iOverprint_ fields and the controls, and
 * setOptionsEnabled() decides which controls are usable from the input file type, the ForceFlatten
 * option and the strict-behaviour choice. User edits flow back to model.setOption through
 * CheckBoxListener and ComboBoxListener, and for the default paint mode through
 * CoB_defaultModel.setSelectedItem. ModelListener re-runs the enabling whenever ForceFlatten
 * changes.
 */
package com.ralletor.bg.core.server.ui.psin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public
  class
    PSIn_TOverprintPanel
    extends JPanel
{

	/*** instance attributes ***/
private psin_toptionsmodel                      iModel                        ;

	/**
	 * Kept as fields so that setOptionsEnabled and ComboBoxListener can grey out each caption
	 * together with its combo box.
	 */
	JLabel iL_StrictOverprintBehaviour     ;
	JLabel iL_DefaultPaintMode             ;
	JLabel iL_PureBlackPaintMode           ;
	JLabel iL_RichBlackPaintMode           ;
	JLabel iL_WhitePaintMode               ;

  /**
   * Items are added in the order never, always, PDF-only, and the selected index itself is stored
   * as the StrictPaintMode option.
   */
  JComboBox iCoB_StrictOverprintBehaviour;

  /**
   * Checked means InitialOverprintMode 1 and unchecked means 0.
   */
  JCheckBox iCB_OverprintingDefault;

  /**
   * Uses CoB_defaultModel, whose list order differs from the DefaultPaintMode option values, so
   * this combo box gets no action listener and its model writes the option instead.
   */
  JComboBox iCoB_DefaultPaintMode  ;
  /**
   * For these three the selected index is stored unchanged as the option value.
   */
  JComboBox iCoB_PureBlackPaintMode;
  JComboBox iCoB_RichBlackPaintMode;
  JComboBox iCoB_WhitePaintMode    ;

    /**
     * Last value read from or written to each option; setOptionsEnabled reads
     * iOverprint_StrictOverprintBehaviour, so it must be current before that call.
     */
    int iOverprint_StrictOverprintBehaviour;
    int iOverprint_OverprintingDefault;
    int iOverprint_DefaultPaintMode;
    int iOverprint_PureBlackPaintMode;
    int iOverprint_RichBlackPaintMode;
    int iOverprint_WhitePaintMode;

  /**
   * One instance of each listener serves all controls, and each tells its sources apart by object
   * identity.
   */
  CheckBoxListener iCB_listener = new CheckBoxListener();
  ComboBoxListener iCoB_listener = new ComboBoxListener();

	/*** constructors ***/
public
  PSIn_TOverprintPanel
	(
		TGF_TAbstractOptionsModel                    aModel
	)
	{
		// A model of any other type makes this cast throw, so the panel cannot be built for it.
		this.iModel = (psin_toptionsmodel)aModel;
		// Registered once for the panel's lifetime; it reacts only to ForceFlatten changes.
		iModel.addPropertyChangeListener( new ModelListener() );

		/***	Construct panel ***/
		iL_StrictOverprintBehaviour  = new JLabel(Loc.translate("psin.overprint.caption.CB_StrictOverprintBehaviour"));
    iL_StrictOverprintBehaviour.setHorizontalAlignment(JLabel.RIGHT);
		iL_DefaultPaintMode          = new JLabel(Loc.translate("psin.overprint.caption.L_DefaultPaintMode"         ));
    iL_DefaultPaintMode.setHorizontalAlignment(JLabel.RIGHT);
		iL_PureBlackPaintMode        = new JLabel(Loc.translate("psin.overprint.caption.L_PureBlackPaintMode"       ));
    iL_PureBlackPaintMode.setHorizontalAlignment(JLabel.RIGHT);
		iL_RichBlackPaintMode        = new JLabel(Loc.translate("psin.overprint.caption.L_RichBlackPaintMode"       ));
    iL_RichBlackPaintMode.setHorizontalAlignment(JLabel.RIGHT);
		iL_WhitePaintMode            = new JLabel(Loc.translate("psin.overprint.caption.L_WhitePaintMode"           ));
    iL_WhitePaintMode.setHorizontalAlignment(JLabel.RIGHT);

    // Each listener is attached only after the items are added, so the automatic selection of the
    // first item added to an empty combo box does not trigger a write to the model.
    iCoB_StrictOverprintBehaviour = new JComboBox();
    iCoB_StrictOverprintBehaviour.addItem(Loc.translate("psin.overprint.caption.NeverStrictOverprintBehaviour"));
    iCoB_StrictOverprintBehaviour.addItem(Loc.translate("psin.overprint.caption.AlwaysStrictOverprintBehaviour"));
    iCoB_StrictOverprintBehaviour.addItem(Loc.translate("psin.overprint.caption.OnlyStrictOverprintBehaviourForPDF"));
    iCoB_StrictOverprintBehaviour.addActionListener(iCoB_listener);

    iCB_OverprintingDefault = new JCheckBox(Loc.translate("psin.overprint.caption.CB_OverprintingDefault"));
    iCB_OverprintingDefault.addItemListener(iCB_listener);

    // Selection changes reach the model through CoB_defaultModel.setSelectedItem rather than
    // through a listener.
    iCoB_DefaultPaintMode = new JComboBox( new CoB_defaultModel() );
    iCoB_DefaultPaintMode.setRenderer( new CoB_defaultRenderer(iCoB_DefaultPaintMode) );

    iCoB_PureBlackPaintMode = new JComboBox();
    // The option value equals the item index, so these four captions must stay in this order; the
    // same holds for the rich-black and white lists.
    iCoB_PureBlackPaintMode.addItem(Loc.translate("psin.overprint.caption.CoB_PureBlackPaintMode_Default"));
    iCoB_PureBlackPaintMode.addItem(Loc.translate("psin.overprint.caption.CoB_PureBlackPaintMode_ForceOverprint"));
    iCoB_PureBlackPaintMode.addItem(Loc.translate("psin.overprint.caption.CoB_PureBlackPaintMode_ForcePsOverprint"));
    iCoB_PureBlackPaintMode.addItem(Loc.translate("psin.overprint.caption.CoB_PureBlackPaintMode_ForceBgOverprint"));
    iCoB_PureBlackPaintMode.addActionListener(iCoB_listener);

    iCoB_RichBlackPaintMode = new JComboBox();
    iCoB_RichBlackPaintMode.addItem(Loc.translate("psin.overprint.caption.CoB_RichBlackPaintMode_Default"));
    iCoB_RichBlackPaintMode.addItem(Loc.translate("psin.overprint.caption.CoB_RichBlackPaintMode_ForceOverprint"));
    iCoB_RichBlackPaintMode.addItem(Loc.translate("psin.overprint.caption.CoB_RichBlackPaintMode_ForcePsOverprint"));
    iCoB_RichBlackPaintMode.addItem(Loc.translate("psin.overprint.caption.CoB_RichBlackPaintMode_ForceBgOverprint"));
    iCoB_RichBlackPaintMode.addActionListener(iCoB_listener);

    iCoB_WhitePaintMode = new JComboBox();
    iCoB_WhitePaintMode.addItem(Loc.translate("psin.overprint.caption.CoB_WhitePaintMode_KeepPsOverprint"));
    iCoB_WhitePaintMode.addItem(Loc.translate("psin.overprint.caption.CoB_WhitePaintMode_Opaque"));
    iCoB_WhitePaintMode.addActionListener(iCoB_listener);

    layoutonpanel();
	}

	private
  void
    layoutonpanel
  ()
  {
    // The outer GridBag panel sits in this JPanel's default layout and holds the strict-behaviour
    // row above the bordered panel1 that carries all other controls.
    GridBagLayout layout = new GridBagLayout();
      JPanel panel = new JPanel(layout);
    add(panel);

    GridBagLayout layout1 = new GridBagLayout();
      JPanel panel1 = new JPanel(layout1);
      panel1.setBorder( BorderFactory.createEtchedBorder() );

    // panel layout
    GridBagConstraints panel_gbc = new GridBagConstraints();
    // Weight 1 with horizontal fill lets the combo boxes and captions widen with the panel, all
    // anchored top-left.
    panel_gbc.weightx = 1;
    panel_gbc.weighty = 1;
    panel_gbc.fill    = GridBagConstraints.HORIZONTAL;
    panel_gbc.anchor  = GridBagConstraints.NORTHWEST;
    panel_gbc.insets  = new Insets(3,5,3,1);
  // panel1 layout
  GridBagConstraints panel1_gbc = new GridBagConstraints();
  panel1_gbc.weightx = 1;
  panel1_gbc.weighty = 1;
  panel1_gbc.fill    = GridBagConstraints.HORIZONTAL;
  panel1_gbc.anchor  = GridBagConstraints.NORTHWEST;
  panel1_gbc.insets  = new Insets(3,5,3,1);
  // add components on panel
    panel_gbc.gridx = 0;
    panel_gbc.gridy = 0;
    panel_gbc.gridwidth = 1;
    layout.setConstraints(iL_StrictOverprintBehaviour, panel_gbc);
      panel.add(iL_StrictOverprintBehaviour);
    panel_gbc.gridx = 1;
    panel_gbc.gridy = 0;
    panel_gbc.gridwidth = 1;
    layout.setConstraints(iCoB_StrictOverprintBehaviour, panel_gbc);
      panel.add(iCoB_StrictOverprintBehaviour);

  // add components on panel1
    panel1_gbc.gridx = 0;
    // panel1 rows start at 1; GridBagLayout gives the empty row 0 no height, so the numbers only
    // fix the order.
    panel1_gbc.gridy = 1;
    // The check box spans both the caption and combo-box columns.
    panel1_gbc.gridwidth = 2;
    layout1.setConstraints(iCB_OverprintingDefault, panel1_gbc);
      panel1.add(iCB_OverprintingDefault);

    panel1_gbc.gridx = 0;
    panel1_gbc.gridy = 2;
    // From here on, gridwidth stays 1 for every later row because the reused constraints object
    // keeps it.
    panel1_gbc.gridwidth = 1;
    layout1.setConstraints(iL_DefaultPaintMode, panel1_gbc);
      panel1.add(iL_DefaultPaintMode);
    panel1_gbc.gridx = 1;
    panel1_gbc.gridy = 2;
    layout1.setConstraints(iCoB_DefaultPaintMode, panel1_gbc);
      panel1.add(iCoB_DefaultPaintMode);

    panel1_gbc.gridx = 0;
    panel1_gbc.gridy = 3;
    layout1.setConstraints(iL_PureBlackPaintMode, panel1_gbc);
      panel1.add(iL_PureBlackPaintMode);
    panel1_gbc.gridx = 1;
    panel1_gbc.gridy = 3;
    layout1.setConstraints(iCoB_PureBlackPaintMode, panel1_gbc);
      panel1.add(iCoB_PureBlackPaintMode);

    panel1_gbc.gridx = 0;
    panel1_gbc.gridy = 4;
    layout1.setConstraints(iL_RichBlackPaintMode, panel1_gbc);
      panel1.add(iL_RichBlackPaintMode);
    panel1_gbc.gridx = 1;
    panel1_gbc.gridy = 4;
    layout1.setConstraints(iCoB_RichBlackPaintMode, panel1_gbc);
      panel1.add(iCoB_RichBlackPaintMode);

    panel1_gbc.gridx = 0;
    panel1_gbc.gridy = 5;
    layout1.setConstraints(iL_WhitePaintMode, panel1_gbc);
      panel1.add(iL_WhitePaintMode);
    panel1_gbc.gridx = 1;
    panel1_gbc.gridy = 5;
    layout1.setConstraints(iCoB_WhitePaintMode, panel1_gbc);
      panel1.add(iCoB_WhitePaintMode);

    panel_gbc.gridx = 0;
    panel_gbc.gridy = 1;
    // panel1 spans both columns of the outer grid, directly under the strict-behaviour row.
    panel_gbc.gridwidth = 2;
    layout.setConstraints(panel1, panel_gbc);
      panel.add(panel1);

  } // layoutonpanel()

  /**
	 *  Load the overprint options from the model into the
	 *  controls on the panel.
	 */
public
  void
    update
	()
	{
		// An exception escaping the inner tries, such as a null returned for one of the four
		// paint-mode options below, silently ends update, and setOptionsEnabled is then skipped.
		try
    {
      // getting the input file type.
      int filetype = 4;
      // The file type stays 4 when there is no model or the query throws; only the value 5 changes
      // behaviour in this class.
      try { if (iModel != null) {filetype = iModel.getInputFileType();}}
        catch (Exception e) {}

      try
      {
        BG_TUInt32 optval = (BG_TUInt32)iModel.getOption("StrictPaintMode");
        // A null option leaves the field at its previous value, which is 0 before the first
        // update.
        if (optval != null) {iOverprint_StrictOverprintBehaviour = optval.intValue();}
      }
      catch (Exception e)
      {
        iOverprint_StrictOverprintBehaviour =                        // set StrictOverprintBehaviour to "always" for input file type 5
                 ( filetype == 5 ? 1 : 0 );
      }
      try
      {                                                             // get OverprintingDefault value
        BG_TUInt32 optval = (BG_TUInt32)iModel.getOption("InitialOverprintMode");
        if (optval != null) {iOverprint_OverprintingDefault = optval.intValue();}
      }
      catch (Exception e)
      {
        iOverprint_OverprintingDefault = 1;                          // set OverprintingDefault default to "true"
      }

    // setSelectedIndex fires the combo box's action event, so ComboBoxListener writes the index
    // back and a fallback chosen above becomes the stored option once the model has options. The
    // check box's item listener does the same, but only when its state actually changes.
    iCoB_StrictOverprintBehaviour.setSelectedIndex(iOverprint_StrictOverprintBehaviour);
    iCB_OverprintingDefault.setSelected((iOverprint_OverprintingDefault == 1));
      // Unlike the two options above, these have no fallback: a null or non-BG_TUInt32 value
      // throws straight to the outer catch.
      iOverprint_DefaultPaintMode = ((BG_TUInt32)iModel.getOption("DefaultPaintMode")).intValue();
      iOverprint_PureBlackPaintMode = ((BG_TUInt32)iModel.getOption("PureBlackPaintMode")).intValue();
      iOverprint_RichBlackPaintMode = ((BG_TUInt32)iModel.getOption("RichBlackPaintMode")).intValue();
      iOverprint_WhitePaintMode = ((BG_TUInt32)iModel.getOption("WhitePaintMode")).intValue();

    // set up the correct list selection according to value of option
    if (iOverprint_DefaultPaintMode == 0x00000000)
      iCoB_DefaultPaintMode.setSelectedIndex(0);
    else if (iOverprint_DefaultPaintMode == 0x00000001)
      iCoB_DefaultPaintMode.setSelectedIndex(2);
    else if (iOverprint_DefaultPaintMode == 0x00000002)
      iCoB_DefaultPaintMode.setSelectedIndex(1);

    // A value outside the list, such as 4 for the four-item pure-black list, makes
    // setSelectedIndex throw and ends update in the outer catch.
    iCoB_PureBlackPaintMode.setSelectedIndex(iOverprint_PureBlackPaintMode);
    iCoB_RichBlackPaintMode.setSelectedIndex(iOverprint_RichBlackPaintMode);
    iCoB_WhitePaintMode.setSelectedIndex(iOverprint_WhitePaintMode);

    // Runs last so that the enabling reflects the strict-behaviour value just loaded.
    setOptionsEnabled();

  } catch (Exception e) {}

  } // update();

  /**
   * Recomputes which controls are usable; called from update and from ModelListener.
   */
  public
    void
      setOptionsEnabled()
    {
      // getting the input file type.
      int filetype = 4;
      try { if (iModel != null) {filetype = iModel.getInputFileType();}}
        catch (Exception e) {}

       int forceFlatten;
       try{forceFlatten = ((BG_TUInt32) iModel.getOption("ForceFlatten")).intValue();}
       catch (Exception e)
        {
           // When ForceFlatten cannot be read, the file type is also reset to 4, so enabled comes
           // out true.
           forceFlatten = (new BG_TUInt32(0L)).intValue();
           filetype = 4;
        }

      // Only file type 5 with ForceFlatten 0 disables everything; for example, type 5 with
      // ForceFlatten 1, or type 4 with any ForceFlatten, leaves enabled true.
      boolean enabled = (forceFlatten != 0)
                        ||
                        (filetype    != 5);

      iCoB_StrictOverprintBehaviour.setEnabled(enabled);
      // The check box also needs strict behaviour other than never, index 0.
      iCB_OverprintingDefault.setEnabled(enabled & (iOverprint_StrictOverprintBehaviour != 0));

      // The paint-mode rows go grey when strict behaviour is always, index 1; with never or
      // PDF-only they follow the file-type result.
      enabled &= iOverprint_StrictOverprintBehaviour != 1;
      iL_DefaultPaintMode   .setEnabled(enabled);
      iCoB_DefaultPaintMode .setEnabled(enabled);
      iL_PureBlackPaintMode .setEnabled(enabled);
      iCoB_PureBlackPaintMode.setEnabled(enabled);
      iL_RichBlackPaintMode .setEnabled(enabled);
      iCoB_RichBlackPaintMode.setEnabled(enabled);
      iL_WhitePaintMode     .setEnabled(enabled);
      iCoB_WhitePaintMode   .setEnabled(enabled);
    } // setOptionsEnabled()

  public
    void
      launch()
    {

    } // launch();

  public
    void
      print()
    {

    } // print();

	/*** inner classes ***/

  public
  class
    ModelListener
    implements
      PropertyChangeListener
  {

    public
      void
        propertyChange( PropertyChangeEvent aPropertyChange )
      {
        String name = aPropertyChange.getPropertyName();
        try
        {
          // A null property name throws here and the exception is only printed; changes to any
          // other option are ignored.
          if (name.equals("ForceFlatten"))
          {  setOptionsEnabled();
          }
        } catch (Exception e) {e.printStackTrace();}

      } // propertyChange()

  } // class ModelListener implements PropertyChangeListener

  class
    CheckBoxListener
    implements
      ItemListener
  {

    public
      void
        itemStateChanged ( ItemEvent aItemEvent )
      {
        try
        {
          // Nothing is written while the model has no options loaded, which also covers events
          // fired during construction.
          if (iModel.getOptions() == null) {return;}
          if ( aItemEvent.getItemSelectable() == iCB_OverprintingDefault )
          {
            iOverprint_OverprintingDefault = (iCB_OverprintingDefault.isSelected() ? 1 : 0);
            iModel.setOption("InitialOverprintMode", new BG_TUInt32(iOverprint_OverprintingDefault));
            // Setting the same state again fires no further item event, because the state does not
            // change.
            iCB_OverprintingDefault.setSelected( iOverprint_OverprintingDefault == 1 );
          }
        } catch (Exception e) {}
      } // itemStateChanged()

  } // class CheckBoxListener implements ItemListener

  class
    ComboBoxListener
    implements
      ActionListener
  {

    public
      void
        actionPerformed( ActionEvent aActionEvent )
      {
        try
        {
          if (iModel.getOptions() == null) {return;}
          Object object = aActionEvent.getSource();
          if (object == iCoB_StrictOverprintBehaviour)
          {
            iOverprint_StrictOverprintBehaviour = iCoB_StrictOverprintBehaviour.getSelectedIndex();
            iModel.setOption("StrictPaintMode", new BG_TUInt32(iOverprint_StrictOverprintBehaviour));
            // Unlike setOptionsEnabled, this enabling looks only at the new index and not at the
            // file type or ForceFlatten.
            iCB_OverprintingDefault.setEnabled(iOverprint_StrictOverprintBehaviour != 0);
            iL_DefaultPaintMode   .setEnabled(iOverprint_StrictOverprintBehaviour != 1);
            iCoB_DefaultPaintMode .setEnabled(iOverprint_StrictOverprintBehaviour != 1);
            iL_PureBlackPaintMode .setEnabled(iOverprint_StrictOverprintBehaviour != 1);
            iCoB_PureBlackPaintMode.setEnabled(iOverprint_StrictOverprintBehaviour != 1);
            iL_RichBlackPaintMode .setEnabled(iOverprint_StrictOverprintBehaviour != 1);
            iCoB_RichBlackPaintMode.setEnabled(iOverprint_StrictOverprintBehaviour != 1);
            iL_WhitePaintMode     .setEnabled(iOverprint_StrictOverprintBehaviour != 1);
            iCoB_WhitePaintMode   .setEnabled(iOverprint_StrictOverprintBehaviour != 1);
          }
          // A plain if is enough here because the event source can match at most one combo box.
          if (object == iCoB_PureBlackPaintMode)
          {
            iOverprint_PureBlackPaintMode = iCoB_PureBlackPaintMode.getSelectedIndex();
            iModel.setOption("PureBlackPaintMode", new BG_TUInt32(iOverprint_PureBlackPaintMode));
          }
          else if (object == iCoB_RichBlackPaintMode)
          {
            iOverprint_RichBlackPaintMode = iCoB_RichBlackPaintMode.getSelectedIndex();
            iModel.setOption("RichBlackPaintMode", new BG_TUInt32(iOverprint_RichBlackPaintMode));
          }
          else if (object == iCoB_WhitePaintMode)
          {
            iOverprint_WhitePaintMode = iCoB_WhitePaintMode.getSelectedIndex();
            iModel.setOption("WhitePaintMode", new BG_TUInt32(iOverprint_WhitePaintMode));
          }
        } catch (Exception e) {}

      } // actionPerformed()

  } // class ComboBoxListener implements ActionListener

  /**
   * Combo-box model whose items are Hashtables holding a title and an image; selecting an item
   * writes DefaultPaintMode directly to the model.
   */
  class
    CoB_defaultModel
    extends
      AbstractListModel
    implements
      ComboBoxModel
  {

    /**
     * Holds whatever was last passed to setSelectedItem, which is normally one of the cached
     * entries.
     */
    Object currentValue;
    BG_TImageIcon[] images = new BG_TImageIcon[3];
    String[]        titles = new String[3];
    /**
     * Entries are built lazily, one per index, so getElementAt returns the same object each time
     * and setSelectedItem can match against it.
     */
    Hashtable[]     cache;

    public
      CoB_defaultModel()
      {
        images[0] = new BG_TImageIcon("overprint_opaque"      );
        images[1] = new BG_TImageIcon("overprint_barco"       );
        images[2] = new BG_TImageIcon("overprint_postscript");
        titles[0] = Loc.translate("psin.overprint.caption.CoB_DefaultPaintMode_Opaque"     );
        titles[1] = Loc.translate("psin.overprint.caption.CoB_DefaultPaintMode_BgOverprint");
        titles[2] = Loc.translate("psin.overprint.caption.CoB_DefaultPaintMode_PsOverprint");
        // Sized from getSize, so the images and titles arrays must match its fixed count of 3.
        cache = new Hashtable[ getSize() ];
      }

    public
      void
        setSelectedItem( Object aItem )
      {
        if (iModel == null) {return;}
        // An item that matches no cached entry, for example before any entry has been built,
        // leaves iOverprint_DefaultPaintMode unchanged, and that old value is written again.
        currentValue =        aItem;
        // list positions 1 and 2 map to option values 2 and 1
        if (aItem.equals(cache[0]))
          iOverprint_DefaultPaintMode = 0x00000000;
        else if (aItem.equals(cache[1]))
          iOverprint_DefaultPaintMode = 0x00000002;
        else if (aItem.equals(cache[2]))
          iOverprint_DefaultPaintMode = 0x00000001;
        iModel.setOption("DefaultPaintMode", new BG_TUInt32(iOverprint_DefaultPaintMode));
      } // setSelectedItem();

    public
      Object
        getSelectedItem()
      {
        return currentValue;
      } // getSelectedItem();

    public
      int
        getSize()
      {
        // Fixed at three, matching the images, titles and cache arrays; a larger value would index
        // past them.
        return 3;
      } // getSize();

    public
      Object
        getElementAt( int aIndex )
      {
        // Reusing the cached Hashtable means later calls return the identical object, which
        // JComboBox compares against the current selection.
        if (cache[aIndex] != null) {return cache[aIndex];}
        Hashtable newentry = new Hashtable();
          newentry.put("title", titles[aIndex]);
          newentry.put("image", images[aIndex]);
        cache[aIndex] = newentry;
        return newentry;
      } // getElementAt();

  } // class CoB_defaultModel extends AbstractListModel implements ComboBoxModel

  class
    CoB_defaultRenderer
    extends
      JLabel
    implements
      ListCellRenderer
  {

    JComboBox combobox = null;

    public
      CoB_defaultRenderer( JComboBox aParent )
      {
        // Stores the owning combo box; the rendering below does not read it.
        this.combobox = aParent;
        // Opaque by default so that the selection background colours are painted; the
        // look-and-feel check below can override this per cell.
        setOpaque( true );
      }

    public
      Component
        getListCellRendererComponent
        ( JList    aList
        , Object   aValue
        , int      aIndex
        , boolean  aIsSelected
        , boolean  aCellHasFocus
        )
      {

        // Values are the Hashtables built by CoB_defaultModel; any other type makes this cast
        // throw.
        Hashtable entry = (Hashtable)aValue;

        // Under the CDE/Motif look and feel the combo box's own display
        // cell (index -1) is rendered non-opaque.
        setOpaque
          (
            !( UIManager.getLookAndFeel().getName().equals("CDE/Motif") &&
               aIndex == -1
             )
          );

        // A null value, as for the display cell when nothing is selected, clears the text and
        // icon.
        if         (aValue == null         ) {
         /* no items available       */ setText(""); setIcon(null);
        } else if  ( aIsSelected           ) {
                     // Colours come from the current look and feel's combo-box keys, so this cell
                     // matches the plain combo boxes on the panel.
                     setBackground( UIManager.getColor("ComboBox.selectionBackground") );
                     setForeground( UIManager.getColor("ComboBox.selectionForeground") );
      } else                                 {
                     setBackground( UIManager.getColor("ComboBox.background")          );
                     setForeground( UIManager.getColor("ComboBox.foreground")          );
      }

        if (entry != null)
        {
          // Icon and caption come from the entry's image and title keys, as filled in by
          // CoB_defaultModel.getElementAt.
          setIcon ( (BG_TImageIcon)entry.get("image") );
          setText ( (String)entry.get("title") );
        }

        // The same JLabel is reconfigured and returned for every cell, so no state from one call
        // may be relied on in the next.
        return this;

      } // getListCellRendererComponent()

  } // class CoB_defaultRenderer extends JLabel implements ListCellRenderer

} // class PSIn_TOverprintPanel
