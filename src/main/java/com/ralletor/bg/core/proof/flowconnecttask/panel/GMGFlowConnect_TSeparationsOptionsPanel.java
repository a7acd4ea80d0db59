/*
 * Builds a Swing options panel that lists a job's separations, lets the user reorder them, shows
 * read-only details of the selected one and edits its ink mapping, ruling and angle. update()
 * fills a fresh list model from the separations the options model already holds, or else from its
 * inputs' URLs, and then gives the model the separations extracted from those URLs. Three
 * selection listeners on the shared JList react to the selection: one enables the Up/Down buttons
 * and two inner panels read the selected separation's Hashtable from the model and refresh their
 * widgets. Edits go back through action and focus listeners, either as ink remappings on the model
 * or as Double values put into the separation Hashtable. iListModel is created only in update(),
 * so the list shows data only after update() has run.
 */
package com.ralletor.bg.core.proof.flowconnecttask.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.proof.flowconnecttask.GMG_FlowConnectCommonUtils;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Outer panel that owns the list, the reorder buttons and the two sub-panels; the inner classes
 * reach the list, model and CMS proxy through its fields.
 */
public class  GMGFlowConnect_TSeparationsOptionsPanel extends JPanel
{  
  //-----------------------------------------------------------------------------
  //  Constructors
  //-----------------------------------------------------------------------------
  public GMGFlowConnect_TSeparationsOptionsPanel(TGF_TAbstractOptionsModel aModel)
  {
    // The cast means the options model passed in must be a GMGFlowConnect_TOptionsModel, or
    // construction fails with a ClassCastException.
    iModel              = (GMGFlowConnect_TOptionsModel)aModel;    
    
    // The "flowconnect" localization database must be loaded before any of its texts are translated.
    com.ralletor.bg.core.server.Localization.Loc.addDatabase( "flowconnect" );
    
    // The CMS proxy is kept because the info panel later asks it for ink preview colours; the file
    // server proxy is needed only for the utilities' init below.
    iCms                = Finder.getCMSServer();
    fs                  = Finder.getFileServer();
    
    // FlowConnect common utilities initialization.
    GMG_FlowConnectCommonUtils.init( fs, iCms );
    
    // One listener instance, which only enables or disables the Up and Down buttons.
    InputListListener aInputListListener = new InputListListener();

    iInputList          = new JList();
    // Five visible rows give the scroll pane a preferred height of five list entries.
    iInputList.setVisibleRowCount( 5 );
    iListPane           = new JScrollPane( iInputList );   

    // "Move up".
    iMoveUp = new JButton( "Up" );
    // Both buttons get their own UpDownListener, so the action command is the only thing that
    // tells the shared logic which direction was asked for.
    iMoveUp.setActionCommand( upString );
    iMoveUp.addActionListener( new UpDownListener() );

    // "Move down".
    iMoveDown = new JButton( "Down" );
    iMoveDown.setActionCommand( downString );
    iMoveDown.addActionListener( new UpDownListener() );
    
    // Single-interval mode still allows several rows, but every handler here works with
    // getSelectedIndex(), the lowest selected row.
    iInputList.addListSelectionListener( aInputListListener );
    iInputList.setSelectionMode( ListSelectionModel.SINGLE_INTERVAL_SELECTION );
    // Separation settings panel.
    iSeparationSettingsPanel = new SeparationSettingsPanel();
    // Each sub-panel is itself a selection listener and refreshes from the model whenever the
    // selection settles.
    iInputList.addListSelectionListener( iSeparationSettingsPanel );
    
    // Separation info panel.
    iSeparationInfoPanel = new SeparationInfoPanel();
    iInputList.addListSelectionListener( iSeparationInfoPanel );
    
    // Layout runs last so that the list pane, the buttons and both sub-panels already exist when
    // they are added.
    layoutonPanel();
  }
    
  
  /**
   * Rebuilds the layout in four rows: list with buttons, a separator, the info panel and the
   * settings panel. removeAll() comes first, so calling this again does not add the components
   * twice. The info and settings panels both have weighty 1.0, so any extra height is split evenly
   * between them.
   */
  public void layoutonPanel()
  {
    removeAll();
    setLayout( new GridBagLayout() );
    JPanel    aSeparationsPanel = new JPanel();

    /* SEPARATIONS PANEL */
    aSeparationsPanel.setLayout( new GridBagLayout() );   
    
    GridBagConstraints gbcListPane = new GridBagConstraints();
    gbcListPane.gridx   = 0;
    gbcListPane.gridy   = 0;
    gbcListPane.fill    = GridBagConstraints.HORIZONTAL;
    gbcListPane.weightx = 1.0;   
    // Spanning two rows lets the list sit beside both the Up button in row 0 and the Down button
    // in row 1.
    gbcListPane.gridheight = 2;
    gbcListPane.insets  = new Insets( 5, 5, 5, 5 );
    aSeparationsPanel.add( iListPane, gbcListPane );    
    
    GridBagConstraints gbcMoveUp = new GridBagConstraints();
    gbcMoveUp.gridx     = 1;
    gbcMoveUp.gridy     = 0;
    gbcMoveUp.fill      = GridBagConstraints.HORIZONTAL;
    gbcMoveUp.insets    = new Insets( 5, 0, 0, 5 );    
    aSeparationsPanel.add( iMoveUp, gbcMoveUp );
    
    GridBagConstraints gbcMoveDown = new GridBagConstraints();
    gbcMoveDown.gridx    = 1;
    gbcMoveDown.gridy    = 1;
    gbcMoveDown.fill     = GridBagConstraints.HORIZONTAL;
    // NORTHEAST keeps the Down button at the top of its cell when the list makes the row taller
    // than the button.
    gbcMoveDown.anchor    = GridBagConstraints.NORTHEAST;
    gbcMoveDown.insets    = new Insets( 5, 0, 0, 5 );    
    aSeparationsPanel.add( iMoveDown, gbcMoveDown );
    
    GridBagConstraints gbcSeparationPanel = new GridBagConstraints();
    gbcSeparationPanel.gridx = 0;
    gbcSeparationPanel.gridy = 0;
    gbcSeparationPanel.fill = GridBagConstraints.HORIZONTAL;
    gbcSeparationPanel.weightx = 1.0;
    // The wrapper holding the list and buttons takes all horizontal weight in column 0, which sets
    // the width used by the rows below.
    gbcSeparationPanel.insets = new Insets( 5, 5, 5, 5 );
    
    add( aSeparationsPanel, gbcSeparationPanel );
    
    JSeparator aOetSeparationSeparator = new JSeparator();
    
    GridBagConstraints gbcSeparationSeparator = new GridBagConstraints();
    gbcSeparationSeparator.gridx = 0;
    gbcSeparationSeparator.gridy = 1;
    gbcSeparationSeparator.insets = new Insets( 5, 5, 5, 5 );
    // With HORIZONTAL fill the separator stretches across the whole column width set by the row
    // above.
    gbcSeparationSeparator.fill = GridBagConstraints.HORIZONTAL;
    
    add( aOetSeparationSeparator, gbcSeparationSeparator );
    
    // Separation info panel.
    GridBagConstraints gbcSeparationInfoPanel = new GridBagConstraints();
    gbcSeparationInfoPanel.gridx = 0;
    gbcSeparationInfoPanel.gridy = 2;
    // The larger left inset indents both sub-panels a little further than the list row.
    gbcSeparationInfoPanel.insets = new Insets( 10, 11, 10, 0 );
    gbcSeparationInfoPanel.fill = GridBagConstraints.BOTH;
    gbcSeparationInfoPanel.weighty = 1.0;
    
    add( iSeparationInfoPanel, gbcSeparationInfoPanel );
    
    // Separation settings panel.
    GridBagConstraints gbcSeparationSettingsPanel = new GridBagConstraints();
    gbcSeparationSettingsPanel.gridx = 0;
    gbcSeparationSettingsPanel.gridy = 3;
    gbcSeparationSettingsPanel.insets = new Insets( 10, 11, 10, 0 );
    gbcSeparationSettingsPanel.fill = GridBagConstraints.BOTH;
    gbcSeparationSettingsPanel.weighty = 1.0;
    
    add( iSeparationSettingsPanel, gbcSeparationSettingsPanel );
  
  }
  
