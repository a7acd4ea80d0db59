/*
 * Lets the user pick one target profile of a chosen kind and returns it as a PS_TDataFile. At
 * construction, collectProfiles fetches the profile names from the setup once and sorts them by
 * file suffix into three cached lists. Changing the type combo box triggers actionPerformed, which
 * refills the visible list from the cached list of that type. getPickedProfile combines the list
 * selection with the combo's current type. The list shows nothing until the combo has fired at
 * least one action event.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_MeasuredDataElement.PS_AutoMeasuredDataTypes;
import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

class PS_TProfilePickerPanel extends JPanel implements ActionListener
  {
  
    /**
     * Kinds of profile offered in the combo box; each maps to one cached list and one
     * measured-data type.
     */
    enum EProfileTypes {ESKO, ICC, CHAR};
  
    /**
     * Combo box entry pairing a type with its translated display name; equality looks only at the
     * type, so an instance with an empty name can stand in when selecting the matching entry.
     */
    private class CProfileType 
      {
      private EProfileTypes  mID;
      private String         mName;
      
      public CProfileType( EProfileTypes pID, String pName )
        {
        mID = pID;
        mName = pName;
        }
      
      @Override
      public boolean equals(Object obj) 
        {
        EProfileTypes vID;
        // A bare enum constant is accepted too, so an entry equals the constant it carries.
        if ( obj instanceof EProfileTypes )
          vID = (EProfileTypes)obj;
        else if ( obj instanceof CProfileType )
          vID = ((CProfileType)obj).getID();
        else
          return false;
        
        return (vID == getID());
        }

      @Override
      public String toString() 
        {
        return mName;
        }

      public EProfileTypes getID() 
        {
        return mID;
        }
      }
    
  private PSC_ISetup                               mSetup;
  
  private JComboBox<CProfileType>                  mProfileTypeCombo;

  private DefaultListModel<String>                 mProfilesModel;
  private JList<String>                            mProfilesList;
  
  private boolean                                  mIncludeNone;
  
  /**
   * Initialised empty so actionPerformed can iterate them even if collectProfiles found no
   * profiles and left them untouched.
   */
  private Vector<String>                           mTargetProfilesList_esko = new Vector<String>();
  private Vector<String>                           mTargetProfilesList_icc  = new Vector<String>();
  private Vector<String>                           mTargetProfilesList_char = new Vector<String>();
  
  
  public PS_TProfilePickerPanel( PSC_ISetup pSetup )
    {
    this( pSetup, null, false, false );
    }
  
  public PS_TProfilePickerPanel( PSC_ISetup pSetup, String pDefault )
    {
    this( pSetup, pDefault, true, true );
    }

  public PS_TProfilePickerPanel( PSC_ISetup pSetup, String pDefault, boolean allTypes, boolean includeNone )
    {
    super();
    mSetup = pSetup;
    mIncludeNone = includeNone;
    mProfilesModel = new DefaultListModel<String>();
    mProfilesList = new JList<String>( mProfilesModel );
    mProfilesList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    
    Vector<CProfileType> list = new Vector<CProfileType>();
    if ( allTypes )
      {
      list.add( new CProfileType( EProfileTypes.ESKO, Loc.translate( "dgceditor.measure.cgats_ProfileTypes.esko") ) );
      list.add( new CProfileType( EProfileTypes.ICC,  Loc.translate( "dgceditor.measure.cgats_ProfileTypes.icc") ) );
      list.add( new CProfileType( EProfileTypes.CHAR, Loc.translate( "dgceditor.measure.cgats_ProfileTypes.char") ) );
      }
    else
      {
      list.add( new CProfileType( EProfileTypes.ESKO, Loc.translate( "dgceditor.measure.cgats_ProfileTypes.esko") ) );
      list.add( new CProfileType( EProfileTypes.ICC,  Loc.translate( "dgceditor.measure.cgats_ProfileTypes.icc") ) );
      }
    mProfileTypeCombo = new JComboBox<CProfileType>( list );
    mProfileTypeCombo.addActionListener( this );
    
    setLayout( new BorderLayout(5,5) );
    JPanel panel = new JPanel(new FlowLayout( FlowLayout.LEFT, 5, 0 ) );
    panel.add ( new JLabel(Loc.translate( "dgceditor.measure.cgats_ProfileTypes.label") ) );
    panel.add ( mProfileTypeCombo );
    add( panel,                             BorderLayout.NORTH  );
    add( new JScrollPane( mProfilesList ),  BorderLayout.CENTER );
    
    // Runs after the combo exists; when the setup has no profiles, the preselection is skipped and
    // the list stays empty.
    int num = collectProfiles();
    if ( num > 0 )
      {
      EProfileTypes     preselected = EProfileTypes.ESKO;
      if ( pDefault != null )
        {
        // Uses the same suffix rule as collectProfiles: "curve.ICC" preselects ICC, "data.txt"
        // CHAR, anything else stays ESKO.
        if ( pDefault.endsWith( ".icc" ) || pDefault.endsWith( ".ICC" ) )
          preselected = EProfileTypes.ICC;
        else if ( pDefault.endsWith( ".txt" ) || pDefault.endsWith( ".TXT" ) )
          preselected = EProfileTypes.CHAR;
        }
      // JComboBox matches this against its items through equals, which compares IDs only, and the
      // action event it fires makes actionPerformed fill the list for that type.
      mProfileTypeCombo.setSelectedItem( new CProfileType(preselected, "") );
      }
    }

  public PS_TDataFile getPickedProfile()
    {
    List<String> selected = mProfilesList.getSelectedValuesList();
    // Single-selection mode allows at most one value; an empty selection yields null rather than a
    // data file.
    if ( selected == null || selected.size() < 1 )
      return null;
    
    String profile = selected.get( 0 );
    if ( profile == null || profile.equalsIgnoreCase( "<none>" ) )
      return new PS_TDataFile( PS_AutoMeasuredDataTypes.kMeasuredDataType_None, "<none>" );
    
    PS_AutoMeasuredDataTypes type = PS_AutoMeasuredDataTypes.kMeasuredDataType_None;
    // The type is read from the combo at call time; it matches the list contents because every
    // combo change rebuilds the list.
    CProfileType selectedType = (CProfileType)mProfileTypeCombo.getSelectedItem();
    switch ( selectedType.getID() )
      {
      case ESKO:
        type = PS_AutoMeasuredDataTypes.kMeasuredDataType_EskoProfile;
        break;
      case ICC:
        type = PS_AutoMeasuredDataTypes.kMeasuredDataType_ICCProfile;
        break;
      case CHAR:
        type = PS_AutoMeasuredDataTypes.kMeasuredDataType_CHARProfile;
        break;
      }
    return new PS_TDataFile( type, profile );
    }

  
  /**
   * Returns 0 and keeps the previous lists when the setup reports no profiles, otherwise 1 rather
   * than the number found.
   */
  public int collectProfiles()
    {
    String[] profileList = mSetup.GetListOfTargetProfiles();
    if ( profileList.length == 0 )
      return 0;

    // New vectors so a repeated call replaces, not appends to, earlier results.
    mTargetProfilesList_esko = new Vector<String>();
    mTargetProfilesList_icc  = new Vector<String>();
    mTargetProfilesList_char = new Vector<String>();
    
    for ( String prof : profileList) 
      {
      // Only all-lower or all-upper suffixes count: "a.icc" and "a.ICC" go to ICC, while "a.Icc"
      // falls through to ESKO.
      if ( prof.endsWith( ".icc" ) || prof.endsWith( ".ICC" ) )
        mTargetProfilesList_icc.add( prof );
      else if ( prof.endsWith( ".txt" ) || prof.endsWith( ".TXT" ) )
        mTargetProfilesList_char.add( prof );
      else
        mTargetProfilesList_esko.add( prof );
      }
    Collections.sort( mTargetProfilesList_icc, String.CASE_INSENSITIVE_ORDER );
    Collections.sort( mTargetProfilesList_char, String.CASE_INSENSITIVE_ORDER );
    Collections.sort( mTargetProfilesList_esko, String.CASE_INSENSITIVE_ORDER );
    
    if ( mIncludeNone )
      { // <none> at the beginning of each list
      mTargetProfilesList_esko.insertElementAt( "<none>", 0 );
      mTargetProfilesList_icc.insertElementAt( "<none>", 0 );
      mTargetProfilesList_char.insertElementAt( "<none>", 0 );
      }
    
    return 1;
    }

  @Override
  public void actionPerformed( ActionEvent e )
    {
    if ( e.getSource() == mProfileTypeCombo )
      { // update list of profiles
      // Cleared first so a type switch replaces the entries; refilling reads the cached vectors
      // and does not query the setup again.
      mProfilesModel.removeAllElements();
      CProfileType selectedType = (CProfileType)mProfileTypeCombo.getSelectedItem();
      switch ( selectedType.getID() )
        {
        case ESKO:
          for ( String prof : mTargetProfilesList_esko )
            mProfilesModel.addElement( prof );
          break;
        case ICC:
          for ( String prof : mTargetProfilesList_icc )
            mProfilesModel.addElement( prof );
          break;
        case CHAR:
          for ( String prof : mTargetProfilesList_char )
            mProfilesModel.addElement( prof );
          break;
        }
      mProfilesList.repaint();
      }
    }

  

  }
