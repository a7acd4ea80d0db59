/*
 * A Swing options panel edits a checkpoint task: assignee, subject, message, an optional due
 * setting, an ordered table of outputs and the auto-release options. The constructor hands a new
 * CP_TTaskModel to the superclass and builds components bound to it through option keys such as
 * "TO", "DUE", "DUETIME", "AUTORELEASE" and "AUTOTIME". update() copies model state into the
 * components and sets which ones are enabled. launch() writes the message and, for due value 7,
 * the date back, setting the model's ok-to-launch flag on the date path. Changes to the output
 * table model rebuild the auto-release output choices.
 */
package com.ralletor.bg.core.server.todo.checkpointtask.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDateSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TForceOutTimePeriod;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

public class CP_TTaskPanel extends TGF_TAbstractOptionsPanel
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Multi-line template text bound to the "Message" option; iTSubject below is the single-line
	 * variant bound to "SUBJECT".
	 */
	private TGC_TTemplateText iTAMessage;
	private TGC_TTemplateText iTSubject;
	
	private TGC_TComboBox iCBTo;
	private TGC_TComboBox iCBDue;
	/**
	 * Date selector for "DUETIME"; it is enabled only while the due combo holds the value 7.
	 */
	private TGC_TDateSelector iOther;
	
	private JTable iOutputs;
	private JButton iAddOutput;
	private JButton iRemoveOutput;
	private JButton iUpOutput;
	private JButton iDownOutput;

	/**
	 * Plain JCheckBox not bound to any option key; its state is derived from the due description
	 * in update() and read in ComboBoxListener.
	 */
	private JCheckBox iDueBox;

	private TGC_TCheckBox iCBAutoRelease;
	private TGC_TForceOutTimePeriod iAutoReleaseTime;
	/**
	 * Starts with no choices; TableChangedHandler fills it from the model whenever the output
	 * table changes.
	 */
	private TGC_TComboBox iCBAutoOutputs;

	/**
	 * The same object passed to the superclass, cast once so the task-specific methods can be
	 * called directly.
	 */
	private CP_TTaskModel iModel;

	/**
	 * Field initializers run right after super() returns, so these listeners already exist when
	 * the init methods attach them. One ComboBoxListener serves the due box, the due combo and the
	 * auto-release checkbox.
	 */
	ComboBoxListener iCBListener = new ComboBoxListener();
	OutputButtonListener iOBListener = new OutputButtonListener();	
	ListSelectionListener iListListener = new OutputListListener();
	
	/**
	 * Template name passed to setTemplate for both the subject and the message fields.
	 */
	private final static String sTaskName = "checkpoint";;
	
	/**
	 * Sentinel list value: CP_TOutputAutoReleaseRenderer compares entries to it with equals() and
	 * draws a horizontal separator instead of a label.
	 */
	public static final Object sSeparator = new Character( '\uf001' );
	
	/**
	 * Create a new CP_TTaskPanel.
	 */
	public CP_TTaskPanel()
	{
		super(new CP_TTaskModel());
		
		iModel = (CP_TTaskModel) super.getModel();

		// The layout must be in place before the init methods add components with GridBag
		// constraints.
		setLayout( new GridBagLayout() );		
		
		// Order matters: initTemplates uses the text fields created in initCheckPoint, and
		// initLabels runs last because setLabelFor needs iCBTo, iTSubject, iTAMessage,
		// iAutoReleaseTime and iCBAutoOutputs to exist.
		initCheckPoint();
		initOutputs();
		initAutoRelease();
		initTemplates();
		initLabels();
		
		// Preferred size is taken from the laid-out content and then grown by 30 pixels in height.
		Dimension anDimension = getPreferredSize();
		
		anDimension.height += 30;
		
		setPreferredSize( anDimension );
		
		// Registered after iCBAutoOutputs exists, because the handler rewrites that combo's
		// choices.
		iModel.getOutputModel().addTableModelListener( new TableChangedHandler() );
	}
	
	private void initLabels()
	{
		TGC_TLabel lbTo = new TGC_TLabel( Loc.translate( "todo.label.to" ) );
		TGC_TLabel lbSubject = new TGC_TLabel( Loc.translate( "todo.label.subject" ) );
		TGC_TLabel lbMessage = new TGC_TLabel( Loc.translate( "todo.label.info" ) );
		TGC_TLabel lbOutputs = new TGC_TLabel( Loc.translate( "todo.label.outputs" ) );
		TGC_TLabel lbPeriod = new TGC_TLabel( Loc.translate ( "todo.label.within" ) );
		TGC_TLabel lbAutoReleaseOutput = new TGC_TLabel( Loc.translate( "todo.label.releaseto" ) );
		// The due checkbox is made here, after initCheckPoint, so nothing before this line may
		// touch iDueBox.
		iDueBox = new JCheckBox( Loc.translate( "todo.label.due" ) );
		iDueBox.addActionListener( iCBListener );
		
		lbMessage.setDisplayName( Loc.translate( "todo.public.message" ) );
		lbPeriod.setDisplayName( Loc.translate("todo.public.within") );
		
// set the labels relationship
		lbTo.setLabelFor( iCBTo );
		lbSubject.setLabelFor( iTSubject );
		lbMessage.setLabelFor( iTAMessage );
		lbPeriod.setLabelFor( iAutoReleaseTime );
		lbAutoReleaseOutput.setLabelFor( iCBAutoOutputs );
		
		// Labels sit in grid column 0 beside their fields: row 0 to, 1 subject, 2 message, 3 due,
		// 5 outputs, 12 period, 13 release-to.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.insets = new Insets( 10, 0, 6, 0 );
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		
		add( lbTo, gridBagConstraints );
		// Only the first row gets a top inset of 10; later rows share the constraints object, so
		// the value is cleared here.
		gridBagConstraints.insets.top = 0;

		gridBagConstraints.gridy = 1;
		add( lbSubject, gridBagConstraints );
		// NORTHEAST keeps the message label level with the top of the tall message area instead of
		// its vertical centre.
		gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;

		gridBagConstraints.gridy = 2;
		add( lbMessage, gridBagConstraints );

		gridBagConstraints.anchor = GridBagConstraints.EAST;

		gridBagConstraints.gridy = 3;
		add( iDueBox, gridBagConstraints );

		gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;

		gridBagConstraints.gridy = 5;
		add( lbOutputs, gridBagConstraints );

		gridBagConstraints.anchor = GridBagConstraints.EAST;
		
		gridBagConstraints.gridy = 12;
		add( lbPeriod, gridBagConstraints );
		
		gridBagConstraints.gridy = 13;
		gridBagConstraints.insets.bottom = 0;

		add( lbAutoReleaseOutput, gridBagConstraints );
		
		
	}
	
	private void initCheckPoint()
	{
		Vector aDescriptionVector = new Vector();
		// getUsers fills the vector passed in and returns a string array; both go to the combo
		// together, so they must come from the same call.
		String[] aStringList = iModel.getUsers( aDescriptionVector );
		
		iCBTo = new TGC_TComboBox( iModel, "TO", aDescriptionVector, aStringList );
		// An empty listener bound to F5 while the combo has focus stops the key from reaching any
		// other binding.
		iCBTo.registerKeyboardAction(
				new EmptyActionListener(), KeyStroke.getKeyStroke( KeyEvent.VK_F5, 0 ), JComponent.WHEN_FOCUSED );	// swallow F5
		
		iTSubject = new TGC_TTemplateText( true, iModel, "SUBJECT" );
        
		iTAMessage = new TGC_TTemplateText( false, iModel, "Message" );

        aDescriptionVector = new Vector();
        aStringList = iModel.getDueOptions( aDescriptionVector );
        
        iCBDue = new TGC_TComboBox( iModel, "DUE", aDescriptionVector, aStringList );
        iCBDue.addActionListener( iCBListener );
        // The display name reuses the due label text with every colon turned into a space.
        iCBDue.setDisplayName( Loc.translate( "todo.label.due" ).replace( ':', ' ' ) );
        
        // Pinning the minimum size to the preferred size stops GridBagLayout from shrinking these
        // combos when space is short; this is skipped on Mac OS X.
        if ( !BG_TSystem.MAC_OS_X )
        {
        	iCBTo.setMinimumSize( iCBTo.getPreferredSize() );
        	iCBDue.setMinimumSize( iCBDue.getPreferredSize() );
        }
        
        iOther = new TGC_TDateSelector( iModel, "DUETIME" );
        iOther.setEnabled( false );

        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        if ( BG_TSystem.MAC_OS_X )
        	gridBagConstraints.insets = new Insets( 0, 1, 3, 0 );
        else
        	gridBagConstraints.insets = new Insets( 10, 6, 6, 0 );
        
		// Column 1, natural size: the assignee combo goes in row 0, the due combo in row 3, and
		// the date selector beside it in column 2.
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		add( iCBTo, gridBagConstraints );

		gridBagConstraints.insets.top = 0;
		
		gridBagConstraints.gridy = 3;
		add( iCBDue, gridBagConstraints );

		gridBagConstraints.gridx = 2;
		
		add( iOther, gridBagConstraints );
		
		// add the subject and message
		
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0;
		// From here the text fields span columns 1 to 3 and take all extra horizontal space.
		gridBagConstraints.gridwidth = 3;

		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		add( iTSubject, gridBagConstraints );

		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1.0;
		
		gridBagConstraints.gridy = 2;
		// The message area gets 30 extra pixels of height and, through weighty 1.0, all extra
		// vertical space.
		gridBagConstraints.ipady = 30;
		
		add( iTAMessage, gridBagConstraints );

		// add the separator
        if ( BG_TSystem.MAC_OS_X )
        	gridBagConstraints.insets = new Insets( 0, 0, 6, 0 );
        else
        	gridBagConstraints.insets = new Insets( 4, 0, 16, 0 );
		// The separator spans all four columns in row 4; weighty and ipady are reset so the
		// message area's settings do not carry over.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.weighty = 0.0;
		gridBagConstraints.ipady = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		
		BG_TSeparator lSeparator = new BG_TSeparator();
		
		add( lSeparator, gridBagConstraints );
		
		iOther.setDisplayName( Loc.translate( "todo.public.duetime" ) );
		
	}
	
	private void initOutputs()
	{
		iOutputs = new JTable( iModel.getOutputModel() );
		// A one-pixel vertical gap and no grid lines give the rows a list-like look.
		iOutputs.setIntercellSpacing( new Dimension( 0, 1 ) );
		iOutputs.setShowHorizontalLines( false );
		iOutputs.setShowVerticalLines( false );
		iOutputs.setFillsViewportHeight( true );
        
		iOutputs.setRowSelectionAllowed( true );
		iOutputs.setColumnSelectionAllowed( false );
		iOutputs.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		// Selection changes drive the enabled state of the remove, up and down buttons through
		// OutputListListener.
		iOutputs.getSelectionModel().addListSelectionListener( iListListener );
		iOutputs.getTableHeader().setReorderingAllowed( false );
		
		// new Object().getClass() is Object.class, so this editor and renderer serve every column
		// whose class resolves to Object.
		iOutputs.setDefaultEditor( new Object().getClass(), new CP_TOutputCellEditor() );
		iOutputs.setDefaultRenderer( new Object().getClass(), new CP_TOutputCellRenderer() );
		iOutputs.getColumnModel().getColumn( 0 ).setMaxWidth( 800 );
		iOutputs.getColumnModel().getColumn( 1 ).setMaxWidth( 2400 );
		// the buttons
		iAddOutput = new JButton( Loc.translate( "todo.outputs.add" ) );
		iAddOutput.addActionListener( iOBListener );

		iRemoveOutput = new JButton( Loc.translate( "todo.outputs.remove" ) );
		iRemoveOutput.addActionListener( iOBListener );
		// Remove, up and down start disabled and are enabled only by OutputListListener once rows
		// are selected.
		iRemoveOutput.setEnabled( false );

		iUpOutput = new JButton( Loc.translate( "todo.outputs.moveup" ) );
		iUpOutput.addActionListener( iOBListener );
		iUpOutput.setEnabled( false );

		iDownOutput = new JButton( Loc.translate( "todo.outputs.movedown" ) );
		iDownOutput.addActionListener( iOBListener );
		iDownOutput.setEnabled( false );
		
		JLabel lOutputExplLabel = new JLabel( Loc.translate( "todo.label.outputexpl" ) );

		DeleteAction action = new DeleteAction();
		// The Delete key, while the table has focus, runs DeleteAction through the table's action
		// map.
		iOutputs.getActionMap().put( "delete", action );
		iOutputs.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), "delete" );
		// The JTable client property ends an edit in progress when the table loses focus.
		iOutputs.putClientProperty( "terminateEditOnFocusLost", Boolean.TRUE );
		
		
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
        if ( BG_TSystem.MAC_OS_X )
        	gridBagConstraints.insets = new Insets( 0, 6, 3, 0 );
        else
        	gridBagConstraints.insets = new Insets( 0, 6, 6, 0 );

		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;


		// Buttons stack in column 3, rows 5 to 8, beside the table.
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 5;

		add( iAddOutput, gridBagConstraints );
        if ( !BG_TSystem.MAC_OS_X )
        	gridBagConstraints.insets.bottom = 10;

		gridBagConstraints.gridy = 6;
		add( iRemoveOutput, gridBagConstraints );
        if ( !BG_TSystem.MAC_OS_X )
        	gridBagConstraints.insets.bottom = 6;

		gridBagConstraints.gridy = 7;
		add( iUpOutput, gridBagConstraints );

		gridBagConstraints.gridy = 8;
		add( iDownOutput, gridBagConstraints );

		// add the outputs
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.weightx = 1.0;
		// The scroll pane spans columns 1 and 2 and, via gridheight 4, the same rows 5 to 8 as the
		// buttons.
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.gridheight = 4;
		JScrollPane lScrollPane = new BG_TScrollPane( iOutputs );
		lScrollPane.getViewport().setBackground( iOutputs.getBackground() );
		// Releases that reach the scroll pane rather than the table clear the table selection.
		lScrollPane.addMouseListener( new TableScrollViewListener() );
		add( lScrollPane, gridBagConstraints );
		
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.gridheight = 1;
		add( lOutputExplLabel, gridBagConstraints );
		
		// A second separator across all columns in row 10 divides the outputs from the
		// auto-release section.
		gridBagConstraints.insets = new Insets( 4, 0, 8, 0 );
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.gridwidth = 4;
		gridBagConstraints.weighty = 0.0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		
		BG_TSeparator lSeparator = new BG_TSeparator();
		
		add( lSeparator, gridBagConstraints );
	}
	
	/*
	 * Initialize autorelease components.
	 */
	private void initAutoRelease()
	{
		iCBAutoRelease = new TGC_TCheckBox( iModel, Loc.translate( "todo.label.autorelease" ), "AUTORELEASE" );
		iCBAutoRelease.addActionListener( iCBListener );

		iAutoReleaseTime = new TGC_TForceOutTimePeriod( iModel, "AUTOTIME", false );
		Dimension dim;
		// Only the minimum width is changed, 250 pixels on Mac OS X and 150 elsewhere; the
		// component's own minimum height is kept.
		if ( BG_TSystem.MAC_OS_X )
			dim = new Dimension( 250, (int)iAutoReleaseTime.getMinimumSize().getHeight() );
		else
			dim = new Dimension( 150, (int)iAutoReleaseTime.getMinimumSize().getHeight() );
		iAutoReleaseTime.setMinimumSize( dim );
		// The time and output controls start disabled; ComboBoxListener or update() enables them
		// when auto-release is on.
		iAutoReleaseTime.setEnabled( false );
		iAutoReleaseTime.setDisplayName( Loc.translate( "todo.public.within" ) );
		
		Vector aDescriptionVector = new Vector();
		// Empty choices at first; the list is filled later by TableChangedHandler from the model's
		// auto-output options.
		String[] aStringList = new String[0];
		
		iCBAutoOutputs = new TGC_TComboBox( iModel, "AUTOOUTPUT", aDescriptionVector, aStringList );
		iCBAutoOutputs.setMinimumSize( iCBAutoOutputs.getPreferredSize() );
		iCBAutoOutputs.setEnabled( false );
		iCBAutoOutputs.setMinimumSize( iCBAutoOutputs.getPreferredSize() );
		// The renderer maps output identifiers to display names and icons, and draws the separator
		// sentinel.
		iCBAutoOutputs.setRenderer( new CP_TOutputAutoReleaseRenderer() );
		
		GridBagConstraints gridBagConstraints = new GridBagConstraints();

        if ( BG_TSystem.MAC_OS_X )
        	gridBagConstraints.insets = new Insets( 0, 3, 3, 0 );
        else
        	gridBagConstraints.insets = new Insets( 0, 2, 6, 0 );
        
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		// Auto-release rows 11 to 13 in column 1, each spanning two columns.
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 11;
		add( iCBAutoRelease, gridBagConstraints );

	    gridBagConstraints.insets.left = 6;
		gridBagConstraints.gridy = 12;
		add( iAutoReleaseTime, gridBagConstraints );
		
		gridBagConstraints.gridy = 13;
		gridBagConstraints.insets.bottom = 0;
		if ( BG_TSystem.MAC_OS_X )
	        gridBagConstraints.insets.left = 3;
		add( iCBAutoOutputs, gridBagConstraints );
	}
	
	private void initTemplates()
	{
		// An empty illegal set means no character is blocked in the message.
		char [] lState = new char [0];
		
		iTAMessage.setTemplate(sTaskName,true,true);
		iTAMessage.setIllegalCharacterSet(lState);
		iTAMessage.AllowURLAlways();
		
		// Newline and tab are blocked so the subject stays on one line.
		char [] lSubjectState = new char []{ '\n', '\t' };
		// setTemplate returns the template it applies; "subject" is undefined in it and the result
		// applied again.
		T_TName anOldTemplate = iTSubject.setTemplate(sTaskName,true,true);
		anOldTemplate.UnDefine( "subject" );
		iTSubject.setTemplate(anOldTemplate);
		iTSubject.setIllegalCharacterSet(lSubjectState);
		iTSubject.AllowURLAlways();
	}
	
	/**
	 * Updates the user interface components.
	 */
	public void update()
	{
		int lValue;

		// Each bound component reloads its own value from the model before the due logic below
		// runs.
		iTAMessage.update();
		iTSubject.update();
		iOther.update();
		
		iCBTo.update();
		
		try {
			// The due description is read as a Short; 6 is the value ComboBoxListener stores when
			// the due box is cleared.
			lValue = iModel.getDueDescription().shortValue();
			
			switch ( lValue )
			{
				// Value 6: the box is cleared, the combo reset to its first item and disabled, and
				// 6 written back to the model.
				case 6:
					iDueBox.setSelected( false );
					iCBDue.setSelectedIndex( 0 );
					iModel.setDueDescription( (short) 6 );
					iCBDue.setEnabled( false );
					iOther.setEnabled( false );
					break;
				default:
					iDueBox.setSelected( true );
					iCBDue.setSelectedItem( iModel.getDueDescription() );
					iCBDue.setEnabled( true );
					// The date selector is enabled only when the selected due item is 7, matching
					// ComboBoxListener.
					iOther.setEnabled( ((Short)iCBDue.getSelectedItem()).shortValue() == 7 );
					break;
			}
		} catch ( Exception anException ){
			anException.printStackTrace();
			iCBDue.setSelectedIndex( 0 );
		}
		
		iAutoReleaseTime.update();
		iCBAutoRelease.setSelected( iModel.getAutoRelease() );
		iCBAutoOutputs.update();
		
		// update() only enables these controls; they start disabled from initAutoRelease and are
		// disabled again by ComboBoxListener.
		if ( iModel.getAutoRelease() )
		{
			iCBListener.enableAutoTime();
			iCBListener.enableAutoOutput();
		}
		
		// When the view options forbid output context changes, the table and the add button are
		// turned off.
		if ( iModel.getViewOptionsModel().areOutputContextChangesAllowed() == false )
		{
			iOutputs.setEnabled( false );
			iAddOutput.setEnabled( false );
		}
		
	}
	
	/**
	 * Causes the latest user interface component contents to be stored.
	 */
	public void launch() 
	{
		iTAMessage.launch();

		// The date is stored only when due is 7; a failure marks the model not ok to launch and
		// shows an error message. For other due values the ok-to-launch flag is left as it was.
		if ( ((Short) iModel.getOption( "DUE" )).shortValue() == 7 )
		{
			try {
				iOther.launch();
				iModel.setOkToLaunch( true );
			} 
			catch ( Exception anException )
			{
				anException.printStackTrace();
				iModel.setOkToLaunch( false );
				Msg.error( this, Loc.translate( "todo.message.date : " + anException.getMessage() ) );
			}
		}
		
	}
	
	private void deleteSelectedRows()
	{
		// JTable returns the selected indices in ascending order; with nothing selected the array
		// is empty.
		int[] lRows = iOutputs.getSelectedRows();
		
		iModel.getOutputModel().deleteValueAt( lRows );
	}
	
	private void insertRowAtSelection()
	{
		int[] lRows = iOutputs.getSelectedRows();
		int lNewRow;
		
		// With no selection the model is passed -1; otherwise the first selected row. addValueAt
		// returns the index of the new row.
		if ( lRows.length == 0 )
			lNewRow = iModel.getOutputModel().addValueAt( -1 );
		else
			lNewRow = iModel.getOutputModel().addValueAt( lRows[0] );
		
		// The new row becomes the only selection and its first cell goes straight into editing
		// with focus.
		iOutputs.getSelectionModel().clearSelection();
		iOutputs.changeSelection( lNewRow, 0, false, false );
		iOutputs.editCellAt( lNewRow, 0 );
		iOutputs.requestFocus();
		

		// The cast relies on the column-0 editor being a DefaultCellEditor whose component is a
		// JTextField.
		JTextField lTextField = ((JTextField)((DefaultCellEditor) iOutputs.getCellEditor( lNewRow, 0 )).getComponent() );
		lTextField.getCaret().setVisible( Boolean.TRUE );
		try {
			// The whole text is painted with the table's selection colour; if that fails the
			// method returns before moving the caret.
			lTextField.getHighlighter().addHighlight( 0, lTextField.getText().length(),
					new DefaultHighlighter.DefaultHighlightPainter( iOutputs.getSelectionBackground()));
		} catch (BadLocationException e) {
			// highlighting failed, leave the caret as it is
			return;
		}
		
		// Placing the caret at 0 and then moving it to the end selects all text, so typing
		// replaces it.
		lTextField.setCaretPosition( 0 );
		lTextField.moveCaretPosition( lTextField.getText().length() );
	}
	
	private void moveSelectedRowUp()
	{
		int[] lRows = iOutputs.getSelectedRows();
		
		// Only a single selected row can move; moveRowUp returns false when nothing moved, and the
		// selection then stays unchanged.
		if ( lRows.length == 1 )
			if ( iModel.getOutputModel().moveRowUp( lRows[ 0 ] ) )
			{
				ListSelectionModel lSelectionModel = iOutputs.getSelectionModel();
				
				lSelectionModel.clearSelection();
				// The moved row is selected again at its new index, e.g. row 3 moved up becomes
				// row 2.
				lSelectionModel.addSelectionInterval( lRows[ 0 ]-1, lRows[ 0 ]-1 );
	            iOutputs.setSelectionModel( lSelectionModel );
	            updateUI();
			}
	}
	
	private void moveSelectedRowDown()
	{
		int[] lRows = iOutputs.getSelectedRows();
		
		if ( lRows.length == 1 )
			if ( iModel.getOutputModel().moveRowDown( lRows[ 0 ] ) )
			{
				ListSelectionModel lSelectionModel = iOutputs.getSelectionModel();
				
				lSelectionModel.clearSelection();
				// The moved row is selected again one index lower in the table, e.g. row 2 moved
				// down becomes row 3.
				lSelectionModel.addSelectionInterval( lRows[ 0 ]+1, lRows[ 0 ]+1 );
	            iOutputs.setSelectionModel( lSelectionModel );
	            updateUI();
			}
	}
	
	/**
	 * Does nothing; it is bound to F5 on the assignee combo so that key is consumed there.
	 */
	private class EmptyActionListener implements ActionListener
	{
		public void actionPerformed( ActionEvent anEvent )
		{
		}
	}
	
	/**
	 * Deletes the selected output rows.
	 */
	private class DeleteAction extends AbstractAction
	{
        private static final long serialVersionUID = 1L;

		public void actionPerformed(ActionEvent anEvent)
		{
			deleteSelectedRows();
		}
	}
	
	/**
	 * Dispatches the four output buttons by event source, and does nothing when the model has no
	 * output table model.
	 */
	private class OutputButtonListener implements ActionListener
	{
		public void actionPerformed( ActionEvent anEvent )
		{
			Object lSource = anEvent.getSource();
			
			if ( iModel.getOutputModel() == null )
				return;
			
			if ( lSource == iAddOutput )
				insertRowAtSelection();
			else if ( lSource == iRemoveOutput )
				deleteSelectedRows();
			else if ( lSource == iDownOutput )
				moveSelectedRowDown();
			else if ( lSource == iUpOutput )
				moveSelectedRowUp();
		}
	}
	
	/**
	 * Keeps the due and auto-release controls' enabled state consistent and writes the due value
	 * into the model.
	 */
	private class ComboBoxListener implements ActionListener
	{
		private void enableOther()
		{
			iOther.setEnabled( true ); 
		}
		
		private void disableOther()
		{
			iOther.setEnabled( false ); 
		}
		
		private void enableCBDue()
		{
			iCBDue.setEnabled( true ); 
		}
		
		private void disableCBDue()
		{
			iCBDue.setEnabled( false ); 
		}
		
		private void enableAutoTime()
		{
			iAutoReleaseTime.setEnabled( true );
		}
		
		private void disableAutoTime()
		{
			iAutoReleaseTime.setEnabled( false );
		}
		
		private void enableAutoOutput()
		{
			iCBAutoOutputs.setEnabled( true );
		}
		
		private void disableAutoOutput()
		{
			iCBAutoOutputs.setEnabled( false );
		}
		
		public void actionPerformed( ActionEvent anEvent )
		{
			Object lSource = anEvent.getSource();
			short lValue;
			
			// Clearing the due box disables the combo and date selector and stores 6. Checking it
			// stores the combo's current item and enables the date selector only for 7; nothing is
			// disabled on that path.
			if ( lSource == iDueBox ) {
				if ( iDueBox.isSelected() == false )
				{
					disableOther();
					disableCBDue();
					iModel.setDueDescription( (short) 6 );
				} else {
					enableCBDue();
					lValue = ((Short)iCBDue.getSelectedItem()).shortValue();
					iModel.setDueDescription( lValue );
					if ( lValue == 7 )
						enableOther();
				}
			} else if ( lSource == iCBDue ) {
				// A new due choice is stored at once, and the date selector is toggled on exactly
				// when the value is 7.
				lValue = ((Short)iCBDue.getSelectedItem()).shortValue();
				iModel.setDueDescription( lValue );
				if ( lValue == 7 )
					enableOther();
				else
					disableOther();
			} else if ( lSource == iCBAutoRelease ) {
				// The auto-release checkbox enables or disables both the time period and the
				// release output combo together.
				if ( iCBAutoRelease.isSelected() == false )
				{
					disableAutoTime();
					disableAutoOutput();
				} else {
					enableAutoTime();
					enableAutoOutput();
				}
			}
		}
	}
	
	private class TableScrollViewListener extends MouseAdapter
	{
		public void mouseReleased( MouseEvent anEvent )
		{
			// The selection is cleared and focus moves to the table's parent, leaving no row
			// active.
			iOutputs.getSelectionModel().clearSelection();
			iOutputs.getParent().requestFocus();
		}
	}
	
	private class OutputListListener implements ListSelectionListener
	{
		public void valueChanged( ListSelectionEvent anEvent )
		{
			// Up needs exactly one selected row that is not first, down exactly one that is not
			// last, remove at least one. With three rows and row 2 selected, up is enabled and
			// down disabled.
			int[] lRows = iOutputs.getSelectedRows();
			
			// handle the up button
			if ( (lRows.length == 1) && (lRows[ 0 ] != 0) )
				iUpOutput.setEnabled( true );
			else
				iUpOutput.setEnabled( false );
			
			// handle the down button
			if ( (lRows.length == 1) && (lRows[ 0 ] != iOutputs.getRowCount()-1) )
				iDownOutput.setEnabled( true );
			else
				iDownOutput.setEnabled( false );
			
			// handle the remove button
			if ( lRows.length > 0 )
				iRemoveOutput.setEnabled( true );
			else
				iRemoveOutput.setEnabled( false );
			
		}
	}
	

	private class TableChangedHandler implements TableModelListener
	{
		public void tableChanged( TableModelEvent e )
		{
			// Any change in the output table rebuilds the auto-release choices, resizes the
			// combo's minimum to fit them and reselects from the model.
			Vector aDesVector = new Vector();
			String [] aNames = iModel.getAutoOutputOptions( aDesVector );
			
			iCBAutoOutputs.SetChoices( aDesVector, aNames );
			iCBAutoOutputs.setMinimumSize( iCBAutoOutputs.getPreferredSize() );
			iCBAutoOutputs.update();
		}
	}

	/**
	 * Shows each auto-release choice as a label with an icon; the separator sentinel becomes a
	 * shared JSeparator.
	 */
	class CP_TOutputAutoReleaseRenderer implements ListCellRenderer
	{
		private static final long serialVersionUID = 1L;

		private Icon okIcon;

		private Icon errIcon;
		
		private JSeparator iSep;
		
		public CP_TOutputAutoReleaseRenderer()
		{
			super();

			// Both icons are loaded once per renderer and reused for every cell.
			okIcon = BG_TImageIcon.LoadImageFor( "green_node" );
			errIcon = BG_TImageIcon.LoadImageFor( "error_node" );
			
			iSep = new JSeparator( SwingConstants.HORIZONTAL );
		}
		
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus)
		{
			if ( sSeparator.equals( value ) )
				return iSep;
			
			// A new label is made per call and takes the list's selection or normal colours and
			// font.
			JLabel lLabel = new JLabel( value == null ? "" : value.toString() );
			
			lLabel.setOpaque( true );
			lLabel.setBorder( new EmptyBorder( 1, 2, 1, 1 ) );
			
			if (isSelected)
			{
				lLabel.setBackground( list.getSelectionBackground());
				lLabel.setForeground( list.getSelectionForeground());
			}
			else
			{
				lLabel.setBackground( list.getBackground() );
				lLabel.setForeground( list.getForeground() );
			}
			
			lLabel.setFont( list.getFont() );
			
			if ( value != null )
			{
				// A non-null value must be a String; "Error" gets the error icon and any other
				// value the green one. The text shown is the output model's name for that value,
				// not the value itself.
				String lString = (String) value;
				
				if ( lString.equals( "Error" ) )
					lLabel.setIcon( errIcon );
				else
					lLabel.setIcon( okIcon );
				
				lLabel.setText( iModel.getOutputModel().getOutputIDName( lString ) );
			}
			
			return lLabel;
		}
		
	}

}