  //------------------------------------------
  // Inner Class for handling the "Up"/"Down"
  //------------------------------------------
  class UpDownListener implements ActionListener
  {
    /**
     * Moves the selected separation one step in the chosen direction and keeps it selected. For
     * the list [A, B, C] with B at index 1 selected, Up swaps indexes 1 and 0 to give [B, A, C]
     * and selects index 0. Down on C at index 2 (size minus one) does nothing. When nothing is
     * selected the buttons are disabled by InputListListener, so index -1 is not expected here.
     */
    public void actionPerformed( ActionEvent e )
    {
       int index = iInputList.getSelectedIndex();

       if( e.getActionCommand().equals( upString ) )
       {
           // The first row cannot move up; the buttons stay enabled at either end, so these bounds
           // checks are what stop a move past the edge.
           if( index != 0 )
           {
               swap( index, index - 1 );
               // Changing the selection fires a selection event, so both sub-panels refresh for
               // the moved item at its new index.
               iInputList.setSelectedIndex( index - 1 );
               // Scrolls the five-row viewport so that the moved entry stays visible.
               iInputList.ensureIndexIsVisible( index - 1 );
           }
        }
        else
        {
            if( index != iListModel.getSize() - 1 )
            {              
               swap( index, index + 1 );
               iInputList.setSelectedIndex( index + 1 );
               iInputList.ensureIndexIsVisible( index + 1 );
            }
        }
    }
  }
  
  /**
   * Swaps two entries both in the displayed list model and in the options model. Both must change
   * together because the settings panel's focus listeners fetch a separation from the model by
   * list index, so list order and model order have to stay the same.
   */
  private void swap( int aFirst, int aSecond )
  {
     Object aObject1  = iListModel.getElementAt( aFirst );
     Object aObject2  = iListModel.getElementAt( aSecond );
     iListModel.set( aFirst,  aObject2 );
     iListModel.set( aSecond, aObject1 );
     iModel.swapSeparations( aFirst, aSecond );
   }   
  
  private class InputListListener implements ListSelectionListener
  {
    /**
     * Only the final event of a selection change is handled. Both buttons are enabled for any
     * selection, including the first and last rows.
     */
    public void valueChanged( ListSelectionEvent e )
    {
      if( !e.getValueIsAdjusting() )
      {
        if( iInputList.getSelectedIndex() == -1 )
        {
          iMoveUp.setEnabled( false );
          iMoveDown.setEnabled( false );
        }
        else
        {
          iMoveUp.setEnabled( true );
          iMoveDown.setEnabled( true );        
        }
      }
    }
  }
  
  /**
   * Rebuilds the list from scratch on every call. When the model already holds separations, each
   * row is that separation's "FileName" option and its URL comes from getURLFromSeparationName.
   * Otherwise each input contributes its URL's file name and the URL itself. In both branches
   * aURLs is filled in the same order as the list rows, so the separations handed to the model
   * line up with the list indexes.
   */
  public void update()
  {    
    // Passed empty to extractInks together with the URLs.
    Vector aInkNames = new Vector();
    
    Vector aURLs = new Vector();
    
    iListModel = new DefaultListModel();
    
    // Separations already in the model take priority, so reopening the panel keeps their stored
    // order and settings instead of starting again from the inputs.
    if( iModel.getNumberOfSeparations() > 0 )
    {
      System.out.println( "Adding separations to list from ticket" );
      for( int i = 0; i < iModel.getNumberOfSeparations(); i++  )
      {      
        iListModel.addElement( iModel.getSeparationOption( "FileName", i ) );
        aURLs.add( iModel.getURLFromSeparationName(i) );
      }
    }
    else
    {
      System.out.println( "Adding separations to list from inputs" );
      for( int i = 0; i < iModel.getInputs().length; i++ )
      {      
        iListModel.addElement( iModel.getInputs()[i].GetURL().FileName() );
        aURLs.add( iModel.getInputs()[i].GetURL() );
      }
    }
     
    // Setting a new model drops any earlier selection, so the list starts with nothing selected.
    iInputList.setModel( iListModel );
    
    // Replaces the model's separations with those extracted from the collected URLs, in the same
    // order as the list.
    iModel.setSeparations( GMG_FlowConnectCommonUtils.extractInks( aURLs, aInkNames ) );
    
    // Selecting the first row fires the selection listeners, so the buttons and both sub-panels
    // are filled at once. An empty list leaves nothing selected.
    if( 0 < iListModel.size() )
    {
      iInputList.setSelectedIndex( 0 );
    }
  }
  
  
  /**
   * Empty; launching needs no work from this panel.
   */
  public void launch(){}
  
