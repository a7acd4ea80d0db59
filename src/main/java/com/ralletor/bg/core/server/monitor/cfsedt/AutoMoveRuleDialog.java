/*
 * A modal dialog that creates or edits one auto-move rule, held as a Hashtable with the keys
 * "Name", "Predicate", "To" and "RelatedTasksAction". The static edit builds the dialog from
 * optional existing settings, shows it, and returns a new map read from the widgets, or null when
 * the user cancelled. Conditions are edited in a predicate editor whose changes re-lay it out and
 * fit the dialog's height, and the Preview button opens AutoMovePreviewDialog on the current
 * predicate, copying the result back only when confirmed. When history is not allowed, "History"
 * is left out of both action boxes and any stored "History" action is shown as "Trash".
 */
package com.ralletor.bg.core.server.monitor.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;
import com.dorviza.core.predicate.BG_TDateRule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class AutoMoveRuleDialog extends BG_TOptionDialog
{
  //
  // Public static methods
  //
  public static Hashtable<String, Object> edit( Window p_Parent, 
                                                Hashtable<String, Object> p_Settings,
                                                boolean p_HistoryAllowed,
                                                PL_TProxyProvider p_ProxyProvider ) throws Exception
  {
    // Exceptions from building the dialog reach the caller; no dialog is shown then.
    AutoMoveRuleDialog _Dialog = new AutoMoveRuleDialog( p_Parent, 
                                                         p_Settings,
                                                         p_HistoryAllowed,
                                                         p_ProxyProvider       );
                                      
    _Dialog.pack();
    _Dialog.setLocationRelativeTo( null );
    // The dialog is modal, so this blocks until it is closed and getSettings then reads the final
    // widget values.
    _Dialog.setVisible( true );
    
    return( _Dialog.getSettings() );
  }

  //
  // BG_TOptionDialog methods
  //
  public Dimension getPreferredSize()
  {
    Dimension _PreferredSize;
    
    _PreferredSize       = super.getPreferredSize();
    // Keeps the width at least 650: a preferred width of 480 becomes 650, while 700 stays 700.
    _PreferredSize.width = Math.max( _PreferredSize.width, 650 );

    return( _PreferredSize );
  }

  //
  // Private class ComboBoxEntryModel
  //
  private static class ComboBoxEntryModel
  {
    /**
     * Linear search by stored value, not by display text; returns -1 when no entry matches, e.g.
     * "History" in a box built without history, and setSelectedIndex(-1) then leaves the box with
     * no selection. Every item must be a ComboBoxEntryModel, and p_ActionName must not be null
     * since equals is called on it.
     */
    public static int toIndex( JComboBox p_ComboBox, Object p_ActionName )
    {
      int _Index = -1;
      
      for( int i = 0 ; i < p_ComboBox.getItemCount() ; i++ )
      {
        ComboBoxEntryModel _Entry = (ComboBoxEntryModel)p_ComboBox.getItemAt(i);
        if( p_ActionName.equals( _Entry.getValue() ) )
        {
          _Index = i;
          break;
        }
      }
      return( _Index );
    }
    
    //
    // Class/public methods
    //
    public ComboBoxEntryModel( Object p_Value, String p_DisplayName )
    {
      // The value is the action code stored in the settings map; the display name is only what the
      // user sees.
      mValue       = p_Value;
      mDisplayName = p_DisplayName;
    }

    public Object getValue()
    {
      return( mValue );
    }
    
    /**
     * JComboBox shows items through toString, so the box lists the translated names while getValue
     * keeps the codes.
     */
    public String toString()
    {
      return( mDisplayName );
    }
    
    //
    // Private member data
    //
    private Object mValue;
    private String mDisplayName;
  }
  
  //
  // Private class constructor
  //
  private AutoMoveRuleDialog( Window p_Parent, 
                              Hashtable<String, Object> p_Settings,
                              boolean p_HistoryAllowed,
                              PL_TProxyProvider p_ProxyProvider ) throws Exception
  {
    super( p_Parent );
    
    String _Title;
    // Null settings mean a new rule; existing settings mean the dialog modifies one.
    if( null == p_Settings )
    {
      _Title = Loc.translate( "automove.title.new" );
    }
    else
    {
      _Title = Loc.translate( "automove.title.modify" );
    }
    
    setTitle( _Title );
    // Must be stored before build, which passes it to the predicate editor.
    iProxyProvider = p_ProxyProvider;
    setModal( true );
    build( p_Settings, p_HistoryAllowed );
  }
  
  private Hashtable<String, Object> getSettings()
  {
    Hashtable<String, Object> _Map = null;
    
    // Any option other than CANCEL, such as YES, produces a map.
    if( !BG_TOptionPane.Option.CANCEL.equals( getOption() ) )
    {
      String _RuleName;
      BG_IPredicate _Predicate;
      String _To;
      String _RelatedTasksAction;

      _RuleName            = iRuleName.getText();
      _Predicate           = iPredicateEditor.getPredicate();
      // Each box needs a selected entry here, since the selected item is cast and read directly.
      _To                  = (String)((ComboBoxEntryModel)iSelectedTasksAction.getSelectedItem()).getValue();
      _RelatedTasksAction  = (String)((ComboBoxEntryModel)iRelatedTasksAction.getSelectedItem()).getValue();

      // Hashtable refuses null values, so all four values must be non-null when put.
      _Map = new Hashtable<>();
      _Map.put( "Name",               _RuleName            );
      _Map.put( "Predicate",          _Predicate           );
      _Map.put( "To",                 _To                  );
      _Map.put( "RelatedTasksAction", _RelatedTasksAction  );
    }

    return( _Map );
  }
  
  private void build( Hashtable<String, Object> p_Map, boolean IsHistoryAllowed ) throws Exception
  {
    // Holds the choices for found tasks: History (only when allowed) and Trash.
    Vector _SelectionTaskActionValues = new Vector( 3 );
    // Holds the choices for related tasks: History (only when allowed), Trash and Keep; with
    // history the boxes get two and three entries, without it one and two.
    Vector _RelatedTasksActionValues  = new Vector( 3 );
    if ( IsHistoryAllowed )
    {
      _SelectionTaskActionValues.add( new ComboBoxEntryModel( "History",
                                                              Loc.translate( "automove.action.history" ) ) );
      _RelatedTasksActionValues.add(  new ComboBoxEntryModel( "History",
                                                              Loc.translate( "automove.action.history" ) ) );
    }
    _SelectionTaskActionValues.add( new ComboBoxEntryModel( "Trash",
                                                            Loc.translate( "automove.action.trash" ) ) );
    _RelatedTasksActionValues.add( new ComboBoxEntryModel( "Trash",
                                                            Loc.translate( "automove.action.trash" ) ) );


    // Keep is offered only for related tasks; found tasks are always moved.
    _RelatedTasksActionValues.add( new ComboBoxEntryModel( "Keep", 
                                                          Loc.translate( "automove.action.keep" ) ) );
    
    iSelectedTasksAction  = new JComboBox( _SelectionTaskActionValues );
    iRelatedTasksAction   = new JComboBox( _RelatedTasksActionValues  );
    
    BG_TParameterBox _SelectedTaskActionBox = new BG_TParameterBox();
    _SelectedTaskActionBox.add( iSelectedTasksAction, "None" );
    // The glue pushes the Preview button to the far end of the row, away from the combo box.
    _SelectedTaskActionBox.add( Box.createHorizontalGlue() );
    _SelectedTaskActionBox.add( new BG_TButton( new PreviewAction() ) );

    // Default conditions for a new rule: an AND with a single term comparing the column at index
    // 11 of TM_IIF.sWIPCols with an older-than-0-days date rule.
    BG_TCompoundPredicate _DefaultPredicate
             = new BG_TCompoundPredicate( BG_TCompoundPredicate.Operator.AND,
                                          new BG_IPredicate[]
                                              {
                                                new BG_TComparisonPredicate( TM_IIF.sWIPCols[ 11 ],
                                                                             new BG_TDateRule( BG_TDateRule.Operator.OLDER_THAN,
                                                                                               0,
                                                                                               BG_TDateRule.Unit.DAY ) )
                                              });
    
    iPredicateEditor = new AutoMovePredicateEditor( iProxyProvider );
    // This default stays unless the stored settings carry a predicate, which replaces it near the
    // end of build.
    iPredicateEditor.setPredicate( _DefaultPredicate );
    BG_TTitledContainer _PredicateEditorContainer;
    _PredicateEditorContainer = new BG_TTitledContainer( Loc.translate( "automove.lab.findtasks" ),
                                                         iPredicateEditor );

    // The same group is given to both action rows, while the rule name row gets a group of its
    // own.
    BG_TParameterGroup _Group = new BG_TParameterGroup( true );

    JPanel _Panel = new JPanel();
    _Panel.setLayout( new BG_TPageBoxLayout() );
    _Panel.setBorder( BG_TBorderFactory.createDefaultTitledBorder( null ) );
    
    _Panel.add( _PredicateEditorContainer );
    
    _Panel.add( Box.createVerticalStrut( 13 ) );
    
    _Panel.add( new BG_TParameterContainer( _Group, 
                                            _SelectedTaskActionBox, 
                                            new JLabel( Loc.translate( "automove.lab.actiononfoundtasks" ) ),
                                            1 ) );

    _Panel.add( Box.createVerticalStrut( -5 ) );
    _Panel.add( BG_TParameterSeparator.createGradientSeparator() );
    _Panel.add( Box.createVerticalStrut( -5 ) );

    _Panel.add( new BG_TParameterContainer( _Group, 
                                            iRelatedTasksAction, 
                                            new JLabel( Loc.translate( "automove.lab.actiononrelatedtasks" ) ) ) );
    
    _Panel.add( Box.createGlue() );
    
    JPanel _ParentPanel = new JPanel();
    _ParentPanel.setLayout( new BorderLayout() );
    _ParentPanel.add( _Panel, BorderLayout.NORTH );
    
    BG_TParameterContainer _RuleNameContainer 
            = new BG_TParameterContainer( new BG_TParameterGroup( true ), 
                                          iRuleName, 
                                          new JLabel( Loc.translate( "automove.lab.rulename" ) ),
                                          1);
  
    JPanel _PnlRuleName = new JPanel();
    _PnlRuleName.setOpaque( false );
    _PnlRuleName.setLayout( new javax.swing.BoxLayout( _PnlRuleName, javax.swing.BoxLayout.PAGE_AXIS ) );
    _PnlRuleName.setBorder( new EmptyBorder( 0, 32, 13, 32 ) );
    _PnlRuleName.add( _RuleNameContainer );

    JPanel _MainPanel = new JPanel();
    _MainPanel.setLayout( new BG_TPageBoxLayout() );
    _MainPanel.add( _PnlRuleName );
    _MainPanel.add( _ParentPanel );

    setContent( _MainPanel );

    // Registered after the default predicate is set, so that call never reaches the handler, but
    // the later setPredicate with stored settings comes after registration.
    iPredicateEditor.addPropertyChangeListener( "predicate",
                                                new PredicateChangeHandler() );

    getYesButton().setVisible( true );
    getCancelButton().setVisible( true );
    
    // Defaults for a new rule: empty name and History for both actions.
    String _RuleName           = "";
    BG_IPredicate _Predicate   = null;
    String _To                 = "History";
    String _RelatedTasksAction = "History";

    if( null != p_Map )
    {
      // Stored values replace the defaults as they are, even when a missing key makes one null.
      _RuleName = (String)p_Map.get( "Name"  );
      _Predicate = (BG_IPredicate)p_Map.get( "Predicate" );
      _To = (String)p_Map.get( "To" );
      _RelatedTasksAction = (String)p_Map.get( "RelatedTasksAction" );
    }
    
    // Maps History to Trash because neither box has a History entry then; e.g. stored To "History"
    // becomes "Trash", so toIndex finds index 0 instead of -1.
    if ( !IsHistoryAllowed )
    {
      if( "History".equals( _To ) ) 
        _To = "Trash";
      if( "History".equals( _RelatedTasksAction ) ) 
        _RelatedTasksAction = "Trash";
    }
    
    iRuleName.setText( _RuleName );
    // A null stored predicate keeps the default conditions set above.
    if( null != _Predicate )
    {
      iPredicateEditor.setPredicate( _Predicate );
    }
    
    // For example, with history allowed and _To "Trash", toIndex returns 1, the second entry.
    iSelectedTasksAction.setSelectedIndex(ComboBoxEntryModel.toIndex(iSelectedTasksAction, _To));
    iRelatedTasksAction.setSelectedIndex(ComboBoxEntryModel.toIndex(iRelatedTasksAction, _RelatedTasksAction));
  }
  
  /**
   * Fits the height to the preferred height and keeps the current width; the minimum becomes the
   * preferred size and the maximum height is pinned to it, e.g. a 300-high dialog whose content
   * now wants 340 is resized to 340.
   */
  private void adjustHeight()
  {
    Dimension _PreferredSize = getPreferredSize();
    Dimension _CurrentSize   = getSize();
    if( _CurrentSize.height != _PreferredSize.height )
    {
      setMinimumSize( _PreferredSize );
      setMaximumSize( new Dimension( Integer.MAX_VALUE, _PreferredSize.height ) );
      setSize( new Dimension( _CurrentSize.width, _PreferredSize.height ) );
    }
  }
  
  //
  // Private member data
  //
  private PL_TProxyProvider     iProxyProvider;
  /**
   * Created with the object, before the constructor body runs, so build can use it.
   */
  private JTextField            iRuleName          = new JTextField(20);
  private BG_TPredicateEditor   iPredicateEditor;
  /**
   * Both boxes hold ComboBoxEntryModel items whose values are "History", "Trash" or "Keep".
   */
  private JComboBox             iSelectedTasksAction;
  private JComboBox             iRelatedTasksAction;
  
  //
  // PredicateChangeHandler
  //
  private class PredicateChangeHandler implements PropertyChangeListener
  {
    public void propertyChange( PropertyChangeEvent e )
    {
      // Re-lays out the editor after its conditions change, so that adjustHeight reads the new
      // preferred size.
      iPredicateEditor.validate();
      adjustHeight();
    }  
  }
  
  //
  // PreviewAction
  //
  private class PreviewAction extends AbstractAction
  {
    public PreviewAction()
    {
      // The button label comes from the localization database.
      putValue( Action.NAME, Loc.translate( "automove.button.preview" ) );
    }
    
    public void actionPerformed( ActionEvent e )
    {
      BG_IPredicate _Predicate;
      
      // Blocks while the preview dialog is open; the cast requires the editor's current predicate
      // to be a BG_TCompoundPredicate.
      _Predicate = AutoMovePreviewDialog.editPredicate
              ( AutoMoveRuleDialog.this,
                AutoMoveRuleDialog.this.iProxyProvider,
                (BG_TCompoundPredicate)(AutoMoveRuleDialog.this.iPredicateEditor.getPredicate()) );
      
      // Null means the preview was cancelled, so the editor keeps its conditions.
      if( null != _Predicate )
      {
        AutoMoveRuleDialog.this.iPredicateEditor.setPredicate( _Predicate );
      }
    }
  }
}