  //-----------------------------------------------------------------------------
  //  Variables
  //-----------------------------------------------------------------------------
  private GMGFlowConnect_TOptionsModel iModel;
  
  /**
   * Replaced by a new instance on every update() call and also used by swap() and the Down bound
   * check.
   */
  private DefaultListModel       iListModel;
  private JList                  iInputList;
  private JScrollPane            iListPane;
  private JButton                iMoveUp;
  private JButton                iMoveDown;
  private CMS_TProxy             iCms;
  private FS_TProxy              fs;
  
// Separation settings panel.
  private SeparationSettingsPanel iSeparationSettingsPanel;
// Separation info panel.
  private SeparationInfoPanel     iSeparationInfoPanel;

  /**
   * Indexes into the process-ink combo box, matching the order Cyan, Magenta, Yellow, Black that
   * its model is given in initComponents.
   */
  private final static int CYAN             = 0;
  private final static int MAGENTA         = 1;
  private final static int YELLOW         = 2;
  private final static int BLACK         = 3;
  
  /**
   * Action commands that UpDownListener compares against to pick the direction.
   */
  private final static String upString    = "Move up";
  private final static String downString   = "Move down";
  
  //--------------------------------------------------------------------------------
  //  Spot ink's settings panel.
  //--------------------------------------------------------------------------------
  private class SeparationSettingsPanel extends JPanel implements ListSelectionListener
  {
    private JLabel               angleLabel;
    private JTextField          angleTF;
    private ButtonGroup         buttonGroup;
    private JComboBox            processInkCB;
    private JLabel               processInkLabel;
    private JRadioButton         processInkRB;
    private JLabel                rulingLabel;
    private JTextField           rulingTF;
    private JTextField           spotInkTF;
    private JLabel                spotInkLabel;
    private JRadioButton         spotInkRB;
    private BG_TGroup            separationSettingsGroup;
    /**
     * Action commands that let one InksSelectionListener tell the two radio buttons apart.
     */
    private final String             PROCESS_INK_SEL    = "process";
    private final String             SPOT_INK_SEL       = "spot";
    /**
     * Shared by the three focus listeners; each focus gain overwrites it with the list index that
     * the matching focus loss will write to.
     */
    private int                      listSelectedIndex;
    /**
     * Set just before update() selects a combo entry in code, so that the resulting combo action
     * event is skipped once instead of being saved as a user remapping.
     */
    private Boolean                  inkTypeChangeEventInitiatedBySoftware = false;
    
    public SeparationSettingsPanel()
    {
      super();
      buttonGroup      = new ButtonGroup();
      spotInkRB        = new JRadioButton();
      processInkRB     = new JRadioButton();
      processInkLabel  = new JLabel();
      processInkCB     = new JComboBox();
      spotInkLabel     = new JLabel();
      spotInkTF        = new JTextField();
      rulingLabel      = new JLabel();
      rulingTF         = new JTextField();
      angleLabel       = new JLabel();
      angleTF          = new JTextField();
      angleTF.setColumns( 4 );
      rulingTF.setColumns( 4 );
      
      separationSettingsGroup = new BG_TGroup( Loc.translate( "flowconnect.panel.separations.separationsettings" ) );
      processInkRB.setActionCommand( PROCESS_INK_SEL );
      spotInkRB.setActionCommand( SPOT_INK_SEL );
      InksSelectionListener inksSelectionListener = new InksSelectionListener();
      processInkRB.addActionListener( inksSelectionListener );
      spotInkRB.addActionListener( inksSelectionListener );
      ProcessInkSelectionListener processInkSelectionListener = new ProcessInkSelectionListener();
      processInkCB.addActionListener( processInkSelectionListener );
      SpotInkFocusListener spotInkFocusListener = new SpotInkFocusListener();
      spotInkTF.addFocusListener( spotInkFocusListener );
      // Putting both radio buttons in one ButtonGroup makes selecting one deselect the other.
      buttonGroup.add( spotInkRB );
      buttonGroup.add( processInkRB );
      RulingTFFocusListener rulingTFFocusListener = new RulingTFFocusListener();
      rulingTF.addFocusListener( rulingTFFocusListener );
      AngleTFFocusListener angleTFFocusListener = new AngleTFFocusListener();
      angleTF.addFocusListener( angleTFFocusListener );
      // Layout is built after every component and listener exists.
      initComponents();
    }
    
    /**
     * Lays out the settings group: a left column holding the process block, the spot block, the
     * ruling and angle block and a vertical filler, with an empty panel to its right. Both columns
     * have weightx 0.5, so the controls take about half the group's width.
     */
    private void initComponents()
    {
      this.setLayout( new BorderLayout() );
      
      separationSettingsGroup.setLayout( new GridBagLayout() );
      
      JPanel leftPanel = new JPanel();
      
      leftPanel.setLayout( new GridBagLayout() );
            
      JPanel separationRBPanel = new JPanel();
      
      separationRBPanel.setLayout( new GridBagLayout() );
      
      processInkRB.setText( Loc.translate( "flowconnect.panel.separations.processink" ) );
      
      GridBagConstraints gridBagConstraintsRB10 = new GridBagConstraints();
      gridBagConstraintsRB10.gridx = 0;
      gridBagConstraintsRB10.gridy = 0;
      gridBagConstraintsRB10.gridwidth = 2;
      gridBagConstraintsRB10.weightx = 1.0;
      gridBagConstraintsRB10.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraintsRB10.anchor = GridBagConstraints.NORTHWEST;
      
      separationRBPanel.add( processInkRB, gridBagConstraintsRB10 );
      
      processInkLabel.setText( Loc.translate( "flowconnect.panel.separations.processinkmapto" ) );
      
      GridBagConstraints gridBagConstraintsRBL00 = new GridBagConstraints();
      gridBagConstraintsRBL00.gridx = 0;
      gridBagConstraintsRBL00.gridy = 1;
      gridBagConstraintsRBL00.insets = new Insets( 0, 15, 0, 0 );
      
      separationRBPanel.add( processInkLabel, gridBagConstraintsRBL00 );
      
      // The entry order here must stay in step with the CYAN to BLACK index constants used by
      // selectInkInCB.
      processInkCB.setModel( new DefaultComboBoxModel( new String[]{ "Cyan", "Magenta", "Yellow", "Black" } ) );
      
      GridBagConstraints gridBagConstraintsRBCB10 = new GridBagConstraints();
      gridBagConstraintsRBCB10.gridx = 1;
      gridBagConstraintsRBCB10.gridy = 1;
      gridBagConstraintsRBCB10.anchor = GridBagConstraints.NORTHWEST;
      gridBagConstraintsRBCB10.fill = GridBagConstraints.NONE;
      gridBagConstraintsRBCB10.insets = new Insets( 0, 15, 0, 0 );
      
      separationRBPanel.add( processInkCB, gridBagConstraintsRBCB10 );
      
      GridBagConstraints gridBagConstraints2001 = new GridBagConstraints();
      gridBagConstraints2001.gridx = 0;
      gridBagConstraints2001.gridy = 0;
      gridBagConstraints2001.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints2001.insets = new Insets( 0, 0, 20, 0 );
      
      leftPanel.add( separationRBPanel, gridBagConstraints2001 );
      
      JPanel spotInkPanel = new JPanel();
      
      spotInkPanel.setLayout( new GridBagLayout() );
      
      spotInkRB.setText( Loc.translate( "flowconnect.panel.separations.spotink" ) );
      
      GridBagConstraints gridBagConstraintsRB20 = new GridBagConstraints();
      gridBagConstraintsRB20.gridx = 0;
      gridBagConstraintsRB20.gridy = 0;
      gridBagConstraintsRB20.gridwidth = 4;
      gridBagConstraintsRB20.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraintsRB20.anchor = GridBagConstraints.NORTHWEST;
      
      spotInkPanel.add( spotInkRB, gridBagConstraintsRB20 );
      
      spotInkLabel.setText( Loc.translate( "flowconnect.panel.separations.spotinkinkname" ) );
      
      GridBagConstraints gridBagConstraintsRBL10 = new GridBagConstraints();
      gridBagConstraintsRBL10.gridx = 0;
      gridBagConstraintsRBL10.gridy = 1;
      gridBagConstraintsRBL10.gridwidth = 1;
      gridBagConstraintsRBL10.anchor = GridBagConstraints.WEST;
      gridBagConstraintsRBL10.insets = new Insets( 0, 5, 0, 2 );
      
      spotInkPanel.add( spotInkLabel, gridBagConstraintsRBL10 );
      
      GridBagConstraints gridBagConstraintsRBTF10 = new GridBagConstraints();
      gridBagConstraintsRBTF10.gridx = 1;
      gridBagConstraintsRBTF10.gridy = 1;
      gridBagConstraintsRBTF10.gridwidth = 3;
      gridBagConstraintsRBTF10.weightx = 1.0;
      gridBagConstraintsRBTF10.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraintsRBTF10.anchor = GridBagConstraints.CENTER;
      gridBagConstraintsRBTF10.insets = new Insets( 0, 13, 0, 0 );
      
      spotInkPanel.add( spotInkTF, gridBagConstraintsRBTF10 );
      
      GridBagConstraints gridBagConstraints2002 = new GridBagConstraints();
      gridBagConstraints2002.gridx = 0;
      gridBagConstraints2002.gridy = 1;
      gridBagConstraints2002.weightx = 1.0;
      gridBagConstraints2002.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints2002.insets = new Insets( 0, 0, 20, 0 );
      
      leftPanel.add( spotInkPanel, gridBagConstraints2002 );
      
      
      // Despite its name this panel sits in row 2 of leftPanel, below the ink blocks; it holds
      // ruling in row 1 and angle in row 2, each with a unit label.
      JPanel rightPanel = new JPanel();
      rightPanel.setLayout( new GridBagLayout() );
      angleLabel.setText( Loc.translate( "flowconnect.panel.angle" ) );
      
      GridBagConstraints gridBagConstraintsL03 = new GridBagConstraints();
      gridBagConstraintsL03.gridx = 0;
      gridBagConstraintsL03.gridy = 2;
      gridBagConstraintsL03.anchor = GridBagConstraints.WEST;
      gridBagConstraintsL03.insets = new Insets( 0, 9, 0, 0 );
      
      rightPanel.add( angleLabel, gridBagConstraintsL03 );
      
      rulingLabel.setText( Loc.translate( "flowconnect.panel.ruling" ) );
      
      GridBagConstraints gridBagConstraintsL05 = new GridBagConstraints();
      gridBagConstraintsL05.gridx = 0;
      gridBagConstraintsL05.gridy = 1;
      gridBagConstraintsL05.anchor = GridBagConstraints.WEST;
      gridBagConstraintsL05.insets = new Insets( 0, 9, 10, 0 );
      
      rightPanel.add( rulingLabel, gridBagConstraintsL05 );
      
      GridBagConstraints gridBagConstraintsTF05 = new GridBagConstraints();
      gridBagConstraintsTF05.gridx = 1;
      gridBagConstraintsTF05.gridy = 1;
      gridBagConstraintsTF05.fill = GridBagConstraints.NONE;
      gridBagConstraintsTF05.anchor = GridBagConstraints.WEST;
      gridBagConstraintsTF05.insets = new Insets( 0, 25, 10, 0 );
      
      rightPanel.add( rulingTF, gridBagConstraintsTF05 );
      
      GridBagConstraints gridBagConstraintsTF03 = new GridBagConstraints();
      gridBagConstraintsTF03.gridx = 1;
      gridBagConstraintsTF03.gridy = 2;
      gridBagConstraintsTF03.fill = GridBagConstraints.NONE;
      gridBagConstraintsTF03.anchor = GridBagConstraints.WEST;
      gridBagConstraintsTF03.insets = new Insets( 0, 25, 0, 0 );
      
      rightPanel.add( angleTF, gridBagConstraintsTF03 );
      
      JLabel gradLabel1 = new JLabel( "lpi" );
      
      JLabel gradLabel2 = new JLabel( "\u00b0" );
      
      
      GridBagConstraints gridBagConstraintsPL01 = new GridBagConstraints();
      gridBagConstraintsPL01.gridx = 2;
      gridBagConstraintsPL01.gridy = 1;
      gridBagConstraintsPL01.anchor = GridBagConstraints.WEST;
      gridBagConstraintsPL01.insets = new Insets( 0, 3, 10, 0 );
      
      rightPanel.add( gradLabel1, gridBagConstraintsPL01 );
      
      GridBagConstraints gridBagConstraintsPL02 = new GridBagConstraints();
      gridBagConstraintsPL02.gridx = 2;
      gridBagConstraintsPL02.gridy = 2;
      gridBagConstraintsPL02.anchor = GridBagConstraints.WEST;
      gridBagConstraintsPL02.insets = new Insets( 0, 3, 10, 0 );
      
      rightPanel.add( gradLabel2, gridBagConstraintsPL02 );
      
      GridBagConstraints gridBagConstraintsP02 = new GridBagConstraints();
      gridBagConstraintsP02.gridx = 0;
      gridBagConstraintsP02.gridy = 0;
      gridBagConstraintsP02.gridwidth = 3;
      gridBagConstraintsP02.fill = GridBagConstraints.BOTH;
      gridBagConstraintsP02.weightx = 1.0;
      
      // An empty panel in row 0 spanning all three columns soaks up extra width so the fields keep
      // their four-column size.
      rightPanel.add( new JPanel(), gridBagConstraintsP02 );
      
      GridBagConstraints gridBagConstraints2005 = new GridBagConstraints();
      gridBagConstraints2005.gridx = 0;
      gridBagConstraints2005.gridy = 2;
      gridBagConstraints2005.fill = GridBagConstraints.HORIZONTAL;
      
      leftPanel.add( rightPanel, gridBagConstraints2005 );
      
      GridBagConstraints gridBagConstraints2004 = new GridBagConstraints();
      gridBagConstraints2004.gridx = 0;
      gridBagConstraints2004.gridy = 3;
      gridBagConstraints2004.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints2004.weighty = 1.0;
      
      // The filler in row 3 takes all extra height, which keeps the real controls at the top.
      leftPanel.add( new JPanel(), gridBagConstraints2004 );
      
      GridBagConstraints gridBagConstraints2003 = new GridBagConstraints();
      gridBagConstraints2003.gridx = 0;
      gridBagConstraints2003.gridy = 0;
      gridBagConstraints2003.fill = GridBagConstraints.BOTH;
      gridBagConstraints2003.anchor = GridBagConstraints.NORTHWEST;
      gridBagConstraints2003.insets = new Insets( 10, 10, 0, 0 );
      gridBagConstraints2003.weightx = 0.5;
      
      
      separationSettingsGroup.add( leftPanel, gridBagConstraints2003 );
      
      GridBagConstraints gridBagConstraintsP01 = new GridBagConstraints();
      gridBagConstraintsP01.gridx = 1;
      gridBagConstraintsP01.gridy = 0;
      gridBagConstraintsP01.fill = GridBagConstraints.BOTH;
      gridBagConstraintsP01.anchor = GridBagConstraints.NORTHWEST;
      gridBagConstraintsP01.weightx = 0.5;
      
      // An empty panel in column 1 takes the other half of the width, so the controls do not
      // stretch across the whole group.
      separationSettingsGroup.add( new JPanel(), gridBagConstraintsP01 );
      
      this.add( "Center", separationSettingsGroup );
    }
    
    /**
     * When the selection is cleared the title goes back to its plain text and every control is
     * disabled. Otherwise everything is enabled first and update() then disables the ink block
     * that does not apply; reversing the order would leave both blocks enabled.
     */
    public void valueChanged( ListSelectionEvent e )
    {
      if ( ! e.getValueIsAdjusting() )
      {
        if( iInputList.getSelectedIndex() == -1 )
        {
          separationSettingsGroup.setLabel( Loc.translate( "flowconnect.panel.separations.separationsettings" ) );
          enableDisableSeparationSettingsPanel( false );
        }
        else
        {
          enableDisableSeparationSettingsPanel( true );
          update();
        }
      }
    }
    
    private class InksSelectionListener implements ActionListener
    {
      /**
       * Switching to process enables the combo and selects the entry matching the separation's
       * original ink name; that selection fires ProcessInkSelectionListener, which updates the
       * remapping. A name outside the four process inks leaves the combo as it was. Switching to
       * spot only enables the text field; its remapping is saved when the field loses focus.
       */
      public void actionPerformed( ActionEvent e )
      {
        String                  command   = e.getActionCommand();
        if ( command.equals( PROCESS_INK_SEL ) )
        {
          enableDisableSpotInks( false );
          enableDisableProcessInks( true );
          String            selected    = iInputList.getSelectedValue().toString();
          // Looks up the separation by the row's displayed name, unlike the focus listeners, which
          // look it up by index.
          Hashtable s         = iModel.getSeparation( selected );
          String            inkName    = s.get( "InkName" ).toString();
          selectInkInCB( inkName );
        }
        else if( command.equals( SPOT_INK_SEL ) )
        {
          enableDisableSpotInks( true );
          enableDisableProcessInks( false );
        }
      }
    }
    
    private class ProcessInkSelectionListener implements ActionListener
    {
      /**
       * Skips exactly one event after update() has set the flag and clears the flag again. Any
       * other combo action saves the chosen process ink as the remapping for the selected
       * separation.
       */
      public void actionPerformed( ActionEvent e )
      {
        synchronized ( inkTypeChangeEventInitiatedBySoftware )
        {
          if ( inkTypeChangeEventInitiatedBySoftware )
          {
            inkTypeChangeEventInitiatedBySoftware = false;
            return;
          }
          String  selectedInk = (String)((JComboBox)e.getSource()).getSelectedItem();
          spotToProcessInkMapping( selectedInk );
        }
      }
    }
    
    private class SpotInkFocusListener implements FocusListener
    {
      public void focusGained( FocusEvent e )
      {
        // We must retrieve it now, because it may be changed now and we need it later.
        listSelectedIndex = iInputList.getSelectedIndex();
      }
      
      /**
       * Saves the typed spot ink name for the row that was selected when the field gained focus.
       */
      public void focusLost( FocusEvent e )
      {
        processToSpotInkMapping();
      }
    }
    
    /**
     * Any existing remapping for the original ink is removed first, and a new one is added only if
     * the typed name differs ignoring case. For an original ink "Orange", typing "orange" leaves
     * no remapping, while typing "Green" stores Orange to Green.
     */
    private void processToSpotInkMapping()
    {
      int listIndex          = listSelectedIndex;
      Hashtable separation   = iModel.getSeparation( listIndex );
      String    inkName      = separation.get( "InkName" ).toString();
      String    ink          = spotInkTF.getText();
      iModel.removeInkRemapping( inkName );
      if ( ! inkName.equalsIgnoreCase( ink ) )
        iModel.setInkRemapping( inkName, ink );
    }
    
    /**
     * Works like processToSpotInkMapping but uses the current selection, since the combo event
     * arrives while that row is still selected. An original ink "cyan" with "Cyan" chosen ends
     * with no remapping; choosing "Black" stores cyan to Black.
     */
    private void spotToProcessInkMapping( String selectedInk )
    {
      int          listIndex   = iInputList.getSelectedIndex();
      Hashtable      separation= iModel.getSeparation( listIndex );
      String              inkName= separation.get( "InkName" ).toString();
      iModel.removeInkRemapping( inkName );
      System.out.println( "Removing ink remapping for " + inkName );
      System.out.println( "Selected ink is " + selectedInk );
      if ( ! inkName.equalsIgnoreCase( selectedInk ) )
        iModel.setInkRemapping( inkName, selectedInk );
    }
    
    private class RulingTFFocusListener implements FocusListener
    {
      public void focusGained( FocusEvent e )
      {
        // We must retrieve it now, because it may be changed now and we need it later.
        listSelectedIndex = iInputList.getSelectedIndex();
      }
      
      /**
       * new Double parses the field text, so text that is not a number throws
       * NumberFormatException and no value is put. The value is stored under "LPI" in the
       * Hashtable that getSeparation returns for the captured index.
       */
      public void focusLost( FocusEvent e )
      {
        int index          = listSelectedIndex;
        Hashtable separation   = iModel.getSeparation( index );
        separation.put( "LPI", new Double( rulingTF.getText() ) );
      }
    }
    
    private class AngleTFFocusListener implements FocusListener
    {
      public void focusGained( FocusEvent e )
      {
        // We must retrieve it now, because it may be changed now and we need it later.
        listSelectedIndex = iInputList.getSelectedIndex();
      }
      
      /**
       * Same as the ruling field, but the parsed Double is stored under "Angle".
       */
      public void focusLost( FocusEvent e )
      {
        int index          = listSelectedIndex;
        Hashtable separation   = iModel.getSeparation( index );
        separation.put( "Angle", new Double( angleTF.getText() ) );
      }
    }
    
    /**
     * Shows the selected separation's settings using its effective ink, which is the remapping if
     * one exists and otherwise the original name. An ink "Orange" remapped to "Black" shows the
     * process radio with Black selected, while an unmapped "Orange" shows the spot radio with
     * "Orange" in the text field. The separation must hold Double values under "LPI" and "Angle",
     * since both are cast and printed.
     */
    private void update()
    {
      String        selected  = iInputList.getSelectedValue().toString();
      Hashtable separation    = iModel.getSeparation( selected );
      String              inkName = separation.get( "InkName" ).toString();
      Double              lpi     = (Double)separation.get( "LPI" );
      Double              angle   = (Double)separation.get( "Angle" );
      String              inkRemapping = iModel.getInkRemapping( inkName );
      String              ink     = inkName;
      if ( inkRemapping != null )
        ink = inkRemapping;
      if ( isInkProcessInk( ink ) )
      {
        enableDisableProcessInks( true );
        enableDisableSpotInks( false );
        System.out.println( "Ink type is process and name is " + ink );
        // The flag is raised before selectInkInCB so that the combo event it causes is not saved
        // back as a user remapping.
        synchronized ( inkTypeChangeEventInitiatedBySoftware )
        {
          inkTypeChangeEventInitiatedBySoftware = true;
        }
        processInkRB.setSelected( true );
        selectInkInCB( ink );
      }
      else
      {
        enableDisableSpotInks( true );
        enableDisableProcessInks( false );
        System.out.println( "Ink type is spot and name is " + ink );
        spotInkRB.setSelected( true );
        spotInkTF.setText( ink );
      }
      rulingTF.setText( lpi.toString() );
      angleTF.setText( angle.toString() );
      // The group title adds the selected row's name after the translated heading.
      separationSettingsGroup.setLabel( Loc.translate( "flowconnect.panel.separations.separationsettings" ) + " " + iInputList.getSelectedValue() );
    }
    
    /**
     * Matching ignores case; a name that is none of the four process inks leaves the combo
     * selection unchanged.
     */
    private void selectInkInCB( String inkName )
    {
      if ( inkName.equalsIgnoreCase( "cyan" ) )
        processInkCB.setSelectedIndex( CYAN );
      if ( inkName.equalsIgnoreCase( "magenta" ) )
        processInkCB.setSelectedIndex( MAGENTA );
      if ( inkName.equalsIgnoreCase( "yellow" ) )
        processInkCB.setSelectedIndex( YELLOW );
      if ( inkName.equalsIgnoreCase( "black" ) )
        processInkCB.setSelectedIndex( BLACK );
    }
    
    /**
     * Switches every control in the group on or off together; the two methods below then narrow
     * this to one ink block.
     */
    private void enableDisableSeparationSettingsPanel( boolean enabled )
    {
      separationSettingsGroup.setEnabled( enabled );
      angleLabel.setEnabled( enabled );
      angleTF.setEnabled( enabled );
      processInkCB.setEnabled( enabled );
      processInkLabel.setEnabled( enabled );
      processInkRB.setEnabled( enabled );
      rulingLabel.setEnabled( enabled );
      rulingTF.setEnabled( enabled );
      spotInkTF.setEnabled( enabled );
      spotInkLabel.setEnabled( enabled );
      spotInkRB.setEnabled( enabled );
    }
    
    private void enableDisableProcessInks( boolean enabled )
    {
      processInkLabel.setEnabled( enabled );
      processInkCB.setEnabled( enabled );
    }
    
    private void enableDisableSpotInks( boolean enabled )
    {
      spotInkLabel.setEnabled( enabled );
      spotInkTF.setEnabled( enabled );
    }
  }
  
  /**
   * Shared by both sub-panels: true only for the four process ink names cyan, magenta, yellow and
   * black, ignoring case.
   */
  private boolean isInkProcessInk( String inkName )
  {
    return ( ( inkName.equalsIgnoreCase( "cyan" ) ) ||
      ( inkName.equalsIgnoreCase( "magenta" ) ) ||
      ( inkName.equalsIgnoreCase( "yellow" ) ) ||
      ( inkName.equalsIgnoreCase( "black" ) ) );
  }
  
  //--------------------------------------------------------------------------------
  //  Separation info panel.
  //--------------------------------------------------------------------------------
  private class SeparationInfoPanel extends JPanel implements ListSelectionListener
  {
    private BG_TGroup            separationInfoGroup;
    /**
     * Value labels start empty and are filled by update(); enableDisableSeparationInfoPanel clears
     * them again.
     */
    private JLabel               inkBookLabel = new JLabel( "" );
    private JLabel               inkNameLabel = new JLabel( "" );
    private JLabel               rulingLabel = new JLabel( "" );
    private JLabel               angleLabel = new JLabel( "" );
    private JLabel               inkBookLabelTxt;
    private JLabel               inkNameLabelTxt;
    private JLabel               rulingLabelTxt;
    private JLabel               angleLabelTxt;
    private JLabel               iColorLabel;
    /**
     * Replaced by a new instance on every updateColorPatch call.
     */
    private ColorP               colorPatch;
    
    public SeparationInfoPanel()
    {
      super();
      inkBookLabelTxt = new JLabel( Loc.translate( "flowconnect.panel.inkbook" ) );
      inkNameLabelTxt = new JLabel( Loc.translate( "flowconnect.panel.inkname" ) );
      rulingLabelTxt = new JLabel( Loc.translate( "flowconnect.panel.ruling" ) );
      angleLabelTxt = new JLabel( Loc.translate( "flowconnect.panel.angle" ) );
      colorPatch = new ColorP();
      iColorLabel = new JLabel();
      iColorLabel.setBorder( BorderFactory.createRaisedBevelBorder() );
      separationInfoGroup = new BG_TGroup( Loc.translate( "flowconnect.panel.separations.separationinfo" ) );
      initComponents();
    }

    /**
     * A filler row 0 takes the horizontal weight; rows 1 to 4 pair a caption in column 0 with its
     * value in column 1, and the colour patch label sits in column 2 beside the ink name.
     */
    private void initComponents()
    {
      this.setLayout( new BorderLayout() );
      
      separationInfoGroup.setLayout( new GridBagLayout() );
      
      GridBagConstraints gridBagConstraints00 = new GridBagConstraints();
      gridBagConstraints00.gridx = 0;
      gridBagConstraints00.gridy = 0;
      gridBagConstraints00.gridwidth = 3;
      gridBagConstraints00.fill = GridBagConstraints.BOTH;
      gridBagConstraints00.weightx = 1.0;
      
      separationInfoGroup.add( new JPanel(), gridBagConstraints00 );
      
      GridBagConstraints gridBagConstraints01 = new GridBagConstraints();
      gridBagConstraints01.gridx = 0;
      gridBagConstraints01.gridy = 1;
      gridBagConstraints01.fill = GridBagConstraints.NONE;
      gridBagConstraints01.anchor = GridBagConstraints.WEST;
      gridBagConstraints01.insets = new Insets( 0, 10, 0, 0 );
      
      separationInfoGroup.add( inkBookLabelTxt, gridBagConstraints01 );
      
      GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
      gridBagConstraints11.gridx = 1;
      gridBagConstraints11.gridy = 1;
      gridBagConstraints11.fill = GridBagConstraints.NONE;
      gridBagConstraints11.anchor = GridBagConstraints.WEST;
      gridBagConstraints11.insets = new Insets( 0, 10, 0, 0 );
      
      separationInfoGroup.add( inkBookLabel, gridBagConstraints11 );
      
      GridBagConstraints gridBagConstraints02 = new GridBagConstraints();
      gridBagConstraints02.gridx = 0;
      gridBagConstraints02.gridy = 2;
      gridBagConstraints02.fill = GridBagConstraints.NONE;
      gridBagConstraints02.anchor = GridBagConstraints.WEST;
      gridBagConstraints02.insets = new Insets( 10, 10, 0, 0 );
      
      separationInfoGroup.add( inkNameLabelTxt, gridBagConstraints02 );
      
      GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
      gridBagConstraints12.gridx = 1;
      gridBagConstraints12.gridy = 2;
      gridBagConstraints12.fill = GridBagConstraints.NONE;
      gridBagConstraints12.anchor = GridBagConstraints.WEST;
      gridBagConstraints12.insets = new Insets( 10, 10, 0, 0 );
      
      separationInfoGroup.add( inkNameLabel, gridBagConstraints12 );
      
      GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
      gridBagConstraints22.gridx = 2;
      gridBagConstraints22.gridy = 2;
      gridBagConstraints22.fill = GridBagConstraints.NONE;
      gridBagConstraints22.anchor = GridBagConstraints.WEST;
      gridBagConstraints22.insets = new Insets( 10, 10, 0, 0 );
      
      separationInfoGroup.add( iColorLabel, gridBagConstraints22 );
      
      GridBagConstraints gridBagConstraints03 = new GridBagConstraints();
      gridBagConstraints03.gridx = 0;
      gridBagConstraints03.gridy = 3;
      gridBagConstraints03.fill = GridBagConstraints.NONE;
      gridBagConstraints03.anchor = GridBagConstraints.WEST;
      gridBagConstraints03.insets = new Insets( 10, 10, 0, 0 );
      
      separationInfoGroup.add( rulingLabelTxt, gridBagConstraints03 );
      
      GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
      gridBagConstraints13.gridx = 1;
      gridBagConstraints13.gridy = 3;
      gridBagConstraints13.fill = GridBagConstraints.NONE;
      gridBagConstraints13.anchor = GridBagConstraints.WEST;
      gridBagConstraints13.insets = new Insets( 10, 10, 0, 0 );
      
      separationInfoGroup.add( rulingLabel, gridBagConstraints13 );
      
      GridBagConstraints gridBagConstraints04 = new GridBagConstraints();
      gridBagConstraints04.gridx = 0;
      gridBagConstraints04.gridy = 4;
      gridBagConstraints04.fill = GridBagConstraints.NONE;
      gridBagConstraints04.anchor = GridBagConstraints.WEST;
      gridBagConstraints04.insets = new Insets( 10, 10, 10, 0 );
      
      separationInfoGroup.add( angleLabelTxt, gridBagConstraints04 );
      
      GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
      gridBagConstraints14.gridx = 1;
      gridBagConstraints14.gridy = 4;
      gridBagConstraints14.fill = GridBagConstraints.NONE;
      gridBagConstraints14.anchor = GridBagConstraints.WEST;
      gridBagConstraints14.insets = new Insets( 10, 10, 10, 0 );
      
      separationInfoGroup.add( angleLabel, gridBagConstraints14 );
      
      this.add( "Center", separationInfoGroup );
    }

    /**
     * Same pattern as the settings panel: clearing the selection resets the title and disables the
     * labels, while a selection enables them and refills them through update().
     */
    public void valueChanged( ListSelectionEvent e )
    {
      if ( ! e.getValueIsAdjusting() )
      {
        if( iInputList.getSelectedIndex() == -1 )
        {
          separationInfoGroup.setLabel( Loc.translate( "flowconnect.panel.separations.separationinfo") );
          enableDisableSeparationInfoPanel( false );
        }
        else
        {
          enableDisableSeparationInfoPanel( true );
          update();
        }
      }
    }
    
    /**
     * Also blanks every value label, so a cleared selection never shows the details of the
     * previous separation.
     */
    private void enableDisableSeparationInfoPanel( boolean enabled )
    {
      separationInfoGroup.setEnabled( enabled );
      angleLabel.setEnabled( enabled );
      angleLabel.setText( "" );
      angleLabelTxt.setEnabled( enabled );
      inkBookLabel.setEnabled( enabled );
      inkBookLabel.setText( "" );
      inkBookLabelTxt.setEnabled( enabled );
      inkNameLabel.setEnabled( enabled );
      inkNameLabel.setText( "" );
      inkNameLabelTxt.setEnabled( enabled );
      rulingLabel.setEnabled( enabled );
      rulingLabel.setText( "" );
      rulingLabelTxt.setEnabled( enabled );
    }    
    
    /**
     * Icon that fills its area with a single colour, inset by 2 pixels on the left, 3 at the top
     * and 2 at right and bottom. With the 65 by 25 size used below, a rectangle 61 by 20 is drawn
     * at offset (2, 3). A colour must be set before painting, because paintIcon throws when none
     * is set, and the default constructor leaves it null.
     */
    private class ColorP implements Icon
    {
      private Color  iColor;
      private int     iWidth;
      private int     iHeight;
      
      public ColorP()
      {
        iColor = null;
        iWidth = 0;
        iHeight = 0;
      }
      
      public ColorP(Color icon_color, int icon_width, int icon_height)
      {
        iColor = icon_color;
        iWidth = icon_width;
        iHeight = icon_height;
      }
      
  
      public int getIconHeight()
      {
        return iHeight;
      }
      
      public int getIconWidth()
      {
        return iWidth;
      }
      
      public void setIconHeight( int icon_height )
      {
        iHeight = icon_height;
      }
      
      public void setIconWidth( int icon_width )
      {
        iWidth = icon_width;
      }
      
      public void setColor( Color icon_color )
      {
        iColor = icon_color;
      }
      
      public void paintIcon( Component c, Graphics g, 
                             int x, int y ) throws NullPointerException
      {
        if(iColor == null)
          throw new NullPointerException("No Color was defined!");
        
        g.setColor( iColor );
        g.fillRect( x + 2, y + 3, iWidth - 4, iHeight - 5 );
      }
  
    }
    
    /**
     * Asks the CMS for a preview of the ink in its ink book, passing the fixed string
     * "calibrator", and uses the first three values of the returned vector as float RGB components
     * for the patch. Any exception, including a failed lookup, a missing or non-Double element or
     * a component outside 0 to 1 that the Color constructor rejects, falls back to a white patch
     * of the same 65 by 25 size.
     */
    private void updateColorPatch( String aInkName, String aInkBookType )
    {
      int panelWidth = 65;
      int panelHeight = 25;
      Dimension iLabelSize = new Dimension(panelWidth, panelHeight);
        
      try 
      {
        Vector iColors = iCms.GetPreviewForInk( aInkName, aInkBookType, "calibrator" );
        
        // The preferred size makes the label reserve room for the full 65 by 25 icon.
        iColorLabel.setPreferredSize( iLabelSize );   
        colorPatch = new ColorP();
        colorPatch.setIconHeight( iLabelSize.height );
        colorPatch.setIconWidth( iLabelSize.width );
        colorPatch.setColor( new Color( ( (Double)iColors.elementAt(0) ).floatValue(), ( (Double)iColors.elementAt(1) ).floatValue(), ( (Double)iColors.elementAt(2) ).floatValue() ) );
        iColorLabel.setIcon( colorPatch );   
      } catch ( Exception e )
      {
        e.printStackTrace();
        // Set a white color patch.
        Dimension aLabelSize = new Dimension(panelWidth, panelHeight);   
        iColorLabel.setPreferredSize( aLabelSize );
        colorPatch = new ColorP();                              
        colorPatch.setIconHeight( aLabelSize.height );
        colorPatch.setIconWidth( aLabelSize.width );
        colorPatch.setColor( new Color( 1.0f,1.0f,1.0f ) );
        iColorLabel.setIcon( colorPatch );            
      }
    }
    
    /**
     * Fills the labels for the separation whose displayed name is selected. Process inks show
     * "process" as their ink book; every other ink shows the separation's "InkType" value, which
     * is also passed to the CMS as the ink book for the colour patch.
     */
    private void update()
    {
      String              selected  = iInputList.getSelectedValue().toString();
      Hashtable separation    = iModel.getSeparation( selected );
      String              inkName = separation.get( "InkName" ).toString();
      String              inkType   = separation.get( "InkType" ).toString();
      Double              lpi     = (Double)separation.get( "LPI" );
      Double              angle   = (Double)separation.get( "Angle" );
      if ( isInkProcessInk( inkName ) )
      {
        inkBookLabel.setText( "process" );
      }
      else
        inkBookLabel.setText( inkType );
      inkNameLabel.setText( inkName );
      angleLabel.setText( String.valueOf( angle ) );
      rulingLabel.setText( String.valueOf( lpi ) );
      // The empty string adds nothing, so the title is the translated heading, one space and the
      // selected name.
      separationInfoGroup.setLabel( Loc.translate( "flowconnect.panel.separations.separationinfo" ) + "" + " " + iInputList.getSelectedValue() );
      updateColorPatch( inkName, inkType );
    }   
  }
}
